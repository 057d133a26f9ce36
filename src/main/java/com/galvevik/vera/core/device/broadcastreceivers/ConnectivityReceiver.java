/*
 * Tracks the device's data connectivity in static flags that computeState refreshes from
 * ConnectivityManager and TelephonyManager. The flags record whether a Wi-Fi or cellular network
 * is active, whether it is Wi-Fi, whether the phone is roaming, whether mobile data runs over LTE
 * (or NR from Android 10), and whether a cellular radio is usable. getDataNetworkState recomputes
 * on demand and returns a snapshot, while startRegister recomputes on each capability change.
 * Writes and the snapshot in getDataNetworkState hold the class lock, so that snapshot never mixes
 * values from two computations.
 */
package com.galvevik.vera.core.device.broadcastreceivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.utils.Logger;

public class ConnectivityReceiver {

    /**
     * Shared state, written only by computeState under the class lock and copied out by
     * DataNetworkState.
     */
    private static boolean isDataNetwork = false;
    private static boolean isWifi = false;
    private static boolean isRoaming = false;
    private static boolean is4G = false;
    private static boolean isCellular = false;


    /**
     * A static synchronized method locks ConnectivityReceiver.class, the same monitor that
     * getDataNetworkState takes, so the nested call re-enters it. A null context falls back to the
     * application context.
     */
    private static synchronized void computeState(Context context) {
        if (context == null) {
            context = App.getAppContext();
        }
        if (context == null) {
            Logger.w("Cannot retrieve the connectivity state. This is unexpected");
            return;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        isDataNetwork = isDataNetworkConnected();
        isCellular = isCellularNetwork();

        // With no active data network, the Wi-Fi, 4G and roaming flags are reset, but isCellular
        // keeps the value just computed. A phone with coverage but no data therefore still reports
        // cellular.
        if (!isDataNetwork) {
            isWifi = false;
            is4G = false;
            isRoaming = false;
            Logger.i("Data Network ? " + " wifi" + isWifi + " 4G? " + is4G + " isRoaming " + isRoaming);
            return;
        }

        try {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = null;
            networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            isWifi = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }catch (SecurityException e){
            Logger.w("Security exception retrieving networkCapabilities. assign  isWifi to true", e);
            isWifi = false;
        }
        // Roaming is read without the permission check; only the network type, which is needed for
        // is4G, is guarded by it.
        if (telephonyManager != null) {
            boolean canReadPhone = Permission.checkPhonePermission(context);

            isRoaming = telephonyManager.isNetworkRoaming();
            if (canReadPhone) {
                int dataNetworkType = telephonyManager.getDataNetworkType();
                // Example: an NR data connection on Android 10 or later sets is4G to true. On
                // earlier versions only LTE counts, so NR gives false there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    is4G = telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED && (dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE || dataNetworkType == TelephonyManager.NETWORK_TYPE_NR);
                } else {
                    is4G = telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED && dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE;
                }
            } else {
                is4G = false;
                Logger.w("Phone Permissions are denied. Cannot detect Network type.");
            }
        } else {
            isRoaming = false;
            is4G = false;
        }

        Logger.d("Is Network API >=24 wifi ? " + isWifi + " mobile-data4G? " + is4G + " isRoaming " + isRoaming);
    }

    /**
     * Reports whether a cellular radio is usable: a phone type other than PHONE_TYPE_NONE and
     * airplane mode off. It says nothing about whether mobile data is connected. An unreadable
     * airplane setting counts as off.
     */
    public static boolean isCellularNetwork() {
        Context context = App.getAppContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            boolean hasRadio = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
            boolean isAirplaneMode = false;

            if(hasRadio) {
                try {
                    isAirplaneMode = Settings.System.getInt(context.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON) != 0;
                } catch (Settings.SettingNotFoundException e) {
                    Logger.e("Unexpected exception detecting airplane mode. No setting found ", e);
                }
            }
            return hasRadio && !isAirplaneMode;
        }
        return false;
    }

    /**
     * True when the active network carries a cellular or Wi-Fi transport. No active network, or
     * only another transport such as Ethernet, gives false.
     */
    public static boolean isDataNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isNetwork = false;

            try {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = null;
                networkCapabilities = connectivityManager.getNetworkCapabilities(network);

                if (networkCapabilities != null) {
                    isNetwork = (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }catch (SecurityException e){
                Logger.w("Security exception retrieving networkCapabilities. assign  dataNetwork to false", e);
                isNetwork = false;
            }

        return isNetwork;
    }

    /**
     * Holding the class lock across both the computation and the snapshot stops a concurrent
     * network callback from changing the flags in between.
     */
    public static DataNetworkState getDataNetworkState(Context context) {
        Logger.in();
        synchronized (ConnectivityReceiver.class) {
            computeState(context);
            return new DataNetworkState();
        }
    }

    /**
     * Each field initializer copies the current static flag when the object is constructed, so the
     * object keeps those values after later recomputations.
     */
    public static class DataNetworkState {
        public final boolean isDataNetwork = ConnectivityReceiver.isDataNetwork;
        public final boolean isWifi = ConnectivityReceiver.isWifi;
        public final boolean isRoaming = ConnectivityReceiver.isRoaming;
        public final boolean is4G = ConnectivityReceiver.is4G;
        public final boolean isCellular = ConnectivityReceiver.isCellular;

        DataNetworkState() {
        }

        @Override
        public String toString() {
            return super.toString()
                    .concat(" isDataNetwork: " + isDataNetwork)
                    .concat(" isCellular: " + isCellular)
                    .concat(" isWifi: " + isWifi)
                    .concat(" is4G: " + is4G)
                    .concat(" isRoaming: " + isRoaming);
        }
    }

    /**
     * The request matches networks that have either transport, and every capability change
     * triggers a full recomputation. Each call registers one more callback.
     */
    public static void startRegister() {
        Logger.i( "Start register to network changes!");
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            ConnectivityManager connectivityManager = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    Logger.i( " RCV connectivity changes! ");
                    computeState(App.getAppContext());
                }
            });
        }
    }
}
