/*
 * Receives the WeChat SDK's callbacks: onCreate passes the launching intent to the API object,
 * which dispatches it to onReq or onResp. The activity then finishes at once. The class is open so
 * that a subclass can reuse this flow with its own onResp.
 */
package com.lanletec.watermark.wxapi

import android.app.Activity
import android.os.Bundle
import com.lanletec.watermark.ext.WeChatUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat's answers to the app's requests arrive here: an accepted login hands its code to
 * WeChatUtils.handleCode.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatUtils.createApi(applicationContext).handleIntent(intent, this)
        // Finishes right after the hand-off; the activity exists only to receive the SDK's intent.
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // Failed or cancelled logins, and every other kind of response, are dropped without a
        // callback.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WeChatUtils.handleCode(resp.code)
        }
    }
}
