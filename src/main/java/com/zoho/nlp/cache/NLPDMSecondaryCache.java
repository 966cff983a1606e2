/*
 * Saves and loads data-model objects in the shared NLPCache: databases, clusters, suggested-query
 * wrappers and column data holders. Each object sits under a key and member pair that
 * NLPDMCacheUtil builds from the database ID, and for per-cluster entries also from the cluster
 * ID. A store turns the object into a Base64 string with objectToBase64String and passes it to
 * cacheInfo. A read fetches the string with getCachedInfo, turns it back with base64StringToObject
 * and checks its type before the cast. Each method looks up the cache again through
 * NLPUtil.getNLPCache and passes the database ID along with the key. No exception leaves any
 * method: each failure is logged at SEVERE and becomes null, FALSE or a plain return.
 */
package com.zoho.nlp.cache;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.data.ColumnDataHolder;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPDataBase;
import com.zoho.nlp.querysuggestion.SuggestedQueryWrapper;
import com.zoho.nlp.util.NLPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NLPDMSecondaryCache implements NLPDMCache{
	
	private static final Logger LOGGER = Logger.getLogger(NLPDMSecondaryCache.class.getName());
	
	/**
	 * Returns null in three cases: nothing is stored, the decoded value is null or not an
	 * NLPDataBase, or any step throws. So null alone does not tell a cache miss from a read
	 * failure.
	 */
	public NLPDataBase getNLPDataBase(Long dbID){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZNLPDataBaseCacheKey(dbID);
			String key = keyMember.getFirst();
			String member = keyMember.getSecond();
			String cachcedInfo = nlpCache.getCachedInfo(dbID, key, member);
			if(cachcedInfo == null) {
				return null;
			}
			// The instanceof test guards the cast below, so a stored string that decodes to
			// another type becomes a miss instead of a ClassCastException.
			Object obj = NLPDMCacheUtil.base64StringToObject(cachcedInfo);
			if(obj == null || (obj instanceof NLPDataBase == false)) {
				return null;
			}
			return (NLPDataBase) obj;
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while getting nlpdatabase from RAZ secondary cache",e);
			return null;
		}
	}
	
	
	/**
	 * Works like getNLPDataBase, but the key pair is built from both IDs, so each cluster of a
	 * database has its own entry.
	 */
	public NLPCluster getNLPCluster(Long dbID, Long clusterID){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZNLPCusterCacheKey(dbID, clusterID);
			String key = keyMember.getFirst();
			String member = keyMember.getSecond();
			String cachcedInfo = nlpCache.getCachedInfo(dbID, key, member);
			if(cachcedInfo == null) {
				return null;
			}
			Object obj = NLPDMCacheUtil.base64StringToObject(cachcedInfo);
			if(obj == null || (obj instanceof NLPCluster == false)) {
				return null;
			}
			return (NLPCluster) obj;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while getting nlpcluster from RAZ secondary cache",e);
			return null;
		}
	}
	
	/**
	 * Only the key half of the database pair reaches dropCache, and the member half is discarded.
	 */
	public void drop(Long dbID){
		try{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZNLPDataBaseCacheKey(dbID);
			String key = keyMember.getFirst();
			nlpCache.dropCache(dbID, key);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while dropping the RAZ cache",e);
		}
		
	}
	
	public void dropAll(){
		int i =0;
	}
	
	/**
	 * If serialisation throws, cacheInfo is never reached and nothing is written. The Boolean
	 * result of cacheInfo is ignored, so the caller learns of neither kind of failure.
	 */
	public void storeNLPDataBase(NLPDataBase nlpDataBase, Long dbID){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZNLPDataBaseCacheKey(dbID);
			String key = keyMember.getFirst();
			String memeber = keyMember.getSecond();
			String seriralizedNLPDB = NLPDMCacheUtil.objectToBase64String(nlpDataBase);
			nlpCache.cacheInfo(dbID, key, memeber, seriralizedNLPDB);
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while caching NLPDatabase in RAZ secondary storage",e);
		}
	}
	

	/**
	 * Stores the cluster under the two-ID key that getNLPCluster reads. It fails silently, as
	 * storeNLPDataBase does.
	 */
	public void storeNLPCluster(NLPCluster nlpCluster, Long dbID, Long clusterID){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZNLPCusterCacheKey(dbID, clusterID);
			String key = keyMember.getFirst();
			String memeber = keyMember.getSecond();
			String seriralizedNLPCluster = NLPDMCacheUtil.objectToBase64String(nlpCluster);
			nlpCache.cacheInfo(dbID, key, memeber, seriralizedNLPCluster);
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while caching NLPCluster in RAZ secondary storage",e);
		}
		
	}
	

	/**
	 * Asks containsCache about the pair that storeNLPDataBase writes, without decoding it. So TRUE
	 * does not promise that getNLPDataBase returns an object, because the string must also decode
	 * to an NLPDataBase.
	 */
	public Boolean containsNLPDataBase(Long dbID){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZNLPDataBaseCacheKey(dbID);
			String key = keyMember.getFirst();
			String memeber = keyMember.getSecond();
			return nlpCache.containsCache(dbID, key, memeber);
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while checking whether checking whether NLPDataBase is present in RAZSecondaryCache",e);
			return Boolean.FALSE;
		}
	}
	
	
	
	/**
	 * The key includes isAllViewAccessible, so suggestions for the two access levels are cached
	 * apart, and a reader must pass the same flag the writer used.
	 */
	public SuggestedQueryWrapper getGeneratedQueries(Long dbID, Boolean isAllViewAccessible){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZSuggestedQueriesCacheKey(dbID, isAllViewAccessible);
			String key = keyMember.getFirst();
			String member = keyMember.getSecond();
			String cachcedInfo = nlpCache.getCachedInfo(dbID, key, member);
			if(cachcedInfo == null) {
				return null;
			}
			Object obj = NLPDMCacheUtil.base64StringToObject(cachcedInfo);
			if(obj == null || (obj instanceof SuggestedQueryWrapper == false)) {
				return null;
			}
			return (SuggestedQueryWrapper) obj;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while getting SuggestedQueryWrapper from RAZ secondary cache",e);
			return null;
		}
	}
	
	/**
	 * Per-cluster variant: the key is built from dbID, clusterID and the flag, and it matches only
	 * the four-argument storeGeneratedQueries.
	 */
	public SuggestedQueryWrapper getGeneratedQueries(Long dbID, Long clusterID, Boolean isAllViewAccessible){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZSuggestedQueriesCacheKey(dbID, clusterID, isAllViewAccessible);
			String key = keyMember.getFirst();
			String member = keyMember.getSecond();
			String cachcedInfo = nlpCache.getCachedInfo(dbID, key, member);
			if(cachcedInfo == null) {
				return null;
			}
			Object obj = NLPDMCacheUtil.base64StringToObject(cachcedInfo);
			if(obj == null || (obj instanceof SuggestedQueryWrapper == false)) {
				return null;
			}
			return (SuggestedQueryWrapper) obj;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while getting SuggestedQueryWrapper from RAZ secondary cache",e);
			return null;
		}	
	}
	
	
	/**
	 * Returns TRUE once cacheInfo returns without throwing, whatever Boolean cacheInfo itself
	 * gives back. FALSE, from the final return, means serialisation or the cache call threw.
	 */
	public Boolean storeGeneratedQueries(Long dbID, SuggestedQueryWrapper generatedQueries, Boolean isAllViewAccessible){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZSuggestedQueriesCacheKey(dbID, isAllViewAccessible);
			String key = keyMember.getFirst();
			String memeber = keyMember.getSecond();
			String serializedQueries = NLPDMCacheUtil.objectToBase64String(generatedQueries);
			nlpCache.cacheInfo(dbID, key, memeber, serializedQueries);
			return Boolean.TRUE;
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while caching Query Suggestions in RAZ secondary storage",e);
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Writes the entry that the three-argument getGeneratedQueries reads, and reports success by
	 * the same rule as the database-level store.
	 */
	public Boolean storeGeneratedQueries(Long dbID, Long clusterID, SuggestedQueryWrapper generatedQueries, Boolean isAllViewAccessible){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZSuggestedQueriesCacheKey(dbID, clusterID, isAllViewAccessible);
			String key = keyMember.getFirst();
			String memeber = keyMember.getSecond();
			String serializedQueries = NLPDMCacheUtil.objectToBase64String(generatedQueries);
			nlpCache.cacheInfo(dbID, key, memeber, serializedQueries);
			return Boolean.TRUE;
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while caching Query Suggestions in RAZ secondary storage",e);
		}
		return Boolean.FALSE;
	}
	
	
	/**
	 * Writes under the database-level enum-data key, which getColumnDataHolder(Long) reads and
	 * containsEnumData checks.
	 */
	public void setColumnDataHolder(ColumnDataHolder columnDataHolder, Long dbID){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZEnumDataCacheKey(dbID);
			String key = keyMember.getFirst();
			String member = keyMember.getSecond();
			String seriralizedNLPDB = NLPDMCacheUtil.objectToBase64String(columnDataHolder);
			nlpCache.cacheInfo(dbID, key, member, seriralizedNLPDB);
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while caching ColumnDataHolder in RAZ secondary storage",e);
		}
	}
	
	
	/**
	 * Reads the database-level entry and returns null on a miss, a wrong type or any exception,
	 * like the other getters.
	 */
	public ColumnDataHolder getColumnDataHolder(Long dbID){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZEnumDataCacheKey(dbID);
			String key = keyMember.getFirst();
			String member = keyMember.getSecond();
			String cachcedInfo = nlpCache.getCachedInfo(dbID, key, member);
			if(cachcedInfo == null) {
				return null;
			}
			Object obj = NLPDMCacheUtil.base64StringToObject(cachcedInfo);
			if(obj == null || (obj instanceof ColumnDataHolder == false)) {
				return null;
			}
			return (ColumnDataHolder) obj;
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while getting ColumnDataHolder from RAZ secondary cache",e);
			return null;
		}
	}
	
	/**
	 * Per-cluster counterpart that uses the two-ID enum-data key. containsEnumData never sees
	 * these entries, because it builds only the database-level key.
	 */
	public void setColumnDataHolder(ColumnDataHolder columnDataHolder, Long dbID, Long clusterID){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZEnumDataCacheKey(dbID, clusterID);
			String key = keyMember.getFirst();
			String member = keyMember.getSecond();
			String seriralizedNLPDB = NLPDMCacheUtil.objectToBase64String(columnDataHolder);
			nlpCache.cacheInfo(dbID, key, member, seriralizedNLPDB);
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while caching ColumnDataHolder in RAZ secondary storage",e);
		}
	}
	
	/**
	 * Reads what the three-argument setColumnDataHolder wrote. Asking with a cluster ID does not
	 * fall back to the database-level entry.
	 */
	public ColumnDataHolder getColumnDataHolder(Long dbID, Long clusterID){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZEnumDataCacheKey(dbID, clusterID);
			String key = keyMember.getFirst();
			String member = keyMember.getSecond();
			String cachcedInfo = nlpCache.getCachedInfo(dbID, key, member);
			if(cachcedInfo == null) {
				return null;
			}
			Object obj = NLPDMCacheUtil.base64StringToObject(cachcedInfo);
			if(obj == null || (obj instanceof ColumnDataHolder == false)) {
				return null;
			}
			return (ColumnDataHolder) obj;
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while getting ColumnDataHolder from RAZ secondary cache",e);
			return null;
		}
	}
	/**
	 * Checks only for presence of the database-level enum-data pair. As with containsNLPDataBase,
	 * TRUE does not promise that the value decodes.
	 */
	public Boolean containsEnumData(Long dbID){
		try
		{
			NLPCache nlpCache = NLPUtil.getNLPCache();
			Pair<String,String> keyMember = NLPDMCacheUtil.getRAZEnumDataCacheKey(dbID);
			String key = keyMember.getFirst();
			String memeber = keyMember.getSecond();
			return nlpCache.containsCache(dbID, key, memeber);
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Execption occured while checking whether checking whether ColumnDataHolder is present in RAZSecondaryCache",e);
			return Boolean.FALSE;
		}
	}
}
