/*
 * Builds a JSON description of the current user's organization for a REST fetch, with one section
 * for each name in the request's include list. A "domain" include lists the org's domains, split
 * into verified and unverified, with the records needed to verify each unverified one. A "saml"
 * include reports the org's SAML sign-in settings, but only to org admins or users whose role is
 * 2. A failure inside a section is logged and replaces that section with an error flag, so the
 * other sections are still returned.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class OrgResource extends ICRESTResourceHandler {
	private static final Logger LOGGER = Logger.getLogger(OrgResource.class.getName());
	
	/**
	 * Include names are matched to these constants after upper-casing, so "domain" and "Domain"
	 * both select DOMAIN.
	 */
	private static enum Resources {
		DOMAIN, SAML
	}
	/**
	 * Requires an include list, and a null list fails with GENERAL_ERROR. An unknown include name
	 * makes valueOf throw IllegalArgumentException outside the per-section try blocks, so it
	 * aborts the whole fetch.
	 */
	public ResourceObject fetch(ICRESTUri restURI, String zoid) throws ICRESTException{
		List<String> query = restURI.getIncludes();
		JSONObject orgJson = new JSONObject();
		User user = IAMUtil.getCurrentUser();
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		if (query != null) {
			for (String include : query) {
				Resources act = Resources.valueOf(include.toUpperCase());
				switch (act) {
					case DOMAIN: 
						try {
							// Domains are looked up by the current user's ZOID.
							List<OrgDomain> domains = Util.ORGAPI.getAllOrgDomain(user.getZOID());
							JSONObject domainDetails= new JSONObject();
							// If there are no domains, or every domain matches the exclude
							// pattern, DOMAINDETAILS is an empty object without "verified" or
							// "unVerified" keys.
							if(domains!=null && !domains.isEmpty()){
								domains.removeIf(d -> com.zoho.accounts.internal.util.Util.isDomainMatchingWithExcludePattern(d.getDomainName()));
								if (!domains.isEmpty()) {
									List<OrgDomain> verified = new ArrayList<OrgDomain>();
									List<String> verifiedDomainsString = new ArrayList<String>();
									// The first pass collects the directly verified domains and
									// their names, and the parent check below compares against
									// those names.
									domains.stream().filter(d -> d.isVerified()).forEach(d -> {
										verified.add(d);
										verifiedDomainsString.add(d.getDomainName());
									});
									domains.removeAll(verified);
									// domains under an already verified parent domain count as verified
									domains.stream().filter(d -> com.zoho.accounts.internal.util.Util.isParentDomainVerified(d.getDomainName(), verifiedDomainsString)).forEach(verified::add);
									domains.removeAll(verified);
									JSONObject ja = new JSONObject();
									if(domains!=null && !domains.isEmpty()){
										// Each unverified domain carries its TXT record, its CNAME
										// host and shared destination, and its HTML verification
										// code and URL, so the client can offer any of the three
										// methods.
										for(OrgDomain unVerified:domains){
											ja.put(unVerified.getDomainName(),new JSONObject()
													.put("txt", unVerified.getDomainTXTRecord())
													.put("cname",new JSONObject().put("host", unVerified.getDomainCNAME()).put("destination", com.zoho.accounts.internal.util.Util.getDomainCNAMEDestination()))
													.put("html",new JSONObject().put("Vcode", unVerified.getVerCode()).put("url", unVerified.getDomainHTMLVerificationURL())));
										}
									}
									domainDetails.put("unVerified",ja);
									ja = new JSONObject();
									if(verified!=null && !verified.isEmpty()){
										for(OrgDomain verify:verified){
											ja.put(verify.getDomainName(),new JSONObject()
													.put("verificationDate", verify.getVerDate())
													.put("verificationMode", verify.getVerMode())
													);
										}
									}
									domainDetails.put("verified",ja);
								}
							}
							orgJson.put("DOMAINDETAILS", domainDetails);
						}catch(Exception e) {
							LOGGER.log(Level.WARNING, "Error while fetching org details",e);
							orgJson.put("DOMAINDETAILS",new JSONObject().put("exception_occured", true));
						}
						break;
					case SAML:
						try {
							// Other users get no SAML key at all, unlike a failure, which sets
							// exception_occured.
							if(user.isOrgAdmin() || user.getUserRole()==2) {
								JSONObject samlDetails = new JSONObject();
								Org org = IAMUtil.getCurrentUserOrg();
								samlDetails.put("org_name", org.getDisplayName());
								AccountsProto.Account.AuthDomain.Saml saml = Util.ORGAPI.getSaml(String.valueOf(user.getZOID()), "saml");
								boolean isSamlLoginEnabled = false;
								// When no SAML configuration exists, the SAML object holds only
								// org_name.
								if(saml != null) {
									isSamlLoginEnabled = saml.getSamlLoginUrl() != null && !saml.getSamlLoginUrl().isEmpty();
									samlDetails.put("issaml_enabled", saml.getIsSamlEnabled());
									samlDetails.put("issaml_loginenabled", isSamlLoginEnabled);
									samlDetails.put("issaml_logoutEnabled", saml.getIsSamlLogoutEnabled());
									OrgPolicy orgPolicy = IAMUtil.getCurrentOrgPolicy();
									// When an org policy exists, the auto-provisioning flag is
									// reported. Otherwise the JIT attributes stored with the SAML
									// configuration are sent as JSON.
									if (orgPolicy!=null) {
										samlDetails.put("issaml_jit_enabled", orgPolicy.isAutoProvisionAllowed());
									} else {
										samlDetails.put("jit_attributes", Util.convertToJson(saml.getJitAttributes()));
									}
									samlDetails.put("saml_login_url", saml.getSamlLoginUrl());
									samlDetails.put("saml_logout_url", saml.getSamlLogoutUrl());
									samlDetails.put("saml_password_url", saml.getSamlPasswordUrl());
									samlDetails.put("saml_algorithm", saml.getAlgorithm());
									// A blank service name falls back to the localized display
									// name message.
									samlDetails.put("saml_service", IAMUtil.isValid(saml.getSamlService()) ? saml.getSamlService():Util.getI18NMsg(request, "ZOHO.AaaServer.DISP"));
								}
								orgJson.put("SAML", samlDetails);
							}
						}catch(Exception e) {
							LOGGER.log(Level.WARNING, "Error occured while fetching the SAML details",e);
							JSONObject errorJson = new JSONObject();
							errorJson.put("exception_occured", true);
							orgJson.put("SAML",errorJson);
						}
						break;
					default: 
				}
			}
		}
		else {
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR);
		}
		return new DefaultResourceObject(orgJson);	
	}
	
}
