/*
 * Builds Template objects from JSON files. The current path, loadTemplates(String), reads one
 * object whose keys are section names, each mapped to an array of template objects. The "default"
 * section yields plain Templates, and every other section yields IntegrationDBTemplates that also
 * carry column spans. The deprecated path reads one file per integration type and uses its
 * integrationType value both as the map key and to choose the template class. Both paths funnel
 * into jsonToTemplates(JSONArray, Boolean), which reads template, nertemplate, groups, constraints
 * and columnTemplateSpans from each entry and keeps insertion order in a LinkedHashSet.
 */
package com.zoho.nlp.raz.querysuggestion.templatehandler;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.raz.querysuggestion.IntegrationType;
import com.zoho.nlp.raz.querysuggestion.datamodel.IntegrationDBTemplate;
import com.zoho.nlp.raz.querysuggestion.datamodel.Template;
import com.zoho.nlp.raz.querysuggestion.util.QueryGeneratorUtils;
import com.zoho.utils.JSONUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateJSONHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger(TemplateJSONHandlerUtil.class.getName());

    /*
     * Load the Templates from the given JSON files
     */
    @Deprecated
    public static HashMap<IntegrationType, LinkedHashSet<Template>> loadTemplates(String[] files) throws Exception {
        HashMap<IntegrationType, LinkedHashSet<Template>> templates = new HashMap<>();
        for (String file : files) {
            Pair<String, LinkedHashSet<Template>> pair = jsonToTemplates(file);
            // A file whose integration type maps to an existing key overwrites the earlier file's
            // templates.
            templates.put(QueryGeneratorUtils.getIntegrationTypeFromString(pair.getFirst()), pair.getSecond());
        }
        return templates;
    }

    public static HashMap<String, LinkedHashSet<Template>> loadTemplates(String file) throws Exception {
        return jsonToTemplates1(file);
    }

    /*
     * Converts the JSON array to Integer Set
     */
    static HashSet<Integer> jsonArrayToInteger(JSONArray jsonArr) {
        HashSet<Integer> set = new HashSet<>();
        // Any failure, such as a non-numeric entry, is swallowed, so the set holds whatever
        // numbers were parsed before it; duplicates collapse into one entry.
        try {
            Collection<String> group = JSONUtils.jsonArrayToStringCollection(jsonArr);
            for (String tokenid : group) {
                set.add(Integer.parseInt(tokenid));
            }
        } catch (Exception e) {
        }
        return set;
    }


    /*
     * Converts the JSON array containing template details to Template Objects
     */
    static LinkedHashSet<Template> jsonToTemplates(JSONArray jsonArr, Boolean isIntegratedDB) throws Exception {
        // LinkedHashSet keeps file order, and since Template does not override equals, every entry
        // is kept even when two share the same text.
        LinkedHashSet<Template> Templates = new LinkedHashSet<>();

        for (int i = 0; i < jsonArr.length(); i++) {
            // Each element must be a JSON object; anything else throws ClassCastException out of
            // the method.
            JSONObject jsonObject = (JSONObject) jsonArr.get(i);

            String temp = JSONUtils.getJSONValueforKey(jsonObject, TemplateHandlerConstants.TEMPLATE);
            String ner = JSONUtils.getJSONValueforKey(jsonObject, TemplateHandlerConstants.NERTEMPLATE);

            Template template;
            if (isIntegratedDB) {
                // An empty nertemplate makes the NER form equal to the template text.
                if (!ner.isEmpty()) {
                    template = new IntegrationDBTemplate(temp, ner);
                } else {
                    template = new IntegrationDBTemplate(temp, temp);
                }
            } else {
                if (!ner.isEmpty()) {
                    template = new Template(temp, ner);
                } else {
                    template = new Template(temp, temp);
                }
            }
            if(!"".equals(JSONUtils.getJSONArrayFromKey(jsonObject, TemplateHandlerConstants.GROUPS))){
                JSONArray jsonArray = JSONUtils.getJSONArrayFromKey(jsonObject, TemplateHandlerConstants.GROUPS);
                // Each entry of groups is itself an array of numbers; for example, [[0,2],[1]]
                // adds the groups {0,2} and {1}.
                for (int j = 0; j < jsonArray.length(); j++) {
                    template.addGroup(jsonArrayToInteger((JSONArray) jsonArray.get(j)));
                }
            }
            if (!"".equals(JSONUtils.getJSONArrayFromKey(jsonObject, TemplateHandlerConstants.CONSTRAINTS))) {
                JSONArray jsonArray = JSONUtils.getJSONArrayFromKey(jsonObject, TemplateHandlerConstants.CONSTRAINTS);
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObj = (JSONObject) jsonArray.get(j);
                    // The index must be a JSON string because it is cast to String before parsing;
                    // the type array becomes the allowed set for that index and replaces any
                    // earlier constraint with the same index.
                    template.addRule(Integer.parseInt((String) jsonObj.get(TemplateHandlerConstants.INDEX)),(Set<String>)JSONUtils.jsonArrayToStringCollection((JSONArray) jsonObj.get(TemplateHandlerConstants.TYPE)));
                }
            }

            // Column spans are read only for integration sections, so the default section ignores
            // columnTemplateSpans.
            if (isIntegratedDB) {
                // The cast holds because the same isIntegratedDB flag chose IntegrationDBTemplate
                // above.
                IntegrationDBTemplate temp1 = (IntegrationDBTemplate) template;
                if (!"".equals(JSONUtils.getJSONArrayFromKey(jsonObject, TemplateHandlerConstants.COLUMNTEMPLATESPANS))) {
                    JSONArray jsonArray = JSONUtils.getJSONArrayFromKey(jsonObject, TemplateHandlerConstants.COLUMNTEMPLATESPANS);
                    List<Integer> array = JSONUtils.jsonIntegerArrayToIntegerCollection(jsonArray);
                    temp1.addTemplateColumnSpan(array);
                }
            }
            Templates.add(template);
        }

        return Templates;
    }

    @Deprecated
    static Pair<String, LinkedHashSet<Template>> jsonToTemplates(String filename) throws Exception {
        JSONObject jsonObj = JSONUtils.fileToJSONObject(filename);
        String integrationType = JSONUtils.getJSONValueforKey(jsonObj, TemplateHandlerConstants.INTEGRATIONTYPE);
        boolean isIntegrated = true;
        // A file without an integrationType value loads plain Templates, and any non-empty value
        // loads IntegrationDBTemplates.
        if (integrationType.isEmpty()) {
            isIntegrated = false;
        }
        JSONArray jsonArr = JSONUtils.getJSONArrayFromKey(jsonObj, TemplateHandlerConstants.TEMPLATES);
        return new Pair<>(integrationType, jsonToTemplates(jsonArr, isIntegrated));
    }

    static HashMap<String, LinkedHashSet<Template>> jsonToTemplates1(String fileName) throws Exception {
        HashMap<String, LinkedHashSet<Template>> templates = new HashMap<>();

        JSONObject jsonObj = JSONUtils.fileToJSONObject(fileName);
        // Each key gets its own map entry, so the order in which keys are visited does not change
        // the result.
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            boolean isIntegrated = true;
            // Only the exact key "default" yields plain Templates; for example, "Default" is
            // treated as an integration section.
            if (key.equals("default")) {
                isIntegrated = false;
            }

            JSONArray jsonArray = JSONUtils.getJSONArrayFromKey(jsonObj, key);
            templates.put(key, jsonToTemplates(jsonArray, isIntegrated));
        }
        return templates;
    }


}
