/*
 * Holds a type and content pair billed for a product. Setters store values as given, including
 * null, and both getters return an empty string in place of null.
 */
package com.allerel.atlorder.order;

/**
 * Representa un elemento de facturación asociado a un producto.
 *
 */
public class ProductBillingItem {

	private String m_type;
	private String m_content;

	public ProductBillingItem(String type, String content) {
		m_type = type;
		m_content = content;
	}

	public String getType() {
		return (m_type == null)? "" : m_type;
	}
	
	public void setType(String type) {
		m_type = type;
	}
	
	public String getContent() {
		return (m_content == null)? "" : m_content;
	}

	public void setContent(String content) {
		m_content = content;
	}	
};
