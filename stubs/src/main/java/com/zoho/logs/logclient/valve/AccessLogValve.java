// Stand-in for the log client's Tomcat access-log valve (com.zoho.logs.logclient.valve): a Tomcat 9
// AccessLog valve that hands each finished request to the DefaultAccessLogImpl subclass named by its
// "accessLogImpl" attribute (in server.xml: <Valve className="...AccessLogValve" accessLogImpl="..."/>).
package com.zoho.logs.logclient.valve;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.AccessLog;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class AccessLogValve extends ValveBase implements AccessLog {

    private DefaultAccessLogImpl impl = new DefaultAccessLogImpl();
    private boolean requestAttributesEnabled;

    public AccessLogValve() {
        super(true);
    }

    public void setAccessLogImpl(String className) throws ReflectiveOperationException {
        impl = (DefaultAccessLogImpl) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        getNext().invoke(request, response);
    }

    @Override
    public void log(Request request, Response response, long time) {
        impl.log(request.getRequest(), response.getResponse(), time);
    }

    @Override
    public void setRequestAttributesEnabled(boolean requestAttributesEnabled) {
        this.requestAttributesEnabled = requestAttributesEnabled;
    }

    @Override
    public boolean getRequestAttributesEnabled() {
        return requestAttributesEnabled;
    }
}
