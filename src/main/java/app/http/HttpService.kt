/*
 * Declares the Retrofit API of the app's backend as suspend functions that each POST to a relative
 * path and return the server's BaseResp envelope around a typed payload. The calls cover login by
 * SMS code or WeChat code, phone binding, reloading the user, logout, member rules, payment
 * products and orders, and video link parsing. Calls marked FormUrlEncoded send their arguments as
 * form fields; the others take no arguments.
 */
package app.http

import com.lanletec.watermark.bean.BaseResp
import com.lanletec.watermark.bean.LoginResp
import com.lanletec.watermark.bean.MemberResp
import com.lanletec.watermark.bean.Pay
import com.lanletec.watermark.bean.PayProduct

import java.util.ArrayList

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Endpoints are Kotlin suspend functions. Paths are relative to the base URL set in RetrofitHelper.
 */
interface HttpService {

    /**
     * Retrofit leaves a null argument out of the form rather than sending it as an empty field.
     */
    @FormUrlEncoded
    @POST("api/v1/smsCode")
    suspend fun sendSmsCode(@Field("code") code: String?, @Field("regInviter") regInviter: String?, @Field("tel") tel: String?): BaseResp<LoginResp>

    @FormUrlEncoded
    @POST("api/v1/tel")
    suspend fun bindPhone(@Field("regInviter") regInviter: String?, @Field("token") token: String?): BaseResp<LoginResp>

    @FormUrlEncoded
    @POST("api/v1/weixin")
    suspend fun weixinLogin(@Field("code") code: String?, @Field("regInviter") regInviter: String?): BaseResp<LoginResp>

    /**
     * Takes no arguments, so the request carries only what the shared client adds to every call.
     */
    @POST("api/v1/reloadUser")
    suspend fun reloadUser(): BaseResp<LoginResp>

    @FormUrlEncoded
    @POST("api/v1/pay/pay")
    suspend fun pay(@Field("couponId") couponId: String?, @Field("payType") payType: String?, @Field("productId") productId: String?, @Field("productType") productType: String?): BaseResp<Pay>

    /**
     * Returns the products of one productType as a list in the envelope's payload.
     */
    @FormUrlEncoded
    @POST("api/v1/pay/payProduct")
    suspend fun getPayProducts(@Field("productType") productType: String?): BaseResp<ArrayList<PayProduct>>

    @POST("api/v1/logout")
    suspend fun logout(): BaseResp<LoginResp>

    @POST("api/v1/member")
    suspend fun getMemberList(): BaseResp<ArrayList<MemberResp>>

    /**
     * The payload is typed Any, so the caller has to inspect its runtime type before reading it.
     */
    @FormUrlEncoded
    @POST("api/v1/video/duoyin")
    suspend fun parseDouyinVideo(@Field("url") url: String?): BaseResp<Any>

}
