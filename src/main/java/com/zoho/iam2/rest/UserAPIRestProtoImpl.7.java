package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.SystemResource;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI {

    private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

    /**
     * @return ISC ticket object
     */
    @Override
    public ISCTicket getISCTicket(String iscTicket, boolean internal) throws IAMException {
        if(iscTicket == null || iscTicket.length() == 0){
            return null;
        }
        try {
            // Criteria INTERNAL is sent as 1 or 0 from the boolean flag.
            com.zoho.accounts.AgentResourceProto.ZAID.ZUID.ISCTicket it = (com.zoho.accounts.AgentResourceProto.ZAID.ZUID.ISCTicket) RestProtoUtil.GET(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket)
                    .getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, internal?1:0))
                    .build());

            return it == null ? null : ProtoToZliteUtil.toISCTicket(it);
        } catch (Exception ex) {
            // IAMException passes through unchanged; any other failure is wrapped as Z101 with its
            // cause.
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
            }
        }
    }

    @Override
    public List<UserAccount> getUsedAccounts(long zuid)throws IAMException{
        try{

            if(zuid == -1) return null;

            List<UserAccount> userAccounts = new ArrayList();

            SystemResource.UserAppURI userAppURI =  SystemResource.getUserAppURI()
            .getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.USERAPP.ZUID, zuid))
            .build();

            com.zoho.accounts.SystemResourceProto.UserApp userApp[] = (com.zoho.accounts.SystemResourceProto.UserApp[])userAppURI.GETS();

            if(userApp == null){
                return null;
            }
            for (com.zoho.accounts.SystemResourceProto.UserApp app : userApp) {

                // Apps with no matching service are skipped. ACCOUNT_STATUS is 1 only when the
                // per-service account exists and is enabled, otherwise 0.
                Service service = Util.SERVICEAPI.getService(IAMUtil.getInt(app.getAppId()));
                if (service != null) {
                    HashMap<String, Object> map = new HashMap(5);
                    map.put("SERVICE_ID", service.getServiceId());
                    map.put("ZUID", zuid);
                    map.put("CREATED_TIME", app.getCreatedTime());

                    UserAccount account = Util.USERAPI.getAccount(zuid, service.getServiceId());
                    map.put("ACCOUNT_STATUS", (account != null && account.isEnabled()) ? 1 : 0);

                    userAccounts.add(new UserAccount(map));
                }
            }
            return userAccounts;

        }catch (ResourceException e) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, e);
        }
    }


    @Override
    public UserAccount getUsedAccount(long zuid, String serviceName)throws IAMException{
       if(zuid==-1) return null;

       Service service = Util.SERVICEAPI.getService(serviceName);

       if(service==null) return null;

       // Matches on service id within the full used-accounts list; this is null when the ZUID is
       // -1 or the service name is unknown.
       List<UserAccount> userAccounts = Util.USERAPI.getUsedAccounts(zuid);
       if(userAccounts!=null){
            for(UserAccount ua :userAccounts){
              if(ua.getServiceId()== service.getServiceId()){
                  return ua;
              }
            }
        }
       return null;
    }

  

    public boolean changeUserTFAStatus(long changeUserZuid, String currentUserPassword, int tfaStatus)throws IAMException{

        User user = com.adventnet.iam.internal.Util.USERAPI.getUser(changeUserZuid);

        if(user == null){
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        // Role check, then password check, run before any status change, so a caller without
        // rights or with a wrong password changes nothing.
        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)){
            throw new IAMException(com.adventnet.iam.IAMException.IAMErrorCode.ACL01);
        }

        if(!Util.AUTHAPI.verifyCurrentUserPassword(currentUserPassword,null)){
            throw new IAMException(com.adventnet.iam.IAMException.IAMErrorCode.U110);
        }

        if(user.isOrgUser()){
            boolean isTFAEnableduser = com.adventnet.iam.internal.Util.USERAPI.isTFAPrefOptionEnabled(user.getZUID());
            if(isTFAEnableduser){
                // Org users map the plain status values 1 and 0 to 3 and 2 when the TFA preference
                // option is enabled, and map 3 and 2 back to 1 and 0 when it is not. Any other
                // value passes through unchanged, for example 1 becomes 3 for an enabled user, and
                // 3 becomes 1 otherwise.
                tfaStatus = (tfaStatus == 1) ? 3 : ((tfaStatus == 0) ? 2 : tfaStatus);
            }else{
               tfaStatus = (tfaStatus == 3) ? 1 : ((tfaStatus == 2) ? 0 : tfaStatus);
            }
        }else{
          // Non-org users only keep 1 (for input 1 or 3) or 0 (for anything else).
          tfaStatus = (tfaStatus == 3 || tfaStatus == 1) ? 1 : 0;
        }

        UserPreference userPref = com.adventnet.iam.internal.Util.USERAPI.getUserPreference(user.getZUID());

        if(userPref == null){

            userPref = new UserPreference();
            userPref.setZUID(user.getZUID());

        }

        // This sets the status on the local preference object only; the saved change comes from
        // changeTFAPreference with the mapped status and the current option.
        userPref.setUserTFAStatus(tfaStatus);

        return CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), tfaStatus, userPref.getTFAPrefOption());
    }

    public boolean resetTFAByAdmin(long resetUserZuid, String currentUserPassword)throws IAMException{

        User user = com.adventnet.iam.internal.Util.USERAPI.getUser(resetUserZuid);

        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)){
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }

        if(!Util.AUTHAPI.verifyCurrentUserPassword(currentUserPassword,null)){
            throw new IAMException(com.adventnet.iam.IAMException.IAMErrorCode.U110);
        }

        // If TFA is not enabled for the user, the preference is still reset to SMS with status 0
        // before TFA104 is thrown, so the stored state ends consistent even though the call fails.
        if(!Util.isTFAEnabled(user)){
            CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), 0, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);

          throw new IAMException(com.adventnet.iam.IAMException.IAMErrorCode.TFA104);
        }

        UserPreference userPref = com.adventnet.iam.internal.Util.USERAPI.getUserPreference(user.getZUID());
        
        // With no stored preference, nothing is cleared and false is returned.
        if(userPref!=null){
            String mobile;
            try {
                com.zoho.accounts.AccountsProto.Account.User.UserMobile um = PhoneUtil.getUserTFANumber(user);
                mobile = um != null ? um.getMobile() : "";
            } catch (ResourceException e) {
                throw new IAMException(e.toString());
            }

            // The TFA mobile is removed only when one was found; an absent number yields "" and is
            // skipped through the isValid check.
            if(com.adventnet.iam.internal.Util.isValid(mobile)){

                CSPersistenceAPIImpl.deleteUserMobile(user,mobile);

            }

                // Session cleanup failures are logged and do not stop the reset. When the admin
                // resets their own account, the current ticket survives and only other sessions
                // close; for another user, all of that user's sessions close. With no current
                // user, no session is closed.
                try {

                User currentUser = IAMUtil.getCurrentUser();
                if (currentUser != null) {
                    if (currentUser.getZUID() == resetUserZuid) {
                        Util.USERAPI.closeOtherSessions(resetUserZuid, IAMUtil.getCurrentTicket());
                    } else {
                        Util.USERAPI.closeAllSessions(resetUserZuid);
                    }
                }
            }catch(Exception e){
                LOGGER.log(Level.WARNING,"Exception occurred while close old sessions for the ZUID "+resetUserZuid,e);
            }

            // Secret keys exist only for the smart phone and TOTP options, so only those options
            // delete one before the preference is reset to SMS.
            if(userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE || userPref.getTFAPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP) {
                CSPersistenceAPIImpl.deleteUserSecretKey(user);
            }

            CSPersistenceAPIImpl.changeTFAPreference(user.getZUID(), 0, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);

            com.adventnet.iam.internal.Util.clearTFACredentials(user);

            return true;
        }
        return false;
    }

    @Override
    public List<User> getUsersInternal(List<String> uniqueZuids) throws IAMException {
        try {
            if (uniqueZuids == null || uniqueZuids.size() < 1) {
                return null;
            }

            List<User> userList = new ArrayList(uniqueZuids.size());
            List userZuidList = new ArrayList(uniqueZuids.size());
            userZuidList.addAll(uniqueZuids);
            //Gets all the ZUIDs from the list of ZUIDs and sub divides them according to their ZAIDs
            HashMap<String, List<String>> map = new HashMap(uniqueZuids.size());
            // ZUIDs are looked up in one IN query, bypassing the Redis cache, then grouped by
            // ZAID. Users are fetched per ZAID in separate calls, so the result order follows ZAID
            // grouping, not the input order.
            if (!userZuidList.isEmpty()) {
                Criteria c = new Criteria(AgentResource.RESOURCE.ZUID.ZUID, Criteria.Comparator.IN, userZuidList);
                com.zoho.accounts.AgentResource.ZUIDURI zuidUri = com.zoho.accounts.AgentResource.getZUIDURI("_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
                zuidUri.addHeader(RESTConstants.HTTPHeader.IGNORE_REDISCACHE, "true");
                com.zoho.accounts.AgentResourceProto.ZAID.ZUID zuidObj[] = (com.zoho.accounts.AgentResourceProto.ZAID.ZUID[]) RestProtoUtil.getAllMessages(zuidUri);

                if (zuidObj != null && zuidObj.length > 0) {
                    for (com.zoho.accounts.AgentResourceProto.ZAID.ZUID zuid : zuidObj) {
                        List<String> zuidList = map.get(zuid.getZaid());
                        if (zuidList == null) {
                            zuidList = new ArrayList();
                            map.put(zuid.getZaid(), zuidList);
                        }
                        zuidList.add(zuid.getZuid());
                    }
                }
            }
            List<User> fetchedUserList;
            //Gets the actual user objects for the ZUIDs grouped under each ZAID in the HashMap
            for (HashMap.Entry<String, List<String>> q : map.entrySet()) {
                String zaid = q.getKey();
                List<String> zuidList = q.getValue();
                fetchedUserList = this.getUsersInternalLocal(zaid, zuidList);
                if (fetchedUserList != null) {
                    userList.addAll(fetchedUserList);
                }
            }
            // An empty result is returned as null, matching the null returned for empty input.
            return userList.isEmpty() ? null : userList;
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }
        }
    }


    @Override
    public List<User> getUsersInternal(String zaid, List<String> zuidList) throws IAMException {
        return this.getUsersInternalLocal(zaid, zuidList);
    }

    public List<User> getUsersInternalLocal(String zaid, List<String> zuidList) throws IAMException {
        // A null ZAID or list gives null, but an empty list still runs a query and returns an
        // empty list.
        if (zaid == null || zuidList == null) {
            return null;
        }
        List<User> userList = new ArrayList(zuidList.size());

        com.zoho.accounts.AccountsProto.Account.User users[];
        Criteria zuidCri = new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, zuidList.toArray(new String[zuidList.size()]));
        // Only users whose status is at most 3, or equal to 5, 6 or 7, are returned. Users with
        // status 4 or above 7 are left out silently, so the list can be shorter than zuidList.
        Criteria statusCri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.LESS_EQUALS, 3).or(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 5).or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 7)).or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.EQUALS, 6));
        com.zoho.accounts.Accounts.UserURI uuri = Accounts.getUserURI(zaid).getQueryString().setCriteria(zuidCri.and(statusCri)).build();
        users = (com.zoho.accounts.AccountsProto.Account.User[]) RestProtoUtil.getAllMessages(ProtoToZliteUtil.toUserURIWithSubResources(uuri));
        if (users != null) {
            for (com.zoho.accounts.AccountsProto.Account.User user : users) {
                userList.add(ProtoToZliteUtil.toUser(user));
            }
        }
        return userList;
    }

    public boolean isCaptchaEnteredUser(long zuid)throws IAMException{
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid!=null){
            com.zoho.accounts.AccountsProto.Account.User.UserSystemProperties u = (com.zoho.accounts.AccountsProto.Account.User.UserSystemProperties) RestProtoUtil.GET(com.zoho.accounts.Accounts.getUserSystemPropertiesURI(zaid,zuid));
            return u!=null && u.getCaptchaEnteredStatus();
        }
        return false;
    }


    public List<com.zoho.accounts.AccountsProto.Account.User.Properties> getUserProperties(long zuid)throws IAMException{
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid!=null){
            com.zoho.accounts.AccountsProto.Account.User.Properties[] props =  (com.zoho.accounts.AccountsProto.Account.User.Properties[])RestProtoUtil.GETS(com.zoho.accounts.Accounts.getPropertiesURI(zaid,Long.valueOf(zuid)));
            if(props!=null)  return new ArrayList(Arrays.asList(props));
        }
        return null;
    }


    public Address getUserAddress(long zuid) throws IAMException {
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid != null){
            // Address type 2 is read here, while getUserWorkAddress falls back to type 1.
            com.zoho.accounts.AccountsProto.Account.User.Address address = (com.zoho.accounts.AccountsProto.Account.User.Address)RestProtoUtil.GET(com.zoho.accounts.Accounts.getAddressURI(zaid,zuidStr,2));
            return ProtoToZliteUtil.toAddress(address);
        }else{
            return null;
        }
    }

    public OrgLocation getUserWorkAddress(long zuid)throws IAMException{

        User user = com.adventnet.iam.internal.Util.USERAPI.getUser(zuid);

        if(user != null){
            if(user.isOrgUser()){

                com.zoho.accounts.AccountsProto.Account.User.UserLocation usrLoc = (com.zoho.accounts.AccountsProto.Account.User.UserLocation)RestProtoUtil.GET(Accounts.getUserLocationURI(user.getZaid(), zuid)
                .getQueryString()
                .build());

                // Org users with a named location get that location. Otherwise, or when the
                // location lookup returns nothing, the type 1 address is used as the work address.
                if(usrLoc!=null && IAMUtil.isValid(usrLoc.getLocationNameApl())){
                    com.zoho.accounts.AccountsProto.Account.Location loc = (com.zoho.accounts.AccountsProto.Account.Location)RestProtoUtil.GET(Accounts.getLocationURI(user.getZaid(), usrLoc.getLocationNameApl())
                    .getQueryString()
                    .build());

                    if(loc!=null)
                        return ProtoToZliteUtil.toOrgLocation(user.getZOID(), loc);
                }
            }
            com.zoho.accounts.AccountsProto.Account.User.Address address = (com.zoho.accounts.AccountsProto.Account.User.Address)RestProtoUtil.GET(com.zoho.accounts.Accounts.getAddressURI(user.getZaid(),zuid,1));
            return ProtoToZliteUtil.toOrgLocation(user.getZOID(), address);
        }
        return null;
    }

    @Override
    public UserPhone getPrimaryMobile(long zuid) throws IAMException {
        //API not needed in rest mode.
        return null;
    }


    public boolean hasVerifiedMobile(String ZUID) throws IAMException {

           String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
           if(zaid!=null){
               int count =  (int)RestProtoUtil.COUNT(com.zoho.accounts.Accounts.getUserMobileURI(zaid, ZUID)
               .getQueryString()
               .setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true))
               .build());
               // Any verified mobile counts; an unknown ZAID gives false.
               if(count > 0){
                   return true;
               }
           }
        return false;
    }

   
    public List<User> _getUsers(java.lang.Long[] zuids) throws IAMException {

        if (zuids == null || zuids.length <= 0) {
            return null;
        }
        // Drops -1 entries and duplicates while keeping first-seen order, for example {5, -1, 5,
        // 7} becomes ["5", "7"]. contains is linear, so this is quadratic in the array length.
        List<String> uniqueZuids = new ArrayList<>(zuids.length);
        String zuidStr;
        for (Long zuid : zuids) {

            // Unboxing here throws NullPointerException for a null element.
            if (zuid == -1) {
                continue;
            }
            zuidStr = String.valueOf(zuid);
            if (!uniqueZuids.contains(zuidStr)) {
                uniqueZuids.add(zuidStr);
            }
        }

        return com.adventnet.iam.internal.Util.USERAPI.getUsersInternal(uniqueZuids);
    }


    @Override
    public Iterator<Group> getUserPersonalGroupsIterator(long zuid) throws IAMException {
        throw new java.lang.UnsupportedOperationException("VOIterator is not Supported here."); 
    }


    public Iterator<com.adventnet.iam.Group> getUserOrgGroupsIterator(long zuid)throws IAMException{
           throw new java.lang.UnsupportedOperationException("VOIterator is not Supported here."); 
    }

    public List<com.adventnet.iam.Group> getUserOrgGroups(long zuid, int start, int limit)throws IAMException{
        // start must be non-negative and limit must be in 1 to the iterator threshold; anything
        // else fails with U122 before any lookup.
        if(start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()){
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        return com.adventnet.iam.internal.Util.USERAPI.internalGetUserOrgGroups(zuid, start, limit);
    }


    @Override
    public List<com.adventnet.iam.Group> internalGetUserOrgGroups(long zuid, int start, int limit) throws IAMException {

        try {
            String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
            if (zaid == null){
                return null;
            }
            Accounts.GroupURI guri = Accounts.getGroupURI(zaid);
            guri.setQueryString(guri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, zuid).and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()).or(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.DEPARTMENT.getType())))
            .addSubResource(Accounts.RESOURCE.PARENTGROUP.table()));//get all parent group values while getting the user groups
            // Members are loaded along with groups only when lazy loading is off; parent groups
            // are always requested.
            if (!Util.isEnabledLazyGroupLoading()) {
                guri.addSubResource(Accounts.RESOURCE.GROUPMEMBER.table());
            }
            Set<String> zgids = new HashSet();
            List<com.adventnet.iam.Group> userGrps = new ArrayList();
            com.zoho.accounts.AccountsProto.Account.Group[] grps = (com.zoho.accounts.AccountsProto.Account.Group[]) RestProtoUtil.GETS(guri);
            // Direct groups are counted first, so their positions come before any parent groups.
            // Parents are then walked per group, and the loop stops once limit groups are
            // collected.
            userGrps = this.checkForLimit(ProtoToZliteUtil.toGroups(grps), zgids, userGrps, start, limit);
            if (grps != null) {
                for (com.zoho.accounts.AccountsProto.Account.Group g : grps) {
                    if (g.getParentGroupCount() > 0) {
                        List<com.adventnet.iam.Group> parentGroups = Util.GROUPAPI.getAllParentGroups(Long.valueOf(g.getZgid()));
                        userGrps = this.checkForLimit(parentGroups, zgids, userGrps, start, limit);
                    }
                    // Once the page is full, further parent lookups would add nothing, so the
                    // remaining groups are not walked.
                    if (userGrps.size() == limit) {
                        break;
                    }
                }
            }
            // An empty page is reported as null rather than an empty list.
            if (userGrps.isEmpty()) {
                return null;
            }
            return userGrps;
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }
        }

    }

    /**
     * Pages over groups not yet seen: zgids carries seen ZGIDs across calls, so a group reached
     * both directly and as a parent is counted once. The running count starts at zgids.size() and
     * is bumped before comparison, so the first new group is position 1 when zgids is empty; with
     * start 0 or 1 it is kept. Groups at or past start are appended until userGroups reaches
     * limit, after which the list is returned early.
     */
    private List<com.adventnet.iam.Group> checkForLimit(List<com.adventnet.iam.Group> grps, Set<String> zgids, List<com.adventnet.iam.Group> userGroups, int start, int limit) throws IAMException {
        int i = zgids.size();
        
        if (grps != null) {
            for (Group g : grps) {
                
                if (!zgids.contains(String.valueOf(g.getZGID()))) {
                    zgids.add(String.valueOf(g.getZGID()));
                    i = i + 1;
                    if (i >= start) {
                          if (userGroups.size() == limit) {
                        return userGroups;
                    }
                        userGroups.add(g);

                    }

                }

            }
        }
        // Returns a new empty list when nothing was collected, so callers may keep passing the
        // result back in and compare its size with limit.
        return (userGroups.isEmpty() || userGroups == null)==true? new ArrayList() : userGroups;
    }

    public List<com.adventnet.iam.Group> getUserPersonalGroups(long zuid, int start, int limit)throws IAMException{
         if(start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()){
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
         return com.adventnet.iam.internal.Util.USERAPI.internalGetUserPersonalGroups(zuid, start, limit);
    }


    @Override
    public List<com.adventnet.iam.Group> internalGetUserPersonalGroups(long zuid, int start, int limit) throws IAMException {

        try {

            Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);
            Criteria criteria = new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, zuid).and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()).or(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.DEPARTMENT.getType()));
            uri = uri.getQueryString().setCriteria(criteria).build();
            // Member and invitation sub-resources are loaded eagerly only when lazy group loading
            // is off.
            if (!Util.isEnabledLazyGroupLoading()) {
                uri.addSubResource(Accounts.RESOURCE.GROUPMEMBER.table());
                uri.addSubResource(Accounts.RESOURCE.GROUPINVITATION.table());
            }
            // A value of -1 for both start and limit fetches every group without paging. The
            // public wrapper rejects -1, so only direct internal callers can ask for all groups.
            com.zoho.accounts.AccountsProto.Account.Group grps[] = ((start != -1) && (limit != -1)) ? (com.zoho.accounts.AccountsProto.Account.Group[]) RestProtoUtil.getAllMessages(uri, start, limit) : (com.zoho.accounts.AccountsProto.Account.Group[]) RestProtoUtil.getAllMessages(uri);
            if (grps == null || grps.length <= 0) {
                return null;
            }
            return ProtoToZliteUtil.toGroups(grps);
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            } else {
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }
        }

    }



    public Iterator<Group> getUserGroupsIterator(long zuid) throws IAMException {
        throw new java.lang.UnsupportedOperationException("VOIterator is not Supported here.");  
    }



}
