package com.adventnet.iam;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 
 * Represents the Role Entities in the IAM system
 * */
public class Role extends VO{

    /**
     * Either roleId or zarid identifies a role; each constructor sets only one of them.
     */
    public static final String IAM_SERVICE_ADMIN="IAMServiceAdmin";
    /**
     * Role id of the Role.
     */
    private int roleId=-1;
    
    private String zarid=null;
    
    private int serviceId=-1;

    /**
     * Name of the Role.
     */
    private String roleName="";
    /**
     * Description of the Role.
     */
    private String roleDescription="";
    /**
     * <code>boolean</code> - <code>true</code>,for default role
     */
    private boolean isDefault=false;
    
    private List<String> roleOperationList=null;

    private String roleOperations=null;
    
    private long createdTime=-1;
    /**
     * Default constructor.
     */
    public Role()
    {
    }

    /**
     * To construct new role
     * @param roleId <code>
     * int</code> Id of the role
     * @param roleName <code>String</code> Name of the role
     * @param description <code>String</code>  - Description of the role
     * @param isDefaultRole <code>boolean</code> - true, if the role is default role
     */
    public Role(int roleId,int serviceId,String roleName,String description,boolean isDefaultRole)
    {
	this.roleId=roleId;
        setServiceId(serviceId);
        this.roleName=roleName;
        this.roleDescription=description;
        this.isDefault=isDefaultRole;
    }
    
    public Role(String zarid,int serviceId,String roleName,String description,boolean isDefaultRole)
    {
        this.zarid=zarid;
        setServiceId(serviceId);
        this.roleName=roleName;
        this.roleDescription=description;
        this.isDefault=isDefaultRole;
    }
    
    public Role(Map<String,Object> m)
    {
	super(m);
        initialize(m);
    }
    
    public void initialize(Map<String,Object> m) 
    {
        super.initialize(m);
	// Each field is read with no default, so missing keys fall to whatever these helpers return
	// for null.
	this.roleId=getIntValue(m.get("ROLE_ID"));
        this.serviceId = getInteger(m.get("SERVICE_ID"));
	this.roleName=(String)m.get("ROLE_NAME");
	this.roleDescription=(String)m.get("ROLE_DESCRIPTION");
	this.isDefault=getBoolean(m.get("IS_DEFAULT"));
	this.zarid=(String)m.get("ZARID");
	this.createdTime=getLongValue(m.get("CREATED_TIME"));
	this.roleOperations=(String)m.get("ROLE_OPERATIONS");
	// ROLE_OPERATIONS is a comma-separated string; Arrays.asList gives a fixed-size list, so add
	// and remove on it throw.
	if(this.roleOperations!=null)
	    setRoleOperations(Arrays.asList(roleOperations.split(",")));
    }
    
    /**
     * Returns the name of the Role.
     * 
     * @return {@link String}
     */
    public String getRoleName() 
    {
    	return roleName;
    }
    /**
     * Sets the name of the role.
     * @param roleName <code>String</code> - role name
     */
    public void setRoleName(String roleName) 
    {
    	this.roleName = roleName;
    }
    /**
     * Returns the description of the role.
     * @return {@link String}
     */
    public String getRoleDescription() 
    {
    	return roleDescription;
    }
    /**
     * Sets the role description.
     * @param roleDescription <code>String</code> - role description.
     */
    public void setRoleDescription(String roleDescription) 
    {
    	this.roleDescription = roleDescription;
    }
    /**
     * Returns whether the role is a default role.
     * @return <code>true</code> or <code>false</code>
     */
    public boolean isDefault() 
    {
    	return isDefault;
    }
    /**
     * Whether or not to make the arole is a default role or not.
     * @param isDefault <code>true</code> or <code>false</code>
     */
    public void setIsDefault(boolean isDefault) 
    {
    	this.isDefault = isDefault;
    }
    /**
     * Returns the Role Id.
     * @return <code>int</code>
     */
    public int getRoleId() {
    	return roleId;
        }
    /**
     * Sets the Role Id.
     * @param roleId <code>int</code> - Role id to be set.
     */
    public void setRoleId(int roleId) 
    {
    	this.roleId = roleId;
    }
    
    public int getServiceId()
    {
        return serviceId;
    }
    
    public void setServiceId(int serviceId)
    {
        this.serviceId=serviceId;
    }

    public String getZarid()
    {
	return zarid;
    }
    
    /**
     * Null unless operations were given at initialisation or through the setter.
     */
    public List<String> getRoleOperations()
    {
	return this.roleOperationList;
    }

    /**
     * Sets the list of operations of the role.
     * 
     * @param roleOperationList - list of role operations
     */
    public void setRoleOperations(List<String> roleOperationList)
    {
	this.roleOperationList=roleOperationList;
    }

    public long getCreatedTime()
    {
	return this.createdTime;
    }
}
