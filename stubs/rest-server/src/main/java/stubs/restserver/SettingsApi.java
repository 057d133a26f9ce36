/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): a local replacement
 * written from the app's callers. This file serves the user's settings that have no other home:
 * the IVR languages (LanguagesIVR), the user restrictions (UserRestrictions) and the voicemail
 * settings with their recorded greetings (core/models/voicemail/VoicemailSettings).
 */
package stubs.restserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static stubs.restserver.Http.HttpError;
import static stubs.restserver.Http.Request;
import static stubs.restserver.Http.Response;
import static stubs.restserver.Store.User;
import static stubs.restserver.Store.array;
import static stubs.restserver.Store.bool;
import static stubs.restserver.Store.str;

final class SettingsApi {

    private static final String VM = "v2/mobile/config/VoicemailSettings";
    private static final List<String> RECORDED = List.of("AudioName", "Greeting", "TemporaryGreeting");
    private static final List<String> GREETINGS = List.of("AudioName", "Greeting", "PhoneNumber", "TemporaryGreeting");

    private SettingsApi() {
    }

    static void routes(Http.Router r) {
        r.add("GET", "v2/mobile/config/LanguagesIVR", (st, req) -> Response.ok(list(ivrLanguages(st))));
        r.add("GET", "v2/mobile/config/UserRestrictions", (st, req) -> Response.ok(restrictions(st, st.userOf(req))));
        r.add("GET", VM, (st, req) -> Response.ok(voicemail(st, st.userOf(req))));
        r.add("PUT", VM, SettingsApi::updateVoicemail);
        r.add("POST", VM + "/audios/(\\w+)", SettingsApi::upload);
        r.add("GET", VM + "/audios/(\\w+)", SettingsApi::download);
    }

    private static JsonObject list(JsonArray items) {
        JsonObject o = new JsonObject();
        o.addProperty("count", items.size());
        o.add("items", items);
        return o;
    }

    /** [{code, label, labelCurrent}] from the data file's ivrLanguages. */
    static JsonArray ivrLanguages(Store st) {
        return array(st.data, "ivrLanguages").deepCopy();
    }

    /** The data file's userRestrictions, overridden key by key by the user's own. */
    static JsonObject restrictions(Store st, User u) {
        JsonObject o = st.data.has("userRestrictions") ? st.data.getAsJsonObject("userRestrictions").deepCopy() : new JsonObject();
        if (u.info.has("userRestrictions")) {
            Store.merge(o, u.info.getAsJsonObject("userRestrictions"));
        }
        return o;
    }

    /* ------------------------------------------------------------------ voicemail */

    /**
     * The stored settings of the user: isVoiceMailNoMessage, isSmsNotification, emailNotification,
     * current (the active greeting), endTimeInMillis (of a temporary greeting). Made on first use
     * from the user's voicemailSettings in the data file, whose greetings are generated tones.
     */
    private static JsonObject stored(Store st, User u) {
        return st.voicemailSettings.computeIfAbsent(u.userId, k -> {
            JsonObject src = u.info.has("voicemailSettings") ? u.info.getAsJsonObject("voicemailSettings") : new JsonObject();
            JsonObject s = new JsonObject();
            s.addProperty("isVoiceMailNoMessage", bool(src, "isVoiceMailNoMessage"));
            s.addProperty("isSmsNotification", bool(src, "isSmsNotification"));
            s.addProperty("emailNotification", src.has("emailNotification") ? str(src, "emailNotification") : "NoNotification");
            s.addProperty("current", src.has("current") ? str(src, "current") : "PhoneNumber");
            if (src.has("greetings")) {
                for (String type : src.getAsJsonObject("greetings").keySet()) {
                    JsonObject g = src.getAsJsonObject("greetings").getAsJsonObject(type);
                    int hz = g.has("toneHz") ? g.get("toneHz").getAsInt() : 440;
                    int seconds = g.has("seconds") ? g.get("seconds").getAsInt() : 2;
                    st.greetings.put(u.userId + "/" + type, HistoryApi.tone(hz, seconds));
                }
            }
            return s;
        });
    }

    private static boolean hasAudio(Store st, User u, String type) {
        return st.greetings.containsKey(u.userId + "/" + type);
    }

    /** The VoicemailSettings JSON; an expired temporary greeting gives way to the greeting (or the number). */
    private static JsonObject voicemail(Store st, User u) {
        JsonObject s = stored(st, u);
        if ("TemporaryGreeting".equals(str(s, "current")) && Store.parseLong(str(s, "endTimeInMillis")) <= System.currentTimeMillis()) {
            s.addProperty("current", hasAudio(st, u, "Greeting") ? "Greeting" : "PhoneNumber");
            s.remove("endTimeInMillis");
        }
        JsonObject o = new JsonObject();
        o.addProperty("isVoiceMailNoMessage", bool(s, "isVoiceMailNoMessage"));
        o.addProperty("isSmsNotification", bool(s, "isSmsNotification"));
        o.addProperty("emailNotification", str(s, "emailNotification"));
        JsonObject audios = new JsonObject();
        JsonObject current = new JsonObject();
        current.addProperty("name", str(s, "current"));
        if (s.has("endTimeInMillis")) {
            current.addProperty("endTimeInMillis", str(s, "endTimeInMillis"));
        }
        audios.add("current", current);
        for (String type : RECORDED) {
            JsonObject a = new JsonObject();
            if (hasAudio(st, u, type)) {
                JsonArray files = new JsonArray();
                files.add(type + ".mp4");
                a.add("files", files);
            }
            audios.add(type, a);
        }
        o.add("audios", audios);
        return o;
    }

    /**
     * PUT with any of isVoiceMailNoMessage, isSmsNotification, emailNotification (checked against
     * the user restrictions) and audios.current {name, endTimeInMillis} (a recorded greeting must
     * exist; a temporary one needs an end in the future). Nothing changes unless all are valid.
     */
    private static Response updateVoicemail(Store st, Request req) {
        User u = st.userOf(req);
        JsonObject s = stored(st, u);
        JsonObject body = req.json();
        JsonObject limits = restrictions(st, u);
        JsonObject next = s.deepCopy();
        if (body.has("isVoiceMailNoMessage")) {
            next.addProperty("isVoiceMailNoMessage", bool(body, "isVoiceMailNoMessage"));
        }
        if (body.has("isSmsNotification")) {
            boolean sms = bool(body, "isSmsNotification");
            if (sms && !bool(limits, "voicemailNotificationsBySMSAllowed")) {
                throw Http.forbidden("SMS notifications are not allowed for this user");
            }
            next.addProperty("isSmsNotification", sms);
        }
        if (body.has("emailNotification")) {
            String mail = str(body, "emailNotification");
            boolean allowed = false;
            for (JsonElement e : array(limits, "voicemailNotificationEmailAllowed")) {
                allowed |= e.getAsString().equals(mail);
            }
            if (!allowed) {
                throw new HttpError(412, "LAL_140_10_VoicemailSettings_emailNotification", "E-mail notification not allowed: " + mail);
            }
            next.addProperty("emailNotification", mail);
        }
        JsonObject audios = body.has("audios") && body.get("audios").isJsonObject() ? body.getAsJsonObject("audios") : null;
        if (audios != null && audios.has("current") && audios.get("current").isJsonObject()) {
            JsonObject current = audios.getAsJsonObject("current");
            String name = str(current, "name");
            if (!GREETINGS.contains(name)) {
                throw new HttpError(412, "LAL_140_11_VoicemailSettings_current", "Unknown greeting " + name);
            }
            if (RECORDED.contains(name) && !hasAudio(st, u, name)) {
                throw new HttpError(412, "LAL_140_12_VoicemailSettings_current", "Nothing recorded for " + name);
            }
            next.addProperty("current", name);
            next.remove("endTimeInMillis");
            if ("TemporaryGreeting".equals(name)) {
                String end = str(current, "endTimeInMillis") != null ? str(current, "endTimeInMillis") : str(s, "temporaryEnd");
                if (Store.parseLong(end) <= System.currentTimeMillis()) {
                    throw new HttpError(412, "LAL_140_13_VoicemailSettings_endTimeInMillis", "The temporary greeting must end in the future");
                }
                next.addProperty("endTimeInMillis", end);
            }
        }
        for (String k : next.keySet()) {
            s.add(k, next.get(k));
        }
        s.keySet().retainAll(next.keySet());
        return Response.ok(voicemail(st, u));
    }

    /** POST audios/<type>[?endTimeInMillis=ms]: multipart/form-data with the audio in part "file". */
    private static Response upload(Store st, Request req) {
        User u = st.userOf(req);
        String type = req.group(1);
        if (!RECORDED.contains(type)) {
            throw Http.notFound("Greeting " + type);
        }
        byte[] audio = FilesApi.part(req, "file");
        if (audio == null || audio.length == 0) {
            throw new HttpError(400, "ROUTER_ERR_1_NO_FILE", "A non-empty multipart part \"file\" is required");
        }
        JsonObject s = stored(st, u);
        st.greetings.put(u.userId + "/" + type, audio);
        if ("TemporaryGreeting".equals(type) && req.q("endTimeInMillis") != null) {
            s.addProperty("temporaryEnd", req.q("endTimeInMillis"));
        }
        return Response.ok(voicemail(st, u));
    }

    /** GET audios/<type>?dl=true: the recorded greeting, 404 when there is none. */
    private static Response download(Store st, Request req) {
        User u = st.userOf(req);
        stored(st, u);
        byte[] audio = st.greetings.get(u.userId + "/" + req.group(1));
        if (audio == null) {
            throw Http.notFound("Greeting " + req.group(1));
        }
        boolean wav = audio.length > 4 && new String(audio, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF");
        return Response.bytes(audio, wav ? "audio/wav" : "audio/mp4");
    }
}
