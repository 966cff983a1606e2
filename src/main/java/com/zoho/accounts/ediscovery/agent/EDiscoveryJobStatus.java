/*
 * eDiscovery job stages, each with a numeric code; export stages use the 100s and import stages
 * the 200s.
 */
package com.zoho.accounts.ediscovery.agent;

public enum EDiscoveryJobStatus{
    WAITING(0),
    STARTED(1),
    SQL_EXPORT(101),
    FILE_EXPORT(102),
    EXPORT_POST_PROCESS(103),

    SQL_IMPORT(201),
    SQL_POST_PROCESS(202),
    FILE_IMPORT(211),
    IMPORT_POST_PROCESS(221),

    COMPLETED(500);

    int code;

    EDiscoveryJobStatus(int code){
        this.code = code;
    }

    public int getCode(){
        return code;
    }
}
