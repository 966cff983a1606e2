/*
 * Implements the group operations of GroupInternalAPI by building proto messages and sending them
 * through RestProtoUtil and GroupUtil to group, member, invitation, property and user resources,
 * each addressed by a zaid. Most methods first resolve the group's zaid from its ZGID or load the
 * Group through Util.GROUPAPI, then require that the group exists and is active, then check the
 * current user from IAMUtil against group-admin or role rules before writing. The many addGroup
 * overloads all end in the seven-argument addGroup, which checks the org, the caller, the owner
 * and the group limit, then creates the group and adds its members. Errors mostly follow one
 * pattern: an IAMException with code API109 becomes a soft false, -1 or null, other IAMExceptions
 * pass through, and any other exception is wrapped as Z101. The class declares no fields besides a
 * static logger, so all shared state lives in the remote resources and in the thread-local current
 * user.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.api.GroupInternalAPI;
import com.adventnet.iam.internal.BruteForceController;
import com.adventnet.iam.internal.DosControllerUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.GroupUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Many lookups here go through the static handles Util.GROUPAPI, Util.USERAPI, Util.ORGAPI and
 * Util.AUTHAPI rather than through this instance, so calls such as getGroup or addMembersInGroup
 * reach whatever implementation those handles hold, which may or may not be this class.
 */
public class GroupAPIRestProtoImpl extends Cacheable implements GroupInternalAPI
{
    private static final Logger LOGGER = Logger.getLogger(GroupAPIRestProtoImpl.class.getName());

    /**
     * Uses the group name as both name and display name, no topic, view setting "0" and both
     * permission flags true, and leaves the owner at -1 further down the chain, so the group is
     * created without an owner user id unless a later step supplies one.
     */
    @Override
    public long addGroup(Group group) throws IAMException
    {
        return addGroup(group.getZOID(), group.getGroupName(), group.getGroupName(), null, group.getDescription(), "0", true, true);
    }

    /**
     * Adds owner -1 and follows the chain; the owner only matters for department groups or for
     * calls made with no current user.
     */
    @Override
    public long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions) throws IAMException
    {
        return addGroup(ZOID, groupName, displayName, topic, description, viewMembers, sharePermissions, viewPermissions, -1L);
    }

    /**
     * Adds null moderator and member arrays so the group is created empty.
     */
    @Override
    public long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID) throws IAMException
    {
        return addGroup(ZOID, groupName, displayName, topic, description, viewMembers, sharePermissions, viewPermissions, ownerZUID, null, null);
    }

    /**
     * Same as the owner-taking overload below with owner -1, so member lists can be passed without
     * naming an owner.
     */
    @Override
    public long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions, String[] moderators, String[] members) throws IAMException
    {
        return addGroup(ZOID, groupName, displayName, topic, description, viewMembers, sharePermissions, viewPermissions, -1L, moderators, members);
    }

    @Override
    public long addGroup(long ZOID, String groupName, String displayName, String topic, String description, String viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID, String[] moderators, String[] members) throws IAMException
    {
        // Moderator and member ids arrive as decimal strings; a value that is not a number makes
        // Long.parseLong throw NumberFormatException, which nothing in this method catches, so the
        // call fails before any group is created.
        Long[] moderatorsAsLong = null;
        if(moderators != null) {
            moderatorsAsLong = new Long[moderators.length];
            int i = 0;
            for (String moderator : moderators) {
                moderatorsAsLong[i] = Long.parseLong(moderator);
                i++;
            }
        }
        Long[] membersAsLong = null;
        if(members != null) {
            membersAsLong = new Long[members.length];
            int i = 0;
            for (String member : members) {
                membersAsLong[i] = Long.parseLong(member);
                i++;
            }
        }
        // viewMembers falls back to 0 on null or on any parse failure; for example "abc" gives 0
        // and "3" gives 3. The value is carried on but addGroup1 does not forward it, so it has no
        // effect on the created group.
        int viewMembersInt = 0;
        try{
            viewMembersInt = viewMembers == null ? 0 : Integer.parseInt(viewMembers);
        }catch (Exception e) {
            viewMembersInt = 0;
        }
        return addGroup(ZOID, groupName, displayName, description, viewMembersInt, sharePermissions, viewPermissions, ownerZUID, moderatorsAsLong, membersAsLong);
    }

    /**
     * Owner-taking overload without member lists; passes nulls so addMembersInGroup later has
     * nothing to add.
     */
    @Override
    public long addGroup(long ZOID, String groupName, String displayName, String description, int viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID) throws IAMException
    {
        return addGroup(ZOID, groupName, displayName, description, viewMembers, sharePermissions, viewPermissions, ownerZUID, null, null);
    }

    @Override
    public long addGroup(long ZOID, String groupName, String displayName, String description, int viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID, Long[] moderators, Long[] members) throws IAMException
    {
        // Fixes the type to IAM and hands the flags to addGroup1; displayName stops here and is
        // not sent anywhere.
        return addGroup1(ZOID, groupName,description,viewMembers,sharePermissions,viewPermissions,ownerZUID, AccountsConstants.GroupType.IAM.getType(), moderators, members);
    }

    /**
     * Creation plus a group email. The address is validated first so an invalid one fails with
     * U104 before any group exists.
     */
    @Override
    public long addGroup(long ZOID, String groupName, String displayName, String description, int viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID, Long[] moderators, Long[] members, String groupEmail, String groupPassword) throws IAMException
    {
        if(!IAMUtil.isValidEmailId(groupEmail))
        {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }     
        long ZGID = addGroup(ZOID, groupName, displayName, description, viewMembers, sharePermissions, viewPermissions, ownerZUID, moderators, members);

        // -1 comes back when creation hit API109; then no email is attached and -1 is returned as
        // is. On success, addGroupEmail repeats the address check, refuses an address already in
        // use with U106, and requires the current user to administer the group.
        if(ZGID != -1L)
        {
            addGroupEmail(ZGID,groupEmail,groupPassword);
        }
        return ZGID;
    }

    /**
     * Like the overload above but with a caller-chosen groupType; the fixed 3, true, true given to
     * addGroup1 are dropped there.
     */
    @Override
    public long addGroup(long ZOID, String groupName, String displayName, String description, long ownerZUID, int groupType, Long[] moderators, Long[] members, String groupEmail, String groupPassword) throws IAMException 
    {
        if(!IAMUtil.isValidEmailId(groupEmail))
        {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }     
        long ZGID = addGroup1(ZOID, groupName,description,3, true, true,ownerZUID, groupType, moderators, members);

        if(ZGID != -1L)
        {
            addGroupEmail(ZGID, groupEmail,groupPassword);
        }
        return ZGID;
    }

    /**
     * IAM-type group with members and an email; follows the same validate, create, then
     * attach-email order as the overloads above.
     */
    public long addGroup(long ZOID, String groupName, String description, long ownerZUID, Long moderators[], Long members[], String groupEmail, String groupPassword) throws IAMException
    {
        if(!IAMUtil.isValidEmailId(groupEmail))
        {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }     
        long ZGID = addGroup(ZOID, groupName, description, ownerZUID, AccountsConstants.GroupType.IAM.getType(), moderators, members);

        if(ZGID != -1L)
        {
            addGroupEmail(ZGID, groupEmail,groupPassword);
        }
        return ZGID;
    }

    /**
     * A ZOID of -1 sends the call into the personal-group branch of the seven-argument addGroup,
     * where only the owner's CREATE_PERSONAL_GROUP policy is checked.
     */
    @Override
    public long addGroup(String groupName, String description, long ownerZUID, int groupType) throws IAMException
    {
        return addGroup1(-1L, groupName,description,3, true, true, ownerZUID, groupType, null, null);
	}

    /**
     * IAM-type shortcut of the seven-argument addGroup.
     */
    public long addGroup(long ZOID, String groupName, String description, long ownerZUID, Long moderators[], Long members[]) throws IAMException
    {
        return addGroup(ZOID, groupName, description, ownerZUID, AccountsConstants.GroupType.IAM.getType(), moderators, members);
	}

    /**
     * Common target of the overloads above; drops viewMembers, sharePermissions and
     * viewPermissions and passes the rest unchanged to the seven-argument addGroup.
     */
    public long addGroup1(long ZOID, String groupName, String description, int viewMembers, boolean sharePermissions, boolean viewPermissions, long ownerZUID, int groupType, Long[] moderators, Long[] members) throws IAMException
    {
        return addGroup(ZOID, groupName, description, ownerZUID, groupType, moderators, members);
	}

	/**
	 * Creates an EXTERNAL-type org group owned by the current user. Work happens only when ZOID is
	 * not -1 and a user is logged in; otherwise -1 is returned and nothing changes. The caller
	 * must be an org admin of that same org holding CREATE_ORG_GROUP (G113 otherwise, ACL01 for
	 * any other caller), and the org must be below its group limit. No members are added here.
	 */
	public long addExternalGroup(long ZOID, String groupName, String description) throws IAMException 
	{
        User currentUser = IAMUtil.getCurrentUser();
        if(ZOID != -1L && currentUser != null)
        {
            Org org = Util.ORGAPI.getOrg(ZOID);
            if(org == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.O101);
            }

            // Unlike the seven-argument addGroup, there is no partner-admin exception: the
            // caller's org must be the target org and the caller must be an org admin.
            if(ZOID == currentUser.getZOID() && currentUser.isOrgAdmin())
            {
                if(Util.AUTHAPI.isUserAllowed(currentUser.getZUID(), OrgPolicy.Policy.CREATE_ORG_GROUP.getName())  == false)
                {
                    throw new IAMException(IAMException.IAMErrorCode.G113);
                }
            }
            else
            {
                LOGGER.log(Level.WARNING, "addGroup failed. Current user org id {0} - requested org id {1} - CurrentUser zuid {2}, role {3}", new Object[]{currentUser.getZOID(), ZOID, currentUser.getZuid(), currentUser.getUserRole()} );
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }		

            OrgPolicy policy = Util.ORGAPI.getOrgPolicy(ZOID);
            long count = Util.ORGAPI.getOrgGroupsCount(ZOID);
            // The limit test uses <=, so with a maximum of 10 and 10 existing groups creation is
            // refused with G115, while with 9 it goes ahead.
            if(policy.getMaxAllowedGroups() <= count)
            {
                throw new IAMException(IAMException.IAMErrorCode.G115);
            }
            String zgid = null;
            try{
                zgid =  GroupUtil.createOrgGroup(String.valueOf(ZOID), groupName, description, AccountsConstants.GroupType.EXTERNAL,  currentUser.getZuid());
            }
            catch (IAMException ex){
                // API109 from the create call is reported as -1 rather than thrown, matching the
                // soft-failure handling used across this class.
                if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                    return -1L;
                }
                throw ex;
            }
            catch(Exception ex) {
                // A duplicate is recognised only from the message text: it must contain
                // "Duplicate" and the lowercased group name, and then becomes G103; any other
                // failure is wrapped as Z101 with the cause attached.
                if(ex.getMessage().indexOf("Duplicate") != -1 && ex.getMessage().indexOf(groupName.toLowerCase()) != -1)
                {
                    throw new IAMException(IAMException.IAMErrorCode.G103); 
                }
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }
            return Util.getLong(zgid);
        }
        return -1L;
    }

    /**
     * Central creation path. For an org group (ZOID not -1) it checks that the org exists, the
     * caller's rights, the owner's rights where required and the org's group limit; for a personal
     * group it checks the owner's CREATE_PERSONAL_GROUP policy. It then validates the type,
     * creates the group through GroupUtil and adds moderators and members through
     * Util.GROUPAPI.addMembersInGroup.
     */
    public long addGroup(long ZOID, String groupName, String description, long ownerZUID, int groupType, Long moderators[], Long members[]) throws IAMException
    {
        User currentUser = IAMUtil.getCurrentUser();
        if(ZOID != -1L)
        {
            Org org = Util.ORGAPI.getOrg(ZOID);
            if(org == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.O101);
            }
            // With no current user the caller checks are skipped entirely, and the owner checks
            // below carry the authorization instead.
            if(currentUser != null ) {
                // A caller in the target org needs CREATE_ORG_GROUP; a partner admin whose org is
                // the target's parent (getParentZAID) passes with no policy check; anyone else is
                // logged and refused with ACL01.
                if (ZOID == currentUser.getZOID()) {
                    if (Util.AUTHAPI.isUserAllowed(currentUser.getZUID(), OrgPolicy.Policy.CREATE_ORG_GROUP.getName()) == false) {
                        throw new IAMException(IAMException.IAMErrorCode.G113);
                    }
                } 
                else if (currentUser.getZOID() == org.getParentZAID() && currentUser.isPartnerAdmin()) {
                    // partner admin of the parent org is allowed
                } 
                else {
                    LOGGER.log(Level.WARNING, "addGroup failed. Current user org id {0} and requested org id {1} equal check failed", new Object[]{currentUser.getZOID(), ZOID});
                    throw new IAMException(IAMException.IAMErrorCode.ACL01);                    
                }
            }
            // Owner checks run for department groups when a caller exists, and for every group
            // type when there is none; an owner of -1 skips them. The owner must exist (U101),
            // belong to the target org (ACL01) and hold CREATE_ORG_GROUP (G113).
            if ((currentUser != null && groupType == AccountsConstants.GroupType.DEPARTMENT.getType()) || currentUser == null) {
                if (ownerZUID != -1L) {
                    User owner = Util.USERAPI.getUser(ownerZUID);
                    if (owner == null) {
                        throw new IAMException(IAMException.IAMErrorCode.U101);
                    }
                    if (ZOID == owner.getZOID()) {
                        if (Util.AUTHAPI.isUserAllowed(owner.getZUID(), OrgPolicy.Policy.CREATE_ORG_GROUP.getName()) == false) {
                            throw new IAMException(IAMException.IAMErrorCode.G113);
                        }
                    } 
                    else {
                        LOGGER.log(Level.WARNING, "addGroup failed. owner org id {0} and requested org id {1} equal check failed", new Object[]{owner.getZOID(), ZOID});
                        throw new IAMException(IAMException.IAMErrorCode.ACL01);
                    }
                }
            }
            OrgPolicy policy = Util.ORGAPI.getOrgPolicy(ZOID);
            long count = Util.ORGAPI.getOrgGroupsCount(ZOID);
            // Same <= limit rule as in addExternalGroup: reaching the maximum already blocks the
            // next group.
            if(policy.getMaxAllowedGroups() <= count)
            {
                throw new IAMException(IAMException.IAMErrorCode.G115);
            } 
            // Only department groups keep their owner; for any other org group type ownerZUID is
            // reset to -1, so below it turns into a null owner id.
            ownerZUID = groupType == AccountsConstants.GroupType.DEPARTMENT.getType() ? ownerZUID : -1L;
        } 
        else {
            if(Util.AUTHAPI.isUserAllowed(ownerZUID, OrgPolicy.Policy.CREATE_PERSONAL_GROUP.getName())  == false){
                throw new IAMException(IAMException.IAMErrorCode.G113);
            }
        }
        try {
            // -1 becomes null so GroupUtil receives no owner id.
            String ownerUserId = ownerZUID != -1L ? String.valueOf(ownerZUID) : null;
            // valueOf maps the number to a GroupType; when the returned type's number differs from
            // the request (and the request is not -1), the type is treated as unsupported and G118
            // is thrown before anything is created.
            AccountsConstants.GroupType gt = AccountsConstants.GroupType.valueOf(groupType);
            if(groupType != -1 && gt.getType() != groupType) {
                LOGGER.log(Level.WARNING, "Unsupported Group Type : {0}, ZOID : {1}, Group Name : {2}, Owner ZUID : {3}", new Object[]{groupType, ZOID, groupName, ownerZUID});
                throw new IAMException(IAMException.IAMErrorCode.G118);
            }
            String zgid;
            // ZOID -1 creates the group in the personal space; any other ZOID creates it under
            // that org.
            if(ZOID == -1L) {
                zgid = GroupUtil.createPersonalGroup(groupName, description, gt, ownerUserId);
            } else {
                zgid = GroupUtil.createOrgGroup(String.valueOf(ZOID), groupName, description, gt, ownerUserId);
            }
            long zgidLong = Util.getLong(zgid);
            // Members are added only after the group exists. If this add throws, the exception
            // reaches the handlers below although the group was already created, so the caller can
            // get an error, or -1 for API109, for a group that does exist.
            Util.GROUPAPI.addMembersInGroup(moderators, members, zgidLong);
            return zgidLong;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return -1L;
            }
            throw ex;
        }
        catch(Exception ex) {
            // Same duplicate-name mapping to G103 as in addExternalGroup.
            if(ex.getMessage().indexOf("Duplicate") != -1 && ex.getMessage().indexOf(groupName.toLowerCase()) != -1)
            {
                throw new IAMException(IAMException.IAMErrorCode.G103); 
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Returns false without any lookup for ZGID -1. Otherwise the group must exist (G101) and be
     * active (G131), and a Group message holding only the new type is sent by PUT to the group's
     * URI. No caller check is made and the type number is not validated here.
     */
    @Override
    public boolean changeGroupType(long ZGID, int groupType) throws IAMException
    {
        try{
            if(ZGID == -1L)
            {
                return false;
            }
            Group grp = Util.GROUPAPI.getGroup(ZGID);            
            if(grp == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.G101);
            }

            if(!grp.isActive())
            {
                throw new IAMException(IAMException.IAMErrorCode.G131);
            }
            Accounts.GroupURI guri = Accounts.getGroupURI(grp.getZaid(), String.valueOf(ZGID));
            AccountsProto.Account.Group g = AccountsProto.Account.Group.newBuilder()
                                                        .setGroupType(groupType)
                                                        .build();
            RestProtoUtil.PUT(guri, g);
            return true;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return false;
            }
            throw ex;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Merges both lists into one map keyed by the ZGID string; memberGroups are written second, so
     * a ZGID present in both ends up as a plain member (false).
     */
    @Override
    public void addGroupsToUser(String[] moderatedGroups, String[] memberGroups, long ZUID) throws IAMException
    {
        // merge the grps
        HashMap<String, Boolean> map = new HashMap<String, Boolean>((moderatedGroups == null ? 0 : moderatedGroups.length)+(memberGroups == null ? 0 : memberGroups.length));
        if(moderatedGroups != null)
        {
            for(String moderatedGroup : moderatedGroups)
            {
                map.put(moderatedGroup, true);
            }
        }

        if(memberGroups != null)
        {
            for(String memberGroup : memberGroups)
            {
                map.put(memberGroup, false);
            }
        }
        
        // Each group is added through addMemberInGroup with isOwner and isConfirmed false; that
        // method still confirms users whose zaid equals the group's, so only groups in another
        // zaid receive an invitation.
        for(Iterator it = map.keySet().iterator(); it.hasNext();)
        {
            long ZGID = Util.getLong((String)it.next());
            
            // Entries that Util.getLong turns into -1 are skipped rather than failing the whole
            // batch.
            if(ZGID == -1L)
            {
                continue;
            }   
            addMemberInGroup(ZGID, ZUID, false, map.get(String.valueOf(ZGID)), false);
        }
    }

    /**
     * Adds the user with the same role to each ZGID in turn, skipping -1 entries. Returns true
     * whenever the array is non-null, whatever each add returned, and false for a null array. An
     * exception from one add stops the loop with earlier groups already updated.
     */
    public boolean addUserToGroups(long zaaid, long zuid, Long[] zgids, int role) throws IAMException
    {
        if(zgids != null)
        {
            for(Long zgid : zgids) {
                if(zgid != -1L) {
                    addMemberInGroup(zaaid, zgid, zuid, role);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Wraps one ZUID in an array for the bulk addMembersInGroup. When the zaaid maps to no zaid it
     * returns false before the group or caller is looked at.
     */
    public boolean addMemberInGroup(long zaaid, long zgid, long zuid, int role) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        Long[] ZuidArray = new Long[1];
        ZuidArray[0] = zuid;
        if(zaid == null)
        {
            return false;
        }
        return addMembersInGroup(zaaid, zgid, ZuidArray, role);
    }

    /**
     * Adds one user either as a confirmed member or through an invitation. The group must exist
     * (G101) and be active (G131) and the user must exist (U101). isOwner is not used.
     * canAddMember decides whether the add happens and may throw for policy violations.
     */
    @Override
    public boolean addMemberInGroup(long ZGID, long ZUID, boolean isOwner,  boolean isModerator, boolean isConfirmed) throws IAMException
    {
        Group grp = Util.GROUPAPI.getGroup(ZGID);
        if(grp == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.G101);
        }
        if(!grp.isActive())
        {
            throw new IAMException(IAMException.IAMErrorCode.G131);
        }
        User user = Util.USERAPI.getUser(ZUID);
        if(user == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        // A user in the same zaid as the group is always confirmed, whatever isConfirmed the
        // caller passed; for example a user of the group's own org is added directly even if false
        // was passed.
        if (grp.getZaid().equals(user.getZaid())) {
            isConfirmed = true;
        }
        boolean isNonOrgMembersAllowed = isNonOrgMembersAllowed(grp);
        String zuid = String.valueOf(user.getZUID());

        // canAddMember returns false when the user already has a member row; then nothing is
        // written and false is returned.
        boolean canAddMember = canAddMember(grp,grp.getZaid(), isNonOrgMembersAllowed, zuid , user.getZaid());
        if (canAddMember) {
            try {
                String zgid = String.valueOf(grp.getZGID()); 
                // Confirmed users get a member row with moderator flag 1 or 0 and status 1; others
                // get an invitation sent to their primary email.
                if(isConfirmed) {
                    GroupUtil.addGroupMember(grp.getZaid(), zgid, zuid, ProtoConverterUtil.booleanToInt(isModerator), 1);
                } else {
                    String emailid = Util.USERAPI.getPrimaryEmail(ZUID).getEmailId();
                    GroupUtil.addGroupInvitation(grp.getZaid(), zgid, zuid, emailid); 
                } 
            } catch (IAMException ex){
                if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                    return false;
                }
                throw ex;
            }
            catch(Exception ex) {
                if(ex instanceof IAMException) {
                    throw (IAMException) ex;
                }
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }
            return true;
        }
        return false;
    }

    /**
     * Links a child group as a member of a parent. Both must resolve to a zaid (else false),
     * neither may be in the personal group space (G120), and both must share the same zaid (G119).
     */
    public boolean linkSubGroupToGroup(long parent_ZGID, long child_ZGID) throws IAMException {
        try {
            String parentzaid =  RestProtoUtil.getZAIDFromZGID(parent_ZGID);
            String childzaid =  RestProtoUtil.getZAIDFromZGID(child_ZGID);
            LOGGER.log(Level.INFO,"Obtained zgids {0} and {1}",new Object[]{parent_ZGID, child_ZGID});

            if(parentzaid == null || childzaid == null) {
                return false;
            }
            if (parentzaid.equals(AccountsConstants.PERSONAL_GROUP_SPACE) || childzaid.equals(AccountsConstants.PERSONAL_GROUP_SPACE)) {
                throw new IAMException(IAMException.IAMErrorCode.G120);
            }
            if (!parentzaid.equals(childzaid)) {
                throw new IAMException(IAMException.IAMErrorCode.G119);
            }
            // An existing member entry for the child in the parent returns false, so linking the
            // same pair twice writes nothing the second time.
            AccountsProto.Account.Group.GroupMember gm = (AccountsProto.Account.Group.GroupMember)RestProtoUtil.GET(Accounts.getGroupMemberURI(parentzaid, parent_ZGID, child_ZGID));
            if (gm != null) {
                return false;
            }
            GroupUtil.addSubGroup(parentzaid, parent_ZGID, child_ZGID);
        } catch(Exception ex) {
            if(ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
        return true;
    }

    /**
     * Removes the child's member entry from the parent after checking that both groups still load,
     * and returns the DELETE result. Unlike linking, it checks neither the personal space nor zaid
     * equality.
     */
    public boolean unlinkSubGroupFromGroup(long parent_ZGID, long child_ZGID) throws IAMException {
        try {
            String parentzaid =  RestProtoUtil.getZAIDFromZGID(parent_ZGID);
            String childzaid =  RestProtoUtil.getZAIDFromZGID(child_ZGID);
            LOGGER.log(Level.INFO,"Obtained zgids {0} and {1}",new Object[]{parent_ZGID, child_ZGID});

            AccountsProto.Account.Group p_grp = (AccountsProto.Account.Group)RestProtoUtil.GET(Accounts.getGroupURI(parentzaid, parent_ZGID));
            AccountsProto.Account.Group ch_grp = (AccountsProto.Account.Group)RestProtoUtil.GET(Accounts.getGroupURI(childzaid, child_ZGID));
            if(p_grp == null || ch_grp == null) {
                return false;
            }
            return RestProtoUtil.DELETE(Accounts.getGroupMemberURI(parentzaid, parent_ZGID, child_ZGID));
        } catch(Exception ex) {
            if(ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Proto form of the policy test. A null group allows nothing. A group whose createdBy is set
     * and not -1 follows that creator's CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS policy. A group with
     * no createdBy, or with -1, allows non-org members.
     */
    protected boolean isNonOrgMembersAllowed(AccountsProto.Account.Group g) throws IAMException
    {
        if(g == null) {
            return false;
        }
        long createdBy =  -1;
        // The assignment inside the condition parses createdBy once; a value that is not a number
        // makes parseLong throw.
        if(g.hasCreatedBy() && (createdBy = Long.parseLong(g.getCreatedBy())) != -1) {
            return Util.AUTHAPI.isUserAllowed(createdBy, OrgPolicy.Policy.CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS.getName());
        }
        return true;
    }

    /**
     * Decides whether memberZuid may join grp. It returns false when grp is null or when the
     * member row already exists, and returns true otherwise; rule violations throw instead of
     * returning false. Personal-space groups of a non-IAM type pass at once, skipping even the
     * duplicate check.
     */
    private boolean canAddMember(Group grp, String groupZaid, boolean isNonOrgMembersAllowed, String memberZuid, String memberZaid) throws IAMException {
        if(grp == null) {
            return false;
        }
        if(grp != null && AccountsConstants.PERSONAL_GROUP_SPACE.equals(groupZaid) && grp.getType() != AccountsConstants.GroupType.IAM.getType()) {
            return true;
        }
        String ownerZaid = null;
        // ownerZaid stays null when the group's owner ZUID is not valid, and the personal-space
        // rules below then depend on that null.
        if(Util.isValid(grp.getGroupOwnerZUID())) {
            ownerZaid = RestProtoUtil.getZAIDFromZUID(grp.getGroupOwnerZUID()); 
        }

        // Org groups take only members whose zaid equals the group's zaid, otherwise G106.
        if(!AccountsConstants.PERSONAL_GROUP_SPACE.equals(groupZaid)) {
            if(!groupZaid.equals(memberZaid)) {
                throw new IAMException(IAMException.IAMErrorCode.G106); 
            }
        }
        else {
            // In the strict branch the member must share the owner's zaid; a null ownerZaid never
            // matches, so an ownerless strict group rejects every member with Z101.
            if(!isNonOrgMembersAllowed) {
                if(memberZaid == null || !memberZaid.equals(ownerZaid)) {                
                    throw new IAMException(IAMException.IAMErrorCode.Z101);
                }
            }
            else {
                // In the permissive branch a member from another zaid must personally hold
                // CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS; with no owner zaid the test is skipped
                // and anyone passes.
                if(Util.isValid(ownerZaid) && !ownerZaid.equals(memberZaid)) {
                    if(!Util.AUTHAPI.isUserAllowed(Long.parseLong(memberZuid), OrgPolicy.Policy.CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS.getName())) {
                        throw new IAMException(IAMException.IAMErrorCode.Z101);
                    }
                }
            }
        }
        AccountsProto.Account.Group.GroupMember gm = (AccountsProto.Account.Group.GroupMember) RestProtoUtil.GET(Accounts.getGroupMemberURI(groupZaid, grp.getZGID(), memberZuid));
        if(gm != null) {
            return false;
        }
        return true;
    }

    /**
     * Status 1 means confirmed; any other value, for example 0, goes through the boolean overload
     * with isConfirmed false.
     */
    public boolean addMemberInGroup(long ZGID, long ZUID, boolean isOwner, boolean isModerator, int status) throws IAMException
    {
        return addMemberInGroup(ZGID, ZUID, isOwner, isModerator, status == 1);
	}

    /**
     * Bulk add with one role for all ZUIDs. The rows are written under the zaid derived from
     * zaaid, not the group's own zaid. The group must exist and be active; inactive users are left
     * out silently; returns true only when at least one member was sent.
     */
    public boolean addMembersInGroup(long zaaid, long ZGID, Long[] ZUIDs, int role) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        Group grp = Util.GROUPAPI.getGroup(ZGID);
        if(grp == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.G101);
        }
        if(!grp.isActive())
        {
            throw new IAMException(IAMException.IAMErrorCode.G131);
        }
        User currentUser = IAMUtil.getCurrentUser();
        GroupMember gm = currentUser != null ? Util.GROUPAPI.getGroupMember(ZGID, currentUser.getZUID()) : null;
        // && binds tighter than ||, so this reads: no caller, or the caller is neither an org
        // admin of this zaid nor a moderator of the group; either case is refused with ACL01.
        if(currentUser == null || 
          !(currentUser.isOrgAdmin() && currentUser.getZaid().equals(zaid)) &&
          !(gm != null && gm.isModerator())
           ) 
        {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }

        int membersLength = (ZUIDs == null ? 0 : ZUIDs.length);
        if (membersLength > 0) {
            List<AccountsProto.Account.Group.GroupMember> gmsList = new ArrayList<AccountsProto.Account.Group.GroupMember>();
            for (long member_Zuid : ZUIDs) {
                String memberZuidStr = String.valueOf(member_Zuid);
                User u = Util.USERAPI.getUser(member_Zuid);
                // Each ZUID is loaded separately, one remote lookup per user, and only active
                // users are kept.
                if(u.isActive())
                {
                    AccountsProto.Account.Group.GroupMember gmem = AccountsProto.Account.Group.GroupMember.newBuilder()
                                                                                    .setZuid(memberZuidStr)
                                                                                    .setIsModerator(role)
                                                                                    .setIsActive(1)
                                                                                    .build();
                    gmsList.add(gmem);
                }
            }

            try{
                if(gmsList.size() > 0)
                {
                    // Invitations are passed as null because this path writes confirmed members
                    // only.
                    GroupUtil.addGroupMembers(zaid, String.valueOf(grp.getZGID()), gmsList.toArray(new AccountsProto.Account.Group.GroupMember[gmsList.size()]), null);
                    return true;
                }
            }catch(Exception ex) {
                if(ex instanceof IAMException) {
                    throw (IAMException) ex;
                }
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);   
            }
        }
        return false;
    }

	/**
	 * Bulk add from string ZUIDs. When both arrays are null or empty nothing happens, not even a
	 * group lookup. Moderators are written into the map after members, so a ZUID in both lists
	 * becomes a moderator. Every candidate goes through canAddMember, which can throw and abort
	 * the whole batch before anything is written.
	 */
	@Override
	 public void addMembersInGroup(String[] moderators, String[] members, long ZGID) throws IAMException
    {
        int membersLength = (members == null ? 0 : members.length);
        int moderatorLength = (moderators == null ? 0 : moderators.length);

        if(moderatorLength > 0 || membersLength > 0) {
            Group grp = Util.GROUPAPI.getGroup(ZGID);
            if(grp == null) {
                throw new IAMException(IAMException.IAMErrorCode.G101);
            }
            if(!grp.isActive()) {
                throw new IAMException(IAMException.IAMErrorCode.G131);
            }

            boolean isConfirmed = false;
            // Only the pair personal space plus IAM type leaves isConfirmed false; for example an
            // org IAM group gets member rows, while a personal IAM group gets invitations.
            if( !AccountsConstants.PERSONAL_GROUP_SPACE.equals(grp.getZaid()) || grp.getType() != AccountsConstants.GroupType.IAM.getType()) {
                isConfirmed = true;
            }

            boolean isNonOrgMembersAllowed = isNonOrgMembersAllowed(grp);

            HashMap<String, Boolean> map = new HashMap<String, Boolean>(membersLength+moderatorLength);
            if(members != null)
            {
                for(String member : members)
                {
                    // Null entries are skipped; the Long[] overload below can produce them as
                    // trailing slots.
                    if(member != null)
                    {
                        map.put(member, false);
                    }
                }
            }

            if(moderators != null)
            {
                for(String moderator : moderators)
                {
                    if(moderator != null)
                    {
                        map.put(moderator, true);
                    }
                }
            }

            List<AccountsProto.Account.Group.GroupMember> gmsList = new ArrayList<AccountsProto.Account.Group.GroupMember>();
            List<AccountsProto.Account.Group.GroupInvitation> gisList = new ArrayList<AccountsProto.Account.Group.GroupInvitation>();            
            for(Iterator it = map.keySet().iterator(); it.hasNext();)
            {
                long memberZUID = Util.getLong((String)it.next()); 
                if(memberZUID == -1L)
                {
                    continue;
                }  
                String memberZUIDStr = String.valueOf(memberZUID);
                // The member's zaid is looked up per ZUID, one remote call each, for
                // canAddMember's zaid rules.
                String memberZaid = RestProtoUtil.getZAIDFromZUID(memberZUIDStr);  
                boolean canAddMember = canAddMember(grp,grp.getZaid(), isNonOrgMembersAllowed, memberZUIDStr, memberZaid);   
                if(canAddMember) {
                     if(isConfirmed) {
                        AccountsProto.Account.Group.GroupMember gm = AccountsProto.Account.Group.GroupMember.newBuilder()
                                                                                        .setZuid(memberZUIDStr)
                                                                                        .setIsModerator(map.get(memberZUIDStr) ? 1 : 0)
                                                                                        .setIsActive(1)
                                                                                        .build();
                        gmsList.add(gm);
                    } else {
                        UserEmail primaryEmail = Util.USERAPI.getPrimaryEmail(memberZUID);
                        // Users with no primary email are skipped rather than invited.
                        if(primaryEmail != null) {
                            String emailid = primaryEmail.getEmailId();
                            AccountsProto.Account.Group.GroupInvitation gi = AccountsProto.Account.Group.GroupInvitation.newBuilder()
                                                                        .setInviteZuid(memberZUIDStr)
                                                                        .setInviteEmailId(emailid)
                                                                        .setInviteStatus(0)
                                                                        .build();
                            gisList.add(gi);
                        }
                    }
                }
            }
            try {
                // One GroupUtil call writes both lists together, and no call is made when both are
                // empty.
                if(gmsList.size() > 0 || gisList.size() > 0) {
                    GroupUtil.addGroupMembers(grp.getZaid(), String.valueOf(grp.getZGID()), gmsList.toArray(new AccountsProto.Account.Group.GroupMember[gmsList.size()]), gisList.toArray(new AccountsProto.Account.Group.GroupInvitation[gisList.size()]));
                }
            } catch(Exception ex) {
                if(ex instanceof IAMException) {
                    throw (IAMException) ex;
                }
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }
        }
    }

	/**
	 * Converts Long ZUIDs to strings, dropping -1. The arrays keep their full length, so dropped
	 * entries leave nulls at the end, which the String overload skips; for example {5, -1, 7}
	 * becomes {"5", "7", null}.
	 */
	@Override
    public void addMembersInGroup(Long[] moderators, Long[] members, long ZGID) throws IAMException
    {
        String[] moderatorsAsString = null;
        if(moderators != null && moderators.length > 0){
            moderatorsAsString = new String[moderators.length];
            int i = 0;
            for (Long moderator : moderators) {
                if (moderator != -1L){
                    moderatorsAsString[i] = String.valueOf(moderator);
                    i++;
                }
            }
        }
        String[] membersAsString = null;
        if(members != null && members.length > 0) {
            membersAsString = new String[members.length];
            int i = 0;
            for (Long member : members) {
                if (member != -1L) {
                    membersAsString[i] = String.valueOf(member);
                    i++;
                }
            }
        }
        addMembersInGroup(moderatorsAsString, membersAsString, ZGID);
    }

	/**
	 * Older name for updateGroupMemberRole; level is passed as the role.
	 */
	@Override
    public boolean changeUserLevel(long ZUID, long ZGID, int level) throws IAMException
    {
        return updateGroupMemberRole(ZUID, ZGID, level);
    }

	/**
	 * Sends by PUT a GroupMember message carrying only the moderator flag to the member's URI.
	 * There is no existence, activity or caller check here; false comes back only for an unknown
	 * zaid or an API109 failure.
	 */
	@Override
    public boolean updateGroupMemberRole(long ZUID, long ZGID, int role) throws IAMException
    {
        try {
            String zaid =  RestProtoUtil.getZAIDFromZGID(ZGID);
            if(zaid == null) {
                return false;
            }
            AccountsProto.Account.Group.GroupMember gm = AccountsProto.Account.Group.GroupMember.newBuilder()
                                    .setIsModerator(role)
                                    .build();
            RestProtoUtil.PUT(Accounts.getGroupMemberURI(zaid, ZGID, ZUID), gm);
            return true;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return false;
            }
            throw ex;
        }
        catch(Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

	/**
	 * Group form of the policy test: a group with a ZOID refuses non-org members, an ownerless
	 * personal group allows them, and otherwise the owner's CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS
	 * policy decides.
	 */
	protected boolean isNonOrgMembersAllowed(Group g) throws IAMException
	{
        if(g.getZOID() != -1L)
        {
            // org groups take no non-org members
            return false;
        }
        GroupMember owner = g.getOwner();
        if(owner == null)
        {
            return true;
        }
        
        return Util.AUTHAPI.isUserAllowed(owner.getZUID(), OrgPolicy.Policy.CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS.getName());
    }

	/**
	 * Accepts an invitation for user. The membership policy is checked first; a user who fails is
	 * removed through deleteMemberFromGroup and Z101 is thrown. Then the invitation for emailId
	 * must exist and, if it names an invited ZUID, that must be this user (G132). Last, the
	 * invitation status is set to 1 and a member row with moderator 0 and status 1 is written.
	 */
	@Override
    public boolean confirmGroupMembership(long ZGID, User user, String emailId) throws IAMException
    {
        try{
        Group g = Util.GROUPAPI.getGroup(ZGID);

        boolean isNonOrgMembersAllowed = isNonOrgMembersAllowed(g);
        GroupMember owner = g.getOwner();
        // ownerZOID stays -1 for ownerless groups, so in the strict branch only a user whose ZOID
        // is also -1 matches.
        long ownerZOID =  -1L;
        if(owner != null) { 
            ownerZOID = Util.USERAPI.getZOID(owner.getZUID());
        }
        long memberZOID = user.getZOID();
        if(!isNonOrgMembersAllowed)
        {
            // For example with owner ZOID 100 and member ZOID 200 under the strict policy, the
            // member is removed and Z101 is thrown.
            if(memberZOID != ownerZOID) {
                deleteMemberFromGroup(user.getZUID(), ZGID);
                throw new IAMException(IAMException.IAMErrorCode.Z101, "Policy doesn't support to add non org users");
            }
        }
        else {
            // A user with ZOID -1 is never rejected in the permissive branch; others are rejected
            // only when the group has an owner in a different org and the user lacks the policy.
            if (memberZOID != -1L) {
                if(g.getOwner() != null && ownerZOID != memberZOID && !Util.AUTHAPI.isUserAllowed(user.getZUID(), OrgPolicy.Policy.CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS.getName())) {
                    deleteMemberFromGroup(user.getZUID(), ZGID);
                    throw new IAMException(IAMException.IAMErrorCode.Z101, user.getZUID() + "'s policy doesn't allow to add in the group");
                }
            }
        }
        AccountsProto.Account.Group.GroupInvitation gi = null;
        Accounts.GroupInvitationURI giuri;
        String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
        // An emailId that IAMUtil.isValid rejects returns false without touching any invitation.
        if(IAMUtil.isValid(emailId))
        {   
            giuri = Accounts.getGroupInvitationURI(zaid, ZGID, emailId);
            gi = giuri.GET();
            if(gi == null) 
            {
                return false;
            }
            else if(IAMUtil.getLong(gi.getInviteZuid()) != -1L && IAMUtil.getLong(gi.getInviteZuid()) != user.getZUID())
            {
                throw new IAMException(IAMException.IAMErrorCode.G132);
            }
        }
        else
        {
            return false;
        }
        // mergeFrom copies the stored invitation so only the status changes, and the PUT is
        // addressed with the stored email id rather than the argument.
        gi = AccountsProto.Account.Group.GroupInvitation.newBuilder().mergeFrom(gi)
                        .setInviteStatus(1)
                        .build();
        RestProtoUtil.PUT(Accounts.getGroupInvitationURI(zaid, ZGID, gi.getInviteEmailId()), gi);
        AccountsProto.Account.Group.GroupMember gm = AccountsProto.Account.Group.GroupMember.newBuilder()
                                                .setZuid(user.getZuid())
                                                .setIsModerator(0)
                                                .setIsActive(1)
                                                .build();
        RestProtoUtil.POSTonPUT(Accounts.getGroupMemberURI(zaid, ZGID, user.getZuid()),  gm);                                   
        return true;
    }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return false;
            }
            throw ex;
        }
        catch(Exception ex){
            if(ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

	/**
	 * Deletes a group after unlinking it from its subgroups and its parents. The ACL check is
	 * skipped when the thread-local "ignore_api_acl" holds the string "true"; otherwise the caller
	 * must be a group admin or hold one of the listed roles for the group's org.
	 */
	@Override
    public boolean deleteGroup(long ZGID) throws IAMException
    {
        try{
            Group grp = Util.GROUPAPI.getGroup(ZGID);            
            if(grp == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.G101);
            }
            if(!Boolean.TRUE.toString().equals(ThreadLocalObjects.getThreadLocal("ignore_api_acl"))){
                String roles[] = {"IAMAdmininistrator", "IAMSupportAdmin"};
                if(IAMUtil.getCurrentUser() == null || 
                    (!grp.isGroupAdmin(IAMUtil.getCurrentUser().getZUID()) && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), grp.getZOID(), true, roles))){
                    throw new IAMException(IAMException.IAMErrorCode.ACL01);
                }
            }
            // Each link is removed through unlinkSubGroupFromGroup before the group delete, so no
            // member entry in another group still refers to this ZGID afterwards.
            if(hasSubGroups(ZGID)) {
                List<Group> subGroups = Util.GROUPAPI.getSubGroups(ZGID);
                for(Group subGroup : subGroups) {
                    unlinkSubGroupFromGroup(ZGID, subGroup.getZGID());
                }
            }
            if(isSubGroup(ZGID)) {
                List<Group> ancestors = Util.GROUPAPI.getDirectParentGroups(ZGID);
                for(Group anc : ancestors) {
                    unlinkSubGroupFromGroup(anc.getZGID(), ZGID);
                }
            }
            // False is returned, with links already removed, when the DELETE reports failure.
            if(RestProtoUtil.DELETE(Accounts.getGroupURI(grp.getZaid(),ZGID)))
            {
                // A group may also exist as a user record under its ZGID, created by
                // addGroupEmail; that record's email and screen name are deleted and its status is
                // set to 4.
                Accounts.UserURI userUri = Accounts.getUserURI(grp.getZaid(), ZGID);
                AccountsProto.Account.User user = (AccountsProto.Account.User)RestProtoUtil.GET(userUri);

                if(user != null) {
                    RestProtoUtil.DELETE(Accounts.getUserEmailURI(grp.getZaid(), ZGID));
                    RestProtoUtil.DELETE(Accounts.getScreenNameURI(grp.getZaid(), ZGID));
                    RestProtoUtil.PUT(userUri,AccountsProto.Account.User.newBuilder()
                                                    .setUserStatus(4)
                                                    .build());
                }
                return true;
            }
            return false;
        }        
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return false;
            }
            throw ex;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Removes the stored photo of type GROUP keyed by the ZGID string; a ResourceException from
     * the photo store becomes Z101. No caller check is made.
     */
    public boolean deleteGroupLogo(long ZGID) throws IAMException
    {
        try {
            return SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(String.valueOf(ZGID),PhotoUtil.Type.GROUP));
        } catch (ResourceException ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Removes both the invitation addressed to the ZUID and the member row, and reports true when
     * either delete succeeded, so a user who was only invited still counts as removed.
     */
    @Override
    public boolean deleteMemberFromGroup(long ZUID, long ZGID) throws IAMException
    {
        try{
            Group grp = Util.GROUPAPI.getGroup(ZGID);            
            if(grp == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.G101);
            }
            // The caller must be a group admin or be allowed by isAPIAllowedForCurrentUserRole for
            // the group's org; otherwise ACL01.
            if((IAMUtil.getCurrentUser() != null) && (grp.isGroupAdmin(IAMUtil.getCurrentUser().getZUID()) || CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(),grp.getZOID(),false,null)))
            {
                boolean isInvDeleted = RestProtoUtil.DELETE(Accounts.getGroupInvitationURI(grp.getZaid(), ZGID)
                                                            .getQueryString()
                                                            .setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID,ZUID))
                                                            .build());
                // Both deletes run before their results are combined, so a failed invitation
                // delete does not stop the member delete.
                boolean isMemberDeleted = RestProtoUtil.DELETE(Accounts.getGroupMemberURI(grp.getZaid(), ZGID, ZUID));
                return isInvDeleted || isMemberDeleted;
            }
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return false;
            }
            throw ex;
        }
        catch(Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Batch form of deleteMemberFromGroup with the same ACL rule and the same true-if-either
     * result. Both deletes use an IN criterion over the ZUID list; the cast to Object[] spreads
     * the Long array as the criterion's values.
     */
    public boolean deleteMembersFromGroup(long ZGID, Long[] memberZUIDs) throws IAMException
    {
        try{
            boolean isInvDeleted = false;
            boolean isMemberDeleted = false;
            Group grp = Util.GROUPAPI.getGroup(ZGID);            
            if(grp == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.G101);
            }
            if((IAMUtil.getCurrentUser() != null) && (grp.isGroupAdmin(IAMUtil.getCurrentUser().getZUID()) || CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(),grp.getZOID(),false,null)))
            {
                Criteria invitationCriteria = new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, Criteria.Comparator.IN, (Object[]) memberZUIDs);
                Criteria memberCriteria = new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) memberZUIDs);

                isInvDeleted = RestProtoUtil.DELETE(Accounts.getGroupInvitationURI(grp.getZaid(), ZGID)
                                                        .getQueryString()
                                                        .setCriteria(invitationCriteria)
                                                        .build());
                isMemberDeleted = RestProtoUtil.DELETE(Accounts.getGroupMemberURI(grp.getZaid(), ZGID)
                                                        .getQueryString()
                                                        .setCriteria(memberCriteria)
                                                        .build());
                return isInvDeleted || isMemberDeleted;
            }
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return false;
            }
            throw ex;
        }
        catch(Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }

    }

	/**
	 * Lists pending invitations (status 0) converted to GroupMember objects; returns null, not an
	 * empty list, when the zaid is unknown or there are none.
	 */
	@Override
	public List<GroupMember> getInvitedMembers(long ZGID) throws IAMException
    {
        try {
            String zgid = String.valueOf(ZGID);
            String zaid =  RestProtoUtil.getZAIDFromZGID(zgid);
            if(zaid == null) {
                return null;
            }

            Accounts.GroupInvitationURI giuri = Accounts.getGroupInvitationURI(zaid,zgid)
                                                .getQueryString()
                                                .setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS,0))
                                                .build();
            AccountsProto.Account.Group.GroupInvitation[] gis = (AccountsProto.Account.Group.GroupInvitation[])RestProtoUtil.GETS(giuri);
            if(gis == null || gis.length  <= 0) {
                return null;
            } 
            return ProtoToZliteUtil.toGroupMembers(zaid, zgid, new ArrayList<AccountsProto.Account.Group.GroupInvitation>(Arrays.asList(gis)));
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return null;
            }
            throw ex;
        }
        catch(Exception ex){
            if(ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

	/**
	 * Same pending-invitation query as getInvitedMembers but returns only the email ids; an
	 * unknown zaid or no invitations both give null.
	 */
	public List<String> getInvitedMemberEmailIDs(long ZGID) throws IAMException
    {
        try {
            String zgid = String.valueOf(ZGID);
            String zaid =  RestProtoUtil.getZAIDFromZGID(zgid);
            List<String> emails = new ArrayList<String>();
            if(zaid != null) {
                Accounts.GroupInvitationURI  giuri = Accounts.getGroupInvitationURI(zaid,zgid)
                                                .getQueryString()
                                                .setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS,0))
                                                .build();
                AccountsProto.Account.Group.GroupInvitation[] gis = (AccountsProto.Account.Group.GroupInvitation[])RestProtoUtil.GETS(giuri);
                if(gis != null && gis.length > 0) {
                    for (AccountsProto.Account.Group.GroupInvitation gi : gis){
                        emails.add(gi.getInviteEmailId());
                    }
                }
            }
            return emails.isEmpty() ? null : emails;
        }
         catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return null;
            }
            throw ex;
        }
        catch(Exception ex){
            if(ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

	/**
	 * Reads member entries of TYPE 2, whose zuid field holds a child ZGID, and loads each child
	 * through Util.GROUPAPI.getGroup. More than 5 direct subgroups is an error (G121), not a
	 * truncation. There is no try/catch, so remote failures propagate as thrown.
	 */
	@Override   
    public List<Group> getSubGroups(long ZGID) throws IAMException
    {
        String zgid = String.valueOf(ZGID);
        String zaid =  RestProtoUtil.getZAIDFromZGID(zgid);
        if(zaid == null) {
            return null;
        }
        AccountsProto.Account.Group.GroupMember[] gms = (AccountsProto.Account.Group.GroupMember[])RestProtoUtil.GETS(Accounts.getGroupMemberURI(zaid, zgid)
                                                                            .getQueryString()
                                                                            .setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE,2))
                                                                            .build());
        if(gms != null) {
            if(gms.length > 5) {
                throw new IAMException(IAMException.IAMErrorCode.G121);
            }
            List<Group> subGroupList = new ArrayList<Group>();
            for(AccountsProto.Account.Group.GroupMember gm : gms) {
                Group g = Util.GROUPAPI.getGroup(Long.valueOf(gm.getZuid()));
                subGroupList.add(g);
            }
            return subGroupList.isEmpty() ? null : subGroupList;
        }
        return null;
    }

    /**
     * Collects every descendant: for each direct child, recurses through
     * Util.GROUPAPI.getAllSubGroups and stores groups in a LinkedHashMap keyed by ZGID, so each
     * appears once in discovery order. A direct child already collected through an earlier branch
     * is not expanded again.
     */
    @Override
    public List<Group> getAllSubGroups(long ZGID) throws IAMException
    {
        try{
            String zaid =  RestProtoUtil.getZAIDFromZGID(ZGID);
            if(zaid == null) {
                return null;
            }
            List<Group> d_subGroups = Util.GROUPAPI.getSubGroups(ZGID);
            if(d_subGroups == null) {
                return null;
            }
            LinkedHashMap<String, Group> subGroupMap = new LinkedHashMap<String, Group>();
            for(Group subGrp : d_subGroups) {
                List<Group> subGroups = new ArrayList<Group>();
                // For example A with children B and C, where B has child C: B is stored, its
                // recursion adds C, and C at the top level is then skipped, giving [B, C].
                if(!subGroupMap.containsKey(String.valueOf(subGrp.getZGID())) || subGroupMap.isEmpty()) {
                    subGroupMap.put(String.valueOf(subGrp.getZGID()),subGrp);
                    if(hasSubGroups(subGrp.getZGID())) {
                        subGroups = Util.GROUPAPI.getAllSubGroups(subGrp.getZGID());
                    }
                    if(subGroups != null && !subGroups.isEmpty()) {
                        for(Group g : subGroups) {
                            subGroupMap.put(String.valueOf(g.getZGID()) ,g);
                        }
                    } 
                }
                // The size check runs after each direct child, so more than 100 collected groups
                // throws G123 even if later branches would add nothing.
                if(subGroupMap.size() > 100) {
                    throw new IAMException(IAMException.IAMErrorCode.G123); 
                }
            }
            return !subGroupMap.isEmpty() ? new ArrayList<Group>(subGroupMap.values()) : null;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return null;
            }
            throw ex;
        }
        catch(Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }    
    }

    /**
     * Returns the name of the group that the ordered GET yields, from the org's IAM-type groups
     * sorted on CREATED_TIME with the false flag. ZOID -1 is refused with O101; the ZOID is passed
     * straight to getGroupURI.
     */
    public String getLastAddedGroupName(long ZOID) throws IAMException
    {
        try{
            if(ZOID == -1L)
            {
               throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
            }            
            Accounts.GroupURI guri = Accounts.getGroupURI(ZOID);
            guri.setQueryString(guri.getQueryString()
                            .setCriteria(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()))
                            .setOrderBy(Accounts.RESOURCE.GROUP.CREATED_TIME.column(), false));
            AccountsProto.Account.Group g = (AccountsProto.Account.Group) RestProtoUtil.GET(guri);
            if(g == null) {
                return null;
            }
            return g.getGroupName();
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return null;
            }
            throw ex;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

	/**
	 * With lazy loading on, only the group itself is fetched; otherwise toGroupURIWithSubResources
	 * widens the URI so sub-resources come back in the same GET. Returns null for an unknown zaid
	 * or on API109.
	 */
	@Override
    public Group getGroup(long ZGID) throws IAMException
    {
        try{
            String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
            if(zaid == null) {
                return null;
            }
            AccountsProto.Account.Group g;
            Accounts.GroupURI guri = Accounts.getGroupURI(zaid, ZGID);
            if(Util.isEnabledLazyGroupLoading()) {
                g = (AccountsProto.Account.Group)RestProtoUtil.GET(guri);
            }else{   
                g = (AccountsProto.Account.Group)RestProtoUtil.GET(ProtoToZliteUtil.toGroupURIWithSubResources(guri));
            }
            return ProtoToZliteUtil.toGroup(g);
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return null;
            }
            throw ex;
        }
        catch(Exception ex) {
            if(ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Returns only the first page, sized by getProxyAPIResultsThreshold, through iGetGroupMembers.
     */
    @Override
    public List<GroupMember> getGroupMembers(long ZGID) throws IAMException 
    {
        return Util.GROUPAPI.iGetGroupMembers(ZGID, 0, Util.getProxyAPIResultsThreshold());
    }

	/**
	 * True when the logo resource returns anything; false for an unknown zaid or on API109.
	 */
	@Override
    public boolean isGroupLogoExists(long ZGID) throws IAMException
    {
        try {
            String zaid =  RestProtoUtil.getZAIDFromZGID(ZGID);
            if(zaid == null) {
                return false;
            }
            Accounts.GroupLogoURI guri = Accounts.getGroupLogoURI(zaid, ZGID);
            return RestProtoUtil.GET(guri) != null;        
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return false;
            }
            throw ex;
        }
        catch(Exception ex) {
            if(ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Name-only update; a null description leaves the description unchanged.
     */
    public boolean updateGroupName(long ZGID, String newName) throws IAMException
    {
        return updateGroup(ZGID, newName, null);
    }
    
    /**
     * Updates name and description, where null means keep. The group must exist and be active, and
     * the caller must be a group admin or be allowed by isAPIAllowedForCurrentUserRole (ACL01
     * otherwise).
     */
    public boolean updateGroup(long ZGID, String newName, String description) throws IAMException
    {
        try{
            Group grp = Util.GROUPAPI.getGroup(ZGID);
            if(grp == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.G101);
            }

            if(!grp.isActive())
            {
                throw new IAMException(IAMException.IAMErrorCode.G131);
            }
            if((IAMUtil.getCurrentUser() != null) && (grp.isGroupAdmin(IAMUtil.getCurrentUser().getZUID()) || CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), grp.getZOID(), false, null)))
            {
                // A PUT is sent only with fields that actually differ, so repeating the current
                // name returns true without any remote write.
                boolean doPut = false;
                AccountsProto.Account.Group.Builder g = AccountsProto.Account.Group.newBuilder();
                if(newName != null && !newName.equals(grp.getGroupName())){
                    doPut = true;
                    g.setGroupName(newName);
                }
                if(description != null && !description.equals(grp.getDescription())){
                    doPut = true;
                    g.setGroupDescription(description);
                }
                if(doPut) {
                    RestProtoUtil.PUT(Accounts.getGroupURI(grp.getZaid(), ZGID), g.build());
                }
                return true;
            }
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        catch (IAMException ex){
            // The duplicate-name test on the message runs before the API109 test, so a duplicate
            // becomes G103 rather than false.
            if(ex.getMessage().indexOf("Duplicate") != -1 && ex.getMessage().indexOf(newName) != -1)
            {
                throw new IAMException(IAMException.IAMErrorCode.G103);
            }
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return false;
            }
            throw ex;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

	/** Confirms the invitation sent to the user (found by the invited ZUID, as rejectGroupMembership finds it). */
    @Override
	public boolean confirmGroupMembership(long ZGID, long ZUID) throws IAMException
    {
        // The invitation is found by INVITE_ZUID and its email is handed to the three-argument
        // overload, which does the policy checks and the writes.
        String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
        if(zaid == null) {
            return false;
        }
        AccountsProto.Account.Group.GroupInvitation gi = RestProtoUtil.GET(Accounts.getGroupInvitationURI(zaid, ZGID)
                                        .getQueryString()
                                        .setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID,ZUID))
                                        .build());
        return gi != null && confirmGroupMembership(ZGID, Util.USERAPI.getUser(ZUID), gi.getInviteEmailId());
    }

    /**
     * Sets status 2 on the invitation matching INVITE_ZUID through a PUT with criteria. No member
     * row is removed and no caller check is made; returns true once the zaid resolves and the PUT
     * does not throw.
     */
    @Override
	public boolean rejectGroupMembership(long ZGID, long ZUID) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
        if(zaid == null) {
            return false;
        }
        Accounts.GroupInvitationURI grpinviuri = Accounts.getGroupInvitationURI(zaid, ZGID)
                                        .getQueryString()
                                        .setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID,ZUID))
                                        .build();
        AccountsProto.Account.Group.GroupInvitation grpinvi = AccountsProto.Account.Group.GroupInvitation.newBuilder()
                                                                .setInviteStatus(2)
                                                                .build();
        RestProtoUtil.PUT(grpinviuri, grpinvi);
        return true;
    }

    /**
     * Adds members from a comma-separated email list. Newlines are removed and the list is split
     * on commas without trimming, so an entry after ", " keeps its leading space. Emails are
     * matched to accounts, users that already have member rows are dropped, and the rest go
     * through addMembersInGroup as members. ZUID is not used.
     */
    @Override
    public String addMembersInGroup(long ZGID, long ZUID, String emailIds) throws IAMException
    {
        try{
            Group g = Util.GROUPAPI.getGroup(ZGID);
            if(g == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.G101);
            }
            if(!Util.isValid(emailIds)) {
                throw new IAMException(IAMException.IAMErrorCode.G107);
            }
            emailIds = emailIds.replaceAll("\n",""); 
            String[] emailIdArray = emailIds.split(",");
            AgentResource.EmailURI euri = AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@")
                                        .getQueryString()
                                        .setCriteria(new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID,Criteria.Comparator.IN, (Object[])emailIdArray))
                                        .build();
            // Returns null when no email matched an account; nothing is added then.
            AgentResourceProto.ZAID.ZUID.Email[] emails = (AgentResourceProto.ZAID.ZUID.Email[])RestProtoUtil.getAllMessages(euri);
            if(emails == null || emails.length <= 0) {
                return null;
            }
            Map<String,String> emailMap = new HashMap<String,String>(emails.length);
            String[] addZuids = new String[emails.length];
            int i = 0;
            for(AgentResourceProto.ZAID.ZUID.Email email : emails){
                addZuids[i++] = email.getZuid();
                emailMap.put(email.getZuid(),email.getEmailId());
            }
            Accounts.GroupMemberURI gmuri = Accounts.getGroupMemberURI(g.getZaid(), ZGID)
                                .getQueryString()
                                .setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID,Criteria.Comparator.IN, (Object[])addZuids))
                                .build();
            AccountsProto.Account.Group.GroupMember[] gms = (AccountsProto.Account.Group.GroupMember[])RestProtoUtil.getAllMessages(gmuri);
            List<String> addZuidsList = new ArrayList<String>(Arrays.asList(addZuids));
            if(gms != null && gms.length > 0) {
               for(AccountsProto.Account.Group.GroupMember gm : gms) {
                    // Existing members are removed from the list, so the returned string names
                    // only users not already in the group; pending invitees are not filtered here.
                    if(addZuidsList.contains(gm.getZuid())) {
                        addZuidsList.remove(gm.getZuid());
                    }
               }
            } 
            // Each remaining user still goes through canAddMember, which may throw and abort the
            // call, or skip the user while the returned string is still built from the whole list.
            addMembersInGroup(null, addZuidsList.toArray(new String[addZuidsList.size()]), ZGID);
            StringBuilder builder = new StringBuilder(addZuidsList.size()*10);
            for(String eachZuid : addZuidsList) {
                // Each email is followed by a comma, including the last, so two added users give
                // "first,second," with a trailing comma.
                builder.append(emailMap.get(eachZuid)).append(",");
            }
            return builder.toString();
        }
        catch(Exception ex) {
            if(ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Same as the three-argument form; the ZUID is passed as -1 and is not used there.
     */
    @Override
    public String addMembersInGroup(long ZGID, String emailIds) throws IAMException
    {
       return addMembersInGroup(ZGID, -1L, emailIds);
    }

    /**
     * Returns the group's createdBy as a Long, or -1 when the zaid or group is missing or on
     * API109. A blank or non-numeric createdBy makes Long.valueOf throw, which is wrapped as Z101.
     */
    public Long getGroupOwner(long ZGID) throws IAMException
    {
        try{
            String zaid = RestProtoUtil.getZAIDFromZGID(ZGID);
            if(zaid != null) {
                AccountsProto.Account.Group g = (AccountsProto.Account.Group)RestProtoUtil.GET(Accounts.getGroupURI(zaid, ZGID));
                if(g != null)
                {
                    return Long.valueOf(g.getCreatedBy());
                }
            }
            return -1L;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return -1L;
            }
            throw ex;
        }
        catch(Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * With subgroups, counts the keys of the map loadMemberIDsWithSubGroups returns; without,
     * counts TYPE 1 member rows only. Returns 0 for an unknown zaid and -1 on API109.
     */
    public Long getGroupMemberCount(long ZGID) throws IAMException
    {
        try{     
            long count = 0L;
            String zaid =  RestProtoUtil.getZAIDFromZGID(ZGID);
            if(zaid == null) {
                return 0L;
            }      
            if(hasSubGroups(ZGID)) {
                Map<String,String> mp = RestProtoUtil.loadMemberIDsWithSubGroups(zaid, ZGID);
                count = mp != null ? mp.size() : 0;
            } else {
                count = RestProtoUtil.COUNT(Accounts.getGroupMemberURI(zaid, ZGID)
                                                                .getQueryString()
                                                                .setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE,1))
                                                                .build());
            }
            return count;
        }
         catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return -1L;
            }
            throw ex;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Counts TYPE 2 entries, the subgroup links; unlike getSubGroups it does not enforce the limit
     * of 5.
     */
    public Long getSubGroupCount(long ZGID) throws IAMException
    {
        try{
            long count = 0L;
            String zgid = String.valueOf(ZGID);
            String zaid =  RestProtoUtil.getZAIDFromZGID(zgid);
            if(zaid == null) {
                return 0L;
            }       
            count = RestProtoUtil.COUNT(Accounts.getGroupMemberURI(zaid, zgid)
                                                            .getQueryString()
                                                            .setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE,2))
                                                            .build());
            return count;
        }
         catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return -1L;
            }
            throw ex;
        }  
        catch(Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Description-only update; a null name leaves the name unchanged.
     */
    public boolean updateGroupDescription(long ZGID, String description) throws IAMException
    {
        return updateGroup(ZGID, null, description);
    }

    /**
     * True when a member row exists for ZUID in the group; invitations are a separate resource and
     * do not count.
     */
    @Override
    public boolean isGroupMember(long ZGID, long ZUID) throws IAMException
    {
        try{
            String zaid =  RestProtoUtil.getZAIDFromZGID(ZGID);
            if(zaid == null) {
                return false;
            }  
            Accounts.GroupMemberURI gmuri = Accounts.getGroupMemberURI(zaid, ZGID, ZUID);
            return RestProtoUtil.GET(gmuri) != null;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return false;
            }
            throw ex;
        }
        catch(Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Invites without sending mail and without redirect, message, language or IP.
     */
    public void inviteUsersToGroup(long ZGID, long ownerZUID, String[] emailIds) throws IAMException
    {
        inviteUsersToGroup(ZGID, ownerZUID, emailIds, false, null, null, null, null);
    }

    /**
     * Creates pending invitations (status 0). A null array is an error, an empty one does nothing.
     * The group must exist and be active, and the caller must be a group admin or be role-allowed.
     * The caller's transaction limit is checked first (U148) and bumped once per call after the
     * loop, even when every email was skipped.
     */
    public void inviteUsersToGroup(long ZGID, long ownerZUID, String[] emailIds, boolean sendMail, String redirectUrl, String message, String language, String ipAddress) throws IAMException
    {
        try {
            if (emailIds == null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "Email Ids cannot be null");
            }
            if (emailIds.length > 0) {
                Group grp = Util.GROUPAPI.getGroup(ZGID);
                if (grp == null) {
                    throw new IAMException(IAMException.IAMErrorCode.G101);
                }
                if (!grp.isActive()) {
                    throw new IAMException(IAMException.IAMErrorCode.G131);
                }
                if ((IAMUtil.getCurrentUser() != null) && (grp.isGroupAdmin(IAMUtil.getCurrentUser().getZUID()) || CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), grp.getZOID(), false, null))) {
                    String params[] = new String[]{IAMUtil.getCurrentUser().getZuid()};
                    if(DosControllerUtil.isUserTransactionLimitExceeded(params)){
                        LOGGER.log(Level.INFO,"@@@@@Email sent is blocked due to threshold reach - zuid:{0}, mail_type:{1}",new Object[]{IAMUtil.getCurrentUser().getZuid(), SendMail.MailType.GROUP_INVITATION.name()});
                        throw new IAMException(IAMException.IAMErrorCode.U148);
                    }
                    AgentResource.EmailURI euri = AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@")
                        .getQueryString()
                        .setCriteria(new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID,Criteria.Comparator.IN, (Object[])emailIds))
                        .build();
                    AgentResourceProto.ZAID.ZUID.Email[] emails = (AgentResourceProto.ZAID.ZUID.Email[])RestProtoUtil.GETS(euri);
                    Map<String,AgentResourceProto.ZAID.ZUID.Email> emailMap = null;
                    // Emails of known accounts are mapped to their records so each invitation can
                    // carry an invite ZUID; emails with no account still get an invitation, just
                    // without it.
                    if(emails != null && emails.length > 0) {
                        emailMap = new HashMap<String,AgentResourceProto.ZAID.ZUID.Email>(emails.length);
                        for(AgentResourceProto.ZAID.ZUID.Email email : emails){
                            User user = Util.USERAPI.getUser(email.getEmailId());
                            if(user == null) {
                                LOGGER.log(Level.INFO, "No such user for given email-id : {0} ", new Object[]{String.valueOf(email.getEmailId())});
                                continue;
                            }
                            // For an org group every known invitee must belong to that org,
                            // otherwise G130 aborts the whole call before anything is stored or
                            // mailed.
                            if(grp.getZOID() != -1L && grp.getZOID() != user.getZOID()) {
                                throw new IAMException(IAMException.IAMErrorCode.G130);
                            }
                            // Keys are lowercased so the lookup below matches whatever case the
                            // caller used.
                            emailMap.put(email.getEmailId().toLowerCase(), email);
                        }
                    }
                    List<AccountsProto.Account.Group.GroupInvitation> grpInvList = new ArrayList<AccountsProto.Account.Group.GroupInvitation>();
                    // memberCount starts at 1 and rises per queued invitation; with a limit of 3
                    // the loop stops at the fourth queued email, so at most 3 invitations per
                    // call. A limit of -1, when the check is disabled, never stops the loop.
                    int memberCount = 1;
                    long memberlimit = GroupUtil.isEnabledGroupMemberLimitCheck() ? GroupUtil.getMaxAllowedGroupsMembersCount() : -1;
                    for (String emailId : emailIds) {
                        if ((memberlimit > 0) && memberCount > memberlimit) {
                           break;
                        }
                        String zuid = RestProtoUtil.getZUIDFromEmail(emailId);
                        // Emails whose user already has a member row are skipped and do not count
                        // toward the limit.
                        if(Util.GROUPAPI.getGroupMember(ZGID, IAMUtil.getLong(zuid)) != null) {
                            continue;
                        }
                        String invZuid = emailMap != null && emailMap.containsKey(emailId.toLowerCase()) ? emailMap.get(emailId.toLowerCase()).getZuid() : null;
                        AccountsProto.Account.Group.GroupInvitation.Builder giB = AccountsProto.Account.Group.GroupInvitation.newBuilder()
                                                            .setInviteEmailId(emailId)
                                                            .setInviteStatus(0);
                        if(invZuid != null) {
                            giB.setInviteZuid(invZuid);
                        }                               
                        // Mail goes out inside the loop, before the invitations are stored at the
                        // end, so if storing fails the mails already sent stay sent.
                        if(sendMail) {
                            LOGGER.log(Level.FINE, "Send mail {0}", sendMail);
                            MailUtil.sendGroupConfirmation(String.valueOf(ZGID), emailId, redirectUrl, language, message, ipAddress);
                        }
                        grpInvList.add(giB.build());
                        memberCount++;
                    }
                    BruteForceController.increment(AccountsInternalConst.AdvanceBruteForceControllerUsecases.userTn.name(),params);
                    if(grpInvList.size() > 0) {
                        GroupUtil.addGroupInvitations(grp.getZaid(), String.valueOf(ZGID), grpInvList.toArray(new AccountsProto.Account.Group.GroupInvitation[grpInvList.size()]));
                    }
                } else {
                    throw new IAMException(IAMException.IAMErrorCode.ACL01);
                }
            }   
        } 
        catch(IAMException ex) {
            // Rethrown unchanged so codes such as G130 or U148 reach the caller unwrapped.
            throw ex;
        }   
        catch (Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    
    
	/**
	 * Sets the status of the invitation keyed by emailId. When the new status is 1, the invitation
	 * is reloaded and, if it carries a valid invite ZUID other than -1, a member row with
	 * moderator 0 and status 1 is written. Unlike confirmGroupMembership, no membership policy is
	 * checked.
	 */
	@Override
	public boolean updateGroupInvitationStatus(long ZGID, String emailId, int invitationStatus) throws IAMException
	{
        try {
            if (!IAMUtil.isValidEmailId(emailId)) {
                throw new IAMException(IAMException.IAMErrorCode.U104);
            }
            Group grp = Util.GROUPAPI.getGroup(ZGID);
            if (grp == null) {
                throw new IAMException(IAMException.IAMErrorCode.G101);
            }
            if (!grp.isActive()) {
                throw new IAMException(IAMException.IAMErrorCode.G131);
            }
            if ((IAMUtil.getCurrentUser() != null) && (grp.isGroupAdmin(IAMUtil.getCurrentUser().getZUID()) || CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), grp.getZOID(), false, null))) {
                AccountsProto.Account.Group.GroupInvitation gi = AccountsProto.Account.Group.GroupInvitation.newBuilder()
                                                                .setInviteStatus(invitationStatus)
                                                                .build();
                RestProtoUtil.PUT(Accounts.getGroupInvitationURI(grp.getZaid(), ZGID, emailId), gi);
                if(1 == invitationStatus) {
                    gi = (AccountsProto.Account.Group.GroupInvitation) RestProtoUtil.GET(Accounts.getGroupInvitationURI(grp.getZaid(), ZGID, emailId));
                    if(gi != null && Util.isValid(gi.getInviteZuid()) && Long.parseLong(gi.getInviteZuid()) != -1) {
                        GroupUtil.addGroupMember(grp.getZaid(), String.valueOf(ZGID), gi.getInviteZuid(), 0, 1);
                    }
                }
                return true;
            }
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        catch(Exception ex){
            if(ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
	}	

	/**
	 * Same admin rule as the other invitation writers; returns the DELETE result. The group does
	 * not need to be active.
	 */
	public boolean deleteInvitation(long ZGID, String emailId) throws IAMException
	{
        if(!IAMUtil.isValidEmailId(emailId))
        {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }
        Group grp = Util.GROUPAPI.getGroup(ZGID);            
        if(grp == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.G101);
        }
        if((IAMUtil.getCurrentUser() != null) && (grp.isGroupAdmin(IAMUtil.getCurrentUser().getZUID()) || CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(),grp.getZOID(),false,null)))
        {
            Accounts.GroupInvitationURI giuri = Accounts.getGroupInvitationURI(grp.getZaid(), ZGID, emailId);
            return RestProtoUtil.DELETE(giuri);
        }
        throw new IAMException(IAMException.IAMErrorCode.ACL01);        
    }

	/**
	 * Returns -1 when the zaid or invitation is missing; otherwise the stored status, which this
	 * class writes as 0 when inviting, 1 in confirmGroupMembership and 2 in rejectGroupMembership.
	 */
	@Override
    public int getGroupInvitationStatus(long ZGID, String emailId) throws IAMException
    {
        if(!IAMUtil.isValidEmailId(emailId))
        {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }
        String zaid =  RestProtoUtil.getZAIDFromZGID(ZGID);
        if(zaid != null) {
            Accounts.GroupInvitationURI giuri = Accounts.getGroupInvitationURI(zaid, ZGID, emailId);
            AccountsProto.Account.Group.GroupInvitation gi = (AccountsProto.Account.Group.GroupInvitation) RestProtoUtil.GET(giuri);
            if(gi != null)
            {
                return gi.getInviteStatus();
            }
        }
        return -1;
    }

	/**
	 * Returns all of the user's groups when the user may accept sharing from non-org users.
	 * Otherwise only org groups whose members all belong to the user's org are kept, so personal
	 * groups are dropped. Null when the user has no groups, but an empty list when none pass the
	 * filter.
	 */
	@Override
    public List<Group> getUserGroupsForShareListing(long ZUID) throws IAMException
    {
        List<Group> groupsList = Util.USERAPI.getUserGroups(ZUID);

        if(groupsList == null || groupsList.isEmpty())
        {
            return null;
        }
        boolean acceptIncomingSharing = Util.AUTHAPI.isUserAllowed(ZUID, OrgPolicy.Policy.ACCEPT_SHARING_FROM_NONORGUSERS.getName());
        if(acceptIncomingSharing){
            return groupsList;
        }

        long ZOID = Util.USERAPI.getZOID(ZUID);
        ArrayList<Group> allowedGroups = new ArrayList<Group>(groupsList.size());
        for(Group g : groupsList)
        {
            if(g.isOrgGroup())
            {
                if(g.isAllMembersFromOrg(ZOID))
                {
                    allowedGroups.add(g);                    
                }
            }
        }
        return allowedGroups;
    }

    /**
     * Combines every group of the user's org, not only those the user belongs to, with the user's
     * personal groups. Personal groups are filtered to those whose members all belong to the
     * user's org unless SHARE_DOCUMENT_EXTERNALLY is allowed. Returns null instead of an empty
     * list.
     */
    @Override
    public List<Group> getUserGroupsForSharing(long ZUID) throws IAMException
    {
        long ZOID = IAMProxy.getInstance().getUserAPI().getZOID(ZUID);
        ArrayList<Group> groups = new ArrayList<Group>();
        List<Group> orgGroups = null;
        if(ZOID != -1L)
        {
            orgGroups = Util.ORGAPI.getAllOrgGroups(ZOID);                
            if(orgGroups != null)
            {
                groups.addAll(orgGroups);
            }
        }
        List<Group> personalGroups = Util.USERAPI.getPersonalGroups(ZUID);

        if(personalGroups != null){
            boolean isShareExternallyAllowed = IAMProxy.getInstance().getAuthAPI().isUserAllowed(ZUID, OrgPolicy.Policy.SHARE_DOCUMENT_EXTERNALLY.getName());
            if(isShareExternallyAllowed){
                groups.addAll(personalGroups);
            }
            else{
                for(Group g : personalGroups){
                    if(g.isAllMembersFromOrg(ZOID)){
                        groups.add(g);
                    }
                }

            }
        }
        return groups.isEmpty() ? null : groups;
     }

    /**
     * Goes through Util.GROUPAPI._getGroups, which applies the null, empty and threshold rules.
     */
    @Override
    public List<Group> getGroups(Long[] ZGIDs) throws IAMException
    {
        return Util.GROUPAPI._getGroups(ZGIDs);
    }

    /**
     * Adds the email with no password.
     */
    public boolean addGroupEmail(long ZGID, String groupEmail) throws IAMException
    {
       return addGroupEmail(ZGID, groupEmail, null);
    }
    
    /**
     * Attaches an email to a group by treating the group as a user whose ZUID equals its ZGID. The
     * email must be valid (U104) and unused (U106), the group must exist and be active, and the
     * caller must be a group admin or be role-allowed (ACL01 otherwise).
     */
    public boolean addGroupEmail(long ZGID, String groupEmail, String groupPassword) throws IAMException
    {
        if(!IAMUtil.isValidEmailId(groupEmail))
        {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }
        if(Util.USERAPI.isEmailExist(groupEmail))
        {
            throw new IAMException(IAMException.IAMErrorCode.U106);
        }
        Group grp = Util.GROUPAPI.getGroup(ZGID);
        if (grp == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.G101);
        }

        if (!grp.isActive())
        {
            throw new IAMException(IAMException.IAMErrorCode.G131);
        }
        if ((IAMUtil.getCurrentUser() != null) && (grp.isGroupAdmin(IAMUtil.getCurrentUser().getZUID()) || CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), grp.getZOID(), true, null)))
        {
            AccountsProto.Account.User.UserEmail uE = AccountsProto.Account.User.UserEmail.newBuilder()
                                                    .setEmailId(groupEmail).build();
            User user = Util.USERAPI.getUser(ZGID);
            // With no user record yet, one of type "group", status 3, named after the group, is
            // POSTed with the email and the optional password.
            if(user == null) {
                AccountsProto.Account.User.Builder uB =  AccountsProto.Account.User
                                .newBuilder()
                                .setZuid(String.valueOf(ZGID))
                                .setDisplayName(grp.getGroupName())
                                .setFirstName(grp.getGroupName())
                                .setUserStatus(3)
                                .setUserType("group")
                                .addUserEmail(uE);
                if(groupPassword != null) { 
                    AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder()
                                                        .setPassword(groupPassword).build();  
                    uB.setPassword(p);
                }                                 
                RestProtoUtil.POST(Accounts.getUserURI(grp.getZaid()), uB.build());                                                                          
                return true;
            }
            // An existing record under the ZGID must be a group user (G101), and a supplied
            // password must verify against it (U110) before the email is POSTed.
            if(!user.isGroup()) {
                throw new IAMException(IAMException.IAMErrorCode.G101);
            }
            if(groupPassword != null && !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), groupPassword)) {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }
            RestProtoUtil.POST(Accounts.getUserEmailURI(grp.getZaid(), user.getZUID()), uE);
            return true;          
        }
        throw new IAMException(IAMException.IAMErrorCode.ACL01); 
	}

    /**
     * Deletes only when the email is among the group's emails; the && keeps deleteEmail from
     * running for any other address.
     */
    public boolean deleteGroupEmail(long ZGID, String email) throws IAMException
    {
        if(!IAMUtil.isValidEmailId(email))
        {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }
        return isGroupEmail(ZGID, email) && Util.USERAPI.deleteEmail(email);
    }

    /**
     * Linear scan of the group's emails comparing case-insensitively; null entries are skipped and
     * an empty list gives false.
     */
    private boolean isGroupEmail(long ZGID, String emailAddress) throws IAMException
    {   
        List<UserEmail> groupEmails = Util.GROUPAPI.getGroupEmails(ZGID);
        if(groupEmails != null && !groupEmails.isEmpty())
        {
            Iterator<UserEmail> emailItem = groupEmails.iterator();
            while(emailItem.hasNext())
            {
                UserEmail groupEmail = emailItem.next();
                if(groupEmail != null && emailAddress.equalsIgnoreCase(groupEmail.getEmailId()))
                {
                    return true;
                }
            }   
            return false;
        }
        return false;
    }

    /**
     * Group emails are stored as user emails under the ZGID, so they are read through USERAPI.
     */
    @Override
    public List<UserEmail>  getGroupEmails(long ZGID) throws IAMException
    {
        return Util.USERAPI.getUserEmail(ZGID);
    }

	/**
	 * True when the group resource loads; false for an unknown zaid or on API109.
	 */
	@Override
    public boolean isGroupExist(long ZGID) throws IAMException
    {
        try{
            String zaid =  RestProtoUtil.getZAIDFromZGID(ZGID);
            if(zaid == null) {
                return false;
            }  
            Accounts.GroupURI guri = Accounts.getGroupURI(zaid, ZGID);
            if (RestProtoUtil.GET(guri) == null) {
                return false;
            } else {
                return true;
            }
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return false;
            }
            throw ex;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * True when the GET for TYPE 2 member entries returns anything. Every exception, IAMException
     * included, is wrapped as Z101 here, so API109 is not turned into false.
     */
    @Override
	public boolean hasSubGroups(long ZGID) throws IAMException
	{
        try { 
            String zaid =  RestProtoUtil.getZAIDFromZGID(ZGID);
            if(zaid == null) {
                return false;
            } 
            Accounts.GroupMemberURI guri = Accounts.getGroupMemberURI(zaid, ZGID)
                                                                        .getQueryString()
                                                                        .setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE,2))
                                                                        .build();
            return RestProtoUtil.GET(guri) != null;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Treats any non-null parent-group result as having parents; false for an unknown zaid or on
     * API109.
     */
    @Override
    public boolean isSubGroup(long ZGID) throws IAMException
    {
        try { 
            String zaid =  RestProtoUtil.getZAIDFromZGID(ZGID);
            if(zaid == null) {
                return false;
            }           
            return RestProtoUtil.GETS(Accounts.getParentGroupURI(zaid, ZGID)) != null;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return false;
            }
            throw ex;
         }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Builds a GroupMember from the member row and the group's createdBy. In lazy mode createdBy
     * comes from a fresh group GET (G104 when it does not load); otherwise from the loaded Group's
     * owner ZUID. A missing row is passed to toGroupMember as null.
     */
    @Override
    public GroupMember getGroupMember(long zgid, long zuid) throws IAMException
    {
        Group group = Util.GROUPAPI.getGroup(zgid);
        if(group != null)
        {
            String zaid = RestProtoUtil.getZAIDFromZGID(zgid);
            if(zaid != null)
            {
                AccountsProto.Account.Group.GroupMember member = (AccountsProto.Account.Group.GroupMember) RestProtoUtil.GET(Accounts.getGroupMemberURI(zaid, zgid, zuid));
                String createdBy = null;
                if(Util.isEnabledLazyGroupLoading()) {
                    AccountsProto.Account.Group iam3Group = (AccountsProto.Account.Group) RestProtoUtil.GET(Accounts.getGroupURI(zaid, group.getZGID()));
                    if(iam3Group == null) {
                       throw new IAMException(IAMException.IAMErrorCode.G104);
                    }
                    createdBy = iam3Group.getCreatedBy();
                } else {
                    createdBy = String.valueOf(group.getGroupOwnerZUID());
                }
                return ProtoToZliteUtil.toGroupMember(createdBy, member);
            }
        }
        return null;
    }

    /**
     * Validates paging first: start must be at least 0 and limit between 1 and the iterator
     * threshold, else U122; for example limit 0 is refused.
     */
    public List<GroupMember> getGroupMembers(long ZGID, int start, int limit) throws IAMException 
    {  
        if(start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()){
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }        
        return Util.GROUPAPI.iGetGroupMembers(ZGID, start, limit);
    }

    /**
     * No bounds check here; relies on callers such as getGroupMembers. Returns null for an unknown
     * group or an empty page.
     */
    @Override
    public List<GroupMember> iGetGroupMembers(long ZGID, int start, int limit) throws IAMException 
    {
        try {
            String zgid = String.valueOf(ZGID);
            String zaid =  RestProtoUtil.getZAIDFromZGID(zgid);
            if(zaid == null) {
                return null;
            }
            AccountsProto.Account.Group g = (AccountsProto.Account.Group) RestProtoUtil.GET(Accounts.getGroupURI(zaid, ZGID));
            if(g == null)
            {
                return null;
            }
            List<GroupMember> members = RestProtoUtil.loadGroupMembers(zaid, ZGID, start, limit);
            return members == null || members.isEmpty() ?  null : members;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return null;
            }
            throw ex;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Pages TYPE 1 rows directly, so subgroup entries (TYPE 2) are left out. Every exception,
     * API109 included, is wrapped as Z101, and an empty page may come back as an empty list rather
     * than null.
     */
    @Override
    public List<GroupMember> getDirectGroupMembers(long ZGID, int start, int limit) throws IAMException
    {
        try { 
            String zgid = String.valueOf(ZGID);
            String zaid =  RestProtoUtil.getZAIDFromZGID(zgid);
            if(zaid == null) {
                return null;
            }
            AccountsProto.Account.Group g = (AccountsProto.Account.Group) RestProtoUtil.GET(Accounts.getGroupURI(zaid, ZGID));
            if(g == null)
            {
                return null;
            }
            Accounts.GroupMemberURI gmuri = Accounts.getGroupMemberURI(zaid, zgid)
                                                    .getQueryString()
                                                    .setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.TYPE,1))
                                                    .build();
            AccountsProto.Account.Group.GroupMember[] gms = (AccountsProto.Account.Group.GroupMember[])RestProtoUtil.getAllMessages(gmuri, start, limit);
            if(gms == null) {
                return null;
            }
            List<GroupMember> members = new ArrayList<GroupMember>(gms.length);
            for(AccountsProto.Account.Group.GroupMember gm : gms) {
                members.add(ProtoToZliteUtil.toGroupMember(g.getCreatedBy(), gm));
            }
            return members;
        }
        catch(Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
     

    /**
     * Not supported; use the list methods instead.
     */
    public Iterator<Group> getUserGroupsForSharingIterator(long ZUID) throws IAMException
    {
        throw new UnsupportedOperationException("Iterator is not supported here.");
    }

    /**
     * Not supported; page through getGroupMembers instead.
     */
    @Override
    public Iterator<GroupMember> getGroupMembersIterator(long ZGID) throws IAMException 
    {
        throw new UnsupportedOperationException("Iterator is not supported here.");
    }
    
    /**
     * Accepts ids as a bare ZUID, meaning a member of zgid, or as a ZUID and a subgroup ZGID
     * joined by "-g-", meaning a member of that subgroup. Ids are bucketed per ZGID and each
     * bucket is fetched with one IN query through _getGroupMembers under the same zaid.
     */
    public List<GroupMember> _getGroupMembersWithSubGroups(String zaid, long zgid, String[] zIDs) throws IAMException {
        try {
            if(zaid == null) {
                    return null;
            }
            AccountsProto.Account.Group g = (AccountsProto.Account.Group) RestProtoUtil.GET(Accounts.getGroupURI(zaid, zgid));
            if(g == null || zIDs == null || zIDs.length <= 0)
            {
                    return null;
            }
            HashMap<Long, List<Long>> grp_usrID = new HashMap<Long, List<Long>>();
            List<GroupMember> list = new ArrayList<GroupMember>(zIDs.length);
            for(String zuid : zIDs) {
                long zgid1 = zgid;
                String zuid1 = zuid;
                // For example {"11", "12-g-90", "13-g-90"} with zgid 50 gives buckets 50 → [11]
                // and 90 → [12, 13].
                if(zuid.contains("-g-")) {
                    String[] ug_id = zuid.split("-g-");
                    if(!ug_id[0].isEmpty() && !ug_id[1].isEmpty()) {
                        zgid1 =  Long.parseLong(ug_id[1]);
                        zuid1 = ug_id[0];
                    }
                }                 
                if(grp_usrID.containsKey(zgid1)) {
                    grp_usrID.get(zgid1).add(Long.valueOf(zuid1));
                } else {
                    grp_usrID.put(zgid1, new ArrayList<Long>(Arrays.asList(Long.valueOf(zuid1))));
                }
            } 
            // Buckets are read in HashMap order, so the result is grouped by ZGID rather than kept
            // in the input order; null when nothing matched.
            for(long Zgid : grp_usrID.keySet()) {
                List<Long> zuids = grp_usrID.get(Zgid);
                List<GroupMember> gms = _getGroupMembers(zaid, Zgid, zuids.toArray(new Long[zuids.size()]));
                if(gms != null && !gms.isEmpty()) {
                    list.addAll(gms);
                }
            }            
            return !list.isEmpty() ? list : null;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return null;
            }
            throw ex;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    /**
     * Fetches rows for the given ZUIDs with one IN query and converts each with the group's
     * createdBy. ZUIDs with no row are simply absent, so the list can be shorter than the input.
     */
    public List<GroupMember> _getGroupMembers(String zaid, long zgid, Long[] zuids) throws IAMException
    {
        try {
                if(zaid == null) {
                    return null;
                }
                AccountsProto.Account.Group g = (AccountsProto.Account.Group) RestProtoUtil.GET(Accounts.getGroupURI(zaid, zgid));
                if(g == null)
                {
                    return null;
                }
                Accounts.GroupMemberURI guri = Accounts.getGroupMemberURI(zaid, zgid)
                                                        .getQueryString()
                                                        .setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID,Criteria.Comparator.IN, (Object[]) zuids))
                                                        .build();
                AccountsProto.Account.Group.GroupMember[] gms = (AccountsProto.Account.Group.GroupMember[])RestProtoUtil.getAllMessages(guri);
                if(gms == null) {
                        return null;
                }
                List<GroupMember> members = new ArrayList<GroupMember>(zuids.length);
                for(AccountsProto.Account.Group.GroupMember gm : gms) {
                        members.add(ProtoToZliteUtil.toGroupMember(g.getCreatedBy(), gm));
                }
                return members;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return null;
            }
            throw ex;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }		
	
	/**
	 * Reads parent-group entries; more than 5 parents throws G122. Each parent is loaded under its
	 * own zaid, and parents that no longer load are skipped; null when none remain.
	 */
	@Override	
    public List<Group> getDirectParentGroups(long ZGID) throws IAMException
	{
       try {
            String zgid = String.valueOf(ZGID);
            String zaid =  RestProtoUtil.getZAIDFromZGID(zgid);
            if(zaid == null) {
                return null;
            }
            Accounts.ParentGroupURI pguri = Accounts.getParentGroupURI(zaid,zgid);
            AccountsProto.Account.Group.ParentGroup[] parentGrps = (AccountsProto.Account.Group.ParentGroup[])RestProtoUtil.GETS(pguri);
            if(parentGrps == null) {
                return null;
            }
            List<Group> l = new ArrayList<Group>();
            if(parentGrps.length > 5) {
                throw new IAMException(IAMException.IAMErrorCode.G122);
            }
            for(AccountsProto.Account.Group.ParentGroup pGrp : parentGrps) {
                String ZAID = RestProtoUtil.getZAIDFromZGID(pGrp.getParentZgid());
                if(ZAID != null) {
                    AccountsProto.Account.Group g = (AccountsProto.Account.Group)RestProtoUtil.GET(Accounts.getGroupURI(ZAID, pGrp.getParentZgid()));
                    if(g != null) {
                        l.add(ProtoToZliteUtil.toGroup(g));
                    }
                }
            }
            return !l.isEmpty() ? l : null;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return null;
            }
            throw ex;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
	}

	/**
	 * Ancestor form of getAllSubGroups: recurses through Util.GROUPAPI.getAllParentGroups for
	 * parents that are themselves subgroups, keeps each group once in discovery order, and throws
	 * G124 once more than 100 are collected.
	 */
	@Override
	public List<Group> getAllParentGroups(long ZGID) throws IAMException
	{
        try{
            String zgid = String.valueOf(ZGID);
            String zaid =  RestProtoUtil.getZAIDFromZGID(zgid);
            if(zaid == null) {
                return null;
            }
            List<Group> d_parents = Util.GROUPAPI.getDirectParentGroups(ZGID);
            if(d_parents == null) {
                return null;
            }
            LinkedHashMap<String, Group> parentMap = new LinkedHashMap<String, Group>();
            for(Group grp : d_parents) {
                List<Group> parentGrps = new ArrayList<Group>();
                if(!parentMap.containsKey(String.valueOf(grp.getZGID())) || parentMap.isEmpty()) {
                    parentMap.put(String.valueOf(grp.getZGID()),grp);
                    if(isSubGroup(grp.getZGID())) {
                        parentGrps = Util.GROUPAPI.getAllParentGroups(grp.getZGID());
                    }
                    if(parentGrps != null && !parentGrps.isEmpty()) {
                        for(Group g : parentGrps) {
                            parentMap.put(String.valueOf(g.getZGID()) ,g);
                        }
                    } 
                }
                if(parentMap.size() > 100) {
                    throw new IAMException(IAMException.IAMErrorCode.G124); 
                }
            }
            return !parentMap.isEmpty() ? new ArrayList<Group>(parentMap.values()) : null;
        }
        catch (IAMException ex){
            if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()){
                return null;
            }
            throw ex;
        }
        catch(Exception ex){
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * POSTs a new name and value when the group loads; false for an unknown group. No caller check
     * is made.
     */
    public boolean addGroupProperty(long ZGID, String propertyName, String propertyValue) throws IAMException
    {
        String zgid = String.valueOf(ZGID);
        String zaid =  RestProtoUtil.getZAIDFromZGID(zgid);
        Group g = Util.GROUPAPI.getGroup(ZGID);
        if(g != null) {
            Accounts.GroupPropertiesURI gpuri = Accounts.getGroupPropertiesURI(zaid, zgid); 
            AccountsProto.Account.Group.GroupProperties gp = AccountsProto.Account.Group.GroupProperties.newBuilder()
                        .setPropName(propertyName)
                        .setPropValue(propertyValue)
                        .build();
            RestProtoUtil.POST(gpuri, gp);
            return true;
        }
        return false;
    }

    /**
     * Null when the group or the named property is missing.
     */
    @Override
    public String getGroupProperty(long ZGID, String propName) throws IAMException
    {
        String zgid = String.valueOf(ZGID);
        String zaid =  RestProtoUtil.getZAIDFromZGID(zgid);
        Group g = Util.GROUPAPI.getGroup(ZGID);
        if(g != null) {
            AccountsProto.Account.Group.GroupProperties grpProp = (AccountsProto.Account.Group.GroupProperties)RestProtoUtil.GET(Accounts.getGroupPropertiesURI(zaid, zgid, propName));
            if(grpProp != null) {
                return grpProp.getPropValue();
            }
        } 
        return null;
    }

    /**
     * Writes the property at its own URI through POSTonPUT; false for an unknown group, with no
     * caller check.
     */
    public boolean updateGroupProperty(long ZGID, String propName, String propValue) throws IAMException
    {
        String zgid = String.valueOf(ZGID);
        String zaid =  RestProtoUtil.getZAIDFromZGID(zgid);
        Group g = Util.GROUPAPI.getGroup(ZGID);
        if(g != null) {
            Accounts.GroupPropertiesURI gpuri = Accounts.getGroupPropertiesURI(zaid, zgid, propName); 
            AccountsProto.Account.Group.GroupProperties gp = AccountsProto.Account.Group.GroupProperties.newBuilder()
                        .setPropName(propName)
                        .setPropValue(propValue)
                        .build();
            RestProtoUtil.POSTonPUT(gpuri, gp);
            return true;
        }
        return false;
    }
	
    /**
     * String-id wrapper; note the swap, since updateGroupMemberRole takes ZUID first.
     */
    public boolean updateOrgGroupMemberRole(String ZGID, String ZUID, int role) throws IAMException
    {
        return Util.GROUPAPI.updateGroupMemberRole(IAMUtil.getLong(ZUID), IAMUtil.getLong(ZGID), role);
    }

    /**
     * String-id wrapper over deleteGroup, which applies the ACL and unlink steps.
     */
    public boolean deleteOrgGroup(String ZGID) throws IAMException
    {
        return Util.GROUPAPI.deleteGroup(IAMUtil.getLong(ZGID));
    }

    /**
     * Deletes only emails recorded as group emails; a confirmed one hosted in mail is refused with
     * DHE101. The delete is addressed under the current user's zaid rather than the group's.
     */
    public boolean deleteOrgGroupEmail(String ZGID, String email) throws IAMException
    {
        UserEmail ue = Util.USERAPI.getEmail(email);
        if(ue != null && ue.isGroupEmail())
        {
            if(ue.isConfirmed() && CSPersistenceAPIImpl.isEmailHostedInMail(email))
            {
                throw new IAMException(IAMException.IAMErrorCode.DHE101);
            }
            Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(IAMUtil.getCurrentUser().getZaid(), ZGID, email);
            return RestProtoUtil.DELETE(emailuri);
        }
        return false;
    }
    
    /**
     * String-id wrapper with the same argument swap as updateOrgGroupMemberRole.
     */
    public boolean deleteOrgGroupMember(String ZGID, String ZUID) throws IAMException
    {
        return Util.GROUPAPI.deleteMemberFromGroup(IAMUtil.getLong(ZUID), IAMUtil.getLong(ZGID));
    }
	
	/**
	 * Unlike updateGroup, sends whatever non-null fields were given with no existence, activity or
	 * caller check, addressed under the current user's zaid. Returns true unless the PUT throws.
	 */
	public boolean updateOrgGroup(String ZGID, String newName, String description) throws IAMException{
        AccountsProto.Account.Group.Builder groupBuilder = AccountsProto.Account.Group.newBuilder();
        if(newName != null){
            groupBuilder.setGroupName(newName);
        }
        if(description != null){
            groupBuilder.setGroupDescription(description);
        }
    
        RestProtoUtil.PUT(Accounts.getGroupURI(IAMUtil.getCurrentUser().getZaid(), ZGID), groupBuilder.build());
        return true;
    }
    
    /**
     * Creates an IAM-type org group with its moderators and members in one POST and returns the
     * new resource instance id. The org must exist and be under its group limit; no caller or
     * owner check is made.
     */
    public String addOrgGroup(String ZOID, String groupName, String description, String[] moderators, String[] members) throws IAMException
    {
        long longZoid = Util.getLong(ZOID);
        if(Util.ORGAPI.getOrg(longZoid) == null)
        {
                throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        else
        {
            OrgPolicy policy = Util.ORGAPI.getOrgPolicy(longZoid);
            long count = Util.ORGAPI.getOrgGroupsCount(longZoid);
            if(policy.getMaxAllowedGroups() <= count) {
                throw new IAMException(IAMException.IAMErrorCode.G115);
            }
            else {
                try {
                    List<AccountsProto.Account.Group.GroupMember> groupMembersList = null;
                    if(moderators != null) {
                        // Capacity covers both lists because members are appended to the same list
                        // below.
                        int membersCount = members != null ? members.length : 0;
                        groupMembersList = new ArrayList<AccountsProto.Account.Group.GroupMember>(moderators.length + membersCount);
                        for(String moderator : moderators) {
                            String zaid =  RestProtoUtil.getZAIDFromZUID(moderator); 
                            // Each ZUID must resolve to a zaid equal to the ZOID string, so the
                            // org id is used as the zaid here; any mismatch throws G130 before the
                            // POST.
                            if(zaid == null || !zaid.equals(ZOID)) {
                                throw new IAMException(IAMException.IAMErrorCode.G130);
                            } 
                            groupMembersList.add(AccountsProto.Account.Group.GroupMember.newBuilder()
                                                            .setIsModerator(1)
                                                            .setIsActive(1)
                                                            .setZuid(moderator)
                                                            .build()
                                                        );
                        }
                    }
                    if(members != null){
                        if(groupMembersList == null) {
                            groupMembersList = new ArrayList<AccountsProto.Account.Group.GroupMember>(members.length);
                        }
                            for(String member : members) {
                                String zaid =  RestProtoUtil.getZAIDFromZUID(member); 
                                if(zaid == null || !zaid.equals(ZOID)) {
                                        throw new IAMException(IAMException.IAMErrorCode.G130);
                                } 
                                groupMembersList.add(AccountsProto.Account.Group.GroupMember.newBuilder()
                                                            .setIsModerator(0)
                                                            .setIsActive(1)
                                                            .setZuid(member)
                                                            .build()
                                                        );
                            }
                        }
                    AccountsProto.Account.Group.Builder group = AccountsProto.Account.Group.newBuilder()
                                                                    .setGroupName(groupName)
                                                                    .setGroupType(AccountsConstants.GroupType.IAM.getType());
                    if(description != null) {
                        group.setGroupDescription(description);
                    }
                    if(groupMembersList != null) {
                        group.addAllGroupMember(groupMembersList);
                    }                                                
                    return Accounts.getGroupURI(ZOID).POST(group.build()).getResourceInstance();
                }
                catch(Exception e) 
                {
                    // Every failure, including the G130 checks above, is logged as a warning
                    // before being rethrown or wrapped as Z101.
                    LOGGER.log(Level.WARNING,"@@@ FAILED TO ADD ORG GROUP @@@", e);
                    if(e instanceof IAMException)
                    {
                        throw (IAMException) e;
                    } 
                    throw new IAMException(IAMException.IAMErrorCode.Z101, e);
                }
            }
        }
    }

    /**
     * Returns the logo message as GET returns it, with the zaid resolved inline from the ZGID.
     */
    public AccountsProto.Account.Group.GroupLogo getGroupLogo(String ZGID) throws IAMException
    {
        return (AccountsProto.Account.Group.GroupLogo)RestProtoUtil.GET(Accounts.getGroupLogoURI(RestProtoUtil.getZAIDFromZGID(ZGID), ZGID));
    }

    /**
     * Loads groups one by one; null or empty input gives null, and more ids than the iterator
     * threshold gives U122. Outside lazy mode each GET also requests the GROUPMEMBER sub-resource.
     * Unknown ids are skipped, so the result can be shorter than the input and is an empty list
     * when none load.
     */
    @Override
    public List<Group> _getGroups(Long[] ZGIDs) throws IAMException
    {
       if(ZGIDs == null || ZGIDs.length < 1) {
            return null;
       }
       if(ZGIDs.length > IAMUtil.getIteratorThreshold()) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
       }
       try {
            List<Group> l = new ArrayList<Group>(ZGIDs.length);
            for(Long ZGID : ZGIDs) {
                String zaid =  RestProtoUtil.getZAIDFromZGID(ZGID.longValue());
                if(zaid != null) {
                    Accounts.GroupURI guri = Accounts.getGroupURI(zaid, ZGID);
                    if(!Util.isEnabledLazyGroupLoading()){
                        String[] subRes = {Accounts.RESOURCE.GROUPMEMBER.table()};
                        guri.setSubResources(new ArrayList<String>(Arrays.asList(subRes)));
                    }
                    AccountsProto.Account.Group g = (AccountsProto.Account.Group)RestProtoUtil.GET(guri);
                    if(g != null) {
                        l.add(ProtoToZliteUtil.toGroup(g));
                    }
                }
            }
            return l;
        }
        catch(Exception ex) {
            if(ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
}
