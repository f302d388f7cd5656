/*
 * Plays a video file given by path and lets the user save it. initView reads video_path and
 * video_type from the intent, starts playback and wires the save button. The lifecycle overrides
 * pause, resume and release the same VideoView, reached through the view cache. On save,
 * video_type selects the API key through SaveType. If UIExtKt.memberFuntionCannotUser returns
 * true, the file is written, finish_act is posted on the bus, the call is recorded and the screen
 * closes.
 */
package com.lanletec.watermark.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import xyz.doikki.videoplayer.player.VideoView;
import com.eightbitlab.rxbus.Bus;
import com.lanletec.watermark.R;
import com.lanletec.watermark.bean.SaveType;
import com.lanletec.watermark.ext.CommonExtKt;
import com.lanletec.watermark.ext.UIExtKt;
import com.lanletec.watermark.ui.base.BaseAct;

import java.util.HashMap;

public final class VideoPreViewActivity extends BaseAct {
    public HashMap viewCache;

    /**
     * Lazily creates the map and caches each found view by id. A null lookup is stored but not
     * served from the cache, so it is searched again.
     */
    public View findCachedView(final int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(Integer.valueOf(viewId));
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);
        }

        return view;
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_video_preview;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setCustomBar(ContextCompat.getDrawable(this, R.drawable.back_white), "预览视频", null);
        String extra = getIntent().getStringExtra("video_path");
        if (extra == null) {
            extra = "";
        }

        String videoPath = extra;
        // An absent video_type becomes an empty string, which matches no SaveType value and so
        // takes getApiKeys' fallback.
        extra = getIntent().getStringExtra("video_type");
        if (extra == null) {
            extra = "";
        }

        String videoType = extra;
        this.playVideo(videoPath);
        ((TextView)this.findCachedView(R.id.saveButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                VideoPreViewActivity activity = VideoPreViewActivity.this;
                SaveType.Companion companion = SaveType.Companion;
                if (UIExtKt.memberFuntionCannotUser(activity, companion.getApiKeys(videoType))) {
                    UIExtKt.saveFileToLocal(VideoPreViewActivity.this, videoPath, false);
                    Toast.makeText(VideoPreViewActivity.this, "视频已保存", Toast.LENGTH_SHORT).show();
                    Bus.INSTANCE.send("finish_act");
                    CommonExtKt.recordCall(companion.getApiKeys(videoType));
                    VideoPreViewActivity.this.finish();
                }
            }
        });
    }

    /**
     * The source is set before start, so playback opens this path.
     */
    public final void playVideo(String url) {
        ((VideoView)this.findCachedView(R.id.videoView)).setUrl(url);
        ((VideoView)this.findCachedView(R.id.videoView)).start();
    }

    @Override
    public void onDestroy() {
        ((VideoView)this.findCachedView(R.id.videoView)).release();
        // The player is released before the superclass teardown, while the view is still reachable
        // through the cache.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((VideoView)this.findCachedView(R.id.videoView)).pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((VideoView)this.findCachedView(R.id.videoView)).resume();
    }

}
