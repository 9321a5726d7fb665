/*
 * Base for the app's activities: it wraps each context for Calligraphy fonts, reaches the API
 * services through the application object, and offers toasts, error messages and keyboard hiding.
 * Static flags shared by every instance detect a return from the background: onStop marks the app
 * as gone only when no window of the app holds focus, and the next onStart posts a fresh session
 * through a lazily made SessionPresenter. The SessionView callbacks do nothing here, so subclasses
 * override the ones they need.
 */
package com.ixverix.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.UserBean;
import com.ixverix.interfaces.ClassInterface;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.SessionPresenter;
import com.ixverix.services.ApiService;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.views.SessionView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity implements ClassInterface, SessionView{

	protected AppDelegate mAppDelegate;
	protected SessionPresenter sessionPresenter; 
    /**
     * Static, so flags written by one activity's callbacks are read by whichever activity starts
     * next.
     */
    private static boolean isAppWentToBg = false;
    private static boolean isWindowFocused = false;
    private static boolean isBackPressed = false;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
		// The cast requires the application class to be AppDelegate; attachBaseContext runs before
		// onCreate, so the field is ready there.
		mAppDelegate = (AppDelegate) base.getApplicationContext();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void onStart() {
        applicationWillEnterForeground();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        applicationdidenterbackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDelegate.activityResumed();
        ((AppDelegate) getApplication()).exportLog();
    }

    @Override
    protected void onPause() {
        // Drops the InputMethodManager kept by hideSoftKeyboard; the next call fetches it again.
        imm = null;
        AppDelegate.activityPaused();
        super.onPause();
    }
    
    private void applicationdidenterbackground() {
        // A stop while a window of the app still has focus is taken as a move between its own
        // screens, not a trip to the background.
        if(!isWindowFocused){
            isAppWentToBg = true;
        }
    }
    
    private void applicationWillEnterForeground() {
        if(isAppWentToBg){
            isAppWentToBg = false;
            IxverixPref ixverixPref = new IxverixPref(BaseActivity.this);
            if (sessionPresenter == null)
                sessionPresenter = (new SessionPresenter(this, this));
            // The presenter is made on first need and reused, and is given the values stored under
            // getClat and getClong.
            sessionPresenter.postFirstAppSessionWhenAppComeForeground(ixverixPref.getClat(), ixverixPref.getClong());
        }
    }

    @Override
	public void onBackPressed() {
		// A back press in MyWinesActivity leaves the flag unset, so a stop after it can still
		// count as the app going to the background.
		if(!(this instanceof MyWinesActivity)){
			isBackPressed = true;
		}
		super.onBackPressed();
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        isWindowFocused = hasFocus;
        // After a back press the lost focus is overridden to true, so the following onStop is not
        // taken as leaving the app; the flag is cleared so this happens only once.
        if(isBackPressed && !hasFocus){
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void handleError(int responseCode) {
        // For example, 406 shows the spending-limit text with 406 filled in, while 500 shows the
        // wallet-unavailable text and, on a second line, the error-code text for 500.
        switch (responseCode) {
            case 406:
                Toast.makeText(this, getString(R.string.spending_limit_exceeded, responseCode),
                        Toast.LENGTH_LONG).show();
                break;
            default:
                // unrecoverable error
                String errorMessage = getString(R.string.google_wallet_unavailable) + "\n"
                        + getString(R.string.error_code, responseCode);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public ApiService getService() {
        return ((AppDelegate) getApplicationContext()).getService();
    }

    @Override
    public void showToast(int resId) {
        showToast(getString(resId));
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(String message) {

    }

    private InputMethodManager imm;
    @Override
    public void hideSoftKeyboard() {
        View currentView=getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if(currentView!=null)
        {
            imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

    //new api for handling xml response
    public ApiService getXmlService() {
        return ((AppDelegate) getApplicationContext()).getXmlService();
    }

    @Override
    public void onResponseAppSession(AppSessionBean currentSession) {

    }

    @Override
    public void onResponseGetProfile(UserBean body) {

    }

    @Override
    public void onFailedCheckSession(String message) {

    }
}
