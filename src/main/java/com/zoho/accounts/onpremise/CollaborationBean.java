/*
 * Implements the collaboration interface, where dataSpaceExists is the one method with a body. It
 * treats a data space name as a ZAID value and reports whether a matching row exists in the agent
 * resource ZAID table.
 */
package com.zoho.accounts.onpremise;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.zoho.accounts.AgentResource;

public class CollaborationBean implements Collaboration {
	
	@Override
	public void reserveDataSpace(String dataSpaceName) throws Exception {
		
	}

	@Override
	public void reserveDataSpace(String dataSpaceName, String name) throws Exception {
	}

	public void reserveDataSpace(String dataSpaceName, String... nameMapping) throws Exception {
	}

	public void reserveDataSpace(String dataSpaceName, String name, String... nameMapping) throws Exception {
	}
	
	public void reserveDataSpace(String dataSpaceName, DataObject contextDO, String... nameMapping) throws Exception {

	}
	
	public void reserveDataSpace(String dataSpaceName, DataObject contextDO, String name, String... nameMapping) throws Exception {
	}
	
	public void unreserveDataSpace(String dataSpaceName) throws Exception {
	}
	
	/**
	 * Builds a criteria on the ZAID column of the ZAID table against dataSpaceName and loads the
	 * matching rows with DataAccess.get. It returns true only when the resulting data object is
	 * non-empty, so an unknown name yields false rather than an exception.
	 */
	@Override
	public boolean dataSpaceExists(String dataSpaceName) throws Exception {
		Criteria cr = new Criteria(new Column(AgentResource.RESOURCE.ZAID.sqlname(), AgentResource.RESOURCE.ZAID.ZAID.column()), dataSpaceName, 0, false);
		DataObject dao = DataAccess.get(AgentResource.RESOURCE.ZAID.sqlname(), cr);
		return !dao.isEmpty();
	}

	@Override
	public void associateDataSpaceName(String dataSpaceName, String mappingName, String... excludeNameMappings) throws Exception {
	}

	public void associateDataSpaceName(String dataSpaceName, String mappingName, DataObject contextDO, String... exculdeNameMappings) throws Exception {
	}
	
	public void updateDataSpaceName(String oldDataSpaceName, String newDataSpaceName) throws Exception {
	}
	
}
