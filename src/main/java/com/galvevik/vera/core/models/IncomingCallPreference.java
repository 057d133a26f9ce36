/*
 * Decides which endpoint should receive incoming calls (softphone, GSM, or none) and posts that
 * choice to the server as JSON with a strict flag. sendPreference first registers a realtime
 * listener for call lines; its callbacks fetch the call lines whether registration succeeds or
 * fails. The choice is then made in layers: GSM allowance and data network first, then any call
 * already in progress, then the user's network preferences, cellular state and softphone
 * registration, with none as the last resort.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.device.NativeGSMCallListener;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class IncomingCallPreference {
	final static private String PREF_SOFTPHONE = "S";// Softphone
    final static private String PREF_GSM = "G";// GSM/WIFI
    final static private String PREF_NOTHING = "NONE";// Nothing

    /**
     * The strict variant is sent when the choice is forced by a missing GSM allowance or an
     * ongoing call. Preferences chosen from settings or network state go out non-strict.
     */
    private static final String TEMPLATE_JSON = "{\"preference\": \"%1$s\", \"strict\": false}";
    private static final String TEMPLATE_JSON_STRICT = "{\"preference\": \"%1$s\", \"strict\": true}";
	
	public static void sendPreference(Context context) {
   		// Runs before the capability check, so the listener is registered even when the method
   		// returns early.
   		setRealtimeCallLine();
   		
   		String url = ConstsRest.V2_BASE_SERVICE + "IncomingCallPreference";
   		ApplicationCapabilities appCaps = new ApplicationCapabilities(context);
		if(!appCaps.isSoftphoneSettingsV2Supported()){
			Logger.w("Capability softphoneSettingsV2 is not supported. Should not receive notification about it. Discard");
			return;
		}
		
		final UserProfile current = UserProfile.getCurrent();
		// With no loaded profile, GSM is treated as allowed.
		final boolean hasGSMCredit = current == null || current.isGSMAllowed;
		ConnectivityReceiver.DataNetworkState dataNetworkState = ConnectivityReceiver.getDataNetworkState(context);
		final boolean isWifi = dataNetworkState.isWifi;
		final boolean is4G = dataNetworkState.is4G;
		Logger.i("isWifi ?" + isWifi + " is4G ?" + is4G);
		String payload = null;
		// Without GSM the only options are a strict softphone preference on a data network, or
		// none. Either value can still be replaced below by an ongoing call.
		if(!hasGSMCredit){
			if(!dataNetworkState.isDataNetwork){
				Logger.w("Cannot receive any incoming call. No GSM allowed and no data network");
				payload = String.format(TEMPLATE_JSON, PREF_NOTHING);
			}else{
				payload = String.format(TEMPLATE_JSON_STRICT, PREF_SOFTPHONE);
			}
		}
		
		// An ongoing call wins over everything above: a GSM call forces strict G, otherwise a
		// local softphone call forces strict S. Example: no GSM allowance on WiFi with a GSM call
		// up still sends {"preference": "G", "strict": true}.
		if(NativeGSMCallListener.hasCallOngoing()){
			Logger.i("Call GSM ongoing. Force incoming to GSM.");
			payload = String.format(TEMPLATE_JSON_STRICT, PREF_GSM);
		}else if(PhoneControls.getInstance().hasLocalCalls()){
			Logger.i("Call Softphone ongoing. Force incoming to Softphone.");
			payload = String.format(TEMPLATE_JSON_STRICT, PREF_SOFTPHONE);
		}
		
		if(payload == null){
			// Reached only when nothing above chose. && binds before ||, so softphone is used when
			// preferred on 4G and on 4G, or preferred on WiFi and on WiFi. Example: WiFi with the
			// WiFi preference on sends {"preference": "S", "strict": false}.
			final boolean useSoftphone = Settings.isPreferedSoftphoneOn4G(context) && is4G || Settings.isPreferedSoftphoneOnWifi(context) && isWifi;
			if(useSoftphone){
				payload = String.format(TEMPLATE_JSON, PREF_SOFTPHONE);
			}else if(dataNetworkState.isCellular){
				payload = String.format(TEMPLATE_JSON, PREF_GSM);
			}else{
				Credentials.SoftphoneCredentials softphoneCredentials = new Credentials().getSoftphoneCredentials(context.getApplicationContext());
				// Fallback when no preference applies and there is no cellular network: softphone
				// is chosen only if stored credentials have a non-empty device password and WiFi
				// or 4G is up.
				boolean registeredState = softphoneCredentials != null && !TextUtils.isEmpty(softphoneCredentials.devicePassword);
				if(registeredState && (isWifi || is4G)){
					payload = String.format(TEMPLATE_JSON, PREF_SOFTPHONE);
				} 
			}
		}
		
		if(payload == null){
			Logger.w("Cannot receive any incoming call. no softphone and no cellular network");
			payload = String.format(TEMPLATE_JSON, PREF_NOTHING);
		}
		
		
   		// Both outcomes are only logged; a failed post is not retried.
   		RestClient.getInstance().executePost(context, url, null, payload, new RestCallback(false) {
   			@Override
   			public void onSuccess(Reader reader) {
   				Logger.d("On success");
   			}
   			
   			@Override
   			public void onError(Exception e) {
   				Logger.w("Excpetion sending incoming call preference " + e.getMessage());
   			}
   		});
	}


	private static void setRealtimeCallLine() {
		App app = (App) App.getAppContext();
		RealtimeListeners realtimeListeners = app.getRealtimeListeners();
		// Both callbacks fetch the call lines, so a fetch follows whether the listener was added
		// or not.
		realtimeListeners.addListener("CallLines", new RealtimeListeners.RTCallback() {

			@Override
			public void realtimeSuccess(String name) {
				Logger.i("Realtime calls Line sucessfully added. Again. fetch call to activate");
				fetchCalls();
			}

			@Override
			public void realtimeFailed(String name, String errorMessage) {
				Logger.e("Cannot install the realtime / Cannot Get Any Calls " + errorMessage
						+ " CallLines");
				fetchCalls();
			}

		}, true);
		
	}

	private static void fetchCalls() {
		// Queries call lines filtered by listenerName "CallLines", the same name the realtime
		// listener is added under. Errors go to RestCallback's own onError, since it is not
		// overridden here.
		String url = ConstsRest.V2_BASE_CALL_CONTROL + "CallLine";
		Map<String, String> filter = new HashMap<>();
		filter.put("listenerName", "CallLines");
		RestClient.getInstance().executeGet(App.getAppContext(), url, filter, new RestCallback(true) {
			@Override
			public void onSuccess(Reader reader) {
				Logger.d("Successfully fetch callLines again!");
			}
		});
	}

}
