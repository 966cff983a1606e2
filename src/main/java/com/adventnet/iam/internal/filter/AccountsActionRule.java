/*
 * Reads the extra attributes of one action rule element and keeps them for AccountsFilter to query
 * on each request. The constructor lets the base ActionRule parse the element first, then
 * checkAccountsAttributes fills every field once, so the getters only return stored values. The
 * sl_auth attribute sets the auth type and whether temp token validation is required or optional.
 * Operation, the incremental flag and the two thresholds are read only for rules marked as temp
 * token URIs; otherwise they keep null, false and -1.
 */
package com.adventnet.iam.internal.filter;

import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.ActionRuleAttribute;

import org.w3c.dom.Element;

public class AccountsActionRule extends ActionRule {
	private static final String SL_AUTH_ATTRIBUTE_NAME = "sl_auth";
	/**
	 * Starts at the NONE value, so isTempValidateRequired and isTempValidateOptional both return
	 * false unless sl_auth sets a second part.
	 */
	private String tempValidateParam=AccountsInternalConst.FilterValidate.NONE.getValue();
	private String authtype = null;
	private String operation = null;
	private boolean isTempTokenURI = false;
	private boolean isIncrementalURI = false;
	/**
	 * Stays -1, like blockThreshold, when the rule is not a temp token URI.
	 */
	private int captchaThreshold = -1;
	private int blockThreshold = -1;
	private boolean isHttpsURL = false;
	private String time = null;
	private boolean isMobile = false;
	private boolean isReauth = false;
	private boolean isUserNeeded = false;
	private boolean isReferrerBlockNeeded = false;

	public AccountsActionRule(SecurityFilterProperties securityProperties, Element actionele) {
		super(securityProperties,actionele);
		// Runs after super so that getAuthType can fall back to the base rule's auth type when
		// sl_auth is absent.
		checkAccountsAttributes(actionele);
	}

	private void checkAccountsAttributes(Element actionele) {
		String attr = actionele.getAttribute(SL_AUTH_ATTRIBUTE_NAME);
		if(Util.isValid(attr)) {
			// An sl_auth value is split on "_"; the first part is the auth type and the second,
			// when it matches the required or optional validate value, sets temp token validation.
			// A value with no "_" has no second part and leaves validation at its default.
			String[] params=attr.split("_");
			
			// Only the first two parts are used; for a value such as "a_b_c", "c" is ignored and
			// "b" must equal the required or optional value to change tempValidateParam.
			this.authtype = params[0];
			if (params.length > 1 && (params[1].equals(AccountsInternalConst.FilterValidate.REQUIRED.getValue())
					|| params[1].equals(AccountsInternalConst.FilterValidate.OPTIONAL.getValue()))) {
				this.tempValidateParam=params[1];
			}
		}
		// Kept as a string; AccountsFilter converts it with IAMUtil.getLong and treats -1 as "use
		// PASSWORD_TOKEN_VALIDITY".
		this.time = (String) ActionRuleAttribute.getAttributeValue(ActionRuleAttribute.TIME,actionele);
		this.isMobile = (boolean) ActionRuleAttribute.getAttributeValue(ActionRuleAttribute.MOBILE,actionele);
		this.isTempTokenURI = (boolean) ActionRuleAttribute.getAttributeValue(ActionRuleAttribute.TEMP_TOKEN_URI,actionele);
		// These four attributes are read only for temp token URIs, so they are never read or set
		// for other rules.
		if(this.isTempTokenURI) {
			this.operation = (String) ActionRuleAttribute.getAttributeValue(ActionRuleAttribute.OPERATION,actionele);
			this.isIncrementalURI = (boolean) ActionRuleAttribute.getAttributeValue(ActionRuleAttribute.INCREMENTAL_TEMPTOKEN_URI,actionele);
			this.captchaThreshold = (int) ActionRuleAttribute.getAttributeValue(ActionRuleAttribute.CAPTCHA_THRESHOLD,actionele);
			this.blockThreshold = (int) ActionRuleAttribute.getAttributeValue(ActionRuleAttribute.BLOCK_THRESHOLD,actionele);
		}
		this.isHttpsURL = (boolean) ActionRuleAttribute.getAttributeValue(ActionRuleAttribute.HTTPS, actionele);
		this.isReauth = (boolean) ActionRuleAttribute.getAttributeValue(ActionRuleAttribute.REAUTH, actionele);
		this.isUserNeeded = (boolean) ActionRuleAttribute.getAttributeValue(ActionRuleAttribute.USER_NEEDED, actionele);
		this.isReferrerBlockNeeded = (boolean) ActionRuleAttribute.getAttributeValue(ActionRuleAttribute.BLOCK_REFERRER, actionele);
	}
	public boolean isTempValidateRequired() {
		// The constant is on the left, so the comparison cannot throw even if tempValidateParam
		// were null.
		return AccountsInternalConst.FilterValidate.REQUIRED.getValue().equals(tempValidateParam);
	}

	public boolean isTempValidateOptional() {
		return AccountsInternalConst.FilterValidate.OPTIONAL.getValue().equals(tempValidateParam);
	}

	@Override
	public String getAuthType() {
		// authtype is null when sl_auth was missing or failed Util.isValid; the base rule's value
		// is returned then.
		if(this.authtype == null) {
			return super.getAuthType();
		}
		return this.authtype;
	}
	
	public String getOperation() {
		return this.operation;
	}

	public boolean isTempTokenURI() {
		return this.isTempTokenURI ;
	}
	
	public boolean isIncrementalURI() {
		return this.isIncrementalURI;
	}

	public int getCaptchaThreshold() {
		return this.captchaThreshold;
	}
	public int getBlockThreshold() {
		return this.blockThreshold;
	}
	public boolean isMobile() {
		return this.isMobile;
	}

	public boolean isHttpsRequired() {
		return this.isHttpsURL;
	}
	
	public String getTime() {
		return this.time;
	}
	
	public boolean isReAuthNeeded() {
		return this.isReauth;
	}
	
	public boolean isUserNeeded() {
		return this.isUserNeeded;
	}
	public boolean isReferrerBlockNeeded() {
		return this.isReferrerBlockNeeded;
	}
}
