/*
 * Drops cached entries after a resource write, with one public static handler per resource type
 * that takes the write operation (POST, PUT or DELETE), the written message and the earlier
 * message. Each handler casts the message to its concrete proto type and turns the string ids of
 * the message and its parents into longs through IAMUtil.getLong. It builds MemCacheKey values
 * through MemCacheConstants, groups them by cache pool and removes them through
 * MemCacheInternalUtil. Some handlers first look up related data, such as group members, org
 * users, app account services or SAML users, to find every key that may now be out of date. A few
 * handlers write the new value into the cache instead of only dropping it. Apart from one shared
 * logger, the handlers share no state and need no call order.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.signin.jwt.JWTUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.iam2.rest.IAMTransferer;
import com.zoho.iam2.rest.ProtoConverterUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.google.protobuf.Message;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every handler is static and returns void, so a caller can dispatch on resource type alone.
 * Several handlers cast oldPutMessage and read it without a null check on PUT, so a PUT call to
 * those handlers must pass the earlier message.
 */
public class CacheHandler {
	
	/**
	 * Used by the app account, app account policy and account attribute handlers. The other
	 * handlers call Logger.getLogger with the same class name inline, which returns this same
	 * logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(CacheHandler.class.getName());

	/**
	 * The PUT branch compares old and new account values to choose between a narrow and a wide
	 * clearance. Any other operation drops the org entry, its policy object, the creator's user
	 * VOs and, for partner accounts, the partner cache.
	 */
	public static void clearCacheForAccount(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		AccountsProto.Account account = (AccountsProto.Account) message;
		long zoid = IAMUtil.getLong(account.getZaid());
		
		if (operation == Transferer.Method.PUT) {
			AccountsProto.Account oldAccount = (AccountsProto.Account) oldPutMessage;
			// Account types are compared without regard to case, so a change that only alters
			// letter case does not count as a type change.
			boolean isAccountTypeChanged = !account.getAccountType().equalsIgnoreCase(oldAccount.getAccountType());
			// An exclusive-or on the enabled flag: true for old false and new true, or old true
			// and new false. It is false when both sides agree.
			boolean isAccountStatusChanged = (account.getIsEnabled() && !oldAccount.getIsEnabled()) || (!account.getIsEnabled() && oldAccount.getIsEnabled());
			// A type or enable-state change drops every org object and every org users list cached
			// for this zoid. Any other account edit drops only the org entry keyed by zoid.
			if(isAccountTypeChanged || isAccountStatusChanged) {
				MemCacheInternalUtil.clearAllOrgObject(zoid);
				MemCacheInternalUtil.clearAllOrgUsersListKeys(zoid);
			}
			else {
				MemCacheInternalUtil.clear(MemCacheConstants.ORG, MemCacheConstants.getOrgZOIDKey(zoid));
			}
			// When the creator changes, the user VOs of both the old and the new creator are
			// dropped. Each hasCreatedBy guard skips a side that has no creator set.
			if (!account.getCreatedBy().equals(oldAccount.getCreatedBy())) {
				if(oldAccount.hasCreatedBy()) {
					MemCacheInternalUtil.clearAllUserVOs(IAMUtil.getLong(oldAccount.getCreatedBy()));
				}
				if(account.hasCreatedBy()) {
					MemCacheInternalUtil.clearAllUserVOs(IAMUtil.getLong(account.getCreatedBy()));
				}
			}
			// The partner cache is touched only when the type really changed and one side is
			// PARTNER. This PARTNER check is case-sensitive, unlike the change test before it. The
			// new account message is passed even when it is the old account that was the partner.
			if (!account.getAccountType().equalsIgnoreCase(oldAccount.getAccountType()) && 
					(account.getAccountType().equals(AccountsConstants.AccountType.PARTNER) || oldAccount.getAccountType().equals(AccountsConstants.AccountType.PARTNER))) {
				MemCacheInternalUtil.clearPartnerAccount(account);
			}
		}
		else {
			// POST and DELETE have no earlier state to compare, so they drop the org entry and
			// policy object outright.
			MemCacheInternalUtil.clear(MemCacheConstants.ORG, MemCacheConstants.getOrgZOIDKey(zoid));
			MemCacheInternalUtil.clearOrgPolicyObject(zoid);
			if(account.hasCreatedBy()) {
				MemCacheInternalUtil.clearAllUserVOs(IAMUtil.getLong(account.getCreatedBy()));
			}
			// Only the new message is checked here, since POST and DELETE carry no earlier
			// account.
			if (account.getAccountType().equals(AccountsConstants.AccountType.PARTNER)) {
				MemCacheInternalUtil.clearPartnerAccount(account);
			}
		}
	}

	/**
	 * The user's VO keys are dropped on every operation. PUT also drops the user's tickets and
	 * OAuth tickets and widens the clearance when the status changed. Other operations drop the
	 * membership lists that gain or lose this user.
	 */
	public static void clearCacheForUser(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User user = (AccountsProto.Account.User) message;
		long zuid = IAMUtil.getLong(user.getZuid());

		MemCacheInternalUtil.clearUserVOKeys(zuid);
		if (operation == Transferer.Method.PUT) {
			MemCacheInternalUtil.clearAllTickets(zuid);
			// The zuid goes in as its original string, while the ticket call before it takes the
			// parsed long.
			MemCacheInternalUtil.clearOAuthTickets(user.getZuid(), null, true, true);
			AccountsProto.Account.User oldUser = (AccountsProto.Account.User) oldPutMessage;

			// A status change changes whether the user appears in org user lists and account
			// lists, so those are cleared for the parent org and for this user.
			if ( user.getUserStatus() != oldUser.getUserStatus()) {
				MemCacheInternalUtil.clearAllOrgUsersListKeys(IAMUtil.getLong(user.getParent().getZaid()));
				MemCacheInternalUtil.clearAllUserAccounts(zuid);
				MemCacheInternalUtil.clearUsedUserAccounts(zuid);
			}
		}
		else {
			// On create or delete, the user's group list, the org's user lists and the user's
			// accounts are dropped, whatever the user's status.
			MemCacheInternalUtil.clearUserGroupsListKey(zuid);
			MemCacheInternalUtil.clearAllOrgUsersListKeys(IAMUtil.getLong(user.getParent().getZaid()));
			MemCacheInternalUtil.clearAllUserAccounts(zuid);
		}
		
	}

	/**
	 * Drops the single user-info entry keyed by the parent's zuid string. Nothing else depends on
	 * the operation.
	 */
	public static void clearCacheForUserInfo(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.UserInfo userInfo = (AccountsProto.Account.User.UserInfo) message;
		if (userInfo != null) {
			MemCacheInternalUtil.clear(MemCacheConstants.USER, MemCacheConstants.getUserInfoKey(userInfo.getParent().getZuid()));
		}
	}

	/**
	 * Collects up to four USER pool keys, the email lookup key and the client-user key for both
	 * the new and the old address, and removes them in one call at the end. The user VOs are
	 * dropped first.
	 */
	public static void clearCacheForUserEmail(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.UserEmail ue = (AccountsProto.Account.User.UserEmail) message;
		boolean clearOAuthCache = false;
		MemCacheInternalUtil.clearAllUserVOs(IAMUtil.getLong(ue.getParent().getZuid()));
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(4);
		keys.add(MemCacheConstants.getUserEmailKey(ue.getEmailId()));
		keys.add(MemCacheConstants.getClientUserKey(ue.getParent().getZaid(), ue.getEmailId()));
		// The earlier email is taken whenever one is passed, not only on PUT, so a changed address
		// also invalidates lookups by the old email.
		if(oldPutMessage != null) {
			AccountsProto.Account.User.UserEmail oldue = (AccountsProto.Account.User.UserEmail) oldPutMessage;
			keys.add(MemCacheConstants.getUserEmailKey(oldue.getEmailId()));
			keys.add(MemCacheConstants.getClientUserKey(oldue.getParent().getZaid(), oldue.getEmailId()));
			// OAuth tickets are dropped when a primary email moves from unverified to verified.
			// For example, old isPrimary=true and isVerified=false with new isVerified=true sets
			// the flag, while a verified primary that is verified again does not.
			if (oldue.getIsPrimary() && !oldue.getIsVerified() && ue.getIsVerified()) {
				clearOAuthCache = true;
			}
		}
		// DELETE always drops the OAuth tickets, with or without the verification change.
		if (clearOAuthCache || operation == Transferer.Method.DELETE) {
			MemCacheInternalUtil.clearOAuthTickets(ue.getParent().getZuid(), null, true, true);
		}
		MemCacheInternalUtil.clear(MemCacheConstants.USER, keys);
		
	}

	/**
	 * User VOs are dropped on every operation. The email lookup keys for the screen name are only
	 * built up for later and are removed on POST alone.
	 */
	public static void clearCacheForScreenName(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.ScreenName sn = (AccountsProto.Account.User.ScreenName) message;
		MemCacheInternalUtil.clearAllUserVOs(IAMUtil.getLong(sn.getParent().getZuid()));
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
		keys.add(MemCacheConstants.getUserEmailKey(sn.getScreenName()));
		if (sn.hasIsZohoEmailId()) {
			for (String bDomain : IAMUtil.getBlockedEmailDomainsPattern().split("\\|")) {
				keys.add(MemCacheConstants.getUserEmailKey(sn.getScreenName() + "@" + bDomain));
			}
		}
		// Only a POST with the flag value true drops OAuth tickets and the collected keys. PUT and
		// DELETE stop after the user VO clearance.
		if ((operation == Transferer.Method.POST) && (sn.getIsZohoEmailId())) {
			MemCacheInternalUtil.clearOAuthTickets(sn.getParent().getZuid(), null, true, false);
			MemCacheInternalUtil.clear(MemCacheConstants.USER, keys);
		}
	}

	/**
	 * Drops the user VOs, the lookup key for the mobile screen name and the OAuth tickets on every
	 * operation.
	 */
	public static void clearCacheForMobileScreenName(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.MobileScreenName msn = (AccountsProto.Account.User.MobileScreenName) message;
		MemCacheInternalUtil.clearAllUserVOs(IAMUtil.getLong(msn.getParent().getZuid()));
		MemCacheInternalUtil.clear(MemCacheConstants.USER, MemCacheConstants.getUserEmailKey(msn.getMobileScreenName()));
		MemCacheInternalUtil.clearOAuthTickets(msn.getParent().getZuid(), null, true, false);

	}

	/**
	 * The preference entry and the TFA-enabled entry are dropped on every operation. User VOs are
	 * dropped on create and delete, or on PUT only when alwaysSecure changed.
	 */
	public static void clearCacheForPreference(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.Preference p = (AccountsProto.Account.User.Preference) message;
		MemCacheInternalUtil.clear(MemCacheConstants.USER, MemCacheConstants.getUserPreferenceKey(IAMUtil.getLong(p.getParent().getZuid())));
		// Short-circuit order matters here: the old message is cast and read only for PUT, where
		// it must not be null.
		if (operation != Transferer.Method.PUT || ((AccountsProto.Account.User.Preference)oldPutMessage).getAlwaysSecure() != p.getAlwaysSecure()) {
		    MemCacheInternalUtil.clearAllUserVOs(IAMUtil.getLong(p.getParent().getZuid()));
		}
		MemCacheKey key = MemCacheConstants.getIsTFAEnabledKey(IAMUtil.getLong(p.getParent().getZuid()));
		MemCacheInternalUtil.clear(MemCacheConstants.USER, key);

	}

	/**
	 * Drops the password-set-time entry and the password cache for the parent user's zuid.
	 */
	public static void clearCacheForPassword(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.Password pass = (AccountsProto.Account.User.Password) message;
		long zuid = IAMUtil.getLong(pass.getParent().getZuid());
		MemCacheInternalUtil.clear(MemCacheConstants.USER, MemCacheConstants.getUserPasswordSetTimeKey(zuid));
		MemCacheInternalUtil.clearPasswordCache(zuid);

	}
	
	/**
	 * App passwords share the user's password cache, so only that cache is dropped.
	 */
	public static void clearCacheForAppPassword(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.AppPassword pass = (AccountsProto.Account.User.AppPassword) message;
		MemCacheInternalUtil.clearPasswordCache(IAMUtil.getLong(pass.getParent().getZuid()));

	}

	/**
	 * Removes group entries in one GROUP pool call at the end. The group's own key is always
	 * included, and the operation decides which creator and list entries join it.
	 */
	public static void clearCacheForGroup(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.Group grp = (AccountsProto.Account.Group) message;
		long zgid = IAMUtil.getLong(grp.getZgid());
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(3);

		keys.add(MemCacheConstants.getGroupZGIDKey(zgid));

		// On PUT only a creator change matters. Both the old and the new creator lose their groups
		// list, their member entry for this group and their password cache.
		if (operation == Transferer.Method.PUT) {
			AccountsProto.Account.Group oldGroup = (AccountsProto.Account.Group) oldPutMessage;
			if (!oldGroup.getCreatedBy().equals(grp.getCreatedBy())) {
				if(oldGroup.hasCreatedBy()) {
					long zuid = IAMUtil.getLong(oldGroup.getCreatedBy());
					MemCacheInternalUtil.clearUserGroupsListKey(zuid);
					keys.add(MemCacheConstants.getGroupMemberKey(zgid, zuid));
					MemCacheInternalUtil.clearPasswordCache(zuid);
				}
				if(grp.hasCreatedBy()) {
					long zuid = IAMUtil.getLong(grp.getCreatedBy());
					MemCacheInternalUtil.clearUserGroupsListKey(zuid);
					keys.add(MemCacheConstants.getGroupMemberKey(zgid, zuid));
					MemCacheInternalUtil.clearPasswordCache(zuid);
				}
			}
		}
		else {
			// Groups whose parent zaid equals PERSONAL_GROUP_SPACE (case-insensitive) skip the org
			// group lists and the sub-group and member-zuid keys. Other groups clear them.
			if (!AccountsConstants.PERSONAL_GROUP_SPACE.equalsIgnoreCase(grp.getParent().getZaid())) {
				MemCacheInternalUtil.clearAllOrgGroupsListKeys(IAMUtil.getLong(grp.getParent().getZaid()));
				keys.add(MemCacheConstants.getSubGroupKey(zgid));
				keys.add(MemCacheConstants.getGroupMemberZUIDsKey(zgid));
			}
			// The creator's group list and password cache are dropped on create and delete, when a
			// creator is set.
			if(grp.hasCreatedBy()) {
				MemCacheInternalUtil.clearUserGroupsListKey(IAMUtil.getLong(grp.getCreatedBy()));
				MemCacheInternalUtil.clearPasswordCache(IAMUtil.getLong(grp.getCreatedBy()));
			}
		}
		MemCacheInternalUtil.clear(MemCacheConstants.GROUP, keys);

	}

	/**
	 * Uses three key lists, one per pool: GROUP, AUTHDOMAIN and USER. The group entry, the member
	 * entry, both auth-domain variants and the TFA entry are cleared on every operation. Create
	 * and delete also clear membership lists. The method declares IAMException, which can stop it
	 * part way.
	 */
	public static void clearCacheForGroupMember(Transferer.Method operation, Message message, Message oldPutMessage) throws IAMException {

		AccountsProto.Account.Group.GroupMember grpMem = (AccountsProto.Account.Group.GroupMember) message;
		long zgid = IAMUtil.getLong(grpMem.getParent().getZgid());
		long zuid = IAMUtil.getLong(grpMem.getZuid());
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(5);
		List<MemCacheKey> keys2 = new ArrayList<MemCacheKey>();
		List<MemCacheKey> keys3 = new ArrayList<MemCacheKey>();
		keys.add(MemCacheConstants.getGroupZGIDKey(zgid));
		keys.add(MemCacheConstants.getGroupMemberKey(zgid, zuid));

		// Adding or removing a member changes member lists, counts and the user's invited and
		// joined groups, so those are cleared. PUT leaves them alone.
		if (operation != Transferer.Method.PUT) {
			keys.add(MemCacheConstants.getUserInvitedGroupListKey(zuid));
			MemCacheInternalUtil.clearUserGroupsListKey(zuid);
			keys.add(MemCacheConstants.getDirectGroupMemberZUIDsKey(zgid));
			keys.add(MemCacheConstants.getGroupMemberZUIDsKey(zgid));
			keys.add(MemCacheConstants.getGroupMembersCountKey(zgid));
			MemCacheInternalUtil.clearGroupMemberListKey(zgid);

			// Member type 2 is a sub group; its zuid is the sub group's zgid
			if (grpMem.getType() == 2) {
				// For a sub-group member, the parent zgid loses its sub-group lists and the child
				// zuid loses its parent lists.
				keys.add(MemCacheConstants.getSubGroupZGIDsKey(zgid));
				keys.add(MemCacheConstants.getSubGroupKey(zgid));
				keys.add(MemCacheConstants.getSubGroupCountKey(zgid));
				keys.add(MemCacheConstants.getAllSubGroupZGIDsKey(zgid));
				keys.add(MemCacheConstants.getDirectParentZGIDsKey(zuid));
				keys.add(MemCacheConstants.getParentZGIDsKey(zuid));
				// Every member of the child group may now inherit a changed set of groups, so each
				// member's group list is dropped. A null member list skips this.
				List<Long> memberIDs = MemCacheInternalUtil.loadGroupMemberIDs(zuid);
				if(memberIDs != null) {
					for(Long Zuid : memberIDs) {
						MemCacheInternalUtil.clearUserGroupsListKey(Zuid);
					}
				}
				Group subG = Util.GROUPAPI.getGroup(zuid);
				if(subG != null) {
					// A child group of the DEPARTMENT type also loses its own member zuids, count
					// and member list.
					if(subG.getType() == AccountsConstants.GroupType.DEPARTMENT.getType()) {
						keys.add(MemCacheConstants.getGroupMemberZUIDsKey(zuid));
						keys.add(MemCacheConstants.getGroupMembersCountKey(zuid));
						MemCacheInternalUtil.clearGroupMemberListKey(zuid);
					}
				}
				MemCacheInternalUtil.clearParentGroupsListKey(zuid);
				MemCacheInternalUtil.clearSubGroupsListKey(zgid);
			}

		}

		// Auth-domain entries exist for both values of the boolean argument, so both variants are
		// added.
		keys2.add(MemCacheConstants.getUserAuthDomainsKey(zuid, true));
		keys2.add(MemCacheConstants.getUserAuthDomainsKey(zuid, false));
		keys3.add(MemCacheConstants.getIsTFAEnabledKey(zuid));
		// The three pools are cleared before the remote SAML user lookup below runs.
		MemCacheInternalUtil.clear(MemCacheConstants.AUTHDOMAIN, keys2);
		MemCacheInternalUtil.clear(MemCacheConstants.GROUP, keys);
		MemCacheInternalUtil.clear(MemCacheConstants.USER, keys3);

		// Fetches the org's SAML SP users whose zid type is GROUP for this zgid. Each one adds the
		// entry that maps its app account and the member zuid to that user's SAML apps.
		AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser[] samlUsers = (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser[]) RestProtoUtil.getAllMessages(Accounts.getSAMLSpUserURI(grpMem.getParent().getZaid(), "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", zgid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SAMLSPUSER.ZID_TYPE, IAMUtil.ZIDType.GROUP.getOperationType())).build());
		// A null or empty result skips the APPACCOUNT clear.
		if(samlUsers != null && samlUsers.length != 0) {
			List<MemCacheKey> keys4 = new ArrayList<MemCacheKey>();
			for(AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser samlUser : samlUsers) {
				keys4.add(MemCacheConstants.getSamlUserAppsKey(samlUser.getParent().getZaaid(), String.valueOf(zuid)));
			}
			MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, keys4);
		}

	}

	/**
	 * Always drops the entry for this property name. Department-related names also drop the
	 * group's member lists.
	 */
	public static void clearCacheForGroupProperties(Transferer.Method operation, Message message, Message oldPutMessage) throws IAMException {

		AccountsProto.Account.Group.GroupProperties grpProp = (AccountsProto.Account.Group.GroupProperties) message;
		long zgid = IAMUtil.getLong(grpProp.getParent().getZgid());
		String propName = grpProp.getPropName();
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(5);

		keys.add(MemCacheConstants.getGroupPropertyKey(zgid, propName));

		// DEPT_ID and NO_OF_DEPT_LEVELS change how members are resolved, so the member zuids,
		// count and list are cleared with the property.
		if (propName.equals(AccountsConstants.GroupPropertiesName.DEPT_ID.getPropName()) || propName.equals(AccountsConstants.GroupPropertiesName.NO_OF_DEPT_LEVELS.getPropName())) {
			keys.add(MemCacheConstants.getGroupMemberZUIDsKey(zgid));
			keys.add(MemCacheConstants.getGroupMembersCountKey(zgid));
			MemCacheInternalUtil.clearGroupMemberListKey(zgid);
		}

		// A PUT that renames a property, for example from "a" to "b", clears both the "a" and the
		// "b" entries. A null earlier message adds nothing.
		if (operation == Transferer.Method.PUT) {
			AccountsProto.Account.Group.GroupProperties oldgrpProp = (AccountsProto.Account.Group.GroupProperties) oldPutMessage;
			if (oldgrpProp != null) {
				keys.add(MemCacheConstants.getGroupPropertyKey(zgid, oldgrpProp.getPropName()));
			}
		}
		MemCacheInternalUtil.clear(MemCacheConstants.GROUP, keys);

	}

	/**
	 * Four group-level invitation entries are always dropped. A user key, an email key or both are
	 * added depending on which invite fields are set.
	 */
	public static void clearCacheForGroupInvitation(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.Group.GroupInvitation grpInv = (AccountsProto.Account.Group.GroupInvitation) message;
		long zgid = IAMUtil.getLong(grpInv.getParent().getZgid());
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(6);

		keys.add(MemCacheConstants.getGroupZGIDKey(zgid));
		keys.add(MemCacheConstants.getGroupInvitedMemberIDsKey(zgid));
		keys.add(MemCacheConstants.getGroupMembersCountKey(zgid));
		keys.add(MemCacheConstants.getGroupInvitedMemberEmailsKey(zgid));

		// An invite zuid that parses to -1 is treated as no user, so the user-specific entries are
		// skipped.
		long zuid = IAMUtil.getLong(grpInv.getInviteZuid());
		if (zuid != -1) {
			keys.add(MemCacheConstants.getGroupInvitedMemberKey(zgid, grpInv.getInviteZuid()));
			keys.add(MemCacheConstants.getUserInvitedGroupListKey(zuid));
			MemCacheInternalUtil.clearUserGroupsListKey(zuid);
		}
		// The email entry is added independently, so an invitation with both a zuid and an email
		// clears both.
		if (grpInv.hasInviteEmailId()) {
			keys.add(MemCacheConstants.getGroupInvitedMemberKey(zgid, grpInv.getInviteEmailId()));
		}

		MemCacheInternalUtil.clear(MemCacheConstants.GROUP, keys);

	}

	// Domain cache is stored by domain name and by zaid
	public static void clearCacheForDomain(Transferer.Method operation, Message message, Message oldPutMessage) {

		// The per-domain object is dropped on every operation. The org's domain list and the
		// screen-name entry for the domain change only on create or delete, so PUT skips those.
		AccountsProto.Account.Domain domain = (AccountsProto.Account.Domain) message;
		MemCacheInternalUtil.clearOrgDomainObject(domain.getDomain());

		if (operation != Transferer.Method.PUT) {
			MemCacheInternalUtil.clear(MemCacheConstants.ORG_DOMAIN, MemCacheConstants.getOrgDomainListKey(IAMUtil.getLong(domain.getParent().getZaid())));
			MemCacheInternalUtil.clear(MemCacheConstants.ORG, MemCacheConstants.getOrgScreenNameKey(domain.getDomain()));
		}

		// The partner cache is dropped with the domain message on every operation.
		MemCacheInternalUtil.clearPartnerAccount(domain);

	}// end of handler

	/**
	 * Drops the location object for the new name and, on PUT, for the old name too. For example,
	 * renaming "HQ" to "Main" clears both. The org's location list is then dropped.
	 */
	public static void clearCacheForLocation(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.Location loc = (AccountsProto.Account.Location) message;
		long zoid = IAMUtil.getLong(loc.getParent().getZaid());
		if (loc != null) {
			MemCacheInternalUtil.clearOrgLocationObject(zoid, loc.getLocationName());
		}

		if (operation == Transferer.Method.PUT) {
			AccountsProto.Account.Location oldLoc = (AccountsProto.Account.Location) oldPutMessage;
			if (oldLoc != null) {
				MemCacheInternalUtil.clearOrgLocationObject(zoid, oldLoc.getLocationName());
			}
		}

		MemCacheInternalUtil.clear(MemCacheConstants.ORG_LOCATION, MemCacheConstants.getOrgLocationListKey(zoid));

	}// end of handler

	// UserLocation has a single cache key holding the user's work address

	public static void clearCacheForUserLocation(Transferer.Method operation, Message message, Message oldPutMessage) {

		// Drops the user's work-address entry from the USER_ADDRESS pool and then all user VOs.
		AccountsProto.Account.User.UserLocation addr = (AccountsProto.Account.User.UserLocation) message;
		long zuid = IAMUtil.getLong(addr.getParent().getZuid());
		MemCacheInternalUtil.clear(MemCacheConstants.USER_ADDRESS, MemCacheConstants.getUserWorkAddressKey(zuid));
		MemCacheInternalUtil.clearAllUserVOs(zuid);

	}

	/**
	 * Always drops the org's policy object. Two policy keys need more: the TFA preference key
	 * clears the TFA entry of every org user, and keys ending in the app-account-count suffix
	 * clear a count entry.
	 */
	public static void clearCacheForPolicy(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.Policy pol = (AccountsProto.Account.Policy) message;
		long ZOID = IAMUtil.getLong(pol.getParent().getZaid());

		MemCacheInternalUtil.clearOrgPolicyObject(ZOID);
		String policyKey = pol.getPolicyKey();

		//TFA preference policy cleared here as need to clear all org users
		if (OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG.getName().equals(pol.getPolicyKey())) {
			// Any IAMException while walking the users is logged and ignored, so the suffix check
			// below still runs. Keys gathered before the failure are not cleared.
			try {
				Iterator<UserLite> orgUsers = Util.ORGAPI.getOrgUserLitesIterator(ZOID);
				List<MemCacheKey> keys = new ArrayList<MemCacheKey>();
				while (orgUsers.hasNext()) {
					UserLite user = orgUsers.next();
					// Null entries from the iterator are skipped rather than stopping the walk.
					if (user != null) {
						keys.add(MemCacheConstants.getIsTFAEnabledKey(user.getZuid()));
					}
				}
				// All TFA keys are removed in one USER pool call after the walk ends.
				MemCacheInternalUtil.clear(MemCacheConstants.USER,keys);
			} 
			catch (IAMException e) {
				java.util.logging.Logger.getLogger(CacheHandler.class.getName()).log(Level.WARNING, "Exception while TFA preference when orgpolicy changes", e);
			}
		}
		// The TFA check above compares the key as given. Only the suffix test works on the
		// upper-cased copy, so the suffix matches in any case.
		policyKey = policyKey.toUpperCase();
		if (policyKey.endsWith("_APP_ACCOUNT_COUNT_SUFIX")) {
			// The app name is the text before the first underscore. For example,
			// "abc_APP_ACCOUNT_COUNT_SUFIX" becomes "ABC_APP_ACCOUNT_COUNT_SUFIX" and then "ABC".
			// A prefix that itself holds an underscore keeps only its first part.
			MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountCountKey(pol.getParent().getZaid(), policyKey.split("_")[0]));
		}

	}// end of handler

	/**
	 * The default auth domain, matched without regard to case, also owns the org's password policy
	 * entry, so that entry is dropped with it. The domain key and the user auth-domain keys are
	 * always dropped.
	 */
	public static void clearCacheForAuthDomain(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.AuthDomain ad = (AccountsProto.Account.AuthDomain) message;
		String zaid = ad.getParent().getZaid();
		long zaidL = IAMUtil.getLong(zaid);

		if (AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME.equalsIgnoreCase(ad.getDomainName())) {
			MemCacheInternalUtil.clear(MemCacheConstants.PASSWORD_POLICY, MemCacheConstants.getPasswordPolicyKey(zaidL));
		}
		MemCacheInternalUtil.clearAuthDomainKey(zaidL, ad.getDomainName());
		boolean isTFAClearanceNeeded = false;
		if (operation == Transferer.Method.PUT) {
			// Reads is_enabled through the descriptor of the new message for both messages, so
			// both must be the same type. String.valueOf and parseBoolean turn the field value
			// into a boolean, and an enabled change from true to false sets the TFA flag.
			boolean oldadEnabled = Boolean.parseBoolean(String.valueOf(oldPutMessage.getField(message.getDescriptorForType().findFieldByName("is_enabled"))));
			boolean adEnabled = Boolean.parseBoolean(String.valueOf(message.getField(message.getDescriptorForType().findFieldByName("is_enabled"))));
			isTFAClearanceNeeded = (adEnabled != oldadEnabled);
		}
		// Only a PUT that flips is_enabled asks for the TFA entries to be cleared with the user
		// auth-domain keys.
		MemCacheInternalUtil.clearUserAuthDomainKeys(ad,isTFAClearanceNeeded);

	}// end of handler


	/**
	 * Drops the org-level password policy entry, keyed by the parent zaid.
	 */
	public static void clearCacheForPasswordPolicy(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.AuthDomain.PasswordPolicy pp = (AccountsProto.Account.AuthDomain.PasswordPolicy) message;
		MemCacheInternalUtil.clear(MemCacheConstants.PASSWORD_POLICY, MemCacheConstants.getPasswordPolicyKey(IAMUtil.getLong(pp.getParent().getZaid())));

	}

	/**
	 * An IP change affects the org-wide allowed IP entry, this domain's IP list, the org's domain
	 * list and every user's domain list for the domain, so all four are cleared.
	 */
	public static void clearCacheForAuthorizedIp(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.AuthDomain.AuthorizedIp aip = (AccountsProto.Account.AuthDomain.AuthorizedIp) message;
		long zaidL = IAMUtil.getLong(aip.getParent().getZaid());
		
		MemCacheInternalUtil.clear(MemCacheConstants.ALLOWED_IP, MemCacheConstants.getOrgAllowedIPKey(zaidL));
		
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
		keys.add(MemCacheConstants.getAuthDomainIPListKey(zaidL, aip.getParent().getDomainName()));
		keys.add(MemCacheConstants.getOrgAuthDomainsKey(zaidL));

		MemCacheInternalUtil.clear(MemCacheConstants.AUTHDOMAIN, keys);
		MemCacheInternalUtil.clearAllUsersAuthDomainListForUserKey(zaidL, aip.getParent().getDomainName());

	}

	/**
	 * Drops all org objects, then the SAML entry for this domain and the org's
	 * has-SAML-user-domain flag.
	 */
	public static void clearCacheForSaml(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.AuthDomain.Saml saml = (AccountsProto.Account.AuthDomain.Saml) message;
		MemCacheInternalUtil.clearAllOrgObject(IAMUtil.getLong(saml.getParent().getZaid()));
		MemCacheInternalUtil.clear(MemCacheConstants.ORG, MemCacheConstants.getSamlKey(saml.getParent().getZaid(), saml.getParent().getDomainName()));
		MemCacheInternalUtil.clear(MemCacheConstants.ORG, MemCacheConstants.getHasSamlUserDomain(saml.getParent().getZaid()));

	}
	
	/**
	 * Drops the JWT configuration entry for the parent zaid and domain name.
	 */
	public static void clearCacheForJWTConfiguration(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.AuthDomain.JWTConfiguration jwt = (AccountsProto.Account.AuthDomain.JWTConfiguration) message;
		MemCacheInternalUtil.clear(MemCacheConstants.AUTHDOMAIN, MemCacheConstants.getJWTKey(jwt.getParent().getZaid(),jwt.getParent().getDomainName()));
		
	}
   
	/**
	 * Params are cached per request type, so both the login and the logout entries are dropped.
	 */
	public static void clearCacheForJWTParams(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams params = (AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams) message;
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
		keys.add(MemCacheConstants.getJWTParamsKey(params.getParent().getZaid(),params.getParent().getDomainName(),JWTUtil.JWTRequestType.LOGIN_REQUEST.getValue()));
		keys.add(MemCacheConstants.getJWTParamsKey(params.getParent().getZaid(),params.getParent().getDomainName(),JWTUtil.JWTRequestType.LOGOUT_REQUEST.getValue()));
		MemCacheInternalUtil.clear(MemCacheConstants.AUTHDOMAIN, keys);
		
	}

	// Clears auth domain caches of a user, or of every member when a group is mapped
	@SuppressWarnings("static-access")
	public static void clearCacheForUserDomain(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.AuthDomain.UserDomain ud = (AccountsProto.Account.AuthDomain.UserDomain) message;
		long zaidL = IAMUtil.getLong(ud.getParent().getZaid());

		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
		List<MemCacheKey> keys2 = new ArrayList<MemCacheKey>();
		// The domain's user list entry is dropped whether the mapping names a user or a group.
		keys.add(MemCacheConstants.getAuthDomainUsersKey(zaidL, ud.getParent().getDomainName()));

		try {
			// A group mapping expands to every group member, with both auth-domain variants and
			// the TFA entry for each. A user mapping adds the same three keys for that one zuid.
			if (ud.getZidType() == IAMUtil.ZIDType.GROUP.getOperationType()) {
				List<GroupMember> gmembers = Util.GROUPAPI.getGroupMembers(IAMUtil.getLong(ud.getZuid()));
				if(gmembers != null) {
					for (GroupMember gmember : gmembers) {
						keys.add(MemCacheConstants.getUserAuthDomainsKey(gmember.getZUID(), true));
						keys.add(MemCacheConstants.getUserAuthDomainsKey(gmember.getZUID(), false));
						keys2.add(MemCacheConstants.getIsTFAEnabledKey(gmember.getZUID()));
					}
				}
			}
			else {
				keys.add(MemCacheConstants.getUserAuthDomainsKey(IAMUtil.getLong(ud.getZuid()), true));
				keys.add(MemCacheConstants.getUserAuthDomainsKey(IAMUtil.getLong(ud.getZuid()), false));
				keys2.add(MemCacheConstants.getIsTFAEnabledKey(IAMUtil.getLong(ud.getZuid())));
			}

		}
		catch (IAMException e) {
			// After a failed member lookup, the keys gathered so far are still cleared below,
			// because the clear calls sit outside the try.
			java.util.logging.Logger.getLogger(CacheHandler.class.getName()).log(Level.WARNING, "Exception while user domain cache clearance", e);
		} 
		// The org's has-SAML-user-domain flag is dropped last, on every operation.
		MemCacheInternalUtil.clear(MemCacheConstants.USER,keys2);
		MemCacheInternalUtil.clear(MemCacheConstants.AUTHDOMAIN,keys);
		MemCacheInternalUtil.clear(MemCacheConstants.ORG,MemCacheConstants.getHasSamlUserDomain(ud.getParent().getZaid()));
	}

	/**
	 * The two logo entries are dropped on every write. The stored photo is deleted only when the
	 * operation is not PUT.
	 */
	public static void clearCacheForLogo(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.Logo logo = (AccountsProto.Account.Logo) message;
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(3);
		keys.add(MemCacheConstants.getOrgLogoExistKey(IAMUtil.getLong(logo.getParent().getZaid())));
		keys.add(MemCacheConstants.getOrgLogoKey(logo.getParent().getZaid()));
		MemCacheInternalUtil.clear(MemCacheConstants.ORG, keys);

		if (operation != Transferer.Method.PUT) {
			MemCacheInternalUtil.deletePhoto(logo.getParent().getZaid());
		}

	}

	/**
	 * Drops all user VOs and the user's properties entry.
	 */
	public static void clearCacheForProperties(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.Properties prop = (AccountsProto.Account.User.Properties) message;
		long zuid = IAMUtil.getLong(prop.getParent().getZuid());
		MemCacheInternalUtil.clearAllUserVOs(zuid);
		MemCacheInternalUtil.clear(MemCacheConstants.USER, MemCacheConstants.getUserPropsKey(zuid));

	}

	/**
	 * Drops all user VOs and the user's address objects.
	 */
	public static void clearCacheForAddress(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.Address addr = (AccountsProto.Account.User.Address) message;

		long zuid = IAMUtil.getLong(addr.getParent().getZuid());
		MemCacheInternalUtil.clearAllUserVOs(zuid);
		MemCacheInternalUtil.clearAddressObjects(zuid);

	}

	/**
	 * Drops only the user's allowed IP entry in the ALLOWED_IP pool.
	 */
	public static void clearCacheForUserAuthorizedIp(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.UserAuthorizedIp uaip = (AccountsProto.Account.User.UserAuthorizedIp) message;
		long zuid = IAMUtil.getLong(uaip.getParent().getZuid());
		MemCacheInternalUtil.clear(MemCacheConstants.ALLOWED_IP, MemCacheConstants.getAllowedIPKey(zuid));
	}

	/**
	 * Drops the app account, then gathers APPACCOUNT keys for the new values, for the old values
	 * and for each attached service, and removes them in one call at the end. Service-org entries
	 * are cleared in the SERVICEORG pool inside each loop, since they live in another pool.
	 */
	public static void clearCacheForAppAccount(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.AppAccount aa = (AccountsProto.Account.AppAccount) message;
		AccountsProto.Account.AppAccount oldaa = (AccountsProto.Account.AppAccount) oldPutMessage;
		MemCacheInternalUtil.clearAppAccount(IAMUtil.getLong(aa.getParent().getZaid()), IAMUtil.getLong(aa.getZaaid()));
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
		// Screen-name lookups exist both by app name and by service type, so both forms are added,
		// plus the zsoid-to-zaid entry.
		keys.add(MemCacheConstants.getAppAccountByScreenNameKey(IAMUtil.getLong(aa.getParent().getZaid()), aa.getAppName(), aa.getScreenName()));
		keys.add(MemCacheConstants.getAppAccountByScreenNameKey(aa.getServiceType(),IAMUtil.getLong(aa.getParent().getZaid()), aa.getScreenName()));
		keys.add(MemCacheConstants.getZSOIDZAIDKey(aa.getServiceType(),IAMUtil.getLong(aa.getZaaid())));
		if(oldaa != null) {
			keys.add(MemCacheConstants.getAppAccountByScreenNameKey(IAMUtil.getLong(oldaa.getParent().getZaid()), oldaa.getAppName(), oldaa.getScreenName()));
			keys.add(MemCacheConstants.getAppAccountByScreenNameKey(oldaa.getServiceType(),IAMUtil.getLong(oldaa.getParent().getZaid()), oldaa.getScreenName()));
			// When the zaaid changed, the services fetched under the old zaaid give the
			// per-service keys that still point at the old id.
			if(!oldaa.getZaaid().equalsIgnoreCase(aa.getZaaid())) {
				AccountsProto.Account.AppAccount.AppAccountService[] appServices;
				try {
					appServices = Accounts.getAppAccountServiceURI(oldaa.getParent().getZaid(), oldaa.getZaaid()).GETS();
					if(appServices != null) {
						for(AccountsProto.Account.AppAccount.AppAccountService appserv : appServices) {
							// The screen-name key for the old service type is already in the list,
							// so it is added only for other sub-service types.
							if(appserv.getSubServiceType() != oldaa.getServiceType()) {
								keys.add(MemCacheConstants.getAppAccountByScreenNameKey(appserv.getSubServiceType(),IAMUtil.getLong(oldaa.getParent().getZaid()), oldaa.getScreenName()));
							}
							keys.add(MemCacheConstants.getAppAccountWithServiceKey(IAMUtil.getLong(oldaa.getZaaid()), appserv.getAppName()));
							keys.add(MemCacheConstants.getServiceOrgKey(appserv.getSubServiceType(), IAMUtil.getLong(oldaa.getZaaid())));
							keys.add(MemCacheConstants.getZSOIDOrgTypeKey(IAMUtil.getLong(oldaa.getZaaid())));
							keys.add(MemCacheConstants.getAppAccountServiceListKey(appserv.getSubServiceType(),IAMUtil.getLong(aa.getParent().getZaid())));
							MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG,MemCacheConstants.getServiceOrgKey(appserv.getSubServiceType(), IAMUtil.getLong(oldaa.getZaaid())));					
						}
					}
				}
				catch(Exception e) {
					LOGGER.log(Level.WARNING, "Exception while clearing appaccount service cache", e);
				}
			}
		}
		try {
			// Fetches the current services and adds, per service, the screen-name, with-service,
			// org-type, service-org and service-list keys. Any failure is logged and the keys
			// gathered so far are still cleared.
			AccountsProto.Account.AppAccount.AppAccountService[] appServices = Accounts.getAppAccountServiceURI(aa.getParent().getZaid(), aa.getZaaid()).GETS();
			if(appServices != null) {
				for(AccountsProto.Account.AppAccount.AppAccountService appserv : appServices) {
					keys.add(MemCacheConstants.getAppAccountByScreenNameKey(appserv.getSubServiceType(), IAMUtil.getLong(aa.getParent().getZaid()), aa.getScreenName()));
					keys.add(MemCacheConstants.getAppAccountWithServiceKey(IAMUtil.getLong(aa.getZaaid()), appserv.getAppName()));
					keys.add(MemCacheConstants.getZSOIDOrgTypeKey(IAMUtil.getLong(aa.getZaaid())));
					keys.add(MemCacheConstants.getServiceOrgKey(appserv.getSubServiceType(), IAMUtil.getLong(aa.getZaaid())));
					keys.add(MemCacheConstants.getAppAccountServiceListKey(appserv.getSubServiceType(),IAMUtil.getLong(aa.getParent().getZaid())));
					MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG,MemCacheConstants.getServiceOrgKey(appserv.getSubServiceType(), IAMUtil.getLong(aa.getZaaid())));	
				}
			}
		}
		catch(Exception e) {
			java.util.logging.Logger.getLogger(CacheHandler.class.getName()).log(Level.WARNING, "Exception while clearing appaccount service cache", e);
		}
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, keys);

	}

	/**
	 * Drops user-service and default app account entries for the service named by appId and, if
	 * appId changed, for the old service too. Tickets are then dropped. A non-numeric appId makes
	 * Integer.parseInt throw after the used-accounts step.
	 */
	public static void clearCacheForUserServiceDetails(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.UserServiceDetails usd = (AccountsProto.Account.User.UserServiceDetails) message;
		AccountsProto.Account.User.UserServiceDetails oldUsd = (AccountsProto.Account.User.UserServiceDetails) oldPutMessage;
		long zuid = IAMUtil.getLong(usd.getParent().getZuid());
		// With no earlier message, or when isActive flipped, the used-accounts list is dropped.
		if (oldUsd == null || usd.getIsActive() != oldUsd.getIsActive()) {
			MemCacheInternalUtil.clearUsedUserAccounts(zuid);
		}
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(10);
		Service newService = Util.SERVICEAPI.getService(Integer.parseInt(usd.getAppId()));
		if (newService != null) {
			// Default app account keys come in three forms: by zaid, zuid and name; by zuid, name
			// and the PRODUCTION environment; and the MemCacheInternalUtil form.
			keys.add(MemCacheConstants.getDefaultAppAccountKey(IAMUtil.getLong(usd.getParent().getZaid()), zuid, newService.getServiceName()));
			keys.add(MemCacheConstants.getDefaultAppAccountKey(zuid, newService.getServiceName(), AccountsConstants.Environment.PRODUCTION.getasInt()));
			keys.add(MemCacheInternalUtil.getDefaultAppAccountKey(zuid, newService.getServiceName()));

			// A service may map to a service-org type, an org type or both. A lookup that returns
			// -1 adds no key for that kind.
			int type = ServiceOrgUtil.getServiceOrgType(String.valueOf(newService.getServiceId()));
			if (type != -1) {
				keys.add(MemCacheInternalUtil.getDefaultServiceOrgKey(type, zuid));
				keys.add(MemCacheConstants.getDefaultServiceOrgKey(type, zuid, AccountsConstants.Environment.PRODUCTION.getasInt()));
			}
			type = ServiceOrgUtil.getOrgType(String.valueOf(newService.getServiceId()));
			if (type != -1) {
				keys.add(MemCacheInternalUtil.getDefaultServiceOrgKey(type, zuid));
				keys.add(MemCacheConstants.getDefaultServiceOrgKey(type, zuid, AccountsConstants.Environment.PRODUCTION.getasInt()));
			}
		}

		MemCacheInternalUtil.clear(MemCacheConstants.USER_SERVICE, MemCacheConstants.getUserServiceKey(zuid, Integer.parseInt(usd.getAppId())));
		// A changed appId, compared without regard to case, repeats the key gathering for the old
		// service and also drops the old user-service entry.
		if (oldUsd != null && !usd.getAppId().equalsIgnoreCase(oldUsd.getAppId())) {
			Service oldService = Util.SERVICEAPI.getService(Integer.parseInt(oldUsd.getAppId()));
			if (oldService != null) {
				keys.add(MemCacheConstants.getDefaultAppAccountKey(IAMUtil.getLong(oldUsd.getParent().getZaid()), zuid, oldService.getServiceName()));
				keys.add(MemCacheConstants.getDefaultAppAccountKey(zuid, oldService.getServiceName(), AccountsConstants.Environment.PRODUCTION.getasInt()));
				keys.add(MemCacheInternalUtil.getDefaultAppAccountKey(zuid, oldService.getServiceName()));

				int type = ServiceOrgUtil.getServiceOrgType(String.valueOf(oldService.getServiceId()));
				if (type != -1) {
					keys.add(MemCacheInternalUtil.getDefaultServiceOrgKey(type, zuid));
					keys.add(MemCacheConstants.getDefaultServiceOrgKey(type, zuid, AccountsConstants.Environment.PRODUCTION.getasInt()));
				}
				type = ServiceOrgUtil.getOrgType(String.valueOf(oldService.getServiceId()));
				if (type != -1) {
					keys.add(MemCacheInternalUtil.getDefaultServiceOrgKey(type, zuid));
					keys.add(MemCacheConstants.getDefaultServiceOrgKey(type, zuid, AccountsConstants.Environment.PRODUCTION.getasInt()));
				}
			}
			MemCacheInternalUtil.clearUsedUserAccounts(zuid);
			MemCacheInternalUtil.clear(MemCacheConstants.USER_SERVICE, MemCacheConstants.getUserServiceKey(zuid, Integer.parseInt(oldUsd.getAppId())));

		}

		MemCacheInternalUtil.clearAllTickets(zuid);
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, keys);
	}

	/**
	 * Clears default app account and service-org entries for the service only when the preference
	 * key maps to an environment id. A key that gives -1 clears nothing for the new side.
	 */
	public static void clearCacheForUserServicePreference(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.UserServiceDetails.UserServicePreference usd = (AccountsProto.Account.User.UserServiceDetails.UserServicePreference) message;
		AccountsProto.Account.User.UserServiceDetails.UserServicePreference oldUsd = (AccountsProto.Account.User.UserServiceDetails.UserServicePreference) oldPutMessage;
		long zuid = IAMUtil.getLong(usd.getParent().getZuid());
		int envID = Util.getFromOrgKey(usd.getPreferenceKey());
		// 45 is only an initial capacity, and the list still grows past it.
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(45);
		if (envID != -1) {
			Service newService = Util.SERVICEAPI.getService(Integer.parseInt(usd.getParent().getAppId()));
			if (newService != null) {
				keys.add(MemCacheConstants.getDefaultAppAccountKey(IAMUtil.getLong(usd.getParent().getZaid()), zuid, newService.getServiceName()));
				keys.add(MemCacheConstants.getDefaultAppAccountKey(zuid, newService.getServiceName(), envID));
				keys.add(MemCacheInternalUtil.getDefaultAppAccountKey(zuid, newService.getServiceName()));
				int type = ServiceOrgUtil.getServiceOrgType(String.valueOf(usd.getParent().getAppId()));
				if (type != -1) {
					keys.add(MemCacheInternalUtil.getDefaultServiceOrgKey(type, zuid));
					// Service-org entries are cleared both for the environment from the key and
					// for PRODUCTION.
					keys.add(MemCacheConstants.getDefaultServiceOrgKey(type, zuid, envID));
					keys.add(MemCacheConstants.getDefaultServiceOrgKey(type, zuid, AccountsConstants.Environment.PRODUCTION.getasInt()));
				}
				type = ServiceOrgUtil.getOrgType(String.valueOf(usd.getParent().getAppId()));
				if (type != -1) {
					keys.add(MemCacheInternalUtil.getDefaultServiceOrgKey(type, zuid));
					keys.add(MemCacheConstants.getDefaultServiceOrgKey(type, zuid, envID));
					keys.add(MemCacheConstants.getDefaultServiceOrgKey(type, zuid, AccountsConstants.Environment.PRODUCTION.getasInt()));
				}
			}
		}
		if (oldUsd != null) {
			int oldorgenvID = Util.getFromOrgKey(oldUsd.getPreferenceKey());
			// The old service's entries are cleared only when both keys give an environment and
			// the appId changed. A PUT with the same appId touches only the new side.
			if (envID != -1 && oldorgenvID != -1 && !usd.getParent().getAppId().equalsIgnoreCase(oldUsd.getParent().getAppId())) {
				Service oldService = Util.SERVICEAPI.getService(Integer.parseInt(oldUsd.getParent().getAppId()));
				if (oldService != null) {
					keys.add(MemCacheConstants.getDefaultAppAccountKey(IAMUtil.getLong(oldUsd.getParent().getZaid()), zuid, oldService.getServiceName()));
					keys.add(MemCacheConstants.getDefaultAppAccountKey(zuid, oldService.getServiceName(), oldorgenvID));
					int type = ServiceOrgUtil.getServiceOrgType(String.valueOf(oldUsd.getParent().getAppId()));
					if (type != -1) {
						keys.add(MemCacheInternalUtil.getDefaultServiceOrgKey(type, zuid));
						keys.add(MemCacheConstants.getDefaultServiceOrgKey(type, zuid, oldorgenvID));
					}
					type = ServiceOrgUtil.getOrgType(String.valueOf(oldUsd.getParent().getAppId()));
					if (type != -1) {
						keys.add(MemCacheInternalUtil.getDefaultServiceOrgKey(type, zuid));
						keys.add(MemCacheConstants.getDefaultServiceOrgKey(type, zuid, oldorgenvID));
					}
				}
			}
		}
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, keys);
	}

	/**
	 * Drops the openid-to-zuid and user openid email entries, then the federated sign-in token
	 * entry.
	 */
	public static void clearCacheForOpenId(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.OpenId openid = (AccountsProto.Account.User.OpenId) message;
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
		keys.add(MemCacheConstants.getOpenIdToZuidKey(openid.getOpenId(), openid.getIdp()));
		keys.add(MemCacheConstants.getUserOpenIDEmailsKey(IAMUtil.getLong(openid.getParent().getZuid()), openid.getIdp()));
		MemCacheInternalUtil.clear(MemCacheConstants.USER, keys);
		
		// For the TWITTER provider the token key is built with an empty email. Other providers use
		// the stored email id.
		MemCacheKey key= MemCacheConstants.getFederatedSigninTokenKey(openid.getParent().getZuid(), AccountsConstants.IdentityProvider.TWITTER.dbValue() == openid.getIdp() ? "" : openid.getEmailId(), openid.getIdp());
		MemCacheInternalUtil.clear(MemCacheConstants.OPTIONAL_POOL,key);
	}

	/**
	 * The primary mobile, all-mobiles and has-verified-mobile entries are removed together after
	 * the user VOs.
	 */
	public static void clearCacheForUserMobile(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.UserMobile um = (AccountsProto.Account.User.UserMobile) message;
		long zuid = IAMUtil.getLong(um.getParent().getZuid());
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
		keys.add(MemCacheConstants.getUserPrimaryMobileKey(zuid));
		MemCacheInternalUtil.clearAllUserVOs(zuid);
		keys.add(MemCacheConstants.getAllUserMobilesKey(zuid));
		keys.add(MemCacheConstants.getHasVerifiedMobileKey(String.valueOf(zuid)));
		MemCacheInternalUtil.clear(MemCacheConstants.USER, keys);

	}

	public static void clearCacheForTrustedDomain(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.TrustedDomain t = (AccountsProto.Account.User.TrustedDomain) message;
		// Drops the user's trusted domains entry.
		MemCacheInternalUtil.clear(MemCacheConstants.USER, MemCacheConstants.getTrustedDomainsKey(IAMUtil.getLong(t.getParent().getZuid())));

	}

	public static void clearCacheForSecretKey(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.SecretKey sk = (AccountsProto.Account.SecretKey) message;
		// Drops the crypto entry keyed by the secret key's label.
		MemCacheInternalUtil.clear(MemCacheConstants.CRYPTO, MemCacheConstants.getCryptoSecretKey(sk.getKeyLabel()));

	}

	public static void clearCacheForAuthToken(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.AuthToken authToken = (AccountsProto.Account.User.AuthToken) message;
		// The ticket is removed by its token and the user's auth token entry is dropped. Only
		// tokens of the authtoken type also have a client entry keyed by zaid.
		MemCacheInternalUtil.removeTicket(authToken.getToken());
		MemCacheInternalUtil.clear(MemCacheConstants.TICKET, MemCacheConstants.getAuthTokenKey(authToken.getParent().getZuid(), authToken.getToken()));
		if (AccountsConstants.TokenType.authtoken.dbValue().equalsIgnoreCase(authToken.getTokenType())) {	
			MemCacheInternalUtil.clear(MemCacheConstants.CLIENT, MemCacheConstants.getClientAuthTokenKey(authToken.getParent().getZaid(), authToken.getToken()));
		}

	}

	/**
	 * Photo changes also drop the preference and TFA entries. User VOs are dropped on create and
	 * delete, or on PUT only when viewPermission changed.
	 */
	public static void clearCacheForUserPhoto(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.UserPhoto up = (AccountsProto.Account.User.UserPhoto) message;
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(3);
		keys.add(MemCacheConstants.getUserPhotoKey(IAMUtil.getLong(up.getParent().getZuid())));
		keys.add(MemCacheConstants.getUserLogoKey(up.getParent().getZuid()));
		MemCacheInternalUtil.clear(MemCacheConstants.USER, keys);

		// The stored photo is deleted only when the operation is not PUT.
		if (operation != Transferer.Method.PUT) {
			MemCacheInternalUtil.deletePhoto(up.getParent().getZuid());
		}
		MemCacheInternalUtil.clear(MemCacheConstants.USER, MemCacheConstants.getUserPreferenceKey(IAMUtil.getLong(up.getParent().getZuid())));
		// On PUT the earlier message is cast and read, so it must not be null there.
		if (operation != Transferer.Method.PUT || ((AccountsProto.Account.User.UserPhoto)oldPutMessage).getViewPermission() != up.getViewPermission()) {
		    MemCacheInternalUtil.clearAllUserVOs(IAMUtil.getLong(up.getParent().getZuid()));
		}
		MemCacheKey key = MemCacheConstants.getIsTFAEnabledKey(IAMUtil.getLong(up.getParent().getZuid()));
		MemCacheInternalUtil.clear(MemCacheConstants.USER, key);

	}

	public static void clearCacheForUserSystemProperties(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.User.UserSystemProperties usp = (AccountsProto.Account.User.UserSystemProperties) message;
		long zuid = IAMUtil.getLong(usp.getParent().getZuid());
		// Drops the user's system properties entry, then all user VOs.
		MemCacheInternalUtil.clear(MemCacheConstants.USER, MemCacheConstants.getUserSystemPropsKey(zuid));
		MemCacheInternalUtil.clearAllUserVOs(zuid);

	}

	/**
	 * Invitation lists are cached per status. Passing an earlier message adds the list for the old
	 * status, so an invitation moving, for example, from status 0 to 1 refreshes both lists.
	 */
	public static void clearCacheForInvitation(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.Invitation inv = (AccountsProto.Account.Invitation) message;
		long zoid = IAMUtil.getLong(inv.getParent().getZaid());

		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(3);
		keys.add(MemCacheConstants.getUserInvitationKey(zoid, inv.getEmailId()));
		keys.add(MemCacheConstants.getUserInvitationsKey(zoid));
		keys.add(MemCacheConstants.getOrgInvitationsKey(zoid, inv.getInviteStatus()));
		if(oldPutMessage != null) {
			AccountsProto.Account.Invitation oldInv = (AccountsProto.Account.Invitation) oldPutMessage;
			keys.add(MemCacheConstants.getOrgInvitationsKey(zoid, oldInv.getInviteStatus()));
		}
		keys.add(MemCacheConstants.getOrgMergeInvitaionsKey(zoid));
		MemCacheInternalUtil.clear(MemCacheConstants.ORG, keys);
		// The app account invitation cache is handed the whole invitation and the operation.
		MemCacheInternalUtil.clearAppAccountInvitationcache(inv, operation);

	}

	public static void clearCacheForGroupLogo(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.Group.GroupLogo gl = (AccountsProto.Account.Group.GroupLogo) message;
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(3);
		// Drops the group's logo entries. The stored photo is deleted only when the operation is
		// not PUT.
		keys.add(MemCacheConstants.getGroupLogoExistKey(IAMUtil.getLong(gl.getParent().getZgid())));
		keys.add(MemCacheConstants.getGroupLogoKey(gl.getParent().getZgid()));
		MemCacheInternalUtil.clear(MemCacheConstants.GROUP, keys);

		if (operation != Transferer.Method.PUT) {
			MemCacheInternalUtil.deletePhoto(gl.getParent().getZgid());
		}

	}
	
	public static void clearCacheForAppAccountFinancialSettings(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.AppAccount.AppAccountFinancialSettings fs = (AccountsProto.Account.AppAccount.AppAccountFinancialSettings) message;
		String zaaid = fs.getParent().getZaaid();
		// Drops the financial settings entry for the parent zaaid.
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountFinancialSettingsKey(IAMUtil.getLong(zaaid)));
	}
	
	public static void clearCacheForAppAccountPreference(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.AppAccount.AppAccountPreference fp = (AccountsProto.Account.AppAccount.AppAccountPreference) message;
		String zaaid = fp.getParent().getZaaid();
		// Drops the app account preference entry for the parent zaaid.
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountPreferenceKey(IAMUtil.getLong(zaaid)));
	}
	
	public static void clearCacheForAppAccountConfiguration(Transferer.Method operation, Message message,
			Message oldPutMessage) {
		
		AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration conf = (AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration) message;
		String zaaid = conf.getParent().getZaaid();
		String configName = conf.getConfigName();
		// Config entries are kept per related service name. When no names come back for the
		// sub-service type, nothing is cleared, not even old-side entries.
		List<String> apps = ServiceOrgUtil.getRelatedServiceNamesFromOrgType(conf.getParent().getSubServiceType());
		if(apps != null) {
			List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
			for(String appName : apps) {
				keys.add(MemCacheConstants.getAppAccountConfigKey(IAMUtil.getLong(zaaid),appName, configName));
			}
			// The earlier message adds entries under its own sub-service type and config name, so
			// a rename clears both the old and the new names.
			if (oldPutMessage != null) {
				List<String> oldApps = ServiceOrgUtil.getRelatedServiceNamesFromOrgType(((AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration) oldPutMessage).getParent().getSubServiceType());
				String oldConfigName = ((AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration)oldPutMessage).getConfigName();
				if (oldApps != null) {
					for(String oldAppName : oldApps) {
						keys.add(MemCacheConstants.getAppAccountConfigKey(IAMUtil.getLong(zaaid),oldAppName, oldConfigName));
					}
				}
			}
			MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, keys);
		}
	}
	
	public static void clearCacheForZUID(Transferer.Method operation, Message message, Message oldPutMessage) {

		AgentResourceProto.ZAID.ZUID zuid = (AgentResourceProto.ZAID.ZUID) message;
		// Drops the zaid-zuid mapping for this zuid string.
		MemCacheInternalUtil.clearZAIDZUIDCache(zuid.getZuid());
	}
	
	public static void clearCacheForUserName(Transferer.Method operation, Message message, Message oldPutMessage) {

		AgentResourceProto.ZAID.ZUID.UserName uname = (AgentResourceProto.ZAID.ZUID.UserName) message;
		long zuid = IAMUtil.getLong(uname.getZuid());
		// The email lookup for the user name is dropped only when the zuid parses to -1.
		if(zuid == -1) {
			MemCacheInternalUtil.clear(MemCacheConstants.USER,MemCacheConstants.getUserEmailKey(uname.getUserName()));
		}	
	}
	
	public static void clearCacheForISCTicket(Transferer.Method operation, Message message, Message oldPutMessage) {

		AgentResourceProto.ZAID.ZUID.ISCTicket iscTkt = (AgentResourceProto.ZAID.ZUID.ISCTicket) message;
		// Removes the ISC ticket, then the per-zuid ticket entry. The integer internal field is
		// turned into the boolean that the key takes.
		MemCacheInternalUtil.removeISCTicket(iscTkt.getIscTicket());
		MemCacheInternalUtil.clear(MemCacheConstants.TICKET,MemCacheConstants.getISCTicketZUIDKey(IAMUtil.getLong(iscTkt.getZuid()),ProtoConverterUtil.intToBoolean(iscTkt.getInternal())));	
	}

	public static void clearCacheForSystemOpenId(Transferer.Method operation, Message message, Message oldPutMessage) {

		AgentResourceProto.ZAID.ZUID.SystemOpenId sys = (AgentResourceProto.ZAID.ZUID.SystemOpenId) message;
		long zuid = IAMUtil.getLong(sys.getZuid());
		// Drops the openid email entry for the zuid and identity provider in the IAM_OPENID pool.
		MemCacheInternalUtil.clear(MemCacheConstants.IAM_OPENID, MemCacheConstants.getUserOpenIDEmailsKey(zuid, sys.getIdp()));

	}
	
	
	
		public static void clearCacheForUserSystemRoles(Transferer.Method operation, Message message,
			Message oldPutMessage) {
		
		AppResourceProto.App.AppSystemRole.UserSystemRoles usr = (AppResourceProto.App.AppSystemRole.UserSystemRoles) message;
		long zuid = IAMUtil.getLong(usr.getZuid());
		// The service is looked up by the parent app's name to get the numeric service id for the
		// user-service key.
		MemCacheInternalUtil.clear(MemCacheConstants.USER_SERVICE,
				MemCacheConstants.getUserServiceKey(zuid, Util.SERVICEAPI.getService(usr.getParent().getAppName()).getServiceId()));
	}
	
	public static void clearCacheForPartner(Transferer.Method operation, Message message,
			Message oldPutMessage) {
		
		SystemResourceProto.Partner partner = (SystemResourceProto.Partner) message;
		// The partner is cached both by domain and by zuid, so both ORG entries are dropped.
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
		keys.add(MemCacheConstants.getPartnerDomainKey(partner.getPartnerDomain()));
		keys.add(MemCacheConstants.getPartnerZUIDKey(IAMUtil.getLong(partner.getPartnerZuid())));
		MemCacheInternalUtil.clear(MemCacheConstants.ORG, keys);
		
	}
	
	public static void clearCacheForUserApp(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		SystemResourceProto.UserApp ua = (SystemResourceProto.UserApp) message;
		// Drops only the used-accounts list of the user.
		MemCacheInternalUtil.clearUsedUserAccounts(IAMUtil.getLong(ua.getZuid()));
		
	}
	
	/**
	 * Always drops the service-org entry. The zsoid-to-org-type entry is removed on DELETE and
	 * written with the org type on POST, so later reads find it without a load. PUT leaves that
	 * entry alone.
	 */
	public static void clearCacheForServiceOrg(Transferer.Method operation, Message message,
			Message oldPutMessage) {
		
		AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg = (AccountsInternalProto.ServiceOrgType.ServiceOrg) message;
		long zsoid = IAMUtil.getLong(serviceOrg.getZsoid());
		MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(serviceOrg.getParent().getOrgType(),zsoid));
		if(operation == Transferer.Method.DELETE) {
			MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getZSOIDOrgTypeKey(zsoid));
		}
		else if(operation == Transferer.Method.POST) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getZSOIDOrgTypeKey(zsoid), String.valueOf(serviceOrg.getParent().getOrgType()));
		}
	}
	
/**
 * Drops the service-org entry under the sub org type. On POST, the zsoid entry is written with the
 * parent's org type, not the sub type.
 */
public static void clearCacheForServiceOrgSubService(Transferer.Method operation, Message message,
			Message oldPutMessage) {
		
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService serviceOrg = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService) message;
		long zsoid = IAMUtil.getLong(serviceOrg.getParent().getZsoid());
		MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(serviceOrg.getSubOrgType(),zsoid));
		if(operation == Transferer.Method.DELETE) {
			MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getZSOIDOrgTypeKey(zsoid));
		}
		else if(operation == Transferer.Method.POST) {
			MemCacheInternalUtil.putString(MemCacheConstants.SERVICEORG, MemCacheConstants.getZSOIDOrgTypeKey(zsoid), String.valueOf(serviceOrg.getParent().getOrgType()));
		}
	}
	
	/**
	 * Member entries exist under both the sub org type and the parent org type, so both are
	 * cleared.
	 */
	public static void clearCacheForServiceOrgMember(Transferer.Method operation, Message message,
			Message oldPutMessage) {
		
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember) message;
		MemCacheInternalUtil.clearSerivceOrgMember(member.getParent().getSubOrgType(), IAMUtil.getLong(member.getParent().getZsoid()), IAMUtil.getLong(member.getZuid()));
		MemCacheInternalUtil.clearSerivceOrgMember(member.getParent().getOrgType(), IAMUtil.getLong(member.getParent().getZsoid()), IAMUtil.getLong(member.getZuid()));
		// User type 4 also drops the external zaaids list. Long.valueOf parses the zuid string and
		// throws on non-numeric text.
		if(member.getUserType() == 4) {
			MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, MemCacheConstants.getExternalZaaidsListKey(member.getParent().getSubOrgType(), Long.valueOf(member.getZuid()).longValue()));
		}
		
		
	}

public static void clearCacheForServiceOrgDomain(Transferer.Method operation, Message message,
		Message oldPutMessage) {
	
	AccountsInternalProto.ServiceOrgType.ServiceOrgDomain domain = (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain) message;
	// The new domain's entry is always dropped. The old domain's entry is dropped only when the
	// domain text differs, with a case-sensitive compare.
	MemCacheInternalUtil.clearSerivceOrgDomain(domain.getParent().getOrgType(), IAMUtil.getLong(domain.getZsoid()), domain.getDomain());
	if(oldPutMessage != null) {
		AccountsInternalProto.ServiceOrgType.ServiceOrgDomain olddomain = (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain) oldPutMessage;
		if(!olddomain.getDomain().equals(domain.getDomain())) {
			MemCacheInternalUtil.clearSerivceOrgDomain(olddomain.getParent().getOrgType(), IAMUtil.getLong(olddomain.getZsoid()), olddomain.getDomain());
		}
	}
	
}

public static void clearCacheForServiceOrgProperties(Transferer.Method operation, Message message,
		Message oldPutMessage) {
	
	AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties props = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties) message;
	
	// Drops the properties entry for the parent's org type and zsoid.
	MemCacheInternalUtil.clearSerivceOrgProperties(props.getParent().getOrgType(), IAMUtil.getLong(props.getParent().getZsoid()));
	
	
}

public static void clearCacheForServiceOrgZAID(Transferer.Method operation, Message message,
		Message oldPutMessage) {
	
	AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID serviceOrgZAID = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID) message;
	// Drops the zaid mapping entry for the parent's org type and zsoid.
	MemCacheInternalUtil.clearSerivceOrgZAID(serviceOrgZAID.getParent().getOrgType(), IAMUtil.getLong(serviceOrgZAID.getParent().getZsoid()), IAMUtil.getLong(serviceOrgZAID.getZaid()));
	
	
}

public static void clearCacheForServiceOrgAccountMapping(Transferer.Method operation, Message message,
		Message oldPutMessage) {
	
	AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping soam = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping) message;
	soam.getParent().getOrgType();
	// Drops the mapping entry keyed by org type, zsoid, account type and account name.
	MemCacheInternalUtil.clearServiceOrgAccountMapping(soam.getParent().getOrgType(), IAMUtil.getLong(soam.getParent().getZsoid()), soam.getAccountType(), soam.getAccountName());
	
	
}

public static void clearCacheForServiceOrgLogo(Transferer.Method operation, Message message, Message oldPutMessage) {

	AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo sol = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo) message;
	long zsoid = IAMUtil.getLong(sol.getParent().getZsoid());
	List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
	keys.add(MemCacheConstants.getServiceOrgLogoKey(zsoid));
	keys.add(MemCacheConstants.getServiceOrgLogoInfoKey(sol.getParent().getOrgType(), zsoid));
	MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, keys);
	// Drops both logo entries, then deletes the stored photo, on every operation.
	MemCacheInternalUtil.deletePhoto(sol.getParent().getZsoid());
}

public static void clearCacheForUserAnnouncementStatus(Transferer.Method operation, Message message,
		Message oldPutMessage) throws Exception {

	SystemResourceProto.UserAnnouncementStatus uas = (SystemResourceProto.UserAnnouncementStatus) message;
	// DELETE removes the entry. Every other operation writes the new message under the same key,
	// so the cache holds the current status rather than waiting for a reload.
	if ( operation == Transferer.Method.DELETE) {
		MemCacheKey key=  MemCacheInternalUtil.getUserAnnouncementKey(uas.getZuid(),uas.getAnnouncementId());
		MemCacheInternalUtil.clear(MemCacheConstants.ANNOUNCEMENT, key);
	} else {
		MemCacheKey key=  MemCacheInternalUtil.getUserAnnouncementKey(uas.getZuid(),uas.getAnnouncementId());
		MemCacheInternalUtil.putMessage(MemCacheConstants.ANNOUNCEMENT, key, message);

	}
}

public static void clearCacheForServiceOrgAddress(Transferer.Method operation, Message message,
		Message oldPutMessage) {
	
	AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress soa = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress) message;
	// Address entries are keyed per address type, so only this type's entry is dropped.
	MemCacheKey mkey = MemCacheConstants.getServiceOrgAddressKey(soa.getParent().getOrgType(), IAMUtil.getLong(soa.getParent().getZsoid()), soa.getAddressType());
	MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, mkey);
	
}

public static void clearCacheForAppAccountAddress(Transferer.Method operation, Message message,
		Message oldPutMessage) {
	
	AccountsProto.Account.AppAccount.AppAccountAddress aaa = (AccountsProto.Account.AppAccount.AppAccountAddress) message;
	try {
		// The service-org type comes from the parent app account. Any failure in the lookup or the
		// clear is caught without logging, and nothing is cleared.
		AccountsProto.Account.AppAccount aap = Util.appAccountAPI.getAppAccount(Long.parseLong(aaa.getParent().getZaaid()));
		MemCacheKey mkey = MemCacheConstants.getServiceOrgAddressKey(aap.getServiceType(), IAMUtil.getLong(aaa.getParent().getZaaid()), aaa.getAddressType());
		MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, mkey);
	} catch (Exception e) {
	}
	
}

public static void clearCacheForAppAccountService(Transferer.Method operation, Message message,
		Message oldPutMessage) {
	
	AccountsProto.Account.AppAccount.AppAccountService aam = (AccountsProto.Account.AppAccount.AppAccountService) message;
	String oldServiceName = null;
	// The old app name is passed only for PUT with an earlier message. Otherwise null is passed.
	if(operation == Transferer.Method.PUT && oldPutMessage != null ) {
		AccountsProto.Account.AppAccount.AppAccountService Oldaam = (AccountsProto.Account.AppAccount.AppAccountService) oldPutMessage;
		oldServiceName = Oldaam.getAppName();
	}
	// After the service's own caches, the service-org entry for the zaaid and the org's service
	// list are dropped.
	MemCacheInternalUtil.clearAppAccountService(aam.getParent().getZaid(), IAMUtil.getLong(aam.getParent().getZaaid()), aam.getAppName(), oldServiceName);
	MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgKey(aam.getSubServiceType(), IAMUtil.getLong(aam.getParent().getZaaid())));
	MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getAppAccountServiceListKey(aam.getSubServiceType(), IAMUtil.getLong(aam.getParent().getZaid())));
	
}

	/**
	 * For each related service name, clears all account member data and four list keys: the
	 * member's active status and -1, each with and without zarid. A null name list skips these
	 * keys, but the final member clearance still runs.
	 */
	public static void clearCacheForAccountMember(Transferer.Method operation, Message message, Message oldPutMessage) {
	
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(4);
		AccountsProto.Account.AppAccount.AppAccountService.AccountMember aam = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) message;
		List<String> apps = ServiceOrgUtil.getRelatedServiceNamesFromOrgType(aam.getParent().getSubServiceType());
		if(apps != null) {
			for(String appName : apps) {
				MemCacheInternalUtil.clearAllAccountMember(IAMUtil.getLong(aam.getParent().getZaid()), IAMUtil.getLong(aam.getParent().getZaaid()), IAMUtil.getLong(aam.getZid()), appName);
				keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(aam.getParent().getZaaid()), appName, aam.getIsActive()));
				keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(aam.getParent().getZaaid()), appName, -1));
				keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(aam.getParent().getZaaid()), appName, aam.getIsActive(), aam.getZarid()));
				keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(aam.getParent().getZaaid()), appName, -1, aam.getZarid()));			
			}
			// On PUT, three keys per old service name are added from the old values, and the old
			// member's service-org entry is cleared too.
			if(operation == Transferer.Method.PUT && oldPutMessage != null) {
				AccountsProto.Account.AppAccount.AppAccountService.AccountMember oldaam = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) oldPutMessage;
				List<String> oldApps = ServiceOrgUtil.getRelatedServiceNamesFromOrgType(oldaam.getParent().getSubServiceType());
				// A null list of old names is swapped for an empty list, so the loop adds nothing.
				for(String oldappName : oldApps != null ? oldApps : new ArrayList<String>()) {
					keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(oldaam.getParent().getZaaid()), oldappName, oldaam.getIsActive()));
					keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(oldaam.getParent().getZaaid()), oldappName, oldaam.getIsActive(), oldaam.getZarid()));
					keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(oldaam.getParent().getZaaid()), oldappName, -1, oldaam.getZarid()));
				}
				MemCacheInternalUtil.clearServiceOrgMember(oldaam.getParent().getSubServiceType(), IAMUtil.getLong(oldaam.getParent().getZaaid()), IAMUtil.getLong(oldaam.getZid()), oldaam.getIsActive(), oldaam.getZarid(),false);
			}
			// The credentials entry joins the batch, so it is cleared only when the new name list
			// is not null.
			keys.add(MemCacheConstants.getAppAccountKeyCredentails(IAMUtil.getLong(aam.getParent().getZaaid())));
			MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, keys);
		}
		MemCacheInternalUtil.clearServiceOrgMember(aam.getParent().getSubServiceType(), IAMUtil.getLong(aam.getParent().getZaaid()), IAMUtil.getLong(aam.getZid()), aam.getIsActive(), aam.getZarid(),false);
	
	}
	
	/**
	 * Role keys are cleared for status values 0, 1 and -1, each with zarid, rather than for one
	 * status. Service-org member entries are cleared for both 0 and 1.
	 */
	public static void clearCacheForAccountMemberRole(Transferer.Method operation, Message message,
	Message oldPutMessage) {
	
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(4);
		AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole memberRole = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole) message;
		List<String> apps = ServiceOrgUtil.getRelatedServiceNamesFromOrgType(memberRole.getParent().getSubServiceType());
		if(apps != null) {
			for(String appName : apps) {
				MemCacheInternalUtil.clearAllAccountMember(IAMUtil.getLong(memberRole.getParent().getZaid()), IAMUtil.getLong(memberRole.getParent().getZaaid()), IAMUtil.getLong(memberRole.getParent().getZid()), appName);
				keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(memberRole.getParent().getZaaid()), appName,0, memberRole.getZarid()));
				keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(memberRole.getParent().getZaaid()), appName,1, memberRole.getZarid()));
				keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(memberRole.getParent().getZaaid()), appName,-1, memberRole.getZarid()));			
			}
		}
		// Unlike the member handler, the old-role keys and clearances run even when the new name
		// list is null.
		if(operation == Transferer.Method.PUT && oldPutMessage != null) {
			AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole oldaam = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole) oldPutMessage;
			List<String> oldApps = ServiceOrgUtil.getRelatedServiceNamesFromOrgType(oldaam.getParent().getSubServiceType());
			for(String oldappName : oldApps != null ? oldApps : new ArrayList<String>()) {
				keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(oldaam.getParent().getZaaid()), oldappName, 0, oldaam.getZarid()));
				keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(oldaam.getParent().getZaaid()), oldappName, 1, oldaam.getZarid()));
				keys.add(MemCacheConstants.getAccountMemberListKey(IAMUtil.getLong(oldaam.getParent().getZaaid()), oldappName, -1, oldaam.getZarid()));
			}
			MemCacheInternalUtil.clearServiceOrgMember(oldaam.getParent().getSubServiceType(), IAMUtil.getLong(oldaam.getParent().getZaaid()), IAMUtil.getLong(oldaam.getParent().getZid()), 0, oldaam.getZarid(),false);
			MemCacheInternalUtil.clearServiceOrgMember(oldaam.getParent().getSubServiceType(), IAMUtil.getLong(oldaam.getParent().getZaaid()), IAMUtil.getLong(oldaam.getParent().getZid()), 1, oldaam.getZarid(),false);

		}
		keys.add(MemCacheConstants.getAppAccountKeyCredentails(IAMUtil.getLong(memberRole.getParent().getZaaid())));
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, keys);
		MemCacheInternalUtil.clearServiceOrgMember(memberRole.getParent().getSubServiceType(), IAMUtil.getLong(memberRole.getParent().getZaaid()), IAMUtil.getLong(memberRole.getParent().getZid()), 0, memberRole.getZarid(),false);
		MemCacheInternalUtil.clearServiceOrgMember(memberRole.getParent().getSubServiceType(), IAMUtil.getLong(memberRole.getParent().getZaaid()), IAMUtil.getLong(memberRole.getParent().getZid()), 1, memberRole.getZarid(),false);

	}
	
	public static void clearCacheForInvitationDetails(Transferer.Method operation, Message message,
	Message oldPutMessage) {
	
		AccountsProto.Account.Invitation.InvitationDetails invdet = (AccountsProto.Account.Invitation.InvitationDetails) message;
		// The invitation cache for the new zaaid, email and app is always cleared. On PUT the old
		// entry is dropped by key and must be present.
		MemCacheInternalUtil.clearAppAccountInvitationcache(invdet.getZaaid(), invdet.getParent().getEmailId(),invdet.getAppName());
		if(operation == Transferer.Method.PUT) {
			AccountsProto.Account.Invitation.InvitationDetails oldInvdet = (AccountsProto.Account.Invitation.InvitationDetails) oldPutMessage;
			MemCacheKey oldMsgKey = MemCacheConstants.getInvitationDetailsKey(IAMUtil.getLong(oldInvdet.getZaaid()), oldInvdet.getAppName(), oldInvdet.getParent().getEmailId());
			MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, oldMsgKey);
		}
	
	}
	
	public static void clearCacheForAppAccountLogo(Transferer.Method operation, Message message, Message oldPutMessage) {

		AccountsProto.Account.AppAccount.AppAccountLogo acol = (AccountsProto.Account.AppAccount.AppAccountLogo) message;
		long zaaid = IAMUtil.getLong(acol.getParent().getZaaid());
		// Drops the service-org logo, logo-exists and logo entries, then deletes the stored photo,
		// on every operation.
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(4);
		keys.add(MemCacheConstants.getServiceOrgLogoKey(zaaid));
		keys.add(MemCacheConstants.getAppAccountLogoExistKey(zaaid));
		keys.add(MemCacheConstants.getAppAccountLogoKey(acol.getParent().getZaaid()));
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, keys);
		MemCacheInternalUtil.deletePhoto(acol.getParent().getZaaid());
	}
	
public static void clearCacheForInvitedUserDetails(Transferer.Method operation, Message message,
Message oldPutMessage) {
AccountsInternalProto.InvitedUserDetails invitedUserDetails = (AccountsInternalProto.InvitedUserDetails) message;
int orgType = invitedUserDetails.getOrgType();
long orgId = IAMUtil.getLong(invitedUserDetails.getOrgId());
String emailId = invitedUserDetails.getEmailId();
List<MemCacheKey> keys = new ArrayList<MemCacheKey>(5);
// Invited user entries are keyed by email and type and by org and email. The org-wide lists are
// kept per status, so all three variants, -1, 1 and 0, are added.
keys.add(MemCacheConstants.getInvitedUserDetailsKey(emailId, orgType));
keys.add(MemCacheConstants.getInvitedUserDetailsKey(orgType, orgId, emailId));
keys.add(MemCacheConstants.getAllInvitedUserDetailsKey(orgType, orgId , -1));
keys.add(MemCacheConstants.getAllInvitedUserDetailsKey(orgType, orgId , 1));
keys.add(MemCacheConstants.getAllInvitedUserDetailsKey(orgType, orgId , 0));
MemCacheInternalUtil.clear(MemCacheConstants.ORG, keys);
}

public static void clearCacheForAppAccountPolicy(Transferer.Method operation, Message message, Message oldPutMessage) {
	AccountsProto.Account.AppAccount.AppAccountPolicy pp = (AccountsProto.Account.AppAccount.AppAccountPolicy) message;
	List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
	long zaaid = IAMUtil.getLong(pp.getParent().getZaaid());
	// The policy and credentials entries are always dropped. Each service of the app account adds
	// its service-org properties entry.
	keys.add(MemCacheConstants.getAppAccountPolicyKey(zaaid));
	keys.add(MemCacheConstants.getAppAccountKeyCredentails(zaaid));
	try {
		AccountsProto.Account.AppAccount.AppAccountService[] apps = Accounts.getAppAccountServiceURI(pp.getParent().getZaid(), zaaid).GETS();
		if(apps != null) {
			for(AccountsProto.Account.AppAccount.AppAccountService app : apps) {
				keys.add(MemCacheConstants.getServiceOrgProperties(app.getSubServiceType(), zaaid));
			}
		}
	}
		catch (Exception e) {
			// A failed service fetch logs only the zaaid, without the exception, and the two base
			// keys are still cleared.
			LOGGER.log(Level.WARNING, "Exception while fetching appaccount service for zaaid {0}", pp.getParent().getZaaid());
		}
	MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, keys);

   }

public static void clearCacheForOAuthAccessToken(Transferer.Method operation, Message message, Message oldPutMessage) {

	OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken accTkn = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken) message;
	String accToken=accTkn.getAccessToken();
	// The message holds a hash. The raw token is looked up from it, and when none is found,
	// nothing is cleared or announced.
	String oauthToken = MemCacheInternalUtil.getOAuthTokenFromOAuthTokenHash(accToken, true);
    if(Util.isValid(oauthToken)) {
	MemCacheInternalUtil.removeOAuthAccessToken(oauthToken);
	MemCacheInternalUtil.clearOAuthTickets(accTkn.getUserZid(), oauthToken, true, false);
	// After the local clearance, the token is published through Redis messaging so that other
	// nodes can drop it as well.
	RedisMessageInterface.notifyOAuthAccessTokenClear(oauthToken);
	 }

   }

public static void clearCacheForOAuthApiToken(Transferer.Method operation, Message message, Message oldPutMessage) {

	OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken apiTkn = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken) message;
    // API keys are stored hashed like access tokens. Only a resolved raw token leads to removal.
    String unhashedapiToken = MemCacheInternalUtil.getOAuthTokenFromOAuthTokenHash(apiTkn.getApiKey(), true);
    if(Util.isValid(unhashedapiToken)) {
	MemCacheInternalUtil.removeOAuthApiToken(unhashedapiToken);
	MemCacheInternalUtil.clearOAuthTickets(apiTkn.getZid(), unhashedapiToken, false, true);
	// The "_api" suffix keeps API token notices apart from access token notices on the same
	// channel. For example, "abc" is sent as "abc_api".
	RedisMessageInterface.notifyOAuthAccessTokenClear(unhashedapiToken + "_api");
	 }

   }



public static void clearCacheForUserAllDomainsToken(Transferer.Method operation, Message message, Message oldPutMessage) {

   AccountsProto.Account.User.UserAllDomainsToken uadt = (AccountsProto.Account.User.UserAllDomainsToken) message;
   // Drops the cached entry for the all-domains token.
   IAMTransferer.clearFromMemcache(uadt.getToken());
   

    }

public static void clearCacheForUserBaseDomainToken(Transferer.Method operation, Message message, Message oldPutMessage) {
	
	AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken ubdt = (AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken) message;
	// The ticket key joins the parent token and the base-domain token with "#". For example, "p1"
	// and "b2" give "p1#b2".
	String token = ubdt.getParent().getToken()+"#"+ubdt.getBaseDomainToken();
	// The ticket VO is read before removeTicket is called. If it is found, the cookie-value key
	// for its ticket is added, and otherwise only the session key is cleared.
	Ticket t = (Ticket) MemCacheUtil.getVO(MemCacheConstants.TICKET, MemCacheConstants.getTicketVOKey(token));
	List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
	if (t != null) {
		keys.add(MemCacheConstants.getTokenPairCookieValueKey(t.getTicket()));
	}
	MemCacheInternalUtil.removeTicket(token);
	keys.add(MemCacheConstants.getUserSessionZUIDKey(IAMUtil.getLong(ubdt.getParent().getZuid())));
	MemCacheInternalUtil.clear(MemCacheConstants.TICKET, keys);
	
	

	}

public static void clearCacheForTokenPairAuthToken(Transferer.Method operation, Message message, Message oldPutMessage) throws Exception {
	AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken token = (AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken) message;
	// The ticket is always removed. For the API type, the implicit-grant entry is keyed by the
	// SHA-512 hex of the auth token.
	MemCacheInternalUtil.removeTicket(token.getAuthToken());
    if(token.getType() == AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue()) {
	  MemCacheKey key = MemCacheConstants.getOAuthImplicitGrantedKeys(CodecUtil.sha512Hex(token.getAuthToken()));
	  MemCacheInternalUtil.clear(MemCacheConstants.OAUTH,key);
	    }
   }

public static void clearCacheForOAuthClient(Transferer.Method operation, Message message, Message oldPutMessage) {
	
	OAuthResourceProto.OAuthAppGroup.OAuthClient client = (OAuthResourceProto.OAuthAppGroup.OAuthClient) message;
	// Drops the client entry keyed by client zid, then the client cache keyed by client id.
	MemCacheInternalUtil.clear(MemCacheConstants.OAUTH, MemCacheConstants.getOAuthClientZidKey(client.getClientZid()));
	MemCacheInternalUtil.removeIAM2OAuthClientCache(client.getClientId());

	}

public static void clearCacheForOAuthInternalToken(Transferer.Method operation, Message message, Message oldPutMessage) {

	OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken token = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken) message;
	
	// Token names of a push device type clear the ACS token entry. The "handshake.id" name, in any
	// case, clears the handshake mapping. Any other name clears nothing.
	if(AccountsConstants.PushDeviceType.getPushDeviceType(token.getTokenName()) !=  null) {
		MemCacheKey key = MemCacheConstants.getOAuthACSTokenKey(token.getTokenValue());
		MemCacheInternalUtil.clear(MemCacheConstants.OAUTH, key);
	}
	else if(token.getTokenName().equalsIgnoreCase("handshake.id")) {
		MemCacheKey key = MemCacheInternalUtil.getHandShakeToTokenMapping(token.getTokenValue());
		MemCacheInternalUtil.clear(MemCacheConstants.OPTIONAL_POOL,key);
	}

	}

public static void clearCacheForOAuthInternalApiToken(Transferer.Method operation, Message message, Message oldPutMessage) {

	OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthInternalApiToken token = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthInternalApiToken) message;
	// Only the "handshake.id" name, in any case, has a cached mapping to clear.
	if(token.getTokenName().equalsIgnoreCase("handshake.id")) {
		MemCacheKey key = MemCacheInternalUtil.getHandShakeToTokenMapping(token.getTokenValue());
		MemCacheInternalUtil.clear(MemCacheConstants.OPTIONAL_POOL,key);
	}
	}

public static void clearCacheForSAMLApp(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		AccountsProto.Account.SAMLApp aa = (AccountsProto.Account.SAMLApp ) message;
		AccountsProto.Account.SAMLApp oldaa = (AccountsProto.Account.SAMLApp)oldPutMessage;
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(3);
		// The org's SAML app list, the entry for the new app id and, when an earlier message is
		// passed, the entry for the old app id are cleared.
		keys.add(MemCacheConstants.getSamlAppKey(aa.getParent().getZaid()));
		keys.add(MemCacheConstants.getSamlApp(aa.getParent().getZaid(), aa.getAppId()));
		if (oldaa != null) {
			keys.add(MemCacheConstants.getSamlApp(aa.getParent().getZaid(), oldaa.getAppId()));
		}
		MemCacheInternalUtil.clear(MemCacheConstants.ORG, keys);
		
	}

	public static void clearCacheForSAMLAttribute(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		AccountsProto.Account.SAMLApp.SAMLAttribute aa = (AccountsProto.Account.SAMLApp.SAMLAttribute ) message;	
		// Drops the attribute entry for the parent app.
		MemCacheKey mkey = MemCacheConstants.getSamlAttributekey(aa.getParent().getZaid(), aa.getParent().getAppId());
		MemCacheInternalUtil.clear(MemCacheConstants.ORG, mkey);
		
	}
	
	public static void clearCacheForSAMLAppLogo(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		AccountsProto.Account.SAMLApp.SAMLAppLogo logo = (AccountsProto.Account.SAMLApp.SAMLAppLogo) message;
		// Drops the SAML app logo entry. The stored photo is deleted only when the operation is
		// not PUT.
		MemCacheKey mkey= MemCacheConstants.getSamlAppLogoKey(logo.getParent().getZaid(),IAMUtil.getLong(logo.getParent().getAppId()));
		MemCacheInternalUtil.clear(MemCacheConstants.ORG, mkey);
		
		if(operation != Transferer.Method.PUT) {
			MemCacheInternalUtil.deletePhoto(logo.getParent().getAppId());
		}
		
		
	}

	public static void clearCacheForSAMLSpApp(Transferer.Method operation, Message message, Message oldPutMessage) throws IAMException {
		
		AccountsProto.Account.AppAccount.SAMLSpApp aa = (AccountsProto.Account.AppAccount.SAMLSpApp)message;
		AccountsProto.Account.AppAccount.SAMLSpApp oldaa = (AccountsProto.Account.AppAccount.SAMLSpApp) oldPutMessage;
		// SP apps are looked up both by zaaid and by zaid, so each app id adds entries in both
		// forms.
		List<MemCacheKey> keys = new ArrayList<MemCacheKey>(5);
		keys.add(MemCacheConstants.getSamlSpAppKey(aa.getParent().getZaaid()));
		keys.add(MemCacheConstants.getSamlSpApp(aa.getParent().getZaid(), aa.getAppId()));
		keys.add(MemCacheConstants.getSamlSpApp(aa.getParent().getZaaid(), aa.getAppId()));
		if (oldaa != null) {
			keys.add(MemCacheConstants.getSamlSpApp(aa.getParent().getZaid(), oldaa.getAppId()));
			keys.add(MemCacheConstants.getSamlSpApp(aa.getParent().getZaaid(), oldaa.getAppId()));
		}
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, keys);
		
	}
	
	public static void clearCacheForSAMLSpUser (Transferer.Method operation, Message message, Message oldPutMessage) {
		
		AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser aa = (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser)message;
		// Drops the app's SAML user entry, then the entry of apps for this user's zid.
		MemCacheKey mkey = MemCacheConstants.getSamlUserKey(aa.getParent().getZaid(), aa.getParent().getAppId());
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, mkey);
		MemCacheKey mkey1 = MemCacheConstants.getSamlUserAppsKey(aa.getParent().getZaaid(), aa.getZid());
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, mkey1);		
		
	}
	
	public static void clearCacheForSAMLSpAppAttribute (Transferer.Method operation, Message message, Message oldPutMessage) {
		
		AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute aa = (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute )message;
		// Drops the SP app attribute entry for the parent zaid and app id.
		MemCacheKey mkey = MemCacheConstants.getSamlSpAppAttributekey(aa.getParent().getZaid(), aa.getParent().getAppId());
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, mkey);
		
	}
	 public static void clearCacheForSAMLSpAppLogo(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo logo = (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo)message;
		List<MemCacheKey> keyList=new ArrayList<MemCacheKey>(2);
		// The logo is keyed both by zaid and by zaaid. The stored photo is deleted only when the
		// operation is not PUT.
		keyList.add(MemCacheConstants.getSamlSpAppLogoKey(logo.getParent().getZaid(),logo.getParent().getAppId()));
		keyList.add(MemCacheConstants.getSamlSpAppLogoKey(logo.getParent().getZaaid(),logo.getParent().getAppId()));
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT, keyList);
		
		if (operation != Transferer.Method.PUT) {
			MemCacheInternalUtil.deletePhoto(logo.getParent().getAppId());
		}

	}

	public static void clearCacheForAccountConfiguration(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		AccountsProto.Account.AccountConfiguration accountConfiguration = (AccountsProto.Account.AccountConfiguration) message;
		// Only the "authdomains.order" config, matched without regard to case, has a cached entry
		// here: the org's ordered domain names.
		if(accountConfiguration.getConfigName().equalsIgnoreCase("authdomains.order")) {
			MemCacheInternalUtil.clear(MemCacheConstants.AUTHDOMAIN, MemCacheConstants.getOrgAuthDomainNamesInOrderKey(IAMUtil.getLong(accountConfiguration.getParent().getZaid())));
		}				
	}
	
	public static void clearCacheForMFAPolicy(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		AccountsProto.Account.AuthDomain.MFAPolicy mfapolicy = (AccountsProto.Account.AuthDomain.MFAPolicy) message;
		try {
			 List<MemCacheKey> keys = new ArrayList<MemCacheKey>();
			 // The MFA policy entry is dropped first. TFA entries then follow for every user the
			 // policy covers.
			 MemCacheInternalUtil.clear(MemCacheConstants.AUTHDOMAIN, MemCacheConstants.getAuthDomainMFAPolicyKey(mfapolicy.getParent().getZaid(),mfapolicy.getParent().getDomainName()));
			 // The default domain covers every org user. Any other domain covers only its user
			 // domain mappings, with group mappings expanded to their members.
			 if (mfapolicy.getParent().getDomainName().equalsIgnoreCase(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME)) {
				 Iterator<UserLite> orgIterator = IAMProxy.getInstance().getOrgAPI().getOrgUserLitesIterator(IAMUtil.getLong(mfapolicy.getParent().getZaid()));
				 while(orgIterator.hasNext()) {
					UserLite user = orgIterator.next();
					keys.add(MemCacheConstants.getIsTFAEnabledKey(user.getZuid()));
					HandlerUtil.clearMemcacheKeys(keys, null);
				}
			 }	
			 else {
				 Accounts.UserDomainURI uri = Accounts.getUserDomainURI(mfapolicy.getParent().getZaid(), mfapolicy.getParent().getDomainName());
				 // User domains come in pages from the URI. Keys accumulate in one list that goes
				 // to HandlerUtil.clearMemcacheKeys as it grows and to the USER pool clear at the
				 // end.
				 while (uri.hasNext()) {
					AccountsProto.Account.AuthDomain.UserDomain[] userDomains =  uri.next();
					if(userDomains != null) {
						for(AccountsProto.Account.AuthDomain.UserDomain ud : userDomains) {
							if(ud.getZidType() == IAMUtil.ZIDType.GROUP.getOperationType()) {
								List<GroupMember> gmembers = Util.GROUPAPI.getGroupMembers(IAMUtil.getLong(ud.getZuid()));
								if(gmembers != null) {
									for (GroupMember gmember : gmembers) {
										keys.add(MemCacheConstants.getIsTFAEnabledKey(gmember.getZUID()));
										HandlerUtil.clearMemcacheKeys(keys, null);
									}
								}
							}	
							else {
								keys.add(MemCacheConstants.getIsTFAEnabledKey(IAMUtil.getLong(ud.getZuid())));
							}
						}
						HandlerUtil.clearMemcacheKeys(keys, null);
					}
				 }	
			}
			MemCacheInternalUtil.clear(MemCacheConstants.USER,keys);
			
		} 
		catch (Exception e) {
			java.util.logging.Logger.getLogger(CacheHandler.class.getName()).log(Level.WARNING, "Exception while clearing TFA cache ", e);
		}
	}
	public static void clearCacheForCPortalAdmin(Transferer.Method operation, Message message, Message oldPutMessage) {
		try {
			AccountsProto.Account.CPortalAdmin cp = (AccountsProto.Account.CPortalAdmin) message;
			// Drops the org's all-admins entry and this admin's role entry. Any failure is logged.
			MemCacheInternalUtil.clear(MemCacheConstants.CLIENT, MemCacheConstants.getPortalAllAdminUserKey(cp.getParent().getZaid()));
			MemCacheInternalUtil.clear(MemCacheConstants.CLIENT, MemCacheConstants.getClientPortalAdminUserRoleKey(cp.getParent().getZaid(), cp.getZuid()));
		} 
		catch (Exception e) {
			java.util.logging.Logger.getLogger(CacheHandler.class.getName()).log(Level.WARNING, "Exception while clearing CPORTALADMIN cache ", e);
		}
	}
	public static void clearCacheForOAuthRefreshToken(Transferer.Method operation, Message message, Message oldPutMessage) {
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken refTkn = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken) message;
		String clientId = refTkn.getParent().getClientId();
		// Drops the refresh token cache for the parent client id and this token.
		MemCacheInternalUtil.removeIAM2RefreshTokenCache(clientId,refTkn.getRefreshToken());
		
	   }
	
   public static void clearCacheForOAuthRefreshTokenScopes(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes scopes = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes) message;
		String clientId = scopes.getParent().getClientId();
		// Scope changes clear the parent refresh token's whole cache.
		MemCacheInternalUtil.removeIAM2RefreshTokenCache(clientId,scopes.getParent().getRefreshToken());	
   }
   
   public static void clearCacheForOAuthRefreshTokenOrgInfo(Transferer.Method operation, Message message, Message oldPutMessage) {
	   OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo scopes = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo) message;
		String clientId = scopes.getParent().getClientId();
		// Org info changes clear the parent refresh token's whole cache.
		MemCacheInternalUtil.removeIAM2RefreshTokenCache(clientId,scopes.getParent().getRefreshToken());
	   
   }
   
   public static void clearCacheForAuthorizedDevices(Transferer.Method operation, Message message, Message oldPutMessage) {
	   AccountsProto.Account.AuthDomain.AuthorizedDevices authorizedDevices = (AccountsProto.Account.AuthDomain.AuthorizedDevices) message;
	   String zaid = authorizedDevices.getParent().getZaid();
	   // Drops the device status entry for the org and the device's API token.
	   MemCacheInternalUtil.clear(MemCacheConstants.AUTHDOMAIN, MemCacheConstants.getAuthDomainDeviceStatusSuffix(zaid, authorizedDevices.getApiToken()));
	   
   }
   
   public static void clearCacheForAuthDomainPolicy(Transferer.Method operation, Message message, Message oldPutMessage) {
	   
	   AccountsProto.Account.AuthDomain.AuthDomainPolicy authDomainPolicy = (AccountsProto.Account.AuthDomain.AuthDomainPolicy) message;
	   String policyName = authDomainPolicy.getPolicyKey();
	   // The RESTRICTED_DEVICE_ACCESS policy, matched without regard to case, also drops the
	   // domain's authorized device list. The policy entry is always dropped, and Long.parseLong
	   // throws on a non-numeric zaid.
	   if ("RESTRICTED_DEVICE_ACCESS".equalsIgnoreCase(policyName)) {
			MemCacheInternalUtil.clear(MemCacheConstants.AUTHDOMAIN,
					MemCacheConstants.getAuthorizedDevicesForAuthDomainKey(Long.parseLong(authDomainPolicy.getParent().getZaid()),
							authDomainPolicy.getParent().getDomainName()));

	   }
		MemCacheInternalUtil.clear(MemCacheConstants.AUTHDOMAIN,
				MemCacheConstants.getAuthDomainPolicyKey(Long.parseLong(authDomainPolicy.getParent().getZaid()),
						authDomainPolicy.getParent().getDomainName()));

   }
   
   public static void clearCacheForOAuthClientProperties(Transferer.Method operation, Message message, Message oldPutMessage) {
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties clientproperties = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties) message;
		String clientId = clientproperties.getParent().getClientId();
		// Any change to client properties drops the whole client cache keyed by client id.
		MemCacheInternalUtil.removeIAM2OAuthClientCache(clientId);
	   }

   public static void clearCacheForOAuthClientScopes(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes clientscopes = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes) message;
		String clientId = clientscopes.getParent().getClientId();
		// Scope changes drop the whole client cache keyed by client id.
		MemCacheInternalUtil.removeIAM2OAuthClientCache(clientId);
	}
   public static void clearCacheForOAuthRedirectURL(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL oauthredirect = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL) message;
		String clientId = oauthredirect.getParent().getClientId();
		// Redirect URL changes drop the whole client cache keyed by client id.
		MemCacheInternalUtil.removeIAM2OAuthClientCache(clientId);
	      }
   public static void clearCacheForOAuthJavaScriptDomains(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains oauthjsdomain = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains) message;
		String clientId = oauthjsdomain.getParent().getClientId();
		// JavaScript domain changes drop the whole client cache keyed by client id.
		MemCacheInternalUtil.removeIAM2OAuthClientCache(clientId);
	   }
   public static void clearCacheForOAuthDcDetails(Transferer.Method operation, Message message, Message oldPutMessage) {
		
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails oauthdcdetails = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails) message;
		String clientId = oauthdcdetails.getParent().getClientId();
		// DC detail changes drop the whole client cache keyed by client id.
		MemCacheInternalUtil.removeIAM2OAuthClientCache(clientId);
	}  
	   
   public static void clearCacheForUserAccountsProperties(Transferer.Method operation, Message message,Message oldPutMessage) {
		AccountsProto.Account.User.UserAccountsProperties uap = (AccountsProto.Account.User.UserAccountsProperties) message;
		String zuid = uap.getParent().getZuid();

		// Drops only the login-time entry for the zuid string.
		MemCacheInternalUtil.clear(MemCacheConstants.USER, MemCacheConstants.getUserLoginTimeKey(zuid));

	}
   public static void clearCacheForUserExpiry(Transferer.Method operation, Message message, Message oldPutMessage) {
		SystemResourceProto.UserExpiry uex = (SystemResourceProto.UserExpiry) message;
		String zuid = uex.getZuid();
		// The "userexpiry.lazyload.enabled" setting defaults to "false". When it is true, only the
		// expiry-time entry is dropped, and otherwise all user VOs are dropped.
		if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("userexpiry.lazyload.enabled","false"))){
			MemCacheInternalUtil.clear(MemCacheConstants.USER, MemCacheConstants.getUserExpiryTimeKey(zuid));
		}else{
			MemCacheInternalUtil.clearAllUserVOs(IAMUtil.getLong(zuid));
		}

	}

   public static void clearCacheForAccountAttribute(Transferer.Method operation, Message message, Message oldPutMessage) {
		AccountsProto.Account.AppAccount.AccountAttribute attr = (AccountsProto.Account.AppAccount.AccountAttribute) message;
		AccountsProto.Account.AppAccount app = null;
		AccountsProto.Account acc = null;
		try {
			// The account and app account are fetched first. A ResourceException is logged and
			// both may stay null.
			acc = Accounts.getAccountURI(attr.getParent().getZaid()).GET();
			app = Accounts.getAppAccountURI(attr.getParent().getZaid(), attr.getParent().getZaaid()).GET();
		}
		catch(ResourceException e) {
			String msg = "Clearance failed for ServiceOrgAttribue : "+attr;
			LOGGER.log(Level.WARNING, msg, e);
		}
		// On a client server, or for an account of the CLIENT type, the service-org properties
		// entry is also dropped under the app account's parent org type.
		if(ClientPortalUtil.isClientServer() || (acc != null && acc.getAccountType().equals(AccountsConstants.AccountType.CLIENT))) {
			MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgProperties(app.getParentOrgType(), IAMUtil.getLong(attr.getParent().getZaaid())));
		}
		
		
		String  zaaidStr =  attr.getParent().getZaaid();
		long zaaid = Long.parseLong(zaaidStr);
		
		// The attribute entry is dropped for the new key and, on PUT, for the old key, so a
		// renamed attribute leaves no stale entry. Long.parseLong throws on a non-numeric zaaid.
		MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT,  MemCacheConstants.getAccountAttributeKey(zaaid, attr.getAttributeKey()));
		
		if(operation == Transferer.Method.PUT) {
			AccountsProto.Account.AppAccount.AccountAttribute oldAttr = (AccountsProto.Account.AppAccount.AccountAttribute) oldPutMessage;
			MemCacheInternalUtil.clear(MemCacheConstants.APPACCOUNT,  MemCacheConstants.getAccountAttributeKey(zaaid, oldAttr.getAttributeKey()));
		}
	}
   
   public static void clearCacheForOAuthOpenId(Transferer.Method operation, Message message, Message oldPutMessage) {
	   
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId openId = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId) message;
		try {
			// The claim entry is keyed by the client's zid, which is fetched first. A null client
			// skips it and an IAMException is logged.
			OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(openId.getParent().getOauthAppGroupId(), openId.getParent().getClientId(), false);
			if(client != null) {
				String clientZid = client.getClientZid();
				MemCacheInternalUtil.clear(MemCacheConstants.OAUTH, MemCacheInternalUtil.getOAuthOpenIdClaim(clientZid, openId.getZid()));
			}
		}
		catch(IAMException e) {
			java.util.logging.Logger.getLogger(CacheHandler.class.getName()).log(Level.WARNING, "Exception while getting clientId from clientZid ", e);
		} 
	}
   
    public static void clearCacheForPortalMapping(Transferer.Method operation, Message message, Message oldPutMessage) {
	   
		AccountsProto.Account.ClientPortalOrgType.PortalMapping mapping = (AccountsProto.Account.ClientPortalOrgType.PortalMapping) message;
		int orgType = mapping.getParent().getOrgType();
		String type = mapping.getMappingType();
		long zsoid = Util.getLong(mapping.getZaaid());
		// DOMAIN mappings drop the domain entry and, when the mapping key changed, the old key's
		// entry. ZAID mappings drop the zaid entry. Types are matched without regard to case, and
		// other types clear nothing.
		if("DOMAIN".equalsIgnoreCase(type)) {
			MemCacheInternalUtil.clearSerivceOrgDomain(orgType,zsoid , mapping.getMappingKey());
			if(oldPutMessage != null) {
				AccountsProto.Account.ClientPortalOrgType.PortalMapping oldMapping = (AccountsProto.Account.ClientPortalOrgType.PortalMapping) oldPutMessage;
				if(!oldMapping.getMappingKey().equals(mapping.getMappingKey())) {
					MemCacheInternalUtil.clearSerivceOrgDomain(oldMapping.getParent().getOrgType(), IAMUtil.getLong(oldMapping.getZaaid()), oldMapping.getMappingKey());
				}
			}
		}
		if("ZAID".equalsIgnoreCase(type)) {
			MemCacheInternalUtil.clearSerivceOrgZAID(orgType,  zsoid , IAMUtil.getLong(mapping.getMappingKey()));
		}
		
	}
   
   public static void clearCacheForPortalAccountMapping(Transferer.Method operation, Message message, Message oldPutMessage) {
	   AccountsProto.Account.AppAccount.AppAccountService.PortalAccountMapping map = (AccountsProto.Account.AppAccount.AppAccountService.PortalAccountMapping)message;
	   int orgType = map.getParent().getSubServiceType();
	   List<MemCacheKey> keys = new ArrayList<MemCacheKey>(2);
	   // Drops both the account-names list for the type and the service-org list for the account
	   // name.
	   keys.add(MemCacheConstants.getServiceOrgAccountNamesKey(orgType, IAMUtil.getLong(map.getParent().getZaaid()), map.getAccountType()));
	   keys.add(MemCacheConstants.getServiceOrgListByAccountName(orgType, map.getAccountType(), map.getAccountName()));
	   MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, keys);
	   
   }
   
   public static void clearCacheForAppAccountLicense(Transferer.Method operation, Message message, Message oldPutMessage) {
	   
	   AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense license = (AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense)message;
	   String  zaaid =  license.getParent().getZaaid();
	   int  type = license.getParent().getSubServiceType();
	   // Drops the user license entry for the sub-service type and zaaid. Long.valueOf throws on a
	   // non-numeric zaaid.
	   MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG,MemCacheConstants.getAppAccountUserLicenseKey(type,Long.valueOf(zaaid)));
   }
   
   public static void clearCacheForUserExtendedInfo(Transferer.Method operation, Message message, Message oldPutMessage) {
	   AccountsProto.Account.User.UserExtendedInfo info = (AccountsProto.Account.User.UserExtendedInfo)message;
	   // Drops the extended info entry keyed by the parent zuid string.
	   MemCacheInternalUtil.clear(MemCacheConstants.USER, MemCacheConstants.getUserExtendedInfoKey(info.getParent().getZuid()));
   }
}
