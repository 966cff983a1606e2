/*
 * Pages through a remote API call and hands out its results one value object at a time. The
 * constructor resolves the target API method by reflection and caches it. hasNext then fetches
 * batches lazily through findNext, which either sends a limit-sized, de-duplicated slice of an
 * array first argument or appends an offset and a limit to the arguments. next returns items from
 * the current batch by index. iterateAndGetResults drains one iterator into a collection, and
 * getIterator builds a custom iterator class named by the UseVOIterator annotation.
 */
package com.adventnet.iam.iterators;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.VO;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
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

public class VOIterator<K extends VO> implements Iterator<VO>
{

    private static final Logger LOGGER = Logger.getLogger(VOIterator.class.getName());
    /**
     * Keyed by declaring class, method name, parameter count and parameter types, so each overload
     * has its own entry; shared across threads and accessed while holding its own lock.
     */
    private static HashMap<String, Method> iteratorCache = new HashMap(5);

    
    /**
     * Batch size, read anew on each fetch, so setMaxLimit also affects running iterators from
     * their next batch on.
     */
    private static int limit = 1000;
    /**
     * proxy receives each call in invoke; args are the caller's original arguments, reused for
     * every batch.
     */
    private Object proxy = null, args[] = null;
    
    private Method apiMethod = null;
    private boolean isArray = false;
    /**
     * The array argument with duplicates removed by equals, keeping the first occurrence in order.
     */
    private List<Object> argArrayList = null; 
    private boolean hasNextInAPI = true;
    /**
     * In array mode, the index of the next unsent element of argArrayList; in offset mode, the
     * running count of items received.
     */
    private int start = 0;
    /**
     * The current batch; next reads it through a List cast, so the API must return a List.
     */
    private Collection<K> valueList = null;
    private int currentPosIdx = 0;
    
    public VOIterator(Object proxy,Method method, Object[] args) throws Exception
    {
        this.proxy = proxy;
        this.args = args;
        // An array first argument switches to chunked array mode; a null or empty args array, or a
        // null first argument, selects offset/limit mode.
        if(args != null && args.length > 0 && args[0] != null && args[0].getClass().isArray())
        {
            isArray = true;
            Object[] array = (Object[])this.args[0];
            argArrayList = new ArrayList(array.length);
            for(Object o: array)
            {
                if(!argArrayList.contains(o))
                {
                    argArrayList.add(o);
                }
            }
        }
       
        String methodName = method.getName();
        Class<?> declaringClass = method.getDeclaringClass();
        int plen = method.getParameterTypes() != null ? method.getParameterTypes().length : 0;
        // The key is built from the invoked method, not the resolved target, so annotation
        // resolution and lookup happen once per key.
        String mtdKey = declaringClass.getName()+"."+methodName+"."+plen+"."+Arrays.toString(method.getParameterTypes());
        synchronized(iteratorCache){
            apiMethod = iteratorCache.get(mtdKey);
        }

        if(apiMethod == null){

            if(method.isAnnotationPresent(UseVOIterator.class)){
                UseVOIterator annotation = method.getAnnotation(UseVOIterator.class);
                String itrMethod = annotation.name();

                if(IAMUtil.isValid(itrMethod)){

                    // A dotted name is split at its last dot, so a.b.Api.list gives class a.b.Api
                    // and method list; a plain name only renames the method on the invoked
                    // method's declaring class.
                    if(itrMethod.contains(".")){
                        int idx = itrMethod.lastIndexOf('.');
                        String className = itrMethod.substring(0, idx);
                        declaringClass = Class.forName(className);
                        methodName = itrMethod.substring(idx+1);
                    }else{
                        methodName = itrMethod;
                    }
                }
            }

            Class<?> argsC[] = null;
            if(method.getParameterTypes() != null){
                int len = method.getParameterTypes().length;
                Class<?> pTypes[] =  method.getParameterTypes();
                // In offset mode the target must take the original parameters plus two trailing
                // ints for offset and limit; in array mode, exactly the original parameters.
                argsC = new Class[isArray ? len : len + 2];

                for(int i=0;i<len;i++){
                    argsC[i] = pTypes[i];
                }
                if(!isArray){
                    argsC[len] = Integer.TYPE;
                    argsC[len+1] = Integer.TYPE;
                }
            }
            // getDeclaredMethod matches only methods declared on that class itself and throws
            // NoSuchMethodException otherwise, which leaves the constructor.
            apiMethod = declaringClass.getDeclaredMethod(methodName, argsC);

            synchronized(iteratorCache){
                iteratorCache.put(mtdKey,apiMethod);
            }
        }
    }

    @Override
    public boolean hasNext()
    {   
        
        // Serves from the current batch first and fetches only when it is used up and the API may
        // hold more. It can return true while the new batch is null or empty; next then returns
        // null, so callers must skip null items.
        if(valueList != null && currentPosIdx < valueList.size())
        {
            return true;
        }
        
        if(hasNextInAPI)
        {
            findNext();
            if(valueList != null && currentPosIdx < valueList.size())
            {
                return true;
            }
        }
        return hasNextInAPI;
    }

    @Override
    public K next()
    {   
    
        // Calling hasNext first fetches a batch on demand; advancing currentPosIdx is what
        // consumes the item.
        if(hasNext() && valueList != null && currentPosIdx < valueList.size())
        {
            
            K result = ((List<K>) valueList).get(currentPosIdx);
            currentPosIdx++;
            return result;
        }
        return null;
    }

    private void findNext()
    {   
        // Dropping the old batch first means a failed fetch leaves no stale items to be returned
        // again.
        resetNextElements();    
        try
        {
            valueList = isArray ? findNextForArray() : findNextForLimit();
        }
        catch(Throwable e)
        {
            throw new RuntimeException(e);
        }
    }
    
    private void resetNextElements()
    {
        valueList = null;
        currentPosIdx = 0;
    }
    
    /**
     * Invokes the api with the next chunk of the de-duplicated array argument.
     */
    private Collection<K> findNextForArray() throws Throwable
    {

        // With limit 1000 and 2500 elements: start 0 gives rem 2500, and 2500/1000 = 2, so toIdx
        // is 1000; the next call gives 2000; at start 2000, 500/1000 = 0, so toIdx is 2500, the
        // last slice. An empty array gives toIdx 0 and a single call.
        int rem = argArrayList.size() - start;
        int tmplimit = limit;
        int toIdx = rem / tmplimit > 0 ? (start + tmplimit) : argArrayList.size();
        int arrsize = toIdx - start;

        Object[] tArgs = new Object[args.length];
        // The slice is copied into an array of the original argument's component type so it
        // matches the parameter type; the other arguments pass unchanged.
        tArgs[0] = argArrayList.subList(start, toIdx).toArray((Object[]) Array.newInstance(args[0].getClass().getComponentType(), arrsize));
        for(int i=1;i<args.length;i++){
            tArgs[i] = args[i];
        }

        Object response = invoke(tArgs);
        Collection<K> vos = null;
        if(response != null && response instanceof  Collection)
        {
            vos = (Collection<K>) response;
        }
        // Paging ends on the last slice whatever the response, so a null or non-collection
        // response still ends iteration.
        if(toIdx >= argArrayList.size()){
            hasNextInAPI = false;
        }
        start = toIdx;

        return vos;
    }
    
    
    private Object invoke(Object targs[]) throws Throwable
    {
        if(proxy == null)
        {
            // With no proxy supplied, the shared IAMProxy instance is fetched once and kept.
            proxy = IAMProxy.getInstance();   
        }
        if(proxy instanceof InvocationHandler)
        {
            // An InvocationHandler receives this iterator as its proxy argument; any other object
            // has the resolved method invoked on it directly.
            return ((InvocationHandler)proxy).invoke(this, apiMethod, targs);
        }
        else
        {
            return apiMethod.invoke(proxy, targs);
        }
    }
    
    private Collection<K> findNextForLimit() throws Throwable
    {
        int len = args != null ? args.length : 0;
        Object[] tArgs = new Object[len+2]; // 2 for limit purpose.
        if(IAMUtil.isValid(args))
        {
            for(int i=0;i<len;i++){
                tArgs[i] = args[i];
            }
        }

        // With limit 1000, the first call passes 0 and 1000; after 1000 items, start is 1000 and
        // the next call passes 1001 and 1000.
        tArgs[len]  = start==0 ? start : (start + 1);
        int tmplimit = limit;
        tArgs[len + 1] = tmplimit;

        Object response = invoke(tArgs);
        int tlen = 0;
        Collection<K> vos = null;

        if(response != null && response instanceof  Collection)
        {
            vos =  (Collection<K>) response;
            tlen = vos.size();
            start += tlen;
        }
        // A page shorter than the limit ends paging; a null or non-collection response counts as
        // zero items. A full page leads to one more fetch.
        if(tlen < tmplimit){
            hasNextInAPI = false;
        }
        return vos;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("VO Iterator : remove method is not supported");
    }

    
    /**
    * @param proxy - iamproxy of method invoked
    * @param method - abstract method which was invoked
    * @param args - method args
    * @return Collection of VO's received
    */
    public static Collection<VO> iterateAndGetResults(InvocationHandler proxy ,Method method, Object[] args) throws IAMException
    {
        try
        {
            // Collects every non-null item across all batches, and returns null instead of an
            // empty collection.
            VOIterator<VO> itr = new VOIterator(proxy, method, args);
            Collection<VO> c = new ArrayList();
            for(;itr.hasNext();)
            {
                VO next = itr.next();
                if(next != null)
                {
                    c.add(next);
                }
            }
            return c.size() > 0 ? c : null;
        }
        catch(Throwable ex)
        {
            // findNext wraps failures in RuntimeException, so an IAMException cause is unwrapped.
            // IAMExceptions other than Z101 reach the caller; Z101 and every other failure are
            // logged and give null.
            if(ex instanceof RuntimeException && ex.getCause() instanceof IAMException)
            {
                ex = ex.getCause();
            }
            if(ex instanceof IAMException && !(IAMException.IAMErrorCode.Z101.equals(((IAMException)ex).getErrorCodeObj()) ) )
            {
                throw (IAMException)ex;
            }
            LOGGER.log(Level.WARNING, "@@@@IAMPROXYITERATION: Exception @ iam proxy itration api :: {0} , Exception :: {1}", new Object[]{method.getName(), ex});
        }
        return null;
    }

    /**
     * Gets the iterator for the called method.
     *
     * @param method VOIterator to be fetched
     * @param args Args for the class Iterator.
     * @return Null if no Iterator Annotation is added.  Desired Iterator
     */
    public static Iterator<VO> getIterator(Method method, Object[] args) throws Exception {

        if (method.isAnnotationPresent(UseVOIterator.class)) {
            UseVOIterator annotation = method.getAnnotation(UseVOIterator.class);
            // Only type "class" is acted on. The named class needs a public constructor whose
            // parameters match the annotated method's, and it receives the same args. Any other
            // type, or no annotation, gives null.
            if ("class".equals(annotation.type())) {

                return (Iterator<VO>) Class.forName(annotation.name())
                        .getConstructor(method.getParameterTypes())
                        .newInstance(args);
            }
        }
        return null;
    }

    /**
     * name has two roles: a class name for getIterator when type is "class", and an optionally
     * class-qualified API method name for the constructor, which ignores type.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface UseVOIterator {
        /**
         * Iterator type
         *
         * @return class
         */
        String type();

        /**
         * class name
         *
         * @return class/method name whichever valid
         */
        String name();
    }

    public static synchronized void setMaxLimit(int l)
    {
        limit = l;
    }
    
    public static int getLimit()
    {
        return limit;
    }
    

}
