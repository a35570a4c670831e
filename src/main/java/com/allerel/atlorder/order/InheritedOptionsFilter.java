/*
 * Option counterpart of the attribute filter: it rewrites a product id into a destination option
 * name and value through applyReplaceRegex. The source option and source value act as patterns,
 * and the destination fields act as replacements.
 */
package com.allerel.atlorder.order;

public class InheritedOptionsFilter extends InheritedFilter {

	private String	m_srcOption;
	private String	m_srcValue;
	private String	m_dstOption;
	private String	m_dstValue;

	public InheritedOptionsFilter(String srcOption) {
		if (srcOption == null)
			throw new java.lang.IllegalArgumentException("srcOption must not be null.");

		m_srcOption = srcOption;
		// Only the source option is checked at construction; the setters accept any value
		// afterwards, and the other three fields start null.
		m_srcValue =  m_dstOption = m_dstValue = null; // Pueden ser null hasta que se ponga otro valor
	}

	public String getSrcOption() {
		return m_srcOption;
	}

	public void setSrcOption(String srcOption) {
		m_srcOption = srcOption;
	}

	public String getSrcValue() {
		return m_srcValue;
	}

	public void setSrcValue(String srcValue) {
		m_srcValue = srcValue;
	}

	public String getDstOptionRegex() {
		return m_dstOption;
	}

	public void setDstOptionRegex(String dstOption) {
		m_dstOption = dstOption;
	}

	public String getDstValueRegex() {
		return m_dstValue;
	}

	public void setDstValueRegex(String dstValue) {
		m_dstValue = dstValue;
	}

	public String getDstOptionName(String productId) {
		// If the pattern and replacement are both null, the product id is returned unchanged; if
		// exactly one is null, an error is printed and the result is null.
		return applyReplaceRegex(productId, m_srcOption, m_dstOption);
	}

	public String getDstValueName(String productId) {
		// Follows the same rule for the value pair: with neither value field set, the product id
		// itself is returned.
		return applyReplaceRegex(productId, m_srcValue, m_dstValue);
	}

}
