/*
 * Loads handlers.yml from the REST context's configuration directory with SnakeYAML and checks
 * that every handler it names can be resolved. First each entry under "classes" is loaded by its
 * full name and indexed by its simple name. Then, for each handler type section, resource keys are
 * checked against the resource metadata and each "Class.method" entry against the loaded classes.
 * Any mismatch throws a RuntimeException, with checked exceptions wrapped. A missing file is only
 * logged, so the call then returns normally.
 */
package com.zoho.resource.internal;

import com.zoho.resource.RESTProperties;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.util.RESTUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class HandlerSanityChecker{

	/**
	 * Section names read under the top-level "handlers" key; an absent section only logs a warning
	 * and is skipped.
	 */
	private static String[] types = new String[]{"PRE_ACTION", "POST_ACTION", "CACHE_ACTION"};

	private static final Logger LOGGER = Logger.getLogger(HandlerSanityChecker.class.getName());

	public static void checkHandlerFile(String restContext) throws RuntimeException {
		FileInputStream fis = null;
		try {
			RESTProperties rp = RESTProperties.getInstance(restContext);
			long start = System.currentTimeMillis();
			fis = new FileInputStream(rp.getConfPath()+"/handlers.yml");
			Map<String,Map> yamlMap = (Map) new Yaml().load(fis);
			Map<String,Class> classMap = new HashMap<>();
			// Classes are keyed by simple name, e.g. "a.b.AuditHandler" becomes "AuditHandler", so
			// two classes sharing a simple name leave only the later one; an unloadable name
			// throws ClassNotFoundException, which the catch below wraps.
			for (String className: (List<String>) (Object) yamlMap.get("classes")) {

				String[] comp = className.split("\\.");
				classMap.put(comp[comp.length -1 ], Class.forName(className));


			}
			for (String type: types) {

				Map<String, Map<String, List<String>>> handlerMap = (Map) yamlMap.get("handlers").get(type);
				if(handlerMap == null){
                    LOGGER.log(Level.WARNING,"No Handler for type ::"+type);
                    continue;
                }
				for(String resource: handlerMap.keySet()){
					// Keys starting with "." skip the metadata check; for a key such as
					// "user.profile" only the part before the first dot, "user", must exist in the
					// metadata.
					if(!resource.startsWith("."))
					{
						String resourceName = resource.contains(".") ? resource.split("\\.")[0]:resource;
						if(!ResourceMetaDataUtil.containsResourceMetadata(resourceName))
						{
							String msg = "This resource is not exists in the Resource Metadata :: "+resourceName;
							throw new RuntimeException(msg);
						}
					}
					for (String httpMethod: handlerMap.get(resource).keySet()) {
						for (String classAndMethod : handlerMap.get(resource).get(httpMethod)) {
							// Entries take the form "SimpleClassName.methodName" and are resolved
							// against the simple names collected above.
							String className = classAndMethod.split("\\.")[0];
							String method = classAndMethod.split("\\.")[1];
							if(classMap.containsKey(className)) {
								boolean status = false;
								ArrayList<String> methodList = new ArrayList<>();
								// Covers every declared method of the class, not just the
								// referenced one, so any two same-named methods in a handler class
								// fail the check; it is repeated for every entry that names the
								// class.
								for (Method m : classMap.get(className).getDeclaredMethods()) {//checking overloaded methods

									if (methodList.contains(m.getName())) {
										throw new RuntimeException("method " + m.getName() + " defined in handler has been overloaded so quiting server");
									} else {
										methodList.add(m.getName());
									}
								}
								// Matching is by name only, with parameter types ignored, which is
								// why overloads are rejected above.
								for (Method m : classMap.get(className).getDeclaredMethods()) {//checking method available
									if (m.getName().equals(method)) {
										status = true;
										break;
									}
								}
								if (!status) {
									throw new RuntimeException("method " + method + " defined in handler not found in build so quiting server");
								}

							}
							else{
								throw new RuntimeException("class " + className + " defined in handler not found in build so quiting server");
							}


						}
					}
				}

			}
			LOGGER.log(Level.INFO,"finished handlers sanity check in "+((System.currentTimeMillis()-start)/1000)+" seconds");
		}
		catch(FileNotFoundException fe){
			LOGGER.log(Level.SEVERE,"handler file not found", fe);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"exception happened during handler sanity check", e);
			// Checked exceptions such as ClassNotFoundException are wrapped and rethrown, so
			// the caller fails on them too.
			if(e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException(e);
		}
		finally {
			RESTUtil.safeClose(fis);
		}
	}
}
