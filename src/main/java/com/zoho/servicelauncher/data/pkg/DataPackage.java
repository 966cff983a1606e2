/*
 * Command-line entry point. It picks a packaging step from the first argument and runs it, passing
 * the second argument as the product name. Any failure, including having fewer than two arguments,
 * prints the stack trace and exits with status 1.
 */
package com.zoho.servicelauncher.data.pkg;

public class DataPackage {
  
  enum Task {
    PRE_PKG,PKG,POST_PKG
  }
  
  public static void main(String[] args) throws Exception {
    try {
      getHandler(args).handle(args[1]);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
  
  private static DataPkgHandler getHandler(String[] args) throws DataPkgException {
    // The match is exact and case-sensitive against the Task names, so "pre_pkg" is rejected with
    // DataPkgException.
    if (args[0] != null && args[0].equals(Task.PRE_PKG.toString())) {
      return new PreDataPkgHandler();
    }
    else if (args[0] != null && args[0].equals(Task.POST_PKG.toString())) {
      return new PostDataPkgHandler();
    }
    else if (args[0] != null && args[0].equals(Task.PKG.toString())) {
      return new DataPkgWaiter();
    }
    else {
      throw new DataPkgException(new IllegalArgumentException("Invalid Argument passed;\n Usage: java DataPackage [PRE_PKG/POST_PKG]"));
    }
  }
}
