# Stand-in for the monkey ("Android Monkey") mode script: has run_server_http.py install, launch, then monkey the app.
# ./venv/bin/python run_mode_monkey.py PROJECT TASK NOWMS HTTPPORT; blocks until the monkey run is over.
import sys

from run_mode_common import main

if __name__ == "__main__":
    sys.exit(main("monkey"))
