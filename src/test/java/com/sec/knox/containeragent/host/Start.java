package com.sec.knox.containeragent.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app on the Robolectric host (StartRun), printing each screen it shows and
 * saving a PNG of it under target/screens. Robolectric's main thread is no daemon, hence the exit.
 */
public class Start {
    public static void main(String[] args) {
        // Runs StartRun only; each failure's stack trace goes to stderr.
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when every test passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
