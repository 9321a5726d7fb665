/*
 * Receives the updated user, or a message when the update failed.
 */
package com.ixverix.views;

import com.ixverix.bean.UserBean;

public interface UserView extends BaseView {
    void onResponseUserUpdated(UserBean userBean);
    void onFailureUpdateUser(String message);
}
