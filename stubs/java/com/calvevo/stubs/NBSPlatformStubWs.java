/*
 * Part of the task-platform stand-in (see NBSPlatformStub): the websocket server a controller's phone
 * connects to at ws://127.0.0.1:<wsPort>/<deviceID> after a heartbeat answered command 1. Binary
 * messages are JPEG frames (the newest is kept at <folder>/ws/<id>.jpg), text messages are printed whole.
 */
package com.calvevo.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class NBSPlatformStubWs extends WebSocketServer {
    private final NBSPlatformStub stub;
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final Map<String, Integer> frames = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    private NBSPlatformStubWs(NBSPlatformStub stub) {
        super(new InetSocketAddress("127.0.0.1", stub.wsPort));
        this.stub = stub;
    }

    /** Starts the server and waits until it listens; throws if it cannot bind. */
    static NBSPlatformStubWs open(NBSPlatformStub stub) throws IOException {
        try (java.net.ServerSocket probe = new java.net.ServerSocket()) {   // a taken port, said plainly
            probe.setReuseAddress(true);
            probe.bind(new InetSocketAddress("127.0.0.1", stub.wsPort));
        } catch (IOException e) {
            throw new IOException("websocket port " + stub.wsPort + " on 127.0.0.1: " + e.getMessage(), e);
        }
        NBSPlatformStubWs ws = new NBSPlatformStubWs(stub);
        ws.setReuseAddr(true);
        ws.setDaemon(true);
        ws.start();
        try {
            if (!ws.started.await(10, TimeUnit.SECONDS)) throw new IOException("websocket server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (ws.startError != null) {
            ws.shutdown();
            throw new IOException("websocket port " + stub.wsPort + " on 127.0.0.1: " + ws.startError.getMessage(), ws.startError);
        }
        return ws;
    }

    WebSocket socket(String id) {
        return id == null ? null : sockets.get(id);
    }

    void shutdown() {
        try {
            stop(1000);
        } catch (Exception ignored) {
            // stopping anyway
        }
    }

    private static String id(WebSocket conn) {
        Object a = conn.getAttachment();
        return a == null ? "?" : a.toString();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String id = handshake.getResourceDescriptor();
        if (id.contains("?")) id = id.substring(0, id.indexOf('?'));
        id = id.replaceAll("^/+|/+$", "");
        if (id.isEmpty()) id = "anonymous";
        conn.setAttachment(id);
        WebSocket old = sockets.put(id, conn);
        frames.put(id, 0);
        NBSPlatformStub.Phone ph = stub.find(id);
        stub.print("ws " + id + " open from " + conn.getRemoteSocketAddress()
                + (ph == null ? " (no phone has this deviceID)" : " (phone udid=" + ph.udid + " serial=" + ph.serial + ")")
                + (old != null && old != conn ? ", replacing the previous socket" : ""));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String id = id(conn);
        sockets.remove(id, conn);
        stub.print("ws " + id + " closed by " + (remote ? "the client" : "the platform") + " code=" + code
                + (reason == null || reason.isEmpty() ? "" : " reason=" + reason) + " after " + frames.get(id) + " frame(s)");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        stub.print("ws " + id(conn) + " text: " + message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        String id = id(conn);
        byte[] b = new byte[message.remaining()];
        message.get(b);
        boolean jpeg = b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8;
        int n = jpeg ? frames.merge(id, 1, Integer::sum) : 0;
        String ext = jpeg ? ".jpg" : ".bin";   // anything else is a file the controller sends (the logcat download)
        File dir = new File(stub.folder, "ws");
        File f = new File(dir, NBSPlatformStub.safe(id) + ext);
        try {
            dir.mkdirs();
            File tmp = new File(dir, NBSPlatformStub.safe(id) + ext + ".part");
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(b);
            }
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            stub.print("ws " + id + " cannot store frame: " + e);
        }
        if (!jpeg) {
            stub.print("ws " + id + " binary message (not a JPEG): " + b.length + " bytes -> " + f.getPath());
        } else if (n == 1 || n % 50 == 0) {
            stub.print("ws " + id + " frame " + n + ": " + b.length + " bytes -> " + f.getPath());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            if (started.getCount() > 0) {
                startError = ex;
                started.countDown();
                return;
            }
            stub.print("ws server error: " + ex);
        } else {
            stub.print("ws " + id(conn) + " error: " + ex);
        }
    }
}
