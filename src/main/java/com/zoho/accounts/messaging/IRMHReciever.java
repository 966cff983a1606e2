/*
 * Declares a receiver that listens on given channels and hands each plain or pattern-matched
 * message to a callback until stopListener is called.
 */
package com.zoho.accounts.messaging;

public interface  IRMHReciever extends IRMH {
    void startBlockingMessageListener(String[] channels, RMHCallBack callBack);
    abstract class RMHCallBack {
        public abstract void onPatternMessage(String pattern, String channel, String message);
        public abstract void onMessage(String channel, String message);
    }
    void stopListener();
}
