/*
 * Shows a centered message dialog filled from the fragment arguments, hiding the cancel controls
 * when no cancel text is given. onCreateView inflates the layout, and onStart fills it through
 * cached view lookups and wires both buttons. onDestroyView empties the cache so that lookups
 * start again on the next view.
 */
package com.lanletec.watermark.view

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.lanletec.watermark.R
import java.util.HashMap

class CustomDialog : DialogFragment() {
    /**
     * Maps view ids to lookup results, null results included. The map is created on the first
     * lookup and emptied when the view is destroyed.
     */
    private var viewCache:HashMap<Int,View?>? = null
    fun clearViewCache(){
        viewCache?.clear()
    }
    /**
     * On a miss it searches the fragment's current view and caches the result, even null. If there
     * is no view yet, it returns null without caching anything.
     */
    fun findCachedView(viewId:Int):View?{
        if (viewCache == null){
            viewCache = hashMapOf()
        }
        return viewCache?.run {
            get(viewId) ?: (view ?: return null).findViewById<View>(viewId).let {
                put(viewId, it)
                it
            }
        }
    }
    /**
     * Both listeners do nothing until a setter replaces them.
     */
    private var sureListener:(Dialog) -> Unit = {}
    fun getCancelListener(): (Dialog) -> Unit {
        return cancelListener
    }

    private var cancelListener:(Dialog) -> Unit = {}

    fun getSureListener(): (Dialog) -> Unit {
        return sureListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Removes the dialog's title area so only the inflated layout shows.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogView = inflater.inflate(R.layout.dialog_custom, container, false)
        return dialogView
    }
    lateinit var dialogView :View

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onStart() {
        super.onStart()
        val msg = arguments?.getString("msg_key")
        val sureText = arguments?.getString("sure_key")
        val cancelText = arguments?.getString("cancel_key")
        // The layout must hold these ids, because a null lookup makes the cast throw.
        val msgTv: TextView = findCachedView(R.id.msgTv) as TextView
        msgTv.text = msg
        val group = findCachedView(R.id.group) as Group
        group.visibility = if (cancelText.isNullOrEmpty()) View.GONE else View.VISIBLE
        val cancelTv = findCachedView(R.id.cancelTv) as TextView
        cancelTv.text = cancelText
        val sureTv = findCachedView(R.id.sureTv) as TextView
        sureTv.text = sureText

        // The listener is fetched at click time, so a listener set after onStart still takes
        // effect.
        sureTv.setOnClickListener {
            getSureListener().invoke(dialog!!)
        }
        cancelTv.setOnClickListener {
            getCancelListener().invoke(dialog!!)
        }
        val window = dialog?.window
        val params = window?.attributes
        params?.gravity = Gravity.CENTER
        // The dialog is 75% of the screen width, e.g. a 1080 px screen gives 810 px.
        params?.width = (resources.displayMetrics.widthPixels * 0.75).toInt()
        window?.attributes = params
        window?.setBackgroundDrawable(ContextCompat.getDrawable(context!!, R.drawable.dialog_bg))
    }
    fun setSureListener(action:(Dialog) -> Unit){
        sureListener = action
    }
    fun setCancelListener(action:(Dialog) -> Unit){
        this.cancelListener = action
    }
}
