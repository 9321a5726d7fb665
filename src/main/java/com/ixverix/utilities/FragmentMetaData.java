/*
 * Wraps a single fragment so FragmentContainer can keep it in its navigation list.
 */
package com.ixverix.utilities;

import android.support.v4.app.Fragment;

public class FragmentMetaData
{
    private Fragment fragment;

    public FragmentMetaData(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment()
    {
        return fragment;
    }

}
