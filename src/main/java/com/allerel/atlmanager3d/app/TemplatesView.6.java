package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.utils.FontManager;
import com.allerel.atlmanager3d.utils.HashCalculator;
import com.allerel.atlmanager3d.utils.Utils;
import com.allerel.atlorder.order.Template;
import com.allerel.atlorder.order.TemplateItem;
import com.allerel.atlorder.order.TemplateItemImage;
import com.allerel.atlorder.order.TemplateItemNode;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.Download;
import com.allerel.utils.utils.FileUtils;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Callback;

public class TemplatesView extends View {

    /**
     * One selectable template: a display name and the ids of its files, of which the first is the
     * main id.
     */
    private class TemplateData {
        // Si name != null, será el nombre de la plantilla, en caso contrario el nombre
        // será m_ids.get(0).

        private String m_name;
        private List<String> m_ids = new ArrayList<>();

        /**
         * Constructor general de TemplateData.
         * @param id El ID o prefijo si tiene varios archivos de la plantilla. Nunca puede ser null.
         * @param name El nombre. Si es null, entonces el nombre será el ID.
         * @param idSuffixes Sufijos para añadir al ID y obtener archivos específicos. Pueden
         *                   especificarse varios separados por punto y coma. Luego será String.split(";").
         */
        public TemplateData(String id, String name, String idSuffixes) {
            super();
            // Rejected here because every id is built from this value.
            if (id == null) {
                throw new IllegalArgumentException("'id' must not be null");
            }
            m_name = name;
            if (idSuffixes == null) {
                m_ids.add(id);
            } else {
                // Each suffix is appended to id. For example, "X" with "_A;_B" gives "X_A" and
                // "X_B". String.split drops trailing empty fields, so "_A;_B;" still gives two
                // ids.
                for (String suffix : idSuffixes.split(";")) {
                    m_ids.add(id + suffix);
                }
            }
        }

        /**
         * True only when the suffix list produced more than one id.
         */
        public boolean isMultiFile() {
            return m_ids.size() > 1;
        }

        public String getId() {
            return m_ids.get(0);
        }

        public List<String> getIds() {
            return m_ids;
        }

        public String getName() {
            return m_name != null ? m_name :
                    m_ids.get(0);
        }

        /**
         * For example, "ABC_01" gives "ABC". An id without '_' is returned whole.
         */
        public String getGroupId() {
            // ID sin el sufijo (parte anterior al primer '_').

            String id = getId();

            if (!id.contains("_")) {
                return id;
            }

            return id.substring(0, id.indexOf("_"));
        }

        public String toString() {
            return getGroupId() + "(" + m_name + ")";
        }
    }

    /**
     * Pairs a template id with the zip holding its files. toString() gives "pack[T1]" for
     * "pack.zip" and "T1".
     */
    private class ZippedTemplate {
        // Plantilla contenida en un ZIP (plantillas que no son múltiples).

        private String templateId;
        private File templateZip;

        public ZippedTemplate(String id, File zip) {
            templateId = id;
            templateZip = zip;
        }

        public String getTemplateId() {
            return templateId;
        }

        public File getTemplateZip() {
            return templateZip;
        }

        public String toString() {
            return FileUtils.removeExtension(templateZip.getName()) + "[" + templateId + "]";
        }
    }

    private Image m_mask;
    private ImageView m_maskView;
    /**
     * Stays 0 until a template size is set. getFontScaling returns 1 in that case.
     */
    private double m_templateWidth = 0;
    private double m_templateHeight = 0;
    private SplitPane m_splitHorizontal;
    private Accordion m_accordion;
    private TitledPane m_paneTextEditor; // Panel de edición de textos.
    private Rectangle m_rectWorkArea;
    private Group m_groupTexts; // Grupo con los textos de la plantilla.
    private Group m_groupImages; // Grupo con las imágenes de la plantilla.
    private Group m_groupBounds;    // Grupo con los rectángulos de borde de los TemplateItem.

    private Text m_textDownloadInfo; // Texto donde mostrar el progreso, la velocidad o el error
                               // de la descarga actual. Puede ser null.

    private TilePane m_paneTemplatesThumbs;

    private Button m_buttonAddText;
    private ComboBox<String> m_comboFontName;
    private boolean m_initializingTextControls = false; // Activo mientras se inicializan los controles de texto.

    // Fuentes.
    private FontManager m_fontManager;

    private Button m_buttonRemoveSheets;
    private TilePane m_paneSheetsThumbs; // Donde se añaden las miniaturas de las plantillas (hojas).

    private ArrayList<TemplateItem> m_items;
    private ArrayList<File> m_templatesList; // Lista de plantillas activas (ZIP/archivos con cada plantilla).
    private ArrayList<TemplateGroup> m_templateGroupsList;
    private File m_unzipFolder;
    private boolean m_unsavedChanges = false;
    private boolean m_unsavedTemplateChange = false;

    private String m_templatesIncludeFilter; // Filtro para filtrar las plantillas a mostrar (un patrón).
    private String m_templatesExcludeFilter; // Filtro para ignorar en cambio las plantillas a mostrar (un patrón).

    /**
     * Downloads started and not yet completed or failed. isDownloadingZip uses it to avoid
     * restarting a download.
     */
    private List<Download> m_activeDownloads = new ArrayList<>();

    public void setTemplateImageToSheetThumb(File sheetZipOrPng, ImageView thumbView) {
        double viewWidth = thumbView.getFitWidth();
        double viewHeight = thumbView.getFitHeight();
        Image image;

        // A view without a fit size gets no image, which also keeps the ratio and the fallback
        // image below from using a zero size.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        // Se usa la imagen __PREVIEW.png y, si no existe, la imagen .jpg.
        File jpgFile = new File(sheetZipOrPng.getParent(), FileUtils.removeExtension(sheetZipOrPng.getName()) + "__PREVIEW.png");
        if (!jpgFile.isFile()) {
            jpgFile = new File(sheetZipOrPng.getParent(), FileUtils.removeExtension(sheetZipOrPng.getName()) + ".jpg");
        }
        if (jpgFile.isFile()) {
            // The Image(String) constructor loads synchronously by default, so its width and
            // height are available on the next lines.
            image = new Image("file:" + jpgFile.getAbsolutePath());
            thumbView.setImage(image);
            double imageProportion = image.getWidth() / image.getHeight();
            double thumbProportion = viewWidth / viewHeight;
            // The viewport is cropped only when the aspect ratios differ by more than 10%. For
            // example, a 1000×700 image (1.43) in a 100×100 view differs by 0.43, so it is
            // cropped.
            if (Math.abs(1 - imageProportion / thumbProportion) > 0.1) {
                thumbView.setViewport(
                        FXUtils.fitRectangle(new Rectangle2D(0, 0, image.getWidth(), image.getHeight()),
                                new Rectangle2D(0, 0, viewWidth, viewHeight))
                );
            }
        } else {
            image = FXUtils.textToImage(
                    "miniatura\nno\ndisponible",
                    " -fx-alignment: center; -fx-text-alignment: center; -fx-background-color: white; -fx-text-fill:rgb(198,0,84); -fx-font-family: Roboto; -fx-font-weight: bold;",
                    (int) viewWidth, (int) viewHeight
            );
            thumbView.setImage(image);
        }
    }

    /**
     * Elimina todas las imágenes, campos de texto, rectángulos e items de la plantilla.
     */
    private void removeTemplateNodes() {
        // Each part is checked because this can run before the view has built its groups or item
        // list.
        if (m_groupTexts != null) {
            m_groupTexts.getChildren().clear();
        }
        if (m_groupImages != null) {
            m_groupImages.getChildren().clear();
        }
        if (m_groupBounds != null) {
            m_groupBounds.getChildren().clear();
        }
        if (m_items != null) {
            m_items.clear();
        }
    }

    /**
     * Crea los grupos de plantillas disponibles para el tamaño actual.
     * @return true si hay al menos un grupo.
     */
    private boolean initializeTemplatesGroups() {
        final String SIZE = Utils.getFormattedSize(m_templateWidth, m_templateHeight);

        // Clearing first makes repeated calls rebuild the list rather than append to it. The
        // custom groups are added before the configured ones, so they come first.
        m_templateGroupsList.clear();

        if (isShowingCustomImageTemplate()) {
            if (generateCustomTemplateZip(SIZE, m_templateWidth, m_templateHeight, 1)) {
                TemplateData template = new TemplateData("LOCAL_CUSTOM_IMAGE_" + SIZE,
                        "Plantilla de imagen personalizada", null);
                TemplateGroup group = new TemplateGroup("LOCAL_CUSTOM_IMAGE");
                group.setSize(SIZE);
                group.setName("Imagen Personalizada");
                group.addTemplateData(template);
                m_templateGroupsList.add(group);
            } else {
                System.err.println("[TemplatesView.initializeTemplatesGroups] No se ha podido " +
                        "generar la plantilla de imagen personalizada.");
            }
        }
        if (isShowingCustomTextTemplate()) {
            if (generateCustomTemplateZip(SIZE, m_templateWidth, m_templateHeight, 0)) {
                TemplateData template = new TemplateData("LOCAL_CUSTOM_TEXT_" + SIZE,
                        "Plantilla de Texto personalizado", null);
                TemplateGroup group = new TemplateGroup("LOCAL_CUSTOM_TEXT");
                group.setSize(SIZE);
                group.setName("Texto Personalizado");
                group.addTemplateData(template);
                m_templateGroupsList.add(group);
            } else {
                System.err.println("[TemplatesView.initializeTemplatesGroups] No se ha podido " +
                        "generar la plantilla de texto personalizado.");
            }
        }
        for (org.w3c.dom.Node groupNode : m_xml.getNodesByPath("/LabConfig/EditorData/TemplateGroups/TemplateGroup")) {
            if (m_xml.getNodeById("/Sizes/Size", SIZE, groupNode) != null) {
                String current = m_xml.getAttribute(groupNode, "id");
                if (current == null) {
                    continue;
                }
                TemplateGroup group = new TemplateGroup(current);
                group.setSize(SIZE);
                current = m_xml.getAttribute(groupNode, "description");
                if (current != null) {
                    group.setName(current);
                }
                current = m_xml.getAttribute(groupNode, "logo");
                if (current != null) {
                    group.setLogo(current);
                }
                for (org.w3c.dom.Node templateNode : m_xml.getNodesByPath("/Templates/Template",
                        groupNode)) {
                    String id = m_xml.getAttribute(templateNode, "id");
                    if (id == null) {
                        continue;
                    }
                    // Se filtran las plantillas a manejar.
                    if ((m_templatesIncludeFilter == null || id.matches(m_templatesIncludeFilter)) &&
                            (m_templatesExcludeFilter == null || !id.matches(m_templatesExcludeFilter))) {
                        // Without a sizes attribute a template applies to every size. The
                        // attribute is the regex and the current size is the text matched against
                        // it.
                        String sizes = m_xml.getAttribute(templateNode, "sizes", ".*");
                        if (SIZE.matches(sizes)) {
                            group.addTemplateData(new TemplateData(id,
                                    m_xml.getAttribute(templateNode, "description"),
                                    m_xml.getAttribute(templateNode, "multifile")));
                        }
                    }
                }
                // Groups left without any template after filtering are not listed.
                if (group.hasTemplates()) {
                    m_templateGroupsList.add(group);
                }
            }
        }

        updateTemplateHints();

        // updateTemplateHints runs even when no group was found.
        return m_templateGroupsList.size() > 0;
    }

    private void updateSheetsPane() {
        if (isShowingSheets()) {
            m_paneSheetsThumbs.getChildren().clear();
            FXUtils.runAndWait(
                    () -> {
                        int index;

                        List<File> activeTemplates = m_templatesList != null ? m_templatesList : new ArrayList<>();

                        // The index advances only when the entry is kept, because remove() shifts
                        // the following entries down into the current slot. activeTemplates is
                        // m_templatesList itself when that is non-null, so entries whose thumbnail
                        // cannot be added are dropped from the field and not from a copy.
                        for (index = 0; index < activeTemplates.size(); ) {
                            File current = activeTemplates.get(index);
                            if (addSheetThumb(current, -1) == -1) {
                                // La plantilla ya no existe, hay que borrarla de la lista.
                                activeTemplates.remove(index);
                                if (ATLmanager.DebugMode) {
                                    System.out.println("La plantilla " + current.getName() +
                                            " ya no existe. Eliminando de la lista de plantillas activas (" +
                                            current.getAbsolutePath() + ")");
                                }
                            } else {
                                index++;
                            }
                        }
                    }
            );
        }

        // The first remaining sheet becomes active and sheet removal is enabled. An empty list
        // leaves both unchanged.
        if (m_templatesList != null && m_templatesList.size() > 0) {
            setActiveTemplate(m_templatesList.get(0));
            m_buttonRemoveSheets.setDisable(false);
        }
    }

    /**
     * Redimensiona el área de trabajo para adaptarla al parent ajustando el tamaño y centrándola.
     * También desplaza y escala los nodos de la plantilla según el cambio de tamaño.
     */
    private void updateWorkArea() {
        final Pane PARENT = ((Pane) m_rectWorkArea.getParent());

        // Returns while the parent is not laid out yet, since fitting into a zero-sized parent
        // gives no usable area.
        if (PARENT == null || PARENT.getWidth() == 0 || PARENT.getHeight() == 0) {
            return;
        }

        Rectangle container = FXUtils.fitRectangle(
                new Rectangle(0, 0, PARENT.getWidth(), PARENT.getHeight()),
                new Rectangle(0, 0, m_templateWidth, m_templateHeight)
        );
        // The width is read before the work area is resized, so the ratio below is the scale step.
        // For example, 400 to 600 pixels gives 1.5.
        double oldWidth = m_rectWorkArea.getWidth();

        m_rectWorkArea.setX(container.getX());
        m_rectWorkArea.setY(container.getY());
        m_rectWorkArea.setWidth(container.getWidth());
        m_rectWorkArea.setHeight(container.getHeight());

        if (m_mask != null) {
            m_maskView.setVisible(true);
            m_maskView.setImage(m_mask);
            m_maskView.setX(container.getX());
            m_maskView.setY(container.getY());
            m_maskView.setFitWidth(container.getWidth());
            m_maskView.setFitHeight(container.getHeight());
        } else {
            m_maskView.setVisible(false);
        }

        updateNodePositions(container.getWidth() / oldWidth);
    }

    private double getFontScaling() {
        if (m_rectWorkArea != null && m_rectWorkArea.getWidth() != 0 && m_templateWidth != 0) {
            // 25.4 / 72 is about 0.3528, the millimetres in one typographic point. For example, a
            // 400-pixel work area over a template width of 200 gives 2 × 0.3528 ≈ 0.706.
            return m_rectWorkArea.getWidth() / m_templateWidth * 25.4 / 72.0;
        } else {
            return 1;
        }
    }

    private void updateNodePositions(double scale) {
        if (m_items != null) {
            m_items.stream().forEach((item) -> {
                // Item translations are relative to the work area. For example, 0.25 on an
                // 800-pixel area starting at x = 100 places the node at 300.
                double translateX = m_rectWorkArea.getX() + item.getNodeTranslateX() * m_rectWorkArea.getWidth();
                double translateY = m_rectWorkArea.getY() + item.getNodeTranslateY() * m_rectWorkArea.getHeight();
                TemplateItemNode node = item.getNode();
                node.scale(scale);
                node.setTranslate(translateX, translateY);

                if (node instanceof TemplateItemImage) {
                     Rectangle imageClip = (Rectangle) node.getClip();

                    // The clip keeps its origin and is resized to the new work area.
                    if (imageClip != null) {
                        node.setClip(new Rectangle(
                                imageClip.getX(), imageClip.getY(),
                                m_rectWorkArea.getWidth(), m_rectWorkArea.getHeight()
                        ));
                    }
                }
            });
        }
    }

    private void updateTextsVisibility(Template template) {
        // Nothing to update until the text editor panel exists. Only the add-text button follows
        // the template's text permission.
        if (m_paneTextEditor == null) {
            return;
        }
        m_buttonAddText.setDisable(!template.isTextsAllowed());
    }

    /**
     * Abre o cierra (colapsa) el panel derecho de la interfaz, que contiene el {@link #m_accordion},
     * y bloquea o desbloquea el divisor del split horizontal.
     * @param enable Si se hace visible el panel de la derecha.
     */
    private void updateRightPanelVisibility(boolean enable) {
        if (enable) {
            m_accordion.setMinWidth(Region.USE_COMPUTED_SIZE);
            m_splitHorizontal.setDividerPositions(new double[] { 0.7 });
            // lookupAll also returns dividers of nested split panes, so only dividers whose parent
            // has this id are changed.
            m_splitHorizontal.lookupAll(".split-pane-divider").stream().forEach(div -> {
                if (div.getParent().getId().equals("templates-horizontal-split")) {
                    div.setMouseTransparent(false);
                }
            });
        } else {
            // Minimum width 0 lets the accordion shrink completely when the divider moves to 1.0.
            // The mouse-transparent divider then cannot be dragged to reopen it.
            m_accordion.setMinWidth(0);
            m_splitHorizontal.setDividerPositions(new double[] { 1.0 });
            m_splitHorizontal.lookupAll(".split-pane-divider").stream().forEach(div -> {
                if (div.getParent().getId().equals("templates-horizontal-split")) {
                    div.setMouseTransparent(true);
                }
            });
        }
    }

    /**
     * Aplica la plantilla que se pasa como argumento; si es múltiple, reemplaza las hojas ya existentes.
     * @param file El ZIP de la plantilla.
     * @param name El ID de la plantilla.
     * @param data El TemplateData.
     */
    private void applyTemplate(File file, String name, TemplateData data) {
        ZippedTemplate toLoad = null;
        File lastLoadedTemplate = null;

        // A multi-file template replaces all sheets with one sheet per id. Ids that fail are
        // logged and skipped, and the first sheet added is activated.
        if (data.isMultiFile()) {
            removeAllSheets();

            for (String id : data.getIds()) {
                File currentSheet = addSheetFromZip(file, id);
                if (currentSheet == null) {
                    System.err.println("[TemplatesView.applyTemplateInNewSheet()] No se puede añadir nueva " +
                            "plantilla múltiple " + id + " desde el archivo " + file + ".");
                } else {
                    if (lastLoadedTemplate == null) {
                        lastLoadedTemplate = currentSheet;
                    }
                }
            }
        } else {
            // Plantilla de un solo archivo.
            toLoad = new ZippedTemplate(name, file);
        }

        // The unsaved flags are cleared before loading, so the applied template starts unmodified.
        m_unsavedChanges = false;
        m_unsavedTemplateChange = false;

        // A single-file template is loaded from <id>.template in m_unzipFolder only if extraction
        // succeeds. Otherwise nothing is loaded.
        if (toLoad != null && extractTemplateFiles(toLoad)) {
            loadTemplateItems(new File(m_unzipFolder, toLoad.getTemplateId() + ".template"));
        } else if (lastLoadedTemplate != null) {
            setActiveTemplate(lastLoadedTemplate);
        }
    }

    /**
     * Añade la plantilla en hojas nuevas y activa la primera hoja añadida.
     * @param file El ZIP de la plantilla.
     * @param name El ID de la plantilla.
     * @param data El TemplateData.
     */
    private void applyTemplateInNewSheet(File file, String name, TemplateData data) {
        File sheet = null;
        if (data.isMultiFile()) {
            File firstLoadedTemplate = null;
            for (String id : data.getIds()) {
                File currentSheet = addSheetFromZip(file, id);
                if (currentSheet == null) {
                    System.err.println("[TemplatesView.applyTemplateInNewSheet()] No se puede añadir nueva " +
                            "plantilla múltiple " + id + " desde el archivo " + file + ".");
                } else {
                    if (firstLoadedTemplate == null) {
                        firstLoadedTemplate = currentSheet;
                    }
                }
            }
            sheet = firstLoadedTemplate;
        } else {
            sheet = addSheetFromZip(file, name);
            if (sheet == null) {
                System.err.println("[TemplatesView.applyTemplateInNewSheet()] No se puede añadir nueva " +
                        "plantilla " + name + " desde el archivo " + file + ".");
            }
        }

        if (sheet != null) {
            setActiveTemplate(sheet);
        }
    }

    private void highlightSheet(File l_selectedTemplate) {
        if (m_paneSheetsThumbs == null) {
            return;
        }
        for (Node thumb : m_paneSheetsThumbs.getChildren()) {
            if (thumb.getUserData() instanceof File) {
                File current = (File) thumb.getUserData();
                // Absolute paths are compared, so distinct File objects for the same path match.
                // Every other File thumb has its id reset, leaving at most one highlighted.
                if (current.getAbsolutePath().equals(l_selectedTemplate.getAbsolutePath())) {
                    thumb.setId("selected-template-thumb");
                } else {
                    thumb.setId("");
                }
            }
        }
    }

    /**
     * Descarga un zip en segundo plano de las plantillas y actualiza la miniatura correspondiente
     * si fuese necesario con el contenido del zip.
     * @param filename El nombre del zip con su extensión.
     * @param displayName El nombre a mostrar, p.e. en el texto de descarga.
     * @return True si la descarga se ha lanzado, y false si el zip ya está descargado o bien porque
     * se ha lanzado en modo debug.
     */
    private boolean downloadTemplatesZip(String filename, String displayName, boolean extractAfterwards) {
        if (ATLmanager.DebugMode) {
            // En modo debug no se descargan las plantillas.
            return false;
        }
        File zipFile = new File(ATLmanager.getTemplatesFolderPath() + "/" + filename);
        final String TEMPLATES_URL = "https://downloads.example/manager/templates/";
        boolean downloadNeeded = false;

        // A missing zip is always downloaded. An existing zip is replaced only when it is not
        // already downloading, a remote hash is known, and its SHA-1 differs from that hash. A
        // hash error keeps the local file.
        if (!zipFile.isFile()) {
            downloadNeeded = true;
        } else {
            if (!isDownloadingZip(filename)) {
                String originHash = ATLmanager.getRemoteTemplateHash(FileUtils.removeExtension(zipFile.getName()));
                if (originHash != null) {
                    try {
                        String localHash = HashCalculator.calcSHA1(zipFile);
                        if (!originHash.equals(localHash)) {
                            // If the stale zip cannot be deleted now, it is scheduled for deletion
                            // at exit and the download still goes ahead.
                            if (!zipFile.delete()) {
                                zipFile.deleteOnExit();
                            }
                            downloadNeeded = true;
                        }
                    } catch (Exception ex) {
                        System.err.println("[TemplatesView.downloadTemplatesZip()] " +
                                "Error calculando hash local del archivo " + zipFile.getAbsolutePath());
                    }
                }
            }
        }

        boolean downloadStarted = false;

        if (downloadNeeded) {
            String url = TEMPLATES_URL + filename;
            URL realUrl = null;
            try {
                realUrl = new URL(url);
                System.out.println("Descargando " + filename + "...");
                Download download = new Download(realUrl, zipFile);
                download.setOnDownloadProgress((d) -> {
                    // Mostrar el progreso de la descarga.
                    String message = String.format("Descargando plantillas %s\n%.1f%% (%.2f KB/s)",
                            displayName, d.getProgress(), d.getSpeed());
                    System.out.println(message);
                    if (m_textDownloadInfo != null) {
                        // Setting the text as managed makes it take layout space once it has
                        // something to show.
                        m_textDownloadInfo.setManaged(true);
                        m_textDownloadInfo.setText(message);
                    }
                });
                download.setOnDownloadCompleted((d) -> {
                    System.out.println("Descarga de " + filename + " finalizada.");
                    m_activeDownloads.remove(download);
                    if (m_textDownloadInfo != null) {
                        m_textDownloadInfo.setManaged(true);
                        m_textDownloadInfo.setText("Descarga completa");
                    }

                    // The zip is unpacked only after a successful download. With extractAfterwards
                    // the error path skips both unpacking and the thumbnail refresh.
                    if (extractAfterwards) {
                        unpackFixedTemplates();
                    } else {
                        updateTemplateThumbs(download.getFile());
                    }
                });
                download.setOnDownloadError((d) -> {
                    System.err.println("[TemplatesView.downloadTemplatesZip()] " + d.getLastError());
                    m_activeDownloads.remove(download);
                    if (m_textDownloadInfo != null) {
                        m_textDownloadInfo.setManaged(true);
                        m_textDownloadInfo.setText("Error:\n" + d.getLastError());
                    }

                    if (!extractAfterwards) {
                        updateTemplateThumbs(download.getFile());
                    }
                });
                // The download is registered before init() so isDownloadingZip sees it from the
                // start. Both the completed and error callbacks unregister it again.
                m_activeDownloads.add(download);
                download.init();

                downloadStarted = true;

            } catch (MalformedURLException e) { // Este catch permite capturar la excepción de crear el objeto URL.
                System.err.println("[TemplatesView.downloadTemplatesZip()] Error intentando descargar zip desde " + realUrl);
            }
        }

        return downloadStarted;
    }

    /**
     * Indica si ya hay un zip descargándose o no.
     * @param filename El nombre del zip con su extensión.
     * @return true o false si ya hay un zip descargándose o no.
     */
    private boolean isDownloadingZip(String filename) {
        for (Download download : m_activeDownloads) {
            // Only the file name is compared, without case and regardless of folder.
            if (download.getFile().getName().equalsIgnoreCase(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Actualiza todas las imágenes de miniaturas del grupo dado con la imagen descargada.
     * @param template El zip de la plantilla una vez descargado.
     */
    private void updateTemplateThumbs(File template) {
        for (int i = 0; i < m_paneTemplatesThumbs.getChildren().size(); i++) {
            if ((Node) m_paneTemplatesThumbs.getChildren().get(i) instanceof VBox) {
                VBox templateThumb = (VBox) m_paneTemplatesThumbs.getChildren().get(i);
                if (templateThumb.getUserData() instanceof TemplateGroup) {
                    TemplateGroup group = (TemplateGroup) templateThumb.getUserData();
                    // A group thumb matches only the exact name <groupId>.<size>.zip and shows the
                    // first template's id.
                    String fixedZipName = group.getId() + "." + group.getSize() + ".zip";
                    if (template.getName().equals(fixedZipName)) {
                        updateTemplateThumbImage(templateThumb,
                                template, (group.getLogo() != null ? group.getLogo() : null),
                                ((TemplateData) group.getTemplateDataList().get(0)).getId());
                    }
                }
                if (templateThumb.getUserData() instanceof TemplateData) {
                    TemplateData data = (TemplateData) templateThumb.getUserData();
                    // A template thumb matches on the file name up to its first '.'. For example,
                    // "ABC.x.zip" matches group id "ABC".
                    String group = template.getName().substring(0, template.getName().indexOf("."));
                    if (data.getGroupId().equals(group)) {
                        updateTemplateThumbImage(templateThumb, template, null, data.getId());
                    }
                }
            }
        }
    }

    /**
     * Define en el nodo el manejador de pulsación de teclas.
     */
    private void fixNumericKeypadReturn(Node nodeWithReturn) {
        // setOnKeyPressed replaces any key handler the node already had.
        nodeWithReturn.setOnKeyPressed((keyEvent) -> {
            _lambda$fixNumericKeypadReturn$73(nodeWithReturn, keyEvent);
        });
    }

    // Rellena el combo de nombres de las fuentes.
    private void updateFontList() {
        // The flag stays set while the combo is emptied and refilled, so code reading it can tell
        // these changes apart from user edits.
        m_initializingTextControls = true;
        ArrayList<String> fonts = m_fontManager.getFontFamilies();
        Collections.sort(fonts);
        m_comboFontName.getItems().clear();
        m_comboFontName.getItems().addAll(fonts);
        m_comboFontName.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> param) {
                final ListCell<String> cell = new ListCell<String>() {
                    {
                        // Only the graphic is shown, a label with each family drawn in its own
                        // font at size 14.
                        super.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    }

                    private final Label label = new Label();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            Font font = new Font(item, 14);
                            label.setFont(font);
                            label.setTextFill(Color.BLACK);
                            label.setText(item);
                            setGraphic(label);
                        } else {
                            // Cells are reused, so an empty cell must drop the label of a previous
                            // item.
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });
        m_initializingTextControls = false;
    }
}
