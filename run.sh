#!/bin/bash
# Starts the program as a user would: builds it, starts the stand-ins from stubs/,
# then MicroEmulator with the MIDlet and the JAD (under xvfb-run where no display is set).
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
CP="target/classes:stubs/phone:$(cat target/classpath.txt)"
BT_PORT=${BT_PORT:-8090}
JAVA_OPTS="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=$BT_PORT"
# SMS_NUMBER=<number> ./run.sh gives this phone a number that another one started here can send places to.
JAVA_OPTS="$JAVA_OPTS${SMS_NUMBER:+ -Dsms.number=$SMS_NUMBER}"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
# The navigation server stand-in, on the port that the JAD's Param-Server names.
java -cp "$CP" navserver.NavServer 18080 stubs/navserver/resources & pids+=($!)
# The GPS receiver stand-in, which starts the emulated Bluetooth stack's registry on $BT_PORT:
# it must be up before the phone's stack looks for it.
java -cp "$CP" gpsdevice.GpsReceiver "$BT_PORT" & pids+=($!)
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$BT_PORT) 2>/dev/null && break; sleep 0.2; done
EMU="java $JAVA_OPTS -cp $CP org.microemu.app.Main --appclassloader system --device device240x320/device.xml inca6270.IncaMidlet --propertiesjad IncaMidlet.jad"
if [ -z "$DISPLAY" ]; then
    exec_cmd="xvfb-run -a $EMU"
else
    exec_cmd="$EMU"
fi
$exec_cmd "$@"
