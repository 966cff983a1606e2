/*
 * Texts an account invitation to a mobile number, which arrives in the invitation's email-id
 * field. sendAccountInvitation picks the inviter (the current user, or else the org contact),
 * builds a JSON payload of invitation arguments, and posts it as an account-invitation digest. It
 * then turns the returned digest into an invitation link and shortens that link with an expiry.
 * Finally it sends a localized SMS carrying the short link through the SMS queue. Nothing happens
 * unless the request has a URI and the invitation's send flag is set.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSQueue;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.internal.HandlerInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SmsHandler {
	static final Logger LOGGER = Logger.getLogger(SmsHandler.class.getName());

	public static void sendAccountInvitation(HandlerInfo handlerInfo, AccountsDataObject.IAMAccount iamAccount, AccountsDataObject.IAMAccountInvitation accountInv, AccountsDataObject.IAMAccountInvitationDetails invDetails) throws Exception
	{
		if(handlerInfo.getURI()!=null&&accountInv.getSendMail())
		{
			String mobileNo= accountInv.getEmailId();//passing mobile no for finding user of org or not
			Org o=Util.ORGAPI.getOrg(IAMUtil.getLong(iamAccount.getZaid()));

			// Both the message language and the "invitermail" argument come from this user, so the
			// SMS is worded in the inviter's language, not the recipient's.
			User contact=(IAMUtil.getCurrentUser()!=null)?IAMUtil.getCurrentUser():Util.USERAPI.getUser(o.getOrgContact());//if admin has sent org invite then currentuser is admin

			User user = Util.USERAPI.getUser(mobileNo);
			String language=Util.getSupportedLanguageCode(contact.getLanguage());
			JSONObject json = new JSONObject();
			json.put(AccountsConstants.DigestParams.ZOID.dbValue(), iamAccount.getZaid());
			// The ZUID goes into the arguments only when the number already resolves to a user; a
			// brand-new invitee's payload carries just the org id, number, inviter email and
			// language.
			if(user != null)
			{
				json.put(AccountsConstants.DigestParams.ZUID.dbValue(), user.getZUID());
			}
			json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), mobileNo);
			json.put("invitermail", contact.getPrimaryEmail());
			json.put("language", language);
			String fromUrl = accountInv.getFromUrl();
			String AppName = MailUtil.getAppName(handlerInfo.getURI());
			// Application-level invitation details take priority: they add their own invitation id
			// and replace both the app name taken from the URI and the account's fromUrl.
			if (invDetails != null)
			{
				json.put(AccountsConstants.DigestParams.APPACCONT_INV_ID.dbValue(), invDetails.getAppaccountInvitationId());
				AppName = invDetails.getAppName();
				fromUrl = invDetails.getAcceptUrl();
			}
			String argsData = json.toString();
			Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder().setZid(iamAccount.getZaid()+"").setZidType("account").setEmailId(mobileNo).setServiceUrl(fromUrl).setAppName(AppName).setDigestType(AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()).setArgsData(argsData).build());
			// The resource instance id of the new digest is decrypted and then encoded before it
			// is put in the query string, so the link carries a URL-safe form of the digest.
			String digest = digestUri.getResourceInstance();
			digest = CryptoUtil.decrypt("iamsecret",digest);
			digest =Util.encode(digest);
			String invitationUrl = Util.getIAMURL()+"/accounts/i/a?showoi=true&digest="+digest;
			
			// The configured day count is multiplied by the long literal, so the product is
			// computed as a long and cannot overflow int; for example 7 days gives 7 × 86400000 =
			// 604800000 ms after now.
			long expiryTime = System.currentTimeMillis()+AccountsConfiguration.SHORTENURL_FOR_INVITATION_ECPIRY_LIMIT.toIntValue()*86400000L;//current time + no. of days abt to expire*86400000
			SystemResource.ShortenURLURI suri = SystemResource.getShortenURLURI().POST(SystemResourceProto.ShortenURL.newBuilder().setUrl(invitationUrl).setExpiryTime(expiryTime).build());
			// A GET on the created resource gives back the generated shortenId, which is appended
			// after "/i/" on the configured shortener domain.
			SystemResourceProto.ShortenURL sid = suri.GET();
			String surl=AccountsConfiguration.getConfiguration("iam.shorten.domain", "https://i.shorturl.example")+"/i/"+sid.getShortenId();
			String message=Util.getI18NMsg(language,"IAM.TPL.NEWUSERORG.SMS.TEXT",o.getDisplayName(),surl);
			UserPhone temp = new UserPhone(mobileNo);
			// UserPhone splits the stored number into its national part and dialing code; the
			// dialing code is mapped to a country code, and the account id fills both identifier
			// arguments.
			SMSQueue.enqueue(SMS.SMSType.notification_sms, String.valueOf(iamAccount.getZaid()),String.valueOf(iamAccount.getZaid()), temp.getPhoneNumber(), SMSUtil.getCountryCode(temp.getDialingCode()), language, "", message, AccountsInternalConst.MobileSMSUseCase.signup);
			LOGGER.log(Level.FINE, "Org User and Zoho Invitation sms sent to {0}", mobileNo);
		}
	}

}
