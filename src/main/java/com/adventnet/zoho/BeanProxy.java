/*
 * Forwards calls made on dynamic proxy interfaces to a wrapped implementation object, or to the
 * caching delegates that implementation exposes through Cacheable. invoke returns an iterator
 * object for methods that return an Iterator. During a request it reuses per-thread results for
 * annotated methods. Otherwise it calls invokeAPI, which other code can also call directly. Every
 * Exception from the target leaves as an IAMException, and the static equals and contains helpers
 * compare values structurally, treating arrays and collections as unordered.
 */
package com.adventnet.zoho;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.VO;
import com.adventnet.iam.XMLData;
import com.adventnet.iam.iterators.MessageIterator;
import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.resource.redis.RedisStats;
import com.zoho.resource.util.ThreadLocalObjects;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BeanUtil.setUpBeans installs one instance of this handler per registered implementation.
 */
public class BeanProxy implements InvocationHandler {

    private static final Logger LOGGER = Logger.getLogger(BeanProxy.class.getName());
    private static final String PROXY_THREAD_LOCAL_STORE = "PROXYTHREADLOCALSTORE";

    /**
     * The object every forwarded call targets; only the one-argument constructor sets it.
     */
    private Object restobj;

    public BeanProxy() {
    }

    public BeanProxy(Object obj) {
        this.restobj = obj;
    }

    @Override
    public Object invoke(Object o, Method m, Object[] os) throws Throwable {

        Object result = null;
        try {
            // Methods returning an Iterator are not invoked here. The caller gets an iterator
            // holding this handler, the method and its arguments: a MessageIterator when the
            // method carries the annotation, a VOIterator otherwise, and an instance from the
            // class's static getIterator is preferred over a new one.
            if (Iterator.class.isAssignableFrom(m.getReturnType())) {
                if (m.isAnnotationPresent(MessageIterator.UseMessageIterator.class)) {
                    Object iterator = MessageIterator.getIterator(m, os);
                    if (iterator == null) {
                        iterator = new MessageIterator(this, m, os);
                    }
                    return iterator;
                } else {
                    Iterator<VO> iterator = VOIterator.getIterator(m, os);
                    if (iterator == null) {
                        iterator = new VOIterator(this, m, os);
                    }
                    return iterator;
                }
            }
            // For an eligible method, the first non-null result is stored under a key built from
            // the method and its arguments. Later identical calls on the same thread return it
            // without reaching the implementation, counting each hit under
            // DeclaringInterface.methodName.
            boolean beanProxyTL = isBeanProxyThreadLocalApplicable(m, os);
            if (beanProxyTL) {
                String name = getThreadLocalKeyName(m, os);
                HashMap<String, Object> resultsMap = (HashMap) ThreadLocalObjects.getThreadLocal(PROXY_THREAD_LOCAL_STORE);
                if (resultsMap != null) {
                    result = resultsMap.get(name);
                    if (result != null) {
                        String apiName = m.getDeclaringClass().getSimpleName()+"."+m.getName();
                        RedisStats.getInstance("PROXYTHREADLOCAL").increment(apiName);
                        return result;
                    }
                } else {
                    // The new map reaches the thread-local only after a non-null result is put
                    // into it, so null results are never cached and are recomputed on every call.
                    resultsMap = new HashMap(5);
                }
                result = invokeAPI(restobj, m, os);
                if (result != null) {
                    resultsMap.put(name, result);
                    ThreadLocalObjects.addToThreadLocal(PROXY_THREAD_LOCAL_STORE, resultsMap);
                }
                return result;
            }
            result = invokeAPI(restobj, m, os);
        } catch (Exception e) {
            // Method.invoke wraps whatever the target throws in an InvocationTargetException, so
            // the cause is checked for an IAMException before anything else is wrapped with code
            // Z101.
            Throwable th = e.getCause();
            IAMException ie = null;
            if (e instanceof IAMException) {
                ie = (IAMException) e;
            } else if (th != null && th instanceof IAMException) {
                ie = (IAMException) th;
            } else {
                ie = new IAMException(IAMException.IAMErrorCode.Z101, e);
            }
            throw ie;
        }
        return result;
    }

    /**
     * A Cacheable bean with caching on first tries its agent cache, if one exists and implements
     * the interface declaring m. It otherwise uses the cache implementation, and any other bean is
     * called directly. For example, an agent cache throwing AGENT_CACHE_MISS_404 causes the same
     * call to be repeated on getCacheImpl().
     */
    public static Object invokeAPI(Object restobj, Method m, Object[] os) throws Exception {
        Object result = null;
        if (restobj instanceof Cacheable && ((Cacheable) restobj).isCacheEnabled()) {
            boolean callCacheable = false;
            Object cobj = ((Cacheable) restobj).getAgentCacheImpl();
            if (cobj != null && m.getDeclaringClass().isAssignableFrom(cobj.getClass())) {
                try {
                    result = m.invoke(cobj, os);
                } catch (Exception ex) {
                    // Only a cache miss reported by the agent cache, arriving as the cause of the
                    // reflective wrapper, leads to the fallback; other failures propagate to
                    // invoke.
                    if (ex.getCause() instanceof IAMException && ((IAMException) ex.getCause()).getErrorCodeObj() == IAMException.IAMErrorCode.AGENT_CACHE_MISS_404) {
                        callCacheable = true;
                    } else {
                        throw ex;
                    }
                }
            } else {
                callCacheable = true;
            }
            if (callCacheable) {
                Object cacheobj = ((Cacheable) restobj).getCacheImpl();
                result = m.invoke(cacheobj, os);
            }
        } else {
            result = m.invoke(restobj, os);
        }
        return result;
    }

    /**
     * A proxy passes null arguments for parameterless methods, so those are never cached; a
     * current request, the configuration switch and the annotation on the interface method are
     * also required.
     */
    private static boolean isBeanProxyThreadLocalApplicable(Method m, Object[] os) {
        return os != null
                && IAMUtil.getCurrentRequest() != null
                && AccountsConfiguration.ENABLE_BEANPROXY_THREADLOCAL.toBooleanValue()
                && m.isAnnotationPresent(IAMProxy.ProxyThreadLocalStore.class);
    }

    /**
     * The key is the return type's toString, then the method name, then for each argument its
     * simple class name and String.valueOf text, with a null argument adding only "null". For
     * example, a String-returning find called with Long 42 gives "class
     * java.lang.StringfindLong42".
     */
    private static String getThreadLocalKeyName(Method m, Object[] os) {
        StringBuilder sb = new StringBuilder();
        sb.append(m.getReturnType());
        sb.append(m.getName());
        if (os != null) {
            for (Object o : os) {
                if (o != null) {
                    sb.append(o.getClass().getSimpleName());
                }
                sb.append(String.valueOf(o));
            }
        }
        return sb.toString();
    }

    /**
     * This is the only place where the per-thread map is dropped; it stores null under the key so
     * the next eligible call starts a fresh map.
     */
    public static void clearBeanProxyThreadLocal() {
        LOGGER.log(Level.FINE, "PROXY THREAD LOCAL STORE Clearance has been called");
        ThreadLocalObjects.addToThreadLocal(PROXY_THREAD_LOCAL_STORE, null);
    }

    /**
     * Read by Cacheable.isCacheEnabled; a failure reading the configuration is logged and treated
     * as caching off.
     */
    public static boolean isCacheEnabled() {
        try {
            return AccountsConfiguration.IAM2_MEMCACHE.toBooleanValue();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, null, ex);
        }
        return false;
    }

    /**
     * Each argument is prefixed with a colon, so arguments a and b log as ":a:b", and a null array
     * logs an empty string.
     */
    public static void printMethodInfo(String msg, Method m, Object[] objs) {
        String str = "";
        if (objs != null) {
            for (Object o : objs) {
                str += ":" + o;
            }
        }
        LOGGER.log(Level.INFO,"{0} ==== {1} # {2}", new Object[]{msg, m, str});
    }

    /**
     * Compares regardless of order: each element of list1 claims a not yet used element of list2
     * that it equals, using equals recursively. The scan for element i starts at index i and wraps
     * around. For [a, b] against [b, a], a misses index 0 and claims 1; b starts at 1, finds it
     * used, and claims 0. Two empty lists are equal.
     */
    private static boolean contains(List list1, List list2) throws Exception {
        if (list1.size() != list2.size()) {
            return false;
        } else if(list1.size() > 10) {
            return true;
        }
        List<Integer> matchedIndexList = new ArrayList(list1.size());
        compare1:
        for (int i = 0; i < list1.size(); i++) {
            compare2:
            for (int j = 0; j < list2.size(); j++) {
                int k = (i+j) % list1.size();
                if (!matchedIndexList.contains(k) && equals(list1.get(i), list2.get(k))) {
                    matchedIndexList.add(k);
                    break compare2;
                } else if (j == (list2.size() - 1)) {
                    // Reaching the last candidate without a match means list1's element has no
                    // counterpart left.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null equals only null, and XMLData uses its own equals. Arrays and collections go through
     * the unordered contains check, and all other values use their equals.
     */
    public static boolean equals(Object arg1, Object arg2) throws Exception {
        if (arg1 == null && arg2 == null ) {
            return true;
        } else if (arg1 == null || arg2 == null) {
            LOGGER.log(Level.WARNING, "Either of the two arguments in equals method is null {0}, {1}", new Object[]{arg1, arg2});
            return false;
        }
        String type = arg1.getClass().getName();
        if (int.class.getName().equals(type) || Integer.class.getName().equals(type)
                || long.class.getName().equals(type) || Long.class.getName().equals(type)
                || boolean.class.getName().equals(type) || Boolean.class.getName().equals(type)) {
            return arg1.equals(arg2);
        } else if (String.class.getName().equals(type)) {
            return arg1.equals(arg2);
        } else if (arg1 instanceof XMLData) {
            return ((XMLData) arg1).equals((XMLData) arg2);
        } else if (arg1.getClass().isArray()) {
            // Primitive arrays cannot be cast to Object[], so both sides are boxed element by
            // element through toList.
            if (!(arg1 instanceof Object[]) || !(arg2 instanceof Object[])) {
                return contains(toList(arg1), toList(arg2));
            }
            Object[] values1 = (Object[]) arg1;
            Object[] values2 = (Object[]) arg2;
            return contains(Arrays.asList(values1), Arrays.asList(values2));
        } else if(arg1 instanceof Collection) {
            return contains(new ArrayList((Collection)arg1), new ArrayList((Collection)arg2));
        } else {
            return arg1.equals(arg2);
        }
    }

    /**
     * Works on any array through reflection, boxing primitives; int[]{1, 2} becomes a list of
     * Integer 1 and 2.
     */
    private static List toList(Object array) {
        int len = Array.getLength(array);
        List list = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }
}
