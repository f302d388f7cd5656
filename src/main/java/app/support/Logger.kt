/*
 * Writes error messages to Logcat under one fixed tag.
 */
package app.support

import android.util.Log

object Logger {
    private const val TAG = "watermark"

    fun error(msg: String) {
        Log.e(TAG, msg)
    }
}
