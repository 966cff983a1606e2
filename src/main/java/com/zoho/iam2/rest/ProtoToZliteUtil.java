/*
 * Converts protobuf messages from the accounts, app, audit and agent REST resources into the
 * map-backed IAM model objects, plus a few conversions the other way into protobuf builders. Most
 * converters put values under column-style keys in a HashMap, pass it to the model's constructor,
 * and return null for a null message. Several of them also fetch data: RestProtoUtil.GET calls
 * pull in related records and configuration decides optional parts, and the first login-history
 * converter runs SQL against monthly audit tables. Converters that read sub-resources, such as
 * emails, preferences or group members, only see them if the message was fetched from a URI built
 * by the matching toXxxURIWithSubResources helper. The logger is the only shared state.
 */
package com.zoho.iam2.rest;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.DataSourceBean;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.AccountMember;
import com.adventnet.iam.Address;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.Event;
import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMSecretKey;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.LoginRecord;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgIPRange;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.OrgUPAuthToken;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.Role;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgDomain;
import com.adventnet.iam.ServiceOrgKYC;
import com.adventnet.iam.ServiceOrgKYCContact;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserInfo;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IPUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.KYCContact;
import com.zoho.accounts.KYCDetails;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.data.DBUtil;
import com.google.protobuf.util.JsonFormat;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.ResourceException;
import com.zoho.resource.TemplateTableInterface;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.internal.ResultTableHandler;
import com.zoho.resource.util.RESTUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static. Nothing here is cached between calls, so no converter depends on another
 * having run first.
 */
public class ProtoToZliteUtil
{

    private static final Logger LOGGER = Logger.getLogger(ProtoToZliteUtil.class.getName());

    /**
     * Builds a Service from an app message. It fills fields straight from the app, then reads
     * three per-app configuration entries to work out the org-model flags and ACCOUNT_TYPE. A null
     * app gives null.
     */
    public static Service toService(AppResourceProto.App ap)
    {
        if (ap != null)
        {
            Map map = new HashMap(13);
            map.put("SERVICE_NAME", ap.getAppName());
            map.put("DISPLAY_NAME", ap.getDisplayName());
            map.put("DESCRIPTION", ap.getDescription());
            map.put("ALLOW_REGISTRATION", ap.getAllowRegistration());
            map.put("AUTO_REGISTRATION", ap.getAutoRegistration());
            map.put("SERVICE_TYPE", ap.getServiceType());
            map.put("SERVICE_ORDER", ap.getListingOrder());
            map.put("HOME_PAGE", ap.getHomePage() == null ? "" : ap.getHomePage());
            // LOGINNAME is stored as the int 1 or 0, not as a boolean.
            map.put("LOGINNAME", ap.getIsLoginnameRequired() ? 1 : 0);
            map.put("SERVICE_ID", ProtoUtil.getServiceId(ap));
            map.put("IS_PUBLIC", ProtoConverterUtil.toBoolean(ap.getListingEnabled()));

            // In read-only mode the read-only subdomain is used only if the app has one.
            // Otherwise, in either mode, the default subdomain is used.
            String subdomain = (RESTUtil.isReadOnlyMode() && ap.hasDefaultRoSubDomain()) ? ap.getDefaultRoSubDomain() : ap.getDefaultSubDomain();
            if (!subdomain.startsWith("http"))
            {

                map.put("WEB_URL", "https://" + subdomain + ".zoho.com/");
            }
            else
            {
                map.put("WEB_URL", subdomain);
            }

            // RO_WEB_URL follows the same bare-name versus full-URL rule. It is put only when a
            // read-only subdomain passes Util.isValid; otherwise the key is absent.
            String rosubdomain = ap.getDefaultRoSubDomain();
            if (Util.isValid(rosubdomain))
            {
                if (!rosubdomain.startsWith("http"))
                {

                    map.put("RO_WEB_URL", "https://" + rosubdomain + ".zoho.com/");
                }
                else
                {
                    map.put("RO_WEB_URL", rosubdomain);
                }
            }

            map.put("SERVICE_CODE", ap.getAppCode());
            map.put("ALIAS_NAME", ap.getAliasName());
            // The three configuration reads share one try block. If any of them throws
            // IAMException, a warning is logged and ACCOUNT_TYPE and SERVICE are never put, while
            // flags set before the failure stay in the map. The Service is still built and
            // returned.
            try
            {
                // Account type starts as SINGLE. Either the soid.service setting or the later
                // appaccount.type setting can raise it to MULTIPLE.
                int accountType = Service.OrgModel.SINGLE.getValue();
                AppResourceProto.App.Configuration soidConf = (AppResourceProto.App.Configuration) RestProtoUtil.GET(AppResource.getConfigurationURI(ap.getAppName(), "soid.service"));
                // Only the exact values single or multiple mark the app as a SOID service. Any
                // other value, or no configuration entry, leaves SOID_SERVICE and PARENT_SORG_TYPE
                // unset.
                if (soidConf != null && ("single".equals(soidConf.getConfigValue()) || "multiple".equals(soidConf.getConfigValue())))
                {
                    // Trace: single keeps the SINGLE value set above, and multiple switches to
                    // MULTIPLE.
                    accountType = "single".equals(soidConf.getConfigValue()) ? accountType : Service.OrgModel.MULTIPLE.getValue();
                    map.put("SOID_SERVICE", true);
                    map.put("PARENT_SORG_TYPE", CSUtil.getServiceOrgType(ap.getAppName()));
                }
                AppResourceProto.App.Configuration appAccConf = (AppResourceProto.App.Configuration) RestProtoUtil.GET(AppResource.getConfigurationURI(ap.getAppName(), "appaccount.enabled"));
                // The app-account flags are set only for the exact lower-case string true.
                if (appAccConf != null && "true".equals(appAccConf.getConfigValue()))
                {
                    map.put("APPACCOUNT_SERVICE", true);
                    map.put("PARENT_APP_TYPE", CSUtil.getAppAccountTypeByServiceName(ap.getAppName()));
                }
                AppResourceProto.App.Configuration appAcctype = (AppResourceProto.App.Configuration) RestProtoUtil.GET(AppResource.getConfigurationURI(ap.getAppName(), "appaccount.type"));
                // This check runs whatever soid.service said. An app with soid.service single and
                // appaccount.type multiple therefore ends up MULTIPLE.
                if (appAcctype != null && "multiple".equals(appAcctype.getConfigValue()))
                {
                    accountType = Service.OrgModel.MULTIPLE.getValue();
                }
                map.put("ACCOUNT_TYPE", accountType);
                map.put("SERVICE", ap.getService());
            }
            catch (IAMException e)
            {
                LOGGER.log(Level.WARNING, "Exception while getting serviceType", e);
            }
            // Returned even when the configuration block failed, in which case the map has no
            // ACCOUNT_TYPE.
            return new Service(map);
        }
        return null;
    }

    /**
     * Attaches the preference, user email, screen name and mobile screen name sub-resources. These
     * are exactly what toUser(long, User) reads for ALWAYS_SECURE, EMAILS and its modified-time
     * roll-up.
     */
    public static URI toUserURIWithSubResources(URI userURI) throws IAMException
    {
        List<String> list = new ArrayList<String>(7);
        Collections.addAll(list, Accounts.RESOURCE.PREFERENCE.table(), Accounts.RESOURCE.USEREMAIL.table(), Accounts.RESOURCE.SCREENNAME.table(), Accounts.RESOURCE.MOBILESCREENNAME.table());
        return userURI.setSubResources(list);
    }

    /**
     * Folds each user from a later fetch into the map entry with the same zuid using protobuf
     * mergeFrom. mergeFrom overwrites set singular fields and appends repeated ones, so
     * sub-resource lists from separate fetches add up on one message. Each user in the later array
     * is expected to be in the map already, put there by the first fetch. Nothing happens when
     * either argument is null.
     */
    private static void mergeUserSubResources(Map<String, AccountsProto.Account.User> uMap, AccountsProto.Account.User[] otherusers)
    {
        if (uMap == null || otherusers == null)
        {
            return;
        }
        for (AccountsProto.Account.User user : otherusers)
        {
            uMap.put(user.getZuid(), uMap.get(user.getZuid()).toBuilder().mergeFrom(user).build());
        }
    }

    /**
     * Loads every user under the URI with all their sub-resources. It fetches the same URI three
     * times, each time with a different sub-resource group, and merges the results per zuid. The
     * method relies on setSubResources changing the URI it is called on, so the caller's URI is
     * left set to the last group. Returns null when the first fetch gives no array.
     */
    public static AccountsProto.Account.User[] toUsersWithAllSubResources(URI userURI) throws IAMException
    {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, Accounts.RESOURCE.PASSWORD.table(), Accounts.RESOURCE.USERMOBILE.table(), Accounts.RESOURCE.PREFERENCE.table(),
                Accounts.RESOURCE.ADDRESS.table(), Accounts.RESOURCE.SECURITYQA.table(), Accounts.RESOURCE.USEREMAIL.table(), Accounts.RESOURCE.SCREENNAME.table(),
                Accounts.RESOURCE.MOBILESCREENNAME.table(), Accounts.RESOURCE.PROPERTIES.table(), Accounts.RESOURCE.RECOVERYCODE.table(), Accounts.RESOURCE.USERPHOTO.table(),
                Accounts.RESOURCE.APPPASSWORD.table(), Accounts.RESOURCE.OPENID.table());
        userURI.setSubResources(list);
        AccountsProto.Account.User[] users = (AccountsProto.Account.User[]) RestProtoUtil.getAllMessages(userURI);
        if (users == null)
        {
            return null;
        }
        // removeAll(list) empties the shared list so the next group can be filled in.
        // setSubResources is then called again so the URI picks up the new contents before the
        // next fetch.
        list.removeAll(list);
        // Keyed by zuid so users from the later fetches match up with the first fetch whatever
        // order they come back in.
        Map<String, AccountsProto.Account.User> uMap = new HashMap<String, AccountsProto.Account.User>();
        for (AccountsProto.Account.User user : users)
        {
            uMap.put(user.getZuid(), user);
        }

        Collections.addAll(list, Accounts.RESOURCE.USERSERVICEDETAILS.table(), Accounts.RESOURCE.USERSYSTEMPROPERTIES.table(), Accounts.RESOURCE.USERACCOUNTSPROPERTIES.table(), Accounts.RESOURCE.USERALLDOMAINSTOKEN.table(), Accounts.RESOURCE.USERBASEDOMAINTOKEN.table(), Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.table());
        userURI.setSubResources(list);
        AccountsProto.Account.User[] otherusers = (AccountsProto.Account.User[]) RestProtoUtil.getAllMessages(userURI);
        mergeUserSubResources(uMap, otherusers);
        list.removeAll(list);

        Collections.addAll(list, Accounts.RESOURCE.USERAUTHORIZEDIP.table(), Accounts.RESOURCE.USERSECRETKEY.table(), Accounts.RESOURCE.USERDEVICE.table(), Accounts.RESOURCE.USERCUSTOMFIELD.table(), Accounts.RESOURCE.OAUTHACCESSGRANT.table(), Accounts.RESOURCE.USEROAUTHAPPS.table(), Accounts.RESOURCE.OAUTHACCESSGRANTSCOPES.table(), Accounts.RESOURCE.USERINFO.table());
        userURI.setSubResources(list);
        otherusers = (AccountsProto.Account.User[]) RestProtoUtil.getAllMessages(userURI);
        mergeUserSubResources(uMap, otherusers);

        // The values come out in HashMap order, so the result need not keep the order of the first
        // fetch.
        users = uMap != null ? uMap.values().toArray(new AccountsProto.Account.User[uMap.size()]) : null;
        return users;
    }

    /**
     * Single-user form of the same three-step fetch. Each GET targets the one user, and each later
     * result is merged onto the message built so far, so repeated sub-resources from all three
     * groups end up on one User.
     */
    public static AccountsProto.Account.User toUserWithAllSubResources(Accounts.UserURI userURI) throws IAMException
    {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, Accounts.RESOURCE.PASSWORD.table(), Accounts.RESOURCE.USERMOBILE.table(), Accounts.RESOURCE.PREFERENCE.table(), Accounts.RESOURCE.ADDRESS.table(), Accounts.RESOURCE.SECURITYQA.table(), Accounts.RESOURCE.USEREMAIL.table(), Accounts.RESOURCE.SCREENNAME.table(), Accounts.RESOURCE.MOBILESCREENNAME.table(), Accounts.RESOURCE.PROPERTIES.table(), Accounts.RESOURCE.RECOVERYCODE.table(), Accounts.RESOURCE.USERPHOTO.table(), Accounts.RESOURCE.APPPASSWORD.table(), Accounts.RESOURCE.OPENID.table());
        userURI.setSubResources(list);
        AccountsProto.Account.User user = (AccountsProto.Account.User) RestProtoUtil.GET(userURI);

        list.removeAll(list);
        Collections.addAll(list, Accounts.RESOURCE.USERSERVICEDETAILS.table(), Accounts.RESOURCE.USERSYSTEMPROPERTIES.table(), Accounts.RESOURCE.USERACCOUNTSPROPERTIES.table(), Accounts.RESOURCE.USERALLDOMAINSTOKEN.table(), Accounts.RESOURCE.USERBASEDOMAINTOKEN.table(), Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.table());
        userURI.setSubResources(list);
        // mergeFrom lets this group's repeated entries be added without dropping the ones already
        // loaded.
        user = user.toBuilder().mergeFrom((AccountsProto.Account.User) RestProtoUtil.GET(userURI)).build();
        list.removeAll(list);

        Collections.addAll(list, Accounts.RESOURCE.USERAUTHORIZEDIP.table(), Accounts.RESOURCE.USERSECRETKEY.table(), Accounts.RESOURCE.USERDEVICE.table(), Accounts.RESOURCE.USERCUSTOMFIELD.table(), Accounts.RESOURCE.OAUTHACCESSGRANT.table(), Accounts.RESOURCE.USEROAUTHAPPS.table(), Accounts.RESOURCE.OAUTHACCESSGRANTSCOPES.table(), Accounts.RESOURCE.USERINFO.table());
        userURI.setSubResources(list);
        user = user.toBuilder().mergeFrom((AccountsProto.Account.User) RestProtoUtil.GET(userURI)).build();
        return user;
    }

    /**
     * Attaches the email and preference sub-resources, then fetches one page when both start and
     * limit are given. If either is -1 it fetches all users instead. Returns null when the fetch
     * gives no array.
     */
    public static Collection<User> toUsers(long zoid, URI userURI, int start, int limit) throws IAMException
    {
        userURI = toUserURIWithSubResources(userURI);
        AccountsProto.Account.User[] us = (AccountsProto.Account.User[]) (start != -1 && limit != -1 ? RestProtoUtil.getAllMessages(userURI, start, limit) : RestProtoUtil.getAllMessages(userURI));

        if (us == null)
        {
            return null;
        }
        // The same zoid is given to every user, so the caller supplies the org id instead of
        // having it looked up per user.
        return toUsers(zoid, us);
    }

    /**
     * Returns null, not an empty collection, for a null or empty array. Otherwise it returns one
     * User per message in array order.
     */
    public static Collection<User> toUsers(long zoid, AccountsProto.Account.User[] users) throws IAMException
    {
        if (users != null && users.length > 0)
        {
            Collection<User> userColl = new ArrayList<User>(users.length);
            for (AccountsProto.Account.User user : users)
            {
                userColl.add(toUser(zoid, user));
            }

            return userColl;
        }
        return null;
    }

    /**
     * Looks up one user by account id and user id with the email and preference sub-resources
     * attached, then converts it. Returns null when either id is null.
     */
    public static User toUser(String zaid, String zuid) throws IAMException
    {
        if (zaid != null && zuid != null)
        {
            Accounts.UserURI uuri = Accounts.getUserURI(zaid, zuid);
            AccountsProto.Account.User user = (AccountsProto.Account.User) RestProtoUtil.GET(toUserURIWithSubResources(uuri));
            return toUser(user);
        }
        return null;
    }

    /**
     * Fetches the user's parent account to find the org id. checkPersonalAccount gives -1 for an
     * account that toOrg also refuses to convert, and that -1 later forces USER_ROLE to 0.
     */
    public static User toUser(AccountsProto.Account.User user) throws IAMException
    {
        if (user != null)
        {

            AccountsProto.Account account = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(user.getParent().getZaid()));
            long zoid = RestProtoUtil.checkPersonalAccount(account);
            return toUser(zoid, user);
        }
        return null;
    }

    /**
     * Builds a User map from the message and the given org id. The EMAILS list and
     * LAST_MODIFIED_TIME are only complete if the message was fetched with the sub-resources that
     * toUserURIWithSubResources adds.
     */
    public static User toUser(long zoid, AccountsProto.Account.User user) throws IAMException
    {
        if (user != null)
        {
            Map map = new HashMap(30);
            String zuid = user.getZuid();
            map.put("ZUID", zuid);
            map.put("ZOID", zoid);
            map.put("ZAID", user.getParent().getZaid());
            map.put("FIRST_NAME", user.getFirstName());
            map.put("LAST_NAME", user.getLastName());
            map.put("FULL_NAME", ProtoConverterUtil.getUserFullName(user.getFirstName(), user.getLastName()));
            int userStatus = user.getUserStatus();
            // USER_STATUS folds statuses 5, 6 and 7 into 0, while USER_REAL_STATUS keeps the raw
            // value. Status 6 gives USER_STATUS 0 and USER_REAL_STATUS 6; any other status is
            // copied into both keys unchanged.
            map.put("USER_STATUS", userStatus == 5 || userStatus == 7 || userStatus == 6 ? 0 : userStatus);
            map.put("USER_REAL_STATUS", userStatus);
            // With userexpiry.lazyload.enabled at its default of false, compared
            // case-insensitively, each conversion makes an extra GET for the user's expiry. Any
            // other setting skips the GET. When no expiry record exists, EXPIRY_TIME is left out.
            if ("false".equalsIgnoreCase(AccountsConfiguration.getConfiguration("userexpiry.lazyload.enabled", "false")))
            {
                SystemResourceProto.UserExpiry uex = (SystemResourceProto.UserExpiry) RestProtoUtil.GET(SystemResource.getUserExpiryURI(zuid));
                if (uex != null)
                {
                    map.put("EXPIRY_TIME", uex.getExpiryTime());
                }
            }

            map.put("DISPLAY_NAME", user.getDisplayName());
            map.put("GENDER", ProtoConverterUtil.getUserGender(user.getGender()));
            map.put("IDP", user.getIdp());
            map.put("LOCALE_INFO", ProtoConverterUtil.getUserLocale(user.getCountryCode(), user.getLanguageCode(), user.getTimezone()));
            map.put("REGISTERED_TIME", user.getCreatedTime());
            map.put("DATE_OF_BIRTH", user.getDateOfBirth());

            // The roll-up starts from the user's own modified time, and each sub-record below can
            // only raise it. LAST_MODIFIED_TIME ends as the newest time across the user, the
            // preference and every login identifier. Example: user 100, preference 250 and one
            // email at 180 give 250.
            Long userModifiedtime = user.getModifiedTime();

            AccountsProto.Account.User.Preference pref = user.getPreference();
            if (pref != null)
            {
                map.put("ALWAYS_SECURE", pref.getAlwaysSecure());
                userModifiedtime = getLastModifiedTime(userModifiedtime, pref.getModifiedTime());
            }

            // Emails, screen names and mobile screen names all go into one UserEmail list, in that
            // order. The list is sized to their combined count.
            List<UserEmail> ueList = new ArrayList<UserEmail>(user.getUserEmailCount() + user.getScreenNameCount() + user.getMobileScreenNameCount());

            if (user.getUserEmailCount() > 0)
            {
                for (AccountsProto.Account.User.UserEmail ue : user.getUserEmailList())
                {
                    // The user's status is passed in, which avoids the per-identifier status
                    // lookup that the shorter toUserEmail overloads make.
                    ueList.add(toUserEmail(ue, zuid, user.getUserStatus()));
                    userModifiedtime = getLastModifiedTime(userModifiedtime, ue.getModifiedTime());
                }
            }

            if (user.getScreenNameCount() > 0)
            {
                for (AccountsProto.Account.User.ScreenName sn : user.getScreenNameList())
                {
                    ueList.add(toUserEmail(sn, zuid, user.getUserStatus()));
                    userModifiedtime = getLastModifiedTime(userModifiedtime, sn.getModifiedTime());
                }
            }

            if (user.getMobileScreenNameCount() > 0)
            {
                for (AccountsProto.Account.User.MobileScreenName msn : user.getMobileScreenNameList())
                {
                    // Mobile screen names take no status argument; their converter fixes
                    // EMAIL_STATUS itself.
                    ueList.add(toUserEmail(msn, zuid));
                    userModifiedtime = getLastModifiedTime(userModifiedtime, msn.getModifiedTime());
                }
            }

            // When the user has no identifiers, EMAILS is left out of the map instead of being set
            // to an empty list.
            if (!ueList.isEmpty())
            {
                map.put("EMAILS", ueList);
            }

            // A zoid of -1 forces role 0, whatever role the message holds.
            map.put("USER_ROLE", zoid == -1 ? 0 : user.getUserRole());
            map.put("IP_ADDRESS", user.getRegistrationIpAddress());
            // SKYPE_ID is put only when Util.isValid accepts it, while REFERRER and IP_ADDRESS are
            // copied as they are.
            if (Util.isValid(user.getSkypeId()))
            {
                map.put("SKYPE_ID", user.getSkypeId());
            }
            map.put("REFERRER", user.getReferrer());

            map.put("LAST_MODIFIED_TIME", userModifiedtime);

            return new User(map);
        }
        return null;
    }

    /**
     * Copies the user-address fields into the lower-camel keys that Address reads. A null address
     * gives null.
     */
    public static Address toAddress(AccountsProto.Account.User.Address address)
    {
        if (address != null)
        {
            Map map = new HashMap(20);
            map.put("streetAddr", address.getStreetAddress());
            map.put("state", address.getState());
            map.put("postalCode", address.getPostalCode());
            map.put("phone", address.getPhone());
            map.put("fax", address.getFax());
            map.put("mobile", address.getMobile());
            map.put("city", address.getCity());
            map.put("country", address.getCountry());
            map.put("websiteUrl", address.getWebsiteUrl());
            map.put("blogUrl", address.getBlogUrl());
            map.put("poBox", address.getPostBox());
            map.put("companyname", address.getCompanyName());
            map.put("linkedinUrl", address.getLinkedinUrl());
            map.put("flickrUrl", address.getFlickrUrl());
            map.put("deliciousUrl", address.getDeliciousUrl());
            map.put("timezone", address.getTimezone());
            map.put("language", address.getLanguage());
            map.put("jobtitle", address.getJobTitle());
            map.put("amazonUrl", address.getAmazonUrl());
            return new Address(map);
        }
        return null;
    }
    
    /**
     * Same key mapping as the user-address form, for a service-org address.
     */
    public static Address toAddress(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress sorgAddress)
    {
        if (sorgAddress != null)
        {
            Map<String, Object> map = new HashMap<String, Object>(20);
            map.put("streetAddr", sorgAddress.getStreetAddress());
            map.put("state", sorgAddress.getState());
            map.put("postalCode", sorgAddress.getPostalCode());
            map.put("phone", sorgAddress.getPhone());
            map.put("fax", sorgAddress.getFax());
            map.put("mobile", sorgAddress.getMobile());
            map.put("city", sorgAddress.getCity());
            map.put("country", sorgAddress.getCountry());
            map.put("websiteUrl", sorgAddress.getWebsiteUrl());
            map.put("blogUrl", sorgAddress.getBlogUrl());
            map.put("poBox", sorgAddress.getPostBox());
            map.put("linkedinUrl", sorgAddress.getLinkedinUrl());
            map.put("flickrUrl", sorgAddress.getFlickrUrl());
            map.put("deliciousUrl", sorgAddress.getDeliciousUrl());
            map.put("timezone", sorgAddress.getTimezone());
            map.put("language", sorgAddress.getLanguage());
            map.put("amazonUrl", sorgAddress.getAmazonUrl());
            return new Address(map);
        }
        return null;
    }

    /**
     * Same key mapping again, for an org location. Used by toOrgLocation below.
     */
    public static Address toAddress(AccountsProto.Account.Location location)
    {
        if (location != null)
        {
            Map map = new HashMap(18);
            map.put("streetAddr", location.getStreetAddress());
            map.put("state", location.getState());
            map.put("postalCode", location.getPostalCode());
            map.put("phone", location.getPhone());
            map.put("fax", location.getFax());
            map.put("mobile", location.getMobile());
            map.put("city", location.getCity());
            map.put("country", location.getCountry());
            map.put("websiteUrl", location.getWebsiteUrl());
            map.put("blogUrl", location.getBlogUrl());
            map.put("poBox", location.getPostBox());
            map.put("linkedinUrl", location.getLinkedinUrl());
            map.put("flickrUrl", location.getFlickrUrl());
            map.put("deliciousUrl", location.getDeliciousUrl());
            map.put("timezone", location.getTimezone());
            map.put("language", location.getLanguage());
            map.put("amazonUrl", location.getAmazonUrl());
            return new Address(map);
        }
        return null;
    }

    /**
     * LOCATION_INFO holds the Address rendered by toString, not the Address object. IS_PRIMARY is
     * true only when the location's flag equals 1.
     */
    public static OrgLocation toOrgLocation(long zoid, AccountsProto.Account.Location location)
    {
        if (location != null)
        {
            Map map = new HashMap(3);
            map.put("ZOID", zoid);
            map.put("LOCATION_NAME", location.getLocationName());
            Address add = toAddress(location);
            map.put("LOCATION_INFO", add.toString());
            map.put("IS_PRIMARY", location.getIsPrimary() == 1);
            return new OrgLocation(map);
        }
        return null;
    }

    /**
     * User-address variant. It puts no IS_PRIMARY key at all.
     */
    public static OrgLocation toOrgLocation(long zoid, AccountsProto.Account.User.Address address)
    {
        if (address != null)
        {
            Map map = new HashMap(3);
            map.put("ZOID", zoid);
            map.put("LOCATION_NAME", address.getLocationName());
            Address add = toAddress(address);
            map.put("LOCATION_INFO", add.toString());
            return new OrgLocation(map);
        }
        return null;
    }

    /**
     * Takes the zuid from the email's parent and then looks up the user's status. When the status
     * is already known, the three-argument form avoids that lookup.
     */
    public static UserEmail toUserEmail(AccountsProto.Account.User.UserEmail ue) throws IAMException
    {
        return toUserEmail(ue, ue.getParent().getZuid());
    }

    /**
     * Makes one RestProtoUtil.getUserStatus call per email converted.
     */
    public static UserEmail toUserEmail(AccountsProto.Account.User.UserEmail ue, String zuid) throws IAMException
    {
        return toUserEmail(ue, zuid, RestProtoUtil.getUserStatus(zuid));
    }

    /**
     * EMAIL_STATUS comes from ProtoConverterUtil.getEmailStatus, given the verified and primary
     * flags and the user status. The login-name argument is null because a plain email has none.
     */
    public static UserEmail toUserEmail(AccountsProto.Account.User.UserEmail ue, String zuid, int userStatus) throws IAMException
    {
        if (ue != null)
        {
            String emailid = ue.getEmailId();
            Map map = new HashMap(4);
            map.put("EMAIL_ID", emailid);
            map.put("ZUID", zuid);
            map.put("CREATED_TIME", ue.getCreatedTime());

            map.put("EMAIL_STATUS", ProtoConverterUtil.getEmailStatus(null, ue.getIsVerified(), ue.getIsPrimary(), userStatus));

            return new UserEmail(map);
        }
        return null;
    }

    /**
     * Looks up the user status by zuid before converting, one lookup per screen name.
     */
    public static UserEmail toUserEmail(AccountsProto.Account.User.ScreenName sn, String zuid) throws IAMException
    {
        return toUserEmail(sn, zuid, RestProtoUtil.getUserStatus(zuid));
    }

    public static UserEmail toUserEmail(AccountsProto.Account.User.ScreenName sn) throws IAMException
    {
        return toUserEmail(sn, sn.getParent().getZuid());
    }

    /**
     * A screen name is stored as a UserEmail with the screen name in EMAIL_ID. Its status uses
     * only the login-name flag and the user status; verified and primary are passed as null.
     * IS_ZOHO_EMAIL copies the message's own flag.
     */
    public static UserEmail toUserEmail(AccountsProto.Account.User.ScreenName sn, String zuid, int userStatus) throws IAMException
    {
        if (sn != null)
        {
            String screenname = sn.getScreenName();
            Map map = new HashMap(4);
            map.put("EMAIL_ID", screenname);
            map.put("ZUID", zuid);
            map.put("CREATED_TIME", sn.getCreatedTime());

            map.put("EMAIL_STATUS", ProtoConverterUtil.getEmailStatus(sn.getIsLoginName(), null, null, userStatus));
            map.put("IS_ZOHO_EMAIL", sn.getIsZohoEmailId());

            return new UserEmail(map);
        }
        return null;
    }

    /**
     * A mobile screen name becomes a UserEmail with TYPE 6 and EMAIL_STATUS 6. The mobile's own
     * state goes into MOBILE_LOGIN_STATUS.
     */
    public static UserEmail toUserEmail(AccountsProto.Account.User.MobileScreenName msn, String zuid) throws IAMException
    {
        if (msn != null)
        {
            String mobileScreenName = msn.getMobileScreenName();
            Map map = new HashMap(4);
            map.put("EMAIL_ID", mobileScreenName);
            map.put("TYPE", 6);
            map.put("ZUID", zuid);
            map.put("EMAIL_STATUS", 6);
            map.put("MOBILE_LOGIN_STATUS", msn.getUserMobileStatus());
            map.put("CREATED_TIME", msn.getCreatedTime());
            return new UserEmail(map);
        }
        return null;
    }

    /**
     * Fetches the account, and also its SAML auth domain when saml.backword.compatability is true,
     * which is the default. Then converts both. Returns null when the account GET gives null.
     */
    public static Org toOrg(URI accountURI) throws IAMException
    {
        AccountsProto.Account account = (AccountsProto.Account) RestProtoUtil.GET(accountURI);
        if (account == null)
        {
            return null;
        }
        AccountsProto.Account.AuthDomain.Saml saml = "true".equals(AccountsConfiguration.getConfiguration("saml.backword.compatability", "true")) ? Util.ORGAPI.getSaml(account.getZaid(), "saml") : null;

        return toOrg(account, saml);
    }

    /**
     * Returns null for a null account and for one that checkPersonalAccount maps to -1, so such
     * accounts never yield an Org. LAST_MODIFIED_TIME is the newest of the account, its first
     * domain, its first location and the SAML record.
     */
    public static Org toOrg(AccountsProto.Account acc, AccountsProto.Account.AuthDomain.Saml saml)
    {
        if (acc != null && RestProtoUtil.checkPersonalAccount(acc) != -1)
        {
            Map map = new HashMap(14);
            map.put("ZOID", acc.getZaid());
            if (Util.isValid(acc.getParentZaid()))
            {
                map.put("PARENT_ZAID", acc.getParentZaid());
            }
            map.put("ACCOUNT_TYPE", acc.getAccountType());
            map.put("ORG_NAME", acc.getAccountName());
            map.put("ORG_DISPLAY_NAME", acc.getDisplayName());
            Long orgModifiedTime = acc.getModifiedTime();
            if (acc.getDomainCount() > 0)
            {
                // Only the first domain becomes ORG_SCREEN_NAME and counts toward the modified
                // time.
                map.put("ORG_SCREEN_NAME", acc.getDomain(0).getDomain());
                orgModifiedTime = getLastModifiedTime(orgModifiedTime, acc.getDomain(0).getModifiedTime());
            }
            map.put("ORG_STATUS", ProtoConverterUtil.toInt(acc.getIsEnabled()));
            // ORG_CONTACT falls back to Integer -1 when the creator fails IAMUtil.isValid. The key
            // can therefore hold either a String or an Integer.
            map.put("ORG_CONTACT", IAMUtil.isValid(acc.getCreatedBy()) ? acc.getCreatedBy() : Integer.valueOf(-1));
            map.put("ORG_CREATED_TIME", acc.getCreatedTime());
            if (acc.getLocationCount() > 0)
            {
                // MOBILE comes from the first location only and is left out when blank. That
                // location's modified time counts either way.
                String mobile = acc.getLocation(0).getMobile();
                if (Util.isValid(mobile))
                {
                    map.put("MOBILE", mobile);
                }
                orgModifiedTime = getLastModifiedTime(orgModifiedTime, acc.getLocation(0).getModifiedTime());
            }
            if (saml != null)
            {
                // Blank SAML URLs, key and algorithm are stored as explicit nulls, so these keys
                // are present with a null value instead of missing.
                map.put("SAML_LOGIN_URL", Util.isValid(saml.getSamlLoginUrl()) ? saml.getSamlLoginUrl() : null);
                map.put("SAML_LOGOUT_URL", Util.isValid(saml.getSamlLogoutUrl()) ? saml.getSamlLogoutUrl() : null);
                map.put("SAML_PASSWORD_URL", Util.isValid(saml.getSamlPasswordUrl()) ? saml.getSamlPasswordUrl() : null);
                map.put("PUBLIC_KEY", Util.isValid(saml.getPublicKey()) ? saml.getPublicKey() : null);
                map.put("ALGORITHM", Util.isValid(saml.getAlgorithm()) ? saml.getAlgorithm() : null);
                map.put("IS_SAML_LOGOUT_ENABLED", saml.getIsSamlLogoutEnabled());
                // The SP certificate expiry is recorded only when SAML logout is enabled.
                if (saml.getIsSamlLogoutEnabled())
                {
                    map.put("SP_CERTIFICATE_EXPIRY_TIME", saml.getSpCertificateExpiryTime());
                }
                map.put("ISSUER", saml.getIssuer());
                map.put("IS_SAML_ENABLED", saml.getIsSamlEnabled());
                map.put("IS_DOMAINLESS", saml.getIsDomainless());
                map.put("SAML_SERVICE", saml.getSamlService());
                orgModifiedTime = getLastModifiedTime(orgModifiedTime, saml.getModifiedTime());
            }
            map.put("LAST_MODIFIED_TIME", orgModifiedTime);
            return new Org(map);
        }
        return null;
    }

    /**
     * Builds the raw map behind an IAMSecretKey, kept separate so callers can use the map
     * directly. A null message gives null.
     */
    public static Map toIAMSecretKeyMap(AccountsProto.Account.SecretKey sec)
    {
        if (sec != null)
        {
            Map map = new HashMap(7);
            map.put("KEY_LABEL", sec.getKeyLabel());
            map.put("SECRET_KEY", sec.getSecretKey().toByteArray());
            // The previous key is decoded as UTF-8 only to check it with Util.isValid.
            // PREVIOUS_SECRET_KEY is put only when that check passes, and then it holds the raw
            // bytes, not the string.
            String prevSecretKey = sec.getPreviousSecretKey().toStringUtf8();
            if (Util.isValid(prevSecretKey))
            {
                map.put("PREVIOUS_SECRET_KEY", sec.getPreviousSecretKey().toByteArray());
            }
            map.put("VALIDITY_PERIOD", sec.getValidityPeriod());
            map.put("KEY_ALGORITHM", sec.getKeyAlgorithm());
            map.put("KEY_LENGTH", sec.getKeyLength());
            // CREATED_TIME reports the modified time whenever one is set, so a changed key shows
            // when it was changed instead of when it was first created.
            map.put("CREATED_TIME", sec.hasModifiedTime() ? sec.getModifiedTime() : sec.getCreatedTime());
            return map;
        }
        return null;
    }

    /**
     * Gives null exactly when toIAMSecretKeyMap does, which is for a null message.
     */
    public static IAMSecretKey toIAMSecretKey(AccountsProto.Account.SecretKey sec)
    {
        Map map = toIAMSecretKeyMap(sec);
        return map != null ? new IAMSecretKey(map) : null;
    }

    /**
     * Attaches the member sub-resources before the GET, so toGroup finds the members and
     * invitations it converts.
     */
    public static Group toGroup(Accounts.GroupURI groupURI) throws IAMException
    {
        return toGroup((AccountsProto.Account.Group) RestProtoUtil.GET(toGroupURIWithSubResources(groupURI)));
    }

    public static Accounts.GroupURI toGroupURIWithSubResources(Accounts.GroupURI groupURI) throws IAMException
    {
        // With lazy group loading on, the URI is returned untouched, and toGroup then skips
        // members too. Otherwise members are attached along with only the invitations whose
        // INVITE_STATUS is 0.
        if (!Util.isEnabledLazyGroupLoading())
        {
            groupURI.addSubResource(Accounts.RESOURCE.GROUPMEMBER.table())
                    .addSubResource(Accounts.RESOURCE.GROUPINVITATION.table(), new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS, Integer.valueOf(0)));
        }
        return groupURI;
    }

    /**
     * Org variant: attaches invitations of every status. toGroupMembers still keeps only status 0
     * when it converts them.
     */
    public static Accounts.GroupURI toOrgGroupURIWithSubResources(Accounts.GroupURI groupURI) throws IAMException
    {
        if (!Util.isEnabledLazyGroupLoading())
        {
            groupURI.addSubResource(Accounts.RESOURCE.GROUPMEMBER.table())
                    .addSubResource(Accounts.RESOURCE.GROUPINVITATION.table());
        }
        return groupURI;
    }

    /**
     * Converts in array order. Returns null for a null array and an empty list for an empty one.
     */
    public static List<Group> toGroups(AccountsProto.Account.Group[] groups) throws ResourceException, IAMException
    {
        if (groups != null)
        {
            List<Group> groupsList = new ArrayList<Group>(groups.length);
            for (AccountsProto.Account.Group grp : groups)
            {
                groupsList.add(toGroup(grp));
            }
            return groupsList;
        }
        return null;
    }

    /**
     * Builds a Group from a group message. The owner, the member list and the last-modified time
     * depend on the parent zaid and on the lazy-loading setting.
     */
    public static Group toGroup(AccountsProto.Account.Group grp) throws IAMException
    {
        if (grp != null)
        {
            String zaid = grp.getParent().getZaid();
            Map map = new HashMap(12);
            map.put("DISPLAY_NAME", grp.getGroupName());
            map.put("ZGID", grp.getZgid());

            // GROUPOWNER stays -1 unless the parent zaid converts to -1. In that case the creator
            // id is parsed as the owner, or stays -1 when the creator is empty. A non-numeric
            // creator id throws NumberFormatException.
            long groupOwner = -1;
            long mapZaid = IAMUtil.getLong(zaid);
            String createdBy = grp.getCreatedBy();
            Long grpModifiedTime = grp.getModifiedTime();
            if (mapZaid == -1)
            {
                groupOwner = (createdBy != null && !createdBy.isEmpty()) ? Long.parseLong(createdBy) : -1;
            }

            map.put("ZOID", mapZaid);
            map.put("ZAID", grp.getParent().getZaid());
            map.put("GROUP_NAME", grp.getGroupName());
            map.put("GROUP_DESCRIPTION", grp.getGroupDescription());
            map.put("IS_ACTIVE", grp.getIsActive());
            map.put("CREATED_TIME", grp.getCreatedTime());
            map.put("CREATED_BY", createdBy);
            map.put("GROUPOWNER", groupOwner);
            map.put("GROUP_TYPE", grp.getGroupType());
            // DEPARTMENT_HEAD is set only for department groups.
            if (grp.getGroupType() == AccountsConstants.GroupType.DEPARTMENT.getType())
            {
                map.put("DEPARTMENT_HEAD", grp.getDepartmentHead());
            }

            // With lazy loading on, GROUPMEMBERS is left out and LAST_MODIFIED_TIME is just the
            // group's own time.
            if (!Util.isEnabledLazyGroupLoading())
            {
                List<GroupMember> l = new ArrayList<GroupMember>(0);
                if (grp.getGroupMemberCount() > 0)
                    for (AccountsProto.Account.Group.GroupMember gm : grp.getGroupMemberList())
                    {
                        // Only members of type 1 are listed. Members of other types neither appear
                        // nor count toward the modified time.
                        if (gm.getType() == 1)
                        {
                            l.add(toGroupMember(createdBy, gm));
                            grpModifiedTime = getLastModifiedTime(grpModifiedTime, gm.getModifiedTime());
                        }
                    }
                // Pending invitations are appended after the members. The modified-time loop walks
                // every invitation in the list, including ones toGroupMembers drops for a non-zero
                // status.
                if (grp.getGroupInvitationCount() > 0)
                {
                    l.addAll(toGroupMembers(zaid, grp.getZgid(), grp.getGroupInvitationList()));
                    for (AccountsProto.Account.Group.GroupInvitation gi : grp.getGroupInvitationList())
                    {
                        grpModifiedTime = getLastModifiedTime(grpModifiedTime, gi.getModifiedTime());
                    }
                }
                map.put("GROUPMEMBERS", l);
            }
            map.put("LAST_MODIFIED_TIME", grpModifiedTime);
            return new Group(map);
        }
        return null;
    }

    /**
     * Picks the name shown as the login name. Order of choice: the screen name flagged as login
     * name, else the last screen name, else the primary email, else the last email, else an empty
     * string. Example: screen names a then b with neither flagged give b; if a is flagged, the
     * result is a.
     */
    public static String getLoginName(AccountsProto.Account.User user)
    {
        String loginName = "";
        if (user.getScreenNameCount() > 0)
        {
            for (AccountsProto.Account.User.ScreenName screenName : user.getScreenNameList())
            {
                if (screenName.getIsLoginName())
                {
                    loginName = screenName.getScreenName();
                    break;
                }
                else
                {
                    loginName = screenName.getScreenName();
                }
            }
        }
        // Emails are consulted only when the screen names produced nothing.
        if (loginName.isEmpty() && user.getUserEmailCount() > 0)
        {
            for (AccountsProto.Account.User.UserEmail userEmail : user.getUserEmailList())
            {
                if (userEmail.getIsPrimary())
                {
                    loginName = userEmail.getEmailId();
                    break;
                }
                else
                {
                    loginName = userEmail.getEmailId();
                }
            }
        }
        return loginName;
    }

    /**
     * Converts one group member. createdBy is used only to set IS_OWNER: 1 for the creator and 0
     * for everyone else. IS_CONFIRMED is fixed at 1.
     */
    public static GroupMember toGroupMember(String createdBy, AccountsProto.Account.Group.GroupMember gm) throws IAMException
    {
        if (gm != null)
        {
            String zaid = gm.getParent().getZaid();
            Map map = new HashMap(12);
            map.put("ZGID", gm.getParent().getZgid());
            map.put("ZUID", gm.getZuid());
            // Members of the personal group space get ZOID Integer -1; others keep the zaid
            // string.
            map.put("ZOID", AccountsConstants.PERSONAL_GROUP_SPACE.equals(zaid) ? Integer.valueOf(-1) : zaid);
            map.put("CREATED_TIME", gm.getCreatedTime());
            map.put("IS_MODERATOR", gm.getIsModerator());
            map.put("IS_ACTIVE", gm.getIsActive());
            map.put("IS_CONFIRMED", 1);
            map.put("EMAIL_ID", gm.getLoginName());
            map.put("DISPLAY_NAME", gm.getDisplayName());
            map.put("FULL_NAME", gm.getFullName());
            map.put("TYPE", gm.getType());
            if (gm.getZuid().equals(createdBy))
            {
                map.put("IS_OWNER", 1);
            }
            else
            {
                map.put("IS_OWNER", 0);
            }
            return new GroupMember(map);
        }
        return null;
    }

    /**
     * Turns pending group invitations into GroupMember entries, keeping only those with
     * INVITE_STATUS 0. Returns null for a null list.
     */
    public static List<GroupMember> toGroupMembers(String zaid, String zgid, List<AccountsProto.Account.Group.GroupInvitation> grpInvsList) throws IAMException
    {
        List<GroupMember> invitations = null;
        if (grpInvsList != null)
        {
            long zoid = IAMUtil.getLong(zaid);
            invitations = new ArrayList<GroupMember>(grpInvsList.size());
            for (AccountsProto.Account.Group.GroupInvitation gi : grpInvsList)
            {
                if (gi.getInviteStatus() != 0)
                {
                    continue;
                }
                String zuid;
                // An invitation carrying a real zuid, one that is valid and not -1, becomes a full
                // member map. Otherwise the email-only GroupMember constructor is used.
                if (Util.isValid(gi.getInviteZuid()) && !"-1".equals(gi.getInviteZuid()))
                {
                    zuid = gi.getInviteZuid();

                    if (zuid == null || "-1".equals(zuid))
                    {
                        invitations.add(new GroupMember(Long.parseLong(zgid), gi.getInviteEmailId(), gi.getCreatedTime()));
                    }
                    else
                    {
                        Map map = new HashMap(7);
                        map.put("ZGID", zgid);
                        map.put("ZUID", gi.getInviteZuid());
                        map.put("CREATED_TIME", gi.getCreatedTime());
                        // EMAIL_ID prefers the invitee's login name and falls back to the invited
                        // email when the login name fails Util.isValid.
                        map.put("EMAIL_ID", Util.isValid(gi.getLoginName()) ? gi.getLoginName() : gi.getInviteEmailId());
                        map.put("ZOID", zoid);
                        map.put("DISPLAY_NAME", gi.getDisplayName());
                        map.put("FULL_NAME", gi.getFullName());
                        invitations.add(new GroupMember(map));
                    }
                }
                else
                {
                    // The zgid string is parsed to a long here, so a non-numeric zgid throws
                    // NumberFormatException.
                    invitations.add(new GroupMember(Long.parseLong(zgid), gi.getInviteEmailId(), gi.getCreatedTime()));
                }
            }
        }
        return invitations;
    }

    /**
     * Returns null only when both the preference and the photo are null. Either one alone fills
     * its own keys.
     */
    public static UserPreference toUserPreference(String zuid, AccountsProto.Account.User.Preference pref, AccountsProto.Account.User.UserPhoto up)
    {
        if (pref != null || up != null)
        {
            Map map = new HashMap(8);
            map.put("ZUID", zuid);
            if (pref != null)
            {
                // THEME and DATE_FORMAT are put only when Util.isValid accepts them. The remaining
                // preference values are copied as they are.
                if (Util.isValid(pref.getTheme()))
                {
                    map.put("THEME", pref.getTheme());
                }
                if (Util.isValid(pref.getDateFormat()))
                {
                    map.put("DATE_FORMAT", pref.getDateFormat());
                }
                map.put("NEWS_LETTER_SUBSCRIPTION", pref.getNewsLetterSubscription());
                map.put("USER_TFA_STATUS", pref.getUserTfaStatus());
                map.put("TFA_PREF_OPTION", pref.getTfaPrefOption());
                map.put("ENABLE_PASSWORD_EXPIRY_NOTIFICATION", pref.getPasswordExpiryNotification());
                map.put("USER_FONTS", pref.getFont());
            }
            if (up != null)
            {
                // The photo view permission is converted through ProtoConverterUtil with false as
                // its second argument.
                map.put("PHOTO_VIEW_PERMISSION", ProtoConverterUtil.convertViewPermission(up.getViewPermission(), false));
                map.put("USER_PHOTO_EXIST", up.getIsPhotoExists());
            }
            return new UserPreference(map);
        }
        return null;
    }

    /**
     * Fetches an auth domain with only its password-policy sub-resource attached. toPasswordPolicy
     * returns null for an auth domain fetched without it.
     */
    public static AccountsProto.Account.AuthDomain toAuthDomain(Accounts.AuthDomainURI aduri) throws IAMException
    {
        List<String> list = new ArrayList<String>(1);
        list.add(Accounts.RESOURCE.PASSWORDPOLICY.table());
        return (AccountsProto.Account.AuthDomain) RestProtoUtil.GET(aduri.setSubResources(list));
    }

    /**
     * Returns null unless the auth domain carries a password policy. The stored limits are the
     * org's own settings bounded by system values from Util and configuration.
     */
    public static PasswordPolicy toPasswordPolicy(String zaid, AccountsProto.Account.AuthDomain ad)
    {
        if (ad != null && ad.hasPasswordPolicy())
        {
            Map map = new HashMap(10);
            map.put("ZID", IAMUtil.getLong(zaid));
            map.put("MAX_INVALID_LOGINATTEMPT", ad.getAllowedFailedLoginAttempts());
            map.put("ACCOUNT_LOCK_PERIOD", ad.getLockPeriod());

            //Set min and max values
            AccountsProto.Account.AuthDomain.PasswordPolicy pp = ad.getPasswordPolicy();
            // MIN_LEN is the larger of the policy value and the default minimum, and MAX_LEN the
            // smaller of the policy value and the default maximum. Example: a policy of 6 to 100
            // with defaults 8 and 64 gives 8 and 64.
            map.put("MIN_LEN", Math.max(pp.getMinLen(), Util.getUserPasswordDefaultMinLength()));
            map.put("MAX_LEN", Math.min(pp.getMaxLen(), Util.getUserPasswordDefaultMaxLength()));
            // The special-character, numeric and history counts are raised to configured floors,
            // each defaulting to 1. Under the defaults, a policy value of 0 becomes 1.
            map.put("MIN_SPECIAL_CHARS", Math.max(pp.getMinSpecialChars(), IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.special.character", "1"))));
            map.put("MIN_NUMERIC_CHARS", Math.max(pp.getMinNumericChars(), IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.numeric.character", "1"))));
            // Mixed case is required when the policy sets it to 1 or when
            // enable.password.mixedcase.check is true, which is the default. So a policy value of
            // 0 only takes effect when that setting is not true.
            map.put("MIXED_CASE", (pp.getMixedCase() == 1) || "true".equals(AccountsConfiguration.getConfiguration("enable.password.mixedcase.check", "true")));
            map.put("PASS_EXPIRY", pp.getPassExpiry());
            map.put("PASSWORD_HISTORY", Math.max(pp.getPasswordHistory(), IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.history", "1"))));

            //Others
            map.put("DICTIONARY_WORD_LENGTH", IAMUtil.getInt(AccountsConfiguration.getConfiguration("dictionary.word.check.length", "4")));
            // These checks come only from configuration, with the defaults shown, not from the
            // org's policy. PASSWORD_MIN_AGE is the one policy value copied without a bound.
            map.put("MIN_LENGTH_TO_IGNORE_DICT", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.dictionary.check", "12")));
            map.put("MIN_SEQUENCE_LENGTH", IAMUtil.getInt(AccountsConfiguration.getConfiguration("password.sequence.length", "2")));
            map.put("MIN_CONTINUOUS_CHARS", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.continous.character", "3")));
            map.put("PASSWORD_MIN_AGE", pp.getPasswordMinimumAge());

            return new PasswordPolicy(map);
        }
        return null;
    }

    /**
     * Copies a domain record. ZOID is the parent zaid string, and IS_VERIFIED is turned into an
     * int by ProtoConverterUtil.
     */
    public static OrgDomain toOrgDomain(AccountsProto.Account.Domain domain)
    {
        if (domain != null)
        {
            Map map = new HashMap(10);
            map.put("ORG_DOMAIN", domain.getDomain());
            map.put("ZOID", domain.getParent().getZaid());
            map.put("IS_PRIMARY", domain.getIsPrimary());
            map.put("IS_REGISTERED_BY_ZOHO", domain.getIsRegisteredByZoho());
            map.put("DOMAIN_CREATED_TIME", domain.getCreatedTime());
            map.put("VERIFICATION_CODE", domain.getVerificationCode());
            map.put("VERIFICATION_MODE", domain.getVerificationMode());
            map.put("IS_VERIFIED", ProtoConverterUtil.booleanToInt(domain.getIsVerified()));
            map.put("VERIFICATION_DATE", domain.getVerificationDate());
            // VERIFIED_BY is parsed to a long when non-empty and is -1 otherwise. A non-numeric
            // value throws NumberFormatException.
            map.put("VERIFIED_BY", (domain.getVerifiedBy() != null ? !domain.getVerifiedBy().isEmpty() : false) ? Long.parseLong(domain.getVerifiedBy()) : -1L);
            map.put("PARENT_DOMAIN", domain.getParentDomain());
            return new OrgDomain(map);
        }
        return null;
    }

    /**
     * Builds login-history records for one month from sign-in audit rows, working out each
     * session's length from later audit entries. For each row it looks for a sign-out entry. If
     * there is none and the month is the current one, it looks for a validate entry instead. Rows
     * that get a record are removed from the caller's rows list, and the rest are retried month by
     * month up to the current month.
     */
    public static List<LoginRecord> toLoginRecords(int month, int year, ResultTableHandler queryResult, List<Object[]> rows) throws IAMException
    {
        if (rows != null)
        {
            // limit is the row count on entry. The loop at the end keeps moving forward a month
            // until that many records exist or the current month has been handled.
            int limit = rows.size();
            Calendar calendar = Calendar.getInstance();
            List<LoginRecord> loginRecords = new ArrayList<LoginRecord>(limit);

            // Read once and used for every row, including in the recursive calls, which read it
            // again.
            Boolean excludePrivateIP = (Boolean) AccountsConfiguration.LOGINRECORDS_EXCLUDE_PRIVATEIPS.getValue();
            for (int i = 0; i < rows.size(); i++)
            {
                Object[] row = rows.get(i);
                Map<String, Object> map = queryResult.convertToMap(row);
                String zuid = (String) map.get("ZUID");
                String tokenDigest = (String) map.get("TOKEN_DIGEST");
                // Sign-out operation ids are copied into an int array for the IN criterion.
                List<Integer> operationList = AccountsConstants.AuditOperationConstants.getAuditOperationIDs(AccountsConstants.AuditOperationConstants.AUDIT_SIGN_OUT);
                int[] operationArray = new int[operationList.size()];
                for (int j = 0; j < operationArray.length; j++)
                {
                    operationArray[j] = operationList.get(j);
                }
                SelectQuery selectquery = new SelectQueryImpl(Table.getTable(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname()));
                // Matches audit entries with the same user and session token, a sign-out
                // operation, and a creation time after the login row.
                com.adventnet.ds.query.Criteria c = new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.ZUID.column()), zuid, Criteria.Comparator.EQUALS.getOperatorType()).and(new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.TOKEN_DIGEST.column()), tokenDigest, Criteria.Comparator.EQUALS.getOperatorType())).and(new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.OPERATION_ID.column()), operationArray, Criteria.Comparator.IN.getOperatorType())).and(new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.CREATED_TIME.column()), map.get("CREATED_TIME"), Criteria.Comparator.GREATER_THAN.getOperatorType()));
                selectquery.setCriteria(c);
                // At most two rows are fetched, and only the first row returned is used.
                selectquery.setRange(new Range(0, 2));
                selectquery.addSelectColumn(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), "*"));

                AccountsSetup.getInstance().setindexHint(selectquery);

                String sql = "";
                ResultTableHandler signOutQueryResult = null;
                try
                {
                    // The SQL is generated for the template table name, then rewritten as text to
                    // point at this month's table and its zuid index.
                    sql = RelationalAPI.getInstance().getSelectSQL(selectquery);
                    String suffix = "";
                    // For the current month, the suffix is the live template table's instance id.
                    // For other months it is the two-digit month, an underscore and the year. For
                    // example, month 3 gives 03_ followed by the year, and month 11 gives 11_
                    // followed by the year.
                    if (month == calendar.get(Calendar.MONTH) + 1 && year == calendar.get(Calendar.YEAR))
                    {
                        AccountsSetup.getInstance().auditTemplateTableInstanceID();
                        TemplateTableInterface tti = (TemplateTableInterface) RESTProperties.getInstance("accounts").getTemplateTableClassMap().get(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.table());
                        suffix = tti.getInstanceID();
                    }
                    else
                    {
                        suffix = (month < 10 ? "0" + month : month) + "_" + year;
                    }

                    String newAuditTableName = AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname() + "_" + suffix;
                    // Both rewrites use String.replace on the whole SQL text. The first turns
                    // every occurrence of the template name into the monthly name, which also
                    // turns the index hint into newAuditTableName_ZUIDndx. The second renames that
                    // hint to the template name plus _ZUIDndx_ and the suffix.
                    sql = sql.replace(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), newAuditTableName);
                    sql = sql.replace(newAuditTableName + "_ZUIDndx", AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname() + "_ZUIDndx_" + suffix);

                    // The query runs on the audit data source, not on the one that produced the
                    // login rows.
                    DataSourceBean dsb = DBUtil.getDataSourceBean(AccountsService.Space.AUDIT.getValue());
                    signOutQueryResult = (ResultTableHandler) dsb.executeQuery(ResultTableHandler.class, sql, new Object[0]);
                }
                catch (Exception e)
                {
                    // A failure building or running the query is logged and then handled like a
                    // missing sign-out.
                    LOGGER.log(Level.WARNING, "Exception while fetching signout info for login history", e);
                }
                LoginRecord lRecord = null;
                if (signOutQueryResult != null && signOutQueryResult.rows.size() > 0)
                {
                    Map<String, Object> signOutMap = signOutQueryResult.convertToMap(signOutQueryResult.rows.get(0));
                    String ipAddress = (String) map.get("IP_ADDRESS");
                    // When private-IP exclusion is on, a private login address is masked as ****
                    // instead of being dropped.
                    if (Util.isValid(ipAddress)
                            && excludePrivateIP
                            && IAMUtil.isPrivateIP(ipAddress))
                    {
                        map.put("IP_ADDRESS", "****");
                    }
                    map.put("START_TIME", map.get("CREATED_TIME"));
                    // APP_ID must hold an Integer; it is looked up to get the service name.
                    Service service = Util.SERVICEAPI.getService(((Integer) map.get("APP_ID")).intValue());
                    map.put("SERVICE_NAME", service.getServiceName());
                    // DURATION is sign-out time minus login time. For example, a login at 1,000
                    // and a sign-out at 61,000 give 60,000, in the same unit as CREATED_TIME.
                    long newDuration = (Long) signOutMap.get("CREATED_TIME") - (Long) map.get("CREATED_TIME");
                    map.put("DURATION", newDuration);
                    lRecord = new LoginRecord(map);
                    loginRecords.add(lRecord);
                    // Removing the row and stepping i back keeps the loop on the element that slid
                    // into this index. Removed rows are not retried in later months.
                    rows.remove(i);
                    i--;
                }
                else if (month == calendar.get(Calendar.MONTH) + 1 && year == calendar.get(Calendar.YEAR))
                {
                    int m = month;
                    int y = year;
                    ResultTableHandler validateQueryResult = null;
                    // Each pass puts a calendar on the 10th of month m in year y and measures how
                    // far it is from the current month, wrapped into 0 to 11. A distance of 2 or
                    // more ends the search. Trace with the current month 5: the first pass has m 5
                    // and diff 0, so the query runs. On a miss, m steps back to 4, diff -1 becomes
                    // 11, and the loop ends.
                    do
                    {
                        Calendar secondCalendar = Calendar.getInstance();
                        secondCalendar.set(Calendar.DAY_OF_MONTH, 10);
                        secondCalendar.set(Calendar.MONTH, m - 1);
                        secondCalendar.set(Calendar.YEAR, y);
                        int diff = secondCalendar.get(Calendar.MONTH) - calendar.get(Calendar.MONTH);

                        if (diff < 0)
                        {
                            diff = 12 + diff;
                        }

                        if (diff >= 2)
                        {
                            break;
                        }
                        selectquery = new SelectQueryImpl(Table.getTable(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname()));
                        c = new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.ZUID.column()), zuid, Criteria.Comparator.EQUALS.getOperatorType()).and(new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.TOKEN_DIGEST.column()), tokenDigest, Criteria.Comparator.EQUALS.getOperatorType())).and(new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.OPERATION_ID.column()), Integer.valueOf(AccountsConstants.AuditOperation.VALIDATE.operationId()), Criteria.Comparator.EQUALS.getOperatorType())).and(new com.adventnet.ds.query.Criteria(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.CREATED_TIME.column()), map.get("CREATED_TIME"), Criteria.Comparator.GREATER_THAN.getOperatorType()));
                        selectquery.setCriteria(c);
                        selectquery.setRange(new Range(0, 2));
                        selectquery.addSelectColumn(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), "*"));
                        // Sorted newest first, so the first row is the latest validate entry after
                        // the login.
                        selectquery.addSortColumn(new SortColumn(Column.getColumn(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.CREATED_TIME.column()), false));

                        AccountsSetup.getInstance().setindexHint(selectquery);

                        sql = "";

                        try
                        {
                            sql = RelationalAPI.getInstance().getSelectSQL(selectquery);
                            String suffix = "";
                            if (month == calendar.get(Calendar.MONTH) + 1 && year == calendar.get(Calendar.YEAR))
                            {
                                AccountsSetup.getInstance().auditTemplateTableInstanceID();
                                TemplateTableInterface tti = (TemplateTableInterface) RESTProperties.getInstance("accounts").getTemplateTableClassMap().get(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.table());
                                suffix = tti.getInstanceID();
                            }
                            else
                            {
                                suffix = (month < 10 ? "0" + month : month) + "_" + year;
                            }

                            String newAuditTableName = AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname() + "_" + suffix;
                            sql = sql.replace(AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname(), newAuditTableName);
                            sql = sql.replace(newAuditTableName + "_ZUIDndx", AuditResource.RESOURCE.ACCOUNTAUDITTEMPLATE.sqlname() + "_ZUIDndx_" + suffix);

                            DataSourceBean dsb = DBUtil.getDataSourceBean(AccountsService.Space.AUDIT.getValue());
                            validateQueryResult = (ResultTableHandler) dsb.executeQuery(ResultTableHandler.class, sql, new Object[0]);
                        }
                        catch (Exception e)
                        {
                            LOGGER.log(Level.WARNING, "Exception while fetching validate info for login history", e);
                        }
                        // A hit ends the search. With no hit, the calendar steps back one month
                        // for the next pass.
                        if (validateQueryResult != null && validateQueryResult.rows.size() > 0)
                        {
                            break;
                        }
                        secondCalendar.add(Calendar.MONTH, -1);
                        m = secondCalendar.get(Calendar.MONTH) + 1;
                        y = secondCalendar.get(Calendar.YEAR);
                    }
                    while (true);
                    // When no validate entry is found, DURATION is left unset on the record.
                    if (validateQueryResult != null && validateQueryResult.rows.size() > 0)
                    {
                        Map<String, Object> validateMap = validateQueryResult.convertToMap(validateQueryResult.rows.get(0));
                        long newDuration = (Long) validateMap.get("CREATED_TIME") - (Long) map.get("CREATED_TIME");
                        map.put("DURATION", newDuration);
                    }

                    String ipAddress = (String) map.get("IP_ADDRESS");
                    if (Util.isValid(ipAddress)
                            && excludePrivateIP
                            && IAMUtil.isPrivateIP(ipAddress))
                    {
                        map.put("IP_ADDRESS", "****");
                    }

                    map.put("START_TIME", map.get("CREATED_TIME"));
                    Service service = Util.SERVICEAPI.getService(((Integer) map.get("APP_ID")).intValue());
                    map.put("SERVICE_NAME", service.getServiceName());
                    lRecord = new LoginRecord(map);
                    loginRecords.add(lRecord);
                    rows.remove(i);
                    i--;

                }
            }
            // Leftover rows are retried against the following months. Each check puts a calendar
            // on the 10th of the month just handled and stops once that date is not before now, so
            // the recursion never goes past the current month. Example: rows from month 3 while
            // now is in month 5 are retried in month 4, then in month 5, where every remaining row
            // gets a record.
            while (loginRecords.size() < limit)
            {
                Calendar secondCalendar = Calendar.getInstance();
                secondCalendar.set(Calendar.DAY_OF_MONTH, 10);
                secondCalendar.set(Calendar.MONTH, month - 1);
                secondCalendar.set(Calendar.YEAR, year);
                if (calendar.compareTo(secondCalendar) <= 0)
                {
                    break;
                }
                secondCalendar.add(Calendar.MONTH, 1);
                month = secondCalendar.get(Calendar.MONTH) + 1;
                year = secondCalendar.get(Calendar.YEAR);
                // month and year are advanced in place. The same rows list is passed down, already
                // stripped of the rows that got records here.
                List<LoginRecord> additionalList = toLoginRecords(month, year, queryResult, rows);
                if (additionalList != null)
                {
                    loginRecords.addAll(additionalList);
                }
            }
            return loginRecords;
        }
        return null;
    }

    /**
     * Builds login records from audit entries grouped by session token. The first entry for a
     * token supplies service, address, agent and referrer, and later entries widen the session
     * span. Entries without a valid token are skipped. Returns null for a null list or when no
     * record was started; otherwise records come out with the newest start first.
     */
    public static List<LoginRecord> toLoginRecords(List<Map<String, Object>> aas)
    {
        if (aas != null)
        {
            Map<String, Map> recordMap = new HashMap<String, Map>(aas.size());
            for (Map<String, Object> aa : aas)
            {
                String tokenDigest = (String) aa.get("TOKEN_DIGEST");

                if (Util.isValid(tokenDigest))
                {
                    // CREATED_TIME is read through String.valueOf, so any value whose text parses
                    // as a long is accepted.
                    long createdTime = Long.parseLong(String.valueOf(aa.get("CREATED_TIME")));

                    if (recordMap.containsKey(tokenDigest))
                    {
                        Map map = recordMap.get(tokenDigest);
                        if (map.containsKey("START_TIME"))
                        {
                            long fromTime = (Long) map.get("START_TIME");
                            long toTime = createdTime;
                            // Orders the stored start and this entry's time so the span is never
                            // negative. START_TIME moves to the earlier of the two, and DURATION
                            // is only replaced by a larger span. Example: entries at 500 then 200
                            // give start 200 and duration 300; a further entry at 900 gives
                            // duration 700.
                            if (fromTime > toTime)
                            {
                                toTime = fromTime;
                                fromTime = createdTime;
                            }
                            long duration = toTime - fromTime;
                            if (!(map.containsKey("DURATION")) || (map.containsKey("DURATION") && duration > (Long) map.get("DURATION")))
                            {
                                map.put("DURATION", duration);
                            }
                            map.put("START_TIME", fromTime);
                        }
                    }
                    else
                    {
                        // The APP_ID text is checked with Util.isValid, but the raw value is then
                        // cast to Integer for the service lookup.
                        String appID = String.valueOf(aa.get("APP_ID"));
                        if (Util.isValid(appID))
                        {
                            Map map = new HashMap(5);
                            Service service = Util.SERVICEAPI.getService(((Integer) aa.get("APP_ID")).intValue());
                            map.put("SERVICE_NAME", service.getServiceName());
                            map.put("IP_ADDRESS", aa.get("IP_ADDRESS"));
                            map.put("USER_AGENT", aa.get("USER_AGENT"));
                            map.put("REFERRER", aa.get("REFERRER"));
                            map.put("START_TIME", createdTime);
                            recordMap.put(tokenDigest, map);
                        }
                    }
                }
            }
            if (recordMap.size() > 0)
            {
                // Start times are sorted in descending order and each record is looked up by its
                // time, which gives the newest-first order.
                Map<Long, LoginRecord> lrMap = new HashMap<Long, LoginRecord>(recordMap.size());
                List<Long> timeSort = new ArrayList<Long>(recordMap.size());
                Iterator<Map.Entry<String, Map>> iterator = recordMap.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry<String, Map> next = iterator.next();
                    LoginRecord lr = new LoginRecord(next.getValue());
                    timeSort.add(lr.getStartTime());
                    lrMap.put(lr.getStartTime(), lr);
                }
                Collections.sort(timeSort, Collections.reverseOrder());

                List<LoginRecord> loginRecords = new ArrayList<LoginRecord>(recordMap.size());
                for (Long time : timeSort)
                {
                    loginRecords.add(lrMap.get(time));
                }
                return loginRecords;
            }
        }
        return null;
    }

    /**
     * ROLE_ID is derived from the role name by ProtoConverterUtil. The IP ranges are stored under
     * the key com.adventnet.iam.IPRange only when there is at least one. An OrgIPRange is returned
     * even for a null or empty list.
     */
    public static OrgIPRange toOrgIPRange(String zaid, String roleName, List<AccountsProto.Account.AuthDomain.AuthorizedIp> aips)
    {
        Map map = new HashMap(3);
        map.put("ZOID", zaid);
        map.put("ROLE_ID", ProtoConverterUtil.getUserRole(roleName));
        if (aips != null && aips.size() > 0)
        {
            ArrayList<IPRange> list = new ArrayList<IPRange>(aips.size());
            for (AccountsProto.Account.AuthDomain.AuthorizedIp aip : aips)
            {
                // Org-level ranges use the modified time as their creation time and carry no user
                // agent.
                list.add(toIPRange(aip.getIpid(), aip.getFromIp(), aip.getToIp(), aip.getModifiedTime(), aip.getName(), null));
            }
            map.put("com.adventnet.iam.IPRange", list);
        }
        return new OrgIPRange(map);
    }

    /**
     * User-level ranges keep their own creation time and user agent. A null message gives null.
     */
    public static IPRange toIPRange(AccountsProto.Account.User.UserAuthorizedIp uaip)
    {
        if (uaip != null)
        {
            return toIPRange(uaip.getIpid(), uaip.getFromIp(), uaip.getToIp(), uaip.getCreatedTime(), uaip.getIpName(), uaip.getUserAgent());
        }
        return null;
    }

    /**
     * Addresses are stored as longs from IPUtil.IP_LONG; a blank address becomes -1.
     */
    public static IPRange toIPRange(long ipid, String fromIp, String toIp, long createdTime, String name, String userAgent)
    {
        Map map = new HashMap(3);
        map.put("IPID", ipid);
        map.put("FROM_IP", Util.isValid(fromIp) ? IPUtil.IP_LONG(fromIp) : -1L);
        map.put("TO_IP", Util.isValid(toIp) ? IPUtil.IP_LONG(toIp) : -1L);
        map.put("CREATED_TIME", createdTime);
        map.put("NAME", name);
        map.put("USER_AGENT", userAgent);
        return new IPRange(map);
    }

    /**
     * Builds an Invitation from four fields. _toOrgInvitation below maps the same fields into an
     * OrgInvitation instead.
     */
    public static Invitation toOrgInvitation(String zaid, AccountsProto.Account.Invitation inv)
    {
        if (inv != null)
        {
            Map map = new HashMap(4);
            map.put("EMAIL_ID", inv.getEmailId());
            map.put("ZOID", zaid);
            map.put("CREATED_TIME", inv.getCreatedTime());
            map.put("INVITE_STATUS", inv.getInviteStatus());
            return new Invitation(map);
        }
        return null;
    }

    public static OrgInvitation _toOrgInvitation(String zaid, AccountsProto.Account.Invitation inv)
    {
        if (inv != null)
        {
            Map map = new HashMap(4);
            map.put("EMAIL_ID", inv.getEmailId());
            map.put("ZOID", zaid);
            map.put("CREATED_TIME", inv.getCreatedTime());
            map.put("INVITE_STATUS", inv.getInviteStatus());
            return new OrgInvitation(map);
        }
        return null;
    }

    /**
     * Adds IDP to the basic invitation keys and, when details are given, the app-account
     * invitation fields. INVITATION_STATUS comes from the details, separate from INVITE_STATUS.
     */
    public static Invitation toInvitation(String zaid, AccountsProto.Account.Invitation inv, AccountsProto.Account.Invitation.InvitationDetails invDet)
    {
        if (inv != null)
        {
            Map map = new HashMap(4);
            map.put("EMAIL_ID", inv.getEmailId());
            map.put("ZOID", zaid);
            map.put("CREATED_TIME", inv.getCreatedTime());
            map.put("INVITE_STATUS", inv.getInviteStatus());
            map.put("IDP", inv.getIdp());
            if (invDet != null)
            {
                map.put("ZAAID", invDet.getZaaid());
                map.put("ACCEPT_URL", invDet.getAcceptUrl());
                map.put("REJECT_URL", invDet.getRejectUrl());
                map.put("INVITED_BY", invDet.getInvitedBy());
                map.put("ROLE_NAME", invDet.getRoleName());
                map.put("INVITATION_STATUS", invDet.getStatus());
                map.put("ARGS_DATA", invDet.getArgsData());
                map.put("ORG_ROLE", invDet.getOrgRole());
                map.put("INVITATION_ID", invDet.getAppaccountInvitationId());
            }
            return new Invitation(map);
        }
        return null;
    }

    /**
     * ZOID is the parent zaid. The token's creation, modification and validity times become
     * REGISTERED_TIME, LAST_UPDATED_TIME and VALID_UPTO.
     */
    public static OrgUPAuthToken toOrgUPAuthToken(AgentResourceProto.ZAID.ZUID.OrgUPAuthToken orgUpAuthToken)
    {
        if (orgUpAuthToken != null)
        {
            Map map = new HashMap(6);
            map.put("ZUID", orgUpAuthToken.getZuid());
            map.put("ZOID", orgUpAuthToken.getParent().getZaid());
            map.put("AUTH_TOKEN", orgUpAuthToken.getAuthToken());
            map.put("REGISTERED_TIME", orgUpAuthToken.getCreatedTime());
            map.put("LAST_UPDATED_TIME", orgUpAuthToken.getModifiedTime());
            map.put("VALID_UPTO", orgUpAuthToken.getValidityUpto());
            return new OrgUPAuthToken(map);
        }
        return null;
    }

    /**
     * IS_DEFAULT is fixed at 0 for system roles, and the service id is resolved from the service
     * name.
     */
    public static Role toRole(String serviceName, AppResourceProto.App.AppSystemRole ar)
    {
        if (ar != null)
        {
            Map map = new HashMap(5);
            map.put("ROLE_ID", ar.getRoleId());
            map.put("ROLE_NAME", ar.getSystemRoleName());
            map.put("SERVICE_ID", ProtoUtil.getServiceId(serviceName));
            map.put("ROLE_DESCRIPTION", ar.getDescription());
            map.put("CREATED_TIME", ar.getCreatedTime());
            map.put("IS_DEFAULT", 0);
            return new Role(map);
        }
        return null;
    }

    /**
     * Hands the all-domains token's fields to the private builder, which encrypts the token before
     * storing it. A null token gives null.
     */
    public static UserSession toUserSession(AccountsProto.Account.User.UserAllDomainsToken uADT, String apiToken)
    {
        if (uADT != null)
        {
            return toUserSession(uADT.getParent().getZuid(), uADT.getToken(), uADT.getIpAddress(), uADT.getCreatedTime(), uADT.getUserAgent(), apiToken);
        }
        return null;
    }

    private static UserSession toUserSession(String zuid, String ticket, String ipAddress, long createdTime, String userAgent, String apiToken)
    {
        Map map = new HashMap(4);
        map.put("ZUID", zuid);
        try
        {
            // The ticket is encrypted under the iamsecret key label before it goes into TICKET. If
            // encryption throws, a warning is logged and the ticket is stored as it was passed in.
            ticket = CryptoUtil.encrypt("iamsecret", ticket);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Exception while encrypting session ticket", e);
        }
        map.put("TICKET", ticket);
        map.put("IP_ADDRESS", ipAddress);
        map.put("GENERATED_TIME", createdTime);
        // USER_AGENT and API_TOKEN are put only when Util.isValid accepts them.
        if (Util.isValid(userAgent))
        {
            map.put("USER_AGENT", userAgent);
        }
        if (Util.isValid(apiToken))
        {
            map.put("API_TOKEN", apiToken);
        }
        return new UserSession(map);
    }

    /**
     * One session per auth token, in array order. The token text is stored under TICKET as it
     * comes. Returns null for a null array and an empty list for an empty one.
     */
    public static List<UserSession> toUserSessions(AccountsProto.Account.User.AuthToken[] ats)
    {
        if (ats != null)
        {
            List<UserSession> userSessions = new ArrayList<UserSession>();

            for (AccountsProto.Account.User.AuthToken at : ats)
            {
                Map map = new HashMap(4);
                map.put("ZUID", at.getParent().getZuid());
                map.put("TICKET", at.getToken());
                map.put("IP_ADDRESS", at.getIpAddress());
                map.put("GENERATED_TIME", at.getCreatedTime());
                map.put("USER_AGENT", at.getUserAgent());
                userSessions.add(new UserSession(map));
            }
            return userSessions;
        }
        return null;
    }

    /**
     * Builds an Event from a resource audit entry. The old and new data pass through toData, which
     * can add app names to account-member payloads.
     */
    public static Event toEvent(String listenerId, AuditResourceProto.ResourceAuditTemplate ra)
    {
        if (ra != null)
        {
            Map map = new HashMap(9);
            // ZUID falls back to Integer -1 when the audit entry's zuid fails IAMUtil.isValid.
            map.put("ZUID", IAMUtil.isValid(ra.getZuid()) ? ra.getZuid() : Integer.valueOf(-1));
            map.put("TICKET", ra.getTokenDigest());
            map.put("IP_ADDRESS", ra.getRemoteIp());
            // The operation text is upper-cased and looked up in Transferer.Method. Enum.valueOf
            // throws IllegalArgumentException for a name that is not a constant, and nothing here
            // catches it.
            Transferer.Method method = Transferer.Method.valueOf(ra.getOperation().toUpperCase());
            String operation = method.name();
            map.put("OPERATION", operation);
            map.put("THREAD_ID", ra.getThreadId());

            map.put("OLD_DATA", toData(listenerId, ra.getResourceType(), ra.getOldData()));
            map.put("NEW_DATA", toData(listenerId, ra.getResourceType(), ra.getNewData()));
            map.put("AUDITED_TIME", ra.getAuditedTime());
            // STATEMENT joins the resource type and the method constant's name with an underscore.
            // Because of the upper-casing above, lower-case operation text still ends in the
            // constant's upper-case name.
            String statement = ra.getResourceType() + "_" + method.name();
            map.put("STATEMENT", statement);
            return new Event(map);
        }
        return null;
    }

    // Adds the app name of each account member's app account to the audited data of the user update listener.
    private static String toData(String listenerId, String resourceType, String data)
    {
        // Only this listener combined with the account-member resource is enriched. Every other
        // combination returns the data unchanged.
        if ("USERUPDATELISTENER".equalsIgnoreCase(listenerId)
                && Accounts.RESOURCE.ACCOUNTMEMBER.table().equalsIgnoreCase(resourceType))
        {
            // The builder parses each array element to read its parent account and app-account
            // ids.
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Builder builder = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder();
            try
            {
                JSONArray dataJsonArray = new JSONArray(data);
                // An empty array is returned as the original text, not rebuilt.
                if (dataJsonArray.length() > 0)
                {
                    JSONArray newDataJsonArray = new JSONArray();
                    for (int i = 0; i < dataJsonArray.length(); i++)
                    {
                        JSONObject dataJson = (JSONObject) dataJsonArray.get(i);
                        JsonFormat.parser().merge(dataJson.toString(), builder);
                        if (builder.hasParent())
                        {
                            // One GET per element fetches the parent app account. When it exists,
                            // its app name is added to the element under service_name.
                            AccountsProto.Account.AppAccount aa = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(builder.getParent().getZaid(), builder.getParent().getZaaid()));
                            if (aa != null)
                            {
                                dataJson.put("service_name", aa.getAppName());
                            }
                        }
                        newDataJsonArray.put(dataJson);
                    }
                    return newDataJsonArray.toString();
                }
            }
            catch (Exception e)
            {
                // Any parse or lookup failure is logged, and the method returns the original data
                // unchanged.
                LOGGER.log(Level.WARNING, null, e);
            }
        }
        return data;
    }

    /**
     * Policy keys are upper-cased into map keys, and a repeated key keeps its last value. ZOID is
     * put after the loop, so it overrides any policy named zoid. Returns null for a null or empty
     * array.
     */
    public static OrgPolicy toOrgPolicy(String zaid, AccountsProto.Account.Policy[] ps)
    {
        if (ps != null && ps.length > 0)
        {
            Map<String, Object> policyMap = new HashMap<String, Object>(ps.length + 1);
            for (AccountsProto.Account.Policy p : ps)
            {
                policyMap.put(p.getPolicyKey().toUpperCase(), p.getPolicyValue());
            }
            policyMap.put("ZOID", zaid);
            return new OrgPolicy(policyMap);
        }
        return null;
    }

    public static ISCScope toISCScope(String serviceid, AppResourceProto.App.Scope scope)
    {
        if (scope != null)
        {
            Map map = new HashMap(6);
            map.put("SCOPE", scope.getScope());
            map.put("SCOPE_ID", scope.getScopeId());
            map.put("PARENT_SCOPE_ID", scope.getParentScopeId());
            map.put("DESCRIPTION", scope.getDescription());
            // SERVICE_ID is taken from the caller, not from the scope message.
            map.put("SERVICE_ID", serviceid);
            map.put("INTERNAL", scope.getInternal());
            map.put("EXPOSED", scope.getExposed());
            return new ISCScope(map);
        }
        return null;
    }

    /**
     * Resolves an enterprise domain only when the given auth secret matches one stored for that
     * domain. The auth domain is fetched filtered to that secret, together with its authorized
     * IPs. Returns null for any null argument, a missing account or domain, or no matching secret.
     * Every exception, including IAMException from the fetches, is rethrown as IAMException with
     * code Z101.
     */
    public static EnterpriseDomain toEnterpriseDomain(String zaid, String domainName, String authSecret) throws IAMException
    {
        try
        {
            if (zaid == null || domainName == null || authSecret == null)
            {
                return null;
            }
            AccountsProto.Account account = Accounts.getAccountURI(zaid).GET();
            
            if (account == null)
            {
                return null;
            }

            AccountsProto.Account.AuthDomain ad = (AccountsProto.Account.AuthDomain) RestProtoUtil.GET(Accounts.getAuthDomainURI(zaid, domainName).
                    addSubResource(Accounts.RESOURCE.AUTHSECRET.table(), new Criteria(Accounts.RESOURCE.AUTHSECRET.AUTH_SECRET, authSecret)).
                    addSubResource(Accounts.RESOURCE.AUTHORIZEDIP.table()));
            if (ad == null || ad.getAuthSecretCount() <= 0)
            {
                return null;
            }
            AccountsProto.Account.AuthDomain.AuthSecret as = ad.getAuthSecret(0);
            // The first returned secret is compared again with equals, so only an exact match goes
            // on.
            if (!authSecret.equals(as.getAuthSecret()))
            {
                return null;
            }
            Map map = new HashMap(9);
            map.put("DOMAIN_NAME", domainName);
            map.put("API_KEY", as.getAuthSecret());
            map.put("OWNER_ZUID", account.getCreatedBy());
            long ipid = -1;
            List<AccountsProto.Account.AuthDomain.AuthorizedIp> aips = ad.getAuthorizedIpList();
            if (aips != null && aips.size() > 0)
            {
                List<IPRange> ipList = new ArrayList<IPRange>(aips.size());
                for (AccountsProto.Account.AuthDomain.AuthorizedIp aip : aips)
                {
                    // IPID keeps the id of the first authorized IP in list order, and stays -1
                    // when there are none.
                    if(ipid ==-1 )
                    ipid = aip.getIpid();
                    ipList.add(toIPRange(aip.getIpid(), aip.getFromIp(), aip.getToIp(), aip.getModifiedTime(), aip.getName(), null));
                }
                map.put("IPRANGE_LIST", ipList);
            }
            map.put("IPID", ipid);
            map.put("IS_INTERNAL", as.getIsInternal());
            map.put("SERVICE_NAME", as.getServiceName());
            // IS_ACTIVE and the timestamps come from the account, not from the auth domain.
            map.put("IS_ACTIVE", account.getIsEnabled() ? 1 : 0);
            map.put("CREATED_TIME", account.getCreatedTime());
            map.put("MODIFIED_TIME", account.getModifiedTime());
            return new EnterpriseDomain(map);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.FINE, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * SCOPES are looked up separately by ticket through CSPersistenceAPIImpl. INTERNAL is the
     * string true only when the flag equals 1. A null ticket gives null, and any exception is
     * wrapped as IAMException with code Z101.
     */
    public static ISCTicket toISCTicket(AgentResourceProto.ZAID.ZUID.ISCTicket it) throws IAMException
    {
        try
        {
            if (it == null)
            {
                return null;
            }
            Map map = new HashMap(6);
            map.put("ZUID", it.getZuid());
            map.put("TICKET", it.getIscTicket());
            map.put("SCOPES", CSPersistenceAPIImpl.getISCTicketScopes(it.getIscTicket()));
            map.put("DISPLAY_NAME", it.getDisplayName());
            map.put("GENERATED_TIME", it.getCreatedTime());
            map.put("IP_ADDRESS", it.getIpAddress());
            map.put("INTERNAL", it.getInternal() == 1 ? "true" : "false");
            return new ISCTicket(map);
        }
        catch (Exception ex)
        {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Returns the larger of the two times, or the second when they are equal. Both are unboxed, so
     * neither may be null.
     */
    public static Long getLastModifiedTime(Long modifiedTime1, Long modifiedTim2)
    {
        return modifiedTime1 > modifiedTim2 ? modifiedTime1 : modifiedTim2;
    }

    /**
     * One UserPhone per mobile, in array order. Returns null for a null or empty array.
     */
    public static List<UserPhone> toUserPhoneNumbers(AccountsProto.Account.User.UserMobile[] ums)
    {
        if (ums != null && ums.length > 0)
        {
            List<UserPhone> ups = new ArrayList<UserPhone>(ums.length);
            for (AccountsProto.Account.User.UserMobile um : ums)
            {
                ups.add(toUserPhoneNumber(um));
            }
            return ups;
        }
        return null;
    }

    public static UserPhone toUserPhoneNumber(AccountsProto.Account.User.UserMobile um)
    {
        if (um != null)
        {
            Map map = new HashMap(6);
            map.put("ZUID", um.getParent().getZuid());
            map.put("PHONE_NUMBER", um.getMobile());
            map.put("COUNTRY_CODE", um.getCountryCode());
            // DIAL_CODE is the ISD code for the mobile's country code, made into a String by
            // concatenation.
            map.put("DIAL_CODE", SMSUtil.getISDCode(um.getCountryCode()) + "");
            map.put("IS_PRIMARY", um.getIsPrimary());
            map.put("IS_VERIFIED", um.getIsVerified());
            map.put("CREATED_TIME", um.getCreatedTime());
            map.put("MODIFIED_TIME", um.getModifiedTime());
            map.put("MODE", um.getMode());
            return new UserPhone(map);
        }
        return null;
    }
    
    /**
     * Converts using the first sub-service. The org must have at least one, since index 0 is read
     * without a count check.
     */
    public static ServiceOrg toServiceOrg(AccountsInternalProto.ServiceOrgType.ServiceOrg so)
    {
        if (so == null)
        {
            return null;
        }
        return toServiceOrg(so, so.getServiceOrgSubService(0));
    }

    /**
     * Builds a ServiceOrgMember. ZSOID is the parent id parsed to a long, so a non-numeric id
     * throws. The remaining fields are put only when set in the message.
     */
    public static ServiceOrgMember toServiceOrgMember(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member)
    {
        if (member == null)
        {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put("ZSOID", Long.parseLong(member.getParent().getZsoid()));
        map.put("ORG_TYPE", member.getParent().getSubOrgType());

        if (member.hasZuid())
        {
            map.put("ZUID", member.getZuid());
        }
        if (member.hasIsActive())
        {
            // IS_ACTIVE is stored as 1 or 0, not as a boolean.
            map.put("IS_ACTIVE", member.getIsActive() ? 1 : 0);
        }
        if (member.hasUserRole())
        {
            map.put("USER_ROLE", member.getUserRole());
        }
        if (member.hasUserType())
        {
            map.put("USER_TYPE", member.getUserType());
        }
        if (member.hasModifiedTime())
        {
            map.put("MODIFIED_TIME", member.getModifiedTime());
        }
        if (member.hasCreatedTime())
        {
            map.put("CREATED_TIME", member.getCreatedTime());
        }

        return new ServiceOrgMember(map);
    }

    /**
     * ZSOID stays a string here, while the member converter above parses it to a long. Zuid,
     * employee count and industry are put only when set.
     */
    public static ServiceOrgKYC toServiceOrgKYC(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC sorgKYc)
    {
        if (sorgKYc == null)
        {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ZSOID", sorgKYc.getParent().getZsoid());
        map.put("ORG_TYPE", sorgKYc.getParent().getOrgType());

        if (sorgKYc.hasZuid())
        {
            map.put("ZUID", sorgKYc.getZuid());
        }
        if (sorgKYc.hasEmployeeCount())
        {
            map.put("EMPLOYEE_COUNT", sorgKYc.getEmployeeCount());
        }
        if (sorgKYc.hasIndustry())
        {
            map.put("INDUSTRY", sorgKYc.getIndustry());
        }
        return new ServiceOrgKYC(map);
    }

    /**
     * Copies only the contact's email, and only when it is set. toServiceOrgKYCContact below
     * copies the whole contact into a KYCContact.
     */
    public static ServiceOrgKYCContact toServiceOrgKYCContact1(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact contact)
    {
        if (contact == null)
        {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        if (contact.hasEmailId())
        {
            map.put("EMAIL_ID", contact.getEmailId());
        }
        return new ServiceOrgKYCContact(map);
    }

    /**
     * Combines the service-org KYC fields, every contact converted through toServiceOrgKYCContact,
     * and the caller's Address into KYCDetails. ZID holds the service-org id. The address is
     * stored as given, null included.
     */
    public static KYCDetails toServiceOrgKYCDetails(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC sorgKYc, Address address)
    {
        if (sorgKYc == null)
        {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ZID", sorgKYc.getParent().getZsoid());
        map.put("ORG_TYPE", sorgKYc.getParent().getOrgType());
        map.put("ZUID", sorgKYc.getZuid());
        map.put("ORGANISATION_NAME", sorgKYc.getOrganisationName());
        map.put("INDUSTRY_TYPE", sorgKYc.getIndustry());
        map.put("EMPLOYEE_COUNT", sorgKYc.getEmployeeCount());
        map.put("EMAIL_ID", sorgKYc.getOrgContactEmailid());
        map.put("FIRST_NAME", sorgKYc.getFirstName());
        map.put("LAST_NAME", sorgKYc.getLastName());
        map.put("MOBILE_NUMBER", sorgKYc.getMobileNumber());
        map.put("DESIGNATION", sorgKYc.getDesignation());
        List<KYCContact> contacts = new ArrayList<>();
        for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact contact : sorgKYc.getServiceOrgKYCContactList())
        {
            contacts.add(toServiceOrgKYCContact(contact));
        }
        map.put("CONTACTS", contacts);
        map.put("ADDRESS", address);
        return new KYCDetails(map);
    }

    /**
     * Org form of the same conversion. ZOID holds the account id, and contacts go through
     * toOrgKYCContact.
     */
    public static KYCDetails toOrgKYC(AccountsProto.Account.AccountKYC orgKYc, Address address)
    {
        if (orgKYc == null)
        {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ZOID", orgKYc.getParent().getZaid());
        map.put("ZUID", orgKYc.getZuid());
        map.put("ORGANISATION_NAME", orgKYc.getOrganisationName());
        map.put("INDUSTRY_TYPE", orgKYc.getIndustry());
        map.put("EMPLOYEE_COUNT", orgKYc.getEmployeeCount());
        map.put("EMAIL_ID", orgKYc.getOrgContactEmailid());
        map.put("FIRST_NAME", orgKYc.getFirstName());
        map.put("LAST_NAME", orgKYc.getLastName());
        map.put("MOBILE_NUMBER", orgKYc.getMobileNumber());
        map.put("DESIGNATION", orgKYc.getDesignation());

        List<KYCContact> contacts = new ArrayList<>();
        for (AccountsProto.Account.AccountKYC.AccountKYCContact contact : orgKYc.getAccountKYCContactList())
        {
            contacts.add(toOrgKYCContact(contact));
        }
        map.put("CONTACTS", contacts);
        map.put("ADDRESS", address);
        return new KYCDetails(map);
    }

    /**
     * The five notification and role flags are stored under the short keys DPO, PR, ADR, BN and
     * SPN. The contact must not be null.
     */
    public static KYCContact toServiceOrgKYCContact(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact contact)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("EMAIL_ID", contact.getEmailId());
        map.put("FIRST_NAME", contact.getFirstName());
        map.put("LAST_NAME", contact.getLastName());
        map.put("DPO", contact.getDataProtectionOfficer());
        map.put("PR", contact.getPrivacyRepresentative());
        map.put("ADR", contact.getAccountDisputeResolution());
        map.put("BN", contact.getBreachNotification());
        map.put("SPN", contact.getSubprocessorNotification());

        return new KYCContact(map);
    }

    /**
     * Same key mapping as the service-org contact, for an account KYC contact. The contact must
     * not be null.
     */
    public static KYCContact toOrgKYCContact(AccountsProto.Account.AccountKYC.AccountKYCContact contact)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("EMAIL_ID", contact.getEmailId());
        map.put("FIRST_NAME", contact.getFirstName());
        map.put("LAST_NAME", contact.getLastName());
        map.put("DPO", contact.getDataProtectionOfficer());
        map.put("PR", contact.getPrivacyRepresentative());
        map.put("ADR", contact.getAccountDisputeResolution());
        map.put("BN", contact.getBreachNotification());
        map.put("SPN", contact.getSubprocessorNotification());
        return new KYCContact(map);
    }

    /**
     * ORG_TYPE comes from the parent. The remaining fields are put only when set in the message,
     * so absent keys stay absent.
     */
    public static ServiceOrgDomain toServiceOrgDomain(AccountsInternalProto.ServiceOrgType.ServiceOrgDomain domain)
    {
        if (domain == null)
        {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put("ORG_TYPE", domain.getParent().getOrgType());
        if (domain.hasZsoid())
        {
            map.put("ZSOID", domain.getZsoid());
        }
        if (domain.hasDomain())
        {
            map.put("DOMAIN", domain.getDomain());
        }
        if (domain.hasIsPrimary())
        {
            map.put("IS_PRIMARY", domain.getIsPrimary());
        }
        if (domain.hasModifiedTime())
        {
            map.put("MODIFIED_TIME", domain.getModifiedTime());
        }
        if (domain.hasCreatedTime())
        {
            map.put("CREATED_TIME", domain.getCreatedTime());
        }

        return new ServiceOrgDomain(map);
    }

    /**
     * Copies only entries whose name and value both pass Util.isValid. A later entry with the same
     * name replaces an earlier one. Returns null for a null array and an empty Properties for an
     * empty one.
     */
    public static Properties convertToJavaProperties(AccountsProto.Account.User.Properties[] properties)
    {
        if (properties != null)
        {
            Properties prop = new Properties();
            for (AccountsProto.Account.User.Properties property : properties)
            {
                if (Util.isValid(property.getPropName()) && Util.isValid(property.getPropValue()))
                {
                    prop.put(property.getPropName(), property.getPropValue());
                }
            }
            return prop;
        }
        return null;
    }

    /**
     * Lightweight user view. PRIMARY_EMAIL is taken from the first email entry in list order.
     * Statuses 5, 6 and 7 fold into 0 as in toUser, and USER_ROLE is copied as it is, whatever the
     * zoid.
     */
    public static UserLite toUserLite(long zoid, AccountsProto.Account.User user)
    {
        if (user != null)
        {
            HashMap<String, Object> map = new HashMap<String, Object>(3);
            map.put("ZUID", user.getZuid());
            map.put("FIRST_NAME", user.getFirstName());
            map.put("LAST_NAME", user.getLastName());
            map.put("FULL_NAME", ProtoConverterUtil.getUserFullName(user.getFirstName(), user.getLastName()));
            if(user.getUserEmailCount() > 0){
                String pemail = user.getUserEmail(0).getEmailId();
                map.put("PRIMARY_EMAIL", pemail);
            }
            map.put("DISPLAY_NAME", user.getDisplayName());
            map.put("TIMEZONE", user.getTimezone());
            map.put("LANGUAGE", user.getLanguageCode());
            map.put("ZAID", user.getParent().getZaid());
            map.put("ZOID", zoid);
            map.put("USER_ROLE", user.getUserRole());
            int userStatus = user.getUserStatus();
            map.put("USER_STATUS", userStatus == 5 || userStatus == 7 || userStatus == 6 ? 0 : userStatus);

            return new UserLite(map);
        }
        return null;
    }
    
    /**
     * Builds a service-org address message from an Address. Each field is set only when it is
     * non-null, because protobuf setters throw NullPointerException for null. Fields left unset
     * keep their protobuf defaults.
     */
    public static AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress toServiceOrgAddress(int addressType, Address address)
    {
        if (address != null)
        {
            AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress.Builder addrB = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress.newBuilder().setAddressType(addressType);
            new HashMap<>(20);
            if (address.getStreetAddr() != null)
            {
                addrB.setStreetAddress(address.getStreetAddr());
            }
            if (address.getState() != null)
            {
                addrB.setState(address.getState());
            }
            if (address.getCity() != null)
            {
                addrB.setCity(address.getCity());
            }
            if (address.getCountry() != null)
            {
                addrB.setCountry(address.getCountry());
            }
            if (address.getPostalCode() != null)
            {
                addrB.setPostalCode(address.getPostalCode());
            }
            if (address.getPoBox() != null)
            {
                addrB.setPostBox(address.getPoBox());
            }
            if (address.getPhone() != null)
            {
                addrB.setPhone(address.getPhone());
            }
            if (address.getFax() != null)
            {
                addrB.setFax(address.getFax());
            }
            if (address.getMobile() != null)
            {
                addrB.setMobile(address.getMobile());
            }
            if (address.getTimezone() != null)
            {
                addrB.setTimezone(address.getTimezone());
            }
            if (address.getLanguage() != null)
            {
                addrB.setLanguage(address.getLanguage());
            }
            if (address.getWebsiteUrl() != null)
            {
                addrB.setWebsiteUrl(address.getWebsiteUrl());
            }
            if (address.getBlogUrl() != null)
            {
                addrB.setBlogUrl(address.getBlogUrl());
            }
            if (address.getLinkedinUrl() != null)
            {
                addrB.setLinkedinUrl(address.getLinkedinUrl());
            }
            if (address.getFlickrUrl() != null)
            {
                addrB.setFlickrUrl(address.getFlickrUrl());
            }
            if (address.getDeliciousUrl() != null)
            {
                addrB.setDeliciousUrl(address.getDeliciousUrl());
            }
            if (address.getAmazonUrl() != null)
            {
                addrB.setAmazonUrl(address.getAmazonUrl());
            }
            return addrB.build();
        }
        return null;
    }
    
    /**
     * Rebuilds an invitation message from invited-user details. The org id becomes the parent
     * zaid, and INVITE_STATUS defaults to 1 when no status is given.
     */
    public static AccountsProto.Account.Invitation toInvitation(AccountsInternalProto.InvitedUserDetails invDetails){
        if (invDetails == null)
        {
            return null;
        }
        AccountsProto.Account.Invitation.Builder invB = AccountsProto.Account.Invitation.newBuilder();
        if (invDetails.hasEmailId())
        {
            invB.setEmailId(invDetails.getEmailId());
        }
        if (invDetails.hasOrgId())
        {
            invB.setParent(AccountsProto.Account.Invitation.Parent.newBuilder().setZaid(invDetails.getOrgId()));
        }
        if (invDetails.hasStatus())
        {
            invB.setInviteStatus(invDetails.getStatus());
        }
        else
        {
            invB.setInviteStatus(1);
        }
        if (invDetails.hasArgsData())
        {
            invB.setArgsData(invDetails.getArgsData());
        }
        if (invDetails.hasInvitationTime())
        {
            invB.setCreatedTime(invDetails.getInvitationTime());
        }
        return invB.build();
    }
    /**
     * One record per failed sign-in, in array order. With private-IP exclusion on, entries from a
     * private address are dropped. With it off they are kept, but their address shows as Private.
     */
    public static List<LoginRecord> toLoginRecords(AuditResourceProto.SignInFailedAuditTemplate[] aas)
    {
        if (aas != null)
        {
            new HashMap<>(aas.length);
            Boolean excludePrivateIP = (Boolean) AccountsConfiguration.LOGINRECORDS_EXCLUDE_PRIVATEIPS.getValue();
            List<LoginRecord> loginRecords = new ArrayList<LoginRecord>(aas.length);
            for (AuditResourceProto.SignInFailedAuditTemplate aa : aas)
            {
                boolean isPrivateIp = IAMUtil.isPrivateIP(aa.getIpAddress());
                if (Util.isValid(aa.getIpAddress()) && excludePrivateIP && isPrivateIp)
                {
                    continue;
                }
                Map map = new HashMap(5);
                // The service is looked up by app id for each entry to get its name.
                Service serv = Util.SERVICEAPI.getService(aa.getAppId());
                map.put("SERVICE_NAME", serv.getServiceName());
                map.put("IP_ADDRESS", isPrivateIp ? "Private" : aa.getIpAddress());
                map.put("USER_AGENT", aa.getUserAgent());
                map.put("REFERRER", aa.getReferrer());
                map.put("ERROR_CODE", aa.getErrorCode());
                map.put("START_TIME", aa.getCreatedTime());
                LoginRecord lr = new LoginRecord(map);
                loginRecords.add(lr);
            }
            return loginRecords;
        }
        return null;
    }

    /**
     * Merges an org and one of its sub-services. The sub-service supplies type, status, creator
     * and parent links; the org supplies id, name and modified time. The description prefers the
     * sub-service's. Returns null if either is null.
     */
    public static ServiceOrg toServiceOrg(AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService subServiceOrg)
    {

        if (subServiceOrg == null || serviceOrg == null)
        {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>(6);
        map.put("ORG_TYPE", subServiceOrg.getSubOrgType());

        if (serviceOrg.hasZsoid())
        {
            // ZSOID is parsed to a long, so a non-numeric id throws NumberFormatException.
            map.put("ZSOID", Long.parseLong(serviceOrg.getZsoid()));
        }
        if (serviceOrg.hasOrgName())
        {
            map.put("ORG_NAME", serviceOrg.getOrgName());
        }
        if (subServiceOrg.hasDescription())
        {
            map.put("DESCRIPTION", subServiceOrg.getDescription());
        }
        else if (serviceOrg.hasDescription())
        {
            map.put("DESCRIPTION", serviceOrg.getDescription());
        }

        if (subServiceOrg.hasAccountStatus())
        {
            // IS_ENABLED is true only for status 1, while ACCOUNT_STATUS keeps the raw value.
            map.put("IS_ENABLED", subServiceOrg.getAccountStatus() == 1);
            map.put("ACCOUNT_STATUS", subServiceOrg.getAccountStatus());
        }

        if (subServiceOrg.hasZuid() && IAMUtil.isValid(subServiceOrg.getZuid()))
        {
            map.put("CREATED_BY", subServiceOrg.getZuid());
        }
        if (subServiceOrg.hasMigratedToOrg())
        {
            map.put("MIGRATED_TO_ORG", subServiceOrg.getMigratedToOrg());
        }
        // A parent or directory id that fails IAMUtil.isValid is stored as Long -1, so these keys
        // can hold either a String or a Long.
        if (subServiceOrg.hasParentZaaid())
        {
            String parentZaaid = subServiceOrg.getParentZaaid();
            map.put("PARENT_ZAAID", IAMUtil.isValid(parentZaaid) ? parentZaaid : Long.valueOf(-1L));
        }
        if (subServiceOrg.hasDirectoryZaaid())
        {
            String directoryZaaid = subServiceOrg.getDirectoryZaaid();
            map.put("DIRECTORY_ZAAID", IAMUtil.isValid(directoryZaaid) ? directoryZaaid : Long.valueOf(-1L));
        }
        if (subServiceOrg.hasParentOrgType())
        {
            map.put("PARENT_ORG_TYPE", subServiceOrg.getParentOrgType());
        }
        if (subServiceOrg.hasCreatedTime())
        {
            map.put("CREATED_TIME", subServiceOrg.getCreatedTime());
        }

        if (serviceOrg.hasModifiedTime())
        {
            map.put("MODIFIED_TIME", serviceOrg.getModifiedTime());
        }
        if (subServiceOrg.hasIsExposed())
        {
            map.put("IS_EXPOSED", subServiceOrg.getIsExposed());
        }
        if (subServiceOrg.hasEnvironment())
        {
            map.put("ENVIRONMENT", subServiceOrg.getEnvironment());
        }
        return new ServiceOrg(map);
    }

    /**
     * Converts an app account using only its first service, and returns null when there is none.
     * ZOID is the parent zaid parsed to a long, and ZAID is the same value as a string.
     */
    public static AppAccount toAppAccount(AccountsProto.Account.AppAccount appAccount)
    {
        if (appAccount == null || appAccount.getAppAccountServiceCount() < 1)
        {
            return null;
        }

        AccountsProto.Account.AppAccount.AppAccountService appAccountService = appAccount.getAppAccountService(0);

        Map<String, Object> map = new HashMap<String, Object>(6);
        map.put("ORG_TYPE", appAccountService.getSubServiceType());

        if (appAccount.getParent().hasZaid())
        {
            map.put("ZOID", Long.parseLong(appAccount.getParent().getZaid()));
            map.put("ZAID", appAccount.getParent().getZaid());
        }
        if (appAccount.hasZaaid())
        {
            map.put("ZAAID", appAccount.getZaaid()); 
        }
        if (appAccount.hasDisplayName())
        {
            map.put("ORG_NAME", appAccount.getDisplayName());
        }
        if (appAccount.hasScreenName())
        {
            map.put("SCREEN_NAME", appAccount.getScreenName());
        }
        if (appAccountService.hasDescription())
        {
            map.put("DESCRIPTION", appAccountService.getDescription());
        }
        if (appAccountService.hasAccountStatus())
        {
            map.put("ACCOUNT_STATUS", appAccountService.getAccountStatus());
        }
        if (appAccountService.hasZuid() && IAMUtil.isValid(appAccountService.getZuid()))
        {
            map.put("CREATED_BY", appAccountService.getZuid());
        }
        if (appAccountService.hasParentZaaid())
        {
            String parentZaaid = appAccountService.getParentZaaid();
            map.put("PARENT_ZAAID", IAMUtil.isValid(parentZaaid) ? parentZaaid : Long.valueOf(-1L));
        }
        if (appAccountService.hasDirectoryZaaid())
        {
            String directoryZaaid = appAccountService.getDirectoryZaaid();
            map.put("DIRECTORY_ZAAID", IAMUtil.isValid(directoryZaaid) ? directoryZaaid : Long.valueOf(-1L));
        }
        if (appAccountService.hasParentOrgType())
        {
            map.put("PARENT_ORG_TYPE", appAccountService.getParentOrgType());
        }
        if (appAccountService.hasCreatedTime())
        {
            map.put("CREATED_TIME", appAccountService.getCreatedTime());
        }
        if (appAccountService.hasModifiedTime())
        {
            map.put("MODIFIED_TIME", appAccountService.getModifiedTime());
        }
        if (appAccountService.hasIsExposed())
        {
            map.put("IS_EXPOSED", appAccountService.getIsExposed());
        }
        if (appAccountService.hasEnvironment())
        {
            map.put("ENVIRONMENT", appAccountService.getEnvironment());
        }
        if (appAccount.hasAppName())
        {
            map.put("APP_NAME", appAccount.getAppName());
        }
        return new AppAccount(map);
    }

    /**
     * Builds an AccountMember from an app-account member. ZAAID, ZAID and ORG_TYPE come from the
     * parent; the other fields are put only when set.
     */
    public static AccountMember toAccountMember(AccountsProto.Account.AppAccount.AppAccountService.AccountMember member)
    {
        if (member == null)
        {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put("ZAAID", member.getParent().getZaaid());
        map.put("ZAID", member.getParent().getZaid());
        map.put("ORG_TYPE", member.getParent().getSubServiceType());

        if (member.hasZid())
        {
            map.put("ZUID", member.getZid());
        }
        if (member.hasIsActive())
        {
            // IS_ACTIVE is the raw boolean here, while the service-org converters store 1 or 0.
            map.put("IS_ACTIVE", member.getIsActive());
        }
        if (member.getAccountMemberRoleCount() > 0)
        {
            // USER_ROLE keeps only the first role's zarid. USER_ROLES joins all of them with
            // commas in list order, so roles 11 and 12 give 11,12.
            map.put("USER_ROLE", member.getAccountMemberRole(0).getZarid());
            String userRoles = (String) member.getAccountMemberRoleList().stream().map(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole::getZarid).collect(Collectors.joining(","));
            map.put("USER_ROLES", userRoles);
        }
        if (member.hasUserType())
        {
            map.put("USER_TYPE", member.getUserType());
        }
        if (member.hasModifiedTime())
        {
            map.put("MODIFIED_TIME", member.getModifiedTime());
        }
        if (member.hasCreatedTime())
        {
            map.put("CREATED_TIME", member.getCreatedTime());
        }
        return new AccountMember(map);
    }
    
    /**
     * Service-org member shaped as an AccountMember. ZAAID takes the service-org id, only the
     * joined USER_ROLES is set (no single USER_ROLE), and IS_ACTIVE is 1 or 0.
     */
    public static AccountMember toAccountMember(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member)
    {
        if (member == null)
        {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put("ZAAID", member.getParent().getZsoid());
        map.put("ORG_TYPE", member.getParent().getSubOrgType());

        if (member.hasZuid())
        {
            map.put("ZUID", member.getZuid());
        }
        if (member.hasIsActive())
        {
            map.put("IS_ACTIVE", member.getIsActive() ? 1 : 0);
        }
        if (member.getServiceOrgMemberRoleCount() > 0)
        {
            String userRoles = (String) member.getServiceOrgMemberRoleList().stream().map(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.ServiceOrgMemberRole::getZarid).collect(Collectors.joining(","));
            map.put("USER_ROLES", userRoles);
        }
        if (member.hasUserType())
        {
            map.put("USER_TYPE", member.getUserType());
        }
        if (member.hasModifiedTime())
        {
            map.put("MODIFIED_TIME", member.getModifiedTime());
        }
        if (member.hasCreatedTime())
        {
            map.put("CREATED_TIME", member.getCreatedTime());
        }
        return new AccountMember(map);
    }

    /**
     * App-account form of the address builder. Again, only non-null fields are set, since protobuf
     * setters reject null.
     */
    public static AccountsProto.Account.AppAccount.AppAccountAddress toAppAccountAddress(int addressType, Address address)
    {
        if (address != null)
        {
            AccountsProto.Account.AppAccount.AppAccountAddress.Builder addrB = AccountsProto.Account.AppAccount.AppAccountAddress.newBuilder().setAddressType(addressType);
            new HashMap<>(20);
            if (address.getStreetAddr() != null)
            {
                addrB.setStreetAddress(address.getStreetAddr());
            }
            if (address.getState() != null)
            {
                addrB.setState(address.getState());
            }
            if (address.getCity() != null)
            {
                addrB.setCity(address.getCity());
            }
            if (address.getCountry() != null)
            {
                addrB.setCountry(address.getCountry());
            }
            if (address.getPostalCode() != null)
            {
                addrB.setPostalCode(address.getPostalCode());
            }
            if (address.getPoBox() != null)
            {
                addrB.setPostBox(address.getPoBox());
            }
            if (address.getPhone() != null)
            {
                addrB.setPhone(address.getPhone());
            }
            if (address.getFax() != null)
            {
                addrB.setFax(address.getFax());
            }
            if (address.getMobile() != null)
            {
                addrB.setMobile(address.getMobile());
            }
            if (address.getTimezone() != null)
            {
                addrB.setTimezone(address.getTimezone());
            }
            if (address.getLanguage() != null)
            {
                addrB.setLanguage(address.getLanguage());
            }
            if (address.getWebsiteUrl() != null)
            {
                addrB.setWebsiteUrl(address.getWebsiteUrl());
            }
            if (address.getBlogUrl() != null)
            {
                addrB.setBlogUrl(address.getBlogUrl());
            }
            if (address.getLinkedinUrl() != null)
            {
                addrB.setLinkedinUrl(address.getLinkedinUrl());
            }
            if (address.getFlickrUrl() != null)
            {
                addrB.setFlickrUrl(address.getFlickrUrl());
            }
            if (address.getDeliciousUrl() != null)
            {
                addrB.setDeliciousUrl(address.getDeliciousUrl());
            }
            if (address.getAmazonUrl() != null)
            {
                addrB.setAmazonUrl(address.getAmazonUrl());
            }
            return addrB.build();
        }
        return null;
    }
    
    /**
     * Reads an app-account address back into the lower-camel keys that Address uses. A null
     * message gives null.
     */
    public static Address toAddress(AccountsProto.Account.AppAccount.AppAccountAddress appAccountAddress)
    {
        if (appAccountAddress != null)
        {
            Map<String, Object> map = new HashMap<String, Object>(20);
            map.put("streetAddr", appAccountAddress.getStreetAddress());
            map.put("state", appAccountAddress.getState());
            map.put("postalCode", appAccountAddress.getPostalCode());
            map.put("phone", appAccountAddress.getPhone());
            map.put("fax", appAccountAddress.getFax());
            map.put("mobile", appAccountAddress.getMobile());
            map.put("city", appAccountAddress.getCity());
            map.put("country", appAccountAddress.getCountry());
            map.put("websiteUrl", appAccountAddress.getWebsiteUrl());
            map.put("blogUrl", appAccountAddress.getBlogUrl());
            map.put("poBox", appAccountAddress.getPostBox());
            map.put("linkedinUrl", appAccountAddress.getLinkedinUrl());
            map.put("flickrUrl", appAccountAddress.getFlickrUrl());
            map.put("deliciousUrl", appAccountAddress.getDeliciousUrl());
            map.put("timezone", appAccountAddress.getTimezone());
            map.put("language", appAccountAddress.getLanguage());
            map.put("amazonUrl", appAccountAddress.getAmazonUrl());
            return new Address(map);
        }
        return null;
    }

    /**
     * IS_DEFAULT is the type the caller passes. ROLE_DESCRIPTION is filled with the role name. The
     * role's operations are joined with commas in list order when there are any.
     */
    public static Role toRole(AppResourceProto.App.Role ar, int type)
    {
        if (ar != null)
        {
            Map map = new HashMap(5);
            map.put("ZARID", ar.getZarid());
            map.put("ROLE_NAME", ar.getRoleName());
            map.put("SERVICE_ID", ProtoUtil.getServiceId(ar.getParent().getAppName()));
            map.put("ROLE_DESCRIPTION", ar.getRoleName());
            map.put("IS_DEFAULT", type);
            if (ar.getAppRoleOperationsCount() > 0)
            {
                String roleOperationList = (String) ar.getAppRoleOperationsList().stream().map(AppResourceProto.App.Role.AppRoleOperations::getOperation).collect(Collectors.joining(","));
                map.put("ROLE_OPERATIONS", roleOperationList);
            }
            return new Role(map);
        }
        return null;
    }

    /**
     * Maps an app account onto the ServiceOrg shape. The app-account id becomes ZSOID, and the
     * first service's sub-service type becomes ORG_TYPE.
     */
    public static ServiceOrg toServiceOrg(AccountsProto.Account.AppAccount appAccount)
    {
        // Only the first app-account service is converted. An app account without one yields
        // null.
        if (appAccount == null || appAccount.getAppAccountServiceCount() < 1)
        {
            return null;
        }

        AccountsProto.Account.AppAccount.AppAccountService appAccountService = appAccount.getAppAccountService(0);

        Map<String, Object> map = new HashMap<String, Object>(6);
        map.put("ORG_TYPE", appAccountService.getSubServiceType());

        if (appAccount.hasZaaid())
        {
            // Parsed to a long, so a non-numeric zaaid throws NumberFormatException.
            map.put("ZSOID", Long.parseLong(appAccount.getZaaid()));
        }
        if (appAccount.hasDisplayName())
        {
            map.put("ORG_NAME", appAccount.getDisplayName());
        }
        if (appAccount.hasScreenName())
        {
            map.put("SCREEN_NAME", appAccount.getScreenName());
        }
        if (appAccountService.hasDescription())
        {
            map.put("DESCRIPTION", appAccountService.getDescription());
        }
        if (appAccountService.hasAccountStatus())
        {
            // Only IS_ENABLED is derived from the status, true for 1. Unlike toAppAccount, no
            // ACCOUNT_STATUS key is put.
            map.put("IS_ENABLED", appAccountService.getAccountStatus() == 1);
        }
        if (appAccountService.hasZuid() && IAMUtil.isValid(appAccountService.getZuid()))
        {
            map.put("CREATED_BY", appAccountService.getZuid());
        }

        if (appAccountService.hasParentZaaid())
        {
            String parentZaaid = appAccountService.getParentZaaid();
            map.put("PARENT_ZAAID", IAMUtil.isValid(parentZaaid) ? parentZaaid : Long.valueOf(-1L));
        }
        if (appAccountService.hasDirectoryZaaid())
        {
            String directoryZaaid = appAccountService.getDirectoryZaaid();
            map.put("DIRECTORY_ZAAID", IAMUtil.isValid(directoryZaaid) ? directoryZaaid : Long.valueOf(-1L));
        }
        if (appAccountService.hasParentOrgType())
        {
            map.put("PARENT_ORG_TYPE", appAccountService.getParentOrgType());
        }
        if (appAccountService.hasCreatedTime())
        {
            map.put("CREATED_TIME", appAccountService.getCreatedTime());
        }
        if (appAccountService.hasModifiedTime())
        {
            map.put("MODIFIED_TIME", appAccountService.getModifiedTime());
        }
        if (appAccountService.hasIsExposed())
        {
            map.put("IS_EXPOSED", appAccountService.getIsExposed());
        }
        if (appAccountService.hasEnvironment())
        {
            map.put("ENVIRONMENT", appAccountService.getEnvironment());
        }
        return new ServiceOrg(map);
    }

    /**
     * Builds a ServiceOrgMember from an app-account member and turns its first role into a numeric
     * role. The service name is found from the sub-service type, and the zarid is named through
     * ProtoUtil. SuperAdmin gives 2, Admin gives 1, and any other name gives 0, so a first role
     * named Admin yields USER_ROLE 1. The method declares IAMException for these lookups.
     */
    public static ServiceOrgMember toServiceOrgMember(AccountsProto.Account.AppAccount.AppAccountService.AccountMember member) throws IAMException
    {
        if (member == null)
        {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>(5);
        // ZSOID is the parent app-account id parsed to a long, so a non-numeric id throws
        // NumberFormatException.
        map.put("ZSOID", Long.parseLong(member.getParent().getZaaid()));
        map.put("ORG_TYPE", member.getParent().getSubServiceType());

        if (member.hasZid())
        {
            map.put("ZUID", member.getZid());
        }
        if (member.hasIsActive())
        {
            map.put("IS_ACTIVE", member.getIsActive());
        }
        if (member.getAccountMemberRoleCount() > 0)
        {
            String zarid = member.getAccountMemberRole(0).getZarid();
            String appName = ServiceOrgUtil.getServiceNameFromOrgType(member.getParent().getSubServiceType(), true, true);
            String roleName = ProtoUtil.getRoleName(appName, zarid);
            int role = 0;
            if ("SuperAdmin".equals(roleName))
            {
                role = 2;
            }
            else if ("Admin".equals(roleName))
            {
                role = 1;
            }
            map.put("USER_ROLE", role);
        }
        if (member.hasUserType())
        {
            map.put("USER_TYPE", member.getUserType());
        }
        if (member.hasModifiedTime())
        {
            map.put("MODIFIED_TIME", member.getModifiedTime());
        }
        if (member.hasCreatedTime())
        {
            map.put("CREATED_TIME", member.getCreatedTime());
        }
        return new ServiceOrgMember(map);
    }
    
    /**
     * Only mappings of type DOMAIN become a ServiceOrgDomain; any other type gives null. The
     * mapping key is stored as DOMAIN, and the mapping value goes into IS_PRIMARY as it is.
     */
    public static ServiceOrgDomain toServiceOrgDomain(AccountsProto.Account.ClientPortalOrgType.PortalMapping mapping)
    {
        if (mapping == null || !mapping.getMappingType().equals("DOMAIN"))
        {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put("ORG_TYPE", mapping.getParent().getOrgType());
        if (mapping.hasZaaid())
        {
            map.put("ZSOID", mapping.getZaaid());
        }
        if (mapping.hasMappingKey())
        {
            map.put("DOMAIN", mapping.getMappingKey());
        }
        if (mapping.hasMappingValue())
        {
            map.put("IS_PRIMARY", mapping.getMappingValue());
        }
        if (mapping.hasModifiedTime())
        {
            map.put("MODIFIED_TIME", mapping.getModifiedTime());
        }
        if (mapping.hasCreatedTime())
        {
            map.put("CREATED_TIME", mapping.getCreatedTime());
        }

        return new ServiceOrgDomain(map);
    }

    /**
     * Only STATE is carried over, and only when it is set; otherwise the UserInfo gets an empty
     * map.
     */
    public static UserInfo toUserInfo(AccountsProto.Account.User.UserInfo userInfo)
    {
        if (userInfo == null)
        {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>(1);
        if (userInfo.hasState())
        {
            map.put("STATE", userInfo.getState());
        }
        return new UserInfo(map);
    }
    /**
     * Converts a service-org invitation. Its status fills both INVITE_STATUS and
     * INVITATION_STATUS, the user role goes to ORG_ROLE, and the service-org id goes to ZAAID. A
     * null invitation gives null.
     */
    public static Invitation toInvitation(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation inv)
    {
        if (inv != null)
        {
            Map map = new HashMap(4);
            map.put("EMAIL_ID", inv.getEmailId());
            map.put("CREATED_TIME", inv.getCreatedTime());
            map.put("INVITE_STATUS", inv.getStatus());
            map.put("IDP", inv.getIdp());
            map.put("FIRST_NAME", inv.getFirstName());
            map.put("LAST_NAME", inv.getLastName());
            map.put("ZAAID", inv.getParent().getZsoid());
            map.put("ACCEPT_URL", inv.getAcceptUrl());
            map.put("REJECT_URL", inv.getRejectUrl());
            map.put("INVITED_BY", inv.getInvitedBy());
            map.put("INVITATION_STATUS", inv.getStatus());
            map.put("ARGS_DATA", inv.getArgsData());
            map.put("ORG_ROLE", inv.getUserRole());
            map.put("USER_TYPE", inv.getUserType());
            return new Invitation(map);
        }
        return null;
    }

}
