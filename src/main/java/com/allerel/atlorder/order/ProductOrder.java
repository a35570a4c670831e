/*
 * Models one order of products and moves it between memory and INI-style LAC files, and builds
 * bare orders from an order-list XML. Loading picks a charset from the first line and detects the
 * newer layout by a Products section; without one, a legacy reader turns print options into a
 * single product. In the newer layout every product is built through the XML configuration first,
 * and only then are parents, product classes, pack contents and editor states linked, because
 * entries may refer to products listed later. Saving renumbers option values, file names and pack
 * contents to each product's LAC index. The configuration document must be set before any load.
 */
package com.allerel.atlorder.order;

import com.allerel.utils.utils.IniParser;
import com.allerel.utils.utils.StringUtils;
import com.allerel.utils.utils.XMLDocument;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Dimension2D;
import javafx.scene.shape.Rectangle;

import org.w3c.dom.Node;

/**
 * Representa un pedido de productos.
 * 
 */
public class ProductOrder
{
	// Constantes
	public static final String LAC_ENCODING = "UTF-8";
	/**
	 * Charset used when the first line is not the signature; such files are also parsed in
	 * single-line mode.
	 */
	public static final String LAC_ENCODING_LEGACY = "Cp1252";

	/**
	 * Fixed section names of the newer layout. The product-level names below are appended to a
	 * product's LAC prefix, or wrapped as Files<value> and Templates<value> for the per-option
	 * file lists.
	 */
	public static final String SEC_ORDER_DETAILS = "Order Details";
	public static final String SEC_ORDER_OPTIONS = "Order Options";
	public static final String SEC_PRINT_OPTIONS = "Print Options";
	public static final String SEC_PRODUCTS = "Products";
	public static final String SEC_PRODUCT_CONTENTS = "Contents";
	public static final String SEC_PRODUCT_OPTIONS = "Options";
	public static final String SEC_PRODUCT_FILES = "Files";
	public static final String SEC_PRODUCT_OPTION_TEMPLATES = "Templates";

	/**
	 * Exact first line that marks a newer-format file; saveToLac writes it, and isLegacyLAC
	 * compares it after trimming.
	 */
	private static final String LAC_SIGNATURE = ";Laboratorios ATL Colormatic";
	/**
	 * Name reported by getLacName until a load or save records a file.
	 */
	public static final String DEFAULT_LAC_NAME = "order.lac";

	private String Favi="";
	
	// Variables miembro
	private int m_id = 0;
	/**
	 * Set by the constructors, replaced by the parsed OrderDate on load, and set to the current
	 * time by getPreparingFolderName when still null.
	 */
	private Date m_date = null;
	private String m_reference = null;
	private String m_description = null;
	private String m_state = null;

	private String m_courierId = null;
	private String m_courierName = null;
	private String m_trackingId = null;
	private String m_trackingBaseUrl = null;

	/**
	 * All products of the order, pack contents included, each found by its LAC index; every load
	 * replaces the whole list.
	 */
	private List<Product> m_products = null;
	/**
	 * Codes are kept in insertion order; load rebuilds them by splitting the comma list that
	 * saveToLac writes.
	 */
	private List<String> m_promoCodes = new ArrayList<>();
	private String m_associatedOrder = null;
	private String m_comments = "";
	/**
	 * Written as the Print Options section on save; each load resets it to an empty map and does
	 * not fill it.
	 */
	private Map<String, String> m_orderOptions = new HashMap<>();

	private File m_workingFolder;
	private double m_price = -1; /* Si no se deserializa el LAC, no se conoce el precio */

	/**
	 * Configuration document read by product initialisation, option value lookups, legacy option
	 * labels and checkEditors, so it must be set before any load.
	 */
	private XMLDocument m_xml = null;
	/**
	 * Recorded only after a successful load or save, so a failed load keeps the previous name.
	 */
	private File m_lacFile;
	/**
	 * Null until isReady runs, empty after a passing check, otherwise the message for the first
	 * product that failed.
	 */
	private String m_notReadyInfo;

	/**
	 * Read from Order Details by load with an empty default; the getters also turn null into an
	 * empty string.
	 */
	private String m_lacVersion = null;
	private String m_lacPlatform = null;
	private File lacOrder;

	/**
	 * Crea un nuevo objeto de pedido.
	 * 
	 * @param id - número de pedido
	 * @param date - fecha de pedido
	 * @param reference - referencia de usuario
	 * @param description - descripción de pedido
	 * @param state - estado de pedido
	 * @param xml - documento XML que contiene los datos de productos, para la carga desde el LAC
	 */
	public ProductOrder(int id, Date date, String reference, String description, String state, XMLDocument xml)
	{
		m_products = new ArrayList<>();

		// Ids of zero or below are stored as 0, which marks an unnumbered order; equals then
		// compares preparing-folder names instead of ids.
		m_id = (id > 0 ? id : 0);
		m_date = date;
		m_reference = reference;
		m_description = description;
		m_state = state;
		// May be null, as loadOrdersFromXML passes it; the legacy reader calls methods on it
		// without a null check.
		m_xml = xml;
	}

	/**
	 * Crea un nuevo objeto de pedido.
	 * 
	 * @param xml - documento XML que contiene los datos de productos
	 */
	public ProductOrder(XMLDocument xml)
	{
		m_products = new ArrayList<>();

		m_id = 0;
		m_date = new Date();
		m_reference = "";
		m_description = "";
		// A new order starts dated now, with empty reference and description and the state text
		// Incompleto.
		m_state = "Incompleto";
		m_xml = xml;
	}

	public ArrayList<Product> getCartProductList()
	{
		// Keeps list order and leaves out products that belong to a pack, so a pack appears once
		// with its contents inside it.
		ArrayList<Product> cpl = new ArrayList<>();
		for (Product product : m_products)
			if (!product.isPackContent())
				cpl.add(product);
		return cpl;
	}

	public Product getProduct(int lacIndex)
	{
		// Negative indexes never match; removed products carry -1, so they are rejected here
		// before the scan.
		if (lacIndex < 0) {
			return null;
		}
		// Linear search returning the first product with that index; any later product with the
		// same index is never returned.
		for (Product product : m_products) {
			if (product.getLacIndex() == lacIndex) {
				return product;
			}
		}
		return null;
	}

	private Product getProduct(String lacIndex)
	{
		// Text that is not an integer becomes -1, so the lookup returns null instead of throwing.
		int i = -1;
		try {
			i = Integer.parseInt(lacIndex);
		} catch (NumberFormatException ignored) {
		}
		return getProduct(i);
	}

	public void addProduct(Product product)
	{
		// Uses Product.equals, so an equal product already present is replaced in place and keeps
		// its position; otherwise the product is appended.
		int pi = m_products.indexOf(product);
		if (pi < 0) {
			m_products.add(product);
		} else {
			m_products.set(pi, product);
		}
	}
	
	/**
	 * Removes a product together with, for a pack, all its content products, its slot in any pack
	 * that contains it, and recursively every product whose parent equals it. Returns false
	 * without changes when the product is not in the list, otherwise whether the final removeAll
	 * changed the list.
	 */
	public boolean removeProduct(Product product) {
		if (m_products.indexOf(product) < 0) {
			return false;
		}
		// Products to drop are collected first and removed in one removeAll at the end, so the
		// loops below still walk the full m_products.
		ArrayList<Product> delProduct = new ArrayList<>();
		delProduct.add(product);

		// Realizar la eliminación.
		// Si el producto es un pack, eliminar también todos sus contenidos.
		if (product.isPack()) {
			// Each filled content slot is detached from the pack and its product is queued for
			// removal with the pack.
			for (ProductClass pc : product.getContents().keySet()) {
				Product re = product.getContentProduct(pc);
				if (re != null) {
					delProduct.add(re);
					product.removeProductContent(pc);
				}
			}
		}
		// Eliminar también el producto si pertenece a un pack.
		boolean productIsPackContents = product.isPackContent();
		for (Product prod : m_products) {
			if (prod.equals(product)) {
				// The removed product gets index -1 so getProduct no longer finds it even if
				// another object still holds a reference to it.
				prod.setLacIndex(-1);
			} else if (productIsPackContents && prod.isPack()) {
				for (ProductClass pc : prod.getContents().keySet()) {
					Product re = prod.getContentProduct(pc);
					if (re != null) {
						if (re.equals(product)) {
							prod.removeProductContent(pc);
						}
					}
				}
			}
		}

		// Complements are products whose parent equals this one; each goes through this same
		// method, so its own contents and complements are removed too.
		if (getComplements(product) != null) {
			for (Product prod : getComplements(product)) {
				removeProduct(prod);
			}
		}

		// Eliminar el producto y sus contenidos de la lista de productos del pedido
		return m_products.removeAll(delProduct);
	}

	public ArrayList<Product> getComplements(Product product) {
		// Empty, never null, when nothing names the product as parent; pack contents are included
		// if their parent matches.
		ArrayList<Product> compl = new ArrayList<>();
		for (Product prod : m_products) {
			Product parent = prod.getParent();
			if (parent != null && parent.equals(product)) {
				compl.add(prod);
			}
		}
		return compl;
	}

	/**
	 * Indica si todos los productos de un pedido (incluidos los contenidos en packs) están listos para enviar.
	 */
	public boolean isReady()
	{
		// Reset first so getNotReadyInfo reports success when every product passes. Products are
		// checked in cart order and the loop stops at the first failure, so only that product's
		// message is kept.
		m_notReadyInfo = "";
		for (Product product : getCartProductList()) {
			if (!product.isReady()) {
				m_notReadyInfo = "El producto " + product.getDescription() + " no está listo para enviar.";
				return false;
			}

			if (!checkRequiredComplements(product)) {
				m_notReadyInfo = "Faltan complementos obligatorios del producto " + product.getDescription() + ".";
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears and rebuilds the product's missing-complement list, then records every required
	 * complement class with no matching product. Required complements missing from a pack's
	 * contents are added to the pack itself, not to the content product. Unlike isReady it does
	 * not stop at the first gap, so all missing classes are collected.
	 */
	public boolean checkRequiredComplements(Product product) {
		boolean isReady = true;
		product.resetMissingComplements();
		if (product.hasComplements()) {
			for (ProductClass pc : product.getComplements()) {
				if (pc.isRequired() && !existsRequiredComplement(product, pc)) {
					product.addMissingComplement(pc);
					isReady = false;
				}
			}
		}
		if (product.isPack()) {
			for (ProductClass pc : product.getContents().keySet()) {
				Product prContent = product.getContents().get(pc);
				if (prContent != null && prContent.hasComplements()) {
					for (ProductClass pcContent : prContent.getComplements()) {
						if (pcContent.isRequired() && !existsRequiredComplement(prContent, pcContent)) {
							product.addMissingComplement(pcContent);
							isReady = false;
						}
					}
				}
			}
		}
		return isReady;
	}

	private boolean existsRequiredComplement(Product product, ProductClass pc) {
		if (product == null || pc == null) {
			return false;
		}
		boolean exist = false;
		// A required complement exists when another product in the order names this product as
		// parent and carries the class id of pc; the scan goes on to the end even after a match.
		for (Product prod : getProducts()) {
			// Asegurarse de que no compruebe los atributos del mismo producto
			if (prod == product) {
					continue;
			}
			// Calling equals on the product rather than on the parent lets products without a
			// parent pass without a separate null check.
			if (product.equals(prod.getParent())) {
				if (pc.getId().equals(prod.getProductClassId())) {
					exist = true;
				}
			}
		}
		return exist;
	}

	public double getOrderPrice()
	{
		// Stays -1 until setOrderPrice is called; none of the loaders set it.
		return m_price;
	}
	
	public void setOrderPrice(double price)
	{
		m_price = price;
	}
	
	public File getWorkingFolder()
	{
		return m_workingFolder;
	}
	
	public void setWorkingFolder(File workingFolder)
	{
		m_workingFolder = workingFolder;
	}
	
	public String getLacName()
	{
		// Falls back to order.lac until a load or save has recorded a file.
		return m_lacFile != null ? m_lacFile.getName() : DEFAULT_LAC_NAME;
	}

	/**
	 * Carga el pedido desde un fichero LAC.
	 * 
	 * @param lacFile - archivo .LAC que se va a cargar
	 * @return true si la carga se ha realizado con éxito
	 */
	public boolean load(File lacFile)
	{
		// The parser has already chosen charset and line mode from the first line; the file's
		// folder becomes the working folder, and the file is recorded only when the load succeeds.
		IniParser parser = getIniParser(lacFile);
		if (parser == null) {
			return false;
		}
		if (load(parser, lacFile.getParent())) {
			m_lacFile = lacFile;
			return true;
		}
		return false;
	}

	public boolean loadFavs(File Favi) {
		// Same steps as load(File) but through loadFavs, which reads products and their contents
		// from the favourite layout.
		IniParser parservar = getIniParser(Favi);
		if (parservar == null) {
			return false;
		}
		if (loadFavs(parservar, Favi.getParent())) {
			m_lacFile = Favi;
			return true;
		}
		return false;
	}

	public boolean loadFromFavs(File Favi) {
		// Same steps as load(File) but through loadFromFavs, which maps a product keyed X to index
		// 1 and reads options from the shared PX section.
		IniParser parservar = getIniParser(Favi);
		if (parservar == null) {
			return false;
		}
		if (loadFromFavs(parservar, Favi.getParent())) {
			m_lacFile = Favi;
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Loads products from a favourite file without reading order details, order options or promo
	 * codes, which keep their current values. Products are built with loadProduct, each from its
	 * own prefixed options section. When the first product has index 1 and is a pack, its contents
	 * come from the PX contents section and every other product's LAC parent index is rewritten to
	 * 1.
	 */
	public boolean loadFavs(IniParser parserFav, String workingFolderPath)
	{
		if (parserFav == null) {
			System.err.println("El fichero LAC no está correctamente parseado");
			return false;
		}

		// The folder must exist or nothing is changed; after this point the lists are reset before
		// parsing, so a later failure leaves a partly filled order.
		File workingFolder = new File(workingFolderPath);
		if (!workingFolder.exists()) {
			System.err.println("Carpeta del pedido no encontrada: " + workingFolderPath);
			return false;
		}
		m_workingFolder = workingFolder;
		m_products = new ArrayList<>();
		m_orderOptions = new HashMap<>();

		boolean isNewLacFile = false;
		// The newer layout is recognised only by a section named Products; files without it go to
		// the legacy reader.
		Iterator<String> sections = parserFav.getSections();
		while(sections.hasNext()) {
			if(sections.next().equals(SEC_PRODUCTS)){
				isNewLacFile = true;
				break;
			}
		}

		if (!isNewLacFile) {
			return loadOldLac(parserFav);
		}

		try {

			// Cargar productos

			Iterator<?> keys = parserFav.getKeys(SEC_PRODUCTS);
			// A null key iterator leaves the order with no products; any product that fails to
			// load aborts the whole load.
			if (keys != null) {
				while (keys.hasNext()) {
					String key = (String) keys.next();
					Product product = loadProduct(key, parserFav);
					if (product == null) {
						return false;
					}
					m_products.add(product);
				}
			}

			// Resolver relaciones padre-hijo
			int numNavEntry = 0;
			// Decided on the first product only, when it has index 1 and is a pack; it then drives
			// parent and contents handling for the rest of the loop.
			boolean containCamAndPack = false;
			for (Product product : m_products) {
				numNavEntry++;
				if (product.getLacIndex() == 1 && numNavEntry == 1) {
					if (m_products.get(0).isPack())
						containCamAndPack = true;
				}
				int pi;
				// Later products have their LAC parent index rewritten to 1 instead of keeping the
				// one read from their options.
				if (containCamAndPack && numNavEntry != 1) {
					pi = 0;
					product.setLacParentIndex("1");
				} else {
					pi = product.getLacParentIndex();
				}
				if (pi != -1) {
					product.setParent(getProduct(pi));
				}

				// A product class id is applied only when a parent was resolved, and the class
				// must be one of the parent's child classes or the load fails.
				String productClassId = product.getLacProductClassId();
				if (productClassId != null && product.getParent() != null) {
					ProductClass pc = product.getParent().getChildProductClass(productClassId);
					if (pc == null) {
						System.err.println("[ProductOrder.load] Clase " + productClassId + " no encontrada para el producto " + product.getParent().getId());
						return false;
					}
					product.applyProductClass(pc, product.getParent(), false);
				}


				// Only the first product reads the shared PX contents section; each key is a class
				// id and each value the LAC index of the contained product.
				if (containCamAndPack && numNavEntry == 1) {
					String sectionName = "PX" + '_' + ProductOrder.SEC_PRODUCT_CONTENTS;
					keys = parserFav.getKeys(sectionName);
					if (keys != null) {
						while (keys.hasNext()) {
							String classRef = (String) keys.next();
							String lacRef = parserFav.getString(sectionName, classRef);
							Product re = getProduct(lacRef);
							if (re == null) {
								System.err.println("[ProductOrder.load] Referencia incorrecta a producto contenido de pack: " + lacRef);
								return false;
							} else {
								if (!product.addProductContent(re, classRef)) {
									System.err.println("[ProductOrder.load] No se pudo añadir producto " + re.getId() + " al producto/pack " + product.getId());
									return false;
								}
							}
						}
					}
				}
			}

			// Cargar posibles editores no compatibles con los valores seleccionados
			for (Product product : m_products) {
				// Runs after every product and link exists, since an editor may take its option
				// from another product.
				checkEditors(product);
				if (product.hasAdditionalTickets()) {
					for (Ticket ticket : product.getAdditionalTickets()) {
						OptionCondition condition = ticket.getCondition();
						if (condition != null) {
							ProductOption option = product.getOptionById(condition.getId());
							if (option != null && option.getValue() != null) {
								String value = condition.getValues();
								// The condition values act as a regular expression over the
								// selected value id, and a ticket whose condition does not match
								// gets quantity 0. Example: values A|B with C selected sets the
								// quantity to 0; with B selected the quantity is left as it was.
								if (value != null && !option.getValue().getId().matches(value)) {
									ticket.setQuantity(0);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Like loadFavs, but products are read through loadProductFromFavs, so options come from the
	 * PX options section and a key X becomes index 1.
	 */
	public boolean loadFromFavs(IniParser parser, String workingFolderPath)
	{
		if (parser == null) {
			System.err.println("El fichero LAC no está correctamente parseado");
			return false;
		}

		File workingFolder = new File(workingFolderPath);
		if (!workingFolder.exists()) {
			System.err.println("Carpeta del pedido no encontrada: " + workingFolderPath);
			return false;
		}
		m_workingFolder = workingFolder;
		m_products = new ArrayList<>();
		m_orderOptions = new HashMap<>();

		boolean isNewLacFile = false;
		Iterator<String> sections = parser.getSections();
		while(sections.hasNext()) {
			if(sections.next().equals(SEC_PRODUCTS)){
				isNewLacFile = true;
				break;
			}
		}

		if (!isNewLacFile) {
			return loadOldLac(parser);
		}

		try {

			// Cargar productos
			boolean xProductAdded = false;
			Iterator<?> keys = parser.getKeys(SEC_PRODUCTS);
			if (keys != null) {
				while (keys.hasNext()) {
					String key = (String) keys.next();
					// Once the X key has been seen the flag stays true for every later key.
					if (key.equals("X")) {
						xProductAdded = true;
					}
					Product product = loadProductFromFavs(key, parser, xProductAdded);
					if (product == null) {
						return false;
					}
					m_products.add(product);
				}
			}

			// Resolver relaciones padre-hijo
			int numNavEntry = 0;
			boolean containCamAndPack = false;
			for (Product product : m_products) {
				numNavEntry++;
				if (product.getLacIndex() == 1 && numNavEntry == 1) {
					if (m_products.get(0).isPack())
						containCamAndPack = true;
				}
				int pi;
				if (containCamAndPack && numNavEntry != 1) {
					pi = 0;
					product.setLacParentIndex("1");
				} else {
					pi = product.getLacParentIndex();
				}
				if (pi != -1) {
					product.setParent(getProduct(pi));
				}

				String productClassId = product.getLacProductClassId();
				if (productClassId != null && product.getParent() != null) {
					ProductClass pc = product.getParent().getChildProductClass(productClassId);
					if (pc == null) {
						System.err.println("[ProductOrder.load] Clase " + productClassId + " no encontrada para el producto " + product.getParent().getId());
						return false;
					}
					product.applyProductClass(pc, product.getParent(), false);
				}


				if (containCamAndPack && numNavEntry == 1) {
					String sectionName = "PX" + '_' + ProductOrder.SEC_PRODUCT_CONTENTS;
					keys = parser.getKeys(sectionName);
					if (keys != null) {
						while (keys.hasNext()) {
							String classRef = (String) keys.next();
							String lacRef = parser.getString(sectionName, classRef);
							Product re = getProduct(lacRef);
							if (re == null) {
								System.err.println("[ProductOrder.load] Referencia incorrecta a producto contenido de pack: " + lacRef);
								return false;
							} else {
								if (!product.addProductContent(re, classRef)) {
									System.err.println("[ProductOrder.load] No se pudo añadir producto " + re.getId() + " al producto/pack " + product.getId());
									return false;
								}
							}
						}
					}
				}
			}

			// Cargar posibles editores no compatibles con los valores seleccionados
			for (Product product : m_products) {
				checkEditors(product);
				if (product.hasAdditionalTickets()) {
					for (Ticket ticket : product.getAdditionalTickets()) {
						OptionCondition condition = ticket.getCondition();
						if (condition != null) {
							ProductOption option = product.getOptionById(condition.getId());
							if (option != null && option.getValue() != null) {
								String value = condition.getValues();
								if (value != null && !option.getValue().getId().matches(value)) {
									ticket.setQuantity(0);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Obtiene un parser INI para el archivo LAC, usando la codificación que corresponde a su tipo.
	 *
	 * @param lacFile El archivo LAC a leer.
	 * @return Un parser inicializado con el archivo LAC. Null si el archivo no se encuentra o no se puede leer.
	 */
	public static IniParser getIniParser(File lacFile) {
		// Legacy files are read as Cp1252 in single-line mode and newer ones as UTF-8; a missing
		// or unreadable file is logged and the method returns null.
		boolean singleLine = false;
		boolean legacy = isLegacyLAC(lacFile);               // Comprobar si es LAC antiguo.
		String encoding = legacy ? LAC_ENCODING_LEGACY : LAC_ENCODING; // Establecer codificación según el tipo de LAC.
		singleLine = legacy;

		IniParser parser = null;

		try {
			parser = new IniParser(lacFile, Charset.forName(encoding), singleLine);
		} catch (FileNotFoundException ex) {
			System.err.println("[ProductOrder.getIniParser] Archivo no encontrado: " + ex.getMessage());
		} catch (IOException ex) {
			System.err.println("[ProductOrder.getIniParser] Error de lectura: " + ex.getMessage());
		}

		return parser;
	}

	public static IniParser getIniParser(String data) {
		// Text that does not start with the signature is parsed in single-line mode; no charset is
		// chosen because the data is already decoded. Data must not be null.
		boolean singleLine = !data.startsWith(LAC_SIGNATURE);
		IniParser parser = new IniParser(singleLine);
		parser.initFromString(data);
		return parser;
	}

	private static boolean isLegacyLAC(File lacFile) {
		// The first line is always read as UTF-8, trimmed and compared exactly. An empty file
		// counts as legacy, while a read failure returns false and so selects the UTF-8 handling
		// of the newer layout.
		try (BufferedReader fs = new BufferedReader(new InputStreamReader(new FileInputStream(lacFile), Charset.forName("UTF-8")))) {
			String firstLine = fs.readLine();
			return firstLine == null || !LAC_SIGNATURE.equals(firstLine.trim());
		} catch (FileNotFoundException ex) {
			System.err.println("[ProductOrder.getLacFileEncoding] FileNotFound: " + ex.getMessage());
		} catch (IOException ex) {
			System.err.println("[ProductOrder.getLacFileEncoding] I/O Exception: " + ex.getMessage());
		}
		return false;
	}

	/**
	 * Obtiene el contenido del archivo LAC considerando si es versión heredada o no.
	 *
	 * @param lacFile El archivo LAC a leer.
	 * @return El contenido del archivo LAC. Null si se produce algún error de lectura.
	 */
	public static String getLacFileContents(File lacFile) {
		// Uses the same charset choice as getIniParser and rejoins lines with a plain newline, so
		// CRLF line ends come back as newlines and the result always ends with one; an empty file
		// gives an empty string.
		String encoding = isLegacyLAC(lacFile) ? LAC_ENCODING_LEGACY : LAC_ENCODING;
		String line, fileContents = "";

		try (BufferedReader fs = new BufferedReader(new InputStreamReader(new FileInputStream(lacFile), Charset.forName(encoding)))) {
			while ((line = fs.readLine()) != null) {
				fileContents += line + "\n";
			}
			return fileContents;
		} catch (FileNotFoundException ex) {
			System.err.println("[ProductOrder.getLacFileContents] FileNotFound: " + ex.getMessage());
		} catch (IOException ex) {
			System.err.println("[ProductOrder.getLacFileContents] I/O Exception: " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Carga el pedido desde un archivo LAC y la ruta de trabajo indicada.
	 * 
	 * @param parser - parser de archivo LAC
	 * @param workingFolderPath - ruta de carpeta de trabajo
	 * @return true si la carga se ha realizado con éxito
	 */
	public boolean load(IniParser parser, String workingFolderPath)
	{
		if (parser == null) {
			System.err.println("El fichero LAC no está correctamente parseado");
			return false;
		}

		File workingFolder = new File(workingFolderPath);
		if (!workingFolder.exists()) {
			System.err.println("Carpeta del pedido no encontrada: " + workingFolderPath);
			return false;
		}
		// Products, promo codes and options are reset before the format check, so a failed load
		// leaves the order partly cleared.
		m_workingFolder = workingFolder;
		m_products = new ArrayList<>();
		m_promoCodes = new ArrayList<>();
		m_orderOptions = new HashMap<>();

		// Comprobar si se trata de un fichero LAC antiguo
		boolean isNewLacFile = false;
		Iterator<String> sections = parser.getSections();
		while(sections.hasNext()) {
			if(sections.next().equals(SEC_PRODUCTS)){
				isNewLacFile = true;
				break;
			}
		}

		if (!isNewLacFile) {
			return loadOldLac(parser);
		}

		try {
			// Cargar datos del pedido
			m_lacVersion = parser.getString(SEC_ORDER_DETAILS, "SoftwareVersion", "");
			m_lacPlatform = parser.getString(SEC_ORDER_DETAILS, "PlatformOS", "");

			String temp = parser.getString(SEC_ORDER_DETAILS, "OrderDate");
			// The pattern matches Date.toString, which saveToLac writes into OrderDate;
			// Date.toString uses English day and month names in any locale, so the parser is
			// pinned to Locale.UK. A value that does not parse is logged and replaced by the
			// current time.
			SimpleDateFormat lacSdf = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.UK);
			try {
				m_date = lacSdf.parse(temp);
			} catch (ParseException ignored) {
				System.err.println("[ProductOrder.load] Fallo al parsear la fecha del LAC (" + temp + ")");
				m_date = new Date();
			}

			temp = parser.getString(SEC_ORDER_DETAILS, "OrderReference");
			try {
				// A reference that is not a number sets the id to 0; unlike setId this does not
				// clamp negatives, though getId still reports them as 0.
				m_id = Integer.parseInt(temp);
			} catch (NumberFormatException ignored) {
				System.err.println("[ProductOrder.load] Fallo al parsear número de pedido (" + temp + ")");
				m_id = 0;
			}

			m_reference = parser.getString(SEC_ORDER_OPTIONS, "ClientReference", "");
			temp = parser.getString(SEC_ORDER_OPTIONS, "PromotionCode", "");
			// The stored value is split on commas and blank entries are dropped, but kept codes
			// are not trimmed: A, B gives A and " B".
			for (String code : temp.split(",")) {
				if (!code.trim().isEmpty()) {
					m_promoCodes.add(code);
				}
			}
			m_associatedOrder = parser.getString(SEC_ORDER_OPTIONS, "AssociatedOrder");
			// Inverse of the escapeNewline applied by saveToLac, so multi-line comments survive as
			// one INI line.
			m_comments = StringUtils.unescapeNewline(parser.getString(SEC_ORDER_OPTIONS, "Comments"));

			// Cargar productos
			Iterator<?> keys = parser.getKeys(SEC_PRODUCTS);
			if (keys != null) {
				while (keys.hasNext()) {
					String key = (String) keys.next();
					Product product = loadProduct(key, parser);
					if (product == null) {
						return false;
					}
					m_products.add(product);
				}
			}

			// Resolver relaciones padre-hijo
			for (Product product : m_products) {
				int pi = product.getLacParentIndex();
				if (pi != -1) {
					product.setParent(getProduct(pi));
				}

				String productClassId = product.getLacProductClassId();
				if (productClassId != null && product.getParent() != null) {
					ProductClass pc = product.getParent().getChildProductClass(productClassId);
					if (pc == null) {
						System.err.println("[ProductOrder.load] Clase " + productClassId + " no encontrada para el producto " + product.getParent().getId());
						return false;
					}
					product.applyProductClass(pc, product.getParent(), false);
				}

				// Each product may have a <prefix>Contents section mapping class id to the LAC
				// index of the contained product; an unknown index or a refused slot fails the
				// whole load.
				String sectionName = product.getLacPrefix() + SEC_PRODUCT_CONTENTS;
				keys = parser.getKeys(sectionName);
				if (keys != null) {
					while (keys.hasNext()) {
						String classRef = (String) keys.next();
						String lacRef = parser.getString(sectionName, classRef);
						Product re = getProduct(lacRef);
						if (re == null) {
							System.err.println("[ProductOrder.load] Referencia incorrecta a producto contenido de pack: " + lacRef);
							return false;
						} else {
							if (!product.addProductContent(re, classRef)) {
								System.err.println("[ProductOrder.load] No se pudo añadir producto " + re.getId() + " al producto/pack " + product.getId());
								return false;
							}
						}
					}
				}
			}

			// Cargar posibles editores no compatibles con los valores seleccionados
			for (Product product : m_products) {
				checkEditors(product);
				if (product.hasAdditionalTickets()) {
					for (Ticket ticket : product.getAdditionalTickets()) {
						OptionCondition condition = ticket.getCondition();
						if (condition != null) {
							ProductOption option = product.getOptionById(condition.getId());
							if (option != null && option.getValue() != null) {
								String value = condition.getValues();
								if (value != null && !option.getValue().getId().matches(value)) {
									ticket.setQuantity(0);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Carga los datos de un LAC antiguo.
	 * Se cargan referencia, comentarios, código promocional, pedido asociado y las opciones de impresión
	 * como un único producto.
	 * 
	 * @param parser - parser de archivo LAC
	 * @return true si la carga se ha realizado con éxito
	 */
	@SuppressWarnings("unchecked")
	private boolean loadOldLac(IniParser parser)
	{
		String sectionName;

		// Legacy files hold only order data and print options. The result is true only when both
		// sections were seen, though fields and the synthetic product are set either way.
		boolean orderOptions = false;
		boolean printOptions = false;
		Iterator<String> sections = parser.getSections();
		while(sections.hasNext()) {
			sectionName = sections.next();
			switch (sectionName) {
				case SEC_ORDER_OPTIONS:
					m_reference = parser.getString(sectionName, "ClientReference");
					m_comments = parser.getString(sectionName, "Comments");
					// The single legacy code is added as read, without splitting or a blank check.
					m_promoCodes.add(parser.getString(sectionName, "PromotionCode"));
					m_associatedOrder = parser.getString(sectionName, "AssociateOrder");
					orderOptions = true;
					break;
				case SEC_PRINT_OPTIONS:
					// Each print option becomes a product option; its label and value label come
					// from the matching OrderOption and OrderOptionItem nodes in the
					// configuration, falling back to the raw key and value when none is found.
					Iterator<String> keys = (Iterator<String>) parser.getKeys(sectionName);
					String key, label, value, valueLabel;
					Node node;
					List<ProductOption> productOptions = new ArrayList<ProductOption>();
					ProductOption option;
					while (keys.hasNext()) {
						key = keys.next();
						option = new ProductOption(key);
						label = key;
						value = parser.getString(sectionName, key);
						valueLabel = value;
						option.setValue(new ProductOptionValue(value));
						productOptions.add(option);

						node = m_xml.getNodeById("/LabConfig/OrderOption", key);
						if (node != null) {
							label = m_xml.getAttribute(node, "name");
							node = m_xml.getNodeById("OrderOptionItem", value, node);
							if (node != null) {
								valueLabel = node.getTextContent();
							}
						}
						option.setDescription(label);
						option.getValue().setDescription(valueLabel);
					}
					// Producto ficticio con las opciones de impresión
					Product p = new Product("1");
					p.setDescription("Producto antiguo");
					p.setOptions(productOptions);
					m_products.add(p);
					m_description = "Pedido de versión antigua";
					printOptions = true;
					break;
			}
		}

		return orderOptions && printOptions;
	}

	/**
	 * Carga un producto desde el LAC.
	 *
	 * @param productIndex - número de producto
	 * @param parser - parser de fichero LAC
	 * @return objeto {@code Product}
	 */
	private Product loadProductFromFavs(String productIndex, IniParser parser, boolean xProductAdded) {

		// The key X stands for index 1; any other key must be a non-negative integer or the
		// product is rejected.
		int lacIndex = -1; // Número de producto, según el pedido
		try {
			if (productIndex.equals("X")) {
				lacIndex = 1;
			} else {
				lacIndex = Integer.parseInt(productIndex);
			}
		} catch (NumberFormatException ignored) { }

		if (lacIndex < 0) {
			System.err.println("[ProductOrder.searchProductByIndex] Índice inválido: " + productIndex);
			return null;
		}

		// The Products value is passed to the Product constructor, and initializeFav prepares it
		// from the configuration before any option is applied.
		String productIdAndCtpId = parser.getString(SEC_PRODUCTS, productIndex);
		Product product = new Product(productIdAndCtpId);

		product.setLacIndex(lacIndex);
		if (!product.initializeFav(m_xml)) {
			System.err.println("[ProductOrder.loadProduct] Error al inicializar producto " + product.getLacIndex() + " en el pedido " + m_id + " (" + m_reference + ")");
			return null;
		}
		if (!loadProductOptionsFromFav(product, parser)) {
			System.err.println("[ProductOrder.loadProduct] Error al cargar producto " + product.getLacIndex() + " en el pedido " + m_id + " (" + m_reference + ")");
			return null;
		}

		return product;
	}

	/**
	 * Carga un producto desde el LAC.
	 * 
	 * @param productIndex - número de producto
	 * @param parser - parser de fichero LAC
	 * @return objeto {@code Product}
	 */
	private Product loadProduct(String productIndex, IniParser parser)
	{
		// Keys that are not integers or are negative are logged and give null, which makes the
		// caller abort the load.
		int lacIndex = -1; // Número de producto, según el pedido
		try {
			lacIndex = Integer.parseInt(productIndex);
		} catch (NumberFormatException ignored) { }

		if (lacIndex < 0) {
			System.err.println("[ProductOrder.searchProductByIndex] Índice inválido: " + productIndex);
			return null;
		}

		String productIdAndCtpId = parser.getString(SEC_PRODUCTS, productIndex);
		Product product = new Product(productIdAndCtpId);
		
		product.setLacIndex(lacIndex);
		// Initialisation from the configuration comes first; options from the LAC are then applied
		// onto the initialised product.
		if (!product.initialize(m_xml)) {
			System.err.println("[ProductOrder.loadProduct] Error al inicializar producto " + product.getLacIndex() + " en el pedido " + m_id + " (" + m_reference + ")");
			return null;
		}
		if (!loadProductOptions(product, parser)) {
			System.err.println("[ProductOrder.loadProduct] Error al cargar producto " + product.getLacIndex() + " en el pedido " + m_id + " (" + m_reference + ")");
			return null;
		}
		
		return product;
	}

	/**
	 * Re-decides each editor's enabled flag in a fixed order. An option inherited from another
	 * product is copied in and disables the editor; 3D model editors stay enabled; a generate
	 * attribute must expand to true; and an editor whose size cannot be worked out is disabled
	 * unless its fixedTemplates attribute expands.
	 */
	private void checkEditors(Product product)
	{
		String result;
		for (ProductEditor editor : product.getEditors()) {
			// Si la opción del editor se hereda de otro producto, se añade al producto y el
			// editor se deshabilita.
			editor.setEnabled(true);
			Product op = product.getInheritedOptionSource(editor.getId());
			if (op != null) {
				ProductOption po = op.getOptionById(editor.getId());
				if (po != null) {
					product.addOption(po);
					editor.setEnabled(false);
					continue;
				}
			}

			if (editor.getType() == ProductEditorType.MODEL3D) {
				continue; // Ignorar editores de modelos 3D
			}

			// Si el atributo "generate" no se cumple, el editor se deshabilita
			result = editor.getAttributeValue("generate");
			// A token that cannot be expanded makes expandId return null, which parses as false
			// and disables the editor.
			if (result != null) {
				result = expandId(result, product, m_xml);
				if (!Boolean.parseBoolean(result)) {
					editor.setEnabled(false);
					continue;
				}
			}

			// Si el tamaño de la imagen no se ha podido determinar, deshabilitar el editor salvo
			// que tenga plantillas fijas.
			if (getProductEditorSize(product, editor, m_xml) == null) {
				// Any non-null expansion of fixedTemplates keeps the editor enabled, whatever text
				// it gives.
				result = editor.getAttributeValue("fixedTemplates");
				if (result != null) {
					if (expandId(result, product, m_xml) != null) {
						continue;
					}
				}
				editor.setEnabled(false);
			}
		}
	}

	/**
	 * Carga las opciones de un producto desde un fichero LAC.
	 * 
	 * @param product - objeto de producto correspondiente
	 * @param parser - parser de fichero LAC
	 * @return true si la carga se ha realizado con éxito
	 */
	private boolean loadProductOptionsFromFav(Product product, IniParser parser)
	{
		// Unlike loadProductOptions, every product reads the same PX options section, so all
		// products loaded this way receive one option set.
		String sectionName = "PX_" + SEC_PRODUCT_OPTIONS;
		String key, value;
		@SuppressWarnings("unchecked")
		Iterator<String> keys = (Iterator<String>) parser.getKeys(sectionName);
		if (keys != null) {
			while (keys.hasNext()) {
				key = keys.next();
				// Reserved keys: UNITS must be an integer or the load fails, CC is true only for
				// the exact text YES, and PARENT and PRODUCT_CLASS are kept as text for the later
				// linking pass.
				if (key.equals("UNITS")) {
					value = parser.getString(sectionName, key);
					try {
						product.setUnits(Integer.parseInt(value));
					} catch (NumberFormatException e) {
						System.err.println("Error parseando número de unidades del producto " + m_id + ", " + m_description + " desde fichero LAC");
						return false;
					}
				} else if (key.equals("CC")) {
					product.setColorCorrection("YES".equals(parser.getString(sectionName, key)));
				} else if (key.equals("PARENT")) {
					product.setLacParentIndex(parser.getString(sectionName, key));
				} else if (key.equals("PRODUCT_CLASS")) {
					product.setLacProductClassId(parser.getString(sectionName, key));
				} else if (key.startsWith("ATTRIBUTE")) {
					// The attribute id is the text after the first underscore, so ATTRIBUTE_FINISH
					// looks up FINISH; unknown attributes are skipped.
					ProductAttribute attrib = product.getAttributeById(key.substring(key.indexOf("_") + 1));
					if (attrib != null) {
						attrib.setValue(parser.getString(sectionName, key), m_xml);
					}
				} else {
					// Any other key is an option id whose value the product must accept; that
					// value also names the Files<value> and Templates<value> sections loaded next.
					value = parser.getString(sectionName, key);
					// Establecer el valor de la opción
					if (!product.setOptionValueById(key, value, m_xml)) {
						System.err.println("Error al establecer el valor para la opción " + key);
						return false;
					}

					// Establecer los ficheros de la opción
					if (parser.getKeys(SEC_PRODUCT_FILES + "<" + value + ">") != null) {
						if (!loadProductOptionFromFavFiles(product, key, value, parser)) {
							System.err.println("Error al cargar los ficheros de la opción " + key);
							return false;
						}
					}

					// Establecer las plantillas de la opción
					if (parser.getKeys(SEC_PRODUCT_OPTION_TEMPLATES + "<" + value + ">") != null) {
						if (!loadProductOptionFromFavTemplates(product, key, value, parser)) {
							System.err.println("Error al cargar las plantillas de la opción " + key);
							return false;
						}
					}

					// The favourite name is the last path segment after the file separator, so
					// a/b/c gives "c". It is set again for every plain option key, to the same
					// value within one load.
					int searchCharactertoObtainFileName = this.m_workingFolder.getPath().toString().lastIndexOf(File.separator);
					Product.setFAVORITE(this.m_workingFolder.getPath().toString().substring(searchCharactertoObtainFileName+1));
				}
			}
		}

		return true;
	}

	/**
	 * Carga las opciones de un producto desde un fichero LAC.
	 * 
	 * @param product - objeto de producto correspondiente
	 * @param parser - parser de fichero LAC
	 * @return true si la carga se ha realizado con éxito
	 */
	private boolean loadProductOptions(Product product, IniParser parser)
	{
		// Options of a normal product live in <prefix>Options; the key dispatch below matches
		// loadProductOptionsFromFav.
		String sectionName = product.getLacPrefix() + SEC_PRODUCT_OPTIONS;
		String key, value;
		@SuppressWarnings("unchecked")
		Iterator<String> keys = (Iterator<String>) parser.getKeys(sectionName);
		if (keys != null) {
			while (keys.hasNext()) {
				key = keys.next();
				if (key.equals("UNITS")) {
					value = parser.getString(sectionName, key);
					try {
						product.setUnits(Integer.parseInt(value));
					} catch (NumberFormatException e) {
						System.err.println("Error parseando número de unidades del producto " + m_id + ", " + m_description + " desde fichero LAC");
						return false;
					}
				} else if (key.equals("CC")) {
					// Only the exact text YES turns colour correction on; NO, yes or a missing
					// value leave it off.
					product.setColorCorrection("YES".equals(parser.getString(sectionName, key)));
				} else if (key.equals("PARENT")) {
					// Kept as text; the parent object is resolved by the loader after every
					// product exists.
					product.setLacParentIndex(parser.getString(sectionName, key));
				} else if (key.equals("PRODUCT_CLASS")) {
					product.setLacProductClassId(parser.getString(sectionName, key));
				} else if (key.startsWith("ATTRIBUTE")) {
					ProductAttribute attrib = product.getAttributeById(key.substring(key.indexOf("_") + 1));
					if (attrib != null) {
						attrib.setValue(parser.getString(sectionName, key), m_xml);
					}
				} else {
					value = parser.getString(sectionName, key);
					// Establecer el valor de la opción
					if (!product.setOptionValueById(key, value, m_xml)) {
						System.err.println("Error al establecer el valor para la opción " + key);
						return false;
					}

					// Establecer los ficheros de la opción
					if (parser.getKeys(SEC_PRODUCT_FILES + "<" + value + ">") != null) {
						if (!loadProductOptionFiles(product, key, value, parser)) {
							System.err.println("Error al cargar los ficheros de la opción " + key);
							return false;
						}
					}

					// Establecer las plantillas de la opción
					if (parser.getKeys(SEC_PRODUCT_OPTION_TEMPLATES + "<" + value + ">") != null) {
						if (!loadProductOptionTemplates(product, key, value, parser)) {
							System.err.println("Error al cargar las plantillas de la opción " + key);
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Reads 1_NAME, 2_NAME and so on until the first missing number, so a gap ends the list; each
	 * name plus .template is taken from the working folder.
	 */
	private boolean loadProductOptionFromFavTemplates(Product product, String optionId, String operationId, IniParser parser)
	{
		ArrayList<File> templates = new ArrayList<>();

		String sectionName = SEC_PRODUCT_OPTION_TEMPLATES + "<" + operationId + ">";
		String value = null;
		for (int i = 1; (value = parser.getString(sectionName, i + "_NAME")) != null; i++) {
			String templateName = value + ".template";
			templates.add(new File(this.m_workingFolder + "/" + templateName));
		}

		return product.setOptionTemplatesfromFav(optionId, templates);
	}

	/**
	 * Carga los ficheros de una opción desde un fichero LAC.
	 *
	 * @param product - objeto de producto correspondiente
	 * @param optionId - identificador de opción
	 * @param operationId - valor seleccionado
	 * @param parser - parser de fichero LAC
	 * @return true si la carga se ha realizado con éxito
	 */
	private boolean loadProductOptionFromFavFiles(Product product, String optionId, String operationId, IniParser parser)
	{
		// Names are used as written and each must start with <value>_, or the whole option fails:
		// with value PX_COVER, PX_COVER_img.jpg is accepted and img.jpg is rejected.
		String sectionName = SEC_PRODUCT_FILES + "<" + operationId + ">";
		String optionPrefix = operationId + "_";
		String value = null;
		ArrayList<ProductFile> productFiles = new ArrayList<>();

		ProductFile pFile = null;
		File file = null;
		for (int i = 1; (value = parser.getString(sectionName, i + "_NAME")) != null; i++) {
			pFile = new ProductFile();
			file = new File(m_workingFolder + File.separator + value);
			if (file.getName().startsWith(optionPrefix)) {
				pFile.setPath(file.getAbsolutePath());
			} else {
				System.err.println("El fichero " + file.getName() + " no pertenece a la opción " + optionId);
				return false;
			}
			// Número de copias
			value = parser.getString(sectionName, i + "_COPIES");
			// Copies are required: a missing or non-numeric value fails the option. Rotation below
			// is optional and keeps its default on error.
			try {
				pFile.setCopies(Integer.parseInt(value.trim()));
			} catch (NumberFormatException | NullPointerException e) {
				System.err.println("Nº de copias del fichero " + i + " no válido");
				return false;
			}

			// Rotación

			value = parser.getString(sectionName, i + "_ROTATION");
			try {
				pFile.setRotation(Integer.parseInt(value));
			} catch (NumberFormatException | NullPointerException ignored) {
			}

			// Recorte
			value = parser.getString(sectionName, i + "_CROP");
			// A crop needs exactly four semicolon-separated numbers x;y;w;h and other counts are
			// ignored; a non-numeric part throws up to the loader's catch-all, which fails the
			// load.
			if (value != null) {
				String[] vDim = value.split(";");
				if (vDim.length == 4) {
					double x = Double.parseDouble(vDim[0]);
					double y = Double.parseDouble(vDim[1]);
					double w = Double.parseDouble(vDim[2]);
					double h = Double.parseDouble(vDim[3]);
					pFile.setCrop(new Rectangle(x, y, w, h));
				}
			}
			//Borde
			pFile.setBorders(parser.getString(sectionName, i + "_BORDER"));

			productFiles.add(pFile);
		}
		return product.setOptionFiles(optionId, productFiles);
	}

	/**
	 * Carga las plantillas de una opción desde un fichero LAC.
	 * 
	 * @param product - objeto de producto correspondiente
	 * @param optionId - identificador de opción
	 * @param operationId - valor seleccionado
	 * @param parser - parser de fichero LAC
	 * @return true si la carga se ha realizado con éxito
	 */
	private boolean loadProductOptionTemplates(Product product, String optionId, String operationId, IniParser parser)
	{
		// Set template files
		ArrayList<File> templates = new ArrayList<>();

		// Template names are taken as written, without the prefix rewriting that file names get.
		String sectionName = SEC_PRODUCT_OPTION_TEMPLATES + "<" + operationId + ">";
		// Sin sustitución de caracteres.
		String value = null;
		for (int i = 1; (value = parser.getString(sectionName, i + "_NAME")) != null; i++) {
			String templateName = value + ".template";
			templates.add(new File(m_workingFolder + "/" + templateName));
		}

		return product.setOptionTemplates(optionId, templates);
	}

	/**
	 * Carga los ficheros de una opción desde un fichero LAC.
	 * 
	 * @param product - objeto de producto correspondiente
	 * @param optionId - identificador de opción
	 * @param operationId - valor seleccionado
	 * @param parser - parser de fichero LAC
	 * @return true si la carga se ha realizado con éxito
	 */
	private boolean loadProductOptionFiles(Product product, String optionId, String operationId, IniParser parser)
	{
		// Unlike the favourite variant, names are rewritten to carry the <value>_ prefix before
		// the prefix check.
		String sectionName = SEC_PRODUCT_FILES + "<" + operationId + ">";
		String optionPrefix = operationId + "_";
		String value = null;
		ArrayList<ProductFile> productFiles = new ArrayList<>();
		
		ProductFile pFile = null; 
		File file = null;
		for (int i = 1; (value = parser.getString(sectionName, i + "_NAME")) != null; i++) {
			// Determinar el número de caracteres a saltar para sustituir en caso de que sea necesario
			// (- nº de pack + "_")
			int charactersToSkip = value.matches("P(\\d{1,2})_.*") ? value.lastIndexOf("_") : 0;
			pFile = new ProductFile();
			file = null;
			// Example with value P2_COVER, prefix P2_COVER_: P2_COVER_img.jpg is kept,
			// P1_COVER_img.jpg becomes P2_COVER_P1_COVER_img.jpg, and img.jpg becomes
			// P2_COVER_img.jpg.
			if (value.contains(optionPrefix)) {
				// El fichero tiene el prefijo correcto
				file = new File(m_workingFolder + File.separator + value);
			} else if (value.matches("P(\\d{1,2})_.*")
					&& !value.substring(0, charactersToSkip).equals(optionPrefix)) {
				// El fichero tiene un número de producto distinto, se añade al principio el prefijo correcto
				file = new File(m_workingFolder + File.separator + optionPrefix + value);
			} else if (value.matches("P(\\d{1,2})_.*")
					&& value.substring(0, charactersToSkip).equals(optionPrefix)) {
				// El fichero tiene un número correcto, con un prefijo extra
				file = new File(m_workingFolder + File.separator + value);
			} else {
				// El fichero no tiene el prefijo correcto, se le pone.
				file = new File(m_workingFolder + File.separator + optionPrefix + value);
			}

			// A name holding the prefix only in the middle, such as x_P2_COVER_img.jpg, passes the
			// first branch unchanged but fails here.
			if (file.getName().startsWith(optionPrefix)) {
				pFile.setPath(file.getAbsolutePath());
			} else {
				System.err.println("El fichero " + file.getName() + " no pertenece a la opción " + optionId);
				return false;
			}

			// Número de copias
			value = parser.getString(sectionName, i + "_COPIES");
			try {
				// The copies value is trimmed before parsing; a missing or non-numeric value fails
				// the whole option, while rotation below is untrimmed and optional.
				pFile.setCopies(Integer.parseInt(value.trim()));
			} catch (NumberFormatException | NullPointerException e) {
				System.err.println("Nº de copias del fichero " + i + " no válido");
				return false;
			}

			// Rotación
			value = parser.getString(sectionName, i + "_ROTATION");
			try {
				pFile.setRotation(Integer.parseInt(value));
			} catch (NumberFormatException | NullPointerException ignored) {
			}
			
			// Recorte
			value = parser.getString(sectionName, i + "_CROP");
			if (value != null) {
				String vDim[] = value.split(";");
				if (vDim.length == 4) {
					double x = Double.parseDouble(vDim[0]);
					double y = Double.parseDouble(vDim[1]);
					double w = Double.parseDouble(vDim[2]);
					double h = Double.parseDouble(vDim[3]);
					pFile.setCrop(new Rectangle(x, y, w, h));
				}
			}
			//Borde
			pFile.setBorders(parser.getString(sectionName, i + "_BORDER"));

			productFiles.add(pFile);
		}
		return product.setOptionFiles(optionId, productFiles);
	}
	
	// Getters y Setters

	public int getId()
	{
		// Negative ids stored by load still read as 0.
		return m_id > 0 ? m_id : 0;
	}

	public void setId(int id)
	{
		m_id = (id > 0 ? id : 0);
	}

	public Date getDate()
	{
		return m_date;
	}

	public void setDate(Date date)
	{
		m_date = date;
	}

	public String getReference()
	{
		return m_reference == null ? "" : m_reference;
	}

	public void setReference(String reference)
	{
		m_reference = reference;
	}

	/**
	 * A blank description is derived from cart products: none gives Sin productos, one gives that
	 * product's description, and three give 3 Productos (first description).
	 */
	public String getDescription() {
		String desc = m_description;
		if (m_description == null || m_description.trim().isEmpty()) {
			ArrayList<Product> products = getCartProductList();
			int prodCount = products.size();
			if (prodCount == 0) {
				desc = "Sin productos";
			} else if (prodCount == 1) {
				desc = products.get(0).getDescription();
			} else {
				desc = prodCount + " Productos (" + products.get(0).getDescription() + ")";
			}
		}
		return desc;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	public String getState()
	{
		return m_state;
	}

	public void setState(String state)
	{
		m_state = state;
	}

	/* LAC version */
	public String getSoftwareVersion() {
		return m_lacVersion != null ? m_lacVersion : "";
	}

	public void setSoftwareVersion(String version) {
		m_lacVersion = version;
	}

	/* LAC platform */
	public String getSoftwarePlatform() {
		return m_lacPlatform != null ? m_lacPlatform : "";
	}

	public void setSoftwarePlatform(String platform) {
		m_lacPlatform = platform;
	}

	/**
	 * Identifica el servicio de reparto de la empresa con la que se envía el pedido.
	 * 
	 * @return identificador de servicio de reparto
	 */
	public String getCourierId() {
		return m_courierId;
	}

	public void setCourierId(String courierId) {
		m_courierId = courierId;
	}

	/**
	 * Nombre de servicio de reparto utilizado para el envío del pedido.
	 *
	 * @return Nombre de servicio de reparto.
	 */
	public String getCourierName() {
		return m_courierName;
	}

	public void setCourierName(String name) {
		m_courierName = name;
	}

	/**
	 * Nº identificador de paquete de reparto, para el seguimiento de envío.
	 */
	public String getTrackingId() {
		return m_trackingId;
	}

	public void setTrackingId(String trackingId) {
		m_trackingId = trackingId;
	}

	/**
	 * URL base de seguimiento de envíos del servicio de reparto.
	 */
	public String getTrackingUrl() {
		return m_trackingBaseUrl;
	}

	public void setTrackingUrl(String trackingBaseUrl) {
		m_trackingBaseUrl = trackingBaseUrl;
	}

	/**
	 * Both courier id and tracking id must hold non-blank text.
	 */
	public boolean hasCourierTracking() {
		return m_courierId != null && m_courierId.trim().length() > 0
				&& m_trackingId != null && m_trackingId.trim().length() > 0;
	}

	public List<Product> getProducts()
	{
		// The live list is returned, so changes made by callers affect the order directly.
		return m_products;
	}

	public void setProducts(List<Product> products)
	{
		m_products = products;
	}

	public List<String> getPromoCodes()
	{
		return m_promoCodes;
	}

	public void setPromoCodes(List<String> promoCodes)
	{
		// Null becomes an empty list; any other list is kept by reference.
		m_promoCodes = promoCodes == null ? new ArrayList<>() : promoCodes;
	}

	public void addPromoCode(String code)
	{
		// Null and exact duplicates are ignored.
		if (code != null && !m_promoCodes.contains(code)) {
			m_promoCodes.add(code);
		}
	}

	public String getAssociatedOrder()
	{
		return m_associatedOrder;
	}

	public void setAssociatedOrder(String orderRef)
	{
		m_associatedOrder = orderRef;
	}

	public String getComments()
	{
		return m_comments;
	}

	public void setComments(String comments)
	{
		m_comments = comments;
	}

	public Map<String, String> getOrderOptions()
	{
		return m_orderOptions;
	}

	public void setOrderOptions(Map<String, String> orderOptions)
	{
		m_orderOptions = orderOptions;
	}

	public XMLDocument getXml()
	{
		return m_xml;
	}

	public void setXml(XMLDocument xml)
	{
		m_xml = xml;
	}

	/**
	 * Writes a favourite file with no signature line and no order details, order options or
	 * delivery, only Print Options and Products. Every product is listed under index 1 with its
	 * options in PX sections and is marked as saved. A null file throws; a write failure returns
	 * false and keeps the previous m_lacFile.
	 */
	public boolean saveToFavLac(File Fav, ProductOrderMetadata mtdt)
	{
		if (Fav == null) {
			throw new IllegalArgumentException("LAC file parameter must not be null.");
		}
		String nl = System.lineSeparator();

		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Fav), Charset.forName("UTF-8")))) {

			writer.write("[Print Options]" + nl);
			// Entries come out in HashMap order, which is not fixed between runs.
			for (String key : m_orderOptions.keySet()) {
				writer.write(key + "=" + m_orderOptions.get(key) + nl);
			}
			writer.write(nl);


			StringBuilder productList = new StringBuilder();
			StringBuilder productOptions = new StringBuilder();
			// Productos y opciones

			for (Product product : m_products) {
				// Each product is marked saved as soon as its lines are built, before the file is
				// fully written.
				appendProductFavLines(product, productList, productOptions);
				product.setLacSaved(true);
			}
			writer.write("[Products]" + nl);
			writer.write(productList.toString() + nl);
			writer.write(productOptions.toString());

		} catch (FileNotFoundException ex) {
			System.err.println("No se puede acceder al archivo LAC " + Fav.getAbsolutePath() + ": " + ex.getMessage());
			return false;
		} catch (IOException ex) {
			System.err.println("Error escribiendo datos de pedido en archivo LAC " + Fav.getAbsolutePath() + ": " + ex.getMessage());
			return false;
		}

		m_lacFile = Fav;
		return true;
	}

	private void appendProductFavLines(Product product, StringBuilder productList, StringBuilder productOptions) {
		String nl = System.lineSeparator();
		// Every product is listed as 1=<id> under one shared PX options header.
		productList.append((int) 1 + "=" + product.getId() + nl);
		StringBuilder productFiles = new StringBuilder();
		productOptions.append("[" + "PX" + "_" + SEC_PRODUCT_OPTIONS + "]" + nl);

		if (product.getParent() != null) {
			productOptions.append("PARENT=" + product.getLacParentIndex() + nl);
		}
		if (product.getProductClass() != null) {
			productOptions.append("PRODUCT_CLASS=" + product.getProductClassId() + nl);
		}
		if (product.getUnits() > 0) {
			productOptions.append("UNITS=" + product.getUnits() + nl);
		}
		productOptions.append("CC=" + (product.needsColorCorrection() ? "YES" : "NO") + nl);

		for (ProductOption option : product.getOptions()) {
			// Opciones de producto
			String value = option.getType() == ProductOptionType.TEXT
					|| option.getType() == ProductOptionType.SPINNER
					? option.getText()
					: option.getValueId();
			if (value == null) {
				// Esto no debería ocurrir, pero si pasa, se produce una excepción al guardar el LAC.
				System.err.println("Opción sin valor seleccionado: " + option.getId());
				continue;
			}

			// Values carrying this product's own prefix are stored with PX in its place: P3_COVER
			// becomes PX_COVER; other values are written unchanged.
			if (value.startsWith(product.getLacPrefix())) {
				String favValue = "PX" + '_' + value.substring(value.indexOf("_") + 1);
				productOptions.append(option.getId() + "=" + favValue + nl);
			} else {
				productOptions.append(option.getId() + "=" + value + nl);
			}


			// Ficheros (si se aceptan los ficheros sueltos)
			// Y las plantillas
			if (value.startsWith(product.getLacPrefix())) {
				int numCopies = 0;
				int index = value.indexOf("_");
				// With value P3_COVER this gives PX_COVER, which names the Files and Templates
				// sections written below.
				String session = "PX"+"_";
				String optionTemplateName = value.substring(index+1);
				optionTemplateName = session+optionTemplateName;
				List<ProductFile> files = option.getFiles();
				if (files != null && files.size() > 0) {
					productFiles.append("[" + SEC_PRODUCT_FILES + "<" + optionTemplateName + ">]" + nl);
					for (int i = 0; i < files.size(); i++) {
						ProductFile pf = files.get(i);
						String file = pf.getName(); // Purge product Id at the beggining of file name
						// File names are rewritten from the first underscore on: P3_COVER_img.jpg
						// becomes PX_COVER_img.jpg.
						String value1 = "PX" + file.substring(file.indexOf("_"));

						if (file.startsWith(session)) {
							//EliminarPrefijoPrincipio
							file = removePrefix(file, session);
						}
						productFiles.append((i + 1) + "_NAME=" + value1 + nl);
						numCopies = pf.getCopies();
						productFiles.append((i + 1) + "_COPIES=" + numCopies + nl);
						int rotation = pf.getRotation();
						Rectangle rect = pf.getCrop();
						if (rect != null) {
							productFiles.append((i + 1) + "_CROP=");
							productFiles.append(rect.getX() + ";" + rect.getY() + ";"
									+ rect.getWidth() + ";" + rect.getHeight() + nl);
						}
						if (rotation != 0) {
							productFiles.append((i + 1) + "_ROTATION=" + rotation + nl);
						}
						String border = pf.getBorders();
						if (border != null) {
							productFiles.append((i + 1) + "_BORDER=" + border + nl);
						}
					}
					productFiles.append(nl);
				}

				List<Template> templates = option.getTemplates();
				if (templates != null && templates.size() > 0) {
					productFiles.append("[" + SEC_PRODUCT_OPTION_TEMPLATES + "<"
							+ optionTemplateName + ">]" + nl);
					for (int i = 0; i < templates.size(); i++) {
						Template t = templates.get(i);
						String file = t.getTemplateName();// Purge product Id at the beggining of templateName
						// Template names are rewritten the same way: P3_COVER_frame becomes
						// PX_COVER_frame.
						String value1 = "PX"+file.substring(file.indexOf("_"));
						if (file.startsWith(session)) {
							//EliminarPrefijoPrincipio
							file = removePrefix(file, session);
						}
						productFiles.append((i + 1) + "_NAME=" + value1 + nl);
						// TEXT_COUNT is the size of the item list the template returns for
						// argument 1.
						productFiles.append((i + 1) + "_MASK_ID=" + nullAsEmpty(t.getTemplateId()) + nl);
						productFiles.append((i + 1) + "_TEXT_COUNT=" + t.getTemplateItems(1).size() + nl);
					}
					productFiles.append(nl);
				}
			}


			// Text options also get a section named from the product prefix, the TEXT type id and
			// the option id, holding the entered text.
			if (option.getType() == ProductOptionType.TEXT) {
				productFiles.append("[" + product.getLacPrefix()
						+ ProductOptionType.TEXT.getId() + "<" + option.getId() + ">]" + nl);
				productFiles.append(ProductOptionType.TEXT.getId() + "=" + option.getText() + nl);
				productFiles.append(nl);
			}
		}

		// ATRIBUTOS
		List<ProductAttribute> attributes = product.getAttributes();
		if (attributes != null) {
			for (ProductAttribute attr : attributes) {
				productOptions.append("ATTRIBUTE_" + attr.getId() + "=" + attr.getValue() + nl);
			}
		}

		productOptions.append(nl);
		// File, template and text sections follow the product's options section.
		if (productFiles.length() > 0) {
			productOptions.append(productFiles.toString());
		}

	}

	/**
	 * Writes the newer layout in order: signature, Order Details, Order Options, Delivery Type,
	 * Print Options, then Products with one option section per product. mtdt must be non-null and
	 * the order date set. A null file throws; an I/O failure returns false and leaves m_lacFile
	 * unchanged.
	 */
	public boolean saveToLac(File lacFile, ProductOrderMetadata mtdt)
	{
		if (lacFile == null) {
			throw new IllegalArgumentException("LAC file parameter must not be null.");
		}

		this.lacOrder = lacFile;

		String nl = System.lineSeparator();

		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(lacFile), Charset.forName("UTF-8")))) {
			// Cabecera
			writer.write(LAC_SIGNATURE + nl);
			writer.write(nl);

			// Detalles del pedido
			writer.write("[" + SEC_ORDER_DETAILS + "]" + nl);
			if (mtdt.getAppVersion() != null) {
				writer.write("SoftwareVersion=" + mtdt.getAppVersion() + nl);
			}
			if (mtdt.getOptionsVersion() != null) {
				writer.write("OptionsVersion=" + mtdt.getOptionsVersion() + nl);
			}
			if (mtdt.getCustomOptionsVersion() != null) {
				writer.write("CustomOptionsVersion=" + mtdt.getCustomOptionsVersion() + nl);
			}
			// The platform written is the running system's name and version, not the one read by
			// load.
			writer.write("PlatformOS=" + System.getProperty("os.name") + " " + System.getProperty("os.version") + nl);
			writer.write("OrderReference=" + getId() + nl);
			// Date.toString output, which load parses back with its English pattern.
			writer.write("OrderDate=" + getDate().toString() + nl);
			writer.write("ContactName=" + nullAsEmpty(mtdt.getCustomerName()) + nl);
			writer.write("CustomerCode=" + mtdt.getCustomerCode() + nl);
			writer.write(nl);

			// Opciones de pedido
			writer.write("["+ SEC_ORDER_OPTIONS +"]" + nl);
			writer.write("ClientReference=" + getReference() + nl);
			// Joined with commas, which load splits again; a null list writes an empty value.
			String promoCodes = "";
			if (m_promoCodes != null) {
				for (String pCode : m_promoCodes) {
					if (!promoCodes.isEmpty()) {
						promoCodes += ",";
					}
					promoCodes += pCode;
				}
			}
			writer.write("PromotionCode=" + promoCodes + nl);
			writer.write("AssociatedOrder=" + (getAssociatedOrder() == null ? "" : getAssociatedOrder()) + nl);
			// Newlines are escaped so the comment stays on one INI line; a null comment is written
			// empty.
			writer.write("Comments=" + nullAsEmpty(StringUtils.escapeNewline(m_comments)) + nl);
			writer.write(nl);

			// Envío
			writer.write("[Delivery Type]" + nl);
			writer.write("CourierName=" + nullAsEmpty(mtdt.getCustomerRoute()) + nl);
			writer.write(nl);

			// Opciones de impresión
			writer.write("[" + SEC_PRINT_OPTIONS + "]" + nl);
			for (String key : m_orderOptions.keySet()) {
				writer.write(key + "=" + m_orderOptions.get(key) + nl);
			}
			writer.write(nl);

			// Productos y opciones
			StringBuilder productList = new StringBuilder();
			StringBuilder productOptions = new StringBuilder();
			for (Product product : m_products) {
				appendProductLines(product, productList, productOptions);
				product.setLacSaved(true);
			}
			writer.write("[" + SEC_PRODUCTS + "]" + nl);
			writer.write(productList.toString() + nl);
			writer.write(productOptions.toString());

		} catch (FileNotFoundException ex) {
			System.err.println("No se puede acceder al archivo LAC " + lacFile.getAbsolutePath() + ": " + ex.getMessage());
			return false;
		} catch (IOException ex) {
			System.err.println("Error escribiendo datos de pedido en archivo LAC " + lacFile.getAbsolutePath() + ": " + ex.getMessage());
			return false;
		}

		m_lacFile = lacFile;
		return true;
	}

	private void appendProductLines(Product product, StringBuilder productList, StringBuilder productOptions) {
		String nl = System.lineSeparator();
		// The product is listed as <index>=<id> in the Products section.
		productList.append(product.getLacIndex() + "=" + product.getId() + nl);
		StringBuilder productFiles = new StringBuilder();
		productOptions.append("[" + product.getLacPrefix() + SEC_PRODUCT_OPTIONS + "]" + nl);

		if (product.getParent() != null) {
			productOptions.append("PARENT=" + product.getLacParentIndex() + nl);
		}
		if (product.getProductClass() != null) {
			productOptions.append("PRODUCT_CLASS=" + product.getProductClassId() + nl);
		}
		if (product.getUnits() > 0) {
			productOptions.append("UNITS=" + product.getUnits() + nl);
		}
		productOptions.append("CC=" + (product.needsColorCorrection() ? "YES" : "NO") + nl);

		for (ProductOption option : product.getOptions()) {
			// Opciones de producto
			String value = option.getType() == ProductOptionType.TEXT
					|| option.getType() == ProductOptionType.SPINNER
					? option.getText()
					: option.getValueId();
			if (value == null) {
				// Esto no debería ocurrir, pero si pasa, se produce una excepción al guardar el LAC.
				System.err.println("Opción sin valor seleccionado: " + option.getId());
				continue;
			}

			// Any value starting with PR is written as is.
			if (value.matches("PR.*")) {
				// Los valores con prefijo PR se guardan sin cambios.
				productOptions.append(option.getId() + "=" + value + nl);
			} else {
				// Renumerar el prefijo del valor con el índice de este producto.
				if (value.matches("P(\\d{1,2})_.*") || value.matches("PX_.*")) {
					String name;
					int index = value.indexOf("_");
					name = value.substring(index);
					if(name.startsWith("P")){
						int indUs = name.indexOf("_");
						name = name.substring(indUs);
						name = "P" + product.getLacIndex() + name;
					}else{
						name = "P" + product.getLacIndex() + value.substring(index);
					}
					value = name;
				}
				productOptions.append(option.getId() + "=" + value + nl);
			}

			// Ficheros (si se aceptan los ficheros sueltos)
			// Y las plantillas
			if (value.startsWith(product.getLacPrefix())) {
				String optionTemplateName = value + "_";
				List<ProductFile> files = option.getFiles();
				if (files != null && files.size() > 0) {
					productFiles.append("[" + SEC_PRODUCT_FILES + "<" + value + ">]" + nl);
					for (int i = 0; i < files.size(); i++) {
						ProductFile pf = files.get(i);
						String file = pf.getName(); // Purge product Id at the beggining of file name
						// With value P3_COVER, a leading P3_COVER_ is dropped so the name can be
						// rebuilt with the prefix once.
						if (file.startsWith(optionTemplateName)) {
							//EliminarPrefijoPrincipio
							file = removePrefix(file, optionTemplateName);
						}
						// Comprobar si el fichero lleva el prefijo de otro producto o pack
						if (file.matches("P(\\d{1,2})_.*")) {
							String productPack = file.substring(0, file.indexOf("_"));
							if (!product.getLacPrefix().equals((productPack + "_"))) {
								// El fichero tiene un número de pack incorrecto, se sustituye
								file = removePrefix(file, option.getValueId() + "_");
							}
						}
						productFiles.append((i + 1) + "_NAME=" +optionTemplateName+ file + nl);
						productFiles.append((i + 1) + "_COPIES=" + pf.getCopies() + nl);
						int rotation = pf.getRotation();
						Rectangle rect = pf.getCrop();
						if (rect != null) {
							productFiles.append((i + 1) + "_CROP=");
							productFiles.append(rect.getX() + ";" + rect.getY() + ";"
									+ rect.getWidth() + ";" + rect.getHeight() + nl);
						}
						if (rotation != 0) {
							productFiles.append((i + 1) + "_ROTATION=" + rotation + nl);
						}
						String border = pf.getBorders();
						if (border != null) {
							productFiles.append((i + 1) + "_BORDER=" + border + nl);
						}
					}
					productFiles.append(nl);
				}

				List<Template> templates = option.getTemplates();
				if (templates != null && templates.size() > 0) {
					productFiles.append("[" + SEC_PRODUCT_OPTION_TEMPLATES + "<"
							+ value + ">]" + nl);
					for (int i = 0; i < templates.size(); i++) {
						Template t = templates.get(i);
						// Template names are written unchanged, unlike file names.
						productFiles.append((i + 1) + "_NAME=" + t.getTemplateName() + nl);
						productFiles.append((i + 1) + "_MASK_ID=" + nullAsEmpty(t.getTemplateId()) + nl);
						productFiles.append((i + 1) + "_TEXT_COUNT=" + t.getTemplateItems(1).size() + nl);
					}
					productFiles.append(nl);
				}
			}


			if (option.getType() == ProductOptionType.TEXT) {
				productFiles.append("[" + product.getLacPrefix()
						+ ProductOptionType.TEXT.getId() + "<" + option.getId() + ">]" + nl);
				productFiles.append(ProductOptionType.TEXT.getId() + "=" + option.getText() + nl);
				productFiles.append(nl);
			}
		}

		// ATRIBUTOS
		List<ProductAttribute> attributes = product.getAttributes();
		if (attributes != null) {
			for (ProductAttribute attr : attributes) {
				productOptions.append("ATTRIBUTE_" + attr.getId() + "=" + attr.getValue() + nl);
			}
		}

		// PACK
		if (product.isPack()) {
			// Añadir el índice de los productos del pack
			productFiles.append("[" + product.getLacPrefix() + SEC_PRODUCT_CONTENTS + "]" + nl);
			int lacIndex = product.getLacIndex();
			for (ProductClass prodClass : product.getContents().keySet()) {
				Product realProduct = product.getContentProduct(prodClass);
				if (realProduct != null) {
					realProduct.setLacIndex(++lacIndex);
					productFiles.append(prodClass.getId() + "=" + lacIndex + nl);
				}
			}
			productFiles.append(nl);
		}

		productOptions.append(nl);
		if (productFiles.length() > 0) {
			productOptions.append(productFiles.toString());
		}
	}

	/**
	 * Drops as many leading characters as the prefix has without checking that they match: abcdef
	 * with prefix xy gives cdef; a shorter value is returned whole.
	 */
	private String removePrefix(String value, String prefix)
	{
		if(value.length()>=prefix.length())
			value = value.substring(prefix.length());
		return value;
	}

	/**
	 * Determina el próximo índice del producto que se añadirá en el fichero
	 * LAC.
	 * @return El siguiente número de producto que tendrá.
	 */
	public int getNextProductIndex() {
		// One more than the highest index, at least 1: with indexes 1, 4 and 2 it returns 5, and
		// removed products at -1 never count.
		int numProd = 1;
		if (m_products != null) {
			for (Product p : m_products) {
				if (p.getLacIndex() >= numProd) {
					numProd = p.getLacIndex() + 1;
				}
			}
		}
		return numProd;
	}

	/**
	 * Obtiene el índice del último producto del pedido.
	 * @return Número entero con el último índice utilizado.
	 */
	public int getLacIndexFromOrder(){
		// Index of the last product in list order, not the highest: with 1, 4 and 2 it returns 2;
		// an empty or null list gives 0.
		int lastIndex = 0;
		if(m_products != null){
			for(Product p : m_products){
				lastIndex = p.getLacIndex();
			}
		}
		return lastIndex;
	}

	/**
	 * Obtiene el nombre de la carpeta de trabajo para el pedido.
	 * 
	 * @return nombre "aaaammddhhmmss"
	 */
	public String getPreparingFolderName()
	{
		// A null date is set to now here, so later calls return the same name; orders dated within
		// the same second get the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		if (m_date == null) {
			m_date = new Date();
		}
		return sdf.format(m_date);
	}

	public ArrayList<String> getOrderAttachedFiles() {
		if (m_workingFolder != null && m_workingFolder.isDirectory()) {
			// Only the first .lac file in the listing is read, and the listing order depends on
			// the file system.
			File lacFiles[] = m_workingFolder.listFiles(pathname -> pathname.getName().toLowerCase().endsWith(".lac"));
			if (lacFiles.length < 1) {
				System.err.println("Listar subcarpetas de pedido: No existe fichero LAC en la carpeta " + m_workingFolder.getAbsolutePath());
				return null;
			}

			ArrayList<String> items = new ArrayList<>();
			IniParser parser;
			try {
				// Read with the single-argument IniParser constructor, not with the charset choice
				// of getIniParser.
				parser = new IniParser(lacFiles[0]);
				for (Iterator<String> i = parser.getSections(); i.hasNext(); ) {
					String s = i.next();
					// Template sections give the text between the angle brackets, so
					// Templates<P2_COVER> gives P2_COVER; Files sections are returned whole, such
					// as Files<P2_COVER>.
					if (s.contains("Template")) {
						items.add(s.substring(s.indexOf('<') + 1, s.indexOf('>')));
					} else if (s.contains(SEC_PRODUCT_FILES)) {
						items.add(s);
					}
				}
			} catch (IOException ex) {
				System.err.println("Error al intentar leer el fichero LAC del pedido " + m_id + " ," + m_reference);
				ex.printStackTrace();
				return null;
			}

			return items;
		}

		System.err.println("Listar subcarpetas de pedido: No se ha definido la carpeta de trabajo del pedido.");
		return null;
	}

	/**
	 * Carga los pedidos contenidos en un documento XML de lista de pedidos.
	 *
	 * @param xml Documento XML con la lista de pedidos.
	 * @return Objetos de pedido.
	 */
	public static List<ProductOrder> loadOrdersFromXML(XMLDocument xml) {
		SimpleDateFormat sdf;
		List<ProductOrder> orders = new ArrayList<>();

		// Every /OrderList/Order node gives one order without product data or configuration
		// document; fields not present stay 0 or null.
		List<Node> orderNodes = xml.getNodesByPath("/OrderList/Order");
		if (orderNodes.size() == 0) {
			return orders;
		}

		ProductOrder newOrder;
		for (int i = 0; i < orderNodes.size(); ++i) {
			int orderId = 0;
			Date orderDate = null;
			String orderRef = null;
			String orderDesc = null;
			String orderState = null;
			String courierId = null;
			String courierName = null;
			String courierTracking = null;
			String courierTrackingUrl = null;

			Node node = orderNodes.get(i);

			// Recuperar número de pedido
			try {
				List<Node> numberNodes = xml.getNodesByPath("/Id", node);
				if (numberNodes.size() > 0) {
					// A non-numeric id is logged and leaves the id at 0.
					orderId = Integer.parseInt(numberNodes.get(0).getTextContent());
				}
			}
			catch (NumberFormatException e) {
				System.err.println("No se puede recuperar el número de pedido del XML.");
			}

			// Recuperar fecha de pedido
			sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			try {
				List<Node> dateNodes = xml.getNodesByPath("/Date", node);
				if (dateNodes.size() > 0) {
					orderDate = sdf.parse(dateNodes.get(0).getTextContent());
				}
			} catch (ParseException ignored) {
				System.err.println("Fallo al parsear fecha de pedido...");
			}

			// Recuperar referencia de pedido
			List<Node> refNodes = xml.getNodesByPath("/Reference", node);
			if (refNodes.size() > 0) {
				orderRef = refNodes.get(0).getTextContent();
			}

			// Recuperar descripción de pedido
			List<Node> descNodes = xml.getNodesByPath("/Description", node);
			if (descNodes.size() > 0) {
				orderDesc = descNodes.get(0).getTextContent();
			}

			// Recuperar estado de pedido
			List<Node> stateNodes = xml.getNodesByPath("/StateName", node);
			if (stateNodes.size() > 0) {
				orderState = stateNodes.get(0).getTextContent();
			}

			// Datos de envío
			List<Node> deliveryNodes = xml.getNodesByPath("/Delivery", node);
			if (deliveryNodes.size() > 0) {
				Node dNode = deliveryNodes.get(0);

				List<Node> courierNodes = xml.getNodesByPath("/CourierId", dNode);
				if (courierNodes.size() > 0) {
					courierId = courierNodes.get(0).getTextContent();
				}

				List<Node> courierNameNodes = xml.getNodesByPath("/CourierName", dNode);
				if (courierNameNodes.size() > 0) {
					courierName = courierNameNodes.get(0).getTextContent();
				}

				List<Node> trackingNodes = xml.getNodesByPath("/TrackingId", dNode);
				if (trackingNodes.size() > 0) {
					courierTracking = trackingNodes.get(0).getTextContent();
				}

				List<Node> trackingUrlNodes = xml.getNodesByPath("/TrackingBaseUrl", dNode);
				if (trackingUrlNodes.size() > 0) {
					try {
						// The tracking base URL is URL-decoded as UTF-8; a decode error is printed
						// and leaves it null.
						courierTrackingUrl = URLDecoder.decode(trackingUrlNodes.get(0).getTextContent(), "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Crear objeto
			newOrder = new ProductOrder(orderId, orderDate, orderRef, orderDesc, orderState, null);
			newOrder.setCourierId(courierId);
			newOrder.setCourierName(courierName);
			newOrder.setTrackingId(courierTracking);
			newOrder.setTrackingUrl(courierTrackingUrl);

			orders.add(newOrder);
		}

		return orders;
	}

	public Map<String, ArrayList<File>> getOrderFiles()
	{
		// Insertion order is kept across products, but a value id used by two products keeps the
		// later product's files.
		Map<String, ArrayList<File>> map = new LinkedHashMap<String, ArrayList<File>>();
		for (Product product : m_products) {
			map.putAll(getProductFiles(product));
		}
		return map;
	}

	// Ficheros de cada opción del producto, indexados por el identificador del valor de la opción.
	public HashMap<String, ArrayList<File>> getProductFiles(Product product)
	{
		HashMap<String, ArrayList<File>> map = new HashMap<>();
		for (ProductOption option : product.getOptions()) {
			// Only options whose selected value carries this product's prefix count, and explicit
			// files win over templates.
			if (option.getValue() != null && option.getValueId().startsWith(product.getLacPrefix())) {
				if (option.hasFiles()) {
					ArrayList<File> files = new ArrayList<File>();
					for (ProductFile file : option.getFiles()) {
						files.add(new File(file.getPath()));
					}
					map.put(option.getValueId(), files);
				} else if (option.getTemplates() != null) {
					map.put(option.getValueId(), option.getTemplateFiles());
				}
			}
		}
		return map;
	}

	public boolean hasMissingFiles()
	{
		for (Product product : m_products) {
			if (product.hasMissingFiles()) {
				return true;
			}
		}
		return false;
	}
	
	public String getNotReadyInfo()
	{
		// Three states: not checked yet, ready, or the message of the last failed check.
		if (m_notReadyInfo == null) {
			return "No se ha comprobado todavía si el pedido está listo para enviar.";
		}
		if (m_notReadyInfo.isEmpty()) {
			return "El pedido está listo para enviar.";
		}
		return m_notReadyInfo;
	}
	
	public List<File> getMissingFiles()
	{
		List<File> files = new ArrayList<>();
		// Collected in product order; duplicates are kept.
		for (Product p : m_products) {
			files.addAll(p.getMissingFiles());
		}
		return files;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two numbered orders match by id, two unnumbered orders by preparing-folder name, which
		// is their date to the second, and a numbered and an unnumbered order never match.
		// Comparing unnumbered orders may set a null date to now.
		if (obj != null && obj instanceof ProductOrder) {
			ProductOrder order = (ProductOrder) obj;
			if (m_id > 0 && order.getId() > 0) {
				return m_id == order.getId();
			} else if (m_id <= 0 && order.getId() <= 0) {
				return getPreparingFolderName().equals(order.getPreparingFolderName());
			}
		}
		return false;
	}

	@Override
	public ProductOrder clone()
	{
		// The copy shares this order's product list, option map and promo code list, so changes
		// through either are seen by both; courier data, the LAC file and the ready message are
		// not copied.
		ProductOrder clon = new ProductOrder(m_id, m_date, m_reference, m_description, m_state, m_xml);
		clon.setAssociatedOrder(m_associatedOrder);
		clon.setOrderOptions(m_orderOptions);
		clon.setPromoCodes(m_promoCodes);
		clon.setProducts(m_products);
		clon.setComments(m_comments);
		clon.setOrderPrice(m_price);
		clon.setWorkingFolder(m_workingFolder);
		clon.setSoftwarePlatform(m_lacPlatform);
		clon.setSoftwareVersion(m_lacVersion);
		return clon;
	}

	@Override
	public String toString()
	{
		String text = "";
		// Reference, description and state appear only when non-empty; each product line is
		// followed by its options.
		text += "Número='" + m_id + "', ";
		text += (m_reference != null && !m_reference.isEmpty() ? "Referencia='" + m_reference + "', " : "");
		text += (m_description != null && !m_description.isEmpty() ? "Descripción='" + m_description + "', " : "");
		text += (m_state != null && !m_state.isEmpty() ? "Estado='" + m_state + "', " : "");
		text += "Productos -> \n";
		for (Product product : m_products) {
			text += "\t- " + product.toString() + "\n";
			text += "\t\tOPTIONS > " + product.getOptions().toString() + "\n";
		}
		text += "\n";
		return text;
	}

	/**
	 * Width and height come from the editor's attributes after option expansion, each multiplied
	 * by widthFactor or heightFactor, which default to 1: width 210 with factor 1.5 gives 315.0.
	 */
	public static Dimension2D getProductEditorSize(Product product, ProductEditor editor, XMLDocument xml)
	{
		String factor;
		double width, height;

		factor = editor.getAttributeValue("widthFactor");
		if (factor == null) {
			factor = "1";
		}
		String factor2 = editor.getAttributeValue("heightFactor");
		if (factor2 == null) {
			factor2 = "1";
		}
		String dimX = editor.getAttributeValue("width");
		dimX = expandId(dimX, product, xml);
		String dimY = editor.getAttributeValue("height");
		dimY = expandId(dimY, product, xml);
		try {
			width = Double.parseDouble(dimX);
			width *= Double.parseDouble(factor);
			height = Double.parseDouble(dimY);
			height *= Double.parseDouble(factor2);

			// Si ambas dimensiones son 0, se toman de las opciones CUSTOM_WIDTH y CUSTOM_HEIGHT del producto.
			if (width == 0 && height == 0) {
				// When both are 0, the last option ids matching CUSTOM_WIDTH and CUSTOM_HEIGHT
				// supply the numbers as text; both must be found or the zeros stay.
				ProductOption width2 = null;
				ProductOption height2 = null;
				for (String optionId : product.getOptionsMap().keySet()) {
					if (optionId.matches("CUSTOM_WIDTH.*")) {
						width2 = product.getOptionById(optionId);
					} else if (optionId.matches("CUSTOM_HEIGHT.*")) {
						height2 = product.getOptionById(optionId);
					}
				}
				if (width2 != null && height2 != null) {
					width = Double.parseDouble(width2.getText());
					height = Double.parseDouble(height2.getText());
				}
			}

			// Redondear a un decimal
			double truncatedWidth = Math.round(width * 10) / 10.0;
			double truncatedHeight = Math.round(height * 10) / 10.0;

			return new Dimension2D(truncatedWidth, truncatedHeight);
		} catch (NumberFormatException ex) {
			System.err.println("Formato de dimensiones de editor \"" + editor.getId() + "\" incorrecto. Producto: " + product.getId());
		} catch (NullPointerException ignored) {
		}
		return null;
	}

	/**
	 * Each %token% is replaced by the selected value id of that option, or by applyFunction for
	 * tokens shaped like name(optionId); one unresolved token makes the whole result null.
	 * Example: %SIZE%_%FINISH% with A4 and MATTE selected gives A4_MATTE. A null id or product
	 * gives null; text without tokens is returned as is.
	 */
	public static String expandId(String id, Product product, XMLDocument xml)
	{
		if (id != null && product != null) {
			Pattern pattern = Pattern.compile("%([^%]+)%");
			Matcher matcher = pattern.matcher(id);
			String optionId, functionRegex = "([a-zA-Z]+)\\(([^()]+)\\)";
			while (matcher.find()) {
				optionId = matcher.group(1);
				if (optionId.matches(functionRegex)) {
					optionId = applyFunction(optionId.replaceAll(functionRegex, "$1"),
							product.getOptionById(optionId.replaceAll(functionRegex, "$2")), xml);
				} else {
					optionId = product.getOptionValueId(optionId);
				}
				if (optionId == null) {
					return null;
				}
				// replace swaps every occurrence of the same token at once.
				id = id.replace("%" + matcher.group(1) + "%", optionId);
			}
		} else {
			id = null;
		}
		return id;
	}

	/**
	 * Aplica una función definida en la configuración XML al valor seleccionado de una opción.
	 */
	public static String applyFunction(String function, ProductOption option, XMLDocument xml)
	{
		// Any missing input returns null rather than throwing.
		if (function == null || option == null || option.getId() == null || option.getValueId() == null || xml == null) {
			return null;
		}
		try {
			Node functionNode = xml.getNodeById("/LabConfig/EditorData/Functions/Function", function);
			if (functionNode == null) {
				return null;
			}

			Node node = xml.getNodeById("/LabConfig/EditorData/ProductOptions/ProductOption", option.getId());
			if (node == null) {
				return null;
			}
			node = xml.getNodeById("/ProductOptionValue", option.getValueId(), node);
			if (node == null) {
				return null;
			}

			String match, replace;
			// The text to transform is the attribute of the selected value's node named by the
			// function's attribute setting, id by default.
			String attrib = xml.getAttribute(node, xml.getAttribute(functionNode, "attribute", "id"));
			if (attrib == null) {
				return null;
			}

			boolean end;
			for (Node regexNode : xml.getNodesByPath("/Regex", functionNode)) {
				match = xml.getAttribute(regexNode, "match", ".*");
				replace = xml.getAttribute(regexNode, "replace", "$1");
				// Every rule is applied with replaceAll, which also changes partial matches; a
				// rule marked last stops the chain only when the whole text matched it before
				// replacing. Example: match (\d+)x\d+ with replace $1 turns 20x30 into 20.
				end = Boolean.parseBoolean(xml.getAttribute(regexNode, "last")) && attrib.matches(match);
				attrib = attrib.replaceAll(match, replace);
				if (end) {
					break;
				}
			}

			return attrib;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Aplica una función definida en la configuración XML a un atributo del editor.
	 */
	public static String applyFunction(String function, ProductEditor editor, XMLDocument xml)
	{
		if (function == null || editor == null || editor.getId() == null || xml == null) {
			return null;
		}
		try {
			Node node = xml.getNodeById("/LabConfig/EditorData/EditorFunctions/EditorFunction", function);
			if (node == null) {
				return null;
			}

			String match, replace;
			// The editor attribute to transform is named by the function node, id when absent.
			String attrib = xml.getAttribute(node, "attribute");
			if (attrib == null) {
				attrib = "id";
			}
			attrib = editor.getAttributeValue(attrib);
			if (attrib == null) {
				return null;
			}

			boolean end;
			for (Node regexNode : xml.getNodesByPath("/Regex", node)) {
				match = xml.getAttribute(regexNode, "match", ".*");
				replace = xml.getAttribute(regexNode, "replace", "$1");
				end = Boolean.parseBoolean(xml.getAttribute(regexNode, "last"));
				// Unlike the option variant, a rule applies only when the whole text matches, and
				// last stops the chain only after such a rule.
				if (attrib.matches(match)) {
					attrib = attrib.replaceAll(match, replace);
					if (end) {
						break;
					}
				}
			}

			return attrib;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Used when writing so null fields come out as empty values instead of the text null.
	 */
	private String nullAsEmpty(String string) {
		return string == null ? "" : string;
	}


}
