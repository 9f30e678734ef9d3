// Stands in for the tracking service's server (a test and development stand-in, not the real
// backend): a WebSocket server speaking the app's JSON envelope and a plain HTTP server for the
// /api/ calls, profile photos, object photos and voice mails, and model images.
// Envelope: request {"id", "method", "params"}; answer {"id", "data": {"result": 0, ...}} or
// {"id", "data": {"result": 1, "error": code}}; pushed event {"event", "data"}.
package ru.oblerex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;
import ru.oblerex.backend.BackendState.Fail;
import ru.oblerex.backend.BackendState.Push;

public final class BackendServer {
    private final BackendState st;
    private final HttpServer http;
    private final ExecutorService httpPool = Executors.newFixedThreadPool(4);
    // Java-WebSocket's selector thread, having just emptied a connection's queue, can drop the
    // write demand of a frame that another thread (a worker, with an answer or a push) queues at
    // that moment; the frame would wait for the client's next frame. This renews the demand.
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor();
    private final Ws ws;
    private TrackerGateway gateway;

    private BackendServer(int wsPort, int httpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        st = new BackendState("http://127.0.0.1:" + http.getAddress().getPort());
        http.createContext("/", this::serveHttp);
        http.setExecutor(httpPool);
        ws = new Ws(new InetSocketAddress("127.0.0.1", wsPort));
        ws.setReuseAddr(true);
    }

    /** Starts both servers; returns once the WebSocket server is listening. */
    public static BackendServer start(int wsPort, int httpPort) throws IOException, InterruptedException {
        System.setProperty("java.awt.headless", "true");
        BackendServer s = new BackendServer(wsPort, httpPort);
        s.http.start();
        s.ws.start();
        if (!s.ws.ready.await(15, TimeUnit.SECONDS) || s.ws.failure != null) {
            s.stop();
            throw new IOException("WebSocket server did not start on port " + wsPort, s.ws.failure);
        }
        s.flusher.scheduleWithFixedDelay(s::flush, 10, 10, TimeUnit.MILLISECONDS);
        return s;
    }

    private void flush() {
        for (WebSocket conn : ws.getConnections()) if (conn.hasBufferedData()) ws.onWriteDemand(conn);
    }

    /** Stops both servers, closing every session. */
    public void stop() {
        flusher.shutdownNow();
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http.stop(0);
        httpPool.shutdownNow();
        if (gateway != null) gateway.stop();
    }

    /** Also listens for phone trackers (the app's ConnectionService) on port; see TrackerGateway. */
    public synchronized TrackerGateway startGateway(int port) throws IOException {
        if (gateway == null) gateway = new TrackerGateway(this, st, port);
        return gateway;
    }

    public int wsPort() { return ws.getPort(); }

    public int httpPort() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws Exception {
        int wsPort = args.length > 0 ? Integer.parseInt(args[0]) : 8765, httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8766;
        BackendServer s = start(wsPort, httpPort);
        s.startGateway(args.length > 2 ? Integer.parseInt(args[2]) : 30102);
        System.out.println("Backend stand-in: WebSocket ws://127.0.0.1:" + s.wsPort() + "/, HTTP http://127.0.0.1:" + s.httpPort()
                + "/ (demo/demo, alice/alice, bob/bob)");
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ device-side input (tests, simulated devices)

    /** A device reports a fix: the object moves, its trail grows, and its viewers get new_object_position. */
    public void reportPosition(long oid, double lat, double lon, double speed, int accuracy) {
        List<Push> pushes;
        synchronized (st) {
            st.reportPosition(oid, lat, lon, speed, accuracy);
            pushes = st.drain();
        }
        deliver(pushes);
    }

    /** A device connects or drops: its viewers get new_object_online_state. */
    public void reportOnline(long oid, boolean online) {
        List<Push> pushes;
        synchronized (st) {
            st.reportOnline(oid, online);
            pushes = st.drain();
        }
        deliver(pushes);
    }

    /** A device reports its ignition and battery charge: its viewers get new_object_ignition_state and new_object_battery_charge. */
    public void reportPower(long oid, boolean ignition, int battery) {
        List<Push> pushes;
        synchronized (st) {
            st.reportPower(oid, ignition, battery);
            pushes = st.drain();
        }
        deliver(pushes);
    }

    /** Runs one command as the user with this id, as another client of that user would; gives its data. */
    public JSONObject ask(long uid, String method, JSONObject params) throws Exception {
        List<Push> pushes;
        JSONObject data;
        synchronized (st) {
            data = st.call(uid, method, params);
            pushes = st.drain();
        }
        deliver(pushes);
        return data;
    }

    private void deliver(List<Push> pushes) {
        if (pushes.isEmpty()) return;
        for (WebSocket conn : ws.getConnections()) {
            Long uid = conn.getAttachment();
            if (uid == null || !conn.isOpen()) continue;
            for (Push p : pushes) if (p.to().contains(uid)) conn.send(p.frame());
        }
    }

    // ------------------------------------------------------------------ WebSocket

    private final class Ws extends WebSocketServer {
        final CountDownLatch ready = new CountDownLatch(1);
        volatile Exception failure;

        Ws(InetSocketAddress address) { super(address); }

        @Override public void onStart() { ready.countDown(); }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Long uid = conn.getAttachment();
            if (uid == null) return;
            conn.setAttachment(null);
            List<Push> pushes;
            synchronized (st) {
                st.disconnected(uid);
                pushes = st.drain();
            }
            deliver(pushes);
        }

        @Override public void onError(WebSocket conn, Exception ex) {
            if (conn == null) { // the server itself failed, e.g. the port is taken
                failure = ex;
                ready.countDown();
            } else ex.printStackTrace();
        }

        @Override public void onMessage(WebSocket conn, String text) {
            JSONObject req;
            try {
                req = new JSONObject(text);
            } catch (JSONException e) {
                return; // not a request frame
            }
            String method = req.optString("method");
            String answer;
            List<Push> pushes;
            synchronized (st) {
                Long uid = conn.getAttachment();
                JSONObject data;
                try {
                    if ("login".equals(method)) {
                        data = st.login(req.optJSONObject("params"));
                        long newUid = data.optLong("userId");
                        conn.setAttachment(newUid);
                        if (uid != null) st.disconnected(uid);
                        st.connected(newUid);
                    } else if (uid == null) throw new Fail(BackendState.NOT_LOGGED_IN);
                    else data = st.call(uid, method, req.optJSONObject("params"));
                    JSONObject ok = BackendState.j("result", 0);
                    for (String k : keys(data)) BackendState.put(ok, k, data.opt(k));
                    data = ok;
                } catch (Fail f) {
                    data = BackendState.j("result", 1, "error", f.code);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = BackendState.j("result", 1, "error", BackendState.INTERNAL);
                }
                answer = BackendState.j("id", req.optLong("id"), "data", data).toString();
                pushes = st.drain();
            }
            conn.send(answer);
            deliver(pushes);
        }
    }

    private static List<String> keys(JSONObject o) {
        List<String> r = new ArrayList<>();
        o.keys().forEachRemaining(r::add);
        return r;
    }

    // ------------------------------------------------------------------ HTTP

    private void serveHttp(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/api/") && method.equals("POST")) {
                JSONObject res;
                List<Push> pushes = List.of();
                try {
                    JSONObject in = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                    synchronized (st) {
                        try {
                            res = st.api(path.substring(5), in);
                        } finally {
                            pushes = st.drain();
                        }
                    }
                } catch (JSONException e) {
                    res = BackendState.j("result", 1, "code", BackendState.BAD_PARAMS);
                } catch (Fail f) {
                    res = BackendState.j("result", 1, "code", f.code);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    res = BackendState.j("result", 1, "code", BackendState.INTERNAL);
                }
                reply(ex, 200, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
                deliver(pushes);
            } else if (path.equals("/photo/upload") && method.equals("POST")) {
                byte[] photo = multipartPart(body, ex.getRequestHeaders().getFirst("Content-Type"), "photo");
                String url = null;
                if (photo != null) synchronized (st) { url = st.setPhoto(query(ex, "sessionId"), photo); }
                JSONObject res = url != null ? BackendState.j("result", 0, "photoUrl", url)
                        : BackendState.j("result", 1, "code", photo == null ? BackendState.BAD_PARAMS : BackendState.NOT_LOGGED_IN);
                reply(ex, url != null ? 200 : photo == null ? 400 : 403, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") || method.equals("HEAD")) {
                BackendState.FileData f;
                synchronized (st) { f = st.file(path); }
                if (f == null) reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, f.type(), method.equals("HEAD") ? null : f.bytes());
            } else reply(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes == null ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (bytes != null && bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(name)) return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The bytes of one named part of a multipart/form-data body, or null. */
    static byte[] multipartPart(byte[] body, String contentType, String field) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int headEnd = indexOf(body, sep, pos);
            if (headEnd < 0) return null;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) return null;
            String head = new String(body, pos, headEnd - pos, StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"" + field + "\"")) return Arrays.copyOfRange(body, headEnd + 4, next);
            pos = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) if (hay[i + k] != needle[k]) continue outer;
            return i;
        }
        return -1;
    }
}
