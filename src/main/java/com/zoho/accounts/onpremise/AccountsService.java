/*
 * On startup, this service applies a YAML configuration file from the conf directory to the
 * accounts store, and it applies the file again whenever the file is modified. onMessage first
 * runs the parent startup. It then starts a background thread that runs fileMonitor, and finally
 * calls updateDB once for the current file. updateDB walks each top-level application entry and,
 * depending on the sections present, writes configurations, the default subdomain, templates,
 * OAuth scopes with their descriptions, and mobile-app clients and devices. fileMonitor blocks on
 * a directory watch and calls updateDB again on modification, so updateDB can run on two threads
 * at once.
 */
package com.zoho.accounts.onpremise;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthTokenManager.OAuthScopeOperation;
import com.adventnet.iam.Service;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileAppService;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class AccountsService extends com.zoho.accounts.internal.AccountsService {

    private static final Logger LOGGER = Logger.getLogger(AccountsService.class.getName());

    private static String separator = File.separator;
    /**
     * The conf directory comes from the onpremise.conf.dir system property and defaults to
     * ../conf. It always ends with a separator so a file name can be appended directly; on Unix
     * the default gives ../conf/onpremise_configurations.yml.
     */
    private static String iamOP_APPCONF_DIR = System.getProperty("onpremise.conf.dir", ".." + separator + "conf") + separator;
    /**
     * Only the bare file name is kept because the watch service reports events as paths relative
     * to the watched directory, and fileMonitor compares against this name.
     */
    private static String iamOP_APPCONF_FILE_TO_MONITOR = "onpremise_configurations.yml";
    private static String iamOP_APPCONF_FILE = iamOP_APPCONF_DIR + iamOP_APPCONF_FILE_TO_MONITOR;

    /**
     * Written as the signature of every mobile device record that updateDB creates.
     */
    private static final String SIGNATURE = "4510236911298436";

    /**
     * fileMonitor loops for as long as the directory watch stays valid, so it has to run off the
     * calling thread. Otherwise onMessage would never reach the initial updateDB call.
     */
    @Override
    public void onMessage(Object o) {
        LOGGER.info("###Going to Start AccountsOnPremiseService###");
        super.onMessage(o);
        try {
            Thread propFileMonitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LOGGER.info("IAMOP_APPCONF_FILE###  : " + iamOP_APPCONF_FILE);
                    fileMonitor(iamOP_APPCONF_DIR, iamOP_APPCONF_FILE_TO_MONITOR);
                }
            });
            propFileMonitorThread.start();
        } catch (Exception e2) {
            LOGGER.log(Level.SEVERE, null, e2);
        }

        // The initial load runs on the calling thread, so onMessage returns only after the whole
        // file has been applied or its failure has been logged.
        updateDB(iamOP_APPCONF_FILE);

        LOGGER.info("###AccountsOnPremiseService Started###");
    }

    /**
     * Parses the YAML file as a map from application name to a map of sections and handles the
     * keys system.configurations, url, templates, oauthscopes and oauthmobileapp; other keys are
     * ignored. Configurations, urls and mobile-app records are written only when missing or
     * changed, while scopes and their descriptions are written on every run. Any exception,
     * including a ClassCastException from an unexpected YAML shape, stops the remaining entries
     * and is only logged.
     */
    public static void updateDB(String iamOpConfFile) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(iamOpConfFile);

            Yaml yaml = new Yaml();
            Map<String, Object> appPropsMap = (Map<String, Object>) yaml.load(fis);


            Iterator<Map.Entry<String, Object>> itr = appPropsMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, Object> entry = itr.next();
                String appName = entry.getKey();

                Map<String, Object> values = (Map<String, Object>) entry.getValue();
                if (values.containsKey("system.configurations")) {
                    Map<String, Object> configs = (Map<String, Object>) values.get("system.configurations");

                    Iterator<Map.Entry<String, Object>> citr = configs.entrySet().iterator();
                    while (citr.hasNext()) {
                        Map.Entry<String, Object> centry = citr.next();
                        String configName = centry.getKey();
                        String configValue = String.valueOf(centry.getValue());
                        // Each value is decrypted before the comparison, so it is the decrypted
                        // value that is compared with the store and saved.
                        configValue = OnPremiseUtil.decryptConfigurationValue(configValue);

                        AppResourceProto.App.Configuration configuration = AppResource.getConfigurationURI(appName, configName).GET();
                        // POSTONPUT is used because the configuration may not exist yet; nothing
                        // is written when the stored value already matches.
                        if (configuration == null || !configuration.getConfigValue().equals(configValue)) {
                            LOGGER.info("Going to update " + configName);
                            AppResource.getConfigurationURI(appName, configName).POSTONPUT(AppResourceProto.App.Configuration.newBuilder().setConfigValue(configValue).build());
                            LOGGER.info(configName + " is updated");
                        }
                    }
                }
                if (values.containsKey("url")) {
                    String url = (String) values.get("url");
                    url = OnPremiseUtil.decryptConfigurationValue(url);
                    AppResourceProto.App app = AppResource.getAppURI(appName).GET();
                    // Unlike configurations, the url is applied only to an application that
                    // already exists; a missing application is skipped, not created.
                    if (app != null && !app.getDefaultSubDomain().equals(url)) {
                        LOGGER.info("Going to update " + appName + " with the url " + url);
                        AppResource.getAppURI(appName).PUT(AppResourceProto.App.newBuilder().setDefaultSubDomain(url).build());
                        LOGGER.info(appName + " is updated with the url " + url);
                    }
                }
                if (values.containsKey("templates")) {
                    Map<String, Object> configs = (Map<String, Object>) values.get("templates");

                    Iterator<Map.Entry<String, Object>> citr = configs.entrySet().iterator();
                    while (citr.hasNext()) {
                        Map.Entry<String, Object> centry = citr.next();
                        String configName = centry.getKey();
                        // Template keys are matched without regard to case, and keys other than
                        // i18nfiles and htmlfiles are ignored.
                        if (configName.equalsIgnoreCase("i18nfiles")) {
                            String configValue = String.valueOf(centry.getValue());
                            configValue = OnPremiseUtil.decryptConfigurationValue(configValue);
                            OnPremiseUtil.populatei18nFiles(appName, configValue);
                        }

                        if (configName.equalsIgnoreCase("htmlfiles")) {
                            String configValue = String.valueOf(centry.getValue());
                            configValue = OnPremiseUtil.decryptConfigurationValue(configValue);
                            OnPremiseUtil.populateServiceSpecificTemplates(appName, configValue);
                        }
                    }
                }
                if (values.containsKey("oauthscopes")) {
                    // Each scope entry needs a comma-separated operations string and an integer
                    // type. It may also hold description texts keyed ALL, WRITE, CREATE-UPDATE or
                    // an operation name.
                    Map<String, Map<String, Object>> scopes = (Map<String, Map<String, Object>>) values.get("oauthscopes");
                    for (String scope : scopes.keySet()) {
                        Map<String, Object> scopeObj = scopes.get(scope);
                        String operations = (String) scopeObj.get("operations");
                        List<String> oplist = Arrays.asList(operations.split(","));
                        List<OAuthScopeOperation> operationList = new ArrayList();
                        // Each accepted operation sets the bit at its value, and
                        // AccountsUtil.toInt packs the bitset into the stored allowed-operations
                        // mask. Operations that resolve but are not flagged as operations are
                        // dropped without a log, unlike unknown names.
                        BitSet allowedOperations = new BitSet();
                        for (String op : oplist) {
                            OAuthScopeOperation ops = OAuthScopeOperation.getValue(op);
                            if (ops != null) {
                                if (ops.getIsOpeartion()) {
                                    operationList.add(ops);
                                    allowedOperations.set(ops.getValue());
                                }
                            } else {
                                LOGGER.log(Level.WARNING, "Invalid operation provided for scope {0} operation {1}", new Object[]{scope, op});
                            }
                        }
                        // The type is stored as the scope type. When it equals the API-key scope
                        // type, it also switches the lookup of an existing scope to API-key
                        // scopes.
                        int internal = (Integer) scopeObj.get("type");
                        int isExposed = 1;
                        boolean isApiKey = internal == AccountsInternalConst.ScopeType.APIKEY.getScopeAsInt() ? true : false;
                        String scpID = "";
                        OAuthScope scp = OAuthScope.getOAuthScope(appName, scope, isApiKey);
                        Service service = Util.SERVICEAPI.getService(appName);
                        // An existing scope is updated within its own group, and a new one is
                        // created otherwise; either way the returned ID addresses the description
                        // writes below.
                        if (scp != null) {
                            scpID = CSPersistenceAPIImpl.updateScope(service.getServiceId(), scp.getGroupID(), scope, "", internal, isExposed, AccountsUtil.toInt(allowedOperations));
                        } else {
                            scpID = CSPersistenceAPIImpl.createScope(service.getServiceId(), scope, "", internal, isExposed, AccountsUtil.toInt(allowedOperations));
                        }
                        // A missing description text defaults to an empty string. For example,
                        // operations CREATE,UPDATE write a CREATE-UPDATE description, one
                        // description for each of CREATE and UPDATE, and also ALL or WRITE when
                        // those type checks accept the list.
                        if (OAuthScopeOperation.isAllOperationType(operationList)) {
                            String description = scopeObj.containsKey("ALL") ? (String) scopeObj.get("ALL") : "";
                            AppResourceProto.App.Scope.ScopeDescriptions.Builder scbDesc = AppResourceProto.App.Scope.ScopeDescriptions.newBuilder().setDescription(description)
                                    .setOperationType("ALL").setIsI18N(false);
                            AppResource.getScopeDescriptionsURI(service.getServiceName(), scpID, "ALL").POSTONPUT(scbDesc.build());
                        }
                        if (OAuthScopeOperation.isWriteOperationType(operationList)) {
                            String description = scopeObj.containsKey("WRITE") ? (String) scopeObj.get("WRITE") : "";
                            AppResourceProto.App.Scope.ScopeDescriptions.Builder scbDesc = AppResourceProto.App.Scope.ScopeDescriptions.newBuilder().setDescription(description)
                                    .setOperationType("WRITE").setIsI18N(false);
                            AppResource.getScopeDescriptionsURI(service.getServiceName(), scpID, "WRITE").POSTONPUT(scbDesc.build());
                        }
                        if (operationList.contains(OAuthScopeOperation.CREATE) && operationList.contains(OAuthScopeOperation.UPDATE)) {
                            String description = scopeObj.containsKey("CREATE-UPDATE") ? (String) scopeObj.get("CREATE-UPDATE") : "";
                            AppResourceProto.App.Scope.ScopeDescriptions.Builder scbDesc = AppResourceProto.App.Scope.ScopeDescriptions.newBuilder().setDescription(description)
                                    .setOperationType("CREATE-UPDATE").setIsI18N(false);
                            AppResource.getScopeDescriptionsURI(service.getServiceName(), scpID, "CREATE-UPDATE").POSTONPUT(scbDesc.build());
                        }
                        for (OAuthScopeOperation op : operationList) {
                            String description = scopeObj.containsKey(op.name()) ? (String) scopeObj.get(op.name()) : "";
                            AppResourceProto.App.Scope.ScopeDescriptions.Builder scbDesc = AppResourceProto.App.Scope.ScopeDescriptions.newBuilder().setDescription(description)
                                    .setOperationType(op.getDescription()).setIsI18N(false);
                            AppResource.getScopeDescriptionsURI(service.getServiceName(), scpID, op.getDescription()).POSTONPUT(scbDesc.build());
                        }
                    }
                }

                // Each mobile entry needs serviceName, mobileAppName, package_name, app_type,
                // url_scheme and client_id; client_type defaults to 1. The integer fields must be
                // YAML integers for the unboxing casts to succeed.
                if (values.containsKey("oauthmobileapp")) {
                    Map<String, Map<String, Object>> mobileAppsConfigured = (Map<String, Map<String, Object>>) values.get("oauthmobileapp");
                    for (String app : mobileAppsConfigured.keySet()) {
                        Map<String, Object> mobileApp = mobileAppsConfigured.get(app);
                        String serviceName = (String) mobileApp.get("serviceName");
                        String name = (String) mobileApp.get("mobileAppName");
                        String packageName = (String) mobileApp.get("package_name");
                        int clientType = mobileApp.containsKey("client_type") ? (Integer) mobileApp.get("client_type") : 1;
                        int appType = (Integer) mobileApp.get("app_type");
                        String urlScheme = (String) mobileApp.get("url_scheme");
                        String clientId = (String) mobileApp.get("client_id");
                        // The service, app name, client and device records are each created only
                        // when absent, in this order, because the later records are addressed
                        // under the earlier ones.
                        OAuthMobileAppService service = OAuthResource.getOAuthMobileAppServiceURI(serviceName).GET();
                        if (service == null) {
                            OAuthResource.getOAuthMobileAppServiceURI(serviceName).POST(OAuthMobileAppService.newBuilder().setServiceName(serviceName).build());
                        }
                        OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName mobileAppName = OAuthResource.getOAuthMobileAppNameURI(serviceName, name).GET();
                        if (mobileAppName == null) {
                            // The app-name record always gets app type 0; the app_type read from
                            // the file goes only onto the device record.
                            OAuthMobileAppName oauthmobileappName = OAuthMobileAppName.newBuilder().setDescription(serviceName).setAppType(0).setDisplayName(name).setAppType(0)
                                    .setMobileAppName(name).build();
                            OAuthResource.getOAuthMobileAppNameURI(serviceName, name).POST(oauthmobileappName);
                        }

                        // The client's group is derived from the client ID itself, so lookup and
                        // creation both use that group.
                        String groupID = OAuth2Util.getOAuthGroupForClientID(clientId);
                        OAuthClient oauthClient = null;
                        try {
                            oauthClient = Util.oAuthInternalAPI.getOAuthClient(groupID, clientId, false);
                        } catch (IAMException e) {
                            // OA105 leaves oauthClient null, so the client is created below. Any
                            // other IAM error is rethrown, which ends the whole updateDB run
                            // through the outer catch.
                            if (e.getErrorCodeObj() != IAMException.IAMErrorCode.OA105) {
                                LOGGER.log(Level.SEVERE, "Exception while getting client ", e);
                                throw e;
                            }
                        }

                        // If there is no client in DB, create a Client
                        if (oauthClient == null) {
                            // The client is registered as a mobile app with the USER zid type. Its
                            // name equals its ID, its domain is built from the application name,
                            // and url_scheme is its only redirect URL.
                            OAuthResource.OAuthClientURI clientURI = (OAuthResource.OAuthClientURI) OAuthResource.getOAuthClientURI(groupID).addHeader("X-OAuth-Sync", "true");
                            OAuthClient.Builder client = OAuthClient.newBuilder()
                                    .setClientDomain(appName + ".zoho.com")
                                    .setClientName(clientId)
                                    .setClientType(OAuthClientType.MOBILE_APP.getType())
                                    .setZidType(OAuthToken.ZIDType.USER.getZidTypeAsInt())
                                    .setClientId(clientId)
                                    .setZid("System");
                            OAuthRedirectURL redirect = OAuthRedirectURL.newBuilder().setRedirectUrl(urlScheme).build();
                            client.addOAuthRedirectURL(redirect);
                            clientURI.POST(client.build());
                            // The client is read back after the POST so the stored client zid is
                            // available for the device record.
                            oauthClient = Util.oAuthInternalAPI.getOAuthClient(groupID, clientId, false);
                        }

                        // The device is looked up by client ID under the service and app name, but
                        // it is created under just the service and app name.
                        OAuthMobileDevices mobileDevice = OAuthResource.getOAuthMobileDevicesURI(serviceName, name, clientId).GET();
                        if (mobileDevice == null) {
                            OAuthMobileDevices.Builder mobileDeviceBuilder = OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices.newBuilder().setPackageName(packageName)
                                    .setClientType(clientType).setAppType(appType).setOauthClientId(clientId).setClientZid(oauthClient.getClientZid())
                                    .setSignature(SIGNATURE);
                            OAuthResource.getOAuthMobileDevicesURI(serviceName, name).POST(mobileDeviceBuilder.build());
                        }
                    }
                }
                // These steps sit inside the application loop, so the cache is cleared and the
                // proxy reset once per application entry, not once per file.
                LOGGER.info("OnPremise Configurations updation completed!!!");
                Util.clearCache();
                LOGGER.info("ClearCache completed!!!");
                IAMProxy.resetIAMProxyInstance();
                LOGGER.info("IAM Proxy Reset successfully !!!");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } finally {
            try {
                fis.close();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Watches only ENTRY_MODIFY events on the directory and reloads when the reported name equals
     * filePath. The method returns when the waiting thread is interrupted or the key becomes
     * invalid. It also returns, after logging, if the watch service cannot be created or
     * registered.
     */
    public static void fileMonitor(String fileDir, String filePath) {
        try {
            WatchService watcher = FileSystems.getDefault().newWatchService();
            Path dir = Paths.get(fileDir);
            dir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
            LOGGER.info("File Monitor Service registered for dir: " + dir.getFileName());
            while (true) {
                WatchKey key;
                try {
                    key = watcher.take();
                } catch (InterruptedException ex) {
                    return;
                }
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    Path fileName = ev.context();
                    LOGGER.info(kind.name() + ": " + fileName);
                    // Each matching modify event triggers a full reload, so a save that reports
                    // more than one event applies the file more than once.
                    if (kind == StandardWatchEventKinds.ENTRY_MODIFY && fileName.toString().equals(filePath)) {
                        LOGGER.info("OnPremise IAM Prop file has changed  : " + filePath);
                        updateDB(iamOP_APPCONF_FILE);
                    }
                }
                // The key must be reset to receive further events; false means the directory can
                // no longer be watched, which ends the loop.
                boolean valid = key.reset();
                if (!valid) {
                    break;
                }
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Points conf.dir at the conf folder under server.home; if server.home is unset, string
     * concatenation yields null/conf.
     */
    @Override
    public void setConfPath() {
        String serverHome = System.getProperty("server.home");
        System.setProperty("conf.dir", serverHome + "/conf");
    }


}
