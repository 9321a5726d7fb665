/*
 * Holds an author's public profile, as Gson parses it from a discover collection's "author"
 * object: a numeric id, names, handle, short bio, follower and following counts, a visibility
 * flag, and profile, share and avatar URLs. Every field has only a getter, so values are fixed
 * once parsed.
 */
package com.ixverix.services.object;

import com.google.gson.annotations.SerializedName;

public class DiscoverAuthor {

    /**
     * All fields use boxed types, so any key missing from the JSON leaves its field null; callers
     * must null-check the counts and the visible flag before unboxing them.
     */
    @SerializedName("_id")
    private Integer id;

    @SerializedName("user_name")
    private String userName;

    @SerializedName("short_bio")
    private String shortBio;

    @SerializedName("following_count")
    private Integer followingCount;

    @SerializedName("follower_count")
    private Integer followerCount;

    @SerializedName("visible")
    private Boolean visible;

    @SerializedName("user_profile_url")
    private String userProfileUrl;

    @SerializedName("user_share_url")
    private String userShareUrl;

    @SerializedName("handle")
    private String handle;

    @SerializedName("avatar_url")
    private String avatarUrl;

    public Integer getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getShortBio() {
        return shortBio;
    }

    public Integer getFollowingCount() {
        return followingCount;
    }

    public Integer getFollowerCount() {
        return followerCount;
    }

    public Boolean getVisible() {
        return visible;
    }

    public String getUserProfileUrl() {
        return userProfileUrl;
    }

    public String getUserShareUrl() {
        return userShareUrl;
    }

    public String getHandle() {
        return handle;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
