/*
 * Drives the add-content flow against the event server that ServerTest starts: publishing a note,
 * the camera permission prompt, taking or picking a photo, and publishing a photo with a caption.
 * PlayedCamera replaces Camera.open and takePicture, so tests can reach the camera opened last and
 * choose the JPEG the shutter returns; both live in static fields. openAddContent taps the main
 * screen's button and builds AddContentActivity from the intent it started. It keeps that intent
 * and the controller so the result can be handed back and the lifecycle stepped later.
 */
package com.weldenia.eventguest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.time.Duration;

/**
 * Installs PlayedCamera for every test in this class, in place of Robolectric's own camera shadow.
 */
@Config(shadows = AddContentTest.PlayedCamera.class)
public class AddContentTest extends ServerTest {
    /** The device camera, played: it keeps the camera it opened and takes the picture it is given. */
    @Implements(Camera.class)
    public static class PlayedCamera extends ShadowCamera {
        /**
         * Reassigned on each open, so after a pause and resume or a camera switch it points to the
         * newest camera.
         */
        static Camera opened;
        /**
         * JPEG bytes handed to the jpeg callback; a test must set them before tapping the shutter.
         */
        static byte[] picture;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera.open, so the last-opened id and the released state stay
            // readable through ShadowCamera.
            return opened = ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback fires, synchronously and with the bytes set in picture;
            // shutter and raw are never called.
            jpeg.onPictureTaken(picture, opened);
        }
    }

    /**
     * The intent that started AddContentActivity, used later to hand its result back to
     * MainActivity with receiveResult.
     */
    private Intent intent;
    /**
     * Kept so that a test can pause and resume the activity.
     */
    private ActivityController<AddContentActivity> controller;

    private AddContentActivity openAddContent(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        // The fab starts the screen for a result; getNextStartedActivityForResult also removes it
        // from the queue.
        intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AddContentActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(AddContentActivity.class, intent).setup();
        // Runs 600 ms of main-looper time, so work posted with a delay during setup has run before
        // views are inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return controller.get();
    }

    /**
     * The first send is refused and leaves the screen open with an error toast. The second
     * finishes with RESULT_OK, and once MainActivity gets the result the timeline reloads with the
     * note on top.
     */
    @Test
    public void noteIsPublishedAndTheTimelineReloads() {
        Jobs.storeEvent();
        MainActivity main = launch();
        AddContentActivity add = openAddContent(main);
        EditText note = add.findViewById(R.id.editNote);
        note.setText("Cake at midnight");
        // The code changes only after the screen has opened, so it affects this send alone, and
        // the server refuses it.
        Jobs.storeEvent("0000");
        // Sending goes through the keyboard's SEND action on the note field.
        note.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Jobs.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(add.getString(R.string.error_loading_messages), ShadowToast.getTextOfLatestToast());
        // A refused note keeps the screen open, so it can be sent again.
        assertFalse(add.isFinishing());

        Jobs.storeEvent();
        note.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Jobs.waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Index 3 is the message the test adds, after the three the seed gives the server.
        JsonObject published = server.messages(Jobs.TITLE, Jobs.CODE).get(3).getAsJsonObject();
        assertEquals("Cake at midnight", published.get("texte").getAsString());
        // A note sent alone carries no photo field.
        assertFalse(published.has("photo"));

        // Robolectric does not pass one activity's result to another, so it is delivered here by
        // hand.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        RecyclerView cells = main.findViewById(R.id.recyclerView);
        // Waiting for the child count as well means the rows are laid out, so the view holder at
        // position 0 exists. The 3 rows are 2 seed messages plus the new note.
        Jobs.waitUntil(() -> cells.getAdapter().getItemCount() == 3 && cells.getChildCount() == 3);
        assertEquals("Cake at midnight", ((TextView) cells.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textNote)).getText().toString());
    }

    /**
     * Without a granted permission the camera page shows its no-permission view, and tapping it
     * requests CAMERA first.
     */
    @Test
    public void cameraWithoutPermissionAsksForIt() {
        Jobs.storeEvent();
        AddContentActivity add = openAddContent(launch());
        View noPermission = add.findViewById(R.id.noPermission);
        assertEquals(View.VISIBLE, noPermission.getVisibility());
        noPermission.performClick();
        assertTrue(shadowOf(add).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CAMERA));
    }

    /** The picture saved for publishing, opened with PublishPictureActivity: its longer side is 1200 px. */
    private static void assertPublishes(ShadowActivity add) {
        // The start may come after background work, so this polls while the main looper runs.
        Jobs.waitUntil(() -> add.peekNextStartedActivityForResult() != null);
        Intent publish = add.getNextStartedActivityForResult().intent;
        assertEquals(PublishPictureActivity.class.getName(), publish.getComponent().getClassName());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the dimensions are decoded. Whatever the source size, the saved picture's longer
        // side must be 1200, so the 160×120 capture and the 300×400 pick both end at 1200.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(publish.getData().getPath(), bounds);
        assertEquals(1200, Math.max(bounds.outWidth, bounds.outHeight));
    }

    /**
     * Covers the camera's lifecycle, flash toggle, capture, the switch to the front camera and a
     * pick from the gallery, each saved picture checked by assertPublishes.
     */
    @Test
    public void cameraTakesOrPicksAPicture() throws Exception {
        // With both permissions granted, the camera page opens the camera instead of showing the
        // no-permission view.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Creates the public Pictures directory so the captured picture has somewhere to be
        // written.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Id 0 faces back and id 1 faces front; the back camera is expected first and the front
        // one after the switch.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        Jobs.storeEvent();
        AddContentActivity add = openAddContent(launch());
        assertEquals(View.GONE, add.findViewById(R.id.noPermission).getVisibility());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera first = PlayedCamera.opened;
        // Pausing must release the camera, and resuming opens a new one, so PlayedCamera.opened
        // changes here.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        Toolbar toolbar = add.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_toggle_flash, 0);
        // Read from the camera opened after the resume, so the flash setting has to reach the
        // reopened camera.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, PlayedCamera.opened.getParameters().getFlashMode());

        // A real 160×120 JPEG becomes the picture that takePicture returns.
        PlayedCamera.picture = Jobs.jpeg(160, 120);
        add.findViewById(R.id.takePicture).performClick();
        assertPublishes(shadowOf(add));

        add.findViewById(R.id.chooseCamera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // After switching to the front camera (id 1), the flash toggle is hidden from the menu.
        assertFalse(toolbar.getMenu().findItem(R.id.action_toggle_flash).isVisible());

        Uri picked = Uri.parse("content://photos.test/7");
        // The content resolver serves a 300×400 JPEG for the picked Uri.
        shadowOf(add.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(Jobs.jpeg(300, 400)));
        add.findViewById(R.id.fromGallery).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the pick as a gallery would, with the chosen Uri as data.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertPublishes(shadowOf(add));
    }

    /**
     * Publishes a picture opened directly, then tries again with a wrong stored code and with the
     * server stopped; each time the screen finishes.
     */
    @Test
    public void photoIsPublishedWithItsCaption() throws Exception {
        Jobs.storeEvent();
        byte[] jpeg = Jobs.jpeg(90, 60);
        Uri photo = Uri.parse("content://photos.test/8");
        // A supplier gives a new stream on every open, since three activities read the same Uri,
        // and each may read it more than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishPictureActivity.class).setDataAndType(photo, "image/*");
        PublishPictureActivity publish = Robolectric.buildActivity(PublishPictureActivity.class, intent).setup().get();
        assertNotNull(((ImageView) publish.findViewById(R.id.image)).getDrawable());
        ((EditText) publish.findViewById(R.id.editText)).setText("Our table");
        publish.findViewById(R.id.send).performClick();
        Jobs.waitUntil(publish::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        JsonObject published = server.messages(Jobs.TITLE, Jobs.CODE).get(3).getAsJsonObject();
        assertEquals("Our table", published.get("texte").getAsString());
        // Downloads the photo from the path the server stored and compares it with the sent bytes,
        // so the 90×60 JPEG is published unchanged.
        byte[] stored = new URL(published.getAsJsonObject("photo").get("complete_path").getAsString()).openStream().readAllBytes();
        assertArrayEquals(jpeg, stored);

        Jobs.storeEvent("0000");
        publish = Robolectric.buildActivity(PublishPictureActivity.class, intent).setup().get();
        publish.findViewById(R.id.send).performClick();
        Jobs.waitUntil(publish::isFinishing);
        // Unlike the note screen, a refused photo finishes the screen with RESULT_CANCELED and an
        // error toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(publish).getResultCode());
        assertEquals(publish.getString(R.string.error_loading_messages), ShadowToast.getTextOfLatestToast());
        // Still 4 messages: the seed's 3 plus the photo published first, so the refused send added
        // nothing.
        assertEquals(4, server.messages(Jobs.TITLE, Jobs.CODE).size());

        // With the server stopped, a send through the keyboard fails on the connection and shows
        // the same error toast.
        server.stop();
        publish = Robolectric.buildActivity(PublishPictureActivity.class, intent).setup().get();
        ((EditText) publish.findViewById(R.id.editText)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        Jobs.waitUntil(publish::isFinishing);
        assertEquals(publish.getString(R.string.error_loading_messages), ShadowToast.getTextOfLatestToast());
    }
}
