/*
 * Filters and routes REST calls for the accounts resources. init loads the accounts configuration
 * and sets isInitialized; until then isAllowed rejects every request except those on the
 * configuration resource. isAllowed also rejects GETs on the closed-account or personal-group
 * space that have no instance or criteria, unscoped calls on the OAuth and service-org resources,
 * and bulk GET/DELETE calls on resources that match a configured pattern.
 * setResourceSpaceAndGetRootResource and getResourceSpace choose the resource space from the
 * caller's ZAID, a service org type, or an OAuth app group, and canonicalize rewrites join URIs
 * into direct paths.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util.OAuthAppGroup;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.DBUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.resource.RESTHandler;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class AccountsRESTHandlerImpl implements RESTHandler {	
	
	private static final Logger LOGGER = Logger.getLogger(AccountsRESTHandlerImpl.class.getName());
	/**
	 * Stays false until an init call finds the configuration loaded; while it is false, isAllowed
	 * lets through only requests on the configuration resource.
	 */
	private boolean isInitialized=false;
	// marks the thread that is running the configuration initialization, so re-entrant init calls are ignored
	private static ThreadLocal<Boolean> initingConfig=new ThreadLocal<>();
	
	
	@Override
	public boolean init(){
		// nor before the accounts service has read the configurations: their reading goes through this context
		if(initingConfig.get() == Boolean.TRUE || !AccountsConfiguration.isInited()) {
			LOGGER.fine("Ignoring RESTHandler.init as it is config initilization thread");
			return false;
		}
		try {
			LOGGER.log(Level.FINE,"Gonna initialize RESTHandler...");
			// The flag is set before initConfiguration, so any nested init call on this thread
			// returns false at the guard above; the finally block clears it so later calls on this
			// thread can run again.
			initingConfig.set(Boolean.TRUE);
			AccountsConfiguration.initConfiguration();
			
			// isInited is read again after initConfiguration, and Util.initAccountsConf runs only
			// when loading succeeded; the same result is returned to the caller.
			isInitialized = AccountsConfiguration.isInited();
			if (isInitialized) {
				Util.initAccountsConf();
			}
			LOGGER.log(Level.INFO,"RESTHandler is{0}initialized",isInitialized?" ":" NOT ");
			return isInitialized;
		} finally {
			initingConfig.remove();
		}
	}

	@Override
	public boolean isAllowed(URI uri, Method method) {
		
		// The resource type is compared without regard to case, so a configuration request gets
		// through even before init.
		if(!isInitialized && !uri.getResourceType().equalsIgnoreCase(AppResource.RESOURCE.CONFIGURATION.table())){
			LOGGER.log(Level.WARNING,"Request coming even before server ready to serve. URI : {0}, Method : {1}",new Object[]{uri,method});
			return false;
		}
		
		String resourceType = uri.getResourceType();
		
		// GET of users/groups in the closed account or personal group space needs an instance or criteria
		if(method == Method.GET) {
			// These two checks return straight away, so a matching GET never reaches the checks
			// below. For example, listing users under the closed account with no id and no
			// criteria returns false, while the same call with an instance id or criteria returns
			// true.
			if(AccountsConstants.CLOSED_ACCOUNT.equals(uri.getIdentifier(uri.getRootResource())) && (Accounts.RESOURCE.USER.table().equals(resourceType) || AgentResource.RESOURCE.ZUID.table().equals(resourceType))) {
				return uri.isInstance() || uri.getQueryString().hasCriteria();
			}
			if(AccountsConstants.PERSONAL_GROUP_SPACE.equals(uri.getIdentifier(uri.getRootResource())) && (Accounts.RESOURCE.GROUP.table().equals(resourceType) || AgentResource.RESOURCE.ZGID.table().equals(resourceType) || Accounts.RESOURCE.USER.table().equals(resourceType) || AgentResource.RESOURCE.ZUID.table().equals(resourceType))) {
				return uri.isInstance() || uri.getQueryString().hasCriteria();
			}
		}
		
		// Covers the OAuth app group, client, access, refresh, grant, device and API token
		// resources, plus service org and service org domain.
		boolean isRestrictedResource = OAuthResource.RESOURCE.OAUTHAPPGROUP.table().equals(resourceType) || 
				OAuthResource.RESOURCE.OAUTHCLIENT.table().equals(resourceType) || 
				OAuthResource.RESOURCE.OAUTHACCESSTOKEN.table().equals(resourceType) || 
				OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.table().equals(resourceType) ||
				OAuthResource.RESOURCE.OAUTHGRANTTOKEN.table().equals(resourceType) ||
				OAuthResource.RESOURCE.OAUTHDEVICETOKEN.table().equals(resourceType) ||
				OAuthResource.RESOURCE.OAUTHAPITOKEN.table().equals(resourceType) || 
				AccountsInternal.RESOURCE.SERVICEORG.table().equals(resourceType) ||
				AccountsInternal.RESOURCE.SERVICEORGDOMAIN.table().equals(resourceType);	
		
		// restricted resources need an instance or criteria for anything but POST
		if(method != Method.POST && !uri.isInstance() && !uri.getQueryString().hasCriteria() && isRestrictedResource) {
			return false;
		}
		
		// BULK OPERATION BLOCK FOR  CERTAIN PROTECTED RESOURCES
		if((method == Method.GET || method == Method.DELETE) && !uri.isInstance() && !uri.getQueryString().hasCriteria() && uri.getResourcesWithoutIdentifier() != null  && uri.getResourcesWithoutIdentifier().size() == uri.getResources().size()-1){
			for(String resource : uri.getResources()) {
				if(isBlockedForBulkOperations(resource)) {
					return false;
				}
			}
			if(uri.getSubResources() != null && uri.getSubResources().size() > 0) {
				for(String subResource : uri.getSubResources()) {
					if(isBlockedForBulkOperations(subResource)) {
						return false;
					}
				}
			}
		}	
		return true;
	}

	@Override
	public String setResourceSpaceAndGetRootResource(URI uri, Method operation) throws ResourceException {
		// When no ZAID is resolved, the resource space is left unchanged and null is returned.
		String zaid = AuthUtil.getZAID(uri,operation);
		if(zaid != null) {
			uri.setResourceSpace(zaid);
		}
		return zaid;
	}
	
	@Override
	public URI canonicalize(String rootResourceValue, URI uri, Method method) throws Exception {
		
		// Only join URIs with no identifier-less resources are rewritten; every other URI is
		// returned as it is.
		if(uri.getType().isJoin() && uri.getResourcesWithoutIdentifier() == null) {
			
			RESTProperties rp = uri.getRESTProperties();
			// The double negation means this block runs only when rootResourceValue is non-null
			// and the root resource equals the configured segment resource, ignoring case.
			if(!(rootResourceValue == null || !uri.getRootResource().equalsIgnoreCase(rp.getSegmentResource()))) {
			
				// With a single joined node and a dotted first node, the path is rebuilt as "/" +
				// root resource + "/" + rootResourceValue, followed by the nodes from index 2 on;
				// the original query string is carried over through uri.copy.
				if(uri.getJoinedNodes().size() == 1 && uri.getNodes()[0].contains(".")) {
					StringBuilder sb = new StringBuilder("/");
					sb.append(uri.getRootResource()).append('/').append(rootResourceValue);
					String nodes[] =  uri.getNodes();
					for (int i = 2; i < nodes.length; i++) {
						sb.append('/').append(nodes[i]);
					}
					URI newURI = URI.getInstance(uri.getRESTContext(), uri.getSwitchedRemoteContext(), sb.toString());
					return uri.copy(newURI.setQueryString(uri.getQueryString()));
				}						
			}
			
			// If no self URI can be resolved, a POST-on-PUT request keeps its original URI, and
			// any other request fails with A102.
			URI newURI = DBUtil.getSelfURI(uri,method);
			if(newURI == null){
				if(uri.isPOSTonPUT()) return uri; 
				throw new ResourceException(ResourceErrorCode.A102);
			}
			return newURI;
		}
		return uri;
	}
	
	private boolean isBlockedForBulkOperations(String resource) {
		@SuppressWarnings("unchecked")
		Pattern pattern = (Pattern)AccountsConfiguration.BLOCK_BULKOPERATION_RESOURCES.getValue();
		return pattern.matcher(resource).matches();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public String getResourceSpace(URI uri) {
		if(uri.getRootResource().equalsIgnoreCase(AccountsInternal.RESOURCE.SERVICEORGTYPE.table())) {
			String orgType = uri.getIdentifier(uri.getRootResource());
			// If the URI has no org type identifier, the "__ORG_TYPE__" request attribute is used,
			// and the value must parse as an integer.
			if(orgType == null || orgType.isEmpty()) {
				orgType = String.valueOf((Object) uri.getAttribute("__ORG_TYPE__"));
			}
			String resourceSpace = ServiceOrgUtil.getResourceSpace(Integer.parseInt(orgType));
			if(resourceSpace == null) {
				throw new RuntimeException("Resource Space not configured for the ServiceOrg. Org Type : "+orgType+", URI : "+uri );	
			}
			return resourceSpace;
		} else if(uri.getRootResource().equalsIgnoreCase(OAuthResource.RESOURCE.OAUTHAPPGROUP.table())) {
			String groupID = uri.getIdentifier(uri.getRootResource());
			OAuthAppGroup group = OAuthAppGroup.valueByGroupID(groupID,true);
			if(group == null) {
				if(groupID.startsWith(OAuthAppGroup.CUSTOM_ORG_SPACE.getOAuthAppGroupID())) {
					try {
						// The text after the custom-org-space prefix is treated as a ZAAID and
						// mapped to its ZAID. A lookup failure is logged and ends in the OA105
						// error below.
						String zaid = RestProtoUtil.getZAIDFromZAAID(groupID.substring(OAuthAppGroup.CUSTOM_ORG_SPACE.getOAuthAppGroupID().length()));
						if(zaid != null) {
							return zaid;
						}
					} catch (Exception e) {
						LOGGER.log(Level.WARNING, "Exception while checking Client Account Space", e);
					}
				} else {
					try {
						Account acc = Accounts.getAccountURI(groupID).GET();
						// The group ID becomes the space when the account type is client, or when
						// the X-CLIENT-DELETE header is "true"; a ResourceException from the
						// account lookup is logged and ends in the OA105 error.
						if((acc != null && AccountsConstants.AccountType.CLIENT.name().toLowerCase().equalsIgnoreCase(acc.getAccountType())) || "true".equalsIgnoreCase(uri.getHeader("X-CLIENT-DELETE"))) {
							return groupID;
						}						
					} catch (ResourceException e) {
						LOGGER.log(Level.WARNING, "Exception while checking Client Account Space", e);
					}
				}
				throw new RuntimeException(new IAMException(IAMException.IAMErrorCode.OA105));
			}
			return group.getSpaceName();
		}
		// Any other root resource has no specific space, so the result is null.
		return null;
	}
	@Override
	public void setSkeletonURIForIntrumentationRequest() {
        AccountsSetup.getInstance().setIntrumentationRequest();
	}
}
