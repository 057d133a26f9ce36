/*
 * Checks whether the device can place a USSD request, and starts one by handing a tel: URI to the
 * system telecom package through an ACTION_CALL intent.
 */
package com.galvevik.vera.core.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galvevik.vera.utils.Logger;

public class USSDSender {

    private Context context;



    /**
     * The device counts as capable when it reports a phone type other than PHONE_TYPE_NONE and
     * airplane mode is off. If the airplane setting cannot be read, airplane mode is taken as off.
     */
    public boolean isUSSDCapable(Context context){
        /* capable = (device has telephony radio && not in air plane mode) */
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        boolean hasRadio = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
        boolean isAirplaneMode = false;

        if(hasRadio) {
            try {
                isAirplaneMode = Settings.System.getInt(context.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON) != 0;
            } catch (Settings.SettingNotFoundException e) {
                Logger.e("Error detecting ariplane mode", e);
            }
        }

        return hasRadio && !isAirplaneMode;
    }

     public boolean startUSSDCall(Context context, String ussdCode) {
         boolean isUSSDStartOK = false;
        try {
            // The code is URI-encoded so that characters such as # are kept in the number instead
            // of being read as the fragment of the tel: URI.
            String encodedCode = Uri.encode(ussdCode);
            Intent intent = new Intent(Intent.ACTION_CALL);
            String uri = "tel:" + encodedCode;
            intent.setData(Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.server.telecom");
            // The intent is started only when the telecom package can resolve it, so the method
            // returns false where that package is absent. An exception from startActivity resets
            // the result to false.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                isUSSDStartOK = true;
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Logger.e("Cannot start native USSD call ", e);
            isUSSDStartOK = false;
        }
        Logger.out("USSD call started ");
         return isUSSDStartOK;
    }



}
