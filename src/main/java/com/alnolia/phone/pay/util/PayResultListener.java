package com.alnolia.phone.pay.util;

import com.alnolia.phone.pay.alipay.AlixId;

/**
 * Hears each payment that went through; see PayHelper.addPayResultListener.
 */
public interface PayResultListener {
    void onPayResult(AlixId.AlixPayType type, Object data);
}
