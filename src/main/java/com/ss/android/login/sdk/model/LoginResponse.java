package com.ss.android.login.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The account a login, register, reset or quick login hands back; SessionManager.applyStateMessage
 * takes it in. userId is a long: it goes into the result Intent as "uid" and is read back with
 * getLongExtra.
 */
public class LoginResponse {
    public long userId;
    public String accessToken;
    /**
     * May be null; when set, platformsByName is never null.
     */
    public UserNameInfo userNameInfo;

    public static class UserNameInfo {
        /**
         * LoginRequestClient.parseUser fills only the user name, mobile and screen name; the other
         * fields keep these defaults.
         */
        public String userName = "";
        public String mobile = "";
        public String screenName = "";
        public String description = "";
        public String avatarUrl = "";
        public String pgcAvatarUrl = "";
        public String pgcName = "";
        public int gender;
        public boolean verified;
        public boolean bound;
        public long pgcMediaId;
        /**
         * Starts empty rather than null, so a platform can be looked up without a null check.
         */
        public Map<String, PlatformBinding> platformsByName = new HashMap<String, PlatformBinding>();
    }
}
