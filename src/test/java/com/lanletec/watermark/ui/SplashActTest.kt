/*
 * Follows a first launch through the agreement dialog to the home screen and its permission
 * request, then a second launch that skips both, and checks that disagreeing opens nothing. The
 * agreement flag is kept in Hawk under is_show_agreement, and the first test relies on it and on
 * the granted permissions lasting from the first launch to the second within the same test. The
 * 600 ms idles run the main looper past the splash's delayed step before anything is asserted.
 */
package com.lanletec.watermark.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanletec.watermark.R
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActTest {

    @Test
    fun firstLaunchAsksForAgreementThenOpensHomeAndSecondLaunchGoesStraightThere() {
        val splash = Robolectric.buildActivity(SplashAct::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.agreeTv).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(Hawk.get("is_show_agreement", false))
        assertTrue(splash.isFinishing)
        // The splash starts the home screen and finishes itself.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainAct::class.java.name, next.component!!.className)

        // The home screen is built from the very intent the splash started.
        val main = Robolectric.buildActivity(MainAct::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // On a start without the permissions, the home screen asks for storage writing and phone
        // state once the looper idles.
        val request = shadowOf(main).lastRequestedPermission
        val asked = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        assertArrayEquals(asked, request.requestedPermissions)
        // Granting in the shadow first makes later permission checks pass; the result call then
        // reports both as granted.
        shadowOf(main.application).grantPermissions(*asked)
        main.onRequestPermissionsResult(request.requestCode, asked, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        // Robolectric records the permission request as a started activity with this action; the
        // queue is empty after it, so granting started nothing further.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).nextStartedActivity.action)
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(main.getString(R.string.app_name), main.findViewById<TextView>(R.id.titleTv).text)
        for (id in intArrayOf(R.id.start_online, R.id.start_local, R.id.start_local_pic, R.id.start_buy)) {
            assertTrue(main.findViewById<View>(id).isShown)
        }
        // The home list holds four entries.
        assertEquals(4, main.findViewById<RecyclerView>(R.id.recylerview).adapter!!.itemCount)

        // Second launch: with the flag stored, no permission dialog fragment is added and the home
        // screen follows after the delay.
        val again = Robolectric.buildActivity(SplashAct::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertNull(again.supportFragmentManager.findFragmentByTag("premissionDialog"))
        assertEquals(MainAct::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        // The permissions are still granted from above, so this home screen asks for none and
        // starts nothing.
        val grantedStart = Robolectric.buildActivity(MainAct::class.java).setup().get()
        assertNull(shadowOf(grantedStart).lastRequestedPermission)
        assertNull(shadowOf(grantedStart).nextStartedActivity)
    }

    @Test
    fun disagreeingClosesTheSplashWithoutOpeningHome() {
        val splash = Robolectric.buildActivity(SplashAct::class.java).setup().get()
        // Disagreeing finishes the splash without starting the home screen or storing the flag.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.disagreeTv).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(!Hawk.contains("is_show_agreement"))
    }
}
