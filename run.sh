#!/usr/bin/env bash
# Starts what the program needs (the Elasticsearch server and the cloud stand-in server, each unless one
# answers already), then the example host, which reads commands from standard input.
# Usage: ./run.sh [SETTINGS_FILE]   (default config/settings.properties)
set -euo pipefail
cd "$(dirname "$0")"
settings="${1:-config/settings.properties}"
setting() { local v; v=$(sed -n "s/^${1//./\\.} *= *//p" "$settings" | tail -1); echo "${v:-$2}"; }

mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
search_url=$(setting search.url http://127.0.0.1:9200)
ml_port=$(setting cloud.mlPort 8091)

started=""
trap '[ -z "$started" ] || kill $started 2>/dev/null || true' EXIT
if ! curl -sf "$search_url" >/dev/null 2>&1; then
  bash stubs/elasticsearch/start.sh "${search_url##*:}" >&2
  started=$(cat "target/es-${search_url##*:}.pid")
fi
if ! curl -s --noproxy '*' -o /dev/null "http://127.0.0.1:$ml_port/"; then
  bash stubs/cloud/start.sh "$settings" >&2
  started="$started $(cat "target/cloud-$ml_port.pid")"
fi

java -cp "target/classes:$(cat target/classpath.txt)" com.talsatra.examplehost.ExampleHost "$settings"
