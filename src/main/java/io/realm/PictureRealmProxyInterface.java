/*
 * Declares get and set accessors for an int id and String complete_path.
 */
package io.realm;

public interface PictureRealmProxyInterface {
    public int realmGet$id();
    public String realmGet$complete_path();
    public void realmSet$id(int value);
    public void realmSet$complete_path(String value);
}
