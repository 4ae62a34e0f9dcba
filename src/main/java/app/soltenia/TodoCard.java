package app.soltenia;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

final class TodoCard {
    interface Host {
        LinearLayout container();
        Activity activity();
        int dp(int v);
        int colorSurface();
        int colorLine();
        int colorText();
        int colorMuted();
        int colorAccent();
        void onCardLayoutChanged();
    }

    private final Host host;
    /**
     * -1 means no revision has been applied. Since stale input is only rejected when it is lower
     * than this value, any incoming revision is accepted while it is -1.
     */
    private int revision = -1;
    /**
     * Expanded state lives in this object, so it carries over between renders and different lists.
     */
    private boolean expanded = true;

    TodoCard(Host host) { this.host = host; }

    int revision() { return revision; }

    void reset() {
        revision = -1;
        host.container().removeAllViews();
        host.container().setVisibility(View.GONE);
    }

    void render(List<Map<String, Object>> todos, int incomingRevision) {
        LinearLayout container = host.container();
        // An empty or null list is applied without the revision check and hides the card.
        if (todos == null || todos.isEmpty()) {
            revision = incomingRevision;
            container.removeAllViews();
            container.setVisibility(View.GONE);
            host.onCardLayoutChanged();
            return;
        }
        // 忽略比当前更旧的修订版本。
        if (incomingRevision >= 0 && incomingRevision < revision) return;
        revision = incomingRevision;
        int total = todos.size();
        int done = 0, inProg = 0, cancelled = 0;
        for (Map<String, Object> todo : todos) {
            String s = Local.str(todo.get("status"), "pending");
            if ("completed".equals(s)) done++;
            else if ("in_progress".equals(s)) inProg++;
            else if ("cancelled".equals(s)) cancelled++;
        }
        // The card hides when nothing is open. For example, with 3 items, 2 completed and 1
        // cancelled gives 3 >= 3.
        if (done + cancelled >= total) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
            host.onCardLayoutChanged();
            return;
        }
        container.removeAllViews();
        Activity a = host.activity();
        LinearLayout card = new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(host.dp(14), host.dp(10), host.dp(14), host.dp(11));
        GradientDrawable cardBg = new GradientDrawable(); cardBg.setColor(host.colorSurface()); cardBg.setCornerRadius(host.dp(16)); cardBg.setStroke(host.dp(1), host.colorLine());
        card.setBackground(cardBg);
        TextView header = new TextView(a);
        // For example: "▤ 任务 2/5  · 进行中 1    ⌃" while expanded.
        header.setText("▤ 任务 " + done + "/" + total + (inProg > 0 ? "  · 进行中 " + inProg : "") + (expanded ? "    ⌃" : "    ⌄"));
        header.setTextColor(done == total ? Color.parseColor("#5BD39B") : host.colorText()); header.setTextSize(13); header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.setPadding(0, 0, 0, expanded ? host.dp(6) : 0);
        // Re-renders with the current revision, so the stale-revision check lets it through.
        header.setOnClickListener(v -> { expanded = !expanded; render(todos, revision); });
        card.addView(header);
        if (expanded) {
            int shown = 0, skipped = 0;
            for (Map<String, Object> todo : todos) {
                // After 8 shown items, a remainder line is added. For example, 12 items that all
                // have content give 8 rows and "… 还有 4 项".
                if (shown >= 8) { TextView more = new TextView(a); more.setText("… 还有 " + (todos.size() - shown - skipped) + " 项"); more.setTextColor(host.colorMuted()); more.setTextSize(11); LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); mp.topMargin = host.dp(5); card.addView(more, mp); break; }
                String content = Local.str(todo.get("content"), "");
                // Items with empty content are skipped: they count toward neither the 8 nor the remainder.
                if (content.isEmpty()) { skipped++; continue; }
                String s = Local.str(todo.get("status"), "pending");
                boolean isDone = "completed".equals(s), isCancelled = "cancelled".equals(s), isIp = "in_progress".equals(s);
                String icon = isDone ? "✓ " : isCancelled ? "✕ " : isIp ? "◐ " : "○ ";
                TextView item = new TextView(a); item.setText(icon + content); item.setTextSize(12);
                item.setTextColor(isIp ? host.colorAccent() : (isDone || isCancelled ? host.colorMuted() : host.colorText()));
                item.setLineSpacing(host.dp(2), 1.0f);
                // Completed and cancelled items are struck through and shown in the muted color.
                if (isDone || isCancelled) item.setPaintFlags(item.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); ip.topMargin = host.dp(4);
                card.addView(item, ip); shown++;
            }
        }
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); cp.bottomMargin = host.dp(6);
        container.addView(card, cp);
        container.setVisibility(View.VISIBLE);
        // Posting delays the callback until the new card has been attached to the container.
        container.post(host::onCardLayoutChanged);
    }

    // 转成字符串；null 或空串时返回 fallback。
    private static final class Local {
        static String str(Object value, String fallback) {
            if (value == null) return fallback;
            String text = String.valueOf(value);
            return text.isEmpty() ? fallback : text;
        }
    }
}
