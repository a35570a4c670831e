package com.allerel.utils.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Lector de ficheros con formato INI.
 * <p>
 * Sections and keys keep the order of the file. A line starting with ';' is a comment, a line
 * "[name]" opens a section (the name may hold spaces and '&lt;&gt;', as in "[Files&lt;P1_X&gt;]"),
 * and any other line is split at its first '='; keys and values are trimmed. Keys found before the
 * first section are ignored, and a repeated key keeps the last value.
 * <p>
 * In single-line mode every value ends with its line. Otherwise a non-blank line without '='
 * continues the value of the key above it, joined with "\n".
 */
public class IniParser {

	/**
	 * Charset of the INI files written by the program (templates, legacy LAC files).
	 */
	private static final String DEFAULT_CHARSET = "Cp1252";

	private final LinkedHashMap<String, LinkedHashMap<String, String>> m_sections = new LinkedHashMap<>();
	private final boolean m_singleLine;

	/**
	 * Crea un parser vacío, para llenarlo con {@link #initFromString(String)}.
	 * @param singleLine true si cada valor ocupa una sola línea.
	 */
	public IniParser(boolean singleLine) {
		m_singleLine = singleLine;
	}

	/**
	 * Lee un fichero INI en Cp1252, con valores de una sola línea.
	 */
	public IniParser(File file) throws IOException {
		this(file, Charset.forName(DEFAULT_CHARSET), true);
	}

	/**
	 * Lee un fichero INI en Cp1252, con valores de una sola línea.
	 */
	public IniParser(String path) throws IOException {
		this(new File(path));
	}

	/**
	 * Lee un fichero INI con la codificación indicada.
	 */
	public IniParser(File file, Charset charset, boolean singleLine) throws IOException {
		m_singleLine = singleLine;
		try (InputStream is = new FileInputStream(file)) {
			read(new BufferedReader(new InputStreamReader(is, charset)));
		}
	}

	/**
	 * Lee un INI desde un stream con la codificación indicada, con valores de una sola línea. The
	 * stream is read to its end and not closed.
	 */
	public IniParser(InputStream is, Charset charset) throws IOException {
		m_singleLine = true;
		read(new BufferedReader(new InputStreamReader(is, charset)));
	}

	/**
	 * Añade el contenido INI del texto indicado.
	 */
	public void initFromString(String data) {
		try {
			read(new BufferedReader(new StringReader(data)));
		} catch (IOException e) {
			// A StringReader does not fail.
			System.err.println("[IniParser.initFromString] " + e.getMessage());
		}
	}

	/**
	 * Nombres de las secciones, en el orden del fichero.
	 */
	public Iterator<String> getSections() {
		return m_sections.keySet().iterator();
	}

	/**
	 * Claves de una sección, en el orden del fichero.
	 * @return null si la sección no existe.
	 */
	public Iterator<String> getKeys(String section) {
		LinkedHashMap<String, String> keys = m_sections.get(section);
		if (keys == null) {
			return null;
		}
		return keys.keySet().iterator();
	}

	/**
	 * @return El valor de la clave, o null si no existe.
	 */
	public String getString(String section, String key) {
		LinkedHashMap<String, String> keys = m_sections.get(section);
		if (keys == null) {
			return null;
		}
		return keys.get(key);
	}

	/**
	 * @return El valor de la clave, o defValue si no existe.
	 */
	public String getString(String section, String key, String defValue) {
		String value = getString(section, key);
		return value != null ? value : defValue;
	}

	private void read(BufferedReader reader) throws IOException {
		LinkedHashMap<String, String> section = null;
		String lastKey = null;
		String line;

		while ((line = reader.readLine()) != null) {
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith(";")) {
				continue;
			}
			if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
				String name = trimmed.substring(1, trimmed.length() - 1).trim();
				section = m_sections.get(name);
				if (section == null) {
					section = new LinkedHashMap<>();
					m_sections.put(name, section);
				}
				lastKey = null;
				continue;
			}
			if (section == null) {
				continue;
			}
			int eq = line.indexOf('=');
			if (eq < 0) {
				if (!m_singleLine && lastKey != null) {
					section.put(lastKey, section.get(lastKey) + "\n" + trimmed);
				}
				continue;
			}
			lastKey = line.substring(0, eq).trim();
			section.put(lastKey, line.substring(eq + 1).trim());
		}
	}

}
