// Stand-in for the outside host framework's starter (com.adventnet.mfw), which no registry serves:
// a plain host that creates and starts the services named on the command line, in order, and
// publishes "startupNotification" once all have started, then starts the task engine on the conf folder (conf.dir) the services set,
// and stops and destroys them when the JVM ends. It keeps no service rows, so create() gets
// an empty DataObject. Then, as the host starts its web container after the services, it deploys the web application
// folder <server.home>/webapps/iam (when its WEB-INF/web.xml is there) as the ROOT context of an embedded Tomcat on
// 127.0.0.1, port iam.http.port (default 8080; 0 takes a free port, which getWebPort() tells).
package com.adventnet.mfw;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.startup.Tomcat;

public class Starter {

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    private static Tomcat tomcat;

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
            com.adventnet.taskengine.Scheduler.start(new File(System.getProperty("conf.dir")));
        }
        deployWebApp();
        Collections.reverse(services);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (tomcat != null) {
                    tomcat.stop();
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not stop the web container", e);
            }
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

    /** Deploys the web application folder of server.home once per JVM; its class loader hands on to this class path. */
    private static synchronized void deployWebApp() throws Exception {
        File home = new File(System.getProperty("server.home", ".")).getCanonicalFile();
        File app = new File(home, "webapps/iam");
        if (tomcat != null || !new File(app, "WEB-INF/web.xml").isFile()) {
            return;
        }
        Tomcat server = new Tomcat();
        server.setBaseDir(home.getPath());
        server.setHostname("127.0.0.1");
        server.setPort(Integer.getInteger("iam.http.port", 8080));
        server.getConnector().setProperty("address", "127.0.0.1");
        server.getServer().setParentClassLoader(Starter.class.getClassLoader());
        server.addWebapp("", app.getPath());
        server.start();
        tomcat = server;
        LOGGER.log(Level.INFO, "Web application {0} serves on http://127.0.0.1:{1}", new Object[]{app, String.valueOf(getWebPort())});
    }

    /** The port the web container listens on. */
    public static int getWebPort() {
        return tomcat.getConnector().getLocalPort();
    }
}
