package com.galvevik.vera.softphone.amsip;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import com.beldanix.amsip.AmsipTask;
import java.util.HashMap;
import java.util.Map;

/**
 * Facade over the linked list of SoftphoneTerminal objects. Passing -1 as a call id to answer,
 * drop, mute, hold or stopVideo applies the operation to every terminal in the list.
 */
@SuppressLint("CheckResult")
public class SoftphoneEngine implements  SoftphoneTerminal.ISoftphoneCallListener
{

	private static final String LOG_TAG = "Audio";
	/**
	 * Static, so every engine instance shares one task. It is null-checked before each
	 * processNow() call.
	 */
	protected static AmsipTask fAmSipTask = null;
	private SoftphoneTerminal fTerminalLst=null;
	
	private long fWaitingNetwork;
    private boolean fInRing;
    private boolean fBluetoothCanRoute = true;
    private boolean fBluetoothIsPlantronics;
    private boolean fBluetoothDeviceIsConnected = false;
    private String fBluetoothDeviceConnectedName;
    private boolean fBluetoochConnectionChanged = false;
    private boolean fBluetoothScoOn = false;
    private boolean fBluetoothNeedAnswer = false;
    private boolean fBluetoothNeedDrop = false;
    private boolean fEnableBluetoothButton = true;
    private HandlerThread fVideoBackgroundThread;
    private Handler fVideoBackgroundHandler;
    private ISoftphoneSystemListener fSoftphoneSystemListener;

    /**
     * Acts only on a real change. With an active call, reapplies volume control so the new routing
     * choice takes effect during the call.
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

    public final boolean isInBluetooth()
    {
    	return fBluetoothScoOn;
    }

	/**
	 * Returns 0 when no terminal has this id.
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
	 * Returns 0 when video is disabled or the terminal is missing. No audio-only call is placed
	 * instead.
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
		// -1 means the current call. A resulting id of 0 means there is no call to add to.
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
     * Returns true only when one specific call was found and dropped. The -1 broadcast returns
     * false even though every terminal was asked to drop.
     */
    public final boolean dropCall(int callid)
    {
		if (getInWaitingNetwork() == true) {
			// While waiting for the network, the deadline can only move earlier, never later.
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

	public final void isolateSession(int sessionid)
	{
		AmSipCall.AmSipSession session = findSessionByID(sessionid);
		if (session != null) {
			AmSipCall call = session.getAmSipCall();
			call.isolateSession(sessionid);
		}
	}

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

    public final void sendDTMF(int callid,String dtmf,boolean inband)
    {
    	AmSipCall call = findCallByID(callid);
    	if (call != null)
    		call.sendDTMFs(dtmf,inband);
    }

    public final void mergeCall(int callid,int withcall)
    {
    	AmSipCall call = getCallByID(callid);
    	if (call != null) {
        	AmSipCall callset=null;
        	// A withcall id of zero or below merges with the owning terminal's active call.
        	if (withcall <= 0) {
        		SoftphoneTerminal parent = call.getTerminalOwner();
        		callset = parent.getActiveCall();
        	} else
        		callset = getCallByID(withcall);
        	if (callset != null) {
        		call.mergeWithCall(callset.getCallId());
        		// Free() is called only after a merge partner was found. Without a partner, this
        		// call is left untouched.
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
	 * start() must come before getLooper(), since the looper does not exist until the thread runs.
	 */
	private void startVideoBackgroundThread() {
	    fVideoBackgroundThread = new HandlerThread("CameraBackground");
	    fVideoBackgroundThread.start();
	    fVideoBackgroundHandler = new Handler( fVideoBackgroundThread.getLooper() );
	}

	/**
	 * quitSafely() lets already queued video work finish. join() then waits for the thread to end.
	 */
	private void stopVideoBackgroundThread() {
		if ( fVideoBackgroundThread == null )
			return;
	    fVideoBackgroundThread.quitSafely();
	    try {
	        fVideoBackgroundThread.join();
	        // The fields are cleared only after join() succeeds. If interrupted, they still point
	        // at the quitting thread, and getVideoThreadHandler will not recreate it.
	        fVideoBackgroundThread = null;
	        fVideoBackgroundHandler = null;
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Returns null when no thread is running and autocreate is false.
	 */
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
		// Example: 5 becomes -5. An unknown negative code flips positive, so -2 gives 2, the same
		// as the known code 2.
		default:
			res = - dir;
			break;
	
	}
	return res;
}

	/**
	 * Receives adapter, headset, ACL and SCO broadcasts. Every branch that does not return early
	 * ends by running the amsip task at once.
	 */
	@SuppressLint("NewApi")
	private class SoftphoneEngineBluetoothReceiver extends BroadcastReceiver
    {
        /**
         * Acts only when the button is enabled and a device is connected. The listener hears the
         * click even when the engine does not handle the button itself.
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
                		// A ringing call is looked for only when the call-waiting beep is enabled.
                		// Otherwise the search for an active call always runs.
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
                		// No active call means the click answers. Volume control is turned off
                		// then on to reapply routing, and hasactivecall is forced false so the
                		// drop branch below is skipped.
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
                    // A click during a call requests a drop only when the speaker is off and
                    // Bluetooth routing is allowed.
                    if (hasactivecall && !getSpeakerEnabled() && SoftphoneEngine.this.getCanRouteToBluetooth() )
                    {
                    	// With more than one valid call, routing is reapplied before the drop
                    	// request.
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
	 * Only "+XEVENT" commands (case ignored) produce a message. Any other command returns null.
	 */
	@SuppressLint("DefaultLocale")
	private PlantronicsXEventMessage generateMessageFromEvent(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		String command = bundle.getString(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
		if (command != null && command.equalsIgnoreCase("+XEVENT")) {
			Object[] args = (Object[]) bundle.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
			String eventType="";
			// A missing or non-string first argument leaves eventType as the empty string, which
			// matches no event below.
			try{
				 eventType = (String)args[0];
			}catch (Exception e){ }
			PlantronicsXEventMessage message = new PlantronicsXEventMessage(eventType);
			Log.d(LOG_TAG, "Event from Plantronics headset = " + eventType);
			if(PlantronicsXEventMessage.AUDIO_EVENT.equals(eventType))
			{
				// Marks the headset as Plantronics. This changes how an audio disconnect is
				// handled in onReceive.
				fBluetoothIsPlantronics = true;
			}
			else if(PlantronicsXEventMessage.BUTTON_EVENT.equals(eventType))
			{
				Integer button = (Integer)args[1];
				Integer event = (Integer)args[2];          
				// Only button 2 acts as the call button.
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
			// Broadcasts on API levels below 11 are ignored.
			if  (Build.VERSION.SDK_INT<11) return;
			
	        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals( intent.getAction()) )
	        {
	        	// 10 to 13 are the adapter OFF, TURNING_ON, ON and TURNING_OFF states, as the logs
	        	// show. The default 0 matches no case.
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
	        	// Returns early, so adapter state changes do not trigger processNow().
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

	                // For non-Plantronics headsets, losing headset audio counts as a button click.
	                // Plantronics headsets report their button through vendor events instead.
	                case 10:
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

	        // ACL events only record the connection state and name. The button handler requires
	        // that state to be connected.
	        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals( intent.getAction()) )
	        {
	            BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
	            Log.i(LOG_TAG, "Bluetooth: BluetoothDevice.ACTION_ACL_CONNECTED (" + device + ") connected!");
	            SoftphoneEngine.this.fBluetoothDeviceIsConnected = true;
	            SoftphoneEngine.this.fBluetoothDeviceConnectedName = device.getName();
	            SoftphoneEngine.this.fBluetoochConnectionChanged = true;
	        }
	        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals( intent.getAction()) )
	        {
	            BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
	            Log.i(LOG_TAG, "Bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + device + ") disconnected!");
	            SoftphoneEngine.this.fBluetoothIsPlantronics = false;
	            SoftphoneEngine.this.fBluetoothDeviceIsConnected = false;
	            // Cleared to the empty string, not null.
	            SoftphoneEngine.this.fBluetoothDeviceConnectedName = "";
	            SoftphoneEngine.this.fBluetoochConnectionChanged = true;
	        }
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
	                // SCO disconnected: routing stops only when no answer or drop request is
	                // pending.
	                case 0:
	                    if (SoftphoneEngine.this.fBluetoothNeedDrop == false && SoftphoneEngine.this.fBluetoothNeedAnswer == false)
		                	stopRoutingAudioToBluetooth();
	                    break;

	                case 1:
	                	// This receiver only ever sets the SCO flag to true. It is never cleared
	                	// here.
	                	SoftphoneEngine.this.fBluetoothScoOn = true;
	                    break;

	                // An SCO error stops routing whatever requests are pending.
	                case -1:
	                	stopRoutingAudioToBluetooth();
	                    break;
	            }
	        }

	        if (SoftphoneEngine.fAmSipTask != null)
	            SoftphoneEngine.fAmSipTask.processNow();

			
		}
    }

	/**
	 * Non-static inner class, so each message keeps a reference to its engine. getProperties()
	 * returns the live map, not a copy.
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

	private enum sGSMCommStatus {
    	  eGSMUnkown,
    	  eGSMIdle,
    	  eGSMRinging,
    	  eGSMBlabla
	}

    public interface ISoftphoneSystemListener
    {
        void DoOnHardwareEvent( SoftphoneTerminal.sSystemProperties event);
    }

	private final void _tonePlayBeginTalk()
	{

		return;
	}
}
