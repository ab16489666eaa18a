/*
 * Checks the Realm migration to schema version 1 by writing a version-0 store before the app opens
 * it. A store lacking nom on Event and supprime on Message gains both, and the app goes straight
 * to the timeline. A store that already has them opens and yields its event. writeStore writes one
 * event row and one message row with the given field lists, and saved reads a table back from the
 * file.
 */
package com.weldenia.eventguest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.weldenia.eventguest.api.model.Event;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MigrationTest extends ServerTest {
    /**
     * The default Realm file in the app's files directory, which the default configuration opens.
     */
    private final File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "default.realm");

    /** A store saved at schema version 0 with the event and these fields. */
    private void writeStore(String eventFields, String messageFields) throws Exception {
        // The rows fill only some of the listed fields; the message has no photo value.
        Files.write(store.toPath(), ("{\"schemaVersion\":0,\"tables\":{"
                + "\"Event\":{\"class\":\"com.weldenia.eventguest.api.model.Event\",\"fields\":[" + eventFields + "],"
                + "\"rows\":[{\"id\":1,\"titre\":\"" + Jobs.TITLE + "\",\"code\":\"" + Jobs.CODE + "\"}]},"
                + "\"Message\":{\"class\":\"com.weldenia.eventguest.api.model.Message\",\"fields\":[" + messageFields + "],"
                + "\"rows\":[{\"id\":1,\"created\":1530000000,\"modere\":false,\"coeur\":0,\"texte\":\"Welcome to our wedding!\"}]}}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject saved(String table) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonObject(table);
    }

    @Test
    public void oldStoreGetsNomAndSupprimeAndTheAppOpensTheTimeline() throws Exception {
        writeStore("\"id\",\"titre\",\"code\"", "\"id\",\"created\",\"modere\",\"coeur\",\"photo\",\"texte\"");
        MainActivity main = launch();
        // No login is started: the migrated event is found as stored.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        RecyclerView cells = main.findViewById(R.id.recyclerView);
        Jobs.waitUntil(() -> cells.getAdapter().getItemCount() == 2);

        // The fields are read from the file, so the store was written back with the added fields.
        assertTrue(saved("Event").getAsJsonArray("fields").contains(new JsonPrimitive("nom")));
        assertTrue(saved("Message").getAsJsonArray("fields").contains(new JsonPrimitive("supprime")));
    }

    /**
     * Reading through the default Realm runs the same migration on a store that already has nom
     * and supprime.
     */
    @Test
    public void storeThatHasTheFieldsOpensUnchanged() throws Exception {
        writeStore("\"id\",\"nom\",\"titre\",\"code\"", "\"id\",\"created\",\"supprime\",\"modere\",\"coeur\",\"photo\",\"texte\"");
        assertEquals(Jobs.CODE, Realm.getDefaultInstance().where(Event.class).findFirst().getCode());
    }
}
