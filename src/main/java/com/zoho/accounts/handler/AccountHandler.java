/*
 * Resource-handler callbacks for account lifecycle events. After an account is created, it can
 * provision an AaaServer app account and an ACP whose generated secret is returned in a response
 * header. It also keeps the account's parent-ZAID mapping in step with the account row and clears
 * cluster caches for the parent's children. On delete, it removes the ZAID mapping and reserved
 * data space and queues an audit for org accounts; afterwards it removes OAuth clients and tokens
 * under the account's app group. Migration requests skip the create and delete work.
 */
package com.zoho.accounts.handler;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.tasks.ZIDAuditTask;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.DBUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;
import com.zoho.resource.redis.ClusterTransferer;
import com.zoho.resource.util.RESTConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountHandler
{
	public static final Logger LOGGER = Logger.getLogger(AccountHandler.class.getName());

	public static void handleCreateAccountPostAction(HandlerInfo handlerInfo) throws Exception
	{
		// In migration mode no app account, ACP or secret is created.
		if ((URI.getCurrentURI() != null && URI.getCurrentURI().isMigrationMode()))
		{
			return;
		}
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(handlerInfo.getRow());
		if (handlerInfo.getURI() != null)
		{
			URI accuri = handlerInfo.getURI();
			String acpRequestHeaderValue = accuri.getHeader(RESTConstants.HTTPHeader.ACP_REQUIRED);
			// ACP provisioning runs only when the ACP_REQUIRED header is true, in any case.
			if (acpRequestHeaderValue != null && "true".equalsIgnoreCase(acpRequestHeaderValue))
			{
				String zaid = account.getZaid();
				String acpSecret = Util.generateACPSecret(account.getZaid(), account.getAccountName());
				// Fetches the account's existing AaaServer app account by APP_NAME; null means one
				// must be created first.
				AccountsProto.Account.AppAccount appAccountCount = Accounts.getAppAccountURI(account.getZaid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, "AaaServer")).build().GET();
				String zaaid;
				if(appAccountCount == null)
				{
					// The creator becomes the app account's zuid only when the creator's own ZAID
					// is this account; otherwise createdBy stays null.
					String userZaid = RestProtoUtil.getZAIDFromZUID(account.getCreatedBy()), createdBy = null;
					if (userZaid != null && userZaid.equalsIgnoreCase(account.getZaid()))
					{
						createdBy = account.getCreatedBy();
					}

					AccountsProto.Account.AppAccount aa = AccountsProto.Account.AppAccount.newBuilder().setAppName("AaaServer").setZuid(createdBy).setServiceType(AccountsConstants.OrgType.ACCOUNTS.getType()).build();
					Accounts.AppAccountURI appaccountURI = Accounts.getAppAccountURI(account.getZaid()).POST(aa);
					zaaid = appaccountURI.getResourceInstance();
				}
				else
				{
					zaaid = appAccountCount.getZaaid();
				}
				// The ACP covers this account resource and grants ACE index 0, type 1, privilege
				// 15 to acp_secretkey_zid, with the generated secret attached.
				Accounts.getACPURI(zaid, zaaid).POST(AccountsProto.Account.AppAccount.ACP.newBuilder().setResourceType(Accounts.RESOURCE.ACCOUNT.table()).setResourceId(zaid).addACE(AccountsProto.Account.AppAccount.ACP.ACE.newBuilder().setAceIndex(0).setAceIndex(0).setAceType(1).setPrivilege(15).setZid("acp_secretkey_zid")).addAcpSecret(AccountsProto.Account.AppAccount.ACP.AcpSecret.newBuilder().setSecretKey(acpSecret)).build());
				// The secret reaches the caller only through this response header, named after the
				// acpsecret scheme.
				handlerInfo.getPbr().addResponseHeader(RepresentationProto.PBRepresentation.ResponseHeader.newBuilder().setHeaderName(AuthHeader.Scheme.acpsecret.name()).setHeaderValue(acpSecret).build());
			}
		}

	}

	public static void updateSystemParentZAID(HandlerInfo handlerInfo) throws Exception
	{
		AccountsDataObject.IAMAccount acc = new AccountsDataObject.IAMAccount(handlerInfo.getRow());
		// When more than one parent mapping exists, the ZAID's mapping URI is deleted before the
		// GET below reads the current one.
		AgentResourceProto.ZAID.ParentZAID[] pzaids = AgentResource.getParentZAIDURI(acc.getZaid()).GETS();
		if (pzaids != null && pzaids.length > 1)
		{
			AgentResource.getParentZAIDURI(acc.getZaid()).DELETE();
		}
		AgentResourceProto.ZAID.ParentZAID pzaid = AgentResource.getParentZAIDURI(acc.getZaid()).GET();
		// Three cases. Stored P1 with account parent P2 replaces P1 with P2 on P1's URI; a parent
		// with no stored mapping adds one; no valid parent with a stored mapping deletes it. A
		// matching parent changes nothing.
		if ((Util.isValid(acc.getParentZaid())) && (pzaid != null) && (!acc.getParentZaid().equals(pzaid.getParentZaid())))
		{
			AgentResource.getParentZAIDURI(acc.getZaid(), pzaid.getParentZaid()).POSTONPUT(AgentResourceProto.ZAID.ParentZAID.newBuilder().setParentZaid(acc.getParentZaid()).setZaid(acc.getZaid()).build());
		}
		else if ((Util.isValid(acc.getParentZaid())) && (pzaid == null))
		{
			AgentResource.getParentZAIDURI(acc.getZaid()).POST(AgentResourceProto.ZAID.ParentZAID.newBuilder().setParentZaid(acc.getParentZaid()).setZaid(acc.getZaid()).build());
		}
		else if ((!Util.isValid(acc.getParentZaid())) && (pzaid != null))
		{
			AgentResource.getParentZAIDURI(acc.getZaid()).DELETE();
		}

		// This checks only for non-null, not validity. With cluster transfer enabled, it lists the
		// mappings under the parent and clears each child's cached mapping.
		if ((acc.getParentZaid() != null) && (ClusterTransferer.isEnabled()))
		{
			AgentResource.ParentZAIDURI uri = AgentResource.getParentZAIDURI("_@DOUBLE_SLASH@", acc.getParentZaid());
			AgentResourceProto.ZAID.ParentZAID[] pzarr = uri.GETS();
			if (pzarr != null)
			{
				for (AgentResourceProto.ZAID.ParentZAID pz : pzarr)
				{
					AgentResource.ParentZAIDURI uritobeCleared = AgentResource.getParentZAIDURI(pz.getZaid(), acc.getParentZaid());
					// Clearance is requested only when the URI's REST properties have cache
					// clustering enabled.
					if ((uri.getRESTProperties() != null) && (uri.getRESTProperties().isCacheClusterEnabled()))
					{
						uri.getRESTProperties().getClusterTransferer().handleClearance(uritobeCleared);
					}
				}
			}
		}
	}

	public static void handleDeleteAccount(HandlerInfo handlerInfo) throws Exception
	{
		// User migration skips all cleanup, leaving the ZAID mapping and data space in place.
		if (!HandlerUtil.isUserMigration(handlerInfo.getURI()))
		{
			AccountsProto.Account account = (AccountsProto.Account) handlerInfo.getMessage();
			AgentResource.getZAIDURI(account.getZaid()).DELETE();
			DBUtil.unreserveDataSpace(account.getZaid());
			AccountsConstants.AccountType type = AccountsConstants.AccountType.getAccountType(account.getAccountType());
			// The audit task is queued only for account types that are orgs; unknown types give
			// null and are skipped.
			if (type != null && type.isOrg())
			{
				ZIDAuditTask.enqueue(account.getZaid(), AccountsInternalConst.ZIDEntities.ACCOUNT);
			}
		}
	}
	public static void handlePostDeleteAccount(HandlerInfo handlerInfo) throws Exception
	{
		if (!HandlerUtil.isUserMigration(handlerInfo.getURI()))
		{
			AccountsProto.Account account = (AccountsProto.Account) handlerInfo.getMessage();
			try 
			{
				// Every call here carries X-CLIENT-DELETE: true. Clients are listed with
				// CREATED_TIME >= 0 and deleted one by one; then one DELETE on the app group
				// removes the client and token sub-resources whose CREATED_TIME is not 0.
				OAuthResourceProto.OAuthAppGroup appGroup = OAuthResource.getOAuthAppGroupURI(account.getZaid()).addHeader("X-CLIENT-DELETE", "true").GET();
				if(appGroup != null) 
				{
					OAuthResourceProto.OAuthAppGroup.OAuthClient client[] = (OAuthResourceProto.OAuthAppGroup.OAuthClient[]) OAuthResource.getOAuthClientURI(appGroup.getOauthAppGroupId()).getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.CREATED_TIME,Criteria.Comparator.GREATER_EQUALS,0)).build().addHeader("X-CLIENT-DELETE", "true").GETS(); //No I18N
					if (client != null)
					{
						for (OAuthResourceProto.OAuthAppGroup.OAuthClient c : client) 
						{
							OAuth2Util.deleteOAuthClient(c.getParent().getOauthAppGroupId(), c.getClientId(),"X-CLIENT-DELETE"); 
						}
					}
					Criteria crt0 = new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.CREATED_TIME,Criteria.Comparator.NOT_EQUALS, 0);
					Criteria crt = new Criteria(OAuthResource.RESOURCE.OAUTHGRANTTOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS,0);
					Criteria crt1 = new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS,0);
					Criteria crt2 = new Criteria(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS,0);
					Criteria crt3 = new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS,0);
					Criteria crt4 = new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS,0);
					OAuthResource.getOAuthAppGroupURI(account.getZaid()).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHCLIENT.table(), crt0).addSubResource(OAuthResource.RESOURCE.OAUTHGRANTTOKEN.table(), crt).addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.table(), crt1).addSubResource(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.table(), crt2).addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.table(), crt3).addSubResource(OAuthResource.RESOURCE.OAUTHAPITOKEN.table(), crt4).build().addHeader("X-CLIENT-DELETE", "true").DELETE();

				}
			}
			catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE, "Exception while deleting oauth group for deleted ", e);
			}
		}
	}
}
