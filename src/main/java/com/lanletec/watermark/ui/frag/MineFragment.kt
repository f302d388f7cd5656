/*
 * Shows the account page: user name, membership label and avatar for the current user, plus links
 * to the payment, feedback, agreement, help and about screens. On first visibility it initialises
 * QuickLoginHelper, subscribes to login events on the bus, fills the user section once, then
 * attaches click handlers. Later login or expiry broadcasts re-run refreshUserInfo or
 * clearUserInfo, so the header follows the login state. Tapping the user box while logged out runs
 * quick login and falls back to LoginActivity, and the upgrade button reuses that path.
 */
package com.lanletec.watermark.ui.frag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.eightbitlab.rxbus.Bus
import com.eightbitlab.rxbus.registerInBus
import com.lanletec.watermark.R
import com.lanletec.watermark.ext.getCurrentUser
import com.lanletec.watermark.ext.getMemberNameByLevel
import com.lanletec.watermark.ext.handleLoginResp
import com.lanletec.watermark.ext.isLoggedIn
import com.lanletec.watermark.ext.loadCirclePic
import com.lanletec.watermark.http.loginByPhone
import com.lanletec.watermark.ui.AboutUsActivity
import com.lanletec.watermark.ui.ContactUsActivity
import com.lanletec.watermark.ui.LoginActivity
import com.lanletec.watermark.ui.PaymentActivity
import com.lanletec.watermark.ui.WebViewActivity
import app.support.QuickLoginHelper
import app.common.core.ui.base.BaseFragment
import org.jetbrains.anko.startActivity

class MineFragment : BaseFragment() {

    override fun getLayoutId() = R.layout.frg_mine

    override fun onFragmentFirstVisible() {
        activity?.let {
            QuickLoginHelper.initUmeng(it)
        }
        // The observer is registered before the first refresh so later login events reach this
        // fragment; refreshUserInfo then covers a user who is already logged in.
        observeLoginEvents()
        refreshUserInfo()
        with(requireView()) {
            // Clicks do nothing when already logged in; only logged-out users start the quick
            // login flow.
            findViewById<View>(R.id.user_info_box).setOnClickListener {
                // 未登录
                if (!isLoggedIn()) {
                    activity?.let {
                        QuickLoginHelper.toQuickLogin(it) { success, token ->
                            if (success) {
                                getAct().showLoading("")
                                // The loading indicator shown above stays visible until
                                // handleLoginResp runs its block.
                                getAct().loginByPhone(token = token, block = { respData ->
                                    getAct().handleLoginResp(respData) {
                                        getAct().dismissLoading()
                                    }
                                })
                            } else {
                                getAct().startActivity<LoginActivity>()
                            }
                        }
                    }
                }
            }
            findViewById<TextView>(R.id.upgrade_money).setOnClickListener {
                if (!isLoggedIn()) {
                    // Logged-out taps are forwarded to the user box so the same login flow runs,
                    // and the payment screen opens only for a logged-in user.
                    findViewById<View>(R.id.user_info_box).performClick()
                    return@setOnClickListener
                }
                getAct().startActivity<PaymentActivity>()
            }
            findViewById<TextView>(R.id.feature_submit).setOnClickListener {
                getAct().startActivity<ContactUsActivity>()
            }
            findViewById<TextView>(R.id.agreementTv).setOnClickListener {
                // The page title is read from the label's current text, so it always matches the
                // displayed string.
                getAct().startActivity<WebViewActivity>(
                        "title" to findViewById<TextView>(R.id.agreementTv).text.toString(),
                        "url" to "https://support.qq.com/product/100000"
                )
            }
            findViewById<TextView>(R.id.about_us).setOnClickListener {
                getAct().startActivity<AboutUsActivity>()
            }
            findViewById<TextView>(R.id.helpCenterTv).setOnClickListener {
                getAct().startActivity<WebViewActivity>(
                        "title" to findViewById<TextView>(R.id.helpCenterTv).text.toString(),
                        "url" to "https://support.qq.com/products/100000/faqs-more"
                )
            }
        }
    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {

    }


    private fun observeLoginEvents() {
        // Only String events are observed, and strings other than the two below are ignored;
        // registerInBus ties the subscription to this fragment as its owner.
        Bus.observe<String>().subscribe {
            when (it) {
                "user_login" -> {
                    refreshUserInfo()
                }
                "user_login_expired" -> clearUserInfo()
            }
        }.registerInBus(this)
    }


    /**
     * With no current user the header is left unchanged and only the about entry is made visible.
     */
    private fun refreshUserInfo() {
        getCurrentUser()?.let { userResp ->
            requireView().findViewById<TextView>(R.id.loginTv).text = if (1 == userResp.loginType) {
                userResp.telephone
            } else userResp.nickName
            val tipsStr = getMemberNameByLevel(userResp.vipLevel)
            // The member label is made visible only when getMemberNameByLevel returns a name for
            // vipLevel.
            tipsStr?.let {
                requireView().findViewById<TextView>(R.id.memberTv).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.memberTv).text = tipsStr
            }
            // Only loginType 2 supplies the stored head image; login_user_avatr is passed to
            // loadCirclePic alongside it in every case.
            val avatarStr = if (2 == userResp.loginType) {
                userResp.headImg
            } else ""
            getAct().loadCirclePic(avatarStr, requireView().findViewById<ImageView>(R.id.logoImg), R.drawable.login_user_avatr)

        }

        //显示 关于我们
        requireView().findViewById<TextView>(R.id.about_us).visibility = View.VISIBLE
    }

    /**
     * Resets the header to its logged-out look and hides the about entry that refreshUserInfo
     * shows.
     */
    private fun clearUserInfo() {
        requireView().findViewById<TextView>(R.id.loginTv).text = ""
        requireView().findViewById<TextView>(R.id.memberTv).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.logoImg).setImageResource(R.drawable.default_user)
        //登录过期时隐藏 关于我们
        requireView().findViewById<TextView>(R.id.about_us).visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
