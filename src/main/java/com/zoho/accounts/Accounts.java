package com.zoho.accounts;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.google.protobuf.Message;
import com.zoho.resource.QueryString;
import com.zoho.resource.ResourceColumn;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;

/**
 * Resources of the REST context "Accounts": the messages of AccountsProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class Accounts {

	public static final String CONTEXT = "Accounts";

	static {
		register("Account", "zaid", null, AccountsProto.Account.getDefaultInstance(), "AccountConfiguration", "AccountJoinRequests", "AccountKYC", "AccountRemoteAuthConf", "AppAccount", "AuthDomain", "Automation", "CPortalAdmin", "Captcha", "ClientPortalOrgType", "CustomFields", "Designations", "Digest", "Domain", "Group", "Hierarchy", "Invitation", "Location", "Logo", "Policy", "SAMLApp", "SecretKey", "User");
		register("AccountConfiguration", "config_name", "Account", AccountsProto.Account.AccountConfiguration.getDefaultInstance());
		register("AccountJoinRequests", "zuid", "Account", AccountsProto.Account.AccountJoinRequests.getDefaultInstance());
		register("AccountKYC", "zuid", "Account", AccountsProto.Account.AccountKYC.getDefaultInstance(), "AccountKYCContact");
		register("AccountKYCContact", "email_id", "AccountKYC", AccountsProto.Account.AccountKYC.AccountKYCContact.getDefaultInstance());
		register("AccountRemoteAuthConf", "secret_key", "Account", AccountsProto.Account.AccountRemoteAuthConf.getDefaultInstance());
		register("AppAccount", "zaaid", "Account", AccountsProto.Account.AppAccount.getDefaultInstance(), "ACP", "AccountAttribute", "AccountResource", "AppAccountAddress", "AppAccountFinancialSettings", "AppAccountLogo", "AppAccountPolicy", "AppAccountPreference", "AppAccountService", "Lang", "License", "Rebrand", "SAMLSpApp", "Template");
		register("ACP", "resource_id", "AppAccount", AccountsProto.Account.AppAccount.ACP.getDefaultInstance(), "ACE", "AcpSecret");
		register("ACE", "zid", "ACP", AccountsProto.Account.AppAccount.ACP.ACE.getDefaultInstance());
		register("AcpSecret", "secret_key", "ACP", AccountsProto.Account.AppAccount.ACP.AcpSecret.getDefaultInstance());
		register("AccountAttribute", "attribute_key", "AppAccount", AccountsProto.Account.AppAccount.AccountAttribute.getDefaultInstance());
		register("AccountResource", "zrid", "AppAccount", AccountsProto.Account.AppAccount.AccountResource.getDefaultInstance());
		register("AppAccountAddress", "address_type", "AppAccount", AccountsProto.Account.AppAccount.AppAccountAddress.getDefaultInstance());
		register("AppAccountFinancialSettings", "currency_code", "AppAccount", AccountsProto.Account.AppAccount.AppAccountFinancialSettings.getDefaultInstance());
		register("AppAccountLogo", "view_permission", "AppAccount", AccountsProto.Account.AppAccount.AppAccountLogo.getDefaultInstance());
		register("AppAccountPolicy", "policy_key", "AppAccount", AccountsProto.Account.AppAccount.AppAccountPolicy.getDefaultInstance());
		register("AppAccountPreference", null, "AppAccount", AccountsProto.Account.AppAccount.AppAccountPreference.getDefaultInstance());
		register("AppAccountService", "zuid", "AppAccount", AccountsProto.Account.AppAccount.AppAccountService.getDefaultInstance(), "AccountMember", "AccountOAuthAccessGrant", "AppAccountConfiguration", "AppAccountLicense", "PortalAccountMapping");
		register("AccountMember", "zid", "AppAccountService", AccountsProto.Account.AppAccount.AppAccountService.AccountMember.getDefaultInstance(), "AccountMemberRole");
		register("AccountMemberRole", "zarid", "AccountMember", AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.getDefaultInstance());
		register("AccountOAuthAccessGrant", "client_zid", "AppAccountService", AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.getDefaultInstance(), "AccountOAuthAccessGrantScopes");
		register("AccountOAuthAccessGrantScopes", "scope_id", "AccountOAuthAccessGrant", AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.AccountOAuthAccessGrantScopes.getDefaultInstance());
		register("AppAccountConfiguration", "config_name", "AppAccountService", AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.getDefaultInstance());
		register("AppAccountLicense", "license_attribute_key", "AppAccountService", AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense.getDefaultInstance());
		register("PortalAccountMapping", "account_name", "AppAccountService", AccountsProto.Account.AppAccount.AppAccountService.PortalAccountMapping.getDefaultInstance());
		register("Lang", "language_code", "AppAccount", AccountsProto.Account.AppAccount.Lang.getDefaultInstance(), "I18n", "RebrandL10n");
		register("I18n", "i18_n_attribute_name", "Lang", AccountsProto.Account.AppAccount.Lang.I18n.getDefaultInstance());
		register("RebrandL10n", "rebrand_attribute_name", "Lang", AccountsProto.Account.AppAccount.Lang.RebrandL10n.getDefaultInstance());
		register("License", "license_attribute_key", "AppAccount", AccountsProto.Account.AppAccount.License.getDefaultInstance());
		register("Rebrand", "rebrand_attribute_key", "AppAccount", AccountsProto.Account.AppAccount.Rebrand.getDefaultInstance());
		register("SAMLSpApp", "app_id", "AppAccount", AccountsProto.Account.AppAccount.SAMLSpApp.getDefaultInstance(), "SAMLSpAppAttribute", "SAMLSpAppLogo", "SAMLSpUser");
		register("SAMLSpAppAttribute", "attribute_name", "SAMLSpApp", AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute.getDefaultInstance());
		register("SAMLSpAppLogo", "created_time", "SAMLSpApp", AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo.getDefaultInstance());
		register("SAMLSpUser", "zid", "SAMLSpApp", AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser.getDefaultInstance());
		register("Template", "template_name", "AppAccount", AccountsProto.Account.AppAccount.Template.getDefaultInstance(), "TemplateImage");
		register("TemplateImage", null, "Template", AccountsProto.Account.AppAccount.Template.TemplateImage.getDefaultInstance());
		register("AuthDomain", "domain_name", "Account", AccountsProto.Account.AuthDomain.getDefaultInstance(), "AuthDomainPolicy", "AuthDomainSignUp", "AuthSecret", "AuthorizedDevices", "AuthorizedIp", "JWTConfiguration", "MFAPolicy", "PasswordPolicy", "Saml", "UserDomain");
		register("AuthDomainPolicy", "policy_key", "AuthDomain", AccountsProto.Account.AuthDomain.AuthDomainPolicy.getDefaultInstance());
		register("AuthDomainSignUp", null, "AuthDomain", AccountsProto.Account.AuthDomain.AuthDomainSignUp.getDefaultInstance());
		register("AuthSecret", "service_name", "AuthDomain", AccountsProto.Account.AuthDomain.AuthSecret.getDefaultInstance());
		register("AuthorizedDevices", "api_token", "AuthDomain", AccountsProto.Account.AuthDomain.AuthorizedDevices.getDefaultInstance());
		register("AuthorizedIp", "name", "AuthDomain", AccountsProto.Account.AuthDomain.AuthorizedIp.getDefaultInstance());
		register("JWTConfiguration", "key", "AuthDomain", AccountsProto.Account.AuthDomain.JWTConfiguration.getDefaultInstance(), "JWTParams");
		register("JWTParams", "param_name", "JWTConfiguration", AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams.getDefaultInstance());
		register("MFAPolicy", "enable", "AuthDomain", AccountsProto.Account.AuthDomain.MFAPolicy.getDefaultInstance());
		register("PasswordPolicy", "min_len", "AuthDomain", AccountsProto.Account.AuthDomain.PasswordPolicy.getDefaultInstance());
		register("Saml", "public_key", "AuthDomain", AccountsProto.Account.AuthDomain.Saml.getDefaultInstance());
		register("UserDomain", "zuid", "AuthDomain", AccountsProto.Account.AuthDomain.UserDomain.getDefaultInstance());
		register("Automation", "automation_name", "Account", AccountsProto.Account.Automation.getDefaultInstance(), "EmailAction", "NotifyAction", "ResourceAction");
		register("EmailAction", "email_ids", "Automation", AccountsProto.Account.Automation.EmailAction.getDefaultInstance());
		register("NotifyAction", "uri_to_notify", "Automation", AccountsProto.Account.Automation.NotifyAction.getDefaultInstance());
		register("ResourceAction", "resource_action_id", "Automation", AccountsProto.Account.Automation.ResourceAction.getDefaultInstance(), "ResourceMapping");
		register("ResourceMapping", "src_column_name", "ResourceAction", AccountsProto.Account.Automation.ResourceAction.ResourceMapping.getDefaultInstance());
		register("CPortalAdmin", "zuid", "Account", AccountsProto.Account.CPortalAdmin.getDefaultInstance());
		register("Captcha", "captcha_text", "Account", AccountsProto.Account.Captcha.getDefaultInstance());
		register("ClientPortalOrgType", null, "Account", AccountsProto.Account.ClientPortalOrgType.getDefaultInstance(), "PortalMapping");
		register("PortalMapping", "zaaid", "ClientPortalOrgType", AccountsProto.Account.ClientPortalOrgType.PortalMapping.getDefaultInstance());
		register("CustomFields", "custom_field_id", "Account", AccountsProto.Account.CustomFields.getDefaultInstance());
		register("Designations", "designation_id", "Account", AccountsProto.Account.Designations.getDefaultInstance());
		register("Digest", "zid", "Account", AccountsProto.Account.Digest.getDefaultInstance());
		register("Domain", "domain", "Account", AccountsProto.Account.Domain.getDefaultInstance());
		register("Group", "zgid", "Account", AccountsProto.Account.Group.getDefaultInstance(), "GroupInvitation", "GroupLogo", "GroupMember", "GroupProperties", "ParentGroup");
		register("GroupInvitation", "invite_email_id", "Group", AccountsProto.Account.Group.GroupInvitation.getDefaultInstance());
		register("GroupLogo", "view_permission", "Group", AccountsProto.Account.Group.GroupLogo.getDefaultInstance());
		register("GroupMember", "zuid", "Group", AccountsProto.Account.Group.GroupMember.getDefaultInstance());
		register("GroupProperties", "prop_name", "Group", AccountsProto.Account.Group.GroupProperties.getDefaultInstance());
		register("ParentGroup", "parent_zgid", "Group", AccountsProto.Account.Group.ParentGroup.getDefaultInstance());
		register("Hierarchy", null, "Account", AccountsProto.Account.Hierarchy.getDefaultInstance(), "HierarchyNode");
		register("HierarchyNode", "zhid", "Hierarchy", AccountsProto.Account.Hierarchy.HierarchyNode.getDefaultInstance());
		register("Invitation", "email_id", "Account", AccountsProto.Account.Invitation.getDefaultInstance(), "InvitationDetails");
		register("InvitationDetails", "zaaid", "Invitation", AccountsProto.Account.Invitation.InvitationDetails.getDefaultInstance());
		register("Location", "location_name", "Account", AccountsProto.Account.Location.getDefaultInstance());
		register("Logo", "view_permission", "Account", AccountsProto.Account.Logo.getDefaultInstance());
		register("Policy", "policy_key", "Account", AccountsProto.Account.Policy.getDefaultInstance());
		register("SAMLApp", "zid", "Account", AccountsProto.Account.SAMLApp.getDefaultInstance(), "SAMLAppLogo", "SAMLAttribute", "SAMLUser");
		register("SAMLAppLogo", "created_time", "SAMLApp", AccountsProto.Account.SAMLApp.SAMLAppLogo.getDefaultInstance());
		register("SAMLAttribute", "attribute_name", "SAMLApp", AccountsProto.Account.SAMLApp.SAMLAttribute.getDefaultInstance());
		register("SAMLUser", "zid", "SAMLApp", AccountsProto.Account.SAMLApp.SAMLUser.getDefaultInstance());
		register("SecretKey", "secret_key", "Account", AccountsProto.Account.SecretKey.getDefaultInstance());
		register("User", "zuid", "Account", AccountsProto.Account.User.getDefaultInstance(), "Address", "AppPassword", "AuthToken", "MobileScreenName", "OAuthAccessGrant", "OAuthAllowedClients", "OneAuthPreference", "OpenId", "Password", "PasswordHistory", "Preference", "Properties", "RecoveryCode", "ScreenName", "SecurityQA", "SigninPreference", "TrustedDomain", "UserAccountsProperties", "UserAllDomainsToken", "UserAuthorizedIp", "UserCustomField", "UserDevice", "UserEmail", "UserExtendedInfo", "UserInfo", "UserLocation", "UserMailFetchLocation", "UserMobile", "UserOAuthApps", "UserPhoto", "UserSecretKey", "UserServiceDetails", "UserSigninLocation", "UserSystemProperties", "UserThirdPartySecretKeys", "UserVerificationCode", "YubikeyRegistrationData");
		register("Address", "company_name", "User", AccountsProto.Account.User.Address.getDefaultInstance());
		register("AppPassword", "password_id", "User", AccountsProto.Account.User.AppPassword.getDefaultInstance());
		register("AuthToken", "token_id", "User", AccountsProto.Account.User.AuthToken.getDefaultInstance(), "AuthTokenDetails", "AuthTokenScope");
		register("AuthTokenDetails", "details", "AuthToken", AccountsProto.Account.User.AuthToken.AuthTokenDetails.getDefaultInstance());
		register("AuthTokenScope", "scope_id", "AuthToken", AccountsProto.Account.User.AuthToken.AuthTokenScope.getDefaultInstance());
		register("MobileScreenName", "mobile_screen_name", "User", AccountsProto.Account.User.MobileScreenName.getDefaultInstance());
		register("OAuthAccessGrant", "created_time", "User", AccountsProto.Account.User.OAuthAccessGrant.getDefaultInstance(), "OAuthAccessGrantScopes");
		register("OAuthAccessGrantScopes", "scope_id", "OAuthAccessGrant", AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes.getDefaultInstance());
		register("OAuthAllowedClients", "allowed_client_zid", "User", AccountsProto.Account.User.OAuthAllowedClients.getDefaultInstance());
		register("OneAuthPreference", "restrict_signin", "User", AccountsProto.Account.User.OneAuthPreference.getDefaultInstance());
		register("OpenId", "open_id", "User", AccountsProto.Account.User.OpenId.getDefaultInstance());
		register("Password", "modified_time", "User", AccountsProto.Account.User.Password.getDefaultInstance());
		register("PasswordHistory", "password", "User", AccountsProto.Account.User.PasswordHistory.getDefaultInstance());
		register("Preference", "news_letter_subscription", "User", AccountsProto.Account.User.Preference.getDefaultInstance());
		register("Properties", "prop_name", "User", AccountsProto.Account.User.Properties.getDefaultInstance());
		register("RecoveryCode", "recovery_code", "User", AccountsProto.Account.User.RecoveryCode.getDefaultInstance());
		register("ScreenName", "is_zoho_email_id", "User", AccountsProto.Account.User.ScreenName.getDefaultInstance());
		register("SecurityQA", "modified_time", "User", AccountsProto.Account.User.SecurityQA.getDefaultInstance());
		register("SigninPreference", "default_preference", "User", AccountsProto.Account.User.SigninPreference.getDefaultInstance());
		register("TrustedDomain", "trusted_domain", "User", AccountsProto.Account.User.TrustedDomain.getDefaultInstance());
		register("UserAccountsProperties", "last_login_time", "User", AccountsProto.Account.User.UserAccountsProperties.getDefaultInstance());
		register("UserAllDomainsToken", "token", "User", AccountsProto.Account.User.UserAllDomainsToken.getDefaultInstance(), "OAuthSessionGrant", "SamlAppSessionIndex", "TokenPairAuthToken", "UserBaseDomainToken", "UserTokenPairDetails");
		register("OAuthSessionGrant", "org_info", "UserAllDomainsToken", AccountsProto.Account.User.UserAllDomainsToken.OAuthSessionGrant.getDefaultInstance());
		register("SamlAppSessionIndex", "app_id", "UserAllDomainsToken", AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex.getDefaultInstance());
		register("TokenPairAuthToken", "auth_token", "UserAllDomainsToken", AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken.getDefaultInstance());
		register("UserBaseDomainToken", "base_domain_token", "UserAllDomainsToken", AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken.getDefaultInstance());
		register("UserTokenPairDetails", "details", "UserAllDomainsToken", AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.getDefaultInstance());
		register("UserAuthorizedIp", "ip_name", "User", AccountsProto.Account.User.UserAuthorizedIp.getDefaultInstance());
		register("UserCustomField", "c1", "User", AccountsProto.Account.User.UserCustomField.getDefaultInstance());
		register("UserDevice", "app_id", "User", AccountsProto.Account.User.UserDevice.getDefaultInstance());
		register("UserEmail", "email_id", "User", AccountsProto.Account.User.UserEmail.getDefaultInstance());
		register("UserExtendedInfo", "designation_id", "User", AccountsProto.Account.User.UserExtendedInfo.getDefaultInstance());
		register("UserInfo", "state", "User", AccountsProto.Account.User.UserInfo.getDefaultInstance());
		register("UserLocation", "zuid", "User", AccountsProto.Account.User.UserLocation.getDefaultInstance());
		register("UserMailFetchLocation", "location_id", "User", AccountsProto.Account.User.UserMailFetchLocation.getDefaultInstance());
		register("UserMobile", "verify_type", "User", AccountsProto.Account.User.UserMobile.getDefaultInstance());
		register("UserOAuthApps", "app_client_zid", "User", AccountsProto.Account.User.UserOAuthApps.getDefaultInstance());
		register("UserPhoto", "view_permission", "User", AccountsProto.Account.User.UserPhoto.getDefaultInstance());
		register("UserSecretKey", "token_id", "User", AccountsProto.Account.User.UserSecretKey.getDefaultInstance());
		register("UserServiceDetails", "app_id", "User", AccountsProto.Account.User.UserServiceDetails.getDefaultInstance(), "UserServicePreference");
		register("UserServicePreference", "preference_key", "UserServiceDetails", AccountsProto.Account.User.UserServiceDetails.UserServicePreference.getDefaultInstance());
		register("UserSigninLocation", "location", "User", AccountsProto.Account.User.UserSigninLocation.getDefaultInstance(), "UserSigninUserAgent");
		register("UserSigninUserAgent", "user_agent_id", "UserSigninLocation", AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent.getDefaultInstance());
		register("UserSystemProperties", "mailbox_exist", "User", AccountsProto.Account.User.UserSystemProperties.getDefaultInstance());
		register("UserThirdPartySecretKeys", "app_name", "User", AccountsProto.Account.User.UserThirdPartySecretKeys.getDefaultInstance());
		register("UserVerificationCode", "created_time", "User", AccountsProto.Account.User.UserVerificationCode.getDefaultInstance());
		register("YubikeyRegistrationData", "yubikey_id", "User", AccountsProto.Account.User.YubikeyRegistrationData.getDefaultInstance());
		register("Register", "zaid", null, AccountsProto.Register.getDefaultInstance());
	}

	private static void register(String name, String identifier, String parent, Message defaultInstance, String... children) {
		ResourceMetaData.Builder rmd = ResourceMetaData.newBuilder().setResourceName(name).setTableName(sqlName(name));
		if (identifier != null) {
			rmd.setIdentifier(identifier);
		}
		if (parent != null) {
			rmd.setParentResourceName(parent).setParentTableName(sqlName(parent));
		}
		for (String child : children) {
			rmd.addChildResourceBuilder().setResourceName(child);
		}
		for (com.google.protobuf.Descriptors.FieldDescriptor fd : defaultInstance.getDescriptorForType().getFields()) {
			if (fd.getJavaType() != com.google.protobuf.Descriptors.FieldDescriptor.JavaType.MESSAGE) {
				rmd.addAttributeBuilder().setAttributeName(fd.getName()).setNullable(!fd.getName().equals(identifier));
			}
		}
		ResourceMetaDataUtil.addResource(CONTEXT, rmd.build(), defaultInstance);
	}

	static String sqlName(String resourceName) {
		return "IAM" + resourceName;
	}

	/** The path "r1/id1/r2/id2/..." of the resources and identifiers given in turn; "_@DOUBLE_SLASH@" is an empty identifier. */
	static String path(String[] resources, Object[] ids) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resources.length; i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(resources[i].toLowerCase());
			if (i < ids.length) {
				String id = ids[i] == null || "_@DOUBLE_SLASH@".equals(String.valueOf(ids[i])) ? "" : String.valueOf(ids[i]);
				sb.append('/').append(URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20"));
			}
		}
		return sb.toString();
	}

	/** A URI of this context from resource names and identifiers given in turn. */
	public static URI setPath(Object... resourcesAndIds) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resourcesAndIds.length; i++) {
			String part = String.valueOf(resourcesAndIds[i]);
			sb.append(i == 0 ? "" : "/").append(i % 2 == 0 ? part.toLowerCase() : URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return URI.getInstance(CONTEXT, sb.toString());
	}

	public static ACPURI getACPURI(Object... ids) {
		return new ACPURI(path(new String[] { "Account", "AppAccount", "ACP" }, ids));
	}

	public static class ACPURI extends URI {

		ACPURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ACPURI> getQueryString() {
			return (QueryString<ACPURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.ACP GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.ACP) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.ACP[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.ACP[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getResourceId() {
			return getIdentifier("acp");
		}
	}

	public static AccountURI getAccountURI(Object... ids) {
		return new AccountURI(path(new String[] { "Account" }, ids));
	}

	public static class AccountURI extends URI {

		AccountURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountURI> getQueryString() {
			return (QueryString<AccountURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account GET() throws ResourceException {
			return (AccountsProto.Account) super.GET();
		}

		@Override
		public AccountsProto.Account[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}
	}

	public static AccountAttributeURI getAccountAttributeURI(Object... ids) {
		return new AccountAttributeURI(path(new String[] { "Account", "AppAccount", "AccountAttribute" }, ids));
	}

	public static class AccountAttributeURI extends URI {

		AccountAttributeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountAttributeURI> getQueryString() {
			return (QueryString<AccountAttributeURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AccountAttribute GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AccountAttribute) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AccountAttribute[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AccountAttribute[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getAttributeKey() {
			return getIdentifier("accountattribute");
		}
	}

	public static AccountConfigurationURI getAccountConfigurationURI(Object... ids) {
		return new AccountConfigurationURI(path(new String[] { "Account", "AccountConfiguration" }, ids));
	}

	public static class AccountConfigurationURI extends URI {

		AccountConfigurationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountConfigurationURI> getQueryString() {
			return (QueryString<AccountConfigurationURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AccountConfiguration GET() throws ResourceException {
			return (AccountsProto.Account.AccountConfiguration) super.GET();
		}

		@Override
		public AccountsProto.Account.AccountConfiguration[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AccountConfiguration[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getConfigName() {
			return getIdentifier("accountconfiguration");
		}
	}

	public static AccountJoinRequestsURI getAccountJoinRequestsURI(Object... ids) {
		return new AccountJoinRequestsURI(path(new String[] { "Account", "AccountJoinRequests" }, ids));
	}

	public static class AccountJoinRequestsURI extends URI {

		AccountJoinRequestsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountJoinRequestsURI> getQueryString() {
			return (QueryString<AccountJoinRequestsURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AccountJoinRequests GET() throws ResourceException {
			return (AccountsProto.Account.AccountJoinRequests) super.GET();
		}

		@Override
		public AccountsProto.Account.AccountJoinRequests[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AccountJoinRequests[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("accountjoinrequests");
		}
	}

	public static AccountKYCURI getAccountKYCURI(Object... ids) {
		return new AccountKYCURI(path(new String[] { "Account", "AccountKYC" }, ids));
	}

	public static class AccountKYCURI extends URI {

		AccountKYCURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountKYCURI> getQueryString() {
			return (QueryString<AccountKYCURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AccountKYC GET() throws ResourceException {
			return (AccountsProto.Account.AccountKYC) super.GET();
		}

		@Override
		public AccountsProto.Account.AccountKYC[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AccountKYC[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("accountkyc");
		}
	}

	public static AccountKYCContactURI getAccountKYCContactURI(Object... ids) {
		return new AccountKYCContactURI(path(new String[] { "Account", "AccountKYC", "AccountKYCContact" }, ids));
	}

	public static class AccountKYCContactURI extends URI {

		AccountKYCContactURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountKYCContactURI> getQueryString() {
			return (QueryString<AccountKYCContactURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AccountKYC.AccountKYCContact GET() throws ResourceException {
			return (AccountsProto.Account.AccountKYC.AccountKYCContact) super.GET();
		}

		@Override
		public AccountsProto.Account.AccountKYC.AccountKYCContact[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AccountKYC.AccountKYCContact[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("accountkyc");
		}

		public String getEmailId() {
			return getIdentifier("accountkyccontact");
		}
	}

	public static AccountMemberURI getAccountMemberURI(Object... ids) {
		return new AccountMemberURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AccountMember" }, ids));
	}

	public static class AccountMemberURI extends URI {

		AccountMemberURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountMemberURI> getQueryString() {
			return (QueryString<AccountMemberURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AccountMember GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountService.AccountMember[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getZuid() {
			return getIdentifier("appaccountservice");
		}

		public String getZid() {
			return getIdentifier("accountmember");
		}
	}

	public static AccountMemberRoleURI getAccountMemberRoleURI(Object... ids) {
		return new AccountMemberRoleURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AccountMember", "AccountMemberRole" }, ids));
	}

	public static class AccountMemberRoleURI extends URI {

		AccountMemberRoleURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountMemberRoleURI> getQueryString() {
			return (QueryString<AccountMemberRoleURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getZuid() {
			return getIdentifier("appaccountservice");
		}

		public String getZid() {
			return getIdentifier("accountmember");
		}

		public String getZarid() {
			return getIdentifier("accountmemberrole");
		}
	}

	public static AccountOAuthAccessGrantURI getAccountOAuthAccessGrantURI(Object... ids) {
		return new AccountOAuthAccessGrantURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AccountOAuthAccessGrant" }, ids));
	}

	public static class AccountOAuthAccessGrantURI extends URI {

		AccountOAuthAccessGrantURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountOAuthAccessGrantURI> getQueryString() {
			return (QueryString<AccountOAuthAccessGrantURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getZuid() {
			return getIdentifier("appaccountservice");
		}

		public String getClientZid() {
			return getIdentifier("accountoauthaccessgrant");
		}
	}

	public static AccountOAuthAccessGrantScopesURI getAccountOAuthAccessGrantScopesURI(Object... ids) {
		return new AccountOAuthAccessGrantScopesURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AccountOAuthAccessGrant", "AccountOAuthAccessGrantScopes" }, ids));
	}

	public static class AccountOAuthAccessGrantScopesURI extends URI {

		AccountOAuthAccessGrantScopesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountOAuthAccessGrantScopesURI> getQueryString() {
			return (QueryString<AccountOAuthAccessGrantScopesURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.AccountOAuthAccessGrantScopes GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.AccountOAuthAccessGrantScopes) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.AccountOAuthAccessGrantScopes[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.AccountOAuthAccessGrantScopes[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getZuid() {
			return getIdentifier("appaccountservice");
		}

		public String getClientZid() {
			return getIdentifier("accountoauthaccessgrant");
		}

		public String getScopeId() {
			return getIdentifier("accountoauthaccessgrantscopes");
		}
	}

	public static AccountRemoteAuthConfURI getAccountRemoteAuthConfURI(Object... ids) {
		return new AccountRemoteAuthConfURI(path(new String[] { "Account", "AccountRemoteAuthConf" }, ids));
	}

	public static class AccountRemoteAuthConfURI extends URI {

		AccountRemoteAuthConfURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountRemoteAuthConfURI> getQueryString() {
			return (QueryString<AccountRemoteAuthConfURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AccountRemoteAuthConf GET() throws ResourceException {
			return (AccountsProto.Account.AccountRemoteAuthConf) super.GET();
		}

		@Override
		public AccountsProto.Account.AccountRemoteAuthConf[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AccountRemoteAuthConf[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getSecretKey() {
			return getIdentifier("accountremoteauthconf");
		}
	}

	public static AccountResourceURI getAccountResourceURI(Object... ids) {
		return new AccountResourceURI(path(new String[] { "Account", "AppAccount", "AccountResource" }, ids));
	}

	public static class AccountResourceURI extends URI {

		AccountResourceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountResourceURI> getQueryString() {
			return (QueryString<AccountResourceURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AccountResource GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AccountResource) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AccountResource[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AccountResource[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getZrid() {
			return getIdentifier("accountresource");
		}
	}

	public static AcpSecretURI getAcpSecretURI(Object... ids) {
		return new AcpSecretURI(path(new String[] { "Account", "AppAccount", "ACP", "AcpSecret" }, ids));
	}

	public static class AcpSecretURI extends URI {

		AcpSecretURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AcpSecretURI> getQueryString() {
			return (QueryString<AcpSecretURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.ACP.AcpSecret GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.ACP.AcpSecret) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.ACP.AcpSecret[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.ACP.AcpSecret[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getResourceId() {
			return getIdentifier("acp");
		}

		public String getSecretKey() {
			return getIdentifier("acpsecret");
		}
	}

	public static AddressURI getAddressURI(Object... ids) {
		return new AddressURI(path(new String[] { "Account", "User", "Address" }, ids));
	}

	public static class AddressURI extends URI {

		AddressURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AddressURI> getQueryString() {
			return (QueryString<AddressURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.Address GET() throws ResourceException {
			return (AccountsProto.Account.User.Address) super.GET();
		}

		@Override
		public AccountsProto.Account.User.Address[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.Address[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getCompanyName() {
			return getIdentifier("address");
		}
	}

	public static AppAccountURI getAppAccountURI(Object... ids) {
		return new AppAccountURI(path(new String[] { "Account", "AppAccount" }, ids));
	}

	public static class AppAccountURI extends URI {

		AppAccountURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppAccountURI> getQueryString() {
			return (QueryString<AppAccountURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}
	}

	public static AppAccountAddressURI getAppAccountAddressURI(Object... ids) {
		return new AppAccountAddressURI(path(new String[] { "Account", "AppAccount", "AppAccountAddress" }, ids));
	}

	public static class AppAccountAddressURI extends URI {

		AppAccountAddressURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppAccountAddressURI> getQueryString() {
			return (QueryString<AppAccountAddressURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountAddress GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountAddress) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountAddress[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountAddress[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getAddressType() {
			return getIdentifier("appaccountaddress");
		}
	}

	public static AppAccountConfigurationURI getAppAccountConfigurationURI(Object... ids) {
		return new AppAccountConfigurationURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AppAccountConfiguration" }, ids));
	}

	public static class AppAccountConfigurationURI extends URI {

		AppAccountConfigurationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppAccountConfigurationURI> getQueryString() {
			return (QueryString<AppAccountConfigurationURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getZuid() {
			return getIdentifier("appaccountservice");
		}

		public String getConfigName() {
			return getIdentifier("appaccountconfiguration");
		}
	}

	public static AppAccountFinancialSettingsURI getAppAccountFinancialSettingsURI(Object... ids) {
		return new AppAccountFinancialSettingsURI(path(new String[] { "Account", "AppAccount", "AppAccountFinancialSettings" }, ids));
	}

	public static class AppAccountFinancialSettingsURI extends URI {

		AppAccountFinancialSettingsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppAccountFinancialSettingsURI> getQueryString() {
			return (QueryString<AppAccountFinancialSettingsURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountFinancialSettings GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountFinancialSettings) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountFinancialSettings[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountFinancialSettings[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getCurrencyCode() {
			return getIdentifier("appaccountfinancialsettings");
		}
	}

	public static AppAccountLicenseURI getAppAccountLicenseURI(Object... ids) {
		return new AppAccountLicenseURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AppAccountLicense" }, ids));
	}

	public static class AppAccountLicenseURI extends URI {

		AppAccountLicenseURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppAccountLicenseURI> getQueryString() {
			return (QueryString<AppAccountLicenseURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getZuid() {
			return getIdentifier("appaccountservice");
		}

		public String getLicenseAttributeKey() {
			return getIdentifier("appaccountlicense");
		}
	}

	public static AppAccountLogoURI getAppAccountLogoURI(Object... ids) {
		return new AppAccountLogoURI(path(new String[] { "Account", "AppAccount", "AppAccountLogo" }, ids));
	}

	public static class AppAccountLogoURI extends URI {

		AppAccountLogoURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppAccountLogoURI> getQueryString() {
			return (QueryString<AppAccountLogoURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountLogo GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountLogo) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountLogo[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountLogo[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getViewPermission() {
			return getIdentifier("appaccountlogo");
		}
	}

	public static AppAccountPolicyURI getAppAccountPolicyURI(Object... ids) {
		return new AppAccountPolicyURI(path(new String[] { "Account", "AppAccount", "AppAccountPolicy" }, ids));
	}

	public static class AppAccountPolicyURI extends URI {

		AppAccountPolicyURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppAccountPolicyURI> getQueryString() {
			return (QueryString<AppAccountPolicyURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountPolicy GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountPolicy) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountPolicy[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountPolicy[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getPolicyKey() {
			return getIdentifier("appaccountpolicy");
		}
	}

	public static AppAccountPreferenceURI getAppAccountPreferenceURI(Object... ids) {
		return new AppAccountPreferenceURI(path(new String[] { "Account", "AppAccount", "AppAccountPreference" }, ids));
	}

	public static class AppAccountPreferenceURI extends URI {

		AppAccountPreferenceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppAccountPreferenceURI> getQueryString() {
			return (QueryString<AppAccountPreferenceURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountPreference GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountPreference) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountPreference[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountPreference[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}
	}

	public static AppAccountServiceURI getAppAccountServiceURI(Object... ids) {
		return new AppAccountServiceURI(path(new String[] { "Account", "AppAccount", "AppAccountService" }, ids));
	}

	public static class AppAccountServiceURI extends URI {

		AppAccountServiceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppAccountServiceURI> getQueryString() {
			return (QueryString<AppAccountServiceURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountService) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountService[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getZuid() {
			return getIdentifier("appaccountservice");
		}
	}

	public static AppPasswordURI getAppPasswordURI(Object... ids) {
		return new AppPasswordURI(path(new String[] { "Account", "User", "AppPassword" }, ids));
	}

	public static class AppPasswordURI extends URI {

		AppPasswordURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppPasswordURI> getQueryString() {
			return (QueryString<AppPasswordURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.AppPassword GET() throws ResourceException {
			return (AccountsProto.Account.User.AppPassword) super.GET();
		}

		@Override
		public AccountsProto.Account.User.AppPassword[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.AppPassword[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getPasswordId() {
			return getIdentifier("apppassword");
		}
	}

	public static AuthDomainURI getAuthDomainURI(Object... ids) {
		return new AuthDomainURI(path(new String[] { "Account", "AuthDomain" }, ids));
	}

	public static class AuthDomainURI extends URI {

		AuthDomainURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AuthDomainURI> getQueryString() {
			return (QueryString<AuthDomainURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AuthDomain GET() throws ResourceException {
			return (AccountsProto.Account.AuthDomain) super.GET();
		}

		@Override
		public AccountsProto.Account.AuthDomain[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AuthDomain[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}
	}

	public static AuthDomainPolicyURI getAuthDomainPolicyURI(Object... ids) {
		return new AuthDomainPolicyURI(path(new String[] { "Account", "AuthDomain", "AuthDomainPolicy" }, ids));
	}

	public static class AuthDomainPolicyURI extends URI {

		AuthDomainPolicyURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AuthDomainPolicyURI> getQueryString() {
			return (QueryString<AuthDomainPolicyURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AuthDomain.AuthDomainPolicy GET() throws ResourceException {
			return (AccountsProto.Account.AuthDomain.AuthDomainPolicy) super.GET();
		}

		@Override
		public AccountsProto.Account.AuthDomain.AuthDomainPolicy[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AuthDomain.AuthDomainPolicy[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		public String getPolicyKey() {
			return getIdentifier("authdomainpolicy");
		}
	}

	public static AuthSecretURI getAuthSecretURI(Object... ids) {
		return new AuthSecretURI(path(new String[] { "Account", "AuthDomain", "AuthSecret" }, ids));
	}

	public static class AuthSecretURI extends URI {

		AuthSecretURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AuthSecretURI> getQueryString() {
			return (QueryString<AuthSecretURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AuthDomain.AuthSecret GET() throws ResourceException {
			return (AccountsProto.Account.AuthDomain.AuthSecret) super.GET();
		}

		@Override
		public AccountsProto.Account.AuthDomain.AuthSecret[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AuthDomain.AuthSecret[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		public String getServiceName() {
			return getIdentifier("authsecret");
		}
	}

	public static AuthTokenURI getAuthTokenURI(Object... ids) {
		return new AuthTokenURI(path(new String[] { "Account", "User", "AuthToken" }, ids));
	}

	public static class AuthTokenURI extends URI {

		AuthTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AuthTokenURI> getQueryString() {
			return (QueryString<AuthTokenURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.AuthToken GET() throws ResourceException {
			return (AccountsProto.Account.User.AuthToken) super.GET();
		}

		@Override
		public AccountsProto.Account.User.AuthToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.AuthToken[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getTokenId() {
			return getIdentifier("authtoken");
		}
	}

	public static AuthTokenDetailsURI getAuthTokenDetailsURI(Object... ids) {
		return new AuthTokenDetailsURI(path(new String[] { "Account", "User", "AuthToken", "AuthTokenDetails" }, ids));
	}

	public static class AuthTokenDetailsURI extends URI {

		AuthTokenDetailsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AuthTokenDetailsURI> getQueryString() {
			return (QueryString<AuthTokenDetailsURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.AuthToken.AuthTokenDetails GET() throws ResourceException {
			return (AccountsProto.Account.User.AuthToken.AuthTokenDetails) super.GET();
		}

		@Override
		public AccountsProto.Account.User.AuthToken.AuthTokenDetails[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.AuthToken.AuthTokenDetails[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getTokenId() {
			return getIdentifier("authtoken");
		}

		public String getDetails() {
			return getIdentifier("authtokendetails");
		}
	}

	public static AuthorizedDevicesURI getAuthorizedDevicesURI(Object... ids) {
		return new AuthorizedDevicesURI(path(new String[] { "Account", "AuthDomain", "AuthorizedDevices" }, ids));
	}

	public static class AuthorizedDevicesURI extends URI {

		AuthorizedDevicesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AuthorizedDevicesURI> getQueryString() {
			return (QueryString<AuthorizedDevicesURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AuthDomain.AuthorizedDevices GET() throws ResourceException {
			return (AccountsProto.Account.AuthDomain.AuthorizedDevices) super.GET();
		}

		@Override
		public AccountsProto.Account.AuthDomain.AuthorizedDevices[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AuthDomain.AuthorizedDevices[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		public String getApiToken() {
			return getIdentifier("authorizeddevices");
		}
	}

	public static AuthorizedIpURI getAuthorizedIpURI(Object... ids) {
		return new AuthorizedIpURI(path(new String[] { "Account", "AuthDomain", "AuthorizedIp" }, ids));
	}

	public static class AuthorizedIpURI extends URI {

		AuthorizedIpURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AuthorizedIpURI> getQueryString() {
			return (QueryString<AuthorizedIpURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AuthDomain.AuthorizedIp GET() throws ResourceException {
			return (AccountsProto.Account.AuthDomain.AuthorizedIp) super.GET();
		}

		@Override
		public AccountsProto.Account.AuthDomain.AuthorizedIp[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AuthDomain.AuthorizedIp[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		public String getName() {
			return getIdentifier("authorizedip");
		}
	}

	public static AutomationURI getAutomationURI(Object... ids) {
		return new AutomationURI(path(new String[] { "Account", "Automation" }, ids));
	}

	public static class AutomationURI extends URI {

		AutomationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AutomationURI> getQueryString() {
			return (QueryString<AutomationURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Automation GET() throws ResourceException {
			return (AccountsProto.Account.Automation) super.GET();
		}

		@Override
		public AccountsProto.Account.Automation[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Automation[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getAutomationName() {
			return getIdentifier("automation");
		}
	}

	public static CPortalAdminURI getCPortalAdminURI(Object... ids) {
		return new CPortalAdminURI(path(new String[] { "Account", "CPortalAdmin" }, ids));
	}

	public static class CPortalAdminURI extends URI {

		CPortalAdminURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<CPortalAdminURI> getQueryString() {
			return (QueryString<CPortalAdminURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.CPortalAdmin GET() throws ResourceException {
			return (AccountsProto.Account.CPortalAdmin) super.GET();
		}

		@Override
		public AccountsProto.Account.CPortalAdmin[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.CPortalAdmin[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("cportaladmin");
		}
	}

	public static CaptchaURI getCaptchaURI(Object... ids) {
		return new CaptchaURI(path(new String[] { "Account", "Captcha" }, ids));
	}

	public static class CaptchaURI extends URI {

		CaptchaURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<CaptchaURI> getQueryString() {
			return (QueryString<CaptchaURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Captcha GET() throws ResourceException {
			return (AccountsProto.Account.Captcha) super.GET();
		}

		@Override
		public AccountsProto.Account.Captcha[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Captcha[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getCaptchaText() {
			return getIdentifier("captcha");
		}
	}

	public static ClientPortalOrgTypeURI getClientPortalOrgTypeURI(Object... ids) {
		return new ClientPortalOrgTypeURI(path(new String[] { "Account", "ClientPortalOrgType" }, ids));
	}

	public static class ClientPortalOrgTypeURI extends URI {

		ClientPortalOrgTypeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ClientPortalOrgTypeURI> getQueryString() {
			return (QueryString<ClientPortalOrgTypeURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.ClientPortalOrgType GET() throws ResourceException {
			return (AccountsProto.Account.ClientPortalOrgType) super.GET();
		}

		@Override
		public AccountsProto.Account.ClientPortalOrgType[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.ClientPortalOrgType[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}
	}

	public static CustomFieldsURI getCustomFieldsURI(Object... ids) {
		return new CustomFieldsURI(path(new String[] { "Account", "CustomFields" }, ids));
	}

	public static class CustomFieldsURI extends URI {

		CustomFieldsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<CustomFieldsURI> getQueryString() {
			return (QueryString<CustomFieldsURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.CustomFields GET() throws ResourceException {
			return (AccountsProto.Account.CustomFields) super.GET();
		}

		@Override
		public AccountsProto.Account.CustomFields[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.CustomFields[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getCustomFieldId() {
			return getIdentifier("customfields");
		}
	}

	public static DesignationsURI getDesignationsURI(Object... ids) {
		return new DesignationsURI(path(new String[] { "Account", "Designations" }, ids));
	}

	public static class DesignationsURI extends URI {

		DesignationsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<DesignationsURI> getQueryString() {
			return (QueryString<DesignationsURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Designations GET() throws ResourceException {
			return (AccountsProto.Account.Designations) super.GET();
		}

		@Override
		public AccountsProto.Account.Designations[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Designations[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDesignationId() {
			return getIdentifier("designations");
		}
	}

	public static DigestURI getDigestURI(Object... ids) {
		return new DigestURI(path(new String[] { "Account", "Digest" }, ids));
	}

	public static class DigestURI extends URI {

		DigestURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<DigestURI> getQueryString() {
			return (QueryString<DigestURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Digest GET() throws ResourceException {
			return (AccountsProto.Account.Digest) super.GET();
		}

		@Override
		public AccountsProto.Account.Digest[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Digest[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZid() {
			return getIdentifier("digest");
		}
	}

	public static DomainURI getDomainURI(Object... ids) {
		return new DomainURI(path(new String[] { "Account", "Domain" }, ids));
	}

	public static class DomainURI extends URI {

		DomainURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<DomainURI> getQueryString() {
			return (QueryString<DomainURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Domain GET() throws ResourceException {
			return (AccountsProto.Account.Domain) super.GET();
		}

		@Override
		public AccountsProto.Account.Domain[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Domain[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomain() {
			return getIdentifier("domain");
		}
	}

	public static GroupURI getGroupURI(Object... ids) {
		return new GroupURI(path(new String[] { "Account", "Group" }, ids));
	}

	public static class GroupURI extends URI {

		GroupURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<GroupURI> getQueryString() {
			return (QueryString<GroupURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Group GET() throws ResourceException {
			return (AccountsProto.Account.Group) super.GET();
		}

		@Override
		public AccountsProto.Account.Group[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Group[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZgid() {
			return getIdentifier("group");
		}
	}

	public static GroupInvitationURI getGroupInvitationURI(Object... ids) {
		return new GroupInvitationURI(path(new String[] { "Account", "Group", "GroupInvitation" }, ids));
	}

	public static class GroupInvitationURI extends URI {

		GroupInvitationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<GroupInvitationURI> getQueryString() {
			return (QueryString<GroupInvitationURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Group.GroupInvitation GET() throws ResourceException {
			return (AccountsProto.Account.Group.GroupInvitation) super.GET();
		}

		@Override
		public AccountsProto.Account.Group.GroupInvitation[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Group.GroupInvitation[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZgid() {
			return getIdentifier("group");
		}

		public String getInviteEmailId() {
			return getIdentifier("groupinvitation");
		}
	}

	public static GroupLogoURI getGroupLogoURI(Object... ids) {
		return new GroupLogoURI(path(new String[] { "Account", "Group", "GroupLogo" }, ids));
	}

	public static class GroupLogoURI extends URI {

		GroupLogoURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<GroupLogoURI> getQueryString() {
			return (QueryString<GroupLogoURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Group.GroupLogo GET() throws ResourceException {
			return (AccountsProto.Account.Group.GroupLogo) super.GET();
		}

		@Override
		public AccountsProto.Account.Group.GroupLogo[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Group.GroupLogo[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZgid() {
			return getIdentifier("group");
		}

		public String getViewPermission() {
			return getIdentifier("grouplogo");
		}
	}

	public static GroupMemberURI getGroupMemberURI(Object... ids) {
		return new GroupMemberURI(path(new String[] { "Account", "Group", "GroupMember" }, ids));
	}

	public static class GroupMemberURI extends URI {

		GroupMemberURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<GroupMemberURI> getQueryString() {
			return (QueryString<GroupMemberURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Group.GroupMember GET() throws ResourceException {
			return (AccountsProto.Account.Group.GroupMember) super.GET();
		}

		@Override
		public AccountsProto.Account.Group.GroupMember[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Group.GroupMember[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZgid() {
			return getIdentifier("group");
		}

		public String getZuid() {
			return getIdentifier("groupmember");
		}
	}

	public static GroupPropertiesURI getGroupPropertiesURI(Object... ids) {
		return new GroupPropertiesURI(path(new String[] { "Account", "Group", "GroupProperties" }, ids));
	}

	public static class GroupPropertiesURI extends URI {

		GroupPropertiesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<GroupPropertiesURI> getQueryString() {
			return (QueryString<GroupPropertiesURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Group.GroupProperties GET() throws ResourceException {
			return (AccountsProto.Account.Group.GroupProperties) super.GET();
		}

		@Override
		public AccountsProto.Account.Group.GroupProperties[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Group.GroupProperties[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZgid() {
			return getIdentifier("group");
		}

		public String getPropName() {
			return getIdentifier("groupproperties");
		}
	}

	public static HierarchyNodeURI getHierarchyNodeURI(Object... ids) {
		return new HierarchyNodeURI(path(new String[] { "Account", "Hierarchy", "HierarchyNode" }, ids));
	}

	public static class HierarchyNodeURI extends URI {

		HierarchyNodeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<HierarchyNodeURI> getQueryString() {
			return (QueryString<HierarchyNodeURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Hierarchy.HierarchyNode GET() throws ResourceException {
			return (AccountsProto.Account.Hierarchy.HierarchyNode) super.GET();
		}

		@Override
		public AccountsProto.Account.Hierarchy.HierarchyNode[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Hierarchy.HierarchyNode[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZhid() {
			return getIdentifier("hierarchynode");
		}
	}

	public static I18nURI getI18nURI(Object... ids) {
		return new I18nURI(path(new String[] { "Account", "AppAccount", "Lang", "I18n" }, ids));
	}

	public static class I18nURI extends URI {

		I18nURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<I18nURI> getQueryString() {
			return (QueryString<I18nURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.Lang.I18n GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.Lang.I18n) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.Lang.I18n[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.Lang.I18n[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getLanguageCode() {
			return getIdentifier("lang");
		}

		public String getI18NAttributeName() {
			return getIdentifier("i18n");
		}
	}

	public static InvitationURI getInvitationURI(Object... ids) {
		return new InvitationURI(path(new String[] { "Account", "Invitation" }, ids));
	}

	public static class InvitationURI extends URI {

		InvitationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<InvitationURI> getQueryString() {
			return (QueryString<InvitationURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Invitation GET() throws ResourceException {
			return (AccountsProto.Account.Invitation) super.GET();
		}

		@Override
		public AccountsProto.Account.Invitation[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Invitation[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getEmailId() {
			return getIdentifier("invitation");
		}
	}

	public static InvitationDetailsURI getInvitationDetailsURI(Object... ids) {
		return new InvitationDetailsURI(path(new String[] { "Account", "Invitation", "InvitationDetails" }, ids));
	}

	public static class InvitationDetailsURI extends URI {

		InvitationDetailsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<InvitationDetailsURI> getQueryString() {
			return (QueryString<InvitationDetailsURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Invitation.InvitationDetails GET() throws ResourceException {
			return (AccountsProto.Account.Invitation.InvitationDetails) super.GET();
		}

		@Override
		public AccountsProto.Account.Invitation.InvitationDetails[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Invitation.InvitationDetails[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getEmailId() {
			return getIdentifier("invitation");
		}

		public String getZaaid() {
			return getIdentifier("invitationdetails");
		}
	}

	public static JWTConfigurationURI getJWTConfigurationURI(Object... ids) {
		return new JWTConfigurationURI(path(new String[] { "Account", "AuthDomain", "JWTConfiguration" }, ids));
	}

	public static class JWTConfigurationURI extends URI {

		JWTConfigurationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<JWTConfigurationURI> getQueryString() {
			return (QueryString<JWTConfigurationURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AuthDomain.JWTConfiguration GET() throws ResourceException {
			return (AccountsProto.Account.AuthDomain.JWTConfiguration) super.GET();
		}

		@Override
		public AccountsProto.Account.AuthDomain.JWTConfiguration[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AuthDomain.JWTConfiguration[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		public String getKey() {
			return getIdentifier("jwtconfiguration");
		}
	}

	public static JWTParamsURI getJWTParamsURI(Object... ids) {
		return new JWTParamsURI(path(new String[] { "Account", "AuthDomain", "JWTConfiguration", "JWTParams" }, ids));
	}

	public static class JWTParamsURI extends URI {

		JWTParamsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<JWTParamsURI> getQueryString() {
			return (QueryString<JWTParamsURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams GET() throws ResourceException {
			return (AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams) super.GET();
		}

		@Override
		public AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		public String getKey() {
			return getIdentifier("jwtconfiguration");
		}

		public String getParamName() {
			return getIdentifier("jwtparams");
		}
	}

	public static LangURI getLangURI(Object... ids) {
		return new LangURI(path(new String[] { "Account", "AppAccount", "Lang" }, ids));
	}

	public static class LangURI extends URI {

		LangURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<LangURI> getQueryString() {
			return (QueryString<LangURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.Lang GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.Lang) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.Lang[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.Lang[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getLanguageCode() {
			return getIdentifier("lang");
		}
	}

	public static LicenseURI getLicenseURI(Object... ids) {
		return new LicenseURI(path(new String[] { "Account", "AppAccount", "License" }, ids));
	}

	public static class LicenseURI extends URI {

		LicenseURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<LicenseURI> getQueryString() {
			return (QueryString<LicenseURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.License GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.License) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.License[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.License[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getLicenseAttributeKey() {
			return getIdentifier("license");
		}
	}

	public static LocationURI getLocationURI(Object... ids) {
		return new LocationURI(path(new String[] { "Account", "Location" }, ids));
	}

	public static class LocationURI extends URI {

		LocationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<LocationURI> getQueryString() {
			return (QueryString<LocationURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Location GET() throws ResourceException {
			return (AccountsProto.Account.Location) super.GET();
		}

		@Override
		public AccountsProto.Account.Location[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Location[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getLocationName() {
			return getIdentifier("location");
		}
	}

	public static LogoURI getLogoURI(Object... ids) {
		return new LogoURI(path(new String[] { "Account", "Logo" }, ids));
	}

	public static class LogoURI extends URI {

		LogoURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<LogoURI> getQueryString() {
			return (QueryString<LogoURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Logo GET() throws ResourceException {
			return (AccountsProto.Account.Logo) super.GET();
		}

		@Override
		public AccountsProto.Account.Logo[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Logo[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getViewPermission() {
			return getIdentifier("logo");
		}
	}

	public static MFAPolicyURI getMFAPolicyURI(Object... ids) {
		return new MFAPolicyURI(path(new String[] { "Account", "AuthDomain", "MFAPolicy" }, ids));
	}

	public static class MFAPolicyURI extends URI {

		MFAPolicyURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<MFAPolicyURI> getQueryString() {
			return (QueryString<MFAPolicyURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AuthDomain.MFAPolicy GET() throws ResourceException {
			return (AccountsProto.Account.AuthDomain.MFAPolicy) super.GET();
		}

		@Override
		public AccountsProto.Account.AuthDomain.MFAPolicy[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AuthDomain.MFAPolicy[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		public String getEnable() {
			return getIdentifier("mfapolicy");
		}
	}

	public static MobileScreenNameURI getMobileScreenNameURI(Object... ids) {
		return new MobileScreenNameURI(path(new String[] { "Account", "User", "MobileScreenName" }, ids));
	}

	public static class MobileScreenNameURI extends URI {

		MobileScreenNameURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<MobileScreenNameURI> getQueryString() {
			return (QueryString<MobileScreenNameURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.MobileScreenName GET() throws ResourceException {
			return (AccountsProto.Account.User.MobileScreenName) super.GET();
		}

		@Override
		public AccountsProto.Account.User.MobileScreenName[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.MobileScreenName[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getMobileScreenName() {
			return getIdentifier("mobilescreenname");
		}
	}

	public static OAuthAccessGrantURI getOAuthAccessGrantURI(Object... ids) {
		return new OAuthAccessGrantURI(path(new String[] { "Account", "User", "OAuthAccessGrant" }, ids));
	}

	public static class OAuthAccessGrantURI extends URI {

		OAuthAccessGrantURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthAccessGrantURI> getQueryString() {
			return (QueryString<OAuthAccessGrantURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.OAuthAccessGrant GET() throws ResourceException {
			return (AccountsProto.Account.User.OAuthAccessGrant) super.GET();
		}

		@Override
		public AccountsProto.Account.User.OAuthAccessGrant[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.OAuthAccessGrant[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getCreatedTime() {
			return getIdentifier("oauthaccessgrant");
		}
	}

	public static OAuthAccessGrantScopesURI getOAuthAccessGrantScopesURI(Object... ids) {
		return new OAuthAccessGrantScopesURI(path(new String[] { "Account", "User", "OAuthAccessGrant", "OAuthAccessGrantScopes" }, ids));
	}

	public static class OAuthAccessGrantScopesURI extends URI {

		OAuthAccessGrantScopesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthAccessGrantScopesURI> getQueryString() {
			return (QueryString<OAuthAccessGrantScopesURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes GET() throws ResourceException {
			return (AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes) super.GET();
		}

		@Override
		public AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getCreatedTime() {
			return getIdentifier("oauthaccessgrant");
		}

		public String getScopeId() {
			return getIdentifier("oauthaccessgrantscopes");
		}
	}

	public static OAuthAllowedClientsURI getOAuthAllowedClientsURI(Object... ids) {
		return new OAuthAllowedClientsURI(path(new String[] { "Account", "User", "OAuthAllowedClients" }, ids));
	}

	public static class OAuthAllowedClientsURI extends URI {

		OAuthAllowedClientsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthAllowedClientsURI> getQueryString() {
			return (QueryString<OAuthAllowedClientsURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.OAuthAllowedClients GET() throws ResourceException {
			return (AccountsProto.Account.User.OAuthAllowedClients) super.GET();
		}

		@Override
		public AccountsProto.Account.User.OAuthAllowedClients[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.OAuthAllowedClients[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getAllowedClientZid() {
			return getIdentifier("oauthallowedclients");
		}
	}

	public static OAuthSessionGrantURI getOAuthSessionGrantURI(Object... ids) {
		return new OAuthSessionGrantURI(path(new String[] { "Account", "User", "UserAllDomainsToken", "OAuthSessionGrant" }, ids));
	}

	public static class OAuthSessionGrantURI extends URI {

		OAuthSessionGrantURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthSessionGrantURI> getQueryString() {
			return (QueryString<OAuthSessionGrantURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken.OAuthSessionGrant GET() throws ResourceException {
			return (AccountsProto.Account.User.UserAllDomainsToken.OAuthSessionGrant) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken.OAuthSessionGrant[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserAllDomainsToken.OAuthSessionGrant[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getToken() {
			return getIdentifier("useralldomainstoken");
		}

		public String getOrgInfo() {
			return getIdentifier("oauthsessiongrant");
		}
	}

	public static OneAuthPreferenceURI getOneAuthPreferenceURI(Object... ids) {
		return new OneAuthPreferenceURI(path(new String[] { "Account", "User", "OneAuthPreference" }, ids));
	}

	public static class OneAuthPreferenceURI extends URI {

		OneAuthPreferenceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OneAuthPreferenceURI> getQueryString() {
			return (QueryString<OneAuthPreferenceURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.OneAuthPreference GET() throws ResourceException {
			return (AccountsProto.Account.User.OneAuthPreference) super.GET();
		}

		@Override
		public AccountsProto.Account.User.OneAuthPreference[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.OneAuthPreference[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getRestrictSignin() {
			return getIdentifier("oneauthpreference");
		}
	}

	public static OpenIdURI getOpenIdURI(Object... ids) {
		return new OpenIdURI(path(new String[] { "Account", "User", "OpenId" }, ids));
	}

	public static class OpenIdURI extends URI {

		OpenIdURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OpenIdURI> getQueryString() {
			return (QueryString<OpenIdURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.OpenId GET() throws ResourceException {
			return (AccountsProto.Account.User.OpenId) super.GET();
		}

		@Override
		public AccountsProto.Account.User.OpenId[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.OpenId[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getOpenId() {
			return getIdentifier("openid");
		}
	}

	public static ParentGroupURI getParentGroupURI(Object... ids) {
		return new ParentGroupURI(path(new String[] { "Account", "Group", "ParentGroup" }, ids));
	}

	public static class ParentGroupURI extends URI {

		ParentGroupURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ParentGroupURI> getQueryString() {
			return (QueryString<ParentGroupURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Group.ParentGroup GET() throws ResourceException {
			return (AccountsProto.Account.Group.ParentGroup) super.GET();
		}

		@Override
		public AccountsProto.Account.Group.ParentGroup[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Group.ParentGroup[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZgid() {
			return getIdentifier("group");
		}

		public String getParentZgid() {
			return getIdentifier("parentgroup");
		}
	}

	public static PasswordURI getPasswordURI(Object... ids) {
		return new PasswordURI(path(new String[] { "Account", "User", "Password" }, ids));
	}

	public static class PasswordURI extends URI {

		PasswordURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<PasswordURI> getQueryString() {
			return (QueryString<PasswordURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.Password GET() throws ResourceException {
			return (AccountsProto.Account.User.Password) super.GET();
		}

		@Override
		public AccountsProto.Account.User.Password[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.Password[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getModifiedTime() {
			return getIdentifier("password");
		}
	}

	public static PasswordHistoryURI getPasswordHistoryURI(Object... ids) {
		return new PasswordHistoryURI(path(new String[] { "Account", "User", "PasswordHistory" }, ids));
	}

	public static class PasswordHistoryURI extends URI {

		PasswordHistoryURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<PasswordHistoryURI> getQueryString() {
			return (QueryString<PasswordHistoryURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.PasswordHistory GET() throws ResourceException {
			return (AccountsProto.Account.User.PasswordHistory) super.GET();
		}

		@Override
		public AccountsProto.Account.User.PasswordHistory[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.PasswordHistory[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getPassword() {
			return getIdentifier("passwordhistory");
		}
	}

	public static PasswordPolicyURI getPasswordPolicyURI(Object... ids) {
		return new PasswordPolicyURI(path(new String[] { "Account", "AuthDomain", "PasswordPolicy" }, ids));
	}

	public static class PasswordPolicyURI extends URI {

		PasswordPolicyURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<PasswordPolicyURI> getQueryString() {
			return (QueryString<PasswordPolicyURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AuthDomain.PasswordPolicy GET() throws ResourceException {
			return (AccountsProto.Account.AuthDomain.PasswordPolicy) super.GET();
		}

		@Override
		public AccountsProto.Account.AuthDomain.PasswordPolicy[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AuthDomain.PasswordPolicy[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		public String getMinLen() {
			return getIdentifier("passwordpolicy");
		}
	}

	public static PolicyURI getPolicyURI(Object... ids) {
		return new PolicyURI(path(new String[] { "Account", "Policy" }, ids));
	}

	public static class PolicyURI extends URI {

		PolicyURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<PolicyURI> getQueryString() {
			return (QueryString<PolicyURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Policy GET() throws ResourceException {
			return (AccountsProto.Account.Policy) super.GET();
		}

		@Override
		public AccountsProto.Account.Policy[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Policy[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getPolicyKey() {
			return getIdentifier("policy");
		}
	}

	public static PortalAccountMappingURI getPortalAccountMappingURI(Object... ids) {
		return new PortalAccountMappingURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "PortalAccountMapping" }, ids));
	}

	public static class PortalAccountMappingURI extends URI {

		PortalAccountMappingURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<PortalAccountMappingURI> getQueryString() {
			return (QueryString<PortalAccountMappingURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.PortalAccountMapping GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.AppAccountService.PortalAccountMapping) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.AppAccountService.PortalAccountMapping[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.AppAccountService.PortalAccountMapping[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getZuid() {
			return getIdentifier("appaccountservice");
		}

		public String getAccountName() {
			return getIdentifier("portalaccountmapping");
		}
	}

	public static PortalMappingURI getPortalMappingURI(Object... ids) {
		return new PortalMappingURI(path(new String[] { "Account", "ClientPortalOrgType", "PortalMapping" }, ids));
	}

	public static class PortalMappingURI extends URI {

		PortalMappingURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<PortalMappingURI> getQueryString() {
			return (QueryString<PortalMappingURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.ClientPortalOrgType.PortalMapping GET() throws ResourceException {
			return (AccountsProto.Account.ClientPortalOrgType.PortalMapping) super.GET();
		}

		@Override
		public AccountsProto.Account.ClientPortalOrgType.PortalMapping[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.ClientPortalOrgType.PortalMapping[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("portalmapping");
		}
	}

	public static PreferenceURI getPreferenceURI(Object... ids) {
		return new PreferenceURI(path(new String[] { "Account", "User", "Preference" }, ids));
	}

	public static class PreferenceURI extends URI {

		PreferenceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<PreferenceURI> getQueryString() {
			return (QueryString<PreferenceURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.Preference GET() throws ResourceException {
			return (AccountsProto.Account.User.Preference) super.GET();
		}

		@Override
		public AccountsProto.Account.User.Preference[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.Preference[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getNewsLetterSubscription() {
			return getIdentifier("preference");
		}
	}

	public static PropertiesURI getPropertiesURI(Object... ids) {
		return new PropertiesURI(path(new String[] { "Account", "User", "Properties" }, ids));
	}

	public static class PropertiesURI extends URI {

		PropertiesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<PropertiesURI> getQueryString() {
			return (QueryString<PropertiesURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.Properties GET() throws ResourceException {
			return (AccountsProto.Account.User.Properties) super.GET();
		}

		@Override
		public AccountsProto.Account.User.Properties[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.Properties[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getPropName() {
			return getIdentifier("properties");
		}
	}

	public static RebrandURI getRebrandURI(Object... ids) {
		return new RebrandURI(path(new String[] { "Account", "AppAccount", "Rebrand" }, ids));
	}

	public static class RebrandURI extends URI {

		RebrandURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<RebrandURI> getQueryString() {
			return (QueryString<RebrandURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.Rebrand GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.Rebrand) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.Rebrand[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.Rebrand[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getRebrandAttributeKey() {
			return getIdentifier("rebrand");
		}
	}

	public static RebrandL10nURI getRebrandL10nURI(Object... ids) {
		return new RebrandL10nURI(path(new String[] { "Account", "AppAccount", "Lang", "RebrandL10n" }, ids));
	}

	public static class RebrandL10nURI extends URI {

		RebrandL10nURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<RebrandL10nURI> getQueryString() {
			return (QueryString<RebrandL10nURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.Lang.RebrandL10n GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.Lang.RebrandL10n) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.Lang.RebrandL10n[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.Lang.RebrandL10n[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getLanguageCode() {
			return getIdentifier("lang");
		}

		public String getRebrandAttributeName() {
			return getIdentifier("rebrandl10n");
		}
	}

	public static RecoveryCodeURI getRecoveryCodeURI(Object... ids) {
		return new RecoveryCodeURI(path(new String[] { "Account", "User", "RecoveryCode" }, ids));
	}

	public static class RecoveryCodeURI extends URI {

		RecoveryCodeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<RecoveryCodeURI> getQueryString() {
			return (QueryString<RecoveryCodeURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.RecoveryCode GET() throws ResourceException {
			return (AccountsProto.Account.User.RecoveryCode) super.GET();
		}

		@Override
		public AccountsProto.Account.User.RecoveryCode[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.RecoveryCode[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getRecoveryCode() {
			return getIdentifier("recoverycode");
		}
	}

	public static RegisterURI getRegisterURI(Object... ids) {
		return new RegisterURI(path(new String[] { "Register" }, ids));
	}

	public static class RegisterURI extends URI {

		RegisterURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<RegisterURI> getQueryString() {
			return (QueryString<RegisterURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Register GET() throws ResourceException {
			return (AccountsProto.Register) super.GET();
		}

		@Override
		public AccountsProto.Register[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Register[].class);
		}

		public String getZaid() {
			return getIdentifier("register");
		}
	}

	public static ResourceMappingURI getResourceMappingURI(Object... ids) {
		return new ResourceMappingURI(path(new String[] { "Account", "Automation", "ResourceAction", "ResourceMapping" }, ids));
	}

	public static class ResourceMappingURI extends URI {

		ResourceMappingURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ResourceMappingURI> getQueryString() {
			return (QueryString<ResourceMappingURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.Automation.ResourceAction.ResourceMapping GET() throws ResourceException {
			return (AccountsProto.Account.Automation.ResourceAction.ResourceMapping) super.GET();
		}

		@Override
		public AccountsProto.Account.Automation.ResourceAction.ResourceMapping[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.Automation.ResourceAction.ResourceMapping[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getAutomationName() {
			return getIdentifier("automation");
		}

		public String getResourceActionId() {
			return getIdentifier("resourceaction");
		}

		public String getSrcColumnName() {
			return getIdentifier("resourcemapping");
		}
	}

	public static SAMLAppURI getSAMLAppURI(Object... ids) {
		return new SAMLAppURI(path(new String[] { "Account", "SAMLApp" }, ids));
	}

	public static class SAMLAppURI extends URI {

		SAMLAppURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SAMLAppURI> getQueryString() {
			return (QueryString<SAMLAppURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.SAMLApp GET() throws ResourceException {
			return (AccountsProto.Account.SAMLApp) super.GET();
		}

		@Override
		public AccountsProto.Account.SAMLApp[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.SAMLApp[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZid() {
			return getIdentifier("samlapp");
		}
	}

	public static SAMLAppLogoURI getSAMLAppLogoURI(Object... ids) {
		return new SAMLAppLogoURI(path(new String[] { "Account", "SAMLApp", "SAMLAppLogo" }, ids));
	}

	public static class SAMLAppLogoURI extends URI {

		SAMLAppLogoURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SAMLAppLogoURI> getQueryString() {
			return (QueryString<SAMLAppLogoURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.SAMLApp.SAMLAppLogo GET() throws ResourceException {
			return (AccountsProto.Account.SAMLApp.SAMLAppLogo) super.GET();
		}

		@Override
		public AccountsProto.Account.SAMLApp.SAMLAppLogo[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.SAMLApp.SAMLAppLogo[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZid() {
			return getIdentifier("samlapp");
		}

		public String getCreatedTime() {
			return getIdentifier("samlapplogo");
		}
	}

	public static SAMLAttributeURI getSAMLAttributeURI(Object... ids) {
		return new SAMLAttributeURI(path(new String[] { "Account", "SAMLApp", "SAMLAttribute" }, ids));
	}

	public static class SAMLAttributeURI extends URI {

		SAMLAttributeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SAMLAttributeURI> getQueryString() {
			return (QueryString<SAMLAttributeURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.SAMLApp.SAMLAttribute GET() throws ResourceException {
			return (AccountsProto.Account.SAMLApp.SAMLAttribute) super.GET();
		}

		@Override
		public AccountsProto.Account.SAMLApp.SAMLAttribute[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.SAMLApp.SAMLAttribute[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZid() {
			return getIdentifier("samlapp");
		}

		public String getAttributeName() {
			return getIdentifier("samlattribute");
		}
	}

	public static SAMLSpAppURI getSAMLSpAppURI(Object... ids) {
		return new SAMLSpAppURI(path(new String[] { "Account", "AppAccount", "SAMLSpApp" }, ids));
	}

	public static class SAMLSpAppURI extends URI {

		SAMLSpAppURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SAMLSpAppURI> getQueryString() {
			return (QueryString<SAMLSpAppURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.SAMLSpApp GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.SAMLSpApp) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.SAMLSpApp[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.SAMLSpApp[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getAppId() {
			return getIdentifier("samlspapp");
		}
	}

	public static SAMLSpAppAttributeURI getSAMLSpAppAttributeURI(Object... ids) {
		return new SAMLSpAppAttributeURI(path(new String[] { "Account", "AppAccount", "SAMLSpApp", "SAMLSpAppAttribute" }, ids));
	}

	public static class SAMLSpAppAttributeURI extends URI {

		SAMLSpAppAttributeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SAMLSpAppAttributeURI> getQueryString() {
			return (QueryString<SAMLSpAppAttributeURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getAppId() {
			return getIdentifier("samlspapp");
		}

		public String getAttributeName() {
			return getIdentifier("samlspappattribute");
		}
	}

	public static SAMLSpAppLogoURI getSAMLSpAppLogoURI(Object... ids) {
		return new SAMLSpAppLogoURI(path(new String[] { "Account", "AppAccount", "SAMLSpApp", "SAMLSpAppLogo" }, ids));
	}

	public static class SAMLSpAppLogoURI extends URI {

		SAMLSpAppLogoURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SAMLSpAppLogoURI> getQueryString() {
			return (QueryString<SAMLSpAppLogoURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getAppId() {
			return getIdentifier("samlspapp");
		}

		public String getCreatedTime() {
			return getIdentifier("samlspapplogo");
		}
	}

	public static SAMLSpUserURI getSAMLSpUserURI(Object... ids) {
		return new SAMLSpUserURI(path(new String[] { "Account", "AppAccount", "SAMLSpApp", "SAMLSpUser" }, ids));
	}

	public static class SAMLSpUserURI extends URI {

		SAMLSpUserURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SAMLSpUserURI> getQueryString() {
			return (QueryString<SAMLSpUserURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getAppId() {
			return getIdentifier("samlspapp");
		}

		public String getZid() {
			return getIdentifier("samlspuser");
		}
	}

	public static SAMLUserURI getSAMLUserURI(Object... ids) {
		return new SAMLUserURI(path(new String[] { "Account", "SAMLApp", "SAMLUser" }, ids));
	}

	public static class SAMLUserURI extends URI {

		SAMLUserURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SAMLUserURI> getQueryString() {
			return (QueryString<SAMLUserURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.SAMLApp.SAMLUser GET() throws ResourceException {
			return (AccountsProto.Account.SAMLApp.SAMLUser) super.GET();
		}

		@Override
		public AccountsProto.Account.SAMLApp.SAMLUser[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.SAMLApp.SAMLUser[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZid() {
			return getIdentifier("samlapp");
		}
	}

	public static SamlURI getSamlURI(Object... ids) {
		return new SamlURI(path(new String[] { "Account", "AuthDomain", "Saml" }, ids));
	}

	public static class SamlURI extends URI {

		SamlURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SamlURI> getQueryString() {
			return (QueryString<SamlURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AuthDomain.Saml GET() throws ResourceException {
			return (AccountsProto.Account.AuthDomain.Saml) super.GET();
		}

		@Override
		public AccountsProto.Account.AuthDomain.Saml[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AuthDomain.Saml[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		public String getPublicKey() {
			return getIdentifier("saml");
		}
	}

	public static SamlAppSessionIndexURI getSamlAppSessionIndexURI(Object... ids) {
		return new SamlAppSessionIndexURI(path(new String[] { "Account", "User", "UserAllDomainsToken", "SamlAppSessionIndex" }, ids));
	}

	public static class SamlAppSessionIndexURI extends URI {

		SamlAppSessionIndexURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SamlAppSessionIndexURI> getQueryString() {
			return (QueryString<SamlAppSessionIndexURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex GET() throws ResourceException {
			return (AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getToken() {
			return getIdentifier("useralldomainstoken");
		}

		public String getAppId() {
			return getIdentifier("samlappsessionindex");
		}
	}

	public static ScreenNameURI getScreenNameURI(Object... ids) {
		return new ScreenNameURI(path(new String[] { "Account", "User", "ScreenName" }, ids));
	}

	public static class ScreenNameURI extends URI {

		ScreenNameURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ScreenNameURI> getQueryString() {
			return (QueryString<ScreenNameURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.ScreenName GET() throws ResourceException {
			return (AccountsProto.Account.User.ScreenName) super.GET();
		}

		@Override
		public AccountsProto.Account.User.ScreenName[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.ScreenName[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getIsZohoEmailId() {
			return getIdentifier("screenname");
		}
	}

	public static SecretKeyURI getSecretKeyURI(Object... ids) {
		return new SecretKeyURI(path(new String[] { "Account", "SecretKey" }, ids));
	}

	public static class SecretKeyURI extends URI {

		SecretKeyURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SecretKeyURI> getQueryString() {
			return (QueryString<SecretKeyURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.SecretKey GET() throws ResourceException {
			return (AccountsProto.Account.SecretKey) super.GET();
		}

		@Override
		public AccountsProto.Account.SecretKey[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.SecretKey[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getSecretKey() {
			return getIdentifier("secretkey");
		}
	}

	public static SecurityQAURI getSecurityQAURI(Object... ids) {
		return new SecurityQAURI(path(new String[] { "Account", "User", "SecurityQA" }, ids));
	}

	public static class SecurityQAURI extends URI {

		SecurityQAURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SecurityQAURI> getQueryString() {
			return (QueryString<SecurityQAURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.SecurityQA GET() throws ResourceException {
			return (AccountsProto.Account.User.SecurityQA) super.GET();
		}

		@Override
		public AccountsProto.Account.User.SecurityQA[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.SecurityQA[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getModifiedTime() {
			return getIdentifier("securityqa");
		}
	}

	public static SigninPreferenceURI getSigninPreferenceURI(Object... ids) {
		return new SigninPreferenceURI(path(new String[] { "Account", "User", "SigninPreference" }, ids));
	}

	public static class SigninPreferenceURI extends URI {

		SigninPreferenceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SigninPreferenceURI> getQueryString() {
			return (QueryString<SigninPreferenceURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.SigninPreference GET() throws ResourceException {
			return (AccountsProto.Account.User.SigninPreference) super.GET();
		}

		@Override
		public AccountsProto.Account.User.SigninPreference[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.SigninPreference[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getDefaultPreference() {
			return getIdentifier("signinpreference");
		}
	}

	public static TemplateURI getTemplateURI(Object... ids) {
		return new TemplateURI(path(new String[] { "Account", "AppAccount", "Template" }, ids));
	}

	public static class TemplateURI extends URI {

		TemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<TemplateURI> getQueryString() {
			return (QueryString<TemplateURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AppAccount.Template GET() throws ResourceException {
			return (AccountsProto.Account.AppAccount.Template) super.GET();
		}

		@Override
		public AccountsProto.Account.AppAccount.Template[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AppAccount.Template[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getTemplateName() {
			return getIdentifier("template");
		}
	}

	public static TokenPairAuthTokenURI getTokenPairAuthTokenURI(Object... ids) {
		return new TokenPairAuthTokenURI(path(new String[] { "Account", "User", "UserAllDomainsToken", "TokenPairAuthToken" }, ids));
	}

	public static class TokenPairAuthTokenURI extends URI {

		TokenPairAuthTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<TokenPairAuthTokenURI> getQueryString() {
			return (QueryString<TokenPairAuthTokenURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken GET() throws ResourceException {
			return (AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getToken() {
			return getIdentifier("useralldomainstoken");
		}

		public String getAuthToken() {
			return getIdentifier("tokenpairauthtoken");
		}
	}

	public static TrustedDomainURI getTrustedDomainURI(Object... ids) {
		return new TrustedDomainURI(path(new String[] { "Account", "User", "TrustedDomain" }, ids));
	}

	public static class TrustedDomainURI extends URI {

		TrustedDomainURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<TrustedDomainURI> getQueryString() {
			return (QueryString<TrustedDomainURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.TrustedDomain GET() throws ResourceException {
			return (AccountsProto.Account.User.TrustedDomain) super.GET();
		}

		@Override
		public AccountsProto.Account.User.TrustedDomain[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.TrustedDomain[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getTrustedDomain() {
			return getIdentifier("trusteddomain");
		}
	}

	public static UserURI getUserURI(Object... ids) {
		return new UserURI(path(new String[] { "Account", "User" }, ids));
	}

	public static class UserURI extends URI {

		UserURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserURI> getQueryString() {
			return (QueryString<UserURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User GET() throws ResourceException {
			return (AccountsProto.Account.User) super.GET();
		}

		@Override
		public AccountsProto.Account.User[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}
	}

	public static UserAccountsPropertiesURI getUserAccountsPropertiesURI(Object... ids) {
		return new UserAccountsPropertiesURI(path(new String[] { "Account", "User", "UserAccountsProperties" }, ids));
	}

	public static class UserAccountsPropertiesURI extends URI {

		UserAccountsPropertiesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserAccountsPropertiesURI> getQueryString() {
			return (QueryString<UserAccountsPropertiesURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserAccountsProperties GET() throws ResourceException {
			return (AccountsProto.Account.User.UserAccountsProperties) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserAccountsProperties[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserAccountsProperties[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getLastLoginTime() {
			return getIdentifier("useraccountsproperties");
		}
	}

	public static UserAllDomainsTokenURI getUserAllDomainsTokenURI(Object... ids) {
		return new UserAllDomainsTokenURI(path(new String[] { "Account", "User", "UserAllDomainsToken" }, ids));
	}

	public static class UserAllDomainsTokenURI extends URI {

		UserAllDomainsTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserAllDomainsTokenURI> getQueryString() {
			return (QueryString<UserAllDomainsTokenURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken GET() throws ResourceException {
			return (AccountsProto.Account.User.UserAllDomainsToken) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserAllDomainsToken[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getToken() {
			return getIdentifier("useralldomainstoken");
		}
	}

	public static UserAuthorizedIpURI getUserAuthorizedIpURI(Object... ids) {
		return new UserAuthorizedIpURI(path(new String[] { "Account", "User", "UserAuthorizedIp" }, ids));
	}

	public static class UserAuthorizedIpURI extends URI {

		UserAuthorizedIpURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserAuthorizedIpURI> getQueryString() {
			return (QueryString<UserAuthorizedIpURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserAuthorizedIp GET() throws ResourceException {
			return (AccountsProto.Account.User.UserAuthorizedIp) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserAuthorizedIp[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserAuthorizedIp[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getIpName() {
			return getIdentifier("userauthorizedip");
		}
	}

	public static UserBaseDomainTokenURI getUserBaseDomainTokenURI(Object... ids) {
		return new UserBaseDomainTokenURI(path(new String[] { "Account", "User", "UserAllDomainsToken", "UserBaseDomainToken" }, ids));
	}

	public static class UserBaseDomainTokenURI extends URI {

		UserBaseDomainTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserBaseDomainTokenURI> getQueryString() {
			return (QueryString<UserBaseDomainTokenURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken GET() throws ResourceException {
			return (AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getToken() {
			return getIdentifier("useralldomainstoken");
		}

		public String getBaseDomainToken() {
			return getIdentifier("userbasedomaintoken");
		}
	}

	public static UserCustomFieldURI getUserCustomFieldURI(Object... ids) {
		return new UserCustomFieldURI(path(new String[] { "Account", "User", "UserCustomField" }, ids));
	}

	public static class UserCustomFieldURI extends URI {

		UserCustomFieldURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserCustomFieldURI> getQueryString() {
			return (QueryString<UserCustomFieldURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserCustomField GET() throws ResourceException {
			return (AccountsProto.Account.User.UserCustomField) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserCustomField[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserCustomField[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getC1() {
			return getIdentifier("usercustomfield");
		}
	}

	public static UserDeviceURI getUserDeviceURI(Object... ids) {
		return new UserDeviceURI(path(new String[] { "Account", "User", "UserDevice" }, ids));
	}

	public static class UserDeviceURI extends URI {

		UserDeviceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserDeviceURI> getQueryString() {
			return (QueryString<UserDeviceURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserDevice GET() throws ResourceException {
			return (AccountsProto.Account.User.UserDevice) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserDevice[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserDevice[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getAppId() {
			return getIdentifier("userdevice");
		}
	}

	public static UserDomainURI getUserDomainURI(Object... ids) {
		return new UserDomainURI(path(new String[] { "Account", "AuthDomain", "UserDomain" }, ids));
	}

	public static class UserDomainURI extends URI {

		UserDomainURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserDomainURI> getQueryString() {
			return (QueryString<UserDomainURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.AuthDomain.UserDomain GET() throws ResourceException {
			return (AccountsProto.Account.AuthDomain.UserDomain) super.GET();
		}

		@Override
		public AccountsProto.Account.AuthDomain.UserDomain[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.AuthDomain.UserDomain[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		public String getZuid() {
			return getIdentifier("userdomain");
		}
	}

	public static UserEmailURI getUserEmailURI(Object... ids) {
		return new UserEmailURI(path(new String[] { "Account", "User", "UserEmail" }, ids));
	}

	public static class UserEmailURI extends URI {

		UserEmailURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserEmailURI> getQueryString() {
			return (QueryString<UserEmailURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserEmail GET() throws ResourceException {
			return (AccountsProto.Account.User.UserEmail) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserEmail[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserEmail[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getEmailId() {
			return getIdentifier("useremail");
		}
	}

	public static UserExtendedInfoURI getUserExtendedInfoURI(Object... ids) {
		return new UserExtendedInfoURI(path(new String[] { "Account", "User", "UserExtendedInfo" }, ids));
	}

	public static class UserExtendedInfoURI extends URI {

		UserExtendedInfoURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserExtendedInfoURI> getQueryString() {
			return (QueryString<UserExtendedInfoURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserExtendedInfo GET() throws ResourceException {
			return (AccountsProto.Account.User.UserExtendedInfo) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserExtendedInfo[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserExtendedInfo[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getDesignationId() {
			return getIdentifier("userextendedinfo");
		}
	}

	public static UserInfoURI getUserInfoURI(Object... ids) {
		return new UserInfoURI(path(new String[] { "Account", "User", "UserInfo" }, ids));
	}

	public static class UserInfoURI extends URI {

		UserInfoURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserInfoURI> getQueryString() {
			return (QueryString<UserInfoURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserInfo GET() throws ResourceException {
			return (AccountsProto.Account.User.UserInfo) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserInfo[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserInfo[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getState() {
			return getIdentifier("userinfo");
		}
	}

	public static UserLocationURI getUserLocationURI(Object... ids) {
		return new UserLocationURI(path(new String[] { "Account", "User", "UserLocation" }, ids));
	}

	public static class UserLocationURI extends URI {

		UserLocationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserLocationURI> getQueryString() {
			return (QueryString<UserLocationURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserLocation GET() throws ResourceException {
			return (AccountsProto.Account.User.UserLocation) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserLocation[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserLocation[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}
	}

	public static UserMailFetchLocationURI getUserMailFetchLocationURI(Object... ids) {
		return new UserMailFetchLocationURI(path(new String[] { "Account", "User", "UserMailFetchLocation" }, ids));
	}

	public static class UserMailFetchLocationURI extends URI {

		UserMailFetchLocationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserMailFetchLocationURI> getQueryString() {
			return (QueryString<UserMailFetchLocationURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserMailFetchLocation GET() throws ResourceException {
			return (AccountsProto.Account.User.UserMailFetchLocation) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserMailFetchLocation[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserMailFetchLocation[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getLocationId() {
			return getIdentifier("usermailfetchlocation");
		}
	}

	public static UserMobileURI getUserMobileURI(Object... ids) {
		return new UserMobileURI(path(new String[] { "Account", "User", "UserMobile" }, ids));
	}

	public static class UserMobileURI extends URI {

		UserMobileURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserMobileURI> getQueryString() {
			return (QueryString<UserMobileURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserMobile GET() throws ResourceException {
			return (AccountsProto.Account.User.UserMobile) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserMobile[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserMobile[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getVerifyType() {
			return getIdentifier("usermobile");
		}
	}

	public static UserOAuthAppsURI getUserOAuthAppsURI(Object... ids) {
		return new UserOAuthAppsURI(path(new String[] { "Account", "User", "UserOAuthApps" }, ids));
	}

	public static class UserOAuthAppsURI extends URI {

		UserOAuthAppsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserOAuthAppsURI> getQueryString() {
			return (QueryString<UserOAuthAppsURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserOAuthApps GET() throws ResourceException {
			return (AccountsProto.Account.User.UserOAuthApps) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserOAuthApps[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserOAuthApps[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getAppClientZid() {
			return getIdentifier("useroauthapps");
		}
	}

	public static UserPhotoURI getUserPhotoURI(Object... ids) {
		return new UserPhotoURI(path(new String[] { "Account", "User", "UserPhoto" }, ids));
	}

	public static class UserPhotoURI extends URI {

		UserPhotoURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserPhotoURI> getQueryString() {
			return (QueryString<UserPhotoURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserPhoto GET() throws ResourceException {
			return (AccountsProto.Account.User.UserPhoto) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserPhoto[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserPhoto[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getViewPermission() {
			return getIdentifier("userphoto");
		}
	}

	public static UserSecretKeyURI getUserSecretKeyURI(Object... ids) {
		return new UserSecretKeyURI(path(new String[] { "Account", "User", "UserSecretKey" }, ids));
	}

	public static class UserSecretKeyURI extends URI {

		UserSecretKeyURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserSecretKeyURI> getQueryString() {
			return (QueryString<UserSecretKeyURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserSecretKey GET() throws ResourceException {
			return (AccountsProto.Account.User.UserSecretKey) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserSecretKey[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserSecretKey[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getTokenId() {
			return getIdentifier("usersecretkey");
		}
	}

	public static UserServiceDetailsURI getUserServiceDetailsURI(Object... ids) {
		return new UserServiceDetailsURI(path(new String[] { "Account", "User", "UserServiceDetails" }, ids));
	}

	public static class UserServiceDetailsURI extends URI {

		UserServiceDetailsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserServiceDetailsURI> getQueryString() {
			return (QueryString<UserServiceDetailsURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserServiceDetails GET() throws ResourceException {
			return (AccountsProto.Account.User.UserServiceDetails) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserServiceDetails[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserServiceDetails[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getAppId() {
			return getIdentifier("userservicedetails");
		}
	}

	public static UserServicePreferenceURI getUserServicePreferenceURI(Object... ids) {
		return new UserServicePreferenceURI(path(new String[] { "Account", "User", "UserServiceDetails", "UserServicePreference" }, ids));
	}

	public static class UserServicePreferenceURI extends URI {

		UserServicePreferenceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserServicePreferenceURI> getQueryString() {
			return (QueryString<UserServicePreferenceURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserServiceDetails.UserServicePreference GET() throws ResourceException {
			return (AccountsProto.Account.User.UserServiceDetails.UserServicePreference) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserServiceDetails.UserServicePreference[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserServiceDetails.UserServicePreference[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getAppId() {
			return getIdentifier("userservicedetails");
		}

		public String getPreferenceKey() {
			return getIdentifier("userservicepreference");
		}
	}

	public static UserSigninLocationURI getUserSigninLocationURI(Object... ids) {
		return new UserSigninLocationURI(path(new String[] { "Account", "User", "UserSigninLocation" }, ids));
	}

	public static class UserSigninLocationURI extends URI {

		UserSigninLocationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserSigninLocationURI> getQueryString() {
			return (QueryString<UserSigninLocationURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserSigninLocation GET() throws ResourceException {
			return (AccountsProto.Account.User.UserSigninLocation) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserSigninLocation[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserSigninLocation[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getLocation() {
			return getIdentifier("usersigninlocation");
		}
	}

	public static UserSigninUserAgentURI getUserSigninUserAgentURI(Object... ids) {
		return new UserSigninUserAgentURI(path(new String[] { "Account", "User", "UserSigninLocation", "UserSigninUserAgent" }, ids));
	}

	public static class UserSigninUserAgentURI extends URI {

		UserSigninUserAgentURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserSigninUserAgentURI> getQueryString() {
			return (QueryString<UserSigninUserAgentURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent GET() throws ResourceException {
			return (AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getLocation() {
			return getIdentifier("usersigninlocation");
		}

		public String getUserAgentId() {
			return getIdentifier("usersigninuseragent");
		}
	}

	public static UserSystemPropertiesURI getUserSystemPropertiesURI(Object... ids) {
		return new UserSystemPropertiesURI(path(new String[] { "Account", "User", "UserSystemProperties" }, ids));
	}

	public static class UserSystemPropertiesURI extends URI {

		UserSystemPropertiesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserSystemPropertiesURI> getQueryString() {
			return (QueryString<UserSystemPropertiesURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserSystemProperties GET() throws ResourceException {
			return (AccountsProto.Account.User.UserSystemProperties) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserSystemProperties[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserSystemProperties[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getMailboxExist() {
			return getIdentifier("usersystemproperties");
		}
	}

	public static UserThirdPartySecretKeysURI getUserThirdPartySecretKeysURI(Object... ids) {
		return new UserThirdPartySecretKeysURI(path(new String[] { "Account", "User", "UserThirdPartySecretKeys" }, ids));
	}

	public static class UserThirdPartySecretKeysURI extends URI {

		UserThirdPartySecretKeysURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserThirdPartySecretKeysURI> getQueryString() {
			return (QueryString<UserThirdPartySecretKeysURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserThirdPartySecretKeys GET() throws ResourceException {
			return (AccountsProto.Account.User.UserThirdPartySecretKeys) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserThirdPartySecretKeys[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserThirdPartySecretKeys[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}
	}

	public static UserTokenPairDetailsURI getUserTokenPairDetailsURI(Object... ids) {
		return new UserTokenPairDetailsURI(path(new String[] { "Account", "User", "UserAllDomainsToken", "UserTokenPairDetails" }, ids));
	}

	public static class UserTokenPairDetailsURI extends URI {

		UserTokenPairDetailsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserTokenPairDetailsURI> getQueryString() {
			return (QueryString<UserTokenPairDetailsURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails GET() throws ResourceException {
			return (AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getToken() {
			return getIdentifier("useralldomainstoken");
		}

		public String getDetails() {
			return getIdentifier("usertokenpairdetails");
		}
	}

	public static UserVerificationCodeURI getUserVerificationCodeURI(Object... ids) {
		return new UserVerificationCodeURI(path(new String[] { "Account", "User", "UserVerificationCode" }, ids));
	}

	public static class UserVerificationCodeURI extends URI {

		UserVerificationCodeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserVerificationCodeURI> getQueryString() {
			return (QueryString<UserVerificationCodeURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.UserVerificationCode GET() throws ResourceException {
			return (AccountsProto.Account.User.UserVerificationCode) super.GET();
		}

		@Override
		public AccountsProto.Account.User.UserVerificationCode[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.UserVerificationCode[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getCreatedTime() {
			return getIdentifier("userverificationcode");
		}
	}

	public static YubikeyRegistrationDataURI getYubikeyRegistrationDataURI(Object... ids) {
		return new YubikeyRegistrationDataURI(path(new String[] { "Account", "User", "YubikeyRegistrationData" }, ids));
	}

	public static class YubikeyRegistrationDataURI extends URI {

		YubikeyRegistrationDataURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<YubikeyRegistrationDataURI> getQueryString() {
			return (QueryString<YubikeyRegistrationDataURI>) super.getQueryString();
		}

		@Override
		public AccountsProto.Account.User.YubikeyRegistrationData GET() throws ResourceException {
			return (AccountsProto.Account.User.YubikeyRegistrationData) super.GET();
		}

		@Override
		public AccountsProto.Account.User.YubikeyRegistrationData[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsProto.Account.User.YubikeyRegistrationData[].class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getYubikeyId() {
			return getIdentifier("yubikeyregistrationdata");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		public enum ACE implements ResourceColumn {
			ZID("zid"), PRIVILEGE("privilege"), ACE_TYPE("ace_type"), ATTRIBUTES("attributes"), ACE_INDEX("ace_index");

			private final String column;

			ACE(String column) {
				this.column = column;
			}

			public static String table() {
				return "ACE";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACP implements ResourceColumn {
			OWNER_ZUID("owner_zuid"), OWNER_ZGID("owner_zgid"), RESOURCE_ID("resource_id"), RESOURCE_TYPE("resource_type"), INHERITANCE_FLAGS("inheritance_flags"), ACP_ID("acp_id");

			private final String column;

			ACP(String column) {
				this.column = column;
			}

			public static String table() {
				return "ACP";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNT implements ResourceColumn {
			ACCOUNT_NAME("account_name"), ACCOUNT_TYPE("account_type"), PARENT_ZAID("parent_zaid"), ZAID("zaid"), DISPLAY_NAME("display_name"), CREATED_BY("created_by"), IS_ENABLED("is_enabled"), MODIFIED_TIME("modified_time"), CREATED_TIME("created_time");

			private final String column;

			ACCOUNT(String column) {
				this.column = column;
			}

			public static String table() {
				return "Account";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNTATTRIBUTE implements ResourceColumn {
			ATTRIBUTE_VALUE("attribute_value"), ATTRIBUTE_KEY("attribute_key");

			private final String column;

			ACCOUNTATTRIBUTE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountAttribute";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNTCONFIGURATION implements ResourceColumn {
			CONFIG_NAME("config_name"), CONFIG_VALUE("config_value");

			private final String column;

			ACCOUNTCONFIGURATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountConfiguration";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNTJOINREQUESTS implements ResourceColumn {
			STATUS("status"), ARGS_DATA("args_data"), ZUID("zuid");

			private final String column;

			ACCOUNTJOINREQUESTS(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountJoinRequests";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNTKYC implements ResourceColumn {
			ZUID("zuid"), ORGANISATION_NAME("organisation_name"), INDUSTRY("industry"), EMPLOYEE_COUNT("employee_count"), ORG_CONTACT_EMAILID("org_contact_emailid"), FIRST_NAME("first_name"), LAST_NAME("last_name"), MOBILE_NUMBER("mobile_number"), DESIGNATION("designation"), RESOURCE_INSTANCE("resource_instance");

			private final String column;

			ACCOUNTKYC(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountKYC";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNTKYCCONTACT implements ResourceColumn {
			EMAIL_ID("email_id"), FIRST_NAME("first_name"), LAST_NAME("last_name"), DATA_PROTECTION_OFFICER("data_protection_officer"), PRIVACY_REPRESENTATIVE("privacy_representative"), ACCOUNT_DISPUTE_RESOLUTION("account_dispute_resolution"), BREACH_NOTIFICATION("breach_notification"), SUBPROCESSOR_NOTIFICATION("subprocessor_notification");

			private final String column;

			ACCOUNTKYCCONTACT(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountKYCContact";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNTMEMBER implements ResourceColumn {
			ZID("zid"), ZARID("zarid"), IS_ACTIVE("is_active"), USER_TYPE("user_type"), MODIFIED_TIME("modified_time"), CREATED_TIME("created_time"), ZID_TYPE("zid_type");

			private final String column;

			ACCOUNTMEMBER(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountMember";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNTMEMBERROLE implements ResourceColumn {
			ZARID("zarid");

			private final String column;

			ACCOUNTMEMBERROLE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountMemberRole";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNTOAUTHACCESSGRANT implements ResourceColumn {
			CLIENT_ZID("client_zid"), IP_ADDRESS("ip_address"), USER_AGENT("user_agent");

			private final String column;

			ACCOUNTOAUTHACCESSGRANT(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountOAuthAccessGrant";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNTOAUTHACCESSGRANTSCOPES implements ResourceColumn {
			SCOPE_ID("scope_id"), ALLOWED_OPERATIONS("allowed_operations");

			private final String column;

			ACCOUNTOAUTHACCESSGRANTSCOPES(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountOAuthAccessGrantScopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNTREMOTEAUTHCONF implements ResourceColumn {
			VERIFICATION_URL("verification_url"), SECRET_KEY("secret_key");

			private final String column;

			ACCOUNTREMOTEAUTHCONF(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountRemoteAuthConf";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACCOUNTRESOURCE implements ResourceColumn {
			ZRID("zrid"), PARENT_ZRID("parent_zrid"), PATH_FROM_ROOT("path_from_root"), MOVE_WITH_PARENT("move_with_parent"), ZAAID("zaaid");

			private final String column;

			ACCOUNTRESOURCE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountResource";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ACPSECRET implements ResourceColumn {
			SECRET_KEY("secret_key");

			private final String column;

			ACPSECRET(String column) {
				this.column = column;
			}

			public static String table() {
				return "AcpSecret";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ADDRESS implements ResourceColumn {
			STREET_ADDRESS("street_address"), STATE("state"), POSTAL_CODE("postal_code"), PHONE("phone"), FAX("fax"), MOBILE("mobile"), CITY("city"), COUNTRY("country"), WEBSITE_URL("website_url"), BLOG_URL("blog_url"), POST_BOX("post_box"), COMPANY_NAME("company_name"), LINKEDIN_URL("linkedin_url"), FLICKR_URL("flickr_url"), DELICIOUS_URL("delicious_url"), TIMEZONE("timezone"), LANGUAGE("language"), JOB_TITLE("job_title"), AMAZON_URL("amazon_url"), LOCATION_NAME("location_name"), ADDRESS_TYPE("address_type"), EXTENSION("extension"), SEATING_LOCATION("seating_location"), FACEBOOK_URL("facebook_url"), TWITTER_URL("twitter_url");

			private final String column;

			ADDRESS(String column) {
				this.column = column;
			}

			public static String table() {
				return "Address";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum APPACCOUNT implements ResourceColumn {
			ZAAID("zaaid"), APP_NAME("app_name"), DISPLAY_NAME("display_name"), SCREEN_NAME("screen_name"), SERVICE_TYPE("service_type"), PARENT_ZAAID("parent_zaaid"), DIRECTORY_ZAAID("directory_zaaid"), ZUID("zuid"), DESCRIPTION("description"), ACCOUNT_STATUS("account_status"), ENVIRONMENT("environment"), IS_EXPOSED("is_exposed"), PARENT_ORG_TYPE("parent_org_type"), ROLE_HIERARCHY_ID("role_hierarchy_id"), CREATED_TIME("created_time");

			private final String column;

			APPACCOUNT(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppAccount";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum APPACCOUNTADDRESS implements ResourceColumn {
			ADDRESS_TYPE("address_type"), STREET_ADDRESS("street_address"), STATE("state"), CITY("city"), COUNTRY("country"), POSTAL_CODE("postal_code"), POST_BOX("post_box"), PHONE("phone"), FAX("fax"), MOBILE("mobile"), TIMEZONE("timezone"), LANGUAGE("language"), WEBSITE_URL("website_url"), BLOG_URL("blog_url"), LINKEDIN_URL("linkedin_url"), FLICKR_URL("flickr_url"), DELICIOUS_URL("delicious_url"), AMAZON_URL("amazon_url");

			private final String column;

			APPACCOUNTADDRESS(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppAccountAddress";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum APPACCOUNTCONFIGURATION implements ResourceColumn {
			CONFIG_VALUE("config_value"), CONFIG_NAME("config_name");

			private final String column;

			APPACCOUNTCONFIGURATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppAccountConfiguration";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum APPACCOUNTFINANCIALSETTINGS implements ResourceColumn {
			CURRENCY_CODE("currency_code"), CURRENCY_FORMAT("currency_format");

			private final String column;

			APPACCOUNTFINANCIALSETTINGS(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppAccountFinancialSettings";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum APPACCOUNTLICENSE implements ResourceColumn {
			LICENSE_ATTRIBUTE_KEY("license_attribute_key"), LICENSE_ATTRIBUTE_VALUE("license_attribute_value");

			private final String column;

			APPACCOUNTLICENSE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppAccountLicense";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum APPACCOUNTLOGO implements ResourceColumn {
			VIEW_PERMISSION("view_permission"), CREATED_TIME("created_time"), MODIFIED_TIME("modified_time");

			private final String column;

			APPACCOUNTLOGO(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppAccountLogo";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum APPACCOUNTPOLICY implements ResourceColumn {
			POLICY_KEY("policy_key"), POLICY_VALUE("policy_value");

			private final String column;

			APPACCOUNTPOLICY(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppAccountPolicy";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum APPACCOUNTPREFERENCE implements ResourceColumn {
			;

			private final String column;

			APPACCOUNTPREFERENCE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppAccountPreference";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum APPACCOUNTSERVICE implements ResourceColumn {
			APP_NAME("app_name"), SUB_SERVICE_TYPE("sub_service_type"), DESCRIPTION("description"), ACCOUNT_STATUS("account_status"), ZUID("zuid"), PARENT_ZAAID("parent_zaaid"), DIRECTORY_ZAAID("directory_zaaid"), PARENT_ORG_TYPE("parent_org_type"), CREATED_TIME("created_time"), MODIFIED_TIME("modified_time"), IS_EXPOSED("is_exposed"), ENVIRONMENT("environment");

			private final String column;

			APPACCOUNTSERVICE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppAccountService";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum APPPASSWORD implements ResourceColumn {
			PASSWORD("password"), KEY_LABEL("key_label"), PASSWORD_ID("password_id"), IP_ADDRESS("ip_address"), CREATED_TIME("created_time");

			private final String column;

			APPPASSWORD(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppPassword";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum AUTHDOMAIN implements ResourceColumn {
			DOMAIN_NAME("domain_name"), LOCK_PERIOD("lock_period"), ALLOWED_FAILED_LOGIN_ATTEMPTS("allowed_failed_login_attempts"), DURATION("duration"), ALLOWED_AUTH_TYPES("allowed_auth_types"), IS_ENABLED("is_enabled");

			private final String column;

			AUTHDOMAIN(String column) {
				this.column = column;
			}

			public static String table() {
				return "AuthDomain";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum AUTHDOMAINPOLICY implements ResourceColumn {
			POLICY_KEY("policy_key"), POLICY_VALUE("policy_value");

			private final String column;

			AUTHDOMAINPOLICY(String column) {
				this.column = column;
			}

			public static String table() {
				return "AuthDomainPolicy";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum AUTHDOMAINSIGNUP implements ResourceColumn {
			;

			private final String column;

			AUTHDOMAINSIGNUP(String column) {
				this.column = column;
			}

			public static String table() {
				return "AuthDomainSignUp";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum AUTHSECRET implements ResourceColumn {
			AUTH_SECRET("auth_secret"), IS_INTERNAL("is_internal"), SERVICE_NAME("service_name");

			private final String column;

			AUTHSECRET(String column) {
				this.column = column;
			}

			public static String table() {
				return "AuthSecret";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum AUTHTOKEN implements ResourceColumn {
			CREATED_TIME("created_time"), TOKEN_ID("token_id"), TOKEN("token"), IP_ADDRESS("ip_address"), VALIDITY_PERIOD("validity_period"), TOKEN_TYPE("token_type"), RESOURCE_INSTANCE("resource_instance"), USER_AGENT("user_agent"), IS_ONE_TIME_TOKEN("is_one_time_token"), PARENT_TOKEN_ID("parent_token_id"), SERVICE_DOMAIN("service_domain");

			private final String column;

			AUTHTOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "AuthToken";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum AUTHTOKENDETAILS implements ResourceColumn {
			DETAILS("details");

			private final String column;

			AUTHTOKENDETAILS(String column) {
				this.column = column;
			}

			public static String table() {
				return "AuthTokenDetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum AUTHTOKENSCOPE implements ResourceColumn {
			SCOPE_ID("scope_id");

			private final String column;

			AUTHTOKENSCOPE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AuthTokenScope";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum AUTHORIZEDDEVICES implements ResourceColumn {
			API_TOKEN("api_token"), MDM_TOKEN("mdm_token"), STATUS("status");

			private final String column;

			AUTHORIZEDDEVICES(String column) {
				this.column = column;
			}

			public static String table() {
				return "AuthorizedDevices";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum AUTHORIZEDIP implements ResourceColumn {
			FROM_IP("from_ip"), IPID("ipid"), TO_IP("to_ip"), MODIFIED_TIME("modified_time"), NAME("name");

			private final String column;

			AUTHORIZEDIP(String column) {
				this.column = column;
			}

			public static String table() {
				return "AuthorizedIp";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum AUTOMATION implements ResourceColumn {
			CRITERIA("criteria"), RESOURCE_TO_LISTEN("resource_to_listen"), OPERATION("operation"), TYPE("type"), CHILD_RESOURCES_TO_INCLUDE("child_resources_to_include"), AUTOMATION_NAME("automation_name");

			private final String column;

			AUTOMATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "Automation";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum CPORTALADMIN implements ResourceColumn {
			ZUID("zuid"), ROLE("role");

			private final String column;

			CPORTALADMIN(String column) {
				this.column = column;
			}

			public static String table() {
				return "CPortalAdmin";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum CAPTCHA implements ResourceColumn {
			CAPTCHA_TEXT("captcha_text"), CREATED_TIME("created_time"), DIFFICULTY_LEVEL("difficulty_level"), CAPTCHA_DIGEST("captcha_digest");

			private final String column;

			CAPTCHA(String column) {
				this.column = column;
			}

			public static String table() {
				return "Captcha";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum CLIENTPORTALORGTYPE implements ResourceColumn {
			;

			private final String column;

			CLIENTPORTALORGTYPE(String column) {
				this.column = column;
			}

			public static String table() {
				return "ClientPortalOrgType";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum CUSTOMFIELDS implements ResourceColumn {
			CUSTOM_FIELD_ID("custom_field_id"), COLUMN_NUMBER("column_number"), CUSTOM_FIELD_NAME("custom_field_name"), DATA_TYPE("data_type"), NULLABLE("nullable");

			private final String column;

			CUSTOMFIELDS(String column) {
				this.column = column;
			}

			public static String table() {
				return "CustomFields";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum DESIGNATIONS implements ResourceColumn {
			DESIGNATION_ID("designation_id");

			private final String column;

			DESIGNATIONS(String column) {
				this.column = column;
			}

			public static String table() {
				return "Designations";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum DIGEST implements ResourceColumn {
			ZID("zid"), DIGEST("digest"), SERVICE_URL("service_url"), ZID_TYPE("zid_type"), IS_VALIDATED("is_validated"), ARGS_DATA("args_data"), EXPIRY_TIME("expiry_time"), APP_NAME("app_name"), EMAIL_ID("email_id"), DIGEST_TYPE("digest_type"), RESOURCE_INSTANCE("resource_instance"), CREATED_TIME("created_time");

			private final String column;

			DIGEST(String column) {
				this.column = column;
			}

			public static String table() {
				return "Digest";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum DOMAIN implements ResourceColumn {
			DOMAIN("domain"), IS_PRIMARY("is_primary"), IS_VERIFIED("is_verified"), IS_REGISTERED_BY_ZOHO("is_registered_by_zoho"), CREATED_TIME("created_time"), VERIFICATION_CODE("verification_code"), VERIFICATION_MODE("verification_mode"), VERIFICATION_DATE("verification_date"), VERIFIED_BY("verified_by"), PARENT_DOMAIN("parent_domain"), MODIFIED_TIME("modified_time");

			private final String column;

			DOMAIN(String column) {
				this.column = column;
			}

			public static String table() {
				return "Domain";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum EMAILACTION implements ResourceColumn {
			EMAIL_IDS("email_ids"), EMAIL_TEMPLATE_URI("email_template_uri");

			private final String column;

			EMAILACTION(String column) {
				this.column = column;
			}

			public static String table() {
				return "EmailAction";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum GROUP implements ResourceColumn {
			GROUP_TYPE("group_type"), GROUP_NAME("group_name"), ZGID("zgid"), CREATED_BY("created_by"), MODIFIED_TIME("modified_time"), GROUP_DESCRIPTION("group_description"), IS_ACTIVE("is_active"), CREATED_TIME("created_time"), DEPARTMENT_HEAD("department_head"), PARENT_GROUP_COUNT("parent_group_count"), RESOURCE_INSTANCE("resource_instance");

			private final String column;

			GROUP(String column) {
				this.column = column;
			}

			public static String table() {
				return "Group";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum GROUPINVITATION implements ResourceColumn {
			MODIFIED_TIME("modified_time"), INVITE_STATUS("invite_status"), INVITE_ZUID("invite_zuid"), INVITE_EMAIL_ID("invite_email_id"), CREATED_TIME("created_time"), LOGIN_NAME("login_name"), DISPLAY_NAME("display_name"), FULL_NAME("full_name");

			private final String column;

			GROUPINVITATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "GroupInvitation";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum GROUPLOGO implements ResourceColumn {
			VIEW_PERMISSION("view_permission"), CREATED_TIME("created_time"), MODIFIED_TIME("modified_time");

			private final String column;

			GROUPLOGO(String column) {
				this.column = column;
			}

			public static String table() {
				return "GroupLogo";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum GROUPMEMBER implements ResourceColumn {
			ZUID("zuid"), TYPE("type"), MODIFIED_TIME("modified_time"), CREATED_TIME("created_time"), IS_MODERATOR("is_moderator"), IS_ACTIVE("is_active"), LOGIN_NAME("login_name"), DISPLAY_NAME("display_name"), FULL_NAME("full_name");

			private final String column;

			GROUPMEMBER(String column) {
				this.column = column;
			}

			public static String table() {
				return "GroupMember";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum GROUPPROPERTIES implements ResourceColumn {
			PROP_NAME("prop_name"), PROP_VALUE("prop_value");

			private final String column;

			GROUPPROPERTIES(String column) {
				this.column = column;
			}

			public static String table() {
				return "GroupProperties";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum HIERARCHY implements ResourceColumn {
			;

			private final String column;

			HIERARCHY(String column) {
				this.column = column;
			}

			public static String table() {
				return "Hierarchy";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum HIERARCHYNODE implements ResourceColumn {
			PATH_FROM_ROOT("path_from_root"), PARENT_NODE_UNIQUE_ID("parent_node_unique_id"), NODE_UNIQUE_ID("node_unique_id"), MOVE_WITH_PARENT("move_with_parent"), ZHID("zhid");

			private final String column;

			HIERARCHYNODE(String column) {
				this.column = column;
			}

			public static String table() {
				return "HierarchyNode";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum I18N implements ResourceColumn {
			I18_N_ATTRIBUTE_NAME("i18_n_attribute_name"), I18_N_ATTRIBUTE_VALUE("i18_n_attribute_value");

			private final String column;

			I18N(String column) {
				this.column = column;
			}

			public static String table() {
				return "I18n";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum INVITATION implements ResourceColumn {
			EMAIL_ID("email_id"), ARGS_DATA("args_data"), CREATED_TIME("created_time"), INVITE_STATUS("invite_status"), IDP("idp"), FIRST_NAME("first_name"), LAST_NAME("last_name"), FROM_URL("from_url"), RESEND_LIMIT("resend_limit"), IP_ADDRESS("ip_address"), SEND_MAIL("send_mail"), INVITED_BY("invited_by");

			private final String column;

			INVITATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "Invitation";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum INVITATIONDETAILS implements ResourceColumn {
			ZAAID("zaaid"), APP_NAME("app_name"), ACCEPT_URL("accept_url"), REJECT_URL("reject_url"), INVITED_BY("invited_by"), ROLE_NAME("role_name"), STATUS("status"), ARGS_DATA("args_data"), ORG_ROLE("org_role"), APPACCOUNT_INVITATION_ID("appaccount_invitation_id"), REJECT_STATUS("reject_status"), RESEND_LIMIT("resend_limit");

			private final String column;

			INVITATIONDETAILS(String column) {
				this.column = column;
			}

			public static String table() {
				return "InvitationDetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum JWTCONFIGURATION implements ResourceColumn {
			LOGIN_URL("login_url"), LOGOUT_URL("logout_url"), IS_ENABLED("is_enabled"), ALGORITHM("algorithm"), KEY("key");

			private final String column;

			JWTCONFIGURATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "JWTConfiguration";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum JWTPARAMS implements ResourceColumn {
			REQUEST_TYPE("request_type"), PARAM_NAME("param_name"), PARAM_VALUE("param_value");

			private final String column;

			JWTPARAMS(String column) {
				this.column = column;
			}

			public static String table() {
				return "JWTParams";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum LANG implements ResourceColumn {
			LANGUAGE_CODE("language_code");

			private final String column;

			LANG(String column) {
				this.column = column;
			}

			public static String table() {
				return "Lang";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum LICENSE implements ResourceColumn {
			LICENSE_ATTRIBUTE_VALUE("license_attribute_value"), LICENSE_ATTRIBUTE_KEY("license_attribute_key");

			private final String column;

			LICENSE(String column) {
				this.column = column;
			}

			public static String table() {
				return "License";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum LOCATION implements ResourceColumn {
			STREET_ADDRESS("street_address"), STATE("state"), POSTAL_CODE("postal_code"), PHONE("phone"), FAX("fax"), MOBILE("mobile"), CITY("city"), COUNTRY("country"), WEBSITE_URL("website_url"), BLOG_URL("blog_url"), POST_BOX("post_box"), LINKEDIN_URL("linkedin_url"), FLICKR_URL("flickr_url"), DELICIOUS_URL("delicious_url"), TIMEZONE("timezone"), LANGUAGE("language"), AMAZON_URL("amazon_url"), LOCATION_NAME("location_name"), IS_PRIMARY("is_primary"), LOCATION_NAME_APL("location_name_apl"), ADDRESS_TYPE("address_type"), MODIFIED_TIME("modified_time");

			private final String column;

			LOCATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "Location";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum LOGO implements ResourceColumn {
			VIEW_PERMISSION("view_permission"), CREATED_TIME("created_time"), MODIFIED_TIME("modified_time");

			private final String column;

			LOGO(String column) {
				this.column = column;
			}

			public static String table() {
				return "Logo";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum MFAPOLICY implements ResourceColumn {
			ENABLE("enable"), ALLOWED_MODES("allowed_modes"), RESTRICT_BACKUP("restrict_backup"), IS_PASSWORD_LESS_ENABLED("is_password_less_enabled"), TRUST_MFA_SESSION_VALIDITY("trust_mfa_session_validity");

			private final String column;

			MFAPOLICY(String column) {
				this.column = column;
			}

			public static String table() {
				return "MFAPolicy";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum MOBILESCREENNAME implements ResourceColumn {
			MOBILE_SCREEN_NAME("mobile_screen_name"), MODIFIED_TIME("modified_time"), USER_MOBILE_STATUS("user_mobile_status"), CREATED_TIME("created_time");

			private final String column;

			MOBILESCREENNAME(String column) {
				this.column = column;
			}

			public static String table() {
				return "MobileScreenName";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum NOTIFYACTION implements ResourceColumn {
			URI_TO_NOTIFY("uri_to_notify");

			private final String column;

			NOTIFYACTION(String column) {
				this.column = column;
			}

			public static String table() {
				return "NotifyAction";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHACCESSGRANT implements ResourceColumn {
			CREATED_TIME("created_time"), CLIENT_ZID("client_zid"), IP_ADDRESS("ip_address"), USER_AGENT("user_agent");

			private final String column;

			OAUTHACCESSGRANT(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthAccessGrant";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHACCESSGRANTSCOPES implements ResourceColumn {
			SCOPE_ID("scope_id"), ALLOWED_OPERATIONS("allowed_operations");

			private final String column;

			OAUTHACCESSGRANTSCOPES(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthAccessGrantScopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHALLOWEDCLIENTS implements ResourceColumn {
			ALLOWED_CLIENT_ZID("allowed_client_zid");

			private final String column;

			OAUTHALLOWEDCLIENTS(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthAllowedClients";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHSESSIONGRANT implements ResourceColumn {
			ORG_INFO("org_info"), CLIENT_ZID("client_zid");

			private final String column;

			OAUTHSESSIONGRANT(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthSessionGrant";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum ONEAUTHPREFERENCE implements ResourceColumn {
			RESTRICT_SIGNIN("restrict_signin"), PASS_PHRASE("pass_phrase"), TP_SECRET_SYNC("tp_secret_sync"), PASS_PHRASE_TIME("pass_phrase_time");

			private final String column;

			ONEAUTHPREFERENCE(String column) {
				this.column = column;
			}

			public static String table() {
				return "OneAuthPreference";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OPENID implements ResourceColumn {
			IDP("idp"), OPEN_ID("open_id"), EMAIL_ID("email_id"), OPEN_ID_APL("open_id_apl"), USER_AGENT("user_agent"), IP_AUDIT_INFO("ip_audit_info"), CREATED_TIME("created_time");

			private final String column;

			OPENID(String column) {
				this.column = column;
			}

			public static String table() {
				return "OpenId";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum PARENTGROUP implements ResourceColumn {
			PARENT_ZGID("parent_zgid");

			private final String column;

			PARENTGROUP(String column) {
				this.column = column;
			}

			public static String table() {
				return "ParentGroup";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum PASSWORD implements ResourceColumn {
			MODIFIED_TIME("modified_time"), PASSWORD("password"), SALT("salt"), IS_ONE_TIME_PASSWORD("is_one_time_password"), IS_PASSWORD_EXPIRED("is_password_expired");

			private final String column;

			PASSWORD(String column) {
				this.column = column;
			}

			public static String table() {
				return "Password";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum PASSWORDHISTORY implements ResourceColumn {
			PASSWORD("password"), MODIFIED_TIME("modified_time"), SALT("salt");

			private final String column;

			PASSWORDHISTORY(String column) {
				this.column = column;
			}

			public static String table() {
				return "PasswordHistory";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum PASSWORDPOLICY implements ResourceColumn {
			MIN_LEN("min_len"), MAX_LEN("max_len"), MIN_SPECIAL_CHARS("min_special_chars"), MIN_NUMERIC_CHARS("min_numeric_chars"), MIXED_CASE("mixed_case"), PASS_EXPIRY("pass_expiry"), PASSWORD_HISTORY("password_history"), PASSWORD_MINIMUM_AGE("password_minimum_age");

			private final String column;

			PASSWORDPOLICY(String column) {
				this.column = column;
			}

			public static String table() {
				return "PasswordPolicy";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum POLICY implements ResourceColumn {
			POLICY_VALUE("policy_value"), POLICY_KEY("policy_key");

			private final String column;

			POLICY(String column) {
				this.column = column;
			}

			public static String table() {
				return "Policy";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum PORTALACCOUNTMAPPING implements ResourceColumn {
			ACCOUNT_TYPE("account_type"), ACCOUNT_NAME("account_name");

			private final String column;

			PORTALACCOUNTMAPPING(String column) {
				this.column = column;
			}

			public static String table() {
				return "PortalAccountMapping";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum PORTALMAPPING implements ResourceColumn {
			MAPPING_TYPE("mapping_type"), ZAAID("zaaid"), MAPPING_KEY("mapping_key"), MAPPING_VALUE("mapping_value"), MODIFIED_TIME("modified_time"), CREATED_TIME("created_time");

			private final String column;

			PORTALMAPPING(String column) {
				this.column = column;
			}

			public static String table() {
				return "PortalMapping";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum PREFERENCE implements ResourceColumn {
			NEWS_LETTER_SUBSCRIPTION("news_letter_subscription"), USER_TFA_STATUS("user_tfa_status"), TFA_PREF_OPTION("tfa_pref_option"), ALWAYS_SECURE("always_secure"), MODIFIED_TIME("modified_time"), THEME("theme"), DATE_FORMAT("date_format"), PASSWORD_EXPIRY_NOTIFICATION("password_expiry_notification"), FONT("font");

			private final String column;

			PREFERENCE(String column) {
				this.column = column;
			}

			public static String table() {
				return "Preference";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum PROPERTIES implements ResourceColumn {
			PROP_VALUE("prop_value"), PROP_NAME("prop_name");

			private final String column;

			PROPERTIES(String column) {
				this.column = column;
			}

			public static String table() {
				return "Properties";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum REBRAND implements ResourceColumn {
			REBRAND_ATTRIBUTE_KEY("rebrand_attribute_key"), REBRAND_ATTRIBUTE_VALUE("rebrand_attribute_value");

			private final String column;

			REBRAND(String column) {
				this.column = column;
			}

			public static String table() {
				return "Rebrand";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum REBRANDL10N implements ResourceColumn {
			REBRAND_ATTRIBUTE_NAME("rebrand_attribute_name"), REBRAND_ATTRIBUTE_VALUE("rebrand_attribute_value");

			private final String column;

			REBRANDL10N(String column) {
				this.column = column;
			}

			public static String table() {
				return "RebrandL10n";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum RECOVERYCODE implements ResourceColumn {
			RECOVERY_CODE("recovery_code"), CREATED_TIME("created_time");

			private final String column;

			RECOVERYCODE(String column) {
				this.column = column;
			}

			public static String table() {
				return "RecoveryCode";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum REGISTER implements ResourceColumn {
			ACCEPT_TOS("accept_tos"), RESOURCE_PARAMS("resource_params"), ZAID("zaid"), FIRST_NAME("first_name"), USERNAME("username"), COUNTRY("country"), LANGUAGE("language"), EMAIL("email"), MOBILE("mobile"), RECOVERY_MOBILE("recovery_mobile"), ZUID("zuid"), REDIRECT_URI("redirect_uri"), OAUTHORIZE_URI("oauthorize_uri"), TOKEN_PARAMS("token_params"), TOKEN_TYPE("token_type"), AUTHTOKEN("authtoken"), LAST_NAME("last_name"), PASSWORD("password"), NEWSLETTER("newsletter"), COUNTRY_STATE("country_state"), TIMEZONE("timezone"), ACCOUNT_TYPE("account_type"), PORTAL("portal"), SHOWCONFIRMPAGE("showconfirmpage");

			private final String column;

			REGISTER(String column) {
				this.column = column;
			}

			public static String table() {
				return "Register";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum RESOURCEACTION implements ResourceColumn {
			RESOURCE_URI_TO_UPDATE("resource_uri_to_update"), RESOURCE_OPERATION("resource_operation"), RESOURCE_CRITERIA("resource_criteria"), RESOURCE_ACTION_ID("resource_action_id");

			private final String column;

			RESOURCEACTION(String column) {
				this.column = column;
			}

			public static String table() {
				return "ResourceAction";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum RESOURCEMAPPING implements ResourceColumn {
			SRC_COLUMN_NAME("src_column_name"), DEFAULT_VALUE("default_value"), DESTINATION_COLUMN_NAME("destination_column_name");

			private final String column;

			RESOURCEMAPPING(String column) {
				this.column = column;
			}

			public static String table() {
				return "ResourceMapping";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SAMLAPP implements ResourceColumn {
			APP_ID("app_id"), APP_NAME("app_name"), ACS_URL("acs_url"), IS_ENABLED("is_enabled"), IDP_MODE_SUPPORTED("idp_mode_supported"), SIGN_IN_URL("sign_in_url"), PUBLIC_KEY("public_key"), PRIVATE_KEY("private_key"), IDENTIFIER("identifier"), DEFAULT_RELAY_STATE("default_relay_state"), ENABLE_LOGOUT("enable_logout"), LOGOUT_URL("logout_url"), NAME_ID_FIELD("name_id_field"), DESCRIPTION("description"), ZID("zid"), CERTIFICATE_EXPIRY_TIME("certificate_expiry_time");

			private final String column;

			SAMLAPP(String column) {
				this.column = column;
			}

			public static String table() {
				return "SAMLApp";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SAMLAPPLOGO implements ResourceColumn {
			CREATED_TIME("created_time"), MODIFIED_TIME("modified_time");

			private final String column;

			SAMLAPPLOGO(String column) {
				this.column = column;
			}

			public static String table() {
				return "SAMLAppLogo";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SAMLATTRIBUTE implements ResourceColumn {
			ATTRIBUTE_NAME("attribute_name"), ATTRIBUTE_VALUE("attribute_value");

			private final String column;

			SAMLATTRIBUTE(String column) {
				this.column = column;
			}

			public static String table() {
				return "SAMLAttribute";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SAMLSPAPP implements ResourceColumn {
			IS_ENABLED("is_enabled"), ACS_URL("acs_url"), DEFAULT_RELAY_STATE("default_relay_state"), IDP_MODE_SUPPORTED("idp_mode_supported"), SIGN_IN_URL("sign_in_url"), IDENTIFIER("identifier"), PUBLIC_KEY("public_key"), APP_NAME("app_name"), APP_ID("app_id"), PRIVATE_KEY("private_key"), ENABLE_LOGOUT("enable_logout"), LOGOUT_URL("logout_url"), IDP_ISSUER("idp_issuer"), NAME_ID_FIELD("name_id_field"), NAME_ID("name_id"), DESCRIPTION("description"), CERTIFICATE_EXPIRY_TIME("certificate_expiry_time");

			private final String column;

			SAMLSPAPP(String column) {
				this.column = column;
			}

			public static String table() {
				return "SAMLSpApp";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SAMLSPAPPATTRIBUTE implements ResourceColumn {
			ATTRIBUTE_NAME("attribute_name"), ATTRIBUTE_VALUE("attribute_value"), CUSTOM_ATTRIBUTE_VALUE("custom_attribute_value");

			private final String column;

			SAMLSPAPPATTRIBUTE(String column) {
				this.column = column;
			}

			public static String table() {
				return "SAMLSpAppAttribute";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SAMLSPAPPLOGO implements ResourceColumn {
			CREATED_TIME("created_time"), MODIFIED_TIME("modified_time");

			private final String column;

			SAMLSPAPPLOGO(String column) {
				this.column = column;
			}

			public static String table() {
				return "SAMLSpAppLogo";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SAMLSPUSER implements ResourceColumn {
			ZID("zid"), IS_ENABLED("is_enabled"), ZID_TYPE("zid_type");

			private final String column;

			SAMLSPUSER(String column) {
				this.column = column;
			}

			public static String table() {
				return "SAMLSpUser";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SAMLUSER implements ResourceColumn {
			ZID("zid"), IS_ENABLED("is_enabled");

			private final String column;

			SAMLUSER(String column) {
				this.column = column;
			}

			public static String table() {
				return "SAMLUser";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SAML implements ResourceColumn {
			IS_SAML_ENABLED("is_saml_enabled"), SAML_LOGIN_URL("saml_login_url"), SAML_LOGOUT_URL("saml_logout_url"), SAML_PASSWORD_URL("saml_password_url"), PUBLIC_KEY("public_key"), ALGORITHM("algorithm"), IS_SAML_LOGOUT_ENABLED("is_saml_logout_enabled"), SP_CERTIFICATE_EXPIRY_TIME("sp_certificate_expiry_time"), ISSUER("issuer"), IS_DOMAINLESS("is_domainless"), SAML_SERVICE("saml_service"), MODIFIED_TIME("modified_time"), OTHER_SIGNIN_ALLOWED("other_signin_allowed"), IS_NEW_SAML_CONFIG("is_new_saml_config"), SP_PRIVATE_KEY("sp_private_key"), JIT_ATTRIBUTES("jit_attributes"), SP_CERTIFICATE("sp_certificate");

			private final String column;

			SAML(String column) {
				this.column = column;
			}

			public static String table() {
				return "Saml";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SAMLAPPSESSIONINDEX implements ResourceColumn {
			APP_ID("app_id"), SESSION_INDEX("session_index");

			private final String column;

			SAMLAPPSESSIONINDEX(String column) {
				this.column = column;
			}

			public static String table() {
				return "SamlAppSessionIndex";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SCREENNAME implements ResourceColumn {
			SCREEN_NAME("screen_name"), IS_ZOHO_EMAIL_ID("is_zoho_email_id"), IS_LOGIN_NAME("is_login_name"), MODIFIED_TIME("modified_time"), CREATED_TIME("created_time");

			private final String column;

			SCREENNAME(String column) {
				this.column = column;
			}

			public static String table() {
				return "ScreenName";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SECRETKEY implements ResourceColumn {
			KEY_LABEL("key_label"), SECRET_KEY("secret_key"), PREVIOUS_SECRET_KEY("previous_secret_key"), VALIDITY_PERIOD("validity_period"), KEY_ALGORITHM("key_algorithm"), KEY_LENGTH("key_length"), MODIFIED_TIME("modified_time"), CREATED_TIME("created_time");

			private final String column;

			SECRETKEY(String column) {
				this.column = column;
			}

			public static String table() {
				return "SecretKey";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SECURITYQA implements ResourceColumn {
			MODIFIED_TIME("modified_time"), ANSWER("answer"), QUESTION("question");

			private final String column;

			SECURITYQA(String column) {
				this.column = column;
			}

			public static String table() {
				return "SecurityQA";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum SIGNINPREFERENCE implements ResourceColumn {
			DEFAULT_PREFERENCE("default_preference");

			private final String column;

			SIGNINPREFERENCE(String column) {
				this.column = column;
			}

			public static String table() {
				return "SigninPreference";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum TEMPLATE implements ResourceColumn {
			TEMPLATE_NAME("template_name"), TEMPLATE_HTML("template_html"), MODIFIED_TIME("modified_time"), SUBJECT("subject"), FROM_ADDRESS("from_address"), REPLY_TO_ADDRESS("reply_to_address"), PLAIN_TEXT("plain_text"), TEMPLATE_TYPE("template_type");

			private final String column;

			TEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "Template";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum TEMPLATEIMAGE implements ResourceColumn {
			;

			private final String column;

			TEMPLATEIMAGE(String column) {
				this.column = column;
			}

			public static String table() {
				return "TemplateImage";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum TOKENPAIRAUTHTOKEN implements ResourceColumn {
			AUTH_TOKEN("auth_token"), CREATED_TIME("created_time"), TYPE("type"), CREATED_DOMAIN("created_domain"), RESOURCE_INSTANCE("resource_instance");

			private final String column;

			TOKENPAIRAUTHTOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "TokenPairAuthToken";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum TRUSTEDDOMAIN implements ResourceColumn {
			TRUSTED_DOMAIN("trusted_domain"), CREATED_TIME("created_time"), IP_ADDRESS("ip_address"), USER_AGENT("user_agent");

			private final String column;

			TRUSTEDDOMAIN(String column) {
				this.column = column;
			}

			public static String table() {
				return "TrustedDomain";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USER implements ResourceColumn {
			DISPLAY_NAME("display_name"), COUNTRY_CODE("country_code"), LANGUAGE_CODE("language_code"), REGISTRATION_IP_ADDRESS("registration_ip_address"), TIMEZONE("timezone"), USER_STATUS("user_status"), FIRST_NAME("first_name"), LAST_NAME("last_name"), ZUID("zuid"), IDP("idp"), USER_ROLE("user_role"), CREATED_TIME("created_time"), GENDER("gender"), DATE_OF_BIRTH("date_of_birth"), MODIFIED_TIME("modified_time"), SKYPE_ID("skype_id"), REFERRER("referrer"), LANGUAGE_VARIANT("language_variant"), AUTH_TYPE("auth_type"), DATE_OF_JOINING("date_of_joining"), ABOUT_ME("about_me"), USER_TYPE("user_type");

			private final String column;

			USER(String column) {
				this.column = column;
			}

			public static String table() {
				return "User";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERACCOUNTSPROPERTIES implements ResourceColumn {
			LAST_LOGIN_TIME("last_login_time"), LAST_PASSWORD_VERIFIED_TIME("last_password_verified_time"), LAST_API_ACCESS_TIME("last_api_access_time"), PASSWORD_STRENGTH("password_strength");

			private final String column;

			USERACCOUNTSPROPERTIES(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserAccountsProperties";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERALLDOMAINSTOKEN implements ResourceColumn {
			TOKEN("token"), IP_ADDRESS("ip_address"), CREATED_TIME("created_time"), USER_AGENT("user_agent"), SIGNIN_INFO("signin_info"), VALIDITY_PERIOD("validity_period"), RESOURCE_INSTANCE("resource_instance"), IP_AUDIT_INFO("ip_audit_info");

			private final String column;

			USERALLDOMAINSTOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserAllDomainsToken";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERAUTHORIZEDIP implements ResourceColumn {
			IPID("ipid"), FROM_IP("from_ip"), TO_IP("to_ip"), CREATED_TIME("created_time"), IP_NAME("ip_name"), USER_AGENT("user_agent"), IP_AUDIT_INFO("ip_audit_info");

			private final String column;

			USERAUTHORIZEDIP(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserAuthorizedIp";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERBASEDOMAINTOKEN implements ResourceColumn {
			BASE_DOMAIN_TOKEN("base_domain_token"), CREATED_DOMAIN("created_domain");

			private final String column;

			USERBASEDOMAINTOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserBaseDomainToken";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERCUSTOMFIELD implements ResourceColumn {
			C1("c1");

			private final String column;

			USERCUSTOMFIELD(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserCustomField";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERDEVICE implements ResourceColumn {
			DEVICE_NAME("device_name"), DEVICE_INFO("device_info"), PUBLIC_KEY("public_key"), DEVICE_TOKEN("device_token"), PREF_OPTION("pref_option"), IS_PRIMARY("is_primary"), REFRESH_TOKEN("refresh_token"), IS_VERIFIED("is_verified"), DEVICE_TOKEN_APL("device_token_apl"), APP_VERSION("app_version"), MODE("mode"), BIO_TYPE("bio_type"), SETUP_MODE("setup_mode"), DEVICE_OS_VERSION("device_os_version"), IS_LOCKED("is_locked"), DEVICE_TYPE("device_type"), CREATED_TIME("created_time"), APP_ID("app_id"), APNS_MODE("apns_mode"), SECRET_KEY("secret_key");

			private final String column;

			USERDEVICE(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserDevice";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERDOMAIN implements ResourceColumn {
			IS_EXCLUDED("is_excluded"), ZUID("zuid"), ZID_TYPE("zid_type");

			private final String column;

			USERDOMAIN(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserDomain";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USEREMAIL implements ResourceColumn {
			EMAIL_ID("email_id"), IS_VERIFIED("is_verified"), IS_PRIMARY("is_primary"), MODIFIED_TIME("modified_time"), CREATED_TIME("created_time");

			private final String column;

			USEREMAIL(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserEmail";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USEREXTENDEDINFO implements ResourceColumn {
			LOCKED_UNTIL("locked_until"), DESIGNATION_ID("designation_id"), MANAGER_ZUID("manager_zuid"), EMPLOYEE_ID("employee_id");

			private final String column;

			USEREXTENDEDINFO(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserExtendedInfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERINFO implements ResourceColumn {
			STATE("state");

			private final String column;

			USERINFO(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserInfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERLOCATION implements ResourceColumn {
			ZUID("zuid"), LOCATION_NAME_APL("location_name_apl");

			private final String column;

			USERLOCATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserLocation";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERMAILFETCHLOCATION implements ResourceColumn {
			LOCATION("location"), LATITUDE("latitude"), LONGITUDE("longitude"), LOCATION_ID("location_id"), CREATED_TIME("created_time"), RESOURCE_INSTANCE("resource_instance");

			private final String column;

			USERMAILFETCHLOCATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserMailFetchLocation";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERMOBILE implements ResourceColumn {
			MODE("mode"), IS_PRIMARY("is_primary"), MOBILE("mobile"), COUNTRY_CODE("country_code"), IS_VERIFIED("is_verified"), VERIFICATION_CODE("verification_code"), VERIFY_TYPE("verify_type"), CREATED_TIME("created_time"), MODIFIED_TIME("modified_time");

			private final String column;

			USERMOBILE(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserMobile";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USEROAUTHAPPS implements ResourceColumn {
			APP_CLIENT_ZID("app_client_zid");

			private final String column;

			USEROAUTHAPPS(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserOAuthApps";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERPHOTO implements ResourceColumn {
			VIEW_PERMISSION("view_permission"), CREATED_TIME("created_time"), MODIFIED_TIME("modified_time"), IS_PHOTO_EXISTS("is_photo_exists");

			private final String column;

			USERPHOTO(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserPhoto";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERSECRETKEY implements ResourceColumn {
			KEY_LABEL("key_label"), TOKEN_ID("token_id"), IS_VERIFIED("is_verified"), IS_PRIMARY("is_primary"), SECRET_KEY("secret_key"), HMAC_ALGORITHM("hmac_algorithm"), TIME_PERIOD("time_period"), CODE_SIZE("code_size"), CREATED_TIME("created_time"), TYPE("type"), KEY_TYPE("key_type");

			private final String column;

			USERSECRETKEY(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserSecretKey";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERSERVICEDETAILS implements ResourceColumn {
			IS_ACTIVE("is_active"), CREATED_TIME("created_time"), APP_ID("app_id"), DEFAULT_APP_ACCOUNT("default_app_account");

			private final String column;

			USERSERVICEDETAILS(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserServiceDetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERSERVICEPREFERENCE implements ResourceColumn {
			PREFERENCE_KEY("preference_key"), PREFERENCE_VALUE("preference_value");

			private final String column;

			USERSERVICEPREFERENCE(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserServicePreference";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERSIGNINLOCATION implements ResourceColumn {
			LOCATION("location"), LATITUDE("latitude"), LONGITUDE("longitude");

			private final String column;

			USERSIGNINLOCATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserSigninLocation";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERSIGNINUSERAGENT implements ResourceColumn {
			USER_AGENT_ID("user_agent_id"), BROWSER("browser"), DEVICE("device"), LAST_ACCESSED_TIME("last_accessed_time"), USER_AGENT("user_agent");

			private final String column;

			USERSIGNINUSERAGENT(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserSigninUserAgent";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERSYSTEMPROPERTIES implements ResourceColumn {
			MAILBOX_EXIST("mailbox_exist"), CAPTCHA_ENTERED_STATUS("captcha_entered_status"), SPAM_CHECK_STATUS("spam_check_status"), IP_INFO("ip_info");

			private final String column;

			USERSYSTEMPROPERTIES(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserSystemProperties";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERTHIRDPARTYSECRETKEYS implements ResourceColumn {
			APP_NAME("app_name"), LABEL("label"), APP_SECRET("app_secret"), DURATIONS("durations");

			private final String column;

			USERTHIRDPARTYSECRETKEYS(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserThirdPartySecretKeys";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERTOKENPAIRDETAILS implements ResourceColumn {
			DETAILS("details"), IDLE_SESSION_TIMEOUT("idle_session_timeout");

			private final String column;

			USERTOKENPAIRDETAILS(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserTokenPairDetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERVERIFICATIONCODE implements ResourceColumn {
			CREATED_TIME("created_time"), VERIFICATION_CODE("verification_code"), MOBILE_NO("mobile_no"), RESOURCE_INSTANCE("resource_instance"), VCID("vcid");

			private final String column;

			USERVERIFICATIONCODE(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserVerificationCode";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum YUBIKEYREGISTRATIONDATA implements ResourceColumn {
			CLIENT_DATA("client_data"), KEYHANDLE("keyhandle"), COUNTER("counter"), PUBLIC_KEY("public_key"), YUBIKEY_ID("yubikey_id"), CREATED_TIME("created_time"), IS_PRIMARY("is_primary");

			private final String column;

			YUBIKEYREGISTRATIONDATA(String column) {
				this.column = column;
			}

			public static String table() {
				return "YubikeyRegistrationData";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}
	}
}
