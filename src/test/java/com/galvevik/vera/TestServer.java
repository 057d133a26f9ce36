package com.galvevik.vera;

import org.gallarel.android.sdk.api.session.Session;
import org.gallarel.android.sdk.api.session.room.model.RoomDirectoryVisibility;
import org.gallarel.android.sdk.api.session.room.model.create.CreateRoomParams;
import org.gallarel.android.sdk.internal.inmemory.InMemoryHomeServer;
import org.gallarel.android.sdk.internal.inmemory.InMemorySession;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import stubs.restserver.ChatServer;
import stubs.restserver.RestServer;

/**
 * The REST stand-in of stubs/rest-server, started once per test JVM on a free loopback port, with the app pointed
 * at it through the vera.rest.url property (RestTarget reads it once, when it loads). Each test starts from the
 * data file's state: call {@link #fresh()} first, or {@link #freshWithChatRooms()} to have its chat rooms on the
 * chat stand-in's in-memory home server.
 */
public final class TestServer {

    /** The chat stand-in's in-memory home server, as the chat server of the operator's back end. */
    static final ChatServer CHAT_ROOMS = new HomeServerRooms();

    private static RestServer server;

    private TestServer() {
    }

    public static synchronized RestServer get() {
        if (server == null) {
            server = start(Path.of(System.getProperty("vera.root", "."), "stubs/rest-server/data.json"));
        }
        return server;
    }

    /** A REST stand-in with the data file, and the app pointed at it. */
    static RestServer start(Path data) {
        try {
            RestServer s = RestServer.start(0, data);
            System.setProperty("vera.rest.url", s.baseUrl());
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static RestServer fresh() {
        return fresh(null);
    }

    /**
     * The data file's state, its rooms made on the in-memory home server as the operator's back end makes them on its
     * chat server: within a test (the home server answers on the main looper), after InMemoryHomeServer.reset().
     */
    public static RestServer freshWithChatRooms() {
        return fresh(CHAT_ROOMS);
    }

    private static RestServer fresh(ChatServer chat) {
        RestServer s = get();
        try {
            s.setUnavailable(false);
            s.setChatServer(chat);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return s;
    }

    /** The operator's back end on the in-memory home server: it logs in as its own chat user for each job. */
    private static final class HomeServerRooms implements ChatServer {

        private static <T> T run(String owner, Function2<Session, Continuation<? super T>, Object> job) {
            InMemoryHomeServer.registerUser(owner, "back end");
            Session session = InMemoryHomeServer.openSession(owner, "back end");
            try {
                return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> job.invoke(session, cont));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            } finally {
                ((InMemorySession) session).close();
            }
        }

        @Override
        public String createRoom(String owner, String alias, String name, String topic, boolean encrypted) {
            CreateRoomParams params = new CreateRoomParams();
            params.setRoomAliasName(alias);
            params.setName(name);
            params.setTopic(topic);
            params.setVisibility(RoomDirectoryVisibility.PUBLIC);
            if (encrypted) {
                params.enableEncryption();
            }
            return run(owner, (session, cont) -> session.createRoom(params, cont));
        }

        @Override
        public void invite(String owner, String roomId, String userId) {
            run(owner, (session, cont) -> session.getRoom(roomId).invite(userId, null, cont));
        }

        @Override
        public void setDisplayName(String userId, String name) {
            InMemoryHomeServer.setDisplayName(userId, name);
        }
    }
}
