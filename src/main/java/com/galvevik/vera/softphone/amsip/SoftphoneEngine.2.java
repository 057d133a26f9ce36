package com.galvevik.vera.softphone.amsip;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.beldanix.amsip.AmsipMediaCodecFinder;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.beldanix.amsip.MSH264AHDecoder;
import com.beldanix.amsip.MSH264AHEncoder;

/**
 * Drives the shared SIP stack, which is reference-counted through static fields, and configures
 * codecs, video and Bluetooth for a linked list of terminals.
 */
public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener {
    protected static AmsipTask fAmSipTask = null;
    private static boolean fInitedFirst = false;
    private static boolean fInited = false;
    private static int fNbAmSipTask = 0;
    private static boolean fInStartStop = false;
    private static boolean fCheckNetWorkReady = false;
    private static boolean fNetworkstarted = false;
    private static long fWaitINVITE = 0;
    private boolean fNetworkAcceptWiFi;
    private boolean fNetworkAcceptGSMData;
    private boolean fNetworkAcceptRoaming;
    private long fWaitingNetwork = 0;
    private int fNetworkstartedAsSecure = 0;
    private boolean fSIPContactIPAttachedSecure = false;
    private SoftphoneTerminal fTerminalLst = null;
    private Context fContext = null;
    private boolean fVideoEnabled = true;
    private int fVideoInternalPort = 0;
    private boolean fVideoCapability = false;
    private boolean fVideoH264EncHwd = false;
    private boolean fVideoH264DecHwd = false;
    private int fVideoSize;
    private int fVideoFPS;
    private boolean fAutoRestartVideoAfterHold = true;
    private boolean fLowBiteRateOnly;
    private boolean fBluetoothNeedAnswer = false;
    private boolean fBluetoothNeedDrop = false;
    private boolean fEnableBluetoothButton = true;
    private boolean fDefaultEnableAutoStopOnNoINVITE = true;
    private SoftphoneEngineBluetoothReceiver fSoftphoneEngineBluetoothReceiver = null;
    private ISoftphoneSystemListener fSoftphoneSystemListener;

    public void setAutoRestartVideoAfterHold(boolean zEnable) {
        // A change is pushed to every session of every call on every terminal. Setting the same
        // value again does nothing.
        if (zEnable != fAutoRestartVideoAfterHold) {
            fAutoRestartVideoAfterHold = zEnable;
            for (SoftphoneTerminal terminal = fTerminalLst; terminal != null; terminal = terminal.fNext) {
                for (AmSipCall amSipCall : terminal) {
                    AmSipCall.AmSipSession[] cSession = amSipCall.getSessions();
                    for (AmSipCall.AmSipSession amSipSession : cSession) {
                        amSipSession.setAutoRestartVideoAfterHold(fAutoRestartVideoAfterHold);
                    }
                }
            }
        }
    }

    /**
     * this method is public and must be called when we change the network
     * configuration
     *
     * @param NetworkAcceptWiFi      network wanted to connect Call on WiFi
     * @param NetworkAcceptGSMData   network wanted to connect Call on Mobile Data
     * @param NetworkAcceptedRoaming network wanted to connect Call on Mobile Data in Roaming
     */
    public void setConnectivityAuthorized(boolean NetworkAcceptWiFi,
                                          boolean NetworkAcceptGSMData,
                                          boolean NetworkAcceptedRoaming) {
        fNetworkAcceptRoaming = NetworkAcceptedRoaming;
        fNetworkAcceptWiFi = NetworkAcceptWiFi;
        fNetworkAcceptGSMData = NetworkAcceptGSMData;
        // Only when not waiting for a network and connecting is no longer allowed, every
        // terminal's connection is stopped.
        if (fWaitingNetwork == 0 && !getCanConnect()) {
            SoftphoneTerminal terminal = fTerminalLst;
            while (terminal != null) {
                terminal.stopCnx(false, true);
                terminal = terminal.fNext;
            }
        }
    }

    public void setSIPContactIPAttachedSecure(boolean SIPContactIPAttachedSecure) {
        fSIPContactIPAttachedSecure = SIPContactIPAttachedSecure;
    }

    public boolean getSIPContactIPAttachedSecure() {
        return fSIPContactIPAttachedSecure;
    }

    /**
     * this method is public and allow to release softphone engine
     */
    public void destroy() {
        // Speaker and volume control are released while the engine is still usable.
        setSpeakerEnabled(false);
        setVolumeControlToApp(false);
        // The receiver is unregistered before fContext is cleared, because unregistering needs the
        // context.
        if (fContext != null && fSoftphoneEngineBluetoothReceiver != null) {
            fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
        }
        fContext = null;
        fSoftphoneSystemListener = null;

        OnDestroy();
        stopVideoBackgroundThread();
        // fAmSipTask is static, so this clears the shared task for every engine instance.
        fAmSipTask = null;
    }

    /**
     * disable the automatic stop of the AmSip Stack after start when no INVITE has been received
     */
    public void disableAutoStopOnNoINVITE() {
        fDefaultEnableAutoStopOnNoINVITE = false;
    }

    /**
     * this method is allow to enable video for codec initialisation
     *
     * @param enable if true we try to activate video codec in softphone engine
     */
    public void setVideoCapability(boolean enable) {
        fVideoCapability = enable;
    }

    /**
     * return if the video is available for configuration
     *
     * @return if the video is available for configuration
     */
    public boolean getVideoCapability() {
        return fVideoCapability;
    }

    /**
     * this method is allow to enable video for calls
     *
     * @param enable if true we try to activate video for calls
     */
    public void setVideoEnable(boolean enable) {
        fVideoEnabled = enable;
    }

    /**
     * Indicates if the video is enabled and active
     *
     * @param zForce if true, skip the secure network and video capability checks
     * @return false if the video is not enabled or not available, true otherwise.
     */
    public boolean getVideoEnable(boolean zForce) {
        // Any bit set in the high nibble of fNetworkstartedAsSecure turns video off unless zForce
        // is true. For example, 0x10 disables video and 0x01 does not.
        return fVideoEnabled && (zForce || ((fNetworkstartedAsSecure & 0xF0) == 0 && getVideoCapability()));
    }

    /**
     * this method is allow to change the Hardware H264 codec to be used.
     */
    public void setVideoH264_Hardware(boolean enable_h264_encoder_hwd) {
        // One flag drives both the encoder and the decoder. The getter below reports the decoder
        // flag.
        fVideoH264EncHwd = enable_h264_encoder_hwd;
        fVideoH264DecHwd = enable_h264_encoder_hwd;
    }

    /**
     * Indicates if the hardware H264 codec is used
     *
     * @return true if the hardware H264 codec is used
     */
    public boolean getVideoH264_Hardware() {
        return fVideoH264DecHwd;
    }

    /**
     * Indicate which video CIF resolution we choose.
     */
    public void setVideoSize(int size) {
        fVideoSize = size;
    }

    /**
     * returns the video resolution for calls
     *
     * @return the video resolution
     */
    public int getVideoSize() {
        return fVideoSize;
    }

    /**
     * Indicate which video framerates we should choose.
     */
    public void setVideoFPS(int fps) {
        fVideoFPS = fps;
    }

    /**
     * returns the video framerates for calls
     *
     * @return the video framerates
     */
    public int getVideoFPS() {
        return fVideoFPS;
    }

    /**
     * this allow to configure if we should use or not buttons of bluetooth devices
     *
     * @param enable allow to enable or not to listen bluetooth events and configure it to end or answer calls
     */
    public void setEnableBluetoothButton(boolean enable) {
        fEnableBluetoothButton = enable;
        // Disabling the buttons also drops any pending answer or drop request.
        if (!enable) {
            fBluetoothNeedDrop = false;
            fBluetoothNeedAnswer = false;
        }
    }

    /**
     * are we listening or not the button of bluetooth devices
     *
     * @return the configuration of button for bluetooth devices
     */
    public boolean getEnableBluetoothButton() {
        return fEnableBluetoothButton;
    }

    private static void _initAmSipTask() {
        // The shared task is fetched lazily, once, and the INVITE wait is reset with it.
        if (fAmSipTask == null) {
            fAmSipTask = AmsipTask.getAmsipTask();
            fWaitINVITE = 0;
        }
    }

    private static void _startAmSipStack() {
        // Waits in 2 ms steps until no other start or stop is running. Each start and stop sets
        // fInStartStop and clears it again on exit.
        while (fInStartStop) {
            SystemClock.sleep(2);
        }
        fCheckNetWorkReady = false;
        fInStartStop = true;
        // Reference count of users of the shared stack. Only the call that brings it to 1
        // initialises the stack; later calls just count.
        fNbAmSipTask++;
        if (fAmSipTask == null) {
            _initAmSipTask();
        }
        if (fAmSipTask != null) {
            if (fNbAmSipTask == 1) {
                // This marks that the stack has been initialised at least once. It is never
                // cleared here.
                fInitedFirst = true;
                AmsipWakeLock.acquireOutgoingWakeLock(5000);
                fAmSipTask.aminit(4);
                fAmSipTask.registeraudio();
                fAmSipTask.amoptionselectinsoundcard(0);
                fAmSipTask.amoptionselectoutsoundcard(0);
                fWaitINVITE = 0;
                fInited = true;
            }
        }
        fInStartStop = false;
    }

    private static Boolean _stopAmSipTaskStatic(boolean zKillAll) {
        Boolean result = false;
        while (fInStartStop) {
            SystemClock.sleep(2);
        }
        fCheckNetWorkReady = false;
        fInStartStop = true;
        if (fAmSipTask != null) {
            // Kill-all sets the count to 1 so the decrement below reaches 0. The stack is then
            // torn down whatever other users remain.
            if (zKillAll) {
                fNbAmSipTask = 1;
            }
            // Keeps the count from going below zero when stop is called more often than start.
            if (fNbAmSipTask > 0) {
                fNbAmSipTask--;
            }
            // The stack is stopped before amquit, and the shared state is cleared afterwards. The
            // result is true only when the stack was really torn down.
            if (fNbAmSipTask == 0) {
                fAmSipTask.stop();
                fAmSipTask.amquit();
                fNetworkstarted = false;
                fInited = false;
                fAmSipTask = null;
                result = true;
            }
        } else {
            // With no task, nothing can be running, so the count is reset to 0.
            fNbAmSipTask = 0;
        }
        fInStartStop = false;
        return result;
    }

    private void _stopAmSipTask(boolean zKillAll) {
        // Per-instance cleanup runs only when the static stop actually tore the stack down, not on
        // a plain decrement.
        if (_stopAmSipTaskStatic(zKillAll)) {
            fVideoInternalPort = 0;
            _ResetWaingNetWork(false);
            _stopTonePlay();
            setSpeakerEnabled(false);
        }
    }

    private final void _ResetAmSip() {
        // The INVITE wait is reset before a normal, counted stop. Other users keep the stack
        // running.
        fWaitINVITE = 0;
        _stopAmSipTask(false);
    }

    /**
     * Returns the first terminal with this ID. If none matches and createnew is true, a new
     * terminal is built for this engine; otherwise it returns null.
     */
    private final SoftphoneTerminal findSoftphoneTerminalByID(int pTermID, boolean createnew) {
        SoftphoneTerminal result = fTerminalLst;
        while (result != null && result.getID() != pTermID) {
            result = result.fNext;
        }
        if (result == null && createnew) {
            result = new SoftphoneTerminal(this);
        }
        return result;
    }

    private final SoftphoneTerminal findSoftphoneTerminalByRegisterID(int pRegisterID) {
        SoftphoneTerminal result = fTerminalLst;
        while (result != null && result.getRegisterID() != pRegisterID) {
            result = result.fNext;
        }
        return result;
    }

    private final SoftphoneTerminal findSoftphoneTerminalbyUserName(String userName) {
        SoftphoneTerminal result = fTerminalLst;
        while (result != null) {
            // Matches "login.community" ignoring case. For example, "user.site" matches login
            // "User" with community "Site".
            String login = result.getLogin() + "." + result.getCommunity();
            if (login.equalsIgnoreCase(userName)) {
                break;
            }
            result = result.fNext;
        }
        return result;
    }

    /**
     * Terminals are searched in list order, and the first terminal holding the call wins.
     */
    private final AmSipCall findCallByID(int pCallID) {
        SoftphoneTerminal softphoneTerminal = fTerminalLst;
        AmSipCall amSipCall = null;
        while (softphoneTerminal != null) {
            amSipCall = softphoneTerminal.findCallByCallID(pCallID);
            if (amSipCall != null) {
                break;
            }
            softphoneTerminal = softphoneTerminal.fNext;
        }
        return amSipCall;
    }

    private final AmSipCall.AmSipSession findSessionByID(int pDialogID) {
        SoftphoneTerminal result = fTerminalLst;
        AmSipCall.AmSipSession session = null;
        while (result != null) {
            session = result.findSessionByDID(pDialogID);
            if (session != null) {
                break;
            }
            result = result.fNext;
        }
        return session;
    }

    private final AmSipCall.AmSipSession findSessionByCID(int pCallID) {
        SoftphoneTerminal result = fTerminalLst;
        AmSipCall.AmSipSession session = null;
        while (result != null) {
            session = result.findSessionByCID(pCallID);
            if (session != null) {
                break;
            }
            result = result.fNext;
        }
        return session;
    }

    private final void _EnableCodecList(boolean zForce) {
        if (fAmSipTask != null) {
            int index = 0;
            Boolean set_0_to_opus = zForce;
            Boolean audioCodecwg711 = false;
            String cCustomCodecLst = getCustomCodecLst();
            // A null or empty custom list falls back to the default list.
            if (cCustomCodecLst == null || cCustomCodecLst.length() == 0) {
                cCustomCodecLst = "g722,SPEEX,PCMU,PCMA,GSM";
            }
            if (cCustomCodecLst.length() > 0) {
                String[] codeclst = cCustomCodecLst.split(",", 0);
                // When forced, OPUS takes slot 0 and the list is limited to OPUS, G722, PCMA and
                // PCMU. Every other branch below checks !zForce.
                if (set_0_to_opus) {
                    fAmSipTask.amcodecinfomodify(index, 1, "OPUS/48000", 65, 0, 1);
                    index++;
                }
                // At most 10 audio slots are used, and later entries are dropped. Empty entries,
                // as in "g722,,PCMU", are skipped. The index only advances when the stack accepts
                // the codec (return 0).
                for (int cpt = 0; cpt < codeclst.length && index < 10; cpt++) {
                    String codec = codeclst[cpt];
                    if (codec.length() != 0) {
                        // OPUS is added at most once, even if it is forced or listed twice.
                        if (codec.equalsIgnoreCase("opus") && !set_0_to_opus) {
                            set_0_to_opus = true;
                            if (fAmSipTask.amcodecinfomodify(index, 1, "OPUS/48000", 65, 0, 1) == 0) {
                                index++;
                            }
                        } else if (codec.equalsIgnoreCase("g722")) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "G722/8000", 0, 0, 0) == 0) {
                                index++;
                            }
                        } else if (codec.equalsIgnoreCase("pcma") || codec.equalsIgnoreCase("g711a")) {
                            audioCodecwg711 = true;
                            if (fAmSipTask.amcodecinfomodify(index, 1, "PCMA/8000", 0, 0, 0) == 0) {
                                index++;
                            }
                        } else if (codec.equalsIgnoreCase("pcmu") || codec.equalsIgnoreCase("g711u")) {
                            audioCodecwg711 = true;
                            if (fAmSipTask.amcodecinfomodify(index, 1, "PCMU/8000", 0, 0, 0) == 0) {
                                index++;
                            }
                        } else if (!zForce && codec.equalsIgnoreCase("ilbc")) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "iLBC/8000", 30, 0, 0) == 0) {
                                index++;
                            }
                        } else if (!zForce && codec.equalsIgnoreCase("g729")) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "G729/8000", 0, 0, 0) == 0) {
                                index++;
                            }
                        } else if (!zForce && (codec.equalsIgnoreCase("amr-wb") || codec.equalsIgnoreCase("amrwb"))) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "AMR-WB/16000", 16, 0, 0) == 0) {
                                index++;
                            }
                        } else if (!zForce && codec.equalsIgnoreCase("speex")) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "SPEEX/16000", 0, 0, 0) == 0) {
                                index++;
                            }
                        } else if (!zForce && codec.equalsIgnoreCase("g729d")) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "G729D/8000", 0, 0, 0) == 0) {
                                index++;
                            }
                        } else if (!zForce && codec.equalsIgnoreCase("g729e")) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "G729E/8000", 0, 0, 0) == 0) {
                                index++;
                            }
                        } else if (!zForce && codec.equalsIgnoreCase("g7291")) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "G7291/16000", 0, 0, 0) == 0) {
                                index++;
                            }
                        } else if (!zForce && codec.equalsIgnoreCase("g723")) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "G723/8000", 0, 0, 0) == 0) {
                                index++;
                            }
                        } else if (!zForce && codec.equalsIgnoreCase("g7221")) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "G7221/16000", 0, 0, 0) == 0) {
                                index++;
                            }
                        } else if (!zForce && codec.equalsIgnoreCase("isac")) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "ISAC/16000", 0, 0, 0) == 0) {
                                index++;
                            }
                        } else if (!zForce && codec.equalsIgnoreCase("gsm")) {
                            if (fAmSipTask.amcodecinfomodify(index, 1, "GSM/8000", 0, 0, 0) == 0) {
                                index++;
                            }
                        }
                    }
                }
            }
            // no usable codec in the custom list: fall back to the default list
            if (index == 0 || (index == 1 && set_0_to_opus)) {
                // No codec got a slot apart from a forced OPUS. The default list is stored and
                // tried again. The retry happens only when the stored list differs from the one
                // just tried, so a default list that fails does not recurse endlessly.
                setCustomCodecLst("g722,SPEEX,PCMU,PCMA,GSM");
                if (!getCustomCodecLst().equalsIgnoreCase(cCustomCodecLst)) {
                    _EnableCodecList(zForce);
                    return;
                }
            }
            // always offer G.711 when the list has none
            if (index + 2 < 10 && !audioCodecwg711) {
                if (fAmSipTask.amcodecinfomodify(index, 1, "PCMA/8000", 0, 0, 0) == 0) {
                    index++;
                }
                if (fAmSipTask.amcodecinfomodify(index, 1, "PCMU/8000", 0, 0, 0) == 0) {
                    index++;
                }
            }
            // Disables every slot that is still unused, up to 10, so entries from an earlier
            // configuration do not remain.
            while (index < 10) {
                fAmSipTask.amcodecinfomodify(index, 0, "", 0, 0, 0);
                index++;
            }
            fAmSipTask.amcodecattrmodify(0, 0);
            index = 0;
            // Video codecs are offered in the order VP8, H264, H263-1998.
            if (getVideoEnable(false)) {
                if (fAmSipTask.amvideocodecinfomodify(index, 1, "VP8/90000", 0, 0, 0) == 0) {
                    index++;
                }
                if (fAmSipTask.amvideocodecinfomodify(index, 1, "H264/90000", 1, 31, 224) == 0) {
                    index++;
                }
                if (fAmSipTask.amvideocodecinfomodify(index, 1, "H263-1998/90000", 0, 0, 0) == 0) {
                    index++;
                }
                if (fLowBiteRateOnly) {
                    if (fAmSipTask.amvideocodecattrmodify(64, 64) != 0) {
                        // If the stack rejects the video attributes, video capability is switched
                        // off. The index is reset to 0 so the loop below disables all 5 video
                        // slots.
                        fVideoCapability = false;
                        Log.e("softphone", "Video Capability wanted but not available in SIP Stack lib");
                        index = 0;
                    }
                } else {
                    if (fAmSipTask.amvideocodecattrmodify(128, 128) != 0) {
                        fVideoCapability = false;
                        Log.e("softphone", "Video Capability wanted but not available in SIP Stack lib");
                        index = 0;
                    }
                }
            }
            while (index < 5) {
                fAmSipTask.amvideocodecinfomodify(index, 0, "", 0, 0, 0);
                index++;
            }
        }
    }

    private void _AudioFilter(boolean enable) {
        if (fAmSipTask != null) {
            fAmSipTask.amoptionenablewebrtcapm2(enable ? 1 : 0,
                    1, 0, 3,
                    1, 1, 3,
                    1, 1, 3, 9, 1, 0,
                    1, 0.0,
                    1,
                    1, 1, 0,
                    1, 0, 1.0);
        }
    }

    private void configureH264Hardware(boolean forceCheck, int maxwait) {
        // The MediaCodec scan needs API 16 (JELLY_BEAN) or later. On older devices nothing is
        // scanned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A scan runs when forced, or when hardware is wanted for a direction that has no
            // codec found yet.
            if (forceCheck || (AmsipMediaCodecFinder.AvcEncoders.size() == 0 && fVideoH264EncHwd)
                    || (AmsipMediaCodecFinder.AvcDecoders.size() == 0 && fVideoH264DecHwd)) {
                // The scan runs on its own thread so the caller waits at most maxwait.
                Thread thread = new Thread(() -> {
                    try {
                        AmsipMediaCodecFinder.ListAllMediaCodec("video/avc", 1, fVideoH264EncHwd, fVideoH264DecHwd);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                });
                thread.start();
                // wait up to maxwait ms for the codec scan to finish
                if (maxwait >= 20) {
                    if (!AmsipMediaCodecFinder.codec_loaded && (fVideoH264EncHwd || fVideoH264DecHwd)) {
                        try {
                            int t4 = maxwait / 20;
                            while (!AmsipMediaCodecFinder.codec_loaded && t4 > 0) {
                                Thread.sleep(20);
                                t4--;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void setupPreferenceH264Filter() {
        // Earlier selections are cleared first. If the scan has not finished, no hardware codec
        // stays selected.
        MSH264AHEncoder.mMediaCodecInfo = null;
        MSH264AHDecoder.mMediaCodecInfo = null;
        if (AmsipMediaCodecFinder.codec_loaded) {
            if (AmsipMediaCodecFinder.AvcEncoders.size() > 0) {
                if (fAmSipTask.registermsh264mediaencoder(Build.VERSION.SDK_INT) >= 0) {
                    Log.i("softphone", "MediaCodec Encoder H264 available!");
                }
                // The first codec found in each direction is used.
                MSH264AHEncoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcEncoders.get(0);
                Log.i("softphone", "MSH264AHEncoder H264 default selected = " + MSH264AHEncoder.mMediaCodecInfo.getName()
                        + " (" + MSH264AHEncoder.mMediaCodecInfo.mColorFormat + ")");
            }
            if (AmsipMediaCodecFinder.AvcDecoders.size() > 0) {
                if (fAmSipTask.registermsh264mediadecoder(Build.VERSION.SDK_INT) >= 0) {
                    Log.i("softphone", "MediaCodec Decoder H264 available!");
                }
                MSH264AHDecoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcDecoders.get(0);
                Log.i("softphone", "MSH264AHDecoder H264 default selected = " + MSH264AHDecoder.mMediaCodecInfo.getName()
                        + " (" + MSH264AHDecoder.mMediaCodecInfo.mColorFormat + ")");
            }
            // The two option ids are swapped between the hardware filter and the software
            // encoders. Which way depends on whether hardware is wanted and a codec was selected.
            if (fVideoH264EncHwd && MSH264AHEncoder.mMediaCodecInfo != null) {
                fAmSipTask.amoptionsetoptionstring(1023, "MSH264AHEnc");
                fAmSipTask.amoptionsetoptionstring(1024, "MSX264Enc");
                fAmSipTask.amoptionsetoptionstring(1024, "MSOPENH264Enc");
            } else {
                fAmSipTask.amoptionsetoptionstring(1024, "MSH264AHEnc");
                fAmSipTask.amoptionsetoptionstring(1023, "MSX264Enc");
                fAmSipTask.amoptionsetoptionstring(1023, "MSOPENH264Enc");
            }
            if (fVideoH264DecHwd && MSH264AHDecoder.mMediaCodecInfo != null) {
                fAmSipTask.amoptionsetoptionstring(1023, "MSH264AHDec");
            } else {
                fAmSipTask.amoptionsetoptionstring(1024, "MSH264AHDec");
            }
        }
    }

}
