/*
 * Sets up demo organizations over REST, either as a new org account or as a demo email added to an
 * existing org user. Both paths first check that the target domain is verified, either in the
 * local org domain record or, when the domain.fetch.across.dc setting is "true" and no local
 * record exists, through GeoDCHandler's cross-data-center lookup. Create builds and posts an ORG
 * account, then adds the requested domain as verified. Update finds a domain starting with "demo"
 * in the user's org, adds the new email and marks that domain verified. Both enable the
 * ENABLE_DEMO_ORG policy, and both map IAMException to an ICRESTException carrying its description
 * and code, wrapping any other exception.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.URI;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DemoOrgResource extends ICRESTResourceHandler {

    private static final Logger LOGGER = Logger.getLogger(DemoOrgResource.class.getName());

    public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException 
    {
        try
        {
            // A body value that is not a String makes these casts throw ClassCastException, which
            // the last catch wraps into an ICRESTException.
            String email = (String) resourceObject.get("email");
            String domain = (String) resourceObject.get("domain");
            String password = (String) resourceObject.get("password");

            if (!Util.isValid(email))
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE, "email");
            }
            if (!Util.isValid(domain))
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE, "domain");
            }
            if (!Util.isValid(password))
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE, "password");
            }

            String[] emailAttr = email.split("@");
            if (emailAttr.length != 2)
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE, "email");
            }

            String emailDomain = emailAttr[1];

            if (!emailDomain.equals(domain))
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_REQUEST_DATA).setCustomErrorMessage("The domain mismatch in email and domain fields");
            }

            // Root domain: the email domain without its first label
            emailDomain = emailDomain.substring(emailDomain.indexOf(".")+1);

            // With email domain demo.example.com, the lookup below is for example.com; a domain
            // with no dot is looked up unchanged, because indexOf returns -1 and substring(0)
            // keeps the whole string.
            boolean isDomainVerified = false;
            OrgDomain domObj = Util.ORGAPI.getOrgDomain(emailDomain);

            // With the setting "true", a missing local record falls back to the remote lookup,
            // which passes only if its JSON holds is_domain_verified as true; a null response or a
            // missing key leaves the flag false and rejects. With any other value, the local
            // record must exist and be verified.
            if("true".equals(AccountsConfiguration.getConfiguration("domain.fetch.across.dc","false")))
            {
                if(domObj == null)
                {
                    JSONObject dom = GeoDCHandler.getDomain(emailDomain);
                    if(dom != null)
                    {
                        isDomainVerified = dom.has("is_domain_verified") ? dom.optBoolean("is_domain_verified") : isDomainVerified;
                    }
                    if(!isDomainVerified)
                    {
                        throw new ICRESTException(ICRESTErrorCode.DOMAIN_NOT_VERIFIED_YET);
                    }
                }
                else if (!domObj.isVerified()) 
                {
                    throw new ICRESTException(ICRESTErrorCode.DOMAIN_NOT_VERIFIED_YET);
                }
            }
            else if (domObj == null || !domObj.isVerified()) 
            {
                throw new ICRESTException(ICRESTErrorCode.DOMAIN_NOT_VERIFIED_YET);
            }

            // The single user's email is stored as primary and already verified, with the request
            // password attached.
            AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setUserStatus(1).setUserRole(2);

            AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(email).setIsPrimary(true).setIsVerified(true).build();
            userBuilder.addUserEmail(userEmail);

            AccountsProto.Account.User.Password userPass = AccountsProto.Account.User.Password.newBuilder().setPassword(password).build();
            userBuilder.setPassword(userPass);

            AccountsProto.Account.Builder ab = AccountsProto.Account.newBuilder().setAccountType(AccountsConstants.AccountType.ORG.name()).setIsEnabled(true);
            ab.addUser(userBuilder);

            // The new org's id is read from the returned URI's resource instance; a non-numeric
            // value makes Long.valueOf throw, which ends in the generic catch.
            URI ouri = Accounts.getAccountURI().addAttribute("send.mail", "true").POST(ab.build());
            Long zoid = Long.valueOf(ouri.getResourceInstance());

            User user = Util.USERAPI.getUser(email);
            boolean isDomainAdded = false;
            // Adding the domain is allowed to fail: the exception is logged and swallowed, the org
            // stays created, and the caller learns of it only through isDomainAdded being false.
            // The full request domain is added here, not the root domain checked above.
            try
            {
                AccountsProto.Account.Domain d = AccountsProto.Account.Domain.newBuilder().setDomain(domain).setIsVerified(true).setIsRegisteredByZoho(0).build();
                // The domain URI is keyed by the account id, so the ZAID is derived from the new
                // ZOID first.
                RestProtoUtil.POST(Accounts.getDomainURI(RestProtoUtil.getZAIDFromZOID(zoid)), d);
                isDomainAdded = true;
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception while adding domain to demo org", e);
            }

            // The demo policy is enabled whether or not the domain was added.
            Util.ORGAPI.updateOrgPolicy(zoid, OrgPolicy.Policy.ENABLE_DEMO_ORG.getName(), "true");

            WriteResourceObject wro = new WriteResourceObject(restURI);
            wro.addCustomProperty("zoid", zoid);
            wro.addCustomProperty("zuid", user.getZUID());
            wro.addCustomProperty("isDomainAdded", isDomainAdded);
            return wro;
        }
        catch(IAMException e)
        {
            LOGGER.log(Level.SEVERE, "Exception while creating Demo org", e);
            throw ICRESTException.getInstance(e).setCustomErrorMessage(e.getErrorDescription()).setCustomErrorCode(e.getErrorCode());
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while creating Demo org", e);
            throw ICRESTException.getInstance(e);
        }
    }

    /**
     * The identifier is the existing user's email, and the body's "email" is the new address to
     * add to that user.
     */
    @Override
    public WriteResourceObject update(ICRESTUri restUri, String identifier, ResourceObject resourceObject) throws ICRESTException 
    {
        try 
        {
            String domain = (String) resourceObject.get("domain");
            String secondaryEmail = (String) resourceObject.get("email");
            String existingEmail = identifier;

            if(!Util.isValid(domain))
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorMessage("Invalid domain");
            }
            if(!Util.isValid(existingEmail))
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorMessage("Invalid existing user email");
            }            
            if(!Util.isValid(secondaryEmail))
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorMessage("Invalid email");
            }            
            
            // The user must exist and belong to an org, because the org's domains and ids drive
            // the steps below.
            User existingUser = Util.USERAPI.getUser(existingEmail); 
            if(existingUser == null)
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorMessage("User not found");
            }  
            if(!existingUser.isOrgUser()) 
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorMessage("User is not a org user");
            }
            
            boolean isDomainVerified = false;
            // Unlike create, the given domain is checked as it is, without dropping its first
            // label.
            OrgDomain domObj = Util.ORGAPI.getOrgDomain(domain);

            if("true".equals(AccountsConfiguration.getConfiguration("domain.fetch.across.dc","false")))
            {
                if(domObj == null)
                {
                    JSONObject dom = GeoDCHandler.getDomain(domain);
                    if(dom != null)
                    {
                        isDomainVerified = dom.has("is_domain_verified") ? dom.optBoolean("is_domain_verified") : isDomainVerified;
                    }
                    if(!isDomainVerified)
                    {
                        throw new ICRESTException(ICRESTErrorCode.DOMAIN_NOT_VERIFIED_YET);
                    }
                }
                else if (!domObj.isVerified()) 
                {
                    throw new ICRESTException(ICRESTErrorCode.DOMAIN_NOT_VERIFIED_YET);
                }
            }
            else if (domObj == null || !domObj.isVerified()) 
            {
                throw new ICRESTException(ICRESTErrorCode.DOMAIN_NOT_VERIFIED_YET);
            }
            
            List<OrgDomain> orgDomains = Util.ORGAPI.getAllOrgDomain(existingUser.getZOID());

            // Look for a "demo" subdomain of the given domain in the user's org
            boolean isDomainExist = false;
            String demoDomain = "";
            String rootDomain = "";
            // Example: for org domains mail.example.com and demo.example.com with domain
            // example.com, the first is skipped for its prefix and the second matches because the
            // text after its first dot is example.com. Any name starting with "demo", such as
            // demosite.example.com, qualifies. demoDomain is used only when a match breaks the
            // loop, so it then holds the matched name.
            for (OrgDomain orgDomain : orgDomains)
            {
                demoDomain = orgDomain.getDomainName();
                if (!demoDomain.startsWith("demo"))
                {
                    continue;
                }
                rootDomain = demoDomain.substring(demoDomain.indexOf(".") + 1);
                if (domain.equals(rootDomain))
                {
                    isDomainExist = true;
                    break;
                }
            }

            if (!isDomainExist)
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_DOMAIN).setCustomErrorMessage("Demo domain is not listed in user org");
            }

            // The same single-"@" rule as in create applies to the new email.
            String[] emailAttr = secondaryEmail.split("@");
            if(emailAttr.length != 2) 
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE, "email");
            }

            String emailDomain = emailAttr[1];
            if (!emailDomain.equals(demoDomain))
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_REQUEST_DATA).setCustomErrorMessage("The domain mismatch in email");
            }

            AccountsProto.Account.User.UserEmail.Builder emailbuilder = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(secondaryEmail).setIsVerified(true);
            // The email is added to the existing user as verified, with the X--Ignore-ACL
            // attribute set on the request.
            Accounts.getUserEmailURI(existingUser.getZaid(), existingUser.getZuid()).addAttribute("X--Ignore-ACL", "true").POST(emailbuilder.build());

            // The demo domain is then marked verified, and the demo policy is enabled on the
            // user's org; a failure here leaves the email already added.
            Accounts.getDomainURI(existingUser.getZOID(), demoDomain).PUT(AccountsProto.Account.Domain.newBuilder().setIsVerified(true).build());
            Util.ORGAPI.updateOrgPolicy(existingUser.getZOID(), OrgPolicy.Policy.ENABLE_DEMO_ORG.getName(), "true");

            // Both flags are fixed "true" strings, since any failed step throws before this point.
            WriteResourceObject wro = new WriteResourceObject(restUri);
            wro.addCustomProperty("isEmailAdded","true");
            wro.addCustomProperty("isDomainVerified","true");

            return wro;
        } 
        catch (IAMException e) 
        {
            // IAM failures keep their own description and error code in the REST error; any other
            // exception, including runtime ones, is wrapped as is.
            LOGGER.log(Level.SEVERE, "Exception while creating Demo email to existing", e);
            throw ICRESTException.getInstance(e).setCustomErrorMessage(e.getErrorDescription()).setCustomErrorCode(e.getErrorCode());
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Exception while creating Demo email to existing", e);
            throw ICRESTException.getInstance(e);
        }
    }
}
