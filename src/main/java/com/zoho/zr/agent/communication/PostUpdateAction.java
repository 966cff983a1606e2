/*
 * Steps of a post-update routine: install, restart, failure recovery, and all three combined.
 */
package com.zoho.zr.agent.communication;

import java.io.IOException;

interface PostUpdateAction {

    void installPackage() throws Exception;

    void restart();

    void postUpdateFailureAction() throws IOException;

    void postUpdateAction() throws Exception;

}
