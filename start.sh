#!/bin/bash
# Builds the suite, starts the stand-in game server in the background and installs the game over
# the air into MicroEmulator's window; the server stops when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
PORT=${PORT:-8088}
java stubs/server/GameServer.java "$PORT" stubs/story &
trap "kill $!" EXIT
until (: > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null; do sleep 0.2; done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT \
    -jar ~/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar \
    http://test.publisher.example/testgames/Yasoukyoku3.jad
