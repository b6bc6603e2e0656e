#!/usr/bin/env bash
# Builds, then starts the user-service stand-in and the service; stopping the service stops both.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" userservice.UserService "${USERS_FILE:-stubs/users.json}" &
trap "kill $!" EXIT
java -Dpidfile.path=/dev/null -cp "$CP" play.core.server.ProdServerStart
