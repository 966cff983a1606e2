// Stand-in for the distributed file store client (com.adventnet.dfs), which no registry serves: one entry of a listing.
package com.adventnet.dfs;

public class FileInfo {

	private final String path;
	private final String blockId;
	private final boolean directory;

	public FileInfo(String path, String blockId, boolean directory) {
		this.path = path;
		this.blockId = blockId;
		this.directory = directory;
	}

	/** The full path, in the form the listed folder was given. */
	public String getPath() {
		return path;
	}

	/** The block holding the file's current content; null for a folder. */
	public String getBlockId() {
		return blockId;
	}

	public boolean isDirectory() {
		return directory;
	}

	@Override
	public String toString() {
		return path + (directory ? "/" : "@" + blockId);
	}
}
