/*
 * The drawer's cron part, drawn into the host's container after the sessions: each job with its
 * schedule, paused state and latest run, then the sessions its runs made. load() fetches on a
 * worker thread; render() only draws what load() kept. A tap on a job offers pause or resume, run
 * now and delete; "+ 新建" asks for name, schedule and prompt.
 */
package app.soltenia;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class CronSection {
    private final MainActivity host;
    private volatile List<Map<String, Object>> jobs = new ArrayList<>();
    private volatile List<Map<String, Object>> runs = new ArrayList<>();
    private volatile List<Map<String, Object>> cronSessions = new ArrayList<>();

    CronSection(MainActivity host) { this.host = host; }

    /** 在工作线程调用：取任务与各自最近一次运行。 */
    void load(String profile, List<Map<String, Object>> sessions) throws Exception {
        List<Map<String, Object>> js = host.client.cronJobs(profile);
        List<Map<String, Object>> rs = new ArrayList<>();
        for (Map<String, Object> j : js) rs.add(host.client.cronLatestRun(id(j), profile));
        jobs = js; runs = rs; cronSessions = sessions == null ? new ArrayList<>() : sessions;
    }

    boolean isEmpty() { return jobs.isEmpty() && cronSessions.isEmpty(); }

    void render() {
        LinearLayout c = host.container();
        LinearLayout row = new LinearLayout(host);
        row.setPadding(host.dp(10), host.dp(14), host.dp(10), host.dp(6));
        TextView l = text("定时任务", host.colorMuted(), 11);
        l.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        row.addView(l, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView add = text("+ 新建", host.colorAccent(), 11);
        add.setOnClickListener(v -> create());
        row.addView(add);
        c.addView(row);
        List<Map<String, Object>> js = jobs, rs = runs;
        for (int i = 0; i < js.size(); i++) {
            Map<String, Object> j = js.get(i), run = rs.get(i);
            boolean paused = "paused".equals(host.str(j.get("state"), "")) || Boolean.FALSE.equals(j.get("enabled"));
            LinearLayout col = new LinearLayout(host);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8));
            col.addView(text("⏱ " + host.str(j.get("name"), id(j)), host.colorText(), 14));
            String last = run == null ? "尚未运行" : "最近：" + host.str(run.get("status"), "?") + " " + host.timeLabel(run.get("finished_at"));
            col.addView(text(host.join(" · ", host.str(j.get("schedule"), ""), paused ? "已暂停" : "启用中") + " · " + last, host.colorMuted(), 11));
            col.setOnClickListener(v -> actions(j, paused));
            c.addView(col);
        }
        for (Map<String, Object> s : cronSessions) {
            TextView t = text("↳ " + host.str(s.get("title"), "定时任务会话"), host.colorText(), 13);
            t.setPadding(host.dp(16), host.dp(6), host.dp(10), host.dp(6));
            t.setOnClickListener(v -> { host.closeDrawer(); host.openSession(s); });
            c.addView(t);
        }
    }

    private TextView text(String s, int color, int size) {
        TextView t = new TextView(host);
        t.setText(s); t.setTextColor(color); t.setTextSize(size);
        return t;
    }

    private String id(Map<String, Object> j) { return host.str(j.get("id"), host.str(j.get("job_id"), "")); }

    private void actions(Map<String, Object> j, boolean paused) {
        String jid = id(j);
        new AlertDialog.Builder(host).setTitle(host.str(j.get("name"), jid))
                .setItems(new String[] {paused ? "恢复" : "暂停", "立即运行", "删除"}, (d, which) -> {
                    if (which == 0) host.bg(() -> host.client.cronSetEnabled(jid, paused, host.profile), host::loadDrawer);
                    else if (which == 1) host.bg(() -> host.client.cronTrigger(jid, host.profile), () -> { host.toast("已触发"); host.loadDrawer(); });
                    else host.bg(() -> host.client.cronDelete(jid, host.profile), host::loadDrawer);
                }).show();
    }

    private void create() {
        LinearLayout form = new LinearLayout(host);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText name = host.field("名称"), schedule = host.field("计划（如 every 1h 或 0 9 * * *）"), prompt = host.field("提示词");
        form.addView(name); form.addView(schedule); form.addView(prompt);
        new AlertDialog.Builder(host).setTitle("新建定时任务").setView(form).setPositiveButton("创建", (d, w) -> {
            String n = name.getText().toString().trim(), s = schedule.getText().toString().trim(), p = prompt.getText().toString().trim();
            if (n.isEmpty() || s.isEmpty() || p.isEmpty()) { host.toast("名称、计划、提示词都要填"); return; }
            host.bg(() -> host.client.cronCreate(n, s, p, host.profile), host::loadDrawer);
        }).setNegativeButton("取消", null).show();
    }
}
