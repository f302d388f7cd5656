/*
 * Wraps each backend request in a coroutine launched on the main dispatcher. Each helper runs a
 * service call inside withContext using BaseAct's coroutineContext, usually passes the response
 * through unwrapResp, and hands the result to a callback. Any exception goes to handleError, which
 * logs it and may show a toast. unwrapResp returns data only for code 200; a 403 also clears the
 * stored token and posts "user_login_expired" before throwing. loginByPhone, pay, payProduct,
 * reloadUser and loginByWeixin skip the callback on failure, while the other helpers still call it
 * with null or false.
 */
package com.lanletec.watermark.http

import android.widget.Toast
import app.http.RetrofitHelper
import com.eightbitlab.rxbus.Bus
import com.lanletec.watermark.App
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.BaseResp
import com.lanletec.watermark.bean.LoginResp
import com.lanletec.watermark.bean.MemberResp
import com.lanletec.watermark.bean.Pay
import com.lanletec.watermark.bean.PayProduct
import com.lanletec.watermark.ui.base.BaseAct
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/**
 * 解析抖音视频地址
 */
fun BaseAct.douyin(
        url: String,
        block: (response: String?) -> Unit
) {
    GlobalScope.launch(Dispatchers.Main) {
        val response = try {
            withContext(this@douyin.coroutineContext) {
                val parseDouyinVideo = RetrofitHelper.getService().parseDouyinVideo(url)
                // The service's msg is returned as is, without unwrapResp, so a non-200 code still
                // reaches the callback as a normal result.
                parseDouyinVideo.msg
            }
        } catch (e: Exception) {
            handleError(e)
            null
        }
        block(response)
    }
}

/**
 * 统一处理异常错误
 */
fun handleError(exception: Exception) {
    exception.printStackTrace()
    // Each exception type maps to a string resource; an INetWorkException carries the server's msg
    // from unwrapResp.
    val message = when (exception) {
        is UnknownHostException -> App.getInstance().getString(R.string.network_error)
        is SocketTimeoutException, is HttpException, is NoRouteToHostException -> App.getInstance().getString(R.string.server_connect_error)
        is ConnectException -> App.getInstance().getString(R.string.client_connect_error)
        is INetWorkException -> exception.message.toString()
        else -> return
    }
    val toast = Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT)
    toast.show()
}

/**
 * 解析http结果
 */
fun <T> unwrapResp(resp: BaseResp<T>): T? {
    // For example, code 200 with data null returns null, which callers treat like a failure.
    if (resp.code == 200) {
        return resp.data
    } else if (resp.code == 403) {
        //登录过期
        Hawk.delete("token")
        // Sent after the token is deleted, so bus listeners already see the user as logged out.
        Bus.send("user_login_expired")
        // Overwrites the server text so the toast from handleError shows this fixed message.
        resp.msg = "登录失效，请重新登录"
    }
    // Reached for every code other than 200. For example, code 500 with msg "x" throws
    // INetWorkException("x"), and handleError then toasts "x".
    throw INetWorkException(resp.msg)
}

/**
 * 手机号登录
 */
fun BaseAct.loginByPhone(inviteCode: String? = null, token: String, block: (response: LoginResp) -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        val response: LoginResp? = try {
            withContext(this@loginByPhone.coroutineContext) {
                unwrapResp(RetrofitHelper.getService().bindPhone(inviteCode, token))
            }
        } catch (e: Exception) {
            handleError(e)
            null
        }
        // Null means either a caught exception or a 200 response with no data; in both cases the
        // callback is skipped.
        if (response == null) {
            return@launch
        }
        block(response)
    }
}

/**
 * 短信验证码登录
 */
fun BaseAct.loginBySmsCode(
        code: String,
        inviteCode: String? = null,
        tel: String,
        block: (response: LoginResp?) -> Unit
) {
    GlobalScope.launch(Dispatchers.Main) {
        val response: LoginResp? = try {
            withContext(this@loginBySmsCode.coroutineContext) {
                val baseResp = RetrofitHelper.getService().sendSmsCode(code, inviteCode, tel)
                unwrapResp(baseResp)
            }
        } catch (e: Exception) {
            handleError(e)
            null
        }
        // Unlike loginByPhone, the callback always runs and gets null on any failure.
        block(response)
    }
}

/**
 * 注销登录
 */
fun BaseAct.logout(block: (isLogoutSuccess: Boolean) -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        val response = try {
            withContext(this@logout.coroutineContext) {
                val resp = RetrofitHelper.getService().logout()
                // The code is checked here directly, so a 403 neither clears the token nor shows a
                // toast; it just yields false.
                resp.code == 200
            }
        } catch (e: Exception) {
            handleError(e)
            false
        }
        block(response)
    }
}

/**
 * 获取会员列表数据
 */
fun BaseAct.fetchMembers(block: (data: ArrayList<MemberResp>?) -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        val memberList = try {
            withContext(this@fetchMembers.coroutineContext) {
                unwrapResp(RetrofitHelper.getService().getMemberList())
            }
        } catch (e: Exception) {
            handleError(e)
            null
        }
        if (memberList != null) {
            // Cached only on success, so a failed fetch keeps the previously stored list.
            App.getInstance().memberList = memberList
        }
        block(memberList)
    }
}

/**
 * 获取支付identify
 */
fun BaseAct.pay(
        couponCode: String? = null,
        payType: String,
        productId: String,
        productType: String,
        block: (response: Pay) -> Unit
) {
    GlobalScope.launch(Dispatchers.Main) {
        val pay: Pay? = try {
            withContext(this@pay.coroutineContext) {
                unwrapResp(RetrofitHelper.getService().pay(couponCode, payType, productId, productType))
            }
        } catch (e: Exception) {
            handleError(e)
            null
        }
        // On failure the callback never runs, so the caller gets no signal beyond any toast.
        if (pay == null) {
            return@launch
        }
        block(pay)
    }
}

/**
 * 获取可用产品信息列表
 */
fun BaseAct.payProduct(
        productType: String,
        block: (response: ArrayList<PayProduct>) -> Unit
) {
    GlobalScope.launch(Dispatchers.Main) {
        val products: ArrayList<PayProduct>? = try {
            withContext(this@payProduct.coroutineContext) {
                unwrapResp(RetrofitHelper.getService().getPayProducts(productType))
            }
        } catch (e: Exception) {
            handleError(e)
            null
        }
        // Like pay, an error or empty data ends the coroutine without calling block.
        if (products == null) {
            return@launch
        }
        block(products)
    }
}

/**
 * 获取新的登录用户数据
 */
fun BaseAct.reloadUser(block: (response: LoginResp) -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        val loginResp: LoginResp? = try {
            withContext(this@reloadUser.coroutineContext) {
                unwrapResp(RetrofitHelper.getService().reloadUser())
            }
        } catch (e: Exception) {
            handleError(e)
            null
        }
        // The callback runs only with a non-null user.
        if (loginResp == null) return@launch
        block(loginResp)
    }
}

/**
 * 微信登录
 */
fun BaseAct.loginByWeixin(
        inviteCode: String? = null,
        code: String,
        block: (response: LoginResp) -> Unit
) {
    GlobalScope.launch(Dispatchers.Main) {
        val response: LoginResp? = try {
            withContext(this@loginByWeixin.coroutineContext) {
                // The service takes code before inviteCode, the reverse of this function's
                // parameter order.
                unwrapResp(RetrofitHelper.getService().weixinLogin(code, inviteCode))
            }
        } catch (e: Exception) {
            handleError(e)
            null
        }
        if (response == null) {
            return@launch
        }
        block(response)
    }
}
