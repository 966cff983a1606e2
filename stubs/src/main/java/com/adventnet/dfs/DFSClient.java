// Stand-in for the distributed file store client (com.adventnet.dfs), which no registry serves. The store is a folder
// on this machine (system property dfs.root, default <java.io.tmpdir>/dfs): each service and user has its own tree
// below it. Every write makes a new block id, kept beside the file; a read names the block it expects, so a file
// replaced since it was listed is not read by its old id.
package com.adventnet.dfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DFSClient {

	private static final String BLOCK_SUFFIX = ".blk";

	private final String user;
	private final String service;
	private final File home;

	DFSClient(String user, String service) {
		this.user = user;
		this.service = service;
		this.home = new File(new File(System.getProperty("dfs.root", new File(System.getProperty("java.io.tmpdir"), "dfs").getPath()), service), user);
	}

	private File file(String path) throws DFSException {
		String p = path == null ? "" : path.replace('\\', '/');
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		File f = new File(home, p);
		try {
			if (!f.getCanonicalPath().startsWith(home.getCanonicalPath())) {
				throw new DFSException("path outside the store: " + path);
			}
		} catch (IOException e) {
			throw new DFSException("bad path: " + path, e);
		}
		return f;
	}

	private static File blockFile(File f) {
		return new File(f.getParentFile(), "." + f.getName() + BLOCK_SUFFIX);
	}

	/**
	 * Opens the file for writing; it becomes readable under its new block id once the stream is closed.
	 * replication and the two flags (compress, encrypt on the node) have no meaning on one machine.
	 */
	public OutputStream write(String path, boolean overWrite, short replication, boolean compress, boolean secure) throws DFSException {
		File f = file(path);
		if (f.exists() && !overWrite) {
			throw new DFSException("file exists: " + path);
		}
		f.getParentFile().mkdirs();
		File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
		try {
			return new FilterOutputStream(new FileOutputStream(tmp)) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					super.close();
					Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					Files.write(blockFile(f).toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
				}
			};
		} catch (IOException e) {
			throw new DFSException("cannot write " + path, e);
		}
	}

	public InputStream read(String path, String blockId, boolean secure) throws DFSException {
		File f = file(path);
		if (!f.isFile() || blockId == null || !blockId.equals(blockIdOf(f))) {
			throw new DFSException("no block " + blockId + " for " + path);
		}
		try {
			return new FileInputStream(f);
		} catch (IOException e) {
			throw new DFSException("cannot read " + path, e);
		}
	}

	private static String blockIdOf(File f) {
		try {
			return new String(Files.readAllBytes(blockFile(f).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** Every file and folder below the folder, each with its full path in the form the folder was given. */
	public List<FileInfo> list(String folder) throws DFSException {
		List<FileInfo> out = new ArrayList<>();
		String base = folder == null ? "" : folder;
		while (base.endsWith("/") && base.length() > 0) {
			base = base.substring(0, base.length() - 1);
		}
		collect(file(folder), base, out);
		return out;
	}

	private static void collect(File dir, String path, List<FileInfo> out) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File c : children) {
			if (c.getName().startsWith(".")) {
				continue;
			}
			String p = path.isEmpty() ? c.getName() : path + "/" + c.getName();
			if (c.isDirectory()) {
				out.add(new FileInfo(p, null, true));
				collect(c, p, out);
			} else {
				out.add(new FileInfo(p, blockIdOf(c), false));
			}
		}
	}

	public void delete(String path, String blockId) throws DFSException {
		File f = file(path);
		if (f.isFile() && blockId != null && blockId.equals(blockIdOf(f))) {
			f.delete();
			blockFile(f).delete();
		}
	}

	public void deleteDirectory(String path) throws DFSException {
		deleteTree(file(path));
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
