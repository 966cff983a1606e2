/*
 * Handles group management requests for the logged-in user: creating groups, inviting and removing
 * members or pending invitations, renaming, updating, deleting, confirming or rejecting
 * membership, and changing a member's role. doGet is the single entry point; it rejects all work
 * in read-only mode or for an unconfirmed user, then picks a handler from the "action" parameter.
 * Most handlers decrypt group and member ids from request parameters with CryptoUtil under the
 * "group" salt, load the Group through Util.GROUPAPI, and check the caller's role on it before
 * changing anything. Each outcome is reported as a short plain-text status token written to the
 * response body, and most failures are logged and answered with a localized general error message.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.Group;
import com.adventnet.iam.GroupAPI;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.GroupUtil;
import com.zoho.accounts.internal.util.I18NUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GroupServlet extends HttpServlet
{
	
	private static final long serialVersionUID = 4172428322917994200L;
	/**
	 * Shared by every handler; each catch block logs here before writing its error token.
	 */
	static final Logger logger = Logger.getLogger(GroupServlet.class.getName());
	
	/**
	 * POST and GET requests take the same routing, so every action can be sent either way.
	 */
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException
	{
		doGet(request, response);
	}
	
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException
	{
		String ipAddress = request.getRemoteAddr();
		
		try
		{

			// This check runs before any action is read, so no action, including the confirm and
			// reject actions, runs while the system is read-only.
			if(Util.isReadOnlyMode())
			{
				response.getWriter().println("WRITE_OPERATION_NOT_ALLOWED");
				return;
			}
			// A missing current user and an unconfirmed one get the same answer, so the handlers
			// below can call getCurrentUser().getZUID() without checking for null.
			if(IAMUtil.getCurrentUser() == null || !IAMUtil.getCurrentUser().isConfirmed())
			{
				response.getWriter().print("UNCONFIRMED_ACCOUNT");
				return;
			}
			// If the parameter is missing, the first equals call throws; the outer catch only logs
			// it, so the response body stays empty. An unrecognized action also falls through
			// every branch and writes nothing.
			final String action = request.getParameter("action");
			
			if(action.equals("CREATE"))
			{
				createGroup(request, response);
				return;
			}
		
			if(action.equals("INVITEMEM"))
			{
				addMembers(request, response);
				return;
			}
			
			if (action.equals("DELETE"))
			{
				deleteGroup(request, response);
				return;
			}
			
			if (action.equals("DELETE_MEM_FRM_GRP"))
			{
				deleteMember(request, response, true);
				return;

			}
			
			if (action.equals("DELETE_INV_FRM_GRP"))
			{
				deleteMember(request, response, false);
				return;
			}
			
			
			if(action.equals("nameupdate"))
			{
				try 
				{
					long zuId = IAMUtil.getCurrentUser().getZUID();
					final GroupAPI grpapi = Util.GROUPAPI;
					final String newName = request.getParameter("newname");
					// Here gid is parsed as it arrives, while the other group actions decrypt it
					// with CryptoUtil first.
					final long zgId = Util.getLong(request.getParameter("gid"));
					Group g = grpapi.getGroup(zgId);
					if (g == null) 
					{
						response.getWriter().print("INVALID_GROUP");
						return;
					}
					// Only a group admin may rename; anyone else gets NOT_AUTHORIZED and the group
					// is left unchanged.
					if (!g.isGroupAdmin(zuId)) 
					{
						response.getWriter().print("NOT_AUTHORIZED");
						return;
					}
					grpapi.updateGroupName(zgId,newName);
					response.getWriter().println("SUCCESS");
					return;
				}
				catch(Exception e)
				{
					logger.log(Level.WARNING,null, e);
					response.getWriter().print(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
					return;
				}
			}
			
			if (action.equals("REINVITE")) 
			{
				long zuId = IAMUtil.getCurrentUser().getZUID();
				// The decrypted gid is parsed into a long and the group is loaded before the -1
				// check further down, so an unparsable id that gives -1 is turned away as
				// NO_SUCH_GROUP before that check is reached.
				long ZGID = Util.getLong(CryptoUtil.decryptWithSalt("group", request.getParameter("gid"), ":", false));
				Group g = Util.GROUPAPI.getGroup(ZGID);
				if(g == null)
				{
					response.getWriter().print("NO_SUCH_GROUP");
					return;
				}
				if (!g.isGroupAdmin(zuId)) 
				{
					response.getWriter().print("NOT_AUTHORIZED");
					return;
				}
				// The "uid" parameter carries either a plain email address (for an invitation) or
				// an encrypted member ZUID; an '@' in the value decides which branch is taken.
				String email = request.getParameter("uid");
				if(email == null || ZGID == -1)
				{
					response.getWriter().print("FAILURE");
					return ;
				}
				long memZUID = -1;
				
				if(email.indexOf('@') != -1)
				{
					UserEmail ue = Util.USERAPI.getEmail(email);
					int status = Util.GROUPAPI.getGroupInvitationStatus(ZGID, email);
					// The confirmation is re-sent only when the invitation status is 0; addMembers
					// uses the same value 0 to leave an address out of a new invitation.
					if(status == 0)
					{
						User memUser = ue != null ? Util.USERAPI.getUser(ue.getZUID()) : null;
						String language = memUser == null ? null : memUser.getLanguage();
						String country = memUser == null ? null : memUser.getCountry();
						// Locale is built from the recipient's profile when a matching account
						// exists; if no Locale results, the raw language string, possibly null, is
						// passed on.
						Locale localeInfo = I18NUtil.getLocale(language, country);
						String localeLanguage = localeInfo != null ? localeInfo.toString() :  language;
						GroupInvitation.sendGroupConfirmation(ZGID, email, null, localeLanguage,null,ipAddress);
						response.getWriter().print("SUCCESS");
						return;
					}
					else
					{
						response.getWriter().print("NO_SUCH_MEMBER");
						return;
					}
				}
				else  // member 
				{
					// Without '@' the value is decrypted as a ZUID that must already be in the
					// group; a member who has already confirmed gets FAILURE, not another email.
					memZUID = Util.getLong(CryptoUtil.decryptWithSalt("group", email, ":", false));
					GroupMember mem = g.getMember(memZUID);
					if(!mem.isConfirmed()){
						User memUser = Util.USERAPI.getUser(memZUID);
						String language = memUser == null ? null : memUser.getLanguage();
						String country = memUser == null ? null : memUser.getCountry();
						Locale localeInfo = I18NUtil.getLocale(language, country);
						String localeLanguage = localeInfo != null ? localeInfo.toString() :  language;
						GroupInvitation.sendGroupConfirmation(ZGID, memZUID, null, localeLanguage,null,ipAddress);
						response.getWriter().print("SUCCESS");
						return;
					}
					else{
						response.getWriter().print("FAILURE");
						return;
					}
				}
				
			} 
			
			if(action.equals("updategroup"))
			{
				try 
				{
					long zuId = IAMUtil.getCurrentUser().getZUID();
					final GroupAPI grpapi = Util.GROUPAPI;
					final String grpnm = request.getParameter("grpnm");
					final String grpdsc = request.getParameter("grpdsc");
					// Name and description are passed to updateGroup exactly as sent; validation
					// is left to GroupAPI, whose error codes are mapped below.
					final long zgId = Util.getLong(CryptoUtil.decryptWithSalt("group", request.getParameter("gid"), ":", false));
					Group g = grpapi.getGroup(zgId);
					if (g == null) 
					{
						response.getWriter().print("INVALID_GROUP");
						return;
					}
					if (!g.isGroupAdmin(zuId)) 
					{
						response.getWriter().print("NOT_AUTHORIZED");
						return;
					}
					grpapi.updateGroup(zgId,grpnm,grpdsc);
					response.getWriter().println("SUCCESS");
					return;
				}
				catch(IAMException ex)
				{
					// G102 and G103 get their own tokens so the client can show a name-specific
					// message; any other IAMException is logged and answered with the general
					// error.
					if(IAMException.IAMErrorCode.G102 == ex.getErrorCodeObj())
					{
						response.getWriter().print("INVALID_GROUP_NAME");
						return;
					}
					else if(IAMException.IAMErrorCode.G103 == ex.getErrorCodeObj())
					{
						response.getWriter().print("GROUP_ALREADY_EXISTS");
						return ;
					}
					logger.log(Level.WARNING, "Error while updating group", ex);
					response.getWriter().print(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
					return ;
				}
				catch(Exception e)
				{
					logger.log(Level.WARNING, "Error while updating group",e);
					response.getWriter().print(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
					return ;
				}
				
			}
			
			if (action.equals("CONFIRM_MEMBERSHIP")) {

				try {
					long zuId = IAMUtil.getCurrentUser().getZUID();
					// The group id comes from the "G" parameter, and the ZUID is always the
					// current user's, so a caller can only accept an invitation made to
					// themselves.
					long zgId = Util.getLong(CryptoUtil.decryptWithSalt("group", request.getParameter("G"), ":", false));
					if (Util.GROUPAPI.confirmGroupMembership(zgId, zuId)) {
						response.getWriter().println("SUCCESS");
					} else {

						response.getWriter().println("FAILED");
					}
					return;
				} catch (Exception e) {
					logger.log(Level.WARNING, null, e);
					response.getWriter().print(Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
					return;
				}
				
			}
			
			if (action.equals("REJECT_MEMBERSHIP")) {

				try {
					long zuId = IAMUtil.getCurrentUser().getZUID();
					long zgId = Util.getLong(CryptoUtil.decryptWithSalt("group", request.getParameter("G"), ":", false));
					// Same as confirmation, but rejects; GroupAPI's boolean result becomes SUCCESS
					// or FAILED.
					if (Util.GROUPAPI.rejectGroupMembership(zgId, zuId)) {
						response.getWriter().println("SUCCESS");
					} else {
						response.getWriter().println("FAILED");
					}
					return;
				} catch (Exception e) {
					logger.log(Level.WARNING, null, e);
					response.getWriter().print(Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
					return;
				}
			}
			if (action.equals("MEMBER_UPDATE")) 
			{
				this.makeModerator(request, response);
				return;
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.WARNING, null, e);
		}
	}
	
	/**
	 * Creates a group owned by the caller and then sorts the requested entries into existing
	 * accounts, which are added directly and emailed a confirmation, and unknown identifiers,
	 * which are sent invitations.
	 */
	private void createGroup(HttpServletRequest request,
			HttpServletResponse response) throws IOException 
	{
		try
		{
			
			if(!IAMUtil.isCurrentUserAllowed("CREATE_PERSONAL_GROUP"))
			{
				response.getWriter().print("NO_PERMISSION");
				return;
			}
			
			long zuId = IAMUtil.getCurrentUser().getZUID();
			User usr = Util.USERAPI.getUser(zuId);
			final GroupAPI grpapi = Util.GROUPAPI;
			final String grpnm = request.getParameter("grpnm");
			final String grpdsc = request.getParameter("grpdsc");
			
			// A name that is only whitespace is rejected here, before any group is created.
			if (grpnm == null || grpnm.trim().isEmpty())
			{
				response.getWriter().print("INVALID_GROUP_NAME");
				return ;
			}
			String[] splitmem = request.getParameterValues("membereids");
			if(splitmem == null)
			{
				splitmem = new String[0];
			}
	
			// When the limit check is off, memberlimit is -1, and the "> 0" test then skips the
			// size check. With a limit of 50 and 51 entries the reply is
			// "MEMBERS_LIMIT_EXCEEDED:50". The count covers the raw entries, before duplicates are
			// removed.
			long memberlimit = GroupUtil.isEnabledGroupMemberLimitCheck() ? GroupUtil.getMaxAllowedGroupsMembersCount() : -1;
			if(memberlimit > 0 && splitmem.length > memberlimit)
			{
				response.getWriter().print("MEMBERS_LIMIT_EXCEEDED:"+memberlimit);
				return ;
			}
			String dispname = request.getParameter("dispname");
			long zgId = -1;
		
			try
			{
				// The group exists once this call returns, so any exception from the member and
				// invitation steps below reaches the catch blocks with the group already created.
				zgId = grpapi.addGroup(-1, grpnm, grpdsc, zuId, null,null);
			}
			catch(IAMException ex)
			{
				if(IAMException.IAMErrorCode.G127 == ex.getErrorCodeObj())
				{
					response.getWriter().print("MAX_LIMIT_PER_MODERATOR");
					return ;
				}
				// Only G127 is answered here; other codes are rethrown to the outer IAMException
				// handler, which maps G102, G103 and G128.
				throw ex;
			}
			ArrayList<Long> listOfZUID = new ArrayList<Long>();
			ArrayList<String> listOfEmails = new ArrayList<String>();
			
			ArrayList<String> listOfNewEmails = new ArrayList<String>();
			
			for(int i=0; i<splitmem.length; i++)
			{
				String e = splitmem[i].trim();
				
				User userids = Util.USERAPI.getUser(e);
				if(userids != null )
				{
					// The creator is skipped (they are the owner), duplicates are dropped by ZUID,
					// and isAllowedToAdd applies the organization policy. Entries turned away by
					// that policy are dropped without any message.
					if(zuId != userids.getZUID() &&  !listOfZUID.contains((Long)userids.getZUID()))
					{
						if(isAllowedToAdd(usr,userids))
						{ 
							listOfZUID.add(userids.getZUID());
							listOfEmails.add(userids.getPrimaryEmail());
						}
					}
				}
				else
				{
					// An entry with no matching account is kept as written (trimmed) and invited
					// by email, once per distinct string.
					String emailId = splitmem[i].trim();
					if(!listOfNewEmails.contains(emailId))
					{
						listOfNewEmails.add(emailId);	
					}
				}
			} 
			Long members[] = new Long[listOfZUID.size()];
			int j=0;
			for (Long s : listOfZUID)
			{
				members[j] = s;
				j++;
			}
			// Members are added before confirmations are sent, so when this call throws, no
			// confirmation email goes out.
			grpapi.addMembersInGroup(null, members, zgId); 
			String language = request.getParameter("lang");
			String message = request.getParameter("message");
			for(String memEmail : listOfEmails)
			{
				GroupInvitation.sendGroupConfirmation(zgId, memEmail, null, language,message,request.getRemoteAddr());
			}
			String[] listOfNewEmailsArr = new String[listOfNewEmails.size()];
			int i=0;
			for(String email : listOfNewEmails)
			{
				listOfNewEmailsArr[i] = email;
				i++;
			}
			// Called even when the list of new emails is empty; the group name length and other
			// rules are left to GroupAPI.
			grpapi.inviteUsersToGroup(zgId, zuId, listOfNewEmailsArr, true, null, message, language,request.getRemoteAddr());
			response.getWriter().print("SUCCESS");
		}
		catch(IAMException ex)
		{
			if(IAMException.IAMErrorCode.G102 == ex.getErrorCodeObj())
			{
				response.getWriter().print("INVALID_GROUP_NAME");
			}
			else if(IAMException.IAMErrorCode.G103 == ex.getErrorCodeObj())
			{
				response.getWriter().print("GROUP_ALREADY_EXISTS");
			}
			else if(IAMException.IAMErrorCode.G128 == ex.getErrorCodeObj())
			{
				response.getWriter().print("MEMBERS_NOT_ADDED");
			}
			else
			{
				logger.log(Level.WARNING, "Error while adding group", ex);
				response.getWriter().print(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Error while adding group",e);
			response.getWriter().print(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}
	}
	
	/**
	 * Invites entries to an existing group. Unlike createGroup, it skips people who are already
	 * members, and it invites an unknown address only when getGroupInvitationStatus does not
	 * return 0.
	 */
	private void addMembers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		try
		{
			long zuId = IAMUtil.getCurrentUser().getZUID();
			User usr = Util.USERAPI.getUser(zuId);
			final GroupAPI grpapi = Util.GROUPAPI;
			// The group id is decrypted first; a null or blank result means the parameter could
			// not be read and is reported as INVALID_GROUP.
			final String invitezgid = CryptoUtil.decryptWithSalt("group", request.getParameter("invitegid"), ":", false);

			if (invitezgid == null || invitezgid.trim().equals(""))
			{
				response.getWriter().print("INVALID_GROUP");
				return ;
			}
			Group g = grpapi.getGroup(Util.getLong(invitezgid));
			if (g == null)
			{
				response.getWriter().print("INVALID_GROUP");
				return ;
			}
			GroupMember gm = g.getMember(zuId);
			// Only an owner or a moderator may invite; a plain member gets NOT_AUTHORIZED.
			if(!gm.isOwner() && !gm.isModerator())
			{
				response.getWriter().print("NOT_AUTHORIZED");
				return ;
			}
			String[] invitemem = request.getParameterValues("invitememeids");
			
			if(invitemem == null || invitemem.length < 1)
			{
				response.getWriter().print("INVALID_MEMBERS");
				return ;
			}
			long memberlimit = GroupUtil.isEnabledGroupMemberLimitCheck() ? GroupUtil.getMaxAllowedGroupsMembersCount() : -1;
			// The limit is checked against the number of raw entries in the request, before
			// duplicates, existing members and policy rejections are removed.
			if(memberlimit > 0 && invitemem.length > memberlimit)
			{
				response.getWriter().print("MEMBERS_LIMIT_EXCEEDED:"+memberlimit);
				return ;
			}
			
			ArrayList<Long> list = new ArrayList<Long>();
			ArrayList<String> listOfEmails = new ArrayList<String>();
			ArrayList<String> listOfNewEmails = new ArrayList<String>();
			
			for(int i=0; i<invitemem.length; i++)
			{
				String e = invitemem[i].trim();
				
				User usreids = Util.USERAPI.getUser(e);
				if(usreids != null )
				{
					// Self, existing members and repeats within the request are skipped, so an
					// entry that is already a member produces no error and is just left out.
					if(zuId != usreids.getZUID() &&  g.getMember(usreids.getZUID()) == null 
							&& !list.contains((Long)usreids.getZUID()))
					{
						if(isAllowedToAdd(usr,usreids))
						{ 
							list.add(usreids.getZUID());
							listOfEmails.add(usreids.getPrimaryEmail());
						}
					}
				}
				else
				{
					if(Util.GROUPAPI.getGroupInvitationStatus(g.getZGID(), e) != 0)
					{ 
						if(!listOfNewEmails.contains(e))
						{
							listOfNewEmails.add(e);	
						}
					}
				}
			}
			String language = request.getParameter("lang");
			String message = request.getParameter("message");
			
			Long members[] = new Long[list.size()];
			int j=0;
			for (Long s : list)
			{
				members[j] = s;
				j++;
			}
			try
			{
				grpapi.addMembersInGroup(null, members, g.getZGID()); 
				for(String email : listOfEmails)
				{
					GroupInvitation.sendGroupConfirmation(g.getZGID(), email, null, language,message,request.getRemoteAddr());
				}
			}
			catch(IAMException ex)
			{
				
				// G116 stops the request with the limit token. G128 ends it only when there are no
				// email invitations left to send; otherwise execution falls through and the
				// unknown addresses are still invited.
				if(IAMException.IAMErrorCode.G116 == ex.getErrorCodeObj())
				{
					response.getWriter().print("MEMBERS_LIMIT_EXCEEDED");
					return ;
				}
				else if(IAMException.IAMErrorCode.G128 != ex.getErrorCodeObj())
				{
					logger.log(Level.WARNING, null , ex);
					response.getWriter().print(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
					return ;
				}
				else
				{
					if(listOfNewEmails.size() == 0)
					{
						response.getWriter().print("MEMBERS_NOT_ADDED");
						return ;
					}
				}
				
			}
			// Unlike createGroup, inviteUsersToGroup is called here only when there is at least
			// one address to invite.
			if(listOfNewEmails.size() > 0)
			{
				String[] listOfNewEmailsArr = new String[listOfNewEmails.size()];
				int i=0;
				for(String email : listOfNewEmails)
				{
					listOfNewEmailsArr[i] = email;
					i++;
				}
				grpapi.inviteUsersToGroup(g.getZGID(), zuId, listOfNewEmailsArr, true, null, message, language,request.getRemoteAddr());	
			}			
			response.getWriter().print("SUCCESS");
	
		}
		catch(IAMException ex )
		{
			if(IAMException.IAMErrorCode.G116 == ex.getErrorCodeObj())
			{
				response.getWriter().print("MEMBERS_LIMIT_EXCEEDED");
				return ;
			}
			else if(IAMException.IAMErrorCode.G128 == ex.getErrorCodeObj())
			{
				response.getWriter().print("MEMBERS_NOT_ADDED");
				return ;
			}
			else
			{
				logger.log(Level.WARNING, null,ex);
				response.getWriter().print(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
				return ;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null,e);
			response.getWriter().print(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}		
	}
	
	/**
	 * Deletes a whole group. Only a group admin may do it, and GroupAPI's boolean result becomes
	 * SUCCESS or FAILURE.
	 */
	private void deleteGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		
		long zuId = IAMUtil.getCurrentUser().getZUID();
		final GroupAPI grpapi = Util.GROUPAPI;
		try 
		{
			// The "dgrpid" value is decrypted; a blank result and a group that does not exist both
			// give INVALID_GROUP.
			final String dgroup = CryptoUtil.decryptWithSalt("group", request.getParameter("dgrpid"), ":", false);

			if (dgroup == null || dgroup.trim().equals("")) 
			{
				response.getWriter().print("INVALID_GROUP");
				return ;
			}
			Group g = grpapi.getGroup(Util.getLong(dgroup));
			if (g == null) 
			{
				response.getWriter().print("INVALID_GROUP");
				return ;
			}
			
			if (!g.isGroupAdmin(zuId)) 
			{
				response.getWriter().print("NOT_AUTHORIZED");
				return ;
			}
			boolean dresult = grpapi.deleteGroup(g.getZGID());
			if (dresult)
			{
				response.getWriter().print("SUCCESS");
			} 
			else 
			{
				response.getWriter().print("FAILURE");
			}
		} catch (Exception ex) 
		{
			logger.log(Level.WARNING, "Error while deleting Group", ex);
			response.getWriter().print(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}
	
	}
	
	/**
	 * Removes group members when isZohoMember is true, or pending email invitations when it is
	 * false, using the same "grpmememail" parameter for both.
	 */
	private void  deleteMember(HttpServletRequest request, HttpServletResponse response, boolean isZohoMember) throws IOException {
				
		try 
		{
			long zuId = IAMUtil.getCurrentUser().getZUID();
			final GroupAPI grpapi = Util.GROUPAPI;
			final String[] dgrpmemZUID = request.getParameterValues("grpmememail");
			final String dgrpmemZGID = CryptoUtil.decryptWithSalt("group", request.getParameter("dgrpZGID"), ":", false);
			
			if (dgrpmemZGID == null || dgrpmemZGID.trim().equals(""))
			{
				response.getWriter().print("INVALID_GROUP");
				return ;
			}
			
			if (dgrpmemZUID == null) 
			{
				response.getWriter().print("INVALID_MEMBERS_LIST");
				return ;
			}
			
			Group g = grpapi.getGroup(Util.getLong(dgrpmemZGID));
			
			if (g == null)
			{
					response.getWriter().print("INVALID_GROUP");
					return ;
			}
			GroupMember gm = g.getMember(zuId);
			// The caller must at least be in the group; the role checks that follow decide what
			// they may remove.
			if (gm == null || (zuId != gm.getZUID() && !gm.isOwner() &&  !gm.isModerator())) 
			{
				response.getWriter().print("NOT_AUTHORIZED");
				return ;
			}
			
			if(isZohoMember)
			{
				for (String element : dgrpmemZUID) 
				{
					long member_ZUID = Util.getLong(CryptoUtil.decryptWithSalt("group", element, ":", false));
					GroupMember gMem = g.getMember(member_ZUID);
					// Owners can never be removed this way, and a caller who is neither owner nor
					// moderator may only remove themselves. Deletion goes entry by entry, so for
					// the list [memberA, owner] memberA is already removed when NOT_AUTHORIZED is
					// returned.
					if (gMem == null  ||  gMem.isOwner() ||  ( !gm.isOwner() && !gm.isModerator() && gMem.getZUID() != zuId))
					{
						response.getWriter().print("NOT_AUTHORIZED");
						return ;
					}
					grpapi.deleteMemberFromGroup(member_ZUID, g.getZGID());
				}
			}
			else
			{
				// Withdrawing invitations needs owner or moderator rights; here the values are
				// plain email strings and are not decrypted.
				if (!gm.isOwner() && !gm.isModerator())
				{
					response.getWriter().print("NOT_AUTHORIZED");
					return ;
				}
				
				for(String memberEmail : dgrpmemZUID)
				{
					grpapi.deleteInvitation(g.getZGID(), memberEmail);
				}
			}
		    response.getWriter().print("SUCCESS");
			
		} 
		catch (Exception ex) 
		{
			logger.log(Level.WARNING, "Error while deleting member from group", ex);
			response.getWriter().print(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}
	}
	
	/**
	 * Decides whether loggedInUser may put userToBeAdded into a group, using organization ids
	 * (ZOID) and the GROUP_WITH_EXTERNAL policy.
	 */
	private boolean isAllowedToAdd(User loggedInUser,User userToBeAdded)
	{
		// Users in the same organization are always allowed, and this includes two users who both
		// have ZOID -1.
		if(loggedInUser.getZOID() == userToBeAdded.getZOID())
		{
			return true;
		}
		else
		{
			// The policy is checked for the current user, not for loggedInUser; both callers pass
			// the current user's own record, so the two match.
			if(loggedInUser.getZOID() != -1 && !IAMUtil.isCurrentUserAllowed("GROUP_WITH_EXTERNAL") ) 
			{
				return false;
			}
			else if (userToBeAdded.getZOID() == -1) //generic users
			{
				// Once the caller passes, a target with ZOID -1 (no organization) needs no further
				// check.
				return true;
			}
			else
			{
				boolean isAllowed = true;
				try
				{
					// For a target in another organization, that user's own policy decides. If the
					// lookup throws, the failure is logged and isAllowed keeps its default, true.
					isAllowed = Util.AUTHAPI.isUserAllowed(userToBeAdded.getZUID(), "GROUP_WITH_EXTERNAL");
				}
				catch(IAMException ex)
				{
					logger.log(Level.WARNING,"Exception while checking the policy ZUID : {0} ZOID {1} , {2}",new Object[]{ userToBeAdded.getZUID(),userToBeAdded.getZOID(),ex});
				}
				return isAllowed;
			}
		}
	}
	
	/**
	 * Changes a member's role level in a group; the caller must be an owner or moderator.
	 */
	private void  makeModerator(HttpServletRequest request, HttpServletResponse response) throws IOException {
			
		long zuId = IAMUtil.getCurrentUser().getZUID();
		
		final GroupAPI grpapi = Util.GROUPAPI;
		try  
		{
			final String dzgid = CryptoUtil.decryptWithSalt("group", request.getParameter("dgrpid"), ":", false);
			final String dzuid = CryptoUtil.decryptWithSalt("group", request.getParameter("zuid"), ":", false);
			final boolean isUpdateModeratorTomember = Boolean.parseBoolean(request.getParameter("isMember"));
			// isMember=true gives level 0 and anything else gives 2; Boolean.parseBoolean treats a
			// missing or unrecognized value as false, so it gives 2.
			int level= isUpdateModeratorTomember ? 0 : 2; 
			// Only the member id is checked for blankness; the group id is parsed directly and is
			// turned away only when getGroup returns null.
			if (dzuid == null || dzuid.trim().equals("")) 
			{
				response.getWriter().print("INVALID_MEMBER");
				return ;
			}
			Group group = grpapi.getGroup(Util.getLong(dzgid));
			
			if (group == null)
			{
				response.getWriter().print("INVALID_GROUP");
				return ;
			}
			GroupMember  gm = group.getMember(zuId);
			if (gm == null || (zuId != gm.getZUID() && !gm.isOwner() &&  !gm.isModerator())) 
			{
				response.getWriter().print("NOT_AUTHORIZED");
				return ;
			}
			if(gm.isOwner() || gm.isModerator())
			{
				// These tokens are "Success" and "failed", with different case from the upper-case
				// tokens the other actions return, so clients must compare them exactly as
				// written.
				boolean result = grpapi.updateGroupMemberRole(IAMUtil.getLong(dzuid), IAMUtil.getLong(dzgid), level);
				if(result)
				{
					response.getWriter().print("Success");
				}
				else
				{
					response.getWriter().print("failed");
				}
			}
			else
			{
				response.getWriter().print("INVALID_ADMIN");
				return;
			}
		} 
		catch (Exception ex) 
		{
			logger.log(Level.WARNING, "Error while deleting Group", ex);
			response.getWriter().print(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		}
	
	}
}
