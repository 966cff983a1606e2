package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.EventListener;

/**
 * Subscriber to the progress of ConfUpgradeManager, one call pair per conf node.
 */
public interface ConfUpgradeEventListener extends EventListener
{
    void processStarted(ConfChangeEvent event);

    void processEnd(ConfChangeEvent event);
}
