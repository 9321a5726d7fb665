/*
 * Runs when the bottle request queue broadcast arrives. If the device has internet, it takes the
 * oldest pending request from the database and gives it to a BottlePresenter to send; otherwise
 * the request stays queued.
 */
package com.ixverix.services.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixverix.bean.BottleRequest;
import com.ixverix.database.RequestQueueDBUtils;
import com.ixverix.presenter.BottlePresenter;
import com.ixverix.utilities.Utils;

public class RequestQueueReceiver extends BroadcastReceiver {

    /**
     * Shared static flag; SaveRemoveNetworkService clears it once a request has returned.
     */
    public static boolean isRequestQueueRunning = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.checkInternet(context)) {
            //If any request pending
            BottleRequest request = RequestQueueDBUtils.getFirstRequest(context);
            if (request != null) {
                BottlePresenter bottlePresenter = new BottlePresenter(context, null);
                bottlePresenter.processSaveRequest(request);
            }
        }
    }
}
