/*
 * Example of a service's part for the store client (not product code): the bean that a service names in
 * storehandler.properties (store.mailiamhandler) to give the store the web address of another service (the payments
 * server, store.payments), its current ticket and its signature. The addresses are the system properties
 * weburl.<service name>, e.g. -Dweburl.ZohoPayments=http://127.0.0.1:8221; ticket and signature are the IAM agent's.
 */
package examples.store;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.store.bean.MailIAMBean;

import org.json.JSONObject;

public class ExampleMailIAMBean implements MailIAMBean {

    @Override
    public JSONObject getWebUrl(String serviceName) {
        // An unset weburl.<service name> property gives an empty address, not null; e.g.
        // ZohoPayments reads weburl.ZohoPayments.
        return new JSONObject().put("weburl", System.getProperty("weburl." + serviceName, ""));
    }

    @Override
    public JSONObject getCurrentTicket() {
        // Ticket and signature are fetched from the IAM agent on each call, never kept here.
        return new JSONObject().put("ticket", IAMUtil.getCurrentTicket());
    }

    @Override
    public JSONObject getSecuritySign() {
        return new JSONObject().put("securitysign", SecurityUtil.sign());
    }
}
