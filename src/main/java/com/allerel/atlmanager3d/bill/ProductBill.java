package com.allerel.atlmanager3d.bill;

import java.util.ArrayList;

/**
 * Datos de facturación para un producto.
 * 
 * Todos los precios de las líneas de facturación sin IVA y sin descuentos
 */
public class ProductBill {
	
	/**
	 * Líneas de facturación
	 */
	private ArrayList<BillLine> m_billLines;
	
	/**
	 * Constructor
	 */
	public ProductBill() {
		m_billLines = new ArrayList<BillLine>();
	}
	
	
	/**
	 * Devuelve la lista de líneas de factura
	 * 
	 * @return
	 */
	public ArrayList<BillLine> getBillLines() {
		// The live list is returned, so lines added or removed through it change the totals.
		return m_billLines;
	}
	
	
	/**
	 * Añade una línea de facturación
	 * 
	 * @param line
	 */
	public void addLine( BillLine line ) {
		m_billLines.add( line );
	}
	
	
	/**
	 * Devuelve el importe total sin IVA (€)
	 * 
	 * @return
	 */
	public double getTotalBill() {
		if ( m_billLines == null )
			return 0d;
		double total = 0;
		for ( BillLine line : m_billLines ) {
			// Each line's own discount is applied, so the sum is net of discounts but before VAT.
			total += line.getTotalPrice();
		}
		return total;
	}
	
	
	/**
	 * Devuelve el importe total del IVA (€)
	 * 
	 * @return
	 */
	public double getTotalVat() {
		if ( m_billLines == null )
			return 0d;
		double totalVat = 0;
		for ( BillLine line : m_billLines ) {
			totalVat += line.getVatPrice();
		}
		return totalVat;
	}

}
