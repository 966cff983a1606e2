/*
 * Joins a named consumer group on a stream under a given consumer name and ignores every message
 * it receives.
 */
package com.zoho.accounts.stream.impl;

import com.zoho.accounts.notification.IAMStreamConsumerGroup;

import java.util.Map;

public class DefaultStreamConsumerGroup extends IAMStreamConsumerGroup {

    public DefaultStreamConsumerGroup(String stream, String group, String consumer) {
        super(stream, group, consumer);
    }

    public void onMessage(Map<String, String> data) {
    }
    
}
