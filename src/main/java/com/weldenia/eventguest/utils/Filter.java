/*
 * Predicate that the list helpers use to accept or reject one element.
 */
package com.weldenia.eventguest.utils;

public interface Filter<T> {
    boolean isMatching(T element);
}
