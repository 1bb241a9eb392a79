package com.zendavio.testsupport;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.zendavio.stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import io.paperdb.Paper;

/**
 * Test support: one stand-in server (stubs/server, {@link StubServer}) for the whole test JVM, on
 * 127.0.0.1:8765 (system property stub.port) where the app's shipped settings point.
 */
public final class Stubs {

    /** Robolectric loads this class once per sandbox; the JVM-wide system properties hold the one server's reset. */
    private static final String RESET = "com.zendavio.stubserver.reset";
    private static StubServer server;

    private Stubs() {
    }

    /**
     * Starts the server on first use. Returns it, or null when a class loader of another Robolectric sandbox
     * started it (it serves all the same).
     */
    public static StubServer ensureStarted() {
        synchronized (System.getProperties()) {
            if (server == null && System.getProperties().get(RESET) == null) {
                server = StubServer.start(Integer.getInteger("stub.port", StubServer.DEFAULT_PORT));
                System.getProperties().put(RESET, (Runnable) server::reset);
            }
            return server;
        }
    }

    /** Forgets what earlier tests changed: the server back to the seed data, and the app's Paper store empty. */
    public static void reset() {
        ensureStarted();
        ((Runnable) System.getProperties().get(RESET)).run();
        forgetPaper();
    }

    /**
     * Leaves the app when a test ends, as its user does: the screens in front are paused, which stops their timers
     * (they would post into the next test of the sandbox, whose app has no login yet), and Paper's books are dropped.
     */
    public static void leaveApp() {
        for (Activity activity : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        forgetPaper();
    }

    /**
     * Empties the app's Paper store as on a fresh install. Paper keeps its opened books (each on the files folder of
     * the test that opened it) in a static map across the tests of a sandbox; dropped, each book opens afresh in the
     * next test's own, empty files folder.
     */
    public static void forgetPaper() {
        try {
            Field books = Paper.class.getDeclaredField("mBookMap");
            books.setAccessible(true);
            ((Map<?, ?>) books.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
