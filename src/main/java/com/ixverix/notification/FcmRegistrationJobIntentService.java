/*
 * Takes a refreshed FCM token from the "EXTRA_TOKEN" intent extra and, when it is not blank,
 * registers it with Localytics and posts it to the server through a SessionPresenter created for
 * each job. Work is queued through enqueueWork under a fixed job id. The SessionView callbacks are
 * left empty, so the presenter's results are ignored.
 */
package com.ixverix.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.UserBean;
import com.ixverix.presenter.SessionPresenter;
import com.ixverix.utilities.StringUtils;
import com.ixverix.views.SessionView;
import com.localytics.android.Localytics;

/**
 * Sends a refreshed FCM token to Localytics and the server, using the support v4 JobIntentService.
 */
public class FcmRegistrationJobIntentService
    extends JobIntentService implements SessionView {

    private SessionPresenter sessionPresenter;

    /**
     * JobIntentService expects every enqueue for this class to use the same id.
     */
    static final int JOB_ID = 8;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FcmRegistrationJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        sessionPresenter = new SessionPresenter(getApplicationContext(), this);

        String refreshedToken = intent.getStringExtra("EXTRA_TOKEN");
        if (!StringUtils.isBlank(refreshedToken)) {
            sendRegistrationToServer(refreshedToken);
        }
    }

    private void sendRegistrationToServer(String refreshedToken) {
        Localytics.setPushRegistrationId(refreshedToken);
        sessionPresenter.postDeviceTokenToServer(refreshedToken);
    }


    /**
     * Empty by design of this class: no response from the presenter changes what the job does.
     */
    @Override
    public void onFailedCheckSession(String errorMsg) {

    }

    @Override
    public void onResponseAppSession(AppSessionBean currentSession) {

    }

    @Override
    public void onResponseGetProfile(UserBean body) {

    }

    @Override
    public void onFailure(String errorMsg) {

    }
}
