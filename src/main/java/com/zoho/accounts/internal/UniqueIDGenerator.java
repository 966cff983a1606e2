/*
 * Hands out numeric IDs for named sequences, each backed by a row of the unique-ID table that
 * records how far the sequence has been reserved. init loads the sequence and range definitions
 * once, through SystemResource or by direct SQL when that yields nothing, and builds one Generator
 * per sequence, each of which reserves its first batch in the database as it is built. A Generator
 * serves IDs from an in-memory counter and reserves its next batch with a compare-and-set update
 * on the stored batch end, retrying when another writer got there first. Sequences tied to a named
 * range also move to fresh slices of that range, recorded in an audit table, and may first extend
 * a reservation by posting to the GeoDCHandler DL server. checkType reads those audit rows back to
 * tell which sequence issued a given ID.
 */
package com.zoho.accounts.internal;

import com.adventnet.ds.DataSourceBean;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResource.RESOURCE;
import com.zoho.accounts.SystemResourceProto.UniqueId;
import com.zoho.accounts.SystemResourceProto.UniqueIdRange;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.HierarchyRow;
import com.zoho.resource.ResourceException;
import com.zoho.resource.internal.ResultTableHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UniqueIDGenerator {

    /**
     * Cache of audit rows per range name, filled lazily by checkType; inside init a local array of
     * the same name shadows this field, so init never touches it.
     */
    private static HashMap<String, UniqueIdRange.UniqueIdRangeGenerationAudit[]> uniqueIdRanges = new HashMap<>(10);

    private static final Logger LOGGER = Logger.getLogger(UniqueIDGenerator.class.getName());
    /**
     * Generators by sequence name, filled by init, read by getGenerator and scanned by
     * updateDCSequenceReservation to spread a new DC reservation end.
     */
    private static Map<String, Generator> sequences = new HashMap(5);

    /**
     * Time of the last alarm, shared by every Generator, so one alarm per ten minutes covers all
     * sequences; -1 means none has been sent yet.
     */
    private static long lastAlarmSentTime = -1;
    private static boolean isInitialized = false;
    private static final int TEN_MINUTES = 600000;

    private static final HashMap<String, List<Generator>> sequenceRange = new HashMap<String, List<UniqueIDGenerator.Generator>>(5);

    /**
     * Synchronized on the class, it shares the lock with the getNext methods, so callers wait
     * while the generators are built. If anything fails, the exception is wrapped and
     * isInitialized stays false, so the next call runs the whole load again.
     */
    public synchronized static void init() {
        if (!isInitialized) {
            try {
                UniqueId[] uniqueIds = null;
                UniqueIdRange[] uniqueIdRanges = null;
                
                try {
                	// If either GETS throws a ResourceException, the arrays it would have filled
                	// stay null and are read from the tables below; a failure in the second call
                	// leaves only the ranges to be read by SQL.
                	uniqueIds = SystemResource.getUniqueIdURI().GETS();
                	uniqueIdRanges = SystemResource.getUniqueIdRangeURI().GETS();
                }
                catch(ResourceException e) {
                	// probably due to OperationNotAllowed...
                	LOGGER.log(Level.INFO,  "Probably due to OperationNotAllowed...",e);
                }
                
                DataSourceBean dsb = (DataSourceBean) BeanUtil.lookup("DataSourceBean", "system");
    			int i = 0;
    			if(uniqueIds == null){
	    			// Each row is copied column by column into a proto; BATCH_SIZE must come back
	    			// as an Integer and the other numeric columns as Longs, and a null numeric
	    			// value fails on unboxing and aborts init. A null text column becomes the
	    			// string "null" through String.valueOf.
	    			ResultTableHandler result  = dsb.executeQuery(ResultTableHandler.class, "select * from "+RESOURCE.UNIQUEID.sqlname(), new Object[] {});
	
	    			uniqueIds = new UniqueId[result.rows.size()];
	    			Map<String, Object> map;
	    			for(Object[] uniqueIdObjs :result.rows){
	    				map = result.convertToMap(uniqueIdObjs);
	    				UniqueId uniqueId = UniqueId.newBuilder()
	    						.setBatchSize((Integer)map.get(RESOURCE.UNIQUEID.BATCH_SIZE.column()))
	    						.setName(String.valueOf(map.get(RESOURCE.UNIQUEID.NAME.column())))
	    						.setUniqueIdRangeName(String.valueOf(map.get(RESOURCE.UNIQUEID.UNIQUE_ID_RANGE_NAME.column())))
	    						.setCurrentRangeMaxValue((Long)map.get(RESOURCE.UNIQUEID.CURRENT_RANGE_MAX_VALUE.column()))
	    						.setReservedByIp(String.valueOf(map.get(RESOURCE.UNIQUEID.RESERVED_BY_IP.column())))
	    						.setReservedUpto((Long)map.get(RESOURCE.UNIQUEID.RESERVED_UPTO.column())).build();
	    				uniqueIds[i] = uniqueId;
	    				i++;
	    			}
    			}
    			if(uniqueIdRanges == null){
    				// i is shared with the loop above and must restart at zero before filling the
    				// range array.
    				i=0;
    				
	    			ResultTableHandler result  = dsb.executeQuery(ResultTableHandler.class, "select * from "+RESOURCE.UNIQUEIDRANGE.sqlname(), new Object[] {});
	
	    			uniqueIdRanges = new UniqueIdRange[result.rows.size()];
	    			Map<String, Object> map;
	    			for(Object[] uniqueIdRangeObjs :result.rows){
	    				map = result.convertToMap(uniqueIdRangeObjs);
	    				UniqueIdRange uniqueIdRange = UniqueIdRange.newBuilder().setRangeSize((Long)map.get(RESOURCE.UNIQUEIDRANGE.RANGE_SIZE.column())).setRangeResetThreshold((Long)map.get(RESOURCE.UNIQUEIDRANGE.RANGE_RESET_THRESHOLD.column())).setDcRangeResetThreshold((Long)map.get(RESOURCE.UNIQUEIDRANGE.DC_RANGE_RESET_THRESHOLD.column())).setDcReservedUpto((Long)map.get(RESOURCE.UNIQUEIDRANGE.DC_RESERVED_UPTO.column())).setUniqueIdRangeName(String.valueOf(map.get(RESOURCE.UNIQUEIDRANGE.UNIQUE_ID_RANGE_NAME.column()))).build();
	    				uniqueIdRanges[i] = uniqueIdRange;
	    				i++;
	    			}
    			}
                // Each sequence is linked to the first range whose name equals its
                // UNIQUE_ID_RANGE_NAME; a null, empty or unmatched name leaves range null, and
                // that generator then never switches ranges.
                for (UniqueId uniqueId : uniqueIds) {
                	LOGGER.log(Level.INFO, "@@UniqueIDGenerator Unique Id :", uniqueId);
                	UniqueIdRange range = null;
                	if(uniqueId.getUniqueIdRangeName() != null && uniqueId.getUniqueIdRangeName().isEmpty() == false){
                		for(UniqueIdRange uniqueIdRange :uniqueIdRanges){
                			if(uniqueIdRange.getUniqueIdRangeName().equals(uniqueId.getUniqueIdRangeName())){
                				range = uniqueIdRange;
                				break;
                			}
                		}
                	}
                	// Building the Generator already reserves a batch in the database, so init
                	// performs one reservation per sequence.
                	Generator g = new Generator(uniqueId, range);
                    // Generators that share a range are grouped under its name, with a list
                    // created the first time a range name is seen.
                    if(range != null) {
                    	List<Generator> l = sequenceRange.get(range.getUniqueIdRangeName());
                    	if(l == null ) {
                    		l = new ArrayList<UniqueIDGenerator.Generator>(5);
                    		sequenceRange.put(range.getUniqueIdRangeName(), l);
                    	}
                    	l.add(g);
                    }
                    // A later sequence with the same name replaces the earlier one in the map.
                    sequences.put(uniqueId.getName(), g);
                }
                isInitialized = true;
            } catch (Exception e) {
                throw new RuntimeException("Error in initializing UniqueIDGenerator", e);
            }
            LOGGER.fine("@@@@@ UniqueIDGenerator @@@@@");
        }

    }

    /**
     * Calls init on every lookup so the first caller triggers the load; after that init returns at
     * once. A name with no sequence yields null from the map.
     */
    private static Generator getGenerator(String generatorName) {
        init();
        return (sequences.get(generatorName));
    }

    /**
     * Each entry point is synchronized on the class, so ID hand-out, batch refresh and init never
     * overlap within this class loader; the named sequence must exist in the unique-ID table.
     */
    public synchronized static Long getNextZID() {
        return (getGenerator("ZID").getNextLong());
    }

    public synchronized static Long getNextClientID() {
        return (getGenerator("CLIENTZID").getNextLong());
    }

    public synchronized static Long getNextLongID() {
        return (getGenerator("defaultlong").getNextLong());
    }

    public synchronized static Long getNextDefaultLongID() {
        return (getGenerator("defaultlong1").getNextLong());
    }

    /**
     * Serves one sequence: the counter walks the current batch, which ends at reservedUpto, and
     * updateSequenceGenerator swaps in a new batch whenever getNextLong finds the batch or the
     * range nearly used up.
     */
    public static class Generator {
        /**
         * Mutable working copies of the stored protos, updated after each successful reservation;
         * uniqueIdRange stays null for a sequence without a range.
         */
        UniqueId.Builder uniqueId = null;
        UniqueIdRange.Builder uniqueIdRange = null;
        /**
         * Next value to hand out; it is null until the first reservation completes and is
         * replaced, not advanced, on each new batch.
         */
        private AtomicLong longSequenceNumber;
        private final static int MAX_TRIES = 10;

        public Generator() {
        }

        /**
         * The local IP is stamped into reservedByIp before the first reservation so every row this
         * generator writes names this host.
         */
        public Generator(UniqueId uniqueId, UniqueIdRange range) {
        	this.uniqueId = uniqueId.toBuilder();
            if(range != null){
            	this.uniqueIdRange = range.toBuilder();
            }
            this.uniqueId.setReservedByIp(Util.getIpAddress());
            updateSequenceGenerator();
        }

        /**
         * Example: with reservedUpto 1000 and batch size 100 the counter starts at 901; IDs 901 to
         * 998 are returned, and when 999 is drawn (999 > 998) a new batch is reserved and its
         * first value returned, so the last two numbers of every batch are never issued.
         */
        public Long getNextLong() {
            long id  = longSequenceNumber.getAndIncrement();
			if(id > ( uniqueId.getReservedUpto() - 2)){
            	updateSequenceGenerator();
            	id  = longSequenceNumber.getAndIncrement();
            }
            // Example: with a range maximum of 5000 and a reset threshold of 200, drawing 4801
            // gives 5001 > 5000 and forces another reservation; the rest of the current batch is
            // dropped, and the new batch moves to a new range once its end reaches the maximum.
            if(uniqueIdRange != null && ( id + uniqueIdRange.getRangeResetThreshold()) > uniqueId.getCurrentRangeMaxValue()){
            	updateSequenceGenerator();
            	id  = longSequenceNumber.getAndIncrement();
            }
        	return id;
        }
                /**
                 * Asks the DL server for twice the range size and, on a positive reply, moves
                 * DC_RESERVED_UPTO to the reply's end, but only if the stored value still equals
                 * old_rc_upto. It returns the reply, whose start the caller uses, or null when the
                 * reservation could not be made.
                 */
                private JSONObject updateDCSequenceReservation(long old_rc_upto)
                {
                    JSONObject jsonObj = null;
                    try
                    {
                        String json = CSUtil.connectAndPost(GeoDCHandler.getDLServerURL() + "uniqueid/" + uniqueIdRange.getUniqueIdRangeName(), 2000, "{\"location\":\"in\",\"batch_size\":\"" + (2 * uniqueIdRange.getRangeSize()) + "\"}", Util.getIpAddress(), null, "application/json");
                        jsonObj = new JSONObject(json);
                        if (jsonObj.optBoolean("status"))
                        {
                            DataSourceBean dsb = (DataSourceBean) BeanUtil.lookup("DataSourceBean", "system");
                            // Compare-and-set on the old DC end: if another writer already moved
                            // it, no row changes and the reply is rejected by the throw below.
                            int rangeRows = dsb.executeUpdate("update IAMUniqueIDRange set DC_RESERVED_UPTO=? where UNIQUE_ID_RANGE_NAME=? and DC_RESERVED_UPTO = ?", new Object[]
                            {
                                AccountsUtil.getLong(jsonObj.get("end")), uniqueId.getUniqueIdRangeName(), old_rc_upto
                            });
                            if (rangeRows > 0)
                            {
                               
                                LOGGER.log(Level.SEVERE, "@@@!!Got a range for {0} {1}", new Object[]
                                {
                                    Thread.currentThread().getName(), json
                                });

                                // Every generator on the same range gets the new DC end in memory,
                                // so its next threshold check sees the extended reservation
                                // without asking the server again.
                                for (Map.Entry<String, Generator> gen : sequences.entrySet())
                                {

                                    if (gen.getValue().uniqueIdRange != null && gen.getValue().uniqueIdRange.getUniqueIdRangeName().equals(uniqueIdRange.getUniqueIdRangeName()))
                                    {
                                        gen.getValue().uniqueIdRange.setDcReservedUpto(AccountsUtil.getLong(jsonObj.get("end")));
                                    }
                                }
                            } else
                            {
                                throw new RuntimeException("didnt update properly:::" + AccountsUtil.getLong(jsonObj.get("end")) + "::nn:" + uniqueIdRange.getDcReservedUpto());
                            }
                        } else
                        {
                            throw new RuntimeException("DC reservation refused:::" + json);
                        }
                    } catch (Exception e)
                    {
                        // No reply is handed back for a failed reservation, so the caller keeps
                        // its block and never moves to an unrecorded start.
                        jsonObj = null;
                        LOGGER.log(Level.SEVERE, "Trying to update the UniqueIDGenerator for {0} {1}", new Object[]
                        {
                            uniqueId.getName(), e
                        });
                        // The counter is null while the constructor makes the first reservation,
                        // so a failure then returns null instead of throwing; later failures throw
                        // only once the counter has reached the in-memory DC end.
                        if (longSequenceNumber != null && longSequenceNumber.get() >= uniqueIdRange.getDcReservedUpto())
                        {
                            LOGGER.log(Level.SEVERE, "Critical failure when doing DC ID reservation for {0} {1} time", new Object[]
                            {
                                uniqueId.getName()
                            });
                            throw new RuntimeException(e);
                        }
                    }
                    return jsonObj;
                }

                /**
                 * Reserves the next batch in up to MAX_TRIES rounds. Each round reads the stored
                 * row and writes the new end only if the row still holds the value it read, so
                 * concurrent writers never get the same batch; a lost race simply starts another
                 * round with fresh data.
                 */
                private void updateSequenceGenerator() {
                    boolean updated = false;
                    int tries = 0;
                    try {
                        int batchsize = uniqueId.getBatchSize();
                        long reservedUpto = uniqueId.getReservedUpto();
                        long rangeMax = -1;
                        long newRange = -1;
                        DataSourceBean dsb = (DataSourceBean) BeanUtil.lookup("DataSourceBean", "system");
                        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence", "system");
                        for (tries = 0; tries < MAX_TRIES; ++tries) {
                            if (tries > 1) {
                                LOGGER.log(Level.INFO, "Trying to update the UniqueIDGenerator for {0} {1} time", new Object[]{uniqueId.getName(), tries});
                            }

                            ResultTableHandler queryResult = dsb.executeQuery(ResultTableHandler.class, "select * from " + RESOURCE.UNIQUEID.sqlname() + " where NAME = ?", new Object[]{uniqueId.getName()});
                            Map map = queryResult.getMap();
                            // No stored row yet: this generator creates it, claiming the first
                            // batch up to reservedUpto + batchsize, through the persistence API
                            // when the system property is "true" and by plain SQL otherwise.
                            if ((map == null) || (map.isEmpty())) {
                                LOGGER.log(Level.FINER, "No Entry present for sequence {0}", uniqueId.getName());
                                // reservedUpto grows on every round that takes this branch, so a
                                // failed insert followed by a retry claims one more batch than the
                                // last attempt.
                                reservedUpto += batchsize;
                                if ("true".equalsIgnoreCase(System.getProperty("mickey.replace.hardcoded.query"))) {
                                    SelectQuery selectquery = new SelectQueryImpl(Table.getTable(RESOURCE.UNIQUEID.sqlname()));
                                    selectquery.addSelectColumn(Column.getColumn(RESOURCE.UNIQUEID.sqlname(), "*"));

                                    Row row = new HierarchyRow(RESOURCE.UNIQUEID.sqlname());
                                    row.set(RESOURCE.UNIQUEID.NAME.column(), uniqueId.getName());
                                    row.set(RESOURCE.UNIQUEID.BATCH_SIZE.column(), batchsize);
                                    row.set(RESOURCE.UNIQUEID.RESERVED_UPTO.column(), reservedUpto);
                                    row.set(RESOURCE.UNIQUEID.RESERVED_BY_IP.column(), uniqueId.getReservedByIp());

                                    DataObject dO = persistence.get(selectquery);
                                    dO.addRow(row);
                                    try {
                                        persistence.update(dO);
                                        updated = true;
                                        break;
                                    } catch (DataAccessException e) {
                                        LOGGER.log(Level.WARNING, "Unable to insert column through mickey interface at UniqueId table ", e);
                                    }
                                } else {
                                    int rows = dsb.executeUpdate("insert into " + RESOURCE.UNIQUEID.sqlname() + " (NAME, BATCH_SIZE, RESERVED_UPTO, RESERVED_BY_IP) values (?,?,?,?)", new Object[]{uniqueId.getName(), batchsize, reservedUpto, uniqueId.getReservedByIp()});
                                    if (rows > 0) {
                                        updated = true;
                                        break;
                                    }
                                }
                                // A failed insert goes back to the read, which finds the row if
                                // another writer created it meanwhile.
                                continue;
                            }
                            boolean newRangeAssigned = false;
                            LOGGER.log(Level.FINER, "Entry already present for sequence {0}", uniqueId.getName());
                            // The stored batch end and batch size override the in-memory ones, so
                            // a batch-size change in the table takes effect at the next
                            // reservation.
                            Long curBatchEnd = (Long) map.get(RESOURCE.UNIQUEID.RESERVED_UPTO.column());
                            batchsize = (Integer) map.get(RESOURCE.UNIQUEID.BATCH_SIZE.column());
                            reservedUpto = curBatchEnd + batchsize;

                            // Moving to a new range: with a stored range end of 10000, range size
                            // 5000 and batch 100, newRange is 15000, reservedUpto becomes 10100
                            // and the counter later starts at 10001.
                            if ((uniqueIdRange != null) && (reservedUpto >= uniqueId.getCurrentRangeMaxValue())) {
                                newRangeAssigned = true;
                                ResultTableHandler uidRange = dsb.executeQuery(ResultTableHandler.class, "select RESERVED_UPTO,DC_RESERVED_UPTO from " + RESOURCE.UNIQUEIDRANGE.sqlname() + " where UNIQUE_ID_RANGE_NAME = ?", new Object[]{uniqueIdRange.getUniqueIdRangeName()});
                                Map res = uidRange.getMap();
                                rangeMax = (Long) res.get(RESOURCE.UNIQUEIDRANGE.RESERVED_UPTO.column());

                                newRange = rangeMax + uniqueIdRange.getRangeSize();
                                reservedUpto = newRange - uniqueIdRange.getRangeSize() + batchsize;

                              // When the new range end comes within the DC reset threshold of the
                              // in-memory DC end, a DC reservation is made first; its start then
                              // replaces the locally computed range start.
                              if ((GeoDCHandler.isGeoDCHandlerEnabled()) && (GeoDCHandler.isGeoDCUniqueIDGenerationOn()) && (newRange >= (uniqueIdRange.getDcReservedUpto() - uniqueIdRange.getDcRangeResetThreshold()))) {
                                    JSONObject json = updateDCSequenceReservation((Long) res.get(RESOURCE.UNIQUEIDRANGE.DC_RESERVED_UPTO.column()));
                                    if (json != null) {
                                        reservedUpto = AccountsUtil.getLong(json.get("start")) + batchsize;
                                        newRange = AccountsUtil.getLong(json.get("start")) + uniqueIdRange.getRangeSize();
                                    }
                                } 
                            }
                            else {
                                newRangeAssigned = false;
                                // Staying in the current range keeps the stored maximum unchanged.
                                newRange = (Long) map.get(RESOURCE.UNIQUEID.CURRENT_RANGE_MAX_VALUE.column());
                            }
                            LOGGER.log(Level.FINER, "Current batch end for  sequence {0} is {1}", new Object[]{uniqueId.getName(), curBatchEnd});

                            int rows = 0;
                            // Sets the same three columns through the persistence API, with
                            // criteria on NAME and RESERVED_UPTO; a DataAccessException leaves
                            // rows at 0 and starts another round.
                            if ("true".equalsIgnoreCase(System.getProperty("mickey.replace.hardcoded.query"))) {
                                UpdateQuery s = new UpdateQueryImpl(RESOURCE.UNIQUEID.sqlname());
                                Criteria c = new Criteria(new Column(RESOURCE.UNIQUEID.sqlname(), RESOURCE.UNIQUEID.NAME.column()), uniqueId.getName(), 0);
                                c = c.and(new Criteria(new Column(RESOURCE.UNIQUEID.sqlname(), RESOURCE.UNIQUEID.RESERVED_UPTO.column()), curBatchEnd, 0));
                                s.setCriteria(c);
                                s.setUpdateColumn(RESOURCE.UNIQUEID.RESERVED_UPTO.column(), reservedUpto);
                                s.setUpdateColumn(RESOURCE.UNIQUEID.CURRENT_RANGE_MAX_VALUE.column(), newRange);
                                s.setUpdateColumn(RESOURCE.UNIQUEID.RESERVED_BY_IP.column(), uniqueId.getReservedByIp());
                                try {
                                    rows = persistence.update(s);
                                } catch (DataAccessException e) {
                                    LOGGER.log(Level.WARNING, "Unable to update column through mickey interface at UniqueId table ", e);
                                }
                            } else {
                                // Compare-and-set on the batch end that was read: zero rows means
                                // another writer advanced the sequence, and the loop retries.
                                rows = dsb.executeUpdate("update " + RESOURCE.UNIQUEID.sqlname() + " set RESERVED_UPTO = ?, RESERVED_BY_IP = ?, CURRENT_RANGE_MAX_VALUE = ? where NAME = ? and RESERVED_UPTO = ?", new Object[]{reservedUpto, uniqueId.getReservedByIp(), newRange, uniqueId.getName(), curBatchEnd});
                            }
                            if (rows > 0) {
                                if ((uniqueIdRange != null) && (newRangeAssigned)) {
                                    // A new range is recorded as an audit row from its first ID
                                    // base (reservedUpto - batchsize) to newRange, and the shared
                                    // range end is moved from rangeMax to newRange only if it was
                                    // not moved meanwhile.
                                    int auditRows = dsb.executeUpdate("insert into IAMUIDRangeGenerationAudit (" + "UNIQUE_ID_RANGE_NAME" + ", " + "UNIQUE_ID_NAME" + ", " + "RESERVED_FROM" + ", " + "RESERVED_TO" + ", " + "RESERVED_BY_IP" + ", " + "CREATED_TIME" + ") values (?, ?, ?, ?, ?, ?)", new Object[]{uniqueIdRange.getUniqueIdRangeName(), uniqueId.getName(), Long.valueOf(reservedUpto - batchsize), newRange, uniqueId.getReservedByIp(), System.currentTimeMillis()});
                                    int rangeRows = dsb.executeUpdate("update IAMUniqueIDRange set RESERVED_UPTO=? where UNIQUE_ID_RANGE_NAME=? and RESERVED_UPTO = ?", new Object[]{newRange, uniqueId.getUniqueIdRangeName(), rangeMax});
                                    // Anything other than exactly one row in each write ends the
                                    // reservation with an exception, after the unique-ID row has
                                    // already been updated.
                                    if ((auditRows != 1) || (rangeRows != 1)) {
                                        throw new Exception("Error while updating the UniqueIDRange. IAMUIDRangeGenerationAudit : " + auditRows + ", " + "IAMUniqueIDRange" + " :" + rangeRows);
                                    }
                                }
                                updated = true;
                                break;
                            }

                        }

                        // These fields are set only once a try has reserved the batch, so a
                        // failed refresh keeps the end of the batch this node owns.
                        if (updated) {
                            this.uniqueId.setBatchSize(batchsize).setReservedUpto(reservedUpto);
                            this.uniqueId.setCurrentRangeMaxValue(newRange);
                            // The counter restarts at the first number of the new batch:
                            // reservedUpto 10100 with batch 100 gives 10001.
                            longSequenceNumber = new AtomicLong(reservedUpto - batchsize + 1);
                        } else {
                            throw new RuntimeException("Max number of retry attempts exceeded in sequence generation of " + uniqueId.getName());
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                        // The throw for exhausted retries lands here too, so it is logged and may
                        // raise an alarm before being wrapped again.
                        if ((lastAlarmSentTime == -1) || (lastAlarmSentTime + TEN_MINUTES < System.currentTimeMillis())) {
                            lastAlarmSentTime = System.currentTimeMillis();
                            String msg = "Exception while generating Sequence.";
                            Util.sendAlarm(msg, ex.getMessage());
                        }
                        throw new RuntimeException(ex);
                    }
                }
    }

    /**
     * Returns true only when id parses as a long and lies strictly inside an audit range issued
     * for the sequence named uniqueIdType; a non-numeric id gives false with no lookup.
     */
    public static boolean checkType(String id, String uniqueIdType) throws ResourceException{
    	Long longId = null;
    	try{
    		longId = Long.valueOf(id);
    	}
    	catch(Exception e){
    		longId = null;
    	}
        if (longId != null) {
        	String rangeName = getGenerator(uniqueIdType).uniqueId.getUniqueIdRangeName();
        	// Audit rows are cached per range name, so sequences sharing a range share one entry.
        	UniqueIdRange.UniqueIdRangeGenerationAudit[] ranges = uniqueIdRanges.get(rangeName);
    		boolean fetchNewRange  = true;
    		// A cache miss fetches fresh rows, and fetchNewRange is cleared because data just
    		// fetched cannot be stale.
    		if(ranges == null) {
    			fetchNewRange = false;
    			ranges = SystemResource.getUniqueIdRangeGenerationAuditURI(rangeName).GETS();
    			uniqueIdRanges.put(rangeName, ranges);
    		}
        	if(ranges!= null){
	        	for(UniqueIdRange.UniqueIdRangeGenerationAudit range:ranges){
	        		// Both bounds are exclusive: with a range from 1000 to 6000, 3000 matches but
	        		// 1000 and 6000 do not.
	        		if(range.getReservedFrom() < longId && range.getReservedTo() > longId){
	        			if(range.getUniqueIdName().equals(uniqueIdType)){
	        				return true;
	        			}
	        		}
	        		// If any cached range ends above id, the cache already covers it and no
	        		// refetch is needed.
	        		if(	fetchNewRange && range.getReservedTo() > longId){
	        			fetchNewRange = false;
	        		}
	        	}
	        	// The id lies beyond every cached range, so it may come from a range created after
	        	// caching; the entry is cleared and the call repeats once, taking the fetch path
	        	// where fetchNewRange starts false, which ends the recursion.
	        	if(	fetchNewRange ){
    				uniqueIdRanges.put(rangeName,null);
	        		// to fetch new range of UID if the id belongs to a newly created range.
	        		return UniqueIDGenerator.checkType(id, uniqueIdType);
	        	}
        	}
        }
        return false;
    }
}
