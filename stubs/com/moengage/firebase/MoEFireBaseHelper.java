/*
 * Only stores the push token and payloads in memory; the real SDK acts on them.
 */
package com.moengage.firebase;

import android.content.Context;

import com.moengage.core.MoEngage;

import java.util.Map;

/** Stand-in for the MoEngage SDK: keeps the push token and payloads on the default instance. */
public class MoEFireBaseHelper {
    public static final Companion Companion = new Companion();
    private static final MoEFireBaseHelper instance = new MoEFireBaseHelper();

    public static MoEFireBaseHelper getInstance() {
        return instance;
    }

    public void passPushToken(Context context, String token) {
        MoEngage.withDefaultInstance(moEngage -> moEngage.setPushToken(token));
    }

    public void passPushPayload(Context context, Map<String, String> payload) {
        MoEngage.withDefaultInstance(moEngage -> moEngage.getPushPayloads().add(payload));
    }

    public static class Companion {
        public MoEFireBaseHelper getInstance() {
            return instance;
        }
    }
}
