/*
 * Turns one LDAP directory entry, given as a map keyed by attribute names such as givenName, sn
 * and mail, into a user record. VO's initialize runs first, then each attribute is copied as a
 * String. The fields are package-private, so classes in this package can read them directly.
 */
package com.adventnet.iam;

import java.util.Map;

/**
 * VO class for LDAPUser
 */

public class LDAPUser extends VO
{
    String country = null;
    String firstName = null;
    String lastName = null;
    String fullName = null;
    String principalName = null;
    String displayName = null;
    String accountControl = null;
    String emailId = null;
    
    public LDAPUser ()
    {
        
    }
    
    public LDAPUser (Map<String, Object> map)
    {
        super(map);
        initialize(map);
    }
    
    public void initialize (Map<String, Object> map)
    {
        super.initialize(map);
        // Keys are directory attribute names, not the upper-case column names the other records
        // use. Each value must be a String for the cast to succeed.
        this.firstName = (String)map.get("givenName");
        this.lastName = (String)map.get("sn");
        this.fullName = (String)map.get("name");
        this.principalName = (String)map.get("userPrincipalName");
        this.accountControl = (String)map.get("userAccountControl");
        this.country = (String)map.get("c");
        this.emailId = (String)map.get("mail");
        // Falls back to the "email" attribute only when "mail" is missing or null.
        if(this.emailId == null)
        {
            this.emailId = (String)map.get("email");
        }
        this.displayName = (String)map.get("displayName");
    }
    
    public String getCountry()
    {
        return this.country;
    }
    
    public String getFirstName ()
    {
        return this.firstName;
    }
    
    public String getLastName ()
    {
        return this.lastName;
    }
    
    public String getFullName ()
    {
        return this.fullName;
    }

    public String getPrincipalName()
    {
        return this.principalName;
    }
    
    /**
     * A numeric value with the ACCOUNTDISABLE flag (0x2) set counts as disabled. Any other value,
     * including null, counts as enabled.
     */
    public boolean isAccountEnabled()
    {
        if(this.accountControl == null)
        {
            return true;
        }
        try
        {
            // Example: "514" gives 514 & 2 = 2, so the account is disabled; " 512 " is trimmed to
            // 512, and 512 & 2 = 0, so it is enabled.
            return (Integer.parseInt(this.accountControl.trim()) & 2) == 0;
        }
        catch(NumberFormatException e)
        {
            return true;
        }
    }
    
    public String getEmailId()
    {
        return this.emailId;
    }
    
    public String getDisplayName()
    {
        return this.displayName;
    }
}
