/*
 * Builds a process-wide registry of proxied beans and an index from method ids to interface
 * methods and to the objects that implement them. setUpBeans walks Main.restBeanOrder and reads
 * each name's Properties from restBeanMap, which must be filled beforehand through getRestBeanMap.
 * It instantiates the class named by "classname", wraps it in a BeanProxy-backed proxy and
 * registers it. lookup, getMethod, getRestBean and getBean then read the plain static maps.
 */
package com.adventnet.zoho;

import com.adventnet.iam.IAMPDU;
import com.adventnet.iam.IAMUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BeanUtil {

    static final Logger logger = Logger.getLogger(BeanUtil.class.getName());
    /**
     * Bean name to proxy; the first registration of a name is kept.
     */
    static Map<String, Object> BEANFACTORY = new HashMap();
    private static Map<String, Properties> restBeanMap = new HashMap();
    /**
     * Keys are bare method ids and also interface canonical names followed by a method id.
     */
    static HashMap<String, Method> methodMap = new HashMap();
    /**
     * Interface canonical name to the implementation registered for it; a later bean sharing the
     * interface overwrites the entry.
     */
    static Map<String, String> classMap = new HashMap();
    /**
     * Implementation canonical name to that bean's own id-to-method map, used by the prefixed form
     * of getMethod.
     */
    static Map<String, HashMap<String, Method>> methodIdToMethodsMap = new HashMap();
    /**
     * Maps to the raw implementation, not the proxy.
     */
    private static Map<Method, Object> restMethodBeanMap = new HashMap();

    public static Map<String, Properties> getRestBeanMap() {
        return restBeanMap;
    }

    public static void setUpBeans() throws Exception {
        try {
            logger.log(Level.INFO, "REST Setup beans {0}", restBeanMap);
            logger.log(Level.INFO, "DB Setup beans {0}", Main.restBeanOrder);
            for (String name : Main.restBeanOrder) {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                Properties restbp = restBeanMap.get(name);
                logger.log(Level.INFO, "Loading the rest bean impl for {0} and the impl is {1} ", new Object[]{name, restbp});
                Object restbean = ((restbp != null) ? cl.loadClass(restbp.getProperty("classname")).newInstance() : null);
                if (IAMUtil.isValid(restbean)) {
                    Class[] interfaces = restbean.getClass().getInterfaces();
                    BeanProxy bproxy = new BeanProxy(restbean);
                    // The proxy implements only the interfaces the implementation class declares
                    // directly, not those of its superclasses.
                    Object beanProxy = Proxy.newProxyInstance(cl, interfaces, bproxy);
                    try {
                        // getMethod also finds public inherited methods, so a bean extending
                        // Cacheable loads its cache classes here. Since this runs before the
                        // duplicate check, a repeated name still initialises a new instance that
                        // is then discarded.
                        Method init = restbean.getClass().getMethod("init", Properties.class);
                        init.invoke(restbean, restbp);
                    } catch (NoSuchMethodException e) {
                        logger.log(Level.FINE, null, e);
                    }
                    if (!BEANFACTORY.containsKey(name)) {
                        BEANFACTORY.put(name, beanProxy);
                        initializeMethodMap(restbean);
                    } else {
                        logger.log(Level.INFO, "Bean {0} is alredy initialized", name);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, null, e);
            throw e;
        }
    }

    /**
     * Takes a bare id or "InterfaceCanonicalName-id". The prefixed form goes through classMap to
     * the implementation's own map, so an id shared by several beans reaches the right one. On
     * failure, the part after the first dash is looked up in methodMap; "a.B-x-y" uses only "x".
     */
    public static Method getMethod(String methodName) {
        String className = null;
        if (methodName.contains("-")) {
            String[] info = methodName.split("-");
            className = info[0];
            methodName = info[1];
            if (classMap.containsKey(className)) {
                HashMap<String, Method> tempMethodMap = methodIdToMethodsMap.get(classMap.get(className));
                if (tempMethodMap != null && tempMethodMap.containsKey(methodName)) {
                    return tempMethodMap.get(methodName);
                }
            }
        }
        return methodMap.get(methodName);
    }

    private static void initializeMethodMap(Object restBean) {
        Class[] dc = restBean.getClass().getInterfaces();
        ArrayList<Class> interfaces = new ArrayList<Class>();
        if (dc != null) {
            for (Class c : dc) {
                interfaces.add(c);
            }
        }
        // The list grows while this index loop runs, so parents of parents are reached; an
        // interface inherited twice appears twice.
        for (int i = 0; i < interfaces.size(); i++) { // adding super interfaces
            Class c = interfaces.get(i);
            Class[] ci = c.getInterfaces();
            if (ci != null) {
                for (Class c2 : ci) {
                    interfaces.add(c2);
                }
            }
        }
        for (Class c : interfaces) {
            classMap.put(c.getCanonicalName(), restBean.getClass().getCanonicalName());
        }

        HashMap<String, Method> tempMethodMap = new HashMap<String, Method>();
        for (Class c : interfaces) {
            String className = c.getName();
            Method[] m = c.getDeclaredMethods();
            for (Method m1 : m) {
                // Each method is stored under its bare id, except for interfaces whose name
                // contains AppAccountVOAPI, and a later bean overwrites that entry. It is also
                // stored under each collected interface's name prefixed to the id; there the first
                // entry wins and repeats are logged.
                String mid = IAMPDU.getUniqueId(m1);
                if (!className.contains("AppAccountVOAPI")) {
                    methodMap.put(mid, m1);
                }
                tempMethodMap.put(mid, m1);
                for (Class c2 : interfaces) {
                    if (!methodMap.containsKey(c2.getCanonicalName() + mid)) {
                        methodMap.put(c2.getCanonicalName() + mid, m1);
                    } else {
                        logger.log(Level.WARNING, "Method already present for different bean {0}", mid);
                    }
                }
                restMethodBeanMap.put(m1, restBean);
            }
        }
        methodIdToMethodsMap.put(restBean.getClass().getCanonicalName(), tempMethodMap);
    }

    public static Object getRestBean(Method m) {
        return restMethodBeanMap.get(m);
    }

    /**
     * Same choice as invokeAPI without the cache-miss fallback: the agent cache when it implements
     * m's declaring interface, else the cache implementation. The raw bean is returned when
     * caching is off or the bean is not Cacheable, and null for an unregistered method.
     */
    public static Object getBean(Method m) {
        Object obj = getRestBean(m);
        if (obj instanceof Cacheable && ((Cacheable) obj).isCacheEnabled()) {
            Object cobj = ((Cacheable) obj).getAgentCacheImpl();
            if (cobj != null && m.getDeclaringClass().isAssignableFrom(cobj.getClass())) {
                return cobj;
            } else {
                return ((Cacheable) obj).getCacheImpl();
            }
        }
        return obj;
    }

    public static Object lookup(String name) {
        return BEANFACTORY.get(name);
    }

    /**
     * Indexes the implementation classes' own declared methods instead of their interfaces, using
     * fresh unproxied instances. Here the first bean to claim an id keeps it, and the class named
     * in the check never adds bare ids.
     */
    public static void initializeMethodMap() throws Exception {
        logger.log(Level.INFO, "Initializing method versus bean map");

        for (String name : Main.restBeanOrder) {
            Properties bp = restBeanMap.get(name);
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Object bean = cl.loadClass(bp.getProperty("classname")).newInstance();
            String className = bp.getProperty("classname").toLowerCase();
            Method[] m = bean.getClass().getDeclaredMethods();
            for (Method m1 : m) {
                String mid = IAMPDU.getUniqueId(m1);
                if (className.equalsIgnoreCase("com.zoho.iam2.rest.AppAccountVOAPIRestProtoImpl") || methodMap.containsKey(mid)) {
                    logger.log(Level.WARNING, "Method already present for different bean {0}", mid);
                } else {
                    methodMap.put(mid, m1);
                }
                restMethodBeanMap.put(m1, bean);
            }
        }
    }
}
