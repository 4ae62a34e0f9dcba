/*
 * A WebSocket over OkHttp with the headers and subprotocols given to connect; close() ends it
 * without telling the listener.
 */
package app.soltenia.core;

import java.io.IOException;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class Ws {
    public interface Listener {
        void onOpen();
        void onText(String text);
        void onClosed(int code, String reason);
        void onError(Throwable t);
    }

    /**
     * connect writes socket, and send and close read it from other threads. open becomes true only
     * in onOpen; once close() sets closed, the listener hears nothing more.
     */
    private volatile WebSocket socket;
    private volatile boolean open, closed;

    public void connect(String url, Map<String, String> headers, String[] protocols, final Listener l) {
        Request.Builder b = new Request.Builder().url(url);
        for (Map.Entry<String, String> h : headers.entrySet()) b.header(h.getKey(), h.getValue());
        // All subprotocols go in one header, so {"a", "b"} gives "a, b"; both headers and
        // protocols must be non-null.
        b.header("Sec-WebSocket-Protocol", String.join(", ", protocols));
        // Callbacks arrive on OkHttp's threads, not on the caller's.
        socket = Http.CLIENT.newWebSocket(b.build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) { open = true; l.onOpen(); }
            @Override public void onMessage(WebSocket ws, String text) { l.onText(text); }
            // Answers the peer's close with the same code to finish the handshake; onClosed
            // follows.
            @Override public void onClosing(WebSocket ws, int code, String reason) { open = false; ws.close(code, null); }
            @Override public void onClosed(WebSocket ws, int code, String reason) { open = false; if (!closed) l.onClosed(code, reason); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) { open = false; if (!closed) l.onError(t); }
        });
    }

    public void send(String text) throws IOException {
        // Throws if the socket has not opened, has closed, or OkHttp refuses to queue the message.
        if (!open || !socket.send(text)) throw new IOException("未连接");
    }

    public boolean isOpen() { return open; }

    public void close() {
        // The flags are set before closing, so callbacks triggered by the close see closed and
        // stay silent.
        open = false; closed = true;
        if (socket != null) socket.close(1000, null);
    }
}
