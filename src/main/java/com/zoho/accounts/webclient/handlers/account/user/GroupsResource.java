/*
 * REST handler for the current user's personal groups. It lists them, creates one with email
 * invitations, renames one or invites more people to it, and deletes it or leaves it. Create and
 * the invite branch of update share one invitation loop, which removes repeated emails and
 * accounts, checks organization policy through isAllowedToAdd, stores an invitation record and
 * sends a confirmation mail. Both check the per-user transaction limit before writing anything and
 * increment the same counter afterwards. Failures reach the caller as ICRESTException with a
 * status code and a localized message, and ICRESTException thrown inside a handler is rethrown
 * unchanged.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.BruteForceController;
import com.adventnet.iam.internal.DosControllerUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.GroupUtil;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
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
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsResource extends ICRESTResourceHandler {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(GroupsResource.class.getName());
	
	/**
	 * GET Handler for Groups Resource URI
	 */
	public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
		// Each group from the iterator becomes one JSON resource built by
		// WebClientUtil.getGroupDetails. An exception on any single group discards the whole list
		// and the request fails with the general error below.
		try {
			ArrayList<ResourceObject> arrayList = new ArrayList<>();
			// The string form of the current user's id is passed to getGroupDetails so the details
			// can be built relative to that user.
			String zuid = IAMUtil.getCurrentUser().getZuid();
			for (Iterator<Group> groupList = Util.USERAPI.getUserPersonalGroupsIterator(IAMUtil.getCurrentUser().getZUID()); groupList.hasNext();) {
				Group group = groupList.next();
				// Both flags come from the request URI's include list, so the caller decides
				// whether member lists and pending invitations are added to every group.
				boolean needMembers = restURI.isIncluded("Members");
				boolean isIncludedPendingInvitations = restURI.isIncluded("PendingInvitations");
				JSONObject tmpGroupJson = WebClientUtil.getGroupDetails(group, needMembers, isIncludedPendingInvitations,zuid);
				DefaultResourceObject GroupsInfo = new DefaultResourceObject(tmpGroupJson);
				arrayList.add(GroupsInfo);
			}
			return arrayList;
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.WARNING, "Error occured while fetching the group information", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
		}
	}
	
	/**
	 * Handles POST. The steps run in order: creation permission, group name, presence of
	 * grpmembers, transaction limit, member count, group creation, and then one invitation per
	 * distinct allowed email. Every rejecting check runs before createPersonalGroup, so a rejected
	 * request creates nothing.
	 */
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		WriteResourceObject wro = new WriteResourceObject(restURI);
		JSONObject newGroup = new JSONObject();
		try {
			// Creating any personal group requires the CREATE_PERSONAL_GROUP organization policy
			// for the current user.
			if (!IAMUtil.isCurrentUserAllowed(OrgPolicy.Policy.CREATE_PERSONAL_GROUP.getName())) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.GROUP_USER_NOT_ALLOWED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GROUP_USER_NOT_ALLOWED.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.GROUP.CREATE.ERROR.NO.PERMISSION"));
			}
			String zuId = IAMUtil.getCurrentUser().getZuid();
			User cUser = IAMUtil.getCurrentUser();
			String grpnm = (String) resourceObject.get("grpname");
			String grpdsc = (String) resourceObject.get("grpdesc");
			if (!Util.isValid(grpnm)) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_GROUP_NAME.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_GROUP_NAME.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.GROUP.CREATE.ERROR.INVALID.GROUP"));
			}
			// Only a missing grpmembers field is rejected here. An empty array passes, and the
			// loop below then sends no invitations.
			if (resourceObject.get("grpmembers") == null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.GROUP_MEMBER_NOT_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GROUP_MEMBER_NOT_EXISTS.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.GROUP.CREATE.ERROR.NO.INVITATIONS"));
			}
			String[] params = new String[] {IAMUtil.getCurrentUser().getZuid()};
			// The current user's id is the key for both this limit check and the increment after
			// the loop, so each accepted request counts once, however many invitations it sends.
			if (DosControllerUtil.isUserTransactionLimitExceeded(params)) {
				LOGGER.log(Level.INFO, "@@@@@Email sent is blocked due to threshold reach - zuid:{0}, mail_type:{1}", new Object[]{IAMUtil.getCurrentUser().getZuid(), SendMail.MailType.GROUP_INVITATION.name()});
				throw new ICRESTException(ICRESTErrorCode.MORE_THAN_ALLOWED_LIMIT).setCustomErrorCode(IAMStatusCode.StatusCode.USER_MAX_TRANSACTION_LIMIT_EXCEEDED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.USER_MAX_TRANSACTION_LIMIT_EXCEEDED.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.USER.TRANSACTION.LIMIT.REACHED"));
			}
			String[] grpMem = Util.jsonArrayToStrArray(((JSONArray) resourceObject.get("grpmembers")));
			long memberlimit = GroupUtil.getMaxAllowedGroupsMembersCount();
			// A limit of zero or below disables the cap. With a limit of 50, a list of 51 entries
			// is rejected, even if some entries repeat, because the raw array length is compared
			// before duplicates are removed.
			if(memberlimit > 0 && (grpMem.length > memberlimit)) {
				throw new ICRESTException(ICRESTErrorCode.MORE_THAN_ALLOWED_LIMIT).setCustomErrorCode(IAMStatusCode.StatusCode.MAX_GROUP_MEMBER_LIMIT_REACHED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.MAX_GROUP_MEMBER_LIMIT_REACHED.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.GROUP.CREATE.ERROR.MEMBER.LIMIT.REACHED",memberlimit));
			}
			
			// The IAM group type is looked up by the name string that getType returns.
			AccountsConstants.GroupType gt = AccountsConstants.GroupType.valueOf(AccountsConstants.GroupType.IAM.getType());
			String zgId = GroupUtil.createPersonalGroup(grpnm, grpdsc, gt, zuId);
		
			// Seeding the list with the owner's own id makes an invitation to the owner's own
			// address get skipped as a duplicate account.
			ArrayList<String> listOfZuids = new ArrayList<String>(Arrays.asList(new String[]{(String.valueOf(zuId))}));
			ArrayList<String> listOfEmails = new ArrayList<String>();
			for(String email : grpMem){
				// Emails are matched by exact string equality, so two entries of the same address
				// send one invitation, while a differently cased address is treated as a new one.
				if (!listOfEmails.contains(email)) {
					// An email without a matching account is still invited and keeps the marker
					// value -1 as its invitee id.
					String inviteZuid = "-1";
					User user = Util.USERAPI.getUser(email);
					if (user != null) {
						// This skips a second address that resolves to an account already invited,
						// and any account that isAllowedToAdd rejects. A skipped email is not
						// recorded in listOfEmails, so a repeat of it is looked up and skipped
						// again.
						if(listOfZuids.contains(user.getZuid()) || !isAllowedToAdd(cUser, user)){
							continue;
						}
						listOfZuids.add(user.getZuid());
						inviteZuid = user.getZuid();
					}
					// New invitations are stored with status 0.
					AccountsProto.Account.Group.GroupInvitation gi = AccountsProto.Account.Group.GroupInvitation.newBuilder().setInviteEmailId(email).setInviteZuid(inviteZuid).setInviteStatus(0).build();
					Accounts.getGroupInvitationURI(AccountsConstants.PERSONAL_GROUP_SPACE, zgId, email).POSTONPUT(gi);
					// The mail uses the invitee's language when an account exists, and null
					// otherwise.
					MailUtil.sendGroupConfirmation(zgId, email, null, (user != null?user.getLanguage():null), null, request.getRemoteAddr());
					listOfEmails.add(email);	
				}
			}
			
			// The counter increases only after all invitations were written, so a request that
			// fails partway through is not counted.
			BruteForceController.increment(AccountsInternalConst.AdvanceBruteForceControllerUsecases.userTn.name(), params);
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.GROUP_CREATION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.GROUP_CREATION_SUCCESS.getMessage()).addCustomProperty("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.GROUP.CREATE.SUCCESS.UPDATE"));
			// The group is reloaded so the response shows its stored state, with members and
			// pending invitations included.
			Group group = Util.GROUPAPI.getGroup(IAMUtil.getLong(zgId));
			newGroup = WebClientUtil.getGroupDetails(group, true, true,zuId);
			wro.setResourceObject(new DefaultResourceObject(newGroup));
		}catch (ICRESTException e1) {
			throw e1;	
		} catch (Exception ex) {
			LOGGER.log(java.util.logging.Level.WARNING, "Error while adding group", ex);
			// A ResourceException keeps its own error code and description in the response. Every
			// other exception becomes the general error.
			if (ex instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException) ex).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException) ex).getErrorCodeObj().getDescription()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}
		return wro;
	}
	
	/**
	 * PUT Handler for Groups Resource URI
	 */
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		WriteResourceObject wro = new WriteResourceObject(uri);
		// Both values are read outside the try block, so an exception from either one is not
		// turned into a REST error by the handlers below.
		long zuId = IAMUtil.getCurrentUser().getZUID();
		long zgId = Util.getLong(identifier);
		try {
			Group g = Util.GROUPAPI.getGroup(zgId);
			if (g == null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_GROUP.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_GROUP.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.GROUP.UPDATE.ERROR.INVALID.GROUP"));
			}
			GroupMember grpmem = g.getMember(zuId);
			// Only the owner or a moderator may use either branch, inviting or renaming. A
			// non-member gets the same no-permission error.
			if (grpmem == null || (!grpmem.isOwner() && !grpmem.isModerator())) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.GROUP_CURRENT_USER_CANNOT_INVITE.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GROUP_CURRENT_USER_CANNOT_INVITE.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.GROUP.UPDATE.ERROR.NO.PERMISSION"));
			}
			// The presence of grpmembers selects invite mode. Without it, the request renames the
			// group and changes its description.
			if (resourceObject.get("grpmembers") != null) {
				String[] invitemem = Util.jsonArrayToStrArray(((JSONArray) resourceObject.get("grpmembers")));
				// Unlike create, an empty invitation array is rejected here.
				if (invitemem.length < 1) {
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.GROUP_MEMBER_NOT_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GROUP_MEMBER_NOT_EXISTS.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.GROUP.UPDATE.ERROR.INVITATION_LIST.EMPTY"));
				}
				long memberlimit = GroupUtil.getMaxAllowedGroupsMembersCount();
				// With a positive limit, the request's array length is compared on its own,
				// without counting existing members. The message also carries the support address.
				if(memberlimit>0 && invitemem.length >memberlimit){
					throw new ICRESTException(ICRESTErrorCode.MORE_THAN_ALLOWED_MEMBERS).setCustomErrorCode(IAMStatusCode.StatusCode.MAX_GROUP_MEMBER_LIMIT_REACHED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.MAX_GROUP_MEMBER_LIMIT_REACHED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.GROUP.UPDATE.ERROR.MEMBER.LIMIT.REACHED", memberlimit,AccountsConfiguration.SUPPORT_EMAILID.getValue()));
				}
				String[] params = new String[] {IAMUtil.getCurrentUser().getZuid()};
				if (DosControllerUtil.isUserTransactionLimitExceeded(params)) {
					LOGGER.log(Level.INFO, "@@@@@Email sent is blocked due to threshold reach - zuid:{0}, mail_type:{1}", new Object[]{IAMUtil.getCurrentUser().getZuid(), SendMail.MailType.GROUP_INVITATION.name()});
					throw new ICRESTException(ICRESTErrorCode.MORE_THAN_ALLOWED_LIMIT).setCustomErrorCode(IAMStatusCode.StatusCode.USER_MAX_TRANSACTION_LIMIT_EXCEEDED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.USER_MAX_TRANSACTION_LIMIT_EXCEEDED.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.USER.TRANSACTION.LIMIT.REACHED"));
				}
				User cUser = IAMUtil.getCurrentUser();
				// The long id is converted to its decimal string so it can be compared with the
				// string ids returned by getZuid.
				ArrayList<String> listOfZuids = new ArrayList<String>(Arrays.asList(new String[]{(String.valueOf(zuId))}));
				ArrayList<String> listOfEmails = new ArrayList<String>();
				String zgid = String.valueOf(g.getZGID());
				for(String email : invitemem){
					if(!listOfEmails.contains(email)){
						User user = Util.USERAPI.getUser(email);
						if (user != null) {
							if(listOfZuids.contains(user.getZuid()) || !isAllowedToAdd(cUser, user)){
								continue;
							} else if (g.getMember(user.getZUID()) != null) {
								continue;
							}
							listOfZuids.add(user.getZuid());
						}
						// Unlike create, no invitee id is set on the invitation here.
						AccountsProto.Account.Group.GroupInvitation gi = AccountsProto.Account.Group.GroupInvitation.newBuilder().setInviteEmailId(email).setInviteStatus(0).build();
						// The invitation record is addressed with the numeric group id, while the
						// mail below receives the string form of the same id.
						Accounts.getGroupInvitationURI(AccountsConstants.PERSONAL_GROUP_SPACE, zgId, email).POSTONPUT(gi);
						MailUtil.sendGroupConfirmation(zgid, email, null, (user != null?user.getLanguage():null), null, request.getRemoteAddr());
						listOfEmails.add(email);
					}
				}
				BruteForceController.increment(AccountsInternalConst.AdvanceBruteForceControllerUsecases.userTn.name(), params);
				uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.GROUP_INVITATIONS_SENT_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.GROUP_INVITATIONS_SENT_SUCCESS.getMessage()).addCustomProperty("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.GROUP.UPDATE.SUCCESS.INVITATIONS.SENT"));
				JSONObject invitedMembers = new JSONObject();
				List<String> emails = new ArrayList<>();
				// After sending, all invitations stored for the group are read back, including
				// earlier ones, and their emails form the response. The account id used for the
				// URI is derived from the group id.
				AccountsProto.Account.Group.GroupInvitation[] gis = Accounts.getGroupInvitationURI(RestProtoUtil.getZAIDFromZGID(String.valueOf(g.getZGID()))
						, g.getZGID()).GETS();
				// If no invitations come back, an empty email list is passed on.
				if (gis != null && gis.length > 0) {
					for(AccountsProto.Account.Group.GroupInvitation gi : gis) {
						emails.add(gi.getInviteEmailId());
					}
				}
				invitedMembers = WebClientUtil.getGroupPendingInvitationDetails(emails);
				wro.setResourceObject(new DefaultResourceObject(invitedMembers));
			} else {
				String grpnm = (String) resourceObject.get("grpname");
				String grpdsc = (String) resourceObject.get("grpdesc");
				AccountsProto.Account.Group grp = AccountsProto.Account.Group.newBuilder().setGroupName(grpnm).setGroupDescription(grpdsc).build();
				// The new name and description are written with PUT to the group URI under the
				// account derived from the group id. This branch sends no mail and does not touch
				// the transaction counter.
				Accounts.getGroupURI(RestProtoUtil.getZAIDFromZGID(zgId), zgId).PUT(grp);
				uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.GROUP_DETAILS_UPDATE_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.GROUP_DETAILS_UPDATE_SUCCESS.getMessage()).addCustomProperty("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.GROUP.UPDATE.SUCCESS.UPDATE"));
			}
		} catch (ICRESTException e1) {
			throw e1;	
		} catch (IAMException ex) {
			// The G116 error code gets the member-limit message with the support email address.
			// Any other IAMException gets the general message.
			if(IAMException.IAMErrorCode.G116.name().equals(ex.getErrorCode())) {
				String supportEmailId = (String) AccountsConfiguration.SUPPORT_EMAILID.getValue();
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.IAM_EXCEPTION.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.IAM_EXCEPTION.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.GROUP.UPDATE.ERROR.MEMBER.LIMIT.REACHED",supportEmailId));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.IAM_EXCEPTION.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.IAM_EXCEPTION.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.WARNING, "Error while updating group", e);
			// As in create, a ResourceException keeps its own code and description, and anything
			// else becomes the general error.
			if (e instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}
		return wro;
	}

	/**
	 * DELETE Handler for Group Resource URIs
	 */
	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		try {
			Group g = Util.GROUPAPI.getGroup(Util.getLong(identifier));
			if (g == null) {
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_GROUP.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_GROUP.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request, "IAM.GROUP.DELETE.ERROR.INVALID.GROUP"));
			}
			long zuId = IAMUtil.getCurrentUser().getZUID();
			// The owner deletes the whole group. Anyone else only removes their own membership.
			if (g.getGroupOwnerZUID() == zuId) {
				boolean dresult = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE, g.getZGID()).DELETE();
				// If the delete call returns false, the request fails with GROUP_DELETION_FAILED,
				// and no success message is set.
				if (dresult) {
					uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.GROUP_DELETE_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.GROUP_DELETE_SUCCESS.getMessage()).addCustomProperty("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.GROUP.DELETE.SUCESS.REMOVE"));
					return true;
				} else {
					throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GROUP_DELETION_FAILED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GROUP_DELETION_FAILED.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.GROUP.DELETE.ERROR.REMOVE.GROUP"));
				}
			} else {
				GroupMember mem = g.getMember(zuId);
				// A caller who is neither the owner nor a member gets false back, with no error
				// thrown and no status message set.
				if (mem == null) {
					return false;
				}
				// Only the current user's membership entry is deleted, and the group itself stays.
				Accounts.getGroupMemberURI(AccountsConstants.PERSONAL_GROUP_SPACE, g.getZGID(), zuId).DELETE();
				uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.GROUP_MEMBER_DELETE_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.GROUP_MEMBER_DELETE_SUCCESS.getMessage()).addCustomProperty("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.GROUP.DELETE.MEMBER.SUCCESS.REMOVE"));
				return true;
			}
		} catch (ICRESTException e1) {
			throw e1;	
		} catch (Exception ex) {
			LOGGER.log(java.util.logging.Level.WARNING, "Error while deleting Group", ex);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message",Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}
	}

	/**
	 * Decides whether the inviter may add the invitee, where a ZOID of -1 marks a user outside any
	 * organization. Equal ZOIDs always pass, including when both users are -1. Otherwise, an
	 * inviter inside an organization needs CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS. After that, an
	 * invitee outside any organization passes. For an invitee in a different organization, that
	 * invitee's own policy decides. For example, with inviter org 10 and invitee org 20, both
	 * policies must allow it. With inviter -1 and invitee org 20, only the invitee's policy is
	 * checked.
	 */
	private boolean isAllowedToAdd(User loggedInUser, User userToBeAdded){
		if (loggedInUser.getZOID() == userToBeAdded.getZOID()) {
			return true;
		}
		if (loggedInUser.getZOID() != -1) {
			// This checks the current request's user, which is the same person the callers pass in
			// as loggedInUser.
			if (!IAMUtil.isCurrentUserAllowed(OrgPolicy.Policy.CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS.getName())) {
				return false;
			}
		}
		if (userToBeAdded.getZOID() == -1) {
			return true;
		}
		boolean isAllowed = false;
		// If the policy lookup throws IAMException, the error is logged and isAllowed stays false,
		// so the invitee is skipped.
		try {
			isAllowed = Util.AUTHAPI.isUserAllowed(userToBeAdded.getZUID(), OrgPolicy.Policy.CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS.getName());
		} catch (IAMException ex) {
			LOGGER.log(Level.WARNING, "Exception while checking the policy ZUID : {0} ZOID {1} , {2}", new Object[] {userToBeAdded.getZUID(), userToBeAdded.getZOID(), ex});
		}
		return isAllowed;
	}

}
