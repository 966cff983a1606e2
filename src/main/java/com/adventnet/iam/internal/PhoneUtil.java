/*
 * Looks up and normalises a user's mobile numbers. Validation wraps MobileNoValidator, and
 * getValidPhoneNumber uses libphonenumber to reduce input to its national number. The other
 * methods query the user's mobile resource by mode and verification flag, and getUserTFANumber and
 * getUserRecoveryNumber pick one number out of the lists the query methods return.
 * getUserUnVerifiedNumber also writes: it switches unverified signup numbers to recovery mode
 * before returning them.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.adventnet.iam.servlet.PhoneServlet;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.UserMobileURI;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile.Builder;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PhoneUtil {
	private static final Logger LOGGER = Logger.getLogger(PhoneServlet.class.getName());
	
	public static boolean isValidNumber(String number, String countryCode) {       
		try {
			MobileNoValidator validator = new MobileNoValidator(countryCode,number);
			// An IAMException from the validator is treated the same as an invalid number.
			if(validator != null && validator.isValidMobileWithCountryCode()){
				return true;
			}
		} catch (IAMException e) {
		}
		return false;
	}
	
	public static String getValidPhoneNumber(String countryCode, String mobileNo) {
		try {
			// If either argument is invalid the method returns null without parsing.
			if (Util.isValid(countryCode) && Util.isValid(mobileNo)) { //No iI18N
				// Each pass drops one zero while the number still starts with two, e.g. "0044123"
				// becomes "044123" and stops, leaving one leading zero for the parser.
				while(mobileNo.startsWith("00")) { //No iI18N
					mobileNo = mobileNo.substring(1, mobileNo.length());
				}
				PhoneNumberUtil phoneUtil=PhoneNumberUtil.getInstance(); //No iI18N
				// countryCode is the default region for parsing, and only the national number is
				// kept, without the country calling code; a parse failure is logged and gives
				// null.
				mobileNo = phoneUtil.parse(mobileNo, countryCode).getNationalNumber() + ""; //No iI18N
				return mobileNo;
			  }
		}catch(Exception ex) {
			LOGGER.log(Level.WARNING,"@@@PhoneUtil PhoneNumberUtil Exception while parsing mobile number "+mobileNo, ex);
		}
		return null;
	}



	public static UserMobile getUserTFANumber(User user) throws ResourceException{
		UserMobile[] ums;
		if(user!=null) {
			ums = getUserVerifiedNumbers(user);
			if(ums!=null) {
				UserMobile umobile=null;
				for(UserMobile um:ums) {
					// Picks the first verified number that is both in TFA mode and primary; the
					// result is null if none matches.
					if((um.getMode()== AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()) && um.getIsPrimary()) {
						umobile=um;
						break;
					}
				}
				return umobile;
			}
		}
		return null;
	}
	
	public static UserMobile[] getUserTFANumbers(User user)throws IAMException {
		UserMobile[] ums = null;
		if(user!=null){	
			// Unlike the other queries, this one goes through RestProtoUtil and declares
			// IAMException.
			Criteria tfaCriteria = new Criteria(Accounts.RESOURCE.USERMOBILE.MODE, AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue())
					.and(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true);
			UserMobileURI uri = Accounts.getUserMobileURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(tfaCriteria).build();
			ums = (UserMobile[]) RestProtoUtil.GETS(uri);
		} 
		return ums;
	}

	public static UserMobile[] getUserRecoveryNumbers(User user) throws ResourceException{
		UserMobile[] ums;
		if(user!=null){	
			Criteria recoveryCriteria = new Criteria(Accounts.RESOURCE.USERMOBILE.MODE, AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue())
				.and(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true);
			UserMobileURI uri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(recoveryCriteria).build();
			ums = uri.GETS();
			return ums;
		}
		return null;
	}
	
	public static boolean hasRecoveryNumbers(User user) throws ResourceException {
		if(user!=null) {
			// This criteria has no verification filter, so an unverified recovery number also
			// counts.
			Criteria recoveryCriteria = new Criteria(Accounts.RESOURCE.USERMOBILE.MODE, AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue());
			UserMobileURI uri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(recoveryCriteria).build();
			UserMobile ums = uri.GET();
			if(ums != null) {
				return true;
			}
		}
		return false;
	}
	
	public static UserMobile getUserRecoveryNumber(User user) throws ResourceException{
		UserMobile[] ums = getUserRecoveryNumbers(user);
		if(ums!=null){
			UserMobile rum =null;
				for(UserMobile um:ums){
					// A primary number is returned at once; otherwise the last number in the array
					// is returned, and an empty array gives null.
					if (um.getIsPrimary()) {
					  return um;
					}
					rum=um;
				}
				return rum;
		}
		return null;
	}
	
	public static UserMobile[] getUserUnVerifiedNumber(User user) throws ResourceException{
		if(user!=null){	
			UserMobileURI uri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, false)).build();
			UserMobile[] ums=uri.GETS();
			int flag=0;
			if(ums!=null && ums.length>0){
				for(UserMobile um: ums){
					// Each unverified signup number is rewritten to recovery mode by a PUT keyed
					// by its mobile. The list is fetched again only if at least one was changed,
					// so the result shows the new modes.
					if(um.getMode()==AccountsInternalConst.UserMobileMode.UNVERIFIED_SIGNUP_NO.getValue()) {
						flag++;
						Builder mob = UserMobile.newBuilder().setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue());
						UserMobileURI muri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID(),um.getMobile());
						muri.PUT(mob.build());
					}
				}
				if(flag>0) {
					ums=uri.GETS();
				}
			}
			return ums;
		}
		return null;
	}
	
	public static UserMobile[] getUserVerifiedNumbers(User user) throws ResourceException{
		if(user!=null){	
			// Returns verified numbers of every mode; callers filter by mode themselves.
			UserMobileURI uri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true)).build();
			return uri.GETS();
		}
		return null;
	}


}
