#!/usr/bin/env bash
# Starts the sound server stand-in, then MainActivity in Robolectric (the app's host here), which
# prints what the screen holds and saves target/screen.png; then stops the server.
set -eu
cd "$(dirname "$0")"
java stubs/server/soundserver/SoundServer.java 8765 stubs/sounds &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/localhost/8765) 2>/dev/null; do sleep 0.2; done
mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
