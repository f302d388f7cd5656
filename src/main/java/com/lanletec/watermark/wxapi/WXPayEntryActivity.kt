package com.lanletec.watermark.wxapi

import com.eightbitlab.rxbus.Bus
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * WeChat's answers to payments arrive here: a successful one becomes the bus event
 * "wx_pay_success".
 */
class WXPayEntryActivity : WXEntryActivity() {

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Bus.send("wx_pay_success")
        }
    }
}
