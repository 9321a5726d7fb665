/*
 * Fetches or posts the app session, fetches the profile and logs out through the shared service,
 * each as an asynchronous Retrofit call whose callback stores the result locally and then notifies
 * the view. Session responses are saved through SessionDBUtils, read back, and copied field by
 * field into the single user row of UserDbUtils and into a shipping AppAddress. Profile responses
 * go to the user database, IxverixAccount, IxverixPref and Hawk. The view may be null, so each
 * callback that reports to it checks it first. When a guest turns out to be registered, the
 * profile fetch and logout call each other.
 */
package com.ixverix.presenter;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.State;
import com.ixverix.bean.UserBean;
import com.ixverix.database.AppAddressDBUtils;
import com.ixverix.database.SessionDBUtils;
import com.ixverix.database.StateDBUtils;
import com.ixverix.database.UserDbUtils;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.request.Request;
import com.ixverix.services.request.RequestDevice;
import com.ixverix.services.request.RequestSession;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.SessionView;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Drives session, profile and logout requests and mirrors their results into the local user
 * database, IxverixAccount, IxverixPref and Hawk.
 */
public class SessionPresenter extends BasePresenter<SessionView> {

    /**
     * Builds a presenter whose callbacks report results and errors to the given view.
     */
    public SessionPresenter(Context context, SessionView view) {
        super(context, view);
    }

    /**
     * Builds a presenter with no view, for callers that only want the storage side effects;
     * callbacks then skip all view notifications.
     */
    public SessionPresenter(Context context) {
        super(context, null);
    }

    /**
     * Posts the coordinates, timezone and current fulfiller id as a session check. With no current
     * fulfiller the id is sent as null, whereas postFirstAppSessionWhenAppComeForeground sends 0.
     * The fulfiller id string must parse as an int, or Integer.parseInt throws before any request
     * is made.
     */
    public void checkSession(String lat, String lng) {
        RequestSession requestSession = new RequestSession(context);
        requestSession.setLatitude(lat);
        requestSession.setLongitude(lng);
        requestSession.setTimezone(Utils.getTimeZone());
        requestSession.setTimezoneName(Utils.getTimeZoneName());

        Integer fulfillerId = null;
        Fulfiller fulfiller = IxverixAccount.getInstance(context).getCurrentFulfiller();
        if (fulfiller != null) {
            fulfillerId = Integer.parseInt(fulfiller.getId());
        }
        requestSession.setFulfillerId(fulfillerId);
        Call<AppSessionBean> appSessionBeanCall = service.checkSession(requestSession);
        appSessionBeanCall.enqueue(new Callback<AppSessionBean>() {
            @Override
            public void onResponse(Call<AppSessionBean> call, Response<AppSessionBean> response) {
                // An HTTP error status reports the common error message; a network failure instead
                // goes to onFailedCheckSession with the connection message.
                if (!response.isSuccessful()) {
                    if (SessionPresenter.this.view != null) {
                        SessionPresenter.this.view.onFailure(context.getString(R.string.common_error_msg));
                    }
                } else {
                    // The body is saved first and then read back, so saveSessionToDatabase and the
                    // view get the stored session rather than the raw body; the view is still
                    // notified when the read-back is null.
                    AppSessionBean appSessionBean = response.body();
                    if (appSessionBean != null) {
                        SessionDBUtils.saveAppSession(context, appSessionBean);
                        AppSessionBean appSession = SessionDBUtils.getAppSession(context);
                        if (appSession != null) {
                            saveSessionToDatabase(appSession);
                        }
                        if (SessionPresenter.this.view != null) {
                            SessionPresenter.this.view.onResponseAppSession(appSession);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<AppSessionBean> call, Throwable t) {
                if (SessionPresenter.this.view != null)
                    SessionPresenter.this.view.onFailedCheckSession(context.getString(R.string.error_connection));
            }
        });
    }

    /**
     * Fetches the session using the device id, product and version. It follows the same save, read
     * back and mirror path as checkSession, but the body goes to saveAppSession as received, and
     * network failures go to the generic onFailure.
     */
    public void getSession() {
        Request request = new Request(context);
        Call<AppSessionBean> appSessionBeanCall = service.getSession(request.getDeviceId(), request.getProd(), request.getVersion());
        appSessionBeanCall.enqueue(new Callback<AppSessionBean>() {
            @Override
            public void onResponse(Call<AppSessionBean> call, Response<AppSessionBean> response) {
                if (!response.isSuccessful()) {
                    if (SessionPresenter.this.view != null) {
                        SessionPresenter.this.view.onFailure(context.getString(R.string.common_error_msg));
                    }
                } else {
                    AppSessionBean appSessionBean = response.body();
                    SessionDBUtils.saveAppSession(context, appSessionBean);
                    AppSessionBean appSession = SessionDBUtils.getAppSession(context);
                    if (appSession != null) {
                        saveSessionToDatabase(appSession);
                    }
                    if (SessionPresenter.this.view != null) {
                        SessionPresenter.this.view.onResponseAppSession(appSession);
                    }
                }
            }

            @Override
            public void onFailure(Call<AppSessionBean> call, Throwable t) {
                if (SessionPresenter.this.view != null)
                    SessionPresenter.this.view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    /**
     * Uses the last location known to LocationPresenter. With none, both coordinates stay null and
     * are sent as null. Otherwise each double becomes a string by concatenation, so 42.36 is sent
     * as "42.36".
     */
    public void postFirstAppSessionWhenAppComeToForeground() {
        Location userLocation = LocationPresenter.getCurrentLocation(context);
        String lat = null;
        String lng = null;
        if (userLocation != null) {
            lat = userLocation.getLatitude() + "";
            lng = userLocation.getLongitude() + "";
        }
        postFirstAppSessionWhenAppComeForeground(lat, lng);
    }

    /**
     * Registers the push token along with the device details. A response is ignored and a network
     * failure is only logged.
     */
    public void postDeviceTokenToServer(String token) {
        RequestDevice device = new RequestDevice(context, token);
        Call<Void> registerDeviceCall = service.registerDevice(device);
        registerDeviceCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Utils.loge("SessionPresenter - refreshInstanceID - onFailure - " + t.getMessage());
            }
        });
    }

    /**
     * Posts a session check when the app returns to the foreground, with the current fulfiller id
     * or 0 when there is none. Unlike checkSession it does not look at the HTTP status and does
     * not tell the view about responses; only network failures reach the view. The user row is
     * mirrored inline here, without the shipping address step of saveSessionToDatabase.
     */
    public void postFirstAppSessionWhenAppComeForeground(String lat, String lng) {
        RequestSession requestSession = new RequestSession(context);
        requestSession.setLatitude(lat);
        requestSession.setLongitude(lng);
        requestSession.setTimezone(Utils.getTimeZone());
        requestSession.setTimezoneName(Utils.getTimeZoneName());

        Integer fulfillerId = 0;
        Fulfiller fulfiller = IxverixAccount.getInstance(context).getCurrentFulfiller();
        if (fulfiller != null) {
            fulfillerId = Integer.parseInt(fulfiller.getId());
        }
        requestSession.setFulfillerId(fulfillerId);
        Call<AppSessionBean> appSessionBeanCall = service.checkSession(requestSession);
        appSessionBeanCall.enqueue(new Callback<AppSessionBean>() {
            @Override
            public void onResponse(Call<AppSessionBean> call, Response<AppSessionBean> response) {
                // Runs for every HTTP response. Retrofit gives a null body for error statuses, so
                // those responses stop right after this flag is set.
                IxverixAccount.getInstance(context).setIsHasSkipRecord(true);

                AppSessionBean appSessionBean = response.body();
                if (appSessionBean != null) {
                    SessionDBUtils.saveAppSession(context, appSessionBean);
                    // Updates the stored user row, or creates one, by copying the same fourteen
                    // session fields in both branches; a failed save is only printed.
                    UserDbUtils userDB = new UserDbUtils(context);
                    UserBean userBean = userDB.getUser();
                    AppSessionBean appSession = SessionDBUtils.getAppSession(context);
                    if (appSession != null) {
                        if (userBean != null) {
                            userBean.set_id(appSession.getId());
                            userBean.setCork_count(appSession.getCork_count());
                            userBean.setEmail(appSession.getEmail());
                            userBean.setHas_facebook_connect(appSession.getHas_facebook_connect());
                            userBean.setHas_google_plus(appSession.getHas_google_plus());
                            userBean.setHas_password(appSession.getHas_password());
                            userBean.setUser_name(appSession.getUser_name());
                            userBean.setOpen_view(appSession.getOpen_view());
                            userBean.setShipping_full_name(appSession.getShipping_full_name());
                            userBean.setShipping_street(appSession.getShipping_street());
                            userBean.setShipping_city(appSession.getShipping_city());
                            userBean.setShipping_state(appSession.getShipping_state());
                            userBean.setShipping_zipcode(appSession.getShipping_zipcode());
                            // The user's phone number is taken from the session's shipping phone
                            // number.
                            userBean.setPhone_number(appSession.getShipping_phone_number());
                            try {
                                userDB.saveUser(userBean);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            userBean = new UserBean();
                            userBean.set_id(appSession.getId());
                            userBean.setCork_count(appSession.getCork_count());
                            userBean.setEmail(appSession.getEmail());
                            userBean.setHas_facebook_connect(appSession.getHas_facebook_connect());
                            userBean.setHas_google_plus(appSession.getHas_google_plus());
                            userBean.setHas_password(appSession.getHas_password());
                            userBean.setUser_name(appSession.getUser_name());
                            userBean.setOpen_view(appSession.getOpen_view());
                            userBean.setShipping_full_name(appSession.getShipping_full_name());
                            userBean.setShipping_street(appSession.getShipping_street());
                            userBean.setShipping_city(appSession.getShipping_city());
                            userBean.setShipping_state(appSession.getShipping_state());
                            userBean.setShipping_zipcode(appSession.getShipping_zipcode());
                            userBean.setPhone_number(appSession.getShipping_phone_number());
                            try {
                                userDB.saveUser(userBean);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (IxverixAccount.getInstance(context).isHasAccount()) {
                            // Requires getCurrentUser to be non-null whenever isHasAccount is
                            // true.
                            UserBean accountUser = IxverixAccount.getInstance(context).getCurrentUser();
                            // Only an empty, non-null open view triggers a second session post,
                            // this time with the coordinates stored in preferences rather than the
                            // ones passed in, and only when those differ from the ones just sent.
                            // A null open view posts nothing more.
                            if (accountUser.getOpen_view() != null && accountUser.getOpen_view().length() == 0) {
                                IxverixPref ixverix_pref =  new IxverixPref(context);
                                String prefLat = ixverix_pref.getClat();
                                String prefLng = ixverix_pref.getClong();
                                // Example: called with "1.0","2.0" while the stored pair is
                                // "1.0","3.0", the longitudes differ, so the stored pair is
                                // posted. In that second call lat and lng now equal the stored
                                // values, so it stops unless the preferences change in between.
                                if (!TextUtils.equals(lat, prefLat) || !TextUtils.equals(lng, prefLng)) {
                                    postFirstAppSessionWhenAppComeForeground(prefLat, prefLng);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<AppSessionBean> call, Throwable t) {
                if (SessionPresenter.this.view != null) {
                    SessionPresenter.this.view.onFailure(getString(R.string.error_connection));
                }
            }
        });
    }

    /* Get user profile */
    public void getProfile() {
        // Fetches the profile using the device id, product and version.
        Request request = new Request(context);
        Call<UserBean> appUserCall = service.getProfile(request.getDeviceId(), request.getProd(), request.getVersion());
        appUserCall.enqueue(new Callback<UserBean>() {
            @Override
            public void onResponse(Call<UserBean> call, Response<UserBean> response) {
                if (!response.isSuccessful()) {
                    if (SessionPresenter.this.view != null) {
                        SessionPresenter.this.view.onFailure(context.getString(R.string.common_error_msg));
                    }
                } else {
                    UserBean localUser = IxverixAccount.getInstance(context).getCurrentUser();
                    UserBean appUser = response.body();
                    IxverixPref ixverixPref = new IxverixPref(context);
                    // A stored guest flag combined with a non-guest profile sends the first
                    // response down this branch. logout(false) ends the session, and a successful
                    // logout response calls getProfile again; a failed one runs the app logout
                    // flow. Nothing from this first response is saved or shown.
                    if (ixverixPref.getIsGuest() && !appUser.isGuest()) {
                        //check guest
                        logout(false);
                        localUser = new UserBean();
                        localUser.set_id(appUser.get_id());
                    } else {
                        //prepare full name
                        if (localUser != null) {
                            // Null names in the response are filled from the current local user,
                            // so a profile sent without names keeps the stored ones; empty strings
                            // are kept as sent.
                            if (appUser.getFirst_name() == null) {
                                appUser.setFirst_name(localUser.getFirst_name());
                            }
                            if (appUser.getLast_name() == null) {
                                appUser.setLast_name(localUser.getLast_name());
                            }
                        }
                        saveUserData(appUser);

                        if (SessionPresenter.this.view != null) {
                            SessionPresenter.this.view.onResponseGetProfile(appUser);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UserBean> call, Throwable t) {
                if (SessionPresenter.this.view != null)
                    SessionPresenter.this.view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }


    @Deprecated
    private static void updateUserToShippingAddress(Context context, UserBean user) {
        if (user != null) {
            AppAddress shippingAddress = user.getShippingAddress();
            if (shippingAddress == null) {
                shippingAddress = new AppAddress();
                shippingAddress.setCityStr(user.getShipping_city());
                shippingAddress.setEmailId(user.getShipping_email());
                shippingAddress.setFirstNameStr(user.getShipping_full_name());
                shippingAddress.setPhoneNo(user.getPhone_number());
                shippingAddress.setCodeStateStr(user.getShipping_state());
                shippingAddress.setStreetAddress1Str(user.getShipping_street());
                shippingAddress.setZipCodeStr(user.getShipping_zipcode());
            }

            shippingAddress.setAddressType("shipping");
            shippingAddress.setStateStr(StateDBUtils.getStateName(context, shippingAddress.getCodeStateStr()));
            AppAddressDBUtils.saveAddress(context, shippingAddress);
        }
    }

    /**
     * Builds a new shipping AppAddress from the session's flat shipping fields, with the state
     * name looked up from the state code, and saves it. A null session saves nothing.
     */
    private void updateAppSessionToShippingAddress(AppSessionBean appSessionBean) {
        if (appSessionBean != null) {
            AppAddress shippingAddress = new AppAddress();
            shippingAddress.setAddressType("shipping");
            shippingAddress.setCityStr(appSessionBean.getShipping_city());
            shippingAddress.setEmailId(appSessionBean.getShipping_email());
            shippingAddress.setFirstNameStr(appSessionBean.getShipping_full_name());
            shippingAddress.setPhoneNo(appSessionBean.getShipping_phone_number());
            shippingAddress.setCodeStateStr(appSessionBean.getShipping_state());
            shippingAddress.setStateStr(StateDBUtils.getStateName(context, shippingAddress.getCodeStateStr()));
            shippingAddress.setStreetAddress1Str(appSessionBean.getShipping_street());
            shippingAddress.setZipCodeStr(appSessionBean.getShipping_zipcode());
            AppAddressDBUtils.saveAddress(context, shippingAddress);
        }
    }

    /**
     * Mirrors a stored session into local storage. It sets the skip-record flag, saves the
     * shipping address, and then copies fourteen session fields into the existing user row or a
     * new one. On an existing row, fields that are not copied, such as names, keep their loaded
     * values. Callers pass a non-null session.
     */
    private void saveSessionToDatabase(AppSessionBean appSession) {
        UserDbUtils userDB = new UserDbUtils(context);
        UserBean userBean = userDB.getUser();
        IxverixAccount.getInstance(context).setIsHasSkipRecord(true);
        updateAppSessionToShippingAddress(appSession);
        if (userBean != null) {
            userBean.set_id(appSession.getId());
            userBean.setCork_count(appSession.getCork_count());
            userBean.setEmail(appSession.getEmail());
            userBean.setHas_facebook_connect(appSession.getHas_facebook_connect());
            userBean.setHas_google_plus(appSession.getHas_google_plus());
            userBean.setHas_password(appSession.getHas_password());
            userBean.setUser_name(appSession.getUser_name());
            userBean.setOpen_view(appSession.getOpen_view());
            userBean.setShipping_full_name(appSession.getShipping_full_name());
            userBean.setShipping_street(appSession.getShipping_street());
            userBean.setShipping_city(appSession.getShipping_city());
            userBean.setShipping_state(appSession.getShipping_state());
            userBean.setShipping_zipcode(appSession.getShipping_zipcode());
            userBean.setPhone_number(appSession.getShipping_phone_number());
        } else {
            userBean = new UserBean();
            userBean.set_id(appSession.getId());
            userBean.setCork_count(appSession.getCork_count());
            userBean.setEmail(appSession.getEmail());
            userBean.setHas_facebook_connect(appSession.getHas_facebook_connect());
            userBean.setHas_google_plus(appSession.getHas_google_plus());
            userBean.setHas_password(appSession.getHas_password());
            userBean.setUser_name(appSession.getUser_name());
            userBean.setOpen_view(appSession.getOpen_view());
            userBean.setShipping_full_name(appSession.getShipping_full_name());
            userBean.setShipping_street(appSession.getShipping_street());
            userBean.setShipping_city(appSession.getShipping_city());
            userBean.setShipping_state(appSession.getShipping_state());
            userBean.setShipping_zipcode(appSession.getShipping_zipcode());
            userBean.setPhone_number(appSession.getShipping_phone_number());
        }
        // A failed save is only printed, and the callers go on to notify the view as if it had
        // succeeded.
        try {
            userDB.saveUser(userBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveUserData(UserBean appUser) {
        // Stores a profile only when its id is non-empty. It is written to the user database,
        // IxverixAccount and the user id preference, then the default shipping address, then each
        // listed shipping address. A null profile or a null or empty id leaves all storage
        // untouched.
        if (appUser != null && appUser.get_id() != null && appUser.get_id().length() != 0) {
            try {
                UserDbUtils userDB = new UserDbUtils(context);
                userDB.saveUser(appUser);
            } catch (Exception e) {
                e.printStackTrace();
            }

            IxverixAccount ixverixAccount = IxverixAccount.getInstance(context);
            ixverixAccount.saveUserInfo(appUser);

            IxverixPref mIxverixPref =  new IxverixPref(context);
            mIxverixPref.setUserId(appUser.get_id());

            AppAddress defaultShippingAddress = appUser.getShippingAddress();
            if (appUser.getShippingAddress() != null) {
                // The address's state code is matched against the stored states to attach a State
                // and its full name. With no match, the address keeps the state fields it arrived
                // with.
                ArrayList<State> allStates = StateDBUtils.getAllStates(context);

                /* Get default state for default shipping address */
                String stateStr = defaultShippingAddress.getCodeStateStr();
                State defaultState = null;
                for (State state : allStates) {
                    if (state.getStateCode().equals(stateStr)) {
                        defaultState = new State(state.getStateName(), state.getStateCode());
                        break;
                    }
                }
                if (defaultState != null) {
                    defaultShippingAddress.setState(defaultState);
                    defaultShippingAddress.setStateStr(defaultState.getStateName());
                }

                /* Save default shipping address */
                Hawk.put("EXTRA_ADDRESS_DEFAULT", defaultShippingAddress);
                // The same default address object is stored both in Hawk under
                // EXTRA_ADDRESS_DEFAULT and on the account.
                ixverixAccount.setShippingAddress(defaultShippingAddress);
            }

            /* Shipping addresses */
            List<AppAddress> listSIRemote = appUser.getShippingAddresses();
            // Each remote address is offered to the local table, and the account gets it only when
            // updateAddressToLocal returns 0. The Hawk multiple-support flag is true only when the
            // profile lists at least one address.
            if (listSIRemote != null && !listSIRemote.isEmpty()) {
                for (AppAddress appAddress : listSIRemote) {
                    // The random uuid is set on the object before the local update, so the update
                    // and any add to the account use the same value.
                    if (StringUtils.isBlank(appAddress.getUuid())) {
                        appAddress.setUuid(UUID.randomUUID().toString());
                    }
                    Utils.log("=/=/=/= uuid: " + appAddress.getUuid());
                    int result = AppAddressDBUtils.updateAddressToLocal(context, appAddress);

                    // Save Profile addresses to DB if not exist
                    if (result == 0) {
                        ixverixAccount.addShippingAddress(appAddress);
                    }
                }
                Hawk.put("EXTRA_ADDRESS_MULTIPLE_SUPPORT", true);
            } else {
                Hawk.put("EXTRA_ADDRESS_MULTIPLE_SUPPORT", false);
            }
        }
    }

    /* User logout */
    public void logout() {
        // The no-argument form always takes the redirecting logout path.
        logout(true);
    }
    /**
     * Logs out on the server. Any HTTP response, error or not, then either runs the app logout
     * flow (flag true) or fetches the profile again (flag false, used by the guest path in
     * getProfile). A network failure runs the app logout flow whatever the flag.
     */
    public void logout(final boolean isRequiredRedirect) {
        Request request = new Request(context);
        Call<String> appUserCall = service.logout(request.getDeviceId(), request.getProd(), request.getVersion());
        appUserCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (isRequiredRedirect) {
                    Utils.logoutWL(context);
                } else {
                    SessionPresenter.this.getProfile();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utils.logoutWL(context);
            }
        });
    }
}
