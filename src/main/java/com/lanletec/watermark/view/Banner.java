/*
 * Image banner whose items inflate view_banner and show their image in the riv view; each item is
 * made narrower than the width the base banner computes by the dp_30 dimension.
 */
package com.lanletec.watermark.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lanletec.watermark.R;
import com.xuexiang.xui.widget.banner.widget.banner.base.BaseImageBanner;

import f.n.c.h_2;

public final class Banner extends BaseImageBanner<Banner> {

    public Banner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        h_2.e(context, "context");
        h_2.e(attributeSet, "attributeSet");
    }

    @Override
    public int getImageViewId() {
        return R.id.riv;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.view_banner;
    }

    @Override
    public int getItemWidth() {
        int itemWidth = super.getItemWidth();
        Context context = getContext();
        h_2.d(context, "context");
        // For example, a base width of 1080 px with dp_30 resolving to 90 px gives 990 px.
        return itemWidth - context.getResources().getDimensionPixelSize(R.dimen.dp_30);
    }
}
