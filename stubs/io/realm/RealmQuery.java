/*
 * Stand-in for Realm Java's RealmQuery (see Realm.java): equality conditions on fields, then the
 * first match or the live, sorted matches.
 */
package io.realm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmQuery<E extends RealmObject> {
    private final Realm.Store store;
    private final Class<E> type;
    private final Map<String, Object> equal = new LinkedHashMap<>();

    RealmQuery(Realm.Store store, Class<E> type) {
        this.store = store;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        equal.put(field, value);
        return this;
    }

    public E findFirst() {
        List<E> found = find(null, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAllSorted(String field, Sort sort) {
        return new RealmResults<>(store, this, field, sort);
    }

    List<E> find(String sortField, Sort sort) {
        return store.find(type, equal, sortField, sort);
    }
}
