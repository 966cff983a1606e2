package com.zoho.accounts.scheduler;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.ResourceException;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Syncs the newsletter subscription status of users from the Campaigns subscriber changes API.
 * Only changes between the last stored sync time and now are fetched.
 */
public class NewsletterSubscribtionUpdate extends SchedulerSetUp 
{
	private static final Logger LOGGER = Logger.getLogger(NewsletterSubscribtionUpdate.class.getName());
	/** Configuration name under which the last sync time with Campaigns is stored. */
	private static final String FROM_TIME_NAME = "campaigns.getsubscribers.fromtime";
	
	@Override
	public void run(long id) throws Exception 
	{
		LOGGER.log(Level.FINE,"@@@@NEWSLETTER getsubscriberchanges API : Scheduler started. Id - {0}, Current time - {1}", new Object[]{id, new Date()});
        try 
        {
        	int count = 0;
        	/** Sync only when the newsletter API is enabled */ 
        	if("true".equals(AccountsConfiguration.getConfiguration("campaign.newsletter.api.enabeled","false")))
        	 count = updateNewsletterSubscriptionFromCampaign();
            LOGGER.log(Level.FINE,"@@@@Newsletter Subscription details synched campaigns to iam : Scheduler finished. Id - {0}, Current time - {1}, No of users subscription and unsubscription - {2}", new Object[]{id, new Date(), count});
        } 
        catch (Exception ex) 
        { 
        	LOGGER.log(Level.WARNING,"@@@@Newsletter Subscription details synched campaigns to iam: Scheduler exception. Id - {0}, Current time - {1}, Exception - {2}", new Object[]{id, new Date(), ex});
            String subject = "Exception at Newsletter Subscription details synched campaigns to iam scheduler ("+IAMUtil.getDomain(Util.getIAMURL())+")";
            com.zoho.accounts.internal.util.Util.sendAlarm(subject,ex.getMessage());
            // The exception is rethrown after the alarm, so the scheduler sees the run as failed.
            throw ex;
        }
	}

    /** Updates the newsletter subscription preference of users from the Campaigns subscriber changes
	 * of both lists, and stores the current time as the next sync start after successful responses for both lists.
	 * @return count of updated users
	 * @throws ResourceException 
	 */
	public static int updateNewsletterSubscriptionFromCampaign() throws ResourceException
	{
		long currentTime = System.currentTimeMillis();
		AppResourceProto.App.Configuration conf = AppResource.getConfigurationURI("AaaServer",FROM_TIME_NAME).GET();
		/** Without a stored sync time, start from one hour ago */
		String fromTime = (conf == null)?(currentTime - (60 * 60 * 1000)+""):(conf.getConfigValue());
		int timeout = 6000;
		String apiRespStr  = null;
		String url = AccountsConfiguration.getConfiguration("newsletter.campaign.list.url","https://campaigns.zoho.com/api/getsubscriberschanges"); //get  url
		// Index 0 is the first list and index 1 is the double opt-in list. The value mapping below
		// depends on this order.
		String[] listkey = new String[]{AccountsConfiguration.getConfiguration("campaign.list.key","--"),AccountsConfiguration.getConfiguration("campaign.list.key.double.optin","--")}; 
		String authToken =  AccountsConfiguration.getConfiguration("campaign.authtoken.key","--");
		int count = 0;
		boolean allSucceeded = true;
		for(int j = 0; j < listkey.length; j++) 
		{
			// Both lists use the same fromTime and currentTime window, read once before the loop.
			String params = "authtoken="+ Util.encode(authToken)+"&listkey="+Util.encode(listkey[j])+"&fromtime="+fromTime+"&totime="+currentTime+"&resfmt=JSON&sort=asc"; 	
			apiRespStr = CSUtil.connectAndGet(url+"?"+params ,  timeout);
			if(apiRespStr == null)
			{ 
				LOGGER.log(Level.FINE,"@@@@@@@@@@@@@@@@ Newsletter subscription and unsubscription sceduler :: response null from campaign  @@@@@@@@@@@@@@@");
				allSucceeded = false;
			}
			else
			{
				JSONObject json;
				try 
				{
					json = new JSONObject(apiRespStr);
					String result = json.get("status").toString(); 
					boolean isSuccess = (result.equalsIgnoreCase("success"))?true:false;
					allSucceeded = allSucceeded && isSuccess;
					if(isSuccess) 
					{
						JSONArray listOfDetails = new JSONArray(json.get("list_of_details").toString()); 
					    for(int i =0; i< listOfDetails.length(); i++) 
					    {
						JSONObject innerJson = listOfDetails.getJSONObject(i);
						String subscriptionStatus= innerJson.getString("subscribers_status");
						String email_id = innerJson.getString("contact_email");
						/** subscribed on the first list (1), on the double opt-in list (3), otherwise 0 */
						int value = ((subscriptionStatus.equals("subscribed") && j == 0) ? 1 : ((subscriptionStatus.equals("subscribed") && j ==1) ? 3 :0));
						if(Util.isValid(email_id))
						{
							User user = Util.USERAPI.getUser(email_id);
							if(user != null)
							{
								String zaid = user.getZaid();
								String zuid = user.getZUID()+"";
								AccountsProto.Account.User.Preference  subscription= Accounts.getPreferenceURI(zaid,zuid).GET();
								// A POST is made only when the preference is missing or differs,
								// so unchanged users are not counted.
								if(subscription == null || subscription.getNewsLetterSubscription() !=  value)
								{
									
									try
									{
										Accounts.getPreferenceURI(zaid,zuid).POSTONPUT(AccountsProto.Account.User.Preference.newBuilder().setNewsLetterSubscription(value).build());
										count++;
									}
									catch(Exception e)
									{
										// A failed update for one user is logged and skipped, and
										// the sync time is still advanced.
										LOGGER.log(Level.WARNING,"@@@@@@@@@@@@@@@@@@@@@   Error while update newsletter @@@@@@@@@@@@@@@@@@@@@@@",e);
									}
								}
							}
						}
					}
					// store the current time as the next sync start once both lists have succeeded
					if(allSucceeded && j == listkey.length - 1)
					{
					AppResourceProto.App.Configuration.Builder builder = AppResourceProto.App.Configuration.newBuilder();
					builder.setConfigName(FROM_TIME_NAME);
					builder.setConfigValue(String.valueOf(currentTime));
					AppResource.getConfigurationURI("AaaServer",FROM_TIME_NAME).POSTONPUT(builder.build()); 
					}
				  }
			    }
				catch(Exception e) 
				{
					LOGGER.log(Level.WARNING,"@@@@@@@@@@@@@@@@@@ NEWSLETTER SCHEDULER ERROR @@@@@@@@@@@@@@@@@@@@@@",e);
					allSucceeded = false;
				}
			}
		}
	    return count;
	}
}
