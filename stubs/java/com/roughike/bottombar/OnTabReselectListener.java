// Small replacement for the BottomBar library (com.roughike.bottombar): told when the current tab is selected again.
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabReselectListener {
    void onTabReSelected(@IdRes int tabId);
}
