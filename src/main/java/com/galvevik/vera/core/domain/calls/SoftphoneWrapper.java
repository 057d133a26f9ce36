/*
 * Wraps one shared static Softphone: it builds it from stored credentials, registers it on worker
 * threads, forwards call actions by turning string call ids back into ints, and turns softphone
 * callback events into CallLocal updates for PhoneControls.handleCallLocal and into EventBus
 * posts. The softphone field is null until initSoftPhone succeeds and goes back to null on failure
 * or stopPhone. makeCall must store the pending call before the dialing event arrives, because
 * that event builds the outgoing CallLocal from it. Events that end a call schedule
 * resetSoftphone, which logs out once the softphone reports no calls.
 */
package com.galvevik.vera.core.domain.calls;

import android.os.Handler;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.softphone.amsip.ISoftphoneEvent;
import com.galvevik.vera.softphone.amsip.Softphone;
import com.galvevik.vera.softphone.amsip.SoftphoneConstants;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class SoftphoneWrapper {

  /**
   * Only written to the log when initSoftPhone starts.
   */
  public static final String SOFTPHONE_VERSION = "1.0.0 - 21";

  /**
   * Shared by every static method and the callback. The call actions answerCall through disconnect
   * dereference it directly, so callers must first make sure the softphone has been created.
   */
  private static Softphone softphone = null;
  private static final String appName = "vera";
  /**
   * Set by startPhone just before initSoftPhone passes it to softphone.init.
   */
  private static String appVersion;

  /**
   * Pending outgoing call stored by makeCall and read by the CALL_STATE_DIALING branch; it is not
   * cleared afterwards.
   */
  private static CallLocal tmpCall;

  /**
   * Events are keyed by the int callID turned into a string, the same key used with
   * handleCallLocal, so getCallLocal finds the CallLocal that an earlier event stored.
   */
  private static final ISoftphoneEvent softphoneCallBack = new ISoftphoneEvent() {
    @Override
    public void doOnSoftphoneEvent(Softphone.SoftphoneEvent event) {
      final PhoneControls phoneControls = PhoneControls.getInstance();
      // Null when no CallLocal was stored under this id, so every branch that updates an existing
      // call checks it first.
      CallLocal call = PhoneControls.getInstance().getCallLocal("" + event.callID);
      Logger.d("RCV STATUS [" + event);
      // The field can still be null here, because initSoftPhone assigns it only after
      // softphone.init returns, so events raised during init see null.
      if (softphone != null) {
        Logger.d("Speaker enabled ? "+softphone.getSpeakerEnabled());
      }
      switch (event.typeEvent) {
        // Softphone error
        case SoftphoneConstants.PHONE_STATUS_ERROR:
          Logger.w("Softphone ERROR STATUS : " +
                  (event.isInE2EEMode ? "SoftphoneE2EE" : "SoftphoneSTD") + ' '
                  + event.softphoneConnectionError + '[' + event.sipCode + ' ' + event.sipReason+ ']');

          // The constant itself is the posted event object; the same value is posted by
          // startRegister when creating the softphone fails.
          EventBus.getDefault().post(SoftphoneConstants.PHONE_STATUS_ERROR);
          resetSoftphoneOnError();
          break;

        case SoftphoneConstants.PHONE_STATUS_REGISTERED:
          EventBus.getDefault().post(SoftphoneConstants.PHONE_STATUS_REGISTERED);
          break;

        case SoftphoneConstants.PHONE_STATUS_UNREGISTERED:
          EventBus.getDefault().post(SoftphoneConstants.PHONE_STATUS_UNREGISTERED);
          // Undoes the muteMusic(true) done on CALL_STATE_CREATED.
          MusicManager.muteMusic(false);
          break;

        case SoftphoneConstants.PHONE_STATUS_INITIALIZED:
          Logger.d("Softphone Initialized!");
          break;

        // Only the actions list and the secure flag of the call are updated
        case SoftphoneConstants.CALL_STATE_SECURECHANGE:
          if (call != null) {
            call.setActionsList(purgeActionsList(event));
            call.setSecuredCall(event.isInE2EEMode);
            phoneControls.handleCallLocal(call.getCallId(), call);
          }
          break;

        // Call answered: start talking time
        case SoftphoneConstants.CALL_STATE_TALKING:
          if (call != null) {
            call.setCallState(1);
            call.setActionsList(purgeActionsList(event));
            call.setSecuredCall(event.isInE2EEMode);
            call.startTalkingTime();
            // Keeps the first link id: it is copied only when the event has one and the call has
            // none, unlike the DIALING, RINGING and ALERTING branches, which take it whenever the
            // event carries one.
            if (!TextUtils.isEmpty(event.istraLinkCallID) && TextUtils.isEmpty(call.getIstraLinkCallID())) {
              call.setIstraLinkCallID(event.istraLinkCallID);
            }
            PhoneControls.getInstance().handleCallLocal(call.getCallId(), call);
          }
          break;

        case SoftphoneConstants.CALL_STATE_HELD:
          if (call != null) {
            call.setCallState(4);
            call.setActionsList(purgeActionsList(event));
            call.setSecuredCall(event.isInE2EEMode);
            phoneControls.handleCallLocal(call.getCallId(), call);
          }
          break;

        // Call disconnected
        case SoftphoneConstants.CALL_STATE_ERROR:
          // A call already in state 3 was handled by an earlier ending event, so it is not updated
          // or reported again. resetSoftphone below still runs even when no call matched.
          if (call != null && call.getCallState() != 3) {
            call.setCallState(3, event.sipCode);
            call.setActionsList(purgeActionsList(event));
            phoneControls.handleCallLocal(call.getCallId(), call);
          }
          resetSoftphone(true);
          break;

        // Outgoing call placed: build the local call from the pending one
        case SoftphoneConstants.CALL_STATE_DIALING:
          // Builds a new CallLocal: number, destination type, contact and secure request come from
          // tmpCall, while id, secured flag and link id come from the event. No actions list is
          // set at this point.
          CallLocal outgoingCall = CallLocal
                  .createOutgoingCall(SoftphoneWrapper.tmpCall.dialedNumber, SoftphoneWrapper.tmpCall.typeDestination,
                          SoftphoneWrapper.tmpCall.getContact(),SoftphoneWrapper.tmpCall.doSecureCall);
          outgoingCall.setCallId("" + event.callID);
          outgoingCall.setSecuredCall(event.isInE2EEMode);
          if (!TextUtils.isEmpty(event.istraLinkCallID)) {
            outgoingCall.setIstraLinkCallID(event.istraLinkCallID);
          }
          PhoneControls.getInstance().handleCallLocal("" + event.callID, outgoingCall);
          break;

        // Incoming call received
        case SoftphoneConstants.CALL_STATE_RINGING:
          String destUri = null;
          // No destination URI is known for incoming calls, so null is passed.
          CallLocal incomingCall = CallLocal.createIncomingCall("" + event.callID, destUri, event.remoteNumber, event.remoteDisplay);
          incomingCall.setActionsList(purgeActionsList(event));
          incomingCall.setCallState(2);
          incomingCall.setSecuredCall(event.isInE2EEMode);
          if (!TextUtils.isEmpty(event.istraLinkCallID)) {
            incomingCall.setIstraLinkCallID(event.istraLinkCallID);
          }
          PhoneControls.getInstance().handleCallLocal("" + event.callID, incomingCall);
          break;

        case SoftphoneConstants.CALL_STATE_ALERTING:
          if (call != null) {
            // The id is rewritten from the event before handleCallLocal stores the call under that
            // same key.
            call.setCallId("" + event.callID);
            call.setActionsList(purgeActionsList(event));
            call.setCallState(2);
            call.setSecuredCall(event.isInE2EEMode);
            if (!TextUtils.isEmpty(event.istraLinkCallID)) {
              call.setIstraLinkCallID(event.istraLinkCallID);
            }
            PhoneControls.getInstance().handleCallLocal("" + event.callID, call);
          }
          break;

        case SoftphoneConstants.CALL_STATE_CREATED:
          MusicManager.muteMusic(true);
          break;

        // Call destroyed: a call ended without error (hung up here or by the far end, transferred,
        // declined) is terminated here, as on 199.
        case SoftphoneConstants.CALL_STATE_DESTROYED:
          // Unlike CALL_STATE_ERROR, resetSoftphone runs only when the call was found and not
          // already in state 3.
          if (call != null && call.getCallState() != 3) {
            call.setCallState(3, event.sipCode);
            call.setActionsList(purgeActionsList(event));
            phoneControls.handleCallLocal(call.getCallId(), call);
            resetSoftphone(true);
          }
          break;
          
        case SoftphoneConstants.MICROPHONE_MUTED:
          // true means muted; MICROPHONE_ACTIF posts false.
          EventBus.getDefault().post(new SoftphoneStateEvent(true));
          break;

        case SoftphoneConstants.MICROPHONE_ACTIF:
          EventBus.getDefault().post(new SoftphoneStateEvent(false));
          break;

        default:
          Logger.d("ERROR - Unknown Event: " + event.typeEvent);
          break;
      }
    }
  };

  /**
   * Runs 30 ms later on the main looper and always clears the local call. It logs out only if the
   * softphone is still registered in the non-E2EE mode (isRegistered(false)) or still has calls.
   */
  private static void resetSoftphoneOnError() {
    new Handler(App.getAppContext().getMainLooper()).postDelayed(new Runnable() {
      public void run() {
        //Reset the phone control
        PhoneControls.getInstance().resetCallLocal();
        if (softphone != null && (softphone.isRegistered(false) || softphone.getCallsCount() > 0)) {
          Logger.d("Softphone reset ON Error. Softphone is Registered. or have calls");
          softphoneLogout();
        } else {
          Logger.d("Softphone reset ON Error. Softphone is not registered and no calls. Do nothing");
        }
      }
    }, 30L);
  }

  /**
   * Reset the softphone when a terminate event is received
   * If there is an ongoing call, the softphone is kept on
   * If there is no call anymore, the softphone is unregistered.
   *
   * @param isFirstReset the first try to reset (submit again after a delay if there were calls).
   */
  private static void resetSoftphone(boolean isFirstReset) {
    if (softphone == null) {
      //Make sure to reset control when softphone is null
      PhoneControls.getInstance().resetCallLocal();
      return;
    }
    // Example: one of two calls ends, count is 1, so a second check is posted 30 ms later with
    // isFirstReset false. If the count is then 0, local calls are cleared and the softphone logs
    // out; if it is still 1, nothing more is scheduled.
    int callsCount = softphone.getCallsCount();
    Logger.d("Softphone calls amount: " + callsCount);
    if (callsCount < 1) {
      Logger.d("No call anymore Disconnect softphone");
      //Reset phone control
      PhoneControls.getInstance().resetCallLocal();
      softphoneLogout();
    } else if (isFirstReset) {
      new Handler(App.getAppContext().getMainLooper()).postDelayed(new Runnable() {
        public void run() {
          resetSoftphone(false);
        }
      },30L);
    }
  }

  /**
   * The local softphone shadows the static field. The field is assigned only after init and the
   * user settings succeed, so a RuntimeException leaves it null and returns false. Both the
   * standard and the E2EE credential sets are copied into one settings object.
   */
  private static boolean initSoftPhone(Credentials.SoftphoneCredentials credential) {
    Logger.i("SPS Init Softphone Settings. Version Softphone: " + SOFTPHONE_VERSION);
    Softphone softphone = Softphone.getInstance(softphoneCallBack, true);
    Softphone.SoftphoneSettings softphoneSettings = softphone.createSettings();
    softphoneSettings.community = credential.community;

    //ST4 Settings
    softphoneSettings.registrarServer = credential.serverAddress;
    softphoneSettings.proxyAddress = credential.proxyAddress;
    softphoneSettings.login = credential.registerId;
    softphoneSettings.password = credential.devicePassword;
    softphoneSettings.SIPTLS = credential.tlsActivated;
    softphoneSettings.SRTP = credential.srtpActivated;
    
    //ST4 E2EE
    softphoneSettings.proxyAddress_E2EE = credential.E2EE_proxyAddress;
    softphoneSettings.login_E2EE = credential.E2EE_registerId;
    softphoneSettings.password_E2EE = credential.E2EE_devicePassword;
    softphoneSettings.SIPTLS_E2EE = credential.E2EE_tlsActivated;
    softphoneSettings.SRTP_E2EEE = credential.E2EE_srtpActivated;

    softphoneSettings.listCodecs = credential.serverCodecsEnabled;

    softphoneSettings.SIPTLS_MinVersionMode = 1;

    try {
      // Needs appVersion, which startPhone sets before calling here.
      softphone.init(appName, appVersion, App.getAppContext(), softphoneSettings);
      Softphone.SoftphoneUserSettings userSettings = softphone.getUserSettings();
      userSettings.toneCallEndBeepEnable = true;
      userSettings.toneCallWaitingBeepEnable = true;
      softphone.setUserSettings(userSettings);

      SoftphoneWrapper.softphone = softphone;
      Logger.i("SPS: Softphone Settings initialized");
      return true;
    } catch (RuntimeException e) {
      SoftphoneWrapper.softphone = null;
      Logger.w("SPS: Unexpected error init softphone.", e);
      return false;
    }
  }


  /**
   * Synchronized on the class, as stopPhone is, so creating and destroying the softphone cannot
   * interleave. Credentials are read again on each call.
   */
  private synchronized static boolean startPhone() {
    Credentials credentials = new Credentials();
    Credentials.SoftphoneCredentials softphoneCredential = credentials.getSoftphoneCredentials(App.getAppContext());
    appVersion = DeviceProperties.getApplicationVersion(App.getAppContext());
    // Missing credentials leave the field null and return false, which startRegister reports as
    // PHONE_STATUS_ERROR.
    if (softphoneCredential == null) {
      Logger.w("No softphone credentials. Unexpected. Softphone not initialized");
      softphone = null;
      return false;
    } else {
      return initSoftPhone(softphoneCredential);
    }
  }

  /**
   * Returns at once when Softphone.getInitedFirst reports the stack as initialized; otherwise
   * Softphone.init(false) runs on a new single-thread executor, so it may still be running when
   * this returns.
   */
  public static void initStack(){
    if(Softphone.getInitedFirst()){
      return;
    }

    Executors.newSingleThreadExecutor().execute(new Runnable() {
      @Override
      public void run() {
        Logger.i("Init Sofpthone stack!");
        Softphone.init(false);
        Logger.i("Sofpthone stack initialized!");
      }
    });
  }

  public static boolean isSoftphoneInitialized() {
    return softphone != null;
  }

  public static boolean isRegistered(boolean isE2EE){
    return (softphone != null && softphone.isRegistered(isE2EE));
  }

  /**
   * The registration result is not returned; it arrives later as a REGISTERED or ERROR event on
   * the callback. The fast path posts the integer 1 from the caller's thread, the same value the
   * worker posts when it finds the softphone already registered.
   */
  public static void startRegister(final boolean isE2EE) {
    if(isRegistered(isE2EE)){
      //already registered notify user event.
      EventBus.getDefault().post(1);
      return;
    }

    ExecutorService registerExecutor = Executors.newSingleThreadExecutor();
    registerExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Same stack initialization as initStack, done inline so the softphone is created only
        // after it.
        if(!Softphone.getInitedFirst()) {
          Logger.i("Init Sofpthone stack!");
          Softphone.init(false);
          Logger.i("Sofpthone stack initialized!");
        }

        if (softphone == null) {
          Logger.w("SPS: Softphone not Initilized.Create and start register");
          boolean result = startPhone();
          if (!result) {
            EventBus.getDefault().post(SoftphoneConstants.PHONE_STATUS_ERROR);
            return;
          }
        }

        // Checked again on the worker, since creating the softphone or another registration may
        // have happened after the first check.
        boolean alreadyRegistered = isRegistered(isE2EE);
        if (alreadyRegistered) {
          Logger.w("SPS: Softphone Already registered!");
          EventBus.getDefault().post(1);
        } else {
          Logger.w("SPS: Softphone Start register");
          softphone.startRegister(isE2EE);
        }
      }
    });
    // shutdown does not cancel the queued task; it lets it finish and then the thread ends.
    registerExecutor.shutdown();
  }

  public static boolean hasCalls() {
    return softphone != null && softphone.getCallsCount() > 0;
  }

  /**
   * Logs out and destroys the softphone.
   */
  public synchronized static void stopPhone() {
    softphoneLogout();
    Logger.d("Destroy softphone");
    Softphone.destroy();
    softphone = null;
  }

  /**
   * Stops all calls and connections of the softphone.
   */
  private static void softphoneLogout() {
    Logger.d("SPS: softphoneLogout()");
    Logger.d("Stop all calls and unregister softphone");
    if (softphone != null) {
      // Stops every call and connection; unregistering and call teardown are then reported through
      // the callback.
      softphone.stopAllConnection();
    }
  }

  /**
   * Places an outgoing call and keeps it as the pending call.
   */
  public static boolean makeCall(CallLocal callLocal) {
    Logger.in("SPS: makeCall() secure required ? " + callLocal.doSecureCall);
		if (softphone == null) {
      Logger.w("Softphone not ready cannot make a call");
      return false;
    }
    SoftphoneWrapper.tmpCall = callLocal;
    softphone.callPlace(callLocal.dialedNumber, callLocal.doSecureCall);
    return true;
  }

  /**
   * Answer an incoming call
   *
   * @param callId the call to answer
   */
  public static void answerCall(String callId) {
    Logger.d("SPS: answerCall()");
    // Ids made from event.callID with "" + int parse back to the same int; a non-numeric id throws
    // NumberFormatException.
    softphone.callAnswer(Integer.parseInt(callId));
  }

  public static void holdCall(String callId) {
    softphone.callHold(Integer.parseInt(callId));
  }

  public static void unholdCall(String callId) {
    softphone.callUnhold(Integer.parseInt(callId));
  }

  public static void sendDTMF(String callId, String dtmf) {
    softphone.callSendDTMF(Integer.parseInt(callId), dtmf);
  }

  public static void redirectCall(String callId, String remotePhone) {
    softphone.callRedirect(Integer.parseInt(callId), remotePhone);
  }

  public static void transferCall(String callId, String targetCallId) {
    // Both ids are parsed; the first is the call being transferred and the second is the target
    // call.
    softphone.callTransfer(Integer.parseInt(callId), Integer.parseInt(targetCallId));
  }

  public static void disconnect(String callId) {
    Logger.d("Disconnect " + callId);
    softphone.callDrop(Integer.parseInt(callId));
  }

  public static void mute() {
    // Checks both the library instance and this wrapper's field; if either is missing, the request
    // is only logged.
    if (Softphone.hasInstance() && (softphone != null)) {
      softphone.setSoftphoneMute(true);
    } else {
      Logger.w("Softphone has no instance. This is unexpected");
    }
  }

  public static void unMute() {
    if (Softphone.hasInstance() && (softphone != null)) {
      softphone.setSoftphoneMute(false);
    } else {
      Logger.w("Softphone has no instance. This is unexpected");
    }
  }

  public static boolean isMuted() {
    // Reports false whenever there is no softphone, so it cannot tell "unmuted" apart from "no
    // softphone".
    return Softphone.hasInstance() && (softphone != null) && softphone.getSoftphoneMute();
  }

  public static void stopRinger() {
    if (Softphone.hasInstance() && (softphone != null)) {
      softphone.ringerMute();
    }
  }

  public static void switchLoudspeaker() {
    if (Softphone.hasInstance() && (softphone != null)) {
      Logger.d("Switch speaker currentValue"+softphone.getSpeakerEnabled());
      // The value is logged before and after the switch so the change can be seen in the logs.
      softphone.switchLoudspeaker();
      Logger.d("Switch speaker new value "+softphone.getSpeakerEnabled());
    } else {
      Logger.w("Softphone has no instance. This is unexpected");
    }
  }

  public static boolean isSpeakerEnabled() {
    if (Softphone.hasInstance() && (softphone != null)) {
      return softphone.getSpeakerEnabled();
    }

    Logger.i("Unexpected. Softphone is null. Cannot detect speaker enabled");
    return false;
  }

  /**
   * In E2EE mode the actions 404 and 405 (hold / unhold) are removed from the available actions.
   */
  private static List<Integer> purgeActionsList(Softphone.SoftphoneEvent event) {
    // Initial capacity 0; the list grows as kept actions are added.
    List<Integer> purgedList = new ArrayList<>(0);

    //If in E2EE, we cleanup the Hold / unhold action.
    if (event.isInE2EEMode && event.actionsAvailable != null) {
      for (int action : event.actionsAvailable) {
        if (action == SoftphoneConstants.HOLD || action == SoftphoneConstants.UNHOLD) {
          Logger.i("ST4 call Discard hold / hold action");
          continue;
        }

        purgedList.add(action);
      }

      Logger.d("Before " + event.actionsAvailable + " After " + purgedList);
      return purgedList;
    } else {
      return event.actionsAvailable;
    }
  }

  /**
   * Instance method, but it calls the static stopPhone, so it destroys the softphone shared by
   * every caller.
   */
  public void destroy() {
    stopPhone();
  }
}
