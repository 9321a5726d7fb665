/*
 * Shows an HTML fragment in a WebView, with an optional fixed height. setHtml must be called
 * before the view is created, because both values are read only in onViewCreated.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixverix.tnb.R;

public class WLDiscoverWebFragment extends Fragment {
    private String htmlBody;
    private int height = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_wl_discover_row_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebView mainWeb = (WebView) view.findViewById(R.id.webMain);
        if (htmlBody != null) {
            // Loads the string as UTF-8 HTML with no base URL. Without a body the WebView stays
            // empty.
            mainWeb.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
        }

        if (height != 0) {
            ViewGroup.LayoutParams params = mainWeb.getLayoutParams();
            if (params != null) {
                // The height is in dp and converted to pixels: 120 at density 2.0 gives 240 px. A
                // height of 0 keeps the height from the layout.
                params.height = (int) ((height) * getContext().getResources().getDisplayMetrics().density);
                mainWeb.setLayoutParams(params);
            }
        }
    }

    public void setHtml(String body, int height) {
        this.htmlBody = body;
        this.height = height;
    }
}
