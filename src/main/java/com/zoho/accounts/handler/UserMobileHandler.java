/*
 * Handlers run around user-mobile resource writes. They generate verification codes and send
 * verification SMS, register mobile screen names as recovery numbers, and keep a cache pool of
 * mobiles and the per-number count of linked users up to date. They also reject two-factor setup
 * the caller may not perform. setVerificationCode and handleAddMobile are linked by the "0" code:
 * setVerificationCode stores "0" when no SMS is needed, and handleAddMobile skips sending when it
 * sees it. handleAddMobileScreenName marks its own writes with skip_count so that
 * checkAddMobileCount does not apply the per-number limit to them.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.internal.HandlerInfo;

import javax.servlet.http.HttpServletRequest;

public class UserMobileHandler {
	
	/**
	 * Works in two modes. When the URI asks to send a code, a code is stored through
	 * SMS.addVerificationCode and its returned id is exposed as the GET.VCID URI attribute,
	 * leaving the row untouched. Otherwise, outside user migration, only a row that has no code
	 * yet gets one filled in.
	 */
	public static Row setVerificationCode(HandlerInfo handlerInfo) throws Exception{
		AccountsDataObject.IAMUserMobile um = new AccountsDataObject.IAMUserMobile(handlerInfo.getRow());
		if(handlerInfo.getURI().getAttribute("SEND.VERIFICATION.CODE")!=null){
			String verCode = MailUtil.Generator.VerificationCode.generate();
			AccountsDataObject adO=(AccountsDataObject) handlerInfo.getDataObject();
			AccountsDataObject.IAMAccount iamAccount =adO.getIAMAccount();
			AccountsDataObject.IAMUser userRow =new AccountsDataObject.IAMUser(adO.getRow(Accounts.RESOURCE.USER.sqlname(),handlerInfo.getRow()));
			String vcid = SMS.addVerificationCode(iamAccount.getZaid(), userRow.getZuid(), um.getMobile(),verCode);
			handlerInfo.getURI().addAttribute("GET.VCID", vcid);
		}else if(!HandlerUtil.isUserMigration(handlerInfo.getURI())){//if not hosted or not whole account migration	
			// An unverified mobile gets a real code, and a verified one gets the "0" marker;
			// handleAddMobile reads "0" as "do not send a verification SMS".
			if(!um.getIsVerified()&&um.getVerificationCode()==null){
				String verCode = MailUtil.Generator.VerificationCode.generate();
				um.setVerificationCode(verCode);
				return um.getRow();
			}else if(um.getVerificationCode()==null){
				um.setVerificationCode("0");
				return um.getRow();
			}			
		}
		return um.getRow();
	}
	
	public static void handleAddMobileScreenName(HandlerInfo handlerInfo) throws Exception
	{
		// Skipped during user migration or when the URI carries skip_usermobile="true"; CLIENT
		// accounts are also skipped further down.
		if(!HandlerUtil.isUserMigration(handlerInfo.getURI()) && !"true".equals(handlerInfo.getURI().getAttribute("skip_usermobile")))
		{
			AccountsDataObject.IAMUserMobileScreenName msn = new AccountsDataObject.IAMUserMobileScreenName(handlerInfo.getRow());
			if(msn.getMobileScreenName() != null) 
			{
				DataObject dO = handlerInfo.getDataObject();
				Row userRow = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
				Row accountRow=dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow);
				AccountsDataObject.IAMAccount account=new AccountsDataObject.IAMAccount(accountRow);
				if(AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType())) { // 'return' for nonhumans
					return;
				}
				AccountsDataObject.IAMUser user = new AccountsDataObject.IAMUser(userRow);
				// The screen name is expected as dialing code, hyphen, number; for example
				// "44-7000000000" gives the country code for "44" and the mobile "7000000000". A
				// name with no hyphen makes index 1 throw ArrayIndexOutOfBoundsException.
				String[] splitMobileNumber = msn.getMobileScreenName().split("-");
				String countryCode = SMSUtil.getCountryCode(splitMobileNumber[0]);
				String mobileNumber = splitMobileNumber[1];
				
				// Looks up the user's existing primary recovery number; the new number becomes
				// primary only if there is none, or if it is that same number.
				AccountsProto.Account.User.UserMobile defaultMobile = (AccountsProto.Account.User.UserMobile)RestProtoUtil.GET(Accounts.getUserMobileURI(account.getZaid(),user.getZuid()).getQueryString()
							.setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.MODE, Integer.valueOf(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue()))
							.and(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_PRIMARY, Boolean.valueOf(true))))
							.build());
				Accounts.UserMobileURI uri = Accounts.getUserMobileURI(account.getZaid(),user.getZuid(),mobileNumber);
				// Tags this write with the attribute that checkAddMobileCount tests, so the
				// per-number user limit is not applied when a screen name is mirrored.
				uri.addAttribute("skip_count", Boolean.TRUE.toString());
				// A status of exactly 1 means verified; any other value stores the number as
				// unverified.
				boolean isVerified = msn.getUserMobileStatus().intValue() == 1;
				boolean isPrimary = defaultMobile == null || defaultMobile.getMobile().equals(mobileNumber);
				
				AccountsProto.Account.User.UserMobile userMobile = AccountsProto.Account.User.UserMobile.newBuilder()
						.setMobile(mobileNumber)
						.setCountryCode(countryCode)
						.setIsVerified(isVerified)
						.setIsPrimary(isPrimary)
						.setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue())
						.setVerifyType(SMS.SMSType.verification_sms.getIntegerValue())
						.build();
				RestProtoUtil.POSTonPUT(uri, userMobile);
			}
		}
	}

	/**
	 * Sends the signup verification SMS for a newly added mobile. It can attach app-download
	 * content, but only when the current request asks for an app link, names a valid service with
	 * a configuration, and carries a User-Agent.
	 */
	public static void handleAddMobile(HandlerInfo handlerInfo) throws Exception{
		DataObject dO = handlerInfo.getDataObject();
		AccountsDataObject.IAMUserMobile um = new AccountsDataObject.IAMUserMobile(handlerInfo.getRow());
		Row userRow1 = handlerInfo.getDataObject().getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
		AccountsDataObject.IAMUser userRow =new AccountsDataObject.IAMUser(userRow1);
		Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow1);
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
		String mobile = um.getMobile();
		
		HttpServletRequest request=IAMUtil.getCurrentRequest();
		String appDownloadContent ="";
		if(request!=null)
		{
			String servicename =request.getParameter("servicename");
			Boolean isDownloadApp="true".equals(request.getParameter("send_app_link"));
			if(isDownloadApp && Util.isValid(servicename))
			{
				AppConfiguration ac = AppConfiguration.getInstance(servicename);
				String userAgent = request.getHeader("User-Agent");
				if(ac!=null && Util.isValid(userAgent))
				{
					appDownloadContent = ac.getValue(AppConfiguration.Config.APP_DOWNLOAD_CONTENT);
				}
			}
		}

		String accountType = account.getAccountType();
		if(AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(accountType)) { // 'return' for nonhumans
			return;
		}
		// No SMS is sent for a verified mobile, for the "0" marker code from setVerificationCode,
		// or during user or DC migration.
		if(!um.getIsVerified()&&!"0".equals(um.getVerificationCode())&&!HandlerUtil.isUserMigration(handlerInfo.getURI()) && !HandlerUtil.isDCMigration(handlerInfo.getURI()))
			SMS.sendUserPhoneVerification(account.getZaid(), userRow.getZuid(), mobile, um.getVerificationCode(), um.getVerifyType(), um.getCountryCode(), userRow.getLanguageCode(), userRow.getLanguageVariant(),appDownloadContent,AccountsInternalConst.MobileSMSUseCase.signup);
	}
	
	public static void handleUpdateMobile(HandlerInfo handlerInfo) throws Exception{
		
		AccountsDataObject.IAMUserMobile um = new AccountsDataObject.IAMUserMobile(handlerInfo.getRow());
		Row userRow1 = handlerInfo.getDataObject().getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
		AccountsDataObject.IAMUser userRow =new AccountsDataObject.IAMUser(userRow1);
		
		// Only verified numbers are cached, and only when caching is on and optional.pool.enabled
		// is "true". The key is the integer dialing code joined to the mobile as text; for example
		// dialing code 44 and mobile "7000000000" give key input "447000000000", and the user's
		// ZUID is added to that key's set.
		if(BeanProxy.isCacheEnabled() && um.getIsVerified() && "true".equals(AccountsConfiguration.getConfiguration("optional.pool.enabled","false"))){
			int dialingCode = SMSUtil.getISDCode(um.getCountryCode());
			MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getUserMobilekey(dialingCode + um.getMobile()), new String[]{userRow.getZuid()});
		}
	}
	
	/**
	 * Undoes what add and verify recorded: it removes the user's ZUID from the cached mobile pool,
	 * then takes the ZUID out of the mobile-count record. The count step runs only for a logged-in
	 * user who is not a client-portal user.
	 */
	public static void handleDeleteMobile(HandlerInfo handlerInfo) throws Exception{

		AccountsProto.Account.User.UserMobile um = (AccountsProto.Account.User.UserMobile) handlerInfo.getMessage();
		String mobile = um.getMobile();
		
		String zuidString = um.getParent().getZuid();
		if(BeanProxy.isCacheEnabled() && "true".equals(AccountsConfiguration.getConfiguration("optional.pool.enabled","false"))){
			int dialingCode = SMSUtil.getISDCode(um.getCountryCode());
			MemCacheInternalUtil.removeStringFromSet(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getUserMobilekey(dialingCode + mobile), zuidString);
		}
		if(IAMUtil.getCurrentUser() != null && !IAMUtil.getCurrentUser().isClientPortalUser())
		{
			SystemResource.MobileCountURI mcuri = SystemResource.getMobileCountURI(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(um.getCountryCode())+"",um.getMobile()));
			SystemResourceProto.MobileCount mc = mcuri.GET(); 
			if(mc != null)
			{ 
				// A record holding only this user is deleted outright; any other record is rebuilt
				// without this ZUID.
				if(mc.getCount() == 1 && mc.getZuids().equals(um.getParent().getZuid())) 
					mcuri.DELETE();
				else
				{
					String zuids = "";
					int count = mc.getCount();
					// Each entry equal to the removed ZUID decrements the count and is dropped;
					// for example count 3 with "11,22,33" minus "22" becomes "11,33" with count 2,
					// after the trailing comma is cut off.
					String[] temp = mc.getZuids().split(","); 
					for(String t : temp) 
					{
						if(!t.equals(um.getParent().getZuid()))	
							zuids += t + ",";
						else
							count--;
					}
					zuids = zuids.substring(0,zuids.length()-1);
					// The record is written back only if at least one entry was removed, so
					// deleting a number not listed leaves it untouched.
					if(count != mc.getCount())
						mcuri.PUT(SystemResourceProto.MobileCount.newBuilder().setCount(count).setZuids(zuids).build());
				}
			}
		}
	}
	
	/**
	 * Outside user or DC migration, requires a logged-in caller and a resolvable owning user (Z101
	 * otherwise). When the owner is not a group, the caller must be that same user.
	 */
	public static Row handleGenerateTFAAppPasswords(HandlerInfo handlerInfo) throws Exception {
		// throw error if current user not owner or not group user
		if(!HandlerUtil.isUserMigration(handlerInfo.getURI()) && !HandlerUtil.isDCMigration(handlerInfo.getURI())){
			DataObject dO = handlerInfo.getDataObject();
			Row userRow1 = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
			AccountsDataObject.IAMUser userRow =new AccountsDataObject.IAMUser(userRow1);
			User user = Util.USERAPI.getUser(Long.parseLong(userRow.getZuid()));
			User currentUser = IAMUtil.getCurrentUser();
			if(currentUser == null || user == null)
		  	{
		  	  throw new IAMException(IAMException.IAMErrorCode.Z101);
		  	}
			if(!user.isGroup() )
			{
			  if(currentUser.getZUID()!=user.getZUID()){
			 	throw new IAMException(IAMException.IAMErrorCode.Z101);
				}
			}
		}
	  return handlerInfo.getRow();
	}
	
	public static Row handleGenerateTFARecoveryCodes(HandlerInfo handlerInfo) throws Exception {
		// throw error if TFA is not enabled for the user
		if(!HandlerUtil.isUserMigration(handlerInfo.getURI()) && !HandlerUtil.isDCMigration(handlerInfo.getURI())){
			DataObject dO = handlerInfo.getDataObject();
			Row userRow1 = dO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
			AccountsDataObject.IAMUser userRow =new AccountsDataObject.IAMUser(userRow1);
			User user = Util.USERAPI.getUser(Long.parseLong(userRow.getZuid()));
			// Recovery codes may only be generated for a user who already has two-factor
			// authentication enabled; otherwise Z101 is thrown.
			if(!Util.isTFAEnabled(user))
			  	{
			  	  throw new IAMException(IAMException.IAMErrorCode.Z101);
			  	}
		}
	  return handlerInfo.getRow();
	}	

	public static void isUserAllowedToConfigureGAAuthMode(HandlerInfo handlerInfo) throws Exception{
		// Authenticator-app setup is allowed if either the smartphone option or the TOTP option is
		// permitted; A103 is thrown only when both are refused.
		if(!HandlerUtil.isUserAllowedToConfigureAuthMode(handlerInfo, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE) && !HandlerUtil.isUserAllowedToConfigureAuthMode(handlerInfo, AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP)){
			 throw new IAMException(IAMException.IAMErrorCode.A103);
		}
	}
	
	public static void isUserAllowedToConfigureSMSAuthMode(HandlerInfo handlerInfo) throws Exception{
		// The mode comes from the column being written; if that is null it falls back to the row's
		// stored mode, and only the TFA-number mode is checked against the SMS option.
		Integer mode = (Integer) handlerInfo.getColumnValue();
		if(mode == null){ 
			Row row = handlerInfo.getRow();
			AccountsDataObject.IAMUserMobile um = new AccountsDataObject.IAMUserMobile(row);
			mode = um.getMode();
		}
		if(mode == AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()){
			if(!HandlerUtil.isUserAllowedToConfigureAuthMode(handlerInfo, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS)){
				throw new IAMException(IAMException.IAMErrorCode.A103);	
			}
		}
	}
	
	public static void isUserAllowedToConfigureMFAAuthMode(HandlerInfo handlerInfo) throws Exception{
		Integer mode = (Integer) handlerInfo.getColumnValue();
	    // The URI attribute exclude.mobile.auth.check="true" bypasses the check entirely, and a
	    // null mode is also let through unchecked.
	    if(handlerInfo.getURI() != null && "true".equals(handlerInfo.getURI().getAttribute("exclude.mobile.auth.check"))) {
	    	return;
	    }
		if(mode != null ) {
			if(!HandlerUtil.isUserAllowedToConfigureAuthMode(handlerInfo, mode)){
				throw new IAMException(IAMException.IAMErrorCode.A103);
			}
		}
	}
	
	public static void checkAddMobileCount(HandlerInfo handlerInfo) throws Exception
	{
		// Bypassed for skip_count writes, for example from handleAddMobileScreenName, and during
		// user or DC migration. Within that, only verified mobiles of non-client-portal users are
		// counted.
		if(!"true".equals(handlerInfo.getURI().getAttribute("skip_count")) && !HandlerUtil.isUserMigration(handlerInfo.getURI()) && !HandlerUtil.isDCMigration(handlerInfo.getURI())) 
		{
			AccountsDataObject.IAMUserMobile um = new AccountsDataObject.IAMUserMobile(handlerInfo.getRow());
			Row userRow1 = handlerInfo.getDataObject().getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
			AccountsDataObject.IAMUser userRow =new AccountsDataObject.IAMUser(userRow1);
			User user = Util.USERAPI.getUser(Long.parseLong(userRow.getZuid()));
			if(um.getIsVerified() && user != null && !user.isClientPortalUser())
			{
				SystemResource.MobileCountURI mcuri = SystemResource.getMobileCountURI(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(um.getCountryCode())+"",um.getMobile()));
				SystemResourceProto.MobileCount mc = mcuri.GET();
				int limit = IAMUtil.getInt((String) AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue());
				// Admits the user while the count is below the configured limit; with a limit of
				// 5, a number at count 4 goes to 5 and the next user is rejected with U132. A
				// missing record starts at count 1 with only this ZUID.
				if(mc == null || mc.getCount() < limit) {
					String zuids = (mc != null ? (mc.getZuids() + ","): "") + user.getZUID();
					mcuri.POSTONPUT(SystemResourceProto.MobileCount.newBuilder().setCount(mc != null ? mc.getCount()+1:1).setZuids(zuids).build());
				}
				else
					throw new IAMException(IAMException.IAMErrorCode.U132);
			}
		}
	}
}
