/*
 * Upgrades a Java properties configuration file by merging the backed-up old copy into the newly
 * shipped copy. updateChanges finds both files from the node's attributes, overlays every old
 * entry on the new content, applies the node's update rules in order, and writes the result over
 * the new file. Each rule is a property_set whose name attribute picks the action: add given
 * values, restore old values, restore new values, or remove keys. A missing new or backup file is
 * logged and counted as success.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropConfFileParser extends AbstractConfChanges {

	public static Logger logger = Logger.getLogger( PropConfFileParser.class.getName());
	static String newFile = null;
	static String backupFileName = null;

	/**
	 * Returns false on failure instead of throwing. updateChanges then returns false.
	 */
	private boolean writeFile(Properties content, String fileName) {
		try {
			logger.log(Level.INFO,"Writing in to prop file : "+fileName);
			Util.writeIntoTxtFile(content, fileName);
			return true;
		} catch(Exception e) {
			logger.log(Level.ALL,"Exception in updating the prop file"+fileName);
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {

		try {

			String fileName = node.getName();
			String path = node.getAttribute("path");
			// The new file is productConfHome/<path>/<name>; canonicalizing resolves any '..' in
			// path before the existence check.
			String newFile = productConfHome.getCanonicalPath() + File.separator + path + File.separator + fileName; 
			newFile = new File(newFile).getCanonicalPath();
			logger.log(Level.INFO,"NewFile : "+newFile);

			if(!new File(newFile).exists()) {
				logger.log(Level.WARNING, "Source file : "+newFile+" does not exist.  Hence not performing any operation");
				return true;
			}

			String bakpath = node.getAttribute("bakpath");
			String ppmPath = node.getAttribute("ppmpath");
			// The backup is resolved under the working directory, not productConfHome, as
			// user.dir/<bakpath>/<ppmpath>/<name>.
			String backupFile = System.getProperty("user.dir") + File.separator + bakpath + File.separator + ppmPath + File.separator + fileName;

			logger.log(Level.INFO,"OldFile : "+backupFile);

			if(new File(backupFile).exists()) {
				Properties mergedContent = mergeOldFileOverNewFile(newFile, backupFile);
				Properties finalContent = doChanges(mergedContent , newFile, backupFile, node);
				// A failed write is reported as false; other failures are rethrown as
				// ConfUpgradeException carrying only the message.
				if(!writeFile(finalContent, newFile)) {
					return false;
				}
			} else {
				logger.log(Level.WARNING, "Backup file : "+backupFile+" does not exist.  Hence not performing any operation");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConfUpgradeException(e.getMessage());
		}
	}
	/**
	 * Copies only the listed keys present in oldContent; absent keys are left out, so they change
	 * nothing when the result is merged with putAll.
	 */
	public static Properties getPropValue(Properties oldContent, List<String> propname) {
		Properties toRetMap = new Properties();
		for(String prop : propname) {
			if(oldContent.get(prop) != null) {
				toRetMap.put(prop, oldContent.get(prop));
			}
		}
		return toRetMap;
	}

	/**
	 * Any load failure is printed and an empty Properties is returned, so a missing or unreadable
	 * file contributes no entries.
	 */
	private Properties getFileContent(String confFile) {
		Properties fileContent = new Properties();
		try {
			fileContent.load(new FileInputStream(new File(confFile)));
		} catch(Exception e) {
			e.printStackTrace();
		}
		return fileContent;
	}

	private Properties mergeOldFileOverNewFile(String newFile, String backupFile) throws Exception {
		logger.log(Level.INFO, "Merging old file " + backupFile + " over new file " + newFile);
		Properties newFileContent = getFileContent(newFile);
		Properties oldFileContent = getFileContent(backupFile);
		// Old values win on shared keys: new {a=1, b=2} with old {b=9, c=3} gives {a=1, b=9, c=3},
		// and keys only in the new file survive.
		newFileContent.putAll(oldFileContent);
		logger.log(Level.INFO, "Merged old file " + backupFile + " over new file " + newFile + " successfully");
		return newFileContent;
	}

	private Properties doChanges(Properties mergedContent, String newFile, String oldFile, ConfNode node) throws Exception{
		logger.log(Level.INFO,"Inside doChanges method");
		Vector updateNodes = node.getAllUpdateNodes();
		Enumeration e = updateNodes.elements();

		// Rules run in document order and each writes into the merged result, so a later set can
		// undo an earlier one; useNewValue on b after the merge above restores b=2.
		while( e.hasMoreElements() ){
			ConfUpdateNode cun =(ConfUpdateNode)e.nextElement();
			cun.toString();
			Vector prop_Set = cun.getAllPropertySet();
			Enumeration e1 = prop_Set.elements();
			while(e1.hasMoreElements()){
				PropertySet pS = (PropertySet)e1.nextElement();
				if(pS.getAttribute("name").equals("addProperty")){
					Map propsList = getPropKeyValueList(pS);
					logger.log(Level.INFO,"Adding props : " + propsList);
					mergedContent.putAll(propsList);
				} else if(pS.getAttribute("name").equals("retainOldvalue")){
					// These two rules re-read their file from disk, so they take its original
					// values, not the merged ones.
					List oldFileKeys = getPropKeyList(pS);
					Properties oldFileContent = getFileContent(oldFile);
					Properties propsToBeRetained = getPropValue(oldFileContent, oldFileKeys);
					logger.log(Level.INFO,"Retaining old props : " + propsToBeRetained);
					mergedContent.putAll(propsToBeRetained);
				} else if(pS.getAttribute("name").equals("useNewValue")){
					List newFileKeys = getPropKeyList(pS);
					Properties newFileContent = getFileContent(newFile);
					Properties propsToOverWrite = getPropValue(newFileContent, newFileKeys);
					logger.log(Level.INFO,"Using new values : " + propsToOverWrite);
					mergedContent.putAll(propsToOverWrite);
				} else if(pS.getAttribute("name").equals("removeProperty")){
					// Removal uses only the property names; their value attributes are ignored.
					Map propsList = getPropKeyValueList(pS);
					logger.log(Level.INFO,"Removing props : {0}",propsList);
					for(Object key : propsList.keySet()) {
						mergedContent.remove(key);
						logger.log(Level.INFO,"Removed prop key -- {0}",key);
					}
				}
			}
		}
		return mergedContent;
	}
	private List getPropKeyList(PropertySet pS) {
		List list = new ArrayList();
		Vector prop = pS.getAllProperties();
		for(int i=0;i<prop.size();i++){
			Property p = (Property)prop.elementAt(i);
			list.add(p.getName());
		}
		return list;
	}

	private Map getPropKeyValueList(PropertySet pS) {
		Map list = new HashMap();
		Vector prop = pS.getAllProperties();
		for(int i=0;i<prop.size();i++){
			Property p = (Property)prop.elementAt(i);
			list.put(p.getName(), p.getValue());
		}
		return list;
	}
	
	@Override
	public boolean isNodeUpdated() {
		return false;
	}
}
