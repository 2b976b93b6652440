/*
 * Runs ZotDB against DatabaseServer on a free port, with a new server and a new connection for
 * each test. readOnce builds a path on the shared db and blocks for up to ten seconds on one
 * single-value reply. The tests cover writing, removing, value listeners, push, reference paths,
 * reconnecting after a server restart, an empty URL and an invalid child key.
 */
package dev.ssdd.rtdb;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import server.DatabaseServer;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each job of ZotDB against the stand-in server, started on a free port. */
class ZotDBTest {
    private int port;
    private DatabaseServer server;
    private ZotDB db;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed before the server binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new DatabaseServer(port);
        server.start();
        db = ZotDB.init("ws://localhost:" + port + "/test");
    }

    @AfterEach
    void stop() throws InterruptedException {
        // Only the server is stopped; the next test makes a fresh server and a fresh ZotDB.
        server.stop(1000);
    }

    /**
     * The child calls build up the path on db itself, because their return values are ignored, and
     * the listener then reads that path. With no segments it reads the root.
     */
    private Object readOnce(String... path) throws Exception {
        for (String child : path) {
            db.child(child);
        }
        CompletableFuture<Object> value = new CompletableFuture<>();
        db.addSingleValueEventListener(new SingleValueEventListener() {
            @Override
            public void onDataChange(Object v) {
                value.complete(v);
            }
        });
        return value.get(10, TimeUnit.SECONDS);
    }

    @Test
    void writeReadsBackOnce() throws Exception {
        // Counts threads named "Timer-" before and after, so that three reads add at most one
        // keep-alive timer, not one for each message.
        long timers = timerThreads();
        db.child("users").child("u1").setValue("Ann");
        assertEquals("Ann", readOnce("users", "u1"));
        readOnce();
        readOnce();
        assertTrue(timerThreads() - timers <= 1, "one keep-alive timer, not one a message");
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    void removedValueReadsBackNull() throws Exception {
        db.child("a").setValue(1);
        db.child("a").removeValue();
        assertNull(readOnce("a"));
    }

    @Test
    void valueListenerGetsChildrenAndEachChange() throws Exception {
        db.child("users").child("u1").setValue("Ann");
        BlockingQueue<DataSnapshots> replies = new LinkedBlockingQueue<>();
        db.child("users").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshots snapshots) {
                replies.add(snapshots);
            }
        });
        // The first reply comes when the listener is added and carries the children that exist at
        // that moment.
        assertEquals("{u1=Ann}", children(replies.poll(10, TimeUnit.SECONDS)).toString());
        db.child("users").child("u2").setValue("Bob");
        // The write of u2 triggers a second reply, because the server answers every registered
        // listener of the database on each change.
        Map<String, Object> children = children(replies.poll(10, TimeUnit.SECONDS));
        assertEquals(2, children.size());
        assertEquals("Bob", children.get("u2"));
    }

    private static Map<String, Object> children(DataSnapshots snapshots) {
        Map<String, Object> children = new HashMap<>();
        for (Snapshot snapshot : snapshots.getValue()) {
            children.put(snapshot.getParentkey(), snapshot.getValue());
        }
        return children;
    }

    @Test
    void pushWritesUnderNewKey() throws Exception {
        db.child("chat").push().setValue("hi");
        // One push goes under chat and one at the root, so the root ends up with exactly two keys:
        // chat and the new key.
        db.push().setValue("top");
        JSONObject root = (JSONObject) readOnce();
        assertEquals(2, root.length());
        JSONObject chat = root.getJSONObject("chat");
        assertEquals(1, chat.length());
        String key = chat.keys().next();
        assertEquals(20, key.length());
        assertEquals("hi", chat.get(key));
    }

    @Test
    void childGoesUnderReference() throws Exception {
        // Later child chains start under "users/" until reference("") resets it, so that
        // readOnce("users") starts from the root again.
        db.reference("users/");
        db.child("u1").child("name").setValue("Ann");
        db.reference("");
        assertEquals("{\"u1\":{\"name\":\"Ann\"}}", readOnce("users").toString());
    }

    @Test
    void writeWhileServerIsDownArrivesAfterReconnect() throws Exception {
        // The first read makes sure the connection is open. The write then happens while no server
        // is listening, and it must still arrive at the new server on the same port.
        readOnce();
        server.stop(1000);
        Thread.sleep(300);
        db.child("a").setValue("later");
        server = new DatabaseServer(port);
        server.start();
        assertEquals("later", readOnce("a"));
    }

    @Test
    void emptyUrlThrows() {
        assertThrows(RuntimeException.class, () -> ZotDB.init(""));
    }

    @Test
    void invalidChildIsIgnoredAndChainGoesOn() throws Exception {
        // "a.b" is not accepted as a key. It is skipped and the chain goes on, so "c" lands at the
        // root.
        db.child("a.b").child("c").setValue("v");
        assertEquals("{\"c\":\"v\"}", readOnce().toString());
    }
}
