/*
 * Encrypts and decrypts strings in two ways: with a per-label IAMSecretKey fetched through
 * IAMProxy, or with a DES key read from a system property. Keyed calls go through getEncryptor,
 * which builds Encryptor objects holding the ciphers and caches them per thread and per key label.
 * The keyed encrypt prefixes the text with its length and LEN_DELIM, and the keyed decrypt checks
 * that prefix, retrying with the previous-key Encryptor when the current key fails. The DES
 * methods are synchronized because they share one static Cipher, and when the AES mode property is
 * set they route to the keyed path under the service's key label. The static isCustomModeEnabled
 * flag, set by init and by every Encryptor constructor, decides which cipher format is written.
 */
package com.adventnet.iam;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class for encryption and decryption, either with the IAM secret key
 * registered for a key label or with the legacy DES key from the
 * 'com.adventnet.iam.secretkey' system property.
 */

public class CryptoUtil {
    private static final Logger logger = Logger.getLogger(CryptoUtil.class.getName());

    /**
     * Per-thread cache of current-key Encryptors by key label; a Cipher carries state between init
     * and doFinal, so each thread gets its own map and instances.
     */
    static final ThreadLocal<HashMap<String,Encryptor>> ENCRYPTORS = new ThreadLocal<HashMap<String,Encryptor>> () {

        @Override
        protected HashMap<String,Encryptor> initialValue() {
            return new HashMap<String,Encryptor>();
        }
    };

    /**
     * Per-thread cache of Encryptors built from the previous secret key, read only through
     * getOldEncryptor when decryption with the current key fails.
     */
    static final ThreadLocal<HashMap<String,Encryptor>> OLDENCRYPTORS = new ThreadLocal<HashMap<String,Encryptor>> () {

        @Override
        protected HashMap<String,Encryptor> initialValue() {
            return new HashMap<String,Encryptor>();
        }
    };

    /**
     * Lowercase hex only; a cipher text matching it is decoded as Base16 and anything else as
     * Base64, so upper-case hex input takes the Base64 branch.
     */
    public static final Pattern BASE16ENC_PATTERN = Pattern.compile("[0-9a-f]+");
    /**
     * Separates the length prefix from the text in keyed encryption, e.g. "abc" becomes
     * "3#ZIAMLEN#abc" before it is encrypted.
     */
    private static String LEN_DELIM="#ZIAMLEN#";
    /**
     * Replaces the delimiter for all threads when IAMUtil.isValid accepts it; cipher texts made
     * under a different delimiter no longer contain a match, so decrypt throws E101 for them.
     */
    public static void setLengthDelimiter(String lengthDelim){
      if(IAMUtil.isValid(lengthDelim)){
        LEN_DELIM=lengthDelim;
      }
    }
    /**
     * Generates a key for the given algorithm and returns its encoded bytes.
     * @param algorithm - name of the key generation algorithm
     **/
    public static byte[] generateKey(String algorithm) throws Exception {
        // Throws NoSuchAlgorithmException for an unknown algorithm name; the key size is the
        // provider default.
        KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
        SecretKey key = keyGen.generateKey();
        return key.getEncoded();
    }
    public static String encrypt(String keyLabel,String plainText) throws Exception {
        return encrypt(keyLabel,plainText,false);
    }
    public static String encrypt(String keyLabel,String plainText,boolean percentEncode) throws Exception {
        // Prepends the character count so decrypt can check that the whole text came back;
        // String.length counts UTF-16 units, not bytes.
        plainText =plainText.length()+LEN_DELIM+plainText;
        Encryptor et=getEncryptor(keyLabel);
        return et.encrypt(plainText,percentEncode);
    }
    public static String encryptUsingBase64(String keyLabel,String plainText) throws Exception {
        // Same length prefix as encrypt, but the Encryptor writes the cipher bytes as Base64.
        plainText =plainText.length()+LEN_DELIM+plainText;
        Encryptor et=getEncryptor(keyLabel);
        return et.encryptUsingBase64(plainText);
    }
    public static String decrypt(String keyLabel,String cipherText) throws Exception{
        return decrypt(keyLabel,cipherText,false);
    }
    /**
     * Decrypts with the current key first; if that throws or the result lacks LEN_DELIM, it
     * retries with the previous-key Encryptor, and any failure there becomes E101. The delimiter
     * check is what rejects output from a wrong key that still passed padding.
     */
    public static String decrypt(String keyLabel,String cipherText,boolean percentDecode) throws Exception{
        Encryptor et = getEncryptor(keyLabel);
        String decStr = null;
        try{
             decStr = et.decrypt(cipherText,percentDecode);
             int tempLenIdx=decStr.indexOf(LEN_DELIM);
             if(tempLenIdx<0)
             {
                 throw new IAMException(IAMException.IAMErrorCode.E101);//will try again with previousSecretkey encryptor
             }
         }
         catch(Exception e){
             logger.log(Level.FINE, "Error in decryption try previous Encryptor: {0}",e.getMessage());
             try{
                 // getOldEncryptor may reload the key from IAM and replace both cached Encryptors
                 // for this label.
                 et = getOldEncryptor(keyLabel);
                 decStr = et.decrypt(cipherText,percentDecode);
                 int tempLenIdx=decStr.indexOf(LEN_DELIM);
                 if(tempLenIdx<0)
                 {
                     throw new IAMException(IAMException.IAMErrorCode.E101);
                 }
             }
             catch(Exception ep){throw new IAMException(IAMException.IAMErrorCode.E101,ep.getMessage());}
         }
         ///getting the length delimiter index/////////////////////
         int lenIdx=decStr.indexOf(LEN_DELIM);
         // calcLen stays -1 unless the prefix before the delimiter parses as an integer; a
         // delimiter at index 0, meaning an empty prefix, skips parsing.
         int calcLen=-1;
         if(lenIdx>0){
           try{
             //get the length of the decrypted String//////////////
             calcLen=Integer.parseInt(decStr.substring(0,lenIdx));
           }
           catch(Exception e){}
        }
        // Worked case: "3#ZIAMLEN#abc" gives lenIdx 1, calcLen 3 and remainder "abc" of length 3,
        // so "abc" is returned; a remainder of any other length throws E101. A prefix that does
        // not parse to a positive number leaves the decrypted text returned whole, prefix
        // included.
        if(calcLen>0){
          logger.log(Level.FINE, "Decrypted String length : {0}",calcLen);
          //get the decrypted String//////////////
          decStr = decStr.substring(lenIdx+LEN_DELIM.length());
          if(decStr.length() == calcLen){
            return decStr;
          }
          else{
            logger.log(Level.WARNING, "Invalid data submitted for decryption");
            throw new IAMException(IAMException.IAMErrorCode.E101,"Invalid data submitted for decryption");
          }
        }
         return decStr;
    }

    public static String encryptWithSalt(String keyLabel,String plainText , String delimiter,boolean percentEncode) throws Exception {
        // Appends the delimiter and the current time in milliseconds, so the same text encrypted
        // in different milliseconds gives different cipher texts; decryptWithSalt strips the
        // suffix again.
        plainText     = plainText+delimiter+System.currentTimeMillis();
        return encrypt(keyLabel,plainText,percentEncode);
    }

    public static String encryptWithSalt(String keyLabel,String plainText,String delimiter,String ticket,boolean percentEncode) throws Exception {
        // Uses the caller's ticket as the suffix instead of the time, so the same text and ticket
        // always produce the same plain text before encryption.
        plainText = plainText+delimiter+ticket;
        return encrypt(keyLabel,plainText,percentEncode);
    }

    public static String decryptWithSalt(String keyLabel,String cipherText, String delimiter,boolean percentDecode) throws Exception {
    	String plainText = decrypt(keyLabel,cipherText,percentDecode);
        // Cuts at the last delimiter, so the text itself may contain the delimiter; if the
        // delimiter is absent, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return plainText.substring(0,plainText.lastIndexOf(delimiter));
    }
    public static Encryptor getEncryptor(String keyLabel) throws Exception {
        Encryptor et = getEncryptorFromThreadLocal(keyLabel);
        // Reloads when nothing is cached for this thread and label or the cached key reports
        // itself expired; Z101 means IAM returned no key for the label.
        if(et==null ||et.isCacheExpired()){
            IAMSecretKey sk = IAMProxy.getInstance().getCryptoAPI().getSecretKey(keyLabel);
            if(sk==null){
                throw new IAMException(IAMException.IAMErrorCode.Z101,keyLabel+" is not registered in IAM");
            }
            // The previous-key Encryptor is rebuilt together with the current one, so both caches
            // come from the same IAMSecretKey.
            if(sk.getPreviousSecretKey()!=null){
                Encryptor oet = new Encryptor(sk,true);
                setOldEncryptorIntoThreadLocal(keyLabel,oet);
            }
            et = new Encryptor(sk);
            setEncryptorIntoThreadLocal(keyLabel,et);
        }
        return et;
    }
    public static Encryptor getOldEncryptor(String keyLabel) throws Exception {
        Encryptor et = getOldEncryptorFromThreadLocal(keyLabel);
        if(et==null ||et.isCacheExpired()){
            IAMSecretKey sk = IAMProxy.getInstance().getCryptoAPI().getSecretKey(keyLabel);
            if(sk==null){
                throw new IAMException(IAMException.IAMErrorCode.Z101,keyLabel+" is not registered in IAM");
            }
            // Refreshes the current-key cache as well, keeping both per-thread entries for the
            // label on the same IAMSecretKey.
            Encryptor net = new Encryptor(sk);
            setEncryptorIntoThreadLocal(keyLabel,net);
            et = new Encryptor(sk,true);
            setOldEncryptorIntoThreadLocal(keyLabel,et);
        }
        return et;
    }

    private static Encryptor getEncryptorFromThreadLocal(String keyLabel) {
        return ENCRYPTORS.get().get(keyLabel);
    }

    private static  Encryptor setEncryptorIntoThreadLocal(String keyLabel,Encryptor encryptor) {
        return ENCRYPTORS.get().put(keyLabel,encryptor);
    }
    private static Encryptor getOldEncryptorFromThreadLocal(String keyLabel) {
        return OLDENCRYPTORS.get().get(keyLabel);
    }
    private static Encryptor setOldEncryptorIntoThreadLocal(String keyLabel,Encryptor encryptor) {
        return OLDENCRYPTORS.get().put(keyLabel,encryptor);
    }

    /**
     * Encrypts and decrypts with the current or the previous key of an IAM secret key.
     **/
    static public class Encryptor {
        /**
         * Kept so isCacheExpired can ask the key whether it has expired.
         */
        IAMSecretKey iamSecretKey;
        /**
         * ecipher and dcipher use the configured AES mode; dcipher is initialized on each decrypt
         * call because its IV comes from the cipher text.
         */
        Cipher ecipher;
        Cipher dcipher;
        /**
         * oldEcipher and oldDcipher use the bare algorithm name, so the provider's default mode
         * and padding, and they read and write cipher texts without an IV suffix.
         */
        Cipher oldEcipher;
        Cipher oldDcipher;
        SecretKey key;
        /**
         * Hex form of a fixed marker placed between the cipher text and the IV in custom mode.
         */
        String cipherDelim;
        /**
         * Hex of the IV ecipher chose at init, empty for modes without an IV; appended to every
         * custom-mode cipher text.
         */
        String cipherIV;

        public Encryptor(IAMSecretKey iamSecretKey) throws Exception {
            this(iamSecretKey,false);
        }

        /**
         * Uses the AES.algorithm.mode property as the transformation only for AES keys; for other
         * algorithms, or with no property, the plain algorithm name is used, so ecipher and
         * oldEcipher then match.
         */
        public Encryptor(IAMSecretKey sk, boolean initWithPreviousKey) throws Exception {
            String algorithm = sk.getKeyAlgorithm();
            byte[] keyBytes = initWithPreviousKey?sk.getPreviousSecretKey():sk.getSecretKey();
            this.key = new SecretKeySpec(keyBytes, algorithm);
            String aesMode = IAMProxy.getProperty("AES.algorithm.mode", null);
            String mode = (aesMode != null && "AES".equalsIgnoreCase(algorithm))? aesMode : algorithm;
            this.ecipher = Cipher.getInstance(mode);
            // Initialized without an IV, so for a mode that needs one the provider generates it
            // here and getIV returns it below.
            this.ecipher.init(Cipher.ENCRYPT_MODE, this.key);
            this.dcipher = Cipher.getInstance(mode);
            //Delimiter
            this.cipherDelim = IAMUtil.BASE16_ENCODE("_IAM_SECRET_".getBytes("UTF-8"));
            //Gets the initialization vector
            this.cipherIV = IAMUtil.BASE16_ENCODE(this.ecipher.getIV() == null ? new byte[0] : this.ecipher.getIV());
            //to support old decryption mechanics
            this.oldEcipher = Cipher.getInstance(algorithm);
            this.oldEcipher.init(Cipher.ENCRYPT_MODE, this.key);

            this.oldDcipher = Cipher.getInstance(algorithm);
            this.oldDcipher.init(Cipher.DECRYPT_MODE, this.key);
            // Static and shared: each construction resets the flag for every Encryptor and for the
            // DES methods, from the property as read at that moment.
            CryptoUtil.isCustomModeEnabled = aesMode != null;
            this.iamSecretKey=sk;
        }

        public String encrypt(String str) throws Exception {
            return this.encrypt(str, false);
        }

        /**
         * Custom mode writes hex cipher text, then the delimiter, then the hex IV; otherwise it
         * writes plain hex from oldEcipher with no suffix.
         */
        public String encrypt(String str, boolean percentEncode) throws Exception {
            byte[] utf8 = str.getBytes("UTF-8");
            if(CryptoUtil.isCustomModeEnabled) {
                byte[] enc = this.ecipher.doFinal(utf8);
                return IAMUtil.BASE16_ENCODE(enc) + this.cipherDelim + this.cipherIV;
            }
            else {
                byte[] enc = this.oldEcipher.doFinal(utf8);
                return IAMUtil.BASE16_ENCODE(enc);
            }
        }
        /**
         * Same layouts as encrypt, with Base64 instead of hex for the cipher bytes.
         */
        public String encryptUsingBase64(String str) throws Exception {
            byte[] utf8 = str.getBytes("UTF-8");
            if(CryptoUtil.isCustomModeEnabled) {
                byte[] enc = this.ecipher.doFinal(utf8);
                return IAMUtil.BASE64_ENCODE(enc) + this.cipherDelim + this.cipherIV;
            }
            else {
                byte[] enc = this.oldEcipher.doFinal(utf8);
                return IAMUtil.BASE64_ENCODE(enc);
            }
        }
        public String decrypt(String str) throws Exception {
            return this.decrypt(str, false);
        }

        /**
         * The custom path is chosen only when the flag is on and the delimiter appears; split part
         * 0 is the cipher text and part 1 the IV. Without the delimiter the text goes to
         * oldDcipher, so cipher texts written before custom mode still decrypt.
         */
        public String decrypt(String str, boolean percentDecode) throws Exception {
            boolean isCustomMode = false;
            if(CryptoUtil.isCustomModeEnabled && str.indexOf(this.cipherDelim) != -1) {
                byte[] ivBytes = IAMUtil.BASE16_DECODE(str.split(this.cipherDelim)[1]);
                str = str.split(this.cipherDelim)[0];
                IvParameterSpec iv = new IvParameterSpec(ivBytes);
                this.dcipher.init(Cipher.DECRYPT_MODE, this.key, iv);
                isCustomMode = true;
            }
            if(!isCustomMode) {
                logger.log(Level.FINE, "Default mode dcipher selected for the cipherText {0}", str);
            }
            byte[] dec = null;
            // Hex is tried first; only non-hex input is percent-decoded before Base64 decoding.
            if(CryptoUtil.BASE16ENC_PATTERN.matcher(str).matches()) {
                dec = IAMUtil.BASE16_DECODE(str);
            } else {
                str = percentDecode ? CryptoUtil.decodePercent(str) : str;
                dec = IAMUtil.BASE64_DECODE(str);
            }
            return isCustomMode ? new String(this.dcipher.doFinal(dec), "UTF8") : new String(this.oldDcipher.doFinal(dec), "UTF8");
        }
	/**
	 * Delegates to the IAMSecretKey; getEncryptor and getOldEncryptor check this before reusing a
	 * cached Encryptor.
	 */
	public boolean isCacheExpired(){
	return this.iamSecretKey.isExpired();
	}

	/**
	 * Decrypts with a fresh Cipher of the given transformation instead of the configured one,
	 * using the IV after the delimiter; it does not consult isCustomModeEnabled.
	 */
	public String decryptUsingCustomMode(String str, boolean percentDecode, String aesMode) throws Exception {
            Cipher dcipher = Cipher.getInstance(aesMode);
            if(str.indexOf(this.cipherDelim) != -1) {
                byte[] ivBytes = IAMUtil.BASE16_DECODE(str.split(this.cipherDelim)[1]);
                str = str.split(this.cipherDelim)[0];
                IvParameterSpec iv = new IvParameterSpec(ivBytes);
                dcipher.init(Cipher.DECRYPT_MODE, this.key, iv);
            }
            byte[] dec = null;
            if(CryptoUtil.BASE16ENC_PATTERN.matcher(str).matches()) {
                dec = IAMUtil.BASE16_DECODE(str);
            } else {
                str = percentDecode ? CryptoUtil.decodePercent(str) : str;
                dec = IAMUtil.BASE64_DECODE(str);
            }
            return new String(dcipher.doFinal(dec), "UTF8");
        }
    }

    /**
     * Legacy DES state, filled by init and shared by all threads; the synchronized methods below
     * serialize desCipher's init and doFinal.
     */
    private static KeySpec desKeySpec = null;
    private static SecretKeyFactory desKeyFactory = null;
    private static Cipher desCipher=null;
    private static String desKey = null;
    private static final String ENCODING="UTF-8";
    /**
     * Set only after init succeeds; the DES paths call init lazily while it is false.
     */
    private static boolean initialized=false;
    private static boolean isCustomModeEnabled=false;
    /**
    * Method to initialise the Key.
    *<br><br>
    * Key used for Encryption & Decryption should be in
    * 'com.adventnet.iam.secretkey' property of the system
    */
    public static void init() {
        // DESKeySpec takes the first eight bytes of the UTF-8 key and throws if there are fewer;
        // every failure is rethrown as RuntimeException.
        try {
            desKey = System.getProperty("com.adventnet.iam.secretkey");	//NO I18N
            if(desKey == null) {
                throw new RuntimeException("com.adventnet.iam.secretkey system property not set");
            }
            desKeySpec = new DESKeySpec(desKey.getBytes(ENCODING));
            desKeyFactory = SecretKeyFactory.getInstance("DES"); //NO I18N
            desCipher = Cipher.getInstance("DES"); //NO I18N
            initialized=true;
            // When the AES mode property is present, the synchronized encrypt and decrypt switch
            // to the keyed path.
            isCustomModeEnabled = IAMProxy.getProperty("AES.algorithm.mode", null)!=null;
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
    * Encrypts the plain text with the secret key set in 'com.adventnet.iam.secretkey' property
    * @param plainText
    * @return the cipher text.
    */
    public static synchronized String encrypt(String plainText) throws Exception {
        return encrypt(plainText, false);
    }

    /**
     * In custom mode the service's keyed encryption is used, length prefix included; otherwise DES
     * output is plain hex with no prefix. A fresh SecretKey is made from desKeySpec on each call.
     */
    public static synchronized String encrypt(String plainText, boolean percentEncode) throws Exception {
        if(isCustomModeEnabled) {
            return CryptoUtil.encrypt(getServiceKeyLabel(), plainText, percentEncode);
        } else {
            if(!initialized) {
                init();
            }
            SecretKey key = desKeyFactory.generateSecret(desKeySpec);
            desCipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cleartext = plainText.getBytes(ENCODING);

            byte[] ciphertext = desCipher.doFinal(cleartext);
            return IAMUtil.BASE16_ENCODE(ciphertext);
        }
    }

    /**
    * Decrypts the cipher text with the secret key set in 'com.adventnet.iam.secretkey' property
    * @param cipherText
    * @return the plain text
    */
    public static synchronized String decrypt(String cipherText) throws Exception {
        return decrypt(cipherText, false);
    }

    public static synchronized String decrypt(String cipherText, boolean decodePercent) throws Exception {
        // Tries the keyed path first and falls back to DES on any exception, so DES cipher texts
        // from before custom mode still decrypt.
        if(isCustomModeEnabled) {
            try{
                return CryptoUtil.decrypt(getServiceKeyLabel(), cipherText, decodePercent);
            }
            catch(Exception ex){
                logger.log(Level.FINE, "Error in decryption try old DES decryptor. cipherText is " + cipherText,ex);
                if(!initialized) {
                    init();
                }
                SecretKey key = desKeyFactory.generateSecret(desKeySpec);
                desCipher.init(Cipher.DECRYPT_MODE, key);
                byte[] cleartext = null;
                if (BASE16ENC_PATTERN.matcher(cipherText).matches()) {
                	cleartext = IAMUtil.BASE16_DECODE(cipherText);
                }
                else{
                	cipherText = decodePercent?decodePercent(cipherText):cipherText;
                	cleartext = IAMUtil.BASE64_DECODE(cipherText);
                }
                byte[] ctext = desCipher.doFinal(cleartext);
                return B2S(ctext);
            }
        } else {
            if(!initialized) {
                init();
            }
            SecretKey key = desKeyFactory.generateSecret(desKeySpec);
            desCipher.init(Cipher.DECRYPT_MODE, key);
            byte[] cleartext = null;
            if (BASE16ENC_PATTERN.matcher(cipherText).matches()) {
                cleartext = IAMUtil.BASE16_DECODE(cipherText);
            } else {
                cipherText = decodePercent?decodePercent(cipherText):cipherText;
                cleartext = IAMUtil.BASE64_DECODE(cipherText);
            }
            byte[] ctext = desCipher.doFinal(cleartext);
            return B2S(ctext);
        }
    }

    public static synchronized String decryptUsingCustomMode(String cipherText, String aesMode) throws Exception {
        return CryptoUtil.decryptUsingCustomMode(cipherText, false, aesMode);
    }

    /**
     * Uses the key label derived from IAMProxy.getServiceName.
     */
    public static synchronized String decryptUsingCustomMode(String cipherText, boolean decodePercent, String aesMode) throws Exception {
        return CryptoUtil.decryptUsingCustomMode(getServiceKeyLabel(), cipherText, decodePercent, aesMode);
    }

    /**
     * Same length-prefix check and previous-key retry as decrypt, but the retry converts only
     * GeneralSecurityException into E101, carrying the first attempt's message; other failures of
     * the retry propagate unchanged.
     */
    public static String decryptUsingCustomMode(String keyLabel, String cipherText, boolean percentDecode, String aesMode) throws Exception {
    	Encryptor et = getEncryptor(keyLabel);
        String decStr = null;
        try{
             decStr = et.decryptUsingCustomMode(cipherText,percentDecode,aesMode);
             int tempLenIdx=decStr.indexOf(LEN_DELIM);
             if(tempLenIdx<0)
             {
                 throw new IAMException(IAMException.IAMErrorCode.E101);//will try again with previousSecretkey encryptor
             }
         }
         catch(Exception e){
             logger.log(Level.FINE, "Error in decryption try previous Encryptor: {0}",e.getMessage());
             try{
                 et = getOldEncryptor(keyLabel);
                 decStr = et.decryptUsingCustomMode(cipherText,percentDecode,aesMode);
                 int tempLenIdx=decStr.indexOf(LEN_DELIM);
                 if(tempLenIdx<0)
                 {
                     throw new IAMException(IAMException.IAMErrorCode.E101);
                 }
             }
             catch(GeneralSecurityException ep){throw new IAMException(IAMException.IAMErrorCode.E101,e.getMessage());}
         }
         ///getting the length delimiter index/////////////////////
         int lenIdx=decStr.indexOf(LEN_DELIM);
         int calcLen=-1;
         if(lenIdx>0){
           try{
             //get the length of the decrypted String//////////////
             calcLen=Integer.parseInt(decStr.substring(0,lenIdx));
           }
           catch(Exception e){}
        }
        // Worked case as in decrypt: "5#ZIAMLEN#hello" returns "hello", while a remainder whose
        // length differs from the prefix throws E101.
        if(calcLen>0){
          logger.log(Level.FINE, "Decrypted String length : {0}",calcLen);
          //get the decrypted String//////////////
          decStr = decStr.substring(lenIdx+LEN_DELIM.length());
          if(decStr.length() == calcLen){
            return decStr;
          }
          else{
            logger.log(Level.WARNING, "Invalid data submitted for decryption");
            throw new IAMException(IAMException.IAMErrorCode.E101,"Invalid data submitted for decryption");
          }
    	  }
        return decStr;
    }

    /* returns a string with one char per byte of the parameter */
    public static String B2S(byte[] bytes){
        StringBuilder stringBuffer = new StringBuilder();
        for(byte c : bytes)
        {
            stringBuffer.append((char)c);
        }
        return stringBuffer.toString();
    }
    /**
     * Hashes the UTF-8 bytes and hex-encodes the digest; on any exception it logs and returns the
     * input unchanged.
     */
    public static String sha512Hex(String input) {
        try {
            MessageDigest md = IAMUtil.SHA512();
            md.reset();
            md.update(input.getBytes("UTF-8")); //No I18N
            byte[] b = md.digest();
           return IAMUtil.BASE16_ENCODE(b);
        } catch (Exception e) {
            logger.log(Level.WARNING,"", e);
            return input;
        }
    }

    /**
     * Turns URLEncoder's form encoding into RFC 3986 style: "a b*~" first becomes "a+b*%7E" and
     * then "a%20b%2A~". Null yields an empty string.
     */
    public static String percentEncode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, ENCODING).replace("+", "%20").replace("*", "%2A").replace("%7E", "~"); //No I18N
        } catch (UnsupportedEncodingException wow) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new RuntimeException(wow.getMessage(), wow);
        }
    }
    /**
     * URLDecoder also turns '+' into a space, so a Base64 '+' survives decoding only when it was
     * sent as %2B.
     */
    public static String decodePercent(String s) {
        try {
            return URLDecoder.decode(s, ENCODING);
        } catch (UnsupportedEncodingException wow) {
            throw new RuntimeException(wow.getMessage(), wow);
        }
    }

    public static String getServiceSecretKeyLabel(String serviceName)
    {
        // For example "Mail" gives "mail_secret"; a name IAMUtil.isValid rejects gives null.
        return IAMUtil.isValid(serviceName)?serviceName.toLowerCase() + "_secret":null;
    }

    private static String getServiceKeyLabel()
    {
    	return getServiceSecretKeyLabel(IAMProxy.getServiceName());
    }
}
