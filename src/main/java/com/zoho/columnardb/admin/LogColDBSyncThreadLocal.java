/*
 * Holds one ColDBSyncLog per thread. Because it is inheritable, a thread started by a thread that
 * set one sees the same object until clear removes it.
 */
package com.zoho.columnardb.admin;

public class LogColDBSyncThreadLocal
{
    private static ThreadLocal<ColDBSyncLog> colDBSyncLogThreadLocal = new InheritableThreadLocal<>();
   
    public static void setColDBSyncLogObj(ColDBSyncLog colDBSyncLogObj)
    {
        colDBSyncLogThreadLocal.set(colDBSyncLogObj);
    }
    
    public static ColDBSyncLog getColDBSyncLogObj()
    {
      return colDBSyncLogThreadLocal.get();
    }
    
    public static void clear()
    {
	colDBSyncLogThreadLocal.remove();
    }
}
