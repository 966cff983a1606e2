package com.zoho.accounts.onpremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.Starter;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.AuditTemplateTableInterface;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;

/** The accounts server started as the host starts it, with the on-premise setup, over the local MariaDB. */
class OnPremiseAccountsServiceTest {

	@Test
	void startReachesTheOnPremiseSetup() throws Exception {
		File home = new File(".").getCanonicalFile();
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", home.getPath());

		Starter.main(new String[] { AccountsService.class.getName() });

		assertTrue(AccountsSetup.getInstance() instanceof OnPremiseAccountsSetup);
		assertEquals(home.getPath() + "/conf", System.getProperty("conf.dir"));
		assertEquals(new File(home, "webapps/iam/WEB-INF").getPath(), com.zoho.accounts.internal.util.Util.getServerHome());
		assertTrue(AccountsService.isReadyToServe());
	}

	@Test
	void missingInstanceOfATemplateTableIsCreated() throws Exception {
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		ResourceMetaDataUtil.addResource(null, ResourceMetaData.newBuilder().setResourceName("OnPremTplProbe").setTableName("OnPremTplProbe")
				.setIdentifier("zid").setBaseTableName("OnPremTplProbe").build(), AuditResourceProto.ZIDAudit.getDefaultInstance());
		RESTProperties.getInstance("accounts").getTemplateTableClassMap().put("onpremtplprobe", new AuditTemplateTableInterface());
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DROP TABLE IF EXISTS OnPremTplProbe_OP");
		}

		AccountsSetup.getInstance().createTemplateTables();

		try (Connection con = RelationalAPI.getInstance().getConnection();
				ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, "OnPremTplProbe_OP", null)) {
			assertTrue(rs.next(), "the audit instance (OP) of the template table is created");
		}
	}
}
