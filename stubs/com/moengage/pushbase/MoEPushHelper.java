package com.moengage.pushbase;

import java.util.Map;

/** Stand-in for the MoEngage SDK: tells MoEngage's push payloads from the app's own. */
public class MoEPushHelper {
    private static final MoEPushHelper instance = new MoEPushHelper();

    public static MoEPushHelper getInstance() {
        return instance;
    }

    /** A MoEngage payload carries "push_from" set to "moengage". */
    public boolean isFromMoEngagePlatform(Map<String, String> payload) {
        return payload != null && "moengage".equals(payload.get("push_from"));
    }
}
