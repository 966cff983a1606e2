package com.zoho.iam2.rest;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.IPUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgIPRange;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OrgAPIRestProtoImpl extends Cacheable implements OrgInternalAPI {

  public boolean isUserInDomain(long ZUID, String domainName) throws IAMException {
    return IAMUtil.isUserInDomain(String.valueOf(ZUID), domainName);
  }

  public boolean addAllowedIP(long ZOID, String ipAddress) throws IAMException {
    // Role -1 means the org-wide range, not one tied to a role. A null end IP makes a
    // single-address entry.
    return addAllowedIPRange(ZOID, -1, ipAddress, null);
  }

  public boolean addAllowedIPRange(long ZOID, String fromIpRange, String toIpRange) throws IAMException {
    return addAllowedIPRange(ZOID, -1, fromIpRange, toIpRange);
  }

  public boolean addAllowedIP(long ZOID, int roleId, String ipAddress) throws IAMException {
    return addAllowedIPRange(ZOID, roleId, ipAddress, null);
  }

  public boolean addAllowedIPRange(long ZOID, int roleId, String fromIpRange, String toIpRange) throws IAMException {
    validateCurrentUserRoleForAPIAccess(ZOID, "addAllowedIPRange", false);
    String zaid = RestProtoUtil.getZAIDFromZOID(ZOID);
    final AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(zaid));
    // A missing or disabled account returns false here, while addPasswordPolicy throws O101 in the
    // same case.
    if(acc == null || !acc.getIsEnabled()) {
			return false;
    }
    // A role id with no mapped role name is a silent no-op that returns false.
    final String userRole = ProtoConverterUtil.getUserRole(roleId);
    if(userRole == null) {
      return false;
    }
    long fromIpRangeInLong = IPUtil.IP_LONG(fromIpRange);
    // A missing or invalid end IP is marked as -1, which makes this a single IP rather than a
    // range.
    long toIpRangeInLong = Util.isValid(toIpRange) ? IPUtil.IP_LONG(toIpRange) : -1L;
    if(toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong) {
      throw new IAMException(IAMException.IAMErrorCode.IP102, "Invalid start range IP");
    }
    // Both ends are converted to numbers and back, so the stored text is always the form
    // IPUtil.IP_STRING produces.
    fromIpRange = IPUtil.IP_STRING(fromIpRangeInLong);
    AccountsProto.Account.AuthDomain.AuthorizedIp.Builder aipBuilder = AccountsProto.Account.AuthDomain.AuthorizedIp.newBuilder().setFromIp(fromIpRange);
    if(toIpRangeInLong != -1) {
      toIpRange = IPUtil.IP_STRING(toIpRangeInLong);
      aipBuilder.setToIp(toIpRange);
    }
    AccountsProto.Account.AuthDomain ad = (AccountsProto.Account.AuthDomain) RestProtoUtil.GET(Accounts.getAuthDomainURI(zaid, userRole));
    // If the role's auth domain exists, only the IP is added to it. Otherwise the domain is
    // created together with this first IP in a single POST.
    if(ad != null) {
      RestProtoUtil.POST(Accounts.getAuthorizedIpURI(zaid, userRole), aipBuilder.build());      
    }
    else {
      ad = AccountsProto.Account.AuthDomain.newBuilder().setDomainName(userRole).addAuthorizedIp(aipBuilder.build()).build();
      RestProtoUtil.POST(Accounts.getAuthDomainURI(zaid), ad);
    }
    return true;
  }

  @Override
  public List<OrgIPRange> getAllowedIPsForOrg(long ZOID) throws IAMException {
    try {
      final Org o = Util.ORGAPI.getOrg(ZOID);
      // Null for a missing org or one whose status is not 1, which is different from the default
      // entry returned for an active org with no ranges.
      if(o == null || o.getOrgStatus() != 1) {
        return null;
      }
      String zoidStr = String.valueOf(ZOID);
      URI uri = Accounts.getAuthDomainURI(Long.valueOf(ZOID)).addSubResource(Accounts.RESOURCE.AUTHORIZEDIP.table());
      uri.getQueryString().setCriteria(
          new Criteria(
            Accounts.RESOURCE.AUTHDOMAIN.DOMAIN_NAME, 
            Criteria.Comparator.IN, 
            AccountsConstants.AuthDomain.names()
          )
      );
      AccountsProto.Account.AuthDomain[] ads = (AccountsProto.Account.AuthDomain[]) RestProtoUtil.GETS(uri);
      
      ArrayList<OrgIPRange> ipList = null;
      if(ads != null && ads.length > 0) {
        ipList = new ArrayList<>(ads.length);
        for(AccountsProto.Account.AuthDomain ad : ads) {
          ipList.add(ProtoToZliteUtil.toOrgIPRange(zoidStr, ad.getDomainName(), ad.getAuthorizedIpList()));
        }
      }
      //null - means default for the org
      if(ipList == null) {
        ipList = new ArrayList<>(1);
        ipList.add(ProtoToZliteUtil.toOrgIPRange(zoidStr, null, null));
      }
      return ipList;
    }
    catch(Exception ex) {
      // IAMExceptions are rethrown as they are, and any other failure is wrapped as Z101.
      if(ex instanceof IAMException) {
        throw (IAMException)ex;
      }
      throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
    }
  }

  @Override
  public List<IPRange> getAllowedIPsForOrgRole(long ZOID, int roleId) throws IAMException {
    List<OrgIPRange> orgIPRanges = Util.ORGAPI.getAllowedIPsForOrg(ZOID);
    ArrayList<IPRange> ipRange = null;
    if(orgIPRanges != null) {
      for(OrgIPRange range : orgIPRanges) {
        // A specific role gets its own ranges plus the org-wide ones stored under role -1. Asking
        // for -1 returns only the org-wide ranges.
        if(range.getRoleId() == roleId || (roleId != -1 && range.getRoleId() == -1)) {
          if(range.getIPRanges() != null &&  range.getIPRanges().size() > 0) {
            if(ipRange == null) {
              ipRange = new ArrayList<>();
            }
            ipRange.addAll(range.getIPRanges());
          }
        }
      }
    }
    // This is null, not an empty list, when no matching range has any IPs.
    return ipRange;     
  }

  public boolean addPasswordPolicy(long ZOID, PasswordPolicy pp) throws IAMException {
    // An org id of -1 means no org, so nothing is written.
    if(ZOID == -1) {
      return false;
    }
    validateCurrentUserRoleForAPIAccess(ZOID, "addPasswordPolicy", false);
    Accounts.AccountURI auri = Accounts.getAccountURI(Long.valueOf(ZOID));
    final AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(auri);
    if (acc == null || !acc.getIsEnabled()) {
      throw new IAMException(IAMException.IAMErrorCode.O101);
    }
    // When the flag is on, the caller's policy object is changed in place. Lengths are clamped to
    // the default bounds, not rejected, so the caller sees the adjusted values afterwards.
    if("true".equals(AccountsConfiguration.getConfiguration("enable.defaultpassword.len_validation","false")))
    {
      int defaultPasswordMinLength = Util.getUserPasswordDefaultMinLength();
      int defaultPasswordMaxLength = Util.getUserPasswordDefaultMaxLength();
      if(pp.getMinimumPasswordLength() < defaultPasswordMinLength)
      {
        pp.setMinimumPasswordLength(defaultPasswordMinLength);
      }
      if(pp.getMaximumPasswordLength() > defaultPasswordMaxLength)
      {
        pp.setMaximumPasswordLength(defaultPasswordMaxLength);
      }
    }
    final AccountsProto.Account.AuthDomain.PasswordPolicy.Builder pb = AccountsProto.Account.AuthDomain.PasswordPolicy.newBuilder();
    pb.setMaxLen(pp.getMaximumPasswordLength()).setMinLen(pp.getMinimumPasswordLength());
    pb.setMinNumericChars(pp.getMinimumNumericChars()).setMinSpecialChars(pp.getMinimumSpecialChars());
    pb.setPassExpiry(pp.getPasswordExpiryDays()).setMixedCase(ProtoConverterUtil.booleanToInt(pp.isMixedCaseEnforced()));
    pb.setPasswordHistory(pp.getNumberOfPasswordsToRember());
    // The minimum age is in milliseconds. The default cap of 2592000000 ms is 30 days, and a
    // larger minimum age is rejected before anything is written.
    if(pp.getPasswordMinAge() > Long.parseLong(AccountsConfiguration.getConfiguration("maximum.password.age.value", "2592000000")))
    {
        throw new IAMException(IAMException.IAMErrorCode.PP118);
    }
    // Expiry is in days and minimum age in milliseconds, so the age is converted to whole days
    // first. For example, a minimum age of 172800000 ms is 2 days, so an expiry of 2 days or less
    // is rejected. An expiry of -1 skips this check.
    if(pp.getPasswordExpiryDays() != -1 && pp.getPasswordExpiryDays() <= TimeUnit.MILLISECONDS.toDays(pp.getPasswordMinAge()))
    {
        throw new IAMException(IAMException.IAMErrorCode.PP117);
    }
    pb.setPasswordMinimumAge(pp.getPasswordMinAge());
    
    final AccountsProto.Account.AuthDomain.Builder adb = AccountsProto.Account.AuthDomain.newBuilder()
        .setAllowedFailedLoginAttempts(pp.getMaxInvalidLoginAttempts())
        .setLockPeriod(pp.getAccountLockPeriod());
    
    // The lockout settings go to the default auth domain before the password policy is written
    // under it. This runs after every check, so a rejected policy never partly updates the domain.
    RestProtoUtil.POSTonPUT(Accounts.getAuthDomainURI(Long.valueOf(ZOID), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME), adb.build());
    
    RestProtoUtil.POSTonPUT(
        Accounts.getPasswordPolicyURI(RestProtoUtil.getZAIDFromZOID(ZOID), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME), 
        pb.build()
    );
    return true;
  }

  @Override
  public PasswordPolicy getPasswordPolicy(long ZOID) throws IAMException {
    // The org id is used directly as the account id here, while the write paths convert it with
    // getZAIDFromZOID.
    String zaid = ZOID != -1L ? String.valueOf(ZOID) : null;
    if(zaid == null) {
      return null;
    }
    final AccountsProto.Account.AuthDomain ad = ProtoToZliteUtil.toAuthDomain(
        Accounts.getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME)
    );
    // An existing auth domain without a password policy counts as no policy.
    return (ad != null && ad.hasPasswordPolicy()) ? 
        ProtoToZliteUtil.toPasswordPolicy(zaid, ad)
          : null;
  }

  public boolean isPasswordPolicyExists(long ZOID) throws IAMException {
    return Util.ORGAPI.getPasswordPolicy(ZOID) != null;
  }
  
  public boolean deletePasswordPolicy(long ZOID) throws IAMException {
    validateCurrentUserRoleForAPIAccess(ZOID, "deletePasswordPolicy", false);
    return RestProtoUtil.DELETE(
        Accounts.getPasswordPolicyURI(
            RestProtoUtil.getZAIDFromZOID(ZOID), "_@DOUBLE_SLASH@"
        )
    );
  }

  @Override
  public Collection<User> getOrgUsersByName(long ZOID, boolean ascending) throws IAMException {
    try {
      if(ZOID == -1) {
        return null;
      }
      String zaid = String.valueOf(ZOID);
      Accounts.UserURI uuri = (Accounts.UserURI) Accounts.getUserURI(zaid)
          .getQueryString()
          .setOrderBy(Accounts.RESOURCE.USER.FIRST_NAME.column(), ascending)
          .build();
      return ProtoToZliteUtil.toUsers(ZOID, uuri, -1, -1);
    }
    catch(Exception ex) {
      if(ex instanceof IAMException) {
        throw (IAMException)ex;
      }
      throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
    }
  }

  @Override
  public Collection<User> getOrgUsersByEmail(long ZOID, boolean ascending) throws IAMException {
    try {
      // Results are ordered by email id on the server, but the final order depends on
      // getUsersInternal.
      AgentResource.EmailURI euri = (AgentResource.EmailURI) AgentResource.getEmailURI(Long.valueOf(ZOID), "_@DOUBLE_SLASH@")
          .getQueryString()
          .setOrderBy(AgentResource.RESOURCE.EMAIL.EMAIL_ID.column(), ascending)
          .build();
      AgentResourceProto.ZAID.ZUID.Email[] emailObj = (AgentResourceProto.ZAID.ZUID.Email[]) RestProtoUtil.getAllMessages(euri);
      String zaid = String.valueOf(ZOID);
      // Null when the lookup returns nothing. An empty array instead leads to a lookup with an
      // empty id list.
      if(emailObj == null) {
        return null;
      }
      List<String> zuids = new ArrayList<>(emailObj.length);
      for(AgentResourceProto.ZAID.ZUID.Email e : emailObj) {
        zuids.add(e.getZuid());
      }
      return Util.USERAPI.getUsersInternal(zaid, zuids);
    }
    catch(Exception ex) {
      if(ex instanceof IAMException) {
        throw (IAMException)ex;
      }
      throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
    }
  }

  public boolean deleteAllAllowedIPRangeForOrg(long ZOID) throws IAMException {
    if(ZOID == -1) {
      return false;
    }
    // The access check runs before the account lookup, so a caller without access gets ACL01 even
    // for a disabled org.
    if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, false,null)) {
      throw new IAMException(IAMException.IAMErrorCode.ACL01);
    }
    Accounts.AccountURI auri = Accounts.getAccountURI(Long.valueOf(ZOID));
    final AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(auri);
    if (acc == null || !acc.getIsEnabled()) {
      throw new IAMException(IAMException.IAMErrorCode.O101);
    }
    // This removes allowed IPs for every auth domain of the org, not just one role.
    return RestProtoUtil.DELETE(Accounts.getAuthorizedIpURI(Long.valueOf(ZOID), "_@DOUBLE_SLASH@"));
  }

  public boolean deleteAllAllowedIPRangeForOrgUserRole(long ZOID, int roleId) throws IAMException {
    if(ZOID == -1) {
      return false;
    }
    if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, false,null)) {
      throw new IAMException(IAMException.IAMErrorCode.ACL01);
    }
    final String userRole = ProtoConverterUtil.getUserRole(roleId);
    if(userRole == null) {
      return false;
    }
    // Unlike the org-wide delete, this does not check that the account exists or is enabled.
    return RestProtoUtil.DELETE(Accounts.getAuthorizedIpURI(Long.valueOf(ZOID), userRole));
  }

  public boolean deleteAllowedIPRange(long zoid, long ipid, Long fromIpRange, Long toIpRange) throws IAMException {
    // An org id of -1 returns false without an access check.
    if(zoid != -1L) {
      if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), zoid, false,null)) {
        throw new IAMException(IAMException.IAMErrorCode.ACL01);
      }
      // Without an end IP this targets every entry with this start IP, and ipid is ignored. The
      // ipid and end-IP criteria apply only when an end is given.
      Accounts.AuthorizedIpURI uaipuri = Accounts.getAuthorizedIpURI(String.valueOf(zoid), "_@DOUBLE_SLASH@", IPUtil.IP_STRING(fromIpRange.longValue()));
      // An end value of -1 is treated the same as a missing end.
      if (toIpRange != null && toIpRange.longValue() != -1L){
        uaipuri = (Accounts.AuthorizedIpURI) uaipuri.getQueryString()
                .setCriteria(
                        new Criteria(
                                Accounts.RESOURCE.AUTHORIZEDIP.TO_IP,
                                IPUtil.IP_STRING(toIpRange.longValue())
                        ).and(
                                new Criteria(
                                        Accounts.RESOURCE.AUTHORIZEDIP.IPID,
                                        Long.valueOf(ipid)
                                )
                        )
                )
                .build();
      }
      return RestProtoUtil.DELETE(uaipuri);
    }
    return false;
  }

  @Override
  public boolean addOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm) throws IAMException
  {
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, false, true, false);
  }
  
  public boolean addOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled) throws IAMException
  {
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, true, false);
  }
  
  @Override
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm) throws IAMException
  {
    Org org = Util.ORGAPI.getOrg(ZOID);
    boolean isSamlLogoutEnabled = org != null ? org.getIsSamlLogoutEnabled() : false;
    // With no org found, SAML is treated as enabled, and logout and domainless as off.
    boolean isSamlEnabled = org != null ? org.getIsSamlEnabled() : true;
    boolean isDomainless = org != null ? org.getIsDomainless() : false;
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless);
  }
  
  @Override
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled) throws IAMException
  {
    Org org = Util.ORGAPI.getOrg(ZOID);
    boolean isSamlEnabled = org != null ? org.getIsSamlEnabled() : true;
    boolean isDomainless = org != null ? org.getIsDomainless() : false;
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless);
  }
  
  @Override
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled) throws IAMException
  {
    Org org = Util.ORGAPI.getOrg(ZOID);
    boolean isDomainless = org != null ? org.getIsDomainless() : false;
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless);
  }
  
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless) throws IAMException
  {
    Org org = Util.ORGAPI.getOrg(ZOID);
    String servicename = org != null ? org.getSamlService() : null;
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, servicename);
  }
  
  @Override
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless, String servicename) throws IAMException
  {
    // The issuer is read from the "saml" auth domain only, so an existing issuer is kept when none
    // is given.
    AccountsProto.Account.AuthDomain.Saml saml = Util.ORGAPI.getSaml(String.valueOf(ZOID), "saml");
    String issuer = saml != null ? saml.getIssuer() : null;
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, servicename, issuer);
  }
  
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless, String servicename, String issuer) throws IAMException
  {
    return updateOrgSAMLAuth(ZOID, "saml", samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, servicename, issuer);
  }

  public boolean updateOrgSAMLAuth(long ZOID, String authDomain, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, String issuer) throws IAMException
  {
    AccountsProto.Account.AuthDomain.Saml saml = Util.ORGAPI.getSaml(String.valueOf(ZOID), authDomain);
    boolean isSamlLogoutEnabled = saml != null ? saml.getIsSamlLogoutEnabled() : false;
    // Defaults come from the named auth domain's SAML record, not the org. A missing record means
    // enabled, no logout, and not domainless.
    boolean isSamlEnabled = saml != null ? saml.getIsSamlEnabled() : true;
    boolean isDomainless = saml != null ? saml.getIsDomainless() : false;
    String servicename = saml != null ? saml.getSamlService() : null;
    return updateOrgSAMLAuth(ZOID, authDomain, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, servicename, issuer);
  }
  
  @Override
  public boolean updateOrgSAMLAuth(long ZOID, String authDomain, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless, String servicename, String issuer) throws IAMException
  {
    // The final null argument is passed on to the fuller overload.
    return updateOrgSAMLAuth(ZOID, authDomain, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, servicename, issuer, null);
  }
}
