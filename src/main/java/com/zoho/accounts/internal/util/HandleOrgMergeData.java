/*
 * Sorts the app accounts (zaaids) of two organisations being merged into migrate,
 * no-need-to-migrate, retain and can-delete groups, and records the results on a shared
 * OrgMergeData. init runs three stages in order: fetch each service's org data for the zaaids of
 * both orgs, classify every zaaid by per-service rules, then have mergeData compute conflicts.
 * Each stage sets or checks the error flag on mergeData, so a failure in one stage stops the later
 * stages from acting on partial data. Zaaids with neither a directory link nor data are queued for
 * a payment check, and a paid result moves them back into the migrate or retain group.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandleOrgMergeData {
	private static final Logger LOGGER = Logger.getLogger(HandleOrgMergeData.class.getName());
	private OrgMergeData mergeData;

	private HandleOrgMergeData(OrgMergeData mergeData) throws IAMException{
		this.mergeData = mergeData;
	}

	public static HandleOrgMergeData getInstance(OrgMergeData mergeData) throws IAMException{
		return new HandleOrgMergeData(mergeData);
	}

	/**
	 * Any exception from the three stages is logged without its stack trace and only marks
	 * mergeData as errored; callers must read that flag because nothing is thrown.
	 */
	public void init() {
		try {
			updateResponseFromServices();
			sortZaaidsToMigrateOrRetain();
			mergeData.computeConflictData();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while getting conflict data in merging orgs " + mergeData.getFromOrgID() + ", " + mergeData.getToOrgID());
			mergeData.setIsError(true);
		}
	}

	private void updateResponseFromServices() {
		// Builds the union of both orgs' services so each service is queried once, with the zaaids
		// of both orgs in one request.
		Set<String> serviceSet = new HashSet<String>();
		Map<String, List<String>> fromDataMap = mergeData.getFromDataMap();
		Map<String, List<String>> toDataMap = mergeData.getToDataMap();

		for (String service : fromDataMap.keySet()) {
			serviceSet.add(service);
		}
		for (String service : toDataMap.keySet()) {
			serviceSet.add(service);
		}

		for (String servicename : serviceSet) {
			JSONArray zidsArray = new JSONArray();
			JSONObject reqJson = new JSONObject();
			// Checked at the top of every iteration, so one failed service stops requests to all
			// remaining services.
			if(mergeData.getIsError()) {
				return;
			}

			if (fromDataMap.containsKey(servicename)) {
				for (String zid : fromDataMap.get(servicename)) {
					zidsArray.put(zid);
				}
			}
			if (toDataMap.containsKey(servicename)) {
				for (String zid : toDataMap.get(servicename)) {
					zidsArray.put(zid);
				}
			}
			if (zidsArray.length() == 0) {
				continue;
			}

			try {
				reqJson.put("zids", zidsArray);
				// Services flagged migrate.to.org.supported are never queried and get no response
				// entry; handleMigratedToOrgService classifies their zaaids instead.
				if ("true".equals(AppConfiguration.getConfiguration(servicename, "migrate.to.org.supported", "false"))) {
					continue;
				}
				String serviceResponse = OrgMergeUtil.getData(IAMUtil.Action.GET_ORG_DATA, mergeData.getFromOrgID(), mergeData.getToOrgID(), reqJson, servicename);

				// A null response errors the whole merge rather than skipping only this service.
				if (serviceResponse != null) {
					mergeData.updateServiceResponseMap(servicename, new JSONObject(serviceResponse));
				} 
				else {
					mergeData.setIsError(true);
				}
			} catch (JSONException e) {
				LOGGER.log(Level.WARNING, "JSONException while calling iam " + " action for service " + servicename, e);
				mergeData.setIsError(true);
			}
		}
	}

	/**
	 * For each zaaid the checks run in a fixed order: migrate-to-org handling, skip if the service
	 * has no response, custom message, then the directory and data test. For multi-app services
	 * every from-org zaaid is migrated unconditionally and to-org zaaids are left unclassified.
	 */
	public void sortZaaidsToMigrateOrRetain() throws IAMException {
		Map<String, List<String>> fromDataMap = mergeData.getFromDataMap();
		Map<String, List<String>> toDataMap = mergeData.getToDataMap();
		Map<String, JSONObject> serviceResponseMap = mergeData.getServiceResponseMap();
		if(mergeData.getIsError()) {
			return;
		}

		try {
			for (String service : fromDataMap.keySet()) {
				if (OrgMergeUtil.isMultiAppAccountSupported(service)) {
					mergeData.updateZaaidsTobeMigrated(fromDataMap.get(service));
					continue;
				}
				for (String zaaid : fromDataMap.get(service)) {
					if (handleMigratedToOrgService(service, zaaid, true)) {
						continue;
					}
					if (!serviceResponseMap.containsKey(service)) {
						continue;
					}
					if(handleCustomMessage(service, zaaid, OrgMergeUtil.getCustomMessage(zaaid, serviceResponseMap.get(service)), true)) {
						continue;
					}

					updatePaymentHashIfNeeded(serviceResponseMap, service, true);
					needsToMigrateOrNot(zaaid, service);
				}
			}

			for (String service : toDataMap.keySet()) {
				if (OrgMergeUtil.isMultiAppAccountSupported(service)) {
					continue;
				}
				for (String zaaid : toDataMap.get(service)) {
					if (handleMigratedToOrgService(service, zaaid, false)) {
						continue;
					}
					if (!serviceResponseMap.containsKey(service)) {
						continue;
					}
					if(handleCustomMessage(service, zaaid, OrgMergeUtil.getCustomMessage(zaaid, serviceResponseMap.get(service)), false)) {
						continue;
					}

					updatePaymentHashIfNeeded(serviceResponseMap, service, false);
					needsToRetainOrNot(zaaid, service);
				}	
			}

		} 
		catch (JSONException e) {
			LOGGER.log(Level.WARNING, "JSON Exception occured while merging orgs " + 
					mergeData.getFromOrgID() + ", " + mergeData.getToOrgID());
			mergeData.setIsError(true);
			// Returning here also skips the payment check, so a partly sorted result is never
			// rearranged.
			return;
		}

		paymentCheckAndRearrangeZaaids();
	}

	/**
	 * Runs once per zaaid and overwrites the value each time, so for a service with zaaids on both
	 * sides the to-org ID, written in the later loop, is what remains for the payment request.
	 */
	public void updatePaymentHashIfNeeded(Map<String, JSONObject> serviceResponseMap, String service, boolean isFromOrg) throws JSONException {
		if ("true".equals(AppConfiguration.getConfiguration(service, "payment.hash.check", "false")) && serviceResponseMap.get(service) != null) {
			serviceResponseMap.get(service).put("payment_hash" , (isFromOrg ? mergeData.getFromOrgID() : mergeData.getToOrgID()));
		}
	}

	/**
	 * Returns true for every zaaid of a flagged service, so the caller never applies its other
	 * checks to it. If a service org exists for the zaaid, only from-org zaaids are marked for
	 * migration; otherwise the app account is deleted through the REST API under the from-org ID.
	 */
	public boolean handleMigratedToOrgService(String service, String zaaid, boolean isFromOrg) throws IAMException {
		if ("true".equals(AppConfiguration.getConfiguration(service, "migrate.to.org.supported", "false"))) {
			if(com.adventnet.iam.internal.Util.serviceOrgAPI.isServiceOrgExists(AccountsConstants.OrgType.getServiceOrgType(service).getType(), Long.parseLong(zaaid))) {
				if(isFromOrg){
					mergeData.updateZaaidsTobeMigrated(zaaid);
				}
			}
			else {
				RestProtoUtil.DELETE(Accounts.getAppAccountURI(mergeData.getFromOrgID(), zaaid));
			}
			return true;
		}
		return false;
	}

	/**
	 * "success" consumes only from-org zaaids; a to-org "success" returns false and falls through
	 * to the normal retain test. "failure" from either org marks the service as a conflict.
	 */
	public boolean handleCustomMessage(String service, String zaaid, String customMessage, boolean isFromOrg){
		if ("success".equalsIgnoreCase(customMessage) && isFromOrg) {
			mergeData.updateZaaidsTobeMigrated(zaaid);
			return true;
		} else if ("failure".equalsIgnoreCase(customMessage)) {
			mergeData.addToConflictServices(service);
			LOGGER.log(Level.WARNING, "To organisation is part of site24x7 MSP plan. From Org {0} and To Org {1}", new Object[] { mergeData.getFromOrgID(), mergeData.getToOrgID()});
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * A zaaid needs migration when it has a directory link, data, or both; the service is tagged
	 * with each reason that applies.
	 */
	public void needsToMigrateOrNot(String zaaid, String service) throws IAMException {
		if (!OrgMergeUtil.isDirectoryAssociated(zaaid) && !OrgMergeUtil.appHasData(zaaid, mergeData.getServiceResponseMap().get(service))) {
			mergeData.updateNoNeedToMigrateMap(service, zaaid);
			mergeData.updatePaymentCheckNeededMap(service, zaaid);
		} else {
			if (OrgMergeUtil.isDirectoryAssociated(zaaid)) {
				mergeData.addToDirectoryService(service);
			}
			if (OrgMergeUtil.appHasData(zaaid, mergeData.getServiceResponseMap().get(service))) {
				mergeData.addToDataServices(service);
			}
			mergeData.updateShouldMigrateMap(service, zaaid);
		}
	}

	/**
	 * Mirrors needsToMigrateOrNot for the to-org, but does not tag reasons.
	 */
	public void needsToRetainOrNot(String zaaid, String service) throws IAMException {
		if (!OrgMergeUtil.isDirectoryAssociated(zaaid) && !OrgMergeUtil.appHasData(zaaid, mergeData.getServiceResponseMap().get(service))) {
			mergeData.updateCanDeleteMap(service, zaaid);
			mergeData.updatePaymentCheckNeededMap(service, zaaid);
		} else {
			mergeData.updateShouldRetainMap(service, zaaid);
		}
	}

	/**
	 * Example: zaaid Z sits in the no-need-to-migrate group for service S and the payment response
	 * maps Z to true, so Z moves to the migrate group for S. A false or absent entry leaves Z
	 * where it is, and can-delete entries are handled the same way into retain.
	 */
	public void paymentCheckAndRearrangeZaaids() {
		Map<String, List<String>> paymentCheckMap = mergeData.getPaymentCheckMap();

		if (paymentCheckMap.size() > 0) {
			updatePaymentResponse();
			if(mergeData.getIsError()) {
				return;
			}
			Map<String, Boolean> paymentResponseMap = mergeData.getPaymentResponseMap();
			Map<String, List<String>> noNeedToMigrateMap = mergeData.getNoNeedToMigrateMap();

			for (String service : noNeedToMigrateMap.keySet()) {	
				for (String zaaid : noNeedToMigrateMap.get(service)) {
					if (paymentResponseMap != null && paymentResponseMap.containsKey(zaaid) && paymentResponseMap.get(zaaid)) {
						mergeData.updateShouldMigrateMap(service, zaaid);
						mergeData.removeFromNoNeedToMigrateMap(service, zaaid);
					}
				}
			}

			Map<String, List<String>> canDeleteMap = mergeData.getCanDeleteMap();
			for (String service : canDeleteMap.keySet()) {
				for (String zaaid : canDeleteMap.get(service)) {
					if (paymentResponseMap != null && paymentResponseMap.containsKey(zaaid) && paymentResponseMap.get(zaaid)) {
						mergeData.updateShouldRetainMap(service, zaaid);
						mergeData.removeFromCanDeleteMap(service, zaaid);
					}
				}
			}
		}
	}

	/**
	 * A null payment result errors the merge, which paymentCheckAndRearrangeZaaids checks before
	 * rearranging anything.
	 */
	public void updatePaymentResponse() {
		HashMap<String, Boolean> zaaidVsPaidStatus = OrgMergeUtil.getPaymentResponse(mergeData.getServiceResponseMap(), mergeData.getPaymentCheckMap());
		if(zaaidVsPaidStatus != null) {
			mergeData.upatePaymentResponseData(zaaidVsPaidStatus);
		} else {
			mergeData.setIsError(true);
		}
	}
}
