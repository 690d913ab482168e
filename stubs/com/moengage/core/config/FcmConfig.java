package com.moengage.core.config;

/** Stand-in for the MoEngage SDK: whether the SDK registers for FCM itself. */
public class FcmConfig {
    public final boolean isRegistrationEnabled;

    public FcmConfig(boolean isRegistrationEnabled) {
        this.isRegistrationEnabled = isRegistrationEnabled;
    }
}
