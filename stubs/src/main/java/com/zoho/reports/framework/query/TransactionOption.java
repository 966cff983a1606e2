// Stand-in for the reports framework's TransactionOption: how a call joins, opens or avoids a transaction.
package com.zoho.reports.framework.query;

public enum TransactionOption {
    TXN_OPTIONAL, TXN_SHOULD_EXIST, TXN_SHOULD_NOT_EXIST, EXISTING_OR_CREATE_TXN, NEW_TXN_SUSPEND_IFEXISTING, NO_TXN_SUSPEND_IFEXISTING
}
