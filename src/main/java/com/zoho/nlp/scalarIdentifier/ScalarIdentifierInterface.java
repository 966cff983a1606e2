/*
 * Declares the seven findScalarInfo overloads: by column-name tokens with or without sample
 * values, singly or as index-aligned lists, and by values alone for one value, one column or many
 * columns.
 */
package com.zoho.nlp.scalarIdentifier;

import com.zoho.nlp.scalarIdentifier.datamodel.ColumnBaseType;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;

import java.util.ArrayList;

public interface ScalarIdentifierInterface {

    public PredictedScalarInfo findScalarInfo(String[] columnName,ColumnBaseType columnBaseType,boolean useSplitter);

    public PredictedScalarInfo findScalarInfo(String[] columnName, String[] sampleData, ColumnBaseType columnBaseType, boolean useSplitter);

    public PredictedScalarInfo[] findScalarInfo(ArrayList<String[]> columnName,ColumnBaseType[] columnBaseType,boolean useSplitter);

    public PredictedScalarInfo[] findScalarInfo(ArrayList<String[]> columnName, ArrayList<String[]> sampleData, ColumnBaseType[] columnBaseType, boolean useSplitter);

    /**
     * ScalarIdentifierEngine treats this string as one data value.
     */
    public PredictedScalarInfo findScalarInfo(String columnName);

    public PredictedScalarInfo findScalarInfo(String[] columnName);

    public PredictedScalarInfo[]  findScalarInfo(String[][] values);

}
