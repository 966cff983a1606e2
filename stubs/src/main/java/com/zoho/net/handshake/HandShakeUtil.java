// Stand-in for the server handshake library (com.zoho.net.handshake), which no registry serves.
// It tells whether the installed server is up by connecting to 127.0.0.1 on the HTTPS port of
// ../conf/port.properties (the tools run from <server home>/bin).
package com.zoho.net.handshake;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class HandShakeUtil
{
    static String PORT_FILE = "../conf/port.properties";

    public static boolean isServerListening()
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(PORT_FILE))
        {
            props.load(in);
        }
        catch (Exception e)
        {
            return false;
        }
        String port = props.getProperty("reports.https.port");
        if (port == null)
        {
            return false;
        }
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(port.trim())), 1000);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
