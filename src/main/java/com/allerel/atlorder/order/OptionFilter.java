package com.allerel.atlorder.order;

import java.util.List;

/**
 * A filter attached to a NeededOption, holding include, exclude and defaultValue strings, an
 * optional condition, and last and remove flags. Every field has a setter so
 * NeededOption.loadOptionFilters can merge later XML elements into an existing filter. A set
 * remove flag makes NeededOption.cleanRemoved delete the filter.
 */
public class OptionFilter 
{
	private String m_id;
	private String m_condition;
	private String m_include;
	private String m_exclude;
	private String m_defaultValue;
	private boolean m_last = false;
	private boolean m_remove = false;
	
	public OptionFilter(String id, String condition, String include, String exclude, String defaultValue, boolean last, boolean remove)
	{
		m_id = id;
		m_condition = condition;
		m_include = include;
		m_exclude = exclude;
		m_defaultValue = defaultValue;
		m_last = last;
		m_remove = remove;
	}
	
	public String getId()
	{
		// A null id is read as "", so find and NeededOption.addOptionFilter can call equals on it
		// without a null check.
		return (m_id != null) ? m_id : "";
	}
	
	public void setId(String id)
	{
		m_id = id;
	}

	public String getCondition()
	{
		return m_condition;
	}

	public void setCondition(String condition)
	{
		m_condition = condition;
	}

	public String getInclude()
	{
		return m_include;
	}

	public void setInclude(String include)
	{
		m_include = include;
	}

	public String getExclude()
	{
		return m_exclude;
	}

	public void setExclude(String exclude)
	{
		m_exclude = exclude;
	}

	public String getDefaultValue()
	{
		return m_defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		m_defaultValue = defaultValue;
	}

	public boolean isLast()
	{
		return m_last;
	}

	public void setLast(boolean last)
	{
		m_last = last;
	}
	
	public boolean isRemove()
	{
		return m_remove;
	}

	public void setRemove(boolean remove)
	{
		m_remove = remove;
	}
	
	/**
	 * Linear scan that returns the first filter whose id equals the given id, or null. A null id
	 * never matches because getId never returns null.
	 */
	public static OptionFilter find(String id, List<OptionFilter> filters)
	{
		for (OptionFilter filter : filters)
		{
			if (filter.getId().equals(id))
				return filter;
		}
		return null;
	}
}
