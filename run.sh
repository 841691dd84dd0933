#!/bin/bash
# Builds, starts the stand-in web service (stubs/standin) on 127.0.0.1:18480 and starts Twitter2 in
# MicroEmulator's window, pointed at the service by settings only: the JVM's http(s) proxy and trust
# store, and the JAD's Operator-Proxy-Address/Port. The service stops when the emulator ends.
# Without a screen: xvfb-run -a ./run.sh
# SHARE=file:///root1/photo.jpg ./run.sh starts it as the phone does to share that file (the emulator's
# files are under ~/.microemulator/filesystem/, here root1/photo.jpg).
set -euo pipefail
cd "$(dirname "$0")"
PORT=18480   # the same port as Operator-Proxy-Port in stubs/twitter2.jad

mvn -q -B -DskipTests process-classes
mvn -q -B dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"

mkdir -p target/standin
LOG=target/standin/service.log
java -cp target/classes standin.StandIn "$PORT" target/standin > "$LOG" 2>&1 &
SERVICE=$!
EMULATOR=
trap 'kill $SERVICE $EMULATOR 2>/dev/null || true' EXIT
trap 'exit 130' INT TERM HUP
for _ in $(seq 1 60); do
    grep -q "listening" "$LOG" && break
    kill -0 "$SERVICE" 2>/dev/null || { cat "$LOG"; exit 1; }
    sleep 0.5
done
grep -q "listening" "$LOG" || { echo "the stand-in service did not start"; cat "$LOG"; exit 1; }
cat "$LOG"

java -cp "$CP:stubs" -javaagent:target/phone-agent.jar ${SHARE:+-Dstandin.share=$SHARE} \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$PORT" \
    -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    org.microemu.app.Main --device device/device.xml --rms file --appclassloader system \
    com.sonyericsson.twitter.Twitter2 --propertiesjad stubs/twitter2.jad &
EMULATOR=$!
wait "$EMULATOR"
