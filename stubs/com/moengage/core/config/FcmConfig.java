package com.moengage.core.config;

/** Stand-in for the MoEngage SDK: its FCM settings, which nothing here reads. */
public class FcmConfig {
    public FcmConfig(boolean... flags) {
    }
}
