#!/usr/bin/env bash
# Starts the app: the local server of stubs/, then SplashActivity under Robolectric as a phone's launcher
# would, twice, following the screens the app opens; prints each screen's text, pictures in target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
started=$(bash stubs/server/start.sh)
echo "$started"
case "$started" in *started*) trap 'bash stubs/server/stop.sh' EXIT ;; esac
mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false -DredirectTestOutputToFile=false "$@"
