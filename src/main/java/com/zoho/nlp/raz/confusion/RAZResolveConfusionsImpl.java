/*
 * Resolves spans where the NER step put more than one tag at the same start.
 * identifyConfusionTypes folds each such group into one compound tag such as measure_function and
 * sets the shared flags. convertToPattern replaces each span's tokens with its tag and records in
 * indexMap where each tag sits and how many tokens it covered. updateNERTags is called for each
 * position in order and picks a single tag from neighbouring tags and words.
 * buildSpanFromPatternArr then uses indexMap to turn the pattern back into token spans, so
 * convertToPattern must run first on the same query.
 */
package com.zoho.nlp.raz.confusion;

import static com.zoho.nlp.raz.confusion.RAZResolveConfusionConstants.*;

import com.zoho.nlp.raz.util.RAZConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import opennlp.tools.util.Span;

public class RAZResolveConfusionsImpl extends ResolveConfusionHelper{

	
	/**
	 * Rewrites patternArr[index] in place and returns the array. Neighbours are read through
	 * getType, so measure, dimension and criteriaKey compare as column, while plain words compare
	 * as themselves. The caller walks left to right, so earlier slots are already resolved; for
	 * example, a measure_function that became function lets the next tag match the function rules.
	 */
	@Override
	public String[] updateNERTags(String[] patternArr, int index) {
		
		String entity = patternArr[index];
		int patternLength =  patternArr.length;
		String nextEntity = null;
		String prevEntity = null;
		String nextNextEntity = null;
		String prevPrevEntity = null;
		
		
		if(index < patternLength -1) {
			nextEntity  = getType(patternArr[index + 1]);
		}
		if(index > 0) {
			prevEntity = getType(patternArr[index - 1]);
		}
		
		if(index < patternLength -2) {
			nextNextEntity = getType(patternArr[index + 2]);
		}

		// True only from index 2 on, so prevPrevEntity stays null at index 0 and 1.
		if(index-1 > 0) {
			prevPrevEntity = getType(patternArr[index - 2]);
		}
		
		if(isConfusingTypeFunction(entity)) {
			
			// Function confusions are checked in order and the first rule that matches wins. A
			// column right after, a column right before, or "of" followed by a column makes this
			// tag a function.
			if(nextEntity != null && (nextEntity.equals(TYPE_COLUMN) || isConfusingTypeColumn(nextEntity))) {
				patternArr[index] = "function";
				
			} else if (prevEntity !=null && prevEntity.equals(TYPE_COLUMN)) {
				
				patternArr[index] = "function";
			}else if(nextNextEntity !=null && ((nextNextEntity.equals(TYPE_COLUMN) || isConfusingTypeColumn(nextNextEntity)) && nextEntity.equals("of"))) {
				
					// A non-null nextNextEntity implies nextEntity is non-null too, so the "of"
					// check cannot fail on null.
					patternArr[index] = "function";
			}else if(prevEntity != null && prevEntity.equals("function") && isConfusingTypeColumn(entity)) {
				
				// After a function the tag becomes its column: criteriaKey_function gives
				// criteriaKey, while measure_function and dimension_function both give measure.
				String currentNERTag = entity.split("_")[0];
				if(currentNERTag.equals("criteriaKey")) {
					patternArr[index] = "criteriaKey";
				} else {
					patternArr[index] = "measure";
				}
				
			}else if(prevPrevEntity != null && prevPrevEntity.equals("function") && prevEntity.equals("of") && isConfusingTypeColumn(entity)) {
				
				String currentNERTag = entity.split("_")[0];
				if(currentNERTag.equals("criteriaKey")) {
					patternArr[index] = "criteriaKey";
				}else {
					patternArr[index] = "measure";
				}
			}
			else if(prevPrevEntity != null && prevPrevEntity.equals("function") && (prevEntity.equals("," )|| prevEntity.equals("and") || prevEntity.equals("&"))) {
				
				// A list such as "function , X", "function and X" or "function & X" makes X a
				// function as well.
				patternArr[index] = "function";
			}
			else if(prevEntity != null && prevEntity.equals("criteria")) {
				
				// Next to criteria, the part before the first underscore is kept; for example,
				// dimension_function becomes dimension.
				patternArr[index] = entity.split("_")[0];
			}
			
			else if(nextEntity != null && nextEntity.equals("criteria")) {
				
				patternArr[index] = entity.split("_")[0];
			}
			
			else   {
				
				if(nextNextEntity !=null && isConfusingTypeFunction(nextNextEntity)) {
					
					// If the tag two ahead is also a function confusion, it is resolved first so a
					// pair like "X and Y" can agree. When the caller reaches that slot later, it
					// is no longer confusing and is left alone.
					patternArr =  updateNERTags(patternArr, index+2);
					nextNextEntity = getType(patternArr[index + 2]);
					
				}
				
				// For example, "measure_function , function" makes X a function; otherwise X falls
				// back to its column prefix.
				if( nextNextEntity !=null && nextNextEntity.equals("function") && (nextEntity.equals(",") || nextEntity.equals("and") || nextEntity.equals("&"))) {

					patternArr[index] = "function";
				}
				else {
					
					patternArr[index] = entity.split("_")[0];
				}
				
			}
		}else if(isConfusingTypeCriteria(entity)) {
			
			// Criteria confusions, first match wins: a criteria or function neighbour gives the
			// column side, and a column neighbour gives criteria.
			if(prevEntity != null && prevEntity.equals("criteria")) {
				// measure_dimension_criteria resolves to dimension through getColumnType.
				patternArr[index] = getColumnType(entity);
				
			}else if(prevEntity != null && prevEntity.equals("function")) {
				patternArr[index] = getFunctionColumnType(entity);
			}
			
			else if(nextEntity != null && nextEntity.equals(TYPE_COLUMN)) {
				patternArr[index] = "criteria";
				
			} else if(nextEntity != null && nextEntity.equals("criteria")) {
				patternArr[index] = getColumnType(entity);
			}
			
			else if(nextEntity != null && nextEntity.equals("function")) {
				patternArr[index] = getFunctionColumnType(entity);
			}
			
			else if(prevEntity !=null && prevEntity.equals(TYPE_COLUMN)) {
				
				patternArr[index] = "criteria";
			
			}else if(prevEntity == null && nextEntity == null) {
				
				// Reached only when the pattern has a single element.
				patternArr[index] = getColumnType(entity);
			}else if(prevEntity != null && CRITERIA_CONNECTORS_ARR.contains(prevEntity)) {
				patternArr[index] = "criteria";
			}
			else if(prevEntity != null && COLUMN_CONNECTOR_ARRAY.contains(prevEntity)) {
				patternArr[index] = getColumnType(entity);
			}
			else {
				patternArr[index] = getColumnType(entity);
			}
			
		}else if(isConfusingTypeDateFunction(entity)) {
			// Date-function and measure/dimension confusions always take the column side; for
			// example, measure_dimension becomes dimension.
			patternArr[index] = getColumnType(entity);
		}else if(isConfusingTypeMeasureAndDimension(entity)) {
			patternArr[index] = getColumnType(entity);
		}
		
		
		
		return patternArr;
	}

	@Override
	protected Span[] identifyConfusionTypes(Span[] nerSpanArr) {
		
		ArrayList<Span> updatedConflictSpanArr = new ArrayList<>();
		int start,end;
		
		// Sorting places spans with the same start next to each other. Each such group is scored
		// as a decimal count: column tags add 1, function 10, criteria 100 and datefunction 1000.
		// For example, measure plus function scores 11 and becomes measure_function, and measure,
		// dimension and criteria score 102. A group whose score matches none of the five cases
		// adds no span, while a single span is kept as it is.
		Arrays.sort(nerSpanArr);
		 
		for(int i=0;i<nerSpanArr.length;i++) {
			
			Span span,currSpan;
			String type,currType,newType;
			ArrayList<String> sameSpanArr = new ArrayList<>();
			int currStart,prevStart=0;
			
			span = nerSpanArr[i];
			start=span.getStart();
			end = span.getEnd();
			type = span.getType();
			
			
			// Collects span i and each following span with the same start, stopping at the first
			// different start.
			for(int j=i;j<nerSpanArr.length;j++) {
				
				currSpan = nerSpanArr[j];
				currStart = currSpan.getStart();
				currType = currSpan.getType();
				
				if(j==i) {
					prevStart = currStart;
				}
				if(currStart != prevStart) {
					break;
				}
				sameSpanArr.add(currType);
			}
			
			String columnType = null;
			if(sameSpanArr.size() >1) {
				hasConfusingColumns = Boolean.TRUE;
				
				newType = type;
				long confusingVal = 0;
				
				for(String sameType : sameSpanArr) {
					
					if(sameType.equals("measure") || sameType.equals("dimension")  || sameType.equals("criteriaKey")) {
						// If several column tags are present, the last one seen names the compound
						// tag.
						columnType = sameType;
						confusingVal = confusingVal + 1;
					}else if(sameType.equals("function")) {
						confusingVal = confusingVal + 10;
					} else if(sameType.equals("criteria")) {
						confusingVal = confusingVal + 100;
					} else if(sameType.equals("datefunction")) {
						confusingVal = confusingVal + 1000;
					}
				}
				if(confusingVal == 11) {
					
					hasResolvableConfusingColumns = Boolean.TRUE;
					newType = columnType + "_" + "function";
					// The compound span reuses the start and end of the group's first span after
					// sorting.
					Span newSpan =new Span(start,end, newType);
					updatedConflictSpanArr.add(newSpan);
					
				}else if(confusingVal == 101) {
					
					hasResolvableConfusingColumns = Boolean.TRUE;
					newType = columnType + "_" + "criteria";
					Span newSpan =new Span(start,end, newType);
					updatedConflictSpanArr.add(newSpan);
					
				}else if(confusingVal == 102) {
					
					hasResolvableConfusingColumns = Boolean.TRUE;
					newType = CONFUSING_TYPE_MEASURE_DIMENSION_CRITERIA;
					Span newSpan =new Span(start,end, newType);
					updatedConflictSpanArr.add(newSpan);
					
				}
				else if(confusingVal == 1001) {
					
					hasResolvableConfusingColumns = Boolean.TRUE;
					newType = columnType + "_" + "datefunction";
					Span newSpan =new Span(start,end, newType);
					updatedConflictSpanArr.add(newSpan);
					
				}
				else if(confusingVal == 2) {
					
					hasResolvableConfusingColumns = Boolean.TRUE;
					newType = CONFUSING_TYPE_MEASURE_DIMENSION;
					Span newSpan =new Span(start,end, newType);
					updatedConflictSpanArr.add(newSpan);
					
				}
				
				// Skips the rest of the group so its members are not read again as new groups.
				i=i+sameSpanArr.size()-1;
			}else {
				updatedConflictSpanArr.add(span);
			}
		}
		
		return updatedConflictSpanArr.toArray(new Span[updatedConflictSpanArr.size()]);
	}

	/**
	 * WORKSPACE_ID_CRITERIA to WORKSPACE_ID_NER_TAG_CRITERIA 325 to 1 col_3 and col_5 And col_8
	 * 
	 * This function converts the query to "WORKSPACE_ID_NER_TAG_CRITERIA 1 col_3 and col_5 And col_8"
	 */

	@Override
	protected String convertToPattern(String[] tokens, Span[] nerSpanArr) {

		// Rebuilt on each call: the key is the tag's position in the pattern and the value is how
		// many tokens the span covered.
		indexMap = new HashMap<>();
		String pattern = "";
		int index = 0;
		int indexChange = 0;

		for (int i = 0; i < tokens.length; i++) {

			// Only the next unused span is checked, so spans must arrive sorted and not
			// overlapping. A span that starts inside an earlier one is never met, and no later
			// span is used.
			if (index < nerSpanArr.length) {
				
				int start = nerSpanArr[index].getStart();
				int end = nerSpanArr[index].getEnd();

				if (start == i) {

					String tag = nerSpanArr[index].getType();
					pattern = pattern + tag + " ";
					// Example: tokens "a b c d" with span (1,3,X) give pattern "a X d" and
					// indexMap {1:2}. indexChange becomes 1, and i jumps to 2, then to 3 after the
					// loop increment.
					int spanLen = end - start;
					indexMap.put(i - indexChange, spanLen);
					indexChange = indexChange + spanLen - 1;
					i = i + spanLen - 1;
					index++;
				} else {
					pattern = pattern + tokens[i] + " ";
				}
			} else {

				pattern = pattern + tokens[i] + " ";
			}

		}
		// The positions in indexMap assume each tag and token is one word, because the caller
		// splits this string on whitespace.
		return pattern.trim();
	}

	@Override
	protected Span[] buildSpanFromPatternArr(String[] patternArr) {

		ArrayList<Span> newNERSpanArr = new ArrayList<>();
		int indexChange = 0;
		for (int i = 0; i < patternArr.length; i++) {

			// Reverses convertToPattern, where indexChange adds back the extra tokens of earlier
			// spans. With pattern "a X d" and indexMap {1:2}, position 1 gives Span(1,3). Tags not
			// in EXISTING_NER_TAGS_ARR are dropped.
			if (indexMap.containsKey(i)) {
				int length = indexMap.get(i);

				if (RAZConstants.EXISTING_NER_TAGS_ARR.contains(patternArr[i])) {

					Span newSpan = new Span(i + indexChange, i + length + indexChange, patternArr[i], 1.0);
					newNERSpanArr.add(newSpan);
				}
				// Advanced even for dropped tags so that later positions still map to the right
				// tokens.
				indexChange = indexChange + length - 1;
			}

		}
		return newNERSpanArr.toArray(new Span[newNERSpanArr.size()]);
	}
	
	/**
	 * Collapses the three column tags to column and returns any other string, plain words
	 * included, unchanged.
	 */
	protected String getType(String entity) {
		
		if(entity.equals("measure") || entity.equals("dimension") || entity.equals("criteriaKey")	) {
			return RAZResolveConfusionConstants.TYPE_COLUMN; 
		}
		return entity;
	}
	
	
	protected Boolean isConfusingTypeFunction(String entity) {
		
		if(entity.equals(CONFUSING_TYPE_MEASURE_FUNCTION) || entity.equals(CONFUSING_TYPE_DIMENSION_FUNCTION) || entity.equals(CONFUSING_TYPE_CK_FUNCTION) ) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Accepts the same three function tags as isConfusingTypeFunction, so within updateNERTags'
	 * function branch it always holds for the current entity.
	 */
	protected Boolean isConfusingTypeColumn(String entity) {
		
		if(entity.equals(CONFUSING_TYPE_MEASURE_FUNCTION) || entity.equals(CONFUSING_TYPE_DIMENSION_FUNCTION) || entity.equals(CONFUSING_TYPE_CK_FUNCTION) ) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	
	protected Boolean isConfusingTypeCriteria(String entity) {
		
		if(entity.equals(CONFUSING_TYPE_MEASURE_CRITERIA) || entity.equals(CONFUSING_TYPE_DIMENSION_CRITERIA) || entity.equals(CONFUSING_TYPE_CK_CRITERIA) || entity.equals(CONFUSING_TYPE_MEASURE_DIMENSION_CRITERIA) ) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	protected Boolean isConfusingTypeDateFunction(String entity) {
		
		if(entity.equals(CONFUSING_TYPE_MEASURE_DATEFUNCTION) || entity.equals(CONFUSING_TYPE_DIMENSION_DATEFUNCTION) || entity.equals(CONFUSING_TYPE_CK_DATEFUNCTION) ) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	protected Boolean isConfusingTypeMeasureAndDimension(String entity) {
		
		if(entity.equals(CONFUSING_TYPE_MEASURE_DIMENSION) ) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Order matters: a tag containing both measure and dimension gives dimension. Otherwise the
	 * first name found wins, and an unmatched tag defaults to dimension.
	 */
	protected String getColumnType(String entity) {
		
		if(entity.contains("measure") && entity.contains("dimension")) {
			return "dimension";
		}
		if(entity.contains("measure")) {
			return "measure";
		}
		if(entity.contains("dimension")) {
			return "dimension";
		}
		if(entity.contains("criteriaKey")) {
			return "criteriaKey";
		}
		return "dimension";
	}
	
	/**
	 * Used when a function neighbour forces the column side: criteriaKey is kept, and every other
	 * tag becomes measure.
	 */
	protected String getFunctionColumnType(String entity) {
		
		if(entity.contains("criteriaKey")) {
			return "criteriaKey";
		}
		return "measure";
	}
	

}
