package com.weldenia.eventguest;

import android.content.Intent;

import eventserver.EventServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /** MainActivity as the launcher starts it. */
    protected static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.weldenia.eventguest");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
