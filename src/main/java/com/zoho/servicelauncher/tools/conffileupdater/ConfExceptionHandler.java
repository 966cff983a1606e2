package com.zoho.servicelauncher.tools.conffileupdater;

/**
 * Decides what ConfUpgradeManager does after a conf node failed: 1 stops the update and reverts
 * the changes made so far, any other value skips only that node.
 */
public interface ConfExceptionHandler
{
    /**
     * Only the return value 1 has a meaning; every other value counts the same.
     */
    int handleException(Exception exception, ConfNode node);
}
