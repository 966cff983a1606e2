package com.zoho.mqueue.exception;

/**
 * This exception will be thrown when fetching the metadat from broker fails 
 * 
 */
public class MetadataFetchException extends RuntimeException{

	
	private static final long serialVersionUID = 1L;

	public MetadataFetchException(String message) {
		super(message);
	}
	
	public MetadataFetchException(String message, Throwable e) {
		super(message, e);
	}
}
