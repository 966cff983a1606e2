/*
 * Pairs an OAuthScope with the set of operations granted on it, held as a BitSet.
 * setAllowedOperation expands a requested operation (ALL and WRITE each cover several), checks
 * that it lies within the scope's allowed operation type and ORs it into the granted set;
 * getAsparam, getOperationsAsInt and getDescription then read that set. Until an operation is
 * granted, the readers fall back to an empty default bitset. The static isOperationAllowed
 * overloads run the same subset test on int masks.
 */
package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthTokenManager.OAuthScopeOperation;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResourceProto.App.Scope.ScopeDescriptions;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.util.I18NUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/*
 * This class is to store the scope details and the access type. This also will get the description based on locale needed.
 */
public class OAuthScopeDetails {
	private OAuthScope oauthScope;
	/**
	 * Null until an operation is granted; getters then use defaultBitset, which is never modified
	 * and stays empty.
	 */
	private BitSet operationsBitset = null;
	private BitSet defaultBitset = new BitSet();
	
	public OAuthScopeDetails(OAuthScope scp) {
		this.oauthScope = scp;
	}
	
	public OAuthScope getScope() {
		return this.oauthScope;
	}
	
	public String getScopeName() {
		return this.oauthScope.getScopeName();
	}
	
	public List<String> getDescription(HttpServletRequest request) {
		if(request == null) {
			request = IAMUtil.getCurrentRequest();
		}
		// Descriptions are chosen by the granted operations; when none has been granted yet, null
		// is passed.
		List<ScopeDescriptions>  descs  = this.oauthScope.getDescription(operationsBitset);
		List<String> retList = new ArrayList<String>();
		if (descs == null  || descs.isEmpty()) {
			retList.add(oauthScope.getDescription()); // if no description is added in xml, pick the oauthScope description
		} else {
			for (ScopeDescriptions scc : descs) {
				// I18N entries treat the stored text as a message key and fall back to the key
				// itself when no message is found.
				if(scc.getIsI18N()) {
					retList.add(I18NUtil.getMessageOrDefault(scc.getDescription(), scc.getDescription()));
				} else {
					retList.add(scc.getDescription());
				}
			}
		}
		return retList;
	}
	
	public String getGroupID() {
		return this.oauthScope.getGroupID();
	}
	
	public int getScopeType() {
		return this.oauthScope.getScopeType();
	}
	
	public String getAppName() {
		return this.oauthScope.getAppName();
	}

	/**
	 * For authorization and token request, ?param=aaaa.accounts.READ
	 * where aaaa - application, accounts - scope , READ -  operation
	 */
	public String getAsparam() { 
		StringBuilder sb = new StringBuilder();
		// Builds one app.scope.OPERATION token per operation that is both XML-configurable and
		// granted, comma-separated; for example, app aaaa and scope accounts with only READ
		// granted gives aaaa.accounts.READ.
		for(OAuthScopeOperation ops : OAuthScopeOperation.getAllValuesAsList()) {
			if (ops.isXmlConfigurable() && this.getOperationsAsBitSet().get(ops.getValue())) {
				if(sb.length() > 0) {
					sb.append(",");
				}
				sb.append(this.getAppName()).append(".").append(this.getScopeName()).append(".").append(ops.name());
			}
		}
		
		//For scope type 3, also append only the scope string in the parameter
		if (this.oauthScope.getScopeType() == 3) {
			// The comma is added only when operation tokens precede it, so a type 3 scope with no
			// granted operations yields just the scope name.
			if(sb.length() > 0) {
				sb.append(",");
			}
			sb.append(this.getScopeName());
		}
		return sb.toString();
	}
	
	public Integer getOperationsAsInt() {
		if(operationsBitset != null) {
			return AccountsUtil.toInt(operationsBitset);
		} else {
			return AccountsUtil.toInt(defaultBitset);
		}
	}
	
	public void setOpeartionBitset(BitSet operationsBitSet) {
		this.operationsBitset = operationsBitSet;
	}
	
	/**
	 * Sets the operations from their int form
	 * @param allowedOperations
	 */
	public void setOpeartionBitset(int allowedOperations) {
		this.operationsBitset = AccountsUtil.toBitSet(allowedOperations);
	}

	public BitSet getOperationsAsBitSet() {
		if(operationsBitset != null) {
			return operationsBitset;
		} else {
			return defaultBitset;
		}
	}
	
	public void setAllowedOperation(OAuthScopeOperation ops) throws OAuthException { // received from request
		// Intersects the scope's permitted operations with the request; if the result differs from
		// the request, some requested bit is not permitted, and invalid_operation_type is thrown
		// before the granted set changes.
		BitSet scopeAllowedOp = AccountsUtil.toBitSet(oauthScope.getAllowedOperationType());
		BitSet requestScopeOp = new BitSet();
		if(OAuthScopeOperation.ALL == ops) {
			for(OAuthScopeOperation oaps : OAuthScopeOperation.values()) {
				if (oaps.getIsOpeartion()) {
					requestScopeOp.set(oaps.getValue());
				}
			}
		} else if(OAuthScopeOperation.WRITE == ops) {
			for(OAuthScopeOperation oaps : OAuthScopeOperation.values()) {
				if (oaps.getIsWriteOpeartion()) {
					requestScopeOp.set(oaps.getValue());
				}
			}
		} else {
			requestScopeOp.set(ops.getValue());
		}
		scopeAllowedOp.and(requestScopeOp);
		if(scopeAllowedOp.equals(requestScopeOp)) {
			// The first grant adopts the request bitset itself; later grants accumulate with OR,
			// so repeated calls only ever add operations.
			if(operationsBitset == null) {
				this.operationsBitset = requestScopeOp;
			}
			this.operationsBitset.or(requestScopeOp);
		} else {
			throw new OAuthException(OAuthErrorCode.invalid_operation_type);
		}
	}
	
	/**
	 * Subset test that is true when every bit required by ops is in allowedOp. For allowed bits
	 * {1,2} and required {1}, the AND leaves {1}, which is equal, so the result is true; for
	 * required {0,1}, it leaves {1}, so the result is false.
	 */
	public static boolean isOperationAllowed(int allowedOp, OAuthScopeOperation ops) {
		BitSet requiredOps = new BitSet();
		BitSet allowedOps = AccountsUtil.toBitSet(allowedOp);
		if(OAuthScopeOperation.ALL == ops) {
			for(OAuthScopeOperation oaps : OAuthScopeOperation.values()) {
				if (oaps.getIsOpeartion()) {
					requiredOps.set(oaps.getValue());
				}
			}
		} else if(OAuthScopeOperation.WRITE == ops) {
			for(OAuthScopeOperation oaps : OAuthScopeOperation.values()) {
				if (oaps.getIsWriteOpeartion()) {
					requiredOps.set(oaps.getValue());
				}
			}
		} else {
			requiredOps.set(ops.getValue());
		}
		allowedOps.and(requiredOps);
		if(requiredOps.equals(allowedOps)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same subset test with both sides given as int masks; a required mask whose bitset is empty
	 * passes, because the AND leaves an empty set equal to it.
	 */
	public static boolean isOperationAllowed(int allowedOp, int requiredOp) {
		BitSet reqBitSet = AccountsUtil.toBitSet(requiredOp);
		BitSet allwdBitSet = AccountsUtil.toBitSet(allowedOp);
		allwdBitSet.and(reqBitSet);
		if(reqBitSet.equals(allwdBitSet)) {
			return true;
		}
		return false;
	}
}
