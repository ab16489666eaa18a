package com.weldenia.eventguest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weldenia.eventguest.api.model.Event;

import eventserver.EventServer;
import io.realm.Realm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Test helpers: the stand-in event server on this machine, the stored event, waiting for background work. */
final class Jobs {
    static final String TITLE = "camille-louis";
    static final String CODE = "2412";

    private Jobs() {
    }

    /** Starts the server from its seed, on the port of the first one (the app reads the URL once). */
    static EventServer startServer() throws IOException {
        String url = System.getProperty("eventguest.api.url");
        EventServer server = new EventServer(Paths.get("stubs/eventserver/seed.json"), url == null ? 0 : URI.create(url).getPort());
        System.setProperty("eventguest.api.url", server.url());
        return server;
    }

    /** A real JPEG image of that size. */
    static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static void storeEvent() {
        storeEvent(CODE);
    }

    /** With another code the server answers the app's requests with 404. */
    static void storeEvent(String code) {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(new Event(1, "Camille & Louis", TITLE, code)));
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
