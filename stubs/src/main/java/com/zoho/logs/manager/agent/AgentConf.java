// Stand-in for the log agent's configuration (com.zoho.logs.manager.agent.AgentConf): the service name
// this process logs under, read from the system property "logs.service.name".
package com.zoho.logs.manager.agent;

public class AgentConf {
    public static AgentConf globalConf = new AgentConf(System.getProperty("logs.service.name", "accounts"));

    private final String serviceName;

    public AgentConf(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
