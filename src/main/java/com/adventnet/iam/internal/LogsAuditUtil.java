package com.adventnet.iam.internal;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.CSUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class retrieves details from Logs server.
 */
public class LogsAuditUtil {

    //Enum for Logs Params
    public static enum LogsParam {
        /**
         * Constant names are used directly as query parameter names through name(), so renaming
         * one changes the request.
         */
        appid, service, type, date, fromTime, toTime, range, authtoken, logs_operation, logs_app_name, order, logs_zuid
    };
    
    /**
     * Written only inside the synchronized initProps. Readers outside the lock may see a stale
     * false, which only causes an extra call that does nothing.
     */
    private static boolean isInited = false;
    //Logger
    private static Logger logger = Logger.getLogger(LogsAuditUtil.class.getName());
    //default params values
    private static String fromTime = "00:00"; //NO I18N
    private static String toTime = "23:59"; //NO I18N
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private static String logsType = "audit"; //NO I18N
    private static String logsURL = null;
    private static String logsAppId = null;
    private static String logsServiceName = null;
    private static String logsAuthToken = null;
    //Base url built by initProps
    private static String url = null;

    
    /**
     * Configuration is read once per JVM; later changes to it are not picked up until restart. The
     * fixed time window of 00:00 to 23:59 and the "audit" type are built into the base URL.
     */
    public static synchronized void initProps(){
        if(!isInited){
            logsURL = AccountsConfiguration.getConfiguration("logs.server.url", "https://logs.internal.example/search"); //NO I18N
            logsAppId = AccountsConfiguration.getConfiguration("logs.server.appid", "YOUR_LOGS_APP_ID"); //NO I18N
            logsServiceName = AccountsConfiguration.getConfiguration("logs.server.servicename", "accounts"); //NO I18N
            logsAuthToken = AccountsConfiguration.getConfiguration("logs.server.authToken", "-");

            // Values are concatenated without encoding, so configured values must already be
            // URL-safe.
            String customURL = logsURL + "?" + LogsParam.appid.name() + "=" + logsAppId + "&" + LogsParam.service.name() + "="
			+ logsServiceName + "&" + LogsParam.type.name() + "=" + logsType; 
            customURL = customURL + "&" + LogsParam.fromTime.name() + "=" + fromTime + "&" + LogsParam.toTime.name() + "=" + toTime;
            customURL = customURL + "&" + LogsParam.authtoken.name() + "=" + logsAuthToken;
		
            url = customURL;
            isInited = true;
        }
    }
        
    /**
     * This method retrieves the Login details from the logs server of a particular ZUID.
     * @param zuid - USer's ZUID
     * @param startIndex - Starting Index of the result to be returned. The result returned will have index value greater than this index. 
     * @param range - Range of result to be returned.  
     * @param isDescending - Order of result sorting. if "true" the result returned will be in descending order, else the returned result will be in ascending order.
     * @return list - Containing all the matching Login Details.
     */
    public static List<LogsLoginRecord> getLoginDetailsWithZuid(String zuid, int startIndex, int range, boolean isDescending){
        String urlAditionalParam = LogsParam.logs_zuid.name() + "=" + zuid;
        return getFromLogServer(urlAditionalParam, startIndex, range, isDescending, null);
    }
    
    /**
     * This method retrieves the Login details from the logs server of a particular operation on a particular date.
     * @param date - Date in the format: yyyy-MM-dd
     * @param operation - User Login Operation to be filtered.
     * @param startIndex - Starting Index of the result to be returned. The result returned will have index value greater than this index. 
     * @param range - Range of result to be returned.  
     * @param isDescending - Order of result sorting. if "true" the result returned will be in descending order, else the returned result will be in ascending order.
     * @return list - Containing all the matching Login Details.
     */
    public static List<LogsLoginRecord> getLoginDetailsWithOprnDate(String date, String operation, int startIndex, int range, boolean isDescending){
        String urlAditionalParam = LogsParam.logs_operation.name() + "=" + operation;
        return getFromLogServer(urlAditionalParam, startIndex, range, isDescending, date);        
    }
    
    /**
     * This method retrieves the login details from the logs server of a particular ZUID.
     * @param zuid - User's ZUID
     * @param operation - User Login Operation to be filtered.
     * @param startIndex - Starting Index of the result to be returned. The result returned will have index value greater than this index. 
     * @param range - Range of result to be returned.  
     * @param isDescending - Order of result sorting. if "true" the result returned will be in descending order, else the returned result will be in ascending order.
     * @return list - Containing all the matching Login Details.
     */
    
    public static List<LogsLoginRecord> getLoginDetailsWithZuidOprn(String zuid, String operation, int startIndex, int range, boolean isDescending){
        String urlAditionalParam = LogsParam.logs_operation.name() + "=" + operation + "&" + LogsParam.logs_zuid.name() + "=" + zuid;
        return getFromLogServer(urlAditionalParam, startIndex, range, isDescending, null);        
    }
    
    /**
     * This method retrieves the login details from the logs server of a particular date
     * @param date - Date in the format: yyyy-MM-dd
     * @param startIndex - Starting Index of the result to be returned. The result returned will have index value greater than this index. 
     * @param range - Range of result to be returned.  
     * @param isDescending - Order of result sorting. if "true" the result returned will be in descending order, else the returned result will be in ascending order.
     * @return list - Containing all the matching Login Details.
     */
    public static List<LogsLoginRecord> getLoginDetailsWithDate(String date, int startIndex, int range, boolean isDescending){
        return getFromLogServer(null, startIndex, range, isDescending, date);
    }
    
    /**
     * This method retrieves the login details from the logs server of a particular app
     * @param appName - ID of the app
     * @param startIndex - Starting Index of the result to be returned. The result returned will have index value greater than this index. 
     * @param range - Range of result to be returned.  
     * @param isDescending - Order of result sorting. if "true" the result returned will be in descending order, else the returned result will be in ascending order.
     * @return list - Containing all the matching Login Details.
     */
    public static List<LogsLoginRecord> getLoginDetailsWithAppName(String appName, int startIndex, int range, boolean isDescending){
        String urlAditionalParam = LogsParam.logs_app_name.name() + "=" + appName;
        return getFromLogServer(urlAditionalParam, startIndex, range, isDescending, null);
    }
    
    
    /**This method gets the login details from the logs server
     * @param urlAditionalParam - String for Additional parameters to be filtered, along with the date and range filter. A leading or trailing "&" is removed.
     * @param startIndex - Starting Index of the result to be returned. The result returned will have index value greater than this index. 
     * @param range - Range of result to be returned.  
     * @param isDescending - Order of result sorting. if true, then result in descending order
     * @param date - Specific date in format: yyyy-mm-dd; today when null
     * @return list - result with login details
     */
    public static List<LogsLoginRecord> getFromLogServer(String urlAditionalParam, int startIndex, int range, boolean isDescending, String date){
        // Lazy initialization; initProps checks the flag again under its lock.
        if(!isInited){
            initProps();
        }
        if(date == null){
            Calendar currentDate = Calendar.getInstance();
            // SimpleDateFormat is not thread safe
            synchronized (formatter) {
                date = formatter.format(currentDate.getTime());
            }
        }
        // Strips only one leading and one trailing "&". For example, "&a=1&" becomes "a=1", while
        // "&&a=1" keeps one "&".
        if(urlAditionalParam != null && urlAditionalParam.startsWith("&") && urlAditionalParam.length() > 0){
            urlAditionalParam = urlAditionalParam.substring(1, urlAditionalParam.length());
        }
        if(urlAditionalParam != null && urlAditionalParam.endsWith("&") && urlAditionalParam.length() > 0){
            urlAditionalParam = urlAditionalParam.substring(0, urlAditionalParam.length() - 1);
        }
        
        List<LogsLoginRecord> list = new ArrayList<>();
        try {
            String finalURL = url + "&" + LogsParam.date.name() + "=" + date;
            // Sent as "start-end". For example, startIndex 10 and range 20 gives "10-30". Overflow
            // of startIndex + range is not checked.
            finalURL = finalURL + "&" + LogsParam.range.name() + "=" + startIndex + "-" + (startIndex + range);
            if(isDescending){
                finalURL = finalURL + "&" + LogsParam.order.name() + "=desc";
            }
            if(Util.isValid(urlAditionalParam)){
                finalURL = finalURL + "&" + urlAditionalParam;
            }

            // Caller-supplied values such as zuid, operation and date are put into the URL
            // unencoded.
            String data = CSUtil.connectAndGet(finalURL);
            if(Util.isValid(data)){
                JSONObject object = new JSONObject(data);
                // A response without "docs", or with a non-array value there, throws and is
                // logged, giving a partial or empty list.
                JSONArray alllogRecs = (JSONArray) object.get("docs");
                for(int i=0;i<alllogRecs.length();i++){
                    JSONObject logRec = alllogRecs.getJSONObject(i);
                    LogsLoginRecord logrec = new LogsLoginRecord(logRec);
                    list.add(logrec);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while Getting Record from Logs", ex);
        }
        
        // Never null; an error or empty response gives an empty list, or the records parsed before
        // the failure.
        return list;
    }
    
    
}
