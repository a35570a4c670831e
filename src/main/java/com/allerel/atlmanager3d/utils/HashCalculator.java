/*
 * Computes the SHA-1 digest of a file, given by path or File, or of the content behind a URL, and
 * returns it as lowercase hexadecimal. The String overload delegates to the File one. The File and
 * URL versions each stream their source in 1024-byte chunks into a MessageDigest, then render the
 * finished digest byte by byte.
 */
package com.allerel.atlmanager3d.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class HashCalculator {
	
	public static String calcSHA1(String filename) throws FileNotFoundException, NoSuchAlgorithmException, IOException {
		
		return calcSHA1(new File(filename));
    }
	
	public static String calcSHA1(File file) throws FileNotFoundException, IOException, NoSuchAlgorithmException {
		
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		
		InputStream input = null;
	    
		try {
			
			input = new BufferedInputStream(new FileInputStream(file));
			
			byte[] buffer = new byte[1024];
			
			int len = 0;
			
			while ((len = input.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		
		} finally {
			// If opening the stream failed, input is still null; the exception from close is
			// swallowed here, so the caller gets the original I/O exception.
			try { input.close(); } catch (Exception e) { }
		}
		
		Formatter formatter = null;
		
		try {
			formatter = new Formatter();
			
			for (byte b: digest.digest()) {
				
				// Formatter treats a negative byte as unsigned, so -1 becomes "ff" and 10 becomes
				// "0a"; the 20-byte SHA-1 result always gives 40 characters.
				formatter.format("%02x", b);
			}
			
			return formatter.toString();
			
		} finally {
			try { formatter.close(); } catch (Exception e) { }
		}
	}

	public static String calcSHA1(URL url) throws FileNotFoundException, IOException, NoSuchAlgorithmException {
		
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		
		InputStream input = null;
	    
		try {
			input = new BufferedInputStream(url.openStream());
			
			byte[] buffer = new byte[1024];
			
			int len = 0;
			
			while ((len = input.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		
		} finally {
			try { input.close(); } catch (Exception e) { }
		}
		
		Formatter formatter = null;
		
		try {
			formatter = new Formatter();
			
			for (byte b: digest.digest()) {
				
				formatter.format("%02x", b);
			}
			
			return formatter.toString();
			
		} finally {
			try { formatter.close(); } catch (Exception e) { }
		}
	}
}
