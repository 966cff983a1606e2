package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents Password policy for a {@link User}.
 * <p>
 * It consists of Constraints on password for a {@link User}
 * </p>
 */
public class PasswordPolicy extends VO{
	
	/**
	 * ZID keeps -1 when the map has no "ZID" key, because the current value is passed in as the
	 * default.
	 */
	private long ZID = -1;
	private int minPasswordLength = -1;
	private int maxPasswordLength = -1;	
	private int noOfMinSpecialChars = 0;
	private int noOfMinNumericChars = 0;
	private boolean enforceMixedCase = false;
	private int passExpiryDays = -1;
	private int maxInvalidLoginAttempts = -1;
	private int accountLockPeriod = -1;
	private int noOfPasswordsToRember = -1;
	private int dictionaryWordLength = -1;
	private int minLengthToIgnoreDict = -1;
	private int minSequenceLength = -1;
	private int minContinuousChars = -1;
	private long passwordMinAge =  0;
		
	public PasswordPolicy()
	{
	}

	public PasswordPolicy(Map<String,Object> m) 
	{
	    initialize(m);
	}	
	
   @Override
    public void initialize(Map<String,Object> m) 
   {
        super.initialize(m);

        ZID = getLong(m,"ZID",ZID);
        // Defaults are resolved when the map is loaded, so the stored lengths are only -1 when set
        // through a setter.
        minPasswordLength = getInteger(m,"MIN_LEN",getDefaultPasswordMinLength());   	
        maxPasswordLength = getInteger(m,"MAX_LEN",getDefaultPasswordMaxLength());   	
        noOfMinSpecialChars = getInteger(m,"MIN_SPECIAL_CHARS",0);
        noOfMinNumericChars = getInteger(m,"MIN_NUMERIC_CHARS",0);
        enforceMixedCase= getBoolean(m,"MIXED_CASE",false);
        passExpiryDays = getInteger(m,"PASS_EXPIRY",-1);
        maxInvalidLoginAttempts = getInteger(m,"MAX_INVALID_LOGINATTEMPT",-1);
        accountLockPeriod= getInteger(m,"ACCOUNT_LOCK_PERIOD",-1);
        noOfPasswordsToRember= getInteger(m,"PASSWORD_HISTORY",-1); 
        // Through initialize these fields default to 0, while the field initialisers use -1, so
        // callers can see either value for unset depending on how the object was built.
        dictionaryWordLength= getInteger(m,"DICTIONARY_WORD_LENGTH",0);
        minSequenceLength = getInteger(m,"MIN_SEQUENCE_LENGTH", 0);
        minContinuousChars = getInteger(m,"MIN_CONTINUOUS_CHARS", 0);	
        minLengthToIgnoreDict= getInteger(m,"MIN_LENGTH_TO_IGNORE_DICT",0);
        passwordMinAge= getLong(m,"PASSWORD_MIN_AGE",0L);
   }
	
	/**
	* Returns the ZID for which this Password Policy is created.
	*
	* @return long - the ZID for which this Password Policy is created
	*/ 
   public long getZID() 
	{
		return ZID;
	}
	
	/**
	 * Sets the ZID.
	 * <p>
	 * This ZID denotes the organisation for which this Password Policy will be applicable.
	 * </p>	 
	 * @param ZID
	 */
	public void setZID(long ZID) 
	{
		this.ZID = ZID;
	}

	/**
	 * Returns the minimum length of password set for a {@link User}.
	 * <p>
	 * Default : if no value is set for minimum length, default minimum length will be returned.
	 * </p>
	 * @return {@link Integer}
	 */
	public int getMinimumPasswordLength()
	{
		// -1 means not set, so the system default is returned, which is 8 when the property is
		// absent.
		return minPasswordLength == -1 ? getDefaultPasswordMinLength() : minPasswordLength;
	}
	
	/**
	 * Sets the minimum length for password string for a {@link User} 
	 * @param minimumPasswordLength - minimum length to be set
	 */
	public void setMinimumPasswordLength(int minimumPasswordLength)
	{
		this.minPasswordLength = minimumPasswordLength;
	}

	/**
	 * Returns the day count after which user's password expires
	 * @return
	 */
	public int getPasswordExpiryDays()
	{
		return this.passExpiryDays;
	}
	
	/**
	 * Sets the password expiration day count
	 * @param passExpirdyDay 
	 */
	public void setPasswordExpiryDays(int passExpirdyDay)
	{
		this.passExpiryDays = passExpirdyDay;
	}

	/**
	 * Returns the maximum no of invalid login attempts for a {@link User}
	 * Once the maximum invalid login attempt is crossed, account will 
	 * ber temporary locked.
	 * @return {@link Integer}
	 */
	public int getMaxInvalidLoginAttempts() 
	{
		return  maxInvalidLoginAttempts;
	}

	/**
	 * Sets the maximum no of invalid login attempts.
	 * Once the maximum login attempt is crossed, user account will get temporary locked.
	 * @param maxInvalidLoginAttempt
	 */
	public void setMaxInvalidLoginAttempts(int maxInvalidLoginAttempt) 
	{
		this.maxInvalidLoginAttempts = maxInvalidLoginAttempt;
	}

	/**
	 * Returns the account lock period if account gets locked once login attempt exceeds, for a user using this password policy.
	 * @return {@link Integer}.
	 */
	public int getAccountLockPeriod() 
	{
		return accountLockPeriod;
	}

	/**
	 * Sets the account lock period for a user who is using this password policy 
	 * @param lockTime int
	 */
	public void setAccountLockPeriod(int lockTime) 
	{
		this.accountLockPeriod = lockTime;
	}

	/**
	 * Returns the no of passwords to be rembered for a user using this password policy.
	 * @return {@link Integer}
	 */
	public int getNumberOfPasswordsToRember() {
		return noOfPasswordsToRember;
	}

	/**
	 * Sets the no.of password to be rembered if a user changes password using this password policy.
	 */
	public void setNumberOfPasswordsToRember(int noOfPasswordsToRember) {
		this.noOfPasswordsToRember = noOfPasswordsToRember;
	}
		
	/**
	 * No -1 fallback here; the stored value is returned as it is.
	 */
	public int getDictionaryWordLength()
	{
		return dictionaryWordLength;
	}
	
	public void setDictionaryWordLength(int dictWordLength)
	{
		dictionaryWordLength = dictWordLength;
	}
	public int getMinLengthToIgnoreDict(){
		return minLengthToIgnoreDict;
	}
	public void setMinLengthToIgnoreDict(int length)
	{
		this.minLengthToIgnoreDict = length;
	}
	
	public int getMinSequenceLength()
	{
		return minSequenceLength;
	}
	
	public void setMinSequenceLength(int msLength)
	{
		minSequenceLength = msLength;
	}
	
	public int getMinContinuousChars()
	{
		return minContinuousChars;
	}
	
	public void setMinContinuousChars(int mcChars)
	{
		minContinuousChars = mcChars;
	}

	@Override
	 public Map<String,Object> getData() 
	{
		Map<String,Object> m = new HashMap<String,Object>();
		m.put("ZID",this.ZID);
		m.put("MIN_LEN",this.minPasswordLength);
		m.put("MAX_LEN",this.maxPasswordLength);   			
		m.put("MIN_SPECIAL_CHARS",this.noOfMinSpecialChars);
		m.put("MIN_NUMERIC_CHARS",this.noOfMinNumericChars);
		m.put("MIXED_CASE",this.enforceMixedCase);
		m.put("PASS_EXPIRY",this.passExpiryDays);
		m.put("MAX_INVALID_LOGINATTEMPT",this.maxInvalidLoginAttempts);
		m.put("ACCOUNT_LOCK_PERIOD",this.accountLockPeriod);
		m.put("PASSWORD_HISTORY",this.noOfPasswordsToRember);
		m.put("MIN_SEQUENCE_LENGTH", this.minSequenceLength);
		m.put("MIN_CONTINUOUS_CHARS", this.minContinuousChars);
		m.put("MIN_LENGTH_TO_IGNORE_DICT",this.minLengthToIgnoreDict);
		// Uses the same keys as initialize, so getData output can be passed back to initialize.
		m.put("DICTIONARY_WORD_LENGTH", this.dictionaryWordLength);
		m.put("PASSWORD_MIN_AGE", this.passwordMinAge);
		return m;	
	}

	/**
	 * Returns the maximum length of password set for a {@link User}.
	 * @return
	 */
     public int getMaximumPasswordLength()
     {
	     return maxPasswordLength == -1 ? getDefaultPasswordMaxLength() : maxPasswordLength;
     }

	/**
	 * Sets the maximum length of password for a {@link User}.
	 * @param maxPw integer - maximum password length 
	 */
     public void setMaximumPasswordLength(int maxPw)
     {
	     this.maxPasswordLength = maxPw;
     }

     /**
      * Returns the minimum no of special characters to be enforced for a {@link User} while creating the password. 
      * 
      * @return {@link Integer}
      */
     public int getMinimumSpecialChars()  
     {
     	return noOfMinSpecialChars;
     }

     /**
      * Sets the minimum no of special characters to be enforced for a {@link User} while creating or changing the password. 
      * @param minSpecialChars int
      */
     public void setMinimumSpecialChars(int minSpecialChars) 
     {
     	this.noOfMinSpecialChars = minSpecialChars;
     }

     /**
      * Returns the minimum no of numeric characters to be enforced for a {@link User} while creating or changing the password.
      * @return {@link Integer} 
      */
     public int getMinimumNumericChars() 
     {
     	return noOfMinNumericChars;
     }

     /**
      * Sets the minimum no of numeric characters to be enforced for a {@link User} while creating or changing the password.
      * @param minNumericChars integer
      */
     public void setMinimumNumericChars(int minNumericChars) 
     {
     	this.noOfMinNumericChars = minNumericChars;
     }

     /**
      * Checks whether mixed case of alphabets is enforced for a {@link User} while creating the Password.
      * 
      * @return <code>boolean</code> - <code>true</code> or <code>false</code> 
      */
     public boolean isMixedCaseEnforced() 
     {
     	return enforceMixedCase;
     }

     /**
      * Whether or not to enforce mixed case of alphabets for a {@link User} while creating or changing the password.
      * @param enforceMixedCase <code> boolean</code>
      */
     public void setEnforceMixedCase(boolean enforceMixedCase) 
     {
     	this.enforceMixedCase = enforceMixedCase;
     } 
     
    	/**
    	 * Looked up on every call, so a change to the property takes effect without rebuilding
    	 * policies.
    	 */
    	private static int getDefaultPasswordMinLength()
    	{
    		return  IAMUtil.getInt(IAMProxy.getProperty("iam.user.defaultpassword.minlength",  "8"));
   		}
    	
    	private static int getDefaultPasswordMaxLength()
    	{
    		// The default maximum is 250 when the property is absent.
    		return  IAMUtil.getInt(IAMProxy.getProperty("iam.user.defaultpassword.maxlength",  "250"));
   		}

		public long getPasswordMinAge() {
			return passwordMinAge;
		}

		/**
		 * Takes an int but stores it in a long field, so values from the setter are limited to the
		 * int range.
		 */
		public void setPasswordMinAge(int passwordMinAge) {
			this.passwordMinAge = passwordMinAge;
		} 
}
