/*
 * Read-only holder for an inclusion rule made of a parent id, a sibling class and id, and include
 * and exclude strings.
 */
package com.allerel.atlorder.order;

public class IncludedProductsCondition 
{
	private String m_parentId;
	private String m_siblingClass;
	private String m_siblingId;
	private String m_include;
	private String m_exclude;
	
	public IncludedProductsCondition(String parentId, String siblingClass, String siblingId, String include, String exclude)
	{
		// At least one of include or exclude must be given, and either may be null on its own. The
		// parent and sibling fields are not checked and may be null.
		if (include == null && exclude == null)
			throw new java.lang.IllegalArgumentException("both include and exclude must not be null.");
		
		m_parentId 		= parentId;
		m_siblingClass 	= siblingClass;
		m_siblingId		= siblingId;
		m_include 		= include;
		m_exclude 		= exclude;
	}
	
	public String getParentId()
	{
		return m_parentId;
	}
	
	public String getInclude()
	{
		return m_include;
	}
	
	public String getExclude()
	{
		return m_exclude;
	}
	
	public String getSiblingClass()
	{
		return m_siblingClass;
	}
	
	public String getSiblingId()
	{
		return m_siblingId;
	}
}
