// Small replacement for the BottomBar library (com.roughike.bottombar): told when another tab is selected.
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
