/*
 * Exposes a SIP softphone with two terminals, a standard one and an E2EE one, through a lazily
 * created static singleton that owns one shared SoftphoneEngine. init builds the engine and
 * terminals from a SoftphoneSettings, and the call, register, audio and video methods then forward
 * to the engine using the stored terminal IDs. The engine reports back through DoOnCallEvent and
 * DoOnHardwareEvent. Each terminal, call or session state is turned into a SoftphoneEvent with a
 * numeric type and a list of allowed action codes, and sent to every registered ISoftphoneEvent
 * listener. A newly added listener first receives a replay of the current state. A REFER request
 * is carried out by placing a new call on the destination terminal once that terminal is
 * registered.
 */
package com.galvevik.vera.softphone.amsip;

import android.app.Activity;
import android.content.Context;
import android.media.Image;
import android.media.ImageReader;

import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.GLSVVideoDisplay;
import com.beldanix.amsip.VideoCamera2Preview;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the call listener and the system listener passed to the engine constructor in
 * init, so all engine callbacks arrive at DoOnCallEvent and DoOnHardwareEvent.
 */
public class Softphone implements SoftphoneTerminal.ISoftphoneCallListener, SoftphoneEngine.ISoftphoneSystemListener {
    // common
    private static Softphone fSelf = null;
    /**
     * Listener slots. Removed listeners leave null holes instead of shrinking the array, so
     * indices stay stable during dispatch, and slot 0 is reused only by a first-position add.
     */
    private ISoftphoneEvent[] fsoftphoneEventLst = null;
    // Terminal /session
    private int fTerminalStdID = 0, fTerminalE2EEID = 0;
    /**
     * Static, unlike the terminal IDs, so the engine outlives a Softphone instance until destroy
     * sets it to null. Methods that check it return a neutral value such as false, 0 or an empty
     * string when it is null.
     */
    private static SoftphoneEngine fSoftphoneEngine = null;

    private ISoftphoneEvent[] fSoftphoneEventLst = null;
    // User Settings Backup
    private SoftphoneUserSettings fUserSettgingsBack;
    /**
     * Returned by getCanRouteToBluetooth while no engine exists, and copied into each new
     * SoftphoneSettings by createSettings.
     */
    private static boolean sCanRouteToBluetoothByDefault = true;

    /**
     * Clears the static AudioInput.muted flag that getSoftphoneMute reads, so a new instance
     * starts unmuted.
     */
    private Softphone() {
        AudioInput.muted = false;
    }

    /**
     * Create a new settings
     */
    public SoftphoneSettings createSettings() {
        // SoftphoneSettings is a non-static inner class, so it needs a Softphone instance to be
        // created. Fields not set here keep Java defaults, so SIPTLS_MinVersionMode starts at 0
        // and strings start null.
        SoftphoneSettings vResult = new SoftphoneSettings();
        vResult.videoAutoRestartAfterHold = true;
        vResult.canRouteToBluetoothByDefault=sCanRouteToBluetoothByDefault;
        return vResult;
    }

    /**
     * Null when there is no engine or the ID is unknown. The callIs... queries below turn that
     * null into their own fallback values.
     */
    private final AmSipCall getAmSipCall(final int pCallID) {
        return (fSoftphoneEngine != null ? fSoftphoneEngine.getCallByID(pCallID) : null);
    }

    /**
     * Replays current state to one listener, or to all listeners when pSelectedListener is null. A
     * pCallID of 0 or less replays every terminal's connection status and then every call; a
     * positive ID replays only that call. It ends with a system event carrying eNil, which the
     * system converter treats like a speaker-mode change.
     */
    private void refreshStatus(final ISoftphoneEvent pSelectedListener, final int pCallID) {
        if (fSoftphoneEngine != null) {
            AmSipCall
                    vCallLst[] = null,
                    vCall = (pCallID <= 0 ? null : fSoftphoneEngine.getCallByID(pCallID));
            // Index into vCallLst; each pass of the loop below consumes one entry.
            int vIdx = 0;

            // Terminal status events carry no call, so they pass the call-ID-zero test in
            // onCallEventConvertAndSend and become terminal-level events.
            if (pCallID <= 0) {
                vIdx = 0;
                final SoftphoneTerminal[] vTerminals = fSoftphoneEngine.geTerminals();
                if (vTerminals != null) {
                    for (final SoftphoneTerminal vTerminal : vTerminals) {
                        // Connection statuses other than the three handled produce no event.
                        switch (vTerminal.getConnexionStatus()) {
                            case eStatus_Start:
                                sendEvent(vTerminal, null, null, AmSipCall.sSessionEvent.eSession_Initiated, pSelectedListener);
                                break;
                            case eStatus_Run:
                                sendEvent(vTerminal, null, null, AmSipCall.sSessionEvent.eSession_LogIn, pSelectedListener);
                                break;
                            case eStatus_Stop:
                                sendEvent(vTerminal, null, null, AmSipCall.sSessionEvent.eSession_LogOut, pSelectedListener);
                                break;
                        }
                    }
                }
                // Seeds the loop with the first call; an empty call list skips the call replay
                // entirely.
                vCallLst = fSoftphoneEngine.getCallLst();
                if (vCallLst.length != 0) {
                    vCall = vCallLst[vIdx++];
                } else {
                    vCall = null;
                }
            }
            // For a positive pCallID, vCallLst stays null, so this loop runs at most once.
            while (vCall != null) {
                // A call-level create with no session yields an event only when the call ID is 0,
                // because of the session-or-zero-ID check in onCallEventConvertAndSend.
                sendEvent(vCall.getTerminalOwner(), vCall, null, AmSipCall.sSessionEvent.eSession_Create, pSelectedListener);
                for (final AmSipCall.AmSipSession vSession : vCall.getSessions()) {
                    if (vSession != null) {
                        sendEvent(vCall.getTerminalOwner(), vCall, vSession, AmSipCall.sSessionEvent.eSession_Create, pSelectedListener);
                        // Each session is announced as created, then given its current call state,
                        // then its current video state, so listeners see creation before status.
                        sendEvent(vCall.getTerminalOwner(), vCall, vSession, vSession.getSessionEvent(), pSelectedListener);
                        sendEvent(vCall.getTerminalOwner(), vCall, vSession, vSession.getSessionVideoEvent(), pSelectedListener);
                    }
                }
                if (vCallLst != null && vIdx < vCallLst.length) {
                    vCall = vCallLst[vIdx++];
                } else {
                    vCall = null;
                }
            }
            sendEventSystem(SoftphoneTerminal.sSystemProperties.eNil, pSelectedListener);
        }
    }

    /**
     * With pClearPreviousItem, the listener array is replaced by an empty one. The add below then
     * finds length 0, builds a one-slot array holding pEvent at index 0 and replays state to it.
     * Without the flag, pEvent is appended, or nothing happens if it is already registered.
     */
    public static Softphone getInstance(final ISoftphoneEvent pEvent, final boolean pClearPreviousItem) {
        fSelf = getInstance();
        if (pClearPreviousItem) {
            fSelf.fsoftphoneEventLst = new ISoftphoneEvent[0];
        }
        fSelf.addListener(pEvent, pClearPreviousItem);
        return fSelf;
    }

    /**
     * Lazy creation without synchronization; the instance is kept in the static fSelf until
     * destroy.
     */
    private static Softphone getInstance() {
        if (fSelf == null) {
            fSelf = new Softphone();
        }
        return fSelf;
    }

    /**
     * Lets callers test for the singleton without creating one.
     */
    public static boolean hasInstance() {
        return fSelf != null;
    }

    public SoftphoneEngine getSoftphoneEngine() {
        return fSoftphoneEngine;
    }

    /**
     * Delegates to the engine's static empty initialisation. The instance init calls it with false
     * before building the engine.
     */
    public static void init(boolean sync) {
        SoftphoneEngine.initEmpty(sync);
    }

    public static boolean getInitedFirst() {
        return SoftphoneEngine.getInitedFisrt();
    }

    public static boolean getInited() {
        return SoftphoneEngine.getInited();
    }

    /**
     * Can be called again. The engine is created only once, and each terminal only while its ID is
     * 0. Later calls with settings only update login and password of existing terminals, so
     * changed servers, proxies or flags are not applied to them.
     */
    public void init(final String communityName, final String version, final Context pCtx, final SoftphoneSettings pParams) {

        init(false);

        // Passes this instance as both listeners, which wires engine callbacks to DoOnCallEvent
        // and DoOnHardwareEvent.
        if (fSoftphoneEngine == null) fSoftphoneEngine = new SoftphoneEngine(communityName, version, pCtx, this, this);

        // Load user application parameters
        if (this.fUserSettgingsBack != null) {
            // Settings stored by setUserSettings before the engine existed are replayed here.
            // Current engine values are read, the backup's tone and audio fields are laid over
            // them, and the result is pushed to the engine.
            final SoftphoneUserSettings vSettings = this.getUserSettings();
            this._UserSettingClone(this.fUserSettgingsBack, vSettings);
            this._UserSettingsToSoftphone(vSettings);
        }
        // The context is updated on every call, even when the engine already existed.
        fSoftphoneEngine.setContext(pCtx);

        // With null params only the engine and context are set up; no terminal is created or
        // changed.
        if (pParams != null) {
            fSoftphoneEngine.setVideoCapability(pParams.video);
            fSoftphoneEngine.setCanRouteToBluetooth(pParams.canRouteToBluetoothByDefault);
            fSoftphoneEngine.setBluetoochManageButton(!pParams.useCustomBluetoothButtonCLick);

            // custom codec list
            fSoftphoneEngine.setCustomCodecLst(pParams.listCodecs);

            // auto start video after hold
            fSoftphoneEngine.setAutoRestartVideoAfterHold(pParams.videoAutoRestartAfterHold);

            // SIP/TLS version
            switch (pParams.SIPTLS_MinVersionMode) {
                // Every branch, default included, passes the incoming mode through unchanged, so
                // unrecognised values reach the engine as they are.
                case SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_ALL:
                    fSoftphoneEngine.setSIPTLSMinVersionMode(SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_ALL);
                    break;
                case SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_V1_1:
                    fSoftphoneEngine.setSIPTLSMinVersionMode(SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_V1_1);
                    break;
                case SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_V1_2:
                    fSoftphoneEngine.setSIPTLSMinVersionMode(SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_V1_2);
                    break;
                case SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_V1_3:
                    fSoftphoneEngine.setSIPTLSMinVersionMode(SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_V1_3);
                    break;
                default:
                    fSoftphoneEngine.setSIPTLSMinVersionMode(pParams.SIPTLS_MinVersionMode);
                    break;
            }

            // standart call
            int vProxyPort = 0;
            // A proxy written as host:port is split at the first colon, so "host:5061" gives port
            // 5061 and host "host". The host part is written back into pParams, so reusing the
            // same settings object later yields port 0. A non-numeric part after the colon makes
            // Integer.valueOf throw NumberFormatException.
            if (pParams.proxyAddress != null && pParams.proxyAddress.indexOf(':') != -1) {
                vProxyPort = Integer.valueOf(pParams.proxyAddress.substring(pParams.proxyAddress.indexOf(':') + 1));
                pParams.proxyAddress = pParams.proxyAddress.substring(0, pParams.proxyAddress.indexOf(':'));
            }

            // Bits are set independently: SIPTLS adds 256 and SRTP adds 1, so both together give
            // 257.
            int vFlags = 0;
            if (pParams.SIPTLS) vFlags |= 256;
            if (pParams.SRTP) vFlags |= 1;

            // The standard terminal is created on the first init with non-null settings. Later
            // inits only change the credentials of the existing terminal.
            if (fTerminalStdID == 0) {
                fTerminalStdID = fSoftphoneEngine.createTerminal(pParams.community, pParams.registrarServer,
                        pParams.proxyAddress, vProxyPort, pParams.login, pParams.password, 60, vFlags, false);
            } else {
                fSoftphoneEngine.changeTerminalSettings(fTerminalStdID, pParams.login, pParams.password);
            }

            // E2EE call
            if (pParams.login_E2EE != null && pParams.login_E2EE.length() != 0) {

                // The E2EE terminal exists only when login_E2EE is non-empty. Its proxy is split
                // the same way, and the host is likewise written back to pParams.
                vProxyPort = 0;
                if (pParams.proxyAddress_E2EE != null && pParams.proxyAddress_E2EE.indexOf(':') != -1) {
                    vProxyPort = Integer.valueOf(pParams.proxyAddress_E2EE.substring(pParams.proxyAddress_E2EE.indexOf(':') + 1));
                    pParams.proxyAddress_E2EE = pParams.proxyAddress_E2EE.substring(0, pParams.proxyAddress_E2EE.indexOf(':'));
                }

                // Flags for the E2EE terminal depend only on SIPTLS_E2EE: 273 when it is set, else
                // 0.
                vFlags = (pParams.SIPTLS_E2EE ? 273 : 0);

                // Same create-once rule as the standard terminal, keyed on fTerminalE2EEID.
                if (fTerminalE2EEID == 0) {
                    fTerminalE2EEID = fSoftphoneEngine.createTerminal(pParams.community, pParams.registrarServer,
                            pParams.proxyAddress_E2EE, vProxyPort, pParams.login_E2EE, pParams.password_E2EE, 60, vFlags, false);
                } else {
                    fSoftphoneEngine.changeTerminalSettings(fTerminalE2EEID, pParams.login_E2EE, pParams.password_E2EE);
                }
            }
        }
    }

    /**
     * Copies the tone fields and audioFilterMode only. Video fields in pDest are left as they are,
     * so a backup restores no video settings.
     */
    private final void _UserSettingClone(final SoftphoneUserSettings pSrc, final SoftphoneUserSettings pDest) {
        // Tone settings
        pDest.toneDefaultCountry = pSrc.toneDefaultCountry;
        pDest.toneExtraToneEnable = pSrc.toneExtraToneEnable;
        pDest.toneCallWaitingBeepEnable = pSrc.toneCallWaitingBeepEnable;
        pDest.toneCallOnHoldBeepEnable = pSrc.toneCallOnHoldBeepEnable;
        pDest.toneCallWaitingVibratorEnable = pSrc.toneCallWaitingVibratorEnable;
        pDest.toneCallEndBeepEnable = pSrc.toneCallEndBeepEnable;
        // Audio settings
        pDest.audioFilterMode = pSrc.audioFilterMode;
    }

    /**
     * Returns false and applies nothing when pValue or the engine is null. setUserSettings uses
     * that result to decide whether to keep a backup instead.
     */
    private final boolean _UserSettingsToSoftphone(final SoftphoneUserSettings pValue) {
        boolean vResult = false;

        if (pValue != null && fSoftphoneEngine != null) {
            // Load user application parameters
            // Tone settings
            fSoftphoneEngine.setToneCountry(pValue.toneDefaultCountry);
            fSoftphoneEngine.setToneExtraEnabled(pValue.toneExtraToneEnable);
            fSoftphoneEngine.setToneCallWaitingBeepEnabled(pValue.toneCallWaitingBeepEnable);
            fSoftphoneEngine.setToneCallWaitingOnHoldBeepEnabled(pValue.toneCallOnHoldBeepEnable);
            fSoftphoneEngine.setToneCallWaitingVibratorEnabled(pValue.toneCallWaitingVibratorEnable);
            fSoftphoneEngine.setToneCallEndBeepEnabled(pValue.toneCallEndBeepEnable);
            // Audio settings
            switch (pValue.audioFilterMode) {
                case SoftphoneUserSettings.AUDIO_FILTER_MODE_NONE:
                    fSoftphoneEngine.setAudioFilterMode(SoftphoneUserSettings.AUDIO_FILTER_MODE_NONE);
                    break;
                case SoftphoneUserSettings.AUDIO_FILTER_MODE_ALWAYS:
                    fSoftphoneEngine.setAudioFilterMode(SoftphoneUserSettings.AUDIO_FILTER_MODE_ALWAYS);
                    break;
                // Any value other than NONE or ALWAYS, 7 for example, is applied as SPEAKER_ONLY.
                default:
                    fSoftphoneEngine.setAudioFilterMode(SoftphoneUserSettings.AUDIO_FILTER_MODE_SPEAKER_ONLY);
                    break;
            }
            // Video settings
            fSoftphoneEngine.setVideoEnable(pValue.videoEnable);
            fSoftphoneEngine.setVideoH264_Hardware(pValue.videoCodecH264Hardware);
            fSoftphoneEngine.setVideoSize(pValue.videoSize);
            fSoftphoneEngine.setVideoFPS(pValue.videoFPS);

            vResult = true;
        }
        return vResult;
    }

    /**
     * Fills pValue from the engine and returns true. Without an engine it leaves pValue untouched
     * and returns false.
     */
    private final boolean _UserSettingsFromSoftphone(final SoftphoneUserSettings pValue) {
        boolean vResult = false;
        if (pValue != null && fSoftphoneEngine != null) {
            // Tone settings
            pValue.toneDefaultCountry = fSoftphoneEngine.getToneCountry();
            pValue.toneExtraToneEnable = fSoftphoneEngine.getToneExtraEnabled();
            pValue.toneCallWaitingBeepEnable = fSoftphoneEngine.getToneCallWaitingBeepEnabled(true);
            pValue.toneCallOnHoldBeepEnable = fSoftphoneEngine.getToneCallWaitingOnHoldBeepEnabled(true);
            pValue.toneCallWaitingVibratorEnable = fSoftphoneEngine.getToneCallWaitingVibratorEnabled(true);
            pValue.toneCallEndBeepEnable = fSoftphoneEngine.getToneCallEndBeepEnabled(true);
            // Audio settings
            switch (fSoftphoneEngine.getAudioFilterMode()) {
                // An engine mode outside the three known constants leaves audioFilterMode as it
                // was, which after getUserSettings is SPEAKER_ONLY.
                case SoftphoneUserSettings.AUDIO_FILTER_MODE_NONE:
                    pValue.audioFilterMode = SoftphoneUserSettings.AUDIO_FILTER_MODE_NONE;
                    break;
                case SoftphoneUserSettings.AUDIO_FILTER_MODE_ALWAYS:
                    pValue.audioFilterMode = SoftphoneUserSettings.AUDIO_FILTER_MODE_ALWAYS;
                    break;
                case SoftphoneUserSettings.AUDIO_FILTER_MODE_SPEAKER_ONLY:
                    pValue.audioFilterMode = SoftphoneUserSettings.AUDIO_FILTER_MODE_SPEAKER_ONLY;
                    break;
            }
            // Video settings
            pValue.videoEnable = fSoftphoneEngine.getVideoEnable(true);
            pValue.videoCodecH264Hardware = fSoftphoneEngine.getVideoH264_Hardware();
            pValue.videoSize = fSoftphoneEngine.getVideoSize();
            pValue.videoFPS = fSoftphoneEngine.getVideoFPS();
            vResult = true;
        }
        return vResult;
    }

    /**
     * Get Softphone user parameters
     */
    public SoftphoneUserSettings getUserSettings() {
        // Starts from defaults, then overwrites them from the engine. Without an engine, the tone
        // and audio fields come from the backup if one exists, and the video fields keep the
        // defaults set here.
        SoftphoneUserSettings vResult = new SoftphoneUserSettings();
        // default value
        vResult.audioFilterMode = SoftphoneUserSettings.AUDIO_FILTER_MODE_SPEAKER_ONLY;
        vResult.videoEnable = true;
        vResult.videoCodecH264Hardware = false;

        if (!this._UserSettingsFromSoftphone(vResult) && this.fUserSettgingsBack != null) {
            // return last settings registered
            this._UserSettingClone(this.fUserSettgingsBack, vResult);
        }
        return vResult;
    }

    /**
     * Change Softphone user parameters
     */
    public void setUserSettings(final SoftphoneUserSettings pValue) {
        // When the engine cannot take the values yet, only the tone and audio fields are kept in a
        // lazily created backup, which init replays later. Once an engine exists, the backup is
        // not updated here.
        if (!this._UserSettingsToSoftphone(pValue)) {
            if (this.fUserSettgingsBack == null) this.fUserSettgingsBack = new SoftphoneUserSettings();
            this._UserSettingClone(pValue, this.fUserSettgingsBack);
        }
    }

    /**
     * Stops the E2EE terminal before the standard one, then clears the global mute so the next
     * call starts unmuted. Terminals and IDs are kept, so startRegister can connect them again.
     */
    public void stopAllConnection() {
        if (fSoftphoneEngine != null) {
            SoftphoneTerminal vTerminal = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);
            if (vTerminal != null) {
                vTerminal.stopCnx(true, false);
            }
            vTerminal = fSoftphoneEngine.getTerminalByID(fTerminalStdID);
            if (vTerminal != null) {
                vTerminal.stopCnx(true, false);
            }
            setSoftphoneMute(false);
        }
    }

    /**
     * Static teardown: stops and frees both terminals, resets their IDs, empties the listener
     * array, destroys the engine and drops the singleton. When there is no engine, only the
     * singleton reference is cleared. Afterwards getInstance builds a fresh instance with no
     * terminals and no listeners.
     */
    public static void destroy() {
        if (fSelf != null && fSoftphoneEngine != null) {
            SoftphoneTerminal vTerminal = fSoftphoneEngine.getTerminalByID(fSelf.fTerminalE2EEID);
            if (vTerminal != null) {
                vTerminal.stopCnx(true, false);
                vTerminal.Free();
            }

            vTerminal = fSoftphoneEngine.getTerminalByID(fSelf.fTerminalStdID);
            if (vTerminal != null) {
                vTerminal.stopCnx(true, false);
                vTerminal.Free();
            }

            fSelf.fTerminalStdID = 0;
            fSelf.fTerminalE2EEID = 0;

            if (fSelf.fsoftphoneEventLst != null) {
                for (int vIdx = 0; vIdx < fSelf.fsoftphoneEventLst.length; vIdx++) {
                    fSelf.fsoftphoneEventLst[vIdx] = null;
                }
                fSelf.fsoftphoneEventLst = null;
            }

            if (fSoftphoneEngine != null) {
                fSoftphoneEngine.destroy();
                fSoftphoneEngine = null;
            }
        }
        fSelf = null;
    }

    /**
     * True only when the E2EE terminal exists and reports connection parameters, so it is false
     * before init has created that terminal.
     */
    public boolean isReadyST4() {
        boolean vResult = false;
        if (fSoftphoneEngine != null && fTerminalE2EEID != 0) {
            SoftphoneTerminal vTerminal = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);
            vResult = (vTerminal != null && vTerminal.getHasCnxParam());
        }
        return vResult;
    }

    /**
     * Same check as isReadyST4, made against the standard terminal.
     */
    public boolean isReadyNoST4() {
        boolean vResult = false;
        if (fSoftphoneEngine != null && fTerminalStdID != 0) {
            SoftphoneTerminal vTerminal = fSoftphoneEngine.getTerminalByID(fTerminalStdID);
            vResult = (vTerminal != null && vTerminal.getHasCnxParam());
        }
        return vResult;
    }

    public void setEnableBluetoothButton(final boolean pValue) {
        if (fSoftphoneEngine != null) fSoftphoneEngine.setEnableBluetoothButton(pValue);
    }

    public boolean getEnableBluetoothButton() {
        return fSoftphoneEngine != null && fSoftphoneEngine.getEnableBluetoothButton();
    }

    /**
     * pEasyToEasy true selects the E2EE terminal and false the standard one, the same rule used by
     * stopRegister, isRegistered and canReceiveCall. Returns false when that terminal does not
     * exist, otherwise the result of startCnx.
     */
    public boolean startRegister(final boolean pEasyToEasy) {
        boolean vResult = false;
        if (fSoftphoneEngine != null) {
            SoftphoneTerminal vTermial = fSoftphoneEngine.getTerminalByID(pEasyToEasy ? fTerminalE2EEID : fTerminalStdID);
            if (vTermial != null) {
                vResult = vTermial.startCnx(true);
            }
        }
        return vResult;
    }

    public void stopRegister(final boolean pEasyToEasy) {
        if (fSoftphoneEngine != null) {
            SoftphoneTerminal vTermial = fSoftphoneEngine.getTerminalByID(pEasyToEasy ? fTerminalE2EEID : fTerminalStdID);
            if (vTermial != null) {
                vTermial.stopCnx(true, false);
            }
        }
    }

    public boolean isRegistered(final boolean pEasyToEasy) {
        boolean vResult = false;
        if (fSoftphoneEngine != null) {
            SoftphoneTerminal vTermial = fSoftphoneEngine.getTerminalByID(pEasyToEasy ? fTerminalE2EEID : fTerminalStdID);
            if (vTermial != null) {
                vResult = vTermial.isRegistered();
            }
        }
        return vResult;
    }

    /**
     * Reads the engine's video setting with false as argument, whereas _UserSettingsFromSoftphone
     * passes true.
     */
    public boolean isVideoEnable() {
        return (fSoftphoneEngine != null ? fSoftphoneEngine.getVideoEnable(false) : false);
    }

    public boolean canReceiveCall(final boolean pEasyToEasy) {
        if (fSoftphoneEngine != null) {
            SoftphoneTerminal vTermial = fSoftphoneEngine.getTerminalByID(pEasyToEasy ? fTerminalE2EEID : fTerminalStdID);
            if (vTermial != null) {
                return vTermial.canReceiveCall();
            }
        }
        return false;
    }

    /**
     * Builds one event per valid session without sending it, because no listener is passed. The
     * array starts at the engine's valid-call count, grows one slot at a time if there are more
     * valid sessions, and is trimmed to the events produced. Conversion still has its side
     * effects, such as muting a newly active call while the global mute is on.
     */
    public SoftphoneEvent[] refresh() {
        SoftphoneEvent[] vList = new SoftphoneEvent[getCallsCount()];
        if (fSoftphoneEngine != null) {
            int vIdx = 0;
            for (final AmSipCall vCall : fSoftphoneEngine.getCallLst()) {
                for (final AmSipCall.AmSipSession vSession : vCall.getSessions()) {
                    if (vSession != null && vSession.isValid()) {
                        // With a count of 2 and three valid sessions, the third session finds vIdx
                        // 2 equal to length 2, so the array grows to 3.
                        if (vIdx >= vList.length) {
                            SoftphoneEvent vNewList[] = new SoftphoneEvent[vList.length + 1];
                            System.arraycopy(vList, 0, vNewList, 0, vList.length);
                            vList = vNewList;
                        }
                        vList[vIdx] = onCallEventConvertAndSend(null, vCall.getTerminalOwner(), vCall, vSession, vSession.getSessionEvent());
                        // A session whose conversion gives null leaves vIdx unchanged, so the next
                        // event overwrites that slot and a trailing null is trimmed below.
                        if (vList[vIdx] != null) vIdx++;
                    }
                }
            }
            // Trims the array; with no events at all, an empty array is returned rather than one
            // full of nulls.
            if (vIdx != vList.length) {
                if (vIdx != 0) {
                    final SoftphoneEvent vNewList[] = new SoftphoneEvent[vIdx];
                    System.arraycopy(vList, 0, vNewList, 0, vIdx);
                    vList = vNewList;
                } else
                    vList = new SoftphoneEvent[0];
            }
        }
        return vList;
    }

    /**
     * Public adds never take over a null hole at index 0 and never displace the listener in slot
     * 0.
     */
    public void addListener(final ISoftphoneEvent pEvent) {
        addListener(pEvent, false);
    }

    /**
     * With pIsFisrtPosition and a different listener in slot 0, that listener is removed first so
     * its slot can be reused. If pEvent is already in slot 0, nothing is done and no state is
     * replayed.
     */
    private void addListener(final ISoftphoneEvent pEvent, final boolean pIsFisrtPosition) {
        boolean vContinueBool;
        if (pIsFisrtPosition && fsoftphoneEventLst != null && fsoftphoneEventLst.length > 0 && fsoftphoneEventLst[0] != null) {
            vContinueBool = true;
            if (fsoftphoneEventLst[0] != pEvent) {
                removeListener(fsoftphoneEventLst[0]);
                vContinueBool = true;
            } else {
                vContinueBool = false;
            }
        } else {
            vContinueBool = true;
        }

        if (vContinueBool) {
            if (fsoftphoneEventLst != null) {
                int vIdx = 0, vFreeIdx = -1;
                // Scans until pEvent is found, remembering the last null slot seen and skipping
                // index 0 unless this is a first-position add. For [A, null, B] plus C, the scan
                // reaches the end with vFreeIdx 1, so C lands in slot 1.
                while (vIdx < fsoftphoneEventLst.length && fsoftphoneEventLst[vIdx] != pEvent) {
                    if (fsoftphoneEventLst[vIdx] == null && (vIdx != 0 || pIsFisrtPosition))
                        vFreeIdx = vIdx;
                    vIdx++;
                }

                // Reaching the end means pEvent was not registered yet. A duplicate add stops
                // early and leaves both the array and the listener untouched, with no replay.
                if (vIdx == fsoftphoneEventLst.length) {

                    if (vFreeIdx == -1) {
                        // No hole was found, so the entries are copied into an array one longer,
                        // with pEvent at the new last index.
                        final ISoftphoneEvent vNewlst[] = new ISoftphoneEvent[fsoftphoneEventLst.length + 1];
                        vNewlst[vIdx] = pEvent;

                        while (vIdx != 0) {
                            vIdx--;
                            vNewlst[vIdx] = fsoftphoneEventLst[vIdx];
                        }
                        fsoftphoneEventLst = vNewlst;
                    } else
                        fsoftphoneEventLst[vFreeIdx] = pEvent;

                    // send first call event
                    refreshStatus(pEvent, 0);
                }
            } else {
                // No array exists yet, so a one-slot array is created holding only pEvent.
                fsoftphoneEventLst = new ISoftphoneEvent[1];
                fsoftphoneEventLst[0] = pEvent;
                // send first call event
                refreshStatus(pEvent, 0);
            }
        }
    }

    /**
     * Nulls the matching slot instead of shrinking the array, so the positions of other listeners
     * and a running dispatch index stay valid. An unknown listener is ignored.
     */
    public void removeListener(final ISoftphoneEvent pEvent) {
        if (fsoftphoneEventLst != null) {
            int vIdx = 0;
            while (vIdx < fsoftphoneEventLst.length && fsoftphoneEventLst[vIdx] != pEvent) vIdx++;
            if (vIdx < fsoftphoneEventLst.length) fsoftphoneEventLst[vIdx] = null;
        }
    }

    /**
     * Asks the call's first session to refer its peer, addressed through the owning terminal, to
     * the login of the other terminal. A call on the standard terminal goes to the E2EE login, and
     * any other call goes to the standard login. Calls without sessions are left alone.
     */
    public void switchCallE2EE(int pCallID) {
        final AmSipCall vLineCall = fSoftphoneEngine.getCallByID(pCallID);
        if (vLineCall != null) {
            String vRefer;
            if (vLineCall.getTerminalOwner().getID() == fTerminalStdID) {
                vRefer = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID).getLogin();
            } else {
                vRefer = fSoftphoneEngine.getTerminalByID(fTerminalStdID).getLogin();
            }
            if (vLineCall.getSessions().length > 0)
                vLineCall.getSessions()[0].wantReferTo(vLineCall.getTerminalOwner().BuildDestAdd(vLineCall.getSessions()[0].getPeerNumber()), vRefer);
        }
    }

    /**
     * Maps the terminal's connection error to the integer placed in softphoneConnectionError; for
     * example eError_Refused gives 3. A null terminal gives 0, like eError_No, and any unlisted
     * error value gives 4.
     */
    private int terminalConnexionErrorToErrorCode(SoftphoneTerminal pTerminal) {
        if (pTerminal != null)
            switch (pTerminal.getConnexionError()) {
                case eError_Internal:
                    return 5;
                case eError_LoginFail:
                    return 6;
                case eError_ServerNotFound:
                    return 2;
                case eError_End:
                    return 7;
                case eError_Params:
                    return 1;
                case eError_TimeOut:
                    return 8;
                case eError_Refused:
                    return 3;
                case eError_No:
                    return 0;
                case eError_BufferFull:
                    return 9;
                default:
                    return 4;
            }
        else
            return 0;
    }

    /**
     * Runs a pending REFER by placing a call to fReferURI on the E2EE terminal when that is the
     * refer destination, otherwise on the standard one. fInRefer is set meanwhile, so create and
     * initiated events get no 101 or 103 type. The new call is linked to the placeholder call,
     * which is then freed, and all refer state is cleared. Without a pending URI it only clears
     * fInRefer.
     */
    private final void ExecRefer() {
        if (fReferURI != null) {
            final AmSipCall vRefferedCall;
            fInRefer = true;
            final int vID = callPlace(fReferURI, (fReferTermID == fTerminalE2EEID));
            // An ID of 0 means no call was placed. The placeholder is still freed and the refer
            // state cleared.
            if (vID != 0) {
                vRefferedCall = fSoftphoneEngine.getCallByID(vID);
                if (vRefferedCall != null) {
                    vRefferedCall.setOverrideCall(fReferCall);
                }
            }
            fReferURI = null;
            fReferCall.Free();
            fReferCall = null;
            fReferTermID = 0;
        }
        fInRefer = false;
    }

    /**
     * Appends the action codes allowed in the given session state. Held and Active both add 406
     * and 407, plus 408 only when the terminal's active call count is not 1. A muted session gets
     * the actions of the state it had before muting. The check on the previous state keeps that
     * recursion to one level, and other states add nothing.
     */
    private final void addAudioActionEvent(final SoftphoneEvent pEventObj, final SoftphoneTerminal pTerminals, final AmSipCall pCall,
                                           final AmSipCall.AmSipSession pSession, final AmSipCall.sSessionEvent pSessionEvent) {
        if (pEventObj != null) {
            switch (pSessionEvent) {
                case eSession_Held:
                    pEventObj.actionsAvailable.add(Integer.valueOf(405));
                    pEventObj.actionsAvailable.add(Integer.valueOf(406));
                    if (pTerminals.getNbActiveCalls() != 1)
                        pEventObj.actionsAvailable.add(Integer.valueOf(408));
                    pEventObj.actionsAvailable.add(Integer.valueOf(407));
                    break;
                case eSession_Active:
                    pEventObj.actionsAvailable.add(Integer.valueOf(404));
                    pEventObj.actionsAvailable.add(Integer.valueOf(406));
                    if (pTerminals.getNbActiveCalls() != 1)
                        pEventObj.actionsAvailable.add(Integer.valueOf(408));
                    pEventObj.actionsAvailable.add(Integer.valueOf(407));
                    break;
                case eSession_Ringing:
                    pEventObj.actionsAvailable.add(Integer.valueOf(402));
                    pEventObj.actionsAvailable.add(Integer.valueOf(406));
                    break;
                case eSession_Mute:
                    if (pSession != null && pSession.getSessionEventPrev() != AmSipCall.sSessionEvent.eSession_Mute)
                        addAudioActionEvent(pEventObj, pTerminals, pCall, pSession, pSession.getSessionEventPrev());
                    break;
            }
        }
    }

    /**
     * Converts one engine notification into a SoftphoneEvent and, when pLinkTo is non-null, sends
     * it there. An event is built only when a session is given or the call ID is 0, which marks a
     * terminal-level notice. The switch sets typeEvent; a type left at 0 stops delivery and makes
     * the method return null. Several cases also change shared state: mute, the refer fields and
     * other terminals' connections.
     */
    private final SoftphoneEvent onCallEventConvertAndSend(final ISoftphoneEvent pLinkTo, final SoftphoneTerminal pTerminals, final AmSipCall pCall, final AmSipCall.AmSipSession pSession, final AmSipCall.sSessionEvent pSessionEvent) {
        SoftphoneEvent vEventObj = null;
        final int
                vCallID = (pCall != null ? pCall.getCallId() : 0);

        if (pSession != null || vCallID == 0) {
            vEventObj = new SoftphoneEvent();

            vEventObj.callID = vCallID;
            vEventObj.istraLinkCallID = (pSession != null ? pSession.getCallLineID() : "");
            vEventObj.sipCode = (pSession != null ? pSession.getLastErrorCode() : pTerminals.getLastErrorCode());
            // The engine's 0 becomes Integer.MIN_VALUE, the same value the constructor uses for no
            // code.
            if (vEventObj.sipCode == 0) vEventObj.sipCode = Integer.MIN_VALUE;

            vEventObj.sipReason = (pSession != null ? pSession.getLastErrorStr(false) : pTerminals.getLastErrorStr(false));
            vEventObj.remoteNumber = (pSession != null ? pSession.getPeerNumber() : "");
            vEventObj.remoteDisplay = (pSession != null ? pSession.getPeerName() : "");
            vEventObj.isSIPTLSandSRTP = (pCall != null ? pCall.isSecure() : pTerminals.isSecureTLSSRTP());
            vEventObj.isInE2EEMode = (pTerminals.getID() == fTerminalE2EEID);
            vEventObj.isInCommingCall = (pCall != null && (pCall.isInCommingCall()));
            vEventObj.isVideo = (pSession != null ? pSession.getInVideo() : false);
            // E2EE counts as requested when the call sits on the E2EE terminal or its public ID
            // differs from its internal ID. Events without a call are never marked.
            if (pCall != null) vEventObj.isE2EERequested = (pTerminals.getID() == fTerminalE2EEID || pCall.getCallId() != pCall.getInternalCallID());
            else vEventObj.isE2EERequested = false;
            vEventObj.softphoneConnectionError = terminalConnexionErrorToErrorCode(pTerminals);

            // Session events not listed below keep typeEvent 0 and are dropped.
            switch (pSessionEvent) {
                case eSession_Alerting:
                    vEventObj.typeEvent = 105;
                    break;
                case eSession_NetworkQualityChange:
                    vEventObj.typeEvent = 121;
                    break;
                case eSession_VideoStart:
                    vEventObj.typeEvent = 130;
                    if (pSession != null) addAudioActionEvent(vEventObj, pTerminals, pCall, pSession, pSession.getSessionEvent());
                    // Video start offers 500 only when video is enabled in the engine settings.
                    if (isVideoEnable())
                        vEventObj.actionsAvailable.add(Integer.valueOf(500));
                    break;
                case eSession_VideoRun:
                    vEventObj.typeEvent = 131;
                    if (pSession != null) addAudioActionEvent(vEventObj, pTerminals, pCall, pSession, pSession.getSessionEvent());
                    vEventObj.actionsAvailable.add(Integer.valueOf(502));
                    break;
                case eSession_VideoStop:
                    if (pSession != null) addAudioActionEvent(vEventObj, pTerminals, pCall, pSession, pSession.getSessionEvent());
                    vEventObj.typeEvent = 132;
                    break;
                case eSession_Create:
                    // Type 101 is withheld while a refer is running, and for calls whose public ID
                    // differs from the internal one.
                    if (!fInRefer && pCall != null) {
                        if (pCall.getInternalCallID() == pCall.getCallId()) vEventObj.typeEvent = 101;
                    }
                    break;
                case eSession_Mute:
                    vEventObj.typeEvent = 301;
                    addAudioActionEvent(vEventObj, pTerminals, pCall, pSession, pSessionEvent);
                    if (isVideoEnable())
                        if (pSession.getInVideo()) vEventObj.actionsAvailable.add(Integer.valueOf(502));
                        else vEventObj.actionsAvailable.add(Integer.valueOf(501));
                    break;
                case eSession_Active:
                    // A call that becomes active while the global mute is on is muted too, keeping
                    // every call in line with getSoftphoneMute.
                    if (getSoftphoneMute() && pCall != null) pCall.mute(getSoftphoneMute());
                    addAudioActionEvent(vEventObj, pTerminals, pCall, pSession, pSessionEvent);
                    // 302 when the session's previous state was Mute; any other previous state
                    // gives 110.
                    if (pSession.getSessionEventPrev() == AmSipCall.sSessionEvent.eSession_Mute)
                        vEventObj.typeEvent = 302;
                    else
                        vEventObj.typeEvent = 110;
                    if (isVideoEnable())
                        if (pSession.getInVideo()) vEventObj.actionsAvailable.add(Integer.valueOf(502));
                        else vEventObj.actionsAvailable.add(Integer.valueOf(501));
                    break;
                case eSession_Ringing:
                    vEventObj.typeEvent = 104;
                    addAudioActionEvent(vEventObj, pTerminals, pCall, pSession, pSessionEvent);
                    break;
                case eSession_Held:
                    vEventObj.typeEvent = 111;
                    addAudioActionEvent(vEventObj, pTerminals, pCall, pSession, pSessionEvent);
                    break;
                case eSession_Destroy:
                    // Only calls with a non-zero ID produce 102, and that also ends any refer in
                    // progress.
                    if (pCall != null && pCall.getCallId() != 0) {
                        vEventObj.typeEvent = 102;
                        fInRefer = false;
                    }
                    // The global mute is released once no active call is left, so the next call
                    // starts unmuted.
                    if (getSoftphoneMute() && !hasActiveCall())setSoftphoneMute(false);
                    break;
                case eSession_RequestDoREFER:
                    // typeEvent stays 0 here, so the refer request itself is never delivered to
                    // listeners. The destination terminal is looked up by the login the peer asked
                    // for; if none matches, nothing is stored and the session's refer URI is kept.
                    final SoftphoneTerminal vDestinationTerminal = fSoftphoneEngine.getTerminalByLogin(pSession.getReferTerminalDst());
                    if (vDestinationTerminal != null) {
                        fInRefer = true;
                        fReferURI = pSession.getReferURI();
                        fReferTermID = vDestinationTerminal.getID();
                        // Placeholder call on the original call's terminal, overriding the
                        // original call; ExecRefer later makes the new outgoing call override this
                        // placeholder.
                        fReferCall = new AmSipCall(pCall.getTerminalOwner(), 0, 0, 0, false, false, "", "", false);
                        fReferCall.setOverrideCall(pCall);

                        // the refer runs once the destination terminal is logged in
                        if (vDestinationTerminal.isRegistered()) ExecRefer();
                        else vDestinationTerminal.startCnx(true);
                        // The URI is cleared from the session whether the refer ran at once or
                        // waits for the destination's login.
                        pSession.clearReferURI();
                    }
                    break;
                case eSession_Initiated:
                    if (pCall != null) {
                        // Outside a refer, a new call gets 103. During a refer no type is set, and
                        // the terminal not carrying the new call is disconnected with
                        // stopCnx(false, false) if it is registered.
                        if (!fInRefer) vEventObj.typeEvent = 103;
                        if (fInRefer) {
                            if (pTerminals.getID() == fTerminalE2EEID) {
                                if (fSoftphoneEngine.getTerminalByID(fTerminalStdID) != null && fSoftphoneEngine.getTerminalByID(fTerminalStdID).isRegistered())
                                    fSoftphoneEngine.getTerminalByID(fTerminalStdID).stopCnx(false, false);
                            } else if (pTerminals.getID() == fTerminalStdID) {
                                if (fSoftphoneEngine.getTerminalByID(fTerminalE2EEID) != null && fSoftphoneEngine.getTerminalByID(fTerminalE2EEID).isRegistered())
                                    fSoftphoneEngine.getTerminalByID(fTerminalE2EEID).stopCnx(false, false);
                            }
                        }
                    } else vEventObj.typeEvent = 4;
                    break;
                case eSession_LogIn:
                    // Login counts only for terminals that can receive calls. A pending refer
                    // aimed at this terminal runs here, which is how a refer that waited for
                    // registration resumes.
                    if (pTerminals.canReceiveCall()) {
                        vEventObj.typeEvent = 1;
                        if (fReferTermID == pTerminals.getID()) ExecRefer();
                    }
                    break;
                case eSession_LogOut:
                    // 2 for a logout without a recorded connection error, 99 when the terminal
                    // reports one.
                    if (pTerminals.canReceiveCall()) {
                        if (pTerminals.getConnexionError() == SoftphoneTerminal.sNoaNetError.eError_No)
                            vEventObj.typeEvent = 2;
                        else vEventObj.typeEvent = 99;
                    }
                    break;
                case eSession_LoginNot:
                    // 99 is also given to a terminal whose register ID is 0, even if it cannot
                    // receive calls.
                    if (pTerminals.canReceiveCall() || pTerminals.getRegisterID() == 0)
                        vEventObj.typeEvent = 99;
                    break;
                case eSession_Error:
                    vEventObj.typeEvent = 199;
                    break;
            }

            // Completes the action list. Type 4 gets no actions. Terminal-level events get 401
            // while the terminal is not stopped. Call events get 405 when the session is held
            // (except on destroy), and always 403.
            if (vEventObj.typeEvent != 0) {
                // Action addition
                if (vEventObj.typeEvent != 4) {
                    if (vCallID == 0) {
                        // start call action
                        if (pCall == null && fSoftphoneEngine != null && pTerminals.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop)
                            vEventObj.actionsAvailable.add(Integer.valueOf(401));
                    } else {
                        if (pSessionEvent != AmSipCall.sSessionEvent.eSession_Destroy) {
                            if (pSession.getHeld()) vEventObj.actionsAvailable.add(Integer.valueOf(405));
                        }
                        vEventObj.actionsAvailable.add(Integer.valueOf(403));
                    }
                }
                if (pLinkTo != null)
                    pLinkTo.doOnSoftphoneEvent(vEventObj);
            }
        }

        return (vEventObj != null && vEventObj.typeEvent != 0 ? vEventObj : null);
    }

    /**
     * Broadcasts when pLinkTo is null, otherwise sends only to that listener. The array field is
     * re-read on every pass, so listeners appended to a new array during dispatch are reached in
     * the same broadcast.
     */
    private final void sendEvent(final SoftphoneTerminal pTerminals, final AmSipCall pCall, final AmSipCall.AmSipSession pSession, final AmSipCall.sSessionEvent pSessionEvent, final ISoftphoneEvent pLinkTo) {
        if (pLinkTo == null) {
            if (fsoftphoneEventLst != null) {
                ISoftphoneEvent vEvent;
                for (int vIdxsendEvent = 0; vIdxsendEvent < fsoftphoneEventLst.length; vIdxsendEvent++) {
                    vEvent = fsoftphoneEventLst[vIdxsendEvent];
                    if (vEvent != null) {
                        onCallEventConvertAndSend(vEvent, pTerminals, pCall, pSession, pSessionEvent);
                        // a refer request is converted only once
                        if (pSessionEvent == AmSipCall.sSessionEvent.eSession_RequestDoREFER) break;
                        // slot changed while dispatching: process it again
                        if (fsoftphoneEventLst[vIdxsendEvent] != vEvent) vIdxsendEvent--;
                    }
                }
            }
        } else onCallEventConvertAndSend(pLinkTo, pTerminals, pCall, pSession, pSessionEvent);
    }

    /**
     * Builds a state event for a system property and sends it to pLinkTo, which must be non-null.
     * eNil reports the speaker state just like eSpeakerMode, which is how refreshStatus ends.
     * Bluetooth stream and network properties report their current state, a Bluetooth button click
     * always gives 310, and any other property gives nothing.
     */
    private final void onSytemEventConvertAndSend(final ISoftphoneEvent pLinkTo, final SoftphoneTerminal.sSystemProperties pProperty) {
        SoftphoneEvent vEventObj = null;
        switch (pProperty) {
            case eNil:
            case eSpeakerMode:
                vEventObj = new SoftphoneEvent();
                vEventObj.callID = 0;
                if (fSoftphoneEngine.getSpeakerEnabled())
                    vEventObj.typeEvent = 306;
                else
                    vEventObj.typeEvent = 307;
                pLinkTo.doOnSoftphoneEvent(vEventObj);
                break;
            case eBluetoothStream:
                vEventObj = new SoftphoneEvent();
                vEventObj.callID = 0;
                if (fSoftphoneEngine.getInBluetoothStream())
                    vEventObj.typeEvent = 308;
                else
                    vEventObj.typeEvent = 309;
                pLinkTo.doOnSoftphoneEvent(vEventObj);
                break;
            case eBluetoothButtonClick:
                vEventObj = new SoftphoneEvent();
                vEventObj.callID = 0;
                vEventObj.typeEvent = 310;
                pLinkTo.doOnSoftphoneEvent(vEventObj);
                break;
            case eNetworkEvent:
                vEventObj = new SoftphoneEvent();
                vEventObj.callID = 0;
                if (fSoftphoneEngine.getInWaitingNetwork())
                    vEventObj.typeEvent = 359;
                else
                    vEventObj.typeEvent = 350;
                pLinkTo.doOnSoftphoneEvent(vEventObj);
                break;
        }
    }

    /**
     * Same broadcast rules as sendEvent, without the early exit used for refer requests.
     */
    private final void sendEventSystem(final SoftphoneTerminal.sSystemProperties pProperty, final ISoftphoneEvent pLinkTo) {
        if (pLinkTo == null) {
            if (fsoftphoneEventLst != null) {
                ISoftphoneEvent vEvent;
                for (int vIdxsendEvent = 0; vIdxsendEvent < fsoftphoneEventLst.length; vIdxsendEvent++) {
                    vEvent = fsoftphoneEventLst[vIdxsendEvent];
                    if (vEvent != null) {
                        onSytemEventConvertAndSend(vEvent, pProperty);
                        // slot changed while dispatching: process it again
                        if (fsoftphoneEventLst[vIdxsendEvent] != vEvent) vIdxsendEvent--;
                    }
                }
            }
        } else onSytemEventConvertAndSend(pLinkTo, pProperty);
    }

    public boolean hasActiveCall() {
        if (fSoftphoneEngine != null) {
            return (fSoftphoneEngine.hasActiveCall());
        }
        return false;
    }

    /**
     * True when the E2EE terminal exists and has at least one valid call.
     */
    public boolean hasCallsOnE2EETerminal() {
        return (fSoftphoneEngine != null && fSoftphoneEngine.getTerminalByID(fTerminalE2EEID) != null && fSoftphoneEngine.getTerminalByID(fTerminalE2EEID).getNbValidCall() != 0);
    }

    /**
     * A null call counts as requested, so the public overload returns true for unknown call IDs.
     */
    private boolean callIsE2EEModeRequested(final AmSipCall pCall) {
        return (pCall == null || pCall.getTerminalOwner().getID() == fTerminalE2EEID || pCall.getCallId() != pCall.getInternalCallID());
    }

    /**
     * Returns at the first E2EE-requested call found. The E2EE terminal's calls are checked before
     * the standard terminal's; the result is false without an engine.
     */
    public boolean hasCallsE2EERequested() {
        boolean vResult = false;
        if (fSoftphoneEngine != null) {
            int vIdx;
            SoftphoneTerminal vTerminal;
            vIdx = 0;
            vTerminal = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);
            if (vTerminal != null) {
                while (vIdx < vTerminal.size() && !vResult) {
                    vResult = (callIsE2EEModeRequested(vTerminal.get(vIdx)));
                    vIdx++;
                }
            }

            if (!vResult) {
                vIdx = 0;
                vTerminal = fSoftphoneEngine.getTerminalByID(fTerminalStdID);
                if (vTerminal != null) {
                    while (vIdx < vTerminal.size() && !vResult) {
                        vResult = (callIsE2EEModeRequested(vTerminal.get(vIdx)));
                        vIdx++;
                    }
                }
            }
        }
        return vResult;
    }

    /**
     * The mute state lives in the static AudioInput.muted, not in this instance. It survives
     * destroy and is reset only by the constructor or setSoftphoneMute.
     */
    public boolean getSoftphoneMute() {
        return AudioInput.muted;
    }

    /**
     * Acts only on a change. The flag is updated even without an engine, then pushed to each
     * terminal that exists.
     */
    public void setSoftphoneMute(final boolean pValue) {
        if (AudioInput.muted != pValue) {
            AudioInput.muted = pValue;
            if (fSoftphoneEngine != null) {
                SoftphoneTerminal vTerminal = fSoftphoneEngine.getTerminalByID(fTerminalStdID);
                if (vTerminal != null) {
                    vTerminal.setMute(pValue);
                }
                vTerminal = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);
                if (vTerminal != null) {
                    vTerminal.setMute(pValue);
                }
            }
        }
    }

    public void setSpeakerEnabled(final boolean pValue) {
        if (fSoftphoneEngine != null)
            fSoftphoneEngine.setSpeakerEnabled(pValue);
    }

    public boolean getSpeakerEnabled() {
        if (fSoftphoneEngine != null)
            return fSoftphoneEngine.getSpeakerEnabled();
        else
            return false;
    }

    /**
     * Flips the engine's current speaker state.
     */
    public void switchLoudspeaker() {
        fSoftphoneEngine.setSpeakerEnabled(!fSoftphoneEngine.getSpeakerEnabled());
    }

    public void setCanRouteToBluetooth(final boolean pValue) {
        if (fSoftphoneEngine != null) fSoftphoneEngine.setCanRouteToBluetooth(pValue);
    }

    /**
     * Falls back to the static default when no engine exists.
     */
    public final boolean getCanRouteToBluetooth() {
        return (fSoftphoneEngine != null ? fSoftphoneEngine.getCanRouteToBluetooth() : sCanRouteToBluetoothByDefault);
    }

    public final boolean isInBluetooth() {
        return (fSoftphoneEngine != null ? fSoftphoneEngine.isInBluetooth() : false);
    }

    public void ringerMute() {
        if (fSoftphoneEngine != null) fSoftphoneEngine.muteRinger();
    }

    /**
     * Valid call count from the engine, which also sizes the initial array in refresh.
     */
    public int getCallsCount() {
        return (fSoftphoneEngine != null) ? fSoftphoneEngine.getNbValidCall() : 0;
    }

    /**
     * Returns the engine's call ID, or 0 without an engine. pIsE2EE picks the terminal the same
     * way pEasyToEasy does; ExecRefer relies on the returned ID to link the new call.
     */
    public int callPlace(final String pDest, final boolean pIsE2EE) {
        return (fSoftphoneEngine != null ? fSoftphoneEngine.placeCall(pDest, pIsE2EE ? fTerminalE2EEID : fTerminalStdID) : 0);
    }

    public int callPlaceWithVideo(final String pDest, final boolean pIsE2EE) {
        return (fSoftphoneEngine != null ? fSoftphoneEngine.placeCallWithVideo(pDest, pIsE2EE ? fTerminalE2EEID : fTerminalStdID) : 0);
    }

    public void callAnswer(final int pCallID) {
        if (fSoftphoneEngine != null) fSoftphoneEngine.answer(pCallID, false);
    }

    public void callAnswerWithVideo(final int pCallID) {
        if (fSoftphoneEngine != null) fSoftphoneEngine.answer(pCallID, true);
    }

    public boolean callDrop(final int pCallID) {
        return (fSoftphoneEngine != null ? fSoftphoneEngine.dropCall(pCallID) : false);
    }

    public void callHold(final int pCallID) {
        if (fSoftphoneEngine != null) fSoftphoneEngine.holdCall(pCallID, true);
    }

    public void callUnhold(final int pCallID) {
        if (fSoftphoneEngine != null) fSoftphoneEngine.holdCall(pCallID, false);
    }

    public void callSendDTMF(final int pCallID, final String pValue) {
        if (fSoftphoneEngine != null) fSoftphoneEngine.sendDTMF(pCallID, pValue, true);
    }

    public void callVideoHoldUnhold(final int pCallID, final boolean pValue) {
    }

    public void callVideoStart(final int pCallID) {
        if (fSoftphoneEngine != null) fSoftphoneEngine.startVideo(pCallID);
    }

    public void callVideoStop(final int pCallID) {
        if (fSoftphoneEngine != null) fSoftphoneEngine.stopVideo(pCallID);
    }

    public void callRedirect(final int pCallID, final String pDest) {
        if (fSoftphoneEngine != null) fSoftphoneEngine.redirectCall(pCallID, pDest);
    }

    public void callTransfer(final int pCallID, final int pCallID1) {
        if (fSoftphoneEngine != null) fSoftphoneEngine.transfertCall(pCallID, pCallID1);
    }

    public String callRemotesDisplayName(final int pCallID) {
        final AmSipCall vCall = getAmSipCall(pCallID);
        return (vCall != null ? vCall.getPeersName() : "");
    }

    /**
     * For unknown calls, muted, secure and E2EE mode report true, while held, incoming and ringing
     * report false.
     */
    public boolean callIsMuted(final int pCallID) {
        final AmSipCall vCall = getAmSipCall(pCallID);
        return (vCall != null ? vCall.getMute() : true);
    }

    public boolean callIsHeld(final int pCallID) {
        final AmSipCall vCall = getAmSipCall(pCallID);
        return (vCall != null ? vCall.getHold() : false);
    }

    public boolean callIsIncoming(final int pCallID) {
        final AmSipCall vCall = getAmSipCall(pCallID);
        return (vCall != null ? vCall.isInCommingCall() : false);
    }

    public boolean callIsSecure(final int pCallID) {
        final AmSipCall vCall = getAmSipCall(pCallID);
        return (vCall != null ? vCall.isSecure() : true);
    }

    /**
     * E2EE mode means a secure call owned by the E2EE terminal.
     */
    public boolean callIsInE2EEMode(final int pCallID) {
        final AmSipCall vCall = getAmSipCall(pCallID);
        return (vCall == null || (vCall.isSecure() && vCall.getTerminalOwner().getID() == fTerminalE2EEID));
    }

    public boolean callIsE2EEModeRequested(final int pCallID) {
        return (callIsE2EEModeRequested(getAmSipCall(pCallID)));
    }

    public boolean callIsRinging(final int pCallID) {
        final AmSipCall vCall = getAmSipCall(pCallID);
        return (vCall != null ? vCall.getWaitAnswer() : false);
    }

    /**
     * Reads the first raw session's quality word. When bit 0x10000000 marks the direction as
     * valid, bit 0x08000000 adds 2 and bit 0x04000000 adds 4. So 0x1C000000 gives 6, while
     * 0x0C000000 gives 0 because the valid bit is clear.
     */
    public int getCallQualityReportDirection(final int pCallID) {
        int vResult = 0;
        if (fSoftphoneEngine != null && fSoftphoneEngine.getCallByID(pCallID) != null) {
            int vQuality = fSoftphoneEngine.getCallByID(pCallID).getSessionsRAW().get(0).getQuality();
            if ((vQuality & 0x10000000) != 0) // validate direction
            {
                if ((vQuality & 0x08000000) != 0) vResult |= 2;
                if ((vQuality & 0x04000000) != 0) vResult |= 4;
            }
        }
        return vResult;
    }

    /**
     * Maps the low byte of the first session's quality: 1 gives 128, 2 to 4 give 1 to 3, anything
     * else gives 0. For example 0x1C000003 masks to 3 and returns 2.
     */
    public int getCallQualityReport(final int pCallID) {
        int vResult = 0;
        if (fSoftphoneEngine != null && fSoftphoneEngine.getCallByID(pCallID) != null) {
            int vQuality = fSoftphoneEngine.getCallByID(pCallID).getSessionsRAW().get(0).getQuality() & 0xff;
            if (vQuality == 1) vResult = 128;
            else if (vQuality == 2) vResult = 1;
            else if (vQuality == 3) vResult = 2;
            else if (vQuality == 4) vResult = 3;
        }
        return vResult;
    }

    /**
     * Reports the RTCP flag of the call's first raw session; false without an engine or call.
     */
    public boolean isCallQualityReportByRTCP(final int pCallID) {
        boolean vResult = false;
        if (fSoftphoneEngine != null && fSoftphoneEngine.getCallByID(pCallID) != null)
            vResult = fSoftphoneEngine.getCallByID(pCallID).getSessionsRAW().get(0).HaveRTCP();

        return vResult;
    }

    /**
     * Duration and start time come from the first raw session. With no engine, call or session the
     * results are 0, and "0" for the string form.
     */
    public int callGetDuration(final int pCallID) {
        int vResult = 0;
        if (fSoftphoneEngine != null) {
            final AmSipCall vCall = fSoftphoneEngine.getCallByID(pCallID);
            if (vCall != null && vCall.getSessionsRAW() != null && vCall.getSessionsRAW().size() != 0) {
                vResult = vCall.getSessionsRAW().get(0).getDuration();
            }
        }
        return vResult;
    }

    public String callGetDurationStr(final int pCallID) {
        String vResult = "0";
        if (fSoftphoneEngine != null) {
            final AmSipCall vCall = fSoftphoneEngine.getCallByID(pCallID);
            if (vCall != null && vCall.getSessionsRAW() != null && vCall.getSessionsRAW().size() != 0) {
                vResult = vCall.getSessionsRAW().get(0).getDurationStr();
            }
        }
        return vResult;
    }

    public long callGetStartTime(final int pCallID) {
        long vResult = 0;
        if (fSoftphoneEngine != null) {
            final AmSipCall vCall = fSoftphoneEngine.getCallByID(pCallID);
            if (vCall != null && vCall.getSessionsRAW() != null && vCall.getSessionsRAW().size() != 0) {
                vResult = vCall.getSessionsRAW().get(0).getStartTime();
            }
        }
        return vResult;
    }

    // VIDEO

    private SoftphoneCamera fSoftphoneCamera = null;
    /**
     * Remote display kept so videoSuspend can pause it; cleared by videoDestroy.
     */
    private GLSVVideoDisplay fRemoteSurface = null;
    /**
     * Remembered so the getters can answer while no camera wrapper exists.
     */
    private boolean fUseFrontFacingCmera, fVideoPrivacyMode;
    /**
     * Alternative to the camera wrapper. videoStart creates it when no local preview was bound,
     * videoAdvSendImageFromReader feeds it, and it is destroyed together with the engine's video
     * thread.
     */
    private SoftphoneVideoImageSender fSoftphoneVideoImageSender;


    /**
     * Resets privacy mode, then binds a camera wrapper only when a local preview is given; without
     * an engine nothing is bound. Passing a null pLocal leads videoStart to use the external image
     * path instead.
     */
    public void videoCreate(final VideoCamera2Preview pLocal, final GLSVVideoDisplay pRemote,  final Activity pContext) {

        fVideoPrivacyMode = false;
        if (fSoftphoneEngine != null) {
            if (pLocal != null) {
                // bind local preview
                fSoftphoneCamera = new SoftphoneCamera(fSoftphoneEngine, pContext);
                fSoftphoneCamera.onViewCreated(pLocal);
                fVideoPrivacyMode = fSoftphoneCamera.getPrivacyMode();

            }
            fRemoteSurface = pRemote;
        }
    }

    /**
     * With a camera wrapper the camera resumes. Otherwise a new image sender is built on the
     * engine's video thread handler and internal video port, which needs an engine to exist.
     */
    public void videoStart(final boolean pUseFrontFacingCmera) {
        // start video
        fUseFrontFacingCmera = pUseFrontFacingCmera;
        if (fSoftphoneCamera != null) {
            fSoftphoneCamera.onResume(pUseFrontFacingCmera);
        } else {
            fSoftphoneVideoImageSender = new SoftphoneVideoImageSender(fSoftphoneEngine.getVideoThreadHandler(true), fSoftphoneEngine.getInternalVideoPort());
         }
    }

    /**
     * Pauses the camera, destroys the image sender, stops the engine's video thread, then pauses
     * the remote display; each step runs only for what exists.
     */
    public void videoSuspend() {
        if (fSoftphoneCamera != null) fSoftphoneCamera.onPause();
        if (fSoftphoneVideoImageSender != null) {
            fSoftphoneVideoImageSender.destroy();
            fSoftphoneVideoImageSender = null;
            if (fSoftphoneEngine != null) fSoftphoneEngine.stopVideoThread();
        }
        if (fRemoteSurface != null) fRemoteSurface.onPauseVideoDisplay();
    }

    public void videoConfigurationChanged() {
        if (fSoftphoneCamera != null) fSoftphoneCamera.onConfigurationChanged();
    }

    /**
     * Same teardown as videoSuspend except the remote display keeps running, then restarts with
     * the chosen camera.
     */
    public void videoSwitchCameraTo(final boolean pUseFrontFacingCmera) {
        if (fSoftphoneCamera != null) fSoftphoneCamera.onPause();
        if (fSoftphoneVideoImageSender != null) {
            fSoftphoneVideoImageSender.destroy();
            fSoftphoneVideoImageSender = null;
            if (fSoftphoneEngine != null) fSoftphoneEngine.stopVideoThread();
        }
        videoStart(pUseFrontFacingCmera);
    }

    /**
     * The flag is kept here as well, because the image sender path reads fVideoPrivacyMode on
     * every frame.
     */
    public void videoMuteSendVideo(final boolean pMute) {
        fVideoPrivacyMode = pMute;
        if (fSoftphoneCamera != null) {
            fSoftphoneCamera.setPrivacyMode(pMute);
        }
    }

    public boolean getVideoMuted() {
        return (fSoftphoneCamera != null ? fSoftphoneCamera.getPrivacyMode() : fVideoPrivacyMode);
    }

    public boolean getVideoUseFrontFacingCamera() {
        return (fSoftphoneCamera != null ? fSoftphoneCamera.getUseFrontFacingCamera() : fUseFrontFacingCmera);
    }

    /**
     * Sets size and FPS in the engine, then restarts the camera so they take effect. The restart
     * happens only when a camera wrapper exists and the engine already has a video thread handler.
     */
    public void videoChangeQuality(final int pQuality, final int pFPS) {
        if (fSoftphoneEngine != null) {
            fSoftphoneEngine.setVideoSize(pQuality);
            fSoftphoneEngine.setVideoFPS(pFPS);
        }
        if (fSoftphoneCamera != null && fSoftphoneEngine.getVideoThreadHandler(false) != null)
            videoSwitchCameraTo(getVideoUseFrontFacingCamera());
    }

    public static int videoAdvPixelFormat() {
        return SoftphoneVideoImageSender.sVideoPixelFormat;
    }

    /**
     * Takes the newest frame; a null image or an IllegalStateException from the reader returns
     * without sending. The image is closed here when no sender exists or sendImage returns false;
     * when sendImage returns true it is not closed here.
     */
    public void videoAdvSendImageFromReader(final ImageReader pCamera2Reader, final int pRotationDegrees) {
        Image vCameraImg = null;

        try {
            if ((vCameraImg = pCamera2Reader.acquireLatestImage()) == null) {
                return;
            }
        } catch (final IllegalStateException vError) {
            return;
        }
        if (fSoftphoneVideoImageSender == null || !fSoftphoneVideoImageSender.sendImage(vCameraImg, pRotationDegrees, fVideoPrivacyMode)) {
            vCameraImg.close();
        }
    }

    /**
     * Suspends first, so the sender and video thread are stopped before the references are
     * dropped.
     */
    public void videoDestroy() {
        videoSuspend();
        fRemoteSurface = null;
        fSoftphoneCamera = null;
    }

    // Event Implementation for sending message
    @Override
    public void DoOnCallEvent(final SoftphoneTerminal pTerminals, final AmSipCall pCall, final AmSipCall.AmSipSession pSession, final AmSipCall.sSessionEvent pSessionEvent) {
        // Engine callback, broadcast to every registered listener.
        sendEvent(pTerminals, pCall, pSession, pSessionEvent, null);
    }

    @Override
    public void DoOnHardwareEvent(final SoftphoneTerminal.sSystemProperties pProperty) {
        // Hardware callback, broadcast to every registered listener as a system event.
        sendEventSystem(pProperty, null);
    }

    /**
     * Pending REFER state, set together in the eSession_RequestDoREFER case and cleared by
     * ExecRefer. fInRefer also withholds new-call event types, and is cleared when a call with a
     * non-zero ID is destroyed.
     */
    private boolean fInRefer;
    private String fReferURI = null;
    private int fReferTermID = 0;
    private AmSipCall fReferCall = null;


    /**
     * communication parameters
     */
    @SuppressWarnings("ALL")
    public class SoftphoneSettings {
        // SIP
        public String community, registrarServer, login, password, proxyAddress;
        /**
         * Flags used to build the standard terminal's createTerminal flags.
         */
        public boolean SIPTLS, SRTP;
        /**
         * Used only when login_E2EE is non-empty; the proxy may carry a :port suffix, which init
         * strips off.
         */
        public String login_E2EE, password_E2EE, proxyAddress_E2EE;
        public boolean SIPTLS_E2EE, SRTP_E2EEE;
        // Tlv video
        public boolean video;
        // Auto restart video policy after hold
        public boolean videoAutoRestartAfterHold;
        // BlueTooth
        public boolean canRouteToBluetoothByDefault;
        public boolean useCustomBluetoothButtonCLick;
        // SIP/TLS
        public int SIPTLS_MinVersionMode;
        /**
         * Values for SIPTLS_MinVersionMode; a fresh settings object holds 0,
         * SIPTLS_MIN_VERSION_ACCEPT_RECOMMENDED.
         */
        public static final int SIPTLS_MIN_VERSION_ACCEPT_RECOMMENDED = 0;
        public static final int SIPTLS_MIN_VERSION_ACCEPT_ALL = 1;
        public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_1 = 2;
        public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_2 = 3;
        public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_3 = 4;

        // list of codec to use
        public String listCodecs;
    }

    /**
     * Tone, audio and video preferences read by getUserSettings and applied by setUserSettings.
     * The tone flags are boxed Booleans, so they can be null.
     */
    @SuppressWarnings("ALL")
    public class SoftphoneUserSettings {
        // Tone parameters
        public String toneDefaultCountry;
        public Boolean toneExtraToneEnable, toneCallWaitingBeepEnable, toneCallOnHoldBeepEnable,
                toneCallWaitingVibratorEnable, toneCallEndBeepEnable;
        // Audio filter
        public int audioFilterMode;
        /**
         * Values other than these three are applied to the engine as SPEAKER_ONLY.
         */
        public static final int AUDIO_FILTER_MODE_NONE = 0;
        public static final int AUDIO_FILTER_MODE_SPEAKER_ONLY = 1;
        public static final int AUDIO_FILTER_MODE_ALWAYS = 2;
        // Video param
        public boolean videoEnable, videoCodecH264Hardware;
        public int videoSize, videoFPS;
        public static final int VIDEO_SIZE_320x240 = 0;
        public static final int VIDEO_SIZE_240x160 = 1;
        public static final int VIDEO_SIZE_640x480 = 2;
        public static final int VIDEO_SIZE_1280x720 = 3;
    }

    /**
     * Event sent to listeners. Its typeEvent is non-zero, callID is 0 for terminal and system
     * events, and actionsAvailable holds the codes listeners may act on.
     */
    @SuppressWarnings("ALL")
    public class SoftphoneEvent {

        // dynamic parameters
        public int callID;
        public List<Integer> actionsAvailable; // allowed action identifiers
        public int typeEvent;

        // dynamic parameters
        public int sipCode;
        public String sipReason;
        public String remoteNumber;
        public String remoteDisplay;
        public String istraLinkCallID;
        // static parameters
        public boolean isSIPTLSandSRTP, isInCommingCall, isE2EERequested, isInE2EEMode, isVideo;
        // module parameters
        public int softphoneConnectionError;

        /**
         * Defaults mean no SIP code (Integer.MIN_VALUE), empty strings and an empty action list,
         * so fields a converter does not set are not null.
         */
        public SoftphoneEvent() {
            // dynamic parameters
            actionsAvailable = new ArrayList<Integer>(0);
            sipCode = Integer.MIN_VALUE;
            sipReason = "";
            remoteNumber = "";
            remoteDisplay = "";
            istraLinkCallID = "";
        }

    /**
     * Debug text: Object's default toString followed by the field values in brackets.
     */
    @Override
    public String toString() {
        final String vBool = " ?  [";
        final StringBuilder vResult = new StringBuilder(super.toString())
            .append("typeEvent [: " + typeEvent)
            .append("] callID [" + callID)
            .append("] sipCode [" + sipCode)
            .append("] sipReason [" + sipReason)
            .append("] renoteNumber [" + remoteNumber)
            .append("] remoteDisplay [" + remoteDisplay)
            .append("] isIncomingCall ? [" + isInCommingCall)
            .append("] isSIPTLSandSRTP ? " + " [" + isSIPTLSandSRTP)
            .append("] isE2EEMode" + vBool + isInE2EEMode)
            .append("] isE2EERequested" + vBool + isE2EERequested)
            .append("] actionsAvailable  [" + actionsAvailable)
            .append("] istraLinkCallID" + vBool + istraLinkCallID)
            .append("]");
            return vResult.toString();
        }
    }
}
