/*
 * Process-wide static holder for the service configuration: supported window functions, functions
 * per data type with their union, and visualization types. Each setter takes effect only while its
 * field is still null and the argument is non-null, so the first usable value sticks. Stored sets
 * and maps are wrapped as unmodifiable views. The load-status flag lets ServiceConfLoader run its
 * load only once.
 */
package com.zoho.nlp.raz.service;

import com.zoho.nlp.function.Function;
import com.zoho.nlp.raz.function.WindowFunctionType;
import com.zoho.nlp.raz.interpretation.VisualizationType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServiceConf {
	/**
	 * The fields stay null until set, so their plain getters return null before a load or when the
	 * loader passed null.
	 */
	private static Set<WindowFunctionType> supportedWindowFunctions = null;
	private static Map<String, Set<Function>> dataTypeVSSupportedFunctions = null;
	private static Set<Function> supportedFunctions = null;
	private static Set<VisualizationType> supportedVisualizationTypes = null;
	/**
	 * The loader sets this to TRUE before parsing, so it stays TRUE even if parsing then fails.
	 */
	private static Boolean serviceConfLoadStatus = Boolean.FALSE;

	public static void setServiceConfLoadStatus(Boolean serviceConfLoad) {
		serviceConfLoadStatus = serviceConfLoad;
	}

	public static void setSupportedWindowFunctions(Set<WindowFunctionType> windowFunctions) {
		if(supportedWindowFunctions == null && windowFunctions!=null) {
			supportedWindowFunctions = Collections.unmodifiableSet(windowFunctions);
		}
	}
	
	/**
	 * Wraps each per-type set and fills supportedFunctions with the union of all of them. For
	 * example, types mapped to {A, B} and {B, C} give the union {A, B, C}. The union set itself is
	 * not wrapped and is returned as is by getSupportedFunctions().
	 */
	public static void setSupportedFunctions(Map<String, Set<Function>> functions) {
		if(dataTypeVSSupportedFunctions == null && functions!=null) {
			if(supportedFunctions==null) {
				supportedFunctions = new HashSet<Function>();
			}
			Map<String, Set<Function>> unmodifiableFunctionsMap = new HashMap<String, Set<Function>>();
			for (Map.Entry<String, Set<Function>> entry : functions.entrySet()) {
				String dataType = entry.getKey();
				// unmodifiableSet returns a view, so later changes to the caller's set still show
				// through it.
				Set<Function> functionSet = Collections.unmodifiableSet(entry.getValue());
				unmodifiableFunctionsMap.put(dataType, functionSet);
				supportedFunctions.addAll(functionSet); 
			}
			dataTypeVSSupportedFunctions = Collections.unmodifiableMap(unmodifiableFunctionsMap);
		}
	}
	
	public static void setSupportedVisualizationTypes(Set<VisualizationType> visualizationTypes) {
		if(supportedVisualizationTypes == null && visualizationTypes!=null) {
			supportedVisualizationTypes = Collections.unmodifiableSet(visualizationTypes);
		}
	}
	
	public static Set<WindowFunctionType> getSupportedWindowFunctions() {
		return supportedWindowFunctions;
	}
	
	public static Set<Function> getSupportedFunctions() {
		return supportedFunctions;
	}
	
	/**
	 * Never returns null. A null or unknown type, or a call before loading, gets a new empty set.
	 */
	public static Set<Function> getSupportedFunctions(String dataType) {
		if(dataType!=null && dataTypeVSSupportedFunctions!=null && dataTypeVSSupportedFunctions.containsKey(dataType)) {
			return dataTypeVSSupportedFunctions.get(dataType);
		}
		else {
			return new HashSet<Function>();
		}
	}
	
	public static Set<VisualizationType> getSupportedVisualziationTypes() {
		return supportedVisualizationTypes;
	}
	
	public static Boolean getServiceConfLoadStatus() {
		return serviceConfLoadStatus;
	}
}
