package com.weldenia.eventguest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import eventserver.EventServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private EventServer server;

    @Before
    public void startServer() throws Exception {
        server = Jobs.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.weldenia.eventguest");
    }

    @Test
    public void withoutEventOpensLoginAndCancellingClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withEventLoadsTheTimeline() {
        Jobs.storeEvent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        RecyclerView cells = main.findViewById(R.id.recyclerView);
        Jobs.waitUntil(() -> cells.getAdapter().getItemCount() == 2);
        assertEquals("Camille & Louis", main.getTitle().toString());
    }
}
