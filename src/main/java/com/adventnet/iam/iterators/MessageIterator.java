package com.adventnet.iam.iterators;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.google.protobuf.Message;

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

/**
 * Pages through the results of an API method, either in limit-sized windows of an offset/limit
 * call or in limit-sized chunks of a de-duplicated array first argument, and hands out one message
 * at a time.
 */
public class MessageIterator<K extends Message> implements Iterator<Message>
{

    private static final Logger LOGGER = Logger.getLogger(MessageIterator.class.getName());
    /**
     * Keyed by declaring class, method name, parameter count and parameter types, so each overload
     * has its own entry; shared across threads and accessed while holding its own lock.
     */
    private static HashMap<String, Method> iteratorCache = new HashMap(5);

    
    private static int limit = 1000;
    private Object proxy = null, args[] = null;
    private Method apiMethod = null;
    private boolean isArray = false;
    private List<Object> argArrayList = null; 
    private boolean hasNextInAPI = true;
    private int start = 0;
    private Collection<K> valueList = null;
    private int currentPosIdx = 0;

    
    /**
     * Iterates through all the messages fetched.
     *
     * @param proxy handles the method invocation
     * @param method abstract method, parent to the invoked method
     * @param args arguments to be iterated
     * @throws Exception
     */
    public MessageIterator(Object proxy,Method method, Object[] args) throws Exception
    {  

        this.proxy = proxy;
        this.args = args;
        // A null or empty args array, or a null first argument, selects offset/limit mode.
        if(args != null && args.length > 0 && args[0] != null && args[0].getClass().isArray())
        {
            isArray = true;
            Object[] array = (Object[])this.args[0];
            argArrayList = new ArrayList(array.length);
            for(Object o: array)
            {
                // Duplicates are dropped keeping first-seen order, so each value is sent to the
                // API once; contains makes this quadratic in the array length.
                if(!argArrayList.contains(o))
                {
                    argArrayList.add(o);
                }
            }
        }
       
        String methodName = method.getName();
        Class<?> declaringClass = method.getDeclaringClass();
        int plen = method.getParameterTypes() != null ? method.getParameterTypes().length : 0;
        // The key is built from the invoked method before any annotation remaps the target, so
        // later lookups skip the annotation entirely.
        String mtdKey = declaringClass.getName()+"."+methodName+"."+plen+"."+Arrays.toString(method.getParameterTypes());
        synchronized(iteratorCache){
            apiMethod = iteratorCache.get(mtdKey);
        }

        if(apiMethod == null){

            if(method.isAnnotationPresent(UseMessageIterator.class)){
                UseMessageIterator annotation = method.getAnnotation(UseMessageIterator.class);
                String itrMethod = annotation.name();

                if(IAMUtil.isValid(itrMethod)){

                    // A dotted name such as "a.b.C.m" splits at the last dot into class "a.b.C"
                    // and method "m"; without a dot only the method name changes.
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
                // Offset/limit mode looks for the same parameters plus two trailing ints; array
                // mode looks for the exact parameter list.
                argsC = new Class[isArray ? len : len + 2];

                for(int i=0;i<len;i++){
                    argsC[i] = pTypes[i];
                }
                if(!isArray){
                    argsC[len] = Integer.TYPE;
                    argsC[len+1] = Integer.TYPE;
                }
            }
            apiMethod = declaringClass.getDeclaredMethod(methodName, argsC);

            synchronized(iteratorCache){
                iteratorCache.put(mtdKey,apiMethod);
            }
        }
        // Fetches the first batch eagerly, so API errors surface from the constructor as
        // RuntimeException.
        findNext();
    }

    /**
     * Method to know if there are any new messages to be fetched.
     *
     * @return true if there are new object. False when there are no new objects to fetch.
     */
    @Override
    public boolean hasNext(){   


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
        // Can return true with nothing buffered when a batch came back empty or null, in which
        // case next() returns null; callers must tolerate null elements.
        return hasNextInAPI;
    }

    /**
     * Loads the next message and returns it.
     *
     * @return Next Message
     */
    @Override
    public K next(){    

        if(hasNext() && valueList != null && currentPosIdx < valueList.size())
        {

            // Assumes the API returned a List; any other Collection type fails with
            // ClassCastException.
            K result = ((List<K>) valueList).get(currentPosIdx);
            currentPosIdx++;
            return result;
        }
        return null;
    }

    /**
     * Fetches the next batch of elements, at most as many as the set 'limit'.
     */
    private void findNext()
    {   
        resetNextElements();    
        try
        {
            valueList = isArray ? findNextForArray() : findNextForLimit();
        }
        catch(Throwable e)
        {
           // Checked failures are wrapped because Iterator methods cannot throw them;
           // iterateAndGetResults catches the wrapper.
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

        int rem = argArrayList.size() - start;
        int tmplimit = limit;
        // With limit 1000 and 2500 unique values, calls cover 0-1000, 1000-2000, then 2000-2500; a
        // limit of zero divides by zero.
        int toIdx = rem / tmplimit > 0 ? (start + tmplimit) : argArrayList.size();
        int arrsize = toIdx - start;

        Object[] tArgs = new Object[args.length];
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
        // Array mode stops after the chunk reaching the end, whatever the response size.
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
            proxy = IAMProxy.getInstance();   
        }
        if(proxy instanceof InvocationHandler)
        {
            // The handler receives this iterator as its proxy argument, not a proxy object.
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

        // The first page starts at 0; later pages pass start+1, e.g. after 1000 results the offset
        // sent is 1001.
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
        // A short or empty page ends paging; a null or non-Collection response counts as size 0.
        if(tlen < tmplimit){
            hasNextInAPI = false;
        }
        return vos;
    }

    /**
     * Not supported - Throws UnsupportedOperationException
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("VO Iterator : remove method is not supported");
    }


    /**
    * @param proxy - iamproxy of method invoked
    * @param method - abstract method which was invoked
    * @param args - method args
    * @return Collection of message received
    */
    public static Collection<Message> iterateAndGetResults(InvocationHandler proxy ,Method method, Object[] args) throws IAMException
    {
        try
        {
            MessageIterator<Message> itr = new MessageIterator(proxy, method, args);
            Collection<Message> c = new ArrayList();
            for(;itr.hasNext();)
            {
                Message next = itr.next();
                if(next != null)
                {
                    c.add(next);
                }
            }
            // Null rather than an empty collection when nothing was returned.
            return c.size() > 0 ? c : null;
        }
        catch(Throwable ex)
        {
            // Only IAMExceptions other than Z101, direct or wrapped, propagate; Z101 and every
            // other failure are logged and yield null.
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
     * @param method MessageIterator to be fetched
     * @param args Args for the class Iterator.
     * @return Null if no Iterator Annotation is added.  Desired Iterator
     */
    public static Iterator<Message> getIterator(Method method, Object[] args) throws Exception {

        if (method.isAnnotationPresent(UseMessageIterator.class)) {
            UseMessageIterator annotation = method.getAnnotation(UseMessageIterator.class);
            // Only type "class" builds an iterator; name must be a class with a public constructor
            // matching the method's parameter types.
            if ("class".equals(annotation.type())) {

                return (Iterator<Message>) Class.forName(annotation.name())
                        .getConstructor(method.getParameterTypes())
                        .newInstance(args);
            }
        }
        return null;
    }

    /**
     * Message Iterator's method invocation type
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface UseMessageIterator {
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
    
    /**
     * Affects all instances and later fetches of running ones; reads elsewhere are not
     * synchronized.
     */
    public static synchronized void setMaxLimit(int l)
    {
        limit = l;
    }
    
    public static int getLimit()
    {
        return limit;
    }
    
}
