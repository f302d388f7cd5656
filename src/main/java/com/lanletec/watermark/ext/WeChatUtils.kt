/*
 * Drives WeChat login: sendLoginRequest recreates and registers the API client, shows a toast if
 * WeChat is not installed, and otherwise sends a user-info auth request. The resulting code
 * reaches callers through handleCode and codeListener.
 */
package com.lanletec.watermark.ext

import android.content.Context
import android.widget.Toast
import com.lanletec.watermark.R
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatUtils {

    /**
     * This is lateinit, so reading it before createApi has run throws.
     */
    lateinit var api: IWXAPI
    var codeListener: (String) -> Unit = {}

    fun createApi(context: Context): IWXAPI {
        api = WXAPIFactory.createWXAPI(context, "", false)
        api.registerApp("")
        return api
    }

    fun handleCode(code: String) {
        codeListener(code)
    }

    fun sendLoginRequest(context: Context) {
        createApi(context)
        if (!api.isWXAppInstalled) {
            Toast.makeText(context, R.string.wx_uninstall, Toast.LENGTH_SHORT).show()
            return
        }
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        api.sendReq(req)
    }
}
