// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a user id and the current token.
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
