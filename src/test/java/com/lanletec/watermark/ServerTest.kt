package com.lanletec.watermark

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.lanletec.watermark.view.CustomDialog
import app.http.RetrofitHelper
import appserver.AppServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths
import java.time.Duration

/** Runs each test against a fresh server stand-in on a free loopback port. */
abstract class ServerTest {
    lateinit var server: AppServer

    @Before
    fun startServer() {
        server = AppServer(0, Paths.get("stubs/server/seed.txt"))
        System.setProperty("watermark.server", "http://127.0.0.1:${server.port()}/")
        RetrofitHelper.retrofit = null
    }

    @After
    fun stopServer() = server.stop()

    /** Logs the seeded user in on the server and returns the token. */
    fun serverToken(userId: String = "u1001") = "token-$userId".also { server.tokens[it] = userId }
}

/** Lets the main looper run, its clock moving with the real one, until [done] holds. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    assertTrue("condition not met in time", done())
}

/** The confirm dialog that [activity] shows, once its view is up. */
fun customDialog(activity: FragmentActivity): CustomDialog {
    waitFor { activity.supportFragmentManager.findFragmentByTag("customDialog")?.view != null }
    return activity.supportFragmentManager.findFragmentByTag("customDialog") as CustomDialog
}
