/*
 * Exercises StorageTransferer without a database. setUp registers a Widget resource in its own
 * context, together with a table definition whose primary key is WIDGET_ID and whose unique key
 * Widget_UK1 covers NAME and CODE, and marks Widget read-only through the read.only.pattern
 * property. The tests check refusals and their HTTP codes, the mapping of DataAccessException to
 * error codes and columns, and that a GET whose result has the wrong type is refused again when it
 * is served from the thread-local cache.
 */
package com.zoho.resource.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;

import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The storage transferer's own rules, before any store is reached, and its error mapping. */
class StorageTransfererTest {

	private static final String CTX = "storagetest";

	@BeforeAll
	static void setUp() {
		// Resource and table are both named Widget with identifier widget_id; URIs below use the
		// lower-case path "widget".
		ResourceMetaDataUtil.addResource(CTX, ResourceMetaData.newBuilder().setResourceName("Widget").setTableName("Widget").setIdentifier("widget_id").build(), ResourceMetaData.getDefaultInstance());
		TableDefinition td = new TableDefinition("Widget").addColumnDefinition(new ColumnDefinition("WIDGET_ID", Types.BIGINT, 0, false, null))
				.addColumnDefinition(new ColumnDefinition("NAME", Types.VARCHAR, 50, false, null)).addColumnDefinition(new ColumnDefinition("CODE", Types.VARCHAR, 10, true, null));
		// The unique key lists NAME before CODE, which is the order the error columns are expected
		// in later.
		td.setPrimaryKey(new PrimaryKeyDefinition(Arrays.asList("WIDGET_ID"))).addUniqueKey(new UniqueKeyDefinition("Widget_UK1", Arrays.asList("NAME", "CODE")));
		MetaDataUtil.addTableDefinition(td);
		RESTProperties.getInstance(CTX).setResourceProperty("read.only.pattern", "Widget");
	}

	@Test
	void collectionGetOfATopLevelResourceIsRefusedUnlessAllowed() throws Exception {
		// A GET on the top-level collection returns a representation carrying 405 instead of
		// throwing.
		RESTRepresentation output = new StorageTransferer().transfer(URI.getInstance(CTX, "widget"), Method.GET, null);
		assertEquals(405, output.getPbrBuilder().getHttpResponseCode());
	}

	@Test
	void writeToAReadOnlyResourceIsRefused() {
		URI uri = URI.getInstance(CTX, "widget/7");
		// A DELETE under the read-only pattern throws R105 and also writes 403 into the URI's
		// representation, so both the caller and the holder of the URI see the refusal.
		ResourceException rex = assertThrows(ResourceException.class, () -> new StorageTransferer().transfer(uri, Method.DELETE, null));
		assertEquals(ResourceErrorCode.R105, rex.getErrorCodeObj());
		assertEquals(403, uri.getRepresentation().getPbrBuilder().getHttpResponseCode());
	}

	@Test
	void databaseErrorsBecomeResourceErrorsWithTheirColumns() {
		URI uri = URI.getInstance(CTX, "widget");
		PBRepresentation.Builder pbr = PBRepresentation.newBuilder();
		// Vendor code 1062 with the key name Widget_UK1 must give Z102 and 400, and the error
		// columns expected are exactly that key's columns from setUp, in their order.
		StorageTransferer.handleException(uri, null, pbr, new DataAccessException("Duplicate entry 'a-b' for key 'Widget_UK1'", 1062, "Widget"));
		assertEquals(400, pbr.getHttpResponseCode());
		assertEquals("Z102", pbr.getErrorCode());
		assertEquals("Widget", pbr.getErrorResource());
		assertEquals(Arrays.asList("NAME", "CODE"), pbr.getErrorColumnList());

		// the representation gives the same error back to the caller
		ResourceException rex = new ResourceException(pbr);
		assertEquals(ResourceErrorCode.Z102, rex.getErrorCodeObj());
		assertEquals(Arrays.asList("NAME", "CODE"), rex.getErrorColumns());

		PBRepresentation.Builder other = PBRepresentation.newBuilder();
		// Code -1 with a max-length message naming [NAME] maps to Z104 with NAME as the only
		// column.
		StorageTransferer.handleException(uri, null, other, new DataAccessException("Value for column [NAME] is more than the maxLength of the column [NAME]", -1, "Widget"));
		assertEquals("Z104", other.getErrorCode());
		assertEquals(Arrays.asList("NAME"), other.getErrorColumnList());
	}

	@Test
	void aGetWhoseResultHasAnotherTypeIsRefusedAgainFromTheThreadCache() {
		RESTProperties rp = RESTProperties.getInstance(CTX);
		// The stub answers every call with a representation typed Gadget, which does not match the
		// Widget being requested.
		rp.setLocalTransferer((uri, method, message) -> new RESTRepresentation(PBRepresentation.newBuilder().setResourceType("Gadget")));
		StorageTransferer.enableRESTThreadLocalStorage(true);
		try {
			// Two rounds: the first goes through the stub and the second is served from the
			// thread-local cache, and both must fail with Z101.
			for (int i = 0; i < 2; i++) {
				ResourceException rex = assertThrows(ResourceException.class, () -> new StorageTransferer().transfer(URI.getInstance(CTX, "widget/7"), Method.GET, null));
				assertEquals(ResourceErrorCode.Z101, rex.getErrorCodeObj());
			}
		} finally {
			// The cache is cleared, the thread-local storage disabled and the stub removed, so
			// later tests on this context see neither.
			StorageTransferer.clearRepresentationsFromThreadLocal();
			StorageTransferer.enableRESTThreadLocalStorage(false);
			rp.setLocalTransferer(null);
		}
	}
}
