/*
 * Holds one location's base domain and two regexes built from its comma-separated equivalent base
 * domains. For "example.com,example.net", equivalentBasedomains becomes
 * "([^.]*example\.com$)|([^.]*example\.net$)". That form strips a trailing equivalent domain plus
 * any dot-free text just before it. domainRegex swaps [^.] for "." to give
 * "(.*example\.com$)|(.*example\.net$)", which matches a whole host name. When no equivalent
 * domains are set, both regex fields keep their initial value.
 */
package com.zoho.accounts.dcl;

import com.zoho.accounts.SystemResourceProto;

public class DCLBaseDomain {
    private String baseDomain = null; //NO I18N
    private String equivalentBasedomains = "$d"; //NO I18N
    private String domainRegex = "$d"; //NO I18N
    
    public DCLBaseDomain (SystemResourceProto.DCLocation location) {
        setBaseDomain(location.getBasedomain());
        String ebds = location.getEquivalentBasedomains();
        if(ebds != null && !ebds.isEmpty()) {
            String ebdregex="";//NO I18N

            for(String ebd : ebds.split(",")){ //NO I18N
                // String.replace is literal, so each "." becomes "\." and matches only a dot.
                // Every alternative ends in "|", so the trailing one is cut off below.
                ebdregex = ebdregex.concat("([^.]*"+ebd.replace(".", "\\.")+"$)|");//NO I18N
            }
            setEquivalentBasedomains(ebdregex.substring(0, ebdregex.length()-1));
            setDomainRegex(equivalentBasedomains.replace("[^.]", "."));
        }
    }

    public String getBaseDomain() {
        return baseDomain;
    }

    public void setBaseDomain(String baseDomain) {
        this.baseDomain = baseDomain;
    }

    public String getEquivalentBasedomains() {
        return equivalentBasedomains;
    }

    public void setEquivalentBasedomains(String equivalentBasedomains) {
        this.equivalentBasedomains = equivalentBasedomains;
    }

    public String getDomainRegex() {
        return domainRegex;
    }

    public void setDomainRegex(String domainRegex) {
        this.domainRegex = domainRegex;
    }
    
}
