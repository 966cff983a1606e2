/*
 * Sends SMS through the CLX HTTP gateway by building a GET query string of credentials, sender id,
 * recipient and optional flags. It also looks up phone details at the CLX lookup URL with Basic
 * authentication. SMSUtil supplies the credentials, keyed "sms" for sending and "getinfo" for
 * lookup. Voice calls, status requests and bulk SMS are not offered and throw
 * UnsupportedOperationException.
 */
package com.zoho.accounts.phone;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * To do the SMS transaction using CLX provider
 */
public class CLXImplementation extends MobileTransactionApi
{
    @Override
    public String sendSMS(String phoneNo, String countryCode, String langcode,  String verifyCode, String message, String ipAddress, String label, int retryNumber, int useCaseType)  throws Exception 
    {
        String response= null;
        // Only the message text further down is passed through Util.encode; the credentials,
        // sender id and number are appended as returned.
        StringBuilder param = new StringBuilder("username=")
        		                .append(SMSUtil.getCLXUserName("sms")).append("&password=")
        		                .append(SMSUtil.getCLXPassword("sms")).append("&from=")
        		                .append(SMSUtil.getCLXSenderId("sms")).append( "&to=")
        		                .append(phoneNo);
        // The flag defaults to on, so when the config key is absent, mclass=1 is still sent.
        if ("true".equals(AccountsConfiguration.getConfiguration("clx.mclass", "true")))
        {
            param.append("&mclass=1");
        }
        // Pattern.matches must match the whole langcode: "ar-EG" matches the default list and adds
        // coding=2, while "ar-SA" matches no alternative and gets none.
        if (Pattern.matches(AccountsConfiguration.getConfiguration("clx.ucs2.langs", "ar|ar-EG|zh-CN|zh-HK"), langcode)) 
        {
            param.append("&coding=2"); //UCS2 coding set
        }
        // Without a valid message, neither the text parameter nor any delivery-report parameter is
        // sent.
        if(Util.isValid(message))
        {
            // String.replace swaps every occurrence of the placeholder, not just the first.
            message = message.replace("$$CODE$$", verifyCode);
            param.append("&text=").append(Util.encode(message));
            if("true".equals(AccountsConfiguration.getConfiguration("clx.dlr.required","true")))
            {
                // The %d and %A in the callback URL are built by plain concatenation, so they
                // reach the gateway as literal placeholders for it to fill when it calls the audit
                // endpoint.
                param.append("&dlr-mask=7");
                param.append("&dlr-url="+com.adventnet.iam.internal.Util.getIAMURL()+"/clx/audit?type=%d&dr-msg=%A");
            }
        }
        // The gateway's raw response is returned unparsed; callers interpret it.
        response = CSUtil.connectAndGet(SMSUtil.getCLXAPIUrl()+"/sendsms?"+param.toString());
        return response;
    }

    @Override
    String getPhoneIdentity(String phoneNo, String countryCode,String ipAddress) throws ResourceException
    {
        // Joins user and password as "user:password" and Base64-encodes them, which is the HTTP
        // Basic scheme.
        String loginCredentials = SMSUtil.getCLXUserName("getinfo")+":"+SMSUtil.getCLXPassword("getinfo");
        String encoded = new String(CodecUtil.BASE64_ENCODE(loginCredentials.getBytes()));
        Map<String, String> headers = new HashMap<>(1);
        headers.put("Authorization", "Basic " +encoded);
        // The number goes into the query string as given, and the request uses a 3000 timeout and
        // the Authorization header.
        return CSUtil.connectAndGet(SMSUtil.getCLXLookupUrl()+"?msisdn="+phoneNo,3000,headers);

    }

    @Override
    String sendCall(String phoneNo, String countryCode, String verifyCode, String language, String ipAddress, String label,int useCaseType) throws ResourceException
    {
        // Fails only when called, so a caller that picks CLX for voice learns of it at run time.
        throw new UnsupportedOperationException("Voice Call operation is not supported for CLX");
    }

    @Override
    String requestStatus(String referenceID) throws ResourceException 
    {
            throw new UnsupportedOperationException("Request status operation is not supported for CLX");
    }
    
    @Override
    SMSUtil.SMSProviders getProvider() 
    {
        return SMSUtil.SMSProviders.clx;
    }
    
    @Override
    String sendBulkSMS(String phoneNo, String countryCode, String content,SMS.MobileTransactionTypes transactiontype, String message, String ipaddress, int useCaseType) throws Exception {
    	throw new UnsupportedOperationException("Request bulk operation is not supported for CLX");
    }
}
