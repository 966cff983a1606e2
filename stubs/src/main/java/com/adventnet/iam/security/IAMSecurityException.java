/*
 * Stand-in for the security library's exception (com.adventnet.iam.security.IAMSecurityException):
 * an error code, with the request URI, remote address and referrer it was raised for.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

public class IAMSecurityException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public static class ErrorInfo
	{
		private final String errorCode;
		private final String uri;
		private String remoteAddr;
		private final String referrer;

		ErrorInfo(String errorCode, String uri, String remoteAddr, String referrer)
		{
			this.errorCode = errorCode;
			this.uri = uri;
			this.remoteAddr = remoteAddr;
			this.referrer = referrer;
		}

		public String getErrorCode()
		{
			return errorCode;
		}

		public String getURI()
		{
			return uri;
		}

		public String getRemoteAddr()
		{
			return remoteAddr;
		}

		public void setRemoteAddr(String remoteAddr)
		{
			this.remoteAddr = remoteAddr;
		}

		public String getReferrer()
		{
			return referrer;
		}
	}

	private final List<ErrorInfo> errors = new ArrayList<ErrorInfo>();

	public IAMSecurityException(String errorCode)
	{
		this(errorCode, null, null, null);
	}

	public IAMSecurityException(String errorCode, String uri, String remoteAddr, String referrer)
	{
		super(errorCode);
		errors.add(new ErrorInfo(errorCode, uri, remoteAddr, referrer));
	}

	public String getErrorCode()
	{
		return errors.get(0).getErrorCode();
	}

	public List<ErrorInfo> getErrorsList()
	{
		return errors;
	}
}
