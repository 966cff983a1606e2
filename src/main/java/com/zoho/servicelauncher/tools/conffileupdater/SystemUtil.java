/*
 * Holds process-wide output and error streams that start as System.out and System.err. init sets
 * them once, and later calls only log and return.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>SystemUtil.java</code>
 * 
 * 
 */

public class SystemUtil
{
  public static Logger logger = Logger.getLogger(SystemUtil.class.getName());
  
  public static PrintStream cout = System.out;
  public static PrintStream cerr = System.err;

  /**
   * Guards init so the streams are captured only on the first call.
   */
  private static boolean initialized = false;

  /**
   * The static streams of <code>SystemUtil</code> will be initialized using
   * this method call.
   */

  public static void init()
  {
	if (initialized)
	{
	  logger.log(Level.ALL,"SystemUtil class is already initialized");
	  return;
	}

	cout = System.out;
	cerr = System.err;

	initialized = true;
  }
}
