/*
 * A DataSource whose getDSType reports no type, returning null.
 */
package com.zoho.agent.datasource.sdp;

import com.zoho.agent.datasource.intrface.DataSource;

public class SDPZROPDataSource implements DataSource
{
    public DsType getDSType() {
        return null;
    }
}
