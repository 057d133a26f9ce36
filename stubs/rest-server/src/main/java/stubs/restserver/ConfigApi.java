/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): a local replacement
 * written from the app's callers. This file serves forwarding rules (ForwardingRule and the list
 * that ForwardingRules reads), scheduled presence (CalendarSlotManager, PresenceTimeLine), the ACD
 * pause reasons and the restricted call rules (RestrictedCallRules).
 */
package stubs.restserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static stubs.restserver.Http.HttpError;
import static stubs.restserver.Http.Request;
import static stubs.restserver.Http.Response;
import static stubs.restserver.Store.User;
import static stubs.restserver.Store.array;
import static stubs.restserver.Store.bool;
import static stubs.restserver.Store.str;

/**
 * Serves each caller's forwarding rules, calendar slots, timeline, calendar, ACD pause reasons and
 * restricted call rules out of the shared Store, under the routes that routes registers. Each
 * handler resolves the caller with st.userOf(req), looks stored JsonObjects up by the id the path
 * captures, and treats a record whose "owner" differs as not found. Writes change or add the
 * stored record first, then validate it, and on an HttpError restore or remove it, so a rejected
 * request leaves the Store as it was. Responses go through out, which CallApi also uses for call
 * lines.
 */
final class ConfigApi {

    /**
     * The only forwardType values checkRule accepts; any other answers 412 LAL_60_11.
     */
    private static final Set<String> FORWARD_TYPES = Set.of("AL", "NA", "OB", "UR");
    /**
     * The only filter values checkRule accepts; checkOverlap also treats "A" as overlapping every
     * other filter.
     */
    private static final Set<String> FILTERS = Set.of("A", "X", "E", "I");
    /** The keys of WorkingForwardingRule that an update may change. */
    private static final String[] RULE_KEYS = {"activated", "label", "destination", "noAnswerForwardingDelay", "filter",
        "forwardType", "presenceStateFilter", "filterOnCallCategory", "filtersOnTargetNumber", "specificCaller"};

    private ConfigApi() {
    }

    /**
     * The ([^/]+) group of a path becomes req.group(1), which rule, slot and calendarOwner use as
     * the record id.
     */
    static void routes(Http.Router r) {
        r.add("GET", "v2/mobile/config/Forwarding", ConfigApi::rules);
        r.add("POST", "v2/mobile/config/Forwarding", ConfigApi::createRule);
        r.add("GET", "v2/mobile/config/Forwarding/([^/]+)", (st, req) -> Response.ok(out(rule(st, req))));
        r.add("PUT", "v2/mobile/config/Forwarding/([^/]+)", ConfigApi::updateRule);
        r.add("DELETE", "v2/mobile/config/Forwarding/([^/]+)", ConfigApi::deleteRule);

        r.add("POST", "v2/mobile/config/CalendarSlot", ConfigApi::createSlot);
        r.add("GET", "v2/mobile/config/CalendarSlot/([^/]+)", (st, req) -> Response.ok(out(slot(st, req))));
        r.add("PUT", "v2/mobile/config/CalendarSlot/([^/]+)", ConfigApi::updateSlot);
        r.add("DELETE", "v2/mobile/config/CalendarSlot/([^/]+)", ConfigApi::deleteSlot);
        r.add("GET", "v2/mobile/service/TimeLine/([^/]+)", ConfigApi::timeline);
        r.add("GET", "v2/mobile/Calendar/([^/]+)", ConfigApi::calendar);

        r.add("GET", "v2/mobile/config/ACDPauseReason", ConfigApi::pauseReasons);
        r.add("GET", "v2/mobile/config/RestrictedCallRule", ConfigApi::restrictedCallRules);
    }

    /** A stored record without the server's own bookkeeping ("owner"). */
    static JsonObject out(JsonObject stored) {
        // Copying before removing "owner" keeps the stored record intact and keeps the response
        // from sharing objects with the Store.
        JsonObject o = stored.deepCopy();
        o.remove("owner");
        return o;
    }

    /* ------------------------------------------------------------------ forwarding */

    private static Response rules(Store st, Request req) {
        User me = st.userOf(req);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject r : st.rules.values()) {
            if (me.userId.equals(str(r, "owner"))) {
                mine.add(r);
            }
        }
        // Ascending priorityOrder; this relies on every stored rule of the user carrying a numeric
        // priorityOrder.
        mine.sort((a, b) -> Integer.compare(a.get("priorityOrder").getAsInt(), b.get("priorityOrder").getAsInt()));
        JsonArray results = new JsonArray();
        for (JsonObject r : mine) {
            results.add(out(r));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", results.size());
        o.add("results", results);
        return Response.ok(o);
    }

    private static JsonObject rule(Store st, Request req) {
        JsonObject r = st.rules.get(req.group(1));
        // Another user's rule answers 404, the same as a missing one, so ids of other users cannot
        // be probed.
        if (r == null || !st.userOf(req).userId.equals(str(r, "owner"))) {
            throw Http.notFound("Forwarding rule");
        }
        return r;
    }

    private static void checkRule(JsonObject r) {
        String destination = str(r, "destination");
        if (destination == null || destination.isBlank()) {
            throw new HttpError(412, "LAL_60_10_Forwarding_destination", "A destination is required");
        }
        if (!FORWARD_TYPES.contains(str(r, "forwardType"))) {
            throw new HttpError(412, "LAL_60_11_Forwarding_forwardType", "forwardType must be AL, NA, OB or UR");
        }
        if (!FILTERS.contains(str(r, "filter"))) {
            throw new HttpError(412, "LAL_60_12_Forwarding_filter", "filter must be A, X, E or I");
        }
    }

    /** LAL_60_15: an active rule of the same kind already covers part of the same calls. */
    private static void checkOverlap(Store st, JsonObject rule) {
        // An inactive rule never conflicts; one that is being switched off skips the check
        // entirely.
        if (!bool(rule, "activated")) {
            return;
        }
        for (JsonObject other : st.rules.values()) {
            // The rule is already in st.rules when this runs, so the identity test stops it from
            // matching itself; other users' rules and inactive rules are ignored.
            if (other == rule || !str(rule, "owner").equals(str(other, "owner")) || !bool(other, "activated")) {
                continue;
            }
            boolean sameType = str(rule, "forwardType").equals(str(other, "forwardType"));
            // Callers overlap when either filter is "A" or both are equal; for example "X" against
            // "A" overlaps, while "X" against "E" does not.
            boolean callers = "A".equals(str(rule, "filter")) || "A".equals(str(other, "filter"))
                    || str(rule, "filter").equals(str(other, "filter"));
            if (sameType && callers && presenceOverlap(array(rule, "presenceStateFilter"), array(other, "presenceStateFilter"))) {
                throw new HttpError(412, "LAL_60_15", "Overlaps the active rule \"" + str(other, "displayLabel") + "\"");
            }
        }
    }

    private static boolean presenceOverlap(JsonArray a, JsonArray b) {
        // An empty presence list stands for every presence state, so it overlaps any other list.
        if (a.isEmpty() || b.isEmpty()) {
            return true;
        }
        for (JsonElement x : a) {
            if (Store.presenceMatches(b, x.getAsString())) {
                return true;
            }
            for (JsonElement y : b) {
                // Also counts as an overlap when an entry of b is an entry of a followed by "$"
                // and more.
                if (y.getAsString().startsWith(x.getAsString() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * POST a WorkingForwardingRule (its JSON as the app writes it). A new rule is in force at once:
     * the wizard has no activation step, so the body's "activated" is not read.
     */
    private static Response createRule(Store st, Request req) {
        User me = st.userOf(req);
        JsonObject body = req.json();
        JsonObject candidate = new JsonObject();
        // Only RULE_KEYS are copied, so ids, owner, priority or scope in the body cannot be set by
        // the client.
        for (String k : RULE_KEYS) {
            if (body.has(k)) {
                candidate.add(k, body.get(k).deepCopy());
            }
        }
        candidate.addProperty("activated", true);
        // The rule is stored before validation so that checkOverlap sees it in place; on failure
        // it is taken out again by the forwardingID that addRule gave it.
        JsonObject rule = st.addRule(me.userId, candidate);
        try {
            checkRule(rule);
            checkOverlap(st, rule);
        } catch (HttpError e) {
            st.rules.remove(str(rule, "forwardingID"));
            throw e;
        }
        return Response.ok(out(rule));
    }

    /** PUT {"activated": b} switches a rule; a WorkingForwardingRule body updates it. */
    private static Response updateRule(Store st, Request req) {
        JsonObject rule = rule(st, req);
        JsonObject before = rule.deepCopy();
        JsonObject body = req.json();
        // A body with more than one key counts as an edit, allowed only on
        // internalAddressForwarding rules; a body of just {"activated": b} (or an empty one)
        // passes this check.
        if (body.size() > 1 && !"internalAddressForwarding".equals(str(rule, "parentScope"))) {
            throw Http.forbidden("This rule cannot be changed");
        }
        // Switching a rule off needs allowDisableOnChildren on the stored rule; switching on is
        // always allowed here.
        if (body.has("activated") && !bool(body, "activated") && !bool(rule, "allowDisableOnChildren")) {
            throw Http.forbidden("This rule cannot be switched off");
        }
        for (String k : RULE_KEYS) {
            // JSON null values are skipped, so a null in the body leaves the stored field as it
            // was instead of clearing it.
            if (body.has(k) && !body.get(k).isJsonNull()) {
                rule.add(k, body.get(k).deepCopy());
            }
        }
        // displayLabel follows label, since checkOverlap quotes it in the LAL_60_15 message.
        rule.addProperty("displayLabel", str(rule, "label"));
        try {
            checkRule(rule);
            checkOverlap(st, rule);
        } catch (HttpError e) {
            // The same object is emptied and refilled from the snapshot rather than replaced, so
            // st.rules keeps holding it; the key set is copied first because removing while
            // iterating it would fail.
            for (String k : new ArrayList<>(rule.keySet())) {
                rule.remove(k);
            }
            Store.merge(rule, before);
            throw e;
        }
        return Response.ok(out(rule));
    }

    private static Response deleteRule(Store st, Request req) {
        JsonObject rule = rule(st, req);
        // Only rules under internalAddressForwarding may be deleted; others answer 403.
        if (!"internalAddressForwarding".equals(str(rule, "parentScope"))) {
            throw Http.forbidden("This rule cannot be deleted");
        }
        st.rules.remove(str(rule, "forwardingID"));
        return Response.ok();
    }

    /* ------------------------------------------------------------------ scheduled presence */

    private static JsonObject slot(Store st, Request req) {
        JsonObject s = st.slots.get(req.group(1));
        if (s == null || !st.userOf(req).userId.equals(str(s, "owner"))) {
            throw Http.notFound("Calendar slot");
        }
        return s;
    }

    /** Week slots, bank holidays and slots of an external calendar are managed elsewhere. */
    private static void checkEditable(JsonObject s) {
        // Only a plain AbsoluteTimeSlot that came from no external source (neither slotSourceName
        // nor externalSlotId) may be changed here.
        if (!"AbsoluteTimeSlot".equals(str(s, "alias")) || s.has("slotSourceName") || s.has("externalSlotId")) {
            throw Http.forbidden("This calendar slot cannot be changed here");
        }
    }

    private static void checkSlot(JsonObject s) {
        long start = Store.start(s);
        long end = Store.end(s);
        // Equal start and end times fail too, as does a start of zero or below.
        if (start <= 0 || end <= start) {
            throw new HttpError(412, "LAL_70_10_CalendarSlot_endDateTime", "endDateTime must follow startDateTime");
        }
        if (str(s, "presenceState") == null) {
            throw new HttpError(412, "LAL_70_11_CalendarSlot_presenceState", "presenceState is required");
        }
    }

    /** POST {"model":"AbsoluteTimeSlot","active":true,"calendar":"v2/mobile/Calendar/<id>", ...}. */
    private static Response createSlot(Store st, Request req) {
        User me = st.userOf(req);
        JsonObject body = req.json();
        // The calendar must match the caller's calendarUri string exactly; another user's calendar
        // answers 403.
        if (!me.calendarUri().equals(str(body, "calendar"))) {
            throw Http.forbidden("Not your calendar: " + str(body, "calendar"));
        }
        // A missing model is accepted; only a different model is refused.
        if (body.has("model") && !"AbsoluteTimeSlot".equals(str(body, "model"))) {
            throw new HttpError(412, "LAL_70_12_CalendarSlot_model", "Only AbsoluteTimeSlot can be created");
        }
        checkSlot(body);
        JsonObject slot = st.addSlot(me.userId, body);
        // Remembering the id lets deleteSlot remove this slot even if it would fail checkEditable.
        st.postedSlots.add(str(slot, "calendarSlotID"));
        return Response.ok(out(slot));
    }

    private static Response updateSlot(Store st, Request req) {
        JsonObject slot = slot(st, req);
        checkEditable(slot);
        // Validation runs on a copy holding the six editable keys from the body, so an invalid
        // update leaves the stored slot untouched; only then are its values copied into the stored
        // object.
        JsonObject candidate = slot.deepCopy();
        JsonObject body = req.json();
        for (String k : new String[]{"customPresenceState", "description", "endDateTime", "startDateTime", "presenceState", "active"}) {
            if (body.has(k)) {
                candidate.add(k, body.get(k).deepCopy());
            }
        }
        checkSlot(candidate);
        for (String k : candidate.keySet()) {
            slot.add(k, candidate.get(k));
        }
        return Response.ok(out(slot));
    }

    /** The slots the app posted, of its device calendar's source too, are the app's to delete. */
    private static Response deleteSlot(Store st, Request req) {
        JsonObject slot = slot(st, req);
        // Slots the app posted skip the editability check; any other slot must pass it to be
        // deleted.
        if (!st.postedSlots.contains(str(slot, "calendarSlotID"))) {
            checkEditable(slot);
        }
        st.slots.remove(str(slot, "calendarSlotID"));
        return Response.ok();
    }

    private static User calendarOwner(Store st, Request req) {
        User me = st.userOf(req);
        // The path id must end the caller's own calendarUri; any other id answers 404.
        if (!me.calendarUri().endsWith("/" + req.group(1))) {
            throw Http.notFound("Calendar");
        }
        return me;
    }

    /** {timeZone, items}: the slots not yet over, soonest first, paged by offset and length. */
    private static Response timeline(Store st, Request req) {
        User me = calendarOwner(st, req);
        long now = System.currentTimeMillis();
        List<JsonObject> current = new ArrayList<>();
        for (JsonObject s : st.slotsOf(me)) {
            // Slots already running are kept; only those whose end has passed are dropped, in the
            // order slotsOf returns.
            if (Store.end(s) > now) {
                current.add(s);
            }
        }
        // A negative offset becomes 0 and length is at least 1; for example offset 2 and length 3
        // over 4 current slots return slots 2 and 3, and an offset past the end returns no items.
        int offset = Math.max(0, req.qInt("offset", 0));
        int length = Math.max(1, req.qInt("length", 100));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(current.size(), offset + length); i++) {
            items.add(out(current.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("timeZone", st.zone.getId());
        o.add("items", items);
        return Response.ok(o);
    }

    /** The user's calendar; contact.calendarPresenceSlot names the slot that sets the presence now. */
    private static Response calendar(Store st, Request req) {
        User me = calendarOwner(st, req);
        JsonObject active = st.activeSlot(me, System.currentTimeMillis());
        JsonObject slot = new JsonObject();
        // With no active slot the id is written as JSON null, not left out.
        slot.addProperty("calendarSlotID", active == null ? null : str(active, "calendarSlotID"));
        JsonObject contact = new JsonObject();
        contact.addProperty("restUri", me.restUriContact());
        contact.add("calendarPresenceSlot", slot);
        JsonObject o = new JsonObject();
        o.addProperty("restUri", me.calendarUri());
        o.add("contact", contact);
        return Response.ok(o);
    }

    /** {count, items: [{label, activated, applyToVoiceCall, applyToSMS}]}: the data file's rules of the user. */
    private static Response restrictedCallRules(Store st, Request req) {
        // The copy keeps the response from sharing the user's stored array.
        JsonArray items = array(st.userOf(req).info, "restrictedCallRules").deepCopy();
        JsonObject o = new JsonObject();
        o.addProperty("count", items.size());
        o.add("items", items);
        return Response.ok(o);
    }

    private static Response pauseReasons(Store st, Request req) {
        // The pause reasons come from the data file as they are, the same for every user.
        JsonArray items = array(st.data, "pauseReasons").deepCopy();
        JsonObject o = new JsonObject();
        o.addProperty("count", items.size());
        o.add("items", items);
        return Response.ok(o);
    }
}
