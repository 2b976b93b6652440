package dev.ssdd.rtdb;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The WebSocket connection of one ZotDB. Every text frame goes to onText; what is sent while the
 * connection is not open waits and goes out, in order, once it opens.
 */
public abstract class PrivClient extends WebSocketClient {
    private final Object lock = new Object();
    private final List<String> pending = new ArrayList<>();
    private boolean open = false;
    private boolean reconnecting = false;

    public PrivClient(URI uri) {
        super(uri);
    }

    public abstract void onText(Object msg);

    public void onOpen() {
    }

    /**
     * A connection that closes or fails to open is opened again after a second.
     */
    public void enableAutomaticReconnection() {
        reconnecting = true;
    }

    @Override
    public void send(String text) {
        synchronized (lock) {
            if (open) {
                try {
                    super.send(text);
                    return;
                } catch (WebsocketNotConnectedException ignored) {
                    // closed meanwhile: kept for the next connection
                }
            }
            pending.add(text);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        synchronized (lock) {
            for (String text : pending) {
                super.send(text);
            }
            pending.clear();
            open = true;
        }
        onOpen();
    }

    @Override
    public void onMessage(String message) {
        onText(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        synchronized (lock) {
            open = false;
        }
        if (reconnecting) {
            // reconnect() may not run on the connection's own thread
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    reconnect();
                } catch (InterruptedException ignored) {
                }
            }).start();
        }
    }

    @Override
    public void onError(Exception e) {
    }
}
