package com.allerel.atlorder.order;

public class Ticket {
	public static int TYPE_PRODUCTION = 1;
	public static int TYPE_BILLING = 2;
	
	
	private String m_id = null;
	private String m_description = null;
	/**
	 * -1 means no type set; toString reports any type other than TYPE_BILLING as production,
	 * including -1.
	 */
	private int m_type = -1;
	private int m_quantity = 1;
	private OptionCondition m_condition = null;
	
	public Ticket(String id) {
		m_id = id;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return m_id;
	}
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return m_description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		m_description = description;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return m_type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		m_type = type;
	}
	
	/**
	 * @return the quantity
	 */
	public int getQuantity() {
		return m_quantity;
	}

	/**
	 * @param quantity the quantity to set
	 */
	public void setQuantity(int quantity) {
		m_quantity = quantity;
	}	

	/**
	 * @param condition the condition to set
	 */
	public void setCondition(OptionCondition condition) {
		m_condition = condition;
	}
	
	/**
	 * @return the condition
	 */
	public OptionCondition getCondition() {
		return m_condition;
	}	
	
	@Override
	public String toString() {
		// A description that was never set prints as "null".
		return m_id + ": " + m_description + " (" + (m_type == TYPE_BILLING ? "Facturación" : "Producción") + ")";
	}
}
