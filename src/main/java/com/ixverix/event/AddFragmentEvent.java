package com.ixverix.event;

import android.support.v4.app.Fragment;

/**
 * Asks the main screen to push the carried fragment.
 */
public class AddFragmentEvent {
    private final Fragment fragment;

    public AddFragmentEvent(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
