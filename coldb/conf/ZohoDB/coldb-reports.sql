-- Column store database of the columnar store controller (PostgreSQL): instance and sync metadata.
CREATE TABLE IF NOT EXISTS ColDBInstance (INSTANCEID BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS ColTableSyncStatus (INSTANCEID BIGINT NOT NULL, DBID BIGINT NOT NULL, TABLEID BIGINT NOT NULL, STARTTIME BIGINT NOT NULL, ENDTIME BIGINT NOT NULL, LASTSYNCFLAG INT NOT NULL, PRIMARY KEY (INSTANCEID, TABLEID));
CREATE TABLE IF NOT EXISTS ColQueryTableSyncStatus (INSTANCEID BIGINT NOT NULL, DBID BIGINT NOT NULL, TABLEID BIGINT NOT NULL, STARTTIME BIGINT NOT NULL, ENDTIME BIGINT NOT NULL, LASTSYNCFLAG INT NOT NULL, PRIMARY KEY (INSTANCEID, TABLEID));
-- Stand-in for the cstore_fdw column store engine, which Debian does not package: the foreign
-- server cstore_server keeps the rows of each foreign table in a plain table of schema cstore.
CREATE SCHEMA IF NOT EXISTS cstore;
CREATE EXTENSION IF NOT EXISTS postgres_fdw;
DO $$ BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_foreign_server WHERE srvname = 'cstore_server') THEN
    CREATE SERVER cstore_server FOREIGN DATA WRAPPER postgres_fdw OPTIONS (host '127.0.0.1', port '5432', dbname 'reports');
  END IF;
END $$;
CREATE USER MAPPING IF NOT EXISTS FOR PUBLIC SERVER cstore_server OPTIONS (user 'postgres', password 'postgres');
CREATE OR REPLACE FUNCTION cstore_create_store() RETURNS event_trigger LANGUAGE plpgsql AS $$
DECLARE r record;
BEGIN
  FOR r IN SELECT c.oid, c.relname FROM pg_event_trigger_ddl_commands() d JOIN pg_class c ON c.oid = d.objid
           WHERE d.command_tag = 'CREATE FOREIGN TABLE' AND c.relkind = 'f' LOOP
    EXECUTE format('CREATE TABLE cstore.%I (LIKE %s)', r.relname, r.oid::regclass);
    EXECUTE format('ALTER FOREIGN TABLE %s OPTIONS (ADD schema_name %L)', r.oid::regclass, 'cstore');
  END LOOP;
END $$;
CREATE OR REPLACE FUNCTION cstore_drop_store() RETURNS event_trigger LANGUAGE plpgsql AS $$
DECLARE r record;
BEGIN
  FOR r IN SELECT object_name FROM pg_event_trigger_dropped_objects() WHERE object_type = 'foreign table' LOOP
    EXECUTE format('DROP TABLE IF EXISTS cstore.%I', r.object_name);
  END LOOP;
END $$;
DROP EVENT TRIGGER IF EXISTS cstore_create_store;
CREATE EVENT TRIGGER cstore_create_store ON ddl_command_end WHEN TAG IN ('CREATE FOREIGN TABLE') EXECUTE FUNCTION cstore_create_store();
DROP EVENT TRIGGER IF EXISTS cstore_drop_store;
CREATE EVENT TRIGGER cstore_drop_store ON sql_drop WHEN TAG IN ('DROP FOREIGN TABLE') EXECUTE FUNCTION cstore_drop_store();
CREATE TABLE IF NOT EXISTS ColDBSyncStatus (INSTANCEID BIGINT NOT NULL, DBID BIGINT NOT NULL, ZUID BIGINT, STATUS INT NOT NULL, STARTTIME BIGINT NOT NULL, ENDTIME BIGINT NOT NULL, PRIMARY KEY (INSTANCEID, DBID));
CREATE TABLE IF NOT EXISTS ColTableLoadProps (TABLEID BIGINT PRIMARY KEY, SED_DATE INT, EXTRA_VARCHAR_SIZE INT, BATCH_COUNT INT);
CREATE TABLE IF NOT EXISTS ColTableOptimize (ZUID BIGINT NOT NULL, DBID BIGINT NOT NULL, TABLEID BIGINT NOT NULL, SCHEDULEDTIME BIGINT NOT NULL, PREVIOUSCOUNT BIGINT NOT NULL, CHANGESCOUNT BIGINT NOT NULL);
