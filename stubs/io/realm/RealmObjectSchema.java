/* Stand-in for Realm Java's RealmObjectSchema (see Realm.java): the fields a stored class has. */
package io.realm;

import java.util.List;

public class RealmObjectSchema {
    private final String className;
    private final List<String> fields;

    RealmObjectSchema(String className, List<String> fields) {
        this.className = className;
        this.fields = fields;
    }

    public boolean hasField(String field) {
        return fields.contains(field);
    }

    /** Existing objects get the type's default value for the new field. */
    public RealmObjectSchema addField(String field, Class<?> type) {
        if (hasField(field)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + field);
        }
        fields.add(field);
        return this;
    }
}
