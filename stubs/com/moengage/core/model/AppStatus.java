package com.moengage.core.model;

/** Stand-in for the MoEngage SDK: a fresh install or an update of the app. */
public enum AppStatus {
    INSTALL, UPDATE
}
