/*
 * Launches the app as a device would and prints what ends up on screen. It starts the event server
 * and launches MainActivity, then builds and sets up each activity the shown one starts, until
 * none is waiting. It then prints the last screen's class, title and visible texts, and stops the
 * server.
 */
package com.weldenia.eventguest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eventserver.EventServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in event server, launches the app from its launcher
 * intent as Android does, follows the screens it opens and prints the one it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        EventServer server = Jobs.startServer();
        Activity shown = ServerTest.launch();
        // An always-true condition makes waitUntil idle the main looper once, so work posted
        // during setup, such as starting another screen, has run.
        Jobs.waitUntil(() -> true);
        // Each pass takes the next start recorded by the activity now shown, so a chain from A to
        // B to C ends on C.
        for (Intent next = shadowOf(shown).getNextStartedActivity(); next != null; next = shadowOf(shown).getNextStartedActivity()) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Jobs.waitUntil(() -> true);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
        print(shown.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Walks the view tree depth first; an invisible view returns before its children, so a hidden
     * group hides everything inside it.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextInputLayout's hint is printed in brackets, as its inner field's hint may be empty.
        if (view instanceof TextInputLayout && !TextUtils.isEmpty(((TextInputLayout) view).getHint())) {
            System.out.println("  [" + ((TextInputLayout) view).getHint() + "]");
        }
        // A TextView prints its text, or its hint in brackets only when the text is empty.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (!TextUtils.isEmpty(text.getText())) {
                System.out.println("  " + text.getText());
            } else if (!TextUtils.isEmpty(text.getHint())) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
