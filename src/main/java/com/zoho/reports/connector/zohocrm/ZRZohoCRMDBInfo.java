/*
 * Adds CRM-specific connection details to ConnectorDBInfo. After the superclass constructor runs,
 * the module-details query runs for this connection with delete status 0, and the rows are indexed
 * by module name. The getters read fixed slots of the inherited connDBInfoDetails row, and the
 * running-module list puts known CRM modules first.
 */
package com.zoho.reports.connector.zohocrm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.connector.ConnectorDBInfo;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.crm.CRMConstants;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRZohoCRMDBInfo extends ConnectorDBInfo {
	
	/**
	 * Module name (row column 4) to the whole row; the constructor replaces this map with a
	 * freshly built one.
	 */
	public HashMap<String, Object[]> inactiveModulesDetails = new HashMap<String, Object[]>();
	
	public ZRZohoCRMDBInfo(long connectorDBId,ZDBRequest serverLoginZDBReq) throws Exception{
		super(connectorDBId, serverLoginZDBReq);
		
		// Runs after super(...), so connectorDBInfoId must already be set by the superclass
		// constructor.
		String sqlForModInfo = SQLQueryAPI.getSQLString(this.getModInfoQuery(),new Object[][]{{"CONNDBINFOID",this.connectorDBInfoId},{"DELETESTATUS",0}});
		ArrayList<Object[]> modDetList = SQLQueryAPI.getAsListOfArray(sqlForModInfo, new RptSQLAdapter(this.connectorDBInfoId));
		HashMap<String, Object[]> modDetMap = new HashMap<String, Object[]>();
		
		for (int i = 0; i < modDetList.size(); i++) {
			Object[] detArr = modDetList.get(i);
			// If two rows share a module name, the later row overwrites the earlier one.
			modDetMap.put((String)detArr[4], detArr);
		}
		this.inactiveModulesDetails = modDetMap;
	}
	
	@Override
	public String getDBInfoQuery() {
		return "ZDBGetZCRMConnDetails";
	}

	public Long getZCRMOrgId(){
		return (Long)connDBInfoDetails[ZRZohoCRMConstants.CONN_DB_ZCRM_ORGID];
	}
	
	public Integer getCRMInstantSyncStatus(){
		// The slot must hold a non-null Integer; a null throws NullPointerException at intValue.
		return ((Integer)connDBInfoDetails[ZRZohoCRMConstants.CONN_DB_ZCRM_ISINSTANTSYNCENABLED]).intValue();
	}

	public String getRefreshToken() throws Exception{
		// Slot 13 holds the token encrypted and is decrypted on every call, so callers get plain
		// text but nothing is cached.
		String refreshToken =  (String)connDBInfoDetails[13];
		refreshToken = EARUtil.decrypt(refreshToken);
		return refreshToken;
	}
	
	public String getInstanceURL(){
		Object instObj = connDBInfoDetails[14];
		// Both null and "" return null, so callers only need to check for null.
		if(instObj!=null && !instObj.equals("")){
	          return (String)instObj;
		}
		return null;
	}
	
	public String getModInfoQuery() throws Exception{
		return "ZDBGetCRMConnModuleDetails";
	}
	
	@Override
	public Object[] getModuleHeadersForAdminPage() {
		return new Object[]{"ConnectorModId", "Status", "OBJID","Last Data Fetched Time", "Module Name", "DFSID", "CRM Module ID", "Instant Sync Id"};
	}
	@Override
	public void addOtherConnDBConfigTbls(JSONArray dbConfigArr) throws Exception{
		List<Object[]> crmConnDets = new ArrayList<Object[]>();
		crmConnDets.add(new Object[]{this.getZCRMOrgId(),this.getInstanceURL()});
		JSONObject crmDetJSON = ConnectorUtil.constructJSONForTableStruct(new Object[]{"Zoho CRM Org Id", "Instance URL"}, crmConnDets, "Zoho CRM Org Details Table", new Integer[]{-1});
		dbConfigArr.put(crmDetJSON);
	}


	@Override
	public ArrayList<String> getSelModList() {
		return super.getSelModList();
	}


	@Override
	public HashMap<String, ArrayList<String>> getSelModFieldsMap() {
		return super.getSelModFieldsMap();
	}


	@Override
	public ArrayList<String> getSelFieldsList(String module) {
		// Returns null for a module that has no selected-fields entry.
		return this.getSelModFieldsMap().get(module);
	}


	@Override
	public ArrayList<String> getRunningModsList() {
		// Known modules come first, in CRM_MODULES_LIST order; the remaining names follow in
		// key-set order. For example, running {X, Leads} gives [Leads, X].
		HashMap<String,Object[]> currModMap = super.getRunningModsMap();
		List<String> temp = new ArrayList(currModMap.keySet());
		temp.removeAll(CRMConstants.CRM_MODULES_LIST);
		ArrayList<String> arr = new ArrayList<String>();
		for(String modName : CRMConstants.CRM_MODULES_LIST)
		{
			if(currModMap.containsKey(modName))
			{
				arr.add(modName);
			}
		}
		arr.addAll(temp);
		return arr;
	}

}
