/*
 * Edit text that shows a clear icon in the end compound-drawable slot while it holds text, and
 * empties the text when a touch is released over that icon. The icon comes from the cet_clearIcon
 * style attribute, else the end drawable set in the layout, else a default vector. Focus changes,
 * text edits and setText calls toggle the icon by swapping only that slot. Touch handling
 * hit-tests only while the slot is filled, so a hidden icon never clears text.
 */
package com.lanletec.watermark.view.edittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.lanletec.watermark.R;

import com.xuexiang.xui.utils.DensityUtils;
import com.xuexiang.xui.utils.ResUtils;

public class ClearEditText extends AppCompatEditText implements
        View.OnFocusChangeListener, TextWatcher {

    /**
     * 删除按钮的引用
     */
    public Drawable clearIcon;
    /**
     * Extra touch margin in pixels added on both sides of the icon, set to 20dp.
     */
    public int iconPadding;

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.ClearEditTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }


    public final void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        iconPadding = DensityUtils.dp2px(20f);
        TypedArray ta = context.obtainStyledAttributes(attrs, com.xuexiang.xui.R.styleable.ClearEditText, defStyle, 0);
        clearIcon = ResUtils.getDrawableAttrRes(getContext(), ta, com.xuexiang.xui.R.styleable.ClearEditText_cet_clearIcon);
        // This is 0 when the size attribute is absent, and 0 later selects the icon's intrinsic
        // size.
        int size = ta.getDimensionPixelSize(com.xuexiang.xui.R.styleable.ClearEditText_cet_clearIconSize, 0);
        ta.recycle();

        if (clearIcon == null) {
            // Index 2 is the end slot, which is on the right in left-to-right layouts.
            clearIcon = getCompoundDrawablesRelative()[2];
            if (clearIcon == null) {
                clearIcon = ResUtils.getVectorDrawable(context, R.drawable.xui_ic_default_clear_btn);
            }
        }

        // Bounds must be set here because setCompoundDrawablesRelative draws each drawable with
        // the bounds it already has.
        if (size != 0) {
            clearIcon.setBounds(0, 0, size, size);
        } else {
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        }
        // Hiding the icon replaces whatever end drawable the layout supplied.
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int textLength = 0;
        if (getText() != null) {
            textLength = getText().length();
        }
        // On focus the icon shows only when there is text; losing focus always hides it.
        boolean isVisible = hasFocus && textLength > 0;
        setClearIconVisible(isVisible);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // This runs after super.setText, which already went through onTextChanged. So text set in
        // code never shows the icon, even when it is not empty. While the constructor sets the
        // text, clearIcon is still unset and the end drawable from the layout stays for it.
        if (clearIcon != null) setClearIconVisible(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Unlike the focus check, this shows the icon for any non-empty text, whether or not the
        // view has focus.
        setClearIconVisible(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // The start, top and bottom drawables are passed back unchanged.
        setCompoundDrawablesRelative(getCompoundDrawablesRelative()[0], getCompoundDrawablesRelative()[1],
                right, getCompoundDrawablesRelative()[3]);
    }

    /**
     * 手指抬起且落在清除图标上时清空文本
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A filled end slot means the icon is visible; without it no hit test is done.
        if (getCompoundDrawablesRelative()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isClearIconTouched(event)) {
                    setText("");
                }
            }
        }
        // The event still reaches the superclass, so cursor and focus handling run even after the
        // text is cleared.
        return super.onTouchEvent(event);
    }

    public final boolean isRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public final boolean isClearIconTouched(MotionEvent event) {
        // The hit range uses the intrinsic width, not the bounds set from the size attribute. For
        // example, width 600, right padding 20, icon 48 and margin 60 accept x strictly between
        // 472 and 640.
        boolean withinRightBound = event.getX() < getWidth() - getPaddingRight() + iconPadding;
        boolean withinLeftBound = event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth() - iconPadding;
        if (isRtl()) {
            // In right-to-left layouts the icon sits at the start, so the range is measured from
            // the left padding instead.
            withinRightBound = event.getX() < getPaddingLeft() + clearIcon.getIntrinsicWidth() + iconPadding;
            withinLeftBound = event.getX() > getPaddingLeft() - iconPadding;
        }
        return withinRightBound && withinLeftBound;
    }
}
