package com.zoho.nlp.raz.util;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelHandler;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.raz.dataholder.RAZEntityType;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.util.NLPUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;

public class RAZUtil{
	private static final Logger LOGGER = Logger.getLogger(RAZUtil.class.getName());

	/**
	 * Returns the first measure entity that has no column of its own but a Function rank of 1.0,
	 * or null when none exists, the combination is null, or any exception is raised.
	 */
	private static MetaDataInfo getTableMeasure(MapperCombination mapperCombination, Long dbID ){
		try{
			if ( mapperCombination != null ){
				EntityInfo[] measureEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.MEASURE );
				for ( EntityInfo entityInfo : measureEntityInfoArr ){
					MetaDataInfo metaDataInfo = entityInfo.getMetaDataInformation();
					Long columnID = metaDataInfo.getColumnID();					
					RankHolder rankHolder = metaDataInfo.getRank( RankStage.Function );
					if ( columnID == null && rankHolder != null ){
						Double functionRank = rankHolder.getRank();
						// Only an entity whose Function-stage rank is exactly 1.0 counts as the
						// table measure; any lower or missing rank falls through to the next
						// entity.
						if ( functionRank != null && functionRank.equals( 1.0 ) ){ 
							// Reached only when getColumnID() is null (checked just above), so the
							// candidate is looked up at table level with a null column ID; an
							// entity that already names a column is never picked here.
							return DataModelAPI.getMetaCandidate( dbID, metaDataInfo.getClusterID(), metaDataInfo.getTableID(), metaDataInfo.getColumnID() );
						}	
					}
				}
			}
			return null;
		}
		
		catch ( Exception e ){
			LOGGER.log(Level.SEVERE, "Exception occured while getting the table measure column for applying top bot", e);
			return null;
		}
	}
	
	/**
	 * Falls back in a fixed order: numeric columns the query already maps, then the table measure,
	 * then columns associated with the combination, then the best numeric columns of the whole
	 * data model. Each later step runs only when the earlier one gives nothing, so reordering
	 * changes which columns win. Any exception yields an empty array, never null. The totalColumns
	 * argument is not read; the count always comes from IMPLICIT_COLUMNS_COUNT.
	 */
	public static MetaDataInfo[] getBestNumericColumns( MapperCombination mapperCombination, Integer totalColumns, Long dbID, Long clusterID){
		try{
			if ( mapperCombination != null ){
				MetaDataInfo[] existingNumericCols = getExistingNumericColumns( mapperCombination, dbID );
				if ( existingNumericCols.length > 0 ){
					return existingNumericCols;
				}
				MetaDataInfo tableMeasureColumn = getTableMeasure( mapperCombination, dbID );
				if ( tableMeasureColumn != null ){
					return new MetaDataInfo[] { tableMeasureColumn };
				}
				
				List<MetaDataInfo> numericColumns = RAZDataModelAPI.getBestAssociatedColumns( mapperCombination, DataModelHandler.getNumberMeasureColumnTypes(), RAZEntityType.NUMERIC_CRITERIA, RAZConstants.IMPLICIT_COLUMNS_COUNT, true , dbID, clusterID );
				if ( numericColumns.size() == 0 ){
					// The data-model-wide result is returned as is, so it may be empty.
					return RAZDataModelAPI.getBestColumns( DataModelHandler.getNumberMeasureColumnTypes(), RAZConstants.IMPLICIT_COLUMNS_COUNT, dbID, clusterID );
				}
				return numericColumns.toArray( new MetaDataInfo[ numericColumns.size() ] );
			}
			// A null combination skips every mapped-entity step and goes straight to the
			// data-model-wide search.
			MetaDataInfo[] numericColumns = new MetaDataInfo[0];
			numericColumns = RAZDataModelAPI.getBestColumns( DataModelHandler.getNumberMeasureColumnTypes(), RAZConstants.IMPLICIT_COLUMNS_COUNT, dbID, clusterID );
			
			return numericColumns;

		}catch ( Exception e ){
			LOGGER.log(Level.SEVERE, "Exception occured while getting best numeric columns", e);
			return new MetaDataInfo[0];
		}
	}
	public static void copyID( MetaDataInfo sourceMetaDataInfo, MetaDataInfo destinationMetaDataInfo ){
		destinationMetaDataInfo.setUniqueID( sourceMetaDataInfo.getUniqueID() );
	}
	/**
	 * When more than one combination is present only one implicit column is used, otherwise
	 * IMPLICIT_COLUMNS_COUNT. An empty array also gets IMPLICIT_COLUMNS_COUNT.
	 */
	public static int getNumberofImplicitColumns( MapperCombination[] mapperCombinations ){
		if ( mapperCombinations.length > 1 ){
			return 1;
		}	
		return RAZConstants.IMPLICIT_COLUMNS_COUNT;
	}
	
	/**
	 * Returns null rather than an empty result when no date column is found.
	 */
	public static MetaDataInfo getBestDateColumn( MapperCombination mapperCombination, Long dbID, Long clusterId ){
		MetaDataInfo[] bestDateColumns = getBestDateColumns( mapperCombination, dbID, clusterId);
		if ( bestDateColumns.length > 0 ){
			return bestDateColumns[0];
		}
		return null;
	}
	
	/**
	 * Keeps at most limitColumns entries from the front of the ranked list. For example, 5
	 * candidates with a limit of 2 gives the first 2; a limit of 0 or less gives an empty array.
	 */
	public static MetaDataInfo[] getBestDateColumns( MapperCombination mapperCombination, Integer limitColumns, Long dbID, Long clusterID ){
		MetaDataInfo[] bestDateColumns = getBestDateColumns( mapperCombination, dbID, clusterID );
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>(); 
		for ( int i = 0; i < bestDateColumns.length && i < limitColumns; i++){
			metaDataInfoList.add( bestDateColumns[ i ] );	
		}
		return metaDataInfoList.toArray(  new MetaDataInfo[ metaDataInfoList.size() ] );
	}
	
	/**
	 * A date column already named in the query wins outright and is returned alone. Its own
	 * cluster ID replaces the caller's clusterID. Any exception gives an empty array.
	 */
	public static MetaDataInfo[] getBestDateColumns( MapperCombination mapperCombination, Long dbID, Long clusterID ){
		try{
			MetaDataInfo existingDateCol = getExistingDateColumn( mapperCombination );
			if ( existingDateCol != null ){
				clusterID = existingDateCol.getClusterID();
				Long tableID = existingDateCol.getTableID();
				Long columnID = existingDateCol.getColumnID();
				return new MetaDataInfo[]{ DataModelAPI.getMetaCandidate( dbID, clusterID, tableID, columnID ) }; 
			}
			
			List<MetaDataInfo> dateColumns = RAZDataModelAPI.getBestAssociatedColumns( mapperCombination, DataModelUtil.getDateDimensionColumnTypes(), RAZEntityType.DATE_CRITERIA,  true , dbID, clusterID );
			return dateColumns.toArray( new MetaDataInfo[ dateColumns.size() ] );

		}catch ( Exception e ){
			LOGGER.log(Level.SEVERE, "Exception occured while finding best column", e);
			return new MetaDataInfo[0];
		}
	}

	/**
	 * Searches dimension, then criteria, then measure entities, and returns the first DATE column
	 * found. Entities without a column ID are skipped.
	 */
	private static MetaDataInfo getExistingDateColumn( MapperCombination mapperCombination ) {
		EntityInfo[] dimensionEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.DIMENSION );
		if ( dimensionEntityInfoArr.length > 0 ){
			MetaDataInfo dateDimCol = getDateCol( dimensionEntityInfoArr );
			if ( dateDimCol != null ){
				return dateDimCol;
			}
		}

		// Check for criteria column if dimension column is not present.
		EntityInfo[] criteriaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.CRITERIA );
		if ( criteriaEntityInfoArr.length > 0 ){
			MetaDataInfo dateDimCol = getDateCol( criteriaEntityInfoArr );
			if ( dateDimCol != null ){
				return dateDimCol;
			}
		}

		// Check for measure column if dimension and criteria column is not present.
		EntityInfo[] measureEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.MEASURE );
		if ( measureEntityInfoArr.length > 0 ){
			MetaDataInfo dateDimCol = getDateCol( measureEntityInfoArr );
			if ( dateDimCol != null ){
				return dateDimCol;
			}
		}
		return null;
	}
	
	/**
	 * Returns null, not an empty array, when the query already maps a geo column among its
	 * entities, and also on any exception. Callers must tell null apart from an empty result.
	 */
	public static MetaDataInfo[] getBestGeoColumns( MapperCombination mapperCombination, Long dbID, Long clusterId ){
		try{
			MetaDataInfo existingGeoDimensionCol = getExistingGeoDimensionColumns( mapperCombination );
			if ( existingGeoDimensionCol != null ){
				return null;
			}		
			Set<ColumnType> columnTypesArr = new HashSet<ColumnType>();
			columnTypesArr.add( ColumnType.GEO );
			Set<Datatype> scalarTypesArr = RAZConstants.WHERE_SCALAR_TYPE_SET;
			// Asks for at most 10 candidates, so the array returned may hold fewer than 10 once
			// filtered.
			List<MetaDataInfo> bestGeoColumnsArr = RAZDataModelAPI.getBestColumnsForWhType( mapperCombination, columnTypesArr, scalarTypesArr, 10, RAZEntityType.MEASURE, dbID, clusterId );
			HashSet<Long> existingColumIds = new HashSet<Long>();
			// A geo column already used as a criterion is dropped from the candidates so the same
			// column is not offered twice.
			MetaDataInfo existingGeoFilterCol = getExistingGeoFilterColumns( mapperCombination );
			if ( existingGeoFilterCol != null ){
				Long columnID = existingGeoFilterCol.getColumnID();
				existingColumIds.add( columnID );
			}
			List<MetaDataInfo> filteredColumnsArr = new ArrayList<MetaDataInfo>();
			for ( MetaDataInfo metaDataInformation : bestGeoColumnsArr ){ 
				if ( existingColumIds.contains( metaDataInformation.getColumnID() ) ){
					continue;
				}
				filteredColumnsArr.add( metaDataInformation );
			}
			bestGeoColumnsArr = filteredColumnsArr;
			return bestGeoColumnsArr.toArray( new MetaDataInfo[bestGeoColumnsArr.size()] );
		}catch ( Exception e ){
			LOGGER.log(Level.SEVERE, "Exception occured while finding best column", e);
			return null;
		}
	}

	/**
	 * The column-type set is left empty, so only the NAME scalar type picks candidates. At most 10
	 * are asked for, and null is returned on any exception.
	 */
	public static MetaDataInfo[] getBestPersonColumns( MapperCombination mapperCombination, Long dbID, Long clusterId ){
		try{
			HashSet<ColumnType> columnTypesArr = new HashSet<ColumnType>();
			HashSet<Datatype> scalarTypesArr = new HashSet<Datatype>();
			scalarTypesArr.add( Datatype.NAME );
			List<MetaDataInfo> bestPersonColumnsArr = RAZDataModelAPI.getBestColumnsForWhType( mapperCombination, columnTypesArr, scalarTypesArr, 10, RAZEntityType.MEASURE, dbID, clusterId );
			return bestPersonColumnsArr.toArray( new MetaDataInfo[ bestPersonColumnsArr.size() ] );
		}catch ( Exception e ){
			LOGGER.log(Level.SEVERE, "Exception occured while finding best person column", e);
			return null;
		}
	}	
	
	public static MetaDataInfo getExistingGeoFilterColumns( MapperCombination mapperCombination ){
		if ( mapperCombination != null ){
			EntityInfo[] criteriaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.CRITERIA );
			if ( criteriaEntityInfoArr.length > 0 ){
				MetaDataInfo dateDimCol = getGeoCol( criteriaEntityInfoArr );
				if ( dateDimCol != null ){
					return dateDimCol;
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks at every entity of the combination, not only dimensions, despite the method name.
	 */
	public static MetaDataInfo getExistingGeoDimensionColumns( MapperCombination mapperCombination ){
		if ( mapperCombination != null ){
			if ( mapperCombination.getEntityInfoArr().length > 0 ){
				EntityInfo[] dimColInfoArr = mapperCombination.getEntityInfoArr();
				MetaDataInfo dateDimCol = getGeoCol( dimColInfoArr );
				if ( dateDimCol != null ){
					return dateDimCol;
				}
			}
		}
		return null;

	}

	/**
	 * A column typed GEO matches first; otherwise any of the listed place-level scalar types
	 * qualifies. Entities without a column ID never match. Returns the first match in array order.
	 */
	private static MetaDataInfo getGeoCol( EntityInfo[] entityInfoArr ){
		for ( EntityInfo entityInfo : entityInfoArr ) {
			Long columnID = entityInfo.getMetaDataInformation().getColumnID();
			if ( columnID != null ){
				Datatype scalarType = entityInfo.getMetaDataInformation().getScalarType();
				if ( entityInfo.getMetaDataInformation().getColumnType() == ColumnType.GEO ) {
					return entityInfo.getMetaDataInformation();
				} else if ( scalarType != null && (  scalarType == Datatype.GEO ||
													 scalarType == Datatype.CONTINENT ||
													 scalarType == Datatype.COUNTRY || 
													 scalarType == Datatype.STATE_PROVINCE ||
													 scalarType == Datatype.COUNTY ||
													 scalarType == Datatype.CITY_TOWN ) ){
					return entityInfo.getMetaDataInformation();
				}
			}
		}
		return null;
	}
	
	/**
	 * Same fallback order as the date search but starting from measures: measure, then criteria,
	 * then dimension. It stops at the first kind that yields any numeric column and returns every
	 * numeric column of that kind. It never returns null.
	 */
	private static MetaDataInfo[] getExistingNumericColumns( MapperCombination mapperCombination, Long dbID ){
		EntityInfo[] measureEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.MEASURE );
		if ( measureEntityInfoArr.length > 0 ){
			MetaDataInfo[] numericMeaCols = getNumericCols( measureEntityInfoArr, dbID );
			if ( numericMeaCols.length > 0 ){
				return numericMeaCols;
			}
		}
		
		// Check for criteria column if measure column is not present.
		EntityInfo[] criteriaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.CRITERIA );
		if ( criteriaEntityInfoArr.length > 0 ){
			MetaDataInfo[] numericMeaCols = getNumericCols( criteriaEntityInfoArr, dbID );
			if ( numericMeaCols.length > 0 ){
				return numericMeaCols;
			}
		}
		
		// Check for dimension column if measure and criteria column is not present.
		EntityInfo[] dimensionEntityInfoArr = RAZMapperUtil.getTargetEntityInfo( mapperCombination, RAZQDEntityType.DIMENSION );
		if ( dimensionEntityInfoArr.length > 0 ){
			MetaDataInfo[] numericMeaCols = getNumericCols( dimensionEntityInfoArr, dbID );
			if ( numericMeaCols.length > 0 ){
				return numericMeaCols;
			}
		}
		return new MetaDataInfo[0];
	}

	private static MetaDataInfo getDateCol( EntityInfo[] entityInfoArr ){
		for ( EntityInfo entityInfo : entityInfoArr ) {
			Long columnID = entityInfo.getMetaDataInformation().getColumnID();
			if ( columnID != null ){
				if ( entityInfo.getMetaDataInformation().getColumnType() == ColumnType.DATE ){
					return entityInfo.getMetaDataInformation();
				}
			}
		}
		return null;
	}

	/**
	 * Unlike the date and geo helpers, this does not skip entities whose column ID is null.
	 */
	private static MetaDataInfo[] getNumericCols( EntityInfo[] entityInfoArr, Long dbID ) {
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		for ( EntityInfo entityInfo : entityInfoArr ) {
			ColumnType columnType = entityInfo.getMetaDataInformation().getColumnType();
			MetaDataInfo metaDataInfo = entityInfo.getMetaDataInformation();	
			if ( DataModelUtil.isEntityTypeNumeric( columnType ) ){
				metaDataInfoList.add( DataModelAPI.getMetaCandidate( dbID, metaDataInfo.getClusterID(), metaDataInfo.getTableID(), metaDataInfo.getColumnID() ) );
			}
		}
		return metaDataInfoList.toArray( new MetaDataInfo[ metaDataInfoList.size() ] );
	}	
	
	private static MetaDataInfo getNumericCol( EntityInfo[] entityInfoArr, Long dbID ) {
		for ( EntityInfo entityInfo : entityInfoArr ) {
			ColumnType columnType = entityInfo.getMetaDataInformation().getColumnType();
			MetaDataInfo metaDataInfo = entityInfo.getMetaDataInformation();	
			if ( DataModelUtil.isEntityTypeNumeric( columnType ) ){
				return DataModelAPI.getMetaCandidate( dbID, metaDataInfo.getClusterID(), metaDataInfo.getTableID(), metaDataInfo.getColumnID() );
			}
		}
		return null;
	}	
	
	public static String getHtmlSpan(String entity, String color) {
		// Only the entity text is HTML-encoded; the color is inserted as given.
		return "<span style=\"color: "+color+";\"> "+IAMEncoder.encodeHTML(entity)+" </span>";
	}
    
    /**
     * Appends by default.
     */
    public static void writeToFile( String line, String file) {
		writeToFile(line, file, Boolean.TRUE);
	}
	
	/**
	 * Each call opens and closes the file and adds a newline after the line. Every exception is
	 * swallowed, so a failed write is silent.
	 */
	public static void writeToFile(String line, String file, Boolean append) {
		try {
			File outputSingleDatePattern = new File(file);            		    
			BufferedWriter br = new  BufferedWriter(new FileWriter(outputSingleDatePattern, append));
			br.write(line);
		    br.write("\n");
			br.close();
		} catch (Exception e) {

		}
	}
    
	/**
	 * Returns FALSE instead of throwing when the transformer cannot be built or the transform
	 * fails. The indent-amount key is specific to the Apache/Xalan-based transformer shipped with
	 * the JDK; other transformers may reject it, which lands in the IllegalArgumentException
	 * branch.
	 */
	public static Boolean writeToXMLFile( File file, Document doc ){
		try {
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty( OutputKeys.INDENT, "yes" );
			tf.setOutputProperty( OutputKeys.METHOD, "xml" );
			tf.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount","4" );
			DOMSource domSource = new DOMSource( doc );
			StreamResult sr = new StreamResult( file );
			tf.transform( domSource, sr );
			return Boolean.TRUE;
		} catch ( IllegalArgumentException | TransformerException e ) {

		}
		return Boolean.FALSE;
	}

	/**
	 * The no-argument path helpers resolve relative to the shared resources directory; the
	 * overloads use the given directory with the same file name.
	 */
	public static String getPathToTrainingDictionaryFile() throws IOException{
		return ( getPathToResources() ) + "/training_dictionary.xml";
	}
	public static String getPathToTrainingDictionaryFile( String pathToTrainingDictionaryDir ) throws IOException{
	  return ( pathToTrainingDictionaryDir ) + "/training_dictionary.xml";
	  }
	public static String getPathToTrainingConfictingTagsFile() throws IOException{
		return ( getPathToResources() ) + "/conflicting_tags.txt";
	}
    public static String getPathToTrainingConfictingTagsFile( String pathToTrainingDictionaryDir ) throws IOException{
      return ( pathToTrainingDictionaryDir ) + "/conflicting_tags.txt";
    }
	public static String getPathToPOSTrainFileForNER()throws IOException{
		return ( getPathToResources() ) + "/training_pos_dictionary.txt";
	}
	public static String getPathToPOSTrainFileForNER( String pathToTrainingDictionaryDir ) throws IOException{
      return ( pathToTrainingDictionaryDir ) + "/training_pos_dictionary.txt";
    }
	public static String getPathToTokenClassFeatureTrainFileForNER() throws IOException{
		return ( getPathToResources() ) + "/training_tokenclass_dictionary.txt";
	}
    public static String getPathToTokenClassFeatureTrainFileForNER( String pathToTrainingDictionaryDir ) throws IOException{
      return ( pathToTrainingDictionaryDir ) + "/training_tokenclass_dictionary.txt";
    }
    public static String getPathToResources() {
    	return NLPUtil.getPathToResources();
	}
	
	/**
	 * The path is read from the property once and cached in RAZConstants. A value set through the
	 * setter takes precedence. The property is looked up again only while the cached value is
	 * null.
	 */
	public static String getPathToStringCriteriaResources() throws IOException{
		if ( RAZConstants.stringCriteriaTrainingDictionaryResourcePath == null ){
			setPathToStringCriteriaResources( NLPUtil.getPropertyValue( "STRING_CRITERIA_TRAINING_RESOURCE_PATH" )  );
		}
		return RAZConstants.stringCriteriaTrainingDictionaryResourcePath;
	}

	/**
	 * Overrides the cached path for all later callers, since the cache is a shared static field.
	 */
	public static void setPathToStringCriteriaResources( String pathToResources ) throws IOException{
	    RAZConstants.stringCriteriaTrainingDictionaryResourcePath = pathToResources;
	}

	public static String getPathToStringCriteriaTrainingDictionaryFile() throws IOException{
		return ( getPathToStringCriteriaResources() ) + "/training_dictionary.xml";
	}

	public static String getPathToTokenClassFeatureTrainFileForDateDetectorNER() throws IOException{
		return NLPUtil.getPropertyValue( "DATE_DETECTOR_TOKEN_CLASS_FILE" );
	}

	public static String getPathToTokenClassFeatureTrainFileForStringDetectorNER() throws IOException{
		return NLPUtil.getPropertyValue( "STRING_DETECTOR_TOKEN_CLASS_FILE" );
	}

	public static String getPathToTokenClassFeatureTrainFileForNumericDetectorNER() throws IOException{
		return NLPUtil.getPropertyValue( "NUMERIC_DETECTOR_TOKEN_CLASS_FILE" );
	}

}
