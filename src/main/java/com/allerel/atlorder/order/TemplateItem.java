/*
 * Holds the layout and style data of one template element: name, position, size and rotation, text
 * and font style, image, associated files, crop rectangle, attached display nodes and calendar
 * styling. Values come in through typed setters or as key/value strings. getItemDataType sorts
 * each key into a crop, text or file group, and setItemCropData, setItemData and setItemTextData
 * parse the string into the matching field, printing failures to standard error instead of
 * throwing. Font style is kept as separate bold, italic and underline flags, taken from SWT-style
 * bit values or from readable words. getFontSize and getFontName prefer an attached text node over
 * the stored fields, while getFontColor lets a stored RGB override the node fill.
 */
package com.allerel.atlorder.order;

import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

public class TemplateItem implements Cloneable {

	// Datos de interés para un elemento
	public static final String ID_CROP_X = "crop_x";
	public static final String ID_CROP_Y = "crop_y";
	public static final String ID_CROP_WIDTH = "crop_width";
	public static final String ID_CROP_HEIGHT = "crop_height";
	public static final String ID_ROTATION = "rotation";
	public static final String ID_FONT_NAME = "fontName";
	public static final String ID_FONT_HEIGHT = "fontHeight";
	public static final String ID_FONT_STYLE = "fontStyle";
	public static final String ID_FONT_COLOR = "fontColor";
	public static final String ID_FONT_ALIGN = "fontAlign";
	public static final String ID_TEXT = "text";
	public static final String ID_FILES = "files";
	
	// Tipos de información que se implementan para un archivo
	public static final String FILETYPE_ID_IMAGE = "IMAGE";
	public static final String FILETYPE_ID_VIDEO = "VIDEO";
	public static final String FILETYPE_ID_PREVIEW = "PREVIEW";
	
	/**
	 * Builds a new array on each call, so callers may change it freely. It holds eleven keys in a
	 * fixed order: crop and rotation keys first, then font and text keys, then the files key;
	 * ID_FONT_ALIGN is not among them.
	 */
	public static String[] getItemDataIDs() {
		return new String[] {
			ID_CROP_X,
			ID_CROP_Y,
			ID_CROP_WIDTH,
			ID_CROP_HEIGHT,
			ID_ROTATION,
			ID_FONT_NAME,
			ID_FONT_HEIGHT,
			ID_FONT_STYLE,
			ID_FONT_COLOR,
			ID_TEXT,
			ID_FILES };
	}
	
	/**
	 * Sorts a key by prefix: 0 for crop_ keys and for rotation in any case, 1 for keys starting
	 * with lowercase font or equal to text in any case, 2 for exactly files, and 3 for anything
	 * else. For example fontAlign gives 1 and Rotation gives 0, but FontName and Files give 3
	 * because those two checks are case-sensitive. A null id throws NullPointerException.
	 */
	public static int getItemDataType(String id) {
		if (id.startsWith("crop_") || id.equalsIgnoreCase(ID_ROTATION))
			return 0;
		else if (id.startsWith("font") || id.equalsIgnoreCase(ID_TEXT) )
			return 1;
		else if (id.equals(ID_FILES) )
			return 2;
		return 3;
	}
	
	/**
	 * Only stored, read back and copied here; nothing inside this class gives the number a
	 * meaning.
	 */
	private int m_type = 0;

	/**
	 * May stay null; getName reads it back as an empty string.
	 */
	private String m_name = null;
	/**
	 * Together with the name, these five geometry values are the only fields that equals and
	 * hashCode look at.
	 */
	private float m_x = 0;
	private float m_y = 0;
	private float m_width = 0;
	private float m_height = 0;
	/**
	 * Also written by the rotation key of setItemCropData and setItemData and by
	 * setItemRotationAndCrop, so a change through those paths also changes equality and the hash.
	 */
	private float m_rotation = 0;
	
	private String m_text = "";
	/**
	 * Null means no stored color; getFontColor then uses the text node fill, or black when there
	 * is no node.
	 */
	private RGB m_textcolor = null;
	private String m_fontName;
	/**
	 * Holds a whole number in a double, because setFontData rounds it and setItemTextData parses
	 * an integer.
	 */
	private double m_fontSize;
	private boolean m_bold;
	private boolean m_italic;
	/**
	 * Has no SWT style bit, so only readable style text in setFontData sets it; numeric styles
	 * leave it as it was.
	 */
	private boolean m_underline;
	private int m_fontalign = 16777216; // Centrado (valor SWT)
	private boolean m_fixedcolor = false;
	private boolean m_fixedfont = false;
	private boolean m_curvedText = false;
	private double m_curvedRadius;
	private boolean m_curvedClockwise = true;
	private FontData m_textfont = null;
	private int m_textorientation = 256;	// Horizontal (valor SWT)
	
	private String m_imagepath = null;
	private BufferedImage m_image = null;
	
	/**
	 * Plain file names from a semicolon-separated list. When setItemFiles builds this list, it
	 * fills m_associatedFiles with the matching File objects in the same order.
	 */
	private Vector<String> m_files = null;
	private Vector<File> m_associatedFiles = null;
	private String m_associatedType = null;
	/**
	 * Only stored and copied; nothing in this class checks the file lists against these counts.
	 */
	private int m_minFiles = 0;
	private int m_maxFiles = 0;
	
	/**
	 * Crop rectangle as whole numbers; getImageCrop treats a width or height of zero or less as no
	 * crop.
	 */
	private int m_cropX = 0, m_cropY = 0, m_cropWidth = 0, m_cropHeight = 0;
	
	/**
	 * Display nodes attached to the element; a set text node wins over an image node in getNode
	 * and over the stored values in getFontSize and getFontName.
	 */
	private TemplateItemText m_textNode = null;
	private TemplateItemImage m_imageNode = null;
	private double m_translateX = 0, m_translateY = 0, m_nodeRotation = 0;

	// Variables calendario
	private String m_calendar_language = "ES";
	private int m_calendar_start = 0;
	private int m_calendar_rows = 0;
	private int m_calendar_cols = 0;
	private float m_calendar_padding = 0;
	private float m_month_height = 0;
	private String m_month_case = "lowercase";
	private RGB m_month_foreground = null;
	private RGB m_month_background = null;
	private FontData m_month_font = null;
	private int m_month_align = 16777216; // Centrado (valor SWT)
	private float m_month_margin = 0;
	private RGB m_header_foreground = null;
	private RGB m_header_background = null;
	private FontData m_header_font = null;
	private float m_header_height = 0;
	private String m_header_case = "lowercase";
	private RGB m_day_foreground = null;
	private RGB m_day_background = null;
	private FontData m_day_font = null;
	private RGB m_day_grid = null;
	private RGB m_holiday_foreground = null;
	private RGB m_holiday_background = null;
	private FontData m_holiday_font = null;
	
	/**
	 * Sets only the name and geometry; every other field keeps its declared default until a setter
	 * or one of the key/value parsers fills it.
	 */
	public TemplateItem(
			String name,
			float x, float y,
			float width, float height,
			float rotation)
	{
		m_name = name;
		m_x = x;
		m_y = y;
		m_width = width;
		m_height = height;
		m_rotation = rotation;
	}

	/**
	 * Two items match when their names are equal ignoring case and the five geometry floats are
	 * equal by ==; text, font, files and every other field are ignored. Because floats are
	 * compared with ==, 0.0 and -0.0 count as equal, and a NaN coordinate never matches. If this
	 * item's name is null, equalsIgnoreCase(null) returns false, so the item equals no other item.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TemplateItem ) {
			TemplateItem item = (TemplateItem)obj;
			if (
					item.getName().equalsIgnoreCase(m_name) &&
					item.getX() == m_x &&
					item.getY() == m_y &&
					item.getWidth() == m_width &&
					item.getHeight() == m_height &&
					item.getRotation() == m_rotation )
				return true;
		}
		return false;
	}

	/**
	 * Mirrors equals so that matching items hash alike. Each code point of the name is upper-cased
	 * and then lower-cased, so names that differ only in case, such as Logo and LOGO, hash the
	 * same. Adding 0.0f turns -0.0f into +0.0f before Float.hashCode. The two compare equal under
	 * == but have different bit patterns, so without this step they would hash differently.
	 */
	@Override
	public int hashCode() {
		int hash = 0;
		for (int cp : getName().codePoints().toArray())
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(cp));
		hash = 31 * hash + Float.hashCode(m_x + 0.0f);
		hash = 31 * hash + Float.hashCode(m_y + 0.0f);
		hash = 31 * hash + Float.hashCode(m_width + 0.0f);
		hash = 31 * hash + Float.hashCode(m_height + 0.0f);
		hash = 31 * hash + Float.hashCode(m_rotation + 0.0f);
		return hash;
	}

	@Override
	public String toString() {
		return "Elemento '" + m_name + "'";
	}
	
	/**
	 * Builds the copy through the public setters, not by assigning fields. The colors, fonts,
	 * image, both file vectors and both nodes pass through setters that only assign, so the copy
	 * shares those objects with this item. For example, adding a file to a shared vector through
	 * either item shows in both.
	 */
	@Override
	public TemplateItem clone() {
		TemplateItem item =
				new TemplateItem(
						m_name,
						m_x, m_y,
						m_width, m_height,
						m_rotation );
		item.setType(m_type);
		item.setText(m_text);
		item.setTextColor(m_textcolor);
		// Rebuilds the readable style text that setFontData checks with contains. For example,
		// bold plus underline gives BOLDUNDERLINE, which sets those two flags again. With no flags
		// the text is empty, which also takes the readable branch and clears all three.
		String style = "" 
				+ ((m_bold) ? "BOLD" : "")
				+ ((m_italic) ? "ITALIC" : "")
				+ ((m_underline) ? "UNDERLINE" : "") ;
		// Double.toString makes the size round trip exact: 12.0 goes out as the text 12.0 and
		// comes back as 12 after parsing and rounding.
		item.setFontData(m_fontName, Double.toString(m_fontSize), style);
		item.setTextAlign(m_fontalign);
		item.setFixedColor(m_fixedcolor);
		item.setFixedFont(m_fixedfont);
		item.setCurvedText(m_curvedText);
		item.setCurvedRadius(m_curvedRadius);
		item.setCurvedClockwise(m_curvedClockwise);
		item.setTextFont(m_textfont);
		// Passes through the filter in setTextOrientation. The source value always gets through,
		// because this field can only ever hold 256 or 512.
		item.setTextOrientation(m_textorientation);
		item.setImagePath(m_imagepath);
		item.setImage(m_image);
		item.setAssociatedFiles(m_associatedFiles);
		item.setAssociatedType(m_associatedType);
		item.setMinAssociated(m_minFiles);
		item.setMaxAssociated(m_maxFiles);
		item.setFiles(m_files);
		
		// Sets again the rotation already passed to the constructor, and copies the four crop
		// values in one call.
		item.setItemRotationAndCrop(m_rotation, m_cropX, m_cropY, m_cropWidth, m_cropHeight);
		item.setTextNode( m_textNode );
		item.setImageNode( m_imageNode );
		item.setNodeTranslateX(m_translateX);
		item.setNodeTranslateY(m_translateY);
		item.setNodeRotation(m_nodeRotation);
		
		// Atributos de calendario
		item.setLanguage(m_calendar_language);
		item.setCalendarStart(m_calendar_start);
		item.setCalendarRows(m_calendar_rows);
		item.setCalendarCols(m_calendar_cols);
		item.setCalendarPadding(m_calendar_padding);
		item.setMonthHeight(m_month_height);
		item.setMonthCaps(m_month_case);
		item.setMonthAlign(m_month_align);
		item.setMonthMargin(m_month_margin);
		item.setMonthForeground(m_month_foreground);
		item.setMonthBackground(m_month_background);
		item.setMonthFont(m_month_font);
		item.setHeaderHeight(m_header_height);
		item.setHeaderCaps(m_header_case);
		item.setHeaderForeground(m_header_foreground);
		item.setHeaderBackground(m_header_background);
		item.setHeaderFont(m_header_font);
		item.setDayForeground(m_day_foreground);
		item.setDayBackground(m_day_background);
		item.setDayFont(m_day_font);
		item.setDayGrid(m_day_grid);
		item.setHolidayForeground(m_holiday_foreground);
		item.setHolidayBackground(m_holiday_background);
		item.setHolidayFont(m_holiday_font);
		
		return item;
	}
	
	// Métodos para gestionar atributos internos
	
	public String getName() { return (m_name == null) ? "" : m_name; }
	public void setName(String name) { m_name = name; }
	public float getX() { return m_x; }
	public void setX(float x) { m_x = x; }
	public float getY() { return m_y; }
	public void setY(float y) { m_y = y; }	
	public float getWidth() { return m_width; }
	public void setWidth(float width) { m_width = width; }
	public float getHeight() { return m_height; }
	public void setHeight(float height) { m_height = height; }
	public float getRotation() { return m_rotation; }
	public void setRotation(float rotation) { m_rotation = rotation; }
	public String getAssociatedType() { return m_associatedType; }
	public void setAssociatedType(String type) { m_associatedType = type; }
	public void setTextAlign( int align ) { m_fontalign = align; }
	public int getTextAlign() { return m_fontalign; }
	
	/**
	 * Bloque de atributos de estilo para información de textos
	 * 
	 * Calcula el estilo en formato SWT (1 - negrita, 2 - cursiva) a partir
	 * de los atributos de negrita y cursiva.
	 */
	private int getSWTFontStyle() {
		int style = 0;
		if( m_bold )
			style |= 1;
		if( m_italic )
			style |= 2;
		return style;
	}
	/**
	 * Sets name, size and bold/italic from text. A null or unparsable height becomes 0, and the
	 * size is rounded, so 12.6 gives 13. A style made only of digits is read as SWT bits, so 3
	 * gives bold and italic; a digit string too large for int falls back to 0. Any other style is
	 * matched by words in any case, so Bold Underline sets bold and underline. A null style clears
	 * bold and italic but leaves underline as it was.
	 */
	public void setFontData(String name, String height, String style) {
		m_fontName = name;

		try {
			m_fontSize = Double.parseDouble(height);
		} catch (Exception ex) {
			m_fontSize = 0;
		}
		
		int swtStyle = 0;
		if( style != null ) {
			if( style.matches("\\d+") )
				// Es el estilo en formato calculado
				try {
					swtStyle = Integer.parseInt( style );
				}
				catch (java.lang.NumberFormatException e) {
					swtStyle = 0; 
				}
			else {
				// Es el estilo en formato de texto humano
				swtStyle = 0;
				m_bold = style.toLowerCase().contains("bold");
				m_italic = style.toLowerCase().contains("italic");
				m_underline = style.toLowerCase().contains("underline");
				swtStyle = getSWTFontStyle();
			}
		}
			
		m_fontSize = (int) Math.round( m_fontSize );
		// Derives bold and italic again from the bit value. For readable text this equals the
		// flags just set; for a numeric style it overwrites them.
		m_bold = (swtStyle & 1) != 0;
		m_italic = (swtStyle & 2) != 0;
	}
	public boolean isBold() { return m_bold; }
	public boolean isItalic() { return m_italic; }
	public boolean isUnderline() { return m_underline; }
	public RGB getTextColor() { return m_textcolor; }
	public void setTextColor(RGB color) { m_textcolor = color; }
	public boolean isFixedFont() { return m_fixedfont; }
	public void setFixedFont(boolean enabled) { m_fixedfont = enabled; };
	public boolean isFixedColor() { return m_fixedcolor; }
	public void setFixedColor(boolean enabled) { m_fixedcolor = enabled; };
	public void setText(String text) { m_text = text; }
	public String getText() { return m_text; }
	
	public String getImagePath() { return m_imagepath; }
	public void setImagePath(String path) { m_imagepath = path; }
	public BufferedImage getImage() { return m_image; }
	public void setImage(BufferedImage image) { m_image = image; }
	public Vector<File> getAssociatedFiles() { return m_associatedFiles; }
	public void setAssociatedFiles(Vector<File> files) { m_associatedFiles = files; }
	public int getMaxAssociatedFiles() { return m_maxFiles; }
	public void setMaxAssociated(int maxfiles) { m_maxFiles = maxfiles; }
	public int getMinAssociatedFiles() { return m_minFiles; }
	public void setMinAssociated(int minfiles) { m_minFiles = minfiles; }
	
	public void setType( int value ) { m_type = value;  }
	public int getType() { return m_type; }
	
	/**
	 * setItemCropData
	 * 
	 * Almacena un atributo individual de recorte o rotación de un elemento
	 * 
	 * @param key - Enlace al atributo 
	 * @param value - Valor del atributo en texto
	 */
	public void setItemCropData( String key, String value ) {
		// Keys other than the four crop keys and rotation are ignored without a message. A value
		// that fails to parse leaves its field unchanged and only prints to standard error, and so
		// does a null key.
		try {
			if( key.equals( ID_CROP_X) )
				m_cropX = Integer.parseInt(value);
			else if( key.equals( ID_CROP_Y) )
				m_cropY = Integer.parseInt(value);
			else if( key.equals( ID_CROP_WIDTH) )
				m_cropWidth = Integer.parseInt(value);
			else if( key.equals( ID_CROP_HEIGHT) )
				m_cropHeight = Integer.parseInt(value);
			else if( key.equals( ID_ROTATION) )
				m_rotation = Float.parseFloat( value );				
		} catch (Exception e) {
			// No se proceso correctamente. Probablemente no estaba en el formato correcto
			System.err.println( "Error almacenando datos asociados a ítem de plantilla: " +e.getMessage() );
		}
	}
	
	/**
	 * Takes the same crop and rotation keys as setItemCropData, plus the files key; font and text
	 * keys have no effect here, since setItemTextData handles those.
	 */
	public void setItemData( String key, String value ) {
		try {
			if( key.equals( ID_CROP_X) )
				m_cropX = Integer.parseInt(value);
			else if( key.equals( ID_CROP_Y) )
				m_cropY = Integer.parseInt(value);
			else if( key.equals( ID_CROP_WIDTH) )
				m_cropWidth = Integer.parseInt(value);
			else if( key.equals( ID_CROP_HEIGHT) )
				m_cropHeight = Integer.parseInt(value);
			else if( key.equals( ID_ROTATION) )
				m_rotation = Float.parseFloat( value );
			else if( key.equals( ID_FILES ) ) {
				// Replaces the whole list instead of adding to it. String.split drops trailing
				// empty parts, so a;b; gives two names, while an empty value gives one empty name.
				String[] parts = value.split(";");
				m_files = new Vector<String>();
				for( String entry : parts )
					m_files.add( entry );
			}
		} catch (Exception e) {
			// No se proceso correctamente. Probablemente no estaba en el formato correcto
			System.err.println( "Error almacenando datos asociados a ítem de plantilla: " +e.getMessage() );
		}
	}
	
	/**
	 * Takes the rotation as a double and narrows it to float, so any precision beyond float is
	 * lost.
	 */
	public void setItemRotationAndCrop(
			double rotation,
			int cropx, int cropy,
			int cropwidth, int cropheight ) {
		m_rotation = (float) rotation;
		m_cropX = cropx;
		m_cropY = cropy;
		m_cropWidth = cropwidth;
		m_cropHeight = cropheight;
	}
	
	/**
	 * setItemTextData
	 * 
	 * Configura los atributos de estilo para textos de un ítem de plantilla
	 * 
	 * @param key - Enlace al atributo específico
	 * @param value - Valor asignado al atributo
	 */
	public void setItemTextData( String key, String value ) {
		// The font height must be an integer string, so 12.5 fails and keeps the previous size.
		// Unlike setFontData, the font style must be numeric SWT bits, and it leaves underline as
		// it was. Any parse failure is printed to standard error and skipped.
		try {
			if( key.equals( ID_FONT_NAME) )
				m_fontName = value;
			else if( key.equals( ID_FONT_HEIGHT) )
				m_fontSize = Integer.parseInt(value);
			else if( key.equals( ID_FONT_STYLE) ) {
				// Descomponer el estilo de los textos
				int mStyle = Integer.parseInt(value); 
	    		m_bold = (mStyle & 1) != 0;
	    		m_italic = (mStyle & 2) != 0;
			}
			else if( key.equals( ID_FONT_ALIGN) )
				m_fontalign = Integer.parseInt(value);
			else if( key.equals( ID_FONT_COLOR) ) {
				// The color must be exactly three comma-separated integers with no spaces, such as
				// 255,128,0. Any other part count is ignored without a message. Non-numeric parts,
				// or a failure in the RGB constructor, end in the catch below.
				String parts[] = value.split(",");
				if( parts.length == 3 ) {
					m_textcolor = new RGB(
							Integer.parseInt( parts[ 0 ] ),
							Integer.parseInt( parts[ 1 ] ),
							Integer.parseInt( parts[ 2 ] ) );
				}
			} else if( key.equals( ID_TEXT) )
				m_text = value;
		} catch (Exception e) {
			// No se proceso correctamente. Probablemente no estaba en el formato correcto
			System.err.println( "Error almacenando datos asociados a ítem de plantilla: " +e.getMessage() );
		} 
	}
	
	/**
	 * Replaces both lists and fills them side by side, one entry per semicolon-separated name.
	 * Each File path is the work folder string joined to the name with an underscore and no path
	 * separator, so folder /tmp/order7 and name a.jpg give /tmp/order7_a.jpg. A null list throws
	 * NullPointerException, which is not caught here.
	 */
	public void setItemFiles( String workFolder, String listFiles ) {
		m_associatedFiles = new Vector<File>();
		m_files = new Vector<String>();
		String[] files = listFiles.split(";");
		for( String mFile : files ) {
			m_files.add(mFile);
			m_associatedFiles.add(
					new File(workFolder + "_" + mFile) );
		}
	}
	
	/**
	 * Returns a rectangle only when both width and height are positive; a zero-size crop gives
	 * null.
	 */
	public Rectangle getImageCrop() {
		if( m_cropWidth > 0 && m_cropHeight > 0 )
			return new java.awt.Rectangle(
					m_cropX, m_cropY,
					m_cropWidth, m_cropHeight );
		return null;
	}
	
	/**
	 * Unlike getImageCrop, always builds a rectangle from the raw values, even for an empty crop.
	 */
	public Rectangle2D getCrop() {
		return new Rectangle2D(m_cropX, m_cropY, m_cropWidth, m_cropHeight);
	}
	
	public TemplateItemText getTextNode() { return m_textNode; }
	public void setTextNode( TemplateItemText node ) { m_textNode = node; }
	public double getNodeRotation() { return m_nodeRotation; }
	public void setNodeRotation( double rotation ) { m_nodeRotation = rotation; }
	public double getNodeTranslateX() { return m_translateX; }
	public void setNodeTranslateX( double translate ) { m_translateX = translate; }
	public double getNodeTranslateY() { return m_translateY; }
	public void setNodeTranslateY( double translate ) { m_translateY = translate; }
	
	/**
	 * When a text node is set, its font wins over the stored size, so later calls to setFontData
	 * or setItemTextData no longer change what this returns.
	 */
	public double getFontSize() {
		if( m_textNode != null )
			return m_textNode.getFont().getSize();
		else
			return m_fontSize;
	}
	
	public String getFontName() {
		if( m_textNode != null )
			return m_textNode.getFont().getName();
		else
			return m_fontName;
	}
	
	/**
	 * Returns red, green and blue in the 0 to 1 range. It starts at black, takes the text node
	 * fill when a node exists, and then lets a stored RGB override both, dividing each part by
	 * 255: 255,128,0 gives 1.0, about 0.502 and 0.0. The node fill must be a JavaFX Color, because
	 * it is cast without a check.
	 */
	public double[] getFontColor() {
		double[] color = new double[3];
		color[0] = 0;
		color[1] = 0;
		color[2] = 0;
		if( m_textNode != null ) {
			Color textColor = (Color) m_textNode.getFill();
			color[0] = textColor.getRed();
			color[1] = textColor.getGreen();
			color[2] = textColor.getBlue();
		}
		if( m_textcolor != null ) {
			color[ 0 ] = m_textcolor.red/255.0;
			color[ 1 ] = m_textcolor.green /255.0;
			color[ 2 ] = m_textcolor.blue /255.0;
		}
		return( color );
	}
	
	/**
	 * Maps the stored SWT value to a JavaFX alignment; any value other than the left and right
	 * codes, including the default, gives CENTER.
	 */
	public TextAlignment getTextAlignment() {
		javafx.scene.text.TextAlignment item = javafx.scene.text.TextAlignment.CENTER;
		// 16384 y 131072 son los valores SWT de izquierda y derecha
		if( m_fontalign == 16384 ) item = javafx.scene.text.TextAlignment.LEFT;
		if( m_fontalign == 131072 ) item = javafx.scene.text.TextAlignment.RIGHT;
		return item;
	}
	
	public TemplateItemImage getImageNode() { return m_imageNode; }
	public void setImageNode(TemplateItemImage node ) { m_imageNode = node; }
	/**
	 * Prefers the text node when both nodes are set, and returns null when neither is.
	 */
	public TemplateItemNode getNode() {
		if( m_textNode != null )
			return m_textNode;
		else {
			if( m_imageNode != null )
				return m_imageNode;
		}
		return null;
	}
	
	public boolean isCurvedText() { return m_curvedText; }
	public void setCurvedText(boolean enabled) { m_curvedText = enabled; }
	public double getCurvedRadius() { return m_curvedRadius; }
	public void setCurvedRadius(double radius) { m_curvedRadius = radius; }
	public boolean isCurvedClockwise() { return m_curvedClockwise; }
	public void setCurvedClockwise(boolean enabled) { m_curvedClockwise = enabled; }
	
	// Métodos para gestión de calendarios
	
	public float getCalendarPadding() { return m_calendar_padding; }
	public void setCalendarPadding(float padding) { m_calendar_padding = padding; }
	public float getMonthHeight() { return m_month_height; }
	public void setMonthHeight(float height) { m_month_height = height; }
	/**
	 * A language set to null reads back as ES.
	 */
	public String getLanguage() { return (m_calendar_language!=null) ? m_calendar_language : "ES"; }
	public void setLanguage(String language) { m_calendar_language = language; }
	public int getCalendarStart() { return m_calendar_start; }
	public void setCalendarStart(int start) { m_calendar_start = start; }
	public int getCalendarRows() { return m_calendar_rows; }
	public void setCalendarRows(int rows) { m_calendar_rows = rows; }
	public int getCalendarCols() { return m_calendar_cols;}
	public void setCalendarCols(int cols) { m_calendar_cols = cols; }
	public String getMonthCaps() { return m_month_case; }
	public void setMonthCaps(String caps) { m_month_case = caps; }
	/**
	 * Returns a new black RGB when unset, so callers never get null here. The background getters,
	 * by contrast, return null when unset.
	 */
	public RGB getMonthForeground() { 
		if(  m_month_foreground != null )
			return m_month_foreground;
		else
			return new RGB(0, 0, 0);
	}
	public void setMonthForeground(RGB color) { m_month_foreground = color; }
	public RGB getMonthBackground() { return m_month_background; }
	public void setMonthBackground(RGB color) { m_month_background = color; }
	public FontData getMonthFont() { return m_month_font; }
	public void setMonthFont(FontData font) { m_month_font = font; }
	public int getMonthAlign() { return m_month_align; }
	public void setMonthAlign(int align) { m_month_align = align; }
	public float getMonthMargin() { return m_month_margin; }
	public void setMonthMargin(float margin) { m_month_margin = margin; }
	public RGB getHeaderForeground() {
		if(  m_header_foreground != null )
			return m_header_foreground;
		else
			return new RGB(0, 0, 0);
	}
	public void setHeaderForeground(RGB color) { m_header_foreground = color; }
	public RGB getHeaderBackground() { return m_header_background; }
	public void setHeaderBackground(RGB color) { m_header_background = color; }
	public FontData getHeaderFont() { return m_header_font; }
	public void setHeaderFont(FontData font) { m_header_font = font; }
	public float  getHeaderHeight() { return m_header_height; }
	public void setHeaderHeight(float height) { m_header_height = height; }
	public String getHeaderCaps() { return m_header_case; }
	public void setHeaderCaps(String caps) { m_header_case = caps;}
	public RGB getDayForeground() {
		if( m_day_foreground != null )
			return m_day_foreground;
		else
			return new RGB(0,0,0);
	}
	public void setDayForeground(RGB color) { m_day_foreground = color; }
	public RGB getDayBackground() { return m_day_background; }
	public void setDayBackground(RGB color) { m_day_background = color; }
	public FontData getDayFont() { return m_day_font; }
	public void setDayFont(FontData font) { m_day_font = font; }
	public RGB getDayGrid() { return m_day_grid; }
	public void setDayGrid(RGB color) { m_day_grid = color; }
	/**
	 * Unlike the other foreground getters, an unset holiday color falls back to red instead of
	 * black.
	 */
	public RGB getHolidayForeground() {
		if( m_holiday_foreground != null )
			return m_holiday_foreground;
		else
			return new RGB(255, 0, 0);
	}
	public void setHolidayForeground(RGB color) { m_holiday_foreground = color; }
	public RGB getHolidayBackground() { return m_holiday_background; }
	public void setHolidayBackground(RGB color) { m_holiday_background = color; }
	public FontData getHolidayFont() { return m_holiday_font; }
	public void setHolidayFont(FontData font) { m_holiday_font = font; }
	
	public FontData getTextFont() { return m_textfont; }
	public void setTextFont(FontData fontData) { m_textfont = fontData; }
	public int getTextOrientation() { return m_textorientation; }
	/**
	 * Any other value is dropped without an error, and the current orientation stays.
	 */
	public void setTextOrientation(int orientation) {
		// Solo se aceptan horizontal (256) o vertical (512), valores SWT
		if( orientation == 256 || orientation == 512 )
			m_textorientation = orientation;
	}
	
	/**
	 * When no list is set, returns a new empty vector on each call, so adding to it stores
	 * nothing. Otherwise it returns the live list, and changes to that list show in this item.
	 */
	public Vector<String> getFiles() { return(m_files == null) ? new Vector<String>() : m_files; }
	public void setFiles( Vector<String> files ) { m_files = files; }

}
