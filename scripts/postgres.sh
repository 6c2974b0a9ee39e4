#!/usr/bin/env bash
# Starts the machine's PostgreSQL cluster (installing the server or creating a cluster when there is
# none) and makes role, database and schema "lasso" (password "lasso") when they are missing.
set -eu
if ! command -v pg_lsclusters >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
read -r ver name port status _ < <(pg_lsclusters -h | head -n 1) || true
if [ -z "${ver:-}" ]; then
  ver=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
  pg_createcluster "$ver" main
  read -r ver name port status _ < <(pg_lsclusters -h | head -n 1)
fi
[ "$status" = online ] || pg_ctlcluster "$ver" "$name" start
sql() { runuser -u postgres -- psql -p "$port" -qtAX "$@"; }
[ "$(sql -c "SELECT 1 FROM pg_roles WHERE rolname = 'lasso'")" = 1 ] ||
  sql -c "CREATE ROLE lasso LOGIN PASSWORD 'lasso'"
[ "$(sql -c "SELECT 1 FROM pg_database WHERE datname = 'lasso'")" = 1 ] ||
  sql -c "CREATE DATABASE lasso OWNER lasso"
sql -d lasso -c "CREATE SCHEMA IF NOT EXISTS lasso AUTHORIZATION lasso"
