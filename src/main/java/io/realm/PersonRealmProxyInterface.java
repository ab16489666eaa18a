/*
 * Declares get and set accessors for String fields nom and prenom.
 */
package io.realm;

public interface PersonRealmProxyInterface {
    public String realmGet$nom();
    public String realmGet$prenom();
    public void realmSet$nom(String value);
    public void realmSet$prenom(String value);
}
