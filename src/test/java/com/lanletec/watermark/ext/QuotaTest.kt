/*
 * Robolectric tests of the per-feature usage quota, kept in Hawk under the feature's key as a
 * count and a window start time. The helpers plant a usage record, optionally backdated, and a
 * logged-in member with one rule. The tests check window expiry for each rule type, the
 * one-save-per-day default, rule limits, the unlimited value -1, and how recordCall opens and
 * fills a window. The last test drives VideoPreViewActivity past the limit and follows the
 * dialog's buttons to login, to payment, or to nothing.
 */
package com.lanletec.watermark.ext

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.lanletec.watermark.App
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.LoginResp
import com.lanletec.watermark.bean.MemberController
import com.lanletec.watermark.bean.MemberResp
import com.lanletec.watermark.bean.MemberRule
import com.lanletec.watermark.ui.LoginActivity
import com.lanletec.watermark.ui.PaymentActivity
import com.lanletec.watermark.ui.VideoPreViewActivity
import com.lanletec.watermark.customDialog
import com.lanletec.watermark.view.CustomDialog
import com.orhanobut.hawk.Hawk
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
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class QuotaTest {
    /**
     * One day in milliseconds, 86 400 000.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * Backdating by ago puts the window start in the past; ago = 0 means the window opened now.
     */
    private fun used(key: String, count: Int, ago: Long = 0) =
        Hawk.put(key, MemberController().apply { this.count = count; time = System.currentTimeMillis() - ago })

    /** A user of [level] with one rule for "cut" at that level (appType 102). */
    private fun member(level: Int, apiValues: Int, isDay: Int = 0, isMonth: Int = 0, isYear: Int = 0, appType: Int = 102) {
        App.getInstance().loginResp = LoginResp("u1", 1, "", null, "138", null, null, null, null, level, null, null, 0, null, null, "t")
        val rule = MemberRule(1, 1, "rule", "cut", apiValues, isDay, isMonth, isYear)
        // The rule belongs to a member entry of the given level and appType;
        // withoutARuleOneSavePerDay shows that a rule under appType 101 does not apply.
        App.getInstance().memberList = arrayListOf(MemberResp(1, level, "会员", appType, arrayListOf(rule)))
    }

    @Test
    fun isExpiredAtEachWindowsEdge() {
        // isExpired takes a window type and an elapsed time, and each window still holds exactly
        // at its edge. Type 0 is a day, 1 is 30 days, 2 is 360 days, and an unknown type such as 7
        // falls back to a day.
        assertFalse(isExpired(0, day))
        assertTrue(isExpired(0, day + 1))
        assertFalse(isExpired(1, 30 * day))
        assertTrue(isExpired(1, 30 * day + 1))
        assertFalse(isExpired(2, 360 * day))
        assertTrue(isExpired(2, 360 * day + 1))
        assertFalse(isExpired(7, day))
        assertTrue(isExpired(7, day + 1))
    }

    @Test
    fun withoutARuleOneSavePerDay() {
        // With no record and no rule, a call is allowed; one recorded use then fills the daily
        // default.
        assertTrue(isCallAllowed("cut"))
        assertTrue(canUseFunction("cut"))
        used("cut", 1)
        assertFalse(canUseFunction("cut"))
        member(1, 5, appType = 101)
        assertFalse(canUseFunction("cut"))
        // Once more than a day has passed, the window has expired, use is allowed again, and the
        // stored count is reset to 0.
        used("cut", 1, ago = day + 1000)
        assertTrue(canUseFunction("cut"))
        assertEquals(0, Hawk.get<MemberController>("cut").count)
    }

    @Test
    fun aRuleGivesItsSavesPerWindow() {
        // A rule of 3 per day: 2 uses still allow, 3 block, and an expired window allows again.
        member(1, 3, isDay = 1)
        assertTrue(canUseFunction("cut"))
        used("cut", 2)
        assertTrue(canUseFunction("cut"))
        used("cut", 3)
        assertFalse(canUseFunction("cut"))
        used("cut", 3, ago = day + 1000)
        assertTrue(canUseFunction("cut"))
        // sound has no usage record, so it is allowed.
        assertTrue(canUseFunction("sound"))

        // apiValues -1 means no limit, so even 1000 uses pass.
        member(1, -1, isDay = 1)
        used("cut", 1000)
        assertTrue(canUseFunction("cut"))
    }

    @Test
    fun monthlyAndYearlyRulesKeepTheirWindow() {
        member(2, 3, isMonth = 1)
        // Monthly window: 2 days in, 3 uses still block; after 31 days the window has expired.
        used("cut", 3, ago = 2 * day)
        assertFalse(canUseFunction("cut"))
        used("cut", 3, ago = 31 * day)
        assertTrue(canUseFunction("cut"))

        member(2, 3, isYear = 1)
        // Yearly window: 40 days, past a month, still blocks; 361 days is beyond the 360-day year.
        used("cut", 3, ago = 40 * day)
        assertFalse(canUseFunction("cut"))
        used("cut", 3, ago = 361 * day)
        assertTrue(canUseFunction("cut"))
    }

    @Test
    fun recordCallOpensTheWindowThenCounts() {
        // The first call stores count 1 with the current time. The second only increments it, so
        // the window start stays the same despite the 5 ms sleep.
        recordCall("gif")
        val first = Hawk.get<MemberController>("gif")
        assertEquals(1, first.count)
        Thread.sleep(5)
        recordCall("gif")
        val later = Hawk.get<MemberController>("gif")
        assertEquals(2, later.count)
        assertEquals(first.time, later.time)
    }

    private fun overTheLimit(): Pair<VideoPreViewActivity, CustomDialog> {
        // One earlier use of reverse fills a guest's daily default, so the save has to be refused.
        used("reverse", 1)
        // Robolectric's media player needs info for a source; this one reports 5000 ms and
        // prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        val preview = Robolectric.buildActivity(VideoPreViewActivity::class.java, Intent(RuntimeEnvironment.getApplication(), VideoPreViewActivity::class.java)
            .putExtra("video_path", "/nothing.mp4").putExtra("video_type", "reverseVideo")).setup().get()
        // Save runs the quota check, which shows the limit dialog instead of saving.
        preview.findViewById<View>(R.id.saveButton).performClick()
        val dialog = customDialog(preview)
        assertEquals("您的使用次数到达上限，开通VIP解锁无限次使用", dialog.requireView().findViewById<TextView>(R.id.msgTv).text.toString())
        // After the refusal the screen stays open and the count stays at 1, so no use was
        // recorded.
        assertFalse(preview.isFinishing)
        assertEquals(1, Hawk.get<MemberController>("reverse").count)
        return preview to dialog
    }

    @Test
    fun overTheLimitTheDialogLeadsToPaymentOrLogin() {
        val (guest, guestDialog) = overTheLimit()
        // Without a stored token, the confirm button sends the guest to LoginActivity.
        guestDialog.requireView().findViewById<View>(R.id.sureTv).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(guest).nextStartedActivity!!.component!!.className)

        // With a token stored, the same button opens PaymentActivity instead; the token stays in
        // place for the third run.
        Hawk.put("token", "t")
        val (member, memberDialog) = overTheLimit()
        memberDialog.requireView().findViewById<View>(R.id.sureTv).performClick()
        assertEquals(PaymentActivity::class.java.name, shadowOf(member).nextStartedActivity!!.component!!.className)

        val (other, otherDialog) = overTheLimit()
        // Cancel only closes the dialog and starts nothing.
        otherDialog.requireView().findViewById<View>(R.id.cancelTv).performClick()
        assertFalse(otherDialog.dialog!!.isShowing)
        assertNull(shadowOf(other).nextStartedActivity)
    }
}
