package com.zoho.nlp.raz.autosuggestion.suggester.criteria;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.util.Span;

/**
 * What the date, numeric and string criteria suggesters share: finding the criteria key columns of
 * the group being completed, and the criteria values the group already holds.
 */
public abstract class CriteriaSuggester {

	/**
	 * Returns the columns of the criteria key spans in the group (from the span itself, else from
	 * spanWiseMetaDataInformation) that are of the kind criteriaKeyType names, and adds the value of
	 * every other span of the group to existingCriteriaValues. When the group names no such column
	 * and useColEntityColumns is true, the columns of the column entity are used instead.
	 */
	protected MetaDataInfo[] getCriteriaKeyColumDetails(List<GroupInfo> groupInfoList, MetaDataInfo[] colEntityMetaDataInformation,
			ASSpan[] asSpans, Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformation, List<String> existingCriteriaValues,
			String criteriaKeyType, Boolean useColEntityColumns) {
		// Keyed by column id, so a column named by several spans is listed once, at its first
		// position.
		Map<Long, MetaDataInfo> keyColumns = new LinkedHashMap<Long, MetaDataInfo>();
		if (groupInfoList != null && asSpans != null) {
			for (GroupInfo groupInfo : groupInfoList) {
				Integer asSpanIndex = groupInfo == null ? null : groupInfo.getASSpanIndex();
				// Entries with no span index, or an index past the spans, are skipped.
				if (asSpanIndex == null || asSpanIndex >= asSpans.length) {
					continue;
				}
				ASSpan asSpan = asSpans[asSpanIndex];
				String spanType = asSpan.getSpanType();
				// The span types "criteriaKey" and "column" always supply key columns. The
				// comparison with criteriaKeyType needs it to be non-null.
				if ("criteriaKey".equals(spanType) || criteriaKeyType.equals(spanType) || "column".equals(spanType)) {
					MetaDataInfo[] columns = asSpan.getMetaInfo();
					if (columns == null && spanWiseMetaDataInformation != null) {
						// The lookup key is a new Span built from just the start and end, so the
						// map's keys must equal such spans.
						List<MetaDataInfo> spanColumns = spanWiseMetaDataInformation.get(new Span(asSpan.getStart(), asSpan.getEnd()));
						columns = spanColumns == null ? null : spanColumns.toArray(new MetaDataInfo[spanColumns.size()]);
					}
					addColumnsOfKind(columns, criteriaKeyType, keyColumns);
				} else if (!"function".equals(spanType) && !"other".equals(spanType)) {
					// Appends to the caller's list without clearing it, so the list must be
					// non-null whenever such a span occurs.
					existingCriteriaValues.add(asSpan.getSpanValue());
				}
			}
		}
		// The column entity is used only when the group named no key column of this kind. A null
		// flag counts as false.
		if (keyColumns.isEmpty() && Boolean.TRUE.equals(useColEntityColumns)) {
			addColumnsOfKind(colEntityMetaDataInformation, criteriaKeyType, keyColumns);
		}
		return keyColumns.values().toArray(new MetaDataInfo[keyColumns.size()]);
	}

	private static void addColumnsOfKind(MetaDataInfo[] columns, String criteriaKeyType, Map<Long, MetaDataInfo> keyColumns) {
		if (columns == null) {
			return;
		}
		for (MetaDataInfo column : columns) {
			// When a column id repeats, the first column is kept.
			if (column != null && isOfKind(column.getColumnType(), criteriaKeyType) && !keyColumns.containsKey(column.getColumnID())) {
				keyColumns.put(column.getColumnID(), column);
			}
		}
	}

	private static boolean isOfKind(ColumnType columnType, String criteriaKeyType) {
		// Columns without a type never count as criteria keys.
		if (columnType == null) {
			return false;
		}
		switch (criteriaKeyType) {
		case "datecriteriakey":
			return DataModelUtil.isEntityTypeDate(columnType);
		case "numericcriteriakey":
			return DataModelUtil.isEntityTypeNumeric(columnType) || DataModelUtil.isEntityTypePercent(columnType)
					|| DataModelUtil.isEntityTypeCurrency(columnType);
		case "stringcriteriakey":
			return DataModelUtil.isEntityTypeText(columnType) || DataModelUtil.isEntityTypeGEO(columnType);
		// Any other kind name accepts every column that has a type.
		default:
			return true;
		}
	}
}
