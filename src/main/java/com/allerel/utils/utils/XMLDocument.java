package com.allerel.utils.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.DTD;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* Uso:
 *  m_doc = new XMLDocument();
 *  m_doc.load(xmlurl);
 *  ...
 *  String name = (String) m_doc.getElement("Root/VideoStreams/NDIDesktopVideo/@name", XPathConstants.STRING);
 *  ...
 *  String ip = m_doc.getString("Root/VideoStreams/NDIDesktopVideo/@name");
 */
public class XMLDocument {

	private Document m_doc;
	private XPathFactory m_factory;
	private XPath m_xpath;
	private File filex;
	private static final String s_defaultMergePath = "/LabConfig";

	DOMConverter converter = new DOMConverter();
	
	public XMLDocument() {
		m_factory = XPathFactory.newInstance();
		m_xpath = m_factory.newXPath();
	}

	/**
	 * Carga un XML leyendolo de un {@link InputStream}.
	 * @param is
	 * @return
	 */
	public boolean load(InputStream is) {
		try {
			//Preparar fuentes
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringComments(true);
			DocumentBuilder db = dbf.newDocumentBuilder();

			// No resolver entidades externas
			XMLInputFactory xif = XMLInputFactory.newInstance();
			// The StAX reader is told not to resolve external entities.
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = xif.createXMLStreamReader(is);
			m_doc = converter.buildDocument(reader, db);

			return true;

		} catch (Exception ex) {
			// A failed load discards any document loaded before. A later addDocument then loads
			// instead of merging.
			m_doc = null;
			String message = "Error cargando fichero XML a partir de un stream: " + ex.getMessage();
			System.err.println(message);
		}
		return false;
	}

	/**
	 * Carga el documento XML leyendo el archivo
	 *
	 * @param file
	 * @return
	 */
	public boolean load(String file) {
		boolean result = false;
		try {
			// A missing file returns false before load(InputStream) runs, so the current document
			// is kept.
			result = load(new FileInputStream(new File(file)));
		} catch (FileNotFoundException ex) {
			String message = "Archivo XML no encontrado: " + file;
			System.err.println(message);
		}
		return result;
	}

	/**
	 * Carga el documento XML leyendo el archivo
	 *
	 * @param file Ruta del archivo
	 * @return
	 */
	public boolean load(File file) {
		return load(file.getAbsolutePath());
	}

	/**
	 * Si el XML ya estaba cargado, fusiona su contenido con el pasado. Si no, carga el documento leyendo el archivo.
	 *
	 * @param file
	 * @return
	 */
	public boolean addDocument(String file) {
		return addDocument(file, null);
	}

	/**
	 * Si el XML ya estaba cargado, fusiona su contenido con el pasado. Si no, carga el documento leyendo el archivo.
	 *
	 * @param file
	 * @param mergePath Nodo específico para fusionar el contenido de los nodos.
	 * @return
	 */
	public boolean addDocument(String file, String mergePath) {
		// With nothing loaded yet, the file is loaded as is and mergePath is ignored.
		if (m_doc == null) {
			return load(file);
		} else {
			// The new content is parsed into a separate instance first, so a parse failure leaves
			// this document untouched.
			XMLDocument xmlTmp = new XMLDocument();
			if (!xmlTmp.load(file)) {
				return false;
			}
			if (!mergeXML(xmlTmp, mergePath)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Si el XML ya estaba cargado, fusiona su contenido con el pasado. Si no, carga el documento leyendo el archivo.
	 *
	 * @param file
	 * @return
	 *
	 * Ej:
	 * "/resources/xml/audio.xml"
	 */
	public boolean addDocumentFromResource(String file) {

		// getResourceAsStream resolves a leading "/" from the classpath root and otherwise
		// relative to this class's package. A missing resource yields null, and loading that fails
		// with false.
		return addDocumentFromStream(XMLDocument.class.getResourceAsStream(file));
	}

	/**
	 * Si el XML ya estaba cargado, fusiona su contenido con el pasado. Si no, carga el documento leyendo el archivo.
	 *
	 * @param file
	 * @param mergePath Nodo específico para fusionar el contenido de los nodos.
	 * @return
	 */
	public boolean addDocumentFromResource(String file, String mergePath) {
		return addDocumentFromStream(XMLDocument.class.getResourceAsStream(file), mergePath);
	}

	/**
	 * Si el XML ya estaba cargado, fusiona su contenido con el pasado. Si no, carga el documento leyendo el stream.
	 *
	 * @param in
	 * @return
	 */
	public boolean addDocumentFromStream(InputStream in) {
		return addDocumentFromStream(in, null);
	}

	/**
	 * Si el XML ya estaba cargado, fusiona su contenido con el pasado. Si no, carga el documento leyendo el stream.
	 *
	 * @param in
	 * @param mergePath Nodo específico para fusionar el contenido de los nodos.
	 * @return
	 */
	public boolean addDocumentFromStream(InputStream in, String mergePath) {
		if (m_doc == null) {
			return load(in);
		} else {
			XMLDocument xmlTmp = new XMLDocument();
			if (!xmlTmp.load(in)) {
				return false;
			}
			if (!mergeXML(xmlTmp, mergePath)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Fusionar los documentos XML. Fusiona el contenido de todo el documento pasado como parámetro.
	 * @param xmlTmp
	 * @return
	 */
	public boolean mergeXML(XMLDocument xmlTmp) {
		return mergeXML(xmlTmp, null);
	}

	/**
	 * Fusionar los documentos XML. Fusiona el contenido de los nodos indicados por el segundo parámetro.
	 * @param xmlTmp
	 * @param path XPath al nodo a fusionar
	 * @return
	 */
	public synchronized boolean mergeXML(XMLDocument xmlTmp, String path) {
		try {
			if (xmlTmp == null) {
				return false;
			}

			if (path == null) {
				// With no path given, only children of /LabConfig are merged.
				path = s_defaultMergePath;
			}

			// Sacamos los nodos que podremos fusionar recursivamente
			List<Node> nodes = xmlTmp.getNodesByPath(path);
			if (nodes == null) {
				System.err.println("[XMLDocument.mergeXML()] Ningún nodo encontrado para fusionar (" + path + ")");
				return false;
			}

			int index = 0;
			for (int i = 0; i < nodes.size(); i++) {
				Node node = nodes.get(i);

				// Saltar nodos de texto entre elementos
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				} else {
					index++;
				}

				// Iniciamos la fusión del árbol XML
				String id = xmlTmp.getAttribute(node, "id");
				// Each top-level node is addressed by its id when it has one, otherwise by its
				// position. "/LabConfig" becomes "/LabConfig[1]" or "/LabConfig[@id=\"x\"]".
				String rootPath = path + "[" + (id == null ? index : "@id=\"" + id + "\"") + "]";
				mergeNode(node, rootPath);
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	/**
	 * Función privada para fusionar recursivamente los nodos.
	 *
	 * @param nodeTmp
	 * @param path
	 */
	private synchronized void mergeNode(Node nodeTmp, String path) {

		// Control flujo
		if (nodeTmp == null || path == null) {
			return;
		}

		// Obtenemos el nodo "origen" (el nuestro, al que queremos añadir lo que hay en nodeTmp (destino))
		// Este bloque de código busca el nodo "origen" en nuestra estructura de nodos que coincida con el path que nos
		// han pasado por parámetro, incluyendo el filtrado por atributos.
		// Un path válido podría ser, por ejemplo, /LabConfig/AudioSources/AudioSource[@uuid="f6f64288-7721-4b4c-a659-90ef4b8518bd"]
		List<Node> nodes = getNodesByPath(path);
		if (nodes == null || nodes.size() == 0) {
			// Si no existe la ruta pasada por parámetro, se añade el nodo completo bajo su nodo padre
			addNode(nodeTmp, path);
			return;
		} else if (nodes.size() > 1) {
			// If the path matches several nodes, merging would be ambiguous, so this branch is
			// skipped entirely.
			System.err.println("[XMLDocument.mergeNode()] El XPath ha encontrado más de un nodo en el origen (" + path + ")");
			return;
		}
		// Tenemos que hacer un cast previo (a Element) para conseguir añadir el atributo correctamente
		Element nodeThis = (Element) nodes.get(0);

		// Indicador si se ha de eliminar el nodo. Lo necesitamos porque no queremos duplicar la escritura del atributo
		boolean removeNode = false;

		// Comprobación de atributos antes de hacer nada
		NamedNodeMap attributes = nodeTmp.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				final Node attribute = attributes.item(i);

				// El id ya forma parte del path, no se fusiona como atributo
				if (attribute.getNodeName().equals("id")) {
					continue;
				}

				// Si el nodo tiene atributo ignorar fusionar, sino entramos a fondo con él
				if (attribute.getNodeName().equals("merge") && attribute.getNodeValue().equals("ignore")) {
					// merge="ignore" stops at once. This node's children are not merged, but
					// attributes copied earlier in this loop stay set.
					return;
				}
				// Eliminar atributos (nodes) de la fusión
				else if (attribute.getNodeName().equals("merge") && attribute.getNodeValue().equals("remove")) {
					// Podríamos eliminarlo ahora, pero tendríamos que hacer varios "return" y es más claro el 
					// código u omitir la escritura en las siguieentes partes si antes marcamos una variable.
					removeNode = true;
					// merge="remove" deletes our matching node further down. The incoming node's
					// remaining attributes and children are not applied.
					break;
				}
				// Eliminar atributos de la fusión (pero no el node)
				else if (attribute.getNodeName().equals("merge") && attribute.getNodeValue().startsWith("removeAttributes")) {
					// Preparar el formato del valor removeAttributes=att1;att2
					String[] aux = attribute.getNodeValue().split("=");
					if (aux.length == 2 && nodeThis.getAttributes() != null) {
						// Obtener todos los atributos a eliminar
						String[] attributesToRemove = aux[1].split(";");
						for (String attributeRemove : attributesToRemove) {
							try {
								// Removing an attribute our node does not have throws a
								// DOMException, which is swallowed.
								nodeThis.getAttributes().removeNamedItem(attributeRemove);
							} catch (Exception eximposible) {
								// No existe el atributo
							}
						}
					}
					// Terminar la comprobación de atributos
					break;
				}

				// Any other merge value is copied like a normal attribute. Existing attributes are
				// overwritten, and new ones are added.
				nodeThis.setAttribute(attribute.getNodeName(), attribute.getNodeValue());

				// Si tiene hijos no nos interesa leer el valor 'text' del TextNode => nodeName = #text
				if (!attribute.hasChildNodes()) {
					String text = attribute.getTextContent();
					// Si el valor es null saltamos a por el siguiente atributo
					if (text != null && !text.isEmpty()) {
						nodeThis.setTextContent(text.trim());
					}
				}
			}
		}

		// Si se marcó para eliminar, lo eliminamos y cortamos la llamada aquí (fin recursividad)
		if (removeNode) {
			Node parent = nodeThis.getParentNode();
			if (parent != null) {
				parent.removeChild(nodeThis);
			}
			return;
		}

		// Control flujo
		if (!nodeTmp.hasChildNodes()) {
			// Fin
			return;
		}

		// Recorrer los nodos hijo de este nodo
		HashMap<String, Integer> indexes = new HashMap<>();
		NodeList children = nodeTmp.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);

			// Ignorar nodos de tipo texto como saltos de línea, tabulados, etc
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			// Consultar en nuestro árbol si existe el nodo
			String childName = child.getNodeName();
			// Positions count only element siblings with the same name. For <A/><B/><A/>, the
			// second A gets index 2, not 3.
			int currentIndex = indexes.getOrDefault(childName, 0);
			currentIndex++;
			String childId = null;
			try {
				childId = child.getAttributes().getNamedItem("id").getNodeValue();
			} catch (Exception ignore) {}

			// Cadena para buscar el nodo en todo el XPath
			String id = childId == null ? String.valueOf(currentIndex) : "@id=\"" + childId + "\"";
			// Child paths use the same 1-based count per tag name that getNodesByPath applies.
			// Children with an id still advance the counter, so the third <Source> stays "[3]"
			// even when an earlier one was addressed by @id.
			String childPath = path + "/" + child.getNodeName() + "[" + id + "]"; 

			// Recursividad
			mergeNode(child, childPath);

			// Apuntar tipo de nodo
			indexes.put(childName, currentIndex);
		}
	}

	/**
	 * Añade el nodo indicado a nuestro árbol indicando su ruta en el XML.
	 *
	 * @param node Nodo a añadir
	 * @param path XPath donde debe estar ubicado el nodo
	 */
	private synchronized void addNode(Node node, String path) {
		try {
			// Truco para trabajar con el nodo en nuestro árbol
			Node nodeNew = m_doc.importNode(node, true);

			// Buscamos el nodo padre que debería estar
			String pathParent = path.substring(0, path.lastIndexOf("/"));
			List<Node> nodesIns = getNodesByPath(pathParent);
			if (nodesIns != null) {
				// Añadir hijo a nodo padre
				nodesIns.get(0).appendChild(nodeNew);
			} else {
				// Lo añadimos en root
				m_doc.appendChild(nodeNew);
			}
		} catch (Exception ex) {
			System.err.println("[XMLDocument.addNode()] No se puede añadir el nodo " + node.toString());
			ex.printStackTrace();
		}
	}

	public Document getDocument() {
		return m_doc;
	}

	public synchronized Object getElement(String xpath, QName type) {
		if (m_doc == null) {
			return null;
		}

		Object result = null;

		try {
			//Obtener string con XPATH
			XPathExpression xexpr = m_xpath.compile(xpath);

			//Evaluar
			if (xexpr.evaluate(m_doc, XPathConstants.NODE) != null) {
				result = xexpr.evaluate(m_doc, type);
			}

		} catch (Exception ex) {
			result = null;
		}

		return result;
	}

	public NodeList getNodeList(String xpath) {
		return (NodeList) getElement(xpath, XPathConstants.NODESET);
	}

	public String getString(String xpath) {
		return (String) getElement(xpath, XPathConstants.STRING);
	}

	public synchronized String getAttribute(NamedNodeMap attributes, String key) {
		try {
			if (attributes == null) {
				return null;
			}
			// A missing key makes getNamedItem return null, and the resulting NullPointerException
			// becomes a null result.
			return attributes.getNamedItem(key).getNodeValue();
		} catch (NullPointerException ex) {
			return null;
		}
	}

	/**
	 * Obtener un atributo determinado de un nodo específico
	 * @param node
	 * @param key
	 * @return
	 */
	public String getAttribute(Node node, String key) {
		return (node == null ? null : getAttribute(node.getAttributes(), key));
	}

	/**
	 * Obtener un atributo determinado de un nodo específico o un valor por defecto.
	 * @param node
	 * @param key
	 * @param defaultValue Valor por defecto para que no sea null 
	 * @return
	 */
	public String getAttribute(Node node, String key, String defaultValue) {
		// Unlike the two-argument overload, node must not be null here.
		String value = getAttribute(node.getAttributes(), key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * Listado de atributos de un nodo específico.
	 * @param node
	 * @return
	 */
	public synchronized Map<String, String> getAttributes(Node node) {
		Map<String, String> map = new LinkedHashMap<>();
		if (node == null) {
			return map;
		}
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null) {
			return map;
		}
		for (int i = 0; i < attributes.getLength(); i++) {
			Node item = attributes.item(i);
			String itemKey = item.getNodeName();
			try {
				String itemValue = item.getNodeValue();
				map.put(itemKey, itemValue);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return map;
	}

	public synchronized List<Node> getNodesByName(String name) {

		if (name == null) {
			throw new IllegalArgumentException("Name can not be null.");
		} else if (name.trim().isEmpty()) {
			throw new IllegalArgumentException("Name can not be empty.");
		}

		// Inicializamos el conjunto de nodos
		List<Node> list = new ArrayList<>();
		// Buscamos todos aquellos nodos que tengan el nombre pasado por parámetro
		NodeList nodes = m_doc.getElementsByTagName(name);
		// Control flujo
		if (nodes == null || nodes.getLength() == 0) {
			return list;
		}
		// Añadir todos los nodos encontrados con este nombre al conjunto de nodos para devolver
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(nodes.item(i));
		}

		return list;
	}

	public synchronized Node getNodeByNameAndId(String name, String id) {

		if (name == null) {
			throw new IllegalArgumentException("Name can not be null.");
		} else if (name.trim().isEmpty()) {
			throw new IllegalArgumentException("Name can not be empty.");
		} else if (id == null) {
			throw new IllegalArgumentException("Id can not be null.");
		}

		// Buscamos todos los nodos con este nombre
		List<Node> nodes = getNodesByName(name);
		for (Node node : nodes) {
			String idTmp = getAttribute(node, "id");
			// Only the first match in document order is returned.
			if (id.equals(idTmp)) {
				return node;
			}
		}

		return null;
	}

	public List<Node> getNodesByPath(String path) {
		return getNodesByPath(path, null);
	}

	/**
	 * Obtener la lista de nodos definidos por la ruta, filtrados opcionalmente por índice o por un atributo determinado. 
	 *
	 * @param path
	 * @param node
	 *
	 * @return
	 */
	public synchronized List<Node> getNodesByPath(String path, Node node) {

		// Control flujo
		if (m_doc == null) {
			throw new IllegalArgumentException("XML document is not loaded");
		} else if (path == null) {
			throw new IllegalArgumentException("Path can not be null.");
		} else if (path.trim().isEmpty()) {
			throw new IllegalArgumentException("Path can not be empty.");
		}

		// Inicializamos el nodo por el que empezamos a recorrer el árbol
		if (node == null) {
			node = m_doc;
		}

		// Inicializamos el conjunto de nodos
		List<Node> nodes = new ArrayList<>();

		// Empty pieces from leading, trailing or doubled slashes are dropped. "/LabConfig//Audio/"
		// becomes ["LabConfig", "Audio"].
		List<String> list = new ArrayList<>(Arrays.asList(path.split("/")));
		list.removeAll(Collections.singleton(""));

		// Obtenemos el índice
		String regex1 = "([^\\[\\]]+)\\[(\\d+)\\]";
		String regex2 = "([^\\[\\]]+)\\[@([0-9A-Za-z]+)=\"([^\"]+)\"\\]";
		String tag = list.remove(0);
		int index = -1;
		String attributeName = null;
		String attributeValue = null;
		// A segment may carry either a 1-based index, "Tag[2]", or one attribute filter,
		// "Tag[@name=\"value\"]". The attribute name is limited to letters and digits, and the
		// value may not contain quotes. Any other bracket form stays part of the tag and matches
		// nothing.
		if (tag.matches(regex1)) {
			// Sacamos el índice
			index = Integer.parseInt(tag.replaceAll(regex1, "$2"));
			// Preparamos el siguiente path
			tag = tag.replaceAll(regex1, "$1");
		} else if (tag.matches(regex2)) {
			// Atributo
			attributeName = tag.replaceAll(regex2, "$2");
			// Valor atributo
			attributeValue = tag.replaceAll(regex2, "$3");
			// Preparamos siguiente etiqueta
			tag = tag.replaceAll(regex2, "$1");
		}

		// En caso de tener más elementos en el path los concatenamos para recurrir al método inicial
		String nextPath = "";
		for (String str : list) {
			nextPath += ("/" + str);
		}

		int currentIndex = 0;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (child.getNodeName().equals(tag)) {
				currentIndex++;
				boolean isValid = true;
				// Si tiene índice lo validamos
				if (index > 0) {
					isValid &= (currentIndex == index);
				}
				// Si tiene atributo lo validamos
				if (attributeName != null && attributeValue != null) {
					isValid &= attributeValue.equals(getAttribute(child, attributeName));
				}
				if (isValid) {
					if (!nextPath.isEmpty()) {
						// With more segments left, only the first matching child is followed.
						// Matches under later siblings are never searched.
						return getNodesByPath(nextPath, child);
					} else {
						nodes.add(child);
					}
				}
			}
		}

		// This returns an empty list, never null, when nothing matches.
		return nodes;
	}

	public Node getNodeById(String path, String id) {
		return getNodeById(path, id, null);
	}

	/**
	 * Obtener el nodo definido por la ruta que ha de ser referenciado por un attributo determinado.
	 *
	 * @param path
	 * @param id
	 * @param node
	 * @return
	 */
	public synchronized Node getNodeById(String path, String id, Node node) {

		// Control flujo
		if (m_doc == null) {
			throw new IllegalArgumentException("XML document is not loaded");
		} else if (path == null) {
			throw new IllegalArgumentException("Path can not be null.");
		} else if (path.trim().isEmpty()) {
			throw new IllegalArgumentException("Path can not be empty.");
		} else if (id == null) {
			throw new IllegalArgumentException("Id can not be null.");
		}

		// Inicializamos el nodo por el que empezamos a recorrer el árbol
		if (node == null) {
			node = m_doc;
		}

		List<String> list = new ArrayList<>(Arrays.asList(path.split("/")));
		list.removeAll(Collections.singleton(""));

		// Segments here are plain tag names. Only the first element child with the matching name
		// is descended into, and the id is compared only at the last segment.
		String tag = list.remove(0);
		String nextPath = "";
		for (String str : list) {
			nextPath += ("/" + str);
		}

		Node nodeReturn = null;
		try {
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);

				// Control de flujo. Posible fallo del XML: Hay que revisar en detalle qué pasa con este nodo.
				if (child == null || !child.getNodeName().equals(tag)) {
					continue;
				}

				if (child.getNodeType() == Node.ELEMENT_NODE) {
					// Buscamos la siguiente
					if (!nextPath.isEmpty()) {
						return getNodeById(nextPath, id, child);
					}
					// Se ha encontrado
					try {
						// Elements without an id at the last level throw here and are passed over.
						String attr = child.getAttributes().getNamedItem("id").getNodeValue();
						if (attr.equals(id)) {
							return child;
						}
					} catch (NullPointerException ex) {
						System.out.println("aqui damos el pete");
					}
				}
			}
		} catch (Exception ex) {
			String message = "Error searching Node " + id + " in " + path + " from " + node.toString();
			System.err.println(message);
		}

		return nodeReturn;
	}

	public synchronized Node getChildById(Node node, String childName, String id) {
		if (node == null) {
			throw new IllegalArgumentException("Path can not be null.");
		} else if (id == null) {
			throw new IllegalArgumentException("Id can not be null.");
		}

		// Condición de parada
		if (node.getNodeName().equals(childName)) {
			String nodeId = getAttribute(node, "id");
			if (nodeId != null && nodeId.equals(id)) {
				return node;
			}
		}

		// Iniciar recursividad con los hijos
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Node nodeRet = getChildById(child, childName, id);
			if (nodeRet != null) {
				return nodeRet;
			}
		}

		return null;
	}
	
	
public synchronized boolean createNode(String path,String nodeValue) {
int index = path.lastIndexOf("/");
		
		if(index<0) {
			return false;
		}
		
		String parentPath =path.substring(0, index);
		String nodeChild =path.substring(index+1);
		
		//crear fabrica de generadores de objetos StAXWriter
		XMLOutputFactory factory=XMLOutputFactory.newInstance();
		try {
			//abrir un canal de escritura hacia el fichero
			XMLEventWriter eventWriter= factory.createXMLEventWriter(new FileOutputStream(filex),"UTF-8");
			
			
			//crear fabrica de eventos
			XMLEventFactory eventFactory= XMLEventFactory.newInstance();
			// DTD events are used to emit the raw newline and tab around the element, because they
			// are written out verbatim.
			DTD newDTD1= eventFactory.createDTD("\n");
			DTD newDTD2= eventFactory.createDTD("\t");
			StartElement newStartElement= eventFactory.createStartElement("", "", nodeChild);
			
			//escribir el nuevo nodo
			eventWriter.add(newDTD2);
			eventWriter.add(newStartElement);
			eventWriter.add(eventFactory.createCharacters(nodeValue));
			
			EndElement newEndElement= eventFactory.createEndElement("", "", nodeChild);
			eventWriter.add(newEndElement);
			eventWriter.add(newDTD1);
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (XMLStreamException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public synchronized boolean writeToFile(File _filex) {
		try {
			filex=_filex;
			//valida que se ha cargado algo
			if(m_doc == null) {
				System.err.println("no se ha cargado correctamente el contenido del xml");
				return false;
			}
			//optimiza la estrutura del documento eliminando los nodos de texto vacios
			m_doc.normalize();
			XPath xp= XPathFactory.newInstance().newXPath();
			NodeList nl = (NodeList)xp.evaluate("//text()[normalize-space()='']", m_doc, XPathConstants.NODESET);
			
			for (int i=0; i<nl.getLength(); ++i) {
				Node node=nl.item(i);
				node.getParentNode().removeChild(node);
			}
			//configuracion del escritor de archivos
			final int _indentNumber= 4;
			TransformerFactory tf= TransformerFactory.newInstance();
			// Indentation is requested both through the factory attribute and the xalan output
			// property, because transformer implementations honour different ones.
			tf.setAttribute("indent-number", _indentNumber);
			Transformer transformer= tf.newTransformer();
			
			//estilo base del fichero, en este caso indentacion de 4 espacios
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(_indentNumber));
			
			//canal de salida del fichero
			StreamResult result= new StreamResult(_filex);
			
			//tranformar el resultado de la lectura con el nuevo estilo y escribir en el fichero destino
			transformer.transform(new DOMSource(m_doc), result);
			
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			System.err.println("Error al escribir en el fichero xml");
			return false;
		} catch (TransformerException e) {
			e.printStackTrace();
			System.out.println("Error al escribir en el fichero xml");
			return false;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			System.out.println("Error en consulta XPath");
			return false;
		}
return true;
	}

	/**
	 * Comprobar que dos documentos XML son iguales.
	 * @param obj
	 * @return
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof XMLDocument) {
			final XMLDocument doc = (XMLDocument) obj;
			// Comparison is deep and structural via isEqualNode. Two instances with nothing loaded
			// are never equal.
			if (doc.getDocument() != null && m_doc != null) {
				return (doc.getDocument().isEqualNode(m_doc));
			}
		}
		return false;
	}

	@Override
	public String toString() {
		if (m_doc == null) {
			return "";
		}
		// If the transform fails, the DOM's own toString is returned instead of XML text.
		String result = m_doc.toString();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			//initialize StreamResult with a StringWriter to get the XML as text
			StreamResult resultStr = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(m_doc);
			transformer.transform(source, resultStr);
			result = resultStr.getWriter().toString();
		} catch (TransformerException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Metodo para escapear XML en Java
	 * @param text
	 * @return Escapeo XML de la cadena de texto
	 */
	public static String escapeString(String text) {
		String result = "";
		StringBuilder builder = new StringBuilder();

		// Initialize StringCharacterIterator with input string
		StringCharacterIterator iterator = new StringCharacterIterator(text);

		// Get first character
		char ch = iterator.current();

		// Process input string until end is reached
		while (ch != CharacterIterator.DONE) {

			// Each character is handled once, so the "&amp;" output is never escaped again. "a<b &
			// 'c'" becomes "a&lt;b &amp; &#039;c&#039;".
			if (ch == '<') {
				builder.append("&lt;");
			} else if (ch == '>') {
				builder.append("&gt;");
			} else if (ch == '\"') {
				builder.append("&quot;");
			} else if (ch == '\'') {
				builder.append("&#039;");
			} else if (ch == '&') {
				builder.append("&amp;");
			} else {
				builder.append(ch);
			}

			// Get next character
			ch = iterator.next();
		}

		// Get escaped XML text from string builder
		result = builder.toString();

		return result;
	}
}
