/*
 * Performs role-based access checks on REST calls that change accounts resources. isACCheckNeeded
 * skips GET calls, calls made outside a request, trusted IPs, migration-mode headers, the
 * ignore.rac attribute, and configured URIs, spaces and root resources. doACCheck builds the list
 * of the requested resource and its parents, loads the role rule table once, and then allows the
 * call by returning when a NoUser rule, or a rule for one of the current user's roles, permits the
 * method. When nothing permits it, doACCheck throws a ResourceException, and check itself does
 * nothing.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsInternalProto.RoleAccessCheck;
import com.zoho.accounts.AccountsInternalProto.RoleAccessCheck.RoleResourceMappings;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.AccessController;
import com.zoho.resource.AccessControllerData;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountsRoleAccessController extends AccessController {
	
	/**
	 * Maps a role name to a map from lowercase resource name to its mapping. It is filled once on
	 * first use in doACCheck and is not reloaded after that.
	 */
	private HashMap<String, HashMap<String,AccountsInternalProto.RoleAccessCheck.RoleResourceMappings>> roleResourceRules = null;
	static final Logger LOGGER = Logger.getLogger(AccountsRoleAccessController.class.getName());
	
	/**
	 * Empty on purpose: all enforcement happens in doACCheck.
	 */
	@Override
	public void check(AccessControllerData acd, URI uri) throws ResourceException {
	}
	
	@Override
	public boolean isACCheckNeeded(URI uri, Method httpMethod) throws Exception {
		//no check for GET or outside a request
		if(httpMethod == Method.GET || IAMUtil.getCurrentRequest() == null) {
			return false;
		}
		//skip trusted IPs when the admin IP check is enabled
		if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.api.auth.adminip.check", "true")) && IAMUtil.isTrustedIP(IAMUtil.getCurrentRequest().getRemoteAddr())){
			return false;
		}
		//bypass if the user migration mode header is "true"
		if("true".equalsIgnoreCase(uri.getHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue()))) {
			return false;
		}
		//bypass if the group-serviceorg migration mode header is "true"
		if("true".equalsIgnoreCase(uri.getHeader(AccountsConstants.Header.GROUP_SERVICEORG_MIGRATION_MODE.getValue()))) {
			return false;
		}
		//bypass if the URI attribute ignore.rac is "true"
		if("true".equalsIgnoreCase(uri.getAttribute("ignore.rac") != null ? uri.getAttribute("ignore.rac").toString() : "false")) {
			return false;
		}
		//Disable Access controller for the given URI
		if(AccountsUtil.isMatches(AccountsConfiguration.URIS_DISABLE_API_AUTH_CHECK.getValue().toString(), IAMUtil.getCurrentRequest().getRequestURI())){
			return false;
		}
		//check only request URIs that match the whitelist
		if(!AccountsUtil.isMatches(AccountsConfiguration.URIS_WHITELISTING_API_AUTH_CHECK.getValue().toString(), IAMUtil.getCurrentRequest().getRequestURI())){
			return false;
		}
		//Disable Access controller for the given Spaces
		if(AccountsUtil.isMatches(AccountsConfiguration.SPACES_DISABLE_API_AUTH_CHECK.getValue().toString(), uri.getResourceSpace() != null ? uri.getResourceSpace() : "null")){
			return false;
		}
		//role access check only for given resources
		if(!AccountsUtil.isMatches(AccountsConfiguration.getConfiguration("resources.api.auth.check", Accounts.RESOURCE.ACCOUNT.table()+","+AppResource.RESOURCE.APP.table()), uri.getRootResource())) {
			return false;
		}
		return true;
	}
	
	@Override
	public void doACCheck(URI uri, Method httpMethod) throws ResourceException {
		try {
				List <String> uriResources = new ArrayList <String>();	//the resource and its parent resources
				User currentUser = IAMUtil.getCurrentUser();
				// Walks up the metadata parent chain, starting from the requested type, until the
				// parent name is no longer valid. The list therefore holds the type, then its
				// parent, then that parent's parent, all in lowercase.
				for (String resource = uri.getResourceType(); IAMUtil.isValid(resource); ) {
					uriResources.add(resource.toLowerCase());
					ResourceProto.ResourceMetaData rmd = com.zoho.resource.ResourceMetaDataUtil.getInstance(resource);
					resource=rmd.getParentResourceName();
				}
				
				/* 
				 * Role resource rules are loaded once and then served from the roleResourceRules cache.
				*/
				if(roleResourceRules == null) {
					// Uses a double check under the class lock. The table is built in a local map
					// and published only once complete, so a reader never sees a partly filled
					// table.
					synchronized(AccountsRoleAccessController.class) {
						if(roleResourceRules == null) {
							HashMap<String,HashMap<String,RoleAccessCheck.RoleResourceMappings>> tempRoleRules = new HashMap<String,HashMap<String,RoleAccessCheck.RoleResourceMappings>>();
							RoleAccessCheck[] racs = (RoleAccessCheck[]) AccountsInternal.getRoleAccessCheckURI().addSubResource(AccountsInternal.RESOURCE.ROLERESOURCEMAPPINGS.table()).GETS();
							for (int i = 0; i < racs.length; i++) {
								// Entries that share a role are merged into one map, and a later
								// mapping for the same resource replaces an earlier one.
								HashMap<String,RoleAccessCheck.RoleResourceMappings> tempResourceRules = tempRoleRules.get(racs[i].getRole());
								if(tempResourceRules == null) {
									tempResourceRules = new HashMap<String,RoleAccessCheck.RoleResourceMappings>();
								}
								for(RoleResourceMappings r : racs[i].getRoleResourceMappingsList()) {
									tempResourceRules.put(r.getResource(), r);
								}
								tempRoleRules.put(racs[i].getRole(), tempResourceRules);
							}
							roleResourceRules = tempRoleRules;
						}
					}
					
				}
				
				// no check for client accounts and service org accounts
				AccountsProto.Account account = null;
				// The account is fetched only when the URI carries a valid account identifier;
				// otherwise it stays null.
				if(IAMUtil.isValid(uri.getIdentifier(Accounts.RESOURCE.ACCOUNT.table()))) {
					account = Accounts.getAccountURI(uri.getIdentifier(Accounts.RESOURCE.ACCOUNT.table())).GET();
				}
				if(account != null && (AccountsConstants.AccountType.CLIENT.name().toLowerCase().equals(account.getAccountType().toLowerCase()) || AccountsInternalConst.OrgTypeDetail.getServiceOrgTypeByZAID(account.getZaid()) != null)) {
					return;
				}
				
				//Check if URI resources with its operations are allowed for no user roles. currently only for NoUser Role
				HashMap<String,AccountsInternalProto.RoleAccessCheck.RoleResourceMappings> noUserResourceRules = roleResourceRules.get(AccountsInternalConst.ResourceAccessRoles.NoUser.toString());
				// The same rule is used for every role below: the requested resource itself must
				// list the HTTP method name in operationsAllowed, while an ancestor grants access
				// only through inheritAllowed. For example, a POST on a child resource passes if
				// its parent's rule has inheritAllowed set.
				if(noUserResourceRules != null) {
					for (String r : uriResources) {
						if(noUserResourceRules.containsKey(r)) {
							RoleResourceMappings rac = noUserResourceRules.get(r);
							if(r.equals(uri.getResourceType())) {
								if(AccountsUtil.isMatches(rac.getOperationsAllowed(), httpMethod.name()))
									return;
							} else {
								if(rac.getInheritAllowed())
									return;
							}
						}
					}
				}
				
				//check for user roles
				//check for IAM Admin, IAMPartnerAdmin,SystemRole,OrgAdmin,SelfUser,Default roles
				if(currentUser != null) {
					List<String> userRoles = new ArrayList<String>();
					// Role names come from the user's account in the AaaServer service and are
					// joined with ";" to the role derived from getUserRole. For example,
					// "OrgAdmin" plus a derived "X" splits into [OrgAdmin, X], and SelfUser is
					// then added.
					UserAccount ua = Util.USERAPI.getAccount(currentUser.getZUID(), Util.SERVICEAPI.getService("AaaServer").getServiceId()); 
					String rolestr = Util.SERVICEAPI.getRoleNames(ua.getRoleIds());
					rolestr= (!IAMUtil.isValid(rolestr) ? "" : rolestr+";" )+ AccountsInternalConst.ResourceAccessRoles.valuesOf(currentUser.getUserRole());
					if(rolestr != null && rolestr.length() > 0) {
						String rs[]=rolestr.split(";");
						for(String r : rs)
							userRoles.add(r);
					}
					if(!userRoles.contains(AccountsInternalConst.ResourceAccessRoles.SelfUser.toString()))
						userRoles.add(AccountsInternalConst.ResourceAccessRoles.SelfUser.toString());
					
					
					
					for(String userRole : userRoles) {
						// When "enable.api.auth.zaid.check" is not "true", no role grants access
						// here, and the call falls through to the denial below.
						if("true".equals(AccountsConfiguration.getConfiguration("enable.api.auth.zaid.check", "true"))) {
						// A role name that is not a ResourceAccessRoles constant is treated as
						// SystemRole but looked up in the rule table under its own name.
						switch(AccountsInternalConst.ResourceAccessRoles.contains(userRole) ? AccountsInternalConst.ResourceAccessRoles.valueOf(userRole) : AccountsInternalConst.ResourceAccessRoles.SystemRole) {
							// An IAM administrator is allowed on every resource and method.
							case IAMAdmininistrator:
								return;
								
							case IAMPartnerAdmin:
								// A partner admin's rules apply only when the user's ZAID equals
								// either the target account's ZAID or its parent ZAID.
								if(currentUser.getZaid().equals(account.getZaid()) || currentUser.getZaid().equals(account.getParentZaid())) {
									HashMap<String,AccountsInternalProto.RoleAccessCheck.RoleResourceMappings> currentUserResourceRules = roleResourceRules.get(userRole);
									if(currentUserResourceRules != null) {
										for (String r : uriResources) {
											if(currentUserResourceRules.containsKey(r)) {
												if(r.equals(uri.getResourceType())) {
													RoleResourceMappings rac = currentUserResourceRules.get(r);
													if(AccountsUtil.isMatches(rac.getOperationsAllowed(), httpMethod.name()))
														return;
												} else {
													RoleResourceMappings rac = currentUserResourceRules.get(r);
													if(rac.getInheritAllowed())
														return;
												}
											}
										}
									}
								}
								break;
								
							case SuperAdmin:
							case OrgAdmin:
							case SelfUser:
								// These roles apply only inside the user's own account, where the
								// URI's account identifier must equal the user's ZAID.
								if(currentUser.getZaid().equals(uri.getIdentifier(Accounts.RESOURCE.ACCOUNT.table()))) {
									HashMap<String,AccountsInternalProto.RoleAccessCheck.RoleResourceMappings> currentUserResourceRules = roleResourceRules.get(userRole);
									if(currentUserResourceRules != null) {
										for (String r : uriResources) {
											RoleResourceMappings rac = currentUserResourceRules.get(r);
											if(currentUserResourceRules.containsKey(r))
											{
												if(r.equals(uri.getResourceType())) {
													if(AccountsUtil.isMatches(rac.getOperationsAllowed(), httpMethod.name()))
													{
														// When the role check is enabled and the URI names a
														// user, that user's role value must be less than or
														// equal to the caller's. For example, an owner at 2
														// and a caller at 3 pass. An owner who cannot be
														// found grants nothing through this mapping.
														if("true".equals(AccountsConfiguration.getConfiguration("enable.api.auth.role.check", "true")) && IAMUtil.isValid(uri.getIdentifier(Accounts.RESOURCE.USER.table()))) {
															User resourceOwner = Util.USERAPI.getUser(IAMUtil.getLong(uri.getIdentifier(Accounts.RESOURCE.USER.table())));
															if(resourceOwner != null && resourceOwner.getUserRole() <= currentUser.getUserRole()) {
																return;
															}
														} else {
															return;
														}
													}
												} else {
													if(rac.getInheritAllowed())
														return;
												}
											}
										}
									}
								}
								break;
								
							case SystemRole:	
							default:
								// System and unknown roles match their rules with no account
								// scoping.
								HashMap<String,AccountsInternalProto.RoleAccessCheck.RoleResourceMappings> currentUserResourceRules = roleResourceRules.get(userRole);
								if(currentUserResourceRules != null) {
									for (String r : uriResources) {
										if(currentUserResourceRules.containsKey(r)) {
											RoleResourceMappings rac = currentUserResourceRules.get(r);
											if(r.equals(uri.getResourceType())) {
												if(AccountsUtil.isMatches(rac.getOperationsAllowed(), httpMethod.name()))
													return;
											} else {
												if(rac.getInheritAllowed())
													return;
											}
										}
									}
								}
								break;
						}
						}
					}
				}
				
				// Reached only when no NoUser or role rule granted access, including the case
				// where there is no current user.
				LOGGER.log(Level.WARNING, "Current User does not have enough role for modifying resource : {0} URI : {1} httpMethod : {2} ,currentUser : {3}", 
						new Object[] { uri.getResourceType(), uri, httpMethod,currentUser });
				throw new IAMException(IAMException.IAMErrorCode.ACL01,"Current User doesn't have required role to modify the resource");
				
				
				
		} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "IAM Exception while Accessing "+uri.getResourceType(), e );
				// Every IAMException, including the ACL01 denial above, is reported to the caller
				// as Z101.
				throw new ResourceException(ResourceException.ResourceErrorCode.Z101,"Exception while Validating User Role for Access");
			 			 
		} catch (Exception e) {
		    	LOGGER.log(Level.WARNING, "Exception while Accessing "+uri.getResourceType(), e );
		    	// A ResourceException from the lookups is rethrown unchanged, and any other
		    	// failure becomes Z101.
		    	if(e instanceof ResourceException) {
		    		throw (ResourceException)e ;
		    	}
		    	throw new ResourceException(ResourceException.ResourceErrorCode.Z101,"Exception while Validating User Role for Access");
		}
	}

}
