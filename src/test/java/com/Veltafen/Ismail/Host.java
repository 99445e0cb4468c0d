/*
 * Test helper that takes start intents off the application's queue, runs each by service kind and
 * idles the main looper after it. One Host keeps one instance per plain service class; a new Host
 * gives new instances, while the queue of started intents is shared.
 */
package com.Veltafen.Ismail;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the system's part for the tests and RunApp: runs each service that the app starts with the
 * intent it was started with, and delivers broadcasts. An IntentService handles its intent on the
 * calling thread; any other service is created once and kept running. It also serves the pages
 * that the app fetches.
 */
final class Host {

    /**
     * Keyed by service class, created on first start and never destroyed.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    /** Runs started services and delivers broadcasts until nothing more is pending. */
    void runStartedServices() throws Exception {
        // Idles first so posted work, which may start services, runs before the queue is drained.
        idle();
        while (runNext()) {
        }
    }

    /** Runs the next started service, if any, and delivers the broadcasts that follow. */
    boolean runNext() throws Exception {
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        final Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            final Service service = Robolectric.buildService(type, intent).create().get();
            // getDeclaredMethod finds only a method declared on that very class, so the subclass
            // must declare onHandleIntent itself; setAccessible opens the protected method.
            final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            // The first intent builds and creates the service; later ones only set the intent and
            // run onStartCommand, always with start id 1.
            running.computeIfAbsent(type, key -> Robolectric.buildService(type, intent).create())
                    .withIntent(intent).startCommand(0, 1);
        }
        idle();
        return true;
    }

    /** The running instance of a plain service. */
    <T extends Service> T service(Class<T> type) {
        // The class must have been run by this Host's runNext, or the map has no controller for
        // it.
        return type.cast(running.get(type).get());
    }

    /** Serves on 127.0.0.1, at a port that the system picks. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A zero-length body would make sendResponseHeaders use chunked encoding rather than a
        // fixed length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void idle() {
        // Runs only tasks due now, not delayed ones.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
