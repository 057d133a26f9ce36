package com.galvevik.vera.utils;

import android.content.Context;
import android.content.Intent;

import com.galvevik.vera.App;
import com.galvevik.vera.core.device.biometric.Biometric;
import com.galvevik.vera.core.models.Settings;

/**
 * The login by fingerprint or face: whether the user has linked it, whether the login screen may
 * offer it, and the onboarding screen that presents it after a login.
 */
public class BiometricUtils {

    private static final String ONBOARDING_ACTIVITY = "com.galvevik.vera.ui.activities.OnBoardingTextActivity";
    /**
     * The id OnBoardingTextActivity records once shown.
     */
    private static final int ONBOARDING_TEXT = 1;

    /**
     * @return true when the user linked the biometric login and the device can do it with the
     * credentials stored at the last login.
     */
    public static boolean canDisplayLoginByBiometrics() {
        Context context = App.getAppContext();
        return Settings.isBiometricAuthenticationAllowed(context) && isUsableOnDevice() && Biometric.hasCredentials();
    }

    /**
     * @return true once after each new version of the app, when the device could log in by
     * biometrics but the user has not linked it yet.
     */
    public static boolean shouldDisplayOnBoarding() {
        Context context = App.getAppContext();
        return !OnBoardingHandler.hasBeenDisplayed(context, ONBOARDING_TEXT)
                && !Settings.isBiometricAuthenticationAllowed(context)
                && isUsableOnDevice();
    }

    /**
     * Opens the onboarding screen as the first screen of a new task; it leads to the main screen.
     */
    public static void displayOnBoarding() {
        Context context = App.getAppContext();
        Intent intent = new Intent();
        intent.setClassName(context, ONBOARDING_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void linkToBiometric() {
        Settings.setBiometricAuthenticationAllowed(App.getAppContext(), true);
    }

    /**
     * The stored credentials stay; the callers delete them when they must.
     */
    public static void unlinkToBiometric() {
        Settings.setBiometricAuthenticationAllowed(App.getAppContext(), false);
    }

    private static boolean isUsableOnDevice() {
        return Biometric.isHardwareSupported() && Biometric.isActivatedOnDevice();
    }
}
