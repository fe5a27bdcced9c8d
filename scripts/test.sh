#!/usr/bin/env bash
# Builds the app and runs all tests under Robolectric against the local server of stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
started=$(bash stubs/server/start.sh)
trap '[ "$started" = started ] && bash stubs/server/stop.sh' EXIT
mvn -B test "$@"
