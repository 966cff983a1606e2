/*
 * Handler hooks for group, group member, invitation and user screen-name or email rows: they
 * enforce group-type rules, cap members and invitations, and maintain ZGID and parent-group links
 * through agent and account resources. Every public method takes a HandlerInfo and reads the row,
 * data object, message or old message it needs from it. Validation hooks throw IAMException.
 * Methods that return a Row hand back the row, possibly filled in with more fields. Several
 * cleanup hooks catch every exception and only log it, so their failures never stop the calling
 * operation.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.internal.GroupUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.internal.HandlerInfo;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stateless holder of static hook methods; apart from the logger there is no shared state, so
 * hooks can run in any order the framework chooses.
 */
public class GroupHandler {
	 /**
     * Logger GroupHandler
     */
    private static final Logger LOGGER = Logger.getLogger(GroupHandler.class.getName());
    /**
     * Group-type number compared with the row's group type in the in-memory member limit check of
     * both add-details hooks.
     */
    public static final int IAM_GROUP = 0;
   
    /**
     * Removes the ZGID entry that linkZGIDToAccount posts, addressed by the parent account's zaid
     * and the group's zgid. The message must be a Group proto or the cast throws. Nothing is
     * caught, so a failed DELETE reaches the caller.
     */
    public static void unlinkZGIDFromAccount(HandlerInfo handlerInfo) throws Exception{
    	AccountsProto.Account.Group group = (AccountsProto.Account.Group)handlerInfo.getMessage();
		AgentResource.getZGIDURI(group.getParent().getZaid(),group.getZgid()).DELETE();
    }
    
    /**
     * Rejects department and external groups in the personal group space with D102. Any other
     * type, or any other account, passes, and the row comes back unchanged.
     */
    public static Row groupTypeCheck(HandlerInfo handlerInfo) throws Exception{
    	AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
    	String zaid = ado.getIAMAccount().getZaid();
		AccountsDataObject.IAMGroup groupRow = new AccountsDataObject.IAMGroup(handlerInfo.getRow());
		
		if(groupRow.getGroupType().intValue() == AccountsConstants.GroupType.DEPARTMENT.getType()){
			if(zaid.equals(AccountsConstants.PERSONAL_GROUP_SPACE.toString())){
				throw new IAMException(IAMException.IAMErrorCode.D102);
			}
		}
		if(groupRow.getGroupType().intValue() == AccountsConstants.GroupType.EXTERNAL.getType()){
			if(zaid.equals(AccountsConstants.PERSONAL_GROUP_SPACE.toString())){
				throw new IAMException(IAMException.IAMErrorCode.D102);
			}
		}
		return groupRow.getRow();
    }
    
    /**
     * Registers the new group's zgid under its account's ZGID collection so the zgid can later be
     * resolved to its zaid. Errors from the POST propagate.
     */
    public static void linkZGIDToAccount(HandlerInfo handlerInfo) throws Exception{
    	AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
    	String zaid = ado.getIAMAccount().getZaid();
		AccountsDataObject.IAMGroup groupRow = new AccountsDataObject.IAMGroup(handlerInfo.getRow());
		String zgid = groupRow.getZgid();
		AgentResourceProto.ZAID.ZGID g = AgentResourceProto.ZAID.ZGID.newBuilder().setZaid(zaid).setZgid(zgid).build();
		AgentResource.getZGIDURI(zaid).POST(g);  
    }
    
    /**
     * Only members of type 2 are handled; other member rows are returned untouched. The checks run
     * in this order: personal space gives G120, a department parent whose sub-group already has
     * parents gives D108, an existing link to this parent gives G125, and a sub-group in another
     * account gives G128. Only after all of them is the parent link posted. A ResourceException is
     * rethrown. Any other exception is logged, and null is returned in place of the row.
     */
    public static Row linkZGIDToParentGroup(HandlerInfo handlerInfo) throws Exception{
    	AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		AccountsDataObject.IAMGroup group = new AccountsDataObject.IAMGroup(ado.getRow(Accounts.RESOURCE.GROUP.sqlname()));
		String zaid = ado.getIAMAccount().getZaid();
		String zgid = group.getZgid();
		AccountsDataObject.IAMGroupMember memberRow = new AccountsDataObject.IAMGroupMember(handlerInfo.getRow());
		try {
			// member type 2 denotes a sub-group
			if (memberRow.getType().intValue() == 2) {
				if (zaid.equals(AccountsConstants.PERSONAL_GROUP_SPACE)) {
					throw new IAMException(IAMException.IAMErrorCode.G120);
				}
				String sub_zgid = memberRow.getZuid();
				// The sub-group's account is derived from its zgid, and the same-account check
				// below depends on it.
				String sub_zaid = RestProtoUtil.getZAIDFromZGID(sub_zgid);
				if (group.getGroupType().intValue() == AccountsConstants.GroupType.DEPARTMENT.getType()) {
					// A department parent needs the sub-group to have no parent links at all, not
					// just none to this group.
					AccountsProto.Account.Group.ParentGroup[] pGrp = Accounts.getParentGroupURI(sub_zaid, sub_zgid).GETS();
					if (pGrp != null) {
						throw new IAMException(IAMException.IAMErrorCode.D108);
					}
				}
				AccountsProto.Account.Group.ParentGroup pg = Accounts.getParentGroupURI(zaid,zgid,sub_zgid).GET(); 
				if (pg != null) {
					throw new IAMException(IAMException.IAMErrorCode.G125);
				}
				// The URI is built before the account check, but nothing is posted unless the
				// sub-group's zaid matches the parent's zaid.
				Accounts.ParentGroupURI ancuri = Accounts.getParentGroupURI(sub_zaid, sub_zgid);
				if (!sub_zaid.equals(zaid)) {
					throw new IAMException(IAMException.IAMErrorCode.G128);
				}
				// The link is stored under the sub-group and points to this parent's zgid.
				// unlinkZGIDFromParentGroup deletes it by the same key.
				AccountsProto.Account.Group.ParentGroup anc = AccountsProto.Account.Group.ParentGroup.newBuilder().setParentZgid(zgid).build();
				ancuri.POST(anc);
			}
		}catch(Exception ex) {
			if (ex instanceof ResourceException) {
    			throw ((ResourceException)ex);
    		}else{
    			LOGGER.log(Level.WARNING, "@@@@AddingSubGroup: Exception in linking subGroup", ex);
    		}
			return null;
		}
		return memberRow.getRow();
    }
    
    
    
    /**
     * Reverses linkZGIDFromParentGroup's link for type-2 members by deleting the sub-group's
     * parent entry keyed by this group's zgid. Every exception is logged at WARNING and swallowed,
     * so removing the member goes ahead even if the link cleanup fails.
     */
    public static void unlinkZGIDFromParentGroup(HandlerInfo handlerInfo) throws Exception{
    	try{
	    	AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
	    	String zgid = ado.getIAMGroup().getZgid();
			AccountsProto.Account.Group.GroupMember gmem = (AccountsProto.Account.Group.GroupMember)handlerInfo.getMessage();
			if(gmem.getType() == 2){
				String sub_zgid = gmem.getZuid();
				String sub_zaid = RestProtoUtil.getZAIDFromZGID(sub_zgid);
				Accounts.ParentGroupURI ancuri = Accounts.getParentGroupURI(sub_zaid, sub_zgid, zgid);
				ancuri.DELETE();
			}
    	}catch(Exception ex){
    		LOGGER.log(Level.WARNING, "@@@@RemovingParent: Exception in deleting parent of the group", ex);
    	}
    }
    
    /**
     * For a department group, a member whose IS_MODERATOR value is not 3 may not already hold such
     * a membership in any other department group of the same account. If the query finds one, D101
     * is thrown. Members with value 3 and non-department groups skip the query.
     */
    public static void checkForDepartmentGroupType(HandlerInfo handlerInfo) throws Exception{
    	AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		AccountsDataObject.IAMGroup grow = new AccountsDataObject.IAMGroup(ado.getRow(Accounts.RESOURCE.GROUP.sqlname()));
		AccountsDataObject.IAMAccount accountRow = new AccountsDataObject.IAMAccount(ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));
		AccountsDataObject.IAMGroupMember groupMem = new AccountsDataObject.IAMGroupMember(handlerInfo.getRow());
		
		try{
			if(grow.getGroupType().intValue() == AccountsConstants.GroupType.DEPARTMENT.getType() && groupMem.getIsModerator().intValue() != 3 ){
				AccountsProto.Account.Group grp = Accounts.getGroupURI(accountRow.getZaid())
						.getQueryString()
						.setCriteria(new Criteria(Accounts.RESOURCE.GROUP.ZGID,Criteria.Comparator.NOT_EQUALS,grow.getZgid())
						.and(Accounts.RESOURCE.GROUP.GROUP_TYPE, Integer.valueOf(AccountsConstants.GroupType.DEPARTMENT.getType()))
						.and(Accounts.RESOURCE.GROUPMEMBER.ZUID, groupMem.getZuid())
						.and(Accounts.RESOURCE.GROUPMEMBER.IS_MODERATOR, Criteria.Comparator.NOT_EQUALS, Integer.valueOf(3)))
						.build()
						.GET();
				// A non-null result means at least one other department group matched all four
				// criteria.
				if(grp != null){
					throw new IAMException(IAMException.IAMErrorCode.D101);
				}
			}
		}catch(Exception ex){
    		// A ResourceException is rethrown. Anything else is logged, so the member is still
    		// added.
    		if (ex instanceof ResourceException) {
    			throw ((ResourceException)ex);
    		}else{
    			LOGGER.log(Level.WARNING, "@@@@AddingMember: Exception in adding member to Department ", ex);
    		}
		}
    }
    
    /**
     * Validates properties only on department groups; properties on other groups and other
     * property names pass unchecked.
     */
    public static void checkForGroupProperty(HandlerInfo handlerInfo) throws Exception {
    	
    	AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
    	
    	AccountsDataObject.IAMGroupProps grpProp = new AccountsDataObject.IAMGroupProps(handlerInfo.getRow());
    	
    	AccountsDataObject.IAMGroup grow = new AccountsDataObject.IAMGroup(ado.getRow(Accounts.RESOURCE.GROUP.sqlname()));
    	AccountsDataObject.IAMAccount accountRow = new AccountsDataObject.IAMAccount(ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));
    	if(grow.getGroupType().intValue() == AccountsConstants.GroupType.DEPARTMENT.getType()){
    		String propName = grpProp.getPropName();
    		if(propName.equals(AccountsConstants.GroupPropertiesName.NO_OF_DEPT_LEVELS.getPropName())){
    			// The value is parsed as an int, so non-numeric text throws NumberFormatException.
    			// For example, "20" is accepted and "21" is rejected with D105.
    			int propValue = Integer.valueOf(grpProp.getPropValue());
    			if(propValue > 20){
    				throw new IAMException(IAMException.IAMErrorCode.D105);
    			}
    		}else if(propName.equals(AccountsConstants.GroupPropertiesName.DEPT_ID.getPropName())){
    			// DEPT_ID must name a valid group (otherwise D106) in the same account as this
    			// group (otherwise D107).
    			long deptID  = Long.valueOf(grpProp.getPropValue());
    			Group dept = Util.GROUPAPI.getGroup(deptID);
    			if(!IAMUtil.isValid(dept))
    				throw new IAMException(IAMException.IAMErrorCode.D106);
    			if(!dept.getZaid().equals(accountRow.getZaid())){
    				throw new IAMException(IAMException.IAMErrorCode.D107);
    			}
    		}
    	}
    }
    
    /**
     * Runs the limit checks, then fills FullName, DisplayName and LoginName on the member row
     * before it is stored. A null dbGroup means the group is not stored yet. The count then comes
     * from the data object's pending members and invitations, and it applies only to type-0 groups
     * in the personal space. For a stored group, GroupUtil counts instead, for any type and
     * account.
     */
    public static Row addUserDetailsToGroupMember(HandlerInfo handlerInfo) throws Exception{
    	AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
    	AccountsDataObject.IAMGroup grow = new AccountsDataObject.IAMGroup(ado.getRow(Accounts.RESOURCE.GROUP.sqlname()));
    	AccountsDataObject.IAMAccount accountRow = new AccountsDataObject.IAMAccount(ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));    	    	
    	AccountsProto.Account.Group dbGroup = Accounts.getGroupURI(accountRow.getZaid(), grow.getZgid()).GET();
    	if (dbGroup == null) {
    		if (isMaximumAllowedGroupMembersLimitExceeded(ado) && grow.getGroupType().intValue() == IAM_GROUP
                    && AccountsConstants.PERSONAL_GROUP_SPACE.equalsIgnoreCase(accountRow.getZaid())) {
                throw new IAMException(IAMException.IAMErrorCode.G116);
    		}    		
    	} else if (GroupUtil.isMaximumAllowedGroupMembersLimitExceeded(accountRow.getZaid(), grow.getZgid())) {
    		throw new IAMException(IAMException.IAMErrorCode.G116);
    	}
    	AccountsDataObject.IAMGroupMember groupMem = new AccountsDataObject.IAMGroupMember(handlerInfo.getRow());
		String zuid = groupMem.getZuid();
		// In the personal space, one user may hold at most max.group.allowed (default 30)
		// memberships plus pending invitations. For example, 25 memberships and 5 invitations with
		// status 0 make 30, which is not below 30, so G127 is thrown.
		if(AccountsConstants.PERSONAL_GROUP_SPACE.equals(accountRow.getZaid())) {
			long maxLimit = IAMUtil.getLong(AccountsConfiguration.getConfiguration("max.group.allowed","30"));
			// The "_@DOUBLE_SLASH@" segment stands in place of a group id, so the ZUID criterion
			// selects this user's rows across the personal space.
			long userGrpCount = Accounts.getGroupMemberURI(AccountsConstants.PERSONAL_GROUP_SPACE,"_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, zuid)).build().COUNT();
			long userInvCount = Accounts.getGroupInvitationURI(AccountsConstants.PERSONAL_GROUP_SPACE,"_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, zuid).
					and(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS, Integer.valueOf(0))).build().COUNT();
			if((userGrpCount+userInvCount) >= maxLimit) {
				throw new IAMException(IAMException.IAMErrorCode.G127);
			}
		}
		// The ZUID lookup gives the account that owns the member id; the user record is then read
		// from that account.
		AgentResourceProto.ZAID.ZUID zUID = AgentResource.getZUIDURI("_@DOUBLE_SLASH@",zuid).GET();		
		if(zUID != null) {    		
    		AccountsProto.Account.User user = Accounts.getUserURI(zUID.getZaid(),zUID.getZuid()).GET();
    		if(user != null) {
    			// user status 3 or 4 cannot be added as a user member (type 1)
    			if( (user.getUserStatus() == 3 || user.getUserStatus() == 4) && groupMem.getType().intValue() == 1 ) {
    				throw new IAMException(IAMException.IAMErrorCode.G129);
    			}
    			// Outside the personal space, the user must belong to this group's account, or
    			// G130 is thrown.
    			if(!( accountRow.getZaid().equals(AccountsConstants.PERSONAL_GROUP_SPACE)|| accountRow.getZaid().equals(user.getParent().getZaid())) ) {
    				throw new IAMException(IAMException.IAMErrorCode.G130);
    			}
    			String loginName = HandlerUtil.getLoginName(zUID.getZaid(), zuid);
    			String fullName = HandlerUtil.getUserFullName(user.getFirstName(), user.getLastName());
    			// Without a usable first or last name, the login name is used instead, cut before
    			// its first '@' when it has one.
    			if(fullName == null) {
    				if(loginName.indexOf('@') != -1) {
    					fullName = loginName.substring(0,loginName.indexOf('@'));
    				} else {
    					fullName = loginName;
    				}
    			}
    			groupMem.setFullName(fullName);
    			groupMem.setDisplayName(user.getDisplayName());
    			groupMem.setLoginName(loginName);
    		}	        			
    	} else {
    		// No ZUID entry was found, so for a sub-group member the names come from the group in
    		// the same account. The description is used as the login name. Other types are left
    		// without names.
    		if (groupMem.getType().intValue() == 2) {
    			AccountsProto.Account.Group grp = Accounts.getGroupURI(accountRow.getZaid(),groupMem.getZuid()).GET();
    			if (grp != null) {
    				groupMem.setFullName(grp.getGroupName())
    				.setDisplayName(grp.getGroupName())
    				.setLoginName(grp.getGroupDescription());
    			}
    						    	
    		}
    	}	    	
    	return groupMem.getRow();
    }
    
    /**
     * When a screen-name row flagged as login name or email id changes for a user outside the
     * personal space, the new screen name is copied into LOGIN_NAME of all of that user's
     * personal-space memberships. A null flag counts as false. A failed PUT is logged at FINE
     * only.
     */
    public static void updateLoginName(HandlerInfo handlerInfo) throws Exception{
    	AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
    	AccountsDataObject.IAMUserScreenName row = new AccountsDataObject.IAMUserScreenName(handlerInfo.getRow());
		AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(ado.getRow(Accounts.RESOURCE.USER.sqlname(),handlerInfo.getRow()));
		String zaid = ado.getIAMAccount().getZaid();
		
		if(!zaid.equalsIgnoreCase(AccountsConstants.PERSONAL_GROUP_SPACE)){
			if((row.getIsLoginName() != null && row.getIsLoginName()) || (row.getIsZohoEmailId() != null && row.getIsZohoEmailId())){
				try{
					Accounts.getGroupMemberURI(AccountsConstants.PERSONAL_GROUP_SPACE,"_@DOUBLE_SLASH@").getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID,userRow.getZuid()))
					.build()
					.PUT(AccountsProto.Account.Group.GroupMember.newBuilder().setLoginName(row.getScreenName()).build());
				}catch(Exception e){
					LOGGER.log(Level.FINE,null,e);
				}
			}
		}
    }
    /**
     * Copies a new primary email into the user's personal-space memberships, but only into those
     * whose login name already contains '@'. Memberships showing a plain screen name keep it. A
     * null row, email or flag skips the update.
     */
    public static void updatePrimaryEmail(HandlerInfo handlerInfo) throws Exception{
    	AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
    	AccountsDataObject.IAMUserEmail row = new AccountsDataObject.IAMUserEmail(handlerInfo.getRow());
		AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(ado.getRow(Accounts.RESOURCE.USER.sqlname(),handlerInfo.getRow()));
		String zaid = ado.getIAMAccount().getZaid();
		
		if(!zaid.equalsIgnoreCase(AccountsConstants.PERSONAL_GROUP_SPACE)){
			if((row != null && row.getEmailId() != null && row.getIsPrimary() != null) && row.getIsPrimary()){
				try{
					Accounts.getGroupMemberURI(AccountsConstants.PERSONAL_GROUP_SPACE,"_@DOUBLE_SLASH@").getQueryString()					
					.setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID,userRow.getZuid()).and(new Criteria(Accounts.RESOURCE.GROUPMEMBER.LOGIN_NAME, Criteria.Comparator.CONTAINS,"@")))
					.build()
					.PUT(AccountsProto.Account.Group.GroupMember.newBuilder().setLoginName(row.getEmailId()).build());
				}catch(Exception e){
					LOGGER.log(Level.FINE,null,e);
				}	
			}			
		}			
    }
    /**
     * Same limit checks as addUserDetailsToGroupMember. The per-user cap, however, counts pending
     * invitations by invite email rather than by ZUID. The name lookup is skipped when the invite
     * ZUID is null or "-1". Unlike the member hook, there is no user-status check, no account
     * check and no fallback for a null full name.
     */
    public static Row addUserDetailsToGroupInvitation(HandlerInfo handlerInfo) throws Exception{
    	AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
    	AccountsDataObject.IAMGroup grow = new AccountsDataObject.IAMGroup(ado.getRow(Accounts.RESOURCE.GROUP.sqlname()));
    	AccountsDataObject.IAMAccount accountRow = new AccountsDataObject.IAMAccount(ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));
    	AccountsProto.Account.Group dbGroup = Accounts.getGroupURI(accountRow.getZaid(), grow.getZgid()).GET();
    	if (dbGroup == null) {
    		if (isMaximumAllowedGroupMembersLimitExceeded(ado) && grow.getGroupType().intValue() == IAM_GROUP
                    && AccountsConstants.PERSONAL_GROUP_SPACE.equalsIgnoreCase(accountRow.getZaid())) {
                throw new IAMException(IAMException.IAMErrorCode.G116);
    		}    		
    	} else if (GroupUtil.isMaximumAllowedGroupMembersLimitExceeded(accountRow.getZaid(), grow.getZgid())) {
    		throw new IAMException(IAMException.IAMErrorCode.G116);
    	}
    	AccountsDataObject.IAMGroupInvitation groupInvi = new AccountsDataObject.IAMGroupInvitation(handlerInfo.getRow());
		String zuid = groupInvi.getInviteZuid();
		if(AccountsConstants.PERSONAL_GROUP_SPACE.equals(accountRow.getZaid())) {
			long maxLimit = IAMUtil.getLong(AccountsConfiguration.getConfiguration("max.group.allowed","30"));
			long userGrpCount = Accounts.getGroupMemberURI(AccountsConstants.PERSONAL_GROUP_SPACE,"_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, zuid)).build().COUNT();
			long userInvCount = Accounts.getGroupInvitationURI(AccountsConstants.PERSONAL_GROUP_SPACE,"_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_EMAIL_ID, groupInvi.getInviteEmailId())
					.and(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS, Integer.valueOf(0))).build().COUNT();
			if((userGrpCount+userInvCount) >= maxLimit) {
				throw new IAMException(IAMException.IAMErrorCode.G127);
			}
		}		
		if(zuid != null && !"-1".equals(zuid)) {
			AgentResourceProto.ZAID.ZUID zUID = AgentResource.getZUIDURI("_@DOUBLE_SLASH@",zuid).GET();
			if(zUID != null) {    		
				AccountsProto.Account.User user = Accounts.getUserURI(zUID.getZaid(),zUID.getZuid()).GET();
				if(user != null) {
					groupInvi.setFullName(HandlerUtil.getUserFullName(user.getFirstName(), user.getLastName()));
					groupInvi.setDisplayName(user.getDisplayName());
					groupInvi.setLoginName(HandlerUtil.getLoginName(zUID.getZaid(), zuid));	    			
				}	        			
			}
		}		
    	return groupInvi.getRow();
    }
    
    /**
     * Counts the data object's group members and then its invitations, and returns true as soon as
     * the total passes the limit plus one. It returns false when the threshold check is not set to
     * exactly "true". With the default limit of 30, allowedCount is 31, so the 32nd entry returns
     * true. A non-numeric limit throws NumberFormatException. A null iterator counts as zero
     * entries.
     */
    private static boolean isMaximumAllowedGroupMembersLimitExceeded(AccountsDataObject ado) throws Exception{
    	if (!"true".equals(AccountsConfiguration.getConfiguration("enabled.groupmembers.thresholdcheck", "true"))) {
			return false;
		}
    	int membersCount = 0;
    	int allowedCount = Integer.parseInt(AccountsConfiguration.getConfiguration("groupmembers.threshold.limit","30")) + 1;    	
    	Iterator<AccountsDataObject.IAMGroupMember> memberItems = ado.getIAMGroupMembers();
    	if(memberItems != null) {
    		while (memberItems.hasNext()) {
    	    	memberItems.next();
    	    	membersCount++;
    	    	if(allowedCount < membersCount) {
    	    		return true;
    	    	}
    	    }
    	}    	    	
    	Iterator<AccountsDataObject.IAMGroupInvitation> invitationItems = ado.getIAMGroupInvitations();
    	if(invitationItems != null) {
    		while (invitationItems.hasNext()) {
    	    	invitationItems.next();
    	    	membersCount++;
    	    	if(allowedCount < membersCount) {
    	    		return true;
        	    }
    	    }
    	}    	
	    return false;
    }
    
    /**
     * When the deleted group's type passes isSOIDGroupEnabled, the app account mapped to its zgid
     * through ZAAID is deleted. A missing mapping does nothing. Every exception is logged and
     * swallowed.
     */
    public static void deleteSOIDGroupAppAccount(HandlerInfo handlerInfo) {
    	try {
    		AccountsProto.Account.Group g = (AccountsProto.Account.Group)handlerInfo.getMessage();
    		if (g != null && HandlerUtil.isSOIDGroupEnabled(g.getGroupType())) {
	    		AgentResourceProto.ZAID.ZAAID zaaidProto = AgentResource.getZAAIDURI("_@DOUBLE_SLASH@",g.getZgid()).GET();
	    		if(zaaidProto != null) {
	    			Accounts.getAppAccountURI(zaaidProto.getZaid(),zaaidProto.getZaaid()).DELETE();
	    		}
	    	}
    	} catch(Exception ex) {
    		LOGGER.log(Level.WARNING, "@@@@SOIDTOORGMIGRATION: Exception in deleting SOID group from app account",ex);
    	}
    }
    
    /**
     * Deletes the group's user-domain entries, then its SAML SP user entries of the group ZID
     * type, in the parent account. If the first delete throws, the second is skipped and only a
     * warning is logged.
     */
    public static void removeGroupMapping(HandlerInfo handlerInfo) {
		try {
			AccountsProto.Account.Group group = (AccountsProto.Account.Group) handlerInfo.getMessage();
			if(group != null) {
				Accounts.getUserDomainURI(group.getParent().getZaid(), "_@DOUBLE_SLASH@", group.getZgid()).DELETE();
				RestProtoUtil.DELETE(Accounts.getSAMLSpUserURI(group.getParent().getZaid(), "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", group.getZgid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SAMLSPUSER.ZID_TYPE, Integer.valueOf(IAMUtil.ZIDType.GROUP.getOperationType()))).build());
			}
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@Exception in deleting the group from auth user domain", e);
		}
	}
    
    /**
     * Acts only when the request URI targets the group-member table. The parent zgid is parsed as
     * a long to load the group. If the group passes isSOIDGroupEnabled, the member's ZUID is
     * removed from the mapped app account's members. Failures, including a non-numeric zgid, are
     * only logged.
     */
    public static void deleteSOIDGroupMemberFromAppAccount(HandlerInfo handlerInfo) {
    	try {
    		if(handlerInfo.getURI() != null && Accounts.RESOURCE.GROUPMEMBER.table().equalsIgnoreCase(handlerInfo.getURI().getResourceType())) {
	    		AccountsProto.Account.Group.GroupMember gm = (AccountsProto.Account.Group.GroupMember)handlerInfo.getMessage();
	    		com.adventnet.iam.Group group = Util.GROUPAPI.getGroup(Long.parseLong(gm.getParent().getZgid()));
	    		if (group != null && HandlerUtil.isSOIDGroupEnabled(group.getType())) {
		    		AgentResourceProto.ZAID.ZAAID zaaidProto = AgentResource.getZAAIDURI("_@DOUBLE_SLASH@",gm.getParent().getZgid()).GET();
		    		if(zaaidProto != null) {
		    			Accounts.getAccountMemberURI(zaaidProto.getZaid(),zaaidProto.getZaaid(),"_@DOUBLE_SLASH@",gm.getZuid()).DELETE();
		    		}
	    		}
    		}
    	} catch(Exception ex) {
    		LOGGER.log(Level.WARNING, "@@@@SOIDTOORGMIGRATION: Exception in deleting SOID group member from app account",ex);
    	}    	
    }
    
    public static Object validateGroupType(HandlerInfo handlerInfo) throws Exception {
    	AccountsDataObject.IAMGroup group = new AccountsDataObject.IAMGroup(handlerInfo.getRow());
		int groupType = group.getGroupType();
		AccountsConstants.GroupType gt = AccountsConstants.GroupType.valueOf(groupType);
		// On an update, any change to a group whose previous type was external is rejected with
		// EG102, whether or not the type itself changes.
		if(handlerInfo.getOldMessage() != null){
			AccountsProto.Account.Group g = (AccountsProto.Account.Group)handlerInfo.getOldMessage();
			if (g.getGroupType() == AccountsConstants.GroupType.EXTERNAL.getType()) {
				LOGGER.log(Level.WARNING, "GroupType update not allowed for external Group : {0}",new Object[]{group});
	    		throw new IAMException(IAMException.IAMErrorCode.EG102);
	    	}  
		}		
		// G118 is thrown when the constant returned by GroupType.valueOf does not carry the same
		// number. A type of -1 bypasses this check. The method returns the type number boxed as an
		// Integer.
		if (groupType != -1 && gt.getType() != groupType) {
			LOGGER.log(Level.WARNING, "Unsupported Group Type : {0}, Row : {1}",new Object[]{groupType, group});
    		throw new IAMException(IAMException.IAMErrorCode.G118);
    	}    
		return groupType;
    }
    
    /**
     * Blocks adding members or other child rows under an external group with EG101. Otherwise the
     * row is returned unchanged.
     */
    public static Row validateGroupTypeForMember(HandlerInfo handlerInfo) throws Exception {
    	AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
    	AccountsDataObject.IAMGroup group = new AccountsDataObject.IAMGroup(ado.getRow(Accounts.RESOURCE.GROUP.sqlname())); 
		if(group.getGroupType().intValue() == AccountsConstants.GroupType.EXTERNAL.getType()){
			throw new IAMException(IAMException.IAMErrorCode.EG101);
		}
    	return handlerInfo.getRow();
    }
    
}
