/*
 * Fetches metadata candidates of one kind through DataModelAPI.getMetaCandidatesByType. Each
 * method picks a RAZConstants type set for dimensions, measures, date columns, best dimensions or
 * best measures, and always passes Boolean.TRUE. Methods that take tableId call the overload with
 * that extra argument, and the others pass only zdbid and baseDBID. Every result array comes back
 * as a fixed-size list view from Arrays.asList. The two best-type methods are instance methods;
 * the rest are static.
 */
package com.zoho.nlp.raz.datamodelapi;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.raz.util.RAZConstants;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DataModelAPIUtil {

	// Get All Dimensions across zdbId
	public static List<MetaDataInfo> getAllDimensions(Long zdbid, Long baseDBID, HttpServletRequest request) throws Exception {

		// If the API returns a null array, Arrays.asList throws a NullPointerException; an empty
		// array gives an empty list.
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.DIMENSION_TYPE_SET, Boolean.TRUE, zdbid, baseDBID);
		// The list is backed by the array: set writes through to it, while add and remove throw
		// UnsupportedOperationException.
		return Arrays.asList(metaDataInformationArr);
	}

	// Get All Dimensions in a Cluster
	public static List<MetaDataInfo> getAllDimensionsFromCluster(Long zdbid, Long baseDBID, HttpServletRequest request) throws Exception {

		// The arguments are the same as in getAllDimensions: the dimension set, TRUE, zdbid and
		// baseDBID.
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.DIMENSION_TYPE_SET, Boolean.TRUE, zdbid, baseDBID);
		return Arrays.asList(metaDataInformationArr);
	}

	// Get All Dimensions in a Table
	public static List<MetaDataInfo> getAllDimensionsFromTable(Long zdbid, Long baseDBID, Long tableId, HttpServletRequest request) throws Exception {

		// Passes tableId as the fifth argument after the dimension type set, TRUE, zdbid and
		// baseDBID.
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.DIMENSION_TYPE_SET, Boolean.TRUE, zdbid, baseDBID, tableId);
		return Arrays.asList(metaDataInformationArr);
	}

	// Get All Measures across zdbId
	public static List<MetaDataInfo> getAllMeasures(Long zdbid, Long baseDBID, HttpServletRequest request) throws Exception {

		// Same call shape as the dimension methods, with MEASURE_TYPE_SET chosen instead.
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.MEASURE_TYPE_SET, Boolean.TRUE, zdbid, baseDBID);
		return Arrays.asList(metaDataInformationArr);
	}

	// Get All Measures in a Cluster
	public static List<MetaDataInfo> getAllMeasuresFromCluster(Long zdbid, Long baseDBID, HttpServletRequest request) throws Exception {

		// The arguments match getAllMeasures exactly, with no cluster id passed.
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.MEASURE_TYPE_SET, Boolean.TRUE, zdbid, baseDBID);
		return Arrays.asList(metaDataInformationArr);
	}

	// Get All Measures in a Table
	public static List<MetaDataInfo> getAllMeasuresFromTable(Long zdbid, Long baseDBID, Long tableId, HttpServletRequest request) throws Exception {

		// Passes tableId through the five-argument overload, as the table-level dimension method
		// does.
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.MEASURE_TYPE_SET, Boolean.TRUE, zdbid, baseDBID, tableId);
		return Arrays.asList(metaDataInformationArr);
	}

	// Get All Date Columns across zdbId
	public static List<MetaDataInfo> getAllDateColumns(Long zdbid, Long baseDBID, HttpServletRequest request) throws Exception {

		// Selects candidates with DATE_TYPE_SET, keeping TRUE and the two database ids.
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.DATE_TYPE_SET, Boolean.TRUE, zdbid, baseDBID);
		return Arrays.asList(metaDataInformationArr);
	}

	// Get All Date Columns in a Cluster
	public static List<MetaDataInfo> getAllDateColumnsFromCluster(Long zdbid, Long baseDBID, HttpServletRequest request) throws Exception {

		// The arguments are identical to getAllDateColumns.
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.DATE_TYPE_SET, Boolean.TRUE, zdbid, baseDBID);
		return Arrays.asList(metaDataInformationArr);
	}

	// Get All Date Columns in a Table
	public static List<MetaDataInfo> getAllDateColumnsFromTable(Long zdbid, Long baseDBID, Long tableId, HttpServletRequest request) throws Exception {

		// Passes tableId through the table-level overload together with the date type set.
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.DATE_TYPE_SET, Boolean.TRUE, zdbid, baseDBID, tableId);
		return Arrays.asList(metaDataInformationArr);
	}

	// Get All Best Dimensions
	public List<MetaDataInfo> getAllBestDimensions(Long zdbid, Long baseDBID, HttpServletRequest request) throws Exception {

		// Uses BEST_DIMENSION_TYPE_SET; since the method is not static, callers need a
		// DataModelAPIUtil instance.
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.BEST_DIMENSION_TYPE_SET, Boolean.TRUE, zdbid, baseDBID);
		return Arrays.asList(metaDataInformationArr);
	}

	// Get All Best Measures
	public List<MetaDataInfo> getAllBestMeasures(Long zdbid, Long baseDBID, HttpServletRequest request) throws Exception {

		// Uses BEST_MEASURE_TYPE_SET and, like the best-dimension method, needs an instance to be
		// called.
		MetaDataInfo[] metaDataInformationArr = DataModelAPI.getMetaCandidatesByType(RAZConstants.BEST_MEASURE_TYPE_SET, Boolean.TRUE, zdbid, baseDBID);
		return Arrays.asList(metaDataInformationArr);
	}
}
