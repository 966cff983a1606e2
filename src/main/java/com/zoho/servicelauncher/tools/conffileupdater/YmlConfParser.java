/*
 * Upgrades a YAML configuration file under the product conf home using an older copy kept under
 * user.dir/bakpath/ppmpath. updateChanges changes the file only when both the new file and the
 * backup exist. It then merges the old content over the new, runs the node's property-set
 * instructions on the merged map through doChanges, and calls writeFile. The instructions are
 * addProperty::, retainOldvalue:: and useNewValue::, each addressing a section as "tag1" or
 * "tag1:tag2". writeFile overlays the result's top-level keys on a fresh read of the file and
 * writes it back.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class YmlConfParser extends AbstractConfChanges {

	public static Logger logger = Logger.getLogger(YmlConfParser.class.getName());
	
	
    static String backupFileName = null;
    
    
    /**
     * The file is re-read and the content map's top-level keys replace its own. Nested maps are
     * replaced whole, not merged. Failures return false, and the caller then fails the update.
     */
    private boolean writeFile(Map content, String fileName) {
    	
    	Map confMap = new HashMap();
    	try {
    		logger.log(Level.INFO,"writting in to myl file");
    		confMap = Util.readConfYamlFile(fileName);
    		confMap.putAll(content);
			Util.writeIntoConfYamlFile(confMap, fileName);
		} catch (Exception e) {
			logger.log(Level.ALL,"Exception in updating the wrapper.conf file");
			e.printStackTrace();
			return false;
		}
        
	return true;
     }
    
    
	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
			throws ConfUpgradeException {

		try {

			String fileName = node.getName();

			String path = node.getAttribute("path");
			String newFile = productConfHome.getCanonicalPath() + File.separator + path + File.separator + fileName;
	        newFile = new File(newFile).getCanonicalPath();
	        
			logger.log(Level.INFO, "NewFile : "+ newFile);

			// A missing target file is treated as success, and nothing is written.
			if (!new File(newFile).exists()) {

				logger.log(Level.WARNING,"Source file : " + newFile + " does not exist.  Hence not performing any operation");
				return true;
			}

			String bakpath = node.getAttribute("bakpath");
			String ppmPath = node.getAttribute("ppmpath");
			// Built the same way as in the XML updater: user.dir, bakpath, ppmpath and the file
			// name, joined by the platform separator.
			String backupFile = System.getProperty("user.dir") + File.separator + bakpath + File.separator + ppmPath + File.separator + fileName;
			
			logger.log(Level.INFO, "OldFile : " + backupFile);
			
			
			if (new File(backupFile).exists()) {
				Map mergedContent = mergeOldFileOverNewFile(newFile, backupFile);
				Map finalContent = doChanges(mergedContent, newFile, backupFile, node);
				if (!writeFile(finalContent, newFile)) {
					throw new ConfUpgradeException("Unable to update file : " + newFile);
				}
			} else {
				logger.log(Level.WARNING,"Backup file : " + backupFile + " does not exist.  Hence not performing any operation");
			}

			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while updating file : " + node.getName() + ". Reason : " + e.getMessage());

			e.printStackTrace();
			throw new ConfUpgradeException(e.getMessage());
		}
	}

	@Override
	public boolean isNodeUpdated() {
		return false;
	}

	/**
	 * Old top-level values replace new ones, except under aaaserver and zrop. aaaserver keeps the
	 * new file's keys, takes url from the old file, and gets system.configurations with old
	 * entries overriding new. zrop is the new map with old entries laid over it. For example, new
	 * aaaserver {url: A, timeout: 5, system.configurations: {x: 1, y: 2}} and old {url: B,
	 * retries: 3, system.configurations: {y: 9}} give {url: B, timeout: 5, system.configurations:
	 * {x: 1, y: 9}}, and retries is dropped. Both files need these sections; a missing one fails
	 * the update.
	 */
	private Map mergeOldFileOverNewFile(String newFile, String backupFile) throws Exception {

		logger.log(Level.INFO, "Merging old file " + backupFile + " over new file " + newFile);

		Map newFileContent = getFileContent(newFile);
		Map oldFileContent = getFileContent(backupFile);
		
		Map oldAaaServerMap = (Map) oldFileContent.get("aaaserver");
		Map oldSysConfMap = (Map) oldAaaServerMap.get("system.configurations");
		Map oldZropMap = (Map) oldFileContent.get("zrop");
		
		String oldAaaUrl = (String)oldAaaServerMap.get("url");

		Map newAaaServerMap = (Map) newFileContent.get("aaaserver");
		Map newSysConfMap = (Map) newAaaServerMap.get("system.configurations");
		Map newZropMap = (Map) newFileContent.get("zrop");

		newSysConfMap.putAll(oldSysConfMap);
		// This putAll also puts the old aaaserver and zrop maps in place, so the two puts below
		// must come after it to put the merged maps back.
		newFileContent.putAll(oldFileContent);
		newZropMap.putAll(oldZropMap);
		newAaaServerMap.put("system.configurations", newSysConfMap);
		newAaaServerMap.put("url", oldAaaUrl);
		newFileContent.put("aaaserver",newAaaServerMap);
		newFileContent.put("zrop",newZropMap);

		logger.log(Level.INFO, "Merged old file " + backupFile + " over new file " + newFile + " successfully");
		return newFileContent;
	}

	/**
	 * Copies only the named keys whose values are non-null; a null map gives an empty result.
	 */
	public static Map getPropValue(Map oldContent, List<String> propname) {

		Map toRetMap = new HashMap();
		if (oldContent != null) {
			for (String prop : propname) {
				if (oldContent.get(prop) != null) {
					toRetMap.put(prop, oldContent.get(prop));
				}
			}
		}
		return toRetMap;
	}

	private Map getFileContent(String confFile) throws Exception {

		Map iamConfMap = new HashMap();

		try {

			iamConfMap = Util.readConfYamlFile(confFile);

			return iamConfMap;
		} catch (Exception er) {
			throw er;
		}
	}

	/**
	 * Reads the file from disk again, descends to tag1 and, if given, to tag2, and returns only
	 * the listed keys that have non-null values, so a missing key never overwrites a merged value.
	 */
	private Map getFileContent(String confFile, List<String> keysList, String tag1, String tag2) throws Exception {

		Map toReturnMap = new HashMap();
		
		Map ymlMap = getFileContent(confFile);

		Map contentMap = (Map) ymlMap.get(tag1);
		if(tag2 != null) {
			contentMap = (Map) contentMap.get(tag2);
		}
		for (String key : keysList) {
			if(contentMap.get(key) != null) {
				toReturnMap.put(key, contentMap.get(key));
			}
		}
		
		return toReturnMap;
	}

	/**
	 * Property sets run in order against the merged map, so a later set overrides an earlier one
	 * for the same key. retainOldvalue takes values from the backup, and useNewValue takes them
	 * from the new file as read from disk before the merge, which undoes the old-over-new merge
	 * for those keys.
	 */
	private Map doChanges(Map mergedContent, String newFile, String oldFile, ConfNode node) throws Exception {
		
		logger.log(Level.INFO, "Inside doChanges method");
		
        Vector updateNodes = node.getAllUpdateNodes();
        Enumeration e = updateNodes.elements();
        while(e.hasMoreElements())
        {
        	ConfUpdateNode cun = (ConfUpdateNode) e.nextElement();
        	cun.toString();
        	
        	Vector prop_Set = cun.getAllPropertySet();
        	Enumeration e1 = prop_Set.elements();
        	while(e1.hasMoreElements())
        	{
        		PropertySet pS = (PropertySet) e1.nextElement();
        		if(pS.getAttribute("name").startsWith("addProperty::")) {
        			
        			// "retainOldvalue::aaaserver:system.configurations" gives tag1 "aaaserver" and
        			// tag2 "system.configurations"; only one level of nesting is supported.
        			String tags = pS.getAttribute("name").split("::")[1];
        			String tag1 = tags;
        			String tag2 = null;
        			if(tags.indexOf(":") != -1) {
        				tag1 = tags.split(":")[0];
        				tag2 = tags.split(":")[1];
        			}
        			Map newPropsList = getPropKeyValueList(pS);
        			logger.log(Level.INFO, "Adding new props : " + newPropsList + " * in : " + pS.getAttribute("name"));
        			addOrUpdateContent(mergedContent, newPropsList, tag1, tag2);
        		}
        		else if(pS.getAttribute("name").startsWith("retainOldvalue::")) {
        			
        			String tags = pS.getAttribute("name").split("::")[1];
        			String tag1 = tags;
        			String tag2 = null;
        			if(tags.indexOf(":") != -1) {
        				tag1 = tags.split(":")[0];
        				tag2 = tags.split(":")[1];
        			}
        			List oldFileKeys = getPropKeyList(pS);
        			Map contentToRetain = getFileContent(oldFile, oldFileKeys, tag1, tag2);
        			logger.log(Level.INFO, "Retaining old props : " + contentToRetain + " * in : " + pS.getAttribute("name"));
        			addOrUpdateContent(mergedContent, contentToRetain, tag1, tag2);
        		}
        		else if(pS.getAttribute("name").startsWith("useNewValue::")) {
        			
        			String tags = pS.getAttribute("name").split("::")[1];
        			String tag1 = tags;
        			String tag2 = null;
        			if(tags.indexOf(":") != -1) {
        				tag1 = tags.split(":")[0];
        				tag2 = tags.split(":")[1];
        			}
        			List newFileKeys = getPropKeyList(pS);
        			Map contentToOverwrite = getFileContent(newFile, newFileKeys, tag1, tag2);
        			logger.log(Level.INFO, "Overwriting new props : " + contentToOverwrite + " * in : " + pS.getAttribute("name"));
        			addOrUpdateContent(mergedContent, contentToOverwrite, tag1, tag2);
        		}
        		
        	}
        }
		return mergedContent;
	}

	/**
	 * The target section, and the sub-section when tag2 is given, must already exist in the merged
	 * map. The maps are edited in place, with new entries overwriting existing keys at that level.
	 */
	private void addOrUpdateContent(Map mergedContent, Map contentToAddOrUpdate, String tag1, String tag2) {
		
		Map tag1Map = (Map) mergedContent.get(tag1);
		if(tag2 != null) {
			Map tag2Map = (Map) tag1Map.get(tag2);
			tag2Map.putAll(contentToAddOrUpdate);
			tag1Map.put(tag2, tag2Map);
		} else {
			tag1Map.putAll(contentToAddOrUpdate);
		}
		mergedContent.put(tag1, tag1Map);
		
	}

	/**
	 * Only property names are collected, because retainOldvalue and useNewValue take their values
	 * from a file, not from the set.
	 */
	private List getPropKeyList(PropertySet pS) {
        List list = new ArrayList();
        Vector prop = pS.getAllProperties();
        for (int i = 0; i < prop.size(); i++) {
            Property p = (Property) prop.elementAt(i);
            list.add(p.getName());
        }
        return list;
    }
	
    private Map getPropKeyValueList(PropertySet pS) { 
        Map list = new HashMap();
        Vector prop = pS.getAllProperties();
        for (int i = 0; i < prop.size(); i++) {
            Property p = (Property) prop.elementAt(i);
            list.put(p.getName(),p.getValue());
        }
        return list;
    }     
}
