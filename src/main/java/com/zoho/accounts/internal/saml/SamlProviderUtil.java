/*
 * Builds and reads SAML 2.0 XML for an identity provider, and stores SAML app, attribute and user
 * records through the Accounts REST resources. For sign-in, getSignedSamlAssertionResponse creates
 * a samlp Response root and appends an issuer, a status and an assertion. The assertion in turn
 * holds a subject, conditions, an optional attribute statement and an authentication statement.
 * The response is then serialized, signed with the app's key pair and serialized again. Every
 * element is created from the root's Document so it can be appended into that tree. Logout
 * messages are written with StAX, and incoming AuthnRequests and metadata files are read by lookup
 * helpers that return null or false when a part is absent.
 */
package com.zoho.accounts.internal.saml;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.saml.SAMLEngine;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.Accounts.SAMLSpUserURI;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser;
import com.zoho.accounts.AccountsProto.Account.SAMLApp;
import com.zoho.accounts.AccountsProto.Account.SAMLApp.SAMLAttribute;
import com.zoho.accounts.AccountsProto.Account.SAMLApp.SAMLUser;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.actions.saml.SamlSpDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.saml.SAMLUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A holder of static helpers only; it keeps no per-instance state, and the logger is the only
 * shared field.
 */
public class SamlProviderUtil {

    private static final Logger LOGGER = Logger.getLogger(SamlProviderUtil.class.getName());

    /**
     * The Issuer directly under the samlp Response declares the assertion namespace for the saml
     * prefix on itself, because the Response root declares only the protocol namespace; getIssuer
     * omits this declaration because the Assertion element already carries it.
     */
    public static ChildElement getRootIssuer(RootElement rootEle, String issuerDetail) {
        Namespace protocal = new Namespace("xmlns", "saml");
        Namespace issurNp = new Namespace("saml", "Issuer");
        ChildElement Issuer = new ChildElement(issurNp.getNodeName(), rootEle.getDocument());
        Issuer.addAttribute(protocal.getNodeName(), "urn:oasis:names:tc:SAML:2.0:assertion");
        Issuer.appendTextNode(issuerDetail);
        return Issuer;
    }

    /**
     * Only two outcomes are produced: the Success status URN when isSucess is true and the
     * RequestDenied URN otherwise. The StatusCode is nested inside the Status element before it is
     * returned.
     */
    public static ChildElement getStatus(RootElement rootEle, boolean isSucess) {
        //Status             
        Namespace statNp = new Namespace("samlp", "Status");
        ChildElement status = new ChildElement(statNp.getNodeName(), rootEle.getDocument());
        // Status code
        Namespace statCodNp = new Namespace("samlp", "StatusCode");
        ChildElement statusResp = new ChildElement(statCodNp.getNodeName(), rootEle.getDocument());
        String statusVal = "urn:oasis:names:tc:SAML:2.0:status:Success";
        if (!isSucess) {
            statusVal = "urn:oasis:names:tc:SAML:2.0:status:RequestDenied";
        }
        statusResp.addAttribute("Value", statusVal);
        status.appendNode(statusResp.getNode());
        return status;
    }

    /**
     * The id argument becomes both the assertion ID and the AuthnStatement SessionIndex. Child
     * order is Issuer, Subject, Conditions, the optional AttributeStatement, then AuthnStatement.
     * The SAML assertion schema requires Issuer first and Subject and Conditions before the
     * statements. Throws IAMException only from code it calls; a ResourceException while reading
     * attributes is logged, and the assertion is then returned without an AttributeStatement.
     */
    public static ChildElement getAssersion(User user, SAMLSpApp app, RootElement rootEle, String destination, String issuerDetail, String id, String respToId, String issuerDomain, JSONObject params) throws IAMException {

        Namespace assNS = new Namespace("saml", "Assertion");
        ChildElement assersion = new ChildElement(assNS.getNodeName(), rootEle.getDocument());
        Namespace protocal = new Namespace("xmlns", "saml");
        assersion.addAttribute(protocal.getNodeName(), "urn:oasis:names:tc:SAML:2.0:assertion");
        Namespace protocal1 = new Namespace("xmlns", "xs");
        assersion.addAttribute(protocal1.getNodeName(), "http://www.w3.org/2001/XMLSchema");
        Namespace protocal2 = new Namespace("xmlns", "xsi");
        assersion.addAttribute(protocal2.getNodeName(), "http://www.w3.org/2001/XMLSchema-instance");
        assersion.addAttribute("ID", id);
        assersion.addAttribute("IssueInstant", getIssueInstant());
        assersion.addAttribute("Version", "2.0");

        assersion.appendNode(getIssuer(rootEle, issuerDetail).getNode());
        // The same ten-minute span sets the SubjectConfirmationData expiry and both ends of the
        // Conditions window, giving a 20-minute validity around the issue time.
        long delayPeriod = 600000l; //10 minutes
        String nameIDFormatKey = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
        String nameIDFormatValue = user.getContactEmail();
        boolean hasNameIdValue = false;
        // The params JSON can override the NameID. For example, name_id "unspecified" makes the
        // format "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", and name_id_value
        // replaces the contact email as the text.
        if (params != null) {
            if (params.has("name_id")) {
                nameIDFormatKey = "urn:oasis:names:tc:SAML:1.1:nameid-format:" + params.optString("name_id");
            }
            if (params.has("name_id_value")) {
                hasNameIdValue = true;
                nameIDFormatValue = params.optString("name_id_value");
            }
        }
        // A custom name ID pattern stored on the app is applied only when no explicit
        // name_id_value was given and the app's name ID field is -1, meaning no predefined field
        // was chosen. If evaluating the pattern throws or yields null, the contact email (or
        // format default) is kept.
        if(!hasNameIdValue && app.getNameIdField() == -1 && IAMUtil.isValid(app.getNameId())) {
            String customNameId = null;
            try {
                customNameId = SAMLUtil.validateSamlNameIdRegex(app.getNameId(), getUserMap(user));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to get the custom Name Id", e);
            }
            if (customNameId != null) {
                nameIDFormatValue = customNameId;
            }
        }
        // The respToId is passed so the subject confirmation can answer the SP's request ID, and
        // destination becomes the Recipient.
        assersion.appendNode(getSubject(rootEle, respToId, delayPeriod, destination, nameIDFormatKey, nameIDFormatValue).getNode());
        assersion.appendNode(getCondition(rootEle, delayPeriod, issuerDomain).getNode());
        try {
            ChildElement attributes = getAttributes(user, app.getAppId(), rootEle, params);
            if(attributes != null) {
                assersion.appendNode(attributes.getNode());
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Unable to add saml  attribute", e);
        }
        // The assertion ID doubles as the session index here, so a later logout can refer to this
        // same value.
        assersion.appendNode(getAuthnStatement(rootEle, id).getNode());
        return assersion;
    }

    /**
     * This Issuer has no namespace declaration of its own. It relies on the enclosing Assertion
     * declaring the saml prefix, so it must be appended under such an element.
     */
    public static ChildElement getIssuer(RootElement rootEle, String issuerDetail) {
        Namespace issuerNp = new Namespace("saml", "Issuer");
        ChildElement issuer = new ChildElement(issuerNp.getNodeName(), rootEle.getDocument());
        issuer.appendTextNode(issuerDetail);
        return issuer;
    }

    /**
     * Builds a bearer Subject: NameID with the given format and value, then a SubjectConfirmation
     * whose data expires delayPeriod milliseconds from now. InResponseTo and Recipient are added
     * only when Util.isValid accepts them, so an IdP-initiated login without a request ID omits
     * InResponseTo.
     */
    public static ChildElement getSubject(RootElement rootEle, String respToId, long delayPeriod, String destination, String nameIDFormatKey, String nameIDFormatValue) {
        Namespace subjectNp = new Namespace("saml", "Subject");
        ChildElement subject = new ChildElement(subjectNp.getNodeName(), rootEle.getDocument());
        Namespace nameIDNp = new Namespace("saml", "NameID");
        ChildElement nameID = new ChildElement(nameIDNp.getNodeName(), rootEle.getDocument());
        nameID.addAttribute("Format", nameIDFormatKey);
        nameID.appendTextNode(nameIDFormatValue);

        Namespace subjectCnfNp = new Namespace("saml", "SubjectConfirmation");
        ChildElement subjectCnf = new ChildElement(subjectCnfNp.getNodeName(), rootEle.getDocument());
        String methodUrn = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
        subjectCnf.addAttribute("Method", methodUrn);

        Namespace subjectCnfdataNp = new Namespace("saml", "SubjectConfirmationData");
        ChildElement subjectCnfdata = new ChildElement(subjectCnfdataNp.getNodeName(), rootEle.getDocument());
        if (Util.isValid(respToId)) {
            subjectCnfdata.addAttribute("InResponseTo", respToId);
        }
        subjectCnfdata.addAttribute("NotOnOrAfter", getIssueInstantWithDelay(delayPeriod));
        if (Util.isValid(destination)) {
            subjectCnfdata.addAttribute("Recipient", destination);
        }
        // Confirmation data goes inside SubjectConfirmation, and NameID is appended before
        // SubjectConfirmation because the Subject schema expects the identifier first.
        subjectCnf.appendNode(subjectCnfdata.getNode());
        subject.appendNode(nameID.getNode());
        subject.appendNode(subjectCnf.getNode());

        return subject;
    }

    /**
     * Conditions span from delayPeriod before now to delayPeriod after now; with 600000 ms issued
     * at 12:00:00.000Z this gives NotBefore 11:50:00.000Z and NotOnOrAfter 12:10:00.000Z. The
     * single Audience is issuerDomain.
     */
    public static ChildElement getCondition(RootElement rootEle, long delayPeriod, String issuerDomain) {

        Namespace conditionNp = new Namespace("saml", "Conditions");
        ChildElement condition = new ChildElement(conditionNp.getNodeName(), rootEle.getDocument());
        // Passing the negated delay moves the timestamp backward, which gives the receiver's clock
        // some tolerance if it runs behind.
        condition.addAttribute("NotBefore", getIssueInstantWithDelay(-delayPeriod));
        condition.addAttribute("NotOnOrAfter", getIssueInstantWithDelay(delayPeriod));

        Namespace audienceRestrictionNp = new Namespace("saml", "AudienceRestriction");
        ChildElement audienceRestriction = new ChildElement(audienceRestrictionNp.getNodeName(), rootEle.getDocument());
        Namespace audienceNp = new Namespace("saml", "Audience");
        ChildElement audience = new ChildElement(audienceNp.getNodeName(), rootEle.getDocument());
        audience.appendTextNode(issuerDomain);

        audienceRestriction.appendNode(audience.getNode());

        condition.appendNode(audienceRestriction.getNode());

        return condition;
    }

    /**
     * AuthnInstant is the current time. SessionNotOnOrAfter is now plus the configured minimum
     * ticket validity converted from days to milliseconds. The authentication context class is
     * always the unspecified class.
     */
    public static ChildElement getAuthnStatement(RootElement rootEle, String sessionIndex) {
        Namespace authnStatementNp = new Namespace("saml", "AuthnStatement");
        ChildElement authnStatement = new ChildElement(authnStatementNp.getNodeName(), rootEle.getDocument());
        authnStatement.addAttribute("AuthnInstant", getIssueInstant());
        authnStatement.addAttribute("SessionNotOnOrAfter", getIssueInstantWithDelay(AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToMillSeconds()));
        authnStatement.addAttribute("SessionIndex", sessionIndex);

        Namespace authnContextNp = new Namespace("saml", "AuthnContext");
        ChildElement authnContext = new ChildElement(authnContextNp.getNodeName(), rootEle.getDocument());

        Namespace authnContextClassRefNp = new Namespace("saml", "AuthnContextClassRef");
        ChildElement authnContextClassRef = new ChildElement(authnContextClassRefNp.getNodeName(), rootEle.getDocument());
        authnContextClassRef.appendTextNode("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");

        authnContext.appendNode(authnContextClassRef.getNode());
        authnStatement.appendNode(authnContext.getNode());
        return authnStatement;
    }

    /**
     * Attributes are chosen in order of precedence. Attributes stored for the SP app come first.
     * If there are none, attributes stored under the SAML app resource are used. If that also
     * finds none and params has no attribute_mapping array, null is returned so the caller leaves
     * out the AttributeStatement. Entries from attribute_mapping are always appended after
     * whichever stored set was used.
     */
    public static ChildElement getAttributes(User user, String appid, RootElement rootEle, JSONObject params) throws ResourceException, IAMException {
        Namespace attrStmtNp = new Namespace("saml", "AttributeStatement");
        ChildElement attrStmt = new ChildElement(attrStmtNp.getNodeName(), rootEle.getDocument());
        
        // attribute_mapping is read only when params is present; a missing key or a non-array
        // value yields null through optJSONArray.
        JSONArray customAttributes = (params != null)?params.optJSONArray("attribute_mapping"):null;
        AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute[] appAttributes=Accounts.getSAMLSpAppAttributeURI(user.getZaid(),"_@DOUBLE_SLASH@", appid).GETS();
        if(appAttributes != null && appAttributes.length > 0)
        {
            Map<Integer,String> attributesValues=getAttributeValues(user);
            for(AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute attr : appAttributes)
            {
                // A stored attribute value other than -1 is a code looked up in the user map,
                // where 1 is email, 2 first name, 3 last name, 4 full name and 5 the part of the
                // email before "@". A value of -1 means the literal custom value is sent instead.
                // An unknown code maps to null, which leaves the Attribute without a value.
                ChildElement ele = getAttribute(rootEle, attr.getAttributeName(), attr.getAttributeValue() != -1 ? attributesValues.get(attr.getAttributeValue()) : attr.getCustomAttributeValue(), "basic", "xs:string");
                attrStmt.appendNode(ele.getNode());
            }
        }
        else
        {
            AccountsProto.Account.SAMLApp.SAMLAttribute[] attributes=Accounts.getSAMLAttributeURI(user.getZaid(),appid).GETS();
            if (attributes != null && attributes.length > 0)
            {
                Map<Integer,String> attributesValues=getAttributeValues(user);
                for(AccountsProto.Account.SAMLApp.SAMLAttribute attr : attributes)
                {
                    // Attributes stored under the SAML app resource have no custom value, so an
                    // unknown code yields null and the Attribute is written with only its Name.
                    ChildElement ele = getAttribute(rootEle, attr.getAttributeName(), attributesValues.containsKey(attr.getAttributeValue())?attributesValues.get(attr.getAttributeValue()):null, "basic", "xs:string");
                    attrStmt.appendNode(ele.getNode());
                }
            }
            else if(customAttributes == null) {
                return null;
            }
        }
           
        if(customAttributes != null) {
            for(int i = 0; i < customAttributes.length(); i++) {
                // Non-object entries in the mapping array are skipped. For object entries,
                // optString returns an empty string for any missing key, so attr_value is never
                // null and every mapped attribute gets an AttributeValue. A missing format leaves
                // the NameFormat ending at "attrname-format:".
                JSONObject attr = customAttributes.optJSONObject(i);
                if(attr != null) {
                    ChildElement ele = getAttribute(rootEle, attr.optString("attr_name"), attr.optString("attr_value"), attr.optString("format"), attr.optString("type"));
                    attrStmt.appendNode(ele.getNode());
                }
            }
        }
        return attrStmt;
    }

    private static Map<Integer,String> getAttributeValues(User user) throws ResourceException, IAMException {
        Map<Integer,String> attrs=new HashMap<>(); 
        if(user!=null) {
            attrs.put(1, user.getContactEmail());
            String[] str = user.getContactEmail().split("@");
            attrs.put(2, user.getFirstName());
            attrs.put(3, user.getLastName());
            attrs.put(4, user.getFullName());
            attrs.put(5, str[0]);
        }
        return attrs;
    }
    
    /**
     * The Name is always set. NameFormat and the AttributeValue child are added only when
     * attrValue is not null. For example, nameFormat "basic" gives
     * "urn:oasis:names:tc:SAML:2.0:attrname-format:basic". Each AttributeValue declares the xs and
     * xsi namespaces itself, so a type such as "xs:string" resolves on that element alone.
     */
    public static ChildElement getAttribute(RootElement rootEle, String attrName, String attrValue, String nameFormat, String xsiType) throws ResourceException {
        Namespace attrNp = new Namespace("saml", "Attribute");
        ChildElement attr = new ChildElement(attrNp.getNodeName(), rootEle.getDocument());
        attr.addAttribute("Name", attrName);
        if(attrValue != null) {
            attr.addAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:"+nameFormat);
            Namespace attrValNp = new Namespace("saml", "AttributeValue");
            ChildElement attrVal = new ChildElement(attrValNp.getNodeName(), rootEle.getDocument());

            Namespace xsNp = new Namespace("xmlns", "xs");
            attrVal.addAttribute(xsNp.getNodeName(), "http://www.w3.org/2001/XMLSchema");
            Namespace xsiNp = new Namespace("xmlns", "xsi");
            attrVal.addAttribute(xsiNp.getNodeName(), "http://www.w3.org/2001/XMLSchema-instance");
            Namespace xsiTypNp = new Namespace("xsi", "type");
            attrVal.addAttribute(xsiTypNp.getNodeName(), xsiType);
            attrVal.appendTextNode(attrValue);
            attr.appendNode(attrVal.getNode());
        }
        return attr;
    }

    /**
     * A new SimpleDateFormat is created per call because that class is not thread-safe and these
     * helpers may run concurrently. The zone is set to UTC so the literal trailing Z is accurate.
     * Output looks like 2000-01-01T12:00:00.000Z.
     */
    public static String getIssueInstant() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Shifts the current clock by delayPeriod milliseconds, which may be negative, before
     * formatting in the same UTC pattern. For example, 600000 added to a time of 12:00:00.000Z
     * formats as 12:10:00.000Z.
     */
    public static String getIssueInstantWithDelay(long delayPeriod) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        long currentTime = System.currentTimeMillis();
        currentTime = currentTime + delayPeriod;
        date.setTime(currentTime);
        return sdf.format(date);
    }

    /**
     * Parses SAML assertion string as Document instance
     * @param samlString
     * @return
     */
    public static Document getAsDocument(String samlString) {
        // External general and parameter entities are switched off before parsing. Namespace
        // awareness is switched on, which getRequestId, getIssuer and the other
        // getElementsByTagNameNS lookups need in order to match. The string is turned into bytes
        // with the platform default charset. A SAX or IO failure is logged and null is returned.
        try {
            Properties dbfFeatures = new Properties();
            dbfFeatures.put("http://xml.org/sax/features/external-general-entities",false);
            dbfFeatures.put("http://xml.org/sax/features/external-parameter-entities",false);
            dbfFeatures.put("http://xml.org/sax/features/namespaces",true);

            DocumentBuilder samlDocument = SecurityUtil.getDocumentBuilder(false,false, dbfFeatures);

            return samlDocument.parse(new ByteArrayInputStream(samlString.getBytes()));

        } catch (SAXException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Returns the signed Response as an XML string without a declaration, or null when any step
     * throws; the exception is logged. Destination is added only for a valid ACS URL, and
     * InResponseTo only for a non-null respToId, so an IdP-initiated response has neither request
     * reference.
     */
    public static String getSignedSamlAssertionResponse(User user, SAMLSpApp app, String acsURL, String respToId, String issuerDetail, String issuerDomain, JSONObject params) {
        try {
            Namespace sNS = new Namespace("samlp", "Response");

            //Root element
            RootElement rootEle = new RootElement(sNS.getNodeName());
            Namespace protocal = new Namespace("xmlns", "samlp");
            rootEle.addAttribute(protocal.getNodeName(), "urn:oasis:names:tc:SAML:2.0:protocol");
            if (Util.isValid(acsURL)) {
                rootEle.addAttribute("Destination", acsURL);
            }
            rootEle.addAttribute("ID", generateID());
            if (respToId != null) {
                rootEle.addAttribute("InResponseTo", respToId);
            }
            rootEle.addAttribute("IssueInstant", getIssueInstant());
            rootEle.addAttribute("Version", "2.0");

            rootEle.appendNode(getRootIssuer(rootEle, issuerDetail).getNode());
            // The status is always Success here; getStatus's denied form is not used on this path.
            rootEle.appendNode(getStatus(rootEle, true).getNode());

            // The session index comes from getUserSamlSessionId, which may also record it against
            // the user's token. It is used as the assertion ID, as the SessionIndex and as the
            // identifier given to the signer.
            String sessionIndex = getUserSamlSessionId(user, app.getAppId());

            ChildElement asserNodeEle = getAssersion(user, app, rootEle, acsURL, issuerDetail , sessionIndex, respToId, issuerDomain, params);
            Element ele = asserNodeEle.getNode();

            rootEle.appendNode(ele);

            String sigAlgName = null;

            // The signature algorithm name is taken from the app's certificate when it can be
            // read, and null is passed otherwise.
            X509Certificate certificate=SamlSignatureUtil.getCertificate(app.getPublicKey());
            if(certificate!=null){
                sigAlgName = certificate.getSigAlgName();
            }
            // The DOM tree is turned into a string and handed to the signer with the private key,
            // the certificate and the "saml:Assertion" tag name. The signed result is then
            // serialized again with format=false, because indenting after signing would add
            // whitespace inside the signed content.
            Document signedDocumment = SamlSignatureUtil.signFul(convertDocToString(rootEle.getAsDocumet().getDocumentElement(), true, false), sessionIndex, SamlSignatureUtil.getPrivateKey(app.getPrivateKey()), SamlSignatureUtil.getCertificate(app.getPublicKey()), "saml:Assertion",sigAlgName);
            return convertDocToString(signedDocumment.getDocumentElement(), true, false);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while generationg signature", e);
        }
        return null;
    }

    /**
     * Convert document with or without formatting
     * @param element
     * @param omitTag
     * @param format
     * @return 
     */
    public static String convertDocToString(Element element, boolean omitTag, boolean format) throws TransformerException {
        // A fresh Transformer is created per call. The indent-amount key is an Apache serializer
        // property and is applied only when format is true, giving four-space indentation; omitTag
        // drops the leading XML declaration.
        TransformerFactory tf1 = TransformerFactory.newInstance();
        Transformer trans1 = tf1.newTransformer();
        if (format) {
            trans1.setOutputProperty(OutputKeys.INDENT, "yes");
            trans1.setOutputProperty(OutputKeys.METHOD, "xml");
            trans1.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        }
        StringWriter writer1 = new StringWriter();
        if (omitTag) {
            trans1.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        trans1.transform(new DOMSource(element), new StreamResult(writer1));
        return writer1.toString();
    }

    /**
     * Null or empty input returns null without parsing. Otherwise the string is encoded as UTF-8
     * and passed to the stream overload. The encoding exception cannot occur for UTF-8 in practice
     * but is logged and turned into null.
     */
    public static Document toDOMDocument(String xmlString) {
        if (xmlString == null || xmlString.length() == 0) {
            return null;
        }

        try {
            ByteArrayInputStream is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
            return toDOMDocument(is);
        } catch (UnsupportedEncodingException uee) {
            LOGGER.log(Level.WARNING, "@@ SAML ", uee);
            return null;
        }
    }

    /**
     * Uses the same parser feature set as getAsDocument: no external entities, namespace aware. A
     * null builder and any parse exception both result in null, so callers cannot tell failure
     * kinds apart.
     */
    public static Document toDOMDocument(InputStream is) {
        try {
            Properties dbfFeatures = new Properties();
            dbfFeatures.put("http://xml.org/sax/features/external-general-entities",false);
            dbfFeatures.put("http://xml.org/sax/features/external-parameter-entities",false);
            dbfFeatures.put("http://xml.org/sax/features/namespaces",true);

            DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder(false,false,dbfFeatures);

            if (documentBuilder == null) {
                LOGGER.log(Level.WARNING, "XMLUtils.toDOM : null builder instance");
                return null;
            }
            return documentBuilder.parse(is);

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "SAML ", e);
        }
        return null;
    }      

    /**
     * The random UUID loses its four hyphens, leaving 32 hex characters, and gains a leading
     * underscore, giving 33. The millisecond clock is appended and the result is cut to 40
     * characters, so only the first seven clock digits survive. The leading underscore keeps the
     * value from starting with a digit, which a SAML ID (an XML NCName) may not do.
     */
    public static String generateID() {
        String authToken = UUID.randomUUID().toString();
        authToken = authToken.replaceAll("-", "");
        authToken = "_".concat(authToken);
        return (authToken+System.currentTimeMillis()).substring(0,40);
    }

    /**
     * Creates an app record under the SAML app resource of zaid and returns the new resource
     * instance ID. Null is returned when the public key string gives no valid certificate or
     * parsing throws CertificateException. A predefined name ID field is set only when the name
     * resolves to something other than -1. Optional text fields are set only when Util.isValid
     * accepts them.
     */
    public static String addApp(String zaid, String appName, String acsUrl, String issuer, String nameId, String signinUrl, boolean isIdp_supported, String description, String privateKeyStr, String publicKeyStr, String allowedZid, String defaultRelayState, boolean enableLogout, String logoutUrl) throws IAMException {
        SAMLApp.Builder samlAppbuildr=SAMLApp.newBuilder();
        samlAppbuildr.setAppName(appName).setAcsUrl(acsUrl).setIdentifier(issuer).setDefaultRelayState(defaultRelayState);
        int nameIdint=AccountsInternalConst.SAMLNameId.getNameID(nameId);
        if(nameIdint!=-1)
        {
        	samlAppbuildr.setNameIdField(nameIdint);
        }
        if(Util.isValid(signinUrl))
        {
        	samlAppbuildr.setSignInUrl(signinUrl);
        }
        // An app that does not support IdP-initiated sign-in must have a sign-in URL; otherwise
        // SAML101 is thrown before anything is stored.
        if(!isIdp_supported && !Util.isValid(signinUrl)) {
        	throw new IAMException(IAMException.IAMErrorCode.SAML101);
        }
        
        if(Util.isValid(description))
        {
        	samlAppbuildr.setDescription(description);
        }
        if(Util.isValid(allowedZid))
        {
        	samlAppbuildr.setZid(allowedZid);
        }
        if(Util.isValid(logoutUrl))
        {
            samlAppbuildr.setLogoutUrl(logoutUrl);
        }
        try {
            X509Certificate cert = SamlSignatureUtil.getCertificate(publicKeyStr);
            if(!Util.isValid(cert))
            {
                return null;
            }
            // The certificate's notAfter time in epoch milliseconds is stored alongside both keys,
            // so expiry can be checked without parsing the certificate again.
            samlAppbuildr.setPublicKey(publicKeyStr).setPrivateKey(privateKeyStr).setIdpModeSupported(isIdp_supported).
            setEnableLogout(enableLogout).setCertificateExpiryTime(cert.getNotAfter().getTime());
            URI samluri=RestProtoUtil.POST(Accounts.getSAMLAppURI(zaid),samlAppbuildr.build());
            return samluri.getResourceInstance();
        } catch (CertificateException e) {
            LOGGER.log(Level.SEVERE, "Exception raised while getting the certificate", e);
            return null;
        }
    }

    /**
     * Throws SAML102 when no single app matches appid, and SAML101 when IdP mode is off and there
     * is no sign-in URL. The PUT body is a new builder rather than a copy of the stored app.
     * Unlike addApp, description, allowed zid, logout URL and the name ID field are set without
     * any validity check, so -1 is written when nameId is not recognised.
     */
    public static boolean updateApp(String zaid,String appid,String appName, String acsUrl, String issuer,String nameId, String signinUrl,String description,String allowedZid, String defaultRelayState, boolean enableLogout, boolean isIdp_supported, String logoutUrl) throws IAMException {
        SAMLApp app=getSamlAppid(zaid, appid);
        if (app==null) {
            throw new IAMException(IAMException.IAMErrorCode.SAML102);
        }
        if(!isIdp_supported && !Util.isValid(signinUrl)) {
        	throw new IAMException(IAMException.IAMErrorCode.SAML101);
        }
        SAMLApp.Builder samlAppbuildr=SAMLApp.newBuilder();
        if(Util.isValid(signinUrl))
        {
        samlAppbuildr.setSignInUrl(signinUrl);
        }
        samlAppbuildr.setAppName(appName).setAcsUrl(acsUrl).setIdentifier(issuer).setIdpModeSupported(isIdp_supported)
                .setDescription(description).setZid(allowedZid).setDefaultRelayState(defaultRelayState).setEnableLogout(enableLogout).setLogoutUrl(logoutUrl);
        int nameIdint=AccountsInternalConst.SAMLNameId.getNameID(nameId);
        samlAppbuildr.setNameIdField(nameIdint);

        RestProtoUtil.PUT(Accounts.getSAMLAppURI(zaid,app.getAppId()),samlAppbuildr.build());
        return true;
    }

    /**
     * Looks up the app first so a missing one raises SAML102, then PUTs a builder carrying only
     * the enabled flag.
     */
    public static boolean updateAppStatus(String zaid,String appid,boolean isEnabled) throws IAMException {
        SAMLApp app=getSamlAppid(zaid, appid);
        if (app==null) {
            throw new IAMException(IAMException.IAMErrorCode.SAML102);
        }
        SAMLApp.Builder samlAppbuildr=SAMLApp.newBuilder();
        samlAppbuildr.setIsEnabled(isEnabled);
        RestProtoUtil.PUT(Accounts.getSAMLAppURI(zaid,app.getAppId()),samlAppbuildr.build());
        return true;
    }

    /**
     * Deletes by placing an APP_ID criteria on the collection URI instead of addressing one
     * instance, and returns whatever RestProtoUtil.DELETE reports.
     */
    public static boolean deleteApp(String zaid,String appid) throws IAMException {
        Accounts.SAMLAppURI uri=Accounts.getSAMLAppURI(zaid);

        uri.setQueryString(uri.getQueryString().setCriteria(new Criteria( RESOURCE.SAMLAPP.APP_ID,appid)));
        return RestProtoUtil.DELETE(uri);
    }
    
    /**
     * Returns the app only when exactly one record matches appid. Zero matches, several matches or
     * a null result are logged and give null, which the update methods turn into SAML102.
     */
    public static SAMLApp getSamlAppid(String zaid,String appid) throws IAMException{
        Accounts.SAMLAppURI uri=Accounts.getSAMLAppURI(zaid);
        uri.setQueryString(uri.getQueryString().setCriteria(new Criteria( RESOURCE.SAMLAPP.APP_ID,appid)));
        SAMLApp[] sa = (SAMLApp[])RestProtoUtil.GETS(uri);
        if(sa!=null&&sa.length==1){
            return sa[0];
        }
       
             LOGGER.log(Level.WARNING, "saml apps not found"); 
        
        return null;
    }
    
    /**
     * Writes a LogoutRequest with StAX into a byte buffer and returns it passed through
     * SAMLEngine.encodeSAMLRequest with true as its second argument. The issuer is the app's IdP
     * issuer when valid; otherwise it is the IAM URL followed by "/saml2/idp/" and the app ID. The
     * NameID always uses the emailAddress format. Stream and IO errors during close or encoding
     * are logged, and null can then be returned.
     */
    public static String setLogoutRequest(SamlSpDetails app, String emailAddress, JSONArray sessionIndexArray) throws XMLStreamException, IAMException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = null;
        String logoutRequest = null;
        try
        {writer = factory.createXMLStreamWriter(baos);
        writer.writeStartElement("samlp", "LogoutRequest", "urn:oasis:names:tc:SAML:2.0:protocol");
        writer.writeNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
        writer.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
        
        writer.writeAttribute("Destination", app.getLogoutUrl());
        writer.writeAttribute("ID", generateID());
        writer.writeAttribute("IssueInstant", getIssueInstant());
        writer.writeAttribute("Version", "2.0");
        
        writer.writeStartElement("saml", "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
        writer.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
        writer.writeCharacters(IAMUtil.isValid(app.getIdpIssuer()) ? app.getIdpIssuer() : new StringBuilder(Util.getIAMURL()).append("/saml2/idp/").append(app.getAppId()).toString());
        writer.writeEndElement();
        
        writer.writeStartElement("saml", "NameID", "urn:oasis:names:tc:SAML:2.0:assertion");
        writer.writeAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        writer.writeCharacters(emailAddress);
        writer.writeEndElement();

        // One SessionIndex element is written for each entry of the array, in order, and each
        // entry is cast to String. A null or invalid array writes none.
        if (IAMUtil.isValid(sessionIndexArray)) {
            for (Object sessionIndex : sessionIndexArray) {
                writer.writeStartElement("samlp", "SessionIndex", "urn:oasis:names:tc:SAML:2.0:protocol");
                writer.writeCharacters((String) sessionIndex);
                writer.writeEndElement();
            }
        }

        // This end tag closes LogoutRequest; the Issuer, NameID and SessionIndex elements were
        // each closed right after being written.
        writer.writeEndElement();}
        finally
        {
            // The finally block runs even when writing throws. The writer is flushed and closed
            // before the buffer is read so all output has reached it. A writing exception still
            // propagates, so a partly written request is never returned to the caller.
            if(writer != null)
            {
                try
                {
                writer.flush();
                writer.close();
                }
                catch(XMLStreamException e)
                {
                    LOGGER.log(java.util.logging.Level.SEVERE, "XML Stream exception in SAML logout  Request", e);
                }
            }
            try
            {
                baos.close();
                
                logoutRequest = SAMLEngine.encodeSAMLRequest(baos.toString(), true);
            }
            catch(IOException e)
            {
                LOGGER.log(java.util.logging.Level.SEVERE, "IO Exception occured while constructing the SAMLlogout  Request ", e);
            }
        }

        return logoutRequest;
    }
    
    
    /**
     * Writes a LogoutResponse that answers request id, with the given status URN placed as the
     * StatusCode Value. Unlike setLogoutRequest, the XML is returned as plain text without
     * encoding. The issuer falls back to the IAM URL path built from the app ID when the SP record
     * has no valid IdP issuer.
     */
    public static String setLogoutResponse(AccountsProto.Account.AppAccount.SAMLSpApp spDetails, String id, String status) throws XMLStreamException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = null;
        String logoutResponse = null;
        try
        {writer = factory.createXMLStreamWriter(baos);
        writer.writeStartElement("samlp", "LogoutResponse", "urn:oasis:names:tc:SAML:2.0:protocol");
        writer.writeNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
        writer.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
        
        writer.writeAttribute("Destination", spDetails.getLogoutUrl());
        writer.writeAttribute("ID", generateID());
        writer.writeAttribute("InResponseTo", id);
        writer.writeAttribute("IssueInstant", getIssueInstant());
        writer.writeAttribute("Version", "2.0");
        
        writer.writeStartElement("saml", "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
        writer.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
        writer.writeCharacters(IAMUtil.isValid(spDetails.getIdpIssuer()) ? spDetails.getIdpIssuer() : new StringBuilder(Util.getIAMURL()).append("/saml2/idp/").append(spDetails.getAppId()).toString());
        writer.writeEndElement();
        
        // Status and StatusCode are written as prefixed local names without a namespace URI. They
        // rely on the samlp prefix already declared on the root element to be read as
        // protocol-namespace elements.
        writer.writeStartElement("samlp:Status");
        writer.writeStartElement("samlp:StatusCode");
        writer.writeAttribute("Value", status);
        writer.writeEndElement();
        writer.writeEndElement();
        
        writer.writeEndElement();}
        finally
        {
            // Flushing and closing before reading the buffer ensures the closing tags are
            // included; the buffer is then converted with the platform default charset.
            if(writer != null)
            {
                try
                {
                writer.flush();
                writer.close();
                }
                catch(XMLStreamException e)
                {
                    LOGGER.log(java.util.logging.Level.SEVERE, "XML Stream exception in SAML logout  Request", e);
                }
            }
            try
            {
                baos.close();
                
                logoutResponse = baos.toString();
            }
            catch(IOException e)
            {
                LOGGER.log(java.util.logging.Level.SEVERE, "IO Exception occured while constructing the SAMLlogout  Request ", e);
            }
        }

        return logoutResponse;
    }
    
    /**
     * When the current request is authenticated by a ticket, a session index of generateID plus
     * "-" plus the user's zaid is created. It is posted under the token that is the parent of the
     * user's API-type token pair for the current ticket, so the index is tied to that sign-in. For
     * any other token type, or when a resource call fails, a plain generateID value is returned
     * and nothing is stored.
     */
    public static String getUserSamlSessionId(User user, String appId) {
        try{
            if(IAMUtil.getCurrentTokenType() == IAMUtil.TokenType.TICKET){
                String currentTicket = IAMUtil.getCurrentTicket();
                // The criteria narrow the token-pair lookup to tokens created for the API ticket
                // domain and of the API type.
                Criteria c = new Criteria(RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain()).and(RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue());
                AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tpat=Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZUID(),"_@DOUBLE_SLASH@", currentTicket).getQueryString().setCriteria(c)
                        .build().GET();
                String sessionId = new StringBuilder(SamlProviderUtil.generateID()).append("-").append(user.getZaid()).toString();
                AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex.Builder sessionIndexBuilder = AccountsProto.Account.User.UserAllDomainsToken.SamlAppSessionIndex.newBuilder().setAppId(appId).setSessionIndex(sessionId);
                Accounts.getSamlAppSessionIndexURI(user.getZaid(), user.getZUID(), tpat.getParent().getToken()).POST(sessionIndexBuilder.build());
                return sessionId;
            }
        } catch (ResourceException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred when generating session id for SAML");
        }
        return generateID();
    }
    
    /**
     * Maps attributevalue to a predefined code, which may be -1. Without an old attribute name a
     * new attribute is posted. With one, the existing record is fetched and overwritten under its
     * stored name with the new name and code. Always returns true unless a call throws.
     */
    public static boolean updateAttribute(String zaid, String appid, String attributename, String oldattributename, String attributevalue) throws IAMException {
        int attribute = AccountsInternalConst.SAMLNameId.getNameID(attributevalue);
        if(!IAMUtil.isValid(oldattributename)){
            SAMLAttribute.Builder samlAppbuildr=SAMLAttribute.newBuilder();
            samlAppbuildr.setAttributeName(attributename).setAttributeValue(attribute);
            RestProtoUtil.POST(Accounts.getSAMLAttributeURI(zaid,appid),samlAppbuildr.build());
            return true;
        }
        else{
            SAMLAttribute sa = (SAMLAttribute)RestProtoUtil.GET(Accounts.getSAMLAttributeURI(zaid,appid,oldattributename));
            SAMLAttribute.Builder samlAppbuildr=SAMLAttribute.newBuilder();
            samlAppbuildr.setAttributeName(attributename).setAttributeValue(attribute);
            RestProtoUtil.PUT(Accounts.getSAMLAttributeURI(zaid,appid,sa.getAttributeName()),samlAppbuildr.build());
            return true;
        }
    }
    
    /**
     * Deletes one attribute addressed directly by its name and returns the REST result.
     */
    public static boolean deleteAttribute(String zaid, String appid, String attributename) throws IAMException {
        Accounts.SAMLAttributeURI uri=Accounts.getSAMLAttributeURI(zaid,appid,attributename);
        return RestProtoUtil.DELETE(uri);
    }
    
    /**
     * io is a file path. The metadata is streamed event by event: EntityDescriptor's entityID
     * becomes the identifier, SingleLogoutService and AssertionConsumerService Location attributes
     * become the logout and ACS URLs, and NameIDFormat must be the emailAddress format. A later
     * matching element overwrites an earlier one, so with several AssertionConsumerService entries
     * the last one in the file is kept. A missing file or malformed XML gives null.
     */
    public static SAMLApp parseMetaDataValuesForSAMLApp(String io) throws IAMException{
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Metadata is untrusted input: no DTDs or external entities
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        SAMLApp.Builder appBuildr=SAMLApp.newBuilder();
		try {
			InputStream input = new FileInputStream(io);
			XMLStreamReader xmlStreamReader;
			xmlStreamReader = inputFactory.createXMLStreamReader(input);
			while (xmlStreamReader.hasNext())
	        {
	            int event = xmlStreamReader.next();
	            if (event == XMLStreamReader.START_ELEMENT && xmlStreamReader.getLocalName().equalsIgnoreCase("EntityDescriptor"))
	            {
	                appBuildr.setIdentifier(xmlStreamReader.getAttributeValue(null, "entityID"));
	            }
                else if (event == XMLStreamReader.START_ELEMENT && xmlStreamReader.getLocalName().equalsIgnoreCase("NameIDFormat"))
                {
                        // Steps once past the start tag and reads that event's text, so the format
                        // value is expected to follow the tag directly. Any format other than
                        // emailAddress, even one listed next to it, raises SAML106 and stops the
                        // parse.
                        xmlStreamReader.next();
                        String name = xmlStreamReader.getText();
                        if("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equalsIgnoreCase(name.trim())) {
                            int nameIdint = AccountsInternalConst.SAMLNameId.getNameID("EMAIL_ID");
                            if(nameIdint!=-1)
                            {
                            appBuildr.setNameIdField(nameIdint);
                            }
                        } else {
                            throw new IAMException(IAMException.IAMErrorCode.SAML106);
                        }
                        
                }
                else if (event == XMLStreamReader.START_ELEMENT && xmlStreamReader.getLocalName().equalsIgnoreCase("SingleLogoutService"))
                {
                        appBuildr.setLogoutUrl(xmlStreamReader.getAttributeValue(null, "Location"));
                }
                
                else if (event == XMLStreamReader.START_ELEMENT && xmlStreamReader.getLocalName().equalsIgnoreCase("AssertionConsumerService")) 
                {
                    appBuildr.setAcsUrl(xmlStreamReader.getAttributeValue(null, "Location"));
                }  
                           
	        }
			return appBuildr.build();
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.SEVERE, "exception while parsing metadata", e);
		} catch (XMLStreamException e) {
			LOGGER.log(Level.SEVERE, "exception while parsing XMLStream", e);
		}
		return null;
    }
    
    /**
     * Looks for the record under the SP app resource first. When none exists it reads the SAML app
     * record and copies the listed fields into a new SAMLSpApp. Fields not copied, such as the
     * name ID field, description and IdP issuer, stay unset. Returns null when neither record
     * exists.
     */
    public static SAMLSpApp getSamlSpApp(String zaid, String appid) throws IAMException, ResourceException{
        AccountsProto.Account.AppAccount.SAMLSpApp sa=Accounts.getSAMLSpAppURI(zaid,"_@DOUBLE_SLASH@",appid).GET();
        if(sa!=null){
            return sa;
        }
        else{
            SAMLApp s=Accounts.getSAMLAppURI(zaid,appid).GET();
            if(s==null){
                LOGGER.log(Level.WARNING, "saml apps not found"); 
                return null;
            }
            return AccountsProto.Account.AppAccount.SAMLSpApp.newBuilder().setAppId(s.getAppId()).setAppName(s.getAppName())
                    .setAcsUrl(s.getAcsUrl())
                    .setIsEnabled(s.getIsEnabled())
                    .setIdpModeSupported(s.getIdpModeSupported())
                    .setSignInUrl(s.getSignInUrl())
                    .setPublicKey(s.getPublicKey())
                    .setPrivateKey(s.getPrivateKey())
                    .setIdentifier(s.getIdentifier())
                    .setDefaultRelayState(s.getDefaultRelayState())
                    .setEnableLogout(s.getEnableLogout())
                    .setLogoutUrl(s.getLogoutUrl())
                    .build();
        }
    }
    
    /**
     * Resolves the account from the user ID, then lists SP apps where both this user's membership
     * and the app are enabled. Stored SAML app records are queried only when that lookup returned
     * null. An empty array counts as a result, so no fallback happens then. Each match is wrapped
     * in SamlSpDetails, and an empty list is returned when nothing is found.
     */
    public static List<SamlSpDetails> getSamlAppsofUser(String zuid) throws IAMException{
        List<SamlSpDetails> appList=new ArrayList<>();
       String zaid = Util.USERAPI.getZAIDFromZUID(zuid);
        AccountsProto.Account.AppAccount.SAMLSpApp[] apps=null;
       Accounts.SAMLSpAppURI uri=Accounts.getSAMLSpAppURI(zaid,"_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SAMLSPUSER.ZID,zuid)
               .and(new Criteria(RESOURCE.SAMLSPUSER.IS_ENABLED, true)).and(new Criteria(RESOURCE.SAMLSPAPP.IS_ENABLED, true))).build();
            apps= (AccountsProto.Account.AppAccount.SAMLSpApp[]) RestProtoUtil.GETS(uri);
            
            if(apps!=null){
                for(AccountsProto.Account.AppAccount.SAMLSpApp saml:apps){
                    SamlSpDetails sapp = new SamlSpDetails(saml);
                    appList.add(sapp);
                }
            }

        if(apps==null){
            Accounts.SAMLAppURI ur=Accounts.getSAMLAppURI(zaid).getQueryString().setCriteria(new Criteria( RESOURCE.SAMLUSER.ZID,zuid)
                .and(new Criteria( RESOURCE.SAMLUSER.IS_ENABLED, true)).and(new Criteria( RESOURCE.SAMLAPP.IS_ENABLED, true))).build();
        SAMLApp [] olsApps = (SAMLApp[]) RestProtoUtil.GETS(ur);
        if(olsApps!=null){
        for(SAMLApp saml:olsApps){
            SamlSpDetails sapp = new SamlSpDetails(saml);
            appList.add(sapp);
        }
        }}
       return appList;
    }
    
    /**
     * Like addApp but stores under the SP app resource for zaid and zaaid, and the IdP issuer can
     * also be set. The name ID field is always set, even to -1. A custom name ID pattern is saved
     * only when nameId is not predefined, the enable.custom.nameId.support setting is true and the
     * pattern yields a value for the current user. For example, with the setting false an unknown
     * nameId leaves field -1 and no pattern, so getAssersion sends the contact email.
     */
    public static String addSpApp(String zaid, String zaaid, String appName, String acsUrl, String issuer, String nameId, String signinUrl, boolean isIdp_supported, String description, String privateKeyStr, String publicKeyStr, String defaultRelayState, boolean enableLogout, String logoutUrl, String idpIssuer) throws IAMException {
        SAMLSpApp.Builder samlAppbuildr=SAMLSpApp.newBuilder();
        samlAppbuildr.setAppName(appName).setAcsUrl(acsUrl).setIdentifier(issuer).setDefaultRelayState(defaultRelayState);
        int nameIdint=AccountsInternalConst.SAMLNameId.getNameID(nameId);
        samlAppbuildr.setNameIdField(nameIdint);
        // The pattern is checked against the current signed-in user's map, not the user the
        // assertion will later be issued for.
        if (nameId != null && nameIdint == -1 && Boolean.valueOf(AccountsConfiguration.getConfiguration("enable.custom.nameId.support", "false")) && SAMLUtil.validateSamlNameIdRegex(nameId, getUserMap(IAMUtil.getCurrentUser())) != null) {
            samlAppbuildr.setNameId(nameId); //Custom Name Id
        }
        if(Util.isValid(signinUrl))
        {
            samlAppbuildr.setSignInUrl(signinUrl);
        }
        if(!isIdp_supported && !Util.isValid(signinUrl)) {
            throw new IAMException(IAMException.IAMErrorCode.SAML101);
        }
        if(Util.isValid(description))
        {
        	samlAppbuildr.setDescription(description);
        }
        if(Util.isValid(logoutUrl))
        {
            samlAppbuildr.setLogoutUrl(logoutUrl);
        }
        if(Util.isValid(idpIssuer))
        {
            samlAppbuildr.setIdpIssuer(idpIssuer);
        }
        try {
            // A certificate that Util.isValid rejects, or a CertificateException, gives null and
            // nothing is posted; otherwise the new resource instance ID is returned.
            X509Certificate cert = SamlSignatureUtil.getCertificate(publicKeyStr);
            if(!Util.isValid(cert))
            {
                return null;
            }
            samlAppbuildr.setPublicKey(publicKeyStr).setPrivateKey(privateKeyStr).setIdpModeSupported(isIdp_supported).
            setEnableLogout(enableLogout).setCertificateExpiryTime(cert.getNotAfter().getTime());
            URI samluri=RestProtoUtil.POST(Accounts.getSAMLSpAppURI(zaid,zaaid),samlAppbuildr.build());
            return samluri.getResourceInstance();
        } catch (CertificateException e) {
            LOGGER.log(Level.SEVERE, "Exception raised while getting the certificate", e);
            return null;
        }
    }

    /**
     * Reads the SP app to confirm it exists (SAML102 if not) and enforces the sign-in URL rule
     * (SAML101). It then PUTs a new partial builder that sets name, URLs, identifier, description,
     * relay state, logout settings and the name ID field. The custom pattern is stored only under
     * the same three conditions as in addSpApp.
     */
    public static boolean updateSpApp(String zaid,String appid,String appName, String acsUrl, String issuer,String nameId, String signinUrl,String description, String defaultRelayState, boolean enableLogout, boolean isIdp_supported, String logoutUrl) throws IAMException, ResourceException {
        SAMLSpApp app=Accounts.getSAMLSpAppURI(zaid,"_@DOUBLE_SLASH@",appid).GET();
        if (app==null) {
            throw new IAMException(IAMException.IAMErrorCode.SAML102);
        }
        if(!isIdp_supported && !Util.isValid(signinUrl)) {
        	throw new IAMException(IAMException.IAMErrorCode.SAML101);
        }
        SAMLSpApp.Builder samlAppbuildr=SAMLSpApp.newBuilder();
        if(Util.isValid(signinUrl))
        {
        samlAppbuildr.setSignInUrl(signinUrl);
        }
        samlAppbuildr.setAppName(appName).setAcsUrl(acsUrl).setIdentifier(issuer).setIdpModeSupported(isIdp_supported)
                .setDescription(description).setDefaultRelayState(defaultRelayState).setEnableLogout(enableLogout).setLogoutUrl(logoutUrl);
        int nameIdint=AccountsInternalConst.SAMLNameId.getNameID(nameId);
        samlAppbuildr.setNameIdField(nameIdint);
        if (nameId != null && nameIdint == -1 && Boolean.valueOf(AccountsConfiguration.getConfiguration("enable.custom.nameId.support", "false")) && SAMLUtil.validateSamlNameIdRegex(nameId, getUserMap(IAMUtil.getCurrentUser())) != null) {
            samlAppbuildr.setNameId(nameId); //Custom Name Id
        }
        RestProtoUtil.PUT(Accounts.getSAMLSpAppURI(zaid,"_@DOUBLE_SLASH@",app.getAppId()),samlAppbuildr.build());
        return true;
    }

    /**
     * Confirms the SP app exists, raising SAML102 otherwise, then PUTs a builder carrying only the
     * enabled flag.
     */
    public static boolean updateSpAppStatus(String zaid,String appid,boolean isEnabled) throws IAMException {
        SAMLSpApp app=(SAMLSpApp)RestProtoUtil.GET(Accounts.getSAMLSpAppURI(zaid,"_@DOUBLE_SLASH@",appid));
        if (app==null) {
            throw new IAMException(IAMException.IAMErrorCode.SAML102);
        }
        SAMLSpApp.Builder samlAppbuildr=SAMLSpApp.newBuilder();
        samlAppbuildr.setIsEnabled(isEnabled);
        RestProtoUtil.PUT(Accounts.getSAMLSpAppURI(zaid,"_@DOUBLE_SLASH@",app.getAppId()),samlAppbuildr.build());
        return true;
    }
    /**
     * Deletes the SP app addressed directly by its ID and returns the REST result.
     */
    public static boolean deleteSpApp(String zaid,String appid) throws IAMException {
        Accounts.SAMLSpAppURI uri=Accounts.getSAMLSpAppURI(zaid,"_@DOUBLE_SLASH@",appid);
        return RestProtoUtil.DELETE(uri);
    }

    /**
     * argsData is JSON whose SAML_ARGS_DATA array lists objects with a saml_app_id. For each such
     * entry the user with this zuid is added as an enabled member of that SP app. If any named app
     * does not exist, the method logs and returns, so the entries after it are not processed.
     * Every exception is logged with the input and not rethrown.
     */
    public static void addUserToSAMLAppViaInvitation(String argsData, String zuid)
    {
        try
        {
            JSONObject js = new JSONObject(argsData);
            if(js != null)
            {
                JSONArray jarray = js.optJSONArray("SAML_ARGS_DATA");
                if(jarray != null)
                {
                    for(int i = 0;i<jarray.length();i++)
                    {
                        JSONObject jsb = jarray.optJSONObject(i);
                        // The user is fetched again for every array entry; entries are skipped
                        // when the user is missing or the entry has no saml_app_id.
                        User user=Util.USERAPI.getUser(Util.getLong(zuid));
                        if(user!=null&&jsb.has("saml_app_id"))
                        {
                            SAMLSpApp sa=Accounts.getSAMLSpAppURI(user.getZaid(),"_@DOUBLE_SLASH@",jsb.optString("saml_app_id")).GET();
                            if(sa==null){
                                LOGGER.log(Level.INFO, "SAMLApp is null :- " ,jsb.optString("saml_app_id")); 
                                return;
                            }
                            // The membership URI uses the app's parent zaaid from the fetched
                            // record, not a value from the JSON.
                            SAMLSpUserURI uri=Accounts.getSAMLSpUserURI(user.getZaid(),sa.getParent().getZaaid(),sa.getAppId(),Long.valueOf(user.getZUID()));

                            RestProtoUtil.POST(uri,SAMLSpUser.newBuilder().setZid(Long.toString(user.getZUID())).setIsEnabled(true).build());
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(java.util.logging.Level.SEVERE, "exception while processing adding users into samlapp "+argsData, e);
        }
    }
    
    /**
     * Removes the user's membership in the given SP app and returns the REST result.
     */
    public static boolean deleteSamlAppUser(String zoid,String zaaid,String zuid,String appid) throws IAMException {
       
        SAMLSpUserURI uri=Accounts.getSAMLSpUserURI(zoid,zaaid,appid,zuid);
        return RestProtoUtil.DELETE(uri);
    }
    
    /**
     * A value that names a predefined field stores its code. Anything else stores -1 together with
     * the raw text as the custom value, which getAttributes then sends literally. For example,
     * "Engineering" is stored as code -1 with custom value "Engineering". Without an old name a
     * new attribute is posted. Otherwise the old one is located by the perma-link form of its
     * name, and false is returned if it does not exist.
     */
    public static boolean updateSpAttribute(String zaid, String appid, String attributename, String oldattributename, String attributevalue) throws IAMException {
        int attribute = AccountsInternalConst.SAMLNameId.getNameID(attributevalue);
        SAMLSpAppAttribute.Builder samlAppbuildr=SAMLSpAppAttribute.newBuilder();
        samlAppbuildr.setAttributeName(attributename).setAttributeValue(attribute);
                if(attribute == -1) {
                        samlAppbuildr.setCustomAttributeValue(attributevalue);
                }
        if(!IAMUtil.isValid(oldattributename)){
            RestProtoUtil.POST(Accounts.getSAMLSpAppAttributeURI(zaid, "_@DOUBLE_SLASH@",appid),samlAppbuildr.build());
            return true;
        }
        else{
            SAMLSpAppAttribute sa = (SAMLSpAppAttribute)RestProtoUtil.GET(Accounts.getSAMLSpAppAttributeURI(zaid, "_@DOUBLE_SLASH@",appid,AccountsUtil.computeAutoPermaLink(oldattributename)));
            if(sa == null) {
                LOGGER.log(Level.SEVERE, "no fields with oldattribute :- " , oldattributename); 
                return false;
            }
            RestProtoUtil.PUT(Accounts.getSAMLSpAppAttributeURI(zaid, "_@DOUBLE_SLASH@",appid,AccountsUtil.computeAutoPermaLink(sa.getAttributeName())),samlAppbuildr.build());
            return true;
        }
    }
    
    /**
     * Returns true when the user's SP app list for zaaid contains an app whose ID equals appId; a
     * null list gives false.
     */
    public static boolean getSamlSpAppUser(String zaaid,String appId, String zuid) throws IAMException {
        List<SAMLSpApp> samlAppList = Util.appAccountAPI.getSamlAppsofUser(zuid, zaaid);
        if(samlAppList != null){
           for(SAMLSpApp samlApp : samlAppList){
               if(samlApp.getAppId().equals(appId)){
                   return true;
               }
           }
        }
        return false;
    }
    
    /**
     * Checks membership in the SAML app resource by reading the user record directly; any non-null
     * record counts as membership.
     */
    @Deprecated
    public static boolean getSamlAppUser(String zaid,String appId, String zuid) throws IAMException {
       
        SAMLUser user= (SAMLUser)RestProtoUtil.GET(Accounts.getSAMLUserURI(zaid,appId,zuid));
        return user!=null;
    }
    
    /**
     * Attribute records are addressed by the perma-link form of their name, matching how
     * updateSpAttribute finds and writes them.
     */
    public static boolean deleteSpAttribute(String zaid, String appid, String attributename) throws IAMException {
        Accounts.SAMLSpAppAttributeURI uri=Accounts.getSAMLSpAppAttributeURI(zaid,"_@DOUBLE_SLASH@",appid,AccountsUtil.computeAutoPermaLink(attributename));
        return RestProtoUtil.DELETE(uri);
    }
    
    /**
     * Same streaming rules as parseMetaDataValuesForSAMLApp, but it fills a SAMLSpApp builder
     * instead. The last AssertionConsumerService or SingleLogoutService element wins, and any
     * non-email NameIDFormat throws SAML106.
     */
    public static SAMLSpApp parseMetaDataValuesForSAMLSpApp(String io) throws IAMException{
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Metadata is untrusted input: no DTDs or external entities
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        SAMLSpApp.Builder appBuildr=SAMLSpApp.newBuilder();
		try {
			InputStream input = new FileInputStream(io);
			XMLStreamReader xmlStreamReader;
			xmlStreamReader = inputFactory.createXMLStreamReader(input);
			while (xmlStreamReader.hasNext())
	        {
	            int event = xmlStreamReader.next();
	            if (event == XMLStreamReader.START_ELEMENT && xmlStreamReader.getLocalName().equalsIgnoreCase("EntityDescriptor"))
	            {
	                appBuildr.setIdentifier(xmlStreamReader.getAttributeValue(null, "entityID"));
	            }
                else if (event == XMLStreamReader.START_ELEMENT && xmlStreamReader.getLocalName().equalsIgnoreCase("NameIDFormat"))
                {
                        // Reads the event after the NameIDFormat start tag as the format text, so
                        // the value must follow the tag directly.
                        xmlStreamReader.next();
                        String name = xmlStreamReader.getText();
                        if("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equalsIgnoreCase(name.trim())) {
                            int nameIdint = AccountsInternalConst.SAMLNameId.getNameID("EMAIL_ID");
                            if(nameIdint!=-1)
                            {
                            appBuildr.setNameIdField(nameIdint);
                            }
                        } else {
                            throw new IAMException(IAMException.IAMErrorCode.SAML106);
                        }
                        
                }
                else if (event == XMLStreamReader.START_ELEMENT && xmlStreamReader.getLocalName().equalsIgnoreCase("SingleLogoutService"))
                {
                        appBuildr.setLogoutUrl(xmlStreamReader.getAttributeValue(null, "Location"));
                }
                
                else if (event == XMLStreamReader.START_ELEMENT && xmlStreamReader.getLocalName().equalsIgnoreCase("AssertionConsumerService")) 
                {
                    appBuildr.setAcsUrl(xmlStreamReader.getAttributeValue(null, "Location"));
                }  
                           
	        }
			return appBuildr.build();
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.SEVERE, "exception while parsing metadata", e);
		} catch (XMLStreamException e) {
			LOGGER.log(Level.SEVERE, "exception while parsing XMLStream", e);
		}
		return null;
    }
    
    public static String getRequestId(Document samlReqDocument) {
       NodeList requestElement = samlReqDocument.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "AuthnRequest");
       if(requestElement == null || requestElement.getLength() == 0) {
           return null;
       }
       NamedNodeMap attributes = requestElement.item(0).getAttributes();
       if(attributes == null || attributes.getLength() == 0) {
           return null;
       }
       Node namedItem = attributes.getNamedItem("ID");
       if(namedItem == null) {
           return null;
       }
       return namedItem.getNodeValue();
    }

    /**
     * Returns the text of the first assertion-namespace Issuer found anywhere under the first
     * AuthnRequest, or null when either element is missing.
     */
    public static String getIssuer(Document samlReqDocument) {
       NodeList requestElement = samlReqDocument.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "AuthnRequest");
       if(requestElement == null || requestElement.getLength() == 0) {
           return null;
       }
       Element node = (Element) requestElement.item(0);
       if(node == null) {
           return null;
       }
       NodeList namedItem = node.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer");
       if(namedItem == null || namedItem.getLength() == 0) {
           return null;
       }
       return namedItem.item(0).getTextContent();
    }

    /**
     * Returns the AssertionConsumerServiceURL attribute of the first AuthnRequest, or null when it
     * is absent.
     */
    public static String getACSURL(Document samlReqDocument) {
       NodeList requestElement = samlReqDocument.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "AuthnRequest");
       if(requestElement == null || requestElement.getLength() == 0) {
           return null;
       }
       NamedNodeMap attributes = requestElement.item(0).getAttributes();
       if(attributes == null || attributes.getLength() == 0) {
           return null;
       }
       Node namedItem = attributes.getNamedItem("AssertionConsumerServiceURL");
       if(namedItem == null) {
           return null;
       }
       return namedItem.getNodeValue();
    }

    /**
     * Reads ForceAuthn from the first AuthnRequest, with false when it is missing. Boolean.valueOf
     * is true only for "true" in any letter case, so "TRUE" gives true while "1" gives false.
     */
    public static boolean isReauthRequired(Document samlReqDocument) {
       NodeList requestElement = samlReqDocument.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "AuthnRequest");
       if(requestElement == null || requestElement.getLength() == 0) {
           return false;
       }
       Element node = (Element) requestElement.item(0);
       if(node == null) {
           return false;
       }
       NamedNodeMap attributes = requestElement.item(0).getAttributes();
       if(attributes == null || attributes.getLength() == 0) {
           return false;
       }
       Node namedItem = attributes.getNamedItem("ForceAuthn");
       if(namedItem == null) {
           return false;
       }
       return Boolean.valueOf(namedItem.getNodeValue());
    }    
    
    /**
     * Builds the map of user fields used when checking and applying custom name ID patterns. The
     * keys are firstName, lastName, displayName and email.
     */
    public static Map<String, String> getUserMap(User user) throws IAMException{
        Map<String,String> userMap=new HashMap<>();
        userMap.put("firstName", user.getFirstName());
        userMap.put("lastName", user.getLastName());
        userMap.put("displayName", user.getDisplayName());
        userMap.put("email", user.getContactEmail());
        return userMap;
    }
}
