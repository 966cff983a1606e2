/*
 * Finds which monthly audit tables exist in each audit DB space and caches them as space, then
 * year, then months, each level in reverse order. getSpaceDBMap builds the cache on first use
 * through the synchronized initSpaceDBMap, and clearSpaceDBMap drops it so the next call rebuilds
 * it. Any failure during a build leaves the cache null, so callers may get null and a later call
 * tries again.
 */
package com.zoho.accounts.internal.audit;

import com.adventnet.ds.DataSourceBean;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.data.DBUtil;
import com.zoho.resource.internal.ResultTableHandler;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SignInHistoryUtil
{
    private static final Logger LOGGER = Logger.getLogger(SignInHistoryUtil.class.getName());

    /**
     * Null until built; for example "spaceA" maps to 2021, which maps to months {12, 3}.
     */
    private static SortedMap<String,SortedMap<Integer, SortedSet<Integer>>> dbSpaceMap =  null;

    public static void clearSpaceDBMap()
    {
        dbSpaceMap = null;
    }
    
    public static SortedMap<String,SortedMap<Integer, SortedSet<Integer>>> getSpaceDBMap() throws SQLException, Exception
    {
    	// Unlocked check; initSpaceDBMap checks again under its lock.
    	if(dbSpaceMap == null)
		{
			initSpaceDBMap();
		}
		return dbSpaceMap;
    }

    private synchronized static void initSpaceDBMap() throws SQLException, Exception
    {
        // Another thread may have built the map while this one waited for the lock.
        if(dbSpaceMap != null)
        {
            return;
        }
        // The map is filled locally and published only at the end, so a half-built scan is never
        // stored.
        SortedMap<String,SortedMap<Integer, SortedSet<Integer>>> dbSpaceMapTemp = new TreeMap<String,SortedMap<Integer, SortedSet<Integer>>>(Collections.reverseOrder());

        String dbSpaceAvailableInGrid = (String) AccountsConfiguration.AVALAIBLE_DB_SPACE_AUDIT.getValue();
        String currentDBSpace = AccountsService.Space.AUDIT.getValue();

        String[] dbSpaces = null;
        
        // The configured list of spaces wins, otherwise the current audit space is used; both are
        // split on commas.
        if(IAMUtil.isValid(dbSpaceAvailableInGrid))
        {
        	dbSpaces = dbSpaceAvailableInGrid.split(",");
        }
        else if(IAMUtil.isValid(currentDBSpace))
		{
        	dbSpaces = currentDBSpace.split(",");
		}
		else
		{
			LOGGER.log(Level.SEVERE, "Unable to get dbSpace from Configurations");
			dbSpaceMap = null;
			return;
		}
        
        for(String dbSpace : dbSpaces)
		{
			DataSourceBean dsb = DBUtil.getDataSourceBean(dbSpace);
			ResultTableHandler queryResult = (ResultTableHandler) dsb.executeQuery(ResultTableHandler.class, "show tables like 'IAMAccountAuditTemplate_%'");
			List<Object[]> queryRows = queryResult != null ? queryResult.rows : null;
			// A space with no matching tables stops the whole build, rather than being skipped.
			if((queryRows == null || queryRows.isEmpty()))
			{
				LOGGER.log(Level.SEVERE, "Unable to get tables from "+dbSpace);
				dbSpaceMap = null;
				return;
			}
			SortedMap<Integer, SortedSet<Integer>> yearMap = new TreeMap<Integer, SortedSet<Integer>>(Collections.reverseOrder());
			for(Object[] objects : queryRows)
			{
				Map map = objects != null ? queryResult.convertToMap(objects) : null;
				if(map != null && !map.isEmpty())
				{
					// The row's first column value is taken as the table name.
					String currTableName = (String) map.values().toArray()[0];
					// Names containing "RO" are left out of the map.
					if(currTableName.contains("RO"))
					{
						continue;
					}
					// For example, "IAMAccountAuditTemplate_3_2021" splits into three parts, so
					// month 3 is added under year 2021. Names with any other number of parts are
					// logged at INFO and skipped.
					String[] tableNameSplit = currTableName.split("_");
					if(tableNameSplit.length == 3)
					{
						int monthInt = IAMUtil.getInt(tableNameSplit[1]);
						int yearNum = IAMUtil.getInt(tableNameSplit[2]);
                        // A month outside 1 to 12, or a year of -1, stops the whole build.
                        if(monthInt > 0 && monthInt < 13 && yearNum != -1)
                        {
                            if(yearMap.containsKey(yearNum))
                            {
                                yearMap.get(yearNum).add(monthInt);
                            }
                            else
                            {
                                SortedSet<Integer> tempSet = new TreeSet<Integer>(Collections.reverseOrder());
                                tempSet.add(monthInt);
                                yearMap.put(yearNum, tempSet);
                            }  
                        }
						else
						{
							LOGGER.log(Level.SEVERE, "Unable to get tables year and month from "+currTableName);
							dbSpaceMap = null;
							return;
						}
					}
					else
					{
						LOGGER.log(Level.INFO, "Unable to split table name from "+currTableName);
					}
				}
			}
			if(IAMUtil.isValid(yearMap) || !yearMap.isEmpty())
			{
					dbSpaceMapTemp.put(dbSpace,yearMap);
			}       
		}
		if(!IAMUtil.isValid(dbSpaceMapTemp) && dbSpaceMapTemp.isEmpty())
		{
			LOGGER.log(Level.SEVERE, "Only Current Table is Present");
			dbSpaceMap = null;
			return;
		}
		// Published only after every space has been scanned without error.
		dbSpaceMap = dbSpaceMapTemp;
    }	
}
