/*
 * Holds an override rule: an editor expression, an optional parent id and include string, and a
 * map of named property values. PRODUCT_PROPERTIES lists the product property names exposed
 * through getProductPropertiesNames.
 */
package com.allerel.atlorder.order;

import java.util.HashMap;
import java.util.Map;

public class OverrideRule 
{
	private String				m_parentId;
	private String				m_include;
	private String				m_editor;
	private Map<String,String>	m_properties;
	
	private static final String[]	PRODUCT_PROPERTIES = { "minUnits", "maxUnits", "stepUnits", "description" };
	
	/**
	 * Leaves the editor null; only the one-argument constructor checks it.
	 */
	public OverrideRule()
	{
		
	}

	public OverrideRule(String editor)
	{
		if (editor == null)
			throw new java.lang.IllegalArgumentException("La expresión regular editor con la que se esta creando la OverrideRule es null");
		m_editor = editor;
	}
	
	public String 	 getParentId() { return m_parentId; }
	public void 	 setParentId(String parentId) { m_parentId = parentId;}
	public String 	 getInclude() { return m_include; }
	public void 	 setInclude(String include) { m_include = include; }
	public String    getEditor() { return m_editor; }
	public Map<String,String> getProperties() { return m_properties; }
	public void      setProperties(Map<String,String> properties) { m_properties = properties; }
	
	/**
	 * The map is created on first use, so getProperties returns null until a property is added or
	 * a map is set. Adding an existing name overwrites its value.
	 */
	public void		 addProperty(String name, String value) 
	{
		if (m_properties == null)
			m_properties = new HashMap<String,String>();
		
		m_properties.put(name, value);
	}
	
	public static String[] getProductPropertiesNames()
	{
		// Returns the static array itself rather than a copy, so a write by one caller is seen by
		// all.
		return PRODUCT_PROPERTIES;
	}
}
