/*
 * Manages named secret keys as REST resources and passes encryption and decryption to CryptoUtil
 * by key label. Creation POSTs the key under the default account id. Updates, deletion and lookup
 * address the key under the "system" id, and each update sends a SecretKey message with only the
 * changed field. Except in createSecretKey, failures are logged and rethrown as IAMException: Z101
 * for key management and E100 for encrypt and decrypt.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.CryptoAPI;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMSecretKey;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CryptoAPIRestProtoImpl extends Cacheable implements CryptoAPI {

    private static final Logger LOGGER = Logger.getLogger(CryptoAPIRestProtoImpl.class.getName());
	
    /**
     * Builds the full key description and POSTs it. Errors from the POST propagate as thrown;
     * otherwise the method returns true.
     */
    public boolean createSecretKey(String keyLabel, int validityPeriod, String keyAlgorithm, int keyLength) throws IAMException {
        AccountsProto.Account.SecretKey s = AccountsProto.Account.SecretKey.newBuilder()
        .setKeyLabel(keyLabel)
        .setValidityPeriod(validityPeriod)
        .setKeyAlgorithm(keyAlgorithm)
        .setKeyLength(keyLength)
        .build();
        RestProtoUtil.POST(Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID()), s);
        return true;
    }

    /**
     * Returns true once the PUT completes. Any failure, including one from the earlier GET, is
     * logged and rethrown as Z101.
     */
    public boolean changeValidityPeriod(String keyLabel, int validityPeriod) throws IAMException {
        try {
            Accounts.SecretKeyURI suri = Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID(), keyLabel);
            AccountsProto.Account.SecretKey s = (AccountsProto.Account.SecretKey) RestProtoUtil.GET(suri);
            s = AccountsProto.Account.SecretKey.newBuilder()
            .setValidityPeriod(validityPeriod)
            .build();
            RestProtoUtil.PUT(Accounts.getSecretKeyURI("system", keyLabel), s);
            return true;
        }
        catch(Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Same flow as changeValidityPeriod, with only keyLength set in the PUT body.
     */
    public boolean changeKeyLength(String keyLabel, int keyLength) throws IAMException {
        try {
            Accounts.SecretKeyURI suri = Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID(), keyLabel);
            AccountsProto.Account.SecretKey s = (AccountsProto.Account.SecretKey) RestProtoUtil.GET(suri);
            s = AccountsProto.Account.SecretKey.newBuilder()
            .setKeyLength(keyLength)
            .build();
            RestProtoUtil.PUT(Accounts.getSecretKeyURI("system", keyLabel), s);
            return true;
        }
        catch(Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Same flow as changeValidityPeriod, with only keyAlgorithm set in the PUT body.
     */
    public boolean changeKeyAlgorithm(String keyLabel, String keyAlgorithm) throws IAMException {
        try {
            Accounts.SecretKeyURI suri = Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID(), keyLabel);
            AccountsProto.Account.SecretKey s = (AccountsProto.Account.SecretKey) RestProtoUtil.GET(suri);
            s = AccountsProto.Account.SecretKey.newBuilder()
            .setKeyAlgorithm(keyAlgorithm)
            .build();
            RestProtoUtil.PUT(Accounts.getSecretKeyURI("system", keyLabel), s);
            return true;
        }
        catch(Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Returns the DELETE result directly and wraps any exception as Z101.
     */
    public boolean deleteSecretKey(String keyLabel) throws IAMException {
        try {
            return RestProtoUtil.DELETE(Accounts.getSecretKeyURI("system", keyLabel));
        }
        catch(Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Encryption uses whatever key CryptoUtil resolves for the label; any error becomes E100.
     */
    public String encrypt(String keyLabel, String plainText) throws IAMException {
        try {
            return CryptoUtil.encrypt(keyLabel, plainText);
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            throw new IAMException(IAMException.IAMErrorCode.E100, e);
        }
    }

    /**
     * Mirrors encrypt: errors from CryptoUtil are logged and rethrown as E100.
     */
    @Override
    public String decrypt(String keyLabel, String ciperText) throws IAMException {
        try {
            return CryptoUtil.decrypt(keyLabel, ciperText);
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            throw new IAMException(IAMException.IAMErrorCode.E100, e);
        }
    }

    /**
     * Returns null when the GET finds no key; otherwise converts the proto through
     * ProtoToZliteUtil.
     */
    public IAMSecretKey getSecretKey(String keyLabel) throws IAMException {
        try {
            Accounts.SecretKeyURI suri = Accounts.getSecretKeyURI("system", keyLabel);
            AccountsProto.Account.SecretKey s = (AccountsProto.Account.SecretKey) RestProtoUtil.GET(suri);
            // A missing key is reported as null, not as an exception.
            if(s == null) {
                return null;
            }
            return ProtoToZliteUtil.toIAMSecretKey(s);
        }
        catch(Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
}
