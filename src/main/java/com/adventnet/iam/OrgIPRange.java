/*
 * Allowed IP ranges for an organization and role, filled from a column map; ZOID and roleId keep
 * -1 when absent because their current values are passed as the fallbacks.
 */
package com.adventnet.iam;

import java.util.List;
import java.util.Map;

public class OrgIPRange extends VO
{
    private long ZOID = - 1;
    private int roleId = -1;
    private List<IPRange> ipRanges = null;

    public OrgIPRange(Map<String, Object> data)
    {
        initialize(data);
    }

    public OrgIPRange(){}

    @Override
    public void initialize(Map<String, Object> data)
	{
		super.initialize(data);
        ZOID = getLong(data, "ZOID", ZOID);
        roleId = getInteger(data, "ROLE_ID", roleId);
        // Unchecked cast of the list; the field is null when the class-named entry is absent.
        ipRanges = (List<IPRange>) data.get("com.adventnet.iam.IPRange");
    }

    public long getZOID()
    {
        return ZOID;
    }

    public void setZOID(long ZOID)
    {
        this.ZOID = ZOID;
    }

    public int getRoleId()
    {
        return roleId;
    }

    public void setRoleId(int roleId)
    {
        this.roleId = roleId;
    }

    public List<IPRange> getIPRanges()
    {
        return ipRanges;
    }

}
