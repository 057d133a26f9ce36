/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): a local replacement
 * written from the app's callers. This file serves login (RestLogin, CapabilitiesAndVersionSync;
 * a version below the data file's minimumApplicationVersion is refused with 409), logout, SSPR,
 * the user profile (its fetch and updates, password change, caller IDs, operator status),
 * presence, the availability attendant, the incoming-call preference, the service list, E.164,
 * recording URLs and the web version (WebApplication).
 */
package stubs.restserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static stubs.restserver.Http.HttpError;
import static stubs.restserver.Http.Request;
import static stubs.restserver.Http.Response;
import static stubs.restserver.Store.User;
import static stubs.restserver.Store.array;
import static stubs.restserver.Store.bool;
import static stubs.restserver.Store.str;

final class AuthApi {

    static final String SESSION_COOKIE = "VERASESSION";
    static final String TWO_STEP_COOKIE = "VERA2STEP";
    private static final long TWO_STEP_VALIDITY = 5 * 60_000L;

    private AuthApi() {
    }

    static void routes(Http.Router r) {
        r.addPublic("POST", "v2/mobile/auth/MobileLogin", AuthApi::login);
        r.add("GET", "v2/mobile/auth/MobileLogout", AuthApi::logout);
        r.addPublic("GET", "v2/mobile/auth/Sspr", AuthApi::sspr);
        // The sspr answer points here, and the page is fixed HTML with no form, so no password can
        // be reset through this server, unlike the operator's self-service password reset that it
        // stands in for.
        r.addPublic("GET", "/sspr", (st, req) -> Response.html("<html><body><h1>Password reset</h1>"
                + "<p>Stand-in page of the operator's self-service password reset.</p></body></html>"));
        r.add("GET", "v2/mobile/service/WebApplication", AuthApi::webApplications);
        // The urlLogin from webApplications leads here, to one fixed HTML page rather than the
        // full web version of the service, so nothing can be done or logged into there.
        r.addPublic("GET", "/webapp", (st, req) -> Response.html("<html><body><h1>Web version</h1>"
                + "<p>Stand-in page of the full web version of the service.</p></body></html>"));
        r.add("GET", "v2/mobile/config/Myself", (st, req) -> Response.ok(profile(st, st.userOf(req))));
        r.add("GET", "v2/mobile/config/IUser/([^/]+)", (st, req) -> Response.ok(profile(st, own(st, req))));
        r.add("PUT", "v2/mobile/config/IUser/([^/]+)", AuthApi::updateProfile);
        r.add("GET", "v2/mobile/config/PasswordPolicy", (st, req) -> Response.ok(policy(st)));
        r.add("GET", "v2/mobile/config/IUser/([^/]+)/CallerIds", AuthApi::callerIds);
        r.add("PUT", "v2/mobile/config/IUser/([^/]+)/customCallerID", AuthApi::updateCallerId);
        r.add("POST", "v2/mobile/config/IUser/([^/]+)/(operatorLogin|operatorLogout|operatorStartPause|operatorCancelPause)", AuthApi::operator);
        r.add("POST", "v2/mobile/config/IUser/(.+)/loadVerbaUrl", AuthApi::verba);
        // The loadVerbaUrl answer points here, to one fixed page that lists no call recordings,
        // unlike the operator's recording portal; it only echoes the path segment, with every
        // character other than letters, digits and @._- removed before it goes into the HTML
        // ("a<b>@x" shows as "ab@x").
        r.addPublic("GET", "/recordings/([^/]+)", (st, req) -> Response.html("<html><body><h1>Call recordings</h1>"
                + "<p>Stand-in page of the recording portal for " + req.group(1).replaceAll("[^A-Za-z0-9@._-]", "") + ".</p></body></html>"));
        r.add("GET", "v2/mobile/service/Presence", (st, req) -> Response.ok(presence(st, st.userOf(req))));
        r.add("PUT", "v2/mobile/service/Presence", AuthApi::updatePresence);
        r.add("POST", "v2/mobile/service/IncomingCallPreference", AuthApi::incomingCallPreference);
        r.add("GET", "v2/mobile/service/AvailabilityAttendant", (st, req) -> Response.ok(attendantOf(st, req).deepCopy()));
        r.add("PUT", "v2/mobile/service/AvailabilityAttendant", AuthApi::updateAttendant);
        r.add("GET", "v2/mobile/service/AvailableServices", (st, req) -> Response.ok(array(st.data, "services").deepCopy()));
        r.add("GET", "v2/mobile/service/E164", AuthApi::e164);
    }

    /* ------------------------------------------------------------------ login */

    /**
     * With Basic credentials ("ENDUSER:" + login, password) and X-application "mobileApi" this is
     * a user login; without them it is the periodic login of a running session (its token in
     * X-application), which only reads the body.
     */
    private static Response login(Store st, Request req) {
        checkApplicationVersion(st, req);
        String auth = req.header("Authorization");
        if (auth == null) {
            Store.Session s = st.sessions.get(req.header("X-application"));
            if (s == null) {
                throw new HttpError(401, "ROUTER_ERR_1_SESSION_EXPIRED", "No valid session");
            }
            return Response.ok(loginBody(st, st.users.get(s.userId)));
        }
        if (!"mobileApi".equals(req.header("X-application"))) {
            throw new HttpError(403, "ROUTER_ERR_1_UNKNOWN_APPLICATION", "Unknown application");
        }
        String[] cred = basic(auth);
        User u = cred == null ? null : st.userByLogin(cred[0]);
        if (u == null || u.password == null) {
            throw invalidCredentials();
        }
        long now = System.currentTimeMillis();
        st.pending.values().removeIf(p -> p.expires < now);

        String pendingId = cookie(req, TWO_STEP_COOKIE);
        Store.Pending p = pendingId == null ? null : st.pending.get(pendingId);
        if (u.twoStep != null && p != null && p.userId.equals(u.userId)) {
            if (cred[1].equals(p.token)) {
                st.pending.remove(pendingId);
                return success(st, u, req);
            }
            if (!cred[1].equals(u.password)) {
                throw new HttpError(401, "ROUTER_ERR_1_LOGIN_VALIDATION_ERROR", "Wrong second-step code");
            }
        }
        if (!cred[1].equals(u.password)) {
            throw invalidCredentials();
        }
        if (u.twoStep != null) {
            return firstStep(st, u);
        }
        return success(st, u, req);
    }

    private static HttpError invalidCredentials() {
        return new HttpError(401, "ERR_1_LOGIN_INVALID_CREDENTIALS", "Invalid login or password");
    }

    /** [login, password] from "Basic base64(ENDUSER:login:password)", or null. */
    /**
     * With "minimumApplicationVersion" in the data file, an older applicationVersion in the device
     * body ("1.0.161002", compared number by number) is refused with 409: the app must be
     * upgraded (AppUpdateService's forced upgrade).
     */
    private static void checkApplicationVersion(Store st, Request req) {
        String minimum = str(st.data, "minimumApplicationVersion");
        String version = str(req.json(), "applicationVersion");
        if (minimum == null || version == null) {
            return;
        }
        String[] v = version.split("\\.");
        String[] m = minimum.split("\\.");
        for (int i = 0; i < Math.max(v.length, m.length); i++) {
            long a = i < v.length ? Long.parseLong(Store.digits(v[i]).isEmpty() ? "0" : Store.digits(v[i])) : 0;
            long b = i < m.length ? Long.parseLong(Store.digits(m[i]).isEmpty() ? "0" : Store.digits(m[i])) : 0;
            if (a != b) {
                if (a < b) {
                    throw new HttpError(409, "ROUTER_ERR_1_UPGRADE_REQUIRED", "Application version " + version + " is below " + minimum);
                }
                return;
            }
        }
    }

    private static String[] basic(String header) {
        if (!header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!decoded.startsWith("ENDUSER:")) {
            return null;
        }
        String rest = decoded.substring("ENDUSER:".length());
        int colon = rest.indexOf(':');
        return colon < 0 ? null : new String[]{rest.substring(0, colon), rest.substring(colon + 1)};
    }

    static String cookie(Request req, String name) {
        for (String h : req.headers.getOrDefault("Cookie", java.util.List.of())) {
            for (String part : h.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /**
     * 412 with the mechanism; the second login sends the SMS code (or, for USSD, the token) as its
     * password together with the cookie set here.
     */
    private static Response firstStep(Store st, User u) {
        String mechanism = u.twoStep.has("mechanism") ? str(u.twoStep, "mechanism") : "other";
        String expected;
        JsonObject body = new JsonObject();
        body.addProperty("mechanism2stepAuth", mechanism);
        // Nothing is delivered to the user here: for SMS and any other mechanism except USSD, the
        // expected code is the fixed "code" in the user's twoStep data, where a real SMS second
        // step would send a code by SMS. The USSD token is 100000 + (nextId × 7919) mod 900000, so
        // nextId 3 gives 123757.
        if ("ussd".equalsIgnoreCase(mechanism)) {
            expected = String.valueOf(100000 + st.nextId() * 7919 % 900000);
            body.addProperty("ussdPattern", u.twoStep.has("ussdPattern") ? str(u.twoStep, "ussdPattern") : "*100*[token]#");
            body.addProperty("token", expected);
        } else {
            expected = str(u.twoStep, "code");
        }
        String id = Store.token(16);
        st.pending.put(id, new Store.Pending(u.userId, expected, System.currentTimeMillis() + TWO_STEP_VALIDITY));
        return Response.json(412, body).header("Set-Cookie", TWO_STEP_COOKIE + "=" + id + "; Path=/; HttpOnly");
    }

    private static Response success(Store st, User u, Request req) {
        Store.Session s = st.newSession(u, req.json());
        return Response.ok(loginBody(st, u))
                .header("X-application", s.token)
                .header("X-Refresh-Token", s.refreshToken)
                .header("Set-Cookie", SESSION_COOKIE + "=" + s.cookie + "; Path=/restletrouter; HttpOnly");
    }

    /**
     * What the app reads from the login answer: capabilities (ApplicationCapabilities),
     * mobilePreferences (AppUpdateService), the restricted flag, and the softphone settings.
     */
    static JsonObject loginBody(Store st, User u) {
        JsonObject b = new JsonObject();
        b.addProperty("serverVersion", str(st.data, "serverVersion"));
        JsonArray caps = new JsonArray();
        for (JsonElement e : array(st.data, "capabilities")) {
            JsonObject c = new JsonObject();
            c.addProperty("name", e.getAsString());
            c.addProperty("isSupported", true);
            c.addProperty("isObsolete", false);
            caps.add(c);
        }
        b.add("capabilities", caps);
        b.add("mobilePreferences", st.data.has("mobilePreferences") ? st.data.get("mobilePreferences").deepCopy() : new JsonObject());
        b.addProperty("applicationRestricted", bool(st.data, "applicationRestricted"));
        b.addProperty("userId", u.userId);
        b.addProperty("login", u.login);

        JsonObject sp = st.data.has("softphone") ? st.data.getAsJsonObject("softphone") : new JsonObject();
        int port = sp.has("sipPort") ? sp.get("sipPort").getAsInt() : 5060;
        String server = sp.has("serverAddress") ? str(sp, "serverAddress") : st.host;
        b.addProperty("community", sp.has("community") ? str(sp, "community") : "vera");
        b.addProperty("serverAddress", server);
        b.addProperty("proxyAddress", st.host + ":" + port);
        b.addProperty("registerId", u.userId);
        b.addProperty("devicePassword", u.sipPassword);
        b.addProperty("tlsActivated", bool(sp, "tlsActivated"));
        b.addProperty("srtpActivated", bool(sp, "srtpActivated"));
        b.addProperty("serverCodecsEnabled", sp.has("serverCodecsEnabled") ? str(sp, "serverCodecsEnabled") : "PCMA,PCMU");
        if (u.flag("isSoftphoneSecureAllowed")) {
            int e2eePort = sp.has("e2eeSipPort") ? sp.get("e2eeSipPort").getAsInt() : port + 1;
            b.addProperty("E2EE_proxyAddress", st.host + ":" + e2eePort);
            b.addProperty("E2EE_registerId", u.userId + "s");
            b.addProperty("E2EE_devicePassword", u.sipPassword);
            b.addProperty("E2EE_tlsActivated", true);
            b.addProperty("E2EE_srtpActivated", true);
        }
        return b;
    }

    private static Response logout(Store st, Request req) {
        st.sessions.remove(req.session.token);
        return Response.ok();
    }

    private static Response sspr(Store st, Request req) {
        JsonObject o = new JsonObject();
        o.addProperty("sspr", st.baseUrl + "/sspr");
        return Response.ok(o);
    }

    /** {"webApps": [{name, urlLogin}]}: the full web version (IstraWebViewActivity loads urlLogin). */
    private static Response webApplications(Store st, Request req) {
        st.userOf(req);
        JsonObject app = new JsonObject();
        app.addProperty("name", "Web");
        app.addProperty("urlLogin", st.baseUrl + "/webapp");
        JsonArray apps = new JsonArray();
        apps.add(app);
        JsonObject o = new JsonObject();
        o.add("webApps", apps);
        return Response.ok(o);
    }

    /* ------------------------------------------------------------------ profile */

    /** The user named in the path, which must be the caller. */
    private static User own(Store st, Request req) {
        User me = st.userOf(req);
        if (!me.userId.equals(req.group(1))) {
            throw Http.forbidden("Only your own profile can be read or changed");
        }
        return me;
    }

    /** The UserProfile: the data file's flags and settings plus what the server keeps up to date. */
    static JsonObject profile(Store st, User u) {
        long now = System.currentTimeMillis();
        JsonObject p = u.profile.deepCopy();
        p.addProperty("userId", u.userId);
        p.addProperty("userName", u.login);
        p.addProperty("restUriContact", u.restUriContact());
        p.addProperty("restUri", u.restUri());
        p.addProperty("placeCallUri", Http.PREFIX + CallApi.PLACE_CALL);
        JsonArray mobiles = array(u.info, "mobileNumbers");
        p.addProperty("currentPlmnNumber", mobiles.isEmpty() ? null : mobiles.get(0).getAsString());

        JsonObject user = section(p, "user");
        user.addProperty("calendar", u.calendarUri());
        user.addProperty("presenceState", st.presence(u, now));
        user.addProperty("customPresenceState", st.customPresence(u, now));
        JsonObject next = st.nextSlot(u, now);
        user.addProperty("nextCalendarPresenceState", next == null ? null : str(next, "presenceState"));
        user.addProperty("timeNextCalendarPresenceState", next == null ? null : str(next, "startDateTime"));
        user.addProperty("callerId", u.hideCallerId ? null : u.callerIdUri);

        JsonObject ext = section(p, "extension");
        ext.addProperty("telephonicState", st.telephonicState(u, now));
        ext.addProperty("operatorStatus", u.operatorStatus);
        ext.addProperty("operatorPaused", u.operatorPaused);
        ext.addProperty("urlPhoto", str(u.info, "urlPhoto"));

        int unread = 0;
        for (JsonObject v : st.voicemails.values()) {
            if (u.userId.equals(str(v, "owner")) && !bool(v, "read")) {
                unread++;
            }
        }
        JsonObject mailbox = new JsonObject();
        mailbox.addProperty("count", unread);
        mailbox.addProperty("full", false);
        p.add("mailbox", mailbox);

        JsonObject ids = new JsonObject();
        JsonObject call = new JsonObject();
        call.addProperty("hideCallerID", u.hideCallerId);
        for (JsonObject c : u.callerIds) {
            if (str(c, "restUri").equals(u.callerIdUri)) {
                call.addProperty("restUri", str(c, "restUri"));
                call.addProperty("callerID", str(c, "displayNumber"));
                call.addProperty("label", str(c, "label"));
                call.addProperty("pstnNumber", str(c, "displayNumber"));
            }
        }
        ids.add("call", call);
        JsonObject sms = new JsonObject();
        sms.addProperty("isSmsCLICustomized", false);
        sms.addProperty("pstnNumber", mobiles.isEmpty() ? null : mobiles.get(0).getAsString());
        ids.add("sms", sms);
        p.add("customCallerIDs", ids);

        JsonObject services = section(p, "externalServices");
        if (u.chat) {
            services.add("Matrix", st.matrix(u, true));
        }

        JsonArray groups = new JsonArray();
        for (Store.Group g : st.groups.values()) {
            if (g.members.containsKey(u.userId)) {
                JsonObject gi = new JsonObject();
                gi.addProperty("restUri", g.restUri());
                gi.addProperty("label", str(g.info, "label"));
                gi.addProperty("groupType", g.type());
                gi.addProperty("activeMember", g.members.get(u.userId));
                groups.add(gi);
            }
        }
        p.add("groups", groups);

        int total = 0;
        int active = 0;
        JsonArray permanent = new JsonArray();
        String presence = st.presence(u, now);
        for (JsonObject r : st.rules.values()) {
            if (u.userId.equals(str(r, "owner"))) {
                total++;
                if (bool(r, "activated")) {
                    active++;
                    if ("AL".equals(str(r, "forwardType")) && Store.presenceMatches(array(r, "presenceStateFilter"), presence)) {
                        JsonObject f = new JsonObject();
                        f.addProperty("label", str(r, "displayLabel"));
                        f.addProperty("destination", str(r, "destination"));
                        f.addProperty("specificCaller", str(r, "specificCaller"));
                        permanent.add(f);
                    }
                }
            }
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("amoutActiveRules", active);
        summary.addProperty("amountTotalRules", total);
        p.add("forwardingsSummary", summary);
        p.add("permanentForwardings", permanent);
        if (u.incomingCallPreference != null) {
            p.add("incomingCallPreference", u.incomingCallPreference.deepCopy());
        }
        return p;
    }

    private static JsonObject section(JsonObject p, String name) {
        if (!p.has(name) || !p.get(name).isJsonObject()) {
            p.add(name, new JsonObject());
        }
        return p.getAsJsonObject(name);
    }

    /**
     * Merges the body into the profile. "password" changes the login password (checked against
     * the policy); "presenceState" and "customPresenceState", at the top or under "user", set the
     * permanent presence. Keys the server computes are ignored.
     */
    private static Response updateProfile(Store st, Request req) {
        User u = own(st, req);
        JsonObject body = req.json();
        if (body.has("password")) {
            String pwd = str(body, "password");
            checkPassword(st, pwd);
            u.password = pwd;
            body.remove("password");
        }
        JsonObject userPart = body.has("user") && body.get("user").isJsonObject() ? body.getAsJsonObject("user") : new JsonObject();
        if (userPart.has("specificLanguage")) {
            String code = str(userPart, "specificLanguage");
            boolean known = SettingsApi.ivrLanguages(st).asList().stream().anyMatch(e -> str(e.getAsJsonObject(), "code").equals(code));
            if (!known) {
                throw new HttpError(412, "LAL_130_160_IUser_specificLanguage", "Unknown IVR language " + code);
            }
        }
        for (JsonObject o : new JsonObject[]{body, userPart}) {
            if (o.has("presenceState")) {
                u.presenceState = str(o, "presenceState");
                u.tempPresenceState = null;
                o.remove("presenceState");
            }
            if (o.has("customPresenceState")) {
                String custom = str(o, "customPresenceState");
                if (custom != null && custom.length() > 140) {
                    throw new HttpError(412, "LAL_130_140_IUser_customPresenceState", "At most 140 characters");
                }
                u.customPresenceState = custom == null ? "" : custom;
                o.remove("customPresenceState");
            }
        }
        for (String computed : new String[]{"userId", "userName", "restUriContact", "restUri", "placeCallUri",
                "mailbox", "groups", "forwardingsSummary", "permanentForwardings", "customCallerIDs"}) {
            body.remove(computed);
        }
        Store.merge(u.profile, body);
        return Response.ok(profile(st, u));
    }

    static JsonObject policy(Store st) {
        return st.data.has("passwordPolicy") ? st.data.getAsJsonObject("passwordPolicy").deepCopy() : new JsonObject();
    }

    /**
     * The reason codes the app maps to messages (utils/Strings): LAL_130_131..136 and 139. With
     * forbidSequences, three ascending letters or digits ("123", "abc") are refused; with
     * forbidRepetitions, a character three times in a row.
     */
    private static void checkPassword(Store st, String pwd) {
        JsonObject p = policy(st);
        if (pwd == null || pwd.length() < intOf(p, "minLength", 8)) {
            throw passwordError(131, "Too short");
        }
        if (count(pwd, "[0-9]") < intOf(p, "minDigits", 0)) {
            throw passwordError(132, "Not enough digits");
        }
        if (count(pwd, "[A-Z]") < intOf(p, "minUpperCase", 0)) {
            throw passwordError(133, "Not enough upper-case letters");
        }
        if (count(pwd, "[a-z]") < intOf(p, "minLowerCase", 0)) {
            throw passwordError(134, "Not enough lower-case letters");
        }
        for (int i = 0; bool(p, "forbidSequences") && i + 2 < pwd.length(); i++) {
            char a = pwd.charAt(i);
            char c = pwd.charAt(i + 2);
            if (Character.isLetterOrDigit(a) && Character.isLetterOrDigit(c) && pwd.charAt(i + 1) == a + 1 && c == a + 2) {
                throw passwordError(135, "Sequences such as 123 or abc are forbidden");
            }
        }
        if (count(pwd, "[^A-Za-z0-9]") < intOf(p, "minSpecialChars", 0)) {
            throw passwordError(136, "Not enough special characters");
        }
        if (bool(p, "forbidRepetitions") && pwd.matches(".*(.)\\1\\1.*")) {
            throw passwordError(139, "A character repeated three times is forbidden");
        }
    }

    private static HttpError passwordError(int n, String message) {
        return new HttpError(412, "LAL_130_" + n + "_IUser_password", message);
    }

    private static int count(String s, String charClass) {
        return s.length() - s.replaceAll(charClass, "").length();
    }

    private static int intOf(JsonObject o, String name, int def) {
        return o.has(name) ? o.get(name).getAsInt() : def;
    }

    private static Response callerIds(Store st, Request req) {
        User u = own(st, req);
        JsonObject o = new JsonObject();
        JsonArray items = new JsonArray();
        for (JsonObject c : u.callerIds) {
            JsonObject i = new JsonObject();
            i.addProperty("restUri", str(c, "restUri"));
            i.addProperty("displayNumber", str(c, "displayNumber"));
            i.addProperty("label", str(c, "label"));
            items.add(i);
        }
        o.addProperty("hasTooMuch", false);
        o.add("items", items);
        return Response.ok(o);
    }

    /** Body {"hideCallerID": bool, "restUri": "<one of CallerIds>"}; either may be left out. */
    private static Response updateCallerId(Store st, Request req) {
        User u = own(st, req);
        JsonObject body = req.json();
        if (body.has("restUri") && !body.get("restUri").isJsonNull()) {
            String uri = str(body, "restUri");
            boolean known = u.callerIds.stream().anyMatch(c -> uri.equals(str(c, "restUri")));
            if (!known) {
                throw new HttpError(412, "LAL_130_150_IUser_callerId", "Caller ID not allowed for this user");
            }
            u.callerIdUri = uri;
        }
        if (body.has("hideCallerID")) {
            u.hideCallerId = body.get("hideCallerID").getAsBoolean();
        }
        return Response.ok(profile(st, u));
    }

    /**
     * ACD operator status of a user (UserProfile for oneself, Member for a supervisor). A
     * supervisor may change it for members of the groups they supervise. operatorLogin and
     * operatorLogout also log the user in to, or out of, all of their ACD groups.
     */
    private static Response operator(Store st, Request req) {
        User me = st.userOf(req);
        User target = st.users.get(req.group(1));
        if (target == null) {
            throw Http.notFound("User");
        }
        if (!me.userId.equals(target.userId) && !GroupApi.supervises(st, me, target)) {
            throw Http.forbidden("Not a supervisor of this operator");
        }
        switch (req.group(2)) {
            case "operatorLogin":
                target.operatorStatus = "IDLE";
                target.operatorPaused = false;
                GroupApi.setAcdMemberships(st, target, true);
                break;
            case "operatorLogout":
                target.operatorStatus = "LOGOUT";
                target.operatorPaused = false;
                GroupApi.setAcdMemberships(st, target, false);
                break;
            case "operatorStartPause":
                if ("LOGOUT".equals(target.operatorStatus)) {
                    throw new HttpError(412, "ROUTER_ERR_1_OPERATOR_LOGGED_OUT", "A logged-out operator cannot pause");
                }
                String reason = str(req.json(), "acdPauseReasonID");
                if (reason != null && array(st.data, "pauseReasons").asList().stream()
                        .noneMatch(e -> reason.equals(str(e.getAsJsonObject(), "acdPauseReasonID")))) {
                    throw new HttpError(412, "ROUTER_ERR_1_UNKNOWN_PAUSE_REASON", "Unknown pause reason");
                }
                target.operatorStatus = "PAUSE";
                target.operatorPaused = true;
                target.pauseReasonId = reason;
                break;
            default:
                if (target.operatorPaused) {
                    target.operatorStatus = "IDLE";
                    target.operatorPaused = false;
                    target.pauseReasonId = null;
                }
        }
        target.operatorStatusTime = System.currentTimeMillis();
        GroupApi.operatorChanged(st, target);
        return Response.ok();
    }

    private static Response verba(Store st, Request req) {
        User me = st.userOf(req);
        if (!me.flag("isVerbaActived")) {
            throw Http.forbidden("Call recording is not activated for this user");
        }
        JsonObject o = new JsonObject();
        o.addProperty("url", st.baseUrl + "/recordings/" + req.group(1));
        return Response.ok(o);
    }

    /* ------------------------------------------------------------------ presence and preferences */

    static JsonObject presence(Store st, User u) {
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        JsonObject cur = new JsonObject();
        JsonObject slot = st.activeSlot(u, now);
        cur.addProperty("presenceState", st.presence(u, now));
        cur.addProperty("customPresenceState", st.customPresence(u, now));
        cur.addProperty("isWeekSlot", slot != null && "WeekSlot".equals(str(slot, "alias")));
        cur.addProperty("isBankHoliday", slot != null && "BankHoliday".equals(str(slot, "alias")));
        long ends = 0;
        if (slot != null) {
            ends = Store.end(slot);
        } else if (u.tempPresenceState != null && u.tempPresenceEnd > now) {
            ends = u.tempPresenceEnd;
        }
        if (ends > 0) {
            cur.addProperty("endTimestamp", String.valueOf(ends));
        }
        o.add("current", cur);
        // next: the coming change, the start of the next slot or else the end of the state in force.
        JsonObject next = st.nextSlot(u, now);
        JsonObject n = null;
        if (next != null && (ends == 0 || Store.start(next) <= ends)) {
            n = new JsonObject();
            n.addProperty("presenceState", str(next, "presenceState"));
            n.addProperty("startTimestamp", str(next, "startDateTime"));
        } else if (ends > 0) {
            n = new JsonObject();
            n.addProperty("presenceState", st.presence(u, ends));
            n.addProperty("startTimestamp", String.valueOf(ends));
        }
        if (n != null) {
            o.add("next", n);
        }
        return o;
    }

    /** Body {"presenceState": s} for a permanent state, plus "endTimestamp" (epoch ms) for one until then. */
    private static Response updatePresence(Store st, Request req) {
        User u = st.userOf(req);
        JsonObject body = req.json();
        String state = str(body, "presenceState");
        if (state == null || !state.startsWith("$")) {
            throw new HttpError(400, "ROUTER_ERR_1_PRESENCE_STATE", "presenceState is missing or unknown");
        }
        long now = System.currentTimeMillis();
        long end = Store.parseLong(str(body, "endTimestamp"));
        if (body.has("endTimestamp") && end <= now) {
            throw new HttpError(412, "ROUTER_ERR_1_PRESENCE_END", "endTimestamp must be in the future");
        }
        // The user's choice overrides the calendar slot in force (week slot, bank holiday, ...).
        JsonObject slot = st.activeSlot(u, now);
        if (slot != null) {
            slot.addProperty("active", false);
        }
        if (end > now) {
            u.tempPresenceState = state;
            u.tempPresenceEnd = end;
        } else {
            u.presenceState = state;
            u.tempPresenceState = null;
        }
        if (body.has("customPresenceState")) {
            u.customPresenceState = str(body, "customPresenceState") == null ? "" : str(body, "customPresenceState");
        }
        return Response.ok(presence(st, u));
    }

    /** The caller's availability attendant settings; only users allowed to use it may read or change them. */
    private static JsonObject attendantOf(Store st, Request req) {
        User u = st.userOf(req);
        if (!u.flag("isAvailabilityAttendantAllowed")) {
            throw Http.forbidden("The availability attendant is not allowed for this user");
        }
        return u.attendant;
    }

    /** Body {serviceFwd: {...}, ivrProperties: {...}} as AttendantAvailability writes it; known boolean keys only. */
    private static Response updateAttendant(Store st, Request req) {
        JsonObject stored = attendantOf(st, req);
        JsonObject body = req.json();
        JsonObject candidate = stored.deepCopy();
        for (String part : new String[]{"serviceFwd", "ivrProperties"}) {
            if (!body.has(part) || body.get(part).isJsonNull()) {
                continue;
            }
            if (!body.get(part).isJsonObject()) {
                throw new HttpError(400, "ROUTER_ERR_1_ATTENDANT", part + " must be an object");
            }
            JsonObject target = candidate.getAsJsonObject(part);
            for (java.util.Map.Entry<String, JsonElement> e : body.getAsJsonObject(part).entrySet()) {
                if (!target.has(e.getKey())) {
                    continue;
                }
                if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isBoolean()) {
                    throw new HttpError(400, "ROUTER_ERR_1_ATTENDANT", e.getKey() + " must be true or false");
                }
                target.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        JsonObject ivr = candidate.getAsJsonObject("ivrProperties");
        if (bool(ivr, "ActivateSubstitute") && st.userOf(req).substitutes.isEmpty()) {
            throw new HttpError(412, "LAL_150_10_AvailabilityAttendant_substitute", "No substitute to redirect to");
        }
        for (String k : candidate.keySet()) {
            stored.add(k, candidate.get(k));
        }
        return Response.ok(stored.deepCopy());
    }

    private static Response incomingCallPreference(Store st, Request req) {
        JsonObject body = req.json();
        String pref = str(body, "preference");
        if (!"S".equals(pref) && !"G".equals(pref) && !"NONE".equals(pref)) {
            throw new HttpError(400, "ROUTER_ERR_1_PREFERENCE", "preference must be S, G or NONE");
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("preference", pref);
        stored.addProperty("strict", bool(body, "strict"));
        stored.addProperty("updated", String.valueOf(System.currentTimeMillis()));
        st.userOf(req).incomingCallPreference = stored;
        return Response.ok();
    }

    private static Response e164(Store st, Request req) {
        String number = req.q("number");
        if (number == null || Store.digits(number).isEmpty()) {
            throw new HttpError(400, "ROUTER_ERR_1_NUMBER", "number is missing");
        }
        JsonObject o = new JsonObject();
        o.addProperty("number", number);
        o.addProperty("e164", st.e164(number));
        return Response.ok(o);
    }
}
