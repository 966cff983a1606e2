package com.zoho.nlp.translation.datastructure.multicriteria;

import com.zoho.nlp.translation.datastructure.StandardCriteria;
import java.util.Arrays;

public class MultiIndvCriteria {
    
    public enum Connector {
        AND,
        OR;
    }
    /* With the multi criteria, the key is meant for the key associated with the
       that corresponds to the values of the translation criteria. For using
       single or multi criteria cases, this can be left as null */
    
    private String criteriaKey = null;
    private StandardCriteria[] translationCriteria;
    private Connector connector;
    
    public void setCriteriaKey(String criteriaKey) {
        this.criteriaKey = criteriaKey;
    }
    
    public void setTranslationCriteria(StandardCriteria[] translationCriteria) {
        this.translationCriteria = translationCriteria;
    }

    public void addTranslationCriteria(StandardCriteria translationCriteria) {
        // This appends the value to the array, creating it if needed.
        if (this.translationCriteria == null) {
            this.translationCriteria = new StandardCriteria[] {translationCriteria};
        } else {
            StandardCriteria[] grown = Arrays.copyOf(this.translationCriteria, this.translationCriteria.length + 1);
            grown[grown.length - 1] = translationCriteria;
            this.translationCriteria = grown;
        }
    }
    
    public void setConnector(Connector connector) {
        this.connector = connector;
    }
    
    public String getCriteriaKey() {
        return criteriaKey;
    }
    
    public StandardCriteria[] getTranslationCriteria() {
        return translationCriteria;
    }
    
    public Connector getConnector() {
        return connector;
    }
    
    @Override
    public String toString() {
       StringBuilder transCriteria = new StringBuilder();
       transCriteria.append(" ").append("(");
       if (criteriaKey != null) {
           transCriteria.append(" ").append(criteriaKey)
                   .append("=");
       }
       // Values are always joined with OR. The connector field only links this group to the next
       // one in MultiCriteria.
       for (int i=0; i< translationCriteria.length; i++) {
           transCriteria.append(" ").append(translationCriteria[i].toString());
           if(i != translationCriteria.length -1)  {
               transCriteria.append(" ").append("OR");
           }
       }
       transCriteria.append(" ").append(")");
       // A null connector is appended as the text "null", which MultiCriteria does not strip.
       transCriteria.append(" ").append(connector);
       // This drops the leading space. Example: key "k" with values a and b gives "( k= a OR b )
       // AND".
       return transCriteria.toString().substring(1);
    }
}
