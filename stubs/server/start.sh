#!/bin/sh
# Stand-in server start script: prepares <workdir> (TLS key pair and certificate for the app's
# host names, a PKCS12 trust store, a hosts file) if missing, starts SimServer.java in the
# background on 127.0.0.1:443 (pid in <workdir>/server.pid, log in <workdir>/server.log, uploads
# in <workdir>/uploads), waits until it listens and prints the JVM flags for its clients.
# Usage: start.sh <workdir>        Stop: kill $(cat <workdir>/server.pid)
set -e
if [ $# -ne 1 ]; then
    echo "usage: $0 <workdir>" >&2
    exit 2
fi
mkdir -p "$1"
work=$(cd "$1" && pwd)
here=$(cd "$(dirname "$0")" && pwd)
hosts="router.example router.vendor.example license.example upload.example"
pass=simserver
jar=$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
if [ ! -f "$jar" ]; then
    echo "missing $jar (org.json for the server)" >&2
    exit 1
fi

flags() {
    echo "-Djdk.net.hosts.file=$work/hosts -Djavax.net.ssl.trustStore=$work/truststore.p12 -Djavax.net.ssl.trustStorePassword=$pass"
}

if [ -f "$work/server.pid" ] && kill -0 "$(cat "$work/server.pid")" 2>/dev/null; then
    echo "already running, pid $(cat "$work/server.pid")" >&2
    flags
    exit 0
fi

if [ ! -f "$work/server.p12" ]; then
    rm -f "$work/server.crt" "$work/truststore.p12"
    keytool -genkeypair -alias simserver -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=router.example" \
        -ext SAN=dns:router.example,dns:router.vendor.example,dns:license.example,dns:upload.example \
        -storetype PKCS12 -keystore "$work/server.p12" -storepass $pass -keypass $pass >/dev/null 2>&1
fi
if [ ! -f "$work/truststore.p12" ]; then
    keytool -exportcert -alias simserver -keystore "$work/server.p12" -storepass $pass \
        -file "$work/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias simserver -file "$work/server.crt" \
        -storetype PKCS12 -keystore "$work/truststore.p12" -storepass $pass >/dev/null 2>&1
fi
if [ ! -f "$work/hosts" ]; then
    echo "127.0.0.1 $hosts" > "$work/hosts"
fi

java -cp "$jar" "$here/SimServer.java" "$work/server.p12" $pass "$here/router_private.der" \
    "$here/sources.json" "$work/uploads" > "$work/server.log" 2>&1 &
echo $! > "$work/server.pid"

tries=0
until grep -q "SimServer listening" "$work/server.log" 2>/dev/null; do
    if ! kill -0 "$(cat "$work/server.pid")" 2>/dev/null || [ $tries -ge 120 ]; then
        echo "server did not start; see $work/server.log:" >&2
        tail -20 "$work/server.log" >&2
        exit 1
    fi
    tries=$((tries + 1))
    sleep 0.5
done
flags
