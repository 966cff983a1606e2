/*
 * Names conversation NER models, each holding the int used to look up its model.
 */
package com.zoho.nlp.raz.conversation;

public enum ConvModelType {

    UNBIASED(0);

    private int convModelType;

    private ConvModelType(int convModelType) {
        this.convModelType = convModelType;
    }

    public int getConvModelType() {
        return convModelType;
    }

}
