// Stand-in for the update manager's settings holder (com.adventnet.tools.update), an outside host
// no registry serves: keeps the product home the UpdateManager stand-in reads.
package com.adventnet.tools.update;

public class UpdateManagerUtil
{
    private static String homeDirectory = System.getProperty("user.dir");

    public static void setHomeDirectory(String home)
    {
        homeDirectory = home;
    }

    public static String getHomeDirectory()
    {
        return homeDirectory;
    }
}
