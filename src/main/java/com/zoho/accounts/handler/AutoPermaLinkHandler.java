/*
 * Fills a row's _APL column from its source column, named the same without that suffix, when the
 * source holds a String; the row is returned either way.
 */
package com.zoho.accounts.handler;

import com.adventnet.persistence.Row;
import com.zoho.accounts.AccountsUtil;
import com.zoho.resource.internal.HandlerInfo;

import java.util.List;

public class AutoPermaLinkHandler {
	
	private static final String AUTO_PERMA_LINK = "_APL";

	public static Row handlePermaLink(HandlerInfo handlerInfo) throws Exception {
		Row row  = handlerInfo.getRow();
		List<String> columnNames = row.getColumns();
		for(String columnName : columnNames) {
			if(!columnName.endsWith(AUTO_PERMA_LINK)) {
				continue;
			}
			String srcColumn = columnName.replaceAll(AUTO_PERMA_LINK, "");
			Object srcColumnValue = row.get(srcColumn);
			if(srcColumnValue instanceof String) {
				row.set(columnName, AccountsUtil.computeAutoPermaLink((String) srcColumnValue));
			}			
			// Only the first _APL column is handled, even when its source value was not a String.
			break;
		}
		
		return row;
	}
}
