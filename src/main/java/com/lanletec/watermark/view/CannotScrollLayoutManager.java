package com.lanletec.watermark.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import f.n.c.h_2;

/**
 * k() is fixed to false, whatever orientation or reverse flag is passed in.
 */
public final class CannotScrollLayoutManager extends LinearLayoutManager {

    public CannotScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        h_2.e(context, "context");
    }

    @Override
    public boolean k() {
        return false;
    }
}
