/*
 * Serves two downloads for the current user's account SAML configuration: the service-provider
 * metadata XML and the SP certificate as a PEM file. Both read the auth-domain name from the "ad"
 * request parameter and look up the Saml record by the current user's zaid. When no record is
 * found, nothing is written to the response. The metadata download also PUTs a Saml with the
 * new-config flag set back to the same auth domain. The certificate download additionally requires
 * SAML to be enabled on the record.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.saml.SAMLEngine;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.Saml;
import com.zoho.accounts.actions.ZohoActionSupport;

public class SamlSpMetadata extends ZohoActionSupport {

			public void getSamlSPmetadata() throws Exception  {

				String ad = request.getParameter ("ad");
				// A missing "ad" parameter falls back to the auth domain named "saml";
				// getSamlSPCertificate uses the same default.
				ad = ad != null ? ad : "saml";
				Saml samlObj = Util.ORGAPI.getSaml(IAMUtil.getCurrentUser().getZaid(), ad);
				if(samlObj != null) { 
					// The metadata XML is built before the flag update below, so it reflects the
					// stored record as looked up.
					String metadataXmlString = SAMLEngine.getSamlSpMetadataAuthdomain(samlObj);
					//To Update hint for saml settings
					Accounts.getSamlURI(IAMUtil.getCurrentUser().getZaid(), ad).PUT(Saml.newBuilder().setIsNewSamlConfig(true).build());
					String userAgent =request.getHeader("USER-AGENT") ;
					String xmldownLoadFileName = AccountsConfiguration.getConfiguration("partneraccount.defaultname", "zoho")+"metadata.xml";
					// User agents containing both "Gecko" and "Firefox" get the filename* form of
					// Content-Disposition, and all others get plain filename. In both forms, '+'
					// in the encoded name is turned back into spaces.
					if(userAgent!=null && userAgent.indexOf("Gecko")!=-1 && userAgent.indexOf("Firefox")!=-1){
						response.setHeader("Content-Disposition", "attachment;filename*=\""+Util.encode(xmldownLoadFileName).replace("+"," ")+"\"");
					}
					else {
						response.setHeader("Content-Disposition", "attachment;filename=\""+Util.encode(xmldownLoadFileName).replace("+"," ")+"\"");
					}
					response.setHeader ("X-Download-Options", "noopen");
					response.setContentType("application/xml");
					// getBytes() uses the platform default charset, so the bytes written depend on
					// the JVM's encoding setting.
					response.getOutputStream().write(metadataXmlString.getBytes());
				}
	
			}
			public void getSamlSPCertificate() throws Exception  {

				String ad = request.getParameter ("ad");
				ad = ad != null ? ad : "saml";
				User cUser= IAMUtil.getCurrentUser();
				Saml samlObj = Util.ORGAPI.getSaml(cUser.getZaid(), ad);
	
				// A record that exists but has SAML disabled is treated like a missing one, and
				// the response stays empty.
				if(samlObj != null && samlObj.getIsSamlEnabled()) {
					String certificateString = samlObj.getSpCertificate();					
					String xmldownLoadFileName = "logoutcertificate.pem";
					response.setHeader("Content-Disposition", "attachment;filename=\""+Util.encode(xmldownLoadFileName).replace("+"," ")+"\"");
					response.setHeader ("X-Download-Options", "noopen");
					response.setContentType("application/x-pem-file");
					response.getOutputStream().write(certificateString.getBytes());
				}
			}

		
}
