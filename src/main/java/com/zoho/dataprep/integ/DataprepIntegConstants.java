/*
 * Holds the string keys shared by the servlet and the adapters: the input_data parameter name and
 * its JSON fields, the path separator, and the configuration key that names the handler class.
 */
package com.zoho.dataprep.integ;

public interface DataprepIntegConstants {

  public static final String ZSOID = "zsoid";
  public static final String ACTION = "action";
  public static final String DP_ZSOID = "dataprepZsoid";
  public static final String URL_SEPERATOR = "/";
  /**
   * The value stored under this key is the fully qualified handler class name that the servlet
   * instantiates in init.
   */
  public static final String INTEG_HANDLER_KEY = "com.zoho.dataprep.integ.handler";
  public static final String INPUT_DATA = "input_data";
  public static final String ZUID = "zuid";
  public static final String FALSE = "false";
  public static final String SEND_ACTION = "integ.send.action";

}
