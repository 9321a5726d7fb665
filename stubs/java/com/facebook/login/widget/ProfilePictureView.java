// Stand-in for the Facebook SDK's ProfilePictureView: an empty view; the code uses only its log TAG.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

    public static final String TAG = ProfilePictureView.class.getSimpleName();

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
