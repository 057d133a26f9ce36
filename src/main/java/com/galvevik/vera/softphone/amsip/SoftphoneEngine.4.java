package com.galvevik.vera.softphone.amsip;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.util.Log;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;

public class SoftphoneEngine
		implements
			SoftphoneTerminal.ISoftphoneCallListener {
	protected static AmsipTask 			fAmSipTask 				= null;
	private static boolean				fCheckNetWorkReady		= false;

	private ConnectivityManager 		fConnectivityManager	= null;

	private int 						fLastConection;
	private int 						fNetworkstartedAsSecure;
	private long						fWaitingNetwork;
	private String 						fIPAddress;

	private SoftphoneTerminal 			fTerminalLst 			= null;


	private final int onAmsipCallEvent(Message msg) {
		try {
			long evt = (msg.what >= 0) && (msg.obj != null) ? (Long) msg.obj : 0;
			if( evt == 0 )
				return -1;

			int tid = fAmSipTask.ameventgettid(evt);
			int cid = fAmSipTask.ameventgetcid(evt);
			int did = fAmSipTask.ameventgetdid(evt);
			int code = fAmSipTask.ameventgetstatuscode(evt);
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

			session = terminal.getSession(did, tid, cid, false, callLineID);
			if( session == null ) {
				if( msg.what == 2 ) {// incoming call
					AmSipCall call = terminal.newAmSipCall(cid, did, tid, false, false, "", callLineID, false);
					session = call.getSessionByDID(did, tid, cid, true, callLineID);
					if( session == null )
						fAmSipTask.amsessionanswer(tid, did, 480, 0);// Temporarily Unavailable
					else {
						session.setWaitAnswer(true);
						session.setPeerNameRaw(fAmSipTask.ameventgetrequestheader(evt, "from", 0));
						session.setServiceInfoRaw(fAmSipTask.ameventgetrequestheader(evt, "service-info", 0));

						String answerMode = fAmSipTask.ameventgetrequestheader(evt, "answer-mode", 0);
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
					if( did != 0 )
						fAmSipTask.amsessionstop(cid, did, 200);// OK
					else
						fAmSipTask.amsessionstop(cid, 0, 487);// Request Terminated
				}
				return 0;
			}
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

				if( msg.what == 6 ) {
					if( code == 180 ) {
						String alertInfo = fAmSipTask.ameventgetresponseheader(evt, "alert-info", 0);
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
			case 11: {
				boolean processed = false;
				String reason = fAmSipTask.ameventgetreason(evt);
				if( reason == null )
					reason = "Timeout - No Answer (NoNetwork?)";

				if( code == 302 ) {
					String cidHere = fAmSipTask.ameventgetresponseheader(evt, "X-ConnectWithID", 0);
					if( cidHere != null && cidHere.length() > 17 )
						cidHere = cidHere.substring(17);

					String contactToNext = null;
					if( cidHere != null ) {
						contactToNext = fAmSipTask.ameventgetresponseheader(evt, "contact", 0);
						if( contactToNext == null )
							contactToNext = fAmSipTask.ameventgetresponseheader(evt, "m", 0);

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
						session = terminal.getSession(did, tid, cid, true, callLineID);
						if( session != null )
							session.setSessionError(code, reason, true);
					}
					_updateTone();
				}
			}
				break;
			case 14:
			case 37: {
				String reason = fAmSipTask.ameventgetreason(evt);

				String referTo = null;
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
			case 7:
				terminal.NetworkRetablish(4);
				session.RequestFailure(true);
				session.doOnCallAnswered();
				session.setIsReadyToSpeech(true);
				if( session.getSessionVideoEvent() != AmSipCall.sSessionEvent.eSession_VideoStop
					&& fAmSipTask.ammessagegetresponsevideortpdirection(evt) == -1 )
					session.stopVideo();
				break;
			case 12:
				session.setIsReadyToSpeech(true);
				session.doOnCallAnswered();
				break;
			case 21:
			case 22:
				session.Free();
				break;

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

		fLastConection = _IsForbifIP(lastIP) ? 0 : myConnection;
	}
}
