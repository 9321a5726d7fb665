/*
 * Supplies fragments with shared plumbing. onAttach caches the host context and, when the context
 * is an activity, the Activity and FragmentActivity views of it. onActivityCreated then takes the
 * analytics object from the AppDelegate application and records a start time for the concrete
 * subclass, and onPause records a stop time. The toast, service and keyboard helpers fulfil
 * ClassInterface using whatever context is attached. Subclasses that override these lifecycle
 * methods must call super, so that the cached context and analytics exist before their own code
 * runs.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixverix.analytics.IxverixAnalytics;
import com.ixverix.interfaces.ClassInterface;
import com.ixverix.services.ApiService;
import com.ixverix.utilities.AppDelegate;

/**
 * Base Fragment class for all application fragment. It provides some common functionality
 * for example, hiding soft-keyboard, showing toasts and analytics tracking.
 */

public class BaseFragment extends Fragment implements ClassInterface {

    protected IxverixAnalytics ixverixAnalytics;
    protected Context context;
    protected Activity activity;
    protected FragmentActivity fragmentActivity;
    protected InputMethodManager imm;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the context stored in onAttach, which the fragment lifecycle runs first; the cast
        // requires the application class to be AppDelegate.
        final AppDelegate app = (AppDelegate) context.getApplicationContext();
        this.ixverixAnalytics = app.getAnalytics();

        // getClass returns the running subclass, so each screen is tracked under its own class;
        // the third argument is passed as null.
        ixverixAnalytics.onStart(System.currentTimeMillis(), this.getClass(), null);


    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        // Tests the field just set, so fragmentActivity stays null whenever the context is not an
        // Activity.
        if (activity instanceof FragmentActivity) {
            this.fragmentActivity = (FragmentActivity) activity;
        }
    }
    @Override
    public void onPause() {
        // Drops the input manager fetched in hideSoftKeyboard, which fetches it again on its next
        // call.
        imm = null;
        ixverixAnalytics.onStop(System.currentTimeMillis(), this.getClass());
        super.onPause();
    }

    @Override
    public ApiService getService() {
        return ((AppDelegate)context.getApplicationContext()).getService();
    }

    @Override
    public void showToast(int messageResId) {
        // Resolves the text through the attached resources and delegates to the String overload.
        showToast(getString(messageResId));
    }
    @Override
    public void showToast(String message) {
        // Shows nothing once the fragment is detached, so late callbacks need no check of their
        // own.
        if(getContext()!=null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

    }



    @Override
    public void hideSoftKeyboard() {
        if (getActivity() != null) {
            // Closing the keyboard needs the focused view's window token; with nothing focused the
            // method does nothing.
            View view = getActivity().getCurrentFocus();

            if (view != null) {
                try {
                    imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } catch (Exception e) {

                }
            }
        }
    }
}
