/*
 * Runs a data step after a schema change during migration, and hooks into ALTER TABLE. On a fresh
 * install, if the first alter operation adds the BASE_DOMAIN_TOKEN column to the
 * USERBASEDOMAINTOKEN table or to its "_RO" twin, it runs a follow-up UPDATE on that table through
 * a connection from RelationalAPI. Every other migration type and alter operation passes straight
 * through, and the default listener's post hook is always invoked at the end.
 */
package com.zoho.accounts.onpremise.listeners;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.zoho.accounts.Accounts;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountsM4005V1Listener extends DefaultDDChangeListener
{
    private static final Logger LOGGER = Logger.getLogger(AccountsM4005V1Listener.class.getName());

    /**
     * Delegates unchanged, so the default listener alone decides whether the alter goes ahead.
     */
    @Override
    public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception {
        return super.preInvokeForAlterTable(atq);
    }
    
    @Override
    public void postInvokeForAlterTable(AlterTableQuery atq) throws Exception
    {
    	LOGGER.info("Post Invoke for alter table has got called\n");
        // Only INSTALL migrations run the data step; every other migration type skips it.
        if(getMigrationType() == DDChangeListener.MigrationType.INSTALL)
        {
        	// Only the first alter operation is examined, so the query must carry at least one,
        	// and later operations in the same query are never checked.
        	AlterOperation ao = (AlterOperation) atq.getAlterOperations().get(0);
        	// operation type 1: add column
        	if(ao.getOperationType() == 1)
        	{
        		// Matches on SQL table name, accepting either the main table or the same name with
        		// the "_RO" suffix.
        		if(ao.getTableName().equals(Accounts.RESOURCE.USERBASEDOMAINTOKEN.sqlname()) || ao.getTableName().equals(Accounts.RESOURCE.USERBASEDOMAINTOKEN.sqlname()+"_RO"))
        		{
        			ColumnDefinition cd = (ColumnDefinition) ao.getAlterObject();
        			if(cd.getColumnName().equals(Accounts.RESOURCE.USERBASEDOMAINTOKEN.BASE_DOMAIN_TOKEN.name()))
        			{
        				// The UPDATE targets the table named by the whole query and has no WHERE
        				// clause, so it touches every row.
        				String query = "update "+atq.getTableName()+" set "+cd.getColumnName()+"= "+Accounts.RESOURCE.USERBASEDOMAINTOKEN.BASE_DOMAIN_TOKEN.name();
        				Connection conn = null;
                        try
                        {
                            // Any failure is logged and swallowed, so the migration continues and
                            // the super hook below still runs.
                            RelationalAPI relAPI = RelationalAPI.getInstance();
                            conn = relAPI.getConnection();
                            relAPI.execute(conn,query);
                        }
                        catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Unable to copy data to the base_domain_token column", ex);
                        }
                        finally {
                            try {
                                // conn stays null when getConnection itself threw, so the null
                                // check keeps the finally block from failing.
                                if(conn != null)
                                {
                                    conn.close();
                                }
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "Unable to close connection", e);
                            }
                        }
        			}
        		}
        	}
        }
        // Runs after the custom step whether that step ran, was skipped or failed.
        super.postInvokeForAlterTable(atq);
    }
}
