package com.adventnet.iam;

import java.io.InputStream;

/**
 * Photo constants are plain ints, and some values are shared between groups, so the meaning of a
 * value depends on which parameter it is passed as.
 */
public interface PhotoAPI  {
	
	// Visibility types
	public static final int SELF = 0;
	public static final int ORG_ONLY = 1;
	public static final int CONTACT_ONLY = 2;
	/**
	 * Visibility values go from 0 (SELF) to 4 (PUBLIC).
	 */
	public static final int ZOHO_ONLY = 3;
	public static final int PUBLIC = 4;
	
	// Entity types
	public static final int USER = 1;
	public static final int AVATAR = 2;
	public static final int CONTACT = 3;
	public static final int GROUP =4;
	public static final int PUBLICGROUP = 5;
	public static final int ORG = 6;
	public static final int POWEREDBY = 7;
	public static final int CONTACT_TEMP = 8;
	/**
	 * STAMP and PASSPORT reuse the values of USER and AVATAR; they are photo types, while those
	 * are entity types.
	 */
	public static final int STAMP = 1; // same value as USER
	public static final int PASSPORT = 2;
	public static final int NORMAL = 0; // for org photos
	/**
	 * SAMLORG is set to 9 so it does not collide with the entity types 1 to 8.
	 */
	public static final int SAMLORG = 9; // Org Photo for SAML Organization
	
	/**
	 * To set content of Photo
	 * @param entityId longValue 
	 * @param entityType USER, AVATAR, CONTACT, ORG can be assigned/Org Photo
	 * @param photoType USER, POWEREDBY. Only entityType-USER can use this for passport/stamp
	 * @param visibility <code>int</code>,Visibility of photo. For Org photo-default will be ZOHO_ONLY for user it will be decided by system property
	 * @param photoContent <code>InputStream</code>, Inputstream of binary data of image.      
	 * */
	public boolean addPhoto(long entityId,long entityType,int photoType,int visibility,InputStream photoContent)throws IAMException;
	
	/**
	 * To remove photo
	 * @param entityId longValue 
	 * @param entityType USER, AVATAR, CONTACT, ORG can be assigned/Org Photo
	 * @param photoType USER, POWEREDBY. Only entityType-USER can use this for passport/stamp      
	 * */
	public boolean deletePhoto(long entityId,long entityType,int photoType)throws IAMException;	

	
}
