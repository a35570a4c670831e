/*
 * Builds a product class from an XML node. Given a parent product, it answers three questions:
 * which catalogue products may fill the class, which options and attributes a child takes from its
 * parent or its pack siblings, and which overrides change a product's or editor's properties.
 * getInstance reads the id and flags, the included-product conditions, the inheritance rules with
 * their filters, and the product, option, editor, attribute and complement overrides. Complement
 * overrides recurse into nested ProductClass nodes. The XMLDocument is kept so valid product ids
 * can be computed later from the catalogue, and getValidProducts caches that list per set of
 * parent and sibling ids. Equality and hashing use only the id.
 */
package com.allerel.atlorder.order;

import com.allerel.utils.utils.XMLDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.w3c.dom.Node;

public class ProductClass {

    private String m_id;
    private String m_description;
    private boolean m_required;

    private String m_condition;

    private boolean m_remove;

    private List<IncludedProductsCondition> m_includedProductsConditions;

    private List<InheritAttributes> m_inheritedAttributes;
    private List<InheritOptions> m_inheritedOptions;

    private List<OverrideRule> m_productOverrideRules;
    private List<OverrideRule> m_editorOverrideRules;

    private List<ProductAttribute> m_attributeOverrides;

    private List<ProductClass> m_complementOverrides;
    private List<NeededOption> m_optionOverrides;

    /**
     * Cache key for m_validProducts. It stays null until the first getValidProducts call, so the
     * first call always computes the list.
     */
    private Set<String> m_parentAndSiblings;

    /**
     * Catalogue ids admitted by the first satisfied included-products condition.
     * calculateValidProducts replaces this list as a whole and does not clear it.
     */
    private List<String> m_validProducts;
    private boolean m_isPackContent;


    /**
     * Kept so calculateValidProducts can scan the catalogue path after parsing. getInstance sets
     * it before any other field.
     */
    private XMLDocument m_xml;

    /**
     * Every list starts empty so the getters return a list even when the XML has no matching
     * sections. Instances are created only through getInstance.
     */
    private ProductClass() {
        m_required = false;
        m_remove = false;
        m_includedProductsConditions = new ArrayList<IncludedProductsCondition>();
        m_inheritedAttributes = new ArrayList<InheritAttributes>();
        m_inheritedOptions = new ArrayList<InheritOptions>();
        m_productOverrideRules = new ArrayList<OverrideRule>();
        m_editorOverrideRules = new ArrayList<OverrideRule>();
        m_attributeOverrides = new ArrayList<ProductAttribute>();
        m_complementOverrides = new ArrayList<ProductClass>();
        m_optionOverrides = new ArrayList<NeededOption>();
        m_validProducts = new ArrayList<String>();
    }

    /**
     * Returns null when id is missing, or when description is missing and remove is not true, so a
     * removal entry may omit its description. Bad child entries are logged and skipped instead of
     * failing the whole class.
     */
    public static ProductClass getInstance(XMLDocument xml, Node productClassNode, boolean isPackContent) 
    {
	String id = xml.getAttribute(productClassNode, "id");
	String description = xml.getAttribute(productClassNode, "description");
	String condition = xml.getAttribute(productClassNode, "condition");
	// Boolean.parseBoolean gives false for null or any text other than "true" in any case, so an
	// absent remove attribute means false.
	boolean remove = Boolean.parseBoolean(xml.getAttribute(productClassNode, "remove"));
	// isPackContent picks the fallback text passed for a missing required attribute, so pack
	// contents are required unless the XML says otherwise.
	boolean required = Boolean.parseBoolean(xml.getAttribute(productClassNode, "required", isPackContent?"true":"false"));

	if (id == null) {
	    System.err.println("[ProductClass.getInstance] Nodo ProductClass sin atributo 'id'.");
	    return null;
	}
	if ((description == null) && (!remove)) {
	    System.err.println("[ProductClass.getInstance] Nodo ProductClass sin atributo 'description'.");
	    return null;
	}

	ProductClass pc = new ProductClass();
	pc.setXML(xml);
	pc.setId(id);
	pc.setDescription(description);
	pc.setRequired(required);
	pc.setCondition(condition);
	pc.setRemove(remove);
	pc.setPackContent(isPackContent);


	List<IncludedProductsCondition> includedProductsConditions = new ArrayList<IncludedProductsCondition>();
	// Conditions are looked up from productClassNode, so each class reads only its own
	// IncludedProducts section.
	List<Node> includedProductsConditionsNodes = xml.getNodesByPath("/IncludedProducts/IncludedProductsCondition", productClassNode);
	for (Node node : includedProductsConditionsNodes) {
	    IncludedProductsCondition includedProductsCondition;
	    String parentId = xml.getAttribute(node, "parentId");
	    String siblingClass = xml.getAttribute(node, "siblingClass");
	    String siblingId = xml.getAttribute(node, "siblingId");
	    String include = xml.getAttribute(node, "include");
	    String exclude = xml.getAttribute(node, "exclude");
	    
	    // A condition with neither include nor exclude is logged and dropped. If it were kept, it
	    // would admit every non-pack catalogue product.
	    if ((include == null) && (exclude == null))
		System.err.println("[ProductClass.getInstance] Clase de producto '"+id+"' tiene condición sin especificar filtros.");
	    else {
		includedProductsCondition = new IncludedProductsCondition(parentId, siblingClass, siblingId, include, exclude);
		includedProductsConditions.add(includedProductsCondition);
	    }
	}
	pc.setIncludedProductsConditions(includedProductsConditions);
	List<Node> inheritedAttributesNodes = xml.getNodesByPath("/Inheritance/InheritAttributes", productClassNode);
	for (Node node : inheritedAttributesNodes) {
	    // productId and attribs default to ".*", so a rule without them matches every product id
	    // and every attribute id.
	    String productId = xml.getAttribute(node, "productId", ".*");
	    String parentId = xml.getAttribute(node, "parentId");
	    String siblingId = xml.getAttribute(node, "siblingId");
	    String siblingClass = xml.getAttribute(node, "siblingClass");
	    String attribs = xml.getAttribute(node, "attribs", ".*"); 
	    // A siblingId without a siblingClass is rejected. If neither parentId nor siblingClass is
	    // given, parentId becomes ".*" below, turning the rule into a parent rule for any parent.
	    // For example, a node with only attribs="color.*" inherits matching attributes from
	    // whatever the parent is.
	    if ((parentId == null) && (siblingClass == null) && (siblingId != null)) {
		System.err.println("[ProductClass.getInstance] InheritAttributes con siblingId sin siblingClass.");
		continue;
	    }
	    else {
		// A rule with siblingClass but no parentId keeps parentId null, and
		// getSiblingInheritedAttributes later picks it as a sibling rule.
		if ((parentId == null) && (siblingClass == null)) parentId = ".*";
		InheritAttributes inheritedAttributes = new InheritAttributes(productId,
		    parentId, siblingClass, siblingId, attribs);
		// Filters nest under their InheritAttributes node. A filter without srcAttribute is logged
		// and skipped, but the rule itself is still added.
		List<Node> inheritedAttributesFilterNodes = xml.getNodesByPath("/InheritedAttributesFilter", node);
		for (Node f : inheritedAttributesFilterNodes) {
		    String srcAttribute = xml.getAttribute(f, "srcAttribute");
		    if (srcAttribute != null) {
			InheritedAttributesFilter filter = new InheritedAttributesFilter(srcAttribute);
			filter.setSrcTexture(xml.getAttribute(f, "srcTexture"));
			filter.setDstAttributeRegex(xml.getAttribute(f, "dstAttribute"));
			filter.setDstTextureRegex(xml.getAttribute(f, "dstTexture"));
			inheritedAttributes.addFilter(filter);
		    }
		    else System.err.println("[ProductClass.getInstance] InheritedAttributesFitler sin atributo \"srcAttribute\" en ProductClass id=\"" + id + "\"");
		}
		pc.addInheritedAttributes(inheritedAttributes);
	    }
	}
	
	List<Node> inheritedOptionsNodes = xml.getNodesByPath("/Inheritance/InheritOptions", productClassNode);
	for (Node node : inheritedOptionsNodes) {
	    String productId = xml.getAttribute(node, "productId", ".*");
	    String parentId = xml.getAttribute(node, "parentId");
	    String siblingId = xml.getAttribute(node, "siblingId");
	    String siblingClass = xml.getAttribute(node, "siblingClass");
	    String opts = xml.getAttribute(node, "opts", ".*"); 
	    // Same outcome as the attribute rules in a different order. With none of the three, the
	    // rule becomes a parent rule for any parent, and a siblingId given alone is rejected just
	    // below.
	    if ((parentId == null) && (siblingId == null) && (siblingClass == null)) parentId = ".*";
	    if ((parentId == null) && (siblingClass == null) && (siblingId != null)) {
		System.err.println("[ProductClass.getInstance] InheritOptions con siblingId sin siblingClass.");
		continue;
	    }
	    InheritOptions inheritedOptions = new InheritOptions(productId,
		parentId, siblingClass, siblingId, opts);
	    List<Node> inheritedOptionsFilterNodes = xml.getNodesByPath("/InheritedOptionsFilter", node);
	    for (Node f : inheritedOptionsFilterNodes) {
		String srcOption = xml.getAttribute(f, "srcOption");
		if (srcOption != null) {
		    InheritedOptionsFilter filter = new InheritedOptionsFilter(srcOption);
		    filter.setDstOptionRegex(xml.getAttribute(f, "dstOption"));
		    filter.setSrcValue(xml.getAttribute(f, "srcValue"));
		    filter.setDstValueRegex(xml.getAttribute(f, "dstValue"));
		    inheritedOptions.addFilter(filter);
		}
		else System.err.println("InheritedOptionsFitler sin atributo \"srcOption\" en ProductClass id=\"" + id + "\"");
	    }
	    pc.addInheritedOptions(inheritedOptions);
	}

	// Only the attribute names listed by OverrideRule.getProductPropertiesNames become properties.
	// parentId and include become the rule's own filters.
	List<OverrideRule> productOverrideRules = new ArrayList<OverrideRule>();
	
	List<Node> productOverrideNodes = xml.getNodesByPath("/Overrides/ProductOverride", productClassNode);
	for (Node node : productOverrideNodes) {
	    OverrideRule override = new OverrideRule();
	    override.setParentId(xml.getAttribute(node, "parentId"));
	    override.setInclude(xml.getAttribute(node, "include"));
	    for (String attr : OverrideRule.getProductPropertiesNames()) {
		String value = xml.getAttribute(node, attr);
		if (value != null)
		    override.addProperty(attr, value);
	    }
	    productOverrideRules.add(override);
	}
	pc.setProductOverrideRules(productOverrideRules);

        // loadNeededOptions appends into the single shared list once for each OptionsOverride
        // node.
        ArrayList<NeededOption> neededOptions = new ArrayList<NeededOption>();
        List<Node> NeededOptionNodes = xml.getNodesByPath("/Overrides/OptionsOverride", productClassNode);
        for (Node neededOptionNode : NeededOptionNodes){
            NeededOption.loadNeededOptions(xml, neededOptionNode, neededOptions);
        }
        pc.setOptionOverrides(neededOptions);

	List<OverrideRule> editorOverrideRules = new ArrayList<OverrideRule>();
	List<Node> editorOverrideNodes = xml.getNodesByPath("/Overrides/EditorOverride", productClassNode);
	for (Node node : editorOverrideNodes) {
	    // Every attribute of the node is taken. editor names the editors the rule targets,
	    // parentId and include filter the rule, and every other attribute becomes a property
	    // copied onto the matching editors. A node without editor is skipped.
	    Map<String, String> attributes = xml.getAttributes(node);
	    String editor = attributes.get("editor");
	    if (editor == null) {
		System.err.println("EditorOverride sin atributo 'editor' en ProductClass con id='"+id+"'");
		continue;
	    }
	    OverrideRule override = new OverrideRule(editor);
	    for (Entry<String, String> e : attributes.entrySet()) {
		String key = e.getKey();
		String value = e.getValue();
		if (key.equals("parentId"))
		    override.setParentId(value);
		else if (key.equals("include"))
		    override.setInclude(value);
		else if (key.equals("editor")) {
		    // the editor attribute selects the rule and is not a property
		}
		else
		    override.addProperty(key, value);
	    }
	    editorOverrideRules.add(override);
	}
	pc.setEditorOverrideRules(editorOverrideRules);

	List<ProductAttribute> attributeOverrides = new ArrayList<ProductAttribute>();
	for (Node n: xml.getNodesByPath("/Overrides/AttributesOverride/Attribute", productClassNode)) {
		// No parent is passed for attribute overrides, and entries that
		// ProductAttribute.getInstance rejects (null) are dropped.
		ProductAttribute productAttribute = ProductAttribute.getInstance(xml, n, null);
		if (productAttribute != null)
			attributeOverrides.add(productAttribute);
	}
	pc.setAttributeOverrides(attributeOverrides);

	List<ProductClass> complementOverrides = new ArrayList<ProductClass>();
	for (Node n: xml.getNodesByPath("/Overrides/ComplementsOverride/ProductClass", productClassNode)) {
		// Nested classes are parsed recursively with isPackContent false, so their required falls
		// back to false, and invalid ones (null) are dropped.
		ProductClass productClass = ProductClass.getInstance(xml, n, false);
		if (productClass != null)
			complementOverrides.add(productClass);
	}
	pc.setComplementOverrides(complementOverrides);

	return pc;
    }

    /**
     * Conditions are tried in list order, and only the first one whose parent and sibling tests
     * both pass fills the list. If none pass, the list stays empty. For example, with conditions
     * [parentId "A.*", include "X.*"] and [include ".*"], parent "B1" fails the first, so the
     * second admits every non-PACK id.
     */
    private void calculateValidProducts(Product parent) {
	m_validProducts = new ArrayList<String>();

	for (IncludedProductsCondition condition : m_includedProductsConditions){
            boolean parentOk = true;
	    // A null parentId accepts any parent. Otherwise the whole parent id must match, because
	    // String.matches anchors the regex at both ends.
	    if ((condition.getParentId() != null) && (!parent.getId().matches(condition.getParentId()))) 
		parentOk = false;
	    boolean siblingOk = true;
		String siblingClass = condition.getSiblingClass();
		String siblingId = condition.getSiblingId();
	    // With neither sibling filter, any parent passes. Otherwise at least one non-null entry of
	    // the parent's contents must match every filter that is given.
	    if ((siblingClass == null) && (siblingId == null)) siblingOk = true;
	    else {
                siblingOk = false;
                for (Product p : parent.getContents().values()){
                    if (p != null){
                        siblingOk = ((siblingClass == null) || (p.getProductClassId().matches(siblingClass)))
                                        && ((siblingId == null) || (p.getId().matches(siblingId)));
                        if (siblingOk) break;
                    }
                }
	    }
	    if (parentOk && siblingOk) {
		// The absolute path scans the whole document on each recomputation. Entries without an id,
		// or with type PACK in any case, are skipped; include must match the id and exclude must
		// not.
		for (Node product : m_xml.getNodesByPath("/LabConfig/EditorData/Products/Product")) {
		    String id = m_xml.getAttribute(product, "id");
		    String type = m_xml.getAttribute(product, "type");
		    if (id == null
			    ||
			"PACK".equalsIgnoreCase(type)
			    ||
			((condition.getInclude() != null) && (!id.matches(condition.getInclude())))
			    ||
			((condition.getExclude() != null) && (id.matches(condition.getExclude())))
		    ) continue;
		    m_validProducts.add(id);
		}
		// Stops after the first satisfied condition, so later conditions never add ids.
		break;
	    }
	}
    }
    
    /**
     * The key is the parent id plus, for a pack, the ids of its non-null contents, and the list is
     * recomputed only when that set changes. Because the cache is per class, alternating between
     * two parents recomputes on every call. The returned list is the cached one itself.
     */
    public List<String> getValidProducts(Product parent) {
	Set<String> parentAndSiblings = new HashSet<String>();
	parentAndSiblings.add(parent.getId());
	if (parent.isPack())
	    for (Product p : parent.getContents().values()) 
		if (p != null) parentAndSiblings.add(p.getId());
	if (!parentAndSiblings.equals(m_parentAndSiblings)) {
	    m_parentAndSiblings = parentAndSiblings;
	    calculateValidProducts(parent);
	}
	return m_validProducts;
    }
    
    /**
     * Exact, case-sensitive comparison against the cached list, scanned linearly.
     */
    public boolean isValidProduct(Product parent, String productId) {
	for (String s : getValidProducts(parent))
	    if (s.equals(productId)) return true;
	return false;
    }
    
    /**
     * Parent rules apply whenever the product id and the parent id both match, even for packs, and
     * each match adds an entry sourced from the parent. For packs, each non-null sibling is then
     * tested against every sibling rule. Several rules can match, so the result may hold several
     * entries for the same source product.
     */
    public List<InheritedOptionsData> getInheritedOptions(Product product, Product parent) {
	List<InheritedOptionsData> ret = new ArrayList<InheritedOptionsData>();
	for (InheritOptions iops : getParentInheritedOptions()) {
	    String productId = iops.getProductId();
	    String parentId = iops.getParentId();
	    String opts = iops.getOpts();
	    if ((product.getId().matches(productId)) && (parent.getId().matches(parentId)))
		ret.add(new InheritedOptionsData(parent, getInheritOptions(parent, opts, iops.getFilters())));
	}
	if (parent.isPack()) {
	    for (Entry<ProductClass, Product> entry : parent.getContents().entrySet()) {
		Product sibling = entry.getValue();
		if (sibling != null) {
		    // The class id comes from the contents map key, which is the slot the sibling fills,
		    // not from the sibling itself.
		    String siblingClass = entry.getKey().getId();
		    for (InheritOptions iops : getSiblingInheritedOptions()) {
			String productId = iops.getProductId();
			if (product.getId().matches(productId)) {
			    String ic = iops.getSiblingClass();
			    String sid = iops.getSiblingId();
			    String opts = iops.getOpts();
			    if (((sid == null) || (sibling.getId().matches(sid)))
				    && ((ic == null) || (siblingClass.matches(ic)))
			    )
				ret.add(new InheritedOptionsData(sibling, getInheritOptions(sibling, opts, iops.getFilters())));
			}
		    }
		}
	    }
	}
	return ret;
    }
    
    /**
     * Returns null when no rule matches. Parent rules are used only for non-pack parents and
     * sibling rules only for packs. Each match replaces ret instead of merging into it, so with
     * two matching rules the map from the later one is returned.
     */
    public HashMap<String, String> getInheritedAttributes(Product product, Product parent) {
	HashMap<String, String> ret = null;
	if (!parent.isPack()) {
	    for (InheritAttributes ias : getParentInheritedAttributes()) {
		String productId = ias.getProductId();
		String parentId = ias.getParentId();
		String attribs = ias.getAttribs();
		if ((product.getId().matches(productId)) && (parent.getId().matches(parentId)))
		    ret = getInheritAttributes(parent, attribs, ias.getFilters());
	    }
	} else {
	    for (Entry<ProductClass, Product> entry : parent.getContents().entrySet()) {
		Product sibling = entry.getValue();
		if (sibling != null) {
		    String siblingClass = entry.getKey().getId();
		    for (InheritAttributes ias : getSiblingInheritedAttributes()) {
			String productId = ias.getProductId();
			if (product.getId().matches(productId)) {
			    String ic = ias.getSiblingClass();
			    String sid = ias.getSiblingId();
			    String attribs = ias.getAttribs();
			    if (((sid == null) || (sibling.getId().matches(sid)))
				    &&
				(siblingClass.matches(ic))
			    ) {
				ret = getInheritAttributes(sibling, attribs, ias.getFilters());
			    }
			}
		    }
		}
	    }
	}
	return ret;
    }
    
    /**
     * For each option whose id matches opts, the first filter that yields both a destination
     * option and a destination value renames the pair; otherwise the pair is copied unchanged.
     * Options that end up with the same id overwrite earlier ones in the map.
     */
    private HashMap<String, String> getInheritOptions(Product product, String opts, List<InheritedOptionsFilter> filters) {
	HashMap<String, String> inheritOptions = new HashMap<String, String>();
	for (ProductOption option : product.getOptions()) {
	    String optionId = option.getId();
	    String valueId = option.getValueId();
	    if (optionId.matches(opts)) {
		for (InheritedOptionsFilter filter : filters) {
		    String sOption = filter.getDstOptionName(optionId);
		    String sValue = filter.getDstValueName(valueId);
		    // A filter that maps only the option or only the value leaves the pair as it is, and
		    // the next filter is tried.
		    if ((sOption != null) && (sValue != null)) {
			optionId = sOption;
			valueId = sValue;
			break;
		    }
		}
		inheritOptions.put(optionId, valueId);
	    }
	}
	return inheritOptions;
    }
    
    /**
     * Unlike the options version, a filter applies as soon as it yields either a name or a value,
     * and the part it does not map is kept. For example, a filter giving only the destination
     * attribute "frameColor" renames the attribute and keeps its value.
     */
    private HashMap<String, String> getInheritAttributes(Product product, String attribs, List<InheritedAttributesFilter> filters) {
	HashMap<String, String> inheritAttributes = new HashMap<String, String>();

	for (ProductAttribute attrib : product.getAttributes()) {
	    String attribId = attrib.getId();
	    String value = attrib.getValue();
	    if (attribId.matches(attribs)) {
		for (InheritedAttributesFilter filter : filters) {
		    String sAttrib = filter.getDstAttributeName(attribId);
		    String sValue = filter.getDstTextureName(value);
		    if ((sAttrib != null) || (sValue != null)) {
			attribId = (sAttrib != null)?sAttrib:attribId;
			value = (sValue != null)?sValue:value;
			break;
		    }
		}
		inheritAttributes.put(attribId, value);
	    }
	}
	return inheritAttributes;
    }


    /**
     * A null parentId admits only rules without their own parentId; otherwise the rule's parentId
     * must match it fully. include must match the product id. Every admitted rule is applied in
     * order, so later rules overwrite earlier values. An unparsable number is logged and only that
     * property is skipped.
     */
    public void overrideProductProperties(String parentId, Product product) {
	for (OverrideRule rule : m_productOverrideRules) {
	    String rParentId = rule.getParentId();
	    String rInclude = rule.getInclude();
	    // This check also keeps the next line from calling matches on a null parentId.
	    if ((parentId == null) && (rParentId != null)) continue;
	    if ((rParentId != null) && (!parentId.matches(rParentId))) continue;
	    if ((rInclude != null) && (!product.getId().matches(rInclude))) continue;

	    Map<String, String> properties = rule.getProperties();

	    String aux = properties.get("maxUnits");
	    if (aux != null)
		try {
		    product.setMaxUnits(Integer.parseInt(aux));
		} catch(NumberFormatException e) {
		    System.err.println("Error al parsear número máximo de unidades para producto "+product.getId()+" : "+aux);
		    e.printStackTrace();
		}

	    aux = properties.get("minUnits");
	    if (aux != null)
		try {
		    product.setMinUnits(Integer.parseInt(aux));
		} catch(NumberFormatException e) {
		    System.err.println("Error al parsear número mínimo de unidades para producto "+product.getId()+" : "+aux);
		}

	    aux = properties.get("stepUnits");
	    if (aux != null)
		try {
		    product.setStepUnits(Integer.parseInt(aux));
		} catch(NumberFormatException e) {
		    System.err.println("Error al parsear número de incremento de unidades para producto "+product.getId()+" : "+aux);
		}

	    aux = properties.get("description");
	    if (aux != null)
		product.setDescription(aux);
	}
    }

    /**
     * Uses the same parent and include filtering as overrideProductProperties. Each property of an
     * admitted rule is set on every editor of the product whose id fully matches the rule's editor
     * regex.
     */
    public void overrideEditorProperties(String parentId, Product product) {
	for (OverrideRule rule : m_editorOverrideRules) {
	    String rParentId = rule.getParentId();
	    String rInclude = rule.getInclude();

	    if ((parentId == null) && (rParentId != null)) continue;
	    if ((rParentId != null) && (!parentId.matches(rParentId))) continue;
	    if ((rInclude != null) && (!product.getId().matches(rInclude))) continue;

	    String rEditor = rule.getEditor();

	    for (ProductEditor pe : product.getEditors()) {
		if (pe.getId().matches(rEditor)) {
		    for (Entry<String, String> property : rule.getProperties().entrySet())
			pe.setAttribute(property.getKey(), property.getValue());
		}
	    }
	}
    }


    private void setXML(XMLDocument xml) {
        m_xml = xml;
    }

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public boolean isRequired() {
        return m_required;
    }

    public void setRequired(boolean required) {
        m_required = required;
    }

    public String getCondition() {
        return m_condition;
    }

    public void setCondition(String condition) {
        m_condition = condition;
    }

    public List<IncludedProductsCondition> getIncludedProductsConditions() {
	return m_includedProductsConditions;
    }
    /**
     * A null argument is ignored and the current list kept.
     */
    public void setIncludedProductsConditions(List<IncludedProductsCondition> includedProductsConditions) {
	if (includedProductsConditions != null)
	    m_includedProductsConditions = includedProductsConditions;
    }

    public List<OverrideRule> getProductOverrideRules() {
        return m_productOverrideRules;
    }

    public List<OverrideRule> getEditorOverrideRules() {
        return m_editorOverrideRules;
    }

    public void setProductOverrideRules(List<OverrideRule> productOverrideRules) {
        m_productOverrideRules = productOverrideRules;
    }

    public void setEditorOverrideRules(List<OverrideRule> editorOverrideRules) {
        m_editorOverrideRules = editorOverrideRules;
    }


    /**
     * Never returns null; a missing description gives an empty string.
     */
    public String toString() {
        return (m_description == null)?"":m_description;
    }

    /**
     * Any exception gives false: an object of another type, a null o, or a null id on this
     * instance. Two classes with null ids are therefore never equal.
     */
    public boolean equals(Object o) {
        try {
            ProductClass pc = (ProductClass)o;
            return m_id.equals(pc.getId());
        } catch (Exception e) {}
        return false;
    }

    /**
     * A null id hashes like the empty string; otherwise the hash agrees with equals on id.
     */
    public int hashCode() {
        return (m_id == null)?"".hashCode():m_id.hashCode();
    }

    public List<ProductAttribute> getAttributeOverrides() {
	return m_attributeOverrides;
    }

    /**
     * A null argument becomes an empty list, so the getter never returns null.
     */
    public void setAttributeOverrides(List<ProductAttribute> attributeOverrides) {
	m_attributeOverrides = (attributeOverrides == null)?new ArrayList<ProductAttribute>():attributeOverrides;
    }

    public boolean isRemove() {
	return m_remove;
    }

    public void setRemove(boolean remove) {
	m_remove = remove;
    }

    public List<ProductClass> getComplementOverrides() {
	return m_complementOverrides;
    }
    /**
     * A null argument becomes an empty list, so callers can iterate without a null check.
     */
    public void setComplementOverrides(List<ProductClass> complementOverrides) {
	m_complementOverrides = (complementOverrides == null)?new ArrayList<ProductClass>():complementOverrides;
    }

    public List<InheritAttributes> getInheritedAttributes() {
	return m_inheritedAttributes;
    }
    /**
     * A rule with both a parentId and a siblingClass is listed here as a parent rule, and
     * getSiblingInheritedAttributes excludes it.
     */
    public List<InheritAttributes> getParentInheritedAttributes() {
	List<InheritAttributes> ret = new ArrayList<InheritAttributes>();
	for (InheritAttributes attribute : m_inheritedAttributes)
	    if (attribute.getParentId() != null) ret.add(attribute);
	return ret;
    }
    /**
     * Sibling attribute rules need a siblingClass; a siblingId alone does not qualify.
     */
    public List<InheritAttributes> getSiblingInheritedAttributes() {
	List<InheritAttributes> ret = new ArrayList<InheritAttributes>();
	for (InheritAttributes attribute : m_inheritedAttributes)
	    if ((attribute.getParentId() == null) && (attribute.getSiblingClass() != null)) ret.add(attribute);
	return ret;
    }
    public void addInheritedAttributes(InheritAttributes inheritedAttributes) {
	if (inheritedAttributes != null) m_inheritedAttributes.add(inheritedAttributes);
    }
    public List<InheritOptions> getInheritedOptions() {
	return m_inheritedOptions;
    }
    private List<InheritOptions> getParentInheritedOptions() {
	List<InheritOptions> ret = new ArrayList<InheritOptions>();
	for (InheritOptions option : m_inheritedOptions)
	    if (option.getParentId() != null) ret.add(option);
	return ret;
    }
    /**
     * Unlike attributes, a sibling option rule also qualifies with a siblingId alone.
     */
    public List<InheritOptions> getSiblingInheritedOptions() {
	List<InheritOptions> ret = new ArrayList<InheritOptions>();
	for (InheritOptions option : m_inheritedOptions)
	    if ((option.getParentId() == null) && ((option.getSiblingClass() != null)||(option.getSiblingId() != null))) ret.add(option);
	return ret;
    }
    public void addInheritedOptions(InheritOptions options) {
	if (options != null) m_inheritedOptions.add(options);
    }
    public boolean isPackContent() {
	return m_isPackContent;
    }
    public void setPackContent(boolean isPackContent) {
	m_isPackContent = isPackContent;
    }

    public List<NeededOption> getOptionOverrides() {
        return m_optionOverrides;
    }

    /**
     * A null argument becomes an empty list.
     */
    public void setOptionOverrides(List<NeededOption> options) {
	m_optionOverrides = (options != null)? options: new ArrayList<NeededOption>();
    }
}
