/*
 * Loads the configured geo tables into the column store's data cache when the time under
 * COLDB_DUMP_TIME_KEY is older than the time under MYSQL_DUMP_TIME_KEY, both read from system
 * properties. Each table is read in full with SELECT * and passed to TableDataCachePopulator under
 * a fixed geo user and the GEODB database id. Afterwards the column-store time is written to the
 * admin property store and to the system property, so later runs skip loading until the other time
 * moves ahead.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.TableDataCachePopulator;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GeoDataPopulator extends TimerTask {

    public static final Logger LOGGER = Logger.getLogger(GeoDataPopulator.class.getName());

    private static final String MYSQL_DUMP_TIME_KEY = "zdb.geo.dump.load.time";

    private static final String COLDB_DUMP_TIME_KEY = "coldb.geo.dump.load.time"; 

    @Override
    public void run() {
        Thread.currentThread().setName("Geo Data Loader - Thread - "+Thread.currentThread().getId() + " - "+System.currentTimeMillis());
        populateGeoData();
    }

    public void populateGeoData() {
        boolean isPopulateTables = Boolean.parseBoolean(System.getProperty("coldb.geo.tables.populate","true"));
        String zsoId = System.getProperty("zdb.geo.username","geodbusernew");
        long dumpLoadTime_MySQL = Long.parseLong(System.getProperty(MYSQL_DUMP_TIME_KEY, "0"));
        long dumpLoadTime_ColDB = Long.parseLong(System.getProperty(COLDB_DUMP_TIME_KEY, "0"));
        // Both times default to 0, so with neither property set 0 < 0 is false and nothing is
        // loaded.
        if(isPopulateTables && dumpLoadTime_ColDB < dumpLoadTime_MySQL){
            // The list is split on commas with no trimming, so a space after a comma becomes part
            // of the next table name.
            String tablesToPopulate = System.getProperty("zdb.geo.tables","zrgeocitytown,zrgeocontinent,zrgeocountry,zrgeocountrystatenameMap,zrgeocounty,zrgeodistrict,zrgeopolycitytown,zrgeopolycontinent,zrgeopolycountry,zrgeopolycounty,zrgeopolydistrict,zrgeopolystateprovince,zrgeoredisdump,zrgeoredisrevmap,zrgeorediszipcodedump,zrgeostateprovince");
            try{
                String[] tablesArr = tablesToPopulate.split(",");
                if(tablesArr != null && tablesArr.length > 0){
                    for(String tableName : tablesArr){
                        String query = "SELECT * FROM "+tableName;
                        TableDataCachePopulator populator = new TableDataCachePopulator(zsoId, tableName, query, null, 0, "GeoData", false);
                        populator.setZUID(zsoId);
                        populator.setDBID("GEODB");
                        // A false status is only logged and the loop goes on. An exception instead
                        // stops the remaining tables, since the try wraps the whole loop.
                        boolean status = populator.populateDataCache();
                        LOGGER.log(Level.INFO, "Geo Table {0} Populated Status :: {1}", new Object[]{tableName, status});
                    }
                }
            } catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception while populating Geo Data", e);
            } finally {
                // Runs even after an exception, so a failed load is still marked done and is not
                // retried until the other dump time advances.
                updateTimeInProp();
            }
        }
    }

    private void updateTimeInProp(){
        try{
            String query = QueryUtil.getSQLString("InsertIntoColDBProperty", new Object[][] {{"KEY", COLDB_DUMP_TIME_KEY},{"VALUE", System.currentTimeMillis()},{"NODEID",ChangeDataController.nodeID}}, true);
            SQLQueryAPI.executeUpdate(query, new RptSlaveAdapter(ChangeDataController.adminCredential));              
            // Set only if the insert above succeeded. It takes a second clock reading, so it can
            // differ by a few ms from the stored value.
            System.setProperty(COLDB_DUMP_TIME_KEY, String.valueOf(System.currentTimeMillis()));
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while updating coldb props", e);
        }  
    }

}
