/*
 * Shows a navigation drawer of six buttons and marks one of them as current. The view is inflated
 * in onCreateView and the buttons are looked up in onActivityCreated. setSelected first resets
 * every button through setDefaultBackgrounds and then gives one button its highlighted drawable.
 * Both public methods read the button fields, so they may only be called after onActivityCreated
 * has run and while the fragment is attached to an activity.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;

public class DrawerFragment extends Fragment {
    /**
     * The six button fields stay null until onActivityCreated fills them from the inflated layout.
     */
    private Button mMyWineBtn;
    private Button mWineListBtn;
    private Button mWineCartBtn;
    private Button mAccountBtn;
    private Button mInviteBtn;
    private Button mFeedbackBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.f_drawer, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMyWineBtn = (Button) getView().findViewById(R.id.drawer_btn_my_wines);
        mWineListBtn = (Button) getView().findViewById(R.id.drawer_btn_wine_list);
        mWineCartBtn = (Button) getView().findViewById(R.id.drawer_btn_wine_cart);
        mAccountBtn = (Button) getView().findViewById(R.id.drawer_btn_account);
        mInviteBtn = (Button) getView().findViewById(R.id.drawer_btn_invite);
        mFeedbackBtn = (Button) getView().findViewById(R.id.drawer_btn_feedback);

    }

    /**
     * Gives each button its state-selector background and a 72dp left inset, converted to pixels
     * for the current activity. A new background can replace a view's padding with the drawable's
     * own padding, so the padding is set again after every background change to keep the label
     * offset.
     */
    public void setDefaultBackgrounds() {
        mMyWineBtn.setBackgroundResource(R.drawable.drawer_my_wine_btn_selector);
        mMyWineBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);

        mWineListBtn.setBackgroundResource(R.drawable.drawer_wine_list_btn_selector);
        mWineListBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);

        mWineCartBtn.setBackgroundResource(R.drawable.drawer_wine_cart_btn_selector);
        mWineCartBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);

        mAccountBtn.setBackgroundResource(R.drawable.drawer_account_btn_selector);
        mAccountBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);

        mInviteBtn.setBackgroundResource(R.drawable.drawer_invite_btn_selector);
        mInviteBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);

        mFeedbackBtn.setBackgroundResource(R.drawable.drawer_send_feedback_btn_selector);
        mFeedbackBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);
    }

    /**
     * Positions 0, 1, 3, 4, 5 and 6 map to mMyWineBtn, mWineListBtn, mWineCartBtn, mAccountBtn,
     * mInviteBtn and mFeedbackBtn. For example, setSelected(3) leaves five selectors in place and
     * gives mWineCartBtn the wine_cart_on drawable, while any unlisted position leaves all six at
     * their defaults.
     */
    public void setSelected(int curPos) {
        // Resetting first removes the on-state from the previously highlighted button before the
        // new one is set.
        setDefaultBackgrounds();
        switch (curPos) {
            case 0:
                mMyWineBtn.setBackgroundResource(R.drawable.my_wines_icon_on);
                mMyWineBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);
                break;
            case 1:
                mWineListBtn.setBackgroundResource(R.drawable.wine_list_icon_on);
                mWineListBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);
                break;
            case 3:
                mWineCartBtn.setBackgroundResource(R.drawable.wine_cart_on);
                mWineCartBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);
                break;
            case 4:
                mAccountBtn.setBackgroundResource(R.drawable.account_on);
                mAccountBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);
                break;
            case 5:
                mInviteBtn.setBackgroundResource(R.drawable.invite_on);
                mInviteBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);
                break;
            case 6:
                mFeedbackBtn.setBackgroundResource(R.drawable.feedback_on);
                mFeedbackBtn.setPadding(Utils.convertDpToPx(72, getActivity()), 0, 0, 0);
                break;

        }
    }

}
