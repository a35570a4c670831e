package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.utils.FontManager;
import com.allerel.atlorder.order.Template;
import com.allerel.atlorder.order.TemplateItem;
import com.allerel.atlorder.order.TemplateItemImage;
import com.allerel.atlorder.order.TemplateItemNode;
import com.allerel.atlorder.order.TemplateItemText;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.FileUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

/**
 * Vista de selección de imágenes de las plantillas.
 */
public class TemplatesView extends View {
    /**
     * Ruta de la última carpeta del usuario validada.
     */
    private File m_lastUserFolder = null;

    private Template m_currentTemplate = null;

    private File m_currentTemplateFile = null;

    private Image m_mask = null;
    private double m_templateWidth = 0.0;
    private double m_templateHeight = 0.0;
    private Pane m_paneTemplateArea;
    private Rectangle m_rectWorkArea;
    private Group m_groupImages;
    private Group m_groupBounds;
    private VBox m_boxHints;
    private Button m_buttonAddText;
    private Button m_buttonSaveTemplate;
    private FontManager m_fontManager;

    private TilePane m_paneSheetsThumbs;

    private ArrayList<TemplateItem> m_items;

    private ArrayList<File> m_templatesList;

    private ArrayList<TemplateGroup> m_templateGroupsList;

    private boolean m_templateJustAdded = false;

    /**
     * Unsaved image edits across the current sheets. It is reset on a template switch only for
     * single-file templates.
     */
    private boolean m_unsavedChanges = false;

    /**
     * Indicador de que ha habido algún cambio en el contenido de una plantilla.
     */
    private boolean m_unsavedTemplateChange = false;

    /**
     * Número máximo de plantillas válidas agrupadas.
     */
    private int m_maxTemplates = 0;

    /**
     * Product name used to pick the cover shadow. Empty means no shadow.
     */
    public String product = "";

    /**
     * Clase con datos referentes a una o varias plantillas.
     */
    private class TemplateData {
        /**
         * Nombre o descripción de la plantilla.
         */
        private String m_name;
        /**
         * Identificadores de la plantilla o varias plantillas.
         */
        private List<String> m_ids;

        /**
         * A null id is rejected. A null name falls back to the first id.
         */
        public TemplateData(String id, String name, String suffixes) {
            m_ids = new ArrayList<>();

            if (id == null) {
                throw new IllegalArgumentException("'id' must not be null");
            }
            m_name = name;
            if (suffixes == null) {
                m_ids.add(id);
            }
            else {
                // Each suffix separated by ";" adds one id, e.g. "A" with "_X;_Y" gives "A_X" and
                // "A_Y". Without suffixes the single id is id itself.
                for (String ss : suffixes.split(";")) {
                    m_ids.add(id + ss);
                }
            }
        }

        public boolean isMultiFile() {
            return m_ids.size() > 1;
        }

        public String getId() {
            return m_ids.get(0);
        }

        public List<String> getIds() { return m_ids; }

        public String getName() {
            return m_name != null ? m_name : m_ids.get(0);
        }

        public String getGroupId() {
            String id = getId();

            // This is the part of the first id before its first underscore, e.g. "A_X" gives "A".
            // An id without an underscore is returned whole.
            return !id.contains("_") ? id : id.substring(0, id.indexOf("_"));
        }

        @Override
        public String toString() {
            // This prints the raw name, so a template without a name shows "(null)".
            return getGroupId() + "(" + m_name + ")";
        }
    }

    private void clickTemplateThumb(File file, String groupId, TemplateData data) {
        // Indica si se sustituye la plantilla actual o se añade en una lámina nueva
        boolean replace = true;

        // With no current template there is nothing to replace, so the template goes into a new
        // sheet without asking.
        if (m_currentTemplate == null) {
            replace = false;
        }
        else if (isMultiFileTemplates() && m_templatesList.size() > data.getIds().size()) {
            String message = "Al aplicar la nueva plantilla se eliminar\u00e1n las plantillas actuales.\n\u00bfDeseas aplicar la nueva plantilla?";
            ButtonType buttonApply = new ButtonType("Aplicar plantilla", ButtonBar.ButtonData.OK_DONE);
            ButtonType buttonCancel = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
            List<ButtonType> buttons = Arrays.asList(buttonApply, buttonCancel);
            Optional<ButtonType> result = FXUtils.showCustomAlertDialog(Alert.AlertType.CONFIRMATION,
                    "Confirmar cambio de plantilla", "", message, buttons, View.s_dialogCssResource, null,
                    ATLmanager.s_primaryStage);

            // A dialog closed without a choice gives an empty Optional and is handled like Cancel.
            if (!result.isPresent() || result.get() == buttonCancel) {
                return;
            }
        }
        else if (!isTemplateJustAdded() && !isCurrentTemplateUnzziped() || hasUnsavedChanges()) {
            String message = "Al aplicar la nueva plantilla se perder\u00e1 el contenido actual.\n\u00bfDeseas aplicar la nueva plantilla?";
            ButtonType buttonReplace = new ButtonType("Sustituir plantilla", ButtonBar.ButtonData.OK_DONE);
            ButtonType buttonAdd = new ButtonType("A\u00f1adir plantilla nueva", ButtonBar.ButtonData.OTHER);
            ButtonType buttonCancel = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
            List<ButtonType> buttons;

            // "Add" is offered only when sheets are shown and templates are not fixed. A
            // multi-file template also needs the sheet count below m_maxTemplates.
            if (isShowingSheets() && !isUsingFixedTemplates() && !data.isMultiFile()) {
                buttons = Arrays.asList(buttonReplace, buttonAdd, buttonCancel);
            }
            else if (isShowingSheets() && !isUsingFixedTemplates() && data.isMultiFile()
                    && m_templatesList.size() < m_maxTemplates) {
                buttons = Arrays.asList(buttonReplace, buttonAdd, buttonCancel);
            }
            else {
                buttons = Arrays.asList(buttonReplace, buttonCancel);
            }
            Optional<ButtonType> result = FXUtils.showCustomAlertDialog(Alert.AlertType.CONFIRMATION,
                    "Confirmar cambio de plantilla", "", message, buttons, View.s_dialogCssResource, null,
                    ATLmanager.s_primaryStage);

            if (!result.isPresent() || result.get() == buttonCancel) {
                return;
            }
            if (result.get() == buttonAdd) {
                replace = false;
            }
        }
        // The just-added flag is cleared before applying, so the next click on a thumb asks for
        // confirmation again.
        m_templateJustAdded = false;
        if (replace) {
            applyTemplate(file, groupId, data);
        }
        else {
            applyTemplateInNewSheet(file, groupId, data);
        }
    }

    private void setActiveTemplate(File file) {
        Stage stage = AtlManagerApp.createWaitDialog("Cargando plantilla...");
        // The loader runs off the FX thread. Every scene change goes through FXUtils.runAndWait,
        // so the worker blocks until each UI step finishes and the steps keep their order.
        Thread thread = new Thread(() -> {
            // Guardar los cambios de la plantilla anterior antes de cambiar
            if (this.m_currentTemplateFile != null
                    && (file == null || !file.getAbsolutePath().equals(this.m_currentTemplateFile.getAbsolutePath()))
                    && (hasUnsavedChanges() || hasUnsavedTemplateChange())) {
                // The previous template is saved only when switching to a different file, by
                // absolute path, or to none. Its sheet thumbnail is refreshed only if the save
                // succeeds.
                FXUtils.runAndWait(() -> {
                    if (saveChanges()) {
                        updateSheetThumbImage(this.m_currentTemplateFile);
                    }
                });
            }
            if (file != null && file.exists()) {
                FXUtils.runAndWait(() -> loadTemplateItems(file));
                this.m_currentTemplateFile = file;
            }
            else {
                // A null or missing file clears the nodes and the mask and leaves no current file.
                FXUtils.runAndWait(() -> removeTemplateNodes());
                this.m_currentTemplateFile = null;
                m_mask = null;
            }
            // With multi-file templates m_unsavedChanges survives the switch, because it covers
            // the whole set of sheets.
            if (!isMultiFileTemplates()) {
                m_unsavedChanges = false;
            }
            FXUtils.runAndWait(() -> {
                if (isShowingSheets()) {
                    highlightSheet(file);
                }
                // The wait dialog is closed last, on the FX thread, after highlighting.
                stage.close();
            });
        });
        // The shown and close-request handlers receive the worker thread.
        stage.setOnShown(event -> _lambda$setActiveTemplate$61(thread, event));
        stage.setOnCloseRequest(event -> _lambda$setActiveTemplate$62(thread, event));
        stage.show();
    }

    private void loadTemplateItems(File file) {
        Template template = new Template(file);

        // A failed load returns before any field or node is touched.
        if (!template.load()) {
            System.err.println("[TemplatesView.loadTemplateItems()] Error al cargar plantilla desde "
                    + file.getAbsolutePath());
            return;
        }
        int maskWidth = Math.round(template.getMaskWidth());
        int maskHeight = Math.round(template.getMaskHeight());
        // sizeChanged compares mask sizes rounded to whole units against the previous template, so
        // 250.4 against 250.0 counts as unchanged. It is computed before m_templateWidth and
        // m_templateHeight are overwritten.
        boolean sizeChanged = !(maskWidth == (int) Math.round(m_templateWidth)
                && maskHeight == (int) Math.round(m_templateHeight));

        m_templateWidth = template.getMaskWidth();
        m_templateHeight = template.getMaskHeight();
        if (m_paneTemplateArea == null) {
            System.err.println("[TemplatesView.loadTemplateItems()] \u00c1rea de la plantilla no inicializada");
            return;
        }
        m_currentTemplate = template;
        String baseName = FileUtils.removeExtension(file.getName());
        // The mask file named by the template is looked up in the template's own folder. Without
        // one, "<base>.png" is used, e.g. "T_COVER.xml" gives "T_COVER.png".
        File maskFile = new File(file.getParentFile(),
                template.getMaskFile() != null ? template.getMaskFile().getName() : baseName + ".png");

        m_mask = maskFile.exists() ? new Image("file:" + maskFile.getAbsolutePath()) : null;
        removeTemplateNodes();
        m_rectWorkArea.setVisible(true);
        m_boxHints.setVisible(false);
        m_buttonAddText.setDisable(false);
        m_buttonSaveTemplate.setDisable(false);
        updateWorkArea();

        // Elementos de imagen
        for (TemplateItem item : template.getTemplateItems(0)) {
            // Positions are stored as fractions of the template size. For example, x = 50 on a
            // 250-wide template gives relX 0.2. A 500 px work area at x = 10 then places the node
            // at 10 + 0.2 * 500 = 110.
            double relX = item.getX() / m_templateWidth;
            double relY = item.getY() / m_templateHeight;
            // Sizes use the same scale: a 100-wide item on a 250-wide template in a 500 px area is
            // 200 px wide.
            double width = item.getWidth() / m_templateWidth * m_rectWorkArea.getWidth();
            double height = item.getHeight() / m_templateHeight * m_rectWorkArea.getHeight();
            TemplateItemImage image = new TemplateItemImage(width, height);

            item.setImageNode(image);
            item.setNodeTranslateX(relX);
            item.setNodeTranslateY(relY);
            image.setTranslate(m_rectWorkArea.getX() + relX * m_rectWorkArea.getWidth(),
                    m_rectWorkArea.getY() + relY * m_rectWorkArea.getHeight());
            handleImageMouse(image);
            // Item sizes are divided by 10 and shown in cm, so 155 shows as "15.5 cm".
            Tooltip.install(image,
                    new Tooltip(String.format("%.01f", item.getWidth() / 10.0F) + " x "
                    + String.format("%.01f", item.getHeight() / 10.0F) + " cm"));
            // Recortar las imágenes que sobresalen del área de trabajo
            if (item.getWidth() > m_templateWidth || item.getHeight() > m_templateHeight) {
                // For an item larger than the template, the clip is a work-area-sized window
                // offset by half the overflow. For example, 600 px scaled against a 500 px area
                // gives clipX 50.
                double clipX = item.getWidth() > m_templateWidth ? Math.abs(width - m_rectWorkArea.getWidth()) / 2.0 : 0.0;
                double clipY = item.getHeight() > m_templateHeight ? Math.abs(height - m_rectWorkArea.getHeight()) / 2.0 : 0.0;
                image.setClip(new Rectangle(clipX, clipY, m_rectWorkArea.getWidth(), m_rectWorkArea.getHeight()));
            }
            // This is the text after the first underscore of the base name, e.g. "T_IMAGE_COVER"
            // gives "IMAGE_COVER". With no underscore, indexOf gives -1 and the whole name is
            // used.
            String templateSuffix = baseName.substring(baseName.indexOf("_") + 1);

            // Sombra interior que marca la zona visible de la portada según el producto
            if (!product.equals("") && product.matches("ALBUM_2P_LAT_.*")) {
                if (templateSuffix.equals("IMAGE_LAT_RIGHT")) {
                    double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                    InnerShadow shadow = new InnerShadow();
                    shadow.setChoke(0.8);
                    shadow.setWidth(visibleMeasures[0]);
                    shadow.setHeight(visibleMeasures[1]);
                    shadow.setColor(Color.BLACK);
                    image.setEffect(shadow);
                }
            }
            else if (!product.equals("") && product.matches("ALBUM_2P_F_.*")) {
                if (templateSuffix.equals("IMAGE_COVER")) {
                    double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                    InnerShadow shadow = new InnerShadow();
                    shadow.setChoke(0.8);
                    shadow.setWidth(visibleMeasures[0]);
                    shadow.setHeight(visibleMeasures[1]);
                    shadow.setColor(Color.BLACK);
                    image.setEffect(shadow);
                }
            }
            else if (!product.equals("") && product.matches("ALBUM_3P_F_.*")) {
                if (templateSuffix.equals("IMAGE_COVER")) {
                    double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                    InnerShadow shadow = new InnerShadow();
                    shadow.setChoke(0.8);
                    shadow.setWidth(visibleMeasures[0]);
                    shadow.setHeight(visibleMeasures[1]);
                    shadow.setColor(Color.BLACK);
                    image.setEffect(shadow);
                }
            }
            else if (!product.equals("") && product.matches("ALBUM_PRESS_2P_F.*")) {
                if (templateSuffix.equals("IMAGE_COVER")) {
                    double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                    InnerShadow shadow = new InnerShadow();
                    shadow.setChoke(0.8);
                    shadow.setWidth(visibleMeasures[0]);
                    shadow.setHeight(visibleMeasures[1]);
                    shadow.setColor(Color.BLACK);
                    image.setEffect(shadow);
                }
            }
            else if (!product.equals("") && product.matches("FAMILY_2P_F.*")) {
                if (templateSuffix.equals("IMAGE_COVER")) {
                    double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                    InnerShadow shadow = new InnerShadow();
                    shadow.setChoke(0.8);
                    shadow.setWidth(visibleMeasures[0]);
                    shadow.setHeight(visibleMeasures[1]);
                    shadow.setColor(Color.BLACK);
                    image.setEffect(shadow);
                }
            }
            else if (!product.equals("") && product.matches("SIGNS_20X30_2P_F.*") && templateSuffix.equals("IMAGE_COVER")) {
                double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                InnerShadow shadow = new InnerShadow();
                shadow.setChoke(0.8);
                shadow.setWidth(visibleMeasures[0]);
                shadow.setHeight(visibleMeasures[1]);
                shadow.setColor(Color.BLACK);
                image.setEffect(shadow);
            }
            // Cargar la imagen ya asignada al elemento, si existe
            for (String ext : new String[]{"jpg", "jpeg", "png", "JPG", "JPEG", "PNG"}) {
                File imageFile = new File(file.getParentFile(), baseName + "_" + item.getName() + "." + ext);
                if (imageFile.isFile()) {
                    image.loadImage(imageFile);
                    image.setImageRotation(item.getRotation());
                    image.setImageCrop(item.getCrop());
                    break;
                }
            }
            image.setLastUserFolder(m_lastUserFolder);
            image.setOnImageChanged(imageFile -> nodeImageChanged(image, imageFile));
            image.setOnImageRotated(() -> m_unsavedChanges = true);
            image.setOnImageError(() -> AtlManagerApp.showAlertDialog(Alert.AlertType.ERROR, "Cargar imagen", "",
                    image.getLastLoadError()));
            m_groupImages.getChildren().add(image);
            m_groupBounds.getChildren().add(image.getBoundingNode());
            // m_items holds the image items first, in template order. Text items are added after
            // them through addText.
            m_items.add(item);
        }

        // Elementos de texto
        for (TemplateItem item : template.getTemplateItems(1)) {
            TemplateItemText text = new TemplateItemText();
            // An item with empty text shows its name as a placeholder.
            text.setText(item.getText().isEmpty() ? item.getName() : item.getText());
            Font font = null;

            if (m_fontManager != null) {
                FontWeight weight = item.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
                FontPosture posture = item.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;
                font = m_fontManager.getFont(item.getFontName(), weight, posture, item.getFontSize() * getFontScaling());
            }
            if (font != null) {
                text.setFont(font);
                updateFontList();
            }
            else {
                System.err.println("[TemplatesView.loadTemplateItems()] Fuente " + item.getFontName()
                        + " no encontrada.");
                // If the font manager is absent or does not know the font, JavaFX resolves the
                // font by name at the same scaled size.
                text.setFont(Font.font(item.getFontName(), item.getFontSize() * getFontScaling()));
            }
            double[] fontColor = item.getFontColor();
            // Text colour is always fully opaque. Only the RGB components of the item colour are
            // used.
            text.setFill(new Color(fontColor[0], fontColor[1], fontColor[2], 1.0));
            text.setTextAlignment(item.getTextAlignment());
            text.setUnderline(item.isUnderline());
            text.setCurved(item.isCurvedText());
            // The curve radius is scaled like widths, from template units to work-area pixels.
            text.setRadius(item.getCurvedRadius() / m_templateWidth * m_rectWorkArea.getWidth());
            text.setClockwise(item.isCurvedClockwise());
            text.rotate(item.getNodeRotation());
            addText(item, text);
        }
        clearSelection();
        // The template groups are rebuilt only after a size change, and only for single-file
        // templates that are not fixed.
        if (sizeChanged && !isMultiFileTemplates() && !isUsingFixedTemplates()) {
            m_templateGroupsList.clear();
            updateTemplatesPane();
            updateDividers();
        }
        updateTextsVisibility(template);
        // This is set after every successful load, even if nothing was edited, so switching away
        // in setActiveTemplate always saves the template that was loaded.
        m_unsavedTemplateChange = true;
    }

    /**
     * Medidas visibles (ancho, alto) según el tamaño de la máscara y el producto.
     */
    private double[] getVisibleMeasures(double width, double height, String productName) {
        double[] measures = new double[2];

        // Only exact mask sizes are recognised. Any other size or product returns {0, 0}, which
        // gives the shadow a zero width and height. For example, 155 x 260 gives 130 x 210.
        if (productName.matches("ALBUM_2P_LAT_.*")) {
            if (width == 155.0 && height == 260.0) {
                measures[0] = 130.0;
                measures[1] = 210.0;
            }
            else if (width == 205.0 && height == 310.0) {
                measures[0] = 170.0;
                measures[1] = 260.0;
            }
            else if (width == 255.0 && height == 360.0) {
                measures[0] = 220.0;
                measures[1] = 310.0;
            }
            else if (width == 305.0 && height == 410.0) {
                measures[0] = 270.0;
                measures[1] = 360.0;
            }
            else if (width == 195.0 && height == 360.0) {
                measures[0] = 155.0;
                measures[1] = 305.0;
            }
            else if (width == 255.0 && height == 410.0) {
                measures[0] = 220.0;
                measures[1] = 360.0;
            }
            else if (width == 255.0 && height == 460.0) {
                measures[0] = 220.0;
                measures[1] = 410.0;
            }
            else if (width == 255.0 && height == 260.0) {
                measures[0] = 220.0;
                measures[1] = 210.0;
            }
            else if (width == 255.0 && height == 260.0) {
                measures[0] = 220.0;
                measures[1] = 210.0;
            }
            else if (width == 255.0 && height == 300.0) {
                measures[0] = 220.0;
                measures[1] = 250.0;
            }
            else if (width == 305.0 && height == 310.0) {
                measures[0] = 270.0;
                measures[1] = 260.0;
            }
            else if (width == 305.0 && height == 360.0) {
                measures[0] = 270.0;
                measures[1] = 310.0;
            }
            else if (width == 355.0 && height == 360.0) {
                measures[0] = 320.0;
                measures[1] = 310.0;
            }
        }
        else if (productName.matches("ALBUM_2P_F_.*") || productName.matches("ALBUM_3P_F_.*")
                || productName.matches("ALBUM_PRESS_2P_F.*") || productName.matches("FAMILY_2P_F.*")
                || productName.matches("SIGNS_20X30_2P_F.*")) {
            // For example, 250 x 260 gives 195 x 210.
            if (width == 250.0 && height == 260.0) {
                measures[0] = 195.0;
                measures[1] = 210.0;
            }
            else if (width == 300.0 && height == 310.0) {
                measures[0] = 245.0;
                measures[1] = 260.0;
            }
            else if (width == 350.0 && height == 360.0) {
                measures[0] = 295.0;
                measures[1] = 310.0;
            }
            else if (width == 400.0 && height == 410.0) {
                measures[0] = 345.0;
                measures[1] = 360.0;
            }
            else if (width == 290.0 && height == 360.0) {
                measures[0] = 235.0;
                measures[1] = 310.0;
            }
            else if (width == 350.0 && height == 410.0) {
                measures[0] = 295.0;
                measures[1] = 360.0;
            }
            else if (width == 350.0 && height == 460.0) {
                measures[0] = 295.0;
                measures[1] = 410.0;
            }
            else if (width == 350.0 && height == 260.0) {
                measures[0] = 295.0;
                measures[1] = 210.0;
            }
            else if (width == 350.0 && height == 300.0) {
                measures[0] = 295.0;
                measures[1] = 250.0;
            }
            else if (width == 400.0 && height == 310.0) {
                measures[0] = 345.0;
                measures[1] = 260.0;
            }
            else if (width == 400.0 && height == 360.0) {
                measures[0] = 342.0;
                measures[1] = 310.0;
            }
            else if (width == 450.0 && height == 360.0) {
                measures[0] = 392.0;
                measures[1] = 310.0;
            }
        }
        return measures;
    }

    private void nodeImageChanged(TemplateItemImage image, File file) {
        m_unsavedChanges = true;
        File lastUserFolder = image.getLastUserFolder();

        // The last folder, and with several masks the image itself, are propagated only when the
        // changed image reports a folder.
        if (lastUserFolder != null) {
            m_lastUserFolder = lastUserFolder;
            for (TemplateItem item : m_items) {
                TemplateItemNode node = item.getNode();
                if (node instanceof TemplateItemImage) {
                    ((TemplateItemImage) node).setLastUserFolder(m_lastUserFolder);
                }
                // Con varias máscaras, la misma imagen se carga en todos los elementos de imagen
                if (m_currentTemplate.isMultiMask() && item.getType() == 0) {
                    TemplateItemImage otherImage = (TemplateItemImage) node;
                    if (otherImage.equals(image)) {
                        continue;
                    }
                    otherImage.loadImage(file, false);
                }
            }
        }
    }

    private void updateSheetThumbImage(File file) {
        // The position in m_templatesList must match the thumb's position in the pane. A file not
        // in the list changes nothing.
        int index = m_templatesList.indexOf(file);

        if (index >= 0 && index < m_paneSheetsThumbs.getChildren().size()) {
            // Each sheet thumb is expected to be a BorderPane whose center is a StackPane holding
            // the ImageView.
            for (Node node : ((StackPane) ((BorderPane) m_paneSheetsThumbs.getChildren().get(index))
                    .getCenter()).getChildren()) {
                if (node instanceof ImageView) {
                    setTemplateImageToSheetThumb(file, (ImageView) node);
                }
            }
        }
    }
}
