/*
 * Hosts a home page and a mine page inside R.id.container and switches between them from the
 * bottom navigation by showing one and hiding the other, rather than replacing them. Fragments are
 * tagged with their array index, which lets the lazy array pick up the instances the fragment
 * manager restores after recreation. On start it asks for storage and phone-state permissions,
 * sets the first page's title and, for a logged-in user, reloads the user data.
 */
package com.lanletec.watermark.ui

import android.Manifest
import android.os.Bundle
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanletec.watermark.R
import com.lanletec.watermark.ext.handleLoginResp
import com.lanletec.watermark.ext.isLoggedIn
import com.lanletec.watermark.ext.requestPermission
import com.lanletec.watermark.http.reloadUser
import com.lanletec.watermark.ui.base.BaseAct
import com.lanletec.watermark.ui.frag.HomeFragment
import com.lanletec.watermark.ui.frag.MineFragment
import app.common.core.ui.base.BaseFragment

/**
 * 主界面
 */
class MainAct : BaseAct() {
    
    /**
     * Each slot first looks up a fragment by its index tag and creates a new one only when none is
     * found. A restored screen therefore keeps the instances the manager re-added.
     */
    private val fragments by lazy {
        arrayOf(
            supportFragmentManager.findFragmentByTag("0") as BaseFragment? ?: BaseFragment.newInstance(HomeFragment::class.java, null),
            supportFragmentManager.findFragmentByTag("1") as BaseFragment? ?: BaseFragment.newInstance(MineFragment::class.java, null)
        )
    }

    override fun getLayoutId() = R.layout.act_main

    override fun initView(savedInstanceState: Bundle?) {
        requestPermission(arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
        ), "您需要开启相应权限") {

        }

        updateTitle(0)
        // A recreated screen gets its pages back from the fragment manager.
        if (savedInstanceState == null) addFragments()
        initBottomNav()
        updateUser()
    }

    private fun addFragments() {
        // Each page is added with its index as tag, matching the lookups above. Every page except
        // index 0 starts hidden, so home is shown first.
        supportFragmentManager.beginTransaction().apply {
            fragments.forEachIndexed { index, fragment ->
                add(R.id.container, fragment, "$index")
                if (index != 0) {
                    hide(fragment)
                }
            }
        }.commit()
    }

    private fun initBottomNav() {
        findViewById<BottomNavigationView>(R.id.tabBottomNav)
            .setOnNavigationItemSelectedListener {
                when (it.itemId) {
                    R.id.tabHome -> {
                        showFragment(0)
                        updateTitle(0)
                    }
                    R.id.tabMine -> {
                        showFragment(1)
                        updateTitle(1)
                    }
                }
                // Returning true marks the tapped item as selected.
                true
            }
    }

    private fun updateTitle(index: Int) {
        // Index 0 shows the app name, and any other index shows the mine title.
        val title = getString(if (index == 0) R.string.app_name else R.string.mine_str)
        setCustomBar(null, title)
    }

    private fun showFragment(index: Int) {
        supportFragmentManager
            .beginTransaction()
            .apply {
                fragments.forEachIndexed { i, baseFragment ->
                    if (index == i) {
                        show(baseFragment)
                    } else {
                        hide(baseFragment)
                    }
                }
            }
            .commit()
    }

    private fun updateUser() {
        if (isLoggedIn()) {
            // The reloaded reply goes through handleLoginResp with an empty callback, so only that
            // function's own handling of the reply applies.
            reloadUser {
                handleLoginResp(it) { }
            }
        }
    }

}
