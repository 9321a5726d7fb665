package com.ixverix.utilities;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.ixverix.analytics.IxverixAnalytics;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.ApiService;
import com.ixverix.services.ServiceFactory;
import com.ixverix.social.IntercomInitializer;
import com.ixverix.tnb.BuildConfig;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.orhanobut.hawk.Hawk;

import java.io.File;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: builds the JSON and XML API services at AppURLs.BASE_URL, holds the
 * preferences and analytics, starts the libraries, and tracks whether an activity is showing.
 */
public class AppDelegate extends Application {

    private static final String DEFAULT_FONT_PATH = "fonts/AvenirLTStd-Roman.otf";

    /**
     * Set when a debug command switches the backend host; the venue list clears itself once.
     */
    public static boolean isHostChanged = false;

    private static boolean activityVisible;

    private ApiService service;
    private ApiService xmlService;
    private IxverixPref pref;
    private IxverixAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        pref = new IxverixPref(this);

        // A host chosen with a debug command outlives restarts.
        if (!StringUtils.isBlank(pref.getCustomHostName())) {
            AppURLs.BASE_URL = AppURLs.trimSlash(pref.getCustomHostName());
        }
        createServices();

        Hawk.init(this).build();
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(DEFAULT_FONT_PATH)
                .build());
        Branch.getAutoInstance(this);
        if (AppURLs.CRASHLYTICS) {
            Fabric.with(this, new Crashlytics());
        }
        IntercomInitializer.initiate(this);

        analytics = IxverixAnalytics.getInstance(this);
        // The launch event goes out only when the analytics key is configured.
        if (analytics.ixverixSegmentEnabled()) {
            analytics.onAppCreate();
        }
    }

    private void createServices() {
        String baseUrl = AppURLs.BASE_URL + "/";
        service = ServiceFactory.createRetrofitService(this, ApiService.class, baseUrl);
        xmlService = ServiceFactory.createRetrofitService(this, ApiService.class, baseUrl, true);
    }

    /**
     * Points both API services at another host; a blank host goes back to the setting's default.
     */
    void changeHost(String host) {
        AppURLs.BASE_URL = StringUtils.isBlank(host) ? AppURLs.SETTING_BASE_URL : AppURLs.trimSlash(host);
        createServices();
        isHostChanged = true;
    }

    public ApiService getService() {
        return service;
    }

    public ApiService getXmlService() {
        return xmlService;
    }

    public IxverixPref getPref() {
        return pref;
    }

    public IxverixAnalytics getAnalytics() {
        return analytics;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * A Google client for signing in, reporting to the given callbacks. The caller connects it.
     */
    public static GoogleApiClient getGoogleLoginApiClient(Context context,
                                                          GoogleApiClient.ConnectionCallbacks callbacks,
                                                          GoogleApiClient.OnConnectionFailedListener failedListener) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        return new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(failedListener)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build();
    }

    /**
     * Runs the text as a debug command when it is one.
     */
    public boolean isPrestoCommand(String text, FragmentActivity activity) {
        if (WLPrestoCommand.isPrestoCommand(activity, text)) {
            WLPrestoCommand.execute(activity, text);
            return true;
        }
        return false;
    }

    /**
     * Debug builds only: saves the process log to a file and remembers its path.
     */
    public void exportLog() {
        if (!BuildConfig.DEBUG) {
            return;
        }
        File file = new File(getFilesDir(), "log.txt");
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", file.getAbsolutePath()});
            pref.setLogPath(file.getAbsolutePath());
        } catch (Exception e) {
            Utils.loge("log export failed: " + e.getMessage());
        }
    }
}
