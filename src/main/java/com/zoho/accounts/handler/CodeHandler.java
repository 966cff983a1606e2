/*
 * Returns a freshly generated recovery code encrypted under the recovery_secret key, except in
 * user migration, where the supplied column value is kept as text.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.CryptoUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.resource.internal.HandlerInfo;

public class CodeHandler {
	
	public static String generateRecoveryCode(HandlerInfo handlerInfo) throws Exception {
		if(!(HandlerUtil.isUserMigration(handlerInfo.getURI()))) {
			String code = MailUtil.Generator.RecoveryCode.generate();
			return CryptoUtil.encrypt("recovery_secret", code);
		}
		return handlerInfo.getColumnValue().toString();
	}
		
}
