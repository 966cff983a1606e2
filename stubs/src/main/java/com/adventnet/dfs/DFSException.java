// Stand-in for the distributed file store client (com.adventnet.dfs), which no registry serves: its error.
package com.adventnet.dfs;

public class DFSException extends Exception {

	private static final long serialVersionUID = 1L;

	public DFSException(String message) {
		super(message);
	}

	public DFSException(String message, Throwable cause) {
		super(message, cause);
	}
}
