/*
 * Looks up each internal API bean by name once and stores the same instance in both the IAMProxy
 * static field and the matching Util static field. The lookups run in sequence inside one try, so
 * the first failure skips every later one and leaves those fields as they were.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.AuditInternalAPI;
import com.adventnet.iam.AuthDomainAPI;
import com.adventnet.iam.ClientPortalAPI;
import com.adventnet.iam.CryptoAPI;
import com.adventnet.iam.EventAPI;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.SearchAPI;
import com.adventnet.iam.ServiceOrgAPI;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.api.AuthInternalAPI;
import com.adventnet.iam.api.GroupInternalAPI;
import com.adventnet.iam.api.OAuthDeprecatedAPI;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.api.ServiceInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.zoho.BeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IAMService 
{
	 public static final Logger logger = Logger.getLogger(IAMService.class.getName());

	 public static void start() 
	 {
		 try
		{
            // In each chained assignment the Util field is set first, then IAMProxy receives the
            // same reference. A bean of the wrong type throws ClassCastException into the catch.
            IAMProxy.serviceAPI = Util.SERVICEAPI = (ServiceInternalAPI) BeanUtil.lookup("serviceapi");
			 IAMProxy.orgAPI = Util.ORGAPI = (OrgInternalAPI) BeanUtil.lookup("orgapi");
			 IAMProxy.groupAPI = Util.GROUPAPI = (GroupInternalAPI) BeanUtil.lookup("groupapi");
			 IAMProxy.userAPI = Util.USERAPI = (UserInternalAPI) BeanUtil.lookup("userapi");
			 IAMProxy.authAPI = Util.AUTHAPI = (AuthInternalAPI) BeanUtil.lookup("authapi");
			 IAMProxy.cryptoAPI = Util.CRYPTOAPI = (CryptoAPI) BeanUtil.lookup("cryptoapi");
			 IAMProxy.eventAPI = Util.EVENTAPI = (EventAPI) BeanUtil.lookup("eventapi");
			 IAMProxy.searchAPI = Util.SEARCHAPI = (SearchAPI) BeanUtil.lookup("searchapi");
			 IAMProxy.serviceOrgAPI = Util.serviceOrgAPI=(ServiceOrgAPI) BeanUtil.lookup("serviceorgapi");
                         IAMProxy.authDomainAPI = Util.authDomainAPI=(AuthDomainAPI) BeanUtil.lookup("authdomainapi");
                         IAMProxy.appAccountAPI = Util.appAccountAPI=(AppAccountInternalAPI) BeanUtil.lookup("appaccountapi");
                 IAMProxy.clientPortalAPI=Util.clientPortalAPI=(ClientPortalAPI) BeanUtil.lookup("clientportalapi");
                 IAMProxy.oauthAPI = Util.oauthAPI=(OAuthDeprecatedAPI) BeanUtil.lookup("oauthapi");
                 IAMProxy.auditAPI = Util.auditAPI=(AuditInternalAPI) BeanUtil.lookup("auditapi");
                 
	 	}
	     catch(Exception e)
	     {
        	 // The failure is only logged with an empty message and start returns normally, so
        	 // callers cannot tell how many fields were set.
        	 logger.log(Level.WARNING,"",e);
	     }
        }
}
