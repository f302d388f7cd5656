/*
 * Shows an agreement dialog on the first launch and opens the main screen once the user accepts
 * it; declining closes the app.
 */
package com.lanletec.watermark.ui

import android.content.Intent
import android.os.Bundle
import com.lanletec.watermark.R
import com.lanletec.watermark.ext.delayTime
import com.lanletec.watermark.ext.showPremissionDialog
import com.lanletec.watermark.ui.base.BaseAct
import com.orhanobut.hawk.Hawk
import org.jetbrains.anko.intentFor

class SplashAct : BaseAct() {
    override fun getLayoutId(): Int {
        return R.layout.act_splash
    }


    override fun initView(savedInstanceState: Bundle?) {
        // The flag persists through Hawk, so after one acceptance later launches skip the dialog.
        val isShowAgreement = Hawk.get("is_show_agreement", false)
        if (!isShowAgreement) {
            showPremissionDialog().apply {
                setSureListener {
                    Hawk.put( "is_show_agreement", true)
                    it.dismiss()
                    navigateToMain()
                }
                setCancelListener {
                    it.dismiss()
                    finish()
                }
            }
        } else {
            navigateToMain()
        }
    }

    /**
     * Waits 500 ms, then starts MainAct with CLEAR_TOP and finishes the splash screen so Back does
     * not return to it.
     */
    private fun navigateToMain() {
        delayTime(500L) {
            startActivity(intentFor<MainAct>().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }
}
