/*
 * Counts events in memory and a background daemon thread writes them to Redis hashes about every
 * ten seconds. Each count is keyed as "instance@stat". Instances whose name contains one of six
 * suffixes (such as "_AgentCalls" or "_OPERATIONSTATS") go to a per-day hash with a "total" field;
 * all other instances go to one shared hash. Any count call starts the thread if it is not
 * running, but only after setHostAndPort has supplied a host and port. stopRedisStats drops
 * further counts until startRedisStats is called.
 */
package com.zoho.resource.redis;

import com.zoho.resource.cluster.RedisNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisStats {

    /**
     * Counts buffered since the last flush, summed per "instance@stat" key; values can be negative
     * because decrement adds -1.
     */
    private static ConcurrentHashMap<String, Long> statsMap = new ConcurrentHashMap<String, Long>();

    /**
     * Snapshot the monitor thread takes of statsMap before writing to Redis, so callers can keep
     * counting into a cleared statsMap while the write runs.
     */
    private static ConcurrentHashMap<String, Long> statsMapDump;

    /**
     * Ten seconds: the longest the monitor thread waits between flushes.
     */
    private static final long SLEEP_TIME = 10*1000l;

    /**
     * Set once the thread is started, and also by stopRedisStats so that count calls do not try to
     * start it again.
     */
    private static Boolean inited = false;

    private static Boolean runCtrl = true;

    /**
     * While true, every count call returns without recording anything.
     */
    private static Boolean haltmode = false;

    private static final Logger LOGGER = Logger.getLogger(RedisStats.class.getName());

    private static String host = null;

    /**
     * Shared hash for instances that are not date-scoped; each field is the full "instance@stat"
     * name.
     */
    private static String keyName = "REDIS_STATS_MONITOR";

    private static int port = -1;

    private String instanceName = null;

    private static ConcurrentHashMap<String, RedisStats> instanceMap = new ConcurrentHashMap<>();

    /**
     * The monitor thread waits on this between flushes; a notifyAll on it cuts the wait short.
     */
    private static final Object WAITOBJ = new Object();

    private static Thread monitorThread = null;

    /**
     * No notify is sent, so the loop ends only when its current wait times out, which takes up to
     * SLEEP_TIME. Counts buffered since the last flush are not written.
     */
    public static void stopRedisStats(){
        runCtrl = false ;
        inited = true;
        haltmode = true;
    }

    /**
     * Clears both flags so the next count call runs initializeStatsThread, which sets runCtrl back
     * to true. A thread still inside its wait then keeps looping instead of exiting.
     */
    public static void startRedisStats(){
        inited = false;
        haltmode = false;
    }

    public RedisStats(String instance){
        this.instanceName = instance;
    }

    /**
     * Synchronized, so simultaneous first count calls start at most one thread. Without a host and
     * port it returns with inited still false, so every later count call tries again.
     */
    static synchronized void initializeStatsThread(){
        try {
            if (inited) {
                return;
            }
                if (host  == null || port == -1) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "INIT STATS IP/PORT first");
                    }
                    return;
                }
                runCtrl = true;
                if (monitorThread == null) {
                    monitorThread = new Thread(MONITORRUNNABLE);
                    monitorThread.setName("STATS MONITOR (REDIS BASED)");
                    monitorThread.setDaemon(true);
                    monitorThread.start();
                }
                inited = true;

            LOGGER.log(Level.WARNING,"@@@$Started REDIS stats thread");

        }catch (Exception e){
            LOGGER.log(Level.WARNING,"@@@$exception during starting redis stats",e);
        }
    }

    /**
     * Once the thread is started, new values are ignored. Otherwise the values are stored, and
     * clearing inited makes the next count call run initializeStatsThread.
     */
    public static void setHostAndPort(String h, int p){
        if(((host != null && host.equals(h)) && port ==p) || inited){
            return ;
        }
        host = h ; port = p;
        runCtrl = false;

        try{
            if(inited){
               synchronized (WAITOBJ){
                   WAITOBJ.notifyAll();
               }
            }
        }catch (Exception e){
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "@@@$error in notify at stats reinit", e);
            }        }
        inited = false;
    }


    private static final Runnable MONITORRUNNABLE = new Runnable() {
        @Override
        public void run() {
            while (runCtrl) {

                try {
                    synchronized (statsMap) {
                        statsMapDump = new ConcurrentHashMap<String, Long>();
                        statsMapDump.putAll(statsMap);
                        statsMap.clear();
                    }
                    synchronized (statsMapDump) {
                        String statKeyName = null;
                        RedisNode cacheNode = null;
                        HashMap<String, ArrayList<String>> instanceKeyMap = new HashMap<String, ArrayList<String>>();
                        for (String statname : statsMapDump.keySet()) {
                            // Instance is the text before the first "@"; for example,
                            // "acme_AgentCalls@UserAPI@GET@200" groups under "acme_AgentCalls".
                            String instName = statname.split("@")[0];
                            if (!instanceKeyMap.containsKey(instName)) {
                                instanceKeyMap.put(instName, new ArrayList<String>());
                            }
                            instanceKeyMap.get(instName).add(statname);

                        }
                        for (String inst : instanceKeyMap.keySet()) {
                            cacheNode = null; statKeyName = null ;
                            // Date-scoped branch. For the example above, the hash is
                            // "<yyyy-MM-dd>_acme_AgentCalls" and the field is "UserAPI@GET@200":
                            // the stat name split on the instance name, with its leading "@"
                            // dropped.
                            if (inst.contains("_AgentCalls") || inst.contains("_SERVICESTATS") || inst.contains("_IAM3calls") ||inst.contains("_DCLcalls") || inst.contains("_AgentCache") || inst.contains("_OPERATIONSTATS")) {

                                statKeyName = getTime() + "_" + inst;
                                long tot = 0;
                                // The node is picked by hashing the key, which clearKeys also
                                // does, so deletes reach the same node.
                                cacheNode = (RedisNode)JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.STATS_POOL,statKeyName);
                                for (String statname : instanceKeyMap.get(inst)) {
                                    tot += statsMapDump.get(statname);
                                    cacheNode.hincrby(statKeyName, statname.split(inst)[1].substring(1), statsMapDump.get(statname));
                                }
                                // "total" grows by the sum of this flush's counts for the
                                // instance.
                                cacheNode.hincrby(statKeyName, "total", tot);
                            } else {
                                cacheNode = (RedisNode)JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.STATS_POOL,keyName);
                                statKeyName = keyName;
                                for (String statname : instanceKeyMap.get(inst)) {

                                    cacheNode.hincrby(statKeyName, statname, statsMapDump.get(statname));
                                }
                            }
                        }
                        statsMapDump.clear();
                    }
                }catch(Exception e){
                    LOGGER.log(Level.WARNING,"Error in stats monitor",e);
                }
                try{
                    synchronized (WAITOBJ){
                        WAITOBJ.wait(SLEEP_TIME);
                    }
                }catch(Exception e){
                    LOGGER.log(Level.WARNING,"error in sleeping",e);
                }
            }
            // Cleared so that a later initializeStatsThread can create a new thread.
            monitorThread = null;
        }
    };


    /**
     * Returns the one object per name, creating it on first use; the static stat methods call this
     * only so the name is registered.
     */
    public static RedisStats getInstance(String instanceName){
        if(!instanceMap.containsKey(instanceName)){
            synchronized (instanceMap){
                instanceMap.put(instanceName,new RedisStats(instanceName));
            }
        }
        return instanceMap.get(instanceName);
    }

    public void decrement(String statname){
        decrStats(instanceName+"@"+statname);

    }

    /**
     * Returns this so calls can be chained.
     */
    public RedisStats increment(String statname){
        incrStats(instanceName + "@" + statname);
        return this;
    }

    /**
     * The API name is cut to the text before its first "API" plus "API" (for example, "UserAPIv2"
     * becomes "UserAPI"). A null instance becomes "null" and the name is lowercased. A non-null
     * state counts under "_AgentCalls" as api@method@state; a null state counts under
     * "_SERVICESTATS" as api@method.
     */
    public static void serviceStats(String instanceName, String apiName, String method, String state){

        try {
            if(apiName.contains("API")) {
                apiName = apiName.split("API")[0] + "API";
            }
            if(instanceName==null){
                instanceName = "null";
            }
            instanceName = instanceName.toLowerCase();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "API or Service Name incorrect ", e);
        }

        String statname = null;
        if(state!=null){
            instanceName = instanceName +"_AgentCalls"; //Raw Data for APIs
            statname = apiName + "@" + method + "@" + state;
        }
        if(state == null){
            instanceName = instanceName +"_SERVICESTATS";
            statname = apiName + "@" + method;
        }
        RedisStats.getInstance(instanceName);
        RedisStats.incrStats(instanceName + "@" + statname);
    }

    /**
     * The instance name is used as given, not lowercased. It lands in a per-day hash only if it
     * already contains one of the flush loop's suffixes, such as "_IAM3calls".
     */
    public static void accountsStats(String instanceName, String serviceName, String state){
        String statname = null;
        if(serviceName==null){statname = state;}
        else if(serviceName!=null){statname = serviceName+"@"+state;}
        RedisStats.getInstance(instanceName);
        RedisStats.incrStats(instanceName + "@" + statname);
    }

    /**
     * Counted in a per-day "<service>_OPERATIONSTATS" hash, with the API name shortened as in
     * serviceStats.
     */
    public static void operationStats(String serviceName, String apiName, String method, String msg){
        if(serviceName==null){serviceName = "null";}
        String instance = serviceName.toLowerCase()  + "_OPERATIONSTATS";
        if(apiName.contains("API")){
            apiName = apiName.split("API")[0] + "API";
        }
        String stat = apiName + "@" + method + "@" + msg ;
        RedisStats.getInstance(instance);
        RedisStats.incrStats(instance + "@" + stat);
    }

    /** A Redis message sent: its method, and how many servers received it, under "MESSAGING_PUBLISH". */
    public static void publishStats(String method, long receivers){
        // "MESSAGING_PUBLISH" contains none of the date suffixes, so both counters go to the
        // shared hash; the receiver counter grows by the receiver count, not by one.
        String instance = "MESSAGING_PUBLISH";
        RedisStats.getInstance(instance);
        RedisStats.incrStats(instance + "@" + method);
        RedisStats.incrStatsBy(instance + "@" + method + "@receivers", receivers);
    }

    /** A Redis message handled by a service, under "<service>_MESSAGING_SUBSCRIBE" as the method. */
    public static void subscribeStats(String serviceName, String method){
        // String.valueOf turns a null service into "null"; this instance matches no date suffix,
        // so it goes to the shared hash.
        String instance = String.valueOf(serviceName).toLowerCase() + "_MESSAGING_SUBSCRIBE";
        RedisStats.getInstance(instance);
        RedisStats.incrStats(instance + "@" + method);
    }

    /** A notification added to a service's stream, under "<stream>_NOTIFICATIONS" as the method. */
    public static void notificationStats(String streamName, String method){
        String instance = String.valueOf(streamName).toLowerCase() + "_NOTIFICATIONS";
        RedisStats.getInstance(instance);
        RedisStats.incrStats(instance + "@" + method);
    }

    public void incrementBy(String statname,long value){
        incrStatsBy(instanceName + "@" +statname,value);
    }

    /**
     * Buffers one count; merge adds to an existing total or creates the key with 1.
     */
    private static void incrStats(String statname){
        if(!haltmode) {
            if (!inited) {
                initializeStatsThread();
            }
            statsMap.merge(statname, 1l, Long::sum);
        }
    }


    private static void incrStatsBy(String statname, long value) {
        if(!haltmode) {
            if (!inited) {
                initializeStatsThread();
            }
            statsMap.merge(statname, value, Long::sum);
        }
    }

    /**
     * Same path as incrStats with a delta of -1.
     */
    private static void decrStats(String statname){
        if(!haltmode) {
            if (!inited) {
                initializeStatsThread();
            }
            statsMap.merge(statname, -1l, Long::sum);
        }
    }


    /**
     * Builds the per-day key names for each service and deletes each on its own node. Because only
     * DLServer takes the first branch, "Accounts" gets its IAM3 and AgentCache keys plus its
     * AgentCalls and SERVICESTATS keys.
     */
    public void clearKeys(String date, ArrayList<String> services){
        // A null date or an empty list only logs; nothing is deleted.
        if(date == null || services.size() == 0){
            LOGGER.log(Level.SEVERE,"Cannot Clear Null key ",date);
        }
        else{
            try{
                ArrayList<String> keystodel = new ArrayList<>();
                for(String service:services.toArray(new String[services.size()])){
                    String key = date+"_"+service;
                    if(service.equals("Accounts"))
                    {
                        keystodel.add(key+"_IAM3calls");
                        // These two cache keys carry no service prefix, only the date.
                        keystodel.add(date+"_IAM3-Server_AgentCache");
                        keystodel.add(date+"_IAM3_AgentCache");
                    }
                    if(service.equals("DLServer"))
                    {
                        keystodel.add(key+"_DCLcalls");
                    }
                    else
                    {
                        keystodel.add(key+"_AgentCalls");
                        keystodel.add(key+"_SERVICESTATS");
                    }
                }
                // Each key is deleted on the node chosen by hashing that key.
                for(String delKey : keystodel){
                    RedisNode cacheNode = (RedisNode)JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.STATS_POOL,delKey);
                    cacheNode.del(delKey);
                }
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE,"Could not clear keys for the date ", date);
            }
        }
    }

    /**
     * Deletes a single key on the node that hashes it, as the flush loop does when writing.
     */
    public void clearKeys(String key){
        if(key == null){
            LOGGER.log(Level.SEVERE,"Cannot Clear Null key ");
        }
        else{
            try{
                RedisNode cacheNode = (RedisNode)JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.STATS_POOL,key);
                cacheNode.del(key);

            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE,"Could not clear keys in Redis Stats ");
            }
        }
    }


    /**
     * Uses the current day in the default time zone at flush time, so counts recorded just before
     * midnight can land in the next day's hash.
     */
    private static String getTime(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return dateFormat.format(date);
    }


}
