/*
 * Stand-in for Realm Java (io.realm), the app's local database, whose Android build loads only on
 * Android. Written for this project from its callers, with only the members they call. Every Realm
 * instance shares one store: the objects of each model class, kept in memory and saved as JSON in
 * the app's files dir after each transaction. A store of an older schema version is opened through
 * the configured RealmMigration; a store whose fields differ from the model classes is refused.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    private static final String FILE_NAME = "default.realm";
    private static final Gson GSON = new Gson();

    private static Context context;
    private static RealmConfiguration defaultConfiguration;
    private static Store store;

    private final Store shared;

    private Realm(Store shared) {
        this.shared = shared;
    }

    public static synchronized void init(Context context) {
        Realm.context = context.getApplicationContext();
        store = null;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
        store = null;
    }

    /**
     * Realm throws IllegalStateException when init was not called and hands out instances bound to
     * their thread. Here a missing init fails with a NullPointerException, and each call wraps the
     * one shared store, usable from any thread.
     */
    public static synchronized Realm getDefaultInstance() {
        if (store == null) {
            if (defaultConfiguration == null) {
                defaultConfiguration = new RealmConfiguration.Builder().build();
            }
            store = new Store(new File(context.getFilesDir(), FILE_NAME), defaultConfiguration);
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(shared, type);
    }

    /** Runs the transaction and saves it; when it throws, the store goes back to where it was. */
    public void executeTransaction(Transaction transaction) {
        // Realm cancels the transaction for any Throwable before rethrowing, and throws when a
        // transaction is already open. Here only a RuntimeException rolls back, and the reentrant
        // lock lets a nested transaction run and commit on its own.
        synchronized (shared) {
            JsonObject before = shared.dump();
            try {
                transaction.execute(this);
            } catch (RuntimeException e) {
                shared.load(before);
                throw e;
            }
            shared.commit();
        }
    }

    /** Runs the transaction on another thread, then onSuccess on this thread's looper. */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess) {
        final Handler handler = new Handler(Looper.myLooper());
        new Thread(() -> {
            new Realm(shared).executeTransaction(transaction);
            handler.post(onSuccess::onSuccess);
        }).start();
    }

    /**
     * Realm throws IllegalStateException when this runs outside a write transaction, and it
     * returns a managed object. Here no transaction is checked, and the returned copy is the
     * stored row itself, so changing it changes the store with no save or notice.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        return shared.put(object, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return shared.put(object, true);
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        if (objects != null) {
            for (E object : objects) {
                stored.add(shared.put(object, true));
            }
        }
        return stored;
    }

    /**
     * Realm accepts only valid managed objects here and throws IllegalArgumentException for
     * others; this copies any object through Gson.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object));
        }
        return copies;
    }

    /**
     * Realm requires a write transaction here. This clears the rows at once; outside
     * executeTransaction nothing is saved until the next commit, and no listener is told.
     */
    public void deleteAll() {
        synchronized (shared) {
            for (Store.Table table : shared.tables.values()) {
                table.rows.clear();
            }
        }
    }

    /**
     * Realm closes the instance, and using a closed one throws IllegalStateException; here nothing
     * happens and the instance keeps working.
     */
    public void close() {
        // The store is shared by every instance and stays open.
    }

    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        return (E) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    /** The objects of every model class, the schema they were saved with, and who watches them. */
    static final class Store {
        final Map<String, Table> tables = new LinkedHashMap<>();
        private final File file;
        private final List<WeakReference<RealmResults<?>>> results = new ArrayList<>();
        private final List<Listener> listeners = new ArrayList<>();
        private long version;

        Store(File file, RealmConfiguration configuration) {
            this.file = file;
            JsonObject saved = new JsonObject();
            long savedVersion = configuration.schemaVersion;
            if (file.exists()) {
                try {
                    saved = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
                savedVersion = saved.get("schemaVersion").getAsLong();
            }
            Map<String, List<String>> schema = new LinkedHashMap<>();
            JsonObject savedTables = saved.has("tables") ? saved.getAsJsonObject("tables") : new JsonObject();
            for (Map.Entry<String, JsonElement> entry : savedTables.entrySet()) {
                List<String> fields = new ArrayList<>();
                for (JsonElement field : entry.getValue().getAsJsonObject().getAsJsonArray("fields")) {
                    fields.add(field.getAsString());
                }
                schema.put(entry.getKey(), fields);
            }
            if (savedVersion < configuration.schemaVersion && configuration.migration != null) {
                configuration.migration.migrate(new DynamicRealm(new RealmSchema(schema)), savedVersion, configuration.schemaVersion);
            }
            load(savedTables, schema);
            version = configuration.schemaVersion;
            save();
        }

        synchronized <E> E put(E object, boolean update) {
            if (object == null) {
                throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
            }
            Table table = table(object.getClass());
            E copy = copy(object);
            int index = table.indexOf(table.key(copy));
            if (index < 0) {
                table.rows.add(copy);
            } else if (update) {
                table.rows.set(index, copy);
            } else {
                throw new IllegalArgumentException("Primary key value already exists: " + table.key(copy));
            }
            return copy;
        }

        @SuppressWarnings("unchecked")
        synchronized <E> List<E> find(Class<E> type, Map<String, Object> equal, String sortField, Sort sort) {
            List<E> found = new ArrayList<>();
            Table table = tables.get(type.getSimpleName());
            if (table == null) {
                return found;
            }
            rows:
            for (Object row : table.rows) {
                for (Map.Entry<String, Object> condition : equal.entrySet()) {
                    Object value = table.value(row, condition.getKey());
                    if (value == null ? condition.getValue() != null : !value.equals(condition.getValue())) {
                        continue rows;
                    }
                }
                found.add((E) row);
            }
            if (sortField != null) {
                Collections.sort(found, (a, b) -> {
                    int order = ((Comparable<Object>) table.value(a, sortField)).compareTo(table.value(b, sortField));
                    return sort == Sort.DESCENDING ? -order : order;
                });
            }
            return found;
        }

        synchronized void track(RealmResults<?> live) {
            results.add(new WeakReference<RealmResults<?>>(live));
        }

        synchronized void addListener(RealmResults<?> live, RealmChangeListener<?> listener) {
            listeners.add(new Listener(live, listener, new Handler(Looper.myLooper())));
        }

        synchronized void removeListener(RealmResults<?> live, RealmChangeListener<?> listener) {
            for (Iterator<Listener> it = listeners.iterator(); it.hasNext(); ) {
                Listener registered = it.next();
                if (registered.results == live && registered.listener == listener) {
                    it.remove();
                }
            }
        }

        /** Saves the transaction; live results see it on their own looper, then their listeners. */
        @SuppressWarnings("unchecked")
        synchronized void commit() {
            save();
            for (Iterator<WeakReference<RealmResults<?>>> it = results.iterator(); it.hasNext(); ) {
                RealmResults<?> live = it.next().get();
                if (live == null) {
                    it.remove();
                } else if (live.looper == Looper.myLooper()) {
                    live.refresh();
                } else if (live.looper != null) {
                    new Handler(live.looper).post(live::refresh);
                }
            }
            for (Listener registered : listeners) {
                registered.handler.post(() -> ((RealmChangeListener<Object>) registered.listener).onChange(registered.results));
            }
        }

        synchronized JsonObject dump() {
            JsonObject dump = new JsonObject();
            dump.addProperty("schemaVersion", version);
            JsonObject savedTables = new JsonObject();
            for (Map.Entry<String, Table> entry : tables.entrySet()) {
                JsonObject table = new JsonObject();
                table.addProperty("class", entry.getValue().type.getName());
                table.add("fields", GSON.toJsonTree(entry.getValue().fields));
                table.add("rows", GSON.toJsonTree(entry.getValue().rows));
                savedTables.add(entry.getKey(), table);
            }
            dump.add("tables", savedTables);
            return dump;
        }

        synchronized void load(JsonObject dump) {
            load(dump.getAsJsonObject("tables"), null);
        }

        /** Builds the tables from their saved rows; their fields must be the model's, or a migration is needed. */
        private void load(JsonObject savedTables, Map<String, List<String>> schema) {
            tables.clear();
            for (Map.Entry<String, JsonElement> entry : savedTables.entrySet()) {
                JsonObject saved = entry.getValue().getAsJsonObject();
                Class<?> type;
                try {
                    type = Class.forName(saved.get("class").getAsString());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                Table table = new Table(type);
                // Realm throws RealmMigrationNeededException on a schema mismatch. This throws
                // IllegalStateException, and it passes saved tables with extra fields, since it
                // only checks that they contain all of the model's fields.
                if (schema != null && !schema.get(entry.getKey()).containsAll(table.fields)) {
                    throw new IllegalStateException("Migration is required: " + entry.getKey() + " was saved with the fields "
                            + schema.get(entry.getKey()) + ", the model has " + table.fields);
                }
                for (JsonElement row : saved.getAsJsonArray("rows")) {
                    table.rows.add(GSON.fromJson(row, type));
                }
                tables.put(entry.getKey(), table);
            }
        }

        private void save() {
            try {
                File temp = new File(file.getPath() + ".tmp");
                file.getParentFile().mkdirs();
                Files.write(temp.toPath(), dump().toString().getBytes(StandardCharsets.UTF_8));
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }

        private Table table(Class<?> type) {
            Table table = tables.get(type.getSimpleName());
            if (table == null) {
                table = new Table(type);
                tables.put(type.getSimpleName(), table);
            }
            return table;
        }

        static final class Table {
            final Class<?> type;
            final List<String> fields = new ArrayList<>();
            final List<Object> rows = new ArrayList<>();
            private final Map<String, Field> byName = new LinkedHashMap<>();
            private Field primaryKey;

            Table(Class<?> type) {
                this.type = type;
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field.getName());
                        byName.put(field.getName(), field);
                        if (field.isAnnotationPresent(PrimaryKey.class)) {
                            primaryKey = field;
                        }
                    }
                }
            }

            Object value(Object row, String field) {
                Field found = byName.get(field);
                if (found == null) {
                    throw new IllegalArgumentException("Field '" + field + "' does not exist in " + type.getSimpleName());
                }
                try {
                    return found.get(row);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }

            Object key(Object row) {
                return primaryKey == null ? null : value(row, primaryKey.getName());
            }

            int indexOf(Object key) {
                for (int i = 0; key != null && i < rows.size(); i++) {
                    if (key.equals(key(rows.get(i)))) {
                        return i;
                    }
                }
                return -1;
            }
        }

        private static final class Listener {
            final RealmResults<?> results;
            final RealmChangeListener<?> listener;
            final Handler handler;

            Listener(RealmResults<?> results, RealmChangeListener<?> listener, Handler handler) {
                this.results = results;
                this.listener = listener;
                this.handler = handler;
            }
        }
    }
}
