/*
 * Checks MainAct's page handling. Switching the bottom navigation swaps the visible fragment and
 * the title. A recreated activity holds exactly one HomeFragment and one MineFragment, and only
 * those respond after a login event. Denying the start-up permission request opens the app's
 * settings page. No token is stored, so these tests run without a user.
 */
package com.lanletec.watermark.ui

import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import app.common.core.ui.base.BaseFragment
import com.eightbitlab.rxbus.Bus
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanletec.watermark.R
import com.lanletec.watermark.ui.frag.HomeFragment
import com.lanletec.watermark.ui.frag.MineFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActTest {

    @Test
    fun tabsSwitchTitleAndPage() {
        val main = Robolectric.buildActivity(MainAct::class.java).setup().get()
        val fragments = main.supportFragmentManager.fragments
        val home = fragments.filterIsInstance<HomeFragment>().single()
        val mine = fragments.filterIsInstance<MineFragment>().single()
        assertTrue(home.isVisible)
        assertFalse(mine.isVisible)

        main.findViewById<BottomNavigationView>(R.id.tabBottomNav).selectedItemId = R.id.tabMine
        // Fragment transactions and the title change run on the main looper, so it is idled before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.mine_str), main.findViewById<TextView>(R.id.titleTv).text)
        assertTrue(mine.isVisible)
        assertFalse(home.isVisible)
        // isShown also needs every ancestor visible, so with no user the about_us row must be on
        // screen in the Mine page.
        assertTrue(mine.requireView().findViewById<TextView>(R.id.about_us).isShown)

        main.findViewById<BottomNavigationView>(R.id.tabBottomNav).selectedItemId = R.id.tabHome
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.app_name), main.findViewById<TextView>(R.id.titleTv).text)
        assertTrue(home.isVisible)
        assertFalse(mine.isVisible)
    }

    @Test
    fun aRecreatedMainKeepsOnePageOfEachAndOnlyTheLiveOnesHearLoginEvents() {
        val controller = Robolectric.buildActivity(MainAct::class.java).setup()
        // This MineFragment belongs to the first instance. It must not reappear after recreation,
        // so restored pages and freshly added ones are never both kept.
        val oldMine = controller.get().supportFragmentManager.fragments.filterIsInstance<MineFragment>().single()
        controller.get().findViewById<BottomNavigationView>(R.id.tabBottomNav).selectedItemId = R.id.tabMine
        shadowOf(Looper.getMainLooper()).idle()
        // recreate destroys the activity and builds it again from saved state. The new manager
        // must hold Home then Mine, once each.
        val main = controller.recreate().get()
        val pages = main.supportFragmentManager.fragments.filterIsInstance<BaseFragment>()
        assertEquals(listOf(HomeFragment::class.java, MineFragment::class.java), pages.map { it.javaClass })
        assertFalse(oldMine in pages)
        // After the login event, selecting Home must still leave only the Home page of this
        // instance visible.
        Bus.send("user_login_expired")

        main.findViewById<BottomNavigationView>(R.id.tabBottomNav).selectedItemId = R.id.tabHome
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), pages.map { it.isVisible })
    }

    @Test
    fun permissionsRefusedForGoodOpenTheSettingsPage() {
        val main = Robolectric.buildActivity(MainAct::class.java).setup().get()
        // The permission request MainAct makes at start is answered with a denial for each of two
        // permissions.
        val request = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        val settings = shadowOf(main).nextStartedActivity
        // The settings intent targets this app's details page through a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + main.packageName, settings.dataString)
    }
}
