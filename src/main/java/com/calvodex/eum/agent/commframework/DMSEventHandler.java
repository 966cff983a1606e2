/*
 * Receives the socket library's connection callbacks and turns each into a recovery step using the
 * shared status in DMSStatusHandler. Ping and pong callbacks toggle the connected flag, and
 * responses go to DMSClient.HandleResponse. Errors and disconnects cancel any pending DMSReconnect
 * job before scheduling a reconnect. The agent state the server last reported decides the wait:
 * fixed waits for a temporary block or service outage, a growing wait on connect errors, and no
 * retry after an auth failure or permanent block.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.calvodex.eum.util.EUMLog;

import java.util.Date;

public class DMSEventHandler extends DMSStatusHandler implements HttpRequestEventListener {

    @Override
    public void onConnectError(HttpRequestWrapper req) {
        EUMLog.log("SYSOUT", "[ WMS ] [ ON CONNECT ERROR ] " + req);
        try{
            DMSClient.setAgentState(AgentStatus.ON_CONNECT_ERROR.ordinal());
            DMSReconnect.interruptReconnectThread();
            DMSReconnect.setDmsReconnect(null);
            if(!isDmsConnected()){
                DMSDomainHandler.getInstance().changeDC();
            }
            EUMLog.log("SYSOUT", "[ WMS ] [ RECONNECT THREAD INITIATED] ");
            retryOnIncrementalTime(15000, 1000*60);
        }catch (Exception ex){
            EUMLog.log("SYSOUT", "[ WMS ] [ ERROR DURING ON CONNECT ERROR HANDLING] ");
        }
    }

    @Override
    public void onReadTimeout(HttpRequestWrapper req) {
        EUMLog.log("SYSOUT", "[ WMS ] [ ON READ TIMEOUT ] " + req);
        DMSReconnect.interruptReconnectThread();
        DMSReconnect.setDmsReconnect(null);
        invokeRetry(true);
    }

    @Override
    public void onConnect(HttpRequestWrapper req) {
        EUMLog.log("SYSOUT", "[ WMS ] [ ON CONNECT ] " + req);
    }

    @Override
    public void onSubmit(HttpRequestWrapper req) {
        setAgentState(AgentStatus.ACTIVE.ordinal());
        EUMLog.log("SYSOUT", "[ WMS ] [ ON SUBMIT ] " + req);
    }

    @Override
    public void onSubmitError(HttpRequestWrapper req) {
        EUMLog.log("SYSOUT", "[ WMS ] [ ON SUBMIT ERROR ] " + req);
        invokeRetry(true);
    }

    @Override
    public void onResponse(HttpRequestWrapper req) {
        try {
            synchronized (this) {
                String response = req.getResponse().getResponseString();
                if (!response.isEmpty()) {
                    // mask database password values before logging
                    String repLog = response.replaceAll("(\\s*?[^~,]+dbpw[^~,]+\\s*?:\\s*?)[^~,]+,?", "$1\"******\"");
                    EUMLog.log("SYSOUT", "[ WMS ] [ ON RESPONSE ] , Time : " + System.currentTimeMillis() + " " + new Date() + " RESPONSE : " + repLog + " RESPONSE HEADERS " + req.getResponse().getResponseHeaders());
                }
                DMSClient.getInstance().HandleResponse(response);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResponseError(HttpRequestWrapper req) {
        EUMLog.log("SYSOUT", "[ WMS ] [ ON RESPONSE ERROR ]  , " + req);
        invokeRetry(true);
    }


    @Override
    public void onWriteRefill(HttpRequestWrapper httpRequestWrapper) {
    }

    @Override
    public void onDisconnect(HttpRequestWrapper req) {
        try{
            EUMLog.log("SYSOUT", "[ WMS ] [ ON DISCONNECT ] " + req);
            int agentStatus = DMSClient.getAgentState();
            DMSReconnect.interruptReconnectThread();
            DMSReconnect.setDmsReconnect(null);
            if (isCreateNewSession()) {
                DMSClient.getInstance().initializeConnectivity();
            } else if (agentStatus == AgentStatus.DOS_TEMP.ordinal()) {
                invokeRetryOnNewThread(1000 * 60);
            } else if (agentStatus == AgentStatus.SERVICE_DOWN.ordinal()) {
                invokeRetryOnNewThread(1000 * 60 * 5);
            } else if(!(agentStatus == DMSStatusHandler.AgentStatus.DOS_PERM.ordinal() || agentStatus == DMSStatusHandler.AgentStatus.ON_CONNECT_ERROR.ordinal() || agentStatus == DMSStatusHandler.AgentStatus.AUTH_FAILED.ordinal()) && !isAgentDisconnect()){
                invokeRetry(false);
            }
            if(isAgentDisconnect() && !(agentStatus == DMSStatusHandler.AgentStatus.DOS_PERM.ordinal() || agentStatus == DMSStatusHandler.AgentStatus.ON_CONNECT_ERROR.ordinal() || agentStatus == DMSStatusHandler.AgentStatus.AUTH_FAILED.ordinal())){
                EUMLog.log("SYSOUT", "[ WMS ] [ CLOSING ] [ OLDER SESSION ] ");
                setAgentDisconnect(false);
            }
        }catch (Exception ex){
            EUMLog.log("SYSOUT", "[ WMS ] [ ERROR DURING ON DISCONNECT] ");
        }
    }

    @Override
    public void onPingSent(HttpRequestWrapper httpRequestWrapper) {
        EUMLog.log("SYSOUT", "[ WMS ] [ PING ] [ SEND ] ");
        setDmsConnected(false);
    }

    @Override
    public void onPongReceived(HttpRequestWrapper httpRequestWrapper, byte[] bytes) {
        try {
            EUMLog.log("SYSOUT", "[ WMS ] [ PONG ] [ RECEIVED ] ");
            DMSClient.getInstance().handlePongResponse();
        }catch (Exception ex){
            EUMLog.log("SYSOUT", "[ WMS ] [ ERROR ] [ OCCURED ] [ PONG RESPONSE HANDLER ] ");
        }
    }

    /**
     * The retryInvoked flag lets only the first caller start a reconnect; later callers log and
     * return.
     */
    private void invokeRetry(boolean delay) {
        try {
            synchronized (this){
                if (!isRetryInvoked()) {
                    EUMLog.log("SYSOUT", "[ WMS ] [ INVOKING RETRY REQUEST ] ");
                    if (delay)
                        DMSClient.handleDisconnect();
                    else
                        DMSClient.handleDisconnectWithOutDelay();
                    setRetryInvoked(true);
                    EUMLog.log("SYSOUT", "[ WMS ] [ INVOKING RETRY REQUEST FLAG SET TO TRUE] ");
                } else {
                    EUMLog.log("SYSOUT", "[ WMS ] [ INVOKING RETRY ] [ ALREADY INITIALED ] ");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("SYSOUT", "[ WMS ] [ INVOKING RETRY REQUEST ] [ ERROR ] " + ex.getMessage());
        }
    }

    /**
     * Blocks the calling thread for the delay, then reconnects without any further delay.
     */
    public void invokeRetryOnTimeInterval(long milliSec) {
        try {
            Thread.sleep(milliSec);
            invokeRetry(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void invokeRetryOnNewThread(long milliSec) {
        new Thread(() -> {
            invokeRetryOnTimeInterval(milliSec);
        }).start();
    }

    /**
     * Starting from 0, the waits are 15 s, 30 s, 45 s and 60 s, then stay at 60 s because the
     * limit is no longer above the current time. An acknowledgement resets the wait to 0.
     */
    public void retryOnIncrementalTime(int incMilliSec, int incTill) {
        int retryTime = getRetryTime();
        if(incTill > retryTime) {
            retryTime = retryTime + incMilliSec;
            setRetryTime(retryTime);
        }
        invokeRetryOnNewThread(retryTime);
    }
}
