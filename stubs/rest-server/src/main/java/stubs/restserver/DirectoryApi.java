/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): a local replacement
 * written from the app's callers. This file serves the directory (core/models/Contacts and
 * Contact): the lists all / favourites / VIP with search and paging, one contact, personal
 * contacts created, updated and deleted, private info (starred, VIP) and substitutes.
 */
package stubs.restserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static stubs.restserver.Http.HttpError;
import static stubs.restserver.Http.Request;
import static stubs.restserver.Http.Response;
import static stubs.restserver.Store.User;
import static stubs.restserver.Store.bool;
import static stubs.restserver.Store.str;

final class DirectoryApi {

    private static final String LISTS = "v2/mobile/directory/(all|favorites|vip|privates)/contacts";

    private DirectoryApi() {
    }

    static void routes(Http.Router r) {
        // RestKeepAlive probes this path; any authenticated answer means the server is back.
        r.add("GET", "v2/mobile/directory", (st, req) -> Response.ok());
        r.add("GET", LISTS, DirectoryApi::list);
        r.add("POST", "v2/mobile/directory/(all|privates)/contacts", DirectoryApi::create);
        r.add("GET", LISTS + "/([^/]+)", DirectoryApi::get);
        r.add("PUT", LISTS + "/([^/]+)", DirectoryApi::update);
        r.add("DELETE", LISTS + "/([^/]+)", DirectoryApi::delete);
    }

    /** A page {items, next, prev, count}; next and prev are relative links with their query. */
    private static Response list(Store st, Request req) {
        String kind = req.group(1);
        User me = st.userOf(req);
        String search = req.q("search") == null ? "" : req.q("search").replace("*", "").trim();
        List<JsonObject> hits = new ArrayList<>();
        for (String id : st.visibleContactIds(me)) {
            JsonObject c = st.contactJson(id, me, false);
            JsonObject pi = c.getAsJsonObject("privateInfo");
            if ("favorites".equals(kind) && !bool(pi, "starred")
                    || "vip".equals(kind) && !bool(pi, "applyVipService")
                    || "privates".equals(kind) && !"UserContact".equals(str(c, "alias"))) {
                continue;
            }
            if (!search.isEmpty()) {
                JsonObject m = matchings(c, search);
                if (m == null) {
                    continue;
                }
                c.add("matchings", m);
            }
            hits.add(c);
        }
        hits.sort((a, b) -> str(a, "displayName").compareToIgnoreCase(str(b, "displayName")));

        int length = Math.max(1, Math.min(200, req.qInt("length", 50)));
        int offset = Math.max(0, req.qInt("offset", 0));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + length); i++) {
            items.add(hits.get(i));
        }
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("count", hits.size());
        String base = "v2/mobile/directory/" + kind + "/contacts";
        if (offset + length < hits.size()) {
            page.addProperty("next", link(base, offset + length, length, search, req.q("listenerName")));
        }
        if (offset > 0) {
            page.addProperty("prev", link(base, Math.max(0, offset - length), length, search, req.q("listenerName")));
        }
        return Response.ok(page);
    }

    private static String link(String base, int offset, int length, String search, String listener) {
        StringBuilder sb = new StringBuilder(base).append("?offset=").append(offset).append("&length=").append(length);
        if (!search.isEmpty()) {
            sb.append("&search=").append(URLEncoder.encode(search, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        if (listener != null) {
            sb.append("&listenerName=").append(URLEncoder.encode(listener, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * The fields of the contact that match the search (the app's Contact.Matchings), or null when
     * none does. Text matches case-insensitively; a number matches on its digits, national part
     * included.
     */
    static JsonObject matchings(JsonObject c, String search) {
        String term = search.toLowerCase(Locale.ROOT);
        boolean numeric = search.matches("[+0-9 ()./-]+") && !Store.digits(search).isEmpty();
        JsonObject m = new JsonObject();
        JsonObject pub = c.has("publicInfo") ? c.getAsJsonObject("publicInfo") : new JsonObject();
        JsonObject pi = c.has("privateInfo") ? c.getAsJsonObject("privateInfo") : new JsonObject();

        textMatch(m, "label", str(c, "displayName"), term);
        for (JsonObject src : new JsonObject[]{pub, pi}) {
            for (String f : new String[]{"firstName", "lastName", "nickName", "department", "title", "company"}) {
                textMatch(m, f, str(src, f), term);
            }
            if (!m.has("emails")) {
                for (JsonElement e : Store.array(src, "emails")) {
                    textMatch(m, "emails", e.getAsString(), term);
                }
            }
        }
        if (numeric) {
            numberMatch(m, "addressNumber", str(pub, "addressNumber"), search, false);
            for (JsonElement e : Store.array(pub, "pstnNumbers")) {
                numberMatch(m, "pstnNumbers", e.getAsString(), search, true);
            }
            for (JsonElement e : Store.array(pub, "plmnNumbers")) {
                numberMatch(m, "plmnNumbers", e.getAsString(), search, true);
            }
            numberMatch(m, "mobileNumbers", str(pi, "defaultNumber"), search, false);
            for (String f : new String[]{"mobileNumbers", "homeNumbers", "workNumbers"}) {
                for (JsonElement e : Store.array(pi, f)) {
                    numberMatch(m, f, e.getAsString(), search, false);
                }
            }
        }
        return m.size() == 0 ? null : m;
    }

    private static void textMatch(JsonObject m, String field, String value, String term) {
        if (value != null && !m.has(field) && value.toLowerCase(Locale.ROOT).contains(term)) {
            m.addProperty(field, value);
        }
    }

    private static void numberMatch(JsonObject m, String field, String value, String search, boolean asArray) {
        if (value == null) {
            return;
        }
        String dv = Store.digits(value);
        String ds = Store.digits(search);
        if (!dv.contains(ds) && !Store.sameNumber(value, search)) {
            return;
        }
        if (asArray) {
            if (!m.has(field)) {
                m.add(field, new JsonArray());
            }
            m.getAsJsonArray(field).add(value);
        } else if (!m.has(field)) {
            m.addProperty(field, value);
        }
    }

    /** POST {"privateInfo": {...}}: a new personal contact of the caller (also the import of a phone contact). */
    private static Response create(Store st, Request req) {
        User me = st.userOf(req);
        JsonObject body = req.json();
        if (!body.has("privateInfo") || !body.get("privateInfo").isJsonObject()) {
            throw new HttpError(400, "ROUTER_ERR_1_CONTACT_PRIVATEINFO", "privateInfo is missing");
        }
        JsonObject pi = body.getAsJsonObject("privateInfo").deepCopy();
        boolean hasNumber = str(pi, "defaultNumber") != null;
        for (String f : new String[]{"mobileNumbers", "homeNumbers", "workNumbers", "emails"}) {
            hasNumber |= !Store.array(pi, f).isEmpty();
        }
        if (Store.personalName(pi).isEmpty() && !hasNumber) {
            throw new HttpError(412, "LAL_20_21_UserContact_lastName", "A contact needs a name, a company or a number");
        }
        String id = st.addPersonalContact(me.userId, pi);
        return Response.ok(st.contactJson(id, me, true));
    }

    private static String visibleId(Store st, Request req) {
        String id = req.group(2);
        if (!st.isVisible(st.userOf(req), id)) {
            throw Http.notFound("Contact");
        }
        return id;
    }

    private static Response get(Store st, Request req) {
        return Response.ok(st.contactJson(visibleId(st, req), st.userOf(req), true));
    }

    /**
     * PUT {"privateInfo": {...}} merges into the private info (the contact's own for a personal
     * contact, the caller's view of it otherwise). PUT {"relations": {"substitutes": [restUri...]}}
     * on one's own contact replaces the substitutes.
     */
    private static Response update(Store st, Request req) {
        User me = st.userOf(req);
        String id = visibleId(st, req);
        JsonObject body = req.json();
        if (body.has("privateInfo") && body.get("privateInfo").isJsonObject()) {
            Store.merge(st.privateInfoFor(me, id), body.getAsJsonObject("privateInfo"));
        }
        if (body.has("relations") && body.get("relations").isJsonObject()) {
            if (!id.equals(me.contactId())) {
                throw Http.forbidden("Only your own relations can be changed");
            }
            JsonObject rel = body.getAsJsonObject("relations");
            if (rel.has("substitutes")) {
                List<String> subs = new ArrayList<>();
                for (JsonElement e : rel.getAsJsonArray("substitutes")) {
                    String sid = Store.contactIdOf(e.getAsString());
                    // Users and group addresses, as the app's Contact.canBeSubstitute allows.
                    if (!(sid.startsWith("IUser-") || sid.startsWith("GroupAddress-")) || st.contactFor(sid) == null
                            || sid.equals(me.contactId())) {
                        throw new HttpError(412, "LAL_20_30_IUser_substitutes", "Not a possible substitute: " + e.getAsString());
                    }
                    if (!subs.contains(sid)) {
                        subs.add(sid);
                    }
                }
                me.substitutes.clear();
                me.substitutes.addAll(subs);
            }
        }
        return Response.ok(st.contactJson(id, me, true));
    }

    private static Response delete(Store st, Request req) {
        String id = visibleId(st, req);
        if (!id.startsWith("UserContact-")) {
            throw Http.forbidden("Only personal contacts can be deleted");
        }
        st.personalContacts.remove(id);
        return Response.ok();
    }
}
