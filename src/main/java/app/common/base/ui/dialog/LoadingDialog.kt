/*
 * Wraps a platform Dialog whose message can be set before or after onCreate. The text is kept in a
 * field and applied again when the layout is inflated.
 */
package app.common.base.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.lanletec.watermark.R

/**
 * A spinner with a message, shown while work runs; the message can change while it shows.
 */
class LoadingDialog(context: Context) : Dialog(context) {
    /**
     * Kept so that a message set before onCreate still appears once the layout exists.
     */
    private var message: CharSequence = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_loading)
        window?.setBackgroundDrawableResource(R.drawable.dialog_bg)
        findViewById<TextView>(R.id.loadingTv).text = message
    }

    fun setMessageText(msg: CharSequence) {
        message = msg
        // The nullable lookup covers calls made before the layout exists. In that case only the
        // stored message changes, and onCreate shows it later.
        findViewById<TextView?>(R.id.loadingTv)?.text = msg
    }

    fun updateMessage(msg: CharSequence) = setMessageText(msg)
}
