/*
 * Routes an outgoing call to one of three transports: the softphone, the native dialer through an
 * ACTION_CALL intent, or a REST placeCall request that asks the server to set the call up. The
 * singleton copies capability flags from each UserProfile event, then reads network state, roaming
 * and user settings at the moment a call is made. makeCall is the entry point: it checks emergency
 * numbers, ongoing calls and the secure flag before it picks a transport. If the softphone is not
 * yet registered, the call is parked in callToStart and started by the Integer status event once
 * registration succeeds.
 */
package com.galvevik.vera.core.domain.calls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.NativeGSMCallListener;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.OpenNumber;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.models.calls.E164;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.core.rest.RestTarget;
import com.galvevik.vera.softphone.amsip.SoftphoneConstants;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

import java.io.InvalidClassException;
import java.io.Reader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallMaker{

	/**
	 * Created eagerly; getInstance registers it on the default EventBus so profile and
	 * phone-status events reach it.
	 */
	private static CallMaker instance = new CallMaker();
	private boolean isCamel = false;
	private boolean isConvergent = false;
	private String enterpriseVMNumber = null;
	private boolean isSoftphoneSecureAllowed = false;
	private boolean isSoftphoneAllowed = false;
	private boolean profileSoftphoneOverRoaming = false;
	/**
	 * Defaults to true, so native calls stay possible before any UserProfile has arrived.
	 */
	private boolean isGSMAllowed = true;
	/**
	 * Call waiting for softphone registration; makeSoftphoneCall sets it and the Integer status
	 * handler consumes or clears it. Only one call is held, so a second pending call replaces the
	 * first.
	 */
	private CallLocal callToStart = null;
	private String placeCallUri = null;
	private boolean isSoftphoneOverGSMAPISupported = false;
	private boolean isVoipV2Supported = false;
	private boolean hasDialPrefix = false;

	private boolean isTest = false;

	private CallMaker(){}

	public static CallMaker getInstance(){
		// The isRegistered guard is needed because EventBus throws when the same subscriber is
		// registered twice.
		if(!EventBus.getDefault().isRegistered(instance)){
			EventBus.getDefault().register(instance);	
		}
		return instance;
	}

	public static void setInstance(CallMaker i) throws InvalidClassException{
		throw new InvalidClassException("CallMaker.setInstance is only intended for unit testing!");
	}

	public void setFakeIsRoaming(boolean isr) throws InvalidClassException{
		throw new InvalidClassException("CallMaker.setInstance is only intended for unit testing!");
	}

	/*
	 * Refresh the capabilities on receiving user profile update. 
	 * @param userProfile the new user profile	 
	 * */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onMessageEvent(UserProfile userProfile){
		if(userProfile == null){
			Logger.w("RCV userprofile = null. Discard.");
			return;
		}
		// Every capability is replaced by the new profile's value; nothing is merged with the
		// previous profile.
		isCamel = userProfile.isCamel;
		isConvergent = userProfile.isConvergent;
		// For camel profiles the extension's roaming flag decides; otherwise the value is true,
		// and isSoftphoneOverRoaming ignores this field for non-camel users.
		profileSoftphoneOverRoaming = userProfile.isCamel ? userProfile.extension.useSoftphoneOnRoamingMobile : true;
		isSoftphoneSecureAllowed = userProfile.isSoftphoneSecureAllowed;
		isSoftphoneAllowed = userProfile.isSoftphoneAllowed;
		isGSMAllowed = userProfile.isGSMAllowed;
		enterpriseVMNumber = userProfile.ent.enterpriseVM;
		placeCallUri = userProfile.placeCallUri;
		// Only whether a prefix exists is kept; it switches the E164 lookup on for VoIP V2 calls.
		hasDialPrefix = !TextUtils.isEmpty(userProfile.ent.dialPrefix);

		// Without an app context, the V2 and GSM API flags keep their previous values.
		if(App.getAppContext() != null){
			ApplicationCapabilities ap = new ApplicationCapabilities(App.getAppContext());
			instance.isVoipV2Supported = ap.isSoftphoneSettingsV2Supported();
			// The two modes exclude each other: with settings V2 supported, the older
			// softphone-over-GSM API flag is forced to false, so makeCall takes the V2 branch and
			// never the legacy one.
			instance.isSoftphoneOverGSMAPISupported = instance.isVoipV2Supported ? false : ap.isSoftphoneOverGSMNewAPISupported();
		}
		else{
			Logger.w("Unexpected. RCV UserProfile but no context available.");
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Integer n){
		// Registration has finished: the parked call is started and cleared, so a later
		// re-registration does not dial it again.
		if(n == SoftphoneConstants.PHONE_STATUS_REGISTERED && callToStart != null){
			SoftphoneWrapper.makeCall(callToStart);
			callToStart = null;

		}

		if(n == SoftphoneConstants.PHONE_STATUS_UNREGISTERED){
			callToStart = null;
		}

		// A popup appears only when a call was waiting, so registration errors with no pending
		// call stay silent.
		if(n == SoftphoneConstants.PHONE_STATUS_ERROR && callToStart != null){
			callToStart = null;
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_softphoneError, "", ErrorManager.ErrorLevel.WARNING);
		}
	}

	/**
	 * Prepares for an incoming call by registering the matching secure or non-secure account,
	 * unless it is already registered.
	 */
	public void receiveNotificationIncomingCall(boolean isSecure){
		if(SoftphoneWrapper.isRegistered(isSecure)){
			Logger.d("CallMaker softphone already registered");
			return ; 
		}
		SoftphoneWrapper.startRegister(isSecure);
	}
	/**
	 * True only when the profile allows the softphone, no native GSM call is active, and data goes
	 * over Wi-Fi or 4G. User preference settings are not consulted here.
	 */
	private boolean canMakeSoftphoneCall() {
		if(!isSoftphoneAllowed){
			Logger.i("Softphone not allowed. cannot make any softphone calls");
			return false;
		}
		return (!NativeGSMCallListener.hasCallOngoing()) && (( isWifi() || is4G()));
	}
	public boolean canSecureCall(){
		if(NativeGSMCallListener.hasCallOngoing()){
			return false;
		}
		// In V2 mode only the profile flag and the network type matter; the per-network
		// secure-call settings below apply only in legacy mode.
		if(isVoipV2Supported){
			return isSoftphoneSecureAllowed && (isWifi() || is4G());
		}
		// Legacy mode: each network type must be enabled by its own setting. For example, on 4G
		// with only Wi-Fi secure calls preferred, the result is false.
		Context c = App.getAppContext();
		if  (Settings.isPreferredSecureCallsOnWifi(c) && isWifi()){
			Logger.d("SecureCall Allowed -> wifi");
			return true;
		}
		if (Settings.isPreferredSecureCallsOn4G(c) && is4G()){
			Logger.d("SecureCall Allowed -> 4G");
			return true;
		}
		Logger.w("Secure call not allowed not Wifi neither 4G connection, or setting prevent to use.");
		return false;
	}
	private boolean fakeIsRoaming = false;
	private boolean isRoaming(){  
		if(isTest){
			return fakeIsRoaming;
		}
		// Any failure while reading TelephonyManager counts as not roaming, which sends makeCall
		// on to its non-roaming checks.
		try{
			TelephonyManager tm = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			Logger.d("Is Roaming ? "+ tm.isNetworkRoaming());
			return tm.isNetworkRoaming();
		}
		catch (Throwable e){
			Logger.e("Roaming issue", e);
			return false;
		}
	}
	private boolean isWifi(){
		// The data network state is read again on every call and never cached, so repeated checks
		// within one makeCall can see a network change.
		boolean isWifi = ConnectivityReceiver.getDataNetworkState(App.getAppContext()).isWifi;
		Logger.i("Wifi ? "+ isWifi );
		return isWifi;
	}
	private boolean is4G(){
		boolean is4G = ConnectivityReceiver.getDataNetworkState(App.getAppContext()).is4G;
		Logger.i("Is active network is 4G ? "+ is4G);
		return is4G;

	}
	/**
	 * Without a dial prefix the number is used as it is. With one, E164.fetch runs and the call
	 * goes ahead either way: with the resolved number, or unchanged when the number is unresolved.
	 */
	private void makeSoftphoneCall(final CallLocal call, boolean dialPrefix){
		if(!dialPrefix){
			makeSoftphoneCall(call);
			return;
		}
		E164.fetch(App.getAppContext(), call.dialedNumber, new E164.Callback(){

			@Override
			public void resolved(String number) {
				call.dialedNumber = number;
				makeSoftphoneCall(call);				
			}
			@Override
			public void unresolved() {
				makeSoftphoneCall(call);				
			}
		});
	}
	public void makeSoftphoneCall(CallLocal call){
		Logger.i("Initiate Sofpthone Call  "+call);
		// Analytics are logged in both branches, under a name chosen by doSecureCall. If the
		// matching account is not registered, the call is stored in callToStart and registration
		// is started.
		if(SoftphoneWrapper.isRegistered(call.doSecureCall)){
			FirebaseHandler.logAnalytics(App.getAppContext(), call.doSecureCall? "st4_outbound_calls" : "softphone_outbound_calls");
			SoftphoneWrapper.makeCall(call);
			return;
		}
		FirebaseHandler.logAnalytics(App.getAppContext(), call.doSecureCall? "st4_outbound_calls" : "softphone_outbound_calls");
		callToStart = call;
		SoftphoneWrapper.startRegister(call.doSecureCall);
	}
	/**
	 * Same prefix handling as the softphone variant, but it ends in a native call.
	 */
	private void makeNativeCall(final CallLocal call, boolean dialPrefix){
		if(!dialPrefix){
			makeNativeCall(call);
			return;
		}
		E164.fetch(App.getAppContext(), call.dialedNumber, new E164.Callback(){
			@Override
			public void resolved(String number) {
				call.dialedNumber = number;
				makeNativeCall(call);				
			}
			@Override
			public void unresolved() {
				makeNativeCall(call);				
			}
		});
	}
	public void makeNativeCall(CallLocal call){
		Logger.i("Initiate native Call  "+call);
		// Logged before the permission check, so attempts without the permission are counted too.
		// Without the permission a warning popup is shown and nothing is dialed.
		FirebaseHandler.logAnalytics(App.getAppContext(), "gsm_outbound_calls");
		if(Permission.checkPhonePermission(App.getAppContext())){
			try{
				Intent intent = new Intent(Intent.ACTION_CALL);
				// fromParts encodes the number, so a '#' (keypad, meeting tones) is dialed, not
				// taken as a URI fragment.
				intent.setData(Uri.fromParts("tel", call.dialedNumber, null));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				//Telecom service. Only started if it can be resolved.
				intent.setPackage("com.android.server.telecom");

				// If the telecom package cannot resolve the intent, nothing is started and no
				// error is shown.
				if (intent.resolveActivity(App.getAppContext().getPackageManager()) != null){
					App.getAppContext().startActivity(intent);
				}
			}catch(Exception ex){
				Logger.e("Cannot start native call ", ex);
			}			
		}
		else{
			ErrorManager.showPopup(App.getAppContext(), R.string.permission_phone_missing, "", ErrorManager.ErrorLevel.WARNING);
		}
	}

	private void makeRestCall(CallLocal call) {
		// The server places the call using the profile's placeCallUri; with no URI or no number
		// the method only logs and returns.
		if(placeCallUri == null || call.dialedNumber == null){
			Logger.i("Unexpected error. Cannot make a /placeCall. uri : "+placeCallUri+" call "+call);
			return ;
		}
		final String destination = call.dialedNumber ;
		// For a dialed number 5551234, the body is { "destination": "5551234" }.
		String body = "{ \"destination\": \""+destination+"\" }";
		RestClient.getInstance().executePost(App.getAppContext(), placeCallUri ,null, body, new RestCallback() {
			@Override
			public void onSuccess(Reader content) {
				Logger.d("placeCall OK destination  "+destination);
			}

			@Override
			public void onError(Exception error) {
				Logger.w("Unexpected error on Rest placeCall ", error);
				ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
			}	

		});
	}

	private void handleEmergencyCall(CallLocal call) {
		// Emergency calls skip every profile and setting check: a cellular network is tried first,
		// then the softphone, and otherwise an error popup is shown.
		if(ConnectivityReceiver.isCellularNetwork()){
			Logger.w("Start Native Call for Emergency number "+call.dialedNumber);
			makeNativeCall(call);
		}
		else if(canMakeSoftphoneCall()){
			Logger.w("Start SoftPhone Call for Emergency number "+call.dialedNumber);
			makeSoftphoneCall(call);
		}
		else{
			Logger.d("Call Emergency number failed!" );
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_genericError, "", ErrorManager.ErrorLevel.WARNING);
		}

	}

	private void makeVoicemailSoftPhoneCall(CallLocal call) {
		// Rewrites the number for voicemail. For example, enterprise number 900 and dialed 1234
		// give 900;lra=1234. Without an enterprise number the dialed number becomes null.
		call.dialedNumber = enterpriseVMNumber  != null ? enterpriseVMNumber+";lra="+call.dialedNumber : null;
		if(call.dialedNumber == null){
			Logger.w("Enterprise VM is not available. cannot make a voicemail call");
			ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "No enterprise Voicemail", ErrorManager.ErrorLevel.WARNING);
			return ;
		}
		makeSoftphoneCall(call);
	}

	public void makeCall(CallLocal call){
		// The checks run in a fixed order and the first match wins: invalid number, emergency
		// number, active secure calls, secure call blocked by other calls, legacy voicemail,
		// secure call, VoIP V2 routing, then legacy routing.
		if(call == null || TextUtils.isEmpty(call.dialedNumber)){
			Logger.w("dialedNumber is null. Cannot proceed");
			ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "Invalid number", ErrorManager.ErrorLevel.WARNING);
			return ;
		}

		Logger.d("make call: "+call.dialedNumber);

		//First check if the call is for an emergency number.
		for(String emergencyNumber : RestTarget.EMERGENCIES_NUMBERS){
			// Only the dialed number is trimmed, so surrounding spaces do not hide an emergency
			// number.
			if(emergencyNumber.equals(call.dialedNumber.trim())){
				handleEmergencyCall(call );
				return;
			}
		}
		//Look up the contact of the number when the call has none.
		if(call.getContact() == null){
			// The lookup result is not awaited; routing goes on at once.
			Contacts.fetchSearchNumber(App.getAppContext(), call.displayedNumber);
		}
		PhoneControls phoneControls = PhoneControls.getInstance();
		
		if(phoneControls == null){
			Logger.e("PhoneControls is null. This is unexpected.");
			return ;
		}

		// While a secure call is active, no other call may start.
		if(phoneControls!=null && phoneControls.hasSecuredCalls()){
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_NotST4Callforbidden, "", ErrorManager.ErrorLevel.WARNING);
			return ;
		}

		// A secure call may not start while any GSM, local or native call exists.
		if(call.doSecureCall && 
				( (phoneControls!= null && (phoneControls.hasGsmCalls() || phoneControls.hasLocalCalls())) || NativeGSMCallListener.hasCallOngoing())){
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_ST4Callforbidden, "", ErrorManager.ErrorLevel.WARNING);
			return ;
		}

		// 513: voicemail destination
		if( call.typeDestination == 513 && !isVoipV2Supported){
			// Legacy voicemail uses the same rewrite as makeVoicemailSoftPhoneCall, but shows no
			// popup when the enterprise number is missing.
			call.dialedNumber = enterpriseVMNumber  != null ? enterpriseVMNumber+";lra="+call.dialedNumber : null;
			if(call.dialedNumber == null){
				Logger.w("Enterprise VM not available, cannot make a voicemail call");
				return ;
			}
			if(canMakeSoftphoneCall()){
				makeSoftphoneCall(call);
			}
			else{
				ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_softphoneOutgoingCall, "", ErrorManager.ErrorLevel.WARNING);
			}
			return;
		}
		if(call.doSecureCall){
			// The secure choice is stored for the dialed number before availability is checked, so
			// it is kept even when the call then fails.
			Settings.setContactSecureCallPreferred(App.getAppContext(), call.dialedNumber, true);
			if(canSecureCall()){
				makeSoftphoneCall(call);
				return;
			}
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_softphoneST4OutgoingCall, "", ErrorManager.ErrorLevel.ERROR);
			return ;
		}
		// A non-secure call clears that stored preference for the number.
		Settings.setContactSecureCallPreferred(App.getAppContext(), call.dialedNumber, false);

		// VoIP V2 routing: the softphone is used when it is usable and preferred on the current
		// network, or when a local call is already active. Otherwise GSM over cellular is used,
		// and otherwise the softphone as a last resort.
		if(isVoipV2Supported ){
			boolean isVoicemailCall = call.typeDestination == 513;
			if(canMakeSoftphoneCall()){
				// isSoftphoneAllowed is already true here, because canMakeSoftphoneCall has
				// passed.
				boolean isWifi = isSoftphoneAllowed && isWifi();
				boolean is4G = isSoftphoneAllowed && is4G();
				if((Settings.isPreferedSoftphoneOn4G(App.getAppContext()) && is4G) ||
						(Settings.isPreferedSoftphoneOnWifi(App.getAppContext()) && isWifi)				){
					if(isVoicemailCall){
						makeVoicemailSoftPhoneCall(call);
					}
					else{
						makeSoftphoneCall(call,hasDialPrefix);
					}
					return ;
				}
				else if(phoneControls.hasLocalCalls()){
					//A local call is ongoing: place this call on the softphone too.
					if(isVoicemailCall){
						makeVoicemailSoftPhoneCall(call);
					}
					else{
						makeSoftphoneCall(call,hasDialPrefix);
					}
					return ;	
				}
			}
			// Cellular path: voicemail and default calls go to OpenNumber, while camel or
			// convergent users dial natively.
			if(isGSMAllowed && ConnectivityReceiver.isCellularNetwork()){
				if(isVoicemailCall){
					OpenNumber.fetchVoicemailService(App.getAppContext(), call.dialedNumber);
				}
				else if(isCamel || isConvergent){
					makeNativeCall(call,hasDialPrefix);

				}
				else{
					//default case
					OpenNumber.fetchPhoneNumber(App.getAppContext(), call.dialedNumber);						
				}
			}
			else{
				if(canMakeSoftphoneCall()){
					if(isVoicemailCall){
						makeVoicemailSoftPhoneCall(call);
					}
					else{
						makeSoftphoneCall(call,hasDialPrefix);
					}
					return ;
				}
				Logger.i("No network permit to launch call. dialed number ");
				ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "No Network available", ErrorManager.ErrorLevel.WARNING);						
			}
			// V2 routing never falls through to the legacy checks below.
			return ;
		}
	//Preparations are done. Find the call type. 

		if(isRoaming() && isWifi() && isSoftphoneOverRoaming()){
			makeSoftphoneCall(call);
			return ; 
		}
		Logger.d("isSoftphoneOverGSMAPISupported && !isRoaming() && isSoftphoneOverHomeNetwork()"+isSoftphoneOverGSMAPISupported+"/ "+!isRoaming() +" / "+isSoftphoneOverHomeNetwork()+
				"isWifi() || is4G()"+isWifi()+" / "+is4G());
		// Home network with the GSM API and the setting on: the softphone is used over Wi-Fi or 4G
		// only, otherwise a popup is shown, with no GSM fallback.
		if(isSoftphoneOverGSMAPISupported && !isRoaming() && isSoftphoneOverHomeNetwork()){
			if(isWifi() || is4G()){
				makeSoftphoneCall(call);
			}
			else{
				Logger.d("Cannot start a softphone call. no wifi no 4G + data network");
				ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_softphoneOutgoingCall, "", ErrorManager.ErrorLevel.WARNING);
			}
			return; 
		}
		// Callback mode for non-camel users: the server places the call, which needs Wi-Fi or
		// cellular.
		if(isSoftphoneOverGSMAPISupported && !isCamel && isCallBackActivated()){
			if(isWifi() || ConnectivityReceiver.isCellularNetwork()){
				makeRestCall(call);
			}
			else{
				ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_CallbackOutgoing, "", ErrorManager.ErrorLevel.WARNING);
				Logger.i("Call by Callback required. But settings or network does not allow it! ");
			}
			return ; 
		}
		// The remaining order is native over cellular, then the softphone, then native on any
		// network if GSM is allowed; if none of these applies, nothing happens.
		if(isGSMAllowed && ConnectivityReceiver.isCellularNetwork() ){
			makeNativeCall(call);
			return; 
		}
		if(canMakeSoftphoneCall()){
			makeSoftphoneCall(call);
			return ; 
		}
		//give a last chance to make a call.
		if(isGSMAllowed ){
			makeNativeCall(call);
		}

	}

	private boolean isSoftphoneOverRoaming() {
		Logger.d("isSoftphoneOverRoaming ? camel ? "+isCamel+" Settings "+Settings.isSoftphoneOverRoaming(App.getAppContext())+
				"isSoftphoneAllowed "+isSoftphoneAllowed);
		// Camel users follow the profile flag; other users need the softphone allowed and the
		// roaming setting on.
		return isCamel  ? profileSoftphoneOverRoaming : isSoftphoneAllowed && Settings.isSoftphoneOverRoaming(App.getAppContext());
	}
	private boolean isSoftphoneOverHomeNetwork() {
		Logger.d("isSoftphoneOverHomeNetwork ? camel ? "+isCamel+" Settings "+Settings.isSoftphoneOverHomeNetwork(App.getAppContext()));
		// Never true for camel users.
		return !isCamel && isSoftphoneAllowed && Settings.isSoftphoneOverHomeNetwork(App.getAppContext());
	}

	private boolean isCallBackActivated(){
		// Callback is never used for camel users.
		return isCamel ? false : Settings.isGSMCallBackActivated(App.getAppContext());
	}
}
