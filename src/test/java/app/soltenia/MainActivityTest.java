/*
 * Robolectric tests of the chat screen. Each test signs in to its own Gateway and then drives the
 * UI by visible labels through the Screens helpers. It checks screen text, toasts, the clipboard
 * or the gateway's own session data. open() can first restart the gateway with option flags, so a
 * test picks the gateway's behaviour before signing in. Data is seeded on the gateway directly
 * with create, meta and messages, and every result that arrives later is awaited with waitFor.
 */
package app.soltenia;

import static app.soltenia.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipboardManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.Gateway;
import stub.KeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Gateway gw;

    @Before public void up() throws Exception { KeyStoreStub.register(); gw = new Gateway("alice", "pw").start(0); }
    @After public void down() throws Exception { gw.server.shutdown(); }

    Activity open(String... options) throws Exception {
        // The old server is shut down before gw is replaced, so @After stops the one in use.
        if (options.length > 0) { gw.server.shutdown(); gw = new Gateway("alice", "pw", options).start(0); }
        return signIn(gw.url(), "alice", "pw");
    }

    /**
     * Waits for the "发送" label because the button reads "停止" while a reply streams.
     */
    static void send(Activity m, String text) { waitFor(() -> shows(m, "发送")); type(m, "输入消息", text); tap(m, "发送"); }

    static void attach(Activity m, String kind, String name) {
        tap(m, "📎"); tap(m, kind);
        // Every picked file holds the four bytes "data"; later checks expect "#4" after each file
        // name.
        pick(m, name, "data".getBytes());
        waitFor(() -> shows(m, "📎 " + name));
    }

    static String clip(Activity m) { return ((ClipboardManager) m.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString(); }

    /**
     * Matches only the latest toast, so a toast already replaced by a later one is missed.
     */
    static void toasted(String text) { waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test public void drawerShowsEachPart() throws Exception {
        Activity m = open();
        tap(m, "☰");
        waitFor(() -> shows(m, "暂无会话"));
        // A last_active_at of 1000 puts this session under "更早" rather than "今天".
        gw.create("default", "gui", "old plan").meta.put("last_active_at", 1000L);
        gw.create("default", "gui", "pinned one").meta.put("pinned", true);
        gw.create("default", "telegram", "tg chat");
        gw.create("default", "gui", "gone").meta.put("archived", true);
        Gateway.Sess fresh = gw.create("default", "gui", "fresh");
        fresh.meta.put("unread", true);
        fresh.messages.add(Map.of("role", "user", "content", "a needle here"));
        // Closing and reopening the drawer reloads it with the sessions just added.
        tap(m, "✕"); tap(m, "☰");
        waitFor(() -> shows(m, "tg chat"));
        // The pinned, dated, platform and cron sections all show, while the archived session stays
        // hidden until its expander is tapped.
        for (String t : new String[] {"📌 pinned one", "今天", "更早", "消息平台", "定时任务", "▸ 已归档 (1)"}) assertTrue(t, shows(m, t));
        assertFalse(shows(m, "gone"));
        tap(m, "▸ 已归档 (1)");
        assertTrue(shows(m, "gone"));
        tap(m, "全部已读");
        waitFor(() -> Boolean.FALSE.equals(fresh.meta.get("unread")));
        // A title match filters the list at once. "needle" appears only inside a message, so it is
        // found only once the content search returns.
        type(m, "搜索会话", "plan");
        assertTrue(shows(m, "old plan") && !shows(m, "pinned one"));
        type(m, "搜索会话", "needle");
        waitFor(() -> shows(m, "搜索结果"));
        assertTrue(shows(m, "fresh") && shows(m, "没有匹配的会话"));
    }

    @Test public void opensASessionAndCopiesCodeAndLinks() throws Exception {
        // One reply holds bold text, a link and a fenced block; the rendered text begins "see
        // docs", with the markers removed.
        gw.create("default", "gui", "notes").messages.add(Map.of("role", "assistant", "content", "**see** [docs](http://docs.test)\n\n```\nmake all\n```"));
        Activity m = open();
        tap(m, "☰");
        waitFor(() -> shows(m, "notes"));
        tap(m, "notes");
        waitFor(() -> shows(m, "make all"));
        TextView t = (TextView) find(root(m), "make all", false);
        Spanned s = (Spanned) t.getText();
        assertTrue(s.toString().startsWith("see docs"));
        // Clicks every clickable span except the link, which leaves the code block's copy action.
        for (ClickableSpan c : s.getSpans(0, s.length(), ClickableSpan.class)) if (!(c instanceof URLSpan)) c.onClick(t);
        assertTrue(clip(m).contains("make all"));
        toasted("代码已复制");
        assertEquals(List.of("docs"), MdTest.under(s, URLSpan.class, x -> x.getURL().equals("http://docs.test")));
    }

    @Test public void sendsStreamsAndStops() throws Exception {
        Activity m = open();
        // The reply is the text after "你说了： ", and the bold markers are gone from both the reply
        // and the sent message.
        send(m, "hello **world**");
        assertTrue(shows(m, "停止"));
        waitFor(() -> shows(m, "你说了： hello world"));
        waitFor(() -> shows(m, "发送"));
        assertTrue(shows(m, "hello world"));
        // A 600-character message gives a reply long enough to stop midway.
        send(m, "x".repeat(600));
        waitFor(() -> shows(m, "你说了： xxx"));
        tap(m, "停止");
        waitFor(() -> shows(m, "（已停止）"));
        assertTrue(shows(m, "发送"));
    }

    @Test public void attachesAnImageAndAFile() throws Exception {
        Activity m = open();
        attach(m, "图片", "cat.png");
        attach(m, "文件", "notes.txt");
        send(m, "look");
        waitFor(() -> shows(m, "-notes.txt#4"));
        assertTrue(shows(m, "-cat.png#4"));
    }

    @Test public void sendsAttachmentsAsTextWhenTheGatewayRefusesThem() throws Exception {
        // With --no-attachments the gateway refuses attachments, and the app sends the file path
        // inside the text and shows a toast.
        Activity m = open("--no-attachments");
        attach(m, "文件", "notes.txt");
        send(m, "look");
        toasted("网关不接受附件，已把附件路径附在文字里");
        waitFor(() -> shows(m, "-notes.txt#4"));
    }

    @Test public void answersApprovalsAndClarifyQuestions() throws Exception {
        Activity m = open();
        // A message starting "run: " leads to an approval prompt, and "which one?" leads to a
        // clarify question.
        send(m, "run: ls");
        waitFor(() -> shows(m, "需要审批"));
        tap(m, "允许一次");
        waitFor(() -> shows(m, "已批准（once）执行 ls。"));
        send(m, "which one?");
        waitFor(() -> shows(m, "需要澄清"));
        type(m, "回答", "the red one");
        tap(m, "回答");
        waitFor(() -> shows(m, "你的回答是：the red one"));
        send(m, "run: rm x");
        waitFor(() -> shows(m, "需要审批"));
        // Dismissing the dialog leaves the approval pending; reopening the session from the drawer
        // brings back its deny button.
        ShadowDialog.getLatestDialog().dismiss();
        tap(m, "☰");
        waitFor(() -> shows(m, "今天"));
        tap(m, "run: ls");
        waitFor(() -> shows(m, "拒绝"));
        tap(m, "拒绝");
        waitFor(() -> shows(m, "已拒绝执行 rm x。"));
    }

    @Test public void answersAGatewayApprovalRequest() throws Exception {
        // Under --legacy-approval, the session-wide choice is echoed as (session).
        Activity m = open("--legacy-approval");
        send(m, "run: ls");
        waitFor(() -> shows(m, "需要审批"));
        tap(m, "本会话允许");
        waitFor(() -> shows(m, "已批准（session）执行 ls。"));
    }

    @Test public void taskCardFollowsTheAgentsTodoList() throws Exception {
        Activity m = open();
        send(m, "- write\n- test");
        waitFor(() -> shows(m, "◐ write"));
        // Tapping the header collapses the items; later the card goes away entirely.
        tap(m, "▤ 任务 0/2");
        assertFalse(shows(m, "◐ write"));
        waitFor(() -> shows(m, "▤ 任务 1/2"));
        assertFalse(shows(m, "◐ test"));
        waitFor(() -> !shows(m, "▤ 任务"));
        TodoCard card = ReflectionHelpers.getField(m, "todoCard");
        int rev = card.revision();
        // Rendering with revision rev - 1 leaves the card hidden, while rev + 1 shows it.
        card.render(List.of(Map.of("content", "stale", "status", "pending")), rev - 1);
        assertFalse(shows(m, "▤ 任务"));
        card.render(List.of(Map.of("content", "next", "status", "pending")), rev + 1);
        tap(m, "▤ 任务 0/1");
        assertTrue(shows(m, "○ next"));
    }

    @Test public void sessionMenuChangesTheSession() throws Exception {
        Gateway.Sess s = gw.create("default", "gui", "alpha");
        Activity m = open();
        tap(m, "☰");
        waitFor(() -> shows(m, "alpha"));
        longPress(m, "alpha"); tap(m, "重命名"); type(m, "新名称", "beta"); tap(m, "确定");
        waitFor(() -> shows(m, "beta"));
        longPress(m, "beta"); tap(m, "置顶");
        waitFor(() -> shows(m, "📌 beta"));
        longPress(m, "📌 beta"); tap(m, "标为未读");
        waitFor(() -> Boolean.TRUE.equals(s.meta.get("unread")));
        longPress(m, "📌 beta"); tap(m, "归档");
        waitFor(() -> shows(m, "▸ 已归档 (1)"));
        tap(m, "▸ 已归档 (1)");
        // The first 删除 opens the confirmation, and the second confirms it.
        longPress(m, "📌 beta"); tap(m, "删除"); tap(m, "删除");
        waitFor(() -> shows(m, "暂无会话"));
    }

    @Test public void refusesToDeleteARunningSession() throws Exception {
        Activity m = open();
        // The long reply keeps the session running, so deletion is refused with a toast.
        send(m, "x".repeat(600));
        waitFor(() -> shows(m, "你说了"));
        tap(m, "☰");
        waitFor(() -> shows(m, "今天"));
        longPress(m, "xxxxx"); tap(m, "删除"); tap(m, "删除");
        toasted("会话正在运行，先停止再删除");
    }

    @Test public void cronJobsAreCreatedRunPausedAndDeleted() throws Exception {
        gw.create("default", "gui", "chat");
        Activity m = open();
        tap(m, "☰");
        waitFor(() -> shows(m, "+ 新建"));
        // Tapping 创建 on an empty form is refused with a toast naming the three required fields.
        tap(m, "+ 新建"); tap(m, "创建");
        toasted("名称、计划、提示词都要填");
        tap(m, "+ 新建"); type(m, "名称", "daily"); type(m, "计划", "every 1h"); type(m, "提示词", "say hi"); tap(m, "创建");
        waitFor(() -> shows(m, "every 1h · 启用中 · 尚未运行"));
        // Running the job now adds a ↳ daily entry and a last status of ok.
        tap(m, "⏱ daily"); tap(m, "立即运行");
        waitFor(() -> shows(m, "↳ daily"));
        assertTrue(shows(m, "最近：ok"));
        tap(m, "⏱ daily"); tap(m, "暂停");
        waitFor(() -> shows(m, "已暂停"));
        tap(m, "⏱ daily"); tap(m, "恢复");
        waitFor(() -> shows(m, "启用中"));
        tap(m, "⏱ daily"); tap(m, "删除");
        waitFor(() -> !shows(m, "⏱ daily"));
    }

    @Test public void switchesModelsAndShowsStats() throws Exception {
        Activity m = open();
        // Session info needs an open session, so this first try only toasts.
        tap(m, "⋯"); tap(m, "会话信息");
        toasted("还没有打开会话");
        tap(m, "⋯"); tap(m, "模型");
        waitFor(() -> shows(m, "当前模型：stub/echo"));
        // 仅用于之后的提问 switches the model for later questions only. The shout model upper-cases the
        // reply, and the dialog then lists it after 本次.
        tap(m, "stub/shout"); tap(m, "仅用于之后的提问");
        send(m, "hi there");
        waitFor(() -> shows(m, "你说了： HI THERE"));
        waitFor(() -> shows(m, "发送"));
        tap(m, "⋯"); tap(m, "会话信息");
        waitFor(() -> shows(m, "user_messages: 1"));
        tap(m, "好");
        tap(m, "⋯"); tap(m, "模型");
        waitFor(() -> shows(m, "（本次：stub/shout）"));
        // 设为默认 makes the model the default, which afterwards shows after 当前模型.
        tap(m, "stub/shout"); tap(m, "设为默认");
        toasted("已切换到 stub/shout");
        tap(m, "⋯"); tap(m, "模型");
        waitFor(() -> shows(m, "当前模型：stub/shout"));
    }

    @Test public void switchesProfiles() throws Exception {
        // Sessions of the work profile stay hidden until that profile is chosen; the drawer header
        // shows the user and the active profile.
        Activity m = open("--profiles", "default,work");
        gw.create("work", "gui", "work chat");
        tap(m, "☰");
        waitFor(() -> shows(m, "👤 alice · default"));
        assertFalse(shows(m, "work chat"));
        tap(m, "✕");
        tap(m, "⋯"); tap(m, "Profile");
        waitFor(() -> shows(m, "alice · default"));
        tap(m, "work");
        toasted("已切换到 work");
        tap(m, "☰");
        waitFor(() -> shows(m, "work chat"));
        assertTrue(shows(m, "👤 alice · work"));
    }
}
