package com.allerel.atlorder.order;

/**
 * Tipo de editor asociado a un producto
 */
public enum ProductEditorType {

  /**
   * Declaration order decides how ProductEditor.compareTo sorts editors. The description string is
   * what ProductEditor.setAttribute("type", ...) compares against.
   */
  MODEL3D("model3d"),
  TEMPLATES("templates"),
  COPIES("copies");
  
  /**
   * Descripción del tipo de editor
   */
  private String m_description;

  /**
   * Constructor de la clase
   * @param description Descripción
   */
  ProductEditorType(String description) {
    m_description = description;
  }
   
  @Override
  public String toString() {
    return m_description;
  }
}
