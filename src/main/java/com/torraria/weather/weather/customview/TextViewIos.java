/*
 * A TextView subclass that adds no behaviour. Its three constructors pass straight to TextView, so
 * it can be built in code or inflated from layout XML with or without a default style.
 */
package com.torraria.weather.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view the weather news dialog shows its temperature in.
 */
public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        super(context);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewIos(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
