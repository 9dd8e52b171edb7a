#!/usr/bin/env bash
# Starts what the program needs (the Elasticsearch server), then the example host, which reads
# commands from standard input. Usage: ./run.sh [SETTINGS_FILE]   (default config/settings.properties)
set -euo pipefail
cd "$(dirname "$0")"
settings="${1:-config/settings.properties}"

mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
search_url=$(sed -n 's/^search\.url *= *//p' "$settings" | tail -1)
search_url="${search_url:-http://127.0.0.1:9200}"

started=""
if ! curl -sf "$search_url" >/dev/null 2>&1; then
  bash stubs/elasticsearch/start.sh "${search_url##*:}" >&2
  started=$(cat "target/es-${search_url##*:}.pid")
fi
trap '[ -n "$started" ] && kill "$started" 2>/dev/null || true' EXIT

java -cp "target/classes:$(cat target/classpath.txt)" com.talsatra.examplehost.ExampleHost "$settings"
