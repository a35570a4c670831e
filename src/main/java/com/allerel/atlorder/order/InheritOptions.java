/*
 * Describes options a product inherits from a parent or sibling, with an option pattern and an
 * ordered list of option filters appended through addFilter.
 */
package com.allerel.atlorder.order;

import java.util.ArrayList;
import java.util.List;

public class InheritOptions 
{
	private String m_parentId;
	private String m_siblingClass;
	private String m_siblingId;
	private String m_productId;
	private String m_opts;
	/**
	 * Package-visible and starts empty; addFilter ignores null, so code that only uses addFilter
	 * keeps the list free of nulls.
	 */
	List<InheritedOptionsFilter> m_filters = new ArrayList<InheritedOptionsFilter>();
	
	public InheritOptions(String productId, String parentId, String siblingClass, String siblingId, String opts)
	{
		m_productId		= productId;
		m_parentId 		= parentId;
		m_siblingClass 	= siblingClass;
		m_siblingId		= siblingId;
		m_opts 			= opts;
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

	public String getOpts() 
	{
		// A null pattern is read as ".*", a regular expression matching any text, so callers
		// always receive a non-null pattern.
		return (m_opts == null) ? ".*" : m_opts;
	}
	
	public List<InheritedOptionsFilter> getFilters()
	{
		return m_filters;
	}
	
	public void addFilter(InheritedOptionsFilter filter)
	{
		if (filter != null)
			m_filters.add(filter);
	}
}
