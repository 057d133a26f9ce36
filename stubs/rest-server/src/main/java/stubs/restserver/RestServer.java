/*
 * Stand-in for the operator's REST server, the back end of the app's core/rest (RestClient,
 * RestLogin, RestKeepAlive) and of the models that call it. It is a small local replacement
 * written from those callers: plain Java on the JDK's HTTP server, bound to the loopback address
 * only, state in memory, starting data read from a JSON file (stubs/rest-server/data.json).
 *
 * Run:   mvn -B -q -f stubs/rest-server/pom.xml compile exec:java   (port 8080, data.json)
 * Tests: RestServer server = RestServer.start(0, dataFile); ... server.baseUrl() ... server.stop();
 * server.setChatServer(chat) keeps the chat rooms on a chat server (see ChatServer).
 * The app reaches it through the system property vera.rest.url (see core/rest/RestTarget).
 */
package stubs.restserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RestServer {

    private final Path dataFile;
    private final InetAddress address = InetAddress.getLoopbackAddress();
    private final Http.Router router = new Http.Router();
    private final Object lock = new Object();
    private volatile Store store;
    private volatile boolean unavailable;
    private volatile ChatServer chat;
    private boolean logRequests;
    private HttpServer http;
    private ExecutorService executor;
    private int port;

    private RestServer(Path dataFile) {
        this.dataFile = dataFile;
        AuthApi.routes(router);
        DirectoryApi.routes(router);
        ConfigApi.routes(router);
        GroupApi.routes(router);
        HistoryApi.routes(router);
        CallApi.routes(router);
        MessagingApi.routes(router);
        SettingsApi.routes(router);
        FilesApi.routes(router);
    }

    /**
     * Starts a server on the loopback address with the data of {@code dataFile}.
     *
     * @param port a port, or 0 for a free one (see {@link #port()})
     */
    public static RestServer start(int port, Path dataFile) throws IOException {
        RestServer s = new RestServer(dataFile);
        s.bind(port);
        s.store = new Store(dataFile, s.baseUrl(), s.address.getHostAddress(), null);
        return s;
    }

    private void bind(int wanted) throws IOException {
        http = HttpServer.create(new InetSocketAddress(address, wanted), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "rest-server-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        port = http.getAddress().getPort();
    }

    public int port() {
        return port;
    }

    /** For example http://127.0.0.1:8080, with no trailing slash: the value of vera.rest.url. */
    public String baseUrl() {
        return "http://" + address.getHostAddress() + ":" + port;
    }

    /** Stops answering; the port is closed and the state kept for {@link #restart()}. */
    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** Listens again on the same port, with the state as it was at {@link #stop()}. */
    public synchronized void restart() throws IOException {
        if (http == null) {
            bind(port);
        }
    }

    /**
     * While true every request answers 503, as the operator's router does when its back end is
     * down (the app then polls with RestKeepAlive until it gets a success).
     */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /**
     * The operator's notice that a newer app is out: the logins from now on answer
     * mobilePreferences.notifyForUpdate with this value (AppUpdateService's update prompt).
     */
    public void setNotifyForUpdate(boolean notify) {
        synchronized (lock) {
            com.google.gson.JsonObject preferences = new com.google.gson.JsonObject();
            preferences.addProperty("notifyForUpdate", notify);
            store.data.add("mobilePreferences", preferences);
        }
    }

    /**
     * The network's part of a call from {@code caller} to the mobile of the user {@code login}:
     * a ringing incoming GSM line on the user's call lines, and the GSM call push to the user's
     * devices (see {@link #takePushes}).
     */
    public void callIn(String login, String caller) {
        synchronized (lock) {
            CallApi.incomingCall(store, store.userByLogin(login), caller);
        }
    }

    /**
     * The network's part of {@code count} calls from {@code caller} to the user {@code login} that
     * rang out unanswered in the last minutes: their entries in the user's call log, ten seconds apart.
     */
    public void missedCalls(String login, String caller, int count) {
        synchronized (lock) {
            for (int i = 1; i <= count; i++) {
                store.addCallLog(store.userByLogin(login).userId, caller, true, true, 0, System.currentTimeMillis() - i * 10_000L);
            }
        }
    }

    /**
     * Keeps the rooms on this chat server from now on, as the operator's back end does: the data file
     * is read again and its rooms are made there, and so are the rooms made later; invitations go there.
     */
    public void setChatServer(ChatServer chat) throws IOException {
        this.chat = chat;
        reset();
    }

    /** Drops every session and change, and reads the data file again (its rooms made on the chat server). */
    public void reset() throws IOException {
        Store fresh = new Store(dataFile, baseUrl(), address.getHostAddress(), chat);
        synchronized (lock) {
            store = fresh;
        }
    }

    /**
     * Takes the realtime messages queued for the sessions of a user (login), oldest first: each
     * is the data of an FCM message as the app's VeraFirebaseMessagingService reads it (type "L",
     * name, and for instance acdgroup; type "G" for a call to the mobile). The stand-in cannot push
     * them itself.
     */
    public java.util.List<java.util.Map<String, String>> takePushes(String login) {
        java.util.List<java.util.Map<String, String>> out = new java.util.ArrayList<>();
        synchronized (lock) {
            Store.User u = store.userByLogin(login);
            if (u == null) {
                return out;
            }
            for (Store.Session s : store.sessions.values()) {
                if (s.userId.equals(u.userId)) {
                    out.addAll(s.pushes);
                    s.pushes.clear();
                }
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        Http.Response resp;
        String what = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            Http.Request req = new Http.Request(ex);
            resp = unavailable
                    ? Http.Response.error(503, "ROUTER_ERR_503", "Service unavailable", null)
                    : dispatch(req);
        } catch (Http.HttpError e) {
            resp = e.toResponse();
        } catch (RuntimeException e) {
            resp = Http.Response.error(500, "ROUTER_ERR_500", e.toString(), null);
        }
        if (logRequests) {
            System.out.println(what + " -> " + resp.status);
        }
        resp.send(ex);
    }

    private Http.Response dispatch(Http.Request req) {
        synchronized (lock) {
            Store st = store;
            Http.Route route = router.find(req);
            if (route == null) {
                throw Http.notFound("Resource " + req.path);
            }
            if (route.authenticated) {
                String token = req.header("X-application");
                req.session = token == null ? null : st.sessions.get(token);
                if (req.session == null) {
                    throw new Http.HttpError(401, "ROUTER_ERR_1_SESSION_EXPIRED", "No valid session token in X-application");
                }
                String listener = req.q("listenerName");
                if (listener != null && !listener.isEmpty()) {
                    req.session.listeners.add(listener);
                    req.session.subscriptions.computeIfAbsent(listener, k -> new java.util.HashSet<>()).add(req.path);
                }
            }
            return route.handler.handle(st, req);
        }
    }

    /** Arguments: [port [data file]]; defaults 8080 and stubs/rest-server/data.json (or ./data.json). */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data;
        if (args.length > 1) {
            data = Paths.get(args[1]);
        } else {
            data = Paths.get("stubs", "rest-server", "data.json");
            if (!Files.exists(data)) {
                data = Paths.get("data.json");
            }
        }
        RestServer s = start(port, data.toAbsolutePath());
        s.logRequests = true;
        System.out.println("REST server stand-in listening on " + s.baseUrl() + " with " + data.toAbsolutePath());
        System.out.println("Point the app at it with -Dvera.rest.url=" + s.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }
}
