#!/usr/bin/env bash
# Installs and starts PostgreSQL and RabbitMQ from Debian's packages, and creates the database
# that application.conf names (user jobs, password jobs, database jobs).
set -e
if ! command -v rabbitmq-server >/dev/null || ! command -v pg_ctlcluster >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql rabbitmq-server
fi
service postgresql start
service rabbitmq-server start
for _ in $(seq 60); do rabbitmqctl -q await_startup 2>/dev/null && break; sleep 1; done
rabbitmqctl -q await_startup
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='jobs'\"" | grep -q 1 \
  || su postgres -c "psql -c \"CREATE USER jobs PASSWORD 'jobs'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='jobs'\"" | grep -q 1 \
  || su postgres -c "createdb -O jobs jobs"
