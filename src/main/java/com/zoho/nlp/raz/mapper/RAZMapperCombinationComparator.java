/*
 * Orders mapper combinations by the column IDs of their target entities: measures are compared
 * first, then dimensions, then criteria, and the next group is used only while the result is still
 * a tie. Each group's entities come from RAZMapperUtil.getTargetEntityInfo and are passed to
 * compareColumnDetails.
 */
package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;

import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RAZMapperCombinationComparator implements Comparator<MapperCombination>{
	
	private static final Logger LOGGER = Logger.getLogger(RAZMapperCombinationComparator.class.getName());

	/**
	 * Arrays of different length order by length alone, shorter first, so lengths 2 and 3 give a
	 * negative result. Otherwise positions are compared in turn and the first differing column ID
	 * decides, so [5, 7] against [5, 9] is negative. A pair where either ID is null is skipped,
	 * and if every pair is skipped or equal the result is 0.
	 */
	private int compareColumnDetails(EntityInfo[] entityInformationArr1, EntityInfo[] entityInformationArr2) {
		int value = 0;
		Integer baseArrlength = entityInformationArr1.length;
		Integer comparingArrLength = entityInformationArr2.length;

		if(baseArrlength == comparingArrLength) {
			for(int i=0;i<entityInformationArr1.length;i++) {
				
				Long columnID1 = entityInformationArr1[i].getMetaDataInformation().getColumnID();
				Long columnID2 = entityInformationArr2[i].getMetaDataInformation().getColumnID();
				if(columnID1 != null && columnID2 != null) {
					value = columnID1.compareTo(columnID2);
					if(value != 0) {
						break;
					}
				}
				
			}
		}
		else {
			value = baseArrlength.compareTo(comparingArrLength);
		}
		return value;
	}
	
	@Override
	public int compare(MapperCombination m1, MapperCombination m2) {
		int comparedValue = 0;
		try {
			EntityInfo[] m1MeasureEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(m1, RAZQDEntityType.MEASURE);
			EntityInfo[] m2MeasureEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(m2, RAZQDEntityType.MEASURE);
			EntityInfo[] m1DimensionEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(m1, RAZQDEntityType.DIMENSION);
			EntityInfo[] m2DimensionEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(m2, RAZQDEntityType.DIMENSION);
			EntityInfo[] m1CriteriaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(m1, RAZQDEntityType.CRITERIA);
			EntityInfo[] m2CriteriaEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(m2, RAZQDEntityType.CRITERIA);
			
			if(m1 != null && m2 != null) {
				comparedValue = compareColumnDetails(m1MeasureEntityInfoArr, m2MeasureEntityInfoArr);
				if(comparedValue == 0)
					comparedValue = compareColumnDetails(m1DimensionEntityInfoArr, m2DimensionEntityInfoArr);
				if(comparedValue == 0)
					comparedValue = compareColumnDetails(m1CriteriaEntityInfoArr, m2CriteriaEntityInfoArr);
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while doing compare operation for 2 mapper combinations", e);
		}
		return comparedValue;
	}
}
