/*
 * Builds SAML 2.0 identity-provider metadata as an XML tree. createMetaData makes the
 * EntityDescriptor root and parses the certificate text, then getIDPSSODescriptor assembles the
 * descriptor from the smaller builders and the root appends it. Each builder creates its element
 * in the root's owner document, so the root is created first and passed to every call. The
 * KeyDescriptor carries the certificate in a ds-prefixed KeyInfo. The SSO location and the logout
 * location are each advertised under both the HTTP-Redirect and HTTP-POST bindings.
 */
package com.zoho.accounts.internal.saml;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.internal.util.AccountsInternalConst;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.w3c.dom.Element;

public class SamlMetaDataProvider {

  /**
   * Used only by getKeyInfo, to record XML security failures before they are rethrown.
   */
  private static final Logger LOGGER = Logger.getLogger(SamlMetaDataProvider.class.getName());

  /**
   * Element names, attribute names and URNs for the metadata; names such as BINING are spelled as
   * declared, so callers must use them as they stand.
   */
  public class Constants {

    public static final String METADATA_PREFIX = "md";
    public static final String ENTITY_DESCRIPTOR = "EntityDescriptor";
    public static final String MEATADATA_URN = "urn:oasis:names:tc:SAML:2.0:metadata";
    public static final String ENTITY_ID = "entityID";
    public static final String VALID_UNTIL = "validUntil";
    public static final String IDP_SSO_DESCRIPTOR = "IDPSSODescriptor";
    public static final String WANTED_AUTH_SIGNED = "WantAuthnRequestsSigned";
    public static final String PROTOCAL_ENUMERATION = "protocolSupportEnumeration";
    public static final String URN_PROTOCAL = "urn:oasis:names:tc:SAML:2.0:protocol";

    public static final String KEY_DESCRIPTOR = "KeyDescriptor";
    public static final String USE = "use";
    public static final String SIGNING = "signing";
    public static final String NAMEID_FORMAT = "NameIDFormat";

    public static final String SINGLE_SIGN_ON_SERVICE = "SingleSignOnService";
    public static final String BINING = "Binding";
    public static final String LOCATION = "Location";
    public static final String URN_REDIRECT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    public static final String URN_POST_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    public static final String URN_EMAIL_NAMEID = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
    public static final String SINGLE_LOGOUT_SERVICE = "SingleLogoutService";

  }

  /**
   * The publickey argument must be certificate text that the X509 CertificateFactory can parse, or
   * a CertificateException is thrown. The location argument feeds both SingleSignOnService
   * bindings and logoutLocation feeds both SingleLogoutService bindings.
   */
  public static RootElement createMetaData(String publickey, String entityID, String location, String logoutLocation) throws CertificateException, IAMException {

    Namespace sNS = new Namespace(Constants.METADATA_PREFIX, Constants.ENTITY_DESCRIPTOR);
    RootElement rootEle = new RootElement(sNS.getNodeName());

    // Binds the md prefix to the metadata URN through an xmlns attribute on the root, so every
    // md-prefixed child resolves to that namespace.
    Namespace protocal = new Namespace("xmlns", Constants.METADATA_PREFIX);
    rootEle.addAttribute(protocal.getNodeName(), Constants.MEATADATA_URN);
    rootEle.addAttribute(Constants.ENTITY_ID, entityID);
    // The expiry comes from SamlProviderUtil using the configured VALID_PERIOD, so the metadata
    // carries its own validity limit.
    rootEle.addAttribute(Constants.VALID_UNTIL, SamlProviderUtil.getIssueInstantWithDelay(AccountsInternalConst.VALID_PERIOD));

    // The certificate is parsed before any child is built, so malformed certificate text fails
    // before the descriptor tree exists.
    X509Certificate cert = SamlSignatureUtil.getCertificate(publickey);
    rootEle.appendNode(getIDPSSODescriptor(rootEle, cert, location, logoutLocation).getNode());
    return rootEle;
  }

  public static ChildElement getIDPSSODescriptor(RootElement rootEle, X509Certificate cert, String location, String logoutLocation) throws IAMException {

    Namespace idpDescrptorNp = new Namespace(Constants.METADATA_PREFIX, Constants.IDP_SSO_DESCRIPTOR);
    // Creating the element in the root's document lets it be appended there; DOM rejects nodes
    // owned by a different document.
    ChildElement idpDescrptor = new ChildElement(idpDescrptorNp.getNodeName(), rootEle.getDocument());
    // Advertises that this provider accepts unsigned authentication requests.
    idpDescrptor.addAttribute(Constants.WANTED_AUTH_SIGNED, "false");
    idpDescrptor.addAttribute(Constants.PROTOCAL_ENUMERATION, Constants.URN_PROTOCAL);

    // Children are appended in the order the SAML metadata schema requires: KeyDescriptor,
    // SingleLogoutService, NameIDFormat, then SingleSignOnService. Reordering these calls yields
    // schema-invalid metadata.
    idpDescrptor.appendNode(getKeyDescriptor(rootEle, cert).getNode());
    idpDescrptor.appendNode(getSingleLogoutServiceRedirectBinding(rootEle, logoutLocation).getNode());
    idpDescrptor.appendNode(getSingleLogoutServicePostBinding(rootEle, logoutLocation).getNode());
    idpDescrptor.appendNode(getNameIDFormat(rootEle).getNode());
    idpDescrptor.appendNode(getSingleSignOnServiceRedirectBinding(rootEle, location).getNode());
    idpDescrptor.appendNode(getSingleSignOnServicePostBinding(rootEle, location).getNode());
    Namespace authnContextNp = new Namespace("saml", "AuthnContext");
    ChildElement authnContext = new ChildElement(authnContextNp.getNodeName(), rootEle.getDocument());
    Namespace authnContextClassRefNp = new Namespace("saml", "AuthnContextClassRef");
    ChildElement authnContextClassRef = new ChildElement(authnContextClassRefNp.getNodeName(), rootEle.getDocument());
    authnContextClassRef.appendTextNode("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");
    authnContext.appendNode(authnContextClassRef.getNode());
    return idpDescrptor;
  }

  /**
   * Marks the embedded certificate for signing use, so relying parties verify this provider's
   * signatures with it.
   */
  public static ChildElement getKeyDescriptor(RootElement rootEle, X509Certificate cert) throws IAMException {

    Namespace keyDescrptorNp = new Namespace(Constants.METADATA_PREFIX, Constants.KEY_DESCRIPTOR);
    ChildElement keyDescrptor = new ChildElement(keyDescrptorNp.getNodeName(), rootEle.getDocument());
    keyDescrptor.addAttribute(Constants.USE, Constants.SIGNING);
    keyDescrptor.appendNode(getKeyInfo(rootEle, cert));
    return keyDescrptor;
  }

  public static Element getKeyInfo(RootElement rootEle, X509Certificate cert) throws IAMException {

    KeyInfo kf = null;
    try {
      // The XML security library must be initialised before its KeyInfo and X509Data classes are
      // constructed.
      Init.init();
      // setDefaultPrefix is static, so the ds prefix applies library-wide. signFul sets the same
      // prefix, which keeps the two consistent.
      org.apache.xml.security.utils.ElementProxy.setDefaultPrefix(org.apache.xml.security.utils.Constants.SignatureSpecNS, "ds");
      kf = new KeyInfo(rootEle.getAsDocumet());
      // The X509Data is created in the KeyInfo's own document so that kf.add can attach it.
      X509Data data = new X509Data(kf.getDocument());
      data.addCertificate(cert);
      kf.add(data);
    } catch (XMLSecurityException xmlSecException) {
      LOGGER.log(Level.WARNING, "Exception while Signing document", xmlSecException);
      // Only the message travels with the IAMException; the stack trace survives only in the
      // warning log.
      throw new IAMException(xmlSecException.getMessage());
    }

    return kf.getElement();
  }

  /**
   * Advertises the email-address name identifier format, and only that format.
   */
  public static ChildElement getNameIDFormat(RootElement rootEle) {

    Namespace keyDescrptorNp = new Namespace(Constants.METADATA_PREFIX, Constants.NAMEID_FORMAT);
    ChildElement keyDescrptor = new ChildElement(keyDescrptorNp.getNodeName(), rootEle.getDocument());
    keyDescrptor.appendTextNode(Constants.URN_EMAIL_NAMEID);
    return keyDescrptor;
  }

  /**
   * The location string is copied into the attribute without any check; the HTTP-Redirect binding
   * makes the browser deliver the request as URL query parameters.
   */
  public static ChildElement getSingleSignOnServiceRedirectBinding(RootElement rootEle, String location) {
    Namespace ssoURLNp = new Namespace(Constants.METADATA_PREFIX, Constants.SINGLE_SIGN_ON_SERVICE);
    ChildElement ssoURL = new ChildElement(ssoURLNp.getNodeName(), rootEle.getDocument());
    ssoURL.addAttribute(Constants.BINING, Constants.URN_REDIRECT_BINDING);
    ssoURL.addAttribute(Constants.LOCATION, location);
    return ssoURL;
  }
  
  /**
   * The same endpoint is advertised as an HTTP-POST binding, where the message arrives as a form
   * field.
   */
  public static ChildElement getSingleSignOnServicePostBinding(RootElement rootEle, String location) {

    Namespace ssoURLNp = new Namespace(Constants.METADATA_PREFIX, Constants.SINGLE_SIGN_ON_SERVICE);
    ChildElement ssoURL = new ChildElement(ssoURLNp.getNodeName(), rootEle.getDocument());
    ssoURL.addAttribute(Constants.BINING, Constants.URN_POST_BINDING);
    ssoURL.addAttribute(Constants.LOCATION, location);
    return ssoURL;
  }
  
  /**
   * Logout endpoint over HTTP-POST; getIDPSSODescriptor appends it after the redirect variant.
   */
  public static ChildElement getSingleLogoutServicePostBinding(RootElement rootEle, String location) {

    Namespace ssoURLNp = new Namespace(Constants.METADATA_PREFIX, Constants.SINGLE_LOGOUT_SERVICE);
    ChildElement ssoURL = new ChildElement(ssoURLNp.getNodeName(), rootEle.getDocument());
    ssoURL.addAttribute(Constants.BINING, Constants.URN_POST_BINDING);
    ssoURL.addAttribute(Constants.LOCATION, location);
    return ssoURL;
  }
  
  /**
   * Logout endpoint over HTTP-Redirect, using the logoutLocation value passed down from
   * createMetaData.
   */
  public static ChildElement getSingleLogoutServiceRedirectBinding(RootElement rootEle, String location) {
    Namespace ssoURLNp = new Namespace(Constants.METADATA_PREFIX, Constants.SINGLE_LOGOUT_SERVICE);
    ChildElement ssoURL = new ChildElement(ssoURLNp.getNodeName(), rootEle.getDocument());
    ssoURL.addAttribute(Constants.BINING, Constants.URN_REDIRECT_BINDING);
    ssoURL.addAttribute(Constants.LOCATION, location);
    return ssoURL;
  }

}
