// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip.AmsipTask). There is no
// native library, no socket and no audio or video: this class plays the SIP network's part through
// the event API the softphone engine polls. Written from the callers in
// com/galvevik/vera/softphone/amsip (SoftphoneEngine, SoftphoneTerminal, AmSipCall).
//
// How events reach the engine: start(Handler) takes the engine's Handler. Each event is sent to it
// as a Message whose what is the event type and whose obj is a Long event handle; the engine reads
// the event through the ameventget* / ammessageget* accessors, releases it with ameventrelease and
// calls messageProcessed() at the end of every message. Only one message is out at a time: the next
// one is sent from messageProcessed(). A message with what == -1 is a tick with no event; one is
// sent every TICK_INTERVAL_MS, and on processNow() when nothing is out.
package com.beldanix.amsip;

import android.os.Handler;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class AmsipTask {
    // Event types, as the engine's handlers switch on them.
    private static final int EVT_TICK = -1;
    private static final int EVT_REGISTRATION_SUCCESS = 0;
    private static final int EVT_CALL_INVITE = 2;
    private static final int EVT_CALL_PROCEEDING = 5;
    private static final int EVT_CALL_RINGING = 6;
    private static final int EVT_CALL_ANSWERED = 7;
    private static final int EVT_CALL_REQUESTFAILURE = 9;
    private static final int EVT_CALL_ACK = 12;
    private static final int EVT_CALL_MESSAGE_NEW = 14;
    private static final int EVT_CALL_MESSAGE_ANSWERED = 16;
    private static final int EVT_CALL_CLOSED = 21;
    private static final int EVT_CALL_RELEASED = 22;

    // SDP directions, as SoftphoneEngine.RTPDirectionFromAmSIPDirection reads them.
    private static final int DIR_NONE = -1;
    private static final int DIR_SENDRECV = 0;
    private static final int DIR_SENDONLY = 1;
    private static final int DIR_INACTIVE = 3;

    // Dialog states.
    private static final int CALLING = 0;      // our INVITE is out, the far end has not answered
    private static final int INCOMING = 1;     // the far end's INVITE is in, we have not answered
    private static final int CONFIRMED = 2;
    private static final int TERMINATED = 3;

    /** The far end of an outgoing call answers this long after it starts ringing. */
    private static final long ANSWER_DELAY_MS = 1000;
    private static final long TICK_INTERVAL_MS = 1000;
    private static final int DEFAULT_EXPIRES = 3600;

    private static AmsipTask sAmsipTask;

    public volatile boolean thread_started;

    private Handler fHandler;
    private boolean fInFlight;
    private final ArrayList<Event> fPending = new ArrayList<>();
    private final HashMap<Long, Event> fEvents = new HashMap<>();
    private final ArrayList<Dialog> fDialogs = new ArrayList<>();
    private final ArrayList<Registration> fRegistrations = new ArrayList<>();
    private final StringBuilder fReceivedDtmf = new StringBuilder();
    private long fLastHandle;
    private int fLastRid;
    private int fLastCid;
    private int fLastDid;
    private int fLastTid;

    private final Runnable fWake = new Runnable() {
        public void run() {
            pump();
        }
    };

    private final Runnable fTick = new Runnable() {
        public void run() {
            Handler handler;
            synchronized (AmsipTask.this) {
                handler = fHandler;
            }
            if (handler != null && thread_started) {
                processNow();
                handler.postDelayed(this, TICK_INTERVAL_MS);
            }
        }
    };

    private static final class Event {
        long handle;
        int type;
        int rid;
        int cid;
        int did;
        int tid;
        int status;
        String reason;
        String method;
        String requestUser;
        final HashMap<String, ArrayList<String>> requestHeaders = new HashMap<>();
        final HashMap<String, ArrayList<String>> responseHeaders = new HashMap<>();
        int requestAudio = DIR_NONE;
        int requestVideo = DIR_NONE;
        int responseVideo = DIR_NONE;
        long due;
        // Set on the far end's answer to our INVITE: the dialog is confirmed when it is handed out.
        Dialog confirms;

        Event request(String name, String value) {
            add(requestHeaders, name, value);
            return this;
        }

        Event response(String name, String value) {
            add(responseHeaders, name, value);
            return this;
        }

        private static void add(HashMap<String, ArrayList<String>> headers, String name, String value) {
            String key = name.toLowerCase(Locale.ROOT);
            ArrayList<String> values = headers.get(key);
            if (values == null) {
                values = new ArrayList<>();
                headers.put(key, values);
            }
            values.add(value);
        }
    }

    private static final class Dialog {
        int cid;
        int did;
        int inviteTid;
        int state;
        String local;        // our URI, "<sip:user@host>"
        String remote;       // the far end's URI, "<sip:number@host>"
        String localUser;    // request-URI user of the far end's requests to us
        String remoteUser;   // request-URI user of our requests to the far end
        String callId;
        int audioDirection = DIR_SENDRECV;
        int videoDirection = DIR_NONE;
    }

    private static final class Registration {
        int rid;
        String identity;
        String user;
        String host;
        int expires;
        long lastSuccess;
    }

    private AmsipTask() {
    }

    public static synchronized AmsipTask getAmsipTask() {
        if (sAmsipTask == null) {
            sAmsipTask = new AmsipTask();
        }
        return sAmsipTask;
    }

    // ---------------------------------------------------------------- life cycle and event loop

    public synchronized int aminit(int maxCalls) {
        reset();
        return 0;
    }

    public synchronized int amquit() {
        reset();
        return 0;
    }

    public int registeraudio() {
        return 0;
    }

    public synchronized void start(Handler handler) {
        if (fHandler != null) {
            fHandler.removeCallbacks(fTick);
            fHandler.removeCallbacks(fWake);
        }
        if (fHandler != handler) {
            fInFlight = false;
        }
        fHandler = handler;
        thread_started = handler != null;
        if (handler != null) {
            handler.postDelayed(fTick, TICK_INTERVAL_MS);
            pump();
        }
    }

    public synchronized void stop() {
        thread_started = false;
        if (fHandler != null) {
            fHandler.removeCallbacks(fTick);
            fHandler.removeCallbacks(fWake);
        }
        fHandler = null;
        fInFlight = false;
    }

    /** Called by the engine at the end of every message; the next event is sent from here. */
    public synchronized void messageProcessed() {
        fInFlight = false;
        pump();
    }

    /**
     * Wakes the loop: the next due event is sent, or a tick when there is none. Ignored while a
     * message is out, since the engine then runs its loop anyway.
     */
    public synchronized void processNow() {
        if (fHandler == null || !thread_started || fInFlight) {
            return;
        }
        pump();
        if (!fInFlight) {
            fInFlight = true;
            fHandler.sendMessage(fHandler.obtainMessage(EVT_TICK));
        }
    }

    private synchronized void reset() {
        fPending.clear();
        fEvents.clear();
        fDialogs.clear();
        fRegistrations.clear();
        fReceivedDtmf.setLength(0);
        fInFlight = false;
    }

    private synchronized void queue(Event e, long delayMs) {
        e.handle = ++fLastHandle;
        e.due = SystemClock.uptimeMillis() + delayMs;
        fEvents.put(e.handle, e);
        fPending.add(e);
    }

    /** Drops the events of a call that were not handed out yet (e.g. an answer after a hang-up). */
    private synchronized void purge(int cid) {
        for (Iterator<Event> it = fPending.iterator(); it.hasNext(); ) {
            Event e = it.next();
            if (e.cid == cid) {
                fEvents.remove(e.handle);
                it.remove();
            }
        }
    }

    private synchronized void pump() {
        if (fHandler == null || !thread_started || fInFlight) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        refreshRegistrations(now);
        // Events come out in queue order, skipping those not yet due; the events of one call are
        // queued with rising due times, so they keep their order.
        Event next = null;
        long wake = Long.MAX_VALUE;
        for (Event e : fPending) {
            if (e.due <= now) {
                next = e;
                break;
            }
            wake = Math.min(wake, e.due);
        }
        if (next != null) {
            fPending.remove(next);
            if (next.confirms != null && next.confirms.state == CALLING) {
                next.confirms.state = CONFIRMED;
            }
            fInFlight = true;
            fHandler.sendMessage(fHandler.obtainMessage(next.type, Long.valueOf(next.handle)));
        } else if (wake != Long.MAX_VALUE) {
            fHandler.removeCallbacks(fWake);
            fHandler.postAtTime(fWake, wake);
        }
    }

    /** The registrar is refreshed at half its expiry, as a stack keeps its binding alive. */
    private void refreshRegistrations(long now) {
        for (Registration r : fRegistrations) {
            if (now - r.lastSuccess >= r.expires * 500L) {
                r.lastSuccess = now;
                queueRegistration(r, r.expires);
            }
        }
    }

    // ---------------------------------------------------------------- events

    private Event find(long evt) {
        synchronized (this) {
            return fEvents.get(evt);
        }
    }

    public synchronized void ameventrelease(long evt) {
        fEvents.remove(evt);
    }

    public int ameventgetrid(long evt) {
        Event e = find(evt);
        return e != null ? e.rid : 0;
    }

    public int ameventgetcid(long evt) {
        Event e = find(evt);
        return e != null ? e.cid : 0;
    }

    public int ameventgetdid(long evt) {
        Event e = find(evt);
        return e != null ? e.did : 0;
    }

    public int ameventgettid(long evt) {
        Event e = find(evt);
        return e != null ? e.tid : 0;
    }

    public int ameventgetstatuscode(long evt) {
        Event e = find(evt);
        return e != null ? e.status : 0;
    }

    public String ameventgetreason(long evt) {
        Event e = find(evt);
        return e != null ? e.reason : null;
    }

    public String ameventgetmethod(long evt) {
        Event e = find(evt);
        return e != null ? e.method : null;
    }

    public String ameventgetrequestusername(long evt) {
        Event e = find(evt);
        return e != null ? e.requestUser : null;
    }

    public String ameventgetrequestheader(long evt, String name, int index) {
        Event e = find(evt);
        return e != null ? header(e.requestHeaders, name, index) : null;
    }

    public String ameventgetresponseheader(long evt, String name, int index) {
        Event e = find(evt);
        return e != null ? header(e.responseHeaders, name, index) : null;
    }

    private static String header(HashMap<String, ArrayList<String>> headers, String name, int index) {
        if (name == null) {
            return null;
        }
        ArrayList<String> values = headers.get(name.toLowerCase(Locale.ROOT));
        return values != null && index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public int ammessagegetrequestaudiortpdirection(long evt) {
        Event e = find(evt);
        return e != null ? e.requestAudio : DIR_NONE;
    }

    public int ammessagegetrequestvideortpdirection(long evt) {
        Event e = find(evt);
        return e != null ? e.requestVideo : DIR_NONE;
    }

    public int ammessagegetresponsevideortpdirection(long evt) {
        Event e = find(evt);
        return e != null ? e.responseVideo : DIR_NONE;
    }

    /** Adds a header to a SIP URI, as "uri?name=value" (or "&name=value"). */
    public String ammessageaddheadertouri(String uri, String hname, String hvalue) {
        if (uri == null || hname == null || hvalue == null) {
            return null;
        }
        return uri + (uri.indexOf('?') != -1 ? "&" : "?") + hname + "=" + escape(hvalue);
    }

    // ---------------------------------------------------------------- network and options

    public int amnetworkstart(String transport, int port) {
        return 0;
    }

    /** The first IPv4 address of an interface that is up, not loopback and not link-local. */
    public String amnetworkguessip(int family) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interface list: no address
        }
        return "";
    }

    public int amoptionsetipv4forgateway(String address) {
        return 0;
    }

    public int amoptionsetpasswordforusername(String username, String realm, String userid, String password) {
        return 0;
    }

    public int amoptionsetuseragent(String userAgent) {
        return 0;
    }

    public String amoptiongetversion() {
        return "stand-in";
    }

    public int amoptionselectinsoundcard(int card) {
        return 0;
    }

    public int amoptionselectoutsoundcard(int card) {
        return 0;
    }

    public int amoptionenableechocanceller(int enable, int frameSize, int tailLength) {
        return 0;
    }

    public int amoptionsetvolumegain(int direction, float gain) {
        return 0;
    }

    public int amoptionsetjittermode(int mode) {
        return 0;
    }

    public int amoptionvideosetjittermode(int mode) {
        return 0;
    }

    public int amoptionsetaudiooptioninteger(int option, int value) {
        return 0;
    }

    public int amoptionsetoptioninteger(int option, int value) {
        return 0;
    }

    public int amoptionsetoptionstring(int option, String value) {
        return 0;
    }

    public int amoptionsettlscertificate(String certificate, String privateKey, String password, String caFile,
                                         String cipherList, int flags, int reserved) {
        return 0;
    }

    public int amoptionenablesessiontimers(int enable) {
        return 0;
    }

    public int amoptionsetinitialaudioport(int port) {
        return 0;
    }

    public int amoptionsetallowedmethods(String methods) {
        return 0;
    }

    public int amoptionsetaudiodscp(int dscp) {
        return 0;
    }

    public int amoptionenablewebrtcapm2(int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9,
                                        int p10, int p11, int p12, int p13, int p14, double p15, int p16, int p17,
                                        int p18, int p19, int p20, int p21, double p22) {
        return 0;
    }

    // ---------------------------------------------------------------- codecs

    public int amcodecinfomodify(int index, int enable, String name, int payload, int mode, int option) {
        return 0;
    }

    public int amcodecattrmodify(int ptime, int maxptime) {
        return 0;
    }

    /** No video runs here: video codecs are refused. */
    public int amvideocodecinfomodify(int index, int enable, String name, int payload, int mode, int option) {
        return -1;
    }

    public int amvideocodecattrmodify(int uploadBandwidth, int downloadBandwidth) {
        return -1;
    }

    public int registermsh264mediaencoder(int sdk) {
        return -1;
    }

    public int registermsh264mediadecoder(int sdk) {
        return -1;
    }

    // ---------------------------------------------------------------- registration

    /**
     * The registrar accepts the binding: a registration-success event (status 200) follows, with
     * the granted expires in its expires and contact headers. Returns the registration id.
     */
    public synchronized int amregisterstart(String identity, String registrar, String proxy, int expires) {
        String host = hostOf(registrar);
        if (identity == null || identity.length() == 0) {
            return -1;
        }
        if (host.length() == 0) {
            return -12;
        }
        Registration r = new Registration();
        r.rid = ++fLastRid;
        r.identity = identity;
        r.user = userOf(identity);
        r.host = host;
        r.expires = expires > 0 ? expires : DEFAULT_EXPIRES;
        r.lastSuccess = SystemClock.uptimeMillis();
        fRegistrations.add(r);
        queueRegistration(r, r.expires);
        pump();
        return r.rid;
    }

    /** Unregisters: a registration-success event with expires 0 follows. */
    public synchronized int amregisterstop(int rid) {
        Registration r = findRegistration(rid);
        if (r == null) {
            return -1;
        }
        fRegistrations.remove(r);
        queueRegistration(r, 0);
        pump();
        return 0;
    }

    /** Forgets the registration without telling the registrar. */
    public synchronized int amregisterremove(int rid) {
        Registration r = findRegistration(rid);
        if (r == null) {
            return -1;
        }
        fRegistrations.remove(r);
        return 0;
    }

    private Registration findRegistration(int rid) {
        for (Registration r : fRegistrations) {
            if (r.rid == rid) {
                return r;
            }
        }
        return null;
    }

    private void queueRegistration(Registration r, int expires) {
        Event e = new Event();
        e.type = EVT_REGISTRATION_SUCCESS;
        e.rid = r.rid;
        e.tid = ++fLastTid;
        e.status = 200;
        e.reason = "OK";
        e.method = "REGISTER";
        e.requestUser = r.user;
        e.request("to", r.identity).request("from", r.identity).request("expires", String.valueOf(expires));
        String contact = "<sip:" + r.user + "@" + amnetworkguessip(0) + ">;expires=" + expires;
        e.response("to", r.identity).response("contact", contact).response("expires", String.valueOf(expires));
        queue(e, 0);
    }

    // ---------------------------------------------------------------- calls

    /**
     * Places a call: proceeding (100) and ringing (180) events follow at once, and the far end
     * answers (200) ANSWER_DELAY_MS later. Returns the call id (cid).
     */
    public synchronized int amsessionstart(String from, String to, String route, String proxy) {
        return startCall(from, to, false);
    }

    /** As amsessionstart; the far end takes the call with audio only. */
    public synchronized int amsessionstartwithvideo(String from, String to, String route, String proxy) {
        return startCall(from, to, true);
    }

    private int startCall(String from, String to, boolean withVideo) {
        if (to == null || to.length() == 0) {
            return -1;
        }
        Dialog d = new Dialog();
        d.cid = ++fLastCid;
        d.did = ++fLastDid;
        d.inviteTid = ++fLastTid;
        d.state = CALLING;
        d.local = angled(from != null ? from : "");
        d.remote = angled(to);
        d.localUser = userOf(d.local);
        d.remoteUser = userOf(d.remote);
        d.callId = "call-" + d.cid + "@" + hostOf(d.remote);
        d.videoDirection = withVideo ? DIR_SENDRECV : DIR_NONE;
        fDialogs.add(d);

        Event proceeding = inviteResponse(d, EVT_CALL_PROCEEDING, 100, "Trying");
        proceeding.did = 0;
        queue(proceeding, 0);
        queue(inviteResponse(d, EVT_CALL_RINGING, 180, "Ringing"), 0);
        Event answered = inviteResponse(d, EVT_CALL_ANSWERED, 200, "OK");
        answered.response("contact", d.remote);
        answered.confirms = d;
        queue(answered, ANSWER_DELAY_MS);
        pump();
        return d.cid;
    }

    private Event inviteResponse(Dialog d, int type, int status, String reason) {
        Event e = callEvent(d, type, d.inviteTid, "INVITE", d.remoteUser);
        e.status = status;
        e.reason = reason;
        e.requestAudio = DIR_SENDRECV;
        e.requestVideo = d.videoDirection;
        e.request("from", d.local).request("to", d.remote);
        e.response("from", d.local).response("to", d.remote);
        return e;
    }

    private Event callEvent(Dialog d, int type, int tid, String method, String requestUser) {
        Event e = new Event();
        e.type = type;
        e.cid = d.cid;
        e.did = d.did;
        e.tid = tid;
        e.method = method;
        e.requestUser = requestUser;
        return e;
    }

    /**
     * Answers the far end's INVITE. 1xx: nothing comes back. 2xx: the far end's ACK follows (the
     * call is up). 3xx and above: the call is declined and a released event follows.
     */
    public synchronized int amsessionanswer(int tid, int did, int code, int withSdp) {
        Dialog d = findByDid(did);
        if (d == null || d.state != INCOMING) {
            return -1;
        }
        if (code < 200) {
            return 0;
        }
        if (code < 300) {
            d.state = CONFIRMED;
            Event ack = callEvent(d, EVT_CALL_ACK, d.inviteTid, "ACK", d.localUser);
            ack.status = code;
            ack.reason = "OK";
            ack.requestAudio = d.audioDirection;
            ack.request("from", d.remote).request("to", d.local);
            queue(ack, 0);
        } else {
            end(d);
            queue(released(d), 0);
        }
        pump();
        return 0;
    }

    /** As amsessionanswer; no video is sent. */
    public synchronized int amsessionanswerwithvideo(int tid, int did, int code, int withSdp, int withVideo) {
        return amsessionanswer(tid, did, code, withSdp);
    }

    /** Answers a request the far end sent within a call (NOTIFY, REFER, INFO); nothing comes back. */
    public synchronized int amsessionanswerrequest(int tid, int did, int code) {
        Dialog d = findByDid(did);
        return d != null && d.state != TERMINATED ? 0 : -1;
    }

    /**
     * Ends a call. An outgoing call not yet answered is cancelled (487, then released); an incoming
     * call not yet answered is declined (released); a call that is up gets a BYE, which the far end
     * answers (200, then released). A call that has already ended gives -1 and no event.
     */
    public synchronized int amsessionstop(int cid, int did, int code) {
        Dialog d = findByCid(cid);
        if (d == null || d.state == TERMINATED) {
            return -1;
        }
        int state = d.state;
        end(d);
        if (state == CALLING) {
            Event cancelled = inviteResponse(d, EVT_CALL_REQUESTFAILURE, 487, "Request Terminated");
            cancelled.requestAudio = DIR_NONE;
            queue(cancelled, 0);
        } else if (state == CONFIRMED) {
            Event bye = callEvent(d, EVT_CALL_MESSAGE_ANSWERED, ++fLastTid, "BYE", d.remoteUser);
            bye.status = 200;
            bye.reason = "OK";
            queue(bye, 0);
        }
        queue(released(d), 0);
        pump();
        return 0;
    }

    /** The call's last event; it carries no request, so the engine drops it once the call is gone. */
    private Event released(Dialog d) {
        return callEvent(d, EVT_CALL_RELEASED, d.inviteTid, null, null);
    }

    private void end(Dialog d) {
        d.state = TERMINATED;
        purge(d.cid);
    }

    /** Re-INVITE with the call sent only one way; the far end answers 200 (an answered event). */
    public synchronized int amsessionhold(int did, String music) {
        return reinvite(did, DIR_SENDONLY);
    }

    public synchronized int amsessionoffhold(int did) {
        return reinvite(did, DIR_SENDRECV);
    }

    public synchronized int amsessioninactive(int did) {
        return reinvite(did, DIR_INACTIVE);
    }

    public synchronized int amsessionrefreshwithnewsdpid(int did) {
        Dialog d = findByDid(did);
        return reinvite(did, d != null ? d.audioDirection : DIR_SENDRECV);
    }

    private int reinvite(int did, int direction) {
        Dialog d = findByDid(did);
        if (d == null || d.state != CONFIRMED) {
            return -1;
        }
        d.audioDirection = direction;
        Event e = callEvent(d, EVT_CALL_ANSWERED, ++fLastTid, "INVITE", d.remoteUser);
        e.status = 200;
        e.reason = "OK";
        e.requestAudio = direction;
        e.response("contact", d.remote);
        queue(e, 0);
        pump();
        return 0;
    }

    /** Muting is local to the media path; nothing goes to the far end. */
    public synchronized int amsessionmute(int did) {
        Dialog d = findByDid(did);
        return d != null && d.state != TERMINATED ? 0 : -1;
    }

    public synchronized int amsessionunmute(int did) {
        Dialog d = findByDid(did);
        return d != null && d.state != TERMINATED ? 0 : -1;
    }

    /**
     * Transfers the far end. It accepts the REFER (202); for a call that is up it then reports the
     * outcome (NOTIFY) and hangs up (closed, then released). A Replaces header in the target names
     * a second call, which the transfer target hangs up too. An incoming call not yet answered is
     * released after the 202.
     */
    public synchronized int amsessionrefer(int did, String referTo, String referredBy) {
        Dialog d = findByDid(did);
        if (d == null || (d.state != CONFIRMED && d.state != INCOMING)) {
            return -1;
        }
        Event accepted = callEvent(d, EVT_CALL_MESSAGE_ANSWERED, ++fLastTid, "REFER", d.remoteUser);
        accepted.status = 202;
        accepted.reason = "Accepted";
        accepted.request("refer-to", referTo);
        if (referredBy != null) {
            accepted.request("referred-by", referredBy);
        }
        queue(accepted, 0);
        if (d.state == CONFIRMED) {
            Event notify = callEvent(d, EVT_CALL_MESSAGE_NEW, ++fLastTid, "NOTIFY", d.localUser);
            notify.request("event", "refer").request("subscription-state", "terminated;reason=noresource")
                    .request("content-type", "message/sipfrag");
            queue(notify, 0);
            hangUpByFarEnd(d);
            Dialog replaced = findByCallId(replacesOf(referTo));
            if (replaced != null && replaced != d && replaced.state == CONFIRMED) {
                hangUpByFarEnd(replaced);
            }
        } else {
            d.state = TERMINATED;
            queue(released(d), 0);
        }
        pump();
        return 0;
    }

    private void hangUpByFarEnd(Dialog d) {
        d.state = TERMINATED;
        queue(callEvent(d, EVT_CALL_CLOSED, ++fLastTid, "BYE", d.localUser), 0);
        queue(released(d), 0);
    }

    /** The URI to REFER a peer to this call: the far end's URI with a Replaces header. */
    public synchronized String amsessiongetreferto(int did) {
        Dialog d = findByDid(did);
        if (d == null || d.state == TERMINATED) {
            return "";
        }
        String uri = d.remote.substring(1, d.remote.length() - 1);
        return ammessageaddheadertouri(uri, "Replaces", d.callId);
    }

    /** DTMF by SIP INFO: the far end answers each INFO with 200. */
    public synchronized int amsessionsenddtmfwithduration(int did, String digit, int durationMs) {
        Dialog d = findByDid(did);
        if (d == null || d.state != CONFIRMED || digit == null) {
            return -1;
        }
        fReceivedDtmf.append(digit);
        Event e = callEvent(d, EVT_CALL_MESSAGE_ANSWERED, ++fLastTid, "INFO", d.remoteUser);
        e.status = 200;
        e.reason = "OK";
        queue(e, 0);
        pump();
        return 0;
    }

    /** DTMF in the media stream (RFC 2833): the far end gets the digit; no SIP event. */
    public synchronized int amsessionsendrtpdtmf(int did, String digit) {
        Dialog d = findByDid(did);
        if (d == null || d.state != CONFIRMED || digit == null) {
            return -1;
        }
        fReceivedDtmf.append(digit);
        return 0;
    }

    /** No video runs here: adding video fails. */
    public synchronized int amsessionaddvideo(int did) {
        return -1;
    }

    public synchronized int amsessionstopvideo(int did) {
        return 0;
    }

    public synchronized int amsessionrejectvideo(int did, int reject) {
        return 0;
    }

    /** No media runs here, so there are no RTP statistics. */
    public synchronized AmsipRtpStats amsessiongetaudiostats(int did) {
        return null;
    }

    // ---------------------------------------------------------------- the far end, for runs and tests

    /**
     * A far end calls the most recently registered identity: an incoming-INVITE event follows, from
     * callerNumber (a number, or a SIP URI). The app answers it with amsessionanswer (200: the call
     * is up) or declines it (amsessionanswer with 486/603, or amsessionstop). Returns the call id
     * (cid), or -1 when nothing is registered.
     */
    public synchronized int simulateIncomingCall(String callerNumber) {
        Registration r = fRegistrations.isEmpty() ? null : fRegistrations.get(fRegistrations.size() - 1);
        if (r == null || callerNumber == null || callerNumber.length() == 0) {
            return -1;
        }
        Dialog d = new Dialog();
        d.cid = ++fLastCid;
        d.did = ++fLastDid;
        d.inviteTid = ++fLastTid;
        d.state = INCOMING;
        d.local = angled(r.identity);
        d.remote = callerNumber.indexOf(':') != -1 ? angled(callerNumber) : "<sip:" + callerNumber + "@" + r.host + ">";
        d.localUser = r.user;
        d.remoteUser = userOf(d.remote);
        d.callId = "call-" + d.cid + "@" + r.host;
        fDialogs.add(d);

        Event invite = callEvent(d, EVT_CALL_INVITE, d.inviteTid, "INVITE", d.localUser);
        invite.requestAudio = DIR_SENDRECV;
        invite.request("from", d.remote + ";tag=" + d.cid).request("to", d.local).request("call-id", d.callId);
        queue(invite, 0);
        pump();
        return d.cid;
    }

    /** The DTMF digits the far ends have received, in order, since the stack was initialised. */
    public synchronized String getReceivedDtmf() {
        return fReceivedDtmf.toString();
    }

    // ---------------------------------------------------------------- helpers

    private Dialog findByCid(int cid) {
        for (Dialog d : fDialogs) {
            if (d.cid == cid) {
                return d;
            }
        }
        return null;
    }

    private Dialog findByDid(int did) {
        for (Dialog d : fDialogs) {
            if (did > 0 && d.did == did) {
                return d;
            }
        }
        return null;
    }

    private Dialog findByCallId(String callId) {
        if (callId == null) {
            return null;
        }
        for (Dialog d : fDialogs) {
            if (callId.equals(d.callId)) {
                return d;
            }
        }
        return null;
    }

    private static String angled(String uri) {
        return uri.startsWith("<") ? uri : "<" + uri + ">";
    }

    /** "<sip:user@host;p>" gives "user"; a URI with no user part gives "". */
    private static String userOf(String uri) {
        if (uri == null) {
            return "";
        }
        int start = uri.indexOf(':') + 1;
        int at = uri.indexOf('@', start);
        return at != -1 ? uri.substring(start, at) : "";
    }

    /** "<sip:user@host;p>" and "sip:host" give "host". */
    private static String hostOf(String uri) {
        if (uri == null) {
            return "";
        }
        int start = uri.indexOf('@') + 1;
        if (start == 0) {
            start = uri.indexOf(':') + 1;
        }
        int end = start;
        while (end < uri.length() && ">;?".indexOf(uri.charAt(end)) == -1) {
            end++;
        }
        return uri.substring(start, end);
    }

    private static String replacesOf(String uri) {
        if (uri == null) {
            return null;
        }
        int start = uri.toLowerCase(Locale.ROOT).indexOf("replaces=");
        if (start == -1) {
            return null;
        }
        start += "replaces=".length();
        int end = start;
        while (end < uri.length() && "&>".indexOf(uri.charAt(end)) == -1) {
            end++;
        }
        try {
            return URLDecoder.decode(uri.substring(start, end), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static String escape(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
