/*
 * Stand-in for the security library's entity resolver (com.adventnet.iam.security.DummyEntityResolver):
 * resolves every external entity to nothing, so parsed XML reads no outside files.
 */
package com.adventnet.iam.security;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DummyEntityResolver implements EntityResolver
{
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		return new InputSource(new StringReader(""));
	}
}
