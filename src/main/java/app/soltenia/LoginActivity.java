/*
 * Builds the login screen in code and tries two automatic logins before waiting for input. If
 * cookies are stored and a server URL was saved, a background thread checks the session with those
 * cookies. Otherwise, if a password is stored, it logs in again with the saved URL and username. A
 * manual login normalizes the URL, logs in off the UI thread, and passes the client to
 * MainActivity.share. It then saves the URL and username in preferences, and the cookies and
 * password through SecureStore, before opening MainActivity. The risk notices drawn from the saved
 * URL and SecureStore flags reuse the error text view.
 */
package app.soltenia;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.soltenia.core.HermesClient;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 登录页：输入 Hermes 服务器地址 + 用户名 + 密码。登录成功后保存会话 cookie 与密码，后续自动登录。
 *  布局用 Java 代码动态生成（无 XML）。
 */
public class LoginActivity extends Activity {
    /**
     * Preferences file holding the last server URL and username. It is read when the screen is
     * created and written only after a successful manual login.
     */
    static final String PREFS = "hermes_native";
    static final String KEY_URL = "server_url";
    static final String KEY_USER = "username";
    static final String KEY_PASS = "password"; // 旧版明文密码的键，登录成功时从偏好中移除；密码走 SecureStore
    static final String DEFAULT_URL = ""; // 空：连接前必须手动填服务器地址

    static final int BG = Color.parseColor("#0E1013");
    static final int CARD = Color.parseColor("#171A1F");
    static final int TEXT = Color.parseColor("#E7E9ED");
    static final int MUTED = Color.parseColor("#8B919C");
    static final int ACCENT = Color.parseColor("#6E8BFF");

    private EditText urlInput, userInput, passInput;
    private TextView errorView;
    private Button goBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp() scales by screen density, so sizes here are in density-independent units rather
        // than pixels.
        int pad = dp(24);
        root.setPadding(pad, dp(64), pad, pad);
        // The column is as wide as the scroll view and as tall as its content.
        scroll.addView(root, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText("Hermes");
        title.setTextColor(TEXT);
        title.setTextSize(30);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("连接到你的 Hermes 服务");
        sub.setTextColor(MUTED);
        sub.setTextSize(14);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        subLp.topMargin = dp(6); subLp.bottomMargin = dp(28);
        root.addView(sub, subLp);

        urlInput = input("服务器地址", "https://你的服务器/hermes-agent", InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setText(sp.getString(KEY_URL, ""));
        root.addView(field("服务器地址", urlInput));

        userInput = input("用户名", "", InputType.TYPE_CLASS_TEXT);
        userInput.setText(sp.getString(KEY_USER, ""));
        root.addView(field("用户名", userInput));

        passInput = input("密码", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // 密码从 SecureStore 读取，不读明文偏好
        String savedPass = SecureStore.loadPassword(this);
        passInput.setText(savedPass);
        root.addView(field("密码", passInput));

        errorView = new TextView(this);
        errorView.setTextColor(Color.parseColor("#FF6B6B"));
        errorView.setTextSize(13);
        // Hidden until showRiskNotices or showError puts text in it.
        errorView.setVisibility(View.GONE);
        root.addView(errorView);

        goBtn = new Button(this);
        goBtn.setText("连接");
        goBtn.setTextColor(Color.WHITE);
        goBtn.setTextSize(16);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ACCENT); shape.setCornerRadius(dp(14));
        goBtn.setBackground(shape);
        LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        goLp.topMargin = dp(20);
        root.addView(goBtn, goLp);

        TextView tip = new TextView(this);
        tip.setText("地址可写根（https://host）或带路径（https://host/hermes-agent），\n必须填面板的账号密码（服务器上没设就先用 hermes dashboard password 设一个）。\n登录态保存在本机，下次打开直接进会话列表。");
        tip.setTextColor(MUTED);
        tip.setTextSize(12);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tipLp.topMargin = dp(18);
        root.addView(tip, tipLp);

        goBtn.setOnClickListener(v -> doLogin());

        setContentView(scroll);
        // 风险提醒：明文 HTTP 连公网、明文保存密码、加密或校验失败，都告知用户
        showRiskNotices(sp);

        // 尝试自动登录：优先用缓存会话 cookie（不必重输密码），按钮提示当前步骤
        Map<String, String> cookies = SecureStore.loadCookies(this);
        // The cookie path is tried first. It needs both a non-empty cookie map and a non-empty
        // saved URL, so the empty DEFAULT_URL alone skips it.
        if (!cookies.isEmpty() && !sp.getString(KEY_URL, DEFAULT_URL).isEmpty()) {
            goBtn.setEnabled(false); goBtn.setText("恢复登录态…");
            final String u = sp.getString(KEY_URL, DEFAULT_URL);
            // The check runs on its own thread. The result comes back through runOnUiThread
            // because views may only be changed on the main thread.
            new Thread(() -> {
                boolean ok = false; HermesClient cached = null;
                try {
                    cached = new HermesClient(u);
                    cached.importCookies(cookies);
                    ok = cached.sessionValid();
                    if (ok) MainActivity.share(cached);
                } catch (Exception ignored) {}
                final boolean fok = ok; final HermesClient fc = cached;
                runOnUiThread(() -> {
                    if (fok) {
                        // 重新保存 cookie
                        if (fc != null) SecureStore.saveCookies(this, fc.exportCookies());
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    } else {
                        // A failed restore deletes the stored cookies, so the next launch goes to
                        // the password path instead.
                        SecureStore.clearCookies(this);
                        goBtn.setEnabled(true); goBtn.setText("连接");
                    }
                });
            }).start();
            // Returning here means the password path is not also started in this onCreate, even if
            // the cookie check fails.
            return;
        }
        // 没有缓存 cookie 但有密码 → 重走登录
        String pwd = SecureStore.loadPassword(this);
        // Reached only when no cookies were loaded or no URL was saved; the URL check repeats
        // here.
        if (!pwd.isEmpty() && !sp.getString(KEY_URL, DEFAULT_URL).isEmpty()) {
            goBtn.setEnabled(false); goBtn.setText("检查登录态…");
            final String u = sp.getString(KEY_URL, DEFAULT_URL);
            final String un = sp.getString(KEY_USER, "");
            new Thread(() -> {
                boolean ok = false;
                try { HermesClient c = new HermesClient(u); c.login(un, pwd); MainActivity.share(c); ok = true; } catch (Exception ignored) {}
                final boolean fok = ok;
                runOnUiThread(() -> {
                    // On failure the button is re-enabled without an error, leaving the prefilled
                    // fields for a manual attempt.
                    if (fok) { startActivity(new Intent(this, MainActivity.class)); finish(); }
                    else { goBtn.setEnabled(true); goBtn.setText("连接"); }
                });
            }).start();
        }
    }

    /**
     * Builds a single-line rounded field; type chooses the input class, for example the masked
     * password variation.
     */
    private EditText input(String hint, String def, int type) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setHintTextColor(Color.parseColor("#5C626D"));
        e.setTextColor(TEXT); e.setTextSize(16);
        e.setSingleLine(true); e.setInputType(type);
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD); bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), Color.parseColor("#262A31"));
        e.setBackground(bg);
        return e;
    }

    /**
     * Puts the label above the input. The bottom margin is set on the column itself, so
     * root.addView(View) keeps that spacing.
     */
    private View field(String label, EditText input) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView l = new TextView(this);
        l.setText(label); l.setTextColor(MUTED); l.setTextSize(12);
        col.addView(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(6);
        col.addView(input, lp);
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        wrap.bottomMargin = dp(14);
        col.setLayoutParams(wrap);
        return col;
    }

    private void doLogin() {
        String url = urlInput.getText().toString().trim();
        String user = userInput.getText().toString().trim();
        String pass = passInput.getText().toString();
        if (url.isEmpty()) { showError("填服务器地址"); return; }
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
        final String fUrl = url;

        goBtn.setEnabled(false); goBtn.setText("登录中…");
        new Thread(() -> {
            try {
                HermesClient c = new HermesClient(fUrl);
                c.login(user, pass);
                // The client is shared before anything is saved. Preferences, cookies and the
                // password are all written on this worker thread before the UI hop.
                MainActivity.share(c);
                // 记住服务器地址+用户名；密码只交给 SecureStore，不写明文偏好
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString(KEY_URL, fUrl).putString(KEY_USER, user)
                        .remove(KEY_PASS).apply();
                SecureStore.saveCookies(this, c.exportCookies());
                // 根据密码能否安全保存决定是否提示
                boolean passEncrypted = SecureStore.savePassword(this, pass);
                runOnUiThread(() -> {
                    // A false result from savePassword only adds a long Toast; the login still
                    // proceeds to MainActivity.
                    if (!passEncrypted) {
                        Toast.makeText(this, "登录成功，但凭据无法安全保存，下次需要重新输入密码", Toast.LENGTH_LONG).show();
                    }
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                });
            } catch (Exception e) {
                // Any failure, from client creation through saving, restores the button and shows
                // the exception message, or a generic text when the message is null.
                runOnUiThread(() -> { goBtn.setEnabled(true); goBtn.setText("连接"); showError(e.getMessage() == null ? "连接失败" : e.getMessage()); });
            }
        }).start();
    }

    /** 在登录页显示风险提示：明文 HTTP 公网 / 明文保存 / 加密失败 / 校验失败。 */
    private void showRiskNotices(SharedPreferences sp) {
        StringBuilder msg = new StringBuilder();
        // Checks the saved URL, not the field contents, so edits made before pressing the button
        // do not change these notices.
        String url = sp.getString(KEY_URL, DEFAULT_URL);
        if (isCleartextToPublic(url)) {
            msg.append("⚠ 当前用 http:// 连接非私网地址：账号与会话内容在网络上明文传输，同一网络的设备可能嗅探。建议改用 https:// 或 Tailscale。\n");
        }
        if (SecureStore.plaintextWarning(this)) {
            msg.append("⚠ 本机为 Android 5.x 或留有旧版凭据：口令只能以明文保存于应用私有目录。建议升级系统或改用一次性密码。\n");
        }
        if (SecureStore.encryptFailed(this)) {
            msg.append("⚠ 上次登录时凭据加密失败，密码没有被保存。\n");
        }
        if (SecureStore.decryptFailed(this)) {
            msg.append("⚠ 已保存的凭据校验失败（可能被篡改），已清除，请重新登录。\n");
        }
        if (msg.length() > 0) {
            // Notices share errorView with login errors but are drawn in amber. A later showError
            // replaces this text.
            errorView.setText(msg.toString().trim());
            errorView.setTextColor(Color.parseColor("#E8A13A"));
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /** 是否是 http:// 且 host 非私网 / 回环 / .local / .lan / .internal。 */
    static boolean isCleartextToPublic(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase(Locale.US);
        if (!u.startsWith("http://")) return false;
        String host = u.substring("http://".length());
        int slash = host.indexOf('/');
        // Cuts the path and then the port off the host; the checks use > 0, so a leading slash or
        // colon is left in place.
        if (slash > 0) host = host.substring(0, slash);
        int colon = host.indexOf(':');
        if (colon > 0) host = host.substring(0, colon);
        if (host.isEmpty()) return false;
        if ("localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host)) return false;
        if (host.endsWith(".local") || host.endsWith(".lan") || host.endsWith(".internal")) return false;
        // Only dotted-quad hosts are checked against private ranges, and only the first two octets
        // decide. Any other name that passed the suffix checks counts as public.
        Matcher m = Pattern
                .compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$").matcher(host);
        if (m.matches()) {
            int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(2));
            if (a == 10) return false;                 // 10.0.0.0/8
            if (a == 192 && b == 168) return false;    // 192.168.0.0/16
            if (a == 172 && b >= 16 && b <= 31) return false; // 172.16.0.0/12
            if (a == 169 && b == 254) return false;    // 169.254.0.0/16（链路本地）
            if (a == 100 && b >= 64 && b <= 127) return false; // 100.64.0.0/10 CGNAT (Tailscale)
        }
        return true;
    }

    /**
     * Shows the message both inline and in a short Toast.
     */
    private void showError(String m) { errorView.setText(m); errorView.setVisibility(View.VISIBLE); Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }

    /**
     * Truncates toward zero, so 24 dp at density 3.0 gives 72 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
