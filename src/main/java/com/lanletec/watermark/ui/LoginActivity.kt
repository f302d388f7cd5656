/*
 * Runs the phone login screen. The user either requests an SMS code and submits it with the phone
 * number, or signs in through WeChat, and both routes pass the server reply to handleLoginResp.
 * The SDK event handler is registered in initView and unregistered in onDestroy, and its callback
 * starts the countdown on the code button. After a successful login the screen closes, first
 * opening PaymentActivity when the to_payment_act extra is true or absent.
 */
package com.lanletec.watermark.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import cn.smssdk.EventHandler
import cn.smssdk.SMSSDK
import com.mob.MobSDK
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.ClickSpanString
import com.lanletec.watermark.ext.WeChatUtils
import com.lanletec.watermark.ext.clickSpanText
import com.lanletec.watermark.ext.handleLoginResp
import com.lanletec.watermark.http.loginByWeixin
import com.lanletec.watermark.http.loginBySmsCode
import com.lanletec.watermark.ui.base.BaseAct
import com.lanletec.watermark.view.edittext.ClearEditText
import core.common.util.timer.CountDownHelper
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

/**
 * 登录
 */
class LoginActivity : BaseAct() {

    override fun getLayoutId() = R.layout.act_login

    /**
     * Read from the to_payment_act extra in initView. When true, a successful login also opens
     * PaymentActivity before this screen finishes.
     */
    private var toPaymentAct = false

    override fun initView(savedInstanceState: Bundle?) {
        // Defaults to true, so a caller that passes no extra sends the user on to payment.
        toPaymentAct = intent.getBooleanExtra("to_payment_act", true)

        setCustomBar(title = "")
        // Reports policy consent to the Mob SDK before the handler is registered and before any
        // code can be requested.
        MobSDK.submitPolicyGrantResult(true, null)
        SMSSDK.registerEventHandler(loginListener)

        // Touching countDownHelper here creates it lazily. Each tick writes the remaining count
        // into the button, and finishing clears its text.
        countDownHelper.setCountDownListener(object: CountDownHelper.CountDownListener {
            override fun onFinish() {
                findViewById<TextView>(R.id.countDownBtn).text = ""
            }

            override fun onTick(secondsLeft: Int) {
                findViewById<TextView>(R.id.countDownBtn).text = "$secondsLeft"
            }

        })

        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        // The agreement image works as a checkbox: its selected state is the flag checked before
        // an SMS login goes ahead.
        findViewById<ImageView>(R.id.protalImg).setOnClickListener {
            findViewById<ImageView>(R.id.protalImg).isSelected = !findViewById<ImageView>(R.id.protalImg).isSelected
        }
        initProtocolText()
        findViewById<TextView>(R.id.countDownBtn).setOnClickListener {
            val phoneNum = findViewById<ClearEditText>(R.id.loginEt).text.toString()
            if(phoneNum.isEmpty()){
                Toast.makeText(this@LoginActivity, "请输入手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The request uses country code 86. The outcome arrives later through loginListener,
            // not as a return value.
            SMSSDK.getVerificationCode("86", phoneNum)
        }
        findViewById<TextView>(R.id.textLogin).setOnClickListener {
            val phoneNum = findViewById<ClearEditText>(R.id.loginEt).text.toString()
            val code = findViewById<ClearEditText>(R.id.verifyCodeEt).text.toString()

            if(phoneNum.isEmpty() || code.isEmpty()){
                Toast.makeText(this@LoginActivity, "", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if(!findViewById<ImageView>(R.id.protalImg).isSelected){
                // 未选择协议
                Toast.makeText(this@LoginActivity, "", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            showLoading("")
            // A null reply only hides the loading dialog. Otherwise handleLoginResp decides
            // success, and only on success does the screen navigate and close.
            loginBySmsCode(code, tel = phoneNum){
                if (it == null) {
                    dismissLoading()
                } else {
                    handleLoginResp(it){ success ->
                        dismissLoading()
                        if(success){
                            if(toPaymentAct){
                                startActivity<PaymentActivity>()
                            }
                            finish()
                        }
                    }
                }
            }
        }

        // Each tap replaces codeListener, so only the latest callback receives the code WeChat
        // returns, and loginByWeixin exchanges that code with the server.
        findViewById<ImageView>(R.id.iconWeChatLogin).setOnClickListener {
            WeChatUtils.sendLoginRequest(this@LoginActivity)
            WeChatUtils.codeListener = { code ->
                loginByWeixin(code = code){
                    handleLoginResp(it) { loginSuccess ->
                        dismissLoading()
                        if (loginSuccess) {
                            if (toPaymentAct) {
                                startActivity<PaymentActivity>()
                            }
                            finish()
                        }
                    }
                }
            }
        }
    }

    private fun initProtocolText() {
        // The when branches below handle the values 0 and 1 given to the second and fourth
        // segments.
        val protocolTexts = arrayOf(
            ClickSpanString("登录即代表同意"),
            ClickSpanString("《用户协议》", 0),
            ClickSpanString(""),
            ClickSpanString("", 1)
        )
        val textView = findViewById<TextView>(R.id.protalTv)
        textView.clickSpanText(protocolTexts, R.color.c_8E94AC, R.color.white) {
            when (it) {
                0 -> {
                    startActivity(intentFor<WebViewActivity>())
                }
                1 -> {
                    startActivity(intentFor<WebViewActivity>())
                }
            }
        }
    }

    /**
     * Success is taken to mean the event was the get-verification-code event; result and data are
     * not read. onLoginResult switches to the UI thread before touching views.
     */
    private val loginListener = object : EventHandler() {
        override fun afterEvent(event: Int, result: Int, data: Any?) {
            onLoginResult(event == SMSSDK.EVENT_GET_VERIFICATION_CODE)
        }
    }

    /**
     * Lazy so that findViewById runs on first use in initView rather than during construction,
     * before any layout is set.
     */
    private val countDownHelper by lazy { CountDownHelper(findViewById(R.id.countDownBtn), 60) }

    /**
     * Wrapped in runOnUiThread because it touches the button and shows a toast. The countdown
     * starts only on success.
     */
    fun onLoginResult(success: Boolean) {
        runOnUiThread {
            if(success){
                countDownHelper.start()
            }
            Toast.makeText(this@LoginActivity, StringBuilder().append("").append(if (success) "" else "").toString(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Cancelling the countdown and unregistering the handler before super keeps later ticks and
     * SDK callbacks from reaching the destroyed screen.
     */
    override fun onDestroy() {
        countDownHelper.cancel()
        SMSSDK.unregisterEventHandler(loginListener)
        super.onDestroy()
    }
}
