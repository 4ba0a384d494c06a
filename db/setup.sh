#!/bin/bash
# Starts the local PostgreSQL cluster if it is not running, creates the role neutrino
# (password neutrino) and each database named (default: neutrino) with the schema.
# A database that already exists is left as it is.
set -e
cd "$(dirname "$0")"
if ! pg_isready -q; then
	# With no postgres running, lock files left in a machine image may name a live process of another kind.
	pgrep -u postgres -x postgres >/dev/null ||
		rm -f /var/lib/postgresql/15/main/postmaster.pid /var/run/postgresql/.s.PGSQL.5432*
	pg_ctlcluster 15 main start || true
	for i in $(seq 30); do pg_isready -q && break; sleep 1; done
fi
as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(as_postgres -c "select 1 from pg_roles where rolname = 'neutrino'")" = 1 ] ||
	as_postgres -c "create role neutrino login password 'neutrino'"
for database in "${@:-neutrino}"; do
	if [ "$(as_postgres -c "select 1 from pg_database where datname = '$database'")" != 1 ]; then
		as_postgres -c "create database $database owner neutrino"
		PGPASSWORD=neutrino psql -h localhost -U neutrino -d "$database" -v ON_ERROR_STOP=1 -q -f schema.sql
	fi
done
