# Stand-in helper shared by run_mode_autotest.py and run_mode_monkey.py: asks run_server_http.py to run a mode.
#
#     ./venv/bin/python run_mode_<mode>.py PROJECT TASK NOWMS HTTPPORT
# POSTs {"mode", "project", "task", "now"} to http://127.0.0.1:HTTPPORT/run, which answers only when the run is over,
# prints what happened and exits 0 (1 if the server could not be reached). Python 3 standard library only.
import json
import sys
import urllib.request


def main(mode):
    if len(sys.argv) < 5:
        print("usage: run_mode_%s.py PROJECT TASK NOWMS HTTPPORT" % mode, flush=True)
        return 2
    project, task, now, port = sys.argv[1:5]
    body = {"mode": mode, "project": project, "task": task, "now": now}
    print("run_mode_%s: project %s, task %s, asking 127.0.0.1:%s to run" % (mode, project, task, port), flush=True)
    req = urllib.request.Request("http://127.0.0.1:%s/run" % port, data=json.dumps(body).encode(),
                                 headers={"Content-Type": "application/json"}, method="POST")
    try:
        with urllib.request.urlopen(req, timeout=3600) as resp:
            result = json.loads(resp.read() or b"{}")
    except (OSError, ValueError) as e:
        print("run_mode_%s: run failed: %s" % (mode, e), flush=True)
        return 1
    print("run_mode_%s: install %s ms, launch %s ms" % (mode, result.get("installTime"), result.get("launchTime")),
          flush=True)
    if result.get("monkey"):
        m = result["monkey"]
        print("run_mode_%s: %s -> state %s" % (mode, m.get("command"), m.get("state")), flush=True)
    print("run_mode_%s: run over, status %s" % (mode, result.get("status")), flush=True)
    return 0
