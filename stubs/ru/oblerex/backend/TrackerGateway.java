// Stands in for the tracking service's gateway for phone trackers (a test and development stand-in):
// the app's ConnectionService connects here over TCP and speaks JSON lines, one answer line per line.
//   {"cmd":"login","imei","password",...} -> {"cmd":"login","result":0,"uniqueId","oid"} | {"cmd":"login","result":1,"error":"auth"}
//   {"cmd":"fix","lat","lon","speed"(km/h),"acc"(m),"ts"} -> {"cmd":"ack","result":0}: the object moves (new_object_position)
//   {"cmd":"ping"} / {"cmd":"logout"} -> {"cmd":"ack","result":0}; anything before a login -> {"result":1,"error":"auth"}
// The password is the one the backend issued (register_software_tracker / make_new_object_password).
// A signed-in tracker is online; it goes offline when its connection ends.
package ru.oblerex.backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackerGateway {
    private final BackendServer server;
    private final BackendState st;
    private final ServerSocket socket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /** Every fix accepted, in order: {oid, lat, lon, speed, accuracy}; for tests. */
    public final List<double[]> fixes = new CopyOnWriteArrayList<>();

    TrackerGateway(BackendServer server, BackendState st, int port) throws IOException {
        this.server = server;
        this.st = st;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::accept, "tracker-gateway");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return socket.getLocalPort(); }

    public void stop() {
        try { socket.close(); } catch (IOException ignored) {}
        for (Socket c : clients) try { c.close(); } catch (IOException ignored) {}
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                clients.add(c);
                Thread t = new Thread(() -> serve(c), "tracker-gateway-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void serve(Socket c) {
        Long oid = null;
        try (c; BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject req, res;
                try {
                    req = new JSONObject(line);
                } catch (JSONException e) {
                    res = BackendState.j("result", 1, "error", "bad_request");
                    out.write(res + "\n");
                    out.flush();
                    continue;
                }
                String cmd = req.optString("cmd");
                if (cmd.equals("login")) {
                    Long found;
                    synchronized (st) { found = st.trackerLogin(req.optString("imei", null), req.optString("password", null)); }
                    if (found == null) res = BackendState.j("cmd", "login", "result", 1, "error", "auth");
                    else {
                        oid = found;
                        server.reportOnline(oid, true);
                        res = BackendState.j("cmd", "login", "result", 0, "uniqueId", req.optString("imei"), "oid", oid);
                    }
                } else if (oid == null) {
                    res = BackendState.j("cmd", cmd, "result", 1, "error", "auth");
                } else {
                    if (cmd.equals("fix")) {
                        double lat = req.optDouble("lat"), lon = req.optDouble("lon"), speed = req.optDouble("speed", 0);
                        int acc = req.optInt("acc", 0);
                        server.reportPosition(oid, lat, lon, speed, acc);
                        fixes.add(new double[] {oid, lat, lon, speed, acc});
                    }
                    res = BackendState.j("cmd", "ack", "result", 0);
                }
                out.write(res + "\n");
                out.flush();
                if (cmd.equals("logout") && oid != null) break;
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            clients.remove(c);
            if (oid != null) server.reportOnline(oid, false);
        }
    }
}
