/*
 * Runs on every request of the shared OkHttp client. It adds fixed client headers, the device id
 * from DeviceIdUtil and, when logged in, the stored token; it logs POST bodies, forwards the
 * request and logs the response text. Reading the response body consumes it, so the text is
 * wrapped in a new ResponseBody with the original media type and returned in a rebuilt response
 * that callers can still read.
 */
package app.http;

import android.os.Build;

import app.support.Logger;

import com.lanletec.watermark.ext.CommonExtKt;

import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public final class HeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        builder.addHeader("Content-Type", "application/x-www-form-urlencoded");
        builder.addHeader("charset", "UTF-8");
        builder.addHeader("apptype", String.valueOf(102));
        builder.addHeader("phoneModel", Build.MODEL);
        builder.addHeader("applicationPlatform", "1");
        builder.addHeader("versionName", "1.0.1");
        builder.addHeader("phoneWay", "1");
        // The header named imei carries the hashed id and is recomputed on each request. On
        // DeviceIdUtil's random fallback path, it changes every time.
        builder.addHeader("imei", DeviceIdUtil.getInstance().getDeviceId());
        if (CommonExtKt.isLoggedIn()){
            // The token comes from Hawk storage under the key "token".
            builder.addHeader("token", (String)Hawk.get("token"));
        }
        // 构建请求对象
        Request request = builder.build();
        final String method = chain.request().method();
        // 单独拦截请求参数
        HttpUrl url = request.url();
        // Only POST bodies are logged. A POST with a null body throws here before the request is
        // sent.
        if ("POST".equals(method)) {
            Buffer requestbuffer = new Buffer();
            RequestBody body = request.body();
            body.writeTo(requestbuffer);
            Charset charset = Charset.forName("UTF-8");
            Logger.INSTANCE.error("url is " + url + " params===" + requestbuffer.readString(charset));
        }
        // 得到响应结果对象
        Response response = chain.proceed(request);
        ResponseBody body = response.body();
        // 得到媒体类型
        MediaType mediaType = body.contentType();
        // 得到返回的数据
        // string() reads the whole body and closes it, so the body can be read only once.
        String result = body.string();
        Logger.INSTANCE.error("url is " + url + " \nresult===" + result);
        Response.Builder newBuilder = response.newBuilder();
        // Reusing the original media type keeps the content type that callers see unchanged.
        newBuilder.body(ResponseBody.create(mediaType, result));
        return newBuilder.build();
    }
}
