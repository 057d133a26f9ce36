package com.galvevik.vera.core.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.BuildConfig;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

/**
 * What the app tells the server about the device: the User-Agent of each request and the JSON body
 * of the MobileLogin request.
 */
public class DeviceProperties {

    private static final String KEY_STORAGE_FILE_DEVICE = "device-storage";
    private static final String KEY_PHONE_NUMBER = "phoneNumber";

    /*
     * The MobileLogin body; the field names are its JSON keys.
     */
    String deviceId;
    String deviceName;
    String osVersion;
    String applicationVersion;
    String phoneNumber;
    /**
     * The push (FCM) token, null while Firebase has given none.
     */
    String pushToken;
    String pushSenderId;
    String pushProjectId;
    /**
     * The capabilities the app supports; the server answers with those it supports too.
     */
    ApplicationCapabilities.Capability[] capabilities;

    /**
     * Builds the MobileLogin body. It waits up to 15 s for a push token; without one the body is
     * sent with a null token.
     *
     * @throws Exception when Firebase is not initialized.
     */
    public String getAsJson(Context context) throws Exception {
        pushSenderId = VeraFirebaseMessagingService.getSenderId();
        pushProjectId = VeraFirebaseMessagingService.getProjectId();
        pushToken = VeraFirebaseMessagingService.getTokenByBlockingFuture();
        if (pushToken == null) {
            Logger.w("No push token. The server will not be able to push to this device.");
        }
        deviceId = getDeviceID();
        deviceName = getDeviceName();
        osVersion = getOSVersion();
        applicationVersion = getApplicationVersion(context);
        phoneNumber = getPhoneNumber(context);
        capabilities = ApplicationCapabilities.getLocalCapabilities();
        return new Gson().toJson(this);
    }

    /**
     * For instance "com.example.softphone/1.0.161002 (Android 14; Google Pixel 8)".
     */
    public static String formatUserAgent(Context context) {
        return BuildConfig.APPLICATION_ID + "/" + getApplicationVersion(context)
                + " (Android " + getOSVersion() + "; " + getDeviceName() + ")";
    }

    public static String getApplicationVersion(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * The Android id of the device, unique per app signing key and user.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceID() {
        return android.provider.Settings.Secure.getString(App.getAppContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean hasASimCard() {
        TelephonyManager telephonyManager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Keeps the phone number the user typed at login; an empty one forgets it.
     */
    public static void setPhoneNumber(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            context.getSharedPreferences(KEY_STORAGE_FILE_DEVICE, Context.MODE_PRIVATE).edit().remove(KEY_PHONE_NUMBER).apply();
        } else {
            context.getSharedPreferences(KEY_STORAGE_FILE_DEVICE, Context.MODE_PRIVATE).edit().putString(KEY_PHONE_NUMBER, phoneNumber).apply();
        }
    }

    /**
     * @return the phone number typed at the last login, or null.
     */
    public static String getPhoneNumber(Context context) {
        return context.getSharedPreferences(KEY_STORAGE_FILE_DEVICE, Context.MODE_PRIVATE).getString(KEY_PHONE_NUMBER, null);
    }
}
