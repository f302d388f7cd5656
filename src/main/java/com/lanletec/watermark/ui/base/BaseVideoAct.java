/*
 * Abstract activity base for screens that play a video picked from local media. initView reads the
 * intent: when "is_video_local" is true or absent, it takes the LocalMedia parcelable, stores its
 * path, id and truncated duration, and subscribes to the event bus so that a "finish_act" string
 * closes the activity. Subclasses supply the player through getVideoView, and its resume, pause
 * and release calls follow the activity lifecycle. getVideoPath and getVideoId throw if they are
 * read before initView has set their fields.
 */
package com.lanletec.watermark.ui.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import xyz.doikki.videoplayer.player.BaseVideoView;
import com.eightbitlab.rxbus.Bus;
import com.luck.picture.lib.entity.LocalMedia;

import kotlin.jvm.internal.Intrinsics;

import rx.Observable;
import rx.functions.Action1;

import java.util.HashMap;

public abstract class BaseVideoAct extends BaseAct {

    public String videoPath;
    public String videoId;
    public int duration;
    /**
     * Maps a view id to its View and is created on the first lookup.
     */
    public HashMap viewCache;

    /**
     * 按 id 缓存已查找到的 View
     */
    public View findCachedViewById(int i) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(i);
        // A null result is stored too, but null reads as a miss, so an id with no view is looked
        // up again on every call.
        if (view == null) {
            view = findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }

    public final int getDuration() {
        return duration;
    }

    public final String getVideoId() {
        String str = videoId;
        if (str != null) {
            return str;
        }
        // This call always throws; the throw null after it is never reached and only ends the
        // method for the type checker.
        Intrinsics.throwUninitializedPropertyAccessException("videoId");
        throw null;
    }

    public final String getVideoPath() {
        String str = videoPath;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("videoPath");
        throw null;
    }

    /**
     * Only String events are observed, and any string other than "finish_act" is ignored; each
     * call adds one more subscription registered under this activity.
     */
    public final void subscribeFinishEvent() {
        Action1<String> action1 = new Action1<String>() {
            @Override
            public final void call(String s) {
                if ("finish_act".equals(s)) {
                    finish();
                }
            }
        };


        Observable<String> video = Bus.INSTANCE.getBus().ofType(String.class);


        Bus.INSTANCE.register(this, video.subscribe(action1));

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The flag defaults to true, so an intent without it counts as local; a false flag leaves
        // videoPath and videoId unset and adds no finish subscription.
        if (!getIntent().getBooleanExtra("is_video_local", true)) {
            return;
        }
        LocalMedia video = getIntent().getParcelableExtra("video_key");
        if (video == null) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String str;
        String message;
        if (Build.VERSION.SDK_INT >= 29) {
            str = video.getAndroidQToPath();
            message = "video!!.androidQToPath";
        } else {
            str = video.getPath();
            message = "video!!.path";
        }
        // Throws if the chosen path is null, using the message text to name the expression.
        Intrinsics.checkNotNullExpressionValue(str, message);

        videoPath = str;
        videoId = String.valueOf(video.getId());
        // Integer division drops the remainder, so 12750 becomes 12.
        duration = (int) (video.getDuration() / 1000);

        subscribeFinishEvent();

    }


    public final void playUrl(String url) {
        // The URL must be set before start, because start plays whatever source is currently set.
        getVideoView().setUrl(url);
        getVideoView().start();
    }


    public abstract BaseVideoView<?> getVideoView();


    @Override
    public void onResume() {
        super.onResume();
        getVideoView().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getVideoView().pause();
    }

    @Override
    public void onDestroy() {
        // The player is released before the superclass teardown runs.
        getVideoView().release();
        super.onDestroy();
    }
}
