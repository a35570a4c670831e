/*
 * Turns a product id into a destination attribute name, and optionally a texture name, by regex
 * replacement through the inherited applyReplaceRegex. The source attribute is the pattern and the
 * destination is the replacement.
 */
package com.allerel.atlorder.order;

public class InheritedAttributesFilter extends InheritedFilter
{
	private String	m_srcAttribute;
	private String	m_dstAttribute;
	private String	m_srcTexture;
	private String	m_dstTexture;

	public InheritedAttributesFilter(String srcAttribute)
	{
		if (srcAttribute == null)
			throw new java.lang.IllegalArgumentException("srcAttribute must not be null.");

		m_srcAttribute 	= srcAttribute;
		// Only the source attribute is required here; the destination and both texture fields
		// start null until their setters are called.
		m_srcTexture 	= m_dstAttribute = m_dstTexture = null; // Pueden ser null hasta que se ponga otro valor
	}

	public String getSrcAttribute() 
	{
		return m_srcAttribute;
	}

	public String getDstAttributeRegex() 
	{
		return m_dstAttribute;
	}
	
	public void setDstAttributeRegex(String dstAttribute)
	{
		m_dstAttribute = dstAttribute;
	}

	public String getSrcTexture() 
	{
		return m_srcTexture;
	}
	
	public void setSrcTexture(String srcTexture)
	{
		m_srcTexture = srcTexture;
	}

	public String getDstTextureRegex() 
	{
		return m_dstTexture;
	}
	
	public void setDstTextureRegex(String dstTexture)
	{
		m_dstTexture = dstTexture;
	}

	public String getDstAttributeName(String productId)
	{
		// The source attribute is never null, so this returns null, with an error printed, until
		// setDstAttributeRegex gives a replacement.
		return applyReplaceRegex(productId, m_srcAttribute, m_dstAttribute);
	}

	public String getDstTextureName(String productId)
	{
		// With neither texture field set, the product id comes back unchanged; with only one of
		// them set, the result is null.
		return applyReplaceRegex(productId, m_srcTexture, m_dstTexture);
	}
}
