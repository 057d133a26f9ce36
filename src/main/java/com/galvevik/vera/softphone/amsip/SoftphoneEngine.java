package com.galvevik.vera.softphone.amsip;
import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAssignedNumbers;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.beldanix.amsip.AudioCompatibility;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine receives call events itself as an ISoftphoneCallListener.
 */
public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener
{

    // Constants

    public interface ISoftphoneSystemListener
    {
        /**
         * Called with the current system properties when a hardware event is reported.
         */
        void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties SystemProperties);
    }



    // Private Var

    // Global Context properties
    final private String fAppName;
    final private String fAppVersion;
    private ISoftphoneSystemListener fSoftphoneSystemListener;
    private SoftphoneTerminal.ISoftphoneCallListener fSoftphoneCallListener;
    private int fIPMode = 0;
    private String fIPAddress;

    static final boolean sDefaultEnableAutoStopOnNoINVITE = true;
    private boolean fDefaultEnableAutoStopOnNoINVITE = sDefaultEnableAutoStopOnNoINVITE;
   //// BLUETOOTH MANAGER

    private boolean fBluetoothEnabled = true;
    private boolean fBluetoothCanRoute = true;

    private boolean fVideoEnabled = true;
    private boolean fVideoCapability = false;
    private boolean fVideoH264EncHwd = false;
    private boolean fVideoH264DecHwd = false;
    private boolean fAutoRestartVideoAfterHold = true;
    private boolean fLowBiteRateOnly;
    private int fVideoSize;
    private int fVideoFPS;
    private Handler fVideoBackgroundHandler;
    private HandlerThread fVideoBackgroundThread;

    private boolean fNetworkAcceptWiFi;
    private boolean fNetworkAcceptGSMData;
    private boolean fNetworkAcceptRoaming;

    private ConnectivityManager fConnectivityManager = null;
    private AudioManager fAudioManager = null;
    private Vibrator fVibrator = null;
    private SoftphoneTerminal fTerminalLst = null;
    private Handler fOnRun;

    private static boolean fCheckNetWorkReady ;
    private static long fWaitINVITE;
    static final int sDelayCheckQuality = 2;
    static final int sDelayHandOver = 11;
    static final int sDelayWaitINVITE = 4;
    static final int eAmSipMaxAudioCodec = 10;
    static final int eAmSipMaxVideoCodec = 5;

    static final String sCodecsLstSep = ",";
    /**
     * The default list is "g722,SPEEX,PCMU,PCMA,GSM", joined with sCodecsLstSep.
     */
    static final String sCodecsLstDef = "g722"+sCodecsLstSep+"SPEEX"+sCodecsLstSep+"PCMU"+sCodecsLstSep+"PCMA"+sCodecsLstSep+"GSM";
    static final boolean sRejectIncomingSIPCallIfHasGSMInProgress = false;
    static final String sConnectIDSignature = "X-ConnectWithID";
    static final int sDebugLevel = 4;
    static final String sH264DecoderName = "default";
    static final String sH264EncoderName = "default";
    static final int sInternalAudioRate = 16000;

    private boolean fSIPContactIPAttachedSecure;
    private long fWaitingNetwork;
    private long fWaitingNetworkDelayAlert;
    private long fTimerCheckQuality;

    /**
     * Static, so every engine instance shares one task and one set of init flags.
     */
    protected static AmsipTask fAmSipTask = null;
    private static boolean fInitedFirst = false;
    private static boolean fInited = false;
    private static int fNbAmSipTask = 0;
    private static boolean fInStartStop = false;
    private static boolean fNetworkstarted = false;
    private int fNetworkstartedAsSecure;
    private String fLastToneCountry;

    // Tone and Ringer
    static final double sTonAlertFreq = 440.0;
    static final int sToneBit = 8;
    /**
     * Tones are made at 8000 samples per second with 8-bit samples.
     */
    static final int sToneRate = 8000;
    /**
     * This waits 500 ms, buzzes 300 ms, pauses 300 ms and buzzes 300 ms more.
     */
    static final long[] sVibratorNotifPattern = {500L, 300L, 300L, 300L};
    static final long[] sVibratorNotifSortPattern = {0L, 200L, 100L, 200L};
    /**
     * Vibrator patterns start with a delay and then alternate on and off times in ms. Here it
     * starts at once, vibrates for 1.4 s and pauses for 3.2 s.
     */
    static final long[] sVibratorRingPattern = {0L, 1400L, 3200L};
    static final long[] sTonAlertPattern = {300L, 100L, 300L};

    private Ringtone fPlayer_ringtone = null;
    private boolean fInVibrate = false;
    private boolean fRingerMuted = false;
    private boolean fInRing;
    private boolean fNeedRingBack;
    private int fLastRingStreamType;
    private AudioTrack fPlayer_NetworkSearch = null;
    private AudioTrack fPlayer_ringback = null;
    private AudioTrack fPlayer_CallWaiting = null;
    private AudioTrack fPlayer_CallEnd = null;
    private MediaPlayer fPlayer_busy = null;
    private AudioTrack fToneAlertAudioTrack;
    private Handler fToneAlertAudioTrackControl;
    private SoftphoneTone fToneNetworkSearch;
    private SoftphoneTone fToneRingback;
    private SoftphoneTone fToneCallWaiting;
    private SoftphoneTone fToneCallEnd;
    private Handler fToneCallEndHandler;

    static final int sInternalVideoPortDefault = 5676;

    static final boolean sDefaultEnableBluetoothButton = true;
    private boolean fEnableBluetoothButton = sDefaultEnableBluetoothButton;


    public static final int AUDIO_FILTER_MODE_NONE = 0;
    public static final int AUDIO_FILTER_MODE_SPEAKER_ONLY = 1;
    public static final int AUDIO_FILTER_MODE_ALWAYS = 2;

    public static final int RTP_DIRECTION_UNKNOW = -1;
    public static final int RTP_DIRECTION_SEND = 1;
    public static final int RTP_DIRECTION_RECV = 2;
    public static final int RTP_DIRECTION_SENDRECV = 3;
    public static final int RTP_DIRECTION_INACTIVE = 4;

    public static final int VIDEO_SIZE_320x240 = 0;
    public static final int VIDEO_SIZE_240x160 = 1;
    public static final int VIDEO_SIZE_640x480 = 2;
    public static final int VIDEO_SIZE_1280x720 = 3;

    public static final int SIPTLS_MIN_VERSION_ACCEPT_RECOMMENDED = 0;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_ALL = 1;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_1 = 2;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_2 = 3;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_3 = 4;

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
     * Order matters here. The codec list and tones are set before setContext. setContext has to
     * run before OnCreate so the audio, vibrator and connectivity services exist by then.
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
        setCustomCodecLst("");
        setToneCountry("fr");
        setContext(context);
        setConnectivityAuthorized(true, true, true);
        OnCreate(listener);
    }

    private boolean isAutoStopOnNoINVITE() { return fDefaultEnableAutoStopOnNoINVITE;}

    /**
     * Delay is in seconds, measured on elapsedRealtime, which keeps counting through deep sleep.
     * sDelayWaitINVITE of 4 gives a deadline 4000 ms from now.
     */
    private long _TimerStart(int delay){ return SystemClock.elapsedRealtime() + (1000 * delay);}
    /**
     * True once the deadline is reached or passed.
     */
    private boolean _TimerEnd(long end){ return end <= SystemClock.elapsedRealtime();}

    private Context fContext = null;

    private WifiManager.WifiLock fWifiLock;
    private boolean fWifiLocked;

    /**
     * The fWifiLocked flag keeps acquire and release paired one to one, so repeated calls with the
     * same state do nothing. With autoFree, the lock object is dropped only once it is unlocked.
     * If acquire or release throws, it is dropped whatever its state.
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
                // With fWifiLock null, later calls do nothing until setContext makes a new lock.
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
     * null. So BluetoothDeviceOpen runs once, off the caller's thread, until a disable clears the
     * executor. Disabling closes the devices, stops the executor and unregisters the receiver.
     */
    private void _EnableBluetooth(boolean enabled)
    {
        fBluetoothEnabled = enabled;
        if (fBluetoothEnabled)
        {
            if (fContext != null)
            {
                if (fExecutorService == null)
                {
                    fExecutorService = Executors.newSingleThreadExecutor();
                    fExecutorService.execute(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                    BluetoothDeviceOpen(fContext);
                                                 }
                                             });
                }

                if (fSoftphoneEngineBluetoothReceiver == null)
                {
                    fSoftphoneEngineBluetoothReceiver = new SoftphoneEngineBluetoothReceiver();

                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                    // The vendor-specific headset event and its company-ID category need API 11,
                    // so older devices only get plug and audio-state events.
                    if (Build.VERSION.SDK_INT >= 11)
                    {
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
                    // Priority 1000 puts this receiver ahead of lower-priority receivers for these
                    // broadcasts.
                    intentFilter.setPriority(1000);

                    fContext.registerReceiver(fSoftphoneEngineBluetoothReceiver, intentFilter);
                }
            }
        }
        else
        {
            BluetoothDeviceClose();
            if (fExecutorService != null)
                fExecutorService.shutdown();
            fExecutorService = null;
            if(fSoftphoneEngineBluetoothReceiver!= null)
                fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
            fSoftphoneEngineBluetoothReceiver = null;
        }
    }

    private void _CheckPermissions() {
        // Above R means API 31 or later, where BLUETOOTH_CONNECT is a runtime permission. Without
        // it, Bluetooth handling is turned off and its receiver is removed.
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
     * Binds once and caches the port. It tries 5676, then 5686, then any free port from the
     * system, and hands the result to the task when one exists. If every bind fails it returns 0,
     * and the next call tries again.
     */
    public final int getInternalVideoPort()
    {
        if (fVideoInternalPort != 0)
          return fVideoInternalPort;
        try {
            final ServerSocket s = new ServerSocket(sInternalVideoPortDefault);
            fVideoInternalPort = s.getLocalPort();
        }
        catch (IOException ignored) {}
        if (fVideoInternalPort == 0)
        {
            try {
                ServerSocket s = new ServerSocket(sInternalVideoPortDefault+10);
                fVideoInternalPort = s.getLocalPort();
            }
            catch (IOException ignored) {}
        }
        if (fVideoInternalPort == 0)
        {
            try {
                final ServerSocket s = new ServerSocket(0);
                fVideoInternalPort = s.getLocalPort();
            }
            catch (IOException ignored) {}
        }
        Log.i("softphone", "VideoInternal: "+fVideoInternalPort);
        if (fAmSipTask != null)
            fAmSipTask.amoptionsetoptioninteger(-1000, fVideoInternalPort);
        return fVideoInternalPort;
    }

    /**
     * Values without a name come back as their number, so 7 gives "7".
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
     * Does nothing when the same context is passed again. The receiver must be unregistered from
     * the old context before the swap, because it was registered on that one. With a null context,
     * the system services become null and no Wi-Fi lock or Bluetooth setup is done.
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
            fWifiLock = null;
            if (fContext != null) {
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
     * A null or empty argument selects the default list. Whitespace is then stripped, so " PCMU ,
     * PCMA" becomes "PCMU,PCMA". A string of only spaces ends up empty rather than default.
     */
    public void setCustomCodecLst(String codecs)
    {
        if (codecs == null || codecs.length() == 0)
            fCustomCodecLst = sCodecsLstDef;
        else
            fCustomCodecLst = codecs;
        fCustomCodecLst = fCustomCodecLst.replaceAll("\\s+","");
    }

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
     * Tones are rebuilt only when the country changes, ignoring case. The previous country is
     * passed as a fallback and is "fr" on the first call. Network search uses volume 0.5 and the
     * others use 0.7.
     */
    public void setToneCountry(String toneCountry)
    {
        if (fLastToneCountry == null || !fLastToneCountry.equalsIgnoreCase(toneCountry))
        {
            if (fLastToneCountry == null || fLastToneCountry.length() == 0)
                fLastToneCountry = "fr";
            fToneNetworkSearch = SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(toneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneNetworkSearch), sToneRate, sToneBit,0.5F);
            fToneRingback = SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(toneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneRingback), sToneRate, sToneBit, 0.7F);
            fToneCallWaiting = SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(toneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneCallWaiting), sToneRate, sToneBit, 0.7F);
            fToneCallEnd = SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(toneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneCallEnd), sToneRate, sToneBit, 0.7F);
            fLastToneCountry = toneCountry;
        }
    }

    public String getToneCountry()
    { return fLastToneCountry == null ? "" : fLastToneCountry;}

    private boolean fToneExtraToneEnable = true;

    public boolean getToneExtraEnabled()
    {  return fToneExtraToneEnable;  }

    /**
     * Passing true enables the extra tones.
     */
    public void setToneExtraEnabled(boolean toneExtraDisable)
    {  fToneExtraToneEnable = toneExtraDisable;  }


    private boolean fToneCallWaitingBeepEnabled = false;

    /**
     * The beep plays only when its own flag is set and either the caller ignores the extra-tone
     * switch or that switch is on.
     */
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

    private int fAudioFilterMode = AUDIO_FILTER_MODE_SPEAKER_ONLY;

    public int getAudioFilterMode()
    { return fAudioFilterMode; }

    /**
     * The new mode is always stored, but it is applied at once only with a live task and at least
     * one valid call. With the speaker on, any mode but NONE filters. With it off, only ALWAYS
     * does.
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
    private boolean fBluetoothStartedOn = false;
    private boolean fInBluetoothCleanVar = false;
    private boolean fBluetoothNeedAnswer = false;
    private boolean fBluetoothNeedDrop = false;
    private boolean fBluetoothIsPlantronics;

    private Handler fDiscretBluetoothRinger;

    private String fBluetoothDeviceConnectedName;
    private boolean fBluetoothDeviceIsConnected = false;
    private int fLastConection;

    private ExecutorService fExecutorService = null;

    private BluetoothHeadset fBluetoothHeadset = null;
    private BluetoothA2dp fBluetoothA2dp = null;
    private BluetoothAdapter fBluetoothAdapter = null;
    private boolean fBluetoochConnectionChanged = false;
    private SoftphoneEngineBluetoothReceiver fSoftphoneEngineBluetoothReceiver = null;

}
