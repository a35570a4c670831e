/*
 * String helpers for XML escaping, a reversible newline escape, accent stripping, left padding and
 * random strings.
 */
package com.allerel.utils.utils;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	
	public static String escapeXML(String str) {
		// Ampersands go first so the entities added below are not escaped again: "<" becomes
		// "&lt;", not "&amp;lt;".
		String xml = str.replace("&", "&amp;");
		xml = xml.replace("<", "&lt;");
		xml = xml.replace(">", "&gt;");
		xml = xml.replace("'", "&apos;");
		xml = xml.replace("\"", "&quot;");
		return xml;
	}
	
	public static String escapeNewline(String str){
		String result;
		if (str == null) {
			return null;
		}
		
        // Backslashes are doubled before newlines become backslash-n, so a literal backslash
        // followed by n stays distinguishable.
        str = str.replace("\\", "\\\\");
        result = str.replace("\n", "\\n");
        
        return result;
	}
	
	public static String unescapeNewline(String str) {
		if (str == null) {
			return null;
		}
		
		String result = "";
		int i = 0;
		// Each match is a backslash plus the next character, taken left to right, so \\n reads as
		// an escaped backslash followed by a plain n. Unknown pairs are kept as they are.
		Matcher m = Pattern.compile("\\\\.").matcher(str);
		while (m.find()) {
			String replacement = null;
			String s = str.substring(m.start(), m.end());
			String l = s.substring(1); // character after the backslash
			if (l.equals("\\")) {
				replacement = "\\";
			}
			else if (l.equals("n")) {
				replacement = "\n";
			}
			if (replacement == null) {
				replacement = s;
			}
			result += str.substring(i, m.start()) + replacement;
			i = m.end();
		}
		if (i != str.length()) {
			result += str.substring(i);
		}

		return result;
	}
	
	public static String cleanString(String str){
		String result;
		
		// NFKD splits accented letters into base letters plus combining marks, which the next line
		// removes: "canción" becomes "cancion".
		result = Normalizer.normalize(str, Normalizer.Form.NFKD);
		result = result.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");

		return result;
	}
	
	public static String leftPad(String str, int longitud, char caracter){
		String result = str;
		// Strings already at least longitud long come back unchanged; leftPad("7", 3, '0') gives
		// "007".
		while(result.length() < longitud){
			result = caracter + result;
		}
		return result;
	}
	
	static final String DICTIONARY = "abcdefghijkmnopqrstuvwxyzABCDEFGHIJKLMNPQRSTUVWXYZ";
	public static String getRandomString(int longitud){
		String result = "";
		for(int n = 0; n<longitud; n++){
			// Math.random is below 1, so the index stays within 0 to DICTIONARY.length() - 1.
			int indiceAleatorio = (int)(Math.random()*DICTIONARY.length());
			result += DICTIONARY.charAt(indiceAleatorio);
		}
		return result;
	}
	
}
