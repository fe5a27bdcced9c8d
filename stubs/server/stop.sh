#!/bin/sh
# Stops the stand-in server that stubs/server/start.sh started (its pid is in target/stubs/server.pid).
cd "$(dirname "$0")/../.."
PIDFILE=target/stubs/server.pid
[ -f "$PIDFILE" ] || exit 0
PID=$(cat "$PIDFILE")
if grep -q StubServer "/proc/$PID/cmdline" 2>/dev/null; then
  kill "$PID"
  for i in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
fi
rm -f "$PIDFILE"
