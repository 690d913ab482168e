package com.moengage.core;

/** Stand-in for the MoEngage SDK: the data centre an app's data belongs to. */
public enum DataCenter {
    DATA_CENTER_2
}
