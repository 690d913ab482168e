package com.moengage.core.model;

/** Stand-in for the MoEngage SDK: a user's gender attribute. */
public enum UserGender {
    MALE, FEMALE, OTHER
}
