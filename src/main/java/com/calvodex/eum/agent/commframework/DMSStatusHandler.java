/*
 * Keeps the state of the DMS connection in static fields that are reached through static getters
 * and setters, so every caller in the process shares one copy. Only retryInvoked belongs to each
 * instance. MType pairs each message kind with an int code, and AgentStatus lists the states the
 * agent can be in.
 */
package com.calvodex.eum.agent.commframework;

public abstract class DMSStatusHandler {

  /**
   * Each constant stores its int code in the public final field value, which the private
   * constructor sets; these codes can be negative and are not the same as ordinal positions.
   */
  public enum MType {
	  EMPTY_KEY(-2), DCSWITCH_RECONNECT(-1),SESSION_CLOSE(-11),AUTH_FAIL(-5),ACKNOWLEDGEMENT(0),DOS_BLOCK(660),SERVICE_DOWN(670);
	  public final int value;
	  private MType(int vle) {
          value = vle;
      }
  }
    
  public enum AgentStatus {
      ACTIVE, AUTH_FAILED, DOS_TEMP, DOS_PERM, SERVICE_DOWN, ON_CONNECT_ERROR
  };
    
  /**
   * This is a plain int rather than an AgentStatus, and nothing here converts between the two.
   */
  private static int agentState;
  
  private static boolean dmsConnected = false;
  
  private static int retryTime = 0;
    
  private static int primaryDCRetryCount = 0;
    
  private static boolean primaryDC = false;
  
  /**
   * Like the other booleans here, it starts as false by Java's default.
   */
  private static boolean createNewSession;
  
  private static boolean agentDisconnect = false;
  
  /**
   * This is the only instance field, so each handler object tracks its own retry flag while all
   * other state is shared.
   */
  private boolean retryInvoked = false;

  public static int getAgentState() {
    return agentState;
  }

  public static void setAgentState(int agentState) {
    DMSStatusHandler.agentState = agentState;
  }

  public static boolean isDmsConnected() {
    return dmsConnected;
  }

  public static void setDmsConnected(boolean dmsConnected) {
    DMSStatusHandler.dmsConnected = dmsConnected;
  }

  public static int getRetryTime() {
    return retryTime;
  }

  public static void setRetryTime(int retryTime) {
    DMSStatusHandler.retryTime = retryTime;
  }

  public static int getPrimaryDCRetryCount() {
    return primaryDCRetryCount;
  }

  public static void setPrimaryDCRetryCount(int primaryDCRetryCount) {
    DMSStatusHandler.primaryDCRetryCount = primaryDCRetryCount;
  }

  public static boolean isPrimaryDC() {
    return primaryDC;
  }

  public static void setPrimaryDC(boolean primaryDC) {
    DMSStatusHandler.primaryDC = primaryDC;
  }

  public static boolean isCreateNewSession() {
    return createNewSession;
  }

  public static void setCreateNewSession(boolean createNewSession) {
    DMSStatusHandler.createNewSession = createNewSession;
  }

  public static boolean isAgentDisconnect() {
    return agentDisconnect;
  }

  public static void setAgentDisconnect(boolean agentDisconnect) {
    DMSStatusHandler.agentDisconnect = agentDisconnect;
  }

  public boolean isRetryInvoked() {
    return retryInvoked;
  }

  public void setRetryInvoked(boolean retryInvoked) {
    this.retryInvoked = retryInvoked;
  }

}
