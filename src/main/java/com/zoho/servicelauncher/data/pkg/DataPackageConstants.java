/*
 * Holds the shared paths under the server.dir system property, the license-file names with the
 * lib-to-logs directory pair used to back them up and restore them, and a helper that closes
 * several streams at once.
 */
package com.zoho.servicelauncher.data.pkg;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataPackageConstants {
  
  public static final String ACCOUNTS = "accounts";
  public static final String REPORTS = "reports";
  public static final String ADVENTNET_LIC_FILE = "AdventNetLicense.xml";
  /**
   * Every other path here is built from this value when the class loads, so server.dir must be set
   * before the class is first used.
   */
  public static final String SL_HOME = System.getProperty("server.dir") + File.separator;
  public static final String DB_HOME = SL_HOME + "pgsql" + File.separator;
  public static final String LOGS_DIR = SL_HOME + "logs" + File.separator;
  public static final String INSTALL_TXT_LOCATION = SL_HOME + "conf" + File.separator + "install.txt";
  public static final String METRACK_LOCATION = SL_HOME + File.separator + "metrack";
  
  /**
   * The key is the live license directory and the value is its backup directory. Backing up copies
   * each LIC_FILES entry from key to value, and restoring copies it from value to key.
   */
  public static final Map<String, String> LIC_DIR_MAP = new HashMap<>();
  public static final List<String> LIC_FILES = new ArrayList<>();
  static {
    LIC_DIR_MAP.put(SL_HOME + "lib" + File.separator, SL_HOME + "logs" + File.separator);
    LIC_FILES.add("StandardEvaluation.xml");
    LIC_FILES.add("product.dat");
    LIC_FILES.add("petinfo.dat");
  }
  
  /**
   * A null array and null elements are skipped. One try wraps the whole loop, so an IOException is
   * printed and the closeables after it are not closed.
   */
  public static void close(Closeable... closebles) {
    try {
      if(closebles != null) {
        for (Closeable close : closebles) {
          if (close != null) {
            close.close();
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
