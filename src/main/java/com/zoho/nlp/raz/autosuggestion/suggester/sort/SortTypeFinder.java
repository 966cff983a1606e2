/*
 * Picks the pair of sort-order labels to offer for a suggested span, either from the column type
 * in the span's metadata or from a sort type string that ReportsSortTypePlugin resolves.
 * getSortyTypes looks at the last span and passes its metadata to the column-type overload, while
 * the position-based overload passes the chosen span's value to the string overload. Each
 * non-empty result lists the ascending label first, then the descending one.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.sort;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.translation.plugin.reports.ReportsSortTypePlugin;

import java.util.List;

public class SortTypeFinder {
    public static final String SORTTYPE_ASCENDINGORDER = "ascending order";
    public static final String SORTTYPE_DESCENDINGORDER = "descending order";
    public static final String SORTTYPE_NUMERIC_ASCENDINGORDER = "increasing order";
    public static final String SORTTYPE_NUMERIC_DESCENDINGORDER = "decreasing order";
    public static final String SORTTYPE_TEXT_ASCENDINGORDER = "alphabetical order (A-Z)";
    public static final String SORTTYPE_TEXT_DESCENDINGORDER = "alphabetical order (Z-A)";
    /**
     * The date labels have the same text as the general ascending and descending labels, so a
     * caller can't tell them apart by value.
     */
    public static final String SORTTYPE_DATE_ASCENDINGORDER = "ascending order";
    public static final String SORTTYPE_DATE_DESCENDINGORDER = "descending order";

    /**
     * Only the last span is examined, so an empty span array throws ArrayIndexOutOfBoundsException
     * before any type check.
     */
    public static String[] getSortyTypes (List<GroupInfo> groupInfoList, ASSpan[] asSpans) {
        ASSpan targetASSpan = asSpans[asSpans.length-1];
        String targetASSpanType = targetASSpan.getSpanType();
        
        // Any span type other than these two gives null rather than an empty array, which tells
        // the caller that sorting does not apply to this span.
        if (targetASSpanType.equals("dimension") || targetASSpanType.equals("measure")) {
            MetaDataInfo[] columnDetails = targetASSpan.getMetaInfo();
            return getSortTypes(columnDetails);
        }
        return null;
    }

    /**
     * Only the first metadata entry decides the labels, and an empty metadata array gives an empty
     * array rather than null.
     */
    private static String[] getSortTypes (MetaDataInfo[] columnDetails) {
        if (columnDetails.length > 0) {
            //Get type of target column
            MetaDataInfo targetMetaDataInformation = columnDetails[0];
            ColumnType targetColumnType = targetMetaDataInformation.getColumnType();
            switch(targetColumnType) {
                case MULTI_LINE:
                case URL:
                case EMAIL:
                case PLAIN:
                case AUTO:
                case BOOLEAN:
                case NO_TYPE:
                // Free-text, URL, email, boolean and untyped columns all get the A-Z and Z-A
                // labels.
                return new String[] {SortTypeFinder.SORTTYPE_TEXT_ASCENDINGORDER, SortTypeFinder.SORTTYPE_TEXT_DESCENDINGORDER };
                
                case CURRENCY:
                case NUMBER:
                case DECIMAL_NUMBER:
                case PERCENT:
                case POSITIVE_NUMBER:
                return new String[] {SortTypeFinder.SORTTYPE_NUMERIC_ASCENDINGORDER, SortTypeFinder.SORTTYPE_NUMERIC_DESCENDINGORDER };
                
                case DATE:
                return new String[] {SortTypeFinder.SORTTYPE_DATE_ASCENDINGORDER, SortTypeFinder.SORTTYPE_DATE_DESCENDINGORDER };
                
                // Any column type not listed, for example one added to ColumnType later, gets an
                // empty array, so no sort choices are offered.
                default:
                return new String[0];
            }
        }
        
        return new String[0];
    }

    /**
     * A null sub sort type gives null, "subSortType1" gives the date labels, "subSortType2" the
     * numeric labels, and any other value falls through to the alphabetical labels.
     */
    private static String[] getSortTypes (String existingSortType) {
        String subSortType = ReportsSortTypePlugin.getSubSortType(existingSortType);
        
        if (subSortType == null) {
            return null;
        }
        
        else if (subSortType.equals("subSortType1")) {
            return new String[] {SortTypeFinder.SORTTYPE_DATE_ASCENDINGORDER, SortTypeFinder.SORTTYPE_DATE_DESCENDINGORDER};
        }
        
        else if (subSortType.equals("subSortType2")) {
            return new String[] {SortTypeFinder.SORTTYPE_NUMERIC_ASCENDINGORDER, SortTypeFinder.SORTTYPE_NUMERIC_DESCENDINGORDER};
        }
        
        else {
            return new String[] {SortTypeFinder.SORTTYPE_TEXT_ASCENDINGORDER, SortTypeFinder.SORTTYPE_TEXT_DESCENDINGORDER};
        }
    }

    public static String[] getSortTypes (ASSpan[] asSpans, Integer refinedTargetPosition) {
        // The position is unboxed here, so a null position throws NullPointerException, and it
        // must be a valid index into the span array.
        ASSpan asSpan = asSpans[refinedTargetPosition.intValue()];
        String targetValue = asSpan.getSpanValue();
        asSpan.getMetaInfo();
        return getSortTypes(targetValue);
    }

}
