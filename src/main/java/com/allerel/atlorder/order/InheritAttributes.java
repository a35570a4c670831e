/*
 * Describes attributes a product inherits from a parent or sibling, with an attribute pattern and
 * an ordered list of filters appended through addFilter.
 */
package com.allerel.atlorder.order;

import java.util.ArrayList;
import java.util.List;

public class InheritAttributes
{
	private String m_parentId;
	private String m_siblingClass;
	private String m_siblingId;
	private String m_productId;
	private String m_attribs;
	/**
	 * Package-visible and starts empty; addFilter skips null, so code that only uses addFilter
	 * leaves the list free of nulls.
	 */
	List<InheritedAttributesFilter> m_filters = new ArrayList<InheritedAttributesFilter>();
	
	public InheritAttributes(String productId, String parentId, String siblingClass, String siblingId, String attribs)
	{
		m_productId		= productId;
		m_parentId 		= parentId;
		m_siblingClass 	= siblingClass;
		m_siblingId 	= siblingId;
		m_attribs 		= attribs;
	}

	public String getProductId() 
	{
		return m_productId;
	}
	public String getParentId() 
	{
		return m_parentId;
	}
	public String getSiblingClass() 
	{
		return m_siblingClass;
	}
	public String getSiblingId() 
	{
		return m_siblingId;
	}
	public String getAttribs() 
	{
		// A null pattern falls back to ".*", a regular expression that matches any text, so
		// callers always get a non-null pattern.
		return (m_attribs == null) ? ".*" : m_attribs;
	}
	
	public List<InheritedAttributesFilter> getFilters()
	{
		return m_filters;
	}
	
	public void addFilter(InheritedAttributesFilter filter)
	{
		if (filter != null)
			m_filters.add(filter);
	}
}
