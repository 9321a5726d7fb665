/*
 * Turns app-session broadcasts into a stored session and a matching local user record. For either
 * session action it reads the "data" bundle and stops if Utils.isErrorActivity reports an error.
 * Otherwise it saves the AppSessionBean found under "response", reads the stored session back, and
 * copies its profile and shipping fields into the user row from UserDbUtils, creating that row
 * when none exists. The receiver also serves as the StatesView for a StatesPresenter built on each
 * broadcast. hadleuserLocation uses that presenter to turn a state name into a State, store it as
 * the shipping state and open LocationActivity with matching prompt text.
 */
package com.ixverix.services.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixverix.activity.LocationActivity;
import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.bean.UserBean;
import com.ixverix.database.SessionDBUtils;
import com.ixverix.database.UserDbUtils;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.StatesPresenter;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.Utils;
import com.ixverix.views.StatesView;

import java.util.List;

/**
 * Implementing StatesView lets the receiver pass itself to StatesPresenter; both callbacks are
 * empty, so state results come only from the presenter methods that return a value.
 */
public class LocationReciever extends BroadcastReceiver implements StatesView {
	/**
	 * Set true only when the country code is "US", and nothing in this class sets it back to
	 * false, so it stays true for the rest of this instance's life.
	 */
	private boolean inUS=false;
	/**
	 * Holds the last resolved state and is kept between calls on the same instance, so a failed
	 * lookup can leave an earlier state in place.
	 */
	private State state;
	private StatesPresenter statesPresenter;
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// A new presenter is built on each broadcast from that broadcast's context, before the
		// action is checked, so every branch sees a fresh one.
		statesPresenter=new StatesPresenter(ctx, this);
		
	// Each action is compared with equals on getAction(), so a broadcast with no action throws
	// NullPointerException here.
	if(intent.getAction().equals("com.ixverix.spirited_gourmet.location")){
			// location updates are not handled here
	}else if(intent.getAction().equals("com.ixverix.spirited_gourmet.first_app_session")){
		// first app session
		Bundle bundle=intent.getBundleExtra("data");
		if(!Utils.isErrorActivity(ctx, bundle)){
			// In this branch the skip-record flag is set before the session is saved; the
			// app-session branch sets it after the save.
			IxverixAccount.getInstance(ctx).setIsHasSkipRecord(true);
			AppSessionBean appSession=(AppSessionBean) bundle.getSerializable("response");
			SessionDBUtils.saveAppSession(ctx, appSession);
			
			UserDbUtils userDB=new UserDbUtils(ctx);
			UserBean updateUser=userDB.getUser();
			// The session is read back from the database instead of reusing the bundle object, so
			// the user is filled from the stored copy; if the store returns null, no user update
			// happens.
			AppSessionBean currentSession=SessionDBUtils.getAppSession(ctx);
			
			if(currentSession!=null){
				// An existing user row is changed in place, so its fields not copied here keep
				// their values; otherwise a new UserBean holds only these fields.
				if(updateUser!=null){
					updateUser.set_id(currentSession.getId());
					updateUser.setCork_count(currentSession.getCork_count());
					updateUser.setEmail(currentSession.getEmail());
					updateUser.setHas_facebook_connect(currentSession.getHas_facebook_connect());
					updateUser.setHas_google_plus(currentSession.getHas_google_plus());
					updateUser.setHas_password(currentSession.getHas_password());
					updateUser.setUser_name(currentSession.getUser_name());
					updateUser.setOpen_view(currentSession.getOpen_view());
					updateUser.setShipping_full_name(currentSession.getShipping_full_name());
					updateUser.setShipping_street(currentSession.getShipping_street());
					updateUser.setShipping_city(currentSession.getShipping_city());
					updateUser.setShipping_state(currentSession.getShipping_state());
					updateUser.setShipping_zipcode(currentSession.getShipping_zipcode());
					// The user's phone number comes from the session's shipping phone number, not
					// a general phone field.
					updateUser.setPhone_number(currentSession.getShipping_phone_number());
					
					// A failing save is printed and swallowed, so the broadcast still completes.
					try {
						userDB.saveUser(updateUser);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					UserBean newUser=new UserBean();
					
					newUser.set_id(currentSession.getId());
					newUser.setCork_count(currentSession.getCork_count());
					newUser.setEmail(currentSession.getEmail());
					newUser.setHas_facebook_connect(currentSession.getHas_facebook_connect());
					newUser.setHas_google_plus(currentSession.getHas_google_plus());
					newUser.setHas_password(currentSession.getHas_password());
					newUser.setUser_name(currentSession.getUser_name());
					newUser.setOpen_view(currentSession.getOpen_view());
					newUser.setShipping_full_name(currentSession.getShipping_full_name());
					newUser.setShipping_street(currentSession.getShipping_street());
					newUser.setShipping_city(currentSession.getShipping_city());
					newUser.setShipping_state(currentSession.getShipping_state());
					newUser.setShipping_zipcode(currentSession.getShipping_zipcode());
					newUser.setPhone_number(currentSession.getShipping_phone_number());
					try {
						userDB.saveUser(newUser);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				
				
					// The stored coordinates are read only when an account exists and its current
					// user's open view is an empty, non-null string.
					if(IxverixAccount.getInstance(ctx).isHasAccount()){
						UserBean currentUser=IxverixAccount.getInstance(ctx).getCurrentUser();
						if(currentUser.getOpen_view()!=null && currentUser.getOpen_view().length()==0) {
							IxverixPref ixverixPref=new IxverixPref(ctx);
							ixverixPref.getClat();
							ixverixPref.getClong();
						}
						
					}
			
		}
		}
	}else if(intent.getAction().equals("com.ixverix.spirited_gourmet.app_session")){
		// app session
		Bundle bundle=intent.getBundleExtra("data");
		// Same flow as the first-session branch, except the session is saved before the
		// skip-record flag is set and there is no open-view check afterwards.
		if(!Utils.isErrorActivity(ctx, bundle)){
				AppSessionBean appSession=(AppSessionBean) bundle.getSerializable("response");
				SessionDBUtils.saveAppSession(ctx, appSession);
				IxverixAccount.getInstance(ctx).setIsHasSkipRecord(true);
				
				UserDbUtils userDB=new UserDbUtils(ctx);
				UserBean updateUser=userDB.getUser();
				AppSessionBean currentSession=SessionDBUtils.getAppSession(ctx);
				
				if(currentSession!=null){
					if(updateUser!=null){
						updateUser.set_id(currentSession.getId());
						updateUser.setCork_count(currentSession.getCork_count());
						updateUser.setEmail(currentSession.getEmail());
						updateUser.setHas_facebook_connect(currentSession.getHas_facebook_connect());
						updateUser.setHas_google_plus(currentSession.getHas_google_plus());
						updateUser.setHas_password(currentSession.getHas_password());
						updateUser.setUser_name(currentSession.getUser_name());
						updateUser.setOpen_view(currentSession.getOpen_view());
						updateUser.setShipping_full_name(currentSession.getShipping_full_name());
						updateUser.setShipping_street(currentSession.getShipping_street());
						updateUser.setShipping_city(currentSession.getShipping_city());
						updateUser.setShipping_state(currentSession.getShipping_state());
						updateUser.setShipping_zipcode(currentSession.getShipping_zipcode());
						updateUser.setPhone_number(currentSession.getShipping_phone_number());
						
						try {
							userDB.saveUser(updateUser);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						UserBean newUser=new UserBean();
						
						newUser.set_id(currentSession.getId());
						newUser.setCork_count(currentSession.getCork_count());
						newUser.setEmail(currentSession.getEmail());
						newUser.setHas_facebook_connect(currentSession.getHas_facebook_connect());
						newUser.setHas_google_plus(currentSession.getHas_google_plus());
						newUser.setHas_password(currentSession.getHas_password());
						newUser.setUser_name(currentSession.getUser_name());
						newUser.setOpen_view(currentSession.getOpen_view());
						newUser.setShipping_full_name(currentSession.getShipping_full_name());
						newUser.setShipping_street(currentSession.getShipping_street());
						newUser.setShipping_city(currentSession.getShipping_city());
						newUser.setShipping_state(currentSession.getShipping_state());
						newUser.setShipping_zipcode(currentSession.getShipping_zipcode());
						newUser.setPhone_number(currentSession.getShipping_phone_number());
						
						try {
							userDB.saveUser(newUser);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
                }
				}
			}
	}
	
	/**
	 * Decides from the given state and country whether the user is in the US, stores the
	 * shipping state and opens the shipping location prompt.*/
	private void hadleuserLocation(Context context, Bundle bundle){
		String _state=bundle.getString("state");
		
		// The static flag is a one-shot gate: the first call clears it, and every later call
		// returns here until other code sets it true again.
		if(!AppConstants.shouldShowStateSelectorAlert)
			return ;
		
		AppConstants.shouldShowStateSelectorAlert=false;
		
		// The country code, not the localized country name, tells whether the place is in the US.
		if ("US".equalsIgnoreCase(bundle.getString("countrycode"))) {
		     inUS = true;
		}
		
		// A state is looked up only when a name was given, so a missing name leaves the field
		// holding whatever state it had before.
		if(_state!=null){
			state=statesPresenter.stateWithName(_state,context);
		}
				
		// no state found for a US location, fall back to the default state
		if (state == null && inUS == true) {
		     state = statesPresenter.defaultState();
		 }
		
		// if we have a state to save, lets save it.
		if (state != null) {
                 IxverixAccount.getInstance(context).setShippingState(state);
		}
         
        // Defaults are the outside-US prompt. In the US with a name such as "Ohio", the body
        // becomes "Your shipping location is set to Ohio. Is that correct?" and the Change/Yes
        // buttons stay; outside the US the buttons become "No thanks" and "Choose state".
        String body = "It looks like you are outside the US. To see wine prices, you must choose a valid US state.";
        String cancelButtonTitle = "Change";
        String otherButtonTitle  = "Yes";
        String title ="Shipping Location";
		
        if (inUS) {
        	if(_state!=null)
          body = "Your shipping location is set to "+_state+". Is that correct?";
        } else {
          cancelButtonTitle = "No thanks";
          otherButtonTitle =  "Choose state";
        }
		Intent intent=new Intent(context,LocationActivity.class);
		// A receiver's context is not an Activity, and Android needs FLAG_ACTIVITY_NEW_TASK to
		// start an activity from such a context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bdl=new Bundle();
		bdl.putString("body", body);
		bdl.putString("title", title);
		bdl.putString("cancelButtonTitle", cancelButtonTitle);
		bdl.putString("otherButtonTitle", otherButtonTitle);
		// The raw state name is passed through and may be null when the bundle had none.
		bdl.putString("state", _state);
		intent.putExtras(bdl);
		context.startActivity(intent);
		// Cleared only after the prompt is started; the early return above leaves this flag
		// unchanged.
		AppConstants.isCurrentlyReverseGeocoding=false;
		
	}
	
	/**
	 * Lists of states sent by the presenter are ignored.
	 */
	@Override
	public void setStates(List<State> items) {
		
	}
	/**
	 * Presenter failure messages are ignored.
	 */
	@Override
	public void onFailure(String message) {
		
	}
}
