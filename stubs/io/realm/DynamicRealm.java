/* Stand-in for Realm Java's DynamicRealm (see Realm.java): the store seen by a migration, through its schema. */
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
