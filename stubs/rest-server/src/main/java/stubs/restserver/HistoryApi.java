/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): a local replacement
 * written from the app's callers. This file serves the history: the unread counters (Log), the
 * call log (CallLogs: list, mark read, delete, clear), voicemails (list, audio download,
 * mark read, delete; VoicemailDetail) and the group call history (GroupCallsLogs: threads of the
 * user's groups, mark processed; GroupCallsDetail). The audio is a short tone generated as WAV
 * bytes.
 */
package stubs.restserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static stubs.restserver.Http.HttpError;
import static stubs.restserver.Http.Request;
import static stubs.restserver.Http.Response;
import static stubs.restserver.Store.User;
import static stubs.restserver.Store.bool;
import static stubs.restserver.Store.str;

final class HistoryApi {

    private HistoryApi() {
    }

    static void routes(Http.Router r) {
        r.add("GET", "v2/mobile/history/Log", HistoryApi::counters);
        r.add("GET", "v2/mobile/history/CallLog", (st, req) -> Response.ok(page(st.callLogs, st.userOf(req), req)));
        r.add("DELETE", "v2/mobile/history/CallLog", HistoryApi::clearCallLogs);
        r.add("PUT", "v2/mobile/history/CallLog/([^/]+)", (st, req) -> markRead(find(st.callLogs, st, req), req));
        r.add("DELETE", "v2/mobile/history/CallLog/([^/]+)", (st, req) -> remove(st.callLogs, find(st.callLogs, st, req), "callHistoryId"));
        r.add("GET", "v2/mobile/history/Voicemail", (st, req) -> Response.ok(page(st.voicemails, st.userOf(req), req)));
        r.add("GET", "v2/mobile/history/Voicemail/([^/]+)\\.mp3", HistoryApi::audio);
        r.add("GET", "v2/mobile/history/Voicemail/([^/]+)", (st, req) -> Response.ok(ConfigApi.out(find(st.voicemails, st, req))));
        r.add("PUT", "v2/mobile/history/Voicemail/([^/]+)", (st, req) -> markRead(find(st.voicemails, st, req), req));
        r.add("DELETE", "v2/mobile/history/Voicemail/([^/]+)", (st, req) -> remove(st.voicemails, find(st.voicemails, st, req), "id"));
        r.add("GET", "v2/mobile/history/GroupCallHistory", HistoryApi::groupCallThreads);
        r.add("PUT", "v2/mobile/history/GroupCallHistory/([^/]+)", HistoryApi::processThread);
    }

    private static int unread(Map<String, JsonObject> records, User u, String also) {
        int n = 0;
        for (JsonObject o : records.values()) {
            if (u.userId.equals(str(o, "owner")) && !bool(o, "read") && (also == null || bool(o, also))) {
                n++;
            }
        }
        return n;
    }

    /** The counters the app's Log shows: unread missed calls, text messages and voicemails. */
    private static Response counters(Store st, Request req) {
        User me = st.userOf(req);
        int texts = 0;
        for (JsonObject m : st.chatMessages) {
            if (me.userId.equals(str(m, "to")) && !MessagingApi.readBy(m, me)) {
                texts++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("unreadMissedCalls", unread(st.callLogs, me, "isMissed"));
        o.addProperty("unreadTextMessages", texts);
        o.addProperty("unreadVoiceMails", unread(st.voicemails, me, null));
        int notProcessed = 0;
        int ongoing = 0;
        for (JsonObject t : threadsOf(st, me)) {
            notProcessed += "NOT_PROCESSED".equals(str(t, "threadState")) ? 1 : 0;
            ongoing += "IN_PROGRESS".equals(str(t, "threadState")) ? 1 : 0;
        }
        o.addProperty("missedGroupsCallsCount", notProcessed);
        o.addProperty("ongoingGroupsCallsCount", ongoing);
        return Response.ok(o);
    }

    /** The group call threads of the groups the user is a member or supervisor of, newest first. */
    private static List<JsonObject> threadsOf(Store st, User me) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject t : st.groupCallThreads.values()) {
            Store.Group g = st.groups.get(str(t, "groupId"));
            if (g != null && (g.members.containsKey(me.userId) || g.supervisors.contains(me.userId))) {
                mine.add(t);
            }
        }
        mine.sort((a, b) -> Long.compare(Store.parseLong(str(b, "timestamp")), Store.parseLong(str(a, "timestamp"))));
        return mine;
    }

    /** {count, items}: every thread of the user's groups with its calls. */
    private static Response groupCallThreads(Store st, Request req) {
        JsonArray items = new JsonArray();
        for (JsonObject t : threadsOf(st, st.userOf(req))) {
            items.add(t.deepCopy());
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", items.size());
        o.add("items", items);
        return Response.ok(o);
    }

    /** PUT {"processed": bool}; a thread with a call going on stays as it is. */
    private static Response processThread(Store st, Request req) {
        JsonObject t = st.groupCallThreads.get(req.group(1));
        if (t == null || !threadsOf(st, st.userOf(req)).contains(t)) {
            throw Http.notFound("Group call thread");
        }
        JsonObject body = req.json();
        if (!body.has("processed")) {
            throw new HttpError(400, "ROUTER_ERR_1_HISTORY_UPDATE", "Only {\"processed\": bool} is supported");
        }
        if ("IN_PROGRESS".equals(str(t, "threadState"))) {
            throw new HttpError(409, "ROUTER_ERR_1_THREAD_IN_PROGRESS", "A call of the thread is going on");
        }
        t.addProperty("threadState", body.get("processed").getAsBoolean() ? "PROCESSED" : "NOT_PROCESSED");
        return Response.ok();
    }

    /** {count, offset, items}: the caller's records, newest first. */
    private static JsonObject page(Map<String, JsonObject> records, User me, Request req) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject o : records.values()) {
            if (me.userId.equals(str(o, "owner"))) {
                mine.add(o);
            }
        }
        mine.sort((a, b) -> Long.compare(Store.parseLong(str(b, "timestamp")), Store.parseLong(str(a, "timestamp"))));
        int offset = Math.max(0, req.qInt("offset", 0));
        int length = Math.max(1, req.qInt("length", req.qInt("count", 50)));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(mine.size(), offset + length); i++) {
            JsonObject item = ConfigApi.out(mine.get(i));
            item.remove("toneHz");
            items.add(item);
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", mine.size());
        o.addProperty("offset", offset);
        o.add("items", items);
        return o;
    }

    private static JsonObject find(Map<String, JsonObject> records, Store st, Request req) {
        JsonObject o = records.get(req.group(1));
        if (o == null || !st.userOf(req).userId.equals(str(o, "owner"))) {
            throw Http.notFound("History entry");
        }
        return o;
    }

    /** PUT ?rt=read {"read": true|false}. */
    private static Response markRead(JsonObject record, Request req) {
        JsonObject body = req.json();
        if (!body.has("read")) {
            throw new HttpError(400, "ROUTER_ERR_1_HISTORY_UPDATE", "Only {\"read\": bool} is supported");
        }
        record.addProperty("read", body.get("read").getAsBoolean());
        return Response.ok();
    }

    private static Response remove(Map<String, JsonObject> records, JsonObject record, String idField) {
        records.remove(str(record, idField));
        return Response.ok();
    }

    private static Response clearCallLogs(Store st, Request req) {
        String me = st.userOf(req).userId;
        for (Iterator<JsonObject> it = st.callLogs.values().iterator(); it.hasNext(); ) {
            if (me.equals(str(it.next(), "owner"))) {
                it.remove();
            }
        }
        return Response.ok();
    }

    /** GET Voicemail/<id>.mp3?dl=true: the message audio. */
    private static Response audio(Store st, Request req) {
        JsonObject v = find(st.voicemails, st, req);
        int seconds = Math.max(1, Math.min(30, v.get("durationSecond").getAsInt()));
        return Response.bytes(tone(v.get("toneHz").getAsInt(), seconds), "audio/wav");
    }

    /** A sine tone as a mono 16-bit 8 kHz WAV file. */
    static byte[] tone(int hz, int seconds) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, samples * 2);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - i) / 400.0);
            writeShort(out, (int) (Math.sin(2 * Math.PI * hz * i / rate) * 8000 * fade));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (char c : s.toCharArray()) {
            out.write(c);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v & 0xffff);
        writeShort(out, (v >>> 16) & 0xffff);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }
}
