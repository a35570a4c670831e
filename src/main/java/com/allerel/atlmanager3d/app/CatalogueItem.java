/*
 * Models one node of a catalogue tree: a category, a product or a favourite. Only categories hold
 * a child list, and addChild links each child back to its parent. getImageId and getImagePath
 * resolve the image name by the same precedence: explicit image id first, then link, then item id.
 * getCategoryProducts walks the tree and drops items still marked as testing unless ATLmanager's
 * config reports admin mode. Equality and hashing both go by id alone, so two nodes with the same
 * id count as the same item in sets and lists.
 */
package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;

import java.util.ArrayList;

public class CatalogueItem {

    public static final int s_UNKNOWN = -1;
    public static final int s_CATEGORY = 0;
    public static final int s_PRODUCT = 1;
    public static final int s_FAVOURITE = 2;

    private int m_type = s_UNKNOWN;
    private String m_id = null;
    private String m_imageid = null;
    private String m_name = null;
    private boolean m_hidden = false;
    /**
     * New items start as testing, so getCategoryProducts leaves them out outside admin mode until
     * setTesting(false) is called.
     */
    private boolean m_testing = true;

    private String m_link;

    private CatalogueItem m_parent = null;
    private ArrayList<CatalogueItem> m_children = null; // Not NULL for categories only!!

    /**
     * Any type other than the three known ones is rejected, so a constructed item never keeps
     * s_UNKNOWN.
     */
    public CatalogueItem(int type, String id, String name) throws IllegalArgumentException {

        if ((type != s_CATEGORY) &&
            (type != s_PRODUCT) &&
            (type != s_FAVOURITE))
            throw new IllegalArgumentException("Unknown item type");

        m_type = type;
        m_id = id;
        m_name = name;

        if (type == s_CATEGORY)
            m_children = new ArrayList<CatalogueItem>();
    }

    public int getType() { return m_type; }

    public String getId() { return m_id; }

    /**
     * For example, with no image id and link "abc", this returns "abc"; with neither set, it
     * returns the item id.
     */
    public String getImageId() {

        if (m_imageid != null) return m_imageid;
        if (m_link != null) return m_link;

        return m_id;
    }

    public void setImageId(String imageid) { m_imageid = imageid; }

    public String getName() { return m_name; }

    public void setHidden(boolean hidden) { m_hidden = hidden; }

    public boolean isHidden() { return m_hidden; }

    public void setTesting(boolean testing) { m_testing = testing; }

    public boolean isTesting() { return m_testing; }

    /**
     * For example, a category with id "12" and no image id or link gives "categories/12.png";
     * products and favourites share the "products" folder.
     */
    public String getImagePath() {

        String base = "";

        switch (m_type) {
            case s_CATEGORY:
                base = "categories";
                break;

            case s_PRODUCT:
            case s_FAVOURITE:
                base = "products";
                break;
        }

        String id = "";
        if (m_imageid != null)
            id = m_imageid;
        else if (m_link != null)
            id = m_link;
        else
            id = m_id;

        return base + "/" + id + ".png";
    }

    public CatalogueItem getParent() { return m_parent; }

    public void setParent(CatalogueItem parent) { m_parent = parent; }

    public ArrayList<CatalogueItem> getChildren() {
        return m_children;
    }

    /**
     * Non-categories ignore this call. A category may be given null, after which hasChildren
     * returns false and addChild creates a fresh list. The children passed in do not get their
     * parent set here.
     */
    public void setChildren(ArrayList<CatalogueItem> children) {

        if (m_type != s_CATEGORY) {
            return;
        }
        m_children = children;
    }

    public void addChild(CatalogueItem child) {

        // The null check runs before the type check, so a null child throws even when this item is
        // not a category.
        if (child == null)
            throw new IllegalArgumentException("Child item can't be NULL");

        if (m_type != s_CATEGORY)
            return;

        if (m_children == null)
            m_children = new ArrayList<CatalogueItem>();

        // An item added to two categories stays in both lists, but its parent is whichever
        // category added it last.
        child.setParent(this);
        m_children.add(child);
    }

    public boolean hasChildren() {
        return ((m_type == s_CATEGORY) && ((m_children != null) && (m_children.size() > 0)));
    }

    /**
     * Only direct children are returned; deeper categories are not collected.
     */
    public ArrayList<CatalogueItem> getSubcategories() {

        ArrayList<CatalogueItem> subcategories = new ArrayList<CatalogueItem>();

        if ((m_type == s_CATEGORY) && (m_children != null)) {
            for (CatalogueItem child : m_children) {
                if (child.getType() == s_CATEGORY)
                    subcategories.add(child);
            }
        }

        return subcategories;
    }

    /**
     * When recursive is true, nested categories are flattened depth-first in child order. When it
     * is false, nested categories are skipped and only direct products and favourites are
     * returned. Either way, a testing item is included only in admin mode.
     */
    public ArrayList<CatalogueItem> getCategoryProducts(boolean recursive) {

        ArrayList<CatalogueItem> products = new ArrayList<CatalogueItem>();

        if ((m_type == s_CATEGORY) && (m_children != null)) {
            for (CatalogueItem child : m_children) {
                if (recursive && (child.getType() == s_CATEGORY))
                    products.addAll(child.getCategoryProducts(recursive));
                else
                if (((child.getType() == s_PRODUCT) ||
                     (child.getType() == s_FAVOURITE))
                         && (!child.isTesting() ||
                             (ATLmanager.getConfig().isAdminMode())
                            )
                    )
                    products.add(child);
            }
        }

        return products;
    }

    @Override
    public String toString() {

        String str = "";

        String desc;
        switch (m_type) {
            case s_CATEGORY:
                desc = "Categoría=" + m_name;
                break;

            case s_PRODUCT:
                desc = "Producto=" + m_name + (m_hidden ? "(Oculto)" : "");
                break;

            case s_FAVOURITE:
                desc = "Favorito=" + m_name;
                break;

            default:
                desc = "Ítem desconocido!";
        }
        str += desc + " ";
        str += "(" + m_id + ")";
        if (m_children != null)
            str += " -> " + m_children.size() + " hijos";

        return str;
    }

    @Override
    public boolean equals(Object obj) {

        if ((obj instanceof CatalogueItem) && ((CatalogueItem) obj).getId().equals(getId()))
            return true;
        else
            return false;
    }

    /**
     * Hashes the same id that equals compares, treating a null id like an empty string so that
     * equal items get equal hashes.
     */
    @Override
    public int hashCode() {
        return ((m_id == null) ? "".hashCode() : m_id.hashCode());
    }

	public String getLink() {
		return m_link;
	}

	public void setLink(String link) {
		this.m_link = link;
	}
    
}
