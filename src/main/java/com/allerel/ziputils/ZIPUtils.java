package com.allerel.ziputils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This class provides basic ZIP packages and IPF files comprobation environment.
 *
 */
public class ZIPUtils {

    /**
     * Extracts every entry without a password.
     */
    public static boolean unzip(File archivo, File destino) {
        return ZIPUtils.unzip(archivo, destino, null);
    }

    public static boolean unzip(File archivo, String nombreDestino,
            File destino) {
        return ZIPUtils.unzip(archivo, nombreDestino, destino, null);
    }

    public static boolean unzip(File archivo, File destino, String password) {
        return ZIPUtils.unzip(archivo, null, destino, password);
    }

    /**
     * Descomprime un fichero indicado
     *
     * @param archivo fichero a descomprimir
     * @param nombreDestino fichero concreto a extraer, o null para extraerlo todo
     * @param destino carpeta destino de la descompresión
     * @param password contraseña de descompresión
     * @return true si todo es correcto, false si no se ha podido descomprimir
     */
    public static boolean unzip(File archivo, String nombreDestino,
            File destino, String password) {

        try {
            // Initiate the ZipFile
            ZipFile zipFile = new ZipFile(archivo);

            // A null password means the archive is opened without one.
            if (password != null) {
                // if it is password protected
                zipFile.setPassword(password.toCharArray());
            }

            // A null nombreDestino extracts every entry. Otherwise only the named entry is
            // extracted, into destino.
            if (nombreDestino != null) {
                zipFile.extractFile(nombreDestino, destino.getAbsolutePath());
            } else {
                zipFile.extractAll(destino.getAbsolutePath());
            }

            return true;
        } catch (ZipException e) {
            System.err.println("Error de descompresión ZIP ("
                    + archivo.getName() + "): " + e.getMessage());
        }

        return false;
    }

    /**
     * Comprueba que un fichero existe, es un fichero ZIP y está accesible.
     *
     * @param archivo Fichero
     * @return true si el fichero es válido false si no lo es.
     * @throws ZipException Si el fichero no es un Zip
     */
    public static boolean checkValidZipFile(File archivo) throws ZipException {
        // The existence and readability checks run before the archive is opened, so missing or
        // locked files return false without a ZipException.
        if (!archivo.exists()) {
            return false;
        }

        if (!archivo.canRead()) {
            return false;
        }

        ZipFile zipFile = new ZipFile(archivo);

        if (!zipFile.isValidZipFile()) {
            return false;
        }

        return true;
    }

    /**
     * Comprueba que un fichero IPF tiene unidades
     *
     * @param ipf fichero a comprobar
     * @return Número de unidades disponibles, o un valor negativo si hay error
     */
    public static int checkIpfUnits(File ipf) {
        File carpetaTemp = null;
        try {
            // Primero miramos si contiene unidades
            carpetaTemp = createTempFolder();

            if (carpetaTemp == null) {
                return -3;
            }

            File archivoXML = new File(
                    carpetaTemp.getAbsolutePath() + "/order.xml");

            // Extracts only the entry "order.xml" from the archive root into the temp folder, so
            // archivoXML then points at the extracted copy. The password literal is passed as it
            // stands.
            if (!unzip(ipf, archivoXML.getName(), carpetaTemp, "qnodu_vnt_oniibdgn")) {
                // IPF ilegal o corrupto
                return -3;
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities and external DTD loading are turned off so that parsing reads only
            // the extracted file.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(archivoXML);

            // Only the first Units element is used. Non-numeric text makes parseInt throw, which
            // yields -1.
            NodeList nodeUnits = doc.getElementsByTagName("Units");

            if (nodeUnits.getLength() == 0) {
                // El contenido del fichero IPF no contiene unidades
                return -2;
            }

            // Obtenemos el número de units
            int units = Integer.parseInt(nodeUnits.item(0).getTextContent());

            return units;

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Borramos la carpeta temporal.
            deleteFolder(carpetaTemp, true);
        }

    }

    /**
     * Comprueba que el producto que contiene el IPF corresponde con el identificador de producto deseado
     * @param ipf fichero
     * @param articleID código del producto a comprobar
     * @return true si el contenido del fichero IPF corresponde con el código del producto, false si no.
     */
    public static boolean checkIpfProduct(File ipf, String articleID) {
        File carpetaTemp = null;
        try {
            // Descomprimimos el fichero
            carpetaTemp = createTempFolder();

            if (carpetaTemp == null) {
                return false;
            }

            File archivoXML = new File(carpetaTemp.getAbsolutePath() + "/order.xml");

            if (!unzip(ipf, archivoXML.getName(), carpetaTemp, "qnodu_vnt_oniibdgn")) {
                System.err.println("Fichero IPF corrupto o no válido");
                return false;
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(archivoXML);

            NodeList nodeArticleID = doc.getElementsByTagName("ArticleID");

            if (nodeArticleID.getLength() == 0) {
                // El contenido del fichero IPF no contiene producto
                System.err.println("El fichero IPF no contiene un Álbum Digital");
                return false;
            }

            // El código del producto sólo contiene la referencia hasta el modelo de álbum
            String articleIDIPF = nodeArticleID.item(0).getTextContent().substring(0, 12);

            // The comparison ignores case, so articleID must be that 12-character prefix to match.
            // A null articleID gives false.
            if (articleIDIPF.equalsIgnoreCase(articleID)) {
                return true;
            } else {
                System.err.println("El contenido del Fichero IPF no corresponde con el modelo de álbum actual (" + articleIDIPF + " != " + articleID + ")");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Borramos la carpeta temporal.
            deleteFolder(carpetaTemp, true);
        }
    }

    /**
     * Borra una carpeta recursivamente.
     *
     * @param folder Carpeta
     * @param borrarCarpeta true para borrar también la propia carpeta
     * @return true si todo va correcto, false si no.
     */
    public static boolean deleteFolder(File folder, boolean borrarCarpeta) {
        if (folder == null) {
            // Nada que borrar
            return true;
        }

        boolean resultado = true;
        File[] children = folder.listFiles();
        File file = null;
        // Requesting a collection lets unreferenced streams be finalized, so their file handles
        // may be released before deletion.
        System.gc();

        try {
            if (children != null) {
                // Subfolders are removed depth-first, so each directory is empty before
                // folder.delete() is called on it.
                for (int i = 0; i < children.length; i++) {
                    file = children[i];
                    String nombreFich = "";

                    if (file.isDirectory()) {
                        resultado = deleteFolder(file, true) && resultado;

                    } else {
                        if (file.delete()) {
                            nombreFich = file.getName();
                            System.out.println("\t" + nombreFich + " borrado.");
                        } else {
                            if (!deleteFile(file)) {
                                resultado = false;
                                nombreFich = file.getPath();
                                System.out.println("\t" + nombreFich + " NO SE HA PODIDO BORRAR.");
                            }
                        }
                    }
                }
            }
            // The directory is now empty so delete it
            if (borrarCarpeta) {
                if (resultado && folder.delete()) {
                    resultado = true;
                } else {
                    resultado = false;
                }
            }

            return resultado;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error borrando carpeta: " + folder.getAbsolutePath());
        }

        return false;
    }

    /**
     * Borra un fichero.
     *
     * @param file fichero a borrar
     * @return true si no existe o se ha podido borrar, false si hubo algún error.
     */
    public static boolean deleteFile(File file) {
        try {
            // A file that is already absent counts as deleted.
            if (!file.exists()) {
                return true;
            }

            if (file.delete() == true) {
                return true;
            }

            // A second attempt follows a collection request and a 500 ms pause. An interrupted
            // sleep is caught and yields false.
            System.gc();
            Thread.sleep(500);

            if (file.delete() == true) {
                System.out.println("\t" + file.getName() + " borrado a la fuerza.");
            } else {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Crea una carpeta temporal vacía
     *
     * @return Carpeta temporal
     */
    public static File createTempFolder() {
        File carpetaTemp = null;

        try {
            // createTempFile reserves a unique name in the system temp directory; the file is
            // deleted and a directory is created at the same path. Returns null if any step fails,
            // which callers treat as an error.
            carpetaTemp = File.createTempFile("tempFolder", null);
            String tmpDirName = carpetaTemp.getAbsolutePath();
            carpetaTemp.delete();

            carpetaTemp = new File(tmpDirName);
            if (carpetaTemp.mkdirs()) {
                return carpetaTemp;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Generate a zip file containing the listed files
     * @param files files to add to the zip
     * @param arcZip output zip file
     * @return true if all is correct, false if not.
     */
    public static boolean zipFiles(List<File> files, File arcZip) {
        if (files == null) {
            throw new IllegalArgumentException("files can not be null");
        } else if (arcZip == null) {
            throw new IllegalArgumentException("outputZip can not be null.");
        }

        ZipOutputStream zos = null;
        FileInputStream fis = null;
        try {
            final int BUFFER = 65536;
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(arcZip)));

            for (File archivo : files) {
                fis = new FileInputStream(archivo);

                // Entries are named by file name only, with no directory. Two inputs with the same
                // name give a duplicate-entry ZipException, which is an IOException, so the method
                // returns false.
                zos.putNextEntry(new ZipEntry(archivo.getName()));

                // Copies the file in chunks of 64 KiB (65536 bytes).
                byte[] buffer = new byte[BUFFER];
                int bytes = 0;

                while ((bytes = fis.read(buffer, 0, BUFFER)) != -1) {
                    zos.write(buffer, 0, bytes);
                }
                fis.close();
            }

            // Closing writes the central directory. Without it the archive is not readable.
            zos.close();

            return true;
        } catch (FileNotFoundException e) {
            System.err.println("[ZipUtils.zipFiles] No se encuentra un archivo: " + e.getMessage());
        } catch (IOException e) {
            System.err.println("[ZipUtils.zipFiles] Error escribiendo archivo ZIP: " + e.getMessage());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * Wraps the single file in a list so it follows the same rules as zipFiles.
     */
    public static boolean zipFile(File arcOrigen, File arcZip) {
        if (arcOrigen == null) {
            throw new IllegalArgumentException("inputFile must not be null");
        } else if (arcZip == null) {
            throw new IllegalArgumentException("outputZip must not be null.");
        }

        List<File> archivos = new ArrayList<File>();
        archivos.add(arcOrigen);
        return zipFiles(archivos, arcZip);
    }

    /**
     * Comprueba si un fichero zip contiene un fichero/carpeta con nombre
     * específico (pathName)
     *
     * @param arcZip fichero zip
     * @param pathName nombre del fichero (puede contener rutas) El caracter de
     * división de carpetas es el '/'
     * @return true si el zip contiene esa entrada, false si no.
     */
    public static boolean zipContains(File arcZip, String pathName) {
        if (arcZip == null) {
            throw new IllegalArgumentException("zipFile must not be null.");
        } else if (pathName == null) {
            throw new IllegalArgumentException("pathName must not be null.");
        }

        try {
            ZipFile zf = new ZipFile(arcZip);

            // Matches the exact entry name inside the archive, using '/' as the separator.
            FileHeader fh = zf.getFileHeader(pathName);

            if (fh != null) {
                return true;
            } else {
                return false;
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
        return false;
    }
}
