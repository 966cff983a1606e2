/*
 * At class load, the static block records each resource of the Accounts context in
 * ResourceMetaDataUtil: its table, identifier column, parent, child names and scalar proto fields.
 * Each register call asks ResourceMetaDataUtil for its parent's table, so a parent's call has to
 * stay above its children's. The get…URI factories build lowercase paths that alternate resource
 * segments and ids through path, and the nested typed URI classes read those ids back by segment
 * name with getIdentifier. The RESOURCE enums pair a lowercase table() name with sqlname(), which
 * resolves that name through sqlName; calling it first runs this class's static initializer,
 * because sqlName is a static method of Accounts.
 */
package com.zoho.accounts;

import com.google.protobuf.Message;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;

/**
 * Resources of the REST context "Accounts": the messages of AccountsProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class Accounts {

	/**
	 * Context name that the private register passes to ResourceMetaDataUtil.addResource and that
	 * getInstance, setPath and every typed URI constructor here pass on; as a compile-time
	 * constant it is already set when the static block reads it.
	 */
	public static final String CONTEXT = "Accounts";

	static {
		// Root of the Account tree. With a null parent, register looks up no parent table, and
		// this call must stay above every call that names Account as parent. Identifier zaid
		// leaves only an attribute named zaid non-nullable. The trailing names are stored as child
		// names only and are registered by later calls.
		register("Account", "IAMAccount", "zaid", null, AccountsProto.Account.getDefaultInstance(), "AccountConfiguration", "AccountJoinRequests", "AccountKYC", "AccountRemoteAuthConf", "AppAccount", "AuthDomain", "Automation", "CPortalAdmin", "Captcha", "ClientPortalOrgType", "CustomFields", "Designations", "Digest", "Domain", "Group", "Hierarchy", "Invitation", "Location", "Logo", "Policy", "SAMLApp", "SecretKey", "User");
		// register calls ResourceMetaDataUtil.getInstance("Account") to copy Account's table name
		// in as the parent table, so the Account call directly above has to come first.
		register("AccountConfiguration", "IAMAccountConfiguration", "config_name", "Account", AccountsProto.Account.AccountConfiguration.getDefaultInstance());
		// zuid is this table's own identifier, so AccountJoinRequestsURI.getZuid reads the
		// accountjoinrequests segment, not a user segment.
		register("AccountJoinRequests", "IAMAccountJoinRequests", "zuid", "Account", AccountsProto.Account.AccountJoinRequests.getDefaultInstance());
		// AccountKYC lists AccountKYCContact as a child and is registered before it, because the
		// contact's call looks up AccountKYC as its parent.
		register("AccountKYC", "IAMAccountKYC", "zuid", "Account", AccountsProto.Account.AccountKYC.getDefaultInstance(), "AccountKYCContact");
		// Second level under Account; its parent table comes from the AccountKYC registration
		// directly above, and email_id is the only attribute marked non-nullable.
		register("AccountKYCContact", "IAMAccountKYCContact", "email_id", "AccountKYC", AccountsProto.Account.AccountKYC.AccountKYCContact.getDefaultInstance());
		// secret_key is both the identifier and, through the attribute loop, the one attribute
		// marked non-nullable for this resource.
		register("AccountRemoteAuthConf", "IAMAccountRemoteAuthConf", "secret_key", "Account", AccountsProto.Account.AccountRemoteAuthConf.getDefaultInstance());
		// AppAccount heads a large subtree. Its children, and theirs down to AccountMemberRole,
		// are registered on the calls that follow, each after its own parent and all before
		// AuthDomain.
		register("AppAccount", "IAMAppAccount", "zaaid", "Account", AccountsProto.Account.AppAccount.getDefaultInstance(), "ACP", "AccountAttribute", "AccountResource", "AppAccountAddress", "AppAccountFinancialSettings", "AppAccountLogo", "AppAccountPolicy", "AppAccountPreference", "AppAccountService", "Lang", "License", "Rebrand", "SAMLSpApp", "Template");
		// ACP owns ACE and AcpSecret, which are registered on the next two calls; resource_id is
		// its identifier and is the value ACPURI.getResourceId reads from the acp segment.
		register("ACP", "IAMACP", "resource_id", "AppAccount", AccountsProto.Account.AppAccount.ACP.getDefaultInstance(), "ACE", "AcpSecret");
		// zid also identifies AccountMember, SAMLSpUser and SAMLUser. Each register call works out
		// nullability from its own descriptor only, so sharing the column name links nothing
		// across those resources.
		register("ACE", "IAMACE", "zid", "ACP", AccountsProto.Account.AppAccount.ACP.ACE.getDefaultInstance());
		register("AcpSecret", "IAMAcpSecret", "secret_key", "ACP", AccountsProto.Account.AppAccount.ACP.AcpSecret.getDefaultInstance());
		register("AccountAttribute", "IAMAccountAttribute", "attribute_key", "AppAccount", AccountsProto.Account.AppAccount.AccountAttribute.getDefaultInstance());
		// The identifier is parent_zrid, not zrid, so a field named zrid is registered nullable
		// and parent_zrid non-nullable.
		register("AccountResource", "IAMAccountResource", "parent_zrid", "AppAccount", AccountsProto.Account.AppAccount.AccountResource.getDefaultInstance());
		register("AppAccountAddress", "IAMAppAccountAddress", "address_type", "AppAccount", AccountsProto.Account.AppAccount.AppAccountAddress.getDefaultInstance());
		register("AppAccountFinancialSettings", "IAMAppAccountFinancialSettings", "currency_code", "AppAccount", AccountsProto.Account.AppAccount.AppAccountFinancialSettings.getDefaultInstance());
		// A null identifier skips setIdentifier. Since any name.equals(null) is false, every
		// scalar field of AppAccountLogo is registered as nullable.
		register("AppAccountLogo", "IAMAppAccountLogo", null, "AppAccount", AccountsProto.Account.AppAccount.AppAccountLogo.getDefaultInstance());
		register("AppAccountPolicy", "IAMAppAccountPolicy", "policy_key", "AppAccount", AccountsProto.Account.AppAccount.AppAccountPolicy.getDefaultInstance());
		register("AppAccountPreference", "IAMAppAccountPreference", null, "AppAccount", AccountsProto.Account.AppAccount.AppAccountPreference.getDefaultInstance());
		// AppAccountService names five children, all registered on the following calls before
		// Lang; AccountMember and AccountOAuthAccessGrant then register their own child right
		// after themselves.
		register("AppAccountService", "IAMAppAccountService", "sub_service_type", "AppAccount", AccountsProto.Account.AppAccount.AppAccountService.getDefaultInstance(), "AccountMember", "AccountOAuthAccessGrant", "AppAccountConfiguration", "AppAccountLicense", "PortalAccountMapping");
		register("AccountMember", "IAMAccountMember", "zid", "AppAccountService", AccountsProto.Account.AppAccount.AppAccountService.AccountMember.getDefaultInstance(), "AccountMemberRole");
		// Five levels deep, like AccountOAuthAccessGrantScopes: Account, AppAccount,
		// AppAccountService, AccountMember, AccountMemberRole, the same order in which
		// getAccountMemberRoleURI writes its segments.
		register("AccountMemberRole", "IAMAccountMemberRole", "zarid", "AccountMember", AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.getDefaultInstance());
		register("AccountOAuthAccessGrant", "IAMAccountOAuthAccessGrant", "client_zid", "AppAccountService", AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.getDefaultInstance(), "AccountOAuthAccessGrantScopes");
		register("AccountOAuthAccessGrantScopes", "IAMAccountOAuthAccessGrantScopes", "scope_id", "AccountOAuthAccessGrant", AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.AccountOAuthAccessGrantScopes.getDefaultInstance());
		register("AppAccountConfiguration", "IAMAppAccountConfiguration", "config_name", "AppAccountService", AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.getDefaultInstance());
		register("AppAccountLicense", "IAMAppAccountLicense", "license_attribute_key", "AppAccountService", AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense.getDefaultInstance());
		register("PortalAccountMapping", "IAMPortalAccountMapping", "account_name", "AppAccountService", AccountsProto.Account.AppAccount.AppAccountService.PortalAccountMapping.getDefaultInstance());
		// Lang is keyed by language_code and is the parent of I18n and RebrandL10n, so their URIs
		// carry a lang segment between appaccount and their own segment.
		register("Lang", "IAMLang", "language_code", "AppAccount", AccountsProto.Account.AppAccount.Lang.getDefaultInstance(), "I18n", "RebrandL10n");
		// The identifier text i18_n_attribute_name must equal the proto field name exactly,
		// because the attribute loop compares it with fd.getName() to decide which attribute is
		// non-nullable.
		register("I18n", "IAMI18n", "i18_n_attribute_name", "Lang", AccountsProto.Account.AppAccount.Lang.I18n.getDefaultInstance());
		register("RebrandL10n", "IAMRebrandL10n", "rebrand_attribute_name", "Lang", AccountsProto.Account.AppAccount.Lang.RebrandL10n.getDefaultInstance());
		register("License", "IAMLicense", "license_attribute_key", "AppAccount", AccountsProto.Account.AppAccount.License.getDefaultInstance());
		register("Rebrand", "IAMRebrand", "rebrand_attribute_key", "AppAccount", AccountsProto.Account.AppAccount.Rebrand.getDefaultInstance());
		register("SAMLSpApp", "IAMSAMLSpApp", "app_id", "AppAccount", AccountsProto.Account.AppAccount.SAMLSpApp.getDefaultInstance(), "SAMLSpAppAttribute", "SAMLSpAppLogo", "SAMLSpUser");
		register("SAMLSpAppAttribute", "IAMSAMLSpAppAttribute", "attribute_name", "SAMLSpApp", AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute.getDefaultInstance());
		register("SAMLSpAppLogo", "IAMSAMLSpAppLogo", null, "SAMLSpApp", AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo.getDefaultInstance());
		register("SAMLSpUser", "IAMSAMLSpUser", "zid", "SAMLSpApp", AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser.getDefaultInstance());
		register("Template", "IAMTemplate", "template_name", "AppAccount", AccountsProto.Account.AppAccount.Template.getDefaultInstance(), "TemplateImage");
		register("TemplateImage", "IAMTemplateImage", null, "Template", AccountsProto.Account.AppAccount.Template.TemplateImage.getDefaultInstance());
		// AuthDomain opens a second subtree under Account. It is keyed by domain_name, which each
		// AuthDomain child URI class exposes through getDomainName from the authdomain segment.
		register("AuthDomain", "IAMAuthDomain", "domain_name", "Account", AccountsProto.Account.AuthDomain.getDefaultInstance(), "AuthDomainPolicy", "AuthDomainSignUp", "AuthSecret", "AuthorizedDevices", "AuthorizedIp", "JWTConfiguration", "MFAPolicy", "PasswordPolicy", "Saml", "UserDomain");
		register("AuthDomainPolicy", "IAMAuthDomainPolicy", "policy_key", "AuthDomain", AccountsProto.Account.AuthDomain.AuthDomainPolicy.getDefaultInstance());
		// Registered with no identifier, so none of its attributes is non-nullable;
		// RESOURCE.AUTHDOMAINSIGNUP likewise declares no columns.
		register("AuthDomainSignUp", "IAMAuthDomainSignUp", null, "AuthDomain", AccountsProto.Account.AuthDomain.AuthDomainSignUp.getDefaultInstance());
		register("AuthSecret", "IAMAuthSecret", "service_name", "AuthDomain", AccountsProto.Account.AuthDomain.AuthSecret.getDefaultInstance());
		register("AuthorizedDevices", "IAMAuthorizedDevices", "api_token", "AuthDomain", AccountsProto.Account.AuthDomain.AuthorizedDevices.getDefaultInstance());
		register("AuthorizedIp", "IAMAuthorizedIp", "from_ip", "AuthDomain", AccountsProto.Account.AuthDomain.AuthorizedIp.getDefaultInstance());
		// No identifier, yet it is a parent: JWTParams registers under it next, and JWTParams URIs
		// still need a jwtconfiguration slot, the id that JWTConfigurationURI.getKey returns.
		register("JWTConfiguration", "IAMJWTConfiguration", null, "AuthDomain", AccountsProto.Account.AuthDomain.JWTConfiguration.getDefaultInstance(), "JWTParams");
		register("JWTParams", "IAMJWTParams", "param_name", "JWTConfiguration", AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams.getDefaultInstance());
		// The identifier is enable, so only an attribute named enable is non-nullable here, and
		// MFAPolicyURI.getEnable reads the mfapolicy segment.
		register("MFAPolicy", "IAMMFAPolicy", "enable", "AuthDomain", AccountsProto.Account.AuthDomain.MFAPolicy.getDefaultInstance());
		// min_len serves as the identifier, which marks that attribute non-nullable;
		// PasswordPolicyURI.getMinLen reads it back from the passwordpolicy segment.
		register("PasswordPolicy", "IAMPasswordPolicy", "min_len", "AuthDomain", AccountsProto.Account.AuthDomain.PasswordPolicy.getDefaultInstance());
		// Null identifier, so every Saml attribute is registered nullable; SamlURI.getPublicKey
		// still reads whatever id follows the saml segment.
		register("Saml", "IAMSaml", null, "AuthDomain", AccountsProto.Account.AuthDomain.Saml.getDefaultInstance());
		register("UserDomain", "IAMUserDomain", "zuid", "AuthDomain", AccountsProto.Account.AuthDomain.UserDomain.getDefaultInstance());
		// Automation owns three children; ResourceAction must be registered before
		// ResourceMapping, which sits four levels down.
		register("Automation", "IAMAutomation", "automation_name", "Account", AccountsProto.Account.Automation.getDefaultInstance(), "EmailAction", "NotifyAction", "ResourceAction");
		register("EmailAction", "IAMEmailAction", "email_ids", "Automation", AccountsProto.Account.Automation.EmailAction.getDefaultInstance());
		register("NotifyAction", "IAMNotifyAction", "uri_to_notify", "Automation", AccountsProto.Account.Automation.NotifyAction.getDefaultInstance());
		// resource_action_id keys ResourceAction and is the third id that a ResourceMappingURI
		// carries.
		register("ResourceAction", "IAMResourceAction", "resource_action_id", "Automation", AccountsProto.Account.Automation.ResourceAction.getDefaultInstance(), "ResourceMapping");
		register("ResourceMapping", "IAMResourceMapping", "src_column_name", "ResourceAction", AccountsProto.Account.Automation.ResourceAction.ResourceMapping.getDefaultInstance());
		register("CPortalAdmin", "IAMCPortalAdmin", "zuid", "Account", AccountsProto.Account.CPortalAdmin.getDefaultInstance());
		register("Captcha", "IAMCaptcha", "captcha_digest", "Account", AccountsProto.Account.Captcha.getDefaultInstance());
		// org_type keys ClientPortalOrgType; PortalMapping follows because its call looks this
		// resource up as parent.
		register("ClientPortalOrgType", "IAMClientPortalOrgType", "org_type", "Account", AccountsProto.Account.ClientPortalOrgType.getDefaultInstance(), "PortalMapping");
		register("PortalMapping", "IAMPortalMapping", "mapping_key", "ClientPortalOrgType", AccountsProto.Account.ClientPortalOrgType.PortalMapping.getDefaultInstance());
		register("CustomFields", "IAMCustomFields", "custom_field_id", "Account", AccountsProto.Account.CustomFields.getDefaultInstance());
		register("Designations", "IAMDesignations", "designation_id", "Account", AccountsProto.Account.Designations.getDefaultInstance());
		// Resource name Digest but table IAMAccountDigest, so the table name is not simply IAM
		// plus the resource name; take table names from these calls.
		register("Digest", "IAMAccountDigest", "digest", "Account", AccountsProto.Account.Digest.getDefaultInstance());
		// Table IAMAccountDomain, not IAMDomain. The identifier domain matches the lowercase
		// segment text, so a DomainURI path reads account/1/domain/d1.
		register("Domain", "IAMAccountDomain", "domain", "Account", AccountsProto.Account.Domain.getDefaultInstance());
		// Group owns five children registered on the next calls; ParentGroup among them is keyed
		// by parent_zgid.
		register("Group", "IAMGroup", "zgid", "Account", AccountsProto.Account.Group.getDefaultInstance(), "GroupInvitation", "GroupLogo", "GroupMember", "GroupProperties", "ParentGroup");
		register("GroupInvitation", "IAMGroupInvitation", "invite_email_id", "Group", AccountsProto.Account.Group.GroupInvitation.getDefaultInstance());
		register("GroupLogo", "IAMGroupLogo", null, "Group", AccountsProto.Account.Group.GroupLogo.getDefaultInstance());
		register("GroupMember", "IAMGroupMember", "zuid", "Group", AccountsProto.Account.Group.GroupMember.getDefaultInstance());
		register("GroupProperties", "IAMGroupProperties", "prop_name", "Group", AccountsProto.Account.Group.GroupProperties.getDefaultInstance());
		register("ParentGroup", "IAMParentGroup", "parent_zgid", "Group", AccountsProto.Account.Group.ParentGroup.getDefaultInstance());
		// Hierarchy has no identifier but has one child, so HierarchyNodeURI paths still carry a
		// hierarchy slot; see getHierarchyNodeURI.
		register("Hierarchy", "IAMHierarchy", null, "Account", AccountsProto.Account.Hierarchy.getDefaultInstance(), "HierarchyNode");
		register("HierarchyNode", "IAMHierarchyNode", "zhid", "Hierarchy", AccountsProto.Account.Hierarchy.HierarchyNode.getDefaultInstance());
		// Table IAMAccountInvitation, keyed by email_id, which InvitationURI and
		// InvitationDetailsURI both expose as getEmailId.
		register("Invitation", "IAMAccountInvitation", "email_id", "Account", AccountsProto.Account.Invitation.getDefaultInstance(), "InvitationDetails");
		register("InvitationDetails", "IAMAccountInvitationDetails", "appaccount_invitation_id", "Invitation", AccountsProto.Account.Invitation.InvitationDetails.getDefaultInstance());
		register("Location", "IAMLocation", "location_name_apl", "Account", AccountsProto.Account.Location.getDefaultInstance());
		register("Logo", "IAMLogo", null, "Account", AccountsProto.Account.Logo.getDefaultInstance());
		register("Policy", "IAMPolicy", "policy_key", "Account", AccountsProto.Account.Policy.getDefaultInstance());
		// SAMLApp is keyed by app_id, the same column name that SAMLSpApp under AppAccount uses;
		// their URIs differ by segment, samlapp versus samlspapp.
		register("SAMLApp", "IAMSAMLApp", "app_id", "Account", AccountsProto.Account.SAMLApp.getDefaultInstance(), "SAMLAppLogo", "SAMLAttribute", "SAMLUser");
		register("SAMLAppLogo", "IAMSAMLAppLogo", null, "SAMLApp", AccountsProto.Account.SAMLApp.SAMLAppLogo.getDefaultInstance());
		register("SAMLAttribute", "IAMSAMLAttribute", "attribute_name", "SAMLApp", AccountsProto.Account.SAMLApp.SAMLAttribute.getDefaultInstance());
		register("SAMLUser", "IAMSAMLUser", "zid", "SAMLApp", AccountsProto.Account.SAMLApp.SAMLUser.getDefaultInstance());
		// Table IAMAccountSecretKey, whereas the User child UserSecretKey is registered with table
		// IAMUserSecretKey.
		register("SecretKey", "IAMAccountSecretKey", "key_label", "Account", AccountsProto.Account.SecretKey.getDefaultInstance());
		// User has the longest child list. All of these names, and the children of AuthToken,
		// OAuthAccessGrant, UserAllDomainsToken, UserServiceDetails and UserSigninLocation, are
		// registered on the calls that follow, before Register.
		register("User", "IAMUser", "zuid", "Account", AccountsProto.Account.User.getDefaultInstance(), "Address", "AppPassword", "AuthToken", "MobileScreenName", "OAuthAccessGrant", "OAuthAllowedClients", "OneAuthPreference", "OpenId", "Password", "PasswordHistory", "Preference", "Properties", "RecoveryCode", "ScreenName", "SecurityQA", "SigninPreference", "TrustedDomain", "UserAccountsProperties", "UserAllDomainsToken", "UserAuthorizedIp", "UserCustomField", "UserDevice", "UserEmail", "UserExtendedInfo", "UserInfo", "UserLocation", "UserMailFetchLocation", "UserMobile", "UserOAuthApps", "UserPhoto", "UserSecretKey", "UserServiceDetails", "UserSigninLocation", "UserSystemProperties", "UserThirdPartySecretKeys", "UserVerificationCode", "YubikeyRegistrationData");
		register("Address", "IAMAddress", "company_name", "User", AccountsProto.Account.User.Address.getDefaultInstance());
		register("AppPassword", "IAMAppPassword", "password_id", "User", AccountsProto.Account.User.AppPassword.getDefaultInstance());
		// AuthToken is keyed by token, as is UserAllDomainsToken; their URIs tell them apart by
		// segment, authtoken versus useralldomainstoken.
		register("AuthToken", "IAMAuthToken", "token", "User", AccountsProto.Account.User.AuthToken.getDefaultInstance(), "AuthTokenDetails", "AuthTokenScope");
		register("AuthTokenDetails", "IAMAuthTokenDetails", null, "AuthToken", AccountsProto.Account.User.AuthToken.AuthTokenDetails.getDefaultInstance());
		register("AuthTokenScope", "IAMAuthTokenScope", "scope_id", "AuthToken", AccountsProto.Account.User.AuthToken.AuthTokenScope.getDefaultInstance());
		// Table IAMUserMobileScreenName carries a User prefix that the resource name lacks.
		register("MobileScreenName", "IAMUserMobileScreenName", "mobile_screen_name", "User", AccountsProto.Account.User.MobileScreenName.getDefaultInstance());
		register("OAuthAccessGrant", "IAMOAuthAccessGrant", "client_zid", "User", AccountsProto.Account.User.OAuthAccessGrant.getDefaultInstance(), "OAuthAccessGrantScopes");
		register("OAuthAccessGrantScopes", "IAMOAuthAccessGrantScopes", "scope_id", "OAuthAccessGrant", AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes.getDefaultInstance());
		register("OAuthAllowedClients", "IAMOAuthAllowedClients", "allowed_client_zid", "User", AccountsProto.Account.User.OAuthAllowedClients.getDefaultInstance());
		register("OneAuthPreference", "IAMOneAuthPreference", null, "User", AccountsProto.Account.User.OneAuthPreference.getDefaultInstance());
		register("OpenId", "IAMOpenId", "open_id", "User", AccountsProto.Account.User.OpenId.getDefaultInstance());
		// Table IAMUserPassword and no identifier, so every Password attribute is nullable, while
		// PasswordHistory on the next call is keyed by modified_time.
		register("Password", "IAMUserPassword", null, "User", AccountsProto.Account.User.Password.getDefaultInstance());
		// modified_time keys both PasswordHistory and SecurityQA; each call compares only its own
		// field names, so each gets its own non-nullable modified_time if that field exists.
		register("PasswordHistory", "IAMPasswordHistory", "modified_time", "User", AccountsProto.Account.User.PasswordHistory.getDefaultInstance());
		register("Preference", "IAMPreference", null, "User", AccountsProto.Account.User.Preference.getDefaultInstance());
		register("Properties", "IAMProperties", "prop_name", "User", AccountsProto.Account.User.Properties.getDefaultInstance());
		register("RecoveryCode", "IAMRecoveryCode", "recovery_code", "User", AccountsProto.Account.User.RecoveryCode.getDefaultInstance());
		// Table IAMUserScreenName, again with a User prefix absent from the resource name.
		register("ScreenName", "IAMUserScreenName", "screen_name", "User", AccountsProto.Account.User.ScreenName.getDefaultInstance());
		register("SecurityQA", "IAMSecurityQA", "modified_time", "User", AccountsProto.Account.User.SecurityQA.getDefaultInstance());
		register("SigninPreference", "IAMSigninPreference", "default_preference", "User", AccountsProto.Account.User.SigninPreference.getDefaultInstance());
		register("TrustedDomain", "IAMTrustedDomain", "trusted_domain", "User", AccountsProto.Account.User.TrustedDomain.getDefaultInstance());
		register("UserAccountsProperties", "IAMUserAccountsProperties", null, "User", AccountsProto.Account.User.UserAccountsProperties.getDefaultInstance());
		// UserAllDomainsToken is the parent of the five resources registered right after it, and
		// all of their URIs carry its token as the third id.
		register("UserAllDomainsToken", "IAMUserAllDomainsToken", "token", "User", AccountsProto.Account.User.UserAllDomainsToken.getDefaultInstance(), "OAuthSessionGrant", "SamlAppSessionIndex", "TokenPairAuthToken", "UserBaseDomainToken", "UserTokenPairDetails");
		register("OAuthSessionGrant", "IAMOAuthSessionGrant", "client_zid", "UserAllDomainsToken", AccountsProto.Account.User.UserAllDomainsToken.OAuthSessionGrant.getDefaultInstance());
		register("SamlAppSessionIndex", "IAMSamlAppSessionIndex", "app_id", "UserAllDomainsToken", AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex.getDefaultInstance());
		// The resource is TokenPairAuthToken but the table is IAMUserTokenPairAuthToken; it is
		// keyed by auth_token.
		register("TokenPairAuthToken", "IAMUserTokenPairAuthToken", "auth_token", "UserAllDomainsToken", AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken.getDefaultInstance());
		register("UserBaseDomainToken", "IAMUserBaseDomainToken", "base_domain_token", "UserAllDomainsToken", AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken.getDefaultInstance());
		register("UserTokenPairDetails", "IAMUserTokenPairDetails", null, "UserAllDomainsToken", AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.getDefaultInstance());
		register("UserAuthorizedIp", "IAMUserAuthorizedIp", "from_ip", "User", AccountsProto.Account.User.UserAuthorizedIp.getDefaultInstance());
		// The identifier string must match a proto field name exactly for that attribute to be
		// marked non-nullable; UserCustomFieldURI.getC1 reads it from the usercustomfield segment.
		register("UserCustomField", "IAMUserCustomField", "c1", "User", AccountsProto.Account.User.UserCustomField.getDefaultInstance());
		register("UserDevice", "IAMUserDevice", "device_token", "User", AccountsProto.Account.User.UserDevice.getDefaultInstance());
		register("UserEmail", "IAMUserEmail", "email_id", "User", AccountsProto.Account.User.UserEmail.getDefaultInstance());
		register("UserExtendedInfo", "IAMUserExtendedInfo", "designation_id", "User", AccountsProto.Account.User.UserExtendedInfo.getDefaultInstance());
		register("UserInfo", "IAMUserInfo", "state", "User", AccountsProto.Account.User.UserInfo.getDefaultInstance());
		register("UserLocation", "IAMUserLocation", "zuid", "User", AccountsProto.Account.User.UserLocation.getDefaultInstance());
		register("UserMailFetchLocation", "IAMUserMailFetchLocation", "location_id", "User", AccountsProto.Account.User.UserMailFetchLocation.getDefaultInstance());
		register("UserMobile", "IAMUserMobile", "mobile", "User", AccountsProto.Account.User.UserMobile.getDefaultInstance());
		register("UserOAuthApps", "IAMUserOAuthApps", "app_client_zid", "User", AccountsProto.Account.User.UserOAuthApps.getDefaultInstance());
		register("UserPhoto", "IAMUserPhoto", null, "User", AccountsProto.Account.User.UserPhoto.getDefaultInstance());
		register("UserSecretKey", "IAMUserSecretKey", "token_id", "User", AccountsProto.Account.User.UserSecretKey.getDefaultInstance());
		// UserServiceDetails is keyed by app_id, and its child UserServicePreference is registered
		// next.
		register("UserServiceDetails", "IAMUserServiceDetails", "app_id", "User", AccountsProto.Account.User.UserServiceDetails.getDefaultInstance(), "UserServicePreference");
		register("UserServicePreference", "IAMUserServicePreference", "preference_key", "UserServiceDetails", AccountsProto.Account.User.UserServiceDetails.UserServicePreference.getDefaultInstance());
		// location keys UserSigninLocation; its child UserSigninUserAgent follows because that
		// call needs this table name.
		register("UserSigninLocation", "IAMUserSigninLocation", "location", "User", AccountsProto.Account.User.UserSigninLocation.getDefaultInstance(), "UserSigninUserAgent");
		register("UserSigninUserAgent", "IAMUserSigninUserAgent", "user_agent_id", "UserSigninLocation", AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent.getDefaultInstance());
		register("UserSystemProperties", "IAMUserSystemProperties", null, "User", AccountsProto.Account.User.UserSystemProperties.getDefaultInstance());
		register("UserThirdPartySecretKeys", "IAMUserThirdPartySecretKeys", "app_name", "User", AccountsProto.Account.User.UserThirdPartySecretKeys.getDefaultInstance());
		register("UserVerificationCode", "IAMUserVerificationCode", "vcid", "User", AccountsProto.Account.User.UserVerificationCode.getDefaultInstance());
		register("YubikeyRegistrationData", "IAMYubikeyRegistrationData", "yubikey_id", "User", AccountsProto.Account.User.YubikeyRegistrationData.getDefaultInstance());
		// A second root with a null parent, like Account; no call names it as parent, so it needs
		// no parent above it. getRegisterURI paths start at register rather than account.
		register("Register", "IAMRegister", "zaid", null, AccountsProto.Register.getDefaultInstance());
	}

	/**
	 * Binds each static-block call to CONTEXT. The children arrive as a varargs array that is
	 * empty when no names follow the default instance, and the child loop then adds nothing.
	 */
	private static void register(String name, String tableName, String identifier, String parent, Message defaultInstance, String... children) {
		register(CONTEXT, name, tableName, identifier, parent, defaultInstance, children);
	}

	/**
	 * Builds one ResourceMetaData and hands it, with defaultInstance, to
	 * ResourceMetaDataUtil.addResource under context. Precondition: a non-null parent must already
	 * resolve through ResourceMetaDataUtil.getInstance. Child names are recorded with no lookup,
	 * so children may be registered later. Being package-private, it also lets other classes in
	 * this package register under a different context.
	 */
	static void register(String context, String name, String tableName, String identifier, String parent, Message defaultInstance, String... children) {
		// Name and table are set unconditionally; generated protobuf setters throw
		// NullPointerException on null, which is why the optional values below are guarded.
		ResourceMetaData.Builder rmd = ResourceMetaData.newBuilder().setResourceName(name).setTableName(tableName);
		// Without an identifier the field stays at its protobuf default, and the attribute loop
		// then marks every attribute nullable.
		if (identifier != null) {
			rmd.setIdentifier(identifier);
		}
		// Example: for User, parent Account gives parent resource name Account and parent table
		// taken from the Account metadata, registered earlier with table IAMAccount.
		if (parent != null) {
			rmd.setParentResourceName(parent).setParentTableName(ResourceMetaDataUtil.getInstance(parent).getTableName());
		}
		// Each child becomes a nested entry carrying only its name, in the order given; no check
		// is made for duplicates or for whether the child is ever registered.
		for (String child : children) {
			rmd.addChildResourceBuilder().setResourceName(child);
		}
		// Walks every field of the message's descriptor in descriptor order, so attributes are
		// added in the order the fields are declared.
		for (com.google.protobuf.Descriptors.FieldDescriptor fd : defaultInstance.getDescriptorForType().getFields()) {
			// Message-typed fields are skipped, so only scalar, string, bytes and enum fields
			// become attributes.
			if (fd.getJavaType() != com.google.protobuf.Descriptors.FieldDescriptor.JavaType.MESSAGE) {
				// Nullability is decided by name only. For Account, with identifier zaid, field
				// zaid gets nullable false and a field such as account_name gets true. With a null
				// identifier, equals(null) is false for every field, so every attribute is
				// nullable.
				rmd.addAttributeBuilder().setAttributeName(fd.getName()).setNullable(!fd.getName().equals(identifier));
			}
		}
		// The built metadata and the default instance are stored together; for the static-block
		// calls the context is always Accounts.
		ResourceMetaDataUtil.addResource(context, rmd.build(), defaultInstance);
	}

	/**
	 * Looks up the metadata registered under resourceName and returns its table name. RESOURCE
	 * enums call it with their lowercase table() text. Because this is a static method of
	 * Accounts, the first call from a nested enum runs Accounts' static initializer, so the
	 * registrations exist before the lookup.
	 */
	static String sqlName(String resourceName) {
		return ResourceMetaDataUtil.getInstance(resourceName).getTableName();
	}

	/** The path "r1/id1/r2/id2/..." of the resources and identifiers given in turn; "_@DOUBLE_SLASH@" is an empty identifier. */
	static String path(String[] resources, Object[] ids) {
		// Example: path({"Account","User","Address"}, {7L, 42}) gives account/7/user/42/address;
		// the last segment has no id because ids ran out.
		StringBuilder sb = new StringBuilder();
		// The loop is bounded by resources, so ids beyond resources.length are silently dropped,
		// and fewer ids leave the trailing segments bare.
		for (int i = 0; i < resources.length; i++) {
			// A slash goes before every segment except the first, so the path never starts with
			// one.
			if (i > 0) {
				sb.append('/');
			}
			// Lowercased segment names are exactly the strings the typed getters pass to
			// getIdentifier, such as "appaccount" or "useralldomainstoken".
			sb.append(resources[i].toLowerCase());
			// Only positions that have an id get the slash and id text.
			if (i < ids.length) {
				// A null id or the marker becomes empty text, leaving a double slash. Example: ids
				// {1, null, "a"} for Account, User, Address give account/1/user//address/a. Other
				// values go through String.valueOf, so Long 5 becomes 5.
				String id = ids[i] == null || "_@DOUBLE_SLASH@".equals(String.valueOf(ids[i])) ? "" : String.valueOf(ids[i]);
				sb.append('/').append(id);
			}
		}
		return sb.toString();
	}

	/** The URI of this context for a resource path ("account/1/user/2"). */
	public static URI getInstance(String path) {
		// Wraps the caller's path in this context as given; nothing is lowercased or checked.
		return URI.getInstance(CONTEXT, path);
	}

	/** A URI of this context from resource names and identifiers given in turn. */
	public static URI setPath(Object... resourcesAndIds) {
		// Example: setPath("Account", 10, "User", "Ab") gives account/10/user/Ab. Unlike path, it
		// neither lowercases identifiers nor replaces the empty-identifier marker.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resourcesAndIds.length; i++) {
			// String.valueOf turns a null argument into the text null, which then appears in the
			// path verbatim.
			String part = String.valueOf(resourcesAndIds[i]);
			// Even positions are resource names and are lowercased; odd positions are identifiers
			// and are kept as they are. An odd count ends the path on a resource name with no id.
			sb.append(i == 0 ? "" : "/").append(i % 2 == 0 ? part.toLowerCase() : part);
		}
		return URI.getInstance(CONTEXT, sb.toString());
	}

	/**
	 * Ids fill Account, AppAccount and ACP in that order: getACPURI(1, 2, "r") gives
	 * account/1/appaccount/2/acp/r, getACPURI(1, 2) leaves the acp segment bare, and a fourth id
	 * is ignored.
	 */
	public static ACPURI getACPURI(Object... ids) {
		return new ACPURI(path(new String[] { "Account", "AppAccount", "ACP" }, ids));
	}

	/**
	 * Typed by the ACP message class. The getters read ids back by the lowercase segment names
	 * that path writes, so renaming a resource in the factory array means changing the getter
	 * strings too.
	 */
	public static class ACPURI extends TypedURI<ACPURI, AccountsProto.Account.AppAccount.ACP> {

		ACPURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.ACP.class);
		}

		/**
		 * The id after the account segment: the root identifier zaid registered for Account.
		 */
		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The id after the appaccount segment, AppAccount's registered identifier zaaid.
		 */
		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The id after the acp segment, ACP's registered identifier resource_id.
		 */
		public String getResourceId() {
			return getIdentifier("acp");
		}
	}

	/**
	 * Only the first id is used: getAccountURI(5) gives account/5, and getAccountURI() gives plain
	 * account.
	 */
	public static AccountURI getAccountURI(Object... ids) {
		return new AccountURI(path(new String[] { "Account" }, ids));
	}

	/**
	 * The one single-segment typed URI of the Account tree; only getZaid applies.
	 */
	public static class AccountURI extends TypedURI<AccountURI, AccountsProto.Account> {

		AccountURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.class);
		}

		/**
		 * Reads the account segment, which returns the id that getAccountURI placed after it.
		 */
		public String getZaid() {
			return getIdentifier("account");
		}
	}

	/**
	 * Example: getAccountAttributeURI(1, 2, "k") gives account/1/appaccount/2/accountattribute/k.
	 */
	public static AccountAttributeURI getAccountAttributeURI(Object... ids) {
		return new AccountAttributeURI(path(new String[] { "Account", "AppAccount", "AccountAttribute" }, ids));
	}

	public static class AccountAttributeURI extends TypedURI<AccountAttributeURI, AccountsProto.Account.AppAccount.AccountAttribute> {

		AccountAttributeURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AccountAttribute.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The accountattribute segment's id, matching AccountAttribute's registered identifier
		 * attribute_key.
		 */
		public String getAttributeKey() {
			return getIdentifier("accountattribute");
		}
	}

	/**
	 * Example: getAccountConfigurationURI(1, "c") gives account/1/accountconfiguration/c.
	 */
	public static AccountConfigurationURI getAccountConfigurationURI(Object... ids) {
		return new AccountConfigurationURI(path(new String[] { "Account", "AccountConfiguration" }, ids));
	}

	public static class AccountConfigurationURI extends TypedURI<AccountConfigurationURI, AccountsProto.Account.AccountConfiguration> {

		AccountConfigurationURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AccountConfiguration.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * Reads the accountconfiguration segment; AppAccountConfigurationURI has a getConfigName
		 * of the same name that reads a different segment.
		 */
		public String getConfigName() {
			return getIdentifier("accountconfiguration");
		}
	}

	/**
	 * Example: getAccountJoinRequestsURI(1, 9) gives account/1/accountjoinrequests/9.
	 */
	public static AccountJoinRequestsURI getAccountJoinRequestsURI(Object... ids) {
		return new AccountJoinRequestsURI(path(new String[] { "Account", "AccountJoinRequests" }, ids));
	}

	public static class AccountJoinRequestsURI extends TypedURI<AccountJoinRequestsURI, AccountsProto.Account.AccountJoinRequests> {

		AccountJoinRequestsURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AccountJoinRequests.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The zuid here is the accountjoinrequests segment's id, not a user segment's.
		 */
		public String getZuid() {
			return getIdentifier("accountjoinrequests");
		}
	}

	/**
	 * Example: getAccountKYCURI(1, 9) gives account/1/accountkyc/9.
	 */
	public static AccountKYCURI getAccountKYCURI(Object... ids) {
		return new AccountKYCURI(path(new String[] { "Account", "AccountKYC" }, ids));
	}

	public static class AccountKYCURI extends TypedURI<AccountKYCURI, AccountsProto.Account.AccountKYC> {

		AccountKYCURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AccountKYC.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The accountkyc segment's id, AccountKYC's registered identifier zuid.
		 */
		public String getZuid() {
			return getIdentifier("accountkyc");
		}
	}

	/**
	 * Example: getAccountKYCContactURI(1, 9, "e") gives
	 * account/1/accountkyc/9/accountkyccontact/e.
	 */
	public static AccountKYCContactURI getAccountKYCContactURI(Object... ids) {
		return new AccountKYCContactURI(path(new String[] { "Account", "AccountKYC", "AccountKYCContact" }, ids));
	}

	public static class AccountKYCContactURI extends TypedURI<AccountKYCContactURI, AccountsProto.Account.AccountKYC.AccountKYCContact> {

		AccountKYCContactURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AccountKYC.AccountKYCContact.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * Reads the parent accountkyc segment, so AccountKYCURI and this class return the same
		 * zuid for the same parent.
		 */
		public String getZuid() {
			return getIdentifier("accountkyc");
		}

		/**
		 * The accountkyccontact segment's id, registered as identifier email_id.
		 */
		public String getEmailId() {
			return getIdentifier("accountkyccontact");
		}
	}

	/**
	 * Four segments: getAccountMemberURI(1, 2, "s", 3) gives
	 * account/1/appaccount/2/appaccountservice/s/accountmember/3.
	 */
	public static AccountMemberURI getAccountMemberURI(Object... ids) {
		return new AccountMemberURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AccountMember" }, ids));
	}

	/**
	 * Besides the segment getters, this class swaps in its own query-string type through the two
	 * overrides below.
	 */
	public static class AccountMemberURI extends TypedURI<AccountMemberURI, AccountsProto.Account.AppAccount.AppAccountService.AccountMember> {

		AccountMemberURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountService.AccountMember.class);
		}

		/**
		 * Narrows the base result with a cast, which succeeds only if the object the base class
		 * returns is an AccountMemberURIQueryString, such as one made by newQueryString; any other
		 * type throws ClassCastException.
		 */
		@Override
		public AccountMemberURIQueryString getQueryString() {
			return (AccountMemberURIQueryString) super.getQueryString();
		}

		/**
		 * Factory hook that binds a new typed query string to this URI.
		 */
		@Override
		protected com.zoho.resource.QueryString<? extends com.zoho.resource.URI> newQueryString() {
			return new AccountMemberURIQueryString(this);
		}

		/**
		 * Query-string type bound to AccountMemberURI; its package-private constructor limits
		 * creation to this package.
		 */
		public static class AccountMemberURIQueryString extends TypedQueryString<AccountMemberURI, AccountMemberURIQueryString> {

			AccountMemberURIQueryString(AccountMemberURI uri) {
				super(uri);
			}
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The appaccountservice segment's id, AppAccountService's registered identifier
		 * sub_service_type.
		 */
		public String getSubServiceType() {
			return getIdentifier("appaccountservice");
		}

		/**
		 * The accountmember segment's id, registered as identifier zid.
		 */
		public String getZid() {
			return getIdentifier("accountmember");
		}
	}

	/**
	 * Five segments: getAccountMemberRoleURI(1, 2, "s", 3, 4) gives
	 * account/1/appaccount/2/appaccountservice/s/accountmember/3/accountmemberrole/4.
	 */
	public static AccountMemberRoleURI getAccountMemberRoleURI(Object... ids) {
		return new AccountMemberRoleURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AccountMember", "AccountMemberRole" }, ids));
	}

	public static class AccountMemberRoleURI extends TypedURI<AccountMemberRoleURI, AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole> {

		AccountMemberRoleURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getSubServiceType() {
			return getIdentifier("appaccountservice");
		}

		public String getZid() {
			return getIdentifier("accountmember");
		}

		/**
		 * The accountmemberrole segment's id, registered as identifier zarid.
		 */
		public String getZarid() {
			return getIdentifier("accountmemberrole");
		}
	}

	/**
	 * Example: getAccountOAuthAccessGrantURI(1, 2, "s", "c") gives
	 * account/1/appaccount/2/appaccountservice/s/accountoauthaccessgrant/c.
	 */
	public static AccountOAuthAccessGrantURI getAccountOAuthAccessGrantURI(Object... ids) {
		return new AccountOAuthAccessGrantURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AccountOAuthAccessGrant" }, ids));
	}

	public static class AccountOAuthAccessGrantURI extends TypedURI<AccountOAuthAccessGrantURI, AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant> {

		AccountOAuthAccessGrantURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getSubServiceType() {
			return getIdentifier("appaccountservice");
		}

		/**
		 * The accountoauthaccessgrant segment's id, registered as identifier client_zid.
		 */
		public String getClientZid() {
			return getIdentifier("accountoauthaccessgrant");
		}
	}

	/**
	 * Five segments ending in accountoauthaccessgrantscopes; a call with four ids leaves that last
	 * segment bare.
	 */
	public static AccountOAuthAccessGrantScopesURI getAccountOAuthAccessGrantScopesURI(Object... ids) {
		return new AccountOAuthAccessGrantScopesURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AccountOAuthAccessGrant", "AccountOAuthAccessGrantScopes" }, ids));
	}

	public static class AccountOAuthAccessGrantScopesURI extends TypedURI<AccountOAuthAccessGrantScopesURI, AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.AccountOAuthAccessGrantScopes> {

		AccountOAuthAccessGrantScopesURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.AccountOAuthAccessGrantScopes.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getSubServiceType() {
			return getIdentifier("appaccountservice");
		}

		public String getClientZid() {
			return getIdentifier("accountoauthaccessgrant");
		}

		/**
		 * The accountoauthaccessgrantscopes segment's id, registered as identifier scope_id.
		 */
		public String getScopeId() {
			return getIdentifier("accountoauthaccessgrantscopes");
		}
	}

	/**
	 * Example: getAccountRemoteAuthConfURI(1, "k") gives account/1/accountremoteauthconf/k.
	 */
	public static AccountRemoteAuthConfURI getAccountRemoteAuthConfURI(Object... ids) {
		return new AccountRemoteAuthConfURI(path(new String[] { "Account", "AccountRemoteAuthConf" }, ids));
	}

	public static class AccountRemoteAuthConfURI extends TypedURI<AccountRemoteAuthConfURI, AccountsProto.Account.AccountRemoteAuthConf> {

		AccountRemoteAuthConfURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AccountRemoteAuthConf.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The accountremoteauthconf segment's id, registered as identifier secret_key.
		 */
		public String getSecretKey() {
			return getIdentifier("accountremoteauthconf");
		}
	}

	/**
	 * Example: getAccountResourceURI(1, 2, 3) gives account/1/appaccount/2/accountresource/3.
	 */
	public static AccountResourceURI getAccountResourceURI(Object... ids) {
		return new AccountResourceURI(path(new String[] { "Account", "AppAccount", "AccountResource" }, ids));
	}

	public static class AccountResourceURI extends TypedURI<AccountResourceURI, AccountsProto.Account.AppAccount.AccountResource> {

		AccountResourceURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AccountResource.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The accountresource segment's id, registered as identifier parent_zrid.
		 */
		public String getParentZrid() {
			return getIdentifier("accountresource");
		}
	}

	/**
	 * Example: getAcpSecretURI(1, 2, "r", "k") gives account/1/appaccount/2/acp/r/acpsecret/k.
	 */
	public static AcpSecretURI getAcpSecretURI(Object... ids) {
		return new AcpSecretURI(path(new String[] { "Account", "AppAccount", "ACP", "AcpSecret" }, ids));
	}

	public static class AcpSecretURI extends TypedURI<AcpSecretURI, AccountsProto.Account.AppAccount.ACP.AcpSecret> {

		AcpSecretURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.ACP.AcpSecret.class);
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

		/**
		 * The acpsecret segment's id, registered as identifier secret_key, like
		 * AccountRemoteAuthConf's.
		 */
		public String getSecretKey() {
			return getIdentifier("acpsecret");
		}
	}

	/**
	 * Example: getAddressURI(1, 2, "n") gives account/1/user/2/address/n.
	 */
	public static AddressURI getAddressURI(Object... ids) {
		return new AddressURI(path(new String[] { "Account", "User", "Address" }, ids));
	}

	public static class AddressURI extends TypedURI<AddressURI, AccountsProto.Account.User.Address> {

		AddressURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.Address.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The user segment's id, User's registered identifier zuid; all User-subtree URI classes
		 * read it the same way.
		 */
		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The address segment's id, registered as identifier company_name.
		 */
		public String getCompanyName() {
			return getIdentifier("address");
		}
	}

	/**
	 * Example: getAppAccountURI(1, 2) gives account/1/appaccount/2.
	 */
	public static AppAccountURI getAppAccountURI(Object... ids) {
		return new AppAccountURI(path(new String[] { "Account", "AppAccount" }, ids));
	}

	public static class AppAccountURI extends TypedURI<AppAccountURI, AccountsProto.Account.AppAccount> {

		AppAccountURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}
	}

	/**
	 * Example: getAppAccountAddressURI(1, 2, "t") gives
	 * account/1/appaccount/2/appaccountaddress/t.
	 */
	public static AppAccountAddressURI getAppAccountAddressURI(Object... ids) {
		return new AppAccountAddressURI(path(new String[] { "Account", "AppAccount", "AppAccountAddress" }, ids));
	}

	public static class AppAccountAddressURI extends TypedURI<AppAccountAddressURI, AccountsProto.Account.AppAccount.AppAccountAddress> {

		AppAccountAddressURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountAddress.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The appaccountaddress segment's id, registered as identifier address_type.
		 */
		public String getAddressType() {
			return getIdentifier("appaccountaddress");
		}
	}

	/**
	 * Four segments ending in appaccountconfiguration under an appaccountservice segment.
	 */
	public static AppAccountConfigurationURI getAppAccountConfigurationURI(Object... ids) {
		return new AppAccountConfigurationURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AppAccountConfiguration" }, ids));
	}

	public static class AppAccountConfigurationURI extends TypedURI<AppAccountConfigurationURI, AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration> {

		AppAccountConfigurationURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getSubServiceType() {
			return getIdentifier("appaccountservice");
		}

		/**
		 * Reads the appaccountconfiguration segment, registered as identifier config_name.
		 */
		public String getConfigName() {
			return getIdentifier("appaccountconfiguration");
		}
	}

	/**
	 * Example: getAppAccountFinancialSettingsURI(1, 2, "c") gives
	 * account/1/appaccount/2/appaccountfinancialsettings/c.
	 */
	public static AppAccountFinancialSettingsURI getAppAccountFinancialSettingsURI(Object... ids) {
		return new AppAccountFinancialSettingsURI(path(new String[] { "Account", "AppAccount", "AppAccountFinancialSettings" }, ids));
	}

	public static class AppAccountFinancialSettingsURI extends TypedURI<AppAccountFinancialSettingsURI, AccountsProto.Account.AppAccount.AppAccountFinancialSettings> {

		AppAccountFinancialSettingsURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountFinancialSettings.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The appaccountfinancialsettings segment's id, registered as identifier currency_code.
		 */
		public String getCurrencyCode() {
			return getIdentifier("appaccountfinancialsettings");
		}
	}

	/**
	 * Four segments ending in appaccountlicense under an appaccountservice segment.
	 */
	public static AppAccountLicenseURI getAppAccountLicenseURI(Object... ids) {
		return new AppAccountLicenseURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "AppAccountLicense" }, ids));
	}

	public static class AppAccountLicenseURI extends TypedURI<AppAccountLicenseURI, AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense> {

		AppAccountLicenseURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getSubServiceType() {
			return getIdentifier("appaccountservice");
		}

		/**
		 * The appaccountlicense segment's id; LicenseURI has a getter of the same name that reads
		 * the license segment.
		 */
		public String getLicenseAttributeKey() {
			return getIdentifier("appaccountlicense");
		}
	}

	/**
	 * Example: getAppAccountLogoURI(1, 2) gives account/1/appaccount/2/appaccountlogo, with no id
	 * after the last segment.
	 */
	public static AppAccountLogoURI getAppAccountLogoURI(Object... ids) {
		return new AppAccountLogoURI(path(new String[] { "Account", "AppAccount", "AppAccountLogo" }, ids));
	}

	public static class AppAccountLogoURI extends TypedURI<AppAccountLogoURI, AccountsProto.Account.AppAccount.AppAccountLogo> {

		AppAccountLogoURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountLogo.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * Returns whatever id follows the appaccountlogo segment. Unlike most getters here, its
		 * name is not a registered identifier, since AppAccountLogo was registered with none.
		 */
		public String getViewPermission() {
			return getIdentifier("appaccountlogo");
		}
	}

	/**
	 * Example: getAppAccountPolicyURI(1, 2, "p") gives account/1/appaccount/2/appaccountpolicy/p.
	 */
	public static AppAccountPolicyURI getAppAccountPolicyURI(Object... ids) {
		return new AppAccountPolicyURI(path(new String[] { "Account", "AppAccount", "AppAccountPolicy" }, ids));
	}

	public static class AppAccountPolicyURI extends TypedURI<AppAccountPolicyURI, AccountsProto.Account.AppAccount.AppAccountPolicy> {

		AppAccountPolicyURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountPolicy.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The appaccountpolicy segment's id, registered as identifier policy_key.
		 */
		public String getPolicyKey() {
			return getIdentifier("appaccountpolicy");
		}
	}

	/**
	 * Three segments; AppAccountPreference was registered with no identifier.
	 */
	public static AppAccountPreferenceURI getAppAccountPreferenceURI(Object... ids) {
		return new AppAccountPreferenceURI(path(new String[] { "Account", "AppAccount", "AppAccountPreference" }, ids));
	}

	/**
	 * Has getters for the account and appaccount segments only.
	 */
	public static class AppAccountPreferenceURI extends TypedURI<AppAccountPreferenceURI, AccountsProto.Account.AppAccount.AppAccountPreference> {

		AppAccountPreferenceURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountPreference.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}
	}

	/**
	 * Example: getAppAccountServiceURI(1, 2, "s") gives
	 * account/1/appaccount/2/appaccountservice/s.
	 */
	public static AppAccountServiceURI getAppAccountServiceURI(Object... ids) {
		return new AppAccountServiceURI(path(new String[] { "Account", "AppAccount", "AppAccountService" }, ids));
	}

	public static class AppAccountServiceURI extends TypedURI<AppAccountServiceURI, AccountsProto.Account.AppAccount.AppAccountService> {

		AppAccountServiceURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountService.class);
		}

		/**
		 * Cast on the base result, valid only while that object is an
		 * AppAccountServiceURIQueryString; otherwise it throws ClassCastException.
		 */
		@Override
		public AppAccountServiceURIQueryString getQueryString() {
			return (AppAccountServiceURIQueryString) super.getQueryString();
		}

		/**
		 * Hook that makes the typed query string bound to this URI.
		 */
		@Override
		protected com.zoho.resource.QueryString<? extends com.zoho.resource.URI> newQueryString() {
			return new AppAccountServiceURIQueryString(this);
		}

		/**
		 * Query-string type tied to AppAccountServiceURI, with a package-private constructor.
		 */
		public static class AppAccountServiceURIQueryString extends TypedQueryString<AppAccountServiceURI, AppAccountServiceURIQueryString> {

			AppAccountServiceURIQueryString(AppAccountServiceURI uri) {
				super(uri);
			}
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The appaccountservice segment's id, registered as identifier sub_service_type.
		 */
		public String getSubServiceType() {
			return getIdentifier("appaccountservice");
		}
	}

	/**
	 * Example: getAppPasswordURI(1, 2, 3) gives account/1/user/2/apppassword/3.
	 */
	public static AppPasswordURI getAppPasswordURI(Object... ids) {
		return new AppPasswordURI(path(new String[] { "Account", "User", "AppPassword" }, ids));
	}

	public static class AppPasswordURI extends TypedURI<AppPasswordURI, AccountsProto.Account.User.AppPassword> {

		AppPasswordURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.AppPassword.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The apppassword segment's id, registered as identifier password_id.
		 */
		public String getPasswordId() {
			return getIdentifier("apppassword");
		}
	}

	/**
	 * Example: getAuthDomainURI(1, "d") gives account/1/authdomain/d.
	 */
	public static AuthDomainURI getAuthDomainURI(Object... ids) {
		return new AuthDomainURI(path(new String[] { "Account", "AuthDomain" }, ids));
	}

	public static class AuthDomainURI extends TypedURI<AuthDomainURI, AccountsProto.Account.AuthDomain> {

		AuthDomainURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AuthDomain.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The authdomain segment's id, AuthDomain's registered identifier domain_name.
		 */
		public String getDomainName() {
			return getIdentifier("authdomain");
		}
	}

	/**
	 * Example: getAuthDomainPolicyURI(1, "d", "p") gives
	 * account/1/authdomain/d/authdomainpolicy/p.
	 */
	public static AuthDomainPolicyURI getAuthDomainPolicyURI(Object... ids) {
		return new AuthDomainPolicyURI(path(new String[] { "Account", "AuthDomain", "AuthDomainPolicy" }, ids));
	}

	public static class AuthDomainPolicyURI extends TypedURI<AuthDomainPolicyURI, AccountsProto.Account.AuthDomain.AuthDomainPolicy> {

		AuthDomainPolicyURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AuthDomain.AuthDomainPolicy.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		/**
		 * The authdomainpolicy segment's id, registered as identifier policy_key.
		 */
		public String getPolicyKey() {
			return getIdentifier("authdomainpolicy");
		}
	}

	/**
	 * Example: getAuthSecretURI(1, "d", "s") gives account/1/authdomain/d/authsecret/s.
	 */
	public static AuthSecretURI getAuthSecretURI(Object... ids) {
		return new AuthSecretURI(path(new String[] { "Account", "AuthDomain", "AuthSecret" }, ids));
	}

	public static class AuthSecretURI extends TypedURI<AuthSecretURI, AccountsProto.Account.AuthDomain.AuthSecret> {

		AuthSecretURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AuthDomain.AuthSecret.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		/**
		 * The authsecret segment's id, registered as identifier service_name.
		 */
		public String getServiceName() {
			return getIdentifier("authsecret");
		}
	}

	/**
	 * Example: getAuthTokenURI(1, 2, "t") gives account/1/user/2/authtoken/t.
	 */
	public static AuthTokenURI getAuthTokenURI(Object... ids) {
		return new AuthTokenURI(path(new String[] { "Account", "User", "AuthToken" }, ids));
	}

	public static class AuthTokenURI extends TypedURI<AuthTokenURI, AccountsProto.Account.User.AuthToken> {

		AuthTokenURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.AuthToken.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The authtoken segment's id, registered as identifier token.
		 */
		public String getToken() {
			return getIdentifier("authtoken");
		}
	}

	/**
	 * Four segments; AuthTokenDetails was registered with no identifier, so an id passed at the
	 * fourth position has no matching identifier column.
	 */
	public static AuthTokenDetailsURI getAuthTokenDetailsURI(Object... ids) {
		return new AuthTokenDetailsURI(path(new String[] { "Account", "User", "AuthToken", "AuthTokenDetails" }, ids));
	}

	public static class AuthTokenDetailsURI extends TypedURI<AuthTokenDetailsURI, AccountsProto.Account.User.AuthToken.AuthTokenDetails> {

		AuthTokenDetailsURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.AuthToken.AuthTokenDetails.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getToken() {
			return getIdentifier("authtoken");
		}

		/**
		 * Returns whatever id follows authtokendetails; UserTokenPairDetailsURI has a getDetails
		 * of the same name that reads a different segment.
		 */
		public String getDetails() {
			return getIdentifier("authtokendetails");
		}
	}

	/**
	 * Example: getAuthorizedDevicesURI(1, "d", "a") gives
	 * account/1/authdomain/d/authorizeddevices/a.
	 */
	public static AuthorizedDevicesURI getAuthorizedDevicesURI(Object... ids) {
		return new AuthorizedDevicesURI(path(new String[] { "Account", "AuthDomain", "AuthorizedDevices" }, ids));
	}

	public static class AuthorizedDevicesURI extends TypedURI<AuthorizedDevicesURI, AccountsProto.Account.AuthDomain.AuthorizedDevices> {

		AuthorizedDevicesURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AuthDomain.AuthorizedDevices.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		/**
		 * The authorizeddevices segment's id, registered as identifier api_token.
		 */
		public String getApiToken() {
			return getIdentifier("authorizeddevices");
		}
	}

	/**
	 * Example: getAuthorizedIpURI(1, "d", "i") gives account/1/authdomain/d/authorizedip/i.
	 */
	public static AuthorizedIpURI getAuthorizedIpURI(Object... ids) {
		return new AuthorizedIpURI(path(new String[] { "Account", "AuthDomain", "AuthorizedIp" }, ids));
	}

	public static class AuthorizedIpURI extends TypedURI<AuthorizedIpURI, AccountsProto.Account.AuthDomain.AuthorizedIp> {

		AuthorizedIpURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AuthDomain.AuthorizedIp.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		/**
		 * The authorizedip segment's id, registered as identifier from_ip, like UserAuthorizedIp's
		 * under User.
		 */
		public String getFromIp() {
			return getIdentifier("authorizedip");
		}
	}

	/**
	 * Example: getAutomationURI(1, "a") gives account/1/automation/a.
	 */
	public static AutomationURI getAutomationURI(Object... ids) {
		return new AutomationURI(path(new String[] { "Account", "Automation" }, ids));
	}

	public static class AutomationURI extends TypedURI<AutomationURI, AccountsProto.Account.Automation> {

		AutomationURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Automation.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The automation segment's id, registered as identifier automation_name.
		 */
		public String getAutomationName() {
			return getIdentifier("automation");
		}
	}

	/**
	 * Example: getCPortalAdminURI(1, 9) gives account/1/cportaladmin/9.
	 */
	public static CPortalAdminURI getCPortalAdminURI(Object... ids) {
		return new CPortalAdminURI(path(new String[] { "Account", "CPortalAdmin" }, ids));
	}

	public static class CPortalAdminURI extends TypedURI<CPortalAdminURI, AccountsProto.Account.CPortalAdmin> {

		CPortalAdminURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.CPortalAdmin.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The cportaladmin segment's id, registered as identifier zuid.
		 */
		public String getZuid() {
			return getIdentifier("cportaladmin");
		}
	}

	/**
	 * Example: getCaptchaURI(1, "h") gives account/1/captcha/h.
	 */
	public static CaptchaURI getCaptchaURI(Object... ids) {
		return new CaptchaURI(path(new String[] { "Account", "Captcha" }, ids));
	}

	public static class CaptchaURI extends TypedURI<CaptchaURI, AccountsProto.Account.Captcha> {

		CaptchaURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Captcha.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The captcha segment's id, registered as identifier captcha_digest.
		 */
		public String getCaptchaDigest() {
			return getIdentifier("captcha");
		}
	}

	/**
	 * Example: getClientPortalOrgTypeURI(1, "o") gives account/1/clientportalorgtype/o.
	 */
	public static ClientPortalOrgTypeURI getClientPortalOrgTypeURI(Object... ids) {
		return new ClientPortalOrgTypeURI(path(new String[] { "Account", "ClientPortalOrgType" }, ids));
	}

	public static class ClientPortalOrgTypeURI extends TypedURI<ClientPortalOrgTypeURI, AccountsProto.Account.ClientPortalOrgType> {

		ClientPortalOrgTypeURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.ClientPortalOrgType.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The clientportalorgtype segment's id, registered as identifier org_type.
		 */
		public String getOrgType() {
			return getIdentifier("clientportalorgtype");
		}
	}

	/**
	 * Example: getCustomFieldsURI(1, 4) gives account/1/customfields/4.
	 */
	public static CustomFieldsURI getCustomFieldsURI(Object... ids) {
		return new CustomFieldsURI(path(new String[] { "Account", "CustomFields" }, ids));
	}

	public static class CustomFieldsURI extends TypedURI<CustomFieldsURI, AccountsProto.Account.CustomFields> {

		CustomFieldsURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.CustomFields.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The customfields segment's id, registered as identifier custom_field_id.
		 */
		public String getCustomFieldId() {
			return getIdentifier("customfields");
		}
	}

	/**
	 * Example: getDesignationsURI(1, 4) gives account/1/designations/4.
	 */
	public static DesignationsURI getDesignationsURI(Object... ids) {
		return new DesignationsURI(path(new String[] { "Account", "Designations" }, ids));
	}

	public static class DesignationsURI extends TypedURI<DesignationsURI, AccountsProto.Account.Designations> {

		DesignationsURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Designations.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The designations segment's id; UserExtendedInfoURI has a getDesignationId that reads
		 * userextendedinfo instead.
		 */
		public String getDesignationId() {
			return getIdentifier("designations");
		}
	}

	/**
	 * Example: getDigestURI(1, "x") gives account/1/digest/x; the segment uses the resource name,
	 * not the IAMAccountDigest table.
	 */
	public static DigestURI getDigestURI(Object... ids) {
		return new DigestURI(path(new String[] { "Account", "Digest" }, ids));
	}

	public static class DigestURI extends TypedURI<DigestURI, AccountsProto.Account.Digest> {

		DigestURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Digest.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The digest segment's id, registered as identifier digest.
		 */
		public String getDigest() {
			return getIdentifier("digest");
		}
	}

	/**
	 * Example: getDomainURI(1, "d1") gives account/1/domain/d1.
	 */
	public static DomainURI getDomainURI(Object... ids) {
		return new DomainURI(path(new String[] { "Account", "Domain" }, ids));
	}

	public static class DomainURI extends TypedURI<DomainURI, AccountsProto.Account.Domain> {

		DomainURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Domain.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The domain segment's id, registered as identifier domain.
		 */
		public String getDomain() {
			return getIdentifier("domain");
		}
	}

	/**
	 * Example: getGroupURI(1, 5) gives account/1/group/5.
	 */
	public static GroupURI getGroupURI(Object... ids) {
		return new GroupURI(path(new String[] { "Account", "Group" }, ids));
	}

	public static class GroupURI extends TypedURI<GroupURI, AccountsProto.Account.Group> {

		GroupURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Group.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The group segment's id, Group's registered identifier zgid, read the same way by every
		 * Group child URI class.
		 */
		public String getZgid() {
			return getIdentifier("group");
		}
	}

	/**
	 * Example: getGroupInvitationURI(1, 5, "e") gives account/1/group/5/groupinvitation/e.
	 */
	public static GroupInvitationURI getGroupInvitationURI(Object... ids) {
		return new GroupInvitationURI(path(new String[] { "Account", "Group", "GroupInvitation" }, ids));
	}

	public static class GroupInvitationURI extends TypedURI<GroupInvitationURI, AccountsProto.Account.Group.GroupInvitation> {

		GroupInvitationURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Group.GroupInvitation.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZgid() {
			return getIdentifier("group");
		}

		/**
		 * The groupinvitation segment's id, registered as identifier invite_email_id.
		 */
		public String getInviteEmailId() {
			return getIdentifier("groupinvitation");
		}
	}

	/**
	 * Three segments; GroupLogo was registered with no identifier.
	 */
	public static GroupLogoURI getGroupLogoURI(Object... ids) {
		return new GroupLogoURI(path(new String[] { "Account", "Group", "GroupLogo" }, ids));
	}

	public static class GroupLogoURI extends TypedURI<GroupLogoURI, AccountsProto.Account.Group.GroupLogo> {

		GroupLogoURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Group.GroupLogo.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZgid() {
			return getIdentifier("group");
		}

		/**
		 * Returns whatever id follows grouplogo; the getter name is not a registered identifier.
		 */
		public String getViewPermission() {
			return getIdentifier("grouplogo");
		}
	}

	/**
	 * Example: getGroupMemberURI(1, 5, 9) gives account/1/group/5/groupmember/9.
	 */
	public static GroupMemberURI getGroupMemberURI(Object... ids) {
		return new GroupMemberURI(path(new String[] { "Account", "Group", "GroupMember" }, ids));
	}

	public static class GroupMemberURI extends TypedURI<GroupMemberURI, AccountsProto.Account.Group.GroupMember> {

		GroupMemberURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Group.GroupMember.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZgid() {
			return getIdentifier("group");
		}

		/**
		 * The groupmember segment's id, registered as identifier zuid.
		 */
		public String getZuid() {
			return getIdentifier("groupmember");
		}
	}

	/**
	 * Example: getGroupPropertiesURI(1, 5, "n") gives account/1/group/5/groupproperties/n.
	 */
	public static GroupPropertiesURI getGroupPropertiesURI(Object... ids) {
		return new GroupPropertiesURI(path(new String[] { "Account", "Group", "GroupProperties" }, ids));
	}

	public static class GroupPropertiesURI extends TypedURI<GroupPropertiesURI, AccountsProto.Account.Group.GroupProperties> {

		GroupPropertiesURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Group.GroupProperties.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZgid() {
			return getIdentifier("group");
		}

		/**
		 * The groupproperties segment's id, registered as identifier prop_name, like Properties
		 * under User.
		 */
		public String getPropName() {
			return getIdentifier("groupproperties");
		}
	}

	/**
	 * The second id fills the hierarchy slot, which has no registered identifier. Passing null or
	 * the marker there, as in getHierarchyNodeURI(1, null, "n"), gives
	 * account/1/hierarchy//hierarchynode/n.
	 */
	public static HierarchyNodeURI getHierarchyNodeURI(Object... ids) {
		return new HierarchyNodeURI(path(new String[] { "Account", "Hierarchy", "HierarchyNode" }, ids));
	}

	/**
	 * Has getters for the account and hierarchynode segments only; the hierarchy slot's id is not
	 * exposed.
	 */
	public static class HierarchyNodeURI extends TypedURI<HierarchyNodeURI, AccountsProto.Account.Hierarchy.HierarchyNode> {

		HierarchyNodeURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Hierarchy.HierarchyNode.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The hierarchynode segment's id, registered as identifier zhid.
		 */
		public String getZhid() {
			return getIdentifier("hierarchynode");
		}
	}

	/**
	 * Four segments: getI18nURI(1, 2, "en", "a") gives account/1/appaccount/2/lang/en/i18n/a.
	 */
	public static I18nURI getI18nURI(Object... ids) {
		return new I18nURI(path(new String[] { "Account", "AppAccount", "Lang", "I18n" }, ids));
	}

	public static class I18nURI extends TypedURI<I18nURI, AccountsProto.Account.AppAccount.Lang.I18n> {

		I18nURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.Lang.I18n.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The lang segment's id, Lang's registered identifier language_code.
		 */
		public String getLanguageCode() {
			return getIdentifier("lang");
		}

		/**
		 * The i18n segment's id, registered as identifier i18_n_attribute_name.
		 */
		public String getI18NAttributeName() {
			return getIdentifier("i18n");
		}
	}

	/**
	 * Example: getInvitationURI(1, "e") gives account/1/invitation/e.
	 */
	public static InvitationURI getInvitationURI(Object... ids) {
		return new InvitationURI(path(new String[] { "Account", "Invitation" }, ids));
	}

	public static class InvitationURI extends TypedURI<InvitationURI, AccountsProto.Account.Invitation> {

		InvitationURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Invitation.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The invitation segment's id, registered as identifier email_id.
		 */
		public String getEmailId() {
			return getIdentifier("invitation");
		}
	}

	/**
	 * Example: getInvitationDetailsURI(1, "e", 3) gives
	 * account/1/invitation/e/invitationdetails/3.
	 */
	public static InvitationDetailsURI getInvitationDetailsURI(Object... ids) {
		return new InvitationDetailsURI(path(new String[] { "Account", "Invitation", "InvitationDetails" }, ids));
	}

	public static class InvitationDetailsURI extends TypedURI<InvitationDetailsURI, AccountsProto.Account.Invitation.InvitationDetails> {

		InvitationDetailsURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Invitation.InvitationDetails.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getEmailId() {
			return getIdentifier("invitation");
		}

		/**
		 * The invitationdetails segment's id, registered as identifier appaccount_invitation_id.
		 */
		public String getAppaccountInvitationId() {
			return getIdentifier("invitationdetails");
		}
	}

	/**
	 * Example: getJWTConfigurationURI(1, "d", "k") gives
	 * account/1/authdomain/d/jwtconfiguration/k, although JWTConfiguration has no registered
	 * identifier.
	 */
	public static JWTConfigurationURI getJWTConfigurationURI(Object... ids) {
		return new JWTConfigurationURI(path(new String[] { "Account", "AuthDomain", "JWTConfiguration" }, ids));
	}

	public static class JWTConfigurationURI extends TypedURI<JWTConfigurationURI, AccountsProto.Account.AuthDomain.JWTConfiguration> {

		JWTConfigurationURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AuthDomain.JWTConfiguration.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		/**
		 * Returns whatever id follows the jwtconfiguration segment.
		 */
		public String getKey() {
			return getIdentifier("jwtconfiguration");
		}
	}

	/**
	 * Four segments; the third id fills the jwtconfiguration slot, and null there leaves
	 * jwtconfiguration// in the path.
	 */
	public static JWTParamsURI getJWTParamsURI(Object... ids) {
		return new JWTParamsURI(path(new String[] { "Account", "AuthDomain", "JWTConfiguration", "JWTParams" }, ids));
	}

	public static class JWTParamsURI extends TypedURI<JWTParamsURI, AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> {

		JWTParamsURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams.class);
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

		/**
		 * The jwtparams segment's id, registered as identifier param_name.
		 */
		public String getParamName() {
			return getIdentifier("jwtparams");
		}
	}

	/**
	 * Example: getLangURI(1, 2, "en") gives account/1/appaccount/2/lang/en.
	 */
	public static LangURI getLangURI(Object... ids) {
		return new LangURI(path(new String[] { "Account", "AppAccount", "Lang" }, ids));
	}

	public static class LangURI extends TypedURI<LangURI, AccountsProto.Account.AppAccount.Lang> {

		LangURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.Lang.class);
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

	/**
	 * Example: getLicenseURI(1, 2, "k") gives account/1/appaccount/2/license/k.
	 */
	public static LicenseURI getLicenseURI(Object... ids) {
		return new LicenseURI(path(new String[] { "Account", "AppAccount", "License" }, ids));
	}

	public static class LicenseURI extends TypedURI<LicenseURI, AccountsProto.Account.AppAccount.License> {

		LicenseURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.License.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The license segment's id, registered as identifier license_attribute_key.
		 */
		public String getLicenseAttributeKey() {
			return getIdentifier("license");
		}
	}

	/**
	 * Example: getLocationURI(1, "n") gives account/1/location/n.
	 */
	public static LocationURI getLocationURI(Object... ids) {
		return new LocationURI(path(new String[] { "Account", "Location" }, ids));
	}

	public static class LocationURI extends TypedURI<LocationURI, AccountsProto.Account.Location> {

		LocationURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Location.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The location segment's id, registered as identifier location_name_apl.
		 */
		public String getLocationNameApl() {
			return getIdentifier("location");
		}
	}

	/**
	 * Two segments; Logo was registered with no identifier.
	 */
	public static LogoURI getLogoURI(Object... ids) {
		return new LogoURI(path(new String[] { "Account", "Logo" }, ids));
	}

	public static class LogoURI extends TypedURI<LogoURI, AccountsProto.Account.Logo> {

		LogoURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Logo.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * Returns whatever id follows the logo segment.
		 */
		public String getViewPermission() {
			return getIdentifier("logo");
		}
	}

	/**
	 * Example: getMFAPolicyURI(1, "d", true) gives account/1/authdomain/d/mfapolicy/true, since
	 * String.valueOf renders the Boolean.
	 */
	public static MFAPolicyURI getMFAPolicyURI(Object... ids) {
		return new MFAPolicyURI(path(new String[] { "Account", "AuthDomain", "MFAPolicy" }, ids));
	}

	public static class MFAPolicyURI extends TypedURI<MFAPolicyURI, AccountsProto.Account.AuthDomain.MFAPolicy> {

		MFAPolicyURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AuthDomain.MFAPolicy.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		/**
		 * The mfapolicy segment's id, registered as identifier enable.
		 */
		public String getEnable() {
			return getIdentifier("mfapolicy");
		}
	}

	/**
	 * Example: getMobileScreenNameURI(1, 2, "m") gives account/1/user/2/mobilescreenname/m.
	 */
	public static MobileScreenNameURI getMobileScreenNameURI(Object... ids) {
		return new MobileScreenNameURI(path(new String[] { "Account", "User", "MobileScreenName" }, ids));
	}

	public static class MobileScreenNameURI extends TypedURI<MobileScreenNameURI, AccountsProto.Account.User.MobileScreenName> {

		MobileScreenNameURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.MobileScreenName.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The mobilescreenname segment's id, registered as identifier mobile_screen_name.
		 */
		public String getMobileScreenName() {
			return getIdentifier("mobilescreenname");
		}
	}

	/**
	 * Example: getOAuthAccessGrantURI(1, 2, "c") gives account/1/user/2/oauthaccessgrant/c.
	 */
	public static OAuthAccessGrantURI getOAuthAccessGrantURI(Object... ids) {
		return new OAuthAccessGrantURI(path(new String[] { "Account", "User", "OAuthAccessGrant" }, ids));
	}

	public static class OAuthAccessGrantURI extends TypedURI<OAuthAccessGrantURI, AccountsProto.Account.User.OAuthAccessGrant> {

		OAuthAccessGrantURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.OAuthAccessGrant.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The oauthaccessgrant segment's id, registered as identifier client_zid.
		 */
		public String getClientZid() {
			return getIdentifier("oauthaccessgrant");
		}
	}

	/**
	 * Four segments, with oauthaccessgrantscopes under oauthaccessgrant.
	 */
	public static OAuthAccessGrantScopesURI getOAuthAccessGrantScopesURI(Object... ids) {
		return new OAuthAccessGrantScopesURI(path(new String[] { "Account", "User", "OAuthAccessGrant", "OAuthAccessGrantScopes" }, ids));
	}

	public static class OAuthAccessGrantScopesURI extends TypedURI<OAuthAccessGrantScopesURI, AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes> {

		OAuthAccessGrantScopesURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		public String getClientZid() {
			return getIdentifier("oauthaccessgrant");
		}

		/**
		 * The oauthaccessgrantscopes segment's id, registered as identifier scope_id.
		 */
		public String getScopeId() {
			return getIdentifier("oauthaccessgrantscopes");
		}
	}

	/**
	 * Example: getOAuthAllowedClientsURI(1, 2, "c") gives account/1/user/2/oauthallowedclients/c.
	 */
	public static OAuthAllowedClientsURI getOAuthAllowedClientsURI(Object... ids) {
		return new OAuthAllowedClientsURI(path(new String[] { "Account", "User", "OAuthAllowedClients" }, ids));
	}

	public static class OAuthAllowedClientsURI extends TypedURI<OAuthAllowedClientsURI, AccountsProto.Account.User.OAuthAllowedClients> {

		OAuthAllowedClientsURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.OAuthAllowedClients.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The oauthallowedclients segment's id, registered as identifier allowed_client_zid.
		 */
		public String getAllowedClientZid() {
			return getIdentifier("oauthallowedclients");
		}
	}

	/**
	 * Four segments: getOAuthSessionGrantURI(1, 2, "t", "c") gives
	 * account/1/user/2/useralldomainstoken/t/oauthsessiongrant/c.
	 */
	public static OAuthSessionGrantURI getOAuthSessionGrantURI(Object... ids) {
		return new OAuthSessionGrantURI(path(new String[] { "Account", "User", "UserAllDomainsToken", "OAuthSessionGrant" }, ids));
	}

	public static class OAuthSessionGrantURI extends TypedURI<OAuthSessionGrantURI, AccountsProto.Account.User.UserAllDomainsToken.OAuthSessionGrant> {

		OAuthSessionGrantURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserAllDomainsToken.OAuthSessionGrant.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The useralldomainstoken segment's id, UserAllDomainsToken's registered identifier token.
		 */
		public String getToken() {
			return getIdentifier("useralldomainstoken");
		}

		/**
		 * The oauthsessiongrant segment's id, registered as identifier client_zid.
		 */
		public String getClientZid() {
			return getIdentifier("oauthsessiongrant");
		}
	}

	/**
	 * Three segments; OneAuthPreference was registered with no identifier.
	 */
	public static OneAuthPreferenceURI getOneAuthPreferenceURI(Object... ids) {
		return new OneAuthPreferenceURI(path(new String[] { "Account", "User", "OneAuthPreference" }, ids));
	}

	public static class OneAuthPreferenceURI extends TypedURI<OneAuthPreferenceURI, AccountsProto.Account.User.OneAuthPreference> {

		OneAuthPreferenceURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.OneAuthPreference.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * Returns whatever id follows oneauthpreference.
		 */
		public String getRestrictSignin() {
			return getIdentifier("oneauthpreference");
		}
	}

	/**
	 * Example: getOpenIdURI(1, 2, "o") gives account/1/user/2/openid/o.
	 */
	public static OpenIdURI getOpenIdURI(Object... ids) {
		return new OpenIdURI(path(new String[] { "Account", "User", "OpenId" }, ids));
	}

	public static class OpenIdURI extends TypedURI<OpenIdURI, AccountsProto.Account.User.OpenId> {

		OpenIdURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.OpenId.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The openid segment's id, registered as identifier open_id.
		 */
		public String getOpenId() {
			return getIdentifier("openid");
		}
	}

	/**
	 * Example: getParentGroupURI(1, 5, 6) gives account/1/group/5/parentgroup/6.
	 */
	public static ParentGroupURI getParentGroupURI(Object... ids) {
		return new ParentGroupURI(path(new String[] { "Account", "Group", "ParentGroup" }, ids));
	}

	public static class ParentGroupURI extends TypedURI<ParentGroupURI, AccountsProto.Account.Group.ParentGroup> {

		ParentGroupURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Group.ParentGroup.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZgid() {
			return getIdentifier("group");
		}

		/**
		 * The parentgroup segment's id, registered as identifier parent_zgid.
		 */
		public String getParentZgid() {
			return getIdentifier("parentgroup");
		}
	}

	/**
	 * Three segments; Password was registered with no identifier and with table IAMUserPassword.
	 */
	public static PasswordURI getPasswordURI(Object... ids) {
		return new PasswordURI(path(new String[] { "Account", "User", "Password" }, ids));
	}

	public static class PasswordURI extends TypedURI<PasswordURI, AccountsProto.Account.User.Password> {

		PasswordURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.Password.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * Returns whatever id follows the password segment; PasswordHistoryURI and SecurityQAURI
		 * have getModifiedTime getters that read their own segments.
		 */
		public String getModifiedTime() {
			return getIdentifier("password");
		}
	}

	/**
	 * Example: getPasswordHistoryURI(1, 2, 1700) gives account/1/user/2/passwordhistory/1700.
	 */
	public static PasswordHistoryURI getPasswordHistoryURI(Object... ids) {
		return new PasswordHistoryURI(path(new String[] { "Account", "User", "PasswordHistory" }, ids));
	}

	public static class PasswordHistoryURI extends TypedURI<PasswordHistoryURI, AccountsProto.Account.User.PasswordHistory> {

		PasswordHistoryURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.PasswordHistory.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The passwordhistory segment's id, registered as identifier modified_time.
		 */
		public String getModifiedTime() {
			return getIdentifier("passwordhistory");
		}
	}

	/**
	 * Example: getPasswordPolicyURI(1, "d", 8) gives account/1/authdomain/d/passwordpolicy/8.
	 */
	public static PasswordPolicyURI getPasswordPolicyURI(Object... ids) {
		return new PasswordPolicyURI(path(new String[] { "Account", "AuthDomain", "PasswordPolicy" }, ids));
	}

	public static class PasswordPolicyURI extends TypedURI<PasswordPolicyURI, AccountsProto.Account.AuthDomain.PasswordPolicy> {

		PasswordPolicyURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AuthDomain.PasswordPolicy.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		/**
		 * The passwordpolicy segment's id, registered as identifier min_len.
		 */
		public String getMinLen() {
			return getIdentifier("passwordpolicy");
		}
	}

	/**
	 * Example: getPolicyURI(1, "p") gives account/1/policy/p.
	 */
	public static PolicyURI getPolicyURI(Object... ids) {
		return new PolicyURI(path(new String[] { "Account", "Policy" }, ids));
	}

	public static class PolicyURI extends TypedURI<PolicyURI, AccountsProto.Account.Policy> {

		PolicyURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Policy.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The policy segment's id, registered as identifier policy_key.
		 */
		public String getPolicyKey() {
			return getIdentifier("policy");
		}
	}

	/**
	 * Four segments ending in portalaccountmapping under appaccountservice.
	 */
	public static PortalAccountMappingURI getPortalAccountMappingURI(Object... ids) {
		return new PortalAccountMappingURI(path(new String[] { "Account", "AppAccount", "AppAccountService", "PortalAccountMapping" }, ids));
	}

	public static class PortalAccountMappingURI extends TypedURI<PortalAccountMappingURI, AccountsProto.Account.AppAccount.AppAccountService.PortalAccountMapping> {

		PortalAccountMappingURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.AppAccountService.PortalAccountMapping.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		public String getSubServiceType() {
			return getIdentifier("appaccountservice");
		}

		/**
		 * The portalaccountmapping segment's id, registered as identifier account_name.
		 */
		public String getAccountName() {
			return getIdentifier("portalaccountmapping");
		}
	}

	/**
	 * Example: getPortalMappingURI(1, "o", "k") gives
	 * account/1/clientportalorgtype/o/portalmapping/k.
	 */
	public static PortalMappingURI getPortalMappingURI(Object... ids) {
		return new PortalMappingURI(path(new String[] { "Account", "ClientPortalOrgType", "PortalMapping" }, ids));
	}

	public static class PortalMappingURI extends TypedURI<PortalMappingURI, AccountsProto.Account.ClientPortalOrgType.PortalMapping> {

		PortalMappingURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.ClientPortalOrgType.PortalMapping.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getOrgType() {
			return getIdentifier("clientportalorgtype");
		}

		/**
		 * The portalmapping segment's id, registered as identifier mapping_key.
		 */
		public String getMappingKey() {
			return getIdentifier("portalmapping");
		}
	}

	/**
	 * Three segments; Preference was registered with no identifier.
	 */
	public static PreferenceURI getPreferenceURI(Object... ids) {
		return new PreferenceURI(path(new String[] { "Account", "User", "Preference" }, ids));
	}

	public static class PreferenceURI extends TypedURI<PreferenceURI, AccountsProto.Account.User.Preference> {

		PreferenceURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.Preference.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * Returns whatever id follows the preference segment.
		 */
		public String getNewsLetterSubscription() {
			return getIdentifier("preference");
		}
	}

	/**
	 * Example: getPropertiesURI(1, 2, "n") gives account/1/user/2/properties/n.
	 */
	public static PropertiesURI getPropertiesURI(Object... ids) {
		return new PropertiesURI(path(new String[] { "Account", "User", "Properties" }, ids));
	}

	public static class PropertiesURI extends TypedURI<PropertiesURI, AccountsProto.Account.User.Properties> {

		PropertiesURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.Properties.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The properties segment's id, registered as identifier prop_name.
		 */
		public String getPropName() {
			return getIdentifier("properties");
		}
	}

	/**
	 * Example: getRebrandURI(1, 2, "k") gives account/1/appaccount/2/rebrand/k.
	 */
	public static RebrandURI getRebrandURI(Object... ids) {
		return new RebrandURI(path(new String[] { "Account", "AppAccount", "Rebrand" }, ids));
	}

	public static class RebrandURI extends TypedURI<RebrandURI, AccountsProto.Account.AppAccount.Rebrand> {

		RebrandURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.Rebrand.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The rebrand segment's id, registered as identifier rebrand_attribute_key.
		 */
		public String getRebrandAttributeKey() {
			return getIdentifier("rebrand");
		}
	}

	/**
	 * Four segments ending in rebrandl10n under lang.
	 */
	public static RebrandL10nURI getRebrandL10nURI(Object... ids) {
		return new RebrandL10nURI(path(new String[] { "Account", "AppAccount", "Lang", "RebrandL10n" }, ids));
	}

	public static class RebrandL10nURI extends TypedURI<RebrandL10nURI, AccountsProto.Account.AppAccount.Lang.RebrandL10n> {

		RebrandL10nURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.Lang.RebrandL10n.class);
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

		/**
		 * The rebrandl10n segment's id, registered as identifier rebrand_attribute_name.
		 */
		public String getRebrandAttributeName() {
			return getIdentifier("rebrandl10n");
		}
	}

	/**
	 * Example: getRecoveryCodeURI(1, 2, "r") gives account/1/user/2/recoverycode/r.
	 */
	public static RecoveryCodeURI getRecoveryCodeURI(Object... ids) {
		return new RecoveryCodeURI(path(new String[] { "Account", "User", "RecoveryCode" }, ids));
	}

	public static class RecoveryCodeURI extends TypedURI<RecoveryCodeURI, AccountsProto.Account.User.RecoveryCode> {

		RecoveryCodeURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.RecoveryCode.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The recoverycode segment's id, registered as identifier recovery_code.
		 */
		public String getRecoveryCode() {
			return getIdentifier("recoverycode");
		}
	}

	/**
	 * Register is a root, so getRegisterURI(9) gives register/9 with no account segment.
	 */
	public static RegisterURI getRegisterURI(Object... ids) {
		return new RegisterURI(path(new String[] { "Register" }, ids));
	}

	public static class RegisterURI extends TypedURI<RegisterURI, AccountsProto.Register> {

		RegisterURI(String path) {
			super(CONTEXT, path, AccountsProto.Register.class);
		}

		/**
		 * Reads the register segment, not account, because Register is registered with identifier
		 * zaid and no parent.
		 */
		public String getZaid() {
			return getIdentifier("register");
		}
	}

	/**
	 * Four segments: getResourceMappingURI(1, "a", 3, "c") gives
	 * account/1/automation/a/resourceaction/3/resourcemapping/c.
	 */
	public static ResourceMappingURI getResourceMappingURI(Object... ids) {
		return new ResourceMappingURI(path(new String[] { "Account", "Automation", "ResourceAction", "ResourceMapping" }, ids));
	}

	public static class ResourceMappingURI extends TypedURI<ResourceMappingURI, AccountsProto.Account.Automation.ResourceAction.ResourceMapping> {

		ResourceMappingURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.Automation.ResourceAction.ResourceMapping.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getAutomationName() {
			return getIdentifier("automation");
		}

		/**
		 * The resourceaction segment's id, registered as identifier resource_action_id.
		 */
		public String getResourceActionId() {
			return getIdentifier("resourceaction");
		}

		/**
		 * The resourcemapping segment's id, registered as identifier src_column_name.
		 */
		public String getSrcColumnName() {
			return getIdentifier("resourcemapping");
		}
	}

	/**
	 * Example: getSAMLAppURI(1, "a") gives account/1/samlapp/a.
	 */
	public static SAMLAppURI getSAMLAppURI(Object... ids) {
		return new SAMLAppURI(path(new String[] { "Account", "SAMLApp" }, ids));
	}

	public static class SAMLAppURI extends TypedURI<SAMLAppURI, AccountsProto.Account.SAMLApp> {

		SAMLAppURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.SAMLApp.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The samlapp segment's id, registered as identifier app_id.
		 */
		public String getAppId() {
			return getIdentifier("samlapp");
		}
	}

	/**
	 * Three segments; SAMLAppLogo was registered with no identifier.
	 */
	public static SAMLAppLogoURI getSAMLAppLogoURI(Object... ids) {
		return new SAMLAppLogoURI(path(new String[] { "Account", "SAMLApp", "SAMLAppLogo" }, ids));
	}

	public static class SAMLAppLogoURI extends TypedURI<SAMLAppLogoURI, AccountsProto.Account.SAMLApp.SAMLAppLogo> {

		SAMLAppLogoURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.SAMLApp.SAMLAppLogo.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getAppId() {
			return getIdentifier("samlapp");
		}

		/**
		 * Returns whatever id follows samlapplogo; the getter name is not a registered identifier.
		 */
		public String getCreatedTime() {
			return getIdentifier("samlapplogo");
		}
	}

	/**
	 * Example: getSAMLAttributeURI(1, "a", "n") gives account/1/samlapp/a/samlattribute/n.
	 */
	public static SAMLAttributeURI getSAMLAttributeURI(Object... ids) {
		return new SAMLAttributeURI(path(new String[] { "Account", "SAMLApp", "SAMLAttribute" }, ids));
	}

	public static class SAMLAttributeURI extends TypedURI<SAMLAttributeURI, AccountsProto.Account.SAMLApp.SAMLAttribute> {

		SAMLAttributeURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.SAMLApp.SAMLAttribute.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getAppId() {
			return getIdentifier("samlapp");
		}

		/**
		 * The samlattribute segment's id, registered as identifier attribute_name.
		 */
		public String getAttributeName() {
			return getIdentifier("samlattribute");
		}
	}

	/**
	 * Example: getSAMLSpAppURI(1, 2, "a") gives account/1/appaccount/2/samlspapp/a.
	 */
	public static SAMLSpAppURI getSAMLSpAppURI(Object... ids) {
		return new SAMLSpAppURI(path(new String[] { "Account", "AppAccount", "SAMLSpApp" }, ids));
	}

	public static class SAMLSpAppURI extends TypedURI<SAMLSpAppURI, AccountsProto.Account.AppAccount.SAMLSpApp> {

		SAMLSpAppURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.SAMLSpApp.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The samlspapp segment's id, registered as identifier app_id.
		 */
		public String getAppId() {
			return getIdentifier("samlspapp");
		}
	}

	/**
	 * Four segments ending in samlspappattribute under samlspapp.
	 */
	public static SAMLSpAppAttributeURI getSAMLSpAppAttributeURI(Object... ids) {
		return new SAMLSpAppAttributeURI(path(new String[] { "Account", "AppAccount", "SAMLSpApp", "SAMLSpAppAttribute" }, ids));
	}

	public static class SAMLSpAppAttributeURI extends TypedURI<SAMLSpAppAttributeURI, AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute> {

		SAMLSpAppAttributeURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute.class);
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

		/**
		 * The samlspappattribute segment's id, registered as identifier attribute_name.
		 */
		public String getAttributeName() {
			return getIdentifier("samlspappattribute");
		}
	}

	/**
	 * Four segments; SAMLSpAppLogo was registered with no identifier.
	 */
	public static SAMLSpAppLogoURI getSAMLSpAppLogoURI(Object... ids) {
		return new SAMLSpAppLogoURI(path(new String[] { "Account", "AppAccount", "SAMLSpApp", "SAMLSpAppLogo" }, ids));
	}

	public static class SAMLSpAppLogoURI extends TypedURI<SAMLSpAppLogoURI, AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo> {

		SAMLSpAppLogoURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo.class);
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

		/**
		 * Returns whatever id follows samlspapplogo.
		 */
		public String getCreatedTime() {
			return getIdentifier("samlspapplogo");
		}
	}

	/**
	 * Four segments ending in samlspuser under samlspapp.
	 */
	public static SAMLSpUserURI getSAMLSpUserURI(Object... ids) {
		return new SAMLSpUserURI(path(new String[] { "Account", "AppAccount", "SAMLSpApp", "SAMLSpUser" }, ids));
	}

	public static class SAMLSpUserURI extends TypedURI<SAMLSpUserURI, AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser> {

		SAMLSpUserURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser.class);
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

		/**
		 * The samlspuser segment's id, registered as identifier zid.
		 */
		public String getZid() {
			return getIdentifier("samlspuser");
		}
	}

	/**
	 * Example: getSAMLUserURI(1, "a", 7) gives account/1/samlapp/a/samluser/7.
	 */
	public static SAMLUserURI getSAMLUserURI(Object... ids) {
		return new SAMLUserURI(path(new String[] { "Account", "SAMLApp", "SAMLUser" }, ids));
	}

	public static class SAMLUserURI extends TypedURI<SAMLUserURI, AccountsProto.Account.SAMLApp.SAMLUser> {

		SAMLUserURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.SAMLApp.SAMLUser.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getAppId() {
			return getIdentifier("samlapp");
		}

		/**
		 * The samluser segment's id, registered as identifier zid.
		 */
		public String getZid() {
			return getIdentifier("samluser");
		}
	}

	/**
	 * Example: getSamlURI(1, "d", "k") gives account/1/authdomain/d/saml/k, although Saml has no
	 * registered identifier.
	 */
	public static SamlURI getSamlURI(Object... ids) {
		return new SamlURI(path(new String[] { "Account", "AuthDomain", "Saml" }, ids));
	}

	public static class SamlURI extends TypedURI<SamlURI, AccountsProto.Account.AuthDomain.Saml> {

		SamlURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AuthDomain.Saml.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		/**
		 * Returns whatever id follows the saml segment.
		 */
		public String getPublicKey() {
			return getIdentifier("saml");
		}
	}

	/**
	 * Four segments ending in samlappsessionindex under useralldomainstoken.
	 */
	public static SamlAppSessionIndexURI getSamlAppSessionIndexURI(Object... ids) {
		return new SamlAppSessionIndexURI(path(new String[] { "Account", "User", "UserAllDomainsToken", "SamlAppSessionIndex" }, ids));
	}

	public static class SamlAppSessionIndexURI extends TypedURI<SamlAppSessionIndexURI, AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex> {

		SamlAppSessionIndexURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex.class);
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

		/**
		 * The samlappsessionindex segment's id, registered as identifier app_id.
		 */
		public String getAppId() {
			return getIdentifier("samlappsessionindex");
		}
	}

	/**
	 * Example: getScreenNameURI(1, 2, "s") gives account/1/user/2/screenname/s.
	 */
	public static ScreenNameURI getScreenNameURI(Object... ids) {
		return new ScreenNameURI(path(new String[] { "Account", "User", "ScreenName" }, ids));
	}

	public static class ScreenNameURI extends TypedURI<ScreenNameURI, AccountsProto.Account.User.ScreenName> {

		ScreenNameURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.ScreenName.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The screenname segment's id, registered as identifier screen_name.
		 */
		public String getScreenName() {
			return getIdentifier("screenname");
		}
	}

	/**
	 * Example: getSecretKeyURI(1, "l") gives account/1/secretkey/l.
	 */
	public static SecretKeyURI getSecretKeyURI(Object... ids) {
		return new SecretKeyURI(path(new String[] { "Account", "SecretKey" }, ids));
	}

	public static class SecretKeyURI extends TypedURI<SecretKeyURI, AccountsProto.Account.SecretKey> {

		SecretKeyURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.SecretKey.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		/**
		 * The secretkey segment's id, registered as identifier key_label.
		 */
		public String getKeyLabel() {
			return getIdentifier("secretkey");
		}
	}

	/**
	 * Example: getSecurityQAURI(1, 2, 1700) gives account/1/user/2/securityqa/1700.
	 */
	public static SecurityQAURI getSecurityQAURI(Object... ids) {
		return new SecurityQAURI(path(new String[] { "Account", "User", "SecurityQA" }, ids));
	}

	public static class SecurityQAURI extends TypedURI<SecurityQAURI, AccountsProto.Account.User.SecurityQA> {

		SecurityQAURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.SecurityQA.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The securityqa segment's id, registered as identifier modified_time.
		 */
		public String getModifiedTime() {
			return getIdentifier("securityqa");
		}
	}

	/**
	 * Example: getSigninPreferenceURI(1, 2, "p") gives account/1/user/2/signinpreference/p.
	 */
	public static SigninPreferenceURI getSigninPreferenceURI(Object... ids) {
		return new SigninPreferenceURI(path(new String[] { "Account", "User", "SigninPreference" }, ids));
	}

	public static class SigninPreferenceURI extends TypedURI<SigninPreferenceURI, AccountsProto.Account.User.SigninPreference> {

		SigninPreferenceURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.SigninPreference.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The signinpreference segment's id, registered as identifier default_preference.
		 */
		public String getDefaultPreference() {
			return getIdentifier("signinpreference");
		}
	}

	/**
	 * Example: getTemplateURI(1, 2, "t") gives account/1/appaccount/2/template/t.
	 */
	public static TemplateURI getTemplateURI(Object... ids) {
		return new TemplateURI(path(new String[] { "Account", "AppAccount", "Template" }, ids));
	}

	public static class TemplateURI extends TypedURI<TemplateURI, AccountsProto.Account.AppAccount.Template> {

		TemplateURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AppAccount.Template.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZaaid() {
			return getIdentifier("appaccount");
		}

		/**
		 * The template segment's id, registered as identifier template_name.
		 */
		public String getTemplateName() {
			return getIdentifier("template");
		}
	}

	/**
	 * Four segments ending in tokenpairauthtoken under useralldomainstoken.
	 */
	public static TokenPairAuthTokenURI getTokenPairAuthTokenURI(Object... ids) {
		return new TokenPairAuthTokenURI(path(new String[] { "Account", "User", "UserAllDomainsToken", "TokenPairAuthToken" }, ids));
	}

	public static class TokenPairAuthTokenURI extends TypedURI<TokenPairAuthTokenURI, AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken> {

		TokenPairAuthTokenURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken.class);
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

		/**
		 * The tokenpairauthtoken segment's id, registered as identifier auth_token.
		 */
		public String getAuthToken() {
			return getIdentifier("tokenpairauthtoken");
		}
	}

	/**
	 * Example: getTrustedDomainURI(1, 2, "d") gives account/1/user/2/trusteddomain/d.
	 */
	public static TrustedDomainURI getTrustedDomainURI(Object... ids) {
		return new TrustedDomainURI(path(new String[] { "Account", "User", "TrustedDomain" }, ids));
	}

	public static class TrustedDomainURI extends TypedURI<TrustedDomainURI, AccountsProto.Account.User.TrustedDomain> {

		TrustedDomainURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.TrustedDomain.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The trusteddomain segment's id, registered as identifier trusted_domain.
		 */
		public String getTrustedDomain() {
			return getIdentifier("trusteddomain");
		}
	}

	/**
	 * Example: getUserURI(1, 2) gives account/1/user/2.
	 */
	public static UserURI getUserURI(Object... ids) {
		return new UserURI(path(new String[] { "Account", "User" }, ids));
	}

	public static class UserURI extends TypedURI<UserURI, AccountsProto.Account.User> {

		UserURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}
	}

	/**
	 * Three segments; UserAccountsProperties was registered with no identifier.
	 */
	public static UserAccountsPropertiesURI getUserAccountsPropertiesURI(Object... ids) {
		return new UserAccountsPropertiesURI(path(new String[] { "Account", "User", "UserAccountsProperties" }, ids));
	}

	public static class UserAccountsPropertiesURI extends TypedURI<UserAccountsPropertiesURI, AccountsProto.Account.User.UserAccountsProperties> {

		UserAccountsPropertiesURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserAccountsProperties.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * Returns whatever id follows useraccountsproperties.
		 */
		public String getLastLoginTime() {
			return getIdentifier("useraccountsproperties");
		}
	}

	/**
	 * Example: getUserAllDomainsTokenURI(1, 2, "t") gives account/1/user/2/useralldomainstoken/t.
	 */
	public static UserAllDomainsTokenURI getUserAllDomainsTokenURI(Object... ids) {
		return new UserAllDomainsTokenURI(path(new String[] { "Account", "User", "UserAllDomainsToken" }, ids));
	}

	public static class UserAllDomainsTokenURI extends TypedURI<UserAllDomainsTokenURI, AccountsProto.Account.User.UserAllDomainsToken> {

		UserAllDomainsTokenURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserAllDomainsToken.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The useralldomainstoken segment's id, registered as identifier token.
		 */
		public String getToken() {
			return getIdentifier("useralldomainstoken");
		}
	}

	/**
	 * Example: getUserAuthorizedIpURI(1, 2, "i") gives account/1/user/2/userauthorizedip/i.
	 */
	public static UserAuthorizedIpURI getUserAuthorizedIpURI(Object... ids) {
		return new UserAuthorizedIpURI(path(new String[] { "Account", "User", "UserAuthorizedIp" }, ids));
	}

	public static class UserAuthorizedIpURI extends TypedURI<UserAuthorizedIpURI, AccountsProto.Account.User.UserAuthorizedIp> {

		UserAuthorizedIpURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserAuthorizedIp.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The userauthorizedip segment's id, registered as identifier from_ip.
		 */
		public String getFromIp() {
			return getIdentifier("userauthorizedip");
		}
	}

	/**
	 * Four segments ending in userbasedomaintoken under useralldomainstoken.
	 */
	public static UserBaseDomainTokenURI getUserBaseDomainTokenURI(Object... ids) {
		return new UserBaseDomainTokenURI(path(new String[] { "Account", "User", "UserAllDomainsToken", "UserBaseDomainToken" }, ids));
	}

	public static class UserBaseDomainTokenURI extends TypedURI<UserBaseDomainTokenURI, AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken> {

		UserBaseDomainTokenURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken.class);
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

		/**
		 * The userbasedomaintoken segment's id, registered as identifier base_domain_token.
		 */
		public String getBaseDomainToken() {
			return getIdentifier("userbasedomaintoken");
		}
	}

	/**
	 * Example: getUserCustomFieldURI(1, 2, "v") gives account/1/user/2/usercustomfield/v.
	 */
	public static UserCustomFieldURI getUserCustomFieldURI(Object... ids) {
		return new UserCustomFieldURI(path(new String[] { "Account", "User", "UserCustomField" }, ids));
	}

	public static class UserCustomFieldURI extends TypedURI<UserCustomFieldURI, AccountsProto.Account.User.UserCustomField> {

		UserCustomFieldURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserCustomField.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * Reads the usercustomfield segment, matching the registered identifier c1.
		 */
		public String getC1() {
			return getIdentifier("usercustomfield");
		}
	}

	/**
	 * Example: getUserDeviceURI(1, 2, "t") gives account/1/user/2/userdevice/t.
	 */
	public static UserDeviceURI getUserDeviceURI(Object... ids) {
		return new UserDeviceURI(path(new String[] { "Account", "User", "UserDevice" }, ids));
	}

	public static class UserDeviceURI extends TypedURI<UserDeviceURI, AccountsProto.Account.User.UserDevice> {

		UserDeviceURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserDevice.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The userdevice segment's id, registered as identifier device_token.
		 */
		public String getDeviceToken() {
			return getIdentifier("userdevice");
		}
	}

	/**
	 * Sits under authdomain, not user: getUserDomainURI(1, "d", 9) gives
	 * account/1/authdomain/d/userdomain/9.
	 */
	public static UserDomainURI getUserDomainURI(Object... ids) {
		return new UserDomainURI(path(new String[] { "Account", "AuthDomain", "UserDomain" }, ids));
	}

	public static class UserDomainURI extends TypedURI<UserDomainURI, AccountsProto.Account.AuthDomain.UserDomain> {

		UserDomainURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.AuthDomain.UserDomain.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getDomainName() {
			return getIdentifier("authdomain");
		}

		/**
		 * The userdomain segment's id, registered as identifier zuid; there is no user segment in
		 * this path.
		 */
		public String getZuid() {
			return getIdentifier("userdomain");
		}
	}

	/**
	 * Example: getUserEmailURI(1, 2, "e") gives account/1/user/2/useremail/e.
	 */
	public static UserEmailURI getUserEmailURI(Object... ids) {
		return new UserEmailURI(path(new String[] { "Account", "User", "UserEmail" }, ids));
	}

	public static class UserEmailURI extends TypedURI<UserEmailURI, AccountsProto.Account.User.UserEmail> {

		UserEmailURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserEmail.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The useremail segment's id, registered as identifier email_id.
		 */
		public String getEmailId() {
			return getIdentifier("useremail");
		}
	}

	/**
	 * Example: getUserExtendedInfoURI(1, 2, 4) gives account/1/user/2/userextendedinfo/4.
	 */
	public static UserExtendedInfoURI getUserExtendedInfoURI(Object... ids) {
		return new UserExtendedInfoURI(path(new String[] { "Account", "User", "UserExtendedInfo" }, ids));
	}

	public static class UserExtendedInfoURI extends TypedURI<UserExtendedInfoURI, AccountsProto.Account.User.UserExtendedInfo> {

		UserExtendedInfoURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserExtendedInfo.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The userextendedinfo segment's id, registered as identifier designation_id.
		 */
		public String getDesignationId() {
			return getIdentifier("userextendedinfo");
		}
	}

	/**
	 * Example: getUserInfoURI(1, 2, "s") gives account/1/user/2/userinfo/s.
	 */
	public static UserInfoURI getUserInfoURI(Object... ids) {
		return new UserInfoURI(path(new String[] { "Account", "User", "UserInfo" }, ids));
	}

	public static class UserInfoURI extends TypedURI<UserInfoURI, AccountsProto.Account.User.UserInfo> {

		UserInfoURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserInfo.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The userinfo segment's id, registered as identifier state.
		 */
		public String getState() {
			return getIdentifier("userinfo");
		}
	}

	/**
	 * Three segments; a third id lands after userlocation, where UserLocation's registered
	 * identifier is zuid.
	 */
	public static UserLocationURI getUserLocationURI(Object... ids) {
		return new UserLocationURI(path(new String[] { "Account", "User", "UserLocation" }, ids));
	}

	/**
	 * Has getters for the account and user segments only.
	 */
	public static class UserLocationURI extends TypedURI<UserLocationURI, AccountsProto.Account.User.UserLocation> {

		UserLocationURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserLocation.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}
	}

	/**
	 * Example: getUserMailFetchLocationURI(1, 2, 3) gives
	 * account/1/user/2/usermailfetchlocation/3.
	 */
	public static UserMailFetchLocationURI getUserMailFetchLocationURI(Object... ids) {
		return new UserMailFetchLocationURI(path(new String[] { "Account", "User", "UserMailFetchLocation" }, ids));
	}

	public static class UserMailFetchLocationURI extends TypedURI<UserMailFetchLocationURI, AccountsProto.Account.User.UserMailFetchLocation> {

		UserMailFetchLocationURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserMailFetchLocation.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The usermailfetchlocation segment's id, registered as identifier location_id.
		 */
		public String getLocationId() {
			return getIdentifier("usermailfetchlocation");
		}
	}

	/**
	 * Example: getUserMobileURI(1, 2, "m") gives account/1/user/2/usermobile/m.
	 */
	public static UserMobileURI getUserMobileURI(Object... ids) {
		return new UserMobileURI(path(new String[] { "Account", "User", "UserMobile" }, ids));
	}

	public static class UserMobileURI extends TypedURI<UserMobileURI, AccountsProto.Account.User.UserMobile> {

		UserMobileURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserMobile.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The usermobile segment's id, registered as identifier mobile.
		 */
		public String getMobile() {
			return getIdentifier("usermobile");
		}
	}

	/**
	 * Example: getUserOAuthAppsURI(1, 2, "c") gives account/1/user/2/useroauthapps/c.
	 */
	public static UserOAuthAppsURI getUserOAuthAppsURI(Object... ids) {
		return new UserOAuthAppsURI(path(new String[] { "Account", "User", "UserOAuthApps" }, ids));
	}

	public static class UserOAuthAppsURI extends TypedURI<UserOAuthAppsURI, AccountsProto.Account.User.UserOAuthApps> {

		UserOAuthAppsURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserOAuthApps.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The useroauthapps segment's id, registered as identifier app_client_zid.
		 */
		public String getAppClientZid() {
			return getIdentifier("useroauthapps");
		}
	}

	/**
	 * Three segments; UserPhoto was registered with no identifier.
	 */
	public static UserPhotoURI getUserPhotoURI(Object... ids) {
		return new UserPhotoURI(path(new String[] { "Account", "User", "UserPhoto" }, ids));
	}

	public static class UserPhotoURI extends TypedURI<UserPhotoURI, AccountsProto.Account.User.UserPhoto> {

		UserPhotoURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserPhoto.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * Returns whatever id follows userphoto; the getter name is not a registered identifier.
		 */
		public String getViewPermission() {
			return getIdentifier("userphoto");
		}
	}

	/**
	 * Example: getUserSecretKeyURI(1, 2, 3) gives account/1/user/2/usersecretkey/3.
	 */
	public static UserSecretKeyURI getUserSecretKeyURI(Object... ids) {
		return new UserSecretKeyURI(path(new String[] { "Account", "User", "UserSecretKey" }, ids));
	}

	public static class UserSecretKeyURI extends TypedURI<UserSecretKeyURI, AccountsProto.Account.User.UserSecretKey> {

		UserSecretKeyURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserSecretKey.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The usersecretkey segment's id, registered as identifier token_id.
		 */
		public String getTokenId() {
			return getIdentifier("usersecretkey");
		}
	}

	/**
	 * Example: getUserServiceDetailsURI(1, 2, "a") gives account/1/user/2/userservicedetails/a.
	 */
	public static UserServiceDetailsURI getUserServiceDetailsURI(Object... ids) {
		return new UserServiceDetailsURI(path(new String[] { "Account", "User", "UserServiceDetails" }, ids));
	}

	public static class UserServiceDetailsURI extends TypedURI<UserServiceDetailsURI, AccountsProto.Account.User.UserServiceDetails> {

		UserServiceDetailsURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserServiceDetails.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The userservicedetails segment's id, registered as identifier app_id.
		 */
		public String getAppId() {
			return getIdentifier("userservicedetails");
		}
	}

	/**
	 * Four segments ending in userservicepreference under userservicedetails.
	 */
	public static UserServicePreferenceURI getUserServicePreferenceURI(Object... ids) {
		return new UserServicePreferenceURI(path(new String[] { "Account", "User", "UserServiceDetails", "UserServicePreference" }, ids));
	}

	public static class UserServicePreferenceURI extends TypedURI<UserServicePreferenceURI, AccountsProto.Account.User.UserServiceDetails.UserServicePreference> {

		UserServicePreferenceURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserServiceDetails.UserServicePreference.class);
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

		/**
		 * The userservicepreference segment's id, registered as identifier preference_key.
		 */
		public String getPreferenceKey() {
			return getIdentifier("userservicepreference");
		}
	}

	/**
	 * Example: getUserSigninLocationURI(1, 2, "l") gives account/1/user/2/usersigninlocation/l.
	 */
	public static UserSigninLocationURI getUserSigninLocationURI(Object... ids) {
		return new UserSigninLocationURI(path(new String[] { "Account", "User", "UserSigninLocation" }, ids));
	}

	public static class UserSigninLocationURI extends TypedURI<UserSigninLocationURI, AccountsProto.Account.User.UserSigninLocation> {

		UserSigninLocationURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserSigninLocation.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The usersigninlocation segment's id, registered as identifier location.
		 */
		public String getLocation() {
			return getIdentifier("usersigninlocation");
		}
	}

	/**
	 * Four segments ending in usersigninuseragent under usersigninlocation.
	 */
	public static UserSigninUserAgentURI getUserSigninUserAgentURI(Object... ids) {
		return new UserSigninUserAgentURI(path(new String[] { "Account", "User", "UserSigninLocation", "UserSigninUserAgent" }, ids));
	}

	public static class UserSigninUserAgentURI extends TypedURI<UserSigninUserAgentURI, AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent> {

		UserSigninUserAgentURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent.class);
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

		/**
		 * The usersigninuseragent segment's id, registered as identifier user_agent_id.
		 */
		public String getUserAgentId() {
			return getIdentifier("usersigninuseragent");
		}
	}

	/**
	 * Three segments; UserSystemProperties was registered with no identifier.
	 */
	public static UserSystemPropertiesURI getUserSystemPropertiesURI(Object... ids) {
		return new UserSystemPropertiesURI(path(new String[] { "Account", "User", "UserSystemProperties" }, ids));
	}

	public static class UserSystemPropertiesURI extends TypedURI<UserSystemPropertiesURI, AccountsProto.Account.User.UserSystemProperties> {

		UserSystemPropertiesURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserSystemProperties.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * Returns whatever id follows usersystemproperties.
		 */
		public String getMailboxExist() {
			return getIdentifier("usersystemproperties");
		}
	}

	/**
	 * Three segments; a third id lands after userthirdpartysecretkeys, whose registered identifier
	 * is app_name.
	 */
	public static UserThirdPartySecretKeysURI getUserThirdPartySecretKeysURI(Object... ids) {
		return new UserThirdPartySecretKeysURI(path(new String[] { "Account", "User", "UserThirdPartySecretKeys" }, ids));
	}

	/**
	 * Has getters for the account and user segments only.
	 */
	public static class UserThirdPartySecretKeysURI extends TypedURI<UserThirdPartySecretKeysURI, AccountsProto.Account.User.UserThirdPartySecretKeys> {

		UserThirdPartySecretKeysURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserThirdPartySecretKeys.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}
	}

	/**
	 * Four segments; UserTokenPairDetails was registered with no identifier.
	 */
	public static UserTokenPairDetailsURI getUserTokenPairDetailsURI(Object... ids) {
		return new UserTokenPairDetailsURI(path(new String[] { "Account", "User", "UserAllDomainsToken", "UserTokenPairDetails" }, ids));
	}

	public static class UserTokenPairDetailsURI extends TypedURI<UserTokenPairDetailsURI, AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails> {

		UserTokenPairDetailsURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.class);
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

		/**
		 * Returns whatever id follows usertokenpairdetails.
		 */
		public String getDetails() {
			return getIdentifier("usertokenpairdetails");
		}
	}

	/**
	 * Example: getUserVerificationCodeURI(1, 2, 3) gives account/1/user/2/userverificationcode/3.
	 */
	public static UserVerificationCodeURI getUserVerificationCodeURI(Object... ids) {
		return new UserVerificationCodeURI(path(new String[] { "Account", "User", "UserVerificationCode" }, ids));
	}

	public static class UserVerificationCodeURI extends TypedURI<UserVerificationCodeURI, AccountsProto.Account.User.UserVerificationCode> {

		UserVerificationCodeURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.UserVerificationCode.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The userverificationcode segment's id, registered as identifier vcid.
		 */
		public String getVcid() {
			return getIdentifier("userverificationcode");
		}
	}

	/**
	 * Example: getYubikeyRegistrationDataURI(1, 2, 3) gives
	 * account/1/user/2/yubikeyregistrationdata/3.
	 */
	public static YubikeyRegistrationDataURI getYubikeyRegistrationDataURI(Object... ids) {
		return new YubikeyRegistrationDataURI(path(new String[] { "Account", "User", "YubikeyRegistrationData" }, ids));
	}

	public static class YubikeyRegistrationDataURI extends TypedURI<YubikeyRegistrationDataURI, AccountsProto.Account.User.YubikeyRegistrationData> {

		YubikeyRegistrationDataURI(String path) {
			super(CONTEXT, path, AccountsProto.Account.User.YubikeyRegistrationData.class);
		}

		public String getZaid() {
			return getIdentifier("account");
		}

		public String getZuid() {
			return getIdentifier("user");
		}

		/**
		 * The yubikeyregistrationdata segment's id, registered as identifier yubikey_id.
		 */
		public String getYubikeyId() {
			return getIdentifier("yubikeyregistrationdata");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		/**
		 * Declaration order fixes ordinal() and the order of values(), so inserting a constant
		 * shifts the later ordinals; ZID matches zid, ACE's registered identifier.
		 */
		public enum ACE implements TableColumn {
			ZID, PRIVILEGE, ACE_TYPE, ATTRIBUTES, ACE_INDEX;

			/**
			 * Lowercase resource name, the same text path writes as the ace segment.
			 */
			public static String table() {
				return "ace";
			}

			/**
			 * Hands table() to sqlName, which returns the table name that
			 * ResourceMetaDataUtil.getInstance holds under that name; calling it initializes
			 * Accounts first. ACE was registered with table IAMACE.
			 */
			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * ACP was registered with table IAMACP and identifier resource_id, which appears here as
		 * RESOURCE_ID.
		 */
		public enum ACP implements TableColumn {
			OWNER_ZUID, OWNER_ZGID, RESOURCE_ID, RESOURCE_TYPE, INHERITANCE_FLAGS, ACP_ID;

			public static String table() {
				return "acp";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Account, the root, was registered with table IAMAccount; ZAID is its identifier column.
		 */
		public enum ACCOUNT implements TableColumn {
			ACCOUNT_NAME, ACCOUNT_TYPE, PARENT_ZAID, ZAID, DISPLAY_NAME, CREATED_BY, IS_ENABLED, MODIFIED_TIME, CREATED_TIME;

			public static String table() {
				return "account";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAccountAttribute; ATTRIBUTE_KEY is the identifier column.
		 */
		public enum ACCOUNTATTRIBUTE implements TableColumn {
			ATTRIBUTE_VALUE, ATTRIBUTE_KEY;

			public static String table() {
				return "accountattribute";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAccountConfiguration; CONFIG_NAME is the identifier column.
		 */
		public enum ACCOUNTCONFIGURATION implements TableColumn {
			CONFIG_NAME, CONFIG_VALUE;

			public static String table() {
				return "accountconfiguration";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAccountJoinRequests; ZUID is the identifier column.
		 */
		public enum ACCOUNTJOINREQUESTS implements TableColumn {
			STATUS, ARGS_DATA, ZUID;

			public static String table() {
				return "accountjoinrequests";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAccountKYC; ZUID is the identifier column.
		 */
		public enum ACCOUNTKYC implements TableColumn {
			ZUID, ORGANISATION_NAME, INDUSTRY, EMPLOYEE_COUNT, ORG_CONTACT_EMAILID, FIRST_NAME, LAST_NAME, MOBILE_NUMBER, DESIGNATION, RESOURCE_INSTANCE;

			public static String table() {
				return "accountkyc";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAccountKYCContact; EMAIL_ID is the identifier column.
		 */
		public enum ACCOUNTKYCCONTACT implements TableColumn {
			EMAIL_ID, FIRST_NAME, LAST_NAME, DATA_PROTECTION_OFFICER, PRIVACY_REPRESENTATIVE, ACCOUNT_DISPUTE_RESOLUTION, BREACH_NOTIFICATION, SUBPROCESSOR_NOTIFICATION;

			public static String table() {
				return "accountkyccontact";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAccountMember and identifier zid.
		 */
		public enum ACCOUNTMEMBER implements TableColumn {
			ZID, ZARID, IS_ACTIVE, USER_TYPE, MODIFIED_TIME, CREATED_TIME, ZID_TYPE;

			public static String table() {
				return "accountmember";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * A single constant, ZARID, the identifier of AccountMemberRole (table
		 * IAMAccountMemberRole).
		 */
		public enum ACCOUNTMEMBERROLE implements TableColumn {
			ZARID;

			public static String table() {
				return "accountmemberrole";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAccountOAuthAccessGrant; CLIENT_ZID is the identifier column.
		 */
		public enum ACCOUNTOAUTHACCESSGRANT implements TableColumn {
			CLIENT_ZID, IP_ADDRESS, USER_AGENT;

			public static String table() {
				return "accountoauthaccessgrant";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAccountOAuthAccessGrantScopes; SCOPE_ID is the identifier
		 * column.
		 */
		public enum ACCOUNTOAUTHACCESSGRANTSCOPES implements TableColumn {
			SCOPE_ID, ALLOWED_OPERATIONS;

			public static String table() {
				return "accountoauthaccessgrantscopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAccountRemoteAuthConf; SECRET_KEY is the identifier column.
		 */
		public enum ACCOUNTREMOTEAUTHCONF implements TableColumn {
			VERIFICATION_URL, SECRET_KEY;

			public static String table() {
				return "accountremoteauthconf";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAccountResource; the identifier is PARENT_ZRID, not ZRID.
		 */
		public enum ACCOUNTRESOURCE implements TableColumn {
			ZRID, PARENT_ZRID, PATH_FROM_ROOT, MOVE_WITH_PARENT, ZAAID;

			public static String table() {
				return "accountresource";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAcpSecret; its single constant is the identifier secret_key.
		 */
		public enum ACPSECRET implements TableColumn {
			SECRET_KEY;

			public static String table() {
				return "acpsecret";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAddress; COMPANY_NAME is the identifier column.
		 */
		public enum ADDRESS implements TableColumn {
			STREET_ADDRESS, STATE, POSTAL_CODE, PHONE, FAX, MOBILE, CITY, COUNTRY, WEBSITE_URL, BLOG_URL, POST_BOX, COMPANY_NAME, LINKEDIN_URL, FLICKR_URL, DELICIOUS_URL, TIMEZONE, LANGUAGE, JOB_TITLE, AMAZON_URL, LOCATION_NAME, ADDRESS_TYPE, EXTENSION, SEATING_LOCATION, FACEBOOK_URL, TWITTER_URL;

			public static String table() {
				return "address";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAppAccount; ZAAID is the identifier column.
		 */
		public enum APPACCOUNT implements TableColumn {
			ZAAID, APP_NAME, DISPLAY_NAME, SCREEN_NAME, SERVICE_TYPE, PARENT_ZAAID, DIRECTORY_ZAAID, ZUID, DESCRIPTION, ACCOUNT_STATUS, ENVIRONMENT, IS_EXPOSED, PARENT_ORG_TYPE, ROLE_HIERARCHY_ID, CREATED_TIME;

			public static String table() {
				return "appaccount";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAppAccountAddress; ADDRESS_TYPE is the identifier column.
		 */
		public enum APPACCOUNTADDRESS implements TableColumn {
			ADDRESS_TYPE, STREET_ADDRESS, STATE, CITY, COUNTRY, POSTAL_CODE, POST_BOX, PHONE, FAX, MOBILE, TIMEZONE, LANGUAGE, WEBSITE_URL, BLOG_URL, LINKEDIN_URL, FLICKR_URL, DELICIOUS_URL, AMAZON_URL;

			public static String table() {
				return "appaccountaddress";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAppAccountConfiguration; CONFIG_NAME is the identifier column.
		 */
		public enum APPACCOUNTCONFIGURATION implements TableColumn {
			CONFIG_VALUE, CONFIG_NAME;

			public static String table() {
				return "appaccountconfiguration";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAppAccountFinancialSettings; CURRENCY_CODE is the identifier
		 * column.
		 */
		public enum APPACCOUNTFINANCIALSETTINGS implements TableColumn {
			CURRENCY_CODE, CURRENCY_FORMAT;

			public static String table() {
				return "appaccountfinancialsettings";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAppAccountLicense; LICENSE_ATTRIBUTE_KEY is the identifier
		 * column.
		 */
		public enum APPACCOUNTLICENSE implements TableColumn {
			LICENSE_ATTRIBUTE_KEY, LICENSE_ATTRIBUTE_VALUE;

			public static String table() {
				return "appaccountlicense";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAppAccountLogo and no identifier.
		 */
		public enum APPACCOUNTLOGO implements TableColumn {
			VIEW_PERMISSION, CREATED_TIME, MODIFIED_TIME;

			public static String table() {
				return "appaccountlogo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAppAccountPolicy; POLICY_KEY is the identifier column.
		 */
		public enum APPACCOUNTPOLICY implements TableColumn {
			POLICY_KEY, POLICY_VALUE;

			public static String table() {
				return "appaccountpolicy";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * No constants, so values() is empty, yet table() and sqlname() still serve
		 * AppAccountPreference, registered with no identifier.
		 */
		public enum APPACCOUNTPREFERENCE implements TableColumn {
			;

			public static String table() {
				return "appaccountpreference";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAppAccountService; SUB_SERVICE_TYPE is the identifier column.
		 */
		public enum APPACCOUNTSERVICE implements TableColumn {
			APP_NAME, SUB_SERVICE_TYPE, DESCRIPTION, ACCOUNT_STATUS, ZUID, PARENT_ZAAID, DIRECTORY_ZAAID, PARENT_ORG_TYPE, CREATED_TIME, MODIFIED_TIME, IS_EXPOSED, ENVIRONMENT, RESOURCE_HIERARCHY_ID, ROLE_HIERARCHY_ID;

			public static String table() {
				return "appaccountservice";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAppPassword; PASSWORD_ID is the identifier column.
		 */
		public enum APPPASSWORD implements TableColumn {
			PASSWORD, KEY_LABEL, PASSWORD_ID, IP_ADDRESS, CREATED_TIME;

			public static String table() {
				return "apppassword";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAuthDomain; DOMAIN_NAME is the identifier column.
		 */
		public enum AUTHDOMAIN implements TableColumn {
			DOMAIN_NAME, LOCK_PERIOD, ALLOWED_FAILED_LOGIN_ATTEMPTS, DURATION, ALLOWED_AUTH_TYPES, IS_ENABLED;

			public static String table() {
				return "authdomain";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAuthDomainPolicy; POLICY_KEY is the identifier column.
		 */
		public enum AUTHDOMAINPOLICY implements TableColumn {
			POLICY_KEY, POLICY_VALUE;

			public static String table() {
				return "authdomainpolicy";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * No constants; AuthDomainSignUp was registered with table IAMAuthDomainSignUp and no
		 * identifier.
		 */
		public enum AUTHDOMAINSIGNUP implements TableColumn {
			;

			public static String table() {
				return "authdomainsignup";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAuthSecret; SERVICE_NAME is the identifier column.
		 */
		public enum AUTHSECRET implements TableColumn {
			AUTH_SECRET, IS_INTERNAL, SERVICE_NAME;

			public static String table() {
				return "authsecret";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAuthToken; TOKEN is the identifier column.
		 */
		public enum AUTHTOKEN implements TableColumn {
			CREATED_TIME, TOKEN_ID, TOKEN, IP_ADDRESS, VALIDITY_PERIOD, TOKEN_TYPE, RESOURCE_INSTANCE, USER_AGENT, IS_ONE_TIME_TOKEN, PARENT_TOKEN_ID, SERVICE_DOMAIN;

			public static String table() {
				return "authtoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAuthTokenDetails and no identifier.
		 */
		public enum AUTHTOKENDETAILS implements TableColumn {
			DETAILS;

			public static String table() {
				return "authtokendetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAuthTokenScope; SCOPE_ID is the identifier column.
		 */
		public enum AUTHTOKENSCOPE implements TableColumn {
			SCOPE_ID;

			public static String table() {
				return "authtokenscope";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAuthorizedDevices; API_TOKEN is the identifier column.
		 */
		public enum AUTHORIZEDDEVICES implements TableColumn {
			API_TOKEN, MDM_TOKEN, STATUS;

			public static String table() {
				return "authorizeddevices";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAuthorizedIp; FROM_IP is the identifier column.
		 */
		public enum AUTHORIZEDIP implements TableColumn {
			FROM_IP, IPID, TO_IP, MODIFIED_TIME, NAME;

			public static String table() {
				return "authorizedip";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMAutomation; AUTOMATION_NAME is the identifier column.
		 */
		public enum AUTOMATION implements TableColumn {
			CRITERIA, RESOURCE_TO_LISTEN, OPERATION, TYPE, CHILD_RESOURCES_TO_INCLUDE, AUTOMATION_NAME;

			public static String table() {
				return "automation";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMCPortalAdmin; ZUID is the identifier column.
		 */
		public enum CPORTALADMIN implements TableColumn {
			ZUID, ROLE;

			public static String table() {
				return "cportaladmin";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMCaptcha; CAPTCHA_DIGEST is the identifier column.
		 */
		public enum CAPTCHA implements TableColumn {
			CAPTCHA_TEXT, CREATED_TIME, DIFFICULTY_LEVEL, CAPTCHA_DIGEST;

			public static String table() {
				return "captcha";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMClientPortalOrgType; ORG_TYPE is its only constant and its
		 * identifier.
		 */
		public enum CLIENTPORTALORGTYPE implements TableColumn {
			ORG_TYPE;

			public static String table() {
				return "clientportalorgtype";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMCustomFields; CUSTOM_FIELD_ID is the identifier column.
		 */
		public enum CUSTOMFIELDS implements TableColumn {
			CUSTOM_FIELD_ID, COLUMN_NUMBER, CUSTOM_FIELD_NAME, DATA_TYPE, NULLABLE;

			public static String table() {
				return "customfields";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMDesignations; DESIGNATION_ID is its only constant and its
		 * identifier.
		 */
		public enum DESIGNATIONS implements TableColumn {
			DESIGNATION_ID;

			public static String table() {
				return "designations";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * table() says digest, but the registered table is IAMAccountDigest, so use sqlname()
		 * rather than building the name.
		 */
		public enum DIGEST implements TableColumn {
			ZID, DIGEST, SERVICE_URL, ZID_TYPE, IS_VALIDATED, ARGS_DATA, EXPIRY_TIME, APP_NAME, EMAIL_ID, DIGEST_TYPE, RESOURCE_INSTANCE, CREATED_TIME;

			public static String table() {
				return "digest";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * table() says domain, while the registered table is IAMAccountDomain.
		 */
		public enum DOMAIN implements TableColumn {
			DOMAIN, IS_PRIMARY, IS_VERIFIED, IS_REGISTERED_BY_ZOHO, CREATED_TIME, VERIFICATION_CODE, VERIFICATION_MODE, VERIFICATION_DATE, VERIFIED_BY, PARENT_DOMAIN, MODIFIED_TIME;

			public static String table() {
				return "domain";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMEmailAction; EMAIL_IDS is the identifier column.
		 */
		public enum EMAILACTION implements TableColumn {
			EMAIL_IDS, EMAIL_TEMPLATE_URI;

			public static String table() {
				return "emailaction";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * table() text group is only a lookup key; the registered table is IAMGroup, with
		 * identifier zgid.
		 */
		public enum GROUP implements TableColumn {
			GROUP_TYPE, GROUP_NAME, ZGID, CREATED_BY, MODIFIED_TIME, GROUP_DESCRIPTION, IS_ACTIVE, CREATED_TIME, DEPARTMENT_HEAD, PARENT_GROUP_COUNT, RESOURCE_INSTANCE;

			public static String table() {
				return "group";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMGroupInvitation; INVITE_EMAIL_ID is the identifier column.
		 */
		public enum GROUPINVITATION implements TableColumn {
			MODIFIED_TIME, INVITE_STATUS, INVITE_ZUID, INVITE_EMAIL_ID, CREATED_TIME, LOGIN_NAME, DISPLAY_NAME, FULL_NAME;

			public static String table() {
				return "groupinvitation";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMGroupLogo and no identifier.
		 */
		public enum GROUPLOGO implements TableColumn {
			VIEW_PERMISSION, CREATED_TIME, MODIFIED_TIME;

			public static String table() {
				return "grouplogo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMGroupMember; ZUID is the identifier column.
		 */
		public enum GROUPMEMBER implements TableColumn {
			ZUID, TYPE, MODIFIED_TIME, CREATED_TIME, IS_MODERATOR, IS_ACTIVE, LOGIN_NAME, DISPLAY_NAME, FULL_NAME;

			public static String table() {
				return "groupmember";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMGroupProperties; PROP_NAME is the identifier column.
		 */
		public enum GROUPPROPERTIES implements TableColumn {
			PROP_NAME, PROP_VALUE;

			public static String table() {
				return "groupproperties";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * No constants; Hierarchy was registered with table IAMHierarchy and no identifier.
		 */
		public enum HIERARCHY implements TableColumn {
			;

			public static String table() {
				return "hierarchy";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMHierarchyNode; ZHID is the identifier column.
		 */
		public enum HIERARCHYNODE implements TableColumn {
			PATH_FROM_ROOT, PARENT_NODE_UNIQUE_ID, NODE_UNIQUE_ID, MOVE_WITH_PARENT, ZHID;

			public static String table() {
				return "hierarchynode";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMI18n; I18_N_ATTRIBUTE_NAME is the identifier column.
		 */
		public enum I18N implements TableColumn {
			I18_N_ATTRIBUTE_NAME, I18_N_ATTRIBUTE_VALUE;

			public static String table() {
				return "i18n";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * table() says invitation, while the registered table is IAMAccountInvitation.
		 */
		public enum INVITATION implements TableColumn {
			EMAIL_ID, ARGS_DATA, CREATED_TIME, INVITE_STATUS, IDP, FIRST_NAME, LAST_NAME, FROM_URL, RESEND_LIMIT, IP_ADDRESS, SEND_MAIL, INVITED_BY;

			public static String table() {
				return "invitation";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * table() says invitationdetails, while the registered table is
		 * IAMAccountInvitationDetails.
		 */
		public enum INVITATIONDETAILS implements TableColumn {
			ZAAID, APP_NAME, ACCEPT_URL, REJECT_URL, INVITED_BY, ROLE_NAME, STATUS, ARGS_DATA, ORG_ROLE, APPACCOUNT_INVITATION_ID, REJECT_STATUS, RESEND_LIMIT;

			public static String table() {
				return "invitationdetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMJWTConfiguration and no identifier.
		 */
		public enum JWTCONFIGURATION implements TableColumn {
			LOGIN_URL, LOGOUT_URL, IS_ENABLED, ALGORITHM, KEY;

			public static String table() {
				return "jwtconfiguration";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMJWTParams; PARAM_NAME is the identifier column.
		 */
		public enum JWTPARAMS implements TableColumn {
			REQUEST_TYPE, PARAM_NAME, PARAM_VALUE;

			public static String table() {
				return "jwtparams";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMLang; LANGUAGE_CODE is its only constant and its identifier.
		 */
		public enum LANG implements TableColumn {
			LANGUAGE_CODE;

			public static String table() {
				return "lang";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMLicense; LICENSE_ATTRIBUTE_KEY is the identifier column.
		 */
		public enum LICENSE implements TableColumn {
			LICENSE_ATTRIBUTE_VALUE, LICENSE_ATTRIBUTE_KEY;

			public static String table() {
				return "license";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMLocation; the identifier is LOCATION_NAME_APL, not
		 * LOCATION_NAME.
		 */
		public enum LOCATION implements TableColumn {
			STREET_ADDRESS, STATE, POSTAL_CODE, PHONE, FAX, MOBILE, CITY, COUNTRY, WEBSITE_URL, BLOG_URL, POST_BOX, LINKEDIN_URL, FLICKR_URL, DELICIOUS_URL, TIMEZONE, LANGUAGE, AMAZON_URL, LOCATION_NAME, IS_PRIMARY, LOCATION_NAME_APL, ADDRESS_TYPE, MODIFIED_TIME;

			public static String table() {
				return "location";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMLogo and no identifier.
		 */
		public enum LOGO implements TableColumn {
			VIEW_PERMISSION, CREATED_TIME, MODIFIED_TIME;

			public static String table() {
				return "logo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMMFAPolicy; ENABLE is the identifier column.
		 */
		public enum MFAPOLICY implements TableColumn {
			ENABLE, ALLOWED_MODES, RESTRICT_BACKUP, IS_PASSWORD_LESS_ENABLED, TRUST_MFA_SESSION_VALIDITY;

			public static String table() {
				return "mfapolicy";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * table() says mobilescreenname, while the registered table is IAMUserMobileScreenName.
		 */
		public enum MOBILESCREENNAME implements TableColumn {
			MOBILE_SCREEN_NAME, MODIFIED_TIME, USER_MOBILE_STATUS, CREATED_TIME;

			public static String table() {
				return "mobilescreenname";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMNotifyAction; URI_TO_NOTIFY is its only constant and its
		 * identifier.
		 */
		public enum NOTIFYACTION implements TableColumn {
			URI_TO_NOTIFY;

			public static String table() {
				return "notifyaction";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMOAuthAccessGrant; CLIENT_ZID is the identifier column.
		 */
		public enum OAUTHACCESSGRANT implements TableColumn {
			CREATED_TIME, CLIENT_ZID, IP_ADDRESS, USER_AGENT;

			public static String table() {
				return "oauthaccessgrant";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMOAuthAccessGrantScopes; SCOPE_ID is the identifier column.
		 */
		public enum OAUTHACCESSGRANTSCOPES implements TableColumn {
			SCOPE_ID, ALLOWED_OPERATIONS;

			public static String table() {
				return "oauthaccessgrantscopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMOAuthAllowedClients; ALLOWED_CLIENT_ZID is its only constant
		 * and its identifier.
		 */
		public enum OAUTHALLOWEDCLIENTS implements TableColumn {
			ALLOWED_CLIENT_ZID;

			public static String table() {
				return "oauthallowedclients";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMOAuthSessionGrant; CLIENT_ZID is the identifier column.
		 */
		public enum OAUTHSESSIONGRANT implements TableColumn {
			ORG_INFO, CLIENT_ZID;

			public static String table() {
				return "oauthsessiongrant";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMOneAuthPreference and no identifier.
		 */
		public enum ONEAUTHPREFERENCE implements TableColumn {
			RESTRICT_SIGNIN, PASS_PHRASE, TP_SECRET_SYNC, PASS_PHRASE_TIME;

			public static String table() {
				return "oneauthpreference";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMOpenId; the identifier is OPEN_ID, not OPEN_ID_APL.
		 */
		public enum OPENID implements TableColumn {
			IDP, OPEN_ID, EMAIL_ID, OPEN_ID_APL, USER_AGENT, IP_AUDIT_INFO, CREATED_TIME;

			public static String table() {
				return "openid";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMParentGroup; PARENT_ZGID is its only constant and its
		 * identifier.
		 */
		public enum PARENTGROUP implements TableColumn {
			PARENT_ZGID;

			public static String table() {
				return "parentgroup";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * table() says password, while the registered table is IAMUserPassword, with no
		 * identifier.
		 */
		public enum PASSWORD implements TableColumn {
			MODIFIED_TIME, PASSWORD, SALT, IS_ONE_TIME_PASSWORD, IS_PASSWORD_EXPIRED;

			public static String table() {
				return "password";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMPasswordHistory; MODIFIED_TIME is the identifier column.
		 */
		public enum PASSWORDHISTORY implements TableColumn {
			PASSWORD, MODIFIED_TIME, SALT;

			public static String table() {
				return "passwordhistory";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMPasswordPolicy; MIN_LEN is the identifier column.
		 */
		public enum PASSWORDPOLICY implements TableColumn {
			MIN_LEN, MAX_LEN, MIN_SPECIAL_CHARS, MIN_NUMERIC_CHARS, MIXED_CASE, PASS_EXPIRY, PASSWORD_HISTORY, PASSWORD_MINIMUM_AGE;

			public static String table() {
				return "passwordpolicy";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMPolicy; POLICY_KEY is the identifier column.
		 */
		public enum POLICY implements TableColumn {
			POLICY_VALUE, POLICY_KEY;

			public static String table() {
				return "policy";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMPortalAccountMapping; ACCOUNT_NAME is the identifier column.
		 */
		public enum PORTALACCOUNTMAPPING implements TableColumn {
			ACCOUNT_TYPE, ACCOUNT_NAME;

			public static String table() {
				return "portalaccountmapping";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMPortalMapping; MAPPING_KEY is the identifier column.
		 */
		public enum PORTALMAPPING implements TableColumn {
			MAPPING_TYPE, ZAAID, MAPPING_KEY, MAPPING_VALUE, MODIFIED_TIME, CREATED_TIME;

			public static String table() {
				return "portalmapping";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMPreference and no identifier.
		 */
		public enum PREFERENCE implements TableColumn {
			NEWS_LETTER_SUBSCRIPTION, USER_TFA_STATUS, TFA_PREF_OPTION, ALWAYS_SECURE, MODIFIED_TIME, THEME, DATE_FORMAT, PASSWORD_EXPIRY_NOTIFICATION, FONT;

			public static String table() {
				return "preference";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMProperties; PROP_NAME is the identifier column.
		 */
		public enum PROPERTIES implements TableColumn {
			PROP_VALUE, PROP_NAME;

			public static String table() {
				return "properties";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMRebrand; REBRAND_ATTRIBUTE_KEY is the identifier column.
		 */
		public enum REBRAND implements TableColumn {
			REBRAND_ATTRIBUTE_KEY, REBRAND_ATTRIBUTE_VALUE;

			public static String table() {
				return "rebrand";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMRebrandL10n; REBRAND_ATTRIBUTE_NAME is the identifier column.
		 */
		public enum REBRANDL10N implements TableColumn {
			REBRAND_ATTRIBUTE_NAME, REBRAND_ATTRIBUTE_VALUE;

			public static String table() {
				return "rebrandl10n";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMRecoveryCode; RECOVERY_CODE is the identifier column.
		 */
		public enum RECOVERYCODE implements TableColumn {
			RECOVERY_CODE, CREATED_TIME;

			public static String table() {
				return "recoverycode";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Register, the second root, was registered with table IAMRegister; ZAID is its
		 * identifier.
		 */
		public enum REGISTER implements TableColumn {
			ACCEPT_TOS, RESOURCE_PARAMS, ZAID, FIRST_NAME, USERNAME, COUNTRY, LANGUAGE, EMAIL, MOBILE, RECOVERY_MOBILE, ZUID, REDIRECT_URI, OAUTHORIZE_URI, TOKEN_PARAMS, TOKEN_TYPE, AUTHTOKEN, LAST_NAME, PASSWORD, NEWSLETTER, COUNTRY_STATE, TIMEZONE, ACCOUNT_TYPE, PORTAL, SHOWCONFIRMPAGE;

			public static String table() {
				return "register";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMResourceAction; RESOURCE_ACTION_ID is the identifier column.
		 */
		public enum RESOURCEACTION implements TableColumn {
			RESOURCE_URI_TO_UPDATE, RESOURCE_OPERATION, RESOURCE_CRITERIA, RESOURCE_ACTION_ID;

			public static String table() {
				return "resourceaction";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMResourceMapping; SRC_COLUMN_NAME is the identifier column.
		 */
		public enum RESOURCEMAPPING implements TableColumn {
			SRC_COLUMN_NAME, DEFAULT_VALUE, DESTINATION_COLUMN_NAME;

			public static String table() {
				return "resourcemapping";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSAMLApp; APP_ID is the identifier column.
		 */
		public enum SAMLAPP implements TableColumn {
			APP_ID, APP_NAME, ACS_URL, IS_ENABLED, IDP_MODE_SUPPORTED, SIGN_IN_URL, PUBLIC_KEY, PRIVATE_KEY, IDENTIFIER, DEFAULT_RELAY_STATE, ENABLE_LOGOUT, LOGOUT_URL, NAME_ID_FIELD, DESCRIPTION, ZID, CERTIFICATE_EXPIRY_TIME;

			public static String table() {
				return "samlapp";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSAMLAppLogo and no identifier.
		 */
		public enum SAMLAPPLOGO implements TableColumn {
			CREATED_TIME, MODIFIED_TIME;

			public static String table() {
				return "samlapplogo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSAMLAttribute; ATTRIBUTE_NAME is the identifier column.
		 */
		public enum SAMLATTRIBUTE implements TableColumn {
			ATTRIBUTE_NAME, ATTRIBUTE_VALUE;

			public static String table() {
				return "samlattribute";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSAMLSpApp; APP_ID is the identifier column.
		 */
		public enum SAMLSPAPP implements TableColumn {
			IS_ENABLED, ACS_URL, DEFAULT_RELAY_STATE, IDP_MODE_SUPPORTED, SIGN_IN_URL, IDENTIFIER, PUBLIC_KEY, APP_NAME, APP_ID, PRIVATE_KEY, ENABLE_LOGOUT, LOGOUT_URL, IDP_ISSUER, NAME_ID_FIELD, NAME_ID, DESCRIPTION, CERTIFICATE_EXPIRY_TIME;

			public static String table() {
				return "samlspapp";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSAMLSpAppAttribute; ATTRIBUTE_NAME is the identifier column.
		 */
		public enum SAMLSPAPPATTRIBUTE implements TableColumn {
			ATTRIBUTE_NAME, ATTRIBUTE_VALUE, CUSTOM_ATTRIBUTE_VALUE;

			public static String table() {
				return "samlspappattribute";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSAMLSpAppLogo and no identifier.
		 */
		public enum SAMLSPAPPLOGO implements TableColumn {
			CREATED_TIME, MODIFIED_TIME;

			public static String table() {
				return "samlspapplogo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSAMLSpUser; ZID is the identifier column.
		 */
		public enum SAMLSPUSER implements TableColumn {
			ZID, IS_ENABLED, ZID_TYPE;

			public static String table() {
				return "samlspuser";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSAMLUser; ZID is the identifier column.
		 */
		public enum SAMLUSER implements TableColumn {
			ZID, IS_ENABLED;

			public static String table() {
				return "samluser";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSaml and no identifier.
		 */
		public enum SAML implements TableColumn {
			IS_SAML_ENABLED, SAML_LOGIN_URL, SAML_LOGOUT_URL, SAML_PASSWORD_URL, PUBLIC_KEY, ALGORITHM, IS_SAML_LOGOUT_ENABLED, SP_CERTIFICATE_EXPIRY_TIME, ISSUER, IS_DOMAINLESS, SAML_SERVICE, MODIFIED_TIME, OTHER_SIGNIN_ALLOWED, IS_NEW_SAML_CONFIG, SP_PRIVATE_KEY, JIT_ATTRIBUTES, SP_CERTIFICATE;

			public static String table() {
				return "saml";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSamlAppSessionIndex; APP_ID is the identifier column.
		 */
		public enum SAMLAPPSESSIONINDEX implements TableColumn {
			APP_ID, SESSION_INDEX;

			public static String table() {
				return "samlappsessionindex";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * table() says screenname, while the registered table is IAMUserScreenName.
		 */
		public enum SCREENNAME implements TableColumn {
			SCREEN_NAME, IS_ZOHO_EMAIL_ID, IS_LOGIN_NAME, MODIFIED_TIME, CREATED_TIME;

			public static String table() {
				return "screenname";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * table() says secretkey, while the registered table is IAMAccountSecretKey.
		 */
		public enum SECRETKEY implements TableColumn {
			KEY_LABEL, SECRET_KEY, PREVIOUS_SECRET_KEY, VALIDITY_PERIOD, KEY_ALGORITHM, KEY_LENGTH, MODIFIED_TIME, CREATED_TIME;

			public static String table() {
				return "secretkey";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSecurityQA; MODIFIED_TIME is the identifier column.
		 */
		public enum SECURITYQA implements TableColumn {
			MODIFIED_TIME, ANSWER, QUESTION;

			public static String table() {
				return "securityqa";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMSigninPreference; DEFAULT_PREFERENCE is its only constant and
		 * its identifier.
		 */
		public enum SIGNINPREFERENCE implements TableColumn {
			DEFAULT_PREFERENCE;

			public static String table() {
				return "signinpreference";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMTemplate; TEMPLATE_NAME is the identifier column.
		 */
		public enum TEMPLATE implements TableColumn {
			TEMPLATE_NAME, TEMPLATE_HTML, MODIFIED_TIME, SUBJECT, FROM_ADDRESS, REPLY_TO_ADDRESS, PLAIN_TEXT, TEMPLATE_TYPE;

			public static String table() {
				return "template";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * No constants; TemplateImage was registered with table IAMTemplateImage and no
		 * identifier.
		 */
		public enum TEMPLATEIMAGE implements TableColumn {
			;

			public static String table() {
				return "templateimage";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * table() says tokenpairauthtoken, while the registered table is
		 * IAMUserTokenPairAuthToken.
		 */
		public enum TOKENPAIRAUTHTOKEN implements TableColumn {
			AUTH_TOKEN, CREATED_TIME, TYPE, CREATED_DOMAIN, RESOURCE_INSTANCE;

			public static String table() {
				return "tokenpairauthtoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMTrustedDomain; TRUSTED_DOMAIN is the identifier column.
		 */
		public enum TRUSTEDDOMAIN implements TableColumn {
			TRUSTED_DOMAIN, CREATED_TIME, IP_ADDRESS, USER_AGENT;

			public static String table() {
				return "trusteddomain";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * table() text user is a lookup key; the registered table is IAMUser, with identifier
		 * zuid.
		 */
		public enum USER implements TableColumn {
			DISPLAY_NAME, COUNTRY_CODE, LANGUAGE_CODE, REGISTRATION_IP_ADDRESS, TIMEZONE, USER_STATUS, FIRST_NAME, LAST_NAME, ZUID, IDP, USER_ROLE, CREATED_TIME, GENDER, DATE_OF_BIRTH, MODIFIED_TIME, SKYPE_ID, REFERRER, LANGUAGE_VARIANT, AUTH_TYPE, DATE_OF_JOINING, ABOUT_ME, USER_TYPE;

			public static String table() {
				return "user";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserAccountsProperties and no identifier.
		 */
		public enum USERACCOUNTSPROPERTIES implements TableColumn {
			LAST_LOGIN_TIME, LAST_PASSWORD_VERIFIED_TIME, LAST_API_ACCESS_TIME, PASSWORD_STRENGTH, LAST_LOGIN_COUNTRY;

			public static String table() {
				return "useraccountsproperties";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserAllDomainsToken; TOKEN is the identifier column.
		 */
		public enum USERALLDOMAINSTOKEN implements TableColumn {
			TOKEN, IP_ADDRESS, CREATED_TIME, USER_AGENT, SIGNIN_INFO, VALIDITY_PERIOD, RESOURCE_INSTANCE, IP_AUDIT_INFO;

			public static String table() {
				return "useralldomainstoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserAuthorizedIp; FROM_IP is the identifier column.
		 */
		public enum USERAUTHORIZEDIP implements TableColumn {
			IPID, FROM_IP, TO_IP, CREATED_TIME, IP_NAME, USER_AGENT, IP_AUDIT_INFO;

			public static String table() {
				return "userauthorizedip";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserBaseDomainToken; BASE_DOMAIN_TOKEN is the identifier
		 * column.
		 */
		public enum USERBASEDOMAINTOKEN implements TableColumn {
			BASE_DOMAIN_TOKEN, CREATED_DOMAIN;

			public static String table() {
				return "userbasedomaintoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserCustomField; its only constant matches the identifier c1.
		 */
		public enum USERCUSTOMFIELD implements TableColumn {
			C1;

			public static String table() {
				return "usercustomfield";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserDevice; the identifier is DEVICE_TOKEN, not
		 * DEVICE_TOKEN_APL.
		 */
		public enum USERDEVICE implements TableColumn {
			DEVICE_NAME, DEVICE_INFO, PUBLIC_KEY, DEVICE_TOKEN, PREF_OPTION, IS_PRIMARY, REFRESH_TOKEN, IS_VERIFIED, DEVICE_TOKEN_APL, APP_VERSION, MODE, BIO_TYPE, SETUP_MODE, DEVICE_OS_VERSION, IS_LOCKED, DEVICE_TYPE, CREATED_TIME, APP_ID, APNS_MODE, SECRET_KEY;

			public static String table() {
				return "userdevice";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserDomain; ZUID is the identifier column.
		 */
		public enum USERDOMAIN implements TableColumn {
			IS_EXCLUDED, ZUID, ZID_TYPE;

			public static String table() {
				return "userdomain";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserEmail; EMAIL_ID is the identifier column.
		 */
		public enum USEREMAIL implements TableColumn {
			EMAIL_ID, IS_VERIFIED, IS_PRIMARY, MODIFIED_TIME, CREATED_TIME;

			public static String table() {
				return "useremail";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserExtendedInfo; DESIGNATION_ID is the identifier column.
		 */
		public enum USEREXTENDEDINFO implements TableColumn {
			LOCKED_UNTIL, DESIGNATION_ID, MANAGER_ZUID, EMPLOYEE_ID;

			public static String table() {
				return "userextendedinfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserInfo; STATE is its only constant and its identifier.
		 */
		public enum USERINFO implements TableColumn {
			STATE;

			public static String table() {
				return "userinfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserLocation; ZUID is the identifier column.
		 */
		public enum USERLOCATION implements TableColumn {
			ZUID, LOCATION_NAME_APL;

			public static String table() {
				return "userlocation";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserMailFetchLocation; LOCATION_ID is the identifier column.
		 */
		public enum USERMAILFETCHLOCATION implements TableColumn {
			LOCATION, LATITUDE, LONGITUDE, LOCATION_ID, CREATED_TIME, RESOURCE_INSTANCE;

			public static String table() {
				return "usermailfetchlocation";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserMobile; MOBILE is the identifier column.
		 */
		public enum USERMOBILE implements TableColumn {
			MODE, IS_PRIMARY, MOBILE, COUNTRY_CODE, IS_VERIFIED, VERIFICATION_CODE, VERIFY_TYPE, CREATED_TIME, MODIFIED_TIME;

			public static String table() {
				return "usermobile";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserOAuthApps; APP_CLIENT_ZID is its only constant and its
		 * identifier.
		 */
		public enum USEROAUTHAPPS implements TableColumn {
			APP_CLIENT_ZID;

			public static String table() {
				return "useroauthapps";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserPhoto and no identifier.
		 */
		public enum USERPHOTO implements TableColumn {
			VIEW_PERMISSION, CREATED_TIME, MODIFIED_TIME, IS_PHOTO_EXISTS;

			public static String table() {
				return "userphoto";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserSecretKey; TOKEN_ID is the identifier column.
		 */
		public enum USERSECRETKEY implements TableColumn {
			KEY_LABEL, TOKEN_ID, IS_VERIFIED, IS_PRIMARY, SECRET_KEY, HMAC_ALGORITHM, TIME_PERIOD, CODE_SIZE, CREATED_TIME, TYPE, KEY_TYPE;

			public static String table() {
				return "usersecretkey";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserServiceDetails; APP_ID is the identifier column.
		 */
		public enum USERSERVICEDETAILS implements TableColumn {
			IS_ACTIVE, CREATED_TIME, APP_ID, DEFAULT_APP_ACCOUNT;

			public static String table() {
				return "userservicedetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserServicePreference; PREFERENCE_KEY is the identifier column.
		 */
		public enum USERSERVICEPREFERENCE implements TableColumn {
			PREFERENCE_KEY, PREFERENCE_VALUE;

			public static String table() {
				return "userservicepreference";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserSigninLocation; LOCATION is the identifier column.
		 */
		public enum USERSIGNINLOCATION implements TableColumn {
			LOCATION, LATITUDE, LONGITUDE;

			public static String table() {
				return "usersigninlocation";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserSigninUserAgent; USER_AGENT_ID is the identifier column.
		 */
		public enum USERSIGNINUSERAGENT implements TableColumn {
			USER_AGENT_ID, BROWSER, DEVICE, LAST_ACCESSED_TIME, USER_AGENT;

			public static String table() {
				return "usersigninuseragent";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserSystemProperties and no identifier.
		 */
		public enum USERSYSTEMPROPERTIES implements TableColumn {
			MAILBOX_EXIST, CAPTCHA_ENTERED_STATUS, SPAM_CHECK_STATUS, IP_INFO, SIGNUP_COUNTRY;

			public static String table() {
				return "usersystemproperties";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserThirdPartySecretKeys; APP_NAME is the identifier column.
		 */
		public enum USERTHIRDPARTYSECRETKEYS implements TableColumn {
			APP_NAME, LABEL, APP_SECRET, DURATIONS;

			public static String table() {
				return "userthirdpartysecretkeys";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserTokenPairDetails and no identifier.
		 */
		public enum USERTOKENPAIRDETAILS implements TableColumn {
			DETAILS, IDLE_SESSION_TIMEOUT;

			public static String table() {
				return "usertokenpairdetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMUserVerificationCode; VCID is the identifier column.
		 */
		public enum USERVERIFICATIONCODE implements TableColumn {
			CREATED_TIME, VERIFICATION_CODE, MOBILE_NO, RESOURCE_INSTANCE, VCID;

			public static String table() {
				return "userverificationcode";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Registered with table IAMYubikeyRegistrationData; YUBIKEY_ID is the identifier column.
		 */
		public enum YUBIKEYREGISTRATIONDATA implements TableColumn {
			CLIENT_DATA, KEYHANDLE, COUNTER, PUBLIC_KEY, YUBIKEY_ID, CREATED_TIME, IS_PRIMARY;

			/**
			 * Same pattern as every enum here: the lowercase resource name, matching the last
			 * segment of getYubikeyRegistrationDataURI paths.
			 */
			public static String table() {
				return "yubikeyregistrationdata";
			}

			/**
			 * Resolves through sqlName like the others, so the first call also triggers Accounts'
			 * static registrations.
			 */
			public static String sqlname() {
				return sqlName(table());
			}
		}
	}
}
