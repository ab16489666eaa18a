/*
 * Declares just a getter and setter for one int id.
 */
package io.realm;

public interface LikeRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
}
