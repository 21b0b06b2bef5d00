/*
 * Stand-in for the task platform: the server that commands many controllers (login, heartbeat,
 * task request, device update, result upload), the data server the controller's config points at
 * (dataServer.ip/port: /uploadfile, /manual_test_done, /sdk/connect), the websocket server that a
 * controller's phone streams its screen to, and the protocol server that pushes BROADCAST_TASK and
 * KILL_YOURSELF frames. It is not the real platform: it answers from its own state, which the
 * operator sets on the console (standard input, or command(line) in-process), and prints every
 * request it gets, prefixed "[platform] ". It listens on 127.0.0.1 only.
 *
 * java com.calvevo.stubs.NBSPlatformStub [httpPort=8090] [wsPort=8091] [protocolPort=8092] [folder=run/platform]
 */
package com.calvevo.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class NBSPlatformStub {
    static final String LOGIN = "/apptasksvr/official/login";
    static final String HEARTBEAT = "/apptasksvr/official/heartbeat";
    static final String TASK_REQUEST = "/apptasksvr/official/taskrequest";
    static final String DEVICE_UPDATE = "/apptasksvr/official/deviceupdate";
    static final String RESULT_UPLOAD = "/appdatasvr/official/upload";
    /** heartBeatInterval is in seconds (NBSDeviceNodeManager: * 1000); the node manager ticks every 3 s. */
    static final int HEARTBEAT_INTERVAL_S = 2;
    /** taskRequestInterval counts node-manager ticks (3 s each), not seconds. */
    static final int TASK_REQUEST_INTERVAL_TICKS = 2;

    /** One phone as the platform knows it: issued at login, keyed by udid. */
    static class Phone {
        volatile String deviceID, udid, memberID = "", appVersion = "", serial = "", sessionKey;
        volatile int heartbeats;
        volatile String wsQuery = "";
        volatile JsonObject deviceInfo;
        final Queue<Integer> commands = new ConcurrentLinkedQueue<>();
        final Queue<JsonObject> tasks = new ConcurrentLinkedQueue<>();
    }

    public final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
    final int httpPort, wsPort, protocolPort;
    final File folder;
    final List<Phone> phones = new CopyOnWriteArrayList<>();
    final Map<String, File> files = new ConcurrentHashMap<>();   // "ID|apk" -> file
    final AtomicInteger nextDeviceId = new AtomicInteger(1001), nextTask = new AtomicInteger(1);
    volatile int loginCode = 0;
    final java.util.concurrent.CountDownLatch stopped = new java.util.concurrent.CountDownLatch(1);
    private final ThreadLocal<StringBuilder> capture = new ThreadLocal<>();
    private HttpServer http;
    private ExecutorService httpPool;
    NBSPlatformStubWs ws;
    NBSPlatformStubProtocol protocol;

    NBSPlatformStub(int httpPort, int wsPort, int protocolPort, File folder) {
        this.httpPort = httpPort;
        this.wsPort = wsPort;
        this.protocolPort = protocolPort;
        this.folder = folder.getAbsoluteFile();
    }

    public static NBSPlatformStub start(int httpPort, int wsPort, int protocolPort, File folder) throws IOException {
        NBSPlatformStub s = new NBSPlatformStub(httpPort, wsPort, protocolPort, folder);
        try {
            s.open();
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    private void open() throws IOException {
        quietWebSocketLogging();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create folder " + folder);
        print("folder " + folder.getPath());
        protocol = new NBSPlatformStubProtocol(this, bind("protocol", protocolPort));
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        } catch (IOException e) {
            throw new IOException("http port " + httpPort + " on 127.0.0.1: " + e.getMessage(), e);
        }
        httpPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpPool);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Throwable e) {
                print("error on " + ex.getRequestURI() + ": " + e);
                try { answer(ex, 500, "{\"resultCode\":500}"); } catch (Throwable ignored) { }
            } finally {
                ex.close();
            }
        });
        http.start();
        print("http on http://127.0.0.1:" + httpPort + " (login " + url(LOGIN) + ")");
        ws = NBSPlatformStubWs.open(this);
        print("websocket on ws://127.0.0.1:" + wsPort + "/<deviceID>");
        protocol.start();
        print("protocol on 127.0.0.1:" + protocolPort);
    }

    private java.net.ServerSocket bind(String what, int port) throws IOException {
        java.net.ServerSocket ss = new java.net.ServerSocket();
        try {
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress("127.0.0.1", port));
            return ss;
        } catch (IOException e) {
            ss.close();
            throw new IOException(what + " port " + port + " on 127.0.0.1: " + e.getMessage(), e);
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (httpPool != null) httpPool.shutdownNow();
        if (ws != null) ws.shutdown();
        if (protocol != null) protocol.close();
        print("stopped");
        stopped.countDown();
    }

    void print(String msg) {
        String line = "[platform] " + msg;
        printed.add(line);
        System.out.println(line);
        StringBuilder b = capture.get();
        if (b != null) b.append(line).append('\n');
    }

    String url(String path) {
        return "http://127.0.0.1:" + httpPort + path;
    }

    /* ------------------------------------------------------------------ console */

    static final String HELP = "commands:\n"
            + "  phones                      list the phones that logged in (deviceID, udid, serial, ...)\n"
            + "  login <code>                resultCode answered to logins from now on (0 = accept)\n"
            + "  ws <phone> [query]          next heartbeat: command 1, param.webSocketUrl ws://127.0.0.1:<wsPort>/<deviceID>[?query]\n"
            + "                              (e.g. `ws 1001 pattern=WATCH`: the controller watches instead of controlling)\n"
            + "  info <phone>                next heartbeat: command 4 (send device info)\n"
            + "  task <phone> <json>         queue one task item for the phone's next task request (missing keys get defaults)\n"
            + "  file <ID> <apk|py> <path>   serve <path> at GET /uploadfile?id=ID&filetype=apk|py (no args: list)\n"
            + "  send <id> <text>            send raw text on the websocket of a phone (deviceID/serial/udid or the ws path id)\n"
            + "  close <id>                  close that websocket\n"
            + "  broadcast <json>            BROADCAST_TASK (5) frame with that body to all protocol clients\n"
            + "  kill                        KILL_YOURSELF (6) frame with body {} to all protocol clients\n"
            + "  help                        this list\n"
            + "  quit                        stop the stand-in\n"
            + "  <phone> = deviceID, udid or serial number (as in `phones`)";

    /** Runs one console line; returns what it printed. */
    public String command(String line) {
        StringBuilder b = new StringBuilder();
        capture.set(b);
        try {
            exec(line == null ? "" : line.trim());
        } catch (Exception e) {
            print("error: " + e);
        } finally {
            capture.remove();
        }
        return b.toString();
    }

    private void exec(String line) throws IOException {
        if (line.isEmpty()) return;
        String[] p = line.split("\\s+", 3);
        String cmd = p[0], a1 = p.length > 1 ? p[1] : null, a2 = p.length > 2 ? p[2] : null;
        String rest = line.substring(cmd.length()).trim();
        switch (cmd) {
            case "help":
                for (String l : HELP.split("\n")) print(l);
                return;
            case "phones":
                if (phones.isEmpty()) print("no phones yet");
                for (Phone ph : phones) {
                    print("phone deviceID=" + ph.deviceID + " udid=" + ph.udid + " serial=" + ph.serial
                            + " memberID=" + ph.memberID + " appVersion=" + ph.appVersion + " heartbeats=" + ph.heartbeats
                            + " pendingCommands=" + ph.commands + " queuedTasks=" + ph.tasks.size()
                            + " websocket=" + (ws.socket(ph.deviceID) != null ? "open" : "none")
                            + " deviceInfo=" + (ph.deviceInfo != null ? "yes" : "no"));
                }
                return;
            case "login":
                try {
                    loginCode = Integer.parseInt(a1);
                    print("logins now answer resultCode " + loginCode + (loginCode == 0 ? " (accepted)" : " (refused)"));
                } catch (Exception e) {
                    print("usage: login <code>   (now " + loginCode + ")");
                }
                return;
            case "ws":
            case "info": {
                Phone ph = a1 == null ? null : find(a1);
                if (ph == null) { print("unknown phone " + a1 + " (see `phones`)"); return; }
                int c = cmd.equals("ws") ? 1 : 4;
                if (c == 1) ph.wsQuery = a2 == null ? "" : "?" + a2.replaceFirst("^\\?", "");
                ph.commands.add(c);
                print("next heartbeat of " + ph.deviceID + " answers command " + c
                        + (c == 1 ? " webSocketUrl " + wsUrl(ph) : ""));
                return;
            }
            case "task": {
                Phone ph = a1 == null ? null : find(a1);
                if (ph == null) { print("unknown phone " + a1 + " (see `phones`)"); return; }
                JsonObject item;
                try {
                    item = JsonParser.parseString(a2 == null ? "" : a2).getAsJsonObject();
                } catch (Exception e) {
                    print("usage: task <phone> <json object of one task item>: " + e.getMessage());
                    return;
                }
                item = withDefaults(item);
                ph.tasks.add(item);
                print("queued for " + ph.deviceID + " (" + ph.tasks.size() + " queued): " + item);
                return;
            }
            case "file": {
                if (a1 == null) {
                    if (files.isEmpty()) print("no files");
                    for (Map.Entry<String, File> e : files.entrySet()) print("file " + e.getKey() + " " + e.getValue());
                    return;
                }
                String[] q = line.split("\\s+", 4);
                if (q.length < 4 || !(q[2].equals("apk") || q[2].equals("py"))) { print("usage: file <ID> <apk|py> <path>"); return; }
                File f = new File(q[3]).getAbsoluteFile();
                files.put(q[1] + "|" + q[2], f);
                print("serving " + f + (f.isFile() ? " (" + f.length() + " bytes)" : " (does not exist yet)")
                        + " at " + url("/uploadfile?id=" + q[1] + "&filetype=" + q[2]));
                return;
            }
            case "send":
            case "close": {
                if (a1 == null || (cmd.equals("send") && a2 == null)) { print("usage: " + cmd + " <id>" + (cmd.equals("send") ? " <text>" : "")); return; }
                Phone ph = find(a1);
                String id = ws.socket(a1) != null || ph == null ? a1 : ph.deviceID;
                org.java_websocket.WebSocket s = ws.socket(id);
                if (s == null || !s.isOpen()) { print("no open websocket for " + a1); return; }
                if (cmd.equals("send")) {
                    s.send(a2);
                    print("ws " + id + " <- " + a2);
                } else {
                    print("ws " + id + " closing");
                    s.close();
                }
                return;
            }
            case "broadcast":
                if (rest.isEmpty()) { print("usage: broadcast <json>"); return; }
                try {
                    JsonParser.parseString(rest);
                } catch (Exception e) {
                    print("warning: body is not valid JSON, sent as typed");
                }
                print("BROADCAST_TASK sent to " + protocol.sendAll(5, rest) + " controller(s): " + rest);
                return;
            case "kill":
                print("KILL_YOURSELF sent to " + protocol.sendAll(6, "{}") + " controller(s)");
                return;
            case "quit":
            case "exit":
                stop();
                return;
            default:
                print("unknown command: " + cmd + " (try help)");
        }
    }

    Phone find(String id) {
        for (Phone p : phones) if (id.equals(p.deviceID)) return p;
        for (Phone p : phones) if (id.equals(p.udid) || id.equals(p.serial)) return p;
        for (Phone p : phones) if (id.equals(p.sessionKey)) return p;
        return null;
    }

    String wsUrl(Phone ph) {
        return "ws://127.0.0.1:" + wsPort + "/" + ph.deviceID + ph.wsQuery;
    }

    /** Fills the keys NBSAutomatedTestCommandParser.parseTaskInfo reads and the item lacks. */
    JsonObject withDefaults(JsonObject item) {
        int n = nextTask.getAndIncrement();
        long now = System.currentTimeMillis();
        String tpID = item.has("tpID") ? item.get("tpID").getAsString() : "tp" + n;
        JsonObject d = JsonParser.parseString("{\"taskType\":1,\"timeout\":600,"
                + "\"param\":{\"scriptInfo\":{\"script\":\"\",\"scriptSize\":0,\"md5\":\"\"},"
                + "\"appInfo\":{\"appID\":0,\"plistUrl\":\"\",\"bundleId\":\"\",\"appMd5\":\"\",\"appTitle\":\"\","
                + "\"appVersionName\":\"\",\"launchBundleId\":\"\"}},"
                + "\"scontext\":{\"hdModelID\":0,\"brandID\":0,\"cityID\":0,\"osID\":0,\"ispID\":0,\"connectID\":0}}").getAsJsonObject();
        d.addProperty("tpID", tpID);
        d.addProperty("taskID", n);
        d.addProperty("startTime", now);
        d.addProperty("endTime", now + 3600000L);
        d.addProperty("serverTime", now);
        d.getAsJsonObject("param").getAsJsonObject("appInfo").addProperty("appUrl", url("/uploadfile?id=" + tpID + "&filetype=apk"));
        return merge(item.deepCopy(), d);
    }

    static JsonObject merge(JsonObject into, JsonObject defaults) {
        for (Map.Entry<String, JsonElement> e : defaults.entrySet()) {
            JsonElement have = into.get(e.getKey());
            if (have == null) into.add(e.getKey(), e.getValue());
            else if (have.isJsonObject() && e.getValue().isJsonObject()) merge(have.getAsJsonObject(), e.getValue().getAsJsonObject());
        }
        return into;
    }

    /* ------------------------------------------------------------------ HTTP */

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        String target = path + (rawQuery == null ? "" : "?" + rawQuery);
        Map<String, String> query = parseQuery(rawQuery);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");

        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            handleMultipart(ex, method, target, path, query, type, body);
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JsonObject data = null;
        try {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            data = o.has("data") && o.get("data").isJsonObject() ? o.getAsJsonObject("data") : o;
        } catch (Exception ignored) {
            // not JSON: printed as it is
        }
        String line = method + " " + target + (text.isEmpty() ? "" : " " + text);

        if (method.equals("GET") && path.equals("/uploadfile")) {
            serveFile(ex, line, query);
            return;
        }
        JsonObject out;
        String note = "";
        if (path.equals(LOGIN)) {
            out = login(data);
        } else if (path.equals(HEARTBEAT)) {
            Phone ph = phoneOf(data, "deviceID");
            out = heartbeat(ph);
            if (ph == null) note = " (unknown phone)";
        } else if (path.equals(TASK_REQUEST)) {
            Phone ph = phoneOf(data, null);
            JsonArray list = new JsonArray();
            for (JsonObject t; ph != null && (t = ph.tasks.poll()) != null; ) list.add(t);
            out = ok();
            out.add("data", list);
            if (ph == null) note = " (unknown phone)";
        } else if (path.equals(DEVICE_UPDATE)) {
            Phone ph = phoneOf(data, null);
            out = ok();
            if (ph == null) note = " (unknown phone)";
            else storeDeviceInfo(ph, data);
        } else {
            out = ok();
        }
        print(line + note + " -> " + out);
        answer(ex, 200, out.toString());
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", 0);
        return o;
    }

    private JsonObject login(JsonObject data) {
        int code = loginCode;
        if (code != 0) {
            JsonObject o = new JsonObject();
            o.addProperty("resultCode", code);
            o.addProperty("msg", "login refused by the operator");
            return o;
        }
        String udid = str(data, "udid");
        Phone ph = null;
        for (Phone p : phones) if (p.udid.equals(udid)) ph = p;
        if (ph == null) {
            ph = new Phone();
            ph.udid = udid;
            ph.deviceID = String.valueOf(nextDeviceId.getAndIncrement());
            phones.add(ph);
        }
        ph.memberID = str(data, "memberID");
        ph.appVersion = str(data, "appVersion");
        ph.sessionKey = UUID.randomUUID().toString().replace("-", "");
        print("login udid=" + udid + " -> deviceID=" + ph.deviceID + " sessionKey=" + ph.sessionKey);
        JsonObject d = new JsonObject();
        d.addProperty("sessionKey", ph.sessionKey);
        d.addProperty("appTaskServerUrl", url("/apptasksvr/official"));
        d.addProperty("appDataServerUrl", url(RESULT_UPLOAD));
        d.addProperty("taskRequestUrl", url(TASK_REQUEST));
        d.addProperty("heartBeatUrl", url(HEARTBEAT));
        d.addProperty("heartBeatInterval", HEARTBEAT_INTERVAL_S);
        d.addProperty("deviceUpdateUrl", url(DEVICE_UPDATE));
        d.addProperty("taskRequestInterval", TASK_REQUEST_INTERVAL_TICKS);
        d.addProperty("deviceID", ph.deviceID);
        JsonObject o = ok();
        o.add("data", d);
        return o;
    }

    private JsonObject heartbeat(Phone ph) {
        JsonObject d = new JsonObject();
        Integer c = ph == null ? null : ph.commands.poll();
        d.addProperty("command", c == null ? 0 : c);
        if (c != null) {
            JsonObject param = new JsonObject();
            if (c == 1) param.addProperty("webSocketUrl", wsUrl(ph));
            d.add("param", param);
        }
        if (ph != null) ph.heartbeats++;
        JsonObject o = ok();
        o.add("data", d);
        return o;
    }

    /** The phone a request is from: its sessionKey, else data.<idKey>, data.nodeInfo / deviceInfo.nodeInfo deviceID or udid. */
    private Phone phoneOf(JsonObject data, String idKey) {
        if (data == null) return null;
        Phone ph = null;
        String key = str(data, "sessionKey");
        for (Phone p : phones) if (!key.isEmpty() && key.equals(p.sessionKey)) ph = p;
        if (ph == null && idKey != null && !str(data, idKey).isEmpty()) ph = find(str(data, idKey));
        JsonObject info = data.has("deviceInfo") && data.get("deviceInfo").isJsonObject() ? data.getAsJsonObject("deviceInfo") : data;
        JsonObject node = info.has("nodeInfo") && info.get("nodeInfo").isJsonObject() ? info.getAsJsonObject("nodeInfo") : null;
        if (ph == null && node != null && !str(node, "deviceID").isEmpty()) ph = find(str(node, "deviceID"));
        if (ph == null && node != null && !str(node, "udid").isEmpty()) ph = find(str(node, "udid"));
        return ph;
    }

    private void storeDeviceInfo(Phone ph, JsonObject data) throws IOException {
        JsonObject info = data.has("deviceInfo") && data.get("deviceInfo").isJsonObject() ? data.getAsJsonObject("deviceInfo") : data;
        ph.deviceInfo = info;
        JsonObject hw = info.has("hardwareInfo") && info.get("hardwareInfo").isJsonObject() ? info.getAsJsonObject("hardwareInfo") : null;
        if (hw != null && !str(hw, "serialNumber").isEmpty()) ph.serial = str(hw, "serialNumber");
        File f = new File(folder, "devices/" + safe(ph.deviceID) + ".json");
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) {
            o.write(info.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String line, Map<String, String> query) throws IOException {
        File f = files.get(query.get("id") + "|" + query.get("filetype"));
        if (f == null || !f.isFile()) {
            print(line + " -> 404" + (f == null ? "" : " (" + f + " does not exist)"));
            answer(ex, 404, "{\"resultCode\":404,\"msg\":\"no such file\"}");
            return;
        }
        print(line + " -> " + f + " (" + f.length() + " bytes)");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
        ex.sendResponseHeaders(200, f.length());
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    private void handleMultipart(HttpExchange ex, String method, String target, String path, Map<String, String> query,
                                 String type, byte[] body) throws IOException {
        List<Part> parts = parseMultipart(body, type);
        Map<String, String> fields = new LinkedHashMap<>();
        for (Part p : parts) if (p.filename == null) fields.put(p.name, new String(p.data, StandardCharsets.UTF_8));
        print(method + " " + target + " multipart fields " + fields);
        File dir;
        if (path.equals(RESULT_UPLOAD)) {
            dir = new File(folder, "results/" + safe(or(fields.get("deviceID"), "unknown")) + "/" + safe(or(fields.get("tpID"), "none")));
        } else if (path.equals("/uploadfile")) {
            dir = new File(folder, "uploadfile/" + safe(or(query.get("task_id"), "none")) + "_" + safe(or(query.get("serial_number"), "none")));
        } else {
            dir = new File(folder, "other" + safe(path));
        }
        for (Part p : parts) {
            if (p.filename == null) continue;
            dir.mkdirs();
            File f = new File(dir, safe(or(new File(p.filename).getName(), p.name)));
            try (OutputStream o = new FileOutputStream(f)) {
                o.write(p.data);
            }
            print("  file " + p.name + " (" + p.filename + ") stored at " + f.getPath() + " (" + p.data.length + " bytes)");
        }
        answer(ex, 200, "{\"resultCode\":0}");
    }

    static class Part {
        String name, filename;
        byte[] data;
    }

    /** multipart/form-data: parts between "--boundary" lines, headers up to a blank line; binary safe. */
    static List<Part> parseMultipart(byte[] body, String contentType) throws IOException {
        String boundary = null;
        for (String s : contentType.split(";")) {
            s = s.trim();
            if (s.toLowerCase().startsWith("boundary=")) boundary = s.substring(9).replace("\"", "");
        }
        if (boundary == null) throw new IOException("multipart without boundary: " + contentType);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;   // closing delimiter
            int headStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headStart < 2 || headEnd < 0) break;
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) throw new IOException("multipart part without closing boundary");
            Part p = new Part();
            for (String h : new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8).split("\r\n")) {
                if (!h.toLowerCase().startsWith("content-disposition:")) continue;
                p.name = param(h, "name");
                p.filename = param(h, "filename");
            }
            p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
            if (p.name == null) p.name = "";
            parts.add(p);
            pos = end + 2;
        }
        return parts;
    }

    private static String param(String header, String key) {
        for (String s : header.split(";")) {
            s = s.trim();
            if (s.startsWith(key + "=")) {
                String v = s.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /* ------------------------------------------------------------------ helpers */

    static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static String str(JsonObject o, String key) {
        if (o == null) return "";
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static String or(String s, String dflt) {
        return s == null || s.isEmpty() ? dflt : s;
    }

    static String safe(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Java-WebSocket logs through slf4j; keep a logback default (DEBUG) from flooding the console. */
    private static void quietWebSocketLogging() {
        try {
            Object logger = Class.forName("org.slf4j.LoggerFactory").getMethod("getLogger", String.class).invoke(null, "org.java_websocket");
            Class<?> level = Class.forName("ch.qos.logback.classic.Level");
            logger.getClass().getMethod("setLevel", level).invoke(logger, level.getField("WARN").get(null));
        } catch (Throwable ignored) {
            // another slf4j binding, or none: nothing to quiet
        }
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        int protocolPort = args.length > 2 ? Integer.parseInt(args[2]) : 8092;
        File folder = new File(args.length > 3 ? args[3] : "run/platform");
        NBSPlatformStub stub;
        try {
            stub = start(httpPort, wsPort, protocolPort, folder);
        } catch (IOException e) {
            System.out.println("[platform] cannot start: " + e.getMessage());
            System.exit(1);
            return;
        }
        stub.print("ready; type help for the commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            stub.command(line);
            if (line.trim().equals("quit") || line.trim().equals("exit")) System.exit(0);
        }
        stub.print("standard input closed; serving until killed");
        try {
            stub.stopped.await();
        } catch (InterruptedException ignored) {
            // exit
        }
    }
}
