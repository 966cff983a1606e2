/*
 * Contract for every data source: report its DsType, with shared constants.
 */
package com.zoho.agent.datasource.intrface;

import com.zoho.agent.datasource.constants.ZROPDSConstants;

public interface DataSource extends ZROPDSConstants{
	
	DsType getDSType();

}
