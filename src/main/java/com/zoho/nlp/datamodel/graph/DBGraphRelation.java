package com.zoho.nlp.datamodel.graph;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;

/**
 * Abstracts join relationship between two DB table.
 * 
 */
public class DBGraphRelation implements DBRelationConstants, Serializable {
	
	private final Object lock = new Object();

	/**
	 * Unique ID of {@link DBGraphRelation}
	 */
	Long relId;

	/**
	 * Table ID of the parent table Eg. for the tables \"People\" and \"City\",  if relationship is \"People.cityId = City.Id\"
	 *City Table's id is the parentTableId.
	 */
	IDHolder parentTableId; 

	/**
	 * Table ID of the child table
	 */
	IDHolder childTableId; 
	
	/**
	 * Table name of the parent
	 */
	String parentTableName; 
	
	/**
	 * Table name of the child table
	 */
	String childTableName;  

	/**
	 * Type of the relationship between the parent and child table
	 */
	int relType = 1; 

	/**
	 * Whether the relationship is an expression rather than a single col relation.
	 * For eg if the join condition is like people.Id = city.Id then its not expression
	 */
	private boolean isExpression = false;

	/**
	 * Parent Column ID's which join with child table. Eg. If the join condition is People.Id = ColId
	 *ColId would be present in this list.
	 */
	private Set<IDHolder> parentColIds = new HashSet<>();

	/**
	 * Child Column ID's which join with parent table. Eg. If the join condition is City.Id = ColId
	 *ColId would be present in this list.
	 */
	private Set<IDHolder> childColIds = new HashSet<IDHolder>(); 
	
	private List<String[]> joinData;

	/**
	 * If there is multiple relationship between the same parent and child table
	 */
	private String relIdStr = null;

	public DBGraphRelation(DBRelMetaData relMetaData, Long relIDHolder) throws JSONException {
		this.relId = relIDHolder;
		this.parentTableId = relMetaData.getParentTblID();
		this.parentTableName = relMetaData.getParentTblName();
		this.childTableName = relMetaData.getChildTblName();
		this.childTableId = relMetaData.getChildTblID();
		this.joinData = relMetaData.getJoinData();
		this.relType = relMetaData.getType();
		this.isExpression = relMetaData.isExpression();
		this.parentColIds = relMetaData.getParentColIDs();
		this.childColIds = relMetaData.getChildColIDs();
	}

	/**
	 * Clone of the DBGraphRelation
	 * 
	 * @param zrRelation {@link DBGraphRelation} to clone
	 */
	public DBGraphRelation(DBGraphRelation zrRelation) {
		this.relId = zrRelation.relId;
		this.parentTableId = zrRelation.parentTableId;
		this.childTableId = zrRelation.childTableId;
		this.parentTableName = zrRelation.parentTableName;
		this.childTableName = zrRelation.childTableName;
		this.joinData = new ArrayList<>(zrRelation.joinData);
		this.relType = zrRelation.relType;
		this.isExpression = zrRelation.isExpression;
		this.relIdStr = zrRelation.relIdStr;
		this.parentColIds = new HashSet<>(zrRelation.parentColIds);
		this.childColIds = new HashSet<>(zrRelation.childColIds);
	}


	/**
	 * Builds a new relation from rel1 and rel2; neither input is changed, because the copy
	 * constructor copies joinData and both column-id sets. Only relations over the same pair of
	 * tables, in either direction, may be merged; any other pair throws IllegalArgumentException
	 * naming both id strings.
	 */
	public static DBGraphRelation getMergedRel(DBGraphRelation rel1, DBGraphRelation rel2, Long dbIDHolder) throws Exception {
		if(!rel1.canMerge(rel2)) {
			throw new IllegalArgumentException(rel1.getRelIdStr()+" != "+rel2.getRelIdStr());
		}
		DBGraphRelation mergeRel = new DBGraphRelation(rel1);
		mergeRel.mergeRelIdStr(rel2.getRelIdStr());
		// Type 1 merged with type 2 gives 0; any other pair keeps the smaller value, so 1 and 3
		// give 1.
		mergeRel.relType = mergeRelType(mergeRel.relType,rel2.relType);
		// A merged relation carries more than one join condition, each still child column to
		// parent column, so it is an expression only when one of its inputs is.
		mergeRel.isExpression |= rel2.isExpression;
		if(mergeRel.isParallel(rel2)) {
			mergeRel.parentColIds.addAll(rel2.parentColIds);
			mergeRel.childColIds.addAll(rel2.childColIds);
		}else {
			mergeRel.parentColIds.addAll(rel2.childColIds);
			mergeRel.childColIds.addAll(rel2.parentColIds);
		}
		// rel2's join rows are requested relative to this relation's child table, so that they are
		// reversed when rel2 runs the other way.
		mergeRel.joinData.addAll(rel2.getJoinData(mergeRel.childTableId));
		// to lazy initialise the db and user exp immediately
		// because the existing join data is also included in this rel so you may need to 
		// reverse it for the new child tab. So just simply initialising by calling
		// the same fun
		mergeRel.getDBExpJoinData(dbIDHolder);
		return mergeRel;
	}

	/**
	 * Whether given two {@link DBGraphRelation} has same parent and child table. For eg, for the tables City and People
	 * \"People.cityId = City.id\" and \"City.id = People.cityId\" can merge

	 * @param zrRelation {@link DBGraphRelation} to compair
	 * 
	 * @return true if parent and child table of two {@link DBGraphRelation} is same else false.
	 */
	public boolean canMerge(DBGraphRelation zrRelation) {
		return (this.isParallel(zrRelation) ||this.isAntiParallel(zrRelation));
	}

	/**
	 * 
	 * If both the {@link DBGraphRelation} has same parent and child table id then its parallel relation
	 * 
	 * @param zrRelation - The Relation to compare
	 * @return true if parallel else false
	 */
	public boolean isParallel(DBGraphRelation zrRelation) {
		if (zrRelation == null) {
			return false;
		}
		return Objects.equals(this.parentTableId, zrRelation.parentTableId) && Objects.equals(this.childTableId, zrRelation.childTableId);
	}

	/**
	 * If the parent table id of the this {@link DBGraphRelation} is the child table id of the given {@link DBGraphRelation}
	 * and child table id of this {@link DBGraphRelation} is the parent table id of the given one then its anti parallel
	 */
	public boolean isAntiParallel(DBGraphRelation zrRelation) {
		if (zrRelation == null) {
			return false;
		}
		return Objects.equals(this.parentTableId, zrRelation.childTableId) && Objects.equals(this.childTableId, zrRelation.parentTableId);
	}

	private static int mergeRelType(int relType1, int relType2) {
		if(relType1 == 1 && relType2 == 2 || relType1 == 2 && relType2 == 1 ) {
			return 0;
		}
		return relType1 < relType2 ? relType1 : relType2;
	}

	/**
	 * Joins the two comma-separated id lists, sorts them numerically and stores them without
	 * brackets. For example "7" merged with "3, 5" becomes "3, 5, 7". Every part must parse as a
	 * Long, or NumberFormatException is thrown.
	 */
	private void mergeRelIdStr(String relIdStr) {
		List<Long> relList = new ArrayList<>();
		String[] relStrAry = this.getRelIdStr().split(",");
		for(String relStr:relStrAry)
			relList.add(new Long(relStr.trim()));
		relStrAry = relIdStr.split(",");
		for(String relStr:relStrAry)
			relList.add(new Long(relStr.trim()));
		Collections.sort(relList);
		// List.toString gives "[3, 5, 7]"; the substring drops the brackets.
		String relStr = relList.toString();
		this.relIdStr = relStr.substring(1,relStr.length()-1);
	}

	public List<String[]> getDBExpJoinData(Long dbIDHolder) throws Exception {
		return getDBExpJoinData(dbIDHolder,null);
	}

	public List<String[]> getUserExpJoinData(Long dbIDHolder) throws Exception {
		return getUserExpJoinData(dbIDHolder,null);
	}

	public List<String[]> getJoinData() throws Exception {
		return getJoinData(null);
	}

	/**
	 * Entries are laid out as child expression, operator, parent expression. When a child table
	 * other than this relation's own is given, every entry is returned reversed so that the other
	 * table comes first. A null child table means "as stored".
	 */
	public List<String[]> getDBExpJoinData(Long dbIDHolder, Long childTableId) throws Exception {
		List<String[]> dbExpJoinData = lazyInitialiseDBAndUserExp(dbIDHolder).get(0);
		if( childTableId != null && !Objects.equals(childTableId, this.childTableId.getTableID())) {
			return reverseAnyJoinData(dbExpJoinData);
		}
		return dbExpJoinData;
	}

	public List<String[]> getUserExpJoinData(Long dbIDHolder, Long childTableId) throws Exception {
		List<String[]> userExpJoinData = lazyInitialiseDBAndUserExp(dbIDHolder).get(1);
		if( childTableId != null && !Objects.equals(childTableId, this.childTableId.getTableID())) {
			return reverseAnyJoinData(userExpJoinData);
		}
		return userExpJoinData;
	}

	/**
	 * Same reversal rule as getDBExpJoinData, applied to the raw join data.
	 */
	public List<String[]> getJoinData(IDHolder childTableId) throws Exception {
		if( childTableId != null && !Objects.equals(childTableId, this.childTableId)) {
			return reverseAnyJoinData(joinData);
		}
		return joinData;
	}

	/**
	 * Reverses each entry into a new three-slot array, so {a, op, b} becomes {b, op, a}. The
	 * source list and its arrays are left unchanged. An entry longer than three elements would
	 * overflow the new array.
	 */
	private List<String[]> reverseAnyJoinData(List<String[]> joinData) {
		List<String[]> reversedJoinData = new ArrayList<String[]>();
		for(String[] strings : joinData) {
			String[] reversedStrings = new String[3];
			for (int j = 0; j < strings.length; j++) {
				String string = strings[j];
				reversedStrings[(strings.length - 1) - j] = string;
			}
			reversedJoinData.add(reversedStrings);
		}
		return reversedJoinData;
	}

	/**
	 * The result is recomputed on every call; nothing is cached. Index 0 holds entries with
	 * table-qualified names, such as "People.cityId"; index 1 holds the bare names. Only
	 * non-expression relations produce entries, so an expression relation gets two empty lists.
	 */
	private List<List<String[]>> lazyInitialiseDBAndUserExp(Long dbIDHolder) throws Exception {
		List<List<String[]>> returnExps = new ArrayList<List<String[]>>(2);
		List<String[]> dbExpJoinData = new ArrayList<String[]>();
		List<String[]> userExpJoinData = new ArrayList<String[]>();
		for(int i=0; i<joinData.size(); i++) {
			String[] innerJoinData = joinData.get(i);
			if(!isExpression){
				/*
				 * Since it is single col join the child table column is always on left of operator and parent on right
				 */
				String childTabUserJoinExp = innerJoinData[0];
				String parentTabUserJoinExp = innerJoinData[2];
				String childExp = innerJoinData[0];
				String parentExp = innerJoinData[2];
				String childTabDBJoinExp = childTableName +"."+childExp;
				String parentTabDBJoinExp = parentTableName +"."+parentExp;
				String[] innerUserExpJoinData = {childTabUserJoinExp,innerJoinData[1],parentTabUserJoinExp};
				String[] innerDBExpJoinData = {childTabDBJoinExp,innerJoinData[1],parentTabDBJoinExp};
				dbExpJoinData.add(innerDBExpJoinData);
				userExpJoinData.add(innerUserExpJoinData);
				continue;
			}
		}
		returnExps.add(dbExpJoinData);
		returnExps.add(userExpJoinData);
		return returnExps;
	}

	public String getDBExpJoinDataStr(Long dbIDHolder) throws Exception {
		List<String[]> joinExp = getDBExpJoinData(dbIDHolder);
		return getAnyJoinDataStr(joinExp);
	}

	public String getUserExpJoinDataStr(Long dbIDHolder) throws Exception {
		List<String[]> joinExp = getUserExpJoinData(dbIDHolder);
		return getAnyJoinDataStr(joinExp);
	}

	public String getJoinDataStr() {
		return getAnyJoinDataStr(joinData);
	}

	/**
	 * Concatenates each entry as left, operator, right with no spaces, joined by " AND ". An empty
	 * list gives "".
	 */
	private String getAnyJoinDataStr(List<String[]> joinExp) {
		StringBuilder joinStr = new StringBuilder();
		for(int i=0; i<joinExp.size(); i++) {
			String[] innerJoinExp = joinExp.get(i);
			joinStr.append(innerJoinExp[0]).append(innerJoinExp[1]).append(innerJoinExp[2]);
			if(i!=joinExp.size()-1)
				joinStr.append(" AND ");
		}
		return joinStr.toString();
	}

	/**
	 * The parent and child names are replaced as plain substrings, parent first. A table name that
	 * occurs inside the other name, or inside a column name, is replaced there too.
	 */
	public String getJoinCondition(Long dbIDHolder, String parentName, String parentAlias, String childName, String childAlias) throws Exception {
		String joinCondStr = getDBExpJoinDataStr(dbIDHolder);
		joinCondStr=replaceFunc(joinCondStr, parentName, parentAlias);
		joinCondStr=replaceFunc(joinCondStr, childName, childAlias);
		return joinCondStr;
	}

	public List<String> getChildDBExpList(Long dbIDHolder, String childName, String childAlias) throws Exception {
		List<String> childList = new ArrayList<>();
		List<String[]> joinExp = getDBExpJoinData(dbIDHolder);
		for(int i=0; i<joinExp.size(); i++) {
			String childExp = joinExp.get(i)[0];
			childExp=replaceFunc(childExp, childName, childAlias);
			childList.add(childExp);
		}
		return childList;
	}

	public List<String> getChildExpList(String childName, String childAlias) throws Exception {
		List<String> childList = new ArrayList<>();
		// Only the list is copied; the arrays inside are shared with joinData but are only read
		// here.
		List<String[]> joinExp = new ArrayList<>(this.joinData);
		for(int i=0; i<joinExp.size(); i++) {
			String childExp = joinExp.get(i)[0];
			childExp=replaceFunc(childExp, childName, childAlias);
			childList.add(childExp);
		}
		return childList;
	}

	public List<String> getChildExpList() throws Exception {
		List<String> childList = new ArrayList<>();
		List<String[]> joinExp = this.joinData;
		for(int i=0; i<joinExp.size(); i++) {
			String childExp = joinExp.get(i)[0];
			childList.add(childExp);
		}
		return childList;
	}
	
	public List<String> getParentDBExpList(Long dbIDHolder, String parentName, String parentAlias) throws Exception {
		List<String> parentList = new ArrayList<>();
		List<String[]> joinExp = getDBExpJoinData(dbIDHolder);
		for(int i=0; i<joinExp.size(); i++) {
			String parentExp = joinExp.get(i)[2];
			parentExp=replaceFunc(parentExp, parentName, parentAlias);
			parentList.add(parentExp);
		}
		return parentList;
	}

	/**
	 * Func to give each join cond of the rel with the given mapped aliases
	 * 
	 * @param parentName - Orig parent table name
	 * @param parentAlias - Mapped aliased parent table name
	 * @return returns the List of parent names replaced with the corres mapped aliases
	 */
	public List<String> getParentExpList(String parentName, String parentAlias) throws Exception {
		List<String> parentList = new ArrayList<>();
		List<String[]> joinExp = new ArrayList<>(this.joinData);
		for(int i=0; i<joinExp.size(); i++) {
			String parentExp = joinExp.get(i)[2];
			parentExp=replaceFunc(parentExp, parentName, parentAlias);
			parentList.add(parentExp);
		}
		return parentList;
	}

	public List<String> getParentExpList() throws Exception {
		List<String> parentList = new ArrayList<>();
		List<String[]> joinExp = this.joinData;
		for(int i=0; i<joinExp.size(); i++) {
			String parentExp = joinExp.get(i)[2];
			parentList.add(parentExp);
		}
		return parentList;
	}

	/**
	 * Plain literal replacement of every occurrence, not a regular expression.
	 */
	private String replaceFunc(String exp, String target, String replacement) {
		return exp.replace(target, replacement);
	}

	public Long getRelId(){
		return this.relId;
	}

	public IDHolder getParentTableId(){
		return this.parentTableId;
	}

	public IDHolder getChildTableId(){
		return this.childTableId;
	}
	
	public String getParentTableName(){
		return this.parentTableName;
	}
	
	public String getChildTableName(){
		return this.childTableName;
	}

	/**
	 * Returns an arbitrary element of the HashSet, since the iteration order is unspecified.
	 * Throws NoSuchElementException when the set is empty.
	 */
	public IDHolder getParentColId() {
		return this.parentColIds.iterator().next();
	}
	
	public IDHolder getChildColId() {
		return this.childColIds.iterator().next();
	}

	/**
	 * Returns the live set, so callers that modify it change this relation.
	 */
	public Set<IDHolder> getParentColIdList() {
		return this.parentColIds;
	}

	public Set<IDHolder> getChildColIdList() {
		return this.childColIds;
	}

	public Integer getRelType(){
		return this.relType;
	}

	public boolean isExpression(){
		return this.isExpression;
	}

	/**
	 * Before any merge this is just relId, which must then be non-null.
	 */
	public String getRelIdStr(){
		if(this.relIdStr==null) {
			return relId.toString();
		}
		return this.relIdStr;
	}

	public Set<IDHolder> getParentColIds() {
		return this.parentColIds;
	}

	public Set<IDHolder> getChildColIds() {
		return this.childColIds;
	}
}
