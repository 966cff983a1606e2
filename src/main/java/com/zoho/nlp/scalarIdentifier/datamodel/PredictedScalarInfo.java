/*
 * Holds the predicted datatype of a column together with its default dimension and measure
 * functions and a primary-or-lookup flag. The SRL function type is computed once in the
 * constructor from those three inputs. After construction only the validated flag changes, via
 * markAsValidated. Measure and dimension answers come from membership in the constant sets, with
 * the primary-or-lookup flag forcing a dimension answer.
 */
package com.zoho.nlp.scalarIdentifier.datamodel;

import com.zoho.nlp.scalarIdentifier.SRL.ColumnSRLFunctionType;
import com.zoho.nlp.scalarIdentifier.SRL.ColumnSRLTypeFinderUtil;
import com.zoho.nlp.scalarIdentifier.Util.ColumnInfoFinderConstants;

import java.io.Serializable;
import java.util.Objects;

/**
 * Describes the type of a column. The type of column can be
 * of type string, number, boolean, date, enum, etc
 */
public class PredictedScalarInfo implements Serializable {

  private final Datatype   datatype;
  private final Function   dimensionFunction;
  private final Function   measureFunction;
  private final Boolean    isPrimaryOrLookup;
  private final ColumnSRLFunctionType columnSRLType;

  private boolean          validated;

  public PredictedScalarInfo(Datatype datatype, Function defaultDimensionFunction,
          Function defaultMeasureFunction, Boolean isPrimary)
  {
    this.datatype = datatype;
    dimensionFunction = defaultDimensionFunction;
    measureFunction = defaultMeasureFunction;
    isPrimaryOrLookup = isPrimary;
    // Computed from the same arguments stored above, so it always matches the stored functions and
    // flag.
    columnSRLType = ColumnSRLTypeFinderUtil.findSRLFunctionType(
        defaultDimensionFunction, defaultMeasureFunction, isPrimary);
    // Every instance starts unvalidated; only markAsValidated sets this flag, and no method clears
    // it.
    validated = false;
  }

  public Datatype getDatatype() {
    return datatype;
  }

  public Function getScalarDimensionFunction() {
    return dimensionFunction;
  }

  public Function getScalarMeasureFunction() {
    return measureFunction;
  }

  public Boolean isPrimaryOrLookupColumn() {
    return isPrimaryOrLookup;
  }

  public Boolean isMeasureColumn() {
    return ColumnInfoFinderConstants.MEASURE_TYPE.contains(datatype);
  }

  public Boolean isDimensionColumn() {
    // The Boolean is unboxed here, so a null isPrimary passed to the constructor makes this throw
    // NullPointerException.
    if (isPrimaryOrLookup) {
      return true;
    }
    return ColumnInfoFinderConstants.DIMENSION_TYPE.contains(datatype);
  }

  /**
   * @return SRL function type enum derived from the dimension and measure functions
   */
  public ColumnSRLFunctionType getSRLType() {
    return columnSRLType;
  }

  public void markAsValidated() {
    validated = true;
  }

  public boolean isValidated() {
    return validated;
  }

  @Override
  public boolean equals(Object object) {
    if(this == object) {
      return true;
    }
    else if(!(object instanceof PredictedScalarInfo)) {
      return false;
    }

    PredictedScalarInfo info = (PredictedScalarInfo) object;
    // All six fields must match, validated included, so a validated copy is not equal to an
    // otherwise identical unvalidated one.
    return datatype.equals(info.datatype) &&
        isPrimaryOrLookup.equals(info.isPrimaryOrLookup) &&
        dimensionFunction.equals(info.dimensionFunction) &&
        measureFunction.equals(info.measureFunction) &&
        columnSRLType.equals(info.columnSRLType) &&
        validated == info.validated;
  }

  @Override
  public int hashCode() {
    // Validated is left out, so objects that differ only in validated are unequal but share a
    // hash, which the equals/hashCode contract allows.
    int hash = 7;
    hash = 37 * hash +  Objects.hashCode(this.datatype);
    hash = 37 * hash +  Objects.hashCode(this.dimensionFunction);
    hash = 37 * hash +  Objects.hashCode(this.measureFunction);
    hash = 37 * hash +  Objects.hashCode(this.isPrimaryOrLookup);
    hash = 37 * hash +  Objects.hashCode(this.columnSRLType);
    return hash;
  }

  @Override
  public String toString(){
    // The SRL type is not printed, so two results that differ only there print the same.
    String result = "";
    result += "Datatype : "+datatype +"\t";
    result += "Measure Function : "+measureFunction +"\t";
    result += "Dimension Function : "+dimensionFunction +"\t";
    result += "Validated : "+validated+"\t";
    result += "Is Primary or Lookup : "+isPrimaryOrLookup +"\t";
    return result;
  }
}
