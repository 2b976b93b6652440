/*
 * Stand-in for the realtime database server, which is not part of this project and can't be had
 * here. It speaks what ZotDB sends over a WebSocket on localhost and keeps one JSON tree per dbid
 * in memory. Start: DatabaseServer <port>
 */
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseServer extends WebSocketServer {
    // each database holds its tree under the key "root", so the root is set like any child
    private final Map<String, JSONObject> databases = new HashMap<>();
    private final Map<WebSocket, List<JSONObject>> listeners = new HashMap<>();

    public DatabaseServer(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new DatabaseServer(Integer.parseInt(args[0])).start();
    }

    @Override
    public void onStart() {
        System.out.println("stand-in database server on ws://localhost:" + getPort() + "/<dbid>");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        listeners.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        e.printStackTrace();
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        if (text.equals("ssdd")) {
            conn.send("ssdd-keep-alive");
            return;
        }
        JSONObject request = new JSONObject(text);
        String dbid = request.getString("dbid");
        switch (request.getString("id")) {
            case "sv":
                set(database(dbid), path(request), request.opt("message"));
                changed(dbid);
                break;
            case "rm":
                set(database(dbid), path(request), null);
                changed(dbid);
                break;
            case "nsv":
                listeners.computeIfAbsent(conn, k -> new ArrayList<>()).add(request);
                answer(conn, request);
                break;
            case "single":
                answer(conn, request);
                break;
            default:
                System.err.println("unknown request: " + text);
        }
    }

    private JSONObject database(String dbid) {
        return databases.computeIfAbsent(dbid, k -> new JSONObject());
    }

    private static List<String> path(JSONObject request) {
        List<String> path = new ArrayList<>();
        path.add("root");
        for (String segment : request.optString("path").split("/")) {
            if (!segment.isEmpty()) {
                path.add(segment);
            }
        }
        return path;
    }

    /** A null value removes what is at the path. */
    private static void set(JSONObject node, List<String> path, Object value) {
        for (String segment : path.subList(0, path.size() - 1)) {
            Object next = node.opt(segment);
            if (!(next instanceof JSONObject)) {
                if (value == null) {
                    return;
                }
                next = new JSONObject();
                node.put(segment, next);
            }
            node = (JSONObject) next;
        }
        node.put(path.get(path.size() - 1), value);
    }

    private void answer(WebSocket conn, JSONObject request) {
        Object node = database(request.getString("dbid"));
        for (String segment : path(request)) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(segment) : null;
        }
        JSONObject reply = new JSONObject();
        reply.put("reqid", request.getString("reqid"));
        reply.put("message", node == null ? "" : node);
        conn.send(reply.toString());
    }

    private void changed(String dbid) {
        for (Map.Entry<WebSocket, List<JSONObject>> entry : listeners.entrySet()) {
            for (JSONObject request : entry.getValue()) {
                if (request.getString("dbid").equals(dbid) && entry.getKey().isOpen()) {
                    answer(entry.getKey(), request);
                }
            }
        }
    }
}
