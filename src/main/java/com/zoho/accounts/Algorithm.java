package com.zoho.accounts;

import com.adventnet.iam.IAMException;

public abstract class Algorithm {

    /**
     * Sign the provided Token
     * @param joseHeader header of the JWT.
     * @param payLoad payload of the JWT.
     * @return the signature
     *
     */
    public abstract String sign(JOSEHeader joseHeader, PayLoad payLoad) throws IAMException;

    /**
     *
     * @param decodedJWT The Token's Encoded JWT and Decoded Parts.
     * @return a boolean indicating whether if the Token's signature is valid or not.
     *
     */
    public abstract boolean verify(DecodedJWT decodedJWT) throws IAMException;

    /**
     * @return the name of this Algorithm.
     *
     */
    public abstract JWTConstants.JWTAlgs getAlgorithm();

    /**
     * Compares the algorithm declared by the token with this implementation's algorithm; because
     * it uses ==, it is exact identity on the enum constants.
     */
    public boolean isAlgorithmSupported(DecodedJWT decodedJWT){
        return decodedJWT.getAlgorithm() == this.getAlgorithm();
    }
}
