/*
 * Drives the account flows against the server that ServerTest provides. It covers the buy button
 * and user box with no token, and the user reload when MainAct starts with a stored token. It also
 * covers MineFragment redrawing on bus login events, an expired token being dropped, and log-out
 * and account cancelling from AboutUsActivity. Tests put the token into Hawk before building the
 * activity, because the start-up load reads it. The helpers open the Mine tab and wait for the
 * asynchronous user and member load before any assertion.
 */
package com.lanletec.watermark.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.eightbitlab.rxbus.Bus
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanletec.watermark.App
import com.lanletec.watermark.R
import com.lanletec.watermark.ServerTest
import com.lanletec.watermark.ext.handleLoginResp
import com.lanletec.watermark.http.reloadUser
import com.lanletec.watermark.ui.frag.MineFragment
import com.lanletec.watermark.customDialog
import com.lanletec.watermark.waitFor
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest : ServerTest() {

    /**
     * setup takes MainAct through create, start and resume, so its views and fragments exist when
     * it is returned.
     */
    private fun main(): MainAct = Robolectric.buildActivity(MainAct::class.java).setup().get()

    /**
     * Selects the Mine tab and returns the root view of MineFragment once that fragment is
     * visible. single() fails the test if the fragment manager holds no MineFragment or more than
     * one.
     */
    private fun MainAct.mine(): View {
        findViewById<BottomNavigationView>(R.id.tabBottomNav).selectedItemId = R.id.tabMine
        waitFor { supportFragmentManager.fragments.filterIsInstance<MineFragment>().single().isVisible }
        return supportFragmentManager.fragments.filterIsInstance<MineFragment>().single().requireView()
    }

    /**
     * Waits until the App singleton holds both the login response and the member list, which are
     * the two results of the user load. It then returns the same activity so calls can be chained.
     */
    private fun MainAct.loggedIn() = also { waitFor { App.getInstance().loginResp != null && App.getInstance().memberList != null } }

    @Test
    fun oneKeyLoginIsUnavailableSoBuyAndUserBoxOpenLogin() {
        val main = main()
        main.findViewById<View>(R.id.start_buy).performClick()
        // With no stored token, both entry points lead to LoginActivity. nextStartedActivity
        // removes the intent from the queue, so the second check sees only the user box click.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity!!.component!!.className)
        main.mine().findViewById<View>(R.id.user_info_box).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity!!.component!!.className)
    }

    @Test
    fun mainReloadsTheUserAndMineFollowsLoginEvents() {
        // The phone number and member label asserted below come from what the test server returns
        // for this token.
        Hawk.put("token", serverToken("u1001"))
        val main = main().loggedIn()
        val mine = main.mine()
        assertEquals("13800000001", mine.findViewById<TextView>(R.id.loginTv).text.toString())
        assertEquals("月度会员", mine.findViewById<TextView>(R.id.memberTv).text.toString())

        // The assertions follow with no wait. The fragment must therefore clear the login text and
        // hide the member and about-us rows as the event is sent.
        Bus.send("user_login_expired")
        assertEquals("", mine.findViewById<TextView>(R.id.loginTv).text.toString())
        assertEquals(View.GONE, mine.findViewById<View>(R.id.memberTv).visibility)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.about_us).visibility)

        Hawk.put("token", serverToken("u1002"))
        // reloadUser fetches the user for the new token and passes the response to
        // handleLoginResp. The text changes only when that asynchronous call returns, hence the
        // waitFor.
        main.reloadUser { main.handleLoginResp(it) {} }
        waitFor { mine.findViewById<TextView>(R.id.loginTv).text.toString() == "小明" }
        assertEquals("普通用户", mine.findViewById<TextView>(R.id.memberTv).text.toString())
        // the avatar is loading from headImg: its placeholder shows
        assertEquals(R.drawable.login_user_avatr, shadowOf(mine.findViewById<ImageView>(R.id.logoImg).drawable).createdFromResId)
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.about_us).visibility)
    }

    @Test
    fun anExpiredTokenIsDroppedAndAnnounced() {
        val events = mutableListOf<String>()
        val subscription = Bus.observe<String>().subscribe { events += it }
        // The server does not accept this token. Starting MainAct must remove it from Hawk, send
        // exactly one user_login_expired event and show the re-login toast.
        Hawk.put("token", "ended-token")
        main()
        waitFor { !Hawk.contains("token") }
        // The subscription is dropped before asserting, so later bus traffic cannot add to events.
        subscription.unsubscribe()
        assertEquals(listOf("user_login_expired"), events)
        assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutUsLogsOutLocallyAndCancelsTheAccountOnTheServer() {
        val token = serverToken()
        Hawk.put("token", token)
        Hawk.put("user", "cached")
        // Log-out only clears the token and the cached user locally and finishes the screen at
        // once. The token is checked below to stay valid on the server.
        val logOut = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        logOut.findViewById<View>(R.id.tvLogOut).performClick()
        assertFalse(Hawk.contains("token") || Hawk.contains("user"))
        assertTrue(logOut.isFinishing)
        assertTrue(token in server.tokens)

        // Account cancelling reuses the same token. Nothing is removed until the dialog's sure
        // button is pressed. After that, the token disappears from Hawk and from the server
        // asynchronously, hence the waitFor.
        Hawk.put("token", token)
        val cancel = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        cancel.findViewById<View>(R.id.tvCancelAccount).performClick()
        val dialog = customDialog(cancel)
        assertTrue(Hawk.contains("token"))
        dialog.requireView().findViewById<View>(R.id.sureTv).performClick()
        waitFor { cancel.isFinishing }
        assertFalse(Hawk.contains("token"))
        assertFalse(token in server.tokens)
    }

    @Test
    fun homeBuyAndMineLinksOpenTheirScreensWhenLoggedIn() {
        // With a valid user, the buy button opens PaymentActivity instead of LoginActivity.
        Hawk.put("token", serverToken())
        val main = main().loggedIn()
        main.findViewById<View>(R.id.start_buy).performClick()
        assertEquals(PaymentActivity::class.java.name, shadowOf(main).nextStartedActivity!!.component!!.className)
        val mine = main.mine()
        // Clicks one Mine row and takes the intent it started from the queue, so each call checks
        // only its own click.
        fun open(id: Int) = mine.findViewById<View>(id).performClick().let { shadowOf(main).nextStartedActivity!! }
        assertEquals(ContactUsActivity::class.java.name, open(R.id.feature_submit).component!!.className)
        val agreement = open(R.id.agreementTv)
        assertEquals(WebViewActivity::class.java.name, agreement.component!!.className)
        assertEquals("用户协议", agreement.getStringExtra("title"))
        // The agreement and help rows both open WebViewActivity, told apart only by the title and
        // url extras.
        assertTrue(agreement.getStringExtra("url")!!.startsWith("https://"))
        assertEquals("帮助中心", open(R.id.helpCenterTv).getStringExtra("title"))
        assertEquals(AboutUsActivity::class.java.name, open(R.id.about_us).component!!.className)
        assertEquals(PaymentActivity::class.java.name, open(R.id.upgrade_money).component!!.className)
    }
}
