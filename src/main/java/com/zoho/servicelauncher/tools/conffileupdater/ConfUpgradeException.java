package com.zoho.servicelauncher.tools.conffileupdater;

/**
 * Thrown by an AbstractConfChanges when a conf file could not be updated or reverted.
 */
public class ConfUpgradeException extends Exception
{
    public ConfUpgradeException(String message)
    {
        super(message);
    }
}
