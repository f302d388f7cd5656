// Stand-in for the event bus com.eightbitlab.rxbus (not served by any registry here):
// a process-wide RxJava 1 subject; subscriptions registered under a subscriber end with unregister.
package com.eightbitlab.rxbus

import rx.Observable
import rx.Subscription
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import rx.subjects.Subject
import rx.subscriptions.CompositeSubscription
import java.util.WeakHashMap

object Bus {
    val bus: Subject<Any, Any> = SerializedSubject(PublishSubject.create())
    private val subscriptions = WeakHashMap<Any, CompositeSubscription>()

    fun send(event: Any) = bus.onNext(event)

    inline fun <reified T> observe(): Observable<T> = bus.ofType(T::class.java)

    @Synchronized
    fun register(subscriber: Any, subscription: Subscription) {
        subscriptions.getOrPut(subscriber) { CompositeSubscription() }.add(subscription)
    }

    @Synchronized
    fun unregister(subscriber: Any) {
        subscriptions.remove(subscriber)?.unsubscribe()
    }
}

fun Subscription.registerInBus(subscriber: Any) = Bus.register(subscriber, this)
