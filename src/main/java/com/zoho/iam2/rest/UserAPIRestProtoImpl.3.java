package com.zoho.iam2.rest;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.UserServiceAuditUpdater;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.Criteria;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI {

    private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());


    boolean authenticateUser(User user, String password) {
        if (!IAMUtil.isValid(password)) {
            return false;
        }
        return ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password);
    }

    public boolean changePassword(long ZUID, String oldPassword, String newPassword) throws IAMException {
        User user = IAMUtil.getCurrentUser();
        if (user != null && user.getZUID() == ZUID) {
            if(user.isActive())
            {
                return CSPersistenceAPIImpl.changePassword(user, oldPassword, newPassword, true);
            }
        } else {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }    
        return false;
    }
    
    @Override
    public boolean changeAlwaysSecure(long ZUID, boolean secure) throws IAMException {
        AccountsProto.Account.User user = RestProtoUtil.getUserByZUID("" + ZUID);
        if (user != null && 
           (user.getUserStatus() != 5 && user.getUserStatus() != 2)   
                && !(!Util.USERAPI.isOrgUser(ZUID) ^ (Util.AUTHAPI.isUserAllowed(ZUID, OrgPolicy.Policy.ALWAYS_SECURE_ACCESS.getName())) )) {
            String zaid = user.getParent().getZaid();
            Accounts.PreferenceURI prefuri = Accounts.getPreferenceURI(zaid,ZUID);
            AccountsProto.Account.User.Preference p = AccountsProto.Account.User.Preference.newBuilder().setAlwaysSecure(secure).build();
            RestProtoUtil.POSTonPUT(prefuri, p);
            return true;
        }
        return false;
    }
    
    @Override
    public boolean changeIdentityProvider(long ZUID, int provider) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
        if (zaid != null){
            AccountsProto.Account.User user = AccountsProto.Account.User.newBuilder().setIdp(provider).build();
            RestProtoUtil.PUT(Accounts.getUserURI(zaid, ZUID), user);
            return true;
        }
        return false;
    }
    
    public boolean changeProfile(long ZUID, String fName, String lName, String displayName, String skypeId, int gender) throws IAMException {
		int profile  = changeProfile1 ( ZUID,fName,lName,displayName,skypeId,gender,false,-1);
		if(profile >= 0) {
            return true;
    	}
		return false;
    }
    
    @Override
    public boolean changeProfile(long ZUID, String fullName, String displayName, String skypeId, int gender) throws IAMException {
    	int profile = changeProfile1 ( ZUID,fullName,null,displayName,skypeId,gender,true,-1);
    	if(profile >= 0) {
    		return true;
    	}
		return false;
    }
    
    public boolean changeProfile(long ZUID, String fName, String lName, String displayName, String skypeId, int gender,long dateofbirth) throws IAMException {
		int profileStatus  = changeProfile1 ( ZUID,fName,lName,displayName,skypeId,gender,false,dateofbirth);
		if(profileStatus >= 0) {
            return true;
    	}
		return false;
    }

    // Returns -1 if the user is missing or inactive, 1 if nothing changed and 0 after an update
	public int changeProfile1(long ZUID, String fName, String lName, String displayName, String skypeId, int gender , boolean isFullname,long dateofbirth) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        if (user == null || !user.isActive()) {
            return -1;
        }
        User currentUser = IAMUtil.getCurrentUser();
        if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        boolean isFulNameChanged = false;
        String userFirstName = isFullname ? user.getFullName() : user.getFirstName();
        isFulNameChanged = !fName.equals(userFirstName) || (lName != null && !lName.equals(user.getLastName()));
        if (user.getZOID() != -1L && isFulNameChanged && currentUser != null) {
        	Org org = Util.ORGAPI.getOrg(user.getZOID());
        	OrgPolicy policy = Util.ORGAPI.getOrgPolicy(org.getZOID());
        	if (!IAMUtil.checkPolicy(currentUser, org, policy, OrgPolicy.Policy.CHANGE_FULL_NAME.getName())) {
        		 throw new IAMException(IAMException.IAMErrorCode.U119);
        	}
        }
        if (!isProfileChanged(user, fName, lName, displayName, gender, skypeId, isFullname)) {
            return 1;
        }
        String zaid = user.getZaid();
        Accounts.UserURI uuri = Accounts.getUserURI(zaid,ZUID);
        uuri.addAttribute("X_FWD_IAM2_API" , "true");
        AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder()
                .setGender(ProtoConverterUtil.getUserGender(gender));
        if (isFullname) {
            if (IAMUtil.isValid(fName) && !fName.equals(user.getFullName())) {
                RestProtoUtil.setName(uB, fName);
            }
        } else {
            if (IAMUtil.isValid(fName) && !fName.equals(user.getFirstName())) {
                uB.setFirstName(fName);
            }
            if (IAMUtil.isValid(lName) && !lName.equals(user.getLastName())) {
                uB.setLastName(lName);
            }
        }
        uB.setDisplayName(displayName)
                .setSkypeId(skypeId);
        if(dateofbirth != -1) {
        	uB.setDateOfBirth(dateofbirth);
        }
        RestProtoUtil.PUT(uuri, uB.build());
        return 0;
    }

    private boolean isLocaleChanged(User user, String country, String lang, String tzone) {
        boolean changed = true;
        try {
            if (compare(user.getCountry(), country.trim()) && compare(user.getLanguage(), lang.trim()) && compare(user.getTimezone(), tzone)) {
                changed = false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, null, e);
        }
        return changed;
    }

    private boolean isProfileChanged(User user, String fName, String lName, String displayName, int gender, String skypeId,boolean isFullname) {
        boolean changed = true;
        try {
            if (compare(isFullname ? user.getFullName() : user.getFirstName(), fName.trim()) && compare(user.getDisplayName(), displayName.trim()) && (user.getGender() == gender) && compare(user.getSkypeId(), skypeId) && compare(user.getLastName(), lName.trim())) {
                changed = false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, null, e);
        }
        return changed;
    }

    private boolean compare(String dbvalue, String requestValue) {
        if ((dbvalue != null && !dbvalue.isEmpty()) || (requestValue != null && !requestValue.isEmpty())) {
            if (dbvalue != null && dbvalue.equals(requestValue)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
    
    @Override
    public boolean changeUserRole(long ZUID, int userRole) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        String zuidStr = String.valueOf(ZUID);
        if (user == null) {
            return false;
        }
        String zaid = user.getZaid();
        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, true)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        if(user.isClosed()){
            throw new IAMException(IAMException.IAMErrorCode.U127);
        }
        Accounts.UserURI uuri = Accounts.getUserURI(zaid,ZUID);
        AccountsProto.Account.User u = (AccountsProto.Account.User) RestProtoUtil.GET(uuri);
        if (u == null) {
            return false;
        }
        if (user.isActive() || !user.isClosed() && userRole == 0) {
            u = AccountsProto.Account.User.newBuilder().setUserRole(userRole).build();
        } else {
            return false;
        }
        RestProtoUtil.PUT(uuri, u);
        RedisMessageInterface.notifyUserTicketClear(zuidStr);
        return true;
    }
    
    public boolean changeUsersRole(long zoid, Long[] zuids, int userRole) throws IAMException {
        if (zuids.length > 500) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
    	User currentUser = IAMUtil.getCurrentUser();
        if(currentUser != null && (currentUser.isOrgAdmin()) && (zoid == currentUser.getZOID()) && userRole != 2) {
            Accounts.UserURI userURI = Accounts.getUserURI(zoid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, (Object[]) zuids)).build();
            RestProtoUtil.PUT(userURI, AccountsProto.Account.User.newBuilder().setUserRole(userRole).build());
            try {
                for(Long zuid : zuids) {
                    String zuidStr = String.valueOf(zuid);
                    AccountsSetup.getInstance().notifyLanguageChange(zuidStr,"");
                    RedisMessageInterface.notifyUserTicketClear(zuidStr);
                }
            }catch(Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
            return true;
        } else {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
    }
    
    @Override
    public boolean changeEmailStatusInternal(String emailid, int status) throws IAMException{
        return changeEmailStatus1( emailid,  status);
    }
    
    public boolean changeEmailStatus(String emailid, int status) throws IAMException{
        User apiUser = Util.USERAPI.getUser(emailid);
        UserEmail ue =  apiUser != null ? apiUser.getEmail(emailid) : null;
        if (ue == null) {
            return false;
        }
        if (apiUser.isClosed()){
        	throw new IAMException(IAMException.IAMErrorCode.U127);
        }
        if ((ue.getStatus() == 3 || ue.getStatus() == 4) && (status == 1 || status == 2)){
            LOGGER.log(Level.INFO, "Email Confirmation called in changeEmailStatus + Zuid : ", apiUser.getZUID());
            if("false".equals(AccountsConfiguration.getConfiguration("disable.apierror.changeEmailStatus", "true"))){     //No I18N
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
        }
        return changeEmailStatus1( emailid,  status);
    }

    public boolean changeEmailStatus1(String emailid, int status) throws IAMException {
        boolean notify = false;
        User apiUser = Util.USERAPI.getUser(emailid);
        UserEmail ue =  apiUser != null ? apiUser.getEmail(emailid) : null;
        if (ue == null) {
            return false;
        }
        if(status == 1 || status == 3) {
            notify = !ue.isPrimary();
        }
        Boolean isPrimary = null;
        Boolean isVerified = null;
        Boolean isLoginName = null;
        switch (status) {
            case 0:
                isLoginName = true;
                break;
            case 1:
                isPrimary = true;
                isVerified = true;
                break;
            case 2:
                isPrimary = false;
                isVerified = true;
                break;
            case 3:
                isPrimary = true;
                isVerified = false;
                break;
            case 4:
                isPrimary = false;
                isVerified = false;
                break;
            case 5:
            case 99:
                isLoginName = false;
                break;
            default:
                break;
        }

        User currentUser = IAMUtil.getCurrentUser();
        if (isPrimary != null && isVerified != null) {
            if (currentUser != null && !checkEmailPolicy(apiUser, isPrimary)) {
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }
            Accounts.UserEmailURI euri = Accounts.getUserEmailURI(apiUser.getZaid(), ue.getZUID(), emailid);
            euri.addAttribute("X_FWD_IAM2_API" , "true");
            RestProtoUtil.PUT(euri, AccountsProto.Account.User.UserEmail.newBuilder()
                    .setIsPrimary(isPrimary)
                    .setIsVerified(isVerified)
                    .build());
        }
        if (isLoginName != null) {
            if (currentUser != null && CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation() && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(apiUser, true, false) ) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            RestProtoUtil.PUT(Accounts.getScreenNameURI(apiUser.getZaid(), ue.getZUID(), emailid), AccountsProto.Account.User.ScreenName.newBuilder().setIsLoginName(isLoginName).build());
        }
        if(notify) {
            CSPersistenceAPIImpl.notifyEmailChange(emailid);
        }
        try{
            AccountsSetup.getInstance().notifyLanguageChange( ue.getZUID()+"","");
            RedisMessageInterface.notifyUserTicketClear(ue.getZUID()+"");
        }
        catch(Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return true;
    }
    
    public boolean confirmEmailAddress(long ZUID, String emailAddress) throws IAMException {
        User apiUser = Util.USERAPI.getUser(ZUID);
        if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(apiUser, false, false)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        UserEmail email = apiUser.getEmail(emailAddress);
        if (email == null) {
            throw new IAMException(IAMException.IAMErrorCode.U102);
        }
        if (email.isConfirmed()) {
            return true;
        }
        String zaid = apiUser.getZaid();
        Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(zaid,ZUID,emailAddress);
        AccountsProto.Account.User.UserEmail e = (AccountsProto.Account.User.UserEmail)RestProtoUtil.GET(emailuri);
        if (e == null) {
            return false;
        }
        e = AccountsProto.Account.User.UserEmail.newBuilder().mergeFrom(e).setIsPrimary(email.isPrimary()).setIsVerified(true).build();
        RestProtoUtil.PUT(emailuri, e);
        return true;
    }
    
    public boolean changeEmailStatus(long ZUID, String emailid, boolean isPrimary, boolean isConfirmed) throws IAMException {
        String zuidStr = String.valueOf(ZUID);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if (zaid == null) {
            return false;
        }
        User currentUser = IAMUtil.getCurrentUser();
        if (currentUser != null && !checkEmailPolicy(Util.USERAPI.getUser(ZUID), isPrimary)) {
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
        Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(zaid,ZUID,emailid);
        AccountsProto.Account.User.UserEmail e = (AccountsProto.Account.User.UserEmail)RestProtoUtil.GET(emailuri);
        if (e == null) {
            return false;
        }
        emailuri.addAttribute("X_FWD_IAM2_API" , "true");
        e = AccountsProto.Account.User.UserEmail.newBuilder().mergeFrom(e).setIsPrimary(isPrimary).setIsVerified(isConfirmed).build();
        RestProtoUtil.PUT(emailuri, e);
		try{
            AccountsSetup.getInstance().notifyLanguageChange(zuidStr,"");
            RedisMessageInterface.notifyUserTicketClear(zuidStr);
        }
        catch(Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return true;
    }
    
    
    public boolean changePrimaryEmail(long ZUID, String emailAddress) throws IAMException {
        if (!IAMUtil.isValidEmailId(emailAddress)) {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }
        boolean result = false;
        User user = Util.USERAPI.getUser(ZUID);
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if (!checkEmailPolicy(user, true)) {
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
        UserEmail primaryEmail = user.getEmail(user.getPrimaryEmail());
        UserEmail email = user.getEmail(emailAddress);
        boolean isConfirmed = computeEmailStatus(user, emailAddress, true, email!=null?email.isConfirmed():false);
        if (email == null) {
            result = addEmail(ZUID, emailAddress, false, true);
        } else {
            if (isConfirmed) {
                if(primaryEmail.getEmailId().equalsIgnoreCase(emailAddress)) {
                    return true;
                }
                result = changeEmailStatus(ZUID, emailAddress, true, true);
            }
        }
        if(result)
        {
        	try{
                AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID),"");
                RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
            }
            catch(Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
        	 CSPersistenceAPIImpl.notifyEmailChange(emailAddress);
        }
        return result;
    }
    
    @Override
    public boolean createAccount(String emailId, String servicename, String[] roles, boolean notifyservice) throws IAMException {
        User user = Util.USERAPI.getUser(emailId);
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U102);
        }
        Service service = Util.SERVICEAPI.getService(servicename);
        if (service == null) {
            throw new IAMException(IAMException.IAMErrorCode.S101);
        }
        if (roles != null && roles.length > 0) {
            for(String role : roles) {
                RestProtoUtil.POST(AppResource.getUserSystemRolesURI(servicename, role), 
                        AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setZuid(String.valueOf(user.getZUID())).build());
            }
        }
        return true;
    }
    
    @Override
    public boolean createAccount(long ZUID, int serviceId) throws IAMException {
        return createAccount(ZUID, serviceId, 1);
    }
    
    @Override
    public boolean createAccount(long ZUID, int serviceId, int status) throws IAMException {
        if(status == 0) {
                return RestProtoUtil.createAccount(ZUID, serviceId, status);
        }
        UserServiceAuditUpdater.enQueue(ZUID, serviceId, System.currentTimeMillis(), " 127.0.0.1 ".trim());
        return true;
    }
    
    public boolean deleteAllowedIPRangeForUser(long ZUID, Long fromIpRange, Long toIpRange) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        String fromIp = IPUtil.IP_STRING(fromIpRange);
        Accounts.UserAuthorizedIpURI authipuri = Accounts.getUserAuthorizedIpURI(user.getZaid(), ZUID, fromIp);
        if (toIpRange != null && toIpRange != -1) {
            String toIp = IPUtil.IP_STRING(toIpRange);
            authipuri = authipuri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERAUTHORIZEDIP.TO_IP, toIp)).build();
        }
        return RestProtoUtil.DELETE(authipuri);
    }
    
    @Override
    public boolean deleteEmail(String emailId) throws IAMException {
        User apiUser = Util.USERAPI.getUser(emailId);
        if (apiUser == null) {
                throw new IAMException(IAMException.IAMErrorCode.U102);
        }
        if (CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation() && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(apiUser, true, true)) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        if(apiUser.getEmail(emailId).isConfirmed() && CSPersistenceAPIImpl.isEmailHostedInMail(emailId)) {
        	throw new IAMException(IAMException.IAMErrorCode.DHE101);
        }
        if(apiUser.getEmail(emailId).isPrimary()) {
        	if(apiUser.getUserStatus() == 3  ||apiUser.getUserStatus() == 4 ) {
        		LOGGER.log(Level.INFO, "Group delete Email for zuid : {0} Status : {1}", new Object[] {apiUser.getZUID(),apiUser.getUserStatus()});
        	}
        	else {
        		throw new IAMException(IAMException.IAMErrorCode.U140);
        	}
        }
        CSPersistenceAPIImpl.deleteOpenIdEmail(apiUser.getZUID(),emailId);
        Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(apiUser.getZaid(), apiUser.getZUID(), emailId);
        return RestProtoUtil.DELETE(emailuri);
    }
    
    @Override
    public boolean deleteUser(long ZUID) throws IAMException {
        if(IAMUtil.getCurrentUser().getZUID() != ZUID) {
            return closeUserAccount(ZUID, "", "");
        }
        return false;
    }
        
    @Override
    public boolean closeUserAccount(long ZUID, String reason, String comment) throws IAMException {
    	return closeUserAccount(ZUID, reason, comment,false);
    }

}
