package com.zoho.resource.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.protobuf.Message;
import com.zoho.data.DataObjectWrapper;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;

import java.util.Map;

/**
 * What a handler named in handlers.yml is called with: the stage (pre, post, exception), the level
 * (table, column, global column), the operation, the request URI and the row, data object and
 * messages of the change, or the message being built.
 */
public class HandlerInfo {

	public enum ActionType {
		PRE, POST, EXCEPTION, CACHE
	}

	public enum HandlerLevel {
		TABLE, COLUMN, GLOBAL_COLUMN
	}

	private final ActionType actionType;
	private final HandlerLevel handlerLevel;
	private final Method operationType;
	/**
	 * Not final: a column handler gives its value back through setColumnValue.
	 */
	private Object columnValue;
	private final URI uri;
	/**
	 * Not final: a handler may replace the row through setRow.
	 */
	private Row row;
	private final DataObject dataObject;
	private final Message message;
	private final Message oldMessage;
	private final Message.Builder messageBuilder;
	private final Exception exception;
	/**
	 * No constructor sets pbr, so it stays null until setPbr.
	 */
	private PBRepresentation.Builder pbr;

	/**
	 * Every public constructor ends here. Fields that a kind of handler does not get are null.
	 */
	private HandlerInfo(ActionType actionType, HandlerLevel handlerLevel, Method operationType, Object columnValue, URI uri, Row row, DataObject dataObject, Message message,
			Message oldMessage, Message.Builder messageBuilder, Exception exception) {
		this.actionType = actionType;
		this.handlerLevel = handlerLevel;
		this.operationType = operationType;
		this.columnValue = columnValue;
		this.uri = uri;
		this.row = row;
		this.dataObject = dataObject;
		this.message = message;
		this.oldMessage = oldMessage;
		this.messageBuilder = messageBuilder;
		this.exception = exception;
	}

	/** A column handler on a row change. */
	public HandlerInfo(ActionType actionType, HandlerLevel handlerLevel, Method operationType, Object columnValue, URI uri, Row row, DataObject dataObject, Message message, Message oldMessage) {
		this(actionType, handlerLevel, operationType, columnValue, uri, row, dataObject, message, oldMessage, null, null);
	}

	/**
	 * A table handler on a row change; the last argument is the message before the change, or for
	 * an exception handler the exception the change failed with.
	 */
	public HandlerInfo(ActionType actionType, HandlerLevel handlerLevel, Method operationType, URI uri, Row row, DataObject dataObject, Message message, Object oldMessageOrException) {
		// The last argument is sorted by type: a Message becomes oldMessage and an Exception
		// becomes exception. Anything else, null included, leaves both null.
		this(actionType, handlerLevel, operationType, null, uri, row, dataObject, message, oldMessageOrException instanceof Message ? (Message) oldMessageOrException : null, null,
				oldMessageOrException instanceof Exception ? (Exception) oldMessageOrException : null);
	}

	/** A column handler on a message being built (cache storage). */
	public HandlerInfo(ActionType actionType, HandlerLevel handlerLevel, Method operationType, Object columnValue, URI uri, Message.Builder messageBuilder) {
		this(actionType, handlerLevel, operationType, columnValue, uri, null, null, null, null, messageBuilder, null);
	}

	/** A table handler on a message being built (cache storage). */
	public HandlerInfo(ActionType actionType, HandlerLevel handlerLevel, Method operationType, URI uri, Message.Builder messageBuilder) {
		this(actionType, handlerLevel, operationType, null, uri, null, null, null, null, messageBuilder, null);
	}

	public ActionType getActionType() {
		return actionType;
	}

	public HandlerLevel getHandlerLevel() {
		return handlerLevel;
	}

	public Method getOperationType() {
		return operationType;
	}

	public Object getColumnValue() {
		return columnValue;
	}

	/** The value a column handler gives back for its column. */
	public void setColumnValue(Object columnValue) {
		this.columnValue = columnValue;
	}

	public URI getURI() {
		return uri;
	}

	public Row getRow() {
		return row;
	}

	public void setRow(Row row) {
		this.row = row;
	}

	public DataObject getDataObject() {
		return dataObject;
	}

	/** While a handler runs, the data object refuses to add, update or delete rows. */
	public void lockDataObject() {
		// Only a DataObjectWrapper can be locked; any other data object, or null, is left as it
		// is. Call unLockDataObject after the handler, even when it throws, or later writes
		// through the object are refused.
		if (dataObject instanceof DataObjectWrapper) {
			((DataObjectWrapper) dataObject).lockDataObject(true);
		}
	}

	public void unLockDataObject() {
		if (dataObject instanceof DataObjectWrapper) {
			((DataObjectWrapper) dataObject).lockDataObject(false);
		}
	}

	public Message getMessage() {
		return message;
	}

	public Message getOldMessage() {
		return oldMessage;
	}

	public Message.Builder getMessageBuilder() {
		return messageBuilder;
	}

	public Exception getException() {
		return exception;
	}

	public PBRepresentation.Builder getPbr() {
		return pbr;
	}

	public void setPbr(PBRepresentation.Builder pbr) {
		this.pbr = pbr;
	}

	/**
	 * Without registered metadata, the resource type itself stands for the table. Either way the
	 * name is lower-cased so it meets the key that getURIAttribute builds.
	 */
	private static String tableOf(String resourceType) {
		ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceType);
		return (rmd != null ? rmd.getTableName() : resourceType).toLowerCase();
	}

	/** Keeps a URI for later handlers of the request, under its resource's table name (install data has no request). */
	public void setURIAttribute(URI attribute) {
		if (uri != null) {
			// A URI whose resource's table is UserEmail is kept under "handler.uri.useremail".
			// Without a request URI, nothing is kept.
			uri.addAttribute("handler.uri." + tableOf(attribute.getResourceType()), attribute);
		}
	}

	/** The URI kept by setURIAttribute for the table, or null. */
	public URI getURIAttribute(String tableName) {
		// The table name is lower-cased to match the key that setURIAttribute wrote.
		return uri != null ? (URI) uri.getAttribute("handler.uri." + tableName.toLowerCase()) : null;
	}

	@Override
	public String toString() {
		return "[" + actionType + " " + handlerLevel + " " + operationType + " uri=" + uri + " row=" + row + " columnValue=" + columnValue + "]";
	}
}
