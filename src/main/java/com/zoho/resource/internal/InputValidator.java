package com.zoho.resource.internal;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks input values against the column definitions of the resource's table before they are
 * stored: a required column left null (Z103), a value longer than the column (Z104), a value not
 * among the allowed ones (Z105) or not matching the column's pattern (Z106). The failing column is
 * named in the exception.
 */
public class InputValidator {

	/**
	 * One validator per context, keyed in lower case, so "Accounts" and "accounts" share one.
	 */
	private static final Map<String, InputValidator> INSTANCES = new ConcurrentHashMap<String, InputValidator>();

	private final String restContext;

	private InputValidator(String restContext) {
		this.restContext = restContext;
	}

	public static InputValidator getInstance(String restContext) {
		// The lower-cased key is what the constructor receives, so getRESTContext answers in lower
		// case. A null context throws NullPointerException.
		return INSTANCES.computeIfAbsent(restContext.toLowerCase(), InputValidator::new);
	}

	public String getRESTContext() {
		return restContext;
	}

	/** Checks every column of the row that the table defines. */
	public void validate(Row row) throws ResourceException {
		TableDefinition td = tableDefinition(row.getTableName());
		// A table without a definition is not checked at all.
		if (td == null) {
			return;
		}
		for (ColumnDefinition cd : td.getColumnList()) {
			// Columns the row leaves null are checked too, so a missing required value is caught.
			check(td, cd, row.get(cd.getColumnName()), true);
		}
	}

	/** Checks one attribute value of a resource; a null value is not checked here. */
	public void validate(String resourceName, String attrName, Object value) throws ResourceException {
		ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
		TableDefinition td = tableDefinition(rmd != null ? rmd.getTableName() : resourceName);
		ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(attrName);
		if (cd != null) {
			// checkNull is false here, so a null value passes even for a required column.
			check(td, cd, value, false);
		}
	}

	private static TableDefinition tableDefinition(String tableName) {
		try {
			return MetaDataUtil.hasTableDefinition(tableName) ? MetaDataUtil.getTableDefinitionByName(tableName) : null;
		} catch (Exception ex) {
			return null;
		}
	}

	private static void check(TableDefinition td, ColumnDefinition cd, Object value, boolean checkNull) throws ResourceException {
		String column = td.getTableName() + "." + cd.getColumnName();
		if (value == null) {
			// A null is accepted where the column is nullable, has a default or is a key.
			if (checkNull && !cd.isNullable() && cd.getDefaultValue() == null && !cd.isKey()) {
				throw new ResourceException(ResourceErrorCode.Z103).addErrorColumn(column);
			}
			return;
		}
		String s = String.valueOf(value);
		// The length is that of the value's string form: the number 12345 against a max length of
		// 4 fails. A max length of 0 or less means no limit.
		if (cd.getMaxLength() > 0 && s.length() > cd.getMaxLength()) {
			throw new ResourceException(ResourceErrorCode.Z104).addErrorColumn(column);
		}
		AllowedValues av = cd.getAllowedValues();
		if (av != null && !av.allows(value)) {
			// Z106 only when the allowed values are a pattern with no list. A list, with or
			// without a pattern, gives Z105.
			throw new ResourceException(av.getPattern() != null && (av.getValueList() == null || av.getValueList().isEmpty()) ? ResourceErrorCode.Z106 : ResourceErrorCode.Z105)
					.addErrorColumn(column);
		}
	}
}
