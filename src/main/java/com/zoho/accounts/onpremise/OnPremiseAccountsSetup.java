/*
 * Backs the setup hooks for a single local install. All file hooks resolve their paths through
 * getDFilePath, so they share one root folder. createTemplateTables checks each template table
 * with checkIfTableExist and creates only missing ones through templateTableInitializer. Crypto,
 * mail and readiness calls delegate to local library classes, and the remaining hooks do nothing
 * or return fixed values.
 */
package com.zoho.accounts.onpremise;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.persistence.DataAccess;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.AccountsService.Space;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.mail.SendMail;
import com.zoho.accounts.mail.SendSMTPMail;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.TemplateTableInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * On-premise variant of the setup hooks: hooks for messaging, caching and similar features are left
 * empty or return fixed values; files (photos, DC migration data) are kept in the folder
 * <server.home>/dfs, and the rest use local system properties, the local database and SMTP.
 */
public class OnPremiseAccountsSetup extends AccountsSetup
{
	private static final Logger LOGGER = Logger.getLogger(OnPremiseAccountsSetup.class.getName());

	/**
	 * Resolves fileName under <server.home>/dfs, or ./dfs when server.home is unset; a name with
	 * subfolders such as "photos/a.png" maps to dfs/photos/a.png, and create makes those parent
	 * folders first.
	 */
	private static File getDFilePath(String fileName, boolean create)
	{
		File file = new File(new File(System.getProperty("server.home", "."), "dfs"), fileName); // No I18N
		if(create)
		{
			file.getParentFile().mkdirs();
		}
		return file;
	}

	@Override
	public void addDFile(String fileName,InputStream faviconPhoto)
	{
		try
		{
			// REPLACE_EXISTING makes a second write under the same name overwrite the first. An IO
			// failure is only logged, so the caller is not told the store failed. The stream is
			// not closed here; the caller still owns it.
			Files.copy(faviconPhoto, getDFilePath(fileName, true).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch(IOException e)
		{
			LOGGER.log(Level.WARNING, "Cannot store the file " + fileName, e);
		}
	}

	@Override
	public void addDFile(String fileName,byte[] faviconPhoto)
	{
		// Wraps the bytes so both overloads share the same write path and overwrite rule.
		addDFile(fileName, new ByteArrayInputStream(faviconPhoto));
	}
			
	@Override
	public void deleteDFile(ArrayList<String> keys)
	{
		// Each key is deleted on its own and the boolean results are dropped, so names that do not
		// exist are skipped silently.
		for(String key : keys)
		{
			deleteDFile(key);
		}
	}
	
	@Override
	public InputStream getDFile(String key) throws Exception 
	{
		// A file that is not kept gives null, so callers must handle a missing stream.
		File file = getDFilePath(key, false);
		// The returned stream holds an open file handle that the caller must close.
		return file.isFile() ? new FileInputStream(file) : null;
	}
	
	@Override
	public void addPublicContent(String key,String value,String faviconPhoto,byte[] scopedPhotoBytes)
	{
		
	}
	
	@Override
	public void sendMessage(String topic,String key,String value)
	{
		
	}

	@Override
	public void logoutWMS(String zid, String ticket) 
	{
		
	}

	@Override
	public void sendTicketMessage(String zuid, String ticket, String message)
	{
		
	}

	@Override
	public void setUserImage(String userimage,String fbImgURL) 
	{
		
	}
	
	@Override
	public boolean addTempDFile(String fileName, InputStream faviconPhoto) 
	{
		// Always reports false, so callers see that no temporary file is kept.
		return false;
	}
	
	@Override
	public boolean isDFileExist(String fileName) 
	{
		// isFile makes a folder with this name count as absent.
		return getDFilePath(fileName, false).isFile();
	}

	@Override
	public boolean deleteDFile(String fileName) 
	{
		// Gives false when the file is missing or could not be removed.
		return getDFilePath(fileName, false).delete();
	}
	
	@Override
	public void deleteTempDFile(String fileName) 
	{
	}

	@Override
	public void incrementAuditStats(String label) 
	{
		
	}

	@Override
	public void notifyLanguageChange(String authToken,String lang) 
	{
		
	}

	@Override
	public String getServerHome() 
	{	
		// With server.home=/opt/app this yields /opt/app/webapps/iam/WEB-INF, made absolute.
		return new File(new StringBuilder(System.getProperty("server.home")).append(File.separatorChar).append("webapps").append(File.separatorChar).append("iam").append(File.separatorChar).append("WEB-INF").toString()).getAbsolutePath();
	}

	@Override
	public String appResourcesSetProperty(String key) 
	{
		// Gives null when the system property is not set.
		return System.getProperty(key);
	}

	@Override
	public void sendCustomMessage(String resourceMsg, String method) 
	{
		
	}

	@Override
	public Hashtable createAnnonUser(String fbURL) 
	{	 
		return new Hashtable();
	}

	@Override
	public void setRedisPrimaryCacheStorage() 
	{
		
	}

	@Override
	public void setindexHint(SelectQuery query) 
	{
		
	}


	private void templateTableInitializer(String space, String baseTableName, String instanceID)
	{
		try
		{
			// Builds the instance table for baseTableName under instanceID. A failure is only
			// logged, and later calls to createTemplateTables try again.
			DataAccess.createTableInstance(baseTableName, instanceID, null);
			LOGGER.log(Level.FINE, "table created {0} {1}", new Object[]{baseTableName, instanceID});
		}
		catch (Exception e1) 
		{
			LOGGER.log(Level.WARNING, "Exception", e1);
		}
	}

	private boolean checkIfTableExist(String space, String tableName)
	{
		Connection conn = null;
		// Stays false when the lookup throws, so callers treat the table as missing and try to
		// create it.
		boolean isExist = false;
		RelationalAPI rapi = RelationalAPI.getInstance();
		try
		{
			conn = rapi.getConnection();
			isExist = rapi.getDBAdapter().isTablePresentInDB(conn, space, tableName);
		}
		catch (Exception e1)
		{
			LOGGER.log(Level.WARNING, "Exception", e1);
		}
		finally 
		{
			try
			{
				if(conn != null)
				{
					// The connection is closed in finally so a failed lookup does not leak it.
					conn.close();
				}
			} 
			catch (Exception e) 
			{
				LOGGER.log(Level.WARNING, "Exception while setting thread local to null ", e);
			}
		}
		return isExist;
	}

	@Override
	public void createTemplateTables() 
	{
		LOGGER.log(Level.FINE, "creating template tables");
		RESTProperties rp = RESTProperties.getInstance("accounts");
		try
		{

			// One try wraps the whole loop, so an exception in any resource stops the remaining
			// resources from being processed.
			for(ResourceProto.ResourceMetaData rmd:ResourceMetaDataUtil.getTemplateTablesRMD().values()){
					
				String parentTable = rmd.getResourceName();

				// The class map is keyed by the lowercased resource name.
				TemplateTableInterface tableClassObj = (TemplateTableInterface)rp.getTemplateTableClassMap().get(parentTable.toLowerCase());
				
				if(tableClassObj!=null)
				{
					// The instance ID is refreshed before it is read, so the table name uses the
					// current ID.
					tableClassObj.reInitInstanceID();
					LOGGER.log(Level.INFO, "re inited instance ID for {0}", new Object[]{parentTable});
					String instanceID = tableClassObj.getInstanceID();
					String baseTableName = rmd.getBaseTableName();
					// For example, base table "AuditLog" with instance "OP" gives "AuditLog_OP".
					String newTableName = baseTableName + "_" + instanceID;
					// walk up to the root resource to find the space the table lives in
					while(rmd!=null && rmd.hasParentResourceName())
					{
						// Rebinding rmd only changes which metadata the walk reads, not the loop
						// iteration; parentTable ends as the root resource name.
						parentTable = rmd.getParentResourceName();
						rmd = ResourceMetaDataUtil.getInstance(parentTable);
					}
					
					// Falls back to the audit space's default when the root resource has no space
					// configured.
					String resourceSpace = rp.getResourceSpace(parentTable,Space.AUDIT.getDefaultValue());
						
					if(!checkIfTableExist(resourceSpace,newTableName))
					{
						LOGGER.log(Level.WARNING, "new table create called - {0}", new Object[]{newTableName});
						templateTableInitializer(resourceSpace, baseTableName, instanceID);
					}				
				}
				else
				{
					LOGGER.log(Level.WARNING, "TemplateTableInterface object is null for {0}", new Object[]{parentTable});
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception in create template table", e);
		}
	}
	
	@Override
	public void initializeEAR() 
	{
		// Puts the encryption agent in standalone mode for a local install.
		AgentConfiguration.setStandAloneMode(true);
	}
	
	@Override
	public String decrypt(String keyLabel, String encryptedText, boolean returnNullIfKeyIsNull) throws Exception 
	{
		return CryptoUtil.decrypt(keyLabel, encryptedText);
	}

	@Override
	public  String encrypt(String keyLabel, String plainText, boolean returnNullIfKeyIsNull) throws Exception 
	{
		return CryptoUtil.encrypt(keyLabel, plainText);
	}

	@Override
	public void sendMail(SendMail sendMail) 
	{
		// Sends over SMTP on the calling thread.
		new SendSMTPMail().send(sendMail);
	}

	@Override
	public void setIntrumentationRequest() {
	}

	@Override
	public String auditTemplateTableInstanceID()
	{
		// A fixed instance ID, so audit template table names always end in "_OP".
		return "OP";
	}
	
	@Override
	public void clearCache()
	{
		
	}
	
	@Override
	public boolean isAccountsReadyToServe() {
		// Reports ready only once AccountsConfiguration has finished initializing.
		return AccountsConfiguration.isInited();
	}
	
	@Override
	public void storeAPIInvoker(HttpServletRequest request, IAMResponse resp, String serviceName) 
	{
		LOGGER.log(Level.FINE, "Unsupported for on-premise");
	}

    @Override
    public void pushToLogsApi(String logtype, JSONObject logobject) throws Exception {

    }

}
