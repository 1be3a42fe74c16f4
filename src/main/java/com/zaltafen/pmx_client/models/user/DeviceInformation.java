package com.zaltafen.pmx_client.models.user;

import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.PMXApplication;

/**
 * Identifies this device in the account requests (create, update, logout).
 */
public class DeviceInformation {

    /**
     * Sent as "platform" in every account request.
     */
    private static final String PLATFORM = "android";

    /**
     * Evaluated on each construction, so every instance reads the current Android id.
     */
    @SerializedName("device_id")
    public String mDeviceId = getDeviceId();

    @SerializedName("platform")
    public String mPlatform = PLATFORM;

    @SerializedName("os_version")
    public String mOsVersion = Build.VERSION.RELEASE;

    @SerializedName("device_model")
    public String mDeviceModel = Build.MODEL;

    /**
     * The Android id of the device; null or empty when the system has none.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(PMXApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Uses a new Gson with default settings on each call, so null fields such as a missing device
     * id are left out.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
