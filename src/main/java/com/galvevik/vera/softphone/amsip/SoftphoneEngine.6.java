package com.galvevik.vera.softphone.amsip;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioCompatibility;
import com.galvevik.vera.softphone.R;
import com.galvevik.vera.softphone.amsip.AmSipCall.sSessionEvent;

public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener {
    private AudioManager fAudioManager = null;
    private Vibrator fVibrator = null;

    private SoftphoneTerminal fTerminalLst = null;

    // device/tone related variables...
    private Ringtone fPlayer_ringtone = null;
    private Handler fDiscretBluetoothRinger;
    private boolean fInRing = false;
    private boolean fInVibrate = false;

    private boolean fRingerMuted = false;

    private Context fContext = null;

    private AudioTrack fPlayer_NetworkSearch = null;
    private AudioTrack fPlayer_ringback = null;
    private AudioTrack fPlayer_CallWaiting = null;
    private AudioTrack fPlayer_CallEnd = null;
    private android.media.MediaPlayer fPlayer_busy = null;

    /**
     * Vibration patterns alternate off and on durations, starting with a delay: here a 500 ms
     * wait, then two 300 ms pulses 300 ms apart.
     */
    final static long[] sVibratorNotifPattern = new long[] {500, 300, 300, 300};
    final static long[] sVibratorNotifSortPattern = new long[] {0, 200, 100, 200};
    final static long[] sVibratorRingPattern = new long[] {0, 1400, 3200};
    final static long[] sTonAlertPattern = new long[] {300, 100, 300};    // 300 ms Sound  ; 100 ms Silence ; 300ms Sound
    private AudioTrack fToneAlertAudioTrack;
    private Handler fToneAlertAudioTrackControl;

    private SoftphoneTone fToneNetworkSearch;
    private SoftphoneTone fToneRingback;
    private SoftphoneTone fToneCallWaiting;
    private SoftphoneTone fToneCallEnd;
    private Handler fToneCallEndHandler;

    private long fWaitingNetwork;
    private boolean fNeedRingBack;

    // bluetooth related variables...
    private int fLastRingStreamType;
    private boolean fBluetoothIsPlantronics;
    private long fWaitingNetworkDelayAlert;
    private boolean fBluetoothDeviceIsConnected = false;
    private boolean fBluetoothScoOn = false;
    private boolean fBluetoothStartedOn = false;
    private boolean fBluetoothCanRoute = true;
    private boolean fBluetoothNeedAnswer = false;
    private boolean fBluetoothNeedDrop = false;

    private boolean fEnableBluetoothButton = true;

    private BluetoothAdapter fBluetoothAdapter = null;


    /**
     * Does nothing below API 11, without an adapter, or when bluetooth is off or SCO is
     * unavailable off call.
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
            if (!lBluetoothAdapter.isEnabled() || !fAudioManager.isBluetoothScoAvailableOffCall()) {
                return;
            }

            Log.i("Audio", "bluetooth: startRoutingAudioToBluetooth");

            try {
                // Records whether SCO was already on, and starts SCO only when it was not.
                fBluetoothScoOn = fAudioManager.isBluetoothScoOn();
                if (fBluetoothScoOn == false) {
                    fAudioManager.setBluetoothScoOn(true);    // ask for starting communication...
                    fAudioManager.startBluetoothSco();
                }

                // Marked on before the headset confirms the SCO link.
                _setBlueToothON(true);  // already started... but not confirmed!
            } catch (Exception ex) {
                // A failed start leaves the earlier state as it was; only the outer catches below
                // reset all bluetooth variables.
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

    private void stopRoutingAudioToBluetooth() {
        // Pending answer and drop requests are cleared on every call, even below API 11.
        fBluetoothNeedAnswer = false;
        fBluetoothNeedDrop = false;

        if (android.os.Build.VERSION.SDK_INT < 11) {
            return;
        }

        if (fBluetoothScoOn) {
            // Cleared before the calls below, so a failure still leaves SCO marked off.
            fBluetoothScoOn = false;           // suppose all will be ok!
            Log.i("Audio", "bluetooth: setBluetoothOff");

            try {
                // stopBluetoothSco() runs only when this engine started SCO.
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

        // Always marked off, including after an exception.
        _setBlueToothON(false);
    }

    protected static AmsipTask fAmSipTask = null;

    private enum sGSMCommStatus {
        eGSMUnkown,
        eGSMIdle,
        eGSMRinging,
        eGSMBlabla
    }

    /**
     * Recomputes every tone from the current state of all terminals; with no terminal at all,
     * everything is stopped.
     */
    private final void _updateTone() {
        SoftphoneTerminal lCurrentTerminal = fTerminalLst;
        if (lCurrentTerminal == null) {
            _stopTonePlay();    // make sure nothing is processing anymore...
        } else {
            // aProbe true stops the tone, so the network search tone plays only once
            // fWaitingNetwork is set and the fWaitingNetworkDelayAlert timer has run out.
            _toneNetworkSearch(fWaitingNetwork == 0 || !_TimerEnd(fWaitingNetworkDelayAlert));

            boolean needBusyTone = false;
            boolean needEndcallTone = false;
            boolean needRingBack = false;
            boolean needBeginTalk = false;
            // While the search tone plays, busy and ringback are stopped and no session is
            // scanned, so the ringer, end call and begin talk tones keep their previous state.
            if ((fWaitingNetwork != 0) && _TimerEnd(fWaitingNetworkDelayAlert)) {
                // invalidate requests of those tones...
                _tonePlayBusy(true);
                _tonePlayRingBack(true);
            } else {
                boolean needNonRinger = false;
                boolean needRinger = false;
                int allTotalSessions = 0;
                int allHeldSessions = 0;

                // Walks every terminal in the fNext chain and merges flags across all their
                // sessions; sessions in destruction are skipped.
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
                                        // A session destroyed straight from ringing, such as an
                                        // unanswered incoming call, gives no end call tone.
                                        needEndcallTone |=
                                                (lCurrentTerminalSessionEvent == sSessionEvent.eSession_Destroy)
                                                        &&
                                                        lSessionPrev != sSessionEvent.eSession_Ringing;

                                        // Begin talk fires only for a session that just went from
                                        // ringing to active, while getDuration() is still below 2.
                                        needBeginTalk |= (lSessionPrev == sSessionEvent.eSession_Ringing)
                                                &&
                                                (lCurrentTerminalSessionEvent == sSessionEvent.eSession_Active)
                                                &&
                                                (lSess.getDuration() < 2);

                                        if (lCurrentTerminalSessionEvent == sSessionEvent.eSession_Held) {
                                            allHeldSessions++;
                                        }

                                        // Destroyed sessions are left out of the total, so the
                                        // held check below compares held sessions against live
                                        // ones only.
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
                    _tonePlayRinger(false, 2);
                } else {
                    // Level 0, the full ringtone, is chosen only when no live session is in a
                    // non-ringing state and the GSM line is idle; otherwise the ringing call is
                    // signalled at call waiting level 1.
                    _tonePlayRinger(!needRinger, ((!needNonRinger) && (getGSMInComm() == sGSMCommStatus.eGSMIdle)) ? 0 : 1);
                }
                // Every _tonePlay* method takes true to stop and false to start, so these calls
                // pass the negated need flags.
                _tonePlayBusy(!needBusyTone);
                _tonePlayRingBack(!needRingBack);
                _tonePlayEndCall(!needEndcallTone);
                if (needBeginTalk) {
                    _tonePlayBeginTalk();
                }
            }

        }
    }

    private final void _stopTonePlay() {
        _tonePlayRinger(true, 0);
        _tonePlayBusy(true);
        _tonePlayRingBack(true);
        _tonePlayEndCall(true);
        _toneNetworkSearch(true);

        if (fToneAlertAudioTrack != null) {
            fToneAlertAudioTrack.stop();
            fToneAlertAudioTrack = null;
        }

        // Dropping the handler references ends the repeating discrete bluetooth ringer, and leaves
        // a pending alert stop with no track to stop.
        fToneAlertAudioTrackControl = null;
        fDiscretBluetoothRinger = null;
    }

    // Plays the short 440 Hz alert pattern through an AudioTrack.
    private final void _toneAlert() {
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

            // If getRate returns 16000, the 300/100/300 ms pattern gives 4800, 1600 and 4800
            // samples, 11200 in all, and totalIterationMS ends at 700.
            lDurations[k] = lDuration * holdSampleRate / 1000;  // Time durations in samples...
            lTotalSampleLen += lDurations[k];

            k++;
        }

        lDblData = new double[lTotalSampleLen];  // Contains the waveform as double.

        int h = 0;
        // Even entries of the pattern are 440 Hz sound and odd entries are silence; each sound
        // segment restarts its phase at zero.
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
            // Sine values lie in [-1, 1], so scaling by Short.MAX_VALUE stays within -32767..32767
            // and never overflows the short.
            short lData = (short) (lDblData[i] * Short.MAX_VALUE);

            // Low byte first: little-endian 16-bit PCM for the ENCODING_PCM_16BIT track below.
            lBtData[iterator] = (byte) (lData & 0x00FF);
            lBtData[iterator + 1] = (byte) ((lData & 0xFF00) >>> 8);

            // The first sample is sin(0), which is zero, so lBtLen is always reassigned. It ends
            // as the byte offset of the last sample that quantizes to zero, and since the short
            // cast truncates toward zero, any sample within 1/32767 of zero also counts.
            if ((lBtData[iterator] == 0) && (lBtData[iterator + 1] == 0)) {
                lBtLen = iterator;  // play up to the last silent sample
            }
            iterator += 2;
        }

        // One frame past lBtLen keeps that last zero sample. Because lBtLen is at most
        // (lTotalSampleLen - 1) * 2, the lBufferSize bytes written below never run past lBtData.
        int lFrameCount = lBtLen / 2 + 1;

        try {
            // While an earlier alert's stop is still pending, no new track is built; the track
            // stopped above is only nulled when that stop runs.
            if (fToneAlertAudioTrackControl == null) {
                int lStream = getInBluetoothStream() ? AudioCompatibility.mAudiomanager_stream_type : AudioManager.STREAM_SYSTEM;
                int lBufferSize = lFrameCount * 2;

                // The buffer holds exactly the bytes written below, so a single write covers the
                // whole alert.
                fToneAlertAudioTrack = new AudioTrack(lStream, holdSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, lBufferSize, AudioTrack.MODE_STREAM);
                fToneAlertAudioTrack.play();
                fToneAlertAudioTrack.write(lBtData, 0, lBufferSize);

                fToneAlertAudioTrackControl = new Handler();
                // After totalIterationMS (700 ms for the default pattern) the track is stopped and
                // both fields are cleared, which lets the next call build a new track. Handler()
                // binds to the calling thread's Looper, so this must run on a Looper thread.
                fToneAlertAudioTrackControl.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fToneAlertAudioTrack != null) {
                            fToneAlertAudioTrack.stop();
                            fToneAlertAudioTrack = null;
                        }

                        fToneAlertAudioTrackControl = null;
                    }
                }, totalIterationMS);
            }
        } catch (Exception ex) {
            // not critical... just hides exception
            fToneAlertAudioTrack = null;
            // Clearing both fields lets a later call try again.
            fToneAlertAudioTrackControl = null;
        }
    }

    /**
     * fLastRingStreamType caches the stream last applied, and -1 forces the next call to apply
     * one. Each change of stream restarts play() on the ringtone.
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
     * aP true stops every ringer output. Otherwise aWaitingCallBoost selects 0 for the ringtone
     * and vibration, 1 for the call waiting notification and 2 for the hold beep. Nothing starts
     * while fRingerMuted is set.
     */
    private final void _tonePlayRinger(boolean aP, int aWaitingCallBoost) {
        if (aP) {
            fInRing = false;

            if (fPlayer_ringtone != null) {
                fPlayer_ringtone.stop();
                fPlayer_ringtone = null;   // not listened anymore: calm down the resource...
            }

            // Reset so that a new ringtone reapplies its stream type.
            fLastRingStreamType = -1;

            if (fPlayer_CallWaiting != null) {
                fPlayer_CallWaiting.stop();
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

                // The ringtone is created once per ring, and only in normal ringer mode or when
                // the bluetooth button is enabled.
                if (fPlayer_ringtone == null) {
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
                            // Any failure here stops all tones, including the ringer being set up.
                            _stopTonePlay();
                        }
                    }
                }

                // system setting: vibrate while ringing
                int deviceVibrateWhenRinging = 0;
                // The setting reads as 0 when it is absent or when fContext is null.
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
                    try {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build();

                        // VibrationEffect exists only from API 26, hence SDK_INT > 25.
                        if (Build.VERSION.SDK_INT > 25) {
                            Log.i("Softphone Engine", "Vibrating with WaveForm + audioAttributes");
                            // Repeat index 0 loops the pattern (no delay, 1400 ms on, 3200 ms off)
                            // until cancel() in the stop branch; fInVibrate records that a cancel
                            // is needed.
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
                // Levels 1 and 2 start only once per ring, because fInRing stays true until the
                // stop branch clears it.
                fInRing = true;
                if ((aWaitingCallBoost == 1) && getToneCallWaitingVibratorEnabled(false)) {
                    if (fVibrator != null) {
                        try {
                            // Two 200 ms pulses 100 ms apart, played once.
                            fVibrator.vibrate(sVibratorNotifSortPattern, -1);
                        } catch (Exception e) {
                        }
                    }
                }

                if (getToneExtraEnabled() && ((aWaitingCallBoost == 2) || getToneCallWaitingBeepEnabled(false))) {
                    fPlayer_CallWaiting = fToneCallWaiting.generateAudioTrack(AudioCompatibility.mAudiomanager_stream_type, -1, true);
                }
            }

            if (fEnableBluetoothButton) {
                // update audio routing (bluetooth) for the ringing call...
                setVolumeControlToApp(true);
                // The discrete bluetooth ringer stands in for the ringtone only for levels 0 and
                // 1, on the bluetooth stream and in vibrate mode, when nothing else is audible and
                // no ringer loop is already scheduled.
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
                                    // Repeats every 5 s while fInRing holds; setting
                                    // fDiscretBluetoothRinger to null elsewhere ends the loop.
                                    fDiscretBluetoothRinger.postDelayed(this, 5000L);   // repeat while ringing
                                }
                            }
                        }
                    });
                }
            }
        }
    }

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

                        // The busy tone is skipped when the voice call volume is zero; once
                        // started it loops until stopped with true.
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


    private final void _tonePlayReferToNewTerminal() {
        if (fVibrator != null) {
            try {
                fVibrator.vibrate(sVibratorNotifPattern, -1);  // no repeat
            } catch (Exception e) {
            }
        }
    }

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

            // Set on every start request, even when no ringback track could be generated.
            fNeedRingBack = true;

            if (fAmSipTask != null) {
                fAmSipTask.processNow();
            }
        }
    }

    private final void _tonePlayEndCall(boolean aP) {
        // nothing to stop: the end call tone releases itself after its duration
        if (!aP) {
            if ((fPlayer_CallEnd == null) && (fContext != null) && (fToneCallEnd != null) && getToneCallEndBeepEnabled(false)) {
                // Only one end call tone exists at a time: the handler releases it after
                // fToneCallEnd.getDuration() and clears the fields, which allows the next one.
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
     * aP true prepares audio for a call or ring, and false releases it. Bluetooth routing is
     * updated first, then the audio mode and the volume stream.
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
                // While ringing without speaker, the mode stays MODE_NORMAL; aP false always
                // returns to MODE_NORMAL.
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

            // The volume control stream is left alone while ringing.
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
}
