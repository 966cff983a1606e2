/*
 * Holds shared constant values in static nested classes and has no logic of its own. The groups
 * are bit flags for a view's service configuration, three-letter view prefixes, short ER codes,
 * client source codes, notification markers and type numbers, metric key names under MI, and
 * message kind numbers under WCPConstants. Callers read the fields directly, and nothing here is
 * instantiated or changed at run time. Changing a value therefore also changes whatever stored or
 * sent data already carries it.
 */
package com.zoho.acs.common;

public class AcsConstants {
	/**
	 * The SRV_CFG_ values are distinct single bits (1, 2, 4, 8, 16), so several can be combined in
	 * one long mask with | and tested with &. For example, ENABLED | SUBVIEW gives 0x5, and 0x5 &
	 * SRV_CFG_STORE is 0, so STORE is off. A new flag must take an unused bit, the next one being
	 * 0x20.
	 */
	public static class View {
		public static final long SRV_CFG_ENABLED	= 0x1L;
		public static final long SRV_CFG_STORE		= 0x2L;
		public static final long SRV_CFG_SUBVIEW	= 0x4L;
		public static final long SRV_CFG_CUSTOMVIEW= 0x8L;
		public static final long SRV_CFG_MUTE       = 0x10L;

		/**
		 * All five prefixes are exactly three characters long and differ from one another, so a
		 * new prefix must stay distinct to keep view kinds apart.
		 */
		public static final String PFX_SERVICE	= "SRV";
		public static final String PFX_DEFAULT	= "DSV";
		public static final String PFX_CUSTOM 	= "CSV";
		public static final String PFX_CROSSPRODUCT = "CPV";
		public static final String PFX_SHARED	= "SHV";
	}

	/**
	 * Short string codes, each unique within this class; their declaration order carries no
	 * meaning.
	 */
	public static class ER {
		public static final String ACTION_OWNER 		= "AOWNER";
		//ACS Specfic

		public static final String OWNER 			= "OWNER";
		public static final String ASSOCIATED_USER 		= "ASUSER";
		public static final String CONDITIONAL_FOLLOWER = "CFUSER";
		public static final String MENTIONED_USER 		= "MNUSER";
		public static final String INSIST_FOLLOWER 		= "IFUSER";
		public static final String EXPLICT_FOLLOWER 	= "EFUSER";
		public static final String EXPLICT_PARENT_FOLLOWER	= "EPFUSER";
		public static final String AUTO_FOLLOWER 		= "AFUSER";
		public static final String USER_FOLLOWER 		= "UFUSER";
		public static final String UNFOLLOWER 			= "UNUSER";
		public static final String SERVICE_RULE 		= "LRK";
		public static final String GROUP_MENTION		= "GRPMN";
	}

	/**
	 * Each source code is exactly three characters long.
	 */
	public static class AccessFrom{
		public static final String WEB				= "WEB";
		public static final String ANDROID			= "AND";
		public static final String IOS				= "IOS";
		public static final String RESTAPI			= "RST";
		public static final String WINDOWS			= "WIN";
	}
	
	public static class Notification{
		public static final String READ 			= "READ";
		public static final String FLAG 			= "FLAG";
	}
	/**
	 * Plain ints 1 to 4 rather than bits, so a type is exactly one of these values and cannot be
	 * combined like the View flags. Since none is 0, a default int never matches any of them.
	 */
	public static class NotificationType{
		public static final int ALL 				= 1;
		public static final int AT_MENTION 	        = 2;
		public static final int FLAGGED 		    = 3;
		public static final int SCOPED 		        = 4;
	}

	/**
	 * Names that end in an underscore are prefixes with more text appended, as the notes beside
	 * GLOBAL_API and its neighbours show. The rest read as complete names.
	 */
	public static class MI{
		public static final int DISPATCHER_REQ_TYPE = 122;
		public static final int TASKENGINE_REQ_TYPE = 121;
		public static final int WEB_REQ_TYPE = 1;
		//Accessed View
		public static final String GLOBAL_HIT	= "GBL_ACS_HIT";
		public static final String IDV_HIT	= "IDV_ACS_HIT";

		//ACS API METHOD
		public static final String GLOBAL_API = "GBL_ACS_API_";			//PAGEID
		public static final String PRDWISE_API = "PRD_ACS_API_";		//PRDPREFIX - PAGEID
		public static final String IDV_API = "IDV_ACS_API_";				//IDVPREFIX - PAGEID

		//CDB
		public static final String GLOBAL_CDB = "GBL_ACS_CDB_";
		/**
		 * Each _AVG key differs from its partner only by that suffix, so rename the two together.
		 */
		public static final String GLOBAL_CDB_AVG = "GBL_ACS_CDB_AVG_";
		public static final String IDV_CDB = "IDV_ACS_CDB_";
		public static final String IDV_CDB_AVG = "IDV_ACS_CDB_AVG_";

		//Event Propogation
		public static final String GLOBAL_PROPAGATION = "GBL_ACS_PROPOGATE";
		public static final String PRDWISE_PROPAGATION = "PRD_ACS_PROPOGATE_";
		public static final String IDV_PROPAGATION = "IDV_ACS_PROPOGATE";
		public static final String GLOBAL_PROPAGATION_AVG = "GBL_ACS_PROPOGATE_AVG";
		public static final String PRDWISE_PROPAGATION_AVG = "PRD_ACS_PROPOGATE_AVG_";
		public static final String IDV_PROPAGATION_AVG= "IDV_ACS_PROPOGATE_AVG";

		//Dispatch Processing
		public static final String GLOBAL_VIEWPROCESS = "GBL_ACS_VIEWPROCESS";
		public static final String PRDWISE_VIEWPROCESS = "PRD_ACS_VIEWPROCESS_";
		public static final String IDV_VIEWPROCESS = "IDV_ACS_VIEWPROCESS_";
		public static final String GLOBAL_VIEWPROCESS_AVG = "GBL_ACS_VIEWPROCESS_AVG";
		public static final String PRDWISE_VIEWPROCESS_AVG = "PRD_ACS_VIEWPROCESS_AVG_";
		public static final String IDV_VIEWPROCESS_AVG = "IDV_ACS_VIEWPROCESS_AVG";

		//Notifications
		public static final String GLOBAL_NTF_TOTAL = "GBL_ACS_NTF_REQUEST_TOTAL";
		public static final String GLOBAL_NTF_THRU_CNS = "GBL_ACS_NTF_REQUEST_THRU_CNS";
		public static final String PRDWISE_NTF_THRU_CNS = "PRD_ACS_NTF_REQUEST_THRU_CNS_";
		public static final String GLOBAL_NTF_THRU_FEEDS = "GBL_ACS_NTF_REQUEST_THRU_FEEDS";
		public static final String PRDWISE_NTF_THRU_FEEDS = "PRD_ACS_NTF_REQUEST_THRU_FEEDS_";
		public static final String GLOBAL_NTF_MSG_DISPATCHED = "GBL_ACS_NTF_MSG_DISPATCHED";
		public static final String IDV_NTF_MSG_DISPATCHED = "IDV_ACS_NTF_MSG_DISPATCHED";
		public static final String PRDWISE_NTF_MSG_DISPATCHED = "PRD_ACS_NTF_MSG_DISPATCHED";
		public static final String GLOBAL_NTF_MSG_SUCCESS = "GBL_ACS_NTF_MSG_SUCCESS";
		public static final String IDV_NTF_MSG_SUCCESS = "IDV_ACS_NTF_MSG_SUCCESS";
		public static final String PRDWISE_NTF_MSG_SUCCESS = "PRD_ACS_NTF_MSG_SUCCESS";
		public static final String GLOBAL_NTF_MSG_ERROR = "GBL_ACS_NTF_MSG_ERR";
		public static final String IDV_NTF_MSG_ERROR = "IDV_ACS_NTF_MSG_ERR";
		public static final String PRDWISE_NTF_MSG_ERROR = "PRD_ACS_NTF_MSG_ERR";
		public static final String GLOBAL_NTF_REROUTE = "GBL_ACS_NTF_MSG_REROUTE";
		public static final String IDV_NTF_REROUTE = "IDV_ACS_NTF_MSG_REROUTE";
		public static final String PRDWISE_NTF_REROUTE = "PRD_ACS_NTF_MSG_REROUTE";
		public static final String GLOBAL_NTF_DROP_NODEVICE = "GBL_ACS_NTF_DROP_NODEVICE";
		public static final String IDV_NTF_DROP_NODEVICE = "IDV_ACS_NTF_DROP_NODEVICE";
		public static final String PRDWISE_NTF_DROP_NODEVICE = "PRD_ACS_NTF_DROP_NODEVICE";
		public static final String GLOBAL_NOTIFICATION_DEVILVERY_TIME = "GBL_ACS_NTF_DELIVERY_TIME";
		public static final String IDV_NOTIFICATION_DEVILVERY_TIME = "IDV_ACS_NTF_DELIVERY_TIME";
		public static final String PRDWISE_NOTIFICATION_DEVILVERY_TIME = "PRD_ACS_NTF_DELIVERY_TIME";
		public static final String GLOBAL_NOTIFICATION_DEVILVERY_TIME_AVG="GBL_ACS_NTF_DELIVERY_TIME_AVG";
		public static final String IDV_NOTIFICATION_DEVILVERY_TIME_AVG = "IDV_ACS_NTF_DELIVERY_TIME_AVG";
		public static final String PRDWISE_NOTIFICATION_DEVILVERY_TIME_AVG = "PRD_ACS_NTF_DELIVERY_TIME_AVG";

		//Subscription:
		public static final String GLOBAL_NOTIFICATION_SUBSCRIPTION = "GBL_ACS_NTF_"; //<SUBSCRIBED>
		public static final String IDV_NOTIFICATION_SUBSCRIPTION = "IDV_ACS_NTF_";
		public static final String PRDWISE_NOTIFICATION_SUBSCRIPTION = "PRD_ACS_NTF_";		//PRDPREFIX - <SUBSCRIBED>
	}

	/**
	 * Consecutive values starting at 1 with no 0, so an unset int field never matches any kind.
	 */
	public static class WCPConstants {
		public static final int PROCESS_EVENT 	= 1; 	// for process event acknowledgement
		public static final int REQUEST_ACK 	= 2; 	// for token acknowledgement
		public static final int EVENT_ACK 		= 3; 	// for event acknowledgement
		public static final int EVENT_ACK_RESP 	= 4; 	// for response of the event
	}
}
