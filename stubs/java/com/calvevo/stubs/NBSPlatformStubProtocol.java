/*
 * Part of the task-platform stand-in (see NBSPlatformStub): the protocol server controllers connect to.
 * Frame, big-endian: short version (1), int msgType, int bodyLength, then the UTF-8 body
 * (the controller decodes it with the length field at offset 6, 4 bytes). Types as NBSProtocolType:
 * 0 PROVIDER_INIT, 1 HEARTBEAT, 2 DEVICE_ONLINE, 3 DEVICE_OFFLINE, 4 DEVICE_STATUS, 5 BROADCAST_TASK,
 * 6 KILL_YOURSELF, 7 TIME_CALIBRATION. It sends 5 and 6 on the operator's word and prints what it reads.
 */
package com.calvevo.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class NBSPlatformStubProtocol {
    static final String[] TYPES = {"PROVIDER_INIT", "HEARTBEAT", "DEVICE_ONLINE", "DEVICE_OFFLINE", "DEVICE_STATUS",
            "BROADCAST_TASK", "KILL_YOURSELF", "TIME_CALIBRATION"};
    private final NBSPlatformStub stub;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    NBSPlatformStubProtocol(NBSPlatformStub stub, ServerSocket server) {
        this.stub = stub;
        this.server = server;
    }

    static String typeName(int t) {
        return t >= 0 && t < TYPES.length ? TYPES[t] : "UNKNOWN";
    }

    static byte[] frame(int type, String body) {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        java.nio.ByteBuffer f = java.nio.ByteBuffer.allocate(10 + b.length);   // big-endian by default
        f.putShort((short) 1).putInt(type).putInt(b.length).put(b);
        return f.array();
    }

    void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    stub.print("protocol controller connected from " + s.getRemoteSocketAddress() + " (" + clients.size() + " connected)");
                    Thread r = new Thread(() -> read(s), "platform-protocol-client");
                    r.setDaemon(true);
                    r.start();
                } catch (IOException e) {
                    if (!server.isClosed()) stub.print("protocol accept error: " + e);
                }
            }
        }, "platform-protocol-accept");
        t.setDaemon(true);
        t.start();
    }

    private void read(Socket s) {
        String who = String.valueOf(s.getRemoteSocketAddress());
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                short version = in.readShort();
                int type = in.readInt();
                int len = in.readInt();
                if (len < 0 || len > 16 * 1024 * 1024) {
                    stub.print("protocol " + who + " bad frame: version=" + version + " type=" + type + " length=" + len + "; closing");
                    break;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                stub.print("protocol " + who + " -> type=" + type + "(" + typeName(type) + ")"
                        + (version == 1 ? "" : " version=" + version) + " body=" + new String(body, StandardCharsets.UTF_8));
            }
        } catch (EOFException e) {
            // the controller went away
        } catch (IOException e) {
            if (!server.isClosed()) stub.print("protocol " + who + " read error: " + e);
        } finally {
            clients.remove(s);
            try { s.close(); } catch (IOException ignored) { }
            stub.print("protocol controller " + who + " disconnected (" + clients.size() + " connected)");
        }
    }

    /** Sends one frame to every connected controller; returns how many got it. */
    int sendAll(int type, String body) {
        byte[] f = frame(type, body);
        int n = 0;
        for (Socket s : clients) {
            try {
                synchronized (s) {
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.write(f);
                    out.flush();
                }
                n++;
            } catch (IOException e) {
                stub.print("protocol " + s.getRemoteSocketAddress() + " send error: " + e);
            }
        }
        return n;
    }

    void close() {
        try { server.close(); } catch (IOException ignored) { }
        for (Socket s : clients) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }
}
