/*
 * Supplies the default list of trainer-type directories that a training run walks.
 */
package com.zoho.nlp.training;

public interface TrainerTypes {
    public String[] getTrainerTypes();
}
