/*
 * Lets the user pick a product and pay for it through Alipay or WeChat. On every resume the
 * product list is fetched and the first item is pre-selected; the adapter's isSelect flags are the
 * shared state that getSelectedUid reads when a pay button is pressed. requestPayment asks the
 * server for an order, then hands it either to the Alipay SDK on a background thread or to the
 * WeChat API. Alipay reports its result straight back to the subscriber, while WeChat success
 * arrives as a "wx_pay_success" string on the bus; both success paths reload the user.
 */
package com.lanletec.watermark.ui

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.eightbitlab.rxbus.Bus
import com.eightbitlab.rxbus.registerInBus
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.AlipayReq
import com.lanletec.watermark.bean.Pay
import com.lanletec.watermark.bean.PayProduct
import com.lanletec.watermark.ext.handleLoginResp
import com.lanletec.watermark.http.payProduct
import com.lanletec.watermark.http.pay
import com.lanletec.watermark.http.reloadUser
import com.lanletec.watermark.ui.base.BaseAct
import com.lanletec.watermark.ui.base.BaseRvAdapter
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xuexiang.xui.widget.button.roundbutton.RoundButton

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PaymentActivity : BaseAct() {
    private val payProductAdapter by lazy { PayProductAdapter() }
    private val wxApi by lazy { WXAPIFactory.createWXAPI(this, null) }

    override fun getLayoutId(): Int {
        return R.layout.act_payment
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Registration has to happen before payWithWechat calls sendReq on the same lazily created
        // API object.
        wxApi.registerApp("YOUR_WECHAT_APP_ID")
        setCustomBar(title = "购买服务")
        initProductList()
        findViewById<RoundButton>(R.id.aliBtn).setOnClickListener {
            // The pay type strings are interpreted in requestPayment: "2" goes to Alipay and "1"
            // goes to WeChat.
            requestPayment("2")
        }
        findViewById<RoundButton>(R.id.wxBtn).setOnClickListener {
            requestPayment("1")
        }
        observePaySuccess()
    }

    /**
     * Scans every product, so if several were flagged the last one wins; returns an empty string
     * when none is selected.
     */
    private fun getSelectedUid(): String {
        var uid = ""
        payProductAdapter.getItems().forEach {
            if (it.isSelect) {
                uid = it.uid.toString()
            }
        }
        return uid
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on the IO scheduler and the result map
     * is handled on the main thread.
     */
    @SuppressLint("CheckResult")
    private fun payWithAlipay(orderInfo: String) {
        Observable.create(ObservableOnSubscribe<Map<String, String>> { emitter ->
            emitter.onNext(PayTask(this).payV2(orderInfo, true))
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { map ->
                val req = AlipayReq(map)
                // "9000": paid, "6001": cancelled by the user, anything else shows the memo
                when (req.resultStatus) {
                    "9000" -> {
                        Toast.makeText(this, getString(R.string.pay_success), Toast.LENGTH_SHORT)
                            .apply {
                                show()
                            }
                        refreshUser()
                    }
                    "6001" -> {
                        Toast.makeText(this, "取消支付", Toast.LENGTH_SHORT)
                            .apply {
                                show()
                            }
                    }
                    else -> {
                        Toast.makeText(this, req.memo!!, Toast.LENGTH_SHORT)
                            .apply {
                                show()
                            }
                    }
                }
            }
    }

    /**
     * Copies the server-issued prepay fields into a PayReq with a fixed package value; the outcome
     * is not returned here but comes back later through the bus.
     */
    private fun payWithWechat(pay: Pay) {
        val req = PayReq()
        req.appId = pay.appid
        req.partnerId = pay.partnerid
        req.prepayId = pay.prepayid
        req.nonceStr = pay.noncestr
        req.timeStamp = pay.timestamp
        req.packageValue = "Sign=WXPay"
        req.sign = pay.sign
        wxApi.sendReq(req)
    }

    /**
     * registerInBus groups the subscription under this activity, so it belongs to the activity's
     * bus registrations.
     */
    private fun observePaySuccess() {
        val subscribe = Bus.observe<String>().subscribe {
            if (it == "wx_pay_success") {
                Toast.makeText(this, getString(R.string.pay_success), Toast.LENGTH_SHORT)
                    .apply {
                        show()
                    }
                refreshUser()
            }
        }
        subscribe.registerInBus(this)
    }

    private fun initProductList() {
        // Products are laid out in two columns.
        val layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.payProductRv).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.payProductRv).adapter = payProductAdapter
    }

    /**
     * productType is fixed at "1" to match the product list fetched in onResume. The loading
     * dialog is dismissed before branching, so it clears on both success and failure. Only code 0
     * proceeds: the whole Pay object goes to WeChat, and its body string is used as the Alipay
     * order info.
     */
    private fun requestPayment(payType: String) {
        showLoading("正在调起支付...")
        pay(payType = payType, productId = getSelectedUid(), productType = "1",
                block = {
                    dismissLoading()
                    if (it.code == 0) {
                        if ("1" == payType) {
                            payWithWechat(it)
                        } else if ("2" == payType) {
                            payWithAlipay(it.body)
                        }
                    } else {
                        Toast.makeText(this, "调起支付失败", Toast.LENGTH_SHORT)
                            .apply {
                                show()
                            }
                    }
                })
    }

    private fun refreshUser() {
        // The reloaded response is passed to handleLoginResp with an empty callback, so nothing
        // further happens here.
        reloadUser {
            loginResp ->
            handleLoginResp(loginResp) { }
        }
    }

        /**
         * Because the list is refetched on every resume, returning from another screen resets the
         * selection to the first item.
         */
        override fun onResume() {
            super.onResume()
            payProduct("1", block = {
                if (it.isNotEmpty()) {
                    it[0].isSelect = true;
                    payProductAdapter.setItems(it)
                }
            })
        }

    private inner class PayProductAdapter: BaseRvAdapter<PayProduct>(this@PaymentActivity, R.layout.item_pay_product) {
            /**
             * Prices are stored in hundredths, so a discountPrice of 1990 is shown as "19.90".
             * price, when present, is shown as the struck-through original price.
             */
            override fun bindItem(holder: BaseRvAdapter.BaseViewHolder, bean: PayProduct, position: Int) {
                holder.setText(R.id.nameTv, bean.name)
                holder.setText(
                    R.id.priceTv,
                    String.format("%.2f", bean.discountPrice / 100.0)
                )
                bean.price?.let {
                    val tv = holder.findView(R.id.discountPriceTv) as TextView
                    tv.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                    tv.text = "￥${String.format("%.2f", it / 100.0)}"
                }

                holder.setText(R.id.productExplainTv, bean.body)
                holder.itemView.isSelected = bean.isSelect
                holder.itemView.setOnClickListener {
                    // Clearing every flag before setting the clicked one keeps exactly one item
                    // selected; the full refresh then redraws each item's isSelected state.
                    payProductAdapter.getItems().forEach { item -> item.isSelect = false }
                    payProductAdapter.getItems()[position].isSelect = true
                    payProductAdapter.notifyDataSetChanged()
                }
            }
        }

}
