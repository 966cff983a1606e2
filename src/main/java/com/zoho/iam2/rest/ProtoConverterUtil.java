/*
 * Converts account fields between the codes used in one representation and the strings or numbers
 * of another. It covers gender, roles, email status, identity providers, audit operations, view
 * permissions and boolean-like values. It also packs user data into pipe-separated strings:
 * password info, locale, home and work addresses, and token expiry. All members are static and
 * need no call order. The identity-provider and audit-operation maps are filled on their first
 * lookup and reused afterwards.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.PhotoUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProtoConverterUtil {

    /**
     * Used only to record parse failures that the methods below swallow, at FINE level.
     */
    private static final Logger LOGGER = Logger.getLogger(ProtoConverterUtil.class.getName());

    /**
     * The match ignores case, so "m" gives 1 like "M". Null and any other letter fall through to
     * 2.
     */
    public static int getUserGender(String gen) {
        return "M".equalsIgnoreCase(gen) ? 1 : "F".equalsIgnoreCase(gen) ? 0 : "O".equalsIgnoreCase(gen) ? 3 : 2;
    }
    /**
     * Reverse of the String version. Any int other than 0, 1 or 3 gives "N", and "N" maps back to
     * 2.
     */
    public static String getUserGender(int gen) {
        return gen == 0 ? "F" : gen == 1 ? "M" : gen == 3 ? "O" : "N";
    }
    /**
     * The layout is password|salt, then |phrase and |answer, each added only when answer is valid.
     * Without a valid salt, the current time in milliseconds is appended in its place. Example:
     * ("p","s","q","a") gives "p|s|q|a", and ("p","s","q",null) gives "p|s".
     */
    public static String getUserPassInfo(String password, String salt, String phrase, String answer) {
        StringBuilder sb = new StringBuilder();
        sb.append(password).append("|");
        if (Util.isValid(salt)) {
            sb.append(salt);
        } else {
            sb.append(System.currentTimeMillis());
        }
        if (Util.isValid(answer)) {
            sb.append("|").append(phrase);
        }
        if (Util.isValid(answer)) {
            sb.append("|").append(answer);
        }
        return sb.toString();
    }
    /**
     * Both arguments are cast to Long, so any other type throws ClassCastException and null throws
     * NullPointerException when unboxed. A -1 in either argument yields "-1". Otherwise
     * validityPeriod is multiplied by 1000 and added, so 1000 and 60 give "61000".
     */
    public static String getTokenValidityPeriod(Object createdTimeStr, Object validityPeriodStr) {
        Long createdTime = (Long) createdTimeStr;
        Long validityPeriod = (Long) validityPeriodStr;
        if (createdTime == -1 || validityPeriod == -1) {
            return String.valueOf(-1);
        }
        return String.valueOf(createdTime + (validityPeriod * 1000L));
    }
    public static String getUserFullName(String first_name, String last_name) {
        // A null first_name throws NullPointerException from the StringBuilder constructor. A null
        // or empty last_name is left out, so ("Ann","") gives "Ann" with no trailing space.
        StringBuilder retStr = new StringBuilder(first_name);
        if (last_name != null && !last_name.isEmpty()) {
            retStr.append(' ').append(last_name);
        }
        return retStr.toString();
    }
    public static String getUserLocale(String country_code, String lang_code, String timezone) {
        // Null parts are written as the text "null". ("US","en","UTC") gives "US|en|UTC".
        StringBuilder sb = new StringBuilder(20).append(country_code).append('|').append(lang_code).append('|').append(timezone);
        return sb.toString();
    }
    public static String getAddressInfo(String addressType, String street_address, String city, String postal_code, String state, String country,
            String phone, String mobile, String fax, String timezone, String language, String website_url, String blog_url, String post_box, String company_name,
            String linkedin_url, String flickr_url, String delicious_url) {
        // Only address types 2 and 4 are packed. A null or non-numeric addressType throws
        // NumberFormatException, which the catch logs, and the method returns "".
        try {
            if (Integer.parseInt(addressType) != 2 && Integer.parseInt(addressType) != 4) {
                return "";
            }
            StringBuilder sb = new StringBuilder(50);
            // Seventeen fields are joined by sixteen pipes in fixed order, and any null field is
            // written as "null". Readers of this string depend on this position order.
            sb.append(street_address).append("|").append(city).append("|").append(postal_code).append("|").append(state).append("|");
            sb.append(country).append("|").append(phone).append("|").append(mobile).append("|").append(fax).append("|");
            sb.append(timezone).append("|").append(language).append("|").append(website_url).append("|").append(blog_url).append("|");
            sb.append(post_box).append("|").append(company_name).append("|").append(linkedin_url).append("|").append(flickr_url).append("|");
            sb.append(delicious_url);
            return sb.toString();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, null, e);
            return "";
        }
    }
    public static String getWorkAddressInfo(String addressType, String location_name, String street_address, String city, String postal_code, String state,
            String country, String phone, String mobile, String fax, String timezone, String language, String website_url, String blog_url, String post_box,
            String company_name, String linkedin_url, String flickr_url, String delicious_url) {
        try {
            // Only type 1 is accepted here, the type that getAddressInfo rejects.
            if (Integer.parseInt(addressType) != 1) {
                return "";
            }
            StringBuilder sb = new StringBuilder(50);
            // Same order as getAddressInfo with location_name prepended, giving eighteen fields
            // and seventeen pipes.
            sb.append(location_name).append("|").append(street_address).append("|").append(city).append("|").append(postal_code).append("|");
            sb.append(state).append("|").append(country).append("|").append(phone).append("|").append(mobile).append("|");
            sb.append(fax).append("|").append(timezone).append("|").append(language).append("|").append(website_url).append("|");
            sb.append(blog_url).append("|").append(post_box).append("|").append(company_name).append("|").append(linkedin_url).append("|");
            sb.append(flickr_url).append("|").append(delicious_url);
            return sb.toString();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, null, e);
            return "";
        }
    }

    /**
     * userStatus 3 or 4 wins over all flags and gives 7. When both isVerified and isPrimary are
     * present, the code is 1 for verified primary, 2 for verified only, 3 for primary only, and 4
     * for neither. Otherwise a login name gives 99 when userStatus is 2 and 0 in other cases, and
     * anything else gives 5. Example: ("true", "1", "0", 1) gives 2.
     */
    public static int getEmailStatus(Object isLoginName, Object isVerified, Object isPrimary, int userStatus) throws IAMException {
        if (userStatus == 3 || userStatus == 4) {
            return 7;
        }
        if (isVerified != null && isPrimary != null) {
            boolean isV = toBoolean(isVerified), isP = toBoolean(isPrimary);
            return isV && isP ? 1 : isV && !isP ? 2 : !isV && isP ? 3 : 4;
        } else {
            return toBoolean(isLoginName) && userStatus == 2 ? 99 : toBoolean(isLoginName) ? 0 : 5;
        }
    }

    /**
     * Built on the first getIdentityProvider call. Unknown names and null map to 0, the same value
     * as "zoho".
     */
    private static Map<String, Integer> idpMap = null;
    public static int getIdentityProvider(String idp) {
        if (idpMap == null) {
            idpMap = new HashMap<>(10);
            idpMap.put("zoho", 0);
            idpMap.put("org_ldap", 1);
            idpMap.put("google", 2);
            idpMap.put("yahoo", 3);
            idpMap.put("aol", 4);
            idpMap.put("live", 5);
            idpMap.put("site_minder", 6);
            idpMap.put("googleapps", 7);
            idpMap.put("fbconnect", 8);
        }
        if (idpMap.containsKey(idp)) {
            return idpMap.get(idp);
        }
        return 0;
    }
    /**
     * String.valueOf turns null into "null", which is false. Boolean.TRUE, "TRUE", the Integer 1
     * and "1" are true, while "yes" or 2 are false.
     */
    public static boolean toBoolean(Object obj) {
        String str = String.valueOf(obj);
        return "true".equalsIgnoreCase(str) || "1".equals(str);
    }
    /**
     * Uses the same rule as toBoolean, returned as 1 or 0.
     */
    public static int toInt(Object obj) {
        String str = String.valueOf(obj);
        return "true".equalsIgnoreCase(str) || "1".equals(str) ? 1 : 0;
    }
    public static int booleanToInt(boolean status) {
        return status ? 1 : 0;
    }
    public static boolean intToBoolean(int status) {
        return status == 1;
    }

    /**
     * Only -1 to 2 have a role name; any other id returns null.
     */
    public static String getUserRole(int roleid) {
        switch (roleid) {
            case -1:
                return AccountsConstants.AuthDomain.DEFAULT.toString();
            case 0:
                return AccountsConstants.AuthDomain.MEMBER.toString();
            case 1:
                return AccountsConstants.AuthDomain.MODERATOR.toString();
            case 2:
                return AccountsConstants.AuthDomain.ADMIN.toString();
        }
        return null;
    }
    public static int getUserRole(String roleName) {
        try {
            if (roleName == null) {
                return -1;
            }
            // The name is upper-cased, so "admin" matches ADMIN and gives 2. A name that is not a
            // constant makes valueOf throw IllegalArgumentException, which is caught and gives -1,
            // the same as null and DEFAULT.
            AccountsConstants.AuthDomain authDomain = AccountsConstants.AuthDomain.valueOf(roleName.toUpperCase());
            switch (authDomain) {
                case ADMIN:
                    return 2;
                case MODERATOR:
                    return 1;
                case MEMBER:
                    return 0;
                case DEFAULT:
                    return -1;
                default:
                    return -1;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
            return -1;
        }
    }

    /**
     * Short operation codes mapped to their stored audit values. A code with no entry is returned
     * unchanged, so "XYZ" gives "XYZ".
     */
    private static Map<String, String> auditOprnCache = null;
    public static String getAuditOperationType(String opr) {
        if (auditOprnCache == null) {
            initAuditOperationType();
        }
        if (auditOprnCache.get(opr) != null) {
            return auditOprnCache.get(opr);
        }
        return opr;
    }
    /**
     * The method is synchronized and rechecks the field, so a caller that waited on the lock skips
     * rebuilding an already filled map.
     */
    private synchronized static void initAuditOperationType() {
        if (auditOprnCache == null) {
            auditOprnCache = new HashMap<>(8);

            auditOprnCache.put("U", AccountsConstants.AuditOperation.SIGN_UP.dbValue());
            auditOprnCache.put("I", AccountsConstants.AuditOperation.SIGN_IN.dbValue());
            auditOprnCache.put("G", AccountsConstants.AuditOperation.GSIGN_IN.dbValue());
            auditOprnCache.put("Y", AccountsConstants.AuditOperation.YSIGN_IN.dbValue());
            auditOprnCache.put("F", AccountsConstants.AuditOperation.FB_SIGN_IN.dbValue());
            auditOprnCache.put("TW", AccountsConstants.AuditOperation.TWT_SIGN_IN.dbValue());
            auditOprnCache.put("LN", AccountsConstants.AuditOperation.LNK_SIGN_IN.dbValue());
            auditOprnCache.put("AZ", AccountsConstants.AuditOperation.AZR_SIGN_IN.dbValue());
            auditOprnCache.put("QQ", AccountsConstants.AuditOperation.QQ_SIGN_IN.dbValue());
            auditOprnCache.put("BD", AccountsConstants.AuditOperation.BAIDU_SIGN_IN.dbValue());
            auditOprnCache.put("WB", AccountsConstants.AuditOperation.WEIBO_SIGN_IN.dbValue());
            auditOprnCache.put("DB", AccountsConstants.AuditOperation.DBN_SIGN_IN.dbValue());
            auditOprnCache.put("IC", AccountsConstants.AuditOperation.ICLD_SIGN_IN.dbValue());
            auditOprnCache.put("S", AccountsConstants.AuditOperation.SAML_SIGN_IN.dbValue());
            auditOprnCache.put("V", AccountsConstants.AuditOperation.VALIDATE.dbValue());
            auditOprnCache.put("O", AccountsConstants.AuditOperation.SIGN_OUT.dbValue());
            auditOprnCache.put("C", AccountsConstants.AuditOperation.CLOSE.dbValue());
            //ISC param
            auditOprnCache.put("IC", AccountsConstants.AuditOperation.ISC_CREATE.dbValue());
            auditOprnCache.put("IV", AccountsConstants.AuditOperation.ISC_VALIDATE.dbValue());
            auditOprnCache.put("ID", AccountsConstants.AuditOperation.ISC_DELETE.dbValue());
            auditOprnCache.put("Z", AccountsConstants.AuditOperation.SIGN_IN.dbValue());
            auditOprnCache.put("TQ", AccountsConstants.AuditOperation.TQ_SIGN_IN.dbValue());
            auditOprnCache.put("WC", AccountsConstants.AuditOperation.WECHAT_SIGN_IN.dbValue());
            auditOprnCache.put("SL", AccountsConstants.AuditOperation.SLACK_SIGN_IN.dbValue());
            auditOprnCache.put("AP", AccountsConstants.AuditOperation.APPLE_SIGN_IN.dbValue());
            auditOprnCache.put("CV", AccountsConstants.AuditOperation.CLIENTPORTAL_VALIDATE.dbValue());
        }
    }

    /**
     * With toIAM3 true, old values 0, 1, 2 and 4 map to named PhotoUtil permissions and everything
     * else becomes ZOHO_USERS. With toIAM3 false, 0→0, 2→1, 3→4 and 4→2, and every other value
     * becomes 3.
     */
    public static int convertViewPermission(int viewPermission, boolean toIAM3) {
        if (toIAM3) {
            switch (viewPermission) {
                case 0:
                    return PhotoUtil.Permission.NONE.value;
                case 1:
                    return PhotoUtil.Permission.ORG_USERS.value;
                case 2:
                    return PhotoUtil.Permission.My_BUDDIES.value;
                case 4:
                    return PhotoUtil.Permission.PUBLIC.value;
                default:
                    return PhotoUtil.Permission.ZOHO_USERS.value;
            }
        } else {
            switch (viewPermission) {
                case 0:
                    return 0;
                case 2:
                    return 1;
                case 3:
                    return 4;
                case 4:
                    return 2;
                default:
                    return 3;
            }
        }
    }
}
