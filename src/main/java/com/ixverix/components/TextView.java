package com.ixverix.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's own TextView, a plain android.widget.TextView for the older screens' layouts.
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
