package com.ss.android.login.sdk.model;

/**
 * One third-party platform the account may be bound to, as SessionManager keeps and saves it.
 */
public class PlatformBinding {
    /**
     * One shared instance: changing its fields changes it for every holder, so treat it as
     * read-only.
     */
    public static final PlatformBinding DEFAULT = new PlatformBinding();

    public String platformName;
    public String userName;
    public String avatarUrl;
    public String screenName;
    public boolean connected;
    public boolean platformSelected;
    public boolean publishSelected;
    public boolean showed;
    public boolean verified;
    public long userId;
    public long expireTime;
}
