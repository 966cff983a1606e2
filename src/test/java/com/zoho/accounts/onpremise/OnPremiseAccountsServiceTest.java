package com.zoho.accounts.onpremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.IAMProxy;
import com.adventnet.mfw.Starter;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.cache.jvm.api.ServiceAPIAgentCacheImpl;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.AuditTemplateTableInterface;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;

/** The accounts server started as the host starts it, with the on-premise setup, over the local MariaDB. */
class OnPremiseAccountsServiceTest {

	private static File start() throws Exception {
		File home = new File(".").getCanonicalFile();
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", home.getPath());
		Starter.main(new String[] { AccountsService.class.getName() });
		return home;
	}

	@Test
	void startReachesTheOnPremiseSetup() throws Exception {
		File home = start();

		assertTrue(AccountsSetup.getInstance() instanceof OnPremiseAccountsSetup);
		assertEquals(home.getPath() + "/conf", System.getProperty("conf.dir"));
		assertEquals(new File(home, "webapps/iam/WEB-INF").getPath(), com.zoho.accounts.internal.util.Util.getServerHome());
		assertTrue(AccountsService.isReadyToServe());
	}

	/**
	 * The install data that a cold start adds gives the server its own app and the mail port that SendSMTPMail needs, so
	 * the on-premise settings file is applied to the end (its cache clear reloads the mail settings and the service cache,
	 * which reads all apps).
	 */
	@Test
	void installDataLetsTheOnPremiseSettingsApply() throws Exception {
		File home = start();
		com.zoho.accounts.internal.util.Util.populateData(new File(home, "conf/Accounts/data"));
		// 25 from the install data, or the mail host stand-in's port once the on-premise settings file has been applied
		assertTrue(AppResource.getConfigurationURI("AaaServer", "mail.smtp.port").GET().getConfigValue().matches("25|3025"));

		List<LogRecord> severe = new CopyOnWriteArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) { if (r.getLevel() == Level.SEVERE) severe.add(r); }
			public void flush() { }
			public void close() { }
		};
		Logger logger = Logger.getLogger(AccountsService.class.getName());
		logger.addHandler(handler);
		try {
			AccountsService.updateDB(new File(home, "conf/onpremise_configurations.yml").getPath());
		} finally {
			logger.removeHandler(handler);
		}
		assertTrue(severe.isEmpty(), () -> "updateDB failed: " + severe.get(0).getThrown());
		assertEquals(1001, com.adventnet.iam.internal.Util.SERVICEAPI.getService("AaaServer").getServiceId());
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

	/** The ID generator that handlers.yml registers for a scope's id runs on a create that gives none. */
	@Test
	void createRunsTheRegisteredIdGenerator() throws Exception {
		com.zoho.accounts.internal.util.Util.populateData(new File(start(), "conf/Accounts/data"));
		String id = RestProtoUtil.POST(AppResource.getScopeURI("AaaServer"), AppResourceProto.App.Scope.newBuilder().setScope("gen" + System.nanoTime()).build()).getResourceInstance();
		assertTrue(id.matches("\\d+"), id);
	}

	/**
	 * The cold start stores the communication key under the reference account of the install data, and gives the present
	 * DC location the key pair that cross-DC digests are signed and checked with.
	 */
	@Test
	void coldStartStoresTheCommunicationKey() throws Exception {
		File key = new File(start(), "conf/Accounts/zac_communicationkey.der");
		key.delete();
		String where = " FROM IAMAccountSecretKey WHERE ZAID = ? AND KEY_LABEL = ?";
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement delete = con.prepareStatement("DELETE" + where);
				PreparedStatement select = con.prepareStatement("SELECT KEY_ALGORITHM" + where)) {
			for (PreparedStatement ps : new PreparedStatement[] { delete, select }) {
				ps.setString(1, "referenceaccount");
				ps.setString(2, "ZAC_SECRET_KEY");
			}
			delete.executeUpdate();
			com.zoho.accounts.internal.util.Util.install(true);
			try (ResultSet rs = select.executeQuery()) {
				assertTrue(rs.next() && "EXPORTED".equals(rs.getString(1)));
			}
		}
		assertTrue(key.isFile());
		assertTrue(com.zoho.accounts.internal.util.Util.validateDCSignature("d", DCLUtil.getPresentLocation(), com.zoho.accounts.internal.util.Util.getDCSignature("d")));
	}

	/** The agent's service cache finds a service by name and by id, and lists it once. */
	@Test
	void agentServiceCacheListsEachServiceOnce() throws Exception {
		start();
		ServiceAPIAgentCacheImpl.clearServiceCache();
		assertEquals(IAMProxy.getInstance().getServiceAPI()._getAllServices().size(), new ServiceAPIAgentCacheImpl().getAllServices().size());
	}

	/** The internal OAuth space keeps its database when the org OAuth space is given another. */
	@Test
	void orgOAuthDatabaseLeavesTheInternalOne() {
		AccountsService.APP_CONFIGURATIONS.setProperty("iamoauthorg.db.name", "oauthorg2");
		try {
			assertEquals("oauthinternal", AccountsService.Space.OAUTH_INTERNAL.getValue());
		} finally {
			AccountsService.APP_CONFIGURATIONS.remove("iamoauthorg.db.name");
		}
	}

	/** A scope of the settings file is made with its descriptions, once: a second apply updates it. */
	@Test
	void scopeOfTheSettingsFileIsMadeOnce() throws Exception {
		com.zoho.accounts.internal.util.Util.populateData(new File(start(), "conf/Accounts/data"));
		String scope = "s" + System.nanoTime();
		Path yml = Files.createTempFile("onpremise", ".yml");
		Files.writeString(yml, "AaaServer:\n  oauthscopes:\n    " + scope + ":\n      operations: READ,CREATE\n      type: 2\n      READ: Read it\n");
		AccountsService.updateDB(yml.toString());
		AccountsService.updateDB(yml.toString());
		AppResourceProto.App.Scope[] made = AppResource.getScopeURI("AaaServer").getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.SCOPE.SCOPE, scope)).build().GETS();
		assertEquals(1, made.length);
		assertEquals("Read it", AppResource.getScopeDescriptionsURI("AaaServer", made[0].getScopeId(), "READ").GET().getDescription());
	}
}
