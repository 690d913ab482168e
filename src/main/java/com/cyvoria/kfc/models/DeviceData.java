/*
 * Describes the device for Gson serialization under the @SerializedName keys. The constructor sets
 * device to "android" and currentVersion to the build's version name, while the two biometric
 * flags start false until their setters are called.
 */
package com.cyvoria.kfc.models;

import com.google.gson.annotations.SerializedName;
import com.cyvoria.kfc.BuildConfig;

public class DeviceData {

    @SerializedName("device")
    public final String device;

    @SerializedName("currentVersion")
    public final String currentVersion;

    @SerializedName("returnUrl")
    public final String returnUrl;

    @SerializedName("deviceId")
    public final String deviceId;

    /**
     * Serialized under the key A, and the flag below under B, not under the Java field names.
     */
    @SerializedName("A")
    public boolean biometricAvailable;

    @SerializedName("B")
    public boolean isBiometricEnrolled;

    public DeviceData(String returnUrl, String deviceId) {
        this.device = "android";
        this.currentVersion = BuildConfig.VERSION_NAME;
        this.returnUrl = returnUrl;
        this.deviceId = deviceId;
    }

    public void setBiometricAvailable(boolean biometricAvailable) {
        this.biometricAvailable = biometricAvailable;
    }

    public void setBiometricEnrolled(boolean biometricEnrolled) {
        isBiometricEnrolled = biometricEnrolled;
    }
}
