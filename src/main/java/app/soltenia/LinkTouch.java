/*
 * Extends the platform link movement method so that holding a finger on a clickable span for 420
 * ms hands that span's URL to a copy callback, or the span's visible text when it is not a
 * URLSpan. A down event schedules the delayed copy on a main-looper handler. Up or cancel removes
 * every pending callback, and if the copy already ran, that release is consumed so no click
 * follows. All other events, and releases before the threshold, go to the superclass.
 */
package app.soltenia;

import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 链接点击 + 长按复制。普通点击交给 LinkMovementMethod 处理；按住链接超过阈值后，
 * 把该链接的 URL（或链接文本）交给复制回调，并吞掉随后的抬起事件，不再触发点击。
 */
public final class LinkTouch extends LinkMovementMethod {
    public interface Copy { void copy(String url); }

    private final Copy copySink;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by the delayed task and read on the next up or cancel. It is reset on every down,
     * so an earlier gesture cannot suppress a new click.
     */
    private boolean longFired;

    private LinkTouch(Copy c) { copySink = c; }

    public static MovementMethod get(Copy c) { return new LinkTouch(c); }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        int x = (int) event.getX(); int y = (int) event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            ClickableSpan span = findSpan(widget, buffer, x, y);
            longFired = false;
            if (span != null) {
                String url = span instanceof URLSpan
                        ? ((URLSpan) span).getURL()
                        : buffer.subSequence(buffer.getSpanStart(span), buffer.getSpanEnd(span)).toString();
                // 长按阈值 420ms
                handler.postDelayed(() -> {
                    longFired = true;
                    if (copySink != null) copySink.copy(url);
                }, 420);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacksAndMessages(null);
            if (longFired) { longFired = false; return true; }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private static ClickableSpan findSpan(TextView widget, Spannable buffer, int x, int y) {
        Layout layout = widget.getLayout();
        if (layout == null) return null;
        // Converts view coordinates to layout coordinates by subtracting padding and adding
        // scroll. For example, y=120 with top padding 16 and scrollY 40 looks up vertical position
        // 144.
        int line = layout.getLineForVertical(y - widget.getTotalPaddingTop() + widget.getScrollY());
        int off = layout.getOffsetForHorizontal(line, x - widget.getTotalPaddingLeft() + widget.getScrollX());
        ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);
        // When spans overlap the offset, the first one returned is used.
        return spans.length > 0 ? spans[0] : null;
    }
}
