/*
 * Hooks that run during reads and writes of service-org resources (org type, org, sub-service,
 * member, domain and ZAID rows). They validate column values, adjust rows before they are stored
 * and push changes to other resources. Each public static method takes a HandlerInfo and reads its
 * data object and current row, or on DELETE the removed proto message. It then returns the row or
 * value, possibly changed, or throws IAMException or ResourceException to reject the operation.
 * Sub-services flagged MigratedToOrg, when migration is enabled for their type, are mirrored into
 * the app account found by looking up the ZSOID as a ZAAID, so member adds, updates and deletes
 * are copied there. The parent and directory links are checked, and the deletion of a synced app
 * account is passed from handleAssociateParentAppAccount to handleDisassociateFromOrg through a
 * URI attribute, so the first must run before the second in the same request.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.ParentAccountUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.internal.TaskQueue;
import com.zoho.accounts.internal.TaskQueue.OPERATION;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.AccountsDataObject.IAMServiceOrg;
import com.zoho.data.AccountsDataObject.IAMServiceOrgDomain;
import com.zoho.data.AccountsDataObject.IAMServiceOrgMember;
import com.zoho.data.AccountsDataObject.IAMServiceOrgSubService;
import com.zoho.data.AccountsDataObject.IAMServiceOrgType;
import com.zoho.data.AccountsDataObject.IAMServiceOrgZAID;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.Criteria.Comparator;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceOrgHandler {

	private static final Logger LOGGER = Logger
			.getLogger(ServiceOrgHandler.class.getName());

	/**
	 * URI attribute; when it is the string "true", a request may clear an existing parent ZAAID
	 * (set it to -1) instead of being rejected with SORG121 by handleAssociateParentAppAccount.
	 */
	public static final String ATTR_DISASSOCIATE_PARENTAPPACCOUNT = "sorg.disassociate.parentappaccount";
	/**
	 * URI attribute set to "true" by handleAssociateParentAppAccount and read by
	 * handleDisassociateFromOrg, which then removes the sub-service's service from the app account
	 * keyed by the ZSOID.
	 */
	public static final String ATTR_DISASSOCIATE_ORG_DELETE_SYNC_APPACCOUNT= "sorg.disassociate.org.delete.aa";


	/**
	 * Rejects the data object's org type with SORG101 unless OrgType.valueOf resolves it with all
	 * three flags set and OrgTypeDetail allows SOIDs for that type; a null lookup result also
	 * reaches the throw.
	 */
	public static void validateOrgType(HandlerInfo handlerInfo) throws Exception {
		AccountsDataObject dO = (AccountsDataObject)handlerInfo.getDataObject();
		int orgType = dO.getIAMServiceOrgType().getOrgType();
		AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgType, true, true, true);
		if(sot != null && AccountsInternalConst.OrgTypeDetail.isSoidAllowed(sot)) {
			return;
		}
		throw new IAMException(IAMErrorCode.SORG101);
	}

	public static void verifyZSOID(HandlerInfo handlerInfo) throws Exception {
		
		// A PUT that carries a value for this column is refused with R106, so the value can only
		// be given when the row is created; otherwise the ZSOID must already exist under the org
		// type, or SORG102 is thrown.
		if(handlerInfo.getOperationType() == Method.PUT && handlerInfo.getColumnValue() != null) {
			throw new ResourceException(ResourceErrorCode.R106); 
		}
		AccountsDataObject dO = (AccountsDataObject)handlerInfo.getDataObject();
		Integer orgType = dO.getIAMServiceOrgType().getOrgType();
		String zsoid = dO.getIAMServiceOrgDomain().getZsoid();
		com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg = AccountsInternal.getServiceOrgURI(orgType, zsoid).GET();
		if(serviceOrg == null) {
			throw new IAMException(IAMErrorCode.SORG102);
		}
	}

	/**
	 * Column validator: a null value is returned unchanged so an absent column is not checked;
	 * otherwise the value is trimmed and lower-cased before the portal-name check, e.g. " MyPortal
	 * " is stored as "myportal", and an invalid name throws Z106.
	 */
	public static Object validateDomain(HandlerInfo handlerInfo) throws Exception {
		if(handlerInfo.getColumnValue() == null) {
			return null;
		}
		String domain = ((String)handlerInfo.getColumnValue()).trim().toLowerCase();
		if(!IAMUtil.isValidPortalName(domain)) {
			throw new ResourceException(ResourceErrorCode.Z106);
		}
		return domain;
	}

	public static void updatePrimaryDomain(HandlerInfo handlerInfo) throws Exception {
		AccountsDataObject dO = (AccountsDataObject)handlerInfo.getDataObject();
		IAMServiceOrgDomain domain = dO.getIAMServiceOrgDomain();
		Boolean primary = domain.getIsPrimary();
		// Runs only when the incoming domain is flagged primary; a null or false flag leaves the
		// other domains untouched.
		if(primary != null && primary) {
			String zsoid = domain.getZsoid();
			Integer orgType = dO.getIAMServiceOrgType().getOrgType();
			// Selects the other domains of the same ZSOID that are still primary, excluding the
			// incoming domain itself, so that only the incoming one stays primary after the loop.
			Criteria criteria = new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.DOMAIN, Comparator.NOT_EQUALS, domain.getDomain()).and(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zsoid).and(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.IS_PRIMARY, true);
			com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[] domains = AccountsInternal.getServiceOrgDomainURI(orgType).getQueryString()
					.setCriteria(criteria)
					.build()
					.GETS();
			if(domains != null) {
				for(com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrgDomain d : domains) {
					if(d.getIsPrimary()) {
						// Each demotion is a PUT scoped by ZSOID criteria that sets only
						// IsPrimary=false, leaving the domain's other fields as stored.
						AccountsInternal.getServiceOrgDomainURI(orgType, d.getDomain()).getQueryString()
						.setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zsoid))
						.build()
						.PUT(AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.newBuilder().setIsPrimary(false).build());
					}
				}
			}
		}
	}

	/**
	 * Removes every domain row of the org's ZSOID under its org type; any failure is logged at
	 * WARNING and swallowed, so the surrounding operation still goes on.
	 */
	public static void deleteDomains(HandlerInfo handlerInfo) throws Exception {
		AccountsDataObject dO = (AccountsDataObject)handlerInfo.getDataObject();
		String zsoid = dO.getIAMServiceOrg().getZsoid();
		try {
			AccountsInternal.getServiceOrgDomainURI(dO.getIAMServiceOrgType().getOrgType()).getQueryString()
			.setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zsoid))
			.build()
			.DELETE();
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, null, e);
		}
	}

	/**
	 * Works on the removed sub-service message, which is only non-null when one was supplied. It
	 * acts only if the sub-service was migrated and migration is enabled for the parent org type,
	 * and it logs every exception instead of propagating it, so the delete itself never fails
	 * here.
	 */
	public static void deleteServiceOrgAppAccount(HandlerInfo handlerInfo) {
		try {
			com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService sorg = (com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService)handlerInfo.getMessage();
			if(sorg != null && sorg.getMigratedToOrg() && ServiceOrgUtil.isMigrateToOrgEnabled(sorg.getParent().getOrgType())) {
				AgentResourceProto.ZAID.ZAAID zaaidProto = AgentResource.getZAAIDURI("_@DOUBLE_SLASH@", sorg.getParent().getZsoid()).GET();
				if(zaaidProto != null) {
					// Removes only this sub org type's service from the mirrored app account; the
					// account itself is kept while other services remain on it.
					CSUtil.deleteAppAccountService(zaaidProto.getZaid(), zaaidProto.getZaaid(), sorg.getSubOrgType());
					// A null result from listing the services means none are left, so the
					// now-empty app account is deleted too.
					if(Accounts.getAppAccountServiceURI(zaaidProto.getZaid(), zaaidProto.getZaaid()).GETS() == null) {
						Accounts.getAppAccountURI(zaaidProto.getZaid(), zaaidProto.getZaaid())
						.DELETE();
					}
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@SOIDTOORGMIGRATION: Exception in deleting SOID group from app account", ex);
		}
	}

	public static void deleteServiceOrgMemberFromAppAccount(HandlerInfo handlerInfo) {
		try {
			// Acts only when the request URI targets the member resource type; member rows removed
			// as part of deleting another resource type are not handled here.
			if(handlerInfo.getURI() != null && AccountsInternal.RESOURCE.SERVICEORGMEMBER.table().equalsIgnoreCase(handlerInfo.getURI().getResourceType())) {
				AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember som = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember)handlerInfo.getMessage();
				if(ServiceOrgUtil.isMigrateToOrgEnabled(som.getParent().getOrgType())) {
					AccountsDataObject adO = (AccountsDataObject)handlerInfo.getDataObject();
					// Finds the parent org row in the data object by ZSOID, then the sub-service
					// row by that org's auto id together with the member's sub org type.
					com.adventnet.ds.query.Criteria criteria0 = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(
							AccountsInternal.RESOURCE.SERVICEORG.sqlname(), AccountsInternal.RESOURCE.SERVICEORG.ZSOID.column()),som.getParent().getZsoid(),
							0, false);
					Row sorgrow = adO.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(),criteria0);
					AccountsDataObject.IAMServiceOrg org = new AccountsDataObject.IAMServiceOrg(sorgrow);
					com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(
							AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(), "SERVICE_ORG_AUTO_ID"),org.getServiceOrgAutoId(), 0, false);
					com.adventnet.ds.query.Criteria criteria1 = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(
							AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(), AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE.column()), som.getParent().getSubOrgType(),
							0, false);
					Row row = adO.getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(),criteria.and(criteria1));
					// If the sub-service row exists and is not flagged migrated, nothing is
					// removed; if the row is not in the data object, the code goes on to the
					// app-account delete.
					if(row != null) {
						AccountsDataObject.IAMServiceOrgSubService sorg = new IAMServiceOrgSubService(row);
						if(sorg.getMigratedToOrg() == null || !sorg.getMigratedToOrg()) {
							return;
						}
					}
					AgentResourceProto.ZAID.ZAAID zaaidProto = AgentResource.getZAAIDURI("_@DOUBLE_SLASH@", som.getParent().getZsoid()).GET();
					if(zaaidProto != null) {
						// Removes the member by ZUID from the app account resolved from the ZSOID;
						// if no ZAAID is found for the ZSOID, nothing happens.
						Accounts.getAccountMemberURI(zaaidProto.getZaid(), zaaidProto.getZaaid(), "_@DOUBLE_SLASH@", som.getZuid()).DELETE();
					}
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@SOIDTOORGMIGRATION: Exception in deleting SOID group member from app account", ex);
		}
	}

	/**
	 * Row hook that always returns the member row it was given; its effect is adding the member to
	 * the mirrored app account when the sub-service is migrated and migration is enabled for its
	 * sub org type.
	 */
	public static Row addServiceOrgMemberToAppAccount(HandlerInfo handlerInfo) throws ResourceException, DataAccessException {
		Row memberRow = handlerInfo.getRow();
		URI uri = handlerInfo.getURI();
		// A Boolean false under the URI attribute "add_member_to_user" skips syncing; a missing or
		// non-Boolean attribute does not.
		if(uri != null && uri.getAttribute("add_member_to_user") instanceof Boolean && !(Boolean)uri.getAttribute("add_member_to_user")) {
			return memberRow;
		}
		AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
		// Walks member row, then sub-service row, then service-org row within the same data object
		// to get the migration flag and the ZSOID.
		IAMServiceOrgSubService serviceOrgsubS = new IAMServiceOrgSubService(ado.getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(),memberRow));
		IAMServiceOrg serviceOrg = new IAMServiceOrg(ado.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(), serviceOrgsubS.getRow()));
		boolean isMigratedToOrg = serviceOrgsubS.getMigratedToOrg() !=null && serviceOrgsubS.getMigratedToOrg();
		if(ServiceOrgUtil.isMigrateToOrgEnabled(serviceOrgsubS.getSubOrgType()) && isMigratedToOrg) {
			AgentResourceProto.ZAID.ZAAID zaaidProto = AgentResource.getZAAIDURI("_@DOUBLE_SLASH@", serviceOrg.getZsoid()).GET();
			if(zaaidProto != null) {
				AccountsDataObject.IAMServiceOrgMember som = new AccountsDataObject.IAMServiceOrgMember(memberRow);
				try {
					// For the SUPPORT sub org type, group users are not added; if the user lookup
					// fails, the error is logged and the member is added anyway.
					boolean skipGroup = skipGroupUsersForParentAccount(serviceOrgsubS.getSubOrgType());
					if(skipGroup) {
						User user = Util.USERAPI.getUser(Long.parseLong(som.getZuid()));
						if(user.isGroup()) {
							return memberRow;
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "@@@@SOIDTOORGMIGRATION: Exception while checking for Desk group skip", e);
				}
				try {
					long memberZuid = Long.parseLong(som.getZuid());
					// Members with user type 5 are not added; a null user type counts as not 5.
					if(som.getUserType() == null || som.getUserType() != 5) {
						// Role 2 and role 1 are kept as they are and any other role becomes 0,
						// e.g. role 3 is added with role 0.
						int memberRole = som.getUserRole() == 2 ? 2 : (som.getUserRole() == 1 ? 1 : 0);
						CSPersistenceAPIImpl.addMemberInAppAccount(zaaidProto.getZaid(), zaaidProto.getZaaid(), memberZuid, memberRole, false, null, false, serviceOrgsubS.getSubOrgType());
					}
				} catch (IAMException e) {
					LOGGER.log(Level.WARNING, "@@@@SOIDTOORGMIGRATION: Exception in adding SOID group member to app account", e);
					// Rethrown so that a failure to add the member to the app account fails the
					// member insert as well.
					throw e;
				}
			}
		}
		return memberRow;
	}
	
	/**
	 * Row hook for member updates: copies the member's active flag and role to the matching
	 * app-account member with a PUT. Migration is checked against the org type read from the
	 * service-org type row, and the row is returned unchanged.
	 */
	public static Row syncServiceOrgMemberToAppAccount(HandlerInfo handlerInfo) throws ResourceException, DataAccessException {
		Row memberRow = handlerInfo.getRow();
		AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
		IAMServiceOrgSubService subServiceOrg = new IAMServiceOrgSubService(ado.getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(), memberRow));
		IAMServiceOrg serviceOrg = new IAMServiceOrg(ado.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(), subServiceOrg.getRow()));
		IAMServiceOrgType serviceOrgType = new IAMServiceOrgType(ado.getRow(AccountsInternal.RESOURCE.SERVICEORGTYPE.sqlname(), serviceOrg.getRow()));
		boolean isMigratedToOrg = subServiceOrg.getMigratedToOrg() !=null && subServiceOrg.getMigratedToOrg();
		if (isMigratedToOrg && ServiceOrgUtil.isMigrateToOrgEnabled(serviceOrgType.getOrgType())) {
			AgentResourceProto.ZAID.ZAAID zaaidProto = AgentResource.getZAAIDURI("_@DOUBLE_SLASH@", serviceOrg.getZsoid()).GET();
			if (zaaidProto != null) {
				AccountsDataObject.IAMServiceOrgMember som = new IAMServiceOrgMember(memberRow);
				// Members with user type 5 are skipped, as in addServiceOrgMemberToAppAccount.
				if (som.getUserType() != null && som.getUserType() == 5) {
					return memberRow;
				}
				try {
					AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(serviceOrgType.getOrgType(), false,
							false);
					Integer userRole = som.getUserRole();
					String zarid = null;
					// Maps the role to a role id for the org type's service name: 2 to
					// "SuperAdmin", 1 to "Admin", and null or any other value to "User".
					if (userRole != null && userRole == 2) {
						zarid = ProtoUtil.getZarid(sot.getServiceName(), "SuperAdmin");
					} else if (userRole != null && userRole == 1) {
						zarid = ProtoUtil.getZarid(sot.getServiceName(), "Admin");
					} else {
						zarid = ProtoUtil.getZarid(sot.getServiceName(), "User");
					}
					AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Builder aamB = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder()
							.setIsActive(som.getIsActive() ? 1 : 0)
							.addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid));
					Accounts.getAccountMemberURI(zaaidProto.getZaid(), zaaidProto.getZaaid(), sot.getType(), som.getZuid())
							.PUT(aamB.build());
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "@@@@SOIDTOORGMIGRATION: Exception in updating SOID group member to app account", e);
					// Any failure while resolving the role or writing the member is wrapped in
					// G126, so the member update fails with it.
					throw new IAMException(IAMErrorCode.G126, e);
				}

			}
		}
		return memberRow;
	}

	/**
	 * Gives the org's creator role 2 on every member row of that org in the data object; the rows
	 * are changed in place and the org row is returned. For example, with CreatedBy "100", a
	 * member with ZUID "100" and role 0 becomes role 2, while a null or empty creator leaves all
	 * rows as they are.
	 */
	public static Row updateAdminRole(HandlerInfo handlerInfo) throws ResourceException, DataAccessException {
		IAMServiceOrg serviceOrg = new IAMServiceOrg(handlerInfo.getRow());
		String ownerZuid = serviceOrg.getCreatedBy();
		if(ownerZuid != null && !ownerZuid.isEmpty()) {
			AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
			Iterator<Row> memberRows = ado.getRows(AccountsInternal.RESOURCE.SERVICEORGMEMBER.sqlname(), serviceOrg.getRow());
			if(memberRows != null) {
				while(memberRows.hasNext()) {
					IAMServiceOrgMember som = new IAMServiceOrgMember(memberRows.next());
					if(ownerZuid.equals(som.getZuid()) && som.getUserRole() != 2) {
						som.setUserRole(2);
					}
				}
			}
		}
		return serviceOrg.getRow();
	}
	
	/**
	 * Same rule as updateAdminRole, but the owner is the sub-service's ZUID and the member rows
	 * are those linked to the sub-service row.
	 */
	public static Row updateAdminRoleforSubSubService(HandlerInfo handlerInfo) throws ResourceException, DataAccessException {
		IAMServiceOrgSubService serviceOrg = new IAMServiceOrgSubService(handlerInfo.getRow());
		String ownerZuid = serviceOrg.getZuid();
		if(ownerZuid != null && !ownerZuid.isEmpty()) {
			AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
			Iterator<Row> memberRows = ado.getRows(AccountsInternal.RESOURCE.SERVICEORGMEMBER.sqlname(), serviceOrg.getRow());
			if(memberRows != null) {
				while(memberRows.hasNext()) {
					IAMServiceOrgMember som = new IAMServiceOrgMember(memberRows.next());
					if(ownerZuid.equals(som.getZuid()) && som.getUserRole() != 2) {
						som.setUserRole(2);
					}
				}
			}
		}
		return serviceOrg.getRow();
	}

	/**
	 * Row validator for CreatedBy: the value "-1" is stored as null, so no owner is kept. Any
	 * other non-empty value must resolve to a ZAID, or U101 is thrown against the CREATED_BY
	 * column, and a null or empty value is accepted as it is.
	 */
	public static Row verifyOwner(HandlerInfo handlerInfo) throws ResourceException, IAMException {

		IAMServiceOrg serviceOrg = new IAMServiceOrg(handlerInfo.getRow());
		String createdBy = serviceOrg.getCreatedBy();
		if(createdBy != null && !createdBy.isEmpty()) {
			if(createdBy.equals("-1")) {
				serviceOrg.setCreatedBy(null);
			}
			else {
				String zaid = RestProtoUtil.getZAIDFromZUID(createdBy);
				if(zaid == null) {
					throw new IAMException(IAMException.IAMErrorCode.U101)
							.addErrorColumn(AccountsInternal.RESOURCE.SERVICEORG.CREATED_BY)
							.setErrorResource(AccountsInternal.RESOURCE.SERVICEORG.table());
				}
			}
		}
		return serviceOrg.getRow();
	}
	
	/**
	 * Same rule as verifyOwner, applied to the sub-service ZUID column; "-1" clears it and an
	 * unknown ZUID throws U101 on that column.
	 */
	public static Row verifyOwnerforSubSubService(HandlerInfo handlerInfo) throws ResourceException, IAMException {

		IAMServiceOrgSubService serviceOrg = new IAMServiceOrgSubService(handlerInfo.getRow());
		String createdBy = serviceOrg.getZuid();
		if(createdBy != null && !createdBy.isEmpty()) {
			if(createdBy.equals("-1")) {
				serviceOrg.setZuid(null);
			}
			else {
				String zaid = RestProtoUtil.getZAIDFromZUID(createdBy);
				if(zaid == null) {
					throw new IAMException(IAMException.IAMErrorCode.U101)
							.addErrorColumn(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.ZUID)
							.setErrorResource(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.table());
				}
			}
		}
		return serviceOrg.getRow();
	}

	/**
	 * The member's ZUID must resolve to a ZAID and the account behind it must exist and not be of
	 * CLIENT type; both failures throw U101 against the member ZUID column.
	 */
	public static Row verifyMember(HandlerInfo handlerInfo) throws ResourceException, IAMException {

		IAMServiceOrgMember som = new IAMServiceOrgMember(handlerInfo.getRow());
		String zaid = RestProtoUtil.getZAIDFromZUID(som.getZuid());
		if(zaid == null) {
			throw new IAMException(IAMException.IAMErrorCode.U101)
			.addErrorColumn(AccountsInternal.RESOURCE.SERVICEORGMEMBER.ZUID)
			.setErrorResource(AccountsInternal.RESOURCE.SERVICEORGMEMBER.table());
		}
		com.zoho.accounts.AccountsProto.Account acc = Accounts.getAccountURI(zaid).GET();
		if(acc == null || acc.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())) {
			throw new IAMException(IAMException.IAMErrorCode.U101)
			.addErrorColumn(AccountsInternal.RESOURCE.SERVICEORGMEMBER.ZUID)
			.setErrorResource(AccountsInternal.RESOURCE.SERVICEORGMEMBER.table());
		}
		return som.getRow();
	}

	/**
	 * The referenced ZAID must exist (else Z105); if its account record is found it must be
	 * enabled (else O101), while a missing account record passes the second check.
	 */
	public static Row verifyZAID(HandlerInfo handlerInfo) throws ResourceException {

		IAMServiceOrgZAID som = new IAMServiceOrgZAID(handlerInfo.getRow());
		AgentResourceProto.ZAID zaid = AgentResource.getZAIDURI(som.getZaid()).GET();

		if (zaid == null) {
			throw new ResourceException(ResourceErrorCode.Z105)
					.addErrorColumn(AccountsInternal.RESOURCE.SERVICEORGZAID.ZAID)
					.setErrorResource(AccountsInternal.RESOURCE.SERVICEORGZAID.table());
		}
		com.zoho.accounts.AccountsProto.Account acc = (com.zoho.accounts.AccountsProto.Account)RestProtoUtil.GET(Accounts.getAccountURI(som.getZaid()));
		if (acc != null && acc.getIsEnabled() == false) {
			throw new IAMException(IAMException.IAMErrorCode.O101)
					.addErrorColumn(AccountsInternal.RESOURCE.SERVICEORGZAID.ZAID)
					.setErrorResource(AccountsInternal.RESOURCE.SERVICEORGZAID.table());
		}
		return som.getRow();
	}

	public static void clearServiceCacheForServiceOrgMember(HandlerInfo handlerInfo) throws Exception {

		// On DELETE the row is gone, so the ZUID comes from the removed message; for other
		// operations it comes from the current row, and either way that user's tickets are
		// cleared.
		if(handlerInfo.getOperationType() == Method.DELETE) {
			com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember som = (com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember)handlerInfo.getMessage();
			RedisMessageInterface.notifyUserTicketClear(som.getZuid());
		}
		else {
			Row row = handlerInfo.getRow();
			IAMServiceOrgMember som = new IAMServiceOrgMember(row);
			RedisMessageInterface.notifyUserTicketClear(som.getZuid());
		}

	}
	
	/**
	 * Acts only on DELETE of a member: stops the removed org from being the user's default for
	 * that service's app id. Non-DELETE operations do nothing.
	 */
	public static void updateDeafaultServiceOrg(HandlerInfo handlerInfo) throws Exception {
		if(handlerInfo.getOperationType() == Method.DELETE) {
			com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember som = (com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember)handlerInfo.getMessage();
			String zaid = RestProtoUtil.getZAIDFromZUID(som.getZuid());
			String appID = ServiceOrgUtil.getServiceAppID(som.getParent().getSubOrgType());
			AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService iso = com.zoho.accounts.AccountsInternal.getServiceOrgSubServiceURI(som.getParent().getOrgType(), som.getParent().getZsoid(), som.getParent().getSubOrgType()).GET();
			// The environment comes from the sub-service and falls back to PRODUCTION when the
			// sub-service is not found; the default-org preference key depends on this
			// environment.
			int environtment = AccountsConstants.Environment.PRODUCTION.getasInt();
			if(iso != null) {
				environtment = iso.getEnvironment();
			}
			String key = Util.getDefaultOrgKey(environtment);
			// Only in production, with the "default.servicedetails.migrated" setting equal to
			// "true", and only when the user's service details name this ZSOID as default app
			// account, is that field set to the empty string.
			if(environtment == AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated", "false")) && RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, som.getZuid(), appID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSERVICEDETAILS.DEFAULT_APP_ACCOUNT, som.getParent().getZsoid())).build()) != null) {
				RestProtoUtil.PUT(Accounts.getUserServiceDetailsURI(zaid, som.getZuid(), appID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSERVICEDETAILS.DEFAULT_APP_ACCOUNT, som.getParent().getZsoid())).build(), AccountsProto.Account.User.UserServiceDetails.newBuilder().setAppId(appID).setDefaultAppAccount("").build());
			}
			// Deletes the user's preference whose key is the environment's default-org key and
			// whose value is this ZSOID; this runs in every environment.
			Accounts.getUserServicePreferenceURI(zaid, som.getZuid(), appID).getQueryString()
			.setCriteria(new Criteria(Accounts.RESOURCE.USERSERVICEPREFERENCE.PREFERENCE_KEY, key).and(new Criteria(Accounts.RESOURCE.USERSERVICEPREFERENCE.PREFERENCE_VALUE, som.getParent().getZsoid()))).build()
			.DELETE();
		}
	}

	public static void clearServiceCacheForServiceOrg(HandlerInfo handlerInfo) throws Exception {
		// On DELETE the removed message holds the nested sub-services and their members, so every
		// member ZUID across all sub-services gets a ticket-clear notification.
		if(handlerInfo.getOperationType() == Method.DELETE) {
			com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = (com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg)handlerInfo.getMessage();
			if(sorg.getServiceOrgSubServiceCount() > 0) {
				for(com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService subsm : sorg.getServiceOrgSubServiceList()){
					if(subsm.getServiceOrgMemberCount() > 0) {
						for(com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember som : subsm.getServiceOrgMemberList()){
							RedisMessageInterface.notifyUserTicketClear(som.getZuid());
						}
					}
				}
			}
		}
		else {
			Row row = handlerInfo.getRow();
			IAMServiceOrg sorg = new IAMServiceOrg(row);
			// For non-DELETE operations only a PUT queues SERVICEORG_UPDATE with the org type and
			// ZSOID; a POST queues nothing here.
			if(handlerInfo.getOperationType() == Method.PUT) {
				AccountsDataObject adO = (AccountsDataObject)handlerInfo.getDataObject();
				IAMServiceOrgType sorgTypeRow = new IAMServiceOrgType(adO.getRow(AccountsInternal.RESOURCE.SERVICEORGTYPE.sqlname(),row));
				TaskQueue.enqueue(OPERATION.SERVICEORG_UPDATE, sorgTypeRow.getOrgType(), sorg.getZsoid());
			}
		}
	}
	public static void clearServiceCacheForServiceOrgSubService(HandlerInfo handlerInfo) throws Exception {
		// On DELETE, notifies each member of the removed sub-service; on PUT, queues
		// SERVICEORG_UPDATE keyed by the sub org type (not the parent's org type) and the parent
		// org's ZSOID.
		if(handlerInfo.getOperationType() == Method.DELETE) {
			com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService sorg = (com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService)handlerInfo.getMessage();
			if(sorg.getServiceOrgMemberCount() > 0) {
				for(com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember som : sorg.getServiceOrgMemberList()){
					RedisMessageInterface.notifyUserTicketClear(som.getZuid());
				}
			}
		}
		else {
			Row row = handlerInfo.getRow();
			IAMServiceOrgSubService sorgsub = new IAMServiceOrgSubService(row);
			if(handlerInfo.getOperationType() == Method.PUT) {
				AccountsDataObject adO = (AccountsDataObject)handlerInfo.getDataObject();
				IAMServiceOrg sorg = new IAMServiceOrg(adO.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(),row));
				TaskQueue.enqueue(OPERATION.SERVICEORG_UPDATE, sorgsub.getSubOrgType(), sorg.getZsoid());
			}
		}
	}
	/**
	 * Queues SERVICEORG_UPDATE for the domain's org for any operation, POST included. On DELETE
	 * the org type and ZSOID come from the removed message, otherwise from the current row and its
	 * type row.
	 */
	public static void clearServiceCacheForServiceOrgDomain(HandlerInfo handlerInfo) throws Exception {
		int orgType = -1;
		String zsoid = null;
		if(handlerInfo.getOperationType() == Method.DELETE) {
			com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrgDomain sod = (com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrgDomain)handlerInfo.getMessage();
			orgType = sod.getParent().getOrgType();
			zsoid = sod.getZsoid();
		}
		else {
			IAMServiceOrgDomain sod = new IAMServiceOrgDomain(handlerInfo.getRow());
			AccountsDataObject adO = (AccountsDataObject)handlerInfo.getDataObject();
			IAMServiceOrgType sorgTypeRow = new IAMServiceOrgType(adO.getRow(AccountsInternal.RESOURCE.SERVICEORGTYPE.sqlname(),sod.getRow()));
			orgType = sorgTypeRow.getOrgType();
			zsoid = sod.getZsoid();
	     }
		// Skips queuing when either key could not be found, which -1 and null stand for here.
		if(orgType != -1 && zsoid != null)
		 TaskQueue.enqueue(OPERATION.SERVICEORG_UPDATE, orgType, zsoid);
		
	}

	
	/**
	 * Validates the parent app-account link of a sub-service; see handleAssociateParentAppAccount.
	 */
	public static Object handleParentAppAccount(HandlerInfo handlerInfo) throws Exception {
		return handleAssociateParentAppAccount(handlerInfo, false);
	}

	/**
	 * Validates the directory link, for which the parent org type is always DIRECTORY.
	 */
	public static Object handleDirectoryAppAccount(HandlerInfo handlerInfo) throws Exception {
		return handleAssociateParentAppAccount(handlerInfo, true);
	}
	
	/**
	 * Column validator for a sub-service's parent or directory ZAAID: returns the value unchanged
	 * or throws. A null value, migration mode or user migration skips every check below.
	 */
	private static Object handleAssociateParentAppAccount(HandlerInfo handlerInfo, boolean isDirectory) throws Exception {
		
		String parentZaaidStr = (String)handlerInfo.getColumnValue();
		if(parentZaaidStr == null) {
			return parentZaaidStr;
		}
		URI uri = handlerInfo.getURI();
		boolean isMigrationMode = uri != null && uri.isMigrationMode();
		if(isMigrationMode || HandlerUtil.isUserMigration(uri)) {
			return parentZaaidStr;
		}

		AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
		IAMServiceOrgSubService serviceOrgSubService = new IAMServiceOrgSubService(handlerInfo.getRow());
		IAMServiceOrg serviceOrg = new IAMServiceOrg(ado.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(), serviceOrgSubService.getRow()));

		int orgType = serviceOrgSubService.getSubOrgType();
		long zsoid = IAMUtil.getLong(serviceOrg.getZsoid());
		long parentZaaid = IAMUtil.getLong(parentZaaidStr);
		// An unset parent org type becomes -1; for the directory link it is always the DIRECTORY
		// type.
		int parentOrgType = serviceOrgSubService.getParentOrgType() != null ? serviceOrgSubService.getParentOrgType() : -1;
		if(isDirectory) {
			parentOrgType = AccountsConstants.OrgType.DIRECTORY.getType();
		}
		long existingParentZaaid = -1L;
		int existingOrgType = -1;
		// On PUT the current link is read from the stored service org; on POST it stays -1, so
		// only the new parent's existence is checked.
		if(handlerInfo.getOperationType() == Method.PUT) {
			ServiceOrg sorg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
			if(isDirectory) {
				existingParentZaaid = sorg.getDirectoryZaaid();
				existingOrgType = AccountsConstants.OrgType.DIRECTORY.getType();
			} else {
				existingParentZaaid = sorg.getParentZaaid();
				existingOrgType = sorg.getParentOrgType();
			}
		}
		
		// A directory link can never be replaced once set: a stored directory plus any value other
		// than -1 throws SORG120, even a value equal to the stored one, because this check comes
		// before the equality return below.
		if(isDirectory && existingParentZaaid != -1L && parentZaaid != -1) {
			throw new IAMException(IAMErrorCode.SORG120);
		}
		
		boolean isDisAssociateAppAccount = uri != null && "true".equals(uri.getAttribute(ATTR_DISASSOCIATE_PARENTAPPACCOUNT));

		// With a stored parent 500: a request of 500 returns unchanged, -1 without the
		// disassociate attribute throws SORG121, and 600 throws SORG120; -1 with the attribute
		// falls through to the steps below.
		if(existingParentZaaid != -1L) {
			if(existingParentZaaid == parentZaaid) {
				return parentZaaidStr;
			}
			else if(parentZaaid == -1L && !isDisAssociateAppAccount) {
				throw new IAMException(IAMErrorCode.SORG121);
			}
			else if(parentZaaid != -1L) {
				throw new IAMException(IAMErrorCode.SORG120);
			}
		}
		if(parentZaaid != -1L) {
			// The new parent must exist: app-account types are looked up as app accounts, and
			// other types as service orgs after OrgType.valueOf; a missing account or an
			// unresolved type throws SORG117.
			if(AccountsConstants.OrgType.isAppAccountType(parentOrgType)) {
				AppAccount parentAA = Util.appAccountVOAPI.getAppAccount(parentOrgType, parentZaaid);
				if(parentAA == null) {
					throw new IAMException(IAMErrorCode.SORG117);
				}
			}
			else {
				AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(parentOrgType, true, false);
				ServiceOrg parentSOrg = (sot != null) ? Util.serviceOrgAPI.getServiceOrg(sot.getType(), parentZaaid) : null;
				if(parentSOrg == null) {
					throw new IAMException(IAMErrorCode.SORG117);
				}
			}
		}
		boolean isMigrateToOrg = serviceOrgSubService.getMigratedToOrg() !=null && serviceOrgSubService.getMigratedToOrg();
		// When a non-directory parent of app-account type is disassociated from a sub-service that
		// is not migrated, the flag is set for handleDisassociateFromOrg. The URI is non-null here
		// because the disassociate flag needs it.
		if(isDisAssociateAppAccount && !isDirectory && AccountsConstants.OrgType.isAppAccountType(existingOrgType) && !isMigrateToOrg) {
			uri.addAttribute(ATTR_DISASSOCIATE_ORG_DELETE_SYNC_APPACCOUNT, "true");
		}
		return parentZaaidStr;
	}

	/**
	 * Row hook that removes the app account synced for a sub-service. It acts when the
	 * disassociate flag was set earlier in the request, or when the sub-service account status is
	 * 2.
	 */
	public static void handleDisassociateFromOrg(HandlerInfo handlerInfo) throws Exception {

		URI uri = handlerInfo.getURI();
		boolean isDeleteSyncAppAccount = uri != null && "true".equals(uri.getAttribute(ATTR_DISASSOCIATE_ORG_DELETE_SYNC_APPACCOUNT));

		IAMServiceOrgSubService sorgsubs = new IAMServiceOrgSubService(handlerInfo.getRow());
		boolean isClose = sorgsubs.getAccountStatus() == 2;

		if(isDeleteSyncAppAccount || isClose) {
			AccountsDataObject adO = (AccountsDataObject)handlerInfo.getDataObject();
			IAMServiceOrg sorg = new IAMServiceOrg(adO.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(), handlerInfo.getRow()));
			String zsoid = sorg.getZsoid();

			// The ZSOID is used as the ZAAID to find the owning ZAID; if none is found, the
			// app-account cleanup is skipped but the member delete below still runs for status 2.
			String zaid = RestProtoUtil.getZAIDFromZAAID(zsoid);
			LOGGER.log(Level.FINE, "Gonna remove AppAccount of dissassociated ServiceOrg. ZAID : {0}, ZSOID : {1}", new Object[]{zaid, zsoid});
			if(zaid != null && !zaid.isEmpty()) {
				CSUtil.deleteAppAccountService(zaid, zsoid, sorgsubs.getSubOrgType());
				// The app account is deleted only once no services are left on it after removing
				// this sub org type's service.
				if(Accounts.getAppAccountServiceURI(zaid, zsoid).GETS() == null) {
					Accounts.getAppAccountURI(zaid, zsoid).DELETE();
				}
			}
			if(isClose) {
				// For status 2, all member rows of this sub-service are also deleted.
				AccountsInternal.getServiceOrgMemberURI(adO.getIAMServiceOrgType().getOrgType(), zsoid, sorgsubs.getSubOrgType()).DELETE();
			}
		}
	}

	/**
	 * Member row validator that makes sure the member belongs to the sub-service's parent account,
	 * adding them there when allowed, and then checks the directory account. A missing row or URI,
	 * or a user migration, returns the row unchecked.
	 */
	public static Row checkParentAppAccount(HandlerInfo handlerInfo) throws Exception {
		
		Row memberRow = handlerInfo.getRow();
		if(memberRow == null || handlerInfo.getURI() == null || HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			return memberRow;
		}
		
		AccountsDataObject adO = (AccountsDataObject)handlerInfo.getDataObject();
		IAMServiceOrgSubService subServiceOrg = new IAMServiceOrgSubService(adO.getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(), memberRow));
		
		String parentZaaidStr = subServiceOrg.getParentZaaid();
		long parentZaaid = IAMUtil.getLong(parentZaaidStr);
		
		String directoryIDStr = subServiceOrg.getDirectoryZaaid();
		long directoryID = IAMUtil.getLong(directoryIDStr);
		
		Integer parentOrgType = subServiceOrg.getParentOrgType();
		
		IAMServiceOrgMember som = new IAMServiceOrgMember(memberRow);
		String memberZuidStr = som.getZuid();
		long memberZuid = Long.parseLong(memberZuidStr);
		
		// With no parent link only the directory check runs.
		if(parentZaaid == -1L) {
			checkDirectoryAppAccount(handlerInfo, directoryID, memberZuid);
			return memberRow; // Parent app account is optional.
		}
		
		boolean isMemberInParent = false;
		if(AccountsConstants.OrgType.isAppAccountType(parentOrgType)) {
			// For DEFAULT or DIRECTORY parent types, the real org type is taken from the app
			// account found regardless of type; if none is found, the stored type is kept.
			if(parentOrgType == AccountsConstants.OrgType.DEFAULT.getType() || parentOrgType == AccountsConstants.OrgType.DIRECTORY.getType()) {
				AppAccount parentAppAccount = CSUtil.getAppAccountSkippedType(parentZaaid);
				if (parentAppAccount != null) {
					if(parentOrgType != AccountsConstants.OrgType.DEFAULT.getType()) {
						LOGGER.log(Level.INFO, "Non default type {0}, {1}", new Object[]{parentOrgType, parentAppAccount.getOrgType()});
					}
					parentOrgType = parentAppAccount.getOrgType();
				}
			}
			AccountMember members = Util.appAccountVOAPI.getMember(parentOrgType, parentZaaid, memberZuid);
			isMemberInParent = members != null;
		}
		else {
			isMemberInParent = IAMProxy.getInstance().getServiceOrgAPI().isMember(parentOrgType, parentZaaid, memberZuid);
		}
		if(!isMemberInParent) {
			// A SUPPORT sub-service ignores group users missing from the parent; a null user is
			// not ignored.
			boolean ignoreGroupUser = skipGroupUsersForParentAccount(subServiceOrg.getSubOrgType());
			if(ignoreGroupUser) {
				User user = IAMProxy.getInstance().getUserAPI().getUser(memberZuid);
				ignoreGroupUser = (user != null && user.isGroup());
			}
			if(!ignoreGroupUser) {
				// Only app-account parents can take new members; a service-org parent the member
				// is not in throws SORG119.
				if(!AccountsConstants.OrgType.isAppAccountType(parentOrgType)) {
					throw new IAMException(IAMErrorCode.SORG119);
				}
				
				AppAccount parentAppAccount = Util.appAccountVOAPI.getAppAccount(parentOrgType, parentZaaid);
				
				boolean restrictMemberAddition = ParentAccountUtil.canRestrictNewMemberAddition(parentAppAccount.getZaid(), parentZaaidStr);
				// The member is added with role 0 unless the parent restricts new members and does
				// not already list this ZUID; if both hold, SORG119 is thrown.
				if(!restrictMemberAddition || ParentAccountUtil.isMemberInParentAccount(parentAppAccount.getZaid(), parentZaaidStr, memberZuidStr)) {
					try {
						CSPersistenceAPIImpl.addMemberInAppAccount(parentAppAccount.getZaid(), parentAppAccount.getZaaid(), memberZuid, 0, false, null, false, parentOrgType);
					} catch (IAMException e) {
						// Conflict errors SORG113 and SORG114 are logged and tolerated only when
						// the parent account allows conflicting users in child accounts; every
						// other error is rethrown.
						if(e.getErrorCodeObj() == IAMException.IAMErrorCode.SORG113 || e.getErrorCodeObj() == IAMException.IAMErrorCode.SORG114) {
							boolean allowConflictUsersInChildAccount = ParentAccountUtil.canSkipConflictUsers(parentAppAccount.getZaid(), parentZaaidStr);
							if(allowConflictUsersInChildAccount) {
								LOGGER.log(Level.WARNING, null, e);
							}
							else {
								throw e;
							}
						}
						else {
							throw e;
						}
					}
				}
				else {
					throw new IAMException(IAMErrorCode.SORG119);
				}
			}
		}
		
		checkDirectoryAppAccount(handlerInfo, directoryID, memberZuid);
		return memberRow;
	}

	/**
	 * Does nothing for -1; otherwise the user must exist (else U101), and a user who is not
	 * already in the directory app account is recorded on the request URI.
	 */
	private static void checkDirectoryAppAccount(HandlerInfo handlerInfo, long directoryID, long memberZuid) throws IAMException {

		if(directoryID == -1L) {
			return; // Ignore
		}

		AppAccount directoryAppAccount = Util.appAccountVOAPI.getAppAccount(AccountsConstants.OrgType.DIRECTORY.getType(), directoryID);
		
		boolean isConflictUser = false;
		User user = Util.USERAPI.getUser(memberZuid);
		if(user == null) {
			throw new IAMException(IAMErrorCode.U101);
		}
		// The user counts as a conflict user when not an org user, or when their ZOID differs from
		// the directory account's ZAID read as a long, e.g. ZOID 10 against ZAID "20".
		long zoid = Long.parseLong(directoryAppAccount.getZaid());
		if(!user.isOrgUser() || user.getZOID() != zoid) {
			isConflictUser = true;
		}
		AccountMember members = Util.appAccountVOAPI.getMember(directoryAppAccount.getOrgType(), directoryID, memberZuid);
		boolean isMemberInDirectoryAccount = members != null;
		
		if(isMemberInDirectoryAccount) {
			return;
		}
		
		ParentAccountUtil.addUserToURI(handlerInfo.getURI(), String.valueOf(memberZuid), isConflictUser);
	}

	/**
	 * Column validator for a member's user type: the value is returned unchanged unless the parent
	 * account holds this member with user type 2 and the new value is not 2. Null values and
	 * sub-services without a parent pass through unchecked.
	 */
	public static Object verifyMemberUserType(HandlerInfo handlerInfo) throws Exception {

		Integer userTypeInt = (Integer)handlerInfo.getColumnValue();
		if(userTypeInt == null) {
			return userTypeInt;
		}

		Row memberRow = handlerInfo.getRow();
		AccountsDataObject adO = (AccountsDataObject)handlerInfo.getDataObject();
		IAMServiceOrgSubService subServiceOrg = new IAMServiceOrgSubService(adO.getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(), memberRow));

		String parentZaaidStr = subServiceOrg.getParentZaaid();
		long parentZaaid = IAMUtil.getLong(parentZaaidStr);
		if(parentZaaid == -1L) {
			return userTypeInt;
		}
		Integer parentOrgType = subServiceOrg.getParentOrgType();

		IAMServiceOrgMember som = new IAMServiceOrgMember(memberRow);
		long memberZuid = Long.parseLong(som.getZuid());

		String parentAccountZaid = null;
		int userTypeInParent = -1;
		if(AccountsConstants.OrgType.isAppAccountType(parentOrgType)) {
			AppAccountVOAPI aaAPI = IAMProxy.getInstance().getAppAccountVOAPI();
			// An unset parent org type is looked up as BCOrgType; if that finds nothing, a lookup
			// that ignores the type is tried.
			int parentType = parentOrgType != null ? parentOrgType : AccountsConstants.OrgType.BCOrgType.getType();
			AppAccount parentAppAccount = aaAPI.getAppAccount(parentType, parentZaaid);
			if(parentAppAccount == null) {
				parentAppAccount = CSUtil.getAppAccountSkippedType(parentZaaid);
				if (parentAppAccount != null) {
					if(parentType != AccountsConstants.OrgType.DEFAULT.getType()) {
						LOGGER.log(Level.INFO, "Non default type {0}, {1}", new Object[]{parentType, parentAppAccount.getOrgType()});
					}
					parentType = parentAppAccount.getOrgType();
				}
			}
			
			AccountMember members = aaAPI.getMember(parentAppAccount.getOrgType(), parentZaaid, memberZuid);
			// A user type of -1 from the parent is treated as unknown, so the value passes
			// unchecked.
			if(members != null && members.getUserType() != -1) {
				userTypeInParent = members.getUserType();
				parentAccountZaid = members.getZaid();
			}
		}
		else {
			ServiceOrgMember soMem = IAMProxy.getInstance().getServiceOrgAPI().getMember(parentOrgType, parentZaaid, memberZuid);
			if(soMem != null) {
				userTypeInParent = soMem.getUserType();
			}
		}

		if(userTypeInParent == -1) {
			return userTypeInt;
		}

		// Example: the parent has user type 2 and the request sets 1. A service-org parent leaves
		// the ZAID null, which throws SORG125, while an app-account parent that does not restrict
		// new members lets the change through.
		if(userTypeInt != 2 && userTypeInParent == 2) {
			if(parentAccountZaid == null || ParentAccountUtil.canRestrictNewMemberAddition(parentAccountZaid, parentZaaidStr)) {
				throw new IAMException(IAMErrorCode.SORG125);
			}
		}
		
		return userTypeInt;
	}

	/**
	 * Column validator for a member's active flag: only activation is checked, so false or null is
	 * returned at once. Activation fails with SORG126 when the member exists in the parent account
	 * but is inactive there.
	 */
	public static Object verifyMemberStatus(HandlerInfo handlerInfo) throws Exception {

		Boolean userStatusBool = (Boolean)handlerInfo.getColumnValue();
		if(userStatusBool == null || !userStatusBool) {
			return userStatusBool;
		}

		Row memberRow = handlerInfo.getRow();
		AccountsDataObject adO = (AccountsDataObject)handlerInfo.getDataObject();
		IAMServiceOrgSubService subServiceOrg = new IAMServiceOrgSubService(adO.getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(), memberRow));

		String parentZaaidStr = subServiceOrg.getParentZaaid();
		long parentZaaid = IAMUtil.getLong(parentZaaidStr);
		if(parentZaaid == -1L) {
			return userStatusBool;
		}
		Integer parentOrgType = subServiceOrg.getParentOrgType();

		IAMServiceOrgMember som = new IAMServiceOrgMember(memberRow);
		long memberZuid = Long.parseLong(som.getZuid());

		Boolean isActiveInParent = null;
		if(AccountsConstants.OrgType.isAppAccountType(parentOrgType)) {
			AppAccountVOAPI aaAPI = IAMProxy.getInstance().getAppAccountVOAPI();
			int parentType = parentOrgType != null ? parentOrgType : AccountsConstants.OrgType.BCOrgType.getType();
			AppAccount parentAppAccount = aaAPI.getAppAccount(parentType, parentZaaid);
			if(parentAppAccount == null) {
				parentAppAccount = CSUtil.getAppAccountSkippedType(parentZaaid);
				if (parentAppAccount != null) {
					if(parentType != AccountsConstants.OrgType.DEFAULT.getType()) {
						LOGGER.log(Level.INFO, "Non default type {0}, {1}", new Object[]{parentType, parentAppAccount.getOrgType()});
					}
					parentType = parentAppAccount.getOrgType();
				}
			}
			
			AccountMember members = aaAPI.getMember(parentAppAccount.getOrgType(), parentZaaid, memberZuid);
			if(members != null) {
				// In an app-account parent, user status 0 means inactive and any other status
				// means active.
				isActiveInParent = members.getUserStatus() == 0 ? false : true;
			}
		}
		else {
			ServiceOrgMember soMem = IAMProxy.getInstance().getServiceOrgAPI().getMember(parentOrgType, parentZaaid, memberZuid);
			if(soMem != null) {
				isActiveInParent = soMem.isActive();
			}
		}

		// A member absent from the parent leaves the flag unresolved, so activation is allowed.
		if(isActiveInParent == null) {
			return userStatusBool;
		}

		if(userStatusBool && !isActiveInParent) {
			throw new IAMException(IAMErrorCode.SORG126);
		}
		return userStatusBool;
	}
	
	public static void notifyDirectoryAccountUsers(HandlerInfo handlerInfo) {
		// Delegates to the shared helper with its flag set to true.
		HandlerUtil.notifyDirectoryAccountUsers(handlerInfo, true);
	}

	/**
	 * True only for the SUPPORT org type; addServiceOrgMemberToAppAccount and
	 * checkParentAppAccount use it to skip group users.
	 */
	public static boolean skipGroupUsersForParentAccount(int orgType) {
		return orgType == AccountsConstants.OrgType.SUPPORT.getType();
	}

	/**
	 * After a service-org row is written, creates its sub-service with sub org type equal to the
	 * org's type, unless one already exists. Every error is logged at INFO and swallowed.
	 */
	public static void createServiceOrgService(HandlerInfo handlerInfo) {
		try {
			Row row = handlerInfo.getRow();
			IAMServiceOrg sorg = new IAMServiceOrg(row);
			IAMServiceOrgType sorgType = new IAMServiceOrgType(handlerInfo.getDataObject().getRow(AccountsInternal.RESOURCE.SERVICEORGTYPE.sqlname()));
			Row subRow = handlerInfo.getDataObject().getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname());
			// An existing sub-service row in the data object means the sub-service came with the
			// request, so nothing is created.
			if(subRow != null) {
				return;
			}
			LOGGER.log(Level.INFO, "sub service is not created for sorgtype: "+sorgType.getOrgType()+" ,sorg: "+sorg.getZsoid());
			int orgType=sorgType.getOrgType();
			if(orgType != -1) {
				com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService aps = AccountsInternal.getServiceOrgSubServiceURI(sorgType.getOrgType(), sorg.getZsoid(), orgType)
						.GET(); 
                   // Creates only when no stored sub-service exists for this type and ZSOID and
                   // the request has a URI.
                   if(aps==null && handlerInfo.getURI()!=null) {
					com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder sorgbuilder = com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder()
							.setSubOrgType(orgType);
					if(sorg.getCreatedBy() != null) {
						sorgbuilder.setZuid(sorg.getCreatedBy());
					}
					if(sorg.getDescription() != null) {
						sorgbuilder.setDescription(sorg.getDescription());
					}
					if(sorg.getMigratedToOrg() != null) {
					   sorgbuilder.setMigratedToOrg(sorg.getMigratedToOrg());
					}
					if(sorg.getParentZaaid() != null) {
					   sorgbuilder.setParentZaaid(sorg.getParentZaaid());
					}
					// The directory ZAAID is copied only when valid and not "-1"; the other
					// optional fields are copied whenever they are non-null.
					if(IAMUtil.isValid(sorg.getDirectoryZaaid()) && !"-1".equalsIgnoreCase(sorg.getDirectoryZaaid())) {
					   sorgbuilder.setDirectoryZaaid(sorg.getDirectoryZaaid());
					}
					if(sorg.getIsExposed() != null) {
					   sorgbuilder.setIsExposed(sorg.getIsExposed());
					}
					if(sorg.getParentOrgType() != null) {
					   sorgbuilder.setParentOrgType(sorg.getParentOrgType());
					}
					if(sorg.getEnvironment() != null) {
					   sorgbuilder.setEnvironment(sorg.getEnvironment());
					}
					if(sorg.getIsEnabled() != null) {
					   // IsEnabled true becomes account status 1 and false becomes 0.
					   int status	= sorg.getIsEnabled() ? 1 : 0;
					   sorgbuilder.setAccountStatus(status);
					}
					AccountsInternal.getServiceOrgSubServiceURI(sorgType.getOrgType(), sorg.getZsoid()).POST(sorgbuilder.build());
				}
			  }
			else {
				LOGGER.log(Level.INFO, "Invalid AppID for Sor:::"+sorg.getZsoid()+" Type : "+sorgType.getOrgType());
			}
		}catch (Exception e) {
			LOGGER.log(Level.INFO, "excepttion while syncing account member", e);
		 }
	}
	
	/**
	 * Audits a member addition with the member's fields, the sub-service's total and active member
	 * counts at the time this runs, and the acting user's ZUID, or -1 when there is no valid
	 * current user. The row chain member, sub-service, org, type is walked in the data object, and
	 * errors are logged, never propagated.
	 */
	public static void auditServiceOrgMemberAddition(HandlerInfo handlerInfo) {
		try {
			AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
			Row row = handlerInfo.getRow();
			Row sosubRow = ado.getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(), row);
			Row soRow = ado.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(), sosubRow);
			Row sotRow = ado.getRow(AccountsInternal.RESOURCE.SERVICEORGTYPE.sqlname(), soRow);
			IAMServiceOrgMember isom = new IAMServiceOrgMember(row);
			IAMServiceOrg iso = new IAMServiceOrg(soRow);
			IAMServiceOrgSubService sub = new IAMServiceOrgSubService(sosubRow);
			IAMServiceOrgType isot = new IAMServiceOrgType(sotRow);
			Long orgSize = AccountsInternal.getServiceOrgMemberURI(String.valueOf(isot.getOrgType()),iso.getZsoid(),sub.getSubOrgType()).COUNT();
			com.zoho.accounts.AccountsInternal.ServiceOrgMemberURI somURI = AccountsInternal.getServiceOrgMemberURI(String.valueOf(isot.getOrgType()), iso.getZsoid(), sub.getSubOrgType());
			Criteria activeUserCriteria = new Criteria(AccountsInternal.RESOURCE.SERVICEORGMEMBER.IS_ACTIVE, true);
			Long activeOrgSize = somURI.setQueryString(somURI.getQueryString().setCriteria(activeUserCriteria)).COUNT();
			User u = IAMUtil.getCurrentUser();
			long zuid =  (IAMUtil.isValid(u)) ? u.getZUID() : -1L;
			WriteAuditToKafka.enqSOrgMemberAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation.SORG_MEMBER_CREATION, iso.getZsoid(), isot.getOrgType(),isom.getZuid(),isom.getUserType(),isom.getUserRole(),isom.getIsActive(),isom.getCreatedTime(),orgSize,activeOrgSize,String.valueOf(zuid));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Excepttion while auditing service org member addition into kafka", e);
		}
	}
	
	
	/**
	 * Same audit for a member deletion, with keys taken from the removed message's parent instead
	 * of data-object rows; the counts are taken after the removal has been handled.
	 */
	public static void auditServiceOrgMemberDeletion(HandlerInfo handlerInfo) {
		try {
			com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember isom = (com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember)handlerInfo.getMessage();
			com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.Parent iso = isom.getParent();
			Long orgSize = AccountsInternal.getServiceOrgMemberURI(String.valueOf(iso.getOrgType()),iso.getZsoid(),iso.getSubOrgType()).COUNT();
			com.zoho.accounts.AccountsInternal.ServiceOrgMemberURI somURI = AccountsInternal.getServiceOrgMemberURI(String.valueOf(iso.getOrgType()), iso.getZsoid(), iso.getSubOrgType());
			Criteria activeUserCriteria = new Criteria(AccountsInternal.RESOURCE.SERVICEORGMEMBER.IS_ACTIVE, true);
			Long activeOrgSize = somURI.setQueryString(somURI.getQueryString().setCriteria(activeUserCriteria)).COUNT();
			User u = IAMUtil.getCurrentUser();
			long zuid =  (IAMUtil.isValid(u)) ? u.getZUID() : -1L;
			WriteAuditToKafka.enqSOrgMemberAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation.SORG_MEMBER_DELETION, iso.getZsoid(), iso.getOrgType(),isom.getZuid(),isom.getUserType(),isom.getUserRole(),isom.getIsActive(),isom.getCreatedTime(),orgSize,activeOrgSize,String.valueOf(zuid));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Excepttion while auditing service org member deletion into kafka", e);
		}
	}
	
	/**
	 * Audits sub-service creation with its status and created time; both count fields are sent as
	 * zero.
	 */
	public static void auditServiceOrgSubServiceAddition(HandlerInfo handlerInfo) {
		try {
			AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
			Row row = handlerInfo.getRow();
			IAMServiceOrgSubService isos = new IAMServiceOrgSubService(row);
			Row soRow = ado.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(), row);
			IAMServiceOrg iso = new IAMServiceOrg(soRow);
			User u = IAMUtil.getCurrentUser();
			long zuid =  (IAMUtil.isValid(u)) ? u.getZUID() : -1L;
			WriteAuditToKafka.enqSOrgAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation.SORG_CREATION, iso.getZsoid(), isos.getSubOrgType(),isos.getAccountStatus(),isos.getCreatedTime(), 00L,00L,String.valueOf(zuid));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Excepttion while auditing service org addition into kafka", e);
		}
	}
	
	/**
	 * Audits sub-service deletion from the removed message, with zero counts and the acting user's
	 * ZUID or -1.
	 */
	public static void auditServiceOrgSubServiceDeletion(HandlerInfo handlerInfo) {
		try {
			com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService isos = (com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService)handlerInfo.getMessage();
			com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Parent isop = isos.getParent();
			User u = IAMUtil.getCurrentUser();
			long zuid =  (IAMUtil.isValid(u)) ? u.getZUID() : -1L;
			WriteAuditToKafka.enqSOrgAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation.SORG_DELETION, isop.getZsoid(), isos.getSubOrgType(),isos.getAccountStatus(),isos.getCreatedTime(), 00L,00L,String.valueOf(zuid));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Excepttion while auditing service org deletion into kafka", e);
		}
	}
	
	/**
	 * The sub org type must resolve through OrgType.valueOf with flags (true, false), else
	 * SORG101; the resolved int is returned as the stored column value.
	 */
	public static Object validateOrgOrgSubServiceType(HandlerInfo handlerInfo) throws Exception {
		IAMServiceOrgSubService isos = new IAMServiceOrgSubService(handlerInfo.getRow());
		int orgType = isos.getSubOrgType();
		AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgType, true, false);
		if(sot == null) {
			throw new IAMException(IAMErrorCode.SORG101);
		}
		return orgType;
	}

	/**
	 * When account status is 2 and MigratedToOrg is set, the flag is reset to false; a null flag
	 * or any other status leaves the row unchanged.
	 */
	public static Row handleCloseServiceOrg(HandlerInfo handlerInfo) throws Exception {
		IAMServiceOrgSubService isos = new IAMServiceOrgSubService(handlerInfo.getRow());
		if(isos.getAccountStatus() == 2 && isos.getMigratedToOrg() != null) {
			isos.setMigratedToOrg(false);
		}
		return isos.getRow();
	}

	
}
