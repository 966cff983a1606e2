/*
 * Runs as a queued task that syncs a user's email and sign-up data to CRM and to a newsletter list
 * service. One constructor carries a new email, a comma-separated list of emails to unsubscribe, a
 * country and an IP address. The other carries an org id, service, admin user and org name for a
 * sign-up push, and pushServiceCreationDataQueue schedules it after five minutes. runTask runs up
 * to three phases in order: the sign-up push of account, contact and deal records, the newsletter
 * subscription sync, and the CRM status update. It then re-queues itself, keeping success flags
 * and pending record ids on the instance so later runs skip finished work, and every instance
 * shares one CRM token cached in static fields.
 */
package com.zoho.accounts.dispatcher;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This None cluster queue execution process is used for email subscription management.
 */
public class UserEmailConfirmationNotificationQueue extends TaskRunnable{
	private static final Logger LOGGER = Logger.getLogger(UserEmailConfirmationNotificationQueue.class.getName());
	/**
	 * emailUnsubscribe is split on commas in runTask without trimming, so each piece must already
	 * be a bare address to pass the email check.
	 */
	private String newEmail,emailUnsubscribe,ipAddress; // Unsub list will come as comma seperated string
	private boolean updateCRMEmail = false;
	/**
	 * Stays -1 until the newsletter phase runs; it is then 1 when the country's ISD code asks for
	 * double opt-in and 0 otherwise, and it selects which list key getCapmaignsDefaultParams uses.
	 */
	private int isDoubleOpt_in = -1;
	private String country;
	private AccountsInternalConst.UserDetailsSyncUseCases usecase;
	/**
	 * Counts re-queues. Zero marks the first run, which is the only run where the newsletter and
	 * CRM phases execute without a prior failure flag.
	 */
	private int executionCount = 0;
	/**
	 * Set when a phase throws and cleared when it completes; either flag makes runTask re-queue
	 * the task and rerun only that phase.
	 */
	private boolean hasCRMException = false,hasCampaignException = false;
	/**
	 * Pending CRM record ids for the status update. runTask appends to it and updateDataIntoCRMV2
	 * removes each id the CRM reports as updated, so it survives across retries.
	 */
	private List<String> ids = new ArrayList<String>();
	/**
	 * Shared by all instances and threads: the authorization header value and its expiry in epoch
	 * milliseconds, with -1 meaning none has been fetched yet.
	 */
	private static String token = null;
	private static long expiry = -1 ;

	private String zid = null;
	private String serviceName = null;
	private String adminZuid = null;
	private String orgName = null;

	/**
	 * Progress of the sign-up push, kept across retries so a re-run skips records that were
	 * already created; accountId and contactsId feed the lookups in later records.
	 */
	private boolean isDealsPushSuccess = false;
	private boolean isContactsPushSuccess = false;
	private boolean isAccountPushSuccess = false;
	private String accountId = null;
	private String contactsId = null;
	
	//Email confirmation push constructor
	public UserEmailConfirmationNotificationQueue(AccountsInternalConst.UserDetailsSyncUseCases usecase,String emailId,String emailUnSubList,String userCountry,String ipAddress)
	{
		// Only the email-sync fields are set here; the sign-up fields keep their null defaults.
		this.newEmail=emailId;
		this.emailUnsubscribe=emailUnSubList;
		this.ipAddress=ipAddress;
		this.usecase = usecase;
		this.country = userCountry;
	}
	
	/**
	 * Queues a sign-up push task on the notification executor with a five-minute delay; a
	 * scheduling failure is only logged and nothing is queued.
	 */
	public static void pushServiceCreationDataQueue(String zid, String serviceName, String adminZuid, String orgName) {
		try {
			TaskExecutor executor = TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.NotificationExecutor);
			executor.scheduleTaskDelay(new UserEmailConfirmationNotificationQueue(zid, serviceName, adminZuid, orgName), 5, TimeUnit.MINUTES);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while notifying account confirmation to CRM ::", e);
		}
	}
	
	/**
	 * Fixes the use case to the sign-up push; newEmail and emailUnsubscribe stay null.
	 */
	public UserEmailConfirmationNotificationQueue(String zid, String serviceName, String adminZuid, String orgName) {
		this.usecase = AccountsInternalConst.UserDetailsSyncUseCases.PUSH_SIGN_UP_DATA_TO_CRM;
		this.zid = zid;
		this.serviceName = serviceName;
		this.adminZuid = adminZuid;
		this.orgName = orgName;
	}
	
	/**
	 * Each run goes through the sign-up push, the newsletter sync and the CRM status update in
	 * that order. Failure flags and success flags decide what a re-queued run repeats.
	 */
	@Override
	public void runTask() {
		String[] unsubcribeList = emailUnsubscribe != null?emailUnsubscribe.split(","):null;
		
		// Runs on every execution when enabled for the service, not only the first; the success
		// flags keep finished records from being created twice.
		if(usecase.isSignUpPush() && "true".equals(AppConfiguration.getConfiguration(serviceName, "push.signup.data.to.crm.services", "false"))) {
			try {
				String orgData = getOrgData();
				if(IAMUtil.isValid(orgData)) {
					JSONObject response = new JSONObject(orgData);
					if("success".equals(response.getString("result"))) {
						JSONObject resData = new JSONObject(response.getString("response"));
						// When the org does not exist yet, the return below ends the run before
						// the newsletter and CRM phases and before any re-queue.
						boolean isOrgExists = resData.getBoolean("is_zid_created");
						if(isOrgExists) {
							User user = Util.USERAPI.getUser(IAMUtil.getLong(adminZuid));
							
							String signUpData = Util.cacheInternalAPI.getCache(MemCacheConstants.AUDIT, MemCacheConstants.getUserSignupData(adminZuid));
							JSONObject signUpDetails = IAMUtil.isValid(signUpData) ? new JSONObject(signUpData) : new JSONObject();
							signUpDetails.put("Edition_Registered", resData.optString("Edition_Registered"));
							
							// Create order matters: the account id is set as Account_Name on the
							// contact and deal, and the contact id becomes the deal's Contact_Name
							// lookup.
							if(!isAccountPushSuccess) {
								pushDataIntoCRMAccounts(user);
							}
							
							if(!isContactsPushSuccess) {
								// An existing contact only counts if its Account_Status differs
								// from the use case's status. Reusing a found id does not set
								// isContactsPushSuccess, so a retry searches again. If the search
								// gets no data array it throws, the deal is skipped and the run is
								// retried.
								List<String> contactsIds = fetchDataFromCRMV2(user.getContactEmail());
								if(contactsIds != null && contactsIds.size() > 0) {
									contactsId = contactsIds.get(0);
								} else {
									pushDataIntoCRMContacts(user, signUpDetails);
								}
							}
							
							if(!isDealsPushSuccess) {
								pushDataIntoCRMDeals(user, signUpDetails);
							}
						} 
						if(!isOrgExists) {
							LOGGER.log(Level.INFO, "@@@@@CRMDataPush Data is skipped due to org doesn't exist for zuid:{0} with service :{1} and response:{2}", new Object[]{adminZuid, serviceName, response});
							return;
						}
					}
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "@@@@@CRMDataPush Exception while pushing data to CRM", e);
			}
		}
		
		 // Runs on the first execution, and on later ones only when the previous newsletter
		 // attempt threw.
		 if(executionCount == 0||hasCampaignException) {
			 try {
				 if(usecase.getIsCampaignSyncNeed() && "true".equals(AccountsConfiguration.getConfiguration("campaign.newsletter.api.enabeled", "false"))) {
						SystemResourceProto.ISDCode isdCode = SMSUtil.getISDCodeProto(country);
						isDoubleOpt_in = isdCode != null && isdCode.getNewsletterSubscriptionMode() == AccountsInternalConst.NewsLetterSubscriptionMode.DOUBLE_OPT_IN.getType() ? 1 : 0;
						if(unsubcribeList != null && unsubcribeList.length > 0) {
							for(String tempEmail:unsubcribeList) {
								if(com.zoho.accounts.internal.util.Util.isValidEmailId(tempEmail)) {
									// Trace with isDoubleOpt_in 1, a subscribe use case and
									// tempEmail equal to newEmail: isUnsubscribeNeed is false, so
									// the address is removed from the single opt-in list (0) if
									// subscribed there. The double opt-in list (1) is left alone
									// because the new email is about to be subscribed to it.
									boolean isUnsubscribeNeed = !usecase.getIsCampaignSubscribe() || !newEmail.equals(tempEmail);
									// A status of 1 means currently subscribed, so an unsubscribe
									// call goes out only for lists the address is actually on.
									if((isUnsubscribeNeed||isDoubleOpt_in!=0)&&fetchCampaignsData(tempEmail,0)==1) {
										pushNewsLetterDataSubscriptionProcess(tempEmail, false , 0);
									}
									if((isUnsubscribeNeed||isDoubleOpt_in!=1)&&fetchCampaignsData(tempEmail,1)==1) {
										pushNewsLetterDataSubscriptionProcess(tempEmail, false , 1);
									}
								}
							}
						}
						// The new email is subscribed only to the list matching the country's
						// opt-in mode.
						if(newEmail!=null&&usecase.getIsCampaignSubscribe()) {
							int value = fetchCampaignsData(newEmail,isDoubleOpt_in);
							//1 --contact subscribed 0 --contact unsubscribed -1 --other status -2 --error till fetch
							if(value != -2 && value != 1&&usecase.getIsCampaignSubscribe()){
								pushNewsLetterDataSubscriptionProcess(newEmail, usecase.getIsCampaignSubscribe(),isDoubleOpt_in); //NewsLetter subscription or unsubscription to campaigns
							}
						}
						// Both helpers called above catch their own exceptions, so their failures
						// are only logged and do not set hasCampaignException; only errors such as
						// the ISD code lookup reach the catch.
						hasCampaignException = false;
					}
			 } catch (Exception e) {
				 LOGGER.log(Level.WARNING, "@@@@@CAMPAIGNS check:" + newEmail + ": sync problem", e);
				 hasCampaignException = true;
		}
		
			/*
			 * Fetch ID of Unsubscription record and
			 * Update CRM ID of previous contacts and
			 * confirmation status for new Contact 
			 */
		 }	
		 // Runs on the first execution, and on later ones only when the previous CRM attempt
		 // threw.
		 if(executionCount == 0||hasCRMException) {
			 try {
				 if(usecase.getIsCrmSyncNeeded()&&AccountsConfiguration.CRM_UPDATE_USERACCOUNTSTATUS_ENABLE.toBooleanValue()) {
					 // Only records whose status differs from the target status come back, so
					 // records already in that state are not updated again.
					 List<String> newEmailIds = fetchDataFromCRMV2(newEmail);//newMailId
					 	if(newEmailIds!=null) {
					 		ids.addAll(newEmailIds);
					 	}
					 	if(unsubcribeList!=null) {
					 		for(String tempEmail:unsubcribeList) {
								if(com.zoho.accounts.internal.util.Util.isValidEmailId(tempEmail)) {
									List<String> emailIds = fetchDataFromCRMV2(tempEmail);
									if(emailIds!=null) {
										ids.addAll(emailIds);
										// Once any unsubscribe address yields a list, even an
										// empty one, every pending record is also given newEmail
										// as its Email value.
										updateCRMEmail = true;//unSub mail ids need the email value also to be updated to the newEmail
									}
								}
							}
					 	}
						 LOGGER.log(Level.FINE, "@@@@@CRMDATAPUSH check: {0} :fetch happend::{1}" ,new Object[]{newEmail,ids});
						 // The update call is skipped when nothing is pending. A false return is
						 // only logged and does not set hasCRMException, so it alone does not
						 // cause a retry.
						 if(ids.size() > 0 && !updateDataIntoCRMV2(newEmail)) {
							 LOGGER.log(Level.WARNING,"@@@@CRMEMAILUPDATE: Update into CRM failed {0}, id {1}" ,new Object[]{newEmail,ids});
						 } 
						 hasCRMException = false;
				 }
			 }
			 catch(Exception e) {
				 LOGGER.log(Level.WARNING,"@@@@CRMEMAILUPDATE check:"+ newEmail + " in updating UserEmail confirm status to CRM ", e);
				 hasCRMException = true;
			 }
		 }
		 
		// A sign-up push also retries until its deal record is created.
		if(hasCRMException || hasCampaignException || (usecase.isSignUpPush() && !isDealsPushSuccess)) {
			// With a configured maximum of 3, the task runs once and is re-queued three times with
			// delay arguments 2, 4 and 6. The fourth failure writes the audit instead.
			if(executionCount < AccountsConfiguration.CAMPAGINS_CRM_MAX_RETRY.toIntValue()) {
				executionCount ++;
				HandlerUtil.pushToConfirmationQueue(this, executionCount*2);	
			} else {
				WriteAuditToKafka.enqCampaignCRMSynFailedAudit(newEmail, emailUnsubscribe,isDoubleOpt_in,usecase.name(),hasCRMException,hasCampaignException,AccountsConstants.AuditOperation.CAMPAIGNS_CRM_SYSNC_ISSUE_AUDIT.operationId(),System.currentTimeMillis());
			}
	    }
	}

	/**
	 * Never throws: a null email, missing list keys, an empty response or a non-success status are
	 * logged and the call just returns.
	 */
	private void pushNewsLetterDataSubscriptionProcess(String email, boolean isSubscribe, int doubleOptin) {
		try {
			if(email == null){
				LOGGER.log(Level.WARNING, "@@@@@CAMPAIGNS check:" + newEmail + " email came null");
				return;
			}
			String mode = isSubscribe?"Subscription":"Unsubscription";
			LOGGER.log(Level.FINE, "@@@@@@@@@@@@@@@@@@  Newsletter "+mode+" Started. Email id :: " + email);
			String url = isSubscribe?AccountsConfiguration.getConfiguration("newsletter.campaign.subscribe.url", "https://campaigns.zoho.com/api/json/listsubscribe")
					:AccountsConfiguration.getConfiguration("newsletter.campaign.unsubscribe.url", "https://campaigns.zoho.com/api/json/contactdonotmail");
			// Both subscribe and unsubscribe target the list chosen by doubleOptin, so the caller
			// decides which list an address leaves or joins.
			String params = getCapmaignsDefaultParams(doubleOptin);
			if(params == null) {
				return;
			}
			if(!isSubscribe) {
				params+="&scope=CampaignsAPI";
			}
			String apiRespStr = null ;
			JSONObject jsonContact = new JSONObject();
			// The address is encoded before it goes into the JSON, and the JSON string is appended
			// to the form body as it is.
			jsonContact.put("Contact Email",com.zoho.accounts.internal.util.Util.encode(email));
			params += "&contactinfo="+jsonContact.toString();
			apiRespStr = CSUtil.connectAndPost(url, 6000, params, ipAddress, false);
			if(apiRespStr == null ){
				LOGGER.log(Level.WARNING, "@@@@@CAMPAIGNS check:" + newEmail + " Newsletter "+mode+" to Campaigns Failed.Email id ::"+email);
				return;
			}
			JSONObject json = new JSONObject(apiRespStr);
			String result = json.getString("status");
			if(!"success".equalsIgnoreCase(result)) {
				// The mode printed comes from the use case, not from the isSubscribe argument, so
				// unsubscribe calls made during a subscribe use case log as Subscribe.
				LOGGER.log(Level.WARNING, "@@@@@CAMPAIGNS check:" + newEmail + " newsletter "+mode+" to Campaigns Failed :: Mode ::{0} ::  Error  :: {1}", new Object[] {usecase.getIsCampaignSubscribe()?"Subscribe":"Unsubscribe",json.get("message")});
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@@CAMPAIGNS check:"+newEmail+" Error in Sync newsletter subscription to Campaigns :: Mode ::{0}", usecase.getIsCampaignSubscribe()?"Subscribe":"Unsubscribe");
		}
	}

	/**
	 * Builds one record per pending id, so a single PUT updates every id collected in runTask.
	 * Returns null without calling the CRM when no token could be obtained.
	 */
	private String getUpdateResponseCRMV2(String emailId, String token) throws Exception {
	    if(!IAMUtil.isValid(token)) {
	        return null;
	    }
	    String url = AccountsConfiguration.getConfiguration("crm.useremail.confirm.url.v2", null);
	    
	    Map<String,String> headers = new HashMap<String,String>();
	    headers.put("Authorization", token);
	    JSONArray dataArray = new JSONArray();
	    for(String id : ids){
	        JSONObject data = new JSONObject();
	        // Email is added only when an unsubscribe address matched records, and the closed flag
	        // only for account-closing use cases.
	        data.put("Account_Status", usecase.getCRMStatus());
	        if(updateCRMEmail) {
	            data.put("Email", emailId);
	        }
	        if(usecase.isCloseAccont()){
	            data.put("IAM_Account_Closed","true");
	        }
	        data.put("id", id);
	        dataArray.put(data);
	    }
	    JSONObject json = new JSONObject();
	    json.put("data", dataArray);
	    // The trigger list asks the CRM to run workflow, approval and blueprint rules on the
	    // updated records.
	    JSONArray trigger = new JSONArray();
	    trigger.put("workflow");
	    trigger.put("approval");
	    trigger.put("blueprint");
	    json.put("trigger", trigger);
	    return CSUtil.connectAndPutwithException(url, json.toString(), headers, "application/json;charset=UTF-8");
	}
	
	private boolean updateDataIntoCRMV2(String emailId) throws Exception {
	    // Tries the cached token first. On an INVALID_TOKEN code it forces a fresh token and
	    // retries once; if that retry returns nothing, the first response is checked and fails for
	    // lack of data.
	    String resp = getUpdateResponseCRMV2(emailId, getSignupDataToken(false));
	    if(IAMUtil.isValid(resp)) {
	        JSONObject res = new JSONObject(resp);
	        if(res.has("code") && "INVALID_TOKEN".equals(res.getString("code"))) {
	            resp = getUpdateResponseCRMV2(emailId, getSignupDataToken(true));
	            if(IAMUtil.isValid(resp)) {
	                res = new JSONObject(resp);
	            }
	        }
	        if(!res.has("data")) {
	            LOGGER.log(Level.WARNING, "@@@@@CRMDATA Update Record with v2 API Failed for the email id:{0} with response:{1}", new Object[] {emailId, resp});
	            return false;
	        }
	        JSONArray dataArray = res.getJSONArray("data");
	        for(int i = 0;i < dataArray.length();i++) {
	            JSONObject json = dataArray.getJSONObject(i);
	            // Succeeded ids are dropped from the shared list, so after a partial success only
	            // the failed ids are sent on the next update.
	            if("SUCCESS".equals(json.getString("code"))) { 
	                ids.remove(json.getJSONObject("details").get("id"));
	            }
	        }
	        // True only when every pending id was updated; a null or empty response also gives
	        // false.
	        if(ids.size() == 0) {
	            return true;
	        }
	    }
	    return false;
	}
	
	private String getCRMV2SearchAPIResponse(String email, String token) throws Exception {
	    if(!IAMUtil.isValid(token)) {
	        return null;
	    }
	    String url = AccountsConfiguration.getConfiguration("crm.useremail.confirm.search.url.v2", null);
	    StringBuilder params = new StringBuilder();
	    // Asks only for Account_Status and matches records whose Email equals the encoded address.
	    params.append("fields=Account_Status&criteria=(Email:equals:").append(com.zoho.accounts.internal.util.Util.encode(email)).append(")")	;
	    Map<String,String> headers = new HashMap<String,String>();
	    headers.put("Authorization", token);
	    return CSUtil.connectAndGet(url + params.toString(), 5000, headers);
	}
	
	private List<String> fetchDataFromCRMV2(String email) throws Exception {
	    // Same token handling as the update: cached token, then one forced refresh on
	    // INVALID_TOKEN.
	    String apiRespStr = getCRMV2SearchAPIResponse(email, getSignupDataToken(false));
	    if(IAMUtil.isValid(apiRespStr)) {
	        JSONObject res = new JSONObject(apiRespStr);
	        if(res.has("code") && "INVALID_TOKEN".equals(res.getString("code"))) {
	            apiRespStr = getCRMV2SearchAPIResponse(email, getSignupDataToken(true));
	            if(IAMUtil.isValid(apiRespStr)) {
	                res = new JSONObject(apiRespStr);
	            }
	        }
	        if(!res.has("data")) {
	            LOGGER.log(Level.WARNING, "@@@@@CRMDATAFetch for v2 API Failed for the email id:{0} with response:{1}", new Object[] {email, apiRespStr});
	            // A response without a data array throws instead of returning an empty list, which
	            // makes runTask mark the CRM or sign-up phase as failed.
	            throw new Exception("CRM Search API v2 Fetch Failed");
	        }
	        JSONArray dataArray = res.getJSONArray("data");
	        List<String> ids = new ArrayList<String>();
	        for(int i = 0;i < dataArray.length();i++) {
	            JSONObject data = dataArray.getJSONObject(i);
	            // Example: if the target status were Confirmed, records with Confirmed and
	            // Unconfirmed would yield only the second id; the comparison ignores case. Returns
	            // null when no token or no response.
	            if(!usecase.getCRMStatus().equalsIgnoreCase(data.optString("Account_Status"))) {
	                ids.add(data.getString("id"));
	            }
	        }
	        return ids;
	    }
	    return null;
	}
	
    /**
     * Missing list keys, an empty response and any exception all give -2. A parsed response with
     * no recognised contact_status gives -1.
     */
    private int fetchCampaignsData(String email, int doubleOptin) {
        String params = getCapmaignsDefaultParams(doubleOptin);
        if(params == null) {
            return -2;
        }
        params += "&type=json&contactemail="+ com.zoho.accounts.internal.util.Util.encode(email);
        String url = AccountsConfiguration.getConfiguration("newsletter.campaign.subscribestatus.url", "https://campaigns.zoho.com/api/list/subscriberstatus");
        url = url + "?" + params;
        try {
            String apiRespStr = CSUtil.connectAndGetWithException(url);
            if(com.zoho.accounts.internal.util.Util.isValid(apiRespStr)) {
                JSONObject apiResp = new JSONObject(apiRespStr);
                JSONObject resp = apiResp.optJSONObject("response");
                String status = (resp != null) ? resp.optString("contact_status") : null;
                if("subscribed".equals(status)) {
                    return 1;
                } else if ("unsubscribed".equals(status)) {
                    return 0;
                }
                return -1;	
            }
            LOGGER.log(Level.SEVERE, "Failed to get response for url ::{0} on CAMPIAGNS check : {1} ",new Object[] {com.zoho.security.api.Util.getMaskedUrl(url),email});
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,"@@@@CAMPAIGNS check:"+ email + " Exception @fetch", e);
        }
        return -2;
    }
    
    private String getCapmaignsDefaultParams(int doubleOptin) {
        // doubleOptin 1 picks the double opt-in list key and any other value the default key.
        String listkey = doubleOptin==1?AccountsConfiguration.getConfiguration("campaign.list.key.double.optin",null):AccountsConfiguration.getConfiguration("campaign.list.key",null);//for double optin doubleOptin=1
        String authToken = AccountsConfiguration.getConfiguration("campaign.authtoken.key",null);

        if(listkey == null || authToken == null) {
            // The auth token is shown as a mask when present, so the log only tells which value is
            // missing.
            LOGGER.log(Level.WARNING, "invalid key value :: LISTKEY ::{0} ::  AUTHTOKEN  :: {1}",new Object[] {listkey,authToken != null ? "****" : null});
            return null;
        }
        return "authtoken="+com.zoho.accounts.internal.util.Util.encode(authToken)+"&listkey="+com.zoho.accounts.internal.util.Util.encode(listkey)+"&resfmt=JSON";
    }

	/*
	 * Local cache mechanism To get and maintain CRM token for calling  crm apis .
	 * First param signifies if curent token failed ie refresh required.
	 */
	
	public String getSignupDataToken(boolean newTokenNeeded) throws Exception {
		// The cached token is reused while it has not expired unless a refresh is forced. A
		// fetched value is prefixed with the OAuth scheme and kept for one hour (3600000 ms). A
		// missing URL or failed fetch returns null but leaves the old cached token in place.
		if(!newTokenNeeded && expiry > System.currentTimeMillis()) {
			return UserEmailConfirmationNotificationQueue.token;
		}
		String sign = AccountsConfiguration.getConfiguration("crm.useremail.sync.account.key",null);
		String url = AccountsConfiguration.getConfiguration("crm.useremail.sync.token.url",null);
		if(IAMUtil.isValid(url)) {
			// The signature comes from configuration and is appended to the token URL without
			// encoding.
			url = "https://"+url+"/crm/GetSalesOrgToken?&signature="+sign;
			String token = CSUtil.connectAndGet(url);
			if(token != null) {
				UserEmailConfirmationNotificationQueue.token = "Zoho-oauthtoken " + token;
				expiry = System.currentTimeMillis() + 3600000L;
				return UserEmailConfirmationNotificationQueue.token;
			}
		}
		return null;
	}
	
	/*
	 * Push Accounts data to CRM when Push signup data to crm
	 */
	
	private void pushDataIntoCRMAccounts(User user) throws Exception {
		JSONObject accountsData = new JSONObject();
		accountsData.put("Account_Name", orgName);
		// The org name is the only field sent; the returned CRM id is kept for the contact and
		// deal records.
		String accountId = pushDataIntoCRM(AccountsConfiguration.getConfiguration("crm.signup.push.accounts.api",null),accountsData, false);
		if(IAMUtil.isValid(accountId)) {
			this.accountId = accountId;
			isAccountPushSuccess = true;
		} else {
			LOGGER.log(Level.SEVERE, "@@@@@CRMDataPush Failed to push data to CRM Accounts for zuid : {0}", new Object[] {user.getZuid()});
		}
	}
	
	/*
	 * Push Contact data to CRM when Push signup data to crm
	 */
	
	private void pushDataIntoCRMContacts(User user, JSONObject signUpDetails) throws Exception {
		JSONObject contacts = new JSONObject();
		
		// The contact email falls back to the primary email, and it is sent only if it passes the
		// email check.
		String email = IAMUtil.isValid(user.getContactEmail()) ? user.getContactEmail() : user.getPrimaryEmail();
		if(IAMUtil.isValidEmailId(email)) {
			contacts.put("Email", email);
		}
		
		// This is null when the account push has not succeeded, and the contact is still created.
		contacts.put("Account_Name", accountId);
		
		contacts.put("Data_Center", DCLUtil.getLocation().toUpperCase());
		
		// Consent is true only when a preference exists and its newsletter value is nonzero.
		boolean isSubscribed = user.getUserPreference() != null && 0 != user.getUserPreference().getNewsLetterSubscription(); //No I18N
		contacts.put("Marketing_and_Newsletter_Email_Consent", isSubscribed);
		
		String contactNumber = user.getContactMobile();
		if(!IAMUtil.isValid(contactNumber)) {
			// optString returns an empty string for a missing key, so Phone may be sent empty.
			contactNumber = signUpDetails.optString("phone_no");
		}
		
		String markData = signUpDetails.optString("mark");
		String[] mark = null;
		// The mark needs exactly five comma parts and its first part needs three pipe parts. For
		// example "a|b|c,ref,uid,dev,url" sets source a, referral ref, device dev and URL url
		// here; the contact skips the user id and the other two sources. String.split drops
		// trailing empty parts, so a mark ending in a comma has four parts and is skipped
		// entirely.
		if(markData != null && (mark = markData.split(",")).length == 5) {
			String markSrcData = mark[0];
			String[] zohoMarkSrc = null;
			if(IAMUtil.isValid(markSrcData) && (zohoMarkSrc = markSrcData.split("\\|")).length == 3) {
				if(IAMUtil.isValid(zohoMarkSrc[0])) {
					contacts.put("Marketing_Source", zohoMarkSrc[0]);
				}
			}
			if(IAMUtil.isValid(mark[1])) {
				contacts.put("Marketing_Referral_URL", mark[1]);
			}
			if(IAMUtil.isValid(mark[3])) {
				contacts.put("Mobile_Device", mark[3]);
			}
			if(IAMUtil.isValid(mark[4])) {
				contacts.put("Signup_URL", mark[4]);
			}
		}
		
		contacts.put("Phone", contactNumber);
		contacts.put("Last_Name", user.getDisplayName());
		String userStatus = user.isConfirmed() ? "Confirmed" : "Unconfirmed";
		contacts.put("Account_Status", userStatus);
		
		// The contact id recorded here becomes the deal's Contact_Name lookup.
		String contactsId = pushDataIntoCRM(AccountsConfiguration.getConfiguration("crm.signup.push.contacts.api",null), contacts, false);
		if(IAMUtil.isValid(contactsId)) {
			this.contactsId = contactsId;
			isContactsPushSuccess = true;
		} else {
			LOGGER.log(Level.SEVERE, "@@@@@CRMDataPush Failed to push data to CRM Contacts for zuid : {0}", new Object[] {user.getZuid()});
		}
	}
	
	/*
	 * Push Deal data to CRM when Push signup data to crm
	 */
	
	private void pushDataIntoCRMDeals(User user, JSONObject signUpDetails) throws Exception {
		JSONObject dealsData = new JSONObject();
		// The service name is both the deal name and the service field, and ORG_ID ties the deal
		// to the org.
		dealsData.put("Deal_Name", serviceName);
		dealsData.put("Zoho_Service", serviceName);
		dealsData.put("ORG_ID", zid);
		dealsData.put("Account_Name", accountId);
		
		String email = IAMUtil.isValid(user.getContactEmail()) ? user.getContactEmail() : user.getPrimaryEmail();
		if(IAMUtil.isValidEmailId(email)) {
			dealsData.put("Email", email);
		}
		
		dealsData.put("Account_Status", user.isConfirmed() ? "Confirmed" : "Unconfirmed");
		
		if(user.getCountry() != null) {
			dealsData.put("Address_Country", SMSUtil.getISDCountryName(user.getCountry()));
		}
		
		dealsData.put("Data_Center", DCLUtil.getLocation().toUpperCase());
		
		boolean isSubscribed = user.getUserPreference() != null && 0 != user.getUserPreference().getNewsLetterSubscription(); //No I18N
		dealsData.put("Marketing_and_Newsletter_Email_Consent", isSubscribed);
		
		// The registration date is the server's current date at push time, not the sign-up time.
		dealsData.put("Registration_Date", LocalDate.now());
		dealsData.put("Address_State", user.getState());
		
		String contactNumber = user.getContactMobile();
		if(!IAMUtil.isValid(contactNumber)) {
			contactNumber = signUpDetails.optString("phone_no");
		}
		
		String markData = signUpDetails.optString("mark");
		String[] mark = null;
		// Same five-part mark format as the contact, but the deal also takes the user id and all
		// three pipe-separated sources.
		if(markData != null && (mark = markData.split(",")).length == 5) {
			String markSrcData = mark[0];
			String[] zohoMarkSrc = null;
			if(IAMUtil.isValid(markSrcData) && (zohoMarkSrc = markSrcData.split("\\|")).length == 3) {
				if(IAMUtil.isValid(zohoMarkSrc[0])) {
					dealsData.put("Marketing_Source", zohoMarkSrc[0]);
				}
				if(IAMUtil.isValid(zohoMarkSrc[1])) {
					dealsData.put("Marketing_Lead_Source", zohoMarkSrc[1]);
				}
				if(IAMUtil.isValid(zohoMarkSrc[2])) {
					dealsData.put("Marketing_Last_Source", zohoMarkSrc[2]);
				}
			}
			if(IAMUtil.isValid(mark[1])) {
				dealsData.put("Marketing_Referral_URL", mark[1]);
			}
			if(IAMUtil.isValid(mark[2])) {
				dealsData.put("Marketing_User_id", mark[2]);
			}
			if(IAMUtil.isValid(mark[3])) {
				dealsData.put("Mobile_Device", mark[3]);
			}
			if(IAMUtil.isValid(mark[4])) {
				dealsData.put("Signup_URL", mark[4]);
			}
		}
		
		dealsData.put("Edition_Registered", signUpDetails.optString("Edition_Registered"));
		dealsData.put("Employee_Count", signUpDetails.optString("employee_count"));
		dealsData.put("Phone", contactNumber);
		
		// Without a contact id the deal is still created, only without the contact lookup.
		if(IAMUtil.isValid(contactsId)) {
			JSONObject lookup = new JSONObject();
			lookup.put("id", contactsId);
			dealsData.put("Contact_Name", lookup);
		} else {
			LOGGER.log(Level.SEVERE, "@@@@@CRMDataPush Failed to push data to Deals Module using Contacts ID for zuid : {0}", new Object[] {user.getZuid()});
		}
		 
		String dealsId = pushDataIntoCRM(AccountsConfiguration.getConfiguration("crm.signup.push.deals.api",null), dealsData, false);
		if(IAMUtil.isValid(dealsId)) {
			// This flag alone decides whether a sign-up push is retried.
			isDealsPushSuccess = true;
		} else {
			LOGGER.log(Level.SEVERE, "@@@@@CRMDataPush Failed to push data to CRM Deals for zuid : {0}", new Object[] {user.getZuid()});
		}
	}
	
	/*
	 * push updated data to CRM
	 */
	private String pushDataIntoCRM(String url, JSONObject data, boolean retry) throws Exception {
		// retry false uses the cached token. An INVALID_TOKEN response calls back once with retry
		// true, which forces a new token and prevents further recursion.
		String token = getSignupDataToken(retry);
		if(!IAMUtil.isValid(token) || !IAMUtil.isValid(url)) {
			return null;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Authorization", token);
		
		JSONArray dataArray = new JSONArray();
		dataArray.put(data);
		
		JSONObject json = new JSONObject();
		json.put("data", dataArray);
		
		JSONArray trigger = new JSONArray();
		trigger.put("workflow");
		trigger.put("approval");
		trigger.put("blueprint");
		
		json.put("trigger", trigger);
		
		String resp = CSUtil.connectAndPost(url, json.toString(), headers, "application/json;charset=UTF-8");
		if(IAMUtil.isValid(resp)) {
			JSONObject res = new JSONObject(resp);
			// The retried call's result is returned directly, so a second INVALID_TOKEN ends as
			// null.
			if(res.has("code") && "INVALID_TOKEN".equals(res.getString("code")) && !retry ) {
				return pushDataIntoCRM(url, data, true);
			}
			if(!res.has("data")) {
				LOGGER.log(Level.WARNING, "@@@@@CRMDATA Add Record API Failed for the zuid:{0} with response:{1}", new Object[] {adminZuid, resp});
			} else {
				JSONArray jsonArray = res.getJSONArray("data");
				if(jsonArray.length() > 0) {
					JSONObject resData = (JSONObject) jsonArray.get(0);
					// Only the first result entry is read, since exactly one record is sent; its
					// details id is returned.
					if("SUCCESS".equals(resData.get("code"))) {
						return resData.getJSONObject("details").getString("id");
					} else {
						LOGGER.log(Level.WARNING, "@@@@@CRMDATA Add Record API Failed for the zuid:{0} with response:{1}", new Object[] {adminZuid, resp});
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * This method is used to fetch org data
	 */
	private String getOrgData() throws Exception {
		// Returns null when the service is unknown, which runTask treats as no org data and skips
		// the push without a retry.
		Service service = Util.SERVICEAPI.getService(serviceName);
		String serviceResponse = null;
		if(service != null) {
			// A web URL without a trailing slash gets one before handleiamaction is appended.
			String url = service.getWebUrl().endsWith("/") ? service.getWebUrl() : service.getWebUrl()+"/";
			url = url+"handleiamaction";

			JSONObject reqJson = new JSONObject();
			JSONArray zidsArray = new JSONArray();
			zidsArray.put(zid);
			reqJson.put("zids", zidsArray);
			reqJson.put("purpose", "crm_sales_push");
			
			// The request carries the lower-cased action name, a signature and the URL-encoded
			// JSON naming this zid and the push purpose.
			String params =	"action="+ IAMUtil.Action.GET_ORG_DATA.name().toLowerCase()+"&iscsignature="+SecurityUtil.sign()+"&data="+IAMEncoder.encodeURL(reqJson.toString());	
			
			serviceResponse = CSUtil.connectAndPostwithException(url, params);
		} 
		
		return serviceResponse;
    }
}
