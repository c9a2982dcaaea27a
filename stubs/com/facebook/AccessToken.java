// Stand-in for the Facebook SDK's AccessToken: names the signed-in stand-in account (system property facebook.id).
package com.facebook;

public class AccessToken {

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }
}
