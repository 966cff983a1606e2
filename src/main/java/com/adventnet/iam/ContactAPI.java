/*
 * Declares the contact-book operations for one user, keyed throughout by a long userId. Callers
 * add, update and delete contacts and categories, track usage counts, send and answer invitations,
 * search, page through changes for sync, and read cached data. The interface also fixes the
 * attribute key strings and the int search-mode codes that callers pass in. Iterator methods are
 * tied, by an annotation naming a fully qualified method, to reads declared on
 * ContactAgentCacheAPI. All work happens in implementations, and every failure surfaces as
 * IAMException.
 */
package com.adventnet.iam;

import com.adventnet.iam.iterators.VOIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Extending ContactAgentCacheAPI means an implementation must also supply the parent's methods,
 * including getAllContacts, getZohoContacts and getChatContacts, which the iterator annotations
 * below refer to by name.
 */
public interface ContactAPI extends ContactAgentCacheAPI{

    /**
     * Passed as the filter argument of the search overloads that page with offset and count; those
     * that take limitcount instead have no filter.
     */
    public enum Filter
    {
        MY_BUDDIES, MOST_RECENT, SUGGESTED, ZOHO_USERS
    }
	
	/**
	 * Keys name contact attributes by their stored string, e.g. FNAME is "contact_firstname".
	 * FULLNAME, PRIMARY_EMAIL, ALL_EMAIL and IM have no contact_ prefix, and PHONE and WEB_URL end
	 * in _info, so a key cannot be rebuilt from its constant name.
	 */
	public static final String FNAME     = "contact_firstname";
	public static final String MNAME     = "contact_middlename";
	public static final String LNAME     = "contact_lastname";
	public static final String NNAME     = "contact_nickname";
	public static final String FULLNAME  = "full_name";
	public static final String PRIMARY_EMAIL  = "primary_email";
	public static final String ALL_EMAIL      = "all_email";
	public static final String IM             = "im";
	public static final String PHONE          = "phone_info";
	public static final String COMPANY        = "contact_work_company";
	public static final String JOBTITLE       = "contact_jobtitle";
	public static final String DESIGNATION    = "contact_designation";
	public static final String NOTES          = "contact_biography";
	public static final String WEB_URL        = "web_url_info";
	
	/**
	 * Each home key has a work twin that differs only in the home/work segment, e.g. HOME_CITY
	 * "contact_home_city" against WORK_CITY "contact_work_city".
	 */
	public static final String HOME_STREET     = "contact_home_address";
	public static final String HOME_STREET1    = "contact_home_address1";
	public static final String HOME_CITY       = "contact_home_city";
	public static final String HOME_POSTALCODE = "contact_home_postalcode";
	public static final String HOME_STATE      = "contact_home_state";
	public static final String HOME_COUNTRY    = "contact_home_country";
	
	public static final String WORK_STREET     = "contact_work_address";
	public static final String WORK_STREET1    = "contact_work_address1";
	public static final String WORK_CITY       = "contact_work_city";
	public static final String WORK_POSTALCODE = "contact_work_postalcode";
	public static final String WORK_STATE      = "contact_work_state";
	public static final String WORK_COUNTRY    = "contact_work_country";
	
	public static final String USAGE_COUNT           =  "usage_count";
	public static final String HOME_FULL_ADDRESS    = "contact_home_full_address";
	public static final String WORK_FULL_ADDRESS    = "contact_work_full_address";

	/**
	 * Int match-mode codes for the int searchType arguments of the search overloads; the values
	 * run from 0 to 5.
	 */
	public static final int SEARCH_STARTS 	  = 0;
	public static final int SEARCH_ENDS 	  = 1;
	public static final int SEARCH_EQUALS 	  = 2;
	public static final int SEARCH_CONTAINS   = 3;
	public static final int SEARCH_REGEX      = 4;     
	public static final int SEARCH_NOT_REGEX  = 5; 
	public static final int SEARCH_NOT_EQUALS = 4;
	
	public static final int CARDDAV_ORG_SYNC = 1;
	
	
	/*
	 * Category Operations
	 */
	
	/**
	 * 
	 * @param userId
	 * @param categoryName
	 * @return ID of the created Category
	 */
	public long addCategory(long userId, String categoryName) throws IAMException;
	
	/**
	 * Same result as the single-name form, the new category's long id, but also takes the contacts
	 * to place in it as boxed ids.
	 */
	public long addCategory(long userId, String categoryName, Long[] contactIds) throws IAMException;

	/**
	 * Takes only a category name and no contact data; the list-based bulk add is the addContacts
	 * overload that returns VOMap<Long>.
	 */
	public boolean addContacts(long userId, String categoryName) throws IAMException;
	
	public boolean addContacts(long userId, String categoryName, long contactZoid) throws IAMException;

	/**
	 * The addContactsForCategory overloads address the category by name or by id, and take
	 * contacts either as ids or as UserContact objects.
	 */
	public boolean addContactsForCategory(long userId, String categoryName , Long[] contactIds) throws IAMException;

	public boolean addContactsForCategory(long userId, long categoryId , Long[] contactIds) throws IAMException;

	public boolean addContactsForCategory(long userId, String categoryName, List<UserContact> contactList) throws IAMException;

	/**
	 * Update and delete-all come in the same name/id pair as the add methods, so either key can be
	 * used.
	 */
	public boolean updateContactsForCategory(long userId, long categoryId , Long[] contactIds) throws IAMException;

	public boolean updateContactsForCategory(long userId, String categoryName , Long[] contactIds) throws IAMException;

	public boolean deleteAllContactsForCategory(long userId, long categoryId) throws IAMException;

	public boolean deleteAllContactsForCategory(long userId, String categoryName) throws IAMException;

	/**
	 * Moves the given contacts from one category id to another; since it returns void, a problem
	 * can only be reported by throwing IAMException.
	 */
	public void changeCategory(long userId, Long[] contactId, long fromCategory, long toCategory) throws IAMException;
	
	public boolean deleteCategory(long userId, long categoryId) throws IAMException;

	public boolean deleteCategory(long userId, String categoryName) throws IAMException;


	
	/*
	 *  Contact Operations
	 */
	
	public long addContact(long userId, String firstName, String lastName) throws IAMException;

	/**
	 * Overload carrying an extra long crdId beside the names; it still returns the new contact's
	 * long id.
	 */
	public long addContact(long userId, String firstName, String lastName, long crdId) throws IAMException;
	
	public long addContact(long userId, UserContact contact, long categoryId) throws IAMException;
	
	public boolean deleteContact(long userId, long contactId) throws IAMException;
	/**
	 * Deletes by a String contactDetails rather than a numeric id, next to the id-based overload
	 * above.
	 */
	public boolean deleteContact(long userId, String contactDetails) throws IAMException;
	
	/**
	 * Bulk delete returns an int rather than the boolean the single deletes return.
	 */
	public int deleteContacts(long userId, Long[] contactids) throws IAMException;

	/**
	 * Usage counts can be raised by contact id, by a UserContact list with a buddyUsed flag, by
	 * ZUID, and with an int contactType; buddy counts have their own method.
	 */
	public boolean incrementUsageCount(long userId, long contactId) throws IAMException ;

	public boolean incrementUsageCount(long userId, List<UserContact> contacts, boolean buddyUsed) throws IAMException;

    public boolean incrementBuddyUsageCount(long userId, long contactId) throws IAMException;
	
	public boolean resetUsageCount(long userId, long contactId) throws IAMException;
	/**
	 * Reset is offered by contact id or by contactZid, matching the two keys used to raise counts.
	 */
	public boolean resetUsageCountByContactZid(long userId, long contactZid) throws IAMException;



	/*
	 * Category Operations
	 */
	public boolean updateCategoryName(long userId, long contactId, String categoryName) throws IAMException;
	
	
	/*
	 * Contact Operations
	 */
	public long updateContactDetails(long userId, long contactId, UserContact contactDetails) throws IAMException;
		
	public boolean updateContactStatus(long userId, long contactId, int status) throws IAMException;

	/**
	 * Has exactly the same parameters as updateContactStatus, so callers choose between them by
	 * name only.
	 */
	public boolean updateContactStatusById(long userId, long contactId, int status) throws IAMException;
	
	/**
	 * Takes both contactId and addedUserId, so the show status is set for one pairing of contact
	 * and adding user.
	 */
	public boolean updateShowStatusById(long userId, long contactId, long addedUserId, int showStatus) throws IAMException;
	
	public boolean rejectInvitation(long userId, long contactId) throws IAMException;
	
	public boolean reInviteContact(long userId, long reInviteUserId) throws IAMException;

	public boolean reInviteContactByContactZUID(long userId, long contactZuid) throws IAMException;

	/**
	 * Invitation calls pair the acting userId with another user's id; accept has an id-based
	 * variant, and reinvite can also be keyed by contact ZUID.
	 */
	public boolean addInvitation(long userId, long addedUserId) throws IAMException;
	
	public boolean acceptInvitation(long userId, long addedUserId) throws IAMException;
	
	public boolean acceptInvitationByContactId(long userId, long addedUserId) throws IAMException;
	
	/**
	 * This method creates an AdvUser corresponding to the given chatId if an IAMUser does not exist for the given chatId. otherwise it returns the existing AdvUser 
	 * @param userId user id
	 * @param chatId chatId
	 * @return AdvUser id
	 * @throws IAMException
	 */
	public long addChatContact(long userId, String chatId) throws IAMException;
	
	/**
	 * Returns void, unlike addChatContact, so no id comes back to the caller.
	 */
	public void inviteToChatContact(final long userId, final String chatId, final String contactName) throws IAMException;
	
	public boolean updateContactZUID(long userId, long contactId, long contactZuid) throws IAMException ;
	
	public boolean deleteContactPhoto(long userId, long contactId) throws IAMException;
	
	public boolean deleteContactEmail(long userId, long contactId, String emailId) throws IAMException;
	
	public boolean deleteContactIM(long userId, long contactId, String im) throws  IAMException;

	public boolean addContactEmail(long userId, long contactId, ContactEmail email) throws IAMException;

	public boolean addContactEmail(long userId, long contactId, List<ContactEmail> emails) throws IAMException;

	/**
	 * Bulk add returns VOMap<Long>; the category variant below takes the same list plus a target
	 * categoryId.
	 */
	public VOMap<Long> addContacts(long userId, List<UserContact> vos) throws IAMException;

    public VOMap<Long> addContactsWithCategory(long userId, List<UserContact> vos, long categoryId) throws IAMException;

    public boolean incrementUsageCountByZUID(long userId, long zuid) throws IAMException;


    public boolean deleteContactsByContactZUID(long userId, long contactZuid) throws IAMException;

    /**
     * Needs the old email as well as the new one, so the caller must know the value being
     * replaced.
     */
    public boolean updateContactEmail(final long userId, final long contactId, final String oldEmail, final String newEmail) throws IAMException;
	/*
	 * Search Operations
	 */
	
	/**
	 * 
	 * @param userId
	 * @param query
	 * @param searchType
	 * @param sortField
	 * @param isAscending
	 * @param categoryId
	 * @param limitcount
	 * @return
	 * @throws IAMException
	 */
	public Collection<UserContact> search(long userId, String query, int searchType,  String sortField,
			boolean isAscending, long categoryId, long limitcount) throws IAMException;

	
	/**
	 * Adds String[] fields to restrict which attributes are matched; the result is capped by
	 * limitcount and ordered by sortField with isAscending.
	 */
	public Collection<UserContact> search(long userId, String query, String[] fields, int searchType,  String sortField,
			boolean isAscending, long categoryId, long limitcount) throws IAMException;
	
	/**
	 * Takes a raw VOMap of conditions, so key and value types go unchecked at compile time, and
	 * the match mode is an int exactmatch.
	 */
	public Collection<UserContact> search(long userId, VOMap searchcondition, int exactmatch,  String sortField,
			boolean isAscending, long categoryId, long count) throws IAMException;
	

	public Collection<UserContact> search(long userId,  String query, int searchType,  String sortField, 
			boolean isZoho, Filter filter, int offset, long categoryId, long count) throws IAMException ;
	
	public Collection<UserContact> search(long userId,  String query, String[] columnNames, int searchType,  String sortField, 
			boolean isZoho, Filter filter, int offset, long categoryId, long count) throws IAMException ;
	
	/**
	 * Team-scoped search takes a teamId as well as Filter, offset and isAscending.
	 */
	public Collection<UserContact> search(long userId,  long teamId, String query, int searchType, String[] columnnames, String sortColumn,  
			Filter filter, int offset, boolean isAscending, long categoryId, long count) throws IAMException ;
	
	public Collection<UserContact> search(long userId, VOMap searchcondition, int exactMatch, String sortColumn, 
			boolean isZoho, Filter filter, int offset,  long categoryId, long count) throws IAMException ;
	
	public Collection<UserContact> search(long userId, long teamId, VOMap CompanyContacts, boolean isAscending, int exactMatch, String sortColumn, boolean ofIncludChangeMembers,
			Filter filter, int offset, long categoryId, long count) throws IAMException;

	/**
	 * Sync pages are driven by syncToken, an isFull flag, offset and groupId; the overload below
	 * adds a ContactType.
	 */
	public List<UserContact> getContactsForSync(long userId, long syncToken, boolean isFull, int offset, int groupId) throws IAMException;

    public List<UserContact> getContactsForSync(long userId, long syncToken, boolean isFull, int offset, int groupId, ContactType contactType) throws IAMException;

	public Collection<ContactCategory> getCategoriesForSync(long userId, long syncToken, boolean isFull, int offset, int groupId) throws IAMException;

    /**
     * Declares no IAMException, unlike the other sync calls, and returns a long server time.
     */
    public long getServerTimeForSync();

	/**
	 * Overload that adds a full UserContact and can also send an invite, chosen by sendInvite.
	 */
	public long addContact(long login_user_id, UserContact contactDetails, boolean sendInvite) throws IAMException;
	
	public boolean inviteToZoho(long loginUserZUID, final String inviteeZuid, final String inviteeName, String email, String informedByZUID, String informedByFirstName, String informedByLastName, String informedByEmail, String serviceDisplayName) throws IAMException;
	
	/**
	 * Shorter inviteToZoho overload keyed by inviteeZaid that carries a free-text message instead
	 * of the informer's details.
	 */
	public boolean inviteToZoho(long userId, String inviteeZaid, String inviteeName, String serviceDisplayName, String message) throws IAMException; 

	public boolean addPhoneNumbers(long userId, long contactId, List<Phone> phoneList) throws IAMException; 
	
	/**
	 * Raises counts for buddies, contact persons and contacts in one call, each given as a list of
	 * strings, within a teamId; it returns void.
	 */
	public void incrementUsageCount(long userId, List<String> buddies, List<String> contactPersons, List<String> contacts, long teamId, boolean buddyUsed) throws IAMException;
	
	public boolean incrementUsageCountByZUID(long userId, long zuid, int contactType) throws IAMException;
	
	/**
	 * 
	 * @param userId
	 * @param contactId
	 * @param contactType
	 * @return boolean
	 * @throws IAMException
	 */
	public boolean incrementUsageCount(long userId, long contactId, int contactType) throws IAMException;

	/**
	 * Widest search overload; the trailing int searchFrom is the only parameter the others lack.
	 */
	public Collection<UserContact> search(long userId, String query, String[] columnNames, int searchType, String sortField, boolean isAscending, Filter filter, int offset,  long categoryId, long count, int searchFrom) throws IAMException;
	
	
	/**
	 * The underscore batch getters take arrays of ids and return lists for the given user.
	 */
	public List<ContactCategory> _getCategories(long userId, Long[] categoryIds) throws IAMException;

    public List<UserContact> _getContacts(long userId, Long[] contactIds) throws IAMException;

    /**
     * Maps address ids to contact ids and returns them in a raw VOMap.
     */
    public VOMap _getContactIds(long userId, List<String> addressIds) throws IAMException;

    /**
 * =========================
 * Cache Access Methods
 * =========================
 */
	@VOIterator.UseVOIterator(name = "com.adventnet.iam.ContactAgentCacheAPI.getAllContacts", type = "method")
    public Iterator<UserContact> getContactsIterator(long userId) throws IAMException;
    /**
     * The annotation names getZohoContacts on ContactAgentCacheAPI with type "method", tying this
     * iterator to that method.
     */
    @VOIterator.UseVOIterator(name = "com.adventnet.iam.ContactAgentCacheAPI.getZohoContacts", type = "method")
    public Iterator<UserContact> getZohoContactsIterator(long userId) throws IAMException;
    @VOIterator.UseVOIterator(name = "com.adventnet.iam.ContactAgentCacheAPI.getChatContacts", type = "method")
    public Iterator<UserContact> getChatContactsIterator(long userId) throws IAMException;

    public long getUsageCount(long userId, long contactId) throws IAMException;


	/*
     * cache access
     */
    public ArrayList<UserContact> getContactsByNameAndEmail(long userId, String email) throws IAMException;
    /**
     * Paging overload of the lookup above, bounded by offset and limit.
     */
    public ArrayList<UserContact> getContactsByNameAndEmail(long userId, String email, int offset, int limit) throws IAMException;

	public List<UserContact> _getAllCtsByContactZUIDS(long userId, Long[] contactZuids ) throws IAMException;

    /**
     * Returns the photo as raw bytes, with size picked by the int imgSize.
     */
    public byte[] getContactPhoto(long userId, long contactId, int imgSize) throws IAMException ;

    public boolean isInvitedToZoho(long userId, String emailId) throws IAMException;

     /**
      * Adds int sortType and sortOrder to the four-argument overload below; both take
      * contactStatus and an isSentInvitation flag.
      */
     public List<UserContact> getContactsByStatus(long contactId, int contactStatus, String searchColumnName, boolean isSentInvitation, int sortType, int sortOrder) throws IAMException;
	public List<UserContact> getContactsByStatus(long contactId, int contactStatus, String searchColumnName, boolean isSentInvitation) throws IAMException;

	public Collection<UserContact> getConfirmedContacts(long contactId, long categoryId, long searchType) throws IAMException;

	/**
	 * Takes the contacts to remove as the Long[] contactId2 array.
	 */
	public boolean deleteContactsFromCategory(long contactId, long categoryId, Long[] contactId2) throws IAMException;

	public boolean addWebURLs(long userId, long contactId, List<WebURL> webURLList) throws IAMException; 

	/**
	 * The contactId-free overloads of addWebURLs, addAddress and addPhoneNumbers take only a list,
	 * unlike their per-contact forms.
	 */
	public boolean addWebURLs(final long userId, final List<WebURL> urlList) throws IAMException;

	public boolean deleteWebURLs(long userId, long contactId) throws IAMException; 

	public boolean addBiography(long userId, long contactId, String biography) throws IAMException;
	
	public boolean deleteBiography(long userId, long contactId) throws IAMException; 

	public boolean addAddress(long userId, long contactId, List<ContactAddress> addressList) throws IAMException;
	
	public boolean addAddress(final long userId, final List<ContactAddress> addressList) throws IAMException;

	public boolean deleteAddress(long userId, long contactId) throws IAMException ; 
	
	/**
	 * Replaces oldIMID with newIMID for the given int imType.
	 */
	public boolean updateContactIM(long userId, long contactId, String oldIMID, String newIMID, int imType) throws IAMException; 

	public boolean addContactIms(long userId, long realContactId, ImsId ims) throws IAMException;

	/**
	 * The list overload of addContactIms; the one above takes a single ImsId and a realContactId.
	 */
	public boolean addContactIms(long userId, long contactId, List<ImsId> ims) throws IAMException;
	
	public boolean addPhoneNumbers(final long userId, final List<Phone> phoneList) throws IAMException;

	public boolean deletePhoneNumbers(long userId, long contactId) throws IAMException;

	public boolean deleteContactIms(long userId, long contactId) throws  IAMException;
	
	/**
	 * Parameter type of the getContactsForSync overload that takes a ContactType; BIRTHDAY_LIST is
	 * its only constant.
	 */
	public enum ContactType
    {
		BIRTHDAY_LIST
    }
}
