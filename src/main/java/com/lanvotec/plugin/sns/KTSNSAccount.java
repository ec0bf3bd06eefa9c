package com.lanvotec.plugin.sns;

/**
 * An authorization on a social network: the user id, the access token, its expiry and the
 * plug-in's name (snsId).
 */
public class KTSNSAccount {

    private String userId;
    private String accessToken;
    private String snsId;
    private String tokenExitTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public void setTokenExitTime(String tokenExitTime) {
        this.tokenExitTime = tokenExitTime;
    }

    @Override
    public String toString() {
        return "KTSNSAccount{snsId=" + snsId + ", userId=" + userId + ", accessToken=" + accessToken
                + ", tokenExitTime=" + tokenExitTime + "}";
    }
}
