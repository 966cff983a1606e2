-- Column store database of the columnar store controller (PostgreSQL; reports, and reports_test for the ANSI
-- check): instance and sync metadata
-- (the sync meta and load property tables as migration/Migration creates them).
CREATE TABLE IF NOT EXISTS ColDBInstance (INSTANCEID BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS CustomerColTableSyncStatus (CUSTOMERDB_ID bigint not null, TABLE_ID bigint not null, COLDB_INSTANCE_ID bigint not null, LAST_SYNC_START_TIME bigint not null, LAST_SYNC_FLAG integer not null, TABLE_SYNC_STATUS integer not null, STATUS_UPDATE_TIME bigint not null, PRIMARY KEY (TABLE_ID, COLDB_INSTANCE_ID));
CREATE TABLE IF NOT EXISTS CustomerQueryTableSyncStatus (CUSTOMERDB_ID bigint not null, TABLE_ID bigint not null, COLDB_INSTANCE_ID bigint not null, LAST_SYNC_START_TIME bigint not null, STATUS_UPDATE_TIME bigint not null, PRIMARY KEY (TABLE_ID, COLDB_INSTANCE_ID));
CREATE TABLE IF NOT EXISTS CustomerColDBSyncStatus (CUSTOMER_ZUID bigint not null, CUSTOMERDB_ID bigint not null, COLDB_INSTANCE_ID bigint not null, LAST_SYNC_START_TIME bigint not null, SYNC_STATUS integer not null, STATUS_UPDATE_TIME bigint not null, PRIMARY KEY (CUSTOMER_ZUID, CUSTOMERDB_ID, COLDB_INSTANCE_ID));
CREATE TABLE IF NOT EXISTS ColTableLoadProperties (TABLE_ID bigint not null, SED_DATE integer, EXTRA_VARCHAR_SIZE integer, BATCH_COUNT integer, PRIMARY KEY (TABLE_ID));
CREATE TABLE IF NOT EXISTS CustomerColTableRewriteStatus (CUSTOMER_ZUID bigint not null, CUSTOMERDB_ID bigint not null, TABLE_ID bigint not null, LAST_REWRITE_TIME bigint not null, PRIMARY KEY (TABLE_ID));
CREATE TABLE IF NOT EXISTS OptimizeTableInfo (CUSTOMER_ZUID bigint not null, CUSTOMERDB_ID bigint not null, TABLE_ID bigint not null, OPTIMIZE_TIME bigint not null, PREVIOUS_ROW_COUNT bigint not null, CHANGED_ROW_COUNT bigint not null);
-- Stand-in for the cstore_fdw column store engine, which Debian does not package: the foreign
-- server cstore_server keeps the rows of each foreign table in a plain table of schema cstore.
CREATE SCHEMA IF NOT EXISTS cstore;
CREATE EXTENSION IF NOT EXISTS postgres_fdw;
DO $$ BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_foreign_server WHERE srvname = 'cstore_server') THEN
    EXECUTE format('CREATE SERVER cstore_server FOREIGN DATA WRAPPER postgres_fdw OPTIONS (host %L, port %L, dbname %L)', '127.0.0.1', '5432', current_database());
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
CREATE TABLE IF NOT EXISTS ColTableCleanup (ID INT PRIMARY KEY, CLEANUPTIME BIGINT NOT NULL);
