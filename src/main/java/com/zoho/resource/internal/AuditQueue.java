/*
 * Collects audit records for resource create, update and delete operations in one process-wide,
 * unbounded, in-memory FIFO queue that a separate consumer drains. Callers use an enQue overload.
 * The forms taking excludeAudit drop the record unless an HTTP request is current, then delegate
 * to the core overload. When auditing is enabled, the core overload looks up the resource's
 * parents as JSON, builds an Args snapshot of the caller's context and offers it. Consumers call
 * getArgs, which blocks until a record arrives. The enabled flag is static and is checked only
 * when a record is enqueued.
 */
package com.zoho.resource.internal;

import com.adventnet.persistence.Row;
import com.zoho.data.DBUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.google.protobuf.Message;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditQueue
{
	public static enum Type
	{
		AUDIT_POST,
		AUDIT_DELETE,
		AUDIT_PUT
	}
	
	/**
	 * Snapshot of one audited operation. Its fields have no setters, so each value stays as the
	 * constructor set it.
	 */
	public static class Args
	{
		private final Type type;
		private final long time;
		private String zuid = null;
		private String remoteAddr;
		private String userAgent = null;
		private String authToken = null;
		private String threadName = null;
		private String requestId = null;
		private String zaid = null;
		private String resourceName = null;
		private Transferer.Method method = null;
		private Message message = null;
		private String restURL = null;
		private List<Row> newRows = null;
		private List<Row> oldRows = null;
		private String remoteApp = null;
		private JSONObject parents = null;
		private boolean excludeFromNotification = false;
		private String userIp = null;
		
		/**
		 * The parents argument is a JSON text; if it does not parse, the JSONException is rethrown
		 * unchecked and escapes the enQue call that built this record.
		 */
		private Args(Type type, String zaid, String resourceName, Transferer.Method method,  String remoteAppName, String restURI, List<Row> oldRows, List<Row> newRows, Message message, String parents, boolean excludeFromNotification)
		{
			this.type = type;
			this.resourceName =resourceName;
			this.zaid = zaid;
			this.method = method;
			this.remoteApp = remoteAppName;
			this.restURL = restURI;
			this.oldRows = oldRows;
			this.newRows = newRows;
			this.message = message;
			
			if(parents != null)
			{
				try
				{
					this.parents = new JSONObject(parents);
				}
				catch (JSONException ex)
				{
					throw new RuntimeException(ex);
				}
			}
			
			// The time is taken when the record is built, not when a consumer takes it, so queue
			// delay does not change it.
			this.time = System.currentTimeMillis();
			
			// Caller identity and client details are read here, on the enqueuing thread, so the
			// record carries the caller's context rather than the consumer's.
			AuthHeader authHeader = AuthHeader.getCurrentAuthHeader();
			
			if(authHeader != null)
			{
				this.zuid = authHeader.getZuid();
				this.authToken = authHeader.getAuthtoken();
			}
			
			HttpServletRequest req = URI.getCurrentRequest();
			
			if(req != null)
			{
				this.remoteAddr = URI.getRemoteIP(req);
				
				// A user IP set as a request attribute takes precedence; without one it falls back
				// to the remote address.
				this.userIp = (String)req.getAttribute("X_USER_IP");

				if ( userIp == null )
				{
					userIp = this.remoteAddr;
				}
				
				this.userAgent = req.getHeader("user-agent");
			}
			else
			{
				// With no servlet request, client details come from the current URI if there is
				// one; userIp then stays null.
				URI uri = URI.getCurrentURI();
				
				if(uri != null)
				{
					this.remoteAddr = uri.getRemoteIp();
					this.userAgent = uri.getHeader("user-agent");
				}
			}
			
			this.threadName = Thread.currentThread().getName();
			// The request id ties the audit record to the caller's log entries.
			this.requestId = LogClientThreadLocal.getRequestID();
			this.excludeFromNotification = excludeFromNotification;
		}
		
		public String getAuthToken()
		{
			return this.authToken;
		}

		public boolean isExcludeFromNotification()
		{
			return this.excludeFromNotification;
		}

		public Message getMessage()
		{
			return this.message;
		}

		public Transferer.Method getMethod()
		{
			return this.method;
		}

		public List<Row> getNewRows()
		{
			return this.newRows;
		}
		
		public List<Row> getOldRows()
		{
			return this.oldRows;
		}

		public String getRemoteAddr()
		{
			return this.remoteAddr;
		}

		public String getRemoteApp()
		{
			return this.remoteApp;
		}

		public String getRequestId()
		{
			return this.requestId;
		}

		public String getResourceName()
		{
			return this.resourceName;
		}

		public String getZaid()
		{
			return this.zaid;
		}

		public JSONObject getParent()
		{
			return this.parents;
		}

		public String getRestURL()
		{
			return this.restURL;
		}

		public String getThreadName()
		{
			return this.threadName;
		}

		public long getTime()
		{
			return this.time;
		}

		public Type getType()
		{
			return this.type;
		}

		public String getUserAgent()
		{
			return this.userAgent;
		}

		public String getZuid()
		{
			return this.zuid;
		}
		
		public String getUserIp()
		{
			return this.userIp;
		}

		@Override
		public String toString()
		{
			// The auth token is masked so that it never ends up in logs
			return new StringBuilder().append("Type : ").append(this.type).append(", Time : ").append(this.time).append(", zuid : ").append(this.zuid).append(", Resource Name : ").append(this.resourceName).append(", Resource Spance : ").append(this.zaid).append(", Method : ").append(this.method).append(", Remote App : ").append(this.remoteApp).append(", REST URI : ").append(this.restURL).append(", New Rows : ").append(this.newRows).append(", Old Rows : ").append(this.oldRows).append(", Message : ").append(this.message).append(", Parents : ").append(this.parents).append(", Remote Addr : ").append(this.remoteAddr).append(", User Agent : ").append(this.userAgent).append(", Auth Token : ").append(this.authToken != null ? "****" : null).append(", Request Id : ").append(this.requestId).append(", Thread Name : ").append(this.threadName).toString();
		}
	}

	private final static Logger LOGGER = Logger.getLogger(AuditQueue.class.getName());
	
	private static LinkedBlockingQueue<Args> queue = new LinkedBlockingQueue<>();
	/**
	 * Auditing is on unless the property is set to something other than "true" in any letter case,
	 * so "FALSE" or "no" both disable it.
	 */
	private static boolean enabled = "true".equalsIgnoreCase(System.getProperty("resource.audit.enable", "true"));
	
	public static void enQue(Type type, String restContext, String zaid, String resourceName, Transferer.Method method, String remoteAppName, String restURI, List<Row> oldRows, List<Row> newRows, Message message, String selfURI, boolean excludeFromNotification, boolean excludeAudit)
	{
		// Calls made within an HTTP request are always audited
		if(URI.getCurrentRequest() != null)
		{
			excludeAudit = false;
		}
		
		if(!excludeAudit)
		{
			enQue(type, restContext, zaid, resourceName, method, remoteAppName, restURI, oldRows, newRows, message, selfURI, excludeFromNotification);
		}
		
	}
	
	public static void enQue(Type type, String restContext, String zaid, String resourceName, Transferer.Method method, String remoteAppName, String restURI, List<Row> oldRows, List<Row> newRows, Message message, String selfURI, boolean excludeFromNotification)
	{
		// When auditing is disabled, nothing is built or queued. Records already queued stay and
		// can still be taken.
		if(enabled)
		{
			String parentsJSON = null;
			
			// Parents are looked up only when a selfURI is given and the resource's metadata names
			// a parent resource; otherwise parents stay null.
			if(selfURI != null)
			{
				ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);

				if(rmd.hasParentResourceName())
				{
					try
					{
						parentsJSON = Representation.toJSONString(DBUtil.getParents(resourceName, URI.getInstance(restContext, selfURI)));
					}
					catch (Exception ex)
					{
						// A failed parent lookup is only logged, and the record is still queued
						// with null parents.
						LOGGER.log(Level.WARNING, "Resource : "  + resourceName + ", selfURI : " + selfURI + ", Method : " + method, ex);
					}
				}
			}
			
			Args args = new Args(type, zaid, resourceName, method, remoteAppName, restURI, oldRows, newRows, message, parentsJSON, excludeFromNotification);
			
			if(!queue.offer(args))
			{
				LOGGER.log(Level.WARNING, "Queue doesn''t offer :: {0)", args);
			}
			
			// Crossing the threshold only logs a warning, and it logs again on every enqueue while
			// the size stays above 10000; no entries are dropped.
			if(queue.size() > 10000)
			{
				LOGGER.log(Level.WARNING, "Queue is growing, It has more than 10000 entries. Size : {0}", queue.size());
			}
		}
		
	}
	
	/**
	 * Overload for operations without row data; it passes no rows and no selfURI, so no parent
	 * lookup happens.
	 */
	public static void enQue(Type type, String restContext, String zaid, String resourceName, Transferer.Method method, String remoteAppName, String restURI, Message message, boolean excludeFromNotification, boolean excludeAudit)
	{
		// Calls made within an HTTP request are always audited
		if(URI.getCurrentRequest() != null)
		{
			excludeAudit = false;
		}
		
		if(!excludeAudit)
		{
			enQue(type, restContext, zaid, resourceName, method, remoteAppName, restURI, null,  null, message, null, excludeFromNotification);
		}
	}
	
	public static void enable()
	{
		AuditQueue.enabled = true;
	}
	
	public static void disable()
	{
		AuditQueue.enabled = false;
	}
	
	public static boolean isEnabled()
	{
		return AuditQueue.enabled;
	}
	
	/**
	 * Blocks until a record is available and returns records in the order they were queued; an
	 * interrupt while waiting surfaces as InterruptedException.
	 */
	public static Args getArgs() throws InterruptedException
	{
		return queue.take();
	}
	
	public static long getQueueSize()
	{
		return queue.size();
	}
}
