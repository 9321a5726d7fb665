/*
 * Receives the app session, a failed session check message, and the fetched user profile.
 */
package com.ixverix.views;

import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.UserBean;

public interface SessionView extends BaseView {
    void onResponseAppSession(AppSessionBean appSessionBean);

    void onFailedCheckSession(String message);

    void onResponseGetProfile(UserBean userBean);
}
