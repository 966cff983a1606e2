package com.zoho.iam.rest;

import com.zoho.iam.rest.representation.ICRESTRepresentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request's path read against resources.yml: the resources it names from the root down, each with
 * its identifier (null for a collection), the request's query options, attributes that handlers
 * pass on, and the representation of the answer.
 */
public class ICRESTUri
{
	/**
	 * nodes and identifiers are parallel lists with one entry per resource in the path. getURI
	 * adds at least one before returning it, so the last-entry getters have an entry to read.
	 */
	private final List<ResourceMetaData> nodes = new ArrayList<ResourceMetaData>();
	private final List<String> identifiers = new ArrayList<String>();
	private List<String> fields = Collections.emptyList();
	private List<String> includes = Collections.emptyList();
	private String searchValue;
	private int page = 1;
	private int perPage = ICRESTConstants.DEFAULT_PER_PAGE;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final ICRESTRepresentation representation;

	ICRESTUri()
	{
		this.representation = new ICRESTRepresentation(this);
	}

	void addNode(ResourceMetaData rmd, String identifier)
	{
		nodes.add(rmd);
		identifiers.add(identifier);
	}

	void setQueryOptions(List<String> fields, List<String> includes, String searchValue, int page, int perPage)
	{
		this.fields = fields;
		this.includes = includes;
		this.searchValue = searchValue;
		this.page = page;
		this.perPage = perPage;
	}

	/**
	 * The metadata of the resource that the path ends in.
	 */
	public ResourceMetaData getRMD()
	{
		return nodes.get(nodes.size() - 1);
	}

	/**
	 * The identifier that the path gives the resource it ends in, or null for a collection.
	 */
	public String getResourceIdentifer()
	{
		return identifiers.get(identifiers.size() - 1);
	}

	public boolean isCollectonURI()
	{
		return getResourceIdentifer() == null;
	}

	/**
	 * The identifier of the resource above the one the path ends in.
	 */
	public String getParentIdentifier()
	{
		// A root resource has no parent, so null.
		return identifiers.size() > 1 ? identifiers.get(identifiers.size() - 2) : null;
	}

	public String getRootResourceIdentifier()
	{
		return identifiers.get(0);
	}

	/**
	 * The identifier that the path gives the named resource, or null when the path does not name it.
	 */
	public String getResourceIdentifer(String resourceName)
	{
		for(int i = 0; i < nodes.size(); i++)
		{
			// The name match ignores case and the first matching node wins.
			if(nodes.get(i).getResourceName().equalsIgnoreCase(resourceName))
			{
				return identifiers.get(i);
			}
		}
		return null;
	}

	public List<String> getFields()
	{
		return fields;
	}

	/** The includes the request names, null for none (the handlers then answer their basic part). */
	public List<String> getIncludes()
	{
		// An empty list reads as null here, while isIncluded just answers false.
		return includes == null || includes.isEmpty() ? null : includes;
	}

	public boolean isIncluded(String include)
	{
		return includes != null && includes.contains(include);
	}

	public String getSearchValue()
	{
		return searchValue;
	}

	public int getPage()
	{
		return page;
	}

	public int getPerPage()
	{
		return perPage;
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public ICRESTUri addAttribute(String name, Object value)
	{
		attributes.put(name, value);
		return this;
	}

	public ICRESTRepresentation getRESTRepresentation()
	{
		return representation;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < nodes.size(); i++)
		{
			sb.append('/').append(nodes.get(i).getResourceName());
			// A collection adds no identifier segment, e.g. /account/5/user for the users under
			// account 5.
			if(identifiers.get(i) != null)
			{
				sb.append('/').append(identifiers.get(i));
			}
		}
		return sb.toString();
	}
}
