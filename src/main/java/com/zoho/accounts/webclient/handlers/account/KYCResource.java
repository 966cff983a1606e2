/*
 * Reads and writes an organisation's KYC record: a contact person, organisation facts, an address
 * of type 8 and a list of contacts, each carrying role flags. The data lives in one of two stores.
 * If the caller's org details carry "org_type" and a service org exists for that type and id, the
 * service-org store is used; otherwise the account store is used. fetchAll flattens the record to
 * JSON. create upserts the record, its contacts and its address from request fields. update copies
 * another org's stored KYC onto the parent org through DPAUtil.postKYCDetails. Each method first
 * requires DPAUtil.getUserOrgDetails to return non-null for the current user and the parent
 * identifier.
 */
package com.zoho.accounts.webclient.handlers.account;

import com.adventnet.iam.Address;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg;
import com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress;
import com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC;
import com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AccountKYC;
import com.zoho.accounts.AccountsProto.Account.AccountKYC.AccountKYCContact;
import com.zoho.accounts.AccountsProto.Account.Location;
import com.zoho.accounts.KYCContact;
import com.zoho.accounts.KYCDetails;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class KYCResource extends ICRESTResourceHandler {
	
	/**
	 * The logger is named after the AccountKYC proto class rather than this handler, so its
	 * messages are filed under that name.
	 */
	private static final Logger LOGGER = Logger.getLogger(AccountsProto.Account.AccountKYC.class.getName());
	
	@Override
	public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try {
			String zid = (String) restURI.getParentIdentifier();
			User user = IAMUtil.getCurrentUser();
			boolean isServiceOrg = false;
			JSONObject orgDetails = DPAUtil.getUserOrgDetails(user, zid);
			if(orgDetails == null) {
				// This throw sits inside the try, so the catch at the end of the method replaces
				// it with the INVALID_IDENTIFIER / DPA_SERVICE_NOT_EXISTS_FOR_USER error.
				throw new ICRESTException(ICRESTErrorCode.UNAUTHORIZED).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.INVALID.ORG"));	
			}
			KYCDetails kyc = null;
			// Having "org_type" alone is not enough. If the service-org GET returns null,
			// isServiceOrg stays false and the account store is read below.
			if(orgDetails.has("org_type")) {
				ServiceOrg serviceOrg =  AccountsInternal.getServiceOrgURI(orgDetails.getInt("org_type"), zid).GET();
				if(serviceOrg != null) {
					isServiceOrg = true;
					kyc = Util.serviceOrgAPI.getServiceOrgKYCDetails(orgDetails.getInt("org_type"), IAMUtil.getLong(zid));
				}
			}
			if(!isServiceOrg) {
				// The contact sub-resource is requested so the returned AccountKYC includes its
				// contacts. The location query keeps only address type 8, the same type create
				// writes.
				AccountKYC akyc = (AccountKYC)Accounts.getAccountKYCURI(zid).addSubResource(Accounts.RESOURCE.ACCOUNTKYCCONTACT.table()).GET();
				Location address = Accounts.getLocationURI(zid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.LOCATION.ADDRESS_TYPE, 8)).build().GET();
				kyc = ProtoToZliteUtil.toOrgKYC(akyc, ProtoToZliteUtil.toAddress(address));
			}
			JSONObject json = new JSONObject();
			JSONObject personDetails = new JSONObject();
			// When no KYC is stored, personalDetails falls back to the current user's name, email
			// and mobile. Designation and organisation data are left out.
			if(kyc != null) {
				personDetails.put("fn", kyc.getFirstName());
				personDetails.put("ln", kyc.getLastName());
				personDetails.put("email", kyc.getContactEmail());
				personDetails.put("num", kyc.getMobileNumber());
				personDetails.put("dsn", kyc.getDesignation());
				JSONObject KYCDetails = new JSONObject();
				KYCDetails.put("org_name", kyc.getOrganisationName());
				KYCDetails.put("industry", kyc.getIndustryType());
				KYCDetails.put("em_n", kyc.getEmployeeCount());
				JSONObject address = new JSONObject();
				Address addr = kyc.getAddress();
				// With no stored address, "add" is still sent, but as an empty object.
				if(addr != null) {
					address.put("str", addr.getStreetAddr());
					address.put("cty", addr.getCity());
					address.put("st", addr.getState());
					address.put("ctry", addr.getCountry());
					address.put("pcode", addr.getPostalCode());
				}
				KYCDetails.put("add", address);
				JSONArray contacts = new JSONArray();
				// Each contact becomes one JSON object with its names, email and the five role
				// flags, in stored order.
				for(KYCContact contact : kyc.getKYCContacts()) {
					JSONObject cjson = new JSONObject();
					cjson.put("cfn", contact.getFirstName());
					cjson.put("cln", contact.getLastName());
					cjson.put("em", contact.getEmailId());
					cjson.put("dpo", contact.getDataProtectionOfficer());
					cjson.put("pr", contact.getPrivacyRepresentative());
					cjson.put("adr", contact.getAccountDisputeResolution());
					cjson.put("bn", contact.getBreachNotification());
					cjson.put("spn", contact.getSubProcessorNotification());
					contacts.put(cjson);
				}
				KYCDetails.put("contacts", contacts);
				json.put("KYCDetails", KYCDetails);
			} else {
				personDetails.put("fn", user.getFirstName());
				personDetails.put("ln", user.getLastName());
				personDetails.put("email", user.getContactEmail());
				personDetails.put("num", user.getContactMobile());
			}
			json.put("personalDetails", personDetails);
			ArrayList<ResourceObject> arrayList = new ArrayList<>();
			arrayList.add(new DefaultResourceObject(new JSONObject().put("data", json)));
			return arrayList;
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching KYC details");
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.DPA_SERVICE_NOT_EXISTS_FOR_USER.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.DPA_SERVICE_NOT_EXISTS_FOR_USER.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.SERVICE_NOT_EXISTS"));
		}
	}
	
	 @Override
 	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		
		try	{
 			
			String zid = (String) restURI.getParentIdentifier();
 			
 			JSONObject orgDetails = DPAUtil.getUserOrgDetails(user, zid);
 			if(orgDetails == null) {
 				throw new ICRESTException(ICRESTErrorCode.UNAUTHORIZED).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.INVALID.ORG"));
 			}
 			// When "ca" is present, its keys str, city, state, zcode and country are all required,
 			// since getString throws on a missing key. That failure is not a ResourceException, so
 			// the catch at the end does not map it.
 			JSONObject address = (JSONObject) resourceObject.get("ca");
 			Address addr = null;
 			if(address != null) {
 				addr = new Address(address.getString("str"), address.getString("city"), address.getString("state"), address.getString("zcode"), address.getString("country"), null, null, null, null, null);
 			}
 			// The service-org path is taken only when "org_type" is present and the service org
 			// itself is found. Otherwise the account branch below runs.
 			ServiceOrg serviceOrg = orgDetails.has("org_type") ? AccountsInternal.getServiceOrgURI(orgDetails.getInt("org_type"), zid).GET() : null;
 			if(serviceOrg != null) {
 				int orgType = orgDetails.getInt("org_type");
 				long zsoid = IAMUtil.getLong(zid);
 				ServiceOrgKYC.Builder builder = ServiceOrgKYC.newBuilder()
 						.setZuid(user.getZuid())
 						.setOrganisationName((String)resourceObject.get("on"))
 						.setIndustry((String)resourceObject.get("it"))
 						.setEmployeeCount(resourceObject.getInt("ec"))
 						.setOrgContactEmailid((String)resourceObject.get("em"))
 						.setFirstName((String)resourceObject.get("fn"))
 						.setLastName((String)resourceObject.get("ln"))
 						.setMobileNumber((String)resourceObject.get("mn"))
 						.setDesignation((String)resourceObject.get("dn"));
 				JSONArray contacts = (JSONArray)resourceObject.get("kyc_contacts");
 				List<ServiceOrgKYCContact> cBuilders = new ArrayList<>();
 				// The existing KYC is read before the loop. Its zuid keys the contact deletes, and
 				// its presence decides between POST and PUT afterwards.
 				ServiceOrgKYC kyc = AccountsInternal.getServiceOrgKYCURI(orgType, zsoid).GET();
				// Contacts are validated one at a time inside the loop. If a later contact fails
				// the role check, deletes already issued for earlier contacts have still taken
				// effect.
				for(int i = 0; i < contacts.length() ; i++) {
					JSONObject contact = (JSONObject) contacts.get(i);
					boolean dpo = contact.optBoolean("dpo", false);
					boolean pr = contact.optBoolean("pr", false);
					boolean adr = contact.optBoolean("adr", false);
					boolean bn = contact.optBoolean("bn", false);
					boolean spn = contact.optBoolean("spn", false);
					// A contact must hold at least one role. For example, {"cem":"a@x","add":true}
					// with no flags is rejected with INVALID_KYC_ROLES.
					if(!dpo && !pr && !adr && !bn && !spn) {
						throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_KYC_ROLES.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_KYC_ROLES.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.INVALID.ORG"));	
					}
					// "add" true queues the contact for upsert. "add" false removes the stored
					// contact with the email in "cem".
					if(contact.getBoolean("add")) {
						ServiceOrgKYCContact cBuilder = ServiceOrgKYCContact.newBuilder()
							.setEmailId(contact.getString("cem"))
							.setFirstName(contact.optString("cfn"))
							.setLastName(contact.optString("cln"))
							.setDataProtectionOfficer(dpo)
							.setPrivacyRepresentative(pr)
							.setAccountDisputeResolution(adr)
							.setBreachNotification(bn)
							.setSubprocessorNotification(spn)
							.build();
						cBuilders.add(cBuilder);
					} else if(kyc != null) {
						// Without an existing KYC there is no contact to remove
						AccountsInternal.getServiceOrgKYCContactURI(orgType, zsoid, kyc.getZuid(), contact.getString("cem")).DELETE();
					}
				}
 				// A new KYC is posted in one request with its contacts embedded. An existing one
 				// is PUT without contacts, and each queued contact is then upserted separately.
 				if(kyc == null) {
 					builder.addAllServiceOrgKYCContact(cBuilders);
 					AccountsInternal.getServiceOrgKYCURI(orgType, zsoid).POST(builder.build());
 				} else {
 					// The zuid returned by the PUT, not the one read earlier, keys the contact
 					// URIs.
 					String zuid = AccountsInternal.getServiceOrgKYCURI(orgType, zsoid, kyc.getZuid()).PUT(builder.build()).getResourceInstance();
 					for(ServiceOrgKYCContact cBuilder : cBuilders) {
 						AccountsInternal.getServiceOrgKYCContactURI(orgType, zsoid, zuid, cBuilder.getEmailId()).POSTONPUT(cBuilder);
 					}
 				}
 				// The service-org address is written only when "ca" was supplied. A missing "ca"
 				// leaves the stored address untouched.
 				if(addr != null) {
 					Util.serviceOrgAPI.updateServiceOrgAddress(orgType, zsoid, 8, addr);
 				}
 			} else {
 				// Mirrors the service-org branch against the account store, keyed by the numeric
 				// org id.
 				long zoid = IAMUtil.getLong(zid);
 				AccountKYC.Builder builder =  AccountKYC.newBuilder()
 						.setZuid(user.getZuid())
 						.setOrganisationName((String)resourceObject.get("on"))
 						.setIndustry((String)resourceObject.get("it"))
 						.setEmployeeCount(resourceObject.getInt("ec"))
 						.setOrgContactEmailid((String)resourceObject.get("em"))
 						.setFirstName((String)resourceObject.get("fn"))
 						.setLastName((String)resourceObject.get("ln"))
 						.setMobileNumber((String)resourceObject.get("mn"))
 						.setDesignation((String)resourceObject.get("dn"));
 				JSONArray contacts = (JSONArray)resourceObject.get("kyc_contacts");
 				List<AccountKYCContact> cBuilders = new ArrayList<>();
 				// Fetched without the contact sub-resource. Only its existence and zuid are used
 				// here.
 				AccountKYC kyc = Accounts.getAccountKYCURI(zoid).GET();
				for(int i = 0; i < contacts.length() ; i++) {
					JSONObject contact = (JSONObject) contacts.get(i);
					boolean dpo = contact.optBoolean("dpo", false);
					boolean pr = contact.optBoolean("pr", false);
					boolean adr = contact.optBoolean("adr", false);
					boolean bn = contact.optBoolean("bn", false);
					boolean spn = contact.optBoolean("spn", false);
					if(!dpo && !pr && !adr && !bn && !spn) {
						throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_KYC_ROLES.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_KYC_ROLES.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.INVALID.ORG"));	
					}
					if(contact.getBoolean("add")) {
						AccountKYCContact cBuilder = AccountKYCContact.newBuilder()
							.setEmailId(contact.getString("cem"))
							.setFirstName(contact.optString("cfn"))
							.setLastName(contact.optString("cln"))
							.setDataProtectionOfficer(dpo)
							.setPrivacyRepresentative(pr)
							.setAccountDisputeResolution(adr)
							.setBreachNotification(bn)
							.setSubprocessorNotification(spn)
							.build();
						cBuilders.add(cBuilder);
					} else if(kyc != null) {
						// Without an existing KYC there is no contact to remove
						Accounts.getAccountKYCContactURI(zoid, kyc.getZuid(), contact.getString("cem")).DELETE();
					}
				}
 				// Same choice as the service-org branch: POST with embedded contacts for a new
 				// record, or PUT and then upsert each contact by email.
 				if(kyc == null) {
 					builder.addAllAccountKYCContact(cBuilders);
 					Accounts.getAccountKYCURI(zoid).POST(builder.build());
 				} else {
 					String zuid = Accounts.getAccountKYCURI(zoid, kyc.getZuid()).PUT(builder.build()).getResourceInstance();
 					for(AccountKYCContact cBuilder : cBuilders) {
 						Accounts.getAccountKYCContactURI(zoid, zuid, cBuilder.getEmailId()).POSTONPUT(cBuilder);
 					}
 				}
 				// The location is keyed by street address. An earlier type-8 location under a
 				// different street is removed before the new one is written.
 				if(addr != null ) {
 					// For example, a stored type-8 location named "1 Main St" and a new street of
 					// "2 High Rd" cause the old location to be deleted and "2 High Rd" to be
 					// upserted. If the street is unchanged, the location is simply overwritten.
 					Location oldAddress = Accounts.getLocationURI(zid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.LOCATION.ADDRESS_TYPE, 8)).build().GET();
 					if(oldAddress != null && !oldAddress.getLocationName().equals(addr.getStreetAddr())) {
 						Accounts.getLocationURI(zid, oldAddress.getLocationName()).DELETE();
 					}
 					Accounts.getLocationURI(zid, addr.getStreetAddr()).POSTONPUT(Location.newBuilder()
 							.setLocationName(addr.getStreetAddr())
 							.setStreetAddress(addr.getStreetAddr())
 							.setCity(addr.getCity())
 							.setState(addr.getState())
 							.setCountry(addr.getCountry())
 							.setPostalCode(addr.getPostalCode())
 							.setAddressType(8)
 							.build());
 				}
 			}
 			// Both branches report the same KYC_ADDED code and localized success message on the
 			// request's representation.
 			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.KYC_ADDED.getCode()).setMessage(IAMStatusCode.StatusCode.KYC_ADDED.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.KYC.SUCCESS.MESSAGE"));
 			return new WriteResourceObject(restURI);
		}catch(ResourceException e) {
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL.UNABLE.TO.PROCESS.REQUEST"));
		}
	}
	
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
 		
 		try	{
 			String zid = (String) uri.getParentIdentifier();
 			JSONObject orgDetails = DPAUtil.getUserOrgDetails(user, zid);
 			if(orgDetails == null) {
 				LOGGER.log(Level.SEVERE, "user is unauthorized to submit kyc for the org:{0}", zid);
 				throw new ICRESTException(ICRESTErrorCode.UNAUTHORIZED).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.INVALID.ORG"));
 			}
 			// rZid is the reference org whose KYC, contacts and type-8 address are copied.
 			String rZid = (String)resourceObject.get("soid");
 			
 			JSONObject refOrgDetails = DPAUtil.getUserOrgDetails(user, rZid);
 			if(refOrgDetails == null) {
 				LOGGER.log(Level.SEVERE, "user is unauthorized to submit kyc for the org:{0}", rZid);
 				throw new ICRESTException(ICRESTErrorCode.UNAUTHORIZED).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.INVALID.ORG"));
 			}
 			// The reference org's own "org_type" decides which store its KYC is read from. The
 			// target's type is passed separately, as -1 when the target has no "org_type".
 			if(refOrgDetails.has("org_type")) {
 				int type = refOrgDetails.getInt("org_type");
 				// Contacts are included through the sub-resource so they are copied along with the
 				// record.
 				ServiceOrgKYC mServiceOrgDetails = (ServiceOrgKYC) AccountsInternal.getServiceOrgKYCURI(type, rZid).addSubResource(AccountsInternal.RESOURCE.SERVICEORGKYCCONTACT.table()).GET();
 				if(mServiceOrgDetails == null) {
 					LOGGER.log(Level.SEVERE, "Reference KYC doesn't exist for the org:{0}", rZid);
 					throw new ICRESTException(ICRESTErrorCode.UNAUTHORIZED).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.INVALID.ORG"));
 				}
 				// The address GET result is passed on as is. A missing address arrives at
 				// postKYCDetails as null.
 				ServiceOrgAddress address = AccountsInternal.getServiceOrgAddressURI(type, rZid,8).GET();
 		 		// Only the service-org builder and address are passed; the account-side arguments
 		 		// are null. The call receives the target's type and id, so the write goes to the
 		 		// parent org.
 		 		DPAUtil.postKYCDetails(user, orgDetails.optInt("org_type", -1), zid, mServiceOrgDetails.toBuilder(), null, address, null);
 			}
 			else {
 				// A reference org without "org_type" is read from the account store, again with
 				// its contacts.
 				AccountKYC mOrgDetails = (AccountKYC) Accounts.getAccountKYCURI(rZid).addSubResource(Accounts.RESOURCE.ACCOUNTKYCCONTACT.table()).GET();
 				if(mOrgDetails == null) {
 					LOGGER.log(Level.SEVERE, "Reference KYC doesn't exist for the org:{0}", rZid);
 					throw new ICRESTException(ICRESTErrorCode.UNAUTHORIZED).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.INVALID.ORG"));
 				}
 				Location address = Accounts.getLocationURI(rZid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.LOCATION.ADDRESS_TYPE, 8)).build()
 		 				.GET();
 		 		// Only the account builder and location are passed; the service-org arguments are
 		 		// null, the reverse of the call above.
 		 		DPAUtil.postKYCDetails(user, orgDetails.optInt("org_type", -1), zid, null, mOrgDetails.toBuilder(), null, address);
 		 		}
 			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.KYC_ADDED.getCode()).setMessage(IAMStatusCode.StatusCode.KYC_ADDED.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.KYC.SUCCESS.MESSAGE"));
 			return new WriteResourceObject(uri);
 		}catch(Exception e) {
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL.UNABLE.TO.PROCESS.REQUEST"));
		}
	}
}
