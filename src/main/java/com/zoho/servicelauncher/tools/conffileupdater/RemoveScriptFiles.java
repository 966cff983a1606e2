package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.File;
import java.io.IOException;

/**
 * This class removes the scripts files in the bin folder of
 * the product that don't belong to the operating system
 * (.sh on Windows, .bat elsewhere).
 */
public class RemoveScriptFiles
{
	public static void main(String[] str){
		RemoveScriptFiles rsf = new RemoveScriptFiles();
		try{
			rsf.removeUnwatedFiles(str[0]);
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
	}

	private String getUnwantedFileExtension(){
		String os = System.getProperty("os.name");
		os = os.toLowerCase();
		// Any os.name containing "windows", in any case, counts as Windows.
		if(os.indexOf("windows")!=-1){
			return ".sh";
		} else{
			return ".bat";
		}
	}

	/**
	 * Deletes direct bin entries whose names end with the other platform's script extension. A
	 * missing bin directory returns quietly, and failed deletes are ignored.
	 */
	public void removeUnwatedFiles(String nmsHome) throws IOException{
		File binDir = new File(nmsHome+File.separator+"bin");
		String extension = getUnwantedFileExtension();
		String []list = binDir.list();
		if(list==null){
			return;
		}
		for(int i=0;i<list.length;i++){
			File scriptFile = new File(nmsHome+File.separator+"bin"+File.separator+list[i]);
			if(list[i].endsWith(extension)){
					scriptFile.delete();
			}
		}
	}
	
}
