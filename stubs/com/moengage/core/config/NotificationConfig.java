package com.moengage.core.config;

/** Stand-in for the MoEngage SDK: its notification settings, which nothing here reads. */
public class NotificationConfig {
    public NotificationConfig(int firstIcon, int secondIcon, int notificationColor, boolean... flags) {
    }
}
