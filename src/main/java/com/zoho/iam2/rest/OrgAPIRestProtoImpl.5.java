package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.User;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.QueryString;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class OrgAPIRestProtoImpl extends Cacheable implements OrgInternalAPI
{
    private static final Logger LOGGER = Logger.getLogger(OrgAPIRestProtoImpl.class.getName());



    @Override
    public boolean updateOrgSAMLAuth(long ZOID, String authDomain,String samlLoginURL,String samlLogoutURL,String changePasswordURL,String publicKey,String algorithm,boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless, String servicename, String issuer, JSONObject jitattributes) throws IAMException
    {
        validateCurrentUserRoleForAPIAccess(ZOID,"addOrgSAMLAuth",true);
        AccountsProto.Account.AuthDomain.Saml.Builder s = AccountsProto.Account.AuthDomain.Saml.newBuilder()
            .setAlgorithm(algorithm) 
            .setSamlLoginUrl(samlLoginURL)
            .setSamlLogoutUrl(samlLogoutURL)
            .setSamlPasswordUrl( IAMUtil.isValid(changePasswordURL)?changePasswordURL:samlLoginURL)
            .setPublicKey(publicKey)
            .setIsSamlLogoutEnabled(isSamlLogoutEnabled)
            .setIsSamlEnabled(isSamlEnabled)
            .setIsDomainless(isDomainless)
            .setSamlService(servicename)
            .setIssuer(issuer)
            ;
        if(Util.isValid(jitattributes))
        {
            s.setJitAttributes(jitattributes.toString());
        }
        // The GET fetches the auth domain with its SAML sub-resource. The reply decides whether
        // the auth domain already exists, which means an update, or must be created together with
        // its SAML config.
        AccountsProto.Account.AuthDomain ad = (AccountsProto.Account.AuthDomain) RestProtoUtil.GET(Accounts.getAuthDomainURI(ZOID,authDomain).addSubResource(Accounts.RESOURCE.SAML.table()));
        if(ad != null)
        {
            // If the auth domain exists but has no SAML yet, the config is flagged as new, just as
            // when the auth domain itself is created.
            if(!ad.hasSaml())
            {
                s.setIsNewSamlConfig(true);
            }
            RestProtoUtil.POSTonPUT(Accounts.getSamlURI(ZOID,authDomain),s.build());
        }
        else
        {
            s.setIsNewSamlConfig(true);
            // A new auth domain allows only SAML login. Its allowed-type mask is built from 0 plus
            // the SAML type.
            RestProtoUtil.POST(Accounts.getAuthDomainURI(ZOID),AccountsProto.Account.AuthDomain.newBuilder()
                .setDomainName(authDomain)
                .setAllowedAuthTypes( AccountsUtil.getAllowedLoginTypes( 0, new AccountsConstants.AuthType[]{ AccountsConstants.AuthType.SAML}))
                .setSaml(s.build())
                .build()
                );
        }
        return true;
    }

    @Override
    public boolean deleteOrgSAMLAuth(long ZOID )throws IAMException
    {
        // The single-argument form removes the SAML config of the auth domain named "saml".
        return deleteOrgSAMLAuth( ZOID , "saml" );
    }

    public boolean deleteOrgSAMLAuth(long ZOID,String authdomain )throws IAMException
    {
        validateCurrentUserRoleForAPIAccess(ZOID,"deleteOrgSAMLAuth",true);
        // The ZOID is first mapped to a ZAID, because the SAML URI is addressed by account.
        return RestProtoUtil.DELETE(Accounts.getSamlURI( RestProtoUtil.getZAIDFromZOID(ZOID), authdomain));
    }
    public boolean updateOrgSAMLAuth(long ZOID,String samlLoginURL,String samlLogoutURL,String changePasswordURL,String publicKey,String algorithm,String issuer) throws IAMException
    {
        Org org = Util.ORGAPI.getOrg(ZOID);
        // If the org cannot be loaded, these fall back to SAML enabled, logout disabled, not
        // domainless and no service.
        boolean isSamlLogoutEnabled = ( org != null)?org.getIsSamlLogoutEnabled():false;
        boolean isSamlEnabled = ( org != null)?org.getIsSamlEnabled():true;
        boolean isDomainless = ( org != null)?org.getIsDomainless():false;
        String serviceName = ( org != null)?org.getSamlService():null;
        // An invalid issuer is passed on as null rather than as the given string.
        issuer = ( Util.isValid(issuer) )?(issuer):null;
        return this.updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, serviceName, issuer);
    }
    
    
    /**
     * Search text is 1 to 62 characters: letters, digits, underscore, whitespace, dot or hyphen.
     * It is checked before being wrapped in "*...*" for the LIKE match, so callers cannot pass
     * their own wildcards.
     */
    private static final Pattern SEARCHDOMAINPATTERN = Pattern.compile("[a-zA-Z0-9_\\s\\.-]{1,62}");
    public List<Org> getPartnersOrgs(long partnerZOID,String domainString,int startIndx,int limit) throws IAMException{
         
        if(domainString != null && !(SEARCHDOMAINPATTERN.matcher(domainString).matches()) ){
            throw new IAMException(IAMException.IAMErrorCode.O104);
        }
        
        // The page size cap comes from configuration and defaults to 25. A value of -1 turns the
        // cap off. Example: with a cap of 25, limit 26 throws O120.
        int maximumreturnOrg = IAMUtil.getInt(AccountsConfiguration.getConfiguration("api.partnerorg.limt","25"));
        if( maximumreturnOrg != -1 ){
            if( limit > maximumreturnOrg ){
                throw new IAMException(IAMException.IAMErrorCode.O120);
            }
        }
        
        String parentzaid=String.valueOf(partnerZOID);
        List<Org> childOrg=new ArrayList<Org>();
        Criteria criteria=new Criteria(AgentResource.RESOURCE.PARENTZAID.PARENT_ZAID,parentzaid);
        
        if(domainString != null){
            criteria.and(new Criteria(AgentResource.RESOURCE.ACCOUNTNAME.ACCOUNT_NAME,Criteria.Comparator.LIKE,"*"+domainString+"*"));
        }
        
        try{
            // Child accounts are found by parent ZAID and sorted by account name ascending.
            // startIndx and limit page over that sorted list.
            AgentResourceProto.ZAID childZaids[] = (AgentResourceProto.ZAID[])AgentResource.getZAIDURI().getQueryString()
                                .setOrderBy(AgentResource.RESOURCE.ACCOUNTNAME.table(),AgentResource.RESOURCE.ACCOUNTNAME.ACCOUNT_NAME.column(),true)
                                .addSubResource(AgentResource.RESOURCE.ACCOUNTNAME.table())
                                .setCriteria(criteria).setLimit(startIndx,limit)
                                                                        .build().GETS();
            // A null result from the query returns null, not an empty list. An empty array still
            // returns an empty list.
            if(childZaids == null){
               return null; 
            }
            for(AgentResourceProto.ZAID zaid : childZaids){
                long zoidsv=  IAMUtil.getLong(zaid.getZaid());
                Org or=Util.ORGAPI.getOrg(zoidsv);
                // Child ids whose org cannot be loaded are only logged and left out, so the list
                // can be shorter than limit.
                if(or != null){
                    childOrg.add(or);
                }
                else {
                    LOGGER.log(Level.INFO,"Child Org is Null"+zaid.getZaid());
                }
            }
            return childOrg;
        }
        catch(ResourceException e){
            LOGGER.log(Level.WARNING,"Exception while getting child zaid",e);
            throw new IAMException( IAMException.IAMErrorCode.Z101,e.getErrorMessage());
        }
        
    }
    
    public List<OrgDomain> getPartnersOrgDomains(long partnerZOID,String domainString,int startIndx,int limit) throws IAMException{
         
        if(domainString != null && !(SEARCHDOMAINPATTERN.matcher(domainString).matches()) ){
            throw new IAMException(IAMException.IAMErrorCode.O104);
        }
        
        int maximumreturnOrg = IAMUtil.getInt(AccountsConfiguration.getConfiguration("api.partnerorg.limt","25"));
        if( maximumreturnOrg != -1 ){
            if( limit > maximumreturnOrg ){
                throw new IAMException(IAMException.IAMErrorCode.O120);
            }
        }
    
        String parentzaid=String.valueOf(partnerZOID);
        List<OrgDomain> childOrg=new ArrayList<OrgDomain>();
        Criteria criteria=new Criteria(AgentResource.RESOURCE.PARENTZAID.PARENT_ZAID,parentzaid);
        
        if(domainString != null){
            criteria.and(new Criteria(AgentResource.RESOURCE.ACCOUNTNAME.ACCOUNT_NAME,Criteria.Comparator.LIKE,"*"+domainString+"*"));
        }
        
        QueryString zaidURi = AgentResource.getZAIDURI().getQueryString().setCriteria(criteria)
                              .setOrderBy(AgentResource.RESOURCE.ACCOUNTNAME.table(),AgentResource.RESOURCE.ACCOUNTNAME.ACCOUNT_NAME.column(),true)
                              .addSubResource(AgentResource.RESOURCE.ACCOUNTNAME.table())
                              .setLimit(startIndx,limit);
        try
        {
            // The page limit counts child accounts, not domains. One page can return more
            // OrgDomain entries than limit.
            AgentResourceProto.ZAID[] childZaids = (AgentResourceProto.ZAID[])zaidURi.build().GETS();
            if(childZaids == null)
            {
                return null; 
            }
            for( AgentResourceProto.ZAID zaid : childZaids )
            {
                Accounts.DomainURI duri = Accounts.getDomainURI(zaid.getZaid());
                // The same search text also filters each child's domains. A child whose name
                // matches keeps only the domains that contain the text.
                if(domainString != null){
                Criteria accCriteria = new Criteria(Accounts.RESOURCE.DOMAIN.DOMAIN,Criteria.Comparator.LIKE,"*"+domainString+"*");
                 duri =  duri.getQueryString().setCriteria(accCriteria).build();
                }
                AccountsProto.Account.Domain[] domains = (AccountsProto.Account.Domain[])duri.GETS();
                if(domains != null)
                {
                    for( AccountsProto.Account.Domain dom : domains )
                    {
                        OrgDomain ord = ProtoToZliteUtil.toOrgDomain(dom);
                        if(ord != null)
                        {
                            childOrg.add(ord);
                        }
                        else 
                        {
                            LOGGER.log(Level.INFO,"Child Org domain is Null"+zaid.getZaid());
                        }
                    }
                }
            }
            return childOrg;
        }
        catch(ResourceException e)
        {
            LOGGER.log(Level.WARNING,"Exception while getting child zaid",e);
            throw new IAMException( IAMException.IAMErrorCode.Z101,e.getErrorMessage());
        }
    }
    
    public boolean updatePartnersOrgEmail(long orgZAID,String newUserEmailId) throws IAMException{
       
       Org partnerOrg=getOrg(orgZAID);
       long partnerZAID=partnerOrg.getParentZAID();
       
       User currentUser=IAMUtil.getCurrentUser();
       // Only a partner admin whose own ZOID equals this org's parent ZAID gets past this check.
       // Any other caller, or a call with no current user, ends in ACL01.
       if(currentUser != null && (currentUser == null || currentUser.isPartnerAdmin() && currentUser.getZOID() == partnerZAID)){
           if(newUserEmailId == null || !IAMUtil.isValidEmailId(newUserEmailId) ){
               throw new IAMException(IAMException.IAMErrorCode.U104);
           }
           if(Util.USERAPI.isEmailExist(newUserEmailId.toLowerCase())){
               throw new IAMException(IAMException.IAMErrorCode.U106);
           }
           
           String domain =  IAMUtil.getDomainFromEmail(newUserEmailId);
           OrgDomain od = Util.ORGAPI.getOrgDomain(domain);
           if(od != null)
           {
               long zoid = od.getZOID();
               // A new email on the org's own domain is refused. Addresses on domains owned by
               // other orgs are allowed here.
               if(zoid == orgZAID)
               {
                   throw new IAMException(IAMException.IAMErrorCode.U133);
               }
           }
           
           newUserEmailId=newUserEmailId.toLowerCase();
           long zuid=partnerOrg.getOrgContact();
           User usr=Util.USERAPI.getUser(zuid);
           try{
               if(usr == null) {
                    throw new IAMException("Invalid user");
               }
               // Only an unconfirmed contact user can have the email replaced.
               if(usr.isConfirmed()){
                   throw new IAMException(IAMException.IAMErrorCode.U134);
               }
               // The old email is deleted before the new one is posted. If the POST fails, the
               // user is left with no email.
               RestProtoUtil.DELETE(Accounts.getUserEmailURI(usr.getZaid(),zuid) );
               AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder()
                                     .setEmailId(newUserEmailId)
                                     .setIsPrimary(true)
                                     .setIsVerified(false).build();
               // The new address is stored as primary and unverified, and the send.mail attribute
               // asks for a mail to be sent to it.
               Accounts.getUserEmailURI(usr.getZaid(),zuid).addAttribute("send.mail", "true").POST(userEmail);      
               return true;
           }
           catch (ResourceException e) 
           {
               LOGGER.log(Level.WARNING,"Exception while Updating EmailAddress", e);
               throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
           }
       }
       else{
           throw new IAMException(IAMException.IAMErrorCode.ACL01);
       }
    }

    public long addPartnersOrg(long partnerZOID,String orgName,String orgDisplayName,String domain,String userEmailId,String firstName,String lastName) throws IAMException{
        return addPartnersOrg(partnerZOID, orgName, orgDisplayName, domain, userEmailId, null, firstName, lastName,false);
    }
    public long addPartnersOrg(long partnerZOID,String orgName,String orgDisplayName,String domain,String userEmailId,String password,String firstName,String lastName , boolean isOnetimePassword) throws IAMException{
          
        User currentUser=IAMUtil.getCurrentUser();
    // The same partner-admin rule as the email update, but matched against the partnerZOID
    // argument. The new org is created under that partner.
    if(currentUser != null && (currentUser == null || currentUser.isPartnerAdmin() && currentUser.getZOID() == partnerZOID)){
            if(domain == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.O104);
            }
            
            String emailDomain = IAMUtil.getDomainFromEmail(userEmailId);
            // The admin's email domain may not be the org's own domain. This runs before the email
            // is checked, so a null userEmailId reaches getDomainFromEmail first.
            if(emailDomain.equalsIgnoreCase(domain ))
            {
                throw new IAMException(IAMException.IAMErrorCode.U133);
            }

            // Domains ending in ".projects.vendor.example" skip both name checks. Domains ending
            // in ".business.vendor.example" have only the part before that suffix checked as a
            // subdomain label. Every other domain must pass the external-domain check.
            if (!domain.endsWith(".projects.vendor.example")) {
                if (domain.endsWith(".business.vendor.example")) {
                    if (!IAMUtil.isValidSubDomainName(domain.replaceAll(".business.vendor.example", ""))) {
                        throw new IAMException(IAMException.IAMErrorCode.O104);
                    }
                } else if (!IAMUtil.isValidExternalDomainName(domain)) {
                    throw new IAMException(IAMException.IAMErrorCode.O104);
                }
            }
            if(userEmailId == null || !IAMUtil.isValidEmailId(userEmailId) ){
                throw new IAMException(IAMException.IAMErrorCode.U104);
            }
             userEmailId = userEmailId.toLowerCase();
        // Blocked email domains go to the U112 branch at the end of this method, which puts the
        // blocked-domain pattern in its message.
        if( !IAMUtil.isEmailHavingBlockedEmailDomain( userEmailId ) && !DCLUtil.isBlockedEmailDomain(userEmailId) ){
            
            if(Util.USERAPI.isEmailExist(userEmailId.toLowerCase()))
            {
               throw new IAMException(IAMException.IAMErrorCode.U106);
            }
            // The first user is created with status 1 and role 2, with the lower-cased email as
            // the primary, unverified address.
            AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder()
                    .setUserStatus( 1 )
                    .setUserRole( 2 )
                    ;
            AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder()
                    .setEmailId( userEmailId )
                    .setIsPrimary(true)
                    .setIsVerified(false).build();
            userBuilder.addUserEmail(userEmail);
            if(IAMUtil.isValid(firstName))
            {
                userBuilder.setFirstName(firstName);
            }
            if(IAMUtil.isValid(lastName))
            {
                userBuilder.setLastName(lastName);
            }
            if(Util.isValid(password))
            {
                // A supplied password must meet the partner's password policy. With no password,
                // none is set on the user.
                if(!CSPersistenceAPIImpl.isPasswordPolicyMatches(partnerZOID,password)){
                    throw new IAMException(IAMException.IAMErrorCode.PP100);
                }
                AccountsProto.Account.User.Password userPass = AccountsProto.Account.User.Password.newBuilder()
                        .setPassword(password)
                        .setIsOneTimePassword(isOnetimePassword)
                        .build();
                userBuilder.setPassword(userPass);        
            }
            String partnerZAID=String.valueOf(partnerZOID);
            AccountsProto.Account.Builder ab = AccountsProto.Account.newBuilder()
                    .setAccountName(orgName)
                    .setDisplayName(orgDisplayName)
                    .setAccountType(AccountsConstants.AccountType.ORG.name())
                    .setIsEnabled(true)
                    .setParentZaid(partnerZAID)
                    ;
            // domain was already required to be non-null above, so a primary, unregistered domain
            // with a fresh verification code is always added here.
            if(domain != null)
            {
                String verCode = Util.generateDashFreeUUID();
                AccountsProto.Account.Domain d = AccountsProto.Account.Domain.newBuilder().setDomain(domain)
                        .setIsRegisteredByZoho(0)
                        .setVerificationCode(verCode)
                        .setIsPrimary(1)
                        .build();
                ab.addDomain(d);
            }
            ab.addUser(userBuilder);
            try 
            {
                // The new account's id is read from the instance part of the returned URI. It must
                // parse as a long, or Long.valueOf throws NumberFormatException, which is not
                // turned into an IAMException.
                URI ouri = Accounts.getAccountURI().addAttribute("send.mail", "true").POST(ab.build());
                return Long.valueOf(ouri.getResourceInstance());
             }
            catch (ResourceException e) 
            {
                LOGGER.log(Level.WARNING, "Exception while adding  partner Org", e);
                throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
            }
        }
        else{
            throw new IAMException(IAMException.IAMErrorCode.U112,IAMUtil.getBlockedEmailDomainsPattern()+" mail id cannot be added");
        }
    }
        else{
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
    }
    public Collection<User> getOrgUsers(long ZOID, int start, int limit) throws IAMException {
        return Util.ORGAPI.getOrgUsers(ZOID, -1, start, limit);
    }

    @Override
    public Collection<User> getOrgUsers(long ZOID, int userStatus, int start, int limit) throws IAMException 
    {
        // start must be 0 or more, and limit must be from 1 up to the iterator threshold. Anything
        // outside that is U122.
        if( start < 0 || limit <= 0 || ( limit > IAMUtil.getIteratorThreshold() ) )
        {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        return Util.ORGAPI.internalGetOrgUsers(ZOID, userStatus, start, limit);
    }

    @Override
    public Collection<User> internalGetOrgUsers(long ZOID, int userStatus, int start, int limit) throws IAMException
    {
        try
        {
            // A ZOID of -1 returns null instead of querying.
            if(ZOID == -1) return null;
            String zaid = String.valueOf(ZOID);
            Accounts.UserURI userUri = Accounts.getUserURI(zaid);
            if(userStatus != -1)
            {
                Criteria statusCri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS,userStatus);
                // Asking for status 0 also matches statuses 5, 7 and 6.
                if(userStatus == 0) {
                   statusCri = statusCri.or(Accounts.RESOURCE.USER.USER_STATUS, 5).
                           or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).
                           or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
                }
                userUri = userUri.getQueryString().setCriteria(statusCri).build();
            }
            else{
            // With no status filter (-1), only statuses 1, 0, 5, 7 and 6 are returned. Users in
            // any other status are left out.
            Criteria cri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 0)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 5)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
                        
                 userUri = userUri.getQueryString().setCriteria(cri).build();
            }
            return ProtoToZliteUtil.toUsers(ZOID,userUri, start, limit);
        }
        catch(Exception ex)
        {
            // IAMExceptions are rethrown unchanged. Anything else is wrapped as Z101.
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            else
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
            }
        } 
    }

    public Collection<UserLite> getOrgUserLites(long zoid, int start, int limit) throws IAMException {
        return Util.ORGAPI.getOrgUserLites(zoid, -1, start, limit);
    }

    @Override
    public Collection<UserLite> getOrgUserLites(long zoid, int userStatus, int start, int limit) throws IAMException {
        try
        {
            // Unlike getOrgUsers, the -1 check comes before the range check here, so -1 returns
            // null even when the paging values are invalid.
            if(zoid == -1) return null;
            if( start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold())
            {
               throw new IAMException(IAMException.IAMErrorCode.U122);
            }
            Accounts.UserURI userUri = Accounts.getUserURI( zoid );
            if(userStatus != -1){
                Criteria statusCri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS,userStatus);
                if(userStatus == 0 ){
                   statusCri = statusCri.or(Accounts.RESOURCE.USER.USER_STATUS,5).
                           or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS,7)).
                           or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS,6));
                }
                userUri = userUri.getQueryString().setCriteria(statusCri).build();
            }
            else{
            Criteria cri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 0)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 5)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
                        
                userUri = userUri.getQueryString().setCriteria(cri).build();
            }
            
            // Only the primary email row is fetched with each user.
            userUri.addSubResource(Accounts.RESOURCE.USEREMAIL.table(),new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY,true));
            AccountsProto.Account.User[] users = (AccountsProto.Account.User[]) RestProtoUtil.getAllMessages( userUri , start , limit);
            // An empty result is returned as null, never as an empty collection.
            if(users == null || users.length <= 0){
                return null;
            }
            Collection<UserLite> userLites = new ArrayList<UserLite>(users.length);
                    
            for(AccountsProto.Account.User user : users)
            {
                UserLite u = ProtoToZliteUtil.toUserLite(zoid,user);
                userLites.add(u);
            }
            return userLites;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException){
                throw (IAMException) ex;
            }else{
                throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
            }
        }
        
    }
}
