/*
 * Hook AcsActionManager runs on its pool for notifyOnNoDevice operations.
 */
package com.zoho.acs.api;

public interface AcsCallbackInterface{
    void handleNoDevice(String user);
}
