package com.alnolia.phone.data;

/**
 * The pay service's answer on an exchange or a payment: returnCode 0 done, 11 sign in again, 13
 * refused, with the reason in data.msg.
 */
public class UserPayExchange {
    public int returnCode;
    public Data data;

    public static class Data {
        public String msg;
    }
}
