package com.allerel.utils.utils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stax.StAXSource;

import org.w3c.dom.Document;

/**
 * Convierte un documento leído con StAX en un documento DOM.
 */
public class DOMConverter {

	/**
	 * Construye un documento DOM con el contenido del lector.
	 * @param reader Lector StAX situado al principio del documento; it is read to its end.
	 * @param builder Crea el documento vacío que se llena.
	 * @return El documento construido.
	 */
	public Document buildDocument(XMLStreamReader reader, DocumentBuilder builder) throws TransformerException {
		Document doc = builder.newDocument();
		// The identity transform copies the StAX events into the DOM tree.
		TransformerFactory.newInstance().newTransformer().transform(new StAXSource(reader), new DOMResult(doc));
		return doc;
	}

}
