package com.zoho.nlp.raz.insights;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.Numeric;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This Class contains aggregate data of a particular measure columns
 */
public class InsightData2
{
	/* aggregate values of measure values */
	protected Numeric totVal;

	/* Keep all dimension values */
	protected Set<String> dimValSet;

	/* Peak aggregate value - Numeric type */
	protected Numeric peakVal=null;

	/* Dip aggregate value - Numeric type */
	protected Numeric dipVal=null;

	/* Peak dimension values from the available dimssions */
	protected Set<String> peakValDimVals;

	/* Dip dimension values from the available dimssions */
	protected Set<String> dipValDimVals;

	/* Key is a dimension value  ( Non date type) and value is a agrregate of measure value */
	protected Map<String,Numeric> dimDataVSMeaData;

	/**
	 * Key -> Primary Dim value (Primary Dimension value's can be a date type)
	 * Value -> Value the insight (peak, dip, trends etc)
	 **/
	protected Map<String, InsightSubGrp> insightSubGrp;

	/* Column A -> B
	 * primary Dim column
	 *
	 */
	protected InsightColumn2 primaryDimCol;

	/** Secondary Dim column */
	protected InsightColumn2 subDimCol;

	/** Measure column */
	protected InsightColumn2 measureColumn;

	/**
	 * Peak and dip holders stay null until the first measure value arrives, so the getters return
	 * null or empty arrays until then.
	 */
	public InsightData2(InsightColumn2 primaryDimCol, InsightColumn2 subDimCol, InsightColumn2 measureColumn)
	{
		insightSubGrp = new HashMap<>();
		dimDataVSMeaData = new HashMap<>();
		dimValSet = new HashSet<>();
		peakValDimVals = null;
		dipValDimVals = null;

		this.primaryDimCol = primaryDimCol;
		this.subDimCol = subDimCol;
		this.measureColumn = measureColumn;
	}

	public Numeric getTotalVal()
	{
		return totVal;
	}

	/**
	 * Divides the total by the number of distinct dimension values, e.g. total 90 over 3 values
	 * gives 30. Before any update, totVal is null and the set is empty.
	 */
	public Numeric getTotalAvgVal()
	{
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		return genericArithmeticHelper.divide(totVal, dimValSet.size());
	}

	public String[] getAllDimVal()
	{
		Set<String> allDimValSet = dimDataVSMeaData.keySet();
		return allDimValSet.toArray(new String[allDimValSet.size()]);
	}

	/**
	 * The helper is a raw type, so add is unchecked. The first value is stored as the running
	 * total itself rather than added to zero.
	 */
	@SuppressWarnings(value = "unchecked")
	public void updateAggTotVal(Numeric meaVal)
	{

		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		if(totVal==null)
		{
			totVal= meaVal;
		}
		else
		{
			totVal = genericArithmeticHelper.add(totVal, meaVal);
		}
	}

	public void updateDimMeaValMap(String dimVal, Numeric meaVal)
	{
		// A repeated dimension value overwrites its earlier measure and is counted once in
		// dimValSet.
		dimDataVSMeaData.put(dimVal, meaVal);
		dimValSet.add(dimVal);
	}

	/**
	 * Update the peak and dip val
	 * @param dimVal - dimension value
	 * @param measureValue - measure value
	 */
	public void udpatePeakDipVal(String dimVal, Numeric measureValue)
	{
		updatePeakVal(dimVal, measureValue);
		updateDipVal(dimVal, measureValue);
	}

	/**
	 * Update the peak val
	 */
	public void updatePeakVal(String dimVal, Numeric meaVal)
	{
		// Ties keep every dimension value in arrival order. A strictly higher value discards them
		// and starts over, e.g. 5(A), 7(B), 7(C) gives peak 7 for [B, C].
		if(peakVal==null)
		{
			peakValDimVals = new LinkedHashSet<>();
			peakValDimVals.add(dimVal);
			peakVal = meaVal;

		}
		else
		{
			// meaVal must not be null here, and it must be comparable with peakVal.
			int compVal = meaVal.compareTo(peakVal);
			if(compVal==0)
			{
				peakValDimVals.add(dimVal);
			}
			else if(compVal > 0)
			{
				peakValDimVals = new LinkedHashSet<>();
				peakValDimVals.add(dimVal);
				peakVal = meaVal;
			}
		}
	}

	/**
	 * Update the dip val
	 */
	public void updateDipVal(String dimVal, Numeric meaVal)
	{

		// Mirrors updatePeakVal with the comparison reversed: a strictly lower value resets, and
		// equal values are appended.
		if(dipVal==null)
		{
			dipValDimVals = new LinkedHashSet<>();
			dipValDimVals.add(dimVal);
			dipVal = meaVal;
		}
		else
		{
			int compVal = meaVal.compareTo(dipVal);
			if(compVal==0)
			{
				dipValDimVals.add(dimVal);
			}
			else if(compVal < 0)
			{
				dipValDimVals = new LinkedHashSet<>();
				dipValDimVals.add(dimVal);
				dipVal = meaVal;
			}
		}
	}

	/**
	 * Update the sub grp insight datas
	 * @param primaryDimVal
	 * @param subDimVal
	 * @param measureValue
	 * @param dimLevelIndex
	 */
	public void updateInsightSubGrp(String primaryDimVal, String subDimVal, Numeric measureValue, Integer dimLevelIndex)
	{
		if(primaryDimCol != null && subDimCol != null)
		{
			ColumnType primaryColType	= primaryDimCol.getColumnType();
			ColumnType subDimColType	= subDimCol.getColumnType();
			InsightSubGrp insightSubGrp = null;
			if(this.insightSubGrp.containsKey(primaryDimVal))
			{
				insightSubGrp = this.insightSubGrp.get(primaryDimVal);
			}
			else
			{

				// A date primary gets a plain InsightSubGrp. A date sub-dimension gets a
				// DateInsightHolder. If neither is a date, no sub-group is kept.
				if(primaryColType!= null && primaryColType == ColumnType.DATE)
				{
					insightSubGrp = new InsightSubGrp(measureColumn, primaryDimCol, subDimCol,primaryDimVal);
				}
				else if(subDimColType!= null && subDimColType == ColumnType.DATE )
				{
					insightSubGrp = new DateInsightHolder(measureColumn, primaryDimCol, subDimCol, primaryDimVal);
				}
				else
				{
					return;
				}
				this.insightSubGrp.put(primaryDimVal, insightSubGrp);
			}
			// Arguments are in (measure, dimension) order, the reverse of this class's own
			// udpatePeakDipVal.
			insightSubGrp.updatePeakVal(measureValue, subDimVal);
			insightSubGrp.updateDipVal(measureValue, subDimVal);
		}
	}

	public Numeric getPeakVal()
	{
		return peakVal;
	}

	public Numeric getDipVal()
	{
		return dipVal;
	}

	/**
	 * Returns a fresh array in insertion order, or an empty array if nothing has been recorded.
	 */
	public String[] getPeakValDimVals()
	{
		if(peakValDimVals!=null)
		{
			return peakValDimVals.toArray(new String[peakValDimVals.size()]);
		}
		return new String[0];
	}

	public String[] getDipValDimVals()
	{
		if(dipValDimVals!=null)
		{
			return dipValDimVals.toArray(new String[dipValDimVals.size()]);
		}
		return new String[0];
	}

	public Map<String, InsightSubGrp> getInsightSubGrp()
	{
		return insightSubGrp;
	}

	private Pair<String, Numeric> getFirstIndexVal(List<Pair<String,Numeric>> peakVal )
	{
		if(peakVal!=null && peakVal.size() >0 )
		{
			return peakVal.get(0);
		}
		return null;
	}

}
