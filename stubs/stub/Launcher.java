/*
 * STAND-IN for the device: starts the app's launcher activity, LoginActivity, in Robolectric's host
 * with the stand-in key store, and acts on the screen from lines on standard input as a finger
 * would. Started and finished activities are followed before and after each line; the app's own
 * code does all the rest.
 *
 *   type HINT TEXT   into the field with that hint; \n in TEXT is a new line
 *   tap TEXT         long TEXT (long-press)         back
 *   pick PATH        answers the open picker with the file at PATH, as the device's picker would
 *   reopen           closes every activity and starts LoginActivity again; saved data stays
 *   dump             texts of the screen, then the toast shown since the last dump     quit
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.soltenia.LoginActivity;
import app.soltenia.Screens;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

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
            ShadowContentResolver.registerProviderInternal("picked", new Picked());
            Deque<Activity> stack = new ArrayDeque<>();
            stack.push(Robolectric.buildActivity(LoginActivity.class).setup().get());
            dump(stack.peek());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !stack.isEmpty(); ) {
                String[] w = line.trim().split(" ", 3);
                String rest = line.trim().substring(w[0].length()).trim();
                settle(stack, 0);
                if (stack.isEmpty()) break;
                Activity a = stack.peek();
                try {
                    switch (w[0]) {
                        case "type": Screens.type(a, w[1], w.length > 2 ? w[2].replace("\\n", "\n") : ""); break;
                        case "tap": Screens.tap(a, rest); break;
                        case "long": Screens.longPress(a, rest); break;
                        case "back":
                            Dialog d = Screens.dialog();
                            if (d != null) d.onBackPressed(); else a.onBackPressed();
                            break;
                        case "pick": Screens.pick(a, new File(rest).getName(), Files.readAllBytes(Paths.get(rest))); break;
                        case "reopen":
                            if (Screens.dialog() != null) Screens.dialog().dismiss();
                            for (Activity o : stack) { o.finish(); new Instrumentation().callActivityOnDestroy(o); }
                            stack.clear();
                            stack.push(Robolectric.buildActivity(LoginActivity.class).setup().get());
                            break;
                        case "dump": break;
                        case "quit": return;
                        default: System.out.println("? type HINT TEXT | tap TEXT | long TEXT | back | pick PATH | reopen | dump | quit");
                    }
                } catch (RuntimeException | AssertionError | java.io.IOException e) {
                    System.out.println("! " + e.getMessage());
                }
                settle(stack, 50);
                if (w[0].equals("dump") && !stack.isEmpty()) dump(stack.peek());
            }
        }

        /**
         * Lets the worker threads' posts run for that many rounds and once more, then follows
         * started and finished activities.
         */
        static void settle(Deque<Activity> stack, int rounds) throws InterruptedException {
            for (int i = 0; i < rounds; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
            shadowOf(Looper.getMainLooper()).idle();
            for (Activity n; !stack.isEmpty() && (n = Screens.next(stack.peek())) != null; ) stack.push(n);
            stack.removeIf(Activity::isFinishing);
        }

        /** The picker's provider: gives a picked file's MIME type from its name. */
        static final class Picked extends ContentProvider {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri u) { return URLConnection.guessContentTypeFromName(u.getLastPathSegment()); }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        }

        static int toasts;

        static void dump(Activity a) {
            List<String> texts = new ArrayList<>();
            Screens.dump(Screens.root(a), texts);
            System.out.println(a.getClass().getSimpleName() + ": " + String.join(" | ", texts));
            if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
        }
    }
}
