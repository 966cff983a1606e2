package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.EventObject;

/**
 * Fired by ConfUpgradeManager before and after one conf node is processed. The end event carries
 * the result of the update.
 */
public class ConfChangeEvent extends EventObject
{
    private boolean result = false;

    /**
     * Start event: its result is always false.
     */
    public ConfChangeEvent(ConfNode node)
    {
        super(node);
    }

    /**
     * End event, with the outcome of the node's update.
     */
    public ConfChangeEvent(ConfNode node, boolean processResult)
    {
        super(node);
        result = processResult;
    }

    public ConfNode getConfNode()
    {
        // The source is always the ConfNode given to a constructor.
        return (ConfNode) getSource();
    }

    public boolean getResult()
    {
        return result;
    }
}
