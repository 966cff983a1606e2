package com.zoho.iam2.rest;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.UserInfo;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.protobuf.Descriptors;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI {

  private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

  public boolean changeUserLocale(String ZUID, String country, String language, String timeZone) throws IAMException {
    AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder();
    if(country != null) {
      userBuilder.setCountryCode(country);
    }
    if(language != null) {
      userBuilder.setLanguageCode(language);
    }
    if(timeZone != null) {
      userBuilder.setTimezone(timeZone);
    }
    RestProtoUtil.PUT(Accounts.getUserURI(IAMUtil.getCurrentUser().getZaid(), ZUID), userBuilder.build());
    return true;
  }

  public boolean changeUserRole(String ZUID, int userRole) throws IAMException {
    RestProtoUtil.PUT(Accounts.getUserURI(IAMUtil.getCurrentUser().getZaid(), ZUID), AccountsProto.Account.User.newBuilder().setUserRole(userRole).build());
    return true;
  }

  public boolean addUserName(String ZUID, String userName) throws IAMException {
    RestProtoUtil.POST(Accounts.getScreenNameURI(IAMUtil.getCurrentUser().getZaid(), ZUID), AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(userName).setIsZohoEmailId(true).build());
    return true;
  }

  public boolean changeUserTFAStatus(String zuid, int tfaStatus) throws IAMException {
    AccountsProto.Account.User.Preference.Builder userpref = AccountsProto.Account.User.Preference.newBuilder().setUserTfaStatus(tfaStatus);
    RestProtoUtil.POSTonPUT(Accounts.getPreferenceURI(IAMUtil.getCurrentUser().getZaid(), zuid), userpref.build());
    return true;
  }

  public boolean updateUserExpiryDays(String zuid, int expiryDays) throws IAMException
  {
      if(expiryDays > 0)
      {
        SystemResourceProto.UserExpiry.Builder uxb = SystemResourceProto.UserExpiry.newBuilder();
        long expiryInMillis = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(expiryDays);
        RestProtoUtil.POSTonPUT(SystemResource.getUserExpiryURI(zuid), uxb.setExpiryTime(expiryInMillis).build());
        return true;
      }
      else
      {
        return RestProtoUtil.DELETE(SystemResource.getUserExpiryURI(zuid));
      }
  }

  public long getUserExpiryTimeInMillis(String zuid) throws IAMException
  {
    if(Util.isValid(zuid)) {
      SystemResourceProto.UserExpiry uex = RestProtoUtil.GET(SystemResource.getUserExpiryURI(zuid));
      if(uex != null) {
        return uex.getExpiryTime();
      }
    }
    return -1;
  }

  @Override
	public boolean addCustomField(String ZUID, VOMap<Object> customFields) throws IAMException
  {
      String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
      AccountsProto.Account.CustomFields[] protoCustomField = RestProtoUtil.GETS(Accounts.getCustomFieldsURI(zaid));

      Map<String, AccountsProto.Account.CustomFields> data = new HashMap<String, AccountsProto.Account.CustomFields>();
      if(protoCustomField != null) {
        for(AccountsProto.Account.CustomFields customField : protoCustomField) {
          data.put(customField.getCustomFieldId(), customField);
        }
      }
      AccountsProto.Account.User.UserCustomField userCField = RestProtoUtil.GET(Accounts.getUserCustomFieldURI(zaid, ZUID));
      Set<String> keys = customFields.keySet();
      for(String key : keys) {
        if(!data.containsKey(key)) {
          AccountsProto.Account.CustomFields.Builder builder = AccountsProto.Account.CustomFields.newBuilder().setCustomFieldId(key).setDataType("string").setNullable(true).setCustomFieldName(key);
          data.put(key, (AccountsProto.Account.CustomFields)RestProtoUtil.GET(RestProtoUtil.POST(Accounts.getCustomFieldsURI(zaid), builder.build())));
        }
        AccountsProto.Account.CustomFields customField = data.get(key);
        Descriptors.FieldDescriptor fieldDescriptor = AccountsProto.Account.User.UserCustomField.getDescriptor().findFieldByName("c_" +customField.getColumnNumber());
        AccountsProto.Account.User.UserCustomField.Builder builder = AccountsProto.Account.User.UserCustomField.newBuilder().setField(fieldDescriptor, customFields.get(key));
        if(userCField != null) {
          RestProtoUtil.PUT(Accounts.getUserCustomFieldURI(zaid, ZUID), builder.build());
        }
        else {
          RestProtoUtil.POST(Accounts.getUserCustomFieldURI(zaid, ZUID), builder.build());
          userCField = RestProtoUtil.GET(Accounts.getUserCustomFieldURI(zaid, ZUID));
        }
      }
      return true;
  }

  public VOMap<String> getCustomFields(String ZUID) throws IAMException
  {
      String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
      if(zaid != null) {
        AccountsProto.Account.CustomFields[] customFields = RestProtoUtil.GETS(Accounts.getCustomFieldsURI(zaid));
        if(customFields != null) {
          AccountsProto.Account.User.UserCustomField userCField = RestProtoUtil.GET(Accounts.getUserCustomFieldURI(zaid, ZUID));
          if(userCField != null) {
            VOMap<String> map = new VOMap<>();
            for(AccountsProto.Account.CustomFields customField : customFields) {
              Descriptors.FieldDescriptor fieldDescriptor = AccountsProto.Account.User.UserCustomField.getDescriptor().findFieldByName("c_" +customField.getColumnNumber());
              if(fieldDescriptor != null  && userCField.hasField(fieldDescriptor)){
                map.put(customField.getCustomFieldName(), (String)userCField.getField(fieldDescriptor));
              }
            }
            return map;
          }
        }
      }
      return null;
  }

  public boolean deleteUser(String ZUID) throws IAMException {
    return deleteUser(IAMUtil.getLong(ZUID));
  }

  public AccountsProto.Account.User.UserPhoto getUserLogo(String zaid, String zid) throws IAMException {
    return RestProtoUtil.GET(Accounts.getUserPhotoURI(zaid, zid));
  }

  public void updateReAuthAttributeInTokenPairDetails(String ticket) {
    try {
      if (Util.isValid(ticket)) {
        AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(IAMUtil.getCurrentUser().getZaid(),Long.valueOf(IAMUtil.getCurrentUser().getZUID()), "_@DOUBLE_SLASH@", ticket).GET();
        String rawADT = userADT.getParent().getToken();
        AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails details = CSPersistenceAPIImpl.getUserTokenPairDetails(IAMUtil.getCurrentUser());
        JSONObject tokenpairDetails = null;
        if(details != null) {
          tokenpairDetails = new JSONObject(details.getDetails());
        } else {
          tokenpairDetails = new JSONObject();
        }
        tokenpairDetails.put("reauth_signin", "true");
        AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tokenPairDetails = AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder().setDetails(tokenpairDetails.toString());
        RestProtoUtil.PUT(Accounts.getUserTokenPairDetailsURI(IAMUtil.getCurrentUser().getZaid(),IAMUtil.getCurrentUser().getZUID(), rawADT), tokenPairDetails.build());
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while updating reauth attribute in token pair details", e);
    }
  }

  @Override
  public boolean _validateTOTPWithUsedTOTP(String zuid, String verificationCode, int timePeriod)
  { 	
  	return true;
  }

  public UserInfo _getUserInfo(String ZUID) throws IAMException
  {
    if(!IAMUtil.isValid(ZUID))
    {
      return null;
    }
    String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
    if(zaid == null)
    {
      return null;
    }
    return ProtoToZliteUtil.toUserInfo((AccountsProto.Account.User.UserInfo) RestProtoUtil.GET(Accounts.getUserInfoURI(zaid, ZUID)));
  }

  public boolean updateUserExtendedInfo(String ZUID, AccountsProto.Account.User.UserExtendedInfo info) throws IAMException
  {

    User user = Util.USERAPI.getUserFromZUID(ZUID);

    if(user == null || user.isGroup())
    {
    	throw new IAMException(IAMException.IAMErrorCode.U101);
    }

    if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, true))
    {
    	throw new IAMException(IAMException.IAMErrorCode.ACL01);
    }

    if(info == null)
    {
    	throw new IAMException(IAMException.IAMErrorCode.Z103);
    }

    try
    {
    	Accounts.getUserExtendedInfoURI(user.getZaid(), user.getZuid()).POSTONPUT(info);
    }
    catch(ResourceException re)
    {
    	throw new IAMException(IAMException.IAMErrorCode.Z101, re);
    }

    return true;

  }

  public boolean updateUsersExtendedInfo(List<String> zuids, AccountsProto.Account.User.UserExtendedInfo info) throws IAMException
  {

    if(zuids.size() > Util.getUsersThreshold())
    {
      throw new IAMException(IAMException.IAMErrorCode.U122);
    }

    List<User> users = Util.USERAPI.getUsersInternal(zuids);
    if(users == null || users.isEmpty())
	  {
	    throw new IAMException(IAMException.IAMErrorCode.U101);
	  }

    Iterator<User> itr = users.iterator();
    while(itr.hasNext())
    {
    	User user = itr.next();
    	if(user.isGroup())
    	{
    		itr.remove();
    	}
    	if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, false))
    	{
    		throw new IAMException(IAMException.IAMErrorCode.ACL01);
    	}
    }

    try
    {
      if(users.isEmpty())
      {
        return false;
      }
      for(User user : users)
      {
        Accounts.getUserExtendedInfoURI(user.getZaid(), user.getZuid()).POSTONPUT(info);
      }
    }
    catch(ResourceException e)
    {
      throw new IAMException(IAMException.IAMErrorCode.Z101, e);
    }

    return true;
  }

  @Override
  public AccountsProto.Account.User.UserExtendedInfo getUserExtendedInfo(String ZUID) throws IAMException
  {
    User user = Util.USERAPI.getUserFromZUID(ZUID);
    if(user == null || user.isGroup())
    {
      return null;
    }
    AccountsProto.Account.User.UserExtendedInfo info = null;
    try
    {
    	info = Accounts.getUserExtendedInfoURI(user.getZaid(), user.getZuid()).GET();
    }
    catch(ResourceException re)
    {
    	throw new IAMException(IAMException.IAMErrorCode.Z101, re);
    }
    return info;
  }

  public VOMap<AccountsProto.Account.User.UserExtendedInfo> getUsersExtendedInfo(List<String> zuids) throws IAMException
  {

	 if(zuids.size() > Util.getUsersThreshold())
	 {
	   throw new IAMException(IAMException.IAMErrorCode.U122);
	 }

	 List<User> users = Util.USERAPI.getUsersInternal(zuids);
	 if(users == null || users.isEmpty())
	 {
	 	return null;
	 }

	 try
	 {
       Criteria crit = new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, zuids).and(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.IN, new String[]{"0", "1"}));
       AccountsProto.Account.User.UserExtendedInfo[] infos = Accounts.getUserExtendedInfoURI(users.get(0).getZaid(), "_@DOUBLE_SLASH@").getQueryString().setCriteria(crit).build().GETS();
       VOMap<AccountsProto.Account.User.UserExtendedInfo> toReturn = new VOMap<>();
       if(infos != null) {
         for(AccountsProto.Account.User.UserExtendedInfo info : infos) {
           toReturn.put(info.getParent().getZuid(), info);
         }
       }
       return toReturn;
	 }
	 catch(ResourceException re)
	 {
	 	throw new IAMException(IAMException.IAMErrorCode.Z101, re);
	 }
  }

  public VOMap<AccountsProto.Account.User.UserExtendedInfo> _getUsersExtendedInfo(List<String> zuids) throws IAMException
  {
    throw new IAMException(IAMException.IAMErrorCode.Z121);
  }

  @Override
  public VOMap<User> _getUsersInternal(String[] userNames) throws IAMException
  {
    if(userNames == null)
    {
      return null;
    }
    if(userNames.length >= Integer.parseInt(AccountsConfiguration.getConfiguration("getusers.api.array.value", "1000")))
    {
      throw new IAMException(IAMException.IAMErrorCode.U122);
    }
    try {
      List<String> userNamesList = new ArrayList(userNames.length);
      List<String> emailsList = new ArrayList(userNames.length);
      Map<String, List<String>> userNameZuidMap = new HashMap<>(userNames.length);

      for(String userName : userNames) {
        if(userName.contains("@")) {
          if(!emailsList.contains(userName)) {
            emailsList.add(userName);
          }
        }
        else {
          if(!userNamesList.contains(userName)) {
            userNamesList.add(userName);
          }
        }
      }
      ArrayList<Long> zuidList = new ArrayList(userNames.length);
      if(userNamesList.size() > 0) {
        Criteria c = new Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME, Criteria.Comparator.IN, (Object[])userNamesList.toArray(new String[userNamesList.size()]));
        AgentResource.UserNameURI usernameuri = AgentResource.getUserNameURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
        AgentResourceProto.ZAID.ZUID.UserName[] userNamesObj = RestProtoUtil.getAllMessages(usernameuri);
        if(userNamesObj != null) {
          for(AgentResourceProto.ZAID.ZUID.UserName userName : userNamesObj) {
            zuidList.add(Util.getLong(userName.getZuid()));
            if(!userNameZuidMap.containsKey(userName.getZuid())) {
              userNameZuidMap.put(userName.getZuid(), new ArrayList<String>());
            }
            userNameZuidMap.get(userName.getZuid()).add(userName.getUserName());
          }
        }
      }
      if(emailsList.size() > 0) {
        Criteria c = new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID, Criteria.Comparator.IN, (Object[])emailsList.toArray(new String[emailsList.size()]));
        AgentResource.EmailURI emailuri = AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
        AgentResourceProto.ZAID.ZUID.Email[] emailObj = RestProtoUtil.getAllMessages(emailuri);
        if(emailObj != null) {
          for(AgentResourceProto.ZAID.ZUID.Email email : emailObj) {
            zuidList.add(Util.getLong(email.getZuid()));
            if(!userNameZuidMap.containsKey(email.getZuid())) {
              userNameZuidMap.put(email.getZuid(), new ArrayList<String>());
            }
            userNameZuidMap.get(email.getZuid()).add(email.getEmailId());
          }
        }
      }
      VOMap<User> voMap = new VOMap<>();
      List<User> users = Util.USERAPI.getUsers(zuidList.toArray(new Long[zuidList.size()]));
      if(users != null) {
        for(User user : users) {
          List<String> unames = userNameZuidMap.get(user.getZuid());
          for(String uname : unames) {
            voMap.put(uname.toLowerCase(), user);
          }
        }
      }
      return voMap;
    }
    catch (Exception ex) {
      if (ex instanceof IAMException) {
        throw (IAMException) ex;
      }
      LOGGER.log(Level.INFO, null, ex);
      throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
    }
  }

  @Override
  public List<User> _getUsers(String[] userNames) throws IAMException
  {
    VOMap<User> users = _getUsersInternal(userNames);
    List<User> toReturn = new ArrayList<>(userNames.length);
    for(String userName : users.keySet()) {
      toReturn.add(users.get(userName));
    }
    return toReturn;
  }

  public List<UserAccount> _getAccounts(long zuid, List<Integer> serviceIds) throws IAMException
  {
    User user = Util.USERAPI.getUser(zuid);

    if(user == null)
    {
      throw new IAMException(IAMException.IAMErrorCode.U102);
    }

    List<UserAccount> accounts = new ArrayList<>();
    HashMap<String, AccountsProto.Account.User.UserServiceDetails> usdmap = null;
    try {
      Criteria crit = new Criteria(Accounts.RESOURCE.USERSERVICEDETAILS.APP_ID,Criteria.Comparator.IN,serviceIds.toArray(new Integer[serviceIds.size()]));
      AccountsProto.Account.User.UserServiceDetails[] serviceDetails = Accounts.getUserServiceDetailsURI(user.getZaid(),zuid).getQueryString().setCriteria(crit).build().GETS();
      if(serviceDetails != null) {
        usdmap = new HashMap<>(serviceDetails.length);
        for(AccountsProto.Account.User.UserServiceDetails usd : serviceDetails) {
          usdmap.put(usd.getAppId(), usd);
        }
      }

      for(Integer serviceId : serviceIds) {
          AccountsProto.Account.User.UserServiceDetails usd =  (usdmap == null) ? null : usdmap.get(String.valueOf(serviceId));
          HashMap<String, Object> accountMap = new HashMap<>(5);
          int active = 1;
          long createdTime = -1;
          if(!user.isActive() && !user.isActiveGroup())
          {
              active = 0;
        	  createdTime= user.getLastModifiedTime();
          }else if(usd != null) {
              active = usd.getIsActive();
              createdTime = usd.getCreatedTime();
          }

          String roleId = ProtoUtil.getUserRoleIds(user, Util.SERVICEAPI.getService(serviceId).getServiceName());
          accountMap.put("SERVICE_ID", serviceId);

          accountMap.put("ZUID", user.getZUID());
          accountMap.put("ROLE_IDS", (roleId == null) ? "" : roleId);
          accountMap.put("CREATED_TIME", createdTime);
          accountMap.put("ACCOUNT_STATUS", active);
          UserAccount ua = new UserAccount(accountMap);
          accounts.add(ua);
      }

    }
    catch (ResourceException e) {
      if (e instanceof IAMException) {
        throw (IAMException) e;
      }
      throw new IAMException(IAMException.IAMErrorCode.Z101, e);
    }

    return accounts;
  }

  @Override
  public long getFailureAuditCount(String usecase, String ZUID, String startTime, String endTime) throws IAMException
  {
     return -1;
  }

  @Override
  public String getLastFailedAuditTime(String usecase, String ZUID) throws IAMException
  {
    return null;
  }

  @Override
  public void addLastFailureAudit(String usecase, String ZUID, String failedTime, long validity) throws IAMException
  {
    return;
  }

  @Override
  public void resetFailureAttempts(String usecase, String ZUID) throws IAMException
  {
    return;
  }

  
  @Override
  public void releaseSigninFailureLock(String ZUID) throws IAMException
  {
	String zaid = Util.USERAPI.getZAIDFromZUID(ZUID);
	if(IAMUtil.isValid(zaid))
	{
	  AccountsProto.Account.User.UserExtendedInfo.Builder aub = AccountsProto.Account.User.UserExtendedInfo.newBuilder().setLockedUntil(-1l);
      RestProtoUtil.POSTonPUT(Accounts.getUserExtendedInfoURI(zaid, ZUID),aub.build());
	}
  }
}
