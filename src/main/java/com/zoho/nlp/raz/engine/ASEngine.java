/*
 * Exposes auto-suggestion and data-model lookups for the database, cluster and table IDs held by
 * the NLPEngine base class. Each public call first initialises NLPThreadLocal and stores the
 * caller's service context there, builds an ASMetaDataHolder from those IDs and delegates the
 * work. It closes the thread local in a finally block. getSuggestions either returns alternate
 * suggestions or runs the main interpretation, then copies trace output into inherited fields.
 * Both methods log exceptions instead of rethrowing them.
 */
package com.zoho.nlp.raz.engine;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.aql.dbquery.DBQueryType;
import com.zoho.nlp.autosuggestion.datastructure.ASMetaDataHolder;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.engine.NLPEngine;
import com.zoho.nlp.raz.autosuggestion.interpretation.ASInterpreter;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.JSONToASQueryDetails;
import com.zoho.nlp.raz.autosuggestion.jsonhanlder.SuggestionToJSON;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.trace.LogTextColor;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * AS engine is the interface layer to auto suggestion
 * This has functions which is exposed to service APIs and other components of this API
 * 
 * */

public class ASEngine extends NLPEngine
{
	public static final Logger LOGGER = Logger.getLogger( ASEngine.class.getName() );

	/**
	 * Uses DBQueryType.NONE, unlike the other constructors, which pass cluster and table IDs.
	 */
	public ASEngine( Long dbID )
	{
		super( dbID, DBQueryType.NONE ); // Initializing with NONE type
	}
	
	public ASEngine(Long dbID, Long clusterID)
	{
		super(dbID, clusterID);
	}
	
	public ASEngine(Long dbID, Long clusterID, Long tableID)
	{
		super(dbID, clusterID, tableID);
	}
	
	/**
	 * To get suggestions for the given query JSON
	 * */
	public String getSuggestions( String queryJSON, Object serviceContext ) throws JSONException, Exception
	{
		// Stays null unless the main suggestion path completes, which is what callers get after a
		// logged failure.
		String finalJSON = null;
		try
		{
			// init must come before setAttribute and the tracer calls, and is paired with close in
			// the finally block.
			NLPThreadLocal.init(); // Initializing thread local for global variables
			NLPThreadLocal.setAttribute( "NLP_THREADLOCAL_REQUEST_CONTEXT", serviceContext );
			NLPTracer.startMethodAction( "ASEngine.getSuggestions", new StringTrace( "" ) );
			
			// Initializing
			ASMetaDataHolder metaDataHolder = new ASMetaDataHolder( dbID, clusterID, tableID );
			
			// A target position in the query JSON selects the alternate-suggestion path instead of
			// the full interpretation.
			Integer targetPostion = JSONToASQueryDetails.getTargetPosition( queryJSON );
			ASInterpreter asInterpreter = new ASInterpreter();
			SuggestionToJSON suggestionToJSON = new SuggestionToJSON();
			// If target position is not NULL, means alternate suggestions are requested from this function call
			if( null != targetPostion )
			{
				// The finally block still closes the thread local, but on this path the tracer is
				// not ended and the trace fields are left unchanged.
				return asInterpreter.getAlternateSuggestions( queryJSON, metaDataHolder );
			}
			else
			{
				
				// Before reach the main interpretation of ASEngine, we need to update meta holder with details of incoming query
				JSONToASQueryDetails.updatedMetaDataHolder( queryJSON, false, metaDataHolder, false );
				
				// The metadata holder must already carry the query details from the step above
				// when the interpreter runs.
				finalJSON = asInterpreter.getSuggestions( metaDataHolder, true, true, null, null, 0 );
				Object startTime = NLPThreadLocal.getAttribute( "NLP_THREADLOCAL_START_TIME" );
				// A timed end entry is written only when a Long start time was stored in the
				// thread local; otherwise the untimed form is used.
				if( startTime != null && startTime instanceof Long )
				{
					NLPTracer.endMethodAction( "ASEngine.getSuggestions", new StringTrace( "" ), (Long) startTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, true, LogTextColor.RED );
				}
				else
				{
					NLPTracer.endMethodAction( "ASEngine.getSuggestions", new StringTrace( "" ), new StringTrace( "" ) );
				}
				NLPTracer.startMethodAction( "ASEngine.getSuggestions", new StringTrace( "" ) );
				// These inherited fields are filled here, inside the try, so they are read before
				// NLPThreadLocal.close runs in the finally block.
				nlpTracerInHTML = NLPTracer.getHTMLTraceString();
				traceManager = NLPThreadLocal.getTraceManager();
				nlpStats = NLPTracer.getStats();
			}
		}
		catch( Exception e )
		{
			// Exceptions are logged and not rethrown, so callers see a null result instead of the
			// declared exceptions.
			LOGGER.log( Level.SEVERE, "Exception occured while generating the suggestions", e );
		}
		finally
		{
			NLPThreadLocal.close(); // Closing threadlocal
		}
		return finalJSON;
	}
	
	/**
	 * Returns a JSON object that maps each table name to the JSON of its columns.
	 */
	public String getDataModel(Object serviceContext) throws Exception
	{
		JSONObject tableColumnJSON = new JSONObject();
		try
		{
			NLPThreadLocal.init(); // Initializing thread local for global variables
			NLPThreadLocal.setAttribute( "NLP_THREADLOCAL_REQUEST_CONTEXT", serviceContext );
			
			//initializing
			MetaDataInfo[] tables = new MetaDataInfo[0];
			
			ASMetaDataHolder metaDataHolder = new ASMetaDataHolder(dbID, clusterID, tableID);
			tables = DataModelAPI.getAllTables(metaDataHolder.getDBID(), metaDataHolder.getClusterID());
			for (MetaDataInfo tableMetaDataInfo : tables) 
			{
				// Columns are fetched with each table's own cluster ID, not the holder's.
				MetaDataInfo[] columns = DataModelAPI.getAllColumnsFromTable(metaDataHolder.getDBID(), tableMetaDataInfo.getClusterID(), tableMetaDataInfo.getTableID());
				JSONObject columnJSONObject = com.zoho.nlp.raz.autosuggestion.jsonhanlder.SuggestionToJSON.getColumnsJSON(columns);
				// JSONObject.put replaces an existing key, so if two tables share a name only the
				// last one listed is kept.
				tableColumnJSON.put(tableMetaDataInfo.getTableName(), columnJSONObject);
			}
			
			Long endTime = System.currentTimeMillis();
		}

		catch ( Exception e )
		{
			// After a logged failure, the JSON built so far is still returned, possibly with only
			// some tables or none.
			LOGGER.log( Level.SEVERE, "Exception occured while getting the datamodel", e );
		}
		finally
		{
			NLPThreadLocal.close(); // Closing threadlocal
		}
		return tableColumnJSON.toString();
	}
}
