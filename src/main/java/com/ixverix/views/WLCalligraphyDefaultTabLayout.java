/*
 * Gives each tab added to this TabLayout the font at Calligraphy's configured path. After the base
 * class inserts the tab, the typeface is set on every TextView found inside the new tab's view.
 */
package com.ixverix.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * TabLayout whose tab titles use Calligraphy's default font, like the rest of the app's text.
 */
public class WLCalligraphyDefaultTabLayout extends TabLayout {

    public WLCalligraphyDefaultTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        Typeface typeface = TypefaceUtils.load(getContext().getAssets(), CalligraphyConfig.get().getFontPath());
        // Child 0 of the TabLayout holds the tab views, so position indexes the tab just inserted;
        // super.addTab must run first so that view exists.
        ViewGroup tabs = (ViewGroup) getChildAt(0);
        applyTypeface(tabs.getChildAt(position), typeface);
    }

    /**
     * Recurses through nested groups because the title TextView may sit inside a container; views
     * that are neither text nor groups are left unchanged.
     */
    private void applyTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyTypeface(((ViewGroup) view).getChildAt(i), typeface);
            }
        }
    }
}
