/*
 * Decides whether the user behind a ticket may call an IAM API method, based on the user's roles,
 * the method's access-control annotation and the call's arguments. isAccessAllowed first lets
 * through IAM administrators and any class that isAclRequired does not match. It then takes the
 * first annotation found on the method, its class or the class's first interface. The annotation's
 * args codes map each argument to a target user, org or group, and its roles codes are tried in
 * turn against those targets. The outcome is true, false, or an IAMException for admin-only
 * annotations and for failed admin-style checks.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.AccessControlMetaData;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.UserEmail;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides the methods to check whether a user is allowed to access the IAM APIs
 */
public class APIAccessControlUtil {

    static final Logger logger = Logger.getLogger(APIAccessControlUtil.class.getName());

    /**
     * Returns true on the first check that passes. Otherwise it returns false, or throws ACL01
     * when the annotation name contains admin. A null ticket, a missing interface method or an
     * argument of the wrong type raises a runtime exception inside the try, which is logged and
     * yields false.
     */
    public static boolean isAccessAllowed(Method method, Object args[], Ticket ticketUser) throws IAMException {
        logger.log(Level.FINE, "method  {0} ", method);
        try {
            List roles = null;
            if (IAMUtil.isValid(ticketUser.getRoles())) {
                // Roles arrive as a comma-separated string. An IAMAdmininistrator entry grants
                // every method before any annotation is read.
                roles = Util.getStringAsList(ticketUser.getRoles(), ",");
                roles = (roles == null) ? (new ArrayList()) : roles;
                logger.log(Level.FINE, "User Roles {0} ", roles);
                if (roles.contains("IAMAdmininistrator")) {
                    logger.log(Level.FINE, "IAM_ADMIN_ROLE Check ok for {0} ", ticketUser.getZUID());
                    return true;
                }
            }
            Class cl = method.getDeclaringClass();
            logger.log(Level.FINE, "Class  {0} ", cl.getSimpleName());
            // A declaring class whose simple name contains none of the aclIfcs names needs no
            // check at all.
            if (!APIAccessControlUtil.isAclRequired(cl.getSimpleName())) {
                return true;
            }
            boolean isSearchAPI = (cl.getSimpleName().indexOf("SearchAPI") != -1);
            int[] metaRoles = null;
            int[] metaArgs = null;
            String annotationName = null;
            Annotation[] ans;
            // Search API methods are allowed here. args[0] is read only for logging, so a null or
            // empty args array ends in the generic catch and returns false.
            if (isSearchAPI) {
                logger.log(Level.FINE, "No annotations for the search statement {0}.", args[0]);
                return true;
            }
            // Lookup order is the method, then the declaring class, then one interface. Only the
            // first non-empty annotation array found is used.
            ans = method.getAnnotations();
            if (ans == null || ans.length == 0) {
                logger.log(Level.FINE, "No annotations for class method {0}. Check class", method.toString());
                ans = cl.getAnnotations();
            }
            if (ans == null || ans.length == 0) {
                logger.log(Level.FINE, "No annotations for method {0} . Check interfaces Implemented", method.toString());
                Class[] interfaces = cl.getInterfaces();
                // Only the first interface is examined, because the loop always breaks after it.
                // An interface outside aclIfcs allows the call.
                for (Class ifc : interfaces) {
                    logger.log(Level.FINE, "Check super Interface  {0} ", ifc);
                    if (!APIAccessControlUtil.isAclRequired(ifc.getSimpleName())) {
                        return true;
                    }
                    // getMethod throws NoSuchMethodException when the interface has no public
                    // method with this signature. That lands in the generic catch, and the result
                    // is false.
                    Method superMethod = ifc.getMethod(method.getName(), method.getParameterTypes());
                    if (superMethod != null) {
                        ans = superMethod.getAnnotations();
                        if (ans == null || ans.length == 0) {
                            logger.log(Level.FINE, "No annotations for super interface method {0} . Check super interface class", superMethod.toString());
                            ans = ifc.getAnnotations();
                        }
                    }
                    break;
                }
            }
            if (ans == null || ans.length == 0) {
                logger.log(Level.FINE, "No annotations for method {0}", method.toString());
                return true;
            }
            // Only the first annotation counts; any others on the same element are ignored.
            Annotation an = ans[0];
            logger.log(Level.FINE, "Annotation  {0} ", an.toString());
            logger.log(Level.FINE, "Annotation Class {0} ", an.annotationType().getSimpleName());
            annotationName = an.annotationType().getSimpleName();
            if (annotationName.equals("tobeanalyzed") || annotationName.equals("skipaccesscheck")) {
                logger.log(Level.FINE, "Skip Access Control Check as method is annotated as : {0} ", annotationName);
                return true;
            }
            // IAM administrators have already returned above, so an admin-only annotation here
            // always refuses with ACL01.
            if (annotationName.equals("iamadmin") || annotationName.equals("iamadmin1")) {
                logger.log(Level.FINE, "Access Control Check FAILED as method is allowed only for IAMAdmin : {0} ", annotationName);
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
            // Each recognised annotation type supplies roles, the codes of the checks to try, and
            // args, one code per leading method argument that says how to read it.
            if (annotationName.equals("useradmin")) {
                AccessControlMetaData.useradmin metadata = (AccessControlMetaData.useradmin) an;
                metaRoles = metadata.roles();
                metaArgs = metadata.args();
            } else if (annotationName.equals("userdefault")) {
                AccessControlMetaData.userdefault metadata = (AccessControlMetaData.userdefault) an;
                metaRoles = metadata.roles();
                metaArgs = metadata.args();
            } else if (annotationName.equals("usercustom")) {
                AccessControlMetaData.usercustom metadata = (AccessControlMetaData.usercustom) an;
                metaRoles = metadata.roles();
                metaArgs = metadata.args();
            } else if (annotationName.equals("orgadmin")) {
                AccessControlMetaData.orgadmin metadata = (AccessControlMetaData.orgadmin) an;
                metaRoles = metadata.roles();
                metaArgs = metadata.args();
            } else if (annotationName.equals("orgadmincustom")) {
                AccessControlMetaData.orgadmincustom metadata = (AccessControlMetaData.orgadmincustom) an;
                metaRoles = metadata.roles();
                metaArgs = metadata.args();
            } else if (annotationName.equals("orgmembercustom")) {
                AccessControlMetaData.orgmembercustom metadata = (AccessControlMetaData.orgmembercustom) an;
                metaRoles = metadata.roles();
                metaArgs = metadata.args();
            } else if (annotationName.equals("orgusercustom")) {
                AccessControlMetaData.orgusercustom metadata = (AccessControlMetaData.orgusercustom) an;
                metaRoles = metadata.roles();
                metaArgs = metadata.args();
            } else if (annotationName.equals("groupadmin")) {
                AccessControlMetaData.groupadmin metadata = (AccessControlMetaData.groupadmin) an;
                metaRoles = metadata.roles();
                metaArgs = metadata.args();
            } else if (annotationName.equals("groupadmincustom")) {
                AccessControlMetaData.groupadmincustom metadata = (AccessControlMetaData.groupadmincustom) an;
                metaRoles = metadata.roles();
                metaArgs = metadata.args();
            } else if (annotationName.equals("groupmembercustom")) {
                AccessControlMetaData.groupmembercustom metadata = (AccessControlMetaData.groupmembercustom) an;
                metaRoles = metadata.roles();
                metaArgs = metadata.args();
            } else if (annotationName.equals("groupusercustom")) {
                AccessControlMetaData.groupusercustom metadata = (AccessControlMetaData.groupusercustom) an;
                metaRoles = metadata.roles();
                metaArgs = metadata.args();
            }
            // -1 marks a target that was not supplied, and the role checks treat -1 as no
            // constraint.
            long targetZuid = -1L, targetZoid = -1L, targetZgid = -1L;
            UserEmail tmpEmail = null;
            OrgDomain orgDomain = null;
            Group targetGroup = null;
            Org org = null;
            long targetUserZoid = -1L;
            if (isSearchAPI) {
                args = (Object[]) args[(args.length - 1)];
            }
            // metaArgs.length is evaluated here. An annotation name that matches none of the
            // branches above leaves metaArgs null, which ends in the generic catch and returns
            // false.
            logger.log(Level.FINE, "Args len {0} MetaArgs len {1} ", new Object[]{args.length, metaArgs.length});
            // Codes pair with arguments by position. The method may have more arguments than
            // codes, and the extras are ignored, but it may not have fewer.
            if (metaArgs != null && args != null && metaArgs.length > 0 && args.length >= metaArgs.length) {
                for (int i = 0; i < metaArgs.length; i++) {
                    // A null argument leaves its target as it was instead of failing.
                    if (args[i] == null) {
                        logger.log(Level.WARNING, "NULL Argument passed : Method : {0} defined metaArg {1}", new Object[]{method, metaArgs[i]});
                        continue;
                    }
                    // Codes 1 and 2 are a user or org id given as a Long, and 3 is a UserEmail.
                    // Code 4 is a string looked up as an email, 7 and 8 are strings looked up as
                    // an org domain or org, and 9 is a group id whose group is also fetched. A
                    // later argument overwrites an earlier one of the same kind, and a lookup
                    // returning null leaves the target unchanged.
                    switch (metaArgs[i]) {
                        case -1: {
                            break;
                        }
                        case 1: {
                            targetZuid = (Long) args[i];
                            break;
                        }
                        case 2: {
                            targetZoid = (Long) args[i];
                            break;
                        }
                        case 3: {
                            targetZuid = ((UserEmail) args[i]).getZUID();
                            break;
                        }
                        case 4: {
                            tmpEmail = Util.USERAPI.getEmail(args[i].toString());
                            if (tmpEmail == null) {
                                break;
                            }
                            targetZuid = tmpEmail.getZUID();
                            break;
                        }
                        case 7: {
                            orgDomain = Util.ORGAPI.getOrgDomain(args[i].toString());
                            if (orgDomain == null) {
                                break;
                            }
                            targetZoid = orgDomain.getZOID();
                            break;
                        }
                        case 8: {
                            org = Util.ORGAPI.getOrg(args[i].toString());
                            if (org == null) {
                                break;
                            }
                            targetZoid = org.getZOID();
                            break;
                        }
                        case 9: {
                            targetZgid = (Long) args[i];
                            targetGroup = Util.GROUPAPI.getGroup(targetZgid);
                            break;
                        }
                        default: {
                            logger.log(Level.WARNING, "Invalid meta args / args  :  metaArg {0} arg class {1} arg value {2}", new Object[]{metaArgs[i], args[i].getClass().getName(), args[i].toString()});
                            break;
                        }
                    }
                    logger.log(Level.FINE, "metaArg {0} arg class {1} arg value {2}", new Object[]{metaArgs[i], args[i].getClass().getName(), args[i].toString()});
                }
                logger.log(Level.FINE, "TicketUser ZUID : {0} targetZUID {1}", new Object[]{ticketUser.getZUID(), targetZuid});
                logger.log(Level.FINE, "ticketUserZOID {0} targetZOID{1} ", new Object[]{ticketUser.getZOID(), targetZoid});
                logger.log(Level.FINE, "IAM_ADMIN_ROLE Not present for user {0} ", ticketUser.getZUID());
                // Roles are tried in annotation order, and the first one that passes returns true.
                // Role 1 never grants access on its own.
                for (int role : metaRoles) {
                    logger.log(Level.FINE, "Check if AccessAllowed for MetaRole {0} ", role);
                    switch (role) {
                        case 1: {
                            break;
                        }
                        case 2: {
                            // The self check passes only when the target user is the caller, for
                            // example caller 42 acting on argument 42L.
                            if (ticketUser.getZUID() == targetZuid) {
                                logger.log(Level.FINE, "SELF ROLE :  Check ok for {0} ", ticketUser.getZUID());
                                return true;
                            }
                            logger.log(Level.FINE, "SELF ROLE :  Check Failed for {0} ", ticketUser.getZUID());
                            break;
                        }
                        case 3: {
                            // The target user's org is fetched once and reused by roles 3 and 4.
                            // It is fetched even when targetZuid is still -1.
                            if (targetUserZoid == -1L) {
                                targetUserZoid = Util.USERAPI.getZOID(targetZuid);
                            }
                            // All three parts must hold for an org admin. The target user, if any,
                            // must be in the caller's org, or have no org while an org argument is
                            // given. The target org, if any, must be the caller's. The target
                            // group, if any, must have been found and belong to the caller's org.
                            // Example: with caller org 10, a target user in org 10 and no org or
                            // group argument, the check passes.
                            if (ticketUser.isOrgAdmin() && (targetZuid == -1L || (targetUserZoid == -1L && targetZoid != -1L) || ticketUser.getZOID() == targetUserZoid)
                                    && (targetZoid == -1L || ticketUser.getZOID() == targetZoid)
                                    && (targetZgid == -1L || (targetGroup != null && ticketUser.getZOID() == targetGroup.getZOID()))) {
                                logger.log(Level.FINE, "ORG_ADMIN_ROLE : Check ok for {0} ", ticketUser.getZUID());
                                return true;
                            }
                            logger.log(Level.FINE, "ORG_ADMIN_ROLE : Check Failed for {0} ", ticketUser.getZUID());
                            break;
                        }
                        case 4: {
                            if (targetUserZoid == -1L) {
                                targetUserZoid = Util.USERAPI.getZOID(targetZuid);
                            }
                            // The same org test, without the admin flag or the group condition:
                            // caller org 10 with target org 10 passes, while target org 11 fails.
                            if ((targetZuid == -1L || ticketUser.getZOID() == targetUserZoid) && (targetZoid == -1L || ticketUser.getZOID() == targetZoid)) {
                                logger.log(Level.FINE, "ORG_MEMBER_ROLE : Check ok for {0} ", ticketUser.getZUID());
                                return true;
                            }
                            logger.log(Level.FINE, "ORG_MEMBER_ROLE : Check Failed for {0} ", ticketUser.getZUID());
                            break;
                        }
                        case 5: {
                            // Group roles need argument code 9 to have resolved a group; without
                            // one they always fail.
                            if (targetGroup != null && targetGroup.isGroupAdmin(ticketUser.getZUID())) {
                                logger.log(Level.FINE, "GROUP_ADMIN_ROLE : Check ok for {0} ", ticketUser.getZUID());
                                return true;
                            }
                            logger.log(Level.FINE, "GROUP_ADMIN_ROLE : Check Failed for {0} ", ticketUser.getZUID());
                            break;
                        }
                        case 6: {
                            if (targetGroup != null && targetGroup.isGroupMember(ticketUser.getZUID())) {
                                logger.log(Level.FINE, "GROUP_MEMBER_ROLE : Check ok for {0} ", ticketUser.getZUID());
                                return true;
                            }
                            logger.log(Level.FINE, "GROUP_MEMBER_ROLE : Check Failed for {0} ", ticketUser.getZUID());
                            break;
                        }
                        default: {
                            logger.log(Level.WARNING, "Invalid ROLE  {0}", role);
                            break;
                        }
                    }
                }
            } else {
                // When the codes and arguments don't line up, no role is tried, so the result
                // depends only on the annotation name below.
                logger.log(Level.WARNING, "Invalid meta args / args match {0}", method);
            }
            // Reached when no role passed. Annotations whose names contain admin, such as orgadmin
            // or groupadmincustom, throw ACL01, while the member, user and default ones return
            // false.
            if (annotationName.indexOf("admin") != -1) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
        } catch (IAMException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "" + method, e);
        }
        return false;
    }

    /**
     * Substrings matched against simple class and interface names. The array is public and not
     * final, so a change to it is seen by every caller.
     */
    public static String[] aclIfcs = {"UserAPI", "OrgAPI", "GroupAPI", "CryptoAPI", "SearchAPI", "UserProvisioningAPI", "OrgProvisioningAPI"};

    /**
     * Matches by containment, so a name such as UserAPIImpl counts. A null name, or one with no
     * match, returns false.
     */
    public static boolean isAclRequired(String ifcName) {
        if (ifcName != null) {
            for (String aclIfc : aclIfcs) {
                if (ifcName.indexOf(aclIfc) != -1) {
                    return true;
                }
            }
        }
        return false;
    }
}
