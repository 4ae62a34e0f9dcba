/*
 * STAND-IN for the device: starts the app's launcher activity, LoginActivity, in Robolectric's host
 * with the stand-in key store, and acts on the screen from lines on standard input as a finger
 * would. Started activities are followed; the app's own code does all the rest.
 *
 *   type HINT TEXT   into the field with that hint
 *   tap TEXT         long TEXT (long-press)         back         dump         quit
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import app.soltenia.LoginActivity;
import app.soltenia.Screens;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

public final class Launcher {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Host.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test public void run() throws Exception {
            KeyStoreStub.register();
            Deque<Activity> stack = new ArrayDeque<>();
            stack.push(Robolectric.buildActivity(LoginActivity.class).setup().get());
            dump(stack.peek());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !stack.isEmpty(); ) {
                String[] w = line.trim().split(" ", 3);
                String rest = line.trim().substring(w[0].length()).trim();
                Activity a = stack.peek();
                try {
                    switch (w[0]) {
                        case "type": Screens.type(a, w[1], w.length > 2 ? w[2] : ""); break;
                        case "tap": Screens.tap(a, rest); break;
                        case "long": Screens.longPress(a, rest); break;
                        case "back":
                            Dialog d = Screens.dialog();
                            if (d != null) d.onBackPressed(); else a.onBackPressed();
                            break;
                        case "dump": break;
                        case "quit": return;
                        default: System.out.println("? type HINT TEXT | tap TEXT | long TEXT | back | dump | quit");
                    }
                } catch (RuntimeException | AssertionError e) {
                    System.out.println("! " + e.getMessage());
                }
                settle(stack);
                if (w[0].equals("dump") && !stack.isEmpty()) dump(stack.peek());
            }
        }

        /** Lets the worker threads' posts run, then follows started and finished activities. */
        static void settle(Deque<Activity> stack) throws InterruptedException {
            for (int i = 0; i < 25; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
            for (Activity n; !stack.isEmpty() && (n = Screens.next(stack.peek())) != null; ) stack.push(n);
            stack.removeIf(Activity::isFinishing);
        }

        static void dump(Activity a) {
            List<String> texts = new ArrayList<>();
            Screens.dump(Screens.root(a), texts);
            System.out.println(a.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        }
    }
}
