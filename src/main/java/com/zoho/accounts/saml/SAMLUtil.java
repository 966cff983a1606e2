/*
 * Evaluates a caller-given expression as a single FreeMarker interpolation to produce a SAML
 * NameID string from a map of user attributes. validateSamlNameIdRegex builds a fresh
 * configuration on every call and exposes two root variables: the user map and the function map
 * from getStringMap. Every failure is logged and then mapped to an IAMException.
 */
package com.zoho.accounts.saml;

import com.adventnet.iam.IAMException;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.InvalidReferenceException;
import freemarker.core.ParseException;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SAMLUtil {

	public static final Logger LOGGER = Logger.getLogger(SAMLUtil.class.getName());

	/**
	 * Wraps the expression in ${...} so that it is evaluated rather than printed. With the root
	 * variables user and String, an expression such as String.toLowerCase(user.email) renders the
	 * lowercased value of the email entry, and that rendered text is returned.
	 */
	public static String validateSamlNameIdRegex(String expRegex, Map<String, String> userMap) throws IAMException {
	    try {
	        Configuration config = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
	        config.setLocalizedLookup(false);
	        // FreeMarker does not log template exceptions itself here; the catch block below logs
	        // them and converts them.
	        config.setLogTemplateExceptions(false);
	        // Blocks the ?new built-in from instantiating any Java class, so the expression cannot
	        // create Java objects that way.
	        config.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
	        StringTemplateLoader templateLoader = new StringTemplateLoader();
	        templateLoader.putTemplate("saml_nameid", "${" + expRegex + "}");
	        config.setTemplateLoader(templateLoader);
	        Template template = config.getTemplate("saml_nameid");
	        Map<String, Object> rootMap = new  HashMap<>();
	        rootMap.put("String", getStringMap());
	        rootMap.put("user", userMap);
	        StringWriter stringWriter = new StringWriter();
	        template.process(rootMap, stringWriter);
	        return stringWriter.toString();
	    }
	    catch(Exception e) {
	        // Function failures keep their own message, while parse errors and undefined
	        // references become SAML114 with a short text. Anything else becomes Z101.
	        LOGGER.log(Level.INFO, "Expression Regex : {0}", new Object[] { expRegex });
	        LOGGER.log(Level.SEVERE, "Error Occured ", e);
	        if(e instanceof TemplateModelException) {
	            TemplateModelException ex = (TemplateModelException) e;
	            throw new IAMException(IAMException.IAMErrorCode.SAML114, ex.getMessageWithoutStackTop());
	        }
	        else if (e instanceof ParseException) {
	            throw new IAMException(IAMException.IAMErrorCode.SAML114, "Syntax error couldn't parse the expression");
	        }
	        else if (e instanceof InvalidReferenceException) {
	            InvalidReferenceException ex = (InvalidReferenceException) e;
	            String expMessage = ex.getMessageWithoutStackTop();
	            // The part of the FreeMarker message after "==>" and before "[in" is taken as the
	            // failing expression. The reported text therefore names that expression.
	            String message = expMessage.split("==>")[1].split("\\[in")[0];
	            throw new IAMException(IAMException.IAMErrorCode.SAML114, "Syntax error near " + message.trim());
	        }
	        else {
	            throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
	        }
	    }
	}

	/**
	 * Builds a new map and new function objects on each call. Its keys are the names written after
	 * "String." in an expression.
	 */
	private static Map<String, Object> getStringMap() {
	    Map<String, Object> stringMap = new HashMap<>();
	    stringMap.put("append", new FreeMarkerStringExp.StringAppend());
	    stringMap.put("join", new FreeMarkerStringExp.StringJoin());
	    stringMap.put("substring", new FreeMarkerStringExp.SubString());
	    stringMap.put("toUpperCase", new FreeMarkerStringExp.StringUpperCase());
	    stringMap.put("toLowerCase", new FreeMarkerStringExp.StringLowerCase());
	    stringMap.put("replace", new FreeMarkerStringExp.StringReplace());
	    return stringMap;
	}
}
