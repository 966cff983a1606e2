/*
 * Trims a user's OAuth tokens down to a per-client limit in a background task. Callers use
 * enqueueAccessToken or enqueueRefreshToken, which submit an instance to the audit executor unless
 * the server is in read-only mode, and runTask then picks a trimming path by token type. The
 * access path reads a cached count for one refresh token and, above the allowed limit, deletes the
 * oldest access tokens issued under it. The refresh path counts the user's refresh tokens for the
 * client, then audits and deletes the oldest surplus, at most 100 per run. Failures are logged
 * rather than thrown to callers.
 */
package com.zoho.accounts.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.data.DBUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;
import com.zoho.resource.util.RESTConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OAuthTokenThrottler extends TaskRunnable 
{
	private static final Logger LOGGER = Logger.getLogger(LastLoginTimeUpdater.class.getName());

	/**
	 * Chooses which trimming path runTask follows; only the two enqueue methods set it.
	 */
	private static enum TokenType {
		ACCESS_TOKEN, REFRESH_TOKEN
	}

	/**
	 * Default access-token limit for a non-internal client when the client has no usable
	 * allowed-access-token property.
	 */
	private static int externalAccessThreshold = 15;

	private static int internalAccessThreshold = 30;
	
	/**
	 * Default refresh-token limit per user and client, used when the client property is absent or
	 * resolves to -1.
	 */
	private static int refreshTokenThreshold = 20;
	
	private String clientId;
	private String zuid;
	private String spaceID;
	private boolean isInternal;
	private TokenType tokenType;
	/**
	 * Set only for access-token tasks; refresh-token tasks pass null here, and removeAccessToken
	 * returns at once on null.
	 */
	private String refreshToken;
	private String ipAddress;

	@Override
	public void runTask() 
	{
		// A null tokenType matches neither branch, so the task then does nothing.
		if(this.tokenType == TokenType.REFRESH_TOKEN) 
		{
			this.removeRefreshToken();
		}
		else if(this.tokenType == TokenType.ACCESS_TOKEN) 
		{
			this.removeAccessToken();
		}
	}

	public static  int getRefreshTokenThreshold() 
	{
		return refreshTokenThreshold;
	}
	
	public static  int getIntAccessTokenThreshold() 
	{
		return internalAccessThreshold;
	}
	
	public static  int getExtAccessTokenThreshold() 
	{
		return externalAccessThreshold;
	}
	
	/**
	 * Only stores the values; no lookups happen until runTask runs on the executor thread.
	 */
	public OAuthTokenThrottler(String spaceid, String clientid, String userZuid, boolean isinternal, TokenType type, String refreshToken, String ipAddress) 
	{
		this.clientId = clientid;
		this.zuid = userZuid;
		this.isInternal = isinternal;
		this.spaceID = spaceid;
		this.tokenType = type;
		this.refreshToken = refreshToken;
		this.ipAddress = ipAddress;
	}

	public void removeAccessToken() 
	{
		try {
			if(this.refreshToken == null) {
				return;
			}
			// The count comes from the optional cache pool, and a missing entry means no trimming,
			// so the cache gates the database query below.
			MemCacheKey key = MemCacheConstants.getOauthRefreshTokenCount(this.refreshToken);
			String cc = (String) MemCacheUtil.getValue(MemCacheConstants.OPTIONAL_POOL, key);
			if(cc == null) {
				return;
			}
			OAuthResourceProto.OAuthAppGroup.OAuthClient oauthclient = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(this.clientId), this.clientId, false);
			
			String prop = OAuth2Util.getClientPropertyValue(oauthclient, AccountsInternalConst.OAuthClientPropertiesConstants.ALLOWED_ACCESS_TOKEN.getOAuthClientProperty());
			// -1 means no client-specific limit, both when the property is missing and when
			// IAMUtil.getInt yields -1.
			int thresold = -1;
			if(prop != null) {
				thresold = IAMUtil.getInt(prop);
			}
			if(thresold == -1) {
				thresold = isInternal ? internalAccessThreshold : externalAccessThreshold;
			}
			
			// A non-numeric cached value makes parseInt throw; the outer catch only logs it.
			int tokenCount = Integer.parseInt(cc);
			// Example: an internal client with no property has a limit of 30, so a count of 31
			// proceeds and a count of 30 returns here.
			if(tokenCount <= thresold) {
				return;
			}
			
			List<String> selectTableNames = new ArrayList<>();
		    selectTableNames.add(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.sqlname());
		    String utTableName = OAuthResource.RESOURCE.OAUTHACCESSTOKEN.sqlname();
		    Criteria c1 = new Criteria(Column.getColumn(utTableName, OAuthResource.RESOURCE.OAUTHACCESSTOKEN.REFRESH_TOKEN.column().toUpperCase()), this.refreshToken, com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType());
		    	
			SelectQuery selectQuery = QueryConstructor.get(selectTableNames, c1);
			// Ascending creation time puts the oldest tokens first, so the loop below removes the
			// oldest ones.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(utTableName, OAuthResource.RESOURCE.OAUTHACCESSTOKEN.CREATED_TIME.column().toUpperCase()),true)); 
			
			// The group comes from the refresh token value; an unknown group is accepted only if
			// its account is a client account, otherwise resourceGroup stays null.
			String groupID = OAuth2Util.getOAuthGroupForAccessTokenHash(this.refreshToken);
			OAuth2Util.OAuthAppGroup group = OAuth2Util.OAuthAppGroup.valueByGroupID(groupID, true);
			String resourceGroup = null;
			if(group == null) {
				try {
					AccountsProto.Account acc = Accounts.getAccountURI(groupID).GET();
					if(acc != null && AccountsConstants.AccountType.CLIENT.name().toLowerCase().equalsIgnoreCase(acc.getAccountType())) {
						//client account group
						resourceGroup = groupID;
					}					
				} catch (ResourceException e) {
					LOGGER.log(Level.SEVERE, "NOT an oauth space", e);
					return;
				}
			}
			else {
				resourceGroup = group.getSpaceName();
			}
			// At most 1000 rows are fetched, so size below never exceeds 1000.
			selectQuery.setRange(new Range(0, 1000));
			@SuppressWarnings("deprecation")
			DataObject dataObject = DBUtil.getDataObject(resourceGroup, OAuthResource.getOAuthAccessTokenURI(groupID, "_@DOUBLE_SLASH@"), selectQuery);
			if(dataObject == null || dataObject.isEmpty()) {
				return;
			}
			Iterator<Row> rows = dataObject.getRows(utTableName);
			int size = dataObject.size(utTableName), deletedCount = 0;
			if(size > thresold) {
				// Deletes rows until exactly the limit remains among the fetched rows. Example: 35
				// rows with a limit of 30 removes the 5 oldest.
				while(rows.hasNext() && (size-deletedCount) > thresold) {
					Row row = rows.next();
					deletedCount++;
					// The delete is addressed by this task's spaceID and clientId, not by the
					// groupID used for the query.
					OAuthResource.getOAuthAccessTokenURI(this.spaceID, this.clientId, row.get(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.ACCESS_TOKEN.column())).DELETE();
				}
			}
			else {
				return;
			}			
		} 
		catch(Exception e) 
		{
			LOGGER.log(Level.WARNING, "@@@@@OAUTHTOKENTHROTLER: Exception while executing task :: {0}", e);
		}
	}

	@SuppressWarnings("unchecked")
	public void removeRefreshToken() 
	{
		try {
			
			OAuthResource.OAuthRefreshTokenURI.OAuthRefreshTokenURIQueryString tokenURI = OAuthResource.getOAuthRefreshTokenURI(this.spaceID, this.clientId).getQueryString().setCriteria(new com.zoho.resource.Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, this.zuid));
			// The count covers every refresh token of this user for this client, because of the
			// USER_ZID criteria.
			int cc = (int) OAuthResource.getOAuthRefreshTokenURI(this.spaceID, this.clientId).getQueryString().setCriteria(new com.zoho.resource.Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, this.zuid)).build().COUNT();
			
			int thresold = refreshTokenThreshold;
			OAuthResourceProto.OAuthAppGroup.OAuthClient oauthclient = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(this.clientId), this.clientId, false);
			String prop = OAuth2Util.getClientPropertyValue(oauthclient, AccountsInternalConst.OAuthClientPropertiesConstants.ALLOWED_REFRESH_TOKEN.getOAuthClientProperty());
			if(prop != null) {
				int nthresold = IAMUtil.getInt(prop);
				// A property that resolves to -1 keeps the default of refreshTokenThreshold.
				thresold = nthresold != -1 ? nthresold : thresold;
			}
			if(cc > thresold) {			
				// Example: 25 tokens with a limit of 20 gives 5. The cap of 100 on the next line
				// leaves a larger surplus, such as 500 tokens, for later runs.
				int limit = (cc - thresold);
				limit = limit > 100 ? 100 : limit;
				// tokenURI keeps the user criteria, and ascending creation time with a limit
				// fetches just the oldest surplus tokens.
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[] tok = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[]) tokenURI.setOrderBy(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.CREATED_TIME.column(), true).setLimit(0, limit).build().GETS();
				// Runs when the fetched rows differ from the count; the task stops if fewer rows
				// than the limit came back.
				if(limit != tok.length) {
					LOGGER.log(Level.SEVERE, "Refresh Token Throttler count mismatch actual count::"+tok.length+" count got from count query "+cc+" token Uri "+tokenURI);
					if(tok.length < thresold) {
						return;
					}
					limit = ((tok.length - thresold) > 100 ? 100 : (tok.length - thresold));
				}
				for(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken token : tok) {
					OAuthResource.OAuthRefreshTokenURI tokenUri = OAuthResource.getOAuthRefreshTokenURI(this.spaceID, this.clientId, token.getRefreshToken());
					// The header marks auditing as already handled, matching the explicit
					// auditOAuth call below, which records the throttler removal reason before the
					// delete.
					tokenUri.addHeader(RESTConstants.HTTPHeader.AUDITING_DONE, "true");
					String zaid = CSUtil.getZAIDFromZuid(zuid.toString());
					OAuth2Util.auditOAuth("AaaServer", oauthclient.getClientZid(), oauthclient.getClientType(), this.zuid, zaid, this.ipAddress, token.getRefreshToken(), AccountsInternalConst.OAuthTokenRevokeReason.removal_by_throttler.getReason(), OAuthTokenThrottler.class.getName(), AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.DELETE_REFRESH, System.currentTimeMillis(), null);
					tokenUri.DELETE();	
				}
			}
		} 
		catch(ResourceException e) 
		{
			// Only ResourceException is caught here, so other runtime exceptions reach the
			// executor.
			LOGGER.log(Level.WARNING, "@@@@@OAUTHTOKENTHROTLER: Exception while executing task :: {0}", e);
		}
	}

	public static void enqueueAccessToken(String spaceID, String clientZid, String zuid, boolean isInternal, String refreshtoken, String ipAddress) 
	{
		try
		{
			// In read-only mode no task is submitted at all, since the task deletes tokens.
			if(!com.zoho.accounts.internal.util.Util.isReadOnlyMode()) {
				TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(new OAuthTokenThrottler(spaceID, clientZid, zuid, isInternal, TokenType.ACCESS_TOKEN, refreshtoken, ipAddress));
			}			
		}
		catch(Exception e)
		{	
			LOGGER.log(Level.WARNING,"@@@@OAUTHTOKENTHROTLER: Exception while submitting the task :: ",e);
		}
	}
	
	public static void enqueueRefreshToken(String spaceID, String clientZid, String zuid, boolean isInternal, String ipAddress) 
	{
		try
		{		
			if(!com.zoho.accounts.internal.util.Util.isReadOnlyMode()) {
				// The refresh token is null because the refresh path looks tokens up by user and
				// client instead.
				TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(new OAuthTokenThrottler(spaceID, clientZid, zuid, isInternal, TokenType.REFRESH_TOKEN, null, ipAddress));
			}			
		}
		catch(Exception e)
		{	
			LOGGER.log(Level.WARNING,"@@@@LASTLOGINTIMEUPDATER: Exception while submitting the task :: ",e);
		}
	}
}
