/*
 * Carries a user's avatar data string, which Gson maps as "avatar_data".
 */
package com.ixverix.services.object;

import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("avatar_data")
    private String avatarData;

    public String getAvatarData() {
        return avatarData;
    }

    public void setAvatarData(String avatarData) {
        this.avatarData = avatarData;
    }
}
