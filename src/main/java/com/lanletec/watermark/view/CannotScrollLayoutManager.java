package com.lanletec.watermark.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * canScrollHorizontally() is fixed to false, whatever orientation or reverse flag is passed in.
 */
public final class CannotScrollLayoutManager extends LinearLayoutManager {

    public CannotScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }
}
