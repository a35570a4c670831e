/*
 * Collects static constants and helpers used across the application: Joda date formatters, integer
 * file type codes, file extensions, string keys for product entities and options, and two
 * complementary file filters. The methods are independent and hold no state of their own. They pad
 * and format numbers, parse integers with a -1 fallback, render a width and height as a size
 * label, convert between Vector and arrays, and turn a null Iterable into an empty one. Several
 * public static fields, including the formatters, are not final, so any caller can reassign them.
 */
package com.allerel.atlmanager3d.utils;

import java.io.File;
import java.io.FileFilter;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Vector;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Utils {

	// Formatos de fecha
	public static DateTimeFormatter dtf_table = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
	/**
	 * Produces a 14-digit timestamp with no separators, so strings made with it sort in time
	 * order.
	 */
	public static DateTimeFormatter dtf_folder = DateTimeFormat.forPattern("yyyyMMddHHmmss");
	/**
	 * Joda formatters are immutable, so one shared instance can serve every caller and thread.
	 */
	public static DateTimeFormatter dtf_db = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	
	// Tipos de archivo
	public final static int FILETYPE_JPG = 0x1;
	/**
	 * The type codes run consecutively from JPG at 1 through AUD at 10, while FILETYPE_UNK sits
	 * well apart from that range.
	 */
	public final static int FILETYPE_PNG = 0x2;
	public final static int FILETYPE_BMP = 0x3;
	public final static int FILETYPE_XML = 0x4;
	public final static int FILETYPE_PSD = 0x5;
	public final static int FILETYPE_LAC = 0x6;
	public final static int FILETYPE_PDF = 0x7;
	public final static int FILETYPE_IPF = 0x8;
	public final static int FILETYPE_VID = 0x9;
	public final static int FILETYPE_AUD = 0xa;
	public final static int FILETYPE_UNK = 0x64;
	
	// Extensiones
	public final static String JPEG_EXTENSION = "jpg";
	public final static String PNG_EXTENSION = "png";
	public final static String TMPL_EXTENSION = "template";
	
	// Mensaje de error de autenticación
	public static String unauth_message =
		"Sus datos de cliente no han podido ser validados en nuestro servidor.\nEsto puede" +
		" deberse a varias causas:\n\n  - Compruebe su conexión a Internet. Si tiene instalado un antivirus o cortafuegos," +
		"\n compruebe que no bloquee al programa o desáctivelo temporalmente.\n\n  - Compruebe su usuario y contraseña" +
		" en el menú Archivo/Preferencias. Recuerde que\n el CIF/NIF va con la letra en MAYÚSCULAS y separada por guión (-)." +
		"\n\n  - Algunas cuentas de cliente son bloqueadas desde administración para que no puedan\n realizar pedidos. Por" +
		" favor, consulte su estado en el 90 000 00 00 (Extensión 6).\n";
	
	// Opciones
	public static final String OPT_ID = "OPT_ID";
	public static final String OPT_VALUE = "OPT_VALUE";
		
	// identificadores de las entidades
	public static final String GIP = "gip";
	/**
	 * These strings act as keys, and some differ from their constant names: FAMILY is "famy" and
	 * LOT_UNITS is "lot". Refer to them through the constants. JPG holds the same text as
	 * JPEG_EXTENSION, so the two compare equal.
	 */
	public static final String TYPE = "type";
	public static final String CC = "cc";
	public static final String FINISH = "finish";
	public static final String MODEL = "model";
	public static final String SIZE = "size";
	public static final String INVITATION = "invitation";
	public static final String ENVELOPE = "envelope";
	public static final String LAMINATE = "laminate";
	public static final String GLASS = "glass";
	public static final String MOUNTING = "mounting";
	public static final String CAMPLING = "campling";
	public static final String PROFILE = "profile";
	public static final String FOLD = "fold";
	public static final String BINDING = "binding";
	public static final String CUSTOMSIZE = "custom_size";
	public static final String CUSTOM_W = "custom_width";
	public static final String CUSTOM_H = "custom_height";
	public static final String SIDECOLOR = "sidecolor";
	public static final String MARKCOLOR = "markcolor";
	public static final String DESIGN = "design";
	public static final String PHOTO_FINISH = "photofin";
	public static final String SPECIAL_FINISH = "specialfin";
	public static final String ADJUSTMENT = "adjustment";
	public static final String BORDER = "border";
	public static final String INPUT = "input";
	public static final String JPG = "jpg";
	public static final String IPF = "ipf";
	public static final String PDF = "pdf";
	public static final String PAGES = "pages";
	public static final String SHEETS = "sheets";
	public static final String SHEETSIZE = "sheetsize";
	public static final String PAPERBOARD = "paperboard";
	public static final String RINGCOLOR = "ringcolor";
	public static final String ALBUM_FINISH = "albfin";
	public static final String VIDEOALBUM = "videoalbum";
	public static final String VIDECOVER = "videocover";
	public static final String VIDEOCUSTOMCOVER = "videocustomcover";
	public static final String VIDEOALBUM_MUSIC = "videomusic";
	public static final String VIDEOALBUM_TEMPLATE = "videotemplate";
	public static final String TEMPLATE = "template";
	public static final String SHEET_TEMPLATES = "sheet_templates";
	public static final String GENERIC_SHEETS = "generic_sheets";
	public static final String TEMPLATEFOR = "templateFor";
	public static final String MODELTEMPLATE = "modeltemplate";
	public static final String CUSTOM_TEMPLATES = "customtemplates";
	public static final String FIXED_TEMPLATES = "fixedtemplates";
	public static final String DEFAULT_SHEETS = "ndefaultsheets";
	public static final String FULL_SHEETS = "allowfullsheets";
	public static final String MAX_SHEETS = "maxsheets";
	public static final String MIN_SHEETS = "minsheets";
	public static final String ADVANCED_MODE = "advancedmode";
	public static final String SAVERS = "savers";
	public static final String COVER = "cover";
	public static final String COVER_IMAGES = "cover_images";
	public static final String CUSTOMCOVER = "customcover";
	public static final String CUSTOMBACK = "customback";
	public static final String WINDOWFORMAT = "windowformat";
	public static final String POLICOLOR = "policolor";
	public static final String CHARCOLOR = "charcolor";
	public static final String LINENCOLOR = "linencolor";
	public static final String CLOTHCOLOR = "clothcolor";
	public static final String APPLY = "apply";
	public static final String PLATE = "plate";
	public static final String PATTERN = "pattern";
	public static final String MIN_COPIES = "mincopies";
	public static final String STEP_COPIES = "stepcopies";
	public static final String MIN_FILES = "minfiles";
	public static final String MAX_FILES = "maxfiles";
	public static final String ATTACH = "attach";
	public static final String ATTACHTYPE = "attachtype";
	public static final String IMAGES = "images";
	public static final String CROP = "crop";
	public static final String NOFILES = "nofiles";
	public static final String FIRSTPAGE = "firstpage";
	public static final String LASTPAGE = "lastpage";
	public static final String FIRSTSHEET = "firstsheet";
	public static final String FAMILY = "famy";
	public static final String FAMILY_NO = "famy_n";
	public static final String FAMILY_COVER = "famycover";
	public static final String EXCLUSIF_FAMY = "exclusifamy";
	public static final String EXCLUSIF_FAMY_NO = "exclusifamy_n";
	public static final String MINI = "mini";
	public static final String MINI_CUSTOM = "minicustom";
	public static final String FIRSTSTEPS = "firststeps";
	public static final String MINIBABY = "minibaby";
	public static final String MINIBABY_N = "minibaby_n";
	public static final String MAGAZINE = "magazine";
	public static final String MAGAZINECOVER = "magazinecover";
	public static final String MAGAZINEBACK = "magazineback";
	public static final String LFIRMAS = "lfirmas";
	public static final String LANGUAGE = "language";
	public static final String BRIEFCASE = "briefcase";
	public static final String BRIEFCASE_IMAGES = "briefcase_images";
	public static final String CUSTOMBRIEFCASE = "custombriefcase";
	public static final String CUSTOMTEXT = "customtext";
	public static final String MINIDIPT = "minidipt";
	public static final String TRENDYFRAME = "trendyframe";
	public static final String CALTRENDYFRAME = "caltrendyframe";
	public static final String ACCESSORIES = "accessories";
	public static final String CUSTOMACCESSORY = "customaccessory";
	public static final String ACCESSORYUNITS = "accessoryunits";
	public static final String CUSTOMQRCARDS = "customqrcards";
	public static final String MIN_UNITS = "minunits";
	public static final String LOT_UNITS = "lot";
	
	public static final String INTERNAL_SIDE = "internal_side";
	public static final String EXTERNAL_SIDE = "external_side";
	public static final String FRONT_SIDE = "front_side";
	public static final String BACK_SIDE = "back_side";
	public static final String FIXED_SIZE = "fixed_size";
	
	// Filtros para folders y archivos
	public static FileFilter folder_filter = new FileFilter() {
        // Meant for File.listFiles(FileFilter). This filter keeps only directories and
        // files_filter keeps everything else, so together they split a listing with no entry left
        // out.
        public boolean accept(File file) {
          return file.isDirectory();
        }
	};

	public static FileFilter files_filter = new FileFilter() {
		public boolean accept(File file) {
			return !file.isDirectory();
		}
	};
	
	// Agrega ceros a la izquierda para que el número tenga el tamaño deseado
	public static String leftPad(int value, int length) {
		
		// With length 5, the value 42 gives "00042" and -42 gives "-0042", because the sign counts
		// toward the width. A value already longer than length, such as 12345 with length 3, is
		// printed whole and never cut.
		return String.format("%0" + length + "d", value);
	}

	/**
	 * Uses the default locale's NumberFormat, so the decimal and grouping separators follow that
	 * locale. Capping the integer digits drops the high-order digits: in an English locale, 1234.5
	 * with 2 and 1 gives "34.5", and 7 with 3 and 2 gives "007.00".
	 */
	public static String formatNumber(double value, int intdigits, int decimaldigits){
		
		try {
			
			NumberFormat nf = NumberFormat.getInstance();
			
			nf.setMinimumIntegerDigits(intdigits);
			nf.setMaximumIntegerDigits(intdigits);
			nf.setMinimumFractionDigits(decimaldigits);
			nf.setMaximumFractionDigits(decimaldigits);
			
			return nf.format(value);
		
		} catch(Throwable th) {
			// Any failure is printed and returned to the caller as null, so callers must check for
			// it.
			th.printStackTrace();
		}
		
		return null;
	}
	
	// Devuelve el entero de la cadena si encuentra la conversión, -1 en otro caso
	public static int getPositiveInteger(String s) {
        // Surrounding whitespace is ignored, so " 12 " gives 12. Non-numeric text, or a number
        // outside int range such as "3000000000", gives -1. A parsable negative value is returned
        // as is, so "-1" cannot be told apart from a failure. A null argument throws
        // NullPointerException from trim, which is not caught.
        try {
            
        	int number = Integer.parseInt(s.trim());

            return number;
        
        } catch (NumberFormatException nfe) {}
        
        return -1;
    }
	
	// Genera un -1 o 1 de forma aleatoria
	public static int randomUnit() {
		
		// Math.random returns a value in [0, 1), so each sign comes up with a one-in-two chance.
		return Math.random() >= 0.5 ? 1 : -1;
	}
	
	/**
	 * Divides each dimension by ten, keeps one decimal and drops it when it is zero. For example,
	 * w 150 and h 205 give "15.0" and "20.5", which become "15X20.5". For 1000, "100.0" loses only
	 * its final zero to the trailing-zeros pattern, and the dot pattern then leaves "100".
	 */
	public static String getFormattedSize(double w, double h) {
		
		// String.format uses the default locale, so a comma decimal separator is turned into a dot
		// before trimming.
		String s1 = String.format("%1$.1f", w / 10.0).replaceAll(",", ".");
		
		if(s1.contains(".")) {
			s1 = s1.replaceAll("0*$", "").replaceAll("\\.$", "");
		}
		
		String s2 = String.format("%1$.1f", h / 10.0).replaceAll(",", ".");
		
		if(s2.contains(".")) {
			s2 = s2.replaceAll("0*$", "").replaceAll("\\.$", "");
		}
		
		return s1 + "X" + s2;
	}
	
	/**
	 * An empty vector yields null rather than an empty array. The target is a String array, so
	 * every element must be a String or null, or toArray throws ArrayStoreException.
	 */
	public static Object[] vectorToArray(Vector<Object> vector) {
		
		Object[] array = null;
		
		if(vector.size() > 0) {
			array = new String[vector.size()];
			vector.toArray(array);
		}
		
		return array;
	}
	
	/**
	 * Copies the elements in order into a new Vector. An empty array gives an empty Vector, and a
	 * null array throws NullPointerException at array.length.
	 */
	public static Vector<Object> arrayToVector(Object[] array) {
		
		Vector<Object> vector = new Vector<Object>();
		
		for(int i = 0; i < array.length; i++) {
			vector.add(array[i]);
		}
		
		return vector;
	}
	
	// Si el parámetro de entrada está a null devuelve una lista vacía, permitiendo evitar un
	// NullPointerException
	public static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
		// A non-null argument is returned as the same instance, not copied.
		return (iterable == null) ? Collections.<T>emptyList() : iterable;
	}
}
