/*
 * A DialogFragment built from an inflated layout whose agree and disagree labels run caller-set
 * listeners. Each listener receives the platform Dialog so that it can dismiss it, because
 * clicking does not close the fragment. onStart sizes and styles the window after the dialog is
 * shown.
 */
package com.lanletec.watermark.view

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lanletec.watermark.R

/**
 * The agreement asked for on the first launch: agree runs the sure listener, disagree the cancel
 * listener. Neither Back nor a tap outside closes it.
 */
class PremissionDialog : DialogFragment() {
    /**
     * The defaults do nothing. Listeners live only in these fields, so a fragment recreated by the
     * system starts with the defaults again.
     */
    private var sureListener: (Dialog) -> Unit = {}
    private var cancelListener: (Dialog) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Has to run before the dialog's content view is set, which DialogFragment does after
        // onCreateView returns.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Applied to the dialog that already exists at this point, so only a listener that
        // dismisses it can close it.
        isCancelable = false
        return inflater.inflate(R.layout.dialog_premission, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireDialog is read at click time, when the dialog exists.
        view.findViewById<TextView>(R.id.agreeTv).setOnClickListener { sureListener(requireDialog()) }
        view.findViewById<TextView>(R.id.disagreeTv).setOnClickListener { cancelListener(requireDialog()) }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setBackgroundDrawableResource(R.drawable.dialog_bg)
            // The width is 80% of the screen, e.g. 864 px on a 1080 px display, and the height
            // follows the content. It is set after super.onStart has shown the dialog, so it
            // replaces the size applied when the window first appeared.
            setLayout((resources.displayMetrics.widthPixels * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    fun setSureListener(action: (Dialog) -> Unit) {
        sureListener = action
    }

    fun setCancelListener(action: (Dialog) -> Unit) {
        cancelListener = action
    }
}
