package com.ixverix.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixverix.tnb.R;
import com.ixverix.utilities.AppURLs;

/**
 * Shows one of the store's policy pages. The "title" extra names the page (terms of use, shipping
 * policy or order policy) and is shown in the action bar.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_webview);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String page = "/terms";
        if (getString(R.string.account_shipping_policy).equals(title)) {
            page = "/shipping_policies";
        } else if (getString(R.string.account_order_policy).equals(title)) {
            page = "/order_policies";
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppURLs.BASE_URL + page);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
