/*
 * Handler callbacks for auth-domain data. They issue or regenerate 20-character random device API
 * tokens, check a comma-separated list of MFA mode codes and add companion modes to it, and
 * prepare the key of a JWT configuration row. Each reads the column value or row from HandlerInfo
 * and returns what is to be stored. Bad input raises IAMException: MFA101 for an unknown mode,
 * Z105 for a key that cannot be read as a certificate.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.jwt.JSONWebSignature;
import com.zoho.accounts.internal.saml.SamlSignatureUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.internal.HandlerInfo;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link Handler} class of {@link AuthDomain} resource
 */
public class AuthDomainHandler {

    private static final Logger LOGGER = Logger.getLogger(AuthDomainHandler.class.getName());

    /**
     * A null column value always gets a new token. A supplied value is kept in migration mode, or
     * when a URI is present and the request is not a user migration.
     */
    public static String generateDeviceAPIToken(final HandlerInfo handlerInfo) throws Exception {
        String exValue = (String) handlerInfo.getColumnValue();
        if(exValue != null && HandlerUtil.isMigrationMode(handlerInfo.getURI())){
            return exValue;
        }else if(exValue != null && handlerInfo.getURI() != null && !HandlerUtil.isUserMigration(handlerInfo.getURI())) {
        	return exValue;
        }
        return MailUtil.Generator.RandomCode.generate(20);
    }
    
    public static Row regenerateDeviceAPIToken(final HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMAccountAuthDomainDevices authDomainDevices = new AccountsDataObject.IAMAccountAuthDomainDevices(row);
        // A new token replaces the old one only when the X-Change-ApiToken attribute is "true",
        // ignoring case; otherwise the row is returned as it came in.
        if(handlerInfo.getURI().getAttribute("X-Change-ApiToken") != null && "true".equalsIgnoreCase((String)handlerInfo.getURI().getAttribute("X-Change-ApiToken"))) {
            String tok = MailUtil.Generator.RandomCode.generate(20);
            authDomainDevices.setApiToken(tok);
        }
        return row;
    }

    /**
     * Each code must map to a known MFAPreference. For a OneAuth app mode, the matching MyZoho
     * biometric or MyZoho app code, chosen from the second element of its v2 preference, is
     * appended unless the string already contains it. The loop runs over the original split, so
     * appended codes are not checked again.
     */
    public static String validateMFAModes(final HandlerInfo handlerInfo) throws IAMException{
        String allowedModes = (String) handlerInfo.getColumnValue();
        if(IAMUtil.isValid(allowedModes)) {
            List<String> modeList = Arrays.asList(allowedModes.split(","));
            for (String mode : modeList) {
                AccountsConstants.MFAPreference pref = AccountsConstants.MFAPreference.valueOfInt(IAMUtil.getInt(mode));
                if(pref == null){
                    throw new IAMException(IAMException.IAMErrorCode.MFA101);
                }else if(AccountsConstants.MFAPreference.isOneAuthAppMode(pref.dbValue())) {
                    int[] v2MFA = UserDeviceUtil.getV2MFAPreference(IAMUtil.getInt(mode));
                    AccountsConstants.MFAPreference mfaPref = AccountsInternalConst.BioType.isBio(v2MFA[1])?AccountsConstants.MFAPreference.MYZOHO_BIOMETRIC:AccountsConstants.MFAPreference.MYZOHO_APP;
                    if(!allowedModes.contains(mfaPref.dbValue()+"")) {
                        allowedModes += ","+mfaPref.dbValue();
                    }
                }
            }
        }
        return allowedModes;
    }

	public static Row handleJWTAlgBasedKey(final HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		int alg = (Integer) row.get(Accounts.RESOURCE.JWTCONFIGURATION.ALGORITHM.name());
		String key = (String) row.get(Accounts.RESOURCE.JWTCONFIGURATION.KEY.name());
		// For HS256 an existing key is kept. A missing key is replaced by a 50-character secret,
		// encrypted under the "accounts.ear.secret.label" label before it is stored.
		if (alg == JSONWebSignature.JWSAlgorithm.HS256.getValue()) {
			if (key == null) {
				String secretKey = MailUtil.Generator.SecretKey.generate(50);
				secretKey = CryptoUtil.EAREncrypt("accounts.ear.secret.label", secretKey, false);
				row.set(Accounts.RESOURCE.JWTCONFIGURATION.KEY.name(), secretKey);
			}
		} else {
			// For every other algorithm the key must parse as a certificate; on failure the cause
			// is logged and Z105 is thrown instead.
			try {
				SamlSignatureUtil.getCertificate(key);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while updating certificate :", e);
				throw new IAMException(IAMException.IAMErrorCode.Z105);
			}
		}
		return row;
	}

}
