/*
 * Linux variant of the startup hooks: every hook does nothing and returns false, so no restart
 * follows.
 */
package com.zoho.zr.agent.startup;

class LinuxPreCheck extends StarterPreCheck{
    @Override
    boolean updateHeapMemory() {
        return false;
    }


    @Override
    boolean postJreUpdateAction() throws Exception {
        return false;
    }

    @Override
    boolean moveConfFiles() {
        return false;
    }

}
