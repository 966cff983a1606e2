/*
 * A display (select) column of an AQL query: the base column data plus an optional sort order,
 * which stays null until setOrderType is called.
 */
package com.zoho.nlp.aql.dataholder;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

public class AQLDispColumn extends AQLColumn {

	private AQLOrderType orderType = null;

	public AQLDispColumn(IDHolder columnID, String dispCol,String function,ColumnType colType,
			AQLColumnCategory	aqlColumnCategory) {
		super(columnID, dispCol, function,colType, aqlColumnCategory);
	}

	public void setOrderType(AQLOrderType orderType) {
		this.orderType = orderType;
	}

	public AQLOrderType getOrderType() {
		return orderType;
	}	

}
