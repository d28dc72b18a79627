// Stand-in for the Answers SDK: the members the app calls, writing to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public final class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    private void log(AnswersEvent<?> event) {
        Log.d("Answers", event.toString());
    }

    public void logContentView(ContentViewEvent event) {
        log(event);
    }

    public void logSignUp(SignUpEvent event) {
        log(event);
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }
}
