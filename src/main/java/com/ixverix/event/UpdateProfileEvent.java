/*
 * Carries a UserBean in a final field, read through getUser and never replaced.
 */
package com.ixverix.event;

import com.ixverix.bean.UserBean;

public class UpdateProfileEvent {

    private final UserBean user;

    public UpdateProfileEvent(UserBean user) {
        this.user = user;
    }

    public UserBean getUser() {return user;}
}
