package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File checks, copy and backup helpers for conf files, all logging failures instead of throwing.
 */
public class NarUtils{

	public static Logger logger = Logger.getLogger ( NarUtils.class.getName());
	public static String rootDir = System.getProperty("user.dir");

	/**
	 * Checks if the file exists, is a file, is readable or Writable
	 * @param file the file to be checked
	 * @return true or false (everything ok or otherwise)
	 */
	public static boolean isEveryThingOk(File file){
		if(!file.exists()){
			logger.log(Level.SEVERE,"The File: " + file + " does not exist" );
			return false;
		}

		if(!file.isFile()){
			logger.log(Level.SEVERE,file + " : is not a file" );
			return false;
		}

		if(!file.canRead()){
			logger.log(Level.SEVERE,"The File: " + file + " does not have read permission");
			return false;
		}

		if( !file.canWrite()){
			logger.log(Level.SEVERE,"The File: " + file + " does not have write permission");
			return false;
		}

		return true;
	}

	/**
	 * Takes a copy of the sourcefile and writes it as a destination file.
	 * @param source file object of the file to be copied
	 * @param dest file object of the destination file name. Does not necessarily exist
	 */

	public static void copyFile(File source, File dest){

		if(source == null || dest == null ){
			return;
		}
		if(!isEveryThingOk(source) ){return;}

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		try{

			bis = new BufferedInputStream(new FileInputStream(source));
			// The whole file is buffered in memory, so the size is limited to int range.
			byte[] arr = new byte[(int)source.length()];
			// Reads until the array is full or the stream ends; only the bytes read are written.
			int total = 0;
			int n;
			while(total < arr.length && (n = bis.read(arr,total,arr.length - total)) != -1){
				total += n;
			}
			bos = new BufferedOutputStream(new FileOutputStream(dest));
			bos.write(arr,0,total);
			bos.flush();
			bis.close();
			bos.close();
		} catch (Exception ex){
			logger.log(Level.SEVERE,"Exception while copying file " + source.getAbsolutePath() + " as " + dest.getAbsolutePath());
			ex.printStackTrace();
		}finally{
			try{
				if(bis != null){
					bis.close();
				}
			}catch(IOException exp){
				exp.printStackTrace();
			}
			try{
				if(bos != null){
					bos.close();
				}
			}catch(IOException exp){
				exp.printStackTrace();
			}
		}
	}

	/**
	 *  Takes a backup of a file in the given backup dir
	 *
	 *  @param file file object of the file to take backup
	 * 	@param backupDir File object of the backup dir to store the backup files
	 */
	public static void backupFile(File file, File backupDir){

		if(!backupDir.exists()){
			logger.log(Level.SEVERE,"File doesn't exists::"+backupDir.getName());
			if(!backupDir.mkdir()){
				logger.log(Level.SEVERE,"Failed to take backup of " + file +" in the folder " + backupDir);
				return;
			}
		}
		String name = file.getName();
		copyFile(file , new File(backupDir.toString() + File.separator + name));
	}

	/**
	 * Builds the comment text describing the user defined panels
	 * @return the comment text
	 */
	static String getCommentsForPanels(){
		StringBuffer buff = new StringBuffer ( 410);
		String lineSep = System.getProperty("line.separator");
		buff.append( lineSep);
		buff.append( "   The list of user defined Panels which has to be instantiated by the client.");
		buff.append( lineSep);
		buff.append( "   The user defined panel should implement the com.adventnet.nms.startclient.NmsPanel");
		buff.append( lineSep);
		buff.append( "   interface. These panelclass names should reflect the package they are in.");
		buff.append( lineSep);
		buff.append( lineSep);
		buff.append( "   Syntax for an example panel is shown below");
		buff.append( lineSep);
		buff.append( lineSep);
		buff.append( "      <PANEL className=\"test.TestPanel\" />");
		buff.append( lineSep);
		buff.append( "      <PANEL className=\"com.adventnet.examples.PanelExample\" />");
		buff.append( lineSep);
		buff.append( lineSep );

		return buff.toString();
	}


	public static void main(String[] arg){
		new NarUtils();
		NarUtils.copyFile(new File(arg[0]), new File(arg[1]));
	}
}
