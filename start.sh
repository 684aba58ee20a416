#!/usr/bin/env bash
# The start: builds, brings up the stand-ins (the box in its own network namespace, as on a LAN;
# the cloud on this machine) and runs the app from SplashActivity under Robolectric, driven by
# stdin (see stubs/host/.../StartDriver.java for the commands). Run as root.
# Switches for the runs: BOX=off (no box at all), DISCOVERY=off (the box does not answer UDP and
# the cloud gives no LAN address: connections go through the proxy), BOX_PASSWORD=... (the box
# asks for login), TOKEN_LIFETIME=seconds (the cloud's access tokens expire sooner).
set -euo pipefail
cd "$(dirname "$0")"
NS=easylink-lan
APP_IP=10.203.0.1
BOX_IP=10.203.0.2
BROADCAST=10.203.0.255

mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
REPO=$(mvn -q -B help:evaluate -Dexpression=settings.localRepository -DforceStdout </dev/null 2>/dev/null | sed "s/\x1b\[[0-9;]*m//g")
[ -n "$REPO" ] || REPO="$HOME/.m2/repository"

pids=()
cleanup() {
    for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done
    ip netns pids "$NS" 2>/dev/null | xargs -r kill 2>/dev/null || true
    ip link del veth-app 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
}
trap cleanup EXIT
cleanup

# A LAN of two: this side and the box.
ip netns add "$NS"
ip link add veth-app type veth peer name veth-box
ip link set veth-box netns "$NS"
ip addr add "$APP_IP/24" dev veth-app
ip link set veth-app up
ip netns exec "$NS" ip addr add "$BOX_IP/24" dev veth-box
ip netns exec "$NS" ip link set veth-box up
ip netns exec "$NS" ip link set lo up

UDP=30303
LAN_IP=$BOX_IP
[ "${DISCOVERY:-on}" = off ] && { UDP=0; LAN_IP=-; }
if [ "${BOX:-on}" != off ]; then
    ip netns exec "$NS" java -cp "$CP" com.sollevia.stub.box.EasylinkBox stubs/box/box.json 0.0.0.0 80 $UDP \
        ${BOX_PASSWORD:+"$BOX_PASSWORD"} >target/box.log 2>&1 &
    pids+=($!)
fi
java -cp "$CP" com.sollevia.stub.cloud.CloudServer "http://$BOX_IP:80/cgi-bin/api.cgi" "$LAN_IP" \
    target/cloud.p12 changeit 127.0.0.1 443 8090 ${TOKEN_LIFETIME:+"$TOKEN_LIFETIME"} >target/cloud.log 2>&1 &
pids+=($!)
java -cp "$CP" com.sollevia.stub.mail.SmtpStandIn 2525 >target/mail.log 2>&1 &
pids+=($!)

# The stand-ins must answer before the app starts: the box over the LAN link.
for i in $(seq 1 100); do
    if { [ "${BOX:-on}" = off ] || (exec 3<>"/dev/tcp/$BOX_IP/80") 2>/dev/null; } \
        && (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/2525) 2>/dev/null; then
        break
    fi
    [ "$i" = 100 ] && { echo "the stand-ins did not start (target/*.log)" >&2; exit 1; }
    sleep 0.2
done
echo "box stand-in on $BOX_IP (LAN $NS), cloud on 127.0.0.1:443 and :8090, mail on :2525 (target/mail.log)" >&2

java -cp "$CP" -Deasylink.discovery.address="$BROADCAST" -Djdk.net.hosts.file=stubs/cloud/hosts \
    -Djavax.net.ssl.trustStore=target/cloud-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.net=ALL-UNNAMED \
    -Dmaven.repo.local="$REPO" -Drobolectric.logging=stderr \
    org.junit.runner.JUnitCore com.sollevia.stub.host.StartDriver 2>target/app.log | grep --line-buffered -v "^\(JUnit version\|Time: \|OK (1 test)\|\.\)$"
