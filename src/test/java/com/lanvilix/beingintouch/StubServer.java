/*
 * A JUnit rule that starts a WebServiceStub before each test, publishes its url in a system
 * property the app reads, and stops it afterwards. signIn writes the preferences a finished login
 * leaves. await pumps Robolectric's main looper between checks so that callbacks posted by
 * background work get to run.
 */
package com.lanvilix.beingintouch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvilix.beingintouch.utils.PrefsUtils;
import com.lanvilix.stub.WebServiceStub;

import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

/**
 * Starts the web-service stand-in on a free loopback port for one test and points the app's
 * setting at it; {@link #await} lets the main looper run until a condition holds.
 */
public class StubServer extends ExternalResource {

    public WebServiceStub stub;

    @Override
    protected void before() throws Throwable {
        stub = WebServiceStub.start();
        // Set only after start, since the stub's url is known once it is listening.
        System.setProperty("beingintouch.webservice.url", stub.url());
    }

    @Override
    protected void after() {
        // The property is cleared before stopping, so no later test can pick up a dead address.
        System.clearProperty("beingintouch.webservice.url");
        stub.stop();
    }

    /** Signs in as a seeded, verified user past the first run, the way the app's login leaves it. */
    public static void signIn(String userId, String token) {
        PrefsUtils.saveBoolean(SKApp.getInstance().getString(R.string.prefFirstTime), false);
        PrefsUtils.saveString(SKApp.getInstance().getString(R.string.pref_user_id), userId);
        PrefsUtils.saveString(SKApp.getInstance().getString(R.string.pref_auth_token), token);
        PrefsUtils.saveString(SKApp.getInstance().getString(R.string.prefUserVerified), "1");
    }

    /**
     * Runs the main looper before each check. 400 tries with 25 ms sleeps give about ten seconds,
     * plus idle time, before the AssertionError.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }
}
