package com.allerel.atlorder.order;

import com.allerel.utils.utils.XMLDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
* Representa un atributo de los definidos para cada producto. A
* cada atributo se le asignan un id y un valor.
* 
* El número de texturas disponibles para aplicar un atributo depende del producto
* y los valores del resto de atributos del mismo.
*
*/
public class ProductAttribute {

    private String m_id = null;
    private String m_description = null;
    private String m_value;
    private String m_valueDescription;	
    // Texturas compatibles y recomendadas para este atributo.
    private List<String> m_valueTextures = new ArrayList<String>();
    /**
     * Empty until initializeAvailableTextures fills it; the texture order follows the group and
     * texture order of the document.
     */
    private List<String> m_compatibleTextures = new ArrayList<String>();
    private List<String> m_recommendedTextures = new ArrayList<String>();	
    
    /**
     * These patterns are stored raw and only expanded through ProductOrder.expandId when
     * initializeAvailableTextures runs.
     */
    private List<String> m_recommendedIncludes = new ArrayList<String>();
    private List<String> m_recommendedExcludes = new ArrayList<String>();
    private List<String> m_compatibleIncludes = new ArrayList<String>();
    private List<String> m_compatibleExcludes = new ArrayList<String>();
    
    public ProductAttribute(String id) {
    	m_id = id;
    }	
    
    public ProductAttribute(String id, String value) {
    	m_id = id;
    	m_value = value;
    }	
    

    public ProductAttribute(String id, List<String> valueTextures) {
    	m_id = id;
    	m_valueTextures = valueTextures;
    }
    
    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }
    
    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }
    
    public void setValue(String value, XMLDocument document) {
        m_value = value;
        m_valueDescription = null;
    	if ((value != null) && (value.contains("_"))) {
    		// The group id is the text before the first underscore, so value "ABC_12" is looked up
    		// as texture "ABC_12" inside group "ABC". A value without an underscore leaves the
    		// description null.
    		Node n = document.getNodeById("/LabConfig/EditorData/TextureGroups/Group", value.substring(0, value.indexOf("_")));
    		if (n != null) {
    			n = document.getNodeById("/Textures/Texture", value, n);
    			m_valueDescription = document.getAttribute(n, "description");
    		}
    	}
    }
    
    public String getDescription() {
    	return m_description;
    }

    public void setDescription(String description) {
    	m_description = description;
    }    
    
    public String getValueDescription() {
        return m_valueDescription;
    }

    public void setValueDescription(String valueDesc) {
        m_valueDescription = valueDesc;
    }

	public List<String> getCompatibleTextures() {
		return m_compatibleTextures;
	}
	
	/**
	 * Every compatible id must contain an underscore, or substring gets index -1 and throws.
	 * Groups keep their first-seen order with no repeats.
	 */
	public List<String> getCompatibleTextureGroups() {
		List<String> groups = new ArrayList<String>();
		for (String t : m_compatibleTextures) {
			String g = t.substring(0, t.indexOf("_"));
			if (!groups.contains(g)) {
				groups.add(g);
			}
		}
		return groups;
	}
	
	public List<String> getCompatibleTextures(String group) {
		List<String> grpTextures = new ArrayList<String>();
		for (String t : m_compatibleTextures) {
			// The trailing underscore keeps group "AB" from also picking up textures of group
			// "ABC".
			if (t.startsWith(group + "_")) {
				grpTextures.add(t);
			}
		}		
		return grpTextures;
	}
	
	public void addValueTextures(String group) {
		m_valueTextures.add(group);
	}
	
    public List<String> getRecommendedTextures() {
        return m_recommendedTextures;
    }
	
    public void addRecommendedInclude(String rex) {
    	m_recommendedIncludes.add(rex);
    }

    public void addRecommendedExclude(String rex) {
    	m_recommendedExcludes.add(rex);
    }

    public void addCompatibleInclude(String rex) {
    	m_compatibleIncludes.add(rex);
    }

    public void addCompatibleExclude(String rex) {
    	m_compatibleExcludes.add(rex);
    }

    /**
     * Rellena la lista de identificadores de textura utilizables por este atributo en función
     * del producto, el resto de atributos y las propiedades de texturas.
     * @param doc Documento XML que describe las opciones de los productos.
     * @param product Producto para el que se asignan los atributos.    
     */
    public void initializeAvailableTextures(XMLDocument doc, Product product) {
    	
    	// Expande el valor del atributo si tiene identificador genérico.
    	if (m_value != null) {
    		String value = ProductOrder.expandId(m_value, product, doc);
    		// Only a changed value is re-set. setValue(String) leaves the descriptions alone, so
    		// they are refreshed here.
    		if ((value != null) && (!m_value.equals(value))) {
    			this.setValue(value);
    			this.updateDescriptions(this, doc);
    		}
    	}
    	
    	// Copia la lista completa de texturas compatibles con el atributo.
    	m_compatibleTextures = this.getDefaultCompatibleTextures(doc, product);
    	
    	// Filtra las texturas compatibles con el atributo.
    	for (String s : m_compatibleIncludes) {
    		String s2 = ProductOrder.expandId(s, product, doc);
    		removeNotMatching(m_compatibleTextures, s2);
    	}
    	for (String s : m_compatibleExcludes) {
    		String s2 = ProductOrder.expandId(s, product, doc);
    		removeMatching(m_compatibleTextures, s2);
    	}
		// If filtering dropped the current value, it falls back to the first remaining texture.
		// With an empty list the value is kept as it is.
		if ((m_compatibleTextures.size() > 0) && (!m_compatibleTextures.contains(m_value))) {
			m_value = (String)m_compatibleTextures.get(0);
		}

    	// Añade las texturas recomendadas para el atributo.
    	m_recommendedTextures = new ArrayList<String>();    	
    	// Recommendations are drawn only from the filtered compatible list and keep its order. A
    	// texture matching several include patterns is added once for each.
    	for (String tid : m_compatibleTextures) {
        	for (String s : m_recommendedIncludes) {
        		if (tid.matches(ProductOrder.expandId(s, product, doc))) {
        			m_recommendedTextures.add(tid);
        		}
        	}
    	}    	    
    	for (String s : m_recommendedExcludes) {
    		String s2 = ProductOrder.expandId(s, product, doc);
    		removeMatching(m_recommendedTextures, s2);
    	}    	    	
    }
    
    /**
     * Elimina de la lista los identificadores de textura que coincidan con
     * una expresión regular.
     * @param l Lista de cadenas a analizar.
     * @param exp Expresión regular a utilizar.
     */
    private void removeMatching(List<String> l, String exp) {
    	removeFromList(l, exp, true);
    }

    /**
     * Elimina de la lista los identificadores de textura que no coincidan con
     * una expresión regular.
     * @param l Lista de cadenas a analizar.
     * @param exp Expresión regular a utilizar.
     */
    private void removeNotMatching(List<String> l, String exp) {
    	removeFromList(l, exp, false);
    }

    /**
     * Elimina de la lista los identificadores de textura que coincidan (o no) con
     * una expresión regular.
     * @param l Lista de cadenas a analizar.
     * @param exp Expresión regular a utilizar.
     * @param removeMatching Define si se eliminan las coincidentes (true) o las no coincidentes (False).
     */
    private void removeFromList(List<String> l, String exp, boolean removeMatching) {
    	Iterator<String> it = l.iterator();
    	while (it.hasNext()) {
    		String s = it.next();
    		// String.matches must match the whole identifier, not just a part of it.
    		if ((removeMatching && s.matches(exp)) || (!removeMatching && !s.matches(exp))) {
    			it.remove();
    		}
    	}
    }

    /**
	 * Devuelve la lista de identificadores de textura utilizables por una instancia de ProductAttribute
	 * definida en el documento de opciones de productos, en función
	 * del producto y los atributos especificados en el XML.
	 * @param doc XMLDocument que contenga la información del atributo.
	 * @param product Producto para el que se aplica el atributo.
	 * @return Lista de identificadores de textura utilizables por una instancia de ProductAttribute
	 * definida en el XMLDocument especificado.
	 */
	private List<String> getDefaultCompatibleTextures(XMLDocument doc, Product product) {
		
		List<String> l = new ArrayList<String>();
		
		List<Node> groups = doc.getNodesByPath("/LabConfig/EditorData/TextureGroups/Group");
		for (Node n : groups) {
			
			// Comprobar si el grupo es compatible con el producto y el atributo.
			Map<String,String> tmpRegex = generateIncludeExcludeRegex(doc, n, "CompatibleAttributes");
			// A null rule means the node defines none of that kind and places no restriction.
			String ruleAttCInclude = (String)tmpRegex.get("include");
			String ruleAttCExclude = (String)tmpRegex.get("exclude");
			tmpRegex = generateIncludeExcludeRegex(doc, n, "CompatibleProducts");
			String ruleProdCInclude = (String)tmpRegex.get("include");
			String ruleProdCExclude = (String)tmpRegex.get("exclude");
			
			// Skip the group if:
			//		attribute does not match rule include (if defined)
			//		or product does not match rule include (if defined)
			//		or attribute matches rule exclude (if defined)
			//		or product match rule exclude (if defined).
			if (((ruleAttCInclude == null)		|| (m_id.matches(ruleAttCInclude)))
					&& ((ruleProdCInclude == null)		|| (product.getId().matches(ruleProdCInclude)))
					&& ((ruleAttCExclude == null)		|| (!m_id.matches(ruleAttCExclude)))
					&& ((ruleProdCExclude == null)		|| (!product.getId().matches(ruleProdCExclude)))) {
				
				// El grupo de texturas es compatible con el atributo y el producto.
										
				// Obtener los nodos de textura para el grupo.
				List<Node> ts = doc.getNodesByPath("/Textures/Texture", n);				
				for (Node t : ts) {
					// Comprobar si la textura es compatible con el producto y el atributo.
					tmpRegex = generateIncludeExcludeRegex(doc, t, "CompatibleAttributes");
					String ruleTattCInclude = (String)tmpRegex.get("include");
					String ruleTattCExclude = (String)tmpRegex.get("exclude");	
					tmpRegex = generateIncludeExcludeRegex(doc, t, "CompatibleProducts");
					String ruleTprodCInclude = (String)tmpRegex.get("include");
					String ruleTprodCExclude = (String)tmpRegex.get("exclude");
					
					// Skip the texture if:
					//		attribute does not match rule include (if defined)
					//		or product does not match rule include (if defined)
					//		or attribute matches rule exclude (if defined)
					//		or product match rule exclude (if defined).					
					if (((ruleTattCInclude == null)		|| (m_id.matches(ruleTattCInclude)))
							&& ((ruleTprodCInclude == null)		|| (product.getId().matches(ruleTprodCInclude)))
							&& ((ruleTattCExclude == null)		|| (!m_id.matches(ruleTattCExclude)))
							&& ((ruleTprodCExclude == null)		|| (!product.getId().matches(ruleTprodCExclude)))) {
						
						// La textura es compatible con el atributo y el producto.
						String sValue = doc.getAttribute(t, "hidden");
						// Only text that parses as true, ignoring case, hides the texture. Any
						// other value keeps it listed.
						if ((sValue == null) || (!Boolean.parseBoolean(sValue))) {
							// La textura no está marcada como oculta, añadirla a la lista de compatibles.
							l.add(doc.getAttribute(t, "id"));
						}						
					}					
				}
			}
		}
		return l;
	}
		
	
	/**
	 * Genera las expresiones regulares necesarias para comprobar la compatibilidad
	 * de una configuración con un nodo determinado del documento.
	 * @param doc XMLDocument que contiene el nodo analizado.
	 * @param n Nodo analizado.    
	 * @param exp Nombre de los nodos hijos que contienen las reglas.
	 */
	private Map<String,String> generateIncludeExcludeRegex(XMLDocument doc, Node n, String exp) {
		
		String rexInclude = null;
		String rexExclude = null;
		
		List<Node> ruleList = doc.getNodesByPath("/" + exp, n);
		for (Node r : ruleList) {
			String s = doc.getAttribute(r, "include");
			if (s != null) {
				// Rule nodes of the same kind are joined with "|". Because matching covers the
				// whole string, an id passes when it fully matches any one of them.
				rexInclude = (rexInclude == null) ? s : rexInclude + "|" + s;
			}
			s = doc.getAttribute(r, "exclude");
			if (s != null) {
				rexExclude = (rexExclude == null) ? s : rexExclude + "|" + s;
			}
		}
		
		Map<String,String> regex = new HashMap<String,String>();
		regex.put("include", rexInclude);
		regex.put("exclude", rexExclude);
		return regex;
	}	
	
	/**
	 * Devuelve una instancia de ProductAttribute definida en el documento de opciones
	 * de productos para el nodo de XML especificado.
	 * @param doc XMLDocument que contiene la información de la opción.
	 * @param node Nodo de XML para el que se obtiene la instancia de ProductAttribute.
	 * @param product Producto para el que se aplica el atributo.
	 * @return Nueva instancia de ProductAttribute que representa la
	 * información disponible en el documento XML especificado.
	 */
	public static ProductAttribute getInstance(XMLDocument doc, Node node, Product product) {
	
		if (doc == null) {
			System.err.println("[ProductAttribute.getInstance] Documento XML de opciones es null.");
			return null;
		}
		if (node == null) {
			System.err.println("[ProductAttribute.getInstance] Nodo es null");
			return null;
		}
		
		// Nodo id debe ser válido.
		String sId = doc.getAttribute(node, "id");
		String sValue = doc.getAttribute(node, "value");
		ProductAttribute a = null;
		if ((sId == null) || (sId.trim().isEmpty())) {
			System.err.println("[ProductAttribute.getInstance] Atributo con 'id' inválido: " + sId);
			return null;
		}
		
		if ((sValue == null) || (sValue.trim().isEmpty())) {
			System.err.println("[ProductAttribute.getInstance] Atributo con 'value' inválido: " + sValue);
			return null;
		}
					
		a = new ProductAttribute(sId, sValue);
		updateDescriptions(a, doc);
		
		// Only an include counts here. An exclude-only definition still gets the default include.
		boolean recommendedDefined = false;		
		List<Node> nList = doc.getNodesByPath("/RecommendedTextures", node);
		for (Node n : nList) {			
			
			String sAttValue = doc.getAttribute(n, "include");
			if (sAttValue != null) {
				a.addRecommendedInclude(sAttValue);
				recommendedDefined = true;
			}			
			sAttValue = doc.getAttribute(n, "exclude");
			if (sAttValue != null) {
				a.addRecommendedExclude(sAttValue);
			}						
		}
		
		// Si no se ha definido un grupo de textura recomendado, se utiliza
		// el identificador de textura base del color.
		if (!recommendedDefined) {
			// The value must contain an underscore, or substring throws. For "ABC_12" this adds
			// "ABC_.*", recommending every texture of group "ABC".
			a.addRecommendedInclude(sValue.substring(0, sValue.indexOf("_")) + "_.*");
		}
		
		nList = doc.getNodesByPath("/CompatibleTextures", node);
		for (Node n : nList) {			
			
			String sAttValue = doc.getAttribute(n, "include");
			if (sAttValue != null) {
				a.addCompatibleInclude(sAttValue);
			}			
			sAttValue = doc.getAttribute(n, "exclude");
			if (sAttValue != null) {
				a.addCompatibleExclude(sAttValue);
			}			
		}		
		
		return a;
	}


	/**
	 * The value must be non-null. Each description is left unchanged when no matching node is
	 * found.
	 */
	private static void updateDescriptions(ProductAttribute a,
			XMLDocument doc) {
		// Obtener la descripción del atributo.
		Node n = doc.getNodeById("/LabConfig/EditorData/Attributes/AttributeNode", a.getId());
		if (n != null) {
			a.setDescription( doc.getAttribute(n, "description"));
		}
		
		// Obtener la descripción de la textura del atributo.
		List<Node> textureList = doc.getNodesByName("Texture");
		for (Node t : textureList) {
			String textureId = doc.getAttribute(t, "id");
			if (a.getValue().equals(textureId)) {
				a.setValueDescription(doc.getAttribute(t, "description"));
				break;
			}			
		}
	}
		
    /**
     * Like the first step of initializeAvailableTextures, but only the value description is
     * refreshed and the texture lists are untouched.
     */
    public void expandAttributeValue(Product product, XMLDocument doc) {
    	// Sustituye el identificador de textura genérico con la textura
    	// correspondiente que se recomienda.
    	String id = this.getValue();
    	if (id != null) {
    		
    		String value = ProductOrder.expandId(id, product, doc);
    		if ((value != null) && (!value.equals(id))) {
    			this.setValue(value);
    			
    			List<Node> textureList = doc.getNodesByName("Texture");
    			for (Node n : textureList) {
    				if (value.equals(doc.getAttribute(n, "id"))) {
    					String desc = doc.getAttribute(n, "description");
    					this.setValueDescription(desc);
    					break;
    				}
    			}    			
    		}
    	}    	
    }
};
