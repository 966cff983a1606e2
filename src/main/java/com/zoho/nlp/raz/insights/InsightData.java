/*
 * Gathers peak and dip insights for one measure against a dimension, and for each value of that
 * dimension against an optional second dimension. The constructor picks the primary insight kind
 * from the dimension's type. updateInsightSubGrp then builds one secondary insight per primary
 * value on first use and feeds it each secondary key with its measure, so one map entry collects
 * every row for that primary value.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.genericnumber.Numeric;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

import java.util.HashMap;
import java.util.Map;

/**
 * <h1>InsightData</h1>
 * <P>Keep the data of the insight
 */
public class InsightData
{

    private InsightColumn2 measureCol;

    private InsightColumn2 dimensionCol;

    private InsightColumn2 secondaryDimCol;

    //primary insight value
    private Insight primaryInsight;

    //Key -> primary Dim insight Value
    //Value -> Secondary dim Insight val
    private Map<String,Insight> secondaryInsight;

    public InsightData(InsightColumn2 measureCol, InsightColumn2 dimensionCol)
    {
        this.measureCol = measureCol;
        this.dimensionCol = dimensionCol;
        this.secondaryInsight = new HashMap<>();

        // dimensionCol must be non-null here; a null column type falls to the non-date insight.
        ColumnType columnType = dimensionCol.getColumnType();
        if(columnType!=null && DataModelUtil.isEntityTypeDate(columnType))
        {
            primaryInsight  = new DateInsight();
        }
        else
        {
            primaryInsight  = new NonDateInsight();
        }
    }

    /**
     * Create instance for insight genaration
     * @param measureCol
     * @param dimensionCol
     * @param secondaryDimCol
     */
    public InsightData(InsightColumn2 measureCol, InsightColumn2 dimensionCol, InsightColumn2 secondaryDimCol)
    {
        // secondaryDimCol is set after the two-argument constructor runs, so the primary insight
        // choice never depends on it.
        this(measureCol, dimensionCol);
        this.secondaryDimCol = secondaryDimCol;
    }

    public void setPrimaryInsight(Insight primaryInsight)
    {
        this.primaryInsight = primaryInsight;
    }

    public void updateSecondaryInsight(String key, Insight secondaryInsight)
    {
        this.secondaryInsight.put(key, secondaryInsight);
    }

    /**
     * Replaces the whole map, so entries added earlier through updateSecondaryInsight or
     * updateInsightSubGrp are dropped.
     */
    public void setSecondaryInsight(Map<String, Insight> secondaryInsight)
    {
        this.secondaryInsight = secondaryInsight;
    }

    /**
     *
     * @param primaryDimVal
     * @param secondaryDimKey
     * @param measureValue
     * @param dimLevelIndex
     */
    public void updateInsightSubGrp(String primaryDimVal, String secondaryDimKey, Numeric measureValue, Integer dimLevelIndex)
    {
        // Without a secondary column, as with the two-argument constructor, the call does nothing.
        if( this.dimensionCol != null && secondaryDimCol != null)
        {
            ColumnType secondaryColType		= secondaryDimCol.getColumnType();
            Insight secondaryInsight = null;
            if(this.secondaryInsight.containsKey(primaryDimVal))
            {
                secondaryInsight = this.secondaryInsight.get(primaryDimVal);
            }
            else
            {
                // Only an exact DATE type gives a date insight here, unlike the primary check
                // through DataModelUtil.
                if(secondaryColType!= null && secondaryColType == ColumnType.DATE)
                {
                    secondaryInsight =  new DateInsight();
                }
                else
                {
                    secondaryInsight = new NonDateInsight();
                }
                secondaryInsight.setPrimaryDimVal(primaryDimVal);
                this.secondaryInsight.put(primaryDimVal, secondaryInsight);
            }
            // Example: rows ("Q1","East",10) and ("Q1","West",5) share one insight for "Q1", which
            // sees both keys.
            secondaryInsight.udpatePeakDipVal(secondaryDimKey, measureValue);
        }
    }

    public Insight getPrimaryInsight()
    {
        return primaryInsight;
    }

    public Map<String, Insight> getSecondaryInsights()
    {
        return secondaryInsight;
    }

    public Insight getSecondaryInsight(String key)
    {
        // Returns null for an unknown key or a map set to null.
        if(secondaryInsight!= null && secondaryInsight.containsKey(key))
        {
            return secondaryInsight.get(key);
        }
        return null;
    }
}
