/*
 * Mutable holder of a database ID, with an optional cluster ID, table ID and query details. With
 * the one-argument constructor those three stay null until their setters are called. Getters
 * return the stored references as they are.
 */
package com.zoho.nlp.autosuggestion.datastructure;

public class ASMetaDataHolder{		
	private Long dbID;
	private Long clusterID;
	private Long tableID;
	private ASQueryDetails asQueryDetails ;
				
	public ASMetaDataHolder(Long dbID) {
		this.dbID = dbID;
		this.clusterID = null;
		this.tableID = null;
		this.asQueryDetails =null;
	}
		
	/**
	 * The ASQueryDetails reference still starts as null here and is attached later with
	 * setASQueryDetails.
	 */
	public ASMetaDataHolder(Long dbID,Long clusterID,Long tableID) {
		this.dbID = dbID;
		this.clusterID = clusterID;
		this.tableID = tableID;
		this.asQueryDetails = null;
	}
	
	public void setClusterID(Long clusterID){
		this.clusterID=clusterID;
	}
	
	public void setTableID(Long tableID){
		this.tableID=tableID;
	}

	public void setASQueryDetails(ASQueryDetails asQueryDetails){
		this.asQueryDetails=asQueryDetails;
	}
	
	public Long getDBID(){
		return this.dbID;
	}
	
	public Long getClusterID(){
		return this.clusterID;
	}
	
	public Long getTableID(){
		return this.tableID;
	}
	
	public ASQueryDetails getASQueryDetails(){
		return this.asQueryDetails;
	}
	
	
}
