/*
 * Declares the account operations that the subclass carries out: initialise, login, sync, update,
 * password change and release. It also holds the signed-in user. getInstance builds the subclass
 * the first time and returns that object after that. save and getUser convert the user to and from
 * JSON with Gson, stored under a single preferences key. Each save replaces the user saved before
 * it.
 */
package com.ZaldaTo.rec;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.rec.share.AuthorizerException;
import com.ZaldaTo.rec.share.SdkAuthorizerV2;
import com.ZaldaTo.rec.utils.PreferencesUtils;
import com.google.gson.Gson;

import java.util.Properties;

/**
 * The user account of the SDK. There is one instance, a SdkAuthorizerV2; the signed-in user is
 * kept in the SDK's preferences, so it survives a restart.
 */
public abstract class Authorizer {
    private static final String KEY_USER = "authorizer_user";

    private static Authorizer sAuthorizer;
    private Context mContext;

    protected Authorizer(Context context) {
        mContext = context;
    }

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static Authorizer getInstance(Context context) {
        if (sAuthorizer == null) {
            sAuthorizer = new SdkAuthorizerV2(context);
        }
        return sAuthorizer;
    }

    public abstract void initAuthorizer() throws AuthorizerException;

    public abstract User login(User user) throws AuthorizerException;

    public abstract boolean sync(Context context, User user);

    public abstract boolean updateUserInfo(User user, String oldPwd) throws AuthorizerException;

    public abstract boolean changePassword(String username, String oldPwd, String newPwd) throws AuthorizerException;

    public abstract void release();

    /**
     * Gson writes every User field that is set, so a field added to User is stored without further
     * code.
     */
    public void save(User user) {
        PreferencesUtils.putString(mContext, KEY_USER, new Gson().toJson(user));
    }

    /**
     * The saved user, or null when none was saved.
     */
    public User getUser() {
        String json = PreferencesUtils.getString(mContext, KEY_USER);
        // An empty or missing entry gives null; any other value is parsed back into a User by
        // field name.
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, User.class);
    }

    /**
     * A plain holder mapped by Gson through its field names. Renaming a field means that value is
     * no longer read back from a user saved under the old name.
     */
    public static class User {
        private int uid;
        private String username;
        private String password;
        private String openId;
        private String type;
        private String nick;
        private String avatars;
        private String desc;
        private Properties extProp;

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getOpenId() {
            return openId;
        }

        public void setOpenId(String openId) {
            this.openId = openId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getNick() {
            return nick;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String getAvatars() {
            return avatars;
        }

        public void setAvatars(String avatars) {
            this.avatars = avatars;
        }

        /**
         * desc has no setter, so only Gson, when it restores a saved user, can fill it.
         */
        public String getDesc() {
            return desc;
        }

        public Properties getExtProp() {
            return extProp;
        }

        public void setExtProp(Properties extProp) {
            this.extProp = extProp;
        }

        @Override
        public String toString() {
            // Leaves out password, avatars, desc and extProp.
            return "User [uid=" + uid + ", username=" + username + ", openId=" + openId + ", type=" + type
                    + ", nick=" + nick + "]";
        }
    }
}
