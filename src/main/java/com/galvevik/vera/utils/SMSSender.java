package com.galvevik.vera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Hands an SMS to the phone's messaging app: the app does not send SMS itself.
 */
public class SMSSender {

    private static Intent smsIntent(String numbers) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (numbers == null ? "" : Uri.encode(numbers, ";,"))));
    }

    /**
     * @return true when the phone can send SMS: it has telephony and a messaging app.
     */
    public static boolean smsPossible(Context context) {
        if (context == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        return smsIntent("").resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens the messaging app on a new SMS to the numbers.
     *
     * @param numbers one number, or several separated by ";"
     */
    public static void sendSMS(Context context, String numbers) {
        if (!smsPossible(context)) {
            Logger.w("No app to send an SMS.");
            return;
        }
        Intent intent = smsIntent(numbers);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
