/*
 * Adds no members and exposes exactly the AuditAPI methods under its own type.
 */
package com.adventnet.iam;

public interface AuditInternalAPI extends AuditAPI
{

}
