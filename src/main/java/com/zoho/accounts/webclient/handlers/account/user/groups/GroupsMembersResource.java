/*
 * REST handler for the members of a personal-space group whose ID is the parent identifier in the
 * URI. fetch returns a JSON object with group_members and, for moderators, pending invitations.
 * update either changes a member's moderator role or resends an invitation, depending on which
 * field the request body holds. delete removes either a pending invitation or a membership. All
 * three load the group, reject an unknown group and check the caller's own membership before doing
 * anything. An ICRESTException passes through unchanged, while any other exception is logged and
 * mapped to GENERAL_ERROR.
 */
package com.zoho.accounts.webclient.handlers.account.user.groups;

import static com.zoho.accounts.AccountsConstants.PERSONAL_GROUP_SPACE;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupAPI;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.BruteForceController;
import com.adventnet.iam.internal.DosControllerUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst.AdvanceBruteForceControllerUsecases;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * To update/fetch/delete group members
 */
public class GroupsMembersResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(GroupsMembersResource.class.getName());

	public ResourceObject fetch(ICRESTUri restURI, String identifer) throws ICRESTException {
		HttpServletRequest request=IAMUtil.getCurrentRequest();
		String zuid = IAMUtil.getCurrentUser().getZuid();
		JSONObject GroupJson = new JSONObject();
		try 
		{
			// The parent identifier is the group ID as a string; it is parsed to a long for the
			// lookup.
			long ZGID = Util.getLong((String) restURI.getParentIdentifier());
			Group grpInfo = Util.GROUPAPI.getGroup(ZGID);
			if (grpInfo == null) {
				
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
				.setCustomErrorCode(StatusCode.INVALID_GROUP.getCode())
				.setCustomErrorMessage(StatusCode.INVALID_GROUP.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.GROUP.DELETE.ERROR.INVALID.GROUP")); // No i18n
			}
			// Any member may view; a caller who is not in the group is refused.
			GroupMember currentMem = grpInfo.getMember(IAMUtil.getLong(zuid));
			if (currentMem == null) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION)
				.setCustomErrorCode(StatusCode.GROUP_MEMBER_CURRENT_USER_CANNOT_VIEW.getCode())
				.setCustomErrorMessage(StatusCode.GROUP_MEMBER_CURRENT_USER_CANNOT_VIEW.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.GROUPMEMBERS.FETCH.ERROR.VIEW_PERMISSION")); // No i18n
			}
			// Only isModerator is checked here, whereas update and delete also accept the owner,
			// so the invitations key appears only for moderators.
			if (currentMem.isModerator()) {
				JSONObject pendingInvitationsJSON = new JSONObject();
				List<String> pendingInvitations= grpInfo.getInvitedMembers();
				pendingInvitationsJSON = WebClientUtil.getGroupPendingInvitationDetails(pendingInvitations);
				GroupJson.put("invitations", pendingInvitationsJSON);
			}
			// The member list is read from the Accounts store; grpInfo is used only for the group
			// ID and the owner's ZUID.
			AccountsProto.Account.Group.GroupMember[] groupMembers = Accounts.getGroupMemberURI(PERSONAL_GROUP_SPACE,Long.valueOf(grpInfo.getZGID())).GETS();
			JSONObject group_members= new JSONObject();
			// The owner's ZUID is passed as createdBy, together with the caller's zuid, into each
			// member's detail JSON.
			String createdBy= String.valueOf(grpInfo.getGroupOwnerZUID());
			// Each entry is keyed by the member's contact email, so two members with the same
			// contact email leave only the last one. A member whose user account no longer exists
			// is left out of the list.
			for (AccountsProto.Account.Group.GroupMember groupMember : groupMembers) {

				// Details are built before the account lookup, so they are discarded when the
				// account is missing.
				JSONObject memDetails = WebClientUtil.getGroupMemberDetails(groupMember,zuid,createdBy);
				User user = Util.USERAPI.getUser(Util.getLong(groupMember.getZuid()));
				if (user == null) {
					LOGGER.log(Level.WARNING, "user not found. member ZUID {0}", groupMember.getZuid());
					continue;
				}
				group_members.put(user.getContactEmail(), memDetails);
				
			}
			// group_members is an empty object when the group has no members or none of their
			// accounts resolve.
			GroupJson.put("group_members", group_members);	
			return new DefaultResourceObject(GroupJson);
			
		}
catch (ICRESTException e1) {
			
			throw e1;
		}
catch (Exception e) {
	LOGGER.log(Level.WARNING, "Error occured while fetching the group information",e);
		throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
		.setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
		.setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
		.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL")); // No i18n
		}
	}

	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request=IAMUtil.getCurrentRequest();	
		WriteResourceObject wro = new WriteResourceObject(uri);
		try
		{
			String ZGID=(String) uri.getParentIdentifier();
			long Admin_zuId=IAMUtil.getCurrentUser().getZUID();
			GroupAPI grpapi = Util.GROUPAPI;
			Group group= grpapi.getGroup(Util.getLong(ZGID));
			if(group==null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
				.setCustomErrorCode(StatusCode.INVALID_GROUP.getCode())
				.setCustomErrorMessage(StatusCode.INVALID_GROUP.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.GROUP.UPDATE.ERROR.INVALID.GROUP")); // No i18n
			}
			GroupMember gm=group.getMember(Admin_zuId);
			// Only the owner or a moderator may change members; a caller who is not in the group
			// gets the same NO_PERMISSION error.
			if(gm==null ||(gm.isOwner() ==false &&gm.isModerator()==false)) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION)
				.setCustomErrorCode(StatusCode.GROUP_MEMBER_CURRENT_USER_CANNOT_VIEW.getCode())
				.setCustomErrorMessage(StatusCode.GROUP_MEMBER_CURRENT_USER_CANNOT_VIEW.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.GROUPSMEMBERS.UPDATE.ERROR.NO.PERMISSION"));// No i18n
			}
			// identifier is the member's email address; if no account has it, ue is null and the
			// exception is reported as a general error.
			UserEmail ue = Util.USERAPI.getEmail(identifier);
			// The branch depends on which field the body holds; isModerator is tested first, so a
			// body with both fields only updates the role.
			if(resourceObject.get("isModerator")!=null){
			String memZuid = Long.toString(ue.getZUID());
			if(memZuid!=null && !memZuid.trim().equals("")){
			Boolean isUpdateModeratorTomember=(Boolean) resourceObject.get("isModerator"); // No i18n
			// Worked example: {"isModerator": true} sends role 0, and false sends role 2. A value
			// that is not a Boolean fails the cast and ends as a general error.
			int role = isUpdateModeratorTomember ? 0 : 2;

			AccountsProto.Account.Group.GroupMember grpm= AccountsProto.Account.Group.GroupMember.newBuilder().setIsModerator(role).build();

			// The PUT carries only the moderator field for the member at ZGID and memZuid.
			Accounts.getGroupMemberURI(PERSONAL_GROUP_SPACE,ZGID,memZuid).PUT(grpm);
			uri.getRESTRepresentation()
			.addCustomProperty("code", StatusCode.GROUP_MEMBER_ROLE_UPDATE_SUCCESS.getCode())
			.setMessage(StatusCode.GROUP_MEMBER_ROLE_UPDATE_SUCCESS.getMessage())
			.addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.GROUP.MEMBER.SUCCESS.ROLE.UPDATE")); // No i18n
			return wro;

			}
			else
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
				.setCustomErrorCode(StatusCode.GROUP_MEMBER_NOT_PART.getCode())
				.setCustomErrorMessage(StatusCode.GROUP_MEMBER_NOT_PART.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.GROUPSMEMBERS.UPDATE.ERROR.INVALID.MEMBER")); // No i18n
			}

		}
		else if(resourceObject.get("isReInvite")!=null){
			// The same params, keyed by the caller's zuid, feed both the limit check and the
			// increment below, so the count is per inviting user.
			String []params = {IAMUtil.getCurrentUser().getZuid()};
			// The check runs before sending, so a blocked request neither sends mail nor raises
			// the count.
			if (DosControllerUtil.isUserTransactionLimitExceeded(params))
			{
				LOGGER.log(Level.INFO, "@@@@@Email sent is blocked due to threshold reach - zuid:{0}, mail_type:{1}", new Object[] {IAMUtil.getCurrentUser().getZuid(),SendMail.MailType.GROUP_INVITATION.name()});
				throw new ICRESTException(ICRESTErrorCode.MORE_THAN_ALLOWED_LIMIT)
				.setCustomErrorCode(StatusCode.USER_MAX_TRANSACTION_LIMIT_EXCEEDED.getCode())
				.setCustomErrorMessage(StatusCode.USER_MAX_TRANSACTION_LIMIT_EXCEEDED.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.USER.TRANSACTION.LIMIT.REACHED")); // No i18n
			}
			User user = Util.USERAPI.getUser(identifier);
			// The invitee's language is used when an account exists for identifier; otherwise null
			// is passed.
			MailUtil.sendGroupConfirmation(ZGID, identifier, null, user != null ? user.getLanguage() : null, null,request.getRemoteAddr());
			// The counter is raised only after the mail call returns; if sending throws, the
			// attempt is not counted.
			BruteForceController.increment(AdvanceBruteForceControllerUsecases.userTn.name(), params);
			uri.getRESTRepresentation()
			.addCustomProperty("code", StatusCode.GROUP_MEMBER_REINVITATED.getCode())
			.setMessage(StatusCode.GROUP_MEMBER_REINVITATED.getMessage())
			.addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.GROUP.UPDATE.SUCCESS.INVITATIONS.SENT")); // No i18n

			return wro;

		}else {
			// A body with neither field is rejected as an unsupported operation.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(StatusCode.GROUP_MEMBER_UNSUPPORTED_OPERATION.getCode())
			.setCustomErrorMessage(StatusCode.GROUP_MEMBER_UNSUPPORTED_OPERATION.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.GROUPSMEMBERS.UPDATE.ERROR.INVALID.MEMBER")); // No i18n
		}
			
	}
catch(ICRESTException e1) {
		throw e1;
	}	
catch (Exception ex) {
 LOGGER.log(Level.WARNING, "Error while updating group member details Group",ex);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL")); // No i18n
		}
	}

	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException {
		HttpServletRequest request=IAMUtil.getCurrentRequest();
		try
		{
			String zuId=IAMUtil.getCurrentUser().getZuid();
			String ZGID=(String) uri.getParentIdentifier();
			GroupAPI grpapi = Util.GROUPAPI;
			Group g= grpapi.getGroup(Util.getLong(ZGID));
			if(g==null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
				.setCustomErrorCode(StatusCode.INVALID_GROUP.getCode())
				.setCustomErrorMessage(StatusCode.INVALID_GROUP.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.GROUP.UPDATE.ERROR.INVALID.GROUP")); // No i18n
			}
			GroupMember gm= g.getMember(Util.getLong(zuId));
			// Same owner-or-moderator rule as update.
			if(gm==null ||(gm.isOwner() ==false && gm.isModerator()==false)) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION)
				.setCustomErrorCode(StatusCode.GROUP_MEMBER_CURRENT_USER_CANNOT_VIEW.getCode())
				.setCustomErrorMessage(StatusCode.GROUP_MEMBER_CURRENT_USER_CANNOT_VIEW.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.GROUPSMEMBERS.DELETE.ERROR.NO.PERMISSION"));// No i18n
			}
			
			// No account for identifier means only an invitation can exist, so the invitation
			// entry is deleted.
			User user = Util.USERAPI.getUser(identifier);
			if(user==null)
			{
				Accounts.getGroupInvitationURI(PERSONAL_GROUP_SPACE,ZGID,identifier).DELETE();
				uri.getRESTRepresentation()
				.addCustomProperty("code", StatusCode.GROUP_MEMBER_INVITATION_DELETED.getCode())
				.setMessage(StatusCode.GROUP_MEMBER_INVITATION_DELETED.getMessage())
				.addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.GROUPSMEMBERS.DELETE.INVITATION.SUCCESS.REMOVE"));
				return true;	
			}
			else{
				// An existing account that is not a member is also treated as a pending
				// invitation.
				GroupMember mem = g.getMember(user.getZUID());
				if(mem==null)
				{
					Accounts.getGroupInvitationURI(PERSONAL_GROUP_SPACE,ZGID,identifier).DELETE();
					uri.getRESTRepresentation()
					.addCustomProperty("code", StatusCode.GROUP_MEMBER_INVITATION_DELETED.getCode())
					.setMessage(StatusCode.GROUP_MEMBER_INVITATION_DELETED.getMessage())
					.addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.GROUPSMEMBERS.DELETE.INVITATION.SUCCESS.REMOVE"));
					return true;	
				}
				else{
				// The membership is deleted only if the member's account can be read again by its
				// ZUID; otherwise GROUP_MEMBER_DOES_NOT_EXISTS is raised.
				User usr = Util.USERAPI.getUser(mem.getZUID());
				if(usr != null)
				{
					// The membership is removed by the account's ZUID, which is the key getMember
					// matched above.
					Accounts.getGroupMemberURI(PERSONAL_GROUP_SPACE,ZGID,user.getZUID()).DELETE();							
	
					(uri.getRESTRepresentation())
					.addCustomProperty("code", StatusCode.GROUP_MEMBER_DELETED.getCode())
					.setMessage(StatusCode.GROUP_MEMBER_DELETED.getMessage())
					
					.addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.GROUPSMEMBERS.DELETE.SUCESS.REMOVE"));
					return true;						
				}
				LOGGER.log(Level.WARNING, "user not found. member ZUID {0}", mem.getZUID());
				throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
				.setCustomErrorCode(StatusCode.GROUP_MEMBER_DOES_NOT_EXISTS.getCode())
				.setCustomErrorMessage(StatusCode.GROUP_MEMBER_DOES_NOT_EXISTS.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.DELETE.GROUP.MEMBER"));
			}
			}
	
		} catch(ICRESTException e1) {
			throw e1;
		}
		catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Error while deleting member from group", ex);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}

	}
}
