/*
 * Wraps the platform TelephonyManager for call-state handling: a caller-owned PhoneStateListener
 * is registered for call-state events, later unregistered with the same instance, and the current
 * call state can also be polled on demand. Every path checks the phone permission through
 * Permission.checkPhonePermission and logs instead of throwing, so failures show up only as
 * warnings or as a false result.
 */
package com.galvevik.vera.core.device;

import android.content.Context;
import android.os.Binder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.utils.Logger;

public class NativeGSMCallListener {

    /**
     * Registers only for LISTEN_CALL_STATE. The caller must keep the listener and pass the same
     * instance to destroy to stop the events. Any exception, such as a missing telephony service,
     * is logged and swallowed.
     */
    public static void addPhoneStateListener(PhoneStateListener listener) {
        try {
            if (Permission.checkPhonePermission(App.getAppContext())) {
                TelephonyManager telephonyManager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            } else {
                //Phone permission is expected to be granted already. So this case is unexpected
                Logger.w("Unexpected Error. Boot permissions missing. GSM Phone listener cannot be installed");
            }
        } catch (Exception e) {
            //Best Effort here.
            Logger.w("Unexpected Error. GSM Phone listener cannot be installed :" + e.getMessage());
        }
    }

    /**
     * Unregistering works by listening again with LISTEN_NONE on the same listener instance. The
     * final debug log is written whether or not that call succeeded.
     */
    public static void destroy(PhoneStateListener listener) {
        if (listener == null) {
            //Nothing to remove. This is unexpected
            Logger.w("Unexpected. Cannot remove GSM Phone listener. listener = null. ");
            return;
        }
        try {
            Binder.clearCallingIdentity();
            ((TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
        } catch (SecurityException e) {
            Logger.w("Security Exception " + e.getMessage());
        } catch (Exception e) {
            Logger.w("Unexpected exception " + e.getMessage());
        }
        Logger.d("Stop Listenening phoneState");

    }

    public static boolean hasCallOngoing() {
        try {
            if (Permission.checkPhonePermission(App.getAppContext())) {
                TelephonyManager telephonyManager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                // Ringing and off-hook both differ from CALL_STATE_IDLE, so an incoming call that
                // has not been answered yet already counts as ongoing.
                boolean hasCallOngoing =  telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
                Logger.i("GSM ongoing call detected ? " + hasCallOngoing);
                return hasCallOngoing;
            } else {
                //Phone permission is expected to be granted already. So this case is unexpected
                Logger.w("Unexpected Error. Boot permissions missing. Cannot check GSM call ongoing.");
                return false;
            }
        } catch (Exception e) {
            Logger.w("Unexpected Error. Boot permission missing. Cannot Check GSM call : " + e.getMessage());
            return false;
        }
    }
}
