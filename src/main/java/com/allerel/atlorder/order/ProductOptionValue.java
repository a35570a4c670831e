/*
 * Represents one selectable value of a product option: an id, an optional description and image
 * dimensions that start at 0. Equality and hashing both ignore letter case in the id, so values
 * differing only in case count as the same entry in sets and maps.
 */
package com.allerel.atlorder.order;

public class ProductOptionValue {

    private String m_id = null;
    private String m_description = null;
    private double m_imageWidth = 0;
    private double m_imageHeight = 0;

    public ProductOptionValue(String id) {
        setId(id);
    }

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    public String getDescription() {
        return (m_description != null) ? m_description : "";
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public double getImageWidth() {
        return m_imageWidth;
    }

    public void setImageWidth(double m_imageWidth) {
        this.m_imageWidth = m_imageWidth;
    }

    public double getImageHeight() {
        return m_imageHeight;
    }

    public void setImageHeight(double m_imageHeight) {
        this.m_imageHeight = m_imageHeight;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProductOptionValue) {
            ProductOptionValue value = (ProductOptionValue) obj;
            // Ids are compared without regard to case, which is why hashCode below folds case too.
            if (value.getId().equalsIgnoreCase(m_id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        if (m_id != null) {
            for (int i = 0; i < m_id.length(); i++) {
                // Folds each char to upper then lower case before the 31-based hash, so "Ab" and
                // "aB" hash alike as equalsIgnoreCase requires; a null id hashes to 0.
                hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(m_id.charAt(i)));
            }
        }
        return hash;
    }

    @Override
    public String toString() {
        return getId() + " (" + getDescription() + ")";
    }
}
