/*
 * Rebuilds the drawer's session list from scratch on each render() call, taking all data, colors
 * and callbacks from a Host. The container is filled in this order: the bot section from the host,
 * any search hits, a "会话" header with a mark-all-read action, pinned sessions, normal sessions
 * grouped by label, the cron section, messaging-platform sessions, and a collapsible archived
 * section. Tapping a row closes the drawer and opens that session, and a long press opens its
 * menu. The host's filter text is applied to each session list by matching against title and
 * preview.
 */
package app.soltenia;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SidebarRenderer {
    /**
     * Everything the renderer reads or calls back into; the renderer keeps no state of its own
     * beyond this reference.
     */
    interface Host {
        LinearLayout container();
        Activity activity();

        List<Map<String, Object>> sessions();
        List<Map<String, Object>> msgSessions();
        List<Map<String, Object>> archivedSessions();
        List<Map<String, Object>> searchHits();

        boolean showArchived();
        void setShowArchived(boolean show);
        String filter();
        String currentSid();

        CronSection cronSection();

        void markAllRead();
        void renderBotsSection();

        boolean isUnread(Map<String, Object> session);
        String groupLabel(Map<String, Object> session);
        String sourceLabel(String source);
        String timeLabel(Object value);

        void openSession(Map<String, Object> session);
        void sessionMenu(Map<String, Object> session);
        void closeDrawer();

        int colorAccent();
        int colorMuted();
        int colorText();
        int colorHighlight();
        boolean boolOf(Object v);
        String str(Object v, String fallback);
        String join(String sep, String a, String b);
        int dp(int v);
    }

    private final Host host;
    SidebarRenderer(Host host) { this.host = host; }

    /**
     * Removing all views first lets render() be called again at any time; the archived toggle
     * depends on this and simply re-renders.
     */
    void render() {
        LinearLayout container = host.container();
        // With no container, nothing is drawn and the host callbacks are not called.
        if (container == null) return;
        container.removeAllViews();
        host.renderBotsSection();
        // 搜索有结果：在列表顶部置一段"搜索结果"。
        if (!host.searchHits().isEmpty()) {
            container.addView(sectionLabel("搜索结果"));
            renderSessionRows(host.searchHits(), false);
        }
        CronSection cronSection = host.cronSection();
        // 本地会话、定时任务、消息平台、已归档都空，才算"全无内容"。
        boolean empty = host.sessions().isEmpty() && cronSection.isEmpty() && host.msgSessions().isEmpty()
                && host.archivedSessions().isEmpty();
        // 会话标题行带"全部已读"按钮。
        container.addView(sectionLabelRow("会话", "全部已读", host::markAllRead));
        // In the empty state the method returns before the session lists, so only the bot section,
        // any search hits and the header appear.
        if (empty) {
            container.addView(emptyHint("暂无会话"));
            return;
        }
        // 把 sessions 按 pinned 分两组：置顶先渲染、不带分组标签，普通会话带分组标签。
        // 之后依次渲染定时任务分区、消息平台分区和已归档分区。
        List<Map<String, Object>> pinnedSessions = new ArrayList<>();
        List<Map<String, Object>> normalSessions = new ArrayList<>();
        for (Map<String, Object> item : host.sessions()) {
            (host.boolOf(item.get("pinned")) ? pinnedSessions : normalSessions).add(item);
        }
        // visible counts only pinned and normal rows. The final "no match" hint therefore depends
        // on those two lists alone.
        int visible = 0;
        // Pinned rows use no group labels; normal rows get a label wherever their group changes.
        if (!pinnedSessions.isEmpty()) visible += renderSessionRows(pinnedSessions, false);
        visible += renderSessionRows(normalSessions, true);
        cronSection.render();
        if (!host.msgSessions().isEmpty()) {
            container.addView(sectionLabel("消息平台"));
            renderSessionRows(host.msgSessions(), false);
        }
        if (!host.archivedSessions().isEmpty()) {
            TextView t = new TextView(host.activity());
            // For example, three archived sessions while collapsed read "▸ 已归档 (3)", and "▾ 已归档
            // (3)" when expanded.
            t.setText((host.showArchived() ? "▾ 已归档 (" : "▸ 已归档 (") + host.archivedSessions().size() + ")");
            t.setTextColor(host.colorAccent()); t.setTextSize(12); t.setPadding(host.dp(10), host.dp(12), host.dp(10), host.dp(6));
            // Flips the host's flag, then redraws the whole list so the archived rows appear or
            // vanish.
            t.setOnClickListener(v -> { host.setShowArchived(!host.showArchived()); render(); });
            container.addView(t);
            if (host.showArchived()) renderSessionRows(host.archivedSessions(), false);
        }
        // The hint shows only when a filter is set and no pinned or normal session matched it.
        if (visible == 0 && !host.filter().isEmpty()) container.addView(emptyHint("没有匹配的会话"));
    }

    private TextView emptyHint(String text) {
        TextView view = new TextView(host.activity());
        view.setText(text);
        view.setTextColor(host.colorMuted());
        view.setTextSize(14);
        view.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(12));
        return view;
    }

    // 渲染一组会话行。groupByDateSource=true 时，在分组变化处插入 groupLabel 标签。
    private int renderSessionRows(List<Map<String, Object>> sessions, boolean groupByDateSource) {
        // The filter is a case-insensitive substring match on title and preview joined by a space.
        // For example, filter "Deploy" matches a session titled "deploy notes".
        String filter = host.filter();
        int visible = 0;
        String lastGroup = null;
        for (Map<String, Object> session : sessions) {
            if (!filter.isEmpty()) {
                String text = (host.str(session.get("title"), "") + " " + host.str(session.get("preview"), "")).toLowerCase();
                if (!text.contains(filter.toLowerCase())) continue;
            }
            visible++;
            if (groupByDateSource) {
                String group = host.groupLabel(session);
                // lastGroup starts as null, so the first visible row always gets a label. A label
                // is added only where two rows in a row differ, so a group that comes back later
                // in the list gets a second label.
                if (!group.equals(lastGroup)) {
                    TextView sectionView = new TextView(host.activity());
                    sectionView.setText(group);
                    sectionView.setTextColor(host.colorMuted());
                    sectionView.setTextSize(11);
                    sectionView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    sectionView.setPadding(host.dp(10), host.dp(14), host.dp(10), host.dp(6));
                    host.container().addView(sectionView);
                    lastGroup = group;
                }
            }
            host.container().addView(drawerRow(session));
        }
        // Returns how many rows passed the filter, not how many labels were added.
        return visible;
    }

    private View drawerRow(Map<String, Object> session) {
        Activity activity = host.activity();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(host.dp(10), host.dp(10), host.dp(10), host.dp(10));
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(Color.TRANSPARENT); drawable.setCornerRadius(host.dp(12)); column.setBackground(drawable);
        // The id comes from "session_id", falling back to "id". The row is highlighted when that
        // id matches the current session.
        String sid = host.str(session.get("session_id"), host.str(session.get("id"), ""));
        if (sid.equals(host.currentSid())) drawable.setColor(host.colorHighlight());
        // 第一行：标题 + 置顶标识（📌）。
        TextView title = new TextView(activity);
        String titleText = host.str(session.get("title"), "");
        // An empty title falls back to the preview, then to "未命名会话".
        if (titleText.isEmpty()) titleText = host.str(session.get("preview"), "未命名会话");
        title.setText(host.boolOf(session.get("pinned")) ? ("📌 " + titleText) : titleText);
        title.setTextColor(host.colorText()); title.setTextSize(15); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout titleRow = new LinearLayout(activity); titleRow.setOrientation(LinearLayout.HORIZONTAL); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take the remaining space and be cut with an
        // ellipsis, which leaves room for the unread dot.
        titleRow.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // 未读圆点：未读且不是当前会话时，在行尾显示一个圆点。
        if (host.isUnread(session) && !sid.equals(host.currentSid())) {
            View dot = new View(activity);
            GradientDrawable dotDrawable = new GradientDrawable(); dotDrawable.setShape(GradientDrawable.OVAL); dotDrawable.setColor(host.colorAccent());
            dot.setBackground(dotDrawable);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(host.dp(8), host.dp(8)); dotParams.leftMargin = host.dp(8);
            titleRow.addView(dot, dotParams);
        }
        column.addView(titleRow);
        // 第二行单行：「时间 · 来源」。
        TextView meta = new TextView(activity);
        // "last_active_at" is preferred whenever the key exists, even if its value is null;
        // otherwise "last_active" is used.
        String time = host.timeLabel(session.get(session.containsKey("last_active_at") ? "last_active_at" : "last_active"));
        String source = host.str(session.get("source"), "");
        meta.setText(host.join(" · ", time, host.sourceLabel(source)));
        meta.setTextColor(host.colorMuted()); meta.setTextSize(11);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); metaParams.topMargin = host.dp(2);
        column.addView(meta, metaParams);
        // The drawer is closed before the session is opened.
        column.setOnClickListener(v -> { host.closeDrawer(); host.openSession(session); });
        // Returning true consumes the long press, so the tap listener does not fire as well.
        column.setOnLongClickListener(v -> { host.sessionMenu(session); return true; });
        return column;
    }

    // 带尾部按钮的小节标题行（"全部已读"）。
    private View sectionLabelRow(String label, String actionText, Runnable action) {
        Activity a = host.activity();
        LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(10), host.dp(14), host.dp(10), host.dp(6));
        TextView l = new TextView(a); l.setText(label); l.setTextColor(host.colorMuted()); l.setTextSize(11); l.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        row.addView(l, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView btn = new TextView(a); btn.setText(actionText); btn.setTextColor(host.colorAccent()); btn.setTextSize(11); btn.setPadding(host.dp(8), 0, 0, 0);
        btn.setOnClickListener(v -> action.run());
        row.addView(btn);
        return row;
    }

    /**
     * Same styling and padding as the group labels in renderSessionRows, so all section headings
     * look alike.
     */
    private TextView sectionLabel(String title) {
        TextView view = new TextView(host.activity());
        view.setText(title);
        view.setTextColor(host.colorMuted());
        view.setTextSize(11);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(host.dp(10), host.dp(14), host.dp(10), host.dp(6));
        return view;
    }
}
