/*
 * Turns an antispam check status kept on a user's system properties into the deactivation of the
 * services that status names. There are two handler entry points: one for changes to the system
 * properties row and one for adding a user. Each finds the user's zuid and passes it, with the
 * status, to a shared private method. That method checks the antispam.update.enabled setting
 * again, takes the comma-separated app names after the first "-" in the status, and sets the
 * user's account status to 0 for each app it finds.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.Transferer;
import com.zoho.resource.internal.HandlerInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This handler will check for the serives that needs to deny based on
 * 1.Antispam check
 *
 */
public class UserSystemPropertiesHandler {

	private static final Logger LOGGER = Logger.getLogger(UserSystemPropertiesHandler.class.getName());

	/**
	 * Runs when the system properties row is changed; the status is read from the handler row
	 * before any checks. For a PUT, a null new column value ends the handler, so clearing the
	 * column never deactivates anything.
	 */
	public static void handleServiceDeactivationForSpamUser(HandlerInfo handlerInfo) throws Exception {
		DataObject dO = handlerInfo.getDataObject();
		AccountsDataObject.IAMUserSystemProperties usp = new AccountsDataObject.IAMUserSystemProperties(handlerInfo.getRow());
		String spamResult = usp.getSpamCheckStatus();
		if (handlerInfo.getOperationType()==Transferer.Method.PUT) {
			String changedColumnValue = (String) handlerInfo.getColumnValue();
			if(changedColumnValue==null) {
				return;
			}
		}

		// Invoke it only when antispam-update enabled
		boolean antispamCheckNeededServices = (boolean) AccountsConfiguration.getConfigurationTyped("antispam.update.enabled", false);
		// Returning here skips the user and account row lookups when the feature is off.
		// deactivateServices checks the same setting again, so both entry points are gated.
		if (!antispamCheckNeededServices) {
			return;
		}
		// The user row is fetched from the data object through the system properties row, and the
		// account row is fetched through the user row.
		Row userBaseRow = handlerInfo.getDataObject().getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
		AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(userBaseRow);
		Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userBaseRow);
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
		String zuid = userRow.getZuid();
		String zaid = account.getZaid();
		deactivateServices(zuid, spamResult);
	}

	/**
	 * Runs on user add, where the handler row is the user row itself. It acts only when the added
	 * data object also carries a system properties row with a valid spam status.
	 */
	public static void handleSpamServiceDeactivationUserAdd(HandlerInfo handlerInfo) throws Exception {
		DataObject dO = handlerInfo.getDataObject();
		if (dO.containsTable(Accounts.RESOURCE.USERSYSTEMPROPERTIES.sqlname())) {
			Row usersystemProperties = dO.getRow(Accounts.RESOURCE.USERSYSTEMPROPERTIES.sqlname());
			AccountsDataObject.IAMUserSystemProperties usp = new AccountsDataObject.IAMUserSystemProperties(usersystemProperties);
			if (Util.isValid(usp.getSpamCheckStatus())) {
				Row userBaseRow = handlerInfo.getRow();
				String spamResult = usp.getSpamCheckStatus();
				AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(userBaseRow);
				Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userBaseRow);
				new AccountsDataObject.IAMAccount(accountRow);
				String zuid = userRow.getZuid();
				deactivateServices(zuid, spamResult);
			}
		}
	}

	/**
	 * Example: "X-mail,crm" splits into ["X", "mail,crm"], so apps "mail" and "crm" are each
	 * handled. Only index 1 is read, so in "a-b-c" the "c" part is ignored. "X-" splits into just
	 * ["X"], because trailing empty parts are dropped, and goes to the warning branch.
	 */
	private static void deactivateServices(String zuid, String spamResult) throws Exception {
		boolean antispamCheckNeededServices = (boolean) AccountsConfiguration.getConfigurationTyped("antispam.update.enabled", false);
		if (!antispamCheckNeededServices || !Util.isValid(spamResult) || !spamResult.contains("-")) {
			return;
		}
		String[] spamResults = spamResult.split("-");
		if (spamResults.length > 1) {
			String services = spamResults[1];
			String[] serviceNames = services.split(",");
			for (String serviceName : serviceNames) {
				// A name with no matching app gives null and is skipped. A found app's id is
				// parsed as an int and its status for this zuid is set to 0.
				AppResourceProto.App app = AppResource.getAppURI(serviceName).GET();
				if (app != null) {
					com.adventnet.iam.internal.Util.USERAPI.changeAccountStatus(Long.parseLong(zuid), Integer.parseInt(app.getAppId()), 0);
				}
			}
		} else {
			// The log adds the SPAM-XMLRESP request attribute only when a request is current;
			// otherwise it logs an empty value.
			Object xmlResp = "";
			if (IAMUtil.getCurrentRequest() != null) {
				xmlResp = IAMUtil.getCurrentRequest().getAttribute("SPAM-XMLRESP");
			}
			LOGGER.log(Level.WARNING, "Servive Not fround for spam result: " + spamResult + " SPAM RESULT " + xmlResp);
		}
	}
}
