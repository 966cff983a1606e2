// Stand-in for the distributed file store client (com.adventnet.dfs), which no registry serves: hands out clients for a
// user's files of a service. The name node (grid) names the cluster; on one machine there is only the local store.
package com.adventnet.dfs;

public class DFSClientPool {

	/** The kind of client the grid takes; the local store has one. */
	public static int getDFSClientType(String grid) throws DFSException {
		return 1;
	}

	public static DFSClient getDFSClient(String user, String service, String nameNode) throws DFSException {
		return new DFSClient(user, service);
	}

	public static DFSClient getDFSClientForWrite(String user, String service, String latestBlock, int clientType) throws DFSException {
		return new DFSClient(user, service);
	}

	public static void returnDFSClient(DFSClient client) {
	}
}
