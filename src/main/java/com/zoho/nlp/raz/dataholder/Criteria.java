/*
 * Describes a filter condition on a column: its raw values, the spans of those values and of a
 * negation, an inclusion flag, and one standard criteria object built from several parsed pieces.
 * setStandardCriteria passes its array to getMergeStdCriteria. That method picks a merger from the
 * runtime type of the first element and combines the individual and range parts into one object.
 * equals and hashCode use the table and column names without regard to case, plus function,
 * criteria type and inclusion flag; values, spans and the standard criteria take no part.
 */
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.interpretation.CriteriaType;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;
import com.zoho.nlp.translation.datastructure.date.DateRangeCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericIndvCriteria;
import com.zoho.nlp.translation.datastructure.numeric.NumericRangeCriteria;
import com.zoho.nlp.translation.datastructure.string.StringCriteria;
import com.zoho.nlp.translation.datastructure.string.StringIndvCriteria;
import com.zoho.nlp.translation.datastructure.topbot.TopBottomCriteria;
import com.zoho.nlp.translation.datastructure.topbot.TopBottomIndvCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import opennlp.tools.util.Span;

public class Criteria extends Column
{
	
	private String tableName;
	private String columnName;
	private Function function;
	private Boolean isFormulaColumn;
	private CriteriaType criteriaType;
	private String[] criteriaValues;
	private StandardCriteria stdCriteria;
	private Boolean isCriteriaIncluded;
	
	private ColumnType columnType;
	
	private Span[] criteriaValSpans;
	private Span negationSpan;
	
	public Criteria()
	{
		
	}
	
	
	/**
	 * Shallow copy: the value and span arrays and the standard criteria object are shared with the
	 * source, so changing an element in one shows in both. The base class's column span, function
	 * span and extra property are not copied and start as null.
	 */
	public  Criteria(Criteria criteria) 
	{
		this.columnDetails = criteria.columnDetails;
		this.tableName = criteria.tableName;
		this.columnName = criteria.columnName;
		this.function = criteria.function;
		this.isFormulaColumn = criteria.isFormulaColumn;
		this.criteriaType = criteria.criteriaType;
		this.criteriaValues = criteria.criteriaValues;
		this.stdCriteria = criteria.stdCriteria;
		this.isCriteriaIncluded = criteria.isCriteriaIncluded;
		this.columnType = criteria.columnType;
		this.criteriaValSpans = criteria.criteriaValSpans;
		this.negationSpan = criteria.negationSpan;
	}
	
	
	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}
	
	
	public void setFunction(Function function)
	{
		this.function = function;
	}
	
	
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}
	
	
	public void setFormulaColumnStatus(Boolean isFormulaColumn)
	{
		this.isFormulaColumn = isFormulaColumn;
	}
	
	
	public void setCriteriaType(CriteriaType criteriaType)
	{
		this.criteriaType = criteriaType;
	}
	
	
	public void setCriteriaValue(String[] criteriaValues)
	{
		this.criteriaValues = criteriaValues;
	}
	
	
	/**
	 * The array must not be null, because its length is read. An empty array sets the standard
	 * criteria to null.
	 */
	public void setStandardCriteria(StandardCriteria stdValuesCriteria[])
	{
		this.stdCriteria = getMergeStdCriteria(stdValuesCriteria);
	}
	
	
	public void setCriteriaInclusion(Boolean isCriteriaIncluded)
	{
		this.isCriteriaIncluded = isCriteriaIncluded;
	}
	
	
	public void setColumnType(ColumnType type)
	{
		this.columnType = type;
	}
	
	 
	public void setCriteriaValSpan(Span criteriaValSpan[])
	{
		this.criteriaValSpans = criteriaValSpan;
	}
	
	
	public String getColumnName()
	{
		return this.columnName;
	}

	
	public Function getFunction()
	{
		return this.function;
	}
	
	
	public String getTableName()
	{
		return this.tableName;
	}
	
	
	public Boolean isFormulaColumn()
	{
		return this.isFormulaColumn;
	}
	
	public CriteriaType getCriteriaType()
	{
		return this.criteriaType;
	}
	
	
	public String[] getCriteriaValue()
	{
		return this.criteriaValues;
	}
	
	
	public StandardCriteria getStandardCriteria()
	{
		return this.stdCriteria;
	}

	/**
	 * Only the first element's type is checked, so the other elements are expected to be of the
	 * same kind. If the first element is none of the four handled kinds, or the array is empty,
	 * the result is null.
	 */
	public StandardCriteria getMergeStdCriteria(StandardCriteria[] stdCriteriaArr) 
	{
		StandardCriteria mergedStdCriteria = null;
		
		if(stdCriteriaArr.length > 0) 
		{
			StandardCriteria firstStdCriteria = stdCriteriaArr[0];
			
			if(firstStdCriteria instanceof DateCriteria) 
			{
				mergedStdCriteria = getMergedStdDateCriteria(stdCriteriaArr);
			}
			else if(firstStdCriteria instanceof NumericCriteria) 
			{
				mergedStdCriteria = getMergedStdNumericCriteria(stdCriteriaArr);
			}
			else if(firstStdCriteria instanceof StringCriteria)
			{
				mergedStdCriteria = getMergedStdStringCriteria(stdCriteriaArr);
			}
			else if(firstStdCriteria instanceof TopBottomCriteria)
			{
				mergedStdCriteria = getMergedStdtopBottomCriteria(stdCriteriaArr);
			}
		}
		return mergedStdCriteria;
	}


	/**
	 * Unlike the other mergers, this one reuses the caller's first element. It overwrites that
	 * element's individual list and returns it. There is no duplicate removal, and every element
	 * is cast, so a mixed array throws ClassCastException. Example: inputs (top, 5) and (bottom,
	 * 3) leave the first input holding [(top, 5), (bottom, 3)].
	 */
	private StandardCriteria getMergedStdtopBottomCriteria(StandardCriteria[] stdCriteriaArr) 
	{
		ArrayList<TopBottomIndvCriteria> indvCriteriaList = new ArrayList<TopBottomIndvCriteria>();
		
		for(StandardCriteria standardCriteria : stdCriteriaArr)
		{
			TopBottomCriteria topBottomCriteria = (TopBottomCriteria)standardCriteria;
			
			TopBottomIndvCriteria indvCriteria = new TopBottomIndvCriteria(topBottomCriteria.getTypeTopBottom(), topBottomCriteria.getValue());
			indvCriteriaList.add(indvCriteria);
		}
		
		TopBottomCriteria mergedTopBotCriteria = (TopBottomCriteria)stdCriteriaArr[0];
		mergedTopBotCriteria.setTopBottomIndvCriterias(indvCriteriaList.toArray(new TopBottomIndvCriteria[indvCriteriaList.size()]));
		return mergedTopBotCriteria;
	}


	/**
	 * Builds a new object. Elements that are not StringCriteria, and null inner arrays, are
	 * skipped. Duplicates are judged by StringIndvCriteria's own equals and hashCode.
	 */
	private StandardCriteria getMergedStdStringCriteria(StandardCriteria[] stdCriteriaArr) 
	{
		 Set<StringIndvCriteria> stringIndvCriteriaSet = new LinkedHashSet<StringIndvCriteria>(); // Using LinkedHashSet to avoid duplicates and also maintain the order

		 for(StandardCriteria stdCriteria : stdCriteriaArr)
		 {
			 if(stdCriteria instanceof StringCriteria)
			 {
				 StringIndvCriteria[] tempStringIndvCriteriaArr = ((StringCriteria)stdCriteria).getStringCriteria();
				 
				 if(tempStringIndvCriteriaArr != null)
				 {
					 stringIndvCriteriaSet.addAll(Arrays.asList(tempStringIndvCriteriaArr));
				 }
			 }
		 }
		 
		 StringCriteria stringCriteria = new StringCriteria();
		 stringCriteria.setStringCriteria(stringIndvCriteriaSet.toArray(new StringIndvCriteria[stringIndvCriteriaSet.size()])); // Order will be maintained here
		 return stringCriteria;
	}

	
	/**
	 * Individual and range parts are gathered into separate ordered sets. Each set keeps the first
	 * occurrence of an entry, as judged by that class's equals and hashCode.
	 */
	private StandardCriteria getMergedStdNumericCriteria(StandardCriteria[] stdCriteriaArr) 
	{
		Set<NumericIndvCriteria> numericIndvCriteriaSet = new LinkedHashSet<NumericIndvCriteria>(); // Using LinkedHashSet to avoid duplicates and also maintain the order
		Set<NumericRangeCriteria> numericRangeCriteriaSet = new LinkedHashSet<NumericRangeCriteria>();

		for(StandardCriteria stdCriteria : stdCriteriaArr)
		 {
			 if(stdCriteria instanceof NumericCriteria)
			 {
	    		 NumericCriteria tempNumericCriteria = (NumericCriteria)stdCriteria;

	    		 NumericIndvCriteria[] tempNumericIndvCriteriaArr = tempNumericCriteria.getNumericIndvCriteria();
	    		 NumericRangeCriteria[] tempNumericRangeCriteriaArr = tempNumericCriteria.getNumericRangeCriteria();
	    		 
	    		 if(tempNumericIndvCriteriaArr != null)
				 {
					 numericIndvCriteriaSet.addAll(Arrays.asList(tempNumericIndvCriteriaArr));
				 }
	    		 
	    		 if(tempNumericRangeCriteriaArr != null)
				 {
	    			 numericRangeCriteriaSet.addAll(Arrays.asList(tempNumericRangeCriteriaArr));
				 }
	    	 }
	     }
    	 NumericCriteria numericCriteria = new NumericCriteria();
    	 numericCriteria.setNumericIndvCriteria(numericIndvCriteriaSet.toArray(new NumericIndvCriteria[numericIndvCriteriaSet.size()]));
    	 numericCriteria.setNumericRangeCriteria(numericRangeCriteriaSet.toArray(new NumericRangeCriteria[numericRangeCriteriaSet.size()]));
    	 
    	 // The type follows which sets are non-empty. Example: one input with an individual value
    	 // and another with a range gives INDIVIDUAL_AND_RANGE. If both sets are empty, no type is
    	 // set and the object keeps whatever NumericCriteria starts with.
    	 if(numericIndvCriteriaSet.size() > 0 && numericRangeCriteriaSet.size() > 0)
	 	 {
	 		 numericCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.INDIVIDUAL_AND_RANGE);
	 	 }
	 	 else if(numericIndvCriteriaSet.size() > 0)
	 	 {
	 		 numericCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.INDIVIDUAL);
	 	 }
	 	 else if(numericRangeCriteriaSet.size() > 0)
	 	 {
	 		 numericCriteria.setNumericCriteriaType(NumericCriteria.NumericCriteriaType.RANGE);
	 	 }
		return numericCriteria;
	}

	
	/**
	 * Also merges the plugin format maps. HashMap equality compares contents, so two maps with the
	 * same entries collapse to one.
	 */
	private StandardCriteria getMergedStdDateCriteria(StandardCriteria[] stdCriteriaArr) 
	{
		Set<DateIndvCriteria> dateIndvCriteriaSet = new LinkedHashSet<DateIndvCriteria>(); // Using LinkedHashSet to avoid duplicates and also maintain the order
		Set<DateRangeCriteria> dateRangeCriteriaSet = new LinkedHashSet<DateRangeCriteria>();
		Set<HashMap> pluginFormatMapSet = new LinkedHashSet<HashMap>();

		 for(StandardCriteria stdCriteria : stdCriteriaArr)
		 {
			 if(stdCriteria instanceof DateCriteria)
			 {
	    		 DateCriteria tempDateCriteria = (DateCriteria)stdCriteria;

	    		 DateIndvCriteria[] tempDateIndvCriteriaArr = tempDateCriteria.getIndvDateCriteria();
	    		 DateRangeCriteria[] tempDateRangeCriteriaArr = tempDateCriteria.getDateRangeCriteria();
	    		 HashMap[] pluginFormatMap = tempDateCriteria.getPluginFormat();
	    		 
	    		 if(tempDateIndvCriteriaArr != null)
				 {
	    			 dateIndvCriteriaSet.addAll(Arrays.asList(tempDateIndvCriteriaArr));
				 }
	    		 
	    		 if(tempDateRangeCriteriaArr != null)
				 {
	    			 dateRangeCriteriaSet.addAll(Arrays.asList(tempDateRangeCriteriaArr));
				 }
	    		 
	    		 if(pluginFormatMap != null) 
	    		 {
	    			 pluginFormatMapSet.addAll(Arrays.asList(pluginFormatMap));
	    		 }
	    	 }
	     }
		 
	     DateCriteria dateCriteria = new DateCriteria();
	     dateCriteria.addDateIndvCriteria(dateIndvCriteriaSet.toArray(new DateIndvCriteria[dateIndvCriteriaSet.size()]));
	     dateCriteria.addDateRangeCriteria(dateRangeCriteriaSet.toArray(new DateRangeCriteria[dateRangeCriteriaSet.size()]));
	     dateCriteria.addPluginFormat(pluginFormatMapSet.toArray(new HashMap[pluginFormatMapSet.size()]));
	     
	     // Same selection as the numeric merger. With no individual and no range entries, the
	     // translation value type is left unset.
	     if(dateIndvCriteriaSet.size() > 0 && dateRangeCriteriaSet.size() > 0)
	 	 {
	 		 dateCriteria.setTransValueType(DateCriteria.TranslationValueType.INDIVIDUAL_AND_RANGE);
	 	 }
	 	 else if(dateIndvCriteriaSet.size() > 0)
	 	 {
	 		 dateCriteria.setTransValueType(DateCriteria.TranslationValueType.INDIVIDUAL);
	 	 }
	 	 else if(dateRangeCriteriaSet.size() > 0)
	 	 {
	 		 dateCriteria.setTransValueType(DateCriteria.TranslationValueType.RANGE);
	 	 }
		 return dateCriteria;
	}
	
	
	public ColumnType getColumnType() 
	{
		return this.columnType;
	}
	
	
	/**
	 * A null flag counts as included. equals, however, compares the raw field, so a null flag and
	 * an explicit true do not match there.
	 */
	public Boolean isCriteriaIncluded()
	{
		if(this.isCriteriaIncluded == null)
		{
			return true;
		}
		
		return this.isCriteriaIncluded;
	}
	
	
	public void setCriteriaNegationSpan(Span criteriaNegSpan)
	{
		this.negationSpan = criteriaNegSpan;
	}
	
	
	public Span getCriteriaNegationSpan()
	{
		return this.negationSpan;
	}
	
	 
	public Span[] getCriteriaValSpan()
	{
		return this.criteriaValSpans;
	}
	
	
	/**
	 * The argument's table and column names must be non-null, because equalsIgnoreCase is called
	 * on them. Function and criteria type are compared by reference.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof Criteria)
		{
			Criteria criteria = (Criteria)obj;
			
			if(criteria.tableName.equalsIgnoreCase(this.tableName))
			{
				if(criteria.columnName.equalsIgnoreCase(this.columnName))
				{
					if(criteria.function == this.function)
					{
						if(criteria.criteriaType == this.criteriaType)
				        {
							return Objects.equals(criteria.isCriteriaIncluded, this.isCriteriaIncluded);
				        }
					}
				}
			}
		}
		
		return false;
	}
	
	
	@Override
	public int hashCode()
	{
		
		// Hashes names in lower case, to match the case-insensitive comparison in equals.
		int hash = 7;
		hash = 19 * hash + Objects.hashCode(this.tableName == null ? null : this.tableName.toLowerCase(Locale.ROOT));
		hash = 19 * hash + Objects.hashCode(this.columnName == null ? null : this.columnName.toLowerCase(Locale.ROOT));
		hash = 19 * hash +  Objects.hashCode(this.function);
		hash = 19 * hash +  Objects.hashCode(this.criteriaType);
		hash = 19 * hash +  Objects.hashCode(this.isCriteriaIncluded);
		return hash;
	}
	
	
	@Override
	public String toString()
	{
		String newLine = System.getProperty("line.separator");
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder.append("Table Name: ");
		stringBuilder.append(this.tableName);
		stringBuilder.append(newLine);
		
		stringBuilder.append("Column Name: ");
		stringBuilder.append(this.columnName);
		stringBuilder.append(newLine);
		
		stringBuilder.append("Function: ");
		stringBuilder.append(this.function);
		stringBuilder.append(newLine);
		
		stringBuilder.append("isFormulaColumn: ");
		stringBuilder.append(this.isFormulaColumn);
		stringBuilder.append(newLine);
		
		stringBuilder.append("Criteria Type: ");
		stringBuilder.append(this.criteriaType);
		stringBuilder.append(newLine);
		
		// Only a DateCriteria standard criteria is printed. Every other case prints the raw
		// values, and Arrays.toString shows a null array as "null".
		if(stdCriteria != null && stdCriteria instanceof DateCriteria)
		{
			stringBuilder.append("Standard Criteria Values: " + stdCriteria.toString());
			stringBuilder.append(newLine);
		}
		else
		{
			stringBuilder.append("Criteria Values: " + Arrays.toString(this.criteriaValues));
			stringBuilder.append(newLine);
		}
		
		stringBuilder.append("isCriteriaIncluded: ");
		stringBuilder.append(this.isCriteriaIncluded);
		stringBuilder.append(newLine);
		
		return stringBuilder.toString();
	}


	public void setMetaDataInformation(MetaDataInfo columnDetails)
	{
		this.columnDetails = columnDetails;
	}
	
	
	public MetaDataInfo getMetaDataInformation()
	{
		return this.columnDetails;
	}
	
}
