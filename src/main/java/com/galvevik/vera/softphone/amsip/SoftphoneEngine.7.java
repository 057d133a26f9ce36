package com.galvevik.vera.softphone.amsip;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;

public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener
{
	public interface ISoftphoneSystemListener
	{
		void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties event);
	}

	private enum sGSMCommStatus
	{
		eGSMUnkown, eGSMIdle, eGSMRinging, eGSMBlabla
	}

	protected static AmsipTask fAmSipTask = null;

	private static boolean fInitedFirst = false; // initted at least once
	private static boolean fInited = false;

	private static boolean fNetworkstarted = false;

	private boolean fNetworkAcceptWiFi;
	private boolean fNetworkAcceptGSMData;
	private boolean fNetworkAcceptRoaming;

	private long fWaitingNetwork;

	private static long fWaitINVITE;

	private int fNetworkstartedAsSecure;

	private ConnectivityManager fConnectivityManager = null;
	private AudioManager fAudioManager = null;

	private SoftphoneTerminal fTerminalLst = null;

	private boolean fInRing;

	private boolean fRingerMuted = false;

	private Context fContext = null;

	private SoftphoneTerminal.ISoftphoneCallListener fSoftphoneCallListener;

	private ISoftphoneSystemListener fSoftphoneSystemListener;

	private int fIPMode = 0;

	private boolean fAutoRestartVideoAfterHold = true;

	private int fAudioFilterMode = 1;

	private boolean fBluetoothStartedOn = false;

	protected final boolean canThisSecureMode(int pSecureMode)
	{
		// Before the network is started any secure mode is accepted. After that, the requested
		// mode must match the started mode once both are masked with 0xff0f, so the 0x00f0 bits
		// are ignored. For example, a network started with 0x0011 still accepts 0x0001, because
		// both mask to 0x0001.
		return (fNetworkstarted) ? ((pSecureMode & 0xff0f) == (0xff0f & fNetworkstartedAsSecure)) : true;
	}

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
			if (isAutoStopOnNoINVITE())
			{
				if (getNbValidCall() == 0)
				{
					// The no-INVITE timer is armed at login only when no valid call exists yet.
					fWaitINVITE = _TimerStart(4);
				}
			}
			_WifiLock(true, false);
			break;
		}
		case eSession_LoginNot:
		case eSession_LogOut:
		{
			boolean fNotLoggedIn = true;
			// The scan stops at the first terminal that is not stopped or still has an active
			// call. The stack is reset only when every terminal is stopped and idle.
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
			// A null call and a null session mean a terminal-level event. The first terminal
			// starts the task, and terminals are pushed at the head, so the list runs newest
			// first.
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
				// Creating a call or session cancels the pending no-INVITE timer.
				fWaitINVITE = 0L;
			}
			break;
		}
		case eSession_Initiated:
		{
			if (pCall == null && pSession == null)
			{
				// This must be read before _InitAmSipNetwork runs. On the first login, credentials
				// are registered for every terminal already in the list; on later logins only this
				// terminal's credentials are added.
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
							// Each terminal gets two credential entries. For login u, community c
							// and server s, the first uses username "u.c", realm "s" and "u.c@s";
							// the second uses username "u.c", realm "c" and the bare login "u".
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
					// Network init failed. If no other terminal is connected, every terminal is
					// stopped and the stack is reset. The early return skips the fall-through and
					// the listener notification below.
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
			// eSession_Initiated falls through to here, so session-level events of both kinds set
			// app volume control and refresh tones. Only the Initiated event clears the ringback
			// tone flag.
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
			pSession.setNeedRingBackTone(false);
			AudioOutput.beready = true;
			AudioInput.beready = true;
			setVolumeControlToApp(true);
			break;
		}
		case eSession_Destroy:
		{
			if (pCall == null && pSession == null)
			{
				// Unlinks the terminal from the singly linked list. If it is not found, the list
				// is left unchanged. The task stops once the list becomes empty.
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
				// A call-level destroy releases audio routing, the speaker, volume control and the
				// Wi-Fi lock only once no terminal still has an active call.
				if (!hasActiveCall())
				{
					// no more peer connection local !
					if (fAmSipTask != null)
					{
						// Option 9001 is reset to 0 and then set back to 1 only when the started
						// secure mode has bits in 0x00f0.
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
		// pForce is unboxed only after the stack has been initialised once, because the first test
		// short-circuits.
		if (!fInitedFirst || pForce)
		{
			_startAmSipStack();
			_stopAmSipTaskStatic(false);
		}
	}

	private final int _createTerminal(int pID, String pCommunity, String pRealm, String pProxyFullAdd, int pExpireInterval, String pUserName, String pLoginName, int pIPExpire,
			int pSecureMode, boolean pAdvancedCodecsEnabled, boolean pFirstInits)
	{
		final SoftphoneTerminal pTerminal = findSoftphoneTerminalByID(pID, pFirstInits);
		if (pTerminal != null)
		{
			pTerminal.setCnxSettings(pUserName, pLoginName, pRealm, pCommunity, pProxyFullAdd, pExpireInterval, pSecureMode, pAdvancedCodecsEnabled, pIPExpire);
			return pTerminal.getID();
		}
		// Returns 0 when no terminal was found for the ID.
		return 0;
	}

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

	public final SoftphoneTerminal getTerminalByLogin(String pLogin)
	{
		// A null login returns null without scanning. Otherwise the first match in list order,
		// newest first, is returned.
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

			// A Wi-Fi link needs fNetworkAcceptWiFi. Any other link type needs
			// fNetworkAcceptGSMData and, while roaming, also fNetworkAcceptRoaming. When there is
			// no connected network the result is false.
			return (_IsConnected) ? (_IsWifi && fNetworkAcceptWiFi || !_IsWifi && fNetworkAcceptGSMData && (!_IsRoaming ||_IsRoaming && fNetworkAcceptRoaming)) : false;
		}
        return false;
	}

	public final boolean getInWaitingNetwork()
	{
		// A non-zero timer value means the engine is waiting for the network.
		return fWaitingNetwork != 0;
	}

	protected final SoftphoneTerminal[] geTerminals()
	{
		int _Nb = 0;
		SoftphoneTerminal _Terminal;
		// Two passes size the array exactly. An empty list yields a zero-length array.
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

	public final int getCurrentCallID()
	{
		int _CallID = 0;
		// Returns the first non-zero ID in list order. 0 means no terminal reported a current
		// call.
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

	private final sGSMCommStatus getGSMInComm()
	{
		sGSMCommStatus _GSMInComm = sGSMCommStatus.eGSMIdle;
		if (fContext != null)
		{
			final TelephonyManager _telephonyManager = (TelephonyManager) fContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (_telephonyManager != null)
			{
				final int _CallState = _telephonyManager.getCallState();
				// OFFHOOK maps to eGSMBlabla, RINGING maps to eGSMRinging, and any other non-idle
				// state maps to eGSMUnkown. Without a context or a TelephonyManager the status
				// stays eGSMIdle.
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

	public final void muteRinger()
	{
		this.fRingerMuted = true;
		// The muted flag is set before the ringer call so that the tone logic sees it.
		_tonePlayRinger(true, 0);
	}

	public void setSpeakerEnabled(final boolean pSpeakerOn)
	{
		if (fAudioManager != null)
		{
			Log.d("Audio","setSeapkerEnabled to " + pSpeakerOn + "current - speaker on " + fAudioManager.isSpeakerphoneOn() + " mode " + fAudioManager.getMode());
			// Nothing changes and no listener is notified when the speaker is already in the
			// requested state.
			if (fAudioManager.isSpeakerphoneOn() == pSpeakerOn)
			{
				Log.w("Audio","Already in state. (fAudioManager)");
			}
			else
			{
				Log.d("Audio", "setSeapkerEnabled 1 curent mode "+fAudioManager.getMode());
				if (pSpeakerOn) 
				{
					// The audio mode depends only on whether a call is active, not on the speaker
					// direction. With fAudioFilterMode 1, the filter is on for the speaker and off
					// for the earpiece; mode 2 keeps it on for both, and mode 0 keeps it off for
					// both.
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
						// DONUT and earlier route through the deprecated setRouting. Newer
						// versions change the mode only when the internal and speaker modes
						// differ, then toggle the speakerphone.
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

						// The capture source follows the speaker state so that input matches the
						// selected output path.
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

	public final boolean getSpeakerEnabled()
	{
		boolean _SpeakerEnabled = false;
		if (fAudioManager != null)
		{
			_SpeakerEnabled = fAudioManager.isSpeakerphoneOn();

			// The value computed from AMSIP is only logged. The returned value comes from
			// AudioManager alone.
			Log.d("Audio", "Get Speaker on ?  AudioManager ?"+_SpeakerEnabled 
					+ " computed AMSIP ? " + ((AudioInput.mAudiomanager_audio_source == AudioCompatibility.mAudiomanager_audio_source_speakermode) && ((Build.VERSION.SDK_INT) <= Build.VERSION_CODES.DONUT|| fAudioManager.isSpeakerphoneOn())));
		}
		return _SpeakerEnabled;
	}

	public final boolean getInBluetoothStream()
	{
		return this.fBluetoothStartedOn;
	}
}
