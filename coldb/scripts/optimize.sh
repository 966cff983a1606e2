#!/bin/sh
# Optimizer's script: optimize.sh <column store database> <table>[,<table>...] gathers the statistics of each
# table in the column store (PostgreSQL ANALYZE), reached with the controller's settings in ../conf/coldb.properties.
conf="$(dirname "$0")/../conf/coldb.properties"
prop() { sed -n "s/^$1=//p" "$conf"; }
export PGPASSWORD="$(prop coldb_grid_passwd)"
for table in $(echo "$2" | tr ',' ' '); do
  echo 'ANALYZE :"table";' | psql -X -q -v ON_ERROR_STOP=1 -v table="$(echo "$table" | tr 'A-Z' 'a-z')" \
    -h "$(prop coldb.ipaddress)" -U "$(prop coldb_grid_username)" -d "$1" || exit 1
done
