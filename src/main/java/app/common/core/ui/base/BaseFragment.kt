/*
 * Base for the app's pages: it inflates a layout by id and turns view creation and hide/show
 * changes into two visibility callbacks. onViewCreated reports a show unless the fragment starts
 * hidden, and onHiddenChanged reports each change while a view exists. Both go through
 * visibilityChanged, which fires the first-visible hook while shownOnce is false. onDestroyView
 * clears that flag, so a recreated view fires onFragmentFirstVisible again.
 */
package app.common.core.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.eightbitlab.rxbus.Bus
import com.lanletec.watermark.ui.base.BaseAct

/**
 * A page of a BaseAct. onFragmentFirstVisible runs once, the first time the page shows with its
 * view; onFragmentVisibleChange follows every show and hide after that.
 */
abstract class BaseFragment : Fragment() {
    private var shownOnce = false

    abstract fun getLayoutId(): Int
    abstract fun onFragmentFirstVisible()
    abstract fun onFragmentVisibleChange(isVisible: Boolean)

    /**
     * Throws if the fragment is not attached, or if the hosting activity is not a BaseAct.
     */
    fun getAct(): BaseAct = requireActivity() as BaseAct

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment added hidden gets no call here; its first onHiddenChanged(false) fires the
        // first-visible hook instead.
        if (!isHidden) visibilityChanged(true)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Changes that arrive before the view exists, or after it is gone, are dropped, so the
        // callbacks can always reach their views.
        if (view != null) visibilityChanged(!hidden)
    }

    private fun visibilityChanged(visible: Boolean) {
        if (visible && !shownOnce) {
            shownOnce = true
            onFragmentFirstVisible()
        }
        onFragmentVisibleChange(visible)
    }

    override fun onDestroyView() {
        // Drops any bus subscriptions held under this fragment. It also resets shownOnce, so the
        // next view counts as a first show.
        Bus.unregister(this)
        shownOnce = false
        super.onDestroyView()
    }

    companion object {
        /**
         * clazz needs a public no-argument constructor; reflection errors propagate to the caller.
         */
        fun newInstance(clazz: Class<out BaseFragment>, args: Bundle?): BaseFragment =
            clazz.newInstance().apply { arguments = args }
    }
}
