// Stand-in for XUI's RoundButton (com.xuexiang.xui, not served by any registry here): a plain button
// whose look comes from its layout.
package com.xuexiang.xui.widget.button.roundbutton;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class RoundButton extends AppCompatButton {
    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
