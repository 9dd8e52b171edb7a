#!/usr/bin/env bash
# Starts the cloud stand-in server (com.talsatra.examplehost.cloud.CloudStandInServer) of the built program
# (target/classes, target/classpath.txt) in the background with the given settings file, waits until it is
# ready (all its services listen), and writes its pid to target/cloud-PORT.pid, its log to target/cloud-PORT.log
# (PORT: the setting cloud.mlPort, default 8091). It makes its keys first (make-keys.sh).
# Usage: bash stubs/cloud/start.sh SETTINGS_FILE
set -euo pipefail
settings="$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"
cd "$(dirname "$0")/../.."
bash stubs/cloud/make-keys.sh
port=$(sed -n 's/^cloud\.mlPort *= *//p' "$settings" | tail -1)
port="${port:-8091}"
nohup java -cp "target/classes:$(cat target/classpath.txt)" com.talsatra.examplehost.cloud.CloudStandInServer \
  "$settings" > "target/cloud-$port.log" 2>&1 &
echo $! > "target/cloud-$port.pid"
for _ in $(seq 1 60); do
  if grep -q "cloud stand-in server ready" "target/cloud-$port.log"; then
    exit 0
  fi
  kill -0 "$(cat "target/cloud-$port.pid")" 2>/dev/null || break
  sleep 0.5
done
kill "$(cat "target/cloud-$port.pid")" 2>/dev/null || true
echo "the cloud stand-in server did not start; see target/cloud-$port.log" >&2
exit 1
