package com.galvevik.vera.softphone.amsip;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioCompatibility;

//-----------------------------------------------------------------------------------
//--- Classe de gestion des coups et du protocole sip basée sur AMSIP
//---	(couche UAC)
//-----------------------------------------------------------------------------------
public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener
{
	// NETWORK
	protected static AmsipTask fAmSipTask = null;
	private static boolean fNetworkstarted = false;
	private int fNetworkstartedAsSecure;
	private long fTimerCheckQuality;
	private long fWaitingNetwork;
	private long fWaitingNetworkDelayAlert;
	
	// Engine parameters
	private int fIPMode = 0;
	private boolean fVideoH264EncHwd = false;				// Permit hardware encode
	private int fAudioFilterMode = 1;						// Audio filter setting
	private int fSIPTLSFlags = 0x14000000;
	private final String fAppName, fAppVersion;
	private ISoftphoneSystemListener fSoftphoneSystemListener = null;
	private Handler fOnRun = null;
	
	// pIPMode bits: 0x100 = TLS transport, 0x01 = SRTP media, 0xF0 = smaller register timer
	private final boolean _InitAmSipNetwork(int pIPMode)
	{
		boolean bSipStarted = false;
		if (fAmSipTask != null)
		{
			if (!fNetworkstarted)
			{
				// The network is started once per process, because the flag is static, and its
				// transport is chosen from bit 0x100. The mode is recorded for later calls even
				// when the start fails.
				fNetworkstarted = fAmSipTask.amnetworkstart((pIPMode & 0x100) != 0 ? "TLS" : "TCP", 0) >= 0;
				fNetworkstartedAsSecure = pIPMode;
			}
			// When the network is already running under a different mode, nothing is reconfigured,
			// the task is not started and false is returned.
			if (fNetworkstarted && fNetworkstartedAsSecure == pIPMode)
			{
				// Spaces become underscores because product tokens in a User-Agent cannot contain
				// spaces, so "My App" becomes "My_App".
				fAmSipTask.amoptionsetuseragent("VoicePad-" +fAppName.replace(' ', '_') +"_"+ fAppVersion.replace(' ', '_') +"/"+ fAmSipTask.amoptiongetversion() +"/mobile-a");
				_EnableCodecList(false);
				fAmSipTask.amoptionselectinsoundcard(0);
				fAmSipTask.amoptionselectoutsoundcard(0);
				fAmSipTask.amoptionenableechocanceller(0, 0, 0);
				fAmSipTask.amoptionsetvolumegain(1, 0.95f);
				fAmSipTask.amoptionsetjittermode(-40);
				fAmSipTask.amoptionvideosetjittermode(-20);
				fAmSipTask.amoptionsetaudiooptioninteger(5000, AudioCompatibility.getRate(16000));
				_AudioFilter(fAudioFilterMode == 2);
				fAmSipTask.amoptionsetaudiooptioninteger(5021, 1);
				fAmSipTask.amoptionsetoptioninteger(1025, 0);
				fAmSipTask.amoptionsetoptioninteger(1031, 0);
				fAmSipTask.amoptionsetoptioninteger(2006, 1);
				fAmSipTask.amoptionsetoptioninteger(1002, 1);
				// This uses the field fIPMode, not the pIPMode argument.
				fAmSipTask.amoptionsetoptioninteger(2004, fIPMode);
				fAmSipTask.amoptionsetoptioninteger(1005, 0);
				
				fAmSipTask.amoptionsetoptioninteger(1003, 1);
				fAmSipTask.amoptionsetoptioninteger(1006, 0);
				fAmSipTask.amoptionsetoptioninteger(1035, 0);
								
				if ((pIPMode & 0x100) != 0)
				{
					fAmSipTask.amoptionsettlscertificate(null, null, null, null, "HIGH:-COMPLEMENTOFDEFAULT", fSIPTLSFlags, 0);
					fAmSipTask.amoptionsetoptioninteger(0, 0);
				}

				// Bit 0x01 selects the secure RTP profile for both 1014 and 1015.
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
				// 46 is the Expedited Forwarding DSCP class for voice.
				fAmSipTask.amoptionsetaudiodscp(46);
				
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
					
					configureH264Hardware(true, 40);
					setupPreferenceH264Filter();
				}
				bSipStarted = true;
			}
			if (bSipStarted)
			{
				// The quality timer and the task start only after a successful configuration.
				fTimerCheckQuality = _TimerStart(2);
				fAmSipTask.start(fOnRun);
			}
		}
		return bSipStarted;
	}
	
	/**
	 * Only the first error arms a wait. Later errors are ignored until _ResetWaingNetWork clears
	 * it.
	 */
	private final void _NetworkError(SoftphoneTerminal pTerminal, int pErrorCode, String pErrorReason)
	{
		if (fWaitingNetwork == 0)
		{
			if (pTerminal.getConnexionStatus() == SoftphoneTerminal.sCnxStatus.eStatus_Run)
			{
				final int nExpire = pTerminal.RegisterExpireInS();
				if (nExpire > 0)
				{
					// The wait is capped at 11, so expires 3600 gives 11 and expires 5 gives 5.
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
			
			// With no wait armed, the error is reported at once. Otherwise the listener is told
			// and a delayed alert is armed.
			if (fWaitingNetwork == 0)
				pTerminal.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_TimeOut, pErrorCode, pErrorReason);
			else 
			{
				fWaitingNetworkDelayAlert = _TimerStart(2);
				if (fSoftphoneSystemListener != null)
					fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eNetworkEvent);
			}
		}
	}
	/**
	 * Does nothing when no wait is pending. pCallOnNet decides whether the listener hears of the
	 * recovery.
	 */
	private final void _ResetWaingNetWork(boolean pCallOnNet)
	{
		if (fWaitingNetwork != 0)
		{
			fWaitingNetwork = 0;
			fWaitingNetworkDelayAlert = 0;
			_updateTone();
			if (fSoftphoneSystemListener != null && pCallOnNet)
				fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eNetworkEvent);
		}
	}
	
	/**
	 * Negative message codes and unknown register IDs are ignored. The result is always 0.
	 */
	private final int onAmsipRegistrationEvent(Message pMessage, int pmResult)
	{
		if (pMessage.what >= 0)
		{
			SoftphoneTerminal vTerminal = findSoftphoneTerminalByRegisterID(pmResult);
			if (vTerminal != null)
			{
				// A null payload maps to event handle 0.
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
					sResponseHeader = fAmSipTask.ameventgetresponseheader(ev, "expires", 0);	// ask for expires
					if (sResponseHeader == null || sResponseHeader.length() == 0)
					{
						// No expires header: keep the smallest expires found in the contact headers
						int index = 0;
						int min_expires = -1;
						String sVal;
						// A missing contact header, or a contact with no expires parameter, ends
						// the scan. For example, contacts carrying expires=3600 and then
						// expires=600 leave "600".
						do
						{
							sVal = fAmSipTask.ameventgetresponseheader(ev, "contact", index++);
							if (sVal != null && sVal.length() > 0)
							{
								String sAddress = sVal.substring(sVal.indexOf('<'));
								if (sAddress.length() != 0)
								{
									String sParams = sVal.substring(sVal.indexOf('>'));
									if (sParams.indexOf("expires=") != -1)
									{
										// contact party header found, and expires detected in this header...
										sVal = sParams.substring(sParams.indexOf("expires=") + 8);
										// The value stops at the next parameter, so
										// "expires=600;q=1" yields "600".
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
					// When the response gives no value, fall back to the expires sent in our own
					// request.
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
							// Zero means the binding was removed, so the terminal stops. A value
							// that cannot be parsed leaves the interval and status unchanged.
							if (nValue > 0)
							{
								vTerminal.setExpireInterval(nValue);
								// A stopped terminal stays stopped even when the server grants a
								// positive expiry.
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
					if (sReason == null)
						sReason = "Timeout";
					// Status 0 means no SIP response arrived, so it is handled as a network loss
					// rather than a refusal.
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
								// parsing. If parsing fails, nExpire stays -1 and the interval is
								// kept.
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
							// These codes are reported only once incLoginFail returns false.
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
	
	public interface ISoftphoneSystemListener {
		public void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties pEvents);
	}
}
