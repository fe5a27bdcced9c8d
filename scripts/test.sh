#!/usr/bin/env bash
# Builds the app and runs all tests under Robolectric against the local server of stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
started=$(bash stubs/server/start.sh)
echo "$started"
case "$started" in *started*) trap 'bash stubs/server/stop.sh' EXIT ;; esac
mvn -B test "$@"
