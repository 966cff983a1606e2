// Stand-in for the reports framework's Task: a unit of work run by a TransactionHandler.
package com.zoho.reports.framework.common;

public interface Task {
    Object execute(Object callBackData) throws Exception;
}
