package com.lanletec.watermark.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.lanletec.watermark.App
import com.lanletec.watermark.R
import com.lanletec.watermark.ServerTest
import com.lanletec.watermark.waitFor
import com.lanletec.watermark.wxapi.WXPayEntryActivity
import com.orhanobut.hawk.Hawk
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest : ServerTest() {

    private fun payment(): Pair<PaymentActivity, RecyclerView> {
        // The token goes in before the activity is built, so it is already there when the activity
        // loads its products.
        Hawk.put("token", serverToken())
        val act = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.payProductRv)
        // Rows arrive asynchronously; waiting for three also fixes the product count every test
        // relies on.
        waitFor { list.childCount == 3 }
        return act to list
    }

    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id)

    @After
    fun unpaidAgain() = PayTask.setAnswer("4000", "未支付")

    @Test
    fun productsShowTwoToARowWithTheFirstSelected() {
        val (_, list) = payment()
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        // Exactly one row is selected at first, row 0.
        assertEquals(listOf(true, false, false), (0..2).map { list.getChildAt(it).isSelected })
        assertEquals("19.90", list.text(0, R.id.priceTv).text.toString())
        assertEquals("￥30.00", list.text(0, R.id.discountPriceTv).text.toString())
        // The ￥30.00 text is drawn struck through, found by masking the paint flags; row 1 leaves
        // that field empty.
        assertTrue(list.text(0, R.id.discountPriceTv).paint.flags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals("", list.text(1, R.id.discountPriceTv).text.toString())

        // Selecting row 2 moves the single selection away from row 0.
        list.getChildAt(2).performClick()
        waitFor { list.getChildAt(2).isSelected }
        assertEquals(listOf(false, false, true), (0..2).map { list.getChildAt(it).isSelected })
    }

    @Test
    fun alipayOrdersTheSelectedProductAndShowsTheBillingAnswer() {
        val (act, _) = payment()
        act.findViewById<View>(R.id.aliBtn).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "未支付" }
        // One order was created on the server, and its field at index 1 is 101.
        assertEquals("101", server.orders.values.single()[1])
        // An unpaid answer leaves loginResp unset.
        assertTrue(App.getInstance().loginResp == null)

        // Status 9000 counts as paid: loginResp gets filled and the success toast follows.
        PayTask.setAnswer("9000", "")
        act.findViewById<View>(R.id.aliBtn).performClick()
        waitFor { App.getInstance().loginResp != null }
        assertEquals(act.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast())

        // With no products on the server the third press fails to start payment, and the order
        // count stays at the 2 made by the first two presses.
        server.products.clear()
        act.findViewById<View>(R.id.aliBtn).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "调起支付失败" }
        assertEquals(2, server.orders.size)
    }

    @Test
    fun weChatPayGoesThroughTheSdkAndItsAnswerComesBackThroughTheBus() {
        // a WeChat app with WeChat's certificate, as the SDK checks it
        val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        val app = RuntimeEnvironment.getApplication()
        // A package named like WeChat, signed with the certificate read above and naming a pay
        // entry class in its metadata, so the SDK takes it for a WeChat that can pay and launches
        // it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(certificate))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry") }
            }
        })
        val (act, _) = payment()
        act.findViewById<View>(R.id.wxBtn).performClick()
        // The server order comes first, then the SDK starts an activity in the WeChat package.
        waitFor { server.orders.isNotEmpty() }
        waitFor { shadowOf(app).peekNextStartedActivity()?.component?.packageName == "com.tencent.mm" }
        // The started intent's extras hold the SDK's PayReq; reading it back gives the prepay id
        // the reply must carry.
        val request = PayReq().apply { fromBundle(shadowOf(app).nextStartedActivity.extras) }
        assertEquals("Sign=WXPay", request.packageValue)
        // Nothing counts as paid until WeChat answers.
        assertFalse(App.getInstance().loginResp != null)

        // A reply with errCode 0 for the same prepay id, sent the way WeChat sends it, addressed
        // to the app's WXPayEntryActivity.
        val answer = PayResp().apply { errCode = 0; prepayId = request.prepayId }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            bundle = Bundle().also { answer.toBundle(it) }
        })
        // Robolectric only records the intent MMessageActV2 starts, so it is launched by hand with
        // the token extra added.
        val entry = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        Robolectric.buildActivity(WXPayEntryActivity::class.java, entry).setup()
        waitFor { App.getInstance().loginResp != null }
        assertEquals(act.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast())
    }
}
