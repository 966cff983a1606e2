/*
 * Parses dotted version strings of one to three numeric parts, such as 2 or 1.10.3, and orders
 * them numerically part by part. parse rejects null and any string that VERSION_REGEX does not
 * match. The private constructor then splits the string at its first and second dots into major,
 * minor and patch, and leaves absent parts null.
 */
package com.zoho.accounts.internal;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> 
{
    private String version;
    private String major ;
    private String minor ;
    private String patch ;

    public static final Pattern VERSION_REGEX = Pattern.compile("^[1-9]([0-9]*)((\\.)[0-9]+){0,2}");

    private Version(String version) 
    {
        this.version = version;
        int dotIndex = version.indexOf('.');
        if(dotIndex != -1)
        {
            this.major = version.substring(0,dotIndex);
            version = version.substring(dotIndex+1);
            dotIndex = version.indexOf('.');
            
            if(dotIndex != -1)
            {
                this.minor = version.substring(0,dotIndex);
                this.patch = version.substring(dotIndex+1);    
            }
            else
            {
                this.minor = version;                
            }
        }
        else
        {
            this.major = version;
        }     
    }

    public static Version parse(String version)
    {
        if(version == null)
        {
            throw new RuntimeException("Version is NULL"); 
        }
        
        if(!Version.isValidVersion(version))
        {
            throw new RuntimeException("Invalid Version Specified"); 
        }
         
        return new Version(version);
    }
    
    public static boolean isValidVersion(String version)
    {
        Matcher matcher =  Version.VERSION_REGEX.matcher(version);
        return matcher.matches();
    }
    
    public String getVersion()
    {
        return this.version;
    }

    public String getMajor()
    {
        return this.major; 
    }

    public String getMinor()
    {
         return this.minor; 
    }

    public String getPatch()
    {
        return this.patch; 
    }
    
    /**
     * e.g. 1.10.3 gives "1.10", and 7 gives "7".
     */
    public String getBaseVersion()
    {
        return this.minor != null ? this.major+"."+this.minor : this.major;
    }

	public int compareTo(Version version) 
	{
		String[] arr1 = this.version.split("\\.");
        String[] arr2 = version.version.split("\\.");
        // When all shared segments are equal, the version with more segments is greater, so 1.2 <
        // 1.2.0; shared segments compare as numbers, so 1.10 > 1.9.
        for(int index=0;index<arr1.length || index<arr2.length; index++)
        {
            if(index<arr1.length && index<arr2.length)
            {
                // segments are digit-only (enforced by VERSION_REGEX), compare them numerically
                int result = new BigInteger(arr1[index]).compareTo(new BigInteger(arr2[index]));
                if(result < 0)
                    return -1;
                else if(result > 0)
                    return 1;  
            }
            else
            {
                if(index<arr1.length)
                    return 1;
                else if(index<arr2.length)
                    return -1;
            }
        }
           
        return 0;
	}
}
