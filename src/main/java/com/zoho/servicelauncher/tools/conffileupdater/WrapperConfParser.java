/*
 * Rewrites a wrapper configuration file in place from the property sets of a ConfNode.
 * updateChanges resolves the file under the product conf home and reads it line by line into a
 * buffer. doChanges then applies each property set to that buffer, and the result overwrites the
 * file. Sets named add_classpath and add_additional append numbered wrapper.java.classpath or
 * wrapper.java.additional entries after the highest number already present. The retain sets copy
 * lines or option values from a backup copy of the same file. Only the buffer is edited until the
 * final write.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WrapperConfParser extends AbstractConfChanges {

	public static Logger logger = Logger.getLogger(WrapperConfParser.class.getName());
	/**
	 * Captures the numeric suffix of a classpath key, but skips the key when a # sits immediately
	 * before it, as in "#wrapper.java.classpath.3".
	 */
	private static String classpath_Pattern = "(?<!#)wrapper\\.java\\.classpath\\.(\\d+)";
	private static String add_Classpath = "add_classpath";
	private static String classpath_Prefix = "wrapper.java.classpath.";
	private static String additional_PATTERN = "(?<!#)wrapper\\.java\\.additional\\.(\\d+)";
	private static String add_ADDITIONAL = "add_additional";
	private static String additional_PREFIX = "wrapper.java.additional.";

	@Override
	public boolean isNodeUpdated() {
		return false;
	}

	/**
	 * Writes with the platform default encoding. A write failure is logged and returned as false
	 * instead of thrown, so updateChanges reports it through its return value.
	 */
	private boolean writeFile(String content, String fileName) {
		try {
			FileWriter fw = new FileWriter(fileName);
			fw.write(content.toCharArray());
			fw.flush();
			fw.close();
			return true;
		} catch (Exception e) {
			logger.log(Level.ALL, "Exception in updating the wrapper.conf file");
			e.printStackTrace();
			return false;
		}
	}

	static String sourceFile = null;
	static String backupFileName = null;

	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
			throws ConfUpgradeException {
		String backupFile = "";
		try {
			String fileName = node.getName();
			String path = node.getAttribute("path");

			// This local shadows the static sourceFile field, which is left unchanged. The path is
			// canonicalised so that ".." segments in the path attribute are resolved.
			String sourceFile = productConfHome.getCanonicalPath() + File.separator + path + File.separator + fileName;
			sourceFile = new File(sourceFile).getCanonicalPath();

			StringBuffer fileContents = getContents(new File(sourceFile));

			doChanges(fileContents, node);

			// write the content to file.
			return writeFile(fileContents.toString(), sourceFile);
		} catch (Exception e) {
			File f = new File(backupFile);
			if (f.exists()) {
				f.delete();
			}
			e.printStackTrace();
			// Any failure while reading or editing reaches the caller as a ConfUpgradeException
			// carrying only the original message.
			throw new ConfUpgradeException(e.getMessage());
		}
	}

	/**
	 * Returns the first whole line containing propname anywhere, or null if none does. Matching is
	 * by substring, so "wrapper.java.additional.1" also matches a "wrapper.java.additional.10"
	 * line if that line comes first.
	 */
	public static String getPropValue(StringBuffer oldContent, String propname) {

		String a[] = oldContent.toString().split(System.getProperty("line.separator"));
		int length = a.length;
		for (int i = 0; i < length; i++) {
			String line = a[i];
			if (line.contains(propname)) {
				return line;
			}

		}

		return null;
	}

	/**
	 * Lines are split from a snapshot taken before any edit. For each line containing propName,
	 * the first occurrence of that line's text in the live buffer is replaced. With the value
	 * "a.1=x" and the replacement "a.1=y", every matching line becomes "a.1=y".
	 */
	public static void replaceString(StringBuffer content, String propName, String replaceValue) {
		String a[] = content.toString().split(System.getProperty("line.separator"));

		int length = a.length;

		for (int i = 0; i < length; i++) {
			String line = a[i];
			if (line.contains(propName)) {
				int startIndex = content.toString().indexOf(line);
				content.replace(startIndex, startIndex + line.length(), replaceValue);
			}
		}
	}

	/**
	 * Returns null when the file is absent. Otherwise each line is followed by the platform line
	 * separator, so the original line endings are normalised and a trailing separator is always
	 * added.
	 */
	private StringBuffer getContents(File confFile) throws Exception {
		if (!confFile.exists()) {
			return null;
		}

		StringBuffer contentBuffer = new StringBuffer();
		FileInputStream fin = null;
		BufferedReader bin = null;
		try {
			fin = new FileInputStream(confFile);
			bin = new BufferedReader(new InputStreamReader(fin));
			String line = null;
			while ((line = bin.readLine()) != null) {
				contentBuffer.append(line);
				contentBuffer.append(System.getProperty("line.separator"));
			}
		} catch (Exception er) {
			throw er;
		} finally {
			// Close failures are only printed, so they never replace an exception already thrown
			// from the read loop.
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bin != null) {
				try {
					bin.close();
				} catch (Exception d) {
					d.printStackTrace();
				}
			}
		}
		return contentBuffer;
	}

	/**
	 * Property sets run in document order, and each one sees the edits of the sets before it.
	 * Additional entries appended earlier therefore raise the starting number for later ones. A
	 * set whose name matches no branch is ignored.
	 */
	private void doChanges(StringBuffer fileContents, ConfNode node) throws Exception {

		Vector updateNodes = node.getAllUpdateNodes();
		Enumeration e = updateNodes.elements();
		while (e.hasMoreElements()) {
			ConfUpdateNode cun = (ConfUpdateNode) e.nextElement();
			cun.toString();

			Vector prop_Set = cun.getAllPropertySet();
			Enumeration e1 = prop_Set.elements();
			while (e1.hasMoreElements()) {
				PropertySet pS = (PropertySet) e1.nextElement();

				if (pS.getAttribute("name").equals(add_Classpath)) {
					List newClassesList = getNewClassesList(pS);
					addNewClasspath(fileContents, newClassesList);
				} else if (pS.getAttribute("name").equals(add_ADDITIONAL)) {
					List newAdditionalList = getNewClassesList(pS);
					addNewAdditional(fileContents, newAdditionalList);
				}

				else if (pS.getAttribute("name").equals("retainOldvalue")) {

					List PropertiesList = getNewClassesList(pS);

					String fileName = node.getName();
					String path = node.getAttribute("bakpath");
					String ppmPath = node.getAttribute("ppmpath");
					// The backup is located under the working directory plus bakpath and ppmpath,
					// not under productConfHome. If it is missing, the set is skipped and only
					// logged.
					String backupFile = System.getProperty("user.dir") + File.separator + path + File.separator
							+ ppmPath + File.separator + fileName;
					File backupFileTemp = new File(backupFile);
					if (backupFileTemp.exists()) {
						retainOldvalue(fileContents, PropertiesList, backupFile);
					} else {
						logger.log(Level.INFO, "File does not exist  : " + backupFile);

					}
				}

				else if (pS.getAttribute("name").equals("retainOldAdditional")) {
					List PropertiesList = getNewClassesList(pS);
					String fileName = node.getName();
					String path = node.getAttribute("bakpath");
					String ppmPath = node.getAttribute("ppmpath");
					String backupFile = System.getProperty("user.dir") + File.separator + path + File.separator
							+ ppmPath + File.separator + fileName;
					File backupFileTemp = new File(backupFile);
					if (backupFileTemp.exists()) {
						retainOldAdditional(fileContents, PropertiesList, backupFile);
					} else {
						logger.log(Level.INFO, "File does not exist  : " + backupFile);
					}
				}
			}
		}
	}

	/**
	 * For each listed name, the first backup line containing it replaces the matching lines in the
	 * new content. The old key and value therefore win. A name absent from the backup leaves the
	 * content unchanged.
	 */
	private void retainOldvalue(StringBuffer fileContent, List oldEntries, String backupFile) throws Exception {
		StringBuffer oldContent = getOldContent(backupFile);
		int size = oldEntries.size();
		for (int i = 0; i < size; i++) {

			String item = (String) oldEntries.get(i);

			String propevalue = getPropValue(oldContent, item);
			if (propevalue != null) {
				replaceString(fileContent, item, propevalue);
			}
		}

	}

	/**
	 * Keeps only the text after the first "=" of the old line and re-adds it as a freshly numbered
	 * entry. The old line "wrapper.java.additional.4=-Xss2m" becomes
	 * "wrapper.java.additional.N=-Xss2m", where N is one above the current highest index.
	 */
	private void retainOldAdditional(StringBuffer fileContent, List oldEntries, String backupFile) throws Exception {
		StringBuffer oldContent = getOldContent(backupFile);
		int size = oldEntries.size();
		for (int i = 0; i < size; i++) {

			String item = (String) oldEntries.get(i);

			String propevalue = getPropValue(oldContent, item);
			if (propevalue != null) {
				int index = propevalue.indexOf("=");
				if (index != -1) {
					String newadditional = propevalue.substring(index + 1);
					List<String> newadditionalList = new ArrayList<String>();
					newadditionalList.add(newadditional);
					addNewAdditional(fileContent, newadditionalList);
				}
			}
		}

	}

	private StringBuffer getOldContent(String backupFile) throws Exception {
		// Records the path in the shared static field before reading. The read returns null when
		// the backup does not exist.
		backupFileName = backupFile;
		logger.log(Level.INFO, "Source file name : " + backupFileName);
		return getContents(new File(backupFileName));
	}

	/**
	 * Numbering continues from the highest existing index. With indices 1 to 5 present, two jars
	 * become classpath.6 and classpath.7. With none present, the first jar gets 0, because the
	 * helper returns -1. Unlike additional entries, no duplicate check is made.
	 */
	private void addNewClasspath(StringBuffer fileContent, List newClassesList) {
		int latestClassPathIndex = sortClasspathEntries(fileContent.toString(), classpath_Pattern);
		int size = newClassesList.size();

		for (int i = 0; i < size; i++) {
			String item = (String) newClassesList.get(i);
			latestClassPathIndex += 1;
			item = classpath_Prefix + latestClassPathIndex + "=" + item;
			fileContent.append(item);
			fileContent.append(System.getProperty("line.separator"));

		}
	}

	private void addNewAdditional(StringBuffer fileContent, List newAdditionalList) {
		int latestClassPathIndex = sortClasspathEntries(fileContent.toString(), additional_PATTERN);
		int size = newAdditionalList.size();

		for (int i = 0; i < size; i++) {
			String item = (String) newAdditionalList.get(i);
			// This duplicate test is a substring search over the whole buffer, so an option found
			// anywhere, even inside a comment, is not appended again.
			if (fileContent.indexOf(item) == -1) {
				latestClassPathIndex += 1;
				item = additional_PREFIX + latestClassPathIndex + "=" + item;
				fileContent.append(item);
				fileContent.append(System.getProperty("line.separator"));
			}
		}
	}

	/**
	 * Returns the largest captured index, or -1 when nothing matches. Sorting ascending leaves the
	 * maximum in the last slot. A digit run too large for an int counts as -1 through getInt.
	 */
	private int sortClasspathEntries(String fileContent, String pattern) {

		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(fileContent);

		List indexList = new ArrayList();

		while (m.find()) {
			indexList.add(m.group(1));
		}

		int size = indexList.size();

		int classpathArr[] = new int[size];

		for (int i = 0; i < size; i++) {
			classpathArr[i] = getInt((String) indexList.get(i));
		}
		Arrays.sort(classpathArr);

		if (classpathArr.length > 0) {
			return classpathArr[classpathArr.length - 1];
		}
		return -1;

	}

	private static int getInt(String str) {
		try {
			// Unboxes the parsed Integer. A NumberFormatException is printed and yields -1.
			return new Integer(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Collects only the property names, in order; the retain and add sets all use names as their
	 * items.
	 */
	private List getNewClassesList(PropertySet pS) {
		List list = new ArrayList();
		Vector prop = pS.getAllProperties();
		for (int i = 0; i < prop.size(); i++) {
			Property p = (Property) prop.elementAt(i);
			list.add(p.getName());
		}
		return list;
	}

	/**
	 * Mirrors the relative path under backupDir, creating each missing directory, then copies the
	 * source there. An existing backup is never overwritten, so the first copy is kept. The path
	 * attribute needs at least one segment for newFile to be set. A missing source file raises an
	 * exception.
	 */
	private String takeBackup(ConfNode node, File productConfHome, File backupDir) throws Exception {

		String backupFile = "";
		String fileName = node.getName();
		String path = node.getAttribute("path");
		String sourceFile = productConfHome.getCanonicalPath() + File.separator + path + File.separator + fileName;
		StringTokenizer stok = new StringTokenizer(path, File.separator);
		int numTok = stok.countTokens();
		File newFile = null;
		String tmpPath = "";
		String absolutePath = backupDir.getCanonicalPath();
		for (int i = 0; i < numTok; i++) {
			String tok = stok.nextToken();
			absolutePath = absolutePath + File.separator + tok;
			newFile = new File(absolutePath);
			if (!newFile.exists()) {
				newFile.mkdir();
			}
		}

		backupFile = newFile.getAbsolutePath() + File.separator + fileName;
		sourceFile = new File(sourceFile).getCanonicalPath();
		backupFile = new File(backupFile).getCanonicalPath();

		// backup only if the source file exists.
		if (new File(sourceFile).exists()) {
			backupFileName = backupFile;
			if (!new File(backupFile).exists()) {
				backupFileName = backupFile;
				ConfUtils.copyFile(sourceFile, backupFile);
			}
		} else {
			String errMsg = "The file " + fileName + " does not exists.";
			logger.log(Level.ALL, errMsg);
			throw new Exception(errMsg);
		}
		return backupFile;
	}
}
