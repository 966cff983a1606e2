// Stand-in for the persistence framework's read-only (slave) data source
// (com.adventnet.persistence.SlaveDataSource): reads go to the same database as writes here.
package com.adventnet.persistence;

import com.adventnet.ds.DataSourceBean;

public class SlaveDataSource extends DataSourceBean {
}
