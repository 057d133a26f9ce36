/*
 * Keeps one SIP account's registration and, by being an ArrayList of AmSipCall, the calls made or
 * received through it. startCnx resolves the proxy host on a worker thread, then registers through
 * the shared SoftphoneEngine.fAmSipTask and keeps the returned register id. stopCnx, connection
 * errors and setConnexionStatus undo that, dropping or freeing the calls. Status changes and call
 * events reach ISoftphoneCallListener objects through sendEvent; the engine is the first listener.
 * NetworkRetablish runs a stepped re-registration with hold and off-hold of sessions after a
 * network change, linked by fInWaitNetwork.
 */
package com.galvevik.vera.softphone.amsip;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.galvevik.vera.softphone.amsip.AmSipCall.AmSipSession;
import com.galvevik.vera.softphone.amsip.AmSipCall.sSessionEvent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * SIP terminal: one account registration and the list of its calls.
 */
public class SoftphoneTerminal extends ArrayList<AmSipCall> {
	/**
	 * setConnexionStatus does nothing on a repeat of the current value, or on a move to
	 * eStatus_Start while in eStatus_Run.
	 */
	public enum sCnxStatus
	{
		eStatus_Start, //!< la session est initialisée.
		eStatus_Run, //!< La session est active : on est connecté et on peut donc utiliser le terminal.
		eStatus_Stop, //!< la session est arrêtée.
	}
	
	/**
	 * constantes d'erreurs de connexions
	 */
	public enum sNoaNetError
	{
		eError_No, //!< pas d'erreur (par défaut)
		eError_Params, //!< paramètres de connexion manquants ou invalides
		eError_ServerNotFound, //!< serveur non trouvé
		eError_Refused, //!< connexion refusée
		eError_Misc, //!< autre type d'erreur
		eError_Internal, //!< erreur interne
		eError_LoginFail, //!< impossible de se connecter après plusieurs essais
		eError_TimeOut, //!< timeout
		eError_End,
		eError_BufferFull, //!< plus de mémoire
	}
	
	public enum sSystemProperties
	{
		eNil,
		eSpeakerMode,
		eScreenOnOff,
		eBluetoothStream,
		eBluetoothButtonClick,
		eNetworkEvent,
	}
	/**
	 * Gets every event passed to sendEvent; pCall and pSession are null for terminal-level events
	 * such as create, destroy, login and logout.
	 */
	public interface ISoftphoneCallListener
	{
		void DoOnCallEvent(SoftphoneTerminal pTerminal, AmSipCall pCall, AmSipCall.AmSipSession pSession, sSessionEvent SessionEvent);
	};

	/**
	 * Static, so ids from GenerateCallId are unique across all terminals in the process; the first
	 * is 1, which lets 0 mean "no call" in placeCall and getCurrentActiveCallId.
	 */
	private static int fNextCallId=0;
	protected SoftphoneTerminal fNext;
	private SoftphoneEngine fSoftphoneEngine;
	
	//internal state :
	private sCnxStatus fConnexionStatus = sCnxStatus.eStatus_Stop;	
	private sNoaNetError fConnexionError = sNoaNetError.eError_No;
	private String fErrorStr;
	private int fErrorCode;
	private int fNbLoginFailed;	
	/**
	 * Grows by one slot when full; removed listeners leave null slots that addDoOnCallEvent reuses
	 * and sendEvent skips.
	 */
	private ISoftphoneCallListener[] fCallListenerLst = null;
	//mute settings :
	private boolean fMuted = false;
	private boolean fMuteBySIP = false;
	//initialization :
	private boolean fWantStop = false;

	//SIP Specific
	private String fIPAddress = "";
	/**
	 * Positive means a live registration id from amregisterstart. -1 is set by clearCnxParams, by
	 * eStatus_Stop and on missing parameters, 0 after a successful amregisterstop, and other
	 * negative values are amregisterstart error codes.
	 */
	private int fRegisterID;
	/**
	 * elapsedRealtime in milliseconds of the last register success; every status change except to
	 * eStatus_Run sets it back to 0, which runs RegisterExpireInS down.
	 */
	private long fLastRegisterSucessReceived;
	/**
	 * Set by NetworkRetablish steps 0 and 3 after re-registering, and read by steps 1 and 4, which
	 * only act while it is set.
	 */
	private boolean fInWaitNetwork;

	private final int fSoftphoneID;
	private boolean fSupportAdvancedCodecs = false;
	/**
	 * Static counter, so the first terminal gets id 1.
	 */
	private static int gSoftphoneIDInc = 0;
	
	/**
	 * The engine must be added as a listener before sendEvent, which walks fCallListenerLst;
	 * clearCnxParams leaves fRegisterID at -1, so a new terminal counts as not registered.
	 */
	public SoftphoneTerminal(SoftphoneEngine pSoftphoneEngine) {
		fSoftphoneID = ++gSoftphoneIDInc;
		clearCnxParams();
		fSoftphoneEngine = pSoftphoneEngine;
		addDoOnCallEvent(pSoftphoneEngine);
		sendEvent(null, null, AmSipCall.sSessionEvent.eSession_Create);
	}
	/**
	 * Iterates over a copy of the list, so calls leaving it while they are freed do not disturb
	 * the loop. Destroy is sent while the engine is still a listener. stopCnx(true, false) then
	 * clears the user's wish to connect and unregisters before the engine reference is dropped.
	 */
	public final void Free() {
		final AmSipCall[] vCall = this.toArray(new AmSipCall[this.size()]);
		for (AmSipCall c: vCall)
			c.Free();
		sendEvent(null, null, AmSipCall.sSessionEvent.eSession_Destroy);
		removeDoOnCallEvent(fSoftphoneEngine);
		stopCnx(true, false);
		fSoftphoneEngine = null;
	}
	/**
	 * Set to true by eStatus_Stop and at the end of every stopCnx, and set back to false by
	 * eStatus_Start.
	 */
	public final boolean IsInStop() { return fIsStop;};
	private boolean fIsStop;
	private void SetWantStop() { fWantStop = true; Log.d("Terminal", "WantStop");}
	/**
	 * True only after NetworkRetablish found no live session, and only until the terminal stops;
	 * startCnxReal and stopCnx clear the wish.
	 */
	public boolean WantStop() { return fWantStop && !IsInStop();}

	//in/out security mode
	 protected static final int eSecureMode_SIP = 0x0000;
	 /**
	  * The SIP transport mode sits in the high byte and the RTP mode in the low nibble;
	  * getSecureMode and the isSecure methods test these bits.
	  */
	 protected static final int eSecureMode_SIPTLS = 0x0100;
	 protected static final int eSecureMode_SIPModeMask = 0xFF00;

	 protected static final int eSecureMode_RTP = 0x0000;
	 protected static final int eSecureMode_SRTP = 0x0001;
	 protected static final int eSecureMode_RTPModeMask = 0x000F;

	 /**
	  * Has the TLS bit, the SRTP bit and 0x0010, so 0x0111 & eSecureMode_St4KModeMask is 0x0010;
	  * setCnxSettings turns advanced codecs on for any bit in that mask.
	  */
	 protected static final int eSecureMode_St4K = 0x0111;
	 protected static final int eSecureMode_St4KModeMask = 0x00F0;

	//secure mode
	private int fSecureMode;

	/**
	 * Turns a non-positive amregisterstart result into a connection error: for example -12 gives
	 * eError_ServerNotFound "unknown host", and any unlisted code gives eError_Misc. 0 leaves the
	 * error unchanged. The call does not force, so an error already recorded is kept.
	 */
	private void setErrorFromAmSip(int pErrorCode) {
		switch (pErrorCode)
		{
			case 0:
				break;

			case -11:
				setConnexionError(sNoaNetError.eError_Refused, 0, "busy network port");
				break;
				
			case -12:
				setConnexionError(sNoaNetError.eError_ServerNotFound, 0, "unknown host");
				break;
				
			case -10:
				setConnexionError(sNoaNetError.eError_Refused, 0, "no network");
				break;
				
			case -4:
				setConnexionError(sNoaNetError.eError_BufferFull, 0, "no memory");
				break;
			default:
				setConnexionError(sNoaNetError.eError_Misc, 0, "???"); //defaulting to MISC type error
				
		}
		
	}
	/**
	 * shutdown lets the one lookup task finish but takes no new tasks. After 300 ms shutdownNow
	 * interrupts a lookup still running, and registration goes on without a gateway address. An
	 * interrupt on the waiting thread is passed on by setting the flag again.
	 */
	private void WaitDNSResolve(ExecutorService pExec) {
		//we've send the task : we need to wait on it
		pExec.shutdown();
		try {
		    if (!pExec.awaitTermination(300, TimeUnit.MILLISECONDS)) {
		    	pExec.shutdownNow();
		    }
		} catch (InterruptedException ie) {
			pExec.shutdownNow();
		    Thread.currentThread().interrupt();
		}
	}

	/**
	 * Drops everything up to the first ':' (the whole string is kept when there is none), and
	 * drops ":port" only when the port is non-zero and is the suffix; so "sip:h" with port 0 gives
	 * "h", and an empty proxy gives "".
	 */
	private String getProxyHostForLookup() {
		String vHost = getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1);
		String vPort = ":" + String.valueOf(fProxyPort);
		if (fProxyPort != 0 && vHost.endsWith(vPort))
			vHost = vHost.substring(0, vHost.length() - vPort.length());
		return vHost;
	}

	/**
	 * Returns true when a registration is pending or live. With parameters and the user's wish it
	 * takes one of three paths: return at once while a start is pending, start a new registration,
	 * or re-announce an existing one. Without them it reports eError_Params.
	 */
	private final boolean startCnxReal(boolean pSetUserWantTo)
	{
		if (pSetUserWantTo)
			fUserWantConnected = true;
		fWantStop = false;
		if (fUserWantConnected && getHasCnxParam())
		{
			boolean vRetour = false;
			// eStatus_Start means a registration request is already out, so no second one is sent.
			if (fConnexionStatus == sCnxStatus.eStatus_Start)
				return true;
			else if (fRegisterID <= 0 && fSoftphoneEngine.getCanConnect())
			{
				fInWaitNetwork = false;
				setConnexionStatus(sCnxStatus.eStatus_Start);
				final AmsipTask vAmSipTask = SoftphoneEngine.fAmSipTask;
				if (vAmSipTask != null) {
					fRegisterID = 0;
					if (getProxyFullAdd() != null) {
						 // Clears the gateway address before the lookup, so a failed or slow
						 // lookup cannot leave the address of an earlier proxy in place.
						 vAmSipTask.amoptionsetipv4forgateway("");
						 // InetAddress.getByName can block on DNS, so it runs on a single-thread
						 // executor whose wait WaitDNSResolve limits.
						 ExecutorService pool = Executors.newSingleThreadExecutor();
						pool.execute(() -> {
							InetAddress hostAddr = null;
							try {
								// Strips the scheme up to the first ':' and the appended port. For
								// example, "sip:h:5061" becomes "h".
								hostAddr = InetAddress.getByName(getProxyHostForLookup());
							} catch (Exception exc) {
								Log.w("SIP", "Can't resolve HostName " + getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1));
							}
							// Only a non-empty resolved address is passed on as the IPv4 gateway.
							if (hostAddr != null && hostAddr.getHostAddress().length() != 0) {
								Log.i("SIP", "HostName :" + getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1) + "=" + hostAddr.getHostAddress());
								vAmSipTask.amoptionsetipv4forgateway(hostAddr.getHostAddress());
							}
						});
						WaitDNSResolve(pool); //wait for the gateway address to be resolved
					}
					// When the engine refuses this secure mode, fRegisterID stays 0, an
					// eError_Internal is recorded and the failure branch below stops the terminal.
					if (fSoftphoneEngine.canThisSecureMode(getSecureMode())) {
						AmsipWakeLock.acquireOutgoingWakeLock(5000);
						// The proxy goes without its scheme but keeps its port: "sip:h:5061" is
						// sent as "h:5061", and the registrar is "sip:" plus the server.
						fRegisterID = vAmSipTask.amregisterstart(getIdentity(), "sip:" + getServer(),
								(getProxyFullAdd() != null ? getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1) : ""), getExpireInterval());
					}
					else
						setConnexionError(sNoaNetError.eError_Internal, 0, "Secure NetWork cannot mix with no Secure");
					fCanReceiveCall = fRegisterID > 0;
					// A failure maps the code to an error, then force-stops the terminal. Since
					// the status was eStatus_Start, listeners get eSession_LoginNot.
					if (fRegisterID <= 0) {
						setErrorFromAmSip(fRegisterID);
						stopCnx(false, true);
					}
					vRetour = fCanReceiveCall;
				}
			}
			else
			{
				// Already registered: sends eSession_LogIn now and again 10 ms later if still
				// registered. new Handler() needs a Looper on the calling thread, and the catch
				// drops that failure.
				if (isRegistered()) {
					sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LogIn);
					try {
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
						    @Override
						    public void run() {
								if (isRegistered())
									sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LogIn);
						    }
						}, 10);
					}
					catch (Exception e) {}
					vRetour = true;
				}
			}
			return vRetour;
		}
		else if (fRegisterID <= 0) {
			fRegisterID = 0;
			setConnexionError(sNoaNetError.eError_Params, 0, "");
			sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LoginNot);
			fRegisterID = -1;
		}
		return fRegisterID > 0;
	}

	private void doUpdateSystemFromCalls() {

	}

	/**
	 * Called once the last call is removed. Without a successful registration, as after a call
	 * placed while unregistered, the status goes back to eStatus_Stop.
	 */
	private void doOnNoCall() {
		if (!fCanReceiveCall)
		  setConnexionStatus(sCnxStatus.eStatus_Stop);
	}
	
	/**
	 * The first error stays unless pForce is set. Any error while not stopped drops the calls and
	 * unregisters now, and 400 ms later force-stops through a Handler, which needs a Looper on
	 * this thread; the catch drops that failure.
	 */
	private final void setConnexionErrorForce(sNoaNetError pNewError, int pErrNumber, String pErrorString, boolean pForce) {
		if (fConnexionError == sNoaNetError.eError_No || pForce) {
			fConnexionError = pNewError;
			fErrorStr = pErrorString;
			fErrorCode = pErrNumber;
		}
		if (fConnexionError != sNoaNetError.eError_No && fConnexionStatus != sCnxStatus.eStatus_Stop) {
			stopCnx(false, false);
			try {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				    @Override
				    public void run() {
						stopCnx(false, true);
				    }
				}, 400);
			}
			catch (Exception e) {}
		}
		// Clearing to eError_No, as eStatus_Start does, also empties the text and code.
		if (fConnexionError == sNoaNetError.eError_No) {
			fErrorStr = "";
			fErrorCode = 0;
		}
	}
	/**
	 * With the counter at 0 it returns true on the first two calls (1 and 2 are below 3) and false
	 * from the third on. eStatus_Start and eStatus_Run reset the counter.
	 */
	protected final boolean incLoginFail() {
		if (++fNbLoginFailed < 3)
			return true;
		return false;
	}
	/**
	 * Records the local IP the task guesses and the time used by RegisterExpireInS, then runs step
	 * 1, which acts only when a network step left fInWaitNetwork set.
	 */
	protected final void registerSuccessReceived() {
		fIPAddress = SoftphoneEngine.fAmSipTask.amnetworkguessip(0);
		fLastRegisterSucessReceived = SystemClock.elapsedRealtime();
		NetworkRetablish(1);
	}

	/**
	 * Steps 0 and 3 re-register, or just unregister when stopped, then set fInWaitNetwork; step 0
	 * also sets a task option first. Steps 1 and 4 act only while that flag is set: step 1 holds
	 * sessions, step 4 clears the flag and takes every session off hold. Other step values do
	 * nothing.
	 */
	protected final void NetworkRetablish(int pStep) {
		switch (pStep) {
		case 0:
			Log.w("SIP", "Network retablished Phase 1/3.");
			if (fRegisterID > 0) {
				if (!IsInStop()) {
			        SoftphoneEngine.fAmSipTask.amregisterremove(fRegisterID);
					SoftphoneEngine.fAmSipTask.amoptionsetoptioninteger(1037, 1);
					fRegisterID = SoftphoneEngine.fAmSipTask.amregisterstart(getIdentity(), "sip:" + getServer(),
							(getProxyFullAdd() != null ? getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1) : ""), getExpireInterval());
				} else
					SoftphoneEngine.fAmSipTask.amregisterstop(fRegisterID);
				fInWaitNetwork = true;
			}
			break;
		case 1:
			if (fInWaitNetwork) {
				Log.w("SIP", "Network retablished Phase 2/3.");
					// Calls already being dropped are dropped, not held.
					for (AmSipCall call: this) {
						if (call.getInDrop()) {
							call.drop();
							continue;
						}
						for (final AmSipCall.AmSipSession sub: call.getSessionsRAW()) {
							if (sub.getHeld()) { //already held : refresh it with a new sdp id
								// Only a refresh of a session already held clears the wait flag;
								// after a new hold it stays set so step 4 can later release the
								// session.
								fInWaitNetwork = false;
								SoftphoneEngine.fAmSipTask.amsessionrefreshwithnewsdpid(sub.getDID());
							}
							else
								SoftphoneEngine.fAmSipTask.amsessionhold(sub.getDID(), "");
						}
					}
				// With no session other than destroyed ones, the terminal is marked as wanting to
				// stop, which WantStop reports.
				if (!hasActiveCall())
					SetWantStop();
			}
			break;
		case 3:
			if (fRegisterID > 0) {
				if (!IsInStop()) {
					SoftphoneEngine.fAmSipTask.amregisterremove(fRegisterID);
					fRegisterID = SoftphoneEngine.fAmSipTask.amregisterstart(getIdentity(), "sip:" + getServer(),
					(getProxyFullAdd() != null ? getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1) : ""), getExpireInterval());
				}
				else
					SoftphoneEngine.fAmSipTask.amregisterstop(fRegisterID);
				fInWaitNetwork = true;
			}
			break;
		case 4:
			if (fInWaitNetwork) {
				Log.w("SIP", "Network retablished Phase 3/3.");
				fInWaitNetwork = false;
					for (final AmSipCall call: this) {
						if (call.getInDrop()) {
							call.drop();
							continue;
						}
						for (final AmSipCall.AmSipSession sub: call.getSessionsRAW())
							SoftphoneEngine.fAmSipTask.amsessionoffhold(sub.getDID());
					}
				if (!hasActiveCall())
					SetWantStop();
			}
			break;
		}
	}
	
	/**
	 * Does not force, so an error already recorded wins over pNewError.
	 */
	protected final void setConnexionError(sNoaNetError pNewError, int pErrNumber, String pErrorString) {
		setConnexionErrorForce(pNewError, pErrNumber, pErrorString, false);
	}

	/**
	 * The counters change before the repeat check, so even a repeated status takes effect: Run to
	 * Run resets fNbLoginFailed but sends nothing, and Stop to Stop zeroes the success time.
	 */
	protected final void setConnexionStatus(sCnxStatus pNewStatus) {
		if (pNewStatus == sCnxStatus.eStatus_Run)
			fNbLoginFailed = 0;
		else
			fLastRegisterSucessReceived = 0;
			

		if (pNewStatus == this.fConnexionStatus || pNewStatus == sCnxStatus.eStatus_Start && this.fConnexionStatus == sCnxStatus.eStatus_Run)
			return;
		sCnxStatus lastStatus = this.fConnexionStatus;
		this.fConnexionStatus = pNewStatus;
		switch (fConnexionStatus)
		{
		
			case eStatus_Start:
				fIPAddress = "";
				fIsStop = false;
				fNbLoginFailed = 0;
				fCanReceiveCall = fRegisterID > 0;
				setConnexionErrorForce(sNoaNetError.eError_No, 0, "", true);
				sendEvent(null, null, AmSipCall.sSessionEvent.eSession_Initiated);
				break;
			case eStatus_Run:
				sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LogIn);
				break;
			case eStatus_Stop:
	            fIPAddress = "";
	            fIsStop = true;
	            // A stop straight from eStatus_Start is a failed login (eSession_LoginNot); from
	            // eStatus_Run it is a logout.
	            if (lastStatus == sCnxStatus.eStatus_Start)
	                sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LoginNot);
	            else
	                sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LogOut);
			 	while (size() != 0)
			        get(0).Free();
				fRegisterID = -1;
	            fCanReceiveCall = false;
	            break;
		}
	}
	protected final int GenerateCallId()
	{
		return ++fNextCallId;
	}
	/**
	 * Calls listeners in slot order, then doUpdateSystemFromCalls.
	 */
	protected final void sendEvent(AmSipCall pCall, AmSipCall.AmSipSession pSub, sSessionEvent pEvent) {
		for (int i = 0; i < fCallListenerLst.length; i++)
			if (fCallListenerLst[i] != null)
				fCallListenerLst[i].DoOnCallEvent(this, pCall, pSub, pEvent);
		doUpdateSystemFromCalls();
	}

	private String fCommunity, fServerAddress, fProxy, fUserLogin, fPassword, fUserIdentity; //settings
	private int fProxyPort, fExpireInterval;
	private boolean fUserWantConnected = false;

	 /**
	  * Null login or password become "". If registered and the credentials change, it unregisters
	  * first. The fields are written only when not registered, so with unchanged credentials a
	  * registered terminal keeps its old server and proxy. Example: server "s", empty proxy, port
	  * 5061 gives fProxy "sip:s:5061".
	  */
	 public final void setCnxSettings(String pLogin, String pPassword,  String pServerHost, String pCommunity, String pProxyFullAdd, int pProxyPort, int pSecureMode
			 , boolean pEnableAdvancedCodecs, int pExpirationInSG)
	 {
		if (pLogin == null)
			pLogin = "";
		if (pPassword == null)
			pPassword = "";
	    // Any St4K mode bit forces advanced codecs on, whatever pEnableAdvancedCodecs says.
	    fSupportAdvancedCodecs = pEnableAdvancedCodecs || (pSecureMode & eSecureMode_St4KModeMask) != 0;
		if (fRegisterID > 0 && (!pLogin.equals(getLogin()) || !pPassword.equals(getPassword())))
			stopCnx(false, false);
		if (fRegisterID <= 0)
		{
			// A proxy given without a server becomes the server, and the proxy is then rebuilt
			// from it below.
			if (pProxyFullAdd != null && pProxyFullAdd.length() != 0 && !pProxyFullAdd.equals("null") && (pServerHost == null || pServerHost.length() == 0 || pServerHost.equals("null"))) {
				pServerHost = pProxyFullAdd;
				pProxyFullAdd = "";
			}
			// A login of "null" leaves the identity empty, so getHasCnxParam is false.
			fUserIdentity = (pLogin.equals("null") ? "" : pLogin);
			fUserLogin=pLogin;
			fPassword=pPassword;
			fServerAddress=(pServerHost != null) ? pServerHost : "";
			fCommunity=(pCommunity != null) ? pCommunity : "";
			fProxy=(pProxyFullAdd != null) ? pProxyFullAdd : "";
			fProxyPort=pProxyPort;
			fSecureMode = pSecureMode;
			setExpireInterval(pExpirationInSG);
			// The scheme is added only when the proxy has no ':'; the port is always appended when
			// non-zero.
			if (fProxy.length() == 0 || fProxy.equals("null"))
				fProxy = "sip:" + pServerHost;
			else if (fProxy.indexOf(':') == -1)
				fProxy = "sip:" + fProxy;
			if (fProxyPort != 0)
				fProxy += ":" + String.valueOf(fProxyPort);
		}
	 }

	 public final void setAdvanceCodecsEnable(boolean pEnable) {
		 fSupportAdvancedCodecs = pEnable;
	 }
	 public boolean getAdvancedCodecsEnabled() {return fSupportAdvancedCodecs;}

	 /**
	  * A listener already present is not added twice. Otherwise it takes the last null slot found
	  * in the scan, or the array is copied into one a slot longer. Either way the listener then
	  * gets a replay: eSession_Create for each call, and the current audio and video event of each
	  * session, so it can catch up with calls that already exist.
	  */
	 public final void addDoOnCallEvent(ISoftphoneCallListener pListener) {
		 if (fCallListenerLst != null) {
			 int i = 0, save = -1;
			 while (i < fCallListenerLst.length && fCallListenerLst[i] != pListener) {
				 if (fCallListenerLst[i] == null)
					 save = i;
				 i++;
			 }
			 if (i == fCallListenerLst.length) {
				 if (save != -1)
			 		fCallListenerLst[save] = pListener;
				 else {
					 ISoftphoneCallListener[] tab = new ISoftphoneCallListener[fCallListenerLst.length + 1];
					 tab[i] = pListener;
					 while (i-- != 0)
						 tab[i] = fCallListenerLst[i];
					 fCallListenerLst = tab;
				 }
			 }
		 }
		else { //First event listener
			fCallListenerLst = new ISoftphoneCallListener[1];
			fCallListenerLst[0] = pListener;
		}
		//Dump all call
		 for (final AmSipCall call:this)
			 if (call != null) {
				 pListener.DoOnCallEvent(this, call, null,sSessionEvent.eSession_Create);
				 AmSipSession[] tabSess = call.getSessions();
				 for (int i = 0; i< tabSess.length; i++)
					 if (tabSess[i] != null) {
						 pListener.DoOnCallEvent(this, call, tabSess[i], tabSess[i].getSessionEvent());
						 pListener.DoOnCallEvent(this, call, tabSess[i], tabSess[i].getSessionVideoEvent());
					 }
			}
	 }

	 /**
	  * Clears the slot without shrinking the array; an absent listener changes nothing.
	  */
	 public final void removeDoOnCallEvent(ISoftphoneCallListener pListener) {
		int index = 0;
		while (index < fCallListenerLst.length && fCallListenerLst[index] != pListener)
			index++;
		if (index < fCallListenerLst.length)
			fCallListenerLst[index] = null;
	 }

	 public final int getID() { return fSoftphoneID;}
	 public final int getRegisterID() { return fRegisterID;}

	 public final sCnxStatus getConnexionStatus() { return fConnexionStatus;}
  
	 /**
	  * Finds the call that owns pCID, then lets it find or, with pCreate, make the session; null
	  * when no call owns the CID.
	  */
	 public final AmSipCall.AmSipSession getSession(int pDID, int pWID, int pCID, boolean pCreate, String pAudioParams) { 
		 AmSipCall call = getCallByCID(pCID);
		 return (call != null) ? call.getSessionByDID(pDID, pWID, pCID, pCreate, pAudioParams) : null;
	 }
	 public final boolean getHasCnxParam() { return (fServerAddress != null && fServerAddress.length() > 0 && fUserIdentity != null && fUserIdentity.length() > 0); }
 	 public final void clearCnxParams() {
		 fRegisterID = -1;
		 fUserIdentity = fUserLogin = fPassword = fCommunity = fServerAddress =fProxy = "";
		 fProxyPort = 0;
	 }

	 /**
	  * Example: user "u", community "c", server "s" gives "<sip:u.c@s>".
	  */
	 public final String getIdentity() {return "<sip:" + fUserIdentity + "." + fCommunity + "@" + fServerAddress + ">";}
	 public final String getUserIdendity() { return fUserIdentity;}
	 public final String getLogin() { return fUserLogin;}
	 public final String getPassword() { return fPassword;}
	 public final String getServer() { return fServerAddress;}
	 public final String getCommunity() { return fCommunity;}
	 public final String getProxyFullAdd() { return fProxy;}
	 public final int getProxyPort() { return fProxyPort;}
	 

	 /**
	  * A non-positive value keeps the previous interval. The result is capped at 120, and 0
	  * becomes 120: 300 gives 120, 60 gives 60, and -1 with a previous 0 gives 120.
	  */
	 public final void setExpireInterval(int pValue) {
		 fExpireInterval = (pValue > 0) ? pValue : fExpireInterval;
		 if (fExpireInterval > 120 || fExpireInterval == 0) { //capped at 120s, also used when not set
			 fExpireInterval = 120;
		 }
	 }

	 public final int getExpireInterval() { return fExpireInterval;}

	 public final boolean getMuteModeIsSIPMode() {return fMuteBySIP;}
	 /**
	  * The mute state ends where it began, but each call's mute is set twice, first to the
	  * opposite under the old mode, then back to the old value under the new mode.
	  */
	 public final void setMuteModeAsSIPMode(boolean pIsSIP) {
	     if (fMuteBySIP != pIsSIP) {
	         boolean muted = fMuted;
	         setMute(!fMuted);
	         fMuteBySIP = pIsSIP;
	         setMute(muted);
	     }
	 }
	 public final boolean isRegistered() { 
	    	return (fRegisterID > 0 && RegisterExpireInS() > 0); 
	 }
	 /**
	  * Interval less whole seconds since the last success, floored at 0: with 120 s and a success
	  * 30.5 s ago, 120 - 30 = 90. After a reset to 0 it is 0 once the device has been up longer
	  * than the interval.
	  */
	 public final int RegisterExpireInS() {
		 int vRemainingExpire = getExpireInterval() - (int)((SystemClock.elapsedRealtime() - fLastRegisterSucessReceived) / 1000);
		 if (vRemainingExpire < 0)
			 vRemainingExpire = 0;
		 return vRemainingExpire;
	 }
	 /**
	  * Example: "42" with server "s" gives "<sip:42@s>".
	  */
	 public final String BuildDestAdd(String pSJIDp) { return '<' + "sip:" + pSJIDp + "@" + fServerAddress + '>';}

	 protected final AmSipCall newAmSipCall(int pDID, int pWID, int pCID, boolean pOut, boolean pAddToTerminal, String pDest, String pReplaced, boolean pStartWithVideo) {
		 return new AmSipCall(this, pDID, pWID, pCID, pOut, pAddToTerminal, pDest, pReplaced, pStartWithVideo);
	 }
	 
	 protected final void removeAmSipCall(AmSipCall pCall) {
		 remove(pCall);
		 if (size() == 0)
			 doOnNoCall();
	 }
	 
	 /**
	  * True only while a registration started with a positive id; eStatus_Stop clears it.
	  */
	 private boolean fCanReceiveCall;

	 /**
	  * Searches from the newest call back; a miss clears vRetour, and index -1 at the end means no
	  * match.
	  */
	 protected final AmSipCall findCallByCallID(int pCallID)
	 {
		 int index = size();
		 AmSipCall vRetour = null;
		 while (--index != -1 && (vRetour = get(index)).getCallId() != pCallID)
			 vRetour = null;
		 return (index != -1) ? vRetour : null;
	 }

	 /**
	  * From the newest call back, returns the first session found for pDID, or null.
	  */
	 protected final AmSipCall.AmSipSession findSessionByDID(int pDID)
	 {
		 int index = size();
		 AmSipCall.AmSipSession vRetour = null;
		 while (--index != -1 && (vRetour = get(index).getSessionByDID(pDID)) == null);
		 return vRetour;
	 }
	  protected final void refreshSessions() {
	    	for (final AmSipCall call: this)
	    		for (final AmSipSession sub: call.getSessionsRAW())
	    			if (sub.isValid())
	    				sub.refresh();
	  }

	 protected final AmSipCall.AmSipSession findSessionByCID(int pCID)
	 {
		 int index = size();
		 AmSipCall.AmSipSession vRetour = null;
		 while (--index != -1 && (vRetour = get(index).getSessionByCID(pCID)) == null);
		 return vRetour;
	 }

	 /**
	  * A call matches when it has a session for pCID; the false argument asks it not to create
	  * one.
	  */
	 protected final AmSipCall getCallByCID(int pCID) {
		 int index = size();
		 AmSipCall vRetour = null;
		 while (--index != -1 && (vRetour = get(index)).getSessionByDID(-1, -1, pCID, false, "") == null);
		 return (index != -1) ? vRetour : null;
	 }

	 public final int getCurrentActiveCallId() { AmSipCall c = getActiveCall(); return c != null? c.getCallId() : 0;}

	 public final int getInRingingCallId() { AmSipCall c = getInRingingCall(); return c != null? c.getCallId() : 0;}

	 public final AmsipTask getAmSipTask() {return SoftphoneEngine.fAmSipTask; }

	 /**
	  * Newest call that is neither on hold nor waiting for an answer, or null.
	  */
	 protected final AmSipCall getActiveCall() {
		 int index = size();
		 AmSipCall vRetour = null;
		 while (--index != -1 && ((vRetour = get(index)).getHold() || (vRetour = get(index)).getWaitAnswer()));
		 vRetour = (index != -1) ? vRetour : null;
		 return vRetour;
	 }

	 /**
	  * Newest call on hold, or null.
	  */
	 protected final AmSipCall getHeldCall() {
		 int index = size();
		 AmSipCall vRetour = null;
		 while (--index != -1 && !(vRetour = get(index)).getHold());
		 vRetour = (index != -1) ? vRetour : null;
		 return vRetour;
	 }
 
	 /**
	  * Newest call waiting for an answer, or null.
	  */
	 protected final AmSipCall getInRingingCall() {
		 int index = size();
		 AmSipCall vRetour = null;
		 while (--index != -1 && !(vRetour = get(index)).getWaitAnswer());
		 vRetour = (index != -1) ? vRetour : null;
		 return vRetour;
	 }

	 /**
	  * Counts valid sessions, not calls, so a call with two valid sessions counts twice.
	  */
	 public final int getNbValidCall() {
		 int nbCall = 0;
		 for (AmSipCall pCall:this) 
			for (final AmSipCall.AmSipSession vSub : pCall.getSessionsRAW())
				if (vSub.isValid())
					nbCall++;
	 	return nbCall;
	 }

	 /**
	  * Counts valid sessions that are active, held or muted; ringing and created ones are left
	  * out.
	  */
	 public final int getNbActiveCalls() {
		 int nbCall = 0;
		 for (AmSipCall pCall:this) 
			for (final AmSipCall.AmSipSession vSub : pCall.getSessionsRAW())
				if (vSub != null && vSub.isValid() && (vSub.getSessionEvent() == sSessionEvent.eSession_Active || vSub.getSessionEvent() == sSessionEvent.eSession_Held || vSub.getSessionEvent() == sSessionEvent.eSession_Mute))
					nbCall++;
	 	return nbCall;
	 }

	 //is a call in the queue
	 public final boolean hasActiveCall() {
		 // True when any session of any call is in any state other than eSession_Destroy, ringing
		 // included; false when there are no calls.
		 boolean vHasActive = false;
		 for (AmSipCall pCall:this) 
			for (final AmSipCall.AmSipSession vSub : pCall.getSessionsRAW())
				vHasActive |= vSub.getSessionEvent() != sSessionEvent.eSession_Destroy;
	 	return vHasActive;
	 }

	 public final boolean hasCallInCom() {
		 // Like hasActiveCall but also skips ringing and just-created sessions, so only sessions
		 // past set-up count.
		 boolean vHasActive = false;
		 for (AmSipCall pCall:this) 
			for (final AmSipCall.AmSipSession vSub : pCall.getSessionsRAW())
				vHasActive |= (vSub.getSessionEvent() != sSessionEvent.eSession_Destroy && vSub.getSessionEvent() != sSessionEvent.eSession_Ringing && vSub.getSessionEvent() != sSessionEvent.eSession_Create);
	 	return vHasActive;
	 }
	 public final boolean canReceiveCall() { return fCanReceiveCall;}
	 /**
	  * Registered, or not registered but holding parameters, so placeCall can connect as it calls.
	  */
	 public final boolean canMakeAction() { return fRegisterID > 0 || (!fCanReceiveCall && getHasCnxParam());}

	 public final boolean startCnx(boolean pUserWant)
	 {
		return startCnxReal(pUserWant);
	 }

	 /**
	  * pUserWant clears the user's wish, so startCnx(false) will not reconnect. pForceStop frees
	  * the calls instead of dropping them.
	  */
	 public final void stopCnx(boolean pUserWant, boolean pForceStop)
	 {
		boolean vDoStop = false; //by default
		fWantStop = false;

		if (pUserWant)
			fUserWantConnected = false;
		if (pForceStop) {
            while (size() != 0)
        		get(0).Free();
		}
		else
			for (final AmSipCall pCall: this)
				pCall.drop();
		// Unregisters unless this is a forced stop the user did not ask for. When amregisterstop
		// returns non-zero, the id goes to 0 and the terminal stops; when it returns 0, the status
		// changes only if the next test holds.
		if (fRegisterID > 0 && (pUserWant || !pForceStop) && SoftphoneEngine.fAmSipTask != null) {
			if (SoftphoneEngine.fAmSipTask.amregisterstop(fRegisterID) != 0) {
				fRegisterID = 0;
				vDoStop = true;
			}
		}
		else
			vDoStop = true;

		if (vDoStop || !fCanReceiveCall || pForceStop || fIsStop)
				setConnexionStatus(sCnxStatus.eStatus_Stop);
		fIsStop = true;
	 }

	 public final boolean getConnected() { return this.fConnexionStatus == sCnxStatus.eStatus_Run;}
	 public final sNoaNetError getConnexionError() { return fConnexionError;}

	 public final boolean isSecureSIPTLS() { //normally we're in SIPS:// = SIP with TLS
			return (getSecureMode() & eSecureMode_SIPTLS) != 0;	
	 }
	 public final boolean isSecureSRTP() { //normally we're in SRTP (not RTP) = Secure Data RTP
			return (getSecureMode() & eSecureMode_SRTP) != 0;	
	 }
	 public final boolean isSecureTLSSRTP() { //double forced SRTP and TLS
			return (getSecureMode() & (eSecureMode_SIPTLS | eSecureMode_SRTP)) == (eSecureMode_SIPTLS | eSecureMode_SRTP);	
	 }
	 /**
	  * TLS on port 5060 is kept out, leaving only the RTP mode: 0x0101 with port 5060 gives
	  * 0x0001.
	  */
	 public final int getSecureMode() {
			int vVal = fSecureMode;
	        if ((vVal & eSecureMode_SIPTLS) != 0 && fProxyPort == 5060) //no TLS on the plain SIP port : keep the RTP mode only
	                vVal = vVal & eSecureMode_RTPModeMask; 
			return vVal;	
	 }

	 /**
	  * With pReturnCodeToo, code 5 and text "x" give "5 x", and code 0 gives "" even when there is
	  * text. Otherwise it returns only the text.
	  */
	 public final String getLastErrorStr(boolean pReturnCodeToo) 
	 {
		String vRet = "";
		if (pReturnCodeToo) {
			if (fErrorCode != 0) {
				vRet = String.valueOf(fErrorCode);
				if (fErrorStr != null && fErrorStr.length() != 0)
					vRet += " " + fErrorStr;
			}
		}
		else
			vRet = (fErrorStr != null) ? fErrorStr : vRet;
		return vRet;
	 }
	 public final int getLastErrorCode() { return fErrorCode;}
	 public final boolean getInWaitingNetwork() { return fConnexionStatus != sCnxStatus.eStatus_Stop && fSoftphoneEngine.getInWaitingNetwork(); }
	 /**
	  * Returns the new call's id, or 0 when no call is started. A destination without ':' becomes
	  * "<sip:dest@server>".
	  */
	 public final int placeCall(String pParamString, boolean pStartWithVideo)
	 {
		int vRetour = 0;

		if (canMakeAction())
		{
		    // Here, and when the secure mode is refused, it returns 0 without a call.
		    if (!isRegistered() && fCanReceiveCall) { //registration expired : reconnect instead of calling
		        stopCnx(false, true);
		        startCnx(false);
		        return vRetour;
	        }
			AmSipCall pCall = null;
			String vDest = pParamString;
			if (pParamString != null && pParamString.indexOf(':') == -1)
				vDest = BuildDestAdd(pParamString);
			// Not registered: the status is set to eStatus_Start and the call goes straight out
			// through the proxy; if no call id results, the status returns to eStatus_Stop.
			if (fRegisterID <= 0) { //pas connecté => on reconnecte devant le client
				setConnexionStatus(sCnxStatus.eStatus_Start);
				if (fSoftphoneEngine.canThisSecureMode(getSecureMode())) {
					// The proxy becomes a loose route header, for example "<sip:h:5061;lr>".
					pCall = newAmSipCall(pStartWithVideo
							? SoftphoneEngine.fAmSipTask.amsessionstartwithvideo(getIdentity(), vDest, "sip:" + getServer(), "<" + getProxyFullAdd() + ";lr>")
							: SoftphoneEngine.fAmSipTask.amsessionstart(getIdentity(), vDest, "sip:" + getServer(), "<" + getProxyFullAdd() + ";lr>"),
							0, 0, true, true, pParamString, "", pStartWithVideo);
					vRetour = (pCall != null && pCall.getSessions() != null) ? pCall.getCallId() : 0;
				}
				else
					setConnexionError(sNoaNetError.eError_Internal, 0, "Secure NetWork cannot mix with no Secure");
				if (vRetour == 0)
					setConnexionStatus(sCnxStatus.eStatus_Stop);
			}
			else {
				pCall = newAmSipCall(pStartWithVideo
						? SoftphoneEngine.fAmSipTask.amsessionstartwithvideo(getIdentity(), vDest, "sip:" + getServer(), "<" + getProxyFullAdd() + ";lr>")
						: SoftphoneEngine.fAmSipTask.amsessionstart(getIdentity(), vDest, "sip:" + getServer(), "<" + getProxyFullAdd() + ";lr>"),
						0, 0, true, true, pParamString, "", pStartWithVideo);
				vRetour = (pCall != null && pCall.getSessions() != null) ? pCall.getCallId() : 0;
			}
		}
		return vRetour;
	 }
	 /**
	  * pCallIDAsk -1 means the active call, and nothing is done when there is none. The new call
	  * is built without being added to the terminal and is set to merge with pCallIDAsk.
	  */
	 public final boolean addCall(String pSrvParamString, int pCallIDAsk)
	 {
		boolean vRetour = false;

		if (canMakeAction()) {
			if (pCallIDAsk == -1) {
				AmSipCall pCall = getActiveCall();
				pCallIDAsk = pCall != null ? pCall.getCallId() : 0;
			}
			if (pCallIDAsk != 0) {
			    newAmSipCall(SoftphoneEngine.fAmSipTask.amsessionstart(getIdentity(), BuildDestAdd(pSrvParamString), "sip:" + getServer(), "<" + getProxyFullAdd() + ";lr>"), 0, 0, true, false, pSrvParamString, "", false).NeedMergeWith(pCallIDAsk);
				vRetour = true;
			}
		}
		return vRetour;
	 }
	 /**
	  * -1 answers every call waiting for an answer.
	  */
	 public final void answer(int pCallID, boolean pWithVideo) {
		if (pCallID != -1) {
			AmSipCall call = findCallByCallID(pCallID);
			if (call != null)
				call.answer(pWithVideo);
		}
		else
			for (final AmSipCall call : this)
				if (call.getWaitAnswer())
					call.answer(pWithVideo);
	 }
	 /**
	  * -1 drops every call.
	  */
	 public final void dropCall(int pCallID){
		if (pCallID != -1) {
			AmSipCall call = findCallByCallID(pCallID);
			if (call != null)
				call.drop();
		}
		else
			for (final AmSipCall call : this)
				call.drop();
	 }
	 public final void muteCall(int pCallID, boolean pMute){
		if (pCallID == -1)
			for (final AmSipCall call : this)
				call.mute(pMute);		
		else {
			AmSipCall call = findCallByCallID(pCallID);
			if (call != null)
				call.mute(pMute);
		}
	 }

	 /**
	  * -1 applies the hold to every call.
	  */
	 public final void holdCall(int pCallID, boolean pHold) {
		if (pCallID == -1)
			for (int index = 0; index < size(); index++)
				get(index).hold(pHold);		
		else {
            AmSipCall call = findCallByCallID(pCallID);
			if (call != null)
				call.hold(pHold);
		}
	 }
	 public final void startVideo(int pCallID) {
		AmSipCall call = findCallByCallID(pCallID);
		if (call != null)
			call.startVideo();
	 }
	 public final void stopVideo(int pCallID) {
		if (pCallID == -1)
			for (int index = 0; index < size(); index++)
				get(index).stopVideo();		
		else {
			AmSipCall call = findCallByCallID(pCallID);
			if (call != null)
				call.stopVideo();
		}
	 }
	 /**
	  * Stores the terminal-wide flag and applies it to every current call.
	  */
	 public final void setMute(boolean pNewVal) {
		 fMuted = pNewVal;
		 for (int index = 0; index < size(); index++)
			get(index).mute(fMuted);
	}
	 public final boolean getMute() {return fMuted;};
	 public final void sendDTMF(int pCallID, String pDTMFs, boolean pInBand) {
		AmSipCall call = findCallByCallID(pCallID);
		if (call != null)
			call.sendDTMFs(pDTMFs, pInBand);
	 }
	 /**
	  * A non-positive pNewID merges into the active call. The old call is freed after the merge,
	  * and only when the target exists.
	  */
	 public final void mergeCall(int pOldID, int pNewID) {
		AmSipCall call = findCallByCallID(pOldID);
		if (call != null) {
			AmSipCall newCall = (pNewID > 0) ? findCallByCallID(pNewID) : getActiveCall();
			if (newCall != null) {
				call.mergeWithCall(newCall.getCallId());
				call.Free();
			}
		}
	 }
	 /**
	  * Works on the first session of the call: it is made inactive before the SIP REFER to the new
	  * address.
	  */
	 public final void redirectCall(int pOldId, String pNewDest) { //blind transfer
		 if (pNewDest == null || pNewDest.length() == 0)
			 return;
		   AmSipCall call = findCallByCallID(pOldId);
			if (call != null)  {
				SoftphoneEngine.fAmSipTask.amsessioninactive(call.getSessions()[0].getDID());		
				SoftphoneEngine.fAmSipTask.amsessionrefer(call.getSessions()[0].getDID(), BuildDestAdd(pNewDest), getIdentity());	
			}
	 }
	 /**
	  * The target is looked up by id and may be null when no call has pNewID.
	  */
	 public final void transfertCall(int pOldId, int pNewID) {
		AmSipCall call = findCallByCallID(pOldId);
		if (call != null) {
	        call.transfertCallTo(findCallByCallID(pNewID));
		}
	 }
}
