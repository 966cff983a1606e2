/*
 * Holds the result of a phone number lookup and decides whether the number may be used. Three
 * constructors fill it: one from a number and country code alone, one that parses CLX's
 * semicolon-separated key=value reply, and one from a JSON reply. The JSON reply is either the MTS
 * shape, with a phoneid object, or a nested shape with numbering, phone type, blocklisting,
 * status, location, risk and carrier sections. isValidPhoneNumber combines the type, cleansing and
 * block codes, and errorCode records failed parses.
 */
package com.zoho.accounts.phone;

import com.adventnet.iam.IAMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneIdentity {
    private static final Logger LOGGER = Logger.getLogger(PhoneIdentity.class.getName());

    public String originalPhoneNumber = null;
    public String cleansedPhoneNumber = null;
    public String city = null;
    public int tsCountryCode = 0;
    public String isoCountryCode = null;
    public String countryCode = null;
    public String state = null;
    public String zipCode = null;
    public String countryName = null;
    public String phoneType = null;
    /**
     * -1 is not in the blocked list, so a lookup that never sets the type does not block the
     * number.
     */
    public int typeCode = -1;
    public String imsi = null;
    private int score = -1;
    /**
     * Stays allow when the reply carries no recommendation.
     */
    private SMSUtil.Recommendation recommendation = SMSUtil.Recommendation.allow;
    private String level = null;
    private String carrier = null;
    private String referenceId = null;
    private String resourceUri = null;
    private String subResource = null;
    /**
     * 0 means success; the CLX parser uses 1 for failures and the JSON parser uses -1.
     */
    private int errorCode = 0;
    private String description = null;
    private String timeUpdatedOn = null;
    private int statusCode = -1;
    private String statusDescription = null;
    private String codeState = null;
    private String actualResponse = null;
    private int cleansingCode = -1;
    public int blockCode = -1;
    public boolean isBlocked = false;
    
    public PhoneIdentity(String phoneNumber,String countryCode)
    {
        this.originalPhoneNumber = phoneNumber;
        this.countryCode = countryCode;
    }

    /**
     * For "status=OK;imsi=123;location=IN" the pairs become a map, imsi becomes "123" and
     * countryCode becomes "IN". Only the value of the first pair is compared with OK, and every
     * pair must contain '=' or the split lookup throws.
     */
    public PhoneIdentity(String clxResponse) {
        String[] details = clxResponse.split(";");
        // split never returns null, so what matters is the length test, which sends a one-field
        // reply to the error branch.
        if (details != null && details.length >= 2) {
            if (details[0].split("=")[1].equalsIgnoreCase("OK")) {
                HashMap<String, String> dataMap = new HashMap<>();
                for (String iter : details) {
                    String[] data = iter.split("=");
                    dataMap.put(data[0], data[1]);
                }
                this.imsi = dataMap.get("imsi");
                this.countryCode = dataMap.get("location");
                this.errorCode = 0;
                this.actualResponse = clxResponse;
                this.timeUpdatedOn = String.valueOf(System.currentTimeMillis());
            } else {
                this.errorCode = 1;
                // Takes the text between the first and second '=' in the whole reply:
                // "status=FAIL;reason=x" gives "FAIL;reason".
                this.description = clxResponse.split("=")[1];
            }
        } else {
            this.errorCode = 1;
            // For a one-field reply such as "error=BADNUMBER", the description is "BADNUMBER".
            this.description = clxResponse.split("=")[1];
        }
    }

    public PhoneIdentity(JSONObject jsonObj) throws JSONException {
        try {
        	// A phoneid object marks the MTS shape; without it, the nested shape is parsed.
        	JSONObject jo = jsonObj.optJSONObject("phoneid");
        	if(jo != null) {
        		// status_code comes from the outer object, and optInt gives 0 when it is absent,
        		// so a reply with no status is treated as an error.
        		if(jsonObj.optInt("status_code") == 200) {
                    this.cleansedPhoneNumber = jo.optString("mobile_no");
                    this.countryCode = jo.optString("country_code");
                    this.cleansingCode = jo.optInt("cleansed_code");
                    this.typeCode = jo.optInt("phonetype_code");
                    this.blockCode = jo.optInt("block_code");
                    this.score = IAMUtil.getInt(jo.optString("score"));
                    // valueOf throws for any string that is not a constant name, including the
                    // empty string optString returns for a missing key; the catch below then marks
                    // an error, but fields already set stay filled.
                    this.recommendation = SMSUtil.Recommendation.valueOf(jo.optString("recommendation"));
                    this.carrier = jo.optString("carrier");
                }
        		else {
        			this.errorCode = -1;
                    this.description = "Error in MTS Response.";
        		}
        	}else {
        		this.referenceId = jsonObj.optString("reference_id");
            	this.resourceUri = jsonObj.optString("resource_uri");
            	this.subResource = jsonObj.optString("sub_resource");
            	
            	// Optional sections are read with opt, but original, status, location and country
            	// use get, which throws when the key is missing; the reply then becomes an error,
            	// so those sections are required.
            	JSONObject phoneNumberingJson = (JSONObject) jsonObj.opt("numbering");
            	if (phoneNumberingJson != null) {
            		JSONObject originalJson = (JSONObject) phoneNumberingJson.get("original");
            		if (originalJson != null) {
                		this.cleansedPhoneNumber = originalJson.optString("complete_phone_number");
                		// Integer.parseInt throws on an empty or non-numeric code, which also ends
                		// in the error path with the earlier fields kept.
                		this.tsCountryCode= Integer.parseInt(originalJson.optString("country_code"));
                		this.originalPhoneNumber = originalJson.optString("phone_number");
            		}
            		JSONObject cleansingJson = (JSONObject) phoneNumberingJson.opt("cleansing");
            		if(cleansingJson!=null) {
            			JSONObject callJson = (JSONObject) cleansingJson.opt("call");
            			if(callJson != null) {
            				this.cleansingCode= callJson.optInt("cleansed_code");
            			}
            		}
            	} 
            	
            	JSONObject phoneTypeJson = (JSONObject) jsonObj.opt("phone_type");
            	if(phoneTypeJson != null) {
            		this.phoneType= phoneTypeJson.optString("description");
            		this.typeCode= phoneTypeJson.optInt("code");
            	}

                JSONObject blockListingJson = (JSONObject) jsonObj.opt("blocklisting");
                if(blockListingJson != null) {
                    this.isBlocked= blockListingJson.optBoolean("blocked");
                    this.blockCode= blockListingJson.optInt("block_code");
                }

            	JSONObject statusJson = (JSONObject) jsonObj.get("status");
            	if(statusJson != null) {
            		this.statusCode= statusJson.optInt("code");
            		this.statusDescription= statusJson.optString("description");
            		this.timeUpdatedOn= statusJson.optString("updated_on");
            	}
            	
            	JSONObject locationJson = (JSONObject) jsonObj.get("location");
            	if(locationJson != null) {
            		this.city= locationJson.optString("city");
            		this.state= locationJson.optString("state");
            		this.zipCode= locationJson.optString("zip");
            		
            		JSONObject countryJson = (JSONObject) locationJson.get("country");
            		if(countryJson != null) {
            			this.isoCountryCode = countryJson.optString("iso3");
            			this.countryName = countryJson.optString("name");
                		// Overwrites any earlier countryCode with the two-letter ISO code from
                		// location.
                		this.countryCode = countryJson.optString("iso2");
            		}
            	}
            	
            	JSONObject jsonScore = (JSONObject) jsonObj.opt("risk");
    			if(jsonScore != null) {
    				this.score = IAMUtil.getInt(jsonScore.optString("score"));
    				this.level = jsonScore.optString("level");
    				this.recommendation = SMSUtil.Recommendation.valueOf(jsonScore.optString("recommendation"));
    			}
    			
    			JSONObject carrierJson = (JSONObject) jsonObj.opt("carrier");
            	if(carrierJson != null) {
            		this.carrier= carrierJson.optString("name");
            	}
        	}
        } catch (Exception ex) {
            // Any failure in either shape lands here, while values parsed before the failure stay
            // in their fields.
            this.errorCode = -1;
            this.description = "Error in Response.";
            LOGGER.log(Level.FINE, ex.getMessage(), ex);
        }
        // The raw JSON is kept even on error, so toString still shows what arrived.
        this.actualResponse = jsonObj.toString();
    }

    public int getPhoneIdScore() {
        return score;
    }
    
    public SMSUtil.Recommendation getRecommendation() {
        return recommendation;
    }

    public String getRiskLevel() {
        return level;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public String getPhoneNumber() {
        return originalPhoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCarrier() {
        return carrier;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public String getCity() {
        return city;
    }

    public int getCleansedCode(){
        return cleansingCode;
    }

    public int getBlockedCode(){
        return blockCode;
    }

    /**
     * Cleansing codes 102 to 105 block the number; 100, 101, the default -1 and any other value
     * let it pass.
     */
    private boolean isBlockedCleansedCode(int code){
        switch (code)
        {
            case 100: return false;
            case 101: return false;
            case 102: return true;
            case 103: return true;
            case 104: return true;
            case 105: return true;
            default:  return false;
        }
    }

    /**
     * Only type codes 4, 8 and 9 block; every other value, including the default -1, lets the
     * number pass.
     */
    private boolean isPhoneTypeBlocked(int typeCode){
        switch (typeCode)
        {
            case 1:   return false;
            case 2:   return false;
            case 3:   return false;
            case 4:   return true;
            case 5:   return false;
            case 6:   return false;
            case 7:   return false;
            case 8:   return true;
            case 9:   return true;
            case 10:  return false;
            case 11:  return false;
            case 20:  return false;
            default:  return false;
        }
    }

    public boolean isValidPhoneNumber() {
		// For example, typeCode 8 fails at once, and typeCode 2 with cleansing 100 still fails if
		// blockCode is 1; the isBlocked flag is not consulted.
		if (isPhoneTypeBlocked(typeCode) || isBlockedCleansedCode(cleansingCode) || blockCode == 1) {
			return false;
		}
		return true;
    }

    public boolean isErrorOccurred() {
        // Any non-zero code counts as an error, whether the 1 from the CLX parser or the -1 from
        // the JSON parser.
        return this.errorCode != 0;
    }

    public String getErrorMessage() {
        return this.description;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public String getReferenceId() {
        return referenceId;
    }

    @Override
    public String toString() {
        // Returns the raw reply, which is null for the number-and-country constructor and for a
        // failed CLX parse.
        return actualResponse;
    }

    public String getCodeState() {
        return codeState;
    }

}
