/*
 * Carries one inline mail image: a content ID, the image as a base64 string, its MIME type and a
 * file name. SendSMTPMail decodes the content and attaches it under that ID.
 */
package com.zoho.accounts.mail;

public class InlineImage
{
	private String cid = null;

	private String content = null;
	
	private String contentType = null;
	
	private String fileName = null;

	/**
	 * The type argument is stored as contentType. Only the content ID and the file name can be
	 * changed after construction.
	 */
	public InlineImage (String cid, String content, String type, String fileName)
	{
		this.cid = cid ;
		this.content = content ;
		this.contentType = type ;
		this.fileName = fileName ;
	}

	public String getContentID() 
	{
		return cid != null ? cid : null;
	}

	public String getContent() 
	{
		return content != null ? content : null;
	}

	public String getContentType() 
	{
		 return contentType != null ? contentType : null;
	}
	
	public String getFileName() 
	{
		return fileName != null ? fileName : null;
	}

	public void setContentID(String cid) {
		this.cid = cid;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
