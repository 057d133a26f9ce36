/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): a local replacement
 * written from the app's callers. This file serves call control: the caller's call lines (the
 * CallRest objects PhoneControls reads), calls placed by the server (CallMaker.makeRestCall),
 * actions on a line (among them the conference: merge, addParty, disconnectParty), and the
 * access numbers of OpenNumber, and the network's part of a call to the user's mobile. A line
 * ends in the call log.
 */
package stubs.restserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static stubs.restserver.Http.HttpError;
import static stubs.restserver.Http.Request;
import static stubs.restserver.Http.Response;
import static stubs.restserver.Store.User;
import static stubs.restserver.Store.bool;
import static stubs.restserver.Store.str;

final class CallApi {

    static final String PLACE_CALL = "v2/mobile/callcontrol/CallLine/placeCall";

    private CallApi() {
    }

    static void routes(Http.Router r) {
        r.add("GET", "v2/mobile/callcontrol/CallLine", CallApi::lines);
        r.add("POST", PLACE_CALL, CallApi::placeCall);
        r.add("GET", "v2/mobile/callcontrol/CallLine/([^/]+)", (st, req) -> Response.ok(ConfigApi.out(line(st, req))));
        r.add("POST", "v2/mobile/callcontrol/CallLine/([^/]+)/([A-Za-z]+)", CallApi::action);
        r.add("POST", "v2/mobile/callcontrol/OpenNumber", CallApi::openNumber);
    }

    private static Response lines(Store st, Request req) {
        User me = st.userOf(req);
        JsonArray results = new JsonArray();
        for (JsonObject l : st.callLines.values()) {
            if (me.userId.equals(str(l, "owner"))) {
                results.add(ConfigApi.out(l));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", results.size());
        o.add("results", results);
        return Response.ok(o);
    }

    private static JsonObject line(Store st, Request req) {
        JsonObject l = st.callLines.get(req.group(1));
        if (l == null || !st.userOf(req).userId.equals(str(l, "owner"))) {
            throw Http.notFound("Call line");
        }
        return l;
    }

    /** A party; one who is not a user gets a party resource of its own, so it can be dropped. */
    private static JsonObject party(String restUri, String label, String number, String partyId) {
        JsonObject p = new JsonObject();
        p.addProperty("restUri", restUri != null ? restUri : "v2/mobile/callcontrol/Party/" + partyId);
        p.addProperty("label", label);
        p.addProperty("number", number);
        p.addProperty("partyId", partyId);
        return p;
    }

    /**
     * POST {"destination": number}: the server first rings the caller's mobile (the line is
     * "ringing"); answering it ("answer") connects the destination ("talking").
     */
    private static Response placeCall(Store st, Request req) {
        User me = st.userOf(req);
        String destination = str(req.json(), "destination");
        if (destination == null || Store.digits(destination).isEmpty()) {
            throw new HttpError(412, "ROUTER_ERR_1_PLACECALL_DESTINATION", "destination must be a number");
        }
        return Response.ok(ConfigApi.out(newLine(st, me, destination, false)));
    }

    /**
     * The network's part of a call from {@code caller} to the user's mobile: a ringing incoming
     * GSM line, announced to the user's devices by the GSM call push (type "G", callID,
     * direction "I").
     */
    static void incomingCall(Store st, User me, String caller) {
        JsonObject l = newLine(st, me, caller, true);
        for (Store.Session s : st.sessions.values()) {
            if (s.userId.equals(me.userId)) {
                s.pushes.add(java.util.Map.of("type", "G", "callID", str(l, "lineId"), "direction", "I"));
            }
        }
    }

    /**
     * A ringing line on the user's mobile; its destination is the other party's number (the
     * caller's, for an incoming line).
     */
    private static JsonObject newLine(Store st, User me, String number, boolean incoming) {
        String id = "L" + st.nextId();
        JsonObject l = new JsonObject();
        l.addProperty("lineId", id);
        l.addProperty("restUri", "v2/mobile/callcontrol/CallLine/" + id);
        l.addProperty("party", me.restUriContact());
        l.addProperty("terminal", "mobile");
        l.addProperty("loadCallType", "GSM");
        l.addProperty("state", "ringing");
        l.addProperty("stateCause", incoming ? "incoming" : "placeCall");
        l.addProperty("isIncoming", incoming);
        l.addProperty("isRecording", false);
        l.addProperty("conference", false);
        l.addProperty("conferenceMaster", false);
        l.addProperty("destination", number);
        JsonArray parties = new JsonArray();
        parties.add(party(me.restUriContact(), st.displayName(me, me), Store.array(me.info, "mobileNumbers").isEmpty()
                ? str(me.info, "addressNumber") : Store.array(me.info, "mobileNumbers").get(0).getAsString(), id + "-1"));
        User other = st.userByNumber(number);
        parties.add(party(other == null ? null : other.restUriContact(), other == null ? number : st.displayName(other, me),
                number, id + "-2"));
        l.add("callParties", parties);
        l.addProperty("created", System.currentTimeMillis());
        l.addProperty("owner", me.userId);
        setActions(l);
        st.callLines.put(id, l);
        return l;
    }

    private static void setActions(JsonObject l) {
        List<String> a = new ArrayList<>();
        switch (str(l, "state")) {
            case "ringing":
                a.add("answer");
                a.add("disconnect");
                a.add("redirect");
                break;
            case "talking":
                a.add("disconnect");
                a.add("transfer");
                a.add(bool(l, "isRecording") ? "stopRecord" : "startRecord");
                a.add("toggleEstablished");
                a.add("merge");
                a.add("addParty");
                if (bool(l, "conference")) {
                    a.add("disconnectParty");
                }
                break;
            case "held":
                a.add("disconnect");
                a.add("toggleEstablished");
                a.add("merge");
                break;
            default:
        }
        l.add("actions", Store.strings(a));
    }

    /** POST <line>/<action>; an action the line's state does not offer answers 412. */
    private static Response action(Store st, Request req) {
        JsonObject l = line(st, req);
        String action = req.group(2);
        boolean offered = false;
        for (var e : l.getAsJsonArray("actions")) {
            offered |= e.getAsString().equals(action) || "leave".equals(action) && "disconnect".equals(e.getAsString());
        }
        if (!offered) {
            throw new HttpError(412, "ROUTER_ERR_1_ACTION_NOT_ALLOWED", action + " is not possible in state " + str(l, "state"));
        }
        switch (action) {
            case "answer":
                l.addProperty("state", "talking");
                l.addProperty("stateCause", "answered");
                l.addProperty("answered", System.currentTimeMillis());
                break;
            case "toggleEstablished":
                l.addProperty("state", "talking".equals(str(l, "state")) ? "held" : "talking");
                break;
            case "startRecord":
            case "stopRecord":
                l.addProperty("isRecording", "startRecord".equals(action));
                break;
            case "redirect":
            case "transfer":
                if (str(req.json(), "destination") == null) {
                    throw new HttpError(412, "ROUTER_ERR_1_DESTINATION", "destination is required");
                }
                // An attended transfer ({"callLine": other line}) connects the parties of both
                // lines: the user leaves both.
                if (str(req.json(), "callLine") != null) {
                    end(st, otherLine(st, l, str(req.json(), "callLine")), action);
                }
                end(st, l, action);
                return Response.ok();
            case "merge": {
                // POST {"callLine": other line}: the parties of the other line join this one,
                // which becomes a conference the user leads.
                JsonObject other = otherLine(st, l, str(req.json(), "callLine"));
                JsonArray parties = l.getAsJsonArray("callParties");
                for (var e : other.getAsJsonArray("callParties")) {
                    JsonObject p = e.getAsJsonObject();
                    if (!String.valueOf(str(l, "party")).equals(str(p, "restUri"))) {
                        parties.add(p);
                    }
                }
                st.callLines.remove(str(other, "lineId"));
                l.addProperty("state", "talking");
                l.addProperty("conference", true);
                l.addProperty("conferenceMaster", true);
                break;
            }
            case "addParty": {
                // POST {"destination": number}: the number is called into the conference.
                String destination = str(req.json(), "destination");
                if (destination == null || Store.digits(destination).isEmpty()) {
                    throw new HttpError(412, "ROUTER_ERR_1_DESTINATION", "destination must be a number");
                }
                User me = st.userOf(req);
                User callee = st.userByNumber(destination);
                JsonArray parties = l.getAsJsonArray("callParties");
                parties.add(party(callee == null ? null : callee.restUriContact(), callee == null ? destination : st.displayName(callee, me),
                        destination, str(l, "lineId") + "-" + (parties.size() + 1)));
                l.addProperty("conference", true);
                l.addProperty("conferenceMaster", true);
                break;
            }
            case "disconnectParty": {
                // POST {"party": party restUri}; a conference left with one other party is a
                // plain call again.
                String partyUri = str(req.json(), "party");
                JsonArray parties = l.getAsJsonArray("callParties");
                JsonArray kept = new JsonArray();
                for (var e : parties) {
                    if (partyUri == null || !partyUri.equals(str(e.getAsJsonObject(), "restUri"))
                            || partyUri.equals(str(l, "party"))) {
                        kept.add(e);
                    }
                }
                if (kept.size() == parties.size()) {
                    throw Http.notFound("Party " + partyUri);
                }
                l.add("callParties", kept);
                if (kept.size() <= 2) {
                    l.addProperty("conference", false);
                    l.addProperty("conferenceMaster", false);
                }
                break;
            }
            default:
                end(st, l, "normal");
                return Response.ok();
        }
        setActions(l);
        return Response.ok(ConfigApi.out(l));
    }

    /** Another line of the same user, named by its restUri. */
    private static JsonObject otherLine(Store st, JsonObject l, String restUri) {
        String id = restUri == null ? null : restUri.substring(restUri.lastIndexOf('/') + 1);
        JsonObject other = id == null ? null : st.callLines.get(id);
        if (other == null || other == l || !String.valueOf(str(l, "owner")).equals(str(other, "owner"))) {
            throw new HttpError(412, "ROUTER_ERR_1_CALLLINE", "callLine must be another line of the user");
        }
        return other;
    }

    /** Drops the line and writes its call-log entry. */
    private static void end(Store st, JsonObject l, String cause) {
        long now = System.currentTimeMillis();
        long answered = l.has("answered") ? l.get("answered").getAsLong() : 0;
        int talk = answered == 0 ? 0 : (int) ((now - answered) / 1000);
        boolean incoming = bool(l, "isIncoming");
        JsonObject log = st.addCallLog(str(l, "owner"), str(l, "destination"), incoming, incoming && answered == 0, talk,
                l.get("created").getAsLong());
        log.addProperty("disconnectCause", cause);
        st.callLines.remove(str(l, "lineId"));
    }

    /**
     * POST {"destination": number[, "service": "voicemail"]}: a number the phone dials natively,
     * which the server then connects to the destination (or to the voicemail service).
     */
    private static Response openNumber(Store st, Request req) {
        JsonObject body = req.json();
        String destination = str(body, "destination");
        boolean voicemail = "voicemail".equals(str(body, "service"));
        if (!voicemail && (destination == null || Store.digits(destination).isEmpty())) {
            throw new HttpError(412, "ROUTER_ERR_1_OPENNUMBER_DESTINATION", "destination must be a number");
        }
        JsonObject numbers = st.data.has("openNumbers") ? st.data.getAsJsonObject("openNumbers") : new JsonObject();
        JsonObject o = new JsonObject();
        o.addProperty("destination", destination);
        o.addProperty("phoneNumber", voicemail
                ? (numbers.has("voicemail") ? str(numbers, "voicemail") : st.e164("8000"))
                : (numbers.has("access") ? str(numbers, "access") : st.e164(destination)));
        o.addProperty("validUntil", String.valueOf(System.currentTimeMillis() + 60_000L));
        return Response.ok(o);
    }
}
