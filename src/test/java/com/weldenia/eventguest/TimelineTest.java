/*
 * Tests the main timeline against the event server, where each test first publishes a photo
 * captioned "First dance", so the list opens with 3 cells and the photo on top. The tests cover
 * order and refresh, a like sent only once, refused likes and reloads, the detail pager, sharing
 * under the storage permission, sharing dropped when the page closes, and logout. cell reads a
 * bound row. pullToRefresh calls the swipe layout's listener directly, as a swipe would.
 * openDetail taps a cell and builds DetailActivity from the intent it starts.
 */
package com.weldenia.eventguest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weldenia.eventguest.api.Like;
import com.weldenia.eventguest.api.model.Event;
import com.weldenia.eventguest.api.model.Message;
import com.weldenia.eventguest.utils.background.Background;
import com.weldenia.eventguest.utils.background.Call;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimelineTest extends ServerTest {
    /**
     * The server's JSON for the published photo; its id keys the stored Like and names the shared
     * file.
     */
    private JsonObject photo;
    private MainActivity main;
    private RecyclerView cells;

    @Before
    public void openTimelineWithAPhoto() throws Exception {
        photo = server.publish(Jobs.TITLE, Jobs.CODE, "First dance", Jobs.jpeg(64, 48));
        Jobs.storeEvent();
        main = launch();
        cells = main.findViewById(R.id.recyclerView);
        // The child count must match too, so rows are bound and cell finds a holder at each
        // position.
        Jobs.waitUntil(() -> cells.getAdapter().getItemCount() == 3 && cells.getChildCount() == 3);
    }

    private View cell(int position) {
        return cells.findViewHolderForAdapterPosition(position).itemView;
    }

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
        // The listener is held in a private field, read by reflection, since no public call starts
        // a refresh as the gesture does.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * The seed's deleted note does not appear, and the newest message comes first. Publishing a
     * note and refreshing gives 4 cells. A refresh with the server stopped keeps those 4 and shows
     * an error toast.
     */
    @Test
    public void newestFirstWithoutDeletedNotesAndPullToRefresh() throws Exception {
        assertEquals("First dance", ((TextView) cell(0).findViewById(android.R.id.text1)).getText().toString());
        // A newly published photo has 0 likes.
        assertEquals("0", ((TextView) cell(0).findViewById(R.id.count)).getText().toString());
        assertEquals("The dinner starts at eight.", ((TextView) cell(1).findViewById(R.id.textNote)).getText().toString());
        assertEquals("Welcome to our wedding!", ((TextView) cell(2).findViewById(R.id.textNote)).getText().toString());

        server.publish(Jobs.TITLE, Jobs.CODE, "Cake at midnight", null);
        pullToRefresh();
        // 4 cells: the photo, the 2 seed notes shown, and the new note.
        Jobs.waitUntil(() -> cells.getAdapter().getItemCount() == 4);

        server.stop();
        pullToRefresh();
        Jobs.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.error_loading_messages), ShadowToast.getTextOfLatestToast());
        // The failed refresh leaves the loaded list in place.
        assertEquals(4, cells.getAdapter().getItemCount());
    }

    /**
     * The first tap sends a like, stores a Like and shows 1. A second tap must not send another,
     * so the server still counts 1.
     */
    @Test
    public void likeIsSentOnce() throws Exception {
        TextView count = cell(0).findViewById(R.id.count);
        count.performClick();
        Jobs.waitUntil(() -> "1".equals(((TextView) cell(0).findViewById(R.id.count)).getText().toString()));
        assertNotNull(Realm.getDefaultInstance().where(Like.class).equalTo("id", photo.get("id").getAsInt()).findFirst());

        ((TextView) cell(0).findViewById(R.id.count)).performClick();
        // Gives a second request time to go out and be answered before the server's count is read.
        Thread.sleep(300);
        Jobs.waitUntil(() -> true);
        // Index 3 on the server is the photo published before the test.
        assertEquals(1, server.messages(Jobs.TITLE, Jobs.CODE).get(3).getAsJsonObject().get("coeur").getAsInt());
    }

    /**
     * A like on a message the server no longer has is refused, leaving no Like and a count of 0. A
     * reload refused because of a wrong code shows the error toast.
     */
    @Test
    public void likeOrReloadRefusedByTheServerChangesNothing() throws Exception {
        // Removes the photo from the server's list, so the like is refused.
        server.messages(Jobs.TITLE, Jobs.CODE).remove(3);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
        // The indicator is set by hand and the test waits for the app to clear it, which marks the
        // end of the refused like's handling.
        swipe.setRefreshing(true);
        ((TextView) cell(0).findViewById(R.id.count)).performClick();
        Jobs.waitUntil(() -> !swipe.isRefreshing());
        assertNull(Realm.getDefaultInstance().where(Like.class).findFirst());
        assertEquals("0", ((TextView) cell(0).findViewById(R.id.count)).getText().toString());

        // A wrong stored code makes the next reload fail.
        Jobs.storeEvent("0000");
        pullToRefresh();
        Jobs.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.error_loading_messages), ShadowToast.getTextOfLatestToast());
    }

    private Fragment openDetail(int position) {
        cell(position).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        ViewPager pager = detail.findViewById(R.id.viewPager);
        // Returns the fragment of the pager's current page, the one DetailActivity opened on for
        // the tapped message.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /**
     * Position 0, the photo, opens PictureDetailFragment with its image, caption and count;
     * position 1, a note, opens TextDetailFragment.
     */
    @Test
    public void detailOpensAtTheTappedMessage() {
        Fragment picture = openDetail(0);
        assertTrue(picture instanceof PictureDetailFragment);
        View page = picture.getView();
        // The image loads in the background, and the loading view gone marks its end.
        Jobs.waitUntil(() -> page.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertNotNull(((ImageView) page.findViewById(R.id.image)).getDrawable());
        assertEquals("First dance", ((TextView) page.findViewById(R.id.noteText)).getText().toString());
        assertEquals("0", ((TextView) page.findViewById(R.id.favorite)).getText().toString());

        Fragment text = openDetail(1);
        assertTrue(text instanceof TextDetailFragment);
        assertEquals("The dinner starts at eight.", ((TextView) text.getView().findViewById(R.id.noteTextOnly)).getText().toString());
    }

    @Test
    public void shareAsksForStorageThenSavesAndSharesThePhoto() {
        Fragment picture = openDetail(0);
        DetailActivity detail = (DetailActivity) picture.getActivity();
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        // Empties the queue, so later peeks see only starts made after this point.
        shadowOf(detail).clearNextStartedActivities();

        // With the rationale due, the share shows an explanation dialog instead of asking again.
        shadowOf(detail.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent settings = shadowOf(detail).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.weldenia.eventguest", settings.getDataString());

        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Saving runs in the background, so this waits for the chooser to be started.
        Jobs.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        File saved = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The file is named after the message id, so id 4 would give EventGuest/4.jpeg.
        assertEquals(new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EventGuest"),
                photo.get("id").getAsInt() + ".jpeg"), saved);
        // A non-empty file shows the photo was actually written.
        assertTrue(saved.length() > 0);
    }

    /**
     * Removing the page while the photo downloads must close the progress dialog and start no
     * share.
     */
    @Test
    public void pageClosedWhileThePhotoDownloadsSharesNothing() {
        Fragment picture = openDetail(0);
        DetailActivity detail = (DetailActivity) picture.getActivity();
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        // The progress dialog shown while the photo downloads for the share.
        Dialog progress = ShadowDialog.getLatestDialog();
        // commitNow removes the fragment at once, so the dialog check right after sees the effect.
        detail.getSupportFragmentManager().beginTransaction().remove(picture).commitNow();
        assertFalse(progress.isShowing());
        // The UI executor runs one task at a time: once this one is back, the share's has been delivered.
        AtomicBoolean after = new AtomicBoolean();
        Background.forUi().execute(() -> true).forCallback(new Call.NoErrorCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                after.set(result);
            }
        });
        // Once this task's callback has run, the share's result has been delivered too, and it
        // must not have started anything.
        Jobs.waitUntil(after::get);
        assertNull(shadowOf(detail).peekNextStartedActivity());
    }

    /**
     * Confirming logout empties the stored event and messages and the list, and starts
     * LoginActivity for a result.
     */
    @Test
    public void logoutDeletesEverythingAndOpensLogin() {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout clears the data in the background, so the test waits until login has been
        // started.
        Jobs.waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        Realm realm = Realm.getDefaultInstance();
        assertNull(realm.where(Event.class).findFirst());
        assertNull(realm.where(Message.class).findFirst());
        // The list adapter is emptied as well as the store.
        assertEquals(0, cells.getAdapter().getItemCount());
    }
}
