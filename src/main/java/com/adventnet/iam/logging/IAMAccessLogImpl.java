/*
 * Builds access-log data for a finished request from the security layer's request wrapper, which
 * it reads from a request attribute. endOfRequest collects parameter values with secret, excluded
 * and partially masked ones replaced, plus uploaded file metadata and input stream content, and
 * stores them back on the wrapper as attributes. XML and template-backed JSON values go through
 * handleComplexTypeParameter; JSON masking recurses through maskSecretParamsInJSONObject,
 * maskSecretParamsInJSONArray, getParamValue and getJSONParamValue. The getters below (path,
 * operation, method, response) look the wrapper up the same way and fall back to a fixed value or
 * null when it or its action rule is absent.
 */
package com.adventnet.iam.logging;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityPrintWriter;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityResponseWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.zoho.logs.logclient.valve.DefaultAccessLogImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Keeps no per-request state of its own; everything it reads or writes lives in attributes of the
 * request, so one instance can serve all requests.
 */
public class IAMAccessLogImpl extends DefaultAccessLogImpl {

    private static final Logger LOGGER = Logger.getLogger(IAMAccessLogImpl.class.getName());

    /**
     * The whole body runs inside one try, so any failure is logged at WARNING and never reaches
     * the caller. Nothing happens unless the security wrapper was stored under its class name as a
     * request attribute.
     */
    public void endOfRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            SecurityRequestWrapper securityRequest = (SecurityRequestWrapper) request.getAttribute(SecurityRequestWrapper.class.getName());
            if (securityRequest != null) {
                Enumeration<String> requestParamsList = securityRequest.getParameterNames();
                // Skips requests that have neither parameters nor an input stream rule, so plain
                // requests with no body rule produce no log attributes.
                if (requestParamsList.hasMoreElements() || getInputStreamRule(securityRequest.getURLActionRule()) != null) {
                    // May be null; getParameterValue treats a null or empty collection as "nothing
                    // excluded".
                    Collection<String> excludedParams = (Collection)securityRequest.getAttribute("ACCESSLOG_EXCLUDED_PARAMS");
                    ArrayList<String> secretParamsList = securityRequest.getSecretParams();
                    @SuppressWarnings("unchecked")
                    Map<String, String[]> partiallyMaskedParamsMap = (Map<String, String[]>) securityRequest.getAttribute("ZSEC_ACCESS_LOG_PARTIALLY_MASKED_PARAM_MAP");
                    // Each name maps to an array so that multi-valued parameters keep all their
                    // values.
                    Map<String, String[]> paramsMap = new HashMap<String, String[]>();
                    ActionRule actionRule = securityRequest.getURLActionRule();
                    
                    while (requestParamsList.hasMoreElements()) {
                        String requestParam = requestParamsList.nextElement();
                     
                        // The stream pseudo-parameter is logged separately from the input stream
                        // rule further down.
                        if ("zoho-inputstream".equals(requestParam)) {
                            continue;
                        }
                        if(partiallyMaskedParamsMap != null && partiallyMaskedParamsMap.containsKey(requestParam)) {
                        	paramsMap.put(requestParam, partiallyMaskedParamsMap.get(requestParam));
                        	continue;
                        }
                        String paramValue = null;
                        // A non-null result means the value was XML or template JSON and is
                        // already handled; null means the loop falls back to plain per-value
                        // masking.
                        paramValue = handleComplexTypeParameter(securityRequest, actionRule, request.getParameter(requestParam), requestParam);
                        // Stored even when null, so a parameter with no recoverable value still
                        // appears in the map as a one-element array holding null.
                        paramsMap.put(requestParam, new String[] { paramValue });
                        if (paramValue == null) {
                            String[] paramValues = request.getParameterValues(requestParam);
                            // When the body was consumed for multipart parsing or URL
                            // verification, the raw request may not expose the values, so the
                            // wrapper's own copy is used instead.
                            if (paramValues == null && isMultipartOrReqBodyReadRequest(securityRequest)) {
                                paramValues = securityRequest.getParameterValues(requestParam);
                            }
                            if (paramValues != null) {
                                int length = paramValues.length;
                                String[] accessLogValues = new String[length];
                                for (int i = 0; i < length; i++) {
                                    String value = paramValues[i];
                                    // Each value in a multi-valued parameter is masked on its own,
                                    // with the same name-based rule applied to all of them.
                                    value = getParameterValue(secretParamsList, excludedParams, requestParam, value);
                                    accessLogValues[i] = value;
                                }
                                paramsMap.put(requestParam, accessLogValues);
                            }
                        }
                    }
                    // The params attribute is set only when at least one parameter survived;
                    // otherwise a warning names the URI and configured path.
                    if(!(paramsMap.isEmpty())) {
                        securityRequest.setAttribute("ACCESSLOG_PARAMS_MAP", paramsMap);
                    }
                    else {
                        LOGGER.log(Level.WARNING,"Params Map is empty for the url : {0}, configuration path : {1}",new Object[]{request.getRequestURI(),actionRule.getUniquePath()});
                    }
                    // File metadata has its own try so that a failure here still lets the input
                    // stream content be logged afterwards.
                    try {
                        List<UploadedFileItem> multipartFileList = securityRequest.getMultipartFiles();
                        Map<String,String> fileParamsMap = new HashMap<String, String>();
                        if(multipartFileList !=null && !multipartFileList.isEmpty()) {
                            JSONArray fileMetaArray = new JSONArray();
                            for(UploadedFileItem fileItem : multipartFileList) {
                                // A failure on one file is logged and skipped; the remaining files
                                // are still recorded.
                                try {
                                    JSONObject metaData = new JSONObject();
                                    metaData.put("FieldName", fileItem.getFieldName());
                                    metaData.put("Size", fileItem.getFileSize());
                                    metaData.put("Content-type", fileItem.getDetectedContentType());
                                    String fileName = fileItem.getFileName();
                                    if(fileName!=null) {
                                        metaData.put("FileName",fileName);
                                        // Takes the text after the last dot; with no dot,
                                        // lastIndexOf returns -1 and the whole name is used.
                                        // Example: "report.tar.gz" gives "gz", "README" gives
                                        // "README".
                                        metaData.put("Extension",fileName.substring(fileName.lastIndexOf(".")+1));
                                    }
                                    fileMetaArray.put(metaData);
                                }
                                catch(Exception e) {
                                    LOGGER.log(Level.WARNING,"Exception occurred while writing file param {0} to access logs , URL {1},Exception {2}", new Object[]{fileItem.getFieldName(),request.getRequestURI(),e.getMessage()});
                                }
                            }
                            if(fileMetaArray.length() > 0) {
                                // All files go under this single key as one JSON array string, not
                                // one entry per file.
                                fileParamsMap.put("_c_file_hacksaw_meta", fileMetaArray.toString());
                            }
                            if(!fileParamsMap.isEmpty()) {
                                // Merges into any custom fields already present instead of
                                // replacing them; the existing attribute must be a HashMap for the
                                // cast to succeed.
                                if(securityRequest.getAttribute("_custom_fields")==null) {
                                    securityRequest.setAttribute("_custom_fields",fileParamsMap);
                                }
                                else {
                                    HashMap<String,String> customMap = (HashMap<String,String>)securityRequest.getAttribute("_custom_fields");
                                    customMap.putAll(fileParamsMap);
                                }
                            }
                            else {
                                // Reached only when files were present but every one of them
                                // failed while building its metadata.
                                LOGGER.log(Level.WARNING,"File param Map is empty for the url : {0}, configuration path : {1}",new Object[]{request.getRequestURI(),actionRule.getUniquePath()});
                            }
                        }
                    }
                    catch(Exception e) {
                        LOGGER.log(Level.WARNING,"Exception occurred while writing file params to access logs , URL {0},Exception {1}",new Object[]{request.getRequestURI(),e.getMessage()});
                    }
                    // Stream content is recorded only when a stream rule exists and the wrapper
                    // holds filtered content. A secret rule gives the mask, and a template JSON
                    // rule gives masked JSON. Any other rule leaves the value null, so the raw
                    // stream text is never stored.
                    ParameterRule inputStreamRule = getInputStreamRule(actionRule);
                    if (inputStreamRule != null && securityRequest.getFilteredStreamContent() != null) {
                        String inputStreamVal = null;
                        if (inputStreamRule.isSecret()) {
                            inputStreamVal = "*****";
                        }
                        else if (isTemplateDefinedJSONType(inputStreamRule)) {
                            inputStreamVal = handleJsonParameter(securityRequest, actionRule, securityRequest.getFilteredStreamContent(), inputStreamRule);
                        }
                        securityRequest.setAttribute("ACCESSLOG_STREAM_CONTENT", inputStreamVal);
                    }
                }
            }
        } 
        catch (Exception e) {
            LOGGER.log(Level.WARNING,"Log Impl Exception :: ", e);
        }
    }
    
    /**
     * Prefers the action's dedicated input stream rule and otherwise uses its "zoho-paramorstream"
     * rule; returns null when there is no action rule.
     */
    private static ParameterRule getInputStreamRule(ActionRule actionRule) {
        if (actionRule != null) {
            ParameterRule inputStreamRule = actionRule.getInputStreamRule();
            return (inputStreamRule == null) ? actionRule.getParameterRule("zoho-paramorstream") : inputStreamRule;
        }
        return null;
    }
    
    /**
     * True when the request body has already been read, either for multipart parsing or for URL
     * verification. In that case values must be fetched from the wrapper rather than the plain
     * request.
     */
    private static boolean isMultipartOrReqBodyReadRequest(SecurityRequestWrapper securedRequest) {
        return securedRequest.isMultipartRequest() || securedRequest.getAttribute("ZSEC_REQUEST_BODY_READ_FOR_URL_VERIFICATION") != null;
    }

    /**
     * Returns a log value only for parameters whose rule is XML or template-defined JSON, and null
     * for everything else. The "zoho-paramorstream" rule applies only when its configured
     * parameter name equals this name. A secret rule returns the mask before any parsing. An XML
     * value is converted from the wrapper's parsed element only when the raw value is null and the
     * body was read. If no element exists, the result is null and the caller falls back to plain
     * handling.
     */
    private String handleComplexTypeParameter(SecurityRequestWrapper securityRequest, ActionRule actionRule, String paramValue, String requestParam) {
        if (SecurityUtil.isValid(actionRule)) {
            ParameterRule paramRule = actionRule.getParameterRule(requestParam);
            if (paramRule == null) {
                ParameterRule paramOrStreamRule = actionRule.getParameterRule("zoho-paramorstream");
                paramRule = (paramOrStreamRule != null && requestParam.equals(paramOrStreamRule.getParamName())) ? paramOrStreamRule : null;
            }
            if (paramRule != null &&
                ("xml".equalsIgnoreCase(paramRule.getDataType()) || this.isTemplateDefinedJSONType(paramRule))) {
                if (paramRule.isSecret()) {
                    return "*****";
                }
                if ("xml".equalsIgnoreCase(paramRule.getDataType())) {
                    Element xmlData;
                    if (paramValue == null && isMultipartOrReqBodyReadRequest(securityRequest)) {
                        xmlData = securityRequest.getXMLParameter(requestParam);
                        if (xmlData != null) {
                            paramValue = convertXmlElementToString(xmlData);
                        }
                    }
                }
                else {
                    paramValue = (paramValue == null && isMultipartOrReqBodyReadRequest(securityRequest)) ? securityRequest.getParameter(requestParam) : paramValue;
                    paramValue = handleJsonParameter(securityRequest, actionRule, paramValue, paramRule);
                }
                return paramValue;
            }
        }
        return null;
    }
    
    /**
     * JSON is parsed and masked only when the action rule is flagged as having JSON secret params;
     * otherwise the text is returned untouched.
     */
    private String handleJsonParameter(SecurityRequestWrapper securityRequest, ActionRule actionRule, String jsonParVal, ParameterRule paramRule) {
        return (actionRule.hasJSONSecretParam) ? getJSONParamValue(securityRequest, jsonParVal, paramRule) : jsonParVal;
    }

    /**
     * Serialises the element without an XML declaration. On a transformer error it logs at FINE
     * and returns whatever had been written, which may be empty.
     */
    private static String convertXmlElementToString(Element element) {
        java.io.StringWriter sw = new java.io.StringWriter();
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new javax.xml.transform.dom.DOMSource(element), new javax.xml.transform.stream.StreamResult(sw));
        } catch (TransformerException te) {
            LOGGER.log(Level.FINE, "Error occurred while converting xml element to string \n Exception : \n" + te);
        }
        return sw.toString();
    }

    /**
     * A value is masked when its parameter name is in the secret list or in a non-empty excluded
     * collection; either argument may be null.
     */
    private String getParameterValue(ArrayList<String> secretParamsList, Collection<String> excludedParams, String requestParam, String paramValue) {
    	if ((secretParamsList != null && secretParamsList.contains(requestParam)) || (excludedParams != null && !excludedParams.isEmpty() && excludedParams.contains(requestParam))) {
            return "*****";
        }
        return paramValue;
    }

    /**
     * For the combined type "JSONObject|JSONArray", the first non-blank character decides: "{"
     * means object, anything else means array. If parsing or masking throws, the exception is
     * logged at FINE and the unmasked input is returned. Input that SecurityUtil rejects as
     * invalid is also returned as is.
     */
    public String getJSONParamValue(SecurityRequestWrapper request, String paramValue, ParameterRule paramRule) {
        String dataType =paramRule.getDataType();
        if (SecurityUtil.isValid(paramValue)) {
            try {
                if ("JSONObject|JSONArray".equals(dataType)) {
                    dataType=paramValue.trim().startsWith("{")?"JSONObject":"JSONArray";
                }
                if ("JSONObject".equals(dataType)) {
                    return this.maskSecretParamsInJSONObject(request, new JSONObject(paramValue), new JSONObject(), paramRule).toString();
                }
                return this.maskSecretParamsInJSONArray(request, new JSONArray(paramValue), new JSONArray(), paramRule).toString();
            }
            catch (Exception e) {
                LOGGER.log(Level.FINE, "Error occurred while masking secret params in JSON",e);
            }
        }
        return paramValue;
    }
    
    /**
     * Copies every key into resultObject, masking keys found in the plain-name list or matched by
     * a regex name. Nested objects and arrays are masked recursively only when the template has a
     * rule for that key; otherwise they are copied unchanged. A recursively masked value comes
     * back from getParamValue as text, so it is stored as a string field. An empty object, or one
     * with no resolvable template, returns resultObject as passed in. Example: list ["password"]
     * turns {"user":"a","password":"x"} into {"user":"a","password":"*****"}.
     */
    public Object maskSecretParamsInJSONObject(SecurityRequestWrapper request, JSONObject requestObject, JSONObject resultObject,ParameterRule paramRule) throws JSONException {
        if(requestObject.length()!=0) {
            JSONTemplateRule templateRule = resolveTemplateSelection(request, requestObject, paramRule);
            if(templateRule!=null) {
                List<String> jsonSecretParamNamesInRegex = templateRule.getListOfJSONSecretParamNamesInRegex();
                List<String> jsonSecretParamNamesInNonRegex = templateRule.getListOfJSONSecretParamNamesInNonRegex();
                Iterator iterator = requestObject.keys();
                while (iterator.hasNext()) {
                    String keyName = iterator.next().toString();
                    Object keyValue = requestObject.get(keyName);
                    if(!jsonSecretParamNamesInNonRegex.contains(keyName)  && !isKeyNameMatchedWithRegex(request,keyName,jsonSecretParamNamesInRegex)) {
                        if(!(keyValue instanceof JSONObject) && !(keyValue instanceof JSONArray)){
                            resultObject.put(keyName,keyValue);
                        }
                        else {
                            ParameterRule innerKeyRule = templateRule.getParameterRule(keyName);
                            if(innerKeyRule!=null) {
                                resultObject.put(keyName, getParamValue(request, keyValue.toString(), innerKeyRule));
                            }
                            else {
                                resultObject.put(keyName,keyValue);
                            }
                        }
                    }
                    else {
                        resultObject.put(keyName,"*****");
                    }
                }
            }
        }
        return resultObject;
    }
    /**
     * Each regex name is resolved to a compiled pattern through the filter properties; names with
     * no registered pattern are skipped. A key counts only if the pattern matches the whole key.
     */
    private boolean isKeyNameMatchedWithRegex(SecurityRequestWrapper request, String keyName, List<String> jsonSecretParamNamesInRegex) {
        Pattern pattern = null;
		for (String secretParamNameInRegex : jsonSecretParamNamesInRegex) {
			if ((pattern = SecurityFilterProperties.getInstance(request).getRegexPattern(secretParamNameInRegex)) != null) {
				if (pattern.matcher(keyName).matches()) {
					return true;
				}
			}
		}
        return false;
    }

    /**
     * When the rule names a template parameter and the object contains it, that field's value
     * picks the template, prefixed with the rule's prefix and a dot when one is set. Example:
     * prefix "user" and field value "create" give "user.create". Otherwise the rule's fixed
     * template is used.
     */
    private static JSONTemplateRule resolveTemplateSelection(SecurityRequestWrapper request, JSONObject requestJSONObj, ParameterRule paramRule) throws JSONException {
        String dynamicTemplateParam = null, dynamicTemplate = null;
        if ((dynamicTemplateParam = paramRule.getTemplateParam()) != null && requestJSONObj.has(dynamicTemplateParam)) {
            dynamicTemplate = requestJSONObj.getString(dynamicTemplateParam);
            String dynamicTemplateprefix = null;
            if ((dynamicTemplateprefix = paramRule.getTemplatePrefix()) != null) {
                dynamicTemplate = dynamicTemplateprefix + "." + dynamicTemplate;
            }
        }
        final String template = dynamicTemplate == null ? paramRule.getJSONTemplate() : dynamicTemplate;
        return JSONTemplateRule.getKeyRule(request.getContextName(), template);
    }
    
    /**
     * The template comes only from the rule's fixed template, and without one the empty
     * resultArray is returned. For each element, the following order applies: an object carrying
     * the dynamic template key is masked with its own template selection. An element with an index
     * rule is masked if that rule is secret, or otherwise passed through getParamValue. A
     * remaining object is masked with the array's rule. Anything else is stored as its string
     * form, so [1, true] logs as ["1","true"].
     */
    public Object maskSecretParamsInJSONArray(SecurityRequestWrapper request, JSONArray requestArray, JSONArray resultArray, ParameterRule paramRule) throws JSONException {
        JSONTemplateRule templateRule = JSONTemplateRule.getKeyRule(request.getContextName(),paramRule.getJSONTemplate());
        if(templateRule != null) {
            String dynamicKey = paramRule.getTemplateParam();
            Object jsonArrayElement = null;
            for (int i = 0; i < requestArray.length(); i++) {
                 jsonArrayElement = requestArray.get(i);
                 if (dynamicKey != null && jsonArrayElement instanceof JSONObject && ((JSONObject)jsonArrayElement).has(dynamicKey)) {
                     resultArray.put(maskSecretParamsInJSONObject(request, (JSONObject)jsonArrayElement, new JSONObject(), paramRule));
                     continue;
                 }
                 ParameterRule indexRule = templateRule.getJSONArrayIndexRule(i);
                 if (indexRule != null) {
                     String resultArrayVal = (indexRule.isSecret()) ? "*****" : getParamValue(request, jsonArrayElement.toString(), indexRule);
                     resultArray.put(resultArrayVal);
                 }
                 else if (jsonArrayElement instanceof JSONObject) {
                     resultArray.put(maskSecretParamsInJSONObject(request, (JSONObject)jsonArrayElement, new JSONObject(), paramRule));
                 }
                 else {
                     resultArray.put(jsonArrayElement.toString());
                 }
            }
        }
        return resultArray;
    }
    
    /**
     * Requires both a template name and a data type starting with "JSON"; a JSON type without a
     * template is not masked this way.
     */
    private boolean isTemplateDefinedJSONType(ParameterRule paramRule) {
        return paramRule.getJSONTemplate() != null && paramRule.getDataType().startsWith("JSON");
    }
    
    /**
     * Recurses into JSON masking only for template-defined JSON rules; any other value is returned
     * unchanged.
     */
    private String getParamValue(SecurityRequestWrapper request, String value, ParameterRule keyRule) {
        if(isTemplateDefinedJSONType(keyRule)) {
         return getJSONParamValue(request, value, keyRule);
        }
        return value;
    }

    /**
     * Falls back to "EXCLUDED_URL" when there is no security wrapper or no matched action rule; a
     * non-pattern rule logs the real request URI.
     */
    public String getPath(HttpServletRequest request) {
        SecurityRequestWrapper securityRequest = (SecurityRequestWrapper) request.getAttribute(SecurityRequestWrapper.class.getName());
        String uri = request.getRequestURI();
        if(securityRequest != null) {
                ActionRule rule = securityRequest.getURLActionRule();
                if(rule != null) {
                        String path = rule.getPath();
                        if(rule.isPatternURL()) {
                            // Log the configured pattern when any URI segment is not part of it
                            boolean returnPattern = false;
                            // Each URI segment is checked as a substring of the configured path,
                            // and the leading empty segment is always contained. Example: pattern
                            // "/api/users/(\\d+)" with URI "/api/users/42" fails on "42", so the
                            // pattern is logged. A URI whose segments all appear in the pattern
                            // text is logged as is.
                            String[] uriParts = uri.split("/");
                            for (String uriPart : uriParts) {
                                if (!(path.contains(uriPart))) {
                                    returnPattern=true;
                                    break;
                                }
                            }
                            if (returnPattern) {
                                return rule.getPath();
                            } else {
                                return uri;
                            }
                        }
                        else {
                            return uri;
                        }
                }
        }
        return "EXCLUDED_URL";
    }

    /**
     * Null unless both the security wrapper and its action rule are present; the same holds for
     * the operation value and config method getters.
     */
    public String getOperationParam(HttpServletRequest request) {
        SecurityRequestWrapper securityRequest = (SecurityRequestWrapper) request.getAttribute(SecurityRequestWrapper.class.getName());
        if(securityRequest != null) {
            ActionRule rule = securityRequest.getURLActionRule();
            if(rule != null) {
                    return rule.getOperationParam();
            }
        }
        return null;
    }

    public String getOperationValue(HttpServletRequest request) {
        SecurityRequestWrapper securityRequest = (SecurityRequestWrapper) request.getAttribute(SecurityRequestWrapper.class.getName());
        if(securityRequest != null) {
            ActionRule rule = securityRequest.getURLActionRule();
            if(rule != null) {
                    return rule.getOperationValue();
            }
        }
        return null;
    }

    public String getSecurityConfigMethod(HttpServletRequest request) {
        SecurityRequestWrapper securityRequest = (SecurityRequestWrapper) request.getAttribute(SecurityRequestWrapper.class.getName());
        if(securityRequest != null) {
                ActionRule rule = securityRequest.getURLActionRule();
                if(rule != null) {
                        return rule.getMethod();
                }
        }
        return null;
    }

    /**
     * Returns the response body captured by the security print writer. The result is null when the
     * response wrapper attribute or its writer is missing, or when reading throws.
     */
    public String getResponse(HttpServletRequest request, HttpServletResponse response) {
        try {
            Object res = request.getAttribute(SecurityResponseWrapper.class.getName());
            if (res == null) {
                return null;
            }
            SecurityResponseWrapper secResponse = (SecurityResponseWrapper) res;
            SecurityPrintWriter printWriter = secResponse.getPrintWriter();
            if (printWriter == null) {
                return null;
            }
            return printWriter.getResponse();
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Log Impl Exception :: ", e);
        }
        return null;
    }

    /**
     * Accepts every request without inspecting it.
     */
    public boolean validateTicket(HttpServletRequest request) {
        return true;
    }
}
