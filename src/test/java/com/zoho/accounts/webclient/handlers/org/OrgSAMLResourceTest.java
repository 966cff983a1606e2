/*
 * Writes SAML IdP metadata whose elements all carry the md: namespace prefix to a temporary file.
 * It hands that file to OrgSAMLResource as a multipart upload through a proxied current request,
 * then checks that fetchAll yields both login_url and logout_url. The current request is set
 * before the call and cleared in finally, so no later code on the thread sees the fake request.
 */
package com.zoho.accounts.webclient.handlers.org;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.zoho.iam.rest.representation.ResourceObject;

/** An uploaded IdP metadata file fills in the sign-in and sign-out addresses. */
class OrgSAMLResourceTest {

	@Test
	void metadataWithPrefixedElementsGivesTheLoginAndLogoutUrls() throws Exception {
		File metadata = File.createTempFile("idp", ".xml");
		metadata.deleteOnExit();
		// The logout service comes before the sign-on service, so both addresses must be found by
		// element, not by position.
		Files.write(metadata.toPath(), ("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"https://idp.example.org\"><md:IDPSSODescriptor>"
			+ "<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"https://idp.example.org/logout\"/>"
			+ "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"https://idp.example.org/login\"/>"
			+ "</md:IDPSSODescriptor></md:EntityDescriptor>").getBytes(StandardCharsets.UTF_8));
		List<UploadedFileItem> files = new ArrayList<>();
		files.add(new UploadedFileItem("file", "idp.xml", metadata, "text/xml"));
		// The proxy answers only getAttribute("MULTIPART_FORM_REQUEST"), with the upload list;
		// every other request method returns null.
		IAMUtil.setCurrentRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(proxy, method, args) -> "getAttribute".equals(method.getName()) && "MULTIPART_FORM_REQUEST".equals(args[0]) ? files : null));
		try {
			ResourceObject found = new OrgSAMLResource().fetchAll(null).get(0);
			assertTrue(found.has("login_url") && found.has("logout_url"));
		} finally {
			IAMUtil.setCurrentRequest(null);
		}
	}
}
