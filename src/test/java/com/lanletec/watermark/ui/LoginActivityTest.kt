/*
 * Exercises LoginActivity against the test server. It covers the SMS code countdown and the checks
 * that refuse a login. It also runs a full SMS login that stores the user, loads members and opens
 * PaymentActivity. Finally, it runs a WeChat login whose answer arrives through WXEntryActivity.
 * The to_payment_act extra decides whether a successful login opens PaymentActivity, and in both
 * cases the login screen finishes. Results are read back from Hawk, from the App member list and
 * from the tokens the server issued.
 */
package com.lanletec.watermark.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.eightbitlab.rxbus.Bus
import com.lanletec.watermark.App
import com.lanletec.watermark.R
import com.lanletec.watermark.ServerTest
import com.lanletec.watermark.bean.LoginResp
import com.lanletec.watermark.waitFor
import com.orhanobut.hawk.Hawk
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : ServerTest() {

    /**
     * Builds LoginActivity through setup, with to_payment_act set from the argument (true by
     * default).
     */
    private fun login(toPayment: Boolean = true) = Robolectric.buildActivity(
        LoginActivity::class.java, Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).putExtra("to_payment_act", toPayment)
    ).setup().get()

    @Test
    fun getCodeNeedsAPhoneThenStartsTheCountdown() {
        // This screen is destroyed before act's countdown starts. Its button, checked at the end,
        // must stay enabled, so a countdown on one screen never touches another's views.
        val closed = Robolectric.buildActivity(LoginActivity::class.java).setup().pause().stop().destroy().get()
        val act = login()
        val button = act.findViewById<TextView>(R.id.countDownBtn)
        button.performClick()
        // With no phone number, the click only toasts and leaves the button enabled.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)

        act.findViewById<EditText>(R.id.loginEt).setText("13800000009")
        button.performClick()
        // Idling the main looper runs the first tick, which shows 60. One more second of looper
        // time gives 59.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("60", button.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("59", button.text.toString())
        assertTrue(closed.findViewById<TextView>(R.id.countDownBtn).isEnabled)
    }

    @Test
    fun loginIsRefusedWithAnEmptyFieldOrWithoutTheProtocolTick() {
        val act = login()
        val toasts = ShadowToast.shownToastCount()
        act.findViewById<EditText>(R.id.loginEt).setText("13800000009")
        // The first click has no code and the second has no protocol tick, because protalImg is
        // never clicked. Each must be refused with a toast, two in all.
        act.findViewById<TextView>(R.id.textLogin).performClick()
        act.findViewById<EditText>(R.id.verifyCodeEt).setText("1234")
        act.findViewById<TextView>(R.id.textLogin).performClick()
        // The sleep and idle give any background request time to finish and post its result. A
        // login that slipped through would then show up in Hawk or in the server's tokens.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(toasts + 2, ShadowToast.shownToastCount())
        assertFalse(Hawk.contains("token"))
        assertTrue(server.tokens.isEmpty())
    }

    @Test
    fun smsLoginStoresTheUserLoadsMembersAndOpensPayment() {
        val events = mutableListOf<String>()
        val subscription = Bus.observe<String>().subscribe { events += it }
        val act = login()
        act.findViewById<EditText>(R.id.loginEt).setText("13800000009")
        act.findViewById<EditText>(R.id.verifyCodeEt).setText("1234")
        // Ticks the protocol agreement; without it the login is refused, as the previous test
        // shows.
        act.findViewById<View>(R.id.protalImg).performClick()
        act.findViewById<TextView>(R.id.textLogin).performClick()
        waitFor { act.isFinishing }
        subscription.unsubscribe()

        // The server issued exactly one token, and it is the one stored in Hawk.
        assertEquals(server.tokens.keys.single(), Hawk.get<String>("token"))
        assertEquals("13800000009", Hawk.get<LoginResp>("user").telephone)
        // The member list loaded after login holds the three entries the test server returns.
        assertEquals(3, App.getInstance().memberList.size)
        assertTrue("user_login" in events)
        assertEquals(PaymentActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun weChatLoginGoesThroughTheEntryActivity() {
        val act = login(toPayment = false)
        act.findViewById<View>(R.id.iconWeChatLogin).performClick()
        // The click finds WeChat missing and toasts wx_uninstall. The auth answer is then
        // delivered by hand.
        assertEquals(act.getString(R.string.wx_uninstall), ShadowToast.getTextOfLatestToast())

        // WeChat answers the auth request the way the app receives it: through the SDK's channel.
        val app = RuntimeEnvironment.getApplication()
        // An errCode of 0 marks the auth response as successful. The code is carried to
        // WXEntryActivity in the bundle.
        val answer = SendAuth.Resp().apply { code = "wx-code-1"; errCode = 0 }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = app.packageName + ".wxapi.WXEntryActivity"
            bundle = android.os.Bundle().also { answer.toBundle(it) }
        })
        // The intent that MMessageActV2.send started is taken from the shadow application. The
        // wx_token_key extra is added to it before WXEntryActivity is built from it.
        val entry = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        Robolectric.buildActivity(com.lanletec.watermark.wxapi.WXEntryActivity::class.java, entry).setup()
        waitFor { act.isFinishing }

        val user = Hawk.get<LoginResp>("user")
        // The stored user must carry loginType 2 and the nickname the server returned.
        assertEquals(2, user.loginType)
        assertEquals("小明", user.nickName)
        // With to_payment_act false, the finished login starts no further screen.
        assertNull(shadowOf(act).nextStartedActivity)
    }
}
