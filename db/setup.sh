#!/bin/bash
# Starts the local PostgreSQL cluster if it is not running, creates the role neutrino
# (password neutrino) and each database named (default: neutrino) with the schema.
# A database that already exists is left as it is.
set -e
cd "$(dirname "$0")"
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(as_postgres -c "select 1 from pg_roles where rolname = 'neutrino'")" = 1 ] ||
	as_postgres -c "create role neutrino login password 'neutrino'"
for database in "${@:-neutrino}"; do
	if [ "$(as_postgres -c "select 1 from pg_database where datname = '$database'")" != 1 ]; then
		as_postgres -c "create database $database owner neutrino"
		PGPASSWORD=neutrino psql -h localhost -U neutrino -d "$database" -v ON_ERROR_STOP=1 -q -f schema.sql
	fi
done
