package com.weldenia.eventguest;

import android.content.Intent;

import com.bumptech.glide.Glide;

import eventserver.EventServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** A job test against the stand-in event server, fresh from its seed for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected EventServer server;

    @Before
    public void startServer() throws Exception {
        server = Jobs.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each test has its own application, while Glide's instance is static: dropped here, so that no test
     * shares its engine, disk cache or loads still running with the next.
     */
    @After
    public void dropGlide() throws Exception {
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    /** MainActivity as the launcher starts it. */
    protected static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.weldenia.eventguest");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
