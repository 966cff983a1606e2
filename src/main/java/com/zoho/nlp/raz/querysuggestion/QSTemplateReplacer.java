package com.zoho.nlp.raz.querysuggestion;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.TemplateConstants;
import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionValueHolder;
import com.zoho.nlp.raz.autosuggestion.suggester.criteria.NumericCriteriaSuggester;
import com.zoho.nlp.raz.dataholder.RAZEntityType;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.function.EntityFunctionUtil;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.querysuggestion.datamodel.DefaultColumnType;
import com.zoho.nlp.raz.querysuggestion.datamodel.IntegrationDBTemplate;
import com.zoho.nlp.raz.querysuggestion.datamodel.Template;
import com.zoho.nlp.raz.querysuggestion.datamodel.TokenMetaHolder;
import com.zoho.nlp.raz.querysuggestion.datamodel.TokenType;
import com.zoho.nlp.raz.querysuggestion.util.QSDateCriteriaSuggestor;
import com.zoho.nlp.raz.querysuggestion.util.QueryGeneratorUtils;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class is used to replace template with actual table
 * columns and its column functions and criteria to build the query.
 * </p>
 */
public class QSTemplateReplacer {

	/** LOGGER. */
	private static final Logger LOGGER = Logger.getLogger(QSTemplateReplacer.class.getName());
	/** measureColumnsSelected. */
	private static final ThreadLocal<List<MetaDataInfo>> measureColumnsSelected = ThreadLocal.withInitial(ArrayList::new);

	/** dimensionColumnsSelected. */
	private static final ThreadLocal<List<MetaDataInfo>> dimensionColumnsSelected = ThreadLocal.withInitial(ArrayList::new);

	/** criteriaColumnsSelected. */
	private static final ThreadLocal<List<MetaDataInfo>> criteriaColumnsSelected = ThreadLocal.withInitial(ArrayList::new);

	/** columnTypeSelectedInTemplate. */
	private static final ThreadLocal<List<ColumnType>> columnTypeSelectedInTemplate = ThreadLocal.withInitial(ArrayList::new);

	/**
	 * <p>
	 * This method is used to return the distinct data of the column that
	 * can be set a data for criteria.
	 * </p>
	 * 
	 * @param meta
	 *            Type of MetaDataInfo.
	 * @param zdbid
	 *            Type of Long.
	 * @param clusterId
	 *            Type of Long.
	 * @return String[].
	 */
	public static String[] getStringCriteriaData(final MetaDataInfo meta, final Long zdbid, final Long clusterId) {
		// Returns null when meta is null or the lookup throws, an empty array when the column has
		// no data, and otherwise the distinct values.
		String[] stringCriteria = null;
		try {
			if (meta != null) {
				// Get the ColumnData using the IDHolder and zdbid
				final IDHolder id = new IDHolder(meta.getClusterID(), meta.getTableID(), meta.getColumnID());
				final ColumnData cd = ColumnDataAPI.getColumnData(id, zdbid, clusterId);
				if (cd != null) { // Initializes stringCriteria with the
					// distinct data of the column otherwise with an
					// empty string array if column data not found
					stringCriteria = cd.getDistinctData();
				} else {
					stringCriteria = new String[0];
				}
			}
		} catch (final Exception e) {
			// Failures are logged only at INFO level and the caller gets null.
			LOGGER.log(Level.INFO, e.getMessage());
		}
		return stringCriteria;
	}

	/**
	 * <p>
	 * This method is used to return the mapper combination of the found
	 * columns.
	 * </p>
	 * 
	 * @param measures
	 *            measures to be included in the mapperCombination
	 * @param dimensions
	 *            dimensions to be included in the mapperCombination
	 * @param criteria
	 *            criteria columns to be included in the mapperCombination
	 * @return the mapperCombination
	 */
	private static MapperCombination getMapperCombination(final List<MetaDataInfo> measures, final List<MetaDataInfo> dimensions, final List<MetaDataInfo> criteria) {
		final RAZEntityInfo[] measureEntityInformation = getEntityInformationFromMetaDataInformation(measures, RAZQDEntityType.MEASURE);
		final RAZEntityInfo[] dimensionEntityInformation = getEntityInformationFromMetaDataInformation(dimensions, RAZQDEntityType.DIMENSION);
		final RAZEntityInfo[] criteriaEntityInformation = getEntityInformationFromMetaDataInformation(criteria, RAZQDEntityType.CRITERIA);
		// Entities are passed in the order dimensions, measures, criteria, with score 0 and count
		// 1.
		return new MapperCombination(RAZMapperUtil.getEntityInfoArr(dimensionEntityInformation, measureEntityInformation, criteriaEntityInformation), 0d, 1);
	}

	/**
	 * <p>
	 * This method is used to construct the entityInformation from the metadata
	 * information.
	 * </p>
	 * 
	 * @param metaDataInformationList
	 *            Information of meta's concerned.
	 * @param qdEntityType
	 *            Type of the entity.
	 * @return the entity information.
	 */
	private static RAZEntityInfo[] getEntityInformationFromMetaDataInformation(final List<MetaDataInfo> metaDataInformationList, final RAZQDEntityType qdEntityType) {
		final List<RAZEntityInfo> entityInformationList = new ArrayList<RAZEntityInfo>();
		for (final MetaDataInfo meta : metaDataInformationList) {
			// Each selected column is wrapped as an entity of the given query role with both flags
			// false.
			final RAZEntityInfo entityInformation = new RAZEntityInfo(null,null, null, meta, qdEntityType, Boolean.FALSE, Boolean.FALSE);
			entityInformationList.add(entityInformation);
		}
		return entityInformationList.toArray(new RAZEntityInfo[entityInformationList.size()]);
	}

	/**
	 * <p>
	 * This method is used to get the best measure columns.
	 * </p>
	 *  
	 * @return the best measure Columns set.
	 * 
	 * @throws Exception
	 *             Exception.
	 */
	public static List<MetaDataInfo> getBestMeasures(final Long zdbID, final Long zclusterID) throws Exception {
		List<MetaDataInfo> columns;
		if (zclusterID==null) {
			// Both branches run the same code, so a null cluster ID is handled the same way as a
			// given one. The default candidates are topped up with all best measures when there
			// are fewer than the minimum threshold; this can repeat columns.
			columns=new ArrayList<>(Arrays.asList(RAZDataModelAPI.getDefaultMeasureMetaCandidates(zdbID, zclusterID,Boolean.TRUE)));
			if(columns.isEmpty() || columns.size() < QSConstants.QUERYSUGGESTION_INITIALCOLUMNS_MINIMUM_THRESHOLD){
				columns.addAll(RAZDataModelAPI.getAllBestMeasures(zdbID, zclusterID));
			}
		}
		else {
			columns=new ArrayList<>(Arrays.asList(RAZDataModelAPI.getDefaultMeasureMetaCandidates(zdbID, zclusterID,Boolean.TRUE)));
			if(columns.isEmpty() || columns.size() < QSConstants.QUERYSUGGESTION_INITIALCOLUMNS_MINIMUM_THRESHOLD){
				columns.addAll(RAZDataModelAPI.getAllBestMeasures(zdbID, zclusterID));
			}
		}
		return columns;

	}

	/**
	 * <p>
	 * This method is used to get the best dimension columns.
	 * </p>
	 * 
	 * @return the best dimension Columns set.
	 * 
	 * @throws Exception
	 *             Exception.
	 */
	public static List<MetaDataInfo> getBestDimensions(final Long zdbID, final Long zclusterID) throws Exception {
		List<MetaDataInfo> columns;
		if (zclusterID==null) {
			// Defaults are topped up from the non-date best dimension types when there are fewer
			// than the threshold, so date columns never come from the fallback.
			columns=new ArrayList<>(Arrays.asList(RAZDataModelAPI.getDefaultDimensionMetaCandidates(zdbID, zclusterID,Boolean.TRUE)));
			if(columns.isEmpty() || columns.size() < QSConstants.QUERYSUGGESTION_INITIALCOLUMNS_MINIMUM_THRESHOLD){
				columns.addAll(Arrays.asList(DataModelAPI.getMetaCandidatesByType(RAZConstants.BEST_DIMENSION_TYPE_SET_WITHOUT_DATE, Boolean.TRUE, zdbID, zclusterID)));
			}
		}
		else {
			columns=new ArrayList<>(Arrays.asList(RAZDataModelAPI.getDefaultDimensionMetaCandidates(zdbID, zclusterID,Boolean.TRUE)));
			if(columns.isEmpty() || columns.size() < QSConstants.QUERYSUGGESTION_INITIALCOLUMNS_MINIMUM_THRESHOLD){
				columns.addAll(Arrays.asList(DataModelAPI.getMetaCandidatesByType(RAZConstants.BEST_DIMENSION_TYPE_SET_WITHOUT_DATE, Boolean.TRUE, zdbID, zclusterID)));
			}
		}
		return columns;
	}

	/**
	 * <p>
	 * This method is used to get the best date type columns.
	 * </p>
	 * 
	 * @return the best date type Columns set.
	 * 
	 * @throws Exception
	 *             Exception.
	 */
	public static List<MetaDataInfo> getBestDateColumns(final Long zdbID, final Long zclusterID) throws Exception {
		List<MetaDataInfo> columns;
		if (zclusterID==null) {
			// Defaults are topped up from all date types when there are fewer than the threshold.
			columns= new ArrayList<>(Arrays.asList(RAZDataModelAPI.getDefaultDateMetaCandidates(zdbID, zclusterID,Boolean.TRUE)));
			if(columns.isEmpty() || columns.size() < QSConstants.QUERYSUGGESTION_INITIALCOLUMNS_MINIMUM_THRESHOLD){
				columns.addAll(Arrays.asList(DataModelAPI.getMetaCandidatesByType(RAZConstants.DATE_TYPE_SET, Boolean.TRUE, zdbID, zclusterID)));
			}
		}
		else {
			columns=new ArrayList<>(Arrays.asList(RAZDataModelAPI.getDefaultDateMetaCandidates(zdbID, zclusterID,Boolean.TRUE)));
			if(columns.isEmpty() || columns.size() < QSConstants.QUERYSUGGESTION_INITIALCOLUMNS_MINIMUM_THRESHOLD){
				columns.addAll(Arrays.asList(DataModelAPI.getMetaCandidatesByType(RAZConstants.DATE_TYPE_SET, Boolean.TRUE, zdbID, zclusterID)));
			}
		}
		return columns;
	}

	/**
	 * <p>
	 * This method is used to get the best matching column for a query token.
	 * </p>
	 * 
	 * @param token
	 *            Type of String.
	 * @param dbID
	 *            Type of Long.
	 * @param clusterID
	 *            Type of Long.
	 * @param columnType
	 *            Type of set of String.
	 * @param columnTypeSelected
	 *            Type of list of columnTypes.
	 * @param columnsSelected
	 *            Type of set IDHolder.
	 * @return the meta data info of the column.
	 */
	public static MetaDataInfo getBestColumns(final String token, final Long dbID, final Long clusterID, final Set<String> columnType, final List<ColumnType> columnTypeSelected, final Set<IDHolder> columnsSelected) {
		final Long startTime = System.nanoTime();
		MetaDataInfo metaDataInformation;
		List<MetaDataInfo> columns = null;
		DefaultColumnType defaultColumnType = null;
		try {
			switch (token) {
			case "measure":
				// When nothing has been chosen yet for this template the general best columns are
				// used; otherwise candidates come from columns associated with the measures,
				// dimensions and criteria already picked.
				if (measureColumnsSelected.get().isEmpty() && dimensionColumnsSelected.get().isEmpty() && criteriaColumnsSelected.get().isEmpty()) {
					columns = getBestMeasures(dbID, clusterID);
				} else {
					final MapperCombination mapperCombination = getMapperCombination(measureColumnsSelected.get(), dimensionColumnsSelected.get(), criteriaColumnsSelected.get());

					final long startTempTime = System.nanoTime();
					columns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.BEST_MEASURE_TYPE_SET, RAZEntityType.MEASURE, dbID, clusterID);
					final long endTempTime = System.nanoTime();
					NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestAssociatedColumns", (endTempTime - startTempTime));
				}
				defaultColumnType = DefaultColumnType.MEASURE;
				break;
			case "dimension":
				if (measureColumnsSelected.get().isEmpty() && dimensionColumnsSelected.get().isEmpty() && criteriaColumnsSelected.get().isEmpty()) {
					columns = getBestDimensions(dbID, clusterID);
				} else {
					final MapperCombination mapperCombination = getMapperCombination(measureColumnsSelected.get(), dimensionColumnsSelected.get(), criteriaColumnsSelected.get());
					final long startTempTime = System.nanoTime();
					columns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.BEST_DIMENSION_TYPE_SET_WITHOUT_DATE, RAZEntityType.DIMENSION, dbID, clusterID);
					final long endTempTime = System.nanoTime();
					NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestAssociatedColumns", (endTempTime - startTempTime));
				}
				defaultColumnType = DefaultColumnType.DIMENSION;
				break;
			case "stringcriteriakey":
				if (measureColumnsSelected.get().isEmpty() && dimensionColumnsSelected.get().isEmpty() && criteriaColumnsSelected.get().isEmpty()) {
					columns = getBestDimensions(dbID, clusterID);
				} else {

					final MapperCombination mapperCombination = getMapperCombination(measureColumnsSelected.get(), dimensionColumnsSelected.get(), criteriaColumnsSelected.get());
					final long startTempTime = System.nanoTime();
					columns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.STRING_TYPE_SET, RAZEntityType.STRING_CRITERIA, dbID, clusterID);
					final long endTempTime = System.nanoTime();
					NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestAssociatedColumns", (endTempTime - startTempTime));
				}
				defaultColumnType = DefaultColumnType.CRITERIA;
				break;
			case "numericcriteriakey":
				if (measureColumnsSelected.get().isEmpty() && dimensionColumnsSelected.get().isEmpty() && criteriaColumnsSelected.get().isEmpty()) {
					columns = getBestMeasures(dbID, clusterID);
				} else {
					final MapperCombination mapperCombination = getMapperCombination(measureColumnsSelected.get(), dimensionColumnsSelected.get(), criteriaColumnsSelected.get());
					final long startTempTime = System.nanoTime();
					columns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.NUMERIC_TYPE_SET, RAZEntityType.NUMERIC_CRITERIA, dbID, clusterID);
					final long endTempTime = System.nanoTime();
					NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestAssociatedColumns", (endTempTime - startTempTime));
				}
				defaultColumnType = DefaultColumnType.CRITERIA;
				break;
			case "datecriteriakey":
				if (measureColumnsSelected.get().isEmpty() && dimensionColumnsSelected.get().isEmpty() && criteriaColumnsSelected.get().isEmpty()) {
					columns = getBestDateColumns(dbID, clusterID);
				} else {
					final MapperCombination mapperCombination = getMapperCombination(measureColumnsSelected.get(), dimensionColumnsSelected.get(), criteriaColumnsSelected.get());
					final long startTempTime = System.nanoTime();
					columns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.DATE_TYPE_SET, RAZEntityType.DATE_CRITERIA, dbID, clusterID);
					final long endTempTime = System.nanoTime();
					NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestAssociatedColumns", (endTempTime - startTempTime));
				}
				defaultColumnType = DefaultColumnType.CRITERIA;
				break;
			default:
				break;
			}
			/* Step: Retrieve the best column from the list of columns */
			final Long startTime1 = System.nanoTime();
			metaDataInformation = QueryGeneratorUtils.returnBestFromArray(columnsSelected, columnTypeSelected, columns, columnType);
			// A measure token with no usable measure falls back to a dimension column, and the
			// column is then recorded as a dimension. If defaultColumnType is still null because
			// the token matched no case, this line throws and the method returns null.
			if ((metaDataInformation == null) && defaultColumnType.equals(DefaultColumnType.MEASURE)) {
				if (measureColumnsSelected.get().isEmpty() && dimensionColumnsSelected.get().isEmpty() && criteriaColumnsSelected.get().isEmpty()) {
					columns = getBestDimensions(dbID, clusterID);
				} else {
					final MapperCombination mapperCombination = getMapperCombination(measureColumnsSelected.get(), dimensionColumnsSelected.get(), criteriaColumnsSelected.get());
					final long startTempTime = System.nanoTime();
					columns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.BEST_DIMENSION_TYPE_SET_WITHOUT_DATE, RAZEntityType.DIMENSION, dbID, clusterID);
					final long endTempTime = System.nanoTime();
					NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestAssociatedColumns", (endTempTime - startTempTime));
				}
				metaDataInformation = QueryGeneratorUtils.returnBestFromArray(columnsSelected, columnTypeSelected, columns, columnType);
				defaultColumnType = DefaultColumnType.DIMENSION;
			}
			final Long endTime1 = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.returnBestFromArray", (endTime1 - startTime1));
			// If no column was found even after the fallback this throws, and the catch below
			// makes the method return null; updateColumnTokenMetaHolders then fails on that null.
			columnTypeSelected.add(metaDataInformation.getColumnType());
			// Mark the column as selected by the user, since it is included in
			// the mapper combination built for the next tokens
			metaDataInformation.markColumnAsSelectedByUser(Boolean.TRUE);
			// The chosen column is recorded in the list that matches its final kind, which feeds
			// the mapper combination for the next tokens.
			switch (defaultColumnType) {
			case DIMENSION:
				dimensionColumnsSelected.get().add(metaDataInformation);
				break;
			case MEASURE:
				measureColumnsSelected.get().add(metaDataInformation);
				break;
			case CRITERIA:
				criteriaColumnsSelected.get().add(metaDataInformation);
				break;
			default:
				break;
			}
			final Long endTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestColumns", (endTime - startTime));
			return metaDataInformation;
		} catch (final Exception e) {
			LOGGER.log(Level.INFO, e.toString());
		}
		return null;
	}

	/**
	 * <p>
	 * This method is used to replace date type token by datefunction or criteria.
	 * </p>
	 * 
	 * @param groupColumnHolder
	 *            Type of TokenMetaHolder.
	 * @param holder
	 *            Type of TokenMetaHolder.
	 * @param dbID
	 *            Type of Long.
	 * @param clusterID
	 *            Type of Long.
	 * @param dateFunctionsSelected
	 *            Type of list of String.
	 * @param columnsSelected
	 *            Type of set IDHolder.
	 * @param columnTypeSelected
	 *            Type of list of columnTypes.
	 * @return the replaced token.
	 */
	/*
	 * The dateFunctionsSelected parameter should not be allowed to be passed as null else it will cause null pointer and also incorrect substitution of date function
	 */
	public static TokenMetaHolder updateDateTokenMetaHolder(final TokenMetaHolder groupColumnHolder, final TokenMetaHolder holder, final Long dbID, final Long clusterID, final List<String> dateFunctionsSelected, final Set<IDHolder> columnsSelected, final List<ColumnType> columnTypeSelected) {
		try {
			// dateFunctionsSelected must not be null. Each chosen function is appended so the next
			// date token can build on it.
			switch (holder.getToken()) {
			case "datecriteria":
				String function = "";
				MetaDataInfo metaDataInformation = null;
				// A related column token that is already replaced supplies the date column;
				// otherwise a date column is chosen and recorded as a criteria column.
				if (groupColumnHolder != null) {
					metaDataInformation = groupColumnHolder.getMetaDataInformation();
					holder.setMetaDataInformation(metaDataInformation);
				} else {
					/* Step: Get the candidate date columns */
					List<MetaDataInfo> columns;
					if (measureColumnsSelected.get().isEmpty() && dimensionColumnsSelected.get().isEmpty() && criteriaColumnsSelected.get().isEmpty()) {
						columns = getBestDateColumns(dbID, clusterID);
					} else {
						final MapperCombination mapperCombination = getMapperCombination(measureColumnsSelected.get(), dimensionColumnsSelected.get(), criteriaColumnsSelected.get());
						final long startTempTime = System.nanoTime();
						columns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.DATE_TYPE_SET, RAZEntityType.DATE_CRITERIA, dbID, clusterID);
						final long endTempTime = System.nanoTime();
						NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestAssociatedColumns", (endTempTime - startTempTime));
					}
					/* Step: Retrieve the best column from the list of columns */
					metaDataInformation = QueryGeneratorUtils.returnBestFromArray(columnsSelected, columnTypeSelected, columns);
					criteriaColumnsSelected.get().add(metaDataInformation);
					metaDataInformation.markColumnAsSelectedByUser(Boolean.TRUE);
					holder.setMetaDataInformation(metaDataInformation);
				}
				/* Step: Get the dateFunction based on the dateFunctionsSelected */
				if (dateFunctionsSelected.isEmpty()) {
					if (metaDataInformation != null) {
						/* Suggest the date function based on the start and end date of the column. */
						function = EntityFunctionUtil.getDateFunctionBasedOnStartAndEndDate(metaDataInformation, dbID, clusterID);
						dateFunctionsSelected.add(function);
					}
				} else {
					// The next function is drawn from those allowed after the last one chosen and
					// is stored in its absolute form, for example "week" becomes "absweek".
					final Set<String> functions = QueryGeneratorUtils.getAllowedFunctionsForDateFunction(dateFunctionsSelected.get(dateFunctionsSelected.size() - 1));
					function = getActualDateFunctionFromSeasonalDateFunction(QueryGeneratorUtils.returnBestFromArray(functions.toArray(new String[functions.size()])));
					dateFunctionsSelected.add(function);
				}
				// The criteria text comes from the chosen function; if the list was empty and no
				// column was found, function stays "".
				final String criteria = QSDateCriteriaSuggestor.criteriaSuggestionFromFunction(function, metaDataInformation, dbID, clusterID);
				holder.setQueryToken(criteria);
				holder.setReplaced(true);
				break;
			case "datefunction":
				function = "";
				metaDataInformation = null;
				// For datefunction tokens the holder's metadata is set only when a new column is
				// chosen, not from the group column, and metaDataInformation stays null when a
				// group holder exists.
				if (groupColumnHolder == null) {
					/* Step: Get the candidate date columns */
					List<MetaDataInfo> columns;
					if (measureColumnsSelected.get().isEmpty() && dimensionColumnsSelected.get().isEmpty() && criteriaColumnsSelected.get().isEmpty()) {
						columns = getBestDateColumns(dbID, clusterID);
					} else {
						final MapperCombination mapperCombination = getMapperCombination(measureColumnsSelected.get(), dimensionColumnsSelected.get(), criteriaColumnsSelected.get());
						final long startTempTime = System.nanoTime();
						columns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.DATE_TYPE_SET, RAZEntityType.DATE_CRITERIA, dbID, clusterID);
						final long endTempTime = System.nanoTime();
						NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestAssociatedColumns", (endTempTime - startTempTime));
					}
					/* Step: Retrieve the best column from the list of columns */
					metaDataInformation = QueryGeneratorUtils.returnBestFromArray(columnsSelected, columnTypeSelected, columns);
					criteriaColumnsSelected.get().add(metaDataInformation);
					metaDataInformation.markColumnAsSelectedByUser(Boolean.TRUE);
					holder.setMetaDataInformation(metaDataInformation);
				}
				/* Step: Get the dateFunction based on the dateFunctionsSelected */
				if (dateFunctionsSelected.isEmpty()) {
					if (metaDataInformation != null) {
						/* Suggest the initial date function based on the start and end date of the column. */
						function = EntityFunctionUtil.getInitialDateFunctionBasedOnStartAndEndDate(metaDataInformation, dbID, clusterID);
						dateFunctionsSelected.add(function);
					}
				} else {
					final Set<String> functions = QueryGeneratorUtils.getAllowedFunctionsForDateFunction(dateFunctionsSelected.get(dateFunctionsSelected.size() - 1));
					function = getActualDateFunctionFromSeasonalDateFunction(QueryGeneratorUtils.returnBestFromArray(functions.toArray(new String[functions.size()])));
					dateFunctionsSelected.add(function);
				}
				// If no function could be derived, a best initial date function is used so the
				// token is never left empty.
				if (function.equals("")) {
					function = QueryGeneratorUtils.returnBestFromArray(QSConstants.BEST_POSSIBLE_INITIAL_DATE_FUNCTIONS);
					dateFunctionsSelected.add(function);
				}
				holder.setQueryToken(function);
				holder.setReplaced(true);
				break;
			case "datefunctiontype2":
				function = "";
				metaDataInformation = null;
				if (groupColumnHolder == null) {
					/* Step: Get the candidate date columns */
					List<MetaDataInfo> columns;
					if (measureColumnsSelected.get().isEmpty() && dimensionColumnsSelected.get().isEmpty() && criteriaColumnsSelected.get().isEmpty()) {
						columns = getBestDateColumns(dbID, clusterID);
					} else {
						final MapperCombination mapperCombination = getMapperCombination(measureColumnsSelected.get(), dimensionColumnsSelected.get(), criteriaColumnsSelected.get());
						final long startTempTime = System.nanoTime();
						columns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.DATE_TYPE_SET, RAZEntityType.DATE_CRITERIA, dbID, clusterID);
						final long endTempTime = System.nanoTime();
						NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestAssociatedColumns", (endTempTime - startTempTime));
					}
					/* Step: Retrieve the best column from the list of columns */
					metaDataInformation = QueryGeneratorUtils.returnBestFromArray(columnsSelected, columnTypeSelected, columns);
					criteriaColumnsSelected.get().add(metaDataInformation);
					metaDataInformation.markColumnAsSelectedByUser(Boolean.TRUE);
					holder.setMetaDataInformation(metaDataInformation);
				}
				/* Step: Get the dateFunction based on the dateFunctionsSelected */
				if (dateFunctionsSelected.isEmpty()) {
					if (metaDataInformation != null) {
						/* Suggest the date function based on the start and end date of the column; it is turned into its seasonal time unit below [ex : like absweek to week,fulldate to date] */
						function = EntityFunctionUtil.getDateFunctionBasedOnStartAndEndDate(metaDataInformation, dbID, clusterID);
						dateFunctionsSelected.add(function);
					}
				} else {
					final Set<String> functions = QueryGeneratorUtils.getAllowedFunctionsForDateFunction(dateFunctionsSelected.get(dateFunctionsSelected.size() - 1));
					function = getActualDateFunctionFromSeasonalDateFunction(QueryGeneratorUtils.returnBestFromArray(functions.toArray(new String[functions.size()])));
					dateFunctionsSelected.add(function);
				}

				// This token type shows the seasonal form, for example "absmonth" becomes "month"
				// and "fulldate" becomes "date"; unknown names pass through unchanged.
				function = getSeasonalDateFunctionFromActualDateFunction(function);
				if (function.equals("")) {
					function = QueryGeneratorUtils.returnBestFromArray(QSConstants.BEST_POSSIBLE_DATE_FUNCTION_TYPE2);
				}
				holder.setQueryToken(function);
				holder.setReplaced(true);
				break;
			default:
				break;
			}
		} catch (final Exception e) {
			LOGGER.log(Level.INFO, e.toString());
		}
		return holder;
	}

	/**
	 * <p>
	 * This method is used to replace window function token
	 * </p>
	 * 
	 * @param groupColumnHolder
	 *            Type of TokenMetaHolder.
	 * @param groupedFunctions
	 *            Type of Set.
	 * @param holder
	 *            Type of TokenMetaHolder.
	 * @param columnTypeSelected
	 *            Type of list of columnTypes.
	 * @param columnsSelected
	 *            Type of set IDHolder.
	 * @return the replaced token.
	 */
	public static TokenMetaHolder replaceWindowFunction(final TokenMetaHolder groupColumnHolder, final Set<String> groupedFunctions, final TokenMetaHolder holder, final List<ColumnType> columnTypeSelected, final Set<IDHolder> columnsSelected) {
		// This call is only a null check: a null group holder throws a NullPointerException here,
		// before anything else happens.
		groupColumnHolder.getMetaDataInformation();
		final Set<String> allowedWindowFunctions = new HashSet<String>(QSConstants.WINDOWFUNCTIONSLIST);
		// Only window functions that are compatible with the grouped functions are offered.
		final Set<String> supportedWindowFunctionsForFunction = QueryGeneratorUtils.getSupportedWindowFunctions(allowedWindowFunctions, groupedFunctions);
		final String windowfunction = QueryGeneratorUtils.getBestWindowFunction(groupColumnHolder, holder, columnTypeSelected, supportedWindowFunctionsForFunction);
		holder.setQueryToken(windowfunction);
		holder.setReplaced(true);
		return holder;
	}

	/**
	 * <p>
	 * This method is used to replace token by function or criteria.
	 * </p>
	 * 
	 * @param groupColumnHolder
	 *            Type of TokenMetaHolder.
	 * @param holder
	 *            Type of TokenMetaHolder.
	 * @param dbID
	 *            Type of Long.
	 * @param clusterID
	 *            Type of Long.
	 * @param columnTypeSelected
	 *            Type of list of columnTypes.
	 * @param columnsSelected
	 *            Type of Set IdHolder.
	 * @return the replaced token.
	 */
	public static TokenMetaHolder findReplaceableValue(final TokenMetaHolder groupColumnHolder, final TokenMetaHolder holder, final Long dbID, final Long clusterID, final List<ColumnType> columnTypeSelected, final Set<IDHolder> columnsSelected) {

		try {
			switch (holder.getToken()) {
			case "measurefunction":
				final MetaDataInfo metaDataInformation = groupColumnHolder.getMetaDataInformation();
				String function;
				// check if scalar measure function is available
				if (metaDataInformation.getScalarMeasureFunction() != null) {
					function = QueryGeneratorUtils.getFunctionDisplayString(metaDataInformation.getScalarMeasureFunction());
				} else if (metaDataInformation.getColumnProperty() != ColumnProperty.LOOKUP && metaDataInformation.getColumnProperty() != ColumnProperty.PRIMARY && !metaDataInformation.isPrimaryOrLookupColumn() && QueryGeneratorUtils.isMeasure(metaDataInformation.getColumnType())) {
					function = QueryGeneratorUtils.returnBestFromArray(QSConstants.BEST_MEASURE_FUNCTIONS);
				} else { // not a measure column and no scalar measure function is present
					function = QueryGeneratorUtils.returnBestFromArray(QSConstants.BEST_DIMENSION_AGGREGATE_FUNCTIONS);
				}
				holder.setQueryToken(function);
				holder.setReplaced(true);
				break;
			case "dimensionfunction":
				final MetaDataInfo metaDataInformation1 = groupColumnHolder.getMetaDataInformation();
				String function2;
				// check if scalar dimension function is available
				if (metaDataInformation1.getScalarDimensionFunction() != null) {
					function2 = QueryGeneratorUtils.getFunctionDisplayString(metaDataInformation1.getScalarDimensionFunction());
					// "actual" is turned into the dimension function for measure columns.
					if ("actual".equals(function2) && QueryGeneratorUtils.isMeasure(metaDataInformation1.getColumnType())) {
						function2 = QueryGeneratorUtils.getFunctionDisplayString(Function.DIMENSION);
					}
				} else if (QueryGeneratorUtils.isMeasure(metaDataInformation1.getColumnType())) { // it is a measure column
					function2 = QueryGeneratorUtils.returnBestFromArray(QSConstants.BEST_MEASURE_COLUMN_DIMENSION_FUNCTIONS);
				} else {
					// Non-measure columns without a scalar function are shown as-is.
					function2 = "actual";
				}
				holder.setQueryToken(function2);
				holder.setReplaced(true);
				break;
			case "criteria":
				MetaDataInfo metaDataInformation2 = null;
				if (groupColumnHolder != null) {
					metaDataInformation2 = groupColumnHolder.getMetaDataInformation();
					holder.setMetaDataInformation(metaDataInformation2);
				} else {
					/* Step: Get the candidate columns */
					List<MetaDataInfo> columns;
					if (measureColumnsSelected.get().isEmpty() && dimensionColumnsSelected.get().isEmpty() && criteriaColumnsSelected.get().isEmpty()) {
						columns = getBestDimensions(dbID, clusterID);
					} else {
						final MapperCombination mapperCombination = getMapperCombination(measureColumnsSelected.get(), dimensionColumnsSelected.get(), criteriaColumnsSelected.get());
						final long startTempTime = System.nanoTime();
						columns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.STRING_TYPE_SET, RAZEntityType.STRING_CRITERIA, dbID, clusterID);
						final long endTempTime = System.nanoTime();
						NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestAssociatedColumns", (endTempTime - startTempTime));
					}
					/* Step: Retrieve the best column from the list of columns */
					metaDataInformation2 = QueryGeneratorUtils.returnBestFromArray(columnsSelected, columnTypeSelected, columns);
					metaDataInformation2.markColumnAsSelectedByUser(Boolean.TRUE);
					criteriaColumnsSelected.get().add(metaDataInformation2);
					columnTypeSelectedInTemplate.get().add(metaDataInformation2.getColumnType());
					holder.setMetaDataInformation(metaDataInformation2);
				}
				// If no string values are returned, the helper gets null or an empty array.
				holder.setQueryToken(QueryGeneratorUtils.returnBestFromArray(getStringCriteriaData(metaDataInformation2, dbID, clusterID)));
				holder.setReplaced(true);
				break;
			case "numericcriteria":
				if (groupColumnHolder != null) {
					holder.setMetaDataInformation(groupColumnHolder.getMetaDataInformation());
				} else {
					/* Step: Get the candidate columns */
					List<MetaDataInfo> columns;
					if (measureColumnsSelected.get().isEmpty() && dimensionColumnsSelected.get().isEmpty() && criteriaColumnsSelected.get().isEmpty()) {
						columns = getBestMeasures(dbID, clusterID);
					} else {
						final MapperCombination mapperCombination = getMapperCombination(measureColumnsSelected.get(), dimensionColumnsSelected.get(), criteriaColumnsSelected.get());
						final long startTempTime = System.nanoTime();
						columns = RAZDataModelAPI.getBestAssociatedColumns(mapperCombination, RAZConstants.NUMERIC_TYPE_SET, RAZEntityType.NUMERIC_CRITERIA, dbID, clusterID);
						final long endTempTime = System.nanoTime();
						NLPTracer.updatedModuleTimeLog("QSTemplateReplacer.getBestAssociatedColumns", (endTempTime - startTempTime));
					}
					/* Step: Retrieve the best column from the list of columns */
					final MetaDataInfo metaDataInformation3 = QueryGeneratorUtils.returnBestFromArray(columnsSelected, columnTypeSelected, columns);
					criteriaColumnsSelected.get().add(metaDataInformation3);
					columnTypeSelectedInTemplate.get().add(metaDataInformation3.getColumnType());
					metaDataInformation3.markColumnAsSelectedByUser(Boolean.TRUE);
					holder.setMetaDataInformation(metaDataInformation3);
				}
				// pick a simple numeric criteria type
				final String numericCriteriaType = QueryGeneratorUtils.returnBestFromArray(TemplateConstants.SIMPLE_NUMERICCRITERIA_TYPES);
				final NumericCriteriaSuggester numericCriteriaSuggester = new NumericCriteriaSuggester();
				final Map<MetaDataInfo, SuggestionValueHolder> suggestions = numericCriteriaSuggester.getColDetailsWiseNumericCriteria(numericCriteriaType, new MetaDataInfo[] { holder.getMetaDataInformation() }, null, dbID, clusterID);
				for (final Map.Entry<MetaDataInfo, SuggestionValueHolder> suggestion : suggestions.entrySet()) {
					if (holder.getMetaDataInformation() == suggestion.getKey()) {
						// use only the first value
						final Set<String> values = suggestion.getValue().getValues();
						// Sets have no defined order unless the implementation keeps one, so
						// "first" means the first value in iteration order.
						holder.setQueryToken(values.toArray(new String[values.size()])[0]);
						holder.setReplaced(true);
					}
				}
				break;
			case "topbottom":
				final String function1 = QueryGeneratorUtils.returnBestFromArray(QSConstants.BEST_TOPBOTTOM_CRITERIA);
				holder.setQueryToken(function1);
				holder.setReplaced(true);
				break;
			default:
				break;
			}
		} catch (final Exception e) {
			// Any failure leaves the holder as it was, possibly only partly updated, and is logged
			// at INFO level.
			LOGGER.log(Level.INFO, e.toString());
		}
		return holder;
	}

	/**
	 * <p>
	 * This method is used to get the seasonal date function from actual date function.
	 * </p>
	 * 
	 * @param function
	 *            Type of String.
	 * @return the date function.
	 */
	private static String getSeasonalDateFunctionFromActualDateFunction(final String function) {
		switch (function) {
		case "year":
			return "year";
		case "absmonth":
			return "month";
		case "absquarter":
			return "quarter";
		case "absweek":
			return "week";
		case "fulldate":
			return "date";
		case "datetime":
			return "hour";
		default:
			return function;
		}
	}

	/**
	 * <p>
	 * This method is used to get the actual date function from seasonal date function.
	 * </p>
	 * 
	 * @param function
	 *            Type of String.
	 * @return the date function.
	 */
	private static String getActualDateFunctionFromSeasonalDateFunction(final String function) {
		// "day" and "date" both map to "fulldate", and "weekname" and "week" both map to
		// "absweek", so converting back to the seasonal form does not always return the original
		// name.
		switch (function) {
		case "year":
			return "year";
		case "month":
			return "absmonth";
		case "quarter":
			return "absquarter";
		case "week":
			return "absweek";
		case "date":
			return "fulldate";
		case "day":
			return "fulldate";
		case "hour":
			return "datetime";
		case "weekname":
			return "absweek";
		default:
			return function;
		}
	}

	/**
	 * <p>
	 * This method is used to associate the token vs its corresponding position index
	 * </p>
	 * 
	 * @param indexVSTokenMetaHolder
	 *            Type of Map.
	 * @return the token keyword vs its position indexes.
	 */
	public static Map<String, Set<Integer>> getTokenKeywordVsTokenIndex(final Map<Integer, TokenMetaHolder> indexVSTokenMetaHolder) {
		// Groups token positions by keyword, for example {0:"measure",2:"measure",3:"dimension"}
		// gives {measure=[0,2], dimension=[3]}.
		final Map<String, Set<Integer>> dateTypeKeywordVsTokenIndex = new HashMap<>();
		for (final Map.Entry<Integer, TokenMetaHolder> token : indexVSTokenMetaHolder.entrySet()) {
			Set<Integer> tokenIndexes = new HashSet<Integer>();
			if (dateTypeKeywordVsTokenIndex.containsKey(token.getValue().getToken())) {
				tokenIndexes = dateTypeKeywordVsTokenIndex.get(token.getValue().getToken());
			}
			tokenIndexes.add(token.getKey());
			dateTypeKeywordVsTokenIndex.put(token.getValue().getToken(), tokenIndexes);
		}
		return dateTypeKeywordVsTokenIndex;
	}

	/**
	 * <p>
	 * This method is used to resolve the column of an IntegrationDBTemplate column span.
	 * </p>
	 * 
	 * @param tok
	 *            Type of String.
	 * @param integrationType
	 *            Type of String.
	 * @param dbID
	 *            Type of long.
	 * @param clusterID
	 *            Type of Long.
	 * @return the metaDataInformation.
	 */
	public static MetaDataInfo processIntegrationColumnTemplateSpan(final String tok, final String integrationType, final long dbID, final Long clusterID) throws Exception {
		// The token is trimmed, lower-cased and has its quotes removed, then split at the first
		// dot only: "'Sales.Amount.Net'" gives table "sales" and column "amount.net". With no dot
		// the table name stays "".
		final String columnSpanToken = tok.trim().toLowerCase().replace("'", "");
		String columnName = "";
		String tableName = "";
		final String[] columnTokens = columnSpanToken.split("\\.", 2);
		if (columnTokens.length > 1) {
			tableName = columnTokens[0];
			columnName = columnTokens[1];
		} else {
			columnName = columnTokens[0];
		}
		return RAZDataModelAPI.getMetaDataInformationByIntegrationColumnName(columnName, tableName, integrationType, dbID, clusterID);
	}

	/**
	 * <p>
	 * This method is used to update token holders with metadata information and query token.
	 * </p>
	 * 
	 * @param tokens
	 *            Type of Map.
	 * @param tokenKeywordVsTokenIndex
	 *            Type of Map.
	 * @param columnsSelected
	 *            set of IDHolder.
	 * @param columnTypeSelected
	 *            Type of list of columnTypes.
	 * @param dbID
	 *            Type of Long.
	 * @param clusterID
	 *            Type of Long.
	 * @throws IOException
	 *             Exception.
	 */
	public static void updateTokenMetaHolders(final Map<Integer, TokenMetaHolder> tokens, final Map<String, Set<Integer>> tokenKeywordVsTokenIndex, final Set<IDHolder> columnsSelected, final List<ColumnType> columnTypeSelected, final Long dbID, final Long clusterID) throws IOException {

		// Order matters: column tokens are filled first, then date tokens, then function tokens,
		// then criteria, because the later steps look for related tokens that are already replaced
		// with a column and also read the thread's selection lists grown by the earlier steps.
		if (tokenKeywordVsTokenIndex.containsKey("measure")) {
			updateColumnTokenMetaHolders(tokenKeywordVsTokenIndex.get("measure"), tokens, columnsSelected, columnTypeSelected, dbID, clusterID);
		}
		if (tokenKeywordVsTokenIndex.containsKey("dimension")) {
			updateColumnTokenMetaHolders(tokenKeywordVsTokenIndex.get("dimension"), tokens, columnsSelected, columnTypeSelected, dbID, clusterID);
		}
		if (tokenKeywordVsTokenIndex.containsKey("numericcriteriakey")) {
			updateColumnTokenMetaHolders(tokenKeywordVsTokenIndex.get("numericcriteriakey"), tokens, columnsSelected, columnTypeSelected, dbID, clusterID);
		}

		if (tokenKeywordVsTokenIndex.containsKey("stringcriteriakey")) {
			updateColumnTokenMetaHolders(tokenKeywordVsTokenIndex.get("stringcriteriakey"), tokens, columnsSelected, columnTypeSelected, dbID, clusterID);
		}
		if (tokenKeywordVsTokenIndex.containsKey("datecriteriakey")) {
			updateColumnTokenMetaHolders(tokenKeywordVsTokenIndex.get("datecriteriakey"), tokens, columnsSelected, columnTypeSelected, dbID, clusterID);
		}

		if (tokenKeywordVsTokenIndex.containsKey("datecriteria") || tokenKeywordVsTokenIndex.containsKey("datefunction") || tokenKeywordVsTokenIndex.containsKey("datefunctiontype2")) {

			// One date function list is shared by all three date keywords, so each later date
			// token picks a function allowed after the last one chosen, and the group holder found
			// by one keyword carries into the next.
			final List<String> dateFunctionsSelected = new ArrayList<>();
			TokenMetaHolder groupTokenMetaHolder = null;
			if (tokenKeywordVsTokenIndex.containsKey("datecriteria")) {
				groupTokenMetaHolder = updateDateTokenMetaHolders(groupTokenMetaHolder, tokenKeywordVsTokenIndex.get("datecriteria"), tokens, columnsSelected, columnTypeSelected, dateFunctionsSelected, dbID, clusterID);
			}
			if (tokenKeywordVsTokenIndex.containsKey("datefunction")) {
				groupTokenMetaHolder = updateDateTokenMetaHolders(groupTokenMetaHolder, tokenKeywordVsTokenIndex.get("datefunction"), tokens, columnsSelected, columnTypeSelected, dateFunctionsSelected, dbID, clusterID);
			}
			if (tokenKeywordVsTokenIndex.containsKey("datefunctiontype2")) {
				groupTokenMetaHolder = updateDateTokenMetaHolders(groupTokenMetaHolder, tokenKeywordVsTokenIndex.get("datefunctiontype2"), tokens, columnsSelected, columnTypeSelected, dateFunctionsSelected, dbID, clusterID);
			}
		}

		if (tokenKeywordVsTokenIndex.containsKey("measurefunction")) {
			updateFunctionTokenMetaHolder(tokenKeywordVsTokenIndex.get("measurefunction"), tokens, columnsSelected, columnTypeSelected);
		}
		if (tokenKeywordVsTokenIndex.containsKey("dimensionfunction")) {
			updateFunctionTokenMetaHolder(tokenKeywordVsTokenIndex.get("dimensionfunction"), tokens, columnsSelected, columnTypeSelected);
		}
		if (tokenKeywordVsTokenIndex.containsKey("windowfunction")) {
			updateFunctionTokenMetaHolder(tokenKeywordVsTokenIndex.get("windowfunction"), tokens, columnsSelected, columnTypeSelected);
		}
		if (tokenKeywordVsTokenIndex.containsKey("topbottom")) {
			updateFunctionTokenMetaHolder(tokenKeywordVsTokenIndex.get("topbottom"), tokens, columnsSelected, columnTypeSelected);
		}

		if (tokenKeywordVsTokenIndex.containsKey("numericcriteria")) {
			updateCriteriaTokenMetaHolder(tokenKeywordVsTokenIndex.get("numericcriteria"), tokens, dbID, clusterID, columnsSelected, columnTypeSelected);
		}
		if (tokenKeywordVsTokenIndex.containsKey("criteria")) {
			updateCriteriaTokenMetaHolder(tokenKeywordVsTokenIndex.get("criteria"), tokens, dbID, clusterID, columnsSelected, columnTypeSelected);
		}
	}

	/**
	 * <p>
	 * This method is used to find replacement for number criteria and string criteria.
	 * </p>
	 * 
	 * @param index
	 *            Type of set of Integer.
	 * @param tokens
	 *            Type of Map.
	 * @param dbID
	 *            Type of Long.
	 * @param clusterID
	 *            Type of Long.
	 * @param columnsSelected
	 *            Type of set of IdHolder.
	 * @param columnTypeSelected
	 *            Type of list of columnType.
	 */
	public static void updateCriteriaTokenMetaHolder(final Set<Integer> index, final Map<Integer, TokenMetaHolder> tokens, final Long dbID, final Long clusterID, final Set<IDHolder> columnsSelected, final List<ColumnType> columnTypeSelected) {
		for (final int i : index) {
			TokenMetaHolder groupTokenMetaHolder = null;
			// When more than one related column token is already replaced, the last one in
			// iteration order is used.
			for (final int j : tokens.get(i).getRelatedTokens()) {
				final TokenMetaHolder holder = tokens.get(j);
				/* use the related column token that has already been replaced */
				if (holder.isReplaced() && (holder.getTokenType() == TokenType.REPLACEWITHCOLUMN)) {
					groupTokenMetaHolder = tokens.get(j);
				}
			}
			findReplaceableValue(groupTokenMetaHolder, tokens.get(i), dbID, clusterID, columnTypeSelected, columnsSelected);
		}
	}

	/**
	 * <p>
	 * This method is used to find replacement for Measure, Dimension and window function.
	 * </p>
	 * 
	 * @param index
	 *            Type of set of Integer.
	 * @param tokens
	 *            Type of Map.
	 * @param columnsSelected
	 *            Type of set of IdHolder
	 * @param columnTypeSelected
	 *            Type of list of columnType.
	 */
	public static void updateFunctionTokenMetaHolder(final Set<Integer> index, final Map<Integer, TokenMetaHolder> tokens, final Set<IDHolder> columnsSelected, final List<ColumnType> columnTypeSelected) {
		for (final int i : index) {
			TokenMetaHolder groupTokenMetaHolder = null;
			for (final int j : tokens.get(i).getRelatedTokens()) {
				final TokenMetaHolder holder = tokens.get(j);
				if (holder.isReplaced() && (holder.getTokenType() == TokenType.REPLACEWITHCOLUMN)) {
					groupTokenMetaHolder = tokens.get(j);
				}
			}
			// Function tokens never need database IDs, so null IDs are passed on.
			findReplaceableValue(groupTokenMetaHolder, tokens.get(i), null, null, columnTypeSelected, columnsSelected);
		}
	}

	/**
	 * <p>
	 * This method is used to find replacement for date group type tokens.
	 * </p>
	 * 
	 * @param groupTokenMetaHolder
	 *            Type of TokenMetaHolder.
	 * @param index
	 *            Type of set of Integer.
	 * @param tokens
	 *            Type of Map.
	 * @param columnsSelected
	 *            Type of set of IdHolder.
	 * @param columnTypeSelected
	 *            Type of list of columnType.
	 * @param dateFunctionsSelected
	 *            Type of list of String.
	 * @param dbID
	 *            Type of Long.
	 * @param clusterID
	 *            Type of Long.
	 * @return the groupTokenMetaHolder.
	 */
	public static TokenMetaHolder updateDateTokenMetaHolders(TokenMetaHolder groupTokenMetaHolder, final Set<Integer> index, final Map<Integer, TokenMetaHolder> tokens, final Set<IDHolder> columnsSelected, final List<ColumnType> columnTypeSelected, final List<String> dateFunctionsSelected, final Long dbID, final Long clusterID) {
		for (final int i : index) {
			for (final int j : tokens.get(i).getRelatedTokens()) {
				final TokenMetaHolder holder = tokens.get(j);
				if (holder.isReplaced() && (holder.getTokenType() == TokenType.REPLACEWITHCOLUMN)) {
					groupTokenMetaHolder = tokens.get(j);
				}
			}
			// Once a group column is known it is reused for the remaining date tokens. If the
			// first token had no group column, its own updated holder becomes the group for the
			// ones that follow, even though its token type is not a column.
			if (groupTokenMetaHolder == null) {
				groupTokenMetaHolder = updateDateTokenMetaHolder(null, tokens.get(i), dbID, clusterID, dateFunctionsSelected, columnsSelected, columnTypeSelected);
			} else {
				updateDateTokenMetaHolder(groupTokenMetaHolder, tokens.get(i), dbID, clusterID, dateFunctionsSelected, columnsSelected, columnTypeSelected);
			}
		}
		return groupTokenMetaHolder;
	}

	/**
	 * <p>
	 * This method is used to find replacement for column type tokens.
	 * </p>
	 * 
	 * @param index
	 *            Type of set of Integer.
	 * @param tokens
	 *            Type of Map.
	 * @param columnsSelected
	 *            Type of set of IdHolder.
	 * @param columnTypeSelected
	 *            Type of list of columnType.
	 * @param dbID
	 *            Type of Long.
	 * @param clusterID
	 *            Type of Long.
	 * @throws IOException
	 *             I/O Exception.
	 */
	private static void updateColumnTokenMetaHolders(final Set<Integer> index, final Map<Integer, TokenMetaHolder> tokens, final Set<IDHolder> columnsSelected, final List<ColumnType> columnTypeSelected, final Long dbID, final Long clusterID) throws IOException {
		for (final int i : index) {
			final TokenMetaHolder token = tokens.get(i);
			// getBestColumns returns null on any failure, and the next line then throws a
			// NullPointerException, which this method does not catch.
			final MetaDataInfo meta = getBestColumns(token.getToken(), dbID, clusterID, token.getPreferedColumnTypes(), columnTypeSelected, columnsSelected);
			meta.markColumnAsSelectedByUser(Boolean.TRUE);
			// Column types are collected per template and moved to the caller by
			// updateSelectedColumnTypes.
			columnTypeSelectedInTemplate.get().add(meta.getColumnType());
			token.setMetaDataInformation(meta);
			token.setQueryToken(meta.getColumnNameUsedInQuery());
			token.setReplaced(true);
		}
	}

	/**
	 * <p>
	 * This method is used to update set of idholder of column entity.
	 * </p>
	 * 
	 * @param selectedColumns
	 *            Type of set IDHolder
	 */
	public static void updateSelectedColumns(final Set<IDHolder> selectedColumns) {
		// Moves this template's choices into the caller's set and clears the lists. Each thread
		// has its own lists, so concurrent requests do not mix results.
		selectedColumns.addAll(QueryGeneratorUtils.returnIDHolderList(measureColumnsSelected.get()));
		selectedColumns.addAll(QueryGeneratorUtils.returnIDHolderList(dimensionColumnsSelected.get()));
		selectedColumns.addAll(QueryGeneratorUtils.returnIDHolderList(criteriaColumnsSelected.get()));
		measureColumnsSelected.get().clear();
		dimensionColumnsSelected.get().clear();
		criteriaColumnsSelected.get().clear();
	}

	/**
	 * <p>
	 * This method is used to update the list of selected column types.
	 * </p>
	 * 
	 * @param selectedColumnTypes
	 *            list of columnType.
	 */
	public static void updateSelectedColumnTypes(final List<ColumnType> selectedColumnTypes) {
		// Hands the collected column types to the caller and clears the thread's list.
		selectedColumnTypes.addAll(columnTypeSelectedInTemplate.get());
		columnTypeSelectedInTemplate.get().clear();
	}

	/**
	 * <p>
	 * This method is used to convert a template to list of Tokenholders for query building
	 * </p>
	 * 
	 * @param template
	 *            Type of template.
	 * @param dbID
	 *            Type of Long.
	 * @param clusterID
	 *            Type of Long.
	 * @param integrationType
	 *            Type of String.
	 * @return the tokenMetaHolder.
	 * @throws Exception
	 *             Exception.
	 */
	public static Map<Integer, TokenMetaHolder> convertTemplateToTokenHolders(final Template template, final Long dbID, final Long clusterID, final String integrationType) throws Exception {
		// Resets the thread's selection lists so columns picked for a previous template do not steer
		// association lookups for this one; columnTypeSelectedInTemplate is not cleared here and
		// is drained only by updateSelectedColumnTypes.
		TokenMetaHolder tokenHolder;
		/* clear the columns selected so far */
		measureColumnsSelected.get().clear();
		dimensionColumnsSelected.get().clear();
		criteriaColumnsSelected.get().clear();
		IntegrationDBTemplate integrationTemplate = null;
		List<Integer> columnSpans = new ArrayList<Integer>();
		if (template instanceof IntegrationDBTemplate) {
			integrationTemplate = (IntegrationDBTemplate) template;
			columnSpans = integrationTemplate.getTemplateColumnSpans();
		}
		final Map<Integer, TokenMetaHolder> tokens = new LinkedHashMap<>();
		// Tokenize using white space and quotes
		final String[] token = RAZUtil.splitByWhiteSpaceAndQuotes(template.getTemplate());
		final String[] nerToken = RAZUtil.splitByWhiteSpaceAndQuotes(template.getNerTemplate());
		int iterator = 0;
		/* build a token holder for each template token */
		for (int i = 0; i < token.length; i++) {
			final String tok = token[i];
			MetaDataInfo meta = null;
			/* process for integration columns template */
			if ((integrationType != null) && !integrationType.isEmpty() && columnSpans.contains(i)) {
				meta = processIntegrationColumnTemplateSpan(tok, integrationType, dbID, clusterID);
				// Returning null drops the whole template as soon as one integration column cannot
				// be resolved, even if earlier tokens were already built.
				if (meta == null) { // the column could not be resolved, so the
									// template is skipped
					return null;
				}
				String queryToken;
				// With no column ID the span names a table, so the table name becomes the query
				// token; primary or lookup columns are also written by table name.
				if (meta.getColumnID() == null) {
					queryToken = meta.getTableName();
				} else {
					queryToken = meta.getColumnNameUsedInQuery();
					if (meta.isPrimaryOrLookupColumn()) {
						queryToken = meta.getTableName();
					}
				}
				meta.markColumnAsSelectedByUser(Boolean.TRUE);
				// Resolved integration columns all go into the measure list whatever their type,
				// so every later association lookup treats them as measures.
				measureColumnsSelected.get().add(meta);
				columnTypeSelectedInTemplate.get().add(meta.getColumnType());
				// These holders are created already replaced, so related function and criteria
				// tokens can use them as their group column.
				tokenHolder = new TokenMetaHolder(tok, meta, TokenType.REPLACEWITHCOLUMN, queryToken, nerToken[i], Boolean.TRUE, template.getRulesMap(i));
			} else if (QSConstants.WHITELISTED_REPLACEABLE_INDEPENDENT_TEMPLATES_LIST.contains(tok)) {
				tokenHolder = new TokenMetaHolder(tok, meta, TokenType.REPLACEWITHCOLUMN, nerToken[i], template.getRulesMap(i));
			} else if (QSConstants.WHITELISTED_REPLACEABLE_DEPENDENT_TEMPLATES_LIST.contains(tok)) {
				tokenHolder = new TokenMetaHolder(tok, meta, TokenType.REPLACEWITHFUNCTIONORCRITERIA, nerToken[i], template.getRulesMap(i));
			} else {
				tokenHolder = new TokenMetaHolder(tok, meta, TokenType.NOREPLACE, nerToken[i], template.getRulesMap(i));
			}
			tokens.put(i, tokenHolder);
		}
		return tokens;
	}

}
