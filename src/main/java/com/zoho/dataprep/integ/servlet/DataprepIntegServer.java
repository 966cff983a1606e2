package com.zoho.dataprep.integ.servlet;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Start of the data preparation integration servlet in an embedded Tomcat: http://127.0.0.1:&lt;port&gt;/dataprep/integ/&lt;operation&gt;
 * (port 8095, or the first argument). The handler class comes from com.zoho.dataprep.integ.handler.
 */
public class DataprepIntegServer {

    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir"));
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "dataprepInteg", new DataprepIntegServlet()).setLoadOnStartup(1);
        context.addServletMappingDecoded("/dataprep/integ/*", "dataprepInteg");
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        // A first argument that is not a number makes parseInt throw before anything starts.
        Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("Data preparation integration servlet on http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/dataprep/integ/");
        // await blocks the main thread until Tomcat receives its shutdown command.
        tomcat.getServer().await();
    }
}
