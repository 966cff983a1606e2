package com.zoho.iam2.rest;

import com.adventnet.iam.CentralOrgData;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgData;
import com.adventnet.iam.User;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.internal.CentralOrgUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.mail.SendMail;
import com.zoho.resource.Criteria;
import com.zoho.resource.QueryString;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrgAPIRestProtoImpl extends Cacheable implements OrgInternalAPI {

    private static final Logger LOGGER = Logger.getLogger(OrgAPIRestProtoImpl.class.getName());
    
    @Override
    public Iterator<UserLite> getOrgUserLitesIterator(long zoid) throws IAMException {
        // Delegates with user status -1 through the shared org API.
        return Util.ORGAPI.getOrgUserLitesIterator(zoid, -1);
    }

    @Override
    public Iterator<UserLite> getOrgUserLitesIterator(long zoid, int userSatus) throws IAMException {
        // Status-filtered iteration is not available in this implementation and always throws.
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public Iterator<Group> getOrgGroupsIterator(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public List<Group> getOrgGroups(long ZOID, int start, int limit) throws IAMException {
        // start must be non-negative and limit between 1 and the iterator threshold, so the -1
        // values that mean fetch all in internalGetOrgGroups are refused here.
        if (start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        return Util.ORGAPI.internalGetOrgGroups(ZOID, start, limit);
    }

    @Override
    public List<Group> internalGetOrgGroups(long ZOID, int start, int limit) throws IAMException {
        // -1 marks no org; a lookup with it is refused rather than run.
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
        }
        try {
            // Only IAM and department groups are returned, with their sub-resources attached.
            Accounts.GroupURI guri = ProtoToZliteUtil.toOrgGroupURIWithSubResources(Accounts.getGroupURI(ZOID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()).or(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.DEPARTMENT.getType())).build());
            AccountsProto.Account.Group[] gs;
            // Passing -1 for either start or limit fetches every group without paging.
            if (start != -1 && limit != -1) {
                gs = RestProtoUtil.getAllMessages(guri, start, limit);
            } else {
                gs = RestProtoUtil.getAllMessages(guri);
            }
            // null from the fetch is passed through as null, not as an empty list.
            if (gs == null) {
                return null;
            }
            List<Group> gList = new ArrayList<Group>(gs.length);
            for (AccountsProto.Account.Group g : gs) {
                gList.add(ProtoToZliteUtil.toGroup(g));
            }
            return gList;
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    public Iterator<User> getOrgUsersIterator(long zoid) throws IAMException {
        return Util.ORGAPI.getOrgUsersIterator(zoid, -1);
    }

    @Override
    public Iterator<User> getOrgUsersIterator(long zoid, int userSatus) throws IAMException {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public Collection<UserLite> _getOrgUserLites(long zoid, Long[] zuids) throws IAMException {
        try {
            // -1 means no org, and the result is null rather than an empty collection; null is
            // also returned when no user matches.
            if (zoid == -1) {
                return null;
            }

            Accounts.UserURI userUri = Accounts.getUserURI(zoid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, (Object[]) zuids)).build();
            // Only the primary email row of each user is loaded with the user.
            userUri.addSubResource(Accounts.RESOURCE.USEREMAIL.table(), new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, true));
            AccountsProto.Account.User[] users = RestProtoUtil.getAllMessages(userUri);

            if (users != null && users.length > 0) {
                Collection<UserLite> userLites = new ArrayList<>(users.length);
                for (AccountsProto.Account.User user : users) {
                    UserLite u = ProtoToZliteUtil.toUserLite(zoid, user);
                    userLites.add(u);
                }
                return userLites;
            }

        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
        return null;
    }
    
    public boolean assignAsPartnerOrg(long zoid) throws IAMException {
        if(zoid == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        User currentUser = IAMUtil.getCurrentUser();
        String[] roles = {"IAMPartnerAdmin","IAMAdmininistrator"};
        if(!Util.isUserinIAMRole(currentUser,roles)){
            throw new IAMException(IAMException.IAMErrorCode.ACL01); 
        }
        AccountsProto.Account acc = RestProtoUtil.GET(Accounts.getAccountURI(zoid));
        if(acc != null && acc.getIsEnabled()){
            // An org that already has a parent cannot itself become a partner, so this returns
            // false without changing anything.
            if(Util.isValid(acc.getParentZaid())){
                return false;
            }
            // Both addresses default to this text when no request is bound to the thread, so the
            // mail still reads as a sentence.
            String ipAddress = "an Unknown IP";
            String remoteIp = "an Unknown IP";
            if(IAMUtil.getCurrentRequest()!=null){
               remoteIp = IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()); 
               ipAddress = IAMUtil.getCurrentRequest().getRemoteAddr();
            }
            try {
                // Partner-type accounts (from the configured comma separated list, compared in
                // lower case) are not converted again, and checkPersonalAccount must not return
                // -1.
                if(acc != null && !AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(acc.getAccountType().toLowerCase(),false) && RestProtoUtil.checkPersonalAccount(acc)!=-1L){
            
                    Accounts.getAccountURI(zoid + "").PUT(AccountsProto.Account.newBuilder().setAccountType(AccountsConstants.AccountType.PARTNER.name()).build());
                    // The notification goes out only after the type change succeeded; any failure
                    // inside it is logged, not thrown, so it never undoes a true result.
                    sendAddPartnerOrgNotifyMail(currentUser, zoid, acc.getAccountName(), acc.getDisplayName(), ipAddress, remoteIp);
                    return true;
                }
                else {
                    LOGGER.log(Level.INFO,"ERROR - Unable to assign as partner . ZOID is {0}, acc Type is {1}, currentUser is {2}",new Object[]{zoid,acc!=null?acc.getAccountType():"NULL",currentUser});
                }
            } catch (ResourceException e) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, e.getErrorMessage());
            }
        }
        return false;
    }
    
    public boolean removePartnerOrg(long partnerzoid) throws IAMException {
        if(partnerzoid == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        
        // 01. validate role
        User currentUser = IAMUtil.getCurrentUser();
        String[] roles = {"IAMPartnerAdmin", "IAMAdmininistrator", "IAMPartnerModerator"};
        if (!Util.isUserinIAMRole(currentUser, roles)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        
        // 02. validate if user is partner org
        AccountsProto.Account acc = RestProtoUtil.GET(Accounts.getAccountURI(partnerzoid));
        // Only accounts whose type exactly equals PARTNER can be removed; a missing account gets
        // the same error.
        if (acc == null || !acc.getAccountType().equals(AccountsConstants.AccountType.PARTNER.name())) {
            throw new IAMException(IAMException.IAMErrorCode.ZP102);
        }
            
        try {
            // 03. remove parentzaid from child orgs
            AgentResourceProto.ZAID.ParentZAID parent[] = AgentResource.getParentZAIDURI("_@DOUBLE_SLASH@", partnerzoid).GETS();
            if (parent != null && parent.length > 0 ) {
                for (AgentResourceProto.ZAID.ParentZAID ZAID1 : parent) {
                    // Each detach runs removeOrgFromPartner, which repeats the role check for the
                    // current user; a ResourceException from any child stops the loop and the
                    // account keeps its partner type.
                    removeOrgFromPartner(partnerzoid, Util.getLong(ZAID1.getZaid()));
                }
            }

            // 04. reset as org
            Accounts.getAccountURI(partnerzoid).PUT(AccountsProto.Account.newBuilder().setAccountType(AccountsConstants.AccountType.ORG.name()).build());
        } catch (ResourceException re) {
            LOGGER.log(Level.WARNING, "Could not remove partner org " + partnerzoid, re);
            throw new IAMException(IAMException.IAMErrorCode.Z101, re.getErrorMessage());
        }

        return true;
    }

    public boolean assignOrgUnderPartner(long partnerZoid, long userZoid) throws IAMException {

        if (partnerZoid == -1 || userZoid == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        User currentUser = IAMUtil.getCurrentUser();
        String[] iamAdminRole = {"IAMAdmininistrator"};
        String[] roles = {"IAMPartnerAdmin","IAMPartnerModerator"};
        // Partner admins and moderators may act only when their own org is not the target partner;
        // an IAM administrator may act on any pair.
        if ((Util.isUserinIAMRole(currentUser, roles) && currentUser != null && (currentUser.getZOID() != partnerZoid))
                || Util.isUserinIAMRole(currentUser, iamAdminRole)) {
            String userZaid = String.valueOf(userZoid), partnerZaid = String.valueOf(partnerZoid);
            AccountsProto.Account acc = RestProtoUtil.GET(Accounts.getAccountURI(userZaid));
            AccountsProto.Account partnerAcc = null;
            if (acc != null && acc.getIsEnabled()) {
                partnerAcc = RestProtoUtil.GET(Accounts.getAccountURI(partnerZaid));
                if (partnerAcc != null && partnerAcc.getIsEnabled()) {
                    try {
                        // Three conditions must all hold: the target is a partner type, the child
                        // is not itself a partner type, and checkPersonalAccount does not return
                        // -1 for the child.
                        if (AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(partnerAcc.getAccountType().toLowerCase(), false) && !AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(acc.getAccountType().toLowerCase(), false) && RestProtoUtil.checkPersonalAccount(acc) != -1L) {
                            // An org already under some partner is never reassigned; it must be
                            // removed from its current partner first.
                            if (Util.isValid(acc.getParentZaid())) {
                                return false;
                            }
                            Accounts.getAccountURI(userZaid).PUT(AccountsProto.Account.newBuilder().setParentZaid(partnerZaid).build());
                            return true;
                        }
                    } catch (ResourceException e) {
                        throw new IAMException(IAMException.IAMErrorCode.Z101, e.getErrorMessage());
                    }
                }
            }

            return false;
        }
        throw new IAMException(IAMException.IAMErrorCode.ACL01);
    }

    public boolean removeOrgFromPartner(long partnerZoid, long userZoid) throws IAMException {
        User currentUser = IAMUtil.getCurrentUser();
        // Callers pass when they are the current user's own partner (partner admin of partnerZoid)
        // or own org (org admin of userZoid); everyone else, including a missing current user,
        // must hold one of the IAM roles below.
        if ((currentUser == null || (!(currentUser.isPartnerAdmin() && currentUser.getZOID() == partnerZoid)) && !(currentUser.isOrgAdmin() && currentUser.getZOID() == userZoid))) {
            String[] roles = {"IAMPartnerAdmin","IAMPartnerModerator", "IAMAdmininistrator"};
            if (!Util.isUserinIAMRole(currentUser, roles)) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01); 
            }
        }
        try {
            String userZaid = String.valueOf(userZoid);
            String partnerZaid = String.valueOf(partnerZoid);
            AccountsProto.Account acc = Accounts.getAccountURI(userZaid).GET();
            AccountsProto.Account partnerAcc = Accounts.getAccountURI(partnerZaid).GET();
            if (acc != null && AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(partnerAcc.getAccountType().toLowerCase(),false)) {
                // The parent link is cleared only when it points at this partner, so an org
                // attached to a different partner is left alone and false is returned.
                if (Util.isValid(acc.getParentZaid()) && acc.getParentZaid().equals(partnerZaid)) {
                    // An empty parent ZAID detaches the org; Util.isValid on the parent ZAID is
                    // what assign and the other checks use to decide whether an org is already
                    // attached.
                    Accounts.getAccountURI(userZaid).PUT(AccountsProto.Account.newBuilder().setParentZaid("").build());
                    return true;
                }
            }
        } catch (ResourceException e) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, e.getErrorMessage());
        }

        return false;
    }
    
    @Override
    public long getChildOrgCount(long partnerZoid) throws IAMException {
        // Counts ZAID records whose parent ZAID equals the partner, which is the link set by
        // assignOrgUnderPartner.
        Criteria c = new Criteria(AgentResource.RESOURCE.PARENTZAID.PARENT_ZAID, (Object) partnerZoid);
        QueryString zaidURi = AgentResource.getZAIDURI().getQueryString().setCriteria(c);
        return RestProtoUtil.COUNT(zaidURi.build());
    }
    
    private void sendAddPartnerOrgNotifyMail(User currentUser,long zoid,String orgName,String orgDispName,String ipAddress, String remoteIP) throws IAMException {
        try{
            // Mail is sent only when the setting is exactly "true"; an absent setting defaults to
            // "false".
            if (!"true".equals(AccountsConfiguration.getConfiguration("enable.adminoperation.notify.email", "false"))) {
                return;
            }
            String toAddress = (String)AccountsConfiguration.NOTIFY_EMAIL.getValue();
            String subject = "New partner partner ORG added in "+Util.getIAMURL();
            Org org = Util.ORGAPI.getOrg(zoid);
            User user = Util.USERAPI.getUser(org.getOrgContact());
            String contactEmail = (user!=null)?user.getPrimaryEmail():"Org Contact Null";
            

            // ipAddress is the address the request came from directly, remoteIP the remote user's address
            String message = "Hi,<br><br><b>"+escapeHtml(currentUser.getPrimaryEmail())+"</b> has added an new partner ORG in "+Util.getIAMURL()+" from "+escapeHtml(remoteIP)+" via "+escapeHtml(ipAddress)+" on "+(new Date())+".<br><br>";
            message+="Org Contact Email : <b>"+escapeHtml(contactEmail)+"</b>("+org.getOrgContact()+")";
            message+="<br>Org Name : <b>"+escapeHtml(orgName)+"</b>("+zoid+")";
            message+="<br> Org Display Name : <b>"+escapeHtml(orgDispName)+"</b>";

            message += "<br><br> Thanks,<br>Zoho Accounts Team.<br><br>This e-mail is generated from Zoho Accounts.";

            SendMail.sendMAIL(Util.getAdminEmailId(), toAddress, subject, message);
         } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
    }

    /**
     * String.valueOf turns null into the text "null" so the method never throws; quotes are
     * escaped too, making the result usable in attribute values as well as text. For example, a<b
     * becomes a&lt;b.
     */
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Shorthand that leaves the support admin role out of the allowed roles.
     */
    private void validateCurrentUserRoleForAPIAccess(long ZOID, String invokerMethod, boolean isPartnerAdminAllowed) throws IAMException {
        validateCurrentUserRoleForAPIAccess(ZOID, invokerMethod, isPartnerAdminAllowed, false/*isSupportAdminCheckNeeded*/);
    }

    /**
     * Check whether current user has either OrgAdmin or IAMAdmin role to call a
     * API Method.
     *
     * @param ZOID the org being accessed
     * @param invokerMethod Method or Function name who calls the API
     * @param isPartnerAdminAllowed set to true if partner admin is allowed
     * @param isSupportAdminCheckNeeded set to true if support admin role is required 
     * @throws IAMException
     */
    private void validateCurrentUserRoleForAPIAccess(long ZOID, String invokerMethod, boolean isPartnerAdminAllowed, boolean isSupportAdminCheckNeeded) throws IAMException {
        User currentUser = IAMUtil.getCurrentUser();
        // An org admin acting on their own org passes at once; every other caller goes through the
        // checks below.
        if (currentUser == null || (!(currentUser.isOrgAdmin() && currentUser.getZOID() == ZOID))) {
            boolean result = false;
            Org apiOrg = null;
            if (isPartnerAdminAllowed) {
                apiOrg = Util.ORGAPI.getOrg(ZOID);
                // With partner access enabled, a partner admin passes only when the org's parent
                // ZAID equals the admin's own ZOID.
                result = (currentUser != null && (currentUser.isPartnerAdmin()) && apiOrg.getParentZAID() == currentUser.getZOID());
            }

            if (!result) {
                // The org is reused when it was already fetched for the partner check, so it is
                // loaded at most once.
                apiOrg = isPartnerAdminAllowed ? apiOrg : Util.ORGAPI.getOrg(ZOID);
                // An org with no contact (-1) is open to any caller.
                if (apiOrg != null && apiOrg.getOrgContact() == -1) {
                    result = true;
                }
            }

            String[] roles = {"IAMAdmininistrator"};
            // Support admins pass only when the caller asks for it; by default IAM administrators
            // alone may bypass.
            if (isSupportAdminCheckNeeded) {
                roles = "IAMAdmininistrator,IAMSupportAdmin".split(",");
            }
            if (!result && !Util.isUserinIAMRole(currentUser, roles)) {
                // this is unrecoverable exception
                LOGGER.log(Level.INFO, "ERROR - API Access Denied for current user role. InvokerMethod is {0}, RequestedZOID is {1}, currentUser is {2}", new Object[]{invokerMethod, ZOID, currentUser});
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
        }
    }
    
    public CentralOrgData getOrgConflictData(long zuid) throws IAMException {
        long start = System.currentTimeMillis();
        User user = Util.USERAPI.getUser(zuid);
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        CentralOrgData cod = new CentralOrgData(user.getZUID(), user.getZOID());
        // Shared across all service orgs so each member ZUID's ZOID is looked up once per call.
        Map<Long, Long> zuidZoidCacheMap = new HashMap<Long, Long>();
        // A user outside any org is checked only against their own service orgs; an org user
        // triggers a scan of every member's service orgs.
        if (!user.isOrgUser()) {
            List<ServiceOrg> sorgs = ServiceOrgUtil.getUserServiceOrgs(zuid);
            // No service orgs for a non-org user means there is nothing to compare, so no data is
            // returned.
            if (sorgs == null) {
                return null;
            }
            LOGGER.log(Level.FINE, "{0} user part of {1} no of zsoids", new Object[]{zuid, sorgs.size()});
            LOGGER.log(Level.FINER, "All ServiceOrgs of an User. ZUID : {0}, ServiceOrgs : {1}", new Object[]{zuid, sorgs});
            for (ServiceOrg sorg : sorgs) {
                ServiceOrgData sod = new ServiceOrgData(sorg);
                cod.addServiceOrgData(CentralOrgUtil.loadMembersZOIDs(sod, zuidZoidCacheMap));
            }
        } else {
            long zoid = user.getZOID();
            // Only the org super admin may check an org for conversion.
            if (!user.isOrgSuperAdmin()) {
                LOGGER.log(Level.FINE, "Non Org SuperAdmin tries to convert Central Org. ZUID: {0}, Role : {1}", new Object[]{zuid, user.getUserRole()});
                throw new IAMException(IAMException.IAMErrorCode.CORG102);
            }
            long usersCount = Util.ORGAPI.getOrgUsersCount(zoid);
            // Large orgs are refused before the per-user scan, whose cost grows with the member
            // count.
            if (usersCount > AccountsConfiguration.CENTRALORG_CONFLICT_FINDER_USERS_THRESHOLD.toIntValue()) {
                LOGGER.log(Level.FINE, "Org has more no of users to find conflicts: {0}", usersCount);
                throw new IAMException(IAMException.IAMErrorCode.CORG103);
            }
            LOGGER.log(Level.FINE, "Gonna check conflict in user''s ServiceOrg for {0} users. ZOID : {1}", new Object[]{usersCount, zoid});
            List<Long> validatedZsoids = new ArrayList<Long>();
            Iterator<UserLite> orgUsers = Util.ORGAPI.getOrgUserLitesIterator(zoid);
            while (orgUsers.hasNext()) {
                UserLite u = orgUsers.next();
                List<ServiceOrg> sorgs = ServiceOrgUtil.getUserServiceOrgs(u.getZuid());
                if (sorgs != null) {
                    for (ServiceOrg sorg : sorgs) {
                        // Service orgs shared by several members are loaded once; later members
                        // skip them.
                        if (validatedZsoids.contains(sorg.getZSOID())) {
                            continue;
                        }
                        validatedZsoids.add(sorg.getZSOID());
                        ServiceOrgData sod = new ServiceOrgData(sorg);
                        cod.addServiceOrgData(CentralOrgUtil.loadMembersZOIDs(sod, zuidZoidCacheMap));
                    }
                } else {
                    LOGGER.log(Level.FINE, "No ServiceOrgs found for User : {0}", u.getZuid());
                }
            }
        }
        LOGGER.log(Level.FINE, "Total time taken to check conflicts : {0}ms. ZUID : {1}, ZOID : {2}", new Object[]{System.currentTimeMillis() - start, zuid, user.getZOID()});
        return cod;
    }
    
    public boolean isAllowedToCreateAppAccount(long zuid, String serviceName, int orgType) throws IAMException {
        User user = IAMProxy.getInstance().getUserAPI().getUser(zuid);
        String origServiceName = serviceName;
        // Only users of a closed central org are restricted; everyone else may always create app
        // accounts.
        if (user.isCentralOrgUser()) {
            OrgPolicy op = IAMProxy.getInstance().getOrgAPI().getOrgPolicy(user.getZOID());
            if(op != null && op.isClosedCentralOrg()){
                boolean isAllowed = user.isOrgSuperAdmin();
                if (!isAllowed) {
                    // When the org type maps to a known service, that service name replaces the
                    // one passed in; the original is kept for the log.
                    AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgType, true, false);
                    if (sot != null) {
                        serviceName = sot.getServiceName();
                    }
                    // Non super admins may create the account directly only when the central org
                    // does not support the service.
                    boolean isSupportedService = CSPersistenceAPIImpl.isServiceSupportedInCentralOrg(user.getZOID(), zuid, serviceName);
                    if (!isSupportedService) {
                        isAllowed = true;
                    }
                }
                if (!isAllowed) {
                    LOGGER.log(Level.WARNING, "Not allowed to directly create AppAccount. ZOID : {0}, ZUID : {1}, Service Name : {2}, Org Type : {3}", new Object[]{user.getZOID(), user.getZUID(), origServiceName, orgType});
                }
                return isAllowed;
            }
        }
        return true;
    }
    
    public boolean associateServiceOrgToOrg(int orgType, long zsoid, int orgAdminZuid) throws IAMException {
        User user = IAMProxy.getInstance().getUserAPI().getUser(orgAdminZuid);
        // Refused only when the user is neither a central org user nor an org super admin.
        if (!user.isCentralOrgUser() && !user.isOrgSuperAdmin()) {
            throw new IAMException(IAMException.IAMErrorCode.CORG104);
        }
        return IAMProxy.getInstance().getServiceOrgAPI().migrateToOrg(orgType, zsoid, orgAdminZuid);
    }

}
