/*
 * Turns one series of timestamp-to-value points for a group value into trend facts. The
 * constructor sorts the points by time and splits them into alternating up and down runs. In the
 * same pass it tracks peak, dip, start, end, a running total and the percent change between the
 * last two points. Each finished run is stored with the sum of its values, indexed by timestamp,
 * handed to LongTrend and checked against the biggest run so far by the private update helpers.
 * All work happens during construction; the getters and toString only read the results.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.Numeric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TrendInsight1 extends Insight1 {

	/**
	 * Each closed up run, as its timestamps in time order, mapped to the sum of the values added
	 * to it; insertion order follows time.
	 */
	private Map<List<Long>, Numeric> upwardTrendVSValue;
	private Map<List<Long>, Numeric> downwardTrendsVSValue;
	private LongTrend longTrend;
	private ArrayList<Long> biggestUpTrend;
	private ArrayList<Long> biggestDownTrend;
	private Numeric biggestUpTrendValue;
	private Numeric biggestDownTrendValue;
	/**
	 * Maps each timestamp to the last stored run that contains it; a turning point belongs to two
	 * runs and ends up with the later one.
	 */
	private Map<Long, List<Long>> timestampVSTrend;
	/**
	 * Percent change from the second-to-last to the last point; stays null with fewer than two
	 * points or a null value at either of them.
	 */
	private Double lastTimeStampTrend = null;

	private TrendType overallTrendType;
	private Map<Long, Numeric> timeStampVSValue = null;
	private Long peakTimeStamp;
	private Long dipTimeStamp;
	private Numeric startValue;
	private Numeric endValue;
	private Long startTimeStamp;
	private Long endTimeStamp;

	public TrendInsight1(InsightColumn2 secondDimCol, String secondDimColVal, InsightColumn2 firstDimCol, InsightColumn2 measureCol, Map<Long, Numeric> timeStampVSValue) {
		super(measureCol, firstDimCol, secondDimCol);
		this.timeStampVSValue = timeStampVSValue;
		this.secondDimColVal = secondDimColVal;

		upwardTrendVSValue = new LinkedHashMap<List<Long>, Numeric>();
		downwardTrendsVSValue = new LinkedHashMap<List<Long>, Numeric>();
		longTrend = new LongTrend();
		biggestUpTrend = new ArrayList<Long>();
		biggestDownTrend = new ArrayList<Long>();
		timestampVSTrend = new LinkedHashMap<Long, List<Long>>();
		longTrend = new LongTrend();
		// The TreeMap orders timestamps ascending, so runs, start and end follow time whatever
		// order the caller's map has.
		Map<Long, Numeric> sortedTimeStampVSValue = new TreeMap<Long, Numeric>(timeStampVSValue);
		Set<Long> timeStampSet = sortedTimeStampVSValue.keySet();

		Long[] timeStamp = timeStampSet.toArray(new Long[timeStampSet.size()]);
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		ArrayList<Long> timeStampList = new ArrayList<Long>();
		// timeStampList and trendTempValue hold the run in progress, as its timestamps and the sum
		// of its values; trendType is its direction and stays null until the second point.
		Numeric trendTempValue = null;
		TrendType trendType = null;
		if (timeStamp.length >= 2) {
			Numeric lastBeforeTimeStampData = sortedTimeStampVSValue.get(timeStamp[timeStamp.length - 2]);
			Numeric lastTimeStampData = sortedTimeStampVSValue.get(timeStamp[timeStamp.length - 1]);
			if (lastBeforeTimeStampData != null && lastTimeStampData != null) {
				lastTimeStampTrend = genericArithmeticHelper.changeInPercent(lastBeforeTimeStampData, lastTimeStampData);
			}
		}
		for (int i = 0; i < timeStamp.length; i++) {
			Numeric value = sortedTimeStampVSValue.get(timeStamp[i]);
			if (i > 0) {
				Numeric previousValue = sortedTimeStampVSValue.get(timeStamp[i - 1]);
				Numeric nextValue = null;
				Long nextTimeStamp = null;
				if (i < timeStamp.length - 1) {
					nextTimeStamp = timeStamp[i + 1];
					nextValue = sortedTimeStampVSValue.get(nextTimeStamp);
				}
				// A value equal to the previous one counts as rising, so a flat stretch extends or
				// starts an up run.
				if (genericArithmeticHelper.compareTo(value, previousValue) >= 0) {
					// Second point: the run already holds the first point and its value, so the
					// first run's sum includes both points.
					if (trendType == null) {
						trendType = TrendType.UPTREND;
						timeStampList.add(timeStamp[i]);
						trendTempValue = genericArithmeticHelper.add(trendTempValue, value);

					} else {
						switch (trendType) {
							case UPTREND:

								timeStampList.add(timeStamp[i]);
								trendTempValue = genericArithmeticHelper.add(trendTempValue, value);
								break;
							default:

								// A rise after a fall closes the down run. Storing a clone keeps
								// the reset of timeStampList below from changing it. The new run
								// starts at the closed run's last timestamp, the turning point,
								// but its sum starts from the current value only. Example: values
								// 5,7,6,8 give up [t1,t2] sum 12, then down [t2,t3] sum 6, then up
								// [t3,t4] sum 8.
								ArrayList<Long> tempDownTrend = (ArrayList<Long>) timeStampList.clone();
								downwardTrendsVSValue.put(tempDownTrend, trendTempValue);
								longTrend.updateLongDownTrend(tempDownTrend, secondDimColVal, value, nextTimeStamp, nextValue);
								updateTimeStampTrend(tempDownTrend);
								updateBiggestDownTrend(trendTempValue, tempDownTrend);
								timeStampList = new ArrayList<Long>();
								if (tempDownTrend.size() >= 1) {
									timeStampList.add(tempDownTrend.get(tempDownTrend.size() - 1));
								}
								timeStampList.add(timeStamp[i]);
								trendTempValue = value;
								trendType = TrendType.UPTREND;
								break;

						}
					}

				} else {
					if (trendType == null) {
						trendType = TrendType.DOWNTREND;
						timeStampList.add(timeStamp[i]);
						trendTempValue = genericArithmeticHelper.add(trendTempValue, value);
					} else {
						switch (trendType) {
							case DOWNTREND:

								timeStampList.add(timeStamp[i]);
								trendTempValue = genericArithmeticHelper.add(trendTempValue, value);
								break;
							default:

								// Mirror of the down-run close: a fall after a rise stores the up
								// run and starts a down run from the turning point.
								ArrayList<Long> tempUpTrend = (ArrayList<Long>) timeStampList.clone();
								upwardTrendVSValue.put(tempUpTrend, trendTempValue);
								longTrend.updateLongUpTrend(tempUpTrend, secondDimColVal, value, nextTimeStamp, nextValue);
								updateTimeStampTrend(tempUpTrend);
								updateBiggestUpTrend(trendTempValue, tempUpTrend);
								timeStampList = new ArrayList<Long>();
								if (tempUpTrend.size() >= 1) {
									timeStampList.add(tempUpTrend.get(tempUpTrend.size() - 1));
								}
								timeStampList.add(timeStamp[i]);
								trendTempValue = value;
								trendType = TrendType.DOWNTREND;
								break;
						}
					}

				}
				// Adds each non-null point after the first to the running total; the first point
				// is added in the seed block below. In the 5,7,6,8 example overallVal ends at 26.
				if (value != null) {
					if (overallVal == null) {
						// The value minus itself gives a zero of the same numeric kind to start
						// the total.
						overallVal = genericArithmeticHelper.subtract(value, value);
					}
					overallVal = genericArithmeticHelper.add(overallVal, value);
				}
			}
			// The first point seeds state and starts overallVal; with no previous value it opens
			// no run.
			if (i == 0) {
				peakVal = value;
				dipVal = value;
				// Only the dip timestamp is set here; peakTimeStamp is set by the peak check
				// below, which compares the first value with itself.
				dipTimeStamp = timeStamp[i];
				startValue = value;
				startTimeStamp = timeStamp[i];
				timeStampList.add(timeStamp[i]);
				trendTempValue = value;
				if (overallVal == null) {
					overallVal = genericArithmeticHelper.subtract(value, value);
				}
				if (value != null) {
					overallVal = genericArithmeticHelper.add(overallVal, value);
				}
			} else if (i == timeStamp.length - 1) {
				// endValue is set only for a last point that is not also the first, so a single
				// point leaves it null and the overall trend UNKNOWN.
				endValue = value;
				endTimeStamp = timeStamp[i];
			}
			// Ties move the peak to the later timestamp, while the strict check below keeps the
			// earliest dip.
			if (peakVal == null || genericArithmeticHelper.compareTo(value, peakVal) >= 0) {
				peakVal = value;
				peakTimeStamp = timeStamp[i];
			}
			if (dipVal == null || genericArithmeticHelper.compareTo(value, dipVal) < 0) {
				dipVal = value;
				dipTimeStamp = timeStamp[i];
			}
		}
		// The run still open after the loop is stored the same way, giving LongTrend the value of
		// the run's own last timestamp and no next point; with one point or none, trendType is
		// null and no run is stored.
		if (trendType != null) {
			if (trendType == TrendType.UPTREND) {
				ArrayList<Long> upTrendTimeStamp = (ArrayList<Long>) timeStampList.clone();
				upwardTrendVSValue.put(upTrendTimeStamp, trendTempValue);
				if (upTrendTimeStamp.size() > 0) {
					Numeric tempValue = timeStampVSValue.get(upTrendTimeStamp.get(upTrendTimeStamp.size() - 1));
					longTrend.updateLongUpTrend(upTrendTimeStamp, secondDimColVal, tempValue, null, null);
				}
				updateTimeStampTrend(upTrendTimeStamp);
				updateBiggestUpTrend(trendTempValue, upTrendTimeStamp);
			} else {
				ArrayList<Long> downTrendTimeStamp = (ArrayList<Long>) timeStampList.clone();
				downwardTrendsVSValue.put(downTrendTimeStamp, trendTempValue);
				if (downTrendTimeStamp.size() > 0) {
					Numeric tempValue = timeStampVSValue.get(downTrendTimeStamp.get(downTrendTimeStamp.size() - 1));
					longTrend.updateLongDownTrend(downTrendTimeStamp, secondDimColVal, tempValue, null, null);
				}
				updateTimeStampTrend(downTrendTimeStamp);
				updateBiggestDownTrend(trendTempValue, downTrendTimeStamp);
			}
		}
		// Overall direction compares only the first and last values: in the 5,7,6,8 example, 5
		// below 8 gives UPTREND, and equal values give FLAT.
		if (startValue != null && endValue != null) {
			int diff = genericArithmeticHelper.compareTo(startValue, endValue);
			if (diff > 0) {
				overallTrendType = TrendType.DOWNTREND;
			} else if (diff < 0) {
				overallTrendType = TrendType.UPTREND;
			} else {
				overallTrendType = TrendType.FLAT;
			}
		} else {
			overallTrendType = TrendType.UNKNOWN;
		}

	}

	/**
	 * Keeps the run with the largest summed value; a tie replaces the stored run, so the later of
	 * two equal runs wins. In the 5,7,6,8 example 12 beats 8, leaving [t1,t2].
	 */
	private void updateBiggestUpTrend(Numeric trendValue, ArrayList<Long> upTrend) {
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		if (biggestUpTrendValue == null || genericArithmeticHelper.compareTo(trendValue, biggestUpTrendValue) == 0 || genericArithmeticHelper.compareTo(trendValue, biggestUpTrendValue) > 0) {
			biggestUpTrendValue = trendValue;
			biggestUpTrend = upTrend;
		}
	}

	/**
	 * Uses the same comparison as the up version, so the down run with the largest sum, the latest
	 * on ties, is kept.
	 */
	private void updateBiggestDownTrend(Numeric trendValue, ArrayList<Long> downTrend) {
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		if (biggestDownTrendValue == null || genericArithmeticHelper.compareTo(trendValue, biggestDownTrendValue) == 0 || genericArithmeticHelper.compareTo(trendValue, biggestDownTrendValue) > 0) {
			biggestDownTrendValue = trendValue;
			biggestDownTrend = downTrend;
		}
	}

	/**
	 * Maps each of the run's timestamps to this same list object, not to a copy.
	 */
	private void updateTimeStampTrend(ArrayList<Long> tempTrend) {
		for (Long trendTimeStamp : tempTrend) {
			timestampVSTrend.put(trendTimeStamp, tempTrend);
		}

	}

	public Numeric getOverallValue() {
		return overallVal;
	}

	public Numeric getPeakValue() {
		return peakVal;
	}

	public Numeric getDipValue() {
		return dipVal;
	}

	public Long getPeakTimeStamp() {
		return peakTimeStamp;
	}

	public Long getDipTimeStamp() {
		return dipTimeStamp;
	}

	public Numeric getStartValue() {
		return startValue;
	}

	public Numeric getEndValue() {
		return endValue;
	}

	public Long getStartTimeStamp() {
		return startTimeStamp;
	}

	public Long getEndTimeStamp() {
		return endTimeStamp;
	}

	public TrendType getOverallTrend() {
		return overallTrendType;
	}

	public List<Long> getBiggestUpTrend() {
		return biggestUpTrend;
	}

	public List<Long> getBiggestDownTrend() {
		return biggestDownTrend;
	}

	@Override
	public String toString() {
		// Adds only the fields that are set, each with a leading space; trim then drops the first
		// space and the trailing newline.
		StringBuilder stringBuilder =  new StringBuilder("");
		if (overallTrendType != null)
			stringBuilder.append(" TrendType:").append(overallTrendType);
		if (overallVal != null)
			stringBuilder.append(" OverallValue:" + overallVal.toString());
		if (biggestUpTrend != null)
			stringBuilder.append(" BiggestUpTrend:" + biggestUpTrend.toString());
		if (biggestUpTrendValue != null)
			stringBuilder.append(" BiggestUpTrendValue:" + biggestUpTrendValue.toString());
		if (biggestDownTrend != null)
			stringBuilder.append(" BiggestDownTrend:" + biggestDownTrend.toString());
		if (biggestDownTrendValue != null)
			stringBuilder.append(" biggestDownTrendValue:" + biggestDownTrendValue.toString());
		if (peakTimeStamp != null)
			stringBuilder.append(" PeakTimeStamp:" + peakTimeStamp.toString());
		if (peakVal != null)
			stringBuilder.append(" Peak:" + peakVal.toString());
		if (dipTimeStamp != null)
			stringBuilder.append(" DipTimeStamp:" + dipTimeStamp.toString());
		if (dipVal != null)
			stringBuilder.append(" Dip:" + dipVal.toString());
		if (startTimeStamp != null)
			stringBuilder.append(" StartTimeStamp:" + startTimeStamp.toString());
		if (startValue != null)
			stringBuilder.append(" StartValue:" + startValue.toString());
		if (endTimeStamp != null)
			stringBuilder.append(" EndTimeStamp:" + endTimeStamp.toString());
		if (endValue != null)
			stringBuilder.append(" EndValue:" + endValue.toString());
		stringBuilder.append(" groupValue:" + secondDimColVal);
		stringBuilder.append("\n");
		return stringBuilder.toString().trim();
	}

	public Double getLastTimeStampTrend() {
		return lastTimeStampTrend;
	}

	/**
	 * Returns the map as given to the constructor, not the sorted copy.
	 */
	public Map<Long, Numeric> getValue() {
		return timeStampVSValue;
	}

	public LongTrend getLongTrend() {
		return longTrend;
	}

}
