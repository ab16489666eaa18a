/*
 * Extracts a value of type R from an element for the summing helpers.
 */
package com.weldenia.eventguest.utils;

public interface Getter<R,T> {
    R get(T element);
}
