/*
 * Depth for PermissionSASUtil checks; ALL skips every check.
 */
package com.zoho.nlp.datamodel.permissions;

public enum SharingLevel 
{
	ALL ,CLUSTER ,TABLE ,COLUMN
}
