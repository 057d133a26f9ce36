/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): a local replacement
 * written from the app's callers. This file serves the groups (core/models/groups): the caller's
 * groups (Groups, GroupSummary), the supervised ACD groups (ACDGroupSupervision), a group's detail
 * with open hours (ACDGroupDetail), its members (ACDGroupMembers, Member), joining and leaving a
 * group, and opening or closing it.
 */
package stubs.restserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.restserver.Http.HttpError;
import static stubs.restserver.Http.Request;
import static stubs.restserver.Http.Response;
import static stubs.restserver.Store.Group;
import static stubs.restserver.Store.User;
import static stubs.restserver.Store.array;
import static stubs.restserver.Store.bool;
import static stubs.restserver.Store.str;

final class GroupApi {

    /** A group's restUri: v2/mobile/config/<groupType>/<id>, e.g. .../ACDGroup/3001. */
    private static final String GROUP = "v2/mobile/config/(\\w+Group)/([^/]+)";

    private GroupApi() {
    }

    static void routes(Http.Router r) {
        r.add("GET", "v2/mobile/config/Group", GroupApi::myGroups);
        r.add("POST", "v2/mobile/config/Group/([^/]+)/(loginUser|logoutUser)", GroupApi::switchMe);
        r.add("GET", "v2/mobile/config/RestrictedACDGroups", GroupApi::supervised);
        r.add("GET", "v2/mobile/config/Group/([^/]+)", GroupApi::groupInfo);
        r.add("GET", GROUP, (st, req) -> Response.ok(detail(st, group(st, req, false), st.userOf(req), false)));
        r.add("PUT", GROUP, GroupApi::setActive);
        r.add("GET", GROUP + "/members", GroupApi::members);
        r.add("POST", GROUP + "/members/([^/]+)/(loginUser|logoutUser)", GroupApi::switchMember);
    }

    /** Logs the user in to, or out of, every ACD group they belong to. */
    static void setAcdMemberships(Store st, User u, boolean active) {
        for (Group g : st.groups.values()) {
            if ("ACDGroup".equals(g.type()) && g.members.containsKey(u.userId)) {
                g.members.put(u.userId, active);
            }
        }
    }

    /**
     * After a change of the user's group memberships: an operator active in no ACD group is
     * logged out (and no longer paused), one active in some group is no longer logged out.
     */
    private static void syncOperator(Store st, User u) {
        boolean active = false;
        for (Group g : st.groups.values()) {
            active |= "ACDGroup".equals(g.type()) && Boolean.TRUE.equals(g.members.get(u.userId));
        }
        if (!active && !"LOGOUT".equals(u.operatorStatus)) {
            u.operatorStatus = "LOGOUT";
            u.operatorPaused = false;
            u.pauseReasonId = null;
            u.operatorStatusTime = System.currentTimeMillis();
        } else if (active && "LOGOUT".equals(u.operatorStatus)) {
            u.operatorStatus = "IDLE";
            u.operatorStatusTime = System.currentTimeMillis();
        }
    }

    /**
     * Queues the realtime messages of a change in the group: GroupsL for its members, and
     * SupGroupsL, SupGroupD and ACDMembers (with acdgroup, the group's restUri) for its
     * supervisors.
     */
    static void changed(Store st, Group g) {
        for (String member : g.members.keySet()) {
            st.push(st.users.get(member), "GroupsL", java.util.Map.of());
        }
        for (String supervisor : g.supervisors) {
            User u = st.users.get(supervisor);
            for (String listener : new String[]{"SupGroupsL", "SupGroupD", "ACDMembers"}) {
                st.push(u, listener, java.util.Map.of("acdgroup", g.restUri()));
            }
        }
    }

    /** The operator state of the user changed: their profile and every group they are in. */
    static void operatorChanged(Store st, User u) {
        st.push(u, "myselfL", java.util.Map.of());
        for (Group g : st.groups.values()) {
            if (g.members.containsKey(u.userId)) {
                changed(st, g);
            }
        }
    }

    static boolean supervises(Store st, User supervisor, User member) {
        for (Group g : st.groups.values()) {
            if (g.supervisors.contains(supervisor.userId) && g.members.containsKey(member.userId)) {
                return true;
            }
        }
        return false;
    }

    /** The group of the path; members and supervisors may read it, only supervisors may change it. */
    private static Group group(Store st, Request req, boolean toChange) {
        Group g = st.groups.get(req.group(2));
        if (g == null || !g.type().equals(req.group(1))) {
            throw Http.notFound("Group");
        }
        String me = st.userOf(req).userId;
        if (!g.supervisors.contains(me) && (toChange || !g.members.containsKey(me))) {
            throw Http.forbidden(toChange ? "Not a supervisor of this group" : "Not a member of this group");
        }
        return g;
    }

    /** Operator status of a member as ACDGroupMembers shows it. */
    private static String memberStatus(Store st, Group g, User u) {
        if (!Boolean.TRUE.equals(g.members.get(u.userId)) || "LOGOUT".equals(u.operatorStatus)) {
            return "LOGOUT";
        }
        if (u.operatorPaused) {
            return "PAUSE";
        }
        String tel = st.telephonicState(u, System.currentTimeMillis());
        if ("busy".equals(tel)) {
            return "NON_ACD_CALL";
        }
        return "ringing".equals(tel) ? "ALERTING" : "IDLE";
    }

    /**
     * The GroupSummary fields; activeMember is the viewer's own membership. groupId carries the
     * restUri, as the app matches pushed groups by restUri == groupId. restUri_GroupInfo is only in
     * the member's view (the caller's own groups): the app opens a group that has it as an agent,
     * and one without it as a supervisor.
     */
    static JsonObject summary(Store st, Group g, User viewer, boolean withGroupInfo) {
        int logged = 0;
        int paused = 0;
        int inCall = 0;
        for (Map.Entry<String, Boolean> m : g.members.entrySet()) {
            User u = st.users.get(m.getKey());
            String status = memberStatus(st, g, u);
            if (!"LOGOUT".equals(status)) {
                logged++;
            }
            if ("PAUSE".equals(status)) {
                paused++;
            }
            if ("NON_ACD_CALL".equals(status)) {
                inCall++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("groupId", g.restUri());
        o.addProperty("groupType", g.type());
        o.addProperty("alias", g.type());
        o.addProperty("label", str(g.info, "label"));
        o.addProperty("groupFreeText", str(g.info, "groupFreeText"));
        o.addProperty("addressNumber", str(g.info, "addressNumber"));
        o.add("pnNumbers", array(g.info, "pnNumbers").deepCopy());
        o.addProperty("urlPhoto", str(g.info, "urlPhoto"));
        o.addProperty("active", g.active);
        o.addProperty("activeMember", Boolean.TRUE.equals(g.members.get(viewer.userId)));
        o.addProperty("isOpen", st.isOpen(g));
        o.addProperty("nbClientsInQueue", g.active && g.info.has("clientsInQueue") ? g.info.get("clientsInQueue").getAsInt() : 0);
        o.addProperty("queueSize", g.info.has("queueSize") ? g.info.get("queueSize").getAsInt() : 0);
        o.addProperty("nbOperators", g.members.size());
        o.addProperty("nbLoggedOperators", logged);
        o.addProperty("nbInPauseOperators", paused);
        o.addProperty("nbInSyndicalPauseOperators", 0);
        o.addProperty("nbInCallOperators", inCall);
        o.addProperty("nbInNonAcdCallOperators", inCall);
        o.addProperty("nbInAcdCallOperators", 0);
        o.addProperty("restUri", g.restUri());
        if (withGroupInfo) {
            o.addProperty("restUri_GroupInfo", g.restUriGroupInfo());
        }
        JsonObject sm = new JsonObject();
        sm.addProperty("restUri", g.restUri() + "/members");
        sm.addProperty("count", g.members.size());
        o.add("summaryMembers", sm);
        return o;
    }

    /** ACDGroupDetail: the summary plus settings and the open hours as week slots. */
    static JsonObject detail(Store st, Group g, User viewer, boolean withGroupInfo) {
        JsonObject o = summary(st, g, viewer, withGroupInfo);
        o.addProperty("ringPattern", str(g.info, "ringPattern"));
        for (String f : new String[]{"acdGroupCallbackEnabled", "allowMembersEditFwd", "bypassDnd", "isGroupAcdMessageCapable",
            "isSkillBasedDistributionEnabled", "isVoiceMailNoMessage"}) {
            o.addProperty(f, bool(g.info, f));
        }
        o.addProperty("syndicalPause", 0);
        JsonArray week = new JsonArray();
        int n = 0;
        for (JsonElement e : array(g.info, "openHours")) {
            JsonObject h = e.getAsJsonObject();
            int day = h.get("dayOfWeek").getAsInt();
            int start = Store.minuteOf(str(h, "start"));
            int end = Store.minuteOf(str(h, "end"));
            JsonObject w = new JsonObject();
            w.addProperty("calendarSlotID", g.id + "-" + (++n));
            w.addProperty("type", "WeekSlot");
            w.addProperty("linkID", g.id);
            w.addProperty("active", true);
            w.addProperty("dayOfWeek", day);
            w.addProperty("dayHourStart", start / 60);
            w.addProperty("dayMinuteStart", start % 60);
            w.addProperty("dayHourEnd", end / 60);
            w.addProperty("dayMinuteEnd", end % 60);
            w.addProperty("startTime", (day - 1) * 1440 + start);
            w.addProperty("endTime", (day - 1) * 1440 + end);
            week.add(w);
        }
        JsonObject hours = new JsonObject();
        hours.addProperty("restUri", g.restUri() + "/loadOpenHours");
        hours.addProperty("name", str(g.info, "label") + " open hours");
        hours.add("weekSlots", week);
        o.add("loadOpenHours", hours);
        return o;
    }

    private static JsonObject page(List<JsonObject> all, int offset, int length) {
        JsonArray results = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + length); i++) {
            results.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", all.size());
        o.add("results", results);
        return o;
    }

    /** {count, results}: every group the caller belongs to. */
    private static Response myGroups(Store st, Request req) {
        User me = st.userOf(req);
        List<JsonObject> mine = new ArrayList<>();
        for (Group g : st.groups.values()) {
            if (g.members.containsKey(me.userId)) {
                mine.add(summary(st, g, me, true));
            }
        }
        // countGroupsActive is counted by the app from the results
        return Response.ok(page(mine, 0, mine.size()));
    }

    /** {count, results}: the ACD groups the caller supervises, paged by offset and length. */
    private static Response supervised(Store st, Request req) {
        User me = st.userOf(req);
        List<JsonObject> list = new ArrayList<>();
        for (Group g : st.groups.values()) {
            if ("ACDGroup".equals(g.type()) && g.supervisors.contains(me.userId)) {
                list.add(summary(st, g, me, false));
            }
        }
        return Response.ok(page(list, Math.max(0, req.qInt("offset", 0)), Math.max(1, req.qInt("length", 100))));
    }

    /** PUT <group>?rt=active {"active": b}: opens or closes the group. */
    private static Response setActive(Store st, Request req) {
        Group g = group(st, req, true);
        JsonObject body = req.json();
        if (!"active".equals(req.q("rt")) || !body.has("active")) {
            throw new HttpError(400, "ROUTER_ERR_1_GROUP_UPDATE", "Only rt=active with {\"active\": bool} is supported");
        }
        g.active = body.get("active").getAsBoolean();
        changed(st, g);
        return Response.ok(detail(st, g, st.userOf(req), false));
    }

    /** {count, restUri, results: [Member]}. */
    private static Response members(Store st, Request req) {
        Group g = group(st, req, false);
        JsonArray results = new JsonArray();
        long now = System.currentTimeMillis();
        User viewer = st.userOf(req);
        for (Map.Entry<String, Boolean> m : g.members.entrySet()) {
            User u = st.users.get(m.getKey());
            JsonObject o = new JsonObject();
            o.addProperty("activeMember", m.getValue());
            o.addProperty("addressNumber", str(u.info, "addressNumber"));
            o.addProperty("contactId", u.contactId());
            o.addProperty("displayName", st.displayName(u, viewer));
            String status = memberStatus(st, g, u);
            o.addProperty("operatorStatus", status);
            o.addProperty("operatorPaused", "PAUSE".equals(status));
            o.addProperty("operatorSatusTime", String.valueOf(u.operatorStatusTime));
            o.addProperty("presenceState", st.presence(u, now));
            JsonObject next = st.nextSlot(u, now);
            o.addProperty("timeNextCalendarPresenceState", next == null ? "0" : str(next, "startDateTime"));
            o.addProperty("restUri", u.restUri());
            o.addProperty("urlPhoto", str(u.info, "urlPhoto"));
            results.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", results.size());
        o.addProperty("restUri", g.restUri() + "/members");
        o.add("results", results);
        return Response.ok(o);
    }

    /** POST <group>/members/<contactId>/loginUser|logoutUser, by a supervisor or the member. */
    private static Response switchMember(Store st, Request req) {
        Group g = st.groups.get(req.group(2));
        User me = st.userOf(req);
        if (g == null || !g.type().equals(req.group(1))) {
            throw Http.notFound("Group");
        }
        String contactId = req.group(3);
        String userId = contactId.startsWith("IUser-") ? contactId.substring("IUser-".length()) : contactId;
        if (!g.members.containsKey(userId)) {
            throw Http.notFound("Member");
        }
        if (!g.supervisors.contains(me.userId) && !me.userId.equals(userId)) {
            throw Http.forbidden("Not a supervisor of this group");
        }
        g.members.put(userId, "loginUser".equals(req.group(4)));
        syncOperator(st, st.users.get(userId));
        operatorChanged(st, st.users.get(userId));
        return Response.ok();
    }

    /** GET <restUri_GroupInfo>: the detail of a group the caller belongs to, as its members see it. */
    private static Response groupInfo(Store st, Request req) {
        Group g = st.groups.get(req.group(1));
        User me = st.userOf(req);
        if (g == null) {
            throw Http.notFound("Group");
        }
        if (!g.members.containsKey(me.userId) && !g.supervisors.contains(me.userId)) {
            throw Http.forbidden("Not a member of this group");
        }
        return Response.ok(detail(st, g, me, true));
    }

    /** POST <restUri_GroupInfo>/loginUser|logoutUser: the caller joins or leaves the group. */
    private static Response switchMe(Store st, Request req) {
        Group g = st.groups.get(req.group(1));
        User me = st.userOf(req);
        if (g == null) {
            throw Http.notFound("Group");
        }
        if (!g.members.containsKey(me.userId)) {
            throw Http.forbidden("Not a member of this group");
        }
        g.members.put(me.userId, "loginUser".equals(req.group(2)));
        syncOperator(st, me);
        operatorChanged(st, me);
        return Response.ok();
    }
}
