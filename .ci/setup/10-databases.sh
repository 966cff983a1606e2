#!/usr/bin/env bash
# Installs (if missing) and starts the local servers the parts talk to, all on localhost:
#   MariaDB   127.0.0.1:3306  user security / password security, database security
#   PostgreSQL 127.0.0.1:5432 user postgres / password postgres
#   Redis     127.0.0.1:6379
# Safe to run more than once.
set -euo pipefail
need=()
command -v mariadbd >/dev/null || need+=(mariadb-server)
command -v redis-server >/dev/null || need+=(redis-server)
[ -x /usr/lib/postgresql/15/bin/postgres ] || ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
# MariaDB; SELECT ... INTO OUTFILE writes only to the columnar controller's import folder (its source.dir)
install -d -m 777 /tmp/coldb/columnarimport
if ! mysqladmin ping --silent 2>/dev/null; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
  (mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 --secure-file-priv=/tmp/coldb/columnarimport >/tmp/mariadb.log 2>&1 &)
  for i in $(seq 60); do mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS security;
CREATE USER IF NOT EXISTS 'security'@'localhost' IDENTIFIED BY 'security';
CREATE USER IF NOT EXISTS 'security'@'127.0.0.1' IDENTIFIED BY 'security';
GRANT ALL PRIVILEGES ON *.* TO 'security'@'localhost' WITH GRANT OPTION;
GRANT ALL PRIVILEGES ON *.* TO 'security'@'127.0.0.1' WITH GRANT OPTION;
FLUSH PRIVILEGES;
SQL
# PostgreSQL
pgver=$(ls /usr/lib/postgresql | sort -V | tail -1)
if ! pg_lsclusters -h 2>/dev/null | grep -q online; then
  pg_lsclusters -h | grep -q . || pg_createcluster "$pgver" main >/dev/null
  pg_ctlcluster "$pgver" main start
fi
su postgres -c "psql -q -c \"ALTER USER postgres PASSWORD 'postgres'\"" >/dev/null
# Redis
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' >/dev/null
  for i in $(seq 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
fi
echo "databases up: mariadb $(mysqladmin ping 2>&1 | tr -d '\n'), postgres $pgver, redis $(redis-cli -h 127.0.0.1 ping)"
