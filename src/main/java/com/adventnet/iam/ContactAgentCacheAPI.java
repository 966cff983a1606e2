package com.adventnet.iam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Read-side contact and category lookups, scoped by the owning user's zuid.
 */
public interface ContactAgentCacheAPI
{	
	/**
	 * The parameter is named zid, unlike the zuid used by the other methods.
	 */
	public List<ContactCategory> getCategories( long zid) throws IAMException;

	public ContactCategory getCategory(long zuid, long categoryId )throws IAMException;

	public ContactCategory getCategory(long zuid, String categoryName)throws IAMException;

	public String getCategoryNames(long zuid)throws IAMException;
	
	public UserContact getContact( long zuid, String emailId)throws IAMException;
	
	public UserContact getContact( long zuid, long contactId)throws IAMException;
	
	/**
	 * startIndex and limit page through the user's contacts.
	 */
	public Collection<UserContact> getAllContacts( long zuid, int startIndex, int limit)throws IAMException;
	
	/**
	 * isTo, days and limit select contacts ranked by usage. The exact meaning of isTo depends on
	 * the implementation.
	 */
	public ArrayList<UserContact> getContactsByUsage( long zuid, boolean isTo, long days, long limit)throws IAMException;

	/**
	 * Returns contacts of the given ids.
	 * @param zuids: This is the array of zuids to search
	 * @return List UserContact
	 * @throws IAMException 
	 */
	public List<UserContact> getContacts( long zuid, Long[] zuids)throws IAMException;
	
	public List<UserContact> getContactsForCategory( long zuid, long categoryId)throws IAMException;
	
	/**
	 * This overload pages the category's contacts with startIndex and limit.
	 */
	public List<UserContact>getContactsForCategory( long zuid, long categoryId, long startIndex, long limit)throws IAMException;
	
	/**
	 * Returns the number of contacts in the category, not the contacts themselves.
	 */
	public int getContactsForCategoryCount(long zuid , long categoryId ) throws IAMException;

	/**
	 * 
	 * This method returns true or false. If you give category ID it returns if the category exists or not 
	 * and if you give category name it will return whether the category exists or not.
	 * 
	 * 
	 * @param userId - Zuid
	 * @param nameorCategoryId -- Category Name Or cateogryId
	 * @return true- category is present and false- if not
	 * @throws IAMException
	 */
	
	public boolean isCategoryExists( long userId , String nameorCategoryId ) throws IAMException;

	/**
	 * Returns whether contact exist for the given emailId or not/
	 * @param zuid ID assigned to user.
	 * @param emailId the emailId to be searched for contact.
	 * @return true if contact exists with the emailId/false otherwise.
	 * @throws IAMException 
	 */
	public boolean isContactExist( long zuid, String emailId) throws IAMException;
	/**
	 * Returns whether contact exist for the given contact id or not/
	 * @param zuid ID assigned to user.
	 * @param ContactID the Contact Id to be searched for contact.
	 * @return true if contact exists with the contact id/false otherwise.
	 * @throws IAMException 
	 */
	public boolean isContactExist( long zuid, long ContactID) throws IAMException;
	
	
	/**
	 * Returns the total number of contacts for the zuid, independent of any paging.
	 */
	public int getContactsCount(long zuid) throws IAMException;
	/**
	 * Returns all the chat contacts
	 * @param zuid ID assigned to user.
	 * @param startIndex starting index of the contacts to be obtained.
	 * @param limit number of contacts to be obtained.
	 * @return Collection of UserContact.
	 * @throws IAMException 
	 */
	public Collection<UserContact> getChatContacts( long zuid, int startIndex, int limit) throws IAMException;

	/**
	 * Returns all the zoho contacts
	 * @param zuid ID assigned to user.
	 * @param startIndex starting index of the contacts to be obtained.
	 * @param limit number of contacts to be obtained.
	 * @return Collection of UserContact.
	 * @throws IAMException 
	 */
	public Collection<UserContact> getZohoContacts( long zuid, int startIndex, int limit) throws IAMException;
	/**
	 * Returns the users of the contact invitations received
	 * @param zuid ID assigned to user.
	 * @return users of the contact invitations received
	 * @throws IAMException 
	 */
	public List<User> getChatInvitations( long zuid) throws IAMException;
	
	/**
	 * Returns whether contact photo exist for the given contact id or not.
	 * @param zuid ID assigned to user for whom the contact is associated.
	 * @param contactId the contactId for which photo is checking is exist or not.
	 * @return true if photo exist for the contactId/false otherwise.
	 * @throws IAMException 
	 */
	public boolean isContactPhotoExist( long zuid, long contactId) throws IAMException;
	/**
	 * Returns the Primary emails of the given contact identifier.
	 * @param zuid ID assigned to user for whom the contact is associated.
	 * @param contactId the contact identifier to get primary email for.
	 * @return ContactEmail which hold primaryemailId.
	 * @throws IAMException 
	 */
	public ContactEmail getContactPrimaryEmail( long zuid, long contactId) throws IAMException;
	/**
	 * Returns all the emails for the given contact id.
	 * @param zuid ID assigned to user for whom the contact is associated.
	 * @param contactId the contactId to get all emails for.
	 * @return List<ContactEmail> which hold all emailIds associated with the contact id.
	 * @throws IAMException 
	 */
	public List<ContactEmail> getContactEmails( long zuid, long contactId) throws IAMException;
	/**
	 * Returns the contacts of the given contact-zuid
	 * @param contactZuid for which contact entries is needed
	 * @param zuid ID assigned to user for whom the contact is associated.
	 * @return Collection of UserContact.
	 * @throws IAMException 
	 */
	public Collection<UserContact> getContactsByContactZUID( long zuid, long contactZuid) throws IAMException;
	/**
	 * Returns the contact details corresponding to contactzuid and which is associated to the given zuid.
	 * @param contactZuid for which contact entries is needed
	 * @param zuid ID assigned to user for whom the contact is associated.
	 * @return the UserContact.
	 * @throws IAMException 
	 */
	public UserContact getContactByContactZUID( long zuid, long contactZuid) throws IAMException;
	/**
	 * Returns the contact details (optionally with photo) corresponding to contact zuid's and which is associated to the given zuid.
	 * @param contactZuids for which contact entries is needed
	 * @param zuid ID assigned to user for whom the contact is associated.
	 * @param showDetails boolean which holds whether to show details or not 
	 * @return contact list
	 * @throws IAMException 
	 */
	public List<UserContact> getContactByContactZUIDS( long zuid, Long[] contactZuids,boolean showDetails) throws IAMException;
	/**
	 * Returns contactId for the given email Id.
	 * @param zuid ID assigned to user for whom the contact is associated.
	 * @param emailId Email Id of the contact.
	 * @return contactId associated for the given email Id.
	 * @throws IAMException 
	 */
	public long getContactID( long zuid, String emailId) throws IAMException;
	/**
	 * Returns categoryId of the given category name associated with the zuid.
	 * @param zuid ID assigned to user for whom the category is associated.
	 * @param categoryName for which the categoryId needed.
	 * @return category Id of the category associated with the zuid and category name.
	 * @throws IAMException 
	 */
	public long getCategoryId( long zuid, String categoryName) throws IAMException;
	/**
	 * Returns boolean indicates whether two users(zuid and the given contactId) are mutual or not.
	 * @param zuid ID assigned to the user.
	 * @param contactId contactId of the user for which to check the mutual or not.
	 * @return true if two users are mutual/ false otherwise.
	 * @throws IAMException 
	 */
	public boolean isMutualContact( long zuid, long contactId) throws IAMException;

	/**
	 * Returns contacts of the given emailIds.
	 * @param emailIds: This is the list of emailIds to search
	 * @return Collection UserContact
	 * @throws IAMException 
	 */
	public Collection<UserContact> getContacts( long zuid, List<String> emailIds) throws IAMException;
	/**
	 * Returns VOMap of company data corresponding to the contact-id.
	 * @param zuid ID assigned to the user.
	 * @param contactId for which company data needs to be fetched.
	 * @return VOMap having Company Data
	 * @throws IAMException 
	 */
	public VOMap<Object> getCompanyList( long zuid, long contactId) throws IAMException;
	/**
	 * Returns list of ImsId object corresponding to the contact-id.
	 * @param zuid ID assigned to the user.
	 * @param contactId for which IMsId data needs to be fetched.
	 * @return list of ImsId object
	 * @throws IAMException 
	 */
	public ArrayList<ImsId> getImsIds( long zuid, long contactId )throws IAMException;
	/**
	 * Returns list of WebURL  corresponding to the contact-id.
	 * @param zuid ID assigned to the user.
	 * @param contactId for which web-url data needs to be fetched.
	 * @return list of WebUrl object
	 * @throws IAMException 
	 */
	public ArrayList<WebURL> getWebUrls( long zuid, long contactId )throws IAMException;
	/**
	 * Returns list of Phone object corresponding to the contact-id.
	 * @param zuid ID assigned to the user.
	 * @param contactId for which Phone data needs to be fetched.
	 * @return list of Phone object
	 * @throws IAMException 
	 */
	public ArrayList<Phone> getPhoneNumbers( long zuid, long contactId)throws IAMException;
	/**
	 * Returns list of Address object corresponding to the contact-id.
	 * @param zuid ID assigned to the user.
	 * @param contactId for which Address data needs to be fetched.
	 * @return list of contactAddress object
	 * @throws IAMException 
	 */
	public ArrayList<ContactAddress> getAddress( long zuid, long contactId)throws IAMException;
	/**
	 * Returns biography summary corresponding to the contact-id.
	 * @param zuid ID assigned to the user.
	 * @param contactId for which biography summary data needs to be fetched.
	 * @return biography summary
	 * @throws IAMException 
	 */
	public String getBiography( long zuid , long contactId)throws IAMException;
	/**
	 * The serivceName parameter is an int service code, not a name.
	 */
	public boolean isSyncEnabled(long zuid,int serivceName) throws IAMException;
	
	/**
	 * Maps each contact id to its usage count for the user.
	 */
	public VOMap<Long> getContactIdsVsUsageCount(long zuid) throws IAMException; 
	/**
	 * This function is used to get all the hidden contacts
	 * 
	 * @param zuid	: Zuid of user
	 * @param startIndex : Index from where contacts to be fetched
	 * @param limit :	Number of contacts to be fetched
	 * @return Collection of user contacts
	 * @throws IAMException
	 */
	public Collection<UserContact> getHiddenContacts(long zuid, int startIndex, int limit) throws IAMException;
	
}
