/*
 * Decides whether a request may act on a resource by checking ACPs (access control records keyed
 * by resource type and resource id) and their ordered ACEs against the requester's ids.
 * doAccessControlCheck is the entry point. It turns the HTTP method into a Privilege, looks for an
 * ACP on the instance, on every instance, or on the whole type, falls back to reference-account
 * copies, and climbs to parent resources named in the URI before it throws. processSimpleAccess
 * evaluates one ACP, and getInheritedACPs walks the account-resource hierarchy for inherited
 * grants. Results also leave state behind: the per-resource ACData from DBUtil receives row
 * criteria and column lists, and the caller's allowedZidList gathers ids that would have granted
 * access, which become role names in the denial message.
 */
package com.zoho.accounts.agent;

import com.adventnet.ds.query.Column;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.ACPURI;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.ACP;
import com.zoho.accounts.AccountsProto.Account.AppAccount.ACP.ACE;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AccountResource;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.accounts.AccountsProto.Account.Group.GroupMember;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto.App.Role;
import com.zoho.accounts.HierarchyUtil;
import com.zoho.data.DBUtil;
import com.zoho.data.DBUtil.ACData;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.Criteria.Comparator;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.zoho.accounts.AccountsUtil.isValid;
import static com.zoho.accounts.AccountsUtil.toBitSet;

public class AccessControlUtil {

    static final Logger LOGGER = Logger.getLogger(AccessControlUtil.class.getName());
    /**
     * Resource id that marks a type-wide ACP covering every instance of a resource type;
     * per-instance listing skips it, and createACPResourceTypeURI filters on it.
     */
    public static final String ALL_RESOURCE_IDS = "#ALL#";

    /**
     * Values compared against ACE.getAceType(): an ACE whose type matches neither value is ignored
     * when privileges are gathered.
     */
    public enum AceType {

        DENY(0),
        ALLOW(1);
        int type = -1;

        AceType(int type) {
            this.type = type;
        }
    }

    /**
     * Each flag is a bit index into the BitSet made from ACP.getInheritanceFlags().
     * ALLOW_INHERITANCE (bit 0) lets parent ACPs apply and lets the parent walk continue.
     * INHERITANCE_ONLY (bit 1) makes an ACP pass rights only to children and never grant them
     * directly.
     */
    public enum AcpInheritanceFlags {

        ALLOW_INHERITANCE(0),
        INHERITANCE_ONLY(1);
        int flag = -1;

        AcpInheritanceFlags(int flag) {
            this.flag = flag;
        }
    }

    /**
     * ****************************************
     *
     * Access Control Types
     *
     *****************************************
     */
    public enum Privilege {

        GET(0),
        UPDATE(1),
        CREATE(2),
        DELETE(3),
        ALL(4);
        /**
         * Bit index of this privilege in the BitSets built by processSimpleAccess and read by
         * getACEPrivilege; ALL (bit 4) stands for every operation.
         */
        int property = -1;

        Privilege(int property) {
            this.property = property;
        }

        /**
         * HEAD and GET both map to GET, PUT to UPDATE, POST to CREATE and DELETE to DELETE; any
         * other method leaves the result null.
         */
        public static Privilege getRequestedPrivilege(Transferer.Method httpMethod) {
            Privilege rbp = null;
            switch (httpMethod) {
                case HEAD:
                    rbp = Privilege.GET;
                    break;
                case GET:
                    rbp = Privilege.GET;
                    break;
                case PUT:
                    rbp = Privilege.UPDATE;
                    break;
                case POST:
                    rbp = Privilege.CREATE;
                    break;
                case DELETE:
                    rbp = Privilege.DELETE;
                    break;
            }
            return rbp;
        }
    }

    /**
     * Returns the index of the lowest set bit, or -1 for zero. For example, 12 (binary 1100) gives
     * 2 and 8 gives 3.
     */
    public static int bitPosition(int intValue) {
        BigInteger b = new BigInteger("" + intValue);
        return b.getLowestSetBit();
    }

    /**
     * Query for the ACPs of one resource type in the given account, with their ACEs attached as a
     * sub-resource; callers narrow it further by resource id.
     */
    public static ACPURI createACPURI(String zaid, String zaaid, String resourceType) {
        return Accounts.getACPURI(zaid, zaaid).getQueryString()
                .setCriteria(new Criteria(RESOURCE.ACP.RESOURCE_TYPE, resourceType))
                .addSubResource(RESOURCE.ACE.table()).build();
    }

    /**
     * Reports whether any ACP exists for any resource named in the URI. It looks first in the
     * caller's app account and then in the app's reference account, so a resource type counts as
     * protected even when only the reference copy defines an ACP.
     */
    public static boolean checkIFACPProtected(String zaid, String zaaid, URI uri) {
        try {
            // account resources are always treated as protected
            if (uri.getRootResource().equalsIgnoreCase("account")) {
                return true;
            }

            // With no account id, the shared reference account and zaaid are checked instead.
            if (zaid == null) {
                zaid = "referenceaccount";
                zaaid = "referencezaaid";
            }
            // Copied into a new list so that adding the sub-resources does not change the URI's
            // own resource list.
            List<String> resources = new ArrayList<>(uri.getResources());
            List<String> subResources = uri.getSubResources();
            if (subResources != null) {
                resources.addAll(subResources);
            }
            AppAccount appAccount = Accounts.getAppAccountURI(zaid, zaaid).GET();
            String currentAppName = appAccount.getAppName();
            // Reference zaaid for the app: the literal app name compared here maps to the plain
            // reference zaaid, and any other name is lowercased and prefixed, so an app named Demo
            // gives demo_referencezaaid.
            String referenceAppZaaid = currentAppName.equals("AaaServer") ? "referencezaaid" : currentAppName.toLowerCase()+"_" + "referencezaaid";

            // Only the count matters here; the ACE ordering has no effect on the result.
            ACPURI uri_ACP = Accounts.getACPURI(zaid, zaaid).getQueryString().setCriteria(new Criteria(RESOURCE.ACP.RESOURCE_TYPE, Comparator.IN, resources)).build().addSubResource(RESOURCE.ACE.table()).getQueryString().setOrderBy(RESOURCE.ACE.table(), RESOURCE.ACE.ACE_INDEX.column(), true).build();
            long appAcpsCount = uri_ACP.COUNT();
            if (appAcpsCount > 0) {
                return true;
            } else {
                // Second chance: the same resource-type query against the app's reference account.
                uri_ACP = Accounts.getACPURI("referenceaccount", referenceAppZaaid).getQueryString().setCriteria(new Criteria(RESOURCE.ACP.RESOURCE_TYPE, Comparator.IN, resources)).build().addSubResource(RESOURCE.ACE.table()).getQueryString().setOrderBy(RESOURCE.ACE.table(), RESOURCE.ACE.ACE_INDEX.column(), true).build();
                return uri_ACP.COUNT() > 0;
            }
        } catch (ResourceException e) {
            // A failed lookup is logged and the resource is treated as protected, so the full
            // check still runs.
            LOGGER.log(Level.WARNING, null, e);
            return true;
        }
    }

    /**
     * Query for the single type-wide ACP of a resource type, the one whose resource id is
     * ALL_RESOURCE_IDS.
     */
    public static ACPURI createACPResourceTypeURI(String zaid, String zaaid, String resourceType) {
        return Accounts.getACPURI(zaid, zaaid).getQueryString()
                .setCriteria(new Criteria(RESOURCE.ACP.RESOURCE_TYPE, resourceType).and(new Criteria(RESOURCE.ACP.RESOURCE_ID, ALL_RESOURCE_IDS)))
                .addSubResource(RESOURCE.ACE.table()).build();
    }

    /**
     * Returns normally when access is granted and throws a ResourceException otherwise: A101 with
     * the role names gathered in allowedZidList when there are any, or else A103. A listing
     * request without an instance can also pass by leaving an IN criterion of permitted ids on the
     * resource's ACData instead of granting everything. recursionCount counts the parent levels
     * already climbed.
     */
    public static void doAccessControlCheck(String zaid, String zaaid, String resourceType, String resourceInstance, Transferer.Method httpMethod, String zuid, List<String> zidList, List<String> allowedZidList, URI uri, int recursionCount) throws ResourceException {
        LOGGER.log(Level.FINE, "RecursionCount {0} URI {1} resourceType {2} resourceInstance {3}", new Object[]{recursionCount, uri, resourceType, resourceInstance});
        int maxCount = 50;  // to dont allow to recursion beyond URI and Maximum 50
        // The depth is capped both at 50 and at the number of resources in the URI, since each
        // recursion moves one level up the URI path.
        if (recursionCount > maxCount || recursionCount > uri.getResources().size()) {
            LOGGER.log(Level.WARNING, "RecursionCount Exceeded : {0} ", recursionCount);
            throw new ResourceException(ResourceErrorCode.A101);
        }
        // Requests outside any account are checked against the reference account's ACPs.
        if (zaid == null) {
            zaid = "referenceaccount";
            zaaid = "referencezaaid";

        }
        // Privilege.getRequestedPrivilege gives null for methods other than HEAD, GET, PUT, POST
        // and DELETE.
        ACPURI uri_ACP = createACPURI(zaid, zaaid, resourceType);
        Privilege requestedPrivilege = Privilege.getRequestedPrivilege(httpMethod);
        ACP acProp;
        // ACP, ACE and ACP-secret resources are all guarded by the ACP resource type's own ACP, so
        // the type is normalised before lookup.
        if (resourceType.equalsIgnoreCase(RESOURCE.ACP.table()) || resourceType.equalsIgnoreCase(RESOURCE.ACE.table()) || resourceType.equalsIgnoreCase(RESOURCE.ACPSECRET.table())) {
            resourceType = RESOURCE.ACP.table();
            uri_ACP = createACPURI(zaid, zaaid, resourceType);
            acProp = uri_ACP.GET();
            // The reference account never falls back further; any other account tries the app's
            // reference zaaid and then the generic reference zaaid, using the type-wide ACP in
            // each.
            if (!zaid.equals("referenceaccount")) {
                if (acProp == null) {
                    AppAccount appAccount = Accounts.getAppAccountURI(zaid, zaaid).GET();
                    String currentAppName = appAccount.getAppName();
                    // zaaid is overwritten here, so the role lookup for the denial message later
                    // in this method uses the reference zaaid.
                    zaaid = currentAppName.equals("AaaServer") ? "referencezaaid" : currentAppName.toLowerCase()+"_" + "referencezaaid";
                    if (acProp == null) {
                        acProp = createACPResourceTypeURI("referenceaccount", zaaid, resourceType).GET();
                    }
                    if (acProp == null) {
                        zaaid = "referencezaaid";
                        acProp = createACPResourceTypeURI("referenceaccount", zaaid, resourceType).GET();
                    }
                }
            }
            if (acProp != null) {
                // An owner, whether user or group, passes without looking at the ACEs.
                if (zidList.contains(acProp.getOwnerZuid()) || zidList.contains(acProp.getOwnerZgid())) {
                    return;
                } else {
                    Privilege grantedPrivilege = processSimpleAccess(acProp, zidList, requestedPrivilege, allowedZidList);
                    if (isPrivilegeAllowed(requestedPrivilege, grantedPrivilege)) {
                        return;
                    }
                }
            }
        } else {
            // Single-instance request: only the ACP attached to that resource id is evaluated
            // here, and processACP may throw directly when that ACP blocks inheritance.
            if (resourceInstance != null) {
                uri_ACP = uri_ACP.getQueryString().setCriteria(new Criteria(RESOURCE.ACP.RESOURCE_ID, resourceInstance)).build();
                acProp = uri_ACP.GET();
                if (acProp != null) {
                    if (processACP(zaid, zaaid, zidList, requestedPrivilege, acProp, allowedZidList)) {
                        return;
                    }
                }
            } else {
                // Listing request: each instance-level ACP is tested on its own so that the result
                // can be narrowed to the instances the caller may see.
                ACP[] acps = uri_ACP.GETS();
                if (acps != null && acps.length > 0) {
                    List<ACP> allowedACPs = new ArrayList<>(acps.length);

                    //has ACE Privilege in any instance
                    for(ACP tmpACP : acps) {
                        // The type-wide ACP is handled later by the all-instance check and is not
                        // treated as an instance here.
                        if(ALL_RESOURCE_IDS.equals(tmpACP.getResourceId())) {
                            continue;
                        }
                        if (isPrivilegeAllowed(requestedPrivilege, processSimpleAccess(tmpACP, zidList, requestedPrivilege, allowedZidList))) {
                            allowedACPs.add(tmpACP);
                        }
                        // Runs even when the direct check already passed, so an ACP can be added
                        // to the list twice.
                        if(checkInheritedACPs(zaid, zaaid, tmpACP, requestedPrivilege, zidList, allowedZidList)) {
                            allowedACPs.add(tmpACP);
                        }
                    }

                    // With at least one permitted instance, access is granted but limited: the IN
                    // criterion on the resource's identifier column is stored in the resource's
                    // ACData for later queries to apply.
                    if (!allowedACPs.isEmpty()) {
                        com.adventnet.ds.query.Criteria allowedINCriteria = getAllowedACPsCriteria(resourceType, allowedACPs);
                        // Stored in the shared per-resource ACData that DBUtil returns for this
                        // resource type.
                        DBUtil.getCurrentResourceACData(resourceType).currentResourceCriteria = allowedINCriteria;
                        return;
                    } else {
                        LOGGER.log(Level.WARNING, "NO ACPs with ACE Privileges granted for : {0} ", zuid);
                    }
                }
            }

            // ALL INSTANCE CHECKING HERE WITHOUT RESOURCEINSTANCE
            uri_ACP = createACPResourceTypeURI(zaid, zaaid, resourceType);
            // Reached when the instance-level checks did not grant; next the type-wide ACP is
            // tried.
            acProp = uri_ACP.GET();
            // Only the app-specific reference zaaid is tried here, not the generic one used for
            // ACP resources.
            if (acProp == null) {
                AppAccount appAccount = Accounts.getAppAccountURI(zaid, zaaid).GET();
                String currentAppName = appAccount.getAppName();
                String referenceAppZaaid = currentAppName.equals("AaaServer") ? "referencezaaid" : currentAppName.toLowerCase()+"_" + "referencezaaid";
                acProp = createACPResourceTypeURI("referenceaccount", referenceAppZaaid, resourceType).GET();
            }
            if (acProp != null) {
                if (processACP(zaid, zaaid, zidList, requestedPrivilege, acProp, allowedZidList)) {
                    return;
                }
            }

            // A nested resource with no grant of its own falls back to its parent's permissions,
            // for example the group in /account/a1/group/g1/member.
            if (!resourceType.equals(uri.getRootResource())) {
                Map<String, String> resourceInstances = uri.getIdentifiers();
                List<String> resources = uri.getResources();
                // going to parent resource
                for (int i = resources.size() - 1; i >= 0; i--) {
                    if (resources.get(i).equals(resourceType)) {
                        // The parent is the resource just before this one in the URI path, and its
                        // instance id comes from the URI's identifiers.
                        String parentResource = resources.get(i - 1);
                        String parentResourceInstance = resourceInstances.get(parentResource);
                        // For an account parent, the check switches to the account's app account
                        // whose app name matches the literal here.
                        if (parentResource.equalsIgnoreCase(RESOURCE.ACCOUNT.table())) {
                            AppAccount appAccount = Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNT.APP_NAME, "AaaServer")).build().GET();
                            zaaid = appAccount.getZaaid();
                        }
                        // The recursive call decides the outcome, throwing on denial, so this
                        // level returns without throwing.
                        recursionCount++;
                        doAccessControlCheck(zaid, zaaid, parentResource, parentResourceInstance, httpMethod, zuid, zidList, allowedZidList, uri, recursionCount);
                        return;
                    }
                }
            }
            LOGGER.log(Level.WARNING, "NO Privileges granted for : {0} ", acProp);
            // Denial for the root resource: the role names let the error say which roles would
            // have access.
            List<String> allowedRoles = getAllowedRoles(zaid, zaaid, allowedZidList);
            if (allowedRoles != null && !allowedRoles.isEmpty()) {
                throw new ResourceException(ResourceErrorCode.A101, "WWW-Authenticate: Basic realm=" + allowedRoles, allowedRoles);
            } else {
                throw new ResourceException(ResourceErrorCode.A103);
            }
        }
        // Reached only from the ACP/ACE/ACPSECRET branch when no ACP was found or it did not
        // grant.
        List<String> allowedRoles = getAllowedRoles(zaid, zaaid, allowedZidList);
        if (allowedRoles != null && !allowedRoles.isEmpty()) {
            throw new ResourceException(ResourceErrorCode.A101, "WWW-Authenticate: Basic realm=" + allowedRoles, allowedRoles);
        } else {
            throw new ResourceException(ResourceErrorCode.A103);
        }
    }

    /**
     * Turns each id in allowedZidList into a display value. A member of the app account
     * contributes its role name, looked up by zarid under the account's app name, and an id with
     * no member record is used as it stands. It returns null for a null or empty list and when any
     * lookup throws.
     */
    public static List<String> getAllowedRoles(String zaid, String zaaid, List<String> allowedZidList) {
        try {
            String aaa_zaid = zaid;
            String aaa_zaaid = zaaid;
            AppAccount appAccount = Accounts.getAppAccountURI(aaa_zaid, aaa_zaaid).GET();
            String appName = appAccount.getAppName();
            List<String> zidList = allowedZidList;
            // zidList is the same list as allowedZidList.
            if (zidList != null && zidList.size() > 0) {
                List<String> roleDisplayName = new ArrayList<>();
                for (String zids : allowedZidList) {
                    AccountMember appAccMember = Accounts.getAccountMemberURI(aaa_zaid, aaa_zaaid, "_@DOUBLE_SLASH@", zids).GET();
                    if (appAccMember != null) {
                        String zaRID = appAccMember.getZarid();
                        Role role = AppResource.getRoleURI(appName).getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.ROLE.ZARID, zaRID)).build().GET();
                        if (role != null) {
                            String roleName = role.getRoleName();
                            roleDisplayName.add(roleName);
                        }
                    } else {
                        // Non-members, such as group ids, are reported by their raw id.
                        roleDisplayName.add(zids);
                    }

                }
                return roleDisplayName;
            }
            // Exceptions are logged with their message only, and the null result makes callers
            // throw A103 instead of A101.
            return null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage());
        }
        return null;
    }

    /**
     * Expands zidList in place: for each account member whose zid is already in the list it adds
     * that member's role id, plus every unique child id below that role in the role hierarchy. The
     * checks then match ACEs granted to roles or their children. Without a zaaid, only role ids
     * are added.
     */
    public static void updateUserRolesAndGroups(String zaid, String zaaid, AppAccount appAccount, List<String> zidList) throws ResourceException {
        if (zidList != null) {
            // Only the ids present at the start take part, because the member query is built from
            // the list before any role ids are added.
            Criteria c = new Criteria(RESOURCE.ACCOUNTMEMBER.ZID, Comparator.IN, zidList.toArray());
            AccountMember[] appAccMembers = Accounts.getAccountMemberURI(zaid, zaaid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build().GETS();
            if (appAccMembers != null) {
                String roleHierarchyID = null;
                if (zaaid != null) {
                    if (appAccount == null) {
                        appAccount = Accounts.getAppAccountURI(zaid, zaaid).GET();
                    }
                    // An app account without its own role hierarchy uses the one from the app's
                    // reference app account.
                    if (appAccount.hasRoleHierarchyId()) {
                        roleHierarchyID = appAccount.getRoleHierarchyId();
                    } else {
                        String currentAppName = appAccount.getAppName();
                        // zaid is reassigned, so the hierarchy lookups below run against the
                        // reference account.
                        zaid = "referenceaccount";
                        String refZaaid = currentAppName.equals("AaaServer") ? "referencezaaid" : currentAppName.toLowerCase() + "_" + "referencezaaid";
                        AppAccount refAppAccount = Accounts.getAppAccountURI(zaid, refZaaid).GET();
                        roleHierarchyID = refAppAccount.getRoleHierarchyId();
                    }
                }
                for (AccountMember appAccMember : appAccMembers) {
                    if (appAccMember != null) {
                        String zaRID = appAccMember.getZarid();
                        // A member with no role is skipped, and so is a role already in the list,
                        // so a role shared by several members is expanded only once; child ids may
                        // still repeat.
                        if(zaRID == null || zidList.contains(zaRID)) {
                            continue;
                        }
                        zidList.add(zaRID);
                        if (zaaid != null && roleHierarchyID != null) {
                            List<String> uniqueChildIDS = HierarchyUtil.getAllUniqueChildIDS(zaid, roleHierarchyID, zaRID);
                            if (uniqueChildIDS != null) {
                                zidList.addAll(uniqueChildIDS);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns the zgid of the group that directly contains the user in the account, or null when
     * the user has no group membership.
     */
    public static String getParentAccountGroup(String zaid, String zid) throws Exception {
        URI uri = Accounts.setPath(RESOURCE.ACCOUNT.table(), zaid, RESOURCE.GROUPMEMBER.table()).getQueryString().setCriteria(new Criteria(RESOURCE.GROUPMEMBER.ZUID, Comparator.EQUALS, zid)).build();
        GroupMember groupmember = uri.GET();
        if (groupmember == null) {
            return null;
        }
        return groupmember.getParent().getZgid();
    }

    /**
     * Grants when the requester owns the ACP, when the ACP's ACEs grant the privilege, or when an
     * inherited ACP does. When inheritance is off and the direct check failed, it throws instead
     * of returning false, so callers never try other ACPs after such a denial.
     */
    public static boolean processACP(String zaid, String zaaid, List<String> zidList, Privilege requestedPrivilege, ACP acProp, List<String> allowedZidList) throws ResourceException {
        if (acProp == null) {
            return false;
        } else if (zidList.contains(acProp.getOwnerZuid()) || zidList.contains(acProp.getOwnerZgid())) {
            return true;
        } else {
            String resourceType = acProp.getResourceType();

            Privilege grantedPrivilege = processSimpleAccess(acProp, zidList, requestedPrivilege, allowedZidList);
            if (isPrivilegeAllowed(requestedPrivilege, grantedPrivilege)) {
                return true;
            }

            // Bit 0 is ALLOW_INHERITANCE; when it is clear the denial is final.
            BitSet acpInheritFlags = toBitSet(acProp.getInheritanceFlags());
            if (!acpInheritFlags.get(AcpInheritanceFlags.ALLOW_INHERITANCE.flag)) {
                LOGGER.log(Level.WARNING, "Inheritace NOT ALLOWED . NO Privileges granted for : {0} ", acProp);
                List<String> allowedRoles = getAllowedRoles(zaid, zaaid, allowedZidList);
                    if (allowedRoles != null && !allowedRoles.isEmpty()) {
                        throw new ResourceException(ResourceErrorCode.A101, "WWW-Authenticate: Basic realm=" + allowedRoles, allowedRoles);
                    } else {
                        throw new ResourceException(ResourceErrorCode.A103);
                    }
            }

            // Reached only with ALLOW_INHERITANCE set.
            if(checkInheritedACPs(zaid, zaaid, acProp, requestedPrivilege, zidList, allowedZidList)){
                return true;
            }
            return false;
        }
    }

    /**
     * Builds an IN criterion on the resource table's identifier column listing the resource ids of
     * the given ACPs. It returns null for a null or empty list, though the metadata is fetched
     * first either way.
     */
    public static com.adventnet.ds.query.Criteria getAllowedACPsCriteria(String resourceType, List<ACP> acps) {
        ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceType);
        Column idColumn = new Column(rmd.getTableName(), rmd.getIdentifier());
        if (acps == null || acps.isEmpty()) {
            return null;
        }
        // Ids are taken in list order, and an ACP that appears twice contributes its id twice.
        String[] allowedInstances = new String[acps.size()];
        for (int i = 0; i < acps.size(); i++) {
            allowedInstances[i] = acps.get(i).getResourceId();
        }
        // 8 is the IN comparator
        return new com.adventnet.ds.query.Criteria(idColumn, allowedInstances, 8, false);
    }

    /**
     * Looks at ancestor ACPs only when this ACP has either inheritance flag set, and grants on the
     * first inherited ACP whose ACEs allow the requested privilege.
     */
    private static boolean checkInheritedACPs(String zaid, String zaaid, ACP acProp, Privilege requestedPrivilege, List<String> zidList, List<String> allowedZidList) throws ResourceException{
        BitSet acpInheritFlags = toBitSet(acProp.getInheritanceFlags());
        // INHERITANCE_ONLY alone also enables the walk, so such an ACP still lets ancestors grant.
        if (acpInheritFlags.get(AcpInheritanceFlags.INHERITANCE_ONLY.flag) || acpInheritFlags.get(AcpInheritanceFlags.ALLOW_INHERITANCE.flag)) {
            List<ACP> inheritedACPs = getInheritedACPs(zaid, zaaid, acProp.getResourceType(), acProp.getResourceId());
            if (inheritedACPs != null && inheritedACPs.size() > 0) {
                for (ACP inhAcp : inheritedACPs) {
                    Privilege grantedPrivilege = processSimpleAccess(inhAcp, zidList, requestedPrivilege, allowedZidList);
                    if (isPrivilegeAllowed(requestedPrivilege, grantedPrivilege)) {
                        return true;
                    }
                }
            }
        } 
        return false;
    }

    /**
     * ALL satisfies any request, and otherwise the granted privilege must equal the requested one.
     * For example, requested GET and granted UPDATE gives false, while granted ALL gives true.
     */
    public static boolean isPrivilegeAllowed(Privilege requestedPrivilege, Privilege grantedPrivilege) {
        if (grantedPrivilege == null) {
            return false;
        }
        if (grantedPrivilege != Privilege.ALL && grantedPrivilege != requestedPrivilege) {
            return false;
        }
        return true;
    }

    /**
     * Evaluates one ACP without inheritance. Ownership, a public owner or a matching ACP secret
     * give ALL at once. Otherwise the ACEs are read in index order, and allow and deny bits build
     * up so that whichever bit is set first wins. After each ACE the accumulated set decides: the
     * first ACE at which it covers the request ends the evaluation. Non-matching ACE zids and the
     * owner group are added to allowedZidList for the denial message.
     */
    public static Privilege processSimpleAccess(ACP acProps, List<String> requestZIDs, Privilege requestedPrivilegeVal, List<String> allowedZidList) {
        // Holds just one bit, the requested privilege's property index.
        BitSet requestedPrivilege = new BitSet(32);
        requestedPrivilege.set(requestedPrivilegeVal.property);
        BitSet grantedPrivilege = new BitSet(32);
        BitSet deniedPrivilege = new BitSet(32);
        BitSet acpInheritFlags = toBitSet(acProps.getInheritanceFlags());
        // Blank owner ids become null so they cannot match a request id; other values are trimmed.
        String ownerZuid = acProps.getOwnerZuid()!=null && !acProps.getOwnerZuid().isEmpty()?acProps.getOwnerZuid().trim():null;
        String ownerZgid = acProps.getOwnerZgid()!=null && !acProps.getOwnerZgid().isEmpty()?acProps.getOwnerZgid().trim():null;

        // A public owner id opens the ACP to everyone, in the same way as ownership.
        if (ZIDType.PUBLIC_USER.zid.equals(ownerZuid) || requestZIDs.contains(ownerZuid) || requestZIDs.contains(ownerZgid)) {
            return Privilege.ALL;
        }
        else {
            // The owner group is recorded as an id that would have had access.
            if(isValid(ownerZgid) && !allowedZidList.contains(ownerZgid)) {
                allowedZidList.add(ownerZgid);
            }
            // An inheritance-only ACP grants nothing directly and takes effect only through its
            // children.
            if (acpInheritFlags.get(AcpInheritanceFlags.INHERITANCE_ONLY.flag)) {
                return null;
            }

            AppAccount.ACP.AcpSecret acpSecret = null;
            try {
                // A missing or unreadable secret leaves acpSecret null, and then the secret-key
                // ACE checks below never match.
                acpSecret = Accounts.getAcpSecretURI(acProps.getParent().getZaid(), acProps.getParent().getZaaid(), acProps.getAcpId()).GET();
                if(acpSecret != null){
                    if(isSecretKeyAuthenticated(acpSecret, requestZIDs, acProps.getOwnerZgid()) 
                            || isSecretKeyAuthenticated(acpSecret, requestZIDs, acProps.getOwnerZuid())){
                    return Privilege.ALL;
                }
                }
            } catch (ResourceException re) {
                LOGGER.log(Level.WARNING, "Unable to read ACP Secret for ACPID - {0}", acProps.getAcpId());
            }

            // ACEs with a repeated index collapse to the last one, as orderByACEIndex keeps one
            // ACE per index.
            for (ACE ace : orderByACEIndex(acProps.getACEList())) {
                String aceZid = ace.hasZid() ? ace.getZid().trim() : null;
                // An ACE applies when it names the public id, any of the requester's ids, or the
                // secret-key pseudo id with a matching secret.
                if(ZIDType.PUBLIC_USER.zid.equals(aceZid) || requestZIDs.contains(aceZid) || isSecretKeyAuthenticated(acpSecret, requestZIDs, aceZid)){
                    BitSet privilege = toBitSet(ace.getPrivilege());
                    // A deny bit is set only when no earlier ALLOW set it. A denied DELETE or
                    // CREATE rejects the whole ACP at once, even when another privilege was
                    // requested.
                    if (ace.getAceType() == AceType.DENY.type) {
                        for (int i = 0; i < privilege.length(); i++) {
                            if (privilege.get(i) && !grantedPrivilege.get(i)) {
                                deniedPrivilege.set(i, true);
                                // Once DELETE or CREATE has been denied, every later denied bit
                                // also ends the evaluation here.
                                if (deniedPrivilege.get(Privilege.DELETE.property) || deniedPrivilege.get(Privilege.CREATE.property)) {
                                    LOGGER.log(Level.WARNING, ResourceException.ResourceErrorCode.A103.getDescription());
                                    return null;
                                }
                            }

                        }
                    } else if (ace.getAceType() == AceType.ALLOW.type) {
                        // Bits already denied by an earlier ACE cannot be granted back. For
                        // example, DENY {UPDATE} then ALLOW {GET, UPDATE} gives granted {GET}.
                        for (int i = 0; i < privilege.length(); i++) {
                            if (privilege.get(i) && !deniedPrivilege.get(i)) {
                                grantedPrivilege.set(i, true);
                            }
                        }
                    }
                }else{
                    // The ids of ACEs that did not match are kept so the denial can name the roles
                    // that would have passed.
                    if(!allowedZidList.contains(aceZid)) {
                        allowedZidList.add(aceZid);
                    }
                }

                // This step runs for matching and non-matching ACEs alike and checks the sets
                // built so far against the request. The set checked follows this ACE's type,
                // denied for DENY and granted for ALLOW.
                Privilege returnPrivilege = null;
                if (ace.getAceType() == AceType.DENY.type) {
                    returnPrivilege = getACEPrivilege(requestedPrivilege, deniedPrivilege);
                } else if (ace.getAceType() == AceType.ALLOW.type) {
                    returnPrivilege = getACEPrivilege(requestedPrivilege, grantedPrivilege);
                }
                // A DENY that carries column indexes returns the privilege and leaves an ACData
                // column list with aceAllowed false; a DENY without them rejects the request.
                if (returnPrivilege != null) {
                    boolean hasAttributes = updateAllowedAttributes(acProps, ace, allowedZidList);
                    // A DENY without attribute restrictions denies the whole privilege.
                    if (ace.getAceType() == AceType.DENY.type && !hasAttributes) {
                        LOGGER.log(Level.WARNING, ResourceErrorCode.A103.getDescription());
                        return null;
                    }
                    return returnPrivilege;
                } else {
                    continue;
                }

            }
        }
        LOGGER.log(Level.WARNING, ResourceErrorCode.A103.getDescription());
        return null;
    }

    /**
     * The requested set holds one bit, so the result is ALL when ALL is assigned, or else the
     * requested privilege when it is assigned, or else null. For example, requested {CREATE} and
     * assigned {GET, CREATE} gives CREATE.
     */
    public static Privilege getACEPrivilege(BitSet requestedPrivilege, BitSet assignedPrivilege) {
        Privilege returnPrivilege = null;
        if (assignedPrivilege.get(Privilege.ALL.property)) {
            LOGGER.log(Level.INFO, "ALL ALLOWED");
            returnPrivilege = Privilege.ALL;
        } else if (requestedPrivilege.get(Privilege.GET.property) && assignedPrivilege.get(Privilege.GET.property)) {
            LOGGER.log(Level.INFO, "GET ALLOWED");
            returnPrivilege = Privilege.GET;
        } else if (requestedPrivilege.get(Privilege.UPDATE.property) && assignedPrivilege.get(Privilege.UPDATE.property)) {
            LOGGER.log(Level.INFO, "PUT ALLOWED");
            returnPrivilege = Privilege.UPDATE;
        } else if (requestedPrivilege.get(Privilege.CREATE.property) && assignedPrivilege.get(Privilege.CREATE.property)) {
            LOGGER.log(Level.INFO, "POST ALLOWED");
            returnPrivilege = Privilege.CREATE;
        } else if (requestedPrivilege.get(Privilege.DELETE.property) && assignedPrivilege.get(Privilege.DELETE.property)) {
            LOGGER.log(Level.INFO, "DELETE ALLOWED");
            returnPrivilege = Privilege.DELETE;
        }
        return returnPrivilege;
    }

    /**
     * Turns the ACE's comma-separated attribute indexes into upper-case attribute names from the
     * resource type's metadata. It stores them in the resource's ACData together with the ACE type
     * and the allowed role names. It returns true only when at least one column was recorded,
     * which callers use to tell a column-limited ACE from one that covers the whole resource.
     */
    public static boolean updateAllowedAttributes(ACP acProps, ACE ace, List<String> allowedZids) {
        List<String> allowedColumns = null;
        String columnIndexesStr = ace.getAttributes();
        int[] columnIndexes = null;
        // A missing or blank attributes value, or one that cannot be parsed, leaves columnIndexes
        // null and the result false.
        if(isValid(columnIndexesStr)) {
            columnIndexes = getIntArrayFromString(columnIndexesStr);
        }
        if (columnIndexes != null) {
            ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(acProps.getResourceType());
            allowedColumns = new ArrayList<>();
            for (int columnIndex : columnIndexes) {
                allowedColumns.add(rmd.getAttribute(columnIndex).getAttributeName().toUpperCase());
            }
        }
        // An empty list leaves the ACData unchanged.
        if (allowedColumns != null && allowedColumns.size() > 0) {
            ACData acData = DBUtil.getCurrentResourceACData(acProps.getResourceType());
            acData.aceColumns = allowedColumns;
            acData.aceAllowed = AceType.ALLOW.type == ace.getAceType();
            acData.allowedRoles = getAllowedRoles(acProps.getParent().getZaid(), acProps.getParent().getZaaid(), allowedZids);
            return true;
        }
        return false;
    }

    /**
     * Splits on commas and parses each part. "2,5" gives [2, 5], while "2,x" or " 2" (with a
     * leading space) gives null for the whole string, and null or empty input also gives null.
     */
    public static int[] getIntArrayFromString(String columnIndexesStr) {
        int[] columnIndexes = null;
        if (columnIndexesStr != null && !columnIndexesStr.isEmpty()) {
            String[] columnIndexesStrs = columnIndexesStr.split(",");
            columnIndexes = new int[columnIndexesStrs.length];
            for (int idx = 0; idx < columnIndexes.length; idx++) {
                try {
                    columnIndexes[idx] = Integer.parseInt(columnIndexesStrs[idx]);
                } catch (Exception ne) {
                    LOGGER.log(Level.WARNING, "Access Denied : Invalid Attribute Index", ne);
                    return null;
                }
            }
        }
        return columnIndexes;
    }

    /**
     * Collects the ancestor ACPs of a resource's type that can pass rights down, nearest parent
     * first, walking the account-resource parent chain. It returns null when the resource is not
     * in the hierarchy or has no ACP of its own, and an empty list when no ancestor qualifies. The
     * resource's own ACP is never included.
     */
    public static List<ACP> getInheritedACPs(String zaid, String zaaid, String resourceType, String mrid) throws ResourceException {
        List<ACP> inheritedACPList = new ArrayList<>();
        URI huri = Accounts.getAccountResourceURI(zaid, zaaid, mrid);
        AccountResource hnChild = huri.GET();
        // The resource must be in the account-resource hierarchy for inheritance to apply.
        if (hnChild == null) {
            return null;
        }
        ACP acp = createACPURI(zaid, zaaid, resourceType).getQueryString()
                .setCriteria(new Criteria(RESOURCE.ACP.RESOURCE_ID, hnChild.getZrid()))
                .build().GET();
        // Inheritance applies only to a resource that has its own ACP for this type.
        if (acp == null) {
            return null;
        }

        AccountResource hParent = Accounts.getAccountResourceURI(zaid, zaaid, hnChild.getParentZrid()).GET();
        // The walk ends when the next parent lookup returns null, that is, at the top of the
        // hierarchy.
        while (hParent != null) {
            ACP tmpAcp = createACPURI(zaid, zaaid, resourceType).getQueryString().setCriteria(new Criteria(RESOURCE.ACP.RESOURCE_ID, hParent.getZrid())).build().GET();
            if (tmpAcp != null) {
                BitSet inheritanceFlags = toBitSet(tmpAcp.getInheritanceFlags());
                // Inheritance-only ancestors are passed over without being added, and the walk
                // continues past them.
                if (!inheritanceFlags.get(AcpInheritanceFlags.INHERITANCE_ONLY.flag)) {
                    List<ACP.ACE> paces = orderByACEIndex(tmpAcp.getACEList());
                    if (paces != null && paces.size() > 0) {
                        inheritedACPList.add(tmpAcp);
                    }
                    // An ancestor with ALLOW_INHERITANCE clear is still used, but nothing above it
                    // is.
                    if (!inheritanceFlags.get(AcpInheritanceFlags.ALLOW_INHERITANCE.flag)) {
                        break;
                    }
                }
            }
            // Ancestors with no ACP for this type are passed over.
            hParent = Accounts.getAccountResourceURI(zaid, zaaid, hParent.getParentZrid()).GET();
        }
        return inheritedACPList;
    }

    /**
     * True only when the ACE or owner id is the secret-key pseudo id and the request ids include
     * the scheme name followed by a colon and the ACP's secret key, such as acpsecret:k1 for a
     * secret k1.
     */
    public static boolean isSecretKeyAuthenticated(ACP.AcpSecret acpSecret, List<String> requestZIDs, String acZid){
        if(acZid != null && ZIDType.ACP_SECRETKEY_AUTH_USER.zid.equals(acZid)){
            if(acpSecret != null && requestZIDs.contains(AuthHeader.Scheme.acpsecret.name().toLowerCase()+":"+acpSecret.getSecretKey())){
                    return true;
                }
            }
            return false;
        }
    /**
     * Returns the ACEs sorted by ascending ACE index, one per index: when indexes repeat, the
     * later ACE replaces the earlier. Indexes [3, 1, 3] give two entries, index 1 and then the
     * second ACE with index 3. Null or empty input gives an empty list.
     */
    public static List<ACP.ACE> orderByACEIndex(List<ACP.ACE> aceList) {
        Map<Integer, ACP.ACE> map = new HashMap<>();
        List<ACP.ACE> sortedList = new ArrayList<>();
        if (aceList != null && !aceList.isEmpty()) {
            for (ACP.ACE ace : aceList) {
                // Boxed Integer keys are sorted numerically, so index 10 comes after 2.
                map.put(ace.getAceIndex(), ace);
            }

            List<Integer> sortedKeys = new ArrayList<>(map.keySet());
            Collections.sort(sortedKeys);
            for (Object key : sortedKeys) {
                sortedList.add(map.get(key));
            }
        }
        return sortedList;
    }

    /**
     * Reserved id values that can appear as an ACP owner or ACE zid in place of a real user or
     * group id.
     */
    public enum ZIDType {

        OWNER("1001"),
        SELF("self_zid"),
        IAM("iam_zid"),
        ORG_USER("3001"),
        PUBLIC_USER("4001"),  // 4001 will be ZID for public access
        ACP_SECRETKEY_AUTH_USER("acp_secretkey_zid"), //for using secret key instead of valid zid
        USER("user_zid");
        /**
         * Compared against trimmed owner and ACE ids in processSimpleAccess and
         * isSecretKeyAuthenticated.
         */
        String zid = null;

        ZIDType(String zid) {
            this.zid = zid;
        }
    }
}
