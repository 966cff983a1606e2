package com.zoho.mqueue.producer;

/**
 * Callback is used to handle the producer send result.
 * Apart from apache kafka specific general MQueue details are included to capture them.
 */
public interface Callback {

    /**
     * This event is called from the producer send thread from the Mqueue Producer.
     *
     * @param metadata The metadata of record, if send was sucessful, otherwise metadata is null.
     * @param exception The exception occurred because of what the record was not sent.
     */
    public void onCompletion(ProducerRecord metadata, Exception exception);

}
