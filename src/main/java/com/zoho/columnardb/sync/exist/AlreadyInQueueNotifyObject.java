/*
 * A mutable hand-off record between a queued sync request and its waiting duplicates. It holds the
 * response, a "Waiting" or "Notified" status, error details and a fallback flag. It has no locking
 * of its own; AlreadyInQueue synchronizes on the instance when it notifies and waits.
 */
package com.zoho.columnardb.sync.exist;

public class AlreadyInQueueNotifyObject {

  private int response =0;
  private String notifyStatus = "Waiting";
  private String errorMessage = "";
  /**
   * Replaced as a whole by setErrorDetails, which stores the array reference it is given.
   */
  private Object[] sqlExceptionInfo = {-1,"",""};
  private boolean isMaterializeViewFallBack = false;

  public void setResponse(int response) {

    this.response = response;
  }

  public int getResponse() {

    return this.response;
  }

  public void setNotifyStatus(String notifyStatus) {
    this.notifyStatus = notifyStatus;
  }

  public String getNotifyStatus() {
    return this.notifyStatus;
  }

  public void setMaterializeViewFallBackStatus(
      boolean isMaterializeViewFallBack) {
    this.isMaterializeViewFallBack = isMaterializeViewFallBack;
  }

  public boolean isMaterializeViewFallBack() {
    return this.isMaterializeViewFallBack;
  }

  public void setErrorDetails(String errorMessage, Object[] sqlExceptionInfo) {
    this.errorMessage = errorMessage;
    this.sqlExceptionInfo = sqlExceptionInfo;
  }
  
  public String getErrorMessage() {
    return this.errorMessage;
  }
  
  public Object[] getSQLExceptionInfo() {
    return this.sqlExceptionInfo;
  }

}
