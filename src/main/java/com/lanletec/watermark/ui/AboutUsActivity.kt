/*
 * Shows the about screen with the app version, a rounded launcher icon and two links that open
 * WebViewActivity, each titled with the link's own text. Logging out and cancelling the account
 * both end the same way: they remove the stored token and user from Hawk, broadcast
 * user_login_expired on the bus and close the screen. Cancelling first asks for confirmation, and
 * it clears the session only when the logout call reports success.
 */
package com.lanletec.watermark.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.eightbitlab.rxbus.Bus
import com.lanletec.watermark.R
import com.lanletec.watermark.ext.showCustomDialog
import com.lanletec.watermark.http.logout
import com.lanletec.watermark.ui.base.BaseAct
import kotlinx.android.synthetic.main.act_about_us.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import com.orhanobut.hawk.Hawk

class AboutUsActivity : BaseAct() {
    override fun getLayoutId() = R.layout.act_about_us

    override fun initView(bundle: Bundle?) {
        setCustomBar(title = "")

        appVersion.text = ""
        initLogo()

        userProtaclTv.setOnClickListener {
            startActivity<WebViewActivity>("title" to userProtaclTv.text.toString(), "url" to "http://www.vendor-site.example/%E7%94%A8%E6%88%B7%E5%8D%8F%E8%AE%AE.html")
        }

        userAgreementTv.setOnClickListener {
            startActivity<WebViewActivity>("title" to userAgreementTv.text.toString(), "url" to "http://www.vendor-site.example/%E9%9A%90%E7%A7%81.html")
        }

        tvLogOut.setOnClickListener {
            Hawk.delete("token")
            Hawk.delete("user")
            Bus.send("user_login_expired")
            finish()
        }

        tvCancelAccount.setOnClickListener {
            showCustomDialog("").apply {
                setSureListener {
                    // The dialog is dismissed before the network call, so it is not left open
                    // while the call runs.
                    it.dismiss()
                    logout {
                        // The callback flag reports success. On failure the session is kept and
                        // the screen stays open.
                        if (it) {
                            toast("")
                            Hawk.delete("token")
                            Hawk.delete("user")
                            Bus.send("user_login_expired")
                            finish()
                        } else toast("")
                    }
                }
                setCancelListener {
                    it.dismiss()
                }
            }
        }
    }

    fun initLogo() {
        // The launcher icon is decoded into a bitmap because RoundedBitmapDrawable needs a bitmap
        // whose corners it can clip.
        val drawableSrc = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        val drawable = RoundedBitmapDrawableFactory.create(resources, drawableSrc)
        drawable.setAntiAlias(true)
        drawable.cornerRadius = 20F
        ivLogo.setImageDrawable(drawable)
    }
}
