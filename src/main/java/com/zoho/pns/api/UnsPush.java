/*
 * Builds a push notification as a flat Hashtable of options that a caller later reads through
 * getHash. The constructor stores the alert text, trimming it to about 150 bytes, and the outer
 * setters add the common fields. The inner classes IOS, Android and Windows are non-static, so
 * each instance is created from an UnsPush and writes platform-prefixed keys into that same shared
 * table. Setting the same option twice overwrites the earlier value. The additional-info setters
 * at every level follow one size-check pattern against 3072 bytes.
 */
package com.zoho.pns.api;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.ArrayList;
import java.util.Hashtable;

public class UnsPush {

	/**
	 * Writes iOS options under keys prefixed "IOS."; an instance needs an enclosing UnsPush, as in
	 * push.new IOS().
	 */
	public class IOS {

		public void setAlertTitle(String alertTitle) {
			if(alertTitle != null) {
				data.put("IOS.alertTitle", alertTitle);
			}
		}

		public void setAlertSubTitle(String alertSubTitle) {
			if(alertSubTitle != null) {
				data.put("IOS.alertSubTitle", alertSubTitle);
			}
		}

		public void setMultiMediaInfo(String mediaUrl) {
			if(mediaUrl != null) {
				data.put("IOS.mmInfo", mediaUrl);
			}
		}

		public void setMsgTitle(String msgTitle) {
			if(msgTitle != null) {
				data.put("IOS.msgTitle", msgTitle);
			}
		}

		public void overRideWithLargeMessage(String msg) {
			if(msg != null) {
				data.put("IOS.bigMsg", msg);
			}
		}

		/**
		 * Returns 1 when stored and 0 for null or on any exception. Text that is too long is not
		 * stored and returns a negative shortfall: a 3100-byte string returns 3072-3100 = -28.
		 */
		public int setAdditionalInfo(Object info) {
			try {
				if(info == null) {
					return 0;
				}
				String strInfo = HttpDataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				if(mlen <= MAX_ADDINFO_LENGTH_IOS) {
					data.put("IOS.addInfo", strInfo);
					return 1;
				}
				else {
					return MAX_ADDINFO_LENGTH_IOS-mlen;
				}
			}catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}

		/**
		 * Returns the bytes left under the limit without storing anything, so 3000 bytes gives 72;
		 * -1 means the conversion threw.
		 */
		public int checkAdditionalInfoSize(Object info) {
			try {
				String strInfo = HttpDataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				return MAX_ADDINFO_LENGTH_IOS-mlen;
			}
			catch (Exception e) {
				return -1;
			}
		}

		public void enableBackgroundAppRefresh(){
			data.put("IOS.bgAppRefresh", "true");
		}

		/**
		 * Hashtable rejects null values, so this setter and the other unguarded ones throw
		 * NullPointerException on a null argument.
		 */
		public void setCategory(String categoryId) {
			data.put("IOS.category", categoryId);
		}
		public void setTitle(String title) {
			data.put("IOS.title", title);
		}
		public void playCustomSound(String fileName){
			data.put("IOS.soundfile", fileName);
		}
		public void setMutableContent(){
			data.put("IOS.mutableContent", "true");
		}
		public void setThreadId(String threadId){
			data.put("IOS.threadId", threadId);
		}
		public void setI18nMessage(String i18nMsgKey,  ArrayList<String> i18nMsgValues){
			// The value list is stored only together with a non-empty key. The list object itself
			// goes into the table, so later changes to it show up in the push.
			if(i18nMsgKey != null && !i18nMsgKey.isEmpty()){
				data.put("IOS.I18nMsgKey", i18nMsgKey);
				if(i18nMsgValues != null && i18nMsgValues.size() != 0){
					data.put("IOS.I18nMsgValues", i18nMsgValues);
				}
			}
		}
		public void setI18nAlertTitle(String i18nAlertTitleKey, ArrayList<String> i18nAlertTitleValues){
			if(i18nAlertTitleKey!= null && !i18nAlertTitleKey.isEmpty()){
				data.put("IOS.i18nAlertTitleKey", i18nAlertTitleKey);
				if(i18nAlertTitleValues != null && i18nAlertTitleValues.size() > 0){
					data.put("IOS.i18nAlertTitleValues", i18nAlertTitleValues);
				}
			}				
		}
		public void setI18nAlertSubTitle(String i18nAlertSubTitleKey, ArrayList<String> i18nAlertSubTitleValues){					
			if(i18nAlertSubTitleKey!= null && !i18nAlertSubTitleKey.isEmpty()){
				data.put("IOS.i18nAlertSubTitleKey", i18nAlertSubTitleKey);
				if(i18nAlertSubTitleValues != null && i18nAlertSubTitleValues.size() > 0){
					data.put("IOS.i18nAlertSubTitleValues", i18nAlertSubTitleValues);
				}
			}
		}
		public void setLaunchImage(String launchImage){
			if(launchImage != null && !launchImage.isEmpty()){
				data.put("IOS.launchImage", launchImage);
			}
		}

		public void setSummaryArgument(String summaryArg){
			if(summaryArg != null && !summaryArg.isEmpty()){
				data.put("IOS.summaryArg", summaryArg);
			}
		}

		/**
		 * Zero and negative counts are ignored; positive counts are stored as decimal text.
		 */
		public void setSummaryArgumentCount(int summaryArgCount){
			if(summaryArgCount > 0){
				data.put("IOS.summaryArgCount", summaryArgCount+"");
			}
		}

		public boolean setCollapseId(String collapseId){
			try{
				if(collapseId != null && !collapseId.isEmpty()){
					int mlen = collapseId.getBytes("UTF-8").length;
					// Accepts at most 64 UTF-8 bytes. Null, empty or longer ids return false and
					// leave any earlier collapse id in place.
					if(mlen < 65){
						data.put("IOS.collapseId", collapseId);
						return true;
					}
				}
			}catch (Exception e) {
			}
			return false;
		}

		public void setTargetContentId(String targetContentId){
			if(targetContentId != null && !targetContentId.isEmpty()){
				data.put("IOS.targetContentId", targetContentId);
			}
		}


		public void suppressBadge(){
			data.put("IOS.suppressBadge", "true");
		}

		public void suppressSound(){
			data.put("IOS.disableSound", "true");
		}
		public void silentPush(){
			data.put("IOS.isSilentPush", "true");
		}
	}

	/**
	 * Writes Android options under "AND." and Baidu options under "baidu." in the shared table.
	 */
	public class Android {
		/**
		 * Same contract as the iOS version, checked against the Android limit and stored under
		 * "AND.addInfo".
		 */
		public int setAdditionalInfo(Object info) {
			try {
				if(info == null) {
					return 0;
				}
				String strInfo = HttpDataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				if(mlen <= MAX_ADDINFO_LENGTH_ANDROID) {
					data.put("AND.addInfo", strInfo);
					return 1;
				}
				else {
					return MAX_ADDINFO_LENGTH_ANDROID-mlen;
				}
			}catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}

		public int checkAdditionalInfoSize(Object info) {
			try {
				String strInfo = HttpDataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				return MAX_ADDINFO_LENGTH_ANDROID-mlen;
			}
			catch (Exception e) {
				return -1;
			}
		}

		/**
		 * Numeric Baidu options are stored as decimal strings.
		 */
		public void setBaiduMsgType(int msgType) {
			data.put("baidu.msgType", ""+msgType);
		}

		public void setBaiduNotificationBuilderID(int ntfnBuilderId) {
			data.put("baidu.notification_builder_id", ""+ntfnBuilderId);
		}

		public void setBaiduNotificationBasicStyle(int ntfnBasicStyle) {
			data.put("baidu.notification_basic_style", ""+ntfnBasicStyle);
		}

		public void setBaiduNotificationOpenStyle(int openType) {
			data.put("baidu.open_type", ""+openType);
		}

		public void setBaiduOpenUrl(String openUrl) {
			data.put("baidu.openurl", openUrl);
		}

		public void setBaiduPackageContent(String pkgContent) {
			data.put("baidu.pkg_content", pkgContent);
		}

		public void setBaiduTitle(String baiduTitle) {
			data.put("baidu.title", baiduTitle);
		}

	}

	/**
	 * Writes Windows options under keys prefixed "WIN."; this inner class is separate from the
	 * top-level Windows device class in this package.
	 */
	public class Windows {
		public void setBadge(String badge) {
			data.put("WIN.badge",badge);
		}

		public void setRawData(Object rawData) {
			data.put("WIN.raw",HttpDataWraper.getString(rawData));
		}

		public void setSilentNotification(boolean silent) {
			data.put("WIN.silent",""+silent);
		}

		public void suppressPopup(boolean suppresspopup){
			data.put("WIN.suppressPopup",""+suppresspopup);
		}

		public void setTitle(String title) {
			data.put("WIN.title",title);
		}

		public void setToastTemplate(String toastTemplate) {
			data.put("WIN.toastTemplate",toastTemplate);
		}

		public void setToastImage(String toastImage) {
			data.put("WIN.toastImage",toastImage);
		}


		/**
		 * Wraps the single value in a one-element list, so "WIN.toastData" has the same list shape
		 * as with the overload below.
		 */
		public void setToastData(String toastData) {
			ArrayList<String> tdata = new ArrayList<String>();
			tdata.add(toastData);
			data.put("WIN.toastData",tdata);
		}

		public void setToastData(ArrayList<String> toastData) {
			data.put("WIN.toastData",toastData);
		}

		public void setTag(String tag) {
			data.put("WIN.tag", tag);
		}

		public void setGroup(String group) {
			data.put("WIN.group", group);
		}

		/**
		 * group and tag are written only when non-null, and the delete-all flag only when true,
		 * while the delete marker is always set. group and tag overwrite any values from setGroup
		 * or setTag.
		 */
		public void deleteNotification(String group, String tag, boolean deleteAll) {
			if(group != null) {
				data.put("WIN.group", group);
			}
			if(tag != null) {
				data.put("WIN.tag", tag);
			}
			if(deleteAll) {
				data.put("WIN.deleteAllToastNtfn", ""+deleteAll);
			}
			data.put("WIN.isDeleteToastNtfn", "true");
		}

		public void setTileVersion(int tileVersion) {
			data.put("WIN.tileVersion", ""+tileVersion);
		}

		public void setTileTemplate(ArrayList<String> tileTemplateList) {
			data.put("WIN.tileTemplate",tileTemplateList);
		}

		/**
		 * As with toast data, the single text becomes a one-element list under "WIN.tileText".
		 */
		public void setTileData(String tileText) {
			ArrayList<String> tdata = new ArrayList<String>();
			tdata.add(tileText);
			data.put("WIN.tileText",tdata);
		}

		public void setTileData(ArrayList<String> tileText) {
			data.put("WIN.tileText",tileText);
		}

		public void setTileImage(String tileImage) {
			ArrayList<String> timage = new ArrayList<String>();
			timage.add(tileImage);
			data.put("WIN.tileImage",timage);
		}

		public void setTileImage(ArrayList<String> tileImage) {
			data.put("WIN.tileImage",tileImage);
		}
	}

	/**
	 * Limit on the alert text in UTF-8 bytes, enforced by the constructor.
	 */
	private static final int MAX_ALERT_LENGTH = 150;

	/**
	 * Limits in UTF-8 bytes for the common, iOS and Android additional-info fields.
	 */
	private static final int MAX_ADDINFO_LENGTH_COMMON = 3072;
	private static final int MAX_ADDINFO_LENGTH_IOS = 3072;
	private static final int MAX_ADDINFO_LENGTH_ANDROID = 3072;

	/**
	 * Raw table shared with the inner classes; its values are Strings or ArrayLists.
	 */
	private Hashtable data = new Hashtable();

	public UnsPush(String msg)
	{
		try {
			// A null msg throws here; the exception is printed and no "msg" key is stored.
			int mlen = msg.getBytes("UTF-8").length;
			if(mlen > MAX_ALERT_LENGTH) {
				// A 200-byte message is cut to about 150 bytes and then gets "..." appended, so
				// the stored text can exceed the limit by the suffix plus the trim slack.
				msg = trimStringToSpecifiedBytes(msg, MAX_ALERT_LENGTH)+"...";
			}
			data.put("msg", msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setReferenceID(String rfid) {
		if(rfid != null) {
			data.put("rfid", rfid);
		}
	}

	public String getReferenceID() {
		return (String)data.get("rfid");
	}

	public void setType(String type) {
		data.put("type", type);
	}

	public void setExpiry(int expiryTime) {
		data.put("expiryTime", ""+expiryTime);
	}

	/**
	 * Same contract as the platform versions, but stored under "addInfoCommon", the only
	 * additional-info key that getAdditionalInfo reads back.
	 */
	public int setAdditionalInfo(Object info) {
		try {
			if(info == null) {
				return 0;
			}
			String strInfo = HttpDataWraper.getString(info);
			int mlen = strInfo.getBytes("UTF-8").length;
			if(mlen <= MAX_ADDINFO_LENGTH_COMMON) {
				data.put("addInfoCommon", strInfo);
				return 1;
			}
			else {
				return MAX_ADDINFO_LENGTH_COMMON-mlen;
			}
		}catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int checkAdditionalInfoSize(Object info) {
		try {
			String strInfo = HttpDataWraper.getString(info);
			int mlen = strInfo.getBytes("UTF-8").length;
			return MAX_ADDINFO_LENGTH_COMMON-mlen;
		}
		catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Parses the stored common additional info back into an object through HttpDataWraper; returns
	 * null when none was set.
	 */
	public Object getAdditionalInfo()
	{
		if(data.get("addInfoCommon") != null) {
			return HttpDataWraper.getObject((String)data.get("addInfoCommon"));
		}
		return null;
	}

	// Guesses a cut index from the average bytes per char, then adjusts it until the byte count is within two of the limit
	public String trimStringToSpecifiedBytes(String message,int bytesLength ) {
		int minBytesLength = bytesLength-2;
		int maxBytesLength = bytesLength + 2;
		int allowedBytesLength = bytesLength;
		StringBuffer msgBuffer = new StringBuffer(message);
		StringBuffer trimmedMsg = new StringBuffer();

		try {
			// Bytes here are counted in the platform default charset, unlike the UTF-8 count in
			// the constructor.
			int totalBytes = String.valueOf(msgBuffer).getBytes().length;
			int stringLength = msgBuffer.length();
			// For example, 100 chars taking 300 bytes gives 3 bytes per char, so a 150-byte limit
			// starts the cut at index 50.
			int echCharByte = Math.round(((float)totalBytes/stringLength));

			int index  = Math.min(stringLength, (int) Math.round((double)allowedBytesLength / echCharByte));

			trimmedMsg = new StringBuffer();
			trimmedMsg.append(msgBuffer,0, index);
			int currentBytesUsed = String.valueOf(trimmedMsg).getBytes().length;

			// An exact hit returns at once. Text between limit-2 and limit+2 bytes is kept as it
			// is, and only text outside that band is adjusted below.
			if (currentBytesUsed == allowedBytesLength){
				return String.valueOf(trimmedMsg);
			}
			else {
				if(currentBytesUsed < minBytesLength) {
					// Grows one char at a time until the text has at least limit-2 bytes, so a
					// multi-byte char can push it past the limit. If the message ends first,
					// charAt throws and the catch returns the partial text.
					while(currentBytesUsed < minBytesLength) {
						trimmedMsg.append(msgBuffer.charAt(index));
						currentBytesUsed += Character.toString(msgBuffer.charAt(index)).getBytes().length;
						index++;
					}
				}
				else if(currentBytesUsed > maxBytesLength) {
					// Removes trailing chars until the text has at most limit+2 bytes.
					while(currentBytesUsed > maxBytesLength) {
						index--;
						currentBytesUsed -= Character.toString(trimmedMsg.charAt(index)).getBytes().length;
						trimmedMsg.delete(index, index+1);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return String.valueOf(trimmedMsg);
	}

	/**
	 * Returns the live table, not a copy, so changes made by the caller affect this push.
	 */
	public Hashtable getHash() {
		return data;
	}
}
