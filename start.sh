#!/usr/bin/env bash
# Starts the app under Robolectric (the host here): the stand-in server, MyApp and the launcher
# MainActivity; prints the screen's text and writes target/start.png. See README "Start".
set -euo pipefail
cd "$(dirname "$0")"
bash tools/install-android-tools.sh
exec mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false -Dsurefire.useFile=false "$@"
