/*
 * Static helpers for DC migration that read the persistence layer's table metadata. They choose
 * which modules and tables to process and find columns with unique value generation. They also
 * find foreign keys that point at those columns or back at their own table, and define a temporary
 * table for remapping self-referencing keys. Other helpers shift a timestamp between time zones,
 * load the UVHValues and ConfFile rows, and draw the next id from the sequence generator. The
 * methods share no state; each one reads metadata or persistence afresh on every call.
 */
package com.zoho.accounts.ediscovery.agent.dcmigration;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.sas.sqgen.ExtendedSequenceGeneratorRepository;
import com.zoho.accounts.ediscovery.common.EDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class DCMigrationUtil {

    public static class SelfFkMappingTable {
        public static final String SELF_FK_MAPPING_TEMP_TABLE_BASE_NAME = "DCMSelfFkMapping";
        static final String OLD_ID = "OLD_ID";
        static final String PK_ID = "PK_ID";
        static final String FK_COL = "FK_COL";
        static final String TABLE_NAME = "TABLE_NAME";

        /**
         * Builds an in-memory definition only; nothing here creates the table. PK_ID and OLD_ID
         * are non-null CHAR(50), and TABLE_NAME and FK_COL are CHAR(200). The primary key is the
         * pair (PK_ID, FK_COL), named after the table plus "_PK", so one row id can hold one
         * mapping per self-referencing column.
         */
        public static TableDefinition geSelfFKMappingTempTableDef(String tableName) {
            TableDefinition tDef = new TableDefinition();
            tDef.setTableName(tableName);
            ColumnDefinition newIDCol = new ColumnDefinition();
            newIDCol.setColumnName(PK_ID);
            newIDCol.setNullable(false);
            newIDCol.setMaxLength(50);
            newIDCol.setDataType("CHAR");
            tDef.addColumnDefinition(newIDCol);
            ColumnDefinition oldIDCol = new ColumnDefinition();
            oldIDCol.setColumnName(OLD_ID);
            oldIDCol.setNullable(false);
            oldIDCol.setMaxLength(50);
            oldIDCol.setDataType("CHAR");
            tDef.addColumnDefinition(oldIDCol);
            ColumnDefinition tableNameCol = new ColumnDefinition();
            tableNameCol.setColumnName(TABLE_NAME);
            tableNameCol.setMaxLength(200);
            tableNameCol.setDataType("CHAR");
            tDef.addColumnDefinition(tableNameCol);
            ColumnDefinition fkCol = new ColumnDefinition();
            fkCol.setColumnName(FK_COL);
            fkCol.setMaxLength(200);
            fkCol.setDataType("CHAR");
            tDef.addColumnDefinition(fkCol);
            PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.addColumnName(PK_ID);
            pkDef.addColumnName(FK_COL);
            pkDef.setName(tDef.getTableName() + "_PK");
            pkDef.setTableName(tDef.getTableName());
            tDef.setPrimaryKey(pkDef);
            return tDef;
        }

    }

    /**
     * Builds a fresh list of eight module names on each call. The capacity of 5 is only an initial
     * size, and the list grows past it.
     */
    public static List<String> defaultModulesToSkip(){

        List<String> modulesToSkip = new ArrayList<>(5);

        modulesToSkip.add("MetaPersistence");

        modulesToSkip.add("Persistence");
        modulesToSkip.add("SQGen");

        modulesToSkip.add("Scheduler");
        modulesToSkip.add("SAS_TEMP");
        modulesToSkip.add("SAS");
        modulesToSkip.add("Grid");

        modulesToSkip.add("SQNS");

        return modulesToSkip;
    }

    /**
     * Walks every foreign key of the table and returns the table that owns the root column of the
     * first local column named column. Returns null when the table has no definition, when the
     * column is not a foreign-key column, or when it has no root column.
     */
    public static String getParentTable(String tableName , String column) throws MetaDataException {

        TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(tableName);
        if(tDef != null){

            List<ForeignKeyDefinition> foreignKeys =  tDef.getForeignKeyList();
            for(ForeignKeyDefinition fDef : foreignKeys){

                List<ForeignKeyColumnDefinition> fkColDefs = fDef.getForeignKeyColumns();
                for(ForeignKeyColumnDefinition fkColDef :fkColDefs){

                    String fkColName = fkColDef.getLocalColumnDefinition().getColumnName();
                    ColumnDefinition rootColumn = fkColDef.getLocalColumnDefinition().getRootColumn();
                    if(EDUtil.isValid(fkColName) && fkColName.equals(column) && rootColumn != null){
                        return rootColumn.getTableName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects the names of local foreign-key columns whose root column has a unique value
     * generation set. The order follows the foreign-key list and then each key's columns.
     */
    public static List<String> getFKAutoIDs(TableDefinition tDef){

        List<String>  autoIdFkColumns= new ArrayList<>();
        List<ForeignKeyDefinition> foreignKeys = tDef.getForeignKeyList();
        for (ForeignKeyDefinition fDef : foreignKeys) {
            for (ForeignKeyColumnDefinition foreignKeyColumn : fDef.getForeignKeyColumns()) {

                ColumnDefinition colDef = foreignKeyColumn.getLocalColumnDefinition().getRootColumn();
                if (colDef != null && colDef.getUniqueValueGeneration() != null) {
                    autoIdFkColumns.add(foreignKeyColumn.getLocalColumnDefinition().getColumnName());
                }
            }
        }
        return autoIdFkColumns;
    }

    /**
     * Maps each local column to its referenced column, for foreign keys whose referenced table is
     * this same table. Example: a table T with PARENT_ID referencing T.ID yields {PARENT_ID: ID}.
     * If a column appears in two such keys, the last one wins.
     */
    public static Map<String ,String> getSelfReferringFKs(TableDefinition tDef){

        Map<String, String> selfReferringFkVsParent = new HashMap<>();
        String currentTable = tDef.getTableName();
        List<ForeignKeyDefinition> foreignKeys = tDef.getForeignKeyList();
        for(ForeignKeyDefinition fDef : foreignKeys) {
            for(ForeignKeyColumnDefinition foreignKeyColumn : fDef.getForeignKeyColumns()){
                String parentTable = foreignKeyColumn.getReferencedColumnDefinition().getTableName();
                if(parentTable.equals(currentTable)){
                    selfReferringFkVsParent.put(foreignKeyColumn.getLocalColumnDefinition().getColumnName(), foreignKeyColumn.getReferencedColumnDefinition().getColumnName());
                }
            }
        }
        return selfReferringFkVsParent;
    }

    /**
     * A column counts only when it has both a unique value generation and a generator name; a
     * generation without a name is left out. This is stricter than getFKAutoIDs, which checks only
     * that a generation exists.
     */
    public static Set<String> getUVGColumns(TableDefinition tDef){
        Set<String> uvgList = new HashSet<>();
        List<ColumnDefinition> cols = tDef.getColumnList();
        for(ColumnDefinition cdef :cols){
            if(cdef.getUniqueValueGeneration() != null ){
                if(cdef.getUniqueValueGeneration().getGeneratorName() != null){
                    uvgList.add(cdef.getColumnName());
                }
            }
        }
        return uvgList;
    }

    /**
     * Primary-key auto-id columns come first, in key order, followed by foreign-key auto-id
     * columns. getPrimaryAutoIDCols returns a newly collected list, so appending to it leaves the
     * metadata unchanged.
     */
    public static List<String> getAutoIDColumnForSort(String tableName) throws MetaDataException {
        TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> sortColumns = getPrimaryAutoIDCols(tDef);
        List<String> autoIDCols = getFKAutoIDs(tDef);
        sortColumns.addAll(autoIDCols);
        return sortColumns;
    }


    /**
     * Keeps the primary-key columns that are also in getUVGColumns, preserving key order. Example:
     * for key (ID, NAME) where only ID has a named generator, the result is [ID].
     */
    public static List<String> getPrimaryAutoIDCols(TableDefinition tDef) {

        List<String> pkCols = tDef.getPrimaryKey().getColumnList();
        Set<String> uvhColumns = getUVGColumns(tDef);
        return pkCols.stream().filter(uvhColumns::contains).collect(Collectors.toList());
    }


    /**
     * Shifts an instant by the offset difference between tz1 and this JVM's default zone at that
     * instant, so daylight saving is taken into account. Example: tz1 at UTC+05:30 (offset
     * 19800000 ms) with a UTC default (offset 0) adds 19800000 ms to time.
     */
    public static long convertToTimeZone(TimeZone tz1, long time){
        TimeZone tz2 = TimeZone.getDefault();
        int timeDifference = (tz1.getOffset(time) - tz2.getOffset(time));
        return time + timeDifference ;
    }

    /**
     * LinkedHashSet keeps module order, then table order, and drops a table name seen twice. A
     * module without a data dictionary is skipped rather than causing a failure.
     */
    public static Set<String> listTablesInModules(List<String> modules) throws MetaDataException {
        Set<String> tablesList = new LinkedHashSet<>();

        for(String module : modules){

            DataDictionary dataDict = MetaDataUtil.getDataDictionary(module);
            if(dataDict == null){
                continue;
            }

            List<TableDefinition> tableDefinitions = dataDict.getTableDefinitions();
            for(TableDefinition tableDefinition : tableDefinitions){
                tablesList.add(tableDefinition.getTableName());
            }
        }

        return tablesList;
    }

    /**
     * Reads UVHValues joined with ConfFile through DoIterator in batches of 1000, merging each
     * later batch into the first DataObject. Returns null when no batch arrives or the first one
     * is null; storeUVHValuesTableMeta checks for this.
     */
    public static DataObject getUVHValueTableData( Persistence persistence) throws Exception {

        String tableName = "UVHValues";
        String confTable = "ConfFile";

        SelectQuery sq = QueryConstructor.get(Arrays.asList(confTable, tableName),  (Criteria) null);
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        sq.addSelectColumn(Column.getColumn(confTable, "*"));
        DoIterator doIter = new DoIterator(persistence, sq, 1000);
        DataObject dObj = null;
        while(doIter.hasNext()){
            DataObject dO = doIter.next();
            if(dO == null) {
                break;
            }
            if(dObj == null){
                dObj = dO;
                continue;
            }
            dObj.merge(dO);
        }
        return dObj;
    }


    /**
     * Takes the next value from the shared sequence generator and unboxes it as a Long. Each call
     * consumes one value.
     */
    public static long generateUserAutoID() throws Exception{
        SequenceGenerator gen = ExtendedSequenceGeneratorRepository.getSequenceGenerator();
        return (Long) gen.nextValue();
    }
}
