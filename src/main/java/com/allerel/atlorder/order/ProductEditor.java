package com.allerel.atlorder.order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Editor asociado a un producto
 */
public class ProductEditor implements Comparable<ProductEditor> {

  /**
   * The "id" and "title" values live in the same map as any other attribute, so setAttribute("id",
   * ...) and setId(...) overwrite each other.
   */
  private final static String PROPERTY_ID = "id";
  /**
   * This key is never stored in the property map; setAttribute turns it into m_type instead.
   */
  private final static String PROPERTY_TYPE = "type";
  private final static String PROPERTY_TITLE = "title";

  // Atributos a excluir al detectar las opciones que influyen en el editor
  private final static List<String> NON_CRITICAL_ATTRIBUTES = Arrays.asList("NON_CRITICAL_ATTRIBUTE");
  /**
   * Tipo de editor
   */
  private ProductEditorType m_type;

  /**
   * Propiedades asociadas al editor
   */
  private HashMap<String, String> m_properties = new HashMap<>();

  private boolean m_enabled = true;

  /**
   * Obtiene el identificador del editor
   *
   * @return Identificador del editor
   */
  public String getId() {
    return m_properties.get(PROPERTY_ID);
  }

  /**
   * Establece el identificador del editor
   *
   * @param value Nuevo identificador del editor
   */
  public void setId(String value) {
    m_properties.put(PROPERTY_ID, value);
  }

  /**
   * Obtiene el tipo de editor
   *
   * @return Tipo de editor
   */
  public ProductEditorType getType() {
    return m_type;
  }

  /**
   * Establece el tipo de editor
   *
   * @param type Tipo de editor
   */
  public void setType(ProductEditorType type) {
    m_type = type;
  }

  /**
   * Obtiene el título del editor
   *
   * @return Título del editor
   */
  public String getTitle() {
    String title = m_properties.get(PROPERTY_TITLE);

    // An unset title comes back as an empty string, never null.
    return (title != null) ? title : "";
  }

  /**
   * Establece el título del editor
   * @param title Título del editor
   */
  public void setTitle(String title) {
    m_properties.put(PROPERTY_TITLE, title);
  }

  /**
   * Establece un atributo del editor
   * @param attributeId Identificador del atributo
   * @param value Valor del atributo
   */
  public void setAttribute(String attributeId, String value) {
    // A "type" value selects m_type by matching the enum's description, e.g. "model3d" picks
    // MODEL3D. A value matching no type leaves m_type as it was.
    if (PROPERTY_TYPE.equals(attributeId)) {

      // El atributo 'type' cambia en otra variable
      for (ProductEditorType type : ProductEditorType.values()) {

        if (type.toString().equals(value)) {
          m_type = type;
        }
      }
    }
    else {
      m_properties.put(attributeId, value);
    }
  }

  /**
   * Obtiene el valor de un atributo
   * @param attributeId Identificador del atributo
   * @return Valor del atributo
   */
  public String getAttributeValue(String attributeId) {
    return m_properties.get(attributeId);
  }

  /**
   * Obtiene los atributos del editor
   * @return Atributos del editor
   */
  public HashMap<String, String> getAttributes() {
    // This is the live map, so changes made by callers change this editor, including its id and
    // title.
    return m_properties;
  }

  @Override
  public int compareTo(ProductEditor editor) {
    ProductEditorType thisType = getType();
    ProductEditorType otherType = editor.getType();

    // Both editors must have a type. Ordering follows the declaration order in ProductEditorType.
    if ((thisType == null) || (otherType == null)) {
      throw new IllegalArgumentException("Product Type is null");
    }

    return thisType.compareTo(otherType);
  }

  /**
   * Obtiene los identificadores de las opciones de producto que condicionan el funcionamiento del editor
   * por ser utilizadas como parámetros en la definición del editor
   * @return Identificadores de opción
   */
  public List<String> getDependentOptionsId() {
    List<String> optionList = new ArrayList<>();
    // Collects every %symbol% in each property value outside NON_CRITICAL_ATTRIBUTES. A symbol of
    // the form name(arg) adds only arg, e.g. "%count(size)%" and "%size%" both add "size".
    // Duplicates are kept, and the order follows HashMap iteration.
    Pattern symbolPattern = Pattern.compile("%([^%]+)%");

    // Excluir atributos no críticos para el cálculo
    for (String key : m_properties.keySet()) {

      if (!NON_CRITICAL_ATTRIBUTES.contains(key)) {
        Matcher matcher = symbolPattern.matcher(m_properties.get(key));

        while (matcher.find()) {
          String symbol = matcher.group(1);
          String arrayRegexp = "([a-zA-Z]+)\\(([^()]+)\\)";

          if (symbol.matches(arrayRegexp)) {
            optionList.add(symbol.replaceAll(arrayRegexp, "$2"));
          }
          else {

            // Simple
            optionList.add(symbol);
          }
        }
      }
    }
    return optionList;
  }

  // Salva la informacion de si debe habilitar o no la edición para esta propiedad
  public void setEnabled(boolean enabled) {
    m_enabled = enabled;
  }

  public boolean isEnabled() {
    return m_enabled;
  }
}
