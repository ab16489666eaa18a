/* Stand-in for Crashlytics Answers' CustomEvent (see Answers.java): a named event with attributes. */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        attributes.put("name", name);
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
