/*
 * Lists every activity that can take a plain-text ACTION_SEND intent in a dialog, then shares a
 * Bottle through the one the user picks. The constructor queries the package manager and builds
 * the adapter in query order, so a position from the dialog's click listener maps directly onto
 * getResolver. shareBottle stores the bottle and chosen package and asks Branch for a short link;
 * Branch calls back into onLinkCreate, which hands off to sendContent to choose the text by
 * package name, start the send and close the dialog. shareBottle must run before onLinkCreate,
 * sendContent or getSharerApp, since they read mBottle, mPackageName and the shared shareIntent.
 */
package com.ixverix.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;

import com.ixverix.adapter.WLShareAdapter;
import com.ixverix.bean.Bottle;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.Utils;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class WLShareDialog implements Branch.BranchLinkCreateListener {

    /**
     * Each pattern is tested with find(), so it matches anywhere in a package name, ignoring case;
     * "e?mail" accepts "mail" or "email", and "gm" matches any package containing those two
     * letters, such as "com.example.gmapp".
     */
    private Pattern EMAIL_APP = Pattern.compile("e?mail|gm", Pattern.CASE_INSENSITIVE);
    private Pattern FACEBOOK_APP = Pattern.compile("facebook", Pattern.CASE_INSENSITIVE);
    private Pattern TWITTER_APP = Pattern.compile("twitter", Pattern.CASE_INSENSITIVE);
    private Pattern MMS_APP = Pattern.compile("mms", Pattern.CASE_INSENSITIVE);
    private Context mContext;
    private AppDelegate mApp;
    private PackageManager mPackageManager;
    private List<ResolveInfo> mShareOptions;
    private Intent shareIntent;
    private WLShareAdapter mAdapter;
    private Resources mRes;
    private AlertDialog mDialog;
    private Bottle mBottle;
    private String mPackageName;

    private boolean isShared = false;

    public WLShareDialog(Context context, PackageManager packageManager) {
        super();
        mApp = (AppDelegate) context.getApplicationContext();
        mContext = context;
        mPackageManager = packageManager;
        mRes = context.getResources();
        getShareIntent();
        // Flags of 0 return every matching activity; the list order fixes the adapter order and
        // the meaning of each position passed to getResolver and shareBottle.
        mShareOptions = mPackageManager.queryIntentActivities(getShareIntent(), 0);
        setAdapter();
    }

    /**
     * Creates the intent on first use only, so later calls return the same object, carrying
     * whatever type, package and extras the last send left on it.
     */
    public Intent getShareIntent() {
        if (shareIntent == null) {
            setShareIntent();
        }
        return shareIntent;
    }

    private void setShareIntent() {
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
    }

    /**
     * Labels and icons are appended in the same loop, so index i in both lists describes
     * mShareOptions.get(i).
     */
    private void setAdapter() {
        List<String> apps = new ArrayList<>();
        List<Drawable> icons = new ArrayList<>();
        for (ResolveInfo v : mShareOptions) {
            apps.add(v.loadLabel(mPackageManager).toString());
            icons.add(v.activityInfo.loadIcon(mPackageManager));
        }
        mAdapter = new WLShareAdapter(getContext(), icons, apps);
        Utils.log(String.format("#share available share via : %s", TextUtils.join(",", apps.toArray())));
    }


    /**
     * The listener receives the clicked position, which the caller passes to shareBottle; the
     * dialog is kept in mDialog so dismiss can close it after the send.
     */
    public void showDialog(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(mRes.getString(R.string.message_share_to));
        builder.setAdapter(mAdapter, listener);
        mDialog = builder.create();
        mDialog.show();
    }

    public ResolveInfo getResolver(int pos) {
        // Returns null only when no options were loaded; a position outside the list makes
        // List.get throw IndexOutOfBoundsException.
        return mShareOptions == null ? null : mShareOptions.get(pos);
    }

    public void shareBottle(Bottle bottle, int pos) {
        ResolveInfo info = getResolver(pos);
        // Both fields are set before the link request because onLinkCreate and sendContent read
        // them when Branch answers.
        mBottle = bottle;
        mPackageName = info.activityInfo.packageName;

        Utils.log("#share selected package " + mPackageName);
        generateBranchIOUrl(mBottle);
    }

    public void shareMail(String subject, String link) {
        Utils.log("#share via email Subject: " + subject);
        // The intent is shared by every send from this dialog, so the type and extras set here
        // stay on it until a plain-text send resets them.
        shareIntent.setType("text/html");
        shareIntent.setPackage(mPackageName);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
        // The HTML extra holds the Spanned result of Html.fromHtml, while EXTRA_TEXT keeps the raw
        // markup string.
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(link));
        getContext().startActivity(Intent.createChooser(shareIntent, "Send Email"));
    }

    private void generateBranchIOUrl(Bottle bottle) {
        String bottleScheme = getSchemeUrl(bottle);
        Utils.log("#share generate Branch.io shortlink for " + bottleScheme);
        BranchUniversalObject buo = new BranchUniversalObject();

        buo.setTitle(bottle.getWine_name());
        // The canonical URL is the app-scheme link built from the bottle id, and the result
        // arrives through onLinkCreate on this object.
        buo.setCanonicalUrl(bottleScheme);
        buo.setContentDescription(bottle.getBottle_description());
        buo.setContentImageUrl(bottle.getLabel());

        LinkProperties link = new LinkProperties();
        link.setFeature("sharing");

        buo.generateShortUrl(getContext(), link, this);
    }

    @Override
    public void onLinkCreate(String url, BranchError error) {
        Utils.log("#share BranchIO shortlink : " + url);
        // With an error, a url containing "no_value" is replaced by the bottle's own URL; any
        // other url is sent unchanged.
        if (error != null) {
            if (Pattern.compile("no_value").matcher(url).find())
                url = mBottle.getBottle_url();
        }
        sendContent(mBottle, url);
    }

    private void sendContent(Bottle bottle, String shortlink) {
        String content = mRes.getString(R.string.message_share_text_default, bottle.getWine_name(), mRes.getString(R.string.app_name), mRes.getString(R.string.message_via_ixverix_app, shortlink));
        // Branches are checked in a fixed order, so a package matching several patterns takes the
        // first; for example, "com.example.mailapp" goes to shareMail, and a package matching none
        // keeps the default text.
        if (EMAIL_APP.matcher(mPackageName).find()) {
            String subject = mRes.getString(R.string.message_share_subject_email, bottle.getWine_name());
            content = mRes.getString(R.string.message_share_text_email_plain, bottle.getBottle_url(), bottle.getWine_name(), shortlink, mRes.getString(R.string.app_name));
            shareMail(subject, content);
        } else if (FACEBOOK_APP.matcher(mPackageName).find()) {
            content = mRes.getString(R.string.message_share_text_facebook, bottle.getWine_name(), mRes.getString(R.string.app_name), bottle.getBottle_url());
            sharePlainContent(content);
        } else if (TWITTER_APP.matcher(mPackageName).find()) {
            content = mRes.getString(R.string.message_share_text_twitter, bottle.getWine_name(), shortlink);
            sharePlainContent(content);
        } else if (MMS_APP.matcher(mPackageName).find()) {
            content = mRes.getString(R.string.message_share_text_messenger, bottle.getWine_name(), shortlink, mRes.getString(R.string.app_name));
            sharePlainContent(content);
        } else {
            sharePlainContent(content);
        }
        // The dialog closes only after the send activity has been started.
        dismiss();
    }

    private void sharePlainContent(String content) {
        // Resets the type and drops the subject and HTML extras that shareMail may have put on the
        // reused intent, so a plain-text send after an email send carries only this text.
        shareIntent.setType("text/plain");
        shareIntent.removeExtra(Intent.EXTRA_SUBJECT);
        shareIntent.removeExtra(Intent.EXTRA_HTML_TEXT);
        shareIntent.setPackage(mPackageName);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        getContext().startActivity(shareIntent);
    }

    /**
     * Uses the same pattern order as sendContent, so the returned label names the branch
     * sendContent took for the same mPackageName.
     */
    public String getSharerApp() {
        String app;
        if (EMAIL_APP.matcher(mPackageName).find()) {
            app = "Email";
        } else if (FACEBOOK_APP.matcher(mPackageName).find()) {
            app = "Facebook";
        } else if (TWITTER_APP.matcher(mPackageName).find()) {
            app = "Twitter";
        } else if (MMS_APP.matcher(mPackageName).find()) {
            app = "Messenger";
        } else {
            app = "None";
        }
        return app;
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private String getSchemeUrl(Bottle bottle) {
        // Formats the scheme-URL resource with the configured scheme and the bottle id.
        return mRes.getString(R.string.app_scheme_open_bottle, mRes.getString(R.string.scheme_url), bottle.getBottle_id());
    }

    private Context getContext() {
        // Falls back to the application context when no context is held.
        if (mContext == null) {
            mContext = mApp.getApplicationContext();
        }
        return mContext;
    }
}
