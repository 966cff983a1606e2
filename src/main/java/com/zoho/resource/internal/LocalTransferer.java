/*
 * Serves resource requests straight from the database. transfer resolves the URI's resource
 * metadata, loads a DataObject or a result table through DBUtil, then branches on the HTTP method
 * to count or read rows, insert, update or delete. Each write runs the extended DB function hooks,
 * pre-automation, validation, persistence, post-automation, cache clearing, auditing and
 * post-action hooks in a fixed order. Exceptions from any step are passed to
 * StorageTransferer.handleException, which fills the same response builder. validate checks
 * identifier values against a static pattern that setUnsupportedCharsPattern can replace.
 */
package com.zoho.resource.internal;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.mfw.bean.Initializable;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.data.DBUtil;
import com.zoho.data.ResultTableProcessor;
import com.zoho.logs.logclient.Tracker;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.ResourceType;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class LocalTransferer implements Transferer, Initializable
{
	private static final Logger LOGGER = Logger.getLogger(LocalTransferer.class.getName());
	/**
	 * Stamped as the hit source on every representation built in transfer.
	 */
	public static final String HIT_FROM = "DB";
	@Override
	public RESTRepresentation transfer(URI uri, Method httpMethod, Message representation) throws ResourceException 
	{
		DataObject dO = null;
		ResultTableHandler rth = null ;

		// Later steps set response codes, headers and counts on pbr and return output, so both
		// describe one response; a POST-and-GET swaps in both together.
		RepresentationProto.PBRepresentation.Builder pbr = RepresentationProto.PBRepresentation.newBuilder().setResourceType(uri.getResourceType()).setHitFrom(HIT_FROM);
		RESTRepresentation output = new RESTRepresentation(pbr);
		try
		{
			String resourceName = uri.getResourceType();
			String rootResourceName = uri.getRootResource();
			ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
            RESTProperties rp = uri.getRESTProperties();
			// A null metadata lookup leads to the else branch below: HEAD lists every resource's
			// metadata, and any other method gets 400 with R101.
			if(rmd != null)//for HEAD, URI resourceType will be null
			{
				String tableName = rmd.getTableName();
				String resourceSpace = uri.getResourceSpace();
				Row row = new Row(tableName);
				boolean isSegmenting = false;

				if (httpMethod != Method.HEAD) { //no need for HEAD method
					// A POST with no resource space on the segment resource starts from a freshly
					// constructed DataObject, since no existing space can be read. Other non-GET
					// methods load the matching rows, a non-count GET loads a result table, and a
					// count GET loads nothing here.
					if (httpMethod == Method.POST && resourceSpace == null && resourceName.equalsIgnoreCase(rp.getSegmentResource())) {
						isSegmenting = true;
						dO = DBUtil.constructDataObject(uri.getRESTContext());
					} else if (httpMethod != Method.GET) {
						dO = DBUtil.getDataObject(resourceSpace, uri, httpMethod);
					} else if (httpMethod == Method.GET && !uri.isCount()) {
						Tracker.traceTime("BEFORE FETCHING RESULT TABLE FROM DB");
						rth = DBUtil.getResultTable(resourceSpace, uri, httpMethod);
						Tracker.traceTime("AFTER FETCHING RESULT TABLE FROM DB");
					}
				}
				// a PUT that finds no existing rows creates the resource through POST
				if (uri.isPOSTonPUT()) {
					// A resource with an identifier needs an instance value in the URI before a
					// PUT may fall back to creation.
					if(rmd.hasIdentifier() && (uri.getResourceInstance() == null || uri.getResourceInstance().isEmpty())){
						throw new ResourceException(ResourceException.ResourceErrorCode.R102);
					}
					// When the PUT finds no rows, the URI's instance value is copied into the
					// identifier field if the body lacks it. The request is then re-sent as a
					// POST; e.g. PUT .../users/42 with no stored row becomes a POST whose
					// identifier is 42.
					if(httpMethod == Method.PUT && dO != null && dO.isEmpty()){
						String value = uri.getResourceInstance();
						Descriptors.FieldDescriptor fd = representation.getDescriptorForType().findFieldByName(rmd.getIdentifier());
						if (fd != null && !representation.hasField(fd) && value != null) {
							representation = ResourceType.getInstance(resourceName).getNewBuilder().mergeFrom(representation).setField(fd, ResourceMetaDataUtil.getType(fd, value)).build();
						}
						return URI.getTransferer().transfer(uri,Method.POST,representation);
					}
				}

				// No loaded rows with more than one identifier in the URI means the addressed path
				// does not exist, so the response is 404. Segmenting is excluded because its
				// DataObject is new and therefore empty.
				if (!isSegmenting && dO != null && dO.isEmpty() && uri.getIdentifiers().size()>1){
					pbr.setHttpResponseCode(404);
				}
                else{
                    switch (httpMethod) {
                        case HEAD:
                            output.addMessage(rmd);
                            break;
                        case GET:
                            if(uri.isCount()) {
                                long count = DBUtil.findTotalCount(resourceSpace, uri);
                                // The count is narrowed to int for the representation field.
                                pbr.setTotalCount((int) count);
                            }
                            else {
                                Tracker.traceTime("BEFORE MESSAGE CONSTRUCTION");
                                ResultTableProcessor rtp = DBUtil.process(uri, rmd, rth,false,rp.isGetHandlerEnabled());
                                List<Message> mm = rtp==null?null:rtp.getMessages();
                                Tracker.traceTime("AFTER MESSAGE CONSTRUCTION");
                                // A null processor or a null message list both give 404.
                                if(mm == null){
                                    pbr.setHttpResponseCode(404);
                                }
                                else {
                                    output.addAllMessages(mm);
                                    if(!uri.isInstance()){
                                        // Collection reads report their window, e.g. a start index
                                        // of 20 with 10 messages returned gives start 20 and 10
                                        // results.
                                        RepresentationProto.PBRepresentation.Range.Builder rb = RepresentationProto.PBRepresentation.Range.newBuilder().setStart(uri.getQueryString().getStartIndex()).setNoOfResults(mm.size());
                                        pbr.setCurrentRange(rb);
                                    }
                                }
                                Tracker.traceTime("PBR CONSTRUCTION COMPLETED");

							}
							break;
						case POST: 
							// All new rows are added to the DataObject before the loop below, so
							// fillFKs can resolve foreign keys against the whole set.
							List<Row> newRows = DBUtil.convertToRows(representation,null);
							for(Row r : newRows) {
								dO.addRow(r);
							}
							HashMap modifiedRows =null;
							try
							{
								// Rows are processed from last to first; the failure handler and
								// post-action loop below use the same order.
								for(int i=newRows.size()-1 ; i>=0 ; i--){
									Row r = newRows.get(i);

									r = DBUtil.fillFKs(dO, r);
									ExtendedDBFunctionsHandler.applyExtendedDBFunctions(Method.POST, uri, r, dO, (Message)null);

									if(rmd.hasLeftParentResourceName()) {
										DBUtil.fillLeftForeignKeys(rmd.getLeftParentResourceName(), resourceSpace, r);
									}
									ExtendedDBFunctionsHandler.handleDataStorage(uri, row,true);
								}
								validate(uri,newRows);
								// Creating a segment itself gives it no space in advance, so the
								// space is taken from the identifier column of the inserted row
								// after the hooks have filled it.
								if(resourceSpace == null && rootResourceName.equalsIgnoreCase(rp.getSegmentResource())){ 
									row = dO.getRow(tableName);
									resourceSpace = (String)row.get(rmd.getIdentifier().toUpperCase());
								}
								if(resourceSpace == null){
									pbr.setHttpResponseCode(500).setErrorCause("Invalid resource space");
									// This break leaves the switch with 500 before anything is
									// persisted.
									break;
								}
								modifiedRows = DBUtil.getModifiedRowsOrMessages(dO,Method.POST,null);

								ExtendedDBFunctionsHandler.handlePreAutomation(dO, uri, null, Method.POST, modifiedRows);
								if(LOGGER.isLoggable(Level.FINE)) {
									LOGGER.log(Level.FINE, "Dataobject to be inserted : {0}, the URI is {1} and the request content is {2}",new Object[]{dO, uri, representation});
								}
								DBUtil.updatePersistence(resourceSpace,dO); 
							}
							catch (Exception ex)
							{
								// On any failure each row gets its exception-action hooks, and
								// errors from those hooks are only logged. The original exception
								// is then rethrown to the outer catch.
								for(int i=newRows.size()-1 ; i>=0 ; i--){
									try
									{
										ExtendedDBFunctionsHandler.applyExtendedDBExceptionActionFunctions(Method.POST,uri,newRows.get(i),dO, ex);
									}
									catch (Exception exEx)
									{
										LOGGER.log(Level.WARNING, "Exception in exception action handler functions :: {0}", exEx);
									}
								}
								throw ex;
							}
							ExtendedDBFunctionsHandler.handlePostAutomation(dO, uri, null, Method.POST, modifiedRows);
							row = dO.getRow(rmd.getTableName());
							String location = DBUtil.constructBaseUrl(uri, dO);
							// For a collection POST the new identifier is appended to the base
							// URL, e.g. ".../users/" plus 42 gives ".../users/42".
							if(rmd.hasIdentifier() && !uri.containsArray() && !uri.isInstance())
							{
								location = new StringBuilder(location).append((Object)row.get(rmd.getIdentifier().toUpperCase())).toString();
							}
							List<Message> messages = DBUtil.getMessages(uri, resourceName, dO);

							uri.setAddedMessages(messages);
							clearAllCache(uri, httpMethod, representation);
                            AuditQueue.enQue(AuditQueue.Type.AUDIT_POST, uri.getRESTContext(), resourceSpace, resourceName, httpMethod, uri.getRemoteAppName(), uri.toString(), null, newRows, null, location,"true".equals(uri.getHeader("X-User-Migration-Mode")) || "true".equals(uri.getAttribute("user-migration-across-dc")),"true".equals(uri.getAttribute("exclude.audit")));
							for(int i=newRows.size()-1 ; i>=0 ; i--)
							{
								ExtendedDBFunctionsHandler.applyExtendedDBPostActionFunctions(Method.POST,uri,newRows.get(i),dO, pbr);
							}
							// POST-and-GET re-reads the created resource through a GET on its
							// location, and that response replaces the one built so far.
							if(uri.isPOSTnGET())
							{
								List<String> subResources = RESTUtil.getSubResources(representation);
								URI selfURI = URI.getInstance(uri.getRESTContext(),location).setSubResources(subResources);
								output = transfer(selfURI, Method.GET, null);
								pbr = output.getPbrBuilder();
							}
							else{
								pbr.addResponseHeader(RepresentationProto.PBRepresentation.ResponseHeader.newBuilder().setHeaderName("Location").setHeaderValue(location));
							}
							break;
						case PUT: 
							// A negative size is treated as 0, because the value only sets list
							// capacities.
							int tableSize = dO.size(tableName);
							if(tableSize < 0) {
								tableSize = 0;
							}
							List<Row> oldRows = new ArrayList<Row>(tableSize);
							List<Message> oldMessages = new ArrayList<>(tableSize);
							List<Message> newMessages = new ArrayList<>(tableSize);
							String baseUrl1 = DBUtil.constructBaseUrl(uri, dO);
							List<Row> newRows1 = new ArrayList<Row>(tableSize);
							// Each row is cloned and rendered as a message before the request body
							// is copied onto it, so auditing and update notifications get the
							// before image. A row for which the hooks return null is left out of
							// the update.
							for(Iterator<Row> it1 = dO.getRows(tableName); it1.hasNext();)
							{
								Row r = it1.next();
								oldRows.add((Row)r.clone());
								Message oldMessage = DBUtil.getMessage(resourceName, r, uri, baseUrl1, true);
								oldMessages.add(oldMessage);
								r=DBUtil.copy(representation,r);
								r = ExtendedDBFunctionsHandler.applyExtendedDBFunctions(Method.PUT, uri, r,dO, (Message)null);
								if(r != null)
								{
									newRows1.add(r);
									dO.updateRow(r);
								}
							}
							if(LOGGER.isLoggable(Level.FINE)) {
								LOGGER.log(Level.FINE, "Dataobject to be updated : {0}, the URI is {1} and the request content is {2}",new Object[]{dO, uri, representation});
							}
							validate(uri,newRows1);
							HashMap modifiedRowsPut = DBUtil.getModifiedRowsOrMessages(dO,Method.PUT,null);

							ExtendedDBFunctionsHandler.handlePreAutomation(dO, uri, null, Method.PUT, modifiedRowsPut);
							// Persistence sits between pre- and post-automation, and both get the
							// same modified-rows map.
							DBUtil.updatePersistence(resourceSpace,dO);  
							ExtendedDBFunctionsHandler.handlePostAutomation(dO, uri, null, Method.PUT, modifiedRowsPut);
							String putlocation = DBUtil.constructBaseUrl(uri, dO);
							for(Row r : newRows1) 
							{
								Message newMessage = DBUtil.getMessage(resourceName, r, uri, putlocation,true);
								newMessages.add(newMessage);
							}

							uri.setUpdatedMessages(oldMessages, newMessages);
                            AuditQueue.enQue(AuditQueue.Type.AUDIT_PUT, uri.getRESTContext(), resourceSpace, resourceName, httpMethod, uri.getRemoteAppName(), uri.toString(), oldRows, newRows1, null, putlocation,"true".equals(uri.getHeader("X-User-Migration-Mode")), "true".equals(uri.getAttribute("exclude.audit")));
							clearAllCache(uri,httpMethod,representation);
							ExtendedDBFunctionsHandler.applyExtendedDBPostActionFunctions(Method.PUT,representation,uri,newRows1,dO, pbr,oldMessages);
							pbr.addResponseHeader(RepresentationProto.PBRepresentation.ResponseHeader.newBuilder().setHeaderName("Location").setHeaderValue(putlocation));
							break;
						case DELETE: 
							// Rows are deleted one by one through the persistence bean, each with
							// its own hooks and automation; if no row was iterated the response is
							// 404.
							Iterator<Row> it = dO.getRows(tableName);
							String delLocaltion = DBUtil.constructBaseUrl(uri, dO);
							boolean deleted = false;
							List<Message> allMessages = new ArrayList<>();
							while(it.hasNext()) 
							{
								Row r = it.next();
								String baseUrl = DBUtil.constructBaseUrl(uri, dO, r);
								Message message = DBUtil.getMessage(resourceName, r, uri, baseUrl, true);
								List<Message> messages1 = DBUtil.getAllMessagesAsList(uri, message, true);

								ExtendedDBFunctionsHandler.applyExtendedDBFunctions(Method.DELETE, uri, null, dO, messages1);
								HashMap modifiedRowsDelete = DBUtil.getModifiedRowsOrMessages(dO,Method.DELETE,messages1);

								ExtendedDBFunctionsHandler.handlePreAutomation(dO, uri, messages1, Method.DELETE, modifiedRowsDelete);
								DBUtil.getPersistenceBean(resourceSpace).delete(r);
								ExtendedDBFunctionsHandler.handlePostAutomation(dO, uri, messages1, Method.DELETE, modifiedRowsDelete);
								ExtendedDBFunctionsHandler.handleDataStorage(uri, row,false);
								allMessages.addAll(messages1);
								deleted = true;
							}
							if(deleted)
							{
								uri.setDeletedMessages(allMessages);
								clearAllCache(uri, httpMethod, representation);
								// The migration-mode header keeps delete audits out of
								// notifications.
								boolean excludeFromNotification = "true".equals(uri.getHeader("X-User-Migration-Mode"));
								ExtendedDBFunctionsHandler.applyExtendedDBPostActionFunctions(Method.DELETE,uri,allMessages,dO, pbr);
								for(Message message : allMessages) {
                                    AuditQueue.enQue(AuditQueue.Type.AUDIT_DELETE, uri.getRESTContext(), resourceSpace, resourceName, httpMethod, uri.getRemoteAppName(), uri.toString(), message, excludeFromNotification, "true".equals(uri.getAttribute("exclude.audit")));
								}
								pbr.setHttpResponseCode(204);
								pbr.addResponseHeader(RepresentationProto.PBRepresentation.ResponseHeader.newBuilder().setHeaderName("Location").setHeaderValue(delLocaltion));
							}
							else
							{
								pbr.setHttpResponseCode(404);
							}
							break;
						default: pbr.setHttpResponseCode(405).setErrorCause("Unsupported HTTP Method "+httpMethod);
					}
                }
                // Any branch that set no code, including a successful POST, PUT or HEAD, defaults
                // to 200.
                if(!pbr.hasHttpResponseCode())
				{
					pbr.setHttpResponseCode(200);
				}
			}
			else
				{
					if(httpMethod == Method.HEAD)
					{
						Map<String, ResourceProto.ResourceMetaData> resourceMetaData = ResourceMetaDataUtil.getResourceMetaData();
						Set<Map.Entry<String, ResourceProto.ResourceMetaData>> metaDataSet = resourceMetaData.entrySet();
						for (Map.Entry<String, ResourceProto.ResourceMetaData> entry : metaDataSet) {
							pbr.addRepresentation(entry.getValue().toByteString());
						}
						pbr.setHttpResponseCode(200);
					}
					else
					{
						pbr.setHttpResponseCode(400);
						pbr.setErrorCode(ResourceException.ResourceErrorCode.R101.name());
					}
				}
		}
		catch (Exception e)
		{
			// This also receives ResourceExceptions thrown above and the POST failures rethrown
			// after their exception hooks.
			StorageTransferer.handleException(uri, representation, pbr, e);
		}

		StorageTransferer.verifyResourceType(uri, output);
		return output;
	}
    /**
     * Clears cached copies after a write. The cluster cache is cleared only when Redis is enabled
     * for the URI and the URI is not excluded, and thread-local representations are always
     * cleared. The same request is then forwarded to the agent transferer when one is configured
     * and enabled for the resource type.
     */
    public void clearAllCache(URI uri, Method httpMethod, Message representation) throws Exception {
        RESTProperties rp = uri.getRESTProperties();
        if(rp.isRedisCacheEnabled(uri) && !rp.isExcludedFromRedis(uri)) {
            rp.getClusterTransferer().handleClearance(uri);
        }
        StorageTransferer.clearRepresentationsFromThreadLocal();
        if(rp.isAgentTransfererEnabled(uri.getResourceType()) && rp.hasAgentTransferer()) {
            rp.getAgentTransferer().transfer(uri, httpMethod, representation);
        }
    }
    /**
     * Returns ex itself if it is an instance of c, otherwise the first matching throwable along
     * its cause chain, or null if none matches. E.g. a RuntimeException wrapping an SQLException,
     * with c = SQLException, returns the inner exception.
     */
    public static <T extends Exception> T getException(Exception ex, Class<T> c)
	{
		if(c.isInstance(ex))
		{
			return (T)ex;
		}
		Throwable cause = ex.getCause();
		while(cause != null)
		{
			if(c.isInstance(cause))
			{
				return (T)cause;
			}
			cause = cause.getCause();
		}
		return null;
	}
	@Override
	public void initialize(DataObject arg0) throws Exception {
		
	}
	/**
	 * Matches any value containing '/', '\', '#' or '?'; e.g. identifier "a/b" is rejected with
	 * R104, likely because such characters would break the resource's URL.
	 */
	private static Pattern unsupportedCharsPattern = Pattern.compile(".*[/\\\\#\\?].*");
	/**
	 * For each row, an identifier value must be free of those characters and not null or blank.
	 * Rows are then run through InputValidator when the input validation type is "rest". If
	 * validation errors are configured as ignored, the error is logged at FINE and the row is
	 * skipped instead of failing the request.
	 */
	public static void validate(URI uri, List<Row> rows) throws ResourceException,MetaDataException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		for(Row row : rows)
		{
			ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstanceByTableName(row.getTableName());	
			if(rmd.hasIdentifier()){
				Object value = row.get(rmd.getIdentifier().toUpperCase());
				if(value instanceof String && value != null && unsupportedCharsPattern.matcher((String)value).matches())
				{
					LOGGER.log(Level.WARNING, "Unsupported chars found. Resource : {0}, Attribute : {1}, Value : {2}", new Object[]{rmd.getResourceName(), rmd.getIdentifier(), value});
					throw new ResourceException(ResourceException.ResourceErrorCode.R104).setErrorColumn(Arrays.asList(rmd.getIdentifier()));
				}
				// A null, empty or whitespace-only identifier fails with R107, naming the column
				// as "resource.identifier".
				if(value == null || (value instanceof String && ((String)value).trim().isEmpty())){
					throw new ResourceException(ResourceException.ResourceErrorCode.R107).addErrorColumn(rmd.getResourceName()+"."+rmd.getIdentifier());
				}
			}
			if("rest".equalsIgnoreCase(uri.getRESTProperties().getInputValidationType()))
			{
				try
				{
					InputValidator rowValidator = InputValidator.getInstance(uri.getRESTContext());
					rowValidator.validate(row);
				}
				catch (ResourceException e){
					if(uri.getRESTProperties().isInputValidationErrorIgnored()){
						LOGGER.log(Level.FINE,null,e);
						continue;
					}
					throw e;
				}			
			}
		}
		
	}
	/**
	 * Replaces the static pattern, so it applies to every later validate call.
	 */
	public static void setUnsupportedCharsPattern(Pattern unsupportedCharsPattern) {
		LocalTransferer.unsupportedCharsPattern = unsupportedCharsPattern;
	}
}
