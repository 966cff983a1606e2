/*
 * Carries an IAM error code and a description up through ResourceException, and lists the known
 * codes with their descriptions and, for a few, an HTTP status. Constructors take either a code
 * name or an IAMErrorCode constant. Names are resolved through IAMErrorCode.getErrorCode, which
 * returns null for an unknown name instead of throwing. Each constructor records the code string
 * and a description, and falls back to the constant's own description when no text is given.
 * getMessage joins these as IAMError:code:text, and getErrorCodeObj substitutes Z101 whenever the
 * stored code object fails IAMUtil.isValid.
 */
package com.adventnet.iam;

import com.zoho.resource.ErrorCode;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/**
 * Keeps its own copies of the code string and description beside the code object held by
 * ResourceException, so getErrorCode and getErrorDescription work even when a name matched no
 * constant.
 */
public class IAMException extends ResourceException {
	private static final long serialVersionUID = -8083478754820810067L;

	/**
	 * Used only by IAMErrorCode.getErrorCode, to log a failed name lookup at FINE level.
	 */
	private static final Logger LOGGER = Logger.getLogger(IAMException.class.getName());

	/**
	 * Raw code string as given or as the constant's name; when built from a String it may match no
	 * IAMErrorCode constant.
	 */
	private String errorCode;
	/**
	 * Text used by getMessage when the superclass has no error message of its own.
	 */
	private String errorDesc;

	/**
	 * Unknown names are not rejected: the lookup yields null, that null is passed to the
	 * superclass, and the raw string is still stored as the code.
	 */
	public IAMException(final String errorcode) {
		super(IAMErrorCode.getErrorCode(errorcode));
		errorCode = errorcode;
		// Reads super.getErrorCodeObj() rather than the overridden method, so an unknown name
		// gives null here instead of the Z101 fallback; for "X999" the description becomes the
		// fixed text with "X999" appended directly.
		errorDesc = null != super.getErrorCodeObj() ? super.getErrorCodeObj().getDescription() : "No description Available for the specific errorCode" + errorcode;
	}

	/**
	 * The given description is stored verbatim, so unlike the (IAMErrorCode, String) constructor
	 * its colons are not replaced.
	 */
	public IAMException(final String errorcode, final String errdesc) {
		super(IAMErrorCode.getErrorCode(errorcode), errdesc);
		errorCode = errorcode;
		errorDesc = errdesc;
	}

	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		// Colons in the superclass message become hyphens, so the two separators are the only
		// colons in the result; for U101 with no superclass message this gives "IAMError:U101:No
		// such User".
		return new StringBuilder().append("IAMError:").append(errorCode).append(":").append(hasErrorMessage() ? getErrorMessage().replaceAll(":", "-") : errorDesc).toString();
	}

	/**
	 * Returns the stored description, not the string built by getMessage.
	 */
	public String getErrorDescription() {
		return errorDesc;
	}

	/**
	 * errorcode must not be null, since its getErrorCode and getDescription are called straight
	 * away.
	 */
	public IAMException(final IAMErrorCode errorcode) {
		super(errorcode);
		errorCode = errorcode.getErrorCode();
		errorDesc = errorcode.getDescription();
	}

	public IAMException(final IAMErrorCode errorcode, final String errmessage) {
		super(errorcode, errmessage);
		errorCode = errorcode.getErrorCode();
		// A supplied message has its colons replaced, so "bad:value" is stored as "bad-value"; a
		// null message falls back to the constant's description.
		errorDesc = null != errmessage ? errmessage.replaceAll(":", "-") : errorcode.getDescription();
	}

	/**
	 * desc is stored unchanged when non-null; only a null desc falls back to the code's
	 * description.
	 */
	public IAMException(final String source, final IAMErrorCode code, final String desc) {
		super(source, code, desc);
		errorCode = code.getErrorCode();
		errorDesc = null != desc ? desc : code.getDescription();
	}

	public IAMException(final IAMErrorCode errorcode, final Throwable throwable) {
		super(errorcode, throwable);
		errorCode = errorcode.getErrorCode();
		// The description comes from the message the superclass holds after receiving the
		// throwable, with colons turned into hyphens as getMessage does.
		errorDesc = getErrorMessage().replaceAll(":", "-");
	}

	/**
	 * Narrows the return type to IAMException so a caller can set the localized message and throw
	 * in one expression.
	 */
	@Override
	public IAMException setLocalizedMessage(String message) {
		super.setLocalizedMessage(message);
		return this;
	}

	@Override
	public IAMErrorCode getErrorCodeObj() {
		// Casts the superclass code object to IAMErrorCode when IAMUtil.isValid accepts it, and
		// otherwise reports Z101 "General Exception", so callers of this override get a constant
		// rather than null for an unresolved name.
		return IAMUtil.isValid(super.getErrorCodeObj()) ? (IAMErrorCode) super.getErrorCodeObj() : IAMErrorCode.Z101;
	}

	/**
	 * Each constant's name is its public code string and is what getErrorCode(String) matches
	 * against. Several constants share a description (U114 and OP107, O114 and O126), so only the
	 * name identifies a code.
	 */
	public enum IAMErrorCode implements ErrorCode {
		S101("No such Service"),
		U101("No such User"),
		U102("No such Email ID"),
		U103("Invalid user name"),
		U104("Invalid Email ID"),
		U105("User name already taken"),
		U106("Email address already registered"),
		U107("Invalid user object specifed"),
		U108("Invalid ticket"),
		U109("Invalid User IDs list"),
		U110("Invalid Password"),
		U111("Remote Account Creation failed"),
		U112("@zoho.com mail id cannot be added"),
		U131("+ character cannot be in email id"),
		U113("Either username or email address is mandatory for registration"),
		U114("Primary email address change is not allowed."),
		U115("Secondary email address addition is not allowed."),
		U116("Invalid mobile number"),
		U117("Invalid mobile verification code."),
		U118("Mobile number already exist"),
		U119("fullName change is not allowed."),
		U120("User is not active."),
		U121("Account registration is not confirmed."),
		U122("Invalid input threshold"),
		U123("Updating User does not belong to the same organization"),
		U124("User has paid subscription"),
		U125("Operation not supported for the identity provider"),
		U126("Domain not confirmed for assign Org."),
		U127("closed user"),
		U128("Invalid IAM Format Mobile/mobile number"),
		U129("limit exceeded for mobile number"),
		U130("Signup with this domain is restricted by domain admin"),
		U132("Mobile number linked to too many accounts"),
		U133("Primary Email should not contain Org domain"),
		U134("Account registration is confirmed."),
		U135("verification code Expired"),
		U136("invalid session"),
		U137("Invalid request"),
		U138("Mobile screen name already exist"),
		U139("Error during setting user expiry"),
		U140("Cannot delete primary Email"),
		U141("Third Party Signin Not Allowed"),
		U142("Blocked email Domain"),
		U143("Operation Not allowed for current user role"),
		U144("OpenId Email Conflict"),
		U145("closed/spam user"),
		U146("timezone change is not allowed."),
		U147("invalid verification code"),
		U148("User Maximum Email Transactions Limit Reached"),
		U149("Manager ZUID not present in the Org"),
		U150("No Such Designation Present in Org"),
		U151("Blocking calls due as password failure limit exceeded"),
		U152("User is not active in the service"),
		O101("No such organization"),
		O102("Invalid organization name"),
		O103("Organization name already exists"),
		O104("Invalid domain name specified"),
		O105("Domain name already exists"),
		O106("No moderators specified"),
		O107("Invalid location name"),
		O108("No such location"),
		O109("Invalid location object"),
		O110("Location already exists"),
		O111("Organization is null"),
		O112("Cannot delete contact person"),
		O113("The user already belongs to an organization"),
		O114("Invited organization is and current organization are same"),
		O115("Exception while adding the default org policies"),
		O116("Cannot add user - Max limit exceeded"),
		O117("Invalid Org screen name"),
		O118("Invalid Org Invitation URL. Please ask your administrator to resend the Invitation."),
		O119("Parent Domain doesnot Exist."),
		O120("Number of  child Orgs More than allowed limit. Decrease limit or redefine search string."),
		O121("Invalid Organization ID given"),
		O122("Invalid certificate"),
		O123("Organization is not active"),
		O124("Organization has paid services"),
		O125("No policies found for the zoid and domain name"),
		O126("Invited organization is and current organization are same"),
		O127("Domain hosted with Zoho"),
		O128("Organization has bundled services"),
		O129("Cannot update max users more than 2000"),
		O130("Invalid policykey for OrgPolicy"),
		O131("Cannot dissociate user, OrgDomain is verified"),
		O132("Cannot dissociate user, User member in non Auto Sync AppAccount"),
		O133("Invalid Value passed to org policy"),
		O134("No such domain"),
		OP101("Number of allowed domains exceeded the limit."),
		OP102("Parent domain doesnot exist."),
		OP103("Cannot add user - Max limit exceeded"),
		OP104("Cannot invite user - Max limit exceeded"),
		OP105("Number of child account exceeded the limit"),
		OP106("fullName change is not allowed."),
		OP107("Primary email address change is not allowed."),
		OP108("Secondary email address addition is not allowed."),
		OP109("Number of allowed alias exceeded the limit."),
		OP110("Cannot invite user - The user already rejected the invitation"),
		OP111("Cannot invite user - The maximum re-invite limit reached for the user"),
		OP112("This domain restricted by Org admin"),
		OP113("Cannot invite user to org - emailId not belongs to Org domains"),
		G101("No such group"),
		G102("Invalid group name"),
		G103("Group name already exists"),
		G104("Invalid group object"),
		G105("Group member already exists"),
		G106("No such member"),
		G107("No members specified"),
		G108("the user is not a moderator / owner of the group"),
		G109("No moderators specified"),
		G110("the user is not the owner of the group"),
		G111("Exception occured while adding the group"),
		G112("Exception occured while deleting the group"),
		G113("Org policy doesn't support creating the group"),
		G114("Group password doesn't set yet"),
		G115("Cannot create the group - Max limit exceeded"),
		G116("Cannot add/invite members to group - Max limit exceeded"),
		G117("Group Type should not be IAM"),
		G118("Unsupported Group Type"),
		G119("Sub group should be of same org as parent grp"),
		G120("Sub Groups not allowed for Personal group"),
		G121("Direct SubGroup limit exceeded"),
		G122("Direct ParentGroup limit exceeded"),
		G123("All SubGroups Limit Exceeded"),
		G124("All ParentGroups Limit Exceeded"),
		G125("Cannot add as a sub group since it is already a parent of the child group"),
		G126("Exception occured while adding the group member"),
		G127("Group moderator is part of more than allowed groups"),
		G128("All the Group members are part of more than allowed groups"),
		G129("Cannot add Group as a Member"),
		G130("In org group, member should be of same org"),
		G131("Group is inactive"),
		G132("Invited user zuid mismatch with accepting user zuid"),
		D101("A member can be a part of only one department"),
		D102("Personal groups not allowed for Department grouptype"),
		D103("Both should be of department group type"),
		D104("Department not found in hierarchy"),
		D105("Number of department levels limit exceeded"),
		D106("Invalid Department ID"),
		D107("Dept ID is of different Org"),
		D108("A sub department can have only one parent"),
		EG101("Group Member Addition Not Allowed for External Groups"),
		EG102("External Group Type Not Allowed to be Changed"),
		C101("Invalid contact name"),
		C102("Contact name already exists"),
		C103("Invalid category name"),
		C104("Category name already exists"),
		C105("Invalid format"),
		C106("No such category"),
		C107("Default category cannot be deleted"),
		C108("No such contact"),
		C109("Contact already exists"),
		E100("Encryption Exception"),
		E101("Decryption Exception"),
		P100("Photo Exception"),
		P101("Image type is not supported"),
		P102("Not able to read the image"),
		P103("Image is null"),
		P104("Photo too large to upload"),
		P105("Unauthorized to change photo"),
		Z101("General Exception"),
		Z102("Duplicate Value"),
		Z103("Invalid paramater passed"),
		Z104("Entity exists in different region/DC"),
		Z105("Invalid certificate"),
		Z106("Invalid Key"),
		Z112("Resource Exists in another Data Center"),
		Z113("User Temporary Authentication failed "),
		Z114("Invalid Request Method For Re-Auth"),
		Z115("Current User not available For Re-Auth"),
		Z116("Domain Restricted in this region by admin"),
		Z117("UnAuthorised request"),
		Z118("UnAuthenticated request"),
		Z119("Authentication Failed"),
		Z120("Invalid Zid returned from Hanndler"),
		Z121("Invalid usage of API"),
		Z221("User device null for the device token"),
		Z222("Signature header null"),
		Z223("Nonce time exceeded Device-Auth"),
		AGENT_CACHE_MISS_404("Go to server for fetching the data"),
		PP100("Password policy exception"),
		PP101("Password length is less than minimum password length"),
		PP102("Password should be alpha numeric"),
		PP103("Password present in the password history"),
		PP104("Password is same as loginname"),
		PP105("Password expired"),
		PP106("Password length is greater than maximum password length"),
		PP107("Special characters in password is less than the required length"),
		PP108("Numeric characters in password is less than the required length"),
		PP109("Password should be in mixed case"),
		PP110("Password should not contain dictionary word"),
		PP111("Password should not contain sequential characters"),
		PP112("Password Confirmation token expired"),
		PP113("Password should not contain continuous characters"),
		PP114("Invalid User for reauthentication. Ie loggedin User and reauthenticted users are different"),
		PP115("Password has previously appeared in a data breach"),
		PP116("Current password age not expired"),
		PP117("Password age need to be lesser than password expiry time"),
		PP118("Password minimum age is greater than allowed value"),
		MFA101("Invalid MFA mode specified"),
		SIGNUP101("Signup not allowed"),
		TS500("Error in Requesting status to TelesignApi"),
		TS501("Error in requesting Phone Identity to TelesignApi"),
		TS502("Error in sending verification call to TelesignApi"),
		HIP01("Image text not entered properly"),
		ACL01("API Access Denied for current user role"),
		ACL02("API Access Denied for the APIKEY"),
		ACL03("API Access Denied for current service"),
		ODM01("Org Domain Yet To be Verified"),
		ZP101("Partner Domain is not active"),
		ZP102("Not a Partner Account"),
		T101("INVALID_TICKET"),
		T102("IP_NOT_ALLOWED"),
		T103("Maximum concurrent user tickets limit exceeded"),
		IP101("Invalid IP Specified"),
		IP102("Invalid start IP range"),
		IP103("IP address already exists"),
		ST101("Stateless signature error"),
		F099("Facebook exception"),
		F100("Twitter Exception"),
		F101("Slack Exception"),
		F102("Facebook session key expired"),
		F302("Facebook Access Denied Error"),
		F400("Facebook oauth verification error"),
		API109("Resource not found"),
		API118("Invalid username or password"),
		API119("Invalid Api Response"),
		AS100("SPAM attack"),
		AS101("Possibility of SPAM attack"),
		AS102("Unknown"),
		AS103("Spam Domain"),
		AS105("Spam User Signup blocked at handler"),
		AS106("Country code blocked. Blocked SMS"),
		AS107("User marked as SPAM. Blocked SMS "),
		AS108("ZUID or Mobile SMS Limit Exceeded. Blocked SMS "),
		AS109("Unverified Country code limit exceeded in Signup. Blocked SMS"),
		AS110("User Attempting SMS transaction from a different location. Blocked SMS"),
		AS111("Marked spam from PhoneId / Score . Blocked SMS"),
		AS112("PhoneId risk score for the user is high. Blocked user from sending SMS/voicecall transaction."),
		AS113("IP check failed for Mobile number"),
		AS114("Call operation not allowed for phoneType"),
		DR101("Write operation not allowed"),
		SU101("Unable to connect to iam server"),
		PH105("Invalid Phone Number"),
		PH106("Phone Number is not verified"),
		PH107("Invalid User"),
		PH108("An account already exists for this mobile number"),
		TFA100("TFA Policy not allowed. Org / User disabled this option."),
		TFA101("App password already exists with this key label"),
		TFA102("Two Factor Authentication is enabled"),
		TFA103("App Password Limit Exceeded"),
		TFA104("TFA not enabled for this account"),
		TFA105("Mobile already exist in new organization"),
		TFA106("Mobile already configured for Two Factor Authentication"),
		API100("Agent Apis are temporarily blocked"),
		API101("Agent Apis are blocked due to allowed threshold limit exceeded"),
		SORG101("Invalid Org Type"),
		SORG102("Given ZSOID is not part of the Org Type"),
		SORG103("Invalid ServiceOrg Member"),
		SORG104("Invalid ServiceOrg Domain"),
		SORG105("Given Domain is not part of the ZSOID"),
		SORG106("User has been part of more than one ServiceOrg"),
		SORG107("Domain is not part of the ServiceOrg"),
		SORG108("No such ServiceOrg"),
		SORG109("Conflicting users for migrating ServiceOrg to Org"),
		SORG110("Invalid ServiceOrg Owner for migrating ServiceOrg to Org"),
		SORG111("ServiceOrg is not active"),
		SORG112("ServiceOrg is not associated with an Org"),
		SORG113("Cannot migrate Personal User to ServiceOrg. Invite the user to Org and proceed"),
		SORG114("Not allowed to add external user into ServiceOrg which is associated with an Org"),
		SORG115("ClosedOrg user is not allowed to collaborate with other Org users"),
		SORG116("ServiceOrg is already associated with an Org"),
		SORG117("Invalid Parent Account"),
		SORG118("Parent AppAccount should be part of same org"),
		SORG119("User must be member of Parent Account"),
		SORG120("ServiceOrg already associated with a Parent Account"),
		SORG121("Not allowed to disassociate Parent Account"),
		SORG122("ServiceOrg not associated with any Parent Account"),
		SORG123("Invalid Parent Account Org type"),
		SORG124("Not Allowed to move to Org"),
		SORG125("Invalid User Type in Parent Account"),
		SORG126("User is not active in Parent Account"),
		SORG127("current service is not allowed to access"),
		SORG128("ServiceorgKYC is not available for the given ORG"),
		SORG129("Invalid User Role"),
		DHE101("Access Denied Email hosted in zoho mail"),
		AAP101("Error while setting appcount"),
		CSR101("Invalid CSRF Token"),
		CACHE_NOT_INITED("CACHE_NOT_INITED"),
		CORG101("Org is already converted to Central Org"),
		CORG102("Only Org SuperAdmin is allowed to convert an Org to Central Org"),
		CORG103("Org has more users to identify conflicts on user's thread"),
		CORG104("User doesn't have permission to associate an AppAccount to Central Org"),
		AA100("Invalid AppName"),
		AA101("User should be in same account"),
		AA102("No Of appAccount exceeded for the Account"),
		AA103("AppAccount Does not Exist"),
		AA104("AppAccount cannot be Updated/Deleted via User"),
		AA105("Invalid Role name/ZARID"),
		AA106("User must be member of Parent AppAccount"),
		AA107("AppAccount already associated with a Parent AppAccount"),
		AA108("Parent AppAccount should be part of same org"),
		AA109("Not allowed to disassociate Parent App Account"),
		AA110("AppAccount not associated with any Parent AppAccount"),
		AA111("Inactive AppAccount"),
		AA112("AppAccount Policy Max limit reached"),
		AA113("AppAccount sync already exist"),
		AA114("AppAccount sync not found"),
		AA115("Invalid Org type passed"),
		AA116("Invalid value passed for AppAccount count"),
		AA117("Invalid Service Type"),
		AA118("Zid should not be GroupId"),
		AA119("Service Not allowed to create appaccount"),
		AA120("User is not part of/active in app account"),
		AA121("Operation not supported"),
		AA122("Invalid Org ID"),
		AA123("AccountMember does not exist"),
		AA124("AppAccount does not have email configured"),
		/**
		 * The A1xx constants are the only ones given an HTTP status: 401 for the authentication
		 * failures, 404 for A102 and 403 for A103.
		 */
		A101("Unauthorized", HttpServletResponse.SC_UNAUTHORIZED),
		A102("Not found", HttpServletResponse.SC_NOT_FOUND),
		A103("Access Denied", HttpServletResponse.SC_FORBIDDEN),
		A104("Invalid Authorization header", HttpServletResponse.SC_UNAUTHORIZED),
		A105("Invalid Auth Token", HttpServletResponse.SC_UNAUTHORIZED),
		A106("Invalid Security Answer", HttpServletResponse.SC_UNAUTHORIZED),
		A107("Invalid Username or Password", HttpServletResponse.SC_UNAUTHORIZED),
		A108("Invalid AuthSecret", HttpServletResponse.SC_UNAUTHORIZED),
		A109("AuthSecret Not Allowed", HttpServletResponse.SC_UNAUTHORIZED),
		A110("Invalid Captcha", HttpServletResponse.SC_UNAUTHORIZED),
		A111("Unsupported Auth Type", HttpServletResponse.SC_UNAUTHORIZED),
		OA100("Possible CSRF Attack"),
		OA101("Access Denied Error"),
		OA102("OAuth General Exception"),
		OA103("User Permission Denied"),
		OA104("Signature Validation Failed"),
		OA105("Invalid client Id"),
		OA106("Invalid OAuth scope"),
		OA107("Invalid OAuth Token"),
		OA108("Invalid client Type"),
		OA109("Inactive client"),
		OA110("Client Limit Reached"),
		OA111("Verification Not supported"),
		OA112("ACS key is of different entity"),
		OA113("Client Id does not match the request"),
		OA114("Incative Refresh Token"),
		OA115("Invalid javaScript domain"),
		OA116("Max Access Token limit reached"),
		OA117("Max Refresh token reached"),
		OA118("Max Api token limit reached"),
		OA119("General Error"),
		OA120("Unauthorized Client"),
		OA121("Cross Dc Sync Failed"),
		OA123("Invalid request state"),
		ZSAPI101("Paid subscription API failed"),
		SL101("Stateless auth Timelimit exceeded"),
		SL102("Stateless cookie not present"),
		SAML101("Either IDP mode should be supported or SignIn Url is needed"),
		SAML102("Invalid SAML app Id"),
		SAML103("SAML is not configured"),
		SAML104("SAML App is not enabled"),
		SAML105("Requested SAML App is not configured for you. Contact your Org Admin"),
		SAML106("Name ID is not correctly specified. It should be EmailAddress"),
		SAML107("Enter valid AppName"),
		SAML108("Saml App is not present"),
		SAML109("Invalid Metadata. Values cannot be parsed"),
		SAML110("Unable to generate SAMLResponse"),
		SAML111("Invalid SAML Auth Request"),
		SAML112("Invalid SAML ACS URL"),
		SAML113("Invalid SAML Issuer"),
		SAML114("Invalid Custom Expression Regex"),
		ZCC100("Invalid country code"),
		RA101("Invalid temp authrization."),
		CP101("Client portal Policy value is not support."),
		CP102("Invalid client portal ID."),
		CP103("Invalid Mapping Type for Portal Mapping"),
		CP104("Invalid Value for Portal Mapping"),
		CP105("API Not Allowed in authenticated request"),
		JR101("Request Not found"),
		JR102("User is not personal user"),
		JR103("Approver is not admin"),
		JR104("Current user not found"),
		JR105("Current user belongs to different org"),
		JR106("Requested Account is personal account"),
		JR107("Current User and Joint Requested user differs"),
		JR108("Request initiated by different ZAAID"),
		AT100("Invalid Token"),
		AT101("URL Scope not sent"),
		AT102("Invalid URL Scope"),
		AT103("Domain Mismatches"),
		AT104("InActive User"),
		AT105("Token Expired"),
		TPT100("Monitor Token can't be deleted"),
		L101("License Expected Data type Error"),
		L102("No Of users Exceeds"),
		L103("Attribute key not present in app license "),
		L104("Active Users More than downgrade count"),
		L105("Invalid License value"),
		DPA401("No Data is available for the user"),
		DPA500("Unable to process your request"),
		GI100("Invalid Group Invitation URL"),
		GI101("Group Invitation is expired"),
		GI201("User already marked a response"),
		GI401("User doesn't have permission to invite"),
		LA403("Email Id already exist"),
		RS101("Not A Valid RESELLER"),
		RS102("API Not Supported for Existing User"),
		JWT101("Invalid JWT"),
		JWT102("Unsupported JWT"),
		JWT103("Invalid time stamp"),
		JWT104("Invalid Issue time"),
		JWT105("Expired JWT"),
		JWT106("Invalid Key to sign/verify token");

		/**
		 * Human-readable text, returned as the default description by the IAMException
		 * constructors.
		 */
		private String description;
		/**
		 * Holds -1 when the constant was declared without a status; hasHttpResponseCode tests for
		 * that value.
		 */
		private int httpResponseCode;

		/**
		 * Single-argument constants delegate here with -1, marking them as having no HTTP status.
		 */
		IAMErrorCode(final String description) {
			this(description, -1);
		}

		IAMErrorCode(final String description, final int httpResponseCode) {
			this.description = description;
			this.httpResponseCode = httpResponseCode;
		}

		/**
		 * Returns name(), so the code string always equals the constant's identifier, and
		 * getErrorCode(String) maps it back to the same constant.
		 */
		public String getErrorCode() {
			return name();
		}

		@Override
		public String getDescription() {
			return description;
		}

		/**
		 * Returns -1 for constants without a status, so check hasHttpResponseCode before using the
		 * value as a response status.
		 */
		public int getHttpResponseCode() {
			return httpResponseCode;
		}
		public boolean hasHttpResponseCode() {
			return httpResponseCode != -1;
		}

		/**
		 * valueOf matches the exact, case-sensitive name: "U101" gives U101, while "u101", an
		 * unknown name or null raises an exception that is caught here, logged at FINE, and turned
		 * into a null return.
		 */
		public static IAMErrorCode getErrorCode(final String errorCode) {
			try {
				return valueOf(errorCode);
			} catch (final Exception ex) {
				LOGGER.log(Level.FINE, "Invalid/No Such Error Code", ex);
				return null;
			}
		}
	}
}
