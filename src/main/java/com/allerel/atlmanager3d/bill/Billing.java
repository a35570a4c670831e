package com.allerel.atlmanager3d.bill;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Sends a LAC with the account credentials by POST to the billing URL. Returns the XML reply or a
 * total worked out from it. Failures are printed to System.err and reported as null, false or 0
 * rather than thrown.
 */
public class Billing {
	
	/**
	 * URL del sistema de facturación
	 */
	private String m_billingUrl;
	
	/**
	 * Usuario para el sistema de facturación
	 */
	private String m_user;
	
	/**
	 * Contraseña para el sistema de facturación
	 */
	private String m_pass;
	
	
	/**
	 * Constructor de clase
	 * 
	 * @param billingURL URL a la que enviar las peticiones cambiándole el parámetro "lac"
	 * 	con el contenido del LAC. La URL debe ser solicitada por POST.
	 * @param user usuario
	 * @param pass contraseña
	 * 
	 * @throws IllegalArgumentException si billingURL, user o pass son nulos
	 */
	public Billing( String billingURL, String user, String pass ) {
		if ( billingURL == null )
			throw new IllegalArgumentException( "billingURL must not be null" );
		if ( user == null )
			throw new IllegalArgumentException( "user must not be null" );
		if ( pass == null )
			throw new IllegalArgumentException( "pass must not be null" );
		m_billingUrl = billingURL;
		m_user = user;
		m_pass = pass;
	}
	
	
	/**
	 * Recoge la respuesta del fichero de facturación para lac y la devuelve en forma de cadena
	 * 
	 * @param lacFile fichero LAC para el que generar el fichero de facturación
	 * @return la cadena de texto con el fichero de facturación (formato XML) o null si ha habido algún error
	 */
	public String getXML( final File lacFile ) {
		String lac = "";
		// Lines are rejoined with "\n" plus a trailing "\n", so the text sent may differ from the
		// file in its line endings.
		try ( BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( lacFile ), Charset.forName( "UTF-8" ) ) ) ) {
			Exception excp = null;
			String sLine;
			while ( ( sLine = br.readLine() ) != null ) {
				lac += sLine + "\n";
			}
		}
		catch ( FileNotFoundException e ) {
			System.err.println( "No se encuentra el fichero LAC: " + e.getMessage() );
			// Returning null here means no request is sent.
			return null;
		}
		catch ( IOException e ) {
			System.err.println( "Error de lectura del fichero LAC: " + e.getMessage() );
			return null;
		}
		return getXML( lac );	
	}
	
	
	/**
	 * Recoge la respuesta del fichero de facturación para lac y la devuelve en forma de cadena
	 * 
	 * @param lac cadena de caracteres que contiene el LAC
	 * @return
	 */
	public String getXML( final String lac ) {
		String response = "";
		HttpURLConnection conn = null;
		BufferedReader rd = null;
		try {
			URL url = new URL( m_billingUrl );
			String postData = "";
			// Credentials and LAC are form-encoded as UTF-8. Content-length must be the byte
			// count, not the character count, because non-ASCII characters take several bytes.
			postData = "u=" + URLEncoder.encode( m_user, "UTF-8" ) +
				"&p=" + URLEncoder.encode( m_pass, "UTF-8" ) +
				"&lac=" + URLEncoder.encode( lac, "UTF-8" );
			byte[] postDataBytes = postData.getBytes( "UTF-8" );
	        conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod( "POST" );
	        conn.setDoOutput( true );
	        conn.setRequestProperty( "charset", "UTF-8" );
	        conn.setRequestProperty( "Content-length", String.valueOf( postDataBytes.length ) );
	        conn.getOutputStream().write( postDataBytes );
	        conn.getOutputStream().close();
	        
	        // getInputStream throws IOException for HTTP error statuses, which ends in the catch
	        // below and returns null.
	        rd = new BufferedReader( new InputStreamReader( conn.getInputStream(), "UTF-8" ) );
	        String line;
	        StringBuilder recibidoTextBuilder = new StringBuilder();
	        while ( ( line = rd.readLine() ) != null ) {
	        	recibidoTextBuilder.append( line + "\n" );
	        }
	        // A reply with no lines at all is treated as a failure.
	        if ( recibidoTextBuilder.length() > 0 ) {
	        	response = recibidoTextBuilder.toString();
	        }
	        else {
	        	System.err.println( "Respuesta del servidor vacía" );
				return null;
	        }
		} catch (IOException e) {
			System.err.println( "Error de comunicación con el servidor: " + e.getMessage() );
			return null;
		}
		finally {
			// Closing and disconnecting run on every path. Their errors are ignored so they cannot
			// replace the result.
			if ( rd != null ) {
				try {
					rd.close();
				} catch ( Exception e ) {}
			}
			if ( conn != null ) {
				try {
					conn.disconnect();
				} catch ( Exception e ) {}
			}
		}
		
		return response;
	}
	
	/**
	 * Genera el fichero de facturación
	 * 
	 * @param lacFile fichero (debe ser el LAC idéntico al enviado a la impresora)
	 * @param billFile fichero donde se escribirá la respuesta de facturación (existente o que se creará)
	 * @return true si todo ha ido bien, false si ha habido algún error (ver consola)
	 */
	public boolean saveXML( final File lacFile, final File billFile ) {
		// A failed request yields null, which saveStringToFile turns into false without touching
		// billFile.
		String response = getXML( lacFile );
		return saveStringToFile( response, billFile );
	}
	
	
	/**
	 * Genera el fichero de facturación
	 * 
	 * @param lac cadena de caracteres con el LAC
	 * @param billFile fichero donde se escribirá la respuesta de facturación (existente o que se creará)
	 * @return true si todo ha ido bien, false si ha habido algún error (ver consola)
	 */
	public boolean saveXML( final String lac, final File billFile ) {
		String response = getXML( lac );
		return saveStringToFile( response, billFile );
	}
	
	
	/**
	 * Guarda la cadena text en el fichero file
	 * 
	 * @param text texto a guardar
	 * @param file fichero donde guardarlo
	 * @return
	 */
	private boolean saveStringToFile( String text, File file ) {
		// The text check comes first, so a failed request returns false even when file is null.
		if ( text == null )
			return false;
		if ( file == null )
			throw new IllegalArgumentException( "file must not be null" );
		// FileOutputStream truncates an existing file before the new text is written.
		try ( BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( file ), Charset.forName( "UTF-8" ) ) ) ) {
			writer.write( text );
		}
		catch ( FileNotFoundException fne ) {
			System.err.println( "Invalid file " + file.getAbsolutePath() + ": " + fne.getMessage() );
    		return false;
		}
		catch ( IOException ioe ) {
			System.err.println( "I/O Error writing to " + file.getAbsolutePath() + ": " + ioe.getMessage() );
    		return false;
		}
		return true;
	}
	
	
	/**
	 * Devuelve el importe total de factura.
	 * 
	 * Si hay algún problema se devuelve cero.
	 * 
	 * @param lac LAC generado por la impresora (sin ninguna modificación)
	 * 
	 * @return
	 */
	public double getTotal( String lac ) {
		// Every failure returns 0, so callers cannot tell an error from a bill that really totals
		// zero.
		if ( lac == null ) {
			System.err.println( "Error en el contenido del LAC" );
			return 0d;
		}
		
		double netoTotal = 0d;
		double gastosEnvio = 0d;
		double ivaTotal = 0d;
		double gastosEnvioIva = 0d;
		
		Exception parseException = null;
		try {
			// Facturación
			URL url = new URL( m_billingUrl );
			String postData = "";
			postData = "u=" + URLEncoder.encode( m_user, "UTF-8" ) +
				"&p=" + URLEncoder.encode( m_pass, "UTF-8" ) +
				"&lac=" + URLEncoder.encode( lac, "UTF-8" );
			byte[] postDataBytes = postData.getBytes( "UTF-8" );
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod( "POST" );
	        conn.setDoOutput( true );
	        conn.setRequestProperty( "charset", "UTF-8" );
	        conn.setRequestProperty( "Content-length", String.valueOf( postDataBytes.length ) );
	        conn.getOutputStream().write( postDataBytes );
	        conn.getOutputStream().close();
	        
	        // Cargar respuesta XML en un nuevo documento XML
	        XMLDocument doc = new XMLDocument();
	        // The reply is parsed straight from the stream, so its text is not kept as in getXML.
	        boolean resp = doc.load( conn.getInputStream() );
	        if ( ! resp ) {
	        	System.err.println( "Fichero de facturación incorrecto. " );
	        	return 0d;
	        }
	        
	        // Comprobar errores
	        List<Node> errorNodes = doc.getNodesByPath( "/Bill/Errors/Error" );
	        
	        // Any Error node in the reply makes the whole total 0.
	        if ( ! errorNodes.isEmpty() && errorNodes.size() > 0 ) {
				return 0d;
	        }
	        
	        //---- Lineas de factura ----
	        
	        List<Node> lines = doc.getNodesByPath( "/Bill/Lines/Line" );

	        BillLine line = null;
	        for ( Node lineNode : lines ) { // Coger todas las lineas
	        	// procesar cada línea
	        	try {
	            	line = null;
	            	// A missing or non-numeric productIndex throws and makes the total 0. When
	            	// packIndex is present it replaces productIndex, and the index is used only in
	            	// the debug output.
	            	String _pindex = doc.getAttribute( lineNode, "productIndex" );
	            	int prodindex = Integer.parseInt( _pindex );
	            	_pindex = doc.getAttribute( lineNode, "packIndex" );
	            	if ( _pindex != null )
	            		prodindex = Integer.parseInt( _pindex);
	            	
	            	
	            	// código
	            	Node node = (Node) doc.getNodesByPath( "/Code", lineNode ).get( 0 );
	            	String productId = node.getTextContent();
	            	
	            	line = new BillLine( productId );
	            	
	            	// descripción
	            	String productDescription = ((Node) doc.getNodesByPath( "/Description", lineNode ).get( 0 )).getTextContent();
	            	line.setDescription( productDescription );
	            	
	            	// cantidad
	            	double quantity = Double.parseDouble( ((Node) doc.getNodesByPath( "/Quantity", lineNode ).get( 0 )).getTextContent().trim() );
	            	// Quantity is rounded to whole units. A value that rounds to 0 or less leaves
	            	// the default quantity of 1.
	            	line.setQuantity( (int) Math.round( quantity ) );

	            	// descuento
	            	double discount = Double.parseDouble( ((Node) doc.getNodesByPath( "/Discount", lineNode ).get( 0 )).getTextContent().trim() );
	            	line.setDiscount( discount );
	            	
	            	// precio unitario sin IVA (€)
	            	double unitPrice = Double.parseDouble( ((Node) doc.getNodesByPath( "/UnitPrice", lineNode ).get( 0 )).getTextContent().trim() );
	            	line.setPrice( unitPrice );
	            	
	            	// tasa iva (%)
	            	double vat = Double.parseDouble( ((Node) doc.getNodesByPath( "/IVA", lineNode ).get( 0 )).getTextContent().trim() );
	            	line.setVat( vat );
	            		        		
	        		netoTotal += line.getTotalPrice();
	            	ivaTotal += line.getVatPrice();
	            	System.out.println( "[DEBUG] billing product " + prodindex + ": (" + productId + ") " +
	            		(int)quantity + " x " + productDescription + " (" + unitPrice + "\u20ac)"  );
	            	
	        	}
	        	catch ( Exception e ) {
	        		// One malformed line discards the whole bill rather than being skipped.
	        		System.err.println( "Excepción procesando línea de facturación: " + e.getMessage() );
	        		return 0d;
	        	}
	        }
	        
	        //---- Fin lineas de factura ----
	        
            // ---- Merchandising discounts ----
	        
            double descuentoNeto = 0d;
            double descuentoIva = 0d;
            
            List<Node> promotions = doc.getNodesByPath( "/Bill/Promotions/Promotion" );
            for ( Node prom : promotions ) {
            	// Fill data
            	try {
            		PromotionLine pline = new PromotionLine();
                	// prod index
            		int index = Integer.parseInt( prom.getAttributes().getNamedItem( "productIndex" ).getNodeValue() );
                	pline.setProduct( index );
                	
                	// description
                	String description = ((Node) doc.getNodesByPath( "/Description", prom ).get( 0 )).getTextContent();
                	pline.setDescription( description );
                	
            		// code
                	String code = ((Node) doc.getNodesByPath( "/Code", prom ).get( 0 )).getTextContent();
            		pline.setCode( code );
            		
            		// amount
                	String text = ((Node) doc.getNodesByPath( "/Amount", prom ).get( 0 )).getTextContent();
                	pline.setAmount( Double.parseDouble( text ) );
                	
            		// IVA
                	text = ((Node) doc.getNodesByPath( "/IVA", prom ).get( 0 )).getTextContent();
                	pline.setVat( Double.parseDouble( text ) );

                	// A promotion's amount is subtracted from the net total and its VAT share from
                	// the VAT total: 5 at 21% removes 5 and 1.05.
                	descuentoNeto += pline.getAmount();
                	descuentoIva += pline.getAmount() * pline.getVat() / 100;
            	}
            	catch ( Exception e ) {
            		System.err.println( "[CartView.launchPriceUpdatingThread] Error analizando descuento promocional: " + e.getMessage() );
            		return 0d;
            	}
            }
	        
            // ---- Delivery Costs ----
	        
            try {
                // If either delivery value is missing, earlier values stay. With no cost, delivery
                // adds 0; a cost without a VAT rate is added untaxed.
                gastosEnvio = Double.parseDouble( ((Node) doc.getNodesByPath( "/Bill/Delivery/DeliveryCost" ).get( 0 )).getTextContent() );
                gastosEnvioIva = Double.parseDouble( ((Node) doc.getNodesByPath( "/Bill/Delivery/DeliveryVAT" ).get( 0 )).getTextContent() );
            }
            catch ( Exception e ) {
            	System.err.println( "Excepción recuperando gastos de envío" );
            }
            
            // ---- END Delivery Costs ----
            
            // END Merchandising discounts
            
            netoTotal -= descuentoNeto;
            ivaTotal -= descuentoIva;
	        
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return 0d;
		}
		// Promotions may exceed the lines, so negative totals are clamped to 0, but delivery is
		// still added afterwards.
		if ( netoTotal < 0 )
			netoTotal = 0d;
		if ( ivaTotal < 0 )
			ivaTotal = 0d;
		
		// Example: net 24, VAT 5.04 and delivery 4 at 21% give 24 + 4 + 5.04 + 0.84 = 33.88.
		return netoTotal + gastosEnvio + ivaTotal + gastosEnvio*gastosEnvioIva/100;
	}
	
}
