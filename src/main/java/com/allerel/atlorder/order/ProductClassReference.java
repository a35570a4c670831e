/*
 * Pairs a product class with a set of option patterns. includes reports whether an option id fully
 * matches any pattern, and a null set behaves as empty.
 */
package com.allerel.atlorder.order;

import java.util.HashSet;
import java.util.Set;

public class ProductClassReference {

    private ProductClass m_productClass;
    private Set<String> m_options;

    public ProductClassReference(ProductClass productClass, Set<String> options) {
	m_productClass = productClass;
	m_options = options;
    }
    
    public ProductClass getProductClass() {
	return m_productClass;
    }
    
    public Set<String> getOptions() {
	if (m_options != null)
	    return m_options;
	else
	    return new HashSet<String>();
    }
    
    /**
     * Each stored entry is a regex. A null option or a null set gives false.
     */
    public boolean includes(String option) {
	if ((m_options == null) || (option == null)) return false;
	for (String autoOption : m_options)
	    if (option.matches(autoOption)) return true;
	return false;
    }
}
