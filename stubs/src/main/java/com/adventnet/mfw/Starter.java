// Stand-in for the outside host framework's starter (com.adventnet.mfw), which no registry serves:
// a plain host that creates and starts the services named on the command line, in order, and
// publishes "startupNotification" once all have started, then starts the task engine on the conf folder (conf.dir) the services set, and stops and destroys them when the JVM ends. It keeps no service rows, so create() gets
// an empty DataObject.
package com.adventnet.mfw;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Starter {

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    public static void main(String[] args) throws Exception {
        List<Service> services = new ArrayList<>();
        for (String className : args) {
            Service service = (Service) Class.forName(className).getDeclaredConstructor().newInstance();
            service.create(new WritableDataObject());
            service.start();
            services.add(service);
            LOGGER.log(Level.INFO, "Service started : {0}", className);
        }
        Messenger.publish("startupNotification", "started");
        if (System.getProperty("conf.dir") != null) {
            com.adventnet.taskengine.Scheduler.start(new java.io.File(System.getProperty("conf.dir")));
        }
        Collections.reverse(services);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Service service : services) {
                try {
                    service.stop();
                    service.destroy();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Could not stop " + service.getClass().getName(), e);
                }
            }
        }));
    }
}
