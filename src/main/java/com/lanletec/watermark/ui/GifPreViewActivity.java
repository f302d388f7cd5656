/*
 * Shows an image named in the launching intent and lets the user save it. initView reads gif_url
 * and is_gif, then loads the image either as an animated GIF or as a still picture with a
 * placeholder. It then wires the save button. On click, if UIExtKt.memberFuntionCannotUser returns
 * true for the VIDEO_2_GIF key, the file is saved, a toast shows, finish_act is posted on the bus,
 * the call is recorded and the screen closes.
 */
package com.lanletec.watermark.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.eightbitlab.rxbus.Bus;
import com.lanletec.watermark.R;
import com.lanletec.watermark.bean.SaveType;
import com.lanletec.watermark.ext.CommonExtKt;
import com.lanletec.watermark.ext.UIExtKt;
import com.lanletec.watermark.ui.base.BaseAct;
import com.xuexiang.xui.widget.button.ButtonView;

import java.util.HashMap;

public final class GifPreViewActivity extends BaseAct {
    public HashMap viewCache;

    /**
     * Caches views by id in a lazily created map, so repeated lookups skip findViewById. An id
     * that finds nothing stores null and is searched again on the next call.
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
        return R.layout.act_gif_preview;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        String extra = getIntent().getStringExtra("gif_url");
        if (extra == null) {
            extra = "";
        }

        String gifUrl = extra;
        // Defaults to true, so an intent without is_gif still loads the image as a GIF.
        boolean isGif = getIntent().getBooleanExtra("is_gif", true);
        if (isGif) {
            ImageView gifImage = (ImageView) this.findCachedView(R.id.gifImage);
            UIExtKt.loadGif(this, gifUrl, gifImage);
        } else {
            ImageView gifImage = (ImageView) this.findCachedView(R.id.gifImage);
            UIExtKt.loadPic(this, gifUrl, gifImage, R.drawable.placeholder);
        }

        ((ButtonView)this.findCachedView(R.id.saveButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                GifPreViewActivity activity = GifPreViewActivity.this;
                SaveType.Companion companion = SaveType.Companion;
                SaveType type = SaveType.VIDEO_2_GIF;
                // Nothing runs unless this returns true. The save comes first, and the toast, bus
                // event and record follow it. finish comes last, so the screen closes only after
                // the others have run.
                if (UIExtKt.memberFuntionCannotUser(activity, companion.getApiKeys(type.getValue()))) {
                    UIExtKt.saveFileToLocal(GifPreViewActivity.this, gifUrl, true);
                    Toast.makeText(GifPreViewActivity.this, "gif已保存", Toast.LENGTH_SHORT).show();
                    Bus.INSTANCE.send("finish_act");
                    CommonExtKt.recordCall(companion.getApiKeys(type.getValue()));
                    GifPreViewActivity.this.finish();
                }
            }
        });
    }

}
