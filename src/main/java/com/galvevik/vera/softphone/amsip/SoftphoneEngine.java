/*
 * Runs a SIP softphone on Android on top of one amsip stack task that is shared by all engine
 * instances and reference-counted through static fields. The engine starts the transport, sets
 * codecs, audio and video options, and drives a singly linked list of SoftphoneTerminal accounts
 * and their calls. Stack events reach the main-looper Handler fOnRun, which handles registration
 * and call events first. It then runs timers for network loss, a missing INVITE, ringback, call
 * quality and forced session frees, and calls messageProcessed last. Terminals report back through
 * DoOnCallEvent, which links and unlinks them, starts or drops the stack, updates tones, ringer
 * and audio routing, and then passes the event to the app listener. Bluetooth headset state comes
 * from a BroadcastReceiver and from profile proxies; button presses only set flags that fOnRun
 * acts on, and all these fields are shared without locks.
 */
package com.galvevik.vera.softphone.amsip;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAssignedNumbers;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.beldanix.amsip.AmsipMediaCodecFinder;
import com.beldanix.amsip.AmsipRtpStats;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import com.beldanix.amsip.MSH264AHDecoder;
import com.beldanix.amsip.MSH264AHEncoder;
import com.galvevik.vera.softphone.R;
import com.galvevik.vera.softphone.amsip.AmSipCall.sSessionEvent;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//-----------------------------------------------------------------------------------
//--- Classe de gestion des coups et du protocole sip basée sur AMSIP
//---	(couche UAC)
//-----------------------------------------------------------------------------------
/**
 * Drives the shared SIP stack, which is reference-counted through static fields, and configures
 * codecs, video and Bluetooth for a linked list of terminals.
 * Facade over the linked list of SoftphoneTerminal objects. Passing -1 as a call id to answer,
 * drop, mute, hold or stopVideo applies the operation to every terminal in the list.
 * The engine receives call events itself as an ISoftphoneCallListener.
 */
@SuppressLint("CheckResult")
public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener
{

    // Constants

    public interface ISoftphoneSystemListener
    {
        /**
         * Called with eNetworkEvent, eBluetoothStream, eSpeakerMode or eBluetoothButtonClick when
         * network waiting, Bluetooth routing, the speaker or a headset button changes. The engine
         * drops its reference in destroy and OnDestroy, so the listener gets no calls after
         * teardown.
         */
        void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties SystemProperties);
    }

    /**
     * Phone call state read from TelephonyManager by getGSMInComm. Only eGSMIdle lets a lone
     * ringing SIP call use the full ringtone; any other state turns the ring into the call-waiting
     * alert level.
     */
    private enum sGSMCommStatus {
        eGSMUnkown,
        eGSMIdle,
        eGSMRinging,
        eGSMBlabla
    }

	private static final String LOG_TAG = "Audio";



    // Private Var

    // Global Context properties
    final private String fAppName;
    final private String fAppVersion;
    private ISoftphoneSystemListener fSoftphoneSystemListener;
    private SoftphoneTerminal.ISoftphoneCallListener fSoftphoneCallListener;
    /**
     * Passed unchanged to stack option 2004 each time the transport is configured in
     * _InitAmSipNetwork; setIPMode changes it, so a new value is used only at the next network
     * start.
     */
    private int fIPMode = 0;
    /**
     * Last local IP seen by _CheckConnectivity. After the first pass following a stack start, a
     * change to another usable address makes every running terminal rebuild its transport.
     */
    private String fIPAddress;

    /**
     * When true, a successful login with no valid call arms fWaitINVITE, and the handler stops
     * every terminal if no call exists 4 seconds later; disableAutoStopOnNoINVITE turns this off
     * for this instance.
     */
    static final boolean sDefaultEnableAutoStopOnNoINVITE = true;
    private boolean fDefaultEnableAutoStopOnNoINVITE = sDefaultEnableAutoStopOnNoINVITE;
   //// BLUETOOTH MANAGER

    private boolean fBluetoothEnabled = true;
    /**
     * Switch read by setVolumeControlToApp. When false, a connected headset is ignored for call
     * audio, and SCO routing that was already started is stopped at the next routing update.
     */
    private boolean fBluetoothCanRoute = true;

    /**
     * Combined in getVideoEnable with the capability flag and the running transport's 0xF0 bits;
     * it gates video codec setup, incoming video offers, placeCallWithVideo and startVideo.
     */
    private boolean fVideoEnabled = true;
    /**
     * Set by setVideoCapability and forced false by _EnableCodecList when the stack rejects the
     * video bandwidth attributes, which turns video off for every later getVideoEnable(false)
     * call.
     */
    private boolean fVideoCapability = false;
    private boolean fVideoH264EncHwd = false; // Permit hardware encode
    /**
     * Both H264 flags are written together by setVideoH264_Hardware. They decide whether
     * configureH264Hardware scans MediaCodecs and which H264 filter names
     * setupPreferenceH264Filter writes to options 1023 and 1024.
     */
    private boolean fVideoH264DecHwd = false;
    /**
     * Pushed to every existing session when setAutoRestartVideoAfterHold changes it, and to a
     * session again whenever that session raises a video event in DoOnCallEvent.
     */
    private boolean fAutoRestartVideoAfterHold = true;
    /**
     * Picks 64/64 instead of 128/128 as the video codec attribute values in _EnableCodecList; the
     * constructor sets it to false.
     */
    private boolean fLowBiteRateOnly;
    /**
     * Size and frame-rate settings are only stored and returned here; the constructor defaults
     * them to VIDEO_SIZE_640x480 and 15.
     */
    private int fVideoSize;
    private int fVideoFPS;
    /**
     * Camera background handler and its HandlerThread are created lazily by
     * getVideoThreadHandler(true) and torn down by stopVideoBackgroundThread, which destroy also
     * calls.
     */
    private Handler fVideoBackgroundHandler;
    private HandlerThread fVideoBackgroundThread;

    /**
     * Network permissions read by getCanConnect. setConnectivityAuthorized sets all three and the
     * constructor passes true for each.
     */
    private boolean fNetworkAcceptWiFi;
    private boolean fNetworkAcceptGSMData;
    private boolean fNetworkAcceptRoaming;

    /**
     * System services fetched in setContext from the current context; each is null while no
     * context is set. OnDestroy also clears fVibrator and fAudioManager, so later ringer or
     * speaker calls find them null.
     */
    private ConnectivityManager fConnectivityManager = null;
    private AudioManager fAudioManager = null;
    private Vibrator fVibrator = null;
    /**
     * Head of the terminal list, chained through SoftphoneTerminal.fNext. eSession_Create pushes a
     * terminal at the head and eSession_Destroy unlinks it. The stack task is fetched when the
     * first terminal arrives, and one stack reference is dropped when the list becomes empty.
     */
    private SoftphoneTerminal fTerminalLst = null;
    /**
     * Main-looper handler built in OnCreate and passed to AmsipTask.start. Every stack event and
     * every periodic check of this engine runs inside its handleMessage.
     */
    private Handler fOnRun;

    /**
     * Reset to false by each stack start and stop. The next _CheckConnectivity pass then only
     * records the current IP as a baseline instead of treating it as a network change.
     */
    private static boolean fCheckNetWorkReady ;
    /**
     * Deadline of the no-INVITE auto stop in elapsedRealtime milliseconds, 0 when disarmed. It is
     * static, so it is shared with the stack reference count, and it is cleared on stack init and
     * when a call is created.
     */
    private static long fWaitINVITE;
    /**
     * Delays in seconds that match the literals 2, 11 and 4 passed to _TimerStart for the quality
     * check period, the cap on the network wait and the INVITE wait.
     */
    static final int sDelayCheckQuality = 2;
    static final int sDelayHandOver = 11;
    static final int sDelayWaitINVITE = 4;
    /**
     * Slot counts of the stack's audio and video codec tables. _EnableCodecList fills slots from 0
     * upward and blanks the rest up to 10 audio and 5 video.
     */
    static final int eAmSipMaxAudioCodec = 10;
    static final int eAmSipMaxVideoCodec = 5;

    static final String sCodecsLstSep = ",";
    /**
     * Default order "g722,SPEEX,PCMU,PCMA,GSM". It is used when setCustomCodecLst gets null or
     * empty text, and again by _EnableCodecList when a custom list fills no usable slot.
     */
    static final String sCodecsLstDef = "g722"+sCodecsLstSep+"SPEEX"+sCodecsLstSep+"PCMU"+sCodecsLstSep+"PCMA"+sCodecsLstSep+"GSM";
    static final boolean sRejectIncomingSIPCallIfHasGSMInProgress = false;
    static final String sConnectIDSignature = "X-ConnectWithID";
    static final int sDebugLevel = 4;
    static final String sH264DecoderName = "default";
    static final String sH264EncoderName = "default";
    static final int sInternalAudioRate = 16000;

    private boolean fSIPContactIPAttachedSecure;
    /**
     * Deadline after which terminals still waiting for the network fail with eError_TimeOut; 0
     * means no wait is running. _NetworkError sets it at most 11 s ahead, dropCall can pull it to
     * within 5 s, and _ResetWaingNetWork clears it.
     */
    private long fWaitingNetwork;
    /**
     * Set 2 s after a network wait begins. Until it passes, _updateTone keeps the normal tones and
     * no search tone plays, so a short network drop stays silent.
     */
    private long fWaitingNetworkDelayAlert;
    /**
     * Next time the handler recomputes session quality. It starts at 0, so the first message after
     * construction checks at once, and it is rearmed 2 s ahead by each check and by each network
     * start.
     */
    private long fTimerCheckQuality;

    /**
     * Static, so every engine instance shares one task and one set of init flags. It is
     * null-checked before each processNow() call.
     */
    protected static AmsipTask fAmSipTask = null;
    private static boolean fInitedFirst = false; // initted at least once
    private static boolean fInited = false;
    /**
     * Reference count of _startAmSipStack calls. Only the call that moves it from 0 to 1
     * initialises the stack, and only the stop that brings it back to 0 stops and quits the stack.
     */
    private static int fNbAmSipTask = 0;
    /**
     * Static busy flag that start and stop poll every 2 ms so their bodies do not interleave. It
     * is a plain boolean, not a synchronized lock.
     */
    private static boolean fInStartStop = false;
    /**
     * True once amnetworkstart succeeded. It is reset only when the stack is quit, so while it
     * stays true every terminal must use the mode that started the transport.
     */
    private static boolean fNetworkstarted = false;
    /**
     * pIPMode of the network start that succeeded first. Its 0x100, 0x01 and 0xF0 bits are read
     * again by getVideoEnable, canThisSecureMode, onAmsipCallEvent and DoOnCallEvent.
     */
    private int fNetworkstartedAsSecure;
    /**
     * Country code that the current tone buffers were built for; setToneCountry compares against
     * it, ignoring case, and rebuilds the tones only on a change.
     */
    private String fLastToneCountry;

    // Tone and Ringer
    static final double sTonAlertFreq = 440.0;
    /**
     * 8-bit samples at 8000 Hz are the format handed to SoftphoneTone.generateToneData for the
     * four country tones.
     */
    static final int sToneBit = 8;
    static final int sToneRate = 8000;
    /**
     * Vibration timings in milliseconds: a start delay, then on and off times in turn. The notif
     * pattern plays once on a REFER to another terminal, the short one once for a call-waiting
     * ring, and the ring pattern repeats from index 0 until cancelled.
     */
    static final long[] sVibratorNotifPattern = {500L, 300L, 300L, 300L};
    static final long[] sVibratorNotifSortPattern = {0L, 200L, 100L, 200L};
    static final long[] sVibratorRingPattern = {0L, 1400L, 3200L};
    static final long[] sTonAlertPattern = {300L, 100L, 300L};    // 300 ms Sound  ; 100 ms Silence ; 300ms Sound

    private Ringtone fPlayer_ringtone = null;
    private boolean fInVibrate = false;
    /**
     * Set by muteRinger. _updateTone clears it once no session rings anymore, so the next incoming
     * call rings again.
     */
    private boolean fRingerMuted = false;
    /**
     * True while the ringer or the waiting alert is active. It keeps levels 1 and 2 from
     * restarting their alert, leaves the audio mode at normal in setVolumeControlToApp, and keeps
     * the discreet Bluetooth alert repeating.
     */
    private boolean fInRing;
    /**
     * True while ringback plays. The handler then polls the audio statistics of alerting sessions
     * and ends ringback for a session once media arrives.
     */
    private boolean fNeedRingBack;
    /**
     * Stream that the ringtone was last moved to. -1 forces _UpdateRingerStreamType to set the
     * stream and start playing, which is how a freshly created ringtone starts.
     */
    private int fLastRingStreamType;
    private AudioTrack fPlayer_NetworkSearch = null;
    private AudioTrack fPlayer_ringback = null;
    private AudioTrack fPlayer_CallWaiting = null;
    private AudioTrack fPlayer_CallEnd = null;
    /**
     * Busy tone player built from the raw busy resource; the other tone players are AudioTracks
     * made from the country tone data.
     */
    private MediaPlayer fPlayer_busy = null;
    private AudioTrack fToneAlertAudioTrack;
    private Handler fToneAlertAudioTrackControl;
    private SoftphoneTone fToneNetworkSearch;
    private SoftphoneTone fToneRingback;
    private SoftphoneTone fToneCallWaiting;
    private SoftphoneTone fToneCallEnd;
    /**
     * Handler that releases the end-call track once the tone's duration has passed; while the
     * track field is set, no new end-call tone starts.
     */
    private Handler fToneCallEndHandler;

    /**
     * First port probed by getInternalVideoPort; 5686 is tried next, then any free port.
     */
    static final int sInternalVideoPortDefault = 5676;

    static final boolean sDefaultEnableBluetoothButton = true;
    /**
     * When false, headset button broadcasts do nothing and pending headset answer and drop
     * requests are cleared. When true, it also lets the ringtone start in silent or vibrate ringer
     * mode.
     */
    private boolean fEnableBluetoothButton = sDefaultEnableBluetoothButton;


    /**
     * NONE never enables the stack audio filter, SPEAKER_ONLY enables it only while the speaker is
     * on, and ALWAYS enables it in every case; setAudioFilterMode, setSpeakerEnabled and network
     * start apply this rule.
     */
    public static final int AUDIO_FILTER_MODE_NONE = 0;
    public static final int AUDIO_FILTER_MODE_SPEAKER_ONLY = 1;
    public static final int AUDIO_FILTER_MODE_ALWAYS = 2;

    /**
     * Values returned by RTPDirectionFromAmSIPDirection and named by RTPDirectionToStr; unknown
     * stack codes come back negated.
     */
    public static final int RTP_DIRECTION_UNKNOW = -1;
    public static final int RTP_DIRECTION_SEND = 1;
    public static final int RTP_DIRECTION_RECV = 2;
    public static final int RTP_DIRECTION_SENDRECV = 3;
    public static final int RTP_DIRECTION_INACTIVE = 4;

    public static final int VIDEO_SIZE_320x240 = 0;
    public static final int VIDEO_SIZE_240x160 = 1;
    public static final int VIDEO_SIZE_640x480 = 2;
    public static final int VIDEO_SIZE_1280x720 = 3;

    /**
     * Public modes for setSIPTLSMinVersionMode. Each higher mode adds the disable flag for the
     * next older TLS version on top of the previous ones.
     */
    public static final int SIPTLS_MIN_VERSION_ACCEPT_RECOMMENDED = 0;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_ALL = 1;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_1 = 2;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_2 = 3;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_3 = 4;

    /**
     * The recommended value equals eSSL_OP_NO_TLSv1 | eSSL_OP_NO_TLSv1_1, that is 0x04000000 |
     * 0x10000000 = 0x14000000, which is the same result setSIPTLSMinVersionMode builds for
     * ACCEPT_V1_2.
     */
    private static final int eSIPTLS_MODE_RECOMMENDED = 0x14000000;
    private static final int eSSL_OP_NO_TLSv1 = 0x04000000;
    private static final int eSSL_OP_NO_TLSv1_2 = 0x08000000;
    private static final int eSSL_OP_NO_TLSv1_1 = 0x10000000;
    private static final int eSSL_OP_NO_TLSv1_3 = 0x20000000;

    static final int sST4KMode = 1;

    // Register
    static final int sRegisterExpire = 60;
    static final int sRegisterExpireMax = 120;

    /**
     * Order matters here. Tone buffers and codec list exist before any call, and setContext runs
     * before OnCreate, so OnCreate's own setContext(fContext) sees the same context and returns
     * early. setConnectivityAuthorized runs while the terminal list is still empty and so stops
     * nothing.
     */
    public SoftphoneEngine(String appName, String appVersion, Context context, SoftphoneTerminal.ISoftphoneCallListener listener, ISoftphoneSystemListener systemListener)
    {
        fAppName = appName;
        fAppVersion = appVersion;
        fSoftphoneSystemListener = systemListener;
        fLowBiteRateOnly = false;
        fEnableBluetoothButton = true;
        fVideoSize = VIDEO_SIZE_640x480;
        fVideoFPS = 15;
        // An empty string selects the default codec list.
        setCustomCodecLst("");
        // fLastToneCountry is still null here, so the "fr" tone buffers are always built.
        setToneCountry("fr");
        setContext(context);
        setConnectivityAuthorized(true, true, true);
        OnCreate(listener);
    }

    private boolean isAutoStopOnNoINVITE() { return fDefaultEnableAutoStopOnNoINVITE;}

    /**
     * Deadlines are elapsedRealtime milliseconds. For example, _TimerStart(2) at 10 000 ms gives
     * 12 000, and _TimerEnd(12 000) is true from then on. A deadline of 0 always reads as ended,
     * so callers test for 0 first where 0 means disarmed.
     */
    private long _TimerStart(int delay){ return SystemClock.elapsedRealtime() + (1000 * delay);}
    private boolean _TimerEnd(long end){ return end <= SystemClock.elapsedRealtime();}

    private Context fContext = null;

    private WifiManager.WifiLock fWifiLock;
    private boolean fWifiLocked;

    /**
     * Acquires or releases the Wi-Fi lock only when fWifiLocked changes, so repeated call events
     * do not stack acquires. With autoFree, the lock object is dropped after a release or after
     * any failure. From then on every call does nothing until setContext creates a new lock.
     */
    private void _WifiLock(boolean enabled, boolean autoFree)
    {
        if (fWifiLock!= null)
        {
            try
            {
                if (enabled !=fWifiLocked)
                {
                    fWifiLocked = enabled;
                    if (fWifiLocked)
                        fWifiLock.acquire();
                    else
                    if (fWifiLock.isHeld())
                        fWifiLock.release();
                }
                // Teardown paths (setContext, OnDestroy) pass autoFree true. Call events pass
                // false, so the same lock object is reused for the next call.
                if (!fWifiLocked && autoFree)
                   fWifiLock = null;
            }
            catch (Exception ignored)
            {
                Log.w("WifiLock", "Cannot Lock/Unlock Wifi");
                if (autoFree)
                   fWifiLock = null;
            }

        }
    }

    /**
     * With enabled true, the executor and receiver are each created only while their field is
     * null. So BluetoothDeviceOpen runs once, on the main looper, until a disable clears the
     * executor. Disabling closes the devices, stops the executor and unregisters the receiver.
     */
    private void _EnableBluetooth(boolean enabled)
    {
        // The flag is written before the context check, so with no context it reads as enabled
        // even though nothing was opened or registered.
        fBluetoothEnabled = enabled;
        if (fBluetoothEnabled)
        {
            if (fContext != null)
            {
                if (fExecutorService == null)
                {
                    // The executor thread only posts to the main looper, so BluetoothDeviceOpen
                    // runs on the main thread. A non-null executor is what stops a second open
                    // until a disable clears it.
                    fExecutorService = Executors.newSingleThreadExecutor();
                    fExecutorService.execute(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            BluetoothDeviceOpen(fContext);
                                                        }
                                                    });
                                                 }
                                             });
                }

                if (fSoftphoneEngineBluetoothReceiver == null)
                {
                    fSoftphoneEngineBluetoothReceiver = new SoftphoneEngineBluetoothReceiver();

                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                    if (Build.VERSION.SDK_INT >= 11)
                    {
                        // Registers the vendor headset event with the company-id category,
                        // together with the adapter, ACL, headset and SCO state actions that
                        // onReceive handles.
                        intentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + BluetoothAssignedNumbers.PLANTRONICS);
                        intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
                        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

                        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

                        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                    }
                    intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                    intentFilter.setPriority(1000);

                    // The receiver is tied to fContext, so setContext and destroy unregister it
                    // from that same context before the context changes or is cleared.
                    fContext.registerReceiver(fSoftphoneEngineBluetoothReceiver, intentFilter);
                }
            }
        }
        else
        {
            // Closing the proxies also clears the adapter reference, so the next enable fetches
            // the adapter again.
            BluetoothDeviceClose();
            if (fExecutorService != null)
                fExecutorService.shutdown();
            fExecutorService = null;
            if(fSoftphoneEngineBluetoothReceiver!= null)
                fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
            fSoftphoneEngineBluetoothReceiver = null;
        }
    }

    /**
     * From API 31, BLUETOOTH_CONNECT is a runtime permission; without it every Bluetooth path is
     * shut down. The check also runs on each terminal-level eSession_Initiated, so a permission
     * granted later takes effect when the next terminal connects.
     */
    private void _CheckPermissions() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // Android 12 (API level 31) or higher
            if (ContextCompat.checkSelfPermission(fContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                _EnableBluetooth(true);
            }
            else {
                // Permission not granted, disable Bluetooth
                _EnableBluetooth(false);
                Log.w("Permission", "Bluetooth not not allowed. Disabled.");
            }
        }
        else {
            _EnableBluetooth(true);
        }
    }


    public final AmsipTask  getAmSIPTask() { return fAmSipTask;}

    private int fVideoInternalPort = 0;

    /**
     * Finds a free TCP port by binding a ServerSocket and closing it at once: 5676 first, then
     * 5686, then an OS-assigned one. The first successful probe caches the port and, when the
     * stack task exists, pushes it to option -1000. Later calls return the cache without pushing,
     * until a full stack stop resets it to 0.
     */
    public final int getInternalVideoPort()
    {
        if (fVideoInternalPort != 0)
          return fVideoInternalPort;
        try {
            final ServerSocket s = new ServerSocket(sInternalVideoPortDefault);
            fVideoInternalPort = s.getLocalPort();
            s.close();
        }
        catch (IOException ignored) {}
        if (fVideoInternalPort == 0)
        {
            try {
                ServerSocket s = new ServerSocket(sInternalVideoPortDefault+10);
                fVideoInternalPort = s.getLocalPort();
                s.close();
            }
            catch (IOException ignored) {}
        }
        if (fVideoInternalPort == 0)
        {
            try {
                final ServerSocket s = new ServerSocket(0);
                fVideoInternalPort = s.getLocalPort();
                s.close();
            }
            catch (IOException ignored) {}
        }
        Log.i("softphone", "VideoInternal: "+fVideoInternalPort);
        if (fAmSipTask != null)
            fAmSipTask.amoptionsetoptioninteger(-1000, fVideoInternalPort);
        return fVideoInternalPort;
    }

    /**
     * Names the RTP_DIRECTION_* values; any other number comes back as its decimal text, for
     * example 7 gives "7".
     */
    public static String RTPDirectionToStr(int direction)
    {
      switch (direction)
      {
          case 1:
              return "SENDONLY";
          case 2:
              return "RECVONLY";
          case 3:
              return "SENDRECV";
          case 4:
              return "INACTIVE";
          case -1:
              return "Unknown";
          default:
              return String.valueOf(direction);
      }
    }



    /**
     * Does nothing when the same context is passed again. On a change it unregisters the receiver
     * from the old context, fetches the system services again and replaces the Wi-Fi lock. It then
     * reconfigures audio compatibility and reruns the permission check, which registers the
     * receiver on the new context when Bluetooth is allowed.
     */
    public final void setContext(Context context)
    {
        if (context != fContext)
        {
            if (fContext != null)
            {
               if (fSoftphoneEngineBluetoothReceiver!= null)
                   fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
                fSoftphoneEngineBluetoothReceiver = null;
            }
            fContext = context;
            fAudioManager = fContext != null ? (AudioManager) fContext.getSystemService(Context.AUDIO_SERVICE) : null;
            fVibrator = fContext != null ? (Vibrator) fContext.getSystemService(Context.VIBRATOR_SERVICE) : null;
            fConnectivityManager = fContext != null ? (ConnectivityManager) fContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
            // Prepare State
            if (fWifiLock == null)
               fWifiLocked = false;
            else
               _WifiLock(false, true);
            // The old lock has been released just above, so a lock held for the previous context
            // does not stay held.
            fWifiLock = null;
            if (fContext != null) {
                // The wake lock helper and the Wi-Fi lock tag both come from the application
                // context and fAppName; a failure to get WifiManager leaves fWifiLock null, and
                // then _WifiLock does nothing.
                AmsipWakeLock.configureAmsipWakeLock(fContext.getApplicationContext());
                try {
                    fWifiLock = ((WifiManager) fContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, fAppName+"WifiLock");
                }
                catch (Exception ignored) {
                    Log.w("WifiLock", "Cannot Aquire WifiManager for Lock");
                }
            }
            AudioCompatibility.configureAudioManagerMode(fContext);
            AudioCompatibility.configureAudioManagerStreamType();
            if (fContext != null)
                _CheckPermissions();
        }
    }

    public Context getContext() { return fContext;}

    private String fCustomCodecLst;
    /**
     * Stores the comma list that _EnableCodecList reads. All whitespace is stripped, so " g722,
     * PCMU " becomes "g722,PCMU". The new list takes effect only at the next codec setup.
     */
    public void setCustomCodecLst(String codecs)
    {
        if (codecs == null || codecs.length() == 0)
            fCustomCodecLst = sCodecsLstDef;
        else
            fCustomCodecLst = codecs;
        fCustomCodecLst = fCustomCodecLst.replaceAll("\\s+","");
    }

    /**
     * When false, a headset button only reports eBluetoothButtonClick to the system listener and
     * does not queue any answer or drop.
     */
    private boolean fBluetoochManageButton = true;

    public void setBluetoochManageButton(boolean value)
    {
        fBluetoochManageButton = value;
    }

    public boolean getBluetoochManageButton()
    {
       return fBluetoochManageButton;
    }

    public String getCustomCodecLst()
    {
       return fCustomCodecLst;
    }

    /**
     * Rebuilds all four tone buffers only when the country code changes, ignoring case. The
     * previous code, or "fr" when none is stored, is passed next to the new one to
     * phoneToneByCountry. From the constructor, "fr" meets a null previous code, builds the tones
     * and records "fr"; a later "FR" does nothing.
     */
    public void setToneCountry(String toneCountry)
    {
        if (fLastToneCountry == null || !fLastToneCountry.equalsIgnoreCase(toneCountry))
        {
            if (fLastToneCountry == null || fLastToneCountry.length() == 0)
                fLastToneCountry = "fr";
            // The network search tone is generated at 0.5 and the ringback, call-waiting and
            // call-end tones at 0.7, all in the 8 kHz 8-bit format.
            fToneNetworkSearch = SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(toneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneNetworkSearch), sToneRate, sToneBit,0.5F);
            fToneRingback = SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(toneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneRingback), sToneRate, sToneBit, 0.7F);
            fToneCallWaiting = SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(toneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneCallWaiting), sToneRate, sToneBit, 0.7F);
            fToneCallEnd = SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(toneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneCallEnd), sToneRate, sToneBit, 0.7F);
            fLastToneCountry = toneCountry;
        }
    }

    public String getToneCountry()
    { return fLastToneCountry == null ? "" : fLastToneCountry;}

    /**
     * Master switch for the extra tones. Each per-tone getter below returns its own flag ANDed
     * with this switch unless ignoreToneExtra is true. With the call-end beep on and extras off,
     * the getter gives false, or true when ignoreToneExtra is passed.
     */
    private boolean fToneExtraToneEnable = true;

    public boolean getToneExtraEnabled()
    {  return fToneExtraToneEnable;  }

    public void setToneExtraEnabled(boolean toneExtraDisable)
    {  fToneExtraToneEnable = toneExtraDisable;  }


    private boolean fToneCallWaitingBeepEnabled = false;

    public boolean getToneCallWaitingBeepEnabled(boolean ignoreToneExtra)
    { return fToneCallWaitingBeepEnabled && (ignoreToneExtra || getToneExtraEnabled());  }

    public void setToneCallWaitingBeepEnabled(boolean toneCallWaitingBeepEnable)
    {  fToneCallWaitingBeepEnabled = toneCallWaitingBeepEnable;  }


    private boolean fToneCallWaitingOnHoldBeepEnabled = false;

    public boolean getToneCallWaitingOnHoldBeepEnabled(boolean ignoreToneExtra)
    {  return fToneCallWaitingOnHoldBeepEnabled && (ignoreToneExtra || getToneExtraEnabled());    }

    public void setToneCallWaitingOnHoldBeepEnabled(boolean toneCallWaitingOnHoldBeepEnable)
    {  fToneCallWaitingOnHoldBeepEnabled = toneCallWaitingOnHoldBeepEnable;  }



    private boolean fToneCallWaitingVibratorEnabled = true;

    public boolean getToneCallWaitingVibratorEnabled(boolean ignoreToneExtra)
    { return fToneCallWaitingVibratorEnabled && (ignoreToneExtra || getToneExtraEnabled());  }

    public void setToneCallWaitingVibratorEnabled(boolean toneCallWaitingVibratorEnable)
    {   fToneCallWaitingVibratorEnabled = toneCallWaitingVibratorEnable;   }


    private boolean fToneCallEndBeepEnable = false;

    public boolean getToneCallEndBeepEnabled(boolean ignoreToneExtra)
    { return fToneCallEndBeepEnable && (ignoreToneExtra || getToneExtraEnabled());  }

    public void setToneCallEndBeepEnabled(boolean toneCallEndBeepEnable)
    {  fToneCallEndBeepEnable = toneCallEndBeepEnable; }

    private int fAudioFilterMode = AUDIO_FILTER_MODE_SPEAKER_ONLY; // Audio filter setting

    public int getAudioFilterMode()
    { return fAudioFilterMode; }

    /**
     * Stores the mode and, only while the stack exists and a valid call is up, applies it at once
     * using the current speaker state. Without a call the mode is applied later, at network start
     * or at the next speaker switch.
     */
    public void setAudioFilterMode(int filterMode)
    {
        fAudioFilterMode = filterMode;
        if (fAmSipTask != null && getNbValidCall()!= 0)
        {
            if (getSpeakerEnabled() )
                _AudioFilter(fAudioFilterMode != AUDIO_FILTER_MODE_NONE);
            else
                _AudioFilter(fAudioFilterMode == AUDIO_FILTER_MODE_ALWAYS);
        }
    }

    /**
     * TLS option bits passed to amoptionsettlscertificate when the transport starts with bit
     * 0x100, so a change only affects the next network start.
     */
    private int fSIPTLSFlags = eSIPTLS_MODE_RECOMMENDED;
    // Modes above 4096 are taken as raw TLS flags
    public void setSIPTLSMinVersionMode(int mode)
    {
       if (mode == SIPTLS_MIN_VERSION_ACCEPT_RECOMMENDED)
       {
           fSIPTLSFlags = eSIPTLS_MODE_RECOMMENDED;
       }
       else
       if (mode > 4096)
       {
           fSIPTLSFlags = mode;
       }
       else
       {
           // Flags build up from mode to mode. V1_1 gives 0x04000000, V1_2 adds 0x10000000 for
           // 0x14000000, and V1_3 adds 0x08000000 for 0x1C000000. ACCEPT_ALL leaves 0, and any
           // value from 5 up to 4096 acts like V1_3.
           fSIPTLSFlags = 0;
           if (mode != SIPTLS_MIN_VERSION_ACCEPT_ALL)
           {
               if (mode >= SIPTLS_MIN_VERSION_ACCEPT_V1_1)
                   fSIPTLSFlags |= eSSL_OP_NO_TLSv1;
               if (mode >= SIPTLS_MIN_VERSION_ACCEPT_V1_2)
                   fSIPTLSFlags |= eSSL_OP_NO_TLSv1_1;
               if (mode >= SIPTLS_MIN_VERSION_ACCEPT_V1_3)
                   fSIPTLSFlags |= eSSL_OP_NO_TLSv1_2;
           }
       }
    }


////////////////////////// BLUETOOTH
    private boolean fBluetoothScoOn = false;
    /**
     * Whether this engine asked for SCO routing. Only _setBlueToothON writes it, and
     * getInBluetoothStream returns it.
     */
    private boolean fBluetoothStartedOn = false;
    /**
     * Reentrancy guard. _CleanBluetoothVariables calls BluetoothDeviceClose, which calls it back,
     * and the guard turns that nested call into a no-op.
     */
    private boolean fInBluetoothCleanVar = false;
    /**
     * Headset answer and drop requests set by the receiver and acted on by fOnRun, which clears
     * each flag before acting. Stopping routing or disabling the button feature discards them.
     */
    private boolean fBluetoothNeedAnswer = false;
    private boolean fBluetoothNeedDrop = false;
    /**
     * Set by an AUDIO vendor event and cleared on ACL disconnect. While true, a ringing call does
     * not start SCO, and a headset audio disconnect only re-applies routing instead of counting as
     * a button press.
     */
    private boolean fBluetoothIsPlantronics;

    /**
     * Handler that repeats _toneAlert every 5 s while ringing in vibrate mode over Bluetooth.
     * Setting it to null stops the repeat, because the runnable reposts itself only while the
     * field is set.
     */
    private Handler fDiscretBluetoothRinger;

    private String fBluetoothDeviceConnectedName;
    private boolean fBluetoothDeviceIsConnected = false;
    /**
     * Connection type from the previous _CheckConnectivity pass: 0 none or unusable address, 1
     * Wi-Fi, 2 any other type.
     */
    private int fLastConection;

    /**
     * Single-thread executor whose presence marks that a Bluetooth open was scheduled; it is shut
     * down and cleared on disable and in OnDestroy.
     */
    private ExecutorService fExecutorService = null;

    private BluetoothHeadset fBluetoothHeadset = null;
    private BluetoothA2dp fBluetoothA2dp = null;
    private BluetoothAdapter fBluetoothAdapter = null;
    /**
     * Set by Bluetooth callbacks, which may run outside the handler. The handler clears it and
     * re-runs audio routing if a call is active.
     */
    private boolean fBluetoochConnectionChanged = false;
    private SoftphoneEngineBluetoothReceiver fSoftphoneEngineBluetoothReceiver = null;

    /**
     * Walks every session of every call of every terminal, but only when the value actually
     * changes.
     */
    public void setAutoRestartVideoAfterHold(boolean zEnable) {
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
        // Terminals are stopped only when no network wait is running and the current network is no
        // longer allowed. For example, refusing mobile data while on cellular stops every terminal
        // with stopCnx(false, true).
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
        setSpeakerEnabled(false);
        setVolumeControlToApp(false);
        // fContext is cleared right after, so OnDestroy's Bluetooth close and audio work never
        // reach the old context.
        if (fContext != null && fSoftphoneEngineBluetoothReceiver != null) {
            fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
        }
        fContext = null;
        fSoftphoneSystemListener = null;

        // OnDestroy force-stops the shared stack with _stopAmSipTask(true), which sets the count
        // to zero whatever other engines still hold.
        OnDestroy();
        stopVideoBackgroundThread();
        // The field is static, so this clears the task for every engine instance; after the forced
        // stop in OnDestroy it is already null.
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
        // Without zForce, video also needs the running transport mode to have no 0xF0 bits and
        // capability to be set. For example, mode 0x101 allows video but 0x110 does not, since
        // 0x110 & 0xF0 = 0x10.
        return fVideoEnabled && (zForce || ((fNetworkstartedAsSecure & 0xF0) == 0 && getVideoCapability()));
    }

    /**
     * this method is allow to change the Hardware H264 codec to be used.
     */
    public void setVideoH264_Hardware(boolean enable_h264_encoder_hwd) {
        // One flag drives both encoder and decoder, so the getter returns the decoder flag as the
        // shared value.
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
        // Clearing the pending flags keeps a button press that is already queued from answering or
        // dropping at the next handler pass.
        fEnableBluetoothButton = enable;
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

    /**
     * Fetches the shared AmsipTask lazily and disarms the no-INVITE deadline. It does not
     * initialise the stack; _startAmSipStack does that.
     */
    private static void _initAmSipTask() {
        if (fAmSipTask == null) {
            fAmSipTask = AmsipTask.getAmsipTask();
            fWaitINVITE = 0;
        }
    }

    /**
     * Each call increments the reference count, even when no task could be fetched. Only the call
     * that brings the count to 1 runs aminit, registers audio, selects sound card 0 and marks
     * fInited and fInitedFirst. It also resets fCheckNetWorkReady, so the next connectivity pass
     * treats the IP as a new baseline.
     */
    private static void _startAmSipStack() {
        while (fInStartStop) {
            SystemClock.sleep(2);
        }
        fCheckNetWorkReady = false;
        fInStartStop = true;
        fNbAmSipTask++;
        if (fAmSipTask == null) {
            _initAmSipTask();
        }
        if (fAmSipTask != null) {
            if (fNbAmSipTask == 1) {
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

    /**
     * Decrements the reference count and returns true only when it reaches 0 and the stack was
     * stopped, quit and dropped. zKillAll first sets the count to 1, so all holders go in one
     * call. Count 3 without zKillAll gives 2 and false; with it, 0 and true. With no task it just
     * zeroes the count.
     */
    private static Boolean _stopAmSipTaskStatic(boolean zKillAll) {
        Boolean result = false;
        while (fInStartStop) {
            SystemClock.sleep(2);
        }
        fCheckNetWorkReady = false;
        fInStartStop = true;
        if (fAmSipTask != null) {
            if (zKillAll) {
                fNbAmSipTask = 1;
            }
            if (fNbAmSipTask > 0) {
                fNbAmSipTask--;
            }
            if (fNbAmSipTask == 0) {
                fAmSipTask.stop();
                fAmSipTask.amquit();
                fNetworkstarted = false;
                fInited = false;
                fAmSipTask = null;
                result = true;
            }
        } else {
            fNbAmSipTask = 0;
        }
        fInStartStop = false;
        return result;
    }

    /**
     * Per-instance cleanup runs only after the stack was really torn down: the cached video port
     * is cleared, the network wait ends, all tones stop and the speaker is turned off.
     */
    private void _stopAmSipTask(boolean zKillAll) {
        if (_stopAmSipTaskStatic(zKillAll)) {
            fVideoInternalPort = 0;
            _ResetWaingNetWork(false);
            _stopTonePlay();
            setSpeakerEnabled(false);
        }
    }

    /**
     * Disarms the INVITE deadline and drops one stack reference, so the stack survives while other
     * holders remain.
     */
    private final void _ResetAmSip() {
        fWaitINVITE = 0;
        _stopAmSipTask(false);
    }

    /**
     * With createnew, an unknown ID gets a new SoftphoneTerminal built with this engine. It is not
     * linked here; it joins fTerminalLst only when it reports eSession_Create.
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

    /**
     * Matches "login.community", ignoring case. Login 1001 in community demo matches "1001.DEMO",
     * which is the same user name that eSession_Initiated registers with the stack.
     */
    private final SoftphoneTerminal findSoftphoneTerminalbyUserName(String userName) {
        SoftphoneTerminal result = fTerminalLst;
        while (result != null) {
            String login = result.getLogin() + "." + result.getCommunity();
            if (login.equalsIgnoreCase(userName)) {
                break;
            }
            result = result.fNext;
        }
        return result;
    }

    /**
     * Searches the terminals in list order and returns the first call with the given ID, or null.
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

    /**
     * Session lookups by dialog ID and by call ID both return the first match in list order; the
     * public session methods use the dialog ID form.
     */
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

    /**
     * Writes the audio codec table in custom-list order. A slot is used only when
     * amcodecinfomodify returns 0, so a name the stack rejects leaves its slot to the next name,
     * and unknown names are skipped. zForce puts OPUS in slot 0 and then keeps only G722 and G711
     * names. Free slots up to 10 are blanked, then video fills up to 5.
     */
    private final void _EnableCodecList(boolean zForce) {
        if (fAmSipTask != null) {
            int index = 0;
            // Also marks OPUS as already added, so an "opus" entry in the list cannot take a
            // second slot.
            Boolean set_0_to_opus = zForce;
            Boolean audioCodecwg711 = false;
            String cCustomCodecLst = getCustomCodecLst();
            if (cCustomCodecLst == null || cCustomCodecLst.length() == 0) {
                cCustomCodecLst = "g722,SPEEX,PCMU,PCMA,GSM";
            }
            if (cCustomCodecLst.length() > 0) {
                String[] codeclst = cCustomCodecLst.split(",", 0);
                if (set_0_to_opus) {
                    // The forced OPUS entry moves the index forward whatever the stack returns.
                    fAmSipTask.amcodecinfomodify(index, 1, "OPUS/48000", 65, 0, 1);
                    index++;
                }
                for (int cpt = 0; cpt < codeclst.length && index < 10; cpt++) {
                    String codec = codeclst[cpt];
                    if (codec.length() != 0) {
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
                // The recursion ends because the second pass finds the default list equal to
                // cCustomCodecLst. A list of only "amr" fills no slot, is replaced by the default
                // and rebuilt once. The replacement is stored, so the custom list is lost.
                setCustomCodecLst("g722,SPEEX,PCMU,PCMA,GSM");
                if (!getCustomCodecLst().equalsIgnoreCase(cCustomCodecLst)) {
                    _EnableCodecList(zForce);
                    return;
                }
            }
            // always offer G.711 when the list has none
            if (index + 2 < 10 && !audioCodecwg711) {
                // Adds PCMA then PCMU only when two free slots remain: index 7 adds both at 7 and
                // 8, while index 8 adds none because 8 + 2 is not below 10.
                if (fAmSipTask.amcodecinfomodify(index, 1, "PCMA/8000", 0, 0, 0) == 0) {
                    index++;
                }
                if (fAmSipTask.amcodecinfomodify(index, 1, "PCMU/8000", 0, 0, 0) == 0) {
                    index++;
                }
            }
            // Blanking every remaining slot drops codecs left over from an earlier, longer list.
            while (index < 10) {
                fAmSipTask.amcodecinfomodify(index, 0, "", 0, 0, 0);
                index++;
            }
            fAmSipTask.amcodecattrmodify(0, 0);
            index = 0;
            // VP8, H264 and H263-1998 are offered in that order. If the stack rejects the
            // bandwidth attributes, capability is switched off and every video slot is blanked, so
            // later getVideoEnable(false) calls are false as well.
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

    /**
     * Switches the stack's WebRTC audio processing with a fixed parameter set; only the first
     * argument depends on enable. It does nothing before the stack task exists.
     */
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

    /**
     * Scans AVC MediaCodecs on a new thread when forced or when a wanted direction has no codec
     * listed yet. If hardware is wanted, it then polls codec_loaded every 20 ms for up to maxwait
     * ms: 40 gives two polls, and anything under 20 does not wait. A slower scan leaves
     * setupPreferenceH264Filter seeing nothing loaded.
     */
    private void configureH264Hardware(boolean forceCheck, int maxwait) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (forceCheck || (AmsipMediaCodecFinder.AvcEncoders.size() == 0 && fVideoH264EncHwd)
                    || (AmsipMediaCodecFinder.AvcDecoders.size() == 0 && fVideoH264DecHwd)) {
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

    /**
     * Clears the selected MediaCodec infos, then, once the scan has finished, registers the
     * MediaCodec H264 encoder and decoder with the stack and selects the first listed codec of
     * each. Filter names then go to options 1023 or 1024 depending on whether hardware is wanted
     * and a codec was selected. If the scan is unfinished, only the clearing happens.
     */
    private void setupPreferenceH264Filter() {
        MSH264AHEncoder.mMediaCodecInfo = null;
        MSH264AHDecoder.mMediaCodecInfo = null;
        if (AmsipMediaCodecFinder.codec_loaded) {
            if (AmsipMediaCodecFinder.AvcEncoders.size() > 0) {
                if (fAmSipTask.registermsh264mediaencoder(Build.VERSION.SDK_INT) >= 0) {
                    Log.i("softphone", "MediaCodec Encoder H264 available!");
                }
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
	
	// pIPMode bits: 0x100 = TLS transport, 0x01 = SRTP media, 0xF0 = smaller register timer
	private final boolean _InitAmSipNetwork(int pIPMode)
	{
		// Starts the transport once: TLS when bit 0x100 is set, otherwise TCP. If the running mode
		// differs, nothing is configured and false is returned; running 0x100 and asked for 0x101
		// fails. On a match, every option is set again, the quality timer is armed 2 s ahead and
		// the task is started on fOnRun.
		boolean bSipStarted = false;
		if (fAmSipTask != null)
		{
			if (!fNetworkstarted)
			{
				// The mode is recorded even when the start fails, but fNetworkstarted stays false,
				// so the next call tries the start again and records its own mode.
				fNetworkstarted = fAmSipTask.amnetworkstart((pIPMode & 0x100) != 0 ? "TLS" : "TCP", 0) >= 0;
				fNetworkstartedAsSecure = pIPMode;
			}
			if (fNetworkstarted && fNetworkstartedAsSecure == pIPMode)
			{
				// Spaces in the app name and version become underscores, so the user agent string
				// has no blanks between its slash-separated parts.
				fAmSipTask.amoptionsetuseragent("VoicePad-" +fAppName.replace(' ', '_') +"_"+ fAppVersion.replace(' ', '_') +"/"+ fAmSipTask.amoptiongetversion() +"/mobile-a");
				_EnableCodecList(false);
				fAmSipTask.amoptionselectinsoundcard(0);
				fAmSipTask.amoptionselectoutsoundcard(0);
				fAmSipTask.amoptionenableechocanceller(0, 0, 0);
				fAmSipTask.amoptionsetvolumegain(1, 0.95f);
				fAmSipTask.amoptionsetjittermode(-40);
				fAmSipTask.amoptionvideosetjittermode(-20);
				fAmSipTask.amoptionsetaudiooptioninteger(5000, AudioCompatibility.getRate(16000));
				// At start only ALWAYS turns the filter on; setSpeakerEnabled and
				// setAudioFilterMode re-evaluate it later against the speaker state.
				_AudioFilter(fAudioFilterMode == 2);
				fAmSipTask.amoptionsetaudiooptioninteger(5021, 1);
				fAmSipTask.amoptionsetoptioninteger(1025, 0);
				fAmSipTask.amoptionsetoptioninteger(1031, 0);
				fAmSipTask.amoptionsetoptioninteger(2006, 1);
				fAmSipTask.amoptionsetoptioninteger(1002, 1);
				fAmSipTask.amoptionsetoptioninteger(2004, fIPMode);
				fAmSipTask.amoptionsetoptioninteger(1005, 0);
				
				fAmSipTask.amoptionsetoptioninteger(1003, 1);
				fAmSipTask.amoptionsetoptioninteger(1006, 0);
				fAmSipTask.amoptionsetoptioninteger(1035, 0);
								
				// A TLS transport also gets the cipher string and the flags built by
				// setSIPTLSMinVersionMode.
				if ((pIPMode & 0x100) != 0)
				{
					fAmSipTask.amoptionsettlscertificate(null, null, null, null, "HIGH:-COMPLEMENTOFDEFAULT", fSIPTLSFlags, 0);
					fAmSipTask.amoptionsetoptioninteger(0, 0);
				}

				// Bit 0x01 selects the secured RTP profile for both media profile options; without
				// it both get the plain profile.
				if ((pIPMode & 1) != 0)
				{
					fAmSipTask.amoptionsetoptionstring(1014, "RTP/SAVP");
					fAmSipTask.amoptionsetoptionstring(1015, "RTP/SAVP");
				} 
				else
				{
					fAmSipTask.amoptionsetoptionstring(1014, "RTP/AVP");
					fAmSipTask.amoptionsetoptionstring(1015, "RTP/AVP");
				}
				
				fAmSipTask.amoptionsetoptionstring(1203, "100rel, replaces");
				fAmSipTask.amoptionenablesessiontimers(0);
				fAmSipTask.amoptionsetinitialaudioport(0);
				fAmSipTask.amoptionsetallowedmethods("INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, REFER, NOTIFY, MESSAGE");
				fAmSipTask.amoptionsetaudiodscp(46);
				
				// Only in a mode without 0xF0 bits is the internal video port probed and written
				// to option -1000.
				if ((pIPMode & 0xf0) != 0)
					fAmSipTask.amoptionsetoptioninteger(9001, 1);
				else 
				{
					fAmSipTask.amoptionsetoptioninteger(9001, 0);
					fAmSipTask.amoptionsetoptioninteger(-1000, getInternalVideoPort());
				}

				if (getVideoEnable(false))
				{
					Log.i("softphone", "VideoHardware wanted: "+ fVideoH264EncHwd);
					//default value
					fAmSipTask.amoptionsetoptionstring(1023,"MSVideoOutGlAndroid");
					fAmSipTask.amoptionsetoptionstring(1024,"MSVideoOutAndroid");
					
					// Forces a codec rescan but waits at most 40 ms, so the preference set right
					// after may see no codecs on the first start.
					configureH264Hardware(true, 40);
					setupPreferenceH264Filter();
				}
				bSipStarted = true;
			}
			if (bSipStarted)
			{
				fTimerCheckQuality = _TimerStart(2);
				fAmSipTask.start(fOnRun);
			}
		}
		return bSipStarted;
	}
	
	private final void _NetworkError(SoftphoneTerminal pTerminal, int pErrorCode, String pErrorReason)
	{
		// Starts a network wait only if none runs and the terminal is registered. The wait lasts
		// the register expiry capped at 11 s: expiry 60 gives 11 s, expiry 5 gives 5 s. A stopped
		// or expiry-less terminal gets eError_TimeOut at once, and further errors during a wait
		// are ignored.
		if (fWaitingNetwork == 0)
		{
			if (pTerminal.getConnexionStatus() == SoftphoneTerminal.sCnxStatus.eStatus_Run)
			{
				final int nExpire = pTerminal.RegisterExpireInS();
				if (nExpire > 0)
				{
					if (nExpire > 11)
						fWaitingNetwork = _TimerStart(11);
					else 
						fWaitingNetwork = _TimerStart(nExpire);
				} 
				else 
					_ResetWaingNetWork(false);
			}
			else 
				_ResetWaingNetWork(false);
			
			Log.w("SIP", "Network _NetworkError. fWaitingNetwork:"+ fWaitingNetwork);
			
			if (fWaitingNetwork == 0)
				pTerminal.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_TimeOut, pErrorCode, pErrorReason);
			else 
			{
				// The search tone is held back 2 s, and the system listener hears eNetworkEvent as
				// soon as the wait starts.
				fWaitingNetworkDelayAlert = _TimerStart(2);
				if (fSoftphoneSystemListener != null)
					fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eNetworkEvent);
			}
		}
	}
	private final void _ResetWaingNetWork(boolean pCallOnNet)
	{
		// Does nothing when no wait runs. Otherwise it clears both deadlines, refreshes tones so
		// the search tone stops, and reports eNetworkEvent only when pCallOnNet is true, as it is
		// after a successful REGISTER.
		if (fWaitingNetwork != 0)
		{
			fWaitingNetwork = 0;
			fWaitingNetworkDelayAlert = 0;
			_updateTone();
			if (fSoftphoneSystemListener != null && pCallOnNet)
				fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eNetworkEvent);
		}
	}
	
	private final int onAmsipRegistrationEvent(Message pMessage, int pmResult)
	{
		// Handles REGISTER results for the terminal whose register ID matches pmResult: what 0 is
		// handled as success and 1 as failure. Negative what values and unknown IDs are ignored.
		// The method returns 0 on every path.
		if (pMessage.what >= 0)
		{
			SoftphoneTerminal vTerminal = findSoftphoneTerminalByRegisterID(pmResult);
			if (vTerminal != null)
			{
				// The message object holds the native event handle as a Long; fOnRun releases it
				// after this returns.
				long ev = pMessage.obj != null ? ((Long)pMessage.obj).longValue() : 0;
				String sReason = fAmSipTask.ameventgetreason(ev);
				String sResponseHeader;
				int nStatusCode = fAmSipTask.ameventgetstatuscode(ev);
				switch (pMessage.what)
				{
				case 0:
					_ResetWaingNetWork(true);
					vTerminal.registerSuccessReceived();
					if (fAmSipTask == null)
					{
						Log.e("Softphone Engine", "fAmSipTask==null ; bad state");
						return 0;
					}
					// The expiry comes from the response Expires header, else from the smallest
					// expires= among the Contact headers, else from the request's Expires header.
					// A value of 0 or less moves the terminal to eStatus_Stop; a positive value
					// updates the interval and marks a non-stopped terminal running.
					sResponseHeader = fAmSipTask.ameventgetresponseheader(ev, "expires", 0);	// ask for expires
					if (sResponseHeader == null || sResponseHeader.length() == 0)
					{
						// No expires header: keep the smallest expires found in the contact headers
						int index = 0;
						int min_expires = -1;
						String sVal;
						do
						{
							// For the contact "<sip:a@b>;expires=30;q=1", the part from '>' is
							// ">;expires=30;q=1", the value becomes "30" and min_expires is 30.
							// The loop stops at the first missing header or at a bracketed contact
							// without expires=.
							sVal = fAmSipTask.ameventgetresponseheader(ev, "contact", index++);
							if (sVal != null && sVal.length() > 0)
							{
								String sAddress = sVal.indexOf('<') != -1 ? sVal.substring(sVal.indexOf('<')) : "";
								if (sAddress.length() != 0)
								{
									String sParams = sVal.substring(sVal.indexOf('>'));
									if (sParams.indexOf("expires=") != -1)
									{
										// contact party header found, and expires detected in this header...
										sVal = sParams.substring(sParams.indexOf("expires=") + 8);
										int next_stop = sVal.indexOf(";");
										if (next_stop != -1)
											sVal = sVal.substring(0, next_stop);
										try
										{
											final int expire_this_value = Integer.parseInt(sVal);
											if (expire_this_value >= 0 && (expire_this_value < min_expires || min_expires == -1))
											{
												sResponseHeader = sVal;
												min_expires = expire_this_value;
											}
										}
										catch (Exception e)
										{}
									}
									else
										sVal = null;
								}
							}
						}
						while (sVal != null);
					}
					if (sResponseHeader == null || sResponseHeader.length() == 0)
					{
						sResponseHeader = fAmSipTask.ameventgetrequestheader(ev, "expires", 0);
					}
					
					if (sResponseHeader != null && sResponseHeader.length() > 0)
					{
						// Server specified expires value: ensure internal hop status is set !
						try
						{
							int nValue = Integer.parseInt(sResponseHeader);
							if (nValue > 0)
							{
								vTerminal.setExpireInterval(nValue);
								if (vTerminal.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop)
									vTerminal.setConnexionStatus(SoftphoneTerminal.sCnxStatus.eStatus_Run);
							}
							else 
								vTerminal.setConnexionStatus(SoftphoneTerminal.sCnxStatus.eStatus_Stop);
						}
						catch (Exception e)
						{}
					}
					else
					{
						// Server NOT specified expires value: keep our previous expire internal
						vTerminal.setExpireInterval(vTerminal.getExpireInterval());
						if (vTerminal.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop)
							vTerminal.setConnexionStatus(SoftphoneTerminal.sCnxStatus.eStatus_Run);
					}
					break;
					
				case 1:	// Errors
					// A zero status code means no SIP response came back, so the failure goes to
					// _NetworkError; real codes map to terminal errors. 423 only adopts the
					// server's Min-Expires for the next REGISTER.
					if (sReason == null)
						sReason = "Timeout";
					if (nStatusCode != 0)
					{
						switch (nStatusCode)
						{				
						case 423:
							sResponseHeader = fAmSipTask.ameventgetresponseheader(ev, "min-expires", 0);
							int nExpire = -1;
							if (sResponseHeader != null && sResponseHeader.length() > 0)
							{
								// Values longer than 13 characters lose their first 13 before
								// parsing; a parse failure or a non-positive value leaves the
								// interval unchanged.
								if (sResponseHeader.length() > 13)
									sResponseHeader = sResponseHeader.substring(13);
								try
								{
									nExpire = Integer.parseInt(sResponseHeader);
								}
								catch (Exception e)
								{}
								if (nExpire > 0)
									vTerminal.setExpireInterval(nExpire);
							} 
							break;
								
						case 401:
						case 408:
							// 401 and 408 become a login failure only when incLoginFail returns
							// false; otherwise no error is raised.
							if (!vTerminal.incLoginFail())
								vTerminal.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_LoginFail, nStatusCode, sReason);
							break;
								
						case 404:
							vTerminal.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_LoginFail, nStatusCode, sReason);
							break;
								
						case 403:
							vTerminal.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_Refused, nStatusCode, sReason);
							break;
								
						default:
							vTerminal.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_Misc, nStatusCode, sReason);
						}
					}
					else
					{
						_NetworkError(vTerminal, nStatusCode, sReason);
					}
					break;
				}
			}
		}
		return 0;
	}


	private final int onAmsipCallEvent(Message msg) {
		try {
			// Returns -1 for no event, for a terminal it cannot find and for any exception thrown
			// during handling, and 0 otherwise. The terminal comes from the known session's call
			// ID or, for a new call, from the request user name in "login.community" form.
			long evt = (msg.what >= 0) && (msg.obj != null) ? (Long) msg.obj : 0;
			if( evt == 0 )
				return -1;

			int tid = fAmSipTask.ameventgettid(evt);
			int cid = fAmSipTask.ameventgetcid(evt);
			int did = fAmSipTask.ameventgetdid(evt);
			int code = fAmSipTask.ameventgetstatuscode(evt);
			// CallLineID is read from the request first, then from the response. Values longer
			// than 11 characters keep what follows the first 12, so a 12-character value becomes
			// empty.
			String callLineID = fAmSipTask.ameventgetrequestheader(evt, "CallLineID", 0);
			if( callLineID == null || callLineID.length() == 0 )
				callLineID = fAmSipTask.ameventgetresponseheader(evt, "CallLineID", 0);
			if( callLineID != null && callLineID.length() > 11 )
				callLineID = callLineID.substring(12);

			AmSipCall.AmSipSession session = findSessionByCID( cid);
			SoftphoneTerminal terminal = session != null ? session.getAmSipCall().getTerminalOwner() : null;
			if( terminal == null ) {// case new incoming call
				String username = fAmSipTask.ameventgetrequestusername(evt);
				if( username != null )
					terminal = findSoftphoneTerminalbyUserName(username);
			}
			if( terminal == null )
				return -1;// unknown to us

			// Finds the session in the chosen terminal without creating it; a miss means a dialog
			// this terminal does not know.
			session = terminal.getSession(did, tid, cid, false, callLineID);
			if( session == null ) {
				if( msg.what == 2 ) {// incoming call
					// Event kind 2 builds a new call and session. If no session can be made, the
					// INVITE is refused at once with 480.
					AmSipCall call = terminal.newAmSipCall(cid, did, tid, false, false, "", callLineID, false);
					session = call.getSessionByDID(did, tid, cid, true, callLineID);
					if( session == null )
						fAmSipTask.amsessionanswer(tid, did, 480, 0);// Temporarily Unavailable
					else {
						session.setWaitAnswer(true);
						session.setPeerNameRaw(fAmSipTask.ameventgetrequestheader(evt, "from", 0));
						session.setServiceInfoRaw(fAmSipTask.ameventgetrequestheader(evt, "service-info", 0));

						String answerMode = fAmSipTask.ameventgetrequestheader(evt, "answer-mode", 0);
						// An Answer-Mode value of "auto" still sends 180 but answers through
						// NeedAnswer without raising ringing. Otherwise ringing is raised only
						// when the mode has no 0xF0 bits, and video follows the offer.
						if( answerMode != null && answerMode.length() != 0 && answerMode.equals("auto") ) {
							fAmSipTask.amsessionanswer(tid, did, 180, 0);// Ringing
							session.NeedAnswer();
						} else {
							fAmSipTask.amsessionanswer(tid, did, 180, 0);// Ringing
							if( getVideoEnable(false) && fAmSipTask.ammessagegetrequestvideortpdirection(evt) >= 0 )
								session.startVideoHard(true, true);
							if( (fNetworkstartedAsSecure & 0xf0) == 0 )
								session.setSessionEvent(AmSipCall.sSessionEvent.eSession_Ringing);
							if( getVideoEnable(false) && fAmSipTask.ammessagegetrequestvideortpdirection(evt) >= 0 )
								session.startVideo(true);
							else
								session.stopVideo();
						}
						session.updateFromEvt(evt);
					}
				} else {
					Log.e("softphone", "unknow call. Reject it");
					// A dialog the terminal does not know is ended: with a dialog ID the stop
					// carries 200, without one it carries 487.
					if( did != 0 )
						fAmSipTask.amsessionstop(cid, did, 200);// OK
					else
						fAmSipTask.amsessionstop(cid, 0, 487);// Request Terminated
				}
				return 0;
			}
			// Every event for a known session first refreshes it from the event, and a non-empty
			// CallLineID replaces the stored one.
			session.updateFromEvt(evt);
			if( callLineID != null && callLineID.length() != 0 )
				session.setCallLineID(callLineID);
			switch( msg.what ) {
			default:
				break;

			case 5:
			case 6: {
				/*
				 * a 183 with early media stops the ringback tone.
				 */
				session.setPeerNameRaw(fAmSipTask.ameventgetrequestheader(evt, "to", 0));

				// Only kind 6 looks at the provisional code. 180 turns ringback on and adopts each
				// two-letter country from Alert-Info headers; "<urn:alert:locale:country:de>"
				// yields "de". 183 with an audio direction turns ringback off and enables audio
				// I/O.
				if( msg.what == 6 ) {
					if( code == 180 ) {
						String alertInfo = fAmSipTask.ameventgetresponseheader(evt, "alert-info", 0);
						// Walks Alert-Info headers by index until one is missing or empty; a
						// header without the country URN is skipped.
						for( int l = 0; alertInfo != null && alertInfo.length() != 0; l++ ) {
							int i = alertInfo.contains("<urn:alert:locale:country:") ? alertInfo.lastIndexOf(':') + 1 : 0;
							if( i != 0 ) {
								int j = alertInfo.indexOf('>');
								String country = alertInfo.substring(i, j);
								if( country.length() == 2 )
									setToneCountry(country);
							}
							alertInfo = fAmSipTask.ameventgetresponseheader(evt, "alert-info", l + 1);
						}
						session.setNeedRingBackTone(true);
					} else if( code == 183 ) {
						if( fAmSipTask.ammessagegetrequestaudiortpdirection(evt) >= 0 ) {
							session.setNeedRingBackTone(false);
							_updateTone();
							AudioOutput.beready = true;
							AudioInput.beready = true;
						}
					}
					session.setSessionEvent(AmSipCall.sSessionEvent.eSession_Alerting);
				}
			}
				break;
			case 4:
			case 8:
			case 9:
			case 10:
			// 302 follows the Contact to the login named in X-ConnectWithID, 408 ends the session,
			// and code 0 starts the network wait. Kind 9 then picks a session error by code. 422,
			// 401, 407 and every 3xx are left for a retry; other codes end in an error and a tone
			// refresh.
			case 11: {
				boolean processed = false;
				String reason = fAmSipTask.ameventgetreason(evt);
				if( reason == null )
					reason = "Timeout - No Answer (NoNetwork?)";

				if( code == 302 ) {
					String cidHere = fAmSipTask.ameventgetresponseheader(evt, "X-ConnectWithID", 0);
					// Values longer than 17 characters keep what follows the first 17; the result
					// is compared with terminal logins.
					if( cidHere != null && cidHere.length() > 17 )
						cidHere = cidHere.substring(17);

					String contactToNext = null;
					if( cidHere != null ) {
						contactToNext = fAmSipTask.ameventgetresponseheader(evt, "contact", 0);
						if( contactToNext == null )
							contactToNext = fAmSipTask.ameventgetresponseheader(evt, "m", 0);

						// getTerminalByLogin returns null for an unknown login, which also differs
						// from the owner, so the user gets the vibration pattern in that case too.
						if( session.getAmSipCall().getTerminalOwner() != getTerminalByLogin(cidHere) )
							_tonePlayReferToNewTerminal();
						session.wantReferTo(contactToNext, cidHere);
						session.Free();
					}
				} else if( code == 408 ) {// request timeout
					session.setSessionError(code, reason, true);
					processed = true;
				} else {
					if( code == 0 ) {// no network ?
						_NetworkError(session.getAmSipCall().getTerminalOwner(), code, reason);
						processed = true;
					}

					if( msg.what == 9 ) {
						// reset session can have move to new session if make REFER
						session = terminal.getSession(did, tid, cid, false, callLineID);
						if( session != null ) {
							switch( code ) {
							case 481: {// call does not exist
								session.setSessionError(code, reason, true);
								processed = true;
							}
								break;
							case 480:// Temporarily Unavailable
								break;
							case 486:// busy
								break;
							// Authentication challenges end the session only when
							// RequestFailure(false) returns true. Otherwise nothing is marked
							// processed, and since 401 and 407 are retry codes, no error is raised
							// below.
							case 401: {// unauthorized, retry
								if( session.RequestFailure(false) == true ) {
									session.setSessionError(code, reason, true);
									processed = true;
								}
							}
								break;
							case 407: {// proxy Auth requirement
								if( session.RequestFailure(false) == true ) {
									session.setSessionError(code, reason, true);
									processed = true;
								}
							}
								break;
							// The error is reported only if the session is not already being
							// destroyed, but the code counts as processed either way.
							case 487://Request Terminated
								if( !session.getInDestroy() )
									session.setSessionError(code, reason, false);
								processed = true;
								break;
							default:
								session.setSessionError(code, reason, false);
								processed = true;
								break;
							}
						} else
							_updateTone();
					}
				}

				// 422, 401, 407 and 3xx can be retried
				if( code != 422 && code != 401 && code != 407 && code / 100 != 3 ) {
					if( !processed ) {
						// An unprocessed failure looks the session up again, creating one if
						// needed, so the error is always reported on some session.
						session = terminal.getSession(did, tid, cid, true, callLineID);
						if( session != null )
							session.setSessionError(code, reason, true);
					}
					_updateTone();
				}
			}
				break;
			case 14:
			// A REFER (reason null or "Refer") with a Refer-To is accepted with 202 and passed to
			// wantReferTo, with Referred-By added as a URI header. Without a REFER target, an
			// Event header of hold, talk or reinvite is acted on with 200. Any request not handled
			// as one of those three is answered with 200 at the end.
			case 37: {
				String reason = fAmSipTask.ameventgetreason(evt);

				String referTo = null;
				// Compact header forms "r", "b" and "o" are tried when the full Refer-To,
				// Referred-By or Event header is absent, and the Referred-By header is added under
				// the same form it arrived in.
				if( reason == null || reason.equals("Refer") ) {
					referTo = fAmSipTask.ameventgetrequestheader(evt, "refer-to", 0);
					if( referTo == null || referTo.length() == 0 )
						referTo = fAmSipTask.ameventgetrequestheader(evt, "r", 0);
					if( referTo != null && referTo.length() != 0 ) {
						String cidHere = fAmSipTask.ameventgetrequestheader(evt, "X-ConnectWithID", 0);
						if( cidHere != null && cidHere.length() > 17 )
							cidHere = cidHere.substring(17);

						String referredBy = fAmSipTask.ameventgetrequestheader(evt, "referred-by", 0);
						boolean shortversion = false;
						if( referredBy == null || referredBy.length() == 0 ) {
							referredBy = fAmSipTask.ameventgetrequestheader(evt, "b", 0);
							shortversion = true;
						}

						if( referredBy != null && referredBy.length() != 0 ) {
							int p = referTo.indexOf('<');
							if( p != -1 ) {
								// keep the URI between the angle brackets
								referTo = referTo.substring(p + 1, referTo.indexOf('>'));
							}

							String ref = shortversion ? fAmSipTask.ammessageaddheadertouri(referTo, "b", referredBy) //
									: fAmSipTask.ammessageaddheadertouri(referTo, "Referred-By", referredBy);

							if( ref != null && ref.length() != 0 )
								referTo = "<" + ref + ">";
						}
						// A REFER that names a login of another terminal also vibrates before
						// wantReferTo is called.
						fAmSipTask.amsessionanswerrequest(tid, did, 202);
						if( session.getAmSipCall().getTerminalOwner() != getTerminalByLogin(cidHere) )
							_tonePlayReferToNewTerminal();
						session.wantReferTo(referTo, cidHere);
					}
				}

				String talkCmd = null;
				if( referTo == null || referTo.length() == 0 ) {// we check if can do talk&hold
					talkCmd = fAmSipTask.ameventgetrequestheader(evt, "event", 0);
					if( talkCmd == null || talkCmd.length() == 0 )
						talkCmd = fAmSipTask.ameventgetrequestheader(evt, "o", 0);
					if( talkCmd != null && talkCmd.length() != 0 ) {
						// hold puts the session on hold; talk answers a session not yet ready for
						// speech or resumes a held one; reinvite resumes a held session or else
						// refreshes it with a new SDP.
						if( talkCmd.equals("hold") ) {
							fAmSipTask.amsessionanswerrequest(tid, did, 200);
							session.hold(true);
						} else if( talkCmd.equals("talk") ) {
							fAmSipTask.amsessionanswerrequest(tid, did, 200);
							if( !session.getIsReadyToSpeech() )
								session.NeedAnswer();
							else
								session.hold(false);
						} else if( talkCmd.equals("reinvite") ) {
							fAmSipTask.amsessionanswerrequest(tid, did, 200);
							if( session.getHeld() )
								session.hold(false);
							else
								fAmSipTask.amsessionrefreshwithnewsdpid(did);
						} else
							talkCmd = null;
					} else
						talkCmd = null;
				}

				/* send an ACK */
				if( talkCmd == null )
					fAmSipTask.amsessionanswerrequest(tid, did, 200);
			}
				break;
			// Pairs with the incoming-call branch: in a mode with 0xF0 bits, ringing is not raised
			// when the INVITE arrives, only on this UPDATE. A BYE frees the session before that
			// check.
			case 16: {
				session.RequestFailure(true);
				String method = fAmSipTask.ameventgetmethod(evt);
				if( method.equalsIgnoreCase("BYE") ) {
					session.Free();
					break;
				}
				// an UPDATE while waiting for the answer on a secure network starts the ringing
				if( method.equalsIgnoreCase("UPDATE") && session.getWaitAnswer() && (fNetworkstartedAsSecure & 0xf0) != 0 )
					session.setSessionEvent(AmSipCall.sSessionEvent.eSession_Ringing);
			}
				break;
			// The terminal's network state is re-established with 4, the session is marked
			// answered and ready for speech, and video stops when the response has no video stream
			// (direction -1).
			case 7:
				terminal.NetworkRetablish(4);
				session.RequestFailure(true);
				session.doOnCallAnswered();
				session.setIsReadyToSpeech(true);
				if( session.getSessionVideoEvent() != AmSipCall.sSessionEvent.eSession_VideoStop
					&& fAmSipTask.ammessagegetresponsevideortpdirection(evt) == -1 )
					session.stopVideo();
				break;
			// Marks the session answered and ready for speech, without the network or video steps
			// of kind 7.
			case 12:
				session.setIsReadyToSpeech(true);
				session.doOnCallAnswered();
				break;
			case 21:
			case 22:
				session.Free();
				break;

			// Re-evaluates video from the request offer: started when video is allowed and the
			// offer has a video direction, else stopped.
			case 3: {
				if( getVideoEnable(false) && fAmSipTask.ammessagegetrequestvideortpdirection(evt) >= 0 )
					session.startVideo(true);
				else
					session.stopVideo();
			}
				break;
			}
		} catch( Exception e ) {
			return -1;
		}
		return 0;
	}

	private final boolean _IsForbifIP(String lastIP) {
		return (lastIP == null //
				|| lastIP.length() == 0 //
				|| lastIP.startsWith("127.0.0.") //
				|| lastIP.startsWith("0.0.0.") //
				|| lastIP.startsWith("169.254.181."));
	}

	/**
	 * Runs on every handler message. It classes the active network as Wi-Fi (1) or other (2) and
	 * reads the stack's guessed IP. With no usable address, running terminals start the network
	 * wait. After the first pass following a stack start, an IP change rebuilds each running
	 * terminal's transport, and a type change with the same IP re-sends REGISTER.
	 */
	private final void _CheckConnectivity() {

		if( fConnectivityManager == null || fAmSipTask == null )
			return;

		String lastIP = null;

		int myConnection = 0;
		int newConnexion = 0;

		NetworkInfo activeNetInfo = fConnectivityManager.getActiveNetworkInfo();
		if( activeNetInfo != null && activeNetInfo.isConnected() ) {
			lastIP = fAmSipTask.amnetworkguessip(0);
			myConnection = activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
			if( fIPAddress == null || fIPAddress.length() == 0 || lastIP == null || lastIP.length() == 0 || _IsForbifIP(lastIP) )
				;
			else
				newConnexion = !lastIP.equals(fIPAddress) ? myConnection : newConnexion;

			if( newConnexion != 0 )
				fIPAddress = lastIP;
		}

		// _NetworkError starts the wait only once, so later terminals in this loop and later
		// passes without network leave the 11 s deadline alone.
		if( myConnection == 0 || _IsForbifIP(lastIP) ) {// no connection
			if( fWaitingNetwork == 0 ) {
				SoftphoneTerminal terminal = fTerminalLst;
				while (terminal != null) {
					if( terminal.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop //
						&& !terminal.IsInStop() ) {
						_NetworkError(terminal, 0, "NoNetwork");
					}
					terminal = terminal.fNext;
				}
			}
		}

		// check network connecwith new ip
		if( fCheckNetWorkReady == false ) {
			fIPAddress = lastIP != null ? lastIP : "0.0.0.0";
			Log.w("SIP", "Network _CheckConnectivity Start. myConnection:" + (myConnection == 1 ? "Wifi" : "GSMData") + " IP:" + fIPAddress);
			fCheckNetWorkReady = true;
		} else if( myConnection != 0 && newConnexion != 0 ) {

			Log.w("SIP", "Network _CheckConnectivity reset all. myConnection:" + (myConnection == 1 ? "Wifi" : "GSMData") + " IP:" + fIPAddress);

			SoftphoneTerminal terminal = fTerminalLst;
			while (terminal != null) {
				if( terminal.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop ) {
					// recreate transport.
					if( myConnection != 0 )
						terminal.NetworkRetablish(0);
					else
						_NetworkError(terminal, 0, "NoNetwork");
				}
				terminal = terminal.fNext;
			}
		} else {
			if( fLastConection != myConnection && myConnection != 0 && !_IsForbifIP(lastIP) ) {
				Log.w("SIP", "Network _CheckConnectivity resend REGISTER. myConnection:" + (myConnection == 1 ? "Wifi" : "GSMData") + " IP:" + fIPAddress);
				SoftphoneTerminal terminal = fTerminalLst;
				while (terminal != null) {
					terminal.NetworkRetablish(3);
					terminal = terminal.fNext;
				}
			}
		}

		// An unusable address records 0, so regaining the same network type with the same IP later
		// takes the re-REGISTER branch.
		fLastConection = _IsForbifIP(lastIP) ? 0 : myConnection;
	}

    /**
     * Stops SCO routing, closes the profile proxies, and forgets the adapter, proxies, connection
     * state and pending button actions. The guard makes the nested call from BluetoothDeviceClose
     * a no-op.
     */
    private void _CleanBluetoothVariables() {
        if (fInBluetoothCleanVar == false) {
            fInBluetoothCleanVar = true;
            stopRoutingAudioToBluetooth();
            BluetoothDeviceClose();
            fBluetoothAdapter = null;
            fBluetoothA2dp = null;
            fBluetoothHeadset = null;
            fBluetoothDeviceIsConnected = false;
            fBluetoothDeviceConnectedName = "";
            fInBluetoothCleanVar = false;
            fBluetoothNeedAnswer = false;
            fBluetoothNeedDrop = false;
        }
    }

    /**
     * Fetches the adapter once and asks for HEADSET and A2DP proxies. The listener fills
     * fBluetoothHeadset and fBluetoothA2dp later and flags a change when a headset is already
     * connected. An adapter that is off clears all Bluetooth state; a SecurityException leaves the
     * adapter null, so a later open retries.
     */
    private void BluetoothDeviceOpen(Context context) {
        if (fBluetoothAdapter == null) {
            try {
                if (Build.VERSION.SDK_INT >= 18) {
                    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (manager != null)
                        fBluetoothAdapter = manager.getAdapter();
                } else {
                    fBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
            } catch (Exception e) {
                Log.e("Audio", "Unable get bluetooth adapter", e);
                fBluetoothAdapter = null;
            }
            if (fBluetoothAdapter == null)
                return;
            if (Build.VERSION.SDK_INT < 11)
                return;
            try {
                if (fBluetoothAdapter.isEnabled() == false) {
                    _CleanBluetoothVariables();
                    return;
                }
            } catch (SecurityException e) {
                Log.e("AUDIO", "SecurityException occured // bluetooth support is not granted...", e);
                fBluetoothAdapter = null;
                return;
            }
            // The same listener serves both profiles. Any exception inside it clears all Bluetooth
            // state, including the proxy it just stored.
            BluetoothProfile.ServiceListener fBluetoothServiceListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    Log.w("Audio", "bluetooth: onServiceConnected");
                    try {
                        if (profile == BluetoothProfile.A2DP) {
                            fBluetoothA2dp = (BluetoothA2dp) proxy;
                            Log.i("Audio", "bluetooth: onServiceConnected BluetoothProfile.A2DP");
                        }
                        if (profile == BluetoothProfile.HEADSET) {
                            fBluetoothHeadset = (BluetoothHeadset) proxy;
                            Log.i("Audio", "bluetooth: onServiceConnected BluetoothProfile.HEADSET");
                            List<BluetoothDevice> list = fBluetoothHeadset.getConnectedDevices();
                            for (Iterator<BluetoothDevice> it = list.iterator(); it.hasNext(); ) {
                                BluetoothDevice btd = it.next();
                                // Each connected headset device found resets
                                // fBluetoothIsPlantronics, so only a later AUDIO vendor event sets
                                // it again.
                                if (fBluetoothHeadset.getConnectionState(btd) == BluetoothProfile.STATE_CONNECTED) {
                                    String deviceName = btd.getName();
                                    fBluetoothIsPlantronics = false;
                                    Log.i("Audio", "bluetooth: onServiceConnected headset device connected: " + btd + " " + deviceName);
                                    fBluetoothDeviceIsConnected = true;
                                    fBluetoochConnectionChanged = true;
                                }
                            }
                        }
                    } catch (SecurityException e) {
                        Log.e("Audio", "SecurityException occured // onServiceConnected // bluetooth support is not granted...", e);
                        _CleanBluetoothVariables();
                    } catch (Exception e) {
                        Log.e("Audio", "Exception occured // onServiceConnected // bluetooth support is broken...", e);
                        _CleanBluetoothVariables();
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    Log.w("Audio", "Bluetooth: onServiceDisconnected");
                    try {
                        if (profile == BluetoothProfile.A2DP) {
                            fBluetoothA2dp = null;
                            Log.i("Audio", "Bluetooth: onServiceDisconnected BluetoothProfile.A2DP");
                        }
                        if (profile == BluetoothProfile.HEADSET) {
                            fBluetoothHeadset = null;
                            Log.i("Audio", "Bluetooth: onServiceDisconnected BluetoothProfile.HEADSET");
                        }
                    } catch (SecurityException e) {
                        Log.e("Audio", "SecurityException occured // onServiceDisconnected // Bluetooth support is not granted...", e);
                        _CleanBluetoothVariables();
                    } catch (Exception e) {
                        Log.e("Audio", "Exception occured // onServiceDisconnected // Bluetooth support is broken...", e);
                        _CleanBluetoothVariables();
                    }
                }
            };
            fBluetoothAdapter.getProfileProxy(context, fBluetoothServiceListener, BluetoothProfile.HEADSET);
            fBluetoothAdapter.getProfileProxy(context, fBluetoothServiceListener, BluetoothProfile.A2DP);
        } else
            Log.w("Audio", "BluetoothAdapter is already opened");
        // Routing is re-evaluated only when the method runs to its end and a call is active; the
        // early returns skip it.
        if (hasActiveCall())
            setVolumeControlToApp(true);
    }

    /**
     * Closes both proxies, then clears state through _CleanBluetoothVariables. When the call comes
     * from inside that method, its guard skips the nested clean. A call that is still active has
     * its routing re-applied afterwards, which moves audio off the headset.
     */
    private void BluetoothDeviceClose() {
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                if (fBluetoothAdapter != null && fBluetoothHeadset != null)
                    fBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, fBluetoothHeadset);
                if (fBluetoothAdapter != null && fBluetoothA2dp != null)
                    fBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, fBluetoothA2dp);
                _CleanBluetoothVariables();
            } catch (SecurityException e) {
                Log.e("Audio", "SecurityException occured // closeBluetoothDevice // Bluetooth support is not granted...", e);
                _CleanBluetoothVariables();
            } catch (Exception e) {
                Log.e("Audio", "Exception occured // closeBluetoothDevice // Bluetooth support is broken...", e);
                _CleanBluetoothVariables();
            }
        }
        if (hasActiveCall())
            setVolumeControlToApp(true);
    }

    /**
     * Recomputes fBluetoothDeviceIsConnected from both proxies: it is true if any headset or A2DP
     * device reports STATE_CONNECTED, and devices still connecting are only logged. A change sets
     * fBluetoochConnectionChanged for the handler. Any exception clears all Bluetooth state.
     */
    private void BluetoothDeviceUpdateConnectedState() {
        if (Build.VERSION.SDK_INT < 11)
            return;
        boolean connected = false;
        try {
            if (fBluetoothHeadset != null) {
                List<BluetoothDevice> list = fBluetoothHeadset.getConnectedDevices();
                for (Iterator<BluetoothDevice> it = list.iterator(); it.hasNext(); ) {
                    BluetoothDevice btd = it.next();
                    if (fBluetoothHeadset.getConnectionState(btd) == BluetoothProfile.STATE_CONNECTING) {
                        Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState headset device connecting: " + btd);
                    } else if (fBluetoothHeadset.getConnectionState(btd) == BluetoothProfile.STATE_CONNECTED) {
                        Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState headset device connected: " + btd);
                        connected = true;
                    }
                }
            }
            if (fBluetoothA2dp != null) {
                List<BluetoothDevice> list = fBluetoothA2dp.getConnectedDevices();
                for (Iterator<BluetoothDevice> it = list.iterator(); it.hasNext(); ) {
                    BluetoothDevice btd = it.next();
                    if (fBluetoothA2dp.getConnectionState(btd) == BluetoothProfile.STATE_CONNECTING) {
                        Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState A2dp device connecting: " + btd);
                    } else if (fBluetoothA2dp.getConnectionState(btd) == BluetoothProfile.STATE_CONNECTED) {
                        Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState A2dp device connected: " + btd);
                        connected = true;
                    }
                }
            }
            if (fBluetoothDeviceIsConnected != connected) {
                fBluetoothDeviceIsConnected = connected;
                fBluetoochConnectionChanged = true;
            }
        } catch (SecurityException e) {
            Log.e("Audio", "SecurityException occured // BluetoothDeviceUpdateConnectedState // bluetooth support is not granted...", e);
            _CleanBluetoothVariables();
        } catch (Exception e) {
            Log.e("Audio", "Exception occured // BluetoothDeviceUpdateConnectedState // bluetooth support is broken...", e);
            _CleanBluetoothVariables();
        }
    }

    /**
     * Sets the record audio source for amsip and stores the app call listener that DoOnCallEvent
     * forwards to.
     */
    private final void OnCreate(SoftphoneTerminal.ISoftphoneCallListener aSoftphoneCallListener) {
        setContext(fContext);
        AudioCompatibility.configureAudioRecordAudioSource();

        fSoftphoneCallListener = aSoftphoneCallListener;
        // Each message runs in order: connectivity check, dispatch of a stack event by register or
        // call ID, WantStop handling, event release, network-wait timeout, queued Bluetooth
        // actions (only while no wait runs), INVITE timeout, ringback polling, the 2 s quality
        // check and forced frees. messageProcessed is called last.
        fOnRun = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message rMessage) {
                long cid;
                _CheckConnectivity();
                if (fWaitingNetworkDelayAlert != 0) {
                    _updateTone();
                }

                // what -1 carries no event. A non-negative what with a Long object holds a native
                // event handle, which must be released with ameventrelease once it has been
                // dispatched.
                if (rMessage.what != -1 && fAmSipTask != null && fAmSipTask.thread_started) {
                    if (rMessage.what >= 0 && rMessage.obj != null)
                        cid = (Long) rMessage.obj;
                    else
                        cid = 0;

                    if (cid != 0) {
                        // A positive register ID makes it a registration event; otherwise a
                        // positive call ID makes it a call event. Other events are only released.
                        int did = fAmSipTask.ameventgetrid(cid);
                        if (did > 0) {
                            onAmsipRegistrationEvent(rMessage, did);
                        } else if (fAmSipTask.ameventgetcid(cid) > 0) {
                            onAmsipCallEvent(rMessage);
                        }

                        if (fAmSipTask != null) {
                            SoftphoneTerminal tmp;
                            tmp = fTerminalLst;
                            while (tmp != null) {
                                // next is saved first because stopCnx may unlink tmp from the
                                // list.
                                SoftphoneTerminal next = tmp.fNext;
                                if (tmp.WantStop()) {
                                    Log.d("Softphone Engine", "Apply WantStop to terminal");
                                    tmp.stopCnx(true, false);
                                }
                                tmp = next;
                            }
                            if (fAmSipTask != null) {
                                fAmSipTask.ameventrelease(cid);
                            }
                        }
                    }
                }

                /** Check if waitingNetwork has timeout */
                if (fWaitingNetwork != 0) {
                    // On timeout, every terminal still running gets eError_TimeOut, the call-end
                    // tone is requested and the search tone is stopped.
                    if (_TimerEnd(fWaitingNetwork)) {
                        SoftphoneTerminal tmp;
                        Log.w("SIP", "No Network found. Timeout");
                        tmp = fTerminalLst;
                        _ResetWaingNetWork(false);
                        while (tmp != null) {
                            if (tmp.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop &&
                                    !tmp.IsInStop())
                                tmp.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_TimeOut, 0, "TimeOut");
                            tmp = tmp.fNext;
                        }
                        _tonePlayEndCall(false);
                        _toneNetworkSearch(true);
                    }
                } else {
                    // Bluetooth changes noted by callbacks are applied here; this block is skipped
                    // while a network wait is running.
                    if (fBluetoochConnectionChanged) {
                        fBluetoochConnectionChanged = false;
                        if (hasActiveCall()) {
                            setVolumeControlToApp(true);
                        }
                    }
                    // A headset answer prefers a ringing call. If a call is already active it does
                    // nothing; otherwise it resumes the first held call found.
                    if (fBluetoothNeedAnswer) {
                        SoftphoneTerminal tmp;
                        AmSipCall amsipCall = null;

                        fBluetoothNeedAnswer = false;
                        tmp = fTerminalLst;
                        while (tmp != null && amsipCall == null) {
                            amsipCall = tmp.getInRingingCall();
                            tmp = tmp.fNext;
                        }
                        if (amsipCall != null) {
                            amsipCall.answer(false);
                        } else {
                            tmp = fTerminalLst;
                            while (tmp != null && amsipCall == null) {
                                amsipCall = tmp.getActiveCall();
                                tmp = tmp.fNext;
                            }
                            if (amsipCall == null) {
                                tmp = fTerminalLst;
                                while (tmp != null && amsipCall == null) {
                                    amsipCall = tmp.getHeldCall();
                                    tmp = tmp.fNext;
                                }
                                if (amsipCall != null)
                                    amsipCall.hold(false);
                            }
                        }
                    }
                    // A headset drop ends the first active call or, if none is active, every call
                    // on every terminal through -1.
                    if (fBluetoothNeedDrop) {
                        SoftphoneTerminal tmp;
                        AmSipCall amsipCall = null;

                        fBluetoothNeedDrop = false;
                        tmp = fTerminalLst;
                        while (tmp != null && amsipCall == null) {
                            amsipCall = tmp.getActiveCall();
                            tmp = tmp.fNext;
                        }
                        if (amsipCall != null)
                            dropCall(amsipCall.getCallId());
                        else
                            dropCall(-1);
                        // Volume control is handed back with false after a drop once no call is
                        // active.
                        if (!hasActiveCall())
                            setVolumeControlToApp(false);
                    }
                }

                /** Check if none Invite has been recv */
                if (fWaitINVITE != 0) {
                    // The deadline fires once: it is cleared first, and terminals are stopped only
                    // if no valid call exists by then.
                    if (_TimerEnd(fWaitINVITE)) {
                        SoftphoneTerminal tmp;
                        fWaitINVITE = 0;
                        if (getNbValidCall() == 0) {
                            Log.w("softphone", "No Invite received in the delay. Softphone stopped");
                            tmp = fTerminalLst;
                            while (tmp != null) {
                                tmp.stopCnx(true, false);
                                tmp = tmp.fNext;
                            }
                        }
                    }
                }
                // While ringback is wanted, an alerting session whose audio stats show a positive
                // download rate stops its ringback and enables audio I/O. If any alerting session
                // with ringback has no stats or no data yet, tones are refreshed; otherwise
                // polling ends.
                if (fNeedRingBack) {
                    boolean checkByPass = false;
                    SoftphoneTerminal tmp;
                    tmp = fTerminalLst;
                    while (tmp != null) {
                        for (Iterator<AmSipCall> it = tmp.iterator(); it.hasNext(); ) {
                            for (AmSipCall.AmSipSession session : it.next().getSessions()) {
                                if (session.getSessionEvent() == AmSipCall.sSessionEvent.eSession_Alerting && session.getNeedRingBacktone()) {
                                    AmsipRtpStats stats = fAmSipTask.amsessiongetaudiostats(session.getDID());
                                    if (stats != null) {
                                        if (Float.compare(stats.download_rate, 0) > 0) {
                                            AudioOutput.beready = true;
                                            AudioInput.beready = true;
                                            session.setNeedRingBackTone(false);
                                        } else {
                                            checkByPass = true;
                                        }
                                    } else {
                                        checkByPass = true;
                                    }
                                }
                            }
                        }
                        tmp = tmp.fNext;
                    }
                    if (!checkByPass) {
                        fNeedRingBack = false;
                    } else {
                        _updateTone();
                    }
                }
                if (_TimerEnd(fTimerCheckQuality)) // Recompute quality periodically and flag changes
                {
                    fTimerCheckQuality = _TimerStart(2);
                    SoftphoneTerminal tmp;
                    tmp = fTerminalLst;
                    while (tmp != null) {
                        for (Iterator<AmSipCall> it = tmp.iterator(); it.hasNext(); ) {
                            for (AmSipCall.AmSipSession session : it.next().getSessions()) {
                                int oldQual = session.getQuality();
                                session.checkQuality();
                                // Only quality values with bit 0x10000000 set are reported, and
                                // only when they change. The low byte picks the logged word, for
                                // example 0x10000003 logs "Medium".
                                if ((session.getQuality() & 0x10000000) != 0) {
                                    if (oldQual != session.getQuality()) {
                                        String sQuality;
                                        switch (session.getQuality() & 0xFF) {
                                            case 0:
                                                sQuality = "Unknow";
                                                break;
                                            case 1:
                                                sQuality = "No Data";
                                                break;
                                            case 2:
                                                sQuality = "Bad";
                                                break;
                                            case 3:
                                                sQuality = "Medium";
                                                break;
                                            case 4:
                                                sQuality = "Good";
                                                break;
                                            default:
                                                sQuality = String.valueOf(session.getQuality());
                                                break;
                                        }
                                        Log.d("softphone", "CallQuality Change : " + sQuality);
                                        session.setSessionEvent(AmSipCall.sSessionEvent.eSession_NetworkQualityChange);
                                    }
                                }
                            }
                        }
                        tmp = tmp.fNext;
                    }
                }

                SoftphoneTerminal tmp;
                tmp = fTerminalLst;
                while (tmp != null) {
                    SoftphoneTerminal tmp2 = tmp.fNext;
                    for (Iterator<AmSipCall> it = tmp.iterator(); it.hasNext(); ) {
                        for (AmSipCall.AmSipSession session : it.next().getSessions()) {
                            // Sessions whose needFree is true are freed. The inner loop stops
                            // after the first one in each call, so any others wait for the next
                            // message.
                            if (session.needFree()) {
                                Log.e("softphone", "Call Destroy Hard by NeedClose timeout");
                                session.Free();
                                break;
                            }
                        }
                    }
                    tmp = tmp2;
                }
                if (fAmSipTask != null)
                    fAmSipTask.messageProcessed();
            }
        };

    }

    /**
     * Disables audio I/O, frees every terminal and stops tones, then closes Bluetooth and
     * force-stops the shared stack whatever other holders remain. Finally it resets the audio mode
     * to normal, drops the listeners and services, and releases the Wi-Fi lock and wake lock
     * setup.
     */
    private final void OnDestroy() {
        AudioInput.beready = false;
        AudioOutput.beready = false;

        fSoftphoneEngineBluetoothReceiver = null;
        // The loop relies on each Free removing the head from fTerminalLst; the unlinking shown
        // here is in DoOnCallEvent on eSession_Destroy.
        while (fTerminalLst != null)         // Stop terminal
            fTerminalLst.Free();

        _stopTonePlay();
        if (fExecutorService != null)
            fExecutorService.shutdown();
        fExecutorService = null;

        BluetoothDeviceClose();
        _stopAmSipTask(true);

        if (fAudioManager != null)                   // Set the audio mode to NORMAL
            fAudioManager.setMode(AudioManager.MODE_NORMAL);

        fSoftphoneCallListener = null;
        fSoftphoneSystemListener = null;
        fVibrator = null;
        fAudioManager = null;
        _WifiLock(false, true);
        AmsipWakeLock.configureAmsipWakeLock(null);
    }

    /**
     * Only a real change moves the ringtone to the matching stream and reports eBluetoothStream to
     * the system listener.
     */
    private final void _setBlueToothON(boolean fWantOn) {
        if (fBluetoothStartedOn != fWantOn) {
            fBluetoothStartedOn = fWantOn;
            _UpdateRingerStreamType();
            if (fSoftphoneSystemListener != null)
                fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eBluetoothStream);

        }
    }


    /**
     * Requires an enabled adapter and SCO available off call. If SCO is not yet on, it requests
     * it, and it marks routing as started before the SCO broadcast confirms it. Failures reading
     * the adapter clear all Bluetooth state.
     */
    private void startRoutingAudioToBluetooth() {
        if (android.os.Build.VERSION.SDK_INT < 11) {
            return;
        }

        final BluetoothAdapter lBluetoothAdapter = fBluetoothAdapter;

        if (lBluetoothAdapter == null) {
            return;
        }

        try {
            // fAudioManager is read without a null check; a failure here lands in the outer
            // handlers, which reset the routing flags.
            if (!lBluetoothAdapter.isEnabled() || !fAudioManager.isBluetoothScoAvailableOffCall()) {
                return;
            }

            Log.i("Audio", "bluetooth: startRoutingAudioToBluetooth");

            try {
                fBluetoothScoOn = fAudioManager.isBluetoothScoOn();
                if (fBluetoothScoOn == false) {
                    fAudioManager.setBluetoothScoOn(true);    // ask for starting communication...
                    fAudioManager.startBluetoothSco();
                }

                _setBlueToothON(true);  // already started... but not confirmed!
            } catch (Exception ex) {
                Log.d("Audio", "startBluetoothSco() failed. no bluetooth device connected.");
            }
        } catch (java.lang.SecurityException ex) {
            Log.e("Audio", "SecurityException occured // startRoutingAudioToBluetooth // bluetooth support is not granted...", ex);
            fBluetoothScoOn = false;
            _setBlueToothON(false);
            _CleanBluetoothVariables();
        } catch (Exception ex) {
            Log.e("Audio", "Exception occured // startRoutingAudioToBluetooth // bluetooth support is broken...", ex);
            fBluetoothScoOn = false;
            _setBlueToothON(false);
            _CleanBluetoothVariables();
        }
    }

    /**
     * Always drops pending headset answer and drop requests. Only when SCO is taken to be on does
     * it stop SCO, if this engine started it, and turn SCO off; the started flag is cleared in
     * every case.
     */
    private void stopRoutingAudioToBluetooth() {
        fBluetoothNeedAnswer = false;
        fBluetoothNeedDrop = false;

        if (android.os.Build.VERSION.SDK_INT < 11) {
            return;
        }

        if (fBluetoothScoOn) {
            fBluetoothScoOn = false;           // suppose all will be ok!
            Log.i("Audio", "bluetooth: setBluetoothOff");

            try {
                if (fBluetoothStartedOn) {
                    fAudioManager.stopBluetoothSco();
                }

                if (fAudioManager.isBluetoothScoOn()) {
                    fAudioManager.setBluetoothScoOn(false);     // ask for stop update.
                }
            } catch (java.lang.SecurityException ex) {
                Log.e("Audio", "SecurityException occured // stopRoutingAudioToBluetooth // bluetooth support is not granted...", ex);
                _CleanBluetoothVariables();
            } catch (Exception ex) {
                Log.e("Audio", "Exception occured // stopRoutingAudioToBluetooth // bluetooth support is broken...", ex);
                _CleanBluetoothVariables();
            }
        }

        _setBlueToothON(false);
    }

    /**
     * Recomputes every local tone from the sessions not being destroyed: ringer, busy (busy or
     * error), ringback (alerting with ringback wanted), end-call (destroyed but not from ringing)
     * and begin-talk. Once a network wait is past its 2 s alert delay, only the search tone plays,
     * busy and ringback stop, and the ringer is left as it is.
     */
    private final void _updateTone() {
        SoftphoneTerminal lCurrentTerminal = fTerminalLst;
        if (lCurrentTerminal == null) {
            _stopTonePlay();    // make sure nothing is processing anymore...
        } else {
            // The search tone stops unless a wait runs and its alert delay has passed.
            _toneNetworkSearch(fWaitingNetwork == 0 || !_TimerEnd(fWaitingNetworkDelayAlert));

            boolean needBusyTone = false;
            boolean needEndcallTone = false;
            boolean needRingBack = false;
            boolean needBeginTalk = false;
            if ((fWaitingNetwork != 0) && _TimerEnd(fWaitingNetworkDelayAlert)) {
                // invalidate requests of those tones...
                _tonePlayBusy(true);
                _tonePlayRingBack(true);
            } else {
                boolean needNonRinger = false;
                boolean needRinger = false;
                int allTotalSessions = 0;
                int allHeldSessions = 0;

                while (lCurrentTerminal != null) {
                    if (lCurrentTerminal.size() != 0) {
                        for (AmSipCall call : lCurrentTerminal) {
                            if (call.getSessionsRAW() != null) {
                                for (AmSipCall.AmSipSession lSess : call.getSessionsRAW()) {
                                    if (!lSess.getInDestroy()) {
                                        sSessionEvent lCurrentTerminalSessionEvent = lSess.getSessionEvent();
                                        sSessionEvent lSessionPrev = lSess.getSessionEventPrev();

                                        needRinger |= (lCurrentTerminalSessionEvent == sSessionEvent.eSession_Ringing);
                                        needBusyTone |= ((lCurrentTerminalSessionEvent == sSessionEvent.eSession_Busy) || (lCurrentTerminalSessionEvent == sSessionEvent.eSession_Error));
                                        needRingBack |= (lCurrentTerminalSessionEvent == sSessionEvent.eSession_Alerting)
                                                &&
                                                lSess.getNeedRingBacktone();
                                        needNonRinger |= (lCurrentTerminalSessionEvent != sSessionEvent.eSession_Ringing)
                                                &&
                                                (lCurrentTerminalSessionEvent != sSessionEvent.eSession_Destroy);
                                        // A session destroyed straight from ringing is a missed or
                                        // rejected call, so it gets no end-call beep.
                                        needEndcallTone |=
                                                (lCurrentTerminalSessionEvent == sSessionEvent.eSession_Destroy)
                                                        &&
                                                        lSessionPrev != sSessionEvent.eSession_Ringing;

                                        // Begin-talk needs a ringing-to-active transition while
                                        // getDuration() is still below 2.
                                        needBeginTalk |= (lSessionPrev == sSessionEvent.eSession_Ringing)
                                                &&
                                                (lCurrentTerminalSessionEvent == sSessionEvent.eSession_Active)
                                                &&
                                                (lSess.getDuration() < 2);

                                        if (lCurrentTerminalSessionEvent == sSessionEvent.eSession_Held) {
                                            allHeldSessions++;
                                        }

                                        if (lCurrentTerminalSessionEvent != sSessionEvent.eSession_Destroy) {
                                            allTotalSessions++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // next terminal in lst ...
                    lCurrentTerminal = lCurrentTerminal.fNext;
                }

                if (!needRinger) {
                    fRingerMuted = false;    // when no session rings anymore, unmute the ringer for the next incoming call...
                }

                // level 0: ringtone ; 1: call waiting notification ; 2: beep while all sessions are held
                if ((allHeldSessions > 0) && (allHeldSessions == allTotalSessions) && getToneCallWaitingOnHoldBeepEnabled(false)) {
                    // With every live session held and the on-hold beep enabled, level 2 plays.
                    // One ringing session alone with no phone call gives the full ringtone (0); a
                    // ringing call next to an active one gives the waiting alert (1).
                    _tonePlayRinger(false, 2);
                } else {
                    _tonePlayRinger(!needRinger, ((!needNonRinger) && (getGSMInComm() == sGSMCommStatus.eGSMIdle)) ? 0 : 1);
                }
                _tonePlayBusy(!needBusyTone);
                _tonePlayRingBack(!needRingBack);
                _tonePlayEndCall(!needEndcallTone);
                if (needBeginTalk) {
                    _tonePlayBeginTalk();
                }
            }

        }
    }

    /**
     * Stops every tone player and clears the alert and discreet-ringer handler fields. A pending
     * alert release then finds no track, and the discreet ringer does not repost itself.
     */
    private final void _stopTonePlay() {
        _tonePlayRinger(true, 0);
        _tonePlayBusy(true);
        _tonePlayRingBack(true);
        _tonePlayEndCall(true);
        _toneNetworkSearch(true);

        if (fToneAlertAudioTrack != null) {
            fToneAlertAudioTrack.stop();
            fToneAlertAudioTrack.release();
            fToneAlertAudioTrack = null;
        }

        fToneAlertAudioTrackControl = null;
        fDiscretBluetoothRinger = null;
    }

    // Plays the short 440 Hz alert pattern through an AudioTrack.
    private final void _toneAlert() {
        // Builds 300 ms of 440 Hz, 100 ms of silence and 300 ms of 440 Hz as 16-bit little-endian
        // mono PCM at the device rate for a 16 kHz request. At 16000 Hz that is 4800 + 1600 + 4800
        // = 11200 samples, or 22400 bytes. The sine restarts at phase 0 in each burst.
        double[] lDblData;
        byte[] lBtData;
        double lCycleStep;
        final int holdSampleRate = AudioCompatibility.getRate(16000);

        long[] lProbeDurations = sTonAlertPattern;
        long[] lDurations;
        int lProbeDurationLen = lProbeDurations.length;

        int lTotalSampleLen = 0;
        lDurations = new long[lProbeDurationLen];

        if (fToneAlertAudioTrack != null) {
            fToneAlertAudioTrack.stop();
        }

        int totalIterationMS = 0;
        int k = 0;
        for (long lDuration : lProbeDurations) {
            totalIterationMS += lDuration;

            lDurations[k] = lDuration * holdSampleRate / 1000;  // Time durations in samples...
            lTotalSampleLen += lDurations[k];

            k++;
        }

        lDblData = new double[lTotalSampleLen];  // Contains the waveform as double.

        int h = 0;
        for (int j = 0; j < lProbeDurationLen; j++) {
            if (j % 2 == 0) {
                lCycleStep = 2.0d * Math.PI * 440 / holdSampleRate;  // Angular increment for sample.
                for (int i = 0; i < lDurations[j]; i++) {
                    double lSin = Math.sin(i * lCycleStep);
                    lDblData[h++] = lSin;
                }
            } else {
                lCycleStep = 0.0d;
                for (int i = 0; i < lDurations[j]; i++) {
                    lDblData[h++] = lCycleStep;
                }
            }
        }

        lBtData = new byte[lTotalSampleLen * 2];
        int lBtLen = lTotalSampleLen * 2;
        int iterator = 0;
        for (int i = 0; i < lTotalSampleLen; i++) {
            // Each sample is scaled to the short range and stored low byte first.
            short lData = (short) (lDblData[i] * Short.MAX_VALUE);

            lBtData[iterator] = (byte) (lData & 0x00FF);
            lBtData[iterator + 1] = (byte) ((lData & 0xFF00) >>> 8);

            if ((lBtData[iterator] == 0) && (lBtData[iterator + 1] == 0)) {
                lBtLen = iterator;  // play up to the last silent sample
            }
            iterator += 2;
        }

        // Frame count comes from the truncated byte length plus one, and the buffer written is
        // twice that many bytes.
        int lFrameCount = lBtLen / 2 + 1;

        try {
            // Only one alert plays at a time. While the control handler exists, a new call only
            // stops the current track. The track uses the Bluetooth call stream when routed there,
            // otherwise STREAM_SYSTEM, and is released after the pattern's 700 ms total.
            if (fToneAlertAudioTrackControl == null) {
                int lStream = getInBluetoothStream() ? AudioCompatibility.mAudiomanager_stream_type : AudioManager.STREAM_SYSTEM;
                int lBufferSize = lFrameCount * 2;

                fToneAlertAudioTrack = new AudioTrack(lStream, holdSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, lBufferSize, AudioTrack.MODE_STREAM);
                fToneAlertAudioTrack.play();
                fToneAlertAudioTrack.write(lBtData, 0, lBufferSize);

                fToneAlertAudioTrackControl = new Handler();
                fToneAlertAudioTrackControl.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fToneAlertAudioTrack != null) {
                            fToneAlertAudioTrack.stop();
                            fToneAlertAudioTrack.release();
                            fToneAlertAudioTrack = null;
                        }

                        fToneAlertAudioTrackControl = null;
                    }
                }, totalIterationMS);
            }
        } catch (Exception ex) {
            // not critical... just hides exception
            fToneAlertAudioTrack = null;
            fToneAlertAudioTrackControl = null;
        }
    }

    /**
     * Moves a ringtone to the call stream while SCO routing is started. Otherwise it uses
     * STREAM_RING on the one brand checked below and STREAM_SYSTEM elsewhere. Play restarts only
     * when the stream differs from fLastRingStreamType, which also starts a freshly made ringtone
     * whose last type is -1.
     */
    private final void _UpdateRingerStreamType() {
        if (fPlayer_ringtone != null) {
            if (fBluetoothStartedOn) {
                // try play ringer over bluetooth...
                if (fLastRingStreamType != AudioCompatibility.mAudiomanager_stream_type) {
                    fLastRingStreamType = AudioCompatibility.mAudiomanager_stream_type;
                    fPlayer_ringtone.setStreamType(AudioCompatibility.mAudiomanager_stream_type);
                    fPlayer_ringtone.play();
                }
            } else {
                if (android.os.Build.BRAND.equalsIgnoreCase("Samsung")) {
                    if (fLastRingStreamType != AudioManager.STREAM_RING) {
                        fLastRingStreamType = AudioManager.STREAM_RING;   // alway in ring mode on SAMSUNG...
                        fPlayer_ringtone.setStreamType(AudioManager.STREAM_RING);
                        fPlayer_ringtone.play();
                    }
                } else {
                    if (fLastRingStreamType != AudioManager.STREAM_SYSTEM) {
                        fLastRingStreamType = AudioManager.STREAM_SYSTEM;
                        fPlayer_ringtone.setStreamType(AudioManager.STREAM_SYSTEM);
                        fPlayer_ringtone.play();
                    }
                }
            }
        }
    }

    /**
     * aP true stops the ringtone, the waiting beep and vibration. Otherwise, unless muted, level 0
     * starts the ringtone and ring vibration. Levels 1 and 2 start the waiting alert once per
     * ring, guarded by fInRing: a short vibration for 1 when enabled, and a beep for 2 or when the
     * waiting beep is on, both subject to the extra-tone switch.
     */
    private final void _tonePlayRinger(boolean aP, int aWaitingCallBoost) {
        if (aP) {
            fInRing = false;

            if (fPlayer_ringtone != null) {
                fPlayer_ringtone.stop();
                fPlayer_ringtone = null;   // not listened anymore: calm down the resource...
            }

            // Resetting the stream type makes the next ringtone call _UpdateRingerStreamType
            // choose and start a stream again.
            fLastRingStreamType = -1;

            if (fPlayer_CallWaiting != null) {
                fPlayer_CallWaiting.stop();
                fPlayer_CallWaiting.release();
                fPlayer_CallWaiting = null;   // no job to play this anymore..
            }

            if (fVibrator != null) {
                try {
                    if (fInVibrate) {
                        fVibrator.cancel();
                    }

                    fInVibrate = false;
                } catch (Exception e) {
                }
            }

            fDiscretBluetoothRinger = null;
        } else if (!fRingerMuted) {
            if (aWaitingCallBoost == 0) {
                // need only one time ringer start...
                fInRing = true;

                if (fPlayer_ringtone == null) {
                    // The ringtone starts only in normal ringer mode, or in any mode when the
                    // headset button feature is on.
                    if ((fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || fEnableBluetoothButton) {
                        try {
                            if (fContext != null) {

                                fPlayer_ringtone = RingtoneManager.getRingtone(fContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                            }

                            if (fPlayer_ringtone != null) {
                                fLastRingStreamType = -1;
                                _UpdateRingerStreamType();
                            }
                        } catch (Exception e) {
                            _stopTonePlay();
                        }
                    }
                }

                // system setting: vibrate while ringing
                int deviceVibrateWhenRinging = 0;
                if (fContext != null) {
                    Context lAppContext = fContext.getApplicationContext();
                    if (lAppContext == null) {
                        deviceVibrateWhenRinging = Settings.System.getInt(fContext.getContentResolver(), "vibrate_when_ringing", 0);
                    } else {
                        deviceVibrateWhenRinging = Settings.System.getInt(fContext.getApplicationContext().getContentResolver(), "vibrate_when_ringing", 0);
                    }
                }

                // vibrator
                if (((fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) || (deviceVibrateWhenRinging != 0)) && (fVibrator != null)) {
                    // Vibrates in vibrate ringer mode or when the system vibrate-when-ringing
                    // setting is on. The ring pattern repeats from index 0 until the stop path
                    // cancels it; from API 26 it goes through VibrationEffect.
                    try {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build();

                        if (Build.VERSION.SDK_INT > 25) {
                            Log.i("Softphone Engine", "Vibrating with WaveForm + audioAttributes");
                            fVibrator.vibrate(VibrationEffect.createWaveform(sVibratorRingPattern, 0 /* repeat */), audioAttributes);
                        } else {
                            Log.i("Softphone Engine", "Vibrating simply! + audioAttributes");
                            fVibrator.vibrate(sVibratorRingPattern, 0 /* repeat */, audioAttributes);
                        }
                        fInVibrate = true;
                    } catch (Exception e) {
                        Log.e("Softphone Engine", e.getMessage());
                        fInVibrate = false;
                    }
                }
            } else if (!fInRing) {
                // Marks the ring as started, so later refreshes at levels 1 and 2 do not repeat
                // the alert until the stop path clears fInRing.
                fInRing = true;
                if ((aWaitingCallBoost == 1) && getToneCallWaitingVibratorEnabled(false)) {
                    if (fVibrator != null) {
                        try {
                            fVibrator.vibrate(sVibratorNotifSortPattern, -1);
                        } catch (Exception e) {
                        }
                    }
                }

                if (getToneExtraEnabled() && ((aWaitingCallBoost == 2) || getToneCallWaitingBeepEnabled(false))) {
                    fPlayer_CallWaiting = fToneCallWaiting.generateAudioTrack(AudioCompatibility.mAudiomanager_stream_type, -1, true);
                }
            }

            // With the button feature on, routing is refreshed for the ringing call. In vibrate
            // mode over Bluetooth with no other ring sound, the discreet 440 Hz alert then repeats
            // every 5 s.
            if (fEnableBluetoothButton) {
                // update audio routing (bluetooth) for the ringing call...
                setVolumeControlToApp(true);
                if (getInBluetoothStream()
                        &&
                        (aWaitingCallBoost < 2)
                        &&
                        (fPlayer_ringtone == null)
                        &&
                        (fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
                        &&
                        (fPlayer_CallWaiting == null)
                        &&
                        (fDiscretBluetoothRinger == null)) {
                    fDiscretBluetoothRinger = new Handler();
                    fDiscretBluetoothRinger.post(new Runnable() {
                        public void run() {
                            if (fInRing) {
                                _toneAlert();

                                if (fDiscretBluetoothRinger != null) {
                                    fDiscretBluetoothRinger.postDelayed(this, 5000L);   // repeat while ringing
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Plays the looping raw busy resource on the voice-call stream and skips it when that stream's
     * volume is 0. A second request while the player exists does nothing.
     */
    private final void _tonePlayBusy(boolean aP) {
        if (aP) {
            if (fPlayer_busy != null) {
                fPlayer_busy.stop();
                fPlayer_busy.release();
                fPlayer_busy = null;
            }
        } else {
            if (fPlayer_busy == null) {
                if (fContext != null) {
                    try (AssetFileDescriptor fd = fContext.getResources().openRawResourceFd(R.raw.busy)) {

                        if (((AudioManager) fContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL) != 0) {
                            fPlayer_busy = new android.media.MediaPlayer();
                            fPlayer_busy.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                            fPlayer_busy.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                            fPlayer_busy.setLooping(true);

                            fPlayer_busy.prepare();
                            fPlayer_busy.start();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }


    /**
     * Plays the notification pattern once; it signals that a redirect or REFER moves the call to
     * another terminal.
     */
    private final void _tonePlayReferToNewTerminal() {
        if (fVibrator != null) {
            try {
                fVibrator.vibrate(sVibratorNotifPattern, -1);  // no repeat
            } catch (Exception e) {
            }
        }
    }

    /**
     * aProbe true stops and releases the search tone. false creates a voice-call track from the
     * country data only when none exists and a context is set.
     */
    private final void _toneNetworkSearch(boolean aProbe) {
        if (aProbe) {
            if (fPlayer_NetworkSearch != null) {
                fPlayer_NetworkSearch.stop();
                fPlayer_NetworkSearch.release();
            }

            fPlayer_NetworkSearch = null;
        } else {
            if ((fPlayer_NetworkSearch == null) && (fContext != null) && (fToneNetworkSearch != null)) {
                fPlayer_NetworkSearch = fToneNetworkSearch.generateAudioTrack(AudioManager.STREAM_VOICE_CALL, -1, true);
            }
        }
    }

    /**
     * Also maintains fNeedRingBack, which makes the handler poll for early media. Starting
     * ringback additionally calls processNow on the stack task.
     */
    private final void _tonePlayRingBack(boolean aP) {
        if (aP) {
            if (fPlayer_ringback != null) {
                fPlayer_ringback.stop();
                fPlayer_ringback.release();
            }
            fPlayer_ringback = null;
            fNeedRingBack = false;
        } else {
            if ((fPlayer_ringback == null) && (fContext != null) && (fToneRingback != null)) {
                fPlayer_ringback = fToneRingback.generateAudioTrack(AudioManager.STREAM_VOICE_CALL, -1, true);
            }

            fNeedRingBack = true;

            if (fAmSipTask != null) {
                fAmSipTask.processNow();
            }
        }
    }

    private final void _tonePlayEndCall(boolean aP) {
        // nothing to stop: the end call tone releases itself after its duration
        if (!aP) {
            // Plays only when the beep is enabled and no end tone is playing yet. A handler
            // releases the track after the tone's duration, and that release lets the next end
            // tone start.
            if ((fPlayer_CallEnd == null) && (fContext != null) && (fToneCallEnd != null) && getToneCallEndBeepEnabled(false)) {
                fPlayer_CallEnd = fToneCallEnd.generateAudioTrack(AudioManager.STREAM_VOICE_CALL, 0, true);

                // must stop after call end duration...
                fToneCallEndHandler = new Handler();
                fToneCallEndHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fPlayer_CallEnd != null) {
                            fPlayer_CallEnd.release();
                        }
                        fPlayer_CallEnd = null;

                        fToneCallEndHandler = null;
                    }
                }, fToneCallEnd.getDuration());
            }
        }
    }

    /**
     * Refreshes Bluetooth connection state first. With aP, the call goes to a connected headset
     * unless the speaker is on, routing is refused, or a flagged vendor headset is ringing;
     * otherwise routing stops. The audio mode is speaker mode, in-call mode, or normal while
     * ringing or when aP is false.
     */
    private final void setVolumeControlToApp(boolean aP) {
        try {
            BluetoothDeviceUpdateConnectedState();

            // need redefine the volume on bluetooth/app usage...
            if (aP && !getSpeakerEnabled()) {
                // start!
                // check if we can route by bt
                if (!getSpeakerEnabled()) {
                    if (!fBluetoothDeviceIsConnected || !fBluetoothCanRoute) {
                        if (fBluetoothStartedOn) {
                            stopRoutingAudioToBluetooth();
                        }
                    } else {
                        // must be on now...
                        if ((!fBluetoothStartedOn) && (!fBluetoothIsPlantronics || !fInRing)) {
                            // A headset flagged by fBluetoothIsPlantronics is not switched to SCO
                            // while ringing.
                            startRoutingAudioToBluetooth();
                        }
                    }
                }
            } else {
                // stop
                if (fBluetoothDeviceIsConnected && fBluetoothStartedOn) {
                    stopRoutingAudioToBluetooth();
                }
            }
        } catch (Exception ex) {
            // ignored
        }

        try {
            if (fAudioManager != null) {
                int lNewMode = AudioManager.MODE_NORMAL;

                if (aP) {
                    if (getSpeakerEnabled()) {
                        lNewMode = AudioCompatibility.mAudiomanager_mode_speakermode;
                    } else if (fInRing) {
                        // lNewMode = stays to ringer...
                    } else {
                        lNewMode = AudioCompatibility.mAudiomanager_mode_internal;
                    }
                }

                if (fAudioManager.getMode() != lNewMode) {
                    fAudioManager.setMode(lNewMode);
                }
            }

            // Outside ringing, an Activity context points its volume keys at the call stream
            // during calls and back to the default stream afterwards.
            if (!fInRing && (fContext != null) && (fContext instanceof Activity)) {
                if (aP) {
                    ((Activity) fContext).setVolumeControlStream(AudioCompatibility.mAudiomanager_stream_type);
                } else {
                    ((Activity) fContext).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                }
            }

        } catch (Exception ex) {
            // ignored
        }
    }

	/**
	 * Before the transport starts any mode fits. After that, the mode must match the running one
	 * on every bit except 0xF0; running 0x101 accepts 0x111 but not 0x100.
	 */
	protected final boolean canThisSecureMode(int pSecureMode)
	{
		return (fNetworkstarted) ? ((pSecureMode & 0xff0f) == (0xff0f & fNetworkstartedAsSecure)) : true;
	}

	/**
	 * Reacts to terminal events before forwarding them unchanged to the app listener. Video events
	 * only sync the auto-restart setting; every other event refreshes tones first. Terminal-level
	 * events, with call and session null, link or unlink terminals and start or stop the stack.
	 * Call and session events drive audio mode, ringback and the Wi-Fi lock.
	 */
	@Override
	public void DoOnCallEvent(SoftphoneTerminal pTerminal, AmSipCall pCall, AmSipCall.AmSipSession pSession, AmSipCall.sSessionEvent pEvent)
	{
		switch (pEvent)
		{
		case eSession_VideoRun:
		case eSession_VideoStart:
		case eSession_VideoStop:
			if (pSession != null)
			{
				pSession.setAutoRestartVideoAfterHold(fAutoRestartVideoAfterHold);
			}
			break;
		default:
			_updateTone();
			break;
		}

		switch (pEvent)
		{
		case eSession_LogIn:
		{
			_ResetWaingNetWork(false);
			// Arms the 4 s no-INVITE deadline only when no valid call exists yet, and holds the
			// Wi-Fi lock while logged in.
			if (isAutoStopOnNoINVITE())
			{
				if (getNbValidCall() == 0)
				{
					fWaitINVITE = _TimerStart(4);
				}
			}
			_WifiLock(true, false);
			break;
		}
		case eSession_LoginNot:
		case eSession_LogOut:
		{
			// The stack reference is dropped only when every terminal is stopped and has no active
			// call.
			boolean fNotLoggedIn = true;
			for (SoftphoneTerminal _Terminal = fTerminalLst; _Terminal != null && fNotLoggedIn; _Terminal = _Terminal.fNext)
			{
				if (!(_Terminal.getConnexionStatus() == SoftphoneTerminal.sCnxStatus.eStatus_Stop && !_Terminal.hasActiveCall()))
				{
					fNotLoggedIn = false;
				}
			}
			if (fNotLoggedIn)
			{
				_ResetWaingNetWork(false);
				_ResetAmSip();
			}
			break;
		}
		case eSession_Create:
		{
			_WifiLock(true, false);
			// A terminal-level create pushes the terminal at the list head and makes sure the
			// stack task exists. A call-level create disarms the no-INVITE deadline, because a
			// call now exists.
			if (pCall == null && pSession == null)
			{
				if (fTerminalLst == null)
				{
					_initAmSipTask();
				}
				pTerminal.fNext = fTerminalLst;
				fTerminalLst = pTerminal;
			}
			else
			{
				fWaitINVITE = 0L;
			}
			break;
		}
		case eSession_Initiated:
		{
			if (pCall == null && pSession == null)
			{
				// Each terminal-level initiate takes a stack reference and starts the transport in
				// the terminal's mode, then applies its codec choice. On the first network start
				// the credentials of every terminal are registered; later only this terminal's. If
				// another mode is running and no other terminal is connected, everything stops and
				// the event is not forwarded.
				final boolean fFirstLogging = !fNetworkstarted;
				_CheckPermissions();
				_startAmSipStack();
				if (_InitAmSipNetwork(pTerminal.getSecureMode()))
				{
					_EnableCodecList(pTerminal.getAdvancedCodecsEnabled());
					if (fFirstLogging)
					{
						for (SoftphoneTerminal _Terminal = fTerminalLst; _Terminal != null; _Terminal = _Terminal.fNext)
						{
							// Each terminal registers two credentials. With login 1001, community
							// demo and server srv, the arguments are ("1001.demo", "srv",
							// "1001.demo@srv") and ("1001.demo", "demo", "1001"), both with its
							// password.
							fAmSipTask.amoptionsetpasswordforusername(_Terminal.getLogin() + "." + _Terminal.getCommunity(), _Terminal.getServer(), _Terminal.getLogin() + "."
									+ _Terminal.getCommunity() + "@" + _Terminal.getServer(), _Terminal.getPassword());

							fAmSipTask.amoptionsetpasswordforusername(_Terminal.getLogin() + "." + _Terminal.getCommunity(), _Terminal.getCommunity(), _Terminal.getLogin(),
									_Terminal.getPassword());
						}
					}
					else
					{
						fAmSipTask.amoptionsetpasswordforusername(pTerminal.getLogin() + "." + pTerminal.getCommunity(), pTerminal.getServer(), pTerminal.getLogin() + "."
								+ pTerminal.getCommunity() + "@" + pTerminal.getServer(), pTerminal.getPassword());

						fAmSipTask.amoptionsetpasswordforusername(pTerminal.getLogin() + "." + pTerminal.getCommunity(), pTerminal.getCommunity(), pTerminal.getLogin(),
								pTerminal.getPassword());
					}
				}
				else
				{
					if (fNetworkstarted)
					{
						boolean fNoLogged = true;
						// already loggedin
						for (SoftphoneTerminal _Terminal = fTerminalLst; _Terminal != null; _Terminal = _Terminal.fNext)
						{
							if (fNoLogged && pTerminal != _Terminal)
							{
								if (_Terminal.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop)
								{
									fNoLogged = false;
								}
							}
						}
						if (fNoLogged)
						{
							for (SoftphoneTerminal _Terminal = fTerminalLst; _Terminal != null; _Terminal = _Terminal.fNext)
							{
								_Terminal.stopCnx(false, true);
							}
							_ResetAmSip();
							return;
						}
					}
				}
			}
		}
		// fall through
		case eSession_Alerting:
		{
			// eSession_Initiated falls through to here after the stack setup, so outgoing call
			// start and alerting both route audio and refresh tones; Initiated also clears
			// ringback until an alert asks for it.
			if (pSession != null)
			{
				setVolumeControlToApp(true);
				if (pEvent == AmSipCall.sSessionEvent.eSession_Initiated)
				{
					pSession.setNeedRingBackTone(false);
				}
				_updateTone();
			}
			break;
		}
		case eSession_Active:
		{
			// The session is active: ringback off, audio input and output enabled, and routing
			// applied.
			pSession.setNeedRingBackTone(false);
			AudioOutput.beready = true;
			AudioInput.beready = true;
			setVolumeControlToApp(true);
			break;
		}
		case eSession_Destroy:
		{
			// Unlinks the terminal, searching for its predecessor when it is not the head. An
			// emptied list drops one stack reference.
			if (pCall == null && pSession == null)
			{
				if (fTerminalLst == pTerminal)
				{
					fTerminalLst = pTerminal.fNext;
				}
				else
				{
					SoftphoneTerminal _Terminal;
					for (_Terminal = fTerminalLst; _Terminal != null && _Terminal.fNext != pTerminal; _Terminal = _Terminal.fNext)
						;
					if (_Terminal != null)
					{
						_Terminal.fNext = pTerminal.fNext;
					}
				}
				if (fTerminalLst == null)
				{
					_stopAmSipTask(false);
				}
			}
			else if (pSession == null && pCall != null)
			{
				// When a call ends and no call stays active, option 9001 goes back to the mode's
				// start value. Audio I/O is then disabled, the speaker is turned off, volume
				// control returns to the system and the Wi-Fi lock is released but kept.
				if (!hasActiveCall())
				{
					// no more peer connection local !
					if (fAmSipTask != null)
					{
						fAmSipTask.amoptionsetoptioninteger(9001, 0);
						if ((fNetworkstartedAsSecure & 0xf0) != 0)
						{
							fAmSipTask.amoptionsetoptioninteger(9001, 1);
						}
					}
					AudioOutput.beready = false;
					AudioInput.beready = false;
					setSpeakerEnabled(false);
					setVolumeControlToApp(false);
					_WifiLock(false, false);
				}
			}
			else
			{
				if (pSession != null)
				{
					pSession.setNeedRingBackTone(false);
				}
			}
			break;
		}
		default:
			break;
		}

		// Every event is forwarded after the engine's own handling, except when a failed start on
		// another mode returns early above.
		if (fSoftphoneCallListener != null)
		{
			fSoftphoneCallListener.DoOnCallEvent(pTerminal, pCall, pSession, pEvent);
		}
	}

	public static boolean getInitedFisrt()
	{
		return fInitedFirst;
	}

	public static boolean getInited()
	{
		return fInited;
	}

	// Starts then stops the stack when never initialised yet, or when forced
	public static final void initEmpty(Boolean pForce)
	{
		// A balanced start and stop: the reference count ends where it began, and the stack is
		// quit again when no other holder exists. fInitedFirst stays true afterwards, so later
		// calls do nothing unless pForce is true.
		if (!fInitedFirst || pForce)
		{
			_startAmSipStack();
			_stopAmSipTaskStatic(false);
		}
	}

	private final int _createTerminal(int pID, String pCommunity, String pRealm, String pProxyFullAdd, int pExpireInterval, String pUserName, String pLoginName, int pIPExpire,
			int pSecureMode, boolean pAdvancedCodecsEnabled, boolean pFirstInits)
	{
		// Finds the terminal by ID, creating one only when pFirstInits is true, and applies the
		// settings. It returns the terminal's ID, or 0 when no terminal was found.
		final SoftphoneTerminal pTerminal = findSoftphoneTerminalByID(pID, pFirstInits);
		if (pTerminal != null)
		{
			pTerminal.setCnxSettings(pUserName, pLoginName, pRealm, pCommunity, pProxyFullAdd, pExpireInterval, pSecureMode, pAdvancedCodecsEnabled, pIPExpire);
			return pTerminal.getID();
		}
		return 0;
	}

	/**
	 * Uses ID 0 with creation allowed, so a new terminal is made unless one with ID 0 is already
	 * linked, and the settings go to that terminal.
	 */
	public final int createTerminal(String pCommunity, String pRealm, String pProxyFullAdd, int pExpireInterval, String pUserName, String pLoginName, int pIPExpire, int pSecureMode,
			boolean pAdvancedCodecsEnabled)
	{
		return _createTerminal(0, pCommunity, pRealm, pProxyFullAdd, pExpireInterval, pUserName, pLoginName, pIPExpire, pSecureMode, pAdvancedCodecsEnabled, true);
	}

	public final boolean changeTerminalSettings(final int pID, final String pUserName, final String pLoginName)
	{
		final SoftphoneTerminal pTerminal = findSoftphoneTerminalByID(pID, false);
		if (pTerminal != null)
		{
			// Reapplies the stored settings with a new user and login name. The expire interval
			// argument is 0, and the stored expire interval is passed as pIPExpire.
			this._createTerminal(pID, pTerminal.getCommunity(), pTerminal.getServer(), pTerminal.getProxyFullAdd(), 0, pUserName, pLoginName, pTerminal.getExpireInterval(),
					pTerminal.getSecureMode(), pTerminal.getAdvancedCodecsEnabled(), false);
		}
		return (pTerminal != null);
	}

	public final void setIPMode(int pIPMode)
	{
		this.fIPMode = pIPMode;
	}

	public final SoftphoneTerminal getTerminalByID(int pID)
	{
		return findSoftphoneTerminalByID(pID, false);
	}

	/**
	 * Exact, case-sensitive match on the login alone, without the community. A null login or no
	 * match returns null.
	 */
	public final SoftphoneTerminal getTerminalByLogin(String pLogin)
	{
		SoftphoneTerminal _Terminal = (pLogin != null) ? fTerminalLst : null;
		for (; _Terminal != null; _Terminal = _Terminal.fNext)
		{
			if (_Terminal.getLogin().equals(pLogin))
			{
				break;
			}
		}
		return _Terminal;
	}

	/**
	 * True only for a connected active network that the accept flags allow. Wi-Fi needs
	 * fNetworkAcceptWiFi; any other type needs fNetworkAcceptGSMData and, when roaming,
	 * fNetworkAcceptRoaming. Cellular while roaming with data allowed but roaming refused gives
	 * false. No context gives false.
	 */
	public boolean getCanConnect()
	{
		if ( fContext != null )
		{
			final TelephonyManager _TelephonyManager = (TelephonyManager) fContext.getSystemService(Context.TELEPHONY_SERVICE);
			final boolean _IsRoaming = _TelephonyManager.isNetworkRoaming();

			boolean _IsConnected = false;
			boolean _IsWifi = false;
	        
	        if ( fConnectivityManager != null )
	        {
	    		final NetworkInfo _networkInfo = fConnectivityManager.getActiveNetworkInfo();
	    		if ( _networkInfo != null && _networkInfo.isConnected())
	    		{
	    			_IsConnected = true;
	    			_IsWifi = (_networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
	    		}
	        }

			return (_IsConnected) ? (_IsWifi && fNetworkAcceptWiFi || !_IsWifi && fNetworkAcceptGSMData && (!_IsRoaming ||_IsRoaming && fNetworkAcceptRoaming)) : false;
		}
        return false;
	}

	public final boolean getInWaitingNetwork()
	{
		return fWaitingNetwork != 0;
	}

	/**
	 * Two passes, one to count and one to fill, so the array is exactly sized; an empty list gives
	 * a zero-length array.
	 */
	protected final SoftphoneTerminal[] geTerminals()
	{
		int _Nb = 0;
		SoftphoneTerminal _Terminal;
		for (_Terminal = fTerminalLst; _Terminal != null; _Terminal = _Terminal.fNext)
		{
			_Nb++;
		}

		final SoftphoneTerminal[] _TerminalLst = new SoftphoneTerminal[_Nb];
		if (_Nb != 0)
		{
			_Nb = 0;
			for (_Terminal = fTerminalLst; _Terminal != null; _Terminal = _Terminal.fNext)
			{
				_TerminalLst[_Nb++] = _Terminal;
			}
		}
		return _TerminalLst;
	}

	/**
	 * Flattens the calls of all terminals into one array, terminal by terminal in list order,
	 * sized by summing each terminal's size first.
	 */
	protected final AmSipCall[] getCallLst()
	{
		int _Nb = 0;
		for (SoftphoneTerminal _Terminal = fTerminalLst; _Terminal != null; _Terminal = _Terminal.fNext)
		{
			_Nb += _Terminal.size();
		}

		final AmSipCall[] _CallLst = new AmSipCall[_Nb];
		if (_Nb != 0)
		{
			_Nb = 0;
			for (SoftphoneTerminal _Terminal = fTerminalLst; _Terminal != null; _Terminal = _Terminal.fNext)
			{
				for (AmSipCall _Call : _Terminal)
				{
					_CallLst[_Nb++] = _Call;
				}
			}
		}
		return _CallLst;
	}

	protected final AmSipCall getCallByID(int pID)
	{
		return findCallByID(pID);
	}

	/**
	 * Stops at the first terminal that reports an active call.
	 */
	public final boolean hasActiveCall()
	{
		boolean _HasActiveCall = false;
		for (SoftphoneTerminal _Terminal = fTerminalLst; _Terminal != null; _Terminal = _Terminal.fNext)
		{
			_HasActiveCall = _Terminal.hasActiveCall();
			if (_HasActiveCall)
			{
				break;
			}
		}
		return _HasActiveCall;
	}

	/**
	 * Sums the counts over all terminals; the total decides the no-INVITE stop and whether a
	 * filter change is applied at once.
	 */
	public final int getNbValidCall()
	{
		int _Nb = 0;
		for (SoftphoneTerminal _Terminal = fTerminalLst; _Terminal != null; _Terminal = _Terminal.fNext)
		{
			_Nb += _Terminal.getNbValidCall();
		}
		return _Nb;
	}

	public final int getNbActiveCalls()
	{
		int _Nb = 0;
		for (SoftphoneTerminal _Terminal = fTerminalLst; _Terminal != null; _Terminal = _Terminal.fNext)
		{
			_Nb += _Terminal.getNbActiveCalls();
		}
		return _Nb;
	}

	/**
	 * First non-zero active call ID in list order, or 0 when there is none; getInRingingCallID
	 * works the same way for ringing calls.
	 */
	public final int getCurrentCallID()
	{
		int _CallID = 0;
		for (SoftphoneTerminal _Terminal = fTerminalLst; _Terminal != null && _CallID == 0; _Terminal = _Terminal.fNext)
		{
			_CallID = _Terminal.getCurrentActiveCallId();
		}
		return _CallID;
	}

	public final int getInRingingCallID()
	{
		int _CallID = 0;
		for (SoftphoneTerminal _Terminal = fTerminalLst; _Terminal != null && _CallID == 0; _Terminal = _Terminal.fNext)
		{
			_CallID = _Terminal.getInRingingCallId();
		}
		return _CallID;
	}

	/**
	 * Maps the TelephonyManager call state: idle to eGSMIdle, off-hook to eGSMBlabla, ringing to
	 * eGSMRinging, anything else to eGSMUnkown. No context or no service also gives idle.
	 */
	private final sGSMCommStatus getGSMInComm()
	{
		sGSMCommStatus _GSMInComm = sGSMCommStatus.eGSMIdle;
		if (fContext != null)
		{
			final TelephonyManager _telephonyManager = (TelephonyManager) fContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (_telephonyManager != null)
			{
				final int _CallState = _telephonyManager.getCallState();
				_GSMInComm = (_CallState != TelephonyManager.CALL_STATE_IDLE) ? ((_CallState == TelephonyManager.CALL_STATE_OFFHOOK) ? sGSMCommStatus.eGSMBlabla
						: ((_CallState == TelephonyManager.CALL_STATE_RINGING) ? sGSMCommStatus.eGSMRinging : sGSMCommStatus.eGSMUnkown)) : sGSMCommStatus.eGSMIdle;
			}
		}
		return _GSMInComm;
	}

	public final boolean getInRing()
	{
		return fInRing;
	}

	/**
	 * Silences only the current ring. fRingerMuted blocks restarts until _updateTone sees no
	 * ringing session.
	 */
	public final void muteRinger()
	{
		this.fRingerMuted = true;
		_tonePlayRinger(true, 0);
	}

	/**
	 * Acts only when AudioManager's speaker state differs. It sets in-communication mode if a call
	 * is active, else normal, and switches the speaker. It then re-applies routing during a call,
	 * sets the filter by fAudioFilterMode and reports eSpeakerMode.
	 */
	public void setSpeakerEnabled(final boolean pSpeakerOn)
	{
		if (fAudioManager != null)
		{
			Log.d("Audio","setSeapkerEnabled to " + pSpeakerOn + "current - speaker on " + fAudioManager.isSpeakerphoneOn() + " mode " + fAudioManager.getMode());
			if (fAudioManager.isSpeakerphoneOn() == pSpeakerOn)
			{
				Log.w("Audio","Already in state. (fAudioManager)");
			}
			else
			{
				Log.d("Audio", "setSeapkerEnabled 1 curent mode "+fAudioManager.getMode());
				if (pSpeakerOn) 
				{
					fAudioManager.setMode(hasActiveCall() ? AudioManager.MODE_IN_COMMUNICATION:AudioManager.MODE_NORMAL); 
					fAudioManager.setSpeakerphoneOn(true);

					if (hasActiveCall()) setVolumeControlToApp(true);

					_AudioFilter(fAudioFilterMode != 0);
				}
				else
				{
					fAudioManager.setMode(hasActiveCall() ? AudioManager.MODE_IN_COMMUNICATION:AudioManager.MODE_NORMAL); 
					fAudioManager.setSpeakerphoneOn(false);

					if (hasActiveCall()) setVolumeControlToApp(true);

					_AudioFilter(fAudioFilterMode == 2);
				}
				if (fSoftphoneSystemListener != null)
				{
					fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eSpeakerMode);
				}
			}
		}
		else
		{
			Log.w("Audio","AudioManager is null. Unexpected");
		}
	}

	/**
	 * Variant that uses the AudioCompatibility modes and also moves AudioInput's capture source
	 * between the speaker and internal sources. Very old SDKs go through setRouting. The filter
	 * and listener steps match setSpeakerEnabled.
	 */
	public final void setSpeakerEnabled2(final boolean pSpeakerOn)
	{
		if (fAudioManager != null)
		{
			Log.d("Audio","setSeapkerEnabled to " + pSpeakerOn + "current - speaker on " + fAudioManager.isSpeakerphoneOn() + " mode " + fAudioManager.getMode());
			if (fAudioManager.isSpeakerphoneOn() == pSpeakerOn)
			{
				Log.w("Audio","Already in state. (fAudioManager)");
			}
			else
			{
				boolean _OK = (getSpeakerEnabled()!=pSpeakerOn);

				if (_OK)
				{
					Log.d("Audio", "setSeapkerEnabled 1 curent mode "+fAudioManager.getMode());
					if (pSpeakerOn) 
					{
						@SuppressWarnings("deprecation")
						final int _UseDeprecatedSDK = 2;
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT)
						{
							fAudioManager.setRouting(AudioCompatibility.mAudiomanager_mode_internal, _UseDeprecatedSDK, -1);
						}
						else
						{
							if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
							{
								fAudioManager.setMode(hasActiveCall() ? AudioCompatibility.mAudiomanager_mode_speakermode:AudioManager.MODE_NORMAL); 
							}
							fAudioManager.setSpeakerphoneOn(true);
						}

						// The capture source is swapped together with the output, so recording
						// follows the speaker state.
						if (AudioCompatibility.mAudiomanager_audio_source_speakermode != AudioInput.mAudiomanager_audio_source)
						{
							AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_speakermode;
						}

						if (hasActiveCall()) setVolumeControlToApp(true);

						_AudioFilter(fAudioFilterMode != 0);
					}
					else
					{
						@SuppressWarnings("deprecation")
						final int _UseDeprecatedSDK = 1;
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT)
						{
							fAudioManager.setRouting(AudioCompatibility.mAudiomanager_mode_internal, _UseDeprecatedSDK, -1);
						}
						else
						{
							if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
							{
								Log.d("Audio", "setSeapkerEnabled 2 audio mode ");
								if (hasActiveCall())
								{
									Log.d("Audio", "setSeapkerEnabled 2.1 audio mode "+fAudioManager.getMode());
									fAudioManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
								}
								else
								{
									fAudioManager.setMode(AudioManager.MODE_NORMAL); 
								}
							}
							Log.d("Audio", "setSeapkerEnabled 3 -> mode "+fAudioManager.getMode());
							fAudioManager.setSpeakerphoneOn(false);
						}
						if (AudioCompatibility.mAudiomanager_audio_source_internal != AudioInput.mAudiomanager_audio_source)
						{
							AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
						}

						if (hasActiveCall()) setVolumeControlToApp(true);

						_AudioFilter(fAudioFilterMode == 2);
					}
					if (fSoftphoneSystemListener != null)
					{
						fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eSpeakerMode);
					}
				}
			}
		}
		else
		{
			Log.w("Audio", "AudioManager is null. Unexpected");
		}
	}

	/**
	 * The result comes only from AudioManager; the source-based value is computed for the log line
	 * alone.
	 */
	public final boolean getSpeakerEnabled()
	{
		boolean _SpeakerEnabled = false;
		if (fAudioManager != null)
		{
			_SpeakerEnabled = fAudioManager.isSpeakerphoneOn();

			Log.d("Audio", "Get Speaker on ?  AudioManager ?"+_SpeakerEnabled 
					+ " computed AMSIP ? " + ((AudioInput.mAudiomanager_audio_source == AudioCompatibility.mAudiomanager_audio_source_speakermode) && ((Build.VERSION.SDK_INT) <= Build.VERSION_CODES.DONUT|| fAudioManager.isSpeakerphoneOn())));
		}
		return _SpeakerEnabled;
	}

	public final boolean getInBluetoothStream()
	{
		return this.fBluetoothStartedOn;
	}

    /**
     * Re-applies routing at once when a call is active, so refusing Bluetooth moves audio off a
     * connected headset.
     */
    public final void setCanRouteToBluetooth( boolean value )
    {
    	if (fBluetoothCanRoute != value) {
    		fBluetoothCanRoute = value;
    		if (hasActiveCall())
    			setVolumeControlToApp( true );
    	}
    } 
    
    public final boolean getCanRouteToBluetooth() { return fBluetoothCanRoute; }

    /**
     * The SCO-on flag; getInBluetoothStream instead reports whether this engine requested routing.
     */
    public final boolean isInBluetooth()
    {
    	return fBluetoothScoOn;
    }

	/**
	 * Returns 0 when the terminal ID is unknown; otherwise returns what the terminal's placeCall
	 * gives.
	 */
	public final int placeCall(String nbr, int terminalID )
	{
		int res=0;
		SoftphoneTerminal lstTel = findSoftphoneTerminalByID(terminalID,false);
		if (lstTel != null)
			res = lstTel.placeCall(nbr, false);
		return res;
	}

	/**
	 * Returns 0 without looking up the terminal when video is not enabled for the running
	 * transport.
	 */
	public final int placeCallWithVideo(String nbr, int terminalID )
	{
		int res=0;
		if (getVideoEnable( false ) == true) {
			SoftphoneTerminal lstTel = findSoftphoneTerminalByID(terminalID,false);
			if (lstTel != null)
				res = lstTel.placeCall(nbr, true);
		}
		return res;
	}

	public final boolean addCall(final String nbr,int callid)
	{
		if (nbr == null || nbr.length() == 0)
			return false;
		// -1 selects the current active call. An empty number or no matching call gives false.
		if (callid == -1)
			callid = getCurrentCallID();
		if (callid != 0) {
			boolean res=false;
			AmSipCall call = findCallByID(callid);
			if (call != null) {
				SoftphoneTerminal terminalowner = call.getTerminalOwner();
				if (terminalowner != null)
					res = terminalowner.addCall(nbr, callid);
				return res;
			}
		}
		return false;
	}

    public final void answer(int callid,boolean video)
    {
        if (callid == -1) {
            SoftphoneTerminal lstTel = fTerminalLst;
            while (lstTel != null) {
            	lstTel.answer(callid, video);
                lstTel = lstTel.fNext;
            }
        } 
        else {
	        AmSipCall call = findCallByID(callid);
	        if (call != null)
	        	call.answer( video );
        }
    }

    /**
     * While a network wait runs, its deadline is pulled to at most 5 s from now, so hanging up
     * during a network loss ends the wait sooner. It returns true only for a specific call that
     * was found; -1 always returns false.
     */
    public final boolean dropCall(int callid)
    {
		if (getInWaitingNetwork() == true) {
			long tpscourant = _TimerStart(5);
			if (tpscourant < fWaitingNetwork)
				fWaitingNetwork = tpscourant;
		}
	    if (callid == -1) {
	        SoftphoneTerminal lstTel = fTerminalLst;
	        while (lstTel != null) {
	        	lstTel.dropCall(callid);
	            lstTel = lstTel.fNext;
	        }
	    } 
	    else {
        AmSipCall call = findCallByID(callid);
        if (call != null) {
        	call.drop();
            return true;
        }
	    }
	    return false;
    }

    /**
     * Session IDs in these methods are dialog IDs searched across all terminals; an unknown ID is
     * ignored.
     */
    public final void dropSession(int sessionid)
    {
    	AmSipCall.AmSipSession session = findSessionByID(sessionid);
    	if (session != null)
    		session.drop();
    }

    public final void muteCall(int callid,boolean value)
    {
        if (callid == -1) {
            SoftphoneTerminal lstTel = fTerminalLst;
            while (lstTel != null) {
            	lstTel.muteCall(callid, value);
                lstTel = lstTel.fNext;
            }
        } else {
        AmSipCall call = findCallByID(callid);
        if (call != null)
        	call.mute(value);
        }
    }

    public final void muteSession(int sessionid,boolean value)
    {
    	AmSipCall.AmSipSession session = findSessionByID(sessionid);
    	if (session != null)
    		session.mute(value);
    }

	/**
	 * The owning call isolates the session with the same dialog ID it was found by.
	 */
	public final void isolateSession(int sessionid)
	{
		AmSipCall.AmSipSession session = findSessionByID(sessionid);
		if (session != null) {
			AmSipCall call = session.getAmSipCall();
			call.isolateSession(sessionid);
		}
	}

    /**
     * Ignored when video is not enabled; unlike stopVideo it has no -1 case, so -1 only matches a
     * call with that ID.
     */
    public final void startVideo(int callid)
    {
		if (getVideoEnable( false ) == true) {
	        AmSipCall call = findCallByID(callid);
	    	if (call != null)
	    		call.startVideo();
		}
    }

    public final void stopVideo(int callid)
    {
        if (callid == -1) {
            SoftphoneTerminal lstTel = fTerminalLst;
            while (lstTel != null) {
            	lstTel.stopVideo(-1);
                lstTel = lstTel.fNext;
            }
        } else {
	        AmSipCall call = findCallByID(callid);
	    	if (call != null)
	    		call.stopVideo();
        }
    }

    public final void holdCall(int callid,boolean value)
    {
        if (callid == -1) {
            SoftphoneTerminal lstTel = fTerminalLst;
            while (lstTel != null) {
            	lstTel.holdCall(callid, value);
                lstTel = lstTel.fNext;
            }
        } else {
	        AmSipCall call = findCallByID(callid);
	    	if (call != null)
	    		call.hold( value );
        }
    }

    public final void holdSession(int sessionid,boolean value)
    {
    	AmSipCall.AmSipSession session = findSessionByID(sessionid);
    	if (session != null)
    		session.hold( value);
    }

    /**
     * inband is passed to the call, which picks how the digits are sent.
     */
    public final void sendDTMF(int callid,String dtmf,boolean inband)
    {
    	AmSipCall call = findCallByID(callid);
    	if (call != null)
    		call.sendDTMFs(dtmf,inband);
    }

    /**
     * A withcall of 0 or less merges into the active call of the same terminal. The source call is
     * freed after mergeWithCall, and nothing happens when no target is found.
     */
    public final void mergeCall(int callid,int withcall)
    {
    	AmSipCall call = getCallByID(callid);
    	if (call != null) {
        	AmSipCall callset=null;
        	if (withcall <= 0) {
        		SoftphoneTerminal parent = call.getTerminalOwner();
        		callset = parent.getActiveCall();
        	} else
        		callset = getCallByID(withcall);
        	if (callset != null) {
        		call.mergeWithCall(callset.getCallId());
        		call.Free();
        	}
    	}
    }

    public final void unmergeSession(int sessionid)
    {
    	AmSipCall.AmSipSession session = findSessionByID(sessionid);
    	if (session != null)  {
    		AmSipCall call = session.getAmSipCall();
    		call.unmergeSession(sessionid);
    	}
    }

    /**
     * Empty numbers are ignored, and the owning terminal gets the same call ID and number.
     */
    public final void redirectCall(int callid,String nbr)
    {
		if (nbr == null || nbr.length() == 0)
			return;
    	AmSipCall call = getCallByID(callid);
    	if (call != null) {
    		SoftphoneTerminal terminalowner = call.getTerminalOwner();
    		terminalowner.redirectCall(callid, nbr);
    	}
    }

    /**
     * The target is looked up by playmusicid and passed to transfertCallTo as found, including
     * null when the ID is unknown.
     */
    public final void transfertCall(int callid,int playmusicid)
    {
    	AmSipCall call = getCallByID(callid);
    	if (call != null) {
            AmSipCall callplay = getCallByID(playmusicid);
            call.transfertCallTo(callplay);
    	}
    }


    public final void switchToGSM(int callid)
    {

    }

	/**
	 * Each start makes a new thread and handler; getVideoThreadHandler calls it only while no
	 * handler exists.
	 */
	private void startVideoBackgroundThread() {
	    fVideoBackgroundThread = new HandlerThread("CameraBackground");
	    fVideoBackgroundThread.start();
	    fVideoBackgroundHandler = new Handler( fVideoBackgroundThread.getLooper() );
	}

	private void stopVideoBackgroundThread() {
		if ( fVideoBackgroundThread == null )
			return;
	    // quitSafely lets queued messages finish, then join waits for the thread. If the join is
	    // interrupted, both fields stay set.
	    fVideoBackgroundThread.quitSafely();
	    try {
	        fVideoBackgroundThread.join();
	        fVideoBackgroundThread = null;
	        fVideoBackgroundHandler = null;
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    }
	}

	public Handler getVideoThreadHandler(boolean autocreate) {
		if ( (fVideoBackgroundHandler == null) && (autocreate == true) )
			startVideoBackgroundThread();
		return fVideoBackgroundHandler;
	}
	
	public void stopVideoThread() {
		stopVideoBackgroundThread();
	}

// maps an amsip stream direction code to the RTP direction code; unknown codes are negated
public static int RTPDirectionFromAmSIPDirection( int dir ) {
	// Example: stack code 0 maps to SENDRECV (3), 3 to INACTIVE (4), and an unknown 7 to -7.
	int res;
	switch (dir) {
		case -1 :
			res = -1;
			break;
		case 0 :
			res = 3;
			break;
		case 1 :
			res = 1;
			break;
		case 2 :
			res = 2;
			break;
		case 3 :
			res = 4;
			break;
		default:
			res = - dir;
			break;
	
	}
	return res;
}

	/**
	 * Handles the broadcasts registered in _EnableBluetooth. It updates engine fields and turns
	 * button presses into flags that fOnRun acts on, then wakes the stack loop with processNow.
	 */
	@SuppressLint("NewApi")
	private class SoftphoneEngineBluetoothReceiver extends BroadcastReceiver
    {
        /**
         * Acts only with the button feature on and a headset connected. While ringing, it queues
         * an answer when the waiting beep is on and a ringing call is found, or when no call is
         * active. Otherwise, with an active call, speaker off and routing allowed, it queues a
         * drop.
         */
        private void _ApplyButtonAction()
        {
            if (SoftphoneEngine.this.fEnableBluetoothButton && SoftphoneEngine.this.fBluetoothDeviceIsConnected)
            {
                if (SoftphoneEngine.this.fSoftphoneSystemListener != null)
                	SoftphoneEngine.this.fSoftphoneSystemListener.DoOnHardwareEvent( SoftphoneTerminal.sSystemProperties.eBluetoothButtonClick );
                if (getBluetoochManageButton())
                {
                	boolean hasactivecall = hasActiveCall();
                	if (SoftphoneEngine.this.fInRing) {
                		SoftphoneTerminal terminal = SoftphoneEngine.this.fTerminalLst;
                		AmSipCall incallring=null;
                		if (getToneCallWaitingBeepEnabled(false) == true) {
                			while (terminal != null && incallring == null) {
                				incallring = terminal.getInRingingCall();
                				terminal = terminal.fNext;
                			}
                		}
                		AmSipCall activecall=null;
                		if (incallring == null) {
                			terminal = SoftphoneEngine.this.fTerminalLst;
                			while (terminal != null && activecall == null) {
                				activecall = terminal.getActiveCall();
                				terminal = terminal.fNext;
                			}
                		}
                		// Toggling routing off and on re-selects the audio path before the queued
                		// answer runs; hasactivecall is then cleared so no drop is queued as well.
                		if (activecall == null) {
                    		setVolumeControlToApp(false);
                    		setVolumeControlToApp( true );
                            SoftphoneEngine.this.fBluetoothNeedAnswer = true;
                            SoftphoneEngine.this.fBluetoothNeedDrop = false;
                            if (SoftphoneEngine.fAmSipTask != null)
                                SoftphoneEngine.fAmSipTask.processNow();
                            hasactivecall = false;
                		}
                	}
                    if (hasactivecall && !getSpeakerEnabled() && SoftphoneEngine.this.getCanRouteToBluetooth() )
                    {
                    	// With more than one valid call, routing is toggled before the drop so the
                    	// audio path is re-selected.
                    	if (getNbValidCall() > 1) {
                    		setVolumeControlToApp(false);
                    		setVolumeControlToApp( true );
                    	}
                    	SoftphoneEngine.this.fBluetoothNeedAnswer = false;
                    	SoftphoneEngine.this.fBluetoothNeedDrop = true;
                        if (SoftphoneEngine.fAmSipTask != null)
                            SoftphoneEngine.fAmSipTask.processNow();
                    }
                }
            }
        }


	/**
	 * Parses a +XEVENT vendor event whose first argument is the event type. AUDIO flags the
	 * headset, BUTTON with button 2 acts as a press, and DON or DOFF re-apply routing during a
	 * call. It returns the message, without properties, or null for other commands.
	 */
	@SuppressLint("DefaultLocale")
	private PlantronicsXEventMessage generateMessageFromEvent(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		String command = bundle.getString(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
		if (command != null && command.equalsIgnoreCase("+XEVENT")) {
			Object[] args = (Object[]) bundle.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
			String eventType="";
			try{
				 eventType = (String)args[0];
			}catch (Exception e){ }
			PlantronicsXEventMessage message = new PlantronicsXEventMessage(eventType);
			Log.d(LOG_TAG, "Event from Plantronics headset = " + eventType);
			if(PlantronicsXEventMessage.AUDIO_EVENT.equals(eventType))
			{
				fBluetoothIsPlantronics = true;
			}
			else if(PlantronicsXEventMessage.BUTTON_EVENT.equals(eventType))
			{
				// Arguments 1 and 2 are cast to Integer; only the button number is used.
				Integer button = (Integer)args[1];
				Integer event = (Integer)args[2];          
				if (button.intValue() == 2) {
					_ApplyButtonAction();
				}
			}
			else if (PlantronicsXEventMessage.DON_EVENT.equals(eventType))
			{
				if (hasActiveCall() == true)
					setVolumeControlToApp( true );
			}
			else if (PlantronicsXEventMessage.DOFF_EVENT.equals(eventType))
			{
				if (hasActiveCall() == true)
					setVolumeControlToApp( true );
			}
			return message;
		}
		return null;
	}

		@Override
		public void onReceive(Context context, Intent intent) {
			if  (Build.VERSION.SDK_INT<11) return;
			
	        // Adapter state 12 opens the devices and 10 closes them, while 11 and 13 are only
	        // logged. The method returns without waking the stack loop.
	        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals( intent.getAction()) )
	        {
	        	int bondState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
	        	int prev_BondState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", 0);
	            Log.i(LOG_TAG, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: " + prev_BondState + " -> " + bondState );
	        	switch (bondState)
	        	{
	                case 12:
	                	Log.i(LOG_TAG, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_ON");
	                	BluetoothDeviceOpen(context);                	
	                    break;

	                case 13:
	                	Log.i(LOG_TAG, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_OFF");
	                    break;

	                case 10:
	                	Log.i(LOG_TAG, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_OFF");
	                    BluetoothDeviceClose();
	                    break;

	                case 11:
	                	Log.i(LOG_TAG, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_ON");
	                    break;
	        	}
	        	return;
	        }

	        if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals( intent.getAction()) )
	        {
	        	int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
	            switch (state)
	            {
	                case 12:
	                    Log.d(LOG_TAG, "Bluetooth: Audio connected");
	                    break;

	                case 10:
	                	// A headset audio disconnect counts as a button press unless the vendor
	                	// headset flag is set; in that case it only re-applies routing during a
	                	// call.
	                	if (SoftphoneEngine.this.fBluetoothIsPlantronics == false )
	                		_ApplyButtonAction();
	                	else {
	                		if (SoftphoneEngine.this.hasActiveCall() == true)
	                			setVolumeControlToApp( true );
	                	}
	                	Log.d(LOG_TAG, "Bluetooth: Audio disconnected");
	                    break;
	            }
	        }

	        // ACL connect marks a device connected before any profile proxy confirms it, and the
	        // handler re-applies routing on its next pass.
	        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals( intent.getAction()) )
	        {
	            BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
	            Log.i(LOG_TAG, "Bluetooth: BluetoothDevice.ACTION_ACL_CONNECTED (" + device + ") connected!");
	            SoftphoneEngine.this.fBluetoothDeviceIsConnected = true;
	            SoftphoneEngine.this.fBluetoothDeviceConnectedName = device.getName();
	            SoftphoneEngine.this.fBluetoochConnectionChanged = true;
	        }
	        // ACL disconnect also clears the vendor headset flag, so the next device starts
	        // unflagged.
	        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals( intent.getAction()) )
	        {
	            BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
	            Log.i(LOG_TAG, "Bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + device + ") disconnected!");
	            SoftphoneEngine.this.fBluetoothIsPlantronics = false;
	            SoftphoneEngine.this.fBluetoothDeviceIsConnected = false;
	            SoftphoneEngine.this.fBluetoothDeviceConnectedName = "";
	            SoftphoneEngine.this.fBluetoochConnectionChanged = true;
	        }
	        // Connection state changes are only logged, and a missing device returns early; both
	        // paths skip processNow.
	        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals( intent.getAction()) )
	        {
	            BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
	            if (device == null)
	                return;
	            int state = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", 0);
	            int prevState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_CONNECTION_STATE", 0);
	            Log.i(LOG_TAG, "Bluetooth: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: " + device.getName() + " state " + prevState + " -> " + state);
	            return;
	        }

	        if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intent.getAction()) )
	        {
	            generateMessageFromEvent(intent);
	        }
	        
	        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals( intent.getAction()) )
	        {
	            int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
	            switch (state)
	            {
	                case 0:
	                    // State 0 stops routing unless a headset answer or drop is pending; state
	                    // 1 marks SCO on; state -1 always stops routing.
	                    if (SoftphoneEngine.this.fBluetoothNeedDrop == false && SoftphoneEngine.this.fBluetoothNeedAnswer == false)
		                	stopRoutingAudioToBluetooth();
	                    break;

	                case 1:
	                	SoftphoneEngine.this.fBluetoothScoOn = true;
	                    break;

	                case -1:
	                	stopRoutingAudioToBluetooth();
	                    break;
	            }
	        }

	        // Every broadcast that reaches this point wakes the stack loop, so queued button
	        // actions run promptly.
	        if (SoftphoneEngine.fAmSipTask != null)
	            SoftphoneEngine.fAmSipTask.processNow();

			
		}
    }

	/**
	 * Holds a vendor event type and an optional property map; nothing shown adds properties, so
	 * toString prints only the type.
	 */
	public class PlantronicsXEventMessage
	{

	    public static final String AUDIO_EVENT = "AUDIO";
	    public static final String BUTTON_EVENT = "BUTTON";
	    public static final String BATTERY_EVENT = "BATTERY";
	    public static final String VOCALYST_EVENT = "VOCALYST";
	    public static final String A2DP_EVENT = "A2DP";
	    public static final String CALL_STATUS_CHANGED_EVENT = "CALL_STATUS_CHANGED_EVENT";
	    public static final String USER_AGENT_EVENT = "USER-AGENT";
	    public static final String DON_EVENT = "DON";
	    public static final String DOFF_EVENT =  "DOFF";
	    public static final String CONNECTED_EVENT =  "CONNECTED";
	    public static final String SENSOR_STATUS_EVENT =  "SENSORSTATUS";
	    public static final String LANG_EVENT =  "LANG";
	    public static final String HEADSET_DISCONNECTED_EVENT =  "HEADSET_DISCONNECTED";
	    public static final String HEADSET_CONNECTED_EVENT =  "HEADSET_CONNECTED";
	    /**
	     * Properties keep insertion by name; a repeated name replaces the earlier value.
	     */
	    private Map<String, Object> messageProperties = new HashMap<String, Object>();
	    private String eventType;

		public PlantronicsXEventMessage( String event )
		{
			eventType = event;
		}

		public String getEventType()
		{
			return eventType;
		}

		public void addProperty(String name, Object value)
		{
			messageProperties.put(name, value);
		}

		public Map<String, Object> getProperties()
		{
			return messageProperties;
		}

		/**
		 * Properties follow the type, each written as a bullet entity, then name, a colon and the
		 * value.
		 */
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append( "Plantronics Event " + eventType );
			if (!messageProperties.isEmpty() ) {
				builder.append( "Event Properties:");
				for (String key : messageProperties.keySet() ) {
					builder.append( "&#8226;" );
					builder.append(key);
					builder.append(":");
					builder.append(messageProperties.get(key));
					builder.append( "" );
				}
			}
			return builder.toString();
		}
	}

	private final void _tonePlayBeginTalk()
	{

		return;
	}
}
