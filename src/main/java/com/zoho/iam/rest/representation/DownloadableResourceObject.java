package com.zoho.iam.rest.representation;

/**
 * A resource answered as a file: the response carries its bytes with the given content type as an
 * attachment.
 */
public class DownloadableResourceObject extends ResourceObject
{
	private final String fileName;
	private final String contentType;
	private final byte[] content;

	public DownloadableResourceObject(String fileName, String contentType, byte[] content)
	{
		// Holds no JSON fields; the file is carried by the three values below.
		super(null);
		this.fileName = fileName;
		this.contentType = contentType;
		// The array is kept without copying, so later changes to it show in what is sent.
		this.content = content;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getContentType()
	{
		return contentType;
	}

	public byte[] getContent()
	{
		return content;
	}
}
