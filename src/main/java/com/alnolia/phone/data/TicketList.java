package com.alnolia.phone.data;

/**
 * The pay service's answer on a user's tickets (coupons) of one type: returnCode 0 gives their
 * count, 11 asks to sign in again, 13 tells why in data.msg.
 */
public class TicketList {
    public int returnCode;
    public Data data;

    public static class Data {
        public int count;
        public String msg;
    }
}
