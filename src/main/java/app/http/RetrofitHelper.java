/*
 * Holds one Retrofit built with the base URL, Gson conversion and an OkHttp client that runs
 * HeaderInterceptor with 15-second connect, read and write timeouts. The static block builds it
 * when the class loads. getService rebuilds it only if the field is null, then creates an
 * HttpService proxy. Each init call replaces the shared retrofit with one using a fresh client.
 */
package app.http;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

public final class RetrofitHelper {

    public static final RetrofitHelper instance = new RetrofitHelper();

    public static Retrofit retrofit;

    static {
        instance.init();
    }

    public OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 添加Header参数
        builder.addInterceptor(new HeaderInterceptor());
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        return builder.build();
    }

    public static HttpService getService() {
        if (retrofit == null) {
            instance.init();
        }
        // A new proxy is made on every call.
        return retrofit.create(HttpService.class);
    }

    public void init() {
        Retrofit.Builder builder = new Retrofit.Builder();
        // HttpService paths are relative, so this base URL must keep its trailing slash. The
        // watermark.server setting (a system property) points the app at another server.
        builder.baseUrl(System.getProperty("watermark.server", "https://www.videotool.example/app-admin/"));
        builder.client(createHttpClient());
        builder.addConverterFactory(GsonConverterFactory.create());
        retrofit = builder.build();
    }
}
