/*
 * Declares searches that take a search type and a criteria array and return generic SearchResults
 * or typed lists of users or groups.
 */
package com.adventnet.iam;

import java.util.List;

public interface SearchAPI {
    public SearchResults search(String searchType,Object[] searchCriteria)throws IAMException;
    public List<User> searchUsers(String searchType,Object[] searchCriteria)throws IAMException;
    public List<Group> searchGroups(String searchType,Object[] searchCriteria)throws IAMException;
}
