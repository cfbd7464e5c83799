package com.alnolia.phone.data;

/**
 * A user's VIP state and balance as the VIP service tells it.
 */
public class VipInfo {
    public Data data;

    public static class Data {
        /** The VIP type; below 1 is no VIP. */
        public int type;
        /** Above 0 for a VIP bought on the phone. */
        public int isVipMobile;
        /** The balance in fen; -1 when unknown. */
        public long balance;
    }

    public boolean isVideoVip() {
        return data != null && data.type > 0;
    }
}
