// Stand-in for the LinkedIn Mobile SDK's Scope: the permissions asked for (the stand-in grants them all).
package com.linkedin.platform.utils;

public class Scope {

    public static final String R_BASICPROFILE = "r_basicprofile";
    public static final String W_SHARE = "w_share";
    public static final String R_EMAILADDRESS = "r_emailaddress";

    private final String[] permissions;

    private Scope(String[] permissions) {
        this.permissions = permissions;
    }

    public static Scope build(String... permissions) {
        return new Scope(permissions);
    }
}
