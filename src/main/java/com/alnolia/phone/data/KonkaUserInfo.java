package com.alnolia.phone.data;

/**
 * A trial account the trial service offers to this device.
 */
public class KonkaUserInfo {
    public String userName;
    public String loginPwd;
    /** How many days the trial lasts. */
    public int vipDays;
}
