package com.ixverix.services.request;

import com.ixverix.bean.UserBean;
import com.google.gson.annotations.SerializedName;

/**
 * The user attributes sent on sign in ("session"), sign up and profile updates ("user"). Only the
 * values that were set go out; Gson leaves nulls out.
 */
public class RequestUserAttributeObject {

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    @SerializedName("password_confirmation")
    private String passwordConfirmation;

    @SerializedName("user_name")
    private String username;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("visible")
    private Boolean visible;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Takes the user's names, user name, email and phone number, which include any contact info
     * set on the bean.
     */
    public void setUser(UserBean user) {
        this.firstName = user.getFirst_name();
        this.lastName = user.getLast_name();
        this.username = user.getUser_name();
        this.email = user.getEmail();
        this.phoneNumber = user.getPhone_number();
    }
}
