/*
 * Lazily created singleton that holds Facebook permission lists and flags. The first getInstance
 * call creates it, and later calls return the same object whatever activity is passed. The
 * constructor ignores its activity and sets no fields.
 */
package com.ixverix.social;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class FaceBookOperations {
    private String from;
    private Dialog dialog;
    public static boolean fbLogin = true;
    public static final int REAUTH_ACTIVITY_CODE = 100;
    public static String[] permissions;
    private final List<String> READ_PERMISSIONS = Arrays.asList("email");
    private final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_stream");
    private static FaceBookOperations instance = null;
    private Bundle share_bundle;

    public static FaceBookOperations getInstance(Activity my_activity) {
        if (instance == null) {
            instance = new FaceBookOperations(my_activity);
        }
        return instance;
    }

    private FaceBookOperations(Activity activity) {
    }
}
