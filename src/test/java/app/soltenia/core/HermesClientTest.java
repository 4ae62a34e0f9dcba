package app.soltenia.core;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

import stub.Gateway;

public class HermesClientTest {

    /** Another client changes the session between this client's snapshot and its PATCH, as often as changes says; this client asks with profile work, so its snapshots are told apart. */
    @Test public void patchRetriesOnceWithTheNewRevision() throws Exception {
        // Port 0 binds any free port, and url() then reports the one actually bound.
        Gateway g = new Gateway("alice", "pw").start(0);
        HermesClient me = new HermesClient(g.url()), other = new HermesClient(g.url());
        me.login("alice", "pw");
        other.login("alice", "pw");
        // The session is created directly in the gateway, not through either client.
        String sid = (String) g.create("default", "cli", "old").meta.get("session_id");
        AtomicInteger changes = new AtomicInteger(1);
        g.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // The reply is computed before the interference, so the snapshot that me receives
                // carries the revision as it stood before other's change.
                MockResponse resp = g.dispatch(r);
                // getAndDecrement spoils snapshots while changes stays above zero. With 1, the
                // first work snapshot goes stale and the next one is fresh.
                if (r.getPath().endsWith("mutation-snapshot?profile=work") && changes.getAndDecrement() > 0) {
                    try { other.markRead(sid, true, null); } catch (Exception e) { throw new AssertionError(e); }
                }
                return resp;
            }
        });
        // The first PATCH meets a changed revision, and the retry with a new snapshot succeeds, so
        // the title becomes new.
        me.patchSession(sid, Map.of("title", "new"), "work");
        assertEquals("new", me.sessionMeta(sid, null).get("title"));

        // Two changes spoil both the first snapshot and the retry's, so the conflict surfaces as
        // an IOException and the title stays new.
        changes.set(2);
        try {
            me.patchSession(sid, Map.of("title", "newer"), "work");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("会话更新失败: 409"));
        }
        assertEquals("new", me.sessionMeta(sid, null).get("title"));
        g.server.shutdown();
    }

    @Test public void rpcAnswersAndErrorsReachTheCallerPastAMalformedFrame() throws Exception {
        MockWebServer s = new MockWebServer();
        // Responses are served in queue order, so the client's first request gets the ticket body
        // and its next gets the socket upgrade.
        s.enqueue(new MockResponse().setBody("{\"ticket\":\"t\"}"));
        s.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) {
                // Sends the gateway.ready event that the test then expects awaitReady to report
                // within five seconds.
                ws.send("{\"jsonrpc\":\"2.0\",\"method\":\"event\",\"params\":{\"type\":\"gateway.ready\"}}");
            }
            @Override public void onMessage(WebSocket ws, String text) {
                Map<String, Object> m = Json.obj(text);
                // Every reply is preceded by a frame that is not JSON, so the client must skip it
                // and still match the reply to its call by id.
                ws.send("{not json");
                // Echoes the request id unchanged. A method named ok gets a result, and any other
                // method gets error 4001 with message no.
                ws.send("{\"jsonrpc\":\"2.0\",\"id\":" + m.get("id") + ("ok".equals(m.get("method"))
                        ? ",\"result\":{\"v\":1}}" : ",\"error\":{\"code\":4001,\"message\":\"no\"}}"));
            }
            // Answering the close handshake lets the connection close fully when the client
            // disconnects.
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(code, null); }
        }));
        s.start();
        HermesClient c = new HermesClient("http://" + s.getHostName() + ":" + s.getPort());
        c.connect(new HermesClient.Events() {});
        assertTrue(c.awaitReady(5000));
        assertEquals(1, ((Number) c.rpc("ok", null, 5000).get("v")).intValue());
        try {
            c.rpc("fail", null, 5000);
            fail();
        } catch (HermesClient.RpcException e) {
            assertEquals(4001, e.code);
            assertEquals("no", e.getMessage());
        }
        c.disconnect();
        s.shutdown();
    }
}
