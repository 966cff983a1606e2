// Stand-in for the service pack update manager (com.adventnet.tools.update.installer), an outside
// host no registry serves. It answers from the installed product itself: the build number in
// <home>/<dir>/build_info.properties, and the installed service packs and feature packs as the
// directory names under <home>/Patch and <home>/FeaturePack.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.UpdateManagerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

public class UpdateManager
{
    public static String[] getAllServicePackVersions(String home)
    {
        return listVersions(new File(home, "Patch"));
    }

    public static String[] getAllFeaturePackVersions(String home)
    {
        return listVersions(new File(home, "FeaturePack"));
    }

    /** The last installed service pack, or null when none is installed. */
    public static String getCurrentServicePackVersion()
    {
        String[] versions = getAllServicePackVersions(UpdateManagerUtil.getHomeDirectory());
        return versions == null || versions.length == 0 ? null : versions[versions.length - 1];
    }

    /** BUILDNUMBER of <home>/<dir>/build_info.properties, or null when it can not be read. */
    public static String getProductVersion(String dir)
    {
        File buildInfo = new File(new File(UpdateManagerUtil.getHomeDirectory(), dir), "build_info.properties");
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(buildInfo))
        {
            props.load(in);
        }
        catch (Exception e)
        {
            return null;
        }
        return props.getProperty("BUILDNUMBER");
    }

    private static String[] listVersions(File dir)
    {
        String[] names = dir.list((d, name) -> new File(d, name).isDirectory());
        if (names != null)
        {
            Arrays.sort(names);
        }
        return names;
    }
}
