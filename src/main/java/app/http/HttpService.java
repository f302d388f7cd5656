package app.http;

import com.lanletec.watermark.bean.BaseResp;
import com.lanletec.watermark.bean.LoginResp;
import com.lanletec.watermark.bean.MemberResp;
import com.lanletec.watermark.bean.Pay;
import com.lanletec.watermark.bean.PayProduct;

import java.util.ArrayList;

import kotlin.coroutines.Continuation;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Endpoints are written in the Java form of Kotlin suspend functions: each takes a Continuation
 * and returns Object. Paths are relative to the base URL set in RetrofitHelper.
 */
public interface HttpService {

    @FormUrlEncoded
    @POST("api/v1/smsCode")
    Object sendSmsCode(@Field("code") String code, @Field("regInviter") String regInviter, @Field("tel") String tel, Continuation<? super BaseResp<LoginResp>> continuation);

    @FormUrlEncoded
    @POST("api/v1/tel")
    Object bindPhone(@Field("regInviter") String regInviter, @Field("token") String token, Continuation<? super BaseResp<LoginResp>> continuation);

    @FormUrlEncoded
    @POST("api/v1/weixin")
    Object weixinLogin(@Field("code") String code, @Field("regInviter") String regInviter, Continuation<? super BaseResp<LoginResp>> continuation);

    @POST("api/v1/reloadUser")
    Object reloadUser(Continuation<? super BaseResp<LoginResp>> continuation);

    @FormUrlEncoded
    @POST("api/v1/pay/pay")
    Object pay(@Field("couponId") String couponId, @Field("payType") String payType, @Field("productId") String productId, @Field("productType") String productType, Continuation<? super BaseResp<Pay>> continuation);

    @FormUrlEncoded
    @POST("api/v1/pay/payProduct")
    Object getPayProducts(@Field("productType") String productType, Continuation<? super BaseResp<ArrayList<PayProduct>>> continuation);

    @POST("api/v1/logout")
    Object logout(Continuation<? super BaseResp<LoginResp>> continuation);

    @POST("api/v1/member")
    Object getMemberList(Continuation<? super BaseResp<ArrayList<MemberResp>>> continuation);

    @FormUrlEncoded
    @POST("api/v1/video/duoyin")
    Object parseDouyinVideo(@Field("url") String url, Continuation<? super BaseResp<?>> continuation);

}
