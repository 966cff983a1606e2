/*
 * Declares one callback method that receives P12Details from its caller.
 */
package com.zoho.pns.api;

import com.zoho.pns.common.P12Details;

public interface PnsP12CallbackListener {
 public void handlep12Expiry(P12Details p12);
}
