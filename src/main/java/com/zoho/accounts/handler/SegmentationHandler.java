/*
 * Sets up storage and agent registration for a new account and for its domains. An account gets a
 * data space and a ZAID entry, and a domain is registered as an account name. Each handler stores
 * the created agent URI on handlerInfo and returns the row unchanged.
 */
package com.zoho.accounts.handler;

import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.DBUtil;
import com.zoho.resource.internal.HandlerInfo;

public class SegmentationHandler {

	public static Row segmentAccount(HandlerInfo handlerInfo) throws Exception {
		String dataSpace = null;
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(handlerInfo.getRow());
		String authType = null;
		String accountType = account.getAccountType();
		if (AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(accountType)) {
			dataSpace = AccountsService.Space.CLIENT.getValue();
			authType = "PORTAL";
		}
		String ZAID1 = account.getZaid();
		// For example, a CLIENT account gets the client space and the PORTAL auth type, the zaid
		// referenceaccount gets the system space, and any other account gets the IAMDB space.
		if (dataSpace == null) {
			dataSpace = "referenceaccount".equalsIgnoreCase(ZAID1) ? AccountsService.Space.SYSTEM.getValue() : AccountsService.Space.IAMDB.getValue();
		}
		// The data space is created before the ZAID entry is posted, so a failure here posts
		// nothing.
		DBUtil.createDataSpace(ZAID1, dataSpace);
		AgentResourceProto.ZAID.Builder zaid = AgentResourceProto.ZAID.newBuilder().setZaid(ZAID1);
		// The auth type is set only for client accounts.
		AgentResource.getZAIDURI().POST((authType == null ? zaid : zaid.setAuthType(authType)).build());
		handlerInfo.setURIAttribute(AgentResource.getZAIDURI(ZAID1));
		return handlerInfo.getRow();
	}


	public static Row segmentAccountDomain(HandlerInfo handlerInfo) throws Exception {
		AccountsDataObject  ado = (AccountsDataObject) handlerInfo.getDataObject();
		AccountsDataObject.IAMAccount acc = new AccountsDataObject.IAMAccount(ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));
		// Client accounts get no account name for their domain.
		if(!acc.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())){
			AccountsDataObject.IAMAccountDomain domain = new AccountsDataObject.IAMAccountDomain(handlerInfo.getRow());
			String zaid = acc.getZaid();
			AgentResourceProto.ZAID.AccountName an = AgentResourceProto.ZAID.AccountName.newBuilder().setAccountName(domain.getDomain()).setZaid(zaid).build();
			AgentResource.getAccountNameURI(zaid).POST(an);
			handlerInfo.setURIAttribute(AgentResource.getAccountNameURI(zaid, domain.getDomain()));
		}
		return handlerInfo.getRow();
	}

}
