package com.alnolia.phone.account;

import com.alnolia.phone.user.User;

public class UserTokenProvider {

    private static final UserTokenProvider instance = new UserTokenProvider();

    public static UserTokenProvider getInstance() {
        return instance;
    }

    /**
     * The session token the sign-in gave the user; null when signed out.
     */
    public String getToken(User user) {
        return user == null ? null : user.token;
    }
}
