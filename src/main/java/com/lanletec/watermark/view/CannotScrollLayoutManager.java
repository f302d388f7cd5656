package com.lanletec.watermark.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import kotlin.jvm.internal.Intrinsics;

/**
 * canScrollHorizontally() is fixed to false, whatever orientation or reverse flag is passed in.
 */
public final class CannotScrollLayoutManager extends LinearLayoutManager {

    public CannotScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }
}
