/*
 * Follows Call events from the EventBus. An event updates the slot whose call id matches, or fills
 * call2 when the id is new; when call1 ends, call2 moves up into its slot. initialize registers
 * the singleton so events arrive, and destroy unregisters it and clears both slots.
 */
package com.galvevik.vera.core.domain.calls;

import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps the state of the current calls. 
 * 
 * This class keeps a maximum of 2 calls in memory. Terminated calls are removed, and the state is
 * posted as a sticky event on every change.
 * 
 * */
public class CallState {

	private static final CallState instance = new CallState();
	private Call call1 = null;
	private Call call2 = null;

	private CallState(){

	}
	public static CallState  initialize(){
		if(!EventBus.getDefault().isRegistered(instance)){
			EventBus.getDefault().register(instance);
		}
		return instance;
	}
	public static void destroy(){
		if(instance!=null){
			EventBus.getDefault().unregister(instance);
			instance.reset();
		}
	}

	/**
	 * As a sticky subscriber, it receives the last posted Call as soon as it registers. Example:
	 * call A is in call1 and new call B arrives, so B goes to call2; when A ends, call1 is cleared
	 * and B moves up to call1.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Call call){
		Logger.d("RCV call "+call);

		boolean isNewCallCreated  = false;

		// 3: call terminated
		if(call1 == null && call2 == null){
			// A terminated call arriving while no calls are tracked is ignored, and no state is
			// posted.
			if(call.getCallState() != 3){
				call1 = call;
				EventBus.getDefault().postSticky(CallState.this);
			}
			return ;
		}

		if(call1 != null && call.getCallId().equals(call1.getCallId())){
			call1 = call;
			// The flag goes true when the id matches a tracked slot, meaning this is an update;
			// false means the call is new.
			isNewCallCreated = true;
		}
		else if(call2 != null && call.getCallId().equals(call2.getCallId())){
			call2 = call;
			isNewCallCreated = true;
		}

		if(call1 != null && call1.getCallState() == 3){
			call1 = null;
		}
		if(call2 != null && call2.getCallState() == 3){
			call2 = null;
		}

		if(call1 == null && call2 != null){
			call1 = call2;
			call2 = null;
		}
		// An unknown id becomes call2 and replaces any call already there, which keeps the
		// two-call limit.
		if(!isNewCallCreated && call.getCallState() != 3){
			call2 = call;
		}
		EventBus.getDefault().postSticky(CallState.this);
	}

	private synchronized void revert(){
		Call t = call1;
		call1 = call2;
		call2 = t ;	
	}

	public List<Call> getCalls(){
		List<Call> calls = new ArrayList<>();
		if(call1 != null){
			calls.add(call1);
		}
		if(call2 != null){
			calls.add(call2);
		}
		return calls; 
	}

	public void reset(){
		call1 = null;
		call2 = null;
		EventBus.getDefault().postSticky(CallState.this);
	}
	public Call getCall(String callId) {
		if(callId == null){
			return null;
		}
		for(Call iterated : getCalls()){
			if(iterated == null){
				continue;
			}
			// A call matches on either its call id or its getIstraLinkCallID value.
			if(callId.equals(iterated.getCallId()) || callId.equals(iterated.getIstraLinkCallID())){
				return iterated;
			}
		}
		return null;
	}

	@Override
	public String toString(){
		return "CallState : size "+getCalls().size()+" Call1: "+call1 +" Call2: " +call2;
	}

}
