/*
 * Keeps the single process-wide NLP resource state: the base path, the two property maps read from
 * the NLP and NLP service property files, a dynamic property map and a models-loaded flag. A full
 * load records the base path and flag, reads the property files once, hands off to ModelLoader,
 * then reads the tracer user list. Property lookup falls through dynamic values, app properties,
 * service properties and plain NLP properties in that order, loading the files on demand.
 * NLPResourceManager sets the models-loaded flag before loading, and auth checks it before proxied
 * getters run.
 */
package com.zoho.nlp.resource;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.resource.models.ModelLoader;
import com.zoho.nlp.util.NLPUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Class For managing NLP Resources, it holds singleton Object of Resource
 * Implementation
 * </p>
 * 
 *
 */
class NLPResourceImpl implements NLPResource
{
	/**
	 * Created lazily by getInstance and shared by every proxy that NLPResourceManager builds.
	 */
	private static NLPResourceImpl instance = null;
	
	/**
	 * Replaced wholesale by updateDynamicProp rather than merged; values here take precedence over
	 * every other property source.
	 */
	private Map<String,String> dynamicPropValueMap=new HashMap<>();

	/**
	 * First holds the NLP properties and second the NLP service properties; stays null until
	 * loadNLPProperties reads the files.
	 */
	private Pair<Map<String,String>, Map<String,String>> nlpProperties = null;

	private Boolean useDefaultImplementations = Boolean.FALSE;

	private String basePath = null;
	
	private boolean isModelLoaded = false;

	private NLPResourceImpl()
	{
		// Doing nothing
	}

	static NLPResourceImpl getInstance()
	{
		if (instance == null)
		{
			instance = new NLPResourceImpl();
		}
		return instance;
	}
	
	private static final Logger LOGGER = Logger.getLogger(NLPResource.class.getName());

	@Override
	public synchronized void loadModels() throws NLPException
	{
		loadModels(Boolean.FALSE);
	}

	@Override
	public synchronized void loadModels(String basePath) throws NLPException
	{
		loadModels(basePath, Boolean.FALSE);
	}

	@Override
	public synchronized void loadModels(Boolean useDefaultImplementations) throws NLPException
	{
		String basePath = NLPUtil.getCanonicalPathToWEBINFDir();
		loadModels(basePath, useDefaultImplementations);
	}

	@Override
	public synchronized void loadModels(String basePath, Boolean useDefaultImplementations)
			throws NLPException
	{
		this.useDefaultImplementations = useDefaultImplementations;
		this.basePath = basePath;
		// Load the properties
		loadNLPProperties();

		// Load the Models
		ModelLoader.loadNLPModelsUsingNLPProperites();
		
		// Runs after the properties load, so the tracer user value can come from the files.
		loadNLPTracerUsers();
	}

	private synchronized void loadNLPProperties() throws NLPException
	{
		// This guard makes the method do nothing after the first successful read, so a later
		// loadModels with a different base path keeps the earlier properties.
		if (nlpProperties == null)
		{
			if (this.basePath == null)
			{
				setBasePath(NLPUtil.getCanonicalPathToWEBINFDir());
			}
			String nlpPropFilePath = NLPUtil.getFullPath(NLPUtil.getNLPPropertiesFileName(),
					this.basePath);
			String nlpServicePropFilePath = NLPUtil.getFullPath(
					NLPUtil.getNLPServicePropertiesFileName(), this.basePath);
			String[] nlpProp = new String[0];
			String[] nlpServiceProp = new String[0];

			File nlpServicePropFile = new File(nlpServicePropFilePath);

			// Both files must exist; a missing one raises NLP_PROPERTIES_NOT_LOADED, carrying only
			// the configured file name rather than the resolved path.
			if (!nlpServicePropFile.exists())
			{
				String servicePropFilePathParam = "NLP Service Property File Path: "
						+ NLPUtil.getNLPServicePropertiesFileName();
				throw new NLPException(NLPResourceExceptions.NLP_PROPERTIES_NOT_LOADED, null,
						servicePropFilePathParam);
			}

			if (nlpServicePropFilePath != null)
			{
				nlpProp = NLPUtil.readFileContents(nlpPropFilePath);
			}

			File nlpPropFile = new File(nlpPropFilePath);

			if (!nlpPropFile.exists())
			{
				String nlpPropFilePathParam = "NLP Property File Path: "
						+ NLPUtil.getNLPPropertiesFileName();
				throw new NLPException(NLPResourceExceptions.NLP_PROPERTIES_NOT_LOADED, null,
						nlpPropFilePathParam);
			}
			if (nlpPropFilePath != null)
			{
				nlpServiceProp = NLPUtil.readFileContents(nlpServicePropFilePath);
			}

			initializeProperties(nlpProp, nlpServiceProp);
		}
	}

	private synchronized void initializeProperties(String[] nlpProp, String[] nlpServiceProp)
	{
		Map<String,String> nlpPropMap = new HashMap<>();
		Map<String,String> nlpServicePropMap = new HashMap<>();
		this.setNlpProperties(new Pair<>(nlpPropMap, nlpServicePropMap));
		updatePropMap(nlpProp, nlpPropMap);
		updatePropMap(nlpServiceProp, nlpServicePropMap);
	}

	private void updatePropMap(String[] prop, Map<String,String> propMap)
	{
		// Skips empty lines, '#' comments and lines that are not a single key=value pair
		if(prop != null)
		{
			for(String value: prop)
			{
				if(value != null && !value.isEmpty() && !value.startsWith("#"))
				{
					// Example: " key = value " is stored as key mapped to value, while "a=b=c"
					// splits into three parts and "key=" into one, so both are dropped.
					String[] keyValues = value.split("=");
					if(keyValues.length == 2)
					{
						propMap.put(keyValues[0].trim(), keyValues[1].trim());
					}
				}
			}
		}
	}

	/**
	 * Example: with NLPTRACER_ACCESS_USERS absent from the dynamic map and the app properties but
	 * present in both files, the service file value wins.
	 */
	@Override
	public String getPropertyValue(String propName)
	{

		// Get it from dynamic property
		String dynamicPropValue = this.dynamicPropValueMap.get(propName);

		if (dynamicPropValue != null)
		{
			return dynamicPropValue;
		}

		// Get it from App properties
		String appPropertyValue = NLPUtil.getAppPropValue(propName);

		if (appPropertyValue != null)
		{
			return appPropertyValue;
		}
		
		// A failed on-demand load is only logged, so the method then returns null instead of
		// throwing.
		if(this.nlpProperties == null)
		{
			try
			{
				this.loadNLPProperties();
			}
			catch (Exception ex)
			{
				Logger.getLogger(NLPUtil.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		if(this.nlpProperties != null)
		{
			Map<String,String> nlpPropMap = this.nlpProperties.getFirst();
			Map<String,String> nlpServicePropMap = this.nlpProperties.getSecond();
			
			if(nlpServicePropMap != null && nlpServicePropMap.containsKey(propName))
			{
				// Get it from the NLP Service Properties
				return nlpServicePropMap.get(propName);
			}
			if(nlpPropMap != null && nlpPropMap.containsKey(propName))
			{
				// Get it from the NLP Properties, if not found in ServiceProperties
				return nlpPropMap.get(propName);
			}
		}
		return null;
	}
	
	private synchronized void loadNLPTracerUsers()
	{
		// A comma-separated value replaces the whole user set in NLPUtil; when the property is
		// absent, the existing set is left as it was.
		String nlpTracerUsersValue = getPropertyValue("NLPTRACER_ACCESS_USERS");
		if(nlpTracerUsersValue != null)
		{
			NLPUtil.nlpTracerUsers = new HashSet<>(Arrays.asList(NLPUtil.splitByComma(nlpTracerUsersValue)));
		}
	}

	@Override
	public synchronized void updateDynamicProp(HashMap<String, String> dynamicPropValue) {
		this.dynamicPropValueMap=dynamicPropValue;
	}
	
	@Override
	public Map<String,String> getDynamicPropValueMap()
	{
		return this.dynamicPropValueMap;
	}
	
	@Override
	public Pair<Map<String,String>, Map<String,String>> getNlpProperties()
	{
		return this.nlpProperties;
	}
	
	@Override
	public void setNlpProperties(Pair<Map<String,String>, Map<String,String>> nlpProperties)
	{
		this.nlpProperties = nlpProperties;
	}

	@Override
	public Boolean getUseDefaultImplementations()
	{
		return this.useDefaultImplementations;
	}

	@Override
	public String getBasePath()
	{
		return this.basePath;
	}

	@Override
	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}
	
	boolean isModelLoaded()
	{
		return this.isModelLoaded;
	}
	
	void setModelsLoaded(boolean isModelLoaded)
	{
		this.isModelLoaded = isModelLoaded;
	}
	
	/**
	 * Throws MODELS_NOT_LOADED until setModelsLoaded(true). The manager sets the flag just before
	 * invoking a loadModels method, and nothing here clears it.
	 */
	void auth() throws NLPException
	{
		if(!this.isModelLoaded)
		{
			throw new NLPException(NLPResourceExceptions.MODELS_NOT_LOADED, null,
					"Cannot get the Resource");
		}
	}
}
