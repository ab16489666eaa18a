/* Stand-in for Crashlytics Answers' ShareEvent (see Answers.java). */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareEvent {
    final Map<String, String> attributes = new LinkedHashMap<>();

    public ShareEvent putMethod(String method) {
        attributes.put("method", method);
        return this;
    }

    public ShareEvent putContentId(String contentId) {
        attributes.put("contentId", contentId);
        return this;
    }

    public ShareEvent putContentType(String contentType) {
        attributes.put("contentType", contentType);
        return this;
    }
}
