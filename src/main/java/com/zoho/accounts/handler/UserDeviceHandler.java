/*
 * Adjusts a user-device row's secret key to fit its auth mode before the row is written.
 * Recovery-mode devices have any stored secret cleared. Devices in any other mode get a newly
 * generated, encrypted secret if they have none. A row with a null mode is returned unchanged.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.resource.internal.HandlerInfo;

public class UserDeviceHandler {
	
	  public static Row handleGenerateSecret(HandlerInfo handlerInfo) throws Exception {
		  
		  Row row = handlerInfo.getRow();
		  
		  Integer mode = (Integer)row.get(Accounts.RESOURCE.USERDEVICE.MODE.column());
		  
		  String secret = (String)row.get(Accounts.RESOURCE.USERDEVICE.SECRET_KEY.column());
		  
		  if(mode != null){
			  // Recovery mode must carry no secret, so a valid secret is nulled, while an already
			  // empty one is left alone.
			  if(mode == AccountsInternalConst.DeviceAuthMode.recovery.getIntValue() && Util.isValid(secret)){
				  row.set(Accounts.RESOURCE.USERDEVICE.SECRET_KEY.column(), null);
			  }
			  else if(mode != AccountsInternalConst.DeviceAuthMode.recovery.getIntValue() && !Util.isValid(secret)){
				  // The generated secret key is encrypted under the named EAR label before
				  // storage; a secret already present is never regenerated, so repeated writes
				  // keep the same key.
				  secret = CryptoUtil.EAREncrypt("accounts.ear.secret.label", MailUtil.Generator.SecretKey.generate(), false);
				  row.set(Accounts.RESOURCE.USERDEVICE.SECRET_KEY.column(), secret);
			  }
		  }
	    return row;
	  }

}
