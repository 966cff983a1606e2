/*
 * Reads identity objects from named cache pools and tells apart three outcomes for each key: a
 * real value, a cached null marker, and a plain miss. getCache resolves a pool by name. The
 * single-key getters return raw cache values, and the converters parse stored strings into VO, Arg
 * or protobuf Message objects. The ForAgentCache variants throw AGENT_CACHE_MISS_404 on a miss and
 * return null for a cached marker. The bulk loaders cut a comma-separated id list to a page
 * window, multi-get its keys, decode the hits, send the misses to the backend API through
 * IAMProxy, and call the backend for the whole window when nothing usable came from the cache.
 * Most cache errors are logged and turned into null, empty or sentinel results rather than thrown.
 */
package com.zoho.accounts.cache;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppService;
import com.adventnet.iam.AppServiceMember;
import com.adventnet.iam.Arg;
import com.adventnet.iam.Group;
import com.adventnet.iam.GroupAPI;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.VO;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.AuthorizedIp;
import com.google.protobuf.Message;
import com.zoho.resource.RepresentationProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MemCacheUtil {
	public static final Logger LOGGER = Logger.getLogger(MemCacheUtil.class.getName());

	
	/**
	 * String null marker. The marker checks and isInternalNullValue compare against it with
	 * equals, so any string equal to it counts as a cached null.
	 */
	public static final String NULL = "null";
	/**
	 * Compared only by reference in isNullValue(VO), so only this exact instance is a marker;
	 * another empty VO is an ordinary value.
	 */
	public static final VO NULL_VO = new VO();
	/**
	 * Reference-identity marker like NULL_VO; convertToArg returns this instance for a marker
	 * string, and getArg returns it for invalid input.
	 */
	public static final Arg NULL_ARG = new Arg();
	/**
	 * Byte-form marker: isNullValue(byte[]) accepts only an array of length 1 whose single byte
	 * equals this array's first byte.
	 */
	public static final byte[] NULLBYTE = "0".getBytes();
	/**
	 * Message-form marker, compared by reference in isNullValue(Message); getMessage returns it
	 * when the stored Arg is NULL_ARG.
	 */
	public static final Message NULL_MESSAGE = RepresentationProto.PBRepresentation.newBuilder().setResourceType("NULL_MESSAGE").build();
	/**
	 * getMapForAgentCache treats a cached hash that holds a field with this name as a cached null.
	 */
	public static final String NULLKEYINMAP = "_null";
	/**
	 * Hash form of the null marker: a map with the single field NULLKEYINMAP mapped to an empty
	 * string, built by double-brace initialisation as an anonymous HashMap subclass.
	 */
	public static final HashMap<String, String> NULLMAP = new HashMap<String, String>()
	{
				{put(NULLKEYINMAP, "");}
	};
	
	public static String serverPath = System.getProperty("server.home");
	/**
	 * Plain string concatenation; when the server.home property is unset the path begins with the
	 * text null, and the second part defaults to /conf.
	 */
	public static String confPath = serverPath + System.getProperty("iam.cache.properties","/conf");
	
	/**
	 * When the key says nulls are not cacheable, the getters turn a stored marker into plain null,
	 * so callers see a miss.
	 */
	public static boolean canPutNull(MemCacheKey key)
	{
		return key.isNullCacheable();
	}
	
	/**
	 * IAMException from the factory propagates; the callers check for CACHE_NOT_INITED and log
	 * that case quietly.
	 */
	public static IAMCache getCache(MemCacheConstants poolName) throws IAMException
	{
		return IAMCacheFactory.getCache(poolName.getPoolName());
	}
	
    public static OrgAPI getOrgAPI()
    {
        return IAMProxy.getInstance().getOrgAPI();
    }

	
	public static boolean isNullValue(byte[] file)
	{
		// A null array gives false, and so does a length-2 array starting with the marker byte.
		return ((file != null) && ((file.length == 1) && (file[0] == (NULLBYTE[0]))));
	}
	
	/**
	 * Multi-get of string values keyed by each key's getKey(). Entries holding NULL are dropped
	 * for keys that are not null-cacheable, so those keys look like misses to the bulk loaders.
	 * Returns null if the array or pool is null, and an empty HashMap after any exception.
	 */
	public static Map get(MemCacheConstants poolType,MemCacheKey[] key)
	{
		try{
			if ( (key != null) && (poolType != null) )
			{				
				Map<String,Object> map = getCache(poolType).getMulti( key );
				List<String> keysToBeRemoved = new ArrayList<>(map.size());
				for(MemCacheKey mk:key)
				{
					if(!mk.isNullCacheable())
					{
						Object value = map.get(mk.getKey());
						// Only the string marker is checked here; byte, VO or Arg markers stay in
						// the map.
						if(NULL.equals(value))
						{
							keysToBeRemoved.add(mk.getKey());
						}
					}
				}
				for (String keyToRemove : keysToBeRemoved) {
					map.remove(keyToRemove);
				}
				return map;
			}
			return null;
		}
		catch(IAMException e){
			// An uninitialised cache is logged only at FINE level; any other IAMException is
			// logged as a warning.
			if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED)
			{
				cacheNotInited(e);
			}
			else
			{
				LOGGER.log(Level.WARNING, "",e);
			}
		}
		catch(Exception e){
			LOGGER.log(Level.WARNING, "",e);
		}
		// Reached only after an exception; the bulk loaders read the empty map as "nothing cached"
		// and go to the backend.
		return new HashMap();
	}
	
	/**
	 * Byte-array twin of the multi-get above, stripping isNullValue(byte[]) markers instead of
	 * string markers; a null map from the cache is passed back as null rather than failing.
	 */
	public static Map getBytes(MemCacheConstants poolType,MemCacheKey[] key)
    {
        try{
            if ( (key != null) && (poolType != null) )
            {               
                Map<String,byte[]> map = getCache(poolType).getMultiBytes( key );
                if(map != null)
                {
                    List<String> keysToBeRemoved = new ArrayList<>(map.size());
    
                    for(MemCacheKey mk:key)
                    {
                        if(!mk.isNullCacheable())
                        {
                            byte[] value = map.get(mk.getKey());
                            if(isNullValue(value))
                            {
                                keysToBeRemoved.add(mk.getKey());
                            }
                        }
                    }
                    for (String keyToRemove : keysToBeRemoved) {
                        map.remove(keyToRemove);
                    }
                }
                return map;
            }
            return null;
        }
        catch(IAMException e){
            if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED)
            {
                cacheNotInited(e);
            }
            else
            {
                LOGGER.log(Level.WARNING, "",e);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.WARNING, "",e);
        }
        return new HashMap();
    }
	
	/**
	 * Logs the exception only when FINE is enabled.
	 */
	public static void cacheNotInited(IAMException e) {
		if( LOGGER.isLoggable(Level.FINE))
		{				
			LOGGER.log(Level.FINE, null, e);
		}
	}

	public static String get(MemCacheConstants poolType,MemCacheKey key)
	{
		// The String cast runs outside getValue's catch blocks, so a non-string cached value
		// raises ClassCastException to the caller.
		return (String)getValue(poolType, key);
	}

	/**
	 * @param poolType Pool Name from MemCacheConstants
	 * @param key key to be cached MemCacheKey
	 * @return returns value from memcache 
	 */
	public static Object getValue( MemCacheConstants poolType, MemCacheKey key )
	{
		try{
			// A blank or null key, or a null pool, yields the NULL marker, so invalid input looks
			// like a cached null rather than a miss. A null getKey() throws inside the try and
			// ends as null.
			if ( (key != null) && (key.getKey().trim().length() != 0) && (poolType != null) )
			{
				Object value = getCache(poolType).get( key );
				// For keys that cannot cache nulls, any marker form recognised by
				// isInternalNullValue is reported as null.
				if(!canPutNull(key))
				{
					if(isInternalNullValue(value))
					{
						value = null;
					}
				}
				return value;
			}
			return NULL;
		}
		catch(IAMException e){
			if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED)
			{
				cacheNotInited(e);
			}
			else
			{
				LOGGER.log(Level.WARNING, "",e);
			}
		}
		catch(Exception e){
			LOGGER.log(Level.WARNING, "",e);
		}
		// Returned after any failure, which callers cannot tell apart from a miss.
		return null;
	}
	
	public static byte[] getBytes( MemCacheConstants poolType, MemCacheKey key )
	{
		try{
			// Same guard and marker handling as getValue, but invalid input yields NULLBYTE and
			// only the byte marker is stripped.
			if ( (key != null) && (key.getKey().trim().length() != 0) && (poolType != null) )
			{
				byte[] value =  getCache(poolType).getBytes( key );
				if(!canPutNull(key))
				{
					
					if(isNullValue(value))
					{
						value = null;
					}
				}
				return value;
			}
			return(NULLBYTE);
		}
		catch(IAMException e){
			if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED)
			{
				cacheNotInited(e);
			}
			else
			{
				LOGGER.log(Level.WARNING, "",e);
			}
		}
		catch(Exception e){
			LOGGER.log(Level.WARNING, "",e);
		}
		return null;
	}

	
	public static VO getVO( MemCacheConstants poolType, MemCacheKey key)
	{
		// The blank check uses key.toString(), not getKey() as in getValue. Invalid input returns
		// NULL_VO, which getVOForAgentCache then reports as a cached null.
		if (( key != null ) && ( key.toString().trim().length() != 0 ) && ( poolType != null ))
		{
			try{
				String value = get( poolType , key );
				LOGGER.log( Level.FINE, "The value in   the getVO is {0} for the key {1} of pool type {2}",new Object[]{value,key,poolType});
				VO valueVo = convertToVO(value);
				// getValue already nulls the marker string for non-null-cacheable keys, so NULL_VO
				// mostly reaches this point for null-cacheable keys; it is nulled here for the
				// rest.
				if(!canPutNull(key))
				{
					if(NULL_VO == valueVo)
					{
						valueVo = null;
					}
				}
				return valueVo;
			}
			catch (Exception e) {
				LOGGER.log( Level.WARNING, "", e );
			}
		}
		else
		{
			return NULL_VO;
		}
		return null;
	}
	
	public static VO convertToVO(  String value )
	{
		try
		{
			// Checked before parsing, so a marker string never reaches Arg.initialize.
			if(isNullValue(value))
			{
				return NULL_VO;
			}
			if( value != null )
			{
				Arg a = new Arg();
				a.initialize( value );
				Object o = a.getValue();
				// If the parsed value is a Collection, its first element is taken; an empty
				// collection throws inside toArray()[0], the exception is logged, and null is
				// returned.
				return (VO) ((o instanceof Collection) ? ((Collection)o).toArray()[0] : o);
			}
		}
		catch (Exception e) {
			LOGGER.log( Level.WARNING, "", e );
		}
		return null;
	}
	
	public static Arg getArg( MemCacheConstants pool, MemCacheKey key)
	{
		// Unlike getVO there is no try block here, so an exception from the blank check or from
		// the String cast in get reaches the caller.
		if (( key != null ) && ( key.toString().trim().length() != 0 ) && ( pool != null ))
		{
			String value = get( pool , key );
			LOGGER.log( Level.FINE, "The value in the getArg is {0} for the key {1} of pool type {2}",new Object[]{value,key,pool});

			Arg arg = convertToArg(value);
			if(!canPutNull(key))
			{
				if(NULL_ARG == arg)
				{
					arg = null;
				}
			}
			return arg;
		}
		return NULL_ARG;
	}
	
	public static Arg convertToArg( String value )
	{
		try
		{
			
			// The marker check runs first so it maps to the shared NULL_ARG instance; any other
			// string is parsed by Arg.initialize, and parse errors are logged and give null.
			if(isNullValue(value))
			{
				return NULL_ARG;
			}
			if( value != null )
			{
				Arg a = new Arg();
				a.initialize( value );
				return a;
			}
		}
		catch (Exception e) {
			LOGGER.log( Level.WARNING, "", e );
		}
		return null;
	}
	
	public static Message convertToMessage(Arg arg) throws IAMException
	{
		
		// Callers must screen out NULL_ARG first; this throws an unchecked RuntimeException
		// instead of returning a value.
		if(isNullValue(arg))
		{
			throw new RuntimeException("NULL_ARG should be handled before converting to message");
		}
		if(arg != null )
		{
			try
			{
				// A value that is not a Message fails the cast; it is logged and null is returned.
				return (Message) arg.getValue();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "@@@Exception in arg converting to message ", e );
			}
		}
		return null;
	}
	/**
	 * Same contract as convertToMessage, including the RuntimeException on NULL_ARG, for an Arg
	 * whose value is a list.
	 */
	public static <T extends Message> List<T> convertToMessageList(Arg arg) throws IAMException
    {
        
        if(isNullValue(arg))
        {
            throw new RuntimeException("NULL_ARG should be handled before converting to message");
        }
        if(arg != null )
        {
            try
            {
                // Unchecked cast: only the List type is checked at runtime, so an element of the
                // wrong type fails later, when the caller reads it.
                return (List<T>) arg.getValue();
            }
            catch(Exception e)
            {
                LOGGER.log(Level.WARNING, "@@@Exception in arg converting to message ", e );
            }
        }
        return null;
    }
	
	public static boolean isNullValue(VO value)
	{
		return value == NULL_VO;
	}
	public static boolean isNullValue(Arg value)
	{
		return value == NULL_ARG;
	}
	public static boolean isNullValue(String value)
	{
		// A null argument gives false.
		return value == NULL || NULL.equals(value);
	}
	
	/**
	 * This method is mainly used for agent cache 
	 * @param value object returned from memcache
	 * @return true if the value is one of the cached null markers
	 */
	public static boolean isInternalNullValue(Object value)
	{
		// Dispatches on runtime type to the matching marker check; null or any other type gives
		// false.
		return ((value instanceof String && isNullValue((String)value)) ||
				(value instanceof byte[] && isNullValue((byte[])value)) ||
				(value instanceof Arg && isNullValue((Arg)value)) ||
				(value instanceof VO && isNullValue((VO)value)) ||
				(value instanceof Message && isNullValue((Message)value)));
	}

	
	
	/**
	 * No cache lookup. Blank entries are skipped and the rest go to Long.valueOf untrimmed, so an
	 * entry such as " 5" throws NumberFormatException. Returns null, not an empty list, when no
	 * ids remain.
	 */
	public static List<Group> loadGroups(String listOfGids) throws IAMException
	{
		List<Group> groups = null;
		String[] gids 	     = listOfGids.split(",");
		List<Long> gidsLong = new ArrayList<Long>();		
		for(String gid:gids)
		{
			if(!gid.trim().isEmpty())
				gidsLong.add(Long.valueOf(gid));
		}
		if(!gidsLong.isEmpty())
		{
			groups = getGroupAPI().getGroups(gidsLong.toArray(new Long[gidsLong.size()]));
		}

		return groups;
	}	
	
	/**
	 * Cuts a page from a comma-separated list. start is 1-based, and 0 is treated as 1. Example:
	 * "7,8,9,10" with start 2 and limit 2 gives index 1 up to 3, so [8, 9]. Blank entries inside
	 * the window use up slots without being added, so the result can be shorter than limit; a
	 * negative limit throws from the ArrayList constructor.
	 */
	public static List<Long> getZIDs(String listOfZids ,int start, int limit)
	{
		String[] zids 	   = listOfZids.split(",");
		List<Long>  zidsLong = new ArrayList<Long>(limit);
		start = (start == 0)? start : (start - 1);
		int to = start + limit;
		int tlen = zids.length;
		for(int idx = start;idx < to && idx < tlen;idx++)
		{
			String gid = zids[idx];
			if(!gid.trim().isEmpty())
				zidsLong.add(IAMUtil.getLong(gid));
		}

		return zidsLong;
	}
	
	/**
	 * Same windowing as getZIDs, but entries stay strings so suffixed forms such as subgroup ids
	 * survive.
	 */
	public static List<String> getZIDsAsString(String listOfZids ,int start, int limit)
	{
		String[] zids 	   = listOfZids.split(",");
		List<String>  zidsStr = new ArrayList<String>(limit);
		start = (start == 0)? start : (start - 1);
		int to = start + limit;
		int tlen = zids.length;
		for(int idx = start;idx < to && idx < tlen;idx++)
		{
			String gid = zids[idx];
			if(!gid.trim().isEmpty())
				zidsStr.add(gid);
		}

		return zidsStr;
	}
	/**
	 * Paged variant: backend call only, and null when the window holds no ids.
	 */
	public static List<Group> loadGroups(String listOfGids, int start, int limit) throws IAMException
	{
		List<Group> groups = null;
		List<Long> ziDs = getZIDs(listOfGids, start, limit);
		if(!ziDs.isEmpty())
		{
			groups = getGroupAPI().getGroups(ziDs.toArray(new Long[ziDs.size()]));
		}

		return groups;
	}	
	
	
	/**
	 * Backend-only fetch of a page of users; null when the window is empty.
	 */
	public static List<User> loadUsers(String zaid, String listOfZuids, int start, int limit) throws IAMException
	{
		List<User> users = null;
		List<Long> ziDs = getZIDs(listOfZuids, start, limit);
		if(!ziDs.isEmpty())
		{
			users = IAMProxy.getInstance().getUserAPI(zaid).getUsers(ziDs.toArray(new Long[ziDs.size()]));
		}

		return users;
	}

	/**
	 * A hit decodes a cached UserLite, a cached marker skips the id, and a miss is fetched from
	 * the org API. If the cache gave nothing, or no UserLite resulted, the whole window is
	 * requested again from the backend.
	 */
	public static Collection<UserLite> loadUserLites(String zaid, long zoid, String listOfZuids, int start, int limit) throws IAMException
	{
		List<Long> ziDs = getZIDs(listOfZuids, start, limit);
		if(!ziDs.isEmpty())
		{
			MemCacheKey[] mkeys = new MemCacheKey[ziDs.size()];
			int i=0;
			for ( long zuid : ziDs ) {
				mkeys[i] = MemCacheConstants.getUserLiteKey(String.valueOf(zuid));
				i++;
			}
			Map<String, Object> map = get(MemCacheConstants.USERLITE, mkeys);
			if (map != null && map.size() > 0) {
				
				List<UserLite> list = new ArrayList<>(ziDs.size());
				
				ArrayList<Long> missedZuidsInLong = new ArrayList<>();

				for ( long zuid : ziDs ) 
				{
					// The key is rebuilt with the same factory used for the multi-get, because the
					// map is keyed by getKey() strings.
					String nu = (String) map.get(MemCacheConstants.getUserLiteKey(String.valueOf(zuid)).getKey());

					if (nu == null) {
						missedZuidsInLong.add(zuid);
					}
					else if (!isNullValue(nu)) {
						VO vo = convertToVO(nu);
						list.add((UserLite) vo);
					}
				}
				if(!missedZuidsInLong.isEmpty())
				{
					Collection<UserLite> users = IAMProxy.getInstance().getOrgAPI(zaid)._getOrgUserLites(zoid, missedZuidsInLong.toArray(new Long[missedZuidsInLong.size()]));
					if(users != null && users.size() > 0)
						list.addAll(users);
				}

				if (!list.isEmpty()) {
						return list;
				}
			}
			return IAMProxy.getInstance().getOrgAPI(zaid)._getOrgUserLites(zoid, ziDs.toArray(new Long[ziDs.size()]));
		}

		return null;
	}
	

	/**
	 * Each id in the window is either a user id under zgid or a composite "<zuid>-g-<subgroupId>".
	 * For example "12-g-34" looks up member 12 in group 34 instead of zgid.
	 */
	public static List<GroupMember> loadGroupMembers(String zaid, long zgid, String zuidStr, int start, int limit) throws IAMException
	{
		List<String> ziDs = getZIDsAsString(zuidStr, start, limit);
		
		if(!ziDs.isEmpty())
		{

			MemCacheKey[] mkeys = new MemCacheKey[ziDs.size()];
			int i=0;
			for ( String zuid : ziDs ) {
				long zgid1 = zgid;
				String zuid1 =zuid;
				if(zuid.contains("-g-"))
                {
                    String[] ug_id = zuid.split("-g-");
                    if(!ug_id[0].isEmpty() && !ug_id[1].isEmpty())
                    {
                    	zgid1 = Long.parseLong(ug_id[1]);
                    	zuid1 = ug_id[0];
                    }
                    
                }
				// The composite parsing is repeated in the read loop below so the lookup key
				// matches the one built here.
				mkeys[i++] = MemCacheConstants.getGroupMemberKey(zgid1, Long.valueOf(zuid1));
			}
			
			Map<String, Object> map = get(MemCacheConstants.GROUP, mkeys);
			
			List<GroupMember> list = new ArrayList<>(ziDs.size());
			
			List<String> missedZuids = new ArrayList<>();
			if (map != null && map.size() > 0) {
				
				for ( String zid : ziDs ) 
				{
					long zgid1 = zgid;
					//zuid maybe a sub group ID
					String zuid1 = zid;
					if(zid.contains("-g-"))
	                {
	                    String[] ug_id = zid.split("-g-");
	                    if(!ug_id[0].isEmpty() && !ug_id[1].isEmpty())
	                    {
	                    	zgid1 = Long.parseLong(ug_id[1]);
	                    	zuid1 = ug_id[0];
	                    }
	                    
	                }
					String nu = (String) map.get(MemCacheConstants.getGroupMemberKey(zgid1, Long.valueOf(zuid1)).getKey());
					if (nu == null) {
						missedZuids.add(zid);
					}
					else  if(!isNullValue(nu)) {
						VO vo = convertToVO(nu);
						list.add((GroupMember) vo);
					}
				}
				if(!missedZuids.isEmpty() && missedZuids!= null)
				{
					// Misses are passed as their original strings, composite suffix included, with
					// the parent zgid; the backend call resolves subgroup membership.
					List<GroupMember> missedMembers = IAMProxy.getInstance().getGroupAPI()._getGroupMembersWithSubGroups(zaid, zgid, missedZuids.toArray(new String[missedZuids.size()]));
					if(missedMembers!= null)
						list.addAll(missedMembers);
				}
				if (!list.isEmpty()) 
				{
					return list;
				}
			}
			// Reached when the cache returned nothing, or when every member was cached as a null
			// marker. A null or empty return from this backend call yields null.
			list = IAMProxy.getInstance().getGroupAPI()._getGroupMembersWithSubGroups(zaid, zgid, ziDs.toArray(new String[ziDs.size()]));
			return (list != null && !list.isEmpty()) ? list : null;
		}

		return null;
	}
	
	public static GroupAPI getGroupAPI()
	{
		return IAMProxy.getInstance().getGroupAPI();		
	}	
	
	/**
	 * Returns only groups whose type equals groupType, in input order. Keys are built for every
	 * split entry, including empty ones, but empty entries are skipped when reading.
	 */
	public static List<Group> loadGroups(String listOfGids, int groupType) throws IAMException
	{
		String[] gids 	     = listOfGids.split(",");
		MemCacheKey[] keys = new MemCacheKey[gids.length];
		int i=0;
		for(String gid:gids)
		{
			keys[i] = MemCacheConstants.getGroupZGIDKey(gid);
			i++;
		}
		Map gs = get(MemCacheConstants.GROUP, keys);
		List<Group> groups = new ArrayList<Group>(gids.length);

		for(String gid:gids)
		{
			// get() returns null only for a null key array or pool, neither possible here, so gs
			// is non-null; after a cache error it is an empty map and every id falls through to
			// the backend.
			if(!"".equals(gid) && gs != null)
			{
				String xmlString = (String) gs.get(MemCacheConstants.getGroupZGIDKey(gid).getKey());
				if ( xmlString == null ) 
				{
					// Each miss costs one backend getGroup call; Long.parseLong on the untrimmed
					// id throws NumberFormatException for padded entries.
					Group g = getGroupAPI().getGroup(Long.parseLong(gid));
					if(g != null && g.getType() == groupType)
					{	
						groups.add(g);
					}
				}
				else{
					VO vo = convertToVO(xmlString);
					if(vo != null && !isNullValue(vo))
					{
						Group g = (Group) vo;
						if(g != null && g.getType() == groupType)
						{	
							groups.add(g);
						}
					}

				}
			}
		}
		return groups;
		
	}
	
	/**
	 * An empty or null cache result either triggers a full backend fetch, when fromAgentCache is
	 * true, or throws AGENT_CACHE_MISS_404. Otherwise hits, skipped markers and backend-fetched
	 * misses are merged as in the other loaders, and null is returned when no member is found.
	 */
	public static List<ServiceOrgMember> loadServiceOrgMembers(String zaid, int orgType, long zsoid, List<Long> zuids, boolean fromAgentCache) throws IAMException
	{

		MemCacheKey[] mkeys = new MemCacheKey[zuids.size()];
		int i=0;
		for ( long zuid : zuids ) {
			mkeys[i] = MemCacheConstants.getServiceOrgMemberKey(orgType,zsoid, zuid);
			i++;
		}
		
		Map<String, Object> map = get(MemCacheConstants.SERVICEORG, mkeys);
		
		if (map == null || map.isEmpty()) 
		{
			if(fromAgentCache)
			{
				return IAMProxy.getInstance().getServiceOrgAPI(zaid).getMembers(orgType, zsoid, zuids.toArray(new Long[zuids.size()]));
			}
			else
			{
				throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
			}
		}
		else
		{
			List<ServiceOrgMember> members = new ArrayList<>(zuids.size());
			ArrayList<Long> missedZuids = new ArrayList<>();
			
			for ( long zuid : zuids ) 
			{
				String value = (String) map.get(MemCacheConstants.getServiceOrgMemberKey(orgType,zsoid, zuid).getKey());
				if (value == null) {
					missedZuids.add(zuid);
				}
				else if(!isNullValue(value)) {
					// Cached values are AppServiceMember objects, converted to ServiceOrgMember on
					// the way out.
					members.add(((AppServiceMember) convertToVO(value)).toServiceOrgMember());
				}
			}
			if(!missedZuids.isEmpty())
			{
				List<ServiceOrgMember> missingMembers = IAMProxy.getInstance().getServiceOrgAPI(zaid).getMembers(orgType, zsoid, missedZuids.toArray(new Long[missedZuids.size()]));
				if(missingMembers != null && !missingMembers.isEmpty())
					members.addAll(missingMembers);
			}

			return !members.isEmpty() ? members : null;
		}
	}	
	
	/**
	 * Returns null for an empty window before any cache access.
	 */
	public static List<ServiceOrgMember> loadServiceOrgMembers(String zaid, int orgType, long zsoid, String zuidsStr, int start,int limit, boolean fromAgentCache) throws IAMException
	{
		List<Long> zuids = getZIDs(zuidsStr, start, limit);
		if(zuids.isEmpty())
		{
			return null;
		}
		return loadServiceOrgMembers(zaid, orgType, zsoid, zuids, fromAgentCache);
	}
	
	/**
	 * Null or empty domains give null. Cached values are Args wrapping lists of AuthorizedIp
	 * messages. A domain counts as a miss only when its key is absent from the map, and misses are
	 * fetched together in one backend call with serviceName.
	 */
	public static List<AuthorizedIp> loadAuthDomainIPs(long zoid,String[] domains,String serviceName,boolean fromAgentCache) throws IAMException
	{
		if(domains == null || domains.length < 1)
			return null;
		List<MemCacheKey> memKeys = new ArrayList<MemCacheKey>(domains.length);
		for(String domain:domains)
			memKeys.add(MemCacheConstants.getAuthDomainIPListKey(zoid,domain));
		
		Map<String,Object> map = MemCacheUtil.get(MemCacheConstants.AUTHDOMAIN, memKeys.toArray(new MemCacheKey[memKeys.size()]));

		// Both arguments to get() are non-null here, so map is non-null; an empty map means every
		// key missed or the lookup failed.
		if(!map.isEmpty())
		{
			List<String> missingDomains = new ArrayList<String>();
			List<AuthorizedIp> ipList =  new ArrayList<AuthorizedIp>();
			for(String domain:domains)
			{
				String memKey = MemCacheConstants.getAuthDomainIPListKey(zoid,domain).getKey();
				if(map.containsKey(memKey))
				{
					Arg arg = MemCacheUtil.convertToArg((String)map.get(memKey));
					// A null conversion, such as a null value stored under a present key, is
					// skipped like a marker.
					if(arg != null && !MemCacheUtil.isNullValue(arg))
					{
						List<AuthorizedIp> ips = MemCacheUtil.convertToMessageList(arg);
						if(ips != null)
							ipList.addAll(ips);
					}
				}
				else
				{
					missingDomains.add(domain);
				}
			}
			if(!missingDomains.isEmpty())
			{
				List<AuthorizedIp> missingIPs = IAMProxy.getInstance().getAuthDomainAPI().getAuthorizedIPs(zoid, missingDomains.toArray(new String[missingDomains.size()]), serviceName);
				if(missingIPs != null)
					ipList.addAll(missingIPs);
			}
			// An all-marker or all-empty result is reported as null, not an empty list.
			return ipList.isEmpty() ? null : ipList;
		}
		else
		{
			if(fromAgentCache)
			{
				return IAMProxy.getInstance().getAuthDomainAPI().getAuthorizedIPs(zoid, domains, serviceName);
			}
			else
			{
				throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
			}
		}
	}
	
	/**
	 * A null array gives null. Unlike the member loaders, an empty result is returned as an empty
	 * list, and a failed lookup empties the map so every id goes to the backend.
	 */
	public static List<ServiceOrg> loadServiceOrgs(String zaid, int orgType, String[] zsoids)throws IAMException
	{
		if(zsoids == null)
			return null;
		List<MemCacheKey>	keys = new ArrayList<MemCacheKey>();
		for(String zsoid:zsoids)
		{
			keys.add(MemCacheConstants.getServiceOrgKey(orgType, IAMUtil.getLong(zsoid)));
		}
		Map<String,Object> map = MemCacheUtil.get(MemCacheConstants.SERVICEORG, keys.toArray(new MemCacheKey[keys.size()]));
		if(map == null)
		{
			return null;
		}
		List<ServiceOrg> serviceOrgList = new ArrayList<ServiceOrg>(zsoids.length);
		List<Long> missingKeys = new ArrayList<Long>();
		for(String zsoid:zsoids)
		{
			String xmlString = (String)map.get(MemCacheConstants.getServiceOrgKey(orgType, IAMUtil.getLong(zsoid)).getKey());
			if(xmlString == null)
			{
				missingKeys.add(IAMUtil.getLong(zsoid));
			}
			else
			if(!isNullValue(xmlString))
			{
				// Cached values are AppService VOs converted with toServiceOrg.
				serviceOrgList.add(((AppService) convertToVO(xmlString)).toServiceOrg());
			}
		}
		
		if(!missingKeys.isEmpty())
		{
			List<ServiceOrg> list = IAMProxy.getInstance().getServiceOrgAPI(zaid)._getServiceOrgs(orgType, missingKeys.toArray(new Long[missingKeys.size()]));
			if(list != null)
			{
				serviceOrgList.addAll(list);
			}
		}
		
		
		return serviceOrgList;
		
	}

	/**
	 * Returns Value object for the agent cache . IAMException with AGENT_CACHE_MISS_404 is thrown if
	 * missed in agent cache. 
	 * 
	 * This method differentiates between null value cached and object is not cached. For the first case,
	 * it returns null. For the second case, it throws IAMException.
	 */
	public static VO getVOForAgentCache( MemCacheConstants pool, MemCacheKey key)throws IAMException
	{
		// getVO returns null for a real miss and, for non-null-cacheable keys, also for a cached
		// marker, so both cases throw here; invalid input gives NULL_VO and returns null without
		// throwing.
		VO vo = getVO(pool, key);
		if(vo == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
		if(isNullValue(vo))
		{
			return null;
		}
		return vo;
	}
	/**
	 * Returns String value for the agent cache . IAMException with AGENT_CACHE_MISS_404 is thrown if
	 * missed in agent cache. 
	 * 
	 * This method differentiates between null value cached and object is not cached. For the first case,
	 * it returns null. For the second case, it throws IAMException.
	 */
	public static String getStringForAgentCache( MemCacheConstants pool, MemCacheKey key)throws IAMException
	{
		// Invalid input makes get return NULL, so this returns null instead of throwing.
		String value = get(pool, key);
		if(value == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
		if(isNullValue(value))
		{
			return null;
		}
		return value;
	}
	/**
	 * Returns byte[] for the agent cache . IAMException with AGENT_CACHE_MISS_404 is thrown if
	 * missed in agent cache. 
	 * 
	 * This method differentiates between null value cached and object is not cached. For the first case,
	 * it returns null. For the second case, it throws IAMException.
	 */
	public static byte[] getBytesForAgentCache( MemCacheConstants pool, MemCacheKey key)throws IAMException
	{
		// Invalid input yields NULLBYTE from getBytes, which is reported as a cached null.
		byte[] bytes = getBytes(pool, key);
		if(bytes == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
		if(isNullValue(bytes))
		{
			return null;
		}
		return bytes;
	}
	/**
	 * Returns Arg for the agent cache . IAMException with AGENT_CACHE_MISS_404 is thrown if
	 * missed in agent cache. 
	 * 
	 * This method differentiates between null value cached and object is not cached. For the first case,
	 * it returns null. For the second case, it throws IAMException.
	 */
	public static Arg getArgForAgentCache( MemCacheConstants pool, MemCacheKey key)throws IAMException
	{
		// Invalid input yields NULL_ARG from getArg and returns null; exceptions from getArg are
		// not caught here.
		Arg arg = getArg(pool, key);
		if(arg == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
		if(isNullValue(arg))
		{
			return null;
		}
		return arg;
	}
	
	/**
	 * A value that is not a Message is logged and reported as a miss, so callers see the same
	 * exception as for an uncached key. The cast to T is unchecked, so a wrong Message subtype
	 * surfaces at the caller.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Message> T getMessageForAgentCache( MemCacheConstants pool, MemCacheKey key) throws IAMException
	{
		Arg arg = getArgForAgentCache(pool,key);
		if(arg != null )
		{
			try
			{
				return (T) (Message) arg.getValue();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, null, e );
				throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
			}
		}
		return null;
	}
	
	/**
	 * Returns NULL_MESSAGE for a cached marker, the Message for a hit, and null for a miss or a
	 * value that is not a Message.
	 */
	public static Message getMessage( MemCacheConstants pool, MemCacheKey key) 
	{
		Arg arg = getArg(pool,key);
		if(arg != null )
		{
			if(isNullValue(arg))
			{
				return NULL_MESSAGE;
			}
			try
			{
				return (Message) arg.getValue();
			}
			catch(Exception e)
			{
				LOGGER.log( Level.WARNING, "Exception at getting message ", e);
			}
		}
		return null;
	}
	
	public static boolean isNullValue(Message message)
	{
		return message == NULL_MESSAGE;
	}
	
	/**
	 * A false result can also mean an error, since every exception is logged and becomes false.
	 */
	public static boolean isInSet( MemCacheConstants poolType, MemCacheKey key, String entry )
	{
		try
		{
			if (( key == null ) || ( poolType == null ))
			{
				return false;
			}
			else
			{
				return getCache(poolType).isInSet(key, entry);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@Exception at isInSet check ", e);
		}
		return false;
	}
	
	/**
	 * Returns an iterator over the members of the set cached under the given key.
	 * @param poolType Pool Name from MemCacheConstants
	 * @param key MemCacheKey of the cache
	 * @return iterator of set members, or null on invalid input or error
	 */
	public static Iterator<String> getValuesFromSet( MemCacheConstants poolType, MemCacheKey key )
	{
		try
		{
			// No blank-key check here, unlike the single-value getters.
			if (( key == null ) || ( poolType == null ))
			{
				return null;
			}
			else
			{
				return getCache(poolType).getSet(key);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@Exception at isInSet check ", e);
		}
		return null;
	}
	
	
	/**
	 * A missing, failed or empty set throws a cache miss. A set holding only the NULL marker means
	 * a cached null; a marker next to other members is kept as an ordinary entry, for example
	 * {"null", "a"} returns both strings.
	 */
	public static List<String> getSetForAgentCache( MemCacheConstants pool, MemCacheKey key)throws IAMException
	{
		Iterator<String> value = getValuesFromSet(pool, key);
		if(value == null || !value.hasNext())
		{
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
		//handling null value at index 0 for agent cache
		ArrayList<String> valueList = new ArrayList<String>();
		while (value.hasNext())
		{
			valueList.add(value.next());
		}
		if(valueList.size() == 1 && isNullValue(valueList.get(0)))
		{
			return null;
		}
		return valueList;
	}
	
	public static VO getVOFromMap( MemCacheConstants poolType, MemCacheKey key, MemCacheKey entryKey)
	{
			try
			{
				// Invalid input gives NULL_VO, and a null entryKey throws inside the try and
				// yields null.
				if (( key == null ) || ( key.getKey().trim().length() == 0 ) || ( poolType == null ))
				{					
					return NULL_VO;
				}
				// Reads one field of a cached hash and parses it like getVO, with the same marker
				// stripping.
				String value = (String) getCache(poolType).getFromHashMap( key, entryKey.getKey());
				VO valueVo = convertToVO(value);
				if(!canPutNull(key))
				{
					if(NULL_VO == valueVo)
					{
						valueVo = null;
					}
				}
				return valueVo;
	
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "@@@@Exception at isInSet check ", e);
			}
			return null;
	}

	public static String getStringFromMap( MemCacheConstants poolType, MemCacheKey key, String entryKey)
    {
            try
            {
                // Unlike getVOFromMap, invalid input gives plain null here, which callers cannot
                // tell apart from a miss.
                if (( key == null ) || ( key.getKey().trim().length() == 0 ) || ( poolType == null ))
                {                   
                    return null;
                }
                String value = (String) getCache(poolType).getFromHashMap( key, entryKey);
                if(!canPutNull(key))
                {
                    if(isNullValue(value))
                    {
                        value = null;
                    }
                }
                return value;
    
            }
            catch (Exception e) {
                LOGGER.log(Level.WARNING, "@@@@Exception at getStringFromMap check ", e);
            }
            return null;
    }
	
	/**
	 * Returns Value object for the agent cache . IAMException with AGENT_CACHE_MISS_404 is thrown if
	 * missed in agent cache. 
	 * 
	 * This method differentiates between null value cached and object is not cached. For the first case,
	 * it returns null. For the second case, it throws IAMException.
	 */
	public static VO getVOFromMapForAgentCache( MemCacheConstants poolType, MemCacheKey key, MemCacheKey entryKey) throws IAMException
	{
		// NULL_VO from invalid input is reported as a cached null, without throwing.
		VO vo = getVOFromMap(poolType, key, entryKey);
		if(vo == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
		if(isNullValue(vo))
		{
			return null;
		}
		return vo;
	}
	
	/**
	 * Returns an iterator over the entries of the hash map cached under the given key.
	 * @param poolType Pool Name from MemCacheConstants
	 * @param key MemCacheKey of the cache
	 * @return iterator of map entries, or null on invalid input or error
	 */
	public static Iterator<Map.Entry<String, String>> getValuesFromMap( MemCacheConstants poolType, MemCacheKey key )
	{
		try
		{
			// Returns the cache's entry iterator directly; nothing is copied.
			if (( key == null ) || ( poolType == null ))
			{
				return null;
			}
			else
			{
				return getCache(poolType).getHashMap(key);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@Exception while fetch map iterator",e);
		}
		return null;
	}
	
	
	/**
	 * Copies the cached hash into a new HashMap. A missing or empty hash throws a cache miss, and
	 * a hash holding the NULLKEYINMAP field returns null as soon as that field is met, even if
	 * other fields are present.
	 */
	public static Map<String, String> getMapForAgentCache( MemCacheConstants poolType, MemCacheKey key) throws IAMException
	{
		Iterator<Map.Entry<String, String>> value = getValuesFromMap(poolType, key);
		if(value == null || !value.hasNext())
		{
			throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
		}
		//handling null value with key "_null" for agent cache
		HashMap<String, String> valueMap = new HashMap<String, String>();
		while (value.hasNext())
		{
			Map.Entry<String, String> entry = value.next();
			if(NULLKEYINMAP.equals(entry.getKey()))
			{
				return null;
			}
			valueMap.put(entry.getKey(),entry.getValue());
		}
		return valueMap;
	}
	
	
	/**
	 * Pass-through; null for null arguments or on error.
	 */
	public static List<String> getList( MemCacheConstants poolType, MemCacheKey key)
	{
		try
		{
			if (( key == null ) || ( poolType == null ))
			{
				return null;
			}
			else
			{
				return getCache(poolType).getList(key);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@Exception while fetch list",e);
		}
		return null;
	}
	
	/**
	 * start and limit go to the cache unchanged, unlike the 1-based windowing in getZIDs.
	 */
	public static List<String> getList( MemCacheConstants poolType, MemCacheKey key, int start, int limit)
	{
		try
		{
			if (( key == null ) || ( poolType == null ))
			{
				return null;
			}
			else
			{
				return getCache(poolType).getList(key, start, limit);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@Exception while fetch list",e);
		}
		return null;
	}
	
	
	/**
	 * Returns the cache's member-to-long map for the requested members; null on null arguments or
	 * error.
	 */
	public static Map<String, Long> getFromSortedSet(MemCacheConstants poolType, MemCacheKey key, List<String> members)
	{
		try
		{
			if (( key == null ) || ( poolType == null ))
			{
				return null;
			}
			else
			{
				return getCache(poolType).getFromSortedSet(key, members);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@Exception while fetch sorted set",e);
		}
		return null;
	}
	
	
	
	/**
	 * Cached values are string Args wrapping AccountMember protobuf messages. A missing key makes
	 * convertToArg return null, which counts as a miss; the marker becomes NULL_ARG and is skipped
	 * before convertToMessage, which would otherwise throw.
	 */
	public static List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> loadAccountMember(String zaid, int type, long zaaid, String appName,String listOfZids, int start, int limit) throws IAMException
	{
		List<Long> ziDs = getZIDs(listOfZids, start, limit);
		if(!ziDs.isEmpty())
		{
			MemCacheKey[] mkeys = new MemCacheKey[ziDs.size()];
			int i=0;
			for ( long zid : ziDs ) {
				mkeys[i] = MemCacheConstants.getAccountMemberKey(zaaid, zid, appName);
				i++;
			}
			Map<String, Object> map = get(MemCacheConstants.APPACCOUNT, mkeys);
			if (map != null && map.size() > 0) {
				
				List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> list = new ArrayList<>(ziDs.size());
				
				ArrayList<Long> missedZidsInLong = new ArrayList<>();
				
				for ( long zid : ziDs ) 
				{
					Arg arg = convertToArg((String) map.get(MemCacheConstants.getAccountMemberKey(zaaid, zid,appName).getKey()));
					AccountsProto.Account.AppAccount.AppAccountService.AccountMember aa = null;

					if (isNullValue(arg)) 
					{
						continue;
					}
					else if (arg == null) 
					{
						if(missedZidsInLong == null)
						{
							missedZidsInLong = new ArrayList<Long>();
						}
						missedZidsInLong.add(zid);
					}
					else
					{
						// The double cast through Object lets the general Message returned by
						// convertToMessage be cast to the nested protobuf type.
						aa = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) (Object) convertToMessage(arg);
						list.add(aa);
					}
				}
				if(!missedZidsInLong.isEmpty())
				{
					List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> accMembers = IAMProxy.getInstance().getAppAccountAPI(zaid)._getAccountMembers(type, zaaid, appName, missedZidsInLong.toArray(new Long[missedZidsInLong.size()]));
					if(accMembers != null && accMembers.size() > 0)
					{
						list.addAll(accMembers);
					}
				}


				if (!list.isEmpty()) {
						return list;
				}
			}

			// Reached when the cache gave nothing or no member resulted; the whole window is then
			// fetched from the app account API.
			return IAMProxy.getInstance().getAppAccountAPI(zaid)._getAccountMembers(type, zaaid, appName, ziDs.toArray(new Long[ziDs.size()]));
		}

		return null;
	}
	
	/**
	 * No argument checks; a null pool throws inside getCache and, like any other error, ends as
	 * null.
	 */
	public static Iterator<String> getIteratorForMobile(MemCacheConstants poolType,MemCacheKey key)
	{
		try{
			return getCache(poolType).getSet(key);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "@@@@Exception a getting iterator for set " ,e );
		}
		return null;
	}
	
	/**
	 * Same 1-based windowing as getZIDs, applied to email addresses kept as strings.
	 */
	public static List<String> getEmailIds(String listOfEmailIds,int start,int limit)
	{
		String[] emails= listOfEmailIds.split(",");
		List<String>  emailIds = new ArrayList<String>(limit);
		start = (start == 0)? start : (start - 1);
		int to = start + limit;
		int tlen = emails.length;
		for(int idx = start;idx < to && idx < tlen;idx++)
		{
			String eid = emails[idx];
			if(!eid.trim().isEmpty())
				emailIds.add(eid);
		}

		return emailIds;
	}
	
	/**
	 * Same hit, marker and miss merge as loadUserLites, keyed by org id and email, with the org
	 * API's invitation lookup as the backend.
	 */
	public static Collection<OrgInvitation> loadOrgInvitations(String zaid,long zoid, String emailList, int start,int limit) throws IAMException
	{
		List<String> emailIds = getEmailIds(emailList, start, limit);
		if(!emailIds.isEmpty())
		{
			MemCacheKey[] mkeys = new MemCacheKey[emailIds.size()];
			int i=0;
			for(String email:emailIds)
				mkeys[i++] = MemCacheConstants.getUserInvitationKey(zoid,email);
			
			Map<String, Object> map = get(MemCacheConstants.ORG, mkeys);
			if (map != null && map.size() > 0) {
				
				List<OrgInvitation> list = new ArrayList<OrgInvitation>(emailIds.size());
				ArrayList<String> missedEmails = new ArrayList<String>();
				for ( String email : emailIds ) 
				{
					String nu = (String) map.get(MemCacheConstants.getUserInvitationKey(zoid,email).getKey());
					if (nu == null) {
						missedEmails.add(email);
					}
					else if (!isNullValue(nu)) {
						VO vo = convertToVO(nu);
						list.add((OrgInvitation) vo);
					}
				}
				if(!missedEmails.isEmpty())
				{
					Collection<OrgInvitation> orgInvites = IAMProxy.getInstance().getOrgAPI(zaid)._getOrgInvitations(zoid, missedEmails.toArray(new String[missedEmails.size()]));
					if(orgInvites != null && orgInvites.size() > 0)
						list.addAll(orgInvites);
				}

				if (!list.isEmpty()) {
						return list;
				}
			}
			return IAMProxy.getInstance().getOrgAPI(zaid)._getOrgInvitations(zoid, emailIds.toArray(new String[emailIds.size()]));
		}
		return null;
	
	}
	
	public static long getCountInSet(MemCacheConstants poolType,MemCacheKey key)
	{
		try
		{
			// A null or blank key skips the lookup and falls through to -1.
			if (( key != null ) && ( key.getKey().trim().length() != 0 ) && ( poolType != null ))
			{
				return getCache(poolType).getCountInSet(key);
			}
		}
		catch(IAMException e)
		{
			if(e.getErrorCodeObj() == IAMException.IAMErrorCode.CACHE_NOT_INITED)
			{
				cacheNotInited(e);
			}
			else
			{
				LOGGER.log(Level.WARNING, "",e);
			}
		}
		catch(Exception e)
        {
			LOGGER.log(Level.WARNING, "",e);
		}
		// -1 means invalid input or an error, so it is never confused with an empty set's count of
		// 0.
		return -1;
	}
	
	/**
	 * Same flow as loadServiceOrgs, keyed with getServiceOrgKey in the SERVICEORG pool, but cached
	 * AppService VOs become AppAccount via toAppAccount and misses go to the app account VO API.
	 */
	public static List<AppAccount> loadAppAccounts(String zaid, int orgType, String[] zaaids)throws IAMException
	{
		if(zaaids == null)
			return null;
		List<MemCacheKey>	keys = new ArrayList<>();
		for(String zaaid:zaaids)
		{
			keys.add(MemCacheConstants.getServiceOrgKey(orgType, IAMUtil.getLong(zaaid)));
		}
		Map<String,Object> map = MemCacheUtil.get(MemCacheConstants.SERVICEORG, keys.toArray(new MemCacheKey[keys.size()]));
		if(map == null)
		{
			return null;
		}
		List<AppAccount> appAccountList = new ArrayList<>(zaaids.length);
		List<Long> missingKeys = new ArrayList<Long>();
		for(String zaaid:zaaids)
		{
			String xmlString = (String)map.get(MemCacheConstants.getServiceOrgKey(orgType, IAMUtil.getLong(zaaid)).getKey());
			if(xmlString == null)
			{
				missingKeys.add(IAMUtil.getLong(zaaid));
			}
			else
			if(!isNullValue(xmlString))
			{
				appAccountList.add(((AppService) convertToVO(xmlString)).toAppAccount());
			}
		}
		
		if(!missingKeys.isEmpty())
		{
			List<AppAccount> list = IAMProxy.getInstance().getAppAccountVOAPI(zaid)._getAppAccounts(orgType, missingKeys.toArray(new Long[missingKeys.size()]));
			if(list != null)
			{
				appAccountList.addAll(list);
			}
		}
		
		
		return appAccountList;
		
	}
	
	public static List<AccountMember> loadAccountMembers(String zaid, int type, long zaaid, String listOfZids, int start, int limit, boolean fromAgentCache) throws IAMException
	{

		List<Long> zuids = getZIDs(listOfZids, start, limit);
				// getZIDs always returns a list, so this branch never runs; an empty window is
				// passed on to the list overload.
				if (zuids == null)
				{
					return null;
				}
				return loadAccountMembers(zaid, type, zaaid,zuids, fromAgentCache);

	}
	
	
	/**
	 * Same flow as the list overload of loadServiceOrgMembers, including AGENT_CACHE_MISS_404 when
	 * fromAgentCache is false and nothing is cached, but cached AppServiceMember values become
	 * AccountMember and misses go to the app account VO API.
	 */
	public static List<AccountMember> loadAccountMembers(String zaid, int orgType, long zaaid, List<Long> zuids, boolean fromAgentCache) throws IAMException
	{

		MemCacheKey[] mkeys = new MemCacheKey[zuids.size()];
		int i = 0;
		for (long zuid : zuids) {
			mkeys[i] = MemCacheConstants.getServiceOrgMemberKey(orgType, zaaid,zuid);
			i++;
		}

		Map<String, Object> map = get(MemCacheConstants.SERVICEORG, mkeys);

		if (map == null || map.isEmpty()) {
			if (fromAgentCache) {
				return IAMProxy.getInstance().getAppAccountVOAPI(zaid)._getMembers(orgType, zaaid,
						zuids.toArray(new Long[zuids.size()]));
			} else {
				throw new IAMException(IAMException.IAMErrorCode.AGENT_CACHE_MISS_404);
			}
		} else {
			List<AccountMember> members = new ArrayList<>(zuids.size());
			ArrayList<Long> missedZuids = new ArrayList<>();

			for (long zuid : zuids) {
				String value = (String) map
						.get(MemCacheConstants.getServiceOrgMemberKey(orgType, zaaid, zuid).getKey());
				if (value == null) {
					missedZuids.add(zuid);
				} else if (!isNullValue(value)) {
					members.add(((AppServiceMember) convertToVO(value)).toAccountMember());
				}
			}
			if (!missedZuids.isEmpty()) {
				List<AccountMember> missingMembers = IAMProxy.getInstance().getAppAccountVOAPI(zaid)
						._getMembers(orgType, zaaid, missedZuids.toArray(new Long[missedZuids.size()]));
				if (missingMembers != null && !missingMembers.isEmpty())
					members.addAll(missingMembers);
			}

			return members.isEmpty() ? null : members;
		}
	}
	
	/**
	 * The body matches loadAppAccounts: the same keys, pool, conversion and backend call for
	 * misses.
	 */
	public static List<AppAccount> loadVOAppAccounts(String zaid, int orgType, String[] zaaids)throws IAMException
	{
		if(zaaids == null)
			return null;
		List<MemCacheKey>	keys = new ArrayList<>();
		for(String zaaid:zaaids)
		{
			keys.add(MemCacheConstants.getServiceOrgKey(orgType, IAMUtil.getLong(zaaid)));
		}
		Map<String,Object> map = MemCacheUtil.get(MemCacheConstants.SERVICEORG, keys.toArray(new MemCacheKey[keys.size()]));
		if(map == null)
		{
			return null;
		}
		List<AppAccount> appAccountList = new ArrayList<>(zaaids.length);
		List<Long> missingKeys = new ArrayList<Long>();
		for(String zaaid:zaaids)
		{
			String xmlString = (String)map.get(MemCacheConstants.getServiceOrgKey(orgType, IAMUtil.getLong(zaaid)).getKey());
			if(xmlString == null)
			{
				missingKeys.add(IAMUtil.getLong(zaaid));
			}
			else
			if(!isNullValue(xmlString))
			{
				appAccountList.add(((AppService) convertToVO(xmlString)).toAppAccount());
			}
		}
		
		if(!missingKeys.isEmpty())
		{
			List<AppAccount> list = IAMProxy.getInstance().getAppAccountVOAPI(zaid)._getAppAccounts(orgType, missingKeys.toArray(new Long[missingKeys.size()]));
			if(list != null)
			{
				appAccountList.addAll(list);
			}
		}
		
		
		return appAccountList;
		
	}
}
