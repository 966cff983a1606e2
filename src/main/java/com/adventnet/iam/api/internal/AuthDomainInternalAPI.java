package com.adventnet.iam.api.internal;

/**
 * This interface manages Auth Domain APIs
 */
public interface AuthDomainInternalAPI extends AuthDomainInternalAPIAgentCache {


}
