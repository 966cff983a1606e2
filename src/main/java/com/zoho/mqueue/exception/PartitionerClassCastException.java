/*
 * Unchecked exception for partitioner class-cast failures, carrying a message and optional cause.
 */
package com.zoho.mqueue.exception;

public class PartitionerClassCastException extends RuntimeException{

	private static final long serialVersionUID = 1L;

	public PartitionerClassCastException(String message) {
		super(message);
	}
	
	public PartitionerClassCastException(String message, Throwable e) {
		super(message, e);
	}
}
