package com.adventnet.iam;

import com.zoho.resource.CodecUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The Ticket Class extends the User Class by adding additional attributes like
 * roles, ticket, validatedTime, domain, apiServiceTicket
 */
public class Ticket extends User {
	private static final Logger LOGGER = Logger.getLogger(Ticket.class.getName());
    private String roles = null;
    private String ticket = null;
    private String domain = null;
    private String apiServiceTicket = null;
    private List<String> rolesList = null;
    private long validatedTime = -1;
    private boolean isValidatedFromRemote = false; 
    private long createdTime = -1;
    private long unconfirmedUserExpiryTime = -1;
    private int idleSessionTimeOut = -1;
    private ArrayList<String> modeOfSignIn = null;
    private String sessionUniqueID = null;
    private String accessedIp = null;
    private String validMDMToken = null;

    /**
     * Create a new Ticket
     */
    public Ticket() {
    }

    /**
     * Create a new Ticket using the Map
     * 
     * @param data Map
     */
    public Ticket(Map<String, Object> data) {
        super(data);
        initialize(data);
    }

    @Override
    public void initialize(Map<String, Object> data) {
        roles = (String)data.get("ROLES");
        ticket = (String)data.get("TICKET");
        domain = (String)data.get("DOMAIN");
        apiServiceTicket = (String)data.get("API_SERVICE_TICKET");
        // The current field value is the default, so a key missing from the map keeps the value
        // already set.
        createdTime = getLongValue(data, "CREATED_TIME", createdTime);
        unconfirmedUserExpiryTime = getLongValue(data, "UNCONFIRMED_USER_EXPIRY_TIME", unconfirmedUserExpiryTime);
        idleSessionTimeOut = getInteger(data, "IDLE_SESSION_TIMEOUT", idleSessionTimeOut);
        // For example, "1-2-3" becomes ["1","2","3"]. With no value the list stays null, and the
        // sign-in mode getters then return null or false.
        String modes = (String) data.get("MODE_OF_SIGNIN");
        if(modes != null) {
            modeOfSignIn = new ArrayList<String>(Arrays.asList(modes.split("-")));
        }
        super.initialize(data);
    }

    /**
     * The roles are used to set the permission for the current ticket when using IAM
     * 
     * @return String roles
     */
    public String getRoles() {
        return roles;
    }

    /**
     * The roles list is used to get the roles assigned to an user
     * 
     * @return List roles
     */
    public List<String> getRolesList() {
        // Built lazily, only once. A null or empty roles string returns null, not an empty list.
        // setRoles clears the list, so it is rebuilt on the next call.
        if(rolesList==null && roles!=null && roles.length() > 0) {
            String[] rs = roles.split(";");
            rolesList = new ArrayList();
            for(String r : rs) {
                rolesList.add(r);
            }
        }
        return rolesList;
    }

    /**
     * @return String ticket
     */
    public String getTicket() {
        return ticket;
    }

    public void setRoles(String roles) {
        this.roles = roles;
        this.rolesList = null;
        data.put("ROLES", roles);
    }

    @Override
    public java.util.Properties toV1Properties() {
        java.util.Properties props = super.toV1Properties();
        // Concatenation with "" writes the text "null" when roles or ticket is unset, whereas
        // DOMAIN and API_SERVICE_TICKET are left out when null.
        props.setProperty("ROLES", "" + roles);
        props.setProperty("TICKET", "" + ticket);
        if (domain != null) {
            props.setProperty("DOMAIN", "" + domain);
        }
        if (apiServiceTicket != null) {
            props.setProperty("API_SERVICE_TICKET", "" + apiServiceTicket);
        }
        props.setProperty("VALIDATED_TIME", "" + validatedTime);
        props.setProperty("IDLE_SESSION_TIMEOUT", "" + idleSessionTimeOut);
        return props;
    }

    /**
     * used while INTERNAL Caching
     * @param time long
     */
    public void setValidatedTime(long time) {
        // Any call to this also marks the ticket as validated from remote.
        validatedTime = time;
        setIsValidatedFromRemote(true);
    }

    /**
     * 
     * @return validatedTime
     */
    public long getValidatedTime() {
        return validatedTime;
    }

    /**
     * 
     * @return domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * to set the domain
     * @param domain
     */
    public void setDomain(String domain) {
        this.domain = domain;
        data.put("DOMAIN", domain);
    }

    /**
     * 
     * @return apiServiceTicket
     */
    public String getAPIServiceTicket() {
        return apiServiceTicket;
    }

    /**
     * Api Service Ticket
     * @param apiServiceTicket
     */
    public void setAPIServiceTicket(String apiServiceTicket) {
        this.apiServiceTicket = apiServiceTicket;
        data.put("API_SERVICE_TICKET", apiServiceTicket);
    }

    /**
     * 
     * @param hasCache boolean
     */
    public void setIsValidatedFromRemote(boolean hasCache) {
        this.isValidatedFromRemote = hasCache;
    }

    /**
     * 
     * @return boolean
     */
    public boolean isValidatedFromRemote() {
        return this.isValidatedFromRemote;
    }

    /**
     * 
     * @return CreatedTime
     */
    public long getCreatedTime() {
        return this.createdTime;
    }

    /**
     * set the Expiry time
     * 
     * @param expiryTime
     */
    public void setUnconfirmedUserExpiryTime(long expiryTime) {
        unconfirmedUserExpiryTime = expiryTime;
    }

    /**
     * get the Expiry time
     * 
     * @return unconfirmedUserExpiryTime
     */
    public long getUnconfirmedUserExpiryTime() {
        return unconfirmedUserExpiryTime;
    }

    /**
     * Get the idle session timeout of the user
     * 
     * @return idleSessionTimeOut 
     */
    public int getIdleSessionTimeOut() {
        return idleSessionTimeOut;
    }

    /**
     * Check if logged-in user is signed up(new user)
     * 
     * @return boolean
     */
    public boolean isNewUser() {
        // Only the first "-" part is compared against the SIGNUP operation value.
        if (modeOfSignIn != null)
            return com.zoho.accounts.AccountsConstants.UserOperation.SIGNUP.getValue() == IAMUtil.getInt(modeOfSignIn.get(0));
        return false;
    }

    /**
     * Get the Primary login method of user
     * 
     * @return SignInPrimaryModes primarySignInMode object
     */
    public com.zoho.accounts.AccountsConstants.SignInPrimaryModes getPrimarySignInMode() {
        if (modeOfSignIn != null && modeOfSignIn.size() >= 2)
            return com.zoho.accounts.AccountsConstants.SignInPrimaryModes.valueOfInt(IAMUtil.getInt(modeOfSignIn.get(1)));
        return null;
    }

    /**
     * Get the secondary login method of user
     * 
     * @return MFAPreference secondarySignInMode object
     */
    public com.zoho.accounts.AccountsConstants.MFAPreference getSecondaySignInMode() {
        if (modeOfSignIn != null && modeOfSignIn.size() >= 3)
            return com.zoho.accounts.AccountsConstants.MFAPreference.valueOfInt(IAMUtil.getInt(modeOfSignIn.get(2)));
        return null;
    }

    @Override
    public String toString() {
        try {
            // Removes the ticket, roles, domain and related secrets from the printed JSON. If the
            // JSON cannot be parsed, null is returned instead of text.
            JSONObject job = IAMUtil.isValid(this.toJSONString()) ? new JSONObject(this.toJSONString()) : new JSONObject();
            job.remove("ROLES");
            job.remove("TICKET");
            job.remove("DOMAIN");
            job.remove("API_SERVICE_TICKET");
            job.remove("VALIDATED_WITH_TOKEN_PAIR");
            job.remove("CREATED_TIME");
            return job.toString();
        } catch (org.json.JSONException e) {
        }
        return null;
    }
    
    /**
     * 
     * @return sessionUniqueID
     */
    public String getSessionUniqueID(){
    	try {
    		// Computed once from the API service ticket: the first 40 characters of its SHA-512
    		// Base64 digest. If this fails, the warning is logged and null is returned, and the
    		// next call tries again.
    		if(!IAMUtil.isValid(sessionUniqueID)){
	    		String apiTicket = getAPIServiceTicket();
	    		sessionUniqueID =  CodecUtil.sha512UsingBase64(apiTicket).substring(0, 40); 
    		}
    	} catch (Exception e) {
    		LOGGER.log(Level.WARNING, "Exception while generatine MessageDigest", e);
    	} 
    	return sessionUniqueID;
    }

    public String getAccessedIp() {
        return accessedIp;
    }

    public void setAccessedIp(String accessedIp) {
        this.accessedIp = accessedIp;
    }

    public String getValidMDMToken() {
        return validMDMToken;
    }

    public void setValidMDMToken(String validMDMToken) {
        this.validMDMToken = validMDMToken;
    }
}
