/*
 * Narrows the default starter phrases down to those that begin with what the user has typed so
 * far.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.starters;

import com.zoho.nlp.raz.autosuggestion.phrasepredictor.TemplateConstants;

import java.util.ArrayList;
import java.util.List;

public class StartersSuggester {

    public static String[] getInitialStarters (
            String partialEnteredQuery)
    {
        // With no input, the shared default array itself is returned, not a filtered copy.
        if (partialEnteredQuery == null) {
            return TemplateConstants.DEFAULT_INITIAL_STARTERS;
        }
        else {
            List <String> initialStarters = new ArrayList <String> ();
            for (int i = 0; i < TemplateConstants.DEFAULT_INITIAL_STARTERS.length; i++) {
                // The prefix match is case-sensitive and keeps the default order, and an empty
                // string matches every starter.
                if (TemplateConstants.DEFAULT_INITIAL_STARTERS[i].startsWith(partialEnteredQuery)) {
                    initialStarters.add (TemplateConstants.DEFAULT_INITIAL_STARTERS[i]);
                }
            }
            return initialStarters.toArray(new String[initialStarters.size()]);
        }
    }
}
