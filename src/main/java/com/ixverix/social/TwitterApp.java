package com.ixverix.social;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs the user in to Twitter (OAuth) and posts status updates for the share screens.
 * authorize() gets a request token, shows Twitter's sign-in page in a dialog and, when the page
 * comes back to CALLBACK_URL with a verifier, exchanges it for an access token, which TwitterSession
 * keeps. The listener hears onComplete(screen name) or onError(message) on the main thread.
 */
public class TwitterApp {

    /**
     * Address the sign-in page is sent back to. It is caught in the dialog and never loaded.
     */
    private static final String CALLBACK_URL = "twitterapp://connect";

    private final Activity mActivity;
    private final TwitterSession mSession;
    private final Twitter mTwitter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AccessToken mAccessToken;
    private RequestToken mRequestToken;
    private TwDialogListener mListener;

    public interface TwDialogListener {
        void onComplete(String value);

        void onError(String value);
    }

    public TwitterApp(Activity activity, String consumerKey, String consumerSecret) {
        mActivity = activity;
        mSession = new TwitterSession(activity);
        mTwitter = new TwitterFactory().getInstance();
        mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
        mAccessToken = mSession.getAccessToken();
        if (mAccessToken != null) {
            mTwitter.setOAuthAccessToken(mAccessToken);
        }
    }

    public void setListener(TwDialogListener listener) {
        mListener = listener;
    }

    public boolean hasAccessToken() {
        return mAccessToken != null;
    }

    /**
     * The signed-in account's screen name, or "".
     */
    public String getUsername() {
        return mSession.getUsername();
    }

    /**
     * Posts a status as the signed-in user. Blocks on the network, so callers run it off the main
     * thread.
     */
    public void updateStatus(String status) throws TwitterException {
        mTwitter.updateStatus(status);
    }

    public void authorize() {
        new Thread() {
            @Override
            public void run() {
                try {
                    mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
                    final String authUrl = mRequestToken.getAuthenticationURL();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSignInDialog(authUrl);
                        }
                    });
                } catch (TwitterException e) {
                    reportError("Error getting request token");
                }
            }
        }.start();
    }

    private void showSignInDialog(String authUrl) {
        if (mActivity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(mActivity);
        WebView webView = new WebView(mActivity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                dialog.dismiss();
                // A refused sign-in comes back with "denied" instead of a verifier.
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                if (verifier == null) {
                    reportError("Twitter sign-in was cancelled");
                } else {
                    processVerifier(verifier);
                }
                return true;
            }
        });
        dialog.setContentView(webView);
        dialog.show();
        webView.loadUrl(authUrl);
    }

    private void processVerifier(final String verifier) {
        new Thread() {
            @Override
            public void run() {
                try {
                    AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
                    final String username = mTwitter.getScreenName();
                    mSession.storeAccessToken(accessToken, username);
                    mAccessToken = accessToken;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onComplete(username);
                            }
                        }
                    });
                } catch (TwitterException e) {
                    reportError("Error getting access token");
                }
            }
        }.start();
    }

    private void reportError(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(message);
                }
            }
        });
    }
}
