package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgData;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.CentralOrgUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CentralOrgHandler {
	
	private static final Logger LOGGER = Logger.getLogger(CentralOrgHandler.class.getName());
	
	private static final String ATTR_CLOSEDORG_HANDLED_FOR_CREATE_SORG = "closedorg_handled_for_create_sorg";
	private static final String ATTR_CLOSEDORG_MIGRATE_TO_ORG = "closedorg_migrate_to_org";
	
	/**
	 * The Member of a closedorg can be in different ServiceOrg (fail-safe). No need to associate Org with ServiceOrg when there is only
	 * one ServiceOrg associated Org, because a closedorg can be in single ServiceOrg. This Handler has multiple validations when user is
	 * trying to add in the ServiceOrg, which is associated with different Org.
	 */
	public static Row validateClosedOrgUserInOtherSOrgs (HandlerInfo handlerInfo) throws Exception
	{
		Row memberRow = handlerInfo.getRow();
		
		// The && binds tighter than ||, so DC migration skips validation even when there is no
		// current URI.
		if(URI.getCurrentURI() != null && URI.getCurrentURI().isMigrationMode() || HandlerUtil.isDCMigration(handlerInfo.getURI()))
		{
			return memberRow;
		}
		
		URI uri = handlerInfo.getURI();
		
		// Set below while creating a ServiceOrg, so later member rows of the same create operation
		// skip the check and are treated like ordinary org users.
		if (uri != null && uri.getAttribute(ATTR_CLOSEDORG_HANDLED_FOR_CREATE_SORG) instanceof Boolean && ((boolean) uri.getAttribute(ATTR_CLOSEDORG_HANDLED_FOR_CREATE_SORG)))
		{
			return memberRow;
		}

		AccountsDataObject.IAMServiceOrgMember som = new AccountsDataObject.IAMServiceOrgMember(memberRow);
		long zuid = IAMUtil.getLong(som.getZuid());
		
		User user = Util.USERAPI.getUser(zuid);
		
		// A missing user is rejected when the config is on (the default is true); otherwise it is
		// let through unchecked below.
		if (user == null && AccountsConfiguration.getConfigurationTyped("zsoid.nouser.throwerror", true)) {
			throw new IAMException(IAMException.IAMErrorCode.U101, "user " + zuid + "does not exist in IAM");
		}
		
		if(user == null || !user.isCentralOrgUser()) //ignore when all orgusers
		{
			return memberRow;
		}
		
		OrgPolicy op = Util.ORGAPI.getOrgPolicy(user.getZOID());
		
		if(op != null && op.isClosedCentralOrg()) //closedcentral org user
		{
			AccountsDataObject ado = new AccountsDataObject(handlerInfo.getDataObject());
			AccountsDataObject.IAMServiceOrgSubService subsorg = new AccountsDataObject.IAMServiceOrgSubService(
					ado.getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(), memberRow));
			AccountsDataObject.IAMServiceOrg sorg = new AccountsDataObject.IAMServiceOrg(
					ado.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(), subsorg.getRow()));
			
			AccountsDataObject.IAMServiceOrgType sorgType = new AccountsDataObject.IAMServiceOrgType(
					ado.getRow(AccountsInternal.RESOURCE.SERVICEORGTYPE.sqlname(), sorg.getRow()));
			int orgType = sorgType.getOrgType();
			AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgType, false, false);
			
			// A null flag counts as not migrated, so a re-entrant call on an already associated
			// ServiceOrg takes the ZOID comparison branch instead.
			boolean isMigratedToOrg = (subsorg.getMigratedToOrg() != null &&  subsorg.getMigratedToOrg()); //check whether migrated to org or not for reentrance
			
			if(!isMigratedToOrg) //if not migrated to org, validate user belong to the same org have centralsupport service,that is sent during migration
			{
				//validate whether user supported in central org service or not only if not migrated to org
				boolean isSupportedSerivice = CSPersistenceAPIImpl.isServiceSupportedInCentralOrg(user.getZOID(), zuid, sot.getServiceName());
				if(!isSupportedSerivice)
				{
					//fail-safe. allow closedorg users to join in the other orguser's sorg, as user might authenticate from that service
					return memberRow;
				}
				long zsoid = IAMUtil.getLong(sorg.getZsoid());
				ServiceOrg sorgVO = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
				ServiceOrgData sod = null;
				
				// No stored ServiceOrg means this is a create: the ServiceOrg is built in memory
				// and its members come from the rows being inserted, not from storage.
				boolean serviceOrgBeingCreated = sorgVO == null;
				if(serviceOrgBeingCreated)//Createsorg case...
				{
					sorgVO = new ServiceOrg(IAMUtil.getLong(sorg.getZsoid()), sorg.getOrgName(), orgType, true);
					sod = new ServiceOrgData(sorgVO);
					CentralOrgUtil.loadMembersZOIDsFromMemberRows(sod, ado.getRows(AccountsInternal.RESOURCE.SERVICEORGMEMBER.sqlname(), sorg.getRow()));
			
					uri.addAttribute(ATTR_CLOSEDORG_HANDLED_FOR_CREATE_SORG, true); //flag added for createsorg operation.. need to do like all Orgusers
				}
				else
				{
					sod = new ServiceOrgData(sorgVO);
					CentralOrgUtil.loadMembersZOIDs(sod, null);
					// The incoming user is added before the conflict check so the check covers the
					// new membership.
					sod.addMember(zuid, user.getZOID()); //adds new user for validation
				}
				
				if(sod.hasConflictUsers( user.getZOID(), true)) {
					throw new IAMException(IAMException.IAMErrorCode.SORG115);
				}
				
				if(serviceOrgBeingCreated)//Createsorg case...
				{
					// On create the ServiceOrg does not exist yet, so the association is deferred
					// through a URI attribute to migrateServiceOrgToOrg.
					uri.addAttribute(ATTR_CLOSEDORG_MIGRATE_TO_ORG, user.getZOID());
					
					LOGGER.log(Level.INFO, "ServiceOrg has been SCHEDULED to automatically associate with ZOID. ZSOID : {0}, ZOID : {1}, memberZuid : {2}",
							new Object[] {zsoid, user.getZOID(), zuid});
				}
				else
				{
					Util.serviceOrgAPI.migrateToOrg(orgType, zsoid, zuid);
					
					LOGGER.log(Level.INFO, "ServiceOrg has been automatically associated with ZOID. ZSOID : {0}, ZOID : {1}, memberZuid : {2}",
							new Object[] {zsoid, user.getZOID(), zuid});
				}
			}
			else
			{
				// The ZOID the ServiceOrg is already tied to must match the user's own ZOID, or
				// the add is refused.
				long sorgZoid = IAMProxy.getInstance().getServiceOrgAPI().getZAID(orgType, zuid);
				
				if(user.getZOID() !=  sorgZoid)
				{
					LOGGER.log(Level.WARNING, "User not allowed to add in ServiceOrg which is associated with different Org. ZSOID : {0}, ZUID : {1}, ServiceOrg ZOID : {2}, User ZOID : {3}",
							new Object[] {sorg.getZsoid(), zuid, sorgZoid, user.getZOID()});
					throw new IAMException(IAMException.IAMErrorCode.SORG114); 
				}
			}
		}
		
		return memberRow;
	}
	
	/**
	 * During createsorg operation of the ServiceOrg, Association of ServiceOrg with Org should happen,
	 * once all validations has been completed in Datahandler.
	 */
	public static void migrateServiceOrgToOrg(HandlerInfo handlerInfo) throws Exception
	{
		URI uri = handlerInfo.getURI();
		Long zoid = (Long) uri.getAttribute(ATTR_CLOSEDORG_MIGRATE_TO_ORG);
		
		if(zoid == null || zoid == -1)
		{
			return;
		}
		
		DataObject dataObject = handlerInfo.getDataObject();
		AccountsDataObject.IAMServiceOrg sorg = new AccountsDataObject.IAMServiceOrg(handlerInfo.getRow());
		AccountsDataObject.IAMServiceOrgType sorgType = new AccountsDataObject.IAMServiceOrgType(
				dataObject.getRow(AccountsInternal.RESOURCE.SERVICEORGTYPE.sqlname(), sorg.getRow()));
		
		AccountsDataObject.IAMServiceOrgMember sorgMem = new AccountsDataObject.IAMServiceOrgMember(
				dataObject.getRow(AccountsInternal.RESOURCE.SERVICEORGMEMBER.sqlname(), sorg.getRow()));
		
		Util.serviceOrgAPI.migrateToOrg(sorgType.getOrgType() , Long.parseLong(sorg.getZsoid()), Long.parseLong(sorgMem.getZuid()));
	}
}
