/*
 * Tags an "AppLaunch" event for fresh starts and for resumes. Each event carries a launch method,
 * a bucket digit taken from the current user's id, and a resume flag of "0" or "1". A referer URI
 * is mapped to a method name first; a plain onStart always counts as "Direct".
 */
package com.ixverix.utilities;

import android.content.Context;
import android.net.Uri;

import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.tnb.R;

/**
 * Class that holds logic related to logging the app launch to localytics
 */

public class WLAppTagger extends WLLocalyticsTagger {

    private static final String APP_LAUNCH_TAG = "AppLaunch";
    private static final String ID_BUCKET = "IDBucket";
    private static final String METHOD = "method";
    private static final String RESUME = "resume";

    /**
     * Index 0 is used when there is no referer or it cannot be classified, 1 for http or https
     * referers, and 2 for the app's own URL scheme.
     */
    public static final String[] METHODS = new String[] {"Direct", "RemoteNotification", "ProtocolHandler"};

    private IxverixAccount mAccount;

    /**
     * Instantiate new Tagger with current context
     *
     * @param context
     */
    public WLAppTagger(Context context) {
        super(context);
        mAccount = IxverixAccount.getInstance(context);
    }

    /**
     * @see com.ixverix.utilities.WLLocalyticsTagger#onStart(long)
     */
    @Override
    public void onStart(long elapsedTime) {
        // A plain start is always reported with the "Direct" method.
        this.onStartFrom(elapsedTime, METHODS[0]);
    }

    public void onResume(long elapsedTime, String method) {
        // This calls the base onStart, not this.onStart, because this class's override would
        // re-enter onStartFrom and tag a start instead of a resume.
        super.onStart(elapsedTime);
        setAttribute(ID_BUCKET, String.valueOf(this.getBucketIDFromUser()));
        setAttribute(METHOD, method);
        setAttribute(RESUME, "1");
        logAttributes(APP_LAUNCH_TAG);
        tagEvent(APP_LAUNCH_TAG, getAttributes());
    }

    public void onResume(long elapsedTime, Uri referer) {
        this.onResume(elapsedTime, this.getMethodFromReferer(referer));
    }

    public void onStartFrom(long elapsedTime, String method) {
        // This also calls the base onStart: this.onStart calls onStartFrom, so calling it here
        // would recurse without end.
        super.onStart(elapsedTime);
        setAttribute(ID_BUCKET, String.valueOf(this.getBucketIDFromUser()));
        setAttribute(METHOD, method);
        setAttribute(RESUME, "0");
        logAttributes(APP_LAUNCH_TAG);
        tagEvent(APP_LAUNCH_TAG, getAttributes());
    }

    public void onStartFrom(long elapsedTime, Uri referer) {
        this.onStartFrom(elapsedTime, this.getMethodFromReferer(referer));
    }

    private int getBucketIDFromUser() {
        UserBean user = mAccount.getCurrentUser();
        int id = 0;
        if (user != null) {
            try {
                String idString = user.get_id();
                // The bucket is the last decimal digit of the id, so "1234" gives 4 and "-17"
                // gives -7. A missing user or a non-numeric id leaves 0.
                id = (Integer.parseInt(idString) % 10);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return id;
    }

    private String getMethodFromReferer(Uri referer) {
        String method = WLAppTagger.METHODS[0];
        try {
            if (referer == null) {
                method = WLAppTagger.METHODS[0];
            } else {
                String scheme = referer.getScheme();
                String uriScheme = this.getContext().getResources().getString(R.string.scheme_url);
                // The app's own scheme is checked before http(s). A URI with no scheme throws
                // here; the throw is caught and the method stays "Direct".
                if (scheme.equals(uriScheme)) {
                    method = WLAppTagger.METHODS[2];
                } else if (scheme.matches("https?")) {
                    method = WLAppTagger.METHODS[1];
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return method;
    }

}
