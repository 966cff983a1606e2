/*
 * Builds and caches, for each audit database space, the years and months that have monthly audit
 * tables, found by listing tables whose names match a fixed pattern. The outer map and the inner
 * maps and sets all sort in reverse order, so iteration goes from the highest year and month down.
 * clearSpaceDBMap drops the cache so the next getSpaceDBMap call rebuilds it. Any failed build
 * leaves the cache null, so getSpaceDBMap returns null.
 */
package com.adventnet.iam.internal.audit;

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

public class SignInHistoryUtil {
	private static final Logger LOGGER = Logger.getLogger(SignInHistoryUtil.class.getName());

	private static SortedMap<String, SortedMap<Integer, SortedSet<Integer>>> dbSpaceMap = null;

	public static void clearSpaceDBMap() {
		dbSpaceMap = null;
	}

	/**
	 * The unsynchronized check lets cached reads skip the lock; initSpaceDBMap checks again under
	 * the lock, so concurrent first callers build the map only once.
	 */
	public static SortedMap<String, SortedMap<Integer, SortedSet<Integer>>> getSpaceDBMap() throws SQLException, Exception {
		if(dbSpaceMap == null) {
			initSpaceDBMap();
		}
		return dbSpaceMap;
	}

	private static synchronized void initSpaceDBMap() throws SQLException, Exception {
		if(dbSpaceMap != null)
			return;
		SortedMap<String, SortedMap<Integer, SortedSet<Integer>>> dbSpaceMapTemp  = new TreeMap<>(Collections.reverseOrder());

		// Spaces come from the configured comma-separated list, else from the current audit space
		// value; for example "a,b" gives two spaces to scan.
		String dbSpaceAvailableInGrid = (String) AccountsConfiguration.AVALAIBLE_DB_SPACE_AUDIT.getValue();
		String currentDBSpace = AccountsService.Space.AUDIT.getValue();
		String[] dbSpaces;
		if(IAMUtil.isValid(dbSpaceAvailableInGrid)) {
			dbSpaces = dbSpaceAvailableInGrid.split(",");
		} else {
			if(IAMUtil.isValid(currentDBSpace)) {
				dbSpaces = currentDBSpace.split(",");
			} else {
				LOGGER.log(Level.SEVERE, "Unable to get dbSpace from Configurations");
				dbSpaceMap = null;
				return;
			}
		}

		for(String dbSpace: dbSpaces){
			DataSourceBean dsb = DBUtil.getDataSourceBean(dbSpace);
			ResultTableHandler queryResult = (ResultTableHandler) dsb.executeQuery(ResultTableHandler.class, "show tables like 'IAMAccountAuditTemplate_%'");
			List<Object[]> queryRows = queryResult != null ? queryResult.rows : null;
			
			// A space with no matching tables aborts the whole build, discarding spaces already
			// read.
			if(queryRows== null || queryRows.isEmpty()) {
				LOGGER.log(Level.SEVERE, "Unable to get tables from "+dbSpace);
				dbSpaceMap = null;
				return;
			}
			SortedMap<Integer, SortedSet<Integer>> yearMap = new TreeMap<>(Collections.reverseOrder());
			for(Object[] objects: queryRows) {

				@SuppressWarnings("unchecked")
				Map<String, Object> map = objects != null ? queryResult.convertToMap(objects) : null;
				if(map == null || map.isEmpty())
					continue;
				// The first column of each row is taken as the table name.
				String currTableName = (String) map.values().toArray()[0];
				// Any table name containing "RO" is left out.
				if(currTableName.contains("RO")) {
					continue;
				}
				// A name such as IAMAccountAuditTemplate_7_<year> splits into three parts, giving
				// month 7 and that year; names with any other number of parts are logged and
				// skipped.
				String[] tableNameSplit = currTableName.split("_");
				if(tableNameSplit.length == 3) {
					int monthInt = (IAMUtil.getInt(tableNameSplit[1]));
					int yearNum = (IAMUtil.getInt(tableNameSplit[2]));
					// A month outside 1 to 12 or a year of -1 aborts the whole build rather than
					// skipping that table.
					if(monthInt > 0 && monthInt < 13 && yearNum != -1) {
						if(yearMap.containsKey(yearNum)) {
							yearMap.get(yearNum).add(monthInt);
						} else {
							SortedSet<Integer> tempSet = new TreeSet<Integer>(Collections.reverseOrder());
							tempSet.add(monthInt);
							yearMap.put(yearNum, tempSet);
						}
					} else {
						LOGGER.log(Level.SEVERE, "Unable to get tables year and month from " + currTableName);
						dbSpaceMap = null;
						return;
					}
				} else {
					LOGGER.log(Level.INFO, "Unable to split table name from "+currTableName);
				}
			}
			if(IAMUtil.isValid(yearMap) || !yearMap.isEmpty()) {
				dbSpaceMapTemp.put(dbSpace, yearMap);
			} 
		}
		
		if(!IAMUtil.isValid(dbSpaceMapTemp) && dbSpaceMapTemp.isEmpty()) {
			LOGGER.log(Level.SEVERE, "Only Current Table is Present");
			dbSpaceMap = null;
			return ;
		} else {
			// The cache is assigned only after every space has been read, so readers never see a
			// partly built map.
			dbSpaceMap = dbSpaceMapTemp;
		}
	}

}
