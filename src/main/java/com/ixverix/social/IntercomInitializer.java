/*
 * Starts the Intercom SDK for the application, registers an unidentified user and asks Intercom to
 * handle push messages.
 */
package com.ixverix.social;

import android.app.Application;

import com.ixverix.utilities.Utils;

import io.intercom.android.sdk.Intercom;

public class IntercomInitializer {

    public static void initiate(Application app) {
        Utils.log("==== Intercom init");
        Intercom.initialize(app, "", "");
        Intercom.client().registerUnidentifiedUser();
        Intercom.client().handlePushMessage();
    }

}
