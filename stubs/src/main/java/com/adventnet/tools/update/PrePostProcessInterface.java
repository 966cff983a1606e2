// Stand-in for the update manager's pre/post-process hook (com.adventnet.tools.update), an outside
// host no registry serves: only the members the launcher implements.
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface
{
    int install(Properties p);

    int revert(Properties p);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}
