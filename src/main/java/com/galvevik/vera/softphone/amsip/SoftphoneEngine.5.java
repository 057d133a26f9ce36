package com.galvevik.vera.softphone.amsip;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import com.beldanix.amsip.AmsipRtpStats;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener {

    public interface ISoftphoneSystemListener {
        void    DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties ePropertie);
    }

    static protected AmsipTask fAmSipTask = null;
    private AudioManager fAudioManager = null;
    private Vibrator fVibrator = null;
    private static long fWaitINVITE;
    private SoftphoneTerminal fTerminalLst = null;
    private long fWaitingNetwork;
    private long fWaitingNetworkDelayAlert;
    private Context fContext = null;
    private ExecutorService fExecutorService = null;
    private Handler fOnRun;
    private BluetoothHeadset fBluetoothHeadset = null;
    private BluetoothA2dp fBluetoothA2dp = null;
    private BluetoothAdapter fBluetoothAdapter = null;
    private boolean fBluetoothDeviceIsConnected = false;
    private boolean fBluetoochConnectionChanged = false;
    private String fBluetoothDeviceConnectedName;
    private boolean fBluetoothStartedOn = false;
    private boolean fBluetoothIsPlantronics;
    private boolean fInBluetoothCleanVar = false;
    private boolean fBluetoothNeedAnswer = false;
    private boolean fBluetoothNeedDrop = false;
    private long fTimerCheckQuality;
    private boolean fNeedRingBack;

    private SoftphoneTerminal.ISoftphoneCallListener fSoftphoneCallListener;
    private ISoftphoneSystemListener fSoftphoneSystemListener;
    private SoftphoneEngineBluetoothReceiver fSoftphoneEngineBluetoothReceiver = null;

    /**
     * Guarded by fInBluetoothCleanVar because BluetoothDeviceClose calls back into this method;
     * without the flag the two would recurse forever. The flag is cleared before the last two
     * fields, so those resets are not covered by the guard.
     */
    private void _CleanBluetoothVariables() {
        if (fInBluetoothCleanVar == false) {
            fInBluetoothCleanVar = true;
            // Audio routing is stopped before the profile proxies are closed and the fields below
            // are nulled.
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
     * Does nothing new when an adapter is already held. Each early return below leaves the
     * volume-control step at the end unrun.
     */
    private void BluetoothDeviceOpen(Context context) {
        if (fBluetoothAdapter == null) {
            try {
                // From API 18 the adapter comes from BluetoothManager; older releases use the
                // default adapter.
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
            // Profile proxies need API 11, so older releases keep only the adapter.
            if (Build.VERSION.SDK_INT < 11)
                return;
            try {
                // A disabled adapter wipes all Bluetooth state, including the adapter itself.
                if (fBluetoothAdapter.isEnabled() == false) {
                    _CleanBluetoothVariables();
                    return;
                }
            } catch (SecurityException e) {
                Log.e("AUDIO", "SecurityException occured // bluetooth support is not granted...", e);
                fBluetoothAdapter = null;
                return;
            }
            // The proxies arrive asynchronously on this listener. One listener serves both
            // profiles and tells them apart by the profile argument.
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
                            // Any headset device in STATE_CONNECTED marks the link as connected.
                            // fBluetoochConnectionChanged is then consumed by the handler, which
                            // reapplies volume control during a call.
                            List<BluetoothDevice> list = fBluetoothHeadset.getConnectedDevices();
                            for (Iterator<BluetoothDevice> it = list.iterator(); it.hasNext(); ) {
                                BluetoothDevice btd = it.next();
                                if (fBluetoothHeadset.getConnectionState(btd) == BluetoothProfile.STATE_CONNECTED) {
                                    String deviceName = btd.getName();
                                    // Always reset to false here, whatever the device name.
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
            // Both profiles are requested. Either one may connect first or not at all.
            fBluetoothAdapter.getProfileProxy(context, fBluetoothServiceListener, BluetoothProfile.HEADSET);
            fBluetoothAdapter.getProfileProxy(context, fBluetoothServiceListener, BluetoothProfile.A2DP);
        } else
            Log.w("Audio", "BluetoothAdapter is already opened");
        if (hasActiveCall())
            setVolumeControlToApp(true);
    }

    /**
     * Closes whichever proxies exist, then clears state. On API below 11 nothing is closed or
     * cleared.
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
     * Connected means at least one headset or A2DP device in STATE_CONNECTED; STATE_CONNECTING
     * does not count. The change flag is raised only when the result differs from the stored
     * value.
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
            // Only a real transition raises fBluetoochConnectionChanged, so repeated polls do not
            // retrigger volume handling.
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

    private final void OnCreate(SoftphoneTerminal.ISoftphoneCallListener aSoftphoneCallListener) {
        setContext(fContext);
        AudioCompatibility.configureAudioRecordAudioSource();

        fSoftphoneCallListener = aSoftphoneCallListener;
        // Bound to the main looper, so all event handling and the timer checks below run on the UI
        // thread and never concurrently with each other.
        fOnRun = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message rMessage) {
                long cid;
                _CheckConnectivity();
                if (fWaitingNetworkDelayAlert != 0) {
                    _updateTone();
                }

                // what == -1 is a tick with no event. For what >= 0, obj carries the event id as a
                // Long; a missing obj gives cid 0, which skips dispatch and release.
                if (rMessage.what != -1 && fAmSipTask != null && fAmSipTask.thread_started) {
                    if (rMessage.what >= 0 && rMessage.obj != null)
                        cid = (Long) rMessage.obj;
                    else
                        cid = 0;

                    if (cid != 0) {
                        // A positive registration id routes the event to registration handling;
                        // otherwise a positive call id routes it to call handling. Events matching
                        // neither are still released below.
                        int did = fAmSipTask.ameventgetrid(cid);
                        if (did > 0) {
                            onAmsipRegistrationEvent(rMessage, did);
                        } else if (fAmSipTask.ameventgetcid(cid) > 0) {
                            onAmsipCallEvent(rMessage);
                        }

                        // fAmSipTask is checked again because the handlers above may have stopped
                        // the task.
                        if (fAmSipTask != null) {
                            SoftphoneTerminal tmp;
                            tmp = fTerminalLst;
                            while (tmp != null) {
                                // next is read before stopCnx, so the walk never relies on
                                // tmp.fNext after the stop.
                                SoftphoneTerminal next = tmp.fNext;
                                if (tmp.WantStop()) {
                                    Log.d("Softphone Engine", "Apply WantStop to terminal");
                                    tmp.stopCnx(true, false);
                                }
                                tmp = next;
                            }
                            if (fAmSipTask != null) {
                                // Each event is released exactly once, after every terminal has
                                // seen its effects.
                                fAmSipTask.ameventrelease(cid);
                            }
                        }
                    }
                }

                /** Check if waitingNetwork has timeout */
                if (fWaitingNetwork != 0) {
                    // The network wait is cleared before the loop, so the timeout fires once. Only
                    // terminals that are neither stopped nor stopping get the timeout error.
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
                    if (fBluetoochConnectionChanged) {
                        fBluetoochConnectionChanged = false;
                        if (hasActiveCall()) {
                            setVolumeControlToApp(true);
                        }
                    }
                    // Answer priority: the first ringing call is answered. With none ringing and
                    // no active call, the first held call is resumed. If a call is already active,
                    // the request does nothing.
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
                    if (fBluetoothNeedDrop) {
                        SoftphoneTerminal tmp;
                        AmSipCall amsipCall = null;

                        fBluetoothNeedDrop = false;
                        tmp = fTerminalLst;
                        while (tmp != null && amsipCall == null) {
                            amsipCall = tmp.getActiveCall();
                            tmp = tmp.fNext;
                        }
                        // -1 is passed when no call is active.
                        if (amsipCall != null)
                            dropCall(amsipCall.getCallId());
                        else
                            dropCall(-1);
                        // Volume control is handed back with false after a drop if a call is still
                        // active.
                        if (hasActiveCall())
                            setVolumeControlToApp(false);
                    }
                }

                /** Check if none Invite has been recv */
                if (fWaitINVITE != 0) {
                    if (_TimerEnd(fWaitINVITE)) {
                        SoftphoneTerminal tmp;
                        // Cleared first so the timeout fires once. Terminals are stopped only when
                        // no valid call exists by then.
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
                // For alerting sessions that need ringback, a positive download rate means media
                // is flowing. Audio is then marked ready and that session's ringback ends.
                // fNeedRingBack stays set while any such session lacks stats or has a zero rate.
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
                                        // Float.compare ranks NaN above 0, so a NaN rate also
                                        // counts as media received.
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
                // The timer is re-armed with 2 on each expiry. A session raises
                // eSession_NetworkQualityChange only when bit 0x10000000 is set and the value
                // differs from before the check.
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
                                if ((session.getQuality() & 0x10000000) != 0) {
                                    if (oldQual != session.getQuality()) {
                                        String sQuality;
                                        // The low byte holds the level. For example, 0x10000003
                                        // logs "Medium", and a low byte of 7 logs the whole value
                                        // in decimal.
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

                // Sessions flagged by needFree are freed forcibly. next is saved first, and the
                // break stops iterating that call's sessions after Free.
                SoftphoneTerminal tmp;
                tmp = fTerminalLst;
                while (tmp != null) {
                    SoftphoneTerminal tmp2 = tmp.fNext;
                    for (Iterator<AmSipCall> it = tmp.iterator(); it.hasNext(); ) {
                        for (AmSipCall.AmSipSession session : it.next().getSessions()) {
                            if (session.needFree()) {
                                Log.e("softphone", "Call Destroy Hard by NeedClose timeout");
                                session.Free();
                                break;
                            }
                        }
                    }
                    tmp = tmp2;
                }
                // Runs at the end of every message, including ticks with what == -1.
                if (fAmSipTask != null)
                    fAmSipTask.messageProcessed();
            }
        };

    }

    /**
     * Audio readiness is dropped first. Terminals are freed before Bluetooth is closed and the SIP
     * task is stopped, and listeners are nulled last.
     */
    private final void OnDestroy() {
        AudioInput.beready = false;
        AudioOutput.beready = false;

        fSoftphoneEngineBluetoothReceiver = null;
        // Relies on Free unlinking the head terminal; otherwise this loop never ends.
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
     * Runs only on an actual change: the ringer stream type is updated before the listener is told
     * about eBluetoothStream.
     */
    private final void _setBlueToothON(boolean fWantOn) {
        if (fBluetoothStartedOn != fWantOn) {
            fBluetoothStartedOn = fWantOn;
            _UpdateRingerStreamType();
            if (fSoftphoneSystemListener != null)
                fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eBluetoothStream);

        }
    }
}
