package com.allerel.atlmanager3d.utils;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {

	
	private static String sCipherName = "AES/CBC/PKCS5PADDING";
	private static int sCipherKeyLength = 16;
	
	
	
	
	/**
	 * Encripta un mensaje dada una clave y un vector de inicialización.<br>
	 * Para descifrar el mensaje, debe usarse la misma clave que se ha usado para
	 * cifrarlo. El vector de inicialización se incluye en el mensaje cifrado.
	 * @param encryptKey clave de cifrado. El tamaño óptimo de la clave es de
	 * 		16 caracteres; si tiene menos, se rellena con 0's al final; si
	 * 		tiene más, se trunca.
	 * @param initVector vector de inicialización, debe tener 16 caracteres.
	 * @param text texto a cifrar
	 * @return mensaje cifrado y vector de inicialización codificados en Base64 y
	 * 		separados por ':', o null si ha habido algún error
	 */
	public static String encrypt(String encryptKey, String initVector, String text) {
        
		try {

			// encryption key wird immer 16 Zeichen lang
			if (encryptKey.length() < sCipherKeyLength) {
				for (int i = 0, L = sCipherKeyLength - encryptKey.length(); i < L; i++)
					encryptKey += "0"; 
			} else { // or chop the last ones off
				if (encryptKey.length() > sCipherKeyLength)
					encryptKey = encryptKey.substring(0, sCipherKeyLength);
			}

			// iv
			IvParameterSpec ivSpec = new IvParameterSpec(initVector.getBytes("ISO-8859-1"));
			SecretKeySpec skeySpec = new SecretKeySpec(encryptKey.getBytes("ISO-8859-1"), "AES");
			
			Cipher cipher = Cipher.getInstance(sCipherName);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			
			byte[] encrypted = cipher.doFinal(text.getBytes());
			return java.util.Base64.getEncoder().encodeToString(encrypted) + ":" +
				   java.util.Base64.getEncoder().encodeToString(initVector.getBytes("ISO-8859-1"));
			
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
		
	}

	
	
	
	
	/**
	 * Desencripta un mensaje dado el mensaje cifrado y la clave utilizada
	 * en el cifrado. Debe asegurarse de usar la misma clave usada en
	 * AESCipher.encrypt, si no, no se podrá descifrar el mensaje<br>
	 * El vector de inicialización de extrae automáticamente del mensaje
	 * @param encryptKey clave de cifrado. El tamaño óptimo de la clave es de
	 * 		16 caracteres; si tiene menos, se rellena con 0's al final; si
	 * 		tiene más, se trunca.
	 * @param text texto cifrado con AESCipher.encrypt
	 * @return mensaje sin cifrar o null si no se ha podido desencriptar
	 */
	public static String decrypt(String encryptKey, String text) {
        
		try {

			// encryption key wird immer 16 Zeichen lang
			if (encryptKey.length() < sCipherKeyLength) {
				for (int i = 0, L = sCipherKeyLength - encryptKey.length(); i < L; i++)
					encryptKey += "0"; 
			} else { // or chop the last ones off
				if (encryptKey.length() > sCipherKeyLength)
					encryptKey = encryptKey.substring(0, sCipherKeyLength);
			}

			// Desemcapsular componentes
			String[] enc = text.split(":");

			// Vector de inicialización
			IvParameterSpec ivSpec = new IvParameterSpec(java.util.Base64.getDecoder().decode(enc[1]));
			SecretKeySpec skeySpec = new SecretKeySpec(encryptKey.getBytes("ISO-8859-1"), "AES");
			
			Cipher cipher = Cipher.getInstance(sCipherName);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			
			byte[] original = cipher.doFinal(java.util.Base64.getDecoder().decode(enc[0]));
			return new String(original);
				
		}

		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	
	}
	
	
	
}
