/*
 * Builds and reads SAML 2.0 messages for a service-provider sign-in and logout flow. On the
 * outbound side it writes AuthnRequest, LogoutRequest, LogoutResponse and SP metadata XML with a
 * StAX writer into a fresh in-memory buffer per call, optionally deflates and Base64-encodes them,
 * and signs logout messages when an SP certificate and key are configured. On the inbound side it
 * parses XML into a namespace-aware DOM and decrypts EncryptedData in place, then verifies XML
 * signatures and takes the assertion from the signed bytes. The remaining methods read status,
 * conditions, audience, destination, recipient, user name, session data and mapped attributes from
 * that DOM. All members are static, and the only shared state is the logger; decryption must run
 * before element lookups, because it replaces the encrypted element in the same Document.
 */
package com.adventnet.iam.saml;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.Saml;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.accounts.internal.saml.SamlSignatureUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam2.rest.ClientPortalAPIRestProtoImpl;
import com.zoho.iam2.rest.UserAPIRestProtoImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;
import java.util.zip.ZipException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SAMLEngine {

    /**
     * Millisecond pattern used to write IssueInstant and tried first by parseDate; the trailing
     * 'Z' is literal text, so every formatter built from it is set to UTC for the string to mean
     * what it says.
     */
    private static final String SAML_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Second-precision fallback, tried by parseDate only after the millisecond pattern throws, so
     * timestamps without fractional seconds (for example T10:15:30Z) still parse.
     */
    private static final String SAML20_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Package-visible logger shared by every method; failures in stream closing, parsing and
     * signing are logged here instead of being thrown.
     */
    static final Logger logger = Logger.getLogger(SAMLEngine.class.getName());

    /**
     * Reads an X.509 certificate (PEM or DER) from the string's platform-default bytes and returns
     * only its public key; malformed input surfaces as a CertificateException, which getKey
     * catches and turns into null.
     */
    public static PublicKey getEncodedPublicKey(String publicKey) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(publicKey.getBytes()));
        return cert.getPublicKey();
    }

    /**
     * A new SimpleDateFormat is created per call because that class keeps mutable parse state and
     * is not thread-safe, so a shared static instance could garble concurrent timestamps.
     */
    public static String getIssueInstant() {
        SimpleDateFormat sdf = new SimpleDateFormat(SAML_DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(new Date());
    }

    /**
     * Writes an unsigned AuthnRequest and returns it as a string, ready for encodeSAMLRequest. The
     * ACS URL is derived from the Saml configuration: the new-style endpoint
     * /signin/samlsp/<zaid>, or the legacy /samlresponse/ endpoint keyed by organisation domain or
     * zaid. It is completed with an optional domain-name suffix.
     */
    public static String getSAMLAuthRequest(Saml saml, boolean reLogin) throws XMLStreamException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
        XMLStreamWriter xmlStreamWriter = null;
        try {
            xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(byteArrayOutputStream);
            //Start Element, Add Namespace & Versions
            xmlStreamWriter.writeStartElement("samlp", "AuthnRequest", "urn:oasis:names:tc:SAML:2.0:protocol");
            xmlStreamWriter.writeNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
            // The ID is not random: it is the fixed LOGIN or RELOGIN id from SamlAuthType, and
            // isReloginAllowed later recognises a relogin response by checking that InResponseTo
            // starts with the RELOGIN prefix.
            xmlStreamWriter.writeAttribute("ID", ((reLogin) ? AccountsInternalConst.SamlAuthType.RELOGIN.getID() : AccountsInternalConst.SamlAuthType.LOGIN.getID()));
            xmlStreamWriter.writeAttribute("Version", "2.0");
            xmlStreamWriter.writeAttribute("IssueInstant", getIssueInstant());
            // ForceAuthn mirrors reLogin, so a relogin request asks the identity provider to
            // authenticate again instead of reusing its session.
            xmlStreamWriter.writeAttribute("ForceAuthn", String.valueOf(reLogin));
            xmlStreamWriter.writeAttribute("IsPassive", Boolean.FALSE.toString());
            xmlStreamWriter.writeAttribute("ProtocolBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");

            String acsUrl = null;
            // New-style configurations use the zaid-based /signin/samlsp/ endpoint on the server
            // URL of the current request.
            if (saml.getIsNewSamlConfig()) {
                acsUrl = new StringBuilder(Util.getCurrentIAMServerURL(IAMUtil.getCurrentRequest())).append("/signin/samlsp/").append(saml.getParent().getZaid()).toString();
            } else {
                OrgDomain primaryOrgDomain = null;
                // Legacy lookup: the primary org domain is preferred, and the first of all org
                // domains is used when none is primary; lookup exceptions are only logged, leaving
                // primaryOrgDomain null.
                try {
                    primaryOrgDomain = Util.ORGAPI.getPrimaryOrgDomain(Util.getLong(saml.getParent().getZaid()));
                    if (primaryOrgDomain == null) {
                        List<OrgDomain> domains = Util.ORGAPI.getAllOrgDomain(Util.getLong(saml.getParent().getZaid()));
                        if ((domains != null) && (domains.size() > 0)) {
                            primaryOrgDomain = domains.get(0);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "@@@SAMLEngine Exception occured while getting primaryOrgDomain", e);
                }
                acsUrl = new StringBuilder(Util.getCurrentIAMServerURL(IAMUtil.getCurrentRequest())).append("/samlresponse/").toString();
                // The domain name is used only when a domain was found and the config is not
                // domainless; otherwise the zaid is used. Example: domain "corp.example", not
                // domainless, gives .../samlresponse/corp.example.
                acsUrl += (primaryOrgDomain != null && !saml.getIsDomainless()) ? primaryOrgDomain.getDomainName() : saml.getParent().getZaid();
            }
            // Applies to both branches: the parent's domain name is appended as a path segment
            // unless it is literally "saml". Example: "saml" adds nothing, while "sales" yields
            // .../samlresponse/corp.example/sales.
            if (!saml.getParent().getDomainName().equals("saml")) {
                acsUrl += "/" + saml.getParent().getDomainName();
            }

            xmlStreamWriter.writeAttribute("AssertionConsumerServiceURL", acsUrl);
            xmlStreamWriter.writeAttribute("Destination", saml.getSamlLoginUrl());
            // ProviderName comes from configuration through getProvider, not from the Saml object.
            xmlStreamWriter.writeAttribute("ProviderName", getProvider());

            //Issuer Element
            xmlStreamWriter.writeStartElement("saml", "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
            xmlStreamWriter.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
            // When the Saml record has no valid issuer, the configured issuer domain is used, so
            // the Issuer element is never left empty by this choice.
            xmlStreamWriter.writeCharacters(Util.isValid(saml.getIssuer()) ? saml.getIssuer() : getIssuerDomain()); //IssuerDomain
            xmlStreamWriter.writeEndElement(); //Issuer Element End

            // NameIDPolicy Element
            xmlStreamWriter.writeStartElement("samlp", "NameIDPolicy", "urn:oasis:names:tc:SAML:2.0:protocol");
            // Asks for an email-format NameID, which is one of the two formats getUserName later
            // accepts.
            xmlStreamWriter.writeAttribute("AllowCreate", Boolean.TRUE.toString());
            xmlStreamWriter.writeAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
            xmlStreamWriter.writeEndElement(); // NameIDPolicy Element End

            xmlStreamWriter.writeEndElement(); //AuthnRequest End
        } finally {
            // Flushing and closing the writer in finally pushes any buffered XML into the byte
            // buffer before it is read at the end; close errors are logged, so they never replace
            // an exception thrown while writing.
            if (xmlStreamWriter != null) {
                try {
                    xmlStreamWriter.flush();
                    xmlStreamWriter.close();
                } catch (XMLStreamException e) {
                    logger.log(Level.SEVERE, "XML Stream occured while constructing the SAML Request", e);
                }
            }
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IO Exception occured while constructing the SAML Request ", e);
            }
        }
        // Bytes are decoded with the platform default charset.
        return byteArrayOutputStream.toString();
    }

    /**
     * Older variant of getSAMLAuthRequest. When isClientPortalUser is true, the caller's acsURL is
     * written unchanged; otherwise it is rebuilt from the Saml configuration. Unlike the newer
     * method, it writes no ProviderName, bases legacy URLs on Util.getIAMURL(), and lets
     * org-domain lookup exceptions propagate to the caller.
     */
    @Deprecated
    public static String getRequest(Saml saml, boolean relogin, boolean isClientPortalUser, String acsURL) throws XMLStreamException, IAMException {
        String issuer = null;
        if (!isClientPortalUser && (saml != null)) {
            if(saml.getIsNewSamlConfig()) {
                // The new-style ACS URL is built the same way as in getSAMLAuthRequest, including
                // the optional domain-name segment.
                acsURL = new StringBuilder(Util.getCurrentIAMServerURL(IAMUtil.getCurrentRequest())).append("/signin/samlsp/").append(saml.getParent().getZaid()).toString();

                if (!saml.getParent().getDomainName().equals("saml")) {
                    acsURL += "/" + saml.getParent().getDomainName();
                }
            } else {
                // Primary domain first, then the first of all org domains when no primary exists.
                OrgDomain primaryOrgDomain = Util.ORGAPI.getPrimaryOrgDomain(Util.getLong(saml.getParent().getZaid()));
                if (primaryOrgDomain == null) {
                    List<OrgDomain> domains = Util.ORGAPI.getAllOrgDomain(Util.getLong(saml.getParent().getZaid()));
                    if (domains != null && domains.size() > 0) {
                        primaryOrgDomain = domains.get(0);
                    }
                }

                // Domainless configs are keyed by zaid; the others are keyed by the organisation's
                // domain name.
                acsURL = Util.getIAMURL()+ "/samlresponse/" + ((saml.getIsDomainless()) ? saml.getParent().getZaid() : primaryOrgDomain.getDomainName());

                // A non-"saml" parent domain name becomes an extra path segment, for example
                // .../samlresponse/corp.example/sales.
                acsURL = (saml.getParent().getDomainName().equals("saml")) ? acsURL :  acsURL+"/"+saml.getParent().getDomainName();
            }

            // issuer is set only on this branch; for client-portal calls it stays null, and the
            // fallback chain below decides.
            issuer = saml.getIssuer();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = null;
        try {
            writer = factory.createXMLStreamWriter(baos);
            writer.writeStartElement("samlp", "AuthnRequest", "urn:oasis:names:tc:SAML:2.0:protocol");
            writer.writeNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
            writer.writeAttribute("ID", ((relogin) ? AccountsInternalConst.SamlAuthType.RELOGIN.getID() : AccountsInternalConst.SamlAuthType.LOGIN.getID()));
            writer.writeAttribute("Version", "2.0");
            writer.writeAttribute("IssueInstant", getIssueInstant());
            writer.writeAttribute("ForceAuthn", String.valueOf(relogin));
            writer.writeAttribute("IsPassive", "false");
            writer.writeAttribute("ProtocolBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            writer.writeAttribute("AssertionConsumerServiceURL", acsURL);
            writer.writeAttribute("Destination", saml.getSamlLoginUrl());

            writer.writeStartElement("saml", "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
            writer.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
            // Issuer precedence: the local issuer, then the Saml record's issuer, then the
            // configured issuer domain.
            writer.writeCharacters(Util.isValid(issuer) ? issuer : (Util.isValid(saml.getIssuer()) ? saml.getIssuer() : getIssuerDomain()));
            writer.writeEndElement();

            writer.writeStartElement("samlp", "NameIDPolicy", "urn:oasis:names:tc:SAML:2.0:protocol");
            writer.writeAttribute("AllowCreate", "true");
            writer.writeAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
            writer.writeEndElement();

            writer.writeEndElement();
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (XMLStreamException e) {
                    logger.log(Level.SEVERE, "XML Stream exception in SAML Request", e);
                }
            }
            try {
                baos.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IO Exception occured while constructing the SAML Request ", e);
            }
        }
        return baos.toString();
    }

    /**
     * Null or empty input is returned unchanged. Otherwise the text is Base64-encoded, either
     * directly or after raw DEFLATE compression when deflate is true; inflate reverses the
     * compressed form.
     */
    public static String encodeSAMLRequest(String samlRequest, boolean deflate) throws IOException {
        if (samlRequest != null && !"".equals(samlRequest)) {
            if (!deflate) {
                // The plain branch takes bytes in the platform default charset; the deflate branch
                // below uses UTF-8.
                return IAMUtil.BASE64_ENCODE(samlRequest.getBytes());
            } else {
                ByteArrayOutputStream bos = null;
                DeflaterOutputStream dos = null;
                try {
                    // nowrap=true produces raw DEFLATE data with no zlib header or checksum, which
                    // is what inflate's Inflater(true) expects.
                    Deflater deflater = new Deflater(Deflater.DEFLATED, true);
                    byte[] b = samlRequest.getBytes("UTF-8");
                    bos = new ByteArrayOutputStream();
                    dos = new DeflaterOutputStream(bos, deflater);
                    dos.write(b, 0, b.length);
                    // finish() writes the remaining compressed data and trailer into bos; reading
                    // toByteArray before it would return truncated output.
                    dos.finish();
                    return IAMUtil.BASE64_ENCODE(bos.toByteArray());
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "@@@SAMLEngine Exception occured while closing file", e);
                        }
                    }
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "@@@SAMLEngine Exception occured while closing file", e);
                        }
                    }
                }
            }
        } else {
            return samlRequest;
        }
    }

    /**
     * Makes a 40-character message ID: "_" plus the 32 hex digits of a dash-free UUID gives 33
     * characters, and the current epoch milliseconds are appended and cut so that only their first
     * 7 digits remain. The leading underscore keeps the ID a valid XML name, which may not start
     * with a digit.
     */
    private static String generateRequestId() {
        String authToken = UUID.randomUUID().toString();
        authToken = authToken.replaceAll("-", "");
        authToken = "_".concat(authToken);
        return (authToken + System.currentTimeMillis()).substring(0, 40);
    }

    /**
     * A null document is ignored. Decryption runs only when at least one xmlenc EncryptedData
     * element is present, using the SP private key stored on the Saml record; decryptResponse
     * handles only the first such element.
     */
    public static void checkIfEncrypted(Document doc, Saml saml) throws Exception {
        if (doc == null) {
            return;
        }
        NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData");
        if (nl.getLength() != 0) {
            decryptResponse(doc, SamlSignatureUtil.getPrivateKey(saml.getSpPrivateKey()));
        }
    }

    /**
     * Decrypts the first EncryptedData element in document order; XMLCipher.doFinal replaces that
     * element in the live Document with the decrypted nodes, so later lookups on the same Document
     * see the plaintext assertion.
     */
    public static void decryptResponse(Document document, PrivateKey privateKey) throws Exception {
        Element encryptedDataElement;
        encryptedDataElement = (Element) document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData").item(0);
        Key secretKey = loadDecryptionKey(document, privateKey);
        XMLCipher xmlCipher = XMLCipher.getInstance();
        xmlCipher.init(XMLCipher.DECRYPT_MODE, secretKey);
        xmlCipher.doFinal(document, encryptedDataElement);
    }

    /**
     * Recovers the symmetric content key: it parses the EncryptedData, takes the first
     * EncryptedKey in its KeyInfo, and unwraps it with the SP private key for the data's
     * encryption algorithm. It returns null when KeyInfo holds no EncryptedKey, and throws when
     * EncryptedData or its KeyInfo is missing.
     */
    private static Key loadDecryptionKey(Document document, PrivateKey privateKey) throws Exception {
        Element e = (Element) document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData").item(0);
        // Initialises the Apache XML Security library, which must happen before XMLCipher
        // instances are created.
        Init.init();
        XMLCipher cipher = XMLCipher.getInstance();
        // A null key is enough here because this cipher is used only to parse the EncryptedData
        // structure, not to decrypt it.
        cipher.init(XMLCipher.DECRYPT_MODE, null);
        EncryptedData encryptedData = cipher.loadEncryptedData(document, e);
        if (encryptedData == null) {
            throw new Exception("EncryptedData is null");
        }
        if (encryptedData.getKeyInfo() == null) {
            throw new Exception("KeyInfo of the EncryptedData is null");
        }
        EncryptedKey ek = encryptedData.getKeyInfo().itemEncryptedKey(0);
        Key key = null;
        if (ek != null) {
            XMLCipher keyCipher = XMLCipher.getInstance();
            keyCipher.init(XMLCipher.UNWRAP_MODE, privateKey);
            key = keyCipher.decryptKey(ek, encryptedData.getEncryptionMethod().getAlgorithm());
        }
        return key;
    }

    /**
     * Parses the string's platform-default bytes into a DOM using the restricted parser settings
     * from getDocumentProperties. SAX and IO failures are logged and give null, so callers must
     * check for null.
     */
    public static Document getAsDocument(String samlString) {
        try {
            DocumentBuilder samlDocument = SecurityUtil.getDocumentBuilder(false, false, getDocumentProperties());
            return samlDocument.parse(new ByteArrayInputStream(samlString.getBytes()));
        } catch (SAXException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Stream variant of the same parse; the stream is not closed here, so the caller keeps
     * ownership of it.
     */
    public static Document getAsDocument(InputStream stream) {
        try {
            DocumentBuilder samlDocument = SecurityUtil.getDocumentBuilder(false, false, getDocumentProperties());
            return samlDocument.parse(stream);
        } catch (SAXException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Parser features shared by the parsing methods: external general and parameter entities are
     * switched off, so the parser does not fetch or expand outside content. Namespace awareness is
     * switched on because every lookup in this class uses getElementsByTagNameNS, which finds
     * nothing in a document parsed without namespaces.
     */
    public static Properties getDocumentProperties() {
        Properties properties = new Properties();
        properties.put("http://xml.org/sax/features/external-general-entities", false);
        properties.put("http://xml.org/sax/features/external-parameter-entities", false);
        properties.put("http://xml.org/sax/features/namespaces", true);
        return properties;
    }

    /**
     * Returns false when no key is configured or no ds:Signature exists; otherwise only the first
     * Signature is unmarshalled and validated against the given public key, and its result is
     * returned.
     */
    public static boolean verifyLogoutRequest(Document samlDocument, PublicKey publicKey) throws Exception {
        if (publicKey == null) {
            //No signature checking
            return false;
        } else {

            NodeList nl = samlDocument.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
            if (nl.getLength() == 0) {
                logger.log(Level.WARNING, "Cannot find Signature element");
                return false;
            }

            DOMValidateContext valContext = new DOMValidateContext(publicKey, nl.item(0));
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
            Element el = (Element) nl.item(0).getParentNode();
            // Marks the signed parent element's ID attribute as an XML ID so a Reference URI such
            // as "#_abc" can be resolved; a parser without a schema does not know that ID is an ID
            // type, and dereferencing would fail.
            el.setIdAttribute("ID", true);
            valContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
            XMLSignature signature = fac.unmarshalXMLSignature(valContext);
            return signature.validate(valContext);
        }
    }

    /**
     * Validates every ds:Signature in document order and returns the first Assertion found in the
     * content that a valid signature actually covered. Any signature that validates false makes
     * the whole call return null, even if earlier ones passed. An exception on one signature is
     * logged and the loop continues. Example: a valid Response signature followed by a valid
     * Assertion signature returns the assertion parsed from the Response's signed bytes; the
     * second is checked but skipped.
     */
    public static Element verifySAMLSignatureAndFetchAssertion(Document samlDocument, PublicKey publicKey) throws Exception {
        if (publicKey == null) {
            return null;
        }

        NodeList nl = samlDocument.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        if (nl.getLength() == 0) {
            logger.log(Level.WARNING, "Cannot find Signature element");
            return null;
        }
        Element assertion = null;
        boolean success = false;
        for (int t = 0; t < nl.getLength(); t++) {
            Document doc = null;
            try {
                Node item = nl.item(t);
                // The XMLDSigRI provider is passed explicitly so the JSR 105 DOM implementation
                // from that library is used regardless of provider ordering.
                XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
                DOMValidateContext valContext = new DOMValidateContext(publicKey, item);

                XMLSignature signature = fac.unmarshalXMLSignature(valContext);
                Element el = (Element) item.getParentNode();
                // Registers the parent's ID attribute as an XML ID so the signature's "#id"
                // reference can be resolved during validate.
                el.setIdAttribute("ID", true);
                // Reference caching must be enabled before validate; otherwise
                // getDigestInputStream returns null afterwards and no signed content could be
                // recovered for getDocFromReference.
                valContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
                success = signature.validate(valContext);
                logger.log(Level.FINE, "The SAML signature validation is :::::::", success);

                // assertion is set only once: the first validating signature whose references
                // contain an Assertion supplies it. The returned Element belongs to a freshly
                // parsed copy of the digested bytes, not to samlDocument.
                if (success && assertion == null) {
                    Iterator i = signature.getSignedInfo().getReferences().iterator();
                    // The first reference whose digested bytes parse to a document containing an
                    // Assertion ends the search; references without one are passed over.
                    while (i.hasNext()) {
                        InputStream is = null;
                        try {
                            Reference reference = (Reference) i.next();
                            doc = getDocFromReference(reference);
                            if (doc == null) {
                                continue;
                            }
                            assertion = getAssertion(doc);
                            if (assertion == null) {
                                continue;
                            }
                            break;
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                    }
                } else if (success) {
                    //skipping
                } else {
                    return null;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception occured in SAML signature", e);
            }
        }
        return assertion;
    }

    /**
     * Re-parses the exact bytes that were digested during validation, read from the cached
     * reference data, with the same restricted parser features. It returns null when the stream is
     * empty or parsing fails, and always closes the stream.
     */
    private static Document getDocFromReference(Reference reference) {
        InputStream is = null;
        try {
            is = reference.getDigestInputStream();
            Document doc = null;
            // available() of zero is treated as no signed content, so an empty reference gives
            // null instead of a parse error.
            if (is.available() > 0) {
                Properties dbfFeatures = new Properties();
                dbfFeatures.put("http://xml.org/sax/features/external-general-entities", false);
                dbfFeatures.put("http://xml.org/sax/features/external-parameter-entities", false);
                dbfFeatures.put("http://xml.org/sax/features/namespaces", true);
                DocumentBuilder builder = SecurityUtil.getDocumentBuilder(false, false, dbfFeatures);
                doc = builder.parse(is);
            }
            return doc;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while parsing the signed content from saml response", e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    logger.log(Level.FINE, null, e);
                }
            }
        }
    }

    /**
     * Returns null when the Saml record lacks a public key or an algorithm value; the algorithm is
     * only checked for presence, and the key type comes from the certificate itself. A parse
     * failure is logged and also gives null, which makes both verification methods reject the
     * message.
     */
    public static PublicKey getKey(Saml saml) {
        try {
            if ((saml.getPublicKey() == null) || (saml.getAlgorithm() == null)) {
                return null;
            }
            return getEncodedPublicKey(saml.getPublicKey());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Checks only the first Conditions element. A missing element passes; one without attributes
     * fails. NotBefore fails when the current time is earlier. NotOnOrAfter fails only when it
     * compares strictly before now, so an instant equal to the current millisecond still passes.
     * No clock-skew allowance is applied. A value in neither date format throws ParseException.
     */
    public static boolean validateConditions(Element assertion) throws ParseException {
        NodeList conditions = assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Conditions");
        if (conditions == null || conditions.getLength() == 0) {
            logger.log(Level.FINE, "No conditions specified. Returing true");
            return true;
        }

        NamedNodeMap attributes = conditions.item(0).getAttributes();
        if (attributes == null || attributes.getLength() == 0) {
            logger.log(Level.FINE, "Conditions specified. But there are no attributes. #Fail");
            return false;
        }
        Date date = new Date();
        Node namedItem = attributes.getNamedItem("NotBefore");
        if (namedItem != null) {
            Date notBefore = parseDate(namedItem.getNodeValue());
            if (date.compareTo(notBefore) < 0) {
                logger.log(Level.FINE, "NotBefore condition failed. #Fail");
                return false;
            }
        }

        namedItem = attributes.getNamedItem("NotOnOrAfter");
        if (namedItem != null) {
            Date notAfter = parseDate(attributes.getNamedItem("NotOnOrAfter").getNodeValue());
            if (notAfter.compareTo(date) < 0) {
                logger.log(Level.FINE, "NotAfter condition failed. #Fail");
                return false;
            }
        }

        logger.log(Level.FINE, "All conditions satisfied. Returning true.");
        return true;
    }

    /**
     * Returns the SessionIndex attribute of the first AuthnStatement, or null when the statement,
     * its attributes or that attribute is missing.
     */
    public static String getSessionId(Element assertion) {
        NodeList authStatement = assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "AuthnStatement");
        if (authStatement == null || authStatement.getLength() == 0) {
            return null;
        }

        NamedNodeMap attributes = authStatement.item(0).getAttributes();
        if (attributes == null || attributes.getLength() == 0) {
            return null;
        }
        Node namedItem = attributes.getNamedItem("SessionIndex");
        if (namedItem != null) {
            return namedItem.getNodeValue();
        } else {
            return null;
        }
    }

    /**
     * Returns the milliseconds left until the first AuthnStatement's SessionNotOnOrAfter, computed
     * as that instant minus the current time. It is 0 when the statement or attribute is absent
     * and negative once the instant has passed. Example: a value 30 minutes ahead gives about
     * 1,800,000.
     */
    public static int getSessionTimeOut(Element assertion) throws ParseException {
        NodeList authStatement = assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "AuthnStatement");
        if (authStatement == null || authStatement.getLength() == 0) {
            logger.log(Level.FINE, "No authstatements specified. Returing true");
            return 0;
        }

        NamedNodeMap attributes = authStatement.item(0).getAttributes();
        if (attributes == null || attributes.getLength() == 0) {
            logger.log(Level.FINE, "authstatements specified. But there are no attributes. #Fail");
            return 0;
        }
        Node namedItem = attributes.getNamedItem("SessionNotOnOrAfter");
        if (namedItem != null) {
            Date sessionNotOnOrAfter = parseDate(attributes.getNamedItem("SessionNotOnOrAfter").getNodeValue());
            return (int) (sessionNotOnOrAfter.getTime() - System.currentTimeMillis());
        }
        return 0;
    }

    /**
     * Maps the first StatusCode in document order, which is the top-level code because nested
     * codes follow their parent: 1 for Success, 2 for Responder, 3 for Requester, and 0 for any
     * other value or a missing element or attribute.
     */
    public static int isLoginSuccess(Document samlDocument) {
        NodeList statusElement = samlDocument.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "StatusCode");
        if (statusElement == null || statusElement.getLength() == 0) {
            return 0;
        }

        NamedNodeMap attributes = statusElement.item(0).getAttributes();
        if (attributes == null || attributes.getLength() == 0) {
            return 0;
        }

        Node namedItem = attributes.getNamedItem("Value");
        if (namedItem == null) {
            return 0;
        }
        if (namedItem.getNodeValue().equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
            return 1;
        } else if (namedItem.getNodeValue().equals("urn:oasis:names:tc:SAML:2.0:status:Responder")) {
            return 2;
        } else if (namedItem.getNodeValue().equals("urn:oasis:names:tc:SAML:2.0:status:Requester")) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Returns the ID of the first LogoutRequest element, or null when it is missing; the value is
     * what a LogoutResponse needs as InResponseTo.
     */
    public static String getLogoutRequestId(Document document) {
        NodeList logoutRequest = document.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "LogoutRequest");
        if (logoutRequest == null || logoutRequest.getLength() == 0) {
            return null;
        }

        NamedNodeMap attributes = logoutRequest.item(0).getAttributes();
        if (attributes == null || attributes.getLength() == 0) {
            return null;
        }

        Node nameItem = attributes.getNamedItem("ID");

        if (nameItem != null) {
            return nameItem.getNodeValue();
        } else {
            return null;
        }
    }

    /**
     * Returns InResponseTo of the first LogoutResponse, letting a caller match it against the ID
     * it sent; null when absent.
     */
    public static String getLogoutInResponseToId(Document document) {
        NodeList logoutResponse = document.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "LogoutResponse");
        if (logoutResponse == null || logoutResponse.getLength() == 0) {
            return null;
        }

        NamedNodeMap attributes = logoutResponse.item(0).getAttributes();
        if (attributes == null || attributes.getLength() == 0) {
            return null;
        }

        Node nameItem = attributes.getNamedItem("InResponseTo");

        if (nameItem != null) {
            return nameItem.getNodeValue();
        } else {
            return null;
        }
    }

    /**
     * True only when the first Response carries an InResponseTo that starts with the RELOGIN
     * prefix constant, which is how a reply to an AuthnRequest written with the RELOGIN id is
     * recognised.
     */
    public static boolean isReloginAllowed(Document doc) {
        NodeList samlResponse = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "Response");
        if (samlResponse == null || samlResponse.getLength() == 0) {
            return false;
        }

        NamedNodeMap attributes = samlResponse.item(0).getAttributes();
        if (attributes == null || attributes.getLength() == 0) {
            return false;
        }

        Node nameItem = attributes.getNamedItem("InResponseTo");

        return (nameItem == null) ? false : nameItem.getNodeValue().startsWith(AccountsInternalConst.SamlAuthType.RELOGIN.getPrefixConst());
    }

    /**
     * Returns the first saml:Assertion in document order, or null; after checkIfEncrypted this can
     * be a decrypted assertion.
     */
    public static Element getAssertion(Document doc) {
        NodeList assertions = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
        if (assertions == null || assertions.getLength() == 0) {
            return null;
        }
        return (Element) assertions.item(0);
    }

    /**
     * Reads the first NameID in the assertion. Without a Format attribute, it is accepted only
     * when it is the only NameID, and its attributes are logged. With a Format, only the SAML 2.0
     * email and SAML 1.1 emailAddress formats, compared case-insensitively, return the text
     * content; any other format gives null.
     */
    public static String getUserName(Element assertion) {
        NodeList nameIds = assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID");
        if (nameIds == null || nameIds.getLength() == 0) {
            return null;
        }
        Node nameIdNode = nameIds.item(0);
        Node formatItem = null;
        NamedNodeMap attributes = nameIdNode.getAttributes();
        if ((attributes != null) && (attributes.getLength() > 0)) {
            formatItem = attributes.getNamedItem("Format");
        }

        if (formatItem == null) {
            if (nameIds.getLength() == 1) {
                String namedItems = "";
                if ((attributes != null) && (attributes.getLength() > 0)) {
                    for (int id = 0; id < attributes.getLength(); id++) {
                        Node nodeItem = attributes.item(id);
                        namedItems += (" & " + nodeItem.getNodeName() + "=" + nodeItem.getNodeValue());
                    }
                }
                logger.log(Level.INFO, "Returning user without Format ::: " + namedItems);
                return nameIdNode.getTextContent();
            } else {
                return null;
            }
        }
        if (formatItem.getNodeValue().equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:nameid-format:email")) {
            return nameIdNode.getTextContent();
        } else if (formatItem.getNodeValue().equalsIgnoreCase("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress")) {
            return nameIdNode.getTextContent();
        }

        return null;
    }

    /**
     * Parses, signs and reserialises a SAML string. With no locationTagName, the signature is
     * placed just before the node following the first saml:Issuer, which puts it directly after
     * Issuer as the SAML schema requires. With a tag name, it goes before the first element of
     * that name. getElementsByTagName matches the prefixed name literally, so the prefix must be
     * exact. Returns null when the tag is absent or signing fails.
     */
    public static String signSAMLString(String samlString, PrivateKey privKey, PublicKey pubKey, String locationTagName) throws TransformerException {
        Document document = getAsDocument(samlString);
        boolean afterIssuer = (locationTagName == null);
        if (locationTagName == null) {
            locationTagName = "saml:Issuer";
        }
        NodeList insertLocations = document.getElementsByTagName(locationTagName);

        if ((insertLocations == null) || (insertLocations.getLength() == 0)) {
            return null;
        }
        // If Issuer is the root's last child, its next sibling is null, and signSAMLDocument then
        // appends the signature at the end of the root element.
        Node insertLocation = afterIssuer ? insertLocations.item(0).getNextSibling() : insertLocations.item(0);
        document = signSAMLDocument(document, privKey, pubKey, insertLocation);
        if (document == null) {
            return null;
        }
        // A default identity Transformer writes the signed DOM back to text; the signature's
        // exactness depends on the XML not being re-edited after this point.
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        StringWriter writer = new StringWriter();
        trans.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Adds an enveloped signature covering the whole document to the root element, modifying the
     * given Document in place and returning it. The signature uses a SHA-256 digest and inclusive
     * canonicalisation with comments. DSA keys get DSA-SHA256 and RSA keys get RSA-SHA256; any
     * other key type, or any exception, gives null.
     */
    public static Document signSAMLDocument(Document root, PrivateKey privKey, PublicKey pubKey, Node signNatureInsertLocation) {
        try {
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
            List<Transform> et = Collections.singletonList(fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec) null));
            // An empty Reference URI means the entire document, and the enveloped-signature
            // transform removes the Signature element itself from the digested content, so
            // inserting it does not change the digest.
            Reference reference = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null), et, null, null);
            CanonicalizationMethod cm;
            cm = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null);
            SignatureMethod sm;
            if (pubKey instanceof DSAPublicKey) {
                sm = fac.newSignatureMethod(SignatureMethod.DSA_SHA256, null);
            } else if (pubKey instanceof RSAPublicKey) {
                sm = fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null);
            } else {
                logger.log(Level.WARNING, "Key not supported {0}", pubKey);
                return null;
            }
            SignedInfo signedInfo = fac.newSignedInfo(cm, sm, Collections.singletonList(reference));

            KeyInfoFactory keyInfoFac = fac.getKeyInfoFactory();
            // KeyInfo carries the raw public key value, not the certificate.
            KeyValue kvp = keyInfoFac.newKeyValue(pubKey);
            KeyInfo keyInfo = keyInfoFac.newKeyInfo(Collections.singletonList(kvp));

            DOMSignContext dsc = new DOMSignContext(privKey, root.getDocumentElement());
            // setNextSibling inserts the Signature before the given node; without a location, it
            // is appended as the last child of the root element.
            if (signNatureInsertLocation != null) {
                dsc.setNextSibling(signNatureInsertLocation);
            }
            XMLSignature signature = fac.newXMLSignature(signedInfo, keyInfo);
            signature.sign(dsc);

            return root;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Signing an SAML Document {0}", e.getMessage());
            logger.log(Level.SEVERE, null, e);
            return null;
        }
    }

    public static boolean validateAudienceRestrictions(Element assertion, SecurityRequestWrapper request) {
        NodeList audienceRestriction = assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "AudienceRestriction");
        if (audienceRestriction == null || audienceRestriction.getLength() == 0) {
            return true;
        }
        String requestURI = request.getRequestURL().toString();
        Node aRs = audienceRestriction.item(0);
        NodeList audiences = aRs.getChildNodes();
        for (int i = 0; i < audiences.getLength(); i++) {
            Node audience = audiences.item(i);
            if (audience != null && "Audience".equalsIgnoreCase(audience.getLocalName()) && (audience.getTextContent() != null)) {
                String audienceURI = audience.getTextContent().trim();
                if (requestURI.equalsIgnoreCase(audienceURI)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fails when there is no Response element or it has no attribute map, and passes when
     * Destination is absent. Otherwise the Destination goes through changeToNewURL first, so a
     * legacy /samlresponse/ URL is compared in its /signin/samlsp/ form against the request URL,
     * ignoring case. A null result from the rewrite never equals the request URL, so the check
     * fails.
     */
    public static boolean validateDestination(Document samlDocument, SecurityRequestWrapper request) {
        NodeList responseEles = samlDocument.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "Response");
        if (responseEles == null || responseEles.getLength() == 0) {
            return false;
        }

        NamedNodeMap attributes = responseEles.item(0).getAttributes();
        if (attributes == null) {
            return false;
        }

        Node destinationItem = attributes.getNamedItem("Destination");
        if (destinationItem == null) {
            return true;
        }
        String requestURL = request.getRequestURL().toString();
        if (destinationItem.getNodeValue() != null) {
            String destinationURL = destinationItem.getNodeValue();
            destinationURL = changeToNewURL(destinationURL);
            if (!requestURL.equalsIgnoreCase(destinationURL)) {
                logger.log(Level.INFO, "Expected Destination ::: {0},  Received Destination ::: {1}", new Object[]{requestURL, destinationURL});
                return false;
            } else {
                return true;
            }
        } else {
            logger.log(Level.INFO, "Expected Destination ::: {0},  Received Destination ::: {1}", new Object[]{requestURL, destinationItem.getNodeValue()});
            return false;
        }
    }

    /**
     * Fails when no SubjectConfirmationData exists and passes when the first one has no Recipient.
     * Otherwise the trimmed Recipient is rewritten by changeToNewURL and compared
     * case-insensitively with the request URL, in the same way as validateDestination.
     */
    public static boolean validateSubjectConfirmation(Element assertion, SecurityRequestWrapper request) {
        NodeList subjectConfirmationData = assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "SubjectConfirmationData");
        if (subjectConfirmationData.getLength() == 0) {
            logger.log(Level.INFO, "Invalid recipient specified");
            return false;
        }
        Node element = subjectConfirmationData.item(0);
        NamedNodeMap attributes = element.getAttributes();
        Node recipient = attributes.getNamedItem("Recipient");

        if (recipient == null) {
            return true;
        }
        String requestURL = request.getRequestURL().toString();
        if (recipient.getNodeValue() != null) {
            String recipientURL = recipient.getNodeValue().trim();
            recipientURL = changeToNewURL(recipientURL);
            if (!requestURL.equalsIgnoreCase(recipientURL)) {
                logger.log(Level.INFO, "Invalid recipient specified  Received recipient ::: {0}, expected recipient ::: {1}", new Object[]{recipientURL, requestURL});
                return false;
            } else {
                return true;
            }
        } else {
            logger.log(Level.INFO, "Invalid recipient specified  Received recipient ::: {0}, expected recipient ::: {1}", new Object[]{recipient.getNodeValue(), requestURL});
            return false;
        }
    }

    /**
     * Tries the millisecond pattern first and, on ParseException, the second-precision pattern,
     * both in UTC; a value matching neither throws the second ParseException to the caller. Fresh
     * formatters are built on each call because SimpleDateFormat is not thread-safe.
     */
    public static Date parseDate(String source) throws ParseException {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(SAML_DATE_FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(source);
        } catch (ParseException pe) {
            SimpleDateFormat sdf = new SimpleDateFormat(SAML20_DATE_FORMAT); //No I18N
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(source);
        }
    }

    /**
     * Escapes the five XML special characters. "&" must be replaced first; otherwise the
     * ampersands of the entities added by later steps would be escaped again. Example: a<b&c
     * becomes a&lt;b&amp;c.
     */
    public static String xmlEncode(String value) {
        value = value.replaceAll("&", "&amp;");
        value = value.replaceAll("\"", "&quot;");
        value = value.replaceAll("'", "&apos;");
        value = value.replaceAll("<", "&lt;");
        value = value.replaceAll(">", "&gt;");
        return value;
    }

    /**
     * Reverses encodeSAMLRequest's raw DEFLATE with Inflater(true) and returns the text in the
     * platform default charset. When the bytes are not valid DEFLATE data, InflaterOutputStream
     * throws ZipException, and the input bytes are returned as text unchanged, so uncompressed
     * payloads pass through.
     */
    public static String inflate(byte[] b) throws IOException, DataFormatException {
        ByteArrayOutputStream bos = null;
        InflaterOutputStream dos = null;
        try {

            Inflater inflater = new Inflater(true);

            bos = new ByteArrayOutputStream();
            dos = new InflaterOutputStream(bos, inflater);
            dos.write(b, 0, b.length);
            // finish() writes the remaining inflated data into bos before it is read.
            dos.finish();
            return new String(bos.toByteArray());
        } catch (ZipException e) {
            logger.log(Level.INFO, "exception while inflating ", e);
            return new String(b);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    logger.log(Level.FINE, null, e);
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    logger.log(Level.FINE, null, e);
                }
            }
        }
    }

    /**
     * Provider name for AuthnRequest's ProviderName attribute, read from configuration with a
     * built-in default.
     */
    public static String getProvider() {
        return AccountsConfiguration.getConfiguration("saml.provider.name", "Acme");
    }

    /**
     * Issuer fallback used whenever the Saml record has no valid issuer; read from configuration
     * with a built-in default.
     */
    public static String getIssuerDomain() {
        return AccountsConfiguration.getConfiguration("saml.issuer.domain", "acme.example");
    }

    /**
     * Maps IdP attributes to first_name, last_name and display_name, using the Saml record's JIT
     * JSON, whose values under those keys name the IdP attributes. Returns null when there are no
     * Attribute elements, saml is null, or the mapping JSON is null. Each Attribute's trimmed Name
     * is compared case-insensitively, and the first mapping that matches wins. Example:
     * {"first_name":"givenName"} with Name="GivenName" stores first_name from that attribute's
     * first value. A later attribute with a matching Name overwrites an earlier one.
     */
    public static HashMap<String, String> getAttributeValues(Element assertion, Saml saml) throws IAMException {

        HashMap<String, String> map = new HashMap<>();
        NodeList nameIds = assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Attribute");
        if (nameIds == null || nameIds.getLength() == 0) {
            return null;
        }
        if (saml == null) {
            return null;
        }

        JSONObject jitAttributes = Util.convertToJson(saml.getJitAttributes());
        if (jitAttributes == null) {
            return null;
        }

        for (int j = 0; j < nameIds.getLength(); j++) {
            Node element = nameIds.item(j);
            NamedNodeMap attributes = element.getAttributes();
            Node attributeName = attributes.getNamedItem("Name");
            NodeList attributeValue = ((Element) element).getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "AttributeValue");

            if (attributeName.getNodeValue().trim().equalsIgnoreCase(jitAttributes.optString("first_name"))) {
                // The value is the text of the first child of the first AttributeValue, so only a
                // single-valued text attribute is read.
                map.put("first_name", attributeValue.item(0).getFirstChild().getNodeValue());
            } else if (attributeName.getNodeValue().trim().equalsIgnoreCase(jitAttributes.optString("last_name"))) {
                map.put("last_name", attributeValue.item(0).getFirstChild().getNodeValue());
            } else if (attributeName.getNodeValue().trim().equalsIgnoreCase(jitAttributes.optString("display_name"))) {
                map.put("display_name", attributeValue.item(0).getFirstChild().getNodeValue());
            }
        }
        return map;
    }

    /**
     * Writes SP metadata for this configuration. It contains the entityID, with the same issuer
     * fallback as the requests, and a signing KeyDescriptor only when SAML logout is enabled. It
     * also holds the SingleLogoutService and AssertionConsumerService endpoints built from
     * Util.getIAMURL(), the zaid and the optional domain-name segment, plus an email NameIDFormat.
     * Children are written in the order the metadata schema requires: KeyDescriptor,
     * SingleLogoutService, NameIDFormat, AssertionConsumerService.
     */
    public static String getSamlSpMetadataAuthdomain(Saml saml) throws IAMException, XMLStreamException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = null;
        try {
            writer = factory.createXMLStreamWriter(baos);

            writer.writeStartElement("md", "EntityDescriptor", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeAttribute("entityID", (Util.isValid(saml.getIssuer()) ? saml.getIssuer() : getIssuerDomain()));

            writer.writeStartElement("md", "SPSSODescriptor", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeAttribute("AuthnRequestsSigned", "false");
            // Tells the identity provider that assertions must be signed, which matches
            // verifySAMLSignatureAndFetchAssertion returning null for unsigned responses.
            writer.writeAttribute("WantAssertionsSigned", "true");
            writer.writeAttribute("protocolSupportEnumeration", "urn:oasis:names:tc:SAML:2.0:protocol");

            if (saml.getIsSamlLogoutEnabled()) {
                writer.writeStartElement("md", "KeyDescriptor", "urn:oasis:names:tc:SAML:2.0:metadata");
                writer.writeAttribute("use", "signing");

                writer.writeStartElement("ds", "KeyInfo", "http://www.w3.org/2000/09/xmldsig#");
                writer.writeNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");

                writer.writeStartElement("ds", "X509Data", "http://www.w3.org/2000/09/xmldsig#");

                writer.writeStartElement("ds", "X509Certificate", "http://www.w3.org/2000/09/xmldsig#");
                // The stored PEM certificate is reduced to its Base64 body; the header and footer
                // are removed only when they sit on their own lines with exactly these newline
                // positions. An invalid certificate leaves the X509Certificate element empty.
                String cert = saml.getSpCertificate();
                if (Util.isValid(cert)) {
                    cert = cert.replace("-----BEGIN CERTIFICATE-----\n", "");
                    cert = cert.replace("\n-----END CERTIFICATE-----", "");
                    writer.writeCharacters(cert);
                }
                // Closes X509Certificate, X509Data and KeyInfo in that order, then KeyDescriptor
                // below.
                writer.writeEndElement();
                writer.writeEndElement();
                writer.writeEndElement();

                writer.writeEndElement();
            }


            writer.writeStartElement("md", "SingleLogoutService", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            // Example: zaid 42 with domain name "sales" gives <IAM URL>/logout/samlsp/42/sales;
            // with domain name "saml", the suffix is omitted.
            StringBuilder locationBuilder = new StringBuilder(Util.getIAMURL()).append("/logout/samlsp/").append(saml.getParent().getZaid());
            if (!saml.getParent().getDomainName().equals("saml")) {
                locationBuilder.append("/").append(saml.getParent().getDomainName()); //No I18N
            }
            writer.writeAttribute("Location", locationBuilder.toString());
            writer.writeEndElement();

            writer.writeStartElement("md", "NameIDFormat", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeCharacters("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
            writer.writeEndElement();

            writer.writeStartElement("md", "AssertionConsumerService", "urn:oasis:names:tc:SAML:2.0:metadata");
            writer.writeAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            // Same path shape as the new-style ACS URL in getSAMLAuthRequest, but based on
            // Util.getIAMURL() instead of the current request's server URL.
            StringBuilder acsUrlBuilder = new StringBuilder(Util.getIAMURL()).append("/signin/samlsp/").append(saml.getParent().getZaid());
            if (!saml.getParent().getDomainName().equals("saml")) {
                acsUrlBuilder.append("/").append(saml.getParent().getDomainName()); //No I18N
            }
            writer.writeAttribute("Location", acsUrlBuilder.toString());

            // Index 0 with isDefault=true marks this as the identity provider's default ACS
            // endpoint.
            writer.writeAttribute("index", "0");

            writer.writeAttribute("isDefault", "true");

            writer.writeEndElement();

            // Closes SPSSODescriptor and then EntityDescriptor.
            writer.writeEndElement();

            writer.writeEndElement();
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (XMLStreamException e) {
                    logger.log(Level.SEVERE, "XML Stream exception in metadata", e);
                }
            }
            try {
                baos.close();

            } catch (IOException e) {
                logger.log(Level.SEVERE, "IO Exception occured while constructing the SAML Metadata ", e);
            }
        }

        return baos.toString();
    }

    /**
     * Writes an SP-initiated LogoutRequest for the given email address and, when the value is
     * valid, a session index, then passes it through getSignedXML. The result is signed only when
     * the Saml record holds both an SP certificate and a private key. The ID is
     * generateRequestId's 40 characters, a dash and the ZUID value as given.
     */
    public static String getSAMLLogoutRequest(String ZUID, Saml saml, String emailAddress, String sessionId) throws Exception {

        ByteArrayOutputStream logoutRequest = new ByteArrayOutputStream();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = null;

        try {
            writer = factory.createXMLStreamWriter(logoutRequest);

            writer.writeStartElement("samlp", "LogoutRequest", "urn:oasis:names:tc:SAML:2.0:protocol");
            writer.writeNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
            // Declaring the saml namespace on the root element lets Issuer and NameID use the saml
            // prefix without declaring it again.
            writer.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");

            writer.writeAttribute("ID", (generateRequestId()) + "-" + ZUID);
            writer.writeAttribute("Version", "2.0");
            writer.writeAttribute("IssueInstant", getIssueInstant());
            // Destination is the configured IdP logout URL, the same value getSAMLLogutResponse
            // writes.
            writer.writeAttribute("Destination", saml.getSamlLogoutUrl());

            //Issuer Element
            writer.writeStartElement("saml", "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
            writer.writeCharacters(Util.isValid(saml.getIssuer()) ? saml.getIssuer() : getIssuerDomain());
            writer.writeEndElement(); //Issuer Element End

            //NameID Element
            writer.writeStartElement("saml", "NameID", "urn:oasis:names:tc:SAML:2.0:assertion");
            writer.writeAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
            writer.writeCharacters(emailAddress);
            writer.writeEndElement();

            if (IAMUtil.isValid(sessionId)) {
                writer.writeStartElement("samlp", "SessionIndex", "saml");
                writer.writeCharacters(sessionId);
                writer.writeEndElement();
            }

            writer.writeEndElement(); //LogoutRequest End
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (XMLStreamException e) {
                    logger.log(Level.SEVERE, "XML Stream exception in SAML logout", e);
                }
            }
            try {
                logoutRequest.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IO Exception occured while constructing the SAML logout ", e);
            }
        }
        return getSignedXML(saml, logoutRequest.toString(), "samlp:LogoutRequest");
    }

    /**
     * Writes a LogoutResponse answering requestId (typically the value from getLogoutRequestId)
     * with the given status URI as the StatusCode Value. It is then signed by getSignedXML under
     * the same certificate-and-key rule as the request.
     */
    public static String getSAMLLogutResponse(Saml saml, String requestId, String status) throws Exception {

        ByteArrayOutputStream logoutResponse = new ByteArrayOutputStream();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = null;

        try {
            writer = factory.createXMLStreamWriter(logoutResponse);

            writer.writeStartElement("samlp", "LogoutResponse", "urn:oasis:names:tc:SAML:2.0:protocol");
            writer.writeNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
            writer.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");

            writer.writeAttribute("ID", (generateRequestId()));
            writer.writeAttribute("Version", "2.0");
            writer.writeAttribute("IssueInstant", getIssueInstant());
            writer.writeAttribute("Destination", saml.getSamlLogoutUrl());
            writer.writeAttribute("InResponseTo", requestId);

            //Issuer Element
            writer.writeStartElement("saml", "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
            writer.writeCharacters(Util.isValid(saml.getIssuer()) ? saml.getIssuer() : getIssuerDomain());
            writer.writeEndElement(); //Issuer Element End

            writer.writeStartElement("samlp", "Status", "urn:oasis:names:tc:SAML:2.0:protocol");
            writer.writeStartElement("samlp", "StatusCode", "urn:oasis:names:tc:SAML:2.0:protocol");
            writer.writeAttribute("Value", status);
            writer.writeEndElement();
            writer.writeEndElement();

            writer.writeEndElement(); //LogoutResponse End
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (XMLStreamException e) {
                    logger.log(Level.SEVERE, "XML Stream exception in SAML logout", e);
                }
            }
            try {
                logoutResponse.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IO Exception occured while constructing the SAML logout ", e);
            }
        }
        return getSignedXML(saml, logoutResponse.toString(), "samlp:LogoutResponse");
    }

    /**
     * Signs the XML only when both the SP certificate and the private key strings are valid,
     * passing the certificate's signature algorithm name (null if the certificate could not be
     * read) and the node name to sign. Otherwise the input string is returned unsigned.
     */
    public static String getSignedXML(Saml saml, String logoutXML, String logoutNode) throws Exception {
        String cert = saml.getSpCertificate();
        String key = saml.getSpPrivateKey();
        if (Util.isValid(cert) && Util.isValid(key)) {
            X509Certificate certificate = SamlSignatureUtil.getCertificate(cert);
            String sigAlgName = (certificate != null) ? certificate.getSigAlgName() : null;
            Document doc = SamlSignatureUtil.signFul(logoutXML, null, SamlSignatureUtil.getPrivateKey(key), certificate, logoutNode, sigAlgName);
            logoutXML = SamlProviderUtil.convertDocToString(doc.getDocumentElement(), true, false);
        }
        return logoutXML;
    }

    /**
     * Older combined writer: a valid status produces a LogoutResponse containing that StatusCode,
     * and no status produces a LogoutRequest with an email NameID and optional SessionIndex. It
     * writes no InResponseTo and does no signing.
     */
    @Deprecated
    public static String getSamlLogoutXML(String emailAddress, String destination, String status, String issuer, String sessionId) throws XMLStreamException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = null;
        // The message type is chosen only by whether status is valid; emailAddress and sessionId
        // are ignored for responses.
        String res = IAMUtil.isValid(status) ? "LogoutResponse" : "LogoutRequest"; //No I18N
        try {
            writer = factory.createXMLStreamWriter(baos);

            writer.writeStartElement("samlp", res, "urn:oasis:names:tc:SAML:2.0:protocol");
            writer.writeNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
            writer.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");

            writer.writeAttribute("ID", (generateRequestId()));
            writer.writeAttribute("Version", "2.0");
            writer.writeAttribute("IssueInstant", getIssueInstant());
            writer.writeAttribute("Destination", destination);

            //Issuer Element
            writer.writeStartElement("saml", "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
            writer.writeCharacters(Util.isValid(issuer) ? issuer : getIssuerDomain());
            writer.writeEndElement(); //Issuer Element End

            if("LogoutRequest".equals(res)) { //No I18N
                //NameID Element
                writer.writeStartElement("saml", "NameID", "urn:oasis:names:tc:SAML:2.0:assertion");
                writer.writeAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
                writer.writeCharacters(emailAddress);
                writer.writeEndElement();

                if(IAMUtil.isValid(sessionId)) {
                    writer.writeStartElement("samlp", "SessionIndex", "saml");
                    writer.writeCharacters(sessionId);
                    writer.writeEndElement();
                }
            } else {
                writer.writeStartElement("samlp", "Status", "urn:oasis:names:tc:SAML:2.0:protocol");
                writer.writeStartElement("samlp", "StatusCode", "urn:oasis:names:tc:SAML:2.0:protocol");
                writer.writeAttribute("Value", status);
                writer.writeEndElement();
                writer.writeEndElement();
            }
            writer.writeEndElement(); //LogoutRequest / LogoutResponse End
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (XMLStreamException e) {
                    logger.log(Level.SEVERE, "XML Stream exception in SAML logout", e);
                }
            }
            try {
                baos.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IO Exception occured while constructing the SAML logout ", e);
            }
        }

        return baos.toString();
    }

    /**
     * Returns the display name of the named service, or null when the service is unknown.
     */
    public static String getSAMLService(String servicename) {
        Service service = Util.SERVICEAPI.getService(servicename);
        return (service != null) ? service.getDisplayName() : null;
    }

    /**
     * Stores the message as request attribute ERROR_MESSAGE and includes the error JSP; because
     * this is include and not forward, the caller's response stays open for further writing.
     */
    @Deprecated
    public static void setSamlErrorMessage(String msg, HttpServletRequest request, HttpServletResponse res) throws ServletException, IOException {
        request.setAttribute("ERROR_MESSAGE", msg);
        request.getRequestDispatcher("/ui/unauth/samlerror.jsp").include(request, res); //No I18N
    }

    /**
     * When Util.getLong yields -1 for the string, it is treated as a domain name and looked up,
     * giving that domain's ZOID or -1 when unknown; otherwise the parsed number is returned
     * unchanged. Example: "42" gives 42, and "corp.example" gives the looked-up ZOID.
     */
    public static long getZoid(String orgDomain) throws IAMException {
        Long orgId = Util.getLong(orgDomain);
        if (orgId == -1l) {
            OrgDomain domain = Util.ORGAPI.getOrgDomain(orgDomain);
            if (domain == null) {
                return -1L;
            }
            return domain.getZOID();
        } else {
            return orgId;
        }
    }

    /**
     * Creates a just-in-time user in the organisation, through the user API for ordinary users or
     * the client portal API when isClient is true. The request context supplies the IP address,
     * referrer domain and User-Agent, and adminDetails, when given, supplies country, language and
     * timezone.
     */
    public static void addJitUserToOrg(String ZOID, boolean isClient, String fullName, String displayName, String loginID, User adminDetails, boolean isDomainConfirmed) throws IAMException {
        HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
        String remoteIPAddress = (currentRequest != null) ? IAMUtil.getRemoteUserIPAddress(currentRequest) : null;
        // Private or missing IP addresses are replaced with an empty string, so only a public
        // address is recorded.
        remoteIPAddress = (remoteIPAddress != null && !IAMUtil.isPrivateIP(remoteIPAddress)) ? remoteIPAddress : ""; //No I18N

        Service currentService = Util.getCurrentService();
        // The referrer is the domain of the current service's web URL, or of the IAM URL when no
        // current service is set.
        String referrer = (currentService != null) ? IAMUtil.getDomain(currentService.getWebUrl()) : IAMUtil.getDomain(Util.getIAMURL());

        String userAgent = (currentRequest != null) ? currentRequest.getHeader("User-Agent") : null;
        String country = null;
        String language = null;
        String timezone = null;
        if(adminDetails != null) {
            country = adminDetails.getCountry();
            language = adminDetails.getLanguage();
            timezone = adminDetails.getTimezone();
        }

        String userEmailAddress = null;
        String screenName = null;
        // A loginID that is a valid email goes in as the email address and anything else as the
        // screen name; exactly one of the two is non-null.
        if(IAMUtil.isValidEmailId(loginID)) {
            userEmailAddress = loginID;
        } else {
            screenName = loginID;
        }

        if (!isClient) {
            new UserAPIRestProtoImpl().addUser1(userEmailAddress, screenName, null, null, IAMUtil.getLong(ZOID), null, fullName, displayName, country, language, timezone, remoteIPAddress, referrer, userAgent, false, null, false, false, -1, isDomainConfirmed);
        } else {
            new ClientPortalAPIRestProtoImpl().addUser(ZOID, userEmailAddress, screenName, null, fullName, null, displayName, country, language, timezone, remoteIPAddress, referrer, userAgent, false);
        }
    }


    private static String changeToNewURL(String url) {
        if (url.contains("/samlresponse/")) {
            String[] destination = url.split( "/samlresponse/" );
            String orgDomain = null;
            if (destination.length > 1) {
                // Only the first path segment after /samlresponse/ is taken as the org domain; any
                // trailing domain-name segment is kept.
                if (destination[1].contains("/")) {
                    orgDomain = destination[1].split("/")[0];
                } else {
                    orgDomain = destination[1];
                }
            }
            try {
                String zoid = String.valueOf(getZoid(orgDomain));
                if (!orgDomain.equals(zoid)) {
                    url = url.replaceAll(orgDomain, zoid);
                }
            }
            catch (IAMException e) {
                logger.log(Level.INFO, "Error Occured while Changing new URL", e);
                return null;
            }
            url = url.replaceAll("/samlresponse/", "/signin/samlsp/");
        }
        return url;
    }

    /**
     * Packs a logout message for an auto-submitting form template: the XML is Base64-encoded from
     * its platform-default bytes into SAML_MSG, next to the form action, logout URL and relay
     * state. A null relayState is stored as null.
     */
    public static Map<String, Object> converToTemplateMap(String logoutURL, String action, String logoutXML, String relayState) {
        logoutXML = IAMUtil.BASE64_ENCODE(logoutXML.getBytes());
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("ACTION", action); //No I18N
        tagMap.put("LOGOUT_URL", logoutURL); //No I18N
        tagMap.put("SAML_MSG", logoutXML); //No I18N
        tagMap.put("RELAY_STATE_URL", relayState); //No I18N

        return tagMap;
    }
}
