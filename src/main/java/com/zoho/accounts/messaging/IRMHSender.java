/*
 * Declares a sender that publishes an IAMNotification protobuf message to a channel and returns a
 * long. It also marks the init without a port as deprecated.
 */
package com.zoho.accounts.messaging;

import com.zoho.resource.RedisMessageProto;

public interface IRMHSender extends IRMH {
    long sendMessage(String channel, RedisMessageProto.IAMNotification message);
    @Override
    @Deprecated
    void init(String host,int poolSize);
    @Override
    void init(String host, int poolSize, int port);
}
