// Stand-in for XUI's ButtonView (com.xuexiang.xui, not served by any registry here): a plain button
// whose look comes from its layout.
package com.xuexiang.xui.widget.button;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ButtonView extends AppCompatButton {
    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
