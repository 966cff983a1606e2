/*
 * Narrows string criteria to values that really occur in a column's stored data. The static filter
 * keeps only the column metadata whose column already records used data or appears among the data
 * matches found for the criteria text. validateColumnValues walks a set of CriteriaInfo objects
 * and, for plain or geo string columns, replaces each criterion's values with the original column
 * values behind matching standardized keys. When some values find no key, it can widen the result
 * with a starts-with, ends-with or contains regex built from the translated criteria. Criteria
 * left with no values are removed from the caller's set in place, and the regex builders quote
 * every value so it matches literally.
 */
package com.zoho.nlp.raz.columnvalueprocessor;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.data.ColumnDataUtil;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.string.StringCriteria;
import com.zoho.nlp.translation.datastructure.string.StringIndvCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no fields besides the logger, so an instance carries no state from one call of
 * validateColumnValues to the next.
 */
public class ColumnValuesValidator {
	/**
	 * Written to only by getStartEndContainsPattern, when building or compiling the combined regex
	 * throws.
	 */
	private static final Logger LOGGER = Logger.getLogger(ColumnValuesValidator.class.getName());		
		/**
		 * Returns, in input order, the columns for which isInValidStringCriteria gives false;
		 * either branch applies that same test to every column. If a check throws, the exception
		 * is caught and the columns accepted before it are returned, so a failure yields a shorter
		 * array rather than an error.
		 */
		public static MetaDataInfo[] getMetaDataInformationThatHaveTargetData(MetaDataInfo[] columnDetails, String criteria, ASSpan asSpan, Long zdbid, Long clusterId) throws Exception {
			List<MetaDataInfo> columnDetailsList = new ArrayList<>();
			try {
				if(asSpan.getParentCriteriaColumnIndex()!=null) {
					for(MetaDataInfo tempMetaDataInformation : columnDetails) {
						Boolean inValidCriteria = isInValidStringCriteria(tempMetaDataInformation,criteria,zdbid,clusterId);
						// Objects.equals tolerates a null Boolean, and only an explicit false
						// keeps the column.
						if(Objects.equals(inValidCriteria,false)) {
							columnDetailsList.add(tempMetaDataInformation);
						}
				}
			}else {
	    		for(int i = 0;i<columnDetails.length;i++) {
	    			Boolean inValidCriteria = isInValidStringCriteria(columnDetails[i],criteria,zdbid,clusterId);
	    			if(Objects.equals(inValidCriteria,false)) {
	    				columnDetailsList.add(columnDetails[i]);
	    			}
	    		}
			}
			}catch(Exception e) {
				
			}
				return columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]);
		}

		/**
		 * Returns false at once, without querying, when the column already lists data it uses.
		 * Otherwise it fetches the data matches for the criteria text and returns false on the
		 * first match whose IDHolder equals this column's. True means no match points at the
		 * column, so an empty match array gives true. The matches are fetched again for each
		 * column this is called on.
		 */
		public static Boolean isInValidStringCriteria(MetaDataInfo metaDataInformation, String criteria, Long zdbid, Long clusterId) throws Exception {
			String[] columnDataUsed = metaDataInformation.getColumnDataUsed();
			if(columnDataUsed.length>0) {
				return false;
			}
			DBDataMatch[] dataMatches = ColumnDataAPI.getDataMatches(criteria, zdbid, clusterId);
			IDHolder targetIDHolder = metaDataInformation.getIDHolder();
			for(DBDataMatch dataMatch : dataMatches) {
				IDHolder idHolder = dataMatch.getIDHolder();
				if(targetIDHolder.equals(idHolder)) {
					return false;
				}
			}
			return true;
		}
		
		
	    /**
	     * updating valid column values to criteria info
	     * @param criteriaInfoSet
	     * @param useAllDistinctValues
	     * @throws Exception 
	     */
	    public void validateColumnValues(Set<CriteriaInfo> criteriaInfoSet, Boolean useAllDistinctValues, Long zdbid, Long clusterId) throws Exception {
	        // A raw Iterator is used instead of a for-each because criteria left with no values
	        // are dropped through iterator.remove(), so the caller's set must support removal.
	        Iterator iterator = criteriaInfoSet.iterator();
	        while(iterator.hasNext()) {
	            CriteriaInfo criteriaInfo = (CriteriaInfo)iterator.next();
	            String[] criteriaValues = criteriaInfo.getCriteriaValues();
	            MetaDataInfo columnDetails = criteriaInfo.getMetaDataInformation();
	            // The IDHolder built from cluster, table and column IDs selects whose stored data
	            // is fetched below.
	            IDHolder idHolder = new IDHolder(columnDetails.getClusterID(),columnDetails.getTableID(),columnDetails.getColumnID());
	            ColumnType columnType = columnDetails.getColumnType();
	            StandardCriteria[] transCriteriaArr = criteriaInfo.getStdCriteria();
	            // Only string criteria that do not already carry original data are refined. Every
	            // other criterion passes through unchanged, as does one whose column is neither
	            // PLAIN nor GEO or whose data is not StringColumnData.
	            if(criteriaInfo.getQDCriteriaType()==QDCriteria.QDCriteriaType.STRING_CRITERIA && !criteriaInfo.isOrgDataPresent()){
	                if(columnType==ColumnType.PLAIN || columnType==ColumnType.GEO) {
	                    com.zoho.nlp.datamodel.data.ColumnData columnValues = ColumnDataAPI.getColumnData(idHolder, zdbid, clusterId);
	                    if(columnValues != null && columnValues instanceof com.zoho.nlp.datamodel.data.StringColumnData) {
	                        Set<String> refinedCriteriaValues = new LinkedHashSet<String>();
	                        Set<String> orgCriteriaValues = new LinkedHashSet<String>();
	                        Set<String> regexMatchedCriteriaValues = new LinkedHashSet<String>();
	                        com.zoho.nlp.datamodel.data.StringColumnData stringColumnValues = (com.zoho.nlp.datamodel.data.StringColumnData)columnValues;
	                        Map<String,HashSet<String>> completeDataVSOrgData = new HashMap<String,HashSet<String>>();
	                        Map<String,HashSet<String>> paritalDataVSOrgData = new HashMap<String,HashSet<String>>();
	                        // Both maps are keyed by a standardized value and hold the original
	                        // column values behind it; the exact-value loop looks in the complete
	                        // map first, then the partial one.
	                        ColumnDataUtil.updateCompletePartialDataVSOrgData(completeDataVSOrgData,paritalDataVSOrgData,stringColumnValues.getDistinctData());
	                        // stdData is what the regex search scans, and each hit is then looked
	                        // up as a key of the complete map.
	                        Set<String> stdData = ColumnDataUtil.getPreProcessedCriteria(stringColumnValues.getDistinctData());
	                        if(completeDataVSOrgData!=null || paritalDataVSOrgData!=null) {
	                            if(completeDataVSOrgData.isEmpty() && paritalDataVSOrgData.isEmpty()) {
	                                // This skips only this criterion and moves on to the next one
	                                // in the set.
	                                continue;
	                            }
	                            Set<String> criteriaExactValuesSet = new HashSet<String>();
	                             // The exact set starts as all raw criteria values; the next call
	                             // may also copy their standardized forms into the contains set.
	                             criteriaExactValuesSet.addAll(Arrays.asList(criteriaValues));
	                            Set<String> criteriaStartValuesSet = new HashSet<String>();
	                            Set<String> criteriaEndValuesSet = new HashSet<String>();
	                            Set<String> criteriaContainValuesSet = new HashSet<String>();
	                            updateStartEndContainsValues(criteriaExactValuesSet,criteriaStartValuesSet,criteriaEndValuesSet,criteriaContainValuesSet,transCriteriaArr);
	                            Boolean allCriteriaOrgMatchesFound = true;
	                            // Each value is standardized and looked up. A hit adds every
	                            // original value stored under that key, so a key holding two
	                            // spellings contributes both. A value with no hit is kept verbatim
	                            // in orgCriteriaValues and clears the all-found flag.
	                            for (String criteriaValue : criteriaExactValuesSet) {
	                                String stdCriteria = ColumnDataUtil.getStdData(criteriaValue);
	                                if(completeDataVSOrgData.containsKey(stdCriteria)) {
	                                    refinedCriteriaValues.addAll(completeDataVSOrgData.get(stdCriteria));
	                                    continue;
	                                } else if(paritalDataVSOrgData.containsKey(stdCriteria)) {
	                                    refinedCriteriaValues.addAll(paritalDataVSOrgData.get(stdCriteria));
	                                    continue;
	                                }
	                                orgCriteriaValues.add(criteriaValue);
	                                allCriteriaOrgMatchesFound = false;
	                            }
	                            // The regex search runs only when at least one value had no exact
	                            // or partial hit and RAZUtil.canUseReportsColumnData() allows it.
	                            if(Objects.equals(allCriteriaOrgMatchesFound, false) && RAZUtil.canUseReportsColumnData()) {
	                                Pattern startEndContainsPattern = getStartEndContainsPattern(criteriaStartValuesSet,criteriaEndValuesSet,criteriaContainValuesSet);
	                                if(startEndContainsPattern!=null) {
	                                    Iterator lowerCasedValuesIterator = stdData.iterator();
	                                    Matcher matcher = null;
	                                    while(lowerCasedValuesIterator.hasNext()) {
	                                        String lowerCasedValue = (String)lowerCasedValuesIterator.next();
	                                        matcher = startEndContainsPattern.matcher(lowerCasedValue);
	                                        // find() rather than matches() lets the unanchored
	                                        // contains piece hit anywhere, while the ^ and $
	                                        // anchors still pin the start and end pieces to the
	                                        // ends.
	                                        if (matcher.find()) {
	                                            regexMatchedCriteriaValues.addAll(completeDataVSOrgData.get(lowerCasedValue));
	                                        }
	                                    }
	                                    
	                                }
	                            }
	                            Set<String> finalCriteriaValues = new LinkedHashSet<String>();
	                            // When the regex found anything, unmatched raw values are left out
	                            // and the regex hits stand in for them; otherwise the raw values
	                            // are kept. The LinkedHashSet keeps refined values first and
	                            // merges duplicates.
	                            if(regexMatchedCriteriaValues.size()>0) {
	                                finalCriteriaValues.addAll(refinedCriteriaValues);
	                                finalCriteriaValues.addAll(regexMatchedCriteriaValues);
	                            } else {
	                                finalCriteriaValues.addAll(refinedCriteriaValues);
	                                finalCriteriaValues.addAll(regexMatchedCriteriaValues);
	                                finalCriteriaValues.addAll(orgCriteriaValues);
	                            }
	                            // An empty result removes the criterion from the caller's set
	                            // through the iterator.
	                            if(finalCriteriaValues.size()>0) {
	                                criteriaInfo.setCriteriaValues(finalCriteriaValues);
	                                
	                            } else {
	                                //critiria ignored
	                                iterator.remove();
	                            }
	                        }
	                    }
	                }
	            }
	
	        }
	    }
	    /**
	     * Getting start end contains values from the criterias
	     * @param criteriaExactValuesSet
	     * @param criteriaStartValuesSet
	     * @param criteriaEndValuesSet
	     * @param criteriaContainValuesSet
	     * @param transCriteriaArr
	     */
	    private void updateStartEndContainsValues(Set<String> criteriaExactValuesSet,Set<String> criteriaStartValuesSet, Set<String> criteriaEndValuesSet, Set<String> criteriaContainValuesSet, StandardCriteria[] transCriteriaArr) {
	        // Sorts each non-null string sub-criterion value, lowercased, into the start, end or
	        // contains set by its type; types other than these three add nothing. A null or
	        // non-string criterion, or a string criterion with no sub-criteria, instead adds the
	        // standardized form of every exact value to the contains set. Repeating that for
	        // several such entries only re-adds the same set members. Any exception ends the scan
	        // silently and keeps what was added so far.
	        try {
	            for(StandardCriteria transCriteria : transCriteriaArr) {
	                StringCriteria stringCriteria = null;
	                if(transCriteria!=null && transCriteria instanceof StringCriteria) {
	                    stringCriteria = (StringCriteria)transCriteria;
	                    StringIndvCriteria[] stringIndvCriteria =  stringCriteria.getStringCriteria();
	                    if(stringIndvCriteria.length > 0) {
	                        for(StringIndvCriteria stringIndvCriterion : stringIndvCriteria) {
	                            String value = stringIndvCriterion.getStringValue();
	                            if(value!=null) {
	                                // The pattern is compiled without a case-insensitive flag, so
	                                // this lowercasing is the only case folding applied to the
	                                // criteria side.
	                                String lowerCasedValue = value.toLowerCase();
	                                StringIndvCriteria.StringIndvCriteriaType valueType = stringIndvCriterion.getStringIndvCriteriaType();
	                                switch(valueType) {
	                                    case STARTS_WITH :
	                                        criteriaStartValuesSet.add(lowerCasedValue);
	                                        break;
	                                    case ENDS_WITH :
	                                        criteriaEndValuesSet.add(lowerCasedValue);
	                                        break;
	                                    case CONTAINS :
	                                        criteriaContainValuesSet.add(lowerCasedValue);
	                                        break;
	                                }
	                            }
	                        }
	                    } else {
	                        for(String stdCriteria : criteriaExactValuesSet) {
	                            criteriaContainValuesSet.add(ColumnDataUtil.getStdData(stdCriteria));
	                        }
	                    }
	                } else {
	                    for(String stdCriteria : criteriaExactValuesSet) {
	                        criteriaContainValuesSet.add(ColumnDataUtil.getStdData(stdCriteria));
	                    }
	                }
	            }
	        } catch(Exception e) {
	            
	        }
	    }
	    /**
	     * Creation pattern using values for start end contains
	     * @param criteriaStartValuesSet
	     * @param criteriaEndValuesSet
	     * @param criteriaContainValuesSet
	     * @return
	     */
	    private Pattern getStartEndContainsPattern(Set<String> criteriaStartValuesSet, Set<String> criteriaEndValuesSet, Set<String> criteriaContainValuesSet) {
	        // Returns null when all three sets are empty or when building or compiling throws; the
	        // caller then skips the regex search.
	        Pattern startEndContainsPattern = null;
	        try {
	             if(criteriaStartValuesSet.size()>0 || criteriaEndValuesSet.size()>0 || criteriaContainValuesSet.size()>0) {
	                 String startValueRegex = getStartsWithRegex(criteriaStartValuesSet);
	                 String endValueRegex = getEndsWithRegex(criteriaEndValuesSet);
	                 String containsValueRegex = getContainsRegex(criteriaContainValuesSet);
	                 // The pieces are joined with alternation, so a start set of {a} and end set
	                 // of {z} gives (^(\Qa\E))|((\Qz\E)$), which matches either.
	                 String startEndContainsRegex="";
	                 if(startValueRegex !=null) {
	                     startEndContainsRegex = startValueRegex;
	                 }
	                 if(endValueRegex != null) {
	                     // A separator is added only when a piece precedes it, so with only
	                     // contains values {x} the regex is just ((\Qx\E)) with no leading bar.
	                     startEndContainsRegex += (startEndContainsRegex.length()>0 ? "|" : "") + endValueRegex;
	                 }
	                 if(containsValueRegex != null) {
	                     startEndContainsRegex += (startEndContainsRegex.length()>0 ? "|" : "") + containsValueRegex;
	                 }
	                 if(startEndContainsRegex.length()>0) {
	                     startEndContainsPattern = Pattern.compile(startEndContainsRegex);
	                 }
	             }
	        } catch(Exception e) {
	            LOGGER.log(Level.WARNING, "Exception occured while creating regex for criteria data");
	        }
	        return startEndContainsPattern;
	    }
	    /*
	     * get start with regex for a criteria value
	     */
	    public static String getStartsWithRegex(String data) {
	        // Delegates through a one-element set, so the output has the same form as the set
	        // version with a single alternative.
	        Set<String> dataSet = new HashSet<String>();
	        dataSet.add(data);
	        return getStartsWithRegex(dataSet);
	    }
	    /*
	     * get start with regex for a values
	     */
	    public static String getStartsWithRegex(Set<String> data) {
	        // Quotes each value so characters such as a dot or a bracket match literally, joins
	        // them with a bar, cuts the trailing bar, and anchors the group with ^ so an
	        // alternative must begin the text. Example: {ab, c} gives (^(\Qab\E|\Qc\E)) with the
	        // alternatives in HashSet iteration order. An empty set returns null rather than an
	        // empty string, and the combiner relies on that to skip the piece.
	        String startValueRegex = null;
	        StringBuilder startBuilder = new StringBuilder("");
	        Iterator startIterator = data.iterator();
	        while(startIterator.hasNext()) {
	            String value = (String)startIterator.next();
	            startBuilder.append(Pattern.quote(value)).append("|");
	        }
	        if(startBuilder.length()>0) {
	            startValueRegex = startBuilder.substring(0,startBuilder.length()-1);
	            startValueRegex="(^("+startValueRegex+"))";
	        }
	        return startValueRegex;
	    }
	    /*
	     * get end with regex for a criteria value
	     */
	    public static String getEndsWithRegex(String data) {
	        // Wraps the single value in a set and reuses the set version below.
	        Set<String> dataSet = new HashSet<String>();
	        dataSet.add(data);
	        return getEndsWithRegex(dataSet);
	    }
	    /*
	     * get end with regex for a values
	     */
	    public static String getEndsWithRegex(Set<String> data) {
	        // Built like the starts-with regex but with $ after the group, so an alternative must
	        // end the text: {ing} gives ((\Qing\E)$), and an empty set gives null.
	        String endValueRegex = null; 
	        StringBuilder endBuilder = new StringBuilder("");
	        Iterator endIterator = data.iterator();
	        while(endIterator.hasNext()) {
	            String value = (String)endIterator.next();
	            endBuilder.append(Pattern.quote(value)).append("|");
	        }
	        if(endBuilder.length()>0) {
	            endValueRegex = endBuilder.substring(0,endBuilder.length()-1);
	            endValueRegex="(("+endValueRegex+")$)";
	        }
	        return endValueRegex;
	    }
	    /*
	     * get contains regex for a criteria value
	     */
	    public static String getContainsRegex(String data) {
	        // Wraps the single value in a set and reuses the set version below.
	        Set<String> dataSet = new HashSet<String>();
	        dataSet.add(data);
	        return getContainsRegex(dataSet);
	    }
	    /*
	     * get contains with regex for a values
	     */
	    public static String getContainsRegex(Set<String> data) {
	        // Built like the other two but unanchored, so with find() an alternative may occur
	        // anywhere: {or} gives ((\Qor\E)), and an empty set gives null.
	        String containsValueRegex = null; 
	        StringBuilder containsBuilder = new StringBuilder("");
	        Iterator containsIterator = data.iterator();
	        while(containsIterator.hasNext()) {
	            String value = (String)containsIterator.next();
	            containsBuilder.append(Pattern.quote(value)).append("|");
	        }
	        if(containsBuilder.length()>0) {
	            // The substring cuts off the one trailing bar left by the loop.
	            containsValueRegex = containsBuilder.substring(0,containsBuilder.length()-1);
	            containsValueRegex="(("+containsValueRegex+"))";
	        }
	        return containsValueRegex;
	    }
}
