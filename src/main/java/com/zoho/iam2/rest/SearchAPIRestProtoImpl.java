/*
 * Answers SearchAPI queries by running the query id and params through CSUtil.executeSearch. The
 * returned JSON rows become result maps, users looked up by ZUID, or groups looked up by ZGID.
 * Each search method returns null for a null query id or a null result array. Any failure,
 * including parse and cast errors, is rethrown as an IAMException with code Z101.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.SearchAPI;
import com.adventnet.iam.SearchResults;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.util.CSUtil;

import java.util.List;

import org.json.JSONArray;

public class SearchAPIRestProtoImpl implements SearchAPI {

    @Override
    public SearchResults search(String queryId, Object[] params) throws IAMException {
        try {
            if (queryId == null) {
                return null;
            }
            JSONArray data = getSearch(queryId, params);
            if (data == null) {
                return null;
            }
            SearchResults results = new SearchResults();
            for (int i = 0; i < data.length(); i++) {
                // Each row is converted by ProtoUtil.toMap and added in array order.
                results.addResult(ProtoUtil.toMap(data.getJSONObject(i)));
            }
            return results;
        } catch (Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public List<User> searchUsers(String queryId, Object[] params) throws IAMException {
        try {
            if (queryId == null) {
                return null;
            }
            JSONArray data = getSearch(queryId, params);
            if (data == null) {
                return null;
            }
            Long[] zuids = new Long[data.length()];
            for (int i = 0; i < data.length(); i++) {
                // ZUID must arrive as a String; any other type fails the cast and surfaces as
                // Z101.
                zuids[i] = Long.parseLong((String) data.getJSONObject(i).get("ZUID"));
            }
            // The ids are fetched in one call, in row order.
            return Util.USERAPI.getUsers(zuids);
        } catch (Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public List<Group> searchGroups(String queryId, Object[] params) throws IAMException {
        try {
            if (queryId == null) {
                return null;
            }
            JSONArray data = getSearch(queryId, params);
            if (data == null) {
                return null;
            }
            Long[] zgids = new Long[data.length()];
            for (int i = 0; i < data.length(); i++) {
                // ZGID, unlike ZUID, must already be a Long; a String value fails the cast and
                // surfaces as Z101.
                zgids[i] = (Long) data.getJSONObject(i).get("ZGID");
            }
            return Util.GROUPAPI.getGroups(zgids);
        } catch (Exception ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * This is the only place the search methods call CSUtil, so a subclass can override it to
     * supply rows.
     */
    public JSONArray getSearch(String queryId, Object[] params) throws Exception {
        return CSUtil.executeSearch(queryId, params);
    }
}
