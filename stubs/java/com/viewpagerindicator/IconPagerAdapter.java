// Small replacement for ViewPagerIndicator (com.viewpagerindicator): a pager adapter that also gives
// an icon per page (0 for none), shown by TabPageIndicator next to the page title.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
