/*
 * STAND-IN: an in-memory agent gateway for trying and testing the app on this machine; the real
 * gateway and its agent are not part of this project. It serves the REST routes and the WebSocket
 * JSON-RPC link that core/HermesClient calls, on OkHttp's MockWebServer, and computes every reply
 * from what it is sent. Its agent repeats and counts the prompt in markdown; "run: CMD" asks for an
 * approval first, a prompt ending in "?" asks a clarify question, and "- " lines become a task list
 * worked through with rising revisions.
 *
 * java stub.Gateway PORT USER [PASSWORD] [--no-attachments] [--legacy-approval] [--profiles a,b]
 * No PASSWORD: every login gets the 403 a private launch link gives.
 */
package stub;

import app.soltenia.core.Json;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class Gateway extends Dispatcher {
    final String user, password;
    final boolean noAttachments, legacyApproval;
    final List<String> profiles = new ArrayList<>(Collections.singletonList("default"));
    public final MockWebServer server = new MockWebServer();
    private final Set<String> cookies = ConcurrentHashMap.newKeySet(), tickets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger wrong = new AtomicInteger(), ids = new AtomicInteger();
    final Map<String, Sess> sessions = new ConcurrentHashMap<>();
    final Map<String, Map<String, Object>> jobs = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, List<Map<String, Object>>> runs = new ConcurrentHashMap<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final Map<Object, CountDownLatch> waits = new ConcurrentHashMap<>();
    private final Map<Object, String> answers = new ConcurrentHashMap<>();
    final Map<String, List<String>> models = new LinkedHashMap<>();
    volatile String provider = "stub", model = "echo";

    /** One session: its fields as the REST routes show them, its messages and its run state. */
    public final class Sess {
        public final Map<String, Object> meta = Collections.synchronizedMap(new LinkedHashMap<>());
        public final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
        volatile int revision = 1, generation = 0, todoRevision = 0;
        volatile boolean running, stop;
        final Map<String, Map<String, Object>> pending = new ConcurrentHashMap<>();
    }

    public Gateway(String user, String password, String... options) {
        this.user = user;
        this.password = password;
        List<String> o = Arrays.asList(options);
        noAttachments = o.contains("--no-attachments");
        legacyApproval = o.contains("--legacy-approval");
        int p = o.indexOf("--profiles");
        if (p >= 0) { profiles.clear(); profiles.addAll(Arrays.asList(o.get(p + 1).split(","))); }
        models.put("stub", Arrays.asList("echo", "shout"));
        server.setDispatcher(this);
    }

    public Gateway start(int port) throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public String url() { return "http://127.0.0.1:" + server.getPort(); }

    public static void main(String[] a) throws Exception {
        Gateway g = new Gateway(a[1], a.length > 2 && !a[2].startsWith("--") ? a[2] : null,
                Arrays.copyOfRange(a, Math.min(a.length, a.length > 2 && !a[2].startsWith("--") ? 3 : 2), a.length));
        g.start(Integer.parseInt(a[0]));
        System.out.println("stand-in gateway on " + g.url());
    }

    // ---------------- REST ----------------

    static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(Json.str(body));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, String> query(String target) {
        Map<String, String> q = new LinkedHashMap<>();
        int i = target.indexOf('?');
        if (i < 0) return q;
        for (String kv : target.substring(i + 1).split("&")) {
            if (kv.isEmpty()) continue;
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private boolean signedIn(RecordedRequest r) {
        String h = r.getHeader("Cookie");
        if (h == null) return false;
        for (String c : h.split(";\\s*")) if (c.startsWith("hermes_session=") && cookies.contains(c.substring(15))) return true;
        return false;
    }

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        try {
            return route(r);
        } catch (Exception e) {
            return json(400, map("error", String.valueOf(e)));
        }
    }

    private MockResponse route(RecordedRequest r) throws Exception {
        String target = r.getPath(), m = r.getMethod();
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> q = query(target);
        String body = r.getBody().readUtf8();
        Map<String, Object> in = body.isEmpty() ? map() : Json.obj(body);
        if (path.equals("/api/auth/providers"))
            return json(200, map("providers", List.of(map("name", "basic", "supports_password", true))));
        if (path.equals("/auth/password-login")) {
            if (password == null) return json(403, map("error", "password login disabled: open the private launch link on the server"));
            if (wrong.get() >= 5) return json(429, map("error", "too many attempts"));
            if (!user.equals(in.get("username")) || !password.equals(in.get("password"))) {
                wrong.incrementAndGet();
                return json(401, map("error", "bad credentials"));
            }
            wrong.set(0);
            String token = UUID.randomUUID().toString();
            cookies.add(token);
            return json(200, map("ok", true)).addHeader("Set-Cookie", "hermes_session=" + token + "; Path=/; HttpOnly");
        }
        if (!signedIn(r)) return json(401, map("error", "unauthorized"));
        if (path.equals("/api/ws")) return wsUpgrade(r);
        String profile = q.getOrDefault("profile", Json.getString(in, "profile", "default"));
        if (path.equals("/api/auth/me")) return json(200, map("username", user));
        if (path.equals("/api/auth/ws-ticket")) {
            String t = UUID.randomUUID().toString();
            tickets.add(t);
            return json(200, map("ticket", t));
        }
        if (path.equals("/api/profiles")) {
            List<Object> ps = new ArrayList<>();
            for (String p : profiles) ps.add(map("name", p));
            return json(200, map("profiles", ps));
        }
        if (path.equals("/api/profiles/sessions/sidebar")) {
            List<String> rx = Arrays.asList(q.getOrDefault("recents_exclude", "").split(","));
            List<String> mx = Arrays.asList(q.getOrDefault("messaging_exclude", "").split(","));
            List<Object> recents = new ArrayList<>(), cron = new ArrayList<>(), messaging = new ArrayList<>();
            for (Sess s : sorted(q.getOrDefault("recents_profile", "default"))) {
                if (Boolean.TRUE.equals(s.meta.get("archived"))) continue;
                String src = (String) s.meta.get("source");
                if (!rx.contains(src) && recents.size() < Integer.parseInt(q.getOrDefault("recents_limit", "50"))) recents.add(s.meta);
                if ("cron".equals(src)) cron.add(s.meta);
                if (rx.contains(src) && !mx.contains(src)) messaging.add(s.meta);
            }
            return json(200, map("recents", map("sessions", recents), "cron", map("sessions", cron), "messaging", map("sessions", messaging)));
        }
        if (path.equals("/api/sessions")) {
            String arch = q.getOrDefault("archived", "exclude");
            List<Object> out = new ArrayList<>();
            for (Sess s : sorted(profile)) {
                boolean a = Boolean.TRUE.equals(s.meta.get("archived"));
                if ("only".equals(arch) ? a : !a) out.add(s.meta);
            }
            int off = Integer.parseInt(q.getOrDefault("offset", "0")), lim = Integer.parseInt(q.getOrDefault("limit", "50"));
            return json(200, map("sessions", out.subList(Math.min(off, out.size()), Math.min(out.size(), off + lim))));
        }
        if (path.equals("/api/sessions/search")) {
            String needle = q.getOrDefault("q", "").toLowerCase();
            List<Object> out = new ArrayList<>();
            for (Sess s : sorted(profile)) {
                StringBuilder all = new StringBuilder(String.valueOf(s.meta.get("title")));
                for (Map<String, Object> msg : s.messages) all.append('\n').append(msg.get("content"));
                int at = all.toString().toLowerCase().indexOf(needle);
                if (at >= 0 && out.size() < Integer.parseInt(q.getOrDefault("limit", "20"))) {
                    Map<String, Object> hit = new LinkedHashMap<>(s.meta);
                    hit.put("preview", all.substring(at, Math.min(all.length(), at + 80)));
                    out.add(hit);
                }
            }
            return json(200, map("results", out));
        }
        if (path.startsWith("/api/sessions/")) return session(path.substring(14).split("/"), m, q, in);
        if (path.startsWith("/api/cron/jobs")) return cron(path.substring(14), m, profile, in);
        if (path.equals("/api/model/info")) return json(200, map("provider", provider, "model", model));
        if (path.equals("/api/model/options")) {
            List<Object> ps = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : models.entrySet()) ps.add(map("slug", e.getKey(), "name", e.getKey(), "models", e.getValue()));
            return json(200, map("providers", ps));
        }
        if (path.equals("/api/model/set")) {
            String p = Json.getString(in, "provider", ""), mo = Json.getString(in, "model", "");
            if (!models.containsKey(p) || !models.get(p).contains(mo)) return json(400, map("error", "unknown model " + p + "/" + mo));
            provider = p; model = mo;
            return json(200, map("ok", true));
        }
        if (path.equals("/api/chat/image-upload")) {
            String url = Json.getString(in, "data_url", "");
            if (!url.startsWith("data:image/")) return json(400, map("error", "not an image"));
            return json(200, map("path", store(Json.getString(in, "filename", "image.png"), url), "mime_type", url.substring(5, url.indexOf(';'))));
        }
        if (path.startsWith("/api/messaging/") && m.equals("POST")) {
            Sess s = create(profile, path.substring(15), "");
            run(s, Json.getString(in, "text", ""), null, null);
            return json(200, s.meta);
        }
        return json(404, map("error", "not found: " + path));
    }

    /** Where an upload would be kept: a path made from its name and size. */
    private String store(String name, String dataUrl) {
        return "/uploads/" + ids.incrementAndGet() + "-" + name + "#" + java.util.Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1)).length;
    }

    private List<Sess> sorted(String profile) {
        List<Sess> out = new ArrayList<>();
        for (Sess s : sessions.values()) if (profile.equals(s.meta.get("profile"))) out.add(s);
        out.sort((a, b) -> Long.compare(((Number) b.meta.get("last_active_at")).longValue(), ((Number) a.meta.get("last_active_at")).longValue()));
        return out;
    }

    private MockResponse session(String[] p, String m, Map<String, String> q, Map<String, Object> in) {
        Sess s = sessions.get(p[0]);
        if (s == null) return json(404, map("error", "no such session"));
        if (p.length > 1 && p[1].equals("messages")) {
            int lim = Integer.parseInt(q.getOrDefault("limit", "100"));
            List<Map<String, Object>> all = s.messages;
            return json(200, map("messages", all.subList(Math.max(0, all.size() - lim), all.size())));
        }
        if (p.length > 1 && p[1].equals("mutation-snapshot"))
            return json(200, map("runtime_revision", s.revision, "runtime_generation", s.generation));
        if (m.equals("GET")) return json(200, s.meta);
        String expected = m.equals("PATCH") ? String.valueOf(in.get("expected_revision")) : q.get("expected_revision");
        if (m.equals("DELETE") && s.running) return json(409, map("error", "session_busy"));
        if (!String.valueOf(s.revision).equals(expected)) return json(409, map("error", "revision_conflict", "runtime_revision", s.revision));
        if (m.equals("DELETE")) { sessions.remove(p[0]); return json(200, map("ok", true)); }
        for (String k : new String[] {"title", "pinned", "archived", "unread", "label"}) if (in.containsKey(k)) s.meta.put(k, in.get(k));
        s.revision++;
        return json(200, s.meta);
    }

    private MockResponse cron(String rest, String m, String profile, Map<String, Object> in) {
        String[] p = rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
        if (p.length == 0 && m.equals("GET")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> j : jobs.values()) if ("all".equals(profile) || profile.equals(j.get("profile"))) out.add(j);
            return json(200, map("jobs", out));
        }
        if (p.length == 0) {
            String schedule = Json.getString(in, "schedule", "");
            if (!schedule.matches("every \\d+[mhd]|(\\S+\\s+){4}\\S+")) return json(400, map("error", "bad schedule: " + schedule));
            if (Json.getString(in, "name", "").isEmpty() || Json.getString(in, "prompt", "").isEmpty()) return json(400, map("error", "name and prompt are required"));
            String id = "job" + ids.incrementAndGet();
            Map<String, Object> j = map("id", id, "name", in.get("name"), "schedule", schedule, "prompt", in.get("prompt"),
                    "deliver", in.get("deliver"), "profile", profile, "enabled", true, "state", "scheduled");
            jobs.put(id, j);
            runs.put(id, new CopyOnWriteArrayList<>());
            return json(200, j);
        }
        Map<String, Object> j = jobs.get(p[0]);
        if (j == null) return json(404, map("error", "no such job"));
        if (p.length == 1) { jobs.remove(p[0]); return json(200, map("ok", true)); }
        switch (p[1]) {
            case "pause": case "resume":
                j.put("enabled", p[1].equals("resume"));
                j.put("state", p[1].equals("resume") ? "scheduled" : "paused");
                return json(200, j);
            case "trigger": {
                Sess s = create((String) j.get("profile"), "cron", (String) j.get("name"));
                long t = System.currentTimeMillis() / 1000;
                String out = run(s, (String) j.get("prompt"), null, null);
                runs.get(p[0]).add(0, map("id", "run" + ids.incrementAndGet(), "status", "ok", "started_at", t,
                        "finished_at", System.currentTimeMillis() / 1000, "session_id", s.meta.get("session_id"), "output", out));
                return json(200, map("ok", true));
            }
            default:
                return json(200, map("runs", runs.get(p[0])));
        }
    }

    // ---------------- WebSocket JSON-RPC ----------------

    private MockResponse wsUpgrade(RecordedRequest r) {
        String proto = String.valueOf(r.getHeader("Sec-WebSocket-Protocol"));
        List<String> offered = Arrays.asList(proto.split(",\\s*"));
        boolean ticket = false;
        for (String o : offered) if (o.startsWith("hermes-gateway-ticket.") && tickets.remove(o.substring(22))) ticket = true;
        if (!offered.contains("hermes-gateway-v1") || !ticket) return json(403, map("error", "bad ticket or protocol"));
        return new MockResponse().setHeader("Sec-WebSocket-Protocol", "hermes-gateway-v1").withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response resp) {
                sockets.add(ws);
                ws.send(Json.str(map("jsonrpc", "2.0", "method", "event", "params", map("type", "gateway.ready", "payload", map("version", 1)))));
            }
            @Override public void onMessage(WebSocket ws, String text) {
                new Thread(() -> frame(ws, text)).start();
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) { sockets.remove(ws); ws.close(code, null); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response resp) { sockets.remove(ws); }
        });
    }

    private void frame(WebSocket ws, String text) {
        Map<String, Object> msg = Json.obj(text);
        Object id = msg.get("id");
        if (!msg.containsKey("method")) {
            Map<String, Object> res = Json.getObj(msg, "result");
            answers.put(id, Json.getString(res, "choice", ""));
            CountDownLatch l = waits.remove(id);
            if (l != null) l.countDown();
            return;
        }
        Map<String, Object> p = Json.getObj(msg, "params");
        try {
            ws.send(Json.str(map("jsonrpc", "2.0", "id", id, "result", rpc(String.valueOf(msg.get("method")), p))));
        } catch (RpcError e) {
            ws.send(Json.str(map("jsonrpc", "2.0", "id", id, "error", map("code", e.code, "message", e.getMessage()))));
        }
    }

    static final class RpcError extends RuntimeException {
        final int code;
        RpcError(int code, String m) { super(m); this.code = code; }
    }

    private Sess need(Map<String, Object> p) {
        Sess s = sessions.get(Json.getString(p, "session_id", ""));
        if (s == null) throw new RpcError(4004, "unknown session");
        return s;
    }

    private Map<String, Object> rpc(String method, Map<String, Object> p) {
        String profile = Json.getString(p, "profile", "default");
        switch (method) {
            case "session.create": return create(profile, Json.getString(p, "source", "gui"), "").meta;
            case "session.list": {
                List<Object> out = new ArrayList<>();
                for (Sess s : sorted(profile)) if (!p.containsKey("title") || p.get("title").equals(s.meta.get("title"))) out.add(s.meta);
                return map("sessions", out);
            }
            case "session.resume": {
                Sess s = need(p);
                return map("session_id", s.meta.get("session_id"), "title", s.meta.get("title"), "running", s.running, "execution_generation", s.generation);
            }
            case "session.stats": {
                Sess s = need(p);
                int user = 0, chars = 0;
                for (Map<String, Object> m : s.messages) { if ("user".equals(m.get("role"))) user++; chars += String.valueOf(m.get("content")).length(); }
                return map("messages", s.messages.size(), "user_messages", user, "characters", chars, "runs", s.generation);
            }
            case "session.interrupt": {
                Sess s = need(p);
                if (s.running) s.stop = true;
                return map("ok", true, "was_running", s.running);
            }
            case "session.delete": {
                Sess s = need(p);
                if (s.running) throw new RpcError(4009, "session_busy");
                sessions.remove(s.meta.get("session_id"));
                return map("ok", true);
            }
            case "prompt.submit": {
                Sess s = need(p);
                if (s.running) throw new RpcError(4009, "session_busy");
                List<Object> att = Json.getList(p, "attachments");
                if (!att.isEmpty() && noAttachments) throw new RpcError(4001, "attachments not supported");
                Map<String, Object> over = Json.getObj(p, "model_override");
                s.running = true;
                s.generation++;
                new Thread(() -> run(s, Json.getString(p, "text", ""), att, over)).start();
                return map("ok", true, "execution_generation", s.generation);
            }
            case "image.attach_bytes": {
                need(p);
                return map("path", store(Json.getString(p, "filename", "image"), "data:image;base64," + p.get("content_base64")));
            }
            case "file.attach": {
                need(p);
                return map("path", store(Json.getString(p, "name", "upload.bin"), Json.getString(p, "data_url", ",")), "name", p.get("name"));
            }
            case "approval.respond": case "clarify.respond": {
                Sess s = need(p);
                String pid = Json.getString(p, "prompt_id", "");
                if (s.pending.remove(pid) == null) throw new RpcError(4004, "no such prompt");
                answers.put(pid, Json.getString(p, method.startsWith("approval") ? "choice" : "answer", ""));
                CountDownLatch l = waits.remove(pid);
                if (l != null) l.countDown();
                return map("ok", true);
            }
            case "approval.pending": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> a : need(p).pending.values()) if (a.containsKey("command")) out.add(a);
                return map("approvals", out);
            }
            default: throw new RpcError(-32601, "unknown method " + method);
        }
    }

    public Sess create(String profile, String source, String title) {
        Sess s = new Sess();
        String id = "s" + ids.incrementAndGet();
        s.meta.putAll(map("session_id", id, "id", id, "title", title, "preview", "", "source", source, "profile", profile,
                "created_at", System.currentTimeMillis() / 1000, "last_active_at", System.currentTimeMillis() / 1000,
                "pinned", false, "archived", false, "unread", false));
        sessions.put(id, s);
        return s;
    }

    private void event(Sess s, String type, Map<String, Object> payload) {
        String text = Json.str(map("jsonrpc", "2.0", "method", "event", "params",
                map("type", type, "session_id", s.meta.get("session_id"), "payload", payload)));
        for (WebSocket ws : sockets) ws.send(text);
    }

    /** Sends a question (an approval or clarify event, or a reverse approval request) and waits for its answer. */
    private String ask(Sess s, String kind, Map<String, Object> payload) {
        String pid = "p" + ids.incrementAndGet();
        payload.put("prompt_id", pid);
        payload.put("execution_generation", s.generation);
        payload.put("session_id", s.meta.get("session_id"));
        CountDownLatch l = new CountDownLatch(1);
        Object key = pid;
        if (kind.equals("approval") && legacyApproval) {
            key = ids.incrementAndGet();
            waits.put(key, l);
            Map<String, Object> req = map("jsonrpc", "2.0", "id", key, "method", "approval", "params", payload);
            for (WebSocket ws : sockets) ws.send(Json.str(req));
        } else {
            waits.put(pid, l);
            s.pending.put(pid, payload);
            event(s, kind + ".request", payload);
        }
        try {
            if (!l.await(10, TimeUnit.MINUTES)) return "";
        } catch (InterruptedException e) {
            return "";
        }
        return answers.remove(key);
    }

    /** The stand-in agent: answers one prompt, streaming the reply as message.delta events. */
    String run(Sess s, String text, List<Object> att, Map<String, Object> over) {
        s.running = true;
        s.messages.add(map("role", "user", "content", text));
        if (String.valueOf(s.meta.get("title")).isEmpty()) s.meta.put("title", text.length() > 30 ? text.substring(0, 30) : text);
        String used = over != null ? over.get("provider") + "/" + over.get("model") : provider + "/" + model;
        StringBuilder reply = new StringBuilder();
        String t = text.trim();
        if (t.startsWith("run:")) {
            String cmd = t.substring(4).trim();
            String choice = ask(s, "approval", map("command", cmd, "description", "run a shell command"));
            reply.append("deny".equals(choice) || choice == null || choice.isEmpty() ? "已拒绝执行 `" + cmd + "`。" : "已批准（" + choice + "）执行 `" + cmd + "`。");
        } else if (t.endsWith("?") || t.endsWith("？")) {
            String ans = ask(s, "clarify", map("question", "「" + t + "」具体指什么？"));
            reply.append("你的回答是：**").append(ans).append("**");
        } else {
            List<Map<String, Object>> todos = new ArrayList<>();
            for (String line : t.split("\n")) if (line.startsWith("- ")) todos.add(map("content", line.substring(2).trim(), "status", "pending"));
            for (int i = 0; i <= todos.size() && !todos.isEmpty(); i++) {
                if (i > 0) todos.get(i - 1).put("status", "completed");
                if (i < todos.size()) todos.get(i).put("status", "in_progress");
                List<Object> copy = new ArrayList<>();
                for (Map<String, Object> d : todos) copy.add(new LinkedHashMap<>(d));
                event(s, "todo.updated", map("todos", copy, "revision", ++s.todoRevision));
                try { Thread.sleep(2000); } catch (InterruptedException e) { break; }
            }
            String body = "shout".equals(over != null ? over.get("model") : model) ? t.toUpperCase() : t;
            reply.append("**你说了：** ").append(body).append("\n\n- 字数：").append(t.codePointCount(0, t.length())).append("\n- 模型：`").append(used).append('`');
            if (att != null) for (Object a : att) reply.append("\n- 附件：").append(((Map<?, ?>) a).get("path"));
        }
        String full = reply.toString();
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < full.length() && !s.stop; i += 6) {
            String chunk = full.substring(i, Math.min(full.length(), i + 6));
            sent.append(chunk);
            event(s, "message.delta", map("text", chunk));
            try { Thread.sleep(25); } catch (InterruptedException e) { break; }
        }
        String done = s.stop ? sent + "\n\n（已停止）" : full;
        s.messages.add(map("role", "assistant", "content", done));
        s.meta.put("preview", done.length() > 60 ? done.substring(0, 60) : done);
        s.meta.put("last_active_at", System.currentTimeMillis() / 1000);
        s.meta.put("unread", true);
        s.revision++;
        s.running = false;
        event(s, "message.complete", map("text", done, "status", s.stop ? "interrupted" : "complete"));
        s.stop = false;
        return done;
    }
}
