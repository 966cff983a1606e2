package com.zoho.nlp.resource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Class for managing the NLP Resource Implementation class for Authentication
 * <p> Before accessing and Operation of class functions, it first checks
 * for the loadModels function execution. And then perform the operation specified
 * </p>
 * 
 *
 */
public class NLPResourceManager implements InvocationHandler
{
	private static final Logger LOGGER = Logger.getLogger(NLPResourceManager.class.getName());
	
	NLPResource obj;

	private NLPResourceManager(NLPResource obj)
	{
		this.obj = obj;
	}

	/**
	 * A new proxy is built on each call, but all of them wrap the same singleton.
	 */
	public static NLPResource getNLPResource()
	{
		NLPResource instance = NLPResourceImpl.getInstance();
		return (NLPResource) Proxy.newProxyInstance(NLPResource.class.getClassLoader(),
				new Class[]
				{NLPResource.class}, new NLPResourceManager(instance));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		NLPResourceImpl nlpRes = (NLPResourceImpl)obj;
		Object result = null;
		try
		{
			// The flag is set before the load runs, so it stays true even when loading fails.
			if (method.getName().startsWith("loadModels"))
			{
				// First make the Model Loaded as TRUE, then call Method
				nlpRes.setModelsLoaded(true);
				result = method.invoke(obj, args);
			}
			else if (method.getName().equals("getBasePath"))
			{
				// No Auth required for this method
				result = method.invoke(obj, args);
			}
			else if (method.getName().startsWith("get"))
			{
				// Auth, then return the value
				nlpRes.auth();
				result = method.invoke(obj, args);
			}
			// Here No Auth required for update setNLPProperties
			else
			{
				result = method.invoke(obj, args);
			}
		}
		catch (InvocationTargetException e)
		{
			// An error of the called method, such as a failed load, is logged and passed on.
			LOGGER.log(Level.SEVERE, "Some Exception Occoured", e);
			throw e.getCause();
		}
		catch (Exception e)
		{
			// A failed auth is only logged: the caller gets null, as the property lookups made
			// before the models load expect.
			LOGGER.log(Level.SEVERE, "Some Exception Occoured", e);
		}
		return result;
	}
}
