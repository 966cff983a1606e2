/*
 * Boots the IAM layer from properties files and binds the API beans it describes. main reads
 * zoholite.properties under the conf directory, then an optional client file, collecting
 * "restbean" entries into BeanUtil's map. It then sets up the beans and calls start. start looks
 * each API up by name and stores it in the static fields of IAMProxy and Util, which the rest of
 * the code reads.
 */
package com.adventnet.zoho;

import com.adventnet.iam.AppAccountVOAPI;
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
import com.adventnet.iam.api.CacheInternalAPI;
import com.adventnet.iam.api.GroupInternalAPI;
import com.adventnet.iam.api.OAuthDeprecatedAPI;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.api.ServiceInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.api.internal.AuthDomainInternalAPI;
import com.adventnet.iam.api.internal.ClientPortalInternalAPI;
import com.adventnet.iam.api.internal.OAuthInternalAPI;
import com.adventnet.iam.internal.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {
    public static final Logger logger = Logger.getLogger(Main.class.getName());
    public static String resourcePackagePrefix = "iam.resources.";
    /**
     * Filled lazily from the "conf.dir" system property; while that property is unset, it stays
     * null and is read again on each call.
     */
    public static String confPath = null;

    /**
     * Bean names in the order they were first seen across all initialize calls; the list is static
     * and never cleared.
     */
    static List<String> restBeanOrder = new ArrayList<>();

    public static String getConfPath() {
        if(confPath == null) {
            confPath = System.getProperty("conf.dir");
        }

        return confPath;
    }

    public static String getIAMPath() {
        return getConfPath()+"/Accounts/IAM";
    }

    public static void main(String clientconf) {
        String conffile = getIAMPath()+"/zoholite.properties";
        try {
            initialize(conffile);
            if(clientconf != null && !clientconf.isEmpty()) {
                // The client file is read second, so its properties replace those of the same bean
                // and key from the main file.
                initialize(clientconf);
            }
            // Beans must be set up before start, because start only looks up what BeanUtil already
            // holds.
            BeanUtil.setUpBeans();
            start();
        } catch(Exception e) {
            logger.log(Level.WARNING,"Exception while initializing IAM2 ",e);
        }
    }

    public static void main() {
        main(null);
    }

    public static void start() {
        // Each chained assignment points the IAMProxy field and the Util field at the same object;
        // some APIs are stored only in Util.
        IAMProxy.serviceAPI = Util.SERVICEAPI = (ServiceInternalAPI) BeanUtil.lookup("serviceapi");
        IAMProxy.orgAPI = Util.ORGAPI = (OrgInternalAPI) BeanUtil.lookup("orgapi");
        IAMProxy.groupAPI = Util.GROUPAPI = (GroupInternalAPI)BeanUtil.lookup("groupapi");
        IAMProxy.userAPI = Util.USERAPI = (UserInternalAPI)BeanUtil.lookup("userapi");
        IAMProxy.authAPI = Util.AUTHAPI = (AuthInternalAPI)BeanUtil.lookup("authapi");
        IAMProxy.cryptoAPI = Util.CRYPTOAPI = (CryptoAPI)BeanUtil.lookup("cryptoapi");
        IAMProxy.eventAPI = Util.EVENTAPI = (EventAPI)BeanUtil.lookup("eventapi");
        IAMProxy.searchAPI = Util.SEARCHAPI = (SearchAPI)BeanUtil.lookup("searchapi");
        IAMProxy.serviceOrgAPI = Util.serviceOrgAPI = (ServiceOrgAPI)BeanUtil.lookup("serviceorgapi");
        IAMProxy.authDomainAPI = Util.authDomainAPI = (AuthDomainAPI)BeanUtil.lookup("authdomainapi");
        IAMProxy.appAccountAPI = Util.appAccountAPI = (AppAccountInternalAPI)BeanUtil.lookup("appaccountapi");
        IAMProxy.clientPortalAPI = Util.clientPortalAPI = (ClientPortalAPI)BeanUtil.lookup("clientportalapi");
        IAMProxy.oauthAPI = Util.oauthAPI = (OAuthDeprecatedAPI)BeanUtil.lookup("oauthapi");
        IAMProxy.auditAPI = Util.auditAPI = (AuditInternalAPI)BeanUtil.lookup("auditapi");
        Util.oAuthInternalAPI = (OAuthInternalAPI)BeanUtil.lookup("oauthinternalapi");
        Util.authDomainInternalAPI = (AuthDomainInternalAPI)BeanUtil.lookup("authdomaininternalapi");
        IAMProxy.appAccountVOAPI = Util.appAccountVOAPI = (AppAccountVOAPI)BeanUtil.lookup("appaccountvoapi");
        Util.cacheInternalAPI = (CacheInternalAPI)BeanUtil.lookup("cacheinternalapi");
        Util.clientPortalInternalAPI = (ClientPortalInternalAPI)BeanUtil.lookup("clientinternalportalapi");
    }

    /**
     * Each line is split at its first "=". Only keys shaped "restbean.<bean>.<property>" are kept.
     * For example, "restbean.userapi.class=Foo" sets property "class" to "Foo" on bean "userapi".
     * A key with more parts uses only its second and third parts, and lines without a value are
     * skipped.
     */
    public static void initialize(String conffile) throws Exception {
        String data = loadAsString(conffile);
        String components[] = data.split("\n");
        for (String entry : components) {
            // The value is everything after the first "=".
            String keyValue[] = entry.split("=", 2);
            String component = keyValue[0];
            String nameParts[] = component.split("\\.");
            if(nameParts.length == 0) {
                continue;
            }
            else if(nameParts[0].equals("restbean")) {
                if(nameParts.length < 3 || keyValue.length < 2) {
                    continue;
                }
                if(!restBeanOrder.contains(nameParts[1])) {
                    restBeanOrder.add(nameParts[1]);
                }
                // A bean's Properties are created on first sight and reused afterwards, so entries
                // from both files accumulate.
                Properties restBean = BeanUtil.getRestBeanMap().get(nameParts[1]);
                if(restBean == null) {
                    restBean = new Properties();
                    BeanUtil.getRestBeanMap().put(nameParts[1],restBean);
                }
                restBean.setProperty(nameParts[2], keyValue[1]);
            }
        }
    }

    public static String loadAsString(String fileName) throws Exception {
	return com.zoho.accounts.internal.util.Util.loadAsString(fileName);
    }
}
