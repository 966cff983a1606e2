package com.zoho.zohoone;

import com.adventnet.iam.IAMUtil;
import com.zoho.zohoone.dashboard.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains information about all resources to be included in the response.
 *
 */
public class ZohoOneURI {
    private List<String> includes;
    private Map<String, String> filters;
    private String sortBy;

    private boolean isAsc = true;
    private int page = 1;
    /**
     * -1 means no explicit start index, so getStartIndex works it out from page and perPage
     * instead.
     */
    private int startIndex = -1;
    private int perPage = 100;

    private String searchStr;
    private JSONArray searchProperties;
    public static final String FILTER_PREFIX = "filter_";

    private Widget.WidgetType widgetType;
    private String widgetAction;

    public ZohoOneURI(String action, String type) throws ZohoOneException {
        this.widgetType = Widget.WidgetType.getInstanceByName(type);
        this.widgetAction = action;
    }

    /**
     * Initialize all properties of this class.
     */
    public ZohoOneURI(HttpServletRequest req, String action, String type) throws ZohoOneException {
        this(action, type);

        // Only the first value of each repeated parameter is used.
        Map<String, String[]> parameterMap = req.getParameterMap();
        if (parameterMap == null || parameterMap.isEmpty()) return;

        for (Map.Entry<String, String[]> e : parameterMap.entrySet()) {
            String key = e.getKey();
            String value = e.getValue()[0];

            if (key.equals("include")) {
                include(value);
            } else if (key.equals("sortBy")) {
                // Any sort_order other than the exact text "true" sorts descending, and a missing
                // sort_order sorts ascending.
                boolean asc = (parameterMap.containsKey("sort_order")) ? parameterMap.get("sort_order")[0].equals("true") : true;
                setSortBy(value, asc);
            } else if (key.equals("page")) {
                // A non-numeric page or per_page, or a missing per_page, throws
                // NumberFormatException out of this constructor.
                paginate(Integer.parseInt(value), Integer.parseInt(req.getParameter("per_page")));
            } else if (key.equals("filters")) {
                // The filters value must be a JSON object; blank values are skipped, and only
                // entries whose values are valid become filters.
                if(!IAMUtil.isValid(value)) {
                    continue;
                }

                JSONObject filtersJson = new JSONObject(value);
                for (String jsonKey : filtersJson.keySet()) {
                    String filterValue = filtersJson.optString(jsonKey);
                    if(IAMUtil.isValid(filterValue)) {
                        filter(jsonKey, filtersJson.optString(jsonKey));
                    }
                }
            } else if (key.equals("q")) {
                setSearchValue(value);
            } else if (key.equals("search_properties")) {
                if(IAMUtil.isValid(value)) {
                    setSearchProperties(new JSONArray(value));
                }
            }
        }
    }

    /**
     * Add a related resource that has to be included in the response.
     *
     * @param resource - Resource that has to be included in the response.
     */
    public void include(String resource) {
        if (this.includes == null) {
            this.includes = new ArrayList<>();
        }
        // Includes are given as a comma-separated list, and each entry is trimmed, e.g. "a, b"
        // becomes ["a", "b"].
        String[] arr = resource.split(",");
        //adding values separately.
        for (String r : arr) {
            includes.add(r.trim());
        }
    }

    /**
     * Attributes as to how the list needs to be sorted.
     *
     * @param sortBy Attribute to sort by.
     * @param isAsc  Whether this needs to be sorted in ascending order.
     */
    public void setSortBy(String sortBy, boolean isAsc) {
        this.sortBy = sortBy;
        this.isAsc = isAsc;
    }

    /**
     * Attribute to sort by.
     */
    public String getSortBy() {
        return this.sortBy;
    }

    /**
     * Whether this must be sorted in ascending or descending order. True indicates ascending, and false indicates descending.
     */
    public boolean isAsc() {
        return this.isAsc;
    }

    /**
     * Mentions page-related information. (Whether it should be pagginated.)
     *
     * @param page    - What page does the current instance contain.
     * @param perPage - How many items must be there in the current page.
     */
    public void paginate(int page, int perPage) {
        this.page = page;
        this.perPage = perPage;
    }

    public int getStartIndex() {
        if (startIndex != -1) {
            return startIndex;
        }

        // A page of -1 starts at index 1, whatever the page size.
        if (page == -1) {
            return 1;
        }

        // This index starts at 1, e.g. page 3 with 100 per page gives 3*100-100+1 = 201.
        return (page * perPage) - perPage + 1; // To start from index 1.
    }

    public int getPerPage() {
        return perPage;
    }

    public List<String> getIncludes() {
        return this.includes;
    }

    /**
     * Adds a filter attribute to list attributes.
     *
     * @param filterName  - Name of the parameter. (name, display name, etc.)
     * @param filterValue - Value of the parameter.
     */
    public void filter(String filterName, String filterValue) {
        if (filters == null) {
            filters = new HashMap<>();
        }
        // A repeated filter name replaces the earlier value.
        filters.put(filterName, filterValue);
    }

    /**
     * Returns a Map object containing all the filters that are to be applied.
     *
     * @return Filters to be applied.
     */
    public Map<String, String> getFilters() {
        return filters;
    }

    public void setSearchValue(String searchStr) {
        this.searchStr = searchStr;
    }

    public String getSearchValue() {
        return this.searchStr;
    }

    public void setSearchProperties(JSONArray searchProperties) {
        this.searchProperties = searchProperties;
    }

    public JSONArray getSearchProperties() {
        return this.searchProperties;
    }

    /**
     * To find out the type of widget through which the {@link ZohoOneURI} is constructed.
     *
     * @return Type of the widget.
     */
    public Widget.WidgetType getWidgetType() {
        return this.widgetType;
    }

    /**
     * Used to get the action for the widget.
     *
     * @return API action object.
     */
    public String getWidgetAction() {
        return this.widgetAction;
    }
}
