#!/bin/bash
# Lays out ROOT/vendor, the folder the controller reads its device binaries and agent from, with the stand-ins of stubs/:
# the files of stubs/vendor (minicap, minitouch, ...) and the agent apk that Debian's aapt builds from stubs/agent.
set -e
cd "$(dirname "$0")/.."
mkdir -p vendor/MOCService
cp -r stubs/vendor/. vendor/
aapt package -f -M stubs/agent/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -F vendor/MOCService/com.appcam.androidclient.apk > /dev/null
# The automated-test runners (stubs/vendor/script): appium_python runs as ./venv/bin/python, here Debian's python3,
# and the folders the controller and the runners write to.
mkdir -p vendor/script/appium_python/venv/bin vendor/script/appium_python/log \
    vendor/script/appium_node/apk vendor/script/appium_node/test-case vendor/script/appium_node/log
ln -sfn /usr/bin/python3 vendor/script/appium_python/venv/bin/python
