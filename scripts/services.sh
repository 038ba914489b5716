#!/usr/bin/env bash
# Makes sure MariaDB and RabbitMQ run on this machine (installing Debian's packages where missing),
# then loads the time zones, the schema and the broker definitions. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! command -v rabbitmq-server >/dev/null && [ ! -x /usr/sbin/rabbitmq-server ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q rabbitmq-server
fi

if ! mariadb-admin -uroot ping >/dev/null 2>&1; then
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for _ in $(seq 60); do mariadb-admin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  rabbitmq-server -detached
  sleep 3
  rabbitmqctl -q await_startup
fi
rabbitmq-plugins -q enable rabbitmq_management >/dev/null

if [ "$(mariadb -uroot -N -e 'select count(*) from mysql.time_zone_name')" = 0 ]; then
  mariadb-tzinfo-to-sql /usr/share/zoneinfo 2>/dev/null | mariadb -uroot mysql
fi
mariadb -uroot < src/main/resources/db/schema.sql
rabbitmqctl -q import_definitions "$PWD/src/main/resources/rabbitmq/definitions.json"
for _ in $(seq 30); do curl -fs -u guest:guest http://127.0.0.1:15672/api/overview >/dev/null && break; sleep 1; done
