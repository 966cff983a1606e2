/*
 * Organization invitation that adds no state; each constructor and initialize only defer to
 * Invitation.
 */
package com.adventnet.iam;

import java.util.Map;

public class OrgInvitation extends Invitation
{
	public OrgInvitation(){}
	public OrgInvitation(long ZOID,String email,int status,long time)
	{
		super(ZOID,email,status,time);
	}
	public OrgInvitation(Map<String,Object> data)
	{
		super(data);
	}

	@Override
	public void initialize(Map<String,Object> data)
	{
		super.initialize(data);
	}
}
