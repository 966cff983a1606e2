/*
 * Describes a grouping column together with its sort order. Both constructors leave sortType
 * non-null as long as the source had one, because the default is DEFAULT and setSortType ignores
 * null. equals and hashCode match on table name and column name without regard to case, and on the
 * function by reference. Sort type, formula flag and column type do not affect equality.
 */
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

import java.util.Objects;

public class Dimension extends Column 
{
	
	private String columnName;
	private Function function;
	private String tableName;
	
	
	private Boolean isFormulaColumn;
	private SortType sortType;
	

	private ColumnType columnType;
	private Boolean isTable;
	
	
	public Dimension() 
	{
		this.sortType = SortType.DEFAULT;
	}
	
	
	/**
	 * Copies references only. isTable and the base class's spans and extra property are not
	 * copied.
	 */
	public Dimension(Dimension dimension) 
	{
		this.columnDetails = dimension.columnDetails;
		this.columnName = dimension.columnName;
		this.function = dimension.function;
		this.tableName =  dimension.tableName;
		this.isFormulaColumn = dimension.isFormulaColumn;
		this.sortType = dimension.sortType;
		this.columnType = dimension.columnType;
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
	
	
	/**
	 * A null argument keeps the current order, so getSortType does not return null after default
	 * construction.
	 */
	public void setSortType(SortType sortType)
	{
		if(sortType != null)
		{
			this.sortType = sortType;
		}
	}

	

	public void setColumnType(ColumnType type) 
	{
		this.columnType = type;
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
	
	
	public SortType getSortType()
	{
		return this.sortType;
	}
	
	

	public ColumnType getColumnType()
	{
		return columnType;
	}
	
	
	
	@Override
	public boolean equals(Object obj) 
	{
		
		if(obj instanceof Dimension)
		{
			Dimension dimension = (Dimension)obj;
			
			// The argument's table name must be non-null. Column names match when both are null or
			// when they are equal ignoring case.
			if(dimension.tableName.equalsIgnoreCase(this.tableName))
			{
				if((dimension.columnName == null && this.columnName == null) || (dimension.columnName != null && this.columnName != null && dimension.columnName.equalsIgnoreCase(this.columnName)))
				{
					if(dimension.function == this.function)
					{
						return true;	
					}
				}
			}
		}
		
		return false;
	}
	
	
	@Override
	public int hashCode()
	{
		// Hashes names without regard to case, matching the case-insensitive comparison in equals.
		int hash = 7;
		hash = 37 * hash + caseInsensitiveHash(this.columnName);
		hash = 37 * hash + Objects.hashCode(this.function);
		hash = 37 * hash + caseInsensitiveHash(this.tableName);
		return hash;
	}
	
	
	/**
	 * Folds each character through toUpperCase and then toLowerCase, the same per-character checks
	 * equalsIgnoreCase makes. Names that are equal ignoring case therefore hash alike. Example:
	 * "Ab" and "AB" both give 31*97+98 = 3105. Null gives 0.
	 */
	private static int caseInsensitiveHash(String value)
	{
		if(value == null)
		{
			return 0;
		}
		int hash = 0;
		for(int i = 0; i < value.length(); i++)
		{
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
		}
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
		
		stringBuilder.append("sortType: ");
		stringBuilder.append(this.sortType);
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
