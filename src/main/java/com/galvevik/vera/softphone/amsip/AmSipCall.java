/*
 * Models a softphone call as a group of SIP sessions, a conference when there is more than one,
 * all driven through the amsip task. An AmSipCall registers itself with its SoftphoneTerminal when
 * built, puts other calls on hold when asked, and passes call-level commands (answer, hold, mute,
 * DTMF, video, transfer, merge) on to each of its AmSipSession objects. Each session keeps its own
 * dialog ids, hold, mute and video state and a stored session event, and reports changes to the
 * terminal through sendEvent together with its owning call. Sessions move between calls through
 * addSession and removeSession. A call that loses its last session frees itself, sending a Destroy
 * event and leaving the terminal.
 */
package com.galvevik.vera.softphone.amsip;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.beldanix.amsip.AmsipRtpStats;
import com.beldanix.amsip.AmsipTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A call owns a list of sessions and keeps the call-wide hold and mute flags that are applied
 * again to any session added later. Its identity as seen from outside comes from getCallId, not
 * from the internal id directly.
 */
public class AmSipCall {

    //list of sessions related to this call
    private final List<AmSipSession> fSessionLst;
    /**
     * Taken from the terminal's generator in the constructor and never changed. hold(false)
     * compares other calls' fNeedMergeWith against this value.
     */
    private final int fInternalCallId;
    private int fOverrideCallID; //when we have to destroy ourself, we pass our cid, so one of our session will take our place
    /**
     * Id of the call this one should merge into once a session becomes Active. The value 0 means
     * no merge is pending, and setSessionEvent sets it back to 0 after merging.
     */
    private int fNeedMergeWith;

    private final boolean fIsOutgoingCall;
    private boolean fHolded;
    private boolean fMuted;
    private final static long sDelayWaitSwitchToGSM = 20 * 1000;//20S
    /**
     * Absolute deadline in wall-clock milliseconds, or 0 when not waiting. getWaitingSwitchToGSM
     * clears it lazily on the first read after it has passed.
     */
    private long fWaitingSwitchToGSMTimeOut;

    private final SoftphoneTerminal fSoftphoneTerminal;
    /**
     * Once set, getCallId returns 0 for this call. It is set by a session whose REFER target could
     * not be started as a new session.
     */
    private boolean fIsObsolete = false;
    /**
     * Set by drop so that owners can tell a user-requested teardown apart from other frees. It is
     * never set back to false.
     */
    private boolean fInDrop = false;
    /**
     * Keeps the Destroy event and the removal from the terminal to a single run, even if _Free is
     * entered again while the last sessions are being removed.
     */
    private boolean fInFree = false;

    /**
     * The call adds itself to the terminal before any session is created, because building a
     * session calls addSession, which needs the terminal's task. When all of did, tid and
     * overrideCallID are 0, no session is created and the call stays empty until a session is
     * added; unmergeSession relies on this.
     */
    public AmSipCall(SoftphoneTerminal softphoneTerminal, int overrideCallID, int did, int tid, boolean isOutgoing, boolean holdOther, String peerName, String callLineID, boolean hasVideo) {
        fSessionLst = new ArrayList<AmSipSession>();
        fSoftphoneTerminal = softphoneTerminal;
        //reset timeout delay to switch to gsm
        fWaitingSwitchToGSMTimeOut = 0;

        // The internal id is generated before anything else touches the terminal, so the Create
        // event sent below already carries a valid id.
        fInternalCallId = fSoftphoneTerminal.GenerateCallId();

        fNeedMergeWith = 0;

        // A new call that replaces no existing call (overrideCallID 0), or one built with
        // holdOther, holds every call already in the terminal. This happens before this call is
        // added, so it never holds itself.
        if (overrideCallID == 0 || holdOther) {
            for (int i = 0; i < fSoftphoneTerminal.size(); i++) {
                if (fSoftphoneTerminal.get(i) != null) {
                    fSoftphoneTerminal.get(i).hold(true); //put all others calls in hold
                }
            }
        }
        // After this the terminal contains the call, and _Free uses that membership to tell
        // whether the call is still alive.
        fSoftphoneTerminal.add(this); //prevent to be destroyed
        fIsOutgoingCall = isOutgoing;
        fSoftphoneTerminal.sendEvent(this, null, sSessionEvent.eSession_Create);
        //if DID is null, this is not a valid call
        if (tid > 0 || did > 0 || overrideCallID > 0) {
            // The override id is passed on as the session's CID, so a call built to take over
            // another call's id starts with a session bound to that CID.
            AmSipSession initSession = new AmSipSession(this, did, tid, overrideCallID, callLineID);
            if (peerName != null && peerName.length() != 0) {
                initSession.setPeerNameRaw(peerName);
            }
            if (isOutgoing) {
                if (hasVideo) {
                    initSession.fVideoWantedByInvite = true;
                    // With force set and fVideoWantedByInvite true, startVideoHard only sets
                    // fInVideo and sends no event and no reject or add-video request. The VideoRun
                    // event is sent later, once Initiated has been recorded.
                    initSession.startVideoHard(false, true);//just set video state
                }

                initSession.setSessionEvent(sSessionEvent.eSession_Initiated);
                if (hasVideo) {
                    // fSessionVideoEvent still starts as VideoStop, so this switch to VideoRun
                    // counts as a change, and the event is sent after the Initiated event.
                    initSession.setVideoEvent(sSessionEvent.eSession_VideoRun, false);//restart video (call may have been stopped at creation session)
                }

            }
        } else if (overrideCallID < 0) {
            // A negative override id with no dialog ids frees the call at once. With no sessions,
            // _Free sends Destroy and removes the call from the terminal.
            _Free(true);
        }
    }

    /**
     * With need_sendevent, each session is freed at once. Freeing the last session makes
     * removeSession call Free on this call again, which then takes the empty-list branch and
     * removes the call. Without it (the drop path), sessions only send their stop request and stay
     * in the list until they are freed later.
     */
    private void _Free(boolean need_sendevent) {
        // A call no longer in the terminal has already been freed, so entering again through
        // removeSession or a second Free does nothing.
        if (!fSoftphoneTerminal.contains(this)) {
            return;
        }

        if (fSessionLst.size() != 0) {
            // Destroy all sessions
            if (need_sendevent) {
                // The loop reads the list size again each time because each session's Free removes
                // that session from this list. A for-each loop here would fail when the list
                // changes under it.
                while (fSessionLst.size() != 0) {
                    fSessionLst.get(0).Free();
                }
            } else {
                // drop leaves sessions in the list, so a for-each is safe here. Each session stops
                // on its own unless the terminal is waiting for the network.
                for (AmSipSession s : fSessionLst) {
                    s.drop();
                }
            }
        } else {
            if (!fInFree) {
                fInFree = true;
                fSoftphoneTerminal.sendEvent(this, null, sSessionEvent.eSession_Destroy);
                fSoftphoneTerminal.removeAmSipCall(this);//removed from session, we can destroy
            }
        }
    }

    /**
     * Decodes form-style URL escapes. '+' becomes a space and %XY becomes the character with hex
     * code XY; for example "a%20b+c" gives "a b c". Every '%' must be followed by two hex digits,
     * otherwise substring or parseInt throws.
     */
    private String URLToString(String text) {
        StringBuilder data = new StringBuilder();

        if (text.length() > 0) {
            int i = 0;

            while (i < text.length()) {
                if (text.charAt((i)) == '%') {
                    String tmp = text.substring(i + 1, i + 3);

                    int code = Integer.parseInt(tmp, 16);
                    data.append((char) code);
                    i += 3;
                } else {
                    if (text.charAt(i) == '+') {
                        data.append(' ');
                    } else {
                        data.append(text.charAt(i));
                    }
                    i++;
                }
            }

        }
        return data.toString();
    }

    /**
     * Makes getCallId report 0 from now on. There is no way to clear this flag.
     */
    private void setAsObsolete() {
        fIsObsolete = true;
    }

    /**
     * Makes this call take over the owner's public id, and copies from the owner's first session
     * the active start time, so the shown duration goes on, and the owner's mute and hold state.
     * Nothing but the id is copied when either call has no sessions.
     */
    protected void setOverrideCall(AmSipCall owner) {
        fOverrideCallID = owner.getCallId();
        if (getSessionsRAW().size() != 0) {
            if (owner.getSessionsRAW() != null && owner.getSessionsRAW().size() != 0) {
                getSessionsRAW().get(0).fTimeActiveStart = owner.getSessionsRAW().get(0).fTimeActiveStart;
                if (owner.getMute()) {
                    mute(true);
                }
                if (owner.getHold()) {
                    hold(true);
                }
            }
        }
    }

    protected int getInternalCallID() {
        return fInternalCallId;
    }

    /**
     * Frees every session at once, sending the Destroy events, and then removes the call from the
     * terminal.
     */
    public final void Free() {
        _Free(true);
    }

    public SoftphoneTerminal getTerminalOwner() {
        return fSoftphoneTerminal;
    }

    /**
     * Looks up a session first by TID, then by CID, then by DID, each time scanning the list from
     * last to first. A TID match also stores the given did on that session. When nothing matches
     * and create is true, a new session is built, and its constructor adds it to this call.
     */
    public AmSipSession getSessionByDID(int did, int tid, int cid, boolean create, String CallLineID) {
        AmSipSession session = null;
        int index;
        //search session by tid
        if (tid != 0) {
            if (fSessionLst != null) {
                // The loop form visits indexes size-1 down to 0 and stops with index -1 when
                // nothing matched. With an empty list it ends at once with -1.
                for (index = fSessionLst.size(); --index != -1; ) {
                    session = fSessionLst.get(index);
                    if (session.getTID() == tid) {
                        break;
                    }
                }
                // index -1 means that the last element checked did not match, so session must be
                // set back to null rather than keep that non-matching element.
                if (index != -1) {
                    session.setDID(did);
                } else {
                    session = null;
                }
            }
        }

        if (session == null && cid != 0) {
            if (fSessionLst != null) {
                for (index = fSessionLst.size(); --index != -1; ) {
                    session = fSessionLst.get(index);
                    if (session.getCID() == cid) {
                        break;
                    }
                }
                if (index == -1) {
                    session = null;
                }
            }
        }

        if (session == null) {
            if (fSessionLst != null) {
                for (index = fSessionLst.size(); --index != -1; ) {
                    session = fSessionLst.get(index);
                    if (session.getDID() == did) {
                        break;
                    }
                }
                if (index == -1) {
                    session = null;
                }
            }
        }
        // The new session is bound to this call by its constructor, through addSession, so the
        // caller does not add it again.
        if (session == null && create == true) {
            session = new AmSipSession(this, did, tid, cid, CallLineID);
        }
        return session;
    }

    /**
     * Returns a snapshot array, so callers can loop over it while sessions are moved or removed
     * from the live list.
     */
    public AmSipSession[] getSessions() {
        return fSessionLst.toArray(new AmSipSession[fSessionLst.size()]);
    }

    /**
     * Returns the live list. Changing it skips the owner bookkeeping done by addSession and
     * removeSession.
     */
    public final List<AmSipSession> getSessionsRAW() {
        return fSessionLst;
    }

    /**
     * Does nothing when the session already belongs to this call. Otherwise the session is first
     * taken out of its previous call, which frees that call if the session was its last one, and
     * then bound to this call and this terminal's task.
     */
    protected void addSession(AmSipSession session) {
        if (session.fAmSipCall != this) {
            boolean need_status_event = false;
            if (session.fAmSipCall != null) {
                session.fAmSipCall.removeSession(session);
                need_status_event = true;
            }

            session.fAmSipCall = this;
            session.fAmSipTask = fSoftphoneTerminal.getAmSipTask();
            fSessionLst.add(session);
            if (need_status_event) {//if need status event, try automerge
                // The AddToConference event is sent while fAmSipCall already points to this call,
                // so listeners see the session under its new owner.
                session.setSessionEvent(sSessionEvent.eSession_AddToConference);//tel prev owner that data changed
                session.setSessionEvent(session.fSessionEvent);
            } else {
                session.setSessionEvent(sSessionEvent.eSession_Create);
            }

            //reapply the status of Mute/Hold
            session.mute(fMuted);
            session.hold(fHolded);

        }

    }

    /**
     * Works on the session's current owner rather than on this, so it is correct even when called
     * on a different call object. When the owner's list becomes empty, that owner is freed. The
     * session is returned so that it can be passed straight to addSession.
     */
    protected AmSipSession removeSession(AmSipSession session) {
        // A session already being destroyed does not announce that it left the conference; the
        // Destroy event covers it.
        if (session.fInDestroy == 0) {
            session.setSessionEvent(sSessionEvent.eSession_RemoveFromConference);
        }
        session.fAmSipCall.fSessionLst.remove(session);

        if (session.fAmSipCall.fSessionLst.size() == 0) {
            session.fAmSipCall.Free();
        }

        return session;
    }

    /**
     * Stores the id of the call to merge with. The merge happens in setSessionEvent when one of
     * this call's sessions becomes Active.
     */
    public void NeedMergeWith(int destMergeCallID) {
        fNeedMergeWith = destMergeCallID;
    }

    /**
     * Arms a 20-second window from now, or clears it.
     */
    public void setWaitingSwitchToGSM(boolean set) {
        if (set) {
            fWaitingSwitchToGSMTimeOut = System.currentTimeMillis() + sDelayWaitSwitchToGSM;
        } else {
            fWaitingSwitchToGSMTimeOut = 0;
        }
    }

    /**
     * Reading the flag after the deadline clears it, so the window ends without any timer running.
     */
    public boolean getWaitingSwitchToGSM() {
        if (fWaitingSwitchToGSMTimeOut != 0) {
            if (System.currentTimeMillis() >= fWaitingSwitchToGSMTimeOut) {
                setWaitingSwitchToGSM(false);
            }
        }
        return fWaitingSwitchToGSMTimeOut != 0;
    }

    /**
     * Other calls are held first, and then each session answers. Only sessions still waiting for
     * an answer actually respond.
     */
    public void answer(boolean withVideo) {
        HoldOthers();
        for (int i = 0; i < fSessionLst.size(); i++) {
            fSessionLst.get(i).answer(withVideo);
        }
    }

    /**
     * Sessions send their stop requests but stay in the list until they are freed later.
     */
    public final void drop() {
        fInDrop = true;
        _Free(false);
    }

    public final boolean getInDrop() {
        return fInDrop;
    }

    public void sendDTMFs(String key, boolean sipInfoMode) {
        for (int i = 0; i < fSessionLst.size(); i++) {
            fSessionLst.get(i).sendDTMFs(key, sipInfoMode);
        }
    }

    /**
     * Stores the call-wide flag before passing it on, so sessions added later through addSession
     * pick up the same state.
     */
    public void mute(boolean muted) {
        fMuted = muted;
        for (AmSipSession s : fSessionLst) {
            s.mute(fMuted);
        }
    }

    /**
     * Taking a call off hold first holds every other call except the ones whose fNeedMergeWith
     * names this call. Calls waiting to merge into this one therefore keep running. Holding a call
     * affects only its own sessions.
     */
    public void hold(boolean hold) {
        AmSipCall CallByIsolate;
        if (hold == false) {
            //hold all but the calls that will be merged
            for (int i = 0; i < fSoftphoneTerminal.size(); i++) {
                CallByIsolate = fSoftphoneTerminal.get(i);
                if (CallByIsolate != this) {
                    if (CallByIsolate.fNeedMergeWith != fInternalCallId) {
                        // A held call that gets hold(true) again changes nothing, because a
                        // session sends a request only when its held state differs.
                        fSoftphoneTerminal.get(i).hold(true);
                    }
                }
            }
        }

        fHolded = hold;
        for (int i = 0; i < fSessionLst.size(); i++) {
            fSessionLst.get(i).hold(fHolded);
        }
    }

    /**
     * Holds every other call in the terminal. This call's own state does not change.
     */
    public void HoldOthers() {
        for (int i = 0; i < fSoftphoneTerminal.size(); i++) {
            if (fSoftphoneTerminal.get(i) != this)
                fSoftphoneTerminal.get(i).hold(true); //put all others calls in hold
        }
    }

    public boolean getHold() {
        return fHolded;
    }

    /**
     * True when at least one session still waits to be answered. The loop stops at the first such
     * session.
     */
    public boolean getWaitAnswer() {
        boolean result = false;
        for (int i = 0; !result && i < fSessionLst.size(); i++) {
            result = result || fSessionLst.get(i).getWaitAnswer();
        }
        return result;
    }

    public boolean getMute() {
        return fMuted;
    }

    public boolean isSecure() {
        return fSoftphoneTerminal.isSecureTLSSRTP();
    }

    public boolean isInCommingCall() {
        return !fIsOutgoingCall;
    }

    /**
     * A null destination means the terminal's active call. Every session of this call is then
     * transferred to the DID of the destination's first session. The actual REFER is sent later,
     * in doOnCallAnswered.
     */
    public void transfertCallTo(AmSipCall destCall) {
        AmSipSession[] destSessions;
        if (destCall == null)
            destCall = fSoftphoneTerminal.getActiveCall();
        if (destCall != null) {
            destSessions = destCall.getSessions();
            AmSipSession[] Sessions = getSessions();
            for (int i = 0; i < Sessions.length; i++) {
                Sessions[i].transfertTo(destSessions[0].getSessionID());
            }
        }
    }

    /**
     * Takes the target call off hold, which holds the others, and then moves each of this call's
     * sessions into it. Moving the last session frees this call. A snapshot array is used because
     * the list shrinks during the loop.
     */
    public void mergeWithCall(int callID) {
        AmSipCall CallToMerge;
        AmSipSession[] Sessions;
        CallToMerge = fSoftphoneTerminal.findCallByCallID(callID);
        if (CallToMerge != null) {
            CallToMerge.hold(false);
            Sessions = getSessions();
            for (int i = 0; i < Sessions.length; i++)
                Sessions[i].mergeWithCall(CallToMerge);
        }
    }

    /**
     * An obsolete call reports 0. Otherwise the override id, when one was set by setOverrideCall,
     * hides the internal id.
     */
    public int getCallId() {
        if (fIsObsolete) {
            return 0;
        } else {
            return (fOverrideCallID != 0) ? fOverrideCallID : fInternalCallId;
        }
    }

    /**
     * Joins the peer names of all sessions with commas, for example "Desk,100". An empty call
     * gives an empty string.
     */
    public String getPeersName() {
        String txt;
        txt = "";
        for (int i = 0; i < fSessionLst.size(); i++) {
            txt += fSessionLst.get(i).getPeerName() + ",";
        }
        if (txt.length() > 0)
            return txt.substring(0, txt.length() - 1);
        else
            return txt;
    }

    /**
     * Lookup by DID only, never creating a session.
     */
    protected final AmSipSession getSessionByDID(int did) {
        return getSessionByDID(did, 0, 0, false, "");
    }

    /**
     * Lookup by CID only. When no CID matches, the search falls through to the DID step with did
     * 0.
     */
    protected final AmSipSession getSessionByCID(int cid) {
        return getSessionByDID(0, 0, cid, false, "");
    }

    /**
     * The session-level methods below take the dialog id (DID) as the session id, the same value
     * returned by getSessionID.
     */
    public final void muteSession(int destSessionID, boolean mute) {
        AmSipSession session = getSessionByDID(destSessionID);
        if (session != null) {
            session.mute(mute);
        }
    }

    public final void dropSession(int destSessionID) {
        AmSipSession session = getSessionByDID(destSessionID);
        if (session != null) {
            session.drop();
        }
    }

    /**
     * Works only when the whole call is not held. It then holds every session except the chosen
     * one and takes that one off hold, so the user talks to a single conference member.
     */
    public final void isolateSession(int destSessionID) {
        AmSipSession sessionDstIso;
        if (!getHold()) {
            sessionDstIso = getSessionByDID(destSessionID);
            if (sessionDstIso != null) {
                for (AmSipSession session : fSessionLst) {
                    session.hold(session != sessionDstIso);
                }
            }
        }
    }

    public final void startVideo() {
        for (AmSipSession session : fSessionLst) {
            session.startVideo(false);
        }
    }

    public final void stopVideo() {
        for (AmSipSession session : fSessionLst) {
            session.stopVideo();
        }
    }

    public final void holdSession(int destSessionID, boolean hold) {
        AmSipSession session = getSessionByDID(destSessionID);
        if (session != null) {
            session.hold(hold);
        }
    }

    /**
     * Builds an empty call with holdOther set, which holds every existing call, including this
     * one, and then moves the session into it and takes it off hold. The session ends up alone and
     * active in its own call. If this call had no other sessions, it is freed.
     */
    public final void unmergeSession(int destSessionID) {
        AmSipCall new_owner;
        AmSipSession session = getSessionByDID(destSessionID);
        if (session != null) {
            new_owner = new AmSipCall(this.getTerminalOwner(), 0, 0, 0, false, true, "", "", false);
            new_owner.addSession(session);//add and auto remove from precedent call
            session.hold(false);
        }

    }

    //each sipsesstion represent a conference "room" but in SIP
    public class AmSipSession {
        //******************* QUALITY FLAG ****************************

        public static final int eQualityAudioMask = 0xFF;//Mask for Audio quality
        public static final int eQualityIsUnknown = 0;
        public static final int eQualityNoData = 1;
        public static final int eQualityIsPoor = 2;
        public static final int eQualityIsMedium = 3;
        public static final int eQualityIsGood = 4;

        /**
         * Set by checkQuality when there was enough data to judge the level.
         */
        public static final int eQualityIsValid = 0x10000000;//Quality is available for current session
        public static final int eQualityHasUpdload = 0x08000000;//upload quality is available
        public static final int eQualityHasDownload = 0x04000000;//download quality is available
        //********************************************************************

        private AmsipTask fAmSipTask;
        /**
         * Dialog id. Stays 0 until the stack assigns one; most operations need it to be greater
         * than 0.
         */
        private int fdid;
        private int ftid;
        private int fcid;
        /**
         * DID of the session to transfer to. It is stored by transfertTo and used, then cleared,
         * by doOnCallAnswered.
         */
        private int fTransfertWith;
        private String fReferRemoteURI;
        private String fReferRemoteTerminalDst;
        private String fPeerName;
        private String fServiceInfo;
        private boolean fHolded;
        /**
         * The hold state last asked for. It may differ from fHolded while a hold or unhold request
         * is in flight.
         */
        private boolean fWantedHold;
        private boolean fWaitAnswer;
        private boolean fMuted;
        /**
         * Tracks the pending hold request: 1 means a hold is in flight, -1 an unhold, and 0 means
         * none. While it is not 0, hold only records fWantedHold.
         */
        private int fWaitHold;
        /**
         * Counts the failures accepted by RequestFailure. Values run from 0 to 3.
         */
        private int fRequestFailureCpt;
        /**
         * Wall-clock time up to 2 seconds after the last local video stop. A server start request
         * before then is answered by stopping video again.
         */
        private long fLastStopVideoTick;
        /**
         * 0 while the session is alive; otherwise an elapsedRealtime deadline 3 seconds after the
         * stop request. needFree compares against it.
         */
        private long fInDestroy;
        private int fErrorCode;
        private String fErrorStr;
        /**
         * Wall-clock start of the active period, or 0 before the first Active, VideoStart or Held
         * event. It drives getDuration and hasDuration.
         */
        private long fTimeActiveStart;
        private sSessionEvent fSessionEventPrev = sSessionEvent.eSession_nil;
        private sSessionEvent fSessionEvent = sSessionEvent.eSession_nil;
        private sSessionEvent fSessionVideoEvent = sSessionEvent.eSession_VideoStop;

        private boolean fNeedRingBackTone = true;
        private String fDTMFToSend = "";
        private int fDTMFIdx;
        private boolean fDTMFSIPInfoMode;
        private String fCallLineID;
        private boolean fReadyToSpeech = false;
        private boolean fInVideo;
        /**
         * Set to VideoRun when a hold happens with video running and auto-restart on. The next
         * Active event restarts video and sets it back to VideoStop.
         */
        private sSessionEvent fVideoStateBeforeHold = sSessionEvent.eSession_VideoStop;
        private boolean fAutoRestartVideoAfterHold;
        /**
         * Combined quality value as described at eQualityAudioMask. It is written only by
         * checkQuality.
         */
        private int fQuality;
        /**
         * Audio RTP direction in the terminal's encoding, -1 until the first event. checkQuality
         * reads bit 0x02 as receiving and bit 0x01 as sending.
         */
        private int fRTPDirectionAudio;
        private int fRTPDirectionVideo;
        private boolean fHaveRTCP;//have a way to know quality of network (on download at least)
        /**
         * elapsedRealtime deadline for the first quality check, set to -1 once checking has begun
         * so that later calls run every time.
         */
        private long fQualtyStartTimer;
        /**
         * Stats sample from the previous check. Its loss counters are the base for the next
         * differences, and it is logged when the session stops.
         */
        private AmsipRtpStats fLastSipAudioBandWidthStatsQuality;
        /**
         * Received-packet count saved the last time more than 50 new packets had arrived. It is
         * the base for the per-interval percentages.
         */
        private int fLastNbReceivedPacket;
        private Handler fHandler;
        /**
         * Sends one queued DTMF digit per run and posts itself again 300 ms later until the queue
         * is empty, then clears the queue and the index. In SIP INFO mode each digit is sent with
         * a 250 ms duration; otherwise it goes as an RTP event. For example "12" sends '1', then
         * '2' 300 ms later, and then stops. Any exception drops the rest of the queue.
         */
        private final Runnable fRunnable = new Runnable() {
            public void run() {

                try {
                    if (fdid > 0 && fDTMFIdx < fDTMFToSend.length()) {
                        if (fDTMFSIPInfoMode) {
                            fAmSipTask.amsessionsenddtmfwithduration(fdid, String.valueOf(fDTMFToSend.charAt(fDTMFIdx)), 250);
                        } else {
                            fAmSipTask.amsessionsendrtpdtmf(fdid, String.valueOf(fDTMFToSend.charAt(fDTMFIdx)));
                        }

                        fDTMFIdx++;
                        if (fDTMFIdx >= fDTMFToSend.length()) {
                            fDTMFToSend = "";
                            fDTMFIdx = 0;
                        }
                        // The index is 0 only when the queue was just emptied, so the chain stops
                        // there.
                        if (fDTMFIdx != 0) {
                            fHandler.postDelayed(this, 300);
                        }
                    } else {
                        //reset
                        fDTMFToSend = "";
                        fDTMFIdx = 0;
                    }
                } catch (Exception e) {
                    fDTMFToSend = "";
                    fDTMFIdx = 0;
                }
            }
        };
        /**
         * Guards startVideoHard's local branch against being entered again while an add-video
         * request is running.
         */
        private boolean fInVideoStart = false;
        /**
         * Set for outgoing calls placed with video. The local start then uses the video already
         * offered in the INVITE instead of rejecting and adding it again.
         */
        private boolean fVideoWantedByInvite = false;
        /**
         * Owning call. It changes when the session is moved by addSession.
         */
        private AmSipCall fAmSipCall;

        /**
         * Records a video state change and tracks fInVideo. With skip set, the state is stored but
         * no event is sent, so the caller can send it later. A repeated value changes nothing.
         */
        private void setVideoEvent(sSessionEvent value, boolean skip) {
            Log.i("softphone", "Video event :" + value);
            if (fSessionVideoEvent != value) {
                fSessionVideoEvent = value;
                if (value == sSessionEvent.eSession_VideoStop) {
                    // Opens a 2-second window in which a start request from the remote side is
                    // refused; see startVideoHard.
                    fLastStopVideoTick = System.currentTimeMillis() + 2000;
                    fInVideo = false;
                } else {
                    fInVideo = true;
                }
                if (!skip) {
                    setSessionEvent(fSessionVideoEvent);
                }
            }
        }

        /**
         * Takes its initial mute from the terminal's global mute, then joins the owner last.
         * addSession sends the Create event and applies the call's mute and hold, so the ids must
         * already be set.
         */
        public AmSipSession(AmSipCall owner, int did, int tid, int cid, String callLineID) {
            fdid = did;
            ftid = tid;
            fcid = cid;
            fHolded = false;
            fWaitHold = 0;
            fRequestFailureCpt = 0;
            fLastStopVideoTick = 0;
            fInDestroy = 0;
            fErrorStr = "";
            fMuted = owner.fSoftphoneTerminal.getMute();
            fCallLineID = callLineID;
            fQuality = eQualityIsUnknown;
            fRTPDirectionAudio = -1;
            fRTPDirectionVideo = -1;
            fHaveRTCP = false;
            Log.i("softphone", "HaveRTCP: " + (fHaveRTCP ? "TRUE" : "FALSE"));
            fQualtyStartTimer = 0;
            owner.addSession(this);
        }

        //use timertick to test elapsedtime
        private long _TimerStart(int nbSeconds) {
            return SystemClock.elapsedRealtime() + nbSeconds * 1000;
        }

        /**
         * True once the deadline has been reached. A value of 0 is always reached.
         */
        private boolean _TimerEnd(long timerValue) {
            return timerValue <= SystemClock.elapsedRealtime();
        }

        /**
         * Sends the event to the terminal and stores it when allowed. A value equal to the stored
         * event is ignored, except Alerting, which may repeat. Nothing is sent once the stored
         * event is Destroy. Only Create (from nil) and values from Destroy to Bridged are stored;
         * events such as Error, conference changes and video states are sent but leave the stored
         * state unchanged.
         */
        protected void setSessionEvent(sSessionEvent value) {
            if (fSessionEvent != value || value == sSessionEvent.eSession_Alerting) { //allow to accept double times eSession_Alerting
                if (fSessionEvent == sSessionEvent.eSession_Destroy) {
                    return;  //block if destroyed
                }
                boolean doTestVideoEvent = false;
                // The first Active, VideoStart or Held event starts the duration clock. A later
                // Create sets it back to 0.
                if (fTimeActiveStart == 0) {
                    switch (value) {
                        case eSession_Active:
                        case eSession_VideoStart:
                        case eSession_Held:
                            //start active time event
                            fTimeActiveStart = System.currentTimeMillis();
                            break;
                    }
                }
                //never allow reset event, except for Error event, / allow upgrade
                if (fSessionEvent != value) {
                    // Enum order matters here: Destroy through Bridged replace the stored value
                    // whatever it was, so for example Held can go back to Active. Create is stored
                    // only over nil.
                    if (value == sSessionEvent.eSession_Create && fSessionEvent == sSessionEvent.eSession_nil
                            || (value.ordinal() > sSessionEvent.eSession_Create.ordinal() && value.ordinal() <= sSessionEvent.eSession_Bridged.ordinal())) {
                        fSessionEventPrev = fSessionEvent;
                        fSessionEvent = value;
                    }
                }
                switch (value) {
                    case eSession_Active:
                        fWaitAnswer = false;
                        // When a merge is pending, becoming Active moves this call's sessions into
                        // the target call and clears the request. The video restart below is then
                        // skipped.
                        if (this.fAmSipCall.fNeedMergeWith != 0) {
                            this.fAmSipCall.mergeWithCall(this.fAmSipCall.fNeedMergeWith);
                            this.fAmSipCall.fNeedMergeWith = 0;
                        } else {
                            if (fVideoStateBeforeHold == sSessionEvent.eSession_VideoRun) {
                                fVideoStateBeforeHold = sSessionEvent.eSession_VideoStop;
                                // Video is started again only if it is still stopped. If the
                                // remote side has already restarted it, nothing is sent twice.
                                if (fSessionVideoEvent == sSessionEvent.eSession_VideoStop) {
                                    startVideo(false);
                                }
                            } else if (fInVideo) {
                                // The video state is stored silently and resent after the Active
                                // event, because doTestVideoEvent sends it once sendEvent has run.
                                setVideoEvent(sSessionEvent.eSession_VideoRun, true);
                                doTestVideoEvent = true;
                            }
                        }
                        break;

                    case eSession_Held:
                        // Remembers running video only when auto-restart after hold is on.
                        // Otherwise the next Active event does not start video again.
                        if (fAutoRestartVideoAfterHold && fSessionVideoEvent == sSessionEvent.eSession_VideoRun) {
                            fVideoStateBeforeHold = sSessionEvent.eSession_VideoRun;
                        } else {
                            fVideoStateBeforeHold = sSessionEvent.eSession_VideoStop;
                        }
                        break;

                    case eSession_Create:
                        fTimeActiveStart = 0;
                        fVideoStateBeforeHold = sSessionEvent.eSession_VideoStop;
                        break;
                    case eSession_Mute: {
                        // Counts +1 for each muted session and -1 for each unmuted one, over
                        // sessions whose stored state is past Destroy. Other sessions reduce the
                        // number of valid sessions. For example, with three sessions of which one
                        // is still in Create: cptValid is 2, and two muted sessions give CptMute
                        // 2, so the whole call is muted.
                        int CptMute = 0;
                        int cptValid = fAmSipCall.fSessionLst.size();
                        for (AmSipSession s : fAmSipCall.fSessionLst) {
                            if (s.fSessionEvent.ordinal() > sSessionEvent.eSession_Destroy.ordinal()) {//test only session in end life
                                if (s.fMuted) {
                                    CptMute++;
                                } else {
                                    CptMute--;
                                }
                            } else {
                                cptValid--;
                            }
                        }
                        //mute the conf if all sub call are muted
                        if (CptMute == cptValid) {
                            //mute all others
                            fAmSipCall.mute(true);
                        } else {
                            // All valid sessions unmuted gives CptMute equal to minus cptValid,
                            // and the call-wide flag is cleared. A mixed state leaves the call
                            // flag as it is.
                            if (-CptMute == cptValid) {
                                fAmSipCall.mute(false);
                            }
                        }
                    }
                    break;
                }
                // The main event goes out before the video event that may follow, so listeners see
                // the state change first.
                fAmSipCall.fSoftphoneTerminal.sendEvent(fAmSipCall, this, value);//send first, in case we need to send severales events after
                if (doTestVideoEvent) {
                    setSessionEvent(fSessionVideoEvent);
                }
            }

        }

        /**
         * The first call sends the stop request and starts a 3-second deadline; later calls skip
         * this. A dialog that exists is stopped with 200, one without a dialog with 487. With
         * need_status_event the session also sends Destroy and leaves its call, which may free the
         * call.
         */
        private void _Free(boolean need_status_event) {
            if (fInDestroy == 0) {
                fInDestroy = _TimerStart(3);//limit time to wait for 3s for final message after ending session with stop
                if (fdid != 0) {
                    fAmSipTask.amsessionstop(fcid, fdid, 200);
                } else {
                    fAmSipTask.amsessionstop(fcid, 0, 487);//abort the call
                }
                if (fLastSipAudioBandWidthStatsQuality != null) {
                    Log.i("SIPAudio", "SIP Call Infos: incoming_received:" + fLastSipAudioBandWidthStatsQuality.incoming_received
                            + "; incoming_packetloss:" + fLastSipAudioBandWidthStatsQuality.incoming_packetloss
                            + "; incoming_outoftime:" + fLastSipAudioBandWidthStatsQuality.incoming_outoftime
                            + "; incoming_notplayed:" + fLastSipAudioBandWidthStatsQuality.incoming_notplayed
                            + "; incoming_discarded:" + fLastSipAudioBandWidthStatsQuality.incoming_discarded
                            + "; outgoing_sent:" + fLastSipAudioBandWidthStatsQuality.outgoing_sent);
                }
                fLastSipAudioBandWidthStatsQuality = null;
                fLastNbReceivedPacket = 0;
                // Sent before Destroy, because once Destroy is stored setSessionEvent sends
                // nothing more.
                setSessionEvent(sSessionEvent.eSession_VideoStop);
            }
            if (need_status_event) {
                // Storing Destroy must come before removeSession, so that removeSession sees
                // fInDestroy set and skips the RemoveFromConference event.
                setSessionEvent(sSessionEvent.eSession_Destroy);
                fAmSipCall.removeSession(this);
            }
        }

        public final void Free() {
            _Free(true);
        }

        /**
         * Asks the stack to refresh the dialog with a new SDP. It does nothing until a dialog
         * exists and a task is bound.
         */
        public final void refresh() {
            if (fdid != 0 && fAmSipTask != null) {
                fAmSipTask.amsessionrefreshwithnewsdpid(fdid);
            }
        }

        public final boolean getInDestroy() {
            return fInDestroy != 0;
        }

        /**
         * True once a session that was stopped but not yet destroyed has waited past its 3-second
         * deadline, but never while the terminal is waiting for the network. This is the second
         * half of drop, which left the session in its call.
         */
        public final boolean needFree() {
            return (fSessionEvent != sSessionEvent.eSession_Destroy && !fSoftphoneTerminal.getInWaitingNetwork() && fInDestroy != 0 && _TimerEnd(fInDestroy));
        }

        public final boolean getInVideo() {
            return fInVideo;
        }

        public int getDID() {
            return fdid;
        }

        public int getCID() {
            return fcid;
        }

        public int getTID() {
            return ftid;
        }

        private void setTID(int value) {
            ftid = value;
        }

        private void setCID(int value) {
            fcid = value;
        }

        private void setDID(int value) {
            fdid = value;
        }

        /**
         * Update internal status (DID, status etc.) from event
         */
        public void updateFromEvt(long evt) {
            if (evt != -1 && fAmSipTask != null) {
                final int did = fAmSipTask.ameventgetdid(evt);
                if (did > 0 && getDID() == 0) {
                    setDID(did);
                }

                if (getInDestroy()) {//the call is not anymore in session for user,
                    //but we need to send job to let it close
                    final int statusCode = fAmSipTask.ameventgetstatuscode(evt);
                    // Integer division keeps the status class; for example 183 / 100 gives 1.
                    if (statusCode / 100 == 1) // Provisional response (1xx): Send a CANCEL
                    {
                        final int cid = fAmSipTask.ameventgetcid(evt);

                        if (did != 0){
                            fAmSipTask.amsessionstop(cid, did, 200);//create final event
                        }
                        else
                        {
                            fAmSipTask.amsessionstop(cid, 0, 487);
                        }
                    }
                } else {
                    final int audioDirection = SoftphoneEngine.RTPDirectionFromAmSIPDirection(fAmSipTask.ammessagegetrequestaudiortpdirection(evt));
                    if (fRTPDirectionAudio != audioDirection) {
                        Log.i("softphone", "RTPDirectionAudio change from " + SoftphoneEngine.RTPDirectionToStr(fRTPDirectionAudio) + " to " + SoftphoneEngine.RTPDirectionToStr(audioDirection));
                    }

                    fRTPDirectionAudio = audioDirection;
                    final int videoDirection = SoftphoneEngine.RTPDirectionFromAmSIPDirection(fAmSipTask.ammessagegetrequestvideortpdirection(evt));
                    if (fRTPDirectionVideo != videoDirection) {
                        Log.i("softphone", "RTPDirectionVideo change from " + SoftphoneEngine.RTPDirectionToStr(fRTPDirectionVideo) + " to " + SoftphoneEngine.RTPDirectionToStr(videoDirection));
                    }
                    fRTPDirectionVideo = videoDirection;
                }
            }
        }

        public String getCallLineID() {
            return fCallLineID == null ? "" : fCallLineID;
        }

        public void setCallLineID(String value) {
            fCallLineID = value;
        }

        public AmSipCall getAmSipCall() {
            return fAmSipCall;
        }

        /**
         * With canReset the counter returns to 0. Otherwise the call returns true once three
         * failures have been counted: calls four and later without a reset return true, and the
         * first three increment the counter and return false.
         */
        public boolean RequestFailure(boolean canReset) {
            if (canReset) {
                fRequestFailureCpt = 0;
            } else if (fRequestFailureCpt >= 3) {
                return true;
            } else {
                fRequestFailureCpt++;
            }
            return false;
        }

        /**
         * Handles the completion of a pending request. A session being destroyed stops again. A
         * pending hold or unhold is resolved into fHolded, and a newer wish is then applied. A
         * pending transfer sends the REFER. Otherwise the current held or active state, plus mute,
         * is reported again.
         */
        public void doOnCallAnswered() {
            if (getInDestroy()) {
                if (fdid != 0) {
                    fAmSipTask.amsessionstop(fcid, fdid, 200);
                } else {
                    fAmSipTask.amsessionstop(fcid, 0, 487);//abort the call
                }
            } else {
                if (fWaitHold != 0) {
                    // fWaitHold 1 means the request was a hold, so the session is now held; -1
                    // means it is now active.
                    fHolded = fWaitHold == 1;
                    fWaitHold = 0;
                    if (fHolded) {
                        setSessionEvent(sSessionEvent.eSession_Held);
                    } else {
                        setSessionEvent(sSessionEvent.eSession_Active);
                        if (fMuted) {
                            setSessionEvent(sSessionEvent.eSession_Mute);
                        }
                    }
                    // A hold or unhold asked for while the previous request was in flight was only
                    // recorded in fWantedHold, so it is sent now.
                    if (fHolded != fWantedHold) {
                        hold(fWantedHold);
                    }
                } else if (fTransfertWith > 0) {
                    int sessionDidToTransfertTo = fTransfertWith;
                    fTransfertWith = 0;
                    AmSipSession sessionSrc_With;
                    // The target is looked up in the whole terminal, so the transfer can point to
                    // a session in another call.
                    sessionSrc_With = fAmSipCall.fSoftphoneTerminal.findSessionByDID(sessionDidToTransfertTo);
                    if (sessionSrc_With != null) {
                        String transfertURI;

                        transfertURI = fAmSipTask.amsessiongetreferto(sessionDidToTransfertTo);
                        //get URI from 200Ok
                        if (transfertURI == null || transfertURI.length() == 0) {
                            // no Refer-To, fall back to the URI of the peer
                            String PeerName = sessionSrc_With.fPeerName;
                            if (PeerName != null) {
                                // Takes the text between '<' and '>'. For example "\"Desk\"
                                // <sip:100@pbx>" gives "sip:100@pbx". A missing '<' starts at
                                // index 0 and a missing '>' ends at the string's end, so a bare
                                // URI is kept whole.
                                String tmp = PeerName.substring(PeerName.indexOf("<") + 1,
                                        PeerName.indexOf(">") < 0 ? PeerName.length() : PeerName.indexOf(">"));
                                PeerName = tmp;
                            } else {
                                PeerName = "";
                            }

                            transfertURI = PeerName;
                        }
                        // The REFER goes out on this session's dialog, with the target URI wrapped
                        // in angle brackets, on behalf of the terminal's identity.
                        fAmSipTask.amsessionrefer(fdid, "<" + transfertURI + ">", fAmSipCall.fSoftphoneTerminal.getIdentity());
                    }
                } else if (fHolded) {
                    setSessionEvent(sSessionEvent.eSession_Held);
                } else {
                    setSessionEvent(sSessionEvent.eSession_Active);
                    if (fMuted) {
                        setSessionEvent(sSessionEvent.eSession_Mute);
                    }
                }
            }
        }

        public boolean getNeedRingBacktone() {
            return fNeedRingBackTone;
        }

        public void setNeedRingBackTone(boolean value) {
            fNeedRingBackTone = value;
        }

        public boolean getAutoRestartVideoAfterHold() {
            return fAutoRestartVideoAfterHold;
        }

        /**
         * Turning auto-restart off also forgets any video state saved at the last hold, so the
         * next Active event does not restart video.
         */
        public void setAutoRestartVideoAfterHold(boolean value) {
            fAutoRestartVideoAfterHold = value;
            if (!value) {
                fVideoStateBeforeHold = sSessionEvent.eSession_VideoStop;
            }
        }

        /**
         * Works only while the session waits to be answered. Every other call is held first.
         * Answering without video stops any video already flagged before sending the answer.
         */
        public void answer(boolean withvideo) {

            if (fWaitAnswer) {
                //put others call in Hold before answering
                for (int i = 0; i < fAmSipCall.fSoftphoneTerminal.size(); i++) {
                    if (fAmSipCall.fSoftphoneTerminal.get(i) != null) {
                        if (fAmSipCall.fSoftphoneTerminal.get(i) != fAmSipCall) {
                            fAmSipCall.fSoftphoneTerminal.get(i).hold(true); //put all others calls in hold
                        }
                    }
                }
                if (!withvideo) {
                    if (fInVideo) {
                        stopVideo();
                    }
                    fAmSipTask.amsessionanswer(ftid, fdid, 200, 1);
                } else {
                    fAmSipTask.amsessionanswerwithvideo(ftid, fdid, 200, 1, 1);
                }
                setSessionEvent(sSessionEvent.eSession_Active);
                fWaitAnswer = false;
            }
        }

        /**
         * Sends the stop request but keeps the session in its call. While the terminal waits for
         * the network, nothing happens.
         */
        public final void drop() {
            if (!fAmSipCall.fSoftphoneTerminal.getInWaitingNetwork()) {
                _Free(false);
            }
        }

        /**
         * Digits are appended to the queue. The runnable is posted only when no sending chain is
         * running (index 0); otherwise the running chain picks up the new digits. The mode of the
         * latest call applies to all queued digits. The Handler binds to the looper of the calling
         * thread.
         */
        public void sendDTMFs(String key, boolean sipInfoMode) {
            if (fdid > 0) {
                fDTMFToSend += key;//allow stacking
                fDTMFSIPInfoMode = sipInfoMode;

                if (fHandler == null) {
                    fHandler = new Handler();
                }

                if (fDTMFIdx == 0 && fDTMFToSend.length() != 0) {
                    fHandler.post(fRunnable);
                }
            }
        }

        /**
         * Rejects the pending call with status 484, using the same answer request as a normal
         * answer.
         */
        public void sendNoAnwser() {
            if (fdid > 0) {
                fAmSipTask.amsessionanswer(ftid, fdid, 484, 0);
            }
        }

        /**
         * Only changes with a dialog and an actual change of state count. In SIP mute mode the
         * stack mutes the session, and a negative result keeps the old flag. Otherwise the session
         * mirrors the terminal's global mute. Unmuting is skipped while the stored state is
         * Create. Each completed change sends Mute, or Held or Active.
         */
        public void mute(boolean muted) {
            if (fdid > 0) {
                if (muted != fMuted) {
                    if (muted) {
                        if (fAmSipCall.fSoftphoneTerminal.getMuteModeIsSIPMode()) {  //use it in SIP mode onyl
                            if (fSessionEvent != sSessionEvent.eSession_Destroy) {
                                fMuted = fAmSipTask.amsessionmute(fdid) < 0 ? fMuted : true;
                            }
                        } else {
                            fMuted = this.fAmSipCall.fSoftphoneTerminal.getMute();
                        }
                        if (fMuted) {
                            setSessionEvent(sSessionEvent.eSession_Mute);
                        }
                    } else {
                        if (fSessionEvent != sSessionEvent.eSession_Create) {
                            if (fAmSipCall.fSoftphoneTerminal.getMuteModeIsSIPMode()) {  //use it in SIP mode onyl
                                fMuted = false;
                                if (fSessionEvent != sSessionEvent.eSession_Destroy) {
                                    fAmSipTask.amsessionunmute(fdid);
                                }
                            } else {
                                fMuted = this.fAmSipCall.fSoftphoneTerminal.getMute();
                            }
                            if (!fMuted) {
                                if (fHolded) {
                                    setSessionEvent(sSessionEvent.eSession_Held);
                                } else {
                                    setSessionEvent(sSessionEvent.eSession_Active);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Needs a dialog and a stored state after Destroy. The wish is always recorded. A request
         * is sent only when none is in flight and the state would change. doOnCallAnswered later
         * resolves it and sends any wish that changed meanwhile.
         */
        public void hold(boolean hold) {
            if (fdid > 0 && fSessionEvent.ordinal() > sSessionEvent.eSession_Destroy.ordinal()) {
                fWantedHold = hold;
                if (fWaitHold == 0) {
                    if (fHolded != hold) {
                        if (fWantedHold) {
                            fWaitHold = 1;
                            fAmSipTask.amsessionhold(fdid, "");
                        } else {
                            fWaitHold = -1;
                            fAmSipTask.amsessionoffhold(fdid);
                        }
                    }
                }
            }
        }

        public boolean getHeld() {
            return fHolded;
        }

        public final int getSessionID() {
            return fdid;
        }

        /**
         * Moves this session into the given call, which freezes its old call if that call becomes
         * empty. Passing null or the session's own call does nothing.
         */
        public void mergeWithCall(AmSipCall DstDestCall) {
            if (DstDestCall != null) {
                if (DstDestCall != fAmSipCall) {
                    DstDestCall.addSession(fAmSipCall.removeSession(this));
                }
            }
        }

        //transfertTo, don't forget that "mergeWith work" but also "loop work"
        public boolean transfertTo(int sessionIDToTransfertTo) {
            boolean result = false;
            if (fAmSipCall.fSoftphoneTerminal.findSessionByDID(sessionIDToTransfertTo) != null) {
                if (fAmSipTask.amsessioninactive(fdid) > -1) {
                    //set waiting state
                    fTransfertWith = sessionIDToTransfertTo;
                    result = true;
                }
            }
            return result;
        }

        /**
         * Requests from the server are refused within 2 seconds after a local stop; otherwise they
         * only flag or announce VideoStart. A local start rejects the offered video unless the
         * INVITE asked for it, then adds video, where 0 means success, and stops video on failure.
         * With force set, state is changed without sending an event.
         */
        public void startVideoHard(boolean fromSrv, boolean force) {
            if (fromSrv && fLastStopVideoTick >= System.currentTimeMillis()) { //if required to stop video now, ignore
                stopVideo();
            } else if (fromSrv) {  //just start, remote ask us to start
                if (fSessionVideoEvent != sSessionEvent.eSession_VideoRun) {
                    if (!force) {
                        setVideoEvent(sSessionEvent.eSession_VideoStart, false);
                    } else {
                        fInVideo = true;  //just set state, dont send it
                    }
                }
            } else if (!fInVideoStart) {  //local start
                fInVideoStart = true;
                if (!fVideoWantedByInvite) {
                    fAmSipTask.amsessionrejectvideo(fdid, 0);
                }
                if (fVideoWantedByInvite || fAmSipTask.amsessionaddvideo(fdid) == 0) {
                    if (!force) {
                        setVideoEvent(sSessionEvent.eSession_VideoRun, false);
                    } else {
                        fInVideo = true;  //just set state, dont send it
                    }
                } else {
                    stopVideo();  //start fail, so force stopping video
                }
                fInVideoStart = false;
            }
        }

        public void startVideo(boolean fromSrv) {
            startVideoHard(fromSrv, false);
        }

        /**
         * Stops and rejects the stream, then sends VideoStop. That also opens the 2-second window
         * in which the server cannot start video again.
         */
        public void stopVideo() {
            fAmSipTask.amsessionstopvideo(fdid);
            fAmSipTask.amsessionrejectvideo(fdid, 1);
            setVideoEvent(sSessionEvent.eSession_VideoStop, false);
        }

        public boolean getWaitAnswer() {
            return fWaitAnswer;
        }

        public void setWaitAnswer(boolean value) {
            if (fWaitAnswer != value) {
                fWaitAnswer = value;
            }
        }

        /**
         * Each time the session becomes ready, RTCP availability is reset and the first quality
         * check is put off for 5 seconds.
         */
        public void setIsReadyToSpeech(boolean value) {
            fReadyToSpeech = value;
            setHaveRTCP(false);
            fQualtyStartTimer = _TimerStart(5);//warn us, in 5s, we will have to check measures
        }

        public boolean getIsReadyToSpeech() {
            return fReadyToSpeech;
        }

        /**
         * Valid from the first stored event (Create) until Destroy.
         */
        public boolean isValid() {
            return (fSessionEvent != sSessionEvent.eSession_Destroy && fSessionEvent != sSessionEvent.eSession_nil);
        }

        public void NeedAnswer() {
            answer(false);
        }

        /**
         * The refer fields are filled only for the length of wantReferTo, so these getters return
         * data only to listeners of the RequestDoREFER event.
         */
        public String getReferURI() {
            return this.fReferRemoteURI == null ? "" : this.fReferRemoteURI;
        }

        public String getReferTerminalDst() {
            return this.fReferRemoteTerminalDst == null ? "" : fReferRemoteTerminalDst;
        }

        public void clearReferURI() {
            this.fReferRemoteTerminalDst = null;
            this.fReferRemoteURI = null;
        }

        //only callid
        public boolean wantReferTo(String uriReferTo, String uriReferTerminalDst) {
            boolean result = true;
            fAmSipTask.amsessionstop(fcid, fdid, 486);

            this.fReferRemoteURI = uriReferTo;
            this.fReferRemoteTerminalDst = uriReferTerminalDst;//Internal dst number;
            setSessionEvent(sSessionEvent.eSession_RequestDoREFER);

            if (this.fAmSipCall != null) {
                if (this.fAmSipCall.fSoftphoneTerminal != null) {
                    if (this.fReferRemoteURI != null && this.fReferRemoteURI.length() != 0) {
                        int cid;
                        cid = fAmSipTask.amsessionstart(this.fAmSipCall.fSoftphoneTerminal.getIdentity(), uriReferTo, this.fAmSipCall.fSoftphoneTerminal.getProxyFullAdd(), null);
                        if (cid > 0) {
                            setCID(cid);
                            setDID(0);
                        }
                    } else {//we set call as obsolete because REFER is done on the first call id
                        this.fAmSipCall.setAsObsolete();
                    }
                } else {//we set call as obsolete because REFER is done on the first call id
                    this.fAmSipCall.setAsObsolete();
                }
            }
            //don't free here, we need to wait fo dst  call id to set event
            this.fReferRemoteURI = null;
            this.fReferRemoteTerminalDst = null;
            return result;
        }

        public sSessionEvent getSessionEvent() {
            return this.fSessionEvent;
        }

        public sSessionEvent getSessionEventPrev() {
            return this.fSessionEventPrev;
        }

        public sSessionEvent getSessionVideoEvent() {
            return this.fSessionVideoEvent;
        }

        public boolean hasDuration() {
            return fTimeActiveStart != 0;
        }

        /**
         * get session duration
         *
         * @return
         */
        public String getDurationStr() {
            String result;
            if (fTimeActiveStart != 0) {
                final int duration = getDuration();

                if (duration < 60) {
                    result = String.valueOf(duration) + "s";
                } else {
                    int hours = duration / 3600;
                    int minutes = duration / 60 - (hours * 60);
                    int seconds_int = duration - (hours * 3600) - (minutes * 60);
                    String seconds = String.valueOf(seconds_int);

                    if (seconds.length() == 1) {
                        result = String.valueOf(minutes) + ":0" + seconds;
                    } else {
                        result = String.valueOf(minutes) + ":" + seconds;
                    }
                    // A length of 4 means a single-digit minute, for example "2:05", so a zero is
                    // inserted before hours are added.
                    if (result.length() == 4) {
                        result = String.valueOf(hours) + ":0" + result;
                    } else {
                        result = String.valueOf(hours) + ":" + result;
                    }
                }
            } else {
                result = "0";
            }
            return result;
        }

        public long getStartTime() {
            return fTimeActiveStart;
        }

        public int getDuration() {
            // Whole seconds since the active start. The mask keeps the low 23 bits, so the int
            // result is never negative.
            return (int) (((System.currentTimeMillis() - fTimeActiveStart) / 1000) & 0x7fffff);
        }

        /**
         * Return name associated with the peer (combined with its number)
         */
        public String getPeerName() {
            String value;
            if (fPeerName == null) {
                value = "";
            } else {
                value = fPeerName;
            }
            if (fPeerName != null && fPeerName.contains("<")) {
                // Extract name
                String name = fPeerName.substring(0, fPeerName.indexOf("<"));
                if (name.length() == 0) {
                    if (fPeerName.contains("@")) {
                        // No user name, take uri instead.
                        name = fPeerName.substring(fPeerName.indexOf(":"), fPeerName.indexOf("@"));
                    } else if (fPeerName.contains(">")) {
                        // No user name, take uri instead.
                        name = fPeerName.substring(fPeerName.indexOf(":"), fPeerName.indexOf(">"));
                    }
                }

                if (name.indexOf("\"") == 0) { //Patch for Yeastar
                    // Splitting "\"Desk\" " on the quote gives "", "Desk", " ", so element 1 is
                    // the quoted name.
                    String[] tmp = name.split("\"");
                    name = tmp[1];
                    //" Test failed when call internal with Yeastar P series, need to remove " char
                }

                if (name.indexOf(":") == 0) { //Patch for brekeke
                    String[] tmp = name.split(":");
                    name = tmp[1];
                }
                value = name;
            }
            return value;
        }

        public void setPeerNameRaw(String value) {
            fPeerName = value;
        }

        public void setServiceInfoRaw(String value) {
            fServiceInfo = value;
        }

        /**
         * With '<' present, takes the text from '<' up to '>', and from that the user part between
         * ':' and '@'. For example "<sip:100@pbx>" gives "100". Without '<' the raw value is
         * returned, and null becomes an empty string.
         */
        public String getPeerNumber() {
            String value;
            if (fPeerName == null) {
                value = "";
            } else {
                value = fPeerName;
            }
            if (fPeerName != null && fPeerName.contains("<")) {
                value = fPeerName.substring(fPeerName.indexOf("<"), fPeerName.indexOf(">"));
                if(value.length() != 0 && value.contains("@")) {
                    value = value.substring(value.indexOf(":") + 1, value.indexOf("@"));
                }
            }
            return value;
        }

        public String getServiceInfo() {
            // Strips the header prefix "Service-info: " and returns an empty string when no value
            // is set.
            return fServiceInfo != null ? fServiceInfo.replace("Service-info: ", "") : "";
        }

        /**
         * With addErrorCode, returns the code and text, for example "486 Busy Here", and an empty
         * string when the code is 0. Without it, returns only the text.
         */
        public String getLastErrorStr(boolean addErrorCode) {
            String value = "";
            if (addErrorCode) {
                if (fErrorCode != 0) {
                    value = String.valueOf(fErrorCode);
                    if (fErrorStr != null && fErrorStr.length() != 0) {
                        value += " " + fErrorStr;
                    }
                }
            } else if (fErrorStr != null) {
                value = fErrorStr;
            }
            return value;
        }

        public int getLastErrorCode() {
            return (fErrorCode);
        }

        public int getQuality() {
            return fQuality;
        }

        public int getRTPDirectionAudio() {
            return fRTPDirectionAudio;
        }

        public int getRTPDirectionVideo() {
            return fRTPDirectionVideo;
        }

        public boolean HaveRTCP() {
            return fHaveRTCP;
        }

        private void setHaveRTCP(boolean have) {
            if (fHaveRTCP != have) {
                Log.i("softphone", "HaveRTCP: " + (have ? "TRUE" : "FALSE"));
            }
            fHaveRTCP = have;
        }

        /**
         * Runs once the 5-second timer is due, or on every call after that, while the session has
         * a dialog and is not stopping. It reads audio stats and builds fQuality from download and
         * upload levels, as described at eQualityAudioMask. Without stats it clears the baselines
         * so the next sample starts fresh.
         */
        public final void checkQuality() {
            if (fdid != 0 && fInDestroy == 0) {
                if (fQualtyStartTimer == -1 || _TimerEnd(fQualtyStartTimer)) {
                    fQualtyStartTimer = -1;//avoid double state
                    AmsipRtpStats stats = fAmSipTask.amsessiongetaudiostats(fdid);
                    /*.incoming_packetloss more used now
                        stats_current_packet_loss_fraction or stats.cur_packet_loss_fraction
                        at the sender side - it means the loss of UPLOAD.
                        We knows this by asking to remote peer and by ask
                        stats stats_packet_loss_fraction or remote_cur_packet_loss_fraction
                        */
                    if (stats != null) {
                        //get Quality on upload
                        boolean havedownload = false, haveUpload = false;
                        boolean qualityValid = true;
                        int qualityDownload = eQualityIsGood;
                        int qualityUpload = eQualityNoData;
                        int cptBad;
                        int currentIncoming_outoftime = 0;
                        int currentIncoming_packetloss = 0;
                        int currentIncoming_discarded = 0;
                        int currentIncoming_packetReceived;

                        int newIncoming_outoftime = 0;
                        int newIncoming_packetloss = 0;
                        int newIncoming_discarded = 0;

                        // Any positive RTCP download rate, once the audio direction is known,
                        // marks RTCP as available. Only setIsReadyToSpeech clears it again.
                        if (getRTPDirectionAudio() != -1 && stats.rtcp_download_rate > 0) {
                            setHaveRTCP(true);
                        }

                        if ((getRTPDirectionAudio() & 0x02) != 0) {//have sent rtp from remote peer ?
                            //we have download
                            havedownload = true;//used as flag to update quality

                            if (stats.download_rate < 0.1) {  //no download
                                qualityDownload = eQualityNoData;
                            } else {
                                if (fLastSipAudioBandWidthStatsQuality != null) {
                                    currentIncoming_packetloss = fLastSipAudioBandWidthStatsQuality.incoming_packetloss;
                                    currentIncoming_outoftime = fLastSipAudioBandWidthStatsQuality.incoming_outoftime;
                                    currentIncoming_discarded = fLastSipAudioBandWidthStatsQuality.incoming_discarded;
                                }
                                // Packets received since the saved baseline. The baseline moves
                                // only after more than 50 new packets, so small intervals add up
                                // until there are enough to judge.
                                currentIncoming_packetReceived = stats.incoming_received - fLastNbReceivedPacket;

                                if (currentIncoming_packetReceived > 50) {
                                    fLastNbReceivedPacket = stats.incoming_received;
                                }
                                if (!HaveRTCP()) {
                                    if (currentIncoming_packetReceived <= 50) {//not enought testing data
                                        qualityDownload = eQualityIsUnknown;
                                        qualityValid = false;
                                    } else {
                                        newIncoming_packetloss = stats.incoming_packetloss - currentIncoming_packetloss;
                                        // Loss percentage over the interval, using integer
                                        // division. For example 6 new losses out of 200 packets
                                        // gives 3, which is Medium. Under 2 is Good and 5 or more
                                        // is Poor.
                                        cptBad = newIncoming_packetloss * 100 / currentIncoming_packetReceived;
                                        if (cptBad < 2) {
                                            qualityDownload = eQualityIsGood;
                                        } else if (cptBad < 5) {
                                            qualityDownload = eQualityIsMedium;
                                        } else {
                                            qualityDownload = eQualityIsPoor;
                                        }
                                    }
                                } else {
                                    //The current_packet_loss_fraction represent the loss from sent packet at this moment
                                    //we need to update quality
                                    if (stats.cur_packet_loss_fraction < 0.02) {//less 2% ?
                                        qualityDownload = eQualityIsGood;
                                    } else if (stats.cur_packet_loss_fraction < 0.05) {
                                        qualityDownload = eQualityIsMedium;
                                    } else {
                                        qualityDownload = eQualityIsPoor;
                                    }
                                }
                                //so, if receive low IP quality, update current quality
                                if (currentIncoming_packetReceived > 50) {//else not enought data
                                    // Late and discarded packets can only lower a level that is
                                    // not already Poor. Late packets give Medium from 5% and Poor
                                    // from 15%. Discarded packets give Medium from 5% and Poor
                                    // from 10%.
                                    if (qualityDownload != eQualityIsPoor) {
                                        newIncoming_outoftime = stats.incoming_outoftime - currentIncoming_outoftime;
                                        cptBad = newIncoming_outoftime * 100 / currentIncoming_packetReceived;
                                        if (cptBad >= 5) {
                                            if (cptBad < 15) {
                                                qualityDownload = eQualityIsMedium;
                                            } else {
                                                qualityDownload = eQualityIsPoor;
                                            }
                                        }
                                    }
                                    if (qualityDownload != eQualityIsPoor) {
                                        newIncoming_discarded = stats.incoming_discarded - currentIncoming_discarded;
                                        cptBad = newIncoming_discarded * 100 / currentIncoming_packetReceived;
                                        if (cptBad >= 5) {//5%
                                            if (cptBad < 10) {
                                                qualityDownload = eQualityIsMedium;
                                            } else {
                                                qualityDownload = eQualityIsPoor;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            qualityDownload = eQualityIsGood;
                        }

                        //get information about the current upload
                        if ((getRTPDirectionAudio() & 0x01) != 0) {

                            if (stats.upload_rate < 0.1) {
                                qualityUpload = eQualityNoData;
                            } else {
                                // Upload quality needs the remote peer's RTCP loss report. Without
                                // RTCP it stays Unknown and is not marked as present.
                                if (HaveRTCP()) {
                                    haveUpload = true;//used as flag to update quality
                                    if (stats.remote_cur_packet_loss_fraction < 0.02) {//less 2% ?
                                        qualityUpload = eQualityIsGood;//<2% is maybe a good
                                    } else if (stats.remote_cur_packet_loss_fraction < 0.05) {
                                        qualityUpload = eQualityIsMedium;//5% is maybe medium
                                    } else {
                                        qualityUpload = eQualityIsPoor;//above is bad in VOIP
                                    }
                                } else {
                                    qualityUpload = eQualityIsUnknown;
                                }
                            }
                        } else {
                            // no upload direction: download quality is reported as good
                            qualityDownload = eQualityIsGood;
                            qualityUpload = eQualityIsUnknown;
                        }

                        if (havedownload && haveUpload) {
                            // With both directions measured, the worse level wins. For example
                            // download Medium (3) and upload Good (4) give level 3 with both flags
                            // set.
                            fQuality = eQualityHasDownload | eQualityHasUpdload | Math.min(qualityUpload, qualityDownload);
                        } else if (havedownload) {
                            fQuality = eQualityHasDownload | qualityDownload;
                        } else if (haveUpload) {
                            fQuality = eQualityHasUpdload | qualityUpload;
                        } else {
                            // When neither direction was measured, the level is Good with no
                            // direction flags. It is still marked valid unless data was too short.
                            fQuality = eQualityIsGood;
                        }
                        // qualityValid becomes false only when, without RTCP, 50 or fewer new
                        // packets had arrived.
                        if (qualityValid) {
                            fQuality |= eQualityIsValid;
                        }//notifie data are valid
                        fLastSipAudioBandWidthStatsQuality = stats;
                    } else {
                        fLastSipAudioBandWidthStatsQuality = null;
                        fLastNbReceivedPacket = 0;
                    }
                }
            }
        }

        /**
         * Records the error and sends Error, except for a 200 code with closecid false, which is
         * recorded silently. With closecid the session is freed at once, sending Destroy and
         * leaving its call.
         */
        public void setSessionError(int errorCode, String errorStr, boolean closecid) {
            if (fSessionEvent != sSessionEvent.eSession_Error) {//prevent double sending of error message
                fErrorCode = errorCode;
                fErrorStr = errorStr;

                if (errorCode != 200 || closecid) {
                    setSessionEvent(sSessionEvent.eSession_Error);
                }
                if (closecid) {// need close the call
                    this.Free();
                }
            }
        }
    }

    /**
     * The order of these values is used by setSessionEvent and the hold and mute checks, which
     * compare ordinals against Create, Destroy and Bridged. Inserting or moving a value changes
     * which events are stored and which sessions count as live.
     */
    public enum sSessionEvent {
        eSession_nil,
        eSession_LogIn,
        eSession_LogOut,
        eSession_LoginNot,
        eSession_Create,
        eSession_Destroy,
        eSession_Initiated,
        eSession_Active,
        eSession_Ringing,
        eSession_Alerting,
        eSession_Busy,
        eSession_Held,
        eSession_Mute,
        eSession_Bridged,
        eSession_Error,
        eSession_AddToConference,
        eSession_RemoveFromConference,
        eSession_RequestDoREFER,
        eSession_NetworkQualityChange,//Multicast also to stop waiting switching to GSM
        eSession_VideoStop,
        eSession_VideoStart,
        eSession_VideoRun
    }
}
