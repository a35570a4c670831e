/*
 * Network helpers that resolve the local host name, probe HTTP URLs with HEAD requests and read a
 * URL's body into a String. The methods are static and stateless, and each turns failure into a
 * fallback value (a fixed name, false or null) instead of throwing.
 */
package com.allerel.utils.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

public class NetUtils {

	public static String getHostName(){
		
		String hostName = "";
		try {
		    InetAddress addr;
		    addr = InetAddress.getLocalHost();
		    hostName = addr.getHostName();
		}
		catch (UnknownHostException ex)
		{
			hostName = "Desconocido";
		}
		return hostName;
	}
	
	/**
	 * Check whether a web path is connectable or not
	 * @param url A non-null URL
	 */
	public static boolean checkHttpUrl(URL url) {
		try {
			System.out.println("Trying to connect [" + url.toString() + "] ... ");
			// Non-HTTP schemes are rejected before a connection opens, so the cast below only sees
			// HTTP connections; "https" also passes this prefix test.
			if(!url.getProtocol().toLowerCase().startsWith("http")) return false;
			
			HttpURLConnection huc = (HttpURLConnection) url.openConnection();
			huc.setRequestMethod("HEAD");
			huc.setConnectTimeout(3000); // 3 seconds
			int responseCode = huc.getResponseCode();
			
			// Only exactly 200 counts as reachable; other codes, such as 204 or 404, give false.
			return (responseCode == 200);
			
		} catch (Exception e) {
			System.err.println("[NetUtils.checkHttpUrl] " + e.getClass().getSimpleName() + ": " + e.getMessage() + "(" + url.toString() + ")");
			return false;
		}
	}
	
	/**
	 * Unlike checkHttpUrl there is no scheme check: a non-HTTP URL makes the cast fail, and the
	 * catch turns that into false.
	 */
	public static boolean urlExists(final URL url) {
	    boolean exists = true;
	
	    try {
	        // Redirects are turned off for this connection only; a 3xx answer then gives false.
	        HttpURLConnection con = (HttpURLConnection) url.openConnection();
	        con.setInstanceFollowRedirects(false);
	        con.setRequestMethod("HEAD");
	        con.setConnectTimeout(3000); // 3 seconds
	        exists = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
	    } catch (Exception e) {
	        e.printStackTrace();
	        exists = false;
	    }
	    return exists;
	}
	
	/**
	 * An unknown charset name, an I/O error or an HTTP error status all land in the catch and give
	 * null.
	 */
	public static String urlToString(final URL url, String charset)
	{
		String result = null;
		
		try {
			URLConnection urlConnection = url.openConnection();
			try (InputStream in = urlConnection.getInputStream();
					InputStreamReader reader = new InputStreamReader(in, Charset.forName(charset))) {
			
				char[] buff = new char[1024];
				int read = 0;
				StringBuffer buff_res = new StringBuffer();
				// read returns -1 at end of stream, which ends the loop; only the characters
				// filled by each read are appended.
				while ((read = reader.read(buff)) > 0) {
				    buff_res.append(buff, 0, read);
				}
				result = buff_res.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Same as the overload above, but decodes with the platform default charset.
	 */
	public static String urlToString(final URL url)
	{
		String result = null;
		
		try {
			URLConnection urlConnection = url.openConnection();
			try (InputStream in = urlConnection.getInputStream();
					InputStreamReader reader = new InputStreamReader(in)) {
			
				char[] buff = new char[1024];
				int read = 0;
				StringBuffer buff_res = new StringBuffer();
				while ((read = reader.read(buff)) > 0) {
				    buff_res.append(buff, 0, read);
				}
				result = buff_res.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
}
