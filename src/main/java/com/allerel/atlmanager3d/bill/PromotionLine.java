package com.allerel.atlmanager3d.bill;

/**
 * Linea de promoción en factura
 */
public class PromotionLine {
	/**
	 * Producto al que se aplica el descuento
	 */
	private int m_product;
	
	/**
	 * Código del cupón
	 */
	private String m_code;
	
	/**
	 * Descripción del descuento
	 */
	private String m_description;
	
	/**
	 * Cantidad a descontar (€)
	 */
	private double m_amount;
	
	/**
	 * IVA a aplicar al cupón (%)
	 */
	private double m_vat;

	
	public int getProduct() {
		return m_product;
	}

	/**
	 * Filled from the promotion's productIndex attribute. Billing does not use it in totals.
	 */
	public void setProduct(int product) {
		this.m_product = product;
	}


	public String getCode() {
		return m_code;
	}


	public void setCode(String code) {
		this.m_code = code;
	}


	public String getDescription() {
		return m_description;
	}


	public void setDescription(String description) {
		this.m_description = description;
	}


	public double getAmount() {
		return m_amount;
	}


	/**
	 * Billing subtracts this amount from the net total, and amount × VAT / 100 from the VAT total.
	 */
	public void setAmount(double amount) {
		this.m_amount = amount;
	}


	public double getVat() {
		return m_vat;
	}


	public void setVat(double vat) {
		this.m_vat = vat;
	}
	
}
