/*
 * Reads the result of a select query one page at a time, so that a large table is never loaded in
 * a single call. The constructor records the first table of the query as the base table and sorts
 * by that table's auto id columns if no sort order is set. Each next() call sets the query range
 * to the following window, runs it through Persistence and then updates hasNext from how full the
 * page came back. Callers should loop while hasNext() is true and treat a null result from next()
 * as the end. Because startIndex, fetchedRowsCount and hasNext carry over between calls, one
 * instance serves a single pass.
 */
package com.zoho.accounts.ediscovery.agent.dcmigration;

import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.zoho.accounts.ediscovery.common.EDiscoveryException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DoIterator {

    private static final Logger LOGGER = Logger.getLogger(DoIterator.class.getName());
    private Persistence persistence;
    private SelectQuery sq;
    private int queryLimit;
    private int startIndex = 1;
    private DataObject dataDO = null;
    private String baseTable;
    private int fetchedRowsCount = 0;
    private boolean hasNext = true;

    public DoIterator(final Persistence per, SelectQuery sq, int queryLimit) throws Exception {
        this.persistence = per;
        this.sq = sq;
        this.queryLimit = queryLimit;
        this.baseTable = ((Table) (this.sq.getTableList().get(0))).getTableName();
        // Paging needs a stable order, so sort by the base table's auto id columns when none is given
        if (sq.getSortColumns().isEmpty()) {
            List<String> autoIDCols = DCMigrationUtil.getAutoIDColumnForSort(baseTable);
            for (String column : autoIDCols) {
                sq.addSortColumn(new SortColumn(baseTable, column, true, false));
            }
            LOGGER.log(Level.INFO, "SortColumn for table: {0}, columns:{1}", new Object[]{baseTable, autoIDCols});
        }
    }

    public int getQueryLimit() {
        return this.queryLimit;
    }

    public DataObject next() throws Exception {
        // Range starts at 1 and moves forward by the limit before the query runs. With a limit of
        // 500 the calls read rows 1 to 500, then 501 to 1000, and so on, and a failed call still
        // moves the window.
        sq.setRange(new Range(startIndex, getQueryLimit()));
        startIndex = startIndex + getQueryLimit();
        try {
            dataDO = this.persistence.get(sq);
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "@@@DCM_Agent Exception in SELECT query: {0}", sq);
            LOGGER.log(Level.WARNING, null, e);
            hasNext = false;
            dataDO = null;
            //Skip the exception if the error says the table does not exist.
            if (e.getMessage() != null && (e.getMessage().contains("does not exist") || e.getMessage().contains("doesn't exist"))) {
                LOGGER.log(Level.WARNING, "@@@DCM_Agent Skipped {0} as table does not exists", baseTable);
            } else {
                throw e;
            }
        }
        checkAndUpdateHasNext();
        // An empty page is reported as null rather than as an empty DataObject.
        if (dataDO == null || dataDO.isEmpty()) {
            return null;
        }
        return dataDO;
    }

    private void checkAndUpdateHasNext() throws EDiscoveryException {
        if (dataDO == null || dataDO.isEmpty()) {
            hasNext = false;
            return;
        }
        // A page counts as full when any table in the query returned exactly queryLimit rows. Only
        // then is another page expected and the limit added to the running count. A short page or
        // an empty page ends the pass.
        for (Table table : sq.getTableList()) {
            if (dataDO.size(table.getTableName()) == getQueryLimit()) {
                fetchedRowsCount += getQueryLimit();
                validateMaxRowsIterated();
                hasNext = true;
                return;
            }
        }
        hasNext = false;
    }

    /**
     * Fails once more than getMaxRowsCount() rows have been fetched.
     *
     * @throws EDiscoveryException
     */
    private void validateMaxRowsIterated() throws EDiscoveryException {
        if (fetchedRowsCount > getMaxRowsCount()) {
            hasNext = false;
            throw new EDiscoveryException("more than max rows iterated");
        }
    }

    /**
     * Only full pages are counted, so the pass fails on the full page that pushes the count past
     * ten million.
     */
    public int getMaxRowsCount() {
        return 10000000;
    }

    public boolean hasNext() {
        return hasNext;
    }

}
