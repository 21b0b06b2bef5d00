/*
 * The stand-in phone's /system/bin/sh: parses a command line (quotes, $VARS, ; && || |, redirections)
 * and answers the commands the controller runs, in the formats the real phone (Android 7.1.2) prints,
 * computed from NBSPhoneStub's state. 手机替身的 shell：按真机格式输出，结果来自替身手机的状态。
 */
package com.calvevo.stubs;

import com.calvevo.stubs.NBSPhoneStub.LogEntry;
import com.calvevo.stubs.NBSPhoneStub.Node;
import com.calvevo.stubs.NBSPhoneStub.Pkg;
import com.calvevo.stubs.NBSPhoneStub.Proc;
import com.calvevo.stubs.NBSPhoneStub.Stream;

import javax.imageio.ImageIO;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class NBSPhoneStubShell {
    private final NBSPhoneStub p;
    static final boolean VERBOSE = Boolean.getBoolean("stubphone.verbose");

    NBSPhoneStubShell(NBSPhoneStub p) {
        this.p = p;
    }

    interface Out {
        void write(byte[] b, int off, int len) throws IOException;
    }

    static final Out NULL = (b, off, len) -> {
    };

    final class Ctx {
        final Map<String, String> env = new HashMap<>();
        String cwd = "/";
        Stream st;
        Out out, err;
        int status;
        /** output waits here and goes to adb outside the phone's lock (flush) */
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        void flush() throws IOException {
            if (pending.size() == 0) return;
            byte[] b = pending.toByteArray();
            pending.reset();
            if (st != null) st.out.write(b);
        }

        void p(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
        }

        void pl(String s) throws IOException {
            p(s + "\n");
        }

        void e(String s) throws IOException {
            byte[] b = (s + "\n").getBytes(StandardCharsets.UTF_8);
            err.write(b, 0, b.length);
        }

        boolean alive() {
            return (st == null || st.alive()) && !p.stopped;
        }

        String path(String s) {
            return NBSPhoneStub.norm(s.startsWith("/") ? s : cwd + "/" + s);
        }
    }

    void run(String line, Stream s) throws Exception {
        Ctx c = new Ctx();
        c.st = s;
        c.out = c.pending::write;
        c.err = c.out;
        c.env.put("PATH", "/sbin:/system/sbin:/system/bin:/system/xbin:/vendor/bin");
        c.env.put("ANDROID_DATA", "/data");
        c.env.put("ANDROID_ROOT", "/system");
        c.env.put("EXTERNAL_STORAGE", "/sdcard");
        c.env.put("ANDROID_STORAGE", "/storage");
        c.env.put("HOME", "/");
        c.env.put("USER", "shell");
        c.env.put("HOSTNAME", NBSPhoneStub.DEVICE);
        if (VERBOSE) System.out.println("[phone " + p.port + "] shell: " + line);
        if (line.trim().isEmpty()) {            // interactive "adb shell"
            byte[] buf = new byte[1024];
            StringBuilder sb = new StringBuilder();
            c.p(NBSPhoneStub.DEVICE + ":/ $ ");
            c.flush();
            int n;
            while ((n = s.in.read(buf, 0, buf.length)) > 0) {
                for (int i = 0; i < n; i++) {
                    char ch = (char) buf[i];
                    if (ch == '\r' || ch == '\n') {
                        c.p("\r\n");
                        String cmd = sb.toString().trim();
                        sb.setLength(0);
                        if (cmd.equals("exit")) return;
                        if (!cmd.isEmpty()) exec(cmd, c);
                        c.p(NBSPhoneStub.DEVICE + ":" + c.cwd + " $ ");
                    } else {
                        sb.append(ch);
                        c.p(String.valueOf(ch));
                    }
                }
                c.flush();
            }
            return;
        }
        exec(line, c);
        c.flush();
    }

    // ===================================================================== parsing
    /** splits at unquoted ; && || & newline: returns {op, text} pairs */
    static List<String[]> splitList(String line) {
        List<String[]> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean sq = false, dq = false;
        String op = ";";
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            char next = i + 1 < line.length() ? line.charAt(i + 1) : 0;
            if (!sq && ch == '\\' && next != 0) {
                cur.append(ch).append(next);
                i++;
                continue;
            }
            if (!dq && ch == '\'') sq = !sq;
            else if (!sq && ch == '"') dq = !dq;
            if (!sq && !dq) {
                if (ch == ';' || ch == '\n' || (ch == '&' && next != '&' && next != '>' && (i == 0 || line.charAt(i - 1) != '>'))
                        || (ch == '&' && next == '&') || (ch == '|' && next == '|')) {
                    out.add(new String[]{op, cur.toString()});
                    cur.setLength(0);
                    op = ch == '&' && next == '&' ? "&&" : ch == '|' ? "||" : ";";
                    if (ch == next) i++;
                    continue;
                }
                if (ch == '#' && (cur.length() == 0 || Character.isWhitespace(cur.charAt(cur.length() - 1)))) break;
            }
            cur.append(ch);
        }
        out.add(new String[]{op, cur.toString()});
        return out;
    }

    /** splits at unquoted single | */
    static List<String> splitPipe(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean sq = false, dq = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!sq && ch == '\\' && i + 1 < s.length()) {
                cur.append(ch).append(s.charAt(++i));
                continue;
            }
            if (!dq && ch == '\'') sq = !sq;
            else if (!sq && ch == '"') dq = !dq;
            if (!sq && !dq && ch == '|') {
                out.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        out.add(cur.toString());
        return out;
    }

    static final class Cmd {
        final List<String> args = new ArrayList<>();
        final Map<String, String> assigns = new HashMap<>();
        String outFile;
        boolean append, errNull, errToOut;
    }

    Cmd parse(String seg, Ctx c) {
        List<String> words = new ArrayList<>();
        List<Boolean> quoted = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        boolean started = false, sq = false, dq = false, anyQ = false;
        for (int i = 0; i < seg.length(); i++) {
            char ch = seg.charAt(i);
            char next = i + 1 < seg.length() ? seg.charAt(i + 1) : 0;
            if (sq) {
                if (ch == '\'') sq = false;
                else w.append(ch);
                continue;
            }
            if (dq) {
                if (ch == '"') dq = false;
                else if (ch == '\\' && next != 0 && "$`\"\\\n".indexOf(next) >= 0) {
                    w.append(next);
                    i++;
                } else if (ch == '$') i = expand(seg, i, w, c);
                else w.append(ch);
                continue;
            }
            if (ch == '\'' || ch == '"') {
                if (ch == '\'') sq = true;
                else dq = true;
                started = anyQ = true;
            } else if (ch == '\\') {
                if (next != 0) w.append(seg.charAt(++i));
                started = anyQ = true;
            } else if (ch == '$') {
                i = expand(seg, i, w, c);
                started = true;
            } else if (Character.isWhitespace(ch)) {
                if (started) {
                    words.add(w.toString());
                    quoted.add(anyQ);
                }
                w.setLength(0);
                started = anyQ = false;
            } else if (ch == '>' || ch == '<') {
                String fd = "";
                if (started && !anyQ && w.toString().matches("[0-9&]")) fd = w.toString();
                else if (started) {
                    words.add(w.toString());
                    quoted.add(anyQ);
                }
                w.setLength(0);
                started = anyQ = false;
                StringBuilder tok = new StringBuilder("\0").append(fd).append(ch);
                if (next == '>') {
                    tok.append('>');
                    i++;
                } else if (next == '&') {
                    tok.append('&');
                    i++;
                    while (i + 1 < seg.length() && Character.isDigit(seg.charAt(i + 1))) tok.append(seg.charAt(++i));
                }
                words.add(tok.toString());
                quoted.add(false);
            } else {
                w.append(ch);
                started = true;
            }
        }
        if (started) {
            words.add(w.toString());
            quoted.add(anyQ);
        }
        Cmd cmd = new Cmd();
        for (int i = 0; i < words.size(); i++) {
            String t = words.get(i);
            if (t.startsWith("\0")) {
                String r = t.substring(1);
                if (r.endsWith("&1")) {
                    cmd.errToOut = r.startsWith("2");
                    continue;
                }
                String target = i + 1 < words.size() ? words.get(++i) : "";
                if (r.startsWith("<")) continue;
                if (r.startsWith("2")) cmd.errNull = target.equals("/dev/null");
                else {
                    if (r.startsWith("&")) cmd.errNull = target.equals("/dev/null");
                    cmd.outFile = target;
                    cmd.append = r.endsWith(">>");
                }
            } else if (cmd.args.isEmpty() && !quoted.get(i) && t.matches("[A-Za-z_][A-Za-z0-9_]*=.*")) {
                cmd.assigns.put(t.substring(0, t.indexOf('=')), t.substring(t.indexOf('=') + 1));
            } else cmd.args.add(t);
        }
        return cmd;
    }

    private static int expand(String s, int i, StringBuilder w, Ctx c) {
        int j = i + 1;
        if (j < s.length() && s.charAt(j) == '{') {
            int e = s.indexOf('}', j);
            if (e < 0) {
                w.append('$');
                return i;
            }
            w.append(c.env.getOrDefault(s.substring(j + 1, e), ""));
            return e;
        }
        if (j < s.length() && s.charAt(j) == '?') {
            w.append(c.status);
            return j;
        }
        while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
        if (j == i + 1) {
            w.append('$');
            return i;
        }
        w.append(c.env.getOrDefault(s.substring(i + 1, j), ""));
        return j - 1;
    }

    // ===================================================================== execution
    int exec(String line, Ctx c) throws IOException {
        for (String[] item : splitList(line)) {
            if (item[1].trim().isEmpty()) continue;
            if (item[0].equals("&&") && c.status != 0) continue;
            if (item[0].equals("||") && c.status == 0) continue;
            c.status = pipeline(splitPipe(item[1]), c);
            c.flush();
            if (!c.alive()) break;
        }
        return c.status;
    }

    private int pipeline(List<String> stages, Ctx c) throws IOException {
        List<Cmd> cmds = new ArrayList<>();
        for (String s : stages) cmds.add(parse(s, c));
        Cmd last = cmds.get(cmds.size() - 1);
        Out sink = c.out;
        ByteArrayOutputStream fileBuf = null;
        if (last.outFile != null && !last.outFile.equals("/dev/null")) {
            ByteArrayOutputStream fb = new ByteArrayOutputStream();
            fileBuf = fb;
            sink = fb::write;
        } else if (last.outFile != null) sink = NULL;
        Out o = cmds.size() > 1 ? NULL : sink;      // a consumer in a pipe gets no input
        Cmd first = cmds.get(0);
        Out savedOut = c.out, savedErr = c.err;
        c.out = first.outFile != null && cmds.size() > 1 ? NULL : o;
        c.err = first.errNull ? NULL : first.errToOut ? c.out : savedErr;
        int st;
        try {
            st = command(first, c);
        } finally {
            c.out = savedOut;
            c.err = savedErr;
        }
        if (fileBuf != null) {
            String f = c.path(last.outFile);
            Node old = p.node(f);
            byte[] data = fileBuf.toByteArray();
            if (last.append && old != null) {
                byte[] all = Arrays.copyOf(old.data, old.data.length + data.length);
                System.arraycopy(data, 0, all, old.data.length, data.length);
                data = all;
            }
            p.putFile(f, data, 0666);
        }
        return st;
    }

    // ===================================================================== commands
    private int command(Cmd cmd, Ctx c) throws IOException {
        List<String> a = new ArrayList<>(cmd.args);
        if (a.isEmpty()) {
            c.env.putAll(cmd.assigns);
            return 0;
        }
        while (!a.isEmpty() && (a.get(0).equals("exec") || a.get(0).equals("nohup") || a.get(0).equals("busybox") || a.get(0).equals("toybox")))
            a.remove(0);
        if (a.isEmpty()) return 0;
        Map<String, String> savedEnv = null;
        if (!cmd.assigns.isEmpty()) {
            savedEnv = new HashMap<>(c.env);
            c.env.putAll(cmd.assigns);
        }
        try {
            return dispatch(a, c);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            c.e(a.get(0) + ": bad argument: " + e.getMessage());
            return 1;
        } finally {
            if (savedEnv != null) {
                c.env.clear();
                c.env.putAll(savedEnv);
            }
        }
    }

    private int dispatch(List<String> a, Ctx c) throws IOException {
        String name = a.get(0);
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/vendor/bin/"})
            if (name.startsWith(dir) && name.indexOf('/', dir.length()) < 0) name = name.substring(dir.length());
        if (name.contains("/")) return runFile(a, c);
        switch (name) {
            case "echo": {
                boolean nl = true;
                List<String> r = a.subList(1, a.size());
                if (!r.isEmpty() && r.get(0).equals("-n")) {
                    nl = false;
                    r = r.subList(1, r.size());
                }
                c.p(String.join(" ", r) + (nl ? "\n" : ""));
                return 0;
            }
            case "export":
                for (String t : a.subList(1, a.size()))
                    if (t.contains("=")) c.env.put(t.substring(0, t.indexOf('=')), t.substring(t.indexOf('=') + 1));
                return 0;
            case "sleep":
                try {
                    long ms = (long) (Double.parseDouble(a.size() > 1 ? a.get(1) : "0") * 1000);
                    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && c.alive(); ) Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                return 0;
            case "getprop":
                synchronized (p) {
                    if (a.size() > 1) c.pl(p.props.getOrDefault(a.get(1), a.size() > 2 ? a.get(2) : ""));
                    else for (Map.Entry<String, String> e : p.props.entrySet()) c.pl("[" + e.getKey() + "]: [" + e.getValue() + "]");
                }
                return 0;
            case "wm":
                return wm(a, c);
            case "dumpsys":
                return dumpsys(a, c);
            case "pm":
                return pm(a, c);
            case "am":
                return am(a, c);
            case "monkey":
                return monkey(a, c);
            case "input":
                return input(a, c);
            case "settings":
                return settings(a, c);
            case "ps":
                return ps(a, c);
            case "top":
                return top(a, c);
            case "kill":
                return kill(a, c);
            case "ls":
                return ls(a, c);
            case "cat":
                return cat(a, c);
            case "rm": {
                boolean rec = false, force = false;
                int st = 0;
                for (String t : a.subList(1, a.size())) {
                    if (t.startsWith("-")) {
                        rec |= t.contains("r") || t.contains("R");
                        force |= t.contains("f");
                        continue;
                    }
                    Node n = p.node(c.path(t));
                    if (n == null) {
                        if (!force) {
                            c.e("rm: " + t + ": No such file or directory");
                            st = 1;
                        }
                    } else if (n.dir && !rec) {
                        c.e("rm: " + t + ": is a directory");
                        st = 1;
                    } else p.remove(c.path(t), true);
                }
                return st;
            }
            case "touch":
                for (String t : a.subList(1, a.size())) {
                    if (t.startsWith("-")) continue;
                    Node n = p.node(c.path(t));
                    if (n != null) n.mtime = System.currentTimeMillis();
                    else p.putFile(c.path(t), new byte[0], 0666);
                }
                return 0;
            case "chmod": {
                if (a.size() < 3) return 1;
                String m = a.get(1);
                for (String t : a.subList(2, a.size())) {
                    Node n = p.node(c.path(t));
                    if (n == null) {
                        c.e("chmod: " + t + ": No such file or directory");
                        return 1;
                    }
                    if (m.matches("[0-7]+")) n.mode = Integer.parseInt(m, 8);
                    else if (m.contains("+x")) n.mode |= 0111;
                    else if (m.contains("-x")) n.mode &= ~0111;
                }
                return 0;
            }
            case "logcat":
                return logcat(a, c);
            case "ifconfig":
            case "netcfg": {
                int port = p.port;
                c.pl("wlan0     Link encap:Ethernet  HWaddr 02:00:00:00:" + String.format("%02x:%02x", (port >> 8) & 0xff, port & 0xff));
                c.pl("          inet addr:127.0.0.1  Bcast:127.255.255.255  Mask:255.0.0.0 ");
                c.pl("          inet6 addr: fe80::ff:fe00:" + Integer.toHexString(port) + "/64 Scope: Link");
                c.pl("          UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1");
                long[] t = totalTraffic();
                c.pl("          RX packets:" + t[1] + " errors:0 dropped:0 overruns:0 frame:0 ");
                c.pl("          TX packets:" + t[3] + " errors:0 dropped:0 overruns:0 carrier:0 ");
                c.pl("          collisions:0 txqueuelen:1000 ");
                c.pl("          RX bytes:" + t[0] + " TX bytes:" + t[2] + " ");
                return 0;
            }
            case "screencap": {
                BufferedImageHolder h = new BufferedImageHolder();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ImageIO.write(h.img(p), "png", b);
                String file = null;
                for (String t : a.subList(1, a.size())) if (!t.startsWith("-")) file = t;
                if (file != null) p.putFile(c.path(file), b.toByteArray(), 0666);
                else c.out.write(b.toByteArray(), 0, b.size());
                return 0;
            }
            case "app_process":
                return appProcess(a, c);
            default:
                c.e("/system/bin/sh: " + a.get(0) + ": not found");
                return 127;
        }
    }

    static final class BufferedImageHolder {
        java.awt.image.BufferedImage img(NBSPhoneStub p) {
            boolean land = (p.rotation & 1) == 1;
            return p.render(land ? NBSPhoneStub.HEIGHT : NBSPhoneStub.WIDTH, land ? NBSPhoneStub.WIDTH : NBSPhoneStub.HEIGHT);
        }
    }

    long uptimeSec() {
        return 5000 + (System.currentTimeMillis() - p.bootMillis) / 1000;
    }

    // ---- executables by path: minicap, minitouch
    private int runFile(List<String> a, Ctx c) throws IOException {
        String path = c.path(a.get(0));
        Node n = p.node(path);
        if (n == null) {
            c.e("/system/bin/sh: " + a.get(0) + ": not found");
            return 127;
        }
        if (n.dir || (n.mode & 0111) == 0) {
            c.e("/system/bin/sh: " + a.get(0) + ": can't execute: Permission denied");
            return 126;
        }
        if (path.endsWith("/minicap") || path.endsWith("/minicap-nopie")) return minicap(a, path, c);
        if (path.endsWith("/minitouch") || path.endsWith("/minitouch-nopie")) return minitouch(path, c);
        if (path.startsWith("/system/bin/")) return dispatch(new ArrayList<>(Arrays.asList(path.substring(12))), c);
        c.e("/system/bin/sh: " + a.get(0) + ": can't execute: Exec format error");
        return 126;
    }

    private int minicap(List<String> a, String path, Ctx c) throws IOException {
        int w = NBSPhoneStub.WIDTH, h = NBSPhoneStub.HEIGHT, vw = w, vh = h, rot = 0;
        boolean info = false, shot = false;
        for (int i = 1; i < a.size(); i++) {
            String t = a.get(i);
            if (t.equals("-P") && i + 1 < a.size()) {
                String[] m = a.get(++i).split("[x@/]");
                w = Integer.parseInt(m[0]);
                h = Integer.parseInt(m[1]);
                vw = Integer.parseInt(m[2]);
                vh = Integer.parseInt(m[3]);
                rot = Integer.parseInt(m[4]);
            } else if (t.equals("-i")) info = true;
            else if (t.equals("-s")) shot = true;
            else if (t.equals("-h")) {
                c.pl("Usage: " + path + " [-h] [-n <name>] [-P <value>] [-Q <value>] [-s] [-S] [-t] [-i]");
                return 0;
            }
        }
        String lib = NBSPhoneStub.parent(path) + "/minicap.so";
        String ld = c.env.getOrDefault("LD_LIBRARY_PATH", "");
        if (p.node(lib) == null || !Arrays.asList(ld.split(":")).contains(NBSPhoneStub.parent(path))) {
            c.e("CANNOT LINK EXECUTABLE \"" + path + "\": library \"minicap.so\" not found");
            return 1;
        }
        if (info) {
            c.pl("{\n    \"id\": 0,\n    \"width\": " + NBSPhoneStub.WIDTH + ",\n    \"height\": " + NBSPhoneStub.HEIGHT + ",\n    \"xdpi\": 403.411,\n    \"ydpi\": 403.041,\n    \"size\": 5.46,\n    \"density\": 3.0,\n    \"fps\": 60.0,\n    \"secure\": true,\n    \"rotation\": " + p.rotation * 90 + "\n}");
            return 0;
        }
        if (shot) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(p.render(vw, vh), "jpg", b);
            c.out.write(b.toByteArray(), 0, b.size());
            return 0;
        }
        NBSPhoneStub.Minicap m = new NBSPhoneStub.Minicap();
        synchronized (p) {
            if (p.minicap != null) p.killProc(p.minicap.proc.pid);
            m.proc = p.startProc(path, 2000, null);
            m.proc.user = "shell";
            m.w = w;
            m.h = h;
            m.vw = vw;
            m.vh = vh;
            m.orientation = (rot / 90) & 3;
            p.minicap = m;
        }
        p.print("minicap started pid " + m.proc.pid + " " + w + "x" + h + "@" + vw + "x" + vh + "/" + rot);
        try {
            c.pl("PID: " + m.proc.pid);
            c.pl("INFO: Using projection " + w + "x" + h + "@" + vw + "x" + vh + "/" + (rot / 90));
            for (String s : new String[]{"Creating SurfaceComposerClient", "Performing SurfaceComposerClient init check", "Creating virtual display",
                    "Creating buffer queue", "Setting buffer options", "Creating CPU consumer", "Creating frame waiter", "Publishing virtual display"})
                c.pl("INFO: (external/MY_minicap/src/minicap_25.cpp:" + (240 + s.length()) + ") " + s);
            c.pl("INFO: (jni/minicap/JpgEncoder.cpp:64) Allocating " + (vw * vh * 4 + 4096) + " bytes for JPG encoder");
            c.flush();
            while (m.proc.alive && c.alive()) Thread.sleep(100);
        } catch (InterruptedException ignored) {
        } finally {
            p.killProc(m.proc.pid);
            p.print("minicap stopped pid " + m.proc.pid);
        }
        return m.proc.alive ? 0 : 137;
    }

    private int minitouch(String path, Ctx c) throws IOException {
        Proc pr;
        synchronized (p) {
            if (p.minitouch != null) p.killProc(p.minitouch.pid);
            pr = p.startProc(path, 2000, null);
            pr.user = "shell";
            p.minitouch = pr;
        }
        p.print("minitouch started pid " + pr.pid);
        try {
            c.pl("Note: device /dev/input/mice is not supported by libevdev");
            c.pl("Type B touch device sec_touchscreen (" + NBSPhoneStub.MINITOUCH_MAX_X + "x" + NBSPhoneStub.MINITOUCH_MAX_Y + " with 10 contacts) detected on /dev/input/event1 (score 1100)");
            c.flush();
            while (pr.alive && c.alive()) Thread.sleep(100);
        } catch (InterruptedException ignored) {
        } finally {
            p.killProc(pr.pid);
            p.print("minitouch stopped pid " + pr.pid);
        }
        return 0;
    }

    private int appProcess(List<String> a, Ctx c) throws IOException {
        String cls = a.get(a.size() - 1);
        String cp = c.env.getOrDefault("CLASSPATH", "");
        Pkg agent;
        synchronized (p) {
            agent = p.packages.get(NBSPhoneStub.AGENT);
        }
        if (!cls.equals("stf.Agent") || agent == null || !cp.contains(agent.apkPath)) {
            c.e("Exception in thread \"main\" java.lang.ClassNotFoundException: Didn't find class \"" + cls + "\" on path: DexPathList[[zip file \"" + cp + "\"]]");
            return 1;
        }
        Proc pr = p.startProc("stf.agent", 2000, null);
        pr.user = "shell";
        p.print("stf.agent started pid " + pr.pid);
        try {
            c.pl("Starting stf agent, listening on @stfagent");
            c.flush();
            while (pr.alive && c.alive()) Thread.sleep(100);
        } catch (InterruptedException ignored) {
        } finally {
            p.killProc(pr.pid);
            p.print("stf.agent stopped pid " + pr.pid);
        }
        return 0;
    }

    // ---- wm
    private int wm(List<String> a, Ctx c) throws IOException {
        String sub = a.size() > 1 ? a.get(1) : "";
        if (sub.equals("size")) c.pl("Physical size: " + NBSPhoneStub.WIDTH + "x" + NBSPhoneStub.HEIGHT);
        else if (sub.equals("density")) c.pl("Physical density: " + NBSPhoneStub.DENSITY);
        else {
            c.e("usage: wm [subcommand] [options]\n       wm size [reset|WxH|WdpxHdp]\n       wm density [reset|DENSITY]");
            return 1;
        }
        return 0;
    }

    // ---- settings
    private int settings(List<String> a, Ctx c) throws IOException {
        if (a.size() < 3) {
            c.e("usage:  settings [--user <USER_ID> | current] get namespace key");
            return 1;
        }
        List<String> r = new ArrayList<>(a);
        int u = r.indexOf("--user");
        if (u >= 0) {
            r.remove(u);
            r.remove(u);
        }
        String verb = r.get(1), ns = r.size() > 2 ? r.get(2) : "";
        synchronized (p) {
            switch (verb) {
                case "get":
                    c.pl(p.settings.getOrDefault(ns + ":" + r.get(3), "null"));
                    return 0;
                default:
                    c.e("settings: unknown command '" + verb + "'");
                    return 1;
            }
        }
    }

    // ---- input
    private int input(List<String> a, Ctx c) throws IOException {
        if (a.size() < 2) {
            c.e("Usage: input [<source>] <command> [<arg>...]");
            return 1;
        }
        List<String> r = new ArrayList<>(a.subList(1, a.size()));
        if (Arrays.asList("touchscreen", "keyboard", "mouse", "trackball", "dpad", "gamepad", "touchpad", "stylus").contains(r.get(0))) r.remove(0);
        String verb = r.get(0);
        p.print("input " + String.join(" ", r));
        if (verb.equals("keyevent")) {
            for (String k : r.subList(1, r.size())) {
                if (k.startsWith("--")) continue;
                String code = k.replace("KEYCODE_", "");
                synchronized (p) {
                    if (code.equals("26") || code.equals("POWER")) p.screenOn = !p.screenOn;
                    else if (code.equals("223") || code.equals("SLEEP")) p.screenOn = false;
                    else if (code.equals("224") || code.equals("WAKEUP")) p.screenOn = true;
                    else if (code.equals("3") || code.equals("HOME") || code.equals("4") || code.equals("BACK")) p.foreground = NBSPhoneStub.LAUNCHER;
                }
            }
        } else if (!Arrays.asList("tap", "swipe", "text", "press", "roll", "draganddrop").contains(verb)) {
            c.e("Error: Unknown command: " + verb);
            return 1;
        }
        return 0;
    }

    // ---- ps / top / kill
    private int ps(List<String> a, Ctx c) throws IOException {
        List<String> filt = new ArrayList<>();
        for (String t : a.subList(1, a.size())) if (!t.startsWith("-")) filt.add(t);
        c.pl("USER      PID   PPID  VSIZE  RSS   WCHAN              PC  NAME");
        synchronized (p) {
            for (Proc x : p.procs.values()) {
                if (!filt.isEmpty() && !filt.contains(x.name) && !filt.contains("" + x.pid)) continue;
                long[] m = procMem(x);
                c.pl(String.format("%-9s %-5d %-5d %-6d %-5d %-18s %010x %s %s", x.user, x.pid, x.ppid, m[0], m[1],
                        x.pkg != null ? "SyS_epoll_" : "poll_sched", 0, "S", x.name));
            }
        }
        return 0;
    }

    /** {vss kB, rss kB} */
    long[] procMem(Proc x) {
        long age = (System.currentTimeMillis() - x.start) / 1000;
        if (x.pkg != null) return new long[]{1650000 + (x.pid % 97) * 1000 + age % 60 * 300, 60000 + (x.pid % 53) * 300 + age % 90 * 250};
        return new long[]{9000 + (x.pid % 89) * 300, 1500 + (x.pid % 37) * 60};
    }

    private int top(List<String> a, Ctx c) throws IOException {
        int iterations = -1, max = Integer.MAX_VALUE;
        double delay = 3;
        for (int i = 1; i < a.size(); i++) {
            if (a.get(i).equals("-n") && i + 1 < a.size()) iterations = Integer.parseInt(a.get(++i));
            else if (a.get(i).equals("-d") && i + 1 < a.size()) delay = Double.parseDouble(a.get(++i));
            else if (a.get(i).equals("-m") && i + 1 < a.size()) max = Integer.parseInt(a.get(++i));
        }
        for (int it = 0; iterations < 0 || it < iterations; it++) {
            if (it > 0) {
                try {
                    for (long end = System.currentTimeMillis() + (long) (Math.max(delay, 0.2) * 1000); System.currentTimeMillis() < end && c.alive(); )
                        Thread.sleep(50);
                } catch (InterruptedException e) {
                    return 0;
                }
                if (!c.alive()) return 0;
            }
            StringBuilder rows = new StringBuilder();
            int user = 0;
            synchronized (p) {
                List<Proc> list = new ArrayList<>(p.procs.values());
                int[] cpu = new int[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    cpu[i] = cpuPercent(list.get(i));
                    user += cpu[i];
                }
                Integer[] order = new Integer[list.size()];
                for (int i = 0; i < order.length; i++) order[i] = i;
                Arrays.sort(order, (x, y) -> cpu[y] - cpu[x]);
                int shown = 0;
                for (int i : order) {
                    if (shown++ >= max) break;
                    Proc x = list.get(i);
                    long[] m = procMem(x);
                    String pcy = x.pkg == null ? "  " : x.pkg.equals(p.foreground) ? "fg" : "bg";
                    rows.append(String.format("%5d %2d %3d%% %c %5d %7dK %7dK %3s %-8s %s%n", x.pid, x.pid % 4, cpu[i], cpu[i] > 0 ? 'R' : 'S',
                            x.threads, m[0], m[1], pcy, x.user, x.name));
                }
            }
            user = Math.min(95, user);
            c.p("\n\n");
            c.pl("User " + user + "%, System " + Math.max(1, user / 3) + "%, IOW 0%, IRQ 0%");
            c.pl("User " + user * 8 + " + Nice 0 + Sys " + user * 3 + " + Idle " + (800 - user * 11) + " + IOW 0 + IRQ 0 + SIRQ 0 = " + 800);
            c.pl("");
            c.pl("  PID PR CPU% S  #THR     VSS     RSS PCY UID      Name");
            c.p(rows.toString());
            c.flush();
        }
        return 0;
    }

    /** instantaneous cpu% of a process (apps in front use more) */
    int cpuPercent(Proc x) {
        if (x.pkg != null && x.pkg.equals(x.name)) {
            if (x.pkg.equals(p.foreground) && p.screenOn) return 4 + p.rnd.nextInt(22);
            return p.rnd.nextInt(4) == 0 ? 1 : 0;
        }
        if (x.name.equals("system_server")) return 1 + p.rnd.nextInt(6);
        if (x.name.endsWith("surfaceflinger")) return p.screenOn ? 1 + p.rnd.nextInt(5) : 0;
        if (x.name.endsWith("minicap")) return 3 + p.rnd.nextInt(8);
        return 0;
    }

    private int kill(List<String> a, Ctx c) throws IOException {
        int st = 0;
        for (int i = 1; i < a.size(); i++) {
            String t = a.get(i);
            if (t.equals("-s")) {
                i++;
                continue;
            }
            if (t.startsWith("-")) continue;
            int pid;
            try {
                pid = Integer.parseInt(t);
            } catch (NumberFormatException e) {
                c.e("/system/bin/sh: kill: " + t + ": arguments must be process or job IDs");
                st = 1;
                continue;
            }
            Proc x;
            synchronized (p) {
                x = p.procs.get(pid);
            }
            if (x == null) {
                c.e("/system/bin/sh: kill: " + pid + ": No such process");
                st = 1;
            } else if (x.uid == 0 || (x.uid == 1000 && x.pkg == null)) {
                c.e("/system/bin/sh: kill: " + pid + ": Operation not permitted");
                st = 1;
            } else {
                p.killProc(pid);
                p.print("killed " + pid + " " + x.name);
            }
        }
        return st;
    }

    // ---- ls / cat / read
    private int ls(List<String> a, Ctx c) throws IOException {
        boolean all = false, dirOnly = false;
        List<String> paths = new ArrayList<>();
        for (String t : a.subList(1, a.size())) {
            if (t.startsWith("-") && t.length() > 1) {
                all |= t.contains("a");
                dirOnly |= t.contains("d");
            } else paths.add(t);
        }
        if (paths.isEmpty()) paths.add(".");
        int st = 0;
        for (String t : paths) {
            String path = c.path(t);
            Node n = p.node(path);
            if (n == null) {
                c.e("ls: " + t + ": No such file or directory");
                st = 1;
                continue;
            }
            if (paths.size() > 1 && n.dir && !dirOnly) c.pl(t + ":");
            if (!n.dir || dirOnly) {
                c.pl(t);
                continue;
            }
            List<String> names = p.children(path);
            if (all) {
                names.add(0, "..");
                names.add(0, ".");
            }
            for (String name : names) {
                if (!all && name.startsWith(".")) continue;
                Node cn = name.equals(".") || name.equals("..") ? n : p.node(path + "/" + name);
                if (cn == null) continue;
                c.pl(name);
            }
        }
        return st;
    }

    private int cat(List<String> a, Ctx c) throws IOException {
        int st = 0;
        for (String t : a.subList(1, a.size())) {
            if (t.startsWith("-")) continue;
            byte[] d = read(c.path(t), c);
            if (d == null) {
                Node n = p.node(c.path(t));
                c.e("cat: " + t + ": " + (n != null && n.dir ? "Is a directory" : "No such file or directory"));
                st = 1;
                continue;
            }
            c.out.write(d, 0, d.length);
        }
        return st;
    }

    private byte[] read(String path, Ctx c) {
        if (path.startsWith("/proc/")) {
            String s = procFile(path);
            return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
        }
        Node n = p.node(path);
        return n == null || n.dir ? null : n.data;
    }

    long[] meminfo() {
        synchronized (p) {
            int apps = 0;
            for (Proc x : p.procs.values()) if (x.pkg != null) apps++;
            long total = 3809224, free = 412000 + (System.currentTimeMillis() / 1000 % 60) * 700 - apps * 9000L;
            return new long[]{total, free, free + 980000 - apps * 30000L};
        }
    }

    long[] totalTraffic() {
        long[] t = new long[4];
        synchronized (p) {
            for (long[] v : p.traffic.values())
                for (int i = 0; i < 4; i++) t[i] += v[i] + v[i + 4];
        }
        t[0] += 123456789;
        t[1] += 98765;
        t[2] += 23456789;
        t[3] += 45678;
        return t;
    }

    private String procFile(String path) {
        StringBuilder b = new StringBuilder();
        long up = uptimeSec();
        synchronized (p) {
            switch (path) {
                case "/proc/meminfo": {
                    long[] m = meminfo();
                    b.append(String.format("MemTotal:        %d kB%nMemFree:          %d kB%nMemAvailable:    %d kB%nBuffers:           %d kB%nCached:           %d kB%n",
                            m[0], m[1], m[2], 52340L, 901234L));
                    b.append("SwapCached:         1024 kB\nActive:          1523456 kB\nInactive:         845672 kB\nSwapTotal:       1048572 kB\nSwapFree:         902344 kB\nDirty:               120 kB\nShmem:             10240 kB\n");
                    return b.toString();
                }
                case "/proc/uptime":
                    return up + "." + (System.currentTimeMillis() / 10 % 100) + " " + up * 6 + ".00\n";
                case "/proc/net/xt_qtaguid/stats": {
                    b.append("idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes tx_packets rx_tcp_bytes rx_tcp_packets rx_udp_bytes rx_udp_packets rx_other_bytes rx_other_packets tx_tcp_bytes tx_tcp_packets tx_udp_bytes tx_udp_packets tx_other_bytes tx_other_packets\n");
                    int idx = 2;
                    Map<Integer, long[]> t = new java.util.TreeMap<>(p.traffic);
                    t.putIfAbsent(0, new long[]{12345, 100, 2345, 40, 0, 0, 0, 0});
                    t.putIfAbsent(1000, new long[]{456789, 900, 34567, 300, 0, 0, 0, 0});
                    for (Map.Entry<Integer, long[]> e : t.entrySet())
                        for (int set = 0; set < 2; set++) {
                            long[] v = e.getValue();
                            int o = set * 4;
                            b.append(String.format("%d wlan0 0x0 %d %d %d %d %d %d %d %d 0 0 0 0 %d %d 0 0 0 0%n", idx++, e.getKey(), set,
                                    v[o], v[o + 1], v[o + 2], v[o + 3], v[o], v[o + 1], v[o + 2], v[o + 3]));
                        }
                    return b.toString();
                }
                default:
            }
            String[] parts = path.split("/");
            if (parts.length == 4 && parts[2].matches("\\d+")) {
                Proc x = p.procs.get(Integer.parseInt(parts[2]));
                if (x == null) return null;
                long[] m = procMem(x), j = jiffies(x);
                switch (parts[3]) {
                    case "status":
                        return "Name:\t" + (x.name.length() > 15 ? x.name.substring(x.name.length() - 15) : x.name) + "\nState:\tS (sleeping)\nTgid:\t" + x.pid + "\nNgid:\t0\nPid:\t" + x.pid
                                + "\nPPid:\t" + x.ppid + "\nTracerPid:\t0\nUid:\t" + x.uid + "\t" + x.uid + "\t" + x.uid + "\t" + x.uid + "\nGid:\t" + x.uid + "\t" + x.uid + "\t" + x.uid + "\t" + x.uid
                                + "\nFDSize:\t128\nVmPeak:\t " + (m[0] + 20000) + " kB\nVmSize:\t " + m[0] + " kB\nVmHWM:\t  " + (m[1] + 5000) + " kB\nVmRSS:\t  " + m[1]
                                + " kB\nThreads:\t" + x.threads + "\nvoluntary_ctxt_switches:\t" + j[0] * 3 + "\nnonvoluntary_ctxt_switches:\t" + j[1] + "\n";
                    default:
                        return null;
                }
            }
        }
        return null;
    }

    /** {utime, stime} jiffies of a process, growing with its age (apps in front faster) */
    long[] jiffies(Proc x) {
        long age = (System.currentTimeMillis() - x.start) / 10;
        int share = x.pkg != null && x.pkg.equals(p.foreground) ? 12 : x.pkg != null ? 2 : x.name.equals("system_server") ? 4 : 1;
        return new long[]{age * share / 100 + x.pid % 50, age * share / 300 + x.pid % 20};
    }

    // ---- logcat
    private int logcat(List<String> a, Ctx c) throws IOException {
        boolean dump = false, clear = false;
        String fmt = "brief";
        List<String> bufs = new ArrayList<>();
        int tail = -1;
        Map<String, Character> spec = new HashMap<>();
        char def = 'V';
        for (int i = 1; i < a.size(); i++) {
            String t = a.get(i);
            if (t.equals("-d")) dump = true;
            else if (t.equals("-c")) clear = true;
            else if (t.equals("-v") && i + 1 < a.size()) fmt = a.get(++i);
            else if (t.startsWith("-v") && t.length() > 2) fmt = t.substring(2);
            else if (t.equals("-b") && i + 1 < a.size()) bufs.addAll(Arrays.asList(a.get(++i).split(",")));
            else if ((t.equals("-t") || t.equals("-T")) && i + 1 < a.size()) {
                tail = Integer.parseInt(a.get(++i));
                dump = t.equals("-t");
            } else if (t.equals("-G") && i + 1 < a.size()) return 0;
            else if (t.equals("-g")) {
                c.pl("main: ring buffer is 256Kb (243Kb consumed), max entry is 5120b, max payload is 4068b");
                c.pl("system: ring buffer is 256Kb (12Kb consumed), max entry is 5120b, max payload is 4068b");
                return 0;
            } else if (t.equals("-s")) def = 'S';
            else if (t.equals("-f") || t.equals("-r") || t.equals("-n") || t.equals("--pid")) i++;
            else if (!t.startsWith("-") && t.contains(":")) {
                String tag = t.substring(0, t.lastIndexOf(':'));
                char lv = Character.toUpperCase(t.charAt(t.length() - 1));
                if (tag.equals("*")) def = lv;
                else spec.put(tag, lv);
            }
        }
        if (bufs.isEmpty()) bufs.addAll(Arrays.asList("main", "system", "crash"));
        if (clear) {
            synchronized (p) {
                final List<String> b = bufs;
                p.log.removeIf(e -> b.contains("all") || b.contains(e.buf) || a.size() == 2);
            }
            return 0;
        }
        String order = "VDIWEFS";
        long seq = 0;
        List<LogEntry> first = p.logsAfter(0);
        if (tail >= 0 && first.size() > tail) {
            seq = first.get(first.size() - tail - 1).seq;
        }
        boolean firstBatch = true;
        while (c.alive()) {
            List<LogEntry> batch = p.logsAfter(seq);
            StringBuilder sb = new StringBuilder();
            for (LogEntry e : batch) {
                seq = e.seq;
                if (!bufs.contains("all") && !bufs.contains(e.buf)) continue;
                char min = spec.getOrDefault(e.tag, def);
                if (order.indexOf(e.level) < order.indexOf(min)) continue;
                sb.append(format(e, fmt));
            }
            if (firstBatch && !dump) {
                sb.insert(0, "--------- beginning of " + (bufs.contains("events") && bufs.size() == 1 ? "events" : "main") + "\n");
                firstBatch = false;
            }
            if (sb.length() > 0) c.p(sb.toString());
            c.flush();
            if (dump) return 0;
            synchronized (p) {
                try {
                    if (p.logSeq == seq) p.wait(300);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    static String format(LogEntry e, String fmt) {
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date(e.time));
        switch (fmt) {
            case "time":
                return String.format("%s %c/%-8s(%5d): %s%n", time, e.level, e.tag, e.pid, e.msg);
            case "long":
                return String.format("[ %s %5d:%5d %c/%-8s ]%n%s%n%n", time, e.pid, e.tid, e.level, e.tag, e.msg);
            default:
                return String.format("%c/%-8s(%5d): %s%n", e.level, e.tag, e.pid, e.msg);
        }
    }

    // ---- pm
    private int pm(List<String> a, Ctx c) throws IOException {
        String verb = a.size() > 1 ? a.get(1) : "";
        List<String> r = a.subList(Math.min(2, a.size()), a.size());
        switch (verb) {
            case "list":
                if (r.isEmpty() || !r.get(0).startsWith("package")) {
                    if (!r.isEmpty() && r.get(0).equals("users")) {
                        c.pl("Users:\n\tUserInfo{0:Owner:13} running");
                        return 0;
                    }
                    c.e("Error: unknown list type '" + (r.isEmpty() ? "" : r.get(0)) + "'");
                    return 1;
                }
                boolean f = false, third = false, sys = false, uid = false;
                String filter = null;
                for (String t : r.subList(1, r.size())) {
                    if (t.equals("-f")) f = true;
                    else if (t.equals("-3")) third = true;
                    else if (t.equals("-s")) sys = true;
                    else if (t.equals("-U")) uid = true;
                    else if (t.equals("--user")) continue;
                    else if (!t.startsWith("-") && !t.matches("\\d+")) filter = t;
                }
                synchronized (p) {
                    for (Pkg k : p.packages.values()) {
                        if (filter != null && !k.name.contains(filter)) continue;
                        if (third && k.system || sys && !k.system) continue;
                        c.pl("package:" + (f ? k.apkPath + "=" : "") + k.name + (uid ? " uid:" + k.uid : ""));
                    }
                }
                return 0;
            case "path": {
                Pkg k;
                synchronized (p) {
                    k = r.isEmpty() ? null : p.packages.get(r.get(r.size() - 1));
                }
                if (k == null) return 1;
                c.pl("package:" + k.apkPath);
                return 0;
            }
            case "install": {
                boolean replace = false, down = false;
                String file = null;
                for (String t : r) {
                    if (t.equals("-r")) replace = true;
                    else if (t.equals("-d")) down = true;
                    else if (!t.startsWith("-")) file = t;
                }
                if (file == null) {
                    c.e("Error: no package specified");
                    return 1;
                }
                c.pl("\tpkg: " + file);
                String res = p.install(c.path(file), replace, down);
                c.pl(res);
                return res.equals("Success") ? 0 : 1;
            }
            case "uninstall": {
                String pkg = r.isEmpty() ? "" : r.get(r.size() - 1);
                String res = p.uninstall(pkg);
                c.pl(res);
                return res.equals("Success") ? 0 : 1;
            }
            default:
                c.e("Error: unknown command '" + verb + "'");
                return 1;
        }
    }

    // ---- am
    private int am(List<String> a, Ctx c) throws IOException {
        String verb = a.size() > 1 ? a.get(1) : "";
        String comp = null, action = null, data = null;
        boolean wait = false;
        Map<String, String> extras = new HashMap<>();
        List<String> pos = new ArrayList<>();
        for (int i = 2; i < a.size(); i++) {
            String t = a.get(i);
            switch (t) {
                case "-n":
                    comp = a.get(++i);
                    break;
                case "-a":
                    action = a.get(++i);
                    break;
                case "-d":
                    data = a.get(++i);
                    break;
                case "-t":
                case "-f":
                case "--user":
                case "-p":
                case "--receiver-permission":
                case "-r":
                case "-P":
                case "--start-profiler":
                    i++;
                    break;
                case "-W":
                    wait = true;
                    break;
                case "--es":
                case "-e":
                case "--ei":
                case "--el":
                case "--ez":
                case "--ef":
                case "--eu":
                case "--ecn":
                case "--eia":
                case "--ela":
                case "--esa":
                    extras.put(a.get(i + 1), a.get(i + 2));
                    i += 2;
                    break;
                default:
                    if (!t.startsWith("-")) pos.add(t);
            }
        }
        if (verb.equals("force-stop") || verb.equals("kill")) {
            if (!pos.isEmpty()) p.forceStop(pos.get(pos.size() - 1));
            return 0;
        }
        if (verb.equals("kill-all")) return 0;
        StringBuilder intent = new StringBuilder("Intent { ");
        if (action != null) intent.append("act=").append(action).append(' ');
        if (data != null) intent.append("dat=").append(data).append(' ');
        if (comp != null) intent.append("cmp=").append(comp).append(' ');
        if (!extras.isEmpty()) intent.append("(has extras) ");
        intent.append('}');
        String pkg = comp != null ? comp.substring(0, comp.contains("/") ? comp.indexOf('/') : comp.length()) : null;
        switch (verb) {
            case "start":
            case "start-activity": {
                if (pkg == null && data != null && data.matches("(?i)https?:.*")) pkg = "com.android.browser";
                if (pkg == null && !pos.isEmpty() && pos.get(0).matches("(?i)https?:.*")) pkg = "com.android.browser";
                c.pl("Starting: " + intent);
                boolean known;
                synchronized (p) {
                    known = pkg != null && p.packages.containsKey(pkg);
                }
                if (!known) {
                    c.e("Error: Activity not started, unable to resolve " + intent);
                    return 1;
                }
                long t0 = System.currentTimeMillis();
                p.startApp(pkg, true, true);
                if (data != null) p.print("open " + data + " in " + pkg);
                if (wait) {
                    long dt = System.currentTimeMillis() - t0 + 300 + p.rnd.nextInt(400);
                    c.pl("Status: ok\nActivity: " + (comp != null ? comp : pkg) + "\nThisTime: " + dt + "\nTotalTime: " + dt + "\nWaitTime: " + (dt + 20) + "\nComplete");
                }
                return 0;
            }
            case "startservice":
            case "start-service":
            case "start-foreground-service": {
                boolean known;
                synchronized (p) {
                    known = pkg != null && p.packages.containsKey(pkg);
                }
                if (!known) {
                    c.pl("Error: Not found; no service started.");
                    return 1;
                }
                c.pl("Starting service: " + intent);
                p.startApp(pkg, false, false);
                p.print("service started " + comp + (action != null ? " (" + action + ")" : ""));
                return 0;
            }
            case "broadcast": {
                c.pl("Broadcasting: " + intent.toString().replace(extras.isEmpty() ? " }" : " (has extras) }", extras.isEmpty() ? " flg=0x400000 }" : " flg=0x400000 (has extras) }"));
                if ("com.calvevo.networkMonitor".equals(action)) networkData(extras);
                c.pl("Broadcast completed: result=0");
                return 0;
            }
            default:
                c.e("Error: Unknown command: " + verb);
                return 1;
        }
    }

    /** the monitored app writes its network records where the controller pulls them from */
    private void networkData(Map<String, String> extras) {
        String task = extras.getOrDefault("taskID", "task"), pkg = extras.getOrDefault("packageName", "app");
        Pkg k;
        synchronized (p) {
            k = p.packages.get(pkg);
        }
        String uid = k == null ? "0" : "" + k.uid;
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < 3; i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"overview\":[\"http://127.0.0.1/api/").append(i).append("\",\"GET\",\"").append(now - 5000 + i * 1000)
                    .append("\",\"320,0\",").append(40 + i * 7).append(",2,5,").append(20 + i).append(",0,200,\"280,").append(1024 * (i + 1))
                    .append("\",\"127.0.0.1\",\"WIFI\"],\"requestheaders\":{\"controlleruid\":\"").append(uid).append("\",\"controllerpkg\":\"").append(pkg).append("\"}}");
        }
        sb.append(']');
        String dir = "/sdcard/Android/data/" + pkg + "/files/CalveVo/network/" + task + "/" + pkg;
        p.putFile(dir + "/network_" + now + ".json", sb.toString().getBytes(StandardCharsets.UTF_8), 0660);
        p.print("network data written for task " + task + " " + pkg);
    }

    // ---- monkey
    private int monkey(List<String> a, Ctx c) throws IOException {
        List<String> pkgs = new ArrayList<>();
        int count = 0, verbose = 0;
        long throttle = 0;
        for (int i = 1; i < a.size(); i++) {
            String t = a.get(i);
            if (t.equals("-p")) pkgs.add(a.get(++i));
            else if (t.equals("-c") || t.equals("-s") || t.startsWith("--pct-") || t.equals("--seed")) i++;
            else if (t.equals("--throttle")) throttle = Long.parseLong(a.get(++i));
            else if (t.startsWith("-v")) verbose += t.length() - 1;
            else if (t.matches("\\d+")) count = Integer.parseInt(t);
        }
        for (String t : a.subList(1, a.size())) c.pl("  bash arg: " + t);
        c.pl("args: " + a.subList(1, a.size()));
        for (String t : a.subList(1, a.size())) c.pl(" arg: \"" + t + "\"");
        String target = null;
        synchronized (p) {
            for (String k : pkgs) if (p.packages.containsKey(k) && p.packages.get(k).activity != null) target = k;
            if (pkgs.isEmpty()) target = p.foreground;
        }
        if (target == null) {
            c.pl("** No activities found to run, monkey aborted.");
            return 251;
        }
        for (String k : pkgs) c.pl("data=\"" + k + "\"");
        long t0 = System.currentTimeMillis();
        p.startApp(target, true, true);
        p.print("monkey " + target + " " + count + " events");
        for (int i = 1; i < count && c.alive(); i++) {
            if (verbose > 0 && i % 10 == 0)
                c.pl(":Sending Touch (ACTION_DOWN): 0:(" + p.rnd.nextInt(NBSPhoneStub.WIDTH) + ".0," + p.rnd.nextInt(NBSPhoneStub.HEIGHT) + ".0)");
            if (throttle > 0) try {
                Thread.sleep(Math.min(throttle, 1000));
            } catch (InterruptedException e) {
                break;
            }
        }
        if (verbose > 0) c.pl(":Monkey: seed=" + t0 + " count=" + count);
        c.pl("Events injected: " + count);
        long dt = System.currentTimeMillis() - t0 + 12;
        c.pl("## Network stats: elapsed time=" + dt + "ms (0ms mobile, 0ms wifi, " + dt + "ms not connected)");
        return 0;
    }

    // ---- dumpsys
    private int dumpsys(List<String> a, Ctx c) throws IOException {
        String svc = a.size() > 1 ? a.get(1) : "";
        List<String> r = a.subList(Math.min(2, a.size()), a.size());
        String arg = r.isEmpty() ? "" : r.get(0);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        synchronized (p) {
            switch (svc) {
                case "":
                    c.pl("Currently running services:\n  activity\n  battery\n  batterystats\n  gfxinfo\n  meminfo\n  package\n  power\n  SurfaceFlinger\n  window");
                    return 0;
                case "battery":
                    if (arg.equals("reset")) p.plugged = true;
                    else if (arg.equals("unplug")) p.plugged = false;
                    else if (arg.equals("set") && r.size() > 2) {
                        if (r.get(1).equals("level")) p.batteryLevel = Integer.parseInt(r.get(2));
                        else if (r.get(1).matches("ac|usb|wireless")) p.plugged = !r.get(2).equals("0");
                    } else {
                        int st = p.plugged ? (p.batteryLevel >= 100 ? 5 : 2) : 3;
                        c.pl("Current Battery Service state:");
                        if (!p.plugged) c.pl("  (UPDATES STOPPED -- use 'reset' to restart)");
                        c.pl("  AC powered: false\n  USB powered: " + p.plugged + "\n  Wireless powered: false\n  Max charging current: 500000\n  Max charging voltage: 5000000\n  Charge counter: " + p.batteryLevel * 30000);
                        c.pl("  status: " + st + "\n  health: 2\n  present: true\n  level: " + p.batteryLevel + "\n  scale: 100\n  voltage: " + (3600 + p.batteryLevel * 6)
                                + "\n  temperature: " + (270 + p.rnd.nextInt(40)) + "\n  technology: Li-ion");
                    }
                    return 0;
                case "batterystats": {
                    if (arg.equals("--reset")) {
                        p.batteryStatsReset = System.currentTimeMillis();
                        c.pl("Battery stats reset.");
                        return 0;
                    }
                    if (arg.startsWith("--enable") || arg.startsWith("--disable")) return 0;
                    double min = (System.currentTimeMillis() - p.batteryStatsReset) / 60000.0;
                    c.pl("Battery History (0% used, 12KB used of 256KB, 45 strings using 3KB):\n                    0 (10) RESET:TIME: " + df.format(new Date(p.batteryStatsReset)));
                    c.pl("\nStatistics since last charge:\n  System starts: 0, currently on battery: " + !p.plugged);
                    c.pl("  Time on battery: " + (long) (min * 60) + "s 0ms (100.0%) realtime, " + (long) (min * 60) + "s 0ms (100.0%) uptime");
                    c.pl("  Discharge: " + (long) (min * 9) + " mAh\n");
                    c.pl("  Estimated power use (mAh):");
                    double screen = p.screenOn ? min * 4.1 : min * 0.2, wifi = min * 0.6, total = screen + wifi + min * 2.5;
                    c.pl(String.format(Locale.ROOT, "    Capacity: 3000, Computed drain: %.1f, actual drain: %d-%d", total, (int) total, (int) total + 30));
                    c.pl(String.format(Locale.ROOT, "    Screen: %.2f Excluded from smearing", screen));
                    c.pl(String.format(Locale.ROOT, "    Uid 0: %.2f ( cpu=%.2f wake=%.3f ) Excluded from smearing", min * 1.1, min * 1.0, min * 0.1));
                    for (Pkg k : p.packages.values()) {
                        Proc pr = p.appProc(k.name);
                        if (pr == null || k.system) continue;
                        double age = Math.min(min, (System.currentTimeMillis() - pr.start) / 60000.0), share = k.name.equals(p.foreground) ? 1.3 : 0.1;
                        c.pl(String.format(Locale.ROOT, "    Uid u0a%d: %.2f ( cpu=%.2f wake=%.3f wifi=%.3f gps=%.3f ) Including smearing: %.2f ( proportional=%.3f )",
                                k.uid - 10000, age * share, age * share * 0.8, age * 0.01, age * share * 0.18, age * 0.01, age * share * 1.2, age * share * 0.2));
                    }
                    c.pl(String.format(Locale.ROOT, "    Wifi: %.2f ( cpu=%.3f wifi=%.2f ) Including smearing: %.2f ( proportional=%.3f )", wifi, wifi * 0.05, wifi * 0.95, wifi * 1.2, wifi * 0.2));
                    c.pl(String.format(Locale.ROOT, "    Bluetooth: %.3f ( cpu=%.3f bt=%.3f )", min * 0.02, min * 0.001, min * 0.019));
                    c.pl(String.format(Locale.ROOT, "    Idle: %.2f Excluded from smearing", min * 0.8));
                    c.pl("");
                    return 0;
                }
                case "power":
                    c.pl("POWER MANAGER (dumpsys power)\n\nPower Manager State:\n  mDirty=0x0\n  mWakefulness=" + (p.screenOn ? "Awake" : "Asleep")
                            + "\n  mWakefulnessChanging=false\n  mIsPowered=" + p.plugged + "\n  mPlugType=" + (p.plugged ? 2 : 0) + "\n  mBatteryLevel=" + p.batteryLevel
                            + "\n  mStayOn=false\n  mProximityPositive=false\n  mBootCompleted=true\n  mSystemReady=true\n  mHoldingWakeLockSuspendBlocker=false\n  mHoldingDisplaySuspendBlocker="
                            + p.screenOn + "\n  mScreenBrightnessSetting=" + p.settings.get("system:screen_brightness") + "\n\nDisplay Power: state=" + (p.screenOn ? "ON" : "OFF"));
                    return 0;
                case "window": {
                    boolean land = (p.rotation & 1) == 1;
                    int w = land ? NBSPhoneStub.HEIGHT : NBSPhoneStub.WIDTH, h = land ? NBSPhoneStub.WIDTH : NBSPhoneStub.HEIGHT;
                    if (arg.equals("displays") || arg.equals("d")) {
                        c.pl("WINDOW MANAGER DISPLAY CONTENTS (dumpsys window displays)\n  Display: mDisplayId=0\n    init=" + NBSPhoneStub.WIDTH + "x" + NBSPhoneStub.HEIGHT + " "
                                + NBSPhoneStub.DENSITY + "dpi cur=" + w + "x" + h + " app=" + w + "x" + (h - 144) + " rng=1080x1008-1920x1848\n    deferred=false layoutNeeded=false");
                        return 0;
                    }
                    Pkg k = p.packages.get(p.foreground);
                    String win = k == null ? "StatusBar" : k.name + "/" + (k.activity == null ? k.name + ".MainActivity" : k.activity);
                    c.pl("WINDOW MANAGER WINDOWS (dumpsys window windows)\n  Window #0 Window{" + Integer.toHexString(win.hashCode() & 0xfffffff) + " u0 " + win + "}:\n    mDisplayId=0 stackId=1 mSession=Session{1234 " + p.pidOf(p.foreground) + ":u0a10061}");
                    c.pl("\n  mCurrentFocus=Window{" + Integer.toHexString(win.hashCode() & 0xfffffff) + " u0 " + win + "}\n  mFocusedApp=AppWindowToken{5d3a1 token=Token{7b2c " + win + "}}");
                    c.pl("  mDisplayFrozen=false mRotation=" + p.rotation + " mAltOrientation=false");
                    return 0;
                }
                case "package": {
                    String name = r.isEmpty() ? "" : r.get(r.size() - 1);
                    Pkg k = p.packages.get(name);
                    if (k == null) {
                        c.pl("Unable to find package: " + name);
                        return 0;
                    }
                    String dir = NBSPhoneStub.parent(k.apkPath), t = df.format(new Date(k.installTime));
                    if (k.activity != null)
                        c.pl("Activity Resolver Table:\n  Non-Data Actions:\n      android.intent.action.MAIN:\n        5f1c2a3 " + NBSPhoneStub.shortActivity(k) + " filter 3f2a1b\n");
                    c.pl("Packages:\n  Package [" + k.name + "] (" + Integer.toHexString(k.name.hashCode() & 0xfffffff) + "):\n    userId=" + k.uid + "\n    pkg=Package{a1b2c3 " + k.name + "}");
                    c.pl("    codePath=" + dir + "\n    resourcePath=" + dir + "\n    legacyNativeLibraryDir=" + dir + "/lib\n    primaryCpuAbi=null\n    secondaryCpuAbi=null");
                    c.pl("    versionCode=" + k.versionCode + " minSdk=16 targetSdk=25\n    versionName=" + k.versionName + "\n    splits=[base]\n    apkSigningVersion=2");
                    c.pl("    applicationInfo=ApplicationInfo{a1b2c3 " + k.name + "}\n    flags=[ " + (k.system ? "SYSTEM " : "") + "HAS_CODE ALLOW_CLEAR_USER_DATA ALLOW_BACKUP ]\n    dataDir=/data/user/0/" + k.name);
                    c.pl("    timeStamp=" + t + "\n    firstInstallTime=" + t + "\n    lastUpdateTime=" + t + "\n    installPermissionsFixed=true installStatus=1");
                    c.pl("    User 0: ceDataInode=" + (100000 + k.uid) + " installed=true hidden=false suspended=false stopped=" + (p.appProc(k.name) == null) + " notLaunched=false enabled=0");
                    return 0;
                }
                case "meminfo": {
                    if (arg.isEmpty()) {
                        long[] m = meminfo();
                        c.pl("Applications Memory Usage (in Kilobytes):\nUptime: " + uptimeSec() * 1000 + " Realtime: " + uptimeSec() * 1000 + "\n\nTotal RAM: " + m[0] + "K\n Free RAM: " + m[2] + "K");
                        return 0;
                    }
                    Proc pr = arg.matches("\\d+") ? p.procs.get(Integer.parseInt(arg)) : p.appProc(arg);
                    if (pr == null) {
                        c.pl("No process found for: " + arg);
                        return 0;
                    }
                    long age = (System.currentTimeMillis() - pr.start) / 1000;
                    long nat = 14000 + age % 120 * 40 + pr.pid % 900, dal = 9000 + age % 90 * 60, dalo = 1500 + age % 30 * 5, gfxm = 12000 + (pr.pkg.equals(p.foreground) ? 4000 : 0);
                    long so = 5200, dex = 3100, total = nat + dal + dalo + 320 + so + dex + 2100 + gfxm + 450;
                    c.pl("Applications Memory Usage (in Kilobytes):\nUptime: " + uptimeSec() * 1000 + " Realtime: " + uptimeSec() * 1000 + "\n\n** MEMINFO in pid " + pr.pid + " [" + pr.name + "] **");
                    c.pl("                   Pss  Private  Private  SwapPss     Heap     Heap     Heap\n                 Total    Dirty    Clean    Dirty     Size    Alloc     Free\n                ------   ------   ------   ------   ------   ------   ------");
                    c.pl(String.format("  Native Heap %8d %8d %8d %8d %8d %8d %8d", nat, nat - 40, 0, 12, nat + 6000, nat + 2000, 4000));
                    c.pl(String.format("  Dalvik Heap %8d %8d %8d %8d %8d %8d %8d", dal, dal - 100, 0, 0, dal * 2, dal + 1500, dal - 1500));
                    c.pl(String.format(" Dalvik Other %8d %8d %8d %8d", dalo, dalo, 0, 0));
                    c.pl(String.format("        Stack %8d %8d %8d %8d", 320, 320, 0, 0));
                    c.pl(String.format("     .so mmap %8d %8d %8d %8d", so, 400, 2600, 0));
                    c.pl(String.format("    .dex mmap %8d %8d %8d %8d", dex, 4, 2500, 0));
                    c.pl(String.format("    .art mmap %8d %8d %8d %8d", 2100, 1700, 0, 0));
                    c.pl(String.format("   EGL mtrack %8d %8d %8d %8d", gfxm * 3 / 4, gfxm * 3 / 4, 0, 0));
                    c.pl(String.format("    GL mtrack %8d %8d %8d %8d", gfxm / 4, gfxm / 4, 0, 0));
                    c.pl(String.format("      Unknown %8d %8d %8d %8d", 450, 450, 0, 0));
                    c.pl(String.format("        TOTAL %8d %8d %8d %8d %8d %8d %8d", total, total - 6000, 5100, 12, nat + 6000 + dal * 2, nat + dal + 3500, 4000 + dal - 1500));
                    c.pl("\n App Summary\n                       Pss(KB)\n                        ------");
                    c.pl(String.format("           Java Heap: %8d\n         Native Heap: %8d\n                Code: %8d\n               Stack: %8d\n            Graphics: %8d\n       Private Other: %8d\n              System: %8d",
                            dal + 1700, nat - 40, 7500, 320, gfxm, dalo + 450, total - (dal + 1700) - (nat - 40) - 7500 - 320 - gfxm - dalo - 450));
                    c.pl(String.format("\n               TOTAL: %8d       TOTAL SWAP PSS: %8d\n\n Objects\n               Views: %8d         ViewRootImpl: %8d\n         AppContexts: %8d           Activities: %8d",
                            total, 12, 60 + age % 40, 1, 3, 1));
                    return 0;
                }
                case "gfxinfo": {
                    Proc pr = p.appProc(arg);
                    if (pr == null) {
                        c.pl("No process found for: " + arg);
                        return 0;
                    }
                    if (r.contains("reset")) p.gfx.remove(arg);
                    long[] g = p.gfx.getOrDefault(arg, new long[3]);
                    c.pl("Applications Graphics Acceleration Info:\nUptime: " + uptimeSec() * 1000 + " Realtime: " + uptimeSec() * 1000 + "\n\n** Graphics info for pid " + pr.pid + " [" + arg + "] **\n");
                    c.pl("Stats since: " + (pr.start - p.bootMillis + 5000000) * 1000000L + "ns\nTotal frames rendered: " + g[0] + "\nJanky frames: " + g[1]
                            + String.format(Locale.ROOT, " (%.2f%%)", g[0] == 0 ? 0 : g[1] * 100.0 / g[0]));
                    c.pl("50th percentile: 8ms\n90th percentile: 13ms\n95th percentile: 17ms\n99th percentile: 32ms\nNumber Missed Vsync: " + g[2]
                            + "\nNumber High input latency: 0\nNumber Slow UI thread: " + g[1] / 2 + "\nNumber Slow bitmap uploads: 0\nNumber Slow issue draw commands: " + g[1] / 3);
                    c.pl("HISTOGRAM: 5ms=" + g[0] / 3 + " 6ms=" + g[0] / 4 + " 7ms=" + g[0] / 6 + " 8ms=" + g[0] / 8 + " 9ms=" + g[0] / 10 + " 10ms=" + g[0] / 20);
                    c.pl("\nView hierarchy:\n\n  " + arg + "/" + arg + ".MainActivity/android.view.ViewRootImpl@4a3b1c\n  42 views, 38.20 kB of display lists\n\nTotal ViewRootImpl: 1\nTotal Views:        42");
                    return 0;
                }
                case "SurfaceFlinger": {
                    if (arg.equals("--latency-clear")) return 0;
                    if (arg.equals("--latency")) {
                        String layer = r.size() > 1 ? r.get(1) : "";
                        Pkg k = p.packages.get(p.foreground);
                        boolean live = p.screenOn && k != null && (layer.isEmpty() || layer.startsWith(k.name) || layer.equals("SurfaceView"));
                        StringBuilder sb = new StringBuilder("16666666\n");
                        long now = System.nanoTime();
                        for (int i = 126; i >= 0; i--) {
                            if (!live) {
                                sb.append("0\t0\t0\n");
                                continue;
                            }
                            long actual = now - i * 16666666L - p.rnd.nextInt(2000000);
                            long desired = actual - 8000000;
                            long ready = desired + (p.rnd.nextInt(12) == 0 ? 20000000 + p.rnd.nextInt(10000000) : p.rnd.nextInt(8000000));
                            sb.append(desired).append('\t').append(actual).append('\t').append(ready).append('\n');
                        }
                        c.p(sb.toString());
                        return 0;
                    }
                    c.pl("Build configuration: [sf] [libui] [libgui]\nDisplay 0 HWC layers:\n  " + p.foreground + "\n  StatusBar\n  NavigationBar");
                    return 0;
                }
                default:
                    c.pl("Can't find service: " + svc);
                    return 0;
            }
        }
    }
}
