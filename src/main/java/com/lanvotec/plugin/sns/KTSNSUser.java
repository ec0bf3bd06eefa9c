/*
 * Holds a social network user's profile as plain fields; a plug-in fills it through the setters,
 * and toString prints it in full.
 */
package com.lanvotec.plugin.sns;

/**
 * A user of a social network. gender: 1 male, 2 female, 0 unknown.
 */
public class KTSNSUser {

    private String snsType;
    private String userId;
    private String nickname;
    private String screenName;
    private String avatarUrl;
    private String city;
    /**
     * setGender does not check the value, so numbers other than 0, 1 and 2 are stored as given.
     */
    private int gender;

    public void setSnsType(String snsType) {
        this.snsType = snsType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Prints every field, including snsType, screenName, avatarUrl and city, which have no getter,
     * so this is the only way to read those back.
     */
    @Override
    public String toString() {
        return "KTSNSUser{snsType=" + snsType + ", userId=" + userId + ", nickname=" + nickname + ", screenName="
                + screenName + ", avatarUrl=" + avatarUrl + ", city=" + city + ", gender=" + gender + "}";
    }
}
