/*
 * Tests the login screen against the event server. A right title and code store the event and its
 * messages, and the result sent to MainActivity reloads the timeline. A wrong, empty or short
 * entry puts an error on the matching text input layout. The learn-more button opens a view
 * intent. signIn fills both fields and taps the button, and error reads a layout's current error
 * text.
 */
package com.weldenia.eventguest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.weldenia.eventguest.api.model.Event;
import com.weldenia.eventguest.api.model.Message;

import io.realm.Realm;
import io.realm.Sort;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends ServerTest {
    private LoginActivity login;

    private void signIn(String name, String code) {
        ((EditText) login.findViewById(R.id.email)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(code);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    private CharSequence error(int layout) {
        return ((TextInputLayout) login.findViewById(layout)).getError();
    }

    @Test
    public void rightCodeStoresTheEventAndBringsTheTimelineBack() {
        MainActivity main = launch();
        // MainActivity, with no event stored, starts login for a result; its intent is reused to
        // answer it.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        signIn(Jobs.TITLE, Jobs.CODE);
        Jobs.waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        Realm realm = Realm.getDefaultInstance();
        assertEquals(Jobs.CODE, realm.where(Event.class).findFirst().getCode());
        // The store keeps all 3 messages, while the timeline below shows 2.
        assertEquals(3, realm.where(Message.class).findAllSorted("id", Sort.ASCENDING).size());

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        RecyclerView cells = main.findViewById(R.id.recyclerView);
        // After the result, MainActivity takes the stored event's name as its title.
        Jobs.waitUntil(() -> cells.getAdapter().getItemCount() == 2);
        assertEquals("Camille & Louis", main.getTitle().toString());
    }

    /**
     * A wrong code reaches the server and only sets the password error, with nothing stored. An
     * empty title or a two-character code is refused before any request is made.
     */
    @Test
    public void fieldErrors() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(Jobs.TITLE, "0000");
        Jobs.waitUntil(() -> error(R.id.passwordLayout) != null);
        assertEquals(login.getString(R.string.error_incorrect_password), error(R.id.passwordLayout));
        assertNull(Realm.getDefaultInstance().where(Event.class).findFirst());

        // Clears recorded dialogs, so the last check sees only the two local refusals.
        ShadowDialog.reset();
        signIn("", Jobs.CODE);
        assertEquals(login.getString(R.string.error_field_required), error(R.id.codeLayout));
        // Each attempt clears the error set by the one before.
        assertNull(error(R.id.passwordLayout));

        signIn(Jobs.TITLE, "24");
        assertEquals(login.getString(R.string.error_invalid_password), error(R.id.passwordLayout));
        assertNull(error(R.id.codeLayout));
        // No dialog means neither local refusal started a request.
        assertNull("nothing is sent", ShadowDialog.getLatestDialog());
    }

    @Test
    public void learnMoreOpensTheLink() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.learnmore).performClick();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(login.getString(R.string.learn_more_link), view.getDataString());
    }
}
