package com.alnolia.phone.account;

import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.user.User;

import java.util.HashMap;
import java.util.Map;

public class UserTokenProvider {

    private static final UserTokenProvider instance = new UserTokenProvider();

    private final Map<String, VipInfo> vipInfos = new HashMap<String, VipInfo>();

    public static UserTokenProvider getInstance() {
        return instance;
    }

    /**
     * The session token the sign-in gave the user; null when signed out.
     */
    public String getToken(User user) {
        return user == null ? null : user.token;
    }

    /**
     * The VIP info last saved for the user; null when none is known.
     */
    public synchronized VipInfo getVipInfo(User user) {
        return user == null ? null : vipInfos.get(user.id);
    }

    public synchronized void saveVipInfo(User user, VipInfo vipInfo) {
        vipInfos.put(user.id, vipInfo);
    }

    /**
     * Forgets the saved VIP info: it belongs to a sign-in, so the next one fetches it afresh.
     */
    public synchronized void clear() {
        vipInfos.clear();
    }
}
