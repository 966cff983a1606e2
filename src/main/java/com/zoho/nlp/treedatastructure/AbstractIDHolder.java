package com.zoho.nlp.treedatastructure;

import java.io.Serializable;

/**
 * Id stored at a leaf of a dictionary tree, pointing back to what the entry came from.
 */
public abstract class AbstractIDHolder implements Serializable {

    /**
     * Fixed serial id, so subclasses keep it when serialised with the trees.
     */
    private static final long serialVersionUID = 1L;
}
