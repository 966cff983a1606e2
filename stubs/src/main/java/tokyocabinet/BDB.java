/*
 * Stand-in for Tokyo Cabinet's B+ tree database (tokyocabinet.BDB, a native library): keys and
 * values as byte arrays in key order, kept in memory and written to the file on sync and close,
 * read back on open.
 */
package tokyocabinet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class BDB {

	public static final int OWRITER = 2;
	public static final int OCREAT = 4;

	public static final int ESUCCESS = 0;
	public static final int ENOFILE = 3;
	public static final int ENOREC = 22;
	public static final int EMISC = 9999;

	private final ConcurrentSkipListMap<byte[], byte[]> records = new ConcurrentSkipListMap<>(Arrays::compareUnsigned);
	private File file;
	private int ecode = ESUCCESS;
	private Iterator<byte[]> iter;

	/**
	 * Only the OCREAT bit of mode is checked here, while Tokyo Cabinet opens the database
	 * read-only unless OWRITER is given.
	 */
	public boolean open(String path, int mode) {
		file = new File(path);
		records.clear();
		if (!file.exists()) {
			if ((mode & OCREAT) == 0) {
				ecode = ENOFILE;
				return false;
			}
			return sync();
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				byte[] k = new byte[in.readInt()];
				in.readFully(k);
				byte[] v = new byte[in.readInt()];
				in.readFully(v);
				records.put(k, v);
			}
			return true;
		} catch (Exception e) {
			ecode = EMISC;
			return false;
		}
	}

	/**
	 * This stub always stores the record and returns true, while Tokyo Cabinet's put returns false
	 * and sets an error code when the database is not open, or not open for writing.
	 */
	public boolean put(byte[] key, byte[] value) {
		records.put(key, value);
		return true;
	}

	public byte[] get(byte[] key) {
		byte[] v = records.get(key);
		ecode = v == null ? ENOREC : ESUCCESS;
		return v;
	}

	public boolean out(byte[] key) {
		if (records.remove(key) == null) {
			ecode = ENOREC;
			return false;
		}
		return true;
	}

	public long rnum() {
		return records.size();
	}

	public long fsiz() {
		return file == null ? 0 : file.length();
	}

	public boolean iterinit() {
		iter = records.keySet().iterator();
		return true;
	}

	/** The next key as text, or null at the end. */
	public String iternext2() {
		return iter != null && iter.hasNext() ? new String(iter.next(), StandardCharsets.UTF_8) : null;
	}

	public synchronized boolean sync() {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeInt(records.size());
			for (Map.Entry<byte[], byte[]> e : records.entrySet()) {
				out.writeInt(e.getKey().length);
				out.write(e.getKey());
				out.writeInt(e.getValue().length);
				out.write(e.getValue());
			}
			return true;
		} catch (Exception e) {
			ecode = EMISC;
			return false;
		}
	}

	public boolean close() {
		return sync();
	}

	public int ecode() {
		return ecode;
	}

	public String errmsg() {
		return errmsg(ecode);
	}

	public static String errmsg(int ecode) {
		switch (ecode) {
			case ESUCCESS: return "success";
			case ENOFILE: return "file not found";
			case ENOREC: return "no record found";
			default: return "miscellaneous error";
		}
	}
}
