#!/bin/bash
# ./run.sh test  - installs what is missing, starts the stand-in server, builds and runs the tests
# ./run.sh start - installs what is missing, starts the stand-in server and the app in Robolectric
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO=sudo
    $SUDO apt-get update -qq && $SUDO apt-get install -y -qq aapt android-framework-res
fi
if [ ! -d stubs/server/node_modules ]; then
    (cd stubs/server && npm ci --no-audit --no-fund)
fi

PORT=${STUB_PORT:-8089}
(cd stubs/server && PORT=$PORT exec node server.js) > target-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for i in $(seq 1 100); do
    [ -f stubs/server/run/truststore.p12 ] && curl -s -o /dev/null "http://127.0.0.1:$PORT/control/log" && break
    sleep 0.2
done

case "${1:-test}" in
    test)  mvn -B -Dstub.port=$PORT test ;;
    start) mvn -B -q -Dstub.port=$PORT -DskipTests test-compile exec:exec@start ;;
    *)     echo "usage: $0 test|start" >&2; exit 2 ;;
esac
