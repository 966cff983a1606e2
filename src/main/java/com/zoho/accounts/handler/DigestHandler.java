/*
 * Holds resource-handler callbacks around account digests. On insert, one builds and encrypts a
 * new digest value and sets a default expiry. Another checks that remote delete requests filter by
 * exact zid, app name and email id. Several enqueue digest cleanup on AccountsDigestQueue when
 * emails, passwords, orgs or groups are removed, and one notifies a service callback and revokes a
 * refresh token for unvalidated cross-org or cross-user invitation digests. The methods share no
 * state besides the logger, and each reads only what the given HandlerInfo carries.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.security.RequestConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.AccountsDigestQueue;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DigestHandler {
    private static final Logger LOGGER = Logger.getLogger(DigestHandler.class.getName());
	/**
	 * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which exceeds the int maximum of 2,147,483,647,
	 * hence the long literals.
	 */
	public static final long DEFAULT_EXPERITY_TIME = 30L*24L*60L*60L*1000L; // 30days

	/**
	 * Builds the digest from the zid, account id, argument values and service URL, then hashes it
	 * together with the current time and a random code. It trims the result to alphanumerics and
	 * the configured maximum length, prefixes it by digest type and stores it encrypted; an expiry
	 * is added only when the row has none.
	 */
	public static Row handleAddDigest(HandlerInfo handlerInfo) throws Exception {

		Row row = handlerInfo.getRow();
		AccountsDataObject.IAMAccountDigest accDigest = new AccountsDataObject.IAMAccountDigest(row);

		JSONObject jobj=null;
		// Unparseable argument data is logged, and the digest is then built as if there were no
		// arguments.
		try {
			if(Util.isValid(accDigest.getArgsData()))
				jobj=new JSONObject(accDigest.getArgsData());
		} catch (Exception ex) {
            LOGGER.log(Level.INFO, null, ex);
        }
		
		List<Object> jsonValues = new ArrayList<>();
		if (jobj != null) {
			Iterator itKeys = jobj.keys();
			while (itKeys.hasNext()) {
				String key = (String) itKeys.next();
				jsonValues.add(jobj.get(key));
			}
		}
		StringBuffer plain = new StringBuffer(accDigest.getZid() + "");
		// For zid 7, account id 9 and args {"a":1}, the plain text is "79[1]" followed by the
		// service URL; only the values enter it, not the keys.
		plain.append(accDigest.getAccountAutoId()).append(jsonValues.toString()).append(accDigest.getServiceUrl());
		// The timestamp and random code make the hash differ even when the same inputs are
		// digested twice.
		String digest = CodecUtil.sha512UsingBase64(new String[]{plain.toString(),String.valueOf(System.currentTimeMillis()), MailUtil.Generator.RandomCode.generate()});
		
		//removing non-alphanumeric characters (such as + and /) from the digest
		digest = digest.replaceAll("[^a-zA-Z0-9]", "");

		int digestLength = AccountsConfiguration.DIGEST_MAX_LENGTH.toIntValue();
		// The cut happens after stripping, so the part following the type prefix is at most the
		// configured length.
		if(digestLength < digest.length()){
			digest = digest.substring(0, digestLength);
		}

		// Enum valueOf throws IllegalArgumentException when the stored digest type names no
		// DigestType constant.
		String digestWithPrefix = AccountsConstants.DigestType.valueOf(accDigest.getDigestType()).getDigestPrefix() + digest;

		accDigest.setDigest(CryptoUtil.encrypt("iamsecret", digestWithPrefix));
		if (accDigest.getExpiryTime() == null) {
			accDigest.setExpiryTime(System.currentTimeMillis() + DEFAULT_EXPERITY_TIME);
		}
		
		return accDigest.getRow();
	}
	
    /**
     * Only remote requests are checked. Their criteria must be a chain of equality conditions
     * joined by AND, with no OR, and must name the zid, app name and email id columns, or a DDH
     * error is thrown. A remote request with no criteria collects no columns and fails with
     * DDH101.
     */
    public static void handleDeleteDigestFromApps(HandlerInfo handlerInfo) throws Exception {
        
        if (handlerInfo.getURI().hasRemoteRequest()) {
            URI uri = handlerInfo.getURI();
            
            List<String> columnName = new ArrayList<>();
            Criteria crt = uri.getQueryString().getCriteria();
            List<Criteria> crtl = new ArrayList<>();
            if (crt != null) {
                crtl.add(crt);
            }
            checkORandAddANDCriteriaColumns(crtl, columnName);
            if (!columnName.contains(Accounts.RESOURCE.DIGEST.ZID.column())) {
                throw new ResourceException(ResourceException.ResourceErrorCode.DDH101);           
            }
            if (!columnName.contains(Accounts.RESOURCE.DIGEST.APP_NAME.column())) {
                throw new ResourceException(ResourceException.ResourceErrorCode.DDH102);           
            }
            if (!columnName.contains(Accounts.RESOURCE.DIGEST.EMAIL_ID.column())) {
                throw new ResourceException(ResourceException.ResourceErrorCode.DDH103);           
            }
        }
    }
    
    /**
     * Walks each criterion and its nested AND criteria depth-first, rejecting any OR or non-EQUALS
     * comparator and collecting every column name into columnNames.
     */
    private static void checkORandAddANDCriteriaColumns(List<Criteria> crts, List<String> columnNames) throws ResourceException {
        for (Criteria crt : crts) {
            if (crt.hasOR()) {
                throw new ResourceException(ResourceException.ResourceErrorCode.DDH104);
            }
            if (crt.getComparator() != Criteria.Comparator.EQUALS) {
                throw new ResourceException(ResourceException.ResourceErrorCode.DDH105);
            }
            columnNames.add(crt.getColumn().getColumnName());
            if (crt.hasAND()) {
                checkORandAddANDCriteriaColumns(crt.getANDs(), columnNames);
            }
        }
    }
    
    public static void deleteAccountConfirmationDigestForEmailId(HandlerInfo handlerInfo) throws DataAccessException {
        AccountsProto.Account.User.UserEmail  userEmail = (AccountsProto.Account.User.UserEmail) handlerInfo.getMessage();
        // A null message or a missing parent user means nothing is queued.
        if(userEmail != null && userEmail.getParent() != null){
            LOGGER.log(Level.FINE, "IAM INFOOO - Account confirmation digest removal initiated in queue for the emailId {0}", userEmail.getEmailId());
            // Each enqueue method here passes a different leading code, 1 to 5, along with the id
            // to clean up.
            AccountsDigestQueue.enQ(1, IAMUtil.getLong(userEmail.getParent().getZuid()), userEmail.getEmailId());
        }
    }

    public static void deleteResetPasswordDigestForEmailId(HandlerInfo handlerInfo) throws DataAccessException {
        AccountsProto.Account.User.UserEmail  userEmail = (AccountsProto.Account.User.UserEmail) handlerInfo.getMessage();
        if(userEmail != null && userEmail.getParent() != null){
            LOGGER.log(Level.FINE, "IAM INFOOO - User reset digest removal initiated in queue for the emailId {0}", userEmail.getEmailId());
            AccountsDigestQueue.enQ(2, IAMUtil.getLong(userEmail.getParent().getZuid()), userEmail.getEmailId());
        }
    }

    public static void deleteResetPasswordDigestForZUID(HandlerInfo handlerInfo) throws DataAccessException {
        // The value -1 remains when a non-DELETE call finds no user row in the data object, and it
        // is still queued.
        long zuid = -1;
        // On DELETE, the zuid comes from the parent user of the removed password; otherwise it
        // comes from the user row linked to the handler's row.
        if(handlerInfo.getOperationType()==Transferer.Method.DELETE){
            AccountsProto.Account.User.Password p= (AccountsProto.Account.User.Password) handlerInfo.getMessage();
            zuid = IAMUtil.getLong(p.getParent().getZuid());
        }else{
            AccountsDataObject dataObject = (AccountsDataObject) handlerInfo.getDataObject();
            Row row = dataObject.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
            if(row != null){
                AccountsDataObject.IAMUser userRow=new AccountsDataObject.IAMUser(row);
                zuid = IAMUtil.getLong(userRow.getZuid());
            }
        }
        AccountsDigestQueue.enQ(3, zuid);
    }

    public static void deleteOrgInvitationDigest(HandlerInfo handlerInfo) {
        AccountsProto.Account account = (AccountsProto.Account) handlerInfo.getMessage();
        AccountsConstants.AccountType accountType = (account != null)?AccountsConstants.AccountType.getAccountType(account.getAccountType()):null;
        // Only org-type accounts queue cleanup, keyed by the account's zaid.
        if(accountType != null && accountType.isOrg()){
            LOGGER.log(Level.FINE, "IAM INFOOO - Org invitation digest removal initiated in queue for the ZOID {0}", account.getZaid());
            AccountsDigestQueue.enQ(5, IAMUtil.getLong(account.getZaid()));
        }
    }

    public static void deleteGroupInvitationDigest(HandlerInfo handlerInfo) {
        AccountsProto.Account.Group group = (AccountsProto.Account.Group) handlerInfo.getMessage();
        if(group != null){
            LOGGER.log(Level.FINE, "IAM INFOOO - Group invitation digest removal initiated in queue for the ZGID {0}", group.getZgid());
            AccountsDigestQueue.enQ(4, IAMUtil.getLong(group.getZgid()));
        }
    }
    
    /**
     * Acts only on unvalidated digests whose zid type matches the cross-org or cross-user
     * invitation mail type, ignoring case. If the named service does not exist, the call is only
     * logged.
     */
    public static void notifyTeamsForCrossOrg(HandlerInfo handlerInfo){
        AccountsProto.Account.Digest digest = (AccountsProto.Account.Digest) handlerInfo.getMessage();
        if(!digest.getIsValidated() && (SendMail.MailType.CROSS_ORG_INVITATION.getValue().equalsIgnoreCase(digest.getZidType()) || SendMail.MailType.CROSS_USER_INVITATION.getValue().equalsIgnoreCase(digest.getZidType()))) {
            String serviceName = digest.getServiceUrl();
            Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(serviceName);// No I18N
            if(service != null){
                String callBackUrl = service.getWebUrl()+"/internal/handleCrossOrgOAuth";// No I18N
                try {
                    // Without a current request, the fixed text "Schedular cleaning" is sent as
                    // the remote address.
                    String remoteAddr = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getRemoteAddr() : "Schedular cleaning";// No I18N
                    JSONObject jobj = new JSONObject();
                    jobj.put("action", 1);// No I18N
                    jobj.put("status", 0);// No I18N
                    // The digest's email id field is sent as the handshake id.
                    jobj.put("handshakeid", digest.getEmailId());// No I18N
                    Map<String, String> headers = new HashMap<>();
                    // The post is signed with a SystemAuth header built from SecurityUtil.sign.
                    headers.put(RequestConstants.HEADER_NAME.SYSTEM_AUTHORIZATION.getValue(), "SystemAuth " + SecurityUtil.sign());// No I18N
                    CSUtil.connectAndPost(callBackUrl, "details=" + jobj.toString(), remoteAddr, headers);// No I18N
                    String argsData = digest.getArgsData();
                    JSONObject data = new JSONObject(argsData);
                    // Revocation shares the try block with the post, so a failed post, missing
                    // args data or a missing refreshToken key skips it and only logs at SEVERE.
                    OAuth2Util.deleteRefreshToken(null, data.getString("refreshToken"), true, AccountsInternalConst.OAuthTokenRevokeReason.removal_by_throttler);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while sending the token status", e);
                }
            }
            else{
                LOGGER.log(Level.INFO, "No Service for AppName {0}",serviceName); // No I18N
            }
        }
    }

}
