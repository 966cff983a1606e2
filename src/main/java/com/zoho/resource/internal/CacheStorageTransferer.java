/*
 * Serves REST requests for selected resource types from a cache that acts as primary storage, and
 * replays writes made there into the database behind `localTransferer` in background tasks.
 * `transfer` answers a GET from the cache when it can. On a miss it falls back to the local
 * transferer and copies the returned records into the cache. POST, PUT and DELETE are applied to
 * the cache first, and each one stores a metadata entry and schedules an instance of this class
 * whose `runTask` replays that write through the local transferer. A HEAD instance instead sweeps
 * every pending metadata entry under a lock. The static `localTransferer`, the static
 * `cstImplementor` and the name read by `getDBName` are shared by all requests and tasks, and
 * `cstImplementor` must be set before any cache call.
 */
package com.zoho.resource.internal;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.zoho.data.DBUtil;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.Message.Builder;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.ResourceProto.ResourceMetaData.Attribute;
import com.zoho.resource.ResourceType;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.metadata.internal.ResourceMetaDataGenerator;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskExecutor.ExecutorConstants;
import com.zoho.resource.task.TaskRunnable;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.RESTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request handling lives in static methods reached through `transfer`; the instance fields are
 * read only by `runTask`, so each scheduled instance carries exactly one replay job or one full
 * sweep.
 */
public class CacheStorageTransferer extends TaskRunnable implements Transferer {
	
	private static final Logger LOGGER = Logger.getLogger(CacheStorageTransferer.class.getName());
	
	/**
	 * Receives every request that the cache path skips or misses, and every replay; it can be
	 * replaced through `setLocalTransferer`.
	 */
	private static Transferer localTransferer = new LocalTransferer();
	
	/**
	 * Stays null until `setCacheStorageSourceType` is called; every cache read, write, delete and
	 * lock call goes through it.
	 */
	private static CacheStorageTransfererInterface cstImplementor = null;
	
	/**
	 * Keys of the metadata map written by `addMetaData` and read back by `checkOperationAndSync`;
	 * `META_DATA` names the resource holding those entries and `ID` the key column used to delete
	 * one.
	 */
	public static final String URI_STRING = "uri";
	public static final String METHOD = "method";
	public static final String MESSAGE = "message";
	public static final String META_DATA = "metadata";
	public static final String ID = "_id";
	/**
	 * Passed as the parent identifier when a single metadata entry is deleted after a successful
	 * replay.
	 */
	public static final String TOKEN_RESOURCE_METADATA = "TOKEN_RESOURCE_METADATA";
	
	private URI uri = null;
	/**
	 * The HEAD default makes an instance built with the no-argument constructor a full-sweep task
	 * rather than a single replay.
	 */
	private Method operation = Method.HEAD;
	private Message representation = null;
	/**
	 * Key of the metadata entry this task replays; the entry is deleted under this key once the
	 * replay succeeds.
	 */
	private String metaKey = null;
	/**
	 * True only for a task rescheduled after a 404, so a second 404 is not rescheduled again.
	 */
	private boolean isRetry = false;
	
	/**
	 * Each call schedules another HEAD sweep 30 seconds out, so repeated calls queue repeated
	 * sweeps.
	 */
	public static CacheStorageTransferer getNewInstance() {
		CacheStorageTransferer cacheStorageTransferer = new CacheStorageTransferer();
		invokeEntryCacheToDBSyncher(cacheStorageTransferer);
		return cacheStorageTransferer;
	}
	
	public static void setCacheStorageSourceType(CacheStorageTransfererInterface c) {
		cstImplementor = c;
	}

	/**
	 * A delay of -1 means submit at once unless the instance is a HEAD sweep.
	 */
	private static void invokeEntryCacheToDBSyncher(CacheStorageTransferer cst) {
		invokeEntryCacheToDBSyncher(cst, -1);
	}
	
	/**
	 * HEAD instances always wait 30 seconds and ignore `delayInSec`; any other value than -1 is a
	 * delay in seconds, for example 3 for a 404 retry. Scheduling failures are only logged, so the
	 * metadata entry stays in the cache and is picked up by the next sweep.
	 */
	private static void invokeEntryCacheToDBSyncher(CacheStorageTransferer cst, long delayInSec) {
		try {			
			// HEAD marks the full synchronisation task, which always starts after a fixed delay
			if (cst.getOperation() == Method.HEAD){
				TaskExecutor.getInstance(ExecutorConstants.TokenResourceExecutor).scheduleTaskDelay(cst,30, TimeUnit.SECONDS);
			}
			else if (delayInSec != -1) {
				TaskExecutor.getInstance(ExecutorConstants.TokenResourceExecutor).scheduleTaskDelay(cst,delayInSec, TimeUnit.SECONDS);
			}
			else {
				TaskExecutor.getInstance(ExecutorConstants.TokenResourceExecutor).submitTask(cst);
			}
		}catch(Exception e){
			LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Exception in scheduling meta data to synchronize from cache to DB : ", e);
		}
	}
	
	private Method getOperation() {
		return operation;
	}
	
	/**
	 * Leaves `operation` at HEAD, giving a sweep task.
	 */
	public CacheStorageTransferer() {}
	public CacheStorageTransferer(URI uri, Method operation, Message representation, String metaKey) {
		this(uri, operation, representation, metaKey, false);
	}
	
	/**
	 * Used for single replays; `metaKey` must match the stored metadata entry for the later delete
	 * to succeed.
	 */
	public CacheStorageTransferer(URI uri, Method operation, Message representation, String metaKey, boolean isRetry) {
		this.uri = uri;
		this.operation = operation;
		this.representation = representation;
		this.metaKey = metaKey;
		this.isRetry = isRetry;
	}
	
	/**
	 * The cache path runs only when the URI is not a count, the cache-migration header is not
	 * "true" and primary storage is allowed for the resource type; anything else goes straight to
	 * the local transferer. Replays set that header, which is how they reach the database instead
	 * of the cache again.
	 */
	@Override
	public RESTRepresentation transfer(URI uri, Method httpMethod, Message representation) throws ResourceException {
		RESTProperties rp = uri.getRESTProperties();
		if(!uri.isCount() && !ignorePrimaryStorage(uri) && rp.isPrimaryStorageAllowedForResource(uri.getResourceType())) {
			// Headers and status codes set on `rpbr` reach the caller only while `output` still
			// wraps it; branches that replace `output` with the local transferer's result return
			// that result's builder instead.
			PBRepresentation.Builder rpbr = PBRepresentation.newBuilder().setResourceType(uri.getResourceType());
			RESTRepresentation output = new RESTRepresentation(rpbr);
			switch(httpMethod) {
				case HEAD :
					output = localTransferer.transfer(uri, httpMethod, representation);
					break;
				case GET : {
					Message message = null;
					boolean goToDB = true;
					try {
						// A collection GET on a resource with its own identifier has two cache
						// routes: list the children of a parent that is itself cached, or look up
						// one record by a configured custom identifier column.
						if(!uri.isInstance() && uri.getResourceMetaData().hasIdentifier()) {
							List<Message> messages = null;
							// The cached list is keyed by "parent." plus the parent's identifier
							// column and honours the query's start index and result count.
							if(rp.isPrimaryStorageAllowedForResource(uri.getResourceMetaData().getParentResourceName().toLowerCase())) {
								messages = getMessagesFromCache(uri, uri.getQueryString().getCriteria());
								if(messages != null && messages.size() > 0) {
									goToDB = false;
									output.addAllMessages(messages);
									// The range records the requested start and the number of
									// messages actually found, which may be fewer than asked for.
									PBRepresentation.Range.Builder rb = PBRepresentation.Range.newBuilder().setStart(uri.getQueryString().getStartIndex()).setNoOfResults(messages.size());
									rpbr.setCurrentRange(rb);
								}
							}
							else {
								String customCriCol;
								// This route needs both a custom identifier column for the type
								// and criteria on this resource; the first criteria column whose
								// name matches it case-insensitively supplies the lookup value.
								if(RESTUtil.isValid(customCriCol = rp.getPrimaryStorageCustomIdentifier(uri.getResourceType())) && uri.getQueryString().hasCriteria(uri.getResourceType())){
									Map<Column, Object> criteriaColumns = RESTUtil.getColumnsWithValue(uri.getQueryString().getCriteria(uri.getResourceType()));
									if(criteriaColumns != null) {
										for(Map.Entry<Column, Object> entry : criteriaColumns.entrySet()){
											if(customCriCol.equalsIgnoreCase(entry.getKey().getColumnName())) {
												// Only the first cached row matching that value is
												// used.
												message = getCustomCriteriaMatchedProto(uri.getResourceType(), String.valueOf(entry.getValue()), uri.getQueryString().getCriteria()); 
												break;
											}
										}
										// Sub-resources are attached only to a found message;
										// without requested sub-resources the message is returned
										// as read.
										if(uri.getQueryString().hasSubResources() && message != null) {
											String identifier = (String) RESTUtil.getField(message, uri.getResourceMetaData().getIdentifier());
											boolean nonIDSubResource = false;
											Message msgWithSub = null;
											// only the first requested sub-resource is looked at here
											Iterator<?> subResourceIterator = uri.getQueryString().getSubResources().iterator();
											if(subResourceIterator.hasNext()) {
												String subResource = (String) subResourceIterator.next();
												// A sub-resource without its own identifier is read
												// as a single cached row keyed by the parent's
												// identifier column and value.
												if(!ResourceMetaDataUtil.getInstance(subResource).hasIdentifier()) {
													nonIDSubResource = true;
													Message childMsg = getFromCache(uri.getResourceMetaData().getIdentifier(), identifier, subResource, uri.getQueryString().getCriteria(subResource));
													if(childMsg != null) {
														Map<String, List<Message>> childMessage = new HashMap();
														childMessage.put(subResource, Arrays.asList(new Message[] {childMsg}));
														msgWithSub = appendChildMessages(uri.getResourceType(), message, childMessage);
													}
												}
											}
											// When the first sub-resource has its own identifier,
											// all requested sub-resources are read as lists and
											// appended together.
											if(!nonIDSubResource) {
												Map<String, List<Message>> childMessages = getSubResource(uri, uri.getResourceMetaData().getIdentifier(), identifier, uri.getSubResources());
												if(childMessages != null) {
													msgWithSub = appendChildMessages(uri.getResourceType(), message, childMessages);
												}
											}
											// The message ends up null both when no children were
											// found (`msgWithSub` stays null and `equals` is
											// false) and when appending changed nothing, so in
											// either case the request falls through to the
											// database.
											if(!message.equals(msgWithSub)) {
												message = msgWithSub;
											}
											else {
												message = null;
											}
										}
									}
								}
							}
						}
						else {
							// An instance URI, or a resource without its own identifier, is a
							// single cached row found by `getFromCache`.
							message = getFromCache(uri, uri.getQueryString().getCriteria());
							// With sub-criteria but no sub-resources, each remaining criterion
							// must match at least one cached row, read up to 1000 rows per
							// criterion, or the cached message is treated as a miss.
							if(message != null && !uri.getQueryString().hasSubResources() && uri.getQueryString().hasSubCriteria()) {
								Map<String, Criteria> criteriaMap = uri.getQueryString().getCriteriaMap();
								// The resource's own criterion is removed first, so only the
								// sub-criteria are checked in the loop below.
								if(criteriaMap.containsKey(uri.getResourceType()))
									criteriaMap.remove(uri.getResourceType());
								String identifier = uri.isInstance() ? uri.getResourceInstance() : uri.getResourceMetaData().hasParentResourceName() ? uri.getIdentifier(uri.getResourceMetaData().getParentResourceName()) : null;
								String uniqueKey = uri.isInstance() ? uri.getResourceMetaData().getIdentifier() : ResourceMetaDataUtil.getInstance(uri.getResourceMetaData().getParentResourceName()).getIdentifier();
								for(Map.Entry<String, Criteria> entry : criteriaMap.entrySet()){
									List<Object> childData = cstImplementor.getMultiData(getDBName(), uri.getResourceType(), uniqueKey, identifier, entry.getValue(), 0, 0, 1000);
									if(childData == null || childData.size() == 0) {
										message = null;
										break;
									}
								}
							}
							else if(message != null && uri.getQueryString().hasSubResources()) {
								// An unchanged message means no child rows were cached, so it
								// counts as a miss and the database is asked.
								Message msgWithSub = getSubResource(uri, message);
								if(!msgWithSub.equals(message)) {
									message = msgWithSub;
								}
								else {
									message = null;
								}
							}
						}
					}
					catch (ResourceException e) {
						if(e.getErrorCodeObj() == ResourceErrorCode.R109) {
							LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Criteria not supported in Cache : URI - {0}, Exception - {1}", new Object[]{uri, e});
							message = null;
							goToDB = true;
						}
						else {
							message = null;
							goToDB = false;
							rpbr.setHttpResponseCode(404);
						}
					}
					catch(Exception ex){
						message = null;
						LOGGER.log(Level.FINE, "@@@@CACHESTORAGETRANSFERER: Exception at GET in primary storage cache : ", ex);
					}
					if (message != null){
						output.addMessage(message);
					}
					else if(goToDB){
						try {
							RESTRepresentation routput = localTransferer.transfer(uri, httpMethod, representation);
							// Z113 from the local transferer is rethrown. Another error, or an
							// empty result, leaves `output` as the empty cache-path response.
							if(routput.getPbrBuilder().hasErrorCode() && ResourceException.ResourceErrorCode.Z113.name().equals(routput.getPbrBuilder().getErrorCode())){
								throw new ResourceException(routput.getPbrBuilder());
							}
							else if(routput.getMessages().size() > 0) {
								output = routput;
								// Database results are copied into the cache only when
								// primary-storage delete is off; each record is handled on its
								// own, so one failure is logged and does not stop the others or
								// fail the GET.
								if(!rp.getPrimaryStorageDeleteEnabled()) {
									for(Message m : output.getMessages()) {
										try {
											// `message` is always null on this path, so every
											// returned top-level record is offered to the cache.
											if(message == null) {
												// The cache key value is the record's own identifier
												// field, else the parent identifier from the URI,
												// else null.
												String identifier = uri.getResourceMetaData().hasIdentifier() ? String.valueOf((Object) RESTUtil.getField(m, uri.getResourceMetaData().getIdentifier())) : uri.getResourceMetaData().hasParentResourceName() ? uri.getIdentifier(uri.getResourceMetaData().getParentResourceName()) : null;
												// With GET, `addData` inserts only when no cached
												// row exists under that key, so existing cached rows
												// are left unchanged.
												addData(uri.getResourceMetaData(), uri, m, identifier, httpMethod, false);
											}
											List<String> subResources = null;
											// Nested records are cached as separate rows, each
											// keyed by its own identifier or by the parent
											// identifier from the URI.
											if((subResources = RESTUtil.getSubResources(m)) !=null) {
												for(String subResourceName : subResources) {
													Object subMessage = RESTUtil.getField(m, subResourceName);
													String childIdentifier = null;
													if(subMessage instanceof Collection) {
														Iterator itr = ((Collection) subMessage).iterator();
														while(itr.hasNext()) {
															Message childMessage = (Message) itr.next();															
															// The child identifier is worked out for each child in
															// the same collection.
															childIdentifier = ResourceMetaDataUtil.getInstance(subResourceName).hasIdentifier() ? String.valueOf((Object) RESTUtil.getField(childMessage, ResourceMetaDataUtil.getInstance(subResourceName).getIdentifier())) : ResourceMetaDataUtil.getInstance(subResourceName).hasParentResourceName() ? uri.getIdentifier(ResourceMetaDataUtil.getInstance(subResourceName).getParentResourceName()) : null;
															addData(ResourceMetaDataUtil.getInstance(subResourceName), uri, childMessage, childIdentifier, httpMethod, false);
														}
													}
													else {
														childIdentifier = ResourceMetaDataUtil.getInstance(subResourceName).hasIdentifier() ? String.valueOf((Object) RESTUtil.getField((Message)subMessage, ResourceMetaDataUtil.getInstance(subResourceName).getIdentifier())) : ResourceMetaDataUtil.getInstance(subResourceName).hasParentResourceName() ? uri.getIdentifier(ResourceMetaDataUtil.getInstance(subResourceName).getParentResourceName()) : null;
														addData(ResourceMetaDataUtil.getInstance(subResourceName), uri, (Message)subMessage, childIdentifier, httpMethod, false);
													}
												}
											}
										}
										catch(Exception e) {
											LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Exception at GET populate primary storage cache : ", e);
										}
									}
								}
							}
						} 
						catch(ResourceException ex) {
							throw ex;
						}
					}
					break;
				}
				case POST : {
					Message newRepresentation = null;
					try {
						// A batch representation is split up: each packed entry is decoded with
						// the type's builder, cached on its own, and re-packed in the same order.
						if (representation instanceof PBRepresentation) {
							PBRepresentation pbr = (PBRepresentation) representation;
							ResourceType r = ResourceType.getInstance(pbr.getResourceType());
							PBRepresentation.Builder pbrBuilder = PBRepresentation.newBuilder();
							pbrBuilder.setResourceType(pbr.getResourceType());
							for(ByteString bs : pbr.getRepresentationList()) {
								Builder b = r.getNewBuilder();
								Message message = handlePostInCache(uri, httpMethod, b.mergeFrom(bs).build());
								pbrBuilder.addRepresentation(message.toByteString());
							}
							newRepresentation = pbrBuilder.build();
						}
						else {
							newRepresentation = handlePostInCache(uri, httpMethod, representation);
						}
					}
					catch(ResourceException rex) {
						if(ResourceException.ResourceErrorCode.Z103 == rex.getErrorCodeObj()) {
							LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: ResourceException - value is null : " + uri, rex);
							throw new ResourceException(ResourceErrorCode.Z103);
						}
						else if(ResourceException.ResourceErrorCode.R108 != rex.getErrorCodeObj()) {
							LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: ResourceException at POST in primary storage cache : ", rex);
						}
					}		
					catch(Exception ex) {
						LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Exception at POST in primary storage cache : ", ex);
					}
					if(newRepresentation != null) {
						// For a collection POST on a resource with its own identifier and no array
						// in the URI, the identifier is appended; for example, a collection URI
						// and identifier 42 give that URI followed by "/42".
						String location = uri.toURIString(false) + "/";
						if(uri.getResourceMetaData().hasIdentifier() && !uri.containsArray() && !uri.isInstance()) {
							String identifier = (String)RESTUtil.getField(newRepresentation, uri.getResourceMetaData().getIdentifier()); 
							location = new StringBuilder(location).append(identifier).toString();
						}
						// A POST-and-GET request returns the stored message instead of a Location
						// header.
						if (uri.isPOSTnGET()) {
							output.addMessage(newRepresentation);
						} 
						else {
							rpbr.addResponseHeader(PBRepresentation.ResponseHeader.newBuilder().setHeaderName("Location").setHeaderValue(location));
						}
						// Ends the cache-served POST; the break below ends the database fallback.
						break;
					}
					else {
						// This fallback is also taken when the cache rejected the record, for
						// example because a row with that key already existed.
						output = localTransferer.transfer(uri, httpMethod, representation);
						if(output.getPbrBuilder().hasErrorCode()) {
							throw new ResourceException(output.getPbrBuilder());
						}
					}
					break;
				}
				case PUT : {
					boolean goToDB = true;
					// A PUT is handled in the cache only for instance URIs or resources without
					// their own identifier; the key value is read from the request body, not from
					// the URI.
					if(uri.isInstance() || !uri.getResourceMetaData().hasIdentifier()) {
						try {
							String identifier = uri.getResourceMetaData().hasIdentifier() ? String.valueOf((Object) RESTUtil.getField(representation, uri.getResourceMetaData().getIdentifier())) : uri.getResourceMetaData().hasParentResourceName() ? uri.getIdentifier(uri.getResourceMetaData().getParentResourceName()) : null;
							Message cachedRepresentation = getFromCache(uri, uri.getQueryString().getCriteria());
							// The update needs both a key value and an existing cached row. Fields
							// set in the request are copied over the cached copy with `setField`,
							// so a repeated field replaces the whole cached list.
							if (identifier != null && cachedRepresentation != null){
								Builder newRepresentationBuilder = representation.newBuilderForType().mergeFrom(representation);
								// Extended database functions are applied to the request copy
								// before the merge, so their results also overwrite the cached
								// values.
								ExtendedDBFunctionsHandler.applyExtendedDBFunctionsForMessage(uri.getResourceMetaData().getResourceName(), uri, httpMethod, newRepresentationBuilder);
								Builder cachedBuilder = cachedRepresentation.newBuilderForType().mergeFrom(cachedRepresentation);								
								Map<FieldDescriptor, Object> fields = newRepresentationBuilder.getAllFields();
								Iterator<Entry<FieldDescriptor, Object>> itr = fields.entrySet().iterator();
								while(itr.hasNext()) {
									Entry<FieldDescriptor, Object> entry = itr.next();
									cachedBuilder.setField(entry.getKey(), entry.getValue());
								}
								// A null result means the cache update was refused, so `goToDB`
								// stays true and the database handles the PUT.
								identifier = addData(uri.getResourceMetaData(), uri, cachedBuilder.build(), identifier, httpMethod, false);
								if(identifier != null) {	
									// The metadata keeps the original request body, not the merged
									// row, so the replay sends only what the client sent.
									addMetaData(uri, httpMethod, representation, uri.getResourceMetaData().getResourceName(), identifier);
									goToDB = false;
									String url = uri.toURIString(true);
									rpbr.addResponseHeader(PBRepresentation.ResponseHeader.newBuilder().setHeaderName("Location").setHeaderValue(url));
								}
							}
						}
						catch(ResourceException e) {
							goToDB = false;
							rpbr.setHttpResponseCode(404);
						}
						catch(Exception ex) {
							LOGGER.log(Level.FINE, "@@@@CACHESTORAGETRANSFERER: Exception at PUT in primary storage cache : ", ex);
						}						
					}
					if(goToDB) {
						output = localTransferer.transfer(uri, httpMethod, representation);
						if(output.getPbrBuilder().hasErrorCode()) {
							throw new ResourceException(output.getPbrBuilder());
						}
						// After a database write, cached copies of the messages recorded as
						// updated on the URI are removed, so the cache cannot serve the pre-update
						// row.
						clearFromCache(uri, uri.getUpdatedMessages(true));
					}
					break;
				}
				case DELETE : {
					boolean goToDB = true;
					ResourceProto.ResourceMetaData rmd = uri.getResourceMetaData();
					// The same gating as PUT: only instance URIs or resources without their own
					// identifier are deleted from the cache first.
					if(uri.isInstance() || !rmd.hasIdentifier()) {
						try {
							// True only when a cached row existed and was removed; a metadata
							// entry is then queued so the database delete happens later.
							boolean deleted = clearCacheForDelete(uri);
							if (deleted) {
								goToDB = false;
								String url = uri.toURIString(true);
								rpbr.setHttpResponseCode(204);
								rpbr.addResponseHeader(PBRepresentation.ResponseHeader.newBuilder().setHeaderName("Location").setHeaderValue(url));
							}
						} catch (ResourceException e) {
							goToDB = false;
							rpbr.setHttpResponseCode(404);
						} catch (Exception ex) {
							LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Exception at delete in primary storage cache : ", ex);
						}
					}
					if(goToDB) {
						output = localTransferer.transfer(uri, httpMethod, representation);
						if(output.getPbrBuilder().hasErrorCode()) {
							throw new ResourceException(output.getPbrBuilder());
						}
						// After a database delete, cached copies of the messages recorded as
						// deleted on the URI are also removed.
						clearFromCache(uri, uri.getDeletedMessages());
					}
					break;
				}
			}
			// Branches that set no status, such as successful GETs and POSTs, get 200.
			if(!rpbr.hasHttpResponseCode()) {
				rpbr.setHttpResponseCode(200);
			}
			return output;
		}
		else {
			return localTransferer.transfer(uri, httpMethod, representation);
		}
	}

	public static void setLocalTransferer(Transferer transferer){
		localTransferer = transferer;
	}
	
	@Override
	public void runTask() {
		if (operation == Method.HEAD){
			try {
				syncAllDataToDB();
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Exception in synchronizing multiple data from primary storage cache to DB : ", e);					
			}
		}		
		else {
			syncDataToDB(uri, operation, representation, metaKey, isRetry);
		}		
	}
	
	/**
	 * The cache is bypassed only when the cache-migration header equals "true", ignoring case.
	 */
	private static boolean ignorePrimaryStorage(URI uri) {
		String header = uri.getHeader(RESTConstants.HTTPHeader.CACHE_MIGRATION);		
		return "true".equalsIgnoreCase(header);
	}
		
	/**
	 * An instance URI looks up its own identifier column with the instance value from the URI. A
	 * child collection uses "parent." plus the parent's identifier column with the parent value
	 * from the URI. For a top-level collection no key value exists, so null is returned without a
	 * cache call.
	 */
	private static Message getFromCache(URI uri, Criteria c) throws Exception {
		String identifier = null;
		if(!uri.isInstance() && !uri.getResourceMetaData().hasParentResourceName()) {
			identifier = null;
		}
		else {
			identifier = uri.isInstance() ? uri.getResourceInstance() : uri.getResourceMetaData().hasParentResourceName() ? uri.getIdentifier(uri.getResourceMetaData().getParentResourceName()) : null;	
		}
		String uniqueKey = uri.isInstance() ? uri.getResourceMetaData().getIdentifier() : ResourceMetaDataUtil.getInstance(uri.getResourceMetaData().getParentResourceName()).getIdentifier();
		uniqueKey = uri.isInstance() ? uniqueKey : "parent." + uniqueKey;
		if (identifier != null && uniqueKey != null){
			return getFromCache(uniqueKey, identifier, uri.getResourceMetaData().getResourceName(), c);
		}
		return null;
	}
	
	/**
	 * A null key, value or resource name means a miss rather than a cache call.
	 */
	private static Message getFromCache(String uniqueKey, String identifier, String resourceName, Criteria c) throws Exception {
		if(uniqueKey==null || identifier == null || resourceName == null) {
			return null;
		}		
		return cstImplementor.getData(getDBName(), resourceName, uniqueKey, identifier, c);
	}
	
	/**
	 * Lists the rows stored under "parent." plus the parent's identifier column, using the parent
	 * value taken from the URI.
	 */
	private static List<Message> getMessagesFromCache(URI uri, Criteria c) throws Exception {
		String identifier = uri.getIdentifier(uri.getResourceMetaData().getParentResourceName());
		String uniqueKey = "parent." + ResourceMetaDataUtil.getInstance(uri.getResourceMetaData().getParentResourceName()).getIdentifier();
		if (identifier != null && uniqueKey != null && uri.getResourceMetaData().getResourceName() != null){
			return getMessagesFromCache(uniqueKey, identifier, uri.getResourceMetaData().getResourceName(), c, uri.getQueryString().getStartIndex(), uri.getQueryString().getNoOfResults());
		}
		return null;
	}
	
	/**
	 * The cache offset is the query start index minus one, so start index 1 reads from offset 0.
	 * Each row comes back as raw bytes and is parsed with the resource type's builder; null means
	 * no rows.
	 */
	private static List<Message> getMessagesFromCache(String uniqueKey, String identifier, String resourceName, Criteria c, int start, int limit) throws Exception {
		List<Object> data = cstImplementor.getMultiData(getDBName(), resourceName, uniqueKey, identifier, c, 0, start - 1, limit);
		if(data != null && data.size() > 0) {
			List<Message> messages = new ArrayList<Message>();
			for(Object message : data) {
				Builder builder = ResourceType.getInstance(resourceName).getNewBuilder();
				messages.add(builder.mergeFrom((byte[])message).build());
			}
			return messages;
		}
		return null;
	}
	
	/**
	 * Returns the parent unchanged when there is no key or no child rows; callers use that
	 * equality to detect a miss.
	 */
	private static Message getSubResource(URI uri, Message parentMessage) throws Exception {
		String identifier = uri.isInstance() ? uri.getResourceInstance() : uri.getResourceMetaData().hasParentResourceName() ? uri.getIdentifier(uri.getResourceMetaData().getParentResourceName()) : null;
		String uniqueKey = uri.isInstance() ? uri.getResourceMetaData().getIdentifier() : ResourceMetaDataUtil.getInstance(uri.getResourceMetaData().getParentResourceName()).getIdentifier();
		uniqueKey = uri.isInstance() ? uniqueKey : "parent." + uniqueKey;
		if (identifier != null && uniqueKey != null && uri.getSubResources() != null){
			Map<String, List<Message>> childMessages = getSubResource(uri, uniqueKey, identifier, uri.getSubResources());
			if(childMessages != null) {
				return appendChildMessages(uri.getResourceType(), parentMessage, childMessages);
			}
		}
		return parentMessage;
	}
	
	/**
	 * The map holds only sub-resources with at least one cached row, each parsed with that
	 * sub-resource's builder; null means none had any.
	 */
	private static Map<String, List<Message>> getSubResource(URI uri, String uniqueKey, String identifier, List<String> subResources) throws Exception {
		Map<String, List<Message>> messages = new HashMap<String, List<Message>>();
		for(String subResource : subResources) {
			List<Object> dataMap = cstImplementor.getMultiData(getDBName(), subResource, uniqueKey, identifier, uri.getQueryString().getSubCriteria(subResource), 0, 0, -1);
			if(dataMap != null && dataMap.size() > 0) {				
				List<Message> subResouceMessage = new ArrayList<Message>();
				for (Object data : dataMap) {					
					Builder builder = ResourceType.getInstance(subResource).getNewBuilder();
					subResouceMessage.add(builder.mergeFrom((byte[]) data).build());
				}
				messages.put(subResource, subResouceMessage);
			}
		}
		return messages.isEmpty() ? null : messages;
	}
	
	/**
	 * No key column is passed, so the lookup relies on the custom identifier value and the
	 * criteria; only the first returned row is parsed.
	 */
	private static Message getCustomCriteriaMatchedProto(String resourceName, String identifier, Criteria cri) throws Exception {
		if(RESTUtil.isValid(resourceName) && RESTUtil.isValid(identifier)) {
			List<Object> dataMap = cstImplementor.getMultiData(getDBName(), resourceName, null, identifier, cri, 0, 0, -1);
			if(dataMap != null && dataMap.size() > 0) {
				Message customCriteriaMessage = null;			
				for (Object data : dataMap) {					
					Builder builder = ResourceType.getInstance(resourceName).getNewBuilder();
					customCriteriaMessage = builder.mergeFrom((byte[]) data).build();
					break;
				}
				return customCriteriaMessage;
			}
		}
		return null;
	}
	
	/**
	 * Each child list is matched case-insensitively against the parent's field names; names with
	 * no field are skipped. Repeated fields get every child appended, and singular fields keep the
	 * last child. On an exception the partly built message is still returned.
	 */
	private static Message appendChildMessages(String parentResourceName, Message parentMessage, Map<String, List<Message>> childMessages) {
		Builder parentMessageBuilder = parentMessage.toBuilder();
		try {
			for(Map.Entry<String, List<Message>> entry : childMessages.entrySet()) {
				Map<String, FieldDescriptor> parentFd = DBUtil.getFieldDescriptors(parentResourceName);
				TreeMap<String, FieldDescriptor> parent = new TreeMap<String, FieldDescriptor>(String.CASE_INSENSITIVE_ORDER);
				parent.putAll(parentFd);
				FieldDescriptor childFD = null;
				if(parent.containsKey(entry.getKey())) {
					childFD = parent.get(entry.getKey());
				}
				if(childFD != null) {
					for (Message message : entry.getValue()) {
						if (childFD.isRepeated()) {
							parentMessageBuilder.addRepeatedField(childFD, message);
						}
						else {
							parentMessageBuilder.setField(childFD, message);
						}
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Exception while appending child messages in primary storage cache: ", e);
		}
		return parentMessageBuilder.build();
	}
		
	/**
	 * Every non-nullable attribute must hold a valid value, or Z103 is thrown before any cache
	 * access. A PUT on an existing row updates it and records the old and new message on the URI.
	 * A POST or GET with no existing row inserts it. Each returns `identifier`; any other
	 * combination, such as a POST on an existing row, returns null.
	 */
	private static String addData(ResourceMetaData rmd, URI uri, Message representation, String identifier, Method method, boolean isRoot) throws Exception{
		for(Attribute  attr : rmd.getAttributeList()) {
			if(!attr.getNullable()) {
				Object fd =  representation.getField(DBUtil.getFieldDescriptors(rmd.getResourceName()).get(attr.getAttributeName()));
				if(!RESTUtil.isValid(fd)) {
					throw new ResourceException(ResourceErrorCode.Z103);
				}
			}
		}
		// Resources without their own identifier are keyed by "parent." plus the parent's
		// identifier column.
		String uniqueKey = rmd.hasIdentifier() ? rmd.getIdentifier() : ResourceMetaDataUtil.getInstance(rmd.getParentResourceName()).getIdentifier();
		uniqueKey = rmd.hasIdentifier() ? uniqueKey : "parent." + uniqueKey;
		Message existsData = cstImplementor.getData(getDBName(), rmd.getResourceName(), uniqueKey, identifier, null);
		if(existsData != null && method == Method.PUT) {
			Boolean updated = cstImplementor.updateData(getDBName(), rmd.getResourceName(), uniqueKey, identifier, uri.getQueryString().getCriteria(), representation, uri.getRESTProperties().getPrimaryStorageDeleteEnabled());
			if(!updated) {
				return null;
			}			
			List<Message> oldMsg = new ArrayList<Message>();
			oldMsg.add(existsData);
			List<Message> newMsg = new ArrayList<Message>();
			newMsg.add(representation);
			uri.setUpdatedMessages(oldMsg, newMsg);
			return identifier;
		}
		else if(existsData == null && (method == Method.POST || method == Method.GET)) {
			RESTProperties rp = uri.getRESTProperties();
			String customIdentifier = null;
			// Tells `insertData` whether the row should be linked to a parent. When the parent is
			// not cached but a custom identifier column is configured, the row is linked through
			// that column's value instead.
			boolean isParentResourceAllowed = rp.isPrimaryStorageAllowedForResource(rmd.getParentResourceName().toLowerCase());
			if(!isParentResourceAllowed && RESTUtil.isValid(customIdentifier = rp.getPrimaryStorageCustomIdentifier(uri.getResourceType()))) {
				customIdentifier = String.valueOf((Object) RESTUtil.getField(representation, customIdentifier));
				isParentResourceAllowed = true;
			}
			cstImplementor.insertData(getDBName(), rmd.getResourceName(), representation, isParentResourceAllowed, customIdentifier);
			return identifier;
		}
		return null;
	}
	
	/**
	 * In read-only mode nothing is recorded, so the cache write is never replayed to the database.
	 * The key joins the identifier, the lowercased resource name, the lowercased method and the
	 * current milliseconds with "_swm_" and ends with "_swm_md"; for example, identifier 7,
	 * resource Item and PUT give "7_swm_item_swm_put_swm_" followed by the milliseconds and
	 * "_swm_md".
	 */
	private static void addMetaData(URI uri, Method method, Message message, String resourceName, String identifier) throws Exception {
		if(!RESTUtil.isReadOnlyMode()) {
			String metakey = identifier + "_swm_" + resourceName.toLowerCase() + "_swm_" + method.toString().toLowerCase() + "_swm_" + System.currentTimeMillis() + "_swm_md";
			Map<String, Object> metaData = new HashMap<String, Object>();
			metaData.put(URI_STRING, uri.toURIString(true, true));
			metaData.put(METHOD, method.toString());
			if(message != null) {
				metaData.put(MESSAGE, message);
			}
			cstImplementor.insertMetaData(getDBName(), META_DATA, metakey, metaData);
			// The replay task is submitted at once; it deletes this entry by `metakey` once the
			// database accepts the write.
			invokeEntryCacheToDBSyncher(new CacheStorageTransferer(uri, method, message, metakey));
		}
	}
	
	/**
	 * The parent row is read from the cache only when the parent is cached and the URI names it.
	 * The recursive call fills `parentMetaMessageBuilder` with the copy to replay and `addedMsg`
	 * with every row written. A metadata entry is queued only when the resource type has its own
	 * identifier.
	 */
	private static Message handlePostInCache(URI uri, Method httpMethod, Message representation) throws Exception {
		ResourceProto.ResourceMetaData rmd = uri.getResourceMetaData();
		Builder newRepresentationBuilder = representation.newBuilderForType().mergeFrom(representation);
		Message parentRepresentation = null;
		if(rmd.hasParentResourceName() && uri.hasIdentifier(rmd.getParentResourceName()) && uri.getRESTProperties().isPrimaryStorageAllowedForResource(rmd.getParentResourceName().toLowerCase()))
			parentRepresentation = getFromCache(ResourceMetaDataUtil.getInstance(uri.getResourceMetaData().getParentResourceName()).getIdentifier(), uri.getIdentifier(rmd.getParentResourceName()), rmd.getParentResourceName(), null);
		Builder parentMetaMessageBuilder = ResourceType.getInstance(uri.getResourceType()).getNewBuilder();
		List<Message> addedMsg = new ArrayList<Message>();
		Message message = handlePostInCache(uri, httpMethod, rmd, newRepresentationBuilder, parentRepresentation, uri, parentMetaMessageBuilder, true, addedMsg);
		uri.setAddedMessages(addedMsg);
		if(ResourceMetaDataUtil.getInstance(uri.getResourceType()).hasIdentifier())
			addMetaData(uri, httpMethod, parentMetaMessageBuilder.build(), uri.getResourceType(), (String)RESTUtil.getField(message, ResourceMetaDataUtil.getInstance(uri.getResourceType()).getIdentifier()));
		return message;
	}

	/**
	 * Steps: copy foreign keys from the parent, add parent links and foreign keys from the URI,
	 * apply extended functions, strip nested messages except "parent", check the identifier and
	 * parent link, write the row, then recurse into each nested child. Throws R107, R110 or R108
	 * when a step fails.
	 */
	private static Message handlePostInCache(URI uri, Method httpMethod, ResourceProto.ResourceMetaData rmd, Builder representationBuilder, Message parentRepresentation, URI selfURI, Message.Builder parentMetaMessageBuilder, boolean isRoot, List<Message> addedMsg) throws Exception {		
		String parentIdentifier = null;
		if(parentRepresentation != null){
			String parentResourceName = URI.getResourceType(parentRepresentation);
			ResourceProto.ResourceMetaData parentRmd = ResourceMetaDataUtil.getInstance(parentResourceName);
			parentIdentifier = String.valueOf((Object) RESTUtil.getField(parentRepresentation, parentRmd.getIdentifier()));
			// Runs only for nested children, whose parent record is passed in directly.
			fillForeignKeys(rmd, representationBuilder, ResourceMetaDataUtil.getInstance(parentResourceName), parentRepresentation);
		}	
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(rmd.getTableName());
		Iterator<ForeignKeyDefinition> fkds = td.getForeignKeyList() != null && !td.getForeignKeyList().isEmpty() ? td.getForeignKeyList().iterator() : null;
		if(rmd.hasParentResourceName()) {
			FieldDescriptor parentFD = DBUtil.getFieldDescriptors(rmd.getResourceName()).get("parent");
			DBUtil.addParents(representationBuilder, parentFD, rmd.getResourceName(), selfURI);
			String parentIden = null;
			// A foreign-key column that references the parent's identifier column gets the parent
			// value from the URI, but only when the request left it unset.
			if((parentIden = uri.getIdentifier(rmd.getParentResourceName())) != null && fkds != null){
				String parentKey = ResourceMetaDataUtil.getInstance(rmd.getParentResourceName()).getIdentifier();
				while(fkds.hasNext()) {
					ForeignKeyDefinition fkd = fkds.next();
					for(ForeignKeyColumnDefinition col : fkd.getForeignKeyColumns()) {
						if(parentKey.equalsIgnoreCase(col.getReferencedColumnDefinition().getColumnName())) {
							FieldDescriptor fd = DBUtil.getFieldDescriptors(rmd.getResourceName()).get(col.getLocalColumnDefinition().getColumnName().toLowerCase());
							if(!representationBuilder.hasField(fd)){
								representationBuilder.setField(fd, parentIden);
								break;
							}
						}
					}
				}
			}
		}
		ExtendedDBFunctionsHandler.applyExtendedDBFunctionsForMessage(rmd.getResourceName(), uri, httpMethod, representationBuilder);
		Message newRepresentation = representationBuilder.build();
		// Resources without their own identifier are keyed by the parent's identifier taken from
		// the parent record.
		String identifier = rmd.hasIdentifier() ? String.valueOf((Object) RESTUtil.getField(newRepresentation, rmd.getIdentifier())) : parentIdentifier;
		Map<FieldDescriptor, Object> fds = representationBuilder.getAllFields();
		// The cached row keeps scalar fields and "parent" only; nested records are written as
		// their own rows by the recursion below.
		for(Entry<FieldDescriptor, Object> fd : fds.entrySet()) {
			if(fd.getValue() instanceof Message || fd.getValue() instanceof Collection) {
				if(!fd.getKey().getName().equalsIgnoreCase("parent")) {
					representationBuilder.clearField(fd.getKey());
				}
			}
		}
		Message messageWithoutChild = representationBuilder.build();		
		// A resource with its own identifier cannot be cached without a valid value in that field.
		if(rmd.hasIdentifier() && !RESTUtil.isValid(RESTUtil.getField(messageWithoutChild,rmd.getIdentifier()))){
			throw new ResourceException(ResourceErrorCode.R107);
		}
		String parentKey = ResourceMetaDataUtil.getInstance(rmd.getParentResourceName()).getIdentifier();
		Message parentsMessage = RESTUtil.getParentsMessage(messageWithoutChild);
		boolean parentExist = false;
		if(fkds != null){
			while(fkds.hasNext()) {
				ForeignKeyDefinition fkd = fkds.next();
				for(ForeignKeyColumnDefinition col : fkd.getForeignKeyColumns()) {
					if(parentKey.equalsIgnoreCase(col.getReferencedColumnDefinition().getColumnName())) {
						FieldDescriptor fd = DBUtil.getFieldDescriptors(rmd.getResourceName()).get(col.getLocalColumnDefinition().getColumnName().toLowerCase());
						if(messageWithoutChild.hasField(fd)){
							parentExist = true;
						}
					}
				}
			}
		}
		// R110 is thrown when no parent value is found in the URI, in a foreign-key field or in
		// the parents message.
		if(!RESTUtil.isValid(uri.getIdentifier(rmd.getParentResourceName()))&& !parentExist && RESTUtil.isValid(parentKey) && !RESTUtil.isValid(RESTUtil.getField(parentsMessage, parentKey))){
			throw new ResourceException(ResourceErrorCode.R110);
		}
		// The row is listed as added before the write, so it stays in the list even when the write
		// fails.
		addedMsg.add(messageWithoutChild);
		if(addData(rmd, uri, messageWithoutChild, identifier, httpMethod, isRoot) != null) {
			// The metadata copy starts from the full message; its nested fields are then cleared
			// and rebuilt from the children's own metadata copies.
			parentMetaMessageBuilder.mergeFrom(newRepresentation);
			identifier = rmd.hasIdentifier() ? String.valueOf((Object) RESTUtil.getField(newRepresentation, rmd.getIdentifier())) : null;
			Map<String, Object> map = DBUtil.getAsMap(newRepresentation);
			Iterator<Entry<String, Object>> it = map.entrySet().iterator();
			while(it.hasNext()) {
				Entry<String, Object> e = it.next();
				Object value = e.getValue();
				if((value instanceof Message || value instanceof Collection) && !e.getKey().equalsIgnoreCase("parent")) {
					parentMetaMessageBuilder.clearField(DBUtil.getFieldDescriptors(URI.getResourceType(newRepresentation)).get(e.getKey()));
				}
				if(value instanceof Message) {
					handleChildMessage(uri, httpMethod, newRepresentation, identifier, (Message)value, selfURI, parentMetaMessageBuilder, addedMsg);
				}
				else if(value instanceof Collection) {
					Iterator itr = ((Collection) value).iterator();
					while(itr.hasNext()) {
						Message m = (Message)itr.next();
						handleChildMessage(uri, httpMethod, newRepresentation, identifier, m, selfURI, parentMetaMessageBuilder, addedMsg);
					}
				}
			}
			return newRepresentation;
		}
		// Reached when `addData` refused the row, usually because a row already exists under that
		// key.
		throw new ResourceException(ResourceErrorCode.R108);
	}
	
	/**
	 * Only children whose type is cached and is not the parents type are stored. The child URI
	 * appends the parent identifier and then the child resource name to a collection URI, or only
	 * the child name to an instance URI; for example, a collection "items", identifier 42 and
	 * child "tags" give ".../items/42/tags".
	 */
	private static void handleChildMessage(URI uri, Method httpMethod, Message newRepresentation, String identifier, Message childRepresentation, URI selfURI, Message.Builder parentMetaMessageBuilder, List<Message> addedMsg) throws Exception {
		String resourceName = URI.getResourceType(childRepresentation);
		if(!RESTUtil.isParents(resourceName) && uri.getRESTProperties().isPrimaryStorageAllowedForResource(resourceName.toLowerCase())) {
			ResourceProto.ResourceMetaData childRmd = ResourceMetaDataUtil.getInstance(resourceName);
			Builder childRepresentationBuilder = childRepresentation.newBuilderForType().mergeFrom(childRepresentation);
			String baseUrl = selfURI.toURIString();
			if(!selfURI.isInstance()) {
				baseUrl = new StringBuilder(baseUrl).append(baseUrl.endsWith("/") ? "" : "/").append(identifier).append("/").append(childRmd.getResourceName()).toString();
			}
			else {
				baseUrl = new StringBuilder(baseUrl).append(baseUrl.endsWith("/") ? "" : "/").append(childRmd.getResourceName()).toString();
			}
			Message.Builder childMetaMessageBuilder = ResourceType.getInstance(resourceName).getNewBuilder();
			handlePostInCache(uri, httpMethod, childRmd, childRepresentationBuilder, newRepresentation, URI.getInstance(uri.getRESTContext(), baseUrl), childMetaMessageBuilder, false, addedMsg);
			Map<String, FieldDescriptor> parentFD = DBUtil.getFieldDescriptors(URI.getResourceType(newRepresentation));
			TreeMap<String, FieldDescriptor> parent = new TreeMap<String, FieldDescriptor>(String.CASE_INSENSITIVE_ORDER);
			parent.putAll(parentFD);
			// The child's metadata copy is added to the parent's copy under the field named after
			// the child type, matched case-insensitively.
			if(parent.get(resourceName).isRepeated()) {
				parentMetaMessageBuilder.addRepeatedField(parent.get(resourceName), childMetaMessageBuilder.build());
			}
			else {
				parentMetaMessageBuilder.setField(parent.get(resourceName), childMetaMessageBuilder.build());
			}
		}
	}
	
	private static void fillForeignKeys(ResourceProto.ResourceMetaData childRmd, Message.Builder childMessageBuilder, ResourceProto.ResourceMetaData parentRmd, Message parentMessage) throws MetaDataException {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(childRmd.getTableName());
		Iterator<ForeignKeyDefinition> fkds = td.getForeignKeyList().iterator();
		while(fkds.hasNext()){
			ForeignKeyDefinition fkd = fkds.next();
			String mTableName = fkd.getMasterTableName();
			if (parentRmd.getTableName().equalsIgnoreCase(mTableName)) {
				Iterator<ForeignKeyColumnDefinition> fkcols = fkd.getForeignKeyColumns().iterator();
				while(fkcols.hasNext()){
					ForeignKeyColumnDefinition fd = fkcols.next();
					ColumnDefinition cd = fd.getReferencedColumnDefinition();
					if(!ResourceMetaDataGenerator.isAutoGenered(cd)){
						String ref = cd.getColumnName();
						Object fkvalue = RESTUtil.getField(parentMessage, ref.toLowerCase());						
						if (fkvalue != null){
							RESTUtil.setField(childMessageBuilder, fd.getLocalColumnDefinition().getColumnName().toLowerCase(), fkvalue);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Nothing is deleted when no cached row matches the key and criteria. The parent value passed
	 * to the delete is the URI's parent identifier for a cached parent on an instance URI, or the
	 * record's custom identifier column value. On success the removed row is recorded on the URI
	 * and a DELETE metadata entry without a body is queued.
	 */
	private static boolean clearCacheForDelete(URI uri) throws Exception {
		boolean deleted = false;
		String identifier = uri.isInstance() ? uri.getResourceInstance() : uri.getResourceMetaData().hasParentResourceName() ? uri.getIdentifier(uri.getResourceMetaData().getParentResourceName()) : null;
		String uniqueKey = uri.isInstance() ? uri.getResourceMetaData().getIdentifier() : ResourceMetaDataUtil.getInstance(uri.getResourceMetaData().getParentResourceName()).getIdentifier();
		uniqueKey = uri.isInstance() ? uniqueKey : "parent." + uniqueKey;
		RESTProperties rp = uri.getRESTProperties();
		Message delMsg = cstImplementor.getData(getDBName(), uri.getResourceMetaData().getResourceName(), uniqueKey, identifier, uri.getQueryString().getCriteria());
		if(delMsg != null) {						
			String customCriCol = null;
			String parentIdentifier = null;	
			if((uri.getResourceMetaData().hasParentResourceName() && (rp.isPrimaryStorageAllowedForResource(uri.getResourceMetaData().getParentResourceName()) && uri.isInstance())) || RESTUtil.isValid(customCriCol = rp.getPrimaryStorageCustomIdentifier(uri.getResourceType()))){
				parentIdentifier = !RESTUtil.isValid(customCriCol) ? uri.getIdentifier(uri.getResourceMetaData().getParentResourceName()) : String.valueOf((Object) RESTUtil.getField(delMsg, customCriCol));
			}
			deleted = cstImplementor.deleteData(getDBName(), uri.getResourceMetaData().getResourceName(), uniqueKey, identifier, parentIdentifier, uri.getQueryString().getCriteria());
			if(deleted) {
				List<Message> deletedMsg = new ArrayList<Message>();
				deletedMsg.add(delMsg);
				uri.setDeletedMessages(deletedMsg);
				addMetaData(uri, Method.DELETE, null, uri.getResourceMetaData().getResourceName(), identifier);
			}
		}
		return deleted;
	}
	
	/**
	 * A null list is ignored.
	 */
	private static void clearFromCache(URI uri, List<Message> messages) {
		if(messages != null) {
			for(Message m : messages) {
				clearFromCache(uri, m);
			}
		}
	}
	
	/**
	 * The resource name is the message's descriptor name. A resource with its own identifier is
	 * keyed by that field. Otherwise it is keyed by "parent." plus the parent's identifier, read
	 * from the "parent" field, and nothing is deleted when that field or the parent's identifier
	 * column is missing. Failures are only logged.
	 */
	private static void clearFromCache(URI uri, Message m) {
		try {
			String resourceName = m.getDescriptorForType().getName();
			ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
			String identifier = null;
			String uniqueKey = null;
			String parentIdentifier = null;
			if(rmd.hasIdentifier()){
				identifier = String.valueOf((Object) RESTUtil.getField(m, rmd.getIdentifier()));
				uniqueKey = rmd.getIdentifier();
				RESTProperties rp = uri.getRESTProperties();
				String customCriCol = null;
				// The parent value is the URI's parent identifier when the parent is cached,
				// unless a custom identifier column is configured, in which case that column's
				// value in the message is used.
				if (rp.isPrimaryStorageAllowedForResource(rmd.getParentResourceName().toLowerCase()) || RESTUtil.isValid(customCriCol = rp.getPrimaryStorageCustomIdentifier(uri.getResourceType()))) {
					parentIdentifier = !RESTUtil.isValid(customCriCol) ? uri.getIdentifier(rmd.getParentResourceName()) : String.valueOf((Object) RESTUtil.getField(m, customCriCol));	
				}
			}
			else if(rmd.hasParentResourceName()){
				Message parentField = (Message)RESTUtil.getField(m, "parent");
				if (parentField != null) {
					ResourceProto.ResourceMetaData parentRmd = ResourceMetaDataUtil.getInstance(rmd.getParentResourceName());
					if (parentRmd.hasIdentifier()) {
						identifier = String.valueOf((Object) RESTUtil.getField(parentField, parentRmd.getIdentifier()));
						uniqueKey = "parent." + parentRmd.getIdentifier();
						parentIdentifier = identifier;
					}
				}
			}
			if(identifier!=null){
				cstImplementor.deleteData(getDBName(), resourceName, uniqueKey, identifier, parentIdentifier, null);
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Exception at clearing the primary storage cache : ", e);
		}
	}
	
	/**
	 * Runs only when `canLockMetaData` returns true. Entries created before the sweep started are
	 * read in batches of 1000. Entries that replay successfully are deleted and drop out of later
	 * reads, so the offset grows only by the entries left behind; for example, 1000 read with 990
	 * deleted makes the next offset 10.
	 */
	private static void syncAllDataToDB() throws Exception {
		if(cstImplementor.canLockMetaData()) {
			try {
				long syncAllStartTime = System.currentTimeMillis();
				LOGGER.log(Level.INFO, "@@@@CACHESTORAGETRANSFERER: Synchronising all data to DB started at {0}", new Object[]{syncAllStartTime});
				int start = 0;
				while(true){
					int deletedCount = 0;
					List<Object> metaDataList = cstImplementor.getMultiData(getDBName(), META_DATA, null, null, null, syncAllStartTime, start, 1000);
					if (metaDataList != null) {
						for(Object metaData : metaDataList) {
							deletedCount = checkOperationAndSync(metaData)? ++deletedCount : deletedCount;
						}
						start = start + metaDataList.size()-deletedCount;
					}
					LOGGER.log(Level.INFO, "@@@@CACHESTORAGETRANSFERER: Synchronising all data to DB unlocked at {0}", new Object[]{System.currentTimeMillis()});
					// The lock is released after every batch. The loop goes on only while batches
					// are non-empty and `canLockMetaData` returns true again, and the finally
					// block releases it once more on exit.
					cstImplementor.unLockMetaData();
					if(metaDataList==null || metaDataList.size() == 0 ||  !cstImplementor.canLockMetaData()){
						LOGGER.log(Level.INFO, "@@@@CACHESTORAGETRANSFERER: Synchronising all data to DB ended at {0}", new Object[]{System.currentTimeMillis()});
						break;
					}
				}
			}
			finally {
				cstImplementor.unLockMetaData();
			}
		}
	}

	/**
	 * Each entry is a map of byte arrays. Its key, URI (resolved against the default REST context)
	 * and method name are decoded. DELETE is replayed without a body; any other entry without a
	 * stored message is skipped. Returns true only when the entry was replayed and deleted, and
	 * any failure counts as false.
	 */
	private static boolean checkOperationAndSync(Object metaDataString) {
		try {
			if(!(metaDataString instanceof HashMap))
				return false;
			Map<String, byte[]> metaData = (HashMap<String, byte[]>)metaDataString;
			String metaKey = new String(metaData.get(ID));
			URI uri = URI.getInstance(RESTProperties.getDefaultRestContext(), new String(metaData.get(URI_STRING)));
			Method method = Method.valueOf(new String(metaData.get(METHOD)));
			if(method.equals(Method.DELETE))
				return syncDataToDB(uri, method, null, metaKey);
			byte[] msg;
			if((msg = metaData.get(MESSAGE)) == null)
				return false;
			Message m = ResourceType.getInstance(uri.getResourceType()).getNewBuilder().mergeFrom(msg).build();
			return syncDataToDB(uri, method, m, metaKey);
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Exception in checking operation before syncing in primary storage cache: ", e);
			return false;
		}
	}
	
	private static boolean syncDataToDB(URI uri, Method method, Message representation, String metaKey) {
		return syncDataToDB(uri, method, representation, metaKey, false);
	}

	/**
	 * The migration header makes `transfer` send the replay to the local transferer. Errors other
	 * than Z104 and Z102 are logged and the entry is kept for a later sweep. A first 404
	 * reschedules the task 3 seconds later with `isRetry` set. Everything else, including Z104 and
	 * Z102, counts as done: the entry is deleted and the method returns whether that delete
	 * worked.
	 */
	private static boolean syncDataToDB(URI uri, Method method, Message representation, String metaKey, boolean isRetry) {
		boolean isMetaDeleted = false;		
		try {
			uri.addHeader(RESTConstants.HTTPHeader.CACHE_MIGRATION, "true");
			RESTRepresentation returnRepresentation = localTransferer.transfer(uri, method, representation);
			PBRepresentation.Builder responseBuilder = returnRepresentation.getPbrBuilder();
			ResourceException r;
			if(responseBuilder.hasErrorCode() && (r = new ResourceException(responseBuilder)).getErrorCodeObj() != ResourceErrorCode.Z104
					&& (r.getErrorCodeObj() != ResourceErrorCode.Z102)) {
				LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Error in transferring data from cache to DB : {0}", r.getMessage());
				LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Error in transferring data : URI - {0}, Method - {1}", new Object[]{uri, method});
				LOGGER.log(Level.FINE, "@@@@CACHESTORAGETRANSFERER : URI - {0}, Method - {1}, Metakey - {2}, Message - {3}", new Object[] {uri, method, metaKey, representation});
			}
			else if(!isRetry && responseBuilder.hasHttpResponseCode() && responseBuilder.getHttpResponseCode() == 404) {
				LOGGER.log(Level.FINE, "@@@@CACHESTORAGETRANSFERER : SC_NOT_FOUND, rescheduling after 3 seconds URI - {0}, Method - {1}, Metakey - {2}, Message - {3}", new Object[] {uri, method, metaKey, representation});
				invokeEntryCacheToDBSyncher(new CacheStorageTransferer(uri, method, representation, metaKey, true), 3);
			}
			else {
				// For a DELETE replay, cached copies of the messages recorded as deleted on the
				// URI are also removed.
				if(Method.DELETE == method) {
					clearFromCache(uri, uri.getDeletedMessages());
				}
				if(!(isMetaDeleted = cstImplementor.deleteData(getDBName(), META_DATA, ID, metaKey, TOKEN_RESOURCE_METADATA, null))) {
					LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Metadata deletion fails : URI - {0}, Method - {1}", new Object[]{uri, method});
					LOGGER.log(Level.FINE, "@@@@CACHESTORAGETRANSFERER : Metadata deletion fails : URI - {0}, Method - {1}, Metakey - {2}, Message - {3}", new Object[] {uri, method, metaKey, representation});
				}
				String uniqueKey = uri.getResourceMetaData().hasIdentifier() ? uri.getResourceMetaData().getIdentifier() : ResourceMetaDataUtil.getInstance(uri.getResourceMetaData().getParentResourceName()).getIdentifier();
				String identifier = uri.getResourceMetaData().hasIdentifier() ? representation != null ? String.valueOf((Object) RESTUtil.getField(representation, uniqueKey)) : null : uri.getIdentifier(uri.getResourceMetaData().getParentResourceName());
				// When primary-storage delete is enabled, a replayed write is also evicted from
				// the cache if `canDeleteData` allows it, along with the cached rows of its nested
				// records.
				if(uri.getRESTProperties().getPrimaryStorageDeleteEnabled() && method != Method.DELETE && cstImplementor.canDeleteData(uri.getResourceMetaData().getResourceName(), identifier)) {
					uniqueKey = uri.getResourceMetaData().hasIdentifier() ? uniqueKey : "parent." + uniqueKey;
					String parentIdentifier = null;
					RESTProperties rp = uri.getRESTProperties();
					String customCriCol = null;
					if ((uri.getResourceMetaData().hasParentResourceName() && rp.isPrimaryStorageAllowedForResource(uri.getResourceMetaData().getParentResourceName().toLowerCase())) || RESTUtil.isValid(customCriCol = rp.getPrimaryStorageCustomIdentifier(uri.getResourceType()))) {
						// The parent value is the URI's parent identifier when the parent is
						// cached; with a custom identifier column configured, that column's value
						// in the request body is used instead.
						parentIdentifier = !RESTUtil.isValid(customCriCol) ? uri.getIdentifier(uri.getResourceMetaData().getParentResourceName()) : String.valueOf((Object) RESTUtil.getField(representation, customCriCol));
					}
					cstImplementor.deleteData(getDBName(), uri.getResourceMetaData().getResourceName(), uniqueKey, identifier, parentIdentifier, null);
					Map<String, Object> map = DBUtil.getAsMap(representation);
					Iterator<Entry<String, Object>> it = map.entrySet().iterator();
					while(it.hasNext()) {
						Entry<String, Object> e = it.next();
						Object value = e.getValue();
						// A singular nested record is stored under the parent's key and value, so
						// it is deleted with those.
						if(value instanceof Message && !e.getKey().equalsIgnoreCase("parent")) {
							cstImplementor.deleteData(getDBName(), e.getKey(), uniqueKey, identifier, identifier, null);
						}
						// The cached type is read from the first element. Each element is then
						// deleted by its own identifier, with the parent value as its parent link.
						if(value instanceof Collection) {
							Iterator itr = ((Collection) value).iterator();
							Iterator itr1 = ((Collection) value).iterator();
							String resourceName = URI.getResourceType((Message)itr.next());
							if(uri.getRESTProperties().isPrimaryStorageAllowedForResource(resourceName.toLowerCase())) {
								while(itr1.hasNext()) {
									String childKey = ResourceMetaDataUtil.getInstance(e.getKey()).getIdentifier();
									String childIdentifier = String.valueOf((Object) RESTUtil.getField((Message)itr1.next(), childKey));
									cstImplementor.deleteData(getDBName(), e.getKey(), uniqueKey, childIdentifier, identifier, null);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@CACHESTORAGETRANSFERER: Exception in synchronizing single data from primary storage cache to DB : ", ex);
		}
		return isMetaDeleted;
	}
	
	/**
	 * Read from a system property on every call; null when the property is unset.
	 */
	public static String getDBName() {
		return System.getProperty("mongodb.tokenstorage");
	} 
}
