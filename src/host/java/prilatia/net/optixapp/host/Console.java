package prilatia.net.optixapp.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The app's host: runs {@link ConsoleSession} under Robolectric, which starts the app and reads
 * console commands from standard input. Started by the {@code run} script at the project root.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ConsoleSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("console session failed: " + failure.getTrace());
        }
        System.out.flush();
        // Robolectric leaves non-daemon threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
