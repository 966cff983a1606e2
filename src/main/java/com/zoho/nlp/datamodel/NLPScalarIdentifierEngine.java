/*
 * Predicts scalar information for a column by handing sample values, column names and a base
 * column type to the engine that ScalarIdentifierEngineFactory supplies. The single-string
 * overloads wrap their argument in a one-element array and forward to the array overloads. A
 * column type that NLPScalarIdentifierUtil marks as ignored never reaches the engine and gets an
 * UNIDENTIFIED result instead. Each array overload logs its elapsed nanoseconds to NLPTracer under
 * the same module key, so calls made through different overloads add up under one entry.
 * getColumnBaseType turns the column type into the NUMERIC, TEXT or DATE value the engine expects.
 */
package com.zoho.nlp.datamodel;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.scalarIdentifier.ScalarIdentifierEngineFactory;
import com.zoho.nlp.scalarIdentifier.ScalarIdentifierInterface;
import com.zoho.nlp.scalarIdentifier.datamodel.ColumnBaseType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;
import com.zoho.nlp.trace.NLPTracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class NLPScalarIdentifierEngine {

	private static final Logger LOGGER = Logger.getLogger(NLPScalarIdentifierEngine.class.getName());

	public static PredictedScalarInfo getColumnScalarInfo(String sampleData, ColumnType columnType,
			boolean useSplitter) {
		return getColumnScalarInfo(new String[] { sampleData }, columnType, useSplitter);
	}

	public static PredictedScalarInfo getColumnScalarInfo(String columnName, ColumnType columnType, String[] sampleData,
			boolean useSplitter) {
		return getColumnScalarInfo(new String[] { columnName }, columnType, sampleData, useSplitter);
	}
	
	public static PredictedScalarInfo getColumnScalarInfo(String[] sampleData, ColumnType columnType,
			boolean useSplitter) {
		List<String> newList = new ArrayList<String>();
		newList.addAll(Arrays.asList(sampleData));
		Long startTime = System.nanoTime();
		ScalarIdentifierInterface columnInfoFinder = ScalarIdentifierEngineFactory.getScalarIdentifierEngine();
		PredictedScalarInfo predictedScalarInfo;
		// Ignored column types skip the engine entirely, and the result is built with
		// UNIDENTIFIED, two nulls and false, as in the other overloads.
		if(!NLPScalarIdentifierUtil.isColumnTypeIgnoredForScalarIdentification(columnType)) {
			predictedScalarInfo = columnInfoFinder.findScalarInfo(sampleData, getColumnBaseType(columnType), useSplitter);
		}
		else {
			predictedScalarInfo = new PredictedScalarInfo(Datatype.UNIDENTIFIED, null, null, false);
		}
		Long endTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("ScalarIdentifierEngine.getColumnScalarInfo", (endTime-startTime));
		return predictedScalarInfo;
	}
	
	
	public static PredictedScalarInfo getColumnScalarInfo(String[] columnName, ColumnType columnType, String[] sampleData,
			boolean useSplitter) {
		Long startTime = System.nanoTime();
		ScalarIdentifierInterface columnInfoFinder = ScalarIdentifierEngineFactory.getScalarIdentifierEngine();
		PredictedScalarInfo predictedScalarInfo;
		// Same ignore rule as the sample-only overload, but column names are sent to the engine
		// along with the samples.
		if (!NLPScalarIdentifierUtil.isColumnTypeIgnoredForScalarIdentification(columnType)) {
			predictedScalarInfo = columnInfoFinder.findScalarInfo(columnName, sampleData, getColumnBaseType(columnType),
					useSplitter);
		} else {
			predictedScalarInfo = new PredictedScalarInfo(Datatype.UNIDENTIFIED, null, null, false);
		}
		Long endTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("ScalarIdentifierEngine.getColumnScalarInfo", (endTime-startTime));
		return predictedScalarInfo;
	}

	/**
	 * No column type is given here, so no ignore check or base type applies and the engine works
	 * from the raw values alone.
	 */
	public static PredictedScalarInfo getColumnScalarInfo(String[] columnData) {
		ScalarIdentifierInterface columnInfoFinder = ScalarIdentifierEngineFactory.getScalarIdentifierEngine();
		Long startTime = System.nanoTime();
		PredictedScalarInfo predictedScalarInfo = columnInfoFinder.findScalarInfo(columnData);
		// Only this overload replaces a null engine result with UNIDENTIFIED; the others return
		// whatever the engine returns.
		if(predictedScalarInfo == null){
			predictedScalarInfo = new PredictedScalarInfo(Datatype.UNIDENTIFIED, null, null, false);
		}
		Long endTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("ScalarIdentifierEngine.getColumnScalarInfo", (endTime-startTime));
		return predictedScalarInfo;
	}

	/**
	 * Numeric and percent types both become NUMERIC, and text becomes TEXT. Any type that neither
	 * predicate accepts falls through to DATE, so a percent column reaches the engine as NUMERIC
	 * and an unrecognised type reaches it as DATE.
	 */
	public static ColumnBaseType getColumnBaseType(ColumnType columnType) {
		if (DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)) {
			return ColumnBaseType.NUMERIC;
		}
		if (DataModelUtil.isEntityTypeText(columnType)) {
			return ColumnBaseType.TEXT;
		}
		return ColumnBaseType.DATE;
	}
}
