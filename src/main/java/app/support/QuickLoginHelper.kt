package app.support

import android.app.Activity
import android.content.Context
import com.umeng.umverify.UMTokenResultListener
import com.umeng.umverify.UMVerifyHelper

/**
 * One-key login through the carrier's number: hands the login token to the callback, or reports
 * failure so the caller can open the SMS login screen.
 */
object QuickLoginHelper {
    private var verifyHelper: UMVerifyHelper? = null
    private var resultBlock: (Boolean, String) -> Unit = { _, _ -> }

    fun initUmeng(context: Context) {
        if (verifyHelper != null) return
        verifyHelper = UMVerifyHelper.getInstance(context.applicationContext, object : UMTokenResultListener {
            override fun onTokenSuccess(token: String) = resultBlock(true, token)

            override fun onTokenFailed(reason: String) {
                Logger.error("quick login failed: $reason")
                resultBlock(false, "")
            }
        })
    }

    fun toQuickLogin(activity: Activity, block: (success: Boolean, token: String) -> Unit) {
        initUmeng(activity)
        resultBlock = block
        verifyHelper!!.getLoginToken(activity, 5000)
    }
}
