/* Stand-in for Realm Java's RealmSchema (see Realm.java): the stored classes, by simple name. */
package io.realm;

import java.util.List;
import java.util.Map;

public class RealmSchema {
    private final Map<String, List<String>> fields;

    RealmSchema(Map<String, List<String>> fields) {
        this.fields = fields;
    }

    /** The stored class of that name, or null when the store has none. */
    public RealmObjectSchema get(String className) {
        return fields.containsKey(className) ? new RealmObjectSchema(className, fields.get(className)) : null;
    }
}
