/*
 * Defines the operations each mobile transaction provider must supply: SMS, voice call, status
 * request, phone identity lookup, bulk SMS and the provider's identity. They are package-private,
 * so implementations must live in this package. A convenience overload sends an SMS with a fixed
 * verify code.
 */
package com.zoho.accounts.phone;

import com.zoho.resource.ResourceException;

public abstract class MobileTransactionApi
{
    /**
     * Fills verifyCode with the fixed string shown, so with CLX any $$CODE$$ placeholder in the
     * message becomes that string.
     */
    String sendSMS(String phoneNo, String countryCode, String langCode, String message, String ipaddress, String label,int retryNumber,int useCaseType) throws Exception {
        return sendSMS(phoneNo,countryCode,langCode,"ACME",message,ipaddress,label,retryNumber,useCaseType);
    }

    abstract String sendSMS(String phoneNo, String countryCode,String langcode,  String verifyCode, String message, String ipAddress, String label,int retryNumber,int useCaseType) throws Exception;
    
    abstract String sendCall(String phoneNo, String countryCode,String verifyCode, String language, String ipAddress, String label,int useCaseType) throws ResourceException,Exception;

    abstract String requestStatus(String referenceID) throws ResourceException;
    
    abstract String getPhoneIdentity(String phoneNo, String countryCode,String ipAddress) throws ResourceException;

    abstract SMSUtil.SMSProviders getProvider();

	abstract String sendBulkSMS(String phoneNo, String countryCode, String content, SMS.MobileTransactionTypes transactiontype,
			String message, String ipaddress,int useCaseType) throws Exception;
    
}
