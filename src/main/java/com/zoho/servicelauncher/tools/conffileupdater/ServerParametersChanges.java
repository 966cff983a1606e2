/*
 * Applies scripted edits to a text configuration file and saves a copy of the file before the
 * first change. updateChanges sends a path containing "user_specific" to updateChangesInFiles,
 * which runs updateProcess once for each subdirectory that holds the named file; any other path
 * goes straight to updateProcess. updateProcess builds a matching directory path under the backup
 * directory and copies the source there if no copy exists yet. It then loads the source lines into
 * the static fileLines, applies each property set of each update node according to its "name"
 * attribute, and writes the lines back through the static fw. All state is static and shared by
 * every instance, so isNodeUpdated reports on whichever file the last updateProcess call set as
 * sourceFile. revertChanges uses the same path split and hands each file to the inherited revert.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class ServerParametersChanges extends AbstractConfChanges
{
  public static Logger logger = Logger.getLogger(ServerParametersChanges.class.getName());
  
  static String filename = null;
  /**
   * Opened on sourceFile just before writeFile runs; writeFile closes it, so each write needs a
   * fresh writer.
   */
  static FileWriter fw = null;
  /**
   * Lines of the file being edited; each updateProcess call replaces them, and every property set
   * edits this one shared list in turn.
   */
  static Vector fileLines = new Vector();
  static String PROCESS_NAME = null;
  /**
   * Canonical path of the file updateProcess last read; isNodeUpdated rereads this path, so it is
   * only meaningful after updateProcess has run.
   */
  static String sourceFile = null;
  
  /**
   * Returns true even when updateProcess returns false for a missing file; only an exception from
   * updateProcess reaches the caller, and the user_specific branch logs failures instead of
   * throwing them.
   */
  public boolean updateChanges(ConfNode node, File productConfHome, File productHome,File backupDir) throws ConfUpgradeException
  {
    String path = node.getAttribute("path"); 
    if( path != null && path.indexOf("user_specific") != -1)
	{
		updateChangesInFiles(node,productConfHome,productHome,backupDir);
	}
	else
	{ 
	updateProcess(node,productConfHome,productHome,backupDir);
	}
	return true;
	}
	
	/**
	 * Returns false and changes nothing when the source file is absent, and returns true once the
	 * file is rewritten; any other failure is rethrown as ConfUpgradeException.
	 */
	public boolean updateProcess(ConfNode node, File productConfHome, File productHome,File backupDir) throws ConfUpgradeException { 
    String destinationFile = "";
    boolean backupCreated = false;
    	try {
    			String fileName = node.getName();
    			String path = node.getAttribute("path");
				// Each path segment is appended to the canonical backup directory and created if
				// missing, so newFile ends up as backupDir/path; e.g. path conf/x with backup /b
				// gives /b/conf/x.
				StringTokenizer stok = new StringTokenizer(path , File.separator);
   			   	int numTok = stok.countTokens();
   			   	File newFile = null;
   			   	String tmpPath = "";
   			   	String absolutePath = backupDir.getCanonicalPath();
   			   	for(int i=0 ; i < numTok;i++){
   			   		String tok = stok.nextToken();
   			   		absolutePath = absolutePath +File.separator+ tok ;
					newFile = new File(absolutePath);
					if(!newFile.exists())
					{
					  newFile.mkdirs();
					}
   			   	}
   			 // The source is productConfHome/path/fileName; both paths are canonicalized so later
   			 // existence checks and the .bat suffix test see real paths.
   			 sourceFile = productConfHome.getCanonicalPath()+ File.separator + path + File.separator + fileName;
   			 destinationFile = newFile.getAbsolutePath() + File.separator +fileName;
   			 sourceFile = new File(sourceFile).getCanonicalPath();
   			 destinationFile = new File(destinationFile).getCanonicalPath();
   			 
   			if(!new File(sourceFile).exists())
				{ 
					logger.log(Level.ALL,"The file "+fileName+" does not exists.");
					return false;
				}
   			 /*Copying old file*/
   			 if(!new File(destinationFile).exists()) {
					File f = new File(destinationFile);
					File parent = f.getParentFile();
					if (!parent.exists()){
						   parent.mkdirs();
						}
					ConfUtils.copyFile(sourceFile,destinationFile);
					backupCreated = true;
			}
   			 
   			fileLines = ConfChangeUtil.getLinesInVector(new File(sourceFile));
			Vector updateNodes =  node.getAllUpdateNodes();
			Enumeration e = updateNodes.elements();
			while(e.hasMoreElements())
			{
				ConfUpdateNode updateNode = (ConfUpdateNode) e.nextElement();
				PROCESS_NAME = updateNode.toString();
				Vector prop_Set = updateNode.getAllPropertySet();
				Enumeration e1 = prop_Set.elements();
				while(e1.hasMoreElements()) 
				{
					PropertySet propertySet = (PropertySet) e1.nextElement();
					if(propertySet.getAttribute("name").equals("Modify_entry")){
					Vector prop = propertySet.getAllProperties();
					String oldName="";
					String newName="";
					// doonce is read from the file node, not from the update node, so it applies
					// to every Modify_entry set in the file.
					String doOnce=node.getAttribute("doonce");
					// oldEntry and newEntry properties fill oldName and newName, and the last of
					// each wins. A newEntry of LOCALE becomes the language and country system
					// properties, joined by "_" or "," to match the old value; e.g. old en_US with
					// language fr and country FR gives fr_FR.
					for(int i =0;i<prop.size();i++) {
						Property p = (Property)prop.elementAt(i);
						String oldEntry = (String )p.getAttributeList().get("name");
						if(oldEntry.equals("oldEntry")){
							oldName = (String )p.getAttributeList().get("value");
						}
						String newEntry = (String )p.getAttributeList().get("name");
						if(newEntry.equals("newEntry")){
							newName = (String )p.getAttributeList().get("value");
							if(newName.equalsIgnoreCase("LOCALE")){
							   String language = getLanguageFromLauncher(productConfHome);
							   String country = getCountryFromLauncher(productConfHome);
							   if( oldName.indexOf("_") != -1)
							   {
								   newName = language + "_" + country;
							   }
							   else
							   {
								   if( oldName.indexOf(",") != -1)
								   {
									   newName = language + "," + country;
								   }
							   }
								
							}
						}
					}
					// Replaces the first occurrence of oldName in each line. When newName is
					// longer, a line that already contains newName is left alone, so a rerun does
					// not replace again. With doonce set to true, the loop stops at the first line
					// that contains oldName.
					for(int i =0;i<fileLines.size();i++) {
						String s = (String)fileLines.elementAt(i);
						int index = s.indexOf(oldName);
						int len = oldName.length();
						int valIndex = -1;
						if( oldName.length() < newName.length() )
						{
							valIndex = s.indexOf(newName);
						}
						
						if(index >= 0) 
						{
							if( valIndex < 0)
							{
								String first_str = s.substring(0, index);
								String last_str = s.substring(index + len);
								// The edited text is reinserted at position i, so the line order
								// is preserved.
								fileLines.remove(s);
								s = first_str + newName + last_str;
								fileLines.add(i,s);
							}
							if (doOnce!=null && doOnce.equalsIgnoreCase("true"))
							break;
						}
					}
				}else if(propertySet.getAttribute("name").equals("Add_line")){
					Vector prop = propertySet.getAllProperties();
					for(int i =0;i<prop.size();i++) {
								Property p = (Property)prop.elementAt(i);
								// Without an "after" attribute, the name is appended at the end
								// unless an identical line already exists.
								if(p.getAttributeList().get("after")==null){
									String s = (String )p.getAttributeList().get("name");
								    if(!fileLines.contains(s)) {
								    	 fileLines.addElement(s);
								    }
								 }else{
									 boolean needToWrite = true;
									 String after_line = (String)p.getAttributeList().get("after");
	                                 String newName = (String)p.getAttributeList().get("name");
	                                 // LANGUAGE and COUNTRY names get the matching system property
	                                 // appended, and a SET prefix when the target is a .bat file.
	                                 // The insert is suppressed if any trimmed line already starts
	                                 // with the same word.
	                                 if(newName.startsWith("LANGUAGE")) {
	                                	 newName = newName + getLanguageFromLauncher(productConfHome);
	                                	 if(sourceFile.endsWith(".bat")) {
	                                		 newName = "SET "+newName;
	                                	 }
	                                 for(int r =0;r<fileLines.size();r++) {
	                        			String s = (String)fileLines.elementAt(r);
	                        			if( s.trim().startsWith("LANGUAGE") )
	                        					needToWrite = false;
	                                 }
	                                 }else if(newName.startsWith("COUNTRY")) {
	                                	 newName = newName + getCountryFromLauncher(productConfHome);
	                                	 if(sourceFile.endsWith(".bat")) {
	                                		 newName = "SET "+newName;
	                                	 }
	                                 for(int r =0;r<fileLines.size();r++) {
		                        			String s = (String)fileLines.elementAt(r);
		                        			if( s.trim().startsWith("COUNTRY") )
		                        					needToWrite = false;
	                                 }
	                                 }
									 // The new line goes after every line whose trimmed text
									 // contains after_line, but only when it contains neither "en"
									 // nor "US"; e.g. LANGUAGE=de is inserted and LANGUAGE=en is
									 // not.
									 for(int r =0;r<fileLines.size();r++) {
		                            	String s = (String)fileLines.elementAt(r);
		                            	if( s.trim().indexOf(after_line) != -1 ) {
		                            		logger.log(Level.ALL,"");
		                            			if(newName != null && newName.indexOf("en")<0 && newName.indexOf("US")<0 ){
		                            				logger.log(Level.ALL,"");
		                            				if(needToWrite) {
		                            				fileLines.add(r+1,newName);
		                            				}
		                            			}
		                            	}
								 	  }
								}
						}
				}				
				// Appends the named lines as one block at the end. Nothing is added if the first
				// property's name is already a line of the file, which keeps reruns from
				// duplicating the block. Properties without a name are skipped.
				if(propertySet.getAttribute("name").equals("Add_lines")){
					Vector prop = propertySet.getAllProperties();
					Vector lines= new Vector();
					for(int i =0;i<prop.size();i++) {
						Property p = (Property)prop.elementAt(i);
						if( p.getAttributeList().get("name") != null ) {
						String s = (String )p.getAttributeList().get("name");
					    if((i == 0) && fileLines.contains(s)) {
					    	 break;
					    }
						lines.addElement(s);
						}
					}
					for( int j = 0 ; j<lines.size(); j++)
					{
						fileLines.addElement(lines.get(j));
					}
				}	
				// Removes only the first line that exactly equals each name; leading and trailing
				// spaces must match.
				if(propertySet.getAttribute("name").equals("Remove_line")){
							Vector prop = propertySet.getAllProperties();
							for(int i =0;i<prop.size();i++) {
								Property p = (Property)prop.elementAt(i);
								String s = (String )p.getAttributeList().get("name");
							    if(fileLines.contains(s)) {
							    	 fileLines.remove(s);
							    }
							 }
				}	
								
				// Matches each named entry against trimmed lines, so indentation and line breaks
				// in the file do not prevent a match.
				if(propertySet.getAttribute("name").equals("Remove_Web_line")){
					Vector prop = propertySet.getAllProperties();
					String cur_line = fileLines.toString();
					int k=0;
					String newLine="";
					boolean matched =false;
					for(int i =0;i<prop.size();i++) {
						Property p = (Property)prop.elementAt(i);
						String s1= (String )p.getAttributeList().get("name");
						for(int j =0;j<fileLines.size()-1;j++) {
							 k=j;
							 // join consecutive trimmed lines until they form the whole entry, then drop them
							 matched = s1.startsWith(((String)fileLines.get(j)).trim());
							 while(matched) {
								newLine = newLine + (((String)fileLines.get(j)).trim());
								if (s1.equals(newLine)) {
									// Each removal at k shifts the next line down, so removing at
									// k j-k+1 times deletes lines k to j.
									for (int index=k;index<=j;index++)
									{
										fileLines.removeElementAt(k);
									}
									break;
								}
								else {
									j++;
									matched = s1.startsWith((newLine+((String)fileLines.get(j)).trim()));
								}
							 }
							 // The accumulated text is cleared so the next starting line begins a
							 // new match.
							 newLine = "";
								
						}
					}
				}else if(propertySet.getAttribute("name").equals("Insert_line")){
					// The previous, current and next values default to empty strings, and any line
					// starts with an empty string.
					Vector prop = propertySet.getAllProperties();
					String prev="";
					String current="";
					String next="";
					for(int i =0;i<prop.size();i++) {
						 Property p = (Property)prop.elementAt(i);
						 String s = (String)p.getAttributeList().get("name");
						 if (s.equals("previous")) {
							 prev = (String)p.getAttributeList().get("value");
						 }
						 else if (s.equals("current")) {
							 current = (String)p.getAttributeList().get("value");
						 }
						 else if (s.equals("next")) {
							 next = (String)p.getAttributeList().get("value");
						 }
					}
					// getAllElements edits fileLines in place; the reassignment keeps the same
					// list.
					fileLines = getAllElements(fileLines,prev,current,next);
				}else if(propertySet.getAttribute("name").equals("Modify_value")){
					modifyValue(propertySet,fileLines);
				}
				
				// For each name/value pair, finds the first line that contains the name but not
				// the value, and inserts the value at the end of the existing value, which starts
				// one character after the name. For example, PATH=a with value ;b gives PATH=a;b.
				// Lines that already hold the value are skipped, so a rerun appends nothing.
				if(propertySet.getAttribute("name").equals("Add_Value"))
						{
						Vector propSets=propertySet.getAllProperties();
						for(int i=0; i<propSets.size(); i++)
								{
								 Property propSet=(Property)propSets.elementAt(i);
								 String variable=(String)propSet.getAttributeList().get("name");
								 String givenValue=(String)propSet.getAttributeList().get("value");
								 int k=0;
								 String targetLine="";
								 String first="";
								 String second="";
								 while(k<fileLines.size()){
								 targetLine=(String)fileLines.elementAt(k);
								 int targetVariableIndex = targetLine.indexOf(variable);
								 int givenValueIndex = targetLine.indexOf(givenValue);
								 if((targetVariableIndex != -1))
								 	{
									 if(givenValueIndex <0)
									 {
								 	StringBuffer targetValue =  new StringBuffer();
								 	int pos=0;
								 	// The character right after the separator that follows the
								 	// name decides whether the value is quoted; a name at the very
								 	// end of a line makes this index out of range and ends in
								 	// ConfUpgradeException.
								 	boolean doubleQuote = (targetLine.charAt(targetVariableIndex+variable.length()+1)=='\"')?true:false;
								 	int s = doubleQuote? targetVariableIndex+variable.length()+2: targetVariableIndex+variable.length()+1;
								 	first = doubleQuote ? targetLine.substring(0,s-1) : targetLine.substring(0,s);
								 	for(pos=s;pos<targetLine.length() && targetLine.charAt(pos)!='\"';pos++)
									 {
								 	targetValue = targetValue.append(targetLine.charAt(pos));
								 	}
								 	String targetValueAsString = targetValue.toString();
								 	second = doubleQuote ? targetLine.substring(pos+1,targetLine.length()) : targetLine.substring(pos,targetLine.length());
								 	String newLine = first+targetValueAsString+givenValue+second;
								 	fileLines.remove(k);
								 	fileLines.add(k,newLine);
								 	// Only the first matching line is changed for each pair.
								 	break;
								 	}
									 }
								 k++;
								 }
								}
				}	
				}
			}
			// Cleared before writing so that a failure during the write keeps the copy instead of
			// deleting it.
			backupCreated = false;
			// FileWriter truncates the source; writeFile then writes every line back.
			fw = new FileWriter(sourceFile);
			writeFile(fileLines);
			return true;
				}
    	catch (Exception e) {
    		// On a failure before the source is written, the backup made by this run is deleted,
    		// so a later run starts from a fresh copy.
    		File f = new File(destinationFile);
    		if( backupCreated && f.exists()) {
				f.delete();
			}
            e.printStackTrace();
            throw new ConfUpgradeException(e.getMessage());
  	}
}
/**
 * Cuts path at its last "/" and lists productConfHome/that-directory. For each entry that holds a
 * file with the node's name, the node's path is set to that entry and updateProcess is run.
 * Failures are logged and the loop moves on to the next entry. Returns at once if the directory
 * cannot be listed.
 */
public void updateChangesInFiles(ConfNode confNode,File productConfHome, File productHome,File backupDir) {
	Element node = confNode.getNode();
	String path = confNode.getAttribute("path"); 
	String fileName = confNode.getAttribute("name");
	int index=path.lastIndexOf("/");
	path = path.substring(0,index).trim();
	String dirPath = productConfHome +File.separator+ path;
	File dir = new File(dirPath);
	File[] dirList = dir.listFiles();
	if(dirList == null) {
		return;
	}
	int size = dirList.length;
	boolean status = false;
	ArrayList al = new ArrayList();
	int j=0;
	boolean retStatus = true;
	for(int i=0;i<size;i++)
	{
		String rootPath = null;
		try{
			String userFile = dirList[i].getAbsolutePath();
		    String file=userFile+File.separator+fileName;
			if ((new File(file)).exists()) {
			 rootPath = path+File.separator+dirList[i].getName();
			 // This changes the shared element, so after the loop the node's path points at the
			 // last entry processed.
			 node.setAttribute("path",rootPath);
			 confNode.setNode(node);
			 status = updateProcess(confNode,productConfHome,productHome,backupDir);
			 if(!status)
			 {
				logger.log(Level.ALL,"Failed to update the following file :"+rootPath);
				retStatus = false;
			 } 
			}
		}
		catch(Exception ex)
		{	
		logger.log(Level.ALL,"Failed to update the following file :"+rootPath);
		ex.printStackTrace();
		}
	}
	return;
}
/**
 * Writes each line followed by the platform line separator to the shared fw, then closes it. A
 * failure becomes a RuntimeException, which updateProcess turns into ConfUpgradeException.
 */
public void writeFile(Vector lines) {
	
	try {
		Enumeration e = lines.elements();
		while(e.hasMoreElements()) {
		  String s = (String)e.nextElement();
		  fw.write(s+System.getProperty("line.separator"));
		  fw.flush();
	 	}
	  fw.close();
	}
	catch(Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage(), e);
	}
}
	
	/**
	 * Returns null when the LOCALE_COUNTRY system property is unset.
	 */
	private String getCountryFromLauncher( File productConfHome) {
		return System.getProperty("LOCALE_COUNTRY");
	}
	/**
	 * Returns null when the LOCALE_LANGUAGE system property is unset.
	 */
	private String getLanguageFromLauncher( File productConfHome) {
		return System.getProperty("LOCALE_LANGUAGE");
	}
	/**
	 * Inserts current once, between the first pair of adjacent lines where the first starts with
	 * prev and the second starts with next, unless either line already equals current. For
	 * example, with prev A, next C and current B, the lines A1 and C1 become A1, B, C1. The list
	 * is edited in place and returned.
	 */
	private Vector getAllElements( Vector fileLines,String prev,String current,String next) {
		int len = fileLines.size();
		for(int i=0;i<len-1;i++) {
			String line = (String)fileLines.elementAt(i);
			String next_1 = "";
			String previous_1 = "";
			if(line.startsWith(prev)) {
				next_1 = (String)fileLines.elementAt(i+1);
				previous_1 = (String)fileLines.elementAt(i);
				if(next_1.startsWith(next) && (!next_1.equals(current)) && (!previous_1.equals(current))) {
					fileLines.add(i+1,current);
					break;
				}
			}
		}
		return fileLines;
	}
	
	/**
	 * Uses each property named keyName; the key is the property's value. Every trimmed line that
	 * splits into exactly two tokens equal to the key and oldValue is rewritten as key, delimiters
	 * and newValue. For example, with delimiter "=", the line port=80 becomes port=8080 when
	 * oldValue is 80 and newValue is 8080. Without delimiters, the line is split on whitespace and
	 * rejoined with one space.
	 */
	private Vector modifyValue( PropertySet propSet,Vector fileContent)
    {
		Vector propsVect = propSet.getAllProperties();
		for(int i=0;i< propsVect.size(); i++)
		{ 
			Property prop = (Property)propsVect.elementAt(i);
			if ( prop.getName().equals("keyName"))
			{
			   String keyName = prop.getValue();
			   Hashtable attribs = prop.getAttributeList();
			   String oldValue = (String)attribs.get("oldValue");
			   String newValue = (String)attribs.get("newValue");
		       String delimits = (String)attribs.get("delimits");
               for(int  j=0; j<fileContent.size(); j++)
               {
	             String line = ((String)fileContent.elementAt(j)).trim();
	             StringTokenizer strTok = null;
                 if( ( delimits != null) && ( ! delimits.equals("") ) )
                 { 
               	  strTok = new StringTokenizer(line,delimits);
                 }
	           else
	          {
	             strTok = new StringTokenizer(line);
	             delimits = " ";
	          }
            if  ( strTok.countTokens() == 2)
	        {
               String keyInFile = strTok.nextToken();
               String valInFile = strTok.nextToken();
               if ( keyInFile.equals(keyName)  && valInFile.equals(oldValue) )
               { 
            	   fileContent.removeElementAt(j);
            	   fileContent.add(j,keyName+delimits+newValue);
               }
            }
               }
			}
		}
		return fileContent;
   	}
	
	/**
	 * Rereads the file last set by updateProcess and returns true if any trimmed line starts with
	 * COUNTRY; returns false if the file cannot be read.
	 */
	public boolean isNodeUpdated() {
		try
		{
			Vector lines = ConfChangeUtil.getLinesInVector(new File(sourceFile));
			for(int j=0;j<lines.size();j++) {
				String s = (String)lines.elementAt(j);
				if(s.trim().startsWith("COUNTRY")) {
					return true;
				}
			}
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	public static void main(String args[]) {
    
	}
	/**
	 * Any exception from either path is logged and not rethrown, so callers never see a revert
	 * failure.
	 */
	public void revertChanges(ConfNode node, File productConfHome, File productHome,File backupHome) throws ConfUpgradeException
	{
		String path = node.getAttribute("path");
		try {
			if(path != null && path.indexOf("user_specific") != -1)
			{
				revertChangesInFiles(node, productConfHome,productHome,backupHome);
			}
			else
			{ 
			super.revertChanges(node,productConfHome,productHome,backupHome); 
			}
		}
		catch(Exception e)
		{
			logger.log(Level.ALL,"Failed to revert file :"+node.getAttribute("name"));
		}
	}
	/**
	 * Walks the directory entries the same way as updateChangesInFiles and passes each entry that
	 * holds the file to the inherited revertChanges; a failure for one entry is logged and the
	 * loop continues.
	 */
	public void revertChangesInFiles(ConfNode confNode,File productConfHome, File productHome,File backupDir) {
		Element node = confNode.getNode();
		String path = confNode.getAttribute("path"); 
		String fileName = confNode.getAttribute("name");
		int index=path.lastIndexOf("/");
		path = path.substring(0,index).trim();
		String dirPath = productConfHome +File.separator+ path;
		File dir = new File(dirPath);
		File[] dirList = dir.listFiles();
		int size = dirList.length;
		ArrayList al = new ArrayList();
		int j=0;
		boolean retStatus = true;
		for(int i=0;i<size;i++)
		{
			String rootPath = null, file = null;
			try{
				String userFile = dirList[i].getAbsolutePath();
			    file=userFile+File.separator+fileName;
				if ((new File(file)).exists()) {
				 rootPath = path+File.separator+dirList[i].getName();
				 node.setAttribute("path",rootPath);
				 confNode.setNode(node);
				 super.revertChanges(confNode, productConfHome,productHome,backupDir);
				}
			}
			catch(Exception ex)
			{	
			logger.log(Level.ALL,"Failed to revert file :"+file);
			}
		}
		return;
	}
}
