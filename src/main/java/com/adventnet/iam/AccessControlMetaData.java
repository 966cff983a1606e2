/*
 * Declares access-control metadata as annotations kept at runtime, so reflection can read them
 * from classes and methods. The outer annotation and each nested variant pair an args list of
 * argument-kind codes with a roles list of role codes, and some variants add a result code. The
 * variants differ in their defaults and their target. userdefault, iamadmin1, orgadmin and
 * groupadmin apply to a whole type, and the rest apply to single methods. All codes are plain int
 * constants declared at the end of the outer annotation.
 */
package com.adventnet.iam;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AccessControlMetaData {

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@interface userdefault {

    int[] args() default {ZUID};

    int[] roles() default {IAM_ADMIN_ROLE, ORG_ADMIN_ROLE, SELF_ROLE};

    int result() default IGNORE;
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface usercustom {

    int[] args() default {ZUID};

    int[] roles() default {IAM_ADMIN_ROLE, ORG_ADMIN_ROLE, SELF_ROLE};

    int result() default IGNORE;
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface useradmin {

    int[] args() default {ZUID};

    int[] roles() default {IAM_ADMIN_ROLE, ORG_ADMIN_ROLE};

    int result() default IGNORE;
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@interface iamadmin1 {

    int[] roles() default {IAM_ADMIN_ROLE};
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface iamadmin {

    int[] roles() default {IAM_ADMIN_ROLE};
}

/**
 * tobeanalyzed and skipaccesscheck declare no members, so their presence is the only information
 * they carry.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface tobeanalyzed {
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface skipaccesscheck {
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@interface orgadmin {

    int[] args() default {ZOID};

    int[] roles() default {IAM_ADMIN_ROLE, ORG_ADMIN_ROLE};
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface orgadmincustom {

    /**
     * A single value given as an array default is shorthand for a one-element array, so this
     * default equals {ZOID}.
     */
    int[] args() default ZOID;

    int[] roles() default {IAM_ADMIN_ROLE, ORG_ADMIN_ROLE};
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface orgmembercustom {

    int[] args() default ZOID;

    int[] roles() default {IAM_ADMIN_ROLE, ORG_ADMIN_ROLE, ORG_MEMBER_ROLE};
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface orgusercustom {

    /**
     * orgusercustom is the only variant here whose default args list two kinds, ZOID followed by
     * EMAIL_ID.
     */
    int[] args() default {ZOID, EMAIL_ID};

    int[] roles() default {IAM_ADMIN_ROLE, ORG_ADMIN_ROLE, SELF_ROLE};
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@interface groupadmin {

    int[] args() default {ZGID};

    int[] roles() default {IAM_ADMIN_ROLE, ORG_ADMIN_ROLE, GROUP_ADMIN_ROLE};
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface groupadmincustom {

    int[] args() default ZGID;

    int[] roles() default {IAM_ADMIN_ROLE, ORG_ADMIN_ROLE, GROUP_ADMIN_ROLE};
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface groupmembercustom {

    int[] args() default ZGID;

    int[] roles() default {IAM_ADMIN_ROLE, ORG_ADMIN_ROLE, GROUP_ADMIN_ROLE, GROUP_MEMBER_ROLE};
}

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface groupusercustom {

    int[] args() default ZGID;

    int[] roles() default {IAM_ADMIN_ROLE, ORG_ADMIN_ROLE, GROUP_ADMIN_ROLE, SELF_ROLE};
}

/**
 * Fields declared in an annotation are implicitly public static final. Argument codes and the role
 * codes on the next line overlap in value: ZUID and IAM_ADMIN_ROLE are both 1. A number therefore
 * means something only relative to the member, args or roles, that holds it. IGNORE is -1, outside
 * both ranges.
 */
int IGNORE = -1, ZUID = 1, ZOID = 2, EMAIL = 3, EMAIL_ID = 4, USER = 5, USER_NAME = 6, ORG_DOMAIN = 7, ORG_SCREEN_NAME = 8, ZGID = 9, GROUP_NAME = 10;

int IAM_ADMIN_ROLE = 1, SELF_ROLE = 2, ORG_ADMIN_ROLE = 3, ORG_MEMBER_ROLE = 4, GROUP_ADMIN_ROLE = 5, GROUP_MEMBER_ROLE = 6;

/**
 * The outer annotation defaults to empty args and roles with result IGNORE, so applying it without
 * values carries no role or argument codes.
 */
int[] roles() default {};

int result() default IGNORE;

int[] args() default {};
}
