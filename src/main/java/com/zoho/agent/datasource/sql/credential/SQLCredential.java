/*
 * Typed access to the string map inherited from DataSourceCredential for a JDBC source: URL,
 * driver class, login, queries, SSL and SSH flags, fetch sizes and a database-type JSON kept as
 * text. Every value is stored as a string under a short key, so numeric and boolean getters parse
 * on each read and setters convert with String.valueOf. The setters for URL, driver, login,
 * database name, type, connection string and table name pass their argument to
 * AgentTaskUtil.stringValidate before storing it. Schema and table-listing options are read from
 * the "dbjson" entry, which getDbtypeJson parses again on every call.
 */
package com.zoho.agent.datasource.sql.credential;

import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.credential.DataSourceCredential;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.util.AgentTaskUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLCredential extends DataSourceCredential {

    /**
     * Marks the credential with the SQLCredential type through the base constructor.
     */
    public SQLCredential() {
        super(ZROPDSConstants.CredType.SQLCredential);
    }

    public SQLCredential(Map<String, String> credMap) {
        super(credMap);
    }

    public String getJDBCUrl() {
        return this.credMap.get("jdbc");
    }

    public void setJDBCUrl(String jdbcUrl) {
        AgentTaskUtil.stringValidate(jdbcUrl);
        this.credMap.put("jdbc", jdbcUrl);
    }

    public String getDriverClassName() {
        return this.credMap.get("dcn");
    }

    public void setDriverClassName(String driverClassName) {
        AgentTaskUtil.stringValidate(driverClassName);
        this.credMap.put("dcn", driverClassName);
    }
    
    /**
     * No default exists: a missing or non-numeric "mfs" entry makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getMinFetchSize()
    {
        return Integer.parseInt(this.credMap.get("mfs"));
    }
    
    public void setMinFetchSize(int fetchSize)
    {
        this.credMap.put("mfs", String.valueOf(fetchSize));
    }
    
    /**
     * The match ignores case, so "TRUE" counts as true; if "unt" is absent, equalsIgnoreCase is
     * called on null and throws NullPointerException.
     */
    public boolean isUserNameRequiredToGetTables()
    {
        return this.credMap.get("unt").equalsIgnoreCase("true") ? true : false;
       
    }
    
    public void setUserNameRequiredToGetTables(boolean isRequired)
    {
        this.credMap.put("unt", String.valueOf(isRequired));
    }
    
    public String getSelectQuery()
    {
        return this.credMap.get("seq") ;
    }
    
    /**
     * The query setters store their text without calling stringValidate.
     */
    public void setSelectQuery(String query)
    {
        this.credMap.put("seq", query);
    }
    
    public String getSampleQuery()
    {
        return this.credMap.get("saq") ;
    }
    
    public void setSampleQuery(String query)
    {
        this.credMap.put("saq", query);
    }
    
    public String getSelectQueryWithSchema()
    {
        return this.credMap.get("seqws") ;
    }
    
    public void setSelectQueryWithSchema(String query)
    {
        this.credMap.put("seqws", query);
    }
    
    public String getSampleQueryWithSchema()
    {
        return this.credMap.get("saqws") ;
    }
    
    public void setSampleQueryWithSchema(String query)
    {
        this.credMap.put("saqws", query);
    }
    
    public String getDbName()
    {
        return this.credMap.get("DB_NAME") ;
    }
    
    public void setDbName(String dbName)
    {
        AgentTaskUtil.stringValidate(dbName);
        this.credMap.put("DB_NAME", dbName);
    }


    
    /**
     * Boolean.parseBoolean treats only "true" (in any case) as true. A missing SCHEMA_REQUIRED key
     * raises JSONException and yields false. If "dbjson" holds invalid JSON, getDbtypeJson returns
     * null and this call throws NullPointerException, because only JSONException is caught.
     */
    public Boolean getSchemaReq()
    {
        try {
            return Boolean.parseBoolean(getDbtypeJson().getString("SCHEMA_REQUIRED")) ;
        } catch (JSONException ex) {
            EUMLog.log("EXception occured while fetching SCHEMA_REQUIRED from dbtype json");
            return false;
        }
    }

    public Boolean sendUserNameForTableList()
    {
        try {
            // The has check returns false for a missing key without logging; the JSON text is
            // parsed once for the check and again for the read.
            if(getDbtypeJson().has("SEND_USER_NAME_FOR_TABLES_LIST"))
            {
                return Boolean.parseBoolean(getDbtypeJson().getString("SEND_USER_NAME_FOR_TABLES_LIST"));
            }
        } catch (JSONException ex) {
            EUMLog.log("EXception occured while fetching SEND_USER_NAME_FOR_TABLES_LIST from dbtype json");
        }
        return false;
    }
    public Boolean sendDbNameAsSchemaPatternForTableList()
    {
        try {
            if(getDbtypeJson().has("SEND_DBNAME_AS_SCHEMA_PATTERN"))
            {
                return Boolean.parseBoolean(getDbtypeJson().getString("SEND_DBNAME_AS_SCHEMA_PATTERN"));
            }
        } catch (JSONException ex) {
            EUMLog.log("EXception occured while fetching SEND_DBNAME_AS_SCHEMA_PATTERN from dbtype json");
        }
        return false;
    }
    public Boolean sendDbNameAsCatalogTableList()
    {
        try {
		   // The agent-specific key wins whenever it is present: with AGENT_SEND_DBNAME_AS_CATALOG
		   // "false" and SEND_DBNAME_AS_CATALOG "true", the result is false.
		   if(getDbtypeJson().has("AGENT_SEND_DBNAME_AS_CATALOG"))
            {
                return Boolean.parseBoolean(getDbtypeJson().getString("AGENT_SEND_DBNAME_AS_CATALOG"));
            }
            if(getDbtypeJson().has("SEND_DBNAME_AS_CATALOG"))
            {
                return Boolean.parseBoolean(getDbtypeJson().getString("SEND_DBNAME_AS_CATALOG"));
            }
        } catch (JSONException ex) {
            EUMLog.log("EXception occured while fetching SEND_DBNAME_AS_CATALOG from dbtype json");
        }
        return false;
    }
    public String[] getTypeArgs() 
    {
		try {
			// The split does not trim, so "TABLE, VIEW" becomes "TABLE" and " VIEW"; a missing
			// TABLE_TYPE returns null.
			return getDbtypeJson().getString("TABLE_TYPE").split(",");
		} catch (JSONException ex) {
            EUMLog.log("EXception occured while fetching TABLE_TYPE from dbtype json");
		}
                return null;
	}
    
    /**
     * Reads the "NAME" entry; setDbtype writes "dbd", which getDatabaseType returns instead.
     */
    public String getDbtype()
    {
        return this.credMap.get("NAME") ;
    }
    
    public void setDbtype(String dbtype)
    {
        AgentTaskUtil.stringValidate(dbtype);
        this.credMap.put("dbd", dbtype);
    }

    /**
     * Returns null when "dbd" is absent; the empty string comes back only if the lookup itself
     * throws.
     */
    public String getDatabaseType()
    {
        try
        {
            return this.credMap.get("dbd");
        }
        catch(Exception ex)
        {
            EUMLog.log("EXception occured while fetching getDatabaseType");
        }
        return "";
    }

    
    /**
     * Each call builds a new JSONObject, so changes made to the returned object are lost unless
     * they are written back with setDbtypeJson. Invalid JSON text is logged and gives null.
     */
    public JSONObject getDbtypeJson() 
    {
		try {
			return new JSONObject(this.credMap.get("dbjson"));
		} catch (JSONException ex) {
            EUMLog.log("EXception occured while fetching getDbtypeJson from dbtype json");
		}
        return null;
	}

    public void setDbtypeJson(JSONObject dbtypeJson) 
    {
        this.credMap.put("dbjson", dbtypeJson.toString());
	}
    
    /**
     * The stored value is URL-decoded as UTF-8, so "p%40ss" reads as "p@ss" and a "+" becomes a
     * space. setPassword stores its argument unchanged, so only URL-encoded text reads back
     * exactly as stored.
     */
    public String getPassword()
    {
        try {
            return this.credMap.get("dbpw") != null ? URLDecoder.decode(this.credMap.get("dbpw"), "UTF-8") : null;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        // UTF-8 is always supported in Java, so this raw-value fallback is reached only if decode
        // reports otherwise.
        return this.credMap.get("dbpw");
    }
    
    public void setPassword(String password)
    {
        AgentTaskUtil.stringValidate(password);
        this.credMap.put("dbpw", password);
    }
    
    public String getUserName()
    {
        return this.credMap.get("dbpu") ;
    }
    
    public void setUserName(String userName)
    {
        AgentTaskUtil.stringValidate(userName);
        this.credMap.put("dbpu", userName);
    }
    /**
     * Parses "addprop" in java.util.Properties text format. An absent or empty entry gives an
     * empty Properties, and a parse failure is printed while the properties loaded so far are
     * returned.
     */
    public Properties getAdditionalProperty()
    {
        Properties prop = new Properties();
        try {
            if(credMap.get("addprop") != null && !credMap.get("addprop").isEmpty())
            {
                StringReader reader= new StringReader(credMap.get("addprop"));
                prop.load(reader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }
    
    public void setAdditionalProperty(Properties prop)
    {
        StringWriter writer = new StringWriter();
        try {
            // Properties.store writes a comment header and a timestamp line starting with "#";
            // Properties.load skips them as comments, so only the key/value pairs round-trip.
            prop.store(writer, "");
            this.credMap.put("addprop", writer.getBuffer().toString());

        } catch (Exception e) {
            e.printStackTrace();

        }
    }
    
    public void setisSSLRequired(boolean isSSLRequired)
    {
        this.credMap.put("dbl", String.valueOf(isSSLRequired));
    }
    public void setisSSHRequired(boolean isSSHRequired)
    {
        this.credMap.put("dbu", String.valueOf(isSSHRequired));
    }
    
    /**
     * A missing flag means false, and Boolean.valueOf accepts only "true" in any case; "dbl" holds
     * the SSL flag and "dbu" the SSH flag.
     */
    public boolean isSSLRequired()
    {
       return credMap.get("dbl") != null ? Boolean.valueOf(credMap.get("dbl")) : false;
    }
    public boolean isSSHRequired()
    {
       return credMap.get("dbu") != null ? Boolean.valueOf(credMap.get("dbu")) : false;
    }

    public void setSourceTableName(String srcTableName) {
        AgentTaskUtil.stringValidate(srcTableName);
        this.credMap.put("srcTblName", srcTableName);
    }
    
    public String getConnStr() {
        return this.credMap.get("connstr");
    }

    public void setConnStr(String connStr) {
        AgentTaskUtil.stringValidate(connStr);
        this.credMap.put("connstr", connStr);
    }
    
    public String getSrcTableName()
    {
        return this.credMap.get("srcTblName");
    }

	/**
	 * Long.valueOf throws NumberFormatException if the entry is missing; setDocFetchSize(null)
	 * stores the text "null", which fails the same way here.
	 */
	public Long getDocFetchSize() {
		return Long.valueOf(credMap.get("docFetchSize"));
	}

	public void setDocFetchSize(Long  fetchSize) {
		this.credMap.put("docFetchSize", String.valueOf(fetchSize));
	}
	
	 /**
	  * Parses on each read with no default, so a missing "processDocSize" throws
	  * NumberFormatException.
	  */
	 public Long getProcessDocSize() {
	        return Long.valueOf(credMap.get("processDocSize"));
	    }

	    public void setProcessDocSize(Long  size) {
	        this.credMap.put("processDocSize", String.valueOf(size));
	    }
    
}
