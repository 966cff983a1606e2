/*
 * Scores a candidate password from 0 to 100 and collects an error code for each rule it breaks.
 * The constructor runs validatePassword at once. That method calls every Validator constant in
 * declaration order, and each one either records one error code and returns 0 or returns its share
 * of 100. The shares are summed into passwordStrength, but the total is forced to 0 if any
 * HIGH-weight check fails. Policy limits are merged with configuration defaults: the larger of the
 * two minimums and the smaller of the two maximums. getErrorMessage uses the same merge so its
 * messages match the checks, and it reads a request attribute that MINIMUM_PASSWORD_AGE sets.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Main;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.resource.CodecUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are single-use: all checks run once in the constructor, and the getters only report
 * what that run produced.
 */
public class PasswordValidator {
    private static final Logger LOGGER = Logger.getLogger(PasswordValidator.class.getName());
    /**
     * Word list shared by every instance. It stays null until initDictionary reads the file
     * successfully, so a failed load is tried again on the next dictionary check.
     */
    private static ArrayList<String> dictionary = null;
    /**
     * Running sum of the shares returned by the validators. validatePassword resets it to 0 when a
     * HIGH check fails.
     */
    private float passwordStrength = 0f;
    String password;
    private AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy = null;
    /**
     * The constructor replaces this map with its argument, which may be null. Validators that read
     * the map check for null, and the rest ignore it.
     */
    private Map<String, Object> data = new HashMap<>();
    /**
     * Filled in validator order. Each validator adds at most one code per run, so duplicates come
     * only from outside calls to setErrorCode.
     */
    List<IAMException.IAMErrorCode> errorCodes = new ArrayList<>();

    public List<IAMException.IAMErrorCode> getErrorCodes() {
        return errorCodes;
    }

    /**
     * Rounds the float sum. If every check passes, the shares add up to about 100, which rounds to
     * 100.
     */
    public int getPasswordStrength() {
        return Math.round(passwordStrength);
    }

    /**
     * Validators call this just before returning 0 from a failed check.
     */
    public void setErrorCode(IAMException.IAMErrorCode errorCode) {
        this.errorCodes.add(errorCode);
    }

    /**
     * With no policy, only configuration defaults apply, and CONTAINS_LOGIN_NAME then runs only if
     * its configuration flag allows it.
     */
    public PasswordValidator(String password, Map<String, Object> data) {
        this(password, null, data);
    }

    /**
     * Validation happens here, so the error list and strength are final as soon as the constructor
     * returns.
     */
    public PasswordValidator(String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
        this.password = password;
        this.passwordPolicy = passwordPolicy;
        this.data = data;
        validatePassword();
    }

    public boolean isPasswordWeak() {
        // With the default threshold of "0", no strength counts as weak, because the strength is
        // never negative.
        return getPasswordStrength() < IAMUtil.getInt(AccountsConfiguration.getConfiguration("password.strength.threshold", "0"));
    }


    /**
     * Weights used to split 100 points among the validators. Any validator tagged HIGH also has
     * the power to zero the total when it fails.
     */
    public enum Weightage {
        HIGH(9), MEDIUM(7), LOW(5);

        private final int weight;

        Weightage(int weight) {
            this.weight = weight;
        }

        public int getWeight() {
            return this.weight;
        }
    }

    /**
     * Lazily loads one entry per line, exactly as read, from the dictionary file under the IAM
     * path. It is synchronized and re-checks for null so that concurrent first calls read the file
     * only once. The shared field is set only after the whole file has been read, so other threads
     * never see a partly filled list; on an error it stays null.
     */
    private static synchronized void initDictionary() {
        if (dictionary == null) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(Main.getIAMPath() + "/dictionary/dictionarywords.txt"));
                ArrayList<String> dic = new ArrayList<>();
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    dic.add(line);
                }
                dictionary = dic;
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "@@@PasswordValidator Exception while parsing dictionary", e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception ex) {
                        LOGGER.log(Level.FINE, "@@@PasswordValidator Exception occured while closing file", ex);
                    }
                }
            }
        }
    }

    public String getAllErrorMessages() {
        return getAllErrorMessages(null);
    }

    /**
     * Returns null when there are no errors. With a current request, each code becomes a one-key
     * JSON object mapping the code to its localized message. Without a request, the array is built
     * straight from the code list, with no messages.
     */
    public String getAllErrorMessages(AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy) {
        if (!this.errorCodes.isEmpty()) {
            JSONArray array;
            if (IAMUtil.getCurrentRequest() != null) {
                array = new JSONArray();
                for (IAMException.IAMErrorCode errorCode : errorCodes) {
                    // getErrorMessage returns null for codes it has no message for. org.json's put
                    // treats a null value as removing the key, so such a code appears as an empty
                    // object.
                    array.put(new JSONObject().put(errorCode.getErrorCode(), getErrorMessage(IAMUtil.getCurrentRequest(), errorCode, passwordPolicy)));
                }
            } else {
                array = new JSONArray(this.errorCodes);
            }
            return array.toString();
        }
        return null;
    }


    public static String getErrorMessage(HttpServletRequest request, IAMException.IAMErrorCode errorCode) {
        return getErrorMessage(request, errorCode, null);
    }

    /**
     * Maps an error code to a localized message whose numbers are worked out the same way as the
     * matching check. It returns null when the request or code is null, or when the code has no
     * message here.
     */
    public static String getErrorMessage(HttpServletRequest request, IAMException.IAMErrorCode errorCode, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy) {
        if (request != null && errorCode != null) {
            if (errorCode == IAMException.IAMErrorCode.PP101) {
                // This is the same bound LENGTH_VALIDATION enforces. For example, a policy minimum
                // of 12 against a default of 8 reports 12.
                return I18NUtil.getMessage("IAM.ERROR.PASS.LEN", passwordPolicy != null ? Math.max(passwordPolicy.getMinLen(), Util.getUserPasswordDefaultMinLength()) : Util.getUserPasswordDefaultMinLength());
            } else if (errorCode.equals(IAMException.IAMErrorCode.PP106)) {
                // The maximum takes the smaller of the two values, mirroring the upper bound in
                // LENGTH_VALIDATION.
                return I18NUtil.getMessage("IAM.ERROR.PASSWORD.MAXLEN", passwordPolicy != null ? Math.min(passwordPolicy.getMaxLen(), Util.getUserPasswordDefaultMaxLength()) : Util.getUserPasswordDefaultMaxLength());
            } else if (errorCode == IAMException.IAMErrorCode.PP110) {
                return I18NUtil.getMessage("IAM.ERROR.PASS.DICTIONARY");
            } else if (errorCode == IAMException.IAMErrorCode.PP111) {
                return I18NUtil.getMessage("IAM.ERROR.PASS.SEQUENCE");
            } else if (errorCode == IAMException.IAMErrorCode.PP104) {
                return I18NUtil.getMessage("IAM.ERROR.PASS.LOGIN.NAME");
            } else if (errorCode == IAMException.IAMErrorCode.PP107) {
                // Reports the configured or policy minimum even when SPECIAL_CHAR lowered the
                // configured part to 0 for a long password.
                return I18NUtil.getMessage("IAM.PASSWORD.POLICY.MINSPECIALCHAR", passwordPolicy != null ? Math.max(passwordPolicy.getMinSpecialChars(), IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password" + ".special.character", "1"))) : IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password" + ".special.character", "1")));
            } else if (errorCode == IAMException.IAMErrorCode.PP109) {
                return I18NUtil.getMessage("IAM.ERROR.PASS.MIXED.CASE");
            } else if (errorCode == IAMException.IAMErrorCode.PP108) {
                return I18NUtil.getMessage("IAM.PASSWORD.POLICY.MINNUMERICCHAR", passwordPolicy != null ? Math.max(passwordPolicy.getMinNumericChars(), IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password" + ".numeric" + ".character", "1"))) : IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password" + ".numeric" + ".character", "1")));
            } else if (errorCode == IAMException.IAMErrorCode.PP103) {
                // Uses the same max of configuration and policy history count that
                // PASSWORD_HISTORY uses to limit its lookup.
                return I18NUtil.getMessage("IAM.PASSWORD.POLICY.PASS_HISTORY", passwordPolicy != null ? Math.max(passwordPolicy.getPasswordHistory(), IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password" + ".history", "1"))) : IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password" + ".history", "1")));
            } else if (errorCode == IAMException.IAMErrorCode.PP113) {
                return I18NUtil.getMessage("IAM.ERROR.PASS.CONTINUOUS");
            } else if (errorCode == IAMException.IAMErrorCode.PP115) {
                return I18NUtil.getMessage("IAM.ERROR.PASS.BREACHED");
            } else if (errorCode == IAMException.IAMErrorCode.PP116) {
                // Remaining time (ms) before the password may be changed again
                long time = IAMUtil.getLong(request.getAttribute("PASSWORD_AGE_EXPIRY_TIME") + "");
                // The value is read as a long from the request attribute. Buckets are under a
                // minute, minutes, hours and days, and anything at or below 0 or at a year or more
                // falls through to null.
                if (time > 0 && time < 60000) {
                    return I18NUtil.getMessage("IAM.ERROR.PASS.MIN.AGE.one_minute");
                } else if (time >= 60000 && time < 3600000) {
                    // Values are rounded down. For example, 150000 ms is 2 minutes, and 90000 ms
                    // rounds down to 1 minute, so it uses the one-minute text.
                    if (TimeUnit.MILLISECONDS.toMinutes(time) == 1) {
                        return I18NUtil.getMessage("IAM.ERROR.PASS.MIN.AGE.one_minute");
                    }
                    return I18NUtil.getMessage("IAM.ERROR.PASS.MIN.AGE.MINUTES", TimeUnit.MILLISECONDS.toMinutes(time));
                } else if (time >= 3600000 && time < 86400000) {
                    // For example, 5400000 ms (90 minutes) is in the hour bucket; toHours gives 1,
                    // so the one-hour text is used.
                    if (TimeUnit.MILLISECONDS.toHours(time) == 1) {
                        return I18NUtil.getMessage("IAM.ERROR.PASS.MIN.AGE.one_hour");
                    }
                    return I18NUtil.getMessage("IAM.ERROR.PASS.MIN.AGE.HOURS", TimeUnit.MILLISECONDS.toHours(time));
                } else if (time >= 86400000 && time < 31536000000L) {
                    // The upper bound, 31536000000 ms, is 365 days.
                    if (TimeUnit.MILLISECONDS.toDays(time) == 1) {
                        return I18NUtil.getMessage("IAM.ERROR.PASS.MIN.AGE.one_day");
                    }
                    return I18NUtil.getMessage("IAM.ERROR.PASS.MIN.AGE.DAYS", TimeUnit.MILLISECONDS.toDays(time));
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Each constant overrides checkWeightage. On failure it records one code through the validator
     * and returns 0; otherwise it returns getCalculatedWeight. The declaration order is the order
     * validatePassword runs them, and so the order of the codes in the error list.
     */
    public enum Validator {

        PASSWORD_HISTORY(Weightage.HIGH) {
            // Compares the password against the user's stored password hashes. It is skipped when
            // there is no user in data or when skip_history is true.
            public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
                User user = null;
                boolean skipHistory = false;
                if (data != null) {
                    user = (User) data.get("user");
                    skipHistory = com.zoho.accounts.internal.util.Util.getBoolean(data.get("skip_history"), false);
                }
                if (user != null && !skipHistory) {
                    try {
                        // The history depth is the larger of the configured count (default 1) and
                        // the policy's count.
                        int passwordHistory = IAMUtil.getInt(AccountsConfiguration.getConfiguration("min" + ".password.history", "1"));
                        if (passwordPolicy != null) {
                            passwordHistory = Math.max(passwordHistory, passwordPolicy.getPasswordHistory());
                        }
                        // Fetches the user's password history rows, sorted on modified time and
                        // limited to passwordHistory rows.
                        AccountsProto.Account.User.PasswordHistory[] phs = (AccountsProto.Account.User.PasswordHistory[]) Accounts.getPasswordHistoryURI(user.getZaid(), user.getZUID()).getQueryString().setOrderBy(Accounts.RESOURCE.PASSWORDHISTORY.MODIFIED_TIME.column(), false).setLimit(0, passwordHistory).build().GETS();
                        if (phs != null && phs.length != 0) {
                            for (int i = 0; i < passwordHistory && i < phs.length; i++) {
                                // CodecUtil.bCrypt compares the plain password against each stored
                                // hash. The first match fails the check.
                                if (CodecUtil.bCrypt(password, phs[i].getPassword())) {
                                    validator.setErrorCode(IAMException.IAMErrorCode.PP103);
                                    return 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // If the lookup fails, the check is treated as passed. The error is logged
                        // and the full share is returned.
                        LOGGER.log(Level.WARNING, "@@@PasswordValidator Exception while " + "checking password history for the user", e);
                    }
                }
                return getCalculatedWeight();
            }
        },
        CONTAINS_LOGIN_NAME(Weightage.HIGH) {
            @Override
            public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
                // Runs when a policy is supplied or the configuration flag allows it (default
                // true). Only the password is lowercased; each identifier is lowercased, except
                // phone numbers.
                if (passwordPolicy != null || "true".equals(AccountsConfiguration.getConfiguration("enable.password.emailId.check", "true"))) {
                    if (data != null) {
                        User user = (User) data.get("user");
                        password = password.toLowerCase();
                        if (user == null) {
                            String signupEmail = (String) data.get("signup_email");
                            String userName = (String) data.get("user_name");
                            if ((Util.isValid(signupEmail) && (password.contains(signupEmail.toLowerCase()) || signupEmail.toLowerCase().contains(password)))
                                    || (IAMUtil.isValid(userName) && (userName.toLowerCase().contains(password) || password.contains(userName.toLowerCase())))) {
                                validator.setErrorCode(IAMException.IAMErrorCode.PP104);
                                return 0;
                            }
                        } else {
                            for (UserEmail email : user.getEmails()) {
                                // Phone-type entries are reduced to the number from UserPhone and
                                // compared without lowercasing. Other ids are lowercased to match
                                // the lowered password.
                                String id = email.isPhoneNumber() ? new UserPhone(email.getEmailId()).getPhoneNumber() : email.getEmailId().toLowerCase();
                                // An empty password is contained in every id, so it always fails
                                // here when the user has any email entry.
                                if (password.contains(id) || id.contains(password)) {
                                    validator.setErrorCode(IAMException.IAMErrorCode.PP104);
                                    return 0;
                                }
                            }
                            if (user.getLoginName().toLowerCase().contains(password) || password.contains(user.getLoginName().toLowerCase())) {
                                validator.setErrorCode(IAMException.IAMErrorCode.PP104);
                                return 0;
                            }
                        }
                    }
                }
                return getCalculatedWeight();
            }
        },

        LENGTH_VALIDATION(Weightage.HIGH) {
            public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
                // Merges the bounds: the larger minimum and the smaller maximum. A password whose
                // length equals either bound passes.
                int userPasswordMinLen = passwordPolicy != null ? Math.max(passwordPolicy.getMinLen(), Util.getUserPasswordDefaultMinLength()) : Util.getUserPasswordDefaultMinLength();
                int userPasswordMaxLen = passwordPolicy != null ? Math.min(passwordPolicy.getMaxLen(), Util.getUserPasswordDefaultMaxLength()) : Util.getUserPasswordDefaultMaxLength();
                if (password.length() < userPasswordMinLen) {
                    validator.setErrorCode(IAMException.IAMErrorCode.PP101);
                    return 0;
                } else if (password.length() > userPasswordMaxLen) {
                    validator.setErrorCode(IAMException.IAMErrorCode.PP106);
                    return 0;
                }
                return getCalculatedWeight();
            }
        },

        BREACHED_PASSWORD(Weightage.HIGH) {
            @Override
            public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
                // Off unless the configuration enables it. The password is sent as a SHA-1 hex
                // digest, not as plain text.
                if ("true".equals(AccountsConfiguration.getConfiguration("enable.breached.password.check", "false"))) {
                    try {
                        String sha1Password = CodecUtil.sha1Hex(password);
                        SystemResourceProto.BreachedPassword breachedPassword = SystemResource.getBreachedPasswordURI(sha1Password).GET();
                        // Fails only when the breach count is strictly greater than the configured
                        // threshold (default 50). A count of exactly 50 passes.
                        if (breachedPassword != null && breachedPassword.getCount() > IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.breached.password.count.ignore.check", "50"))) {
                            validator.setErrorCode(IAMException.IAMErrorCode.PP115);
                            LOGGER.log(Level.INFO, "@@Password matched with breached password : {0}", breachedPassword.getCount());
                            return 0;
                        }
                    } catch (Exception e) {
                        // Lookup errors leave the check passed, with the full share returned.
                        LOGGER.log(Level.WARNING, "@@@PasswordValidator Exception while checking Breached Password", e);
                    }
                }
                return getCalculatedWeight();
            }
        },

        NUMERIC_CHAR(Weightage.MEDIUM) {
            public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
                int minNumericChars = IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.numeric.character", "1"));
                // The configured minimum (default 1) is dropped to 0 when the password is longer
                // than the ignore threshold (default 12), that is, 13 characters or more. A policy
                // minimum still applies afterwards through max.
                if (password.length() > IAMUtil.getInt(AccountsConfiguration.getConfiguration("min" + ".password.length.ignore.check", "12"))) {
                    minNumericChars = 0;
                }
                if (passwordPolicy != null) {
                    minNumericChars = Math.max(minNumericChars, passwordPolicy.getMinNumericChars());
                }
                // Counts ASCII digits only. For example, "Passw0rd!" has one digit, which meets a
                // minimum of 1.
                if (password.replaceAll("[^0-9]", "").length() < minNumericChars) {
                    validator.setErrorCode(IAMException.IAMErrorCode.PP108);
                    return 0;
                }
                return getCalculatedWeight();
            }
        },

        SPECIAL_CHAR(Weightage.MEDIUM) {
            public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
                int minSpecialChars = IAMUtil.getInt(AccountsConfiguration.getConfiguration("min" + ".password.special.character", "1"));
                // Same long-password exemption as NUMERIC_CHAR: the configured minimum becomes 0
                // above the ignore length, but the policy minimum is still applied.
                if (password.length() > IAMUtil.getInt(AccountsConfiguration.getConfiguration("min" + ".password.length.ignore.check", "12"))) {
                    minSpecialChars = 0;
                }
                if (passwordPolicy != null) {
                    minSpecialChars = Math.max(minSpecialChars, passwordPolicy.getMinSpecialChars());
                }
                // Without the UNICODE_CHARACTER_CLASS flag, \p{Alnum} in Java means ASCII letters
                // and digits only. So spaces, punctuation and non-ASCII letters all count as
                // special characters.
                if (password.replaceAll("\\p{Alnum}", "").length() < minSpecialChars) {
                    validator.setErrorCode(IAMException.IAMErrorCode.PP107);
                    return 0;
                }
                return getCalculatedWeight();
            }
        },

        MIXED_CHAR(Weightage.MEDIUM) {
            public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
                boolean zohosPolicyMixedCaseNeeed = false;
                // The configuration's mixed-case rule applies only to passwords strictly shorter
                // than the ignore length. A 12-character password is exempt with the default of
                // 12, unlike the numeric and special-character checks, which exempt only lengths
                // above it.
                if (password.length() < IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12"))) {
                    zohosPolicyMixedCaseNeeed = "true".equals(AccountsConfiguration.getConfiguration("enable.password.mixedcase" + ".check", "true"));
                }
                // With a policy, mixed case is required if the policy sets mixedCase to 1 or the
                // configuration rule applies. Without a policy, only the configuration rule
                // counts.
                if (passwordPolicy == null ? zohosPolicyMixedCaseNeeed : (passwordPolicy.getMixedCase() == 1 || zohosPolicyMixedCaseNeeed)) {
                    String upperCaseLetters = password.replaceAll("[^A-Z]", "");
                    String lowerCaseLetters = password.replaceAll("[^a-z]", "");
                    // Only ASCII letters count. A password with letters in one case only, or with
                    // no ASCII letters at all, fails once the rule applies.
                    boolean containsMixedCase = upperCaseLetters.length() > 0 && lowerCaseLetters.length() > 0;
                    if (!containsMixedCase) {
                        validator.setErrorCode(IAMException.IAMErrorCode.PP109);
                        return 0;
                    }
                }
                return getCalculatedWeight();
            }
        },

        DICTIONARY(Weightage.LOW) {
            public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
                // The password is lowercased before matching. The dictionary is loaded on first
                // use; if loading fails, the check is silently passed.
                if ("true".equals(AccountsConfiguration.getConfiguration("enable.password.dictionary" + ".check", "true"))) {
                    password = password.toLowerCase();
                    int minLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12"));
                    if (dictionary == null) {
                        initDictionary();
                    }
                    if (dictionary != null) {
                        for (String word : dictionary) {
                            // Long passwords only fail on an exact dictionary match
                            if (password.length() > minLength) {
                                if (password.equals(word)) {
                                    validator.setErrorCode(IAMException.IAMErrorCode.PP110);
                                    return 0;
                                }
                            } else if (word.length() > IAMUtil.getInt(AccountsConfiguration.getConfiguration("dictionary.word.check.length", "4"))) {
                                // For passwords at or under the ignore length, containment is
                                // tested both ways. "sunshine1" fails on "sunshine", and "sun"
                                // fails because it is inside "sunshine".
                                if (password.contains(word) || word.contains(password) || password.equals(word)) {
                                    validator.setErrorCode(IAMException.IAMErrorCode.PP110);
                                    return 0;
                                }
                            }
                        }
                    }
                }
                return getCalculatedWeight();
            }
        },

        SEQUENCE_CHAR(Weightage.LOW) {
            public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
                // Fails on ascending runs such as "abc" or "123". The required run length is the
                // configured value (default 3), or half the password length once the length
                // reaches the ignore threshold.
                if ("true".equals(AccountsConfiguration.getConfiguration("enable.password.sequence" + ".check", "true"))) {
                    password = password.toLowerCase();
                    int sequenceLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("password.sequence" + ".length", "3"));
                    char[] charArray = password.toCharArray();
                    int minLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("min" + ".password.length.ignore.check", "12"));
                    if (charArray.length >= minLength) {
                        // Integer division: a 12-character password needs a run of 6, and a
                        // 13-character one also needs 6.
                        sequenceLength = charArray.length / 2;
                    }
                    int asciiCode = 0;
                    boolean isConSeq = false;
                    int numSeqcount = 1, maxSeqCount = 1;
                    // Longest run of ascending consecutive letters (a-z) or digits (0-9)
                    for (int i = 0; i < charArray.length; i++) {
                        asciiCode = charArray[i];
                        // A step counts only when the next character code is exactly one more and
                        // the current one is in a-y or 0-8. Other +1 steps, such as '9' to ':',
                        // neither extend nor reset the run.
                        if (i < charArray.length - 1 && asciiCode + 1 == charArray[i + 1]) {
                            if ((asciiCode >= 97 && asciiCode < 122) || (asciiCode >= 48 && asciiCode < 57)) {
                                // Trace of "xyz1": x to y gives 2, y to z gives 3, and z to '1'
                                // resets. The maximum is 3, so it fails at the default length of
                                // 3.
                                numSeqcount++;
                            }
                        } else {
                            numSeqcount = 1;
                        }
                        if (numSeqcount > maxSeqCount) {
                            maxSeqCount = numSeqcount;
                        }
                    }
                    if (maxSeqCount >= sequenceLength) {
                        isConSeq = true;
                    }
                    // Passes anyway when the characters outside the longest run are more than the
                    // ignore length. For example, a 20-character password with a run of 5 leaves
                    // 15, which is more than 12.
                    if (charArray.length - maxSeqCount > minLength) {
                        isConSeq = false;
                    }
                    if (isConSeq) {
                        validator.setErrorCode(IAMException.IAMErrorCode.PP111);
                        return 0;
                    }
                }
                return getCalculatedWeight();
            }
        },

        CONTINOUS_CHAR(Weightage.LOW) {
            public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
                // Fails on runs of one repeated character. The configured run length (default 3)
                // changes to half the length only when the password is strictly longer than the
                // ignore length, whereas SEQUENCE_CHAR switches at equal length.
                if ("true".equals(AccountsConfiguration.getConfiguration("enable.password.continous" + ".character.check", "true"))) {
                    password = password.toLowerCase();
                    int minContinousChars = IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password" + ".continous.character", "3"));
                    char[] passwordCharacters = password.toCharArray();
                    int minLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12"));
                    if (minLength < passwordCharacters.length) {
                        minContinousChars = passwordCharacters.length / 2;
                    }
                    // Runs start at 1, so empty and one-character passwords get a longest run of 1
                    // and pass any limit above 1.
                    int clength = 1;
                    int mlength = 1;
                    // Longest run of the same repeated character
                    for (int i = 1; i < passwordCharacters.length; i++) {
                        if (passwordCharacters[i] == passwordCharacters[i - 1]) {
                            clength += 1;
                        } else
                            clength = 1;
                        if (clength > mlength) {
                            mlength = clength;
                        }
                    }
                    // Same exemption as SEQUENCE_CHAR: enough other characters cancel the run. For
                    // example, "paaass" has a run of 3 with only 3 others left, so it fails.
                    if (passwordCharacters.length - mlength > minLength) {
                        mlength = 1;
                    }
                    if (mlength >= minContinousChars) {
                        validator.setErrorCode(IAMException.IAMErrorCode.PP113);
                        return 0;
                    }
                }
                return getCalculatedWeight();
            }
        },

        MINIMUM_PASSWORD_AGE(Weightage.HIGH) {
            @Override
            public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
                // Blocks changing a password again too soon. It needs a user in data and a
                // positive minimum age: the larger of the policy's value and the configured
                // default, or only the default (0) when the policy has none.
                if ("true".equals(AccountsConfiguration.getConfiguration("enable.min.password.age.check", "true"))) {
                    User user = null;
                    if (data != null) {
                        user = (User) data.get("user");
                    }
                    try {
                        if (user != null) {
                            long passwordAge = passwordPolicy != null && passwordPolicy.hasPasswordMinimumAge() ? Math.max(passwordPolicy.getPasswordMinimumAge(), IAMUtil.getLong(AccountsConfiguration.getConfiguration("default.min.password"
                                                                                                                                                                                                + ".age", "0"))) : IAMUtil.getLong(AccountsConfiguration.getConfiguration("default.min.password.age", "0"));
                            if (passwordAge > 0) {
                                AccountsProto.Account.User.Password pwd = Accounts.getPasswordURI(user.getZaid(), user.getZUID()).GET();
                                // The block applies only when the stored password is not one-time
                                // and, under a policy, getPassExpiry minus its age in days is still
                                // positive. The age counts from the modified time, or from the
                                // registration time when no modified time is stored. It also needs the minimum age
                                // to still be running: modified time + passwordAge >= now.
                                // passwordAge is in milliseconds, the same unit as
                                // currentTimeMillis.
                                if (pwd != null && !pwd.getIsOneTimePassword() && (passwordPolicy == null || passwordPolicy.getPassExpiry() - TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - (pwd.getModifiedTime() > 0 ? pwd.getModifiedTime() : user.getRegisteredTime())) > 0) && pwd.getModifiedTime() + passwordAge >= System.currentTimeMillis()) {
                                    validator.setErrorCode(IAMException.IAMErrorCode.PP116);
                                    // Stores the remaining milliseconds on the current request.
                                    // getErrorMessage reads this for PP116 to choose the minute,
                                    // hour or day wording.
                                    IAMUtil.getCurrentRequest().setAttribute("PASSWORD_AGE_EXPIRY_TIME", pwd.getModifiedTime() + passwordAge - System.currentTimeMillis());
                                    return 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Errors in the lookup are logged and the check counts as passed, with its
                        // full share returned.
                        LOGGER.log(Level.WARNING, "@@@PasswordValidator Exception while checking minimum password age", e);
                    }
                }
                return getCalculatedWeight();
            }
        };

        /**
         * Set from the Weightage value. validatePassword compares it with HIGH to decide whether a
         * failure zeroes the total.
         */
        private float priorityWeight = 0f;
        /**
         * Cached on the enum constant, so it is shared by all validators and threads. A value of 0
         * means not yet computed.
         */
        private float calculatedWeight = 0f;

        Validator(Weightage wht) {
            this.priorityWeight = wht.weight;
        }

        public float getWeightage() {
            return this.priorityWeight;
        }

        /**
         * Fallback only: every constant overrides this method, so reaching it means a new constant
         * was added without a check.
         */
        public float checkWeightage(PasswordValidator validator, String password, AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, Map<String, Object> data) {
            throw new UnsupportedOperationException("operation is not" + " Supported here.");
        }

        // Share of this validator's weight out of 100, relative to all validators
        public float getCalculatedWeight() {
            // The weights add up to 81: five HIGH at 9, three MEDIUM at 7 and three LOW at 5. That
            // gives shares of about 11.11, 8.64 and 6.17, which total 100.
            if (calculatedWeight == 0) {
                int sumOfWeights = 0;
                for (Validator v : Validator.values()) {
                    sumOfWeights += v.priorityWeight;
                }
                if (sumOfWeights != 0)
                    calculatedWeight = (priorityWeight * 100) / sumOfWeights;
            }
            return calculatedWeight;
        }
    }

    private void validatePassword() {
        boolean hasValidWeightage = true;
        // Every validator runs even after an earlier one fails, so all broken rules are recorded.
        // Network and database checks are not skipped either.
        for (Validator v : Validator.values()) {
            float currentWeight = v.checkWeightage(this, password, passwordPolicy, data);
            // Any failed high-weight check makes the whole password strength zero
            if (v.getWeightage() == Weightage.HIGH.weight && currentWeight == 0) {
                hasValidWeightage = false;
            }
            passwordStrength += currentWeight;
        }
        // For example, failing only DICTIONARY leaves about 100 - 6.17 = 93.83, which reports as
        // 94. Failing LENGTH_VALIDATION reports 0.
        passwordStrength = hasValidWeightage ? passwordStrength : 0;
    }
}
