/*
 * Shows a screen of share buttons for either one wine bottle (the "from" extra is "winedetail" and
 * a serialized Bottle comes with it) or an app invitation (any other "from" value), and passes
 * each choice to another app through an Intent. When a bottle is shared online and its label is a
 * remote URL, a background task first downloads the label to a JPEG on external storage and keeps
 * the local path in winePic, which the mail and Google+ shares attach. After that download,
 * shareAutomatically replays a button click for the "shareBy" extra, so a caller can skip the
 * button screen. The Twitter button returns result code 100 with a "via" extra instead of sharing.
 * Many other paths finish the activity, either right after starting the other app or when
 * onActivityResult sees request code 0 or 2015.
 */
package com.ixverix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixverix.bean.Bottle;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.facebook.login.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.plus.PlusShare;
import com.urbanairship.UAirship;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ShareWineActivity extends BaseActivity implements View.OnClickListener  {
	private static final String PERMISSION = "publish_actions";

	/**
	 * Container for the share buttons. It is hidden while a share runs or a label downloads, and
	 * shown again after a download only when shareBy is TYPE_NONE.
	 */
	private RelativeLayout main_share_Layout;
	private TextView txt_share_header;
	/**
	 * Only the Facebook branches of onClick make this visible; every other branch hides it.
	 */
	private ProgressBar mShare_progress;
	/**
	 * Kept so onDestroy can cancel a download that is still running.
	 */
	private DownloadImage mDownloadImageTask;
	private String winePic="";	
	/**
	 * Set only when "from" is "winedetail"; the bottle-share methods dereference it without a
	 * check in several places.
	 */
	private Bottle currentBottle;
	/**
	 * Ends up as "winedetail" or "mywine" when extras exist. With no extras it stays "", and every
	 * button then takes the invite branch.
	 */
	private String from = "";
	private boolean canPresentShareDialog;
	
	public static final int TYPE_NONE = 0, TYPE_FACEBOOK = 1,TYPE_GOOGLE_PLUS = 3, TYPE_EMAIL = 4, TYPE_MESSAGE = 5;
	/**
	 * Read from the "shareBy" extra. Bundle.getInt returns 0, which is TYPE_NONE, when the key is
	 * missing. A nonzero value means automatic mode: the requested share fires after the download,
	 * and offline errors in the bottle branches end the activity.
	 */
	public int shareBy = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this activity in a shared static field that other classes read.
		AppConstants.mCurrentActivity = this;

		Fabric.with(this, new Crashlytics());
		if (savedInstanceState != null) {
			String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebook:PendingAction";
	        savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
	    }
		// The layout must be set before initScreen, because findViewById returns null without it.
		setContentView(R.layout.s_wineshare);
		initScreen();
		Bundle bundle =getIntent().getExtras();
		if(bundle!=null) 
		{
			shareBy  = bundle.getInt("shareBy");
			switch(shareBy)
			{
				case TYPE_FACEBOOK:
				case TYPE_GOOGLE_PLUS:
				case TYPE_EMAIL:
				case TYPE_MESSAGE:
					break;
			}
			
			// The extras must include "from". getString returns null for a missing key, and the
			// equals call would then throw.
			from = bundle.getString("from");			
			if(from.equals("winedetail"))
			{
				from="winedetail";
				// The caller must put the Bottle under "bottle"; the rest of the bottle flow
				// assumes it is non-null.
				currentBottle = (Bottle) bundle.getSerializable("bottle");
				// When offline, nothing is downloaded, winePic stays empty and shareAutomatically
				// is never reached, so the buttons stay on screen.
				if(Utils.checkInternet(ShareWineActivity.this))
				{
					String lable = currentBottle.getLabel();
					Log.i("lable===", String.valueOf(lable));
					if(lable!=null && !lable.contains("file://"))
					{	
						mDownloadImageTask = new DownloadImage();
						mDownloadImageTask.execute(currentBottle.getLabel());
					}
					else if(lable!=null)
					{
						winePic = lable.replace("file://", "");	
					}
					
				}
				txt_share_header.setText("Share this wine via");
			}
			else
			{
				// Any "from" other than "winedetail" is treated as an invitation.
				from ="mywine";
				txt_share_header.setText("Invite Friends via");
			}
		}
	}
	
	/**
	 * Initializes the views.
	 */
	private void initScreen() 
	{
		mShare_progress = (ProgressBar) findViewById(R.id.share_progress);
		txt_share_header = (TextView) findViewById(R.id.txt_header);
		
		Button mBtn_facebook = (Button) findViewById(R.id.btn_fb_share);
		LoginButton btn_fb = (LoginButton) findViewById(R.id.btn_fb);
		Button mBtn_twitter = (Button) findViewById(R.id.btn_twitter);
		Button mBtn_gplus = (Button) findViewById(R.id.btn_gplus);
		Button mBtn_mail = (Button) findViewById(R.id.btn_mail);
		Button mBtn_msg = (Button) findViewById(R.id.btn_msg);
		Button mBtndone = (Button) findViewById(R.id.btndone);
		main_share_Layout = (RelativeLayout) findViewById(R.id.share_main_layout);
		// The buttons start out visible; onPreExecute hides them again if a download begins.
		main_share_Layout.setVisibility(View.VISIBLE);
		
		mBtn_twitter.setOnClickListener(this);
		mBtn_gplus.setOnClickListener(this);
		mBtn_mail.setOnClickListener(this);
		mBtn_msg.setOnClickListener(this);
		mBtndone.setOnClickListener(this);
		mBtn_facebook.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) 
	{
		// Each share button checks "from" first. The bottle branches rely on currentBottle. The
		// invite branches need only network access.
		switch (v.getId()) {

		case R.id.btn_fb_share:
			if(from.equals("winedetail"))
			{
				if(Utils.checkInternet(ShareWineActivity.this))
				{
					shareBottleViaFacebook(currentBottle);
					main_share_Layout.setVisibility(View.GONE);
					mShare_progress.setVisibility(View.VISIBLE);
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.netcheck_msg), Toast.LENGTH_LONG).show();
					// In automatic mode the activity ends here, so an offline automatic request
					// does not leave the user on the button screen.
					if(shareBy != TYPE_NONE)
						finish();
				}
			}
			else
			{
				if(Utils.checkInternet(ShareWineActivity.this))
				{
					inviteFriendViaFacebook();
					main_share_Layout.setVisibility(View.GONE);
					mShare_progress.setVisibility(View.VISIBLE);
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.netcheck_msg), Toast.LENGTH_LONG).show();
				}
			}			
			break;
		case R.id.btn_mail:
			if(from.equals("winedetail"))
			{
				if(Utils.checkInternet(ShareWineActivity.this))
				{
					 shareBottleViaMail();
					 main_share_Layout.setVisibility(View.GONE);
					 mShare_progress.setVisibility(View.GONE);
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.netcheck_msg), Toast.LENGTH_LONG).show();
					if(shareBy != TYPE_NONE)
						finish();
					
				}
			}
			else
			{
				if(Utils.checkInternet(ShareWineActivity.this))
				{
					inviteFriendViaMail();
					main_share_Layout.setVisibility(View.GONE);
					mShare_progress.setVisibility(View.GONE);
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.netcheck_msg), Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.btn_twitter:
			if(from.equals("winedetail"))
			{
				if(Utils.checkInternet(ShareWineActivity.this))
				{
					main_share_Layout.setVisibility(View.GONE);
					mShare_progress.setVisibility(View.GONE);
					Bundle bunExtra = new Bundle();
					bunExtra.putString("via", "twitter");
					Intent intent = new Intent();
					intent.putExtras(bunExtra);
					// Returns the choice to the calling activity as result code 100, with "via"
					// set to "twitter", and closes this screen.
					setResult(100, intent);
					finish();
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.netcheck_msg), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				if(Utils.checkInternet(ShareWineActivity.this))
				{
					main_share_Layout.setVisibility(View.GONE);
					mShare_progress.setVisibility(View.GONE);
					Bundle bunExtra = new Bundle();
					// Same handoff as the bottle case, but "via" is "invite".
					bunExtra.putString("via", "invite");
					Intent intent = new Intent();
					intent.putExtras(bunExtra);
					setResult(100, intent);
					finish();
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.netcheck_msg), Toast.LENGTH_LONG).show();
				}
			}
			
			break;
		case R.id.btn_msg:
			if(from.equals("winedetail"))
			{
				if(Utils.checkInternet(ShareWineActivity.this))
				{
					shareBottleViaMessage();
					main_share_Layout.setVisibility(View.GONE);
					mShare_progress.setVisibility(View.GONE);
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.netcheck_msg), Toast.LENGTH_LONG).show();
					if(shareBy != TYPE_NONE)
						finish();
				}
			}
			else
			{
				if(Utils.checkInternet(ShareWineActivity.this))
				{
					inviteFriendViaMessage();
					main_share_Layout.setVisibility(View.GONE);
					mShare_progress.setVisibility(View.GONE);
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.netcheck_msg), Toast.LENGTH_LONG).show();
				}
			}	
			break;
			
		case R.id.btn_gplus:
			if(from.equals("winedetail"))
			{
				if(Utils.checkInternet(ShareWineActivity.this))
				{
					// Prefers the full label URL. If that is empty it uses the thumbnail with a
					// different message. If both are empty, nothing happens and the screen stays
					// as it is.
					String bottle_url = currentBottle.getLabel();
					String thumb = currentBottle.getLabel_thumb();
					 
					if(bottle_url!=null && bottle_url.length()>0) {
						
						Utils.becons("InviteFriendViaGooglePlus");
						shareViaGooglePlus(shareMessageForBottle(currentBottle),bottle_url);						
						main_share_Layout.setVisibility(View.GONE);
						mShare_progress.setVisibility(View.GONE);
					}
					else if(thumb!=null && thumb.length()>0){
						// The thumbnail message is nativeDialogMessage plus a newline and the
						// bottle URL, or an empty string when the URL is null.
						this.shareViaGooglePlus(nativeDialogMessage(currentBottle)+"\n"+(currentBottle.getBottle_url()!=null ? currentBottle.getBottle_url() : ""),thumb);
					}
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.netcheck_msg), Toast.LENGTH_LONG).show();
					if(shareBy != TYPE_NONE)
						finish();
				}
			}
			else
			{
				if(Utils.checkInternet(ShareWineActivity.this))
				{
					inviteFriendViaGooglePlus();
					main_share_Layout.setVisibility(View.GONE);
					mShare_progress.setVisibility(View.GONE);
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.netcheck_msg), Toast.LENGTH_LONG).show();
				}
			}	
			break;
			
		case R.id.btndone:
			
			// Finishing with no explicit result gives the caller RESULT_CANCELED.
			finish();
			break;
			
		}
	}
	
	/**
	 * Sends a fixed invitation text through the default messaging app.
	 */
	private void inviteFriendViaMessage()
	{
		Utils.becons("InviteFriendViaMessage");
		String sms = "Think you might like this wine app. Check out Cellarly https://play.google.com/store/apps/details?id=com.example.cellarly";	
        
        // Text of 150 characters or more is cut to its first 146, so a 160-character text keeps
        // characters 0 to 145.
        if(sms.length()>=150)
            sms = sms.substring(0, 146);
        
        // An ACTION_VIEW intent with the mms-sms type opens a messaging app. The sms_body extra
        // fills in the draft, and exit_on_sent asks that app to return after sending.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("sms_body", sms);
        sendIntent.putExtra("exit_on_sent", true);

        // startActivityForResult throws ActivityNotFoundException when no app matches. The catch
        // shows a toast, and the activity finishes either way.
        try
        {
            startActivityForResult(sendIntent, 3);
            finish();
        }
        catch (Exception e)
        {
        	Toast.makeText(this,"No Messaging App found." , Toast.LENGTH_LONG).show();
        	finish();
        }
	}
	
	/**
	 * Sends an HTML invitation. Html.fromHtml turns the markup into a styled Spanned for
	 * EXTRA_TEXT.
	 */
	private void inviteFriendViaMail()
	{
		Utils.becons("InviteFriendViaMail");
		String shareBody = "I think you'll love this wine app";
		String fullbody = "<br />Check out Cellarly - a great app for wine drinkers. <br /><br />Just snap a picture of a wine label and in seconds you can rate, save, and buy it for delivery to your doorstep. No more forgetting wine names. No more searching around. You can also discover new wines through expert recommendations and share wines you love with friends. <Br /><br />Cellarly is a free Android download in the Google Play Store: ";
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
		emailIntent.putExtra(Intent.EXTRA_TEXT,
				Html.fromHtml(fullbody+ "<a href='https://play.google.com/store/apps/details?id=com.example.cellarly'>Cellarly</a>"));

		final PackageManager pm = getPackageManager();
		// Looks for an activity whose package ends in ".gm" or whose class name contains "gmail",
		// and takes the last match. If none is found, the class name is left unset and Android
		// resolves the intent as usual.
		final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
		ResolveInfo best = null;
		for (final ResolveInfo info : matches)
			if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
				best = info;
		if (best != null)
			emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
		// Request code 0 is also handled in onActivityResult, but finish is called right away.
		startActivityForResult(emailIntent,0);
		finish();		
	}
	
	private void inviteFriendViaGooglePlus()
	{
		// PlusShare.Builder builds the Google+ share intent. The same store link is used as text,
		// content URL and deep-link fallback URL.
		Intent shareIntent = new PlusShare.Builder(this)
			.setType("text/plain")
			.setText("https://play.google.com/store/apps/details?id=com.example.cellarly")
			.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.cellarly"))
			.setContentDeepLinkId("/cheesecake/lemon", 
					null,null,
					Uri.parse("https://play.google.com/store/apps/details?id=com.example.cellarly"))
			.getIntent();
		
			startActivityForResult(shareIntent,0);
			finish();
		
	}
	
	
	
	private void inviteFriendViaFacebook()
	{
		Utils.becons("InviteFriendViaFacebook");
		
	}
	
	
	
	private void shareBottleViaMessage()
	{
		Utils.becons("ShareBottleViaMessage");
	
		String sms = "";		
		String socialSMS = "";
		
		if (currentBottle!=null && currentBottle.getGrape()!=null && currentBottle.getGrape().length()>0 && currentBottle.getWinery_name()!=null && currentBottle.getWinery_name().length()>0) 
			socialSMS = currentBottle.getWinery_name() + " " + currentBottle.getGrape();
		else
			socialSMS= currentBottle.getWine_name();
		
		if(socialSMS!=null && !socialSMS.equals("")) {
			
			sms = "I think you'll like this " + socialSMS;
			
		} 
		else if(socialSMS == null || socialSMS.equals("")) {
			
			sms="I think you'll like this wine.";
		} 
		
		// The bottle URL is appended only when it is non-empty.
		if (currentBottle.getBottle_url( )!=null && currentBottle.getBottle_url().length()>0) {
		
			String string = " via cellarly " + currentBottle.getBottle_url();
			sms = sms + string;
		}
			
		// The text is cut the same way as the invitation text: 150 or more characters become the
		// first 146.
		if(sms.length()>=150)
			sms = sms.substring(0, 146);
		
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("sms_body", sms);
        sendIntent.putExtra("exit_on_sent", true);

        try
        {
            startActivityForResult(sendIntent, 3);
            finish();
        }
        catch (Exception e)
        {
        	Toast.makeText(this,"No Messaging App found." , Toast.LENGTH_LONG).show();
        	finish();
        }
	}
	
	/**
	 * Builds an HTML email about currentBottle and attaches the downloaded label when there is
	 * one. The screen closes in onActivityResult, not here.
	 */
	private void shareBottleViaMail()
	{
		Utils.becons("ShareBottleViaMail");
	
		String subject = "";
		
		String mailBody = "";
		String cork_rating = "";
		String public_note = "";
		
		// The subject stays "" when the wine name is null. It becomes the generic text only for an
		// empty name.
		if (currentBottle!=null && currentBottle.getWine_name()!=null && currentBottle.getWine_name().length()>0) 
			subject = "Check out this " + currentBottle.getWine_name();
		else if (currentBottle!=null && currentBottle.getWine_name()!=null && currentBottle.getWine_name().length()<=0) 
			subject = "Check out this wine.";
		
		
		
		String socialEmail = "";
		
		// When both grape and winery are present, only the grape is turned into a link to the
		// bottle URL. Otherwise the whole wine name is linked, or used as plain text when there is
		// no URL.
		if (currentBottle!=null && currentBottle.getGrape()!=null && currentBottle.getGrape().length()>0 && currentBottle.getWinery_name()!=null && currentBottle.getWinery_name().length()>0) {
		
			String grape = null;
			if(currentBottle.getBottle_url() != null && currentBottle.getBottle_url().length()>0) {
				
				grape = "<a href ='"+currentBottle.getBottle_url()+"'>"+currentBottle.getGrape()+"</a>";
			}
			else
				grape = currentBottle.getGrape();
			socialEmail = currentBottle.getWinery_name()+ " " + grape;
		}
		else if (currentBottle!=null && currentBottle.getBottle_url()!=null && currentBottle.getBottle_url().length()>0) {
		
			socialEmail = "<a href ='"+currentBottle.getBottle_url()+"'>"+currentBottle.getWine_name()+"</a>";
			
		}
		else
			socialEmail = currentBottle.getWine_name();
		
		if (currentBottle!=null && currentBottle.getCork_rating()!=null && currentBottle.getCork_rating().length()>0) {
			
			// The rating string is shown as given, over 5.0. For example, "4.5" renders as "Bottle
			// Rating: 4.5/5.0".
			cork_rating = "<br/><br/>" + " Bottle Rating: " + currentBottle.getCork_rating() + "/5.0";
		}
		if (currentBottle!=null && currentBottle.getPublic_note()!=null && currentBottle.getPublic_note().length()>0) {
			
			String note = currentBottle.getPublic_note();
			// The note is trimmed first, so a note made only of whitespace adds nothing.
			note = note.trim();
			if(note.length()>0) {
				String str = "<br/><br/>" + " My tasting note: " + note + "<br/>";
				public_note = str;
			}
		}
		
		 if(socialEmail==null || (socialEmail!=null && socialEmail.length()==0)) {
			socialEmail=" wine";	
		}
		mailBody = "I think you'll like this " + socialEmail;
			
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// With the image/jpeg type, queryIntentActivities lists apps that accept a JPEG, even when
		// nothing ends up attached.
		emailIntent.setType("image/jpeg");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(mailBody + 
				".<br /><br />Scanned it with the <a href='https://play.google.com/store/apps/details?id=com.example.cellarly'>Cellarly Android App</a>" + cork_rating + public_note +"<br /><br />I use Cellarly to discover and buy wine I love. No more forgetting great wines. No more searching around. Just snap a picture of a wine with Cellarly and in seconds you can rate, save, share and buy wines and have them delivered to your doorstep <br /><br />Sent from the Cellarly Android app."));		
		// EXTRA_STREAM is added only when a label file exists, which means winePic is non-empty.
		Uri uri = Uri.parse("file://" + winePic);
		if (winePic.length() > 0)
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
	    
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(emailIntent, 0);
		ResolveInfo best = null;
		for (ResolveInfo info : matches)
			if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
		if (best != null)
			emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
		
		// Request code 2015 makes onActivityResult finish this screen when the mail app returns.
		startActivityForResult(emailIntent,2015);
	}
	
	/**
	 * Collects post fields. "message" is the capped share text, and "link" and "picture" are added
	 * only when they are non-empty.
	 */
	private void shareBottleViaFacebook(Bottle currentBottle2) 
	{
		
		Utils.becons("ShareBottleViaFacebook");
		Bundle postParams = new Bundle();
		
		postParams.putString("message",shareMessageForBottle(currentBottle2));
		String bottle_url = currentBottle2.getBottle_url();
		String bottle_label = currentBottle2.getLabel();

		if(bottle_url!=null && bottle_url.length()>0) {
			
			postParams.putString("link", bottle_url);		
		}
		
		if(bottle_label!=null && bottle_label.length()>0) {
			
			postParams.putString("picture", bottle_label);
		}
	
	}
	
	/**
	 * Caps the share text. Text longer than 106 characters keeps its first 102 and gets "...", so
	 * a 110-character text becomes 105 characters. Text of 106 characters or fewer is returned
	 * unchanged.
	 */
	private String shareMessageForBottle(Bottle currentBottle2) {
		
		String newText = unTrimmedShareMessageForBottle(currentBottle2);
		
		if(newText.length() > 106) {
			
			newText = newText.substring(0, 102);
			newText += "...";		
		}
		return newText;
	}
	
	/**
	 * Picks the wine name first. If there is none, it uses the winery, with the grape in front
	 * when present, for example "Enjoying Syrah Acme". A null or empty bottle gives "Enjoying this
	 * wine.".
	 */
	private String unTrimmedShareMessageForBottle(Bottle currentBottle2) 
	{
		String tweetText = "";
		if (currentBottle2!=null && currentBottle2.getWine_name()!=null && currentBottle2.getWine_name().length()>0) 
			tweetText = "Enjoying " + currentBottle2.getWine_name();
		else if(currentBottle2!=null && currentBottle2.getWinery_name()!=null && currentBottle2.getWinery_name().length()>0 )
			tweetText = "Enjoying " + (currentBottle2.getGrape()!=null && currentBottle2.getGrape().length()>0 ? currentBottle2.getGrape() + " " : "") + currentBottle2.getWinery_name();
		else
			tweetText = "Enjoying this wine.";
		
		return tweetText;
	}
	
	/**
	 * Uses the wine name when present, otherwise "grape from winery", and always adds a fixed
	 * suffix. The else branch does not check grape or winery for null.
	 */
	private String nativeDialogMessage(Bottle currentBottle2) 
	{
		String tweetText = "";
		if (currentBottle2!=null && currentBottle2.getWine_name()!=null && currentBottle2.getWine_name().length()>0) 
			tweetText = "Enjoying " + currentBottle2.getWine_name();
		else
			tweetText = "Enjoying " + currentBottle2.getGrape() + " from " + currentBottle2.getWinery_name();
		
		tweetText = tweetText + " w/ Cellarly";
		
		return tweetText;
	}
	
	/**
	 * The shared text is built from currentBottle's name and description, joined by a newline. The
	 * label file is attached when winePic is non-empty.
	 */
	private void shareViaGooglePlus(String emailSubject, String bottle_url) {
	
		Utils.becons("ShareBottleViaGooglePlus");
		try {
			Uri uri = Uri.parse("file://" + winePic);
			PlusShare.Builder share = new PlusShare.Builder(this);
			String txt_name = "";
			String txt_desc = "";
			txt_name = (currentBottle.getWine_name()!=null)? currentBottle.getWine_name():"";
			txt_desc = (currentBottle.getDescription()!=null)? currentBottle.getDescription():"";
			txt_name = txt_name + " \n " + txt_desc;
			share.setText(txt_name);
			if (winePic.length() > 0)
				share.addStream(uri);
			share.setType("image/jpeg");
			Intent shareIntent = share.getIntent();
			startActivityForResult(shareIntent,0);
		}
		catch (Exception e) {
			Toast.makeText(this, "Unable to share via Google+.", Toast.LENGTH_LONG).show();
		
		}
		
		finish();
	}
	


    @Override
    protected void onStart() 
	{
		super.onStart();

		// Starts the analytics session that onStop ends, and reports the start to the
		// push-messaging analytics.
		FlurryAgent.onStartSession(this, "");
		UAirship.shared().getAnalytics().activityStarted(this);

	}


	/**
	 * Reuses onClick by looking up the matching button view. TYPE_NONE and TYPE_FACEBOOK fall
	 * through to default and do nothing.
	 */
	public void shareAutomatically(int shareMode) {

		switch (shareMode) {
		case TYPE_GOOGLE_PLUS:
			onClick(findViewById(R.id.btn_gplus));
			break;
		case TYPE_EMAIL:
			onClick(findViewById(R.id.btn_mail));
			break;
		case TYPE_MESSAGE:
			onClick(findViewById(R.id.btn_msg));
			break;
		default:
			break;
		}
	}

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(ShareWineActivity.this);
    }
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the foreground state to AppDelegate, records the screen event and asks the
		// application object to export its log.
		AppDelegate.activityResumed();
		Utils.becons("Share-Screen");
		AppDelegate delegate = (AppDelegate) getApplication();
		delegate.exportLog();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Code 0 comes from the Google+ shares and the mail invitation, and code 2015 from the
		// bottle mail. The messaging code 3 is not listed, since those paths have already
		// finished.
		if(requestCode == 0 || requestCode == 2015)
			finish();
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppDelegate.activityPaused();
		// Clears the launch-source flags on every pause.
		AppConstants.launchedFromNotification = false;
		AppConstants.launchedFromURLScheme = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the worker thread, and AsyncTask then calls onCancelled instead
		// of onPostExecute, so a destroyed activity is not updated.
		if (mDownloadImageTask != null && mDownloadImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			mDownloadImageTask.cancel(true);
		}
	}
	
	/**
	 * Downloads the label on a worker thread, saves it as a JPEG, then records its path in winePic
	 * and continues any automatic share. It also listens for cancellation of its own progress
	 * dialog.
	 */
	private class DownloadImage extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {
		
		private IxverixAppDialog objprogress = null;		
		private String Imageurl = "";

		@Override
		protected void onPreExecute() {

			// Passes this task as the dialog's cancel listener, so onCancel below runs when the
			// dialog is cancelled.
			objprogress = IxverixAppDialog.show(ShareWineActivity.this,
					"Loading...", true, false, DownloadImage.this);
			objprogress.setCanceledOnTouchOutside(false);
			objprogress.show();
			// The back key closes the whole activity while the download runs, and the key is
			// consumed.
			objprogress.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
						return true;
					} else {
						return false;
					}
				}
			});
			// The buttons stay hidden until onPostExecute decides whether to show them.
			main_share_Layout.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... args) {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream out = null;
			try {
				// args[0] is the bottle's remote label URL.
				URL feedImage = new URL(
						args[0]);
				conn = (HttpURLConnection) feedImage
						.openConnection();

				is = conn.getInputStream();
				BitmapFactory.Options op = new BitmapFactory.Options();
				// Gives the decoder a 16 KiB scratch buffer (16 * 1024 = 16384 bytes).
				op.inTempStorage = new byte[16 * 1024];
				op.inSampleSize = 0;
				Bitmap imageUser = BitmapFactory
						.decodeStream(is, null, op);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// When decoding fails the bitmap is null, nothing is compressed, and an empty file
				// is still written and its path returned.
				if (imageUser != null)
					imageUser.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				// Stores the folder in a shared static field. mkdir creates only the last folder
				// level.
				AppConstants.directory = Environment.getExternalStorageDirectory().toString()+  File.separator +"VineyardShop";
				if (!new File(AppConstants.directory).isDirectory())
					new File(AppConstants.directory).mkdir();

				// The file name is fixed, so each download replaces the one before.
				Imageurl = AppConstants.directory + File.separator
						+ "winepic.jpg";
				File f = new File(Imageurl);
				if (f.isFile())
					f.delete();
				f.createNewFile();
				// Write the JPEG bytes to the file
				out = new FileOutputStream(f);
				out.write(baos.toByteArray());
				out.flush();
				out.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Imageurl = "";
			} catch (IOException e) {
				e.printStackTrace();
				Imageurl = "";
			} finally {
				// Runs on every exit path, so the streams and connection are released even after
				// an exception.
				Utils.closeQuietly(out);
				Utils.closeQuietly(is);
				if (conn != null)
					conn.disconnect();
			}
			// After a malformed URL or an I/O error, this is "".
			return Imageurl;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (objprogress != null && objprogress.isShowing()) 
				objprogress.dismiss();	
			// The result may be "", and in that case no attachment is added later.
			winePic = result;
			// In manual mode the buttons come back. Otherwise shareAutomatically fires the
			// requested share without the user tapping.
			if(shareBy == 0)
				main_share_Layout.setVisibility(View.VISIBLE);
			shareAutomatically(shareBy);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.cancel();
			if(shareBy != TYPE_NONE)
			{
				finish();
			}

		}
	}
	
	private enum PendingAction {
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}
}
