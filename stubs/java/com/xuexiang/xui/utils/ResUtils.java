// Stand-in for XUI's ResUtils (com.xuexiang.xui, not served by any registry here): the drawable lookups
// that ClearEditText makes.
package com.xuexiang.xui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public final class ResUtils {
    private ResUtils() { }

    public static Drawable getDrawableAttrRes(Context context, TypedArray typedArray, int index) {
        int resId = typedArray.getResourceId(index, 0);
        return resId != 0 ? getVectorDrawable(context, resId) : null;
    }

    public static Drawable getVectorDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }
}
