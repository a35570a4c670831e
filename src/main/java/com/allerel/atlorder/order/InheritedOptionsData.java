/*
 * Pairs a product with a string-to-string map of inherited options; both must be non-null. The map
 * reference is stored as passed, so later changes to it show through getInheritedOptions.
 */
package com.allerel.atlorder.order;

import java.util.Map;

public class InheritedOptionsData
{
	private Product m_product;
	private Map<String, String> m_inheritedOptions;
	
	public InheritedOptionsData(Product product, Map<String, String> inheritedOptions)
	{
		if(product == null)
		{
			throw new java.lang.IllegalArgumentException("'product' must not be null.");
		}
		if(inheritedOptions == null)
		{
			throw new java.lang.IllegalArgumentException("'inheritedOptions' must not be null.");
		}
		
		m_product = product;
		m_inheritedOptions = inheritedOptions;
	}
	
	public Product getProduct()
	{
		return m_product;
	}
	
	public Map<String, String> getInheritedOptions()
	{
		return m_inheritedOptions;
	}
}
