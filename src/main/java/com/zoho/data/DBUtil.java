/*
 * Static helpers that turn REST-style resource URIs into persistence queries, run them on a master
 * or read-only slave data source, and convert between database rows and protobuf resource
 * messages. The main path is constructSelectQuery. It walks the URI's resource chain into tables
 * and criteria, adds default, account and per-thread access-control criteria, and joins
 * subresources. It then applies sort, paging and grouping before the getDataObject and
 * getResultTable families run the query. getMessage and getMessages map columns back to message
 * fields and build parent-identifier messages. convertToRows and copy go the other way, enforcing
 * per-thread column access lists. Shared state is a reserved-data-space map, a field-descriptor
 * cache and thread-local access-control and timing data; the access-control data lasts until
 * clearCurrentResourceACData runs on the same thread.
 */
package com.zoho.data;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.DataSourceBean;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SlaveDataSource;
import com.zoho.logs.logclient.Tracker;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.zoho.resource.CaseInsensitiveKeyMap;
import com.zoho.resource.QueryString;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.ResourceType;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.internal.ResultTableHandler;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.RESTUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.security.AccessControlException;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * DBUtilities
 */
public class DBUtil 
{
	static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());
	/**
	 * Records each zid already known to own a data space, so createDataSpace asks the
	 * collaboration bean about a zid only until it is reserved here, and again after
	 * unreserveDataSpace removes it. Only key presence is read; the stored value is always "true".
	 */
	private static Map<String, String> reservedDataSpaces = new ConcurrentHashMap<String, String> (100000); 
	/**
	 * Attribute name read from the URI; when its value is exactly "false", constructSelectQuery
	 * applies no paging at all, neither a plain Range nor the derived-table range subquery.
	 */
	public static final String APPLY_RANGE_SUB_QUERY = "apply-range-sub-query";
	
	/**
	 * Unwraps a DataObjectWrapper first so the persistence layer receives the underlying
	 * DataObject. The add always goes to the full Persistence bean of the space, while
	 * updatePersistence honours the lite-bean switch.
	 */
	public static DataObject addToPersistence(String dataSpace, DataObject dO) throws Exception
	{
		if(dO instanceof DataObjectWrapper)
		{
			dO = ((DataObjectWrapper)dO).getDataObject();
		}
		
		return getPersistence(dataSpace).add(dO);
	}

	/**
	 * Same unwrapping as addToPersistence, but the update goes through getPersistenceBean, so the
	 * use.persistencelite.bean system property can route it to the lite bean.
	 */
	public static DataObject updatePersistence(String dataSpace, DataObject dO) throws Exception
	{
		if(dO instanceof DataObjectWrapper)
		{
			dO = ((DataObjectWrapper)dO).getDataObject();
		}
		
		return getPersistenceBean(dataSpace).update(dO);
	}
	
	/**
	 * Associates dataSpace with zid in the collaboration bean only when no data space exists for
	 * that zid. Locking on the interned zid string serialises callers for the same zid while
	 * different zids proceed in parallel. The cache check inside the lock lets a second caller for
	 * a reserved zid return without touching the bean. The bean lookup itself happens on every
	 * call, before the lock.
	 */
	public static void createDataSpace(String zid, String dataSpace) throws Exception
	{
		Collaboration collab = (Collaboration) BeanUtil.lookup("CollaborationBean");
		
		synchronized(zid.intern())
		{
			if(!reservedDataSpaces.containsKey(zid)) 
			{
				// Both outcomes mark the zid reserved; only the missing case creates the
				// association, passing an empty array as the third argument.
				boolean status = collab.dataSpaceExists(zid);
				if(!status) 
				{
					collab.associateDataSpaceName(dataSpace, zid, new String[]{});
					reservedDataSpaces.put(zid, "true");
				} 
				else
				{
					reservedDataSpaces.put(zid, "true");
				}
			}
		}
		
		return;
	}

	/**
	 * Removes the zid under the same interned-string lock used by createDataSpace, so the next
	 * createDataSpace for it queries the collaboration bean again. An unknown zid is a no-op.
	 */
	public static void unreserveDataSpace(String zid) throws Exception
	{
		synchronized(zid.intern())
		{
			if(reservedDataSpaces.containsKey(zid)) 
			{
				reservedDataSpaces.remove(zid);
			}
		}
		return;
	}
	
	/**
	 * Builds an empty DataObject and wraps it in the wrapper class configured for restContext, the
	 * same wrapping that query results receive.
	 */
	public static DataObject constructDataObject(String restContext) throws IllegalAccessException, Exception
	{
		DataObject dO = DataAccess.constructDataObject();
		return wrapDataObject(restContext, dO);
	}

	/**
	 * Chooses the bean per call by reading the use.persistencelite.bean system property, compared
	 * case-insensitively with "true". Any other value, or an unset property, gives the full
	 * Persistence bean.
	 */
	public static Persistence getPersistenceBean(String dataSpace) throws Exception
	{
	    if("true".equalsIgnoreCase(System.getProperty("use.persistencelite.bean")))
	    {
	    	return getPersistenceLite(dataSpace);
	    }
	    return getPersistence(dataSpace);
	}

	/**
	 * These lookups resolve a named bean scoped to the given space id; each call performs a fresh
	 * lookup, and nothing is cached here.
	 */
	public static Persistence getPersistence(String zid) throws Exception
	{
	    return (Persistence) BeanUtil.lookup("Persistence",zid);
	}

	public static Persistence getPersistenceLite(String zid) throws Exception
	{
	    return (Persistence) BeanUtil.lookup("PersistenceLite",zid);
	}

	public static DataSourceBean getDataSourceBean(String zid) throws Exception
	{
		return (DataSourceBean) BeanUtil.lookup("DataSourceBean",zid);
	}

	/**
	 * The slave variant resolves the pure read-only data source bean, used by the slave branches
	 * of getResultTable and getResultTableForSearchAPI.
	 */
	public static SlaveDataSource getSlaveDataSourceBean(String zid) throws Exception
	{
		return (SlaveDataSource) BeanUtil.lookup("PureReadOnlyDataSourceBean",zid);
	}
	
	public static DataObject getDataObject(String resourceSpace, URI uri) throws Exception
	{
		return getDataObject(resourceSpace, uri, Transferer.Method.GET);
	}

	/**
	 * When constructSelectQuery yields null, it returns an empty wrapped DataObject instead of
	 * querying. That happens when no table is left, for example a POST whose only resource is the
	 * one being created.
	 */
	public static DataObject getDataObject(String resourceSpace, URI uri, Transferer.Method method) throws Exception 
	{
		SelectQuery sq = constructSelectQuery(uri, false, method);
		if(sq == null)
		{
			return DBUtil.constructDataObject(uri.getRESTContext());
		}
		return getDataObject(resourceSpace, uri, sq);
	}

	public static DataObject getDataObject(String resourceSpace, URI uri, Transferer.Method method, boolean identifiersOnly) throws Exception
	{
		return getDataObject(resourceSpace, uri, method, identifiersOnly, -1, -1);
	}

	/**
	 * When identifiersOnly is false this is the plain fetch and both paging arguments are ignored.
	 * Otherwise the query keeps its joins and criteria but the select list is rebuilt. Each
	 * originally selected table whose resource has an identifier contributes its primary key
	 * columns, every foreign key column and its upper-cased identifier column. A startIndex of -1
	 * keeps whatever range constructSelectQuery set; any other value replaces it with
	 * Range(startIndex, noOfResults), as getSelfURI does with 1, 1.
	 */
	public static DataObject getDataObject(String resourceSpace, URI uri, Transferer.Method method, boolean identifiersOnly, int startIndex, int noOfResults) throws Exception
	{
		if(!identifiersOnly)
		{
			return getDataObject(resourceSpace, uri, method);
		}
		
		SelectQuery sq = constructSelectQuery(uri, false, method);
		if(sq == null)
		{
			return DBUtil.constructDataObject(uri.getRESTContext());
		}

		// The second loop walks this same captured list after every column has been removed, using
		// each original column only to find its table.
		List<Column> selectColumns = sq.getSelectColumns();
		for (Column column : selectColumns)
		{
			sq.removeSelectColumn(column);
		}

		for (Column column : selectColumns)
		{
			// A column built from table metadata carries a definition with the real table name;
			// otherwise its alias is taken as the table name for the metadata lookups.
			String tableName = (column.getDefinition() != null ? column.getDefinition().getTableName() : column.getTableAlias());
			ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstanceByTableName(tableName);

			// Tables of resources without an identifier add no select columns in this variant.
			if(rmd.hasIdentifier())
			{
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
				PrimaryKeyDefinition pk = td.getPrimaryKey();
				if(pk != null)
				{
					List<String> columns = pk.getColumnList();
					for (String s : columns)
					{
						sq.addSelectColumn(Column.getColumn(tableName, s));
					}
				}
				if(td.getForeignKeyList() != null)
				{
					for(ForeignKeyDefinition fkd : td.getForeignKeyList())
					{
						for (String c : fkd.getFkColumns())
						{
							sq.addSelectColumn(Column.getColumn(tableName, c));
						}
					}
				}

				sq.addSelectColumn(Column.getColumn(tableName, rmd.getIdentifier().toUpperCase()));
			}
		}

		if(startIndex != -1)
		{
			sq.setRange(new Range(startIndex, noOfResults));
		}
		
		return getDataObject(resourceSpace, uri, sq);
	}

	/**
	 * Runs the query on the full persistence bean of the space and wraps the result for the URI's
	 * REST context. SQL is rendered only when FINER logging is on, because getSelectSQL builds the
	 * whole statement text.
	 */
	public static DataObject getDataObject(String resourceSpace, URI uri, SelectQuery sq) throws Exception 
	{
		if(sq != null && LOGGER.isLoggable(Level.FINER))
		{
			LOGGER.log(Level.FINER, "Select Query - Resource : {0}, Query : {1}", new Object[] {uri.getResourceType(), RelationalAPI.getInstance().getSelectSQL(sq),});
		}

		DataObject dO = getPersistence(resourceSpace).get(sq);
		return wrapDataObject(uri.getRESTContext(), dO);
	}
	
	public static ResultTableHandler getResutTable(String resourceSpace,URI uri) throws Exception
	{
		return getResultTable(resourceSpace, uri, Transferer.Method.GET);
	}
	
	/**
	 * Returns null, not an empty handler, when constructSelectQuery yields no query. The
	 * slave-fetch request header, compared case-insensitively with "true", sends the SQL to the
	 * read-only source instead of the master.
	 */
	public static ResultTableHandler getResultTable(String resourceSpace, URI uri, Transferer.Method method) throws Exception
	{
		SelectQuery sq = constructSelectQuery(uri, false, method);
		
		if(sq == null)
		{
			return null;
		}
		
		if("true".equalsIgnoreCase(uri.getHeader(RESTConstants.HTTPHeader.SLAVE_FETCH.getName())))
		{
			return getResultTable(resourceSpace, uri, sq, true);
		
		}
		return getResultTable(resourceSpace, uri, sq, false);
	}

	public static ResultTableHandler getResultTable(String resourceSpace, URI uri, Transferer.Method method, boolean identifiersOnly) throws Exception
	{
		return getResultTable(resourceSpace, uri, method, identifiersOnly, -1, -1);
	}

	/**
	 * Identifier-only variant with a narrower select list than the matching getDataObject. For
	 * each originally selected table it keeps just the upper-cased identifier column when the
	 * resource has one, else the table's primary key columns. Paging follows the same -1 rule.
	 */
	public static ResultTableHandler getResultTable(String resourceSpace, URI uri, Transferer.Method method, boolean identifiersOnly, int startIndex, int noOfResults) throws Exception
	{
		if(!identifiersOnly)
		{
			return getResultTable(resourceSpace, uri, method);
		}
		
		SelectQuery sq = constructSelectQuery(uri, false, method);
		if(sq == null)
		{
			return null;
		}
		
		List<Column> selectColumns = sq.getSelectColumns();
		
		for (Column column : selectColumns)
		{
			sq.removeSelectColumn(column);
		}

		for (Column column : selectColumns)
		{
			String tableName = (column.getDefinition() != null ? column.getDefinition().getTableName() : column.getTableAlias());
			ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstanceByTableName(tableName);
			if(rmd.hasIdentifier())
			{
				sq.addSelectColumn(Column.getColumn(tableName, rmd.getIdentifier().toUpperCase()));
			}
			else
			{
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
				PrimaryKeyDefinition pk = td.getPrimaryKey();
				if(pk != null)
				{
				    for(String s : pk.getColumnList())
				    {
				        sq.addSelectColumn(Column.getColumn(tableName, s));						
				    }
				}
			}
		}
		
		if(startIndex != -1)
		{
			sq.setRange(new Range(startIndex, noOfResults));
		}
		
		// identifiersOnly is always true when this line is reached, so this query runs on the
		// read-only slave source whatever the slave-fetch header says.
		return getResultTable(resourceSpace, uri, sq, identifiersOnly);
	}	
	
	/**
	 * Renders the query to SQL once, for both the FINE log and execution. When the handler holds
	 * more rows than the REST context's configured maximum, only a warning with the URI and SQL is
	 * logged; all rows are still returned.
	 */
	public static ResultTableHandler getResultTable(String resourceSpace, URI uri, SelectQuery sq, boolean goToSlave) throws Exception
	{
		String sql = RelationalAPI.getInstance().getSelectSQL(sq);
		
		LOGGER.log(Level.FINE, "Select Query - Resource : {0}, Query : {1}", new Object[] {uri.getResourceType(), sql});

		ResultTableHandler rth = getResultTable(resourceSpace, sql, goToSlave);

		if(rth != null && rth.rows != null)
		{
			int maxRows = uri.getRESTProperties().getMaxRowsAllowed();
			if(rth.rows.size() > maxRows)
			{
				LOGGER.log(Level.WARNING, "@@@_NOTICE_@@@ More than allowed({0}) rows returned from DB. Rows Returned : {1}, URI : {2}, SQL : {3}", new Object[] { maxRows, rth.rows.size(), uri, sql });
			}
		}
		
		return rth;
	}

	/**
	 * Runs parameterised SQL on the read-only source, binding each argument with an explicit JDBC
	 * type. constraintString is a comma-separated list of java.sql.Types field names, one per
	 * placeholder, such as "VARCHAR,INTEGER", with no whitespace trimming. If its count differs
	 * from the statement's parameter count, an SQLException is thrown before anything is bound.
	 * Any failure is logged at INFO and rethrown, and the connection is closed in finally either
	 * way.
	 */
	public static ResultTableHandler getResultTableForSearchAPI(String resourceSpace, String sql, String constraintString, Object... args) throws Exception
	{
		Tracker.traceTime(new Object[] {"Going to slave DB", sql});
		
		ResultTableHandler rth = new ResultTableHandler();
		
		SlaveDataSource sds = null;
		Connection connection = null;
		
		try
		{
			sds = DBUtil.getSlaveDataSourceBean(resourceSpace);
			connection = sds.getConnection();
			PreparedStatement ps = connection.prepareStatement(sql);
			
			String[] constraints = constraintString.split(",");
			
			ParameterMetaData pmd = ps.getParameterMetaData();
			if(pmd.getParameterCount() != constraints.length)
			{
				throw new SQLException("CONSTRAINT_LENGTH_DOES_NOT_MATCH_PARAM_META_DATA");
			}
			
			if(args != null && args.length != 0)
			{
				int i = 1;
				// Reflection turns each constraint name into its int code by reading the static
				// field of that name on java.sql.Types with getInt(null). A name that is not a
				// Types field throws NoSuchFieldException, which the catch logs and rethrows.
				Class<Types> c = (Class<Types>) Class.forName("java.sql.Types");
				for(Object arg : args)
				{
					// Argument k goes to placeholder k with constraint k-1. An argument beyond the
					// number of constraints throws ArrayIndexOutOfBoundsException.
					ps.setObject(i, arg, c.getDeclaredField(constraints[i-1]).getInt(null));
					i++;
				}
			}
			
			rth.populate(ps.executeQuery());
			LOGGER.log(Level.FINE, "Query Going to Slave DataSource ::: {0} Connection ::: {1}" , new Object[]{sql, connection.getClientInfo()});
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.INFO, "Exception during Query Going to Slave DataSource ::: "+sql, e);
			throw e;
		}
		finally
		{
			try
			{
				if(connection != null)
				{
					connection.close();
				}
			}
			catch (Exception e) 
			{
				LOGGER.log(Level.WARNING, "@DBUtil : Exception while closing connction", e);
			}
		}
		
		return rth;
	}

	
	/**
	 * With goToSlave, it borrows a connection from the read-only source and binds args
	 * positionally with setObject, leaving the type to the driver. It fills a new handler and
	 * closes the connection in finally; errors are logged and rethrown. Otherwise the master
	 * DataSourceBean runs the SQL and builds the ResultTableHandler itself. Both branches record a
	 * Tracker trace that names the target.
	 */
	public static ResultTableHandler getResultTable(String resourceSpace, String sql, boolean goToSlave, Object... args) throws Exception
	{
		if(goToSlave)
		{
			Tracker.traceTime(new Object[] {"Going to slave DB", sql});

			ResultTableHandler rth = new ResultTableHandler();
			
			SlaveDataSource sds = null;
			Connection connection = null;
			
			try
			{
				sds = DBUtil.getSlaveDataSourceBean(resourceSpace);
				connection = sds.getConnection();
				PreparedStatement ps = connection.prepareStatement(sql);
				
				if(args != null && args.length != 0)
				{
					int i = 1;
					for(Object arg : args)
					{
						ps.setObject(i, arg);
						i++;
					}
				}
				
				rth.populate(ps.executeQuery());
				LOGGER.log(Level.FINE, "Query Going to Slave DataSource ::: {0} Connection ::: {1}" , new Object[]{sql, connection.getClientInfo()});
			}
			catch (Exception e) 
			{
				LOGGER.log(Level.INFO, "Exception during Query Going to Slave DataSource ::: "+sql, e);
				throw e;
			}
			finally
			{
				try
				{
					if(connection != null)
					{
						connection.close();
					}
				}
				catch (Exception e) 
				{
					LOGGER.log(Level.WARNING, "@DBUtil : Exception while closing connction", e);
				}
			}
			
			return rth;
		}
		else
		{
			Tracker.traceTime(new Object[] {"Going to master DB", sql});
			
			return (ResultTableHandler) getDataSourceBean(resourceSpace).executeQuery(ResultTableHandler.class, sql, args);
		}
	}

	/**
	 * Both scheduler helpers look up their bean without a space id and return the unwrapped
	 * DataObject, unlike getDataObject, which wraps results for a REST context.
	 */
	public static DataObject getDataObjectForScheduler(SelectQuery sq) throws Exception
	{
		Persistence currentSpacePers = (Persistence)BeanUtil.lookup("Persistence");
		return currentSpacePers.get(sq);
	}

	public static DataObject getDataObjectFromSlaveForSheduler(SelectQuery sq) throws Exception
	{
		Persistence currentSpacePers = (Persistence)BeanUtil.lookup("SlavePersistenceLite");
		return currentSpacePers.get(sq);
	}

	/**
	 * Returns null when the handler has no rows or no columns from the resource's table, so
	 * callers must check for null before processing. Otherwise it wraps the handler for that
	 * resource.
	 */
	public static ResultTableProcessor process(URI uri, ResourceProto.ResourceMetaData rmd, ResultTableHandler rth, boolean identifiersOnly, boolean applyHandler) throws Exception
	{
		if(rth.isEmpty() || !rth.tableColumnMap.containsKey(rmd.getTableName()))
		{
			return null;
		}

		return new ResultTableProcessor(rth, uri, rmd, identifiersOnly);
	}
	
	/**
	 * Instantiates the configured wrapper class through its no-argument constructor. That class
	 * must extend DataObjectWrapper, or the cast throws ClassCastException.
	 */
	private static DataObject wrapDataObject(String restContext, DataObject dO) throws Exception
	{
		Class cl = RESTProperties.getInstance(restContext).getDOWrapper();
		DataObjectWrapper dow = (DataObjectWrapper) cl.newInstance();
		dow.setDataObject(dO);
		return dow;
	}

	/**
	 * Rows are created as HierarchyRow so convertToRows can attach the parent row used later by
	 * the fillFKs methods.
	 */
	private static Row constructRow(String tableName) throws Exception
	{
		return new HierarchyRow(tableName);
	}
	
	public static SelectQuery constructSelectQueryForTotalCount(URI uri) throws Exception
	{
		return constructSelectQuery(uri, true, Transferer.Method.GET);
	}

	/**
	 * Translates a resource URI into one SelectQuery, or returns null when no table remains after
	 * POST drops the resource being created. The steps run in a fixed order. First come default
	 * and path-identifier criteria, the account ZAID filter, parent-to-child foreign key criteria
	 * and query-string criteria. Then come subresource and order-by joins, access-control
	 * criteria, select-column pruning, paging, join criteria, grouping and count handling.
	 * countOnly replaces the select list with a COUNT. The indexed-column check runs last so it
	 * sees the final criteria and sort columns.
	 */
	private static SelectQuery constructSelectQuery(URI uri, boolean countOnly, Transferer.Method method) throws Exception
	{
	    boolean forPOST = (method == Transferer.Method.POST);
	    
		List<String> resources = uri.getResources();
		List<String> tableNames = new ArrayList<String>(resources.size());
		
		Criteria criteria = null;
		
	    // Default criteria apply only to collection GETs that do not opt out through the
	    // ignore-default-criteria header. They are also dropped when the query-string criteria
	    // already contain the default's columns, so an explicit filter on those columns takes
	    // their place.
	    if(method == Transferer.Method.GET && !uri.isInstance() && !"true".equals(uri.getHeader(RESTConstants.HTTPHeader.IGNORE_DEFAULT_CRITERIA.getName()))) 
		{
	    	Criteria defaultCriteria = getDefaultCriteria(uri);
	    	if(defaultCriteria != null)
	    	{
	    		List<Column> columnList = getColumns(defaultCriteria);
		    	if(!uri.getQueryString().hasCriteria() || !uri.getQueryString().getCriteria().contains(columnList))
		    	{
		    		criteria = defaultCriteria;
		    	}
	    	}
		}
		
		for (String resourceName : resources)
		{
		    // For POST, the table of the resource being created is left out and only the other
		    // resources on the path are queried.
		    if(forPOST)
		    {
		        if(uri.getResourceType().equals(resourceName))
		        {
		            continue;
		        }
		    }
		    
			ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
			String tableName = rmd.getTableName();
			Map<String, String> identifiers = uri.getIdentifiers();
			// tableNames keeps first-seen order without duplicates, and this order is what
			// QueryConstructor receives.
			if (!tableNames.contains(tableName))
			{
				tableNames.add(tableName);
			}

			String value = identifiers.get(resourceName);
			// Each path resource with a non-empty identifier value adds a criterion on its
			// upper-cased identifier column. For a path with values 5 and 9 on two resources, two
			// criteria are ANDed, one per table.
			if(value != null && !value.isEmpty() && rmd.hasIdentifier())
			{
				Criteria c = new Criteria(Column.getColumn(tableName, rmd.getIdentifier().toUpperCase()), value, 0, false);
				if(c != null)
				{
					criteria = criteria == null ? c : criteria.and(c);
				}
			}
		}
		
		if(tableNames.isEmpty())
		{
		    return null;
		}

		// Without an account identifier in the path, every IAMAccount table in the query is
		// limited to the current resource space through its ZAID column. The exceptions are a POST
		// that creates an account and the "system" space.
		String accountIdentifier = uri.getIdentifier("account");
		if (accountIdentifier == null || accountIdentifier.trim().isEmpty())
		{
			for(String tableName: tableNames)
			{
				if (tableName.equalsIgnoreCase("IAMAccount") && !(forPOST && uri.getResourceType().equals("account")) && (!"system".equalsIgnoreCase(uri.getResourceSpace()))) 
				{
					Criteria zaidCri = new Criteria(Column.getColumn(tableName, "ZAID"), uri.getResourceSpace(), 0, false);
					criteria = criteria == null ? zaidCri : criteria.and(zaidCri);
				}
			}
		}

		// rmd from here on is the target resource's metadata. Every other table gets one criterion
		// per column pair of each foreign key whose parent is the target table, so those child
		// tables are tied to the target rows.
		final String resourceType = uri.getResourceType();
		ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceType);
		for (String tableName : tableNames)
		{
			if (!rmd.getTableName().equals(tableName))
			{
				TableDefinition td = QueryConstructor.getTableDefinition(tableName);
				List<ForeignKeyDefinition> fkList = td.getForeignKeyList();

				for (ForeignKeyDefinition fkDef : fkList)
				{
					if (fkDef.parentTableName().equalsIgnoreCase(rmd.getTableName()))
					{
						for (int i = 0; i < fkDef.parentColumnNames().size(); i++)
						{
							Criteria c = new Criteria(Column.getColumn(fkDef.childTableName(), (String) fkDef.childColumnNames().get(i)), Column.getColumn(fkDef.parentTableName(), (String) fkDef.parentColumnNames().get(i)), 0, false);
							criteria = criteria == null ? c : criteria.and(c);
						}
					}
				}
			}
		}
		
		// optionalTables lists the tables QueryConstructor joins optionally rather than as
		// required joins. The two copies feed only addRangeSubQuery's inner query: the table copy
		// starts as tableNames so far, and the optional copy starts empty.
		List<String> optionalTables = new ArrayList<String>();
		List<String> copyForLimitQueryTables = new ArrayList<String>(tableNames);
		List<String> copyForLimitQueryOptionalTables = new ArrayList<String>(optionalTables);
		
		// A range subquery pages a collection GET of an identified resource that has subresources
		// or subcriteria. It applies unless the range attribute is "false" or the request is a
		// one-page identifier IN. The page is then taken over distinct primary keys of the target
		// instead of over joined rows.
		boolean isSubRangeQuery = !uri.isInstance() && !countOnly && method == Transferer.Method.GET &&  rmd.hasIdentifier() && !"false".equals(uri.getAttribute(APPLY_RANGE_SUB_QUERY))&&!identifierOnlyInINQuery(uri)&&(uri.getSubResources() != null || uri.getQueryString().hasSubCriteria());
		
		if (uri.getQueryString().hasCriteria())
		{
		    Criteria c = toQueryCriteria(uri.getQueryString().getCriteria());
			criteria = criteria == null ? c : criteria.and(c);
			
			List<String> criTableNames = uri.getQueryString().getCriteria().getTableNames();
			if(criTableNames != null)
			{
				for (String tb : criTableNames)
				{
					// In subquery mode, tables named only by the query-string criteria are joined
					// inside the paging subquery alone; otherwise they are added to the outer
					// query as optional joins.
					if (isSubRangeQuery) {
						if (!copyForLimitQueryTables.contains(tb)) {
							copyForLimitQueryTables.add(tb);
							copyForLimitQueryOptionalTables.add(tb);
						}
					}
					else
					{
						if (!tableNames.contains(tb))
						{
							tableNames.add(tb);
							optionalTables.add(tb);
						}
					}
				}
			}
		}

		// Every requested subresource is added to optionalTables, even when its table was already
		// in tableNames, so a table can appear there twice.
		List<String> subresources = uri.getSubResources();
		if(subresources != null && !subresources.isEmpty())
		{
			for (String subresource : subresources)
			{
				String subResourceTableName = ResourceMetaDataUtil.getInstance(subresource).getTableName();
				
				if(!tableNames.contains(subResourceTableName))
				{
					tableNames.add(subResourceTableName);
				}
				optionalTables.add(subResourceTableName);
			}
		}

		// The order-by resource name is mapped to its table, which is joined optionally if the
		// query does not already have it.
		String orderByTable = uri.getQueryString().getOrderByResourceName();
		orderByTable = orderByTable == null ? null : ResourceMetaDataUtil.getInstance(orderByTable).getTableName();
		if (orderByTable != null && !tableNames.contains(orderByTable))
		{
			tableNames.add(orderByTable);
			optionalTables.add(orderByTable);
		}
		
		if (rmd != null)
		{
			Column idColumn = new Column(rmd.getTableName(), rmd.getIdentifier());
			// Only when the URI has no value under the target's identifier name are the thread's
			// access-control criteria for the resource ANDed in. The getCurrentResourceACData call
			// also registers an empty ACData entry for the resource if none existed.
			String idColValue = uri.getIdentifiers().get(rmd.getIdentifier());
			if(idColValue == null && idColumn != null)
			{
				Criteria allowedACPsINCriteria = DBUtil.getCurrentResourceACData(resourceType).currentResourceCriteria;
				if (allowedACPsINCriteria != null)
				{
					criteria = criteria == null ? allowedACPsINCriteria : criteria.and(allowedACPsINCriteria);
				}
			}
		}
		
		// QueryConstructor derives joins and select columns from the table list; the criteria
		// built above are attached afterwards as one combined tree.
		final SelectQuery sq;
		if(optionalTables != null && !optionalTables.isEmpty()){
			sq = QueryConstructor.get(tableNames, optionalTables, (Criteria) null);
		}else{
			sq = QueryConstructor.get(tableNames, (Criteria) null);
		}
		sq.setCriteria(criteria);
		
		if(method == Transferer.Method.GET && !uri.getType().isJoin()) {
            ResourceProto.ResourceMetaData tmpRMD = null;
					    	/* *
					    	 * Start from the resource of the given URI if it has an Identifier, else from its parent.
					    	 * Walk up the parent resources and remove their Select Columns from the query.
					    	 */
            tmpRMD = (rmd.hasIdentifier()) ? rmd : ResourceMetaDataUtil.getInstance(rmd.getParentResourceName());
            // When the target lacks an identifier, the immediate parent's columns survive, because
            // removal begins one level higher; every ancestor above that loses its select columns.
            while(tmpRMD.hasParentResourceName())
            {
                tmpRMD = ResourceMetaDataUtil.getInstance(tmpRMD.getParentResourceName());
                sq.removeSelectColumn(Column.getColumn(tmpRMD.getTableName(), "*"));
            }
        }
		// The count is COUNT(DISTINCT identifier) when the target has one, so joined child rows do
		// not inflate the total; otherwise it is COUNT(*). The new column is added before the old
		// ones are removed, using a list captured beforehand.
		if(countOnly)
		{
			Column column;
			if (!rmd.hasIdentifier())
			{
				column = new Column(null, "*");
			}
			else
			{
				column = Column.getColumn(rmd.getTableName(), rmd.getIdentifier().toUpperCase()).distinct();
			}
			List<Column> scs = sq.getSelectColumns();
			sq.addSelectColumn(column.count());
			for(Column c : scs)
			{
				sq.removeSelectColumn(c);
			}
		}
		else if (!uri.isInstance())
		{
			QueryString qs = uri.getQueryString();
			if (qs.getOrderBy() != null)
			{
			    // An order-by on another resource arrives as resource.attr, and the text after the
			    // first dot is the column, so "customers.name" sorts on NAME. With no order-by
			    // resource, the whole value names a column of the target table.
			    String orderByColumn = ( (orderByTable == null) ? qs.getOrderBy() : qs.getOrderBy().substring(qs.getOrderBy().indexOf('.') + 1));
				orderByTable = ((orderByTable == null) ? rmd.getTableName() : orderByTable);
				SortColumn orderBy = new SortColumn(orderByTable, orderByColumn.toUpperCase(), qs.isAsc());
				sq.addSortColumn(orderBy);
			}
			// A plain Range is used when no subresource or subcriteria can multiply rows;
			// otherwise paging goes through the derived-table subquery. An identifier IN that fits
			// in one page gets no range at all.
			if(method == Transferer.Method.GET && rmd.hasIdentifier() && !"false".equals(uri.getAttribute(APPLY_RANGE_SUB_QUERY)))
			{
		        boolean identifierOnlyInINQuery = identifierOnlyInINQuery(uri);
				if(!identifierOnlyInINQuery){
					if(uri.getSubResources() == null && !uri.getQueryString().hasSubCriteria())
		            {
		                sq.setRange(new Range(qs.getStartIndex(), qs.getNoOfResults()));
		            }
					else
					{
						addRangeSubQuery(sq, rmd.getTableName(), copyForLimitQueryTables, copyForLimitQueryOptionalTables, uri);
		            }
		        }
		    }
		}
		
		// Rewrites each ordinary join's criteria. It ANDs any subcriteria given for the joined
		// resource, the join's own column pairs as explicit column-to-column criteria, and links
		// from the joined table's foreign keys to tables in optionalTables. Joins on derived
		// tables added by addRangeSubQuery are left untouched.
		if (!countOnly && subresources != null)
		{
			List<Join> joins = sq.getJoins();
			for (Join join : joins)
			{
				if (join.getReferencedTable() instanceof DerivedTable){
					continue;
				}
				String subTableName = join.getReferencedTableName();
				String joinResourceName = ResourceMetaDataUtil.getInstanceByTableName(subTableName).getResourceName();
			    com.zoho.resource.Criteria subCriteria = uri.getQueryString().getSubCriteria(joinResourceName);
			    
				Criteria c = join.getCriteria();
				if (subCriteria != null)
				{
				    if(c == null)
				    {
				        c = toQueryCriteria(subCriteria);
				    }
					else
					{
					    c = c.and(toQueryCriteria(subCriteria));
					}
				}

				String[] baseTableColumns = join.getBaseTableColumns();
				String[] referencedTableColumns = join.getReferencedTableColumns();
				String baseTableName = join.getBaseTableName();
				String referenceTableName = join.getReferencedTableAlias();
				
				for(int i=0; i<baseTableColumns.length; i++)
				{
					Criteria c1 = new Criteria(Column.getColumn(baseTableName, baseTableColumns[i]), Column.getColumn(referenceTableName, referencedTableColumns[i]), 0, false);
					c = (c == null ? c1 : c.and(c1));
				}
				

				TableDefinition td = QueryConstructor.getTableDefinition(subTableName);
				List<ForeignKeyDefinition> fkList = td.getForeignKeyList();
				
				for (int j = 1; j < fkList.size(); j++)
				{
					ForeignKeyDefinition fkDef = fkList.get(j);
					if (optionalTables.contains(fkDef.getMasterTableName()))
					{
						for (int i = 0; i < fkDef.parentColumnNames().size(); i++)
						{
							Criteria c1 = new Criteria(Column.getColumn(fkDef.childTableName(), (String) fkDef.childColumnNames().get(i)), Column.getColumn(fkDef.parentTableName(), (String) fkDef.parentColumnNames().get(i)), 0, false);
							c = (c == null ? c1 : c.and(c1));
						}
					}
				}
				
				join.setCriteria(c);
			}
		}
		
		if(rmd.getChildResourceCount() > 0)
		{
			// For resources with children, select columns are kept only for the resources on the
			// path to the root, the left parent if any, and explicitly requested subresources. The
			// path comes from shortestPathToRoot, or else the URI type, split on "/". Other child
			// tables stay joined for their criteria but are not fetched; columns with no table
			// name are always kept.
			List<String> parentAndCurrentResources = Arrays.asList((rmd.hasShortestPathToRoot() ? rmd.getShortestPathToRoot().toLowerCase() : uri.getResourceType()).split("/"));
	        if (rmd.hasLeftParentResourceName())
	        {
	            // Arrays.asList returns a fixed-size list, so it is copied before the left parent
	            // is added.
	            parentAndCurrentResources = new ArrayList<String>(parentAndCurrentResources);
	            parentAndCurrentResources.add(rmd.getLeftParentResourceName().toLowerCase());
	        }
			List<Column> selectColumns = sq.getSelectColumns();
			for (Column column : selectColumns)
			{
				String selectTBName = (column.getDefinition() != null ? column.getDefinition().getTableName() : column.getTableAlias());
				if(selectTBName==null)
				{
					continue;
				}
				String selectResourceName = ResourceMetaDataUtil.getInstanceByTableName(selectTBName).getResourceName().toLowerCase();
				if(!parentAndCurrentResources.contains(selectResourceName) && (subresources == null || !subresources.contains(selectResourceName))) {
					sq.removeSelectColumn(column);
				}
			}
		}

		// Decides whether duplicate target rows must be collapsed. That is needed when any sort
		// column comes from another table, or when the criteria filter a direct child resource on
		// a non-identifier attribute and that child is not a requested subresource. The decision
		// is cancelled when any selected column belongs to a direct child, since collapsing would
		// drop those child rows.
		if(!countOnly)
		{
			boolean setGroupBy = false;
			if(sq.getSortColumns() != null)
			{
				for(SortColumn sc: sq.getSortColumns())
				{
					Column column = sc.getColumn();
					String tbName = (column.getDefinition() != null ? column.getDefinition().getTableName() : column.getTableAlias());
					if(!tbName.equalsIgnoreCase(rmd.getTableName()))
					{
						setGroupBy = true;
						break;
					}
				}
			}
			if(!setGroupBy)
			{
				Map<String, List<String>> resourceVsAttrs =  getAttrsInCriteria(uri.getQueryString().getCriteria(), null);
				if(resourceVsAttrs !=null)
				{
					for(Map.Entry<String, List<String>> e : resourceVsAttrs.entrySet())
					{
						ResourceProto.ResourceMetaData tRMD = ResourceMetaDataUtil.getInstance(e.getKey());
						if(rmd.getResourceName().equalsIgnoreCase(tRMD.getParentResourceName()))
						{
							if(subresources != null && subresources.contains(e.getKey().toLowerCase()))
							{
								setGroupBy = false;
								break;
							}

							List<String> attrs = e.getValue();
							for(String attr : attrs)
							{
								if(!attr.equalsIgnoreCase(tRMD.getIdentifier()))
								{
									setGroupBy = true;
									break;
								}
							}

						}
					}
				}
			}
			if(setGroupBy)
			{
			    List<Column> selectColumns = sq.getSelectColumns();
	            for (Column column : selectColumns)
	            {
	                String selectTBName = (column.getDefinition() != null ? column.getDefinition().getTableName() : column.getTableAlias());
	                if(selectTBName==null)
	                {
	                    continue;
	                }				
					ResourceProto.ResourceMetaData tRMD = ResourceMetaDataUtil.getInstanceByTableName(selectTBName);
					if(rmd.getResourceName().equalsIgnoreCase(tRMD.getParentResourceName()))
					{
						setGroupBy = false;
						break;
					}
	            }
	        }
			
			// Duplicates are collapsed with DISTINCT when the accounts.query.set.distinct system
			// property is "true"; otherwise with GROUP BY on the upper-cased identifier column.
			if (setGroupBy)
			{
			    if("true".equalsIgnoreCase(System.getProperty("accounts.query.set.distinct","false")))
			    {
			    	sq.setDistinct(true);
			    }
			    else
			    {
			        GroupByClause grpClause = new GroupByClause(Arrays.asList(new Column[] {Column.getColumn(rmd.getTableName(), rmd.getIdentifier().toUpperCase())}));
			        sq.setGroupByClause(grpClause);
			    }
			}
		}
		// When no child resource of the target is among the joined tables, per RESTUtil.getChilds,
		// the first select column (the count built above) is replaced by a plain COUNT(*).
		if(countOnly){
			List<String> joinedSubResources = null;
			List<Join> joins = sq.getJoins();
			if(joins != null)
			{
				joinedSubResources = new ArrayList<String>(joins.size());
				for (Join join : joins)
				{
					joinedSubResources.add(ResourceMetaDataUtil.getInstanceByTableName(join.getReferencedTableName()).getResourceName());
				}				
			}
			List<String> childs = RESTUtil.getChilds(resourceType, joinedSubResources);
			if(childs==null || childs.isEmpty()){
				sq.removeSelectColumn(0);
                sq.addSelectColumn(new Column(null, "*").count());	
			}
		}
		if(sq != null){
		    // With a searchable-column level of 2, this check throws UnsupportedOperationException
		    // and fails the whole request instead of returning the query.
		    verifyIndexedColumn(uri.getRESTContext(), sq);
		}
		return sq;
	}
	
	/**
	 * Builds an inner query over the target's primary key. It has the same tables and criteria as
	 * the outer query, selects only the PK columns, carries the requested sort and the page range,
	 * and uses DISTINCT when more than one table is involved. It is joined to the target table
	 * under the alias <table>_1 on the PK columns. The outer criteria are then replaced by
	 * identifier criteria from the URI path alone, since the inner query already applied the rest.
	 */
	private static void addRangeSubQuery(SelectQuery sq, String tableName, List<String> tableNames, List<String> optionalTables, URI uri) throws Exception
	{
		int startIndex = uri.getQueryString().getStartIndex();
        int noOfResults = uri.getQueryString().getNoOfResults();
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        PrimaryKeyDefinition pkd = td.getPrimaryKey();
        // The target table must have a primary key; a null PrimaryKeyDefinition ends in a
        // NullPointerException here.
        String[] pkColumnNames = (String[]) pkd.getColumnList().toArray(new String[0]);
        Column[] pkColumns = new Column[pkColumnNames.length];
        int i = 0;
        for (String pkColumnName : pkColumnNames) {
			pkColumns[i] = Column.getColumn(tableName, pkColumnName);
			i++;
		}
        Criteria criteria = sq.getCriteria();
        String orderByTable = uri.getQueryString().getOrderByResourceName();
        orderByTable = (orderByTable != null ? ResourceMetaDataUtil.getInstance(orderByTable).getTableName() : null);
        if (orderByTable != null && !tableNames.contains(orderByTable))
        {
            optionalTables.add(orderByTable);
            tableNames.add(orderByTable);
        }
        SelectQuery o;
        if(optionalTables != null && !optionalTables.isEmpty()){
            o = QueryConstructor.get(tableNames, optionalTables, (Criteria) null);
        }else{
            o = QueryConstructor.get(tableNames, (Criteria) null);
        }
        // The inner query shares the outer criteria object, so both filter identically until the
        // outer criteria is replaced at the end.
        o.setCriteria(criteria);
        List<Column> scs = o.getSelectColumns();
        for(Column c : scs)
        {
        	o.removeSelectColumn(c);
        }
        for(Column pkcs : pkColumns)
        {
            o.addSelectColumn(pkcs);
        }
        //removing sort column and add to inner query
        QueryString qs = uri.getQueryString();
        // The sort moves from the outer query to the inner one, because it decides which keys fall
        // in the page. orderByTable is set on the line below before use, so the column is the text
        // after the first dot. A value with no dot keeps its whole text, because indexOf returns
        // -1 and substring(0) is the full string.
        if (qs.getOrderBy() != null)
        {
            orderByTable = ( (orderByTable == null) ? uri.getResourceMetaData().getTableName() : orderByTable);
            String orderByColumn =  ((orderByTable == null) ? qs.getOrderBy() : qs.getOrderBy().substring(qs.getOrderBy().indexOf('.') + 1));
            SortColumn sortColumn = new SortColumn(orderByTable, orderByColumn.toUpperCase(), qs.isAsc()); 
            o.addSortColumn(sortColumn);
            sq.removeSortColumn(sortColumn);
        }
        // With the distinct property on, the inner query is wrapped once more as a derived table
        // aliased with the plain table name. The PK columns, built with that same table name, are
        // selected again, and DISTINCT applies to the wrapper.
        if(tableNames.size() > 1)
        {
        	if("true".equalsIgnoreCase(System.getProperty("accounts.query.set.distinct","false")))
            {
        		SelectQuery sq2 = (SelectQuery)o.clone();
				DerivedTable dtab = new DerivedTable(tableName, sq2);
				o = new SelectQueryImpl(dtab);
		        for(Column pkcs : pkColumns)
		        {
		            o.addSelectColumn(pkcs);
		        }
            }
        	o.setDistinct(true);
        }
        o.setRange(new Range(startIndex, noOfResults));
        // For target table Invoice the alias is Invoice_1, which keeps the derived table distinct
        // from the real table in the join.
        String derivedTableAlias = tableName + "_1";
        DerivedTable dt = new DerivedTable(derivedTableAlias, o);
        sq.addJoin(new Join(Table.getTable(tableName), dt, pkColumnNames, pkColumnNames, 2));
        Criteria criteria1 = null;
        String resource = null;
        String value = null;
        // URI nodes alternate resource and value, for example [customers, 12, invoices]. Each
        // resource node without a dot that has a non-empty value adds its identifier criterion.
        // With two or fewer nodes, criteria1 stays null and the outer query ends up with no
        // criteria.
        String[] nodes = uri.getNodes();
        if (nodes.length > 2)
        {
            for (int j = 0; j < nodes.length; j += 2)
            {
                resource = nodes[j];
                value = (nodes.length > (j + 1) ? nodes[j + 1] : null);
                if (!resource.contains(".") && value != null && !value.isEmpty())
                {
                    ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resource);
                    if(rmd.hasIdentifier()){
                    	Criteria c = new Criteria(Column.getColumn(rmd.getTableName(), rmd.getIdentifier().toUpperCase()), value, 0, false);
                    	criteria1 = (criteria1 == null ? c : criteria1.and(c));
                    }
                }
            }
        }
        sq.setCriteria(criteria1);
	}

	/**
	 * Collects, per lower-cased resource name, the lower-cased attributes used anywhere in a
	 * resource criteria tree. It recurses through AND and OR branches and shares one
	 * case-insensitive map. A null tree returns null.
	 */
	private static  Map<String,List<String>> getAttrsInCriteria(com.zoho.resource.Criteria criteria,Map<String,List<String>> map)
	{
		if(criteria==null)
		{
			return null;
		}
		if(map==null)
		{
			map = new CaseInsensitiveKeyMap ();
		}
		String resourceName = criteria.getResource().toLowerCase();
		if(!map.containsKey(resourceName))
		{
			map.put(resourceName, new ArrayList<String>());
		}
		List<String> attrs = map.get(resourceName);
		if(!attrs.contains(resourceName))
		{
			attrs.add(criteria.getAttr().toLowerCase());
		}
		if(criteria.hasAND())
		{
			for(com.zoho.resource.Criteria  c : criteria.getANDs())
			{
				getAttrsInCriteria(c, map);
			}
		}
		if(criteria.hasOR())
		{
			for(com.zoho.resource.Criteria c : criteria.getORs())
			{
				getAttrsInCriteria(c, map);
			}
		}
		return map;
	}

/**
 * Per-resource access-control data for the current thread. currentResourceCriteria is ANDed into
 * collection queries. aceColumns is a column list that acts as an allow list when aceAllowed is
 * true and as a deny list when it is false; null means unrestricted. allowedRoles is echoed in
 * copy's A101 error.
 */
static public class ACData
{
	public Criteria currentResourceCriteria = null;
	public List<String> aceColumns = null;
	public boolean aceAllowed = false;
	public List<String> allowedRoles = null;
}
// A unique ACData for each resource in request
static final ThreadLocal<Map<String, ACData>> CURRENT_RESOURCE_AC_DATA = new ThreadLocal<Map<String, ACData>>();

public static ACData getCurrentResourceACData(String resourceType)
{
	// Keys are lower-cased, so "Invoice" and "invoice" share one entry.
	resourceType = resourceType.toLowerCase();
	// The result is never null: the thread map and the entry are created on first use, so even a
	// read registers an empty ACData. Entries last until clearCurrentResourceACData runs on this
	// thread, which matters when threads are pooled.
	Map<String, ACData> currentResourceACData = CURRENT_RESOURCE_AC_DATA.get();

	if(currentResourceACData == null)
	{
		currentResourceACData = new HashMap<String, ACData>();
		CURRENT_RESOURCE_AC_DATA.set(currentResourceACData);
	}

	if(currentResourceACData.get(resourceType) == null)
	{
		currentResourceACData.put(resourceType, new ACData());
	}

	return currentResourceACData.get(resourceType);
}

public static void clearCurrentResourceACData()
{
	// Drops the whole per-thread map, so the next getCurrentResourceACData on this thread starts
	// from fresh entries.
	CURRENT_RESOURCE_AC_DATA.remove();
}

	/**
	 * Builds the count query and always runs it on the master source, whatever the slave-fetch
	 * header says. The handler's single value is cast to Long.
	 */
	public static long findTotalCount(String resourceSpace, URI uri) throws Exception 
	{
		SelectQuery sq = constructSelectQueryForTotalCount(uri);
		String countSql = RelationalAPI.getInstance().getSelectSQL(sq);
		
		ResultTableHandler queryResult = (ResultTableHandler) getDataSourceBean(resourceSpace).executeQuery(ResultTableHandler.class, countSql, new Object[0]);
		return (Long)queryResult.getValue();
	}

    public static Message getMessage(String resourceName, Row row) throws Exception
    {
        return getMessage(resourceName, row, null, null);
    }

    public static Message getMessage(String resourceName, Row row, URI uri, String baseUrl) throws Exception
    {
    	return getMessage(resourceName, row, uri, baseUrl, uri != null && "true".equals(uri.getHeader(RESTConstants.HTTPHeader.INCLUDE_REFERENCE)));
    }

    /**
     * Converts one row into the resource's message and returns null when the resource is unknown
     * or the row belongs to another table. Each field whose upper-cased name is a fetched,
     * non-null column is set, with binary values turned into ByteString. A parents field not
     * covered by a column is built from the identifiers in the self URL.
     */
    public static Message getMessage(String resourceName, Row row, URI uri, String baseUrl, boolean includeReference) throws Exception
    {
        ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
        
        if(rmd == null || !rmd.getTableName().equals(row.getTableName()))
        {
        	return null;
        }
        
    	Message.Builder msgBuilder = ResourceType.getInstance(resourceName).getNewBuilder();
    	List<String> rowColumns = row.getColumns();
	    Map<String, Descriptors.FieldDescriptor> fds = getFieldDescriptors(resourceName);
		Iterator<Map.Entry<String, Descriptors.FieldDescriptor>> itr = fds.entrySet().iterator();    	
		String self = baseUrl;
		// For a collection URI, self is baseUrl plus the row's identifier with a slash inserted
		// when missing, so ".../invoices" and 42 give ".../invoices/42".
		if(uri != null && !uri.isInstance() && rmd.hasIdentifier() && baseUrl != null)
		{
			self = new StringBuilder(baseUrl).append(baseUrl.endsWith("/") ? "" : "/").append(row.get(rmd.getIdentifier().toUpperCase())).toString();
		}  	

	    while(itr.hasNext()) 
	    {
	        Map.Entry<String, Descriptors.FieldDescriptor> next = itr.next();
	        String columnName = next.getKey().toUpperCase();
	        Descriptors.FieldDescriptor fd = next.getValue();
            Object value = null;
            
	        // The assignment inside the condition fetches each value once. A null column value
	        // leaves the field unset rather than clearing it.
	        if(rowColumns.contains(columnName) && (value = row.get(columnName)) != null)
	        {
	        	if(fd.getJavaType().equals(Descriptors.FieldDescriptor.JavaType.BYTE_STRING))
				{
	        		// Binary columns may arrive as a ByteArrayInputStream or a byte array. An
	        		// empty stream gives null and the field stays unset.
	        		byte[] newValue = (value instanceof ByteArrayInputStream ? getBytes((ByteArrayInputStream)value) : (byte[])value);
					if (newValue != null)
					{
						ByteString bs = ByteString.copyFrom(newValue);
						msgBuilder.setField(fd, bs);
					}
				}
                else 
                {
                	msgBuilder.setField(fd, value);
                }            
            }
            else if(RESTUtil.isParents(fd.getName()) && self != null)
            {
                addParents(msgBuilder, fd, resourceName, URI.getInstance(uri.getRESTContext(), self));
            }
		}

        return msgBuilder.build();
    }


    /**
     * Builds one flat message per row for every table in the DataObject, and returns null when the
     * base resource's table is absent. For each row, the related rows are extracted to derive a
     * base URL, and rows for which none can be built are skipped. Fields are then set, filtered by
     * the thread's access list, and parents are filled from the row's self URL. Child rows become
     * separate messages in the same list, not nested fields.
     */
    public static List<Message> getMessages(URI uri, String baseResourceName, DataObject dO) throws Exception
    {
        ResourceProto.ResourceMetaData uriRMD = ResourceMetaDataUtil.getInstance(baseResourceName);
        
        if(!dO.containsTable(uriRMD.getTableName()))
        {
            return null;
        }
        
        List<String> tableList = dO.getTableNames();
        List<Message> messages = new ArrayList<Message>();
        
        for (String table : tableList)
		{
            ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstanceByTableName(table);
			String resourceName = rmd.getResourceName();
			Map<String, Descriptors.FieldDescriptor> fds = getFieldDescriptors(resourceName);
			// Column names are taken from the table's first row and applied to every row of that
			// table.
			List<String> dbColumns = dO.getFirstRow(rmd.getTableName()).getColumns();
            Iterator<Row> content = dO.getRows(rmd.getTableName());
            ResourceType rr = ResourceType.getInstance(resourceName);
            List<String> aceColumns = DBUtil.getCurrentResourceACData(resourceName).aceColumns;
            boolean aceAllowed = DBUtil.getCurrentResourceACData(resourceName).aceAllowed;
			
			if(aceColumns != null)
			{
				LOGGER.log(Level.FINE, "ACE COLUMNS Restricted ::: {0}", aceColumns);
			}

            DataObject newDo = DBUtil.constructDataObject(uri.getRESTContext());
            // dO must be a DataObjectWrapper, or the cast fails. Its contents are appended into a
            // fresh wrapper so getDataObject(tables, row) can pull the rows related to each row.
            newDo.append(((DataObjectWrapper)dO).getDataObject());

			while(content.hasNext())
			{
                Message.Builder mb = rr.getNewBuilder();
                Row r = content.next();
                DataObject subDo = newDo.getDataObject(newDo.getTableNames(), r);
                String baseUrl = null;
                
                if(uri.getResourceType().equalsIgnoreCase(resourceName))
                {
                    baseUrl = constructBaseUrl(uri, subDo);
                }
                else
                {
                    baseUrl = constructBaseUrlForChildResource(uri, resourceName, subDo);
                }
                
                if(baseUrl == null)
                {
                    continue;
                }

                URI newuri = URI.getInstance(uri.getRESTContext(), baseUrl);
                String self = baseUrl;
                
                if(!newuri.isInstance() && rmd.hasIdentifier())
				{
					// No slash is inserted here, unlike getMessage, because the base URL builders
					// end a collection path with "/". So ".../invoices/" and 42 give
					// ".../invoices/42".
					self = new StringBuilder(baseUrl).append(r.get(rmd.getIdentifier().toUpperCase())).toString();
				}
				
				
				Iterator<Map.Entry<String, Descriptors.FieldDescriptor>> entries = fds.entrySet().iterator();
				while(entries.hasNext()) 
				{
					Map.Entry<String, Descriptors.FieldDescriptor> e = entries.next();
					String fieldName = e.getKey();
					Descriptors.FieldDescriptor fd = e.getValue();
					
					// A field is written only when its column was fetched and the access list
					// permits it: there is no list, it is in an allow list, or it is absent from a
					// deny list.
					if(dbColumns.contains(fieldName.toUpperCase()) && (aceColumns == null || (aceAllowed && aceColumns.contains(fieldName.toUpperCase())) || (!aceAllowed && !aceColumns.contains(fieldName.toUpperCase()))))
					{
					    Object value = r.get(fieldName.toUpperCase());
					    if(value != null)
					    {
						    if(fd.getJavaType().equals(Descriptors.FieldDescriptor.JavaType.BYTE_STRING))
						    {
						        byte[] bytes = (value instanceof ByteArrayInputStream ? getBytes((ByteArrayInputStream)value) : (byte[])value);
						        if(bytes != null)
						        {
						            ByteString bs = ByteString.copyFrom(bytes);
						            mb.setField(fd, bs);
						        }
						    }
						    else 
						    {
						    	mb.setField(fd, value);
						    }
					    }
                    } 
                    else if(RESTUtil.isParents(fieldName))
                    {
                    	
                    	addParents(mb, fd, resourceName, URI.getInstance(uri.getRESTContext(), self, false));
                }
            }

            messages.add(mb.build());
            }
		}
        return messages;
    }

    /**
     * Builds a child resource's collection URL under the URI's path, taking identifier values from
     * the DataObject. When the child's parent is not the URI's type, it first recurses to build
     * the parent's URL and continues from there, so a grandchild ends like ".../a/1/b/2/c/".
     * Returns null when the walk reaches a node naming the child itself, or when the parent's URL
     * is null.
     */
    public static String constructBaseUrlForChildResource(URI uri, String subResourceName, DataObject dO) throws Exception
    {
        ResourceProto.ResourceMetaData subResourceRMD = ResourceMetaDataUtil.getInstance(subResourceName);

		if(subResourceRMD.hasParentResourceName() && !subResourceRMD.getParentResourceName().equalsIgnoreCase(uri.getResourceType()))
        {
			String resourceName = subResourceRMD.getParentResourceName();
			String parentURI = constructBaseUrlForChildResource(uri, resourceName, dO);
			if(parentURI == null)
            {
                return null;
            }
			uri = URI.getInstance(uri.getRESTContext(), parentURI);
        }
        
        String[] nodes = uri.getNodes();
		StringBuilder sb = new StringBuilder(uri.getBaseURI());
		String resource, tableName;
		Object value;

		for (int i = 0; i < nodes.length; i += 2)
		{
			// A node may carry a suffix after a dot; only the text before the first dot names the
			// resource. A dot at position 0 leaves the node unsplit.
			resource = ((nodes[i].indexOf('.') > 0) ? nodes[i].split("\\.")[0] : nodes[i]);
			ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resource);
			
			tableName = rmd.getTableName();
			sb.append('/').append(resource).append('/');
		    
		    if(subResourceRMD.getResourceName().toLowerCase().equals(resource))
            {
                return null;
            }
			
            // The value comes from the first row of that table. Tables not in the DataObject add
            // no value, leaving "/resource/" in the URL.
            if(dO.containsTable(tableName) && rmd.hasIdentifier())
            {
                value = dO.getRow(tableName).get(rmd.getIdentifier().toUpperCase());
                sb.append(value);
            }

		}
		if(subResourceRMD.hasParentResourceName())
		{
			sb.append('/').append(subResourceRMD.getResourceName().toLowerCase()).append('/');
		}
		
		return sb.toString();
    }
	
    /**
     * Rebuilds the URI path as /resource/value pairs, taking each value from the DataObject's
     * first row of that table rather than from the URI. For a collection URI it stops after the
     * target segment. For customers/7/invoices with customer 7 in the DataObject, the result is
     * base + "/customers/7/invoices/".
     */
    public static String constructBaseUrl(URI uri, DataObject dO) throws Exception
    {
		String[] nodes = uri.getNodes();
		StringBuilder sb = new StringBuilder(uri.getBaseURI());
		String resource, tableName;
		Object value;
		
		for (int i = 0; i < nodes.length; i += 2)
		{
			resource = ((nodes[i].indexOf('.') > 0) ? nodes[i].split("\\.")[0] : nodes[i]);
			ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resource);
			
			tableName = rmd.getTableName();
			sb.append('/').append(resource).append('/');
			
			if(uri.getResourceType().equals(resource) && !uri.isInstance())
			{
				break;
			}
			if(dO.containsTable(tableName) && rmd.hasIdentifier())
			{
				value = dO.getRow(tableName).get(rmd.getIdentifier().toUpperCase());
				sb.append(value);
			}
		}
		
		return sb.toString();
    }
    
    /**
     * Walks the nodes backwards from the last resource node, following row relations from the
     * given row up to each ancestor through dO.getRow(table, row). It then appends the collected
     * segments in reverse. The target segment of a collection URI gets no value and does not
     * advance the row.
     */
    public static String constructBaseUrl(URI uri, DataObject dO, Row row) throws Exception
    {
		String[] nodes = uri.getNodes();
		String resource, tableName;
		Object value;
		
		// max is the index of the last resource node: 5 nodes give ((5-1)/2)*2 = 4, and 4 nodes
		// give (3/2)*2 = 2.
		int max = ((nodes.length - 1) / 2) * 2;
		
		Row row1 = row;
		List<String> identifiers = new ArrayList<String>(max/2);
		for (int i = max; i >= 0; i -= 2)
		{
			resource = ((nodes[i].indexOf('.') > 0) ? nodes[i].split("\\.")[0] : nodes[i]);
			ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resource);
			tableName = rmd.getTableName();
			
			if(uri.getResourceType().equals(resource) && !uri.isInstance())
			{
				identifiers.add('/' + resource + '/');
			}
			else
			{
			    Row row2 = dO.getRow(tableName, row1);
				value = row2.get(rmd.getIdentifier().toUpperCase());
				row1 = row2;
				identifiers.add('/' + resource + '/' + value);
			}
		}
		
		StringBuilder sb = new StringBuilder(uri.getBaseURI());
		for (int i = identifiers.size(); i > 0; i--)
		{
			sb.append(identifiers.get(i - 1));
		}

		return sb.toString();
    }

    /**
     * It adds the resource ID to the given base-URL(URI before resource id)
     * 
     * @param baseUrl String
     * @param value Object
     * @return String
     * @throws Exception
     */
    public static String constructSelfUrl(String baseUrl, Object value) throws Exception
    {
        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append('/').append(value);
        return sb.toString();
    }
    
	public static void addParents(Message.Builder mb, Descriptors.FieldDescriptor fd, String resourceName, URI selfURI) throws Exception
	{
		// The field stays unset when getParents finds no identifier to put into the parent
		// message.
		Message m = getParents(resourceName, selfURI);
		if(m != null)
		{
			mb.setField(fd, m);
		}
	}
	
	/**
	 * Builds the "<resource>.parent" message from the self URI's identifiers. Each path resource
	 * other than this one whose identifier name matches a parent field has its value converted to
	 * that field's type and set. For ".../customers/7/invoices/42" on invoices, the customer
	 * identifier field is set from "7". Returns null, not an empty message, when no field matched.
	 */
	public static Message getParents(String resourceName, URI selfURI) throws Exception
	{
		String parentsName = resourceName + ".parent";
		HashMap<String, Descriptors.FieldDescriptor> fieldDescriptors = getFieldDescriptors(parentsName);
		Message.Builder pb = null;
		Descriptors.FieldDescriptor fd;
		
		Map<String, String> identifiers = selfURI.getIdentifiers();
		if(identifiers != null)
		{
			for(Map.Entry<String, String> e : identifiers.entrySet())
			{			    
			    if(!resourceName.equals(e.getKey())) {
			        ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(e.getKey());
			        fd = fieldDescriptors.get(rmd.getIdentifier());
			        if(fd != null) 
			        {
    					if(pb == null)
    					{
    						pb=ResourceType.getInstance(parentsName).getNewBuilder();
    					}
    					pb.setField(fd, ResourceMetaDataUtil.getType(fd, e.getValue()));
                    }
			    }
			}
		}
		
		return (pb == null ? null : pb.build());
	}
	
	/**
	 * Flattens a PBRepresentation into its own fields plus a list under "representation", one
	 * field map per embedded serialized message parsed with the declared resource type. The list
	 * replaces the raw byte strings under that key, and null entries are skipped.
	 */
	public static Map<String, Object> getAsMap(RepresentationProto.PBRepresentation pbr) throws Exception
	{
		Map<String, Object> map = getAsMap((Message) pbr);
		List<ByteString> representations = pbr.getRepresentationList();
		List<Map<String, Object>> messages = new ArrayList<Map<String,Object>>(representations.size());
		ResourceType r = ResourceType.getInstance(pbr.getResourceType());
		for(ByteString bs : representations)
		{
            if(bs==null)
            {
                continue;
            }
			Message.Builder mb = r.getNewBuilder();
			Map<String, Object> m = getAsMap(mb.mergeFrom(bs).build());
			messages.add(m);
		}
		
		map.put("representation", messages);
		return map;
	}
	
	/**
	 * Maps field names to values for fields getAllFields reports as present. Repeated fields stay
	 * lists and nested messages stay Message objects, not maps. Null input gives null.
	 */
	public static Map<String, Object> getAsMap(Message m) throws InvalidProtocolBufferException
	{
		if(m != null)
		{ 
			Map<Descriptors.FieldDescriptor, Object> map = m.getAllFields();
			HashMap<String, Object> toReturn = new HashMap<String, Object>(map.size());
			Iterator<Map.Entry<Descriptors.FieldDescriptor, Object>> e = map.entrySet().iterator();
			while(e.hasNext())
			{
				Map.Entry<Descriptors.FieldDescriptor, Object> me = e.next();
				Descriptors.FieldDescriptor fd = me.getKey();
				
				Object value = me.getValue();
				
				toReturn.put(fd.getName(), value);
			}
			return toReturn;
		}
		return null;
	}
	
	/**
	 * This cache is keyed by lower-cased resource type. The HashMap is filled lazily and is
	 * accessed only while holding its own lock.
	 */
	private static HashMap<String, HashMap<String, Descriptors.FieldDescriptor>> fieldDescriptorsCache = new HashMap<String, HashMap<String, Descriptors.FieldDescriptor>>();

	/**
	 * Fills the cache for a lower-cased type once, as a name-to-descriptor map of the message's
	 * top-level fields. Callers receive the cached map itself, shared by everyone, so it must not
	 * be modified.
	 */
	public static HashMap<String, Descriptors.FieldDescriptor> getFieldDescriptors(String resourceType) throws Exception
	{
		resourceType = resourceType.toLowerCase();
	    synchronized(fieldDescriptorsCache)
	    {
	    if(!fieldDescriptorsCache.containsKey(resourceType))
	    {
    	    Message m = ResourceType.getInstance(resourceType).getDefaultInstance();
    	    Iterator<Descriptors.FieldDescriptor> descriptors = m.getDescriptorForType().getFields().iterator(); 
    	    
    	    HashMap<String, Descriptors.FieldDescriptor> fdMap = new HashMap<String, Descriptors.FieldDescriptor>();
    	    
    	    while(descriptors.hasNext()) 
    	    {
    	        Descriptors.FieldDescriptor fd = descriptors.next();
    	        fdMap.put(fd.getName(), fd);
    	    }
    	    
            fieldDescriptorsCache.put(resourceType, fdMap);
	    }

	    return fieldDescriptorsCache.get(resourceType);
	    }
	}
	
	/**
	 * Parses each embedded serialized message with the declared resource type, converts it under
	 * the same parent row and concatenates the results. A null representation gives an empty list.
	 */
	public static List<Row> convertToRows(RepresentationProto.PBRepresentation pbr, Row parentRow) throws Exception 
	{
		List<Row> toReturn = new ArrayList<Row>();
		if(pbr != null)
		{
			ResourceType r = ResourceType.getInstance(pbr.getResourceType());
			Iterator<ByteString> it = pbr.getRepresentationList().iterator();
			while(it.hasNext())
			{
				Message.Builder b = r.getNewBuilder();
				Message message = b.mergeFrom(it.next()).build();
				List<Row> rows = convertToRows(message, parentRow);
				toReturn.addAll(rows);
			}
		}
		return toReturn;
	}

	/**
	 * Converts a message tree into rows for persistence: one row for the message's table, with
	 * foreign keys copied from the parent row, plus rows for every nested message. Nested messages
	 * are converted first, with this row as their parent, and this row is appended last, so
	 * descendants precede their ancestor in the list. Scalar fields become upper-cased columns;
	 * ByteString values are stored as byte arrays.
	 */
	public static List<Row> convertToRows(Message from, Row parentRow) throws Exception
	{
		if(from instanceof RepresentationProto.PBRepresentation)
		{
			return convertToRows((RepresentationProto.PBRepresentation) from, parentRow);
		}

		List<Row> toReturn = new ArrayList<Row>();
		
		Map<String,Object> map = DBUtil.getAsMap(from);
		
		String resourceName = URI.getResourceType(from);
		ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
		String tableName = rmd.getTableName();
		Row row = constructRow(tableName);

		if(parentRow != null)
        {
            ((HierarchyRow)row).setParentRow(parentRow);
            // Setting the parent link lets fillFKs(DataObject, Row) prefer the actual parent over
            // the first row of the master table.
            fillFKs(parentRow, row);
        }

		Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
		
		List<String> aceColumns = DBUtil.getCurrentResourceACData(resourceName).aceColumns;
		boolean aceAllowed = DBUtil.getCurrentResourceACData(resourceName).aceAllowed;
		if(aceColumns != null)
		{
			LOGGER.log(Level.FINE, "ACE COLUMNS Restricted ::: {0}", aceColumns);
		}

		while(it.hasNext())
		{
			Map.Entry<String, Object> e = it.next();
			String columnName = e.getKey().toUpperCase();
			Object value = e.getValue();
			
			// System fields are never written to columns, nor is the parent's identifiers message (the URI gives them).
			if(RESTUtil.isSystemField(columnName) || RESTUtil.isParents(columnName))
			{
				continue;
			}
			if(value instanceof Collection)
			{
				Iterator iit = ((Collection)value).iterator();
				while(iit.hasNext())
				{
					Message m = (Message) iit.next();
					toReturn.addAll(convertToRows(m, row));
				}
			}
			else if(value instanceof Message)
			{
				toReturn.addAll(convertToRows((Message) value, row));
			}
			else
			{
				// A forbidden scalar column aborts the whole conversion with
				// AccessControlException instead of being skipped as in copy. With a deny list
				// [SALARY], a message setting salary throws; with an allow list [NAME], setting
				// salary throws. Nested messages are not checked here.
				if(aceColumns != null && ((aceAllowed && !aceColumns.contains(columnName)) || (!aceAllowed && aceColumns.contains(columnName))))
				{
					LOGGER.log(Level.WARNING, "ACE-Write protected Column {0} . Ignored WRITE", columnName);
					throw new AccessControlException("ACCESS DENIED");
				}

				if(value instanceof ByteString)
				{
				    ByteString bs = (ByteString)value;
				    row.set(columnName, bs.toByteArray());
				}
				else 
				{
					row.set(columnName, e.getValue());
				}
			}
		}
		toReturn.add(row);
		return toReturn;
	}
	
	/**
	 * Copies a message's set fields onto an existing row, skipping system and parents fields. If
	 * every set field is in a deny list, or none is in an allow list, it throws A101 with the
	 * allowed roles. After that check, individual forbidden columns are skipped quietly.
	 */
	public static Row copy(Message from, Row to) throws Exception 
	{
		Map<String,Object> map = getAsMap(from);
		Iterator<Map.Entry<String,Object>> it = map.entrySet().iterator();
		String resourceName = URI.getResourceType(from);		

		List<String> aceColumns = DBUtil.getCurrentResourceACData(resourceName).aceColumns;
		boolean aceAllowed = DBUtil.getCurrentResourceACData(resourceName).aceAllowed;
		
		if(map.size() > 0 && aceColumns != null)
		{
			LOGGER.log(Level.FINE, "ACE COLUMNS Restricted ::: {0}", aceColumns);
			int matchedColCount = 0;

			for(String aceCol : aceColumns)
			{
				if(map.containsKey(aceCol.toLowerCase()))
				{
					matchedColCount++;
				}
			}

			// With a deny list [SALARY], a message setting only salary matches 1 of 1 fields and
			// is rejected outright. One setting name and salary passes, copies NAME and skips
			// SALARY.
			if((matchedColCount == map.size() && !aceAllowed) || (matchedColCount == 0 && aceAllowed))
			{
				List<String> allowedRoles = DBUtil.getCurrentResourceACData(resourceName).allowedRoles;
				throw new ResourceException(ResourceException.ResourceErrorCode.A101, "WWW-Authenticate: Basic realm="+allowedRoles);
			}
		}

		while(it.hasNext())
		{
			Map.Entry<String, Object> e = it.next();
			String columnName = e.getKey().toUpperCase();
			// nor is the parent's identifiers message of a resource read and written back (the URI gives them)
			if(RESTUtil.isSystemField(columnName) || RESTUtil.isParents(columnName))
			{
				continue;
			}

			if(aceColumns != null && ((aceAllowed && !aceColumns.contains(columnName)) || (!aceAllowed && aceColumns.contains(columnName))))
			{
				LOGGER.log(Level.FINE, "ACE-Write protected Column {0} . Ignored WRITE", columnName);
				continue;
			}

			to.set(columnName, e.getValue());
		}
		
		return to;
	}
	
	  /**
	   * For each foreign key of the row's table whose master is the parent row's table, copies
	   * every referenced parent column value into the matching local column. Foreign keys to other
	   * tables are left untouched.
	   */
	  private static Row fillFKs(Row parentRow, Row row) throws Exception
	    {
	      TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
	      Iterator<ForeignKeyDefinition> fkds = td.getForeignKeyList().iterator();

          if(parentRow != null)
          {
              while (fkds.hasNext())
              {
                  ForeignKeyDefinition fkd = fkds.next();

                  String mTableName = fkd.getMasterTableName();

                  if (parentRow.getTableName().equals(mTableName))
                  {
                      Iterator<ForeignKeyColumnDefinition> it = fkd.getForeignKeyColumns().iterator();

                      while (it.hasNext())
                      {
                          ForeignKeyColumnDefinition fd = it.next();
                          String local = fd.getLocalColumnDefinition().getColumnName();
                          String ref = fd.getReferencedColumnDefinition().getColumnName();
                          row.set(local, parentRow.get(ref));
                      }
                  }
              }
          }
	    return row;
	}

	/**
	 * Fills every foreign key of the row's table from a master row. A foreign key whose master
	 * table has no row is skipped.
	 */
	public static Row fillFKs(DataObject dO, Row row) throws Exception 
	{	    
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
		Iterator<ForeignKeyDefinition> fkds = td.getForeignKeyList().iterator();
		
		while(fkds.hasNext())
		{
			ForeignKeyDefinition fkd = fkds.next();
			String mTableName = fkd.getMasterTableName();
			Row mRow = null;
			if(row instanceof HierarchyRow)
			{
			    mRow = ((HierarchyRow)row).getParentRow(); 
			}
			
			// A HierarchyRow's parent is used only when it comes from this foreign key's master
			// table; otherwise the first row of that table in the DataObject is taken.
			if(mRow == null || !mTableName.equals(mRow.getTableName()))
			{
			    mRow = dO.getRow(mTableName);
			}
			
			if(mRow != null)
			{
				Iterator<ForeignKeyColumnDefinition> it = fkd.getForeignKeyColumns().iterator();
				while(it.hasNext())
				{
					ForeignKeyColumnDefinition fd = it.next();
					String local = fd.getLocalColumnDefinition().getColumnName();
					String ref = fd.getReferencedColumnDefinition().getColumnName();
					row.set(local,mRow.get(ref));
				}
			}
		}
		return row;
	}
	
	/**
	 * Processes tables in the order PersistenceUtil.sortTables returns. A child copies whatever
	 * its master row holds at that moment, so the order decides whether keys filled in a master
	 * reach its children.
	 */
	public static void fillFKs(DataObject dO) throws Exception 
	{
		List<String> tableNames = dO.getTableNames();
		tableNames = PersistenceUtil.sortTables(tableNames);

		for (String tableName : tableNames) 
		{
			Iterator it = dO.getRows(tableName);
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				fillFKs(dO, row);
			}
		}
	}
	
	/**
	 * Reads app_screen_html from the first embedded representation of a getAsMap(PBRepresentation)
	 * result; null when there are no representations.
	 */
	public static String getScreenHTML(Map<String, Object> htmlMap)
	{
		List list = (List)htmlMap.get("representation");
		String html = null;
		if(list != null && list.size() > 0)
		{
			html = (String)((Map)list.get(0)).get("app_screen_html");
		}
		return html;
	}
	
	public static boolean isValid(String string)
	{
		return (string != null && !string.isEmpty());
	}

	/**
	 * For a ByteArrayInputStream, available() is the exact remaining count, so one read fills the
	 * array and consumes the stream. Nothing remaining gives null, not an empty array.
	 */
	public static byte[] getBytes(ByteArrayInputStream bis) throws IOException
	{
		byte[] array = null;
		if(bis.available() > 0)
		{
			array = new byte[bis.available()];
			bis.read(array);							
		}
		return array;
	}

	/**
	 * Checks every criteria column and sort column with isIndexedColumn. Searchable level 0
	 * disables the check, level 2 throws UnsupportedOperationException naming resource.column, and
	 * any other level only logs a warning.
	 */
	public static void verifyIndexedColumn(String restContext, SelectQuery sq) throws MetaDataException
	{
		RESTProperties rp = RESTProperties.getInstance(restContext);
		if(rp.getSearchableColumnLevel() == 0)
		{
			return;
		}

		boolean throwError = (rp.getSearchableColumnLevel() ==  2);
		verifyCriteria(restContext, sq.getCriteria(), throwError);
		List<SortColumn> columns = sq.getSortColumns();

		if(columns != null)
		{
			for(SortColumn sc : columns)
			{
				String tableName = sc.getTableAlias();
				if(!isIndexedColumn(restContext, tableName,sc.getColumnName()))
				{
					ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstanceByTableName(tableName);
					String msg = "\"" + rmd.getResourceName() + '.' + sc.getColumnName() + "\" is not allowed in Sorting.";
					if(throwError)
					{
						throw new UnsupportedOperationException(msg);
					}
					LOGGER.log(Level.WARNING, msg);
				}
			}
		}
	}

	/**
	 * Walks the criteria tree depth-first through the left and right subtrees, checking each node
	 * that has a column; nodes without one are only descended.
	 */
	private static void verifyCriteria(String restContext, Criteria c, boolean throwError) throws MetaDataException
	{
		if(c == null) 
		{
			return;
		}

		Column column = c.getColumn();
		if(column != null)
		{
			String tableName = (column.getDefinition() != null ? column.getDefinition().getTableName() : column.getTableAlias());
			if(!isIndexedColumn(restContext, tableName,column.getColumnName()))
			{
				ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstanceByTableName(tableName);
				String msg = "\"" + rmd.getResourceName() + '.' + column.getColumnName() + "\" is not allowed in Criteria.";
				if(throwError)
				{
					throw new UnsupportedOperationException(msg);
				}
				LOGGER.log(Level.WARNING, msg);
			}
		}
		verifyCriteria(restContext, c.getLeftCriteria(), throwError);
		verifyCriteria(restContext, c.getRightCriteria(), throwError);
	}

	/**
	 * A per-context searchable setting for the resource and column wins when present, whether true
	 * or false. Otherwise the column counts as indexed when it is a key column or appears in any
	 * unique key, foreign key or index of the table, compared case-insensitively.
	 */
	public static boolean isIndexedColumn(String restContext, String tableName, String columnName) throws MetaDataException
	{
		columnName = columnName.toUpperCase();
		ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstanceByTableName(tableName);
		RESTProperties rp = RESTProperties.getInstance(restContext);
		Boolean searchableColumn = rp.getSearchableColumn(rmd.getResourceName(), columnName);
		if(searchableColumn != null)
		{
			return searchableColumn;
		}

		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		ColumnDefinition cd = td.getColumnDefinitionByName(columnName);
		
		if(cd.isKey())
		{
			return true;
		}
		
		List<UniqueKeyDefinition> uks = td.getUniqueKeys();
		if(uks != null)
		{
			for(UniqueKeyDefinition uk : uks)
			{
				for(String s : uk.getColumns())
				{
					if(s.equalsIgnoreCase(columnName))
					{
						return true;
					}
				}
			}
		}
		
		List<ForeignKeyDefinition> fks = td.getForeignKeyList();
		if(fks != null)
		{
			for(ForeignKeyDefinition fkd : fks)
			{
				for(String s : fkd.getFkColumns())
				{
					if(s.equalsIgnoreCase(columnName))
					{
						return true;
					}
				}
			}
		}
		
		List<IndexDefinition> indexes = td.getIndexes();
		if(indexes != null)
		{
			for(IndexDefinition idx : indexes)
			{
				for(String s : idx.getColumns())
				{
					if(s.equalsIgnoreCase(columnName))
					{
						return true;
					}
				}
				
			}
		}
		
		return false;
	}
	
	/**
	 * Parses the context's configured default criteria string for the URI's resource type into a
	 * query Criteria; null when none is configured.
	 */
	public static Criteria getDefaultCriteria(URI uri)
	{
		RESTProperties rp = RESTProperties.getInstance(uri.getRESTContext());
		String defaultCriteria = rp.getDefaultCriteria(uri.getResourceType());
		return (defaultCriteria != null ? new Criteria(defaultCriteria, false) : null);
	}
	
	/**
	 * Lists the columns of a criteria tree in pre-order: the node's column, then the left subtree,
	 * then the right. Null input gives null; a tree without columns gives an empty list.
	 */
	public static List<Column> getColumns(Criteria c)
	{
		if(c == null) 
		{
			return null;
		}
		
		List<Column> list = new ArrayList<Column>();
	
		Column column = c.getColumn();
		if(column != null)
		{
			list.add(c.getColumn());
		}

		List<Column> columns = getColumns(c.getLeftCriteria());
		if(columns != null)
		{
			list.addAll(columns);
		}

		List<Column> columns1 = getColumns(c.getRightCriteria());
		if(columns1 != null)
		{
			list.addAll(columns1);
		}

		return list;
	}

	/**
	 * Parses the file with SnakeYAML's default loader into plain maps, lists and scalars. Any
	 * failure, including a missing file, is logged and returns null, which is also what an empty
	 * document yields.
	 */
	public static Object loadYAML(String fileName)
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(fileName);
			return new Yaml().load(fis);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.WARNING, "Parsing : "+fileName, ex);
		}
		finally
		{
			if(fis != null) 
			{
				try 
				{
					fis.close();
				} 
				catch (IOException ex) 
				{
					LOGGER.log(Level.WARNING, null, ex);
				}
			}
		}
		return null;
	}

	/**
	 * Builds a URI that fetches the message's root ancestor with the chain down to this message
	 * nested as subresources. For shortestPathToRoot "a/b/c" on resource c, the path is a/<id>,
	 * then subresource b filtered on its identifier, then c filtered on its own identifier.
	 * Returns null when the resource has no parent, or when any ancestor identifier is missing
	 * from the message's parents field.
	 */
	public static URI getUriToFetchParents(String restContext,Message message) throws ResourceException
 	{
		ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(URI.getResourceType(message));
		String parentResourceName = rmd.getParentResourceName();
		if(parentResourceName == null || parentResourceName.isEmpty())
		{
			return null;
		}
		Message parentsMessage=RESTUtil.getParentsMessage(message);
		URI parentUri = null;
		if(rmd.hasShortestPathToRoot())
		{
			String[] nodes = rmd.getShortestPathToRoot().split("/");
			for(int i=0 ; i < nodes.length - 1; i++)
			{
			  // Attempt to fetch the parent relations only if the parent resource has a identifier in child resource
			  String identifier = ResourceMetaDataUtil.getInstance(nodes[i]).getIdentifier();
			  Object parentId = RESTUtil.getField(parentsMessage, identifier);
				// One missing ancestor identifier abandons the whole lookup, since the chain
				// cannot be anchored.
				if(parentId == null)
				{
					return null;
				}
				if(i == 0)
				{
				  parentUri = URI.setPath(restContext,new Object[]{nodes[i],parentId});
				}
				else
				{
				  parentUri.addSubResource(nodes[i], new com.zoho.resource.Criteria(nodes[i], identifier, com.zoho.resource.Criteria.Comparator.EQUALS, parentId, true));
				}
			}
		}
		if(rmd.hasIdentifier())
		{
			Object identifierVal = RESTUtil.getField(message, rmd.getIdentifier());
			parentUri.addSubResource(rmd.getResourceName(), new com.zoho.resource.Criteria(rmd.getResourceName(), rmd.getIdentifier(), com.zoho.resource.Criteria.Comparator.EQUALS, identifierVal, true));
		}
		else
		{
			parentUri.addSubResource(rmd.getResourceName());
		}
		return parentUri;
	}
	
	/**
	 * Finds the Parents Resources and its identifier values from the given Message 
	 * and fetches the Messages which are identified by the parent resource Identifier value
	 * @param restContext String
	 * @param message Message
	 * @return if Parents Message Found then fetches the parents Message by cascading fetching of their parents. otherwise return the given message.  
	 * @throws ResourceException
	 */
	public static Message fillParents(String restContext,Message message) throws ResourceException
	{
		URI uri = getUriToFetchParents(restContext,message);
		if(uri==null)
		{
			return message;
		}
		return uri.GET();
	}
	/**
	 * this method will fill the child resources of the given message, recursively when deep is set.
	 * Example childMessage based on URI 
	 * parentResource1/parentId/parentResource2/parentId/childResource
	 * shortestURL =   parentResource1.parentResource2.childResource
	 */
	public static Message fillChildren(URI uri, Message parentMessage, boolean deep) throws ResourceException
	{
		// For each child resource type, fetches all pages of children under the parent's root path
		// and sets them into the parent's matching message fields. Each child query is narrowed by
		// the outer URI's criteria for that child, its requested grandchildren, and the outer
		// order-by when it names the child. An A102 error for one child is treated as no children;
		// other ResourceExceptions propagate. With deep, each child is filled the same way
		// recursively.
		ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(URI.getResourceType(parentMessage));
		if(rmd.getChildResourceCount() > 0)
		{
			HashMap<String, Message[]> childObjects = new HashMap<String, Message[]>();
			String selfURL = RESTUtil.getURIPathToRoot(parentMessage);
			for(ResourceProto.ResourceMetaData.ChildResource cr :	rmd.getChildResourceList())
			{
				String fieldName = cr.getResourceName().toLowerCase();
				List<Message> messageList = new ArrayList<Message>();
				try
				{
					// The sub-URI is the parent's root path plus the lower-cased child name, for
					// example customers/7/invoices.
					URI subURI = URI.getInstance(uri.getRESTContext(), selfURL+"/"+fieldName);
					com.zoho.resource.Criteria subCri = uri.getQueryString().getCriteria(subURI.getResourceType());
					if(subCri != null) {										
						subURI.getQueryString().setCriteria(subCri);
					}
					List<String> subResources =  RESTUtil.getChilds(subURI.getResourceType(), uri.getSubResources());
					if(subResources != null)
					{
						for(String r  : subResources)
						{
							com.zoho.resource.Criteria criteria = uri.getQueryString().getCriteria(r);
							subURI.addSubResource(r, criteria);
						}
					}
					if(fieldName.equalsIgnoreCase(uri.getQueryString().getOrderByResourceName()))
					{
						QueryString qs = uri.getQueryString();
						subURI.getQueryString().setOrderBy(qs.getOrderBy(), qs.isAsc());
					}
					do
					{					
						// The first iteration fetches with GETS; later iterations page with next
						// while hasNext holds.
						Message[] messages = messageList.isEmpty() ? subURI.GETS() : subURI.next();
						if(messages != null) 
						{
							messageList.addAll(Arrays.asList(messages));							
						}
					}
					while(subURI.hasNext());
					if(!messageList.isEmpty())
					{
						// The array is created with the runtime class of the first message so its
						// element type matches the generated message class.
						childObjects.put(fieldName, messageList.toArray((Message[])Array.newInstance(messageList.get(0).getClass(), messageList.size())));
					}
				}
				catch(ResourceException ex)
				{
					if(!ex.getErrorCodeObj().equals(ResourceException.ResourceErrorCode.A102))
					{
						throw ex;
					}
				}
			}
			Message.Builder builder = parentMessage.newBuilderForType().mergeFrom(parentMessage);
			List<Descriptors.FieldDescriptor> fields = builder.getDescriptorForType().getFields();
			for(Descriptors.FieldDescriptor fd : fields)
			{
				if(fd.getType()==Descriptors.FieldDescriptor.Type.MESSAGE)
				{
					// Children are matched to fields by lower-cased message type name, not by
					// field name.
					Message[] childMessages = childObjects.get(fd.getMessageType().getName().toLowerCase());
					if(childMessages != null)
					{
						for (Message childMessage : childMessages)
						{
							if(deep)
							{
								childMessage = fillChildren(uri, childMessage, deep);
							}
							// A singular field takes only the first child message; a repeated
							// field receives all of them in order.
							if(!fd.isRepeated())
							{
								builder.setField(fd, childMessage);
								break;
							}
							else
							{
								builder.addRepeatedField(fd, childMessage);
							}
						}
					}
				}
			}
			parentMessage=builder.build();
		}
		return parentMessage;
	}
	
	/**
	 * Pages through the URI with next until hasNext is false or a page is null, filling each
	 * message's children. Returns null, not an empty list, when nothing was fetched.
	 */
	public static  List<Message> getAllMessages(URI uri, boolean deepFetch) throws ResourceException
	{
		List<Message> messageList = new ArrayList<Message>();
		while(uri.hasNext())
		{
			Message[] messages = uri.next();
			if(messages == null)
			{
				break;
			}
			for(Message message:messages)
			{
				message = fillChildren(uri, message, deepFetch);
				messageList.add(message);
			}
		}
		return (messageList.isEmpty() ? null : messageList);
	}
	
	
	/**
	 * Like getAllMessages, but each fetched message and all its nested messages are flattened into
	 * one list, each parent before its descendants.
	 */
	public static List<Message> getAllMessagesAsList(URI uri, boolean deepFetch) throws ResourceException
	{
		List<Message> allMessages = new ArrayList<Message>();
		while(uri.hasNext())
		{
			Message[] messages = uri.next();
			if(messages == null)
			{
				break;
			}
			for(Message message:messages)
			{
				List<Message> messageList = getAllMessagesAsList(uri, message, deepFetch);
				allMessages.addAll(messageList);
			}
		}
		return (allMessages.isEmpty() ? null : allMessages);
	}
	
	
	public static List<Message> getAllMessagesAsList(URI uri,Message message,boolean deepFetch) throws ResourceException
	{
		message = fillChildren(uri, message, deepFetch);
		List<Message> allMessages = new ArrayList<Message>();
		allMessages.add(message);
		getAllMessages(allMessages,message);
		return allMessages;
	}
	
	/**
	 * Depth-first pre-order: each nested non-system message is added, then its own nested
	 * messages; repeated fields keep their order.
	 */
	private static void getAllMessages(List<Message> allMessages,Message message)
	{
		Map<Descriptors.FieldDescriptor, Object> fields = message.getAllFields();
		if(fields != null)
		{
			for(Map.Entry<Descriptors.FieldDescriptor, Object> entry: fields.entrySet())
			{
				Descriptors.FieldDescriptor fd = entry.getKey();
				if(fd.getJavaType().equals(Descriptors.FieldDescriptor.JavaType.MESSAGE) && !RESTUtil.isSystemField(fd.getName()))
				{
					if(fd.isRepeated())
					{
						List<Message> messages = (List<Message>) entry.getValue();
						for(Message message1:messages)
						{
							allMessages.add(message1);
							getAllMessages(allMessages, message1);
						}
					}
					else
					{
						Message message1 = (Message)entry.getValue();
						allMessages.add(message1);
						getAllMessages(allMessages, message1);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the URI that finds the unique record (if not unique then considers the first row)
	 * EG : .../customers/status=true/invoices/totalValues>case-insensitive=500<=200?limit=aa&.../2?i=customers
	 * => .../customers/123456/invoices?i=customers
	 * @param uri URI
	 * @param method Transferer.Method (GET, DELETE)
	 * @return URI
	 * @throws Exception
	 */
	public static URI getSelfURI(URI uri, Transferer.Method method) throws Exception
	{
		if(!uri.getType().isJoin())
		{
			return uri;
		}

        try
        {
    		// Fetches only identifier columns with Range(1, 1), so the first matching row supplies
    		// the concrete path values. No row, or a DataAccessException, ends in null.
    		DataObject idenDO = getDataObject(uri.getResourceSpace(), uri, method, true, 1, 1);

    		if(idenDO != null && !idenDO.isEmpty())
    		{
    			String newURIStr = DBUtil.constructBaseUrl(uri, idenDO);
    			URI newURI = URI.getInstance(uri.getRESTContext(), newURIStr);
    			// The new URI carries the original query string, so a join path such as
    			// status=true becomes the identifier path with the same parameters.
    			uri.copy(newURI.setQueryString(uri.getQueryString()));
    			LOGGER.log(Level.FINE, "URI : {0}, New URI :: {1}", new Object[] {uri, newURI});
    			return newURI;
    		}
        }
        catch(DataAccessException ex)
        {
        	LOGGER.log(Level.FINE, "Exception while fetching the content :: ", ex);
        }
		return null;
	}

	/**
	 * To convert the resource criteria to persistence criteria
	 * 
	 * @param fromQryCriteria
	 * 
	 * @return Criteria
	 */
	public static Criteria toQueryCriteria(com.zoho.resource.Criteria fromQryCriteria)
	{
		Criteria qryCriteria;

		// Converts the root comparison, then folds ANDs first and ORs after onto the growing
		// criteria. A root r with AND a and OR b therefore becomes (r AND a) OR b. Time-period
		// criteria compare a function of the column with the converted period value.
		if(fromQryCriteria.isTimePeriod())
		{
			Column c = getTimePeriodColumn(fromQryCriteria.getTimePeriod(), fromQryCriteria.getColumn());
			qryCriteria = new Criteria(c, fromQryCriteria.getTimePeriodValueToQuery(), fromQryCriteria.getComparator().getOperatorType(), fromQryCriteria.isCaseSenitive());
		}
		else
		{
			qryCriteria = new Criteria(fromQryCriteria.getColumn(), fromQryCriteria.getValueToQuery(), fromQryCriteria.getComparator().getOperatorType(), fromQryCriteria.isCaseSenitive());
		}

		if(fromQryCriteria.hasAND())
		{
		    for(com.zoho.resource.Criteria c : fromQryCriteria.getANDs())
		    {
		        qryCriteria = qryCriteria.and(toQueryCriteria(c));
		    }
		}

        if(fromQryCriteria.hasOR())
        {
            for(com.zoho.resource.Criteria c : fromQryCriteria.getORs())
            {
                qryCriteria = qryCriteria.or(toQueryCriteria(c));
            }
        }
		return qryCriteria;	
	}

	/**
	 * Wraps the column as FROM_UNIXTIME(col / 1000), turning a millisecond epoch value into
	 * seconds for the SQL function. When the period names another SQL function, that function is
	 * wrapped around the result, giving F(FROM_UNIXTIME(col / 1000)).
	 */
	public static Column getTimePeriodColumn(com.zoho.resource.Criteria.TimePeriod tp, Column col)
	{
		Operation operation = Column.createOperation(Operation.operationType.DIVIDE, col, 1000);
		Function function = Column.createFunction("FROM_UNIXTIME", new Object[]{operation});
		if(tp.getMysqlFunc() != null)
		{
			function = Column.createFunction(tp.getMysqlFunc(), new Object[]{function}); 
		}
		
		return function;
	}
	
	////////////////////////////////TRACKING START HERE ///////////////////////////////////////////////////////////////////////
	
	private static ThreadLocal<Long> startTime = new ThreadLocal<Long>();
	/**
	 * Per-thread list of {label, milliseconds since startTime} pairs, filled by traceTime and
	 * printed by stopTracking.
	 */
	private static ThreadLocal<List<String[]>> tracks = new ThreadLocal<List<String[]>>();
	/**
	 * Left-justifies the label in 50 characters and right-aligns the elapsed milliseconds in 5.
	 */
	private static String template = "%-50s ==> %5s ";
	private static boolean enableTracing = false;
	
	/**
	 * Resets this thread's clock and track list and records the label as the first entry. All
	 * three tracking methods return at once unless enableTracing is true.
	 */
	public static void startTracking(String label)
	{
		if(!enableTracing)
		{
			return;
		}
		startTime.set(System.currentTimeMillis());
		tracks.set(new ArrayList<String[]>());
		traceTime(label);
	}
	
	public static void traceTime(String label)
	{
		if(!enableTracing)
		{
			return;
		}
		if(startTime.get() == null)
		{
			// traceTime without a prior startTracking starts tracking implicitly, labelling the
			// run with a dump of every thread's stack.
			startTracking(" UNKNOWN " + java.lang.Thread.getAllStackTraces());
		}
		long timeTaken = System.currentTimeMillis() - startTime.get();
		tracks.get().add(new String[] { label, String.valueOf(timeTaken) });
	}
	
	public static void stopTracking()
	{
		if(!enableTracing)
		{
			return;
		}
		
		// Adds an END entry, then logs one block whose header is the first entry's label; that
		// entry is renamed START in place. The thread-locals are not cleared, so later traces on
		// this thread still measure from the old start.
		traceTime("END");
		StringBuilder sb = new StringBuilder("\n\n\n =========== @@@ START @@@ ========== \n\n\n");
		boolean first = true;
		for(String[] t : tracks.get())
		{
			if(first)
			{
				first = false;
				sb.append(" Time Tracking for : ").append(t[0]).append("\n\n");
				t[0] = "START";
			}
			sb.append(String.format(template, t[0], t[1])).append('\n');
		}
		sb.append("\n\n\n =========== @@@ END @@@ ========== \n\n\n");
		
		LOGGER.log(Level.INFO, sb.toString());
	}
	
	////////////////////////////////TRACKING ENDS HERE ////////////////////////////////////////////////////////////////////////

	public static Row fillLeftForeignKeys(String lpResource, String resourceSpace, Row r) throws Exception
	{
	    ResourceProto.ResourceMetaData lpRmd = ResourceMetaDataUtil.getInstance(lpResource);
	    String lpTableName = lpRmd.getTableName();
	    
	    TableDefinition td = MetaDataUtil.getTableDefinitionByName(lpTableName);
		
        Criteria c = null;
        List<String> nonValCols = new ArrayList<String>();
        List rColumns = r.getColumns();
        
        for(String columnName : td.getColumnNames())
        {
            Column column = Column.getColumn(lpTableName, columnName);
            if(rColumns.contains(columnName))
            {
                if(r.get(columnName) != null)
                {
                    Criteria tmpCriteria = new Criteria(column, r.get(columnName), 0, false);
                    c = (c == null ? tmpCriteria : c.and(tmpCriteria));
                }
                else
                {
                    nonValCols.add(columnName);
                }
            }
        }
		
		if(nonValCols.size() > 0 && c != null)
		{
		    DataObject lpDo = DBUtil.getPersistence(resourceSpace).get(lpTableName, c);
		    if(lpDo != null && !lpDo.isEmpty()) 
		    {
		        Row lpRow = lpDo.getRow(lpTableName);
		        for(String nonValCol : nonValCols)
		        {
		            r.set(nonValCol, lpRow.get(nonValCol));
		        }
		    }
		}
		
	    return r;
	}
	
	private static boolean identifierOnlyInINQuery(URI uri)
	{
	    boolean isIdentifierOnlyInINQuery;
        QueryString qs = uri.getQueryString();
        com.zoho.resource.Criteria c = qs.getCriteria();
        // True for a request with start index 1 whose only criterion is identifier IN (...), and
        // whose value count does not exceed the page size. For example, start 1, limit 50 and id
        // IN (3,7,9) qualifies. Such a query cannot exceed one page, so constructSelectQuery skips
        // paging for it.
        isIdentifierOnlyInINQuery = qs.getStartIndex() == 1 && c != null && !c.hasAND() && !c.hasOR() && c.getComparator() == com.zoho.resource.Criteria.Comparator.IN
                && c.getAttr().equalsIgnoreCase(uri.getResourceMetaData().getIdentifier());
        if(isIdentifierOnlyInINQuery)
        {
            int valueLength = c.getValueAsArray().length;
            isIdentifierOnlyInINQuery = valueLength <= qs.getNoOfResults();
        }
        
        return isIdentifierOnlyInINQuery;
    }

	/**
	 * Groups changes by resource name in a case-insensitive map. For DELETE it groups the supplied
	 * messages by descriptor name; for POST and PUT it groups the added or updated rows of each
	 * table. Returns null when the DataObject has no operations, or for DELETE without messages.
	 * Tables without matching rows are left out, and other methods give an empty map.
	 */
	public static HashMap<String, List<Object>> getModifiedRowsOrMessages(DataObject data, Transferer.Method method, List<Message> messages) throws DataAccessException
	{
		Map map = null;
		if(!data.getOperations().isEmpty())
		{
		    if(method == Transferer.Method.DELETE)
		    {
		    	if(messages != null)
		    	{
		    		map = new CaseInsensitiveKeyMap();
		    		for(Message m :messages)
		    		{
		    			String resourceName = m.getDescriptorForType().getName();
		    			List<Message> list = (List<Message>) map.get(resourceName);
		    			if(list == null)
		    			{
		    				list = new ArrayList<Message>();
		    				map.put(resourceName,list); 
		    			}
		    			list.add(m);
		    		}		    		
		    	}
		    }
		    else
		    {
	            List<String> tableNames = data.getTableNames();
	            map = new CaseInsensitiveKeyMap();
	            
	            if(tableNames != null && !tableNames.isEmpty())
	            {
	                for (String tableName : tableNames) 
	                {
	                    String resourceName = ResourceMetaDataUtil.getInstanceByTableName(tableName).getResourceName();
                
	                    List<Row> updatedRows = null;
        		        Iterator<Row> rows = null;
    		            switch (method)
    		            {
						case POST:
							rows = data.getAddedRows(tableName);
							break;

						case PUT:
							rows = data.getUpdatedRows(tableName);
							break;

						default:
							break;
						}

    		            if(rows != null)
    		            {
    		                updatedRows = new ArrayList<Row>();
    		                while(rows.hasNext())
    		                {
                                updatedRows.add(rows.next());
    		                }
                    
    		                if(!updatedRows.isEmpty())
                            {
                                map.put(resourceName, updatedRows);
                            }
                        }
	                }
	            }
		    }
		}
		return (HashMap<String, List<Object>>) map;
	}

	/**
	 * Runs SQL on the space's SlaveDataSource bean. Unlike the other slave helpers, failures are
	 * only logged, so callers get a handler without results instead of an exception. Integer and
	 * String arguments are bound by exact class; a null argument fails on getClass and lands in
	 * the catch.
	 */
	public static ResultTableHandler getQueryResult(String space, String sql, Object... args)
	{
		ResultTableHandler handler = new ResultTableHandler();
		SlaveDataSource sds = null;
		Connection connection = null;
		try
		{
			sds = (SlaveDataSource) BeanUtil.lookup("SlaveDataSource", space);
			connection = sds.getConnection();

			PreparedStatement statement = connection.prepareStatement(sql);
			int i = 1;

			for (Object object : args)
			{
				if(object.getClass().getName().equals(Integer.class.getName()))
				{
					statement.setInt(i,(Integer)object);
				}
				else if(object.getClass().getName().equals(String.class.getName()))
				{
					statement.setString(i,(String)object);
				}
				i++;
			}
			ResultSet resultSet = statement.executeQuery();
			handler.populate(resultSet);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "@DBUtil : Exception while executing query " + sql + " in the SPACE " + space, e);
		}
		finally
		{
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "@DBUtil : Exception while closing connction", e);
			}
		}
		return handler;
	}
	
	 /**
	  * Returns a copy that keeps every non-message field plus the field named Parent, in any case.
	  * All other nested message fields, the children, are dropped.
	  */
	 public static Message removeChildren(Message msg)
	   {
		   Message.Builder builder = msg.newBuilderForType();
		   List<Descriptors.FieldDescriptor> fields = msg.getDescriptorForType().getFields();

		   for(Descriptors.FieldDescriptor fd : fields)
		   {
			 // Hide the children
			 if(fd.getName().equalsIgnoreCase("Parent") || fd.getType() != Descriptors.FieldDescriptor.Type.MESSAGE)
			 {
			   builder.setField(fd, msg.getField(fd)); 
			 }
		   }
		   
		   return builder.build();
	  }	
}
