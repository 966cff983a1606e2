#!/usr/bin/env bash
# Columnar store controller: creates its admin database in MariaDB and its column store database (and the
# ANSI check's test database) in PostgreSQL, and maps this machine (127.0.0.1) to a column store node.
# Safe to run more than once.
set -euo pipefail
cd "$(dirname "$0")/../.."
conf=coldb/conf/ZohoDB
mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS coldb_admin"
mariadb -uroot coldb_admin < $conf/coldb-admin.sql
mariadb -uroot coldb_admin <<'SQL'
INSERT IGNORE INTO ServerAccount (NAME, VALUE) VALUES ('coldb-username', 'postgres'), ('coldb-password', 'postgres');
INSERT IGNORE INTO UserCredentials (ZSOID, ZUID, SCHEMANAME, USERNAME, PASSWORD, IPADDRESS) VALUES (1, 1, 'coldb_admin', 'security', 'security', '127.0.0.1');
INSERT IGNORE INTO ColDBNodes (NODEID, IPADDRESS, DBTYPE) VALUES (1, '127.0.0.1', 'CStore');
INSERT IGNORE INTO SyncThreadConfiguration (NODEID, MAXCORETHREADS, MAXRUNNABLETHREADS) VALUES (1, 5, 5);
INSERT IGNORE INTO UserCredentials (ZSOID, ZUID, SCHEMANAME, USERNAME, PASSWORD, IPADDRESS, NODEID) VALUES (1000, 1000, 'coldb_user_1000', 'security', 'security', '127.0.0.1', 1);
SQL
mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS coldb_user_1000"
mariadb -uroot coldb_user_1000 < $conf/coldb-user.sql
mariadb -uroot coldb_user_1000 < $conf/sample-customer.sql
export PGPASSWORD=postgres
for db in reports reports_test; do
  psql -q -h 127.0.0.1 -U postgres -tc "SELECT 1 FROM pg_database WHERE datname='$db'" | grep -q 1 \
    || psql -q -h 127.0.0.1 -U postgres -c "CREATE DATABASE $db"
  PGOPTIONS="-c client_min_messages=warning" psql -q -h 127.0.0.1 -U postgres -d $db -f $conf/coldb-reports.sql >/dev/null
done
echo "columnar databases ready: coldb_admin (MariaDB), reports and reports_test (PostgreSQL)"
