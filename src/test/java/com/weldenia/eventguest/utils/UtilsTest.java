/*
 * Checks the list helpers and the WSLog facade with JUnit 4. The ListUtils tests feed fixed lists
 * and compare the results. The WSLog test swaps the static logger for one that records each line,
 * and the @After method puts an EmptyLogger back so that swap cannot reach other tests.
 */
package com.weldenia.eventguest.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UtilsTest {
    @After
    public void defaultLogger() {
        WSLog.setLogger(new EmptyLogger());
    }

    @Test
    public void listUtilsFindFilterAndMap() {
        List<Object> mixed = Arrays.asList("a", 1, null, "bb", 2);
        // Two elements are Integers, 1 and 2; getMatching is expected to give the first one.
        assertEquals(1, ListUtils.getMatching(mixed, e -> e instanceof Integer));
        assertNull(ListUtils.getMatching(mixed, e -> e instanceof Double));
        // The only element this predicate matches is the null, so false means contains treats a
        // matched null as no match.
        assertFalse("a matching null is not found", ListUtils.contains(mixed, e -> e == null));
        assertEquals(Arrays.asList("a", "bb"), ListUtils.filterByClass(mixed, String.class));
        assertEquals("a", ListUtils.getFirstOfClass(mixed, String.class));
        // Five elements, one of them null, leave 4.
        assertEquals(4, ListUtils.filterNull(mixed).size());
        assertEquals(2, ListUtils.count(mixed, e -> e instanceof String));

        List<String> words = Arrays.asList("one", "three", "five");
        assertEquals(Arrays.asList("three", "five"), ListUtils.filter(words, w -> w.length() > 3));
        assertEquals(Arrays.asList(3, 5, 4), ListUtils.map(words, String::length));
        // The filter keeps three and five, and only their lengths, 5 and 4, are taken.
        assertEquals(Arrays.asList(5, 4), ListUtils.filterAndMap(words, w -> w.length() > 3, String::length));
    }

    @Test
    public void listUtilsSumsAveragesAndMax() {
        List<Integer> values = Arrays.asList(1, 2, 3, 4);
        assertEquals(10, ListUtils.sumInt(values, v -> v));
        assertEquals(10L, ListUtils.sumLong(values, v -> (long) v));
        assertEquals(10f, ListUtils.sumFloat(values, v -> (float) v), 0f);
        // The sum 10 over 4 elements is 2.5, which is expected as 2.
        assertEquals("integer division truncates", 2L, ListUtils.averageLong(values, v -> (long) v));
        assertEquals(2.5f, ListUtils.averageFloat(values, v -> (float) v), 0f);
        // An empty list gives 0 from both averages instead of dividing by zero.
        assertEquals(0L, ListUtils.averageLong(Collections.<Integer>emptyList(), v -> (long) v));
        assertEquals(0f, ListUtils.averageFloat(Collections.<Integer>emptyList(), v -> (float) v), 0f);
        assertEquals(4f, ListUtils.getMaxValue(values, v -> (float) v), 0f);
        // The largest value is -1, yet 0 is expected.
        assertEquals("starts at 0", 0f, ListUtils.getMaxValue(Arrays.asList(-3, -1), v -> (float) v), 0f);
    }

    @Test
    public void wsLogForwardsToTheLoggerSet() {
        assertNull("EmptyLogger by default", WSLog.getLastLogs(3));
        List<String> lines = new ArrayList<>();
        WSLog.setLogger(new EmptyLogger() {
            @Override
            public void d(String tag, String msg) {
                lines.add(tag + ": " + msg);
            }

            @Override
            public void e(Object caller, Throwable e, String msg) {
                lines.add(caller + "! " + msg);
            }

            @Override
            public List<String> getLastLogs(int max) {
                // subList throws when fewer than max lines were logged; this test logs exactly 3.
                return lines.subList(0, max);
            }
        });
        // Arguments are expected to be applied as a format: %d with 3 gives 3 items.
        WSLog.d("tag", "%d items", 3);
        // With no arguments the text must pass unformatted, since the % followed by a space and v
        // would not parse as a format.
        WSLog.d("tag", "100% verbatim");
        // The logger's e is expected to receive the exception's message as msg.
        WSLog.e("caller", new IllegalStateException("broken"));
        assertEquals(Arrays.asList("tag: 3 items", "tag: 100% verbatim", "caller! broken"), WSLog.getLastLogs(3));
    }
}
