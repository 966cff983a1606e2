/*
 * Imports exported data so that each migrated id keeps its offset and moves into the current
 * user's id block, instead of being remapped one by one. The converter is derived from the last
 * exported auto id and is used by getNewUHV and getEquivalentIDForOldID. After the import
 * finishes, or after a table fails, the sequence generator is pushed past the converted ids. When
 * the "use-default-importer" flag is true, every override falls back to the DefaultDCImporter
 * behaviour.
 */
package com.zoho.accounts.ediscovery.agent.dcmigration;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.sqgen.ExtendedSequenceGenerator;
import com.adventnet.sas.sqgen.ExtendedSequenceGeneratorRepository;
import com.zoho.accounts.ediscovery.agent.EDiscoveryRequest;
import com.zoho.accounts.ediscovery.common.EDiscoveryException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flow can be reverted to DefaultDCImporter by passing
 * {use-default-importer:true}.
 *
 */
public class IDRetainingDCImporter extends DefaultDCImporter {

    private static final Logger LOGGER = Logger.getLogger(IDRetainingDCImporter.class.getName());
    private boolean useIDRetainingFlow = true;
    protected IDConverter idMapper;

    public IDRetainingDCImporter(EDiscoveryRequest request) {
        super(request);
        // String.valueOf turns an absent value into "null", which parses as false, so the
        // id-retaining flow stays on unless the flag is explicitly true.
        Object useDefaultFlow = request.getExtraInfo("use-default-importer"); //No I18N
        if (Boolean.parseBoolean(String.valueOf(useDefaultFlow))) {
            useIDRetainingFlow = false;
        }
    }

    protected boolean useIDRetainingFlow() {
        return this.useIDRetainingFlow;
    }

    protected IDConverter getIdMapper() throws Exception {
        if (idMapper == null) {
            long exportAutoID = getLastExportedAutoID();
            // Inverts SasIDRange's block formula: an id in [(u-1)B, uB-1] divides to u-1, and
            // adding 1 gives the exporting user u. The converter is built once and then reused.
            long exportUserSasID = Math.abs(exportAutoID / DSParams.SQ_BLOCK_SIZE) + 1;
            idMapper = IDConverter.getConverterForCurrentSpace(exportUserSasID);
        }
        return idMapper;
    }

    @Override
    public void importTable(Persistence persistence, String tableName, int startIndex) throws Exception {
        try {
            super.importTable(persistence, tableName, startIndex);
        } catch (Exception e) {
            try {
                LOGGER.log(Level.WARNING, "@@@DCM_IMPORT Reinitializing sequence generator on table import failure.");
                reinitSequenceGenerator();
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    @Override
    public void postProcessImport() throws Exception {
        super.postProcessImport();
        reinitSequenceGenerator();
    }

    protected void reinitSequenceGenerator() throws Exception {
        if (useIDRetainingFlow()) {
            long lastSourceId = getLastExportedAutoID();
            // A negative last exported id leaves no target to reach, so the generator is left as
            // it is.
            if (lastSourceId < 0) {
                LOGGER.log(Level.WARNING, "@@@DCM_IMPORT Skipped Reinitializing sequence generator");
                return;
            }
            long shouldBeLastNewId = getIdMapper().getConvertedId(lastSourceId);

            SequenceGenerator gen = ExtendedSequenceGeneratorRepository.getSequenceGenerator();

            if (gen instanceof ExtendedSequenceGenerator) {
                ExtendedSequenceGenerator generator = (ExtendedSequenceGenerator) gen;
                // Re-initialises the generator for the current user until its next value reaches
                // the converted last exported id, so that ids issued after the import start beyond
                // the migrated ones.
                while ((Long) generator.nextValue() < shouldBeLastNewId) {
                    Long userId = SASThreadLocal.getUserId();
                    generator.init(userId);
                }
                LOGGER.log(Level.INFO, "@@@DCM_IMPORT Sequence generator reinitiated to latest value : {0}", new Object[]{generator.nextValue()});
            }
        }
    }

    @Override
    protected String getNewUHV(String tableName, String column, Object oldUHV, Row newRow) throws Exception {
        // A Long key from a table outside the common space is offset into the current user's block
        // and written into the new row. Any other value goes through the parent's mapping.
        if (useIDRetainingFlow() && !isCommonSpaceTable(tableName) && (oldUHV instanceof Long)) {
            long newID = getIdMapper().getConvertedId((Long) oldUHV);
            newRow.set(column, newID);
            return String.valueOf(newID);
        }
        return super.getNewUHV(tableName, column, oldUHV, newRow);
    }

    @Override
    public String getEquivalentIDForOldID(String tableName, String columnName, Object oldID) throws Exception {
        if (useIDRetainingFlow() && !isCommonSpaceTable(tableName) && (oldID instanceof Long)) {
            long newID = getIdMapper().getConvertedId((Long) oldID);
            return String.valueOf(newID);
        }
        return super.getEquivalentIDForOldID(tableName, columnName, oldID);
    }

    private boolean isSampleIDMappingAdded = false;

    @Override
    protected void saveNewIDForOldID(String tableName, String columnName, String oldID, String newID) throws Exception {
        // Ids follow from a fixed offset, so in the retaining flow only the first mapping is
        // stored, as a sample. In the default flow the flag is still set, but every mapping is
        // saved.
        if (useIDRetainingFlow() && isSampleIDMappingAdded) {
            return;
        }
        isSampleIDMappingAdded = true;
        super.saveNewIDForOldID(tableName, columnName, oldID, newID);
    }

    @Override
    public JSONObject processIDMappingRequest(JSONArray inputIDs) throws Exception {
        if (useIDRetainingFlow()) {
            // Exactly one id is accepted. Whatever its value, it maps to the current SAS user id,
            // and any other input throws invalid_input.
            if (inputIDs != null && inputIDs.length() == 1) {
                String oldId = inputIDs.getString(0);
                long newUserID = SASThreadLocal.getUserId();
                return new JSONObject().put(oldId, newUserID);
            }
            throw new EDiscoveryException("invalid_input");
        }
        return super.processIDMappingRequest(inputIDs);
    }
}
