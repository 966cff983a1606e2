// Stand-in for the persistence framework's data space registry (com.adventnet.collaboration.Collaboration):
// the interface of the "CollaborationBean" that the service host looks up; the accounts server's own
// implementation is com.zoho.accounts.onpremise.CollaborationBean.
package com.adventnet.collaboration;

public interface Collaboration {

	boolean dataSpaceExists(String dataSpaceName) throws Exception;

	void reserveDataSpace(String dataSpaceName) throws Exception;

	void reserveDataSpace(String dataSpaceName, String name) throws Exception;

	void associateDataSpaceName(String dataSpaceName, String mappingName, String... excludeNameMappings) throws Exception;
}
