#!/bin/bash
# Lays out ROOT/vendor, the folder the controller reads its device binaries and agent from, with the stand-ins of stubs/:
# the files of stubs/vendor (minicap, minitouch, ...) and the agent apk that Debian's aapt builds from stubs/agent.
set -e
cd "$(dirname "$0")/.."
mkdir -p vendor/MOCService
cp -r stubs/vendor/. vendor/
aapt package -f -M stubs/agent/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -F vendor/MOCService/com.appcam.androidclient.apk > /dev/null
