package com.alnolia.phone.data.pay;

/**
 * The product that sells a movie on its own (returnCode 0), or the reason in data.msg.
 */
public class VipProduct {
    public int returnCode;
    public Data data;

    public static class Data {
        public Product product;
        public String msg;
    }

    public static class Product {
        public int id;
        public String name;
        public UserPrice userPrice;
    }

    public static class UserPrice {
        /** What the user pays, in fen. */
        public int price;
    }
}
