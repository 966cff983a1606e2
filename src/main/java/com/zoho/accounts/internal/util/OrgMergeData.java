/*
 * Holds the working state for merging one organization's app accounts into another. init loads the
 * app accounts of both orgs and groups their zaaids by app name into fromDataMap and toDataMap. It
 * then passes this object to HandleOrgMergeData, and the update and add methods fill the
 * classification maps and service sets. computeConflictData reads those maps to decide, per
 * service, whether to flag a conflict or queue zaaids for migration and deletion. The getters hand
 * back the live collections, so init must run before computeConflictData, and edits made through a
 * getter change this state.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.Service;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class OrgMergeData {
/**
 * Service name to the zaaids marked for migration; its keys are the only services
 * computeConflictData looks at.
 */
private Map<String, List<String>> shouldMigrateMap = new HashMap<String, List<String>>();
private Set<String> directoryServices = new HashSet<String>();
private Set<String> dataServices = new HashSet<String>();
private Map<String, List<String>> noNeedToMigrateMap = new HashMap<String, List<String>>();
/**
 * Service name to the zaaids that must stay; a service found both here and in shouldMigrateMap
 * becomes a conflict instead of a migration.
 */
private Map<String, List<String>> shouldRetainMap = new HashMap<String, List<String>>();
/**
 * Service name to the zaaids that may be deleted; read only for services with no entry in
 * shouldRetainMap.
 */
private Map<String, List<String>> canDeleteMap = new HashMap<String, List<String>>();
private List<String> zaaidsTobeMigrated = new ArrayList<String>();
private List<String> conflictServices = new ArrayList<String>();
private List<String> directoryConflict = new ArrayList<String>();
/**
 * Filled from canDeleteMap by computeConflictData for services that migrate without a conflict.
 */
private List<String> deleteRemoteZaaids = new ArrayList<String>();
private Map<String, JSONObject> serviceResponseMap = new HashMap<String, JSONObject>();
private Map<String, List<String>> sortedConflictDataMap = new HashMap<String, List<String>>();
private boolean isError = false;
private Long fromOrgID = null;
private Long toOrgID = null;
private Map<String, List<String>> paymentCheckMap = new HashMap<String, List<String>>();
private Map<String, List<String>> fromDataMap = new HashMap<String, List<String>>();
private Map<String, List<String>> toDataMap = new HashMap<String, List<String>>();
/**
 * Zaaid or payment id to paid flag; upatePaymentResponseData replaces the whole map, while
 * updatePaymentResponseData changes one entry.
 */
private Map<String, Boolean> paymentResponseMap = new HashMap<String, Boolean>();
/**
 * Display names of apps that own a zaaid queued for migration, with whitespace stripped and each
 * name kept once.
 */
private List<String> totalAppsMigrating = new ArrayList<String>();
/**
 * Source org accounts kept from init so that computeConflictData can map migrating zaaids back to
 * their app names.
 */
private AccountsProto.Account.AppAccount[] fromappAccs = null;

public OrgMergeData(Long fromOrgID, Long toOrgID)
{
	this.fromOrgID = fromOrgID;
	this.toOrgID = toOrgID;
}
public static OrgMergeData getInstance(Long fromOrgID, Long toOrgID)
{
	return new OrgMergeData(fromOrgID, toOrgID);
}
public void init() throws IAMException{
    // Either fetch may return null, and then the matching map stays empty.
    AccountsProto.Account.AppAccount[] toappAccs = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(Accounts.getAppAccountURI(toOrgID));

    fromappAccs = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(Accounts.getAppAccountURI(fromOrgID));

    if (fromappAccs != null) {
        for (AccountsProto.Account.AppAccount fromappAcc : fromappAccs) {
            // Accounts with the same app name share one list, so two accounts of one app give that
            // app a two-element list in fetch order.
            if(!fromDataMap.containsKey(fromappAcc.getAppName())) {
                    fromDataMap.put(fromappAcc.getAppName(), new ArrayList<String>());
            }
            fromDataMap.get(fromappAcc.getAppName()).add(fromappAcc.getZaaid());
        }
    }

    if (toappAccs != null) {
        for (AccountsProto.Account.AppAccount toappAcc : toappAccs) {
            if(!toDataMap.containsKey(toappAcc.getAppName())) {
                    toDataMap.put(toappAcc.getAppName(), new ArrayList<String>());
            }
            toDataMap.get(toappAcc.getAppName()).add(toappAcc.getZaaid());
        }
    }
	// Runs only after both data maps are built, since the handler receives this object.
	HandleOrgMergeData handleMergeData = HandleOrgMergeData.getInstance(this);
	handleMergeData.init();
}
/**
 * A service found in both shouldMigrateMap and shouldRetainMap is recorded as a data conflict if
 * it is in dataServices, and as a directory conflict if it is in directoryServices. It can be both
 * or neither, and in every such case none of its zaaids is queued. Otherwise all its zaaids to
 * migrate are queued, and any deletable zaaids for it go to deleteRemoteZaaids.
 */
public void computeConflictData() {
	for(String service: shouldMigrateMap.keySet())
	{
		if(shouldRetainMap.containsKey(service))
		{
			if(dataServices.contains(service))
			{
				addToConflictServices(service);
			}
			if(directoryServices.contains(service))
			{
				addToDirectoryConflictServices(service);
			}
		}
		else {
            if (canDeleteMap.containsKey(service)) {
                deleteRemoteZaaids.addAll(canDeleteMap.get(service));
                updateZaaidsTobeMigrated(shouldMigrateMap.get(service));
            }
            else
            {
                updateZaaidsTobeMigrated(shouldMigrateMap.get(service));
            }
        }
	}
    // Uses fromappAccs from init, so only zaaids belonging to the source org are matched to an app
    // here.
    if(zaaidsTobeMigrated.size()>0) {
        for (AccountsProto.Account.AppAccount app : fromappAccs) {
            if(zaaidsTobeMigrated.contains(app.getZaaid())) {
                Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(app.getAppName());
                String disName = service.getDisplayName();
                // Removes all whitespace, so a display name such as "Project Hub" is stored as
                // "ProjectHub"; the contains check keeps one entry per name even when an app has
                // several migrating accounts.
                disName = disName.replaceAll("\\s","");
                if (!totalAppsMigrating.contains(disName)) {
                    totalAppsMigrating.add(disName);
                }
            }
        }
    }
}
public Map<String, List<String>> getConflictData()
{
	return sortedConflictDataMap;
}
public Map<String, List<String>> getFromDataMap()
{
	return fromDataMap;
}
public Map<String, List<String>> getToDataMap()
{
	return toDataMap;
}
public Long getToOrgID()
{
	return toOrgID;
}
public Long getFromOrgID()
{
	return fromOrgID;
}
public Map<String, JSONObject> getServiceResponseMap()
{
	return serviceResponseMap;
}
public void setIsError(boolean isError)
{
	this.isError = isError;
}
public boolean getIsError()
{
	return isError;
}
public void updateZaaidsTobeMigrated(String zaaid) {
	zaaidsTobeMigrated.add(zaaid);
}
public void updateZaaidsTobeMigrated(List<String> zaaids) {
	zaaidsTobeMigrated.addAll(zaaids);
}
public void addToConflictServices(String service) {
	conflictServices.add(service);
}
public void addToDirectoryConflictServices(String service) {
	directoryConflict.add(service);
}
public void addToDirectoryService(String service)
{
	directoryServices.add(service);
}
public void addToDataServices(String service)
{
	dataServices.add(service);
}
public void updateShouldMigrateMap(String service, String zaaid)
{
	if (!shouldMigrateMap.containsKey(service))
	{
		shouldMigrateMap.put(service, new ArrayList<String>());
	}
	shouldMigrateMap.get(service).add(zaaid);
}
public void updateNoNeedToMigrateMap(String service, String zaaid) {
	if (!noNeedToMigrateMap.containsKey(service))
	{
		noNeedToMigrateMap.put(service, new ArrayList<String>());
	}
	noNeedToMigrateMap.get(service).add(zaaid);
}
public void updatePaymentCheckNeededMap(String service, String zaaid)
{
	if (!paymentCheckMap.containsKey(service))
	{
		paymentCheckMap.put(service, new ArrayList<String>());
	}
	paymentCheckMap.get(service).add(zaaid);
}
public void updateShouldRetainMap(String service, String zaaid) {
	if (!shouldRetainMap.containsKey(service))
	{
		shouldRetainMap.put(service, new ArrayList<String>());
	}
	shouldRetainMap.get(service).add(zaaid);
}
public void updateCanDeleteMap(String service, String zaaid) {
	if (!canDeleteMap.containsKey(service))
	{
		canDeleteMap.put(service, new ArrayList<String>());
	}
	canDeleteMap.get(service).add(zaaid);
}
/**
 * Removes the first equal zaaid; the service's list must already exist, and
 * updateNoNeedToMigrateMap is what creates it.
 */
public void removeFromNoNeedToMigrateMap(String service, String zaaid)
{
	noNeedToMigrateMap.get(service).remove(zaaid);
}
public void removeFromCanDeleteMap(String service, String zaaid)
{
	canDeleteMap.get(service).remove(zaaid);
}
public void updateServiceResponseMap(String service, JSONObject serviceResponse)
{
	serviceResponseMap.put(service, serviceResponse);
}
public void updatePaymentResponseData(String zaaid,boolean paidStatus) {
	paymentResponseMap.put(zaaid,paidStatus);
}
/**
 * Stores a shallow copy, so later changes to the caller's map do not reach this object.
 */
public void upatePaymentResponseData(HashMap<String,Boolean> zaaidVsPaidStatus) {
	paymentResponseMap = (HashMap)zaaidVsPaidStatus.clone();
}
public Map<String,Boolean> getPaymentResponseMap() {
	return paymentResponseMap;
}
public Map<String, List<String>> getPaymentCheckMap()
{
	return paymentCheckMap;
}
public Map<String, List<String>> getNoNeedToMigrateMap()
{
	return noNeedToMigrateMap;
}
public Map<String,List<String>> getCanDeleteMap() {
    return canDeleteMap;
}
public List<String> getTotalAppsMigrating(){return totalAppsMigrating;}
/**
 * Becomes true once computeConflictData has recorded at least one data conflict.
 */
public boolean hasConflictServices()
{
	return (conflictServices.size() > 0);
}
public boolean hasDirectoryConflict()
{
	return (directoryConflict.size() > 0);
}
public List<String> getConflictServices()
{
	return conflictServices;
}
public List<String> getZaaidsTobeMigrated()
{
	return zaaidsTobeMigrated;
}
public List<String> getDirectoryConflict()
{
	return directoryConflict;
}
public List<String> getDeleteRemoteZaaids()
{
	return deleteRemoteZaaids;
}
}
