/*
 * Shared constants for the CRM connector: the service scope and name (read from application
 * properties), scheduler variable names, numeric mode and module status codes, CRM module API
 * names, inventory line-item mappings, field data-type labels and fixed indexes into connection
 * and module detail rows. Every map and list is built with double-brace initialization, which
 * creates an anonymous subclass, and is then wrapped as unmodifiable, so any put or add on them at
 * runtime throws UnsupportedOperationException. ZRZohoCRMDBInfo reads several of the index
 * constants to pick values out of its detail rows.
 */
package com.zoho.reports.connector.zohocrm;

import com.zoho.sas.container.AppResources;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public interface ZRZohoCRMConstants {
	
	/**
	 * Interface fields are static final, so this lookup runs once when the interface is
	 * initialized; a property changed later is not seen until the class is loaded again.
	 */
	public static final String ZOHO_CRM_ISC_SCOPE = AppResources.getProperty("zcrm.iscscope","ZohoCRM");
	public static final String ZOHO_CRM_SERVICE = AppResources.getProperty("zcrm.service_name","ZohoCRM");
	public static final String NEWZOHOCRM_DBNAME="NewZohoCRM";
	public static final String INITIAL_SCH_VAR_NAME = "ZCRMINITIALCONNDBID";
	public static final String SYNC_SCH_VAR_NAME = "ZCRMSYNCCONNDBID";
	public static final String SYNC_SCHNOW_VAR_NAME = "ZCRMSYNCNOWCONNDBID";
	public static final String NEW_COL_VAR_NAME = "ZCRMNEWCOLCONNDBID";
	public static final String NEW_MOD_VAR_NAME = "ZCRMNEWMODCONNDBID";
	public static final String UPDATE_SYNC_SCH_VAR_NAME = "ZCRMSYNCUPDATECONNDBID";
	public static final String CRM_INTEG_ENABLE_KEY="zr.crm.integ.enable";
	public static final String CRM_INTEG_NEWTBL_ENABLE_KEY="zr.crm.integ.newtbl.enable";
	/**
	 * The mode codes share a number space with nothing else here, so NEW_MOD_MODE 4 and
	 * SYNC_INITIATE_MODE 5 must not be compared against the status codes below.
	 */
	public static final int NEW_MOD_MODE = 4;
	public static final int SYNC_INITIATE_MODE = 5;
	/**
	 * These indexes line up with the admin page headers in ZRZohoCRMDBInfo: slot 5 is "DFSID", 6
	 * is "CRM Module ID" and 7 is "Instant Sync Id".
	 */
	public static final int CONN_MOD_CRM_DFSID = 5;
	public static final int CONN_MOD_CRM_MODID = 6;
	public static final int CONN_MOD_CRM_INSTANTSYNCID = 7;
	/**
	 * Statuses are plain ints, not an enum, so any ordering comparison depends on these gaps; for
	 * example MOD_SYNC_INITIATED_STATUS 110 sits between MOD_IMPORTED_STATUS 100 and
	 * MOD_SYNC_STATUS 200.
	 */
	public static final int MOD_NOT_INITIATE_STATUS = 0;
	public static final int MOD_INITIATE_STATUS = 10;
	public static final int MOD_INITIAL_NOTIFY = 50;
	public static final int MOD_IMPORTED_STATUS = 100;
	public static final int MOD_SYNC_STATUS = 200;
	public static final int MOD_SYNC_INITIATED_STATUS = 110;
	public static final int MOD_SYNC_BULK_DATA_STATUS = 120;
	public static final int MOD_SYNC_NOTIFY_STATUS = 150;
	public static final int MOD_NEW_COL_INITIATE = 210;  
	public static final int MOD_NEW_COL_NOTIFY = 250; 
	public static final int MOD_NEW_COL_SUCCESS = 300; 
	public static final int MOD_SUSPEND_STATUS = 400; 
	public static final int MOD_RESUME_STATUS = 500;
	public static final String CRM_DATE_FORMAT = "yyyy-MM-dd";
	public static final String CRM_DATETIME_FORMAT = "";
	/**
	 * The trailing S is a fraction-of-second field, so a value such as "2020-01-02 03:04:05.6"
	 * matches this pattern.
	 */
	public static final String CRM_DATETIME_WITHMILLI_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
	public static final String CRM_DT_SPLIT_PATTERN = "--c--";
	public static final String COPY_DB_PROCESS = "ZRCRM NOTIFICATION: CRM COPY DATABASE PROCESS";
	public static final String INITIAL_IMPORT_PROCESS = "ZRCRM NOTIFICATION: INITIAL_IMPORT_PROCESS";
	public static final String INITIAL_QUEUE_PROCESS = "ZRCRM NOTIFICATION: INITIAL_QUEUE_PROCESS";
	public static final String SYNC_PROCESS = "ZRCRM NOTIFICATION: SYNC_PROCESS";
	public static final String NEWCOL_IMPORT_PROCESS = "ZRCRM NOTIFICATION: NEWCOL_IMPORT_PROCESS";
	public static final String NEWCOL_QUEUE_PROCESS = "ZRCRM NOTIFICATION: NEWCOL_QUEUE_PROCESS";
	public static final String NEWMODULE_IMPORT_PROCESS = "ZRCRM NOTIFICATION: NEWMODULE_IMPORT_PROCESS";
	public static final String CRM_NEWMODULE_SYNC_PROCESS = "ZRCRM NOTIFICATION: NEWMODULE_IMPORT_PROCESS";
	
	/**
	 * Values are the exact module names used as keys, so the constant name can differ from its
	 * value: POTENTIALS_TXT holds "Deals" and POTSTAGEHISTORY_TXT holds "DealHistory".
	 */
	public static final String USERS_TXT="users";
	public static final String LEADS_TXT="Leads";
	public static final String ACCOUNTS_TXT="Accounts";
	public static final String CONTACTS_TXT="Contacts";
	public static final String POTENTIALS_TXT="Deals";
	public static final String TASKS_TXT="Tasks";
	public static final String EVENTS_TXT="Events";
	public static final String CALLS_TXT="Calls";
	public static final String CASES_TXT="Cases";
	public static final String SOLUTIONS_TXT="Solutions";
	public static final String VENDORS_TXT="Vendors";
	public static final String PRODUCTS_TXT="Products";
	public static final String POTSTAGEHISTORY_TXT="DealHistory";
	public static final String INVOICES_TXT="Invoices";
	public static final String PROD_INVOICE_REL_TXT = "Invoiced_Items";
	public static final String QUOTES_TXT="Quotes";
	public static final String PROD_QUOTES_REL_TXT = "Quoted_Items";
	public static final String SALESORDER_TXT="Sales_Orders";
	public static final String PROD_SALESORDER_REL_TXT = "Ordered_Items";
	public static final String PURCHASEORDER_TXT="Purchase_Orders";
	public static final String PROD_PURCHASEORDER_REL_TXT = "Purchase_Items";
	public static final String CAMPAIGN_TXT="Campaigns";
	public static final String PRICEBOOK_TXT="Price_Books";
	
	public static final String CUSTOMMODULE1_TXT="CustomModule1";
	public static final String CUSTOMMODULE2_TXT="CustomModule2";
	public static final String CUSTOMMODULE3_TXT="CustomModule3";
	public static final String CUSTOMMODULE4_TXT="CustomModule4";
	public static final String CUSTOMMODULE5_TXT="CustomModule5";
	
	public static final String CAMPAIGN_CONTACT_REL_TXT = "Campaign_Contacts_Members";
	public static final String CAMPAIGN_LEAD_REL_TXT = "Campaign_Leads_Members";
	public static final String CAMPAIGN_LEAD_REL_NAME_TXT= "Campaign Lead Member Status";
	public static final String CAMPAIGN_CNT_REL_NAME_TXT= "Campaign Contact Member Status";
	
	public static final String[] SCOPELIST = {"org","settings.fields","settings.modules","modules","bulk","users","settings"};

	public static final String CRM_BULKFETCH_MODE = "BULKFETCH";
	public static final String CRM_SYNC_MODE = "SYNC";
	public static final String CRM_NEWCOL_MODE = "NEWCOL";
	
	/**
	 * Maps each inventory line-item module to its parent module, for example "Quoted_Items" to
	 * "Quotes".
	 */
	public static final Map<String,String> INVENTORY_REL_MODULES_MAP = Collections.unmodifiableMap(new HashMap<String,String>(){
		{
			this.put(PROD_INVOICE_REL_TXT, INVOICES_TXT);
			this.put(PROD_QUOTES_REL_TXT, QUOTES_TXT);
			this.put(PROD_SALESORDER_REL_TXT, SALESORDER_TXT);
			this.put(PROD_PURCHASEORDER_REL_TXT, PURCHASEORDER_TXT);
		}
	});
	
	/**
	 * This is the exact inverse of INVENTORY_REL_MODULES_MAP; when a pair is added or changed in
	 * one map, it must be changed in the other as well, or lookups in the two directions disagree.
	 */
	public static final Map<String,String> INVENTORY_INVERSE_REL_MODULES_MAP = Collections.unmodifiableMap(new HashMap<String,String>(){
		{
			this.put(INVOICES_TXT, PROD_INVOICE_REL_TXT);
			this.put(QUOTES_TXT, PROD_QUOTES_REL_TXT);
			this.put(SALESORDER_TXT, PROD_SALESORDER_REL_TXT);
			this.put(PURCHASEORDER_TXT,  PROD_PURCHASEORDER_REL_TXT);
		}
	});
	
	/**
	 * Keyed by the same line-item names as INVENTORY_REL_MODULES_MAP, so a name missing here gets
	 * a null label from get.
	 */
	public static final Map<String,String> INVENTORY_REL_MODULES_DISPLAY_MAP = Collections.unmodifiableMap(new HashMap<String,String>(){
		{
			this.put(PROD_INVOICE_REL_TXT, "Invoice Line Items");
			this.put(PROD_QUOTES_REL_TXT, "Quote Line Items");
			this.put(PROD_SALESORDER_REL_TXT, "Sales Order Line Items");
			this.put(PROD_PURCHASEORDER_REL_TXT, "Purchase Order Line Items");
		}
	});
	
	public static final List<String> ACTIVITIES_MODULES = Collections.unmodifiableList(new LinkedList<String>(){
		{
			this.add(TASKS_TXT);
			this.add(EVENTS_TXT);
			this.add(CALLS_TXT);
		}
	});

	/**
	 * The first three entries are built from the activity module names, for example "Calls
	 * Involved"; the fourth, "Activities Involved", is a fixed literal.
	 */
	public static final List<String> ACTIVITY_COLNAME_LIST = Collections.unmodifiableList(new LinkedList<String>(){
		{
			this.add(TASKS_TXT + " Involved");
			this.add(EVENTS_TXT + " Involved");
			this.add(CALLS_TXT + " Involved");
			this.add("Activities Involved");
		}
	});
	
	public static final String DT_BIGINT = "BIGINT";
	public static final String DT_INTEGER = "INTEGER";
	public static final String DT_BOOLEAN = "BOOLEAN";
	public static final String DT_CURRENCY = "CURRENCY";
	public static final String DT_DOUBLE = "DOUBLE";
	public static final String DT_DATETIME = "DATETIME";
	public static final String DT_DATE = "DATE";
	public static final String DT_TEXTAREA = "TEXTAREA";
	public static final String DT_TEXT = "TEXT";
	public static final String DT_EMAIL = "EMAIL";
	public static final String DT_WEBSITE = "WEBSITE";
	public static final String DT_PHONE = "PHONE";
	public static final String DT_PICK_LIST = "PICK LIST";
	public static final String DT_FORMULA = "FORMULA";
	public static final String DT_AUTONUMBER = "AUTONUMBER";
	public static final String DT_LOOKUP = "LOOKUP";
	public static final String DT_MULTISELECT_PICK_LIST = "MULTISELECT PICK LIST";
	
	// Formula field types
	public static final String FORMULA_STRING_TYPE = "STRING";
	public static final String FORMULA_NUMBER_TYPE = "NUMBER";
	public static final String FORMULA_CURRENCY_TYPE = "CURRENCY";
	public static final String FORMULA_DATETIME_TYPE = "DATETIME";
	public static final String FORMULA_BOOLEAN_TYPE = "BOOLEAN";
	
	public static final String CRM_DBPROPS_FETCHINTERVAL_KEY = "CRM_FETCHINTERVAL";
	
	public static final int INITIAL_COUNT = 0;
	
	/**
	 * Each key is a comma-separated order of name parts. It maps to 1 when First Name comes before
	 * Last Name and to 2 when Last Name comes first, wherever Salutation falls; "Salutation,Last
	 * Name,First Name" gives 2. The lookup is an exact string match, so any other spacing or order
	 * returns null.
	 */
	public static final Map<String,Integer> CRM_DISPLAY_FORMAT = Collections.unmodifiableMap(new HashMap<String,Integer>() {
		{
			this.put("First Name,Last Name,Salutation", 1);
			this.put("Salutation,First Name,Last Name", 1);
			this.put("First Name,Salutation,Last Name", 1);
			this.put("Last Name,First Name,Salutation", 2);
			this.put("Salutation,Last Name,First Name", 2);
			this.put("Last Name,Salutation,First Name", 2);
		}
	});
	//Column Index of each value in main DB table.
	public static final int CONN_DB_ZCRM_ORGID = 11;
	public static final int CONN_DB_ZCRM_ISINSTANTSYNCENABLED = 12;
	
	//Props for CRM Modules Fetch Status During Intergration
	public static final String INSTANT_SYNC_ENABLE_PROP = "zr.integ.crm.instant.sync.enable";
	/**
	 * These are the values expected from getCRMInstantSyncStatus in ZRZohoCRMDBInfo.
	 */
	public static final int INSTANTSYNCDISABLED = 0;
	public static final int INSTANTSYNCENABLED = 1;
	/**
	 * Positions within a per-module array: singular name at 0, plural at 1, module id at 2 and
	 * type at 3.
	 */
	public static final int CRM_MOD_SINGULAR_POS = 0;
	public static final int CRM_MOD_PLURAL_POS = 1;
	public static final int CRM_MOD_ID = 2;
	public static final int CRM_MOD_TYPE = 3;
	
	/**
	 * Maps a standard module name to its id column; the keys are the same literals as the module
	 * constants above, so "Deals" gives "POTENTIALID".
	 */
	public static final Map<String,String> STANDARD_MOD = Collections.unmodifiableMap(new HashMap<String, String>()
	{
		{
			this.put("Contacts", "CONTACTID");
			this.put("Deals", "POTENTIALID");
			this.put("Accounts", "ACCOUNTID");
			this.put("Leads", "LEADID");
		}
	});
	
}
