/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): a local replacement
 * written from the app's callers (core/rest and the models that call RestClient). This file holds
 * the small HTTP layer: the parsed request, the response and the route table.
 */
package stubs.restserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {

    static final Gson GSON = new Gson();

    /** Every app path starts with this prefix; routes are matched on what follows it. */
    static final String PREFIX = "/restletrouter/";

    private Http() {
    }

    /** One request, read whole. {@code session} is set by the dispatcher for routes that need it. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;
        Store.Session session;
        Matcher match;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            String p = ex.getRequestURI().getPath();
            path = p.startsWith(PREFIX) ? p.substring(PREFIX.length()) : p;
            query = parseQuery(ex.getRequestURI().getRawQuery());
            headers = ex.getRequestHeaders();
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String q(String name) {
            return query.get(name);
        }

        int qInt(String name, int def) {
            try {
                return query.containsKey(name) ? Integer.parseInt(query.get(name)) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String group(int i) {
            return match.group(i);
        }

        /** The body as a JSON object; an empty or non-object body gives an empty object. */
        JsonObject json() {
            if (body.length == 0) {
                return new JsonObject();
            }
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new HttpError(400, "ROUTER_ERR_400_BAD_JSON", "The body is not valid JSON");
            }
        }

        private static Map<String, String> parseQuery(String raw) {
            Map<String, String> m = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) {
                return m;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return m;
        }
    }

    static final class Response {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Response json(int status, JsonElement e) {
            return new Response(status, GSON.toJson(e).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Response ok(JsonElement e) {
            return json(200, e);
        }

        /** For requests whose answer the app ignores: an empty JSON object. */
        static Response ok() {
            return json(200, new JsonObject());
        }

        static Response bytes(byte[] data, String contentType) {
            return new Response(200, data, contentType);
        }

        static Response html(String html) {
            return new Response(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }

        /** The error body the app parses (GenericException): code, extendedCode, message, value. */
        static Response error(int status, String reason, String message, String value) {
            JsonObject o = new JsonObject();
            o.addProperty("code", String.valueOf(status));
            o.addProperty("extendedCode", reason);
            o.addProperty("message", message);
            if (value != null) {
                o.addProperty("value", value);
            }
            return json(status, o);
        }

        Response header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }

        void send(HttpExchange ex) throws IOException {
            Headers h = ex.getResponseHeaders();
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                for (String v : e.getValue()) {
                    h.add(e.getKey(), v);
                }
            }
            if (contentType != null) {
                h.set("Content-Type", contentType);
            }
            boolean noBody = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(status, noBody ? -1 : (body.length == 0 ? -1 : body.length));
            if (!noBody && body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        }
    }

    /** Thrown by handlers to answer with an error body. */
    static final class HttpError extends RuntimeException {
        final int status;
        final String reason;
        final String value;

        HttpError(int status, String reason, String message) {
            this(status, reason, message, null);
        }

        HttpError(int status, String reason, String message, String value) {
            super(message);
            this.status = status;
            this.reason = reason;
            this.value = value;
        }

        Response toResponse() {
            return Response.error(status, reason, getMessage(), value);
        }
    }

    static HttpError notFound(String what) {
        return new HttpError(404, "ROUTER_ERR_404", what + " not found");
    }

    static HttpError forbidden(String what) {
        return new HttpError(403, "ROUTER_ERR_403", what);
    }

    interface Handler {
        Response handle(Store st, Request req);
    }

    static final class Route {
        final String method;
        final Pattern pattern;
        final boolean authenticated;
        final Handler handler;

        Route(String method, String regex, boolean authenticated, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.authenticated = authenticated;
            this.handler = handler;
        }
    }

    /** Routes in order; the first whose method and path match wins. */
    static final class Router {
        final List<Route> routes = new ArrayList<>();

        void add(String method, String regex, Handler h) {
            routes.add(new Route(method, regex, true, h));
        }

        void addPublic(String method, String regex, Handler h) {
            routes.add(new Route(method, regex, false, h));
        }

        /** The route for this request, with req.match set, or null. A path known for another method gives 405. */
        Route find(Request req) {
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(req.path);
                if (m.matches()) {
                    pathKnown = true;
                    if (r.method.equals(req.method)) {
                        req.match = m;
                        return r;
                    }
                }
            }
            if (pathKnown) {
                throw new HttpError(405, "ROUTER_ERR_405", "Method " + req.method + " not allowed on " + req.path);
            }
            return null;
        }
    }
}
