package com.allerel.atlorder.order;

import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Dimension2D;

import org.w3c.dom.Node;

/**
 * One product of an order, built from its node under /LabConfig/EditorData/Products/Product. It is
 * a pack when m_contents is non-null, and it holds the options, editors, attributes, alerts and
 * tickets that the editors and the LAC writer read. Equality is by identity, so two products with
 * the same id are still different entries.
 */
public class Product {

	// Constantes LAC
	private static final String LAC_ID_PREFIX = "P";
	private static final String LAC_ID_SUFFIX = "_";
	/**
	 * Shared by all products through the static accessors.
	 */
	private static String FAVORITE                    = "";
	public static  String favoriteFolder              = null;
	public static final String LAC_UNITS              = "UNITS";
	public static final String LAC_COLOR_CORRECTION   = "CC";
	public static final String LAC_PARENT             = "PARENT";
	public static final String LAC_FINISH             = "FINISH";
	public static final String LAC_PRODUCT_CLASS      = "PRODUCT_CLASS";
	public static final String LAC_ATTRIBUTE          = "ATTRIBUTE";
	public static final String LAC_PRODUCT_NAME       = "REFERENCE";
	public static final String LAC_FILES_NAME_SUFFIX  = "_NAME";
	public static final String LAC_FILES_COPIES_SUFFIX= "_COPIES";
	public static final String LAC_FILES_ROTATION_SUFFIX= "_ROTATION";
	public static final String LAC_FILES_CROP_SUFFIX  = "_CROP";
	public static final String LAC_FILES_BORDER_SUFFIX= "_BORDER";
	public static final String LAC_FILES              = "FILES";
	public static final String LAC_SHEETS             = "SHEETS";
	public static final String LAC_CUSTOM_IMAGE       = "IMAGE_.*";
	public static final String LAC_CUSTOM_TEXT        = "TEXT_.*";

	// Constantes
	private static final String EDITORDATA_XPATH = "/LabConfig/EditorData/Products/Product";

	private XMLDocument m_xml;

	// Propiedades
	private String       m_id                = null;  // Identificador
	private String       m_type              = null;  // Nombre de la familia de productos
	private String       m_description       = null;  // Descripción del producto
	public Map<ProductClass, Product>  m_contents          = null;  // Contenido del pack
	private List<ProductClass>         m_availableComplements=null;  // Complementos
	private List<ProductOption>        m_options           = null;
	private List<NeededOption>         m_neededOptions     = new ArrayList<NeededOption>(); // Opciones del producto
	private List<ProductAttribute>     m_attributes        = null;  // Atributos de las familias de accesorios incluidos.
	private String       m_url_gallery;  // URL de la galería del producto
	private String       m_url_description   = null;  // URL de acceso a la ficha técnica del producto
	private String       m_url_prices        = null;  // URL de acceso al precio del producto
	private List<ProductBillingItem> m_billingItems = new ArrayList<ProductBillingItem>(); // Items para generar las líneas de facturación.
	private Alert        m_alert;
	
	// Opciones para web (WE)
	private int            m_units             = 1;     // Número de unidades solicitadas (weborder)
	private boolean        m_colorCorrection   = false; // Corrección de color (weborder)
	private String         m_minUnits          ;        // Número mínimo de unidades.
	private String         m_maxUnits          ;        // Número máximo de unidades.
	private String         m_stepUnits         ;        // Paso en los operadores InputSpinner para las unidades (weborder)
	private String         m_processor;  // Nombre del operador/procesador a usar
	private List<Ticket>   m_additionalTickets = null;  // Lista de tickets adicionales a imprimir.

	// Opciones
	private boolean        m_allowNoPrint      = false; // Permitir marcar el producto como no imprimir en la web.
	private boolean        m_allowCC           = true;  // Permitir Color Correction en la web.

	// Datos internos
	private ProductClass   m_productClass;
	/**
	 * Stays 0 until setLacIndex gets a positive value.
	 */
	private int            m_lacIndex          = 0;   // Indice que se usa en un pedido para indicar qué opciones (ficheros, plantillas y atributos) pertenecen a este producto. Es el identificador P1_, P2_, P3_, etc... del fichero .LAC
	/**
	 * Used only while m_parent is null; see getLacParentIndex.
	 */
	private int            m_lacParentIndex    = -1;  // Indica el producto padre al que pertenece este producto cuando forma parte de un pack. -1: no tiene.
	private String         m_lacProductClassId;       // ID de la clase del producto
	private List<ProductEditor> m_editors         = null;  // Editores disponibles para el producto
	private Product        m_parent            = null; // Producto padre al que este es referenciado por definición de clase
	private List<InheritedOptionsData>  m_inheritedOptions  = new ArrayList<InheritedOptionsData>(); // Lista de opciones heredadas
	private Map<String, String>         m_inheritedAttributes  = new HashMap<String, String>(); // Lista de atributos heredados
	
	/**
	 * Only stored here; its setter is the only place in this class that changes it.
	 */
	private boolean        m_isLacSaved        = false; // Indica si el producto ha sido grabado en un LAC
	/**
	 * Only appended to, by the file and template setters.
	 */
	private List<File>     m_missingFiles      = new ArrayList<File>(); // Archivos del producto que faltan
	private List<ProductClass>     m_missingComplements = new ArrayList<ProductClass>(); // Complementos obligatorios que faltan
	
	/**
	 * null until isReady has run; an empty string means the last check passed.
	 */
	private String         m_notReadyInfo;  // Información sobre por qué no está listo

	private boolean        renamed = false; 
	
	
	/**
	 * A null id throws IllegalArgumentException; the other constructors go through this one.
	 */
	public Product (String id) {
		super();

		if (id == null) {
			throw new IllegalArgumentException("Identificador de producto no v\u00e1lido");
		}

		setId(id);
	}

	public Product (String id, String description) {
		this(id);

		setDescription(description);
	}


	/**
	 * Throws IllegalArgumentException when the id has no node in the XML, instead of returning a
	 * half-built product.
	 */
	public Product (String id, XMLDocument xml) {
		this(id);

		if (!initialize(xml)) {
			throw new IllegalArgumentException("El producto " + id + " no esta definido en optiondata.xml");
		}
	}

	
	/**
	 * Runs the same loading steps as initialize and returns false, with no exception, when the id
	 * is not in the XML.
	 */
	public boolean initializeFav(XMLDocument xml) {
		Node pNodeProduct = xml.getNodeById(EDITORDATA_XPATH, m_id);

		// Si no existe, devolvemos false
		if (pNodeProduct == null) {
			System.err.println ("El producto " + m_id + " no est\u00e1 definido en el XML de productos");
			return false;
		}

		m_xml = xml; // Guardamos el XML de definición del producto
		
		// Copiar propiedades si se hace un enlace de importación con otro producto
		String link_id = xml.getAttribute(pNodeProduct, "link");
		// The link is imported before any of this node's own attributes are read, so every value
		// set below overrides the imported one. The linked id must also be defined in the same
		// XML, or the constructor throws IllegalArgumentException. Each link builds its target,
		// which follows its own link, so link ids must not form a cycle.
		if (link_id!=null) {
			Product link_product = new Product(link_id, xml);
			importFrom(link_product);
		}

		// Extraigo nuevos valores
		String value;
		value = xml.getAttribute (pNodeProduct, "type");
		if (value != null) {
			setType(value);
		}

		value = xml.getAttribute (pNodeProduct, "description");
		if (value != null) {
			setDescription(value);
		}

		// Unidades del producto
		value = xml.getAttribute (pNodeProduct, "minUnits");
		if (value != null) {
			m_minUnits = value;
		}
		value = xml.getAttribute (pNodeProduct, "maxUnits");
		if (value != null) {
			m_maxUnits = value;
		}
		value = xml.getAttribute (pNodeProduct, "stepUnits");
		if (value != null) {
			m_stepUnits = value;
		}

		// Procesador/operador por defecto para el producto
		value = xml.getAttribute (pNodeProduct, "processor");
		if (value != null) {
			setProcessor(value);
		}

		value = xml.getAttribute (pNodeProduct, "allowNoPrint");
		if (value != null) {
			m_allowNoPrint = Boolean.parseBoolean(value);
		}

		value = xml.getAttribute (pNodeProduct, "allowCC");
		if (value != null) {
			m_allowCC = Boolean.parseBoolean(value);
		}

		// Lista de elementos del pack
		List<Node> nodeListContents = xml.getNodesByPath ("/Contents/ProductClass", pNodeProduct);
		if (nodeListContents.size() > 0) {
			if (m_contents == null) {
				m_contents = new LinkedHashMap<ProductClass, Product>(); // LinkedHashMap preserva el orden en el que se añaden los elementos 
			}
			for (int i=0; i< nodeListContents.size(); i++) {
				ProductClass pc = ProductClass.getInstance(xml, nodeListContents.get(i), true);
				if (pc != null) {
					// A put on an existing key keeps the old key object and its position. Removing
					// first makes the new ProductClass definition the key and moves it to the end
					// of the pack order. A class marked remove is just dropped.
					if (m_contents.containsKey(pc)) {
						m_contents.remove(pc);
					}
					if (!pc.isRemove()) {
						m_contents.put(pc, null);  // Inicializo sin producto aun.
					}
				}
			}
		}

		// Lista de complementos
		List<Node> nodeListComplements = xml.getNodesByPath ("/Complements/ProductClass", pNodeProduct);
		if (nodeListComplements.size() > 0) {
			if (m_availableComplements == null) {
				m_availableComplements = new ArrayList<ProductClass>();
			}
			for (int i=0; i< nodeListComplements.size(); i++) {
				ProductClass pc = ProductClass.getInstance(xml, nodeListComplements.get(i), false);
				if (pc != null) {
					// An existing entry is replaced in place, keeping its position, or deleted
					// when the new one is marked remove.
					int n = m_availableComplements.indexOf(pc); // Buscar si ya esta
					if (n < 0) {
						m_availableComplements.add(pc);
					} else if (pc.isRemove()){
						m_availableComplements.remove(n);
					} else {
						m_availableComplements.set(n, pc);
					}
				}
			}
		}

		// Mensajes de alerta de pedidos
		List<Node> alertListContents = xml.getNodesByPath ("/Alert", pNodeProduct);
		if (alertListContents.size() > 0) {  // En producto
			Alert alert = parseAlert(xml, alertListContents.get(0));
			if (m_alert==null) {
				m_alert = alert;
			} else if (alert != null) {   // Fusionamos
				m_alert.setMaxDays(alert.getMaxDays());
				m_alert.addEventAlerts(alert.getEventAlerts());
			}
		}
		// Añadimos alertas genéricas (un producto enlazado ya las incluye)
		Alert defaultAlerts = getDefaultAlert(xml);
		if (defaultAlerts != null && link_id == null) { // Alertas globales
			if (m_alert == null) {
				m_alert = defaultAlerts;
			} else { // Fusionamos añadiendo las alertas específicas del producto
				// The global event alerts come first and this product's are appended after them.
				// m_alert keeps its own maxDays, so a product-level maxDays still wins over the
				// global one.
				defaultAlerts.addEventAlerts(m_alert.getEventAlerts());
				m_alert.setEventAlerts(defaultAlerts.getEventAlerts());
			}
		}
		
		
		// Lista de opciones
		List<Node> nodeListNeededOptions = xml.getNodesByPath ("/NeededOptions", pNodeProduct);
		if (nodeListNeededOptions.size() > 0) {
			NeededOption.loadNeededOptions(xml, nodeListNeededOptions.get(0), m_neededOptions);
			NeededOption.cleanRemoved (m_neededOptions);
			// Generamos la lista (aplanada)
			m_options = new ArrayList<ProductOption>();
			for (NeededOption no : m_neededOptions) {
				String opt_id = no.getId();
				ProductOption opt = new ProductOption(opt_id);
				if (opt.load(xml)) {
					// Valor por defecto del primer filtro sin condición
					for (OptionFilter filter : no.getOptionFilters()) {
						if (filter.getCondition()==null && filter.getDefaultValue()!=null) {
							// Only the first filter with no condition and a default is used. Its
							// default is stored with a leading "?", e.g. default "MATE" becomes
							// preset "?MATE".
							opt.setPresetValueId("?" + filter.getDefaultValue());
							break; // Solo se aplica uno
						}
					}
					addOption(opt);
				}
			}
		}

		// Lista de elementos de tickets adicionales
		for (Node nodeTicket : xml.getNodesByPath ("/AdditionalTickets/Ticket", pNodeProduct)) {
			Ticket t = loadTicket(xml, nodeTicket);
			if (t != null) {
				addAdditionalTicket(t);
			}
		}

		// Lista de atributos del producto
		for (Node nodeAttribute : xml.getNodesByPath ("/Attributes/Attribute", pNodeProduct)) {
			ProductAttribute attribute = ProductAttribute.getInstance(xml, nodeAttribute, this);
			if (attribute != null) {
				addAttribute(attribute);
			}
		}

		// Información sobre el producto
		List<Node> nodeInfoResources = xml.getNodesByPath ("/InfoResources", pNodeProduct);
		if (nodeInfoResources.size() > 0) {
			Node nodeInfo = nodeInfoResources.get(0); // Solo debe haber una lista
			List<Node> nodeGallery = xml.getNodesByPath ("/Gallery", nodeInfo);
			if (nodeGallery.size() > 0) {
				value = xml.getAttribute(nodeGallery.get(0), "url");
				if (value != null) {
					setUrlGallery(value);
				}
			}
			List<Node> nodeDescription = xml.getNodesByPath ("/Description", nodeInfo);
			if (nodeDescription.size() > 0) {
				value = xml.getAttribute(nodeDescription.get(0), "url");
				if (value != null) {
					setUrlDescription(value);
				}
			}
			List<Node> nodePrices = xml.getNodesByPath ("/Prices", nodeInfo);
			if (nodePrices.size() > 0) {
				// Set even when the url attribute is missing, so a Prices node without url clears
				// an imported prices URL.
				setUrlPrices(xml.getAttribute(nodePrices.get(0),"url"));
			}
			List<Node> nodeBillingItems = xml.getNodesByPath ("/BillingCodes/BillingItem", nodeInfo);
			for (Node node : nodeBillingItems) {
				String bi_type   = xml.getAttribute(node,"type");
				String bi_content= xml.getAttribute(node,"content");
				if (bi_type!=null && bi_content!=null) {
					m_billingItems.add(new ProductBillingItem(bi_type, bi_content));
				}
			}
		}

		// Lista de editores para el producto
		if (m_editors == null) {
			m_editors = new ArrayList<ProductEditor>();
		}
		for (Node node : xml.getNodesByPath("/Editors/Editor", pNodeProduct)) {
			Map<String,String> attr_list = xml.getAttributes(node);
			String type = attr_list.get("id");
			// An editor with no id cannot be matched for overrides or lookups, so it is skipped.
			if (type == null) {
				System.err.println ("Editor sin atributo 'id' en producto: " + m_id);
				continue;
			}

			// Elimino antes el que pueda existir si estamos haciendo un override
			for (Iterator<ProductEditor> it = m_editors.iterator(); it.hasNext();) {
				if (type.equals(it.next().getId())) {
					it.remove();
				}
			}
			
			ProductEditor editor = new ProductEditor();
			for (Map.Entry<String, String> entry : attr_list.entrySet()) {
				editor.setAttribute(entry.getKey(), entry.getValue());
			}
			m_editors.add(editor);
		}
		Collections.sort(m_editors); // Ordeno por orden de aparición
		

		
		// true only means the product node exists. Malformed tickets, alerts or editors were
		// logged and skipped.
		return true;
	}

	
	/**
	 * Inicializa un nuevo producto a partir de un XMLDocument.
	 * Para poder inicializarse el identificador de producto se debe haber proporcionado al constructor
	 * y el producto debe venir definido en la sección /LabConfig/EditorData/Products del XMLDocument
	 * @param xml El objeto XMLDocument de tipo optiondata.xml con los datos del producto
	 * @return true si el producto pudo ser inicializado con éxito
	 */
	public boolean initialize(XMLDocument xml) {
		// Loading is cumulative. Collections already filled by a link import are merged or
		// overridden, not cleared.
		Node pNodeProduct = xml.getNodeById(EDITORDATA_XPATH, m_id);

		// Si no existe, devolvemos false
		if (pNodeProduct == null) {
			System.err.println ("El producto " + m_id + " no est\u00e1 definido en el XML de productos");
			return false;
		}

		m_xml = xml; // Guardamos el XML de definición del producto
		
		// Copiar propiedades si se hace un enlace de importación con otro producto
		String link_id = xml.getAttribute(pNodeProduct, "link");
		if (link_id!=null) {
			Product link_product = new Product(link_id, xml);
			importFrom(link_product);
		}

		// Extraigo nuevos valores
		String value;
		value = xml.getAttribute (pNodeProduct, "type");
		if (value != null) {
			setType(value);
		}

		value = xml.getAttribute (pNodeProduct, "description");
		if (value != null) {
			setDescription(value);
		}

		// Unidades del producto
		value = xml.getAttribute (pNodeProduct, "minUnits");
		if (value != null) {
			m_minUnits = value;
		}
		value = xml.getAttribute (pNodeProduct, "maxUnits");
		if (value != null) {
			m_maxUnits = value;
		}
		value = xml.getAttribute (pNodeProduct, "stepUnits");
		if (value != null) {
			m_stepUnits = value;
		}

		// Procesador/operador por defecto para el producto
		value = xml.getAttribute (pNodeProduct, "processor");
		if (value != null) {
			setProcessor(value);
		}

		value = xml.getAttribute (pNodeProduct, "allowNoPrint");
		if (value != null) {
			m_allowNoPrint = Boolean.parseBoolean(value);
		}

		value = xml.getAttribute (pNodeProduct, "allowCC");
		if (value != null) {
			m_allowCC = Boolean.parseBoolean(value);
		}

		// Lista de elementos del pack
		List<Node> nodeListContents = xml.getNodesByPath ("/Contents/ProductClass", pNodeProduct);
		if (nodeListContents.size() > 0) {
			if (m_contents == null) {
				m_contents = new LinkedHashMap<ProductClass, Product>(); // LinkedHashMap preserva el orden en el que se añaden los elementos 
			}
			for (int i=0; i< nodeListContents.size(); i++) {
				ProductClass pc = ProductClass.getInstance(xml, nodeListContents.get(i), true);
				if (pc != null) {
					if (m_contents.containsKey(pc)) {
						m_contents.remove(pc);
					}
					if (!pc.isRemove()) {
						m_contents.put(pc, null);  // Inicializo sin producto aun.
					}
				}
			}
		}

		// Lista de complementos
		List<Node> nodeListComplements = xml.getNodesByPath ("/Complements/ProductClass", pNodeProduct);
		if (nodeListComplements.size() > 0) {
			if (m_availableComplements == null) {
				m_availableComplements = new ArrayList<ProductClass>();
			}
			for (int i=0; i< nodeListComplements.size(); i++) {
				ProductClass pc = ProductClass.getInstance(xml, nodeListComplements.get(i), false);
				if (pc != null) {
					int n = m_availableComplements.indexOf(pc); // Buscar si ya esta
					if (n < 0) {
						m_availableComplements.add(pc);
					} else if (pc.isRemove()){
						m_availableComplements.remove(n);
					} else {
						m_availableComplements.set(n, pc);
					}
				}
			}
		}

		// Lista de mensajes de alerta
		List<Node> alertListContents = xml.getNodesByPath ("/Alert", pNodeProduct);
		if (alertListContents.size() > 0) {  // En producto
			Alert alert = parseAlert(xml, alertListContents.get(0));
			if (m_alert==null) {
				m_alert = alert;
			} else if (alert != null) {   // Fusionamos
				m_alert.setMaxDays(alert.getMaxDays());
				m_alert.addEventAlerts(alert.getEventAlerts());
			}
		}
		// Añadimos alertas genéricas (un producto enlazado ya las incluye)
		Alert defaultAlerts = getDefaultAlert(xml);
		if (defaultAlerts != null && link_id == null) { // Alertas globales
			if (m_alert == null) {
				m_alert = defaultAlerts;
			} else { // Fusionamos añadiendo las alertas específicas del producto
				defaultAlerts.addEventAlerts(m_alert.getEventAlerts());
				m_alert.setEventAlerts(defaultAlerts.getEventAlerts());
			}
		}
		
		
		// Lista de opciones
		List<Node> nodeListNeededOptions = xml.getNodesByPath ("/NeededOptions", pNodeProduct);
		if (nodeListNeededOptions.size() > 0) {
			NeededOption.loadNeededOptions(xml, nodeListNeededOptions.get(0), m_neededOptions);
			NeededOption.cleanRemoved (m_neededOptions);
			// Generamos la lista (aplanada)
			m_options = new ArrayList<ProductOption>();
			for (NeededOption no : m_neededOptions) {
				String opt_id = no.getId();
				ProductOption opt = new ProductOption(opt_id);
				if (opt.load(xml)) {
					// Valor por defecto del primer filtro sin condición
					for (OptionFilter filter : no.getOptionFilters()) {
						if (filter.getCondition()==null && filter.getDefaultValue()!=null) {
							opt.setPresetValueId("?" + filter.getDefaultValue());
							break; // Solo se aplica uno
						}
					}
					addOption(opt);
				}
			}
		}

		// Lista de elementos de tickets adicionales
		for (Node nodeTicket : xml.getNodesByPath ("/AdditionalTickets/Ticket", pNodeProduct)) {
			Ticket t = loadTicket(xml, nodeTicket);
			if (t != null) {
				addAdditionalTicket(t);
			}
		}

		// Lista de atributos del producto
		for (Node nodeAttribute : xml.getNodesByPath ("/Attributes/Attribute", pNodeProduct)) {
			ProductAttribute attribute = ProductAttribute.getInstance(xml, nodeAttribute, this);
			if (attribute != null) {
				addAttribute(attribute);
			}
		}

		// Información sobre el producto
		List<Node> nodeInfoResources = xml.getNodesByPath ("/InfoResources", pNodeProduct);
		if (nodeInfoResources.size() > 0) {
			Node nodeInfo = nodeInfoResources.get(0); // Solo debe haber una lista
			List<Node> nodeGallery = xml.getNodesByPath ("/Gallery", nodeInfo);
			if (nodeGallery.size() > 0) {
				value = xml.getAttribute(nodeGallery.get(0), "url");
				if (value != null) {
					setUrlGallery(value);
				}
			}
			List<Node> nodeDescription = xml.getNodesByPath ("/Description", nodeInfo);
			if (nodeDescription.size() > 0) {
				value = xml.getAttribute(nodeDescription.get(0), "url");
				if (value != null) {
					setUrlDescription(value);
				}
			}
			List<Node> nodePrices = xml.getNodesByPath ("/Prices", nodeInfo);
			if (nodePrices.size() > 0) {
				setUrlPrices(xml.getAttribute(nodePrices.get(0),"url"));
			}
			List<Node> nodeBillingItems = xml.getNodesByPath ("/BillingCodes/BillingItem", nodeInfo);
			for (Node node : nodeBillingItems) {
				String bi_type   = xml.getAttribute(node,"type");
				String bi_content= xml.getAttribute(node,"content");
				if (bi_type!=null && bi_content!=null) {
					m_billingItems.add(new ProductBillingItem(bi_type, bi_content));
				}
			}
		}

		// Lista de editores para el producto
		if (m_editors == null) {
			m_editors = new ArrayList<ProductEditor>();
		}
		for (Node node : xml.getNodesByPath("/Editors/Editor", pNodeProduct)) {
			Map<String,String> attr_list = xml.getAttributes(node);
			String type = attr_list.get("id");
			if (type == null) {
				System.err.println ("Editor sin atributo 'id' en producto: " + m_id);
				continue;
			}

			// Elimino antes el que pueda existir si estamos haciendo un override
			for (Iterator<ProductEditor> it = m_editors.iterator(); it.hasNext();) {
				if (type.equals(it.next().getId())) {
					it.remove();
				}
			}
			
			ProductEditor editor = new ProductEditor();
			for (Map.Entry<String, String> entry : attr_list.entrySet()) {
				editor.setAttribute(entry.getKey(), entry.getValue());
			}
			m_editors.add(editor);
		}
		Collections.sort(m_editors); // Ordeno por orden de aparición
		

		
		return true;
	}

	/**
	 * Returns null, and the ticket is not added, when the id is blank, the type is not production
	 * or billing (any case), the quantity is negative or not an integer, or any OptionCondition is
	 * incomplete.
	 */
	private Ticket loadTicket (XMLDocument xml, Node nodeTicket) {
		String id = xml.getAttribute(nodeTicket,"id");
		if (id == null || id.trim().isEmpty()) {
			System.err.println ("[Product.loadTicket] Ticket sin 'id': " + id);
			return null; // No se pueden dar de alta tickets sin identificador.
		}

		Ticket t = new Ticket(id);
		t.setDescription(xml.getAttribute(nodeTicket, "description"));

		String type = xml.getAttribute(nodeTicket, "type");
		if (type == null) {
			System.err.println ("[Product.loadTicket] Ticket sin 'type': " + type);
			return null;
		}
		if (type.equalsIgnoreCase("production")) {
			t.setType(Ticket.TYPE_PRODUCTION);
		} else if (type.equalsIgnoreCase("billing")) {
			t.setType(Ticket.TYPE_BILLING);
		} else {
			System.err.println ("[Product.loadTicket] Ticket con 'type' no v\u00e1lido: " + type);
			return null;
		}

		// The quantity defaults to 1 when the attribute is missing. A quantity of 0 is accepted.
		String number = xml.getAttribute(nodeTicket, "quantity","1");
		try {
			int quantity = Integer.parseInt(number);
			if (quantity < 0) {
				System.err.println ("[Product.loadTicket] Ticket con cantidad no v\u00e1lida: " + quantity);
				return null;
			}
			t.setQuantity(quantity);
		} catch (NumberFormatException ne) {
			ne.printStackTrace();
			System.err.println ("[Product.loadTicket] Ticket con cantidad no v\u00e1lida: " + number);
			return null;
		}

		// Leo la condición para que el ticket aparezca
		List<Node> nodeList = xml.getNodesByPath("/OptionCondition", nodeTicket);
		// Each valid condition replaces the previous one, so with several OptionCondition nodes
		// the last one wins.
		for (Node node : nodeList) {
			String cond_id = xml.getAttribute(node, "id");
			String cond_values = xml.getAttribute(node, "values");
			if (cond_id != null && cond_values != null) {
				t.setCondition(new OptionCondition(cond_id, cond_values));
			} else {
				System.err.println ("[Product.loadTicket] Condici\u00f3n del ticket no v\u00e1lida > " + t.toString());
				return null;
			}
		}
		
		return t;
	}
	
	private Alert getDefaultAlert( XMLDocument xml) {
		List<Node> alertList = xml.getNodesByPath("/LabConfig/EditorData/Products/Alert");
		if (alertList.size() == 0) {
			return null;
		}
		return parseAlert(xml, alertList.get(0));
	}
	
	/**
	 * A missing or non-numeric maxDays makes parseInt throw. The catch then leaves a null, and the
	 * whole alert is discarded. A bad EventAlert only loses that one event.
	 */
	private Alert parseAlert(XMLDocument xml, Node alertNode) {
		Alert a = null;
		String maxDays = xml.getAttribute(alertNode, "maxDays");
		try {
			a = new Alert(Integer.parseInt(maxDays));
		} catch (Exception e) {
			System.err.println ("[Product.parseAlert] Atributo maxDays inv\u00e1lido en producto " + m_id);
		}
		if (a==null) {
			return null;
		}
		
		// Añadimos eventos de alerta
		for (Node eventNode : xml.getNodesByPath("/EventAlert", alertNode)) {
			try {
				int event = Integer.parseInt(xml.getAttribute(eventNode, "event"));
				int maxTime = Integer.parseInt(xml.getAttribute(eventNode, "maxDays"));
				a.addEventAlert(new EventAlert(event, maxTime));
			} catch (Exception e) {
				System.err.println ("[Product.parseAlert] Definici\u00f3n inv\u00e1lida de EventAlert en el producto " + m_id);
			}
		}
		return a;
	}
	
	
	/**
	 * Devuelve un String con la ruta en el árbol de categorías donde se ubica este producto
	 * @param p_xml
	 * @return
	 */
	public String getBreadCrumb (XMLDocument p_xml) {
		Node nodeProduct = null;
		// Only the first Categories node that has this product as a direct child is used.
		for (Node nodeCategories : p_xml.getNodesByPath("//LabConfig/EditorData/Categories")) {
			nodeProduct = p_xml.getChildById(nodeCategories, "Product", m_id);
			if (nodeProduct!=null) {
				break;
			}
		}

		String breadcrumb = getDescription();
		if (nodeProduct!=null) {
			// Subir por las categorías hasta ROOT
			Node nodeCategory = nodeProduct.getParentNode();   // Categoría anterior
			// Walks up, prefixing each category description, until a category with id ROOT (any
			// case). For example, product "Mug" in "Gifts" under ROOT gives "Gifts / Mug". A node
			// with no id or description, or the document node, throws and ends the walk with what
			// was built so far.
			while (true) {
				try {
					if (nodeCategory==null || nodeCategory.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase("ROOT"))
						break;
					breadcrumb = nodeCategory.getAttributes().getNamedItem("description").getNodeValue() + " / " + breadcrumb;
					nodeCategory = nodeCategory.getParentNode();
				} catch (Exception e){
					break;
				}
			}
		}
		return breadcrumb;
	}

	
	/**
	 * Imprime la lista de opciones del producto (Para pruebas)
	 */
	public void dump() {
		try {			
			System.out.println ("** PRODUCT LOADED:");
			System.out.println ("Product Id         : " + this.getId());
			System.out.println ("Product Description: " + this.getDescription());
			System.out.println ("3D Model           : " + this.get3dModel(null));
			System.out.println (); // Salto de línea


			Map<ProductClass,Product> contents = this.getContents();
			if (contents!=null) {
				System.out.println ("Pack Contents     : " + this.getContentsCount());
				for (ProductClass pc : contents.keySet()) { // Claves ProductClass
					System.out.println ("\t - " + pc.getDescription());
					Product p = contents.get(pc);
					if (p!=null) {
						System.out.println ("\t\t >> " + p.getDescription() + " (" + p.getId() + ")");
					}
					List<String> list = pc.getValidProducts(this);
					System.out.println ("\t\t> Valid Products : " + list.size());
					for (String s : list) {
						System.out.println ("\t\t\t - " + s);
					}
				}
				System.out.println (); // Salto de línea
			}

			// Lista de Complementos (si los hay)
			List<ProductClass> pclass_list = this.getComplements();
			if (pclass_list != null) {
				System.out.println ("Complements Admitted     :" + pclass_list.size());
				for (ProductClass pc : pclass_list) {
					System.out.println ("\t - " + pc.getDescription());
					List<String> list = pc.getValidProducts(this);
					System.out.println ("\t\t> Valid Products : " + list.size());
					for (String s : list) {
						System.out.println ("\t\t\t - " + s);
					}
				}
				System.out.println (); // Salto de línea
			}


			List<ProductOption> options = this.getOptions();
			if (options.size()>0) {
				System.out.println ("Num Options     : " + options.size());
				for (ProductOption op : options) {
					System.out.println ("\t- Option: " + op.toString());
					List<ProductOptionValue> compatibles = op.getValidValues();
					if (compatibles!=null) {
						System.out.println ("\t\t> Compatible Values : " + compatibles.size()); // Valores compatibles con la opción
						for (ProductOptionValue c : compatibles) {
							System.out.println ("\t\t\t - " + c.toString());
						}
					}
				}
				System.out.println(); // Salto de línea
			}

			List<ProductAttribute> attributes = this.getAttributes();
			if (attributes!=null) {
				System.out.println ("Num Attributes     : " + attributes.size());
				for (ProductAttribute pa : attributes) {
					System.out.println ("  - Attribute: " + pa.getId() + " - " + pa.getDescription());
					System.out.println ("      > Value                : " + pa.getValue() + " - " + pa.getValueDescription());

					List<String> c_textures = pa.getCompatibleTextures();
					System.out.println ("      > Compatible Textures : " + c_textures.size());

					List<String> c_tgroups = pa.getCompatibleTextureGroups();
					if (c_tgroups!=null) {
						for (String tgroup : c_tgroups) {
							List<String> c_textures_in_group = pa.getCompatibleTextures(tgroup);
							if (c_textures_in_group!=null) {
								System.out.println ("        - Group : " + tgroup + " (" + c_textures_in_group.size() + " textures)");
								for (String texture : c_textures_in_group) {
									System.out.println ("           * Texture: " + texture);
								}
							}
						}
					}

					List<String> r_textures = pa.getRecommendedTextures();
					if (r_textures!=null) {
						System.out.println ("      > Texturas recomendadas : " + r_textures.size());
						for (String texture : r_textures) {
							System.out.println ("        - " + texture);
						}
					}
				}
				System.out.println(); // Salto de línea
			}

			System.out.println ("URL Description           : " + this.getUrlDescription());
			System.out.println ("URL Prices           \t  : " + this.getUrlPrices());

			List<ProductBillingItem> bi_list = this.getBillingItems();
			System.out.println ("Billing Items             : " + bi_list.size());
			for (ProductBillingItem bi : bi_list) {
				System.out.println ("                            > type='" + bi.getType() + "' content='" + bi.getContent() + "'");
			}
			// Lista de editores de producto para el producto
			List<ProductEditor> editorList = getEditors();
			if (editorList.size() > 0) {
				System.out.println ("Editores de producto      : " + editorList.size());
				for (ProductEditor e : editorList) {
					System.out.println ("    > Editor: " + e.getType() + " - " + e.getId() + " - " + e.getTitle());
					HashMap<String,String> at_list = e.getAttributes();
					for (String k : at_list.keySet()) {
						System.out.println ("         > " + k + ": " + at_list.get(k));
					}
				}				
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Devuelve el identificador del producto.
	 */
	public String getId() {
		return m_id;
	}

	/**
	 * Asigna el identificador del producto.
	 * @param id
	 */
	public void setId(String id) {
		m_id = id;
	}

	/**
	 * Devuelve el tipo de producto, usado para saber la interface correspondiente cuando se cambia de producto
	 * @return
	 */
	public String getType() {
		return m_type;
	}

	/**
	 * Asigna el tipo de producto. Usado para saber qué interface aplicar cuando se cambia de producto.
	 * @param type
	 */
	public void setType (String type) {
		// TODO: Comprobar si type es un tipo de producto válido
		m_type = type;
	}

	/**
	 * Devuelve la descripción del producto.
	 */
	public String getDescription() {
		return m_description;
	}

	/**
	 * Asigna la descripción del producto.
	 * @param description
	 */
	public void setDescription(String description) {
		m_description = description;
	}

	/**
	 * Devuelve el modelo 3D del producto (atributo model3d del editor 3D si lo tiene; si no, el ID del producto)
	 * @param xml El XMLDocument con la definición del producto. Si es null, no se expande el identificador.
	 * @return
	 */
	public String get3dModel(XMLDocument xml) {
		// The id is the fallback only when there is no MODEL3D editor. If the first MODEL3D editor
		// has no model3d attribute, the result is null and no expansion is done.
		String model = m_id; // Por defecto es el mismo ID del producto

		for (int i=0; i<m_editors.size(); i++) {
			ProductEditor editor = m_editors.get(i);
			// Se toma el modelo del primer editor 3D
			if (editor.getType() == ProductEditorType.MODEL3D) {
				model = editor.getAttributeValue("model3d");
				break;
			}
		}

		if (model!=null && xml!=null) {
			model = ProductOrder.expandId(model, this, xml);	
		}
		return model;
	}

	
	/**
	 * Elimina los archivos de las opciones que se refieren a modelos 3d (TEXT_... e IMAGE_...)
	 */
	public void clearModelFiles() {
		for (String id : getCustomOptionIds()){
			ProductOption opt = getOptionById(id);
			if (opt!=null) {
				opt.clearFiles();
			}
		}		
	}
	
	/**
	 * Devuelve la lista de las opciones que se refieren a modelos 3d (TEXT_... e IMAGE_...)
	 */
	private ArrayList<String> getCustomOptionIds() {
		// Stays empty until initialize has stored m_xml. The generated ids, e.g. "IMAGE_" + id,
		// match LAC_CUSTOM_IMAGE and LAC_CUSTOM_TEXT, which removeUnneededOptions relies on.
		ArrayList <String> custom_ids = new ArrayList<String>();
		if (m_xml!=null) {
			// Imágenes libres en modelo 3D (editor3DModel)
			for (Node node : m_xml.getNodesByPath("/LabConfig/EditorData/CustomImages/CustomImage")) {
				custom_ids.add("IMAGE_" + m_xml.getAttribute(node, "id"));
			}
			// Textos libres en modelo 3D (editor3DModel)
			for (Node node : m_xml.getNodesByPath("/LabConfig/EditorData/CustomTexts/CustomText")) {
				custom_ids.add("TEXT_" + m_xml.getAttribute(node, "id"));
			}
		}
		return custom_ids;
	}


	public String getUrlGallery() {
		return m_url_gallery;
	}

	public void setUrlGallery(String urlGallery) {
		m_url_gallery = urlGallery;
	}

	public String getUrlDescription() {
		return m_url_description;
	}

	public void setUrlDescription(String p_urlDescription) {
		m_url_description = p_urlDescription;
	}
	public String getUrlPrices() {
		return m_url_prices;
	}

	public void setUrlPrices(String urlPrices) {
		m_url_prices = urlPrices;
	}
	public List<ProductBillingItem> getBillingItems() {
		return (m_billingItems == null)?new ArrayList<ProductBillingItem>() : m_billingItems;
	}

	public void setBillingItems(List<ProductBillingItem> billingCodes) {
		m_billingItems = (billingCodes == null)?new ArrayList<ProductBillingItem>() : billingCodes;
	}

	public List<ProductAttribute> getAttributes() {
		return m_attributes;
	}

	public void setAttributes(List<ProductAttribute> attributes) {
		m_attributes = attributes;
	}
	
	public void setAttributeById(String attributteId, String newValue, String newValueDescription) {
		for (ProductAttribute ac : m_attributes) {
			if (ac.getId().equals(attributteId)) {
				ac.setValue(newValue);
				ac.setValueDescription(newValueDescription);
			}
		}
	}
	
	/**
	 * Cambia los atributos asignados al producto por otros que se proporcionan (con el mismo ID).
	 * Solo se cambian los que ya existen en el producto.
	 * @param override_attributes
	 */
	private void overrideAttributes (List<ProductAttribute> override_attributes) {
		if (override_attributes==null || override_attributes.size()==0 || m_attributes==null) {
			return;
		}

		List<ProductAttribute> toRemove = new ArrayList<ProductAttribute>();
		List<ProductAttribute> toAdd = new ArrayList<ProductAttribute>();

		for (ProductAttribute a : m_attributes) {
			for (ProductAttribute new_a : override_attributes) {
				if (new_a.getId().equals(a.getId())) {
					toRemove.add(a);
					toAdd.add(new_a);
				}
			}
		}
		m_attributes.removeAll(toRemove);
		m_attributes.addAll(toAdd);			
	}

	public void addAttribute(ProductAttribute attribute) {
		if (m_attributes!=null) {
			for (Iterator<ProductAttribute> it = m_attributes.iterator(); it.hasNext();) {
				ProductAttribute pa = it.next();
				if (pa.getId()!=null && pa.getId().equals(attribute.getId())) {
					it.remove();
					break;
				}
			}
		} else {
			m_attributes = new ArrayList<ProductAttribute>();
		}
		m_attributes.add(attribute);
	}

	public ProductAttribute getAttributeById(String id) {
		if (m_attributes!=null) {
			for (ProductAttribute pa : m_attributes) {
				if (pa.getId().equals(id)) {
					return pa;
				}
			}
		}
		return null;
	}

	/**
	 * Devuelve las opciones del producto.
	 * @return
	 */
	public List<ProductOption> getOptions() {
		return (m_options == null)?new ArrayList<ProductOption>() : m_options;
	}
	
	public void setOptions(List<ProductOption> options) {
		m_options = options;
	}

	/**
	 * Limpia las opciones del producto.
	 */
	public void clearOptions() {
		if (m_options != null) {
			m_options.clear();
		}
	}

	/**
	 * Elimina los archivos de este producto y sus productos de pack
	 */
	public void clearFiles() {
		// Pack children are cleared recursively, each with its own LAC prefix.
		if (m_contents != null) {  // Limpiamos los archivos y plantillas que hubiera en los productos del pack
			for (ProductClass pc : m_contents.keySet()) {
				Product p = m_contents.get(pc);
				if (p != null) {
					p.clearFiles();
				}
			}
		}
		
		// Eliminamos archivos y plantillas del producto actual
		if (m_options!=null) {
			for (ProductOption opt : m_options) {
				// Only files whose value id carries this product's prefix are removed, e.g.
				// "P2_..." when the LAC index is 2. Values owned by another product are left
				// alone.
				if (opt.getValue()!=null &&
						opt.getValueId().startsWith(this.getLacPrefix())) {
					opt.clearFiles();
				}
			}
		}
	}
	
	
	public boolean renameFiles() {
	
		if (m_options!=null) {
			for (ProductOption opt : m_options) {
				String valueId = opt.getValueId();
				if (valueId != null) {
					// Matches product-scoped value ids "P" plus one or two digits plus "_" (e.g.
					// "P12_FOTO"), or "PX_". The first "_" ends the prefix.
					if (valueId.matches("P(\\d{1,2})_.*") || valueId.matches("PX_.*")) { // Opciones de producto
						int i = valueId.indexOf("_"); // Fin del prefijo
						if (i>0) {
							


							String oldPrefix = valueId.substring(0, i+1); 		// Prefijo del valor
							
							if(oldPrefix.equals("PKG_")) {
								continue;
							}
							
							String suffix = valueId.substring(i+1);				// Sufijo del valor
							

							// "PX_" never equals a numeric prefix, so such values are always
							// renamed. For example, "P3_FOTO" on a product with LAC index 5 gets
							// its files renamed to "P5_" and its value id becomes "P5_FOTO".
							// Description and image size are kept.
							if (!oldPrefix.equals(getLacPrefix())) {
								
								if (!opt.renameFiles(getLacPrefix())) {
									continue; // Keeps its old id until every file has its new name
								}
		 						// The flag is only ever set to true here.
		 						renamed = true;
								
								ProductOptionValue newValue = new ProductOptionValue(opt.getId());
								newValue.setDescription(opt.getValue().getDescription());
								newValue.setImageHeight(opt.getValue().getImageHeight());
								newValue.setImageWidth(opt.getValue().getImageWidth());
								
								newValue.setId(getLacPrefix() + suffix);
								opt.setValue(newValue);									
							}						 
								
						}
					}
				} else {
					System.out.println("OPCION NULA");
				}
			}
		}

		return true;
	}
	public boolean isRenamed() {
		return renamed;
	}
	

	
	/**
	 * Devuelve las "opciones apiladas" es decir aquellas que necesitan otras para poder generarse. La primera es la padre y la Ultima la principal
	 * @return
	 */
	public List<NeededOption> getNeededOptions() {
		return m_neededOptions;
	}
	public void setNeededOptions(List<NeededOption> neededOptions) {
		m_neededOptions = (neededOptions == null) ?new ArrayList<NeededOption>() : neededOptions;
	}

	
	public boolean isNeededOption(ProductOption pOpt) {
		if (pOpt == null) {
			return false;
		}
		NeededOption item  = NeededOption.findRecursively(pOpt.getId(), m_neededOptions);
		boolean result = (item != null); 
		if(result) {
			// Besides answering, this sets the option's hidden flag from the needed-option tree.
			boolean isHidden = NeededOption.isHidenn(pOpt.getId(), m_neededOptions);
			pOpt.setHide(isHidden);
		}		
		return result;
	}
	
	/**
	 * Devuelve una copia de las opciones del producto, para poder cambiar las opciones sin alterar la lista original.
	 * Los valores asignados se comparten con la original.
	 * @return La lista con las opciones del producto.
	 */
	public ArrayList<ProductOption> getOptionsCopy() {
		// Returns null, not an empty list as getOptions does, when there are no options.
		if (m_options == null) {
			return null;
		}
		ArrayList<ProductOption> po_copy = new ArrayList<ProductOption>();
		for (ProductOption po : m_options) {
			ProductOption po_dest = po.clone();

			if (po.getValue() != null) {
				ProductOptionValue pov_dest;
				pov_dest = po.getValue(); // Este objeto puede venir de la lista de opciones válidas, por eso no se crea uno nuevo
				po_dest.setValue(pov_dest);
			}
			po_copy.add(po_dest);
		}

		return po_copy;
	}

	/**
	 * Devuelve un map con las opciones principales del producto (las que se van a almacenar en el LAC).
	 * Incluye el ID de producto, tipo de producto y clase de producto
	 * @return
	 */
	public HashMap<String,String> getOptionsMap() {
		HashMap<String,String> product_options;
		String opt_value;

		product_options = new HashMap<String,String>();

		// Añadimos algunas que necesitaremos siempre: ID, tipo, etc...
		product_options.put("ID", m_id);
		product_options.put("TYPE", m_type);
		product_options.put(LAC_PRODUCT_CLASS, getProductClassId()); // Id de la clase del producto. Puede ser null

		if (m_options!=null ) {
			for (ProductOption o : m_options) {
				opt_value = o.getValueId();
				product_options.put(o.getId(), opt_value);
			}
		}
		
		return product_options;
	}

	public int getTotalCopies() {
		if (m_options == null || m_options.size() == 0){
			return 0;
		}
		
		int result = 0;
		for(ProductOption opt : m_options) {  // Opciones del producto
			if (opt.getFiles() != null) {
				// Sums the copies of every file in every option. Options without files add
				// nothing.
				for(ProductFile f : opt.getFiles()) {  // Ficheros en la opción
					result+= f.getCopies();
				}
			}
		}
					
		return (result);
	}
	
	
	/**
	 * Añade una opción al producto (Usado en los editores). Si ya existe una opción con el mismo ID se sustituye.
	 * @param o
	 * @param position posición en la que insertarla; fuera de rango se añade al final
	 */
	public void addOption (ProductOption o, int position) {
		if (o==null) {
			return;
		}

		if (m_options == null) {
			m_options = new ArrayList<ProductOption>();
		}

		// Si ya existe, se sustituye en su misma posición
		int ndx = -1;
		for (int i=0; i<m_options.size(); i++) {
			// Matching is case-sensitive here, while getOptionById ignores case. Ids that differ
			// only in case are kept as separate options by this method.
			if (m_options.get(i).getId().equals(o.getId())) {
				ndx = i;
				break;
			}
		}

		if (ndx < 0) {
			// Valid positions are 0 to size inclusive, where size appends. Anything else,
			// including -1, appends.
			if (position >= 0 && position <= m_options.size()) {
				m_options.add(position, o); // La insertamos en la posición indicada
			} else {
				m_options.add(o); // La añadimos al final
			}
		} else {
			m_options.set(ndx, o);  // Sustituimos por la nueva
		}
	}

	/**
	 * Agrega una opción al final de la lista
	 * @param o
	 */
	public void addOption (ProductOption o) {
		addOption(o, -1);
	}


	/**
	 * Borra la opción con el identificador indicado
	 */
	public void removeOption(String id) {
		// The lookup ignores case, and only the first matching option is removed.
		ProductOption option = getOptionById(id);
		if (option != null) {
			m_options.remove(option);
		}
	}
	

	/**
	 * Devuelve la opción del producto que tiene el ID especificado.
	 * @param id
	 * @return
	 */
	public ProductOption getOptionById(String id) {
		ProductOption result = null;
		if (m_options != null) {
			for (ProductOption o : m_options) {
				if (o.getId().equalsIgnoreCase(id)) {
					result = o;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Devuelve el valor asignado a una opción del producto.
	 * @param opt_id
	 * @return
	 */
	public String getOptionValueId(String opt_id) {
		String result = null;
		ProductOption o = getOptionById(opt_id);
		// Si no se encuentra la opción se devuelve el valor null
		if (o != null) {  // Opción encontrada
			// COMBO returns the value id, TEXT and SPINNER return the text, and any other type
			// returns null.
			if (o.getType() == ProductOptionType.COMBO) {
				result = o.getValueId();
			} else if (o.getType() == ProductOptionType.TEXT || o.getType() == ProductOptionType.SPINNER) {
				result = o.getText();
			}
		}
		return result;
	}

	/**
	 * Asigna un valor a la opción indicada
	 * @param opt_id
	 * @param value
	 * @param xml
	 * @return
	 */
	public boolean setOptionValueById (String opt_id, String value, XMLDocument xml) {
		ProductOption o = getOptionById(opt_id);
		// Si no se encuentra la opción se crea una nueva (no provoco error para poder cambiarles
		// los valores a los productos que no las tengan)
		if (o == null) {
			// The new option is added even if loading its definition from the XML failed; the
			// failure is only logged.
			o = new ProductOption(opt_id);
			if (!o.load(xml)) {
				System.err.println ("Error al cargar la opci\u00f3n " + opt_id + " del producto " + m_description + " desde fichero LAC");
			}
			if (m_options == null) {
				m_options = new ArrayList<ProductOption>();
			}
			m_options.add(o);
		}
		// Inicializamos los valores del producto con los valores de la opción
		switch (o.getType()) {
			case COMBO: // Combo con valores e imágenes predefinidas
				ProductOptionValue ov = o.getValidValueById(value);
				if (ov != null) { // El valor especificado es compatible con la opción, lo podemos asignar
					o.setValue(ov);
				} else {
					// Valor no incluido entre los válidos de la opción: se asigna igualmente
					o.setValue(new ProductOptionValue(value));
				}
				break;
			case TEXT:  // Texto que escribe el usuario (SPINNER es igual que TEXT pero no se puede escribir)
			case SPINNER:
				o.setText(value);
				break;
			default:
				break;
		}
		// Always true, even when the option could not be loaded.
		return true;
	}

	
	public boolean setOptionFiles (String id, List<ProductFile> files) {
		ProductOption o = getOptionById(id);
		if (o!=null) {
			o.setFiles(files);												
			// Comprobar archivos que faltan
			for (ProductFile pf : files) {
				File f = new File(pf.getPath());
				if (!f.isFile()) {
					m_missingFiles.add(f);
				}
			}
		} else {
			System.err.println ("Opci\u00f3n no encontrada para asignar ficheros : " + id);
			return false;    
		}
		return true;
	}

	
	/**
	 * Guarda el número total de archivos en la opción NUMCOPIES
	 * @param count
	 */
	public void setTotalFilesCount(int count) {
		ProductOption po = new ProductOption("NUMCOPIES");
		po.setValue(new ProductOptionValue(Integer.toString(count)));
		addOption(po);
	}
	
	public int getTotalFilesCount() {
		int count = 0;
		try {
			// A missing option gives 0, and a non-numeric value also gives 0 after logging.
			count = getOptionValueId("NUMCOPIES")==null? 0: Integer.parseInt(getOptionValueId("NUMCOPIES"));
		} catch (NumberFormatException e) {  // Error. La opción no tiene un valor numérico
			System.err.println("Fallo al convertir valor de opci\u00f3n 'NUMCOPIES' a entero");
		}
		return count;
	}
	
	
	/**
	 * Carga las plantillas de los archivos indicados y las asigna a la opción
	 * @param id
	 * @param files
	 * @return
	 */
	public boolean setOptionTemplatesfromFav(String id, List<File> files) {
		boolean result = true;
		int i=0;
		
		ArrayList<Template> t_list = new ArrayList<Template>();
		if (files!=null) {
			for(File f : files) {
				// Cargar la plantilla
				Template t = new Template(f);
				// A missing template file is recorded but the template is still added to the list,
				// unloaded.
				if (!t.getTemplateFile().isFile()) {
					m_missingFiles.add(f);
				} else {
					if (!t.load()) {
						System.err.println ("Error al cargar la plantilla del archivo: " + f.getAbsolutePath());
						result=false;
					}						
				}
				// Indexes start at 0 in file order and are set only when there is more than one
				// file.
				if (files.size()>1) { // Se particulariza el nombre
					t.setIndex(i++);
				}
				t_list.add(t);
			}
		}
		
		// If the option is not found, the loaded templates are discarded and false is returned.
		ProductOption po = getOptionById(id);
		if (po!=null) {
			po.setTemplates(t_list);
		} else {
			System.err.println ("Opci\u00f3n no encontrada para asignar plantillas: " + id);
			result = false;
		}
		
		return result;
	}

	
	
	/**
	 * Carga las plantillas de los archivos indicados y las asigna a la opción
	 * @param id
	 * @param files
	 * @return
	 */
	public boolean setOptionTemplates(String id, List<File> files) {
		boolean result = true;
		int i=0;
		
		ArrayList<Template> t_list = new ArrayList<Template>();
		if (files!=null) {
			for(File f : files) {
				// Cargar la plantilla
				Template t = new Template(f);
				// A missing template file is recorded but the template is still added to the list,
				// unloaded.
				if (!t.getTemplateFile().isFile()) {
					m_missingFiles.add(f);
				} else {
					if (!t.load()) {
						System.err.println ("Error al cargar la plantilla del archivo: " + f.getAbsolutePath());
						result=false;
					}						
				}
				// Indexes start at 0 in file order and are set only when there is more than one
				// file.
				if (files.size()>1) { // Se particulariza el nombre
					t.setIndex(i++);
				}
				t_list.add(t);
			}
		}
		
		// If the option is not found, the loaded templates are discarded and false is returned.
		ProductOption po = getOptionById(id);
		if (po!=null) {
			po.setTemplates(t_list);
		} else {
			System.err.println ("Opci\u00f3n no encontrada para asignar plantillas: " + id);
			result = false;
		}
		
		return result;
	}

	/**
	 * @return el contenido del pack
	 */
	public Map<ProductClass, Product> getContents() {
		return m_contents;
	}

	/**
	 * @param p_packContents el contenido del pack
	 */
	public void setContents(Map<ProductClass, Product> p_packContents) {
		m_contents = p_packContents;
	}

	/**
	 * Indica si es un pack
	 * @return
	 */
	public boolean isPack() {
		return (m_contents!=null);
	}

	/**
	 * Indica si este pack esta completo, es decir si todos los productos incluidos ya estan definidos
	 * @return
	 */
	public boolean isCompletePack() {
		// An empty pack is never complete. Each check calls isReady on the children, which
		// rebuilds their not-ready info.
		if (m_contents==null || m_contents.size()==0) {
			return false; // No es un pack
		}
		for (ProductClass pc : m_contents.keySet()) {
			Product p = m_contents.get(pc);
			if (p==null || !p.isReady()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Indica si el pack tiene contenido editado (aunque no esté completo)
	 * @return
	 */
	public boolean hasEditedContent() {
		if (m_contents!=null) {
			for (ProductClass pc : m_contents.keySet()) {
				Product p = m_contents.get(pc);
				if (p!=null && p.isReady()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Devuelve el número de elementos que contiene el pack.
	 * @return
	 */
	public int getContentsCount() {
		return (m_contents!=null)? m_contents.size() : 0;
	}
	/**
	 * Devuelve el producto asignado a una clase del pack
	 * @param base
	 * @return
	 */
	public Product getContentProduct(ProductClass base) {
		return m_contents.get(base);
	}


	/**
	 * Devuelve la clase de producto con el ID especificado dentro de la definición de este pack
	 * @param id
	 * @return
	 */
	public ProductClass getContentProductClass (String id) {
		if (getContents() == null || id == null) {
			return null;
		}
		
		for (ProductClass pc : getContents().keySet()) {
			if (pc.getId().equals(id)) {
				return pc;
			}
		}
		return null;
	}
	
	public boolean addProductContent (Product product, String classId) {
		if (classId == null) {    // No debe pasar
			System.err.println ("[Product.addProductContent] Identificador de clase no debe ser null");
			return false;
		} else if (m_contents==null) {
			m_contents = new LinkedHashMap<ProductClass, Product>();  // Se prepara el mapa en caso de que no estuviera preparado
		}
		// Buscar la clase donde se debe meter el producto
		for (ProductClass pc : m_contents.keySet()) {
			if (pc.getId().equals(classId)) {
				m_contents.put(pc, product);
				return true;
			}
		}
		// Error. No se encontro la definición de clase en el producto
		System.err.println ("[Product.addProductContent] El producto " + product.getId() + " no pertenece a la clase " + classId + " del producto/pack " + m_id);
		return false;
	}
	
	/**
	 * Añade un producto a una clase en el pack del producto
	 * @param product
	 * @param pClass
	 * @return
	 */
	public boolean addProductContent(Product product, ProductClass pClass) {
		return addProductContent(product, pClass.getId());
	}

	/**
	 * Quita el producto asignado a una clase del pack (si lo tiene)
	 * @param p_pclass
	 */
	public boolean removeProductContent(ProductClass p_pclass) {
		if (m_contents!=null && m_contents.get(p_pclass)!=null) {
			// The class slot is kept with a null product, so the pack is then reported as
			// incomplete rather than as smaller.
			m_contents.put(p_pclass, null); // Se pone a null
			return true;
		}
		return false;
	}


	/**
	 * Indica si este producto forma parte del pack de otro producto
	 * @return
	 */
	public boolean isPackContent() {
		Product parent = getParent();
		if (parent!=null && parent.isPack()) {
			for (ProductClass pc : parent.getContents().keySet()) {
				// Identity comparison: true only when this exact instance fills one of the
				// parent's slots.
				if (this.equals(parent.getContents().get(pc))) {
					return true;
				}
			}
		}
		return false;		
	}

	/**
	 * Comprueba si un producto es complemento: tiene clase de producto y esa clase no es contenido de pack
	 * @return
	 */
	public boolean isComplement() {
		return ((m_productClass!=null && !m_productClass.isPackContent()));
	}

	/**
	 * Indica si el producto admite complementos y tiene al menos uno definido.
	 * @return
	 */
	public boolean hasComplements() {
		return (m_availableComplements!=null && m_availableComplements.size()>0);
	}

	/**
	 * Devuelve las definiciones de complementos.
	 * @return
	 */
	public List<ProductClass> getComplements() {
		return m_availableComplements;
	}

	public void setComplements(List<ProductClass> p_complements) {
		m_availableComplements = p_complements;
	}

	/**
	 * Indica si el producto ha sido grabado en un LAC
	 * @return
	 */
	public boolean isLacSaved() {
		return m_isLacSaved;
	}

	/**
	 * Indica si el producto ha sido grabado en un LAC
	 * @param isLacSaved
	 */
	public void setLacSaved(boolean isLacSaved) {
		m_isLacSaved = isLacSaved;
	}

	/**
	 * Devuelve el número de unidades solicitadas (si es WE).
	 * @return the m_units
	 */
	public int getUnits() {
		return m_units;
	}

	/**
	 * Asigna el número de unidades solicitadas (si es WE).
	 * @param units the m_units to set
	 */
	public void setUnits(int units) {
		m_units = units;
	}

	/**
	 * Indica si se solicitó corrección de color (si es WE).
	 * @return the m_colorCorrection
	 */
	public boolean needsColorCorrection() {
		return m_colorCorrection;
	}

	/**
	 * Asigna la corrección de color (si es WE)
	 */
	public void setColorCorrection(boolean p_cc) {
		m_colorCorrection = p_cc;
	}

	/**
	 * Devuelve el número mínimo de unidades admitido para el producto
	 * @return
	 */
	public int getMinUnits() {
		// An unset value gives 1. When m_xml is set, the text is first evaluated as an expression
		// by ProductOrder.expandId.
		return expandUnits(m_minUnits,1); // Si no hay un valor definido por defecto es 1. Se evalúa la expresión si la tiene
	}

	/**
	 * Fija el número mínimo de unidades admitido para el producto
	 */
	public void setMinUnits(int min) {
		m_minUnits=Integer.toString(min);
	}

	/**
	 * Indica el número máximo de unidades (0 = ilimitado)
	 * @return the m_maxUnits
	 */
	public int getMaxUnits() {
		return expandUnits(m_maxUnits,0);
	}

	/**
	 * Asigna el número máximo de unidades (0 = ilimitado)
	 * @param max the m_maxUnits to set
	 */
	public void setMaxUnits(int max) {
		m_maxUnits=Integer.toString(max);
	}

	/**
	 * Devuelve el paso de unidades para el InputSpinner
	 * @return
	 */
	public int getStepUnits() {
		return expandUnits(m_stepUnits,1); // Si no hay un valor definido por defecto es 1
	}

	/**
	 * Asigna el paso de unidades InputSpinner
	 */
	public void setStepUnits(int step) {
		m_stepUnits = Integer.toString(step);
	}

	/**
	 * Returns defaultValue for null input, for an expression that cannot be evaluated, and for a
	 * non-integer result. For example, "3" gives 3 and "abc" gives the default after a log line.
	 */
	private int expandUnits(String value, int defaultValue) {
		int result = defaultValue;
		if (value != null) {
			String units = value;
			if(m_xml != null) {
				units = ProductOrder.expandId(value, this, m_xml); // Calculamos la expresión resultante
				if (units == null) {
					System.err.println ("[Product.expandUnits] No se puede evaluar la expresi\u00f3n.");
					return defaultValue;
				}
			}
			try {
				result = Integer.parseInt(units);
			} catch (NumberFormatException e) {
				System.err.println ("[Product.expandUnits] Formato incorrecto.");
			}
		}
		
		
		return result;
	}


	/**
	 * Devuelve el nombre del operador/procesador a usar.
	 * @return
	 */
	public String getProcessor() {
		return m_processor;
	}

	/**
	 * Indica el nombre del operador/procesador a usar.
	 * @param value
	 */
	public void setProcessor(String value) {
		m_processor = value;
	}
	
	/**
	 * Devuelve el ID de la clase de producto (para productos que son parte de un pack)
	 * @return
	 */
	public String getProductClassId() {
		return (m_productClass==null)? null : m_productClass.getId();
	}

	/**
	 * Asigna la clase de producto
	 * @param p_productClass
	 */
	public void setProductClass(ProductClass p_productClass) {
		m_productClass = p_productClass;
	}
	
	/**
	 * Devuelve la clase de producto (para productos que son parte de un pack)
	 */
	public ProductClass getProductClass() {
		return m_productClass;
	}

	/**
	 * Indica si un producto esta listo para ser enviado a producción, esto es, todas sus opciones están definidas
	 * @return
	 */
	public boolean isReady() {
		// The info is rebuilt on every call, and the product is ready only when no message was
		// added.
		m_notReadyInfo = "";
		
		// Comprobar opciones apiladas
		for (NeededOption no: getNeededOptions()) {
			ProductOption po = getOptionById(no.getId());
			if (po == null) {
				m_notReadyInfo+= "Opci\u00f3n '" + no.getDescription() + "' pendiente de generar.\n";
			}
		}
		
		// Comprobar que las opciones tienen valor asignado
		if (m_options!=null) {
			for (ProductOption opt : m_options) {
				switch (opt.getType()) {
					case COMBO:
						if (opt.getValue() == null) {
							m_notReadyInfo+= "Opci\u00f3n '" + opt.getDescription() + "' pendiente de completar.\n";
							// An option with no value gets one message, and its template check is
							// skipped.
							continue;
						}
						break;
					case TEXT:
					case SPINNER:
						if (opt.getText() == null) {
							m_notReadyInfo+= "Opci\u00f3n '" + opt.getDescription() + "' pendiente de completar.\n";
							continue;
						}
						break;
					default:
						break;
				}

				// Comprobar que todas las plantillas están completas
				List<Template> tList = opt.getTemplates();
				for (int i=0; tList!=null && i<tList.size(); i++) {
					if (!tList.get(i).isReady()) {
						m_notReadyInfo += "La plantilla " + (i+1) + " de '" + opt.getDescription() + "' no est\u00e1 completa.\n";
					}
				}
			}
		}
		
		// Comprobamos editores en los cuales podrían faltar elementos requeridos para marcar el producto como listo
		List<ProductEditor> editor_list = getEditors();
		for (ProductEditor pe : editor_list) {
			if (!pe.isEnabled()) {
				continue;
			}

			switch (pe.getType()) {
				case MODEL3D: {
					// "required" is a ";"-separated list of option ids. A single message covers
					// any number of missing ones.
					String required = getEditorAttribute(pe,"required");
					if (required != null) {
						String[] ids = required.split(";");
						for (String id : ids) {
							ProductOption opt = getOptionById(id);
							if (opt == null) {
								m_notReadyInfo += "Falta completar im\u00e1genes y/o textos sobre el modelo 3D del producto.\n";
								break; // Basta con un mensaje
							}
						}
					}
				}
				break;
				
				case TEMPLATES: {
					ProductOption opt = getOptionById(pe.getId()); // Buscamos la opción por el ID del editor
					if (opt == null) {
						m_notReadyInfo += "Pendiente el paso de edici\u00f3n: '" + pe.getTitle() + "'.\n";
					} else {  // Las opciones dependen de cómo se haya configurado el producto
						String sMinReq = getEditorAttribute(pe,"minTemplates");
						String sMaxReq = getEditorAttribute(pe,"maxTemplates");
						
						// A missing or unparseable minTemplates means at least 1, and maxTemplates
						// defaults to 0, meaning no upper limit.
						int minReq=1;
						try {
							minReq = Integer.parseInt(sMinReq);
						} catch (Exception e) {
							// Ignoro errores y me quedo con el valor por defecto
						}
						int maxReq=0;
						try {
							maxReq = Integer.parseInt(sMaxReq);
						} catch (Exception e) {
							// Ignoro errores y me quedo con el valor por defecto
						}
						// Comprobar las plantillas de las opciones
						List<Template> tList = opt.getTemplates();
						if (tList==null) {
							m_notReadyInfo += "Pendiente a\u00f1adir contenido a: '" + opt.getDescription() + "'.\n";						
							// This break leaves the switch, so the template count and file checks
							// are skipped for this editor.
							break; // Sin plantillas, se continúa con el siguiente editor.
						}
						if (tList.size() < minReq) {
							m_notReadyInfo += "El n\u00famero de plantillas de '" + opt.getDescription() + "' debe ser como m\u00ednimo de " + minReq + ".\n";
						}
						if (maxReq>0 && tList.size()>maxReq){ // Hay más plantillas de las máximas admitidas para este producto
							m_notReadyInfo += "No puede haber m\u00e1s de " + maxReq + " plantillas de '" + opt.getDescription() + "'.\n";
						}
						// Comprobar que existen los archivos de las plantillas
						for (int i=0; i<tList.size(); i++) {
							File tempFile = tList.get(i).getTemplateFile();
							if (!tempFile.exists()) {
								m_notReadyInfo += "No se encuentra la plantilla " + (i+1) + " para " + opt.getDescription() + "'.\n";							
								break; // Basta con un mensaje
							}
						}
					}
				}
				break;
				
				
				case COPIES: {
					ProductOption opt = getOptionById(pe.getId()); // Buscamos la opción por el ID del editor
					if (opt == null) {
						m_notReadyInfo += "Pendente el paso de edici\u00f3n: '" + pe.getTitle() + "'.\n";
					} else { 
						// Número de copias
						String sMinReq = getEditorAttribute(pe,"minCopies");
						String sMaxReq = getEditorAttribute(pe,"maxCopies");

						// The copy and file limits use the same defaults: at least 1, and 0
						// meaning no maximum.
						int minReq=1;
						try {
							minReq = Integer.parseInt(sMinReq);
						} catch (Exception e) {
							// Ignoro errores y me quedo con el valor por defecto
						}
						int maxReq=0;
						try {
							maxReq = Integer.parseInt(sMaxReq);
						} catch (Exception e) {
							// Ignoro errores y me quedo con el valor por defecto
						}

						// Comprobar las copias de la opción
						int nCopies = opt.getFileCopies(); // Número de copias aplicadas en la opción
						int nFilesCount = opt.getFileCount(); // Número de ficheros cargados en la opción

						if (nCopies < minReq) {
							m_notReadyInfo += "El n\u00famero de copias de '" + opt.getDescription() + "' debe ser como m\u00ednimo de " + minReq + ".\n";
						}
						if (maxReq>0 && nCopies>maxReq){ // Hay más copias de las máximas admitidas para este producto
							m_notReadyInfo += "No puede pedirse m\u00e1s de " + maxReq + " copias de '" + opt.getDescription() + "'.\n";
						}
						
						// Número de archivos
						sMinReq = getEditorAttribute(pe,"minFiles");
						sMaxReq = getEditorAttribute(pe,"maxFiles");
						
						minReq=1;
						try {
							minReq = Integer.parseInt(sMinReq);
						} catch (Exception e) {
							// Ignoro errores y me quedo con el valor por defecto
						}
						maxReq=0;
						try {
							maxReq = Integer.parseInt(sMaxReq);
						} catch (Exception e) {
							// Ignoro errores y me quedo con el valor por defecto
						}
						
						if (nFilesCount < minReq) {
							m_notReadyInfo += "El n\u00famero de archivos de '" + opt.getDescription() + "' debe ser como m\u00ednimo de " + minReq + ".\n";
						}
						if (maxReq>0 && nFilesCount>maxReq){ // Hay más archivos de los máximos admitidos para este producto
							m_notReadyInfo += "No se admiten m\u00e1s de " + maxReq + " archivos de '" + opt.getDescription() + "'.\n";
						}
						
						// Comprobar archivos
						if (opt.getFiles() != null) {
							for (ProductFile pf : opt.getFiles()) {
								File f = new File(pf.getPath());
								if (!f.isFile()) {
									m_notReadyInfo += "No se encuentra el archivo '" + f.getAbsolutePath() + "'.\n";
								}
							}
						}
					}
				}
				break;
				
				default:
					break;
			}
		}
		
		
		// Comprobamos hijos en caso de estar en un producto tipo PACK
		if (isPack()) {
			if (!isCompletePack()) {
				m_notReadyInfo = m_notReadyInfo + "Falta completar alguno de los componentes del pack.\n";
				// An incomplete pack returns at once. The children's own messages are not copied
				// into this product's info.
				return false; // Si falta alguno se devuelve false
			}
		}
				
		return m_notReadyInfo.isEmpty();
	}

	public void setIsReady() {
		// Clears the info without checking, so getNotReadyInfo then reports the product as ready.
		m_notReadyInfo = "";
	}

	/**
	 * Devuelve el valor de un atributo del editor después de expandir el identificador del producto y evaluar la expresión
	 * @param pe
	 * @param attr
	 * @return
	 */
	private String getEditorAttribute(ProductEditor pe, String attr) {
		return ProductOrder.expandId(pe.getAttributeValue(attr), this, m_xml);
	}
	
	public int getLacIndex() {
		return m_lacIndex;
	}
	
	public void setLacIndex(int index) {
		// 0 and negative values are ignored, so the index stays at its default 0 (prefix "P0_")
		// until a positive value is set.
		if (index > 0) { // Solo se aceptan índices positivos
			m_lacIndex = index;
		}
		
	}
	public String getLacPrefix() {
		// For example, LAC index 3 gives "P3_", the prefix of this product's option values in the
		// LAC file.
		return LAC_ID_PREFIX + m_lacIndex + LAC_ID_SUFFIX;
	}

	/**
	 * Devuelve el indice del producto del pack que referencia a este (solo valido para LAC)
	 * @return
	 */
	public int getLacParentIndex() {
		// A parent object takes precedence over the index read from the LAC.
		return (m_parent==null)? m_lacParentIndex : m_parent.getLacIndex();
	}

	public void setLacParentIndex(String index) {
		// Only a plain digit string is parsed; "-1", "" or "P2" give -1. The index must not be
		// null, and a digit string beyond int range throws NumberFormatException.
		m_lacParentIndex = (index.matches("[0-9]+"))?Integer.parseInt(index) : -1;
	}

	/**
	 * Devuelve la lista de editores disponibles para montar el producto
	 * @return
	 */
	public List<ProductEditor> getEditors() {
		return (m_editors==null)? new ArrayList<ProductEditor>() : m_editors;
	}

	public void setEditors(List<ProductEditor> editors) {
		m_editors = editors;
	}

	/**
	 * Devuelve un editor concreto
	 * @param id
	 * @return
	 */
	public ProductEditor getEditorById(String id) {
		if (id==null || m_editors==null) {
			return null;
		}
		
		for (ProductEditor e : m_editors) {
			if (e.getId().equals(id)) {
				return e;
			}
		}
		return null;
	}
	
	
	/**
	 * Indica si el editor está habilitado para este producto
	 * @param pEditor El productEditor a comprobar
	 * @return true : el editor está habilitado para este producto. 
	 */
	public boolean isEditorEnabled (ProductEditor pEditor) {
		// Comprobar si hay condición para generar
		String generate = pEditor.getAttributeValue("generate");
		
		// The expanded "generate" text must be "true" in any case. Anything else, including an
		// unevaluable expression, disables the editor.
		if (generate!=null && !Boolean.parseBoolean(ProductOrder.expandId(generate,this, m_xml))) {
			System.err.println ("Editor deshabilitado: " + pEditor.getId());
			return false;
		}

		// Compruebo dimensión, necesaria para los editores de copias y de plantillas
		Dimension2D d = ProductOrder.getProductEditorSize(this, pEditor, m_xml);		
		String fixed = pEditor.getAttributeValue("fixedTemplates");

		// Editores de copias sin dimensiones no son necesarios
		if (pEditor.getType() == ProductEditorType.COPIES && d == null) {
			System.err.println ("Editor de copias no necesario: " + pEditor.getId());
			return false;
		}
		
		// Editores de plantillas sin dimensiones ni plantillas fijas no son necesarios
		if (pEditor.getType() == ProductEditorType.TEMPLATES && d == null && fixed == null) {
			System.err.println ("Editor de plantillas no necesario: " + pEditor.getId());
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Devuelve la lista, sin repetidos, de opciones de las que dependen los editores de este producto.
	 */
	public List<String> getEditorsDependentOptions() {
		List<String> dep_id = new ArrayList<String>();
		
		if (m_editors==null) {
			return dep_id;
		}
		for (ProductEditor pe : m_editors) {
			for (String opt_id : pe.getDependentOptionsId()) {
				// Keeps the order of first appearance across editors.
				if (!dep_id.contains(opt_id)) {
					dep_id.add(opt_id);
				}
			}
		}
		
		return dep_id;
	}

	/**
	 * Devuelve el conjunto de editores que dependen de una opción concreta.
	 * @param optionId
	 * @return
	 */
	public Set<String> getDependentEditors(String optionId) {
		Set<String> dep_editors = new HashSet<String>();
		
		if (m_editors==null) {
			return dep_editors;
		}
		for (ProductEditor pe : m_editors) {
			if (pe.getDependentOptionsId().contains(optionId)) {
				dep_editors.add(pe.getId());
			}
		}
		
		return dep_editors;
	}

	
	
	
	/**
	 * Asigna el producto padre de este. Usado para obtener opciones heredadas del padre.
	 * @param p_parent the m_parent to set
	 */
	public void setParent(Product p_parent) {
		m_parent = p_parent;
	}

	/**
	 * Devuelve el producto padre si lo hay o null si no tiene. A diferencia del campo LAC_PARENT, este se obtiene de la definición de clase.
	 * @return the m_parent
	 */
	public Product getParent() {
		return m_parent;
	}

	/**
	 * Devuelve las opciones del producto actual heredadas de otros productos
	 */
	public List<InheritedOptionsData> getInheritedOptions() {
		return m_inheritedOptions;
	}
	
	/**
	 * Devuelve el valor correspondiente a esa opción heredada
	 * @param optionId
	 * @return
	 */
	public String getInheritedOptionValue(String optionId) {
		// The first InheritedOptionsData holding the key wins. A stored null value looks the same
		// as no inheritance.
		for (InheritedOptionsData iod : m_inheritedOptions) {
			if (iod.getInheritedOptions().containsKey(optionId)) {
				return iod.getInheritedOptions().get(optionId);
			}
		}
		return null;		
	}
	
	/**
	 * Devuelve el producto del que hereda esa opción.
	 * La lista de opciones heredadas puede venir de diferentes productos. Devuelve el primero que encuentra.
	 * @param optionId
	 * @return
	 */
	public Product getInheritedOptionSource(String optionId) {
		for (InheritedOptionsData iod : m_inheritedOptions) {
			if (iod.getInheritedOptions().containsKey(optionId)) {
				return iod.getProduct();
			}
		}
		return null;		
	}
	
	public void setInheritedOptions(List<InheritedOptionsData> p_inheritedOptions) {
		m_inheritedOptions = p_inheritedOptions!=null?p_inheritedOptions:new ArrayList<InheritedOptionsData>();
	}

	public Map<String,String> getInheritedAttributes() {
		return m_inheritedAttributes;
	}
	
	/**
	 * Fija los atributos heredados (si los hay). Un valor null se ignora.
	 * @param p_inheritedAttributes
	 */
	public void setInheritedAttributes(Map<String, String> p_inheritedAttributes) {
		// A null argument keeps the current map, which is never null.
		if (p_inheritedAttributes != null) {
			m_inheritedAttributes = p_inheritedAttributes;
		}
	}
	
	@Override
	public String toString() {
		return (m_description!= null) ? m_description : m_id;
	}

	
	// equals por identidad: un pack puede contener más de un producto igual
	@Override
	public boolean equals(Object obj) {
		return (this == obj);
	}


	/**
	 * Se importan los datos del producto enlazado
	 * @param p Producto importado
	 */
	private void importFrom(Product p) {
		// Lists and maps are taken by reference, not copied. Later additions in initialize
		// (contents, billing items, tickets, attributes) go into the objects received from the
		// linked product. The id, allowCC and the gallery and description URLs are not imported.
		setType(p.getType());
		setDescription(p.getDescription());
		setContents(p.getContents());
		setComplements(p.getComplements());
		setOptions(p.getOptions());
		setNeededOptions(p.getNeededOptions());
		setAttributes(p.getAttributes());
		setUrlPrices(p.getUrlPrices());
		setBillingItems(p.getBillingItems());
		setEditors(p.getEditors());

		setProcessor(p.getProcessor());
		// The getters evaluate the linked product's unit expressions, so only the resulting
		// integers are stored here. A linked product with no minUnits gives "1", and one with no
		// maxUnits gives "0" (unlimited).
		setMinUnits(p.getMinUnits());
		setMaxUnits(p.getMaxUnits());
		setStepUnits(p.getStepUnits());
		setNoPrintAllowed (p.isNoPrintAllowed());

		// Datos adicionales. No se copia el ID
		setAdditionalTickets (p.getAdditionalTickets());
		setAlert(p.getAlert());
	}

	public static String getFAVORITE() {
		return FAVORITE;
	}

	public static void setFAVORITE(String fAVORITE) {
		FAVORITE = fAVORITE;
	}

	/**
	 * Indica si el producto tiene archivos o plantillas que no están en disco
	 * @return
	 */
	public boolean hasMissingFiles() {
		return(m_missingFiles.size()>0);
	}
	
	/**
	 * Devuelve la lista de archivos que faltan en este producto del pedido.
	 * @return
	 */
	public List<File> getMissingFiles() {
		return m_missingFiles;
	}
	
	
	
	/**
	 * Indica si falta algún complemento obligatorio
	 * @return
	 */
	public boolean hasMissingComplements() {
		return (m_missingComplements!=null && m_missingComplements.size()>0);
	}
	
	public List<ProductClass> getMissingComplements() {
		return m_missingComplements;
	}

	public void addMissingComplement(ProductClass pc) {
		if (m_missingComplements==null) {
			m_missingComplements = new ArrayList<ProductClass>();
		}
		m_missingComplements.add(pc);
	}

	public void resetMissingComplements() {
		if (m_missingComplements!=null) {
			m_missingComplements.clear();
		}
	}
	
	/**
	 * Devuelve la información sobre por qué el producto no está listo
	 * @return
	 */
	public String getNotReadyInfo() {
		// null means isReady has never run, and an empty string means the last check passed.
		if(m_notReadyInfo == null)
			return "No se ha comprobado todav\u00eda si el producto est\u00e1 listo para enviar.";
		if (m_notReadyInfo.isEmpty()) 
			return "El producto est\u00e1 listo para enviar.";
		else
			return m_notReadyInfo;
	}


	/**
	 * Devuelve la información sobre los complementos obligatorios que faltan
	 * @return
	 */
	public String getMissingComplementsInfo() {
		String info = "";
		if (hasMissingComplements()) {
			for (ProductClass pc : m_missingComplements) {
				info += "El complemento '" + pc.getDescription() + "' es obligatorio.\n";
			}
		}
		return info;
	}


	public boolean hasAdditionalTickets() {
		return (m_additionalTickets!=null && m_additionalTickets.size()>0);
	}

	public List<Ticket> getAdditionalTickets() {
		return m_additionalTickets;
	}

	public void setAdditionalTickets(List<Ticket> p_additionalTickets) {
		m_additionalTickets = p_additionalTickets;
	}

	public void addAdditionalTicket(Ticket p_ticket) {
		if (m_additionalTickets==null) {
			m_additionalTickets = new ArrayList<Ticket>();
		}
		m_additionalTickets.add(p_ticket);
	}

	public boolean isNoPrintAllowed() {
		return m_allowNoPrint;
	}

	public void setNoPrintAllowed(boolean allowNoPrint) {
		m_allowNoPrint = allowNoPrint;
	}

	public boolean isAllowedCC() {
		return m_allowCC;
	}

	public void setAllowCC(boolean allowCC) {
		m_allowCC = allowCC;
	}

	public Alert getAlert() {
		return m_alert;
	}

	public void setAlert(Alert p_alert) {
		m_alert = p_alert;
	}

	/**
	 * Aplica al producto la definición de su clase dentro del producto padre.
	 * TODO: Revisarla para no tener que enviar el ProductClass en ambos parámetros
	 * @param pclass
	 * @param product
	 * @param removeColorCorrection si se aplican los overrides de atributos de la clase
	 */
	public void applyProductClass(ProductClass pclass, Product product, boolean removeColorCorrection) {
		// The parent and class are set first because the inheritance and override calls below
		// receive this product and read from it.
		setParent(product);  // El producto padre
		setProductClass(pclass);
		setInheritedOptions (pclass.getInheritedOptions(this, product));  // Opciones heredadas
		setInheritedAttributes (pclass.getInheritedAttributes(this, product));  // Atributos heredados
		pclass.overrideProductProperties(product.getId(), this);  // Override de las propiedades del producto
		pclass.overrideEditorProperties(product.getId(), this);  // Override de las propiedades de los editores
		// This flag only decides whether the class's attribute overrides are applied.
		if(removeColorCorrection) {
			overrideAttributes (pclass.getAttributeOverrides());  // Overrides de atributos
		}
		overrideComplements (pclass.getComplementOverrides());
		overrideOptions (pclass.getOptionOverrides(), m_neededOptions);
		// Runs last, so options dropped by the option overrides above are also removed from
		// m_options.
		removeUnneededOptions();		
	}

	public void applyProductClass(ProductClass pclass, Product product) {
		// The short form always applies the attribute overrides.
		applyProductClass(pclass, product, true);		
	}

	/**
	 * Borra las opciones que ya no son necesarias tras aplicar la ProductClass
	 * (se conservan las opciones requeridas, las de editores, las de IMAGE_/TEXT_ y NUMCOPIES)
	 */
	private void removeUnneededOptions() {
		// Keeps options found anywhere in the needed-option tree, options whose id names an
		// editor, the custom IMAGE_ and TEXT_ options, and NUMCOPIES (the copies editor's count).
		if (m_options==null) {
			return; // No hay opciones
		}
		
		// Recorremos opciones y borramos las que no se encuentran
		for (Iterator<ProductOption> it = m_options.iterator(); it.hasNext();) {
			ProductOption po = it.next();
			NeededOption no = NeededOption.findRecursively(po.getId(),  m_neededOptions);
			ProductEditor pe = getEditorById(po.getId());
			// The whole id must match, e.g. "IMAGE_LOGO" is kept even when it is neither needed
			// nor an editor.
			boolean isCustomOption = po.getId().matches(LAC_CUSTOM_IMAGE+"|"+LAC_CUSTOM_TEXT);
			if (no==null && pe==null && !isCustomOption && !po.getId().equals("NUMCOPIES")) {
				it.remove();
			}
		}
	}

	
	/**
	 * Aplica sobre las opciones del producto las opciones redefinidas por la clase
	 * @param optionsToOverride
	 * @param productOptions
	 */
	private void overrideOptions(List<NeededOption> optionsToOverride, List<NeededOption> productOptions) {
		// Merges recursively: unknown entries are appended, and a remove marker deletes an
		// existing entry and is otherwise ignored. A matching entry keeps its own condition unless
		// a new one is given, and its filters and nested options are merged the same way.
		for (NeededOption no : optionsToOverride) {
			// Buscamos en las opciones del producto
			NeededOption pno = NeededOption.find(no.getId(), productOptions);
			if (pno==null && !no.isRemove()) { // Si no la encuentra se añade
				productOptions.add(no);
			}
			
			if (pno!=null && no.isRemove()) { // Elemento a borrar
				productOptions.remove(pno);
			}

			if (pno != null && !no.isRemove()) {	
				// Si se redefine la condición se toma
				if (no.getCondition() != null) {
					pno.setCondition(no.getCondition());
				}
				// Redefinir los filtros
				overrideOptionFilters (no.getOptionFilters(), pno.getOptionFilters());
				// Redefinir las opciones requeridas
				overrideOptions (no.getNeededOptions(), pno.getNeededOptions());
			}
		}				
	}


	/**
	 * Aplica sobre los filtros de una opción los filtros redefinidos
	 * @param optionFiltersToOverride
	 * @param productOptionsFilter
	 */
	private void overrideOptionFilters(List<OptionFilter> optionFiltersToOverride, List<OptionFilter> productOptionsFilter) {
		for (OptionFilter of : optionFiltersToOverride) {
			// Buscamos en los filtros del producto
			OptionFilter of_pack = OptionFilter.find(of.getId(), productOptionsFilter);
			if (of_pack==null && !of.isRemove()) { // Si no lo encuentra se añade
				productOptionsFilter.add(of);
			}
			
			if (of_pack!=null && of.isRemove()) { // Elemento a borrar
				productOptionsFilter.remove(of_pack);
			}

			// Include, exclude and default are replaced only when the override gives them. The
			// last flag is always copied.
			if (of_pack != null && !of.isRemove()) {	
				// Si se redefine la condición se toma
				if (of.getCondition() != null) {
					of_pack.setCondition(of.getCondition());
				}
				// Redefinir las inclusiones
				if (of.getInclude() != null) {
					of_pack.setInclude(of.getInclude());
				}
				// Redefinir las exclusiones
				if (of.getExclude() != null) {
					of_pack.setExclude(of.getExclude());
				}
				if (of.getDefaultValue() != null) {
					of_pack.setDefaultValue(of.getDefaultValue());
				}
				of_pack.setLast(of.isLast());
			}
		}				
	}


	/**
	 * Aplica sobre los complementos del producto los complementos redefinidos por la clase
	 * @param complements
	 */
	private void overrideComplements (List<ProductClass> complements) {
		// Nothing is done, and the list is not even created, when there are no overrides.
		if (complements==null || complements.size()==0) {
			return;
		}

		// En el caso de no existir nada al principio creamos la lista por defecto
		if (m_availableComplements==null) {
			m_availableComplements = new ArrayList<ProductClass>(); 
		}

		List<ProductClass> toRemove = new ArrayList<ProductClass>();
		List<ProductClass> toAdd = new ArrayList<ProductClass>();

		// A matching earlier declaration is removed and the new one is appended. A redefined
		// complement therefore moves to the end of the list.
		for (ProductClass addC : complements) {
			// Elimino los que ya estaban definidos, para quitarlos o sustituirlos
			for (ProductClass pc : m_availableComplements) {
				if (addC.getId().equals(pc.getId())) {
					toRemove.add(pc);
					break;
				}
			}
			// Si se marca como borrado no se añade
			if (!addC.isRemove()) {
				toAdd.add(addC);
			}
		}			
		m_availableComplements.removeAll(toRemove); // Quito las declaraciones anteriores
		m_availableComplements.addAll(toAdd); // Añado las nuevas declaraciones
	}



	/**
	 * Devuelve las clases del pack de las que depende la clase indicada
	 * @param item Clase de producto de la que se calculan sus dependencias
	 * @return
	 */
	public Set<ProductClass> getDependencies(ProductClass item) {
		Set<ProductClass> deps = new HashSet<ProductClass>();

		// Dependencia por herencia de atributos
		for (InheritAttributes ia : item.getSiblingInheritedAttributes()) {
			// Sibling ids that are not classes of this pack are ignored.
			ProductClass target = this.getContentProductClass(ia.getSiblingClass());
			if (target != null) {
				deps.add(target);
			}
		}

		// Dependencia por herencia de opciones
		for (InheritOptions io : item.getSiblingInheritedOptions()) {
			ProductClass target = this.getContentProductClass(io.getSiblingClass());
			if (target != null) {
				deps.add(target);
			}
		}

		return deps;
	}

	/**
	 * Devuelve la lista de clases del pack del padre que heredan opciones de la clase de este producto.
	 * @return
	 */
	public List<ProductClassReference> getReferencedOptions() {
		List<ProductClassReference> refList = new ArrayList<ProductClassReference>();

		ProductClass pcOrigin = this.getProductClass();
		if (pcOrigin == null) {
			return refList;
		}

		// Contenido del pack del producto padre
		Map<ProductClass, Product> packContent = this.getParent().getContents();
		if (packContent == null) {
			return refList;
		}

		// Buscamos clases que hacen referencia a esta
		for (ProductClass pc : packContent.keySet()) {
			// Identity comparison with this product's own class object.
			if (pc == pcOrigin) {
				continue; // No nos referenciamos a nosotros mismos
			}

			// Opciones que 'pc' hereda de la clase de origen
			Set<String> optionsList = new HashSet<String>();
			for (InheritOptions io : pc.getSiblingInheritedOptions()) {
				if (io.getSiblingClass().equals(pcOrigin.getId())) {
					optionsList.add(io.getOpts());
				}
			}

			if (optionsList.size() > 0) {			
				refList.add(new ProductClassReference(pc, optionsList));
			}
		}

		return refList;
	}

	/**
	 * Id de la clase de producto. Solo se usa para generar el LAC
	 * @return
	 */
	public String getLacProductClassId() {
		return m_lacProductClassId;
	}

	/**
	 * Id de la clase de producto. Solo se usa para generar el LAC
	 * @param p_lacProductClassId
	 */
	public void setLacProductClassId(String p_lacProductClassId) {
		this.m_lacProductClassId = p_lacProductClassId;
	}

	/**
	 * Devuelve la clase con el ID pasado buscando entre las definidas por el pack y los complementos
	 * @param id
	 * @return
	 */
	public ProductClass getChildProductClass(String id) {
		if (id==null) {
			return null; // No es valido
		}
		List<ProductClass> pclass_list = new ArrayList<ProductClass>();
		
		// Clases del pack del producto
		if (m_contents !=null) {
			// Pack classes are searched before complements, and the first id match wins.
			pclass_list.addAll(m_contents.keySet());
		}
		
		// Lista de complementos
		if (m_availableComplements!=null) {
			pclass_list.addAll(m_availableComplements);
		}
		
		for (ProductClass pclass : pclass_list) {
			if (id.equals(pclass.getId())) {
				return pclass;
			}
		}
		
		return null; // No lo encuentro
	}


	/**
	 * Devuelve true si el producto tiene al menos una imagen, en archivos o en plantillas
	 * @return
	 */
	public boolean hasImages() {
		for (ProductOption opt : getOptions()) {
			if (opt.getValue()== null || !opt.getValue().getDescription().isEmpty()) {
				continue;
			}
			if (opt.getFileCopies()>0){
				return true;				
			}
			if (opt.getTemplatesCount()>0)
				for (Template template : opt.getTemplates()) {
					// Each check loads the template from disk, and only its first page of items is
					// examined.
					if (template.load())	{
						if (template.getTemplateItems(0).size()>0) {
							return true;
						}
					}
				}
		}
		return false;
	}
	

	public String getFavoriteFolder() {
		return favoriteFolder;
	}

	public void setFavoriteFolder(String favoriteFolder) {
		// This is a static field, so the folder changes for every product.
		Product.favoriteFolder = favoriteFolder;
	}

	
}
