package com.zoho.acs.api;

import com.zoho.acs.common.JSONDataWraper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class represents the push notification details.<br><br>
 * 
 */
public class UnsPush {
	/**
	 * Message limit in UTF-8 bytes. Longer messages are trimmed to about this size and then "..."
	 * is appended.
	 */
	private static final int MAX_ALERT_LENGTH = 150;
	/** 
	 * Max Additional info length for all platforms common
	 **/
	private static final int MAX_ADDINFO_LENGTH_COMMON = 3072;
	/** 
	 * Max additional info length for iOS
	 **/
	private static final int MAX_ADDINFO_LENGTH_IOS = 3072;
	/** 
	 * Max additional info length for Android
	 **/
	private static final int MAX_ADDINFO_LENGTH_ANDROID = 3072;
	/**
	 * The platform inner classes write into this same table, each under its own key prefix
	 * ("IOS.", "AND.", "baidu.", "WIN.").
	 */
	private Hashtable data = new Hashtable();

	/** 
	 * UnsPush Constructor <br>
	 * 
	 * @param msg
	 * 			body of the message<br>
	 * 
	 */
	public UnsPush(String msg) {
		try {
			// The length is measured in UTF-8 bytes, not characters, so a 100-character message at
			// 3 bytes per character (300 bytes) is over the limit.
			int mlen = msg.getBytes("UTF-8").length;
			if(mlen > MAX_ALERT_LENGTH)
			{
				// The trimmed result can end a couple of bytes either side of the limit, and the
				// appended "..." adds 3 more bytes.
				msg = trimStringToSpecifiedBytes(msg,MAX_ALERT_LENGTH)+"...";
			}
			// If getBytes throws, this put is skipped and the push has no "msg" entry.
			data.put("msg", msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets a reference ID for this push, which will be used to track the status of this push notification using pushStatus and messageStatus API
	 * 
	 * @param rfid reference ID for this push notification
	 */
	public void setReferenceID(String rfid)
	{
		// A null id is ignored and leaves any earlier id in place.
		if(rfid != null)
		{	
			data.put("rfid", rfid);
		}
	}
	
	/**
	 * Gets the reference ID that was set for this push notification
	 * 
	 * @return referenceID of push notification
	 */
	public String getReferenceID()
	{
		return (String)data.get("rfid");
	}

	/**
	 * Specifies the type of push notification<br>
	 * <br>
	 * Supported types are Alert (10) and Background(5) \n
	 * <br>
	 * 
	 * <b>Note:</b><br>
	 * <br>
	 * Background Notification support for Android/iOS<br>
	 * 
	 * <a target='_blank' href='https://developers.google.com/mobile-ads-sdk/docs/admob/android-quick-start#alternative_versions_of_the_admob_sdk'>Android Docs</a><br>
	 * <a target='_blank' href='https://developer.apple.com/library/ios/documentation/iPhone/Conceptual/iPhoneOSProgrammingGuide/Inter-AppCommunication/Inter-AppCommunication.html'>iOS Docs</a><br><br>
	 *
	 * Windows does not support Background notification type<br><br>
	 * 
	 * Background Notification allows the app to perform some tasks after the app is suspended in the background.
	 * You have to handle <b>didReceiveNotification</b> in iOS AppDelegate to receive this background notification<br><br>
	 * <pre><code>
	 * - (void)ZSSApplication:(ZSSApplication *)application didReceiveNotification:(NSDictionary *)notificaitonObj{
	 *    NSString *msg = [notificaitonObj valueForKey:@"msg"];  
	 *    NSString *rfid = [notificaitonObj valueForKey:@"rfid"];
	 *    NSString *payload = [notificaitonObj valueForKey:@"payload"];
	 *    NSDictionary *addInfo = [notificaitonObj valueForKey:@"addInfo"];
	 *    NSLog(@"message : %@ referenceID : %@  payload : %@ addInfo : %@",msg, rfid, payload, addInfo);
	 *}
	 *</code></pre>
	 * 
	 * 
	 * @param type - Alert/Background(iOS) or silent push notification(Android/Windows)
	 * 
	 */
	public void setType(String type) {
		data.put("type", type);
	}

	/**
	 * Adds additional data for this push notification<br><br>
	 * <br>
	 * 
	 * @param info - additional information must be a String or JSONObject or JSONArray or Boolean or Integer or Long or Double(any nexted combination of this dataTypes)<br>
	 * 
	 * @see UnsPush#setType(String)
	 * @see UnsPush#getAdditionalInfo()
	 * @see UnsPush#checkAdditionalInfoSize(Object)
	 *
	 * @return if info added successfully, the return value is 1. If the info size not 
	 * 		   enough then it returns remaining count to add into the push.
	 */
	public int setAdditionalInfo(Object info) {

		// Returns 1 when the info is stored, 0 for null info or an error, and otherwise a negative
		// number: the bytes over the limit.
		try {
			if (info == null) {
				return 0;
			}

			// The info is stored as serialized JSON text and checked by its UTF-8 byte size.
			String strInfo = JSONDataWraper.getString(info);
			int mlen = strInfo.getBytes("UTF-8").length;
			if (mlen <= MAX_ADDINFO_LENGTH_COMMON) {
				data.put("addInfoCommon", strInfo); // No i18N
				return 1;
			}
			// For example, 3100 bytes gives 3072 - 3100 = -28, meaning 28 bytes must be removed.
			return (MAX_ADDINFO_LENGTH_COMMON - mlen);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Gets the additional info of the push
	 * @return addtionalInfo - Additional info assigned to this push
	 */
	public Object getAdditionalInfo() 
	{
		if(data.get("addInfoCommon")!=null)
		{
			// Turns the stored JSON text back into an object, so the caller gets a new object
			// rather than the one passed in.
			return JSONDataWraper.getObject((String)data.get("addInfoCommon"));
		}
		return null;
	}

	/**
	 * sets the time till which a notification has to be retained in 
	 * message queue providers if the user is in offline state
	 * <br><br>
	 * 
	 * Note : APNs and GCM also used the same to determine for how long to retain the notification.<br>
	 * If a notification is pushed to offline client, 
	 * it can be stored for this configured amount of time in MQ providers. If not retrieved by the 
	 * client within this much time, it gets deleted in MQ providers.<br><br>
	 * It highly depends on APNs and GCM for documentations:<br>
	 * <a target='_blank' href='https://developers.google.com/cloud-messaging/concept-options#timetolive'>Android Docs</a><br>
	 * <a target='_blank' href='https://developer.apple.com/library/ios/documentation/NetworkingInternet/Conceptual/RemoteNotificationsPG/Chapters/ApplePushService.html#//apple_ref/doc/uid/TP40008194-CH100-SW1'>iOS Docs</a><br><br>
	 *  
	 * @param expiryTime
	 *            number of seconds for the notification to retained in MQ until sent to the respective client
	 */
	public void setExpiry(int expiryTime)
	{
		// Seconds, stored as a decimal string.
		data.put("expiryTime", ""+expiryTime); // No i18N
	}

	/**
	 * Checks for available byte count to add additional info to the push<br>
	 * <br>
	 *
	 * @param info - additional info must be a String or JSONObject or JSONArray or Boolean or Integer or Long or Double or null
	 *				 (any nexted combination of this dataTypes)<br>
	 * @see UnsPush#setAdditionalInfo(Object)
	 * @see UnsPush#checkAdditionalInfoSize(Object)
	 *
	 * @return if parsing and size calculation is success, the return value is remaining count
	 * 		   to add into the push. Returns -1 for error during the process.
	 */
	public int checkAdditionalInfoSize(Object info) {

		// Returns the bytes still free; a negative value means the info is over the limit. -1
		// means an error, which also collides with being exactly one byte over.
		try {
			String strInfo = JSONDataWraper.getString(info);
			int mlen = strInfo.getBytes("UTF-8").length;
			return (MAX_ADDINFO_LENGTH_COMMON - mlen);
		}catch (Exception e){
		}
		return -1;
	}


	/**
	 * Cuts the message down to roughly the given number of bytes (within two bytes either way),
	 * estimating the cut point from the average bytes per character.
	 */
	public String trimStringToSpecifiedBytes(String message,int bytesLength)
	{
	  // A result landing anywhere in [bytesLength-2, bytesLength+2] is accepted without further
	  // adjustment.
	  int minBytesLength =  bytesLength - 2;
	  int maxBytesLength =  bytesLength + 2;
	  int allowedBytesLength =  bytesLength;
	  
	    StringBuffer msgBuffer = new StringBuffer(message);
	    StringBuffer trimmedMsg = new StringBuffer(); 
	    try
	    {
	      // Uses the platform default charset, unlike the UTF-8 count in the constructor; the two
	      // can disagree.
	      int totalBytes = String.valueOf(msgBuffer).getBytes().length;
	      int stringLength = msgBuffer.length();
	      // Average bytes per character, rounded. For example, 300 bytes over 100 characters gives
	      // 3, so the first cut is at 150/3 = 50 characters.
	      int echCharByte = Math.round((float) totalBytes/stringLength);
	      // An empty message makes the average above NaN, which rounds to 0; the division here
	      // then throws, and the catch returns an empty string.
	      int index = (int) Math.round((double) allowedBytesLength/echCharByte);
	      // Keeps the first cut from going past the end of the message.
	      index = Math.min(index, stringLength);
	      trimmedMsg = new StringBuffer();
	      trimmedMsg.append(msgBuffer,0,index);      
	      int currentBytesUsed = String.valueOf(trimmedMsg).getBytes().length;
	      if(currentBytesUsed == allowedBytesLength)
	      {
	        return String.valueOf(trimmedMsg);
	      }
	      else if(currentBytesUsed < minBytesLength)
	      {
		    // Grows one character at a time until the minimum is reached; the result may end up
		    // past the maximum by up to one character's bytes.
		    while(currentBytesUsed < minBytesLength)
		    {
		      trimmedMsg.append(msgBuffer.charAt(index));
	          currentBytesUsed =  currentBytesUsed + Character.toString(msgBuffer.charAt(index)).getBytes().length;
	          index++;
	        }
	      }
	      else if(currentBytesUsed > maxBytesLength)
	      {
		    // Removes characters from the end until the result fits within the maximum.
		    while(currentBytesUsed > maxBytesLength)
		    {
		      index--;
	          // Counts per char, so a surrogate pair is split and each half is counted on its own.
	          currentBytesUsed =  currentBytesUsed - Character.toString(trimmedMsg.charAt(index)).getBytes().length;
	          trimmedMsg.delete(index, index+1);
	        }
	      }
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	    }
	    return String.valueOf(trimmedMsg);
	}
	/**
	 * iOS specific information
	 * <br>
	 * <br>
	 *
	 */
	public class IOS {
		/**
		 * setting this value would sent the given message to APNs and helps you to have a notification with large message data in iOS devices
		 *
		 * <br><br>
		 *
		 * <b>Note</b>:<br>
		 * <br>
		 * The message is first sent to APNs without any <b>msg</b> and then after getting device token to APNs,
		 * this large message is sent to
		 * <a href='https://developer.apple.com/library/ios/documentation/NetworkingInternet/Conceptual/RemoteNotificationsPG/Chapters/CommunicatingWIthAPS.html#//apple_ref/doc/uid/TP40008194-CH101-SW1'>
		 *  mutablenotification</a> Extension.
		 *
		 * <br>
		 *
		 *
		 * @param info - message (string) for longer text<br>
		 *
		 */
		public void overRideWithLargeMessage(String info) {
			if (info != null) {
				data.put("IOS.bigMsg", info); // No i18N
			}
		}

		/**
		 * Adds additional data for this push notification<br>
		 * <br>
		 *
		 * @param info - additional information must(optional) be a String or JSONObject or JSONArray or Boolean or Integer or Long or Double or null
		 *				 (any nexted combination of this dataTypes)<br>
		 * @see UnsPush.IOS#setAdditionalInfo(Object)
		 * @see UnsPush.IOS#checkAdditionalInfoSize(Object)
		 *
		 * @return 1 if the info was added, 0 for null info or an error during the process,
		 * 		   otherwise the (negative) remaining count to add into the push.
		 */
		public int setAdditionalInfo(Object info) {

			// Same contract as the outer setAdditionalInfo, but stored under "IOS.addInfo" against
			// the iOS limit.
			try {
				if (info == null) {
					return 0;
				}

				String strInfo = JSONDataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				if (mlen <= MAX_ADDINFO_LENGTH_IOS) {
					data.put("IOS.addInfo", strInfo); // No i18N
					return 1;
				}
				return (MAX_ADDINFO_LENGTH_IOS - mlen);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Checks for available byte count to add additional info to the push<br>
		 * <br>
		 *
		 * @param info - additional info must be a String or JSONObject or JSONArray or Boolean or Integer or Long or Double or null
		 *				 (any nexted combination of this dataTypes)<br>
		 * @see UnsPush.IOS#setAdditionalInfo(Object)
		 * @see UnsPush.IOS#checkAdditionalInfoSize(Object)
		 *
		 * @return if parsing and size calculation is success, the return value is remaining count
		 * 		   to add into the push. Returns -1 for error during the process.
		 */
		public int checkAdditionalInfoSize(Object info) {

			// The 0 or negative-versus-1 return caveats of the outer check apply here too.
			try {
				String strInfo = JSONDataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				return (MAX_ADDINFO_LENGTH_IOS - mlen);
			}catch (Exception e){
			}
			return -1;
		}

		/**
		 * Enable support for background refresh for iOS app Not supported after iOS10<br><br>
		 */
		public void enableBackgroundAppRefresh() {
			data.put("IOS.bgAppRefresh", "true"); // No i18N
		}

		/**
		 * Specifying this property with predefined actions by the iOS app as we
		 * have various actions(replyAction,acceptAction,rejectAction..etc), which can be
		 * configured by the ZSAPM in iOS, can be clicked without opening the app itself
		 * in the notification<br><br> <b>For example</b>: ReplyAction - which allow to
		 * reply the notification without opening the app.<br> <br> <b>Note :</b> <br>
		 * It works only in iOS 8 devices<br><br>
		 *
		 *
		 * @param categoryId
		 *            - the category name which has been configured in the iOS app<br>
		 *
		 */
		public void setCategory(String categoryId) {
			data.put("IOS.category", categoryId);
		}

		/**
		 * Sets the title of the notification
		 * @param title - title of the notification
		 */
		public void setTitle(String title) {
			data.put("IOS.title", title);
		}

		/**
		 * Sets the name of the sound file which has to be configured in the project
		 * @param filename - filename of the custom sound file
		 */
		public void playCustomSound(String filename) {
			data.put("IOS.soundfile", filename);
		}

		/**
		 * sets the key which holds the localized string
		 * <br> <br>
		 * <b>Note :</b> <br>
		 * It works only in iOS 8 devices<br><br>
		 * @param key
		 * 			key which is responsible to display the localized string in iOS 8 devices
		 * 			<br><br>
		 * @param values
		 * 			arguments that are specified in the key
		 *
		 */
		public void setI18nMessage(String key, ArrayList<String> values)
		{
			// A null or empty key sets nothing; values are stored only with a key and only when
			// non-empty.
			if(key!=null && !key.isEmpty())
			{
				data.put("IOS.I18nMsgKey",key);
				if(values!=null && values.size()!=0)
				{
					data.put("IOS.I18nMsgValues",values);
				}
			}
		}

		/**
		 * Suppresses the automatic badge auto badge update
		 */
		public void suppressBadge() {
			data.put("IOS.suppressBadge", "true");
		}

		/**
		 * Suppresses the notification sound of the this notification when the app is not in foreground
		 * <br><br>
		 */
		public void suppressSound() {
			data.put("IOS.disableSound", "true");
		}

		/**
		 * enables silent push notification in iOS<br><br>
		 */
		public void silentPush() {
			data.put("IOS.isSilentPush", "true");
		}
		/**
		 * enable the mutable-content key for Service Extensions
		 * <br>
		 * <br>
		 * <b>Note : </b>
		 * <br>
		 * it works only in iOS 10 devices and above
		 * <br>
		 * for further documentation configuration, please refer your platformSDK Docs
		 */
		public void setMutableContent() {
			data.put("IOS.mutableContent", "true");
		}
		/**
		 * Sets the thread ID for this notification, to group/identify the notification based on the ID given.
		 * <br>
		 * <br><b>Note : </b>
		 * <br>
		 * Applicable only for iOS 10 and above devices
		 * <br><br>
		 * @param threadId
		 * 				group/identifier for notification
		 */
		public void setThreadId(String threadId) {
			data.put("IOS.threadId", threadId);
		}

		/**
		 * Overrides the value that is sent in title at time of notification creation, if you need to specify a new one in its place
		 * <br>
		 * <br><b>Note : </b>
		 * <br>
		 * Not applicable for above iOS 10
		 * @param alertTitle
		 * 			your inteded title string for your notification
		 */
		public void setAlertTitle(String alertTitle) {
			if(alertTitle != null) {
				data.put("IOS.alertTitle",alertTitle);
			}
		}

		/**
		 * Sets the key which is responsible to render the title of the notification based on the locale (if key is defined in Localizable.strings)
		 * <br>
		 * <br><b>Note : </b>
		 * <br>
		 * Not applicable for iOS version below 10
		 * <br><br>
		 * for further documentation configuration, please refer your platformSDK Docs
		 * <br><br>
		 * @param alertTitleKey
		 * 			key which is responsible to display the localized string in iOS version above 10
		 * 			<br><br>
		 * @param alertTitleArguments
		 * 			arguments that are specified in the key
		 */
		public void setI18nAlertTitle(String alertTitleKey, ArrayList<String> alertTitleArguments) {
			// The title arguments are stored only when a key is present.
			if(alertTitleKey!=null && !alertTitleKey.isEmpty())
			{
				data.put("IOS.i18nAlertTitleKey",alertTitleKey);
				if(alertTitleArguments!=null && alertTitleArguments.size()>0) {
					data.put("IOS.i18nAlertTitleValues",alertTitleArguments);
				}
			}
		}

		/**
		 * Overrides the default alert subtitle message
		 * <br>
		 * <br><b>Note : </b>
		 * <br>
		 * Not applicable for iOS version below 10
		 * <br><br>
		 * @param alertSubTitle
		 * 		your intented message for your notification
		 */
		public void setAlertSubTitle(String alertSubTitle) {
			if(alertSubTitle != null)
				data.put("IOS.alertSubTitle",alertSubTitle);
		}
		/**
		 * Sets the key which is responsible to render the subtitle of the notification based on the locale (if key is defined in Localizable.strings)
		 * <br>
		 * <br><b>Note : </b>
		 * <br>
		 * Not applicable for iOS version below 10
		 * <br><br>
		 * for further documentation configuration, please refer your platformSDK Docs
		 * <br><br>
		 * @param alertSubTitleKey
		 * 			key which is responsible to display the localized string in iOS version above 10
		 * 			<br><br>
		 * @param alertSubTitleArguments
		 * 			arguments that are specified in the key
		 */
		public void setI18nAlertSubTitle(String alertSubTitleKey,ArrayList<String> alertSubTitleArguments) {
			// The subtitle arguments are stored only when a key is present.
			if(alertSubTitleKey!=null && !alertSubTitleKey.isEmpty())
			{
				data.put("IOS.i18nAlertSubTitleKey",alertSubTitleKey);
				if(alertSubTitleArguments!=null && alertSubTitleArguments.size()>0){
					data.put("IOS.i18nAlertSubTitleValues",alertSubTitleArguments);
				}
			}
		}

		/**
		 * Sets the multimedia info of the notification
		 * @param mediaURL - URL of the media
		 */
		public void setMultiMediaInfo(String mediaURL) {
			if(mediaURL!=null && !mediaURL.isEmpty())
				data.put("IOS.mmInfo", mediaURL);
		}

		/**
		 * Sets the launch image if your application is in terminated state and loaded with the notification
		 * <br>
		 * <br><b>Note : </b>
		 * <br>
		 * Applicable only for iOS 10 and above devices
		 * <br><br>
		 * @param launchImage
		 * 			the launch image apple requires
		 */
		 public void setLaunchImage(String launchImage){
			if(launchImage!=null && !launchImage.isEmpty()){
				data.put("IOS.launchImage", launchImage);
			 }
		 }

		/**
		 * Sets the key which can be modified for grouping messages in for your notification
		 * <br>
		 * <br><b>Note : </b>
		 * <br>
		 * Not applicable for iOS version below 12
		 * <br><br>
		 * for further documentation configuration, please refer your platformSDK Docs
		 * <br><br>
		 * @param summaryArgument
		 * 			key which can be modified
		 */
		public void setSummaryArgument(String summaryArgument){
			if(summaryArgument != null && !summaryArgument.isEmpty()){
				data.put("IOS.summaryArg",summaryArgument);
			}
		}

		/**
		 * Overrides the notification count for your notification
		 * <br><b>Note : </b>
		 * <br>
		 * Not applicable for iOS version below 12
		 * <br>
		 * <b>Note :</b>
		 * <br>
		 * It overrides the key summary argument
		 * <br><br>
		 * for further documentation configuration, please refer your platformSDK Docs
		 * <br><br>
		 * @param summaryArgCount
		 * 					new notification count for your notification
		 */
		public void setSummaryArgumentCount(int summaryArgCount){
			// Zero or negative counts are ignored.
			if(summaryArgCount>0) {
				data.put("IOS.summaryArgCount", ""+summaryArgCount);
			}
		}

		/**
		 * Use this key to decide which rich media UI is displayed on the notification
		 * <br>
		 * <br>
		 * <b>Note : </b>
		 * <br>
		 * Not applicable for iOS version below 12
		 *<br><br>
		 * for further documentation configuration, please refer your platformSDK Docs
		 *<br><br>
		 * @param targetContentId
		 * 					id of rich media to be displayed (the id is selected on Project )
		 */
		public void setTargetContentId(String targetContentId){
			if(targetContentId != null && !targetContentId.isEmpty()){
				data.put("IOS.targetContentId",targetContentId);
			}
		}
		/**
		 * Add this key to collapse previous notifications available in notification center given the same collapse key
		 * <br>
		 * <br>
		 * <b>Note:</b>
		 * <br>
		 * <br>
		 * collapse key must be fit under 64 bytes
		 * <br>
		 * <br>
		 * It is not available for iOS 12 or below devices
		 *<br><br>
		 * for further documentation configuration, please refer your platformSDK Docs
		 * <br><br>
		 * @param collapseId
		 * 				Collapse key interval for  grouping notification
		 * @return
		 * 		true if "collapseId of key property is set " or false if  collapseId more than 64 bytes
		 */
		public boolean setCollapseId(String collapseId){
			try
			{
				// At most 64 UTF-8 bytes; null, empty or longer ids return false and store
				// nothing.
				if(collapseId != null && !collapseId.isEmpty() && (collapseId.getBytes("UTF-8").length) < 65)
				{
					data.put("IOS.collapseId",collapseId);
				}
				else return false;
			}			
			catch(Exception e)
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Android specific information
	 * <br><br>
	 */
	public class Android {

		/**
		 * Adds additional data for this push notification<br><br>
		 * <br>
		 *
		 * @param info - additional information must be a String or JSONObject or JSONArray or Boolean or Integer or Long or Double or null
		 *				 (any nexted combination of this dataTypes)<br>
		 * @see UnsPush#setType(String)
		 * @see UnsPush#getAdditionalInfo()
		 * @see UnsPush#checkAdditionalInfoSize(Object)
		 *
		 * @return if info added successfully, the return value is 1. If the info size not
		 * 		   enough then it returns remaining count to add into the push.
		 */
		public int setAdditionalInfo(Object info) {
			// Same return contract as the outer method, stored under "AND.addInfo".
			try {
				if (info == null) {
					return 0;
				}

				String strInfo = JSONDataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				if (mlen <= MAX_ADDINFO_LENGTH_ANDROID) {
					data.put("AND.addInfo", strInfo); // No i18N
					return 1;
				}
				return (MAX_ADDINFO_LENGTH_ANDROID - mlen);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Checks for available byte count to add additional info to the push<br>
		 * <br>
		 *
		 * @param info - additional info must be a String or JSONObject or JSONArray or Boolean or Integer or Long or Double or null
		 *				 (any nexted combination of this dataTypes)<br>
		 * @see UnsPush#setAdditionalInfo(Object)
		 * @see UnsPush#checkAdditionalInfoSize(Object)
		 *
		 * @return if parsing and size calculation is success, the return value is remaining count
		 * 		   to add into the push. Returns -1 for error during the process.
		 */
		public int checkAdditionalInfoSize(Object info) {
			// Returns -1 on error, the same value as being exactly one byte over.
			try {
				String strInfo = JSONDataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				return (MAX_ADDINFO_LENGTH_ANDROID - mlen);
			}catch (Exception e){
			}
			return -1;
		}

		/**
		 * Sets the message type for Baidu push notification platform.
		 *
		 * Supports 2 types
		 * 0 - message
		 * 1 - notification
		 *
		 * @param msgType - message type
		 * @see #setBaiduNotificationBasicStyle(int)
		 * @see #setBaiduNotificationBuilderID(int)
		 * @see #setBaiduNotificationOpenStyle(int)
		 * @see #setBaiduOpenUrl(String)
		 * @see #setBaiduPackageContent(String)
		 * @see #setBaiduTitle(String)
		 */
		public void setBaiduMsgType(int msgType)
		{
			// The number is stored as a string; other values are passed on unchecked.
			data.put("baidu.msgType",""+msgType);
		}

		/**
		 * Set the builder id for this notification.
		 * <p>
		 *  It is necessary when the baidu.msgType is set to 1(notification).
		 *  Need to create the builder for notification in the notification settings section of the Baidu Cloud console.
		 * </p>
		 *
		 * @param ntfnBuilderId - notification builder id
		 * @see #setBaiduMsgType(int)
		 * @see #setBaiduNotificationBasicStyle(int)
		 * @see #setBaiduNotificationOpenStyle(int)
		 * @see #setBaiduOpenUrl(String)
		 * @see #setBaiduPackageContent(String)
		 * @see #setBaiduTitle(String)
		 */
		public void setBaiduNotificationBuilderID(int ntfnBuilderId)
		{
			data.put("baidu.notification_builder_id",""+ntfnBuilderId);
		}

		/**
		 * Set the basic style for this notification
		 *
		 * Basic Style means on which basic attributes to be included in the notification
		 *
		 * supports following basic style
		 *
		 *  int    NOTIFICATION_BASICSTYLE_ALL = 7;
		 *  // Default Style, Notification will be represented by system color scheme, and consists of sound, vibrations
		 *  int    NOTIFICATION_STYLE_DEFAULT = 0;
		 *  // Notification will be represented by system color scheme, and consists of sound, vibrations
		 *  int    NOTIFICATION_BASICSTYLE_FLAG = 1;
		 *  // Notification sound
		 *  int    NOTIFICATION_BASICSTYLE_SOUND = NOTIFICATION_BASICSTYLE_FLAG << 1;
		 *  // Notification vibration
		 *  int    NOTIFICATION_BASICSTYLE_VIBRATE = NOTIFICATION_BASICSTYLE_FLAG << 2;
		 *
		 * @param ntfnBasicStyle - basic style
		 * @see #setBaiduNotificationBuilderID(int)
		 * @see #setBaiduMsgType(int)
		 * @see #setBaiduNotificationOpenStyle(int)
		 * @see #setBaiduOpenUrl(String)
		 * @see #setBaiduPackageContent(String)
		 * @see #setBaiduTitle(String)
		 */
		public void setBaiduNotificationBasicStyle(int ntfnBasicStyle)
		{
			data.put("baidu.notification_basic_style",""+ntfnBasicStyle);
		}

		/**
		 * Set the open style for this notification
		 *
		 * Open Style means behaviour of clicking the notification received
		 *
		 * Supported open styles are
		 *  int    NOTIFICATION_OPENTYPE_PACKAGES = 1;  //  android bouncing of the app specified in the BaiduOpenUrl
		 *  int    NOTIFICATION_OPENTYPE_URL = 2;       //  web view of the url specified in the BaiduOpenUrl
		 *  int    NOTIFICATION_OPENTYPE_RICHMEDIA = 3; //  pop-up of the web view of the url specified in the BaiduOpenUrl
		 *
		 * @param openType - open type for the notification
		 * @see #setBaiduOpenUrl(String)
		 * @see #setBaiduPackageContent(String)
		 * @see #setBaiduTitle(String)
		 * @see #setBaiduMsgType(int)
		 * @see #setBaiduNotificationBasicStyle(int)
		 * @see #setBaiduNotificationBuilderID(int)
		 */
		public void setBaiduNotificationOpenStyle(int openType)
		{
			data.put("baidu.open_type",""+openType);
		}

		/**
		 * Set the open url for this notification
		 *
		 * Note : Make sure that {@link #setBaiduNotificationOpenStyle(int)} is set
		 * 			for using this property
		 *
		 * @param openUrl - open Url
		 * @see #setBaiduNotificationOpenStyle(int)
		 * @see #setBaiduPackageContent(String)
		 * @see #setBaiduTitle(String)
		 * @see #setBaiduMsgType(int)
		 * @see #setBaiduNotificationBasicStyle(int)
		 * @see #setBaiduNotificationBuilderID(int)
		 */
		public void setBaiduOpenUrl(String openUrl)
		{
			data.put("baidu.openurl",openUrl);
		}

		/**
		 * Set the package content for this notification
		 *
		 * Note : You need to Set this when the {@link #setBaiduMsgType(int) msgType} is set to "0"
		 *
		 *
		 * @param pkgContent - package content
		 * @see #setBaiduNotificationOpenStyle(int)
		 * @see #setBaiduOpenUrl(String)
		 * @see #setBaiduTitle(String)
		 * @see #setBaiduMsgType(int)
		 * @see #setBaiduNotificationBasicStyle(int)
		 * @see #setBaiduNotificationBuilderID(int)
		 */
		public void setBaiduPackageContent(String pkgContent)
		{
			data.put("baidu.pkg_content",pkgContent);
		}

		/**
		 * Set the title for this notification, if any
		 *
		 * @param baiduTitle - title of the notification
		 * @see #setBaiduNotificationOpenStyle(int)
		 * @see #setBaiduOpenUrl(String)
		 * @see #setBaiduPackageContent(String)
		 * @see #setBaiduMsgType(int)
		 * @see #setBaiduNotificationBasicStyle(int)
		 * @see #setBaiduNotificationBuilderID(int)
		 */
		public void setBaiduTitle(String baiduTitle)
		{
			data.put("baidu.title",baiduTitle);
		}

	}

	/**
	 * Windows specific information
	 * <br><br>
	 */
	public class Windows {

		/**
		 * Sets the label for the Badge(Sticker's Notification number)<br>
		 * <br>
		 * <br><b>Note : </b>
		 * <br>
		 * It works only in Windows Phone 8.1 devices and above<br><br>
		 * @param label
		 * 			can specify the cumulative label of counts to be increased on top of the previous
		 * 			count or you can reset the count by passing a new count<br>
		 * 			supported formats for calculation<br>
		 * 				<i>increment count:+3
		 * 				decrement count: -3
		 * 				resets the count: jjjj(integer)</i>
		 * 			<br><br>
		 * <b>Note</b>
		 * 			<br>
		 * 			It supports limited numbers from 1 to 99<br>
		 * 			It's value counting starts from <b>zero</b> but has limits like,<br>
		 * 				1) if current count = 5<br>
		 * 				2) now if the count is sent as -6 or jjjj(i.e. & there is no integer 0)<br>
		 * 				<br>

		 *				 value of 5 will not be removed from this badge. it should be greater than currentCount value<br>
		 *				 so new count will only be set from 1 to 5(previous count) instead of <br>
		 *				 decrementing the value to 0 from 5 (1-6<0,so it replaces the new count to 1)<br>
		 *			For more documentations about notifications details<br>
		 *				<a target='_blank' href='https://msdn.microsoft.com/library/windows/apps/xaml/hh971800(v=interactive.10).aspx#bk_illustratedNotification'>Microsoft using the Badge Elements</a>
		 * 		<br><br>
		 */
		public void setBadge(String label)
		{
			data.put("WIN.badge", label); // No i18N
		}

		/**
		 * Adds additional data for this windows raw notification<br>
		 * <br>
		 *
		 * @param raw - additional information must be a String or JSONObject or JSONArray or Boolean or Integer or Long or Double or null
		 *				 (any nexted combination of this dataTypes)<br>
		 * @see UnsPush#getAdditionalInfo()
		 *
		 */
		public void setRawData(Object raw)
		{
			// Serialized at the time of setting; no size limit is checked here.
			data.put("WIN.raw", JSONDataWraper.getString(raw)); // No i18N
		}

		/**
		 * enable silent push notification in Windows<br><br>
		 */
		public void setSilentNotification(boolean silent)
		{
			data.put("WIN.silent", ""+silent); // No i18N
		}

		/**
		 * Maintains silent popup in WP<br>
		 * <br> <b>For Windows 8.x </b> <br>
		 * The toast will always be displayed in screen in every receiving push notification <br>
		 * <br> <b>For Windows 10 and above </b> <br>
		 *<br>
		 * <br><b> SuppressPopUp works using configured {@link UnsPush.Windows#setToastTemplate(String) templates} </b><br><br>
		 * <a target='_blank' href= 'https://docs.microsoft.com/windows/uwp/design/shell/tiles-and-notifications/adaptive-interactive-toasts'>Toasts Documentation </a><br><br>
		 * &emsp;&emsp;&nbsp;<b> .Text02, Image(Optional) . </b>  - With suppressed the Push won't be shown in notification center but without suppressed, it shows the push in notification center of a phone<br>
		 * &emsp;&emsp;&nbsp;<b> .ImageAndText02  </b>  - With suppressed the Push won't be shown in notification center but without suppressed, it shows the push in notification center of a phone<br>
		 * &emsp;&emsp;&nbsp;<b> .Image  </b>  - With suppressed the Push won't be shown in notification center but without suppressed, it shows the push in notification center of a phone<br>
		 * <br> <b> Note: </b> if other custom toast templates are set, then suppressPopup wont work properly <br>
		 * <br>
		 * @param suppressPopup
		 *            value can either 'true' or 'false'.
		 *            <br>
		 *            
		 * @see UnsPush.Windows#setTitle(String)
		 */
		public void suppressPopup(boolean suppressPopup)
		{
			data.put("WIN.suppressPopup", ""+suppressPopup); // No i18N
		}

		/**
		 * Sets the title of the popup in WP
		 * 
		 * @param title
		 *            title of the popup
		 */
		public void setTitle(String title)
		{
			data.put("WIN.title", title); // No i18N
		}

		/**
		 * Sets the template for the toast notifications
		 * <br><br><b>Note : </b>
		 * <br>
		 * The constants are loaded to toast using template visit to know more info
		 * <br><br><a target='_blank' href= 'https://docs.microsoft.com/windows/uwp/design/shell/tiles-and-notifications/adaptive-interactive-toasts'>Windows Toasts Templates </a><br><br>
		 * @param toastTemplate
		 * 	set any template from the below templates
		 * <li>ToastImage</li>
		 * <li>ToastImageAndText02</li>
		 * <li>ToastImageAndText01</li>
		 * <li>ToastText02</li>
		 * <li>ToastText01</li>
		 * <br>
		 * <br><b>Note : </b>
		 * <br>
		 * Only above 8.1 support above toast template elements
		 */
		public void setToastTemplate(String toastTemplate)
		{
			data.put("WIN.toastTemplate",toastTemplate);
		}

		/**
		 * Sets the  toast image of the template based on the WP template<br>
		 * @param toastImage
		 * 		URL of the windows supported image
		 * <br><br><b>Note : </b>
		 * <br>
		 * If template set has image as one of data, then it can be provided in each of the string of array
		 * <br>
		 * and the SDK send the text value in respective order to platform
		 * @see #setToastTemplate
		 */
		public void setToastImage(String toastImage){
			data.put("WIN.toastImage", toastImage); // No i18N
		}

		/**
		 * Sets the data of the ToastTemplate to be displayed in a specified order based on the WP template<br>
		 * @param toastData
		 * 			string
		 * <br><br><b>Note : </b>
		 * <br>
		 * If template set has template with text data 2 or more , then preference of text can be provided in each of the string of array<br>
		 * and the SDK send the text value in respective order to platform
		 * in below template only Text02 is allowed
		 * <li>ToastText02</li>
		 * <br>
		 * in below template only Text01 is allowed and rest ignored
		 * <li>ToastText01</li>
		 * @see #setToastTemplate
		 * @see #setToastData(ArrayList)
		 * @see #setToastImage(String)
		 */
		public void setToastData(String toastData)
		{
			// A single value is wrapped in a list so "WIN.toastData" always holds a list.
			ArrayList<String> tdata = new ArrayList<String>();
			tdata.add(toastData);
			data.put("WIN.toastData", tdata); // No i18N
		}

		/**
		 * Sets the data of the ToastTemplate to be displayed in a specified order based on the WP template<br>
		 * @param toastData
		 * 			ArrayList
		 * <br><br><b>Note : </b>
		 * <br>
		 * If template set has template with text data 2 or more , then preference of text can be provided in each of the string of array<br>
		 * and the SDK send the text value in respective order to platform
		 * in below template only Image and Text02 is allowed for display, text01 will be ignored
		 * <li>ToastImageAndText02</li>
		 * <br>
		 * in below template only Image and Text01 is allowed for display, text02 will be ignored
		 * <li>ToastImageAndText01</li>
		 * <br><br>
		 * <i>SDK notes for above templates, the sending of Text01 has a high precedence for either ToastImageAndText01 or ToastText01
		 * <br><br>
		 * i.e., if its ToastImageAndText01 and text01 is missing data, then first element of text02 will be moved to text01 by SDK before sending it<br>
		 * Image has always higher precedence in all templates and sent if present.<br></i><br>
		 * @see #setToastTemplate
		 * @see #setToastData(String)
		 * @see #setToastImage(String)
		 */
		public void setToastData(ArrayList<String> toastData)
		{
			// Replaces any earlier toast data, including a single value set before.
			data.put("WIN.toastData", toastData); // No i18N
		}

		/**
		 * ToastTag It is an unique identifier of this notification. Similar to PNM mark, it
		 * allows you to distinguish this notification from others. This ID is returned to you via OSNT template
		 * when the user interacts with the notification. Limited to 16 characters, do not use personally identifiable
		 * information in the Id.
		 *
		 * @param tag
		 *         Identify the notifications
		 */
		public void setTag(String tag)
		{
			data.put("WIN.tag", tag); // No i18N
		}

		/**
		 * Group ID is an identifier of collection of toast notifications. The Group + Tag id makes
		 * a notification unique. When the user interacts with the notification, they are
		 * returned on OSNT template. Typically, this is used to identify the notification from the
		 * apps perspective. Do not use more than 16 characters.
		 *
		 * @param group
		 *         Identify the notifications
		 */
		public void setGroup(String group)
		{
			data.put("WIN.group", group); // No i18N
		}

		/**
		 * To delete the notifications that are been previously viewed by either WNSnotification Id or its Group or Tag or all the notifications
		 *
		 * @param pushGroup
		 *            Identifier of collection of notifications. Make an ID of a set of
		 *            notifications to control them in groups. Do not use more than 16 characters
		 * @param pushTag
		 *            unique identifier of the notification. Do not use personally identifiable
		 *            information with the Id. Do not use more than 16 characters
		 * @param groupall
		 *            enables just Group delete and ignores tag<br>
		 *            value for 'groupall' can either be 'true' or 'false'.<br>
		 *            'false' = Deletes only a specific Toast Notification based on the Toast's
		 *            <i>ToastTag</i> and <i> ToastGroup</i>.
		 *            'true' = Deletes all the Toast Notifications with this as <i>ToastGroup</i>.
		 *
		 *            <br>
		 *            &emsp;&emsp;&nbsp;<b> Similar documentation reference for above props</b><br>
		 *            <b>To remove a toast notification specifically:</b><br>
		 *            1) set the tag property to the <i>ToastTag</i> value you used when posting the
		 *            notifications.<br>
		 *            2) set the group property to the <i>ToastGroup</i> value you used when
		 *            posting the notifications<br>
		 *            3) set groupall property to 'false' (optional)<br><br>
		 *
		 *            <b>To remove all toast notifications:</b><br>
		 *            1) set the group property to the <i>ToastGroup</i> value you used when
		 *            posting the notifications<br>
		 *            2) set groupall property to 'true'
		 */
		public void deleteNotification(String pushGroup, String pushTag, boolean groupall)
		{
			// Shares the "WIN.group" and "WIN.tag" keys with setGroup and setTag, so a non-null
			// argument overwrites them.
			if(pushGroup!=null)
				data.put("WIN.group", pushGroup); // No i18N
			if(pushTag!=null)
				data.put("WIN.tag", pushTag);// No i18N
			// The flag is only ever stored as "true"; passing false leaves any earlier value in
			// place.
			if(groupall == true)
				data.put("WIN.deleteAllToastNtfn", ""+groupall);// No i18N
			// Marked as a delete request every time, whatever the arguments.
			data.put("WIN.isDeleteToastNtfn","true"); // No i18N

		}

		/**
		 * Sets the tile version for WP devices
		 * <br>
		 * <br><b>Note : </b>
		 * <br>
		 * about background images and tiles , visit to know more toast format details<br>
		 * <a target='_blank' href= 'https://docs.microsoft.com/windows/uwp/design/shell/tiles-and-notifications/adaptive-interactive-toasts'>windows Tiles Templates </a>
		 * <br>
		 * @param version
		 *         iteration number of the tile
		 *          <br><br>
		 *          &emsp;&emsp;&nbsp;<b> for Windows 8.x version && Below. Allowed values are only set in the array. </b> <br><br>
		 *          &emsp;&emsp;&nbsp;<b> for setting wide tiles to anything, get in contact with support team.</b> <br>
		 *          &emsp;&emsp;&nbsp;&emsp;&emsp;&nbsp; You'd need to share the app-package details.
		 *          <br><br>
		 *            
		 *
		 * @see #setTileTemplate
		 * @see #setTileData(String)
		 * @see #setTileImage(String)
		 */
		public void setTileVersion(int version)
		{
			data.put("WIN.tileVersion", ""+version); // No i18N
		}

		/**
		 * Sets the tile template for WP devices
		 * <br><br><b>Note : </b>
		 * <br>
		 * The congstants are loaded to tile using template visit to know more info
		 * <br><br><a target='_blank' href= 'https://docs.microsoft.com/windows/uwp/design/shell/tiles-and-notifications/adaptive-interactive-tiles'>Windows Tiles Templates </a><br><br>
		 * <b>Note : </b>
		 * <br>
		 * in 8.1 and above only these templates are applicable.
		 * <br><br>
		 * <li>TileSquare310x310ImageAndText04</li>
		 * <li>TileSquare310x310Image</li>
		 * <li>TileWide310x150Image</li>
		 *<br>
		 * for all previous versions of windows, only one params set should begiven...
		 * <li>MQTile03</li>
		 * @param tileTemplate
		 * Template list to load in the tile.
		 * <br><br>
		 * for above templates and for their equivalent set of constant we have to follow this order where first element of array specifies the template other elements represent the binding order<br>
		 *<br><br>
		 * <it>e.g; for templateList content order <br>
		 * structure of inputlist = [TileTemplate,Image,Text] <br>
		 * every element has only one of its own.<br>
		 * <b> TileTemplate is must mandatory and should be one constant defined for that respective template <br>
		 * Image image should be anytype of windows supported URL that has specific size  <br>
		 * Text only between 1 to 2 elements <br>
		 * its ok to have lesser elements than appropriate value, though it is discouraged.</b> <br>
		 *  <br>
		 * for TileSquare310x310Image template, follow <br>
		 * ["TileSquare310x310Image","<b>URL</b>"] <br>
		 * for TileWide310x150Image template, follow  <br>
		 * ["TileWide310x150Image","<b>URL</b>"] <br>
		 * for TileSquare310x310ImageAndText04 template, follow <br>
		 * ["TileSquare310x310ImageAndText04","<b>URL</b>","<b>text 1</b>","<b>text 2</b>"] <br>
		 *
		 * for twoliner template, follow <br>
		 * ["MQTile03","<b>text 1</b>","<b>text 2</b>"]
		 *</it>
		 *  <br>
		 *  <br>
		 * @see #setTileData(String)
		 * @see #setTileData(ArrayList)
		 * @see #setTileImage
		 * @see #setTileVersion
		 * 
		 */
		public void setTileTemplate(ArrayList<String> tileTemplate)
		{
			data.put("WIN.tileTemplate", tileTemplate); // No i18N
		}

		/**
		 * Sets the Data for the Tile
		 * <br>
		 * <br><b>Note : </b>
		 * <br>
		 * Only single data can be given respect to the specific template of the tile
		 * <br>set of tile data based on its template
		 * <br> 
		 * @param tileText
		 *            Data specified based of the any template from the below list
		 *            <i> TileSquare310x310ImageAndText04</i> <i>MQTile03 </i>
		 * @see #setTileVersion(int)
		 * @see #setTileTemplate(ArrayList)
		 * @see #setTileImage(String)
		 * @see #setTileData(ArrayList)
		 */
		public void setTileData(String tileText)
		{
			// Wrapped in a list so "WIN.tileText" has the same shape as in the list overload.
			ArrayList<String> tdata = new ArrayList<String>();
			tdata.add(tileText);
			data.put("WIN.tileText", tdata); // No i18N
		}
		/**
		 * Sets Data for the set of Tiles specified in its respective order
		 * <br>
		 * <br>
		 * @param tileTexts
		 *            set of tile data based on its template
		 *
		 * @see #setTileVersion(int)
		 * @see #setTileTemplate(ArrayList)
		 * @see #setTileImage(ArrayList)
		 * @see #setTileData(String)
		 */
		public void setTileData(ArrayList<String> tileTexts)
		{
			data.put("WIN.tileText", tileTexts); // No i18N
		}

		/**
		 * Sets Image for the Tile
		 * <br>
		 * <br>
		 * @param path
		 *            Image data specified based of the any template from the below list
		 *            <i> TileSquare310x310ImageAndText04 </i> 
		 *          <br><br>
		 *          <i> TileIconAndTile01 </i>
		 *          <br>
		 *        <br><b>Allowed image size are same based on the template</b>
		 *        <br>
		 *        &emsp;&emsp;&nbsp;  <b> Small Icon template:</b>&nbsp;80w&nbsp;x40h<br>
		 *        &emsp;&emsp;&nbsp;  <b> Square150x150 template:</b> 150w&nbsp;x150h<br>
		 *        &emsp;&emsp;&nbsp;  <b> TileIcon310x310Image template:</b> 310w&nbsp;x310h<br>
		 *        &emsp;&emsp;&nbsp;  <b> TileIconAndTile01 template:</b> 100w&nbsp;x100h<br>
		 *        <br>
		 *
		 *
		 * @see #setTileVersion(int)
		 * @see #setTileTemplate(ArrayList)
		 * @see #setTileData(String)
		 * @see #setTileImage(ArrayList)
		 */
		public void setTileImage(String path){
			// Wrapped in a list so "WIN.tileImage" has the same shape as in the list overload.
			ArrayList<String> timage = new ArrayList<String>();
			timage.add(path);
			data.put("WIN.tileImage", timage); // No i18N
		}
		/**
		 * Sets Images for Tiles respective to the template
		 * <br>
		 * <br>
		 * @param paths
		 *          set of images specified based of the any template from the below list
		 *            <i> TileSquare310x310ImageAndText04 </i>
		 *          <br><br>
		 *          <i> TileIconAndTile01 </i>
		 *          <br>
		 *        <br><b>for image size kindly refer to the below template details</b>
		 *        <br>
		 *        &emsp;&emsp;&nbsp;  <b> Small Icon template:</b>&nbsp;80w&nbsp;x40h<br>
		 *        &emsp;&emsp;&nbsp;  <b> Square150x150 template:</b>&nbsp;150w&nbsp;x150h<br>
		 *        &emsp;&emsp;&nbsp;  <b> TileIcon310x310Image template:</b>&nbsp;310w&nbsp;x310h<br>
		 *        &emsp;&emsp;&nbsp;  <b> TileIconAndTile01 template:</b>&nbsp;100w&nbsp;x100h<br>
		 *        <br>
		 *
		 * @see #setTileVersion(int)
		 * @see #setTileTemplate(ArrayList)
		 * @see #setTileImage(String)
		 * @see #setTileData(String)
		 */
		public void setTileImage(ArrayList<String> paths){
			data.put("WIN.tileImage", paths); // No i18N
		}

	}

	/**
	 * Returns the live table, including every platform key set through the inner classes.
	 */
	public Hashtable getHash() {
		return data;
	}
}
