package com.alnolia.phone.user;

/**
 * A signed-in account as the sign-in service returns it.
 */
public class User {
    public String id;
    public String username;
    public String nickName;
    public String token;
    /** The avatar picture's URL; null when the account has none. */
    public String avatar;
}
