/*
 * Drives Robolectric activities from tests the way a user would. It finds views by visible text or
 * by hint, types, taps, long-presses, answers the file picker, and walks through login to the
 * activity started next. Lookups start at root, which prefers a showing dialog over the activity
 * window. Taps and long presses idle the main looper afterwards so that posted work settles before
 * the next step. waitFor polls a condition while idling the looper, for results that come back
 * from worker threads.
 */
package app.soltenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: acts on screens as a finger would, and waits for the worker threads. */
public final class Screens {
    private Screens() {}

    public static void waitFor(BooleanSupplier done) {
        // Polls for at most ten seconds. It idles the main looper on each round so callbacks
        // posted from worker threads run before done is checked. An interrupt ends the wait
        // quietly instead of failing.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("timed out");
    }

    /** The dialog showing now, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A latest dialog that has been dismissed counts as no dialog.
        return d != null && d.isShowing() ? d : null;
    }

    public static View root(Activity a) {
        Dialog d = dialog();
        // When a dialog shows, searches start from its window, so text behind it can be neither
        // found nor tapped.
        return d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    /** The view whose text (or hint) is text, else the first that holds it. */
    public static View find(View v, String text, boolean hint) {
        // The exact search covers the whole tree before any partial match is tried. For example, a
        // later view reading "OK" wins over an earlier one reading "OK all".
        View f = find(v, text, hint, true);
        return f != null ? f : find(v, text, hint, false);
    }

    private static View find(View v, String text, boolean hint, boolean exact) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            CharSequence t = hint ? ((TextView) v).getHint() : ((TextView) v).getText();
            // In hint mode only EditTexts match, so a plain TextView that carries a hint is passed
            // over.
            if (t != null && (exact ? t.toString().equals(text) : t.toString().contains(text)) && (!hint || v instanceof EditText)) return v;
        }
        // A frame's children overlap: the topmost, drawn last, is touched first.
        int n = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() : 0;
        for (int i = 0; i < n; i++) {
            View f = find(((ViewGroup) v).getChildAt(v instanceof FrameLayout ? n - 1 - i : i), text, hint, exact);
            if (f != null) return f;
        }
        return null;
    }

    public static boolean shows(Activity a, String text) { return find(root(a), text, false) != null; }

    public static void type(Activity a, String hint, String text) {
        View v = find(root(a), hint, true);
        if (v == null) throw new AssertionError("no field " + hint);
        ((EditText) v).setText(text);
    }

    public static void tap(Activity a, String text) {
        View v = find(root(a), text, false);
        if (v == null) throw new AssertionError("nothing shows " + text);
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            // Position and id come from the list's adapter, so the item click listener gets the
            // same arguments a real touch would give.
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        // Idling runs whatever the click posted, such as showing a dialog, before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void longPress(Activity a, String text) {
        View v = find(root(a), text, false);
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the picker that a opened with a file: a content URI ending in its name, and its bytes. */
    public static void pick(Activity a, String name, byte[] bytes) {
        // Consumes the next intent started for result, so pick must follow the tap that opened the
        // picker. A second pick sees the next such intent.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        if (picker == null || !Intent.ACTION_GET_CONTENT.equals(picker.intent.getAction())) throw new AssertionError("no picker open");
        // Encoding keeps spaces or slashes in the name from altering the path, so the last segment
        // stays the whole file name.
        Uri u = Uri.parse("content://picked/" + Uri.encode(name));
        // Lets the activity open the URI through its ContentResolver and read exactly these bytes.
        shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(bytes));
        // Delivers RESULT_OK with the URI as data to the activity, as a picker would.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(u));
    }

    /** Fills the login screen and taps 连接. */
    public static Activity login(String url, String user, String pass) {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, "服务器地址", url); type(a, "用户名", user); type(a, "密码", pass);
        tap(a, "连接");
        return a;
    }

    /** Logs in as a new user would and returns the main screen. */
    public static Activity signIn(String url, String user, String pass) {
        Activity a = login(url, user, pass);
        // The login activity finishing is taken as success, and next then builds whatever activity
        // it started.
        waitFor(a::isFinishing);
        return next(a);
    }

    /** The activity of this app that a started, created as the system would. */
    public static Activity next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was started or when the intent names no explicit component.
        if (i == null || i.getComponent() == null) return null;
        try {
            @SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            // Builds the started class with the same intent, so its extras arrive, and runs it
            // through setup to a resumed, visible state.
            return Robolectric.buildActivity(c, i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Appends visible texts depth first in tree order, and an empty EditText appears as its hint
     * in brackets. A TextView with neither text nor an EditText hint adds nothing.
     */
    public static void dump(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.add(t.toString());
            else if (h != null && v instanceof EditText) out.add("[" + h + "]");
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), out);
    }
}
