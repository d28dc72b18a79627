// Stand-in for the Answers SDK: the members the app calls, writing to the log.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String name) {
        put("name", name);
    }
}
