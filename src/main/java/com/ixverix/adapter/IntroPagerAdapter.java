package com.ixverix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixverix.fragment.IntroViewFragment;
import com.ixverix.fragment.LoginFragment;

/**
 * Pages of the intro: the login page first, then the four walkthrough pages of IntroViewFragment
 * (scan, track, discover, enjoy). The login page's skip button moves to page 1, the first
 * walkthrough page.
 */
public class IntroPagerAdapter extends FragmentPagerAdapter {

    private static final int WALKTHROUGH_PAGES = 4;

    public IntroPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new LoginFragment();
        }
        return IntroViewFragment.newInstance(position - 1);
    }

    @Override
    public int getCount() {
        return WALKTHROUGH_PAGES + 1;
    }
}
