#!/usr/bin/env bash
# Starts the program with what it needs: the services, schema and broker definitions, the API
# stand-in (stubs/api) and the jar. Logs go to run/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p run
bash scripts/services.sh
if ! curl -s -o /dev/null http://127.0.0.1:18080/; then
  nohup java stubs/api/ApiStandIn.java 18080 run/api-requests.log > run/api-stand-in.log 2>&1 &
  echo $! > run/api-stand-in.pid
fi
mvn -B -q -DskipTests package
nohup java -Duser.timezone=Africa/Nairobi -Duof.events.dir="${UOF_EVENTS_DIR:-stubs/uof-sdk/events}" \
  -jar target/sportsbook-1.0.0.jar > run/sportsbook.log 2>&1 &
echo $! > run/sportsbook.pid
echo "started: log in run/sportsbook.log, API requests in run/api-requests.log"
