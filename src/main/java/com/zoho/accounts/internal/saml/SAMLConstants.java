/*
 * Holds the fixed strings used to read and write SAML 2.0 XML. These include element and attribute
 * local names, namespace URIs with the prefixes to bind them to, status, name-ID,
 * authentication-context and binding URNs, and PEM certificate markers. Every member is a public
 * static final String, so there is no state and no call order; callers combine these values when
 * building or querying DOM documents. Both logout servlets put the Requester, Success or
 * PartialLogout status URN from here into the logout response they send.
 */
package com.zoho.accounts.internal.saml;

public class SAMLConstants {

	/**
	 * SimpleDateFormat pattern with millisecond precision and a quoted literal Z. The literal
	 * converts nothing, so the formatter must run in UTC for the trailing Z to be accurate.
	 */
	public static final String SAML_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Each *_NS value pairs with the *_PREFIX value beside it. Namespace matching goes by the URI,
	 * so a prefix can change as long as it is declared with that URI in the same document.
	 */
	public static final String SAML20_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	public static final String SAML20_PREFIX = "saml";

	public static final String SAML20P_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
	public static final String SAML20P_PREFIX = "samlp";

	/**
	 * Local names only: they are created or matched together with one of the namespaces above, so
	 * they carry no prefix.
	 */
	public static final String SAML_RESPONSE = "Response";


	public static final String SAML_ISSUER = "Issuer";

	public static final String SAML_STATUS = "Status";
	public static final String SAML_STATUS_CODE = "StatusCode";
	public static final String VALUE = "Value";

	/**
	 * SAML_VERSION is the value written into the attribute whose name is held in VERSION.
	 */
	public static final String SAML_VERSION = "2.0";
	public static final String VERSION = "Version";

	public static final String SAML_ASSERTION = "Assertion";
	public static final String SAML_SUBJECT = "Subject";
	public static final String SAML_NAME_ID = "NameID"; 
	public static final String SAML_SUBJECT_CONFIRAMTION = "SubjectConfirmation";
	public static final String SAML_SUBJECT_CONFIRAMTION_DATA = "SubjectConfirmationData";

	public static final String SAML_CONDITION = "Conditions";
	public static final String SAML_AUDIENCE_RESTRICTION = "AudienceRestriction";
	public static final String SAML_AUDIENCE = "Audience";

	public static final String SAML_AUTH_STATEMENT = "AuthnStatement";
	public static final String SAML_SESSION_INDEX = "SessionIndex";
	public static final String SAML_AUTH_CNTXT = "AuthnContext";
	public static final String SAML_AUTH_CLASS_REF = "AuthnContextClassRef";

	public static final String SAML_ATTRIBUTE_STATEMENT = "AttributeStatement";
	public static final String SAML_ATTRIBUTE = "Attribute";
	public static final String SAML_ATTRIBUTE_VALUE = "AttributeValue";
	/**
	 * Name and NameFormat are attribute names on an Attribute element, not element names.
	 */
	public static final String SAML_ATTRIBUTE_NAME = "Name";
	public static final String SAML_ATTRIBUTE_NAME_FORMAT = "NameFormat";

	public static final String SAML_XS = "xs";
	public static final String SAML_XS_VALUE = "http://www.w3.org/2001/XMLSchema";

	public static final String SAML_XSI = "xsi";
	public static final String SAML_XSI_VALUE = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String SAML_XSI_TYPE = "type";
	/**
	 * Both xsi:type values use the xs prefix, so they resolve only where xs is bound to
	 * SAML_XS_VALUE in the same document.
	 */
	public static final String SAML_XSI_TYPE_VALUE = "xs:anyType";
	public static final String SAML_XSI_TYPE_STRING_VALUE = "xs:string";

	/**
	 * A short name-format word. SAML_NAME_FORMAT below ends with a colon, and appending this word
	 * to it gives the full basic attribute-name-format URN.
	 */
	public static final String SAML_BASIC_NAME_FORMAT = "basic";

	/**
	 * SAMLLogoutRequestServlet answers with Success, with PartialLogout when the user matched but
	 * the signature or condition checks failed, and with Requester when the user could not be
	 * matched. SamlIdpLogoutServlet uses only Success and Requester.
	 */
	public static final String SAML_SUCESS_STATUS = "urn:oasis:names:tc:SAML:2.0:status:Success";
	public static final String SAML_PARTIAL_STATUS = "urn:oasis:names:tc:SAML:2.0:status:PartialLogout";
	public static final String SAML_REQUESTER_STATUS = "urn:oasis:names:tc:SAML:2.0:status:Requester";
	public static final String SAML_FAILURE_STATUS = "urn:oasis:names:tc:SAML:2.0:status:RequestDenied";

	public static final String SAML_EMAIL_FORMAT = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
	/**
	 * Ends with a colon, so it is a prefix that needs a format name appended. For example,
	 * appending emailAddress gives the same string as SAML_EMAIL_FORMAT.
	 */
	public static final String SAML_NAME_ID_FORMAT = "urn:oasis:names:tc:SAML:1.1:nameid-format:";

	public static final String SAML_AUTH_CLASSES = "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified";
	public static final String SAML_NAME_FORMAT = "urn:oasis:names:tc:SAML:2.0:attrname-format:";
	public static final String SAML_SUBJECT_CONFIRMATION_METHOS = "urn:oasis:names:tc:SAML:2.0:cm:bearer";



	public final static String SAML20PTHRPTY_NS = "urn:oasis:names:tc:SAML:protocol:ext:third-party";
	public final static String SAML20PTHRPTY_PREFIX = "thrpty";

	//meta data attr
	public final static String SAML20MD_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
	public final static String SAML20MDQUERY_NS = "urn:oasis:names:tc:SAML:metadata:ext:query";
	public final static String SAML20MDQUERY_PREFIX = "query";
	public final static String SAML20MD_PREFIX = "md";

	public final static String SAML20AC_NS = "urn:oasis:names:tc:SAML:2.0:ac";
	public final static String SAML20AC_PREFIX = "ac";

	public final static String SAML20ECP_NS = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp";
	public final static String SAML20ECP_PREFIX = "ecp";
	public final static String SAML20DCE_NS = "urn:oasis:names:tc:SAML:2.0:profiles:attribute:DCE";
	public final static String SAML20DCE_PREFIX = "DCE";

	public final static String SAML20X500_NS = "urn:oasis:names:tc:SAML:2.0:profiles:attribute:X500";
	public final static String SAML20X500_PREFIX = "x500";

	public final static String SAML20XACML_NS = "urn:oasis:names:tc:SAML:2.0:profiles:attribute:XACML";
	public final static String SAML20XACML_PREFIX = "xacmlprof";

	/**
	 * Transport binding URIs; as URIs they must match character for character, including case.
	 */
	public static final String SAML2_ARTIFACT_BINDING_URI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
	public static final String SAML2_POST_BINDING_URI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
	public static final String SAML2_POST_SIMPLE_SIGN_BINDING_URI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST-SimpleSign";
	public static final String SAML2_REDIRECT_BINDING_URI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
	public static final String SAML2_SOAP11_BINDING_URI = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";


	public static final String XMLNS="xmlns";
	/**
	 * Despite the generic names, these two hold the ArtifactResolve element local name and its
	 * type local name.
	 */
	public static final String DEFAULT_ELEMENT_LOCAL_NAME="ArtifactResolve";
	public static final String TYPE_LOCAL_NAME="ArtifactResolveType";

	/**
	 * 
	 * IDP and SP Metedata
	 * 
	 */
	public static final String SAML_ENTITY_DESCRIPTOR = "EntityDescriptor";
	/**
	 * XML attribute names are case sensitive, so this must stay entityID with a capital ID.
	 */
	public final static String SAML_ENTITY_ID = "entityID";

	/**
	 * Metadata endpoint element names. Each endpoint carries its URL and its binding in the
	 * attributes named by SAML_LOCATION and SAML_BINDING below.
	 */
	public final static String SAML_LOGOUT = "SingleLogoutService";
	public final static String SAML_SIGNON = "SingleSignOnService";
	public final static String SAML_NAMEID_FORMAT = "NameIDFormat";
	public final static String SAML_ACS = "AssertionConsumerService";
	public final static String SAML_LOGOUT_REQUEST = "LogoutRequest";
	public final static String SAML_LOGOUT_RESPONSE = "LogoutResponse";

	/**
	 * Attribute names shared by requests and responses. ID is what SamlIdpLogoutServlet reads from
	 * a LogoutRequest, and InResponseTo is how a logout response points back to that ID.
	 */
	public final static String SAML_ID = "ID";
	public final static String SAML_ISSUE_INSTANT = "IssueInstant";
	public final static String SAML_DESTINATION = "Destination";
	public final static String SAML_FORMAT = "Format";
	public final static String SAML_IN_RESPONSE_TO = "InResponseTo";




	/**
	 * 
	 * SAML Request Elements
	 * 
	 */

	public static final String SAML_AUTHNREQUEST = "AuthnRequest";
	public static final String SAML_ACS_URL="AssertionConsumerServiceURL";
	public final static String SAML_NAMEID_POLICY = "NameIDPolicy";
	public final static String SAML_FORCE_AUTHN = "ForceAuthn";
	public final static String SAML_ISPASSIVE = "IsPassive";
	public final static String SAML_PROTOCOL_BINDING = "ProtocolBinding"; 
	public final static String SAML_PROVIDER_NAME = "ProviderName";
	public final static String SAML_ALLOW_CREATE = "AllowCreate";


	/**
	 * 
	 * SAML Certificate Elements
	 * 
	 */


	public final static String SAML_BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
	public final static String SAML_END_CERT = "-----END CERTIFICATE-----";
	public final static String  SAML_X509_CERT = "X509Certificate";



	/**
	 * 
	 * SAML Binding Elements
	 * 
	 */

	public final static String SAML_BINDING = "Binding";
	public final static String SAML_LOCATION = "Location";


}
