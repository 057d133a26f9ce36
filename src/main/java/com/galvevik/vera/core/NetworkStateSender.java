package com.galvevik.vera.core;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Computes the softphone-over-GSM state on an EventBus background thread. It does this by posting
 * a TriggerSend to itself.
 */
public class NetworkStateSender {

    final Context context;

    public NetworkStateSender(Context context) {
        this.context = context;
    }

    /**
     * Update the userProfile, sending the new state.
     *
     * @param userProfile
     *            The user in which update the GSM state.
     * @param isDataNetwork
     *            the computed softphone over GSM value.
     */
    private void updateProfile(UserProfile userProfile, boolean isDataNetwork) {
        Logger.d("softphoneOverGSM computed: " + isDataNetwork + " userProfile.softphoneOverGSM: " + userProfile.useSoftphoneOverGSM);
        // Skips the update call when the stored value already matches.
        if (userProfile.useSoftphoneOverGSM != isDataNetwork) {
            // Only update when the computed value differs.
            userProfile.updateSoftphoneOverGSM(context, isDataNetwork);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(@SuppressWarnings("unused") TriggerSend trigger) {
        // Unregistering here means each registration handles a single trigger. sendNetworkState
        // registers again for the next one.
        EventBus.getDefault().unregister(this);

        final ConnectivityReceiver.DataNetworkState dataNetworkState = ConnectivityReceiver.getDataNetworkState(App.getAppContext());
        Logger.d("DataNetwork state " + dataNetworkState);
        if (!dataNetworkState.isDataNetwork) {
            Logger.d("No network data. Cannot publish new state");
            return;
        }

        final UserProfile userProfile = UserProfile.getCurrent();
        if (userProfile == null) {
            return;
        }

        // Roaming allows the softphone only over Wi-Fi and only with the roaming setting on.
        if (dataNetworkState.isRoaming) {
            // Roaming: softphone only over Wi-Fi and if the user allowed it.
            final boolean useSoftphoneOverGSM = Settings.isSoftphoneOverRoaming(context) && dataNetworkState.isWifi;
            updateProfile(userProfile, useSoftphoneOverGSM);
        } else {
            // Home network
            final boolean useSoftphoneOverGSM = (dataNetworkState.isWifi || dataNetworkState.is4G) && Settings.isSoftphoneOverHomeNetwork(context);
            // The home-network branch updates the profile even when the value is unchanged.
            userProfile.updateSoftphoneOverGSM(context, useSoftphoneOverGSM);
        }
    }

    /**
     * Publishes the current data network state if supported.
     */
    public void sendNetworkState() {
        boolean isCapable = new ApplicationCapabilities(context).isSoftphoneOverGSMNewAPISupported();
        final UserProfile userProfile = UserProfile.getCurrent();
        // Unregistering keeps a trigger posted earlier from being handled once the feature no
        // longer applies.
        if (!isCapable || userProfile == null || userProfile.isCamel) {
            // Not supported, no user profile, or Camel subscriber.
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
            return;
        }

        // EventBus throws when the same subscriber is registered twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        EventBus.getDefault().post(new TriggerSend());
    }

    class TriggerSend {
    }
}
