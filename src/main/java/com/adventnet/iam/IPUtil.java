/*
 * Makes the security package IPUtil available under com.adventnet.iam without adding members.
 */
package com.adventnet.iam;

public class IPUtil extends com.adventnet.iam.security.IPUtil{
}
