package com.zoho.acs.api;

import com.zoho.acs.common.exception.ACSException;

/**
 * Service rule key: names a group of users of a scope (for example the members of a project),
 * written like an FDK, "prd_scopeid_ruleid". Activities propagate to, and are followed by, the
 * users of the rules they are given; an activity's rule must be in the scope of its FDK.
 */
public class LRK extends FDK
{
	public LRK(String scopeId,String ruleId) { super(scopeId,ruleId); }

	LRK(String prd,String scopeId,String ruleId) { super(prd,scopeId,ruleId); }

	public static LRK parse(String lrk)throws ACSException {
		// The text rules are the same as FDK.parse. The rule id takes everything after the second
		// "_".
		FDK key = FDK.parse(lrk);
		return new LRK(key.getPrd(),key.getScopeId(),key.getItemId());
	}
}
