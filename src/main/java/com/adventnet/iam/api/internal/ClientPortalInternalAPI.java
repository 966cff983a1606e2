package com.adventnet.iam.api.internal;

/**
 * This interface manages Client Portal APIs
 */
public interface ClientPortalInternalAPI extends ClientPortalInternalAPIAgentCache {}
