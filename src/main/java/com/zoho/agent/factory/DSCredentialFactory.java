package com.zoho.agent.factory;

import com.zoho.agent.credential.DataSourceCredential;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.sql.credential.SQLCredential;

import java.util.Map;

public class DSCredentialFactory implements ZROPDSConstants {
	/**
	 * To get the actual data source credential object for the credentials map passed
	 */
	public static DataSourceCredential getDataSourceCredential(Map<String,String> credMap){
		DataSourceCredential toReturn = null;
		if(CredType.SQLCredential.toString().equals(credMap.get("ds_Cred_Type")) ){
			toReturn = new SQLCredential(credMap);
		}
		return toReturn;
	}
}
