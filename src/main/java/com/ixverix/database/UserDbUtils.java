package com.ixverix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.model.WLContactInfo;

/**
 * Holds the context given at construction and uses it for every provider call and for
 * IxverixAccount.
 */
public class UserDbUtils {

  private Context mContext;

  public UserDbUtils(Context context) {
    mContext = context;
  }

  /**
   * This method is used as a utility method to save the current logged in user
   * into the local data base, replacing any stored user. All the information
   * that is required to be stored is taken from the user bean passed as the
   * parameter to this method.
   * 
   * @param userBean
   *          This is a user bean that is required to be inserted into the data
   *          base.
   */

  public void saveUser(UserBean userBean) {
    ContentValues addUserContentValues = new ContentValues();
    addUserContentValues.put("id", userBean.get_id());
    addUserContentValues.put("id", userBean.get_id());
    addUserContentValues.put("user_name", userBean.getUser_name());
    addUserContentValues.put("first_name", userBean.getFirst_name());
    addUserContentValues.put("last_name", userBean.getLast_name());
    addUserContentValues.put("shipping_phone_number", userBean.getPhone_number());
    addUserContentValues.put("email", userBean.getEmail());
    addUserContentValues.put("cork_count", userBean.getCork_count());
    addUserContentValues.put("has_password", userBean.getHas_password());
    addUserContentValues.put("has_facebook_connect",
        userBean.getHas_facebook_connect());
    addUserContentValues.put("ok", userBean.getOk());
    addUserContentValues.put("has_google_plus", userBean.getHas_google_plus());
    addUserContentValues.put("errormsg", userBean.getErrormsg());
    addUserContentValues.put("gender", userBean.getGender());
    addUserContentValues.put("zipcode", userBean.getZipcode());
    // The column names "shopping_zipcode" and "shipping_phone_number" must match the reads in
    // getUser exactly.
    addUserContentValues.put("shopping_zipcode", userBean.getShopping_zipcode());
    addUserContentValues.put("short_bio", userBean.getShort_bio());
    addUserContentValues.put("following_count", userBean.getFollowing_count());
    addUserContentValues.put("follower_count", userBean.getFollower_count());
    addUserContentValues.put("visible", userBean.getVisible());
    addUserContentValues.put("followers_only", userBean.getFollowers_only());
    addUserContentValues.put("rating_count", userBean.getRating_count());
    addUserContentValues.put("cellar_count", userBean.getCellar_count());
    addUserContentValues.put("avatar_url", userBean.getAvatar_url());
    addUserContentValues.put("anonymous", userBean.getAnonymous());
    addUserContentValues.put("auto_accept_follow_request",
        userBean.getAuto_accept_follow_request());
    addUserContentValues.put("auto_follow", userBean.getAuto_follow());
    addUserContentValues.put("cellar_updates_visible",
        userBean.getCellar_updates_visible());
    addUserContentValues.put("notifications", userBean.getNotifications());
    addUserContentValues.put("glasses_per_week", userBean.getGlasses_per_week());
    addUserContentValues.put("income", userBean.getIncome());
    addUserContentValues.put("activation", userBean.getActivation());
    // Stored as a boolean. getUser turns it back on only when the column reads as the exact text
    // "true".
    addUserContentValues.put("facebookAutoShare", userBean.isFacebookAutoShare());
    addUserContentValues.put("enabled_features", userBean.getEnabledFeaturesString());
    // The contact info is stored as its toString text, and getUser parses it back with
    // WLContactInfo.fromJson.
    addUserContentValues.put("contact_info", userBean.getContactInfo().toString());
    // Delete comes before insert so that the table keeps a single user. Because deleteUser also
    // reloads the current user, loadCurrentUser runs once while the table is empty and again here
    // after the insert.
    deleteUser();
    mContext.getContentResolver().insert(IxverixContract.IxverixUser.CONTENT_URI,
        addUserContentValues);
    IxverixAccount.getInstance(mContext).loadCurrentUser();
  }

  /**
   * This method is used as a utility method to get the logged in user from the
   * local database and return it in the form of a "User Bean".
   * 
   * @return userBean User bean, or null if there is none or it could not be
   *         read.
   */

  public UserBean getUser() {
    // Only the first row is read, since saveUser keeps at most one.
    Cursor cursor = mContext.getContentResolver().query(IxverixContract.IxverixUser.CONTENT_URI,
        null, null, null, null);
    try {
      if (cursor != null) {
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          UserBean user = new UserBean();
          user.set_id(cursor.getString(cursor.getColumnIndex("id")));
          user.setUser_name(cursor.getString(cursor.getColumnIndex("user_name")));
          user.setFirst_name(cursor.getString(cursor.getColumnIndex("first_name")));
          user.setLast_name(cursor.getString(cursor.getColumnIndex("last_name")));
          user.setPhone_number(cursor.getString(cursor
              .getColumnIndex("shipping_phone_number")));
          user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
          user.setCork_count(cursor.getString(cursor.getColumnIndex("cork_count")));
          user.setHas_password(cursor.getString(cursor.getColumnIndex("has_password")));
          user.setHas_facebook_connect(cursor.getString(cursor
              .getColumnIndex("has_facebook_connect")));
          user.setOk(cursor.getString(cursor.getColumnIndex("ok")));
          user.setHas_google_plus(cursor.getString(cursor
              .getColumnIndex("has_google_plus")));
          user.setErrormsg(cursor.getString(cursor.getColumnIndex("errormsg")));
          user.setGender(cursor.getString(cursor.getColumnIndex("gender")));
          user.setZipcode(cursor.getString(cursor.getColumnIndex("zipcode")));
          user.setShopping_zipcode(cursor.getString(cursor.getColumnIndex("shopping_zipcode")));
          user.setShort_bio(cursor.getString(cursor.getColumnIndex("short_bio")));
          user.setFollower_count(cursor.getString(cursor
              .getColumnIndex("follower_count")));
          user.setFollowing_count(cursor.getString(cursor
              .getColumnIndex("following_count")));
          user.setVisible(cursor.getString(cursor.getColumnIndex("visible")));
          user.setFollowers_only(cursor.getString(cursor
              .getColumnIndex("followers_only")));
          user.setRating_count(cursor.getString(cursor.getColumnIndex("rating_count")));
          user.setCellar_count(cursor.getString(cursor.getColumnIndex("cellar_count")));
          user.setAvatar_url(cursor.getString(cursor.getColumnIndex("avatar_url")));
          user.setAnonymous(cursor.getString(cursor.getColumnIndex("anonymous")));
          user.setAuto_accept_follow_request(cursor.getString(cursor
              .getColumnIndex("auto_accept_follow_request")));
          user.setAuto_follow(cursor.getString(cursor.getColumnIndex("auto_follow")));
          user.setCellar_updates_visible(cursor.getString(cursor
              .getColumnIndex("cellar_updates_visible")));
          user.setNotifications(cursor.getString(cursor
              .getColumnIndex("notifications")));
          user.setGlasses_per_week(cursor.getString(cursor
              .getColumnIndex("glasses_per_week")));
          user.setIncome(cursor.getString(cursor.getColumnIndex("income")));
          user.setActivation(cursor.getString(cursor.getColumnIndex("activation")));
          user.setEnabledFeatures(cursor.getString(cursor.getColumnIndex("enabled_features")));
          String facebookAutoShare = cursor.getString(cursor.getColumnIndex("facebookAutoShare"));
          // Null, empty and any text other than "true" all give false.
          if(facebookAutoShare != null && facebookAutoShare.length() > 0 && facebookAutoShare.equals("true")){
            user.setFacebookAutoShare(true);
          }else{
            user.setFacebookAutoShare(false);
          }
          String contactInfoJSon = cursor.getString(cursor.getColumnIndex("contact_info"));
          WLContactInfo contactInfo = WLContactInfo.fromJson(contactInfoJSon);
          user.setContactInfo(contactInfo);
          return user;
        }
      }
    } catch (Exception e) {

    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * This method is used as a utility method to update the stored user with
   * the account fields of the given session and reload the current user.
   * 
   * @param currentSession
   *          The session bean whose id, cork count, email, connection flags,
   *          user name and enabled features are copied to the stored user.
   */

  public void updateUser(AppSessionBean currentSession) {
    // When no user is stored, the session is ignored and nothing is written.
    UserBean user = getUser();
    if (user != null) {
      user.set_id(currentSession.getId());
      user.setCork_count(currentSession.getCork_count());
      user.setEmail(currentSession.getEmail());
      user.setHas_facebook_connect(currentSession.getHas_facebook_connect());
      user.setHas_google_plus(currentSession.getHas_google_plus());
      user.setHas_password(currentSession.getHas_password());
      user.setUser_name(currentSession.getUser_name());
      user.setEnabledFeatures(currentSession.getEnabledFeatures());
      // saveUser already reloads the current user, so this second reload runs after it on the same
      // stored data.
      saveUser(user);
      IxverixAccount.getInstance(mContext).loadCurrentUser();
    }
  }
  
  /**
   * Copies the contact info, together with its names, mobile number and email, onto the stored
   * user and saves it. Returns the updated user, or null when no user is stored, in which case
   * nothing is saved.
   */
  public UserBean updateContactInfo(WLContactInfo contactInfo) {
    UserBean user = getUser();
    if(user != null) {
      user.setContactInfo(contactInfo);
      user.setFirst_name(contactInfo.firstName);
      user.setLast_name(contactInfo.lastName);
      user.setPhone_number(contactInfo.getMobileNumber());
      user.setEmail(contactInfo.email);
      saveUser(user);
    }
    return user;
  }

  /**
   * This is a utility method used to delete the current user from the data base
   * and reload the current user.
   */

  public void deleteUser() {
    // A null selection removes every row, so any stored user is gone before the reload.
    mContext.getContentResolver().delete(IxverixContract.IxverixUser.CONTENT_URI, null, null);
    IxverixAccount.getInstance(mContext).loadCurrentUser();
  }

}
