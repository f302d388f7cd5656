/*
 * Wraps a CountDownTimer that disables the text view while counting, reports whole seconds left,
 * and enables it again at the end or on cancel. start cancels any running count first, so two
 * timers never drive the same view.
 */
package core.common.util.timer

import android.os.CountDownTimer
import android.widget.TextView

/**
 * Counts down [seconds] once a second on [textView], which can't be tapped until the count ends.
 */
class CountDownHelper(private val textView: TextView, private val seconds: Int) {

    interface CountDownListener {
        fun onTick(secondsLeft: Int)
        fun onFinish()
    }

    private var listener: CountDownListener? = null
    private var timer: CountDownTimer? = null

    fun setCountDownListener(listener: CountDownListener) {
        this.listener = listener
    }

    fun start() {
        cancel()
        textView.isEnabled = false
        timer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up so that the first tick reports the full count: 59 999 ms left gives
                // 60, 59 001 ms gives 60, and 1 ms gives 1.
                listener?.onTick(((millisUntilFinished + 999) / 1000).toInt())
            }

            override fun onFinish() {
                textView.isEnabled = true
                listener?.onFinish()
            }
        }.start()
    }

    fun cancel() {
        timer?.cancel()
        timer = null
        // Also enables the view again, so calling cancel before any start leaves it tappable.
        textView.isEnabled = true
    }
}
