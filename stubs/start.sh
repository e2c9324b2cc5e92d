#!/usr/bin/env bash
# Starts the mod in the stand-in host (builds first when needed); typed lines come from standard input.
# Usage: bash stubs/start.sh [world folder, default run/world]
set -euo pipefail
cd "$(dirname "$0")/.."
for jdk in /usr/lib/jvm/temurin-25-jdk-amd64 /usr/lib/jvm/temurin-25-jdk-arm64 /usr/lib/jvm/temurin-25-jdk-*; do
  if [ -x "$jdk/bin/java" ]; then export JAVA_HOME="$jdk"; break; fi
done
if [ ! -f 001_undertalepowers/target/classpath.txt ] || [ ! -f stubs/target/stubs-1.0.0.jar ]; then
  mvn -q -B install -DskipTests >&2
fi
exec "$JAVA_HOME/bin/java" -javaagent:stubs/target/stubs-1.0.0.jar \
  -cp "001_undertalepowers/target/classes:$(cat 001_undertalepowers/target/classpath.txt)" host.Host "${1:-run/world}"
