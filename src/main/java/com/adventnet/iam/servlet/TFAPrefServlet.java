/*
 * Handles two-factor preference requests: saving, printing or emailing backup recovery codes,
 * registering a mobile device for MFA, and activating MFA from a device. doPost finds the user
 * from the current ticket or, for the activate path only, from a device-signed request. It then
 * checks read-only mode and TFA status, and dispatches on the request URI. Device and preference
 * state is written through Accounts resource URIs, and results go back as plain strings or JSON
 * objects. Other code can place a TFAUserDetails on the request thread through the static
 * ThreadLocal accessors, and doGet reads it when no ticket user exists.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.MFAAuditUpdater;
import com.adventnet.iam.internal.TFAUserDetails;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.UserAgent;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.Properties;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.PushUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TFAPrefServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(TFAPrefServlet.class.getName());
	private static final long serialVersionUID = -1738155101892572735L;
		
	
/**
 * When no ticket user exists, falls back to the TFAUserDetails set on this thread, printing
 * "error" if none was set or the lookup throws. Otherwise it only prints "ro_update_not_allowed"
 * in read-only mode and writes nothing else to the body.
 */
@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		
		User user = IAMUtil.getCurrentUser();
		
		if(user == null) {
			try {
			// Through APP USER Get details
				

				TFAUserDetails userDetails = getCurrentTFAUserDetails();
				
				if(userDetails == null) {
					response.getWriter().print("error");
					return;
				}
				user = userDetails.getUser();
				
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
				response.getWriter().print("error");
				return;
			}
		}
		
		if(Util.isReadOnlyMode()){
			response.getWriter().print("ro_update_not_allowed");
			return;
		}
	}
	
	public static final String GAUTH_TICKET = "GAUTH_TICKET";
	/**
	 * Per-user property names; each is passed through Util.appendIAMPropertyPrefix before it keys
	 * an Accounts property URI. The preference property records which recovery option was chosen,
	 * the time property holds epoch milliseconds as a string, and the info property holds a JSON
	 * object.
	 */
	public static final String TFA_RECOVERY_PREFERENCE = "TFA_RECOVERY_PREFERENCE";
	public static final String TFA_BKPCODES_INFO = "TFA_BKPCODES_INFO";
	public static final String TFA_RECOVERY_LAST_UPDATED_TIME = "TFA_RECOVERY_LAST_UPDATED_TIME";
	
	/**
	 * JSON keys stored inside the TFA_BKPCODES_INFO property: browser and OS names when codes are
	 * saved as a file, or the recovery address when codes are emailed.
	 */
	public static final String TFA_BROWSER_KEY = "browser_name";
	public static final String TFA_OS_KEY = "OS_name";
	public static final String TFA_RECOVERY_EMAIL_KEY = "recovery_email";
	
	
/**
 * Every branch reports its outcome in the response body as a short status string or a JSON object,
 * not as an HTTP error code. The savetext branch is chosen by prefix, while the setup and activate
 * branches need an exact URI match.
 */
@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String uri = request.getRequestURI();
		String cPath = request.getContextPath();
		
		User user = IAMUtil.getCurrentUser();
		// Set only by the device-signed activate path; the audit calls further down fall back to
		// the request's devicetoken when it is still null.
		UserDevice userDevice=null;
		if(user == null) {

			try 
			{
				// Without a ticket, only an activate request can go on. The user is taken from the
				// ZUID parameter, and the Signature header must verify against the public key
				// stored for the device named by devicetoken.
				if(uri.startsWith(cPath + "/tfapref/mfa/activate"))
				{
					String Signature = request.getHeader("Signature");
					String ZUID_FromDevice = request.getParameter("ZUID");
					String deviceToken=request.getParameter("devicetoken");
					String mode=request.getParameter("mode");
					
				
					
				// If no user matches the ZUID, the following getZaid call throws, and the catch
				// below answers "error".
				user = Util.USERAPI.getUserFromZUID(ZUID_FromDevice);
				userDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID(),deviceToken).GET();
				if(userDevice!=null)
				{
					String PublicKey= userDevice.getPublicKey();
					// The signed payload is the ZUID string followed by the mode string, e.g. ZUID
					// "123" with mode "4" gives "1234".
					String SignedData = ZUID_FromDevice.concat(mode);
					if(PushUtil.verifySignedData(PublicKey,SignedData,Signature) == false)
					{
						response.setContentType(Representation.ContentType.JSON.name());
						LOGGER.log(Level.SEVERE, "TfaPref Servlet Mfa activate Signature Verification Failed for user : {0}", ZUID_FromDevice );
						JSONObject jsonresp = new JSONObject();
						jsonresp.put("status", "error");
						jsonresp.put("cause", "signature_failed");
						response.getWriter().print(jsonresp);	
						return;
					}
					
					
				}
				else
				{
					response.setContentType(Representation.ContentType.JSON.name());
					LOGGER.log(Level.WARNING, "TfaPref Servlet Mfa activate No primary user device found for user : {0}", ZUID_FromDevice );
					JSONObject jsonresp = new JSONObject();
					jsonresp.put("status", "error");
					jsonresp.put("cause", "no_primary_device");
					response.getWriter().print(jsonresp);	
					return;
				}
				
				}
					
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
				response.getWriter().print("error");
				return;
			}
		}
		// -1 stands in for the ZUID when no user was resolved; it is used in log lines and
		// property URIs below.
		long ZUID = user==null?-1:user.getZUID();
		
		// savetext requests still go through in read-only mode, so codes can be downloaded or
		// emailed. Every other path answers ro_update_not_allowed.
		if(Util.isReadOnlyMode() && !uri.startsWith(cPath + "/tfapref/savetext")){
			response.getWriter().print("ro_update_not_allowed");
			return;
		}
		
		// Recovery-code requests need TFA already enabled. The three MFA device paths skip this
		// check. An IAMException here is logged and the response body is left empty.
		if(!uri.equals(cPath + "/tfapref/mfa/setup") && !uri.equals(cPath + "/tfapref/mfa/activate") && !uri.equals(cPath + "/tfapref/mfa/deactivate")) {
			try{
				if(!Util.isTFAEnabled(user)) {
					response.getWriter().println("error");
					return;
				}
			}catch(IAMException e){
				LOGGER.log(Level.WARNING, "Error: TFA Not Enabled for the ZUID {0}",ZUID);
				return;
			}
		}
		
		// savepref selects the recovery option: 1 streams the codes as a text file, 2 only records
		// a print choice, 3 emails them. Any other number does nothing. A missing or non-numeric
		// value throws inside this try and is only logged.
		if(uri.startsWith(cPath + "/tfapref/savetext")) {
			try{
				String linefeed = null;
				int savePreference = Integer.parseInt(request.getParameter("savepref"));
				if(savePreference == 1)
				{
					try{
						// The preference and time are recorded before the file is built. A
						// ResourceException here is logged and the download still proceeds.
						Accounts.getPropertiesURI(user.getZaid(),  ZUID, Util.appendIAMPropertyPrefix(TFA_RECOVERY_PREFERENCE)).POSTONPUT(Properties.newBuilder().setPropValue(AccountsInternalConst.TFARecoveryPreference.SAVE_TEXT.getValue()).build());
						
						Accounts.getPropertiesURI(user.getZaid(),  ZUID, Util.appendIAMPropertyPrefix(TFA_RECOVERY_LAST_UPDATED_TIME)).POSTONPUT(Properties.newBuilder().setPropValue(System.currentTimeMillis()+"").build());
						
						UserAgent userAgent = new UserAgent(request.getHeader("User-Agent"));
						JSONObject json = new JSONObject();
						json.put(TFA_BROWSER_KEY,userAgent.getBrowserName());
						json.put(TFA_OS_KEY,userAgent.getOsName());
						
						// Windows user agents get CRLF line endings in the downloaded file; all
						// others get LF.
						if(userAgent.getOsName().contains("Windows")){
							linefeed = "\r\n";	
						}
						else{
							linefeed = "\n";
						}
						
						// The info property becomes e.g.
						// {"browser_name":"Chrome","OS_name":"Windows"}.
						Accounts.getPropertiesURI(user.getZaid(),  ZUID, Util.appendIAMPropertyPrefix(TFA_BKPCODES_INFO)).POSTONPUT(Properties.newBuilder().setPropValue(json.toString()).build());

					}catch(JSONException e)
					{
						LOGGER.log(Level.WARNING, "Exception while saving TFA recovery code to file:: ", e);	
					} catch (ResourceException e) { 
						LOGGER.log(Level.WARNING, "Error while updating TFA properties for ZUID ::"+ZUID,e);
					}
					
					response.setContentType("text/plain;charset="+ AccountsConstants.CharacterEncoding.UTF_8.getValue());
					String fileName = "RECOVERY-CODES-"+user.getFullName();
					String userAgent = request.getHeader("USER-AGENT");
					String fileNameHeader = "filename";
					// Firefox user agents (containing both Gecko and Firefox) get the parameter
					// name "filename*"; every other agent gets "filename".
					if(userAgent != null )	{
						if(userAgent.indexOf("Gecko")!=-1 && userAgent.indexOf("Firefox")!=-1){
							fileNameHeader = fileNameHeader + "*";
						}
					}
					
					response.setHeader("Content-Disposition", "attachment;"+fileNameHeader+"=\"" + Util.encode(fileName) + "\"");
					
					// Tells browsers that honour this header to save the download rather than open
					// it in place.
					response.setHeader("X-Download-Options", "noopen");
					
					StringBuilder recBuilder = new StringBuilder();
					// Header of the file: a localized title, the user's primary email, then a
					// blank line.
					recBuilder.append(Util.getI18NMsg(request, "IAM.BACKUP.VERIFICATION.CODE")+linefeed+user.getPrimaryEmail()+linefeed+linefeed);
					
					Map recCodeMap = CSPersistenceAPIImpl.getRecoveryCodes(user);
					// Codes are stored as one colon-separated string. Each code is printed in
					// groups of 4, 4 and the rest, e.g. "abcdefghijkl" at index 0 becomes "1. abcd
					// efgh ijkl". A code shorter than 8 characters would throw from substring and
					// end in the outer catch.
					String codes = (String) recCodeMap.get("RECOVERY_CODES");
					String recoveryCodes[] = codes.split(":");
					if(recoveryCodes!=null)
					{
						for(int i=0;i<recoveryCodes.length;i++)
						{
							String code = recoveryCodes[i];
							recBuilder.append((i+1)+". "+code.substring(0, 4)+" "+code.substring(4, 8)+" "+code.substring(8)+linefeed);
						}
						// CREATED_TIME is epoch milliseconds, rendered with the user's date format
						// under a localized "generated time" label.
						Long createdTime = (Long) recCodeMap.get("CREATED_TIME");
						DateFormat df = Util.getDateFormat(request,user);
						
						recBuilder.append(linefeed).append(Util.getI18NMsg(request, "IAM.GENERATEDTIME")).append(" : ");
						recBuilder.append(df.format(new Date(createdTime)));
					}
					
					
					String str = recBuilder.toString();
					// Encoded as UTF-8 to match the charset declared in the content type above.
					byte [] bytes= str.getBytes("UTF-8"); 
					OutputStream os = response.getOutputStream();
					
					os.write(bytes, 0, bytes.length);
					os.flush();
					
				}
				else if(savePreference == 2)
				{
					// Printing is recorded as the preference and the stored browser or email info
					// is deleted, since neither applies. Nothing is written to the response body.
					try{
						Accounts.getPropertiesURI(user.getZaid(),  ZUID, Util.appendIAMPropertyPrefix(TFA_RECOVERY_PREFERENCE)).POSTONPUT(Properties.newBuilder().setPropValue(AccountsInternalConst.TFARecoveryPreference.PRINT_CODES.getValue()).build());	
						
						Accounts.getPropertiesURI(user.getZaid(),  ZUID, Util.appendIAMPropertyPrefix(TFA_RECOVERY_LAST_UPDATED_TIME)).POSTONPUT(Properties.newBuilder().setPropValue(System.currentTimeMillis()+"").build());
						
						Accounts.getPropertiesURI(user.getZaid(),  ZUID, Util.appendIAMPropertyPrefix(TFA_BKPCODES_INFO)).DELETE();

					}catch (ResourceException e) {
						LOGGER.log(Level.WARNING, "Error while updating TFA properties for ZUID ::"+ZUID,e);
					}						
				}
				else if(savePreference == 3)
				{
					// Emailing codes requires the account password again; a mismatch answers
					// invalid_password, while an invalid email answers nothing.
					String password = request.getParameter("pass"); 
					
					if(CSPersistenceAPIImpl.verifyPassword(user, password))
					{
						String email = request.getParameter("email"); 
						if(Util.isValid(email))
						{

							if (com.zoho.accounts.internal.util.Util.isBlockedEmailDomain(email)) {
								response.getWriter().print("blocked_domain");
								return;
							}
						
							// For org users, an address that belongs to this same user is refused
							// with curr_user_email when it is hosted in the mail service. With a
							// valid ticket the address itself is checked; without one, its domain
							// is checked.
							if(user.isOrgUser())
							{
								UserEmail uemail = Util.USERAPI.getEmail(email);
								if(uemail != null && uemail.getZUID()==user.getZUID())
								{
									if(IAMUtil.isValid(IAMUtil.getCurrentTicket()) == true)
									{
										if(Util.isEmailHostedInMail(email)) {
											response.getWriter().print("curr_user_email");
											return;
										}
									}
									else
									{
										if(Util.isDomainHostedWithMail(IAMUtil.getDomainFromEmail(uemail.getEmailId()))) {
											response.getWriter().print("curr_user_email");
											return;
										}
									}
								}
							}
							// Both mails go out before the properties are updated, so a property
							// failure is only logged and "success" is still printed.
							Util.sendTFABackupCodesMail(request,user, email);
							Util.sendTFABackupWarnMail(request,user, email);
							try{
								Accounts.getPropertiesURI(user.getZaid(),  ZUID, Util.appendIAMPropertyPrefix(TFA_RECOVERY_PREFERENCE)).POSTONPUT(Properties.newBuilder().setPropValue(AccountsInternalConst.TFARecoveryPreference.EMAIL.getValue()).build());	
								Accounts.getPropertiesURI(user.getZaid(),  ZUID, Util.appendIAMPropertyPrefix(TFA_RECOVERY_LAST_UPDATED_TIME)).POSTONPUT(Properties.newBuilder().setPropValue(System.currentTimeMillis()+"").build());
								
								JSONObject json = new JSONObject();
								// The info property becomes {"recovery_email": <address>}.
								json.put(TFA_RECOVERY_EMAIL_KEY, email);
								Accounts.getPropertiesURI(user.getZaid(),  ZUID, Util.appendIAMPropertyPrefix(TFA_BKPCODES_INFO)).POSTONPUT(Properties.newBuilder().setPropValue(json.toString()).build());
							}catch(JSONException e)
							{
								LOGGER.log(Level.WARNING, "Exception while sending email :: ", e);
								
							} catch (ResourceException e) {

								LOGGER.log(Level.WARNING, "Error while updating TFA properties for ZUID ::"+ZUID,e);
							}
							response.getWriter().print("success");							
						}	
					}
					else
					{
						response.getWriter().print("invalid_password");
					}
				}
			}catch(Exception ex)
			{
				// Any failure in the savetext branch is only logged; the response may be empty or
				// already partly written.
				LOGGER.log(Level.WARNING, "Exception while saving TFA recovery code :: ", ex);
			}
		}//tfapref/savetext close
		else if(uri.equals(cPath + "/tfapref/mfa/setup"))
		{
			// Registers the calling device as a non-primary, unverified, unlocked record with
			// setup mode 0. It is keyed by computeAutoPermaLink(deviceToken), and POSTONPUT
			// creates or replaces it.
			try{
				
				String appid = request.getParameter("appid");
				String apnsmode = request.getParameter("apnsmode");
				String deviceType = request.getParameter("devicetype");
				String deviceToken = request.getParameter("devicetoken");
				String oldDeviceToken=request.getParameter("olddevicetoken");
				String deviceName = request.getParameter("devicename");
				String publicKey = request.getParameter("publickey");
				String deviceOsVersion = request.getParameter("osversion");
				String device_info = request.getParameter("deviceinfo");
				
				// devicename arrives Base64-encoded; the decoded bytes are read as UTF-8 and
				// stored as the device name.
				byte[] byteArray = IAMUtil.BASE64_DECODE(deviceName);
				String deviceNameDecoded = new String(byteArray, "UTF-8");
				
				
				AccountsProto.Account.User.UserDevice.Builder setUserDeviceDetails =AccountsProto.Account.User.UserDevice.newBuilder().setDeviceType(IAMUtil.getInt(deviceType))
						.setAppId(appid)
						.setApnsMode(apnsmode).setDeviceTokenApl(AccountsUtil.computeAutoPermaLink(deviceToken))
						.setDeviceToken(deviceToken).setDeviceOsVersion(deviceOsVersion)
						.setDeviceInfo(device_info)
						.setIsPrimary(false)
						.setDeviceName(deviceNameDecoded)
						.setPublicKey(publicKey)
						.setIsVerified(false)
						.setIsLocked(false)
						.setSetupMode(0);
		
				// When an access token for the MFA app is available, its refresh token is stored
				// on the device record.
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken accTok = OAuth2Util.getAccessTokenForMFAApp();
				if(accTok!=null)
				{
					setUserDeviceDetails.setRefreshToken(accTok.getRefreshToken());
				}
				
				
				Accounts.getUserDeviceURI(user.getZaid(),user.getZUID(), AccountsUtil.computeAutoPermaLink(deviceToken) ).POSTONPUT(setUserDeviceDetails.build());
				
				// Device type 0 is also counted under the iOS audit counter; every setup
				// increments the general MFA-DEVICE counter.
				if(IAMUtil.getInt(deviceType) == 0)
				{
					AccountsSetup.getInstance().incrementAuditStats("MFA-IOS-DEVICE");
				}
				
				AccountsSetup.getInstance().incrementAuditStats("MFA-DEVICE");
				
				CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.INITIATED_MFA.getValue(), null, deviceNameDecoded, deviceToken, "0", null);
				
				LOGGER.log(Level.INFO,"@@@@@@@@@@@@MFA Signin From Device Done, User Device Populated@@@@@@@@@@@@@@@@ ::: ");

				JSONObject jsonresp = new JSONObject();
				jsonresp.put("status", "success");
				// The current TFA mode is included only when the user already has TFA enabled.
				UserPreference up = user.getUserPreference();
				if(up != null && up.isTFAEnabled())
				{
					jsonresp.put("mode", up.getTFAPrefOption());
				}
				
				boolean isPrimaryDevice=false;
				
				if(!isPrimaryDevice)
				{
					UserDevice userPrimaryDevice;
					// The primary check looks up the old token's record when olddevicetoken is
					// sent, otherwise the new token's record. It is primary only if that record is
					// flagged so.
					if(oldDeviceToken!=null)
					{
						userPrimaryDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID(),oldDeviceToken).GET();
					}
					else
					{
						userPrimaryDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID(),deviceToken).GET();
					}
					
					if(userPrimaryDevice!=null && userPrimaryDevice.getIsPrimary())
					{
						isPrimaryDevice=true;
					}
					
				}
				
				
				// A primary caller gets primary=1 and no device list. Otherwise the response names
				// the primary device and lists the other secondary devices.
				if(isPrimaryDevice)
				{
					jsonresp.put("primary", 1);
				}
				else
				{
					jsonresp.put("primary", 0);
					URI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID());
					
					// The criteria narrows the user's devices to the primary one, so GET is cast
					// to a single UserDevice.
					deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY,true));
							
					userDevice = (UserDevice) deviceURI.GET();
					
					if(userDevice!=null)
					{
						String sendPrimaryDeviceName = userDevice.getDeviceName();
						String DeviceDetails = userDevice.getDeviceInfo();
						String sendPrimaryDeviceInfo;
						// Device info is cut before its last '[', e.g. "Pixel 7 [v2]" becomes
						// "Pixel 7 ". Values without '[' are passed through unchanged.
						if(DeviceDetails!=null && DeviceDetails.contains("["))
						{
							sendPrimaryDeviceInfo = DeviceDetails.substring(0,DeviceDetails.lastIndexOf('['));
						}
						else
						{
							sendPrimaryDeviceInfo = DeviceDetails;
						}
						int setupMode = userDevice.getSetupMode();
						// primarymode, the primary device's setup mode, is reported only while TFA
						// is enabled.
						if(Util.isTFAEnabled(user))
						{
							jsonresp.put("primarymode", setupMode);
						}
						
				
						jsonresp.put("devicename",sendPrimaryDeviceName);
						jsonresp.put("deviceinfo", sendPrimaryDeviceInfo);
					}
				
					
					URI secDeviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY,false)).build();
					
					JSONArray jsonSecDevicesArray = new JSONArray();
					
					UserDevice[]  secondaryDevices = (UserDevice[]) RestProtoUtil.getAllMessages(secDeviceURI);
											
					if(secondaryDevices!=null && secondaryDevices.length>0)
					{
						for(UserDevice secondaryDevice : secondaryDevices)
						{
							if(secondaryDevice!=null)
							{
								JSONObject secDeviceDetails = new JSONObject();
								// The requesting device's own record is left out, so
								// secdevicescount counts only the other secondary devices.
								if(!secondaryDevice.getDeviceToken().equals(deviceToken))
								{
									secDeviceDetails.put("secdevicename",secondaryDevice.getDeviceName());
									secDeviceDetails.put("secdeviceinfo", secondaryDevice.getDeviceInfo());
									jsonSecDevicesArray.put(secDeviceDetails);
								}
								else
								{
									LOGGER.log(Level.INFO,"@@@@@@@@@@@@Same Sec Device@@@@@@@@@@@@@@@@ ::: ");
								}
							}
							
						}
					}
					
					jsonresp.put("secdevicescount", jsonSecDevicesArray.length());
					jsonresp.put("secdevices", jsonSecDevicesArray);
				}
				
				response.getWriter().print(jsonresp);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "Exception occured during mfa setup ::",e);
				// Any failure during setup is sent back as a JSON error response built by Util.
				Util.sendJsonExceptionErrorResponse(response, e);
			}
			
		}
		else if(uri.equals(cPath + "/tfapref/mfa/activate"))
		{
			try{
				

				// mode is the MFA method being activated; its value becomes the new TFA preference
				// and the primary device's setup mode, and selects the success counter and audit
				// entry.
				int tfaPref = IAMUtil.getInt(request.getParameter("mode"));
				String oldDeviceToken=request.getParameter("olddevicetoken");
				
				String deviceToken=request.getParameter("devicetoken");
				String password = request.getParameter("password");
				
				JSONObject jsonresp = new JSONObject();
				
				// The password is checked first; on failure the JSON error is printed and the
				// attempt is audited as an invalid password.
				if(!CSPersistenceAPIImpl.verifyPassword(user,password))
				{
					jsonresp.put("status", "error");
					jsonresp.put("cause", "invalid_password");
					jsonresp.put("message","Wrong password");
					response.getWriter().print(jsonresp);	
					CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), null, MFAAuditUpdater.MFAAuditStatus.INITIATED_MFA.getValue()+"|"+MFAAuditUpdater.MFAAuditError.INVALID_PASSWORD.getValue(), userDevice!=null?userDevice.getDeviceName():null, userDevice!=null?userDevice.getDeviceToken():deviceToken, "0", null);
					return;
				}
				
				
				// True when the user has no primary device yet, e.g. COUNT() 0 gives 0 < 1, so the
				// activating device becomes primary.
				boolean isPrimaryDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true)).build().COUNT() <1L;
				
				// Otherwise the caller still counts as primary if the record for the old token, or
				// for the current one, is already flagged primary.
				if(!isPrimaryDevice)
				{
					
					UserDevice userPrimaryDevice;
					if(oldDeviceToken!=null)
					{
						 userPrimaryDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID(),oldDeviceToken).GET();
					}
					else
					{
						userPrimaryDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID(),deviceToken).GET();
					}
					
					if(userPrimaryDevice!=null&&userPrimaryDevice.getIsPrimary())
					{
						isPrimaryDevice=true;
					}
					
				}
				
				// A replaced token's record is deleted only after the primary check above has read
				// it.
				if(oldDeviceToken!=null && !oldDeviceToken.equalsIgnoreCase(deviceToken))
				{
					Accounts.getUserDeviceURI(user.getZaid(), user.getZUID(),oldDeviceToken).DELETE();
				}
				
				// A secondary device cannot activate directly. A temporary mfaauth token is made
				// for it and a push is sent to the primary device, and the response carries the
				// token id. If no primary device is found, nothing is printed.
				if(!isPrimaryDevice)
				{
					URI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID());
					deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY,true));
					
					UserDevice primaryuserDevice = (UserDevice) deviceURI.GET();
					if(primaryuserDevice!=null)
					{
						String tmpTicket = CSPersistenceAPIImpl.generateTempToken(request, user, deviceToken, true, 300, AccountsConstants.TokenType.mfaauth.name());
						long  tempTokenId = CSPersistenceAPIImpl.getTokenIdForTempToken(tmpTicket, user);
						
						TFAUserDetails tud = new TFAUserDetails();
						
						PushUtil.sendPushNotificationToDevice(request,user,primaryuserDevice.getDeviceToken(),tempTokenId,1,-1,deviceToken,tud);
						
						jsonresp.put("status", "success");
						jsonresp.put("tokenid",String.valueOf(tempTokenId));
					
						response.getWriter().print(jsonresp);
					}
					return;
					
				}
				else
				{
				
				// Status 1 is used when the user may turn TFA off, 3 otherwise. isEdit is read
				// before the change so that an existing setup gets an update mail and keeps its
				// recovery codes.
				int userMFAStatus = Util.isUserAllowedToDisableTFA(user)?1:3;
					boolean isEdit = Util.isTFAEnabled(user);
					if(CSPersistenceAPIImpl.changeTFAPreference(ZUID, userMFAStatus, tfaPref))
					{

						// The activating device is marked verified, primary and unlocked, with
						// tfaPref as its setup mode. Every secondary device is then reset to
						// unverified with setup mode 0, and its PUT carries the
						// exclude.mobile.auth.check attribute.
						UserDevice userDeviceBuilder = UserDevice.newBuilder().setIsVerified(true).setIsPrimary(isPrimaryDevice).setIsLocked(false).setSetupMode(tfaPref).build();
						Accounts.getUserDeviceURI(user.getZaid(), user.getZUID(),deviceToken).PUT(userDeviceBuilder);
						
						URI secDeviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY,false)).build();
						UserDevice[] secondaryDevices = (UserDevice[]) RestProtoUtil.getAllMessages(secDeviceURI);
						
						
						if(secondaryDevices!=null && secondaryDevices.length>0)
						{
							for(UserDevice secondaryDevice : secondaryDevices)
							{
								if(secondaryDevice!=null)
								{
									UserDevice userSecondaryDeviceBuilder = UserDevice.newBuilder().setIsVerified(false).setSetupMode(0).build();
									
									Accounts.getUserDeviceURI(user.getZaid(), user.getZUID(), secondaryDevice.getDeviceToken()).addAttribute("exclude.mobile.auth.check", "true").PUT(userSecondaryDeviceBuilder);
								}
							}
						}
						
				
						
						// After the preference changes, TFA sessions and all other sessions of the
						// user are closed. The current-user cache is cleared so later reads see
						// the new state.
						CSPersistenceAPIImpl.closeAllTFASessions(ZUID);
						jsonresp.put("status", "success");
	
						Util.USERAPI.closeAllSessions(ZUID);
						
						if(!isEdit)
						{
							// Recovery codes are generated only on first activation, not when an
							// existing setup is edited.
							CSPersistenceAPIImpl.generateRecoveryCodes(user);
						}
						
						TicketManager.clearCurrentUserCache();
							
							// Mail and counter failures are only logged and do not change the
							// success response.
							try{
								if(isEdit)
									Util.sendTFAUpdateNotificationMail(request, user);
								else
								{
									Util.sendTFAStatusNotificationMail(request, user, true);
									
									if(tfaPref==2)
									{
										AccountsSetup.getInstance().incrementAuditStats("MFA-SETUP-TOUCHID-SUCCESS");
									}
									else if(tfaPref==3)
									{
										AccountsSetup.getInstance().incrementAuditStats("MFA-SETUP-QR-SUCCESS");
									}
									else if(tfaPref==4)
									{
										AccountsSetup.getInstance().incrementAuditStats("MFA-SETUP-PUSH-SUCCESS");
									}
									else if(tfaPref==5)
									{
										AccountsSetup.getInstance().incrementAuditStats("MFA-SETUP-TOTP-SUCCESS");
									}
								}
							}
							catch(Exception ex)
							{
								LOGGER.log(Level.WARNING,"Error while sending mfa status mail for the ZUID {0}",ZUID);
							}
						
							// Each known mode writes its own completed-setup audit entry; a mode
							// outside these four writes none.
							if(tfaPref == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOUCH_ID)
							{
								LOGGER.log(Level.INFO,"@@@@@@@@@@@@----MFA mode TouchID Activated----@@@@@@@@@@@@@@@@ ::: ");
								CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MODEMFATOUCHID.getValue()+"|"+MFAAuditUpdater.MFAAuditStatus.PRIMARY.getValue()+"|"+MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, userDevice!=null?userDevice.getDeviceName():null, userDevice!=null?userDevice.getDeviceToken():deviceToken, "0", null);
							}
							else if(tfaPref == AccountsConstants.TFAPrefOption.ENABLE_TFA_QR)
							{
								LOGGER.log(Level.INFO,"@@@@@@@@@@@@----MFA mode ScanQR Activated----@@@@@@@@@@@@@@@@ ::: ");
								CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MODEMFAQR.getValue()+"|"+MFAAuditUpdater.MFAAuditStatus.PRIMARY.getValue()+"|"+MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, userDevice!=null?userDevice.getDeviceName():null, userDevice!=null?userDevice.getDeviceToken():deviceToken, "0", null);
							}
							else if(tfaPref == AccountsConstants.TFAPrefOption.ENABLE_TFA_PUSH)
							{
								LOGGER.log(Level.INFO,"@@@@@@@@@@@@----MFA mode PushNotification Activated----@@@@@@@@@@@@@@@@ ::: ");
								CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MODEMFAPUSH.getValue()+"|"+MFAAuditUpdater.MFAAuditStatus.PRIMARY.getValue()+"|"+MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, userDevice!=null?userDevice.getDeviceName():null, userDevice!=null?userDevice.getDeviceToken():deviceToken, "0", null);
							}
							else if(tfaPref == AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP)
							{
								LOGGER.log(Level.INFO,"@@@@@@@@@@@@----MFA mode Time-based OTP Activated----@@@@@@@@@@@@@@@@ ::: ");
								CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), MFAAuditUpdater.MFAAuditStatus.MODEMFATOTP.getValue()+"|"+MFAAuditUpdater.MFAAuditStatus.PRIMARY.getValue()+"|"+MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, userDevice!=null?userDevice.getDeviceName():null, userDevice!=null?userDevice.getDeviceToken():deviceToken, "0", null);
							}
					}
					else
					{
						jsonresp.put("status", "error");
						jsonresp.put("cause", "activation_failed");
						jsonresp.put("message", "Something went wrong while activating mfa");
						response.getWriter().print(jsonresp);
						CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SETUP.getValue(), null, MFAAuditUpdater.MFAAuditStatus.INITIATED_MFA.getValue()+"|"+MFAAuditUpdater.MFAAuditError.ACTIVATION_FAILED.getValue(), userDevice!=null?userDevice.getDeviceName():null, userDevice!=null?userDevice.getDeviceToken():deviceToken, "0", null);
						return;
					}
	
					// Printed only after sessions, codes, mails and audits are done.
					response.getWriter().print(jsonresp);
				}
		
					
				
			}catch(ResourceException e)
				{
				// Each catch logs the failure and answers with a JSON error built by Util from the
				// exception.
				LOGGER.log(Level.WARNING,"Resource Exception while activating MFA ::",e);
				Util.sendJsonExceptionErrorResponse(response, e);
				}
			catch(JSONException e)
			{
				LOGGER.log(Level.WARNING,"JSON Exception while activating MFA ::",e);
				Util.sendJsonExceptionErrorResponse(response, e);
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.WARNING,"Error while activating MFA for the ZUID {0}",ZUID);
				LOGGER.log(Level.WARNING,null,ex);
				Util.sendJsonExceptionErrorResponse(response, ex);
			}
				  
		}
		

	}
	
	
	
	/**
	 * Holds TFAUserDetails per request thread; each thread sees only what was set on it, and get
	 * returns null when nothing was set.
	 */
	private static final ThreadLocal<TFAUserDetails> CURRENT_TFA_USER_DETAILS = new ThreadLocal<TFAUserDetails>();
	
	public static void setCurrentTFAUserDetails(TFAUserDetails userDetails)	{
		CURRENT_TFA_USER_DETAILS.set(userDetails);
	}
	
	public static TFAUserDetails getCurrentTFAUserDetails() {
		return CURRENT_TFA_USER_DETAILS.get();
	}
}
