#!/bin/sh
# Starts the stub server, the stand-in replacement for the app's backend: ./start.sh [PORT]
# Builds the jar when it is missing or older than its sources, schema or data. Runs in the
# foreground; the caller backgrounds it.
set -e
DIR="$(cd "$(dirname "$0")" && pwd)"
JAR="$DIR/target/stub-server.jar"
SCHEMA="$DIR/../../src/main/graphql/schema.sdl"
if [ ! -f "$JAR" ] || [ -n "$(find "$DIR/src" "$DIR/data" "$DIR/pom.xml" "$SCHEMA" -newer "$JAR" -print 2>/dev/null | head -1)" ]; then
  mvn -q -f "$DIR/pom.xml" package -DskipTests
fi
exec java -jar "$JAR" "${1:-8089}"
