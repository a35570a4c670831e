/*
 * Mutable pair of an option id and a values string; getId reads a null id as "", so equals
 * comparisons on it never run on null.
 */
package com.allerel.atlorder.order;

public class OptionCondition 
{
	private String m_id;
	private String m_values;
	
	public OptionCondition(String id, String values)
	{
		m_id = id;
		m_values = values;
	}
	
	public String getId()
	{
		return (m_id != null) ? m_id : "";
	}

	public void setId(String id)
	{
		m_id = id;
	}

	public String getValues()
	{
		return m_values;
	}

	public void setValues(String values)
	{
		m_values = values;
	}
}
