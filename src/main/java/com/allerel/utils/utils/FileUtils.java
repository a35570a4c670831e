package com.allerel.utils.utils;

import java.io.File;
import java.io.IOException;

/**
 * Utilidades estáticas para ficheros y carpetas. Every method reports failure through its return
 * value and never throws.
 */
public class FileUtils {

	/**
	 * Quita la extensión de un nombre o ruta de fichero. Only a dot after the last separator counts,
	 * so "/tmp/a.b/file" is returned as it is. Null gives null.
	 */
	public static String removeExtension(String filename) {
		if (filename == null) {
			return null;
		}
		int dot = indexOfExtension(filename);
		if (dot < 0) {
			return filename;
		}
		return filename.substring(0, dot);
	}

	/**
	 * Obtiene la extensión de un nombre o ruta de fichero, sin el punto. Returns "" when there is
	 * none, never null.
	 */
	public static String getExtension(String filename) {
		if (filename == null) {
			return "";
		}
		int dot = indexOfExtension(filename);
		if (dot < 0) {
			return "";
		}
		return filename.substring(dot + 1);
	}

	/**
	 * Crea una carpeta temporal vacía, tempFolder<n>.tmp como ZIPUtils.createTempFolder (AtlManagerApp.finalize las borra por ese nombre).
	 * @return La carpeta creada, o null si no se ha podido crear.
	 */
	public static File createTempFolder() {
		try {
			File folder = File.createTempFile("tempFolder", null);
			return folder.delete() && folder.mkdirs() ? folder : null;
		} catch (Exception e) {
			System.err.println("[FileUtils.createTempFolder] " + e.getMessage());
			return null;
		}
	}

	/**
	 * Busca el fichero más reciente (por fecha de modificación) de una carpeta cuyo nombre cumpla
	 * la expresión regular indicada. Subfolders are not searched.
	 * @return El fichero, o null si no hay ninguno.
	 */
	public static File getNewestFile(File folder, String nameRegex) {
		if (folder == null || !folder.isDirectory()) {
			return null;
		}
		File[] files = folder.listFiles((dir, name) -> name.matches(nameRegex));
		if (files == null) {
			return null;
		}
		File newest = null;
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			if (newest == null || file.lastModified() > newest.lastModified()) {
				newest = file;
			}
		}
		return newest;
	}

	/**
	 * Borra el contenido de una carpeta recursivamente.
	 * @param folder Carpeta
	 * @param deleteItself true para borrar también la propia carpeta, false para dejarla vacía.
	 * @return true si todo va correcto (también si la carpeta no existe), false si no.
	 */
	public static boolean deleteFolder(File folder, boolean deleteItself) {
		if (folder == null || !folder.exists()) {
			return true;
		}
		try {
			if (deleteItself) {
				org.apache.commons.io.FileUtils.deleteDirectory(folder);
			} else {
				org.apache.commons.io.FileUtils.cleanDirectory(folder);
			}
			return true;
		} catch (Exception e) {
			System.err.println("[FileUtils.deleteFolder] Error borrando carpeta " + folder.getAbsolutePath() + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Borra un fichero.
	 * @return true si no existe o se ha podido borrar, false si no.
	 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		return file.delete();
	}

	/**
	 * Crea un fichero vacío, junto con las carpetas que le falten.
	 * @return true si el fichero existe al terminar, false si no.
	 */
	public static boolean createFile(File file) {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				return false;
			}
			return file.createNewFile() || file.isFile();
		} catch (Exception e) {
			System.err.println("[FileUtils.createFile] " + file.getAbsolutePath() + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Copia un fichero o una carpeta (con todo su contenido) al destino indicado, creando las
	 * carpetas que falten.
	 * @param source Fichero o carpeta origen.
	 * @param destination Fichero o carpeta destino (no la carpeta que lo contiene).
	 * @param overwrite false deja un destino existente como está y devuelve false.
	 * @return true si se ha copiado, false si no.
	 */
	public static boolean copy(File source, File destination, boolean overwrite) {
		if (source == null || destination == null || !source.exists()) {
			return false;
		}
		if (destination.exists() && !overwrite) {
			return false;
		}
		try {
			if (source.isDirectory()) {
				org.apache.commons.io.FileUtils.copyDirectory(source, destination);
			} else {
				org.apache.commons.io.FileUtils.copyFile(source, destination);
			}
			return true;
		} catch (Exception e) {
			System.err.println("[FileUtils.copy] Error copiando " + source.getAbsolutePath() + " a " + destination.getAbsolutePath() + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Copia un fichero, sobrescribiendo el destino si existe.
	 * @return true si se ha copiado, false si no.
	 */
	public static boolean copyFile(File source, File destination) {
		return copy(source, destination, true);
	}

	/**
	 * Position of the extension dot, or -1 when the last path element has none.
	 */
	private static int indexOfExtension(String filename) {
		int separator = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		int dot = filename.lastIndexOf('.');
		return dot > separator ? dot : -1;
	}

}
