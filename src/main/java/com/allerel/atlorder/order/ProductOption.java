package com.allerel.atlorder.order;

import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Node;

/**
 * Opción de producto
 */
public class ProductOption {

  /**
   * Identificador de la opción de producto
   */
  private String m_id = null;

  /**
   * Descripción de la opción de producto
   */
  private String m_description = null;

  /**
   * Tipo de opción de producto
   */
  private ProductOptionType m_type = ProductOptionType.COMBO;

  /**
   * Valor seleccionado
   */
  private ProductOptionValue m_value = null;

  /**
   * Valor preseleccionado al abrir la ventana de opciones de producto
   */
  private String m_presetValueId = null;

  /**
   * Conjunto de los valores disponibles
   */
  private List<ProductOptionValue> m_validValues = null;

  /**
   * Templates asociados (plantilla fotográfica, etc.)
   */
  private List<Template> m_templates = null;

  /**
   * Ficheros insertados en el producto
   */
  private List<ProductFile> m_files = null;

  /**
   * Mapa de traducción para los caracteres de texto introducidos
   */
  private HashMap<Character, Character> m_textFilter = null;

  /**
   * These are filled by load from the minLength/maxLength attributes or from MIN_LENGTH/MAX_LENGTH
   * text settings. They stay 0 when neither is present or parsable.
   */
  private int textMinLength = 0;
  private int textMaxLength = 0;
  
  /**
   * Texto introducido
   */
  private String m_text = null;
  
  /**
   * Configuración especial para las opciones de tipo 'texto'
   */
  private List<ProductOptionTextSetting> m_textSettings = null;

  /**
   * This flag is only stored and returned. clone does not copy it.
   */
  private boolean hide = false;

  /**
   * Constructor de la clase
   *
   * @param id identificador de la opción
   */
  public ProductOption(String id) {
    setId(id);
  }

  /**
   * Obtiene el identificador de la opción de producto
   *
   * @return Identicador de la opción de producto
   */
  public String getId() {
    return m_id;
  }

  /**
   * Establece el identificador de la opción de producto
   *
   * @param id Nuevo identificador
   */
  public void setId(String id) {
    m_id = id;
  }

  /**
   * Obtiene la descripción de la opción de producto
   *
   * @return Descripción de la opción de producto
   */
  public String getDescription() {
    return (m_description != null) ? m_description : "";
  }

  /**
   * Establece la descripción de la opción de producto
   *
   * @param description Nueva descripción
   */
  public void setDescription(String description) {
    m_description = description;
  }

  /**
   * Obtiene el tipo de opción de producto
   *
   * @return Tipo de opción de producto
   */
  public ProductOptionType getType() {
    return m_type;
  }

  /**
   * Establece el tipo de opción de producto
   *
   * @param typeOption Tipo de opción de producto
   */
  public void setType(ProductOptionType typeOption) {
    m_type = typeOption;
  }

  /**
   * Establece el tipo de opción de producto
   *
   * @param typeId Tipo de opción de producto
   */
  public void setType(String typeId) {

    // A null id leaves the current type unchanged (COMBO by default). Ids are compared ignoring
    // case, and an id matching no type also changes nothing.
    if (typeId == null) {
      return;
    }

    for (ProductOptionType type : ProductOptionType.values()) {

      if (type.getId().equalsIgnoreCase(typeId)) {
        setType(type);
      }
    }
  }

  /**
   * Obtiene el mapa de traducción de los caracteres de texto de la opción 
   * @return Mapa de traducción de texto
   */
  public HashMap<Character, Character> getTextFilter() {
    return m_textFilter;
  }

  /**
   * Establece el mapa de traducción para el texto
   *
   * @param value Mapa de traducción para el texto
   */
  public void setTextFilter(HashMap<Character, Character> value) {
    m_textFilter = value;
  }

  /**
   * Obtiene la longitud mínima del texto de la opción de producto
   *
   * @return Longitud mínima de texto
   */
  public int getTextMinLength() {
    return textMinLength;
  }

  /**
   * Establece la longitud mínima del texto de la opción de producto
   *
   * @param length Longitud mínima
   */
  public void setTextMinLength(int length) {
    textMinLength = length;
  }

  /**
   * Obtiene la longitud máxima del texto de la opción de producto
   *
   * @return Longitud máxima de texto
   */
  public int getTextMaxLength() {
    return textMaxLength;
  }

  /**
   * Establece la longitud máxima del texto de la opción de producto
   *
   * @param length Longitud máxima
   */
  public void setTextMaxLength(int length) {
    textMaxLength = length;
  }

  /**
   * Obtiene el texto de la opción de producto
   *
   * @return Texto de opción de producto
   */
  public String getText() {
    return (m_text != null) ? m_text : "";
  }

  /**
   * Establece el texto de la opción de producto
   *
   * @param text Texto de la opción de producto
   */
  public void setText(String text) {
    m_text = text;
  }

  /**
   * Obtiene el listado de configuraciones especiales de la opción de tipo 'texto'
   * @return Configuración especial de la opción
   */
  public List<ProductOptionTextSetting> getTextSettings() {
    return m_textSettings;
  }

  /**
   * Establece el listado de configuraciones espciales de la opción de tipo 'texto'
   * @param textSettings
   */
  public void setTextSettings(List<ProductOptionTextSetting> textSettings) {
    m_textSettings = textSettings;
  }

  /**
   * Obtiene el valor asociado a una configuración especial de la opción
   * @param id Identificador de la configuración (F.ej. TemplateTextDefinition.TEXT_COLOR)
   * @param defaultValue Valor por defecto para la configuración
   * @return Valor de la configuración especial o el valor por defecto especificado en caso de no
   * haber configuración especial asociada a la opción
   */
  public String getTextSettingValue(String id, String defaultValue) {

    // Ids are compared ignoring case and the first match wins, so with duplicate ids the earliest
    // setting in the list is used.
    if (m_textSettings != null) {

      for (ProductOptionTextSetting textSetting : m_textSettings) {

        if (textSetting.getId().equalsIgnoreCase(id)) {
          return textSetting.getValue();
        }
      }
    }
    return defaultValue;
  }

  /**
   * Obtiene el valor establecido para la opción de producto
   *
   * @return Valor establecido
   */
  public ProductOptionValue getValue() {
    return m_value;
  }

  /**
   * Obtiene el identificador del valor establecido para la opción de producto
   * @return Identificador del valor
   */
  public String getValueId() {
    // Returns null while no value is selected.
    return getValue() == null ? null : getValue().getId();
  }

  /**
   * Establece el valor de la opción de producto
   *
   * @param value Nuevo valor de la opción de producto
   */
  public void setValue(ProductOptionValue value) {
    m_value = value;
  }

  /**
   * Establece el valor preseleccionado para la opción
   *
   * @param presetValueId Valor preseleccionado
   */
  public void setPresetValueId(String presetValueId) {
    m_presetValueId = presetValueId;
  }

  /**
   * Obtiene el valor preseleccionado de la opción de producto. Imposible distinguir entre un valor
   * preseleccionado y una referencia a la opción de producto a la que se hará caso
   *
   * @return Valor preseleccionado
   */
  public String getPresetValueId() {

    // A leading "?" marks a reference to another option instead of a fixed value id. It is
    // stripped here, so "?size" and "size" both return "size". Use isFixedPresetValue to tell them
    // apart.
    if (m_presetValueId == null) {
      return null;
    }

    if (m_presetValueId.startsWith("?")) {
      return m_presetValueId.substring(1);
    }
    return m_presetValueId;
  }

  /**
   * Indica si la opción tiene valor preestablecido
   * @return true si el valor preestablecido de la opción está definido
   */
  public boolean hasPresetValue() {
    // An id made only of whitespace counts as having no preset.
    return (m_presetValueId != null) && (m_presetValueId.trim().length() > 0);
  }

  /**
   * Indica si tiene valor preestablecido fijo (no es el identificador de la opción que indica que
   * debe seleccionarse el mismo valor que la opción referenciada
   *
   * @return True si el valor de la opción es fijo
   */
  public boolean isFixedPresetValue() {
    return (m_presetValueId != null) && !m_presetValueId.startsWith("?");
  }

  /**
   * Obtiene los valores válidos de la opción de producto
   *
   * @return Valores válidos de la opción de producto
   */
  public List<ProductOptionValue> getValidValues() {
    return m_validValues;
  }

  /**
   * Establece los valores válidos de la opción de producto
   *
   * @param values Valores válidos de la opción de producto
   */
  public void setValidValues(List<ProductOptionValue> values) {
    m_validValues = values;
  }

  /**
   * Añade un valor válido de la opción de producto
   *
   * @param value Valor adicional
   */
  public void addValidValue(ProductOptionValue value) {

    // The list is created on first use. Adding the same value again keeps both entries.
    if (m_validValues == null) {
      m_validValues = new ArrayList<>();
    }
    m_validValues.add(value);
  }

  /**
   * Elimina un valor del conjunto de valores válidos de la opción
   *
   * @param value Valor a eliminar
   */
  public void removeValidValue(ProductOptionValue value) {

    if (m_validValues != null) {
      // Removes only the first element that equals value.
      m_validValues.remove(value);
    }
  }

  /**
   * Obtiene el número de valores definidos en la opción de producto
   *
   * @return número de valores distintos establecidos para esta opción, 0 si no ha sido establecida
   */
  public int getValidValuesCount() {
    return (m_validValues == null) ? 0 : m_validValues.size();
  }

  /**
   * Obtiene el valor válido de la opción por su identificador
   *
   * @param valueId Identificador del valor
   * @return Valor válido de la opción indicado, nulo si no existe
   */
  public ProductOptionValue getValidValueById(String valueId) {

    if (m_validValues == null) {
      return null;
    }

    for (ProductOptionValue optValue : m_validValues) {

      // The match ignores case and the first hit wins. A null valueId matches nothing and returns
      // null.
      if (optValue.getId().equalsIgnoreCase(valueId)) {
        return optValue;
      }
    }
    return null;
  }

  /**
   * Obtiene los templates asociados
   *
   * @return Templates
   */
  public List<Template> getTemplates() {
    return m_templates;
  }

  /**
   * Establece los templates asociados a la opción de producto
   *
   * @param templates Templates
   */
  public void setTemplates(List<Template> templates) {
    m_templates = templates;
  }

  /**
   * Obtiene el número de templates distintos asociados a la opción
   *
   * @return número de templates distintos establecidos para esta opción, 0 si no ha sido establecida
   */
  public int getTemplatesCount() {
    return (m_templates == null) ? 0 : m_templates.size();
  }

  /**
   * Establece el Template de la opción de producto
   *
   * @param template Template
   */
  public void setTemplate(Template template) {
    // Replaces any existing templates with a one-element list.
    m_templates = new ArrayList<>();
    m_templates.add(template);
  }

  /**
   * Obtiene los ficheros asociados al editor de fotomontaje
   *
   * @return Ficheros asociados al editor de fotomontaje
   */
  public ArrayList<File> getTemplateFiles() {
    ArrayList<File> templateFiles = new ArrayList<>();

    // No templates gives an empty list, never null.
    if ((m_templates == null) || m_templates.size() == 0) {
      return templateFiles;
    }

    String templatesPath = null;

    for (Template template : m_templates) {
      
      // A template that fails to load adds nothing. Files from the other templates are still
      // collected.
      if (!template.load()) {
        System.err.println("Error al cargar plantilla desde el fichero " + template.getTemplatePath());
        continue;
      }

      File templateFile = template.getTemplateFile();

      templateFiles.add(templateFile);

      // This ends up as the folder of the last template that loaded, and only that folder is
      // searched for the ordering file.
      templatesPath = templateFile.getParent();
      // Adds the "<templateName>.png" file that sits next to the .template file.
      templateFiles.add(new File(templateFile.getParentFile(), template.getTemplateName() + ".png"));

      templateFiles.add(new File(template.getThumbnailPath()));
      templateFiles.add(new File(template.getDataPath()));
      templateFiles.add(new File(template.getTemplatePreviewPath()));
      templateFiles.add(new File(template.getTemplatePreviewTransparentPath()));
      templateFiles.add(new File(template.getTemplatePrintPath()));
      templateFiles.add(new File(template.getTemplateTextsLayerPath()));

      if (template.getTemplateItems() != null) {

        for (TemplateItem item : template.getTemplateItems()) {
          // Comprobar si hay rutas de imagenes a añadir
          if (item.getImagePath() != null) {
            templateFiles.add(new File(item.getImagePath()));
          }

          // Ficheros asociados a la imagen de templates vinculados (imagenes recortadas convertidas en enlaces simbólicos,...)
          if (item.getAssociatedFiles() != null) {
            templateFiles.addAll(item.getAssociatedFiles());
          }
        }
      }
    }
    
    // For a selected value with id "A4", this adds "A4_ordering.ini" from the last template
    // folder.
    if ((templatesPath != null) && (m_value != null)) {
      
      // Aniadir el fichero de ordenación
      templateFiles.add(new File(templatesPath + "/" + m_value.getId() + "_ordering.ini"));
    }
    
    // Eliminar ficheros no válidos
    Iterator<File> iterator = templateFiles.iterator();
    
    // Drops every path that is not an existing regular file, so names that were never created on
    // disk don't reach callers.
    while (iterator.hasNext()) {
      
      if (!iterator.next().isFile()) {
        iterator.remove();
      }
    }
    return templateFiles;
  }

  /**
   * Filtra un texto según el filtro de la opción de producto
   *
   * @param text Texto sin modificar
   * @return Texto filtrado
   */
  public String filterText(String text) {

    // The filter both whitelists and translates characters: each character is replaced by its
    // mapped substitute, and any character missing from the map is dropped. With the filter
    // "abc=ABC", "a-b" becomes "AB". Without a filter the text is returned unchanged.
    if (m_textFilter != null) {

      String filteredText = "";

      for (int i = 0; i < text.length(); i++) {

        Character character = m_textFilter.get(text.charAt(i));

        if (character != null) {
          filteredText += character;
        }
      }
      return filteredText;
    }
    return text;
  }

  /**
   * Carga la opción de producto de una fichero XML
   *
   * @param doc Fichero XML
   * @return true Si se ha cargado correctamente
   */
  public boolean load(XMLDocument doc) {

    try {
      // Any exception in this block is caught at the end, where it is printed and false is
      // returned. Fields set before the failure keep their new values.
      Node rootNode = doc.getNodeById("/LabConfig/EditorData/ProductOptions/ProductOption", m_id);
      String attrValue;

      // Descripción
      setDescription(doc.getAttribute(rootNode, "description"));

      // Tipo
      setType(doc.getAttribute(rootNode, "type"));

      // Longitud mínima
      attrValue = doc.getAttribute(rootNode, "minLength");

      // An unparsable length is ignored silently, and the previous value stays.
      if (attrValue != null) {

        try {
          textMinLength = Integer.parseInt(attrValue);
        }
        catch (Exception e) {
        }
      }

      // Longitud máxima
      attrValue = doc.getAttribute(rootNode, "maxLength");

      if (attrValue != null) {

        try {
          textMaxLength = Integer.parseInt(attrValue);
        }
        catch (Exception e) {
        }
      }

      // Carácteres válidos y sustitutos
      attrValue = doc.getAttribute(rootNode, "filter");

      if (attrValue != null) {
        // The format is "from=to", and characters are paired by position, e.g. "áé=ae" maps á to a
        // and é to e. Surplus characters in the longer half are ignored. A value with no "=", more
        // than one "=", or an empty right side ("abc=" splits into one part) leaves the filter
        // untouched.
        String[] filterValues = attrValue.split("=");

        if (filterValues.length == 2) {
          m_textFilter = new HashMap<>();

          for (int i = 0; (i < filterValues[0].length()) && (i < filterValues[1].length()); i++) {
            m_textFilter.put(filterValues[0].charAt(i), filterValues[1].charAt(i));
          }
        }
      }

      // Valores posibles
      List<Node> valueNodes = doc.getNodesByPath("/ProductOptionValue", rootNode);

      for (int i = 0; i < valueNodes.size(); i++) {
        Node valueNode = valueNodes.get(i);
        String valueId = doc.getAttribute(valueNode, "id");

        if (valueId == null) {
          System.err.println("ProductOptionValue sin atributo id ignorada.");
          continue;
        }

        ProductOptionValue optionValue = new ProductOptionValue(valueId);

        // Descripción
        String description = doc.getAttribute(valueNode, "description");

        if (description != null) {
          optionValue.setDescription(description);
        }

        // Ancho imagen
        String imageWidth = doc.getAttribute(valueNode, "width");

        if (imageWidth != null) {

          try {
            optionValue.setImageWidth(Double.parseDouble(imageWidth));
          }
          catch (NumberFormatException e) {
            System.err.println("[ProductOption.load] Atributo 'width' inválido en valor '" + valueId + "' de la opción '" + m_id + "'.");
          }
        }

        // Alto imagen
        String imageHeight = doc.getAttribute(valueNode, "height");

        if (imageHeight != null) {

          try {
            optionValue.setImageHeight(Double.parseDouble(imageHeight));
          }
          catch (NumberFormatException e) {
            System.err.println("[ProductOption.load] Atributo 'height' inválido en valor '" + valueId + "' de la opción '" + m_id + "'.");
          }
        }

        // Valor preseleccionado
        if (hasPresetValue() && getPresetValueId().equals(valueId)) {
          setValue(optionValue);
        }

        // Values are appended to any existing list, so loading the same option twice lists each
        // value twice.
        addValidValue(optionValue);
      }

      // Configuraciones especiales para las opciones de tipo 'texto'
      List<Node> textSettingNodes = doc.getNodesByPath("/TextSetting", rootNode);

      for (int i = 0; i < textSettingNodes.size(); i++) {
        Node settNode = textSettingNodes.get(i);

        // The list is created as soon as one TextSetting node exists, even if every node is
        // skipped, so it can be empty rather than null.
        if (m_textSettings == null) {
          m_textSettings = new ArrayList<>();
        }

        // Validar id
        String settingId = doc.getAttribute(settNode, "id");

        if (settingId == null) {
          System.err.println("TextSetting sin atributo 'id' ignorada.");
          continue;
        }

        // Validar value
        String settingValue = doc.getAttribute(settNode, "value");

        if (settingValue == null) {
          System.err.println("TextSetting sin atributo 'value' ignorada.");
          continue;
        }

        // Leer la configuración especial para la opción
        ProductOptionTextSetting textSetting = new ProductOptionTextSetting(settingId);

        textSetting.setValue(settingValue);

        // La configuración es un FILTRO, aplicarla en el modelo
        if ("FILTER".equals(settingId)) {
          String[] filterValues = settingValue.split("=");

          if (filterValues.length == 2) {
            m_textFilter = new HashMap<>();

            for (int j = 0; (j < filterValues[0].length()) && (j < filterValues[1].length()); j++) {
              m_textFilter.put(filterValues[0].charAt(j), filterValues[1].charAt(j));
            }
          }
        }

        if ("MIN_LENGTH".equals(settingId)) {

          try {
            textMinLength = Integer.parseInt(settingValue);
          }
          catch (Exception e) {
          }
        }

        if ("MAX_LENGTH".equals(settingId)) {

          try {
            textMaxLength = Integer.parseInt(settingValue);
          }
          catch (Exception e) {
          }
        }

        // Guardar la información en el modelo, ya sea una configuración gestionada o genérica
        m_textSettings.add(textSetting);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Indica si la opción tiene archivos asociados
   *
   * @return verdadero si tiene archivos asociados
   */
  public boolean hasFiles() {
    return (m_files != null) && (m_files.size() > 0);
  }

  /**
   * Obtiene los ficheros asociados al producto
   *
   * @return Ficheros asociados al producto
   */
  public List<ProductFile> getFiles() {
    return m_files;
  }

  /**
   * Establece los ficheros asociados al producto
   *
   * @param files Ficheros asociados al producto
   */
  public void setFiles(List<ProductFile> files) {
    m_files = files;
  }

  /**
   * Añade un nuevo fichero al conjunto de ficheros del producto
   *
   * @param file ProductFile a añadir
   */
  public void addFile(ProductFile file) {

    // Asociar la lista de ficheros a la opción de producto, en caso de que no tenga previamente
    if (m_files == null) {
      m_files = new ArrayList<>();
    }

    // Incluir el nuevo fichero
    m_files.add(file);
  }

  /**
   * Obtiene el fichero en base a la posición dentro del conjunto de ficheros asociados a la opción
   * @param index Índice del archivo
   * @return Archivo correspondiente al índice indicado, nulo si no existe
   */
  public ProductFile getFile(int index) {

    if (m_files == null) {
      return null;
    }

    // An out-of-range index returns null instead of throwing.
    if ((index < 0) || (index >= m_files.size())) {
      return null;
    }
    return m_files.get(index);
  }

  /**
   * Obtiene el número de ficheros asociados a la opción
   *
   * @return Número de ficheros asociados
   */
  public int getFileCount() {

    if (m_files == null) {
      return 0;
    }
    return m_files.size();
  }

  /**
   * Obtiene el número total de copias incluidas en el producto para los ficheros asociados
   *
   * @return Número de copias totales para los ficheros asociados a la opción de producto
   */
  public int getFileCopies() {
    int copies = 0;

    if (m_files != null) {

      for (ProductFile file : m_files) {
        copies += file.getCopies();
      }
    }
    return copies;
  }

  /**
   * Clona la opción y todos sus valores <b>excepto</b> el valor seleccionado
   *
   * @return Clon de la opción
   */
  public ProductOption clone() {
    // The list of valid values is copied, but the value objects inside it are shared. The text
    // filter, text settings and templates are shared by reference. Files, text lengths and the
    // hide flag are not carried over, and a null text becomes "".
    ProductOption clone = new ProductOption(m_id);

    clone.setDescription(m_description);

    // Valores permitidos
    List<ProductOptionValue> values = getValidValues();

    if (values != null) {
      clone.setValidValues(new ArrayList<>(values));
    }

    // Preseleccionado
    clone.setPresetValueId(m_presetValueId);

    // Tipo
    clone.setType(getType());

    // No incluir el valor seleccionado
    clone.setValue(null);

    clone.setText(getText());

    // Filtro
    clone.setTextFilter(getTextFilter());

    // Opciones de texto
    clone.setTextSettings(getTextSettings());

    // Template
    clone.setTemplates(m_templates);

    return clone;
  }

  /**
   * Determina si el objeto especificado es igual al objeto actual
   *
   * @param obj el objeto con el que se comparara
   * @return true si el objeto es igual al ProductOption especificado
   */
  public boolean equals(Object obj) {

    // Two options are equal when their ids match ignoring case. No other field is compared.
    if ((obj instanceof ProductOption) && (((ProductOption) obj).getId()).equalsIgnoreCase(m_id)) {
      return true;
    }
    return false;
  }

  /**
   * Obtiene una cadena de texto descriptiva de la opción
   *
   * @return Cadena de texto descriptiva de la opción
   */
  public String toString() {
    String fullDesc = m_id + " (" + getDescription() + ")";

    if (m_value != null) {
      fullDesc += " = ".concat(m_value.toString());
    }

    return fullDesc;
  }

  /**
   * Borra todos los ficheros asociados a la opción de producto
   */
  public void clearFiles() {

    // Deletes each product file from disk and then clears the list.
    if (hasFiles()) {

      for (ProductFile productFile : getFiles()) {
        File tempFile = new File(productFile.getPath());

        if (tempFile.exists()) {
          tempFile.delete();
        }
      }
    }

    // Borrar los ficheros asociados a los templates
    setFiles(null);

    // The template files must be collected before setTemplates(null), since getTemplateFiles reads
    // m_templates.
    for (File file : getTemplateFiles()) {
      if (file.exists()) {
        file.delete();
      }
    }

    // Borrar los templates
    setTemplates(null);
  }

  /**
   * Renombra el indice especificado como prefijo de ficheros asociados al producto
   *
   * @param prefix el prefijo
   * @return false si el nuevo nombre de algún fichero aún lo ocupa otro (ese fichero, o todas las plantillas de la opción, se quedan como estaban)
   */
  public boolean renameFiles(String prefix) {
    // Replaces the part of each file name up to and including its first "_" with prefix. With
    // prefix "3_", "1_photo.jpg" becomes "3_photo.jpg", and a name without "_" gets the prefix
    // added in front ("photo.jpg" becomes "3_photo.jpg").
    boolean err = true;
    List<ProductFile> tempFiles = new ArrayList<>();

    if (hasFiles()) {

      for (ProductFile productFile : getFiles()) {
        File tempFile = new File(productFile.getPath());
        String name = tempFile.getName();
        int index = name.indexOf("_");
        String prefixTemp = name.substring(0, index + 1);
        String suffix = name.substring(index + 1);

        // Files that already carry the prefix are kept as they are. A file missing from disk is
        // left out of the new list.
        if (!prefixTemp.equals(prefix)) {
          String newPath = tempFile.getParent() + File.separator + prefix + suffix;

          if (tempFile.exists()) {
            String newName = tempFile.getAbsolutePath().replace(tempFile.getName(), "") + prefix + suffix;
            File newFile = new File(newName);

            if (newFile.exists()) {
              // Otro producto aún no renumerado tiene ese nombre: se queda para una segunda pasada
              err = false;
              tempFiles.add(productFile);
              continue;
            }
            try {
              FileUtils.moveFile(tempFile, newFile);
              productFile.setPath(newPath);
            }
            catch (IOException exc) {
              exc.printStackTrace();
            }
            tempFiles.add(productFile);
          }
        }
        else {
          tempFiles.add(productFile);
        }
      }
      setFiles(tempFiles);
    }

    if (m_templates != null) {
      // Holds the folder of the last template file that was renamed. Every renamed template below
      // is placed in that folder.
      String rutaTemplate = "";
      List<File> templateFiles = getTemplateFiles();

      for (File file : templateFiles) {
        String name = file.getName();

        if (!name.startsWith(prefix) && new File(file.getParentFile(), prefix + name.substring(name.indexOf("_") + 1)).exists()) {
          return false; // Otro producto aún no renumerado tiene ese nombre: las plantillas se quedan para una segunda pasada
        }
      }

      // This runs before the template paths are rewritten below, so the files are found at their
      // current names.
      for (File file : templateFiles) {
        String name = file.getName();
        int index = name.indexOf("_");
        String prefixTemp = name.substring(0, index + 1);
        String suffix = name.substring(index + 1);

        if (!prefixTemp.equals(prefix)) {
          rutaTemplate = file.getParent();

          if (file.exists()) {
            String newName = file.getAbsolutePath().replace(file.getName(), "") + prefix + suffix;
            File newFile = new File(newName);

            try {
              FileUtils.moveFile(file, newFile);
            }
            catch (IOException exc) {
              exc.printStackTrace();
              System.out.println(exc);
            }
          }
        }
      }

      List<Template> tempTemplates = new ArrayList<>();

      for (Template template : m_templates) {
        String templateTitle = "";
        String templateName = template.getTemplateName();
        int indexTemplate = templateName.indexOf("_");
        String templatePrefix = templateName.substring(0, indexTemplate + 1);
        String templateSuffix = templateName.substring(indexTemplate + 1);

        if (!templatePrefix.equals(prefix)) {
          templateTitle = prefix + templateSuffix;

          File newFileTemplate = new File(rutaTemplate + File.separator + templateTitle + ".template");
          template.setM_templatePath(rutaTemplate + File.separator + templateTitle + ".template");
          template.setM_templateFile(newFileTemplate);

          // The tint preview is renamed along with the template and keeps its "__PREVIEW_TINT.png"
          // suffix.
          File file = new File(rutaTemplate, templateName + "__PREVIEW_TINT.png");

          if (file.exists()) {
            String newName = file.getAbsolutePath().replace(file.getName(), "") + templateTitle + "__PREVIEW_TINT.png";
            File newFile = new File(newName);

            try {
              FileUtils.moveFile(file, newFile);
            }
            catch (IOException exc) {
              exc.printStackTrace();
              System.out.println(exc);
            }
          }
        }
        else {
          templateTitle = templateName;
        }

        Vector<TemplateItem> items = template.getTemplateItems();

        // Ends as the type of the last item whose image path was rewritten, or 0 if none was.
        int type = 0;

        for (TemplateItem item : items) {
          String ruta = item.getImagePath();

          if (ruta != null) {
            int indexUltimoSlash = ruta.lastIndexOf(File.separator);
            int postUltimaBarra = ruta.indexOf("_", indexUltimoSlash + 1);

            if (postUltimaBarra < 0) {
              postUltimaBarra = indexUltimoSlash;
            }
            String templatePrefixEditor = ruta.substring(indexUltimoSlash + 1, postUltimaBarra + 1);
            String rutaName = ruta.substring(0, indexUltimoSlash);

            if (!prefix.equals(templatePrefixEditor)) {
              type = item.getType();
              item.setImagePath(rutaName + File.separator + prefix + ruta.substring(postUltimaBarra + 1));
            }
          }
        }

        template.setTemplateItems(type, items);
        tempTemplates.add(template);
      }

      // The new list holds the same template objects, now updated in place.
      setTemplates(tempTemplates);
    }
    return err;
  }

  /**
   * Obtiene la informacion sobre si se debe mostrar o no la opcion solo en
   * la configuracion del producto
   *
   * @return mostrar o no la opcion
   */
  public boolean isHide() {
    return hide;
  }

  /**
   * Configura la informacion sobre si se debe mostrar o no la opcion solo en
   * la configuracion del producto
   */
  public void setHide(boolean hide) {
    this.hide = hide;
  }

}
