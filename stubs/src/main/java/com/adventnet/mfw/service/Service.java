// Stand-in for the service contract of the outside host framework (com.adventnet.mfw), which no
// registry serves: the life cycle calls the host makes on a service it runs.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
