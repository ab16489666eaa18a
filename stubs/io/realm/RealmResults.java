/*
 * Stand-in for Realm Java's RealmResults (see Realm.java): the objects a query matches, kept up to
 * date. On a looper thread they change after a transaction of that thread at once, after one of
 * another thread when their looper gets to it, and then their change listeners are called there.
 */
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    final Looper looper = Looper.myLooper();
    private final Realm.Store store;
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sort;
    private List<E> rows;

    RealmResults(Realm.Store store, RealmQuery<E> query, String sortField, Sort sort) {
        this.store = store;
        this.query = query;
        this.sortField = sortField;
        this.sort = sort;
        refresh();
        store.track(this);
    }

    void refresh() {
        rows = query.find(sortField, sort);
    }

    private List<E> rows() {
        if (looper == null) {
            refresh();
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store.addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store.removeListener(this, listener);
    }
}
