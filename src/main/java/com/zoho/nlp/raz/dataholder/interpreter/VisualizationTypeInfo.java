/*
 * Wraps a single VisualizationType value that can be read and replaced through its getter and
 * setter after construction.
 */
package com.zoho.nlp.raz.dataholder.interpreter;

import com.zoho.nlp.raz.interpretation.VisualizationType;

public class VisualizationTypeInfo {

    private VisualizationType visualizationType;

    public VisualizationTypeInfo(VisualizationType visualizationType){
        this.visualizationType = visualizationType;
    }

    public VisualizationType getVisualizationType() {
        return this.visualizationType;
    }

    public void setVisualizationType(VisualizationType visualizationType) {
        this.visualizationType = visualizationType;
    }

}
