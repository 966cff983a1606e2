// Smallest stand-in for the on-premise initial setup (com.adventnet.zoho.db.onpremise.qa, owned by the
// columnar part), only the member the launcher's BIService calls: a start is a pre-packaging start
// while <server home>/bin/prepackage.lock (made by the launcher's PreDataPkgHandler) exists.
package com.adventnet.zoho.db.onpremise.qa;

import java.io.File;

public class ZROPInitialSetup {

    public static boolean isPrePackaging() {
        return new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "prepackage.lock").exists();
    }
}
