package com.zoho.accounts;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Interface for IAM API access
 */
public interface IAMAPIAccessHandler
{

    /**
     * Marks methods exposed as IAM agent APIs; kept at runtime so it can be read by reflection.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface IAMAgentAPI
    {
    }

    /**
     * Checks the arguments for ZAID corresponds to the ZAID of the current
     * authenticated user
     */
    @Target({ElementType.PARAMETER})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface zaidValidation
    {
    }

    /**
     * Checks the arguments for ZGID corresponds to the ZGID of the current
     * authenticated user
     */
    @Target({ElementType.PARAMETER})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface zgidValidation
    {
    }

    /**
     * Checks the arguments for ZUID corresponds to the ZUID of the current
     * authenticated user
     */
    @Target({ElementType.PARAMETER})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface zuidValidation
    {
    }

    /**
     * Checks the arguments for ZUID corresponds as same as current authenticated user or it may be a member of
     */
    @Target({ElementType.PARAMETER})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface zuidOrgHierarchyValidation
    {
    }

    /**
     * Checks the arguments for ZUID against the org hierarchy of the current authenticated user
     */
    @Target({ElementType.PARAMETER})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface zuidOrgHierarchySelfAllowedValidation
    {
    }

    /**
     * Checks the arguments for ZUID corresponds to the ZUID of the current
     * authenticated user. If not it may check for the scope for the particular apiMetaData
     */
    @Target({ElementType.PARAMETER})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface zuidSelfUserOnlyValidation
    {
    }

    
    /*  
     * Role configuration of an API: the operation, the allowed org roles
     * and whether access is allowed (default) or denied.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface RoleConfig
    {
        /**
         * Operation defaults to DEFAULT_MANAGEMENT when not given.
         */
        AccountsConstants.AppRoleOperation operation() default AccountsConstants.AppRoleOperation.DEFAULT_MANAGEMENT;
        /**
         * Any value other than "deny" is intended to mean allow.
         */
        String value() default "allow"; //can be deny or allow(default)
        /**
         * An empty string means no org roles are listed.
         */
        String allowedOrgRoles() default "";
    }
}
