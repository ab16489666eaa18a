/* Stand-in for Realm Java's RealmMigration (see Realm.java): called when a store is older than its configuration. */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
