#!/bin/sh
# Optimizer's script: optimize.sh <column store> <table>[,<table>...] gathers the statistics of each table in the
# column store (PostgreSQL ANALYZE) as the grid user (coldb_grid_username, coldb_grid_passwd), with the settings of the
# controller whose script folder it is run from (../conf/coldb.properties of that folder): the column store is the
# database <column store> on coldb.ipaddress, or on premise (coldb.onpremise.build) the schema <column store> in the
# server's database (zdb.rowstore.onpremise.jbossDB.databaseName on zdb.rowstore.jbossDBIpAddr).
conf="$(cd "$(dirname "$0")/.." && pwd)/conf/coldb.properties"
prop() { sed -n "s/^$1=//p" "$conf"; }
export PGPASSWORD="$(prop coldb_grid_passwd)"
db="$1" host="$(prop coldb.ipaddress)"
if [ "$(prop coldb.onpremise.build)" = true ]; then
  db="$(prop zdb.rowstore.onpremise.jbossDB.databaseName)" host="$(prop zdb.rowstore.jbossDBIpAddr)"
  export PGPORT="$(prop coldb.postgres.conn.port)" PGOPTIONS="-c search_path=$1"
fi
for table in $(echo "$2" | tr ',' ' '); do
  echo 'ANALYZE :"table";' | psql -X -q -v ON_ERROR_STOP=1 -v table="$(echo "$table" | tr 'A-Z' 'a-z')" \
    -h "$host" -U "$(prop coldb_grid_username)" -d "$db" || exit 1
done
