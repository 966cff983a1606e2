/*
 * Runs the command named by the inherited requestCmd, taking its arguments from the inherited
 * keyvaluemsg table. Task-style commands turn the "MSG" entry into an AgentTaskMessage, build an
 * AgentTask through AgentTaskFactory, and reply through the inner TaskDataSender, which posts each
 * response string to the task URL. A proxy command fetches a server-held message with
 * AgentProxyMsgFetcher and passes it to WMSAdapter.executeTask. Configuration commands rewrite a
 * properties file under the conf folder of eum.home and then call AgentProbeUpdator.restartAgent.
 * The task field is shared across branches and holds the last task built.
 */
package com.zoho.zr.agent.communication;

import com.adventnet.wms.common.HttpDataWraper;
import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.agent.commframework.WMSAdapter;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;
import com.zoho.agent.factory.AgentTaskFactory;
import com.zoho.agent.task.AgentBatchTaskResponse;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZRAgentMessageProcessor extends MessageProcessor{

	private static final String AGENT = "AGENT";
	private static final String STATUS = "status";
	private static final String TESTWMS = "TESTWMS";
	private static final String MODIFY_THREADPOOL = "MODIFY_THREADPOOL";
	private static final String MODIFY_STATUS_UPDATE_TIME = "MODIFY_STATUS_UPDATE_TIME";
    private static final String GET_AGENT_PROPERTIES = "GET_AGENT_PROPERTIES";
    private static final String ADD_UPDATE_PROPERTY = "ADD_UPDATE_PROPERTY";
    private static final String DELETE_AGENT_PROPERTY = "DELETE_AGENT_PROPERTY";
	private static final String GET_PROXY_MESSAGE = "GET_PROXY_MESSAGE";
	/**
	 * Overwritten by every branch that deserializes a task message, so it refers to the most
	 * recent task handled by this instance.
	 */
	AgentTask task = null;

	public ZRAgentMessageProcessor(Hashtable message) {
		super(message);
	}

	/**
	 * Loads agentproperties.config, sets key to value for ADD_UPDATE_PROPERTY or removes key for
	 * DELETE_AGENT_PROPERTY, writes the properties back and restarts the agent. Any other action
	 * string skips both edits but still writes and restarts. Exceptions are printed and swallowed,
	 * and the result is null on every path.
	 */
	public static Properties modifyPropertyFile(String key, String value,String action){
		try{
           Properties props = Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"agentproperties.config");
            if(action.equals("ADD_UPDATE_PROPERTY")){
                EUMLog.log("Received Command to add/update the property");
                props.setProperty(key,value);
            }
            else if(action.equals("DELETE_AGENT_PROPERTY")){
                EUMLog.log("Received Command to delete the property");
                 props.remove(key);
            }
			Util.updatePropertyFile(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"agentproperties.config",props);
            AgentProbeUpdator.restartAgent();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Stores size through String.valueOf as agent.threadpoolsize in EUMServer.properties, waits,
	 * then restarts the agent; for example an Integer 8 is written as the string "8". Errors are
	 * printed and the result is null.
	 */
	public static Properties modifyThreadPoolSize(Object size){
		try{
			EUMLog.log("Received Command to Increase Thread Pool Size");
			Properties props = Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"EUMServer.properties");
			if(props != null)
				props.setProperty("agent.threadpoolsize",String.valueOf(size));
			Util.updatePropertyFile(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"EUMServer.properties",props);
			// Blocks the calling thread for 30000 ms, so handleMessage does not return until the
			// wait and the restart call are done.
			Thread.sleep(30000);
			EUMLog.log("Thread Pool Size modified and set to " + size);
			AgentProbeUpdator.restartAgent();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads serveragent.config through its own FileInputStream, sets STATUSUPDATETIME to the given
	 * value, writes the file back, waits 30 seconds and restarts the agent. Exceptions are printed
	 * and the result is null.
	 */
	public static Properties modifyUpdateStatusTime(Object statusTime){
		FileInputStream confis = null;
		try{
			EUMLog.log("Received Command to Change Status Update Time");
            confis =new FileInputStream(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"serveragent.config");
            Properties tmpagentConfig = new Properties();
			tmpagentConfig.load(confis);
			if(tmpagentConfig != null)
				tmpagentConfig.setProperty("STATUSUPDATETIME",String.valueOf(statusTime));
			Util.updatePropertyFile(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"serveragent.config",tmpagentConfig);
			Thread.sleep(30000);
			EUMLog.log("Status Update Time modified and set to " + statusTime);
			AgentProbeUpdator.restartAgent();
		}catch(Exception e){
			e.printStackTrace();
		}finally {
            // The close has its own try, so a failure while closing is only printed and does not
            // escape the method.
            try {
                confis.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
		return null;
	}

	/**
	 * Compares requestCmd with each known command in turn and runs the first match; a command that
	 * matches nothing does nothing. Branches print or log their own errors, except the upgrade
	 * call, which has no try. The return value is null in every case.
	 */
	@Override
	public Properties handleMessage() {
		// Assigned only in the DOWNLOAD_LOGS branch; it stays null if that branch fails to parse
		// its message.
		FileUploader uploader = null;
		if("ZRAGENTTASK".equals(requestCmd)){
			AgentTaskResponse response = null;
			try {
				AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyvaluemsg.get("MSG").toString());
				task = AgentTaskFactory.getAgentTask(taskMsg);
				EUMLog.log(AGENT,task.toString());
				response = task.executeTask();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A response is sent only when deserializing, building and executing the task all
			// completed and executeTask returned a non-null response.
			if (response != null ){
				TaskDataSender msgTransfer = new TaskDataSender(response);
				msgTransfer.run();
			}
		}else if(GET_PROXY_MESSAGE.equals(requestCmd)){
			try {
				AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyvaluemsg.get("MSG").toString());
				task = AgentTaskFactory.getAgentTask(taskMsg);
				String jsonValueObject = keyvaluemsg.getString("MSG");
				JSONObject msg = new JSONObject(jsonValueObject);

				AgentProxyMsgFetcher msgFetcher = new AgentProxyMsgFetcher(msg.getString("MSGID"));
				msgFetcher.run();
				// The fetcher sets isException only for the "empty" and "error" statuses.
				if (!msgFetcher.isException){
					WMSAdapter.executeTask(msgFetcher.getMsg());
				}
			} catch (Exception ex){
				EUMLog.log(AGENT,"Error occurred while fetching msg : "+ex.getMessage());
			}
		}
		else if(TESTWMS.equals(requestCmd)){
			try {
				AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyvaluemsg.get("MSG").toString());
				task = AgentTaskFactory.getAgentTask(taskMsg);
				SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
				// The text is {TESTWMS:SUCCESS}, with key and value unquoted; org.json's lenient
				// parser reads it as the key TESTWMS with the string value SUCCESS.
				JSONObject responseJson = new JSONObject("{"+TESTWMS+":SUCCESS}");
				successTaskResponse.setResponse(responseJson);
				TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
				msgTransfer.run();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(requestCmd.equals("DOWNLOAD_LOGS"))
		{
			try {
				String jsonValueObject = keyvaluemsg.getString("MSG");
				JSONObject logFetchJson = new JSONObject(jsonValueObject);
				// LOGFETCHTYPE must be present in the MSG JSON; if it is missing, getString
				// throws, uploader stays null and nothing is uploaded.
				String logFetchType = logFetchJson.getString("LOGFETCHTYPE");
				uploader =new FileUploader(logFetchType);
            }
            catch (Exception ex)
            {
				ex.printStackTrace();
            }
			if(uploader != null)
				uploader.run();
		} else if(requestCmd.equals("INITIATE_AGENT_UPGRADE"))
        {
            // Called outside any try, so an exception from the upgrade propagates to the caller of
            // handleMessage.
            AgentProbeUpdator.updateAgent("INITIATE_AGENT_UPGRADE");
        }
        else if(MODIFY_THREADPOOL.equals(requestCmd)){
			try{
				// THREAD_SIZE must be a String holding a decimal integer; a failed cast or parse
				// is printed and no file is touched.
				modifyThreadPoolSize(Integer.parseInt((String)keyvaluemsg.get("THREAD_SIZE")));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else if(MODIFY_STATUS_UPDATE_TIME.equals(requestCmd)){
			try{
				// STATUS_TIME follows the same rule: a non-String or non-numeric value is printed
				// and nothing is written.
				modifyUpdateStatusTime(Integer.parseInt((String)keyvaluemsg.get("STATUS_TIME")));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
        else if(GET_AGENT_PROPERTIES.equals(requestCmd)){
            try {
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyvaluemsg.get("MSG").toString());
                task = AgentTaskFactory.getAgentTask(taskMsg);
                SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
                String filePath = System.getProperty("eum.home");
                filePath = filePath + File.separator + "conf" + File.separator + "agentproperties.config";
                 // The contents of agentproperties.config are wrapped in a JSONObject and become
                 // the body of the success response.
                 JSONObject responseJson = new JSONObject(FileReader.getInstance().readConfigFile(filePath));
                successTaskResponse.setResponse(responseJson);
                TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
                msgTransfer.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(ADD_UPDATE_PROPERTY.equals(requestCmd))
        {
            try {
                String jsonValueObject = keyvaluemsg.getString("MSG");
                JSONObject jsonValue = new JSONObject(jsonValueObject);
                // PROPERTYKEY and PROPERTYVALUE must both be present in the MSG JSON; if either is
                // missing, getString throws and the file is not changed.
                modifyPropertyFile(jsonValue.getString("PROPERTYKEY"),jsonValue.getString("PROPERTYVALUE"),"ADD_UPDATE_PROPERTY");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        } else if(DELETE_AGENT_PROPERTY.equals(requestCmd))
        {
            try {
                String jsonValueObject = keyvaluemsg.getString("MSG");
                JSONObject jsonValue = new JSONObject(jsonValueObject);
                // The key to remove is read from a field named DELETE_AGENT_PROPERTY inside the
                // MSG JSON; null is passed as the value because the delete path never reads it.
                modifyPropertyFile(jsonValue.getString("DELETE_AGENT_PROPERTY"),null,"DELETE_AGENT_PROPERTY");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
		return null;
	}

	/**
	 * Turns a task response into a list of strings in its constructor; transferData later posts
	 * them one at a time to the task URL.
	 */
	class TaskDataSender extends AbstractAgentDataSender{
		List<String> respList = new ArrayList<>();
		public TaskDataSender(AgentTaskResponse taskResponse) {
			this.url = this.url + ServerAgentConstants.tah_url;
			// Each element of a batch's response array becomes its own response. All but the last
			// are marked CONTINUE and the last SUCCESS, so a three-element batch sends CONTINUE,
			// CONTINUE, SUCCESS. An empty array sends nothing.
			if(taskResponse instanceof AgentBatchTaskResponse){
				AgentBatchTaskResponse agentBatchTaskResponse = (AgentBatchTaskResponse) taskResponse;
				for(int i=0;i<agentBatchTaskResponse.getResponseArray().length();i++){
					AgentBatchTaskResponse singleResponse = agentBatchTaskResponse.getSingleConstructedResponse(i);
					if(i==agentBatchTaskResponse.getResponseArray().length()-1){
						singleResponse.setStatus(AgentTaskResponse.Status.SUCCESS);
					}else {
						singleResponse.setStatus(AgentTaskResponse.Status.CONTINUE);
					}

					respList.add(singleResponse.toString());
				}

			}else{
				respList.add(taskResponse.toString());
			}
		}

		// Logs the response with file contents shortened and query results masked
		private void logResponseString(String responseString) {
			JSONObject jsonObject=null;
			try {
				jsonObject = new JSONObject(responseString);
				// Shortening applies only when the LOGSAMPLEDATA system property is not "true" and
				// the response has an "R" key.
				if (!Boolean.parseBoolean(System.getProperty("LOGSAMPLEDATA")) && jsonObject.has("R")) {
					JSONObject data = (JSONObject) jsonObject.get("R");

					if (data.has("FILESTRING")) {
						// A 1200-character file string is logged as "length of data : 1200".
						data.put("FILESTRING", "length of data : " + data.getString("FILESTRING").length());
					}
					else if (data.has("PREVIEW")) {
						final JSONArray jsonArray = data.getJSONArray("PREVIEW");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject value = (JSONObject) jsonArray.get(i);
							if (value.has("FILESTRING")) {
								value.put("FILESTRING", "length of data : " + value.getString("FILESTRING").length());
								jsonArray.put(i, value);
							}
						}
						data.put("PREVIEW", jsonArray);
					}

					// If METARESULT or QUERYRESULT appears anywhere in the text of "R", the whole
					// value is logged as "****".
					if((data.toString().contains("METARESULT") || data.toString().contains("QUERYRESULT")))
					{
						jsonObject.put("R", "****");
					}
					else
					{
						jsonObject.put("R", data);
					}

				}
				// Only this copy, parsed from the string, is changed; the strings in respList are
				// sent unaltered.
				EUMLog.log(AGENT,"responseString :::::::"+jsonObject);
			}catch (JSONException e){
				// If the string is not valid JSON, only this note is logged and the response
				// itself is not logged.
				EUMLog.log(AGENT,"Error while logging the response string");
			}
		}



		@Override
		protected void transferData() throws Exception {
			// Responses are posted in list order. A missing status header is only logged; it
			// neither stops the loop nor retries.
			for(String responseString : respList){
				logResponseString(responseString);
				paramValues = ZReportsAgentCommunicationUtil.getInstance().getAgentTaskDataSenderParamMap("taskresponse",responseString);
				headersPair = ZReportsAgentCommunicationUtil.getInstance().getHeadersPair();
				HashMap resHeader = ZRAgentReportClient.getInstance().taskDataSender(url,paramValues,headersPair);
				String status = (String) resHeader.get(STATUS);
				EUMLog.log(AGENT,"MESSAGE SENDER STATUSCODE "+status);
				if(status != null){
					EUMLog.log(AGENT,"DATA SENDER status "+status);
				} else {
					EUMLog.log(AGENT,"MESSAGE SENDER failed "+status);
				}
			}
		}
	}

    /**
     * Fetches one server-held message by id from the get_proxy_msg URL. After run, callers read
     * isException and getMsg.
     */
    class AgentProxyMsgFetcher extends AbstractAgentDataSender
    {
		private final String msgId;
		public boolean isException=false;
		private Hashtable msg;

		public AgentProxyMsgFetcher(String msgId) {
			this.url=this.url+ServerAgentConstants.get_proxy_msg;
			this.msgId = msgId;
		}

		public Hashtable getMsg() {
			return msg;
		}

		public void setMsg(Hashtable msg) {
			this.msg = msg;
		}

		@Override
		protected void transferData() throws Exception {
			paramValues=ZReportsAgentCommunicationUtil.getInstance().getProxyMsgParamsMap();
			paramValues.put("MSGID",msgId);
			EUMLog.log(AGENT,"[ Proxy msg fetcher ] - "+paramValues);
			// headersPair is not assigned here, so the request uses whatever value the base class
			// holds.
			HashMap headerMap = ZRAgentReportClient.getInstance().getProxyMsg(url, paramValues, headersPair);
			// Success needs both a "success" status and an agentKey header; RESPONSE_STRING is
			// then turned back into a Hashtable by HttpDataWraper.
			if (((HashMap) headerMap.get("RESPONSE_HEADER")).get(STATUS).equals("success") && ((HashMap) headerMap.get("RESPONSE_HEADER")).get("agentKey") != null) {
				setMsg((Hashtable)HttpDataWraper.getObject(String.valueOf(headerMap.get("RESPONSE_STRING"))));
				EUMLog.log("SYSOUT","Msg from Proxy - "+getMsg());
			}
			else if (((HashMap) headerMap.get("RESPONSE_HEADER")).get(STATUS).equals("empty"))
			{
				EUMLog.log(AGENT,"No Msg available for the msg id  - "+msgId);
				isException=true;
			}
			else if (((HashMap) headerMap.get("RESPONSE_HEADER")).get(STATUS).equals("error")) {
				EUMLog.log(AGENT,"Error occurred while fetching msg for the msg id  - "+msgId);
				EUMLog.log(AGENT,String.valueOf(((HashMap) headerMap.get("RESPONSE_HEADER")).get("error")));
				isException=true;
			}
		}
	}

}
