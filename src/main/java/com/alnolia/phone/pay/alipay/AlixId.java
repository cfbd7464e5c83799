package com.alnolia.phone.pay.alipay;

public final class AlixId {

    private AlixId() {
    }

    /** What a payment bought. */
    public enum AlixPayType {
        PAY_TYPE_VIP
    }
}
