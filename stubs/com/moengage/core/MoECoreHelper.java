package com.moengage.core;

import android.content.Context;

/** Stand-in for the MoEngage SDK: logout forgets the identified user of the default instance. */
public class MoECoreHelper {
    public static final MoECoreHelper INSTANCE = new MoECoreHelper();

    public void logoutUser(Context context) {
        MoEngage.withDefaultInstance(MoEngage::logout);
    }
}
