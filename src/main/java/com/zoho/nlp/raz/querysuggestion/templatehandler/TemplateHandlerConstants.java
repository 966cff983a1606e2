/*
 * Keys and tag names shared by the JSON and XML template loaders, covering the top-level section
 * keys, per-template fields, group and constraint entries, column span entries and the default
 * section name.
 */
package com.zoho.nlp.raz.querysuggestion.templatehandler;

public class TemplateHandlerConstants {

    //Templates
    public static final String TEMPLATES = "Templates";
    public static final String TEMPLATE = "template";
    /**
     * XML tag that holds the template text; the JSON loader reads TEMPLATE instead.
     */
    public static final String ACTUALTEMPLATE = "actual";
    public static final String NERTEMPLATE = "nertemplate";

    //TemplatesIntegration
    public static final String DETAILS = "Details";
    public static final String MEASURES = "Measures";
    public static final String DIMENSIONS = "Dimensions";
    public static final String WINDOWFUNCTIONS = "WindowFunctions";

    //File
    public static final String FILEPATH = "/home/local/EXAMPLEORG/user-0000/Work/Templates.json";

    public static final String GROUPS = "groups";
    public static final String GROUP = "group";

    public static final String CONSTRAINTS = "constraints";
    public static final String CONSTRAINT = "constraint";
    /**
     * In JSON this is the constraint's index key; in XML it is both the constraint's index
     * attribute and the tag of each group member.
     */
    public static final String INDEX = "index";
    public static final String STARTINDEX = "startidx";
    public static final String ENDINDEX = "endidx";
    public static final String TYPE = "type";

    //TemplatesIntegrationDB
    public static final String NLPLOGS = "nlplogs";
    public static final String INTEGRATIONTYPE = "integrationType";
    public static final String COLUMNTEMPLATESPANS = "columnTemplateSpans";
    public static final String COLUMNTEMPLATESPAN = "columnTemplateSpan";
    /**
     * The loaders test this same string literally to decide which section yields plain Template
     * objects.
     */
    public static final String DEFAULT = "default";
    public static final String INTEGRATION = "integration";


}
