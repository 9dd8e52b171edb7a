#!/usr/bin/env bash
# Builds and starts the Elasticsearch server (one real node) in the background on 127.0.0.1 at the
# given HTTP port (default 9200), waits until it answers, and writes its pid to target/es-PORT.pid
# of the project. Its data lives in target/es-PORT; its log in target/es-PORT.log.
set -euo pipefail
port="${1:-9200}"
root="$(cd "$(dirname "$0")/../.." && pwd)"
cd "$root/stubs/elasticsearch"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p "$root/target"
nohup java -Xms512m -Xmx512m -cp "target/classes:$(cat target/classpath.txt)" \
  com.talsatra.examplehost.search.SearchServer "$root/target/es-$port" "$port" > "$root/target/es-$port.log" 2>&1 &
echo $! > "$root/target/es-$port.pid"
for _ in $(seq 1 120); do
  if curl -sf "http://127.0.0.1:$port/_cluster/health" >/dev/null 2>&1; then
    exit 0
  fi
  sleep 1
done
echo "the search server did not start; see target/es-$port.log" >&2
exit 1
