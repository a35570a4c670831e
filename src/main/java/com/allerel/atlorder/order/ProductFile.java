package com.allerel.atlorder.order;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.shape.Rectangle;

/**
 * Fichero asociado a un producto
 */
public class ProductFile {

  public static final double THIN_BORDER = 0.04;
  public static final double WIDE_BORDER = 0.06555555555555556;
  /**
   * Each border has two ids, a name and a decimal RGB form. "16777215" is 0xFFFFFF, so it maps to
   * white, and "0" maps to black.
   */
  public static final Map<String, Color> BORDER_COLOR = new HashMap<>();
  public static final Map<String, Double> BORDER_SIZE = new HashMap<>();

  static {
    BORDER_COLOR.put("WHITE", Color.WHITE);
    BORDER_COLOR.put("16777215", Color.WHITE);
    BORDER_COLOR.put("BLACK", Color.BLACK);
    BORDER_COLOR.put("0", Color.BLACK);

    // Numeric ids get the thin border and name ids the wide one, so "WHITE" and "16777215" share a
    // color but differ in size.
    BORDER_SIZE.put("16777215", THIN_BORDER);
    BORDER_SIZE.put("0", THIN_BORDER);
    BORDER_SIZE.put("WHITE", WIDE_BORDER);
    BORDER_SIZE.put("BLACK", WIDE_BORDER);
  }

  /**
   * Ruta del fichero asociado al producto
   */
  private String m_filepath = null;

  /**
   * Número de copias de la imagen incluidas en el producto
   */
  private int m_copies = 0;

  /**
   * Rectangulo de recorte de la imagen
   */
  private Rectangle m_crop = null;

  /**
   * Borde de la imagen: identificador del borde
   * pej: 16777215 = blanco
   * null si no se ha establecido
   */
  private String m_borders = null;

  /**
   * Orientación de la imagen
   * 0, 90, 180 o 270
   */
  int m_rotation = 0;

  /**
   * Constructor de la clase
   */
  public ProductFile() {
    // Creates an empty file: no path, zero copies, rotation 0, and no crop or border.
    this(null, 0, 0, null, null);
  }

  /**
   * Constructor de la clase
   *
   * @param filepath Ruta del fichero asociado al producto
   * @param copies   Copias de la imagen en el producto
   */
  public ProductFile(String filepath, int copies) {
    this(filepath, copies, 0, null, null);
  }

  /**
   * Constructor de la clase
   *
   * @param filepath Ruta del fichero asociado al producto
   * @param copies   Copias de la imagen en el producto
   */
  public ProductFile(String filepath, int copies, int rotation, Rectangle crop, String borders) {
    m_filepath = filepath;
    m_copies = copies;
    m_rotation = rotation;
    m_crop = crop;
    m_borders = borders;
  }

  /**
   * Obtiene la ruta del fichero asociado al producto
   *
   * @return Ruta del fichero
   */
  public String getPath() {
    return m_filepath;
  }

  /**
   * Establece la ruta del fichero asociado al producto
   *
   * @param filepath Ruta del fichero
   */
  public void setPath(String filepath) {
    m_filepath = filepath;
  }

  /**
   * Obtiene las copias del fichero incluidas en el producto
   *
   * @return Copias del fichero
   */
  public int getCopies() {
    return m_copies;
  }

  /**
   * Establece las copias del fichero incluidas en el producto
   *
   * @param copies Copias del fichero
   */
  public void setCopies(int copies) {
    m_copies = copies;
  }

  /**
   * Establece el rectangulo de recorte en coordenadas normalizadas
   * de la imagen asociada al fichero
   *
   * @param crop
   */
  public void setCrop(Rectangle crop) {
    m_crop = crop;
  }

  /**
   * Obtiene los datos de recorte
   *
   * @return datos de recorte, null si no tiene ninguno
   */
  public Rectangle getCrop() {
    return m_crop;
  }

  /**
   * Establece el borde de la imagen
   *
   * @param borders borde de la imagen
   */
  public void setBorders(String borders) {
    m_borders = borders;
  }

  /**
   * Obtiene el borde de la imagen
   *
   * @return borde de la imagen
   */
  public String getBorders() {
    return m_borders;
  }

  /**
   * Obtiene el color del borde de la imagen
   *
   * @return color borde de la imagen
   */
  public Color getBorderColor() {
    return getBorderColor(m_borders);
  }

  /**
   * Obtiene el tamaño del borde de la imagen
   *
   * @return tamaño borde de la imagen
   */
  public double getBorderSize() {
    return getBorderSize(m_borders);
  }

  /**
   * Establece la orientación de la imagen
   *
   * @param rotation orientación de la imagen
   */
  public void setRotation(int rotation) {
    m_rotation = rotation;
  }

  /**
   * Obtiene la orientación de la imagen
   *
   * @return orientación de la imagen
   */
  public int getRotation() {
    return m_rotation;
  }

  /**
   * Obtiene el nombre del fichero asociado al producto
   *
   * @return Nombre del fichero
   */
  public String getName() {
    // Needs a path to be set first, because new File(null) throws NullPointerException.
    return new File(m_filepath).getName();
  }

  /**
   * Obtiene una cadena descriptiva del archivo asociado al producto
   *
   * @return Cadena descriptiva
   */
  public String toString() {
    return "("
        + m_filepath
        + ", x"
        + m_copies + ", "
        + m_rotation + "º"
        + ((m_crop != null) ? ", Encuadre={" + m_crop.toString() + "}" : "")
        + ((m_borders != null) ? ", Borders=[" + m_borders + "]" : "")
        + ")";
  }

  /**
   * This is a shallow copy: the crop Rectangle is shared, so resizing it through either file
   * affects both.
   */
  public Object clone() {
    ProductFile clone = new ProductFile();

    clone.setPath(m_filepath);
    clone.setCopies(m_copies);
    clone.setCrop(m_crop);
    clone.setBorders(m_borders);
    clone.setRotation(m_rotation);

    return clone;
  }

  /**
   * Renombra un archivo vinculado a un producto añadiendo el texto indicado a su ruta
   *
   * @param name ruta del fichero
   * @return boolean retorna verdadero si el fichero existe
   */
  public boolean renameFile(String name, String prefix) {
    // Works on the name argument, not on this file's own path, and appends prefix to the end of
    // the path, e.g. "a.jpg" with "_old" becomes "a.jpg_old".
    File sourceFile = new File(name);
    boolean err = false;

    if (sourceFile.exists()) {
      sourceFile.renameTo(new File(sourceFile.getPath() + prefix));

      // Returns true whenever the source existed, regardless of what renameTo returned.
      err = true;
    }
    return err;
  }

  /**
   * Obtiene el color para un tipo de borde
   *
   * @param bordersId Identificador de borde
   * @return Color para el borde
   */
  public static Color getBorderColor(String bordersId) {
    // Returns null for a null or unknown id.
    return BORDER_COLOR.get(bordersId);
  }

  /**
   * Obtiene el tamaño para un tipo de borde
   *
   * @param bordersId Identificador de borde
   * @return Tamaño para el borde
   */
  public static double getBorderSize(String bordersId) {
    // A null or unknown id gives 0, and a negative configured size is clamped to 0.
    Double size = BORDER_SIZE.get(bordersId);

    return ((size == null) || (size < 0)) ? 0 : size;
  }
}
