/*
 * Example of a service's part for the store client (not product code): the subscription bean that a service names
 * in <class path root>/../conf/storehandler.properties (store.subscriptionhandler). The store calls the service's
 * com.zoho.store.action.Subscription servlet with mode=...; the servlet hands each mode here. This one keeps the
 * subscriptions it is given, by customer and service, and asks the store's payments server whether a user is paid
 * for (StoreAPI.getLicense); the modes it keeps nothing for answer failure.
 */
package examples.store;

import com.zoho.store.bean.SubscriptionBean;
import com.zoho.store.util.StoreAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExampleSubscriptionBean implements SubscriptionBean {

    /** The subscriptions by "<customer id>/<service id>". */
    public static final Map<String, JSONObject> SUBSCRIPTIONS = new ConcurrentHashMap<>();

    private static JSONObject result(String result) {
        return new JSONObject().put("result", result);
    }

    @Override
    public JSONObject addSubscription(String custid, JSONObject postparams) {
        // Keyed as in SUBSCRIPTIONS, e.g. customer "42" and service 7 give "42/7". A later add for
        // the same pair replaces the earlier one. postparams is kept as the same object, so later
        // changes to it show here.
        SUBSCRIPTIONS.put(custid + "/" + postparams.get("serviceid"), postparams);
        return result(StoreAPI.SUCCESS).put("zId", custid);
    }

    @Override
    public JSONObject getServiceSubscriptionInfo(String custid, long serviceid) {
        JSONObject subscription = SUBSCRIPTIONS.get(custid + "/" + serviceid);
        // Failure when nothing was added for the pair; the key is built as in addSubscription, so
        // both must print the service id alike.
        return subscription == null ? result(StoreAPI.FAILURE) : result(StoreAPI.SUCCESS).put("zId", custid).put("subscription", subscription);
    }

    @Override
    public JSONObject cancelSubscription(String custid, JSONObject json) {
        // Success only when a subscription was removed, so cancelling the same pair twice fails
        // the second time.
        return result(SUBSCRIPTIONS.remove(custid + "/" + json.get("serviceid")) != null ? StoreAPI.SUCCESS : StoreAPI.FAILURE);
    }

    /** Paid for or not, as the payments server answers for the user and service. */
    @Override
    public JSONObject userPrivilege(long zuid, long serviceid) {
        JSONObject license = StoreAPI.getLicense(new JSONObject().put("zuid", zuid).put("serviceid", serviceid));
        // Any answer whose "result" is not SUCCESS reads as failure, including one with no
        // "result" at all.
        if (!StoreAPI.SUCCESS.equals(license.optString("result"))) {
            return result(StoreAPI.FAILURE);
        }
        // getBoolean throws when the license has no "paid" that reads as a boolean.
        return result(StoreAPI.SUCCESS).put("zuid", zuid).put("serviceid", serviceid).put("paid", license.getBoolean("paid"));
    }

    @Override
    public JSONObject renewSubscription(JSONArray data) {
        // This mode and those below keep nothing and always answer FAILURE.
        return result(StoreAPI.FAILURE);
    }

    @Override
    public JSONObject modifySubscription(String custid, JSONObject postparams) {
        return result(StoreAPI.FAILURE);
    }

    @Override
    public JSONObject extendTrialDuration(String custid, JSONObject data) {
        return result(StoreAPI.FAILURE);
    }

    @Override
    public JSONObject setTrial(String custid, JSONObject postparams) {
        return result(StoreAPI.FAILURE);
    }

    @Override
    public JSONObject subscriptionFromIntegService(JSONArray subscriptiondetails) {
        return result(StoreAPI.FAILURE);
    }

    @Override
    public JSONObject propagationSuccess(JSONObject subscriptiondetails) {
        return result(StoreAPI.FAILURE);
    }

    @Override
    public JSONObject cancelTrial(String custid, JSONObject postparams) {
        return result(StoreAPI.FAILURE);
    }

    @Override
    public JSONObject cancelTrialInquiry(JSONArray postparams) {
        return result(StoreAPI.FAILURE);
    }

    @Override
    public JSONObject changeProfileId(JSONArray postparams) {
        return result(StoreAPI.FAILURE);
    }

    @Override
    public JSONObject addUserToService(JSONObject postParams) {
        return result(StoreAPI.FAILURE);
    }

    @Override
    public JSONObject checkPortalName(String portalName, JSONObject postParams) {
        return result(StoreAPI.FAILURE);
    }
}
