// Stand-in for the Facebook SDK's ShareDialog: shows nothing and reaches no host; the content handed to
// show() is kept in memory (SHOWN) for tests to read.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

    public static final List<ShareContent> SHOWN = new ArrayList<>();

    public static void show(Activity activity, ShareContent shareContent) {
        SHOWN.add(shareContent);
    }
}
