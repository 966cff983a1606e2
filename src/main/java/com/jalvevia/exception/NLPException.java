/*
 * Checked exception carrying an ErrorCode; its getMessage gives the code's log text followed by
 * any extra lines. Each construction also appends the exception to a per-thread queue when
 * NLPThreadLocal is OPEN and holds that queue attribute.
 */
package com.jalvevia.exception;

import com.zoho.nlp.threadlocal.NLPThreadLocal;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Queue;

public final class NLPException extends Exception
{

	private final ErrorCode errorCode;
	private String[] additionalLogInfos;

	public NLPException(ErrorCode errorCode) 
	{
		// The null fills the cause, so the extra-message array is empty.
		this(errorCode, null);
	}

	public NLPException(ErrorCode errorCode, Throwable cause, String... additionalMsgs) 
	{
		super(errorCode.errorMessage, cause);
		this.errorCode = errorCode;
		this.additionalLogInfos = additionalMsgs;
		
		// Runs in the constructor, so an exception is queued even if it is never thrown.
		addException(this);
	}

	//Log message of the error code followed by the additional log infos, one per line
	@Override
	public String getMessage() 
	{
		StringBuilder sb=new StringBuilder();
		sb.append(errorCode.getLogMessage());
		
		if(additionalLogInfos != null)
		{
			for(String additionalLogInfo:additionalLogInfos)
				sb.append("\n").append(additionalLogInfo);
		}
		
		return sb.toString();
	}
	
	public int getErrorNumCode() 
	{
		return errorCode.getErrorCode();
	}

	public String getErrorName() 
	{
		return errorCode.getErrorName();
	}

	public String getErrorMessage() 
	{
		return errorCode.getErrorMessage();
	}

	public ErrorCode getErrorCode() 
	{
		return errorCode;
	}
	
	public String getStackTraceString()
	{
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		printStackTrace(pw);
		pw.flush();
		return writer.toString();
	}
	
	private void addException(NLPException nlpException)
	{
		// Nothing is recorded unless the thread-local is OPEN, the attribute exists and its value
		// is non-null.
		if(NLPThreadLocal.getState().equals(NLPThreadLocal.OPEN) && NLPThreadLocal.hasAttribute("NLP_THREADLOCAL_NLPEXCEPTIONS"))
		{
			Queue<NLPException> exceptionQueue = (Queue<NLPException>) NLPThreadLocal.getAttribute("NLP_THREADLOCAL_NLPEXCEPTIONS");
		
			if(exceptionQueue != null)
			{
				exceptionQueue.add(nlpException);
			}				
		}
	}

}
