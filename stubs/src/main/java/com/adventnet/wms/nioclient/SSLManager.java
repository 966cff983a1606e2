// Stand-in for the WMS NIO client's SSLManager: keeps the host names a TLS connection may go to.
package com.adventnet.wms.nioclient;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SSLManager {

    private static final Set<String> VALID_DOMAINS = Collections.synchronizedSet(new HashSet<>());

    public static void setValidDomains(String domains) {
        VALID_DOMAINS.clear();
        if (domains != null) {
            VALID_DOMAINS.addAll(Arrays.asList(domains.split(",")));
        }
    }

    /**
     * TLS goes through the JDK's default trust store, so there is nothing more to set up.
     */
    public static void initializeClientManager() {
    }

    public static boolean isValidDomain(String host) {
        return VALID_DOMAINS.isEmpty() || VALID_DOMAINS.contains(host) || VALID_DOMAINS.stream().anyMatch(d -> d.startsWith(host + ":"));
    }
}
