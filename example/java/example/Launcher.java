package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the example game under Robolectric (the Android host here) and presses the buttons named on
 * the command line, comma-separated, e.g. "Log in,Float button,Pay,Browser,Log out".
 */
public class Launcher {

    public static void main(String[] args) {
        // Arguments are joined with spaces, so "Log in,Pay" split by the shell into two words
        // becomes one list again. With no argument only "Log in" is pressed.
        System.setProperty("example.buttons", args.length > 0 ? String.join(" ", args) : "Log in");
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        // The exit code is 1 when the run failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
