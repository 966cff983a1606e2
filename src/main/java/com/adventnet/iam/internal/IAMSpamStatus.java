/*
 * Holds a spam verdict and a comma-separated list of blocked services, built from XML, from a map
 * with SPAMRESULT and BLOCKSERVICES keys, or from a stored "status-services" string. getDBMessage
 * writes that stored form back and getData gives the map form. When no blocked services were
 * supplied, getBlockedServices derives them once from the verdict and the configured antispam
 * services, then keeps the result.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.VO;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConfiguration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IAMSpamStatus extends VO
{
	private static final Logger LOGGER = Logger.getLogger(IAMSpamStatus.class.getName());
	private String spamStatus = null;
	private String blockedServices = null;
	
	public IAMSpamStatus(String xmlString)
	{
 		// xml2Map returns null on any parse failure, in which case init leaves both fields null.
 		Map<String, Object> map = xml2Map(xmlString);
		init(map);
	}
	public IAMSpamStatus(Map<String, Object> spamResultMap)
	{
		init(spamResultMap);
	}
	
	/**
	 * 
	 * @param dbSpamStatus format - SPAMRESULT-SERVICENAME
	 * @param isFromUSP
	 */
	
	public IAMSpamStatus(String dbSpamStatus,boolean isFromUSP)
	{
		// "S-mail" gives status "S" and blocked "mail". "S-" splits to one element, since split
		// drops trailing empties, and "a-b-c" splits to three; in both cases blocked services stay
		// null.
		if(dbSpamStatus.contains("-")){
			String[] spm = dbSpamStatus.split("-");
			spamStatus = spm[0];
			if(spm.length == 2){
				blockedServices = spm[1];
			}
			
		}else{
			spamStatus = dbSpamStatus;
		}
	}
	private void init(Map<String, Object> spamResultMap)
	{
		// A null or empty map skips the VO initialization and leaves both fields null.
		if(spamResultMap == null || spamResultMap.isEmpty()){
			return ;
		}	
		super.initialize(spamResultMap);
		spamStatus = (String)spamResultMap.get("SPAMRESULT");
		blockedServices = (String)spamResultMap.get("BLOCKSERVICES");
	}
	
	private Map<String, Object> xml2Map(String xmlString) 
    {
    	Map<String, Object> map = null;
		try
		{
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			InputStream in = new ByteArrayInputStream(xmlString.getBytes());
			Document doc = docBuilder.parse(in);
			Node rootNode = doc.getDocumentElement();
			NodeList nodeList = rootNode.getChildNodes();
			map =  new HashMap<String, Object>();
			// Each child node becomes a map entry from its name to its first child's value. A
			// child with no content throws, which is caught, logged, and turns the whole result
			// into null.
			for(int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				Node cnode = node.getFirstChild();
				map.put(node.getNodeName(), cnode.getNodeValue());
			}
			return map;	
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,null,e);
			return null;
		}
    }
	
	public String getBlockedServices()
	{
		// An empty derived string is kept, so derivation runs at most once; a null result,
		// returned when the config is unset, means every later call tries again.
		if(blockedServices == null && spamStatus !=null){
			blockedServices = initfromSpamStatus(spamStatus);
		}
		return blockedServices;
	}

	private String initfromSpamStatus(String spamResult)
	{
		String antispamCheckNeededServices = AccountsConfiguration.getConfiguration("antispam.enabled.services", null);
		if(antispamCheckNeededServices == null)
		{
			return null;
		}
		else
		{
			// With config "mail,crm" and only crm flagged as spam, the result is "crm".
			String[] servicearr =	antispamCheckNeededServices.split(",");
			StringBuffer sb = new StringBuffer();
			for(String serviceName:servicearr){
				boolean isSpaUser = com.zoho.accounts.internal.util.Util.isSpamForService(serviceName, spamResult);
				if(isSpaUser){
					if(sb.length() > 0){
						sb.append(',');
					}
					sb.append(serviceName);
				}
			}
			return sb.toString();
		}
	}
	
	public String getSpamStatus(){
		return spamStatus;
	}
	
	public List<String> getBlockedServicesAsList(){
		String serviceList = getBlockedServices();
		if(serviceList != null){
			String[] services =	serviceList.split(",");
			List<String> servicesList = new ArrayList<String>();
			for(String s:services){
				// Entries are trimmed and lowercased: "Mail, CRM" becomes ["mail","crm"].
				servicesList.add(s.trim().toLowerCase());
			}
			return servicesList;
		}else{
			return null;
		}
	}
	public String getMessage()
	{
		StringBuilder sb  = new StringBuilder();
		sb.append("Spam Status").append(" : ").append(getSpamStatus());
		sb.append("Blocked services").append(" : ").append(getBlockedServices());
		return sb.toString();
	}
	
	public String getDBMessage()
	{
		StringBuilder sb  = new StringBuilder();
		// Status "S" with blocked "mail,crm" gives "S-mail,crm", the form the string constructor
		// parses back; with no blocked services it gives "S-". getBlockedServices may derive the
		// list first.
		sb.append(getSpamStatus());
		sb.append("-");
		if(com.zoho.accounts.internal.util.Util.isValid(getBlockedServices())){
			sb.append(getBlockedServices());
		}
		return sb.toString();
	}

	
	
	@Override
	public Map<String, Object> getData() {
		// Uses the field directly, so blocked services that have not yet been derived appear as
		// null.
		Map<String, Object> map =  new HashMap<String, Object>();
		map.put("SPAMRESULT", spamStatus);
		map.put("BLOCKSERVICES", blockedServices);
		return map;
	}
}
