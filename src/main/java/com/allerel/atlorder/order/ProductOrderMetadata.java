/*
 * Holds order-level metadata: the customer's code, name and route, and the versions of the app and
 * option sets behind the order. Every field starts null and each setter stores its argument
 * unchanged, so getters may return null until set.
 */
package com.allerel.atlorder.order;

public class ProductOrderMetadata {

    private String m_customerCode;
    private String m_customerName;
    private String m_customerRoute;
    private String m_appVersion;
    /**
     * Two separate version strings are kept, one for the option set and one for the custom option
     * set, and nothing here ties them together.
     */
    private String m_optionsVersion;
    private String m_customOptionsVersion;

    public String getCustomerCode() {
        return m_customerCode;
    }

    public void setCustomerCode(String m_customerCode) {
        this.m_customerCode = m_customerCode;
    }

    public String getCustomerName() {
        return m_customerName;
    }

    public void setCustomerName(String m_customerName) {
        this.m_customerName = m_customerName;
    }

    public String getCustomerRoute() {
        return m_customerRoute;
    }

    public void setCustomerRoute(String m_customerRoute) {
        this.m_customerRoute = m_customerRoute;
    }

    public String getAppVersion() {
        return m_appVersion;
    }

    public void setAppVersion(String m_appVersion) {
        this.m_appVersion = m_appVersion;
    }

    public String getOptionsVersion() {
        return m_optionsVersion;
    }

    public void setOptionsVersion(String m_optionsVersion) {
        this.m_optionsVersion = m_optionsVersion;
    }

    public String getCustomOptionsVersion() {
        return m_customOptionsVersion;
    }

    public void setCustomOptionsVersion(String m_customOptionsVersion) {
        this.m_customOptionsVersion = m_customOptionsVersion;
    }
}
