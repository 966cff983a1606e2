/*
 * Serves REST requests about users in a child organisation. fetch reports one user's display name,
 * active flag and org id. create adds or invites a list of email addresses into a child org that
 * it resolves from the parent URI segment. update switches a user's active state once both the
 * user's account and the caller's account are found enabled. isDomainConfirmed decides, for each
 * address in create, whether it is added directly or invited.
 */
package com.zoho.accounts.webclient.handlers.childorg;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildOrgUserResource extends ICRESTResourceHandler {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger
			.getLogger(ChildOrgUserResource.class.getName());

	/**
	 * The identifier is passed unchanged to the user lookup. An unknown or invalid user does not
	 * raise an error: the response carries result "Failure" with a reason. Any exception is logged
	 * and reported as GENERAL_ERROR.
	 */
	public ResourceObject fetch(ICRESTUri restURI, String identifer) throws ICRESTException {
        try {
            String childOrgUserid = identifer;
            JSONObject result = new JSONObject();
            User childOrgUser = Util.USERAPI.getUser(childOrgUserid);
            if(Util.isValid(childOrgUser)) {
                result.put("Name", childOrgUser.getDisplayName());
                result.put("active_status", childOrgUser.isActive());
                result.put("org_id", childOrgUser.getZOID());
                result.put("result", "Success");
            }
            else {
                result.put("result", "Failure");
                result.put("Reason", "invalid user");
            }
            return new DefaultResourceObject(result);
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while fetching the user in the child org", e);
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR);
        }
     }

	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
        try {
        	User partnerUser = IAMUtil.getCurrentUser();
            // The parent URI segment names the child org, either as a numeric org id or as a user
            // contact. A missing segment is rejected before any lookup.
            String childOrgContact = (String)restURI.getParentIdentifier();
            if(childOrgContact == null) {
                throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).addCustomAttribute("error", "child org  contact required");
            }
            Long childOrgId = null;
            try {
                childOrgId = Long.parseLong(childOrgContact);
            }
            catch(NumberFormatException e) {
                User childOrgUser = Util.USERAPI.getUser(childOrgContact);
                childOrgId = childOrgUser.getZOID();
            }
            // emailIds is read without a has() check, so the request body must contain it as an
            // array.
            JSONArray emails = (JSONArray)resourceObject.get("emailIds");
            String userName = null;
            if(resourceObject.has("userName")) {
            	userName = (String)resourceObject.get("userName"); //No I18N
            }
            String serviceurl = null;
            if(resourceObject.has("serviceurl")) {
                serviceurl = (String)resourceObject.get("serviceurl"); //No I18N
            }
            String ipaddress = null;
            if(resourceObject.has("ipaddress")) {
                ipaddress = (String)resourceObject.get("ipaddress"); //No I18N
            }
            JSONArray userStatus = new JSONArray();
            if(emails.length() != 0)
            {
                // Each address produces one status object, and the objects keep the input order.
                // An IAMException for one address is caught below, so later addresses are still
                // processed. Any other exception leaves the loop and fails the whole request.
                for (int i = 0; i < emails.length(); i++) {
                    JSONObject indUser = new JSONObject();
                    String userEmail = emails.getString(i);
                    indUser.put("useremail", userEmail);
                    try {
                    	// An address that already belongs to a user is rejected with U106. One
                    	// that already has a location in the geo data-center lookup is rejected
                    	// with Z112. Both errors are recorded against that address only.
                    	User user = Util.USERAPI.getUser(userEmail);
                    	if(user != null) {
                    	    throw new IAMException(IAMException.IAMErrorCode.U106);	
                    	}
                    	if(GeoDCHandler.getUserLocation(userEmail) != null)
                            {
                                     throw new IAMException(IAMException.IAMErrorCode.Z112);
                            }
                        // Addresses on a verified org domain are added to the org directly. All
                        // others get an invitation carrying the optional serviceurl and ipaddress
                        // from the request body.
                        if(isDomainConfirmed(userEmail)) {
                        	Util.USERAPI.addUserToOrg(childOrgId, userEmail, null, true); //No I18N
                            indUser.put("add_status", "success");
                        }
                        else {
                        	Util.ORGAPI.inviteUser(childOrgId, userEmail, true, serviceurl, ipaddress);
                            indUser.put("invite_status", "success");
                        }
                    }
                    catch(IAMException e) {
                        indUser.put("error", "General Error");
                        LOGGER.log(Level.WARNING, "Error while creating the user in the child org", e);
                    }
                    userStatus.put(indUser);
                }
            }
            WriteResourceObject wro = new WriteResourceObject(restURI);
            wro.addCustomProperty("status", userStatus);
            return wro;
        } catch(IAMException e) {
            LOGGER.log(Level.SEVERE, "Exception while adding child org user",e);			
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage(e.getErrorDescription()).setCustomErrorCode(e.getErrorCode());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding child org user",e);
            throw ICRESTException.getInstance(e);
        }
      }
	
	@Override
	public WriteResourceObject update (ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
		try {
			User partnerUser = IAMUtil.getCurrentUser();
			if(resourceObject == null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE, "childorguser");//No I18N
			}
			boolean isupdated = false;
			WriteResourceObject wro = new WriteResourceObject(uri);	
			// A status of 1 activates the user; any other number deactivates it.
			int status  = (int) resourceObject.getInt("status");//No I18N
			String userEmail = identifier;
			User user = Util.USERAPI.getUser(userEmail);
			String userZaid = String.valueOf(user.getZOID());
			String partnerZaid = String.valueOf(partnerUser.getZOID());
			// The user's account must exist and be enabled before the caller's account is checked.
			// Either failure ends the request with INVALID_ORG.
			AccountsProto.Account acc = Accounts.getAccountURI(userZaid).GET();
			
			AccountsProto.Account partnerAcc = null;
			if(acc == null || !acc.getIsEnabled()){
				throw new ICRESTException(ICRESTErrorCode.INVALID_ORG,"child org account is not found or inactive");
			}
			
			else{
					partnerAcc = Accounts.getAccountURI(partnerZaid).GET();
					if(partnerAcc == null || !partnerAcc.getIsEnabled()) {
						throw new ICRESTException(ICRESTErrorCode.INVALID_ORG, "partner account is not found or inactive");
					}
			}
			if(user != null) {
				// The boolean returned by activateUser alone decides whether the response reports
				// success or failure.
				isupdated = Util.USERAPI.activateUser(user.getZUID(), ((status == 1) ? true : false));
			}
			if(isupdated) {
				wro.addCustomProperty("status", "success"); //No I18N
			}
			else {
				wro.addCustomProperty("status", "failure");
			}
			wro.addCustomProperty("useremail", userEmail);//No I18N
			return wro;
		} catch (Exception e) {
 			LOGGER.log(Level.WARNING, "Error while updating the user status in the child org", e);
 			throw ICRESTException.getInstance(e);
 		  } 		 
 	}
     
     public static boolean isDomainConfirmed(String emailAddress) {
			boolean isDomainConfirmed = false;
			try {
				String[] emailParts = emailAddress.split("@");
				if(emailParts != null && emailParts.length == 2) {
					String domain = emailParts[1];
					OrgDomain dom = Util.ORGAPI.getOrgDomain(domain);
					if(dom != null && dom.isVerified()) {
						isDomainConfirmed = true;
					}
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, "Exception during the domain confirmation check", e);
			}
			return isDomainConfirmed;
		}
}
