/*
 * Holds one mail attachment's path, file name and MIME type, and supplies its bytes as a stream.
 * The stream comes from AccountsSetup.getDFile, and only when the fetch flag was set at
 * construction.
 */
package com.zoho.accounts.mail;

import com.zoho.accounts.internal.AccountsSetup;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Attachment
{
	private static final Logger LOGGER=Logger.getLogger(Attachment.class.getName());
	
	private String filePath=null;
	
	private String fileName=null;

	private String fileType=null;
	
	private boolean fetchFromDFS=false;
	
	public Attachment (String path, String name, String type, boolean isFetchFromDFS)
	{
		this.filePath = path ;
		this.fileName = name ;
		this.fileType = type ;
		this.fetchFromDFS = isFetchFromDFS ;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Returns null when the fetch flag is false, and also when getDFile throws. The exception is
	 * only logged at SEVERE, so callers must be ready for a null stream.
	 */
	public InputStream getFileStream() {
		if(fetchFromDFS)
		{
			try 
			{
				return AccountsSetup.getInstance().getDFile(filePath);
			} 
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception while fetching file from DFS in mail attachment", e);
			}
		}
		return null;
	}

	public String getFileName() 
	{
		return fileName;
	}

	public String getFileType() {
		return fileType;
	}
}
