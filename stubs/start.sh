#!/bin/bash
# Starts the controller (main/NBSController) from the project's root with the stand-ins it needs:
# the task platform (NBSPlatformStub, its console is this terminal) and a phone (NBSPhoneStub, 127.0.0.1:5555).
#   bash stubs/start.sh            build, then start all three
#   bash stubs/start.sh phone 5557 start one more phone (adb lists it as emulator-5556)
cd "$(dirname "$0")/.."
if [ "$1" = phone ]; then
    exec java -cp "$(cat target/run.classpath)" com.calvevo.stubs.NBSPhoneStub "${2:-5557}"
fi
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/deps.classpath || exit 1
echo "target/classes:target/test-classes:$(cat target/deps.classpath)" > target/run.classpath
CP="$(cat target/run.classpath)"
exec 3<&0
java -cp "$CP" com.calvevo.stubs.NBSPlatformStub <&3 &
java -cp "$CP" com.calvevo.stubs.NBSPhoneStub 5555 < /dev/null &
trap 'kill $(jobs -p) 2> /dev/null' EXIT
java -cp "$CP" com.calvevo.controller.main.NBSController < /dev/null
