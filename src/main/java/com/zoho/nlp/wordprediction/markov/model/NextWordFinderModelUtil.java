package com.zoho.nlp.wordprediction.markov.model;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util to return path to NextWordFinder models
 */
public class NextWordFinderModelUtil {
	private static volatile HashMap<String, String> modelTypeVSPathToModel = null;
	private static final Logger LOGGER = Logger.getLogger(NextWordFinderModelUtil.class.getName());
	
	public static String getPathToNextWordFinderModel(String modelType) throws NLPException {
		//Resolving all model paths only once.
		if(modelTypeVSPathToModel == null) {
			// The property labels and the model types are paired by index, so both arrays must
			// list entries in the same order.
			String[] appPropertyLabelModelPath = ModelConstants.APPPROPERTY_NFW_MODEL;
			String []modelTypes = ModelConstants.MODEL_TYPES;
			HashMap<String, String> resolvedPaths = new HashMap<>();
			
			// Warn when the property labels and the model types do not match in count
			if(appPropertyLabelModelPath.length != modelTypes.length ) {
				LOGGER.log(Level.SEVERE,"Model types array and path to all models array are not of the same size. ");
			}
			
			// If there are more labels than model types, indexing modelTypes throws
			// ArrayIndexOutOfBoundsException; extra model types simply get no path.
			for(int i=0; i<appPropertyLabelModelPath.length; i++) {
			    String propName = appPropertyLabelModelPath[i];
			    String canonicalPathForModel = getCanonicalPathForAppProp(propName);
				resolvedPaths.put(modelTypes[i], canonicalPathForModel);
			}
			modelTypeVSPathToModel = resolvedPaths;
		}
		// Returns null for a model type that has no entry in the map.
		return modelTypeVSPathToModel.get(modelType);
	}
	/**
	 * Return canonical path of the App Property value, resolved against the WEB-INF directory
	 * 
	 * @param propertyName name of the App Property holding the relative path
	 * @return canonical path of the resolved file
	 * @throws NLPException if the canonical path cannot be determined
	 */
	private static String getCanonicalPathForAppProp(String propertyName) throws NLPException {
	    try {
			// The property value is resolved relative to the WEB-INF directory; for example, a
			// value of models/nwf.bin becomes <WEB-INF>/models/nwf.bin in canonical form.
			String pathToWebInf = getCanonicalPathToWEBINFDir();
			File file = new File(pathToWebInf, AppResources.getProperty(propertyName));
			return file.getCanonicalPath();
	    } catch (IOException ex) {
			String additionalParam = "App Property Value Path: "+propertyName;
			NLPException nlpEx = new NLPException(NLPResourceExceptions.CANONICALPATH_NOT_FOUND, ex, additionalParam);
			LOGGER.log(Level.SEVERE, null, nlpEx);
			throw nlpEx;
	    }
	}
	/**
	 * Return WEB-INF path
	 * 
	 * @return canonical path of the parent of the class loader root
	 * @throws NLPException if the canonical path cannot be determined
	 */
	private static String getCanonicalPathToWEBINFDir() throws NLPException {
	    try{
	        // The class loader root is taken to be WEB-INF/classes, so its parent is WEB-INF;
	        // getResource may return null outside such a layout.
	        String path = URLDecoder.decode(Thread.currentThread().getContextClassLoader().getResource("").getPath().replace("+", "%2B"), "UTF-8");
			File serverHome = new File(path).getParentFile();
			return serverHome.getCanonicalPath();
		} catch(IOException ex){
			String additionalParam = "Path: WEB-INF";
			throw new NLPException(NLPResourceExceptions.CANONICALPATH_NOT_FOUND,ex,additionalParam);
		}
	}
}
