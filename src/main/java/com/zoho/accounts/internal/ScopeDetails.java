/*
 * Holds one OAuth scope's service name, scope name, ID, Scope proto and exposure type, together
 * with a BitSet of allowed operations. It is built either from a Scope proto, which leaves
 * operations unset, or from an OAuthScope group with an operations int. While no operation set has
 * been assigned, both operation getters fall back to a set holding only the NONE bit.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.OAuthTokenManager;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResourceProto.App.Scope;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.util.AccountsInternalConst.ScopeExposedType;

import java.util.BitSet;
import java.util.logging.Logger;

public class ScopeDetails {
	
	static final Logger LOGGER = Logger.getLogger(ScopeDetails.class.getName());
	private String serviceName = null;
	private String scope = null;
	private Scope scopeObj=null;
	private String scopeID=null;
	private BitSet operationsBitset = null;
	/**
	 * Holds only the NONE operation bit and is returned whenever operationsBitset is null.
	 */
	private BitSet defaultBitset= new BitSet();
	private ScopeExposedType scopeExposedType=null;

	
	public ScopeDetails(Scope scopeobj) throws OAuthException
	{
		serviceName = scopeobj.getParent().getAppName();
		scope = scopeobj.getScope();
		scopeID=scopeobj.getScopeId();
		scopeObj=scopeobj;
		scopeExposedType=ScopeExposedType.getScopeExposedType(scopeobj.getExposed());
		defaultBitset.set(OAuthTokenManager.OAuthScopeOperation.NONE.getValue());
	}
	
	public ScopeDetails(OAuthScope oauthScope, int operationType)
	{
		serviceName = oauthScope.getAppName();
		// Only the group's first Scope is kept as the Scope object.
		this.scopeObj = oauthScope.getScopes().get(0);
		this.scope = oauthScope.getScopeName();
		this.scopeExposedType=oauthScope.getScopeExposedType(); 
		// In this constructor the group ID, not a single scope's ID, is stored as scopeID.
		this.scopeID = oauthScope.getGroupID();
		this.operationsBitset = AccountsUtil.toBitSet(operationType);
		defaultBitset.set(OAuthTokenManager.OAuthScopeOperation.NONE.getValue());
	}
	
	public void setOpeartionBitset(BitSet operationsBitSet) throws OAuthException
	{
		this.operationsBitset =operationsBitSet;
	}
	  
	public void setScopeExposedType(ScopeExposedType scopeExposedType)
	{
		this.scopeExposedType=scopeExposedType;
	}
	
	public ScopeExposedType getScopeExposedType()
	{
		return scopeExposedType;
	}
	
	public String getServiceName() {
        return serviceName;
    }

    public String getScope() {
        return scope;
    }
    
    public Scope getScopeObject() {
    		return scopeObj;
    }
    
    public String getScopeID(){
    	return scopeID;
    }

	/**
	 * Returns the stored BitSet itself, so a caller that changes it also changes this object's
	 * state, including the shared default when nothing was set.
	 */
	public BitSet getOperationsAsBitSet() {
		if(operationsBitset!=null)
		{
    	return this.operationsBitset;
		}
		return defaultBitset;
	}

	public int getOperationsAsInt() {
		if(operationsBitset!=null) {
			return AccountsUtil.toInt(this.operationsBitset);
		}
		else {
			return AccountsUtil.toInt(defaultBitset);
		}
	}
	
	/**
	 * Replaces any existing operations with those converted from the int.
	 */
	public void operationBitSet(int allowedOperations) {
		operationsBitset = AccountsUtil.toBitSet(allowedOperations);
	}
	
	/**
	 * Merges instead of replacing: bits already set stay set and the new ones are added. When
	 * nothing was set yet, it starts from an empty set, not from the NONE default.
	 */
	public void setUpdatedOperationBitSet(int allowedOperations){
						
		BitSet newBitset = AccountsUtil.toBitSet(allowedOperations);
		if(this.operationsBitset == null){
			operationsBitset = new BitSet();
		}
		this.operationsBitset.or(newBitset);
	}

	
}
