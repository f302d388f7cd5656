/*
 * Screen showing the contact layout under a custom bar with a white back icon and the title 联系我们.
 */
package com.lanletec.watermark.ui;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanletec.watermark.R;
import com.lanletec.watermark.ui.base.BaseAct;

import java.util.HashMap;

public final class ContactUsActivity extends BaseAct {
    public HashMap viewCache;

    /**
     * Looks up each view once and reuses it, creating the map on first call. A null result is
     * stored but reads as absent, so it is searched again.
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
        return R.layout.act_contact_us;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setCustomBar(ContextCompat.getDrawable(this, R.drawable.back_white), "联系我们", null);
    }
}
