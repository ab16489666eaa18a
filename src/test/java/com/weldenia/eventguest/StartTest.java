/*
 * Tests how MainActivity starts. With no stored event it starts LoginActivity for a result and
 * finishes when that result is cancelled. With an event stored it loads 2 timeline cells from the
 * server and shows the event's name as its title.
 */
package com.weldenia.eventguest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends ServerTest {
    @Test
    public void withoutEventOpensLoginAndCancellingClosesTheApp() {
        MainActivity main = launch();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // Delivered by hand to the request's own intent, as Robolectric does not pass it back.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withEventLoadsTheTimeline() {
        Jobs.storeEvent();
        MainActivity main = launch();
        RecyclerView cells = main.findViewById(R.id.recyclerView);
        Jobs.waitUntil(() -> cells.getAdapter().getItemCount() == 2);
        assertEquals("Camille & Louis", main.getTitle().toString());
    }
}
