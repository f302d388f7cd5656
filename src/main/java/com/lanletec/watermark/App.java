/*
 * Application subclass that starts third-party libraries once per process and holds login and
 * member data in memory for the rest of the app. Android calls attachBaseContext first, which
 * installs MultiDex. It then calls onCreate, which publishes the static instance and runs each
 * init step in a fixed order. Other code reaches the object through getInstance or AppAccessor,
 * and it reads or replaces loginResp and memberList through their accessors. Nothing here writes
 * those two fields to disk.
 */
package com.lanletec.watermark;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoViewConfig;
import xyz.doikki.videoplayer.player.VideoViewManager;
import com.liulishuo.filedownloader.FileDownloader;
import com.lanletec.watermark.bean.LoginResp;
import com.lanletec.watermark.bean.MemberResp;
import com.orhanobut.hawk.Hawk;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;

public final class App extends Application {
    public static final AppAccessor accessor = new AppAccessor();

    /**
     * Returns null until onCreate has run, so nothing may rely on it during attachBaseContext or
     * earlier.
     */
    public static final App getInstance() {
        return App.instance;
    }

    public static App instance;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, so classes in secondary
        // dex files can load before onCreate.
        MultiDex.install(this);
    }

    public final void initDownloader() {
        FileDownloader.setupOnApplicationOnCreate(this).commit();
    }

    public ArrayList<MemberResp> memberList;

    public final ArrayList<MemberResp> getMemberList() {
        return memberList;
    }

    public LoginResp loginResp;

    public final LoginResp getLoginResp() {
        return loginResp;
    }

    public final void initPlaceholder() {
    }

    public final void initVideoPlayer() {
        VideoViewConfig.Builder builder = VideoViewConfig.newBuilder();
        builder.setPlayerFactory(AndroidMediaPlayerFactory.create());
        VideoViewManager.setConfig(builder.build());
    }

    public final void initAnalytics() {
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    public final void setMemberList(ArrayList<MemberResp> memberList) {
        this.memberList = memberList;
    }

    public final void setLoginResp(LoginResp loginResp) {
        this.loginResp = loginResp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before the init calls, so code they run can already reach this
        // object through getInstance.
        App.instance = this;
        Hawk.init(this).build();
        initDownloader();
        initAnalytics();
        initVideoPlayer();
        initPlaceholder();
    }

    public static final class AppAccessor {
        public AppAccessor() { }

        public final App getApp() {
            return App.getInstance();
        }
    }
}
