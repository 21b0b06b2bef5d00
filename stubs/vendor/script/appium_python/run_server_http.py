# Stand-in for the Appium test runner's HTTP server: installs and launches the task's app, and runs the monkey.
#
# Run by the controller (cwd vendor/script/appium_python) as
#     ./venv/bin/python run_server_http.py TASK SERIAL PORT CONFIGJSON
# CONFIGJSON: {"APKPATH", "MAINACTIVITY", "PACKAGENAME", "Users": [...], "Devices": [{"deviceid", "serverport", ...}]}
# (a package or activity left empty is read from the apk with `aapt dump badging`).
#
# Prints "Start Server..." once it listens on 127.0.0.1:PORT, then answers:
#   GET  /status  -> {"status": 0, "task", "serial", "running"}
#   POST /run     {"mode": "autotest"|"monkey", "project", "task", "now": ms, "events": N}
#       -> runs, and answers only when the run is over:
#          {"status": 0|1, "mode", "installTime", "launchTime", "monkey": {"command", "state", "output"} | null}
# A run prints, for the controller: "CURRENT_DEVICE: S", "CURRENT_TEST_ID: T", "CURRENT_TEST_START_TIME: ms",
# "APP_INSTALL_COMPLETE", "INSTALL_TIME: ms" (`adb -s S install -r APK`), "LAUNCH_TIME: ms"
# (`adb -s S shell am start -W -n PKG/ACTIVITY`: its TotalTime, else the time the command took); a step that fails
# reports -1 as its time. Mode monkey then runs
# `adb -s S shell monkey -p PKG -v N` (N = "events", default 100) and prints its output; while it runs, the appium
# stand-in on Devices[0].serverport is told so (POST /stub/state), so that appium_node/main.js waits for it.
# Python 3 standard library only.
import json
import os
import re
import subprocess
import sys
import threading
import time
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DEFAULT_MONKEY_EVENTS = 100
# Words the controller looks for in this program's output; echoed adb output must not carry them.
TAGS = ("Start Server...", "APP_INSTALL_COMPLETE", "INSTALL_TIME: ", "LAUNCH_TIME: ",
        "CURRENT_DEVICE: ", "CURRENT_TEST_ID: ", "CURRENT_TEST_START_TIME: ")

TASK, SERIAL, PORT = sys.argv[1], sys.argv[2], int(sys.argv[3])
CONFIG = json.loads(sys.argv[4]) if len(sys.argv) > 4 and sys.argv[4].strip() else {}
LOG_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "log", TASK, SERIAL)
out_lock = threading.Lock()
run_lock = threading.Lock()


def say(line):
    """Prints a line at once (the controller reads it through a pipe) and keeps it in log/TASK/SERIAL/."""
    with out_lock:
        print(line, flush=True)
        try:
            os.makedirs(LOG_DIR, exist_ok=True)
            with open(os.path.join(LOG_DIR, "run_server_http.log"), "a") as f:
                f.write("%s %s\n" % (time.strftime("%Y-%m-%d %H:%M:%S"), line))
        except OSError:
            pass


def echo(prefix, text):
    for line in text.splitlines():
        for tag in TAGS:
            line = line.replace(tag, tag.replace("_", "-").replace(": ", "= ").replace("...", " ..."))
        if line.strip():
            say("%s%s" % (prefix, line))


def run(cmd, timeout):
    """Runs a host command; returns (exit code, output, elapsed ms). Exit code -1 if it could not run or timed out."""
    t0 = time.monotonic()
    try:
        p = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, timeout=timeout,
                           stdin=subprocess.DEVNULL)
        rc, out = p.returncode, p.stdout.decode("utf-8", "replace")
    except subprocess.TimeoutExpired as e:
        rc, out = -1, (e.output or b"").decode("utf-8", "replace") + "\n(timed out after %ds)" % timeout
    except OSError as e:
        rc, out = -1, str(e)
    return rc, out, int((time.monotonic() - t0) * 1000)


def app_info():
    """(apk, package, activity) from CONFIGJSON, the blanks filled in from `aapt dump badging APK`."""
    apk = CONFIG.get("APKPATH", "") or ""
    pkg = CONFIG.get("PACKAGENAME", "") or ""
    act = CONFIG.get("MAINACTIVITY", "") or ""
    if apk and (not pkg or not act) and os.path.isfile(apk):
        rc, out, _ = run(["aapt", "dump", "badging", apk], 60)
        m = re.search(r"^package: name='([^']*)'", out, re.M)
        if m and not pkg:
            pkg = m.group(1)
        m = re.search(r"^launchable-activity: name='([^']*)'", out, re.M)
        if m and not act:
            act = m.group(1)
    return apk, pkg, act


def appium_state(**state):
    """Tells the appium stand-in (Devices[0].serverport) about a job of ours; main.js reads it there."""
    try:
        port = int(CONFIG["Devices"][0]["serverport"])
    except (KeyError, IndexError, TypeError, ValueError):
        return
    try:
        req = urllib.request.Request("http://127.0.0.1:%d/stub/state" % port, data=json.dumps(state).encode(),
                                     headers={"Content-Type": "application/json"}, method="POST")
        urllib.request.urlopen(req, timeout=5).read()
    except OSError as e:
        say("appium stand-in not told (%s)" % e)


def install(apk):
    if not apk or not os.path.isfile(apk):
        say("INSTALL: apk not found: %s" % apk)
        return -1
    rc, out, ms = run(["adb", "-s", SERIAL, "install", "-r", apk], 600)
    echo("INSTALL: ", out)
    ok = rc == 0 and "Success" in out and "Failure" not in out
    return ms if ok else -1


def launch(pkg, act):
    if not pkg or not act:
        say("LAUNCH: no package or launchable activity (package '%s', activity '%s')" % (pkg, act))
        return -1
    rc, out, ms = run(["adb", "-s", SERIAL, "shell", "am", "start", "-W", "-n", "%s/%s" % (pkg, act)], 120)
    echo("LAUNCH: ", out)
    failed = rc != 0 or re.search(r"^(Error|Exception|java\.)", out, re.M)
    total = re.search(r"^TotalTime: (\d+)", out, re.M)  # the phone's own measure, when it gives one
    return -1 if failed else int(total.group(1)) if total else ms


def monkey(pkg, events):
    cmd = ["adb", "-s", SERIAL, "shell", "monkey", "-p", pkg, "-v", str(events)]
    title = " ".join(cmd[4:])
    say("MONKEY: %s" % title)
    lines, state = [], 1
    try:
        p = subprocess.Popen(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, stdin=subprocess.DEVNULL)
        for raw in p.stdout:
            line = raw.decode("utf-8", "replace").rstrip("\r\n")
            lines.append(line)
            echo("MONKEY: ", line)
        rc = p.wait()
        text = "\n".join(lines)
        bad = re.search(r"monkey aborted|// CRASH|// NOT RESPONDING|^Error|No activities found", text, re.M | re.I)
        state = 0 if rc == 0 and not bad else 1
    except OSError as e:
        lines.append(str(e))
        say("MONKEY: %s" % e)
    return {"command": title, "state": state, "output": lines[-50:]}


def do_run(req):
    mode = req.get("mode", "autotest")
    events = int(req.get("events") or DEFAULT_MONKEY_EVENTS)
    apk, pkg, act = app_info()
    say("RUN: mode %s, task %s, device %s, apk %s, package %s, activity %s" % (mode, TASK, SERIAL, apk, pkg, act))
    say("CURRENT_DEVICE: %s" % SERIAL)
    say("CURRENT_TEST_ID: %s" % req.get("task", TASK))
    if re.fullmatch(r"\d+", str(req.get("now", ""))):
        say("CURRENT_TEST_START_TIME: %s" % req["now"])
    if mode == "monkey":
        appium_state(busy=True, job="monkey -p %s -v %d" % (pkg, events), jobState=-1)
    else:
        appium_state(busy=False, job="", jobState=-1)
    install_ms = install(apk)
    say("APP_INSTALL_COMPLETE")
    say("INSTALL_TIME: %d" % install_ms)
    launch_ms = launch(pkg, act)
    say("LAUNCH_TIME: %d" % launch_ms)
    result = {"mode": mode, "installTime": install_ms, "launchTime": launch_ms, "monkey": None}
    ok = install_ms >= 0 and launch_ms >= 0
    if mode == "monkey":
        m = monkey(pkg, events) if pkg else {"command": "monkey", "state": 1, "output": ["no package"]}
        appium_state(busy=False, jobState=m["state"])
        result["monkey"] = m
        ok = ok and m["state"] == 0
    result["status"] = 0 if ok else 1
    say("RUN_DONE: mode %s, status %d" % (mode, result["status"]))
    return result


class Handler(BaseHTTPRequestHandler):
    def reply(self, obj, code=200):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.reply({"status": 0, "task": TASK, "serial": SERIAL, "running": run_lock.locked()})

    def do_POST(self):
        if self.path.split("?")[0] != "/run":
            self.reply({"status": 1, "error": "unknown path %s" % self.path}, 404)
            return
        try:
            n = int(self.headers.get("Content-Length") or 0)
            req = json.loads(self.rfile.read(n) or b"{}")
        except ValueError as e:
            self.reply({"status": 1, "error": "bad body: %s" % e}, 400)
            return
        with run_lock:
            result = do_run(req)
        self.reply(result)

    def log_message(self, fmt, *args):
        say("HTTP: %s" % (fmt % args))


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    server.daemon_threads = True
    say("Start Server... 127.0.0.1:%d (task %s, device %s)" % (PORT, TASK, SERIAL))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
