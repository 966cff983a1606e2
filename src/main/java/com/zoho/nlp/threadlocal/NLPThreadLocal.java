package com.zoho.nlp.threadlocal;

import com.zoho.nlp.trace.TraceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Threadlocal 
 *
 */
public class NLPThreadLocal 
{
    private static final Logger LOGGER = Logger.getLogger(NLPThreadLocal.class.getName());
    /**
     * Each thread sees its own attribute map, TraceManager and open/closed state, and none of them
     * is shared across threads.
     */
    private static ThreadLocal<Map<String,Object>> nlpAttributeMap;
    private static ThreadLocal<TraceManager> traceManager;
    private static ThreadLocal<Boolean> state;
    public static final Boolean OPEN = Boolean.TRUE;
    public static final Boolean CLOSE = Boolean.FALSE;
    
    static
    {
        // Every thread starts out CLOSE, so the accessors refuse to work until init() runs on that
        // thread.
        state = new ThreadLocal<Boolean>(){

            @Override
            protected Boolean initialValue()
            {
                return CLOSE;
            }
        };
        traceManager = new ThreadLocal<TraceManager>(){

            @Override
            protected TraceManager initialValue()
            {
                // After cleanAll() removes the value, the next get() builds a fresh TraceManager
                // here.
                return new TraceManager();
            }
        };

        nlpAttributeMap = new ThreadLocal<Map<String,Object>>(){

            @Override
            protected Map<String,Object> initialValue()
            {
                return new HashMap<>();
            }
        };
    }
    /**
     * Initializes nlp threadlocal variables cabability feature.
     * It cannot be initialized twice. It marks the state as Open only if it is closed.
     */
    public static void init() {
        // Calling init() on an already open thread does not reopen it. It closes it and keeps the
        // old attributes, so the sequence open, init, init ends open with empty maps.
        if (isInitialized()) {
            LOGGER.log(Level.SEVERE, "NLPThreadLocal is not closed properly, It will be closed for this request");
            state.set(CLOSE);
        } 
        else 
        {
            state.set(OPEN);
            // Clearing after opening drops anything an earlier request left on a reused thread.
            cleanAll();
        }
    }
    /**
     * Sets the TraceManager.
     * @param traceManager the traceManager to set
     */
    public static void setTraceManager(TraceManager traceManager) {
        if (isInitialized()) {
            NLPThreadLocal.traceManager.set(traceManager);
        } else {
            LOGGER.log(Level.SEVERE, "NLPThreadLocal not Initialized");
        }
    }
    
    /**
     * while the nlpattribute map already contains an entry for the same key, replaces the old value with set object
     * @param key 
     * @param value 
     */
    public static void setAttribute(String key, Object value) {
        if (isInitialized()) {
            // The HashMap replaces any earlier value stored under the same key.
            nlpAttributeMap.get().put(key, value);
        } else {
            LOGGER.log(Level.SEVERE, "NLPThreadLocal not Initialized");
        }
    }
    /**
     * checks for entry in map corresponding to key passed 
     * @param key 
     */
    public static Boolean hasAttribute(String key) {
        // Returns false while closed, even if the key is still in the map.
        if (isInitialized() && nlpAttributeMap.get().containsKey(key)) {
            return true;
        }
        return false;
    }
    /**
     * removes the key,value pair with the corresponding key
     * @param key 
     */
    public static void removeAttribute(String key) {
        if (isInitialized() && nlpAttributeMap.get().containsKey(key)) {
            nlpAttributeMap.get().remove(key);
        }
    }
    /**
     * Gets the TraceManager.
          * @return 
     */
    public static TraceManager getTraceManager() {
        if (isInitialized()) {
            return traceManager.get();
        } else {
            LOGGER.log(Level.SEVERE, "NLPThreadLocal not Initialized");
            // Callers get null whenever this thread is closed, so they must check for it.
            return null;
        }
    }
    /**
     * returns the object in map corresponding to key . If it does not exist returns null
     * @param key 
     * @return 
     */
    public static Object getAttribute(String key) {
        if(isInitialized()) {
            return nlpAttributeMap.get().get(key);
        } 
        else {
            LOGGER.log(Level.SEVERE, "NLPThreadLocal not Initialized");
        }
        return null;
    }
    
    /**
     * Cleans up or resets the threadlocals associated in this class.
     */
    private static void cleanAll(){
        // remove() rather than set() lets the next get() rebuild through initialValue().
        traceManager.remove();
        nlpAttributeMap.remove();
    }
    
    /**
     * Closes the nlp threadlocal and sets the state to Close. 
     * Now it can be opened again.
     */
    public static void close(){
        // Safe to call on a thread that was never opened, and a later init() can open it again.
        state.set(CLOSE);
        cleanAll();
    }
     /**
     * It checks whether initialization is set earlier for this request? Returns true if it is initialized.
     * Returns false if it is not initialized or closed.
     *
     * @return boolean
     */
    private static boolean isInitialized(){
        // state is never null here, because initialValue gives CLOSE and only OPEN or CLOSE are
        // ever set.
        if(state.get().equals(OPEN)){
            return true;
        } else{
            return false;
        }
    }
    /**
     * Returns the state of the threadlocal variables
     * @return
     */
    public static Boolean getState() {
        return state.get();
    }
}
