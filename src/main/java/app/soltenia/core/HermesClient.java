/*
 * Talks to a gateway over two channels that share one cookie jar held by the http helper. Plain
 * REST calls cover login, profiles, sessions, cron jobs, models and uploads; a JSON-RPC link over
 * ws covers live session control. login or importCookies must run first so the cookies exist;
 * connect then trades them for a one-time ticket, opens ws, and awaitReady blocks until a
 * gateway.ready event arrives. rpc numbers each request from seq and parks a Pending in the
 * pending map; handleFrame fills it in and releases the waiting caller. failAll releases every
 * waiter when the link closes, errors or is dropped, and inbound events and approval requests go
 * to the one Events object given to connect.
 */
package app.soltenia.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 网关协议客户端：(a) 仪表盘 REST（密码登录 -> session cookie -> /api 领域操作）+
 * (b) WebSocket JSON-RPC 会话控制。
 */
public final class HermesClient {

    /**
     * Sent verbatim as messaging_exclude in the sidebar query; the commas go out unencoded because
     * this string does not pass through encode.
     */
    private static final String MESSAGING_EXCLUDED = "cron,acp,cli,codex,desktop,gateway,kanban,local,oneshot,tui";
    /**
     * Sent verbatim as recents_exclude in the sidebar query, also unencoded, so the server
     * receives the comma-separated list exactly as written here.
     */
    private static final String SIDEBAR_EXCLUDED = "acp,cron,kanban,oneshot,subagent,tool,telegram,discord,slack,mattermost,matrix,signal,whatsapp,bluebubbles,photon,homeassistant,email,sms,webhook,api_server,weixin,wecom,qqbot,yuanbao,dingtalk,feishu";

    /** 内存日志（供界面展示排错），最多留 40 条。 */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
    /**
     * LOG is shared by every client instance and thread; the synchronized wrapper guards each
     * single add or remove, and code that iterates it must hold the list's lock. Each entry gets a
     * local HH:mm:ss prefix, then the oldest entries are trimmed until 40 remain, e.g. adding a
     * 41st entry removes index 0. Any failure is swallowed so logging never throws into its
     * caller.
     */
    public static void log(String m) {
        try {
            // A fresh SimpleDateFormat per call, because that class is not thread-safe and log is
            // called both from caller threads and from handleFrame.
            LOG.add(new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
                    .format(new java.util.Date()) + " " + m);
            while (LOG.size() > 40) LOG.remove(0);
        } catch (Throwable ignored) {}
    }

    private final String baseUrl;
    /**
     * Owns the cookie jar used by every REST call; connect also copies it into the ws handshake,
     * so REST login state and the socket share one identity.
     */
    private final Http http;

    public String baseUrl() { return baseUrl; }
    /**
     * Reports only how many cookies are held, never their values.
     */
    public int cookieCount() { return http.cookies.size(); }

    /** 拷出当前 cookie（会话持久化用）。 */
    public Map<String, String> exportCookies() {
        // An insertion-ordered copy, so a caller can persist it without seeing later changes made
        // to the live jar.
        return new LinkedHashMap<String, String>(http.cookies);
    }

    /** 用持久化 cookie 恢复登录态。 */
    public void importCookies(Map<String, String> ck) {
        // A null or empty map leaves the current cookies in place rather than clearing the login
        // state.
        if (ck == null || ck.isEmpty()) return;
        // Cleared before putAll so cookies from an earlier login do not mix with the restored set.
        http.cookies.clear();
        http.cookies.putAll(ck);
    }

    /** 探针：带当前 cookie 访问受保护接口，200 即会话仍有效。无网/过期都返回 false。 */
    public boolean sessionValid() {
        try {
            // Any non-ok status, such as an expired session, and any thrown exception, such as no
            // network, both yield false; limit=1 keeps the probe small.
            return http.get("/api/sessions?limit=1").ok();
        } catch (Exception e) {
            return false;
        }
    }

    /** 找到支持密码登录的 provider，POST /auth/password-login。抛错带可读原因。 */
    public void login(String user, String password) throws IOException {
        // The provider list is fetched first because the password login body must name a provider.
        Http.Resp pr = http.get("/api/auth/providers");
        if (!pr.ok()) throw new IOException("服务器不可达: " + pr.code);
        Map<String, Object> root = Json.obj(pr.body);
        List<Object> providers = Json.getList(root, "providers");
        // Falls back to "basic" when the list is empty or no entry advertises supports_password.
        String pw = "basic";
        for (Object o : providers) {
            Map<String, Object> p = (Map<String, Object>) o;
            // Boolean.TRUE.equals treats a missing or non-boolean flag as false without null
            // checks; the first matching provider wins and the loop stops.
            if (Boolean.TRUE.equals(p.get("supports_password"))) {
                pw = Json.getString(p, "name", "basic");
                break;
            }
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("provider", pw);
        body.put("username", user);
        body.put("password", password);
        body.put("next", "/");
        Http.Resp r = http.postJson("/auth/password-login", Json.str(body));
        HermesClient.log("login(" + pw + ") -> " + r.code);
        // Only a 403 whose body mentions the private launch link gets this explanatory message;
        // any other 403 falls through to the generic failure below.
        if (r.code == 403 && r.body != null && r.body.contains("private launch link")) {
            throw new IOException("这台服务器只在本机(127.0.0.1)开放，手机上连不了。请先在服务器执行 hermes dashboard password 设好账号密码，再重启网关");
        }
        if (r.code == 401) throw new IOException("用户名或密码不对");
        if (r.code == 429) throw new IOException("尝试过多，稍后再试");
        if (!r.ok()) throw new IOException("登录失败: " + r.code + " " + snippet(r.body));
        // Credentials are stored only after a successful login; displayName reads user from here.
        this.user = user;
        this.password = password;
        HermesClient.log("login ok, cookies=" + http.cookies.size());
    }

    /**
     * Stay empty until login succeeds; importCookies does not touch them, so displayName reports
     * "Hermes" after a cookie restore.
     */
    private String user = "", password = "";

    /** GET /api/auth/me，返回用户名等。 */
    public Map<String, Object> me() throws IOException {
        // The status code is not checked here; the body is parsed whatever the response code.
        Http.Resp r = http.get("/api/auth/me");
        return Json.obj(r.body);
    }

    /** 已登录用户名；未登录时为 "Hermes"。 */
    public String displayName() {
        return user.isEmpty() ? "Hermes" : user;
    }

    // ---------------- REST 领域 ----------------

    public List<Map<String, Object>> profiles() throws IOException {
        Http.Resp r = http.get("/api/profiles");
        if (!r.ok()) throw new IOException("取 profile 失败: " + r.code);
        Map<String, Object> root = Json.obj(r.body);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        // Each entry is taken as a JSON object; the cast is unchecked at this point.
        for (Object o : Json.getList(root, "profiles")) out.add((Map<String, Object>) o);
        return out;
    }

    /** 返回 {recents:[], cron:[], messaging:[]}。 */
    public Map<String, List<Map<String, Object>>> sidebar(String profile, int limit) throws IOException {
        // Clamps limit into 1..100, e.g. 0 becomes 1 and 500 becomes 100; the cron and messaging
        // limits are fixed at 50 and 100.
        int lim = Math.max(1, Math.min(limit, 100));
        String q = "/api/profiles/sessions/sidebar?recents_profile=" + encode(profile) + "&recents_limit=" + lim
                + "&recents_exclude=" + SIDEBAR_EXCLUDED
                + "&cron_limit=50&messaging_limit=100&messaging_exclude=" + MESSAGING_EXCLUDED;
        Http.Resp r = http.get(q);
        if (!r.ok()) throw new IOException("取侧边栏失败: " + r.code);
        Map<String, Object> root = Json.obj(r.body);
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<String, List<Map<String, Object>>>();
        // All three keys are always present in the result, each with an empty list when its
        // section is missing or not an object, so callers need no null checks.
        for (String key : new String[] {"recents", "cron", "messaging"}) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            Object section = root.get(key);
            if (section instanceof Map) {
                for (Object o : Json.getList((Map<String, Object>) section, "sessions")) list.add((Map<String, Object>) o);
            }
            out.put(key, list);
        }
        return out;
    }

    // ---------- 定时任务管理（REST /api/cron）：列出 / 创建 / 暂停 / 恢复 / 删除 / 触发 ----------

    /** 列出定时任务。profile 非空 -> 该 profile；空串/null -> 全部（profile=all）。 */
    public List<Map<String, Object>> cronJobs(String profile) throws IOException {
        // Null or empty asks for every profile; unlike most calls here, "default" is sent as a
        // real profile name.
        String q = (profile == null || profile.isEmpty()) ? "?profile=all" : "?profile=" + encode(profile);
        Http.Resp r = http.get("/api/cron/jobs" + q);
        if (!r.ok()) throw new IOException("取定时任务失败: " + r.code);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        // The body may be a bare array or an object holding "jobs"; both shapes are accepted,
        // non-object elements are skipped, and any other shape yields an empty list.
        Object parsed = Json.parse(r.body);
        if (parsed instanceof List) {
            for (Object o : (List<?>) parsed) if (o instanceof Map) out.add((Map<String, Object>) o);
        } else if (parsed instanceof Map) {
            for (Object o : Json.getList((Map<String, Object>) parsed, "jobs"))
                if (o instanceof Map) out.add((Map<String, Object>) o);
        }
        return out;
    }

    /** 创建定时任务：POST /api/cron/jobs（body: name/schedule/prompt/deliver="local"）。返回网关的 job 对象。 */
    public Map<String, Object> cronCreate(String name, String schedule, String prompt, String profile) throws IOException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // name and prompt default to empty strings; schedule is passed as given.
        body.put("name", name == null ? "" : name);
        body.put("schedule", schedule);
        body.put("prompt", prompt == null ? "" : prompt);
        body.put("deliver", "local");
        // Here "default" is treated like no profile and left out of the query.
        String q = (profile == null || profile.isEmpty() || "default".equals(profile)) ? "" : "?profile=" + encode(profile);
        Http.Resp r = http.postJson("/api/cron/jobs" + q, Json.str(body));
        if (!r.ok()) throw new IOException("创建定时任务失败: " + r.code + " " + snippet(r.body));
        return Json.obj(r.body);
    }

    /** 暂停(resume=false) / 恢复(resume=true) 一个任务。 */
    public void cronSetEnabled(String jobId, boolean resume, String profile) throws IOException {
        // The flag picks the path suffix, e.g. resume=true posts "{}" to
        // /api/cron/jobs/{id}/resume; "default" is not stripped from the query in this call.
        String q = (profile == null || profile.isEmpty()) ? "" : "?profile=" + encode(profile);
        Http.Resp r = http.postJson("/api/cron/jobs/" + encode(jobId) + (resume ? "/resume" : "/pause") + q, "{}");
        if (!r.ok()) throw new IOException((resume ? "启用" : "暂停") + "失败: " + r.code + " " + snippet(r.body));
        HermesClient.log("cron " + (resume ? "resume " : "pause ") + jobId);
    }

    /** 删除一个任务。 */
    public void cronDelete(String jobId, String profile) throws IOException {
        String q = (profile == null || profile.isEmpty()) ? "" : "?profile=" + encode(profile);
        // Same query rule as cronSetEnabled: only null or empty drops the profile.
        Http.Resp r = http.delete("/api/cron/jobs/" + encode(jobId) + q);
        if (!r.ok()) throw new IOException("删除任务失败: " + r.code + " " + snippet(r.body));
        HermesClient.log("cron delete " + jobId);
    }

    /** 立即触发（手动跑一次）。 */
    public void cronTrigger(String jobId, String profile) throws IOException {
        String q = (profile == null || profile.isEmpty()) ? "" : "?profile=" + encode(profile);
        // Posts an empty JSON object; the run itself is not awaited, and cronLatestRun is the way
        // to read its outcome.
        Http.Resp r = http.postJson("/api/cron/jobs/" + encode(jobId) + "/trigger" + q, "{}");
        if (!r.ok()) throw new IOException("触发失败: " + r.code + " " + snippet(r.body));
        HermesClient.log("cron trigger " + jobId);
    }

    /** 取该 job 最新一次运行（/runs?limit=1）。请求失败或无 run 时返回 null。 */
    public Map<String, Object> cronLatestRun(String jobId, String profile) throws IOException {
        // limit comes first in the query, so profile is joined with "&" rather than "?".
        String q = "?limit=1" + ((profile == null || profile.isEmpty()) ? "" : "&profile=" + encode(profile));
        Http.Resp r = http.get("/api/cron/jobs/" + encode(jobId) + "/runs" + q);
        // Unlike the other cron calls, a failed request returns null instead of throwing; so do a
        // non-object body and an empty runs list.
        if (!r.ok()) return null;
        Object p = Json.parse(r.body);
        if (!(p instanceof Map)) return null;
        List<Object> runs = Json.getList((Map<String, Object>) p, "runs");
        if (runs.isEmpty() || !(runs.get(0) instanceof Map)) return null;
        return (Map<String, Object>) runs.get(0);
    }

    /** 取单个会话的元数据：GET /api/sessions/{id}?profile=。失败则抛。 */
    public Map<String, Object> sessionMeta(String sessionId, String profile) throws IOException {
        String q = (profile == null || profile.isEmpty() || "default".equals(profile)) ? "" : "?profile=" + encode(profile);
        // Throws on any non-ok status; no profile is sent for null, empty or "default".
        Http.Resp r = http.get("/api/sessions/" + encode(sessionId) + q);
        if (!r.ok()) throw new IOException("取会话详情失败: " + r.code);
        return Json.obj(r.body);
    }

    /** 取会话列表（不含归档）。profile 非空且非 default -> 带该 profile 查询。 */
    public List<Map<String, Object>> sessions(String profile, int limit, int offset) throws IOException {
        // Clamped to 1..100 while offset passes through as given; archived=exclude keeps archived
        // sessions out of this list.
        int lim = Math.max(1, Math.min(limit, 100));
        StringBuilder q = new StringBuilder("/api/sessions?limit=").append(lim)
                .append("&offset=").append(offset).append("&order=recent&archived=exclude");
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) {
            q.append("&profile=").append(encode(profile));
        }
        Http.Resp r = http.get(q.toString());
        if (!r.ok()) throw new IOException("取会话列表失败: " + r.code);
        Map<String, Object> root = Json.obj(r.body);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : Json.getList(root, "sessions")) out.add((Map<String, Object>) o);
        return out;
    }

    public List<Map<String, Object>> messages(String sessionId, String profile, int limit) throws IOException {
        // limit is not clamped here; order=latest with include_compacted=true asks for the newest
        // messages, compacted ones included.
        StringBuilder q = new StringBuilder("/api/sessions/")
                .append(encode(sessionId)).append("/messages?limit=").append(limit)
                .append("&order=latest&include_compacted=true");
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) {
            q.append("&profile=").append(encode(profile));
        }
        Http.Resp r = http.get(q.toString());
        if (!r.ok()) throw new IOException("取历史失败: " + r.code);
        Map<String, Object> root = Json.obj(r.body);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : Json.getList(root, "messages")) out.add((Map<String, Object>) o);
        return out;
    }

    // ---------------- WebSocket JSON-RPC ----------------

    /** WS 事件回调。 */
    public interface Events {
        /**
         * Every default does nothing, so an implementer overrides only what it needs; these run on
         * whatever thread delivers frames to handleFrame.
         */
        default void onReady(Map<String, Object> payload) {}
        default void onEvent(String type, Map<String, Object> payload) {}
        /** 带 session_id 的事件。默认转发 onEvent。 */
        default void onSessionEvent(String sessionId, String type, Map<String, Object> payload) {
            onEvent(type, payload);
        }
        /**
         * responseId is the server's raw request id and must be passed back unchanged to
         * respondApproval.
         */
        default void onApproval(Object responseId, Map<String, Object> params) {}
        /**
         * Called after failAll has already failed every waiting rpc call.
         */
        default void onClosed(int code, String reason) {}
        default void onError(Throwable e) {}
    }

    /**
     * Replaced on each connect and set to null by disconnect; rpc and respondApproval check it
     * before sending.
     */
    private Ws ws;
    private Events events;
    /** 非空时随 prompt.submit 作为 model_override 发送。 */
    public Map<String, Object> modelOverride;
    /**
     * Ids start at 1 and only grow, so a late reply to a timed-out request finds no matching
     * entry.
     */
    private final AtomicLong seq = new AtomicLong(1);
    /**
     * A concurrent map because rpc callers add and remove entries while handleFrame and failAll
     * remove them from other threads.
     */
    private final Map<Long, Pending> pending = new ConcurrentHashMap<Long, Pending>();
    /**
     * connect swaps in a fresh latch, so awaitReady waits for this connection's ready event
     * instead of returning at once from an earlier count.
     */
    private volatile CountDownLatch readyLatch = new CountDownLatch(1);

    /**
     * One-shot slot: handleFrame or failAll sets either result or error and then counts down;
     * CountDownLatch's happens-before edge lets rpc read the plain fields after await.
     */
    private static final class Pending {
        final CountDownLatch latch = new CountDownLatch(1);
        Map<String, Object> result;
        RpcException error;
    }

    /** JSON-RPC 错误（code / message / data）。 */
    public static final class RpcException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * 0 when the server's error lacks a numeric code; failAll uses -1 for connection loss.
         */
        public final int code;
        public final Map<String, Object> data;
        RpcException(int code, String message, Map<String, Object> data) {
            super(message);
            this.code = code;
            // data is never null, so callers can read it without checks.
            this.data = data == null ? new HashMap<String, Object>() : data;
        }
    }

    public HermesClient(String baseUrl) {
        this.baseUrl = baseUrl;
        this.http = new Http(baseUrl);
    }

    /** 取 ws-ticket 并建立 WS 连接（不阻塞等 ready；用 awaitReady 等）。 */
    public void connect(final Events events) throws IOException {
        // Stored before the socket opens so the earliest frames already reach the new listener.
        this.events = events;
        readyLatch = new CountDownLatch(1);
        // The ticket is requested over REST with the login cookies; an empty ticket counts as a
        // failure.
        Http.Resp t = http.postJson("/api/auth/ws-ticket", "{}");
        HermesClient.log("ws-ticket -> " + t.code);
        if (!t.ok()) throw new IOException("取 ws-ticket 失败: " + t.code + " " + snippet(t.body));
        Map<String, Object> tk = Json.obj(t.body);
        String ticket = Json.getString(tk, "ticket", "");
        if (ticket.isEmpty()) throw new IOException("ws-ticket 为空");

        String wsUrl = wsUrl();

        Map<String, String> hdr = new LinkedHashMap<String, String>();
        // A Cookie header is added only when cookies exist; Origin is derived from baseUrl.
        if (!http.cookies.isEmpty()) hdr.put("Cookie", http.cookieHeader());
        hdr.put("Origin", originHeader());
        // Any ticket= value in the URL is masked before it reaches the log.
        HermesClient.log("ws 连接到 " + wsUrl.replaceAll("ticket=[^&]*", "ticket=***") + " cookies=" + http.cookies.size());
        // A link left from an earlier connect ends here, failing its own calls, so its close
        // later fails none of the new link's.
        disconnect();
        ws = new Ws();
        // The ticket travels as a subprotocol name, "hermes-gateway-ticket." plus the ticket,
        // beside the fixed "hermes-gateway-v1".
        ws.connect(wsUrl, hdr, new String[] {
                "hermes-gateway-v1",
                "hermes-gateway-ticket." + ticket
        }, new Ws.Listener() {
            @Override public void onOpen() { HermesClient.log("ws 握手成功"); }
            @Override public void onText(String text) { handleFrame(text); }
            @Override public void onClosed(int code, String reason) {
                // Waiting calls are failed first and Events is told second, so rpc callers are
                // already released when the UI learns of the close.
                failAll(new IOException("连接已关闭: " + code + " " + reason));
                if (HermesClient.this.events != null) HermesClient.this.events.onClosed(code, reason);
            }
            @Override public void onError(Throwable t) {
                failAll(t);
                if (HermesClient.this.events != null) HermesClient.this.events.onError(t);
            }
        });
    }

    /** 等 gateway.ready（最多 timeoutMs）。返回是否就绪。 */
    public boolean awaitReady(long timeoutMs) {
        try {
            // Returns true at once if ready already arrived; an interrupt restores the thread's
            // flag and reports not ready.
            return readyLatch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void disconnect() {
        // With ws nulled, rpc reports not connected, and calls still waiting fail now with the
        // disconnect message instead of running out their timeouts.
        if (ws != null) ws.close();
        ws = null;
        failAll(new IOException("连接已断开"));
    }

    private String originHeader() {
        String scheme = baseUrl.startsWith("https") ? "https" : "http";
        String hostAndPath = baseUrl.substring(baseUrl.indexOf("://") + 3);
        int slash = hostAndPath.indexOf('/');
        String host = slash >= 0 ? hostAndPath.substring(0, slash) : hostAndPath;
        return scheme + "://" + host;
    }

    private String wsUrl() {
        String scheme = baseUrl.startsWith("https") ? "wss" : "ws";
        String hostAndPath = baseUrl.substring(baseUrl.indexOf("://") + 3);
        int slash = hostAndPath.indexOf('/');
        String host = slash >= 0 ? hostAndPath.substring(0, slash) : hostAndPath;
        String prefix = slash >= 0 ? hostAndPath.substring(slash) : "";
        while (prefix.endsWith("/")) prefix = prefix.substring(0, prefix.length() - 1);
        return scheme + "://" + host + prefix + "/api/ws";
    }

    @SuppressWarnings("unchecked")
    private void handleFrame(String text) {
        Map<String, Object> msg;
        try {
            // If parsing throws a RuntimeException the frame is dropped silently.
            msg = Json.obj(text);
        } catch (RuntimeException e) {
            return;
        }
        Object id = msg.get("id");
        // A response has id plus result or error; a server request has method plus id; a
        // notification has method "event" and needs no id.
        boolean hasResult = msg.containsKey("result") || msg.containsKey("error");

        if (id != null && hasResult) {
            // Only numeric ids can match, because rpc sends long ids; widening to long lets any
            // Number type the parser produced find the same key.
            Long key = id instanceof Number ? ((Number) id).longValue() : null;
            if (key == null) return;
            // remove rather than get, so a duplicate reply for the same id is ignored.
            Pending p = pending.remove(key);
            if (p == null) return;
            if (msg.containsKey("error")) {
                Map<String, Object> err = Json.getObj(msg, "error");
                // A missing error object or non-numeric code gives code 0 and message "unknown".
                int code = err != null && err.get("code") instanceof Number
                        ? ((Number) err.get("code")).intValue() : 0;
                String m = err != null ? Json.getString(err, "message", "unknown") : "unknown";
                Map<String, Object> data = err != null ? Json.getObj(err, "data") : null;
                p.error = new RpcException(code, m, data);
            } else {
                p.result = Json.getObj(msg, "result");
                // A success with a missing or null result still completes with an empty map, so
                // rpc never returns null on success.
                if (p.result == null) p.result = new HashMap<String, Object>();
            }
            // Counted down only after result or error is set, so the waiter sees the filled slot.
            p.latch.countDown();
            return;
        }

        if (msg.containsKey("method") && id != null) {
            // 服务器反向请求：approval 交给上层应答，其余直接回 ok
            String method = String.valueOf(msg.get("method"));
            Map<String, Object> params = Json.getObj(msg, "params");
            // Approval requests are not answered here; the app replies later through
            // respondApproval with the id handed to onApproval.
            if ("approval".equals(method)) {
                HermesClient.log("approval request " + Json.getString(params, "request_id", "?"));
                if (events != null) events.onApproval(id, params == null ? new HashMap<String, Object>() : params);
            } else {
                // Any other server request is answered at once with {"ok":true} under the same id;
                // a send failure is ignored.
                Map<String, Object> resp = new LinkedHashMap<String, Object>();
                resp.put("jsonrpc", "2.0");
                resp.put("id", id);
                Map<String, Object> r = new LinkedHashMap<String, Object>();
                r.put("ok", true);
                resp.put("result", r);
                try { if (ws != null) ws.send(Json.str(resp)); } catch (IOException ignored) {}
            }
            return;
        }

        if ("event".equals(msg.get("method"))) {
            Map<String, Object> params = Json.getObj(msg, "params");
            String type = Json.getString(params, "type", "");
            Map<String, Object> payload = Json.getObj(params, "payload");
            if (payload == null) payload = new HashMap<String, Object>();
            String sessionId = Json.getString(params, "session_id", null);
            // message.delta is left out of the log so those frequent events do not push other
            // entries out of the 40-entry buffer.
            if (!"message.delta".equals(type)) HermesClient.log("event " + type); // 去噪，只记关键事件
            // A ready event releases awaitReady, reaches onReady, and then also goes through
            // onSessionEvent below like any other event.
            if ("gateway.ready".equals(type)) {
                readyLatch.countDown();
                if (events != null) events.onReady(payload);
            }
            if (events != null) events.onSessionEvent(sessionId, type, payload);
        }
    }

    /** 发 JSON-RPC 请求并阻塞等响应（最多 timeoutMs）。服务端错误抛 RpcException。 */
    public Map<String, Object> rpc(String method, Map<String, Object> params, long timeoutMs)
            throws Exception {
        // Fails fast when never connected, after disconnect, or when ws reports it is not open.
        if (ws == null || !ws.isOpen()) throw new IOException("未连接");
        long id = seq.getAndIncrement();
        Pending p = new Pending();
        // Registered before sending, so a fast reply cannot arrive before its slot exists.
        pending.put(id, p);
        Map<String, Object> req = new LinkedHashMap<String, Object>();
        req.put("jsonrpc", "2.0");
        req.put("id", id);
        req.put("method", method);
        req.put("params", params == null ? new HashMap<String, Object>() : params);
        ws.send(Json.str(req));
        // On timeout the slot is removed, so a late reply is dropped by handleFrame.
        if (!p.latch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            pending.remove(id);
            throw new IOException("等待 " + method + " 超时");
        }
        // The error is either the server's own or the code -1 exception set by failAll.
        if (p.error != null) throw p.error;
        return p.result;
    }

    private void failAll(Throwable t) {
        // Walks a copy of the keys; a null from remove means a reply or a timeout took that entry
        // first, so it is skipped.
        for (Long k : new ArrayList<Long>(pending.keySet())) {
            Pending p = pending.remove(k);
            if (p == null) continue;
            // Falls back to a fixed disconnect text when the cause has no message.
            p.error = new RpcException(-1, t.getMessage() == null ? "连接断开" : t.getMessage(), null);
            p.latch.countDown();
        }
    }

    // ---------------- 会话 / prompt 便捷封装（WS JSON-RPC） ----------------

    /** session.list（WS JSON-RPC）。 */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> sessionList(String profile, boolean includeHidden, int limit) throws Exception {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        // profile is sent as given, null and "default" included, unlike sessionByTitle.
        p.put("profile", profile);
        p.put("include_hidden", includeHidden);
        p.put("limit", limit);
        Map<String, Object> res = rpc("session.list", p, 20000);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : Json.getList(res, "sessions")) out.add((Map<String, Object>) o);
        return out;
    }

    /** 按标题查会话：session.list 带 title 参数。 */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> sessionByTitle(String title, String profile) throws Exception {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("title", title);
        // Here null, empty and "default" all leave profile out of the params.
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) {
            p.put("profile", profile);
        }
        Map<String, Object> res = rpc("session.list", p, 20000);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : Json.getList(res, "sessions")) out.add((Map<String, Object>) o);
        return out;
    }

    /** GET /api/sessions?limit=&offset=0&order=recent&archived=only 取归档会话。 */
    public List<Map<String, Object>> sessionsArchived(String profile, int limit) throws IOException {
        // Clamped to 1..100 and always starts at offset 0.
        int lim = Math.max(1, Math.min(limit, 100));
        StringBuilder q = new StringBuilder("/api/sessions?limit=").append(lim)
                .append("&offset=0&order=recent&archived=only");
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) {
            q.append("&profile=").append(encode(profile));
        }
        Http.Resp r = http.get(q.toString());
        if (!r.ok()) throw new IOException("取归档会话失败: " + r.code);
        Map<String, Object> root = Json.obj(r.body);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : Json.getList(root, "sessions")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Object arch = m.get("archived");
            // Only entries with archived explicitly false are dropped; a missing or non-boolean
            // flag is kept.
            if (arch instanceof Boolean && !((Boolean) arch)) continue; // 过滤未归档
            out.add(m);
        }
        return out;
    }

    /** GET /api/sessions/search?q=&limit= 全文搜索会话。 */
    public List<Map<String, Object>> searchSessions(String query, String profile, int limit) throws IOException {
        // Clamped to 1..50, a lower cap than the other lists; hits come under "results" rather
        // than "sessions".
        int lim = Math.max(1, Math.min(limit, 50));
        StringBuilder q = new StringBuilder("/api/sessions/search?q=").append(encode(query))
                .append("&limit=").append(lim);
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) {
            q.append("&profile=").append(encode(profile));
        }
        Http.Resp r = http.get(q.toString());
        if (!r.ok()) throw new IOException("搜索失败: " + r.code);
        Map<String, Object> root = Json.obj(r.body);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : Json.getList(root, "results")) out.add((Map<String, Object>) o);
        return out;
    }

    /** 标记已读/未读：PATCH {"unread": bool}。 */
    public void markRead(String sessionId, boolean unread, String profile) throws Exception {
        Map<String, Object> patch = new LinkedHashMap<String, Object>();
        // The flag is the target state, so unread=false marks the session read.
        patch.put("unread", unread);
        patchSession(sessionId, patch, profile);
    }

    /** 按 revision 守卫 PATCH 会话。流程：
     *  GET mutation-snapshot 取 runtime_revision(+generation) -> PATCH 带 request_id/expected_revision。
     *  409 时重取 snapshot 重试一次。 */
    public void patchSession(String sessionId, Map<String, Object> patch, String profile) throws Exception {
        String qp = "";
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) qp = "?profile=" + encode(profile);
        // At most two tries: a 409 on the first fetches a fresh snapshot and retries, while any
        // other failure, or a 409 on the second try, throws.
        for (int attempt = 0; attempt < 2; attempt++) {
            // The snapshot status is not checked; its body is parsed regardless.
            Http.Resp snapResp = http.get("/api/sessions/" + encode(sessionId) + "/mutation-snapshot" + qp);
            Map<String, Object> snap = Json.obj(snapResp.body);
            // The caller's patch map is copied, so the guard fields never leak into it; each try
            // gets a new request_id.
            Map<String, Object> body = new LinkedHashMap<String, Object>(patch);
            body.put("request_id", java.util.UUID.randomUUID().toString());
            body.put("expected_revision", snap.get("runtime_revision"));
            if (snap.get("runtime_generation") != null) body.put("expected_generation", snap.get("runtime_generation"));
            // A non-default profile is sent both in the query and in the body.
            if (profile != null && !profile.isEmpty() && !"default".equals(profile)) body.put("profile", profile);
            Http.Resp r = http.patchJson("/api/sessions/" + encode(sessionId) + qp, Json.str(body));
            if (r.ok()) { HermesClient.log("patchSession " + patch.keySet() + " " + sessionId); return; }
            if (r.code != 409 || attempt == 1) throw new IOException("会话更新失败: " + r.code + " " + snippet(r.body));
        }
    }

    /** 删除会话：优先 REST DELETE /api/sessions/{id}；若错误信息含 unknown_execution，
     *  退化走 WS session.delete。 */
    public void deleteSession(String sessionId, String profile) throws Exception {
        try {
            deleteViaRest(sessionId, profile);
        } catch (IOException e) {
            String m = e.getMessage() == null ? "" : e.getMessage();
            // Only an error whose message contains unknown_execution switches to ws
            // session.delete; deleteViaRest embeds at most 200 characters of the body, so the
            // marker must appear in that part. Other errors, the session_busy one included, are
            // rethrown.
            if (m.contains("unknown_execution")) {
                Map<String, Object> p = new LinkedHashMap<String, Object>();
                p.put("session_id", sessionId);
                if (profile != null && !profile.isEmpty() && !"default".equals(profile)) {
                    p.put("profile", profile);
                }
                // This path needs a live ws connection; otherwise rpc throws.
                rpc("session.delete", p, 30000);
                HermesClient.log("deleteSession via WS (unknown_execution bypass) " + sessionId);
                return;
            }
            throw e;
        }
    }

    /** REST 删除会话（request_id/expected_revision/expected_generation 守卫，409 重取 snapshot 重试一次）。 */
    private void deleteViaRest(String sessionId, String profile) throws Exception {
        for (int attempt = 0; attempt < 2; attempt++) {
            // With no profile the query is a bare "?", so the snapshot URL ends in "?".
            String qp = (profile == null || profile.isEmpty() || "default".equals(profile)) ? "?" : "?profile=" + encode(profile);
            Map<String, Object> snap = Json.obj(http.get("/api/sessions/" + encode(sessionId) + "/mutation-snapshot" + qp).body);
            StringBuilder path = new StringBuilder("/api/sessions/").append(encode(sessionId))
                    .append("?request_id=").append(java.util.UUID.randomUUID())
                    .append("&expected_revision=").append(snap.get("runtime_revision"));
            if (snap.get("runtime_generation") != null) path.append("&expected_generation=").append(snap.get("runtime_generation"));
            if (profile != null && !profile.isEmpty() && !"default".equals(profile)) path.append("&profile=").append(encode(profile));
            Http.Resp r = http.delete(path.toString());
            if (r.ok()) { HermesClient.log("deleteSession " + sessionId); return; }
            // A 404 counts as done, so deleting an already missing session succeeds.
            if (r.code == 404) return; // 已不存在视为成功
            // A 409 naming session_busy fails at once with no retry; other 409s retry once with a
            // fresh snapshot.
            if (r.code == 409 && snippet(r.body).contains("session_busy")) throw new IOException("会话正在运行，先停止再删除");
            if (r.code != 409 || attempt == 1) throw new IOException("删除失败: " + r.code + " " + snippet(r.body));
        }
    }

    /** 停止正在跑的会话（可带 execution_generation 守卫）。 */
    public Map<String, Object> interrupt(String sessionId, Long executionGeneration, String profile) throws Exception {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("session_id", sessionId);
        // Null means no generation guard is sent.
        if (executionGeneration != null) p.put("execution_generation", executionGeneration);
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) p.put("profile", profile);
        return rpc("session.interrupt", p, 20000);
    }

    // ---------- 模型切换（REST 仪表盘 API） ----------

    /** GET /api/model/info。 */
    public Map<String, Object> modelInfo() throws IOException {
        Http.Resp r = http.get("/api/model/info");
        if (!r.ok()) throw new IOException("取模型信息失败: " + r.code);
        return Json.obj(r.body);
    }

    /** GET /api/model/options?include_unconfigured=false。 */
    public Map<String, Object> modelOptions(boolean refresh, String profile) throws IOException {
        StringBuilder q = new StringBuilder("/api/model/options?include_unconfigured=false");
        // refresh is added only when true.
        if (refresh) q.append("&refresh=true");
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) q.append("&profile=").append(encode(profile));
        Http.Resp r = http.get(q.toString());
        if (!r.ok()) throw new IOException("取模型列表失败: " + r.code);
        return Json.obj(r.body);
    }

    /** POST /api/model/set body {scope:"main", provider, model[, profile]}。 */
    public void setModel(String provider, String model, String profile) throws IOException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // scope is always "main", and null provider or model become empty strings.
        body.put("scope", "main");
        body.put("provider", provider == null ? "" : provider);
        body.put("model", model == null ? "" : model);
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) body.put("profile", profile);
        Http.Resp r = http.postJson("/api/model/set", Json.str(body));
        if (!r.ok()) throw new IOException("切换模型失败: " + r.code + " " + snippet(r.body));
    }

    /** session.stats（WS JSON-RPC）。 */
    public Map<String, Object> stats(String sessionId, String profile) throws Exception {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("session_id", sessionId);
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) p.put("profile", profile);
        return rpc("session.stats", p, 20000);
    }

    public Map<String, Object> createSession(String profile, String cwd) throws Exception {
        // Convenience form with no provider, model or reasoning.
        return createSession(profile, cwd, null, null, null);
    }

    public Map<String, Object> createSession(String profile, String cwd, String provider, String model) throws Exception {
        return createSession(profile, cwd, provider, model, null);
    }

    /** 创建会话。model 非空时附带 model，且 provider 非空时一并附带 provider；reasoning 非空时附带。 */
    public Map<String, Object> createSession(String profile, String cwd, String provider, String model, String reasoning) throws Exception {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        // source is always "gui"; profile is sent whenever non-empty, "default" included, unlike
        // most calls here.
        p.put("source", "gui");
        if (profile != null && !profile.isEmpty()) p.put("profile", profile);
        // cwd_explicit is false whenever a cwd is sent.
        if (cwd != null && !cwd.isEmpty()) { p.put("cwd", cwd); p.put("cwd_explicit", false); }
        // A provider without a model is dropped.
        if (model != null && !model.isEmpty()) {
            p.put("model", model);
            if (provider != null && !provider.isEmpty()) p.put("provider", provider);
        }
        if (reasoning != null && !reasoning.isEmpty()) p.put("reasoning", reasoning);
        // A fresh request_id per call; session creation waits up to 60 seconds.
        p.put("request_id", java.util.UUID.randomUUID().toString());
        return rpc("session.create", p, 60000);
    }

    public Map<String, Object> resume(String sessionId, String profile) throws Exception {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("session_id", sessionId);
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) p.put("profile", profile);
        return rpc("session.resume", p, 60000);
    }

    /** 提交本轮 prompt。 */
    public Map<String, Object> submit(String sessionId, String text, String profile) throws Exception {
        return submit(sessionId, text, profile, null);
    }

    /** 最近一次 submit 是否因网关拒绝 attachments 而退回为把附图路径拼进文本。 */
    public volatile boolean lastSubmitDegraded = false;

    /** 带附件时先随 attachments 提交；网关返回 4001 则把附图路径拼进文本、去掉 attachments 重发。 */
    public Map<String, Object> submit(String sessionId, String text, String profile,
                                      List<Map<String, Object>> attachments) throws Exception {
        // Reset on each call, so it reflects only the latest submit.
        lastSubmitDegraded = false;
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("session_id", sessionId);
        p.put("text", text);
        // One submission_id per call; the 4001 fallback reuses the same map and so resends the
        // same submission_id.
        p.put("submission_id", java.util.UUID.randomUUID().toString());
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) p.put("profile", profile);
        if (modelOverride != null && !modelOverride.isEmpty()) p.put("model_override", modelOverride);
        if (attachments != null && !attachments.isEmpty()) {
            p.put("attachments", attachments);
            try {
                return rpc("prompt.submit", p, 60000);
            } catch (RpcException ex) {
                // Only code 4001 triggers the fallback: each attachment's path is appended after a
                // blank line in a bracketed note, entries without path are skipped, and
                // attachments is removed. Other RpcExceptions are rethrown, and IOExceptions such
                // as timeouts propagate with no fallback.
                if (ex.code == 4001) {
                    lastSubmitDegraded = true;
                    HermesClient.log("submit 带 attachments 被拒(" + ex.getMessage() + ")，退回文本+路径");
                    StringBuilder sb = new StringBuilder(text);
                    for (Map<String, Object> a : attachments) {
                        Object path = a.get("path");
                        if (path != null) sb.append("\n\n[用户附图: ").append(path).append("]");
                    }
                    p.put("text", sb.toString());
                    p.remove("attachments");
                } else {
                    throw ex;
                }
            }
        }
        // Reached when there are no attachments, or after the fallback rewrote p.
        return rpc("prompt.submit", p, 60000);
    }

    // ---------------- 图片 / 文件附件 ----------------

    /** POST /api/chat/image-upload（data_url），返回结果至少带 path 与 mime_type。 */
    public Map<String, Object> uploadImage(byte[] data, String filename, String mime) throws IOException {
        return uploadImage(data, filename, mime, null);
    }

    public Map<String, Object> uploadImage(byte[] data, String filename, String mime, String profile) throws IOException {
        // Defaults are image/png and image.png; the bytes go out as a base64 data URL inside JSON.
        String m = mime == null || mime.isEmpty() ? "image/png" : mime;
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("data_url", "data:" + m + ";base64," + B64.encode(data));
        body.put("filename", filename == null ? "image.png" : filename);
        String path = "/api/chat/image-upload";
        if (profile != null && !profile.isEmpty() && !"default".equals(profile))
            path += "?profile=" + java.net.URLEncoder.encode(profile, "UTF-8");
        Http.Resp r = http.postJson(path, Json.str(body));
        HermesClient.log("image-upload -> " + r.code);
        if (!r.ok()) throw new IOException("图片上传失败: " + r.code + " " + snippet(r.body));
        Map<String, Object> out = Json.obj(r.body);
        // The result always has path and mime_type; path may be an empty string and mime_type
        // falls back to the type that was sent.
        if (!out.containsKey("path")) out.put("path", "");
        if (!out.containsKey("mime_type")) out.put("mime_type", m);
        return out;
    }

    /** image.attach_bytes（WS JSON-RPC）。 */
    public Map<String, Object> attachImage(String sessionId, byte[] data, String filename, String ext) throws Exception {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("session_id", sessionId);
        // Plain base64 here, not a data URL as in uploadImage and attachFile.
        p.put("content_base64", B64.encode(data));
        p.put("filename", filename == null ? "" : filename);
        if (ext != null && !ext.isEmpty()) p.put("ext", ext);
        return rpc("image.attach_bytes", p, 60000);
    }

    /** file.attach：data_url 自带 MIME，缺省 application/octet-stream。 */
    public Map<String, Object> attachFile(String sessionId, byte[] data, String fileName, String mime)
            throws Exception {
        // Defaults to application/octet-stream and upload.bin; the 120-second timeout is the
        // longest in this class.
        String m = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
        String dataUrl = "data:" + m + ";base64," + B64.encode(data);
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("session_id", sessionId);
        p.put("data_url", dataUrl);
        p.put("name", fileName == null ? "upload.bin" : fileName);
        return rpc("file.attach", p, 120000);
    }

    // ---------------- 审批 / 澄清 ----------------

    /** 应答服务端反向请求 approval（用收到的请求 id 回 JSON-RPC 响应）。 */
    public void respondApproval(Object requestId, String choice, String reason) throws IOException {
        // Replies directly as a JSON-RPC response to the server's approval request, echoing
        // requestId as received; reason is left out when empty.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("choice", choice);
        if (reason != null && !reason.isEmpty()) result.put("reason", reason);
        Map<String, Object> resp = new LinkedHashMap<String, Object>();
        resp.put("jsonrpc", "2.0");
        resp.put("id", requestId);
        resp.put("result", result);
        // Only null is checked here; unlike rpc, isOpen is not consulted before sending.
        if (ws == null) throw new IOException("未连接");
        ws.send(Json.str(resp));
        HermesClient.log("approval -> " + choice);
    }

    /** 网关 RPC approval.respond（session_id + execution_generation + prompt_id）。 */
    public void respondApprovalRpc(String sessionId, Object executionGeneration, String promptId, String choice) throws Exception {
        // Unlike respondApproval, this sends a new request and waits for the gateway's reply;
        // executionGeneration is passed as given, null included.
        respondApprovalRpc(sessionId, executionGeneration, promptId, choice, null);
    }

    public void respondApprovalRpc(String sessionId, Object executionGeneration, String promptId, String choice, String profile) throws Exception {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("session_id", sessionId);
        p.put("execution_generation", executionGeneration);
        p.put("prompt_id", promptId);
        p.put("choice", choice);
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) p.put("profile", profile);
        rpc("approval.respond", p, 20000);
        HermesClient.log("approval.respond -> " + choice);
    }

    /** 网关 RPC clarify.respond。 */
    public void respondClarifyRpc(String sessionId, Object executionGeneration, String promptId, String answer, String profile) throws Exception {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("session_id", sessionId);
        p.put("execution_generation", executionGeneration);
        p.put("prompt_id", promptId);
        // A null answer is sent and logged as an empty string.
        p.put("answer", answer == null ? "" : answer);
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) p.put("profile", profile);
        rpc("clarify.respond", p, 20000);
        HermesClient.log("clarify.respond -> " + (answer == null ? "" : answer));
    }

    public Map<String, Object> pendingApprovals(String sessionId) throws Exception {
        // Same as the two-argument form with no profile.
        return pendingApprovals(sessionId, null);
    }

    public Map<String, Object> pendingApprovals(String sessionId, String profile) throws Exception {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("session_id", sessionId);
        if (profile != null && !profile.isEmpty() && !"default".equals(profile)) {
            p.put("profile", profile);
        }
        return rpc("approval.pending", p, 20000);
    }

    private static String encode(String s) {
        // UTF-8 support is required of every Java runtime, so the fallback that returns s
        // unencoded is not reached in practice; spaces encode as "+".
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (java.io.UnsupportedEncodingException e) { return s; }
    }

    private static String snippet(String body) {
        if (body == null) return "";
        // Caps error text at 200 characters; deleteSession and deleteViaRest look for their
        // markers only within this cut.
        return body.length() > 200 ? body.substring(0, 200) : body;
    }
}
