package com.zoho.accounts.internal.saml;

import com.adventnet.iam.IAMException;
import com.zoho.resource.CodecUtil;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.IdResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Enveloped XML signing of SAML messages, plus key and certificate parsing from strings.
 */
public class SamlSignatureUtil {
  private static final Logger LOGGER = Logger.getLogger(SamlSignatureUtil.class.getName());

  public static final String C14NMETHOD = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
  public static final String DSA = "DSA";
  public static final String RSA = "RSA";

  /**
   * Signs the first element with the given node name in an XML string.
   *
   * @param xmlString            The input XML String.
   * @param idValue              The ID of the element to sign; if empty, its "ID" attribute is used.
   * @param privateKey           PrivateKey to be used for signing.
   * @param cert                 Certificate to be used for signing.
   * @param node                 The node name.
   * @param shaValue             "SHA1withRSA" selects SHA-1, any other value SHA-256.
   * @return                     The signed XML Document, or null if no such node exists.
   * @throws IAMException        If any digital signature/signing related error happens.
   */


  public static Document signFul(String xmlString, String idValue, PrivateKey privateKey, X509Certificate cert,String node, String shaValue)
    throws IAMException
  {
    // shaValue is not checked here; a null shaValue with an RSA key throws NullPointerException at
    // the algorithm choice below.
    if ((xmlString == null) || (xmlString.length() == 0) || (privateKey == null)){
      throw new IAMException("nullInput");
    }

    Document doc = SamlProviderUtil.toDOMDocument(xmlString);
    if (doc == null){
      LOGGER.log(Level.WARNING, "Dcouent is Obtained as null");
      throw new IAMException("errorObtainingElement");
    }
    
    // Only the first element with this tag name is signed; later matches are ignored.
    NodeList nameIds = doc.getElementsByTagName(node);
    if ((nameIds == null) || (nameIds.getLength() == 0)) {
      return null;
    }
    Element root = (Element)nameIds.item(0);
    // Marks ID as an XML ID attribute so the "#id" reference can be resolved during signing.
    root.setIdAttribute("ID", true);
    XMLSignature sig = null;
    String sigAlg = null;
    
    try
    {
		ElementProxy.setDefaultPrefix(Constants.SignatureSpecNS, "ds");
    }
    catch (XMLSecurityException xmlSecException) {
		LOGGER.log(Level.WARNING, "Exception while Signing document", xmlSecException);
		throw new IAMException(xmlSecException.getMessage());
    }
    
    if ((idValue == null) || (idValue.length() == 0))
    {
      Node nNode = nameIds.item(0);
      // Node type 1 is ELEMENT_NODE. If the element has no ID attribute, getAttribute returns an
      // empty string, and the reference becomes just "#".
      if (nNode.getNodeType() == 1) {
        Element eElement = (Element)nNode;
        idValue = eElement.getAttribute("ID");
      }
    }
    IdResolver.registerElementById(root, root.getAttributeNode("ID"));


    try
    {
      // sigAlg is always null at this point, so the key algorithm alone selects the signature
      // method. A key that is neither DSA nor RSA leaves it null, and the library then rejects it.
      if ((sigAlg == null) || (sigAlg.trim().length() == 0)) {
        // DSA keys always get SHA-1, whatever shaValue says.
        if (privateKey.getAlgorithm().equalsIgnoreCase("DSA")) {
          sigAlg = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
        } else if (privateKey.getAlgorithm().equalsIgnoreCase("RSA")) {
        	if (shaValue.equals("SHA1withRSA")) {
        		sigAlg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        	}
        	else {
        		sigAlg = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        	}
        }
      }
      Init.init();
      // The empty base URI is fine because the reference is a same-document fragment.
      sig = new XMLSignature(doc, "", sigAlg, C14NMETHOD);

    }
    catch (XMLSecurityException xmlSecException)
    {
      LOGGER.log(Level.WARNING, "Exception while Signing document", xmlSecException);
      throw new IAMException(xmlSecException.getMessage());
    }

    org.w3c.dom.Node firstChild = root.getFirstChild();

    // The signature must go right after saml:Issuer, as the SAML schema orders the children. With
    // no Issuer, or with Issuer as the last child, it is appended at the end instead.
    while ((firstChild != null) && ((firstChild.getLocalName() == null) || (!firstChild.getLocalName().equals("Issuer"))))
    {
      firstChild = firstChild.getNextSibling();
    }

    org.w3c.dom.Node nextSibling = null;
    if (firstChild != null) {
      nextSibling = firstChild.getNextSibling();
    }
    if (nextSibling == null) {
      root.appendChild(sig.getElement());
    } else {
      root.insertBefore(sig.getElement(), nextSibling);
    }

    // OfflineResolver stops the reference from being resolved over the network.
    sig.getSignedInfo().addResourceResolver(new OfflineResolver());

    Transforms transforms = new Transforms(doc);
    try
    {
      // Enveloped-signature must come first so the Signature element is excluded from the digest.
      // Exclusive c14n then follows, without comments, unlike the SignedInfo method.
      transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
    }
    catch (TransformationException transformException)
    {
      LOGGER.log(Level.WARNING, "Exception while Signing document", transformException);
      throw new IAMException(transformException.getMessage());
    }
    try
    {
      String transformAlg = "http://www.w3.org/2001/10/xml-exc-c14n#";

      transforms.addTransform(transformAlg);
    }
    catch (TransformationException transformException)
    {
      LOGGER.log(Level.WARNING, "Exception while Signing document", transformException);
      throw new IAMException(transformException.getMessage());
    }

    String ref = "#" + idValue;
    try
    {
    	// The digest follows shaValue independently of the key type, so a DSA key with another
    	// shaValue gets a SHA-256 digest.
    	if (shaValue.equals("SHA1withRSA")) {
        sig.addDocument(ref, transforms, "http://www.w3.org/2000/09/xmldsig#sha1");
      }
      else {
        sig.addDocument(ref, transforms, "http://www.w3.org/2001/04/xmlenc#sha256");
      }
     
    }
    catch (XMLSignatureException signatureException)
    {
      LOGGER.log(Level.WARNING, "Exception while Signing document", signatureException);
      throw new IAMException(signatureException.getMessage());
    }

  
    // With no certificate, the signature carries no KeyInfo, and verifiers must already hold the
    // key.
    if (cert != null) {
      try {
        sig.addKeyInfo(cert);
      }
      catch (XMLSecurityException xmlSecException) {		  
        LOGGER.log(Level.WARNING, "Exception while Signing document", xmlSecException);
        throw new IAMException(xmlSecException.getMessage());
      }
    }

    try {
      // Signing must be last: it digests the document as it is now, so later edits to the signed
      // element break verification.
      sig.sign(privateKey);
    }
    catch (XMLSignatureException signatureException)
    {
      LOGGER.log(Level.WARNING, "Exception while Signing document", signatureException);
      throw new IAMException(signatureException.getMessage());
    }
    
    return doc;
  }
  
  /**
   * Base64-decodes the private key, wraps it in a PKCS8EncodedKeySpec and
   * generates the RSA PrivateKey.
   *
   * @param privateKeyStr  The Base64-encoded private key.
   * @return               The private key as a PrivateKey object.
   * @throws NoSuchAlgorithmException  If any error occurs.
   * @throws InvalidKeySpecException   If any error occurs.
   */
  public static PrivateKey getPrivateKey(String privateKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {
    
    // The input must be Base64 of a PKCS#8 RSA key, with no PEM header lines.
    byte[] privateKeyBytes = CodecUtil.BASE64_DECODE(privateKeyStr);
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
  }
  
    
  /**
   * Extracts the PublicKey from the given certificate data.
   *
   * @param publicKey  The certificate as a String.
   * @return           The public key as a PublicKey object.
   * @throws CertificateException   If any error occurs.
   */
  public static PublicKey getPublicKey(String publicKey) throws CertificateException {
    
     return (getCertificate(publicKey)).getPublicKey();
  }
  
  
   /**
   * Converts the certificate string into an {@link X509Certificate} object.
   *
   * @param publicKey  The certificate as a String.
   * @return           The certificate as a X509Certificate object.
   * @throws CertificateException  If any error occurs.
   */
  public static X509Certificate getCertificate(String publicKey) throws CertificateException {
    
    CertificateFactory certFactory = CertificateFactory.getInstance("X509");
    // Uses the platform default charset; PEM text or DER bytes are accepted by CertificateFactory.
    // A null argument throws NullPointerException.
    return (X509Certificate)(certFactory.generateCertificate(new ByteArrayInputStream(publicKey.getBytes())));
  }
}
