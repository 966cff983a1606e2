/*
 * Exposes REST handlers that read and submit DPA requests for an organization identified by the
 * URI's parent identifier, on behalf of the current request's user. fetchAll returns stored
 * service details, while create and update run the same sequence: check that the user may act on
 * the signed zid for the requested dpa_type, post a DPA form through DPAUtil, reject empty or
 * error-bearing form responses, then post KYC data and set a success code on the REST
 * representation. create takes every form field from the request body, while update copies them
 * from form data stored under the parent zid.
 */
package com.zoho.accounts.webclient.handlers.account;

import com.adventnet.iam.Address;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AccountDPAResource extends ICRESTResourceHandler{

    private static final Logger LOGGER = Logger.getLogger(AccountDPAResource.class.getName());

    /**
     * Returns a one-element list whose object wraps the service details under the key "data"; a
     * null lookup becomes an INVALID_IDENTIFIER error with a localized message instead of an empty
     * list.
     */
    @SuppressWarnings("unchecked")
    public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        // The parent identifier must be a numeric string, because IAMUtil.getLong converts it into
        // the org id for the lookup.
        String orgID = (String)restURI.getParentIdentifier();
        JSONObject serviceDetails = DPAUtil.getServiceDetails(IAMUtil.getLong(orgID), IAMUtil.getCurrentUser());
        if(serviceDetails != null) {
            List<ResourceObject> dpaList = new ArrayList<ResourceObject>();
            dpaList.add(new DefaultResourceObject(new JSONObject().put("data", serviceDetails)));
            return dpaList;
        }
        else {
            throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.DPA_SERVICE_NOT_EXISTS_FOR_USER.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.DPA_SERVICE_NOT_EXISTS_FOR_USER.getMessage())
                                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.SERVICE_NOT_EXISTS"));
        }
    }

    /**
     * Submits a new DPA form for the org in the URI's parent identifier, then records KYC details
     * built from the request's own address object.
     */
    @SuppressWarnings("unchecked")
    public WriteResourceObject create(ICRESTUri uri, ResourceObject resourceObject) throws ICRESTException {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        User user = IAMUtil.getCurrentUser();
        String signedZid = (String)uri.getParentIdentifier();
        try {
            // dpa_type arrives as an int and is mapped to a DPAType, which also decides which orgs
            // getAllowedOrgDetails accepts.
            DPAUtil.DPAType dpaType = DPAUtil.DPAType.getDPAType(resourceObject.getInt("dpa_type"));
            JSONObject orgDetails = DPAUtil.getAllowedOrgDetails(user, signedZid, dpaType);
            // A null result means the user may not act on this signed zid for this type, so
            // nothing is posted and an UNAUTHORIZED error is returned.
            if(orgDetails == null) {
                throw new ICRESTException(ICRESTErrorCode.UNAUTHORIZED).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage())
                                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.INVALID.ORG"));
            }
            // The "ca" object must carry the keys country, str, city, state and zcode, because
            // both the form call and the Address below read them with getString.
            JSONObject addr = (JSONObject)resourceObject.get("ca");
            // "self" is passed where update passes the parent zid, so a created form has no
            // separate parent org.
            String result = DPAUtil.postDPAForm(dpaType, (String)resourceObject.get("fn"), (String)resourceObject.get("em"), (String)resourceObject.get("cn"),
                    addr.getString("country"), (String)resourceObject.get("rn"), DPAUtil.getAddress(addr), signedZid, "self", (String)resourceObject.get("on"), (String)resourceObject.get("cd"));
            // An invalid result from postDPAForm is treated as a failed submission before any JSON
            // parsing is attempted.
            if(!Util.isValid(result)) {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
                                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL.UNABLE.TO.PROCESS.REQUEST"));
            }
            JSONObject resultJson = new JSONObject(result);
            // A response that parses but holds "error" or "errors" still counts as failure; the
            // log shows "error" when it is valid and falls back to "errors" otherwise.
            if(resultJson.has("error") || resultJson.has("errors")){
                LOGGER.log(Level.WARNING, "@@@Exception while connecting to zoho forms : {0}", Util.isValid(resultJson.opt("error")) ? resultJson.opt("error") : resultJson.opt("errors"));
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
                                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL.UNABLE.TO.PROCESS.REQUEST"));
            }
            // A missing org_type becomes -1 rather than an exception, and postKYC receives that
            // value unchanged.
            int orgType = orgDetails.optInt("org_type", -1);
            Address address = new Address(addr.getString("str"), addr.getString("city"), addr.getString("state"), addr.getString("zcode"), addr.getString("country"), null, null, null, null, null);
            // KYC is posted only after the form call has succeeded, so a rejected form never
            // leaves a KYC record behind.
            DPAUtil.postKYC(orgType, signedZid, user.getZuid(), (String)resourceObject.get("cn"), (String)resourceObject.get("em"), (String)resourceObject.get("fn"), user.getContactMobile(), address);
            // Success is reported through the URI's representation code and message, not through
            // the returned object.
            uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.DPA_ADDED.getCode()).setMessage(IAMStatusCode.StatusCode.DPA_ADDED.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.GDBR.DPA.MESSAGE.INITIATED.SUCCESS"));
        }
        catch(ICRESTException e) {
            throw e;
        }
        catch (Exception e) {
            // Any other failure, such as a missing body key, a cast error or a JSON parse error,
            // is logged and then surfaced as GENERAL_ERROR with the IAM.ERROR.GENERAL message.
            LOGGER.log(Level.SEVERE, "@@@Exception while dpa create", e);
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
                                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
        }
        return new WriteResourceObject(uri);
    }

    /**
     * Re-posts the form data stored under the parent zid for the signed zid given in the body,
     * then posts KYC using the parent org's address.
     */
    @SuppressWarnings("unchecked")
	@Override
    public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        User user = IAMUtil.getCurrentUser();
        WriteResourceObject wro = new WriteResourceObject(uri);
        // Two orgs take part here: the parent comes from the URI and the signed zid from the body
        // key "szid", and each one gets its own access check.
        String parentzid = (String)uri.getParentIdentifier();
        String signedZid = (String)resourceObject.get("szid");
        // result stays null when no valid stored form data exists, so the validity check below
        // then throws GENERAL_ERROR.
        String result = null;
        try {
            DPAUtil.DPAType dpaType = DPAUtil.DPAType.getDPAType(resourceObject.getInt("dpa_type"));
            JSONObject orgDetails = DPAUtil.getAllowedOrgDetails(user, signedZid, dpaType);
            if(orgDetails == null) {
                throw new ICRESTException(ICRESTErrorCode.UNAUTHORIZED).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage())
                                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.ACCESS.DENIED"));
            }
            // The user must belong to the parent org as well as be allowed on the signed zid;
            // either lookup returning null ends the request with ACCESS_DENIED.
            JSONObject parentOrgDetails = DPAUtil.getUserOrgDetails(user, parentzid);
            // Stored form data is fetched before the parent check, but it is used only once that
            // check passes.
            JSONObject data = DPAUtil.getDPAFormData(parentzid, dpaType);
            if(parentOrgDetails == null) {
                throw new ICRESTException(ICRESTErrorCode.UNAUTHORIZED).setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage())
                                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.DPA.ERROR.ACCESS.DENIED"));
            }
            else {
                if(Util.isValid(data)) {
                    // Every field is read with optString, so missing keys are sent as empty
                    // strings instead of raising an error.
                    result = DPAUtil.postDPAForm(dpaType, data.optString("fullName"), data.optString("email"), data.optString("companyName"), data.optString("country"), data.optString("registrationNumber"), data.optString("companyAddress"), signedZid, parentzid, data.optString("parentOrgName"), data.optString("companyData"));
                }
            }
            if(!Util.isValid(result)) {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
                                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL.UNABLE.TO.PROCESS.REQUEST"));
            }
            JSONObject resultJson = new JSONObject(result);
            if(resultJson.has("error") || resultJson.has("errors")){
                LOGGER.log(Level.WARNING, "@@@Exception while connecting to zoho forms : {0}", Util.isValid(resultJson.opt("error")) ? resultJson.opt("error") : resultJson.opt("errors"));
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
                                        .setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
                                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL.UNABLE.TO.PROCESS.REQUEST"));
            }
            // The KYC address comes from the parent org's type and zid, unlike create, which
            // builds it from the request body.
            Address address = DPAUtil.getKYCAddress(parentOrgDetails.optInt("org_type", -1), parentzid);
            int orgType = orgDetails.optInt("org_type", -1);
            // data is non-null here because an invalid data leaves result null, and that case has
            // already thrown.
            DPAUtil.postKYC(orgType, signedZid, user.getZuid(), data.optString("companyName"), data.optString("email"), data.optString("fullName"), user.getContactMobile(), address);
            uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.DPA_MERGED_SUCCESSFULL.getCode()).setMessage(IAMStatusCode.StatusCode.DPA_MERGED_SUCCESSFULL.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.DPA.SUCCESS.CHECK.IN.MAIL"));
            // wro was built from the same uri at the start, so the success properties set on the
            // representation just above travel with it.
            return wro;
        }
        catch(ICRESTException e) {
            // Errors already carrying a specific code pass through unchanged.
            throw e;
        }
        catch(Exception e) {
            // Unexpected exceptions become GENERAL_ERROR without being logged, unlike the matching
            // catch in create.
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
                        .setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
        }
    }
}
