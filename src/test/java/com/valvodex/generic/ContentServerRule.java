package com.valvodex.generic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvodex.stubs.ContentServerStub;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/** Runs the content server stand-in for a test class (@ClassRule); pointApp() points the app at it. */
public class ContentServerRule extends ExternalResource {
    private ContentServerStub server;

    @Override
    protected void before() throws Throwable {
        server = ContentServerStub.start(0);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public void pointApp() {
        GenericApplication.getUserDefaults().edit().putString("GenServerAddress", "http://127.0.0.1:" + server.getPort() + "/").commit();
        GenConfigurationManager.getSharedManager().performTimedActions();
    }

    /** Runs the main looper until the condition holds (the stand-ins answer on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 1000 && !done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            done = condition.getAsBoolean();
        }
        assertTrue(done);
    }
}
