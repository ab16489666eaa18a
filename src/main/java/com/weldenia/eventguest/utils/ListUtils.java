/*
 * Static helpers that scan a list with a Filter, Mapper or Getter callback. Single-element lookups
 * stop at the first match. Filtering, mapping and summing walk the whole list, and the filtering
 * and mapping helpers return a new ArrayList without touching the input. Filtering is the base
 * step that filterByClass, filterNull, count and filterAndMap reuse.
 */
package com.weldenia.eventguest.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
    /**
     * Takes a raw list so any element type can be searched. Class.isInstance is false for null, so
     * null elements never match, and a null result means no instance was found.
     */
    public static <T> T getFirstOfClass(List list, final Class<T> itemClass) {
        return (T) getMatching(list, new Filter<T>() {
            @Override
            public boolean isMatching(T element) {
                return itemClass.isInstance(element);
            }
        });
    }

    /**
     * Returns the first matching element in iteration order, or null when nothing matches. A
     * matching null element cannot be told apart from no match.
     */
    public static <T> T getMatching(List<T> list, Filter<T> filter) {
        T elementFound = null;
        for (T element : list) {
            if (filter.isMatching(element)) {
                elementFound = element;
                break;
            }
        }
        return elementFound;
    }

    /**
     * Relies on getMatching's null result, so a list whose only matching element is null reports
     * false.
     */
    public static <T> boolean contains(List<T> list, Filter<T> filter) {
        return getMatching(list, filter) != null;
    }

    public static <T> List<T> filter(List<T> list, Filter<T> filter) {
        List<T> filteredList = new ArrayList<>();
        for (T element : list) {
            if (filter.isMatching(element)) {
                filteredList.add(element);
            }
        }
        return filteredList;
    }

    /**
     * Keeps the instances of clazz and casts them, so [1, "a", 2] filtered by Integer gives [1, 2]
     * as a List of Integer.
     */
    public static <T, R> List<R> filterByClass(List<T> list, final Class<R> clazz) {
        List<T> classElements = filter(list, new Filter<T>() {
            @Override
            public boolean isMatching(T element) {
                return clazz.isInstance(element);
            }
        });
        return map(classElements, new Mapper<T, R>() {
            @Override
            public R apply(T element) {
                return clazz.cast(element);
            }
        });
    }

    public static <T> List<T> filterNull(List<T> list) {
        return filter(list, new Filter<T>() {
            @Override
            public boolean isMatching(T element) {
                return element != null;
            }
        });
    }

    public static <T> int count(List<T> list, Filter<T> filter) {
        return filter(list, filter).size();
    }

    public static <T, R> List<R> map(List<T> list, Mapper<T,R> mapper) {
        List<R> mappedList = new ArrayList<>();
        for (T element : list) {
            mappedList.add(mapper.apply(element));
        }
        return mappedList;
    }

    public static <T,R> List<R> filterAndMap(List<T> list, Filter<T> filter, Mapper<T,R> mapper) {
        return map(filter(list, filter), mapper);
    }

    /**
     * Each getter value is auto-unboxed, so a null result throws NullPointerException, and the int
     * and long sums wrap on overflow.
     */
    public static <T> int sumInt(List<T> list, Getter<Integer,T> getter) {
        int sum = 0;
        for (T item : list) {
            sum += getter.get(item);
        }
        return sum;
    }

    public static <T> long sumLong(List<T> list, Getter<Long,T> getter) {
        long sum = 0;
        for (T item : list) {
            sum += getter.get(item);
        }
        return sum;
    }

    public static <T> float sumFloat(List<T> list, Getter<Float,T> getter) {
        float sum = 0;
        for (T item : list) {
            sum += getter.get(item);
        }
        return sum;
    }

    /**
     * Uses integer division, so values 3 and 4 give 7 / 2 = 3. An empty list returns 0 instead of
     * dividing by zero.
     */
    public static <T> long averageLong(List<T> list, Getter<Long,T> getter) {
        return list.isEmpty() ? 0 : sumLong(list, getter) / list.size();
    }

    public static <T> float averageFloat(List<T> list, Getter<Float,T> getter) {
        return list.isEmpty() ? 0 : sumFloat(list, getter) / list.size();
    }

    /**
     * Starts from 0, so an empty list, or one with only negative values, returns 0.
     */
    public static <T> float getMaxValue(List<T> list, Getter<Float,T> getter) {
        float max = 0;

        for (T item : list) {
            max = Math.max(max, getter.get(item));
        }

        return max;
    }

}
