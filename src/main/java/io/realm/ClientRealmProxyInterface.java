/*
 * Declares get and set accessors for an int id and a RealmList of Person.
 */
package io.realm;

import com.weldenia.eventguest.api.model.Person;

public interface ClientRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public RealmList<Person> realmGet$maries();
    public void realmSet$maries(RealmList<Person> value);
}
