/*
 * Records analytics for the sign-in screen. onStart opens the session, leaves only ForgotPassword
 * and Success set to "FALSE" in the map, and tags the screen and a start event. onSuccess adds to
 * the current map, while onForgotPasswordRequested clears it first. onDestroy sets the previous
 * view and event name for the base class's closing event.
 */
package com.ixverix.utilities;

import android.content.Context;

import com.ixverix.fragment.WLSignInFragment;

public class WLLoginTagger extends WLLocalyticsTagger {

    private static final String LOGIN_TAG = "Sign In";
    private static final String LOGIN_COMPLETED_KEY = "Success";
    private static final String LOGIN_TYPE_KEY = "Type";
    private static final String FORGOT_PASSWORD_KEY = "ForgotPassword";

    private static final String LOGIN_START_TAG = "Sign In - Start";
    private static final String LOGIN_COMPLETED_TAG = "Sign In - Success";
    private static final String LOGIN_FORGOT_PASS_TAG = "Sign In - Forgot Password";



    public WLLoginTagger(Context context) {
        super(context);
    }



    @Override
    public void onStart(long startedAt) {
        // This calls super.onStart, so a session is opened here and startedAt is stored
        // for the duration that onDestroy reports.
        super.onStart(startedAt);
        // This reset drops the StartedAt attribute that super just added, so the start event
        // carries only the two flags.
        resetAttribute();
        setAttribute(FORGOT_PASSWORD_KEY, "FALSE");
        setAttribute(LOGIN_COMPLETED_KEY, "FALSE");

        logAttributes(LOGIN_START_TAG);

        tagScreenEvent(LOGIN_TAG, LOGIN_START_TAG, getAttributes());
    }



    /**
     * There is no reset here, so right after onStart the event carries ForgotPassword "FALSE",
     * Success "TRUE" and the given Type.
     */
    public void onSuccess(String type) {
        setAttribute(LOGIN_COMPLETED_KEY, "TRUE");
        setAttribute(LOGIN_TYPE_KEY, type);

        logAttributes(LOGIN_COMPLETED_TAG);

        tagEvent(LOGIN_COMPLETED_TAG, getAttributes());
    }

    public void onForgotPasswordRequested() {
        // After this reset, a later onSuccess event no longer carries the ForgotPassword key.
        resetAttribute();

        setAttribute(FORGOT_PASSWORD_KEY, "TRUE");

        logAttributes(LOGIN_FORGOT_PASS_TAG);

        tagEvent(LOGIN_FORGOT_PASS_TAG, getAttributes());
    }



    @Override
    public void onDestroy(long endedAt) {
        // This key is written directly before super.onDestroy because it is the only attribute
        // kept across its reset.
        setAttribute(PREVIOUS_VIEW_KEY, WLSignInFragment.class.getSimpleName());

        setEventName(LOGIN_TAG);

        super.onDestroy(endedAt);
    }
}
