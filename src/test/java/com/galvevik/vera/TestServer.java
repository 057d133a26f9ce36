package com.galvevik.vera;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import stubs.restserver.RestServer;

/**
 * The REST stand-in of stubs/rest-server, started once per test JVM on a free loopback port, with the app pointed
 * at it through the vera.rest.url property (RestTarget reads it once, when it loads). Each test starts from the
 * data file's state: call {@link #fresh()} first.
 */
public final class TestServer {

    private static RestServer server;

    private TestServer() {
    }

    public static synchronized RestServer get() {
        if (server == null) {
            try {
                server = RestServer.start(0, Path.of(System.getProperty("vera.root", "."), "stubs/rest-server/data.json"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("vera.rest.url", server.baseUrl());
        }
        return server;
    }

    public static RestServer fresh() {
        RestServer s = get();
        try {
            s.setUnavailable(false);
            s.reset();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return s;
    }
}
