package com.allerel.atlorder.order;

import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import com.allerel.jcms.jcms.IccProfile;
import com.allerel.jcms.jcms.IccTransformer;
import com.allerel.jcms.jcms.JCMSException;
import com.allerel.utils.imaging.AWTUtils;
import com.allerel.utils.imaging.ImageMetadata;
import com.allerel.utils.imaging.ImageUtils;
import com.allerel.utils.imaging.JPEGMetadata;
import com.allerel.utils.utils.DateUtils;
import com.allerel.utils.utils.FileUtils;
import com.allerel.utils.utils.IniParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javafx.geometry.Rectangle2D;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.imgscalr.Scalr;

/**
 * In-memory form of a .template INI file. It holds the mask size, margins and preview offsets in
 * mm and the items grouped by type. It renders the template to an image and writes it back as INI.
 */
public class Template {
	
	public static final String CLASS_3D = "ALBUM3D";
	
	public static final int ITEM_TYPE_IMAGE = 0;
	public static final int ITEM_TYPE_TEXT = 1;
	public static final int ITEM_TYPE_FILES = 2;
	public static final int ITEM_TYPE_QRCODE = 3;
	public static final int ITEM_TYPE_CALENDAR_YEAR = 4;
	public static final int ITEM_TYPE_CALENDAR_MONTH = 5;
	
	/**
	 * Indexes must match the ITEM_TYPE_* constants, and m_items holds one vector per entry in this
	 * order. Sections are matched by substring, so an id contained in another section name would
	 * load that section under both types.
	 */
	public static final String[] TYPE_IDS = { "IMAGE", "TEXT", "FILES", "QRCODE", 
											  "CALENDAR_YEAR", "CALENDAR_MONTH" };
	
	public static final String[] IMAGE3D_EXTENSIONS = { "*.jpg", "*.jpeg" };
	public static final String[] VIDEO3D_EXTENSIONS = { "*.avi", "*.mp4", "*.wmv" };
	
	public static final String tmpl_folder = System.getProperty("java.io.tmpdir") 
											+ File.separator + ".atlm_templates" + File.separator;
	
	public static final String FILES_IMAGES = "IMAGE";
	public static final String FILES_VIDEOS = "VIDEO";
	
	// Sufijos del nombre de los campos LAC
	public static final String LAC_TEMPLATE_NAME_SUFFIX = "_NAME";
	public static final String LAC_MASK_ID_SUFFIX = "_MASK_ID";
	public static final String LAC_TEXT_COUNT_SUFFIX = "_TEXT_COUNT";
	
	// Nombres de ficheros
	public static final String PREVIEW_FILE_SUFFIX = "__PREVIEW.png";
	public static final String PREVIEW_TRANSPARENT_FILE_SUFFIX = "__PREVIEW_TRANSPARENT.png";
	public static final String PREVIEW_TINT_FILE_SUFFIX = "__PREVIEW_TINT.png";
	public static final String PRINT_FILE_SUFFIX = "__PRINT.png";
	public static final String TEXTSLAYER_FILE_SUFFIX = "__TEXTS-LAYER.png";
	public static final String ORDERING_FILE_SUFFIX = "ordering.ini";
	
	public static final int IMG_HR = 254;
	public static final int IMG_MR = 100;
	public static final int IMG_LR = 55;
	
	public static final String LOWERCASE = "lowercase";
	public static final String UPPERCASE = "uppercase";
	public static final String CAPITALS = "capitals";
	
	private static final int THUMB_SIZE = 250;
	/**
	 * 254 dpi is exactly 10 px per mm (254/25.4), which loadMask also assumes when it derives mm
	 * from pixels.
	 */
	private static final int DPI = 254; // Resolución de impresión por defecto
	private static final float JPEG_QUALITY = 1f; // Calidad de compresión por defecto de JPG's
	private static final float FULL_TEMPLATE_PERCENT = 0.7f;
	
	public String m_id = null;
	private String m_templatePath = null; // Path al fichero .template
	private File m_templateFile = null; // Fichero del template (no tiene porqué existir)
	private String m_maskByIdPath = null;
	
	private String m_maskTypeId = null;
	private String m_maskTypeName = null;
	private File m_maskFile = null;
	private File m_baseLayerFile = null;
	private boolean m_maskMulti = false;
	private boolean m_highResMaskMissing = false;
	
	private String m_className = null;
	private String m_classId = null;
	private String m_previewVideo = null;
	
	/**
	 * The outer vector always has TYPE_IDS.length entries, indexed by ITEM_TYPE_*; the per-type
	 * getters rely on this.
	 */
	private Vector<Vector<TemplateItem>> m_items = null;
	
	private String m_lastError = null;
	
	private float m_maskWidth = 0f, m_maskHeight = 0f; // Tamaño del fondo (NO wrap_content) en mm
	
	private float m_maskMarginTop = 0f, m_maskMarginRight = 0f, m_maskMarginBottom = 0f, m_maskMarginLeft = 0f; // Offsets en mm
	
	private float m_maskPreviewX = 0f, m_maskPreviewY = 0f, m_maskPreviewWidth = 0f, m_maskPreviewHeight = 0f; // Offsets de la imagen previsualizada en mm (opcional)

	private String m_maskName = null;
	private boolean m_maskLoaded = false;
	private BufferedImage m_maskImage = null; // Imagen con la máscara de la plantilla
	
	private boolean m_isTintable = false;
	private RGB m_tintColor = null;
	private boolean m_textsAllowed = true;
	
	private String m_baseLayerId = null;
	
	private boolean m_incompleteAllowed = false;
	private boolean m_cropBeforeRotation = false;
	
	/**
	 * Shared by all instances. If it is unset or the font file is absent, setFont falls back to a
	 * system font.
	 */
	private static String s_fontsPath;

	/**
	 * -1 means no print position; getPrintFileName then adds no numeric prefix.
	 */
	private int m_index = -1;
	
	private int m_copies = 1;

	
	/**
	 * Constructor que define el objeto a partir del tipo de máscara.
	 * @param maskTypeId
	 * @param maskTypeName
	 */
	public Template( String maskTypeId, String maskTypeName ) {
		
		this.m_maskTypeId = maskTypeId;
		this.m_maskTypeName = maskTypeName;
	}
	
	
	/**
	 * Determina el fichero de plantilla.
	 * @param file
	 */
	public Template( File file ) { this( file, null ); }
	
	/**
	 * A PNG with the template's base name next to it becomes the mask. The item vectors are
	 * created here so the getters work before load.
	 */
	public Template( File file, String maskByIdPath ) {
		if( file == null )
			throw new IllegalArgumentException();
		setM_templateFile(file);
		this.setM_templatePath(file.getAbsolutePath());
		
		this.m_maskByIdPath = maskByIdPath;
		
		// Comprobar si tiene fichero de máscara asociado
		File mask = new File( FileUtils.removeExtension(getM_templateFile().getAbsolutePath()) + ".png" );
		if( mask.isFile() ) m_maskFile = mask;
		
		this.m_items = new Vector<Vector<TemplateItem>>();
		for( int i = 0; i < TYPE_IDS.length; i++ )
			m_items.add( new Vector<TemplateItem>() );
	}

	
	/**
	 * Obtiene las propiedades del objeto plantilla a partir de un fichero .template con formato INI.
	 * @return
	 */
	public boolean load() {
		if( getM_templateFile() == null ) {
			m_lastError = "No se ha especificado el fichero de plantilla.";
			return false;
		}
		if( !getM_templateFile().isFile() ) {
			m_lastError = "Fichero de plantilla no encontrado: " + getM_templateFile().getAbsolutePath();
			return false;
		}
		return load(getM_templateFile().getAbsolutePath());
	}
	
	
	/**
	 * Obtiene las propiedades del objeto plantilla (sin validar) a partir de un fichero .template con formato INI.
	 * @param filepath
	 * @return
	 */
	public boolean load( String filepath ) {

		try {
			IniParser template = new IniParser( filepath );
			
			// Items are rebuilt from scratch, so calling load again does not duplicate them.
			m_items = new Vector<Vector<TemplateItem>>();
			for( int i = 0; i < TYPE_IDS.length; i++ )
				m_items.add( new Vector<TemplateItem>() );
			
			// Cargar los ítems de cada tipo
			loadItems( template, ITEM_TYPE_IMAGE );
			loadItems( template, ITEM_TYPE_TEXT );
			loadItems( template, ITEM_TYPE_FILES );
			loadItems( template, ITEM_TYPE_QRCODE );
			loadItems( template, ITEM_TYPE_CALENDAR_YEAR );
			loadItems( template, ITEM_TYPE_CALENDAR_MONTH );
			
			// Cargar textos desde fichero .ini asociado, si existe
			loadItemData();
			
			//Formato LAC: 'mask_id'
			this.m_id = template.getString( "MASK", "MASK_ID" );
			
			// Capa base
			this.m_baseLayerId = template.getString( "MASK", "BASE_LAYER" );
			
			// Verificar validez del Id
			if( m_id != null && m_maskByIdPath != null ) {
				// An empty id clears any mask found by the constructor. This check only runs when
				// maskByIdPath is given.
				if( m_id.isEmpty() ) {
					m_id = null;
					m_maskFile = null;
				}
				else {
					m_maskFile = new File( m_maskByIdPath + "/" + m_id + ".png" );
				}

				if( m_baseLayerId != null )
						m_baseLayerFile = new File( m_maskByIdPath + "/" + m_baseLayerId + ".png" );
			}
			
			// Comprobar si hay fichero de máscara asociado
			m_maskName = template.getString( "MASK", "MASK_NAME" );
			// MASK_NAME overrides any mask chosen above and is resolved relative to the template's
			// folder.
			if( m_maskName != null ) m_maskFile = new File( getM_templateFile().getParent() + "/" + m_maskName );
			
			// Formato LAC: 'mask 3d_type'
			this.m_maskTypeId = template.getString( "MASK", "MASK_TYPEID" );
			
			// Formato LAC: 'gtype RD descr2'
			this.m_maskTypeName = template.getString( "MASK", "MASK_TYPENAME" );
			
			// 'mask_multi' (máscara única con múltiples recortes)
			this.m_maskMulti = template.getString( "MASK", "MASK_MULTI", "0" ).equals( "1" );
			
			this.m_maskWidth = Float.parseFloat( template.getString( "MASK", "MASK_W", "0" ) );
			this.m_maskHeight = Float.parseFloat( template.getString( "MASK", "MASK_H", "0" ) );
			
			m_maskMarginTop = Float.parseFloat( template.getString( "MASK", "MASK_MARGIN_TOP", "0" ) );
			m_maskMarginRight = Float.parseFloat( template.getString( "MASK", "MASK_MARGIN_RIGHT", "0" ) );
			m_maskMarginBottom = Float.parseFloat( template.getString( "MASK", "MASK_MARGIN_BOTTOM", "0" ) );
			m_maskMarginLeft = Float.parseFloat( template.getString( "MASK", "MASK_MARGIN_LEFT", "0" ) );
			
			// Datos de la imagen previsualizada (opcional)
			m_maskPreviewX = Float.parseFloat( template.getString( "MASK", "MASK_PREVIEW_X", Float.toString(m_maskMarginLeft) ) );
			m_maskPreviewY = Float.parseFloat( template.getString( "MASK", "MASK_PREVIEW_Y" , Float.toString(m_maskMarginTop) ) );
			m_maskPreviewWidth = Float.parseFloat( template.getString( "MASK", "MASK_PREVIEW_W" , Float.toString(m_maskWidth - (m_maskMarginLeft + m_maskMarginRight)) ) );
			m_maskPreviewHeight = Float.parseFloat( template.getString( "MASK", "MASK_PREVIEW_H" , Float.toString(m_maskHeight - (m_maskMarginTop + m_maskMarginBottom)) ) );
			
			// A missing size fails the load, but the items and mask fields set above are kept.
			if( this.m_maskWidth == 0f || this.m_maskHeight == 0f ) {
				this.m_lastError = "No se ha especificado el tamaño de la máscara en el fichero de plantilla " + getM_templateFile().getAbsolutePath();
				return false;
			}
			
			// parseBoolean accepts only "true" in any case, so any other TEXTS_ALLOWED value,
			// including a typo, disables texts.
			this.m_isTintable = Boolean.parseBoolean( template.getString( "MASK", "TINTABLE", "false" ) );
			this.m_textsAllowed = Boolean.parseBoolean( template.getString( "MASK", "TEXTS_ALLOWED", "true" ) );
			
			this.m_incompleteAllowed = Boolean.parseBoolean( template.getString( "MASK", "INCOMPLETE_ALLOWED", "false" ) );
			
			this.m_className = template.getString( "CLASS", "CLASS_NAME" );
			this.m_classId = template.getString( "CLASS", "CLASS_ID" );
			this.m_previewVideo = template.getString( "CLASS", "CLASS_PREVIEW" );
			
			return true;
		}
		catch( FileNotFoundException nfe ) {
			this.m_lastError = "Fichero de plantilla no encontrado: " + filepath;
			return false;
		}
		catch( IOException ioe ) {
			this.m_lastError = "Error de lectura del fichero de plantilla: " + filepath;
			return false;
		}
		catch( NumberFormatException nfe ) {
			this.m_lastError = "Parámetro numérico incorrecto en la plantilla: " + filepath;
			return false;
		}
		catch( NullPointerException npe ) {
			npe.printStackTrace();
			this.m_lastError = "Plantilla inválida (" + filepath + "): " + npe.getMessage();
			return false;
		}
		catch( Exception e ) {
			e.printStackTrace();
			this.m_lastError = "Error al cargar plantilla: " + e.getMessage();
			return false;
		}
	}
	
	
	/**
	 * Cargar un conjunto de elementos de determinado tipo.
	 * @param ini
	 * @param itemType
	 */
	private void loadItems( IniParser ini, int itemType ) {
		
		if( itemType < 0 || itemType >= TYPE_IDS.length ) {
			System.err.println( "Tipo desconocido: " + itemType );
			return;
		}
		
		String type_id = TYPE_IDS[itemType];
		
		// Recorrer las secciones del fichero
		for( Iterator<String> sections = ini.getSections(); sections.hasNext(); ) {
			
			String section = sections.next();
			
			// Sólo procesar el tipo indicado
			if( !section.contains( type_id ) ) continue;
			
			// This runs for every section of every type, so any section with prefixed rotation or
			// crop keys turns on crop recalculation for all image items.
			detectCropBeforeRotation( ini, section );
			
			String name = readItemValue(ini, section, "NAME", "");
			String assoc = readItemValue( ini, section, "TYPE", null );
			String minAssoc = readItemValue( ini, section, "MINFILES", "0" );
			String maxAssoc = readItemValue( ini, section, "MAXFILES", "0" );
			float x = Float.parseFloat (readItemValue( ini, section, "X", "0" ));
			float y = Float.parseFloat( readItemValue( ini, section, "Y", "0" ));
			float w = Float.parseFloat( readItemValue( ini, section, "W", "0" ));
			float h = Float.parseFloat( readItemValue( ini, section, "H", "0" ));
			String sRotation = readItemValue( ini, section, "IMAGE_ROTATION", null );
			double rotation = sRotation != null? Double.parseDouble(sRotation) : 0.0;
			int crop_x = Integer.parseInt( readItemValue( ini, section, "CROP_X", "0" ));
			int crop_y = Integer.parseInt( readItemValue( ini, section, "CROP_Y", "0" ));
			int crop_w = Integer.parseInt( readItemValue( ini, section, "CROP_W", "0" ));
			int crop_h = Integer.parseInt( readItemValue( ini, section, "CROP_H", "0" ));
			
			// Fuente
			String font = readItemValue( ini, section, "FONT", null );
			// Each attribute has two spellings, and the first one found wins. FONT_STYLE defaults
			// to "0", so the style is never null.
			if( font == null ) font = readItemValue( ini, section, "FONT_NAME", null );
			String fontSize = readItemValue( ini, section, "SIZE", null );
			if( fontSize == null ) fontSize = readItemValue( ini, section, "FONT_SIZE", null );
			String fontStyle = readItemValue( ini, section, "STYLE", null );
			if( fontStyle == null ) fontStyle = readItemValue( ini, section, "FONT_STYLE", "0" );
			String fixedFont = readItemValue( ini, section, "FIXEDFONT", null );
			
			// Color
			String fontColor = readItemValue( ini, section, "COLOR", null );
			String fixedColor = readItemValue( ini, section, "FIXEDCOLOR", "false" );
			
			// Alineación
			String fontAlign = readItemValue( ini, section, "FONTALIGN", null ); 
			
			float nodeRotation = Float.parseFloat( readItemValue( ini, section, "ROTATION", "0" ));
			
			// Orientación del texto
			String orientation = readItemValue( ini, section, "ORIENTATION", "" );
			
			// Texto curvo
			boolean isCurved = Boolean.parseBoolean( readItemValue( ini, section, "CURVED", "false" ));
			Double radius = Double.parseDouble( readItemValue( ini, section, "CURVED_RADIUS", "50" ));
			boolean clockwise = Boolean.parseBoolean( readItemValue( ini, section, "CURVED_CLOCKWISE", "true" ));
			
			// Texto de muestra
			String sampleText = readItemValue( ini, section, "SAMPLETEXT", null );
			
			// Texto
			String text = readItemValue( ini, section, "TEXT", "" );
			
			String language = readItemValue( ini, section, "LANGUAGE", null );
			String start = readItemValue( ini, section, "START", null );
			String rows = readItemValue( ini, section, "ROWS", null );
			String cols = readItemValue( ini, section, "COLS", null );
			String padding = readItemValue( ini, section, "PADDING", null );
			
			String monthHeight = readItemValue( ini, section, "MONTH_HEIGHT", null );
			String monthColorFg = readItemValue( ini, section, "MONTH_COLOR_FG", null );
			String monthColorBg = readItemValue( ini, section, "MONTH_COLOR_BG", null );
			String monthFontName = readItemValue( ini, section, "MONTH_FONT_NAME", null );
			String monthFontSize = readItemValue( ini, section, "MONTH_FONT_SIZE", null );
			String monthFontStyle = readItemValue( ini, section, "MONTH_FONT_STYLE", null );
			String monthFontAlign = readItemValue( ini, section, "MONTH_FONT_ALIGN", null );
			String monthFontMargin = readItemValue( ini, section, "MONTH_FONT_MARGIN", null );
			String monthCase = readItemValue( ini, section, "MONTH_CASE", null );
			
			String headerHeight = readItemValue( ini, section, "HEADER_HEIGHT", null );
			String headerColorFg = readItemValue( ini, section, "HEADER_COLOR_FG", null );
			String headerColorBg = readItemValue( ini, section, "HEADER_COLOR_BG", null );
			String headerFontName = readItemValue( ini, section, "HEADER_FONT_NAME", null );
			String headerFontSize = readItemValue( ini, section, "HEADER_FONT_SIZE", null );
			String headerFontStyle = readItemValue( ini, section, "HEADER_FONT_STYLE", null );
			String headerCase = readItemValue( ini, section, "HEADER_CASE", null );
			
			String dayColorFg = readItemValue( ini, section, "DAY_COLOR_FG", null );
			String dayColorBg = readItemValue( ini, section, "DAY_COLOR_BG", null );
			String dayFontName = readItemValue( ini, section, "DAY_FONT_NAME", null );
			String dayFontSize = readItemValue( ini, section, "DAY_FONT_SIZE", null );
			String dayFontStyle = readItemValue( ini, section, "DAY_FONT_STYLE", null );
			String dayGrid = readItemValue( ini, section, "DAY_GRID", null );
			
			String holidayColorFg = readItemValue( ini, section, "HOLYDAY_COLOR_FG", null );
			String holidayColorBg = readItemValue( ini, section, "HOLYDAY_COLOR_BG", null );
			// Holiday font settings fall back to the day font settings when absent.
			String holidayFontName = readItemValue( ini, section, "HOLYDAY_FONT_NAME", dayFontName );
			String holidayFontSize = readItemValue( ini, section, "HOLYDAY_FONT_SIZE", dayFontSize );
			String holidayFontStyle = readItemValue( ini, section, "HOLYDAY_FONT_STYLE", dayFontStyle );
			
			
			// IMAGE_ROTATION, when present, replaces ROTATION as the item's rotation.
			float itemRotation = sRotation != null? (float)rotation : nodeRotation;
			
			// Propiedades generales
			TemplateItem item = new TemplateItem( name, x, y, w, h, itemRotation );
			item.setType(itemType);
			item.setAssociatedType( assoc );
			item.setMinAssociated( Integer.parseInt(minAssoc) );
			item.setMaxAssociated( Integer.parseInt(maxAssoc) );
			
			// Fuente
			if( font != null && fontSize != null && fontStyle != null ) {
				item.setFontData( font, fontSize, fontStyle );
				
				try {
					// Sizes are rounded to whole points; "11.6" becomes 12.
					int nHeight = (int) Math.round( Double.parseDouble( fontSize ));
					int nStyle = parseFontStyle( fontStyle );
					item.setTextFont( new FontData( font, nHeight, nStyle ));
				}
				catch( NumberFormatException nfe ) {
					nfe.printStackTrace();
				}
			}
			if( fixedFont != null ) item.setFixedFont( Boolean.parseBoolean( fixedFont ));
			
			if( fontColor != null ) {
				// Colours are "r,g,b". A bad number is only logged. A value with fewer than three
				// parts throws ArrayIndexOutOfBoundsException, which reaches the general catch in
				// load.
				String[] rgb = fontColor.split( "," );
				try {
					item.setTextColor( new RGB( Integer.parseInt( rgb[0] ), Integer.parseInt( rgb[1] ), Integer.parseInt( rgb[2] ) ));
				}
				catch( NumberFormatException nfe ) {
					nfe.printStackTrace();
				}
			}
			item.setFixedColor( Boolean.parseBoolean( fixedColor ));
			item.setTextOrientation( parseTextOrientation(orientation) );
			
			// Alineación: 16384 = izquierda, 131072 = derecha
			if( fontAlign != null ) {
				if( fontAlign.equalsIgnoreCase("LEFT") ) item.setTextAlign(16384);
				if( fontAlign.equalsIgnoreCase("RIGHT") ) item.setTextAlign(131072);
			}
			
			item.setCurvedText( isCurved );
			item.setCurvedRadius( radius );
			item.setCurvedClockwise( clockwise );
			
			// TEXT values store line breaks as the two characters backslash and n. The first pass
			// turns each of those into a real newline. The second pass turns a backslash followed
			// by a newline back into a literal backslash-n. Example: a file value of a\nb\\nc
			// loads as "a", newline, "b\nc". This must stay the exact inverse of the escaping in
			// save.
			item.setText( text.replaceAll("\\\\n", "\n").replaceAll("\\\\\n", "\\\\n") );
			// SAMPLETEXT, when present, replaces TEXT.
			if( sampleText != null ) item.setText( sampleText );
			
			item.setItemRotationAndCrop( rotation, crop_x, crop_y, crop_w, crop_h );
			item.setNodeRotation( nodeRotation );
			
			// Detectar fichero de imagen asociado
			String ifile = getItemImagePath( name );
			if( ifile != null ) item.setImagePath( ifile );
			
			// Detectar ficheros asociados
			Vector<File> associatedFiles = getItemAssociatedFiles( name, assoc );
			if( associatedFiles != null && associatedFiles.size() > 0 )
				item.setAssociatedFiles( associatedFiles );
			
			// Configuración de calendarios
			if( language != null ) item.setLanguage( language );
			// Calendar numbers that fail to parse are logged and skipped; the item keeps its
			// defaults.
			if( start != null ) try { item.setCalendarStart( Integer.parseInt( start ) ); } catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			if( rows != null ) try { item.setCalendarRows( Integer.parseInt( rows ) ); } catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			if( cols != null ) try { item.setCalendarCols( Integer.parseInt( cols ) ); } catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			if( padding != null ) try { item.setCalendarPadding( (float)Double.parseDouble( padding ) ); } catch( NumberFormatException nfe ) { nfe.printStackTrace(); }

			if( monthColorFg != null ) {
				String[] rgb = monthColorFg.split( "," );
				try { item.setMonthForeground( new RGB( Integer.parseInt( rgb[0] ), Integer.parseInt( rgb[1] ), Integer.parseInt( rgb[2] ) )); }
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( monthColorBg != null ) {
				String[] rgb = monthColorBg.split( "," );
				try { item.setMonthBackground( new RGB( Integer.parseInt( rgb[0] ), Integer.parseInt( rgb[1] ), Integer.parseInt( rgb[2] ) )); }
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( monthFontName != null && monthFontSize != null ) {
				try {
					int nHeight = (int) Math.round( Double.parseDouble( monthFontSize ));
					int nStyle = parseFontStyle( monthFontStyle );
					item.setMonthFont( new FontData( monthFontName, nHeight, nStyle ));
				}
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( monthFontAlign != null ) item.setMonthAlign( parseFontAlign( monthFontAlign ));
			if( monthFontMargin != null ) item.setMonthMargin( (float)Double.parseDouble( monthFontMargin ));
			if( monthCase != null ) item.setMonthCaps( monthCase );
			if( monthHeight != null ) try { item.setMonthHeight( Integer.parseInt( monthHeight ) ); } catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			
			if( headerColorFg != null ) {
				String[] rgb = headerColorFg.split( "," );
				try { item.setHeaderForeground( new RGB( Integer.parseInt( rgb[0] ), Integer.parseInt( rgb[1] ), Integer.parseInt( rgb[2] ) )); }
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( headerColorBg != null ) {
				String[] rgb = headerColorBg.split( "," );
				try { item.setHeaderBackground( new RGB( Integer.parseInt( rgb[0] ), Integer.parseInt( rgb[1] ), Integer.parseInt( rgb[2] ) )); }
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( headerFontName != null && headerFontSize != null ) {
				try {
					int nHeight = (int) Math.round( Double.parseDouble( headerFontSize ));
					int nStyle = parseFontStyle( headerFontStyle );
					item.setHeaderFont( new FontData( headerFontName, nHeight, nStyle ));
				}
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( headerHeight != null ) try { item.setHeaderHeight( Integer.parseInt( headerHeight ) ); } catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			if( headerCase != null ) item.setHeaderCaps( headerCase );
			
			if( dayColorFg != null ) {
				String[] rgb = dayColorFg.split( "," );
				try { item.setDayForeground( new RGB( Integer.parseInt( rgb[0] ), Integer.parseInt( rgb[1] ), Integer.parseInt( rgb[2] ) )); }
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( dayColorBg != null ) {
				String[] rgb = dayColorBg.split( "," );
				try { item.setDayBackground( new RGB( Integer.parseInt( rgb[0] ), Integer.parseInt( rgb[1] ), Integer.parseInt( rgb[2] ) )); }
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( dayFontName != null && dayFontSize != null ) {
				try {
					int nHeight = (int) Math.round( Double.parseDouble( dayFontSize ));
					int nStyle = parseFontStyle( dayFontStyle );
					item.setDayFont( new FontData( dayFontName, nHeight, nStyle ));
				}
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( dayGrid != null ) {
				String[] rgb = dayGrid.split( "," );
				try { item.setDayGrid( new RGB( Integer.parseInt( rgb[0] ), Integer.parseInt( rgb[1] ), Integer.parseInt( rgb[2] ) )); }
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( holidayColorFg != null ) {
				String[] rgb = holidayColorFg.split( "," );
				try { item.setHolidayForeground( new RGB( Integer.parseInt( rgb[0] ), Integer.parseInt( rgb[1] ), Integer.parseInt( rgb[2] ) )); }
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( holidayColorBg != null ) {
				String[] rgb = holidayColorBg.split( "," );
				try { item.setHolidayBackground( new RGB( Integer.parseInt( rgb[0] ), Integer.parseInt( rgb[1] ), Integer.parseInt( rgb[2] ) )); }
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			if( holidayFontName != null && holidayFontSize != null ) {
				try {
					int nHeight = (int) Math.round( Double.parseDouble( holidayFontSize ));
					int nStyle = parseFontStyle( holidayFontStyle );
					item.setHolidayFont( new FontData( holidayFontName, nHeight, nStyle ));
				}
				catch( NumberFormatException nfe ) { nfe.printStackTrace(); }
			}
			
			m_items.get(itemType).add(item);
		}
	}
	
 	
	/**
	 * Cargar atributo de ítem (obligatorio o opcional).
	 * @param ini
	 * @param section
	 * @param key
	 * @param defValue
	 * @return
	 */
	private String readItemValue( IniParser ini, String section, String key, String defValue ) {
	
		String value = ini.getString( section, key );
		if( value == null ) value = ini.getString( section, section + "_" + key, defValue );
		return value;
	}
	
	
	/**
	 * Obtener constante con el estilo de fuente. Acepta cadena o número como parámetro.
	 * @param sStyle
	 * @return
	 */
	public static int parseFontStyle( String sStyle ) {
		
		int style = 0;
		try {
			if( sStyle == null || sStyle.equalsIgnoreCase("NORMAL") || sStyle.equalsIgnoreCase("PLAIN") ) return 0;
			if( sStyle.equalsIgnoreCase("BOLD") ) return 1;
			if( sStyle.equalsIgnoreCase("ITALIC") ) return 2;
			if( sStyle.equalsIgnoreCase("BOLDITALIC") ) return 3;
			
			style = (int) Math.round( Double.parseDouble( sStyle ));
			if( style < 0 || style > 3 ) style = 0;
		}
		catch( Exception e ) { }

		return style;
	}
	
	
	/**
	 * Obtener constante para la alineación del texto de un ítem (mes de los calendarios). Acepta cadena o número como parámetro.
	 * Valores: 16777216 = centro, 16384 = izquierda, 131072 = derecha.
	 * @param sAlign
	 * @return
	 */
	private static int parseFontAlign( String sAlign ) {
		
		int align = 16777216;
		try {
			if( sAlign == null || sAlign.equalsIgnoreCase("CENTER") ) return 16777216;
			if( sAlign.equalsIgnoreCase("LEFT") || sAlign.equalsIgnoreCase("BEGINNING") ) return 16384;
			if( sAlign.equalsIgnoreCase("RIGHT") || sAlign.equalsIgnoreCase("END") ) return 131072;
			
			align = (int) Math.round( Double.parseDouble( sAlign ));
			if( align != 16777216 && align != 16384 && align != 131072 ) align = 16777216;
		}
		catch( Exception e ) { }

		return align;
	}
	
	
	/**
	 * Obtener orientación del texto de un ítem (256 = horizontal, 512 = vertical). Acepta cadena o número como parámetro.
	 * @param sValue
	 * @return
	 */
	private static int parseTextOrientation( String sValue ) {
		
		try {
			if( sValue != null && sValue.equalsIgnoreCase("HORIZONTAL") ) return 256;
			if( sValue != null && sValue.equalsIgnoreCase("VERTICAL") ) return 512;
			
			int value = Integer.parseInt( sValue );
			if( value == 256 || value == 512 ) return value;
		}
		catch( Exception e ) { }

		return 256;
	}
	
	
	/**
	 * Obtener textos de los ítems desde un fichero .ini con codificación UTF-8.
	 * @param file
	 */
	public void loadItemData( File file ) {
		
		if( file == null || !file.isFile() ) return;

		// Leer fichero de textos de los ítems
		Properties props = new Properties();
		try( InputStreamReader fReader = new InputStreamReader( new FileInputStream(file), "UTF-8" ) ) {
			props.load(fReader);
		}
		catch( Exception e ) {
			System.err.println( "Error leyendo fichero de datos de ítems de plantilla (" + file.getAbsolutePath() + "): " + e.getMessage() );
			return;
		}

		// Obtener vector de ítems
		Vector<TemplateItem> items = getTemplateItems();
		String[] item_data_ids = TemplateItem.getItemDataIDs();
		
		for( int i = 0; i < items.size(); i++ ) {
			String name = items.get(i).getName();
			
			for( String item_data_id : item_data_ids ) {
				
				// The name-based key is tried first. The fallback index i counts over all items
				// flattened in type order (images, texts, files, QR, calendar year, calendar
				// month), so it shifts whenever an item of an earlier type is added or removed.
				String value = props.getProperty( "item_" + name + "_" + item_data_id ); // Opción 1: item_{name}_FONT
				if( value == null )
					value = props.getProperty( "item" + i + "_" + item_data_id ); // Opción 2: item{i}_FONT
				
				if( value != null && value.trim().length() > 0 ) {
						
					// Ficheros de los ítems (tipo de dato 2)
					if( TemplateItem.getItemDataType(item_data_id) == 2 ) {
						
						// Carpeta con los ficheros asociados (con el prefijo del nombre del ítem)
						String itemFilesFolder = file.getParent() + "/" + getTemplateName() + "_" + name;
						items.get(i).setItemFiles( itemFilesFolder, value );
						continue;
					}
					
					// Recorte de los ítems de imagen (tipo de dato 0)
					if( TemplateItem.getItemDataType(item_data_id) == 0 ) {
						items.get(i).setItemCropData( item_data_id, value );
						continue;
					}
					
					// Propiedades de los ítems de texto (tipo de dato 1)
					else if( TemplateItem.getItemDataType(item_data_id) == 1 ) {
						items.get(i).setItemTextData( item_data_id, value );
						continue;
					}
				}
			}
		}
	}
	
	
	/**
	 * Obtener textos de los ítems desde el fichero .ini asociado a la plantilla.
	 */
	public void loadItemData() {
		
		File file = new File( getDataPath() );
		loadItemData( file );
	}
	
	
	/**
	 * Rewrites the whole data .ini, keeping the other keys read from it. A read error returns
	 * before any write, so the existing file is left untouched. Properties.store does not keep the
	 * original key order or comments.
	 */
	public void saveItemFilesData( TemplateItem item, Vector<File> files ) {
		
		Properties props = new Properties();
		File dataFile = new File( getDataPath() );

		// Leer fichero de textos de los ítems
		if( dataFile.isFile() ) {
			InputStreamReader fReader = null;
			try {
				FileInputStream fileStream = new FileInputStream(dataFile);
				fReader = new InputStreamReader( fileStream, "UTF-8" );
				props.load(fReader);
				fReader.close();
			}
			catch( Exception e ) {
				try { fReader.close(); } catch( Exception ioe ) { }
				System.err.println( "Error leyendo fichero de datos de ítems de plantilla (" + dataFile.getAbsolutePath() + "): " + e.getMessage() );
				return;
			}
		}
				
		// Ítems de tipo archivo
		if( item.getType() != ITEM_TYPE_FILES ) {
			System.err.println( "El ítem de plantilla no es del tipo correcto." );
			return;
		}
			
		String name = item.getName();
		
		String filesValue = "";
		for( File f : files ) {
			// Only the part after the last "_" of each file name is stored. Example:
			// "card_Photo_001.jpg" and "card_Photo_002.jpg" give "001.jpg;002.jpg".
			String suffix = f.getName().substring( f.getName().lastIndexOf("_") + 1 );
			filesValue += suffix + ";";
		}
		props.setProperty( "item_" + name + "_files", filesValue.isEmpty() ? "" : filesValue.substring(0, filesValue.length() - 1) );
		
		// Guardar fichero
		OutputStreamWriter fWriter = null;
		try {
			fWriter = new OutputStreamWriter( new FileOutputStream(dataFile), "UTF-8" );
			props.store(fWriter, "Template " + getTemplateName());
			fWriter.close();
		}
		catch( Exception e ) {
			try { fWriter.close(); } catch( Exception ioe ) { }
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Buscar fichero de imagen asociado al ítem de una plantilla.
	 * @param name
	 * @return
	 */
	private String getItemImagePath( String name ) {
		
		File file = new File( getM_templatePath() );
		String basepath = file.getParent() + "/" + FileUtils.removeExtension( file.getName() );
		
		// Determinar el nombre del ítem, a partir del nombre del fichero .template
		basepath += "_" + name;

		// Comprobar si existe el fichero asociado con el nombre correcto
		String[] extensions = { "jpg", "jpeg", "png" };
		File cfile = null; // fichero candidato
		
		for( String extension : extensions ) {
			
			// Buscar primero con la extensión en minúsculas
			cfile = new File( basepath + "." + extension );
			if( cfile.isFile() ) break;
			
			// Buscar después con la extensión en mayúsculas
			cfile = new File( basepath + "." + extension.toUpperCase() );
			if( cfile.isFile() ) break;
		}
		// After the loop cfile is the last candidate tried, so this re-check is what yields null
		// when nothing matched.
		return cfile.isFile() ? cfile.getAbsolutePath() : null;
	}
	
	
	/**
	 * Returns null for a null or unknown type. Otherwise it collects <template>_<item>-001.ext,
	 * -002.ext, ... for each lowercase extension, stopping at the first missing number. Example:
	 * -001, -002 and -004 give only the first two.
	 */
	private Vector<File> getItemAssociatedFiles( String item_name, String type ) {
		
		Vector<File> associatedFiles = new Vector<File>();
		
		if( type == null ) return null;
		
		File file = new File( getM_templatePath() );
		String basepath = file.getParent() + "/" + FileUtils.removeExtension( file.getName() );
		
		// Determinar el nombre del ítem, a partir del nombre del fichero .template
		basepath += "_" + item_name;
		
		String[] extensions = null;
		if( type.equalsIgnoreCase(FILES_IMAGES) )
			extensions = IMAGE3D_EXTENSIONS;
		if( type.equalsIgnoreCase(FILES_VIDEOS) )
			extensions = VIDEO3D_EXTENSIONS;
		if( extensions == null )
			return null;
		
		for( int i = 0; i < extensions.length; i++ ) {
			
			int n = 1;
			File associatedFile = new File( basepath + "-" + String.format("%03d", n) + extensions[i].replace("*.", ".") );
			while( associatedFile.exists() ) {
				associatedFiles.add(associatedFile);
				associatedFile = new File( basepath + "-" + String.format("%03d", ++n) + extensions[i].replace("*.", ".") );
			}
		}
		return associatedFiles;
	}
	
	
	/**
	 * Generar plantilla con la configuración de propiedades activa.
	 * @param filepath
	 * @return
	 */
	public boolean generate( int dpi, String filepath ) {
		return generate( dpi, filepath, false, false );
	}
	public boolean generate( int dpi, String filepath, boolean outlineImages, boolean outlineTexts ) {
		
		BufferedImage img = null;
		IccProfile iccprofile = null;
		try {
			// Año actual
			Calendar now = Calendar.getInstance();
			Calendar endYear = Calendar.getInstance();
			// From day 120 of the year onward, calendars are generated for the next year.
			endYear.set( Calendar.DAY_OF_YEAR, 120 ); // 30 de abril
			int year = now.get( Calendar.YEAR );
			if( now.compareTo( endYear ) > 0 )
				year++;
			
			// Comprobar que la extensión del fichero a guardar es correcta
			String fileFormat = getFileFormat();
			String extension = FileUtils.getExtension(filepath).toLowerCase();
			// The extension must match getFileFormat exactly: "png" when tintable, otherwise
			// "jpg". A ".jpeg" target is rejected.
			if( !extension.equals( fileFormat.toLowerCase() )) {
				m_lastError = "La plantilla debe generar un fichero de tipo " + fileFormat.toUpperCase();
				return false;
			}
			
			// Crear imagen de la plantilla
			img = generate( dpi, getImageFormat(), year, outlineImages, outlineTexts );
			if( img == null )
				return false; // El mensaje de error se asigna en generate()
			
			// Crear ruta si no existe
			File pathFile = new File(filepath);
			File pathFolder = pathFile.getParentFile();
			if( !pathFolder.isDirectory() ) {
				if( !pathFolder.mkdirs() ) {
					m_lastError = "No se puede generar carpeta para guardar la plantilla en: " + pathFile.getAbsolutePath();
					return false;
				}
			}
			
			// Guardar como fichero del formato indicado
			boolean success = false;
			// The profile is embedded in the saved file and released in finally, whether saving
			// succeeds or not.
			iccprofile = new IccProfile( 2 );
			ICC_Profile iccCms =  iccprofile.getICC_Profile();
			if( fileFormat.toLowerCase().equals( "jpg" )) {
				// The embedded thumbnail is fitted within 250 px on its longest side.
				BufferedImage thumb = Scalr.resize(img, Scalr.Method.AUTOMATIC, THUMB_SIZE, new BufferedImageOp[0]);
				// The resolution written to the file metadata is always DPI (254), regardless of
				// the dpi used to render.
				success = ImageUtils.saveJpeg( img, filepath, JPEG_QUALITY, DPI, iccCms, thumb );
			}
			else if( fileFormat.toLowerCase().equals( "png" )) {
				success = ImageUtils.savePng( img, filepath, (double) DPI, iccCms );
			}
			
			if( !success ) {
				m_lastError = "No es posible guardar la imagen generada de la plantilla en: " + filepath;
				return false;
			}
			return true;
		}
		catch( Throwable ee ) {
			ee.printStackTrace();
			m_lastError = "Error generando imagen de la plantilla: " + ee.getMessage();
			return false;
		}
		finally {
			if( iccprofile != null )
				iccprofile.dispose();
		}
	}
	
	
	/**
	 * Obtener imagen a partir de las propiedades del objeto Template.
	 * @return
	 */
	public BufferedImage generate( int imgRes, int imgType, int year, boolean outlineImages, boolean outlineTexts ) {

		// Determinar escalado
		double mmScale = imgRes / 25.4; // Escala sólo en mm
		double ptScale = (double)imgRes / 72d; // Escala sólo en pt
		int imgWidth = (int) Math.round( m_maskWidth * mmScale );
		int imgHeight = (int) Math.round( m_maskHeight * mmScale );
		
		// Determinar si aplicar tinte o color de fondo
		boolean tint = false;
		// Pure white counts as no tint.
		if( m_isTintable && m_tintColor != null ) {
			if( m_tintColor.red != 255 || m_tintColor.green != 255 || m_tintColor.blue != 255 )
				tint = true;
		}
		
		try {
			// Definir la máscara de plantilla (ya escalada por imgRes)
			if( imgWidth == 0 || imgHeight == 0 )
				throw new Exception( "Tamaño de la máscara indefinido (" + m_maskWidth + "x" + m_maskHeight + ")" );
			
			// Crear imagen
			BufferedImage img = new BufferedImage( imgWidth, imgHeight, imgType );
			Graphics2D g = img.createGraphics();
			g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			
			// Rellenar con blanco si la imagen no lleva transparencia
			if( imgType != BufferedImage.TYPE_4BYTE_ABGR && imgType != BufferedImage.TYPE_INT_ARGB)
				if( !m_isTintable ) {
					g.setColor( new Color( 255, 255, 255 ));
					g.fillRect(0, 0, imgWidth, imgHeight);
				}
			
			// Pintar los ítems de imagen
			paintTemplateItems( g, getTemplateItems(Template.ITEM_TYPE_IMAGE), tint, true, mmScale );
			
			// Pintar máscara encima de las fotos de usuario
			if( m_maskFile != null ) {
				// A template flagged as missing its high-resolution mask is never rendered.
				if( isHighResMaskMissing() )
					throw new Exception("No existe el fichero de máscara de alta resolución: " + m_maskTypeId);
				if( !m_maskFile.exists() )
					throw new Exception( "No existe el fichero de la máscara " + m_maskFile.getAbsolutePath() );
	
				BufferedImage mask = ImageIO.read( m_maskFile );
				if( mask == null )
					throw new Exception( "No se puede cargar la máscara " + m_maskFile.getAbsolutePath() );
				
				// Convertir máscara al espacio de color srgb
				ImageMetadata iMetadata = ImageMetadata.getInstance(m_maskFile);
				ICC_Profile iccProfile = iMetadata.getIccProfile();
				// Masks with a non-sRGB profile are converted so they match the photos, which are
				// also converted to sRGB.
				if( iccProfile != null && !JPEGMetadata.isCS_sRGB( iccProfile )) {
					IccTransformer iccTransformer = null;
					try {
						iccTransformer = new IccTransformer( ICC_Profile.getInstance(ColorSpace.CS_sRGB), 1, true );
						mask = iccTransformer.transform( mask, iccProfile );
					}
					catch( JCMSException iccEx ) {
						throw new Exception( "No se puede convertir a sRGB la máscara " + m_maskFile.getAbsolutePath() );
					}
					finally {
						if( iccTransformer != null )
							iccTransformer.dispose();
					}
				}
				
				// Aplicar tinte
				if( tint )
					ImageUtils.tintImage( mask, m_tintColor.red, m_tintColor.green, m_tintColor.blue, true );

				// The mask is stretched to the full canvas, whatever its pixel size.
				g.drawImage( mask, 0, 0, imgWidth, imgHeight, 0, 0, mask.getWidth(), mask.getHeight(), null );
			}
			
			// Contorno para ítems de imagen
			if( outlineImages ) {
				
				Vector<TemplateItem> imageItems = getTemplateItems(Template.ITEM_TYPE_IMAGE);
				for( TemplateItem item : imageItems ) {
					
					g.setColor( new Color( 255, 0, 0 ));
					g.setStroke(new BasicStroke(2f));
					g.drawRect(
							(int) Math.round( item.getX() * mmScale ),
							(int) Math.round( item.getY() * mmScale ),
							(int) Math.round( item.getWidth() * mmScale ), 
							(int) Math.round( item.getHeight() * mmScale ));
				}
			}

			// Contorno para ítems de texto
			if( outlineTexts ) {
				
				Vector<TemplateItem> textItems = getTemplateItems(Template.ITEM_TYPE_TEXT);
				for( TemplateItem item : textItems ) {
					
					g.setColor( new Color( 0, 255, 0 ));
					g.setStroke(new BasicStroke(2f));
					g.drawRect(
							(int) Math.round( item.getX() * mmScale ),
							(int) Math.round( item.getY() * mmScale ),
							(int) Math.round( item.getWidth() * mmScale ), 
							(int) Math.round( item.getHeight() * mmScale ));
				}
			}
			
			// Pintar elementos QR antes que la capa de textos
			paintTemplateItems( g, getTemplateItems(Template.ITEM_TYPE_QRCODE), tint, true, mmScale );
			
			// Pintar calendarios
			paintCalendar( g, year, getTemplateItems(Template.ITEM_TYPE_CALENDAR_YEAR), getTemplateItems(Template.ITEM_TYPE_CALENDAR_MONTH), mmScale, ptScale );
			
			// Pintar capa de textos
			paintTextsLayer( g, tint, false, mmScale );
			
			g.dispose();
			return img;
		}
		catch( Throwable t ) {
			t.printStackTrace();
			m_lastError = "Error generando plantilla: " + t.getMessage();
		}
		return null;
	}
	
	
	/**
	 * Uses a fresh temp folder for converted JPEGs. The folder and the transformer are released on
	 * both success and failure. Images are screened and texts tinted, depending on allowScreening.
	 */
	private void paintTemplateItems( Graphics2D g, Vector<TemplateItem> itemVector, boolean tint, boolean allowScreening, double mmScale ) throws Exception {
		
		// Crear carpeta temporal para las conversiones de las imágenes
		File tmpFolder = FileUtils.createTempFolder();
		if( tmpFolder == null )
			throw new Exception( "No es posible crear carpeta temporal para generar plantillas." );
		ICC_Profile srgbIccProfile = ICC_Profile.getInstance( ColorSpace.CS_sRGB );
		
		// Inicializar iccTransformer a nivel de método
		IccTransformer iccTransformer = null;

		try {
			iccTransformer = new IccTransformer( srgbIccProfile, 1, true );

			// Pintar los ítems de imagen
			for( int i = 0; i < itemVector.size(); i++ ) {

				TemplateItem item = itemVector.get(i);
				String path = item.getImagePath();
				BufferedImage iImage = item.getImage();
				
				// An item with neither an image nor a path falls back to rendering its text. If
				// there is no text either, it is skipped rather than failing generation.
				if (iImage == null && path == null) {
					
					if (item.getText() != null)
						iImage = drawSampleText(g, item, mmScale);
					
					// No hay imagen para la plantilla
					if(iImage == null ) {
						System.err.println( "Imagen para la plantilla no configurada" );
						continue;
					}
				}
				
				if (iImage == null) {
					File iFile = new File(path);
					// A missing image file is skipped, not treated as an error.
					if( !iFile.exists() ) {
						System.err.println( "No se encuentra la imagen para la plantilla en " + path );
						continue;
					}
	
					// Convertir a JPEG RGB (si es tipo REF o YCC), incluido el perfil ICC
					if( iFile.getName().toLowerCase().matches( ".*\\.jpe?g" )) {
						File fSource = new File(iFile.getAbsolutePath());
						File fRGB = new File( tmpFolder.getAbsolutePath() + "/" + iFile.getName() );
						
						// Transformación a RGB del fichero de entrada (si es necesario)
						ImageMetadata iMetadata = ImageMetadata.getInstance(fSource);
						if( !iMetadata.isRGB() ) {
							if( !ImageUtils.convertToRGB( fSource, fRGB ) ) {
								m_lastError = "La imagen " + fSource.getName() + " no se puede convertir a RGB";
								throw new Exception( "Error convirtiendo a sRGB la imagen " + iFile.getName() );
							}
							else {
								iFile = new File(fRGB.getAbsolutePath());
							}
						}
						
						// Convertir perfil ICC a espacio sRGB, si es diferente
						try {
							ICC_Profile iccProfile = iMetadata.getIccProfile();
							if( iccProfile != null && !JPEGMetadata.isCS_sRGB( iccProfile )) {
								System.out.println( "Convirtiendo perfil de la imagen '" + iFile.getName() + "' a sRGB estándar ..." );
								
								// The output goes to the same temp name as the RGB conversion, so
								// an RGB copy from above is overwritten by its sRGB version.
								iccTransformer.transform( iFile, fRGB );
								iFile = new File( fRGB.getAbsolutePath() );
							}
						}
						catch( JCMSException iccEx ) {
							iccEx.printStackTrace();
							if( iccTransformer != null )
								iccTransformer.dispose();
							m_lastError = "El perfil de la imagen " + fSource.getName() + " no se puede transformar a sRGB";
							throw new Exception( "No se puede convertir a sRGB la imagen " + iFile.getName() );
						}
					}
					
					// Cargar imagen
					iImage = ImageIO.read( iFile );
					if( iImage == null )
						throw new Exception( "No se puede cargar la imagen " + iFile.getAbsolutePath() );
				}
				
				// Rotar imagen (opcional)
				if (item.getRotation() != 0f)
					iImage = ImageUtils.rotate(iImage, item.getRotation());
				
				int nItemX = (int) Math.round(item.getX() * mmScale);
				int nItemY = (int) Math.round(item.getY() * mmScale);
				int nItemWidth = (int) Math.round(item.getWidth() * mmScale);
				int nItemHeight = (int) Math.round(item.getHeight() * mmScale);
				Rectangle fRect = item.getImageCrop();

				// Recalcular la zona crop de la imagen al rotarla, en función del ángulo
				if( fRect != null && item.getRotation() != 0f && isCropBeforeRotation() ) {
					Rectangle fNewRect = new Rectangle( fRect.x, fRect.y, fRect.width, fRect.height );
					// Math.round then % 360 keeps the sign, so 450 gives 90 and -90 stays -90.
					// Angles that are not multiples of 90 keep the original rectangle.
					int angle = Math.round(item.getRotation()) % 360;

					if( angle == 90 || angle == -270 ) {
						fNewRect.x = iImage.getWidth() - fRect.y - fRect.height;
						fNewRect.y = fRect.x;
						fNewRect.width = fRect.height;
						fNewRect.height = fRect.width;
					}
					else if( angle == -90 || angle == 270 ) {
						fNewRect.x = fRect.y;
						fNewRect.y = iImage.getHeight() - fRect.x - fRect.width;
						fNewRect.width = fRect.height;
						fNewRect.height = fRect.width;
					}
					else if( angle == 180 || angle == -180 ) {
						// A half turn keeps width and height and mirrors the origin. Example: for
						// a 400x300 image, crop (10,20,100,50) becomes (290,230,100,50).
						fNewRect.x = iImage.getWidth() - fRect.x - fRect.width;
						fNewRect.y = iImage.getHeight() - fRect.y - fRect.height;
					}
					fRect = fNewRect;
				}
				if( fRect == null )
					fRect = AWTUtils.fitRectangle( new Rectangle( 0, 0, iImage.getWidth(), iImage.getHeight() ), new Rectangle( nItemX, nItemY, nItemWidth, nItemHeight ));

				// Escalar imagen al tamaño del ítem (si es necesario)
				if( fRect.width > 2 * nItemWidth ) {
					
					double fFactor = (double) nItemWidth / fRect.width;
					int nNewWidth = (int)Math.round( fFactor * iImage.getWidth() );
					int nNewHeight = (int)Math.round( fFactor * iImage.getHeight() );
					iImage = Scalr.resize( iImage, Scalr.Method.ULTRA_QUALITY, nNewWidth, nNewHeight, new BufferedImageOp[0]);
					
					// Reescalar recorte de la imagen al tamaño de la nueva imagen redimensionada
					fRect.x = (int) Math.round( fFactor * fRect.x );
					fRect.y = (int) Math.round( fFactor * fRect.y );
					fRect.width = (int) Math.round( fFactor * fRect.width );
					fRect.height = (int) Math.round( fFactor * fRect.height );
				}
	
				// Aplicar tinte
				if( tint ) {
					if( allowScreening )
						ImageUtils.screenImage( iImage, m_tintColor.red, m_tintColor.green, m_tintColor.blue, true );
					else
						ImageUtils.tintImage( iImage, m_tintColor.red, m_tintColor.green, m_tintColor.blue, true );
				}
				
				// The crop rectangle is stretched into the item rectangle, so differing aspect
				// ratios distort the image.
				g.drawImage( iImage,
					nItemX, nItemY,
					nItemX + nItemWidth, nItemY + nItemHeight,
					fRect.x, fRect.y,
					fRect.x + fRect.width, fRect.y + fRect.height,
					null );
	
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			if( iccTransformer != null )
				iccTransformer.dispose();
			FileUtils.deleteFolder( tmpFolder, true );
			// Only the message is rethrown, so the stack trace is printed above.
			throw new Exception( e.getMessage() );
		}
		
		if( iccTransformer != null )
			iccTransformer.dispose();
		FileUtils.deleteFolder( tmpFolder, true );
	}
	
	
	/**
	 * All month items share one Calendar set to actualYear. Month and header heights and padding
	 * are in mm; font heights are in points.
	 */
	public void paintCalendar( Graphics2D g, int actualYear, Vector<TemplateItem> yearItems, Vector<TemplateItem> monthItems, double mmScale, double ptScale ) throws Exception {
		
		// Añadir ítems de calendarios
		Calendar c = Calendar.getInstance();
		c.set( Calendar.YEAR, actualYear );
		
		// Meses del calendario
		if( monthItems != null && monthItems.size() > 0 ) {

			SimpleDateFormat fdf = new SimpleDateFormat("dd-MM-yyyy");
			System.out.println("\tTEMPLATE CALENDAR PAINT >> NOW=" + fdf.format(c.getTime()));

			for( TemplateItem item : monthItems ) {

				int x = (int) Math.round( item.getX() * mmScale );
				int y = (int) Math.round( item.getY() * mmScale );
				
				int w = (int) Math.round( item.getWidth() * mmScale );
				int h = (int) Math.round( item.getHeight() * mmScale );
				
				int padding = (int) Math.round( item.getCalendarPadding() * mmScale );
				int mH = (int) Math.round( item.getMonthHeight() * mmScale );
				int hH = (int) Math.round( item.getHeaderHeight() * mmScale );
				
				// Configuración
				String language = item.getLanguage();
				int start = item.getCalendarStart(); // 1 .. 12
				int cols = item.getCalendarCols();
				int rows = item.getCalendarRows();
				
				// Weeks start on Monday, and a partial first week counts as week 1 of the month.
				c.setFirstDayOfWeek(Calendar.MONDAY);
				c.setMinimalDaysInFirstWeek(1);
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.MONTH, start - 1);
				String[] headArray = DateUtils.getHeaderArray( language );

				// Calcular dimensiones de cada celda
				int iWidth = (int) Math.round( (double)(w - ( padding * (cols + 1) )) / cols );
				int iHeight = (int) Math.round( (double)(h - ( padding * (rows + 1) )) / rows ) - mH - hH;
				// DAY_OF_WEEK has a maximum of 7, so with the numbers above each weekday column is
				// round(640/7) = 91 px.
				int iColWidth = (int) Math.round( (double)iWidth / c.getActualMaximum(Calendar.DAY_OF_WEEK) );
				// A month with Monday as the first day spans at most six week rows, so the day
				// area is always divided into six.
				int nWeeks = 6;
				int iRowHeight = (int) Math.round( (double)iHeight / nWeeks );

				for( int row = 0; row < rows; row++ ) {
					
					boolean lastRow = false;
					for( int col = 0; col < cols; col++ ) {

						// Título del mes
						if( mH > 0 ) {
							String strMonth = DateUtils.getMonthName( c, language );
							if( strMonth == null ) return;
							
							if( item.getMonthCaps() != null ) {
								if( item.getMonthCaps().equalsIgnoreCase(LOWERCASE) )
									strMonth = strMonth.toLowerCase();
								if( item.getMonthCaps().equalsIgnoreCase(UPPERCASE) )
									strMonth = strMonth.toUpperCase();
								if( item.getMonthCaps().equalsIgnoreCase(CAPITALS) )
									strMonth = strMonth.substring(0, 1).toUpperCase() + strMonth.substring(1).toLowerCase();
							}
							
							int nX = x + col * iWidth + (col + 1) * padding;
							// Rows stack title, header, days and padding. With mH=80, hH=50,
							// iHeight=445 and padding=20, row 1 starts at y+80+50+445+40 = y+615.
							int nY = y + row * mH + (row * hH) + (row * iHeight) + (row + 1) * padding;
							
							// Fondo de celda del mes
							RGB mBgColor = item.getMonthBackground();
							if( mBgColor != null ) {
								g.setColor( new Color( mBgColor.red, mBgColor.green, mBgColor.blue ));
								g.fillRect( nX, nY, iWidth, mH );
								
								g.drawLine( nX + iWidth, nY, nX + iWidth, nY + mH ); // separador de columnas
							}
							
							// Fuente con nombre del mes
							FontData mFont = item.getMonthFont();
							if( mFont != null )
								setFont( g, mFont.getName(), mFont.getStyle(), (float)(mFont.getHeight() * ptScale) );
							RGB mFgColor = item.getMonthForeground();
							g.setColor( new Color( mFgColor.red, mFgColor.green, mFgColor.blue ));
							
							FontMetrics fMetrics = g.getFontMetrics();
							int nFontHeight = (fMetrics.getDescent() > 0)? (int)(fMetrics.getAscent() + fMetrics.getDescent()) : fMetrics.getHeight();
							float nFX = (float) (nX + item.getMonthMargin());
							// The baseline is placed so the text box is centred in the title band:
							// band top, plus half the band, minus half the text height, plus the
							// ascent.
							float nFY = (float) (nY + (mH + 1) / 2f - nFontHeight / 2f + fMetrics.getAscent());
							// When the font is taller than the band, the text is bottom-aligned on
							// the band instead, so it overflows upward only.
							if( fMetrics.getHeight() > mH ) // Verticalmente centrado sólo si cabe
								nFY = nY + mH - Math.abs(fMetrics.getDescent());
							int mAlign = item.getMonthAlign();
							if( mAlign == 16777216 ) // centro
								nFX += (float) (iWidth - fMetrics.stringWidth( strMonth )) / 2f;
							else if( mAlign == 131072 ) // derecha
								nFX += iWidth - (float) fMetrics.stringWidth( strMonth ) - item.getMonthMargin();
							
							g.drawString( strMonth, nFX, nFY );
						}
						
						// Cabecera de días de la semana
						if( hH > 0 ) {

							int nX = x + col * iWidth + (col + 1) * padding;
							int nY = y + (row + 1) * mH + (row * hH) + (row * iHeight) + (row + 1) * padding;
							
							// Fondo de celda de la cabecera
							RGB hBgColor = item.getHeaderBackground();
							if( hBgColor != null ) {
								g.setColor( new Color( hBgColor.red, hBgColor.green, hBgColor.blue ));
								g.fillRect( nX, nY, iWidth, hH );
								
								g.drawLine( nX + iWidth, nY, nX + iWidth, nY + hH ); // separador de columnas
							}
								
							// Fuente con nombres de días de cabecera
							FontData hFont = item.getHeaderFont();
							if( hFont != null )
								setFont( g, hFont.getName(), hFont.getStyle(), (float)(hFont.getHeight() * ptScale) );
							RGB hFgColor = item.getHeaderForeground();
							g.setColor( new Color( hFgColor.red, hFgColor.green, hFgColor.blue ));
							
							if( headArray != null ) {
								for( int i = 0; i < headArray.length; i++ ) {
									String day = headArray[i];
									
									if( item.getHeaderCaps() != null ) {
										if( item.getHeaderCaps().equalsIgnoreCase(LOWERCASE) )
											day = day.toLowerCase();
										if( item.getHeaderCaps().equalsIgnoreCase(UPPERCASE) )
											day = day.toUpperCase();
										if( item.getHeaderCaps().equalsIgnoreCase(CAPITALS) )
											day = day.substring(0, 1).toUpperCase() + day.substring(1).toLowerCase();
									}
									AWTUtils.drawCenteredText( g, nX + i * iColWidth, nY, iColWidth, hH, day );
								}
							}
						}
						
						// Días del mes
						int nX = x + col * iWidth + (col + 1) * padding;
						int nY = y + (row + 1) * mH + (row + 1) * hH + (row * iHeight) + (row + 1) * padding;
						
						// Fondo de celda de mes con todos los días
						RGB dBgColor = item.getDayBackground();
						if( dBgColor != null ) {
							g.setColor( new Color( dBgColor.red, dBgColor.green, dBgColor.blue ));
							g.fillRect( nX, nY, iWidth, iHeight );
							
							g.drawLine( nX + iWidth, nY, nX + iWidth, nY + iHeight ); // separador de columnas
							g.drawLine( nX, nY + iHeight, nX + iWidth, nY + iHeight + 1 ); // separador de semanas frente a meses siguiente
						}
						
						// Fuente con números de días laborables
						FontData dFont = item.getDayFont();
						
						// Fuente con números de vacaciones (si está definida, sino prevalecen el tipo, estilo y cuerpo de dFont)
						FontData hdFont = item.getHolidayFont();
						// Holidays keep the day font when no holiday font is set.
						if( hdFont == null )
							hdFont = dFont;
						
						RGB dFgColor = item.getDayForeground();
						RGB hdFgColor = item.getHolidayForeground();
						RGB hdBgColor = item.getHolidayBackground();
						
						// Each cell walks c forward one day per day of the month. This leaves c on
						// the 1st of the next month, which is how consecutive cells in the grid
						// show consecutive months starting from START.
						c.set(Calendar.DAY_OF_MONTH, 1);
						
						int nMonthDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
						int nDay = 0;
						for( nDay = 0; nDay < nMonthDays; nDay++ ) {
							
							int nWeekDay = DateUtils.getDayOfWeek(c);
							if( nWeekDay < 0 ) throw new Exception( "No valid day of week for current date: " + c.toString() );
							int nWeek = DateUtils.getWeekOfMonth(c);
							
							// Aplicar atributos de vacaciones (fuente + relleno)
							if( DateUtils.isHoliday(c) ) {
								
								if( hdFont != null )
									setFont( g, hdFont.getName(), hdFont.getStyle(), (float)(hdFont.getHeight() * ptScale) );
								
								if( hdBgColor != null ) {
									g.setColor( new Color( hdBgColor.red, hdBgColor.green, hdBgColor.blue ));
									
									// Dibujar rectángulo de fondo
									g.fillRect( nX + nWeekDay * iColWidth, nY + nWeek * iRowHeight, iColWidth - 1, iRowHeight );
								}
								g.setColor( new Color( hdFgColor.red, hdFgColor.green, hdFgColor.blue ));
							}
							// Aplicar atributos normales (fuente)
							else {
								if( dFont != null )
									setFont( g, dFont.getName(), dFont.getStyle(), (float)(dFont.getHeight() * ptScale) );
								g.setColor( new Color( dFgColor.red, dFgColor.green, dFgColor.blue ));
							}
							
							// Dibujar texto centrado en el rectángulo establecido
							AWTUtils.drawCenteredText( g, nX + nWeekDay * iColWidth, nY + nWeek * iRowHeight, iColWidth, iRowHeight, Integer.toString(nDay + 1) );
							
							// This advance is what moves the calendar to the next month for the
							// following cell. Resetting c inside the cell loop would repeat the
							// same month.
							c.add( Calendar.DATE, 1 );
						}
		
						// Rejilla de días del mes
						RGB gridColor = item.getDayGrid();
						if( gridColor != null ) {
							g.setColor( new Color( gridColor.red, gridColor.green, gridColor.blue ));
		
							// Filas
							for( int i = 0; i < nWeeks + 1; i++ )
								g.drawLine( nX, nY + (int)Math.round(i * ((double) iHeight / nWeeks)), nX + iWidth, nY + Math.round(i * ((float)iHeight / 6f)));
	
							// Columnas
							if( headArray != null )
								for( int i = 0; i < headArray.length + 1; i++ )
									g.drawLine( nX + (int)Math.round(i * ((double) iWidth / headArray.length)), nY, nX + Math.round(i * ((float)iWidth / 7f)), nY + iHeight );
						}
						
						// Termina de procesar el calendario al agotar la conf. de filas y columnas
						if( c.get(Calendar.MONTH) == 12 || c.get(Calendar.YEAR) > actualYear ) {
							lastRow = true;
							break;
						}
					}
					
					if( lastRow ) break;
				}
			}
		}
		
		// Añadir texto del año actual a todos los items seleccionados en la plantilla
		if( yearItems != null && yearItems.size() > 0 ) {
			
			System.out.println("\tTEMPLATE CALENDAR PAINT >> Current Year = " + actualYear);
			
			for( TemplateItem item : yearItems ) {

				int nItemX = (int) Math.round( item.getX() * mmScale );
				int nItemY = (int) Math.round( item.getY() * mmScale );
				
				RGB fgColor = item.getTextColor();
				if( fgColor != null )
					g.setColor( new Color( fgColor.red, fgColor.green, fgColor.blue ));
				FontData font = item.getTextFont();
				if( font != null )
					setFont( g, font.getName(), font.getStyle(), (float)(font.getHeight() * ptScale) );
				
				// Graphics2D.rotate turns about the canvas origin, not the item, so the item's x
				// and y are taken in rotated coordinates. The previous transform is restored after
				// each item.
				boolean transform = false;
				float iAngle = item.getRotation();
				AffineTransform oldTr = null;
				if( iAngle != 0f ) {
					transform = true;
					oldTr = g.getTransform();
					
					g.rotate( Math.toRadians(iAngle) );
				}
				
				// Dibujar el texto con el texto por defecto (512 = vertical)
				if( item.getTextOrientation() == 512 )
					AWTUtils.drawVerticalText( g, nItemX, nItemY, Integer.toString(actualYear) );
				else
					g.drawString( Integer.toString(actualYear), nItemX, nItemY );
				
				if( transform )
					g.setTransform(oldTr);
			}
		}
	}
	
	
	/**
	 * Enmascara las prop. fuente con el fichero de fuente específico equivalente.
	 * @param g
	 * @param name
	 * @param style
	 * @param size
	 */
	private void setFont( Graphics2D g, String name, int style, float size ) {
		try {
			
			File file = new File(s_fontsPath + "/" + name + ".ttf");
			if( !file.exists() )
				file = new File(s_fontsPath + "/" + name + ".otf");
			g.setFont(Font.createFont(Font.TRUETYPE_FONT, file).deriveFont(style, size));
		}
		catch( Exception e ) {
			System.err.println( "Fuente " + name + " no encontrada en '" + s_fontsPath + "'. Sustituida por fuente de sistema." );
			g.setFont( new Font( null, style, (int) Math.floor(size) ));
		}
	}
	
	
	/**
	 * A prebuilt texts-layer PNG, if present, replaces painting the text items. It is stretched
	 * over the clip bounds, or over the whole mask when there is no clip. Errors are only printed,
	 * so generation continues without texts.
	 */
	private void paintTextsLayer( Graphics2D g, boolean tint, boolean allowScreening, double scale ) {

		try {
			String filename = FileUtils.removeExtension( getM_templateFile().getName() );
			File file = new File( getM_templateFile().getParentFile(), filename + TEXTSLAYER_FILE_SUFFIX );
			if( !file.exists() ) {
				
				paintTemplateItems( g, getTemplateItems(Template.ITEM_TYPE_TEXT), tint, false, scale );
				return;
			}
			
			BufferedImage iImage = ImageIO.read( file );
			if( iImage == null )
				throw new Exception( "No se puede cargar la imagen " + file.getAbsolutePath() );
			
			// Aplicar tinte o screening
			if( tint ) {
				if( allowScreening )
					ImageUtils.screenImage( iImage, m_tintColor.red, m_tintColor.green, m_tintColor.blue, true );
				else
					ImageUtils.tintImage( iImage, m_tintColor.red, m_tintColor.green, m_tintColor.blue, true );
			}
			
			Rectangle fRect = g.getClipBounds();
			if( fRect == null ) {
				int width = (int) Math.round( m_maskWidth * scale );
				int height = (int) Math.round( m_maskHeight * scale );
				fRect = new Rectangle( 0, 0, width, height );
			}
			g.drawImage(iImage,
					fRect.x, fRect.y,
					fRect.width, fRect.height,
					0, 0, iImage.getWidth(), iImage.getHeight(),
					null);
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns null on any error, and the caller then skips the item.
	 */
	private BufferedImage drawSampleText( Graphics2D g, TemplateItem item, double mmScale ) {
		
		try{
		int nItemWidth = (int) Math.round( item.getWidth() * mmScale );
		int nItemHeight = (int) Math.round( item.getHeight() * mmScale );
		
		BufferedImage iText = new BufferedImage( nItemWidth, nItemHeight, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g2 = iText.createGraphics();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		
		RGB fgColor = item.getTextColor();
		if( fgColor != null )
			g2.setColor( new Color( fgColor.red, fgColor.green, fgColor.blue ));
		FontData font = item.getTextFont();
		if( font != null ) {
			int nStyle = 0;
			// Bit 1 of the stored style means bold and bit 2 means italic.
			if( (font.getStyle() & 1) != 0 ) nStyle = nStyle & ~Font.PLAIN | Font.BOLD;
			if( (font.getStyle() & 2) != 0 ) nStyle = nStyle & ~Font.PLAIN | Font.ITALIC;
			// The point size is converted with the fixed DPI, not mmScale. Example: 12 pt becomes
			// round(12 × 254/72) = 42 px.
			int nSizePt = (int) Math.round(font.getHeight() * (double) Template.DPI / 72d);
			g2.setFont( new Font( font.getName(), nStyle, nSizePt ));
		}
		
		String text = item.getText();
		String[] lines = text.split("\n");
		
		// The first baseline is at the item height divided by (lines + 1). Example: 300 px with 2
		// lines gives 100. Each following line moves down by one font height.
		float base = Math.round(nItemHeight / (1f + lines.length));
		
		for( String line : lines ) {
			System.out.println("Dibujando texto '" + line + "'...");
			int base_x = 0;
			int base_y = (int) base;
			
			Rectangle rect = getStringBounds(g2, line, 0, 0);
			
			// Calcular la posición vertical
			base_y -= (int) Math.round( rect.height / 2d );
			base_y -= rect.y;
			
			// Forzar la alineación horizontal (calcula base_x): 16384 = izquierda, 131072 = derecha
			int textAlign = item.getTextAlign();
			if( textAlign == 16384 )
				base_x = iText.getMinX() + (rect.x > 0 ? rect.x : 0);
			else if( textAlign == 131072 )
				base_x = nItemWidth - rect.width - (rect.x < 0 ? rect.x : 0);
			else
				base_x = (int) Math.round((nItemWidth - rect.width) / 2d) - rect.x;
			
			g2.drawString( line, base_x, base_y );
			
			base += g2.getFontMetrics().getHeight();

		}
		
		g2.dispose(); g2 = null;
		
		return iText;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Pixel bounds of the glyphs as drawn at x, y with the current font and render context.
	 */
	private Rectangle getStringBounds( Graphics2D g, String str, float x, float y ){
		FontRenderContext frc = g.getFontRenderContext();
		GlyphVector gv = g.getFont().createGlyphVector(frc, str);
		return gv.getPixelBounds(null, x, y);
	}
	
	
	/**
	 * Obtener el formato de imagen correspondiente la imagen de la plantilla generada.
	 * @return
	 */
	public int getImageFormat() {
		// Must stay paired with getFileFormat. Tintable templates need alpha, so they are PNG; the
		// others are opaque JPEG.
		return m_isTintable ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_INT_RGB;
	}
	
	
	/**
	 * Obtener el formato de fichero (png/jpg) de la plantilla generada.
	 * @return
	 */
	public String getFileFormat() {
		return m_isTintable ? "png" : "jpg";
	}
	
	
	/**
	 * Carga la imagen de la máscara de la plantilla.
	 * @return
	 */
	public boolean loadMask() {
		
		try {
			System.out.println( "Cargando imagen de fondo de la plantilla..." );
			ImageReader png = ImageIO.getImageReadersByFormatName("PNG").next();
			ImageInputStream iis = ImageIO.createImageInputStream(m_maskFile);
			png.setInput( iis );
			m_maskImage = png.read( 0 );
			
			if( m_maskImage == null ) {
				System.out.println( "Error al cargar máscara de la plantilla: " + m_maskFile.getAbsolutePath() );
				return false;
			}
			// Asignado en función de la imagen según la resolución de la máscara .template
			if( m_maskWidth == 0f && m_maskHeight == 0f ) {
				m_maskWidth = (float)m_maskImage.getWidth() / 10f;
				m_maskHeight = (float)m_maskImage.getHeight() / 10f; 
			}
			iis.close();
			iis = null;
			m_maskLoaded = true;
		}
		catch( Exception e ) {
			e.printStackTrace();
			System.out.println( "Imposible obtener tamaño de la máscara de la plantilla: " + this.getM_templateFile().getAbsolutePath() );
		}
		
		
		return true;
	}
	
	
	/**
	 * Obtener la zona definida del ítem de la máscara de usuario.
	 * @param index
	 * @return
	 */
	public TemplateItem getTemplateItem( int index ) {
		
		TemplateItem item;
		try {
			item = getTemplateItems().get( index );
		}
		catch( ArrayIndexOutOfBoundsException e ) {
			item = null;
		}
		return item;
	}
	
	
	/**
	 * Obtener la zona definida del ítem de la máscara de usuario.
	 * @param index
	 * @return
	 */
	public TemplateItem getTemplateItem( int type, int index ) {
		
		TemplateItem item;
		try {
			item = m_items.get(type).get( index );
		}
		catch( ArrayIndexOutOfBoundsException e ) {
			item = null;
		}
		return item;
	}
	
	
	/**
	 * Obtener el vector con los ítems de la plantilla.
	 */
	public Vector<TemplateItem> getTemplateItems( int type ) {
		try {
			return m_items.get(type);
		}
		catch( ArrayIndexOutOfBoundsException e ) {
			return null;
		}
	}
	
	
	/**
	 * Asignar el vector con los ítems de la plantilla de un tipo determinado.
	 */
	public void setTemplateItems( int type, Vector<TemplateItem> vector ) {
		// The vector must not be null, since getTemplateItems() adds every per-type vector.
		m_items.set( type, vector );
	}
	
	
	/**
	 * Obtener todos los ítems de la plantilla.
	 */
	public Vector<TemplateItem> getTemplateItems() {
		// Returns a new vector on each call; the items themselves are shared.
		Vector<TemplateItem> items = new Vector<TemplateItem>();
		for( Vector<TemplateItem> v : m_items )
			items.addAll(v);
		return items;
	}
	
	
	/**
	 * Obtener la ruta del fichero de plantilla.
	 * @return
	 */
	public String getTemplatePath() { return getM_templatePath(); }
	public File getTemplateFile() { return getM_templateFile(); }
	

	/**
	 * Obtener el nombre del .template.
	 * @return
	 */
	public String getTemplateName() {
		return FileUtils.removeExtension( getM_templateFile().getName() );
	}
	
	
	/**
	 * Obtener la ruta al fichero .jpg con el thumbnail de la plantilla.
	 * @return
	 */
	public String getThumbnailPath() {
		
		File file = new File( getM_templatePath() );
		return ( file.getParent() + "/" + getTemplateName() + ".jpg" );
	}
	
	/**
	 * Obtener la ruta del fichero .ini con los datos de los textos de ítems
	 */
	public String getDataPath() {
		
		return FileUtils.removeExtension( getM_templateFile().getAbsolutePath() ) + ".ini";
	}
	
	
	/**
	 * Obtener ruta donde se encuentran las fuentes TTF.
	 * @return
	 */
	public static String getFontsPath() {
		return s_fontsPath;
	}
	
	
	/**
	 * Cambiar la ruta donde se encuentran las fuentes TTF.
	 * @param fontsPath
	 */
	public static void setFontsPath( String fontsPath ) {
		s_fontsPath = fontsPath;
	}
	
	
	/**
	 * Obtener la ruta al fichero .png con la previsualización de la plantilla.
	 * @return
	 */
	public String getTemplatePreviewPath() {
		
		File file = new File( getM_templatePath() );
		return ( file.getParent() + "/" + getTemplateName() + PREVIEW_FILE_SUFFIX );
	}
	
	
	/**
	 * Obtener la ruta al fichero .png con la previsualización transparente de la plantilla.
	 * @return
	 */
	public String getTemplatePreviewTransparentPath() {
		
		File file = new File( getM_templatePath() );
		return ( file.getParent() + "/" + getTemplateName() + PREVIEW_TRANSPARENT_FILE_SUFFIX );
	}
	
	
	/**
	 * Obtener la ruta al fichero .png de impresión de la plantilla.
	 * @return
	 */
	public String getTemplatePrintPath() {
		
		File file = new File( getM_templatePath() );
		return ( file.getParent() + "/" + getTemplateName() + PRINT_FILE_SUFFIX );
	}
	
	
	/**
	 * Obtener la ruta al fichero .png con la previsualización de los textos de la plantilla.
	 * @return
	 */
	public String getTemplateTextsLayerPath() {
		
		File file = new File( getM_templatePath() );
		return ( file.getParent() + "/" + getTemplateName() + TEXTSLAYER_FILE_SUFFIX );
	}
	
	
	/**
	 * Obtener el identificador de la plantilla, extraído del fichero .template.
	 * @return
	 */
	public String getTemplateId() {
		return m_id;
	}
	
	
	/**
	 * Obtener el identificador del tipo de máscara.
	 * @return
	 */
	public String getMaskTypeId() {
		return m_maskTypeId != null ? m_maskTypeId : "";
	}
	
	
	/**
	 * Obtener el nombre del tipo de máscara.
	 * @return
	 */
	public String getMaskTypeName() {
		return m_maskTypeName != null ? m_maskTypeName : "";
	}
	
	
	/**
	 * Obtiene el ángulo de rotación (grados) de la primera imagen que contiene la plantilla.
	 * @return
	 */
	public float getImageRotation() {
		
		float rotation = 0f;
		try { rotation = m_items.get(0).get(0).getRotation(); }
		catch( Exception e ) { }
		return rotation;
	}
	
	
	/**
	 * Obtiene la posición X (mm) de la primera imagen que contiene la plantilla.
	 * @return
	 */
	public float getImageX() {
		
		float posX = 0f;
		try { posX = m_items.get(0).get(0).getX(); }
		catch( Exception e ) { }
		return posX;
	}
	
	
	/**
	 * Obtiene la posición Y (mm) de la primera imagen que contiene la plantilla.
	 * @return
	 */
	public float getImageY() {
		
		float posY = 0f;
		try { posY = m_items.get(0).get(0).getY(); }
		catch( Exception e ) { }
		return posY;
	}
	
	
	/**
	 * Obtiene el ancho (mm) de la primera imagen que contiene la plantilla.
	 * @return
	 */
	public float getImageWidth() {
		
		float posY = 0f;
		try { posY = m_items.get(0).get(0).getWidth(); }
		catch( Exception e ) { }
		return posY;
	}
	
	
	/**
	 * Obtiene el alto (mm) de la primera imagen que contiene la plantilla.
	 * @return
	 */
	public float getImageHeight() {
		
		float posY = 0f;
		try { posY = m_items.get(0).get(0).getHeight(); }
		catch( Exception e ) { }
		return posY;
	}
	
	
	/**
	 * Obtiene la referencia a la máscara con la capa OVERLAY (si existe).
	 * @return
	 */
	public File getMaskFile() { return m_maskFile; }
	public void setMaskFile( File file ) { m_maskFile = file; }
	public String getMaskPath() { return m_maskFile != null ? m_maskFile.getAbsolutePath() : ""; }
	
	public File getBaseLayerFile() { return m_baseLayerFile; }
	public void setBaseLayerFile( File file ) { m_baseLayerFile = file; }
	public String getBaseLayerPath() { return m_baseLayerFile != null ? m_baseLayerFile.getAbsolutePath() : ""; }
	
	
	/**
	 * Indica si la máscara determina múltiples ítems dentro de una sola máscara.
	 * @return
	 */
	public boolean isMultiMask() { return m_maskMulti; }
	public void setMultiItems( boolean multi ) { m_maskMulti = multi; }
	
	
	/**
	 * Obtiene referencia al nombre de la clase de la plantilla.
	 * @return
	 */
	public String getClassName(){ return m_className != null ? m_className : ""; }
	public void setClassName( String className ){ this.m_className = className; }
	
	
	/**
	 * Obtiene referencia al identificador de la clase de la plantilla.
	 * @return
	 */
	public String getClassId(){ return m_classId; }
	public void setClassId( String classId ){ this.m_classId = classId; }
	
	
	/**
	 * Obtiene referencia al fichero de vídeo asociado a la clase de la plantilla (si existe).
	 * @return
	 */
	public String getPreviewVideo(){ return m_previewVideo; }
	public void setPreviewVideo( String videoSrc ){ this.m_previewVideo = videoSrc; }
	
	
	/**
	 * Obtiene el ancho de la máscara (mm) de la plantilla.
	 * @return
	 */
	public float getMaskWidth(){ return m_maskWidth; }
	public void setMaskWidth( float width ){ this.m_maskWidth = width; }
	
	
	/**
	 * Obtiene el alto de la máscara (mm) de la plantilla.
	 * @return
	 */
	public float getMaskHeight(){ return m_maskHeight; }
	public void setMaskHeight( float height ){ this.m_maskHeight = height; }
	
	
	/**
	 * Obtiene el estado de carga de la máscara.
	 * @return
	 */
	public boolean isMaskLoaded(){ return m_maskLoaded; }
	
	
	/**
	 * Obtiene la máscara de la plantilla. Si todavía no está cargada, la carga en ese momento.
	 * @return
	 */
	public BufferedImage getMaskImage(){
		if( !m_maskLoaded )
			loadMask();
		return m_maskImage;
	}
	
	
	/**
	 * Obtiene el Id. de la máscara de la plantilla.
	 * @return
	 */
	public String getMaskId(){ return m_id; }
	public void setMaskId( String id ){ this.m_id = id; }
	
	
	/**
	 * Obtiene el Id. de la capa base de la plantilla.
	 * @return
	 */
	public String getBaseLayerId(){ return m_baseLayerId; }
	public void setBaseLayerId( String id ){ this.m_baseLayerId = id; }
	
	
	/**
	 * Obtener el último mensaje de error generado por el objeto.
	 * @return
	 */
	public String getLastError() {
		return m_lastError != null ? m_lastError : "DEFAULT TEMPLATE ERROR";
	}
	

	/**
	 * Obtiene el margen superior (mm) de la máscara de la plantilla.
	 * @return
	 */
	public float getMaskMarginTop(){ return m_maskMarginTop; }
	public void setMaskMarginTop( float offset ){ this.m_maskMarginTop = offset; }
	
	
	/**
	 * Obtiene el margen derecho (mm) de la máscara de la plantilla.
	 * @return
	 */
	public float getMaskMarginRight(){ return m_maskMarginRight; }
	public void setMaskMarginRight( float offset ){ this.m_maskMarginRight = offset; }
	
	
	/**
	 * Obtiene el margen inferior (mm) de la máscara de la plantilla.
	 * @return
	 */
	public float getMaskMarginBottom(){ return m_maskMarginBottom; }
	public void setMaskMarginBottom( float offset ){ this.m_maskMarginBottom = offset; }
	
	
	/**
	 * Obtiene el margen izquierdo (mm) de la máscara de la plantilla.
	 * @return
	 */
	public float getMaskMarginLeft(){ return m_maskMarginLeft; }
	public void setMaskMarginLeft( float offset ){ this.m_maskMarginLeft = offset; }
	
	
	/**
	 * Obtiene la cota X (mm) de la imagen previsualizada de la máscara de la plantilla.
	 * @return
	 */
	public float getMaskPreviewX(){ return m_maskPreviewX; }
	public void setMaskPreviewX( float position ){ this.m_maskPreviewX = position; }
	
	
	/**
	 * Obtiene la cota Y (mm) de la imagen previsualizada de la máscara de la plantilla.
	 * @return
	 */
	public float getMaskPreviewY(){ return m_maskPreviewY; }
	public void setMaskPreviewY( float position ){ this.m_maskPreviewY = position; }
	
	
	/**
	 * Obtiene la anchura (mm) de la imagen previsualizada de la máscara de la plantilla.
	 * @return
	 */
	public float getMaskPreviewWidth(){ return m_maskPreviewWidth; }
	public void setMaskPreviewWidth( float width ){ this.m_maskPreviewWidth = width; }
	
	
	/**
	 * Obtiene la altura (mm) de la imagen previsualizada de la máscara de la plantilla.
	 * @return
	 */
	public float getMaskPreviewHeight(){ return m_maskPreviewHeight; }
	public void setMaskPreviewHeight( float height ){ this.m_maskPreviewHeight = height; }
	
	
	/**
	 * Obtener el parámetro maskTintable.
	 * @return
	 */
	public boolean isTintable(){ return m_isTintable; }
	public void setTintable( boolean tint ) { m_isTintable = tint; }
	
	
	/**
	 * Obtener componentes RGB con el valor del color tinte.
	 */
	public int[] getTintColor() {
		// Returns a new array on each call; null when no tint is set.
		if( m_tintColor == null ) return null;
		return new int[] { m_tintColor.red, m_tintColor.green, m_tintColor.blue };
	}
	
	
	/**
	 * Asignar el color tinte de la plantilla.
	 * @param color
	 */
	public void setTintColor( RGB color ) {
		m_tintColor = color;
	}
	
	
	public void setTintColor( int red, int green, int blue ) {
		m_tintColor = new RGB( red, green, blue );
	}
	
	
	/**
	 * Indica si la máscara admite texto.
	 * @return
	 */
	public boolean isTextsAllowed(){ return m_textsAllowed; }
	public void setTextsAllowed( boolean allowed ) { m_textsAllowed = allowed; }
	
	public boolean hasBaseLayer() { return m_baseLayerId != null; }
	
	/**
	 * Obtener el nombre del .template con el tamaño de la máscara.
	 * @return
	 */
	@Override
	public String toString() {
		return FileUtils.removeExtension( getM_templateFile().getName() ) + " (" + m_maskWidth + "x" + m_maskHeight + ")";
	}
	
	/**
	 * Example: 10 mm at 300 dpi is 10 × 11.81 = 118 px.
	 */
	public static int mm2px( float mm, double dpi ) {
		return (int) Math.round( mm * (dpi / 25.4) );
	}
	
	
	/**
	 * Guarda la plantilla en un fichero INI.
	 * @param destFile
	 * @return
	 */
	public boolean save( File destFile ) {
		
		try( BufferedWriter oFile = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(destFile), "Cp1252" ) ) ) {
			
			String newLine = "\r\n";
			
			//Formato LAC: 'mask_id'
			//Formato LAC: 'mask 3d_type'
			//Formato LAC: 'gtype RD descr2'
			//Formato LAC: 'descr'
			oFile.write( "[MASK]" + newLine );
			if( m_id != null )
				oFile.write( "MASK_ID=" + m_id + newLine );
			if( m_maskTypeId != null )
				oFile.write( "MASK_TYPEID=" + m_maskTypeId + newLine );
			if( m_maskName != null )
				oFile.write( "MASK_NAME=" + m_maskName + newLine );
			if( m_maskTypeName != null )
				oFile.write( "MASK_TYPENAME=" + m_maskTypeName + newLine );
			
			oFile.write( "MASK_W=" + m_maskWidth + newLine );
			oFile.write( "MASK_H=" + m_maskHeight + newLine );
			
			oFile.write( "MASK_MARGIN_TOP=" + m_maskMarginTop + newLine );
			oFile.write( "MASK_MARGIN_RIGHT=" + m_maskMarginRight + newLine );
			oFile.write( "MASK_MARGIN_BOTTOM=" + m_maskMarginBottom + newLine );
			oFile.write( "MASK_MARGIN_LEFT=" + m_maskMarginLeft + newLine );
			
			// Datos de la imagen previsualizada (opcional)
			oFile.write( "MASK_PREVIEW_X=" + m_maskPreviewX + newLine );
			oFile.write( "MASK_PREVIEW_Y=" + m_maskPreviewY + newLine );
			oFile.write( "MASK_PREVIEW_W=" + m_maskPreviewWidth + newLine );
			oFile.write( "MASK_PREVIEW_H=" + m_maskPreviewHeight + newLine );
			
			if( m_isTintable )
				oFile.write( "TINTABLE=TRUE" + newLine );
			if( !m_textsAllowed )
				oFile.write( "TEXTS_ALLOWED=false" + newLine );
			if( m_baseLayerId != null )
				oFile.write( "BASE_LAYER=" + m_baseLayerId + newLine );
			
			if( m_incompleteAllowed )
				oFile.write( "INCOMPLETE_ALLOWED=true" + newLine );

			if( m_maskMulti )
				oFile.write( "MASK_MULTI=1" + newLine ); // 'mask_multi' (máscara única con múltiples recortes)
			
			oFile.write( newLine );
			
			// Archivos
			int ic1 = 1;
			Vector<TemplateItem> file_items = getTemplateItems(Template.ITEM_TYPE_FILES);
			for( TemplateItem item : file_items ) {
				
				oFile.write( "[FILES" + ic1 + "]" + newLine );
				oFile.write( "FILES" + ic1 + "_NAME=" + item.getName() + newLine );
				oFile.write( "FILES" + ic1 + "_TYPE=" + item.getAssociatedType() + newLine );
				oFile.write( "FILES" + ic1 + "_MINFILES=" + item.getMinAssociatedFiles() + newLine );
				oFile.write( "FILES" + ic1 + "_MAXFILES=" + item.getMaxAssociatedFiles() + newLine );
				oFile.write( newLine );
				ic1++;
			}
			
			// Códigos QR
			int iq1 = 1;
			Vector<TemplateItem> qrcode_items = getTemplateItems(Template.ITEM_TYPE_QRCODE);
			for( TemplateItem item : qrcode_items ) {
				
				oFile.write( "[QRCODE" + iq1 + "]" + newLine );
				oFile.write( "QRCODE" + iq1 + "_NAME=" + item.getName() + newLine );
				oFile.write( "QRCODE" + iq1 + "_X=" + item.getX() + newLine );
				oFile.write( "QRCODE" + iq1 + "_Y=" + item.getY() + newLine );
				oFile.write( "QRCODE" + iq1 + "_W=" + item.getWidth() + newLine );
				oFile.write( "QRCODE" + iq1 + "_H=" + item.getHeight() + newLine );
				oFile.write( newLine );
				iq1++;
			}
			
			
			//Imagenes
			int ii1 = 1;
			Vector<TemplateItem> images = getTemplateItems(Template.ITEM_TYPE_IMAGE);
			for( TemplateItem item : images ) {
				
				oFile.write( "[IMAGE" + ii1 + "]" + newLine );
				oFile.write( "IMAGE" + ii1 + "_NAME=" + item.getName() + newLine );
				oFile.write( "IMAGE" + ii1 + "_X=" + item.getX() + newLine );
				oFile.write( "IMAGE" + ii1 + "_Y=" + item.getY() + newLine );
				oFile.write( "IMAGE" + ii1 + "_W=" + item.getWidth() + newLine );
				oFile.write( "IMAGE" + ii1 + "_H=" + item.getHeight() + newLine );
				
				// Rotation and crop are written only for items that have an image.
				if( item.getImagePath() != null ) {
					
					oFile.write( "IMAGE" + ii1 + "_IMAGE_ROTATION=" + item.getRotation() + newLine );
					
					Rectangle2D fCrop = item.getCrop();
					oFile.write( "IMAGE" + ii1 + "_CROP_X=" + (int) Math.round(fCrop.getMinX()) + newLine );
					oFile.write( "IMAGE" + ii1 + "_CROP_Y=" + (int) Math.round(fCrop.getMinY()) + newLine );
					oFile.write( "IMAGE" + ii1 + "_CROP_W=" + (int) Math.round(fCrop.getWidth()) + newLine );
					oFile.write( "IMAGE" + ii1 + "_CROP_H=" + (int) Math.round(fCrop.getHeight()) + newLine );
				}
				oFile.write( newLine );
				ii1++;
			}
			
			// Textos
			int it1 = 1;
			Vector<TemplateItem> texts = getTemplateItems(Template.ITEM_TYPE_TEXT);
			for( TemplateItem item : texts ) {
				
				oFile.write( "[TEXT" + it1 + "]" + newLine );
				
				oFile.write( "TEXT" + it1 + "_X=" + item.getX() + newLine );
				oFile.write( "TEXT" + it1 + "_Y=" + item.getY() + newLine );
				oFile.write( "TEXT" + it1 + "_W=" + item.getWidth() + newLine );
				oFile.write( "TEXT" + it1 + "_H=" + item.getHeight() + newLine );
				
				// Atributo NAME
				oFile.write( "TEXT" + it1 + "_NAME=" + item.getName() + newLine );
				
				// Atributos de fuente y color
				oFile.write( "TEXT" + it1 + "_" + (item.isFixedFont() ? "FIXED" : "") + "FONT=" + item.getTextFont().getName() + newLine );
				oFile.write( "TEXT" + it1 + "_" + (item.isFixedColor() ? "FIXED" : "") + "COLOR=" + rgbToString(item.getTextColor()) + newLine );
				oFile.write( "TEXT" + it1 + "_SIZE=" + item.getTextFont().getHeight() + newLine );
				// Read back as STYLE by load (words matched by contains, as TemplateItem.clone joins them)
				oFile.write( "TEXT" + it1 + "_STYLE=" + (item.isBold() ? "BOLD" : "") + (item.isItalic() ? "ITALIC" : "") + (item.isUnderline() ? "UNDERLINE" : "") + newLine );
				oFile.write( "TEXT" + it1 + "_ROTATION=" + item.getRotation() + newLine );
				oFile.write( "TEXT" + it1 + "_FONTALIGN=" + item.getTextAlignment() + newLine );
				
				oFile.write( "TEXT" + it1 + "_CURVED=" + ((item.isCurvedText()) ? "true" : "false") + newLine );
				if( item.isCurvedText() ) {
					oFile.write( "TEXT" + it1 + "_CURVED_RADIUS=" + item.getCurvedRadius() + newLine );
					oFile.write( "TEXT" + it1 + "_CURVED_CLOCKWISE=" + ((item.isCurvedClockwise()) ? "true" : "false") + newLine );
				}
				
				// Escapes in the reverse order of loading. An existing literal backslash-n is
				// written as two backslashes plus n, and then each real newline is written as
				// backslash-n. Example: "a", newline, "b\nc" is written as a\nb\\nc.
				oFile.write( "TEXT" + it1 + "_TEXT=" + item.getText().replaceAll("\\\\n", "\\\\\\\\n").replaceAll("\n", "\\\\n") + newLine );
				
				oFile.write( newLine );
				it1++;
			}
			
			// Ítems de calendario anual
			int cy1 = 1;
			Vector<TemplateItem> calendarYearItems = getTemplateItems(ITEM_TYPE_CALENDAR_YEAR);
			for( TemplateItem item : calendarYearItems ) {
				
				oFile.write( "[CALENDAR_YEAR" + cy1 + "]" + newLine );

				oFile.write( "X=" + item.getX() + newLine );
				oFile.write( "Y=" + item.getY() + newLine );
				oFile.write( "ROTATION=" + item.getRotation() + newLine );
				oFile.write( "COLOR=" + rgbToString(item.getTextColor()) + newLine );
				
				oFile.write( "FONT_NAME=" + item.getTextFont().getName() + newLine );
				oFile.write( "FONT_SIZE=" + item.getTextFont().getHeight() + newLine );
				oFile.write( "FONT_STYLE=" + item.getTextFont().getStyle() + newLine );
				
				oFile.write( newLine );
				cy1++;
			}
			
			// Ítems de calendario mensual
			int cm1 = 1;
			Vector<TemplateItem> calendarMonthItems = getTemplateItems(ITEM_TYPE_CALENDAR_MONTH);
			for( TemplateItem item : calendarMonthItems ) {
				
				oFile.write( "[CALENDAR_MONTH" + cm1 + "]" + newLine );
				
				oFile.write( "LANGUAGE=" + item.getLanguage() + newLine );
				
				oFile.write( "X=" + item.getX() + newLine );
				oFile.write( "Y=" + item.getY() + newLine );
				oFile.write( "W=" + item.getWidth() + newLine );
				oFile.write( "H=" + item.getHeight() + newLine );
				
				oFile.write( "START=" + item.getCalendarStart() + newLine );
				oFile.write( "ROWS=" + item.getCalendarRows() + newLine );
				oFile.write( "COLS=" + item.getCalendarCols() + newLine );
				oFile.write( "PADDING=" + item.getCalendarPadding() + newLine );
				
				if( item.getMonthForeground() != null )
					oFile.write( "MONTH_COLOR_FG=" + rgbToString(item.getMonthForeground()) + newLine );
				if( item.getMonthBackground() != null )
					oFile.write( "MONTH_COLOR_BG=" + rgbToString(item.getMonthBackground()) + newLine );
				if( item.getMonthFont() != null ) {
					oFile.write( "MONTH_FONT_NAME=" + item.getMonthFont().getName() + newLine );
					oFile.write( "MONTH_FONT_SIZE=" + item.getMonthFont().getHeight() + newLine );
					oFile.write( "MONTH_FONT_STYLE=" + item.getMonthFont().getStyle() + newLine );
				}
				if( item.getMonthCaps() != null ) oFile.write( "MONTH_CASE=" + item.getMonthCaps() + newLine );
				oFile.write( "MONTH_FONT_ALIGN=" + item.getMonthAlign() + newLine );

				// Heights are written rounded, so fractional values are lost on reload.
				oFile.write( "MONTH_HEIGHT=" + Math.round(item.getMonthHeight()) + newLine );
				
				if( item.getHeaderForeground() != null )
					oFile.write( "HEADER_COLOR_FG=" + rgbToString(item.getHeaderForeground()) + newLine );
				if( item.getHeaderBackground() != null )
					oFile.write( "HEADER_COLOR_BG=" + rgbToString(item.getHeaderBackground()) + newLine );
				if( item.getHeaderFont() != null ) {
					oFile.write( "HEADER_FONT_NAME=" + item.getHeaderFont().getName() + newLine );
					oFile.write( "HEADER_FONT_SIZE=" + item.getHeaderFont().getHeight() + newLine );
					oFile.write( "HEADER_FONT_STYLE=" + item.getHeaderFont().getStyle() + newLine );
				}
				if( item.getHeaderCaps() != null ) oFile.write( "HEADER_CASE=" + item.getHeaderCaps() + newLine );
				
				oFile.write( "HEADER_HEIGHT=" + Math.round(item.getHeaderHeight()) + newLine );
				
				if( item.getDayForeground() != null )
					oFile.write( "DAY_COLOR_FG=" + rgbToString(item.getDayForeground()) + newLine );
				if( item.getDayBackground() != null )
					oFile.write( "DAY_COLOR_BG=" + rgbToString(item.getDayBackground()) + newLine );
				if( item.getDayFont() != null ) {
					oFile.write( "DAY_FONT_NAME=" + item.getDayFont().getName() + newLine );
					oFile.write( "DAY_FONT_SIZE=" + item.getDayFont().getHeight() + newLine );
					oFile.write( "DAY_FONT_STYLE=" + item.getDayFont().getStyle() + newLine );
				}
				
				if( item.getHolidayForeground() != null )
					oFile.write( "HOLYDAY_COLOR_FG=" + rgbToString(item.getHolidayForeground()) + newLine );
				if( item.getHolidayBackground() != null )
					oFile.write( "HOLYDAY_COLOR_BG=" + rgbToString(item.getHolidayBackground()) + newLine );
				
				if( item.getDayGrid() != null )
					oFile.write( "DAY_GRID=" + rgbToString(item.getDayGrid()) + newLine );
				
				oFile.write( newLine );
				cm1++;
			}
			
			// Asignar nuevo fichero a la plantilla
			this.setM_templateFile(destFile);
			return true;
		}
		catch( Exception e ) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Fecha de modificación de la plantilla, teniendo en cuenta su máscara, 
	 * su ficheros de textos y sus ficheros asociados a comparar con la fecha de modificación de la plantilla .template.
	 * @return
	 */
	public long lastModified() {
		
		long lastModified = getM_templateFile().lastModified();
		
		// Comprobar fecha de modificación de la máscara (si existe y es diferente a la propia plantilla)
		if( m_maskFile != null && m_maskFile.lastModified() > lastModified )
			lastModified = m_maskFile.lastModified();

		// Comprobar fecha de modificación de los datos adicionales (si existe y es diferente a la propia plantilla)
		String filename = FileUtils.removeExtension( getM_templateFile().getName() );
		File data = new File( getM_templateFile().getParentFile(), filename + ".ini" );
		if( data.exists() && data.lastModified() > lastModified )
			lastModified = data.lastModified();
		
		// Obtener el lastModified del ítem modificado más recientemente (si existe y es diferente a la propia plantilla)
		File[] files = getM_templateFile().getParentFile().listFiles( file -> file.getName().startsWith( filename + "_" ) );
		for( File file : files )
			if( file.lastModified() > lastModified )
				lastModified = file.lastModified();
		
		return lastModified;
	}
	
	
	/**
	 * Obtener el índice del trabajo de impresión asociado a esta plantilla en el álbum.
	 * @return
	 */
	public int getIndex() { return m_index; }
	
	
	/**
	 * Asignar el índice del trabajo de impresión (normalmente correspondiente con el orden de trabajo en el álbum).
	 * @param index
	 */
	public void setIndex( int index ) {
		// Any negative value is stored as -1.
		m_index = index >= 0 ? index : -1;
	}
	
	
	/**
	 * Obtener el nombre del fichero con el sufijo índice-de-impresión solo si los trabajos se han reordenado, es decir, el índice es superior a -1.
	 * @return
	 */
	public String getPrintFileName() {
		// Example: index 0 gives "01-name.jpg"; index -1 gives "name.jpg".
		return ( getIndex() != -1 ? ( String.format("%02d", getIndex() + 1) + "-" ) : "" ) + getTemplateName() + "." + getFileFormat();
	}
	
	public int getCopies() {
		return m_copies;
	}
	
	public void setCopies( int copies ) {
		// Negative counts are ignored; zero is accepted.
		if( copies >= 0 )
			m_copies = copies;
	}
	
	
	/**
	 * Indica si la plantilla deberá cargarse en baja resolución porque no se detecta la máscara de alta resolución.
	 * @return
	 */
	public boolean isHighResMaskMissing() {
		return m_highResMaskMissing;
	}
	
	public void setHighResMaskMissing( boolean high ) {
		m_highResMaskMissing = high;
	}
	
	
	/**
	 * Determina la disponibilidad de una plantilla para ser generada o imprimir revisando sus ítems.
	 * @return
	 */
	public boolean isReady() {
		
		// Validación de imágenes
		if( !m_incompleteAllowed ) {
			
			Vector<TemplateItem> itemImages = getTemplateItems(ITEM_TYPE_IMAGE);
			for( TemplateItem item : itemImages ) {
				
				String path = item.getImagePath();
				if( path == null ) return false;
				
				File file = new File( path );
				if( !file.isFile() ) return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Indica si una plantilla usa una imagen que ocupa al menos el 70% de superficie.
	 * @return
	 */
	public boolean isFullImageTemplate() {
		
		// La plantilla sólo puede contener una imagen
		if( getTemplateItems().size() != 1 )
			return false;
		
		// Comprobar que el ítem es de tipo imagen
		TemplateItem item = getTemplateItem(0);
		if( item.getType() != ITEM_TYPE_IMAGE )
			return false;
		
		// Verificar que ocupa al menos un 70% (FULL_TEMPLATE_PERCENT) sobre la máscara
		double maskSurface = m_maskWidth * m_maskHeight;
		if( maskSurface == 0 )
			return false;
		double ratio = ( item.getWidth() * item.getHeight() ) / maskSurface;
		if( ratio < FULL_TEMPLATE_PERCENT )
			return false;
		
		return true;
	}
	
	
	/**
	 * Devuelve el % de corte de la imagen sobre la máscara Devuelve valores superiores a 0,
	 * siendo 0 impresión sin corte y valores superiores, imágenes con distintas
	 * orientaciones.
	 */
	public double getFirstImageCrop() {

		double crop = 0;

		// Comprobar que el ítem es de tipo imagen
		TemplateItem item = getTemplateItem(0);
		if (item.getType() != ITEM_TYPE_IMAGE)
			return 0;

		double itemRatio = item.getWidth() / item.getHeight();
		if (itemRatio < 1) {
			itemRatio = item.getHeight() / item.getWidth();
		}

		int[] size = ImageUtils.getImageSize(item.getImagePath());
		if (size == null || size.length != 2 || size[0] == 0 || size[1] == 0) {
			return 0;
		}
		double imageRatio = size[0] / (double) size[1];
		if (imageRatio < 1) {
			imageRatio = size[1] / (double) size[0];
		}
		crop = Math.abs((imageRatio - itemRatio) / itemRatio) * 100;
		return crop;
	}
	
	
	/**
	 * Método estático para crear una plantilla básica a partir de las dimensiones de una máscara personalizada.
	 * @param destFile
	 * @param maskWidth
	 * @param maskHeight
	 * @return
	 */
	public static boolean createCustomTemplate( File destFile, double maskWidth, double maskHeight, boolean isImage, boolean isText ) {

		int mW = (int) Math.round(maskWidth);
		int mH = (int) Math.round(maskHeight);
		int minH = 120;
		int fontSize = mH < minH ? 12 : mH / 10;
		
		// Uses the platform line separator here, unlike the CRLF used by save.
		String newLine = System.getProperty("line.separator");

		try( BufferedWriter oFile = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(destFile), Charset.forName("Cp1252")) )) {
			
			oFile.write( "[MASK]" + newLine );
			oFile.write( "MASK_ID=CUSTOM" + (isImage ? "IMAGE" : "TEXT") + newLine );
			oFile.write( "MASK_W=" + mW + newLine );
			oFile.write( "MASK_H=" + mH + newLine );
			oFile.write( "TINTABLE=" + (isText ? "true" : "false") + newLine );
			
			if( isImage ) {
				oFile.write( newLine );
				oFile.write( "[IMAGE1]" + newLine );
				oFile.write( "IMAGE1_NAME=Foto" + newLine );
				oFile.write( "IMAGE1_X=0" + newLine );
				oFile.write( "IMAGE1_Y=0" + newLine );
				oFile.write( "IMAGE1_W=" + mW + newLine );
				oFile.write( "IMAGE1_H=" + mH + newLine );
			}
			else if( isText ) {
				oFile.write( newLine );
				oFile.write( "[TEXT1]" + newLine );
				oFile.write( "TEXT1_NAME=Texto" + newLine );
				oFile.write( "TEXT1_TEXT=Escribe aquí el texto" + newLine );
				oFile.write( "TEXT1_FONT_NAME=Arial" + newLine );
				oFile.write( "TEXT1_FONT_SIZE=" +  fontSize + newLine );
				oFile.write( "TEXT1_X=0" + newLine );
				oFile.write( "TEXT1_Y=0" + newLine );
				oFile.write( "TEXT1_W=" + mW + newLine );
				oFile.write( "TEXT1_H=" + mH + newLine );
			}
					
			return true;
		}
		catch( Exception e ) {
			System.err.println( "No se puede guardar el fichero de plantilla: " + e.getMessage() );
			return false;
		}
	}
	
	
	/**
	 * Only the section-prefixed spellings of the rotation and crop keys set the flag, and bare
	 * keys never do. The flag applies to the whole template and is never cleared in this class, so
	 * one matching section changes how every image item is cropped.
	 */
	private void detectCropBeforeRotation( IniParser ini, String item_id ) {
		
		String section = item_id;
		String[] keys = { "IMAGE_ROTATION", "CROP_X", "CROP_Y", "CROP_W", "CROP_H" };

		for( String key : keys )
			if( ini.getString( section, section + "_" +  key ) != null ) {
				m_cropBeforeRotation = true;
				break;
			}
	}
	
	public boolean isCropBeforeRotation() {
		return m_cropBeforeRotation;
	}
	
	
	// __String Representation___________________
	
	private String rgbToString( RGB color ) {
		// Same "r,g,b" format that loadItems parses.
		return color.red + "," + color.green + "," + color.blue;
	}


	public String getM_templatePath() {
		return m_templatePath;
	}


	public void setM_templatePath(String m_templatePath) {
		this.m_templatePath = m_templatePath;
	}


	public File getM_templateFile() {
		return m_templateFile;
	}


	public void setM_templateFile(File m_templateFile) {
		this.m_templateFile = m_templateFile;
	}

}
