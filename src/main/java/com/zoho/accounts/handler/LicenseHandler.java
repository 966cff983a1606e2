/*
 * Runs license checks and license syncing for app account writes, as static hooks that each take a
 * HandlerInfo carrying the row or column value, its data object and the request URI. Most checks
 * resolve parent rows from the data object (service, then app account, then account) and fetch
 * license data through resource URIs. Each check returns the row or value unchanged when it
 * passes, or throws an IAMException with a license error code. User-migration requests skip the
 * checks. The sync hook copies app account license changes into the service-level license and logs
 * sync failures instead of failing the write.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.internal.HandlerInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseHandler {

	private static final Logger LOGGER = Logger.getLogger(LicenseHandler.class.getName());
	
	public static Row checkDataTypeForAppAccountLicense(HandlerInfo handlerInfo) throws Exception{
		
		AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
		Row appAccountLicRow = handlerInfo.getRow();
		// A null URI does not bypass here, so the check still runs when no URI is present.
		if(handlerInfo.getURI() != null && HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			return appAccountLicRow;
		}
		Row appAccountServRow = adO.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), appAccountLicRow); 
				
		AccountsDataObject.IAMAppAccountServiceLicense applis = new AccountsDataObject.IAMAppAccountServiceLicense(appAccountLicRow);
		AccountsDataObject.IAMAppAccountService appAccount = new AccountsDataObject.IAMAppAccountService(appAccountServRow);
		String appName = appAccount.getAppName();

		// Loads the app's license definition for this attribute key; a missing definition rejects
		// the write with L103.
		AppResourceProto.App.AppLicense applic = AppResource.getAppLicenseURI(appName, applis.getLicenseAttributeKey()).GET();
		if(applic == null ){
			throw new IAMException(IAMException.IAMErrorCode.L103);
		}

		// The value is accepted only if it fits the data type declared in the app's license
		// definition; otherwise L102.
		boolean isCorrectDatatype = CSUtil.isValueInDataType(applic.getDataType(), applis.getLicenseAttributeValue());

		if(isCorrectDatatype) {
			return appAccountLicRow;
		}
		else{
			throw new IAMException(IAMException.IAMErrorCode.L102);
		}
	}
	
	public static Row checkUserCountForDowngrade(HandlerInfo handlerInfo) throws Exception{
		
		AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
		Row appAccountLicRow = handlerInfo.getRow();
		if(handlerInfo.getURI() != null && HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			return appAccountLicRow;
		}	
		Row appAccountServRow = adO.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), appAccountLicRow);
		Row appAccountRow = adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), appAccountServRow);
		AccountsDataObject.IAMAppAccountServiceLicense applis = new AccountsDataObject.IAMAppAccountServiceLicense(appAccountLicRow);
		AccountsDataObject.IAMAppAccount appAccount = new AccountsDataObject.IAMAppAccount(appAccountRow);
		AccountsDataObject.IAMAppAccountService appAccountService = new AccountsDataObject.IAMAppAccountService(appAccountServRow);
		Row accountRow = adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccountRow);
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
		String appName = appAccountService.getAppName();

		// Only the number-of-users attribute is checked against membership; every other key falls
		// through and is returned unchanged.
		if(applis.getLicenseAttributeKey().equalsIgnoreCase(AccountsConstants.LicenseAttributes.NO_OF_USERS.dbValue())) {
			// A non-numeric value makes parseInt throw NumberFormatException, which propagates to
			// the caller.
			int downGradedCount = Integer.parseInt(applis.getLicenseAttributeValue());
			// A requested count of -1 is accepted at once, without counting members.
			if(downGradedCount == -1) return appAccountLicRow;
			Criteria criteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, 1);
			// Counts only active members (IS_ACTIVE = 1) of this account, app account and
			// subservice type.
			int appAccUserCount = (int) Accounts.getAccountMemberURI(account.getZaid(), appAccount.getZaaid(),appAccountService.getSubServiceType()).getQueryString().setCriteria(criteria).build().COUNT();
			// For example, a requested count of 10 with 8 active members is accepted here.
			if(downGradedCount >= appAccUserCount) {
				return appAccountLicRow;
			}
			else {
				// Stays -1 when neither a stored license nor an app default exists, so any
				// non-negative request passes the comparison below.
				int existingLicCount = -1;
				// Prefers the account's stored license value and falls back to the app's default
				// value when none is stored.
				AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense lic = Accounts.getAppAccountLicenseURI(account.getZaid(),appAccount.getZaaid(),appName,AccountsConstants.LicenseAttributes.NO_OF_USERS.name()).GET();
				if(lic == null ){
					AppResourceProto.App.AppLicense applic = AppResource.getAppLicenseURI(appName,AccountsConstants.LicenseAttributes.NO_OF_USERS.name()).GET();
					if(applic!=null) {
						existingLicCount = Integer.parseInt(applic.getDefaultValue());
					}
				}
				else {
					existingLicCount = Integer.parseInt(lic.getLicenseAttributeValue());
				}
				
				// A request above the old count is accepted even if active members still exceed
				// it. Old 5, new 8, 12 active: accepted. Old 10, new 8, 12 active: rejected with
				// L104.
				if(existingLicCount < downGradedCount)  //users can add only if old count is lower than new one
				{ 
					return appAccountLicRow;
				}
				else {
					LOGGER.log(Level.WARNING,"No of active users higher than requested license count. No of active users:: "+appAccUserCount + "old lic : " + existingLicCount +  "new request ::" +downGradedCount);
					throw new IAMException(IAMException.IAMErrorCode.L104);
				}
			}
		}
		
		return appAccountLicRow;
	}
	
	public static Row checkAppAccountLicense(HandlerInfo handlerInfo) throws Exception {
		
		AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
		Row accountMemberRow = handlerInfo.getRow();
		// Unlike the checks above, a null URI also returns early, and data-center migration is
		// exempt as well.
		if(handlerInfo.getURI() == null || HandlerUtil.isUserMigration(handlerInfo.getURI()) || HandlerUtil.isDCMigration(handlerInfo.getURI())) {
			return accountMemberRow;
		}
		Row accServiceRow = adO.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), accountMemberRow); 
		Row appAccountRow = adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), accServiceRow);
		Row accountRow = adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccountRow);
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
		AccountsDataObject.IAMAppAccount appAccount= new AccountsDataObject.IAMAppAccount(appAccountRow);
		AccountsDataObject.IAMAppAccountService accountService = new AccountsDataObject.IAMAppAccountService(accServiceRow);
		String appName = accountService.getAppName();
		
		// Passes the account and app account ids to CSUtil, which decides whether the license has
		// room for this member; a false result rejects with L102.
		boolean isAllowed = CSUtil.isUserAvailableInAppAccountLicense(appName,account.getZaid(),appAccount.getZaaid(),false);

		if(isAllowed) {
			return accountMemberRow;
		}
		else{
			throw new IAMException(IAMException.IAMErrorCode.L102);
		}
	}
	
	public static Object checkAppAccountLicenseForUserActivation(HandlerInfo handlerInfo) throws Exception {
		
		Integer changedColumn = (Integer) handlerInfo.getColumnValue();  
		// The license check runs only when the column is being set to 1, with a non-null URI
		// outside user migration; any other value, including null, passes straight through.
		if ( handlerInfo.getURI() != null && !HandlerUtil.isUserMigration(handlerInfo.getURI()) && changedColumn != null && changedColumn == 1) {
			
			AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
			Row accountMemberRow = handlerInfo.getRow();
			Row accServiceRow = adO.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), accountMemberRow); 
			Row appAccountRow = adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), accServiceRow);
			Row accountRow = adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccountRow);
			AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
			AccountsDataObject.IAMAppAccount appAccount= new AccountsDataObject.IAMAppAccount(appAccountRow);
			AccountsDataObject.IAMAppAccountService accountService = new AccountsDataObject.IAMAppAccountService(accServiceRow);
			String appName = accountService.getAppName();
			
			boolean isAllowed = CSUtil.isUserAvailableInAppAccountLicense(appName,account.getZaid(),appAccount.getZaaid(),false);

			if(isAllowed) {
				// The incoming column value is returned as is, so the write keeps its requested
				// value.
				return handlerInfo.getColumnValue();
			}
			else{
				throw new IAMException(IAMException.IAMErrorCode.L102);
			}
		}
		return handlerInfo.getColumnValue();
	}

	public static Row synctoAppAccountLicense(HandlerInfo handlerInfo) throws Exception {
		// On DELETE, the license comes from the request message rather than from a row lookup.
		if(handlerInfo.getOperationType() == Transferer.Method.DELETE) {
			AccountsProto.Account.AppAccount.License appresLic = (AccountsProto.Account.AppAccount.License) handlerInfo.getMessage();
			AccountsProto.Account.AppAccount appres = Accounts.getAppAccountURI(appresLic.getParent().getZaid(), appresLic.getParent().getZaaid()).GET();
			if(appresLic != null && appres!=null) {
				try {
					// The service type comes from the app name. A ResourceException here, such as
					// when the service license is absent, is logged and ignored, so the delete
					// itself still goes through.
					Accounts.getAppAccountLicenseURI(appres.getParent().getZaid(),appres.getZaaid(),CSUtil.getAppAccountTypeByServiceName(appres.getAppName()), appresLic.getLicenseAttributeKey()).DELETE();
				}
				catch (ResourceException e) {
					// Ignore the exception, if not present in appres
					LOGGER.log(Level.WARNING,"Error Updating Syncing License delete",e);
				}
			}
		}
		else {
			// For any other operation, the license row and its parent app account and account rows
			// supply the key, value and ids to mirror.
			AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();

			Row licRow = handlerInfo.getRow();
			Row appAccountRow = adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), licRow); 

			AccountsDataObject.IAMAppAccountLicense applis = new AccountsDataObject.IAMAppAccountLicense(licRow);
			AccountsDataObject.IAMAppAccount appAccount= new AccountsDataObject.IAMAppAccount(appAccountRow);
			AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccountRow));

			try {
				// POSTONPUT writes the same key/value pair into the app account's service-level
				// license.
				Accounts.getAppAccountLicenseURI(account.getZaid(),appAccount.getZaaid(),CSUtil.getAppAccountTypeByServiceName(appAccount.getAppName()), applis.getLicenseAttributeKey()).POSTONPUT(AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense.newBuilder().setLicenseAttributeKey(applis.getLicenseAttributeKey()).setLicenseAttributeValue(applis.getLicenseAttributeValue()).build());

			}
			catch(ResourceException e){
				// Sync failures are only logged; the original write is not rolled back.
				LOGGER.log(Level.WARNING,"Error Updating Syncing License",e);
			}
		}

		// Both branches return the incoming row unchanged.
		return handlerInfo.getRow();
	}
	
}
