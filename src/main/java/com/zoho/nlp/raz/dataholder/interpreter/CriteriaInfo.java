/*
 * Holds one interpreted filter condition on a column: its values, the criteria type, whether it is
 * included, linked StandardCriteria objects, criteria IDs and text spans, on top of the column
 * identity kept by EntityInfo. The constructor seeds the value set, the first StandardCriteria and
 * the first value span, and the add and set methods then grow these collections as more of the
 * query is matched. The array getters hand out copies, while the getModifiable methods expose the
 * live sets for in-place edits. Equality and hashing look only at the column identity, criteria
 * type and inclusion flag, so values, IDs and spans never affect set membership.
 */
package com.zoho.nlp.raz.dataholder.interpreter;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.translation.datastructure.StandardCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import opennlp.tools.util.Span;

public class CriteriaInfo extends EntityInfo {

    /**
     * Insertion-ordered when created here, but the constructor or setCriteriaValues may replace it
     * with a caller's set, which is then shared and changed by addCriteriaValue.
     */
    private Set<String> criterionValuesSet = new LinkedHashSet<>();
    /**
     * Backed by a HashSet, so a repeated ID is kept once and getCriteriaIDS returns IDs in no
     * fixed order.
     */
    private Set<Integer> criteriaIDS = new HashSet<>();
    private final String criteriaType;
    private final Boolean isCriteriaIncluded;
    /**
     * Null until setQDCriteriaType is called.
     */
    private QDCriteria.QDCriteriaType qDCriteriaType;
    /**
     * Null until setCriteriaKeyStatus is called, so isCriteriaKey can return null.
     */
    private Boolean isCriteriaKey;
    private List<StandardCriteria> transCriteriaList;
    private Span negationSpan;
    /**
     * Spans of the value text in the query; the constructor adds the first entry and
     * getModifiableCriteriaSpans lets callers add more.
     */
    private Set<Span> criteriaValSpan = new LinkedHashSet<>();
    private Boolean orgDataAdded;

    public CriteriaInfo(MetaDataInfo columnDetails, String function, Set<String> criterionValuesSet, String criteriaType, Boolean isCriteriaIncluded, Boolean isFormulaColumn, Boolean isExplicitCriteria, StandardCriteria transCriteria, Span columnSpan, Span columnFunctionSpan, Span criteriaValSpan, Span negationSpan, Boolean orgDataAdded) {
        super(columnDetails, function, isFormulaColumn, isExplicitCriteria, columnSpan, columnFunctionSpan);

        // A null argument becomes an empty set, so getCriteriaValues and toString can iterate
        // without a null check.
        if (criterionValuesSet == null) {
            this.criterionValuesSet = new LinkedHashSet<>();
        } else {
            this.criterionValuesSet = criterionValuesSet;
        }
        this.criteriaType = criteriaType;
        this.isCriteriaIncluded = isCriteriaIncluded;
        this.transCriteriaList = new ArrayList<>();

        // The list always starts with the constructor's StandardCriteria, null included, and
        // addStdCriteria and addStdCriteriaArr append after it.
        this.transCriteriaList.add(transCriteria);
        this.negationSpan = negationSpan;
        // The span is added rather than assigned, so the set holds one entry per distinct span,
        // and a null span is stored as an element.
        this.criteriaValSpan.add(criteriaValSpan);
        this.orgDataAdded = orgDataAdded;
    }

    public void setNegationSpan(Span negationSpan) {
        this.negationSpan = negationSpan;
    }

    public void addCriteriaID(Integer criteriaID) {
        this.criteriaIDS.add(criteriaID);
    }

    /**
     * Replaces the held set with the caller's own set reference, so a null here makes later
     * addCriteriaValue and getCriteriaValues calls throw.
     */
    public void setCriteriaValues(Set<String> criterionValuesSet) {
        this.criterionValuesSet = criterionValuesSet;
    }

    public void addCriteriaValue(String criterionValue) {
        criterionValuesSet.add(criterionValue);
    }

    public void addStdCriteria(StandardCriteria stdCriteria) {
        this.transCriteriaList.add(stdCriteria);
    }

    public void addStdCriteriaArr(StandardCriteria[] stdCriteria) {
        // A null array throws NullPointerException from Arrays.asList, while null elements inside
        // the array are appended as they are.
        this.transCriteriaList.addAll(Arrays.asList(stdCriteria));
    }

    public void setQDCriteriaType(QDCriteria.QDCriteriaType qDCriteriaType) {
        this.qDCriteriaType = qDCriteriaType;
    }

    public void setCriteriaKeyStatus(Boolean isCriteriaKey) {
        this.isCriteriaKey = isCriteriaKey;
    }

    /**
     * Returns a new array copied at call time in the set's iteration order, so later additions do
     * not show in it.
     */
    public String[] getCriteriaValues() {
        return this.criterionValuesSet.toArray(new String[this.criterionValuesSet.size()]);
    }

    /**
     * Returns the live set, so a caller's add or remove changes what getCriteriaValues and
     * toString report afterwards.
     */
    public Set<String> getModifiableCriteriaValues() {
        return criterionValuesSet;
    }

    public String getCriteriaType() {
        return this.criteriaType;
    }

    public Boolean isCriteriaIncluded() {
        return this.isCriteriaIncluded;
    }

    public QDCriteria.QDCriteriaType getQDCriteriaType() {
        return this.qDCriteriaType;
    }

    public Boolean isCriteriaKey() {
        return this.isCriteriaKey;
    }

    public StandardCriteria[] getStdCriteria() {
        return this.transCriteriaList.toArray(new StandardCriteria[this.transCriteriaList.size()]);
    }

    public Integer[] getCriteriaIDS() {
        return this.criteriaIDS.toArray(new Integer[this.criteriaIDS.size()]);
    }

    public Span getNegationSpan() {
        return this.negationSpan;
    }

    /**
     * Live set of value spans, unlike getCriteriaValSpan, which returns a copy.
     */
    public Set<Span> getModifiableCriteriaSpans() {
        return criteriaValSpan;
    }

    public Span[] getCriteriaValSpan() {
        return this.criteriaValSpan.toArray(new Span[this.criteriaValSpan.size()]);
    }

    public Boolean isOrgDataPresent() {
        return this.orgDataAdded;
    }

    @Override
    public boolean equals(Object obj) {
        // Two criteria are equal when table, column and function match ignoring case and the
        // formula flag, criteria type and inclusion flag match; for example "Sales"/"Region" and
        // "sales"/"REGION" with the same type and flags are equal even with different values.
        if (obj instanceof CriteriaInfo) {
            CriteriaInfo criteriaInfo = (CriteriaInfo) obj;
            String tableName = criteriaInfo.getTableName();
            String columnName = criteriaInfo.getColumnName();
            String function = criteriaInfo.getFunction();
            Boolean isFormulaCol = criteriaInfo.isFormulaColumn();
            String criteriaType = criteriaInfo.getCriteriaType();
            // Reads the field directly, which gives the same value as calling
            // isCriteriaIncluded().
            Boolean isCriteriaInc = criteriaInfo.isCriteriaIncluded;

            Boolean tableEqual = Boolean.FALSE;
            Boolean columnEqual = Boolean.FALSE;
            Boolean functionEqual = Boolean.FALSE;
            Boolean formulaColEqual = Boolean.FALSE;
            Boolean criteriaTypeEqual = Boolean.FALSE;
            Boolean isCriteiraIncEqual = Boolean.FALSE;

            if ((tableName != null && this.tableName != null && tableName.equalsIgnoreCase(this.tableName)) || (tableName == null && this.tableName == null)) {
                tableEqual = Boolean.TRUE;
            }
            if ((columnName != null && this.columnName != null && columnName.equalsIgnoreCase(this.columnName)) || (columnName == null && this.columnName == null)) {
                columnEqual = Boolean.TRUE;
            }
            if ((function != null && this.function != null && function.equalsIgnoreCase(this.function)) || (function == null && this.function == null)) {
                functionEqual = Boolean.TRUE;
            }
            if ((isFormulaCol != null && this.isFormulaColumn != null && Objects.equals(isFormulaCol, this.isFormulaColumn)) || (isFormulaCol == null && this.isFormulaColumn == null)) {
                formulaColEqual = Boolean.TRUE;
            }
            // Unlike the names above, the criteria type is compared case-sensitively.
            if ((criteriaType != null && this.criteriaType != null && Objects.equals(criteriaType, this.criteriaType)) || (criteriaType == null && this.criteriaType == null)) {
                criteriaTypeEqual = Boolean.TRUE;
            }
            if ((isCriteriaInc != null && this.isCriteriaIncluded != null && Objects.equals(isCriteriaInc, this.isCriteriaIncluded)) || (isCriteriaInc == null && this.isCriteriaIncluded == null)) {
                isCriteiraIncEqual = Boolean.TRUE;
            }
            return tableEqual && columnEqual && functionEqual && formulaColEqual && criteriaTypeEqual && isCriteiraIncEqual;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only criteriaType and isCriteriaIncluded, both of which equals compares, so equal
        // criteria always share a hash.
        int hash = 3;
        hash = 29 * hash + Objects.hashCode(this.criteriaType);
        hash = 29 * hash + Objects.hashCode(this.isCriteriaIncluded);
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("  criteriaValues:");
        // With values "east" and "west" and type "in", this builds "  criteriaValues:east west
        // criteriaType:in" and then the flag fields, all placed after the EntityInfo text and one
        // space.
        Iterator iterator = criterionValuesSet.iterator();

        while (iterator.hasNext()) {
            String criteriaValue = (String) iterator.next();
            stringBuilder.append(criteriaValue);
            stringBuilder.append(" ");
        }

        stringBuilder.append("  criteriaType:");
        stringBuilder.append(this.criteriaType);

        stringBuilder.append("  isCriteriaIncluded=");
        stringBuilder.append(this.isCriteriaIncluded);

        stringBuilder.append("  QDCriteriaType=");
        stringBuilder.append(this.qDCriteriaType);

        stringBuilder.append("  isCriteriaKey=");
        stringBuilder.append(this.isCriteriaKey);
        return super.toString() + " " + stringBuilder.toString();
    }
}
