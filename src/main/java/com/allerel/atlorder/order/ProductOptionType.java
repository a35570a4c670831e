/*
 * Lists the kinds of product option, each pairing a display label returned by toString with a
 * separate short id returned by getId.
 */
package com.allerel.atlorder.order;

public enum ProductOptionType {

    COMBO("Combo", "COMBO"),
    TEXT("Texto", "TEXT"),
    SPINNER("Spinner", "SPIN");
    
    private String m_description;
    private String m_xmlId;

    private ProductOptionType(String description, String xmlId) {
        m_description = description;
        m_xmlId = xmlId;
    }
    
    public String getId(){
        return m_xmlId;
    }
    
    @Override
    public String toString() {
        return m_description;
    }
}
