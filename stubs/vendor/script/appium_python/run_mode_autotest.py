# Stand-in for the autotest ("Android Appium") mode script: has run_server_http.py install and launch the app, then ends.
# ./venv/bin/python run_mode_autotest.py PROJECT TASK NOWMS HTTPPORT; the steps are run by appium_node/main.js.
import sys

from run_mode_common import main

if __name__ == "__main__":
    sys.exit(main("autotest"))
