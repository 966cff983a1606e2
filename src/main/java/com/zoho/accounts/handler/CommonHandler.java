/*
 * Column and row handlers that each take a HandlerInfo and either return a normalised column
 * value, return the row with generated columns filled, or act on related resources. Several of
 * them walk the AccountsDataObject from the handled row up to its user, account or auth domain
 * rows to find the zaid and zuid they need. The role ID and IP handlers check for migration first,
 * so that copied data keeps its stored values instead of getting new ones.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.actions.unauth.JCaptcha;
import com.zoho.accounts.internal.UniqueIDGenerator;
import com.zoho.accounts.internal.announcement.AnnouncementInterface;
import com.zoho.accounts.internal.tasks.PasswordHistoryCleanUpTask;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.AccountsDataObject;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;
import com.zoho.resource.util.RESTConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CommonHandler {

	private static final Logger LOGGER = Logger.getLogger(CommonHandler.class.getName());
	
	/**
	 * Lower-cases with the default locale; non-String values, including null, pass through
	 * unchanged.
	 */
	public static Object toLowerCase(HandlerInfo handlerInfo) throws Exception {
		Object value = handlerInfo.getColumnValue();
		if (value != null && value instanceof String) {
			return ((String) value).toLowerCase();
		}
		return value;
	}
	
	public static Object trim(HandlerInfo handlerInfo) throws Exception {
		Object value = handlerInfo.getColumnValue();
		if (value != null && value instanceof String) {
			return ((String) value).trim();
		}
		return value;
	}
	
	/**
	 * Trims first, then requires the whole trimmed text to match Util.SIMPLE_STRING_PATTERN,
	 * failing with R104 otherwise; the trimmed text is what gets returned.
	 */
	public static Object checkSimpleString(HandlerInfo handlerInfo) throws Exception {
		Object value = handlerInfo.getColumnValue();
		if (value != null && value instanceof String) {
			String valueStr = ((String) value).trim();
			if(!Util.SIMPLE_STRING_PATTERN.matcher(valueStr).matches())
			{
				throw new ResourceException(ResourceException.ResourceErrorCode.R104);
			}
			return valueStr;
		}
		return value;
	}
	
	/**
	 * Synchronized so concurrent callers take IDs one at a time; migration keeps a supplied ID,
	 * and everything else gets a fresh one, as text like the role's zarid.
	 */
	public static synchronized Object handleRoleId(HandlerInfo handlerInfo) throws Exception {
		Object value = handlerInfo.getColumnValue();
		// A null value in migration mode still gets a generated ID.
		if(value != null && (URI.getCurrentURI() != null && URI.getCurrentURI().isMigrationMode())) {
			return value;
		}
		return String.valueOf(UniqueIDGenerator.getNextLongID());
	}
	
	/**
	 * Stores a new captcha string together with a digest prefixed by the row's difficulty level
	 * and "_C_", so a level of 2 gives a digest starting "2_C_".
	 */
	public static Row generateCaptcha(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		AccountsDataObject.IAMAccountCaptchaDigest captchaDigest = new AccountsDataObject.IAMAccountCaptchaDigest(row);
	
		String captcha = JCaptcha.getCaptchaString();
		String digest = captchaDigest.getDifficultyLevel()+"_C_"+JCaptcha.getCaptchaDigest(captcha);
		
		row.set(Accounts.RESOURCE.CAPTCHA.CAPTCHA_TEXT.column(), captcha);
		row.set(Accounts.RESOURCE.CAPTCHA.CAPTCHA_DIGEST.column(), digest);
		return row;
	}
	
	/**
	 * Mirrors the OpenID of a non-CLIENT account into the agent SystemOpenId resource through
	 * POSTONPUT; CLIENT accounts are skipped.
	 */
	public static void handleOpenId(HandlerInfo handlerInfo) throws Exception {
		AccountsDataObject.IAMAccountAuthUserOpenID openId = new AccountsDataObject.IAMAccountAuthUserOpenID(handlerInfo.getRow());
		AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		Row userRow = ado.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
		Row accountRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow);
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
		AccountsDataObject.IAMUser user = new AccountsDataObject.IAMUser(userRow);
		
		if(!AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType())) {
			AccountsProto.Account.User.OpenId oldopenid = (AccountsProto.Account.User.OpenId)handlerInfo.getOldMessage();
			AgentResourceProto.ZAID.ZUID.SystemOpenId s = AgentResourceProto.ZAID.ZUID.SystemOpenId.newBuilder()
					.setEmailId(openId.getEmailId())
					.setOpenId(openId.getOpenId())
					.setOpenIdApl(openId.getOpenIdApl())
					.setZuid(user.getZuid())
					.setIdp(openId.getIdp())
					.build();
			// On PUT the URI is built from the old message's zuid and APL, so the existing record
			// is addressed while the body carries the new values.
			if(handlerInfo.getOperationType().toString().equalsIgnoreCase("PUT")) {
				AgentResource.getSystemOpenIdURI(account.getZaid(), oldopenid.getParent().getZuid(), oldopenid.getOpenIdApl()).POSTONPUT(s);							
			}
			else {
				AgentResource.getSystemOpenIdURI(account.getZaid(), user.getZuid(), openId.getOpenIdApl()).POSTONPUT(s);
			}	}
	}
	/**
	 * Removes the mirrored SystemOpenId, using the zaid, zuid and APL of the deleted message's
	 * parent.
	 */
	public static void deleteOpenId(HandlerInfo handlerInfo) throws Exception {
		AccountsProto.Account.User.OpenId openId = (AccountsProto.Account.User.OpenId)handlerInfo.getMessage();
		AgentResource.getSystemOpenIdURI(openId.getParent().getZaid(), openId.getParent().getZuid(), openId.getOpenIdApl()).DELETE();
	}
	
	/**
	 * Splits a code such as en-GB at its first hyphen: GB goes to the row's LANGUAGE_VARIANT
	 * column and en is mapped through getISOLanguageCode. Codes shorter than three characters,
	 * such as en, are returned untouched.
	 */
	public static String handleLanguageCode(HandlerInfo handlerInfo) throws Exception {
		String languageCode = (String) handlerInfo.getColumnValue();
		if (languageCode != null && languageCode.length() >= 3) {
			int hyphenIdx = languageCode.indexOf('-');
			if (hyphenIdx != -1) {
				String varient = languageCode.substring(hyphenIdx + 1, languageCode.length());
				languageCode = languageCode.substring(0, hyphenIdx);
				// A failure while setting the variant is logged at FINE and does not stop the
				// language code from being returned. A trailing hyphen, as in en-, leaves the
				// variant empty, so nothing is set.
				try {
					if(!varient.isEmpty()) {
						Row row = handlerInfo.getRow();
						row.set(Accounts.RESOURCE.USER.LANGUAGE_VARIANT.column(), varient);
					}
				} catch (Exception ex) {
					LOGGER.log(Level.FINE, null, ex);
				}
			}
			return HandlerUtil.getISOLanguageCode(languageCode);
		}
		return languageCode;
	}
	
	/**
	 * Accepts only a class name that loads and implements AnnouncementInterface. Either failure
	 * surfaces as a Z101 ResourceException, and null passes through.
	 */
	public static String checkClassName(HandlerInfo handlerInfo) throws ClassNotFoundException, ResourceException, DataAccessException {
		String className = (String) handlerInfo.getColumnValue();
		if (className!=null) {
			try {
				if(!AnnouncementInterface.class.isAssignableFrom(Class.forName(className))) {
					throw new ResourceException(ResourceException.ResourceErrorCode.Z101,className + " is not implementing an interface 'AnnouncementInterface'");
				}
				return className;
			} catch (ClassNotFoundException e) {
				throw new ResourceException(ResourceException.ResourceErrorCode.Z101,className + " class is not found");
			}
		}
		return className;
	}
	
	/**
	 * Walks from the handled row to its user and account rows for zuid and zaid, then hands the
	 * pruning to PasswordHistoryCleanUpTask through enqueue.
	 */
	public static void deleteOldPasswordHistory(HandlerInfo handlerInfo) throws DataAccessException {
		AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		Row userRow = ado.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
		AccountsDataObject.IAMUser user = new AccountsDataObject.IAMUser(userRow);
		Row accountRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow);
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
		PasswordHistoryCleanUpTask.enqueue(account.getZaid(), user.getZuid());
	}
	
	
	/**
	 * Clears the whole ProtoUtil cache; the handler info is not read.
	 */
	public static void clearAppRoleCache(HandlerInfo handlerInfo) {
		ProtoUtil.clearCache();
	}
	
	
	/**
	 * Requires the zid of an auth-domain user entry to belong to the domain's account. A USER zid
	 * must resolve to a user with the same zaid, and a GROUP zid must yield a group under that
	 * zaid. Any other zid type fails with Z101.
	 */
	public static Row checkUserDomainZIDExists(HandlerInfo handlerInfo) throws ResourceException, DataAccessException {
		Row row = handlerInfo.getRow();
		AccountsDataObject.IAMAuthUserDomain userDomain = new AccountsDataObject.IAMAuthUserDomain(row);
		String zid = userDomain.getZuid();
		AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		Row adRow = ado.getRow(Accounts.RESOURCE.AUTHDOMAIN.sqlname(), handlerInfo.getRow());
		Row accountRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), adRow);
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
		String zaid = account.getZaid();
		
		if(userDomain.getZidType() == IAMUtil.ZIDType.USER.getOperationType()) {
			User user = com.adventnet.iam.internal.Util.USERAPI.getUserFromZUID(zid);
			if(user != null && user.getZaid().equals(zaid))
			{
				return row;
			}
			else {
				throw new IAMException(IAMException.IAMErrorCode.U101, "User not exists in org");
			}
		} else if(userDomain.getZidType() == IAMUtil.ZIDType.GROUP.getOperationType()) {
			AccountsProto.Account.Group group = Accounts.getGroupURI(zaid, zid).GET();
			if(group == null) {
				throw new IAMException(IAMException.IAMErrorCode.G101, "Group not exists in org");
			} else {
				return row;
			}
			
		} else {
			throw new IAMException(IAMException.IAMErrorCode.Z101, "Invalid zid");
		}

	}
	
	public static Object generateShortenURL(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		// The short ID is built from CodecUtil.sha512UsingBase64 of the URL column: '/', '=' and
		// '+' are stripped, and the first 8 characters are kept.
		String surl = CodecUtil.sha512UsingBase64(new String[]{(String)row.get("URL")}).replace("/", "").replace("=", "").replace("+", "");
		if(row.get("EXPIRY_TIME") == null) {
			// A missing expiry defaults to now plus the configured number of days, 30 if unset,
			// which is 30 × 86,400,000 = 2,592,000,000 ms. The long factor keeps the product from
			// overflowing an int.
			row.set("EXPIRY_TIME", (System.currentTimeMillis()+(IAMUtil.getInt(AccountsConfiguration.getConfiguration("defualt.shortenurl.epiry.days", "30")) * (24 * 60 * 60 * 1000L))));
		}
		row.set("SHORTEN_ID", surl.substring(0,8));
		return row;
	}
	
	public static Object getCurrentIpInfo(HandlerInfo handlerInfo) throws Exception {
		Object value = handlerInfo.getColumnValue();
		// In cache, general, user or DC migration, a supplied value is kept; otherwise it is
		// replaced with fresh IP details.
		if(value != null &&
				("true".equalsIgnoreCase(handlerInfo.getURI().getHeader(RESTConstants.HTTPHeader.CACHE_MIGRATION)) ||
						HandlerUtil.isMigrationMode(handlerInfo.getURI())||
						HandlerUtil.isUserMigration(handlerInfo.getURI()) ||
						HandlerUtil.isDCMigration(handlerInfo.getURI()))){
			return value;
		}

		String user_ip = null, internal_ip = null;
		HttpServletRequest req = IAMUtil.getCurrentRequest();
		if(req != null) {
			internal_ip = req.getRemoteAddr();
			user_ip = IAMUtil.getRemoteUserIPAddress(req);
		}

		// Returns a JSON string holding the IPInfo fields when the lookup gives a result, or just
		// IP_ADDRESS otherwise, plus INITIATED_IP taken from the request's remote address; both
		// IPs are null when there is no current request.
		IPInfo ipinfo = IPInfo.getIPInfo(user_ip);
		JSONObject jobj = ipinfo != null ? ipinfo.getAsJson() : new JSONObject().put("IP_ADDRESS", user_ip);
		return jobj.put("INITIATED_IP", internal_ip).toString();
	}

}
