package com.zoho.accounts.webclient.handlers.account;

import com.adventnet.iam.Address;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto.ServiceOrgType;
import com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress;
import com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC;
import com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact;
import com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.AccountConfiguration;
import com.zoho.accounts.AccountsProto.Account.AccountKYC;
import com.zoho.accounts.AccountsProto.Account.AccountKYC.AccountKYCContact;
import com.zoho.accounts.AccountsProto.Account.Location;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Data processing agreements (DPA) and KYC of the orgs a user acts for. An org is either the user's
 * account org (its zaid; the JSON details carry no "org_type") or a service org (its zsoid; the
 * details carry "org_type"). The signed form of each DPA type is kept with the org: in the account's
 * AccountConfiguration or in the service org's ServiceOrgProperties, under "dpa_" + the type's name.
 * Forms go to the forms service whose URLs are read from AccountsConfiguration.
 */
public class DPAUtil {

	private static final Logger LOGGER = Logger.getLogger(DPAUtil.class.getName());

	/** Address type under which an org's KYC address is stored (read the same way by KYCResource). */
	private static final int KYC_ADDRESS_TYPE = 8;

	public enum DPAType {
		/**
		 * These integers are the numbers callers pass, and getDPAType maps them back, so they must
		 * stay distinct.
		 */
		GDPR(1), CCPA(2);

		private final int type;

		DPAType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		public String getFormURL() {
			// The key comes from the lower-case name, for example dpa.form.url.gdpr. It is empty
			// when not configured.
			return AccountsConfiguration.getConfiguration("dpa.form.url." + name().toLowerCase(), "");
		}

		public static DPAType getDPAType(int type) {
			for (DPAType dpaType : values()) {
				if (dpaType.type == type) {
					return dpaType;
				}
			}
			// An unknown number throws instead of falling back to some type.
			throw new IllegalArgumentException("Unknown DPA type " + type);
		}
	}

	private static String dpaKey(DPAType dpaType) {
		// For example, GDPR is kept under "dpa_gdpr". Renaming a constant hides the forms already
		// signed under the old name.
		return "dpa_" + dpaType.name().toLowerCase();
	}

	/** Details of an org the user belongs to, or null when the user does not belong to it. */
	public static JSONObject getUserOrgDetails(User user, String zid) throws ResourceException {
		// Membership alone is enough here; no admin role is needed.
		return findOrg(user, zid, false);
	}

	/** Details of an org the user administers (and so may sign a DPA or KYC for), else null. */
	public static JSONObject getAllowedOrgDetails(User user, String zid, DPAType dpaType) throws ResourceException {
		JSONObject org = findOrg(user, zid, true);
		if (org != null) {
			// signed tells whether this org already holds a form of the type.
			org.put("signed", getDPAFormData(zid, dpaType) != null);
		}
		return org;
	}

	/** The orgs the user administers, keyed by their zid. */
	public static Map<String, JSONObject> getAllowedOrgsList(User user) throws ResourceException {
		Map<String, JSONObject> orgs = new LinkedHashMap<>();
		// The account org is listed only for its admins and super admins. A user without a zaid
		// has no account org.
		if (Util.isValid(user.getZaid()) && (user.isOrgAdmin() || user.isOrgSuperAdmin())) {
			orgs.put(user.getZaid(), accountOrg(user.getZaid()));
		}
		for (int orgType : getServiceOrgTypes()) {
			// Only the service orgs in which the user has the ADMIN role are listed.
			List<ServiceOrg> serviceOrgs = Util.serviceOrgAPI.getServiceOrgs(orgType, user.getZUID(), ServiceOrgMember.UserRole.ADMIN);
			if (serviceOrgs != null) {
				for (ServiceOrg serviceOrg : serviceOrgs) {
					// A zid seen twice keeps its first position but takes the later details.
					orgs.put(serviceOrg.getZsoid(), serviceOrgDetails(orgType, serviceOrg));
				}
			}
		}
		return orgs;
	}

	/** For each org the user administers, whether the DPA of the given type is signed, and when. */
	public static JSONObject getOrgStatus(User user, DPAType dpaType) throws ResourceException {
		JSONObject status = new JSONObject();
		for (Map.Entry<String, JSONObject> org : getAllowedOrgsList(user).entrySet()) {
			JSONObject data = getDPAFormData(org.getKey(), dpaType);
			// A copy, so the status fields do not end up in the org details map.
			JSONObject orgStatus = new JSONObject(org.getValue().toMap());
			orgStatus.put("signed", data != null);
			if (data != null) {
				// A missing signedTime gives 0, and a missing signedBy gives an empty string.
				orgStatus.put("signed_time", data.optLong("signedTime"));
				orgStatus.put("signed_by", data.optString("signedBy"));
			}
			status.put(org.getKey(), orgStatus);
		}
		return status;
	}

	/** The org with the DPA status of every type, or null when the user does not belong to it (or it cannot be read). */
	public static JSONObject getServiceDetails(long zid, User user) {
		try {
			JSONObject org = getUserOrgDetails(user, String.valueOf(zid));
			if (org == null) {
				return null;
			}
			for (DPAType dpaType : DPAType.values()) {
				// One key per type, such as gdpr_signed and ccpa_signed.
				org.put(dpaType.name().toLowerCase() + "_signed", getDPAFormData(String.valueOf(zid), dpaType) != null);
			}
			return org;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to read the DPA details of org " + zid, e);
			return null;
		}
	}

	/** The signed form data of the org for the DPA type, or null when none was signed. */
	public static JSONObject getDPAFormData(String zid, DPAType dpaType) throws ResourceException {
		String value = null;
		// A zid that is not found under any service org type is taken as an account zaid.
		Integer orgType = getServiceOrgType(zid);
		if (orgType != null) {
			ServiceOrgProperties prop = AccountsInternal.getServiceOrgPropertiesURI(orgType, zid, dpaKey(dpaType)).GET();
			value = prop == null ? null : prop.getPropValue();
		} else {
			AccountConfiguration conf = Accounts.getAccountConfigurationURI(zid, dpaKey(dpaType)).GET();
			value = conf == null ? null : conf.getConfigValue();
		}
		// The stored value is the posted form's JSON plus signedTime and signedBy. A value that
		// Util.isValid rejects counts as unsigned.
		return Util.isValid(value) ? new JSONObject(value) : null;
	}

	/** The KYC address (address type 8) of an account org (orgType -1) or a service org. */
	public static Address getKYCAddress(int orgType, String zid) throws ResourceException {
		// -1 marks an account org; any other value is a service org type.
		if (orgType != -1) {
			ServiceOrgAddress a = AccountsInternal.getServiceOrgAddressURI(orgType, zid, KYC_ADDRESS_TYPE).GET();
			// Only street, city, state, postal code and country are carried over; the remaining
			// Address fields stay null.
			return a == null ? null : new Address(a.getStreetAddress(), a.getCity(), a.getState(), a.getPostalCode(), a.getCountry(), null, null, null, null, null);
		}
		// The KYC address is the account location whose address type is 8.
		Location l = Accounts.getLocationURI(zid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.LOCATION.ADDRESS_TYPE, KYC_ADDRESS_TYPE)).build().GET();
		return l == null ? null : new Address(l.getStreetAddress(), l.getCity(), l.getState(), l.getPostalCode(), l.getCountry(), null, null, null, null, null);
	}

	/** One-line company address from the form's "ca" object (str, city, state, zcode, country). */
	public static String getAddress(JSONObject addr) {
		StringBuilder sb = new StringBuilder();
		// Parts come in this order, and blank parts are left out together with their separators.
		// For example, str "1 Main St", an empty city and country "IN" give "1 Main St, IN".
		for (String key : new String[] { "str", "city", "state", "zcode", "country" }) {
			String part = addr.optString(key, "").trim();
			if (!part.isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append(part);
			}
		}
		return sb.toString();
	}

	/**
	 * Posts the signed DPA form of the org signedZid to the forms service and returns its reply (null
	 * when it could not be reached). A reply without "error"/"errors" counts as accepted: the form
	 * data is then kept with the org, so that getDPAFormData finds it and other orgs can reuse it.
	 */
	public static String postDPAForm(DPAType dpaType, String fullName, String email, String companyName, String country, String registrationNumber,
			String companyAddress, String signedZid, String parentZid, String parentOrgName, String companyData) throws Exception {
		// org.json's put drops a key whose value is null, so null arguments are missing from both
		// the post and the stored form.
		JSONObject form = new JSONObject().put("fullName", fullName).put("email", email).put("companyName", companyName).put("country", country)
				.put("registrationNumber", registrationNumber).put("companyAddress", companyAddress).put("zid", signedZid)
				.put("parentZid", parentZid).put("parentOrgName", parentOrgName).put("companyData", companyData).put("dpaType", dpaType.name());
		String result = CSUtil.connectAndPost(dpaType.getFormURL(), toPostData(form));
		// With no reply, the result is returned unchanged and nothing is stored.
		if (!Util.isValid(result)) {
			return result;
		}
		JSONObject reply;
		try {
			reply = new JSONObject(result);
		} catch (Exception e) {
			// A reply that is not JSON is returned as is, and nothing is stored.
			return result;
		}
		// The form is stored only when the reply is JSON without error and without errors.
		if (!reply.has("error") && !reply.has("errors")) {
			User user = IAMUtil.getCurrentUser();
			// Stored with the sign time and signer. signedBy is empty when there is no current
			// user.
			form.put("signedTime", System.currentTimeMillis()).put("signedBy", user == null ? "" : user.getZuid());
			// Stored where getDPAFormData looks: in service org properties for a service org,
			// otherwise in account configuration.
			Integer orgType = getServiceOrgType(signedZid);
			if (orgType != null) {
				AccountsInternal.getServiceOrgPropertiesURI(orgType, signedZid, dpaKey(dpaType)).POSTONPUT(
						ServiceOrgProperties.newBuilder().setPropName(dpaKey(dpaType)).setPropValue(form.toString()).build());
			} else {
				Accounts.getAccountConfigurationURI(signedZid, dpaKey(dpaType)).POSTONPUT(
						AccountConfiguration.newBuilder().setConfigName(dpaKey(dpaType)).setConfigValue(form.toString()).build());
			}
		}
		return result;
	}

	/** Sends the org's KYC (contact person and address) to the KYC form of the forms service. */
	public static void postKYC(int orgType, String zid, String zuid, String companyName, String email, String fullName, String mobile, Address address) throws Exception {
		JSONObject form = new JSONObject().put("orgType", orgType).put("zid", zid).put("zuid", zuid).put("companyName", companyName)
				.put("email", email).put("fullName", fullName).put("mobile", mobile);
		// Without an address, the address fields are left out of the post.
		if (address != null) {
			form.put("street", address.getStreetAddr()).put("city", address.getCity()).put("state", address.getState())
					.put("postalCode", address.getPostalCode()).put("country", address.getCountry());
		}
		String result = CSUtil.connectAndPost(AccountsConfiguration.getConfiguration("kyc.form.url", ""), toPostData(form));
		// No reply, or an error reply, throws. A reply that is not JSON counts as accepted.
		if (!Util.isValid(result) || isErrorReply(result)) {
			throw new Exception("KYC form not accepted for org " + zid);
		}
	}

	private static boolean isErrorReply(String result) {
		try {
			JSONObject reply = new JSONObject(result);
			return reply.has("error") || reply.has("errors");
		} catch (Exception e) {
			// An unparsable reply does not count as an error here.
			return false;
		}
	}

	/**
	 * Copies a reference org's KYC (given either as service-org or as account records) onto the org
	 * zid of type orgType (-1: account org), under the current user, then sends it with postKYC.
	 */
	public static void postKYCDetails(User user, int orgType, String zid, ServiceOrgKYC.Builder serviceOrgKYC, AccountKYC.Builder accountKYC,
			ServiceOrgAddress serviceOrgAddress, Location location) throws Exception {
		// Read the reference KYC from whichever store it came from; the two messages hold the same
		// fields under different numbers, so they are copied field by field.
		String firstName, lastName, orgName, industry, contactEmail, mobile, designation;
		int employeeCount;
		List<AccountKYCContact> contacts = new ArrayList<>();
		// serviceOrgKYC wins when both are given, so one of serviceOrgKYC and accountKYC must be
		// non-null.
		if (serviceOrgKYC != null) {
			firstName = serviceOrgKYC.getFirstName(); lastName = serviceOrgKYC.getLastName(); orgName = serviceOrgKYC.getOrganisationName();
			industry = serviceOrgKYC.getIndustry(); contactEmail = serviceOrgKYC.getOrgContactEmailid(); mobile = serviceOrgKYC.getMobileNumber();
			designation = serviceOrgKYC.getDesignation(); employeeCount = serviceOrgKYC.getEmployeeCount();
			for (ServiceOrgKYCContact c : serviceOrgKYC.getServiceOrgKYCContactList()) {
				contacts.add(AccountKYCContact.newBuilder().setEmailId(c.getEmailId()).setFirstName(c.getFirstName()).setLastName(c.getLastName())
						.setDataProtectionOfficer(c.getDataProtectionOfficer()).setPrivacyRepresentative(c.getPrivacyRepresentative())
						.setAccountDisputeResolution(c.getAccountDisputeResolution()).setBreachNotification(c.getBreachNotification())
						.setSubprocessorNotification(c.getSubprocessorNotification()).build());
			}
		} else {
			firstName = accountKYC.getFirstName(); lastName = accountKYC.getLastName(); orgName = accountKYC.getOrganisationName();
			industry = accountKYC.getIndustry(); contactEmail = accountKYC.getOrgContactEmailid(); mobile = accountKYC.getMobileNumber();
			designation = accountKYC.getDesignation(); employeeCount = accountKYC.getEmployeeCount();
			contacts.addAll(accountKYC.getAccountKYCContactList());
		}
		Address address = null;
		// The service org address wins over the location. With neither, no address is copied or
		// sent.
		if (serviceOrgAddress != null) {
			address = new Address(serviceOrgAddress.getStreetAddress(), serviceOrgAddress.getCity(), serviceOrgAddress.getState(), serviceOrgAddress.getPostalCode(), serviceOrgAddress.getCountry(), null, null, null, null, null);
		} else if (location != null) {
			address = new Address(location.getStreetAddress(), location.getCity(), location.getState(), location.getPostalCode(), location.getCountry(), null, null, null, null, null);
		}
		// The copy replaces the target org's KYC and is held by the current user.
		if (orgType != -1 && AccountsInternal.getServiceOrgURI(orgType, zid).GET() != null) {
			ServiceOrgKYC.Builder target = ServiceOrgKYC.newBuilder().setZuid(user.getZuid()).setFirstName(firstName).setLastName(lastName)
					.setOrganisationName(orgName).setIndustry(industry).setOrgContactEmailid(contactEmail).setMobileNumber(mobile)
					.setDesignation(designation).setEmployeeCount(employeeCount);
			for (AccountKYCContact c : contacts) {
				target.addServiceOrgKYCContact(ServiceOrgKYCContact.newBuilder().setEmailId(c.getEmailId()).setFirstName(c.getFirstName()).setLastName(c.getLastName())
						.setDataProtectionOfficer(c.getDataProtectionOfficer()).setPrivacyRepresentative(c.getPrivacyRepresentative())
						.setAccountDisputeResolution(c.getAccountDisputeResolution()).setBreachNotification(c.getBreachNotification())
						.setSubprocessorNotification(c.getSubprocessorNotification()));
			}
			// The old KYC is addressed by its holder's zuid, while the copy is posted under the
			// current user's zuid. So the old one is deleted first.
			ServiceOrgKYC existing = AccountsInternal.getServiceOrgKYCURI(orgType, zid).GET();
			if (existing != null) {
				AccountsInternal.getServiceOrgKYCURI(orgType, zid, existing.getZuid()).DELETE();
			}
			AccountsInternal.getServiceOrgKYCURI(orgType, zid).POST(target.build());
			if (address != null) {
				// Stored as address type 8, which is where getKYCAddress reads it.
				Util.serviceOrgAPI.updateServiceOrgAddress(orgType, IAMUtil.getLong(zid), KYC_ADDRESS_TYPE, address);
			}
		} else {
			AccountKYC.Builder target = AccountKYC.newBuilder().setZuid(user.getZuid()).setFirstName(firstName).setLastName(lastName)
					.setOrganisationName(orgName).setIndustry(industry).setOrgContactEmailid(contactEmail).setMobileNumber(mobile)
					.setDesignation(designation).setEmployeeCount(employeeCount).addAllAccountKYCContact(contacts);
			AccountKYC existing = Accounts.getAccountKYCURI(zid).GET();
			if (existing != null) {
				Accounts.getAccountKYCURI(zid, existing.getZuid()).DELETE();
			}
			Accounts.getAccountKYCURI(zid).POST(target.build());
			if (address != null) {
				Location old = Accounts.getLocationURI(zid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.LOCATION.ADDRESS_TYPE, KYC_ADDRESS_TYPE)).build().GET();
				// Locations are named after their street address. An old KYC location under a
				// different street is deleted so it does not remain beside the new one.
				if (old != null && !old.getLocationName().equals(address.getStreetAddr())) {
					Accounts.getLocationURI(zid, old.getLocationName()).DELETE();
				}
				// Named after the street address, so repeating the same street writes to the same
				// location.
				Accounts.getLocationURI(zid, address.getStreetAddr()).POSTONPUT(Location.newBuilder().setLocationName(address.getStreetAddr())
						.setStreetAddress(address.getStreetAddr()).setCity(address.getCity()).setState(address.getState())
						.setCountry(address.getCountry()).setPostalCode(address.getPostalCode()).setAddressType(KYC_ADDRESS_TYPE).build());
			}
		}
		// Sent after the records are stored, so a refused post leaves the copy in place. The trim
		// means an empty last name gives just the first name.
		postKYC(orgType, zid, user.getZuid(), orgName, contactEmail, (firstName + " " + lastName).trim(), mobile, address);
	}

	private static String toPostData(JSONObject form) {
		StringBuilder sb = new StringBuilder();
		for (String key : form.keySet()) {
			// Values are URL-encoded as UTF-8. Keys are fixed names and are sent as they are.
			sb.append(sb.length() > 0 ? "&" : "").append(key).append('=')
					.append(URLEncoder.encode(String.valueOf(form.get(key)), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	private static JSONObject findOrg(User user, String zid, boolean adminOnly) throws ResourceException {
		// A zid that Util.isValid rejects matches no org.
		if (!Util.isValid(zid)) {
			return null;
		}
		// The account org is checked before service orgs. A non-admin member sees it only when
		// adminOnly is false.
		if (zid.equals(user.getZaid())) {
			return !adminOnly || user.isOrgAdmin() || user.isOrgSuperAdmin() ? accountOrg(zid) : null;
		}
		for (int orgType : getServiceOrgTypes()) {
			// adminOnly narrows the list to orgs in which the user has the ADMIN role.
			List<ServiceOrg> serviceOrgs = adminOnly ? Util.serviceOrgAPI.getServiceOrgs(orgType, user.getZUID(), ServiceOrgMember.UserRole.ADMIN)
					: Util.serviceOrgAPI.getServiceOrgs(orgType, user.getZUID());
			if (serviceOrgs != null) {
				for (ServiceOrg serviceOrg : serviceOrgs) {
					if (zid.equals(serviceOrg.getZsoid())) {
						return serviceOrgDetails(orgType, serviceOrg);
					}
				}
			}
		}
		return null;
	}

	private static JSONObject accountOrg(String zaid) throws ResourceException {
		Account account = Accounts.getAccountURI(zaid).GET();
		// A missing account still gives details, with an empty org name.
		return new JSONObject().put("zid", zaid).put("org_name", account == null ? "" : account.getAccountName());
	}

	private static JSONObject serviceOrgDetails(int orgType, ServiceOrg serviceOrg) {
		// org_type marks a service org; account org details never carry it.
		return new JSONObject().put("zid", serviceOrg.getZsoid()).put("org_name", serviceOrg.getOrgName()).put("org_type", orgType);
	}

	private static int[] getServiceOrgTypes() throws ResourceException {
		com.google.protobuf.Message[] types = AccountsInternal.getServiceOrgTypeURI().GETS();
		// When there are no types, the array is empty.
		int[] orgTypes = new int[types == null ? 0 : types.length];
		for (int i = 0; i < orgTypes.length; i++) {
			orgTypes[i] = ((ServiceOrgType) types[i]).getOrgType();
		}
		return orgTypes;
	}

	/** The org type of the service org zid, or null when zid is not a service org. */
	private static Integer getServiceOrgType(String zid) throws ResourceException {
		// Makes one lookup per org type on every call, and the first type that holds the zid wins.
		for (int orgType : getServiceOrgTypes()) {
			try {
				if (AccountsInternal.getServiceOrgURI(orgType, zid).GET() != null) {
					return orgType;
				}
			} catch (ResourceException e) {
				LOGGER.log(Level.FINE, "No service org {0} of type {1}", new Object[] { zid, orgType });
			}
		}
		return null;
	}
}
