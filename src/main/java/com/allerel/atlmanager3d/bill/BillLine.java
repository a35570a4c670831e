package com.allerel.atlmanager3d.bill;

/**
 * Linea de facturación (corresponde al elemento Line del fichero de facturación).
 */
public class BillLine {
	
	/**
	 * código del producto
	 */
	private String m_code;
	
	/**
	 * Descripción
	 */
	private String m_description;
	
	/**
	 * cantidad
	 */
	private int m_quantity;
	
	/**
	 * Precio unitario sin IVA ni descuentos
	 */
	private double m_price;
	
	/**
	 * Descuento ( 0<= x <= 100 )
	 */
	private double m_discount;
	
	/**
	 * Tasa de IVA ( 0<= x <= 100 )
	 */
	private double m_vat;
	
	
	/**
	 * A new line starts with quantity 1, no discount and a 21% VAT rate until the setters change
	 * them.
	 */
	public BillLine( String code ) {
		m_code = code;
		m_description = null;
		m_quantity = 1;
		m_price = 0d;
		m_discount = 0d;
		m_vat = 21d;
	}


	public String getCode() {
		return m_code;
	}


	public void setCode(String code) {
		this.m_code = code;
	}


	public String getDescription() {
		return ( m_description == null ? "" : m_description );
	}


	public void setDescription(String description) {
		this.m_description = description;
	}


	public int getQuantity() {
		return m_quantity;
	}


	public void setQuantity(int quantity) {
		// Zero or negative quantities are ignored and the previous value is kept, so the quantity
		// never drops below 1.
		if ( quantity > 0 )
			this.m_quantity = quantity;
	}


	public double getPrice() {
		return m_price;
	}


	public void setPrice(double price) {
		this.m_price = price;
	}


	public double getDiscount() {
		return m_discount;
	}


	public void setDiscount(double discount) {
		// Only positive discounts are stored. Zero or a negative value leaves the current discount
		// as it is.
		if ( discount > 0 )
			this.m_discount = discount;
	}


	public double getVat() {
		return m_vat;
	}


	public void setVat(double vat) {
		this.m_vat = vat;
	}
	
	
	/**
	 * Devuelve el precio total (cantidad x precio unitario con descuento, sin IVA)
	 * 
	 * @return
	 */
	public double getTotalPrice() {
		// The discount is applied per line, before VAT: 3 × 10 at 20% gives 3 × 10 × 80 / 100 =
		// 24.
		return m_quantity * m_price * ( 100 - m_discount ) / 100;
	}
	
	
	/**
	 * Devuelve el IVA (cantidad x precio unitario con descuento con IVA)
	 * 
	 * @return
	 */
	public double getVatPrice() {
		// VAT is charged on the discounted total: 24 at 21% gives 5.04.
		return getTotalPrice() * m_vat / 100;
	}
	
	
	/**
	 * The description appears only when non-empty, and the discount is rounded to a whole percent.
	 */
	@Override
	public String toString() {
		// [code - description] quantity x price (-x% dto.) = total €
		String s = "[" + getCode() +( getDescription() != null && ! getDescription().isEmpty() ? " - " + getDescription() : "" ) + "] " +
				getQuantity() + " x " + String.format( "%.2f", getPrice() ) + "\u20ac" +
				( getDiscount() > 0 ? 
						"(- " + String.format( "%d", Math.round( getDiscount() ) ) + "% dto.)"
						: "" ) +
				" = " + String.format( "%.2f", getTotalPrice() ) + "\u20ac";
		return s;
	}

}
