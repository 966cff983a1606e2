package com.zoho.zohoone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The objects of this class are the representation of the response that will be sent to the clients.
 *
 */
public class ZohoOneRepresentation {

    private static final Logger LOGGER = Logger.getLogger(ZohoOneRepresentation.class.getName());

    /**
     * The version is fixed at 1 and always written to the response JSON.
     */
    private final int VERSION = 1;
    /**
     * Defaults to 200, so the no-argument constructor describes a success unless a status code is
     * set.
     */
    private int statusCode = 200;
    private String zid = null;
    private boolean result;
    private String message;
    private Object data = null;
    /**
     * Stays null until the first addCustomProperty call, so getCustomProperties can return null.
     */
    private HashMap<String, Object> customProperties;

    private String errorCode = null, errorMessage = null, customErrorCode = null;
    private Object errorInfo = null;

    /**
     * Null and empty are different here: only a non-null list adds "customErrorObjects" to the
     * JSON, so an empty list still produces an empty array.
     */
    private List<JSONObject> customErrorObject = null;

    public ZohoOneRepresentation() {

    }

    public ZohoOneRepresentation(int statusCode, String zid, boolean result, Object data) {
        this.statusCode = statusCode;
        this.zid = zid;
        this.result = result;
        this.data = data;
    }

    /**
     * The error constructor leaves result false and zid and data null, so only the error fields
     * and status code reach the JSON.
     */
    public ZohoOneRepresentation(int statusCode, String errorCode, String errorMessage, Object errorInfo, String customErrorCode) {
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorInfo = errorInfo;
        this.customErrorCode = customErrorCode;
    }

    public ZohoOneRepresentation setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ZohoOneRepresentation setZID(String zohoOneID) {
        this.zid = zohoOneID;
        return this;
    }

    public String getZID() {
        return zid;
    }

    public ZohoOneRepresentation setResult(boolean result) {
        this.result = result;
        return this;
    }

    public boolean getResult() {
        return this.result;
    }

    public ZohoOneRepresentation setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return this.message;
    }

    public ZohoOneRepresentation setData(Object data) {
        this.data = data;
        return this;
    }

    public Object getData() {
        return this.data;
    }

    /**
     * This method is used to add properties other than what are taken in construction. This method is used to add properties that are needed to be displayed only for specific cases. Ex :
     * OTP(challengeDetails), auth_token.
     *
     * @param propKey   - Name of the property.
     * @param propValue - Object that needs to be displayed.
     */
    public ZohoOneRepresentation addCustomProperty(String propKey, Object propValue) {
        // The map is created lazily, so a representation without custom properties carries no map.
        if (customProperties == null) {
            customProperties = new HashMap<>();
        }

        // Putting a key a second time replaces the earlier value.
        customProperties.put(propKey, propValue);
        return this;
    }

    public Object getCustomProperty(String propKey) {
        return (customProperties != null) ? customProperties.get(propKey) : null;
    }

    /**
     * This returns the live map, or null, so callers can change this object's properties through
     * it.
     */
    public HashMap<String, Object> getCustomProperties() {
        return this.customProperties;
    }

    /**
     * This method is used to set the error property.
     *
     * @param errorCode - Error Code for which the ZohoOneException is thrown.
     * @return
     */
    public ZohoOneRepresentation setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    /**
     * This method is used to get the error property.
     */
    public String getErrorCode() {
        return this.errorCode;
    }

    /**
     * This method is used to set the error message for the representation.
     *
     * @param errorMessage - Error message for which the ZohoOneException is thrown.
     */
    public ZohoOneRepresentation setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    /**
     * This method is used to get the error message for the representation.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * This method is used to show the error code configuration on the JSON response
     *
     * @param customErrorCode custom error codes configured
     */
    public ZohoOneRepresentation setCustomErrorCode(String customErrorCode) {
        this.customErrorCode = customErrorCode;
        return this;
    }

    public String getCustomErrorCode() {
        return this.customErrorCode;
    }

    /**
     * @param errorInfo The parameters that are responsible for throwing custom exceptions.
     */
    public ZohoOneRepresentation setErrorInfo(Object errorInfo) {
        this.errorInfo = errorInfo;
        return this;
    }

    /**
     * @return The parameters that are responsible for throwing custom exceptions.
     */
    public Object getErrorInfo() {
        return this.errorInfo;
    }

    /**
     * This method is used to add custom details to each error objects
     *
     * @param errorObject
     * @return
     */
    public ZohoOneRepresentation addCustomError(JSONObject errorObject) {
        // The list is created lazily, so each added error object keeps its position in the output
        // array.
        if (customErrorObject == null) {
            customErrorObject = new ArrayList<>();
        }
        customErrorObject.add(errorObject);
        return this;
    }

    /**
     * This replaces any errors already added, and passing null removes the "customErrorObjects"
     * key from the output.
     */
    public ZohoOneRepresentation setCustomErrorObject(List<JSONObject> customErrorObject){
        this.customErrorObject = customErrorObject;
        return this;
    }

    /**
     * This method is used to reset error objects added to get fresh start of adding the custom errors.
     */
    public ZohoOneRepresentation clearCustomErrors() {
        customErrorObject = null;
        return this;
    }

    public List<JSONObject> getCustomErrorObjects() {
        return this.customErrorObject;
    }

    // This method is used to parse the details to JSON representation.
    public JSONObject toJSONObject() {
        // The fixed fields are written first, so custom properties that use names like "result" or
        // "status_code" overwrite them.
        try {
            JSONObject json = new JSONObject();
            json.putOpt("version", VERSION);
            json.putOpt("status_code", this.statusCode);
            json.putOpt("result", this.result);

            if (zid != null) {
                json.putOpt("zid", this.zid);
            }

            if (data != null) {
                json.putOpt("data", data);
            }

            // Custom properties are added before the error fields, so an error key also given as a
            // custom property ends up with the error value.
            if(getCustomProperties() != null){
                for(Map.Entry<String, Object> property : getCustomProperties().entrySet()){
                    // With org.json putOpt, a null value leaves the key out instead of adding a
                    // JSON null.
                    json.putOpt(property.getKey(), property.getValue());
                 }
            }

            if (this.errorCode != null) {
                json.putOpt("error_code", this.errorCode);
            }

            if (this.errorMessage != null) {
                json.putOpt("error_message", this.errorMessage);
            }

            if (customErrorCode != null) {
                json.putOpt("custom_error_code", customErrorCode);
            }

            if (this.errorInfo != null) {
                json.putOpt("error_info", errorInfo);
            }

            if (this.customErrorObject != null) {
                JSONArray customErrorObjects = new JSONArray(getCustomErrorObjects());
                json.putOpt("customErrorObjects", customErrorObjects);
            }
            return json;
        } catch (JSONException ex) {
            // When JSON building fails, the warning is logged and this method returns null, so
            // callers must handle a null result.
            LOGGER.log(Level.WARNING, null, ex);
        }
        return null;
    }
}
