/*
 * Exercises the REST framework without a servlet container. call reloads a test resources.yml and
 * hands the request straight to ICRESTServlet.invoke, which routes it to NoteResource and
 * OwnerOnly. The tests check a successful create payload, the framework's error codes and
 * statuses, and that the shipped conf/Accounts mapping resolves handler classes and path
 * identifiers. The configuration is static, so both call and the last test initialise it before
 * using it.
 */
package com.zoho.iam.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ICRESTRepresentation;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ICRESTServletTest
{
	/**
	 * create demands a "text" field. Without one, the INVALID_FIELD_VALUE error names "text" as
	 * its column, which errorsOfTheFramework reads back as the field of the first error. On
	 * success it echoes the text together with the URI's parent identifier under "zaid".
	 */
	public static class NoteResource extends ICRESTResourceHandler
	{
		@Override
		public WriteResourceObject create(ICRESTUri uri, ResourceObject ro) throws ICRESTException
		{
			if(!ro.has("text"))
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setErrorColumn("text");
			}
			return new WriteResourceObject(uri).setResourceObject(new DefaultResourceObject(new JSONObject().put("text", ro.get("text")).put("zaid", uri.getParentIdentifier())));
		}
	}

	/**
	 * authorize refuses a request only when its method has access control data and the root
	 * identifier is not "1"; methods without such data pass for any account. getNodeIdentifier
	 * returns "1" for "zaid" and null for anything else.
	 */
	public static class OwnerOnly extends ICRESTUriHandler
	{
		@Override
		public void authorize(ICRESTUri restUri, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException
		{
			// errorsOfTheFramework expects DELETE on account 2 to end here as NO_PERMISSION.
			if(restUri.getRMD().getAccessControlData(method) != null && !"1".equals(restUri.getRootResourceIdentifier()))
			{
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION);
			}
		}

		@Override
		public String getNodeIdentifier(String identifier)
		{
			return "zaid".equals(identifier) ? "1" : null;
		}
	}

	/**
	 * Reinitialises the configuration on every call, so a file loaded by
	 * shippedResourcesMapTheTreesHandlers cannot stay in effect. The five nulls are the invoke
	 * arguments these tests leave unset.
	 */
	private static ICRESTRepresentation call(String method, String path, String body) throws Exception
	{
		ICRESTConfiguration.initRESTConfig(Paths.get("src/test/resources/rest/resources.yml").toString());
		return ICRESTServlet.invoke(ICRESTConfiguration.getService(path), method, path, null, null, null, null, null, body);
	}

	@Test
	void requestReachesItsHandler() throws Exception
	{
		// The account slot holds "self", yet the handler is reached, and the zaid it returns comes
		// back as "1".
		JSONObject json = call("POST", "/test/v1/account/self/note", "{\"note\":{\"text\":\"hi\"}}").toJSONObject();
		assertEquals(200, json.getInt("status_code"));
		assertEquals("hi", json.getJSONObject("note").getString("text"));
		assertEquals("1", json.getJSONObject("note").getString("zaid"));
	}

	@Test
	void errorsOfTheFramework() throws Exception
	{
		// An unknown resource under a known service and an unknown service both come back as 404.
		JSONObject unknown = call("GET", "/test/v1/account/1/nothing", null).toJSONObject();
		assertEquals(404, unknown.getInt("status_code"));
		assertEquals("RESOURCE_NOT_FOUND", unknown.getString("code"));
		assertEquals(404, call("GET", "/other/v1/note", null).getStatusCode());

		// A body without "text" reaches NoteResource, and its INVALID_FIELD_VALUE becomes status
		// 400 with "text" listed as the field.
		ICRESTRepresentation missing = call("POST", "/test/v1/account/1/note", "{\"title\":\"x\"}");
		assertEquals(400, missing.getStatusCode());
		assertEquals("text", missing.toJSONObject().getJSONArray("errors").getJSONObject(0).getString("field"));

		// GET on a single note has no handler method, DELETE on account 2 fails in authorize, and
		// a body that is not JSON is reported as INVALID_REQUEST_DATA.
		assertEquals(ICRESTErrorCode.UNSUPPORTED_OPERATION, call("GET", "/test/v1/account/1/note/5", null).getException().getErrorCodeObj());
		assertEquals(ICRESTErrorCode.NO_PERMISSION, call("DELETE", "/test/v1/account/2/note/5", null).getException().getErrorCodeObj());
		assertEquals(ICRESTErrorCode.INVALID_REQUEST_DATA, call("POST", "/test/v1/account/1/note", "not json").getException().getErrorCodeObj());
	}

	@Test
	void shippedResourcesMapTheTreesHandlers() throws Exception
	{
		// Replaces the test mapping with the shipped one. In the path below, the parent identifier
		// is the email, user is 22 and the root account is 11, while makeprimary has no identifier
		// of its own.
		ICRESTConfiguration.initRESTConfig(Paths.get("conf/Accounts/rest/resources.yml").toString());
		String path = "/webclient/v1/account/11/user/22/email/a@b.c/makeprimary";
		ICRESTUri uri = ICRESTConfiguration.getURI(ICRESTConfiguration.getService(path), path);
		assertEquals("com.zoho.accounts.webclient.handlers.account.user.email.EmailMakePrimaryResource", uri.getRMD().getHandlerClass());
		assertEquals("a@b.c", uri.getParentIdentifier());
		assertEquals("22", uri.getResourceIdentifer("user"));
		assertEquals("11", uri.getRootResourceIdentifier());
		assertNull(uri.getResourceIdentifer());
		assertEquals("mobile", ICRESTConfiguration.getURI(ICRESTConfiguration.getService(path), "/webclient/v1/account/11/user/22/mfa/mobile").getRMD().getResourceName());
		// A second service, found by its /signin/v2 prefix, resolves in the same loaded
		// configuration.
		assertEquals("passwordauth", ICRESTConfiguration.getURI(ICRESTConfiguration.getService("/signin/v2"), "/signin/v2/primaryauth/7/passwordauth").getRMD().getResourceName());
	}
}
