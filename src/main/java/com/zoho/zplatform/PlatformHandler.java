package com.zoho.zplatform;

import org.json.JSONObject;

/**
 * Used for handling platform (applications) operations.. 
 *  
 *
 */
public abstract class PlatformHandler {

	/**
	 * Creates account for solutions created from platform.
	 * @param jsonObj
	 * @return
	 * @throws SolutionException
	 */
	public abstract String createAccount(JSONObject jsonObj) throws SolutionException;

	/**
	 * Manage accounts for the users created for solutions created from platform.
	 * @param jsonObj
	 * @return
	 * @throws SolutionException
	 */
	public abstract String manageUser(JSONObject jsonObj) throws SolutionException;

	/**
	 * Publish solutions created from platform.
	 * @param jsonObj
	 * @return
	 * @throws SolutionException
	 */
	public abstract String publish(JSONObject jsonObj) throws SolutionException;
	
	/**
	 * Sync data from plartform to solutions.
	 * @param jsonData
	 * @return
	 * @throws SolutionException
	 */
	public abstract String copyFromPartnerToSolution(JSONObject jsonData) throws SolutionException;
	
	/**
	 * Get info from platform for solution.
	 * @param jsonData
	 * @return
	 * @throws SolutionException
	 */
	public abstract String getInfoFromPlatformForSolution(JSONObject jsonData) throws SolutionException;

}
