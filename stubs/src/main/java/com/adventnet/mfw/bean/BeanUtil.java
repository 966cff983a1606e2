// Stand-in for the service host's bean lookup (com.adventnet.mfw.bean.BeanUtil): the beans the tree
// looks up by name, created once each, per data space. The persistence beans of every data space
// work on the one database of the DataSourceBean stand-in.
package com.adventnet.mfw.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {

	private static final Map<String, String> CLASSES = new HashMap<String, String>();
	static {
		CLASSES.put("Persistence", "com.adventnet.persistence.Persistence");
		CLASSES.put("PersistenceLite", "com.adventnet.persistence.Persistence");
		CLASSES.put("SlavePersistenceLite", "com.adventnet.persistence.Persistence");
		CLASSES.put("DataSourceBean", "com.adventnet.ds.DataSourceBean");
		CLASSES.put("PureReadOnlyDataSourceBean", "com.adventnet.persistence.SlaveDataSource");
		CLASSES.put("SlaveDataSource", "com.adventnet.persistence.SlaveDataSource");
		CLASSES.put("CollaborationBean", "com.zoho.accounts.onpremise.CollaborationBean");
	}

	private static final Map<String, Object> BEANS = new ConcurrentHashMap<String, Object>();

	public static Object lookup(String beanName) throws Exception {
		return lookup(beanName, null);
	}

	/** The bean of the name for the data space (null: the current space). */
	public static Object lookup(String beanName, String dataSpace) throws Exception {
		String cls = CLASSES.get(beanName);
		if (cls == null) {
			throw new IllegalArgumentException("No bean named " + beanName);
		}
		String key = beanName + "/" + dataSpace;
		Object bean = BEANS.get(key);
		if (bean == null) {
			bean = Class.forName(cls).getDeclaredConstructor().newInstance();
			Object existing = BEANS.putIfAbsent(key, bean);
			bean = existing != null ? existing : bean;
		}
		return bean;
	}
}
