package com.zoho.nlp.scalarIdentifier.datamodel;

/**
 * Describes the type of a column. The type of column can be
 * of type string, number, boolean, date, enum, etc
 */
@Deprecated
public class PredictedColumnType {

  /**
   * Immutable holder; the measure and dimension flags are stored as given and are not checked
   * against columnType.
   */
  private final Datatype   columnType;
  private final boolean    isMeasure;
  private final boolean    isDimension;

  public PredictedColumnType(Datatype columnType, boolean isMeasure, boolean isDimension) {
    this.columnType = columnType;
    this.isMeasure = isMeasure;
    this.isDimension = isDimension;
  }

  public Datatype getColumnType() {
    return columnType;
  }

  public boolean isMeasureColumn() {
    return isMeasure;
  }

  public boolean isDimensionColumn() {
    return isDimension;
  }
}
