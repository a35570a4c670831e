package com.allerel.atlmanager3d.utils;

import com.allerel.utils.utils.IniParser;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class FontManager {

	private static final String ZIP_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";
	private static final String TRANSLATIONS_FILENAME = "translations.ini";
	
	public static int TYPE_SWT = 0;
	public static int TYPE_AWT = 1;
	public static int TYPE_FX = 2;	// javafx font name
	public static String[] FONT_TYPE_NAMES = {"SWT", "AWT", "FX"};
	
	private ArrayList<String> m_fxSystemFonts;
	private HashMap<String, HashMap<String, String>> m_translations;
	private File m_localFile;

	/**
	 * Constructor.
	 */
	public FontManager(File localFile) {
		
		m_localFile = localFile;
		
		// System installed fonts
		loadFXSystemFonts();

		// Translations
		loadTranslations(localFile);

	}
	

	/**
	 * Carga las fuentes instaladas en el sistema.
	 * Los objetos Font de JavaFX guardan un atributo "name" y otro "family".
	 */
	private void loadFXSystemFonts() {
		m_fxSystemFonts = new ArrayList<String>(Font.getFamilies());
		Collections.sort(m_fxSystemFonts);
	}
	
	
	private void loadTranslations(File localFile) {
		
		// Create list of special names ant translations (from zip file)
		m_translations = new HashMap<String, HashMap<String, String>>();
		
		try {
			
			ZipFile zipFile = new ZipFile(localFile);
			if (zipFile.isEncrypted()) zipFile.setPassword(ZIP_PASSWORD.toCharArray());
			FileHeader fileHeader = zipFile.getFileHeader(TRANSLATIONS_FILENAME);
			if (fileHeader != null) {
				
				// Parse translations file
				IniParser parser = new IniParser(zipFile.getInputStream(fileHeader), Charset.forName("UTF-8"));
				Iterator<String> sections = parser.getSections();
				while (sections.hasNext()) {
					String section = sections.next();
					m_translations.put(section, new HashMap<String, String>());
					Iterator<String> keys = parser.getKeys(section);
					while(keys.hasNext()) {
						String key = keys.next();
						String value = parser.getString(section, key);
						m_translations.get(section).put(key, value);
					}
				}
				
			}
			
		} catch (Exception e) {
			System.err.println("No se puede cargar equivalencias de fuentes del archivo zip: " + localFile);
		}
		
		// Check structure
		for (String fontType : FONT_TYPE_NAMES) {
			if (m_translations.get(fontType) == null) {
				HashMap<String, String> fontTypeMap = new HashMap<String, String>();
				m_translations.put(fontType, fontTypeMap);
			}
		}
		
	}
	
	
	
	
	public File getLocalFontsFile() {
		return m_localFile;
	}
	
	public String getSpecialName(String familyName, int fontType) {
		String specialName = null;
		HashMap<String, String> typeTranslations = m_translations.get(FONT_TYPE_NAMES[fontType]);
		if (typeTranslations != null) {
			specialName = typeTranslations.get(familyName);
		}
		return specialName;
	}
	
	
	
	/**
	 * Devuelve la lista con los nombres de familia
	 * de las fuentes disponibles, ordenada alfabéticamente
	 * al cargarse.
	 */
	public ArrayList<String> getFontFamilies() {
		return m_fxSystemFonts;
	}
	
	
	
	
	/**
	 * Carga una fuente para ser usada.
	 * Primero consulta la lista de nombres especiales, por si tiene un nombre
	 * de familia traducido que esté disponible.<br>
	 * Si no, la busca entre las fuentes disponibles ignorando espacios y mayúsculas.<br>
	 * Si tampoco la encuentra, la busca en el fichero zip local de fuentes y, después,
	 * la descarga desde la web. Si la encuentra, la añade a la lista de fuentes
	 * para las futuras llamadas.
	 * @param familyName nombre de la familia de la fuente
	 * @param weight peso de la fuente (NORMAL si es null)
	 * @param posture postura de la fuente (REGULAR si es null)
	 * @param size tamaño de la fuente
	 * @return la fuente, o null si no se ha encontrado o los parámetros no son válidos
	 */
	public Font getFont(String familyName, FontWeight weight, FontPosture posture, double size) {
		
		if (familyName == null) {
			System.err.println("[FontManager.getFont] fontName is null");
			return null;
		}
		
		if (size <= 0) {
			System.err.println("[FontManager.getFont] size is <=0");
			return null;
		}
		
		if (weight == null)
			weight = FontWeight.NORMAL;
		
		if (posture == null)
			posture = FontPosture.REGULAR;
		
		// Usar familia directamente (preferencia)
		String fontFamily = null;
		
		// Traducción directa especial
		String candidateFamilyName = getSpecialName(familyName, FontManager.TYPE_FX);
		if (candidateFamilyName != null && m_fxSystemFonts.contains(candidateFamilyName))
			fontFamily = candidateFamilyName;

		// Buscar fuentes disponibles limpiando espacios y en minúsculas para encontrar una coincidencia
		if (fontFamily == null) {
			candidateFamilyName = familyName.toLowerCase().replaceAll(" ", "");
			for (String fontName : m_fxSystemFonts) {
				if (fontName.toLowerCase().replaceAll(" ", "").equals(candidateFamilyName)) {
					fontFamily = fontName;
					break;
				}
			}
		}
		
		// Si a pesar de todo no se ha encontrado la fuente, cargarla y traducirla del fichero zip local
		if (fontFamily == null) {
			
			// Si se devuelve la fuente, se añade automáticamente a families, y se crea la traducción en familyTranslations 
			Font font = loadFontFromZip(m_localFile, familyName, size);
			if (font != null)
				fontFamily = font.getFamily();
			
		}
		
		// Si la fuente no se ha encontrado localmente, descargarla y cargarse (desde la web)
		if (fontFamily == null) {
			
			Font font = loadFontFromUrl(familyName, size);
			if (font != null)
				fontFamily = font.getFamily();
			
		}
		
		// Si definitivamente no se ha encontrado la fuente, devolver null
		if (fontFamily == null)
			return null;

		return Font.font(fontFamily, weight, posture, size);
		
	}
	
	
	
	
	
	
	private Font loadFontFromZip(File zipFile, String familyName, double size) {
		
		String[] archiveFileTypes = {"ttf", "otf"};
		InputStream inputStream = null;
		Font font = null;
		
		try {
			
			ZipFile localFonts = new ZipFile(zipFile);
			if (localFonts.isEncrypted()) localFonts.setPassword(ZIP_PASSWORD.toCharArray());
			
			// Intentar cargar la fuente en distintas variantes del formato del fichero (ttf, otf)
			FileHeader fileHeader = null;
			for (String archiveFileType : archiveFileTypes) {
				
				fileHeader = localFonts.getFileHeader(familyName + "." + archiveFileType);
				if (fileHeader != null)
					break;
				
			}
			
			// Intentar cargar la fuente del zip
			if (fileHeader != null) {
				
				inputStream = localFonts.getInputStream(fileHeader);
				font = Font.loadFont(inputStream, size);
				if (font != null)
					addFamilyFont(font, familyName);
				
			}
			
		} catch (Exception e) {
			System.err.println("No se puede cargar fuente: " + familyName);
		} finally {
			try { inputStream.close(); } catch (Exception e) {}
		}

		return font;
		
	}
	
	
	private Font loadFontFromUrl(String familyName, double size) {
		String fontURL = "http://fonts.example/fonts";
		
		Font font = null;
		URL url = null;
		try {
			url = new URL(fontURL+"/"+familyName.replaceAll("\\s", "%20") + ".ttf");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		if (url != null) {
			
			System.out.println(url.toString());
			font = Font.loadFont(url.toString(), size);
			if (font != null) {
				addFamilyFont(font, familyName);
				return font;
			}
			
			// Try loading with InputStream if loading from the URL failed
			try (InputStream inputStream = url.openStream()) {
				
				// Cargar la fuente desde el flujo descargado
				font = Font.loadFont(inputStream, size);
				if (font != null)
					addFamilyFont(font, familyName);
				
			} catch (Exception ex) {
				System.err.println("Fuente no encontrada online: " + ex.getMessage());
			}
			
		}
		return font;
	}
	
	
	
	private void addFamilyFont(Font font, String templateFontName) {
		String familyName = font.getFamily();
		if (!m_fxSystemFonts.contains(familyName))
			m_fxSystemFonts.add(familyName);
		m_translations.get(FONT_TYPE_NAMES[TYPE_FX]).put(templateFontName, familyName);
	}
	
	
	
	public String getTemplateFontName(String fontName) {
		
		HashMap<String, String> fontTypeMap = m_translations.get(FONT_TYPE_NAMES[TYPE_FX]);
		for (String key : fontTypeMap.keySet()) {
			if (fontTypeMap.get(key).equals(fontName))
				return key;
		}
		return fontName;
		
	}
	
	
}
