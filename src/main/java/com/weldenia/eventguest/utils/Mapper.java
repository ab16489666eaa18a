package com.weldenia.eventguest.utils;

/**
 * Converts each element into an R for ListUtils.map.
 */
public interface Mapper<T, R> {
    R apply(T element);
}
