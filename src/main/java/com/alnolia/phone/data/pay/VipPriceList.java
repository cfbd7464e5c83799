package com.alnolia.phone.data.pay;

/**
 * The VIP prices on offer (returnCode 0), or the reason there are none in data.msg.
 */
public class VipPriceList {
    public int returnCode;
    public Data data;

    public static class Data {
        public Price[] prices;
        public String msg;
    }

    public static class Price {
        public String id;
        public String name;
        /** In fen. */
        public int price;
    }
}
