/*
 * Answers GET requests for a single token-details resource by validating the token named in the
 * URI and returning the owning account and user ids, the token kind, the token domain and the
 * names of its app scopes. transfer collects the token domain and scope from the query criteria
 * and the API-domain flag from a URI attribute, then hands them to validateAuthToken.
 * validateAuthToken branches on the token's form: a token pair (API or regular), an IAM2 ticket
 * (ISC ticket, then user ticket), or a plain auth token with its scope sub-resource. Once the
 * account and user ids are resolved, it applies the scope rules and checks that the user is
 * active, using validateCurrentAppScope to turn the token's scope ids into the app's scope names.
 * Rejections are thrown as IAMException codes rather than returned, so a successful call always
 * yields a built TokenDetails.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsTemp;
import com.zoho.accounts.AccountsTempProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.Util;
import com.google.protobuf.Message;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceHandler;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TokenDetailsHandler implements ResourceHandler
{

    /**
     * Shared by the static methods to report scope mismatches and temporary-ticket checks.
     */
    private static final Logger LOGGER = Logger.getLogger(TokenDetailsHandler.class.getName());

    /**
     * Always returns a representation tagged with the URI's resource type. Only GET on an instance
     * URI is served and every other method or collection request gets 405. Failures inside
     * validateAuthToken leave as exceptions instead of setting a status.
     */
    @Override
    public RESTRepresentation transfer( URI uri, Transferer.Method httpMethod, Message representation ) throws ResourceException
    {
        RepresentationProto.PBRepresentation.Builder pbrB = RepresentationProto.PBRepresentation.newBuilder().setResourceType(uri.getResourceType());
        RESTRepresentation output = new RESTRepresentation(pbrB);
        if (httpMethod == Transferer.Method.GET && uri.isInstance())
        {

            String token = uri.getResourceInstance();

            // A missing or invalid token in the instance position is answered with 405, not 404,
            // and no lookup is made.
            if(!Util.isValid(token)){
                pbrB.setHttpResponseCode(405);
                return output;
            }

            // The calling app's name is used later to look up that app's scopes.
            String appName = uri.getRemoteAppName();

            boolean isInternal = false;
            String serviceDomain = null;
            String scope = null;
            // The top criterion and every criterion ANDed to it are scanned alike, and attribute
            // names are matched case-insensitively. For example, TOKEN_DOMAIN=d AND SCOPE=s sets
            // serviceDomain to d and scope to s. If an attribute repeats, the last one in the list
            // wins.
            Criteria crt = uri.getQueryString().getCriteria();
            if (crt != null)
            {
                List<Criteria> presentCrts = new ArrayList<>();
                presentCrts.add(crt);
                @SuppressWarnings("unchecked")
                List<Criteria> crts = crt.getANDs();
                if (crts != null)
                {
                    presentCrts.addAll(crts);
                }
                for (Criteria cr : presentCrts)
                {
                    if (AccountsTemp.RESOURCE.TOKENDETAILS.IS_INTERNAL_SCOPE.toString().equalsIgnoreCase(cr.getAttr()))
                    {
                        Object crtValue = cr.getValue();
                        // Accepts either a Boolean or its string form. Any other value type leaves
                        // the flag false.
                        if (crtValue instanceof Boolean)
                        {
                            isInternal = ((Boolean) crtValue);
                        }
                        else if (crtValue instanceof String)
                        {
                            isInternal = Boolean.parseBoolean((String) crtValue);
                        }
                    }
                    if (AccountsTemp.RESOURCE.TOKENDETAILS.TOKEN_DOMAIN.toString().equalsIgnoreCase(cr.getAttr()))
                    {
                        serviceDomain = (String) cr.getValue();
                    }
                    if (AccountsTemp.RESOURCE.TOKENDETAILS.SCOPE.toString().equalsIgnoreCase(cr.getAttr()))
                    {
                        scope = (String) cr.getValue();
                    }
                }
               
            }
            
            // When set, validation takes the API-ticket path for token pairs and relaxes the scope
            // checks in validateAuthToken.
            boolean checkApiTicket = false;
            
            // As with the criteria, a Boolean or a string value is accepted and anything else
            // leaves the flag false.
            if(uri.getAttribute("IS_API_DOMAIN") !=null ) {
                Object isApiAttr    = uri.getAttribute("IS_API_DOMAIN");
               if (isApiAttr  instanceof Boolean)
               {
                   checkApiTicket = ((Boolean) isApiAttr);
               }
               else if (isApiAttr instanceof String)
               {
                   checkApiTicket = Boolean.parseBoolean((String) isApiAttr);
               }
            }
            
            AccountsTempProto.TokenDetails tokenDetails =     validateAuthToken(token, appName,serviceDomain,scope,checkApiTicket);
            if (tokenDetails != null)
            {
                output.addMessage(tokenDetails);
                pbrB.setHttpResponseCode(200);
            }
            
            // Fallback status for when no details were produced.
            if(!pbrB.hasHttpResponseCode()){
                pbrB.setHttpResponseCode(404);
            }
            return output;
        }
        
        pbrB.setHttpResponseCode(405);
        return output;
    }
    
    
    /**
     * Resolves the account id (zaid) and user id (zuid) behind a token and enforces the scope
     * rules. It throws AT100 for an unknown token or missing ids, AT101 for a scoped token on an
     * unscoped URL, AT102 for a scope mismatch, AT104 for an inactive user and AT105 for an
     * expired temporary ticket. appDomain is passed to the auth header and urlScope is the scope
     * the caller asked for.
     */
    public static AccountsTempProto.TokenDetails validateAuthToken(String authtoken , String appName,String appDomain,String urlScope,boolean checkApiTicket) throws ResourceException{
        boolean isTokenPair = AccountsUtil.isTokenPair(authtoken);
        AuthHeader au = null;
        
        // The header type follows the token form. A token pair with checkApiTicket uses Util's API
        // header, a token pair without it uses TokenPairAuthHeader, and any other token uses a
        // plain AuthHeader. The zaid and zuid read from it are only starting values, and the
        // branches below overwrite them.
        au =  isTokenPair ? ( checkApiTicket ? Util.getInstanceForAPITokenWithZAID(authtoken,appDomain,true): TokenPairManager.TokenPairAuthHeader.getInstance(authtoken,appDomain)) : AuthHeader.getInstance(authtoken,appDomain);
        String zaid =   au.getZaid();
        String zuid =   au.getZuid();
        AccountsConstants.TokenType tokenType = AccountsConstants.TokenType.none;
        // tokenDomain is filled only on the API token-pair path, and newToken is replaced only on
        // the regular token-pair path. Otherwise both keep these defaults.
        String tokenDomain  = "";
        List<String> iscScopeIdList = new ArrayList<String>();
        String newToken = authtoken;
        if(isTokenPair){
            tokenType = AccountsConstants.TokenType.ticket;
            boolean validToken = false;
            if(checkApiTicket) {
                
                // Restricts the lookup to token pairs of API type that were created on the API
                // ticket domain.
                Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue());
                AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken apiToken = Accounts.getTokenPairAuthTokenURI(au.getZaid(), au.getZuid(), "_@DOUBLE_SLASH@" , au.getAuthtoken()).getQueryString().setCriteria(c).build().GET();
                if(apiToken!=null) {
                    zaid = apiToken.getParent().getZaid();
                    zuid = apiToken.getParent().getZuid();
                    tokenDomain = apiToken.getCreatedDomain();
                    validToken = true;
                }
                
            }
            else {
            
                // The cast holds because, when checkApiTicket is false, the header above was built
                // as a TokenPairAuthHeader.
                TokenPairManager.TokenPairAuthHeader tokenPairAuth = (TokenPairManager.TokenPairAuthHeader) au;
                
                AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken token = Authenticator.validateTokenPairAndGetAuthToken(tokenPairAuth);
                if(token!=null) {
                    zaid = token.getParent().getZaid();
                    zuid = token.getParent().getZuid();
                    validToken = true;
                    // The response carries the auth token that the pair resolves to, while
                    // cookieValue keeps the token as it was presented.
                    newToken = token.getAuthToken();
                }
            }
            if(!validToken) {
                throw new IAMException(IAMException.IAMErrorCode.AT100);
            }
            
        }
        else if(AccountsUtil.isIAM2Ticket(authtoken)){
            AgentResourceProto.ZAID.ZUID.ISCTicket iscticket = null;
            // ISC tickets are only tried when the URL asks for a scope. Their scope ids are
            // gathered as strings for the scope checks below.
            if(urlScope!=null){
                iscticket  = AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", authtoken).addSubResource(AgentResource.RESOURCE.ISCTICKETSCOPE.table()).GET();
                if(iscticket!=null){
                    zaid = iscticket.getParent().getZaid();
                    zuid = iscticket.getZuid();
                    // Keeps the header's user in step with the ticket's user.
                    au.setZuid(zuid);
                    tokenType = AccountsConstants.TokenType.iscticket;
                    List<AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope> iscScopeList = iscticket.getISCTicketScopeList();
                    for(AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope iscs : iscScopeList){
                        iscScopeIdList.add( iscs.getScopeId()+"");
                    }
                }
            }
            
            // Runs when no scope was asked for or no ISC ticket matched. If no user ticket is
            // found either, the ids stay as read from the header and are checked below.
            if(iscticket == null){
                AgentResourceProto.ZAID.ZUID.UserTicket userTicket = AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", authtoken).GET();
                if(userTicket!=null){
                    zaid = userTicket.getParent().getZaid();
                    zuid = userTicket.getZuid();
                    au.setZuid(zuid);
                    tokenType = AccountsConstants.TokenType.ticket;
                }
            }
        }

        else{

            // A plain auth token is fetched together with its scope rows, using the header built
            // above.
            AccountsProto.Account.User.AuthToken authToken = Accounts.getAuthTokenURI(zaid, zuid, authtoken)
                    .addSubResource(Accounts.RESOURCE.AUTHTOKENSCOPE.table())
                    .setAuthHeader(au)
                    .GET();

            if (authToken == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.AT100);
            }

            // A temporary ticket has expired once its created time plus validity period is earlier
            // than now. For example, with created 1000, validity 500 and now 1600, 1500 < 1600, so
            // AT105 is thrown.
            if (AccountsConstants.TokenType.tmpticket.dbValue().equals(authToken.getTokenType()))
            {
                LOGGER.log(Level.FINE, "Tmp  token validation failed. Created Time : " + authToken.getCreatedTime());
                if (authToken.getCreatedTime() + authToken.getValidityPeriod() < System.currentTimeMillis())
                {
                    throw new IAMException(IAMException.IAMErrorCode.AT105);
                }
            }
            tokenType =                 AccountsConstants.TokenType.authtoken;
            // Scope ids are kept as strings, in the same form as the ISC ticket branch.
            if (authToken.getAuthTokenScopeCount() > 0 && authToken.getAuthTokenScopeList() != null)
            {
                List<AccountsProto.Account.User.AuthToken.AuthTokenScope> scopes = authToken.getAuthTokenScopeList();
                for(AccountsProto.Account.User.AuthToken.AuthTokenScope iscs : scopes){
                    iscScopeIdList.add(iscs.getScopeId()+"");
                }
            }
        }

        // An unscoped token asked for a scoped URL is rejected like an invalid token
        if(!Util.isValid(zaid)  || !Util.isValid(zuid) || (iscScopeIdList.size() == 0 && urlScope != null && !checkApiTicket)){
            // On the API-ticket path only the account and user ids are checked here.
            throw new IAMException(IAMException.IAMErrorCode.AT100);
        }
        
        // The mirror of the rule above: a token that carries scopes may not be used on a URL
        // without a scope, except on the API-ticket path.
        if(iscScopeIdList.size() > 0 && urlScope == null && ! checkApiTicket)
        {
            LOGGER.log(Level.INFO, "Scoped Token passed to unscoped URL");
            throw new IAMException(IAMException.IAMErrorCode.AT101);
        }

        String validatedScopes = "";
        // Scope names are computed whenever the token carries scopes. On the API-ticket path a
        // failed match yields null, which is stored as an empty string when the result is built.
        if (iscScopeIdList.size() > 0)
        {
            validatedScopes = validateCurrentAppScope(appName, iscScopeIdList, urlScope);
            if (!Util.isValid(validatedScopes) && !checkApiTicket)
            {
                LOGGER.log(Level.INFO, "Invalid Scope for Token,  Scope : : " + urlScope);
                throw new IAMException(IAMException.IAMErrorCode.AT102);
            }
        }
        
        // Only a user that exists and is not active is rejected. A missing user record does not
        // stop validation.
        AccountsProto.Account.User user = Accounts.getUserURI(zaid, zuid).GET();
        if (user != null && !AccountsConstants.UserStatus.isActive(user.getUserStatus()))
        {
                throw new IAMException(IAMException.IAMErrorCode.AT104);
        }
        
        
        AccountsTempProto.TokenDetails.Builder tdB = AccountsTempProto.TokenDetails.newBuilder();
        // token is the resolved auth token, which may differ from the presented one for token
        // pairs, while cookieValue is always the presented value.
        tdB.setToken(newToken);
        tdB.setZaid(zaid);
        tdB.setZuid(zuid);
        tdB.setTokenType(tokenType.name());
        tdB.setTokenDomain(tokenDomain);
        tdB.setAppTokenScopesName(validatedScopes != null ? validatedScopes : "");
        tdB.setCookieValue(authtoken);
        return tdB.build();
    }


    /**
     * Returns a comma-separated list of the names of every app scope whose id is in
     * authTokenScopeList, but only when one of those names equals urlScope ignoring case.
     * Otherwise it returns null, and it also returns null when either argument is null. For
     * example, if the token holds the app's scopes named read and write and urlScope is WRITE, the
     * result is read,write.
     */
    public static String validateCurrentAppScope(String appName, List<String> authTokenScopeList, String urlScope) throws ResourceException {
        if(authTokenScopeList == null || urlScope==null){
            return null;
        }
        // Only the app's scopes whose INTERNAL value is the AUTHTOKEN scope type are considered.
        AppResourceProto.App.Scope[] appScopes = AppResource.getScopeURI(appName).getQueryString().setCriteria(
                new Criteria(AppResource.RESOURCE.SCOPE.INTERNAL, AccountsInternalConst.ScopeType.AUTHTOKEN.getScopeAsInt())).build().GETS();
        boolean isValidScope = false;
        StringBuilder scopeNameSB = new StringBuilder();
        if(appScopes!= null){
            for(AppResourceProto.App.Scope s : appScopes){
                if (authTokenScopeList.contains(s.getScopeId())){
                    
                    // A comma goes before each name after the first, so the list has no leading or
                    // trailing separator.
                    if (scopeNameSB.length() > 0)
                    {
                        scopeNameSB.append(',');
                    }
                    
                    scopeNameSB.append(s.getScope());
                    if(s.getScope().equalsIgnoreCase(urlScope)){
                        isValidScope = true;
                    }
                }
            }
        }
        if (isValidScope)
        {
            return scopeNameSB.toString();
        }
        else
        {
            LOGGER.log(Level.WARNING, "Invalid scope Passed appname : " + appName + "Scope :: " + urlScope);
            return null;
        }
    }

}
